/*
 * Tests MainActivity and provides static helpers that other tests import. startedIntent drains
 * started activities until one matches a class name or action, and dialog finds the last showing
 * AlertDialog whose view tree, flattened by texts, contains a string. openSelector and position
 * drive the city list. The cases cover the launcher, location-based offers to switch or download a
 * city, selection kept across a restart, uninstalling by long press, trial mileage, startup checks
 * and the rate reminder.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.data.LocalDatabaseHelper;
import org.tallemex.data.TrackingHelper;
import org.tallemex.data.model.City;
import org.tallemex.util.FileUtils;
import org.bikenatureguide.R;

public class MainActivityTest extends AppTestBase {

	/**
	 * The app's default preferences, which tests seed before launch and read afterwards.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The next started activity whose class or action is the given one; earlier ones are passed over. */
	static Intent startedIntent(Activity a, String classOrAction) throws Exception {
		// A one-element array lets the lambda store the match, since captured locals must be
		// effectively final.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Each poll takes intents off the queue; non-matching ones are gone for good. The loop
			// stops at the first match and leaves later starts queued.
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;)
				if (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static String texts(View v) {
		// A TextView adds its text and a newline, and a ViewGroup adds its children's texts in
		// order, depth first.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The last shown dialog with the given text, null if none. */
	static AlertDialog dialog(String text) {
		AlertDialog found = null;
		// Later matches overwrite earlier ones, so the last shown dialog wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && texts(d.getWindow().getDecorView()).contains(text))
				found = (AlertDialog) d;
		return found;
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs the work the click posts before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	static String cityButton(Activity main) {
		return ((TextView) main.findViewById(R.id.selectedCity)).getText().toString();
	}

	static ListView openSelector(Activity main) {
		main.findViewById(R.id.selectedCity).performClick();
		ListView list = main.findViewById(R.id.cityList);
		// Populating the rows gives getChildAt real views for the long clicks below.
		shadowOf(list).populateItems();
		return list;
	}

	static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((City) list.getItemAtPosition(i)).name.equals(name))
				return i;
		// Returns -1 when no city has the name; every item is cast to City.
		return -1;
	}

	@Test
	public void launcherOpensTheMainScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// With the introduction marked as seen, the main screen shows instead of the pager.
		prefs().edit().putBoolean("introductionViewed", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.statusBar).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.introduction_pager).getVisibility());
		assertEquals(main.getString(R.string.download_select), cityButton(main));
		assertFalse(main.findViewById(R.id.mapNaviButton).isSelected());
		assertFalse(main.findViewById(R.id.tourButton).isSelected());
		// Without an installed city, the bike computer button is the selected one.
		assertTrue(main.findViewById(R.id.bikeComputerButton).isSelected());
		main.findViewById(R.id.bikeComputerButton).performClick();
		assertNotNull(startedIntent(main, BikeComputerActivity.class.getName()));
		// a slip: the map without a city shows the hello bubble, whose button leads to the catalogue
		main.findViewById(R.id.mapNaviButton).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.finn_bubble).getVisibility());
		assertEquals(main.getString(R.string.intro_hello), ((TextView) main.findViewById(R.id.finn_text)).getText().toString());
		main.findViewById(R.id.finn_button).performClick();
		assertNotNull(startedIntent(main, CountryListActivity.class.getName()));
	}

	@Test
	public void detectedInstalledCityIsOfferedAndSwitchedTo() throws Exception {
		installCity("gb-london");
		installCity("es-madrid");
		prefs().edit().putString("selectedCity", "gb-london").commit();
		MainActivity main = launch();
		assertEquals("London", cityButton(main));
		gpsFix(40.42, -3.70);
		// The fix lies in Madrid, which is installed, so the screen offers a switch and yes
		// switches the button.
		click(dialog(main.getString(R.string.wanna_switch_city_due_to_location)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Madrid", cityButton(main));
	}

	@Test
	public void detectedMissingCityIsOfferedForDownload() throws Exception {
		installCity("gb-london");
		MainActivity main = launch();
		gpsFix(40.42, -3.70);
		click(dialog(main.getString(R.string.wanna_install_due_to_location)), AlertDialog.BUTTON_POSITIVE);
		City city = (City) startedIntent(main, CityDetailActivity.class.getName()).getSerializableExtra("city");
		assertEquals("es-madrid", city.getCountryCityCode());
		// Answering the download offer clears ask_to_install.
		assertFalse(prefs().getBoolean("ask_to_install", true));
	}

	@Test
	public void fixInTheSelectedCityAsksNothing() throws Exception {
		installCity("gb-london");
		MainActivity main = launch();
		gpsFix(51.50, -0.12);
		// A fix inside the selected city brings no dialog at all.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals("London", cityButton(main));
	}

	@Test
	public void switchedCitySurvivesARestart() throws Exception {
		installCity("gb-london");
		installCity("es-madrid");
		// ask_to_install starts false so the check below shows that choosing a new city sets it
		// again.
		prefs().edit().putString("selectedCity", "gb-london").putBoolean("ask_to_install", false).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ListView list = openSelector(main);
		assertEquals(2, list.getCount());
		// a slip: picking the city already selected only closes the selector
		shadowOf(list).performItemClick(position(list, "London"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, main.findViewById(R.id.cityListContainer).getVisibility());
		assertFalse(prefs().getBoolean("ask_to_install", true));
		list = openSelector(main);
		shadowOf(list).performItemClick(position(list, "Madrid"));
		assertEquals("Madrid", cityButton(main));
		// Unlike picking the selected city, switching to another one sets ask_to_install back to
		// true.
		assertTrue(prefs().getBoolean("ask_to_install", false));
		assertTrue(main.findViewById(R.id.tourButton).isSelected());
		main.findViewById(R.id.tourButton).performClick();
		assertEquals("Madrid", ((City) startedIntent(main, TourActivity.class.getName()).getSerializableExtra("city")).name);
		controller.pause().stop().destroy();
		// Rerunning the application's onCreate after the activity is destroyed stands for a
		// restart; the selection must survive it.
		BCGApp.getInstance().onCreate();
		assertEquals("Madrid", cityButton(launch()));
	}

	@Test
	public void longPressUninstallsACityAndMovesTheSelection() throws Exception {
		installCity("gb-london");
		installCity("es-madrid");
		prefs().edit().putString("selectedCity", "gb-london").commit();
		MainActivity main = launch();
		ListView list = openSelector(main);
		String question = main.getString(R.string.uninstall_text, "London");
		// a slip: answering no keeps the city
		list.getChildAt(position(list, "London")).performLongClick();
		click(dialog(question), AlertDialog.BUTTON_NEGATIVE);
		// Answering no left both cities installed.
		assertEquals(2, BCGApp.getInstalledCities().size());
		list.getChildAt(position(list, "London")).performLongClick();
		click(dialog(question), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Madrid", cityButton(main));
		// No file in the database directory may still mention London's code.
		for (String name : new File(BCGApp.getDBDirectory()).list())
			assertFalse(name, name.contains("gb-london"));
		assertFalse(new File(FileUtils.getSKMapsOfflinePath(), "skm2-gb-london.skm").exists());
		LocalDatabaseHelper local = new LocalDatabaseHelper(main);
		assertEquals("[es-madrid]", local.getInstalledCityCodes().toString());
		// The md5_sums rows for London's files are removed as well.
		assertEquals(0, DatabaseUtils.queryNumEntries(local.getReadableDatabase(), "md5_sums", "filename LIKE ?", new String[] { "%gb-london%" }));
		// The uninstall is reported to the server's /api, whose package table then shows London as
		// not installed.
		waitUntil(() -> server.requests("/api").stream().anyMatch(r -> r.body().contains("package.uninstall") && r.body().contains("gb-london")));
		assertEquals(0, ((Number) server.query("SELECT installed FROM package WHERE id = ?", "gb-london").get(0)[0]).intValue());
		// the last city: none is selected and the download prompt is armed again
		prefs().edit().putBoolean("ask_to_install", false).commit();
		// Repopulating after London's removal makes child 0 Madrid's row.
		shadowOf(list).populateItems();
		list.getChildAt(0).performLongClick();
		click(dialog(main.getString(R.string.uninstall_text, "Madrid")), AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.download_select), cityButton(main));
		assertTrue(prefs().getBoolean("ask_to_install", false));
	}

	@Test
	public void longPressOnCityButtonShowsTrialMileage() throws Exception {
		// a slip: with no city the allowance is shown untouched
		MainActivity main = launch();
		main.findViewById(R.id.selectedCity).performLongClick();
		assertNotNull(dialog(main.getString(R.string.trial_consumed, "0 m", "50 km")));
		City madrid = installCity("es-madrid");
		BCGApp.getCycleToFree().initCycleToFreeMode(madrid);
		BCGApp.getCycleToFree().setCycleToFreeCoveredDistance(madrid, 12000);
		main = launch();
		main.findViewById(R.id.selectedCity).performLongClick();
		// 12000 m covered out of a 50 km allowance shows 12 km used and 50 - 12 = 38 km left.
		assertNotNull(dialog(main.getString(R.string.trial_consumed, "12 km", "38 km")));
	}

	@Test
	public void startupChecksOfferTheirFixes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Seeds what the startup checks read: a restored backup with a user name hint, a version
		// code one below the current one, and personalized tracking.
		prefs().edit().putBoolean("restoredBackup", true).putString("usernameHint", "rider")
				.putInt("lastVersionCode", BCGApp.getInstance().getVersionCode() - 1).putString("settings_tracking", "personalized").commit();
		BCGApp.getInstance().onCreate();
		app.getSharedPreferences("packages", 0).edit().putBoolean("restore_performed", true).commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TrackingHelper tracks = new TrackingHelper(app);
		// Six finished tracks plus a file system with 10 of 100 blocks free lead to the
		// low-storage recording warning.
		for (int i = 0; i < 6; i++)
			tracks.stopTracking(tracks.startTracking(true, "{}"));
		ShadowStatFs.registerStats(new File(tracks.getReadableDatabase().getPath()).getParent(), 100, 10, 10);
		MainActivity main = launch();
		assertEquals("Login as 'rider' from settings?", ShadowToast.getTextOfLatestToast());
		assertFalse(BCGApp.isRestoredBackup());
		assertFalse(app.getSharedPreferences("packages", 0).getBoolean("restore_performed", true));
		assertNotNull(dialog(main.getString(R.string.error_recording_lowstorage)));
		Intent check = startedIntent(main, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// A failed voice-data check brings the warning that offers the Google text-to-speech store
		// page.
		shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		click(dialog(main.getString(R.string.warn_tts)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.google.android.tts", startedIntent(main, Intent.ACTION_VIEW).getDataString());
		click(dialog(main.getString(R.string.gps_disabled)), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(startedIntent(main, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		click(dialog(main.getString(R.string.ask_recording_allowmobileupload)), AlertDialog.BUTTON_POSITIVE);
		// Allowing mobile upload turns off wifi-only upload.
		assertFalse(BCGApp.getSettings().getUploadUsingWifi());
		click(dialog(main.getString(R.string.update_available)), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(startedIntent(main, CityDownloadActivity.class.getName()));
	}

	@Test
	public void gpsQuestionRememberedStaysAway() throws Exception {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = launch();
		AlertDialog gps = dialog(main.getString(R.string.gps_disabled));
		((CheckBox) gps.findViewById(R.id.remember)).setChecked(true);
		// With remember ticked before No, the next launch shows no GPS question.
		click(gps, AlertDialog.BUTTON_NEGATIVE);
		main = launch();
		assertNull(dialog(main.getString(R.string.gps_disabled)));
	}

	@Test
	public void rateReminderEveryTenthStart() throws Exception {
		// With 9 starts recorded this launch is the tenth, which shows the reminder.
		prefs().edit().putInt("applicationStarts", 9).commit();
		MainActivity main = launch();
		String rate = main.getString(R.string.rate_text);
		// a slip: "later" stores nothing, so the tenth start after asks again
		click(dialog(rate), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs().getBoolean("rateAppReminderDisabled", false));
		prefs().edit().putInt("applicationStarts", 19).commit();
		main = launch();
		click(dialog(rate), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=org.tallemex", startedIntent(main, Intent.ACTION_VIEW).getDataString());
		assertTrue(prefs().getBoolean("rateAppReminderDisabled", false));
		prefs().edit().putInt("applicationStarts", 29).commit();
		main = launch();
		// After yes, the reminder stays away even on a later tenth start.
		assertNull(dialog(rate));
		prefs().edit().putInt("applicationStarts", 39).putBoolean("rateAppReminderDisabled", false).commit();
		launch();
		// No disables the reminder just as yes does.
		click(dialog(rate), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs().getBoolean("rateAppReminderDisabled", false));
	}
}
