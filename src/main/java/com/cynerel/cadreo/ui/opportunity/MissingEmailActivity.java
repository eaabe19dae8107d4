/*
 * Collects an email address so an opportunity can be sent to it, then offers to continue with
 * adding a CV. The opportunity arrives as the "offer" extra. The confirmation button checks the
 * address against Android's email pattern and starts TransfertTask only when it matches. The task
 * posts the address and offer id to the "transfert" request in the background. On success it
 * records an analytics event and shows a dialog: confirm opens MissingCVActivity, and cancel just
 * closes this screen.
 */
package com.cynerel.cadreo.ui.opportunity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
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

import org.json.JSONObject;

public class MissingEmailActivity extends ACustomActivity {
	
	/**
	 * Stays null when the intent has no extras; TransfertTask then throws on offer.id, ends with a
	 * null response and shows the failure toast.
	 */
	OpportunityItemDescription offer = null;
	
	Button headerCancel = null;
	TextView headerTitle = null;
	
	ScrollView scrollView = null;
	
	TextView help = null;
	EditText email = null;
	Button confirmation = null;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before the content view is set, so this call comes
		// first.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			offer = (OpportunityItemDescription) extras.getParcelable("offer");
		}
		
		setContentView(R.layout.missing_email);
		
		headerCancel = (Button) findViewById(R.id.cancel);
		headerCancel.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf"));
		headerCancel.setPaintFlags(headerCancel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		headerCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		headerTitle = (TextView) findViewById(R.id.title);
		headerTitle.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf"));
		// No title text is set in code, only the font and paint flags.
		headerTitle.setPaintFlags(headerTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		help = (TextView) findViewById(R.id.help);
		help.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		help.setPaintFlags(help.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		email = (EditText) findViewById(R.id.email);
		email.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		email.setPaintFlags(email.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		confirmation = (Button) findViewById(R.id.confirmation);
		confirmation.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		confirmation.setPaintFlags(confirmation.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		confirmation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Boolean isEmailValid = true;
				// An empty field and any text that does not fully match Patterns.EMAIL_ADDRESS
				// both lead to the error toast, and no request is sent.
				if (email.getText().toString().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
					isEmailValid = false;
				} 
				
				if (isEmailValid) {
					// The address is not passed to the task; the task reads it from the field.
					new TransfertTask().execute();
				} else {
					Toast.makeText(MissingEmailActivity.this, R.string.missing_email_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
	}
	
	private class TransfertTask extends AsyncTask<String, Integer, ResponseDescription> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			
			ResponseDescription response = null;
			
			try {
				RequestHandler httpHandler = new RequestHandler();
				
				JSONObject request = new JSONObject();
				// The field is read on the background thread, so the value sent is whatever the
				// field holds when the request is built.
				request.put("mail", email.getText().toString());
				request.put("oid", offer.id);
				
				// Failures are logged and leave response null, which onPostExecute treats as the
				// offer not being sent.
				response = httpHandler.request(MissingEmailActivity.this, "transfert", request);			
			} catch (Exception exception) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(exception);
				exception.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			// Runs for every outcome, before the response is checked.
			hideLoadingDialog();
			
			try {
				// Only a success shows the dialog. An error response or null response tells the
				// user that the offer was not sent.
				if (response != null && !response.error) {
					
					// The event is sent only when both the inherited googleAnalyticsTracking field
					// and the application's tracker are non-null; its value is the offer id.
					if (googleAnalyticsTracking != null) {
						CadreoApplication application = (CadreoApplication) getApplication();
						if (application.googleAnalyticsTracker != null) {
							application.googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Conversion").setAction("Réponse à offre url").setLabel("Réponse à offre url OK").setValue(offer.id.longValue()).build());
						}
					}
					
					// Both buttons cancel the dialog and finish this activity, so the email form
					// is not shown again afterwards.
					new AlertDialog.Builder(MissingEmailActivity.this).setTitle(R.string.transfert_alert_title).setMessage(R.string.transfert_alert_message).setPositiveButton(R.string.transfert_alert_confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Started with startActivity rather than for a result, so
							// MissingCVActivity's RESULT_OK reaches no caller here.
							Intent i = new Intent(MissingEmailActivity.this, MissingCVActivity.class);
							startActivity(i);
							MissingEmailActivity.this.finish();
						}
					}).setNegativeButton(R.string.transfert_alert_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							MissingEmailActivity.this.finish();
						}
					}).show();
				} else {
					Toast.makeText(MissingEmailActivity.this, R.string.apply_alert_ko, Toast.LENGTH_LONG).show();
				}
			} catch (Exception exception) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(exception);
				exception.printStackTrace();
			}
		}
	}
}
