/*
 * Records location tracks in a local SQLite database and sends them to a server. A caller starts a
 * track with startTracking and feeds fixes through addLocation, passing the returned TrackingToken
 * each time. It ends the track with stopTracking, which stamps the end time, computes distance,
 * duration and average speed, marks the track complete and may delete it as too short. Either
 * upload overload then selects complete tracks, builds a request from the stored points, marks
 * accepted tracks synchronized and raises the error count of the rest. Subclasses can add
 * metadata, a tracking setting, a city/country code or a different too-short rule through
 * protected hooks.
 */
package org.tallemex.kraken;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.tallemex.kraken.model.Track;
import org.tallemex.kraken.model.TrackingMode;
import org.tallemex.kraken.model.TrackingToken;
import org.tallemex.kraken.settings.AuthenticationSettings;
import org.tallemex.kraken.settings.RailsAPIAuthentication;
import org.tallemex.util.AssetBootstrappedHelper;
import org.tallemex.util.KrakenFlags;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingHelper extends AssetBootstrappedHelper {

	private static final String TAG = TrackingHelper.class.getName();

	private static final int DB_VERSION = 5;

	/**
	 * Compared with the distance column, which holds meters summed from Location.distanceTo;
	 * MIN_TRACK_DURATION is in milliseconds (60 000) and is compared with end_time - start_time.
	 */
	public static final int MIN_TRACK_DISTANCE = 100;
	public static final int MIN_TRACK_DURATION = 60 * 1000;

	/**
	 * A step between two fixes can only be judged erroneous when it is longer than this; shorter
	 * steps are always counted toward the distance.
	 */
	public static final int ERRONEOUS_DISTANCE_THRESHOLD = 100; // in meters
	public static final int ERRONEOUS_SPEED_THRESHOLD = 30; // in meters/second

	/**
	 * Tracks whose upload_error_count has reached this value are left out of uploads unless
	 * ignoreErrorCount is set.
	 */
	public static final int ERROR_COUNT_IGNORE = 5;
	
	/**
	 * The unsyncd tables hold tracks and points recorded on the device; the syncd track table
	 * receives the summary the server returns for each accepted track.
	 */
	public static final String UNSYNCD_TRACK_TABLE_NAME = "unsyncd_tracks";
	public static final String SYNCD_TRACK_TABLE_NAME = "syncd_tracks";

	public static final String UNSYNCD_TRACK_POINTS_TABLE_NAME = "unsyncd_track_points";
	public static final String SYNCD_TRACK_POINTS_TABLE_NAME = "syncd_track_points_cache";

	/**
	 * A point's src column stores the index into this array: gps is 0, network 1, test 2, and any
	 * other or null provider gets 3, the array length.
	 */
	private static final String[] LOCATION_SOURCES = { "gps", "network", "test" };

	/**
	 * Sentinel for a missing bearing, speed or time delta; addLocation stores NULL for it, and the
	 * upload builders leave the matching key out.
	 */
	public static int NO_VALUE = Integer.MAX_VALUE;

	/**
	 * getMillisForDateTimeString parses with this same pattern after removing the zone letter.
	 */
	public static final String DB_DATE_TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	protected String getServerDBTimeStampFormat(long timestamp, TimeZone tz) {
		SimpleDateFormat df = new SimpleDateFormat(DB_DATE_TIME_FORMAT_PATTERN);
		df.setTimeZone(tz);

		return df.format(timestamp);
	}

	/**
	 * Uses the default zone's offset at the given instant, so daylight saving at that moment
	 * counts; an offset of 3 600 000 ms yields 60.
	 */
	private int getUTCOffsetMinutes(long time) {
		return TimeZone.getDefault().getOffset(time) / (60 * 1000);
	}

	/**
	 * AUTH_ERROR takes precedence over the other values even when some tracks succeeded; NO_TRACKS
	 * is returned when nothing was selected.
	 */
	public enum UploadResult {
		NO_TRACKS,
		AUTH_ERROR,
		SOME_FAILED,
		ALL_FAILED,
		SUCCESS
	};

	private Context context;

	public TrackingHelper(Context ctx, String dbName) {
		super(ctx, "tracking", dbName, DB_VERSION);
		this.context = ctx;
	}

	public TrackingHelper(Context ctx) {
		this(ctx, "tracking.sqlite");
	}

	/**
	 * Filled by the RailsAPI upload with the response object of each track it rejected; it is
	 * replaced on every such call and is null before the first one.
	 */
	private JSONArray errorneousTracks;
	public JSONArray getErrorneousTracksJSON() { return errorneousTracks; }

	/**
	 * Inserts an incomplete track row stamped with the current time; the returned token carries
	 * its row id and must be passed to addLocation and stopTracking.
	 */
	public TrackingToken startTracking(boolean recordEmpty, String additionalDesc) {
		SQLiteDatabase db = getWritableDatabase();

		long trackStartTime = System.currentTimeMillis();
		ContentValues trackVals = new ContentValues();
		trackVals.put("additional_desc", additionalDesc);
		trackVals.put("start_time", trackStartTime);
		long trackId = db.insert(UNSYNCD_TRACK_TABLE_NAME, null, trackVals);

		TrackingToken token = new TrackingToken(trackId, TrackingMode.TRACK, recordEmpty);
		token.startTime = trackStartTime;

		db.close();
		return token;
	}

	public TrackingToken addLocation(TrackingToken token, Location loc, int bearing) {

		// Returning null keeps a caller that reassigns its token from the result in the untracked
		// state.
		if (token == null) {
			Log.d(TAG, "no tracking token, not adding location");
			return null;
		}

		long now = System.currentTimeMillis();
		boolean firstPoint = false;

		// The running distance kept on the token skips jumps that isErroneousLocation rejects,
		// using the wall-clock gap since the previous call rather than the fix's own time.
		if (token.lastLocation != null) {
			if (!isErroneousLocation(token.lastLocation, loc, now - token.lastLocationTime)) {
				token.distance += token.lastLocation.distanceTo(loc);
			} else {
				Log.d(TAG, "skipping erroneous distance: " + token.lastLocation.distanceTo(loc) + " (in dt " + (now - token.lastLocationTime) + ")");
			}
		} else {
			firstPoint = true;
			token.firstLocationTime = now;
		}

		// The rejected fix still becomes the reference point, so the next step is measured from
		// it.
		token.lastLocation = loc;
		token.lastLocationTime = now;

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("track_id", token.id);
		// Coordinates are stored as integers in units of 10^-7 degrees: a latitude of 52.5 becomes
		// 525000000.
		cv.put("lat", Math.round(loc.getLatitude() * 1000 * 10000));
		cv.put("lon", Math.round(loc.getLongitude() * 1000 * 10000));
		cv.put("accuracy", Math.round(loc.getAccuracy()));
		cv.put("time", now);
		cv.put("height", Math.round(loc.getAltitude()));

		if (bearing == NO_VALUE) {
			cv.putNull("bearing");
		} else {
			// Negative bearings are shifted into 0..359, so -90 is stored as 270.
			cv.put("bearing", bearing < 0 ? 360 + bearing : bearing);
		}

		cv.put("src", getLocationSourceIndex(loc));

		if (loc.hasSpeed()) {
			cv.put("gps_speed", loc.getSpeed());
		} else {
			cv.putNull("gps_speed");
		}

		if (loc.hasBearing()) {
			cv.put("gps_bearing", loc.getBearing());
		} else {
			cv.putNull("gps_bearing");
		}

		// Only the first point records how far the fix's own time lies from the track start; later
		// points store NULL.
		if (firstPoint) {
			long timeDelta = loc.getTime() - token.startTime;
			cv.put("gps_time_delta", timeDelta);
		} else {
			cv.putNull("gps_time_delta");
		}

		db.insert(UNSYNCD_TRACK_POINTS_TABLE_NAME, null, cv);
		db.close();

		return token;
	}

	// returns whether track was deleted during stop
	public boolean stopTracking(TrackingToken token) {

		SQLiteDatabase db = getWritableDatabase();

		// The order matters: distance must be computed and complete set to 1 before
		// removeCompleteTrackIfTooShort, whose delete matches only complete rows and tests the
		// distance column.
		setTrackEnded(db, token.id);
		calculateValuesTrack(db, token.id);
		setTrackComplete(db, token.id, true);

		// A token created with recordEmpty keeps even a short or empty track.
		boolean trackCompletelyRemoved = !token.recordEmpty && removeCompleteTrackIfTooShort(db, token.id);
		db.close();

		return trackCompletelyRemoved;
	}

	private void setTrackEnded(SQLiteDatabase db, long trackId) {
		ContentValues values = new ContentValues();
		values.put("end_time", System.currentTimeMillis());
		db.update(UNSYNCD_TRACK_TABLE_NAME, values, "_id = " + trackId, null);
	}

	/**
	 * Reports whether less than 2 MiB (2 097 152 bytes) is free on the filesystem holding the
	 * database file.
	 */
	public boolean isLowOnSpace() {
		SQLiteDatabase db = getReadableDatabase();
		String path = db.getPath();
		db.close();

		StatFs stats = new StatFs(path);
		// The cast to long comes before the multiply so that the product of block count and block
		// size does not overflow int.
		long freeSpace = (long) stats.getAvailableBlocks() * stats.getBlockSize();

		return freeSpace < 2 * 1024 * 1024;
	}

	/**
	 * Flags a step as a jump when it is over 100 m and implies more than 30 m/s: 150 m in 2000 ms
	 * gives 75 m/s and is flagged, while 150 m in 10 000 ms gives 15 m/s and is kept.
	 */
	private boolean isErroneousLocation(Location last, Location cur, long deltaTms) {
		boolean ret = false;
		if (last != null && cur != null) {
			double distance = last.distanceTo(cur);
			if (distance > ERRONEOUS_DISTANCE_THRESHOLD) {
				// A zero time gap would divide by zero, so any distance over the threshold in no
				// time counts as a jump.
				if (deltaTms == 0 && distance > 0) {
					ret = true;
				} else {
					double speed = (1000.0d * distance) / deltaTms;
					if (speed > ERRONEOUS_SPEED_THRESHOLD) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/*
	 * Iterates all track points of this track, filters out "jumps" based on
	 * isErroneousLocation() and stores overall distance, duration and average
	 * speed (based on timestamps and overall distance) of this track.
	 * Nothing is stored if the track has no points.
	 */
	private void calculateValuesTrack(SQLiteDatabase db, long trackId) {

		long firstTimestamp = Long.MAX_VALUE;
		long timestamp = Long.MIN_VALUE, lastTimestamp = Long.MIN_VALUE;
		Location currentLoc = null, lastLoc = null;
		double latitude = 0, longitude = 0;
		double distance = 0;

		Cursor c = db.rawQuery("SELECT lat, lon, accuracy, time, height, bearing FROM " + UNSYNCD_TRACK_POINTS_TABLE_NAME
				+ " WHERE track_id = " + trackId + " ORDER BY ROWID", null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Reverses the 10^-7 degree scaling applied in addLocation.
			latitude = c.getInt(0) / 1000d / 10000d;
			longitude = c.getInt(1) / 1000d / 10000d;
			timestamp = c.getLong(3);

			currentLoc = new Location(LocationManager.GPS_PROVIDER);
			currentLoc.setLatitude(latitude);
			currentLoc.setLongitude(longitude);

			if (firstTimestamp == Long.MAX_VALUE) {
				firstTimestamp = timestamp;
			}

			// Jumps are judged with the stored point times, so the distance here can differ from
			// the token's running distance.
			if (lastLoc != null && !isErroneousLocation(lastLoc, currentLoc, timestamp - lastTimestamp)) {
				distance += currentLoc.distanceTo(lastLoc);
			}

			lastTimestamp = timestamp;
			lastLoc = currentLoc;

			c.moveToNext();
		}
		c.close();

		if (c.getCount() != 0) {
			// Two points at 0 and 120 000 ms with 600 m between them give a duration of 120 s and
			// an average of 5.0 m/s; a single point gives 0.
			double avgSpeed = firstTimestamp == lastTimestamp ? 0 : distance / ((lastTimestamp - firstTimestamp) / 1000);

			ContentValues values = new ContentValues();
			values.put("calculation_time", System.currentTimeMillis());
			values.put("distance", (int) Math.round(distance));
			values.put("avg_speed", avgSpeed);
			values.put("duration", (lastTimestamp - firstTimestamp) / 1000);
			db.update(UNSYNCD_TRACK_TABLE_NAME, values, "_id = " + trackId, null);
		}
	}

	/**
	 * Submits this user's tracks to the track.send API method.
	 *
	 * @param api API instance to submit to.
	 * @param auth Authentication for this user.
	 * @param reupload true for resubmitting synchronized tracks, false otherwise
	 * @param ignoreErrorCount true for also submitting tracks that generated repetitive submission errors, false otherwise
	 * @return The submission result
	 */
	public UploadResult upload(API api, AuthenticationSettings auth,
	                           boolean reupload, boolean ignoreErrorCount) {

		TrackingHelper that = new TrackingHelper(context);
		SQLiteDatabase db = that.getWritableDatabase();
		Cursor c = getTracksCursor(db, reupload, ignoreErrorCount);
		String msg = "found" + (reupload ? "" : " unsynchronized") + " tracks: ";
		Log.d(TAG, msg + c.getCount());

		HashSet<Long> succTracks = new HashSet<Long>();
		HashSet<Long> allTracks = new HashSet<Long>();
		boolean authFailed = false;

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Each track is tried on its own; an exception is only logged, and the loop moves on
			// to the next track.
			try {
				Log.d(TAG, "uploading track " + c.getString(1));
				long trackId = c.getLong(0);
				allTracks.add(trackId); // all tracks added to this list

				JSONObject params = new JSONObject();
				JSONObject ret;
				Log.d(TAG, "track in full mode");
				addUploadParamsTrack(db, trackId, params);
				// additional_desc must parse as a JSON object, or this track fails through the
				// catch below.
				setTrackMetadata(params, new JSONObject(c.getString(1)));
				ret = api.call("track.send", params, auth);

				if (API.isSuccess(ret)) {
					setTrackSynchronized(db, trackId, true);
					succTracks.add(trackId);
				} else if (API.isAuthenticationError(ret)) {
					authFailed = true;
				}
				if (ret != null && KrakenFlags.DEBUG) {
					Log.v(TAG, ret.toString(2));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			c.moveToNext();
		}

		// With three tracks of which two succeed the result is SOME_FAILED; with none selected it
		// stays NO_TRACKS.
		UploadResult ret = UploadResult.NO_TRACKS;
		if (authFailed) {
			ret = UploadResult.AUTH_ERROR;
		} else if (allTracks.size() > 0 && succTracks.size() == 0) {
			ret = UploadResult.ALL_FAILED;
		} else if (allTracks.size() > 0 && succTracks.size() != allTracks.size()) {
			ret = UploadResult.SOME_FAILED;
		} else if (allTracks.size() > 0 && succTracks.size() == allTracks.size()) {
			ret = UploadResult.SUCCESS;
		}

		// Error counts rise only when at least one track succeeded, so a run where every track
		// fails leaves all counts unchanged.
		if (succTracks.size() > 0) {
			HashSet<Long> failedTracks = new HashSet<Long>(allTracks);
			failedTracks.removeAll(succTracks);
			for (Long errTrack : failedTracks) {
				Log.d(TAG, "track " + errTrack + " failed while others " +
				           "did not, incrementing error count");
				increaseTrackErrorCount(db, errTrack);
			}
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}
		db.close();

		return ret;
	}

	/**
	 * Selects id and description of complete tracks, excluding those at the error limit unless
	 * ignoreErrorCount is set, and those already synchronized unless reupload is set.
	 */
	private Cursor getTracksCursor(SQLiteDatabase db, boolean reupload,
	                               boolean ignoreErrorCount) {
		return db.rawQuery("SELECT _id, additional_desc "
		                   + "FROM " + UNSYNCD_TRACK_TABLE_NAME + " "
		                   + "WHERE complete = 1"
						   + (ignoreErrorCount
						      ? ""
						      : (" AND upload_error_count < " + ERROR_COUNT_IGNORE))
		                   + (reupload ? "" : " AND synchronized == 0"), null);
	}

	/**
	 * Column order here fixes the indices read by both request builders: 5 is bearing, 6 src, 7
	 * gps_speed, 8 gps_bearing, 9 gps_time_delta.
	 */
	private Cursor getTrackPointsCursor(SQLiteDatabase db, long trackId) {
		String query = "SELECT lat, lon, accuracy, time, height, bearing, src, gps_speed, gps_bearing, gps_time_delta" +
			" FROM " + UNSYNCD_TRACK_POINTS_TABLE_NAME + " WHERE track_id = " + trackId +
			" ORDER BY ROWID";
		return db.rawQuery(query, null);
	}

	/**
	 * Send tracks to Rails
	 *
	 * @param api api wrapper
	 * @param railsAuth auth subset
	 * @param reupload re-upload synced tracks
	 * @param ignoreErrorCount also upload tracks that hit the ERROR_COUNT_IGNORE limit
	 * @return result of upload
	 */
	public UploadResult upload(RailsAPI api, RailsAPIAuthentication railsAuth,
	                           boolean reupload, boolean ignoreErrorCount) {
		TrackingHelper that = new TrackingHelper(context);
		SQLiteDatabase db = that.getWritableDatabase();
		Cursor c = getTracksCursor(db, reupload, ignoreErrorCount);
		String msg = "found" + (reupload ? "" : " unsynchronized") + " tracks: ";
		Log.d(TAG, msg + c.getCount());

		HashSet<Long> succTracks = new HashSet<Long>();
		HashSet<Long> allTracks = new HashSet<Long>();
		boolean authFailed = false;
		JSONObject ret = new JSONObject();

		// Reset per call so the list describes only this run's rejected tracks.
		errorneousTracks = new JSONArray();

		UploadResult upres;
		upres = UploadResult.NO_TRACKS;

		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long trackId = c.getLong(0);
				allTracks.add(trackId); // all tracks added to this list

				HashMap<String, Object> params = getRequestParams(db, c, trackId, railsAuth.getDeviceUUID());
				JSONArray result = api.callAPI(RailsAPI.ApiMethod.TRACKS_ADD_TRACK, params, railsAuth.getAPIKey());
				ret = result.optJSONObject(0);

				// Tracks rejected by the server are collected in errorneousTracks, whatever the
				// status code.
				if (!api.isValidResponse(result, "track")) {
					int status = api.getResponseStatusCode(ret);

					if (status == RailsAPI.STATUS_CODE_INVALID_REQUEST) {
						authFailed = true;
					}
					// A track the server reports as already existing has its row deleted from the
					// local track table.
					if (status == RailsAPI.STATUS_CODE_ALREADY_EXISTING) { // conflict, dupe detected
						removeDoubledTrackFromDb(db, trackId);
					}
					errorneousTracks.put(ret);
				} else {
					// success
					setTrackSynchronized(db, trackId, true);
					succTracks.add(trackId);

					// look up the city/country code only if the track has points; it goes on the track
					// object that addTrackToSyncedTable reads, and a null code keeps the server's
					if (( (JSONArray) params.get("points")).length() != 0) {
						ret.getJSONObject("track").putOpt("cccode", findTracksCityCountryCode(((JSONArray) params.get("points"))));
					}
					addTrackToSyncedTable(db, ret);

					if (KrakenFlags.DEBUG) {
						Log.v(TAG, ret.toString(2));
					}
				}
				c.moveToNext();
			}

			// Same classification as the API overload: AUTH_ERROR first, then ALL_FAILED,
			// SOME_FAILED or SUCCESS by comparing the success set with all tracks.
			if (authFailed) {
				upres = UploadResult.AUTH_ERROR;
			} else if (allTracks.size() > 0 && succTracks.size() == 0) {
				upres = UploadResult.ALL_FAILED;
			} else if (allTracks.size() > 0 && succTracks.size() != allTracks.size()) {
				upres = UploadResult.SOME_FAILED;
			} else if (allTracks.size() > 0 && succTracks.size() == allTracks.size()) {
				upres = UploadResult.SUCCESS;
			}

			if (succTracks.size() > 0) {
				HashSet<Long> failedTracks = new HashSet<Long>(allTracks);
				failedTracks.removeAll(succTracks);
				for (Long errTrack : failedTracks) {
					Log.d(TAG, "track " + errTrack + " failed while others " +
						"did not, incrementing error count");
					increaseTrackErrorCount(db, errTrack);
				}
			}
		} catch (Exception ex) {
			// Any exception stops the whole run and reports ALL_FAILED, even if tracks earlier in
			// the loop were already marked synchronized.
			upres = UploadResult.ALL_FAILED;
			c.close();
			db.close();
			return upres;
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}
		db.close();

		return upres;
	}

	/**
	 * Copies the summary of the server's track object into the syncd table with the synced state;
	 * missing numeric fields fall back to optInt and optDouble defaults.
	 */
	private void addTrackToSyncedTable(SQLiteDatabase db, JSONObject resultTrackObject) throws JSONException {

		ContentValues cv = new ContentValues();
		JSONObject resultT = resultTrackObject.optJSONObject("track");
		cv.put("remote_track_id", resultT.optInt("id"));
		cv.put("avg_speed", resultT.optDouble("average_speed"));
		cv.put("distance", resultT.optInt("distance"));
		cv.put("duration", resultT.optInt("duration"));
		cv.put("start_time", resultT.optString("start_time"));
		cv.put("cccode", resultT.optString("cccode", null));
		cv.put("track_state", Track.TRACK_SYNCD);

		db.insert(SYNCD_TRACK_TABLE_NAME, null, cv);
	}

	/**
	 * Builds the Rails request for one track: formatted start, end and current times, the zone
	 * offset, optional tracking setting, a points array and subclass metadata from the track's
	 * description.
	 */
	private HashMap<String, Object> getRequestParams(SQLiteDatabase db,
	                                                 Cursor c,
	                                                 long trackId,
	                                                 String deviceUUID) throws JSONException {

		Track track = getTracks("_id = " + trackId).get(0);
		Cursor tc  = getTrackPointsCursor(db, trackId);

		// Each point's dt is measured from the previous point, and the first point's from the
		// track start: points at start+5000 and start+8000 ms give dt 5000 and 3000.
		long timestamp = track.start_time;

		TimeZone tz = TimeZone.getDefault();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("device_uuid", deviceUUID);
		// Times are written in the device's default zone with its offset, using the server
		// timestamp pattern.
		params.put("start_time", getServerDBTimeStampFormat(track.start_time, tz));
		params.put("end_time", getServerDBTimeStampFormat(track.end_time, tz));
		params.put("current_time", getServerDBTimeStampFormat(System.currentTimeMillis(), tz));
		params.put("timezone_offset", getUTCOffsetMinutes(track.start_time));
		if (!TextUtils.isEmpty(getTrackingSetting())) {
			params.put("tracking_setting", getTrackingSetting());
		}

		JSONArray jsonPoints = new JSONArray();
		// One map is reused for every point; new JSONObject(p) copies its entries before the clear
		// on the next pass.
		HashMap<String, Object> p = new HashMap<String, Object>();

		// Rails takes float for lat/lon.
		tc.moveToFirst();
		while (!tc.isAfterLast()) {
			p.clear();

			int accuracy = tc.getInt(2);
			long curTimestamp = tc.getLong(3);

			int bearing = tc.isNull(5) ? NO_VALUE : tc.getInt(5);
			int src = tc.getInt(6);

			// Speed and GPS bearing are stored as floats but read as int here, so fractions are
			// truncated.
			int gpsSpeed = tc.isNull(7) ? NO_VALUE : tc.getInt(7);
			int gpsBearing = tc.isNull(8) ? NO_VALUE : tc.getInt(8);

			p.put("lat", tc.getInt(0) / (float) (1000 * 10000));
			p.put("lon", tc.getInt(1) / (float) (1000 * 10000));
			p.put("dt", curTimestamp - timestamp);
			p.put("z", tc.getInt(4));
			p.put("pv", accuracy);
			p.put("ph", accuracy);
			if (bearing != NO_VALUE) {
				p.put("cb", bearing);
			}

			// GPS points (source 0) are sent without a src key.
			if (src != 0) {
				p.put("src", src);
			}

			if (gpsSpeed != NO_VALUE) {
				p.put("gs", gpsSpeed);
			}

			if (gpsBearing != NO_VALUE) {
				p.put("gb", gpsBearing);
			}

			jsonPoints.put(new JSONObject(p));
			timestamp = curTimestamp;
			tc.moveToNext();
		}

		Log.d(TAG, "trackpoints length 0 " + jsonPoints.length());

		params.put("points", jsonPoints);
		// additional_desc is parsed as JSON here, so a description that is not a JSON object
		// throws, and the track is not uploaded.
		setTrackMetadata(params, new JSONObject(track.desc));

		if (tc != null && !tc.isClosed()) {
			tc.close();
		}


		return params;
	}

	/**
	 * Builds the track.send payload: numbered points with a [lat, lon] pair and per-point time
	 * gaps, plus track times in seconds, the zone offset, stored distance and the TRACK mode name.
	 */
	private void addUploadParamsTrack(SQLiteDatabase db, long trackId, JSONObject data)
	                                  throws JSONException {
		JSONArray jsonPoints = new JSONArray();
		Track track = getTracks("_id = " + trackId).get(0);

		long startTime = track.start_time;
		long endTime = track.end_time;
		Cursor tc  = getTrackPointsCursor(db, trackId);

		long timestamp = startTime;
		int pn = 0;

		tc.moveToFirst();
		while (!tc.isAfterLast()) {
			pn++;
			double lat = tc.getInt(0) / 1000d / 10000d;
			double lon = tc.getInt(1) / 1000d / 10000d;
			int accuracy = tc.getInt(2);
			long point_timestamp = tc.getLong(3);
			int height = tc.getInt(4);

			int bearing = tc.isNull(5) ? NO_VALUE : tc.getInt(5);
			int src = tc.getInt(6);

			int gpsSpeed = tc.isNull(7) ? NO_VALUE : tc.getInt(7);
			int gpsBearing = tc.isNull(8) ? NO_VALUE : tc.getInt(8);
			// gps_time_delta is set only on a track's first point, so at most that point gets a
			// gtd key.
			long gpsTimeDelta = tc.isNull(9) ? NO_VALUE : tc.getInt(9);

			long timeDelta = point_timestamp - timestamp;
			timestamp = point_timestamp;

			JSONObject p = new JSONObject();
			p.put("pn", pn);
			JSONArray ps = new JSONArray();
			ps.put(lat);
			ps.put(lon);
			p.put("ps", ps);
			p.put("z", height);
			p.put("dt", timeDelta);
			p.put("pv", accuracy);
			p.put("ph", accuracy);
			if (bearing != NO_VALUE)     p.put("cb", bearing);

			if (src != 0)                         p.put("src", src);
			if (gpsSpeed != NO_VALUE)     p.put("gs", gpsSpeed);
			if (gpsBearing != NO_VALUE)   p.put("gb", gpsBearing);
			if (gpsTimeDelta != NO_VALUE) p.put("gtd", gpsTimeDelta);

			jsonPoints.put(p);
			tc.moveToNext();
		}
		tc.close();

		// Millisecond times are rounded to whole seconds: 1 500 ms becomes 2.
		data.put("start_time", Math.round(startTime / 1000d));
		data.put("end_time", Math.round(endTime / 1000d));
		data.put("current_time", Math.round(System.currentTimeMillis() / 1000d));
		data.put("timezone_offset", TimeZone.getDefault().getOffset(startTime) / ( 60 * 1000 ));
		data.put("distance", track.distance);
		data.put("points", jsonPoints);
		data.put("mode", TrackingMode.TRACK.name());
	}

	/**
	 * Returns true only when a row with this id exists and was updated.
	 */
	public boolean updateTrackDesc(String desc, long trackId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("additional_desc", desc);
		int affected = db.update(UNSYNCD_TRACK_TABLE_NAME, values, "_id = " + trackId, null);
		return affected != 0;
	}

	/*
	 * setTrackMetadata provides a hook for subclasses
	 * to add metadata to the upload request.
	 * Default implementation does nothing
	 */
	protected void setTrackMetadata(JSONObject params, JSONObject metaData)
	                                throws JSONException {}

	//Overloading for RailsAPI
	protected void setTrackMetadata(Map<String, Object> params, JSONObject descJSON)
									throws JSONException {}

	/**
	 * Hook for subclasses to find the city/country code of a track.
	 *
	 * @param points JSONArray of points
	 * @return city/country code, null by default
	 * @throws JSONException if the points cannot be read
	 */
	protected String findTracksCityCountryCode(JSONArray points) throws JSONException {
		return null;
	}

	protected String getTrackingSetting() { return null; }

	// Returns whether it was removed.
	private boolean removeCompleteTrackIfTooShort(SQLiteDatabase db, long trackId) {
		// The delete matches only complete rows, so a track still being recorded is never removed
		// here.
		boolean removed = false;
		Log.d(TAG, "performing isEmpty check on track");

		String where = "complete = 1 AND _id = " + trackId + " AND (" + getTrackTooShortQuery() + ")";
		int affected = db.delete(UNSYNCD_TRACK_TABLE_NAME, where, null);

		if (affected != 0) {
			Log.d(TAG, "removed empty track");
			removed = true;

			// Points are deleted only after the track row itself was removed.
			db.delete(UNSYNCD_TRACK_POINTS_TABLE_NAME, "track_id = " + trackId, null);
		}

		return removed;
	}

	/**
	 * A track is too short when it has no computed distance, covers under 100 m, or lasts under 60
	 * 000 ms; 500 m in 45 s counts as too short.
	 */
	protected String getTrackTooShortQuery() {
		return "distance IS NULL OR distance < " + MIN_TRACK_DISTANCE + " OR end_time - start_time < " + MIN_TRACK_DURATION;
	}

	public void cleanupSynchronizedTracks(boolean entireTrack) {
		SQLiteDatabase db = getWritableDatabase();

		// Points go first because the subquery finds their tracks through the synchronized rows,
		// which would no longer match once the track rows are deleted.
		String where = "track_id IN (SELECT _id FROM " + UNSYNCD_TRACK_TABLE_NAME + " WHERE synchronized=1)";
		db.delete(UNSYNCD_TRACK_POINTS_TABLE_NAME, where, null);

		if (entireTrack) {
			db.delete(UNSYNCD_TRACK_TABLE_NAME, "synchronized=1", null);
		}

		db.close();
	}
	
	/**
	 * getTracks method to get tracks from the unsyncd_tracks table
	 * @param filterSynchronized if only synchronized tracks should get collected
	 * @param filterComplete if only complete tracks should get collected
	 * @return List<Track> of all found tracks
	 */
	public List<Track> getTracks(boolean filterSynchronized, boolean filterComplete) {
		
		// The always-true seed lets each optional condition be appended with AND.
		String sf = "1=1";
		sf += filterSynchronized ? " AND synchronized = 1" : "";
		sf += filterComplete ? " AND complete = 1" : "";
		
		return getTracks(sf);
	}

	@Deprecated
	protected List<Track> getTracks(String filter) {
		// The filter is a raw SQL WHERE clause; null or empty returns every local track.
		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Track> tracks = new ArrayList<Track>();

		Cursor c = db.rawQuery("select _id, additional_desc, start_time, end_time, distance, avg_speed, duration, synchronized, complete, upload_error_count, app_mode " +
		                       "FROM " + UNSYNCD_TRACK_TABLE_NAME +
		                       ((filter == null || filter.length() == 0) ? "" : " WHERE " + filter), null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// The synchronized flag maps to TRACK_SYNCD for any positive value and to
			// TRACK_UNSYNCD otherwise.
			Track t = new Track(c.getInt(0),
			                    c.getString(1),
			                    c.getLong(2),
			                    c.getLong(3),
			                    c.getInt(4),
			                    c.getDouble(5),
			                    c.getInt(6),
			                    c.getInt(7) > 0 ? Track.TRACK_SYNCD : Track.TRACK_UNSYNCD,
			                    c.getInt(8) != 0,
			                    c.getInt(9),
			                    c.getString(10));

			tracks.add(t);
			c.moveToNext();
		}
		c.close();
		db.close();

		return tracks;
	}
	
	protected List<Track> getAllTableTracks() {
		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Track> tracks = new ArrayList<Track>();

		// Local start times in epoch milliseconds are turned into UTC text in the same shape the
		// synced table stores, so both parts of the union sort together by start_time and parse
		// with one pattern.
		final String sf = "SELECT " +
			"_id AS id, " +
			"strftime('%Y-%m-%dT%H:%M:%S.000Z', ust.start_time / 1000, 'unixepoch') AS start_time, " +
			"ust.distance AS distance, " +
			"ust.avg_speed AS avg_speed, " +
			"ust.duration AS duration, " +
			"synchronized AS track_state, " +
			"NULL AS cccode, " +
			"additional_desc " +
			"FROM " + UNSYNCD_TRACK_TABLE_NAME + " ust " +
			"UNION " +
			"SELECT " + 
			"remote_track_id AS id, " +
			"st.start_time, " + 
			"st.distance, " +
			"st.avg_speed, " + 
			"st.duration, " + 
			"track_state, " + 
			"cccode, " + 
			"NULL AS additional_desc " + 
			"FROM " + SYNCD_TRACK_TABLE_NAME + " st " +
			"ORDER BY start_time DESC";
		Cursor c = db.rawQuery(sf, null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Arguments follow the union's column positions: id, additional_desc, parsed start
			// time, duration, distance, avg_speed, cccode and track_state.
			Track t = new Track(c.getInt(0),
            	c.getString(7),
            	getMillisForDateTimeString(c.getString(1)),
            	c.getLong(4),
            	c.getInt(2),
            	c.getDouble(3),
            	c.getString(6),
            	c.getInt(5));

			tracks.add(t);
			c.moveToNext();
		}
		c.close();
		db.close();

		return tracks;
	}

	/**
	 * The pattern without the zone letter is parsed as GMT; a trailing Z in the text is left
	 * unread, and an unparsable string yields 0.
	 */
	private long getMillisForDateTimeString(String dateTime) {
		String rawPattern = DB_DATE_TIME_FORMAT_PATTERN.replace("Z", "");
		SimpleDateFormat df = new SimpleDateFormat(rawPattern);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		long millis = 0L;
		try {
			millis = df.parse(dateTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millis;
	}

	/**
	 * Finishes incomplete tracks in _id order with the same steps as stopTracking and returns how
	 * many it processed, including any then removed as too short.
	 */
	public int ensurePastTracksCompleted(boolean includeLastOne) {
		int ret = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("select _id, complete FROM " + UNSYNCD_TRACK_TABLE_NAME + " ORDER BY _id", null);

		c.moveToFirst();
		// Unless includeLastOne is set, the row with the highest _id is left untouched.
		while (!c.isAfterLast() && (!c.isLast() || includeLastOne)) {

			long trackId = c.getLong(0);
			boolean complete = c.getInt(1) == 0 ? false : true;

			if (!complete) {
				TrackingToken token = new TrackingToken(trackId, TrackingMode.TRACK, true);

				// same steps as stopTracking
				setTrackEnded(db, token.id);
				calculateValuesTrack(db, token.id);
				setTrackComplete(db, trackId, true);
				removeCompleteTrackIfTooShort(db, token.id);

				ret++;
			}

			c.moveToNext();
		}

		c.close();
		db.close();

		return ret;
	}

	private void setTrackSynchronized(SQLiteDatabase db, long trackId, boolean synchronized_) {
		ContentValues values = new ContentValues();
		values.put("synchronized", synchronized_ ? 1 : 0);
		db.update(UNSYNCD_TRACK_TABLE_NAME, values, "_id = " + trackId, null);
	}
	private void removeDoubledTrackFromDb(SQLiteDatabase db, long trackId) {
		db.delete(UNSYNCD_TRACK_TABLE_NAME, "_id = " + trackId, null);
	}

	private void setTrackComplete(SQLiteDatabase db, long trackId, boolean complete) {
		ContentValues values = new ContentValues();
		values.put("complete", complete ? 1 : 0);
		db.update(UNSYNCD_TRACK_TABLE_NAME, values, "_id = " + trackId, null);
	}

	/**
	 * Returns false if the update throws; the exception is only printed.
	 */
	private boolean increaseTrackErrorCount(SQLiteDatabase db, long trackId) {
		boolean ret = true;
		try {
			db.execSQL("UPDATE " + UNSYNCD_TRACK_TABLE_NAME + " SET " +
				       "upload_error_count = upload_error_count + 1 " +
				       "WHERE _id = " + trackId);
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public List<Track> getUploadableTracksBeforeTime(
		long timestamp, boolean ignoreErrorCount) 
	{
		// Long.MAX_VALUE means no time bound; otherwise only tracks whose values were computed at
		// or before the timestamp qualify, which excludes rows whose calculation_time is NULL.
		return getTracks(
			"complete = 1" +
			(ignoreErrorCount
			 ? ""
			 : (" AND upload_error_count < " + ERROR_COUNT_IGNORE)) +
			" AND synchronized != 1" +
			(timestamp != Long.MAX_VALUE
			 ? (" AND calculation_time <= " + timestamp)
			 : ""));
	}

	/**
	 * A null location or an unlisted provider both return 3.
	 */
	private static int getLocationSourceIndex(Location loc) {
		if (loc == null) {
			return LOCATION_SOURCES.length;
		}
		for (int i = 0; i < LOCATION_SOURCES.length; i++) {
			if (LOCATION_SOURCES[i].equals(loc.getProvider())) {
				return i;
			}
		}
		return LOCATION_SOURCES.length;
	}
}
