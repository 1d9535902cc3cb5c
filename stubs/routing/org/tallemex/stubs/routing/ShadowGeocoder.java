// Stands in for the native geocoding library (routing_jni) behind Geocoder: street name prefix search in map-<cc>.sqlite.
package org.tallemex.stubs.routing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tallemex.geocoder.Geocoder;
import org.tallemex.geocoder.GeocoderResult;
import org.tallemex.geocoder.GeocoderSettings;

/** Reads streets(id, name, lat, lon), lat and lon in degrees times 1e7. */
@Implements(value = Geocoder.class, isInAndroidSdk = false)
public class ShadowGeocoder {
	private String path;
	private GeocoderSettings settings;
	private Integer hintLat, hintLon;
	private List<GeocoderResult> results = new ArrayList<GeocoderResult>();

	/**
	 * With this empty body, Geocoder's own static initializer does not run under the shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void init(String databasePath, GeocoderSettings settings) {
		path = databasePath;
		this.settings = settings;
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected synchronized void interrupt() {
		results.clear();
	}

	@Implementation
	protected void setPositionHint(int latE7, int lonE7) {
		hintLat = latE7;
		hintLon = lonE7;
	}

	@Implementation
	protected synchronized void query(String query, long resultId) {
		results = search(query);
	}

	@Implementation
	protected synchronized GeocoderResult getNextResult() {
		return results.isEmpty() ? end() : results.remove(0);
	}

	@Implementation
	protected GeocoderResult getSinglePreciseResult(String query, long resultId) {
		List<GeocoderResult> found = search(query);
		for (GeocoderResult r : found)
			if (r.matchedPrecisely || r.resultId == resultId)
				return r;
		return found.isEmpty() ? end() : found.get(0);
	}

	@Implementation
	protected boolean hasHouseNumbersFirst() {
		return false;
	}

	private List<GeocoderResult> search(String query) {
		List<GeocoderResult> found = new ArrayList<GeocoderResult>();
		String text = query.trim();
		if (text.isEmpty())
			return found;
		List<String> args = new ArrayList<String>();
		args.add(text + "%");
		if (hintLat != null)
			for (Integer v : new Integer[] { hintLat, hintLat, hintLon, hintLon })
				args.add(String.valueOf(v));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select id, name, lat, lon from streets where name like ? order by "
				+ (hintLat == null ? "" : "(lat - ?) * (lat - ?) + (lon - ?) * (lon - ?), ") + "name", args.toArray(new String[0]));
		while (c.moveToNext() && (settings.resultLimit <= 0 || found.size() < settings.resultLimit)) {
			GeocoderResult r = new GeocoderResult();
			r.resultId = c.getLong(0);
			r.address = c.getString(1);
			r.metadata = "";
			r.latE7 = c.getInt(2);
			r.lonE7 = c.getInt(3);
			r.importance = Geocoder.GEO_IMPORTANCE_PREFIX;
			r.queryBeforeCursor = r.address;
			r.queryAfterCursor = "";
			r.matchedPrecisely = r.address.equalsIgnoreCase(text);
			r.resultType = Geocoder.GEOCODER_POINT;
			found.add(r);
		}
		c.close();
		db.close();
		return found;
	}

	private static GeocoderResult end() {
		GeocoderResult r = new GeocoderResult();
		r.resultType = Geocoder.GEOCODER_END_OF_RESULTS;
		r.address = r.metadata = r.queryBeforeCursor = r.queryAfterCursor = "";
		return r;
	}
}
