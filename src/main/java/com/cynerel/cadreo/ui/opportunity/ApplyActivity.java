package com.cynerel.cadreo.ui.opportunity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;

import org.json.JSONObject;

/*
 *	Apply Activity
 *	=====
 *	
 *	This activity is used to apply to an offer
 *
 */
public class ApplyActivity extends ACustomActivity {
	/*
	 * Properties
	 */
	OpportunityItemDescription offer = null;
	
	// Interface properties
	Button headerCancel = null;
	TextView headerTitle = null;
	TextView opportunity = null;
	TextView cvTitle = null;
	TextView cvName = null;
	TextView messageTitle = null;
	EditText messageText = null;
	Button confirmation = null;
	
	// OnCreate
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Remove the window title
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);

	 // Get the intent extras
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	// Offer informations
	    	offer = extras.getParcelable("offer");
	    }
	    
	    // Interface
	    setContentView(R.layout.apply);
	    
	    // Header Cancel Button
	    headerCancel = (Button)findViewById(R.id.cancel);
        headerCancel.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf")); // Set custom Font
        headerCancel.setPaintFlags(headerCancel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        headerCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
        
        // Header Title
        headerTitle = (TextView)findViewById(R.id.title);
        headerTitle.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf")); // Set custom Font
        headerTitle.setPaintFlags(headerTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        
        // Opportunity title
        opportunity = (TextView)findViewById(R.id.opportunity);
        opportunity.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf")); // Set custom Font
        opportunity.setPaintFlags(opportunity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        opportunity.setText(offer.title);
        
        // CV Title
        cvTitle = (TextView)findViewById(R.id.cv_title);
        cvTitle.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf")); // Set custom Font
        cvTitle.setPaintFlags(cvTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        
        // CV Name
        cvName = (TextView)findViewById(R.id.cv_name);
        cvName.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf")); // Set custom Font
        cvName.setPaintFlags(cvName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        
        // Get the user preferences
  		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
  		// Change the CV name with the CV name in the memory
  		cvName.setText(settings.getString("user_cv_name", ""));
  		
  		// GUI actions associated to the CV
  		cvName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	// Load the CV content
            	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        		
        		try{
        			// CV cache file
        			File cachePath = new File(ApplyActivity.this.getBaseContext().getFilesDir(), "cv");
        			File cacheFile = new File(cachePath, "user_cv");
        			
        			// Create the Uri
        			Uri uri = FileProvider.getUriForFile(ApplyActivity.this, "com.cynerel.cadreo.fileprovider", cacheFile);
        			
        			// Create the intent
        			Intent intent = new Intent();
        			
        			intent.setAction(android.content.Intent.ACTION_VIEW);
        			
        			// Grant read permission on the Uri
        			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        			intent.setDataAndType(uri, settings.getString("user_cv_type", ""));
					// Launch the intent
        			startActivity(intent);
        		}
        		catch(Exception e){
    	        	// Log error in Crashlytics
                	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
    	        	e.printStackTrace();
    	        	
    	            Toast.makeText(ApplyActivity.this, R.string.cv_view_error, Toast.LENGTH_LONG).show();
    	        }
        		
            }
        });
  		
  		// Message title
        messageTitle = (TextView)findViewById(R.id.message_title);
        messageTitle.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf")); // Set custom Font
        messageTitle.setPaintFlags(messageTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        
        // Message input
        messageText = (EditText)findViewById(R.id.message_text);
        messageText.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf")); // Set custom Font
        messageText.setPaintFlags(messageText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        
        // Confirm button
        confirmation = (Button)findViewById(R.id.confirmation);
        confirmation.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf")); // Set custom Font
        confirmation.setPaintFlags(confirmation.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Set subpixel text rendering
        confirmation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Run the apply action in a separate thread
                new ApplyTask().execute();
            }
        });
	}
 
	@Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
    }
	
	private class ApplyTask extends AsyncTask<String, Integer, ResponseDescription>{
		
		@Override
    	protected void onPreExecute() {
			// Display loading dialog
			showLoadingDialog();
    	}
		
		@Override
        protected ResponseDescription doInBackground(String... urls) {
    		ResponseDescription response = null;
    		
            try{
            	// Make the request handler
                RequestHandler request = new RequestHandler();
                
                // Prepare the request parameters
                JSONObject requestParameters = new JSONObject();
                requestParameters.put("text", messageText.getText().toString());
                requestParameters.put("x", 20);
                requestParameters.put("o", offer.id);
                
                // Get the user preferences
		  		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		  		// CV id
		  		requestParameters.put("cvid", settings.getString("user_cv_id", ""));
		  		// User Login & Password
		  		requestParameters.put("login", settings.getString("user_login", ""));
		  		requestParameters.put("pass", settings.getString("user_pass", ""));
                
                // Get the request to the server
                response = request.request(ApplyActivity.this, "apply", requestParameters);
            }
            catch(Exception e){
	        	// Log error in Crashlytics
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
	        	e.printStackTrace();
	        }

        	return response;
        }

    	@Override
    	protected void onPostExecute(ResponseDescription response) {
    		// Hide loading dialog
    		hideLoadingDialog();
    		
    		try{
				 // Valid request on the server side
				if(response != null && !response.error){
					// Send the Google Analytics tracking event
					if(googleAnalyticsTracking != null)
				    {
					    CadreoApplication application = (CadreoApplication)getApplication();
					    if(application.googleAnalyticsTracker != null)
					    {
							application.googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
			                .setCategory("Conversion")
			                .setAction("Réponse à offre form")
			                .setLabel("Réponse à offre form OK")
			                .setValue(offer.id)
			                .build());
						}
					}
					
					// Success - Alert
					Toast.makeText(ApplyActivity.this, R.string.apply_alert_ok, Toast.LENGTH_LONG).show();
					// Close the activity
					finish();
				}
				else{
					Toast.makeText(ApplyActivity.this, R.string.apply_alert_ko, Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception e){
		        // Log error in Crashlytics
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(e);
		        e.printStackTrace();
			}
    	}
	}
}
