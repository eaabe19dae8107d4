/*
 * Covers the offers list opened from drawer row 1. It checks the total in the title, paging from
 * 10 to 20 rows, and opening an offer by position. It also checks filters from the functions and
 * sectors footers and from the others panel, whose pickers cover location, company size and
 * salary. offers() makes sure OpportunitiesFragment is on top before any test goes on. The effect
 * of each filter is read from the "N Offres" title and the footer badges.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.opportunity.OpportunitiesFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;

import org.junit.Test;

public class OffersTest extends AppTest {

	private static MainActivity offers() throws Exception {
		MainActivity main = start();
		main.selectItem(1);
		settle();
		assertTrue(top(main) instanceof OpportunitiesFragment);
		return main;
	}

	private static ListView list(MainActivity main) {
		return (ListView) top(main).getView().findViewById(R.id.list);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString();
	}

	@Test
	public void offersListShowsTheCountLoadsMoreAndOpensAnOffer() throws Exception {
		MainActivity main = offers();
		assertEquals("24 Offres", title(main));
		ListView list = list(main);
		// One loading row follows the offers, so 1 is subtracted. One scroll to the end adds a
		// second page of 10.
		assertEquals(10, list.getAdapter().getCount() - 1);
		scrollToEnd(list);
		assertEquals(20, list.getAdapter().getCount() - 1);
		// Position 12 is on the second page; its offer must show reference REF-1012.
		list.performItemClick(row(list, 12), 12, 12);
		settle();
		assertTrue(top(main) instanceof OpportunityFragment);
		assertEquals("REF-1012", ((TextView) top(main).getView().findViewById(R.id.reference)).getText().toString());
	}

	@Test
	public void functionsAndSectorsFilterTheOffers() throws Exception {
		MainActivity main = offers();
		// Two functions leave 5 offers, and adding one sector leaves 2, with the sector badge at
		// 1.
		pick(main, view(main, R.id.footer_functions), "Commercial, marketing > Directeur commercial", "Finance, gestion > Directeur administratif et financier");
		assertEquals("5 Offres", title(main));
		pick(main, view(main, R.id.footer_sectors), "Conseil, audit > Conseil en stratégie");
		assertEquals("2 Offres", title(main));
		assertEquals("1", ((TextView) view(main, R.id.sectors_badge)).getText().toString());
	}

	@Test
	public void othersPanelFiltersByLocationCompanySizeAndSalaryWithTheServerCounts() throws Exception {
		MainActivity main = offers();
		// The others panel must be opened first, because the location, company size and salary
		// rows are inside it.
		click(view(main, R.id.footer_others));
		click(view(main, R.id.others_locations));
		PickerActivity picker = next(main, PickerActivity.class);
		settle();
		ListView regions = (ListView) picker.findViewById(R.id.list);
		assertEquals(6, regions.getAdapter().getCount());
		// Picker rows show the server's count for each region in parentheses after the name.
		assertEquals("Île-de-France (4)", ((TextView) row(regions, 0).findViewById(R.id.text)).getText().toString());
		// Two regions give 8 offers. The company size then narrows the result to 2, and the salary
		// pick leaves a Paris offer on top.
		pick(main, view(main, R.id.others_locations), "Île-de-France", "Occitanie");
		assertEquals("8 Offres", title(main));
		pick(main, view(main, R.id.others_management), "Moins de 50 salariés");
		assertEquals("2 Offres", title(main));
		pick(main, view(main, R.id.others_salaries), "Moins de 50 k€");
		OpportunityItemDescription offer = (OpportunityItemDescription) list(main).getAdapter().getItem(0);
		assertEquals("Paris", offer.city);
		assertEquals("1", ((TextView) view(main, R.id.salaries_badge)).getText().toString());
	}
}
