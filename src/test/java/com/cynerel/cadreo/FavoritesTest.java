/*
 * Marks four favourites: the first three Home rows and the first agency in the agencies list. The
 * test then walks the favourites screen tab by tab. Each tab must list one item, and that item
 * must open its own detail fragment. After going back, a tap on the same tab shows 4 rows.
 * Finally, clearing one heart and reloading leaves 3.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.news.NewsDetailFragment;
import com.cynerel.cadreo.ui.nomination.NominationFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgencyFragment;
import com.cynerel.cadreo.ui.user.FavoritesFragment;

import org.junit.Test;

public class FavoritesTest extends AppTest {

	private static ListView list(MainActivity main) {
		return (ListView) view(main, R.id.list);
	}

	@Test
	public void heartsSaveFavouritesThatTheFavouritesScreenListsByTabAndOpens() throws Exception {
		MainActivity main = start();
		ListView home = list(main);
		// HomeTest shows Home rows 0, 1 and 2 as an offer, a nomination and a news item, so each
		// tap favourites a different kind.
		click(row(home, 0).findViewById(R.id.button_favorites));
		click(row(home, 1).findViewById(R.id.button_favorites));
		click(row(home, 2).findViewById(R.id.button_favorites));
		main.selectItem(3);
		settle();
		click(row(list(main), 0).findViewById(R.id.favorite));

		// Drawer row 7 opens FavoritesFragment; the reference is kept so loadData() can be called
		// on it at the end.
		main.selectItem(7);
		settle();
		FavoritesFragment favorites = (FavoritesFragment) top(main);
		int[] tabs = { R.id.footer_opportunities, R.id.footer_recrutment_agencies, R.id.footer_nominations, R.id.footer_news };
		Class<?>[] details = { OpportunityFragment.class, RecruitmentAgencyFragment.class, NominationFragment.class, NewsDetailFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			// The first tab is not clicked, because the screen is expected to open on the offers
			// tab.
			if (i > 0) {
				click(view(main, tabs[i]));
			}
			assertEquals(1, list(main).getAdapter().getCount());
			list(main).performItemClick(row(list(main), 0), 0, 0);
			settle();
			assertEquals(details[i], top(main).getClass());
			main.onBackPressed();
			settle();
			click(view(main, tabs[i]));
			assertEquals(4, list(main).getAdapter().getCount());
		}

		click(row(list(main), 0).findViewById(R.id.favorite));
		// loadData() is called by hand so the list is rebuilt after the heart is cleared; the
		// count is read only after that.
		favorites.loadData();
		assertEquals(3, list(main).getAdapter().getCount());
	}
}
