/*
 * Shows the detail page of one recruitment agency. onCreate reads the agency from the fragment
 * arguments, onCreateView inflates the layout and binds the view fields, and onActivityCreated
 * hides the optional rows and starts FullContentTask. That task shows a loading dialog and
 * requests the full content on a background thread. It replaces the item when the reply carries
 * one, then calls displayContent, which fills the texts and logo and reveals each row that has
 * data. The item field is shared by these steps and by the click listener on the website link.
 */
package com.cynerel.cadreo.ui.recrutement;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RecruitmentAgencyFragment extends ACustomFragment {

    @Bind(R.id.scrollview)
    ScrollView scrollView;
    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.location)
    TextView location;
    @Bind(R.id.logo)
    ImageView logo;

    @Bind(R.id.creation_container)
    RelativeLayout creationContainer;
    @Bind(R.id.creation)
    TextView creation;

    @Bind(R.id.ceo_container)
    RelativeLayout ceoContainer;
    @Bind(R.id.ceo)
    TextView ceo;

    @Bind(R.id.hq_container)
    RelativeLayout hqContainer;
    @Bind(R.id.hq)
    TextView hq;

    @Bind(R.id.telephone_container)
    RelativeLayout telephoneContainer;

    @Bind(R.id.sales_container)
    RelativeLayout salesContainer;
    @Bind(R.id.sales)
    TextView sales;


    @Bind(R.id.web_container)
    RelativeLayout webContainer;
    @Bind(R.id.web)
    TextView web;

    @Bind(R.id.work_container)
    RelativeLayout workContainer;

    @Bind(R.id.sector_container)
    RelativeLayout sectorContainer;

    @Bind(R.id.description)
    TextView description;

    /**
     * Agency shown on screen. It starts as the parcelable from the arguments and is replaced by
     * the parsed server item once FullContentTask gets one. Every display step and the website
     * click read it.
     */
    RecruitmentAgencyItemDescription item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry an 'agency' parcelable; without it item is null and the next
        // lines throw. An item with id 42 gives the tracking path '/agency/42'.
        item = getArguments().getParcelable("agency");
        fragmentTitle = "";
        googleAnalyticsTracking = "/agency/" + item.id;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recrutmentagency_fragment, container, false);

        // Binding must come before the scrollView call below, because the fields stay null until
        // the binder fills them.
        ButterKnife.bind(this, rootView);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows start hidden, except the CEO row, which displayContent fills with a placeholder.
        // displayContent makes the creation, head office and website rows visible only when their
        // data exist. The telephone, work and sector rows are not made visible again anywhere in
        // this class.
        creationContainer.setVisibility(View.GONE);
        ceoContainer.setVisibility(View.VISIBLE);
        hqContainer.setVisibility(View.GONE);
        telephoneContainer.setVisibility(View.GONE);
        webContainer.setVisibility(View.GONE);
        workContainer.setVisibility(View.GONE);
        sectorContainer.setVisibility(View.GONE);

        // Started here, after the activity exists, because the task needs it for the loading
        // dialog and for the request.
        new FullContentTask().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //THIS FIXES THE BUG 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    /**
     * Inserts separator every groups characters, counting from the right end. For '1234567' with
     * groups 3, i starts at 4 and gives '1234 567', then 1 gives '1 234 567', then -2 stops the
     * loop. Inserting at ever lower indexes leaves separators already placed untouched. A value no
     * longer than groups comes back unchanged, and null or a non-positive group size throws.
     */
    private String addPadding(String separator, String value, int groups) {
        if (value == null || groups <= 0)
            throw new IllegalArgumentException("Don't be silly");

        if (value.length() > groups) {
            StringBuilder retVal = new StringBuilder(value);
            for (int i = retVal.length() - groups; i > 0; i -= groups) {
                retVal.insert(i, separator);
            }
            value = retVal.toString();
        }
        return value;
    }

    private void displayContent() {
        // A null field clears the text rather than keeping what the layout showed.
        if (item.title != null) {
            title.setText(item.title);
        } else {
            title.setText("");
        }
        if (item.headOffice != null) {
            // Location and head office both use the trimmed 'name' entry of the head office
            // object, or empty text when that entry is absent.
            location.setText(StringUtils.trim(item.headOffice.optString("name", "")));
        } else {
            location.setText("");
        }
        if (item.logo != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            // Absolute URLs load as given. A relative path gets a fixed site prefix with every '~'
            // removed, so '~/logo.png' becomes the prefix plus '/logo.png'. Images are cached in
            // memory and on disk.
            if (item.logo.startsWith("http")) {
                ImageLoader.getInstance().displayImage(item.logo, logo, options);
            } else {
                ImageLoader.getInstance().displayImage("http://www.cadreo.com" + item.logo.replace("~", ""), logo, options);
            }
        } else {
            logo.setImageDrawable(null);
        }

        if (item.foundationDate != null) {
            try {
                // The foundation date must start with this pattern. For example,
                // '2001-05-03T00:00:00' shows 'Création : 2001'. On a parse failure the error is
                // logged and the creation row stays hidden.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Date date = df.parse(item.foundationDate);
                df = new SimpleDateFormat("yyyy", Locale.getDefault());
                creationContainer.setVisibility(View.VISIBLE);
                creation.setText("Création : " + df.format(date));
            } catch (ParseException e) {
                // Crash reporting is called only on Android 2.2 (FROYO) and above; the stack trace
                // prints on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
        }

        ceo.setText("Dirigeant : non renseigné");
        if (item.headOffice != null) {
            hqContainer.setVisibility(View.VISIBLE);
            hq.setText("Siège : " + StringUtils.trim(item.headOffice.optString("name", "")));
        }


        // SALES
        sales.setText("CA : non renseigné");
        // Revenue must be above zero to replace the placeholder. For example, 1234567 reads 'CA :
        // 1 234 567 €'. A positive revenue year is appended in parentheses.
        if (item.revenue.intValue() > 0) {
            salesContainer.setVisibility(View.VISIBLE);
            String salesText = "CA : " + addPadding(" ", String.valueOf(item.revenue), 3) + " €";
            if (item.revenueYear.intValue() > 0) {
                salesText += " (" + item.revenueYear + ")";
            }
            sales.setText(salesText);
        }

        if (item.website != null) {
            webContainer.setVisibility(View.VISIBLE);
            web.setText(item.website);
            // The listener reads item.website at click time, so it opens the site of the current
            // item. If no app can handle the URI, a toast reports the link error instead of the
            // activity start failing.
            web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(item.website));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.link_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }


        // Set in every case; a null content shows as empty text.
        description.setText(item.content);
    }

    /**
     * Runs the full-content request off the main thread. Its result comes back to the main thread
     * in onPostExecute, which hides the dialog and redraws whatever the outcome.
     */
    private class FullContentTask extends AsyncTask<String, Integer, ResponseDescription> {

        protected void onPreExecute() {
            // The activity may be gone if the fragment has detached, so the dialog call is skipped
            // on null.
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.showLoadingDialog();
            }
        }

        @Override
        protected ResponseDescription doInBackground(String... params) {
            // Any failure, network or JSON, is logged and leaves the result null, which
            // onPostExecute must handle.
            ResponseDescription response = null;
            try {
                RequestHandler request = new RequestHandler();
                JSONObject requestParameters = new JSONObject();
                requestParameters.put("id", item.id);
                // The request names the 'getFullContent' action and sends the agency id together
                // with the recruitment agency type.
                requestParameters.put("type", Utils.TYPE_RECRUTMENT_AGENCY);
                response = request.request(getActivity(), "getFullContent", requestParameters);
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(ResponseDescription response) {
            try {
                // A null response throws here and lands in the catch, so the dialog is still
                // hidden and the item from the arguments is displayed. An error reply, or a reply
                // without an 'item' object, also keeps that item.
                if (!response.error) {
                    JSONObject output = response.data;
                    if (output.optJSONObject("item") != null) {
                        item = new RecruitmentAgencyItemDescription();
                        item.initWithJSONObject(output.optJSONObject("item"));
                    }
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(e);
                }
                e.printStackTrace();
            }
            ACustomActivity activity = (ACustomActivity) getActivity();
            if (activity != null) {
                activity.hideLoadingDialog();
            }

            // Runs after the dialog is hidden, whatever the request outcome, so the page shows at
            // least the data passed in the arguments.
            displayContent();
        }
    }
}
