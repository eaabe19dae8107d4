/*
 * Starts the app on Home and walks the navigation drawer's 11 rows. Rows tied to screens must
 * replace the top fragment with that screen. Rows 5 and 8 must start the login and missing-CV
 * activities. Row 9 must start a mail whose wrapped intent uses a mailto address, and row 10 an
 * ACTION_VIEW intent.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.cynerel.cadreo.ui.alert.AlertsFragment;
import com.cynerel.cadreo.ui.authentication.LoginActivity;
import com.cynerel.cadreo.ui.home.HomeFragment;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.news.NewsFragment;
import com.cynerel.cadreo.ui.nomination.NominationsFragment;
import com.cynerel.cadreo.ui.opportunity.MissingCVActivity;
import com.cynerel.cadreo.ui.opportunity.OpportunitiesFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgenciesFragment;
import com.cynerel.cadreo.ui.user.FavoritesFragment;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startsOnHomeAndEachDrawerRowOpensItsScreen() throws Exception {
		MainActivity main = start();
		assertTrue(top(main) instanceof HomeFragment);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The drawer has exactly 11 rows, positions 0 to 10.
		assertEquals(11, drawer.getAdapter().getCount());

		Object[][] screens = { { 1, OpportunitiesFragment.class }, { 2, NominationsFragment.class }, { 3, RecruitmentAgenciesFragment.class },
				{ 4, NewsFragment.class }, { 6, AlertsFragment.class }, { 7, FavoritesFragment.class }, { 0, HomeFragment.class } };
		for (Object[] screen : screens) {
			// The row's position is passed both to row() and as the click position, and the id is
			// 0.
			drawer.performItemClick(row(drawer, (Integer) screen[0]), (Integer) screen[0], 0);
			settle();
			assertEquals(screen[1], top(main).getClass());
		}
		drawer.performItemClick(row(drawer, 5), 5, 0);
		// next() is given the activity class expected to start from row 5.
		next(main, LoginActivity.class);
		drawer.performItemClick(row(drawer, 8), 8, 0);
		next(main, MissingCVActivity.class);
		drawer.performItemClick(row(drawer, 9), 9, 0);
		// The mail intent arrives wrapped as EXTRA_INTENT, so it is unwrapped before its scheme is
		// read.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		drawer.performItemClick(row(drawer, 10), 10, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}
}
