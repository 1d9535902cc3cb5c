/*
 * Checks the one-time download of the device's rides that follows an update from an old version.
 * An update is simulated by storing lastVersionCode 20100 and running the application's onCreate
 * again. syncStarted drains the started-service queue looking for TRACKS_UPDATE_ACTION. runSync
 * checks the start screen's progress dialog, runs the sync intent in a built IntentService and
 * checks that the dialog closes. serverRidesListed counts the syncd_tracks rows. A first attempt
 * against an unreachable server lists nothing, and the next start retries and succeeds; after that
 * no sync is started.
 */
package org.tallemex.data.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.data.Settings;
import org.tallemex.data.TrackingHelper;

/** Job: the one-time re-sync of the device's rides after an update from a version before 20210. */
@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper", "org.tallemex.TrackingFragment" })
public class TracksResyncTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The sync service intent the app started since the last look, or null. */
	Intent syncStarted() {
		Intent intent;
		// Each call removes the intents it reads, so a later call sees only newer starts, and
		// services with other actions are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (TracksSyncIntentService.TRACKS_UPDATE_ACTION.equals(intent.getAction()))
				return intent;
		return null;
	}

	/** The host runs the started sync; the start screen's progress dialog closes. */
	void runSync(Intent intent) {
		ProgressDialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				progress = (ProgressDialog) dialog;
		// If no progress dialog is shown, progress stays null and this line throws.
		assertTrue(progress.isShowing());
		assertEquals(app.getString(R.string.sync_lost_tracks_dialog_msg), shadowOf(progress).getMessage());
		// The service handles the intent on the test thread, so the sync is complete when this
		// returns.
		Robolectric.buildIntentService(TracksSyncIntentService.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
	}

	int serverRidesListed() {
		return new TrackingHelper(app).getReadableDatabase().rawQuery("SELECT * FROM syncd_tracks", null).getCount();
	}

	@Test
	public void afterAnUpdateFromAnOldVersionTheRidesAreFetchedOnceUntilItWorks() throws Exception {
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		BCGApp.getSettings().setUploadUsingWifi(false);
		recordRide(openBikeComputer(), 21, 10, 5);
		// Recording a ride alone never starts the re-sync.
		assertNull(syncStarted());
		// The ride's upload must finish first so the server holds the ride that the re-sync will
		// fetch.
		waitUntil(() -> !BCGApp.getTrackingUploadService().getCurrentState().contains("progress"));
		// the process starts again after an update from version 20100
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lastVersionCode", 20100).commit();
		BCGApp.getInstance().onCreate();
		String url = System.getProperty("server.url");
		// The failing first attempt comes from pointing the server URL at a bad path; the URL is
		// restored right after.
		System.setProperty("server.url", url + "/unreachable");
		launch();
		runSync(syncStarted());
		System.setProperty("server.url", url);
		// The failed attempt stores nothing and does not count as done, so the next start retries.
		assertEquals(0, serverRidesListed());
		launch();
		runSync(syncStarted());
		assertEquals(1, serverRidesListed());
		// The fetched ride matches the one already on the device, so a single local track remains.
		assertEquals(1, new TrackingHelper(app).getAllTracks().size());
		launch();
		assertNull(syncStarted());
	}
}
