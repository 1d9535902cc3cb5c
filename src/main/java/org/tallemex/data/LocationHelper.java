/*
 * Keeps a per-city SQLite cache of locations the user has entered, and turns typed text into
 * suggestions and positions using that cache, the city's POI database and a street geocoder over
 * the map database. getLocationNames merges cache, POI and geocoder rows into one cursor laid out
 * as LOCATION_CURSOR_COLUMNS, and a chosen row is copied into an AddressTextTag.
 * getPositionForName later takes the text and that tag and tries, in order, the tag, a fresh
 * geocoder, the cache and the POI database. updateLocation records names as they are used. The
 * constructor opens every database, and close releases the map and POI databases before the
 * helper's own cache database.
 */
package org.tallemex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.geocoder.Geocoder;
import org.tallemex.geocoder.GeocoderResult;
import org.tallemex.geocoder.GeocoderSettings;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.util.App;
import org.tallemex.util.SQLiteDatabaseLoggingWrapper;

/**
 * The database file is named after the city code, so each city keeps its own separate cache table.
 */
public class LocationHelper extends SQLiteOpenHelper {

	private static final String CACHE_TABLE_NAME = "locations";
	private static final int DB_VERSION = 2;

	public static final String[] LOCATION_CURSOR_COLUMNS = new String[] {
		"_id", "street_ids", "name", "icon", "meta", "lat", "lon", "query", "query_cursor_index" };

	/**
	 * Values for the icon column that mark a row's source; POI rows put their positive category_id
	 * there instead, which is how updateResultFromTag tells them apart.
	 */
	public static final int LOCATION_CACHE = -1;
	public static final int LOCATION_STREET = -2;
	public static final int LOCATION_ADDRESS = -3;

	/**
	 * Minimum typed lengths: below 2 characters no POI search runs, and from 4 characters on POI
	 * names may match anywhere rather than only at the start.
	 */
	private static final int POI_SEARCH_MIN_LENGTH = 2;
	private static final int POI_SEARCH_ANYWHERE_MIN_LENGTH = 4;

	private SQLiteDatabaseLoggingWrapper poiDb;
	private SQLiteDatabaseLoggingWrapper mapDb;
	private SQLiteDatabase cacheDb;
	private DBVersion dbVersion;
	private Geocoder autoCompleteGeocoder;
	private City city;

