/*
 * Drives NavigatorActivity through whole rides and its side jobs. open installs the city, binds
 * the navigation service and keeps its DisplayServiceInterface, and answers the speech engine's
 * init. It then runs LoadingActivity on the route intent and builds the navigator from the intent
 * that activity starts. Tests feed positions with fix and ride; the lat and lon fields make each
 * ride go on from where the last one ended. Screen steps go through act or ui and the clock moves
 * through pass. Checks read shown text, spoken text, map bearing and zoom, window brightness, the
 * wake lock, audio volume and the service's route.
 */
package org.tallemex.skobbler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.LoadingActivity;
import org.tallemex.billing.CycleToFree;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.service.DisplayServiceInterface;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.stubs.store.BillingService;
import org.tallemex.util.App;
import org.tallemex.util.Compass;

/**
 * Jobs: navigate, the map controls, the route back to the start, demo and debug driving, spoken
 * instructions during a call. The main looper runs on its own thread as on a phone, the test hands it
 * each step and lets the test clock run (the dimmer on that clock too).
 */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = "org.tallemex.skobbler.ScreenDimmer")
public class NavigationTest extends AppTestBase {
	/**
	 * M is degrees of latitude per metre, since 111195 m is one degree on a sphere of radius 6371
	 * km. East offsets are further divided by cos(LAT), about 0.6225, because a degree of
	 * longitude there is that much shorter.
	 */
	private static final double LAT = 51.5010, LON = -0.1250, M = 1 / 111195.0;
	private NavigatorActivity nav;
	private ActivityController<NavigatorActivity> navigator;
	private City city;
	private DisplayServiceInterface display;
	private TextToSpeech tts;
	/**
	 * The last position, from which the next ride starts.
	 */
	private double lat, lon;

	/** A GPS fix at 5 m/s, then two seconds pass. */
	private void fix(double lat, double lon) throws Exception {
		this.lat = lat;
		this.lon = lon;
		act(() -> simulateFix(lat, lon, 5));
		// With positions 10 m apart and 2 s between them, a ride moves at the 5 m/s each position
		// reports.
		pass(2000);
	}

	/** Rides metres north and east from the last fix, a fix every 10 m. */
	private void ride(double north, double east) throws Exception {
		// One position per 10 m, rounded up: ride(150, 0) gives 15 steps, and ride(-333, 28)
		// covers about 334.2 m and so gives 34.
		int steps = (int) Math.ceil(Math.hypot(north, east) / 10);
		// Copies the start, since each step overwrites lat and lon; reading them inside the loop
		// would add each offset to an already moved point.
		double la = lat, lo = lon;
		for (int i = 1; i <= steps; i++)
			fix(la + north * M * i / steps, lo + east * M / Math.cos(Math.toRadians(LAT)) * i / steps);
	}

	private static GeoPoint at(double north, double east) {
		// Offsets are taken from the fixed LAT and LON, not from the last position, and truncated
		// to int after scaling by 1e7. For example, at(330, 0) lies about 0.00297 degrees north of
		// LAT.
		return new GeoPoint((int) ((LAT + north * M) * 1e7), (int) ((LON + east * M / Math.cos(Math.toRadians(LAT))) * 1e7));
	}

	/** The disclaimer hands the route to LoadingActivity; the host runs the service; the navigator opens. */
	private NavigatorActivity open(String city, Intent route) throws Exception {
		// The whole setup runs in one ui call, so the city, the service binding and the speech
		// answer are all in place before LoadingActivity is built.
		LoadingActivity loading = ui(() -> {
			City c = this.city = installCity(city);
			// Kept so tests can read the route, the remaining distance and the navigation state
			// straight from the service.
			display = (DisplayServiceInterface) hostNavigationService().onBind(new Intent(Intent.ACTION_VIEW));
			tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			// The init listener is answered by hand with SUCCESS, so the voice is ready before the
			// navigator speaks.
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			// The city is added as the "city" extra to the caller's own intent.
			return Robolectric.buildActivity(LoadingActivity.class, route.putExtra("city", c)).setup().get();
		});
		// Peek leaves the started intent queued, so getNextStartedActivity below still finds it.
		until(() -> shadowOf(loading).peekNextStartedActivity() != null);
		// The controller is kept for the tests that pause, stop and destroy the navigator.
		return nav = ui(() -> (navigator = Robolectric.buildActivity(NavigatorActivity.class, shadowOf(loading).getNextStartedActivity())).setup().get());
	}

