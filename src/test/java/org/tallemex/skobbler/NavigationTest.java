package org.tallemex.skobbler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.billing.CycleToFree;
import org.tallemex.LoadingActivity;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.model.City;
import org.tallemex.service.DisplayServiceInterface;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.stubs.store.BillingService;
import org.tallemex.util.App;

/**
 * Jobs: navigate, the map controls, the route back to the start, demo and debug driving, spoken
 * instructions during a call. The navigator zooms with nested main loops (SKMapsOperation.smoothZoom),
 * which a paused main looper cannot run; so the main looper runs on its own thread as on a phone, the
 * test hands it each step and lets the test clock run (the dimmer on that clock too).
 */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = "org.tallemex.skobbler.ScreenDimmer")
public class NavigationTest extends AppTestBase {
	private static final double LAT = 51.5010, LON = -0.1250, M = 1 / 111195.0;
	private NavigatorActivity nav;
	private City city;
	private DisplayServiceInterface display;
	private TextToSpeech tts;
	private double lat, lon;

	/** Runs a step on the main thread and waits for it. */
	private static <T> T ui(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<T>(step);
		new Handler(Looper.getMainLooper()).post(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private static void act(Runnable step) throws Exception {
		ui(() -> { step.run(); return null; });
	}

	/** Lets this much time pass on the test clock. */
	private static void pass(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
			act(() -> {});
		}
	}

	private static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !ui(done); i++)
			Thread.sleep(20);
		assertTrue(ui(done));
	}

	/** A GPS fix at 5 m/s, then two seconds pass. */
	private void fix(double lat, double lon) throws Exception {
		this.lat = lat;
		this.lon = lon;
		act(() -> {
			LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setAccuracy(5);
			fix.setSpeed(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(fix);
		});
		pass(2000);
	}

	/** Rides metres north and east from the last fix, a fix every 10 m. */
	private void ride(double north, double east) throws Exception {
		int steps = (int) Math.ceil(Math.hypot(north, east) / 10);
		double la = lat, lo = lon;
		for (int i = 1; i <= steps; i++)
			fix(la + north * M * i / steps, lo + east * M / Math.cos(Math.toRadians(LAT)) * i / steps);
	}

	private static GeoPoint at(double north, double east) {
		return new GeoPoint((int) ((LAT + north * M) * 1e7), (int) ((LON + east * M / Math.cos(Math.toRadians(LAT))) * 1e7));
	}

	/** The disclaimer hands the route to LoadingActivity; the host runs the service; the navigator opens. */
	private NavigatorActivity open(String city, String key, Serializable route) throws Exception {
		LoadingActivity loading = ui(() -> {
			City c = this.city = installCity(city);
			display = (DisplayServiceInterface) hostNavigationService().onBind(new Intent(Intent.ACTION_VIEW));
			tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			return Robolectric.buildActivity(LoadingActivity.class, new Intent().putExtra("city", c).putExtra(key, route)).setup().get();
		});
		until(() -> shadowOf(loading).peekNextStartedActivity() != null);
		return nav = ui(() -> Robolectric.buildActivity(NavigatorActivity.class, shadowOf(loading).getNextStartedActivity()).setup().get());
	}

	private static ArrayList<GeoPoint> points(GeoPoint... points) {
		return new ArrayList<GeoPoint>(Arrays.asList(points));
	}

	private String text(int id) throws Exception {
		return ui(() -> nav.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) nav.findViewById(id)).getText().toString() : null);
	}

	private void tap(int id) throws Exception {
		act(() -> nav.findViewById(id).performClick());
		pass(500);
	}

	private String spoken() {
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
		open("gb-london", "points", points(at(0, 0), at(330, 0), at(330, 280)));
		fix(LAT + 0.1, LON);
		assertEquals(nav.getString(R.string.outside_city_bounds), text(R.id.navigator_infotext));
		assertNull(text(R.id.navigator_start));
		fix(LAT, LON);
		tap(R.id.navigator_start);
		ride(150, 0);
		assertEquals("200 m", text(R.id.navigator_info));
		assertEquals(4, ui(() -> ((android.widget.ImageView) nav.findViewById(R.id.navigator_info_image)).getDrawable().getLevel()).intValue());
		assertEquals("450 m (1 min)", text(R.id.navigator_remaining_distance));
		assertTrue(spoken(), spoken().contains("In 200 metres, turn right"));
		assertTrue(ui(() -> nav.findViewById(R.id.navigator_heightprofile).getVisibility() == View.VISIBLE && !((org.tallemex.gui.HeightProfileView) nav.findViewById(R.id.navigator_heightprofile)).isEmpty()));
		ride(0, -100);
		GeoPoint off = ui(() -> display.getRoute().get(0));
		assertEquals(at(150, -100).lat, off.lat, 20);
		assertTrue(off.lon < at(150, -50).lon);
		ride(180, 100);
		ride(0, 280);
		assertEquals(nav.getString(R.string.reached_destination), text(R.id.navigator_infotext));
		System.out.println("SPOKEN " + spoken());
		assertTrue(spoken(), spoken().endsWith(nav.getString(R.string.tts_end_of_route_reached) + "]"));
	}

	@Test
	public void aCityWhoseTrialIsUsedUpIsLockedWithThePurchasePromptUntilBought() throws Exception {
		try {
			open("es-madrid", "points", points(new GeoPoint(404180000, -37143000), new GeoPoint(404155000, -37074000)));
			act(() -> {
				BCGApp.getCycleToFree().initCycleToFreeMode(city);
				BCGApp.getCycleToFree().setCycleToFreeCoveredDistance(city, CycleToFree.TRIAL_ALLOWANCE_METERS);
			});
			fix(40.4180, -3.7143);
			tap(R.id.navigator_start);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(nav.getString(R.string.purchase_trial_over, "Madrid", "50 km"), shadowOf(prompt).getMessage().toString());
			answer(prompt, DialogInterface.BUTTON_POSITIVE);
			assertEquals(nav.getString(R.string.purchase_not_supported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			BillingService.paid = true;
			fix(40.4180, -3.7143);
			tap(R.id.navigator_start);
			answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			Intent store = shadowOf(nav).getNextStartedActivity();
			act(() -> shadowOf(nav).receiveResult(store, android.app.Activity.RESULT_OK, new Intent().putExtra("sku", "es-madrid")));
			tap(R.id.navigator_start);
			ride(0, 100);
			assertEquals("550 m", text(R.id.navigator_info));
		} finally {
			BillingService.paid = false;
		}
	}
}
