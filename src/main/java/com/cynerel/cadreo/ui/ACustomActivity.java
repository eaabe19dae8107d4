/*
 * Base activity for screens that report resume and pause to the CadreoApplication, send a Google
 * Analytics screen view when a subclass sets googleAnalyticsTracking, and manage one blocking
 * loading dialog. Two inner AsyncTasks post the stored GCM token with the login and password to
 * the server's registerDevice and unregisterDevice calls through RequestHandler, and only log
 * failures. getRegistrationId and getAppVersion together decide whether the token saved in the
 * "Preferences" file still belongs to the installed app version.
 */
package com.cynerel.cadreo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONObject;

public abstract class ACustomActivity extends ActionBarActivity {
	/**
	 * Screen name sent to Google Analytics on each resume; it stays null, and nothing is sent,
	 * unless a subclass assigns it.
	 */
	protected String googleAnalyticsTracking = null;
	
	// Constructor
	public ACustomActivity() {
		super();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CadreoApplication application = (CadreoApplication)this.getApplication();
		// Tells the application this activity is in the foreground; onPause makes the paired
		// pauseApplication call.
		application.resumeApplication(this);

		// Google Analytics tracking
		if (googleAnalyticsTracking!=null && application.googleAnalyticsTracker!=null) {
			application.googleAnalyticsTracker.setScreenName(googleAnalyticsTracking);
			application.googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		CadreoApplication application = (CadreoApplication)this.getApplication();
		application.pauseApplication(this);
	}	
	
    @Override
    protected void onDestroy() {
    	// Dismisses any open loading dialog before teardown so it is not left attached to a
    	// destroyed activity window.
    	this.hideLoadingDialog();
    	
    	super.onDestroy();
    }
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Tasks
    
	public class UnregisterTokenTask extends AsyncTask<String,Integer,ResponseDescription> {
		private final String login;
		private final String password;
		
		public UnregisterTokenTask(String login, String password) {
			super();
			
			this.login = login;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			// Stays null when no token is stored or the request throws; onPostExecute then logs
			// the error with "null".
			ResponseDescription result = null;
			try {
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE); 
				// Reads the raw stored token, without the app-version check that getRegistrationId
				// applies.
				String registration_id = settings.getString(Utils.GCM_TOKEN, null);
				
				if (!TextUtils.isEmpty(registration_id)) {
					RequestHandler request = new RequestHandler();
					
					JSONObject json = new JSONObject();
					// Null credentials are sent as empty strings rather than left out of the JSON.
					json.put("login", this.login!=null ? this.login : "");
					json.put("pass", this.password!=null ? this.password : "");
					json.put("dt", registration_id);
					json.put("type", Build.MODEL);
					json.put("platform", "Android");
					
					result = request.request(ACustomActivity.this, "unregisterDevice", json);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			try {
				if (response==null || response.error) {
					Log.e("ACustomActivity", "Error while unregistering : "+(response!=null ? response.errorDescription : "null"));
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
	
	public class SaveTokenTask extends AsyncTask<String,Integer,ResponseDescription> {
		private final String login;
		private final String password;
		
		public SaveTokenTask(String login, String password) {
			super();
			
			this.login = login;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			try {
				RequestHandler request = new RequestHandler();
				
				JSONObject json = new JSONObject();
				json.put("login", this.login!=null ? this.login : "");
				json.put("pass", this.password!=null ? this.password : "");
				// getRegistrationId returns "" when the token is missing or was saved for another
				// app version, and the request is still sent with that empty "dt".
				json.put("dt", getRegistrationId(ACustomActivity.this));
				json.put("type", Build.MODEL);
				json.put("platform", "Android");
				
				return request.request(ACustomActivity.this, "registerDevice", json);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			try {
				if (response==null || response.error) {
					Log.e("ACustomActivity", "Error while registering : "+(response!=null ? response.errorDescription : "null"));
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LoadingDialog
    
    
    private ProgressDialog loadingDialog = null;
    
    public void showLoadingDialog() {
    	// Drops any dialog already showing, so loadingDialog refers to at most one dialog.
    	this.hideLoadingDialog();
    	
    	try {
        	this.loadingDialog = new ProgressDialog(this);
        	// show() runs before setContentView so the dialog's own content exists when
        	// R.layout.loading replaces it; setCancelable(false) keeps the back key from closing
        	// it, leaving hideLoadingDialog to do that.
        	this.loadingDialog.show();
        	this.loadingDialog.setIndeterminate(true);
        	this.loadingDialog.setCancelable(false);
        	this.loadingDialog.setContentView(R.layout.loading);    		
    	} catch (Exception e) {
        	Crashlytics.logException(e);
        	e.printStackTrace();
    	}
    }
    public void hideLoadingDialog() {
    	if (this.loadingDialog!=null) {
    		this.loadingDialog.hide();
    		this.loadingDialog.cancel();
    		this.loadingDialog.dismiss();
    		// Clearing the field makes later calls, such as onDestroy after an explicit hide, do
    		// nothing.
    		this.loadingDialog = null;
    	}
    }
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // GCM Methods
    
	/** Get current version of the App which is stored in Manifest */
	public static int getAppVersion(Context context) {
        try {
	        // Reads this package's versionCode; any lookup failure yields 0.
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
	                context.getPackageName(), 0);
	        return packageInfo.versionCode;
        } catch (Exception e) {
            // should never happen
            return 0;
        }
	}
	
	public String getRegistrationId(Context context) {
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);

		// Get gcm token 
		String registrationId = settings.getString(Utils.GCM_TOKEN, "");
		if (registrationId.length()==0) {
			return "";
		}
		// check if app was updated; if so, the stored registration id is no longer valid
		int registeredVersion = settings.getInt(Utils.GCM_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
}
