package org.tallemex.kraken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import org.tallemex.kraken.model.Track;
import org.tallemex.kraken.settings.AuthenticationSettings;
import org.tallemex.kraken.settings.RailsAPIAuthentication;
import org.tallemex.kraken.settings.TrackingSettings;
import org.tallemex.util.KrakenFlags;

public class TrackingUploadService {
	
	private static final String TAG = TrackingUploadService.class.getName();

	// reminder timespan (in sec) after which to issue a reminder to upload data
	private static final int REMINDER_TIMESPAN  = 60 * 60 * 24 * 2; // two days
	
	// number of tracks after which we start reminding the user to upload
	// tracks
	private static final int REMINDER_TRACK_COUNT = 5;
	
	// if uploading tracks using wifi is enabled, a wifi-receiver is registered
	// as soon as an upload is requested but no connection is available
	private static final int WIFI_RETRY_SEC = 5 * 60;
	
	private TrackingSettings settings;

	private Context context;
	
	private RailsAPI railsAPI;
	
	private API api;
	
	private AuthenticationSettings auth;
	
	private RailsAPIAuthentication railsAuth;
	
	private TrackingHelper trackingHelper;
	
	// timestamp of the most recent upload request
	private long requestTimestamp;
	
	private SharedPreferences prefs;
	
	private ConnectivityManager conn;
	
	// background tasks cannot be restarted, therefore we need manual management for them
	private boolean uploadInProgress;
	
	private boolean uploadQueued;
	
	
	/**
	 * Constructor for the plain API
	 */
	public TrackingUploadService(Context context,
			API api,
			AuthenticationSettings auth,
			TrackingSettings settings,
			TrackingHelper localTrackingHelper) {
		this.context = context;
		this.settings = settings;
		this.api = api;
		this.auth = auth;
		this.settings = settings;
		this.trackingHelper = localTrackingHelper;
		
	}
	
	
	/**
	 * Constructor for rails API
	 */
	public TrackingUploadService(Context context,
			RailsAPI api,
			RailsAPIAuthentication auth,
			TrackingSettings settings,
			TrackingHelper localTrackingHelper) {
		this.context = context;
		this.settings = settings;
		this.railsAPI = api;
		this.railsAuth = auth;
		this.trackingHelper = localTrackingHelper;
	}
	
	
	/**
	 * Creates the preferences and connectivity handles only when missing. Every method that reads
	 * prefs or conn calls this first, so it must run again after destroy().
	 */
	private void init() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (conn == null) {
			conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}
	
	
	/**
	 * Drops the cached handles. The next init() creates them again, so calling this between uses
	 * loses no state.
	 */
	private void destroy() {
		prefs = null;
		conn = null;
	}
	
	
	/**
	 * With wifi-only upload, only the wifi network counts, even when mobile data is connected.
	 * Otherwise any active network counts. No network info means not connected.
	 */
	public boolean connectionAvailable() {
		init();
		NetworkInfo networkInfo = null;
		if (settings.getUploadUsingWifi()) {
			networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			networkInfo = conn.getActiveNetworkInfo();
		}
		return (networkInfo == null) ? false : networkInfo.isConnected();
	}
	
	
	/**
	 * Long.MAX_VALUE as the cutoff time counts every uploadable track. Returns 0 while tracking is
	 * disabled, which turns performRequestUpload into a no-op.
	 */
	public int getSynchronizableTracks() {
		if (!this.settings.isTrackingEnabled()) {
			return 0;
		}
		TrackingHelper th = new TrackingHelper(context);
    	List<Track> tracks = th.getUploadableTracksBeforeTime(Long.MAX_VALUE, KrakenFlags.DEBUG);
    	return tracks.size();
	}
	
	
	/**
	 * @see requestUpload(boolean) 
	 */
	public void requestUpload() {
		this.requestUpload(false);
	}
	

