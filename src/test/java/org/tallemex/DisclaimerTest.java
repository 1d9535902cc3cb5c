/*
 * Robolectric tests for the disclaimer shown before a tour ride. Each test reaches the disclaimer
 * from the tour list through a tour's Start button, taps Agree or Disagree, and checks which
 * activity, if any, the disclaimer starts next. The remember checkbox decides whether a later
 * Start closes the disclaimer at once.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DisclaimerTest extends AppTestBase {
	/** The disclaimer the Start button of a tour opens. */
	private static DisclaimerActivity startTour() throws Exception {
		TourActivity tours = TourTest.tours();
		tapItem(tours.findViewById(R.id.tourList), "Royal London");
		tap(started(TourDetailActivity.class).getWindow().getDecorView(), tours.getString(R.string.layout_start_tour));
		DisclaimerActivity disclaimer = started(DisclaimerActivity.class);
		// Dropping the already queued starts of the tour list and detail screens means next()
		// returns only what the disclaimer itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return disclaimer;
	}

	private static void press(DisclaimerActivity disclaimer, int label) {
		tap(disclaimer.getWindow().getDecorView(), disclaimer.getString(label));
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void agreeingHandsTheRideOnAndRememberedAgreementSkipsTheScreenNextTime() throws Exception {
		installCity("gb-london");
		DisclaimerActivity disclaimer = startTour();
		((CheckBox) disclaimer.findViewById(R.id.disclaimer_remember)).performClick();
		press(disclaimer, R.string.layout_agree);
		assertTrue(disclaimer.isFinishing());
		Intent loading = next();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		// The loading screen must receive exactly the extra keys the disclaimer was given.
		assertEquals(disclaimer.getIntent().getExtras().keySet(), loading.getExtras().keySet());
		assertArrayEquals(new long[] { 1, 3, 2 }, loading.getLongArrayExtra("filtered_poi_list"));
		// With agreement remembered, a freshly opened disclaimer is already finishing.
		assertTrue(startTour().isFinishing());
	}

	@Test
	public void disagreeingStartsNoRideAndAgreeingWithoutRememberAsksAgain() throws Exception {
		installCity("gb-london");
		DisclaimerActivity disclaimer = startTour();
		press(disclaimer, R.string.layout_disagree);
		assertTrue(disclaimer.isFinishing());
		// Null means disagreeing started no activity at all.
		assertNull(next());
		disclaimer = startTour();
		press(disclaimer, R.string.layout_agree);
		assertEquals(LoadingActivity.class.getName(), next().getComponent().getClassName());
		// Agreeing without the checkbox is not stored, so the next disclaimer stays open.
		assertFalse(startTour().isFinishing());
	}
}
