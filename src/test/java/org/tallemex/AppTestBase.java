package org.tallemex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bikenatureguide.R;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.tallemex.billing.Promotions;
import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.City;
import org.tallemex.stubs.server.ReplacementServer;
import org.tallemex.util.Installation;

/** Job tests run the app as the host does, against a replacement server of their own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ReplacementServer().start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void roomOnDisk() {
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
	}

	/** Each test is a new installation with its own device id; the phone service is this test's. */
	@Before
	public void newInstallation() throws Exception {
		for (Field cache : new Field[] { Installation.class.getDeclaredField("sID"), Promotions.class.getDeclaredField("telephony") }) {
			cache.setAccessible(true);
			cache.set(null, null);
		}
	}

	/** Installs a city through the app's own download code, as CityDownloadActivity does. */
	protected static City installCity(String code) throws Exception {
		DownloadHelper download = new DownloadHelper();
		download.updateCitiesDB();
		City city = BCGApp.getDBWrapper().getCityByCode(code, false);
		download.downloadCity(city, null, new Handler(Looper.getMainLooper()), null);
		BCGApp.getInstance().compileInstalledCitiesList();
		return city;
	}

	/** Runs NavigationService as the system does for LoadingActivity: created, started, its binders handed out by action. */
	protected static org.tallemex.service.NavigationService hostNavigationService() {
		Intent run = new Intent(RuntimeEnvironment.getApplication(), org.tallemex.service.NavigationService.class)
				.setAction(Intent.ACTION_RUN).putExtra("dbPath", BCGApp.getDBDirectory());
		org.tallemex.service.NavigationService service = Robolectric.buildService(org.tallemex.service.NavigationService.class, run).create().startCommand(0, 1).get();
		for (Intent bind : new Intent[] { run, new Intent(run).setAction(Intent.ACTION_VIEW) })
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		return service;
	}

	/** The params of each JSON-RPC call of this method the server got, in order. */
	protected static List<JSONObject> calls(String method) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (ReplacementServer.Request r : server.requests("/api/103/jsonrpc/"))
			if (new JSONObject(r.body()).getString("method").equals(method))
				list.add(new JSONObject(r.body()).getJSONObject("params"));
		return list;
	}

	/** Runs the main looper until the condition holds, its clock keeping pace with the wall clock as a
	 *  phone's does (the app posts delayed steps); background tasks talk to the server meanwhile. */
	protected static void waitUntil(BooleanSupplier done) throws Exception {
		boolean ok = false;
		for (int i = 0; i < 3000 && !(ok = done.getAsBoolean()); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(ok);
	}

	/** In @LooperMode(INSTRUMENTATION_TEST) the main looper runs on its own thread and may nest, as on a phone:
	 *  ui/act run a step there and wait for it, pass lets the test clock run, until waits for a condition as it runs. */
	protected static <T> T ui(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<T>(step);
		new Handler(Looper.getMainLooper()).post(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	protected static void act(Runnable step) throws Exception {
		ui(() -> { step.run(); return null; });
	}

	protected static void pass(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
			act(() -> {});
		}
	}

	protected static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 3000 && !ui(done); i++) {
			ShadowSystemClock.advanceBy(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(ui(done));
	}

	/** Creates and shows the next activity of this type the app started, as the host would. */
	protected static <T extends Activity> T started(Class<T> type) throws Exception {
		IntentForResult[] next = new IntentForResult[1];
		waitUntil(() -> {
			while ((next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null)
				if (next[0].intent.getComponent() != null && next[0].intent.getComponent().getClassName().equals(type.getName()))
					return true;
			return false;
		});
		// The host hands the new activity a copy of the intent, its extras marshalled.
		Parcel parcel = Parcel.obtain();
		next[0].intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished activity's result to the one that started it. */
	protected static void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Taps the list row that shows this text. */
	protected static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text) != null) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no row " + text);
	}

	/** Taps the view that shows this text. */
	protected static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull(text, view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row (of a list laid out by the app's adapter) that shows this text. */
	protected static void tapItem(View list, String text) {
		View view = find(list, text);
		assertNotNull(text, view);
		((View) view.getParent()).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A GPS fix as the location service reports it. */
	protected static void gpsFix(double lat, double lon) {
		simulateFix(lat, lon, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Hands the location service a GPS fix at this speed (m/s), without running the main looper. */
	protected static void simulateFix(double lat, double lon, float speed) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
	}

	/** The shown view with this text, or null. */
	protected static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		View found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), text);
		return found;
	}

	/** The launcher screen, introduction seen. */
	protected static MainActivity launch() {
		BCGApp.setIntroductionViewed(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the city button, then the bubble's OK (no city installed) or "More cities"; waits for the catalogue refresh. */
	protected static CountryListActivity openCatalogue(MainActivity main) throws Exception {
		main.findViewById(R.id.selectedCity).performClick();
		if (BCGApp.getInstalledCities().isEmpty())
			main.findViewById(R.id.finn_button).performClick();
		else
			tap(main.findViewById(R.id.cityListContainer), main.getString(R.string.layout_more_cities));
		return started(CountryListActivity.class);
	}

	/** From the launcher screen (introduction seen) through the country and city lists to a city's details. */
	protected static CityDetailActivity openCity(String country, String city) throws Exception {
		CountryListActivity list = openCatalogue(launch());
		tapRow((ListView) list.findViewById(R.id.countryList), country);
		tapRow((ListView) list.findViewById(R.id.cityList), city);
		return started(CityDetailActivity.class);
	}

	/** Opens the bike computer from the launcher; the host runs the TrackingService it starts and binds. */
	protected static BikeComputerActivity openBikeComputer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), org.tallemex.service.TrackingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				Robolectric.buildService(org.tallemex.service.TrackingService.class, intent).create().get().onBind(intent));
		launch().findViewById(R.id.bikeComputerButton).performClick();
		return started(BikeComputerActivity.class);
	}

	/** GPS fixes at 5 m/s northwards from central London, metres and seconds apart. Ride tests run the
	 *  recording on the test clock: @Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper", ... }). */
	protected static void ride(int fixes, double metres, int seconds) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < fixes; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5 + i * metres / 111195);
			fix.setLongitude(-0.12);
			fix.setAccuracy(5);
			fix.setSpeed(5);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(fix);
			ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		}
	}

	/** Starts a ride on the bike computer, rides it and taps stop. */
	protected static void recordRide(BikeComputerActivity bc, int fixes, double metres, int seconds) {
		bc.findViewById(R.id.bikeStartButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ride(fixes, metres, seconds);
		bc.getSupportFragmentManager().findFragmentByTag("tracking_fragment").getView().findViewById(R.id.bikeStopButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
