/*
 * Shows a paged list of recruitment agencies filtered by three criteria lists (functions,
 * locations, sectors), with a search box and an alert toggle in the main activity's action bar.
 * Once the activity exists, the views are wired. ExtractFromSearchedContentTask then fetches
 * numberOfCabinets for the title and chains SearchedContentTask for the first page, and scrolling
 * near the end appends further pages while the last page was full. Picker results return through
 * onActivityResult, which reloads the criteria from preferences and restarts the same chain. The
 * alert tasks register or remove an alert for the current criteria, and GetAlertsTask then
 * refreshes the stored alerts so updateAlertButton can set the button's icon and tag by matching
 * search hashes.
 */
package com.cynerel.cadreo.ui.recrutement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.adapter.RecruitmentAgenciesAdapter;
import com.cynerel.cadreo.ui.adapter.RecruitmentAgenciesSearchAdapter;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three criteria lists are shared by every request task and by updateAlertButton, so any task
 * started after onActivityResult sends the new selection.
 */
public class RecruitmentAgenciesFragment extends ACustomFragment {

    /**
     * Filled by the generated ViewBinder in onCreateView. The footer layouts open the pickers, and
     * each badge shows how many entries its criteria list holds.
     */
    @Bind(R.id.footer_functions) RelativeLayout mFooterFunctions;
    @Bind(R.id.functions_badge) TextView mFooterFunctionsBadge;
    @Bind(R.id.footer_locations) RelativeLayout mFooterLocations;
    @Bind(R.id.locations_badge) TextView mFooterLocationsBadge;
    @Bind(R.id.footer_sectors) RelativeLayout mFooterSectors;
    @Bind(R.id.sectors_badge) TextView mFooterSectorsBadge;
    @Bind(R.id.search) AutoCompleteTextView mSearch;
    @Bind(R.id.list) ListView mList;
    /**
     * Loading row attached as a list footer. It is visible only while the last page came back
     * full, hinting that more rows can follow.
     */
    View mFooterView;
    /**
     * Set in SearchedContentTask.onPreExecute and cleared at the end of its onPostExecute, so it
     * is true while a page request is in flight.
     */
    Boolean mRequestInProgress = false;
    /**
     * Page size sent as ps in both searches. A page with exactly this many items (10) is taken to
     * mean more may follow.
     */
    Integer mNumberPerPage = 10;
    /**
     * Gates the endless-scroll listener. Only a full page sets it, and onActivityResult clears it
     * before refetching.
     */
    Boolean mMoreDataIsAvailable = false;
    RecruitmentAgenciesSearchAdapter mSearchAdapter = null;
    RecruitmentAgenciesAdapter mAdapter = null;
    /**
     * Scratch buffer for one parsed page. It is cleared before and after each request, then
     * appended to mAdapter.items.
     */
    ArrayList<ItemDescription> mTemporaryItems = new ArrayList<ItemDescription>();
    /**
     * Criteria ids read from the criteria_ preference keys as JSON string arrays. Each non-empty
     * list adds its array to every search and alert request.
     */
    public ArrayList<String> mSelectedFunctions = new ArrayList<String>();
    public ArrayList<String> mSelectedLocations = new ArrayList<String>();
    public ArrayList<String> mSelectedSectors = new ArrayList<String>();
    /**
     * Last successful page response. Its locationsData, when non-empty, is handed to the location
     * picker as JSON.
     */
    ResponseDescription mLatestResponse = null;

    public RecruitmentAgenciesFragment() {
        // Tracking path for the base fragment. RegisterAlertTask also requires it to be non-null
        // before sending its conversion event.
        this.googleAnalyticsTracking = "/agencies";
    }

