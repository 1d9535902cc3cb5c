package org.tallemex.service;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.map.SKMapViewHolder;

import org.bikenatureguide.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.DisclaimerActivity;
import org.tallemex.LoadingActivity;
import org.tallemex.data.Settings;
import org.tallemex.data.TrackingHelper;
import org.tallemex.skobbler.MapRoutingActivity;
import org.tallemex.skobbler.NavigatorActivity;

/** Job: the ride is recorded during navigation when tracking is on, described by its route. */
@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper" })
public class NavigationTrackingTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Map tap for a destination, route, disclaimer, loading, start; the host runs the NavigationService the app binds. */
	NavigatorActivity navigate() throws Exception {
		installCity("gb-london");
		launch().findViewById(R.id.mapNaviButton).performClick();
		MapRoutingActivity map = started(MapRoutingActivity.class);
		gpsFix(51.5, -0.12);
		View surface = ((SKMapViewHolder) map.findViewById(R.id.mapViewHolder)).getMapSurfaceView();
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 2, surface.getHeight() / 2 - 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, surface.getWidth() / 2, surface.getHeight() / 2 - 100, 0));
		ShadowLooper.idleMainLooper(400, MILLISECONDS);
		map.findViewById(R.id.calculateRouteButton).performClick();
		started(DisclaimerActivity.class).performAgree(null);
		Intent run = new Intent(app, NavigationService.class).setAction(Intent.ACTION_RUN), view = new Intent(run).setAction(Intent.ACTION_VIEW);
		NavigationService service = Robolectric.buildService(NavigationService.class, run).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(run, run.getComponent(), service.onBind(run.putExtra("dbPath", BCGApp.getDBDirectory())));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(view, view.getComponent(), service.onBind(view));
		started(LoadingActivity.class);
		NavigatorActivity nav = started(NavigatorActivity.class);
		nav.findViewById(R.id.navigator_start).performClick();
		ShadowLooper.idleMainLooper();
		return nav;
	}

	static void endNavigation(NavigatorActivity nav) {
		nav.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theRideIsRecordedWithTheRouteAsItsDescriptionAndSentWithIt() throws Exception {
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		BCGApp.getSettings().setUploadUsingWifi(false);
		NavigatorActivity nav = navigate();
		ride(21, 10, 5);
		endNavigation(nav);
		JSONObject desc = new JSONObject(new TrackingHelper(app).getAllTracks().get(0).desc);
		assertEquals("LOAD_POINTS", desc.getString("type"));
		assertEquals("gb-london", desc.getString("city"));
		waitUntil(() -> !BCGApp.getTrackingUploadService().getCurrentState().contains("progress"));
		JSONObject sent = calls("track.send").get(0);
		assertEquals(BCGApp.getInstallationIdForTrackUpload(), sent.getString("uuid"));
		assertEquals("gb-london", sent.getString("city"));
		assertEquals("LOAD_POINTS", sent.getString("track_type"));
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
		assertEquals(app.getString(R.string.track_too_short_not_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(new TrackingHelper(app).getAllTracks().isEmpty());
	}

	@Test
	public void withTrackingOffNavigationRecordsNothing() throws Exception {
		NavigatorActivity nav = navigate();
		ride(21, 10, 5);
		endNavigation(nav);
		assertTrue(new TrackingHelper(app).getAllTracks().isEmpty());
	}
}
