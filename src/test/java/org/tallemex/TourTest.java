/*
 * Robolectric tests for the tour screens of an installed city. tours() launches the start screen,
 * taps Tours and returns the tour list, and text reads a trimmed text view. The tests cover search
 * filtering, the tour detail's sight order, the extras passed to the disclaimer screen, the start
 * screen with no city installed, and the routing profile for fixed and individual tours.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.model.TourModel;

public class TourTest extends AppTestBase {
	/** The start screen's Tours button, for the city it selects. */
	static TourActivity tours() throws Exception {
		// launch() opens the start screen; the Tours button uses whichever city it selects.
		launch().findViewById(R.id.tourButton).performClick();
		return started(TourActivity.class);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void searchFindsATourWhoseDetailsListItsSightsInOrderAndStartThroughTheDisclaimer() throws Exception {
		installCity("gb-london");
		TourActivity tours = tours();
		ViewGroup list = tours.findViewById(R.id.tourList);
		// The installed London data holds two tours.
		assertEquals(2, list.getChildCount());
		((EditText) tours.findViewById(R.id.tourSearch)).setText("ROYAL");
		// Filtering runs through the main looper, so the child count is read only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getChildCount());
		tapItem(list, "Royal London");
		View detail = started(TourDetailActivity.class).getWindow().getDecorView();
		assertEquals("Royal London", text(detail, R.id.tourTitel));
		assertEquals("Total climb: 35m", text(detail, R.id.tourInfoClimb));
		assertEquals("From Big Ben to Tower Bridge and back.", text(detail, R.id.description));
		ViewGroup sights = detail.findViewById(android.R.id.list);
		assertEquals("Big Ben", text(sights.getChildAt(0), R.id.poiName));
		assertEquals("St Paul's Cathedral", text(sights.getChildAt(1), R.id.poiName));
		assertEquals("Tower Bridge", text(sights.getChildAt(2), R.id.poiName));
		tap(detail, tours.getString(R.string.layout_start_tour));
		Intent ride = started(DisclaimerActivity.class).getIntent();
		assertEquals("Royal London", ((TourModel) ride.getSerializableExtra("tour")).name);
		// The ids follow the tour's sight order (Big Ben, St Paul's, Tower Bridge), not ascending
		// order.
		assertArrayEquals(new long[] { 1, 3, 2 }, ride.getLongArrayExtra("filtered_poi_list"));
		assertTrue(ride.getBooleanExtra("show_poi", false));
	}

	@Test
	public void aMistypedSearchEmptiesTheListAndClearingItBringsAllToursBack() throws Exception {
		installCity("gb-london");
		TourActivity tours = tours();
		EditText search = tours.findViewById(R.id.tourSearch);
		// One swapped letter matches no tour, and an empty query shows both tours again.
		search.setText("Roayl");
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((ViewGroup) tours.findViewById(R.id.tourList)).getChildCount());
		search.setText("");
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ViewGroup) tours.findViewById(R.id.tourList)).getChildCount());
	}

	@Test
	public void withoutAnInstalledCityToursOpenNothingButTheHintToTheCatalogue() throws Exception {
		MainActivity main = launch();
		// Cleared so the check below sees only what the Tours tap started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.findViewById(R.id.tourButton).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// With no city, the tap starts nothing and the start screen shows its greeting hint.
		assertNotNull(find(main.getWindow().getDecorView(), main.getString(R.string.intro_hello)));
	}

	@Test
	public void toursRideAtLeastProfileOneWhileIndividualToursKeepProfileZero() throws Exception {
		installCity("gb-london");
		// Profile 0 is set first; a tour ride must raise it to 1, while an individual tour passes
		// it through unchanged.
		BCGApp.getSettings().setRoutingProfile(0);
		TourActivity tours = tours();
		tapItem(tours.findViewById(R.id.tourList), "Parks of London");
		tap(started(TourDetailActivity.class).getWindow().getDecorView(), tours.getString(R.string.layout_start_tour));
		// -1 as the default makes a missing extra fail differently from a wrong value.
		assertEquals(1, started(DisclaimerActivity.class).getIntent().getIntExtra("routingProfile", -1));
		tours.findViewById(R.id.tourCreate).performClick();
		IndividualTourActivity individual = started(IndividualTourActivity.class);
		tapItem(individual.findViewById(R.id.poiCategoryList), "Parks");
		tapItem(individual.findViewById(R.id.poiDetailList), "Hyde Park");
		tapItem(individual.findViewById(R.id.poiDetailList), "Regent's Park");
		individual.findViewById(R.id.startTour).performClick();
		assertEquals(0, started(DisclaimerActivity.class).getIntent().getIntExtra("routingProfile", -1));
	}
}
