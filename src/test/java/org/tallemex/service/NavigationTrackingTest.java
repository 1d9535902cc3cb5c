/*
 * Starts navigation from the start screen and checks what the tracking setting makes it record.
 * navigate installs London, opens the map, taps a destination, calculates the route, agrees to the
 * disclaimer and starts the navigator, hosting the NavigationService along the way. ui and act
 * hand each step to the main looper running on its own thread, with pass between steps. ride feeds
 * 21 GPS fixes and endNavigation presses back and confirms. The tests check the stored track
 * description and the track.send payload, that ending at once keeps no ride, that tracking off
 * records nothing, and scheduling a stop as soon as the routing wrapper is built.
 */
package org.tallemex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.map.SKMapViewHolder;

import org.bikenatureguide.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.DisclaimerActivity;
import org.tallemex.LoadingActivity;
import org.tallemex.data.Settings;
import org.tallemex.data.TrackingHelper;
import org.tallemex.skobbler.MapRoutingActivity;
import org.tallemex.skobbler.NavigatorActivity;

/** Job: the ride is recorded during navigation when tracking is on, described by its route. The navigator zooms with
 *  nested main loops, so the main looper runs on its own thread (see AppTestBase.ui) and the recording on the test clock. */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper" })
public class NavigationTrackingTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Map tap for a destination, route, disclaimer, loading, start; the host runs the NavigationService the app binds. */
	NavigatorActivity navigate() throws Exception {
		MapRoutingActivity map = ui(() -> {
			installCity("gb-london");
			launch().findViewById(R.id.mapNaviButton).performClick();
			return started(MapRoutingActivity.class);
		});
		act(() -> {
			gpsFix(51.5, -0.12);
			View surface = ((SKMapViewHolder) map.findViewById(R.id.mapViewHolder)).getMapSurfaceView();
			long t = SystemClock.uptimeMillis();
			// A tap 100 px above the centre of the map surface picks the destination: a down event
			// and an up event 10 ms later at the same point.
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 2, surface.getHeight() / 2 - 100, 0));
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, surface.getWidth() / 2, surface.getHeight() / 2 - 100, 0));
		});
		pass(400);
		NavigatorActivity nav = ui(() -> {
			map.findViewById(R.id.calculateRouteButton).performClick();
			started(DisclaimerActivity.class).performAgree(null);
			// The service must be hosted before the loading screen, since the app binds it on the
			// way to the navigator.
			hostNavigationService();
			started(LoadingActivity.class);
			return started(NavigatorActivity.class);
		});
		act(() -> nav.findViewById(R.id.navigator_start).performClick());
		pass(500);
		return nav;
	}

	/** AppTestBase.ride(21, 10, 5), each fix handed to the running main looper. */
	static void ride() throws Exception {
		for (int i = 0; i < 21; i++) {
			// One degree of latitude is about 111195 m, so each step moves 10 m north; fix 20 lies
			// at 51.5 + 200/111195 degrees.
			double lat = 51.5 + i * 10 / 111195.0;
			act(() -> {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(lat);
				fix.setLongitude(-0.12);
				fix.setAccuracy(5);
				fix.setSpeed(5);
				// Each fix is stamped with the current elapsed-realtime clock, so fixes 5000 ms
				// apart carry times 5 s apart.
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			});
			pass(5000);
		}
	}

	static void endNavigation(NavigatorActivity nav) throws Exception {
		act(() -> nav.onBackPressed());
		// Confirms the end-of-navigation dialog that the back press opens.
		act(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		pass(500);
	}

	@Test
	public void theRideIsRecordedWithTheRouteAsItsDescriptionAndSentWithIt() throws Exception {
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		BCGApp.getSettings().setUploadUsingWifi(false);
		NavigatorActivity nav = navigate();
		ride();
		endNavigation(nav);
		// The track's desc field holds JSON describing the route.
		JSONObject desc = new JSONObject(new TrackingHelper(app).getAllTracks().get(0).desc);
		assertEquals("LOAD_POINTS", desc.getString("type"));
		assertEquals("gb-london", desc.getString("city"));
		until(() -> !calls("track.send").isEmpty() && !BCGApp.getTrackingUploadService().getCurrentState().contains("progress"));
		JSONObject sent = calls("track.send").get(0);
		assertEquals(BCGApp.getInstallationIdForTrackUpload(), sent.getString("uuid"));
		assertEquals("gb-london", sent.getString("city"));
		assertEquals("LOAD_POINTS", sent.getString("track_type"));
		// The first endpoint is the start position set by gpsFix; there are two endpoints in all.
		assertEquals("[51.5,-0.12]", sent.getJSONArray("endpoints").getJSONArray(0).toString());
		assertEquals(2, sent.getJSONArray("endpoints").length());
		assertEquals(desc.getInt("bike_profile"), sent.getInt("bike_profile"));
		assertEquals(desc.getInt("routing_profile"), sent.getInt("routing_profile"));
		assertFalse(sent.getBoolean("with_pois"));
	}

	@Test
	public void navigationEndedAtOnceKeepsNoRideAndSaysSo() throws Exception {
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		endNavigation(navigate());
		// Without any fixes the ride is too short, so nothing is stored and a toast says so.
		assertEquals(app.getString(R.string.track_too_short_not_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(new TrackingHelper(app).getAllTracks().isEmpty());
	}

	@Test
	public void withTrackingOffNavigationRecordsNothing() throws Exception {
		NavigatorActivity nav = navigate();
		ride();
		endNavigation(nav);
		assertTrue(new TrackingHelper(app).getAllTracks().isEmpty());
	}

	@Test
	public void anOperationScheduledAsSoonAsTheRoutingIsBuiltIsTaken() throws Exception {
		// Each of the 20 rounds builds a new wrapper and schedules a stop at once; the test passes
		// if no round throws.
		for (int i = 0; i < 20; i++)
			act(() -> new RoutingWrapper(BCGApp.getDBDirectory()).scheduleRoutingOperation(RoutingOperation.stopOperation()));
	}
}
