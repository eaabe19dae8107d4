/*
 * Shows one nomination, passed in as the "nomination" parcelable argument. onCreate reads it and
 * sets the tracking path, onCreateView inflates the layout and looks up the views, and
 * onActivityCreated styles the text, wires five share buttons and starts FullContentTask. The task
 * asks the server for "getFullContent" with the item id and nomination type off the main thread,
 * swaps in the returned "item" when there is one, hides the spinner and calls displayContent. The
 * item field is shared by the click handlers, the task and displayContent, so a share click uses
 * whichever version is current at that moment.
 */
package com.cynerel.cadreo.ui.nomination;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.net.URLEncoder;

import org.json.JSONObject;

/*
 *	Nomination Fragment
 *	=====
 *	
 *	This fragment describes a Nomination
 *
 */
public class NominationFragment extends ACustomFragment {
	/*
	 * Properties
	 */
	NominationItemDescription item = null;
	
	// Interface properties
	View view = null;
	/**
	 * These view fields are null until onCreateView runs, and onActivityCreated and displayContent
	 * depend on that order.
	 */
	ScrollView scrollView = null;
	TextView title = null;
    TextView date = null;
	ImageView logo = null;
    TextView history = null;
	TextView description = null;
	ImageButton shareTwitter = null;
	ImageButton shareFacebook = null;
	ImageButton shareLinkedIn = null;
	ImageButton shareViadeo = null;
	ImageButton shareMail = null;
	
	/*
	 * Save the activity state on activity cycle change
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a constant entry so the saved Bundle is never empty; nothing in this class reads it
		// back.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	// OnCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Get the nomination described from the fragment argument
		item = getArguments().getParcelable("nomination");
		
		// Set the fragment title & tracking
		fragmentTitle = "";
		// Relies on the "nomination" argument having been set; for an item id of 42 the tracking
		// path is "/nomination/42".
		googleAnalyticsTracking = "/nomination/"+item.id;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Set the view content
		view = inflater.inflate(R.layout.nomination_fragment, container, false);
		
		// ScrollView
		scrollView = (ScrollView)view.findViewById(R.id.scrollview); // GUI
		// setOverScrollMode exists only from Gingerbread on, which is why this call is guarded and
		// onCreateView carries @SuppressLint("NewApi").
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER); // Cancel the overscroll effect
		
		// GUI elements
		title = (TextView)view.findViewById(R.id.title);
        date = (TextView)view.findViewById(R.id.date);
		logo = (ImageView)view.findViewById(R.id.logo);
        history = (TextView)view.findViewById(R.id.history);
		description = (TextView)view.findViewById(R.id.description);
		shareTwitter = (ImageButton)view.findViewById(R.id.button_twitter);
		shareFacebook = (ImageButton)view.findViewById(R.id.button_facebook);
		shareLinkedIn = (ImageButton)view.findViewById(R.id.button_linkedin);
		shareViadeo = (ImageButton)view.findViewById(R.id.button_viadeo);
		shareMail = (ImageButton)view.findViewById(R.id.button_mail);
		
		// The views are still empty here; displayContent fills them once the network task has
		// finished.
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listeners and fonts are set here rather than in onCreateView because they need
		// getActivity() and the views found there.
		super.onActivityCreated(savedInstanceState);
		
		// Set GUI elements properties (Fonts, buttons, etc.)
		title.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Lt.otf")); // Set custom Font
        // OR-ing the flag adds subpixel rendering while keeping the paint flags already set on the
        // view.
        title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        date.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Lt.otf")); // Set custom Font
        date.setPaintFlags(date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        history.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Lt.otf")); // Set custom Font
        history.setPaintFlags(history.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
		description.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Lt.otf")); // Set custom Font
        description.setPaintFlags(description.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
		
		// Share button
		shareTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
            		String url = "http://www.twitter.com/intent/tweet?";
            		url += "url="+URLEncoder.encode(item.frontUrl, "utf-8");
            		url += "&text="+URLEncoder.encode(item.title+" via @jobsite", "utf-8");
            		
            		Intent i = new Intent(Intent.ACTION_VIEW);
        			i.setData(Uri.parse(url));
        			startActivity(i);
            	}
            	catch(Exception e){
		        	// Log error in Crashlytics
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
		        	// Failures such as an encoding error or no app able to handle ACTION_VIEW
		        	// (ActivityNotFoundException) are logged, and the click then does nothing
		        	// visible.
		        	e.printStackTrace();
		        }
            }
		 });
		
		shareFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
            		// The Facebook sharer gets only the page URL; the title is not passed.
            		String url = "https://www.facebook.com/sharer/sharer.php?";
            		url += "u="+URLEncoder.encode(item.frontUrl, "utf-8");
            		
            		Intent i = new Intent(Intent.ACTION_VIEW);
        			i.setData(Uri.parse(url));
        			startActivity(i);
            	}
            	catch(Exception e){
		        	// Log error in Crashlytics
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
		        	e.printStackTrace();
		        }
            }
		 });
		
		shareLinkedIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
            		// The LinkedIn query sends the title as both title and summary, plus the fixed
            		// source "Jobsite".
            		String url = "http://www.linkedin.com/shareArticle?mini=true";
            		url += "&url="+URLEncoder.encode(item.frontUrl, "utf-8");
            		url += "&title="+URLEncoder.encode(item.title, "utf-8");
            		url += "&summary="+URLEncoder.encode(item.title, "utf-8");
            		url += "&source="+URLEncoder.encode("Jobsite", "utf-8");
            		
            		Intent i = new Intent(Intent.ACTION_VIEW);
        			i.setData(Uri.parse(url));
        			startActivity(i);
            	}
            	catch(Exception e){
		        	// Log error in Crashlytics
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
		        	e.printStackTrace();
		        }
            }
		 });
		
		shareViadeo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{
            		String url = "http://www.viadeo.com/shareit/share/?";
            		url += "&url="+URLEncoder.encode(item.frontUrl, "utf-8");
            		url += "&title="+URLEncoder.encode(item.title, "utf-8");
            		
            		Intent i = new Intent(Intent.ACTION_VIEW);
        			i.setData(Uri.parse(url));
        			startActivity(i);
            	}
            	catch(Exception e){
		        	// Log error in Crashlytics
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
		        	e.printStackTrace();
		        }
            }
		 });
		
		shareMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Builds an HTML body in French: a header link, the title, an explanatory line and
            	// the share link built by Utils from frontUrl.
            	String htmlString = "Nomination transférée depuis l'application android <a href='http://www.jobsite.example'>Jobsite</a><br /><br />";
            	// Title
				htmlString += item.title+"<br /><br />";
				// Add link
				htmlString += "<br /><br />Pour afficher le détail de la nomination, cliquez sur le lien ci-dessous :<br />";
				htmlString += Utils.buildShareLink(item.frontUrl);
            	
            	// Create the Email intent
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            	// Html.fromHtml turns the markup into a Spanned, so mail apps receive styled text
            	// with working links rather than raw tags.
            	emailIntent.setType("text/html");
            	// The subject is the title prefixed with "[jobsite] ".
            	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[jobsite] "+item.title);
            	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
            	// Launch the Intent
            	startActivity(Intent.createChooser(emailIntent, "Email:"));
            }
		 });
		
		// Run the task to get the full nomination content
		new FullContentTask().execute();
	}
	
	/*
	 * Function : Set content to GUI
	 */
	private void displayContent(){
		// Fills the views from whatever item holds now: the server's full version if the task
		// replaced it, otherwise the argument's item.
		title.setText(item.getFormattedTitle(getActivity(), "HelveticaNeueLTStd-Lt.otf")); // Title
		date.setText(item.getHeaderText()); // Date
        // Company logo
        if(item.current_company != null && item.current_company.logo != null){
            // Caching in memory and on disc lets a later visit reuse the logo without downloading
            // it again.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

            if(item.current_company.logo.startsWith("http"))
                ImageLoader.getInstance().displayImage(item.current_company.logo, logo, options); // Remote logo
            else
                ImageLoader.getInstance().displayImage("http://www.jobsite.example"+item.current_company.logo.replace("~", ""), logo, options); // Relative logo
        }
        else{
            // Clears the image when there is no logo, so the view does not keep an earlier
            // drawable.
            logo.setImageDrawable(null);
        }
        // History
        String historyText = "Poste précédent : non renseigné"; // Default
        // if set, use the previous office & company informations :
        if(item.previous_office != null && item.previous_company != null
                && item.previous_office.optString("title", null) != null && item.previous_company.name != null)
        {
            // Used only when both the previous office title and the previous company name are
            // present, e.g. "Poste précédent : Chef de projet - Société"; otherwise the "non
            // renseigné" default stays.
            historyText = "Poste précédent : "+item.previous_office.optString("title")+" - "+item.previous_company.name;
        }
        history.setText(historyText);
		// The content is set as plain text, so any markup in item.content appears unrendered.
		description.setText(item.content); // Content text
	}
	
