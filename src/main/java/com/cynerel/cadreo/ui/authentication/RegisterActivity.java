/*
 * Shows the account-creation form, checks it locally, then creates the account on the server and
 * signs the new user in. onCreate wires up the views: a toggle that reveals or hides the password,
 * a gender selector that starts on male, and a create button that validates the inputs before
 * starting CreateUserTask. CreateUserTask sends the createUser request and, on success, passes the
 * typed email and password to GetUserInfosTask. That task fetches the profile with getUserInfos,
 * stores the profile and credentials in shared preferences, then unregisters and re-registers the
 * device token before returning RESULT_OK and closing. Failures show a toast, and exceptions are
 * logged to Crashlytics and swallowed.
 */
package com.cynerel.cadreo.ui.authentication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.model.UserDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.widget.SegmentedGroup;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import org.json.JSONObject;

public class RegisterActivity extends ACustomActivity {
	ImageButton headerBack = null;
	TextView headerTitle = null;
	ScrollView scrollView = null;
	TextView help = null;
	EditText email = null;
	EditText password = null;
	Button displayHiddenCharacters = null;
	/**
	 * Starts false, so the first tap on displayHiddenCharacters switches the button to its
	 * revealed look.
	 */
	boolean hiddenCharactersAreDisplayed;
	SegmentedGroup gender = null;
	EditText firstName = null;
	EditText lastName = null;
	Button create = null;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes ahead of
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Inherited tracking path; CreateUserTask only sends its conversion event while this is
		// non-null.
		googleAnalyticsTracking = "/user/create";
		setContentView(R.layout.register);
		
