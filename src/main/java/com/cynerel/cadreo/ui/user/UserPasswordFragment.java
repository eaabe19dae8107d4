/*
 * Lets the signed-in user change their password. onCreateView inflates the layout and looks up
 * each view by id. onActivityCreated loads the stored user, gives every view the same font with
 * subpixel text, and installs the confirm listener. The listener checks that all three fields are
 * filled, that the encoded current password equals the stored "user_pass", and that both new
 * entries match, then runs SaveUserTask to send "updatePasswordUser". On success the task stores
 * the new encoded password, shows a toast and pops this screen off the back stack that
 * UserFragment pushed.
 */
package com.cynerel.cadreo.ui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.model.UserDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class UserPasswordFragment extends ACustomFragment {
	/**
	 * Root view kept from onCreateView; the widget fields below are only set once that method has
	 * run.
	 */
	View view = null;

	TextView currentPasswordTitle = null;
	EditText currentPassword = null;

	TextView newPasswordTitle = null;
	EditText newPassword = null;
	EditText newPasswordConfirm = null;

	Button confirm = null;

	/**
	 * Loaded from preferences in onActivityCreated; when it is null the task sends an empty params
	 * object.
	 */
	UserDescription user = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With attachToRoot false the parent supplies layout params, but the view is not added to
		// it here; the fragment manager attaches the returned view.
		view = inflater.inflate(R.layout.user_password_fragment, container,
				false);

		currentPasswordTitle = (TextView) view
				.findViewById(R.id.user_current_password_title);
		currentPassword = (EditText) view
				.findViewById(R.id.user_current_password);

		newPasswordTitle = (TextView) view
				.findViewById(R.id.user_new_password_title);
		newPassword = (EditText) view.findViewById(R.id.user_new_password);
		newPasswordConfirm = (EditText) view
				.findViewById(R.id.user_new_password_confirm);

		// All six lookups must succeed, because onActivityCreated dereferences each field without
		// a null check.
		confirm = (Button) view.findViewById(R.id.user_password_confirm);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentTitleColorIsGreen = true;
		fragmentTitle = getActivity().getResources().getString(
				R.string.password_title);

		SharedPreferences prefs = getActivity().getSharedPreferences(
                "Preferences", Context.MODE_PRIVATE);

		// If there is an connected user, get his data from the preferences
		if (prefs.getString("user_description", null) != null) {
			Gson gson = new Gson();
			Type type = new TypeToken<UserDescription>() {
			}.getType();
			this.user = gson
					.fromJson(prefs.getString(
							"user_description", null), type);
		}

		// Each view gets the same font asset. SUBPIXEL_TEXT_FLAG is OR-ed into the current flags
		// so the other paint flags stay set.
		currentPasswordTitle.setTypeface(com.cynerel.cadreo.utils.Utils
				.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		currentPasswordTitle.setPaintFlags(currentPasswordTitle
				.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		currentPassword
				.setTypeface(com.cynerel.cadreo.utils.Utils.getFont(
						getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		currentPassword.setPaintFlags(currentPassword.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		newPasswordTitle
				.setTypeface(com.cynerel.cadreo.utils.Utils.getFont(
						getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		newPasswordTitle.setPaintFlags(newPasswordTitle.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		newPassword.setTypeface(com.cynerel.cadreo.utils.Utils.getFont(
				getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		newPassword.setPaintFlags(newPassword.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		newPasswordConfirm
				.setTypeface(com.cynerel.cadreo.utils.Utils.getFont(
						getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		newPasswordConfirm.setPaintFlags(newPasswordConfirm.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		confirm.setTypeface(com.cynerel.cadreo.utils.Utils.getFont(
				getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		confirm.setPaintFlags(confirm.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getActivity() != null) {
					SharedPreferences pref = getActivity()
							.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

					// The order of the checks decides the message. An empty field gives error_1, a
					// wrong current password gives error_2, and new entries that differ give
					// error_3. For example, with all fields filled, the current password correct
					// and new entries "abc" and "abd", error_3 is shown and nothing is sent.
					if (currentPassword.getText().toString().length() != 0
							&& newPassword.getText().toString().length() != 0
							&& newPasswordConfirm.getText().toString()
									.length() != 0) {
						// Compared in encoded form, the same form SaveUserTask writes back to
						// user_pass.
						if (RequestHandler.encodePassword(
								currentPassword.getText().toString()).equals(
								pref.getString(
                                        "user_pass", ""))) {
							if (newPassword.getText().toString().equals(
									newPasswordConfirm.getText().toString())) {
								// The task reads newPassword itself, on the worker thread and
								// again in onPostExecute, so the field's text at those moments is
								// what gets sent and stored.
								new SaveUserTask().execute();
							} else {
								Toast
										.makeText(
												getActivity(),
												R.string.user_password_error_3,
												Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getActivity(),
									R.string.user_password_error_2,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(),
								R.string.user_password_error_1,
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});
	}

	/**
	 * This class is used to save the current User Informations in Asynchronous
	 * way.
	 */
	private class SaveUserTask extends
			AsyncTask<String, Integer, ResponseDescription> {

		/**
		 * No loading dialog is shown here, unlike the name save in UserFragment.
		 */
		@Override
		protected void onPreExecute() {
		}

		/* Async processing */
		@Override
		protected ResponseDescription doInBackground(String... paramsUrl) {
			ResponseDescription description = null;

			try {
				if (getActivity() != null) {
					RequestHandler request = new RequestHandler();
					JSONObject params = new JSONObject();
					// The old stored credentials go with the request; newpass carries the encoded
					// new password.
					if (user != null) {
						SharedPreferences pref = getActivity()
								.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
						params.put("login", pref.getString(
                                "user_login", ""));
						params.put("pass", pref.getString(
                                "user_pass", ""));
						params.put("id", user.id);
						params.put("newpass", RequestHandler
								.encodePassword(newPassword.getText()
										.toString()));
					}
					description = request.request(getActivity(),
							"updatePasswordUser", params);
				}
			} catch (Exception e) {
				// Crashlytics is called only on FROYO or later; the stack trace is printed either
				// way.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
				e.printStackTrace();
			}
			return description;
		}

		@Override
		protected void onPostExecute(ResponseDescription result) {
			// Skipped when the fragment has detached, which leaves user_pass unchanged even if the
			// server accepted the change.
			if (getActivity() != null) {
				// The stored password changes only once the server has changed it.
				if (result == null || result.error) {
					Toast.makeText(getActivity(), R.string.user_password_error,
							Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences prefs = getActivity().getSharedPreferences(
                        "Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				// Encodes the field again at this point, so it must still hold the password that
				// was sent.
				editor.putString("user_pass",
						RequestHandler.encodePassword(newPassword.getText()
								.toString()));

				// commit writes synchronously, unlike apply in UserFragment, so the new pass is
				// saved before this screen closes.
				editor.commit();

				Toast.makeText(getActivity(), R.string.user_password_success,
						Toast.LENGTH_LONG).show();

				// Removes this fragment at once and shows UserFragment again, since it was added
				// there with addToBackStack.
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			}
		}
	}
}
