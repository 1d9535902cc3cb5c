/*
 * Builds the app-wide objects once when the process starts and exposes them and shared state
 * through static getters. onCreate sets the instance first, reads the debug flag and the previous
 * version code, chooses the data directory, constructs settings, database wrapper, API, billing
 * helpers, location provider and track upload service, then builds the installed-city list and
 * sets the app state from the storage and content checks. Most static methods read the instance or
 * these fields, so they work only after onCreate has run. Counters and flags such as app starts,
 * the selected city and the content version live in the default shared preferences.
 */
package org.tallemex;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.tallemex.billing.CycleToFree;
import org.tallemex.billing.GooglePlayBilling;
import org.tallemex.billing.ObtainedPackages;
import org.tallemex.billing.Promotions;
import org.tallemex.billing.Vouchers;
import org.tallemex.data.API;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.LocalDatabaseHelper;
import org.tallemex.data.Settings;
import org.tallemex.data.TrackingHelper;
import org.tallemex.data.model.Banner;
import org.tallemex.data.model.City;
import org.tallemex.data.util.CollatedModelComparator;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.kraken.TrackingUploadService;
import org.tallemex.service.NavigationService;
import org.tallemex.util.App;
import org.tallemex.util.CityFileSpecs;
import org.tallemex.util.FileUtils;
import org.tallemex.util.Installation;

/**
 * The application: creates the shared objects once and holds the app-wide state.
 */
public class BCGApp extends Application {

	private static final String TAG = "BCGApp";

	/**
	 * Set at the end of onCreate, where missing external storage takes precedence over a forced
	 * content update; setState lets other code change it later.
	 */
	public enum AppState {
		APPSTATE_UNINITIALIZED, APPSTATE_OK, APPSTATE_EXT_STORAGE_MISSING, FORCED_UPDATE_NEEDED
	}

	/** Placeholder keys; the map SDK stand-in ignores them. */
	private static final String SK_API_KEY = "map-api-key";
	private static final String SK_DOWNLOAD_API_KEY = "map-download-key";
	/** Every this many app starts the rate reminder shows, until it is disabled. */
	private static final int RATE_REMINDER_STARTS = 10;

	/**
	 * Raised by markAppStart and read by shouldShowRateAppReminder.
	 */
	private static final String PREF_APP_STARTS = "applicationStarts";
	private static final String PREF_INTRODUCTION_VIEWED = "introductionViewed";
	private static final String PREF_RATE_REMINDER_DISABLED = "rateAppReminderDisabled";
	/**
	 * Read by getOriginalInstallationId; this class never writes it.
	 */
	private static final String PREF_ORIGINAL_UUID = "originalUUID";
	private static final String PREF_USERNAME_HINT = "usernameHint";
	// not in the backup whitelist
	private static final String PREF_LAST_VERSION = "lastVersionCode";
	/**
	 * Written by markContentUpdate; while it equals the running version code,
	 * isContentUpdateRequired returns false without checking anything.
	 */
	private static final String PREF_CONTENT_VERSION = "contentUpdateVersion";
	private static final String PREF_DEBUG = "debugMode";
	/**
	 * Written by setRestoredBackup, possibly before onCreate has run.
	 */
	private static final String PREF_RESTORED_BACKUP = "restoredBackup";
	/**
	 * Holds the country city code of the selected city, not the city itself.
	 */
	private static final String PREF_SELECTED_CITY = "selectedCity";

