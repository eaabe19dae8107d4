package com.cynerel.cadreo.ui.authentication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.CVDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.model.UserDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity managing the login step.
 */
public class LoginActivity extends ACustomActivity {

	/**
	 * Request code used to start the LoginActivity.
	 */
	public static final int REQUEST_CODE_LOGIN = 100;
	/**
	 * Request code used to start the RegisterActivity.
	 */
	public static final int REQUEST_CODE_REGISTER = 666;

	/** The email field. */
	@Bind(R.id.email) EditText email = null;
	/** The password field. */
	@Bind(R.id.password) EditText password = null;
	/** The button used to display the password's hidden characters. */
	@Bind(R.id.display_hidden_characters) Button displayHiddenCharacters = null;
	
	// ---
	
	/** Whether the password's hidden characters are displayed. */
	private boolean hiddenCharactersAreDisplayed = false;
	
	// ---
	
	/**
	 * Start an activity for result with the LoginActivity.
	 * 
	 * @param fromActivity The activity it comes from
	 */
	public static void startActivityForResult(Activity fromActivity) {
		Intent intent = new Intent(fromActivity, LoginActivity.class);
		fromActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		ButterKnife.bind(this);
		
		googleAnalyticsTracking = "/user/login";
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_CODE_REGISTER) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Called when the user clicks on the connect button. The method performs various tests on entered data. If no error
	 * is detected, the user is logged in thanks to {@link GetUserInfoTask}. Otherwise, the user is notified of the
	 * error displayed through a toast.
	 */
	@OnClick(R.id.connect)
	void onClickConnect() {
		boolean valid = false;
		
		valid = !TextUtils.isEmpty(email.getText()) && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
		
		if (valid) {
			valid = !TextUtils.isEmpty(password.getText());
		}
		
		if (valid) {
			new GetUserInfoTask(email.getText().toString(), password.getText().toString()).execute();
		} else {
			Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called when the user clicks on the register button.
	 */
	@OnClick(R.id.register)
	void onClickRegister() {
		Intent i = new Intent(this, RegisterActivity.class);
		startActivityForResult(i, REQUEST_CODE_REGISTER);
	}
	
	/**
	 * Called when the user clicks on the "hidden characters" button.<br>
	 * The method is used to display or hide the password's characters.
	 */
	@OnClick(R.id.display_hidden_characters)
	void onClickDisplayHiddenCharacters() {
		hiddenCharactersAreDisplayed = !hiddenCharactersAreDisplayed;
		
		if (hiddenCharactersAreDisplayed) {
			ViewGroup.LayoutParams params = displayHiddenCharacters.getLayoutParams();
			params.width = (int) (displayHiddenCharacters.getWidth() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
			displayHiddenCharacters.setLayoutParams(params);
			displayHiddenCharacters.setBackgroundColor(getResources().getColor(R.color.cadreo_pink));
			displayHiddenCharacters.setTextColor(getResources().getColor(R.color.login_hidden_characters));
			displayHiddenCharacters.setText(R.string.login_hide_hidden_characters);
			
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			ViewGroup.LayoutParams params = displayHiddenCharacters.getLayoutParams();
			params.width = (int) (displayHiddenCharacters.getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
			displayHiddenCharacters.setLayoutParams(params);
			displayHiddenCharacters.setBackgroundColor(Color.TRANSPARENT);
			displayHiddenCharacters.setTextColor(getResources().getColor(R.color.cadreo_pink));
			displayHiddenCharacters.setText(R.string.login_display_hidden_characters);
			
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	/**
	 * Called when the user clicks on the "forgotten password" button.<br>
	 * The method is used to reinitialize the password of any user. The user needs to know his email address as it will be
	 * the one receiving the new password.
	 */
	@OnClick(R.id.forgotten_password)
	void onClickForgottenPassword() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		if (!TextUtils.isEmpty(email.getText())) {
			new ForgotPasswordTask(email.getText().toString()).execute();
		} else {
			Toast.makeText(this, R.string.login_missing_password_missing_email, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when the user clicks on the Cancel button.
	 */
	@OnClick(R.id.cancel)
	void onClickCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	// --------------------------------------------------------------------------------------------
	// MARK - GetUserInfoTask

	/**
	 * AsyncTask loading user data from the server.<br>
	 * In case of success, the user data are stored in the SharedPreferences. Otherwise, the user is notified of the
	 * error displayed through a toast.
	 */
	private class GetUserInfoTask extends AsyncTask<String, Integer, ResponseDescription> {

		private final String email;
		private final String password;

		public GetUserInfoTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription description = null;
			
			try {
				RequestHandler request = new RequestHandler();

				JSONObject requestParameters = new JSONObject();
				requestParameters.put("login", email);
				if (Utils.preProd) {
					requestParameters.put("pass", password);
				} else {
					requestParameters.put("pass", RequestHandler.encodePassword(password));
				}

				description = request.request(LoginActivity.this, "getUserInfos", requestParameters);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}

			return description;
		}

		@Override
		protected void onPostExecute(ResponseDescription response) {
			hideLoadingDialog();
			
			try {
				if (response == null || response.error) {
					Toast.makeText(LoginActivity.this, "Erreur d'authentification", Toast.LENGTH_SHORT).show();
				} else {
					UserDescription user = new UserDescription();
					user.initWithJSONObject(response.data);

					Gson gson = new Gson();

					SharedPreferences settings = LoginActivity.this.getSharedPreferences("Preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("user_description", gson.toJson(user));
					editor.putString("user_login", email);
					// The stored password is the one sent to the server
					String storedPassword;
					if (Utils.preProd) {
						storedPassword = password;
					} else {
						storedPassword = RequestHandler.encodePassword(password);
					}
					editor.putString("user_pass", storedPassword);
					editor.apply();
					
					new UnregisterTokenTask(null, null).execute();
					new SaveTokenTask(email, storedPassword).execute();
					
					new GetUserCVsTask().execute();
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// MARK - GetUserCVsTask

	/**
	 * AsyncTask loading user CVs from the server.<br>
	 * In case of success, the user CVs are stored in the SharedPreferences and the alerts are loaded thanks to
	 * {@link GetAlertsTask}. Otherwise, the activity is closed.
	 */
	private class GetUserCVsTask extends AsyncTask<String, Integer, ResponseDescription> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription description = null;
			
			try {
				RequestHandler request = new RequestHandler();
				
				JSONObject requestParameters = new JSONObject();
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				requestParameters.put("login", settings.getString("user_login", ""));
				requestParameters.put("pass", settings.getString("user_pass", ""));
				
				description = request.request(LoginActivity.this, "getUserCvs", requestParameters);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			
			return description;
		}

		@Override
		protected void onPostExecute(ResponseDescription response) {
			hideLoadingDialog();
			
			try {
				if (response == null || response.error) {
					setResult(RESULT_OK);
					finish();
				} else {
					ArrayList<CVDescription> cvs = new ArrayList<CVDescription>();
					
					JSONArray items = response.data.optJSONArray("cv");
					if (items != null) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							CVDescription cv = new CVDescription();
							cv.initWithJSONObject(item);
							cvs.add(cv);
						}
					}
					
					Gson gson = new Gson();
					SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("user_cvs", gson.toJson(cvs));
					editor.commit();
					
					new GetAlertsTask().execute();
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// MARK - GetAlertsTask

	/**
	 * AsyncTask loading user alerts from the server.<br>
	 * In case of success, the user alerts are stored in the SharedPreferences. In any case, the activity is then
	 * closed.
	 */
	@SuppressWarnings("synthetic-access")
	private class GetAlertsTask extends AsyncTask<String, Integer, ResponseDescription> {
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription description = null;
			
			try {
				RequestHandler request = new RequestHandler();
				
				JSONObject requestParameters = new JSONObject();
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				requestParameters.put("login", settings.getString("user_login", ""));
				requestParameters.put("pass", settings.getString("user_pass", ""));
				
				description = request.request(LoginActivity.this, "getAlerts", requestParameters);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			
			return description;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ResponseDescription response) {
			hideLoadingDialog();
			
			try {
				if (response.error) {
					setResult(RESULT_OK);
					finish();
					return;
				} else {
					Set<String> alerts = new HashSet<String>();
					
					JSONArray items = response.data.optJSONArray("alerts");
					if (items != null) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							alerts.add(item.toString());
						}
					}
					
					SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putStringSet("user_alerts", alerts);
					editor.commit();
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			
			setResult(RESULT_OK);
			finish();
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// MARK - ForgotPasswordTask
	
	/**
	 * AsyncTask sending the email address to the server.<br>
	 * In case of success, the user is notified. Otherwise, the user is notified of the
	 * error displayed through a toast.
	 */
	private class ForgotPasswordTask extends AsyncTask<String, Integer, ResponseDescription> {

		private final String email;

		ForgotPasswordTask(String email) {
			this.email = email;
		}
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription description = null;
			
			try {
				RequestHandler request = new RequestHandler();
				request.hadAuthentificationParameters = false;

				JSONObject requestParameters = new JSONObject();
				requestParameters.put("mail", email);

				description = request.request(LoginActivity.this, "forgotUserPassword", requestParameters);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}

			return description;
		}

		@Override
		protected void onPostExecute(ResponseDescription response) {
			hideLoadingDialog();
			
			try {
				if (response == null) {
					Toast.makeText(LoginActivity.this, R.string.login_missing_password_failure, Toast.LENGTH_LONG).show();
				} else if (response.error == false) {
					Toast.makeText(LoginActivity.this, R.string.login_missing_password_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LoginActivity.this, response.errorDescription, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
}