    public LocationHelper(Context ctx, City city) {
        super(ctx.getApplicationContext(), "local-" + city.getCountryCityCode() + ".sqlite", null, DB_VERSION);
        
        this.city = city;
        
		// Opening the writable database here runs onCreate or onUpgrade before any cache query is
		// made.
		cacheDb = getWritableDatabase();
		poiDb = new SQLiteDatabaseLoggingWrapper(BCGApp.getDBWrapper().openPoiDatabase(city));
		mapDb = new SQLiteDatabaseLoggingWrapper(BCGApp.getDBWrapper().openMapDatabase(city));
        
		dbVersion = BCGApp.getDBWrapper().getDBVersion(city);

		final GeocoderSettings geocoderSettings = new GeocoderSettings(40,
				App.AGILE_MODE);	
		
		autoCompleteGeocoder = new Geocoder(BCGApp.getDBWrapper().getMapDatabasePath(city), geocoderSettings);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create all tables in the database
		for (int i = 0; i < DB_VERSION; i++) {
			// Each increment(i) step moves the schema from version i to i+1, so a fresh database
			// replays every step from 0.
			increment(db, i);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int from, int to) {
		// Upgrading from 1 to 2 runs only step 1, which adds the last_used column.
		for (int i = from; i < to; i++) {
			increment(db, i);
		}
	}

	private void increment(SQLiteDatabase db, int version) {
		Log.d("BCGApp", "incrementing to version " + version);
		switch (version) {
		// create tables for version 0
		case 0:
			db.execSQL("create table locations(_id integer primary key, name text, lat int, lon int, used int)");
			break;
		case 1:
			db.execSQL("alter table locations add last_used int");
			break;
		}
	}

	/**
	 * Returns autocomplete suggestions for the given text: cached locations
	 * (if requested and any match), POIs and geocoder results.
	 */
	public Cursor getLocationNames(CharSequence chars, boolean includeCache) {
		if (chars == null)
			chars = "";
		
        boolean performPoiSearch = chars.length() >= POI_SEARCH_MIN_LENGTH;
        boolean performPoiAnywhereSearch = chars.length() >= POI_SEARCH_ANYWHERE_MIN_LENGTH;

        int cursorIndex = 0;
        // Slots are for the cache, the optional POI and the address cursors; a slot stays null
        // when the cache is skipped or matched nothing.
        Cursor cursors[] = new Cursor[1 + (performPoiSearch ? 1 : 0) + 1];

        // Add locations previously entered.
        if (includeCache) {
        	Cursor locationCacheCursor = cachedLocationLookUpCursor(chars);
	        // An empty cache cursor is closed at once instead of being added to the merge.
	        if (locationCacheCursor.getCount() > 0) {
	        	cursors[cursorIndex++] = locationCacheCursor;
	        } else {
	        	locationCacheCursor.close();
	        }
        }

        // Add POIs matching the provided text
        if (performPoiSearch) {
	        cursors[cursorIndex++] = poiLookUpCursor(chars, performPoiAnywhereSearch);
        }
        
        // Geocoder does street address search
        autoCompleteGeocoder.interrupt();
        autoCompleteGeocoder.query(chars.toString(), 0);

        MatrixCursor addressCursor = new MatrixCursor(LOCATION_CURSOR_COLUMNS, 1);
        int row = 0;
        for (GeocoderResult result = autoCompleteGeocoder.getNextResult(); result.resultType != Geocoder.GEOCODER_END_OF_RESULTS; result = autoCompleteGeocoder.getNextResult()) {
            // Only these three result types carry coordinates; for the others lat and lon are
            // stored as null, and AddressTextTag.updateFrom then leaves pos null.
            boolean hasCoordinates = ((result.resultType == Geocoder.GEOCODER_AREA_POINT) || (result.resultType == Geocoder.GEOCODER_GUESSED_POINT) || (result.resultType == Geocoder.GEOCODER_POINT));
            addressCursor.addRow(
	        		new Object[] {
	        				row,										// _id
	        				Long.valueOf(result.resultId),				// street_ids
	        				result.address,								// name
	        				result.useDirectly ?
	        					LOCATION_ADDRESS :
	        					LOCATION_STREET,						// icon
	        				result.metadata,							// meta
	        				hasCoordinates ? Integer.valueOf(result.latE7) : null,	// lat
	        				hasCoordinates ? Integer.valueOf(result.lonE7) : null,	// lon
	        				result.queryBeforeCursor + result.queryAfterCursor,	// query
	        				result.queryBeforeCursor.length()			// query_cursor_index
        				});
            row++;
        }
        
        cursors[cursorIndex++] = addressCursor;
        addressCursor.close();

        return new MergeCursor(cursors);
	}

    /**
     * Adds a position to locations table, or increments count if it already
     * exists.
     * 
     * @param name
     * @param sanitize true if all digits should be removed from the name ("Platz 7" --> "Platz ")
     */
    public void updateLocation(String name, int lat, int lon, boolean sanitize) {
    	// The name is trimmed before digits are removed, so a trailing space left by the removal
    	// is kept.
    	name = name.trim();
    	if (sanitize)
    		name = name.replaceAll("\\d", "");
    	
        // last_used is stored in whole seconds, the unit getCachedLocations relies on when it
        // subtracts eight days.
        long now =  System.currentTimeMillis() / 1000; // seconds since 01.01.1970

        final Cursor cursor = cacheDb.rawQuery("select * from " + CACHE_TABLE_NAME
        		+ " where lower(name) = lower(?)",
        		new String[] { name });

        // Matching ignores case, and the update writes the new spelling back, so the stored case
        // always follows the latest use.
        if (cursor.getCount() > 0) {
            cacheDb.execSQL("update " + CACHE_TABLE_NAME
            		+ " set name = ?, lat = ?, lon = ?, used = used + 1, last_used = ? "
            		+ " where lower(name) = lower(?)",
        			new Object[] { name, lat, lon, now, name } );
        } else {
        	cacheDb.execSQL("insert into " + CACHE_TABLE_NAME
        			+ "(name, lat, lon, used, last_used) values (?, ?, ?, ?, ?)",
    				new Object[] { name, lat, lon, 1, now }); 
        }
        cursor.close();
    }
	
	public GeoPoint getCachedPosition(String queryName) {
		// Lookup is trimmed and case-insensitive; rows without coordinates are skipped and only
		// the first match is used.
		final Cursor c = cachedLocationPositionCursor(queryName.trim());
		GeoPoint ret = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			ret = new GeoPoint(c.getInt(0), c.getInt(1));
		}
		c.close();
		return ret;
	}
	
	public boolean hasCityHouseNumbersFirst() {
		return autoCompleteGeocoder.hasHouseNumbersFirst();
	}
	
