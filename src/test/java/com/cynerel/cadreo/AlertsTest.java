/*
 * Checks search alerts: the action bar bell creates an alert for the current list's criteria or
 * deletes the matching one, the alerts screen edits alerts and opens their results, and alert keys
 * are hashed from criteria. Logged out, an alert belongs to "dt:" plus the device token; logged
 * in, to "user:" plus the mail, and the server's alerts map is read under that owner. The bell
 * button's tag is set while an alert matches the list shown and is null otherwise.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.ui.alert.AlertDetailFragment;
import com.cynerel.cadreo.ui.alert.AlertFragment;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;
import com.cynerel.cadreo.utils.Utils;

import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlertsTest extends AppTest {

	private static MainActivity open(MainActivity main, int row) throws Exception {
		// Selects a drawer row, then settles so the fragment's loading tasks finish; returns the
		// same activity so calls can chain.
		main.selectItem(row);
		settle();
		return main;
	}

	/** Taps the bell: a new alert with the period chosen, or the deletion of the lit one. */
	private static void bell(MainActivity main, int period) throws Exception {
		click(main.actionBarAlertButton);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Period n taps list item n - 1, so 1 is the first item; 0 presses the positive button of
		// the dialog shown when the bell is already lit.
		if (period > 0) {
			shadowOf(dialog).clickOnItem(period - 1);
		} else {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		settle();
	}

	private static List<JsonObject> alertsOf(String owner) {
		return server.alerts.get(owner);
	}

	@Test
	public void bellCreatesThenDeletesAnAlertOwnedByTheDeviceToken() throws Exception {
		MainActivity main = open(start(), 1);
		// Gives the offers list a criterion of its own before the bell is tapped.
		pick(main, view(main, R.id.footer_functions), "Informatique > Chef de projet informatique");
		assertNull(main.actionBarAlertButton.getTag());
		bell(main, 2);
		String owner = "dt:" + prefs().getString(Utils.GCM_TOKEN, null);
		assertEquals(1, alertsOf(owner).size());
		assertEquals(2, alertsOf(owner).get(0).get("period").getAsInt());
		// The saved search keeps the list type as a string, "1" for this list.
		assertEquals("1", alertsOf(owner).get(0).getAsJsonObject("search").get("type").getAsString());
		assertNotNull(main.actionBarAlertButton.getTag());

		// the nominations list has the same criteria but its bell stays off
		open(main, 2);
		assertNull(main.actionBarAlertButton.getTag());
		open(main, 1);
		// Back on the offers list the bell is lit again, and period 0 deletes that alert.
		bell(main, 0);
		assertEquals(0, alertsOf(owner).size());
		assertNull(main.actionBarAlertButton.getTag());
	}

	@Test
	public void bellAlertsBelongToTheUserWhenLoggedIn() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		logIn(main, mail, "secret1");
		// Rows 2 and 3 each get their own alert with period 1, and both end up under "user:" plus
		// the mail.
		for (int row : new int[] { 2, 3 }) {
			open(main, row);
			bell(main, 1);
			assertNotNull(main.actionBarAlertButton.getTag());
		}
		assertEquals(2, alertsOf("user:" + mail).size());
	}

	@Test
	public void alertsScreenListsEditsAndOpensResults() throws Exception {
		MainActivity main = open(start(), 1);
		// Period 3 shows as monthly on the alerts screen, drawer row 6.
		bell(main, 3);
		open(main, 6);
		ListView alerts = (ListView) view(main, R.id.list);
		assertEquals(1, alerts.getAdapter().getCount());
		assertEquals(main.getString(R.string.alerts_frequency_monthly), ((TextView) row(alerts, 0).findViewById(R.id.frequency)).getText().toString());

		click(row(alerts, 0).findViewById(R.id.button));
		settle();
		AlertFragment edit = (AlertFragment) top(main);
		type(edit, R.id.alert_name, "Toutes les offres");
		// Turns the alert off and sets the frequency bar to 0, which saves as period 1 and later
		// shows as daily.
		click(view(main, R.id.alert_state_button));
		((SeekBar) view(main, R.id.alert_frequency_bar)).setProgress(0);
		// A failed updateAlert must leave the alerts stored in preferences with their old name.
		server.dropped.add("updateAlert");
		click(view(main, R.id.alert_save));
		settle();
		assertEquals(main.getString(R.string.alert_update_error), ShadowToast.getTextOfLatestToast());
		assertTrue(!prefs().getStringSet("token_alerts", null).toString().contains("Toutes les offres"));
		server.dropped.clear();
		click(view(main, R.id.alert_save));
		settle();
		JsonObject saved = alertsOf("dt:" + prefs().getString(Utils.GCM_TOKEN, null)).get(0);
		assertEquals("Toutes les offres", saved.get("name").getAsString());
		assertEquals(false, saved.get("alertEnabled").getAsBoolean());
		assertEquals(1, saved.get("period").getAsInt());

		main.onBackPressed();
		settle();
		// the row on screen, not one bound afresh
		View shown = ((ListView) view(main, R.id.list)).getChildAt(0);
		assertEquals("Toutes les offres", ((TextView) shown.findViewById(R.id.text)).getText().toString());
		assertEquals(main.getString(R.string.alerts_frequency_daily), ((TextView) shown.findViewById(R.id.frequency)).getText().toString());
		alerts = (ListView) view(main, R.id.list);
		// Tapping the row opens its results; the title shows the alert's name and the header the
		// server's count.
		alerts.performItemClick(row(alerts, 0), 0, 0);
		settle();
		assertTrue(top(main) instanceof AlertDetailFragment);
		assertEquals("Toutes les offres", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
		assertEquals("24", ((TextView) view(main, R.id.header_opportunities_number)).getText().toString());
		ListView results = (ListView) view(main, R.id.list);
		int firstPage = results.getAdapter().getCount();
		// Scrolling to the end asks for another page, so the row count grows.
		scrollToEnd(results);
		assertTrue(results.getAdapter().getCount() > firstPage);
		results.performItemClick(row(results, 1), 1, 1);
		settle();
		assertTrue(top(main) instanceof OpportunityFragment);
	}

	@Test
	public void refreshedAlertResultsKeepTheFirstRowsDateHeader() throws Exception {
		MainActivity main = open(start(), 1);
		pick(main, view(main, R.id.footer_functions), "Informatique > Directeur des systèmes d'information");
		bell(main, 1);
		open(main, 6);
		ListView alerts = (ListView) view(main, R.id.list);
		alerts.performItemClick(row(alerts, 0), 0, 0);
		settle();
		// a headline, then a single row: the refreshed feed starts on the date the last one ended
		refresh(view(main, R.id.list_refresh));
		// Item 0 is the headline; item 1, the first offer, must keep its date header after the
		// refresh.
		OpportunityItemDescription first = (OpportunityItemDescription) ((ListView) view(main, R.id.list)).getAdapter().getItem(1);
		assertTrue(first.isHeaderEnabled());
	}

	@Test
	public void alertKeyDependsOnTheListTypeWrittenAsNumberOrString() throws Exception {
		JSONObject offers = new JSONObject("{type:'1', posts:['/b','/a']}");
		// The hash treats type "1" and 1 alike and ignores the order of posts and an empty sectors
		// array, but a different type changes it.
		assertEquals(Utils.getHash(offers), Utils.getHash(new JSONObject("{type:1, posts:['/a','/b'], sectors:[]}")));
		assertNotEquals(Utils.getHash(offers), Utils.getHash(new JSONObject("{type:'2', posts:['/a','/b']}")));
		AlertDescription alert = new AlertDescription();
		// An alert parsed from JSON keeps its search, and type 4 hashes differently from type 1.
		alert.initWithJSONObject(new JSONObject("{id:'9', name:'A', alertEnabled:false, period:2, search:{type:4}}"));
		assertNotEquals(Utils.getHash(alert.search), Utils.getHash(new JSONObject("{type:1}")));
	}
}