	/**
	 * Initiate the upload of unsynchronized tracks.
	 * This method will normally upload as soon as it is called if a suitable connection
	 * is available, ie
	 * - wifi if model wants to use wifi
	 * - wifi or 3g/2g if model wants to use any connection
	 * If the model wants to use wifi but no is available at the time requestUpload() is
	 * called, a wifi receiver is registered and the upload happens as soon as wifi is
	 * available.
	 * @param forceConnection try to upload regardless of connection being available
	 */
	public void requestUpload(boolean forceConnection) {
		// Any exception from the upload request is logged and swallowed, so callers never see it.
		try {
			this.performRequestUpload(forceConnection);
		} catch (Exception e) {
			if (e != null) {
				Log.w(TAG, "error while uploading: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}


	protected void performRequestUpload(boolean forceConnection) {
		if (this.getSynchronizableTracks() == 0) {
			return;
		}
		// Updated even when the request is then dropped as queued or in progress. The next
		// UploadTask copies the latest value in onPreExecute.
		requestTimestamp = System.currentTimeMillis();
		if (uploadQueued) {
			Log.d(TAG, "upload already queued");
			return;
		}
		if (uploadInProgress) {
			Log.d(TAG, "upload already in progress");
			return;
		}
		this.init();

		// if there is no last successful upload beeing set so far, schedule
		// the time of the first attempt
		long lastSuccess = prefs.getLong("lastSuccessfulUpload", 0);
		// Without this baseline the reminder checks would measure from time 0 and pass the two-day
		// limit at once. The first request starts the reminder clock instead.
		if (lastSuccess == 0) {
			Log.d(TAG, "mark initial upload timestamp");
			this.markSuccess();
		}

		// if connection is available or forced, simply upload if a suitable
		// connection is available
		if (connectionAvailable() || forceConnection) {
			Log.d(TAG, "connection available, trying to upload now...");

			UploadTask t = new UploadTask();
			t.execute();

			// no con is available, and we want to upload using wifi, so we wait
			// for a wifi connection
		} else if (settings.getUploadUsingWifi()) {
			Log.d(TAG, "connection not available and wifi enabled, waiting for wifi...");
			WifiReceiver r = new WifiReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Set before registering, so the flag is already true when the receiver first fires.
			// WifiReceiver clears it.
			uploadQueued = true;
			context.registerReceiver(r, filter);

			// no con is available, but we dont want to upload using wifi, so we
			// should not attempt an upload at all and mark it as failed instead
		} else {
			Log.d(TAG, "no connection available, not waiting for wifi, upload failed...");
			// Only lastFailedUpload changes here. lastSuccessfulUpload keeps aging toward the
			// reminder threshold.
			markFailure();
		}
	}

	
	/**
	 * Example: last success three days ago gives 259200 s, which is more than 172800 s. Six or
	 * more pending tracks then show the reminder. Exactly five do not.
	 */
	public boolean shouldShowWifiReminder() {
		this.init();
		return settings.getUploadUsingWifi()
			   && !this.connectionAvailable()
			   && this.getSynchronizableTracks() > REMINDER_TRACK_COUNT
			   && (((System.currentTimeMillis() - prefs.getLong("lastSuccessfulUpload", 0))/1000) > REMINDER_TIMESPAN);
	}
	
	
	/**
	 * Same as the wifi check but for the any-connection setting, so at most one of the two is
	 * true.
	 */
	public boolean shouldShowMobileReminder() {
		this.init();
		return !settings.getUploadUsingWifi()
			   && !this.connectionAvailable()
			   && this.getSynchronizableTracks() > REMINDER_TRACK_COUNT
			   && (((System.currentTimeMillis() - prefs.getLong("lastSuccessfulUpload", 0))/1000) > REMINDER_TIMESPAN);
	}
	
	
	protected void markSuccess() {
		this.init();
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("lastSuccessfulUpload", System.currentTimeMillis());
		e.commit();
	}
	
	
	protected void markFailure() {
		this.init();
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("lastFailedUpload", System.currentTimeMillis());
		e.commit();
	}
	
	
	public long getLastSuccess() {
		this.init();
		return prefs.getLong("lastSuccessfulUpload", 0);
	}
	
	
	public long getLastFailure() {
		this.init();
		return prefs.getLong("lastFailedUpload", 0);
	}
	
	
	/**
	 * Resets the success timestamp, which hides both reminders for another two days.
	 */
	public void markReminderDismissed() {
		this.markSuccess();
	}
	
	
	public void setAuthErrorEncountered(boolean authErrorEncountered) {
		this.init();
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("authErrorEncountered", authErrorEncountered);
		e.commit();
	}
	
	
	public boolean isAuthErrorEncountered() {
		this.init();
		return prefs.getBoolean("authErrorEncountered", false);
	}
	
	
	/**
	 * Sets uploadInProgress from onPreExecute until onPostExecute or onCancelled, so
	 * performRequestUpload starts no second task.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		
		private long taskRequestTimestamp;

		@Override
		protected void onPreExecute() {
        	Log.d(TAG, "begin upload for timestamp " + requestTimestamp);
        	uploadInProgress = true;
        	taskRequestTimestamp = requestTimestamp;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
        	// Tracks still uploadable from before this moment count as failed. Tracks recorded
        	// during the upload do not.
        	long uploadStartTime = System.currentTimeMillis();
        	// Synchronized tracks are cleaned with true only for the rails API.
        	boolean cleanSyncdTracks = (railsAPI != null) ? true : false;
        	TrackingHelper.UploadResult res;
        	if (railsAPI != null) {
        		res = trackingHelper.upload(railsAPI,
						railsAuth, 
						false,
						KrakenFlags.DEBUG);
        	} else {
        		res = trackingHelper.upload(api, auth, false, KrakenFlags.DEBUG);
        	}
        	if (res == TrackingHelper.UploadResult.AUTH_ERROR) {
    			// This flag is persisted and is not reset here on a later successful upload.
    			setAuthErrorEncountered(true);
    		}
    		List<Track> failedTracks = trackingHelper.getUploadableTracksBeforeTime(uploadStartTime, KrakenFlags.DEBUG);
    		Log.d(TAG, "upload failed tracks: " + failedTracks.size());
    		// if synced tracks should be cleaned up, do it
    		if (settings.cleanupSynchronizedTracks()) {
    			Log.d(TAG, "cleaning up synchronized tracks");
    	    	trackingHelper.cleanupSynchronizedTracks(cleanSyncdTracks);
    		}
    		// Success only if no track from before the upload start remains uploadable.
    		return failedTracks.size() == 0 ? true : false;
		}

		@Override
		protected void onCancelled(Boolean result) {
        	// Without this reset, a cancelled task would block all later requests.
        	uploadInProgress = false;
	    	Log.d(TAG, "upload cancelled!");
		}
		
		@Override
		protected void onPostExecute(Boolean uploaded) {
        	uploadInProgress = false;
	    	Log.d(TAG, "upload result: " + uploaded);
	    	if (uploaded) {
	    		markSuccess();
	    	} else {
	    		markFailure();
	    	}
		}
	}
	
	
	/**
	 * Receiver for connectivity-changes
	 * If a change is detected an attempt is made to sync any pending tracks
	 * using wifi
	 */
	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (connectionAvailable()) {
				Log.d(TAG, "upload on wifi: connected starting upload");
                UploadTask t = new UploadTask();
                t.execute();
                context.unregisterReceiver(this);
                uploadQueued = false;
			}
			Log.d(TAG, "upload on wifi: no connection yet");
		}
	};
	
	
	/**
	 * Example: "<connected><wifi><upload in progress>".
	 */
	public String getCurrentState() {
		String ret;
		ret = (connectionAvailable()) ? "<connected>" : "<disconnected>";
		ret += ((settings.getUploadUsingWifi()) ? "<wifi>" : "<all>");
		if (uploadInProgress) {
			ret += ("<upload in progress>");
		}
		if (uploadQueued) {
			ret += ("<wifi queued>");
		}
		return ret;
	}
}
