/*
 * Drives the account screens under Robolectric against the server that AppTest starts: logging in
 * and out, registering, resetting a forgotten password, editing the profile and changing the
 * password. Most tests make a fresh user with newUser, start MainActivity and reach the login
 * screen through the drawer's profile row. Names added to server.dropped make those server calls
 * fail, so the error paths run, and settle or waitFor lets background tasks and the main looper
 * finish before each check. Results are read from toasts, the drawer's profile row, the shared
 * preferences and the server's maps of users and devices.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.authentication.LoginActivity;
import com.cynerel.cadreo.ui.authentication.RegisterActivity;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.user.UserFragment;
import com.cynerel.cadreo.ui.user.UserPasswordFragment;
import com.cynerel.cadreo.utils.Utils;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
	/**
	 * Drawer position of the profile row; loginScreen in AppTest selects the same row, 5, to open
	 * the login screen.
	 */
	private static final int PROFILE = 5;

	private static String profileRow(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// row binds a fresh view from the adapter rather than reading one on screen, so the text
		// follows the adapter's current data.
		return ((TextView) row(drawer, PROFILE).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void logInShowsTheUserAndMovesTheDeviceToken() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		String token = prefs().getString(Utils.GCM_TOKEN, null);
		// Before login the device token is registered with an empty owner; after login the same
		// token maps to the user's mail.
		assertEquals("", server.devices.get(token));

		logIn(main, mail, "secret1");

		assertTrue(top(main) instanceof UserFragment);
		assertEquals("Marie Durand", profileRow(main));
		assertEquals(mail, server.devices.get(token));
	}

	@Test
	public void logInRefusesABadAddressOrPassword() throws Exception {
		String mail = newUser("secret1");
		LoginActivity login = loginScreen(start());
		// An empty address and a malformed one are refused before any request, so the toast is
		// checked right after the click, without waiting.
		for (String address : new String[] { "", "not-an-address" }) {
			type(login, R.id.email, address);
			type(login, R.id.password, "secret1");
			click(login.findViewById(R.id.connect));
			assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		}
		type(login, R.id.email, mail);
		type(login, R.id.password, "wrong");
		click(login.findViewById(R.id.connect));
		// A wrong password does reach the server, so its error text arrives by toast only after
		// the background task; waitFor polls until it shows.
		waitFor(() -> "Erreur d'authentification".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void logInEndsWhenTheCvsCannotBeRead() throws Exception {
		String mail = newUser("secret1");
		final LoginActivity login = loginScreen(start());
		type(login, R.id.email, mail);
		type(login, R.id.password, "secret1");
		// The CV fetch after a good login fails, yet the login still finishes and the user
		// description is already stored.
		server.dropped.add("getUserCvs");
		click(login.findViewById(R.id.connect));
		waitFor(() -> login.isFinishing());
		assertTrue(prefs().getString("user_description", null) != null);
	}

	@Test
	public void forgottenPasswordAnswersForKnownAndUnknownAddresses() throws Exception {
		String mail = newUser("secret1");
		final LoginActivity login = loginScreen(start());
		// An address with no account gets the server's refusal text; a known one then gets the
		// success string.
		type(login, R.id.email, "nobody@example.org");
		click(login.findViewById(R.id.forgotten_password));
		waitFor(() -> "Aucun compte n'existe pour cette adresse".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.email, mail);
		click(login.findViewById(R.id.forgotten_password));
		waitFor(() -> login.getString(R.string.login_missing_password_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void createAccountLogsIn() throws Exception {
		for (int gender : new int[] { R.id.gender_male, R.id.gender_female }) {
			// Clears the stored state so the second gender's pass starts logged out.
			prefs().edit().clear().commit();
			MainActivity main = start();
			LoginActivity login = loginScreen(main);
			click(login.findViewById(R.id.register));
			final RegisterActivity register = next(login, RegisterActivity.class);
			// nanoTime keeps each address unique, since the server keeps its users for the whole
			// process.
			String mail = "new" + System.nanoTime() + "@example.org";
			type(register, R.id.email, mail);
			type(register, R.id.password, "secret1");
			type(register, R.id.lastname, "Petit");
			type(register, R.id.firstname, "Paul");
			click(register.findViewById(gender));
			click(register.findViewById(R.id.create));
			waitFor(() -> register.isFinishing());
			// Results go back in the order the screens were opened, register to login and then
			// login to main, before the drawer row can show the new name.
			returnResult(register, login);
			returnResult(login, main);
			assertEquals("Paul Petit", profileRow(main));
			// The server stores the gender as a string: "1" for the male button, "2" for the
			// female one.
			assertEquals(gender == R.id.gender_male ? "1" : "2", server.users.get(mail).get("gender").getAsString());
		}
	}

	@Test
	public void createAccountTellsWhenTheServerFails() throws Exception {
		LoginActivity login = loginScreen(start());
		click(login.findViewById(R.id.register));
		RegisterActivity register = next(login, RegisterActivity.class);
		String mail = "new" + System.nanoTime() + "@example.org";
		type(register, R.id.email, mail);
		type(register, R.id.password, "secret1");
		type(register, R.id.lastname, "Petit");
		type(register, R.id.firstname, "Paul");
		// First attempt: createUser fails, so the form stays open with the failure toast.
		server.dropped.add("createUser");
		click(register.findViewById(R.id.create));
		settle();
		assertEquals(register.getString(R.string.register_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		// created, but its details cannot be read: the user logs in from the login screen
		server.dropped.clear();
		server.dropped.add("getUserInfos");
		click(register.findViewById(R.id.create));
		settle();
		assertEquals(register.getString(R.string.register_login_error), ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
		// The account exists on the server while no user description is stored, so the device
		// stays logged out.
		assertTrue(server.users.containsKey(mail));
		assertNull(prefs().getString("user_description", null));
	}

	@Test
	public void registerRefusesAnIncompleteForm() throws Exception {
		LoginActivity login = loginScreen(start());
		click(login.findViewById(R.id.register));
		RegisterActivity register = next(login, RegisterActivity.class);
		type(register, R.id.email, "paul@example.org");
		click(register.findViewById(R.id.create));
		// Only the address is filled, so the form is refused before any request.
		assertEquals(register.getString(R.string.register_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileNamesAreSavedOnTheServer() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		logIn(main, mail, "secret1");
		UserFragment profile = (UserFragment) top(main);
		type(profile, R.id.user_infos_firstname, "Jeanne");
		type(profile, R.id.user_infos_lastname, "Moulin");
		// The first save fails, and the stored user description must still hold the old first
		// name.
		server.dropped.add("updateUser");
		click(profile.getView().findViewById(R.id.user_save));
		settle();
		assertEquals(main.getString(R.string.user_update_error), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getString("user_description", null).contains("Marie"));
		server.dropped.clear();
		click(profile.getView().findViewById(R.id.user_save));
		settle();
		// Reads the user back from the server with the password encoded as the app encodes it; the
		// server keeps the last name under name and the first name under firstname.
		JsonObject user = call("getUserInfos", "{login:'" + mail + "', pass:'" + RequestHandler.encodePassword("secret1") + "'}").getAsJsonObject("r");
		assertEquals("Jeanne", user.get("firstname").getAsString());
		assertEquals("Moulin", user.get("name").getAsString());
	}

	@Test
	public void changePasswordChecksThenWorksAtTheNextLogin() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		logIn(main, mail, "secret1");
		click(top(main).getView().findViewById(R.id.user_password));
		settle();
		UserPasswordFragment form = (UserPasswordFragment) top(main);
		// Each row is the current password, the new one, its confirmation and the name of the
		// string the toast must show: empty current, wrong current, mismatched confirmation, then
		// the same valid change twice.
		String[][] cases = { { "", "new1", "new1", "user_password_error_1" }, { "bad", "new1", "new1", "user_password_error_2" },
				{ "secret1", "new1", "new2", "user_password_error_3" }, { "secret1", "new1", "new1", "user_password_error" },
				{ "secret1", "new1", "new1", "user_password_success" } };
		for (String[] attempt : cases) {
			// the first full change cannot reach the server
			if (attempt[3].equals("user_password_error")) {
				server.dropped.add("updatePasswordUser");
			} else {
				// Every other attempt runs with no dropped calls, so the last valid change goes
				// through.
				server.dropped.clear();
			}
			type(form, R.id.user_current_password, attempt[0]);
			type(form, R.id.user_new_password, attempt[1]);
			type(form, R.id.user_new_password_confirm, attempt[2]);
			click(form.getView().findViewById(R.id.user_password_confirm));
			settle();
			// Turns the resource name from the case row into its id at run time, so the table can
			// hold names.
			int message = main.getResources().getIdentifier(attempt[3], "string", main.getPackageName());
			assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
		}
		// Logging out and back in with the new password checks that the change reached the server.
		main.disconnect();
		settle();
		logIn(main, mail, "new1");
		assertEquals("Marie Durand", profileRow(main));
	}

	@Test
	public void logOutForgetsTheUserAndFreesTheDeviceToken() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		logIn(main, mail, "secret1");
		click(top(main).getView().findViewById(R.id.user_logout));
		settle();
		assertNull(prefs().getString("user_description", null));
		// Logout gives the device token back to an empty owner, as it was before login.
		assertEquals("", server.devices.get(prefs().getString(Utils.GCM_TOKEN, null)));
		// The profile row returns to the label at index 6 of the menu array, and selecting it
		// opens the login screen again.
		assertEquals(main.getResources().getStringArray(R.array.menu)[6], profileRow(main));
		loginScreen(main);
	}

	@Test
	public void responseEnvelopeReadsDataAndErrors() throws Exception {
		// In the envelope, c is the error flag, r the data and e the error text; nbo is read as
		// the opportunity count and p.f.loc as the locations, one here.
		ResponseDescription ok = new ResponseDescription(new JSONObject("{c:0, r:{id:'7', nbo:3, p:{f:{loc:[{uri:'/a', nb:2}]}}}}"));
		assertFalse(ok.error);
		assertEquals("7", ok.userId);
		assertEquals(3, (int) ok.numberOfOpportunities);
		assertEquals(1, ok.locationsData.size());
		ResponseDescription refused = new ResponseDescription(new JSONObject("{c:1, e:'Refusé'}"));
		assertTrue(refused.error);
		assertEquals("Refusé", refused.errorDescription);
		// An error response carries no data.
		assertNull(refused.data);
	}
}
