/*
 * Records rides with the bike computer against the test clock, feeding GPS fixes through the
 * location shadow and checking the live tracking fragment, the totals on the main screen and the
 * stored tracks. Opening the bike computer binds a hosted TrackingService; start adds the
 * "tracking_fragment" and stop or a confirmed back press removes it. Further tests cover reopening
 * a ride from its notification, a recreated screen, dropping short rides, a city's trial distance
 * and GPS being off.
 */
package org.tallemex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.data.TrackingHelper;
import org.tallemex.data.model.City;

/** Job: record a ride with the bike computer. */
@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper", "org.tallemex.TrackingFragment" })
public class BikeComputerTest extends AppTestBase {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// Only valid while a ride runs, since stopping removes the fragment and findFragmentByTag then
	// returns null.
	static View tracking(BikeComputerActivity bc) {
		return bc.getSupportFragmentManager().findFragmentByTag("tracking_fragment").getView();
	}

	// The one-second idle lets the click's fragment transaction and delayed steps run before the
	// test looks for the tracking view.
	static void start(BikeComputerActivity bc) {
		bc.findViewById(R.id.bikeStartButton).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
	}

	@Test
	public void rideShowsSpeedDistanceAndTimeAndIsAddedToTheTotals() throws Exception {
		BikeComputerActivity bc = openBikeComputer();
		assertEquals("0 m", text(bc.getWindow().getDecorView(), R.id.bikeDistance));
		start(bc);
		View live = tracking(bc);
		assertFalse(bc.findViewById(R.id.bikeStartButton).isClickable());
		// 21 fixes 10 m apart give 20 gaps, or 200 m, and each fix reports 5 m/s, which is 18
		// km/h.
		ride(21, 10, 5);
		assertEquals("18", text(live, R.id.speedTextBig));
		assertEquals("", text(live, R.id.speedTextLarge));
		assertEquals("200 m", text(live, R.id.distanceText));
		assertEquals("00:01:44", text(live, R.id.timeText));
		// While a ride runs, the window must keep the screen on.
		assertTrue((bc.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// the ride's notification opens the running ride again
		NotificationManager nm = (NotificationManager) bc.getSystemService(Context.NOTIFICATION_SERVICE);
		// A second activity is built from the intent saved in the notification's content
		// PendingIntent, and it has to show the same running ride.
		BikeComputerActivity again = Robolectric.buildActivity(BikeComputerActivity.class,
				shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertEquals("200 m", text(tracking(again), R.id.distanceText));
		assertFalse(again.findViewById(R.id.bikeStartButton).isClickable());
		live.findViewById(R.id.bikeStopButton).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertNull(bc.getSupportFragmentManager().findFragmentByTag("tracking_fragment"));
		assertTrue(bc.findViewById(R.id.bikeStartButton).isClickable());
		View totals = bc.getWindow().getDecorView();
		// 200 m in the 1:44 shown above is about 1.92 m/s, roughly 6.9 km/h, which the totals show
		// as 7.
		assertEquals("200 m|7 km/h|1 min", text(totals, R.id.bikeDistance) + "|" + text(totals, R.id.bikeSpeed) + "|" + text(totals, R.id.bikeTime));
		assertEquals(1, new TrackingHelper(bc).getAllTracks().size());
	}

	@Test
	public void aSpeedJustUnderAWholeNumberShowsThatWholeNumber() throws Exception {
		BikeComputerActivity bc = openBikeComputer();
		start(bc);
		ride(3, 10, 5);
		// The first three fixes sit at 0, 10 and 20 m, so this one continues the line at 30 m;
		// 5.55 m/s × 3.6 = 19.98 km/h.
		simulateFix(51.5 + 30 / 111195.0, -0.12, 5.55f); // 19.98 km/h
		ShadowLooper.idleMainLooper(1, SECONDS);
		// The speed is rounded to 20, not cut down to 19.
		assertEquals("20", text(tracking(bc), R.id.speedTextBig));
		assertEquals("", text(tracking(bc), R.id.speedTextLarge));
	}

	@Test
	public void afterARotationBackStillAsksToStopTheRide() throws Exception {
		// A controller is needed so recreate can rebuild the screen as a rotation would, and it
		// reuses the intent of the bike computer that openBikeComputer opened.
		ActivityController<BikeComputerActivity> screen = Robolectric.buildActivity(BikeComputerActivity.class, openBikeComputer().getIntent()).setup();
		start(screen.get());
		ride(21, 10, 5);
		BikeComputerActivity turned = screen.recreate().get();
		ShadowLooper.idleMainLooper(1, SECONDS);
		// Back does not finish the recreated screen; it shows a confirmation whose positive button
		// ends and saves the ride.
		turned.onBackPressed();
		assertFalse(turned.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertNull(turned.getSupportFragmentManager().findFragmentByTag("tracking_fragment"));
		assertEquals(1, new TrackingHelper(turned).getAllTracks().size());
	}

	/** Something the ride screen keeps; the fragment's own cleanup at destroy clears it. */
	public static class Kept extends ViewModel {
		/**
		 * Set only by onCleared, so it shows whether the fragment's ViewModelStore was cleared.
		 */
		boolean cleared;

		@Override
		protected void onCleared() {
			cleared = true;
		}
	}

	@Test
	public void aStoppedRideClearsWhatItsScreenKept() throws Exception {
		BikeComputerActivity bc = openBikeComputer();
		start(bc);
		// Scoped to the tracking fragment, so this ViewModel is cleared only when that fragment is
		// destroyed for good.
		Kept kept = new ViewModelProvider(bc.getSupportFragmentManager().findFragmentByTag("tracking_fragment"),
				new ViewModelProvider.NewInstanceFactory()).get(Kept.class);
		tracking(bc).findViewById(R.id.bikeStopButton).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertTrue(kept.cleared);
	}

	@Test
	public void rideInACityOnItsTrialCountsTowardTheTrial() throws Exception {
		City madrid = installCity("es-madrid");
		// This puts Madrid into its cycle-to-free trial before the ride, so the ride's distance is
		// credited to it.
		BCGApp.getCycleToFree().initCycleToFreeMode(madrid);
		recordRide(openBikeComputer(), 21, 10, 5);
		// 20 gaps of 10 m make 200 m of covered distance.
		assertEquals(200, BCGApp.getCycleToFree().getCycleToFreeCoveredDistance(madrid));
	}

	@Test
	public void ridesUnder100MetresOr60SecondsAreDroppedWithAMessage() throws Exception {
		BikeComputerActivity bc = openBikeComputer();
		// 15 fixes 5 m apart cover only 70 m, under the 100 m limit.
		recordRide(bc, 15, 5, 5);
		assertEquals(bc.getString(R.string.track_too_short_not_saved), ShadowToast.getTextOfLatestToast());
		start(bc);
		// 10 gaps of 20 m cover 200 m, but eleven five-second steps last only about 55 s, under
		// the 60 s limit.
		ride(11, 20, 5);
		bc.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bc.getString(R.string.end_tracking), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
		// One toast for each dropped ride.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(new TrackingHelper(bc).getAllTracks().isEmpty());
		assertEquals("0 m", text(bc.getWindow().getDecorView(), R.id.bikeDistance));
	}

	@Test
	public void withGpsOffTheRideOffersTheLocationSettings() throws Exception {
		LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off before the screen opens, so starting a ride finds it disabled.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		BikeComputerActivity bc = openBikeComputer();
		start(bc);
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bc.getString(R.string.gps_disabled), shadowOf(gps).getTitle());
		// The positive button opens the system location settings and leaves the ride's fragment in
		// place.
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(bc).getNextStartedActivity().getAction());
		assertNotNull(bc.getSupportFragmentManager().findFragmentByTag("tracking_fragment"));
		tracking(bc).findViewById(R.id.bikeStopButton).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
		start(bc);
		// The negative button of the same dialog ends the ride and makes start clickable again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertNull(bc.getSupportFragmentManager().findFragmentByTag("tracking_fragment"));
		assertTrue(bc.findViewById(R.id.bikeStartButton).isClickable());
	}
}
