/*
 * Shows a paged list of opportunity items filtered by five criteria lists (functions, sectors,
 * locations, management and salaries) that are read from shared preferences. It also lets the user
 * change those criteria through PickerActivity and subscribe to or remove an alert for the current
 * criteria. On start and after each picker result, the criteria are reloaded and the footer badges
 * updated. Then ExtractFromSearchedContentTask fetches the total count for the title and chains a
 * SearchedContentTask that reloads the first page, while scrolling appends further pages of ten.
 * Alert changes go through RegisterAlertTask or UnRegisterAlertTask, each followed by
 * GetAlertsTask, which stores the alert list and calls updateAlertButton to mark the action-bar
 * button when a stored alert matches the current criteria.
 */
package com.cynerel.cadreo.ui.opportunity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.adapter.OpportunitiesAdapter;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tapping a row opens an OpportunityFragment for that item through onItemClick below.
 */
public class OpportunitiesFragment extends ACustomFragment implements AdapterView.OnItemClickListener {

    @Bind(R.id.list)
    ListView mList;
    @Bind(R.id.functions_badge)
    TextView mFooterFunctionsBadge;
    @Bind(R.id.others_badge)
    TextView mFooterOthersBadge;
    @Bind(R.id.sectors_badge)
    TextView mFooterSectorsBadge;
    @Bind(R.id.others_layout)
    LinearLayout mFooterOthersLayout;
    @Bind(R.id.locations_badge)
    TextView mFooterLocationsBadge;
    @Bind(R.id.management_badge)
    TextView mFooterManagementBadge;
    @Bind(R.id.salaries_badge)
    TextView mFooterSalariesBadge;

    // Adapter
    private OpportunitiesAdapter mAdapter;
    /**
     * Extra row appended below the list in onCreateView; it is shown only while the last page came
     * back full, so more pages may exist.
     */
    private View mFooterView;
    /**
     * Holds the items parsed from one page response before they are appended to the adapter; it is
     * emptied in onPreExecute and again at the start of onPostExecute.
     */
    private ArrayList<ItemDescription> mTemporaryItems = new ArrayList<>();
    /**
     * The five selection lists are filled by getSelections from preferences. A list is replaced
     * only when its key is present, so a missing key leaves the previous values in place.
     * RegisterAlertTask, ExtractFromSearchedContentTask and SearchedContentTask read them from
     * background threads.
     */
    private ArrayList<String> mSelectedFunctions = new ArrayList<>();
    private ArrayList<String> mSelectedSectors = new ArrayList<>();
    private ArrayList<String> mSelectedLocations = new ArrayList<>();
    private ArrayList<String> mSelectedManagement = new ArrayList<>();
    private ArrayList<String> mSelectedSalaries = new ArrayList<>();
    /**
     * Last successful page response; its locations, management and salaries data are passed to the
     * picker screens.
     */
    private ResponseDescription mLatestResponse = null;
    /**
     * Tracks which way the others panel was last animated; it is flipped on each click of the
     * others footer.
     */
    private boolean mIsOthersLayoutShown = false;
    /**
     * Gate for endless scrolling. It is set true only when a page returned exactly 10 items, and
     * cleared when new criteria arrive.
     */
    private boolean mIsMoreDataAvailable = false;

    // Constructor
    public OpportunitiesFragment() {
        // Read by the superclass for screen tracking; RegisterAlertTask also requires it to be
        // non-null before sending its conversion event.
        googleAnalyticsTracking = "/offers";
    }