	public void setLocationHint(GeoPoint locationHint) {
		autoCompleteGeocoder.setPositionHint(locationHint.lat, locationHint.lon);
	}
	
    /**
     * Returns null when the tag, geocoder, cache and POI database all fail; the default text is
     * the trimmed query.
     */
    public GeocodingResult getPositionForName(String name, AddressTextTag currentTag, GeoPoint locationHint) {
    	// result name may have changed (geocoder), so return GeocodingResult rather than just GeoPoint...
    	name = name.trim();
    	final GeocodingResult result = new GeocodingResult();
    	result.offline = true;
    	// default result name is query
    	result.text = name;

    	App.log("Getting position for name: " + name);

    	int prevResultIdTag = 0;
    	
		if (currentTag != null) {
    		// The tag's street id is kept even when the tag itself does not match, so the geocoder
    		// can resolve the text within the previously chosen street.
    		prevResultIdTag = currentTag.street_ids;
    		if (updateResultFromTag(currentTag, result))
    			return result;
    	}
		
		// Query does not come from tag, so compute one.
		Geocoder geocoder;
		final GeocoderSettings geocoderSettings = new GeocoderSettings(40,
				App.AGILE_MODE);
		
		geocoder = new Geocoder(BCGApp.getDBWrapper().getMapDatabasePath(city), geocoderSettings);
		
		if (updateResultFromGeocoder(geocoder.getSinglePreciseResult(name, prevResultIdTag), result)) {
			App.log("Geocoder successful with result ID : " + prevResultIdTag + " .");
			return result;
		} else if (updateResultFromCache(name, result)) {
			App.log("Found location name in cache.");
			return result;
		} else if (updateResultFromPoiDb(name, result)) {
			App.log("Found location name in list of POIs.");
			return result;
		}
		
		return null;
	}
    
    private boolean updateResultFromTag(AddressTextTag currentTag, GeocodingResult result) {
		boolean ret = false;

		if (currentTag.location == null)
			return ret;
		if (currentTag.pos == null)
			return ret;
		// The tag is used only when its location equals the text ignoring case and surrounding
		// spaces, meaning the user has not edited a chosen suggestion.
		if (!currentTag.location.trim().equalsIgnoreCase(result.text))
			return ret;
		
    	App.log("Autocomplete tag with location: " + currentTag.location + " @(" + currentTag.pos + ")" + "; street: " + currentTag.street_prefix + " IN " + currentTag.street_ids);
    	result.point = currentTag.pos;
    	result.approximate = false;
		// Negative icon values are this class's own markers; positive ones are POI category ids,
		// and anything else, including the cache marker, counts as OTHER.
		if (currentTag.location_type == LOCATION_ADDRESS)
			result.result = GeocodingResult.ResultType.EXACT_ADDRESS;
		else if (currentTag.location_type == LOCATION_STREET)
			result.result = GeocodingResult.ResultType.STREET;
		else if (currentTag.location_type > 0)
			result.result = GeocodingResult.ResultType.POI;
		else
			result.result = GeocodingResult.ResultType.OTHER;
		
    	return true;
		
	}

	private boolean updateResultFromGeocoder(GeocoderResult geocoderResult, GeocodingResult result) {
		boolean success = false;
		
		if (geocoderResult.resultType != Geocoder.GEOCODER_END_OF_RESULTS) {
			// Only point, guessed and area types set the result type; any other type leaves the
			// previous value of result.result.
			result.approximate = (geocoderResult.matchedPrecisely != true);
			result.point = new GeoPoint(geocoderResult.latE7, geocoderResult.lonE7);
			
	    	switch(geocoderResult.resultType) {
	    		case Geocoder.GEOCODER_POINT:
	    			result.result = GeocodingResult.ResultType.EXACT_ADDRESS;
	    			break;
	    		case Geocoder.GEOCODER_GUESSED_POINT:
	    		case Geocoder.GEOCODER_AREA_POINT:
	    			result.result = GeocodingResult.ResultType.APPROXIMATE_ADDRESS;
	    			break;
	    	}
			// Metadata is appended only when non-empty, so address "Main 5" with metadata "Town"
			// becomes "Main 5, Town" and with empty metadata stays "Main 5".
			result.text = geocoderResult.address + ("".equals(geocoderResult.metadata) ? "" : ", " + geocoderResult.metadata);
			
	    	success = true;
		}

		return success;
	}
	
	private boolean updateResultFromCache(String name, GeocodingResult result) {
		boolean success = false;
		
		// getCachedPosition trims again, harmlessly, since the name was already trimmed by
		// getPositionForName.
		final GeoPoint cache = getCachedPosition(name);
		if (cache != null) {
			result.point = cache;
			result.approximate = false;

			success = true;
		}
		
		return success;
	}
	
