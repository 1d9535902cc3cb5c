/*
 * Checks the upload of recorded rides as track.send calls to the test server. Each test records
 * rides through the bike computer and then controls wifi, the active network, the saved upload
 * time or the stored password. sent keeps only this installation's track.send calls, and uploaded
 * waits until a given count is reached and the upload service leaves its progress state. The tests
 * cover the wifi-only rule, the reminder after failed uploads, the authentication-error flag and a
 * tracking database whose script fails. Others cover the city code kept with an upload, cancelling
 * Rails requests and the device path under a Turkish locale.
 */
package org.tallemex.kraken;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bikenatureguide.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.BikeComputerActivity;
import org.tallemex.MainActivity;
import org.tallemex.data.Settings;
import org.tallemex.kraken.settings.RailsAPIAuthentication;
import org.tallemex.util.AssetBootstrappedHelper;
import org.tallemex.util.TrackManager;

/** Job: upload recorded rides (track.send), the wifi-only rule, reminders, the authentication-error flag. */
@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper", "org.tallemex.TrackingFragment" })
public class TrackingUploadTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();
	// The shadow of this manager decides which network the app sees as connected.
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	@Before
	public void trackingOn() {
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
	}

	/** track.send calls of this installation */
	static List<JSONObject> sent() throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Only calls whose uuid equals the track-upload id count.
		for (JSONObject call : calls("track.send"))
			if (call.getString("uuid").equals(BCGApp.getInstallationIdForTrackUpload()))
				list.add(call);
		return list;
	}

	/** Waits for this many track.send calls and the end of the upload. */
	static void uploaded(int calls) throws Exception {
		waitUntil(() -> {
			try {
				// Both conditions are needed, because the call count can be reached while the
				// service still reports that it is in progress.
				return sent().size() == calls && !BCGApp.getTrackingUploadService().getCurrentState().contains("progress");
			} catch (Exception e) {
				// The waiting lambda cannot throw checked exceptions, so sent's exception is
				// wrapped.
				throw new RuntimeException(e);
			}
		});
	}

	int local(String where) {
		return new TrackingHelper(app).getTracks(where).size();
	}

	void wifi(boolean on) {
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
		// The connectivity broadcast makes the app notice the change; idling delivers it before
		// the method returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	void lastSuccessDaysAgo(int days) {
		// The long literal keeps the product from overflowing; for example 3 days gives 259200000
		// ms before now.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastSuccessfulUpload", System.currentTimeMillis() - days * 86400000L).commit();
	}

	@Test
	public void wifiOnlyRideWaitsForWifiThenIsSentUnderTheTrackUploadIdAndItsPointsAreCleanedUp() throws Exception {
		BikeComputerActivity bc = openBikeComputer();
		recordRide(bc, 21, 10, 5);
		// Nothing is sent before wifi is reported connected.
		assertEquals(0, sent().size());
		wifi(true);
		uploaded(1);
		assertEquals(1, local("synchronized = 1"));
		JSONObject track = sent().get(0);
		// 21 points 10 m apart span 20 gaps, so the sent distance is 20 × 10 = 200 m.
		assertEquals(200, track.getInt("distance"));
		assertEquals(21, track.getJSONArray("points").length());
		assertEquals("gb-london", server.query("SELECT cccode FROM track WHERE device = ?", BCGApp.getInstallationIdForTrackUpload()).get(0)[0]);
		// Once the track is sent, its raw points are deleted from the device.
		assertEquals(0, new TrackingHelper(app).getReadableDatabase().rawQuery("SELECT * FROM unsyncd_track_points", null).getCount());
		assertTrue(BCGApp.getTrackingUploadService().getLastSuccess() > 0);
	}

	@Test
	public void afterTwoDaysOfFailedUploadsOfMoreThanFiveRidesTheStartScreenReminds() throws Exception {
		BCGApp.getSettings().setUploadUsingWifi(false);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		BikeComputerActivity bc = openBikeComputer();
		// Five rides are not enough for the reminder; the sixth below makes it more than five.
		for (int i = 0; i < 5; i++)
			recordRide(bc, 14, 10, 5);
		lastSuccessDaysAgo(3);
		launch();
		assertNotEquals(app.getString(R.string.error_recording_upload_nointernet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		recordRide(bc, 14, 10, 5);
		// The timestamp is set again, so three days have passed without a success when the next
		// launch checks.
		lastSuccessDaysAgo(3);
		MainActivity main = launch();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_recording_upload_nointernet), shadowOf(reminder).getMessage());
		reminder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// The neutral answer pushes the reminder back by setting the last success to now.
		assertTrue(System.currentTimeMillis() - BCGApp.getTrackingUploadService().getLastSuccess() < 60000);
		// wifi-only, on the mobile network: "yes, always" allows it and uploads
		BCGApp.getSettings().setUploadUsingWifi(true);
		// Wifi-only is on while only a mobile network is active, so the reminder asks about
		// uploading on mobile data instead.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		lastSuccessDaysAgo(3);
		main = launch();
		reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ask_recording_allowmobileupload), shadowOf(reminder).getMessage());
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		uploaded(6);
		assertEquals(6, local("synchronized = 1"));
		// "Yes, always" turns the wifi-only setting off and uploads all six rides.
		assertFalse(BCGApp.getSettings().getUploadUsingWifi());
	}

	@Test
	public void aWrongPasswordFlagsAnAuthenticationErrorWhichTheNextStartClears() throws Exception {
		BCGApp.getSettings().setUploadUsingWifi(false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_userpass", "rider:wrong").commit();
		recordRide(openBikeComputer(), 21, 10, 5);
		// The one upload attempt is refused and flags the error; the ride stays unsynchronized.
		uploaded(1);
		assertTrue(BCGApp.getTrackingUploadService().isAuthErrorEncountered());
		assertEquals(0, local("synchronized = 1"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_userpass", "rider:pedal123").commit();
		launch();
		assertFalse(BCGApp.getTrackingUploadService().isAuthErrorEncountered());
		// With the right password, the next start clears the flag and retries, making two
		// track.send calls in total.
		uploaded(2);
		assertEquals(1, local("synchronized = 1"));
		assertEquals("rider", server.query("SELECT user FROM track WHERE device = ?", BCGApp.getInstallationIdForTrackUpload()).get(0)[0]);
		assertFalse(BCGApp.getTrackingUploadService().isAuthErrorEncountered());
	}

	@Test
	public void aTrackingDatabaseWhoseScriptFailsIsNotOpenedEmpty() {
		// no bootstrap script for "none", no upgrade script to version 6 of "tracking"
		assertThrows(RuntimeException.class, () -> new AssetBootstrappedHelper(BCGApp.getInstance(), "none", "none.sqlite", 1).getWritableDatabase());
		assertThrows(RuntimeException.class, () -> new AssetBootstrappedHelper(BCGApp.getInstance(), "tracking", "later.sqlite", 6).getWritableDatabase());
	}

	@Test
	public void aRailsUploadKeepsTheCityCodeTheHelperFindsForTheRide() throws Exception {
		recordRide(openBikeComputer(), 21, 10, 5);
		// The override fixes the city code the helper finds, so the assertion shows that the
		// upload stores exactly that value.
		TrackingHelper helper = new TrackingHelper(app) {
			@Override
			protected String findTracksCityCountryCode(JSONArray points) {
				return "gb-westminster";
			}
		};
		RailsAPIAuthentication auth = new RailsAPIAuthentication() {
			public String getDeviceUUID() { return BCGApp.getInstallationIdForTrackUpload(); }
			public String getAPIKey() { return null; }
		};
		assertEquals(TrackingHelper.UploadResult.SUCCESS, helper.upload(new TrackManager(app), auth, false, false));
		assertEquals("gb-westminster", DatabaseUtils.stringForQuery(helper.getReadableDatabase(), "SELECT cccode FROM syncd_tracks", null));
	}

	@Test
	public void cancellingSeveralRailsRequestsCancelsEachOne() throws Exception {
		TrackManager api = new TrackManager(app);
		// Slot 0 counts cancellations and slot 1 responses; an array lets the anonymous listener
		// update them.
		int[] canceled = new int[2];
		RailsAPI.APIResponseListener listener = new RailsAPI.APIResponseListener() {
			public void responseReceived(JSONArray response) { canceled[1]++; }
			public void requestCanceled() { canceled[0]++; }
		};
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", "a-device");
		int first = api.callAPIAsync(RailsAPI.ApiMethod.TRACKS_GET_DEVICE_TRACKS, params, null, listener);
		int second = api.callAPIAsync(RailsAPI.ApiMethod.TRACKS_GET_DEVICE_TRACKS, params, null, listener);
		api.cancleAPIAsyncCall(first, second);
		// Waits until both requests have answered one way or the other, then requires that both
		// were cancelled.
		waitUntil(() -> canceled[0] + canceled[1] == 2);
		assertEquals(2, canceled[0]);
	}

	@Test
	public void aDeviceRequestOnATurkishPhoneGoesToTheDevicesPath() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("id", "a-device");
			new TrackManager(app).callAPI(RailsAPI.ApiMethod.DEVICES_GET_DEVICE_BY_UUID, params, null);
		} finally {
			// The default locale is restored in finally so later tests do not run in Turkish.
			Locale.setDefault(locale);
		}
		assertEquals(1, server.requests("/api/v1/devices/a-device.json").size());
	}
}