    @Override
    @SuppressLint({ "InflateParams", "NewApi" })
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before onActivityCreated runs initViews, because the action-bar alert button
        // is only touched there and in updateAlertButton when this is true.
        this.displayAlertButton = true;
        View view = inflater.inflate(R.layout.recrutmentagencies_fragment, container, false);
        ButterKnife.bind(this, view);
        mList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Inflated without a parent and added with isSelectable false, so it never fires item
        // clicks and the positions of real rows still index the adapter directly.
        mFooterView = inflater.inflate(R.layout.list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mList.addFooterView(mFooterView, null, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews needs the host activity, so it runs here rather than in onCreateView.
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Starts the load chain. This task's onPostExecute always launches
        // SearchedContentTask(true), even when the count request failed.
        ExtractFromSearchedContentTask task = new ExtractFromSearchedContentTask();
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 666 is the request code that all three picker launches in initViews use. A cancelled
        // picker, or any other code, leaves the criteria and list as they are.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            // Cleared first so scroll events during the refetch don't start an append request
            // under the old criteria.
            this.mMoreDataIsAvailable = false;
            SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            // A missing key leaves that list as it was, while a present one replaces it wholesale.
            // The clear avoids duplicates: a stored ["a","b"] over a current ["a"] yields two
            // entries, not three.
            if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
                Gson gson = new Gson();
                Type typeOfT = new TypeToken<List<String>>(){}.getType();
                List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeOfT);
                this.mSelectedFunctions.clear();
                this.mSelectedFunctions.addAll(temporaryItems);
            }
            if (settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null) != null) {
                Gson gson = new Gson();
                Type typeOfT = new TypeToken<List<String>>(){}.getType();
                List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null), typeOfT);
                this.mSelectedLocations.clear();
                this.mSelectedLocations.addAll(temporaryItems);
            }
            if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
                Gson gson = new Gson();
                Type typeOfT = new TypeToken<List<String>>(){}.getType();
                List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeOfT);
                this.mSelectedSectors.clear();
                this.mSelectedSectors.addAll(temporaryItems);
            }
            // Each badge shows its list's size, for example "3" for three selected functions. An
            // empty list hides the badge.
            if (this.mSelectedFunctions.size() > 0) {
                mFooterFunctionsBadge.setVisibility(View.VISIBLE);
                mFooterFunctionsBadge.setText(String.valueOf(this.mSelectedFunctions.size()));
            }
            else {
                mFooterFunctionsBadge.setVisibility(View.GONE);
            }
            if (this.mSelectedLocations.size() > 0) {
                mFooterLocationsBadge.setVisibility(View.VISIBLE);
                mFooterLocationsBadge.setText(String.valueOf(this.mSelectedLocations.size()));
            }
            else {
                mFooterLocationsBadge.setVisibility(View.GONE);
            }
            if (this.mSelectedSectors.size() > 0) {
                mFooterSectorsBadge.setVisibility(View.VISIBLE);
                mFooterSectorsBadge.setText(String.valueOf(this.mSelectedSectors.size()));
            }
            else {
                mFooterSectorsBadge.setVisibility(View.GONE);
            }
            // Notifies local receivers in the app that the criteria changed, then reruns the
            // count-and-first-page chain with the new lists.
            Intent i = new Intent("CriteriasUpdated");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            ExtractFromSearchedContentTask task = new ExtractFromSearchedContentTask();
            task.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Force savedInstanceState to be non-null
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires the search box, the alert button, endless scrolling, row clicks and the criteria
     * footers, then loads the saved criteria and sets the badges. It casts the host to
     * MainActivity for the alert button, and the tasks it leads to cast it to ACustomActivity.
     */
    private void initViews() {
        this.mSearchAdapter = new RecruitmentAgenciesSearchAdapter(getActivity(), 0);
        mSearch.setAdapter(this.mSearchAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Moves the dropdown 1dp below the field, converted to pixels with the display
            // density. At a density of 2.0 that is 2 px, and the int cast truncates fractions.
            mSearch.setDropDownVerticalOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        }
         mSearch.setThreshold(0);
        mSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSearchClick(position);
            }
        });
        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reopens the suggestions on focus only when the search adapter already holds
                // items, so an empty dropdown is not requested.
                if (hasFocus && mSearchAdapter.items.size() > 0) mSearch.showDropDown();
            }
        });
        // Default title, which ExtractFromSearchedContentTask later prefixes with the count.
        this.fragmentTitle = getActivity().getResources().getString(R.string.recrutment_agencies_title);
        if (displayAlertButton) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // When the host has no alert button, no alert actions are wired. The button belongs to
            // the activity, so this fragment replaces its click listener.
            if (mainActivity.actionBarAlertButton != null) {
                mainActivity.actionBarAlertButton.setVisibility(View.VISIBLE);
                mainActivity.actionBarAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-null tag is the stored alert whose search matched the current
                        // criteria in updateAlertButton, so the click offers to delete it.
                        if (v.getTag() != null) {
                            AlertDescription currentAlert = (AlertDescription) v.getTag();
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.alerts_alert_delete_title);
                            builder.setMessage(R.string.alerts_alert_delete_message);
                            builder.setPositiveButton(R.string.alerts_alert_delete_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    // Passes the matched alert, whose id the task sends to
                                    // unregisterAlert before refreshing the alert list.
                                    UnRegisterAlertTask task = new UnRegisterAlertTask(currentAlert);
                                    task.execute();
                                }
                            });
                            builder.setNegativeButton(R.string.alerts_alert_delete_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog al = builder.create();
                            al.show();
                        }
                        else {
                            // No matching alert: offer the three periods, and the chosen index
                            // becomes the period in RegisterAlertTask.
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.alerts_alert_title);
                            List<String> items = new ArrayList<String>();
                            items.add(getActivity().getResources().getString(R.string.alerts_alert_daily));
                            items.add(getActivity().getResources().getString(R.string.alerts_alert_weekly));
                            items.add(getActivity().getResources().getString(R.string.alerts_alert_monthly));
                            // -1 preselects nothing, so the first tap on a period both closes the
                            // dialog and starts registration.
                            builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    RegisterAlertTask task = new RegisterAlertTask(whichButton);
                                    task.execute();
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog al = builder.create();
                            al.show();
                        }
                    }
                });
            }
        }
        // Asks for the next page only while the last page was full. The listener's page numbers
        // are ignored because the offset comes from the adapter's item count, and false keeps the
        // loading dialog hidden while appending.
        mList.setOnScrollListener(new AEndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (mMoreDataIsAvailable) {
                    SearchedContentTask task = new SearchedContentTask(false);
                    task.execute();
                }
            }
        });
        // The footer comes after all rows and is not selectable, so position indexes mAdapter
        // directly.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (getActivity() != null) {
                    ItemDescription item = mAdapter.getItem(position);
                    RecruitmentAgencyFragment fragment = new RecruitmentAgencyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("agency", item);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Adds the detail fragment over this one and pushes it on the back stack, so
                    // Back returns to this list.
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
                }
            }
        });
        // A fresh adapter each time the views are wired, so the list stays empty until
        // SearchedContentTask fills it.
        this.mAdapter = new RecruitmentAgenciesAdapter(getActivity());
        mList.setAdapter(this.mAdapter);
        // Unlike in onActivityResult, these lists are appended to as they stand, without a clear.
        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeOfT = new TypeToken<List<String>>(){}.getType();
            List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeOfT);
            this.mSelectedFunctions.addAll(temporaryItems);
        }
        if (settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeOfT = new TypeToken<List<String>>(){}.getType();
            List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null), typeOfT);
            this.mSelectedLocations.addAll(temporaryItems);
        }
        if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeOfT = new TypeToken<List<String>>(){}.getType();
            List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeOfT);
            this.mSelectedSectors.addAll(temporaryItems);
        }
        mFooterFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each picker gets its criteria type and a localised title. Its result comes back
                // through onActivityResult under request code 666.
                Intent i = new Intent(getActivity(), PickerActivity.class);
                i.putExtra("type", Utils.FUNCTIONS_KEYWORD);
                i.putExtra("title", getResources().getString(R.string.criteria_functions));
                startActivityForResult(i, 666);
            }
        });
        if (this.mSelectedFunctions.size() > 0) {
            mFooterFunctionsBadge.setVisibility(View.VISIBLE);
            mFooterFunctionsBadge.setText(String.valueOf(this.mSelectedFunctions.size()));
        }
        else {
            mFooterFunctionsBadge.setVisibility(View.GONE);
        }
        mFooterLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PickerActivity.class);
                i.putExtra("type", Utils.LOCATIONS_KEYWORD);
                i.putExtra("title", getResources().getString(R.string.criteria_locations));
                // The location picker also gets a region filter path. It receives the latest
                // page's location data, serialised with Gson, only when that data is non-empty.
                i.putExtra("uriFilter", "/commun/localite/region/");
                if (mLatestResponse != null && mLatestResponse.locationsData.size() > 0) {
                    Gson gson = new Gson();
                    i.putExtra("locationsData", gson.toJson(mLatestResponse.locationsData));
                }
                startActivityForResult(i, 666);
            }
        });
        mFooterLocationsBadge.setVisibility(View.GONE);
        if (this.mSelectedLocations.size() > 0) {
            mFooterLocationsBadge.setVisibility(View.VISIBLE);
            mFooterLocationsBadge.setText(String.valueOf(this.mSelectedLocations.size()));
        }
        else {
            mFooterLocationsBadge.setVisibility(View.GONE);
        }
        mFooterSectors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PickerActivity.class);
                i.putExtra("type", Utils.SECTORS_KEYWORD);
                i.putExtra("title", getResources().getString(R.string.criteria_sectors));
                startActivityForResult(i, 666);
            }
        });
        mFooterSectorsBadge.setVisibility(View.GONE);
        if (this.mSelectedSectors.size() > 0) {
            mFooterSectorsBadge.setVisibility(View.VISIBLE);
            mFooterSectorsBadge.setText(String.valueOf(this.mSelectedSectors.size()));
        }
        else {
            mFooterSectorsBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes one alert on the server. The request carries the platform, the alert id and an empty
     * scope, plus the login and password when a user description is stored and the push token when
     * one is saved.
     */
    private class UnRegisterAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
        AlertDescription alert;

        public UnRegisterAlertTask(AlertDescription a) {
            this.alert = a;
        }

        /**
         * Each task pairs showLoadingDialog here with hideLoadingDialog in onPostExecute, and both
         * are skipped when the fragment is detached.
         */
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.showLoadingDialog();
        }

        protected ResponseDescription doInBackground(String... urls) {
            ResponseDescription responseDescription = null;
            try {
                // Skipped when the fragment is detached by the time the background work runs,
                // which leaves the result null.
                if (getActivity() != null) {
                    RequestHandler request = new RequestHandler();
                    JSONObject requestParameters = new JSONObject();
                    requestParameters.put("platform", "Android");
                    requestParameters.put("id", this.alert.id);
                    requestParameters.put("scope", "");
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    if (settings.getString("user_description", null) != null) {
                        requestParameters.put("login", settings.getString("user_login", ""));
                        requestParameters.put("pass", settings.getString("user_pass", ""));
                    }
                    if (settings.getString(Utils.GCM_TOKEN, null) != null) {
                        requestParameters.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
                    }
                    responseDescription = request.request(getActivity(), "unregisterAlert", requestParameters);
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            return responseDescription;
        }

        @SuppressLint("NewApi")
        protected void onPostExecute(ResponseDescription responseDescription) {
            // A null result makes the error check throw into the catch, so the button is left as
            // it is. The dialog is still hidden, and GetAlertsTask still runs to resync the stored
            // alerts, which calls updateAlertButton again.
            try {
                if (!responseDescription.error) {
                    updateAlertButton();
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.hideLoadingDialog();
            GetAlertsTask task = new GetAlertsTask();
            task.execute();
        }
    }

    /**
     * Builds the search object for the current criteria with the same keys as RegisterAlertTask,
     * then marks the button selected when a stored alert's search has the same Utils.getHash
     * value. The matching alert is kept as the button's tag, which the click listener uses to
     * choose between delete and register.
     */
    @SuppressLint("NewApi")
    private void updateAlertButton() {
        try {
            JSONObject search = new JSONObject();
            search.put("type", String.valueOf(Utils.TYPE_RECRUTMENT_AGENCY));
            if (this.mSelectedFunctions.size() > 0) {
                JSONArray functions = new JSONArray();
                Iterator iterator = this.mSelectedFunctions.iterator();
                while (iterator.hasNext()) {
                    String function = (String) iterator.next();
                    functions.put(function);
                }
                search.put("posts", functions);
            }
            if (this.mSelectedLocations.size() > 0) {
                JSONArray locations = new JSONArray();
                Iterator iterator = this.mSelectedLocations.iterator();
                while (iterator.hasNext()) {
                    String location = (String) iterator.next();
                    locations.put(location);
                }
                search.put("loc", locations);
            }
            if (this.mSelectedSectors.size() > 0) {
                JSONArray sectors = new JSONArray();
                Iterator iterator = this.mSelectedSectors.iterator();
                while (iterator.hasNext()) {
                    String sector = (String) iterator.next();
                    sectors.put(sector);
                }
                search.put("sectors", sectors);
            }
            if (displayAlertButton) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    CadreoApplication application = (CadreoApplication) mainActivity.getApplication();
                    if (mainActivity.actionBarAlertButton != null) {
                        Boolean isSelected = false;
                        // Cleared first so an earlier match cannot survive when no alert matches
                        // now.
                        mainActivity.actionBarAlertButton.setTag(null);
                        Set<String> alerts;
                        // String sets in preferences need HONEYCOMB. Below it, the alerts live in
                        // the application's userAlerts or tokenAlerts lists, which GetAlertsTask
                        // fills.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            SharedPreferences settings = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            // A stored user description selects the logged-in set; otherwise the
                            // set kept for the push token is used.
                            if (settings.getString("user_description", null) != null) {
                                alerts = settings.getStringSet("user_alerts", null);
                            } else {
                                alerts = settings.getStringSet("token_alerts", null);
                            }
                            if (alerts != null) {
                                Iterator iterator = alerts.iterator();
                                AlertDescription alert;
                                while (iterator.hasNext()) {
                                    String currentAlert = (String) iterator.next();
                                    alert = new AlertDescription();
                                    // Each entry is one alert's JSON as GetAlertsTask stored it,
                                    // and the loop stops at the first match.
                                    alert.initWithJSONObject(new JSONObject(currentAlert));
                                    if (Utils.getHash(alert.search).equals(Utils.getHash(search))) {
                                        isSelected = true;
                                        mainActivity.actionBarAlertButton.setTag(alert);
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            AlertDescription alert;
                            SharedPreferences settings = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            if (settings.getString("user_description", null) != null) {
                                Iterator iterator = application.userAlerts.iterator();
                                while (iterator.hasNext()) {
                                    alert = (AlertDescription) iterator.next();
                                    if (Utils.getHash(alert.search).equals(Utils.getHash(search))) {
                                        isSelected = true;
                                        mainActivity.actionBarAlertButton.setTag(alert);
                                        break;
                                    }
                                }
                            }
                            else if (application.tokenAlerts.size() > 0) {
                                Iterator iterator = application.tokenAlerts.iterator();
                                while (iterator.hasNext()) {
                                    alert = (AlertDescription) iterator.next();
                                    if (Utils.getHash(alert.search).equals(Utils.getHash(search))) {
                                        isSelected = true;
                                        mainActivity.actionBarAlertButton.setTag(alert);
                                        break;
                                    }
                                }
                            }
                        }
                        // The icon shows whether the current criteria already have an alert.
                        if (isSelected) {
                            mainActivity.actionBarAlertButton.setImageResource(R.drawable.icon_alert_selected);
                        }
                        else {
                            mainActivity.actionBarAlertButton.setImageResource(R.drawable.icon_alert);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the alerts for the logged-in user, or for the push token, and stores them where
     * updateAlertButton looks for them, then calls it.
     */
    private class GetAlertsTask extends AsyncTask<String, Integer, ResponseDescription> {
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.showLoadingDialog();
        }

        protected ResponseDescription doInBackground(String... urls) {
            ResponseDescription responseDescription = null;
            try {
                if (getActivity() != null) {
                    RequestHandler request = new RequestHandler();
                    JSONObject requestParameters = new JSONObject();
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    if (settings.getString("user_description", null) != null) {
                        requestParameters.put("login", settings.getString("user_login", ""));
                        requestParameters.put("pass", settings.getString("user_pass", ""));
                    }
                    if (settings.getString(Utils.GCM_TOKEN, null) != null) {
                        requestParameters.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
                    }
                    responseDescription = request.request(getActivity(), "getAlerts", requestParameters);
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            return responseDescription;
        }

        @SuppressLint("NewApi")
        protected void onPostExecute(ResponseDescription responseDescription) {
            try {
                // A null response throws here into the catch, which skips storage and the button
                // update but still hides the dialog.
                if (!responseDescription.error) {
                    ACustomActivity activity = (ACustomActivity) getActivity();
                    if (activity != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // Each alert is stored as its JSON string. A response without an
                            // alerts array stores an empty set, which replaces the old one.
                            Set<String> alerts = new HashSet<String>();
                            JSONArray items = responseDescription.data.optJSONArray("alerts");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    alerts.add(item.toString());
                                }
                            }
                            SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            if (settings.getString("user_description", null) != null) {
                                editor.putStringSet("user_alerts", alerts);
                            }
                            else {
                                editor.putStringSet("token_alerts", alerts);
                            }
                            // commit writes synchronously, so the updateAlertButton call below
                            // already reads the new set.
                            editor.commit();
                        }
                        else {
                            SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            CadreoApplication application = (CadreoApplication) activity.getApplication();
                            // Only the list for the current login state is cleared and refilled.
                            if (settings.getString("user_description", null) != null) {
                                application.userAlerts.clear();
                            } else {
                                application.tokenAlerts.clear();
                            }
                            JSONArray items = responseDescription.data.optJSONArray("alerts");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    AlertDescription alert = new AlertDescription();
                                    alert.initWithJSONObject(item);
                                    if (settings.getString("user_description", null) != null) {
                                        application.userAlerts.add(alert);
                                    }
                                    else {
                                        application.tokenAlerts.add(alert);
                                    }
                                }
                            }
                        }
                    }
                    // Runs even when the fragment is detached; updateAlertButton then finds no
                    // MainActivity and changes nothing.
                    updateAlertButton();
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.hideLoadingDialog();
        }
    }

    private class RegisterAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
        /**
         * Period sent to registerAlert is the dialog index plus one: daily (0) gives 1, weekly (1)
         * gives 2 and monthly (2) gives 3.
         */
        int period = 1;

        public RegisterAlertTask(int index) {
            this.period = index + 1;
        }

        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.showLoadingDialog();
        }

        protected ResponseDescription doInBackground(String... urls) {
            try {
                if (getActivity() != null) {
                    RequestHandler request = new RequestHandler();
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    // The alert holds its name, both enabled flags, the period and the search
                    // built from the criteria lists. The push token and pushEnabled are added
                    // further down only when a token is saved.
                    JSONObject alert = new JSONObject();
                    alert.put("name", getActivity().getResources().getString(R.string.alerts_default_name));
                    alert.put("alertEnabled", true);
                    alert.put("mailEnabled", true);
                    alert.put("period", this.period);
                    JSONObject search = new JSONObject();
                    search.put("type", String.valueOf(Utils.TYPE_RECRUTMENT_AGENCY));
                    if (mSelectedFunctions.size() > 0) {
                        JSONArray functions = new JSONArray();
                        Iterator iterator = mSelectedFunctions.iterator();
                        while (iterator.hasNext()) {
                            String function = (String) iterator.next();
                            functions.put(function);
                        }
                        search.put("posts", functions);
                    }
                    if (mSelectedLocations.size() > 0) {
                        JSONArray locations = new JSONArray();
                        Iterator iterator = mSelectedLocations.iterator();
                        while (iterator.hasNext()) {
                            String location = (String) iterator.next();
                            locations.put(location);
                        }
                        search.put("loc", locations);
                    }
                    if (mSelectedSectors.size() > 0) {
                        JSONArray sectors = new JSONArray();
                        Iterator iterator = mSelectedSectors.iterator();
                        while (iterator.hasNext()) {
                            String sector = (String) iterator.next();
                            sectors.put(sector);
                        }
                        search.put("sectors", sectors);
                    }
                    alert.put("search", search);
                    JSONObject requestParameters = new JSONObject();
                    requestParameters.put("platform", "Android");
                    // dtype is the device model taken from Build.MODEL.
                    requestParameters.put("dtype", android.os.Build.MODEL);
                    if (settings.getString("user_description", null) != null) {
                        requestParameters.put("login", settings.getString("user_login", ""));
                        requestParameters.put("pass", settings.getString("user_pass", ""));
                    }
                    if (settings.getString(Utils.GCM_TOKEN, null) != null) {
                        alert.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
                        alert.put("pushEnabled", true);
                    }
                    requestParameters.put("alert", alert);
                    return request.request(getActivity(), "registerAlert", requestParameters);
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            // Reached when the fragment is detached or an exception occurred. onPostExecute then
            // throws into its catch, skipping the analytics event.
            return null;
        }

        protected void onPostExecute(ResponseDescription responseDescription) {
            try {
                if (!responseDescription.error) {
                    // A successful registration is reported as an analytics event, but only when
                    // the application has a tracker.
                    if (googleAnalyticsTracking != null && getActivity() != null) {
                        CadreoApplication application = (CadreoApplication) getActivity().getApplication();
                        if (application.googleAnalyticsTracker != null) {
                            application.googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Conversion").setAction("Optin mail").setLabel("Optin mail OK").build());
                        }
                    }
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.hideLoadingDialog();
            // Always refreshes the stored alerts so updateAlertButton can mark the newly
            // registered one.
            GetAlertsTask task = new GetAlertsTask();
            task.execute();
        }
    }

    /**
     * Opens the detail for the suggestion at position. It hides the keyboard, adds the agency
     * fragment on the back stack in the same way as row clicks, then empties the search text.
     */
    public void onSearchClick(int position) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        ItemDescription item = (ItemDescription) this.mSearchAdapter.getItem(position);
        RecruitmentAgencyFragment fragment = new RecruitmentAgencyFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("agency", item);
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
        mSearch.setText(null);
    }

    /**
     * Fetches a count for the current criteria to put in the title and refreshes the alert button.
     * It then hands off to SearchedContentTask(true) for the first page.
     */
    private class ExtractFromSearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.showLoadingDialog();
        }

        protected ResponseDescription doInBackground(String... urls) {
            ResponseDescription responseDescription = null;
            try {
                RequestHandler request = new RequestHandler();
                JSONObject requestParameters = new JSONObject();
                // Unlike SearchedContentTask, here the type goes inside the search object, and nb
                // is fixed at 1.
                requestParameters.put("nb", 1);
                JSONObject search = new JSONObject();
                search.put("type", String.valueOf(Utils.TYPE_RECRUTMENT_AGENCY));
                if (mSelectedFunctions.size() > 0) {
                    JSONArray functions = new JSONArray();
                    Iterator iterator = mSelectedFunctions.iterator();
                    while (iterator.hasNext()) {
                        String function = (String) iterator.next();
                        functions.put(function);
                    }
                    search.put("posts", functions);
                }
                if (mSelectedLocations.size() > 0) {
                    JSONArray locations = new JSONArray();
                    Iterator iterator = mSelectedLocations.iterator();
                    while (iterator.hasNext()) {
                        String location = (String) iterator.next();
                        locations.put(location);
                    }
                    search.put("loc", locations);
                }
                if (mSelectedSectors.size() > 0) {
                    JSONArray sectors = new JSONArray();
                    Iterator iterator = mSelectedSectors.iterator();
                    while (iterator.hasNext()) {
                        String sector = (String) iterator.next();
                        sectors.put(sector);
                    }
                    search.put("sectors", sectors);
                }
                requestParameters.put("search", search);
                requestParameters.put("ps", mNumberPerPage);
                responseDescription = request.request(getActivity(), "getExtractFromSearchedContent", requestParameters);
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            return responseDescription;
        }

        protected void onPostExecute(ResponseDescription responseDescription) {
            try {
                if (!responseDescription.error) {
                    updateAlertButton();
                    // The title becomes the count, a space, then the localised heading, so a count
                    // of 42 gives a title starting with "42 ".
                    if (getActivity() != null) fragmentTitle = responseDescription.numberOfCabinets + " " + getActivity().getResources().getString(R.string.recrutment_agencies_title);
                    setTitle();
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) activity.hideLoadingDialog();
            // Runs whatever the outcome above, so the list still loads when the count request
            // failed.
            SearchedContentTask task = new SearchedContentTask(true);
            task.execute();
        }
    }

    /**
     * Loads one page of agencies. With displayLoading true, it shows the dialog, requests from
     * offset 0 and replaces the rows. With false, it requests from the current row count and
     * appends, with no dialog.
     */
    private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
        Boolean displayLoading = true;

        public SearchedContentTask(Boolean loading) {
            this.displayLoading = loading;
        }

        /**
         * The dialog appears only for first-page loads, so appending pages does not block
         * scrolling.
         */
        protected void onPreExecute() {
            if (displayLoading) {
                ACustomActivity activity = (ACustomActivity) getActivity();
                if (activity != null) activity.showLoadingDialog();
            }
            mTemporaryItems.clear();
            mRequestInProgress = true;
        }

        protected ResponseDescription doInBackground(String... urls) {
            ResponseDescription responseDescription = null;
            try {
                RequestHandler request = new RequestHandler();
                JSONObject requestParameters = new JSONObject();
                // Here the type is a top-level parameter rather than part of search.
                requestParameters.put("type", String.valueOf(Utils.TYPE_RECRUTMENT_AGENCY));
                if (displayLoading) {
                    requestParameters.put("sf", 0);
                }
                else {
                    // The offset is the number of rows already shown, so after two full pages of
                    // 10 it is 20.
                    requestParameters.put("sf", mAdapter.items.size());
                }
                JSONObject search = new JSONObject();
                if (mSelectedFunctions.size() > 0) {
                    JSONArray functions = new JSONArray();
                    Iterator iterator = mSelectedFunctions.iterator();
                    while (iterator.hasNext()) {
                        String function = (String) iterator.next();
                        functions.put(function);
                    }
                    search.put("posts", functions);
                }
                if (mSelectedLocations.size() > 0) {
                    JSONArray locations = new JSONArray();
                    Iterator iterator = mSelectedLocations.iterator();
                    while (iterator.hasNext()) {
                        String location = (String) iterator.next();
                        locations.put(location);
                    }
                    search.put("loc", locations);
                }
                if (mSelectedSectors.size() > 0) {
                    JSONArray sectors = new JSONArray();
                    Iterator iterator = mSelectedSectors.iterator();
                    while (iterator.hasNext()) {
                        String sector = (String) iterator.next();
                        sectors.put(sector);
                    }
                    search.put("sectors", sectors);
                }
                requestParameters.put("search", search);
                requestParameters.put("ps", mNumberPerPage);
                responseDescription = request.request(getActivity(), "getSearchedContent", requestParameters);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return responseDescription;
        }

        protected void onPostExecute(ResponseDescription responseDescription) {
            Boolean mustDisplayFooterView = false;
            // Another page may have finished since onPreExecute, so only this one's items are kept.
            mTemporaryItems.clear();
            try {
                if (!responseDescription.error) {
                    // Kept for the location picker whatever the page's item count.
                    mLatestResponse = responseDescription;
                    JSONArray items = responseDescription.page.getJSONArray("items");
                    // A full page of 10 items sets more-available and shows the footer, while 7
                    // items ends paging. A last page of exactly 10 leads to one more request, and
                    // that shorter page stops it.
                    if (items.length() == mNumberPerPage) {
                        mMoreDataIsAvailable = true;
                        mustDisplayFooterView = true;
                    }
                    else {
                        mMoreDataIsAvailable = false;
                        mustDisplayFooterView = false;
                    }
                    for (int i = 0 ; i < items.length() ; i++) {
                        JSONObject item = items.getJSONObject(i);
                        RecruitmentAgencyItemDescription agency = new RecruitmentAgencyItemDescription();
                        agency.initWithJSONObject(item);
                        mTemporaryItems.add(agency);
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            // A first-page load replaces the rows, so a failed one leaves the list empty. An
            // appended page adds to them, and a failed append adds nothing.
            if (displayLoading) {
                mAdapter.items.clear();
            }
            mAdapter.items.addAll(mTemporaryItems);
            mAdapter.notifyDataSetChanged();
            if (displayLoading) {
                ACustomActivity activity = (ACustomActivity) getActivity();
                if (activity != null) activity.hideLoadingDialog();
            }
            // On failure mustDisplayFooterView stays false, so the footer is hidden while
            // mMoreDataIsAvailable keeps its earlier value.
            if (mustDisplayFooterView) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            else {
                mFooterView.setVisibility(View.GONE);
            }
            mRequestInProgress = false;
        }
    }
}
