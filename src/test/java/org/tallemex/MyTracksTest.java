/*
 * Robolectric tests for ride totals and the My Tracks list on the bike computer screen.
 * openMyTracks opens the list, and sync taps the list's menu button, then runs the sync service
 * the app started, since the test host does not run started services itself. One test records two
 * rides under different upload settings and checks the list before and after a sync. The other
 * checks the empty list's text with recording off and after a sync. The Config annotation asks
 * Robolectric to instrument the two listed classes.
 */
package org.tallemex;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.Settings;
import org.tallemex.data.util.TracksSyncIntentService;

/** Job: ride totals and the My Tracks list with its sync. */
@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper", "org.tallemex.TrackingFragment" })
public class MyTracksTest extends AppTestBase {

	// Package-private and static so other test classes can reuse it with their own activity.
	static ListView openMyTracks(BikeComputerActivity bc) {
		bc.findViewById(R.id.toMyTracks).performClick();
		ShadowLooper.idleMainLooper();
		return (ListView) bc.findViewById(R.id.myTracksContainer).findViewById(R.id.more_list);
	}

	/** Taps the list's status-bar menu; the host runs the sync service the app starts. */
	static ListView sync(BikeComputerActivity bc) {
		View myTracks = bc.findViewById(R.id.myTracksContainer);
		myTracks.findViewById(R.id.statusBarMenuButton).performClick();
		// Advances the main looper by 600 ms, so work the tap posted with a delay of up to that
		// long runs before the progress view is checked.
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		assertEquals(View.VISIBLE, myTracks.findViewById(R.id.syncProgress).getVisibility());
		Intent intent;
		// Other services the app started are skipped; if none carries the sync action,
		// getNextStartedService returns null and the loop fails with an exception.
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!TracksSyncIntentService.TRACKS_UPDATE_ACTION.equals(intent.getAction()));
		// The service's work runs here, on the test thread, before the looper is idled so its
		// results reach the list.
		Robolectric.buildIntentService(TracksSyncIntentService.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, myTracks.findViewById(R.id.syncProgress).getVisibility());
		return (ListView) myTracks.findViewById(R.id.more_list);
	}

	@Test
	public void myTracksListsLocalAndServerRidesAndItsMenuSyncsWithTheServer() throws Exception {
		// Personalized recording with uploads allowed over any connection, so the first ride can
		// be uploaded.
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		BCGApp.getSettings().setUploadUsingWifi(false);
		BikeComputerActivity bc = openBikeComputer();
		recordRide(bc, 21, 10, 5);
		// The first ride's upload must finish before upload is limited to WiFi.
		waitUntil(() -> !BCGApp.getTrackingUploadService().getCurrentState().contains("progress"));
		// With uploads limited to WiFi, the second ride is expected to stay local and show as Not
		// uploaded.
		BCGApp.getSettings().setUploadUsingWifi(true);
		recordRide(bc, 31, 10, 5);
		// The two rides listed below as 200 m and 300 m add up to the 500 m total shown on the
		// screen.
		assertNotNull(find(bc.getWindow().getDecorView(), "500 m"));
		ListView list = openMyTracks(bc);
		assertNotNull(find(list, "Uploaded"));
		assertNotNull(find(list, "Not uploaded"));
		list = sync(bc);
		assertEquals(2, list.getCount());
		assertNotNull(find(list, "200 m"));
		assertNotNull(find(list, "Uploaded"));
		assertNotNull(find(list, "300 m"));
		assertNotNull(find(list, "Not uploaded"));
		// The test expects exactly one row in syncd_tracks after the sync.
		assertEquals(1, new org.tallemex.data.TrackingHelper(bc).getReadableDatabase().rawQuery("SELECT * FROM syncd_tracks", null).getCount());
	}

	@Test
	public void anEmptyListSaysWhetherRecordingIsOffAndASyncReloadsIt() throws Exception {
		BikeComputerActivity bc = openBikeComputer();
		ListView list = openMyTracks(bc);
		// Recording is off at this point, so the empty list shows the disabled message.
		assertNotNull(find(list, bc.getString(R.string.tracking_feature_disabled)));
		// Turning recording on alone does not refresh the list; the sync below reloads it, leaving
		// a single row with the empty-list text.
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		list = sync(bc);
		assertEquals(1, list.getCount());
		assertNotNull(find(list, bc.getString(R.string.tracking_empty)));
	}
}
