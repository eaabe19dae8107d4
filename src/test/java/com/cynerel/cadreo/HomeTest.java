/*
 * Checks the Home screen: its header counts, the three headline rows followed by a feed with date
 * headers, and paging and pull-to-refresh, including refreshes where one server request is
 * dropped. It also covers filter badges, the detail screens rows open, and the buttons inside
 * rows. Two tests go below the UI. One queries the criteria database, whose function uris form a
 * two-level tree. The other checks the relative date headers of news items. Each UI test starts a
 * fresh MainActivity through start() and finds lists through the top fragment, so the same helpers
 * work after navigation.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.core.database.DatabaseHelper;
import com.cynerel.cadreo.core.model.CriteriaDescription;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.news.NewsDetailFragment;
import com.cynerel.cadreo.ui.nomination.NominationFragment;
import com.cynerel.cadreo.ui.opportunity.CompanyOpportunitiesFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgenciesFragment;
import com.cynerel.cadreo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTest {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static ListView list(MainActivity main) {
		// Searches the top fragment's view rather than the activity, so it returns the list of
		// whichever screen is currently on top.
		return (ListView) top(main).getView().findViewById(R.id.list);
	}

	@Test
	public void homeShowsCountsHeadlinesAndTheFeedWithDateHeaders() throws Exception {
		MainActivity main = start();
		assertEquals("24", text(main, R.id.header_opportunities_number));
		assertEquals("12", text(main, R.id.header_nominations_number));
		assertEquals("12", text(main, R.id.header_cabinets_number));
		ListView list = list(main);
		ItemDescription first = (ItemDescription) list.getAdapter().getItem(0);
		assertEquals("Nos suggestions", ((OpportunityItemDescription) first).getHeaderText());
		assertTrue(list.getAdapter().getItem(1) instanceof NominationItemDescription);
		assertTrue(list.getAdapter().getItem(2) instanceof NewsItemDescription);
		// the feed leaves out the headlines and the agencies
		assertEquals(3 + 5, list.getAdapter().getCount() - 1);
		// Position 3 is the first feed row after the three headlines. It opens a new day, so its
		// date header is enabled.
		OpportunityItemDescription next = (OpportunityItemDescription) list.getAdapter().getItem(3);
		assertTrue(next.isHeaderEnabled());
		assertEquals("Directeur général adjoint H/F", next.title);
		// Tapping the agencies count in the header switches to the agencies list.
		click(main.findViewById(R.id.header_cabinets));
		settle();
		assertEquals(RecruitmentAgenciesFragment.class, top(main).getClass());
	}

	@Test
	public void scrollingLoadsTheNextPageAndRefreshStartsOver() throws Exception {
		MainActivity main = start();
		ListView list = list(main);
		// This count includes the trailing loading row, and so does every count compared with it
		// below.
		int firstPage = list.getAdapter().getCount();
		scrollToEnd(list);
		assertTrue(list.getAdapter().getCount() > firstPage);
		// Refreshing drops the pages loaded by scrolling and comes back to exactly the first
		// page's size.
		refresh(main.findViewById(R.id.list_refresh));
		assertEquals(firstPage, list.getAdapter().getCount());
	}

	@Test
	public void aFeedStartedAgainByAFilterGivesItsFirstRowADateHeader() throws Exception {
		MainActivity main = start();
		scrollToEnd(list(main));
		// Picking two functions after a second page has loaded makes the feed start again from its
		// first page.
		pick(main, main.findViewById(R.id.footer_functions), "Ressources humaines > Directeur des ressources humaines", "Ressources humaines > Recrutement");
		// the second page ended on the 14th, as does the new feed's first row
		OpportunityItemDescription first = (OpportunityItemDescription) list(main).getAdapter().getItem(3);
		// Date headers past the relative range read as dd/MM/yyyy.
		assertEquals("14/12/2026", first.getHeaderText());
		assertTrue(first.isHeaderEnabled());
	}

	@Test
	public void refreshWithoutTheServerKeepsTheFeedAndWithoutTheCountsStartsOver() throws Exception {
		MainActivity main = start();
		ListView list = list(main);
		int firstPage = list.getAdapter().getCount();
		String firstRow = ((OpportunityItemDescription) list.getAdapter().getItem(3)).title;
		scrollToEnd(list);
		// Drops the request named getExtractFromSearchedContent. The refresh still starts over:
		// same size, same first row, and its header is still enabled.
		server.dropped.add("getExtractFromSearchedContent");
		refresh(main.findViewById(R.id.list_refresh));
		assertEquals(firstPage, list.getAdapter().getCount());
		OpportunityItemDescription first = (OpportunityItemDescription) list.getAdapter().getItem(3);
		assertEquals(firstRow, first.title);
		assertTrue(first.isHeaderEnabled());
		scrollToEnd(list);
		int shown = list.getAdapter().getCount();
		// Drops getSearchedContent instead. The refresh cannot reload, so every row already shown,
		// scrolled pages included, is kept.
		server.dropped.add("getSearchedContent");
		refresh(main.findViewById(R.id.list_refresh));
		assertEquals(shown, list.getAdapter().getCount());
	}

	@Test
	public void loadingFootersCannotBeTapped() throws Exception {
		MainActivity main = start();
		ListView list = list(main);
		// The last row is the loading row and must not be enabled, so a tap on it does nothing.
		assertTrue(!list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));
		click(row(list, 0).findViewById(R.id.button_opportunities));
		settle();
		// the company's offers, then the offers, agencies and news lists
		for (int screen : new int[] { -1, 1, 3, 4 }) {
			if (screen > 0) {
				main.selectItem(screen);
				settle();
			}
			list = list(main);
			assertTrue(!list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));
		}
	}

	@Test
	public void pickerSearchRowCannotBeTappedAndItsFilterShowsOncePublished() throws Exception {
		// Opens the picker on its own, with the functions type and its search row turned on.
		Intent search = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class).putExtra("type", Utils.FUNCTIONS_KEYWORD).putExtra("searchIsEnabled", true);
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, search).setup().get();
		settle();
		ListView rows = (ListView) picker.findViewById(R.id.list);
		int all = rows.getAdapter().getCount();
		assertTrue(all > 2);
		// Row 0 is the search row, so it is not enabled.
		assertTrue(!rows.getAdapter().isEnabled(0));
		// While "finance" is being filtered, the adapter still reports every row; once the result
		// is published it reports 2.
		assertEquals(all, countWhileFiltering((Filterable) rows.getAdapter(), rows.getAdapter(), "finance"));
		assertEquals(2, rows.getAdapter().getCount());
	}

	@Test
	public void functionAndSectorFiltersNarrowCountsAndFeed() throws Exception {
		MainActivity main = start();
		pick(main, main.findViewById(R.id.footer_functions), "Informatique > Directeur des systèmes d'information");
		// The badge counts the picked entries: 1 function here, then 2 sectors below. The offer
		// count narrows from 2 to 1 as the filters stack.
		assertEquals("1", text(main, R.id.functions_badge));
		assertEquals("2", text(main, R.id.header_opportunities_number));
		pick(main, main.findViewById(R.id.footer_sectors), "Industrie > Automobile", "Distribution, commerce > Grande distribution");
		assertEquals("2", text(main, R.id.sectors_badge));
		assertEquals("1", text(main, R.id.header_opportunities_number));
		OpportunityItemDescription offer = (OpportunityItemDescription) list(main).getAdapter().getItem(0);
		assertEquals("Directeur des systèmes d'information H/F", offer.title);
	}

	@Test
	public void rowsOpenTheirDetails() throws Exception {
		MainActivity main = start();
		Class<?>[] screens = { OpportunityFragment.class, NominationFragment.class, NewsDetailFragment.class };
		// Rows 0 to 2 open an offer, a nomination and a news item. resetToHome() brings back Home
		// between them so row positions stay the same.
		for (int i = 0; i < 3; i++) {
			ListView list = list(main);
			list.performItemClick(row(list, i), i, i);
			settle();
			assertEquals(screens[i], top(main).getClass());
			main.resetToHome();
		}
		ListView list = list(main);
		list.performItemClick(row(list, 0), 0, 0);
		settle();
		TextView size = (TextView) top(main).getView().findViewById(R.id.company_size);
		assertEquals("Moins de 50 salariés", size.getText().toString());
		assertEquals("Président-directeur général H/F", ((TextView) top(main).getView().findViewById(R.id.title)).getText().toString());
		// The mail button starts a wrapping intent, and its EXTRA_INTENT carries the offer title
		// as the subject.
		click(top(main).getView().findViewById(R.id.button_mail));
		Intent mail = shadowOf(main).getNextStartedActivity();
		Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Président-directeur général H/F", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		click(top(main).getView().findViewById(R.id.button_offers));
		settle();
		assertEquals(CompanyOpportunitiesFragment.class, top(main).getClass());
		// The company offers list holds 3 offers plus the loading row.
		assertEquals(3, list(main).getAdapter().getCount() - 1);
	}

	@Test
	public void offerRowButtonsOpenTheCompanyOffersAndAMail() throws Exception {
		MainActivity main = start();
		ListView list = list(main);
		click(row(list, 1).findViewById(R.id.button_twitter));
		// Row 1 is a nomination, so its share address contains the encoded nominations path.
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("nominations%2F2000"));
		// The contact button of the offer row starts a chooser rather than a direct intent.
		click(row(list, 0).findViewById(R.id.button_contact));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		click(row(list, 0).findViewById(R.id.button_opportunities));
		settle();
		assertEquals(CompanyOpportunitiesFragment.class, top(main).getClass());
		// On the company offers screen, the action-bar title becomes the company name.
		assertEquals("Banque Atlantique", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
	}

	@Test
	public void criteriaDatabaseHasTwoLevelsAndFiltersByUri() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.createDatabase();
		db.openDatabase();
		// loadCriteria takes a type, a parent uri and a uri filter. With both null it returns the
		// top level: 5 function groups.
		ArrayList<CriteriaDescription> functions = db.loadCriteria("FONC", null, null);
		assertEquals(5, functions.size());
		// Children of the first group number 2, and each child uri is the parent uri followed by
		// "/".
		ArrayList<CriteriaDescription> children = db.loadCriteria("FONC", functions.get(0).uri, null);
		assertEquals(2, children.size());
		assertTrue(children.get(0).uri.startsWith(functions.get(0).uri + "/"));
		// The third argument narrows by uri: the region uri gives 6 locations, and an exact
		// company-size uri gives just the matching entry.
		assertEquals(6, db.loadCriteria("LOCA", null, "/commun/localite/region/").size());
		ArrayList<CriteriaDescription> size = db.loadCriteria("MANAG", null, "/commun/effectif/de-250-a-999");
		assertEquals(1, size.size());
		assertEquals("De 250 à 999 salariés", size.get(0).name);
		// After spaces become hyphens and î becomes i, the first location's searchable name must
		// read ile-de-france, so it is lower case.
		assertEquals("ile-de-france", db.loadCriteria("LOCA", null, null).get(0).searchableName.replace(" ", "-").replace("î", "i"));
		db.close();
	}

	@Test
	public void headerTextFollowsTheItemAge() throws Exception {
		// Dates are written in the same pattern the JSON "date" field is parsed with, so each
		// item's age is now minus the offset.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		long now = System.currentTimeMillis();
		// Each case is an age in milliseconds and its expected header. For example, 70 minutes
		// reads "il y a environ une heure" and 26 hours reads "hier".
		Object[][] cases = { { 10L * 1000, "il y a quelques instants" }, { 5L * 60 * 1000 + 5000, "il y a 5 minutes" },
				{ 70L * 60 * 1000, "il y a environ une heure" }, { 5L * 3600 * 1000 + 5000, "il y a 5 heures" },
				{ 26L * 3600 * 1000, "hier" } };
		for (Object[] c : cases) {
			NewsItemDescription news = new NewsItemDescription();
			news.initWithJSONObject(new JSONObject().put("date", format.format(new Date(now - (Long) c[0]))));
			assertEquals(c[1], news.getHeaderText());
		}
		NewsItemDescription old = new NewsItemDescription();
		// A date far in the past falls back to the day: 2020-03-04 gives 04/03/2020.
		old.initWithJSONObject(new JSONObject().put("date", "2020-03-04T10:00:00"));
		assertEquals("04/03/2020", old.getHeaderText());
	}
}