	private static BCGApp instance;
	/**
	 * Stays UNINITIALIZED until the last step of onCreate.
	 */
	private static AppState state = AppState.APPSTATE_UNINITIALIZED;
	private static String dbDirectory;
	/**
	 * Stays -1 until onCreate reads the stored value, and remains -1 on the very first run.
	 */
	private static int lastVersion = -1;
	private static Settings settings;
	private static DBWrapper dbWrapper;
	private static API api;
	private static Vouchers vouchers;
	private static ObtainedPackages obtainedPackages;
	private static CycleToFree cycleToFree;
	private static KrakenLocationProvider locationProvider;
	private static TrackingUploadService trackingUploadService;
	private static SKMapsInitSettings skInitSettings;
	/**
	 * Replaced as a whole by compileInstalledCitiesList rather than modified in place.
	 */
	private static ArrayList<City> installedCities = new ArrayList<City>();
	private static City detectedCity;
	/**
	 * Tracks a single service: a second registerService overwrites the first, and
	 * unregisterService clears whichever is set.
	 */
	private static ComponentName runningService;
	/**
	 * Filled lazily by getPoiCategoryIcon and never cleared.
	 */
	private static HashMap<Integer, Bitmap> poiCategoryIcons = new HashMap<Integer, Bitmap>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The constructors below call getInstance().
		instance = this;
		SharedPreferences prefs = prefs();
		// The stored flag overrides the compiled default only when one was saved; otherwise
		// App.DEBUG keeps its value.
		App.DEBUG = prefs.getBoolean(PREF_DEBUG, App.DEBUG);
		if (App.DEBUG) {
			App.installPhoneHomeExceptionHandler(this, Thread.currentThread());
		}
		// Read before the next line overwrites it, so lastVersion holds the previous run's
		// version; e.g. 41 stored and 42 running makes isJustUpdated true.
		lastVersion = prefs.getInt(PREF_LAST_VERSION, -1);
		prefs.edit().putInt(PREF_LAST_VERSION, getVersionCode()).commit();

		// Null when external storage is unavailable; internal storage is used instead and the
		// state set below reports it.
		File dir = getExternalFilesDir(null);
		dbDirectory = (dir != null ? dir : getFilesDir()).getAbsolutePath();

		settings = new Settings(this);
		dbWrapper = new DBWrapper(dbDirectory);
		api = new API();
		vouchers = new Vouchers(this);
		obtainedPackages = new ObtainedPackages();
		cycleToFree = new CycleToFree(this);
		locationProvider = new KrakenLocationProvider(this);
		trackingUploadService = new TrackingUploadService(this, api, settings, settings, new TrackingHelper(this));
		// Needs dbWrapper and the map offline path, and must come before isContentUpdateRequired
		// below, which scans the list built here.
		compileInstalledCitiesList();

