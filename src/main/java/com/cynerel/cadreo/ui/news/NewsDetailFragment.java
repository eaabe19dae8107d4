/*
 * Shows one news item and lets the user share it. The item arrives as a Parcelable fragment
 * argument that onCreate reads into mItem. onActivityCreated then starts FullContentTask, which
 * asks the server for the full item by slug. When the task finishes, it replaces mItem if the
 * response holds an item and renders the title, header text and HTML body into the bound views.
 * The share handlers build outgoing intents from mItem's frontUrl and title, and links tapped
 * inside the WebView are handed to other apps instead of loading in place.
 */
package com.cynerel.cadreo.ui.news;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NewsDetailFragment extends ACustomFragment {

    /**
     * Set from the arguments in onCreate and possibly replaced in FullContentTask.onPostExecute;
     * when no argument was supplied it stays null, no task starts and nothing is displayed.
     */
    private NewsItemDescription mItem;

    private static final String EXTRA_NEWS = "EXTRA_NEWS";

    @Bind(R.id.title)
    TextView mTitle;

    @Bind(R.id.date)
    TextView mDate;

    @Bind(R.id.author)
    TextView mAuthor;

    @Bind(R.id.content)
    WebView mContent;

    /**
     * Storing the item in the arguments bundle instead of a field lets it survive when the system
     * re-creates the fragment.
     */
    public static NewsDetailFragment newFragment(NewsItemDescription item) {
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_NEWS, item);

        NewsDetailFragment df = new NewsDetailFragment();
        df.setArguments(b);
        return df;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            mItem = (NewsItemDescription) b.getParcelable(EXTRA_NEWS);
        }

        // Builds the tracking path from the item id; for example, id 42 gives "/news/42".
        if(mItem != null) {
            googleAnalyticsTracking = "/news/"+mItem.id;
        }
        fragmentTitle = "";
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_detail_fragment, container, false);
        // Running the generated binder here fills the view fields and click listeners, which
        // displayContent and the share buttons depend on.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The task starts only once the activity exists, because onPreExecute casts getActivity()
        // to ACustomActivity to show the loading dialog.
        if(mItem != null) {
            new FullContentTask().execute();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarantees outState carries at least one entry, whatever the superclass adds after it.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void displayContent() {
        // Requires a non-null mItem and bound views; it is reached only from
        // FullContentTask.onPostExecute.
        mTitle.setText(mItem.title);
        mDate.setText(mItem.getHeaderText());
        mAuthor.setText(R.string.app_name);

        // JavaScript and the custom client are set before loading, so both apply to the page built
        // below.
        mContent.getSettings().setJavaScriptEnabled(true);
        mContent.setWebViewClient(new CustomWebViewClient());
        // Newlines in the content become <br>, so "a\nb" renders on two lines; the CSS stretches
        // every image to the full width.
        String webContent = "<html>" +
                "<head>" +
                "<meta charset='utf-8'></meta>" +
                "<style type='text/css'>" +
                "body { " +
                "background-color: transparent; " +
                "color: black; " +
                "font-family: HelveticaNeue-Light,Verdana; " +
                "font-size:11pt; " +
                "}" +
                "img { " +
                "width: 100%; " +
                "margin-bottom: 10px; " +
                "}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<article>" +mItem.content.replaceAll("\n", "<br>")+"</article>" +
                "</body>" +
                "</html>";
        // The base URL makes relative links and image paths in the content resolve against that
        // site; the empty history URL is the last argument.
        mContent.loadDataWithBaseURL("http://www.jobnews.example/", webContent, "text/html", "utf-8", "");

    }

    @OnClick(R.id.button_twitter)
    public void onClickTwitter() {
        try {
            // Each parameter is URL-encoded as UTF-8; a title "Hello" gives
            // text=Hello+via+%40jobnews, since the encoder turns a space into + and @ into %40.
            String url = "http://www.twitter.com/intent/tweet?";
            // this will add a clickable link to a tweet
            url += "url="+URLEncoder.encode(mItem.frontUrl, "utf-8");
            url += "&text="+URLEncoder.encode(mItem.title+" via @jobnews", "utf-8");

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @OnClick(R.id.button_facebook)
    public void onClickFacebook() {
        try {
            String url = "https://www.facebook.com/sharer/sharer.php?";
            url += "u="+ URLEncoder.encode(mItem.frontUrl, "utf-8");

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @OnClick(R.id.button_linkedin)
    public void onClickLinkedin() {
        try {
            String url = "http://www.linkedin.com/shareArticle?mini=true";
            url += "&url="+ URLEncoder.encode(mItem.frontUrl, "utf-8");
            url += "&title="+URLEncoder.encode(mItem.title, "utf-8");
            // The title is sent as both the title and the summary parameters.
            url += "&summary="+URLEncoder.encode(mItem.title, "utf-8");
            url += "&source="+URLEncoder.encode("JobNews", "utf-8");

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @OnClick(R.id.button_viadeo)
    public void onClickViadeo() {
        try {
            String url = "http://www.viadeo.com/shareit/share/?";
            url += "&url="+ URLEncoder.encode(mItem.frontUrl, "utf-8");
            url += "&title="+URLEncoder.encode(mItem.title, "utf-8");

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @OnClick(R.id.button_mail)
    public void onClickMail() {
        // Builds an HTML body from a fixed header, the title, the optional excerpt and a share
        // link from Utils.buildShareLink. Html.fromHtml turns it into styled text for EXTRA_TEXT.
        String htmlString = "Actualité transférée depuis l'application android <a href='http://www.jobnews.example'>JobNews</a><br /><br />";
        htmlString += mItem.title+"<br /><br />";

        // With a null excerpt, its line is left out and the body goes straight from the title to
        // the closing text.
        if(mItem.excerpt != null) {
            htmlString += mItem.excerpt+"<br />";
        }

        htmlString += "<br /><br />Pour afficher le détail de l'actualité, cliquez sur le lien ci-dessous :<br />";
        htmlString += Utils.buildShareLink(mItem.frontUrl);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[jobnews] " + mItem.title);

        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
        // The chooser asks the user which app should send the mail each time.
        startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    private class CustomWebViewClient extends WebViewClient {

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every navigation the WebView would perform is opened as an ACTION_VIEW intent.
            // Returning true stops the WebView from loading the URL itself, so the article stays
            // on screen. If no app can handle the link, a long toast shows link_error instead.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.link_error, Toast.LENGTH_LONG).show();
            }

            return true;
        }
    }

    /**
     * Get full content of the news item
     *
     */
    private class FullContentTask extends AsyncTask<String, Integer, ResponseDescription> {

        /**
         * Shows the loading dialog on the UI thread before the request; it is skipped when the
         * fragment is no longer attached.
         */
        @Override
        protected void onPreExecute() {

            ACustomActivity activity = (ACustomActivity)getActivity();
            if(activity != null) {
                activity.showLoadingDialog();
            }

        }

        @Override
        protected ResponseDescription doInBackground(String... params) {
            // Stays null when building or sending the request throws, and onPostExecute receives
            // that null.
            ResponseDescription response = null;
            try {
                String path = "getFullContent";

                RequestHandler requestHandler = new RequestHandler();
                JSONObject data = new JSONObject();
                // The server identifies the item by its slug plus the news type constant.
                data.put("id", mItem.slug);
                data.put("type", Utils.TYPE_NEWS);

                response = requestHandler.request(getActivity(), path, data);

            } catch (Exception ex) {
            	Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(ResponseDescription result) {
            // A null result throws inside this try; the exception is logged, the dialog is still
            // hidden and the item from the arguments is displayed.
            try {
                if (result.error == false) {
                    JSONObject response = result.data;

                    // mItem is replaced only when the response carries an "item" object; otherwise
                    // the argument item is shown unchanged.
                    if (response.optJSONObject("item") != null) {

                        mItem = new NewsItemDescription();
                        mItem.initWithJSONObject(response.optJSONObject("item"));

                    }

                }

            } catch (Exception ex) {
            	Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            // Sits outside the try so the dialog is hidden whether parsing succeeded or failed.
            ACustomActivity activity = (ACustomActivity)getActivity();
            if(activity != null) {
                activity.hideLoadingDialog();
            }

            // Always runs, with either the fetched or the original item, and relies on the
            // fragment's views still being bound.
            displayContent();
        }
    }

}
