/*
 * Drives the nominations, agencies and news lists of MainActivity through whole user paths. Each
 * test reaches its list with open(), then checks the action-bar title, the row count, the detail
 * screen a row opens and that screen's buttons. suggest() and assertShares() hold the
 * search-suggestion and share flows that the three kinds of content have in common. pick() narrows
 * a list by location, function or sector, and the count in the title is checked after each pick.
 * The last tests check the linking words of a nomination title directly, and that an agency
 * favourite uses the same preference key from the agencies list and from a home adapter.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
import com.cynerel.cadreo.ui.adapter.OpportunitiesSearchAdapter;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.news.NewsDetailFragment;
import com.cynerel.cadreo.ui.nomination.NominationFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgencyFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ContentTest extends AppTest {
	/**
	 * Drawer rows passed to selectItem; StartTest shows row 2 opening NominationsFragment, row 3
	 * RecruitmentAgenciesFragment and row 4 NewsFragment.
	 */
	static final int NOMINATIONS = 2, AGENCIES = 3, NEWS = 4;

	/**
	 * Starts MainActivity on Home and switches to the given drawer row. It calls settle() before
	 * returning, so callers read the newly selected screen.
	 */
	private static MainActivity open(int row) throws Exception {
		MainActivity main = start();
		main.selectItem(row);
		settle();
		return main;
	}

	private static ListView list(MainActivity main) {
		return (ListView) view(main, R.id.list);
	}

	/**
	 * The lists show their count and kind here, such as "12 Cabinets", so the title is the
	 * quickest way to read the effect of a filter.
	 */
	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) view(main, id)).getText().toString();
	}

	/** Types a keyword in the list's search field and opens its first suggestion. */
	private static void suggest(MainActivity main, String keyword, int expected) throws Exception {
		final AutoCompleteTextView search = (AutoCompleteTextView) view(main, R.id.search);
		search.setText(keyword);
		// Suggestions come from the adapter's filter, so the test waits until it holds exactly the
		// expected number before clicking; clicking earlier could hit an empty or stale adapter.
		waitFor(() -> search.getAdapter().getCount() == expected);
		shadowOf(main).setCurrentFocus(search);
		// The listener is called directly with position 0 and null parent and view, so only the
		// first suggestion is ever opened.
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		settle();
	}

	/** Taps each share button and returns the address each one opens, or the mail's subject. */
	private static void assertShares(MainActivity main, String expectedUrlPart) {
		// Each social button must start an ACTION_VIEW intent whose address contains
		// expectedUrlPart. The address is also the assertion message, so a failure shows the full
		// address.
		for (int id : new int[] { R.id.button_twitter, R.id.button_facebook, R.id.button_linkedin, R.id.button_viadeo }) {
			click(view(main, id));
			Intent share = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, share.getAction());
			assertTrue(share.getDataString(), share.getDataString().contains(expectedUrlPart));
		}
		click(view(main, R.id.button_mail));
		// The mail button does not start the send intent itself: it starts a wrapping intent that
		// carries it as EXTRA_INTENT, so the send intent is unwrapped before its action is
		// checked.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
	}

	@Test
	public void nominationsListFiltersSuggestsAndOpensADetailWithShares() throws Exception {
		MainActivity main = open(NOMINATIONS);
		assertEquals("12 Nominations", title(main));
		// The adapter ends with one extra loading row, so 1 is subtracted. The first page shows 10
		// of the 12 nominations, and scrolling to the end loads the remaining 2.
		assertEquals(10, list(main).getAdapter().getCount() - 1);
		scrollToEnd(list(main));
		assertEquals(12, list(main).getAdapter().getCount() - 1);
		suggest(main, "Michel", 1);
		assertTrue(top(main) instanceof NominationFragment);
		assertEquals("Poste précédent : Directeur adjoint - Audit Plus", text(main, R.id.history));
		assertEquals("Camille Michel est nommée Directeur administratif et financier chez AéroTech", text(main, R.id.title));
		// The nomination's share addresses contain an encoded path; %2F is a URL-encoded slash.
		assertShares(main, "nominations%2F2008");
		// Going back to the list is needed because the footer filter buttons belong to the list
		// screen, not to the detail.
		main.onBackPressed();
		settle();
		pick(main, view(main, R.id.footer_functions), "Direction générale > Président, directeur général");
		assertEquals("2 Nominations", title(main));
		// Filters stack: the function alone leaves 2 nominations, and adding the sector leaves 1.
		pick(main, view(main, R.id.footer_sectors), "Industrie > Aéronautique");
		assertEquals("1 Nominations", title(main));
	}

	@Test
	public void agenciesListFiltersByLocationWithCountsSuggestsAndOpensTheWebsite() throws Exception {
		MainActivity main = open(AGENCIES);
		assertEquals("12 Cabinets", title(main));
		assertEquals(10, list(main).getAdapter().getCount() - 1);
		scrollToEnd(list(main));
		assertEquals(12, list(main).getAdapter().getCount() - 1);
		// Each pick narrows the previous result: the location gives 2, the function 1 and the
		// sector 0.
		pick(main, view(main, R.id.footer_locations), "Auvergne-Rhône-Alpes");
		assertEquals("2 Cabinets", title(main));
		pick(main, view(main, R.id.footer_functions), "Commercial, marketing > Directeur commercial");
		assertEquals("1 Cabinets", title(main));
		pick(main, view(main, R.id.footer_sectors), "Conseil, audit > Conseil en stratégie");
		assertEquals("0 Cabinets", title(main));
		prefs().edit().clear().commit();
		suggest(main, "Gamma", 1);
		assertTrue(top(main) instanceof RecruitmentAgencyFragment);
		assertEquals("Gamma Executive Search", text(main, R.id.title));
		assertEquals("Création : 1991", text(main, R.id.creation));
		click(view(main, R.id.web));
		// The website button opens the agency's page on the local server at port 8095.
		assertEquals("http://localhost:8095/cabinets/3002", shadowOf(main).getNextStartedActivity().getDataString());
		// with no app for the address
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(view(main, R.id.web));
		assertEquals(main.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsListSuggestsAndShowsTheArticleWithShares() throws Exception {
		MainActivity main = open(NEWS);
		assertEquals(10, list(main).getAdapter().getCount() - 1);
		// The news list is opened by clicking position 3 directly, not through a suggestion as in
		// the other two lists.
		list(main).performItemClick(row(list(main), 3), 3, 3);
		settle();
		assertTrue(top(main) instanceof NewsDetailFragment);
		// The article reaches the WebView as HTML through loadDataWithBaseURL. The expected
		// fragment keeps a <br> between two sentences.
		String html = shadowOf((WebView) view(main, R.id.content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Les nouveaux métiers du numérique évolue.<br>Découvrez"));
		assertShares(main, "actualite-4003");
		WebView content = (WebView) view(main, R.id.content);
		// Calling the client's shouldOverrideUrlLoading acts as a tap on a link inside the
		// article. The link must leave the WebView as an external view intent.
		shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "http://localhost:8095/lien");
		assertEquals("http://localhost:8095/lien", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Even when no activity can open the link, the override returns true, so the WebView does
		// not load it either, and the error toast is shown.
		assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "http://localhost:8095/lien"));
		assertEquals(main.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
		// Selecting the news row again brings back the list and its search field after the detail
		// screen.
		main.selectItem(NEWS);
		settle();
		suggest(main, "salaires", 1);
		assertEquals("Les salaires des dirigeants en 2026", text(main, R.id.title));
	}

	@Test
	public void searchSuggestionsChangeOnlyOnceTheResultIsHandedOver() throws Exception {
		MainActivity main = start();
		// Each pair is a drawer row and a keyword that gives exactly one suggestion on that
		// screen.
		Object[][] lists = { { NOMINATIONS, "Michel" }, { AGENCIES, "Gamma" }, { NEWS, "salaires" } };
		for (Object[] list : lists) {
			main.selectItem((Integer) list[0]);
			settle();
			final AutoCompleteTextView search = (AutoCompleteTextView) view(main, R.id.search);
			search.setText((String) list[1]);
			waitFor(() -> search.getAdapter().getCount() == 1);
			// While "zzzz" is being filtered, the count must still be the old 1. The new result,
			// 0, appears only once it is published.
			assertEquals(1, countWhileFiltering((Filterable) search.getAdapter(), search.getAdapter(), "zzzz"));
			assertEquals(0, search.getAdapter().getCount());
		}
		// The offers search adapter, built directly, starts empty: it reads 0 during the
		// "Directeur" filter and has rows only after the result is handed over.
		OpportunitiesSearchAdapter offers = new OpportunitiesSearchAdapter(main, R.layout.opportunity_row);
		assertEquals(0, countWhileFiltering(offers, offers, "Directeur"));
		assertTrue(offers.getCount() > 0);
	}

	@Test
	public void nominationTitleGreysTheLinkingWords() throws Exception {
		NominationItemDescription nomination = new NominationItemDescription();
		nomination.title = "Anne Roux est nommée DAF chez Audit Plus";
		android.text.Spanned title = nomination.getFormattedTitle(org.robolectric.RuntimeEnvironment.getApplication(), "HelveticaNeueLTStd-Lt.otf");
		android.text.style.ForegroundColorSpan[] grey = title.getSpans(0, title.length(), android.text.style.ForegroundColorSpan.class);
		// Only the linking words get a ForegroundColorSpan, two here: " est nommée " and " chez ",
		// each with its surrounding spaces. The name, the post and the company stay uncoloured.
		assertEquals(2, grey.length);
		assertEquals(" est nommée ", title.subSequence(title.getSpanStart(grey[0]), title.getSpanEnd(grey[0])).toString());
		assertEquals(" chez ", title.subSequence(title.getSpanStart(grey[1]), title.getSpanEnd(grey[1])).toString());
	}

	@Test
	public void agencyFavouriteIsTheSameOnHomeAndInTheAgenciesList() throws Exception {
		MainActivity main = open(AGENCIES);
		ListView agencies = list(main);
		RecruitmentAgencyItemDescription agency = (RecruitmentAgencyItemDescription) agencies.getAdapter().getItem(0);
		// Tapping the heart on the first agency row stores true under
		// "favorite_recrutment_agency_" followed by the agency's accountId.
		click(row(agencies, 0).findViewById(R.id.favorite));
		assertTrue(prefs().getBoolean("favorite_recrutment_agency_" + agency.accountId, false));
		// A HomeAdapter built by hand, holding only that agency, shows it as row 0. Its favourites
		// button must clear the same key that the agencies list set.
		com.cynerel.cadreo.ui.adapter.HomeAdapter home = new com.cynerel.cadreo.ui.adapter.HomeAdapter(main);
		home.items.add(agency);
		ListView homeList = new ListView(main);
		homeList.setAdapter(home);
		click(row(homeList, 0).findViewById(R.id.button_favorites));
		assertTrue(!prefs().getBoolean("favorite_recrutment_agency_" + agency.accountId, false));
		// Removing the favourite also empties the stored agencies list, which then reads as the
		// string "[]".
		assertEquals("[]", prefs().getString("favorite_recrutment_agencies", null));
	}
}
