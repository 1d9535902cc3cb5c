/*
 * Fetches the tracks synced for this installation on the IntentService worker thread, stores them
 * through TrackingHelper, and reports the outcome with a local TRACKS_UPDATE_DONE broadcast. Only
 * TRACKS_UPDATE_ACTION is handled; other actions send nothing.
 */
package org.tallemex.data.util;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.tallemex.BCGApp;
import org.tallemex.data.TrackingHelper;
import org.tallemex.util.TrackManager;
import org.json.JSONArray;

public class TracksSyncIntentService extends IntentService {
	private static final String TAG = TracksSyncIntentService.class.getName();
	
	public static final String TRACKS_UPDATE_ACTION = "org.tallemex.TRACKS_UPDATE";
	public static final String TRACKS_UPDATE_DONE = "org.tallemex.TRACKS_UPDATE_DONE";
	
	public static final String TRACKS_UPDATE_SUCCESS_EXTRA_KEY = "update_success";
	public static final String TRACKS_UPDATE_ERROR_CODE_EXTRA_KEY = "error_code";
	
	public TracksSyncIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent onUpdateDoneIntent = new Intent(TRACKS_UPDATE_DONE);
		
		switch (intent.getAction()) {
		case TRACKS_UPDATE_ACTION:
			TrackManager tManager = new TrackManager(this);

			JSONArray tracks = tManager.getSyncedTracksForDevice(BCGApp.getInstallationIdForTrackUpload());

			// A response that passes isValidResponse for the start_time key is written to the
			// database; otherwise the status code of the first array element tells an empty
			// success apart from an error.
			if (tManager.isValidResponse(tracks, "start_time")) {
				// update db
				TrackingHelper tHelper = new TrackingHelper(this);
				tHelper.updateSyncdTracks(tracks, tManager);
				
				onUpdateDoneIntent.putExtra(TRACKS_UPDATE_SUCCESS_EXTRA_KEY, true);
			} else if (tManager.getResponseStatusCode(tManager.getJSONObjectFromArray(tracks, 0)) == TrackManager.STATUS_CODE_SUCCESS) {
				// no new tracks uploaded -> nothing to do
				onUpdateDoneIntent.putExtra(TRACKS_UPDATE_SUCCESS_EXTRA_KEY, true);
			} else {
				// On error only the code is attached, so receivers find no success extra in this
				// case.
				onUpdateDoneIntent.putExtra(TRACKS_UPDATE_ERROR_CODE_EXTRA_KEY, tManager.getResponseStatusCode(tManager.getJSONObjectFromArray(tracks, 0)));
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(onUpdateDoneIntent);
			
			break;
		}
	}
}
