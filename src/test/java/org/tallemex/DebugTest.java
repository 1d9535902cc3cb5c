/*
 * Tests the developer features: a two-finger touch that opens hidden settings, the debug panel's
 * buttons for sharing, uploading and copying recorded tracks, and the crash report sent in debug
 * mode. The debug flags are static fields of App, and switching them on installs a new uncaught
 * exception handler on the thread. The Before and After methods therefore keep and restore that
 * handler and reset all four flags, so later tests don't run in debug mode. Tracks are recorded
 * through TrackingHelper as three fixes in London and checked in the stub server's track table.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.data.API;
import org.tallemex.data.TrackingHelper;
import org.tallemex.kraken.model.TrackingToken;
import org.tallemex.stubs.server.ReplacementServer.Request;
import org.tallemex.util.App;
import org.bikenatureguide.R;

/** Hidden developer settings, the debug panel's tracking tools and the crash report. */
public class DebugTest extends AppTestBase {
	/**
	 * The thread's handler from before the test, put back after it.
	 */
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void keepHandler() {
		handler = Thread.currentThread().getUncaughtExceptionHandler();
	}

	@After
	public void leaveDebugMode() {
		App.DEBUG = App.DEBUGAPI = App.AGILE_MODE = App.PRESENTATION_MODE = false;
		Thread.currentThread().setUncaughtExceptionHandler(handler);
	}

