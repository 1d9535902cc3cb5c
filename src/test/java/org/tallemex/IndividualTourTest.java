/*
 * Tests the screen for building an individual tour in an installed London. A test opens it from
 * the tour list, picks the Sights category, and taps sights to add them or take them out, with GPS
 * fixes fed in between. The first row of the selection list shows the start: the current position,
 * a notice about the fix, or the hint. The tests check that row, the length estimate, the Start
 * button's visibility and the extras handed to the disclaimer. Every helper reads the tour field,
 * so openSights must run first.
 */
package org.tallemex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.model.PoiModel;
import org.tallemex.service.librouting.GeoPoint;

public class IndividualTourTest extends AppTestBase {
	/**
	 * Set by openSights; every other helper reads it.
	 */
	private IndividualTourActivity tour;

	private void openSights() throws Exception {
		installCity("gb-london");
		TourTest.tours().findViewById(R.id.tourCreate).performClick();
		tour = started(IndividualTourActivity.class);
		tapItem(tour.findViewById(R.id.poiCategoryList), "Sights");
	}

	private void pick(String sight) {
		tapItem(tour.findViewById(R.id.poiDetailList), sight);
	}

	private String text(int id) {
		// No-break spaces become plain ones so expected strings such as "Total length: 3.1 km" can
		// be written with ordinary spaces.
		return ((TextView) tour.findViewById(id)).getText().toString().replace('\u00a0', ' ');
	}

	private boolean mayStart() {
		return tour.findViewById(R.id.startTour).getVisibility() == View.VISIBLE;
	}

	private String header() {
		// Child 0 of the selection list is the start row; its name shows the position, a fetching
		// or out-of-bounds notice, or the select hint.
		return ((TextView) ((ViewGroup) tour.findViewById(R.id.poiSelection)).getChildAt(0).findViewById(R.id.poiName)).getText().toString();
	}

	@Test
	public void sightsFromACategoryMakeATourFromThePositionWithItsLengthEstimateAndCanBeReordered() throws Exception {
		openSights();
		gpsFix(51.5010, -0.1250);
		pick("Big Ben");
		pick("St Paul's Cathedral");
		assertEquals(tour.getString(R.string.current_position), header());
		assertEquals("Total length: 3.1 km", text(R.id.total_length));
		// Each row of the category list shows the distance that sight would add, here "+ 2.4 km".
		assertNotNull(find(tour.findViewById(R.id.poiDetailList), "+ 2.4 km"));
		((ViewGroup) tour.findViewById(R.id.poiSelection)).getChildAt(3).performClick();
		// After the click on the fourth selection row the total rises from 3.1 km to 6 km. The
		// extras below show St Paul's Cathedral now ahead of Big Ben.
		assertEquals("Total length: 6 km", text(R.id.total_length));
		tour.onBackPressed();
		assertEquals(View.VISIBLE, tour.findViewById(R.id.poiCategoryList).getVisibility());
		tour.findViewById(R.id.startTour).performClick();
		Intent ride = started(DisclaimerActivity.class).getIntent();
		@SuppressWarnings("unchecked")
		List<PoiModel> pois = (List<PoiModel>) ride.getSerializableExtra("pois");
		assertEquals("St Paul's Cathedral", pois.get(0).name);
		assertEquals("Big Ben", pois.get(1).name);
		// The two-sight tour built here reaches the disclaimer without a position extra.
		assertFalse(ride.hasExtra("position"));
	}

	@Test
	public void aSingleSightMayStartOnlyFromAPositionInsideTheCity() throws Exception {
		openSights();
		pick("Big Ben");
		assertEquals(tour.getString(R.string.fetching_position), header());
		assertFalse(mayStart());
		// This fix lies outside London's bounds, so the start row shows the out-of-bounds notice
		// and Start stays hidden.
		gpsFix(40.4180, -3.7143);
		assertEquals(tour.getString(R.string.outside_city_bounds_short), header());
		assertFalse(mayStart());
		gpsFix(51.5010, -0.1250);
		assertTrue(mayStart());
		tour.findViewById(R.id.startTour).performClick();
		GeoPoint start = (GeoPoint) started(DisclaimerActivity.class).getIntent().getSerializableExtra("position");
		// GeoPoint holds degrees times ten million as integers: 51.5010 becomes 515010000 and
		// -0.1250 becomes -1250000.
		assertEquals(515010000, start.lat);
		assertEquals(-1250000, start.lon);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theHintBeforeAnySightIsChosenHasItsTextSizeOnAHighDensityScreen() throws Exception {
		openSights();
		TextView hint = ((ViewGroup) tour.findViewById(R.id.poiSelection)).getChildAt(0).findViewById(R.id.poiName);
		assertEquals(tour.getString(R.string.select_poi), hint.getText().toString());
		// The xhdpi qualifier scales the dimension to pixels, so both sides are floats compared
		// within 0.01.
		assertEquals(tour.getResources().getDimension(R.dimen.individual_selection_text_size), hint.getTextSize(), 0.01);
	}

	@Test
	public void tappingAChosenSightAgainTakesItOutOfTheTour() throws Exception {
		openSights();
		pick("Big Ben");
		pick("St Paul's Cathedral");
		assertTrue(mayStart());
		pick("St Paul's Cathedral");
		// With only Big Ben left and no fix, the tour may not start, as with a single sight
		// before.
		assertFalse(mayStart());
		assertEquals(3, ((ViewGroup) tour.findViewById(R.id.poiSelection)).getChildCount());
	}

	@Test
	public void aFixStillArrivesAfterTheScreenIsLeftAndReturnedToWithinSeconds() throws Exception {
		openSights();
		pick("Big Ben");
		// Pausing and resuming, then idling six seconds, must not stop the later fix from reaching
		// the screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tour);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tour);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		gpsFix(51.5010, -0.1250);
		assertTrue(mayStart());
	}
}
