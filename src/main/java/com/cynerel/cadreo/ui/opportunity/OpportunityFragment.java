/*
 * Shows one job opportunity passed in the "opportunity" argument, refreshes it from the server,
 * and offers three actions on it. onCreate reads the item, onCreateView binds the views, and
 * onActivityCreated starts FullContentTask, which swaps in the server's full copy when one arrives
 * and then fills the views through displayContent. The logo and offers button open the company's
 * offers, and the mail button shares a summary. The apply button branches on stored preferences,
 * and TransfertTask with onActivityResult covers the case where no CV is stored.
 */
package com.cynerel.cadreo.ui.opportunity;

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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.database.DatabaseHelper;
import com.cynerel.cadreo.core.model.CriteriaDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.model.UserDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class OpportunityFragment extends ACustomFragment {

    /**
     * Starts as the parcelable from the arguments and is replaced by FullContentTask when the
     * server returns a full item. Every action and displayContent reads whatever it holds at that
     * moment.
     */
    private OpportunityItemDescription item;

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.company)
    TextView company;
    @Bind(R.id.date)
    TextView date;
    @Bind(R.id.location)
    TextView location;
    @Bind(R.id.company_size)
    TextView companySize;
    @Bind(R.id.logo)
    ImageView logo;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.profile)
    TextView profile;
    @Bind(R.id.salary)
    TextView salary;
    @Bind(R.id.reference)
    TextView reference;
    @Bind(R.id.button_offers)
    View offers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry an "opportunity" parcelable, because item.id is read
        // immediately on the next lines.
        item = getArguments().getParcelable("opportunity");

        fragmentTitle = "";
        // fragmentTitle and googleAnalyticsTracking are inherited fields. The tracking path is
        // built from the id, so an id of 42 gives "/offer/42".
        googleAnalyticsTracking = "/offer/" + item.id;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.opportunity_fragment, container, false);

        // Fills the @Bind fields before onActivityCreated starts the task whose result is written
        // into them.
        ButterKnife.bind(this, view);

        return view;
    }

    /**
     * Fetching waits until the activity exists, because the task casts getActivity() to
     * ACustomActivity for the loading dialog and passes it to the request.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Get full content
        new FullContentTask().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed entry before the superclass saves state, so outState is never left empty;
        // this class never reads the entry back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills every bound view from the current item. It runs once per fetch, after the loading
     * dialog is hidden, whether or not the fetch succeeded.
     */
    private void displayContent() {


        title.setText(item.title);
        company.setText(item.coName);
        date.setText(item.getHeaderText());
        location.setText(item.city);

        // Kept when item.man is null or when the local lookup finds no criterion.
        String companySizeText = "Non renseigné";

        if (item.man != null) {

            // Creating and opening the database are tried separately, so a failure in either is
            // logged and the lookup below is still attempted.
            DatabaseHelper db = new DatabaseHelper(getActivity());
            try {
                db.createDatabase();
            } catch (Exception e) {
                // Crashlytics reporting is skipped below API level 8; the stack trace is printed
                // either way.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
            try {
                db.openDatabase();
            } catch (Exception e) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
            try {

                // Resolves the "uri" of item.man to a criterion under Utils.MANAGEMENT_KEYWORD,
                // passing null as the middle argument.
                ArrayList<CriteriaDescription> criteriaList =
                        db.loadCriteria(Utils.MANAGEMENT_KEYWORD,
                                null,
                                item.man.optString("uri"));

                // Only the first match is used; for example, if two rows come back, the name from
                // row 0 is displayed.
                if (criteriaList != null && criteriaList.size() > 0) {
                    CriteriaDescription management = criteriaList.get(0);
                    companySizeText = management.name;
                }

            } catch (Exception e) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
            // Reached after the lookup whether or not it threw, since every exception above is
            // caught.
            db.close();
        }

        companySize.setText(companySizeText);

        if (item.company != null && item.company.logo != null) {

            // The logo is cached in memory and on disk, so the same address shown again can be
            // served from cache.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            // Logo paths not starting with "http" are treated as relative and prefixed with the
            // site's base address; for example, "/img/a.png" is loaded from that base plus
            // "/img/a.png".
            if (item.company.logo.startsWith("http")) {
                ImageLoader.getInstance().displayImage(item.company.logo, logo, options);
            } else {
                ImageLoader.getInstance().displayImage("http://www.jobportal.example" + item.company.logo, logo, options);
            }
        } else {
            // Clears any image left from an earlier display when the item has no company or logo.
            logo.setImageDrawable(null);
        }

        description.setText(item.desc);
        profile.setText(item.profile);
        salary.setText("Rémunération : " + item.salaryDisplay);
        reference.setText(item.ref);
        // The offers button is made visible only here, once the content has been filled.
        offers.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.logo, R.id.button_offers})
    @SuppressWarnings("UnusedDeclaration")
    public void onClickLogo() {
        // Does nothing when the fragment is detached or the item has no company, because the new
        // fragment receives item.company as its "company" argument.
        if (getActivity() != null && item != null && item.company != null) {

            CompanyOpportunitiesFragment companyOpportunitiesFragment =
                    new CompanyOpportunitiesFragment();

            Bundle args = new Bundle();
            args.putParcelable("company", item.company);

            companyOpportunitiesFragment.setArguments(args);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // Using add rather than replace keeps this fragment underneath the new one, and
            // addToBackStack lets Back return to it.
            fragmentManager.beginTransaction().add(R.id.content_frame,
                    companyOpportunitiesFragment).addToBackStack(null).commit();

        }
    }

    @OnClick(R.id.button_apply)
    @SuppressWarnings("UnusedDeclaration")
    public void onClickApply() {

        if (getActivity() != null) {

            // Both checks read the private "Preferences" file. With no "user_description" the user
            // is sent to MissingEmailActivity; with a user but no "user_cv_id", TransfertTask
            // runs; with both, ApplyActivity opens with the offer.
            SharedPreferences settings = getActivity().
                    getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            String userDescriptionInString =
                    settings.getString("user_description", null);

            if (userDescriptionInString != null) {

                String userCVId = settings.getString("user_cv_id", null);

                if (userCVId != null) {

                    Intent i = new Intent(getActivity(), ApplyActivity.class);
                    i.putExtra("offer", item);
                    startActivity(i);

                } else {

                    // Missing CV
                    new TransfertTask().execute();

                }
            } else {


                //Missing mail
                Intent i = new Intent(getActivity(), MissingEmailActivity.class);
                i.putExtra("offer", item);
                startActivity(i);
            }
        }
    }

    @OnClick(R.id.button_mail)
    @SuppressWarnings("UnusedDeclaration")
    public void onClickMail() {

        if (getActivity() != null) {

            // The message is built as HTML markup and converted to styled text before sending. The
            // company and city lines are added only when they are present.
            String htmlString = "Annonce transférée depuis l'application android " +
                    "<a href='http://www.jobportal.example'>JobPortal</a><br /><br />";

            htmlString += item.title + "<br />";

            if (item.coName != null) {
                htmlString += item.coName + "<br />";
            }

            if (item.city != null) {
                htmlString += item.city + "<br />";
            }

            htmlString += "<br /><br />Pour afficher le détail de l'annonce ou y postuler," +
                    " cliquez sur le lien ci-dessous :<br />";

            // The closing link comes from Utils.buildShareLink applied to item.frontUrl.
            htmlString += Utils.buildShareLink(item.frontUrl);


            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // Html.fromHtml turns the markup into styled text, and the chooser lets the user pick
            // any app that accepts "text/html" sends.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString));

            getActivity().startActivity(Intent.createChooser(emailIntent, "Email:"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 666 matches the one used when the CV dialog in TransfertTask starts
        // MissingCVActivity. After a successful return, the same preference checks as onClickApply
        // run again, but here a still-missing user or CV does nothing.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {

            if (getActivity() != null) {

                SharedPreferences settings = getActivity().
                        getSharedPreferences("Preferences", Context.MODE_PRIVATE);

                String userDescriptionInString =
                        settings.getString("user_description", null);

                if (userDescriptionInString != null) {

                    String userCVId = settings.getString("user_cv_id", null);

                    if (userCVId != null) {

                        Intent i = new Intent(getActivity(), ApplyActivity.class);
                        i.putExtra("offer", item);
                        startActivity(i);

                    }

                }
            }
        }
    }


    /**
     * Posts "getFullContent" with the item's id and Utils.TYPE_OPPORTUNITY, and shows the host
     * activity's loading dialog while the request runs.
     */
    private class FullContentTask extends AsyncTask<String, Integer, ResponseDescription> {

        @Override
        protected void onPreExecute() {

            ACustomActivity loadingActivity = (ACustomActivity) getActivity();

            if (loadingActivity != null) {
                loadingActivity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... params) {

            // Stays null if building or sending the request throws, and onPostExecute has to cope
            // with that.
            ResponseDescription getFullContentResponseDescription = null;

            try {

                RequestHandler requestHandler = new RequestHandler();

                JSONObject data = new JSONObject();
                data.put("id", item.id);
                data.put("type", Utils.TYPE_OPPORTUNITY);

                getFullContentResponseDescription = requestHandler.request(getActivity(),
                        "getFullContent", data);


            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }

            return getFullContentResponseDescription;

        }

        @Override
        protected void onPostExecute(ResponseDescription getFullContentResponseDescription) {
            try {

                // A null response throws here and is caught, so a failed fetch leaves the argument
                // item in place. An error flag or a missing "item" object also keeps the old item.
                if (!getFullContentResponseDescription.error) {

                    // Saved fullOpportunity
                    JSONObject data = getFullContentResponseDescription.data;

                    if (data.optJSONObject("item") != null) {

                        item = new OpportunityItemDescription();
                        item.initWithJSONObject(data.optJSONObject("item"));

                    }
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }

            ACustomActivity loadingActivity = (ACustomActivity) getActivity();

            if (loadingActivity != null) {
                loadingActivity.hideLoadingDialog();
            }

            // Runs outside the try, so the views are filled even when no refreshed item arrived.
            displayContent();
        }
    }

    /**
     * Sends the offer to the user through the "transfert" request, using "oid" plus the stored
     * user's email as "mail" when a user is stored. onClickApply starts it when no CV id is saved.
     */
    private class TransfertTask extends AsyncTask<String, Integer, ResponseDescription> {

        @Override
        protected void onPreExecute() {

            ACustomActivity loadingActivity = (ACustomActivity) getActivity();

            if (loadingActivity != null) {
                loadingActivity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... params) {

            ResponseDescription transfertResponseDescription = null;

            try {

                // If the fragment is detached by now, no request is made and null is returned,
                // which onPostExecute treats as a failure.
                if (getActivity() != null) {


                    RequestHandler requestHandler = new RequestHandler();

                    JSONObject data = new JSONObject();

                    Gson gson = new Gson();

                    SharedPreferences settings = getActivity().
                            getSharedPreferences("Preferences", Context.MODE_PRIVATE);

                    String userDescriptionInString =
                            settings.getString("user_description", null);

                    if (userDescriptionInString != null) {

                        // The stored user JSON is deserialized with Gson into a UserDescription
                        // only to read its email.
                        Type userDescriptionType = new TypeToken<UserDescription>() {
                        }.getType();
                        UserDescription userDescription =
                                gson.fromJson(userDescriptionInString, userDescriptionType);

                        data.put("mail", userDescription.email);

                    }

                    data.put("oid", item.id);

                    transfertResponseDescription = requestHandler.request(getActivity(),
                            "transfert", data);

                }

            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }

            return transfertResponseDescription;

        }

        @Override
        protected void onPostExecute(ResponseDescription transfertResponseDescription) {

            // Captured as final so the dialog's click listener can build its Intent from it.
            final ACustomActivity activity = (ACustomActivity) getActivity();

            if (activity != null) {
                activity.hideLoadingDialog();
            }

            try {

                // A null or error response tells the user that the offer was not sent.
                if (transfertResponseDescription != null && !transfertResponseDescription.error) {

                    if (activity != null) {

                        // The conversion event is sent only when a tracking path is set and the
                        // application holds a tracker.
                        if (googleAnalyticsTracking != null && activity != null) {

                            CadreoApplication application =
                                    (CadreoApplication) activity.getApplication();
                            if (application.googleAnalyticsTracker != null) {
                                application.googleAnalyticsTracker
                                        .send(new HitBuilders.EventBuilder()
                                                .setCategory("Conversion")
                                                .setAction("Réponse à offre url")
                                                .setLabel("Réponse à offre url OK")
                                                .setValue(item.id)
                                                .build());
                            }
                        }

                        // On success, a dialog offers to add a CV. Confirming starts
                        // MissingCVActivity with request code 666, which onActivityResult handles;
                        // cancelling just closes the dialog.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.transfert_alert_title)
                                .setMessage(R.string.transfert_alert_message)
                                .setPositiveButton(R.string.transfert_alert_confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                //Add a CV
                                                Intent i = new Intent(activity,
                                                        MissingCVActivity.class);
                                                startActivityForResult(i, 666);
                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton(R.string.transfert_alert_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                .show();
                    }
                } else if (activity != null) {
                    // A null or error response shows the failure toast instead of the dialog, as
                    // long as an activity is still attached.
                    Toast.makeText(activity, R.string.apply_alert_ko, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
        }
    }

}