	/** First finger in the top-left corner, the second at x, near the top. */
	private static void twoFingers(MainActivity main, float x) {
		// Positions are in dp scaled to pixels, so the first finger lands on the same spot at any
		// screen density.
		float dp = main.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// The first finger touches down alone; the second event then carries both pointers, the
		// new one with id 1 at x and at the same height.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10 * dp, 50 * dp, 0));
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10 * dp;
		at[0].y = at[1].y = 50 * dp;
		at[1].x = x;
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, 261, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void recordTrack(MainActivity main) {
		TrackingHelper tracks = new TrackingHelper(main);
		TrackingToken token = tracks.startTracking(true, "{\"city\":\"gb-london\"}");
		// Each fix is 0.0005 degrees of latitude further north, so the three fixes span 0.001
		// degrees.
		for (int i = 0; i < 3; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(51.50 + i * 0.0005);
			fix.setLongitude(-0.12);
			tracks.addLocation(token, fix, 0);
		}
		tracks.stopTracking(token);
	}

	@Test
	public void hiddenSettingsSwitchDebugModes() throws Exception {
		MainActivity main = launch();
		// A second finger 5 pixels from the right edge opens the hidden settings dialog.
		twoFingers(main, main.getResources().getDisplayMetrics().widthPixels - 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hidden settings", shadowOf(dialog).getTitle());
		ViewGroup boxes = (ViewGroup) shadowOf(dialog).getView();
		// Clicks every checkbox in the dialog, turning on all four modes.
		for (int i = 0; i < boxes.getChildCount(); i++)
			boxes.getChildAt(i).performClick();
		// Clears the server URL property while the settings are saved, so the app takes the beta
		// API address; it is set again right after.
		String url = System.clearProperty("server.url");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		System.setProperty("server.url", url);
		assertEquals("true true true true", App.DEBUG + " " + App.DEBUGAPI + " " + App.AGILE_MODE + " " + App.PRESENTATION_MODE);
		// The API's address is a private field, read by reflection.
		Field apiUrl = org.tallemex.kraken.API.class.getDeclaredField("apiURL");
		apiUrl.setAccessible(true);
		assertEquals(API.BETA_API_URL_JSONRPC, apiUrl.get(BCGApp.getAPI()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.debug_text).getVisibility());
		// Debug mode installs the crash reporting handler on this thread.
		assertTrue(Thread.currentThread().getUncaughtExceptionHandler() instanceof App.PhoneHomeExceptionHandler);
		// the next start of the app is in debug mode again
		App.DEBUG = false;
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(App.DEBUG);
		assertEquals(View.VISIBLE, launch().findViewById(R.id.debug_text).getVisibility());
	}

	@Test
	public void secondFingerElsewhereOpensNothing() {
		MainActivity main = launch();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A second finger at half the width opens no dialog, so the latest dialog is unchanged.
		twoFingers(main, main.getResources().getDisplayMetrics().widthPixels / 2);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void debugPanelSharesAndUploadsTracks() throws Exception {
		installCity("gb-london");
		BCGApp.setDebugModePersistent(true);
		MainActivity main = launch();
		recordTrack(main);
		View panel = main.findViewById(R.id.debug_text);
		tap(panel, "Share tracks");
		// Share tracks sends one track.send call; Share all tracks sends one more, two in all.
		waitUntil(() -> server.requests("/api/103/jsonrpc/").stream().anyMatch(r -> r.body().contains("track.send")));
		tap(panel, "Share all tracks");
		waitUntil(() -> server.requests("/api/103/jsonrpc/").stream().filter(r -> r.body().contains("track.send")).count() == 2);
		List<Object[]> sent = server.query("SELECT device, cccode, distance FROM track");
		assertEquals(2, sent.size());
		assertEquals(BCGApp.getInstallationId(), sent.get(0)[0]);
		assertEquals("gb-london", sent.get(0)[1]);
		// Two steps of 0.0005 degrees of latitude, about 55.6 metres each, give the 111 metres
		// stored.
		assertEquals(111, ((Number) sent.get(0)[2]).intValue());
		// upload now: with recording on and any connection allowed
		recordTrack(main);
		BCGApp.getSettings().setTrackingSetting("pseudonymous");
		BCGApp.getSettings().setUploadUsingWifi(false);
		tap(panel, "Upload tracks");
		// A third send shows that the newly recorded track went up.
		waitUntil(() -> server.requests("/api/103/jsonrpc/").stream().filter(r -> r.body().contains("track.send")).count() == 3);
	}

	@Test
	public void debugPanelCopiesTrackingDatabase() throws Exception {
		BCGApp.setDebugModePersistent(true);
		MainActivity main = launch();
		View panel = main.findViewById(R.id.debug_text);
		tap(panel, "Copy tracks from SD");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Before any export, the import finds no file and says so in a toast naming the folder.
		assertEquals("No file found matching all*.track.sqlite in " + main.getExternalFilesDir(null), ShadowToast.getTextOfLatestToast());
		recordTrack(main);
		tap(panel, "Copy tracks to SD");
		waitUntil(() -> logged("created "));
		File dir = main.getExternalFilesDir(null);
		// Exactly one all*.track.sqlite file is in the app's external files folder.
		assertEquals(1, dir.list((d, name) -> name.startsWith("all") && name.endsWith(".track.sqlite")).length);
		recordTrack(main);
		// A track recorded after the export makes two locally; importing replaces the database
		// with the exported one, which leaves one.
		assertEquals(2, new TrackingHelper(main).getAllTracks().size());
		tap(panel, "Copy tracks from SD");
		waitUntil(() -> logged("copied from "));
		assertEquals(1, new TrackingHelper(main).getAllTracks().size());
	}

	/** The copy tasks log when their copy is whole. */
	private static boolean logged(String start) {
		return ShadowLog.getLogsForTag("BCGApp").stream().anyMatch(l -> l.msg.startsWith(start));
	}

	@Test
	public void crashInDebugModeIsReported() throws Exception {
		// Debug mode is saved, so the launches start in it and install the crash handler.
		BCGApp.setDebugModePersistent(true);
		launch();
		launch();
		Thread main = Thread.currentThread();
		// Calls the installed handler directly instead of throwing, so the test thread goes on and
		// can read the report.
		main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
		List<Request> reports = server.requests("/exception.php");
		// Exactly one report reaches the server, even after two launches.
		assertEquals(1, reports.size());
		// The body is form-encoded; decoding it gives the thread name, the exception with its
		// stack starting in this test, and device info with the installation id.
		String body = java.net.URLDecoder.decode(reports.get(0).body(), "UTF-8");
		assertTrue(body, body.startsWith("thread=" + main.getName() + "&exception=java.lang.IllegalStateException: boom\n\tat org.tallemex.DebugTest"));
		assertTrue(body, body.contains("&info=Model: robolectric\nInstallation ID: " + BCGApp.getInstallationId() + "\nBCG Version: 2.3.0"));
	}
}