	private static Intent points(GeoPoint... points) {
		return new Intent().putExtra("points", new ArrayList<GeoPoint>(Arrays.asList(points)));
	}

	private String text(int id) throws Exception {
		// Gives null for a view that is not shown, which lets a test assert that the view is
		// hidden.
		return ui(() -> nav.findViewById(id).isShown() ? ((TextView) nav.findViewById(id)).getText().toString() : null);
	}

	private void tap(int id) throws Exception {
		act(() -> nav.findViewById(id).performClick());
		pass(500);
	}

	private String spoken() {
		// This is the list's toString, as "[a, b]", so endsWith(... + "]") checks the last
		// utterance.
		return shadowOf(tts).getSpokenTextList().toString();
	}

	private SKMapSurfaceView map() {
		return ((SKMapViewHolder) nav.findViewById(R.id.mapViewHolder)).getMapSurfaceView();
	}

	private void answer(AlertDialog dialog, int button) throws Exception {
		act(() -> dialog.getButton(button).performClick());
		pass(100);
	}

	@Test
	public void aRouteIsNavigatedWithTurnsVoiceHeightProfileReroutingAndItsEnd() throws Exception {
		// The route goes north 330 m, then east 280 m, with a right turn at the corner.
		open("gb-london", points(at(0, 0), at(330, 0), at(330, 280)));
		// A position 0.1 degrees north is about 11 km away, outside the city, so the start button
		// must stay hidden.
		fix(LAT + 0.1, LON);
		assertEquals(nav.getString(R.string.outside_city_bounds), text(R.id.navigator_infotext));
		assertNull(text(R.id.navigator_start));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(150, 0);
		// After 150 m north, about 180 m remain to the turn, shown as 200 m, and about 460 m to
		// the end, shown as 450 m.
		assertEquals("200 m", text(R.id.navigator_info));
		assertEquals(4, ui(() -> ((android.widget.ImageView) nav.findViewById(R.id.navigator_info_image)).getDrawable().getLevel()).intValue());
		assertEquals("450 m (1 min)", text(R.id.navigator_remaining_distance));
		assertTrue(spoken(), spoken().contains("In 200 metres, turn right"));
		assertTrue(ui(() -> nav.findViewById(R.id.navigator_heightprofile).getVisibility() == View.VISIBLE && !((org.tallemex.gui.HeightProfileView) nav.findViewById(R.id.navigator_heightprofile)).isEmpty()));
		// Riding 100 m west leaves the route. The new route must start within 20 units of latitude
		// of the point reached, and further west than at(150, -50).
		ride(0, -100);
		GeoPoint off = ui(() -> display.getRoute().get(0));
		assertEquals(at(150, -100).lat, off.lat, 20);
		assertTrue(off.lon < at(150, -50).lon);
		// The diagonal leads back to the corner at(330, 0), then east to the destination at(330,
		// 280).
		ride(180, 100);
		ride(0, 280);
		assertEquals(nav.getString(R.string.reached_destination), text(R.id.navigator_infotext));
		// The last spoken text must be the end-of-route message.
		assertTrue(spoken(), spoken().endsWith(nav.getString(R.string.tts_end_of_route_reached) + "]"));
	}