		headerBack = (ImageButton)findViewById(R.id.back);
		headerBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerTitle = (TextView)findViewById(R.id.title);
		headerTitle.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf"));
		headerTitle.setPaintFlags(headerTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		headerTitle.setText("Connexion");
		scrollView = (ScrollView)findViewById(R.id.scrollview);
		// setOverScrollMode exists only from API level 9, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		help = (TextView)findViewById(R.id.help);
		help.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		help.setPaintFlags(help.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		email = (EditText)findViewById(R.id.email);
		email.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Lt.otf"));
		email.setPaintFlags(email.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		password = (EditText)findViewById(R.id.password);
		password.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Lt.otf"));
		password.setPaintFlags(password.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		displayHiddenCharacters = (Button)findViewById(R.id.display_hidden_characters);
		displayHiddenCharacters.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		displayHiddenCharacters.setPaintFlags(displayHiddenCharacters.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		displayHiddenCharacters.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The width is changed relative to the current measured width, so the two branches
				// cancel out. At density 2.0, 10dp is 20px, so a 100px button grows to 120px and
				// shrinks back to 100px on the next tap.
				hiddenCharactersAreDisplayed = !hiddenCharactersAreDisplayed;
				if (hiddenCharactersAreDisplayed) {
					ViewGroup.LayoutParams layoutParams = displayHiddenCharacters.getLayoutParams();
					layoutParams.width = (int)(displayHiddenCharacters.getWidth() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
					displayHiddenCharacters.setLayoutParams(layoutParams);
					displayHiddenCharacters.setBackgroundColor(getResources().getColor(R.color.cadreo_pink));
					displayHiddenCharacters.setTextColor(getResources().getColor(R.color.login_hidden_characters));
					displayHiddenCharacters.setText(R.string.login_hide_hidden_characters);
					// Switching the input type is what actually shows or masks the typed
					// characters; the other lines only restyle the button.
					password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else {
					ViewGroup.LayoutParams layoutParams = displayHiddenCharacters.getLayoutParams();
					layoutParams.width = (int)(displayHiddenCharacters.getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
					displayHiddenCharacters.setLayoutParams(layoutParams);
					displayHiddenCharacters.setBackgroundColor(Color.TRANSPARENT);
					displayHiddenCharacters.setTextColor(getResources().getColor(R.color.cadreo_pink));
					displayHiddenCharacters.setText(R.string.login_display_hidden_characters);
					password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		gender = (SegmentedGroup)findViewById(R.id.gender);
		// Male is preselected, so the gender check in CreateUserTask normally finds a checked id.
		gender.check(R.id.gender_male);
		lastName = (EditText)findViewById(R.id.lastname);
		lastName.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Lt.otf"));
		lastName.setPaintFlags(lastName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		firstName = (EditText)findViewById(R.id.firstname);
		firstName.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Lt.otf"));
		firstName.setPaintFlags(firstName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		create = (Button)findViewById(R.id.create);
		create.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Lt.otf"));
		create.setPaintFlags(create.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every check runs before the result is used, and any single failure gives the
				// same generic register_error toast without naming the field.
				Boolean isValid = true;
				// The empty check is kept alongside the pattern match, so an empty address fails
				// at the first test.
				if (email.getText().toString().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
					isValid = false;
				}
				if (password.getText().toString().length() == 0) {
					isValid = false;
				}
				if (firstName.getText().toString().length() == 0) {
					isValid = false;
				}
				if (lastName.getText().toString().length() == 0) {
					isValid = false;
				}
				if (isValid) {
					new CreateUserTask().execute();
				}
				else {
					Toast.makeText(RegisterActivity.this, R.string.register_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
	}
	
	// AsyncTask
	private class CreateUserTask extends AsyncTask<String, Integer, ResponseDescription> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}
		
		@Override
		protected ResponseDescription doInBackground(String... params) {
			// Stays null when building or sending the request throws, and onPostExecute treats
			// null as a failed creation.
			ResponseDescription response = null;
			
			try {
				RequestHandler requestHandler = new RequestHandler();
				JSONObject requestParameters = new JSONObject();
				requestParameters.put("mail", email.getText().toString());
				// In pre-production the password is sent as typed; otherwise it goes through
				// RequestHandler.encodePassword. GetUserInfosTask applies the same rule, so both
				// requests carry the password in the same form.
				if (Utils.preProd) {
					requestParameters.put("pass", password.getText().toString());
				}
				else {
					requestParameters.put("pass", RequestHandler.encodePassword(password.getText().toString()));
				}
				requestParameters.put("n", lastName.getText().toString());
				requestParameters.put("fn", firstName.getText().toString());
				// The server codes gender as "1" for male and "2" for female; with neither button
				// checked the "g" key is left out entirely.
				int checkedId = gender.getCheckedRadioButtonId();
				if (checkedId == R.id.gender_male) {
					requestParameters.put("g", "1");
				}
				else if (checkedId == R.id.gender_female) {
					requestParameters.put("g", "2");
				}
				response = requestHandler.request(RegisterActivity.this, "createUser", requestParameters);
			}
			catch (Exception exception) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(exception);
				}
				exception.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			// The dialog is hidden here and shown again by GetUserInfosTask.onPreExecute when
			// creation succeeds.
			hideLoadingDialog();
			
			try {
				// Success also requires a non-null userId, not only the absence of the error flag.
				if (response != null && !response.error && response.userId != null) {
					// Google Analytics
					if (googleAnalyticsTracking != null) {
						CadreoApplication application = (CadreoApplication)getApplication();
						if (application.googleAnalyticsTracker != null) {
							application.googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Conversion").setAction("Création compte").setLabel("Création compte OK").build());
						}
					}
					// The credentials are read from the fields now, on the UI thread, and fixed in
					// the new task so it uses exactly what was submitted.
					new GetUserInfosTask(email.getText().toString(), password.getText().toString()).execute();
				} else {
					Toast.makeText(RegisterActivity.this, R.string.register_failure, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception exception) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(exception);
				}
				exception.printStackTrace();
			}
		}
	}
	
	// AsyncTask
	private class GetUserInfosTask extends AsyncTask<String, Integer, ResponseDescription> {
		private final String email;
		private final String password;
		
		public GetUserInfosTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}
		
		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription response = null;
			
			try {
				RequestHandler requestHandler = new RequestHandler();
				JSONObject requestParameters = new JSONObject();
				requestParameters.put("login", email);
				if (Utils.preProd) {
					requestParameters.put("pass", password);
				}
				else {
					requestParameters.put("pass", RequestHandler.encodePassword(password));
				}
				response = requestHandler.request(RegisterActivity.this, "getUserInfos", requestParameters);
			}
			catch (Exception exception) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(exception);
				}
				exception.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			try {
				if (response != null && !response.error) {
					UserDescription userDescription = new UserDescription();
					// The profile is built from the response data before anything is written, so a
					// parsing exception skips the whole save-and-token chain.
					userDescription.initWithJSONObject(response.data);
					final SharedPreferences appParameters = getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = appParameters.edit();
					Gson gson = new Gson();
					// The profile is stored as a Gson JSON string under user_description in the
					// private "Preferences" file, next to the login and password.
					String userDescriptionJson = gson.toJson(userDescription);
					editor.putString("user_description", userDescriptionJson);
					editor.putString("user_login", email);
					String passwordToSave;
					// The saved password follows the same pre-production rule as the request, so
					// the stored value matches what was sent to the server.
					if (Utils.preProd) {
						passwordToSave = password;
					}
					else {
						passwordToSave = RequestHandler.encodePassword(password);
					}
					editor.putString("user_pass", passwordToSave);
					// apply writes the edits to disk asynchronously and returns immediately.
					editor.apply();
					
					// unregister previous device token
					final String pwdToSave = passwordToSave;
					// The token calls are chained through onPostExecute overrides, so registration
					// starts only after unregistration finishes. The toast, result and finish run
					// only after both finish. Each override calls super first so the base task's
					// own post-processing still runs.
					new UnregisterTokenTask(null, null) {
						@Override
						protected void onPostExecute(ResponseDescription response) {
							super.onPostExecute(response);
							
							// register device token
							new SaveTokenTask(GetUserInfosTask.this.email, pwdToSave) {
								@Override
								protected void onPostExecute(ResponseDescription response) {
									super.onPostExecute(response);
									
									Toast.makeText(RegisterActivity.this, R.string.register_validation_required, Toast.LENGTH_LONG).show();
									Intent returnIntent = new Intent();
									// RESULT_OK tells the activity that started this screen that
									// the account now exists and its credentials are saved.
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							}.execute();
						}
					}.execute();
				} else {
					// The account exists: the user logs in from the login screen
					Toast.makeText(RegisterActivity.this, R.string.register_login_error, Toast.LENGTH_LONG).show();
					finish();
				}
			}
			catch (Exception exception) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(exception);
				}
				exception.printStackTrace();
			}
			// This runs whether or not an exception was thrown. On the success path it runs right
			// after the token chain is started, so the dialog is already gone while those tasks
			// run.
			hideLoadingDialog();
		}
	}
}