	private boolean updateResultFromPoiDb(String name, GeocodingResult result) {
		boolean success = false;
		
		// The POI name must match exactly ignoring case, with the strasse/straße alternative; the
		// first row's lat and lon are used.
		final Cursor c = poiPositionCursor(name);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				result.point = new GeoPoint(c.getInt(0), c.getInt(1));
				result.approximate = false;
				success = true;
			}
		} finally {
			c.close();
		}
		
		return success;
	}

	public Cursor getCachedLocations() {
        // Locations used within the last 8 days come first (most recently used first),
        // then ordered by use count and name.
        final long oldestEntryToUse = (System.currentTimeMillis() / 1000) - 60 * 60 * 24 * 8;
        return cacheDb.rawQuery(
        		"select _id, NULL AS street_ids, name, " + LOCATION_CACHE
        		+ " AS icon, NULL AS meta, lat, lon from " + CACHE_TABLE_NAME
        		+ " order by max(last_used - " + oldestEntryToUse + ", 0) "
        		+ "desc, used desc, name",
        		null);
    }
    
    /**
     * checks if any location is stored in the cache
     * 
     * @return true if no location is cached
     */
    public boolean isCacheEmpty() {
        final Cursor cursor = cacheDb.rawQuery("select count(*) from " + CACHE_TABLE_NAME , null);
        try {
            // An empty result, which count(*) should not produce, is treated as an empty cache.
            if (cursor.moveToFirst())
            	return cursor.getInt(0) == 0;
        } finally {
            cursor.close();
        }
        return true;
    }
    
    public void resetLocations() {
    	cacheDb.execSQL("delete from " + CACHE_TABLE_NAME);
    }
    
    public void resetLocation(String name) {
    	name = name.trim();
    	
        cacheDb.execSQL("delete from " + CACHE_TABLE_NAME
        		+ " where lower(name) = lower(?)",
        		new Object[] { name });
    }

	@Override
	public synchronized void close() {
		mapDb.close();
		poiDb.close();
		// super.close closes the cache database obtained from getWritableDatabase.
		super.close();
	}
	
	/**
	 * These arrays are reused by every call to getNameTranslationSubstitution instead of being
	 * allocated per call.
	 */
	private String singleQuery[] = new String[1];

	private String queryPair[] = new String[2];
	
	/**
	 * Builds an SQL condition comparing the lower-cased querySelector with the
	 * lower-cased text, also trying "straße" where the text contains "strasse".
	 */
	public String getNameTranslationSubstitution(final CharSequence s,
			final String querySelector,
			boolean alsoPrefix, boolean alsoSuffix, boolean likeSpecific) {
	
		final StringBuffer queryTranslation
			= new StringBuffer();
		queryTranslation.append(" (");
		// With likeSpecific each space becomes "% ", so words may have anything between them:
		// "main st" becomes "main% st".
		final CharSequence s2 = likeSpecific
				? s.toString().replace(" ", "% ")
				: s;
		String queries[];
		queries = singleQuery;
		// Example: "Haupt strasse" with likeSpecific and alsoSuffix gives " (LOWER(name) LIKE
		// 'haupt% strasse'||'%' OR LOWER(name) LIKE 'haupt% straße'||'%') ".
		queries[0] = s2.toString().toLowerCase();
		
		// convert strasse --> straße to improve search.
		if (queries[0].contains("strasse")) {
			final String withTranslation[] = queryPair;
			withTranslation[0] = queries[0];
			withTranslation[1] = queries[0].replace("strasse", "straße");
			
			queries = withTranslation;
		}
		
		for (String query: queries) {
			// The buffer holds only " (" before the first term, so " OR " is inserted before every
			// term but the first.
			if (queryTranslation.length() != 2)
	        	queryTranslation.append(" OR ");
	        queryTranslation.append("LOWER(" + querySelector + ") ");
	        // Plain equality is used only when no wildcard is wanted; every other combination uses
	        // LIKE.
	        queryTranslation.append((!alsoPrefix && !alsoSuffix && !likeSpecific) ? "= "
	    		: "LIKE ");
	        if (alsoPrefix) {
	    		queryTranslation.append("'%'||");
	        }
	        // Each alternative is escaped as an SQL string literal before being put into the
	        // condition.
	        queryTranslation.append(DatabaseUtils.sqlEscapeString(query));
	        if (alsoSuffix) {
	        	queryTranslation.append("||'%'");
	        }
		}
        queryTranslation.append(") ");
        App.log("translation substitution query: " + queryTranslation);
        return queryTranslation.toString();
	}

    private Cursor cachedLocationLookUpCursor(final CharSequence s) {
        /* 0=_id, 1=street_ids, 2=name, 3=icon, 4=meta, 5=lat, 6=lon */
        return cacheDb.rawQuery("select _id, NULL AS street_ids, name, " + LOCATION_CACHE
        		+ " AS icon, NULL AS meta, lat, lon from " + CACHE_TABLE_NAME
                + " where " + getNameTranslationSubstitution(
                		s, "name", false, true, true)
                + "order by used desc, name",
                null);
    }

    private Cursor cachedLocationPositionCursor(String locationName) {
        return cacheDb.rawQuery("select lat, lon from " + CACHE_TABLE_NAME
                + " where lower(name) = lower(?)"
                + " and lat is not null and lon is not null",
                new String[] { locationName });
    }

    /**
     * Returns POIs whose localized name starts with the given text, or
     * contains it anywhere if matchAnywhere is set.
     * 
     * @param s the text typed by the user
     * @param matchAnywhere true to match the text anywhere in the name
     * @return a Cursor of matching POIs
     */
    private Cursor poiLookUpCursor(final CharSequence s, boolean matchAnywhere) {
    	final String locName = dbVersion.loc("name");
		// When the POI database has category types, matches are ordered by category type before
		// name.
		final String orderCategoryClause =
				!dbVersion.hasPoiCategoryTypes
				? ""
    			: "(SELECT type FROM poi_categories c WHERE c._id = category_id), ";
    	
        // The localized name is also selected as name__loc, which the WHERE and ORDER BY
        // conditions use.
        return poiDb.rawQuery("SELECT _id, NULL AS street_ids, " + locName + ", category_id AS icon, "
        		+ "NULL AS meta, lat, lon,  " + dbVersion.loc_as("name", "name__loc")
        		+ " FROM poi"
                + " WHERE " + getNameTranslationSubstitution(s, "name__loc", matchAnywhere, true, true)
                + "ORDER BY (" + getNameTranslationSubstitution(s, "name__loc", false, true, false) + ") DESC, "
                + orderCategoryClause + "name__loc",
            null);
    }
    
    private Cursor poiPositionCursor(String poiName) {
    	final String locName = dbVersion.loc("name");
        return poiDb.rawQuery("SELECT lat, lon, " + locName + ", "
        		+ dbVersion.loc_as("name", "name__loc")
                + " FROM poi WHERE "
                + getNameTranslationSubstitution(poiName, "name__loc", false, false, false),
            null);
    }
	
	/**
	 * Holds the suggestion row the user picked, so getPositionForName can reuse its position and
	 * street id.
	 */
	public static class AddressTextTag {
		public String location;
		public String metaData;
		public String query;
		public int query_cursor_index;
		public GeoPoint pos;
		public int location_type;
		public String street_prefix;
		public int street_ids;

		public void updateFrom(final Cursor cursor) {
			// Columns are read by index in LOCATION_CURSOR_COLUMNS' order: 1 street ids, 2 name, 3
			// icon, 4 meta, 5 lat, 6 lon, 7 query, 8 cursor index.
			final int current_street_ids = cursor.getInt(1);
			final String current_location = cursor.getString(2);
			final int current_location_type = cursor.getInt(3);
			if (cursor.isNull(5) || cursor.isNull(6))
				pos = null;
			else {
				pos = new GeoPoint();
				pos.lat = cursor.getInt(5);
				pos.lon = cursor.getInt(6);
			}
			metaData = cursor.getString(4);
			location = current_location;
	 		// reset search prefix on street selection.
	 		if (current_location_type == LOCATION_STREET) {
	 			street_prefix = "";
	 			street_ids = current_street_ids;
	 		}
	 		// Only geocoder rows have the query columns; for rows with fewer columns the query
	 		// becomes the location text, with the cursor at its end.
	 		if (cursor.getColumnCount() >= 9) {
	 			query = cursor.getString(7);
	 			query_cursor_index = cursor.getInt(8);
	 		} else {
	 			query = location;
	 			query_cursor_index = location != null ? location.length() : 0;
	 		}
	 		location_type = current_location_type;
	 	}

	 	/**
	 	 * Street rows are not cacheable, presumably because they name a street rather than a
	 	 * single point.
	 	 */
	 	public boolean isCacheableResult() {
	 		return location_type != LOCATION_STREET;
	 	}

	}

}