	@Test
	public void aCityWhoseTrialIsUsedUpIsLockedWithThePurchasePromptUntilBought() throws Exception {
		try {
			open("es-madrid", points(new GeoPoint(404180000, -37143000), new GeoPoint(404155000, -37074000)));
			act(() -> {
				BCGApp.getCycleToFree().initCycleToFreeMode(city);
				// Setting the covered distance to the full allowance uses up the trial before the
				// start is tapped.
				BCGApp.getCycleToFree().setCycleToFreeCoveredDistance(city, CycleToFree.TRIAL_ALLOWANCE_METERS);
			});
			fix(40.4180, -3.7143);
			tap(R.id.navigator_start);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(nav.getString(R.string.purchase_trial_over, "Madrid", "50 km"), shadowOf(prompt).getMessage().toString());
			assertEquals("Buy for 4.99 €", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			// With the billing stub's paid flag off, buying ends in the not-supported message.
			answer(prompt, DialogInterface.BUTTON_POSITIVE);
			assertEquals(nav.getString(R.string.purchase_not_supported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// This is a static flag on the billing stub; the finally block turns it off again so
			// other tests see an unpaid store.
			BillingService.paid = true;
			fix(40.4180, -3.7143);
			tap(R.id.navigator_start);
			answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			Intent store = shadowOf(nav).getNextStartedActivity();
			// The store's result names the city's SKU, which must unlock the start.
			act(() -> shadowOf(nav).receiveResult(store, android.app.Activity.RESULT_OK, new Intent().putExtra("sku", "es-madrid")));
			tap(R.id.navigator_start);
			ride(0, 100);
			assertEquals("550 m", text(R.id.navigator_info));
		} finally {
			BillingService.paid = false;
		}
	}

	/** Touches on the map as a finger gives them: a drag of 300 px, or a press held for a second. */
	private void touch(float x, float y, float dragY, long hold) throws Exception {
		long t = SystemClock.uptimeMillis();
		// a drag moves in the same step as it goes down: frames between steps move the clock on to a long press
		act(() -> {
			map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// Three moves of dragY / 3 each, as y + 100, + 200 and + 300 for a drag of 300; there
			// are none when dragY is 0.
			for (int i = 1; i <= 3 && dragY != 0; i++)
				map().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dragY * i / 3, 0));
		});
		// The hold is 0 for taps and drags and 1000 ms for a long press.
		pass(hold);
		// UP comes at the drag's end point, with an event time after the hold.
		act(() -> map().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dragY, 0)));
		pass(500);
	}

	private float brightness() throws Exception {
		return ui(() -> nav.getWindow().getAttributes().screenBrightness);
	}

	@Test
	public void theMapControlsFollowTurnTheCompassShowTheProfileAndDimByTheSetting() throws Exception {
		open("gb-london", points(at(0, 0), at(0, 1000)));
		tap(R.id.navigator_compass_button);
		assertEquals(View.GONE, nav.findViewById(R.id.navigator_compass_button).getVisibility());
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(0, 20);
		// -270 degrees is the same heading as 90, east, the way being ridden. One compass tap
		// gives 0, and a second brings the heading back.
		assertEquals(-270, map().getMapBearing(), 1);
		tap(R.id.navigator_compass_button);
		ride(0, 10);
		assertEquals(0, map().getMapBearing(), 0);
		tap(R.id.navigator_compass_button);
		ride(0, 10);
		assertEquals(-270, map().getMapBearing(), 1);
		// A 300 px drag leaves following and shows the button that returns to navigation.
		touch(160, 100, 300, 0);
		assertEquals(View.VISIBLE, nav.findViewById(R.id.backToNavigation).getVisibility());
		tap(R.id.backToNavigation);
		assertEquals(View.GONE, nav.findViewById(R.id.backToNavigation).getVisibility());
		act(() -> ((android.view.ViewGroup) nav.findViewById(R.id.navigator_heightprofile_container)).getChildAt(0).performClick());
		// the fade steps a frame at a time, as many as each step of the clock brings
		for (int i = 0; i < 50 && ui(() -> nav.findViewById(R.id.navigator_heightprofile).getVisibility()) != View.GONE; i++)
			pass(100);
		assertEquals(View.GONE, nav.findViewById(R.id.navigator_heightprofile).getVisibility());
		act(() -> ((android.view.ViewGroup) nav.findViewById(R.id.navigator_heightprofile_container)).getChildAt(0).performClick());
		pass(1000);
		assertEquals(View.VISIBLE, nav.findViewById(R.id.navigator_heightprofile).getVisibility());
		ride(0, 50);
		pass(4000);
		// 4 s after riding, the default setting dims the screen to 1/255. A touch restores -1, the
		// window value that follows the system brightness.
		assertEquals(1f / 255, brightness(), 0);
		touch(160, 100, 0, 0);
		assertEquals(-1f, brightness(), 0);
	}

	/** Main loops running on the main thread, counted in its stack. */
	private static long loops() {
		return Arrays.stream(Thread.currentThread().getStackTrace()).filter(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop")).count();
	}

	@Test
	public void theNavigationZoomStepsToItsTargetAndStaysThereWhenFollowingResumes() throws Exception {
		open("gb-london", points(at(0, 0), at(0, 1000)));
		// Counted inside ui, on the main thread, as a baseline.
		long loops = ui(() -> loops());
		// Starting far out at zoom 10 means the ride must step the zoom up past 12.
		act(() -> map().setZoom(10));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(0, 30);
		float zoom = map().getZoomLevel();
		assertTrue(zoom + "", zoom > 12);
		// An unchanged count means the zoom steps did not run a nested Looper.loop on the main
		// thread.
		assertEquals(loops, ui(() -> loops()).longValue());
		// Three drags and returns to navigation, each with a short ride, must leave the zoom where
		// it settled.
		for (int i = 0; i < 3; i++) {
			touch(160, 100, 300, 0);
			tap(R.id.backToNavigation);
			ride(0, 10);
		}
		assertEquals(zoom, map().getZoomLevel(), 0);
	}

	@Test
	public void endingTheRideRightAfterTheScreenWakesReleasesTheWakeLock() throws Exception {
		// With screen-off dimming the brightness drops to 0 rather than 1/255.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_autodim", "turnscreenoff").commit();
		open("gb-london", points(at(0, 0), at(0, 1000)));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(0, 50);
		pass(4000);
		assertEquals(0f, brightness(), 0);
		// The wake-up tap and the navigator's destruction run in the same step, yet the wake lock
		// must end released.
		act(() -> {
			nav.onMapSingleTap(new com.skobbler.ngx.map.SKScreenPoint(160, 100));
			navigator.pause().stop().destroy();
		});
		pass(500);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void theScreenStaysLitWhenDimmingIsOff() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_autodim", "off").commit();
		open("gb-london", points(at(0, 0), at(0, 1000)));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(0, 100);
		// This waits 10 s, well past the 4 s after which dimming shows in the other tests, yet the
		// brightness must stay -1.
		pass(10000);
		assertEquals(-1f, brightness(), 0);
	}

	@Test
	public void afterAPoiTourTheRouteLeadsBackToTheStart() throws Exception {
		ArrayList<PoiModel> pois = new ArrayList<PoiModel>(Arrays.asList(new PoiModel(1, "Big Ben", "Clock tower", 1, 515007000, -1246000)));
		// A tour intent carries pois and a start position instead of points.
		open("gb-london", new Intent().putExtra("pois", pois).putExtra("position", at(300, 0)));
		fix(LAT + 300 * M, LON);
		tap(R.id.navigator_start);
		// From 300 m north, going 333 m south and 28 m east ends near 515007000, -1246000, the
		// POI's own coordinates.
		ride(-333, 28);
		assertTrue(spoken(), spoken().contains("Big Ben is ahead."));
		assertEquals(nav.getString(R.string.route_to_start), text(R.id.navigator_start));
		tap(R.id.navigator_start);
		// The route to the start has two points, the second at the tour's start position.
		until(() -> display.getRoute().size() == 2 && display.getRoute().get(1).lat == at(300, 0).lat);
		act(() -> nav.onBackPressed());
		// The negative answer to the back dialog keeps navigating.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ui(() -> display.isNavigationStarted()));
		// Riding back to the start must show the same button again.
		ride(333, -28);
		assertEquals(nav.getString(R.string.route_to_start), text(R.id.navigator_start));
	}

	@Test
	public void presentationModeRidesTheRouteByItselfAndDebugModeSetsThePositionByLongPress() throws Exception {
		// A static switch; the finally block resets it and DEBUG so that later tests run normally.
		App.PRESENTATION_MODE = true;
		try {
			open("gb-london", points(at(0, 0), at(0, 1000)));
			fix(LAT, LON);
			tap(R.id.navigator_automatic_driver);
			pass(6000);
			fix(LAT + 0.001, LON);
			int left = ui(() -> display.getDistanceToEndOfRoute());
			// About 50 to 150 m of the 1000 m route must have been driven automatically in 6 s.
			assertTrue(left + " m left", left < 950 && left > 850);
			tap(R.id.navigator_automatic_driver);
			pass(3000);
			// Switching the driver off must freeze the remaining distance for the next 3 s.
			assertEquals(left, ui(() -> display.getDistanceToEndOfRoute()).intValue());
			touch(160, 50, 0, 1000);
			// Without DEBUG, a long press leaves the route start at at(0, 0).
			assertEquals(at(0, 0).lon, ui(() -> display.getRoute().get(0)).lon);
			App.DEBUG = true;
			GeoPoint pressed = ui(() -> org.tallemex.util.Geom.toLibroutingPoint(map().pointToCoordinate(new com.skobbler.ngx.map.SKScreenPoint(160, 50))));
			touch(160, 50, 0, 1000);
			// With DEBUG, the route start must move to within 100 units, 1e-5 degrees, of the
			// pressed map point.
			until(() -> Math.abs(display.getRoute().get(0).lat - pressed.lat) < 100);
		} finally {
			App.PRESENTATION_MODE = App.DEBUG = false;
		}
	}

	@Test
	public void theAutoRideStopsWhenTheNavigatorCloses() throws Exception {
		App.PRESENTATION_MODE = true;
		try {
			open("gb-london", points(at(0, 0), at(0, 1000)));
			fix(LAT, LON);
			tap(R.id.navigator_automatic_driver);
			pass(3000);
			// After destroy, the remaining distance must not change, so no driving goes on.
			act(() -> navigator.pause().stop().destroy());
			int left = ui(() -> display.getDistanceToEndOfRoute());
			pass(3000);
			assertEquals(left, ui(() -> display.getDistanceToEndOfRoute()).intValue());
		} finally {
			App.PRESENTATION_MODE = App.DEBUG = false;
		}
	}

	@Test
	public void spokenInstructionsAreQuieterDuringACallWhileNavigating() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		open("gb-london", points(at(0, 0), at(0, 1000)));
		act(() -> audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 7, 0));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		int[] volumes = new int[4];
		int i = 0;
		// The states run ringing, idle, off-hook, idle. Only off-hook lowers the notification
		// stream, from 7 to 2, and idle restores it.
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE }) {
			act(() -> shadowOf(phone).setCallState(state));
			volumes[i++] = ui(() -> audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		}
		assertArrayEquals(new int[] { 7, 7, 2, 7 }, volumes);
		act(() -> nav.onBackPressed());
		// The positive answer ends navigation, after which a call must leave the volume at 7.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		act(() -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK));
		assertEquals(7, ui(() -> audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).intValue());
	}

	@Test
	public void aCompassStoppedBeforeItsDelayedStartStaysOff() throws Exception {
		Compass compass = ui(() -> new Compass(RuntimeEnvironment.getApplication()));
		// The compass is stopped in the same step as the delayed start, before its 1000 ms run
		// out, and 2 s later it must still be off.
		act(() -> { compass.startDelayed(true, 1000); compass.stop(); });
		pass(2000);
		assertFalse(ui(compass::isActive));
	}

	/**
	 * The UI runs in German, yet the headset voice must speak English.
	 */
	@Test
	@Config(qualifiers = "de")
	public void aHeadsetPluggedInMidRouteGetsAVoiceInTheSpeechLanguageAndTheEarlierVoiceLetsGoOfTheAudio() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		open("gb-london", points(at(0, 0), at(330, 0), at(330, 280)));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(150, 0);
		// The focus listener of the voice that was speaking before the plug.
		AudioManager.OnAudioFocusChangeListener speaker = shadowOf(audio).getLastAudioFocusRequest().listener;
		// State 1 means a headset was plugged in.
		act(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)));
		pass(100);
		TextToSpeech headset = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotSame(tts, headset);
		act(() -> shadowOf(headset).getOnInitListener().onInit(TextToSpeech.SUCCESS));
		assertEquals("en", shadowOf(headset).getCurrentLanguage().getLanguage());
		// The earlier voice must give up audio focus with the same listener it requested focus
		// with.
		assertSame(speaker, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}
}
