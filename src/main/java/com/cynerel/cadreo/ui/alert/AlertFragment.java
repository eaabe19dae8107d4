/*
 * Shows one alert taken from the fragment arguments and lets the user rename it, switch it on or
 * off, pick one of three frequencies and save it. onActivityCreated copies the alert into the
 * bound views, and isActive carries the switch state between clicks. On save the view values are
 * written back into item, and UpdateAlertTask sends it to the server off the main thread. Only
 * after a successful reply does it rewrite the matching entry in the alert set stored in
 * SharedPreferences, picking the user set or the token set by whether a user description is
 * stored.
 */
package com.cynerel.cadreo.ui.alert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fragment managing an alert.
 */
public class AlertFragment extends ACustomFragment {

	/** The alert state. */
	@Bind(R.id.alert_state) TextView state = null;
	/** The alert state button. */
	@Bind(R.id.alert_state_button) ImageButton stateButton = null;
	/** The alert name. */
	@Bind(R.id.alert_name) EditText name = null;
	/** The alert frequency. */
	@Bind(R.id.alert_frequency_bar) SeekBar frequency = null;
	
	// ---

	/** The alert. */
	AlertDescription item = null;
	/** Whether the alert is active or not. */
	private boolean isActive = false;

	// ---

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The alert must be passed under the key alert, because the view setup and the save path
		// both read item.
		item = (AlertDescription) getArguments().getParcelable("alert");
	}
	
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_fragment, container, false);
		
		ButterKnife.bind(this, view);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		fragmentTitleColorIsGreen = true;
		fragmentTitle = getActivity().getResources().getString(R.string.user_title);
		
		// The switch works on this copy of the flag, and item changes only on save, so leaving
		// without saving keeps the alert as it was.
		isActive = item.isActive;
		
		if (isActive) {
			stateButton.setImageResource(R.drawable.switch_on);
			state.setText(R.string.alert_state_on);
		} else {
			stateButton.setImageResource(R.drawable.switch_off);
			state.setText(R.string.alert_state_off);
		}
		
		if (item != null) {
			name.setText(item.name);
		}
		
		// The bar has three positions, 0 to 2, which map to periods 1 to 3 as progress plus one; a
		// stored period of 3 shows at position 2.
		frequency.setMax(0);
		frequency.setMax(2);
		
		frequency.setProgress(item.period - 1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts one entry into outState before the superclass saves its own state, so the bundle
		// always holds at least this key.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Called when the user clicks on the save button. The entered data are copied into the alert, which is then sent
	 * to the server thanks to {@link UpdateAlertTask}.
	 */
	@OnClick(R.id.alert_save)
	public void onClickSave() {
		// This is the inverse of the setup mapping: bar position 0 is saved as period 1, and
		// position 2 as period 3.
		item.name = name.getText().toString();
		item.period = frequency.getProgress() + 1;
		item.isActive = isActive;
		
		// The task reads item when it runs, so it sends the values written just above.
		new UpdateAlertTask().execute();
	}
	
	/**
	 * Called when the user clicks on the alert state switch. The method updates the displayed icon and text.
	 */
	@OnClick(R.id.alert_state_button)
	public void onClickAlertState() {
		// Only the local flag, icon and text change here; nothing is sent until save.
		isActive = !isActive;
		
		if (isActive) {
			stateButton.setImageResource(R.drawable.switch_on);
			state.setText(R.string.alert_state_on);
		} else {
			stateButton.setImageResource(R.drawable.switch_off);
			state.setText(R.string.alert_state_off);
		}
	}

	// --------------------------------------------------------------------------------------------
	// MARK - UpdateAlertTask

	/**
	 * AsyncTask sending the updated alert to the server.<br>
	 * Once the server has saved it, the alert stored in the SharedPreferences is updated as well.
	 */
	private class UpdateAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
		
		@Override
		protected void onPreExecute() {
			((ACustomActivity) getActivity()).showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription description = null;
			
			// Any failure while building or sending the request leaves description null, and
			// onPostExecute treats that as an error.
			try {
				RequestHandler request = new RequestHandler();
				SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

				JSONObject alert = new JSONObject();
				alert.put("id", item.id);
				alert.put("name", item.name);
				alert.put("alertEnabled", item.isActive);
				alert.put("period", item.period);
				alert.put("search", item.search);
				
				JSONObject requestParameters = new JSONObject();
				// Login and password are added only when a user description is stored; otherwise
				// the request carries just the alert.
				if (settings.getString("user_description", null) != null) {
					requestParameters.put("login", settings.getString("user_login", ""));
					requestParameters.put("pass", settings.getString("user_pass", ""));
				}
				
				if (settings.getString(Utils.GCM_TOKEN, null) != null) {
					alert.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
				}
				
				requestParameters.put("alert", alert);

				description = request.request(getActivity(), "updateAlert", requestParameters);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			
			return description;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ResponseDescription response) {
			try {
				ACustomActivity a = ((ACustomActivity) getActivity());
				// The stored alerts change only once the server has saved the alert.
				if (response == null || response.error) {
					a.hideLoadingDialog();
					Toast.makeText(a, R.string.alert_update_error, Toast.LENGTH_LONG).show();
					return;
				}
				
				SharedPreferences settings = a.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
				// This is the same check as in doInBackground: user_alerts is used when a user
				// description is stored, and token_alerts otherwise.
				Set<String> currentAlerts = null;
				if (settings.getString("user_description", null) != null) {
					currentAlerts = settings.getStringSet("user_alerts", null);
				} else {
					currentAlerts = settings.getStringSet("token_alerts", null);
				}
				
				// A new set is built and written back instead of editing the set returned by
				// getStringSet; when no set is stored, an empty set is written.
				Set<String> newAlerts = new HashSet<String>();
				if (currentAlerts != null) {
					for (String currentAlert: currentAlerts) {
						JSONObject object = new JSONObject(currentAlert);
						
						// Entries are matched by id. The match gets the new enabled state, name
						// and period and keeps its other stored fields; all other entries are
						// copied unchanged.
						if (object.optString("id").equals(item.id)) {
							object.put("alertEnabled", item.isActive);
							object.put("name", item.name);
							object.put("period", item.period);
							
							newAlerts.add(object.toString());
						} else {
							newAlerts.add(currentAlert);
						}
					}
				}
				
				SharedPreferences.Editor editor = settings.edit();
				if (settings.getString("user_description", null) != null) {
					editor.putStringSet("user_alerts", newAlerts);
				} else {
					editor.putStringSet("token_alerts", newAlerts);
				}
				// commit writes synchronously, so the stored alerts are updated before the dialog
				// is hidden.
				editor.commit();
				
				a.hideLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