		// Example: storage present, content version not yet marked for this build and one city
		// lacking its map file gives FORCED_UPDATE_NEEDED.
		state = dir == null ? AppState.APPSTATE_EXT_STORAGE_MISSING
				: isContentUpdateRequired() ? AppState.FORCED_UPDATE_NEEDED : AppState.APPSTATE_OK;
	}

	private static SharedPreferences prefs() {
		// Uses instance, so every preference helper needs onCreate to have set it first.
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	public static BCGApp getInstance() {
		return instance;
	}

	public static DBWrapper getDBWrapper() {
		return dbWrapper;
	}

	public static Settings getSettings() {
		return settings;
	}

	public static API getAPI() {
		return api;
	}

	public static ObtainedPackages getObtainedPackages() {
		return obtainedPackages;
	}

	public static Vouchers getVouchers() {
		return vouchers;
	}

	public static CycleToFree getCycleToFree() {
		return cycleToFree;
	}

	public static KrakenLocationProvider getLocationProvider() {
		return locationProvider;
	}

	public static TrackingUploadService getTrackingUploadService() {
		return trackingUploadService;
	}

	public static AppState getState() {
		return state;
	}

	public static void setState(AppState newState) {
		state = newState;
	}

	/**
	 * The city-data directory (without trailing separator): app-specific external storage, or
	 * internal storage when none is mounted (the state then says so).
	 */
	public static String getDBDirectory() {
		return dbDirectory;
	}

	public static long getDBFreeSpace() {
		// Free bytes are blocks times block size, widened to long first so large volumes do not
		// overflow int; e.g. 1,048,576 free blocks of 4096 bytes give 4 GiB.
		StatFs stats = new StatFs(dbDirectory);
		return (long) stats.getAvailableBlocks() * stats.getBlockSize();
	}

	public static boolean checkMapsforgeMapsInstalled() {
		// True when at least one .map file sits in the data directory; a null listing counts as
		// none.
		String[] maps = FileUtils.getSimpleFileList(dbDirectory, "*.map");
		return maps != null && maps.length > 0;
	}

	public static String getSKMapsDir() {
		return dbDirectory + "/SKMaps";
	}

	public static SKMapsInitSettings getSKInitSettings() {
		// Created on the first request and then shared by every caller.
		if (skInitSettings == null) {
			skInitSettings = new SKMapsInitSettings();
		}
		return skInitSettings;
	}

	public static String getSKApiKey() {
		return SK_API_KEY;
	}

	public static String getSKDownloadApiKey() {
		return SK_DOWNLOAD_API_KEY;
	}

	/**
	 * Defaults shared by the map screens; overlays and the position marker are left to them.
	 */
	public static void setupSKMapView(SKMapSurfaceView mapView) {
		mapView.rotateTheMapToNorth();
	}

	public void initializeLibrary() {
		SKMaps.getInstance().initializeSKMaps(this, getSKInitSettings(), getSKApiKey());
	}

	/**
	 * Rebuilds the installed list as a new list, so a list handed out before stays unchanged.
	 */
	public void compileInstalledCitiesList() {
		ArrayList<City> cities = new ArrayList<City>();
		// Without the cities database the list becomes empty rather than keeping old entries.
		if (dbWrapper.isCitiesDatabaseAvailable()) {
			for (String code : new LocalDatabaseHelper(this).getInstalledCityCodes()) {
				// Codes with no city record in the database are skipped.
				City city = dbWrapper.getCityByCode(code, true);
				if (city != null) {
					// Each listed city gets its installation code here, which
					// isContentUpdateRequired checks later.
					setCityInstallationCode(city);
					cities.add(city);
				}
			}
			Collections.sort(cities, CollatedModelComparator.getInstance());
		}
		installedCities = cities;
	}

	public static ArrayList<City> getInstalledCities() {
		return installedCities;
	}

	/**
	 * A city that is now a sub city needs its parent's pack; one whose map file is not in the map
	 * library's offline folder (e.g. after a map version change) needs an update.
	 */
	public static void setCityInstallationCode(City city) {
		// The map file name is the type, a dash, the country city code and the type's suffix from
		// the spec table.
		String skm = CityFileSpecs.SKM_FILE_TYPE + "-" + city.getCountryCityCode()
				+ CityFileSpecs.FILES.get(CityFileSpecs.SKM_FILE_TYPE);
		// The sub-city check comes first, so a moved city is reported as moved even when its map
		// file exists.
		if (dbWrapper.isSubCity(city)) {
			city.installationCode = City.CITY_MOVED_TO_SUB_CITIES;
		} else if (!new File(FileUtils.getSKMapsOfflinePath(), skm).exists()) {
			city.installationCode = City.CITY_MISSING_SKM_FILE;
		} else {
			city.installationCode = City.CITY_INSTALLATION_OK;
		}
	}

	public void uninstallCity(City city) {
		LocalDatabaseHelper local = new LocalDatabaseHelper(this);
		for (String fileName : CityFileSpecs.filesOfCity(city)) {
			// Map-type files live in the map library's offline folder, all others in the data
			// directory.
			boolean skm = fileName.startsWith(CityFileSpecs.SKM_FILE_TYPE + "-");
			new File(skm ? FileUtils.getSKMapsOfflinePath() : dbDirectory, fileName).delete();
			// The stored hash is removed whatever the delete returned.
			local.removeFileHash(fileName);
		}
		// Also removes the .txg file named like the map file, from the data directory.
		new File(dbDirectory, CityFileSpecs.SKM_FILE_TYPE + "-" + city.getCountryCityCode() + ".txg").delete();
		// Called before city.banners is read below; its return value is not used.
		dbWrapper.getCityBanners(city);
		for (Banner banner : city.banners) {
			FileUtils.deleteBannerFile(city, banner);
		}
		// The local record and the obtained-package entry go before the list is rebuilt, so the
		// city drops out of it.
		local.removeCity(city.getCountryCityCode());
		obtainedPackages.uninstallCity(city, null);
		compileInstalledCitiesList();
	}

	/**
	 * The stored selection, preferably as its entry in the installed list.
	 */
	public City getSelectedCity() {
		String code = prefs().getString(PREF_SELECTED_CITY, null);
		if (code == null) {
			return null;
		}
		// The installed entry already has its installationCode set; the database fallback below
		// returns a city on which setCityInstallationCode has not run.
		for (City city : installedCities) {
			if (code.equals(city.getCountryCityCode())) {
				return city;
			}
		}
		// A code for a city that is no longer installed still resolves while the cities database
		// exists; otherwise null.
		return dbWrapper.isCitiesDatabaseAvailable() ? dbWrapper.getCityByCode(code, true) : null;
	}

	public void setSelectedCity(City city) {
		// A null city stores null, which clears the selection so getSelectedCity returns null.
		prefs().edit().putString(PREF_SELECTED_CITY, city != null ? city.getCountryCityCode() : null).commit();
	}

	public static City getDetectedCity() {
		return detectedCity;
	}

	public static void setDetectedCity(City city) {
		detectedCity = city;
	}

	/**
	 * Locked while the city runs a used-up distance trial and nothing else unlocks it (the same
	 * sources as CityDetailActivity.updateButtonState). Evaluated afresh on every call.
	 */
	public static boolean cityLocked(City city) {
		// Example: a trial city with 50,000 m covered has no allowance left and is locked unless
		// it is free (price 0 or less), reduced, bought, voucher-unlocked or obtained without
		// trial; a city not in trial mode is never locked.
		return cycleToFree.isCycleToFree(city) && !cycleToFree.isCycleToFreeAllowed(city)
				&& !(city.price <= 0 || Promotions.isPriceReduced(city) || GooglePlayBilling.isCityPurchased(city)
						|| vouchers.isCityUnlocked(city) || obtainedPackages.isCityObtainedNoTrial(city));
	}

	public String getVersion() {
		try {
			// Null if the package manager cannot find this package.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package is not found; isJustUpdated and the content checks compare
			// against that value.
			return 0;
		}
	}

	/**
	 * The version code that ran before this process started, -1 if none did.
	 */
	public static int getLastVersion() {
		return lastVersion;
	}

	public static boolean isJustUpdated() {
		// A first run (-1) never counts as an update; e.g. 41 before and 42 now gives true, 42 and
		// 42 gives false.
		return lastVersion != -1 && lastVersion != instance.getVersionCode();
	}

	/**
	 * Old map data, or installed packs missing their map file, need an update, unless content
	 * was already brought up to date with this app version.
	 */
	public static boolean isContentUpdateRequired() {
		// e.g. marked 42 while running 42 skips every check until the version code changes.
		if (prefs().getInt(PREF_CONTENT_VERSION, -1) == instance.getVersionCode()) {
			return false;
		}
		// Uses the list and installation codes built in onCreate; any city missing its map file
		// forces the update.
		for (City city : installedCities) {
			if (city.installationCode == City.CITY_MISSING_SKM_FILE) {
				return true;
			}
		}
		// Otherwise, old .map files still in the data directory force it too.
		return checkMapsforgeMapsInstalled();
	}

	public static void markContentUpdate() {
		prefs().edit().putInt(PREF_CONTENT_VERSION, instance.getVersionCode()).commit();
	}

	public static void markAppStart() {
		// Adds one to the stored count, starting from 0 when none is stored.
		prefs().edit().putInt(PREF_APP_STARTS, getAppStarts() + 1).commit();
	}

	public static int getAppStarts() {
		return prefs().getInt(PREF_APP_STARTS, 0);
	}

	public static boolean isIntroductionViewed() {
		return prefs().getBoolean(PREF_INTRODUCTION_VIEWED, false);
	}

	public static void setIntroductionViewed(boolean viewed) {
		prefs().edit().putBoolean(PREF_INTRODUCTION_VIEWED, viewed).commit();
	}

	public static boolean shouldShowRateAppReminder() {
		int starts = getAppStarts();
		// True on every tenth start while not disabled; e.g. 20 starts gives 20 % 10 == 0 and
		// shows it, 21 does not, and 0 starts never does.
		return !prefs().getBoolean(PREF_RATE_REMINDER_DISABLED, false) && starts > 0 && starts % RATE_REMINDER_STARTS == 0;
	}

	public static void setRateAppReminderDisabled(boolean disabled) {
		prefs().edit().putBoolean(PREF_RATE_REMINDER_DISABLED, disabled).commit();
	}

	public static void setDebugModePersistent(boolean debug) {
		// Takes effect at once, and through the preference read in onCreate on the next start as
		// well.
		App.DEBUG = debug;
		prefs().edit().putBoolean(PREF_DEBUG, debug).commit();
	}

	/**
	 * Network use may cost only when there is a connection and it is not roaming.
	 */
	public static boolean isInternetAllowed() {
		// getActiveNetworkInfo returns null when there is no connection, which counts as not
		// allowed.
		NetworkInfo network = ((ConnectivityManager) instance.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && !network.isRoaming();
	}

	public static String getInstallationId() {
		return Installation.id(instance);
	}

	/**
	 * Returns the same per-installation id as getInstallationId.
	 */
	public static String getInstallationIdForTrackUpload() {
		return Installation.id(instance);
	}

	/**
	 * The id of the installation a backup was restored from, if any.
	 */
	public static String getOriginalInstallationId() {
		return prefs().getString(PREF_ORIGINAL_UUID, null);
	}

	public static String getUsernameHint() {
		return prefs().getString(PREF_USERNAME_HINT, null);
	}

	public static boolean isRestoredBackup() {
		return prefs().getBoolean(PREF_RESTORED_BACKUP, false);
	}

	/**
	 * The backup agent may run with the plain Application, without this class's onCreate, so the
	 * process's application is looked up here.
	 */
	public static void setRestoredBackup(boolean restored) {
		Context context = instance;
		if (context == null) {
			try {
				// ActivityThread.currentApplication is a hidden platform method reached by
				// reflection; any failure is rethrown unchecked.
				context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Same default preferences file that prefs() uses, so isRestoredBackup sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_RESTORED_BACKUP, restored).commit();
	}

	public static void requestBackup() {
		// Only tells the backup manager that data changed; the system decides when the backup
		// runs.
		new BackupManager(instance).dataChanged();
	}

	public static int dpToPixel(Context context, int dp) {
		// Adding 0.5 before truncation rounds to nearest; e.g. 3 dp at density 1.5 is 4.5, plus
		// 0.5 is 5.0, giving 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean useImperialUnits() {
		// Only the miles-per-hour unit value counts as imperial; any other setting is metric.
		return Settings.MILES_PER_HOUR.equals(settings.getUnits());
	}

	public static void openInMarket(Activity activity) {
		try {
			// Opens the store page for this package; with no app to handle market links it only
			// logs a warning.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no market app to open", e);
		}
	}

	public static void registerService(ComponentName service) {
		runningService = service;
	}

	public static void unregisterService() {
		runningService = null;
	}

	public static boolean isServiceRunning() {
		return runningService != null;
	}

	public static boolean isNavigationServiceRunning() {
		// Asks NavigationService directly, unlike isServiceRunning, which depends on
		// registerService calls.
		return NavigationService.isNavigating();
	}

	/**
	 * The drawable poi_category_<id>, 0 when there is none.
	 */
	public static int getPoiCategoryIconId(int categoryId) {
		// Looks the drawable up by name at run time; e.g. category 7 looks for poi_category_7.
		return instance.getResources().getIdentifier("poi_category_" + categoryId, "drawable", instance.getPackageName());
	}

	public static boolean hasPoiCategoryIcon(int categoryId) {
		return getPoiCategoryIconId(categoryId) != 0;
	}

	public static Bitmap getPoiCategoryIcon(int categoryId) {
		// containsKey rather than a null check, so a cached null for a category without a drawable
		// is not looked up again.
		if (!poiCategoryIcons.containsKey(categoryId)) {
			int id = getPoiCategoryIconId(categoryId);
			poiCategoryIcons.put(categoryId, id != 0 ? BitmapFactory.decodeResource(instance.getResources(), id) : null);
		}
		return poiCategoryIcons.get(categoryId);
	}
}
