/*
 * Shows the signed-in user's first and last name and lets the user edit them. onActivityCreated
 * reads the user stored as JSON under "user_description" in the "Preferences" store and fills the
 * fields. onClickSave copies non-empty names into that object and runs SaveUserTask, which sends
 * them with the stored login and pass as an "updateUser" request; on success it writes the object
 * back under the same key. The password button stacks a UserPasswordFragment over content_frame,
 * and logout hands off to MainActivity. Views are bound in onCreateView, which comes before
 * onActivityCreated uses them.
 */
package com.cynerel.cadreo.ui.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.model.UserDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class UserFragment extends ACustomFragment {

    @Bind(R.id.user_email)
    TextView mEmail;
    @Bind(R.id.user_infos_firstname)
    EditText mInfoFirstName;
    @Bind(R.id.user_infos_lastname)
    EditText mInfoLastName;

    /**
     * Null when no user is stored; onClickSave and the background request both check it before
     * using it.
     */
    private UserDescription mUser = null;

    /**
     * Set in onActivityCreated; SaveUserTask reads the stored login and pass from it on the worker
     * thread.
     */
    private SharedPreferences mPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_fragment, container, false);
        // Binding here fills mEmail and the name fields and attaches the three click handlers
        // before onActivityCreated writes into those fields.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentTitleColorIsGreen = true;
        fragmentTitle = getActivity().getResources().getString(R.string.user_title);

        mPreferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // If there is an connected user, get his data from the preferences
        if (mPreferences.getString("user_description",
                null) != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the UserDescription type so Gson knows
            // what to build from the JSON.
            Type type = new TypeToken<UserDescription>() {
            }.getType();
            mUser = gson
                    .fromJson(mPreferences.getString(
                            "user_description", null), type);
        }

        // With no stored user the fields keep their layout text, and save then does nothing.
        if (mUser != null) {
            mInfoFirstName.setText(mUser.firstName);
            mInfoLastName.setText(mUser.lastName);
            mEmail.setText(mUser.email);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts an entry into the saved state before the superclass call; nothing in this class
        // reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.user_save)
    public void onClickSave() {
        if (mUser != null) {
            String firstName = mInfoFirstName.getText().toString();
            String lastName = mInfoLastName.getText().toString();

            // Both names must be non-empty: a blank last name sends nothing and leaves mUser
            // unchanged. If the request later fails, mUser keeps the new names while the stored
            // JSON keeps the old ones until the fragment reloads.
            if (firstName.length() > 0 && lastName.length() > 0) {
                // mUser is changed before the request is made. onPostExecute then stores this
                // object once the server has accepted it.
                mUser.firstName = firstName;
                mUser.lastName = lastName;
                new SaveUserTask().execute();
            }
        }
    }

    @OnClick(R.id.user_password)
    public void onClickPassword() {
        // getActivity is null once the fragment is detached, and in that case no screen is opened.
        if (getActivity() != null) {
            UserPasswordFragment userPasswordFragment = new UserPasswordFragment();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // add rather than replace keeps this fragment underneath. addToBackStack lets back, or
            // the password screen's popBackStackImmediate, return to it.
            fm.beginTransaction().add(R.id.content_frame, userPasswordFragment)
                    .addToBackStack(null).commit();
        }
    }

    /**
     * Casts the host to MainActivity, so this fails in any other activity.
     */
    @OnClick(R.id.user_logout)
    public void onClickLogout() {
        ((MainActivity) getActivity()).disconnect();
    }

    /**
     * This class is used to save the current User Informations in Asynchronous
     * way.
     */
    private class SaveUserTask extends
            AsyncTask<String, Integer, ResponseDescription> {

        /* Preparation of the viewing */
        @Override
        protected void onPreExecute() {

            // The dialog opened here is closed in onPostExecute, but only if the fragment is still
            // attached then.
            ACustomActivity activity = (ACustomActivity) getActivity();
            activity.showLoadingDialog();
        }

        /* Async processing */
        @Override
        protected ResponseDescription doInBackground(String... paramsUrl) {
            // Stays null when the activity is gone or the request throws; onPostExecute treats
            // null the same as a server error.
            ResponseDescription description = null;

            try {
                if (getActivity() != null) {
                    RequestHandler request = new RequestHandler();
                    JSONObject params = new JSONObject();
                    // Without a user the request still goes out, with an empty params object.
                    if (mUser != null) {
                        // pass is the stored encoded value, the same one UserPasswordFragment
                        // compares against and rewrites; n and fn carry the last and first name.
                        params.put("login", mPreferences.getString(
                                "user_login", ""));
                        params.put("pass", mPreferences.getString(
                                "user_pass", ""));
                        params.put("id", mUser.id);
                        params.put("mail", mUser.email);
                        params.put("n", mUser.lastName);
                        params.put("fn", mUser.firstName);
                    }
                    // The returned description is handed unchanged to onPostExecute.
                    description = request.request(getActivity(),
                            "updateUser", params);
                }
            } catch (Exception e) {
                // The dialog is hidden in onPostExecute, on the UI thread.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return description;
        }

        @Override
        protected void onPostExecute(ResponseDescription result) {
            // If the fragment has detached by now, the dialog is not hidden and nothing is stored.
            if (getActivity() != null) {
                ACustomActivity activity = (ACustomActivity) getActivity();
                activity.hideLoadingDialog();
                // The names are stored only once the server has saved them.
                if (result == null || result.error) {
                    Toast.makeText(activity, R.string.user_update_error, Toast.LENGTH_LONG).show();
                    return;
                }

                Gson gson = new Gson();

                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Serialises the already-edited mUser and replaces the whole stored description;
                // apply writes it to disk in the background.
                editor.putString("user_description",
                        gson.toJson(mUser));
                editor.apply();
            }
        }
    }
}
