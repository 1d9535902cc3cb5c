/*
 * Keeps recorded tracks in a separate SQLite database named tracking.sqlite, on top of a base
 * helper from the kraken package. setTrackMetadata turns a track's metadata JSON into the field
 * names used for upload. getCountryCityCode reads the city back out of a track's description.
 * updateSyncdTracks merges the server's list of synced tracks into the syncd_tracks table inside
 * one transaction.
 */
package org.tallemex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import org.tallemex.kraken.model.Track;
import org.tallemex.util.TrackManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB Helper class to track recorded tracks in separate DB
 */
public class TrackingHelper extends org.tallemex.kraken.TrackingHelper {
	
	public TrackingHelper(Context context) {
		super(context.getApplicationContext(), "tracking.sqlite");
	}

	/**
	 * Copies only the keys present in the metadata, renaming type to track_type and route_id to
	 * route; a value of the wrong type makes getString or getInt throw, which ends the copy. Each
	 * points entry is a {lat, lon} object that becomes a two-element array, so
	 * [{"lat":52.5,"lon":13.4}] is written as endpoints [[52.5,13.4]].
	 */
	@Override
	protected void setTrackMetadata(JSONObject toJson, JSONObject metaDataObj) throws JSONException {
		if (metaDataObj != null) {
			if (metaDataObj.has("city")) {
				toJson.put("city", metaDataObj.getString("city"));
			}
			if (metaDataObj.has("type")) {
				toJson.put("track_type", metaDataObj.getString("type"));
			}
			if (metaDataObj.has("route_id")) {
				toJson.put("route", metaDataObj.getInt("route_id"));
			}
			if (metaDataObj.has("points")) {
				JSONArray endpointsToJson = new JSONArray();
				JSONArray endJSonPoints = metaDataObj.getJSONArray("points");
				for (int i = 0; i < endJSonPoints.length(); i++) {
					JSONArray point = new JSONArray();
					JSONObject currentPoint = endJSonPoints.getJSONObject(i);
					point.put(currentPoint.getDouble("lat"));
					point.put(currentPoint.getDouble("lon"));
					endpointsToJson.put(point);
				}
				toJson.put("endpoints", endpointsToJson);
			}
			if (metaDataObj.has("bike_profile")) {
				toJson.put("bike_profile", metaDataObj.getInt("bike_profile"));
			}
			if (metaDataObj.has("routing_profile")) {
				toJson.put("routing_profile", metaDataObj.getInt("routing_profile"));
			}
			if (metaDataObj.has("with_pois")) {
				toJson.put("with_pois", metaDataObj.getBoolean("with_pois"));
			}
		}
	}

	/**
	 * Returns null when the track or its description is missing or is not valid JSON, but an empty
	 * string when the JSON has no city key, because optString defaults to empty.
	 */
	public static String getCountryCityCode(Track track) {
		String cityCode = null;
		if (track != null && track.desc != null) {
			try {
				cityCode = new JSONObject(track.desc).optString("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cityCode;
	}

	/**
	 * Returns how many server tracks were inserted or updated. Each track is first inserted with
	 * conflicts ignored; when that returns -1, the existing row is updated only if its state
	 * differs or its stored post-processing count is lower, so rows already up to date are not
	 * counted.
	 */
	public synchronized long updateSyncdTracks(final JSONArray syncedTracks, final TrackManager tm) {
		long counter = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		Thread th = Thread.currentThread();

		String whereClause = "remote_track_id = ? AND (track_state != ? OR post_processed_count < ?)";

		ContentValues cv = new ContentValues();

		// Delete already synchronized entries from the unsyncd cache
		db.delete("unsyncd_tracks", "synchronized = 1", null);
		db.beginTransaction();
		
		for (int i = 0; i < syncedTracks.length(); i++) {
			// An interrupt stops the loop early, but the rows handled so far are still committed
			// below.
			if (th.isInterrupted()) { 
				break;
			}
			
			// try to insert new tracks
			JSONObject currentTrack = tm.getJSONObjectFromArray(syncedTracks, i);
			cv.clear();
			cv.put("avg_speed", currentTrack.optDouble("average_speed", 0));
			cv.put("distance", currentTrack.optInt("distance", 0));
			cv.put("duration", currentTrack.optInt("duration", 0));
			cv.put("start_time", currentTrack.optString("start_time", null));
			cv.put("remote_track_id", currentTrack.optInt("id", 0));
			cv.put("cccode", currentTrack.optString("cccode", null));
			// Tracks flagged postprocessed get the post-processed state and all others the synced
			// state; the update's where clause compares against this value.
			cv.put("track_state", 
					(currentTrack.optBoolean("postprocessed", false) ? Track.TRACK_POST_PROCESSED : Track.TRACK_SYNCD));
			cv.put("post_processed_count", currentTrack.optInt("postproc_cnt", 0));
			
			boolean success = db.insertWithOnConflict("syncd_tracks", null, cv, SQLiteDatabase.CONFLICT_IGNORE) > -1;

			if (!success) {
				// track exists, update it
				int updated = db.update("syncd_tracks", cv, whereClause, new String[] {cv.getAsString("remote_track_id"), cv.getAsString("track_state"), 
						cv.getAsString("post_processed_count") } );
				success = updated > 0;
			}

			if (success) {
				counter++;
			}
		}
		Log.d("Inserted/Updated: ", counter + "");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		return counter;
	}

	public List<Track> getAllTracks() {
		return getAllTableTracks();
	}
}