	/**
	 * The String parameters and Integer progress are unused (execute() passes nothing); the result
	 * is the server response, or null when the request threw.
	 */
	private class FullContentTask extends AsyncTask<String, Integer, ResponseDescription>{
		
		@Override
    	protected void onPreExecute() {
			// Display the loading spinner
			ACustomActivity activity = (ACustomActivity)getActivity();
			// getActivity() returns null once the fragment is detached, so the spinner is shown
			// only while attached.
			if(activity != null) activity.showLoadingDialog();
    	}
		
		@Override
        protected ResponseDescription doInBackground(String... urls) {
    		// Stays null if building or sending the request throws.
    		ResponseDescription response = null;
    		
            try{
            	// Make the request handler
                RequestHandler request = new RequestHandler();
                
                // Prepare the request parameters
                JSONObject requestParameters = new JSONObject();
                // The server identifies the content by id together with the nomination type
                // constant from Utils.
                requestParameters.put("id", item.id);
                requestParameters.put("type", Utils.TYPE_NOMINATION);
                
                // Get the request to the server
                response = request.request(getActivity(), "getFullContent", requestParameters);
            }
            catch(Exception e){
	        	// Log error in Crashlytics
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
	        	e.printStackTrace();
	        }

        	// Runs on the background thread; onPostExecute receives this value on the main thread.
        	return response;
        }
		
		@Override
        protected void onPostExecute(ResponseDescription response) {
			 try{
				 // A null response makes this check throw inside the try; the catch logs it, and
				 // the spinner is still hidden and the argument's item displayed.
				 if(!response.error){
					 JSONObject data = response.data;
					 
					 // optJSONObject returns null when "item" is missing or is not an object, and
					 // in that case the existing item is kept.
					 if(data.optJSONObject("item") != null){
						 // Replace the nomination with its full content
						 item = new NominationItemDescription();
						 // The argument's item is discarded and replaced by a new instance built
						 // only from the server JSON.
						 item.initWithJSONObject(data.optJSONObject("item"));
					 }
				 }
			 }
			 catch(Exception e){
		        // Log error in Crashlytics
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
		        e.printStackTrace();
		     }

			 // Hide the loading spinner
			 ACustomActivity activity = (ACustomActivity)getActivity();
			 // The spinner is hidden before displayContent runs, so it goes away whether the
			 // request succeeded or failed.
			 if(activity != null) activity.hideLoadingDialog();
			 
			 // Set the content to the GUI
			 displayContent();
		 }
    }
}