    @SuppressLint({"InflateParams", "NewApi"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view
        View view = inflater.inflate(R.layout.opportunities_fragment, container, false);
        // Must run before mList is touched, since the bound fields are null until then.
        ButterKnife.bind(this, view);
        // Read in onActivityCreated and updateAlertButton; both alert paths are skipped when this
        // is false.
        displayAlertButton = true;

        // Disable over scroll
        mList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Add footer view
        mFooterView = inflater.inflate(R.layout.list_footer, null);
        // Hidden until SearchedContentTask receives a full page.
        mFooterView.setVisibility(View.GONE);
        // Added here, before setAdapter in onActivityCreated, which older Android versions require
        // for list footers. The false flag makes the row non-selectable.
        mList.addFooterView(mFooterView, null, false);

        // Done
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Call parent method
        super.onActivityCreated(savedInstanceState);

        // Set fragment title
        fragmentTitle = getActivity().getResources().getString(R.string.opportunities_title);

        // Set alert button
        if (displayAlertButton) {
            // displayAlertButton casts the host to MainActivity, so this fragment assumes that
            // host.
            displayAlertButton();
        }

        // Set endless adapter
        mList.setOnScrollListener(new AEndlessScrollListener() {
            // Called by the scroll listener when the end of the list nears;
            // SearchedContentTask(false) appends the next page at the current item count instead
            // of reloading.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Request searched content
                if (mIsMoreDataAvailable) {
                    new SearchedContentTask(false).execute();
                }
            }
        });

        // List callback
        mList.setOnItemClickListener(this);

        // Create and set adapter
        mAdapter = new OpportunitiesAdapter(getActivity());
        // The adapter must exist before any SearchedContentTask is built, because its constructor
        // clears mAdapter.items.
        mList.setAdapter(mAdapter);

        // Refresh data
        Activity activity = getActivity();
        // Order matters: the lists are loaded first because the badges and the request task both
        // read them.
        getSelections(activity);
        setBadgesVisibility();
        new ExtractFromSearchedContentTask().execute();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every picker launch uses request code 666; cancelled pickers change nothing.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            // Trigger update
            mIsMoreDataAvailable = false;
            // Selections are re-read from preferences rather than from the returned intent.
            getSelections(getActivity());
            setBadgesVisibility();

            // Send criteria updated broadcast
            Intent i = new Intent("CriteriasUpdated");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

            // Refresh data
            new ExtractFromSearchedContentTask().execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    /**
     * Shows the shared action-bar alert button and routes its clicks to onClickAlert; nothing
     * happens if MainActivity has not created the button.
     */
    private void displayAlertButton() {
        // Check button
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity.actionBarAlertButton != null) {
            mainActivity.actionBarAlertButton.setVisibility(View.VISIBLE);
            mainActivity.actionBarAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAlert(view);
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private void updateAlertButton() {
        if (displayAlertButton) {
            try {
                // Search criteria
                JSONObject search = new JSONObject();
                // The keys and their order match the search object in RegisterAlertTask, so an
                // alert registered from these criteria can hash equal to the current search.
                search.put("type", String.valueOf(Utils.TYPE_OPPORTUNITY));
                if (mSelectedFunctions.size() > 0) {
                    JSONArray functions = new JSONArray();
                    for (String function : mSelectedFunctions) {
                        functions.put(function);
                    }
                    search.put("posts", functions);
                }
                if (mSelectedSectors.size() > 0) {
                    JSONArray sectors = new JSONArray();
                    for (String sector : mSelectedSectors) {
                        sectors.put(sector);
                    }
                    search.put("sectors", sectors);
                }
                if (mSelectedLocations.size() > 0) {
                    JSONArray locations = new JSONArray();
                    for (String location : mSelectedLocations) {
                        locations.put(location);
                    }
                    search.put("loc", locations);
                }
                if (mSelectedManagement.size() > 0) {
                    JSONArray managements = new JSONArray();
                    for (String management : mSelectedManagement) {
                        managements.put(management);
                    }
                    search.put("managements", managements);
                }
                if (mSelectedSalaries.size() > 0) {
                    JSONArray salaries = new JSONArray();
                    for (String salary : mSelectedSalaries) {
                        salaries.put(salary);
                    }
                    search.put("salaries", salaries);
                }

                // Application
                MainActivity mainActivity = ((MainActivity) getActivity());
                CadreoApplication application = (CadreoApplication) mainActivity.getApplication();

                // Browse alerts
                if (mainActivity.actionBarAlertButton != null) {
                    // Reset the current alert tag
                    Boolean isSelected = false;
                    // Cleared first so a previously matched alert does not survive when no alert
                    // matches now.
                    mainActivity.actionBarAlertButton.setTag(null);

                    // Get the search hash
                    String searchHash = Utils.getHash(search);
                    // A null hash becomes the empty string, so equals below can be called without
                    // a null check.
                    if (searchHash == null) {
                        searchHash = "";
                    }

                    // Get alerts
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // Get user alerts or token alerts
                        Set<String> myAlerts = null;
                        SharedPreferences settings = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        // A stored user_description selects the logged-in user's alerts; otherwise
                        // the token alerts are used. GetAlertsTask writes under the same key
                        // choice.
                        if (settings.getString("user_description", null) != null) {
                            myAlerts = settings.getStringSet("user_alerts", null);
                        } else {
                            myAlerts = settings.getStringSet("token_alerts", null);
                        }

                        // Search
                        if (myAlerts != null) {
                            for (String currentAlert : myAlerts) {
                                AlertDescription alert = new AlertDescription();
                                // Each set entry is one alert serialized by GetAlertsTask as a
                                // JSON object string.
                                alert.initWithJSONObject(new JSONObject(currentAlert));
                                if (searchHash.equals(Utils.getHash(alert.search))) {
                                    isSelected = true;
                                    mainActivity.actionBarAlertButton.setTag(alert);
                                    break;
                                }
                            }
                        }
                    } else {
                        SharedPreferences settings = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        if (settings.getString("user_description", null) != null) {
                            for (AlertDescription alert : application.userAlerts) {
                                if (searchHash.equals(Utils.getHash(alert.search))) {
                                    isSelected = true;
                                    mainActivity.actionBarAlertButton.setTag(alert);
                                    break;
                                }
                            }
                        } else if (application.tokenAlerts.size() > 0) {
                            for (AlertDescription alert : application.tokenAlerts) {
                                if (searchHash.equals(Utils.getHash(alert.search))) {
                                    isSelected = true;
                                    mainActivity.actionBarAlertButton.setTag(alert);
                                    break;
                                }
                            }
                        }
                    }

                    // Update icon
                    if (isSelected) {
                        mainActivity.actionBarAlertButton.setImageResource(R.drawable.icon_alert_selected);
                    } else {
                        mainActivity.actionBarAlertButton.setImageResource(R.drawable.icon_alert);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each badge shows the count of its list or is hidden when the list is empty. The others badge
     * shows the sum of three lists: for example 2 locations, 1 management and 0 salaries display
     * "3".
     */
    private void setBadgesVisibility() {
        // Functions
        if (mSelectedFunctions.size() > 0) {
            mFooterFunctionsBadge.setVisibility(View.VISIBLE);
            mFooterFunctionsBadge.setText(String.valueOf(mSelectedFunctions.size()));
        } else {
            mFooterFunctionsBadge.setVisibility(View.GONE);
        }

        // Others
        mFooterOthersBadge.setVisibility(View.GONE);
        if (mSelectedLocations.size() > 0 || mSelectedManagement.size() > 0 || mSelectedSalaries.size() > 0) {
            mFooterOthersBadge.setVisibility(View.VISIBLE);
            mFooterOthersBadge.setText(String.valueOf(mSelectedLocations.size() + mSelectedManagement.size() + mSelectedSalaries.size()));
        } else {
            mFooterOthersBadge.setVisibility(View.GONE);
        }

        // Sectors
        mFooterSectorsBadge.setVisibility(View.GONE);
        if (mSelectedSectors.size() > 0) {
            mFooterSectorsBadge.setVisibility(View.VISIBLE);
            mFooterSectorsBadge.setText(String.valueOf(mSelectedSectors.size()));
        } else {
            mFooterSectorsBadge.setVisibility(View.GONE);
        }

        // Locations
        mFooterLocationsBadge.setVisibility(View.GONE);
        if (mSelectedLocations.size() > 0) {
            mFooterLocationsBadge.setVisibility(View.VISIBLE);
            mFooterLocationsBadge.setText(String.valueOf(mSelectedLocations.size()));
        } else {
            mFooterLocationsBadge.setVisibility(View.GONE);
        }

        // Management
        mFooterManagementBadge.setVisibility(View.GONE);
        if (mSelectedManagement.size() > 0) {
            mFooterManagementBadge.setVisibility(View.VISIBLE);
            mFooterManagementBadge.setText(String.valueOf(mSelectedManagement.size()));
        } else {
            mFooterManagementBadge.setVisibility(View.GONE);
        }

        // Salaries
        mFooterSalariesBadge.setVisibility(View.GONE);
        if (mSelectedSalaries.size() > 0) {
            mFooterSalariesBadge.setVisibility(View.VISIBLE);
            mFooterSalariesBadge.setText(String.valueOf(mSelectedSalaries.size()));
        } else {
            mFooterSalariesBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Each criterion is stored under "criteria_" plus its keyword as a Gson JSON array of strings.
     * A present key replaces the whole in-memory list; an absent key leaves the list untouched.
     */
    private void getSelections(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // Functions
        if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeToken = new TypeToken<List<String>>() {
            }.getType();
            List<String> temporaryItems = gson.fromJson(
                    settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeToken);
            mSelectedFunctions.clear();
            mSelectedFunctions.addAll(temporaryItems);
        }

        // Sectors
        if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeToken = new TypeToken<List<String>>() {
            }.getType();
            List<String> temporaryItems = gson.fromJson(
                    settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeToken);
            mSelectedSectors.clear();
            mSelectedSectors.addAll(temporaryItems);
        }

        // Locations
        if (settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeToken = new TypeToken<List<String>>() {
            }.getType();
            List<String> temporaryItems = gson.fromJson(
                    settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null), typeToken);
            mSelectedLocations.clear();
            mSelectedLocations.addAll(temporaryItems);
        }

        // Management
        if (settings.getString("criteria_" + Utils.MANAGEMENT_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeToken = new TypeToken<List<String>>() {
            }.getType();
            List<String> temporaryItems = gson.fromJson(
                    settings.getString("criteria_" + Utils.MANAGEMENT_KEYWORD, null), typeToken);
            mSelectedManagement.clear();
            mSelectedManagement.addAll(temporaryItems);
        }

        // Salaries
        if (settings.getString("criteria_" + Utils.SALARIES_KEYWORD, null) != null) {
            Gson gson = new Gson();
            Type typeToken = new TypeToken<List<String>>() {
            }.getType();
            List<String> temporaryItems = gson.fromJson(
                    settings.getString("criteria_" + Utils.SALARIES_KEYWORD, null), typeToken);
            mSelectedSalaries.clear();
            mSelectedSalaries.addAll(temporaryItems);
        }
    }


    /**
     * The tag set by updateAlertButton decides the dialog. A matching alert offers deletion of
     * that alert; no match offers a new alert with a chosen period.
     */
    private void onClickAlert(View view) {
        if (view.getTag() != null) {
            // Remove existing alert
            final AlertDescription currentAlert = (AlertDescription) view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alerts_alert_delete_title);
            builder.setMessage(R.string.alerts_alert_delete_message);
            builder.setPositiveButton(R.string.alerts_alert_delete_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    // The dialog closes before the request starts; UnRegisterAlertTask then
                    // refreshes the alert list itself.
                    new UnRegisterAlertTask(currentAlert).execute();
                }
            });
            builder.setNegativeButton(R.string.alerts_alert_delete_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        } else {
            // Add a new alert
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alerts_alert_title);
            List<String> items = new ArrayList<>();
            items.add(getActivity().getResources().getString(R.string.alerts_alert_daily));
            items.add(getActivity().getResources().getString(R.string.alerts_alert_weekly));
            items.add(getActivity().getResources().getString(R.string.alerts_alert_monthly));

            // -1 preselects nothing. Picking a row closes the dialog at once and registers with
            // that row index: daily 0, weekly 1, monthly 2, which RegisterAlertTask turns into
            // periods 1 to 3.
            builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            new RegisterAlertTask(whichButton).execute();
                        }
                    });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    @OnClick(R.id.footer_functions)
    public void onClickFooterFunctions() {
        // Each picker receives the criterion keyword as "type" and a display title; the result
        // comes back through onActivityResult with code 666.
        Intent i = new Intent(getActivity(), PickerActivity.class);
        i.putExtra("type", Utils.FUNCTIONS_KEYWORD);
        i.putExtra("title", getResources().getString(R.string.criteria_functions));
        startActivityForResult(i, 666);
    }

    @OnClick(R.id.footer_others)
    public void onClickFooterOthers() {
        // Slides the others panel between an offset of minus 57 density-scaled pixels and zero,
        // alternating on each click. For example, at density 2.0 the first click moves it to -114
        // and the next click back to 0.
        if (this.getActivity() != null) {
            // Check if the other panel is hidden
            DisplayMetrics dm = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The product is truncated before negation: at density 1.5, 57 × 1.5 = 85.5 becomes
            // 85, giving -85.
            int bottomMargin = (int) (57 * dm.density) * -1;
            if (mIsOthersLayoutShown) {
                bottomMargin = 0;
            }
            // The flag is flipped before the animation starts, so it records the target state
            // rather than the finished one.
            mIsOthersLayoutShown = !mIsOthersLayoutShown;

            // Slide events
            ObjectAnimator anim = ObjectAnimator.ofFloat(mFooterOthersLayout, "translationY", bottomMargin);

            // Animator set
            AnimatorSet animSet = new AnimatorSet();
            animSet.play(anim);
            animSet.setDuration(200);
            animSet.start();
        }
    }

    @OnClick(R.id.footer_sectors)
    public void onClickFooterSectors() {
        Intent i = new Intent(getActivity(), PickerActivity.class);
        i.putExtra("type", Utils.SECTORS_KEYWORD);
        i.putExtra("title", getResources().getString(R.string.criteria_sectors));
        startActivityForResult(i, 666);
    }

    @OnClick(R.id.others_locations)
    public void onClickFooterLocations() {
        Intent i = new Intent(getActivity(), PickerActivity.class);
        i.putExtra("type", Utils.LOCATIONS_KEYWORD);
        i.putExtra("title", getResources().getString(R.string.criteria_locations));
        // Extra filter passed only for locations, as a URI path prefix the picker receives under
        // "uriFilter".
        i.putExtra("uriFilter", "/commun/localite/region/");
        // Option data is forwarded only after a successful page load that returned a non-empty
        // list; otherwise the picker gets no locationsData extra.
        if (mLatestResponse != null && mLatestResponse.locationsData.size() > 0) {
            Gson gson = new Gson();
            i.putExtra("locationsData", gson.toJson(mLatestResponse.locationsData));
        }
        startActivityForResult(i, 666);
    }

    @OnClick(R.id.others_management)
    public void onClickFooterManagement() {
        Intent i = new Intent(getActivity(), PickerActivity.class);
        i.putExtra("type", Utils.MANAGEMENT_KEYWORD);
        i.putExtra("title", getResources().getString(R.string.criteria_management));
        if (mLatestResponse != null && mLatestResponse.managementData.size() > 0) {
            Gson gson = new Gson();
            i.putExtra("managementData", gson.toJson(mLatestResponse.managementData));
        }
        startActivityForResult(i, 666);
    }

    @OnClick(R.id.others_salaries)
    public void onClickSalaries() {
        Intent i = new Intent(getActivity(), PickerActivity.class);
        i.putExtra("type", Utils.SALARIES_KEYWORD);
        i.putExtra("title", getResources().getString(R.string.criteria_salaries));
        if (mLatestResponse != null && mLatestResponse.salariesData.size() > 0) {
            Gson gson = new Gson();
            i.putExtra("salariesData", gson.toJson(mLatestResponse.salariesData));
        }
        startActivityForResult(i, 666);
    }

    /**
     * The list has no header views, so position indexes the adapter directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the selected item
        ItemDescription item = (ItemDescription) mAdapter.getItem(position);

        // Push the view
        OpportunityFragment fragment = new OpportunityFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("opportunity", item);
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The fragment is added rather than replaced, so this list stays underneath and the back
        // stack entry returns to it.
        fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
    }


    /**
     * UnRegister an alert
     */
    private class UnRegisterAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
        /**
         * Alert chosen in the delete dialog; its id identifies it to the server.
         */
        AlertDescription alert;

        public UnRegisterAlertTask(AlertDescription alertToRemove) {
            alert = alertToRemove;
        }

        @Override
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... url) {
            ResponseDescription description = null;

            try {
                // A detached fragment skips the request and returns null, which onPostExecute
                // handles inside its try block.
                if (getActivity() != null) {
                    // Execute the query
                    RequestHandler request = new RequestHandler();

                    // Create request parameters
                    JSONObject requestParameters = new JSONObject();
                    requestParameters.put("platform", "Android");
                    requestParameters.put("id", alert.id);
                    requestParameters.put("scope", "");

                    // Credentials
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    // Login and password are sent only when a user is signed in; token users are
                    // identified by "dt" alone.
                    if (settings.getString("user_description", null) != null) {
                        // User token
                        requestParameters.put("login", settings.getString("user_login", ""));
                        requestParameters.put("pass", settings.getString("user_pass", ""));
                    }

                    // GCM token
                    if (settings.getString(Utils.GCM_TOKEN, null) != null) {
                        requestParameters.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
                    }

                    // Get the result
                    description = request.request(getActivity(), "unregisterAlert", requestParameters);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            return description;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(ResponseDescription description) {
            try {
                // A null description throws here and is caught, so the dialog is still hidden and
                // the alert list still refreshed.
                if (!description.error) {
                    // The stored alerts still contain the removed one at this point. The button
                    // only clears once GetAlertsTask stores the refreshed list and calls this
                    // method again.
                    updateAlertButton();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.hideLoadingDialog();
            }

            // Refresh alerts
            new GetAlertsTask().execute();
        }
    }

    /**
     * Refresh alerts
     */
    private class GetAlertsTask extends AsyncTask<String, Integer, ResponseDescription> {
        /**
         * Downloads the alert list for the current user or device token, stores it in the place
         * updateAlertButton reads from, then updates the button.
         */
        @Override
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... url) {
            ResponseDescription description = null;

            try {
                if (getActivity() != null) {
                    // Execute the query
                    RequestHandler request = new RequestHandler();

                    // Create request parameters
                    JSONObject requestParameters = new JSONObject();

                    // Credentials
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    if (settings.getString("user_description", null) != null) {
                        // User token
                        requestParameters.put("login", settings.getString("user_login", ""));
                        requestParameters.put("pass", settings.getString("user_pass", ""));
                    }

                    // GCM token
                    if (settings.getString(Utils.GCM_TOKEN, null) != null) {
                        requestParameters.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
                    }

                    // Get the result
                    description = request.request(getActivity(), "getAlerts", requestParameters);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            return description;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(ResponseDescription description) {
            try {
                if (!description.error) {
                    ACustomActivity activity = (ACustomActivity) getActivity();
                    if (activity != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            // Get alerts
                            Set<String> alerts = new HashSet<>();
                            // optJSONArray returns null when "alerts" is missing, in which case an
                            // empty set is stored and all previous alerts are dropped.
                            JSONArray items = description.data.optJSONArray("alerts");
                            if (items != null) {
                                for (int i = 0; i < items.length(); ++i) {
                                    JSONObject item = items.getJSONObject(i);
                                    // Alerts are stored as their JSON text, so two identical alert
                                    // objects collapse into one set entry.
                                    alerts.add(item.toString());
                                }
                            }

                            // Store alerts
                            SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            if (settings.getString("user_description", null) != null) {
                                editor.putStringSet("user_alerts", alerts);
                            } else {
                                editor.putStringSet("token_alerts", alerts);
                            }
                            // commit writes synchronously, so the following updateAlertButton sees
                            // the new set.
                            editor.commit();
                        } else {
                            SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            CadreoApplication application = (CadreoApplication) activity.getApplication();

                            // Clear existing alerts
                            if (settings.getString("user_description", null) != null) {
                                // The matching list is emptied before refilling, so alerts deleted
                                // on the server disappear locally.
                                application.userAlerts.clear();
                            } else {
                                application.tokenAlerts.clear();
                            }

                            // Update alerts
                            JSONArray items = description.data.optJSONArray("alerts");
                            if (items != null) {
                                for (int i = 0; i < items.length(); ++i) {
                                    JSONObject item = items.getJSONObject(i);
                                    AlertDescription alert = new AlertDescription();
                                    alert.initWithJSONObject(item);

                                    // Add the alert
                                    if (settings.getString("user_description", null) != null) {
                                        application.userAlerts.add(alert);
                                    } else {
                                        application.tokenAlerts.add(alert);
                                    }
                                }
                            }
                        }
                    }

                    // Update button
                    updateAlertButton();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.hideLoadingDialog();
            }
        }
    }

    /**
     * Register a new alert
     */
    private class RegisterAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
        /**
         * Alert period sent to the server, derived from the chosen dialog row.
         */
        int period = 1;

        public RegisterAlertTask(int choice) {
            // Row indexes 0, 1 and 2 become periods 1, 2 and 3.
            period = choice + 1;
        }

        @Override
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... url) {
            try {
                if (getActivity() != null) {
                    // Execute the query
                    RequestHandler request = new RequestHandler();

                    // Create request parameters
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

                    // Alert data
                    JSONObject alert = new JSONObject();
                    // The alert is named with a fixed localized default string, not from the
                    // criteria.
                    alert.put("name", getActivity().getResources().getString(R.string.alerts_default_name));
                    alert.put("alertEnabled", true);
                    alert.put("mailEnabled", true);
                    alert.put("period", period);
                    JSONObject search = new JSONObject();
                    search.put("type", String.valueOf(Utils.TYPE_OPPORTUNITY));
                    if (mSelectedFunctions.size() > 0) {
                        JSONArray functions = new JSONArray();
                        for (String function : mSelectedFunctions) {
                            functions.put(function);
                        }
                        search.put("posts", functions);
                    }
                    if (mSelectedSectors.size() > 0) {
                        JSONArray sectors = new JSONArray();
                        for (String sector : mSelectedSectors) {
                            sectors.put(sector);
                        }
                        search.put("sectors", sectors);
                    }
                    if (mSelectedLocations.size() > 0) {
                        JSONArray locations = new JSONArray();
                        for (String location : mSelectedLocations) {
                            locations.put(location);
                        }
                        search.put("loc", locations);
                    }
                    if (mSelectedManagement.size() > 0) {
                        JSONArray managements = new JSONArray();
                        for (String management : mSelectedManagement) {
                            managements.put(management);
                        }
                        search.put("managements", managements);
                    }
                    if (mSelectedSalaries.size() > 0) {
                        JSONArray salaries = new JSONArray();
                        for (String salary : mSelectedSalaries) {
                            salaries.put(salary);
                        }
                        search.put("salaries", salaries);
                    }
                    alert.put("search", search);

                    // Main request data
                    JSONObject requestParameters = new JSONObject();
                    requestParameters.put("platform", "Android");
                    // The device model string is sent as "dtype" alongside the platform.
                    requestParameters.put("dtype", Build.MODEL);
                    if (settings.getString("user_description", null) != null) {
                        // User token
                        requestParameters.put("login", settings.getString("user_login", ""));
                        requestParameters.put("pass", settings.getString("user_pass", ""));
                    }

                    // GCM token
                    if (settings.getString(Utils.GCM_TOKEN, null) != null) {
                        // Here the push token sits inside the alert object and also enables push;
                        // the unregister and list requests put "dt" at the top level instead.
                        alert.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
                        alert.put("pushEnabled", true);
                    }
                    requestParameters.put("alert", alert);

                    // Get the result
                    return request.request(getActivity(), "registerAlert", requestParameters);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            // Reached when the fragment is detached or the request throws; onPostExecute then
            // throws inside its try and skips the tracking event.
            return null;
        }

        @Override
        protected void onPostExecute(ResponseDescription description) {
            try {
                // The conversion event is sent only for a successful registration while the
                // fragment is attached and has a tracking path.
                if (!description.error && googleAnalyticsTracking != null && getActivity() != null) {
                    CadreoApplication application = (CadreoApplication) getActivity().getApplication();
                    if (application.googleAnalyticsTracker != null) {
                        application.googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Conversion")
                                .setAction("Optin mail")
                                .setLabel("Optin mail OK")
                                .build());
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.hideLoadingDialog();
            }

            // Refresh alerts
            new GetAlertsTask().execute();
        }
    }

    /**
     * Retrieve the number of possible choices
     */
    private class ExtractFromSearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
        /**
         * Asks the server for the result count of the current criteria, then always chains the
         * first-page reload.
         */
        @Override
        protected void onPreExecute() {
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... url) {
            ResponseDescription description = null;

            try {
                // Execute the query
                RequestHandler request = new RequestHandler();

                // Create request parameters
                JSONObject requestParameters = new JSONObject();
                // This request also carries the search object and a size of 10; only
                // numberOfOpportunities and the error flag of its response are used.
                requestParameters.put("nb", 1);

                // Search criteria
                JSONObject search = new JSONObject();
                // The criteria keys and their order match the other search builders.
                search.put("type", String.valueOf(Utils.TYPE_OPPORTUNITY));
                if (mSelectedFunctions.size() > 0) {
                    JSONArray functions = new JSONArray();
                    for (String function : mSelectedFunctions) {
                        functions.put(function);
                    }
                    search.put("posts", functions);
                }
                if (mSelectedSectors.size() > 0) {
                    JSONArray sectors = new JSONArray();
                    for (String sector : mSelectedSectors) {
                        sectors.put(sector);
                    }
                    search.put("sectors", sectors);
                }
                if (mSelectedLocations.size() > 0) {
                    JSONArray locations = new JSONArray();
                    for (String location : mSelectedLocations) {
                        locations.put(location);
                    }
                    search.put("loc", locations);
                }
                if (mSelectedManagement.size() > 0) {
                    JSONArray managements = new JSONArray();
                    for (String management : mSelectedManagement) {
                        managements.put(management);
                    }
                    search.put("managements", managements);
                }
                if (mSelectedSalaries.size() > 0) {
                    JSONArray salaries = new JSONArray();
                    for (String salary : mSelectedSalaries) {
                        salaries.put(salary);
                    }
                    search.put("salaries", salaries);
                }
                requestParameters.put("search", search);
                requestParameters.put("ps", 10);

                // Get the result
                description = request.request(getActivity(), "getExtractFromSearchedContent", requestParameters);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            return description;
        }

        @Override
        protected void onPostExecute(ResponseDescription description) {
            try {
                // On a null or error response the title and alert button stay as they were.
                if (!description.error) {
                    // Update button
                    updateAlertButton();

                    // Update title
                    if (getActivity() != null) {
                        // The count is prefixed to the base title: for example 42 produces "42 "
                        // followed by the localized title.
                        fragmentTitle = description.numberOfOpportunities + " " + getActivity().getResources().getString(R.string.opportunities_title);
                    }
                    setTitle();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.hideLoadingDialog();
            }

            // Refresh data
            new SearchedContentTask(true).execute();
        }
    }

    /**
     * Retrieve a list of elements
     */
    private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
        /**
         * True means a full reload from offset 0 with the loading dialog shown; false means
         * appending the next page silently.
         */
        Boolean displayLoading = true;

        /**
         * The constructor runs on the calling main thread, so a reload empties the visible list
         * before the task even starts.
         */
        public SearchedContentTask(Boolean loading) {
            displayLoading = loading;

            // Reload data
            if (displayLoading) {
                mAdapter.items.clear();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            if (displayLoading) {
                ACustomActivity activity = (ACustomActivity) getActivity();
                if (activity != null) {
                    activity.showLoadingDialog();
                }
            }

            // Reset data
            mTemporaryItems.clear();
        }

        @Override
        protected ResponseDescription doInBackground(String... url) {
            ResponseDescription description = null;

            try {
                // Execute the query
                RequestHandler request = new RequestHandler();

                // Create request parameters
                JSONObject requestParameters = new JSONObject();
                // Unlike the other requests, the type goes at the top level here and not inside
                // the search object.
                requestParameters.put("type", String.valueOf(Utils.TYPE_OPPORTUNITY));
                if (displayLoading) {
                    requestParameters.put("sf", 0);
                } else {
                    // The offset is the number of items already shown: after two full pages it is
                    // 20.
                    requestParameters.put("sf", mAdapter.items.size());
                }

                // Search criteria
                JSONObject search = new JSONObject();
                if (mSelectedFunctions.size() > 0) {
                    JSONArray functions = new JSONArray();
                    for (String function : mSelectedFunctions) {
                        functions.put(function);
                    }
                    search.put("posts", functions);
                }
                if (mSelectedSectors.size() > 0) {
                    JSONArray sectors = new JSONArray();
                    for (String sector : mSelectedSectors) {
                        sectors.put(sector);
                    }
                    search.put("sectors", sectors);
                }
                if (mSelectedLocations.size() > 0) {
                    JSONArray locations = new JSONArray();
                    for (String location : mSelectedLocations) {
                        locations.put(location);
                    }
                    search.put("loc", locations);
                }
                if (mSelectedManagement.size() > 0) {
                    JSONArray managements = new JSONArray();
                    for (String management : mSelectedManagement) {
                        managements.put(management);
                    }
                    search.put("managements", managements);
                }
                if (mSelectedSalaries.size() > 0) {
                    JSONArray salaries = new JSONArray();
                    for (String salary : mSelectedSalaries) {
                        salaries.put(salary);
                    }
                    search.put("salaries", salaries);
                }
                requestParameters.put("search", search);
                // The 10 requested here matches the full-page test in onPostExecute; changing one
                // requires changing the other.
                requestParameters.put("ps", 10);

                // Get the result
                description = request.request(getActivity(), "getSearchedContent", requestParameters);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            return description;
        }

        @Override
        protected void onPostExecute(ResponseDescription description) {
            // Defaults to hidden, so any failure below leaves the footer hidden.
            Boolean mustDisplayFooterView = false;
            // Another page may have finished since onPreExecute, so only this one's items are kept.
            mTemporaryItems.clear();
            try {
                if (!description.error) {
                    // Update data
                    mLatestResponse = description;
                    JSONArray items = description.page.getJSONArray("items");
                    // A page of exactly 10 items keeps scrolling enabled and shows the footer,
                    // while 7 items stops further loads. A total that is a multiple of 10
                    // therefore ends with one extra fetch returning fewer items.
                    if (items.length() == 10) {
                        mIsMoreDataAvailable = true;
                        mustDisplayFooterView = true;
                    } else {
                        mIsMoreDataAvailable = false;
                        mustDisplayFooterView = false;
                    }
                    for (int i = 0; i < items.length(); ++i) {
                        JSONObject item = items.getJSONObject(i);
                        OpportunityItemDescription nomination = new OpportunityItemDescription();
                        nomination.initWithJSONObject(item);
                        mTemporaryItems.add(nomination);
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            // Update adapter
            if (displayLoading) {
                // A reload clears again here, because an append that finished after the
                // constructor's clear would otherwise remain.
                mAdapter.items.clear();
            }
            // On failure nothing is added, but the adapter is still notified and the dialog
            // hidden.
            mAdapter.items.addAll(mTemporaryItems);
            mAdapter.notifyDataSetChanged();
            if (displayLoading) {
                ACustomActivity activity = (ACustomActivity) getActivity();
                if (activity != null) {
                    activity.hideLoadingDialog();
                }
            }

            // Display or hide view
            if (mustDisplayFooterView) {
                mFooterView.setVisibility(View.VISIBLE);
            } else {
                mFooterView.setVisibility(View.GONE);
            }
        }
    }
}
