package org.tallemex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.skobbler.ngx.SKCoordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tallemex.BCGApp;
import org.tallemex.data.model.Banner;
import org.tallemex.data.model.City;
import org.tallemex.data.model.Country;
import org.tallemex.data.model.PoiCategory;
import org.tallemex.data.model.PoiModel;
import org.tallemex.data.model.TourModel;
import org.tallemex.data.util.CollatedModelComparator;
import org.tallemex.util.App;
import org.bikenatureguide.R;
import org.json.JSONException;

public class DBWrapper {

	public static final String TAG = "DBWrapper";

	public static final String CITIES_DB_FILE = "cities.sqlite";

	public static final String CITY_CODE_NONE = "cities";

	private HashMap<String, DBVersion> dbVersions = new HashMap<String, DBVersion>();

	/**
	 * Reference count per opened database
	 */
	private HashMap<SQLiteDatabase, Integer> cacheReferenceCount = new HashMap<SQLiteDatabase, Integer>();

	/**
	 * Opened databases
	 */
	private HashMap<String, SQLiteDatabase> cacheDatabase = new HashMap<String, SQLiteDatabase>();

	/**
	 * Only checkCurrentLanguage uses this path, for its file-exists test. Files are opened from
	 * BCGApp.getDBDirectory().
	 */
	String extDBPath;

	public DBWrapper(String extDBPath) {
		this.extDBPath = extDBPath;

		// The cities entry is filled at construction, so getDBVersion(null) needs no further
		// check.
		updateInstalledLanguages(null);
	}

	/**
	 * Check to see which of the user's currently installed languages is the best match given the app's UI
	 * language. This is then adapted in the queries.
	 */
	public void updateInstalledLanguages(String locationCode) {
		// if no location code, using cities db
		if (locationCode == null) {
			locationCode = CITY_CODE_NONE;
		}

		// A new DBVersion is built on every call. The checks below only clear its language values
		// and hasFallbackColumn, or set the has* schema flags. When settings are not yet
		// available, null is passed for the fallback language.
		DBVersion dbVersion = new DBVersion(
				BCGApp.getInstance().getString(R.string.db_suffix),
                BCGApp.getSettings()!=null?
                        BCGApp.getSettings().getFallbackLanguage():
                        null,

				BCGApp.getInstance().getString(R.string.default_db_suffix));

		// The same DBVersion is checked against several files. A language column missing in any
		// one of them clears that language for every query on this location code.
		checkCurrentLanguage(dbVersion, CITIES_DB_FILE, "cities", "name");

		// The cities location code checks only the cities file; poi, route and map files exist per
		// location.
		if (!CITY_CODE_NONE.equals(locationCode)) {
			checkCurrentLanguage(dbVersion, "poi-" + locationCode + ".sqlite", "poi", "name");
			checkCurrentLanguage(dbVersion, "route-" + locationCode + ".sqlite", "routes", "name");

			// name_normalized is used only from Gingerbread on, and only when the map file has the
			// column.
			dbVersion.hasNameNormalizedColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
					checkColumnExists("map-" + locationCode + ".sqlite", "streets", "name_normalized");

			dbVersion.hasPoiCategoryTypes = checkColumnExists("poi-" + locationCode + ".sqlite", "poi_categories",
					"type");

			dbVersion.hasTourClimbDescent = checkColumnExists("route-" + locationCode + ".sqlite", "routes",
					"total_climb_m");
		}

		// cache the version check result
		dbVersions.put(locationCode, dbVersion);
	}

	/**
	 * Some older apps using the DB schema lack certain columns introduced in new features. This attempts to identify the
	 * older versions with some quick queries. Missing languages will simply be reported as unavailable.
	 */
	private boolean checkCurrentLanguage(DBVersion dbVersion, String dbFileName, String table, String column) {
		// Callers in this class ignore this result; the useful effect is the change made to
		// dbVersion.
		boolean dbIsGood = true;

		/*
		 * first check if DB file exists
		 */
		File dbFile = new File(extDBPath + File.separator + dbFileName);
		// A missing file leaves every flag as it was, so that file restricts nothing.
		if (!dbFile.exists()) {
			// file not existent, nothing to check
			return dbIsGood;
		}

		App.log("checking " + dbFileName);

		SQLiteDatabase db;
		try {
			// Opened directly, not through the cache, so closing it at the end cannot close a
			// handle other methods are still using.
			db = openDatabase(dbFileName);
		} catch (SQLiteException e) {
			Log.d("BCGApp", "could not read DB file!");
			e.printStackTrace();
			dbIsGood = false;
			return dbIsGood;
		}

		// skip the check if the database is not open
		if (!db.isOpen()) {
			dbVersion.userLanguage = null;
		}

		// check if user language is installed
		if (dbVersion.userLanguage != null) {
			try {
				// The column name is the base column plus "_" and the language suffix. If that
				// column is absent, the query throws SQLiteException and the language is treated
				// as not installed.
				Cursor c = db.rawQuery("SELECT " + column + "_" + dbVersion.userLanguage + " FROM " + table,
						null);
				c.moveToFirst();
				c.close();
			} catch (SQLiteException e) {
				Log.d(TAG, "user language check failed on " + dbFileName + ": " + e);
				dbVersion.userLanguage = null;
				dbIsGood = false;
			}
		}

		// skip the check if the database is not open
		if (!db.isOpen()) {
			dbVersion.userFallbackLanguage = null;
		}

		// check if fallback language is installed
		if (dbVersion.userFallbackLanguage != null) {
			try {
				Cursor c = db.rawQuery("SELECT " + column + "_" + dbVersion.userFallbackLanguage + " FROM " + table,
						null);
				c.moveToFirst();
				c.close();
			} catch (SQLiteException e) {
				Log.d(TAG, "user-fallback language check failed on " + dbFileName + ": " + e);
				dbVersion.userFallbackLanguage = null;
				dbIsGood = false;
			}
		}

		// skip the check if the database is not open
		if (!db.isOpen()) {
			dbVersion.hasFallbackColumn = false;
		}

		// check if fallback column is installed
		if (dbVersion.hasFallbackColumn) {
			// check if /fallback/ column (not language) is installed
			try {
				Cursor c = db.rawQuery("SELECT " + column + " FROM " + table, null);
				c.moveToFirst();
				c.close();
			} catch (SQLiteException e) {
				Log.d(TAG, "fallback column check failed on " + dbFileName + ": " + e);
				dbVersion.hasFallbackColumn = false;
				dbIsGood = false;
			}
		}

		if (db.isOpen()) {
			db.close();
		}

		return dbIsGood;
	}

	/**
	 * Checks if a column is part of a table
	 * 
	 * @param dbFile
	 *            file name within ext db dir
	 * @param table
	 *            to check
	 * @param columnName
	 *            to check
	 */
	public boolean checkColumnExists(String dbFile, String table, String columnName) {
		boolean checkSuccess = true;
		Log.d("BCGApp", "performing column-exists check: " + table + "." + columnName);
		try {
			SQLiteDatabase db = openDatabase(dbFile);

			// check if column is installed
			try {
				Cursor c = db.rawQuery("SELECT " + columnName + " FROM " + table, null);
				c.moveToFirst();
				c.close();
			} catch (SQLiteException e) {
				Log.d(TAG, "column-exists check failed on " + dbFile + ": " + e);
				checkSuccess = false;
			}

			if (db.isOpen()) {
				db.close();
			}
		} catch (SQLiteException e) {
			Log.d("BCGApp", "could not read DB file!");
			e.printStackTrace();
			checkSuccess = false;
		}

		return checkSuccess;
	}

	/**
	 * Checks if a table already exists in the database.
	 * 
	 * @param dbFile
	 *            file name within ext db dir
	 * @param tableName
	 *            to check
	 */
	public boolean checkTableExists(String dbFile, String tableName) {
		boolean success = false;

		try {
			SQLiteDatabase db = openDatabase(dbFile);

			// check if table is installed
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' "
					+ " AND name = '" + tableName + "'", null);
			// True when at least one table row with that name exists.
			success = c.moveToFirst();
			c.close();
			db.close();
		} catch (SQLiteException e) {
			Log.d("BCGApp", "could not read DB file!");
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Check if the cities.db already includes a table for sub cities aka districts.
	 * 
	 * @return if the table "sub_cities" exists in the database
	 */
	private boolean hasCurrentCitiesDbSubCitiesTable() {
		return checkTableExists(CITIES_DB_FILE, "sub_cities");
	}

	/**
	 * Every call returns a new read-only handle that the caller must close. Because localized
	 * collators are not set up, ORDER BY here follows plain SQLite ordering. Lists that need
	 * locale order are sorted in Java afterwards.
	 */
	private SQLiteDatabase openDatabase(String fileName) {
		return SQLiteDatabase.openDatabase(BCGApp.getDBDirectory() + File.separator + fileName, null,
            SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * One shared handle per file name, with a use count that starts at 0 and is raised here, so
	 * the first caller sees 1. Every obtain must be paired with releaseDatabaseFromCache. Two
	 * obtains and one release leave the count at 1 and the file open.
	 */
	private SQLiteDatabase openDatabaseFromCache(String fileName) {
		// cache databases and increase reference counter
		SQLiteDatabase db = null;

		if (!cacheDatabase.containsKey(fileName)) {
			db = openDatabase(fileName);
			Log.d(TAG, "opened database: " + db);
			if (db == null) {
				return null;
			}
			cacheDatabase.put(fileName, db);
			cacheReferenceCount.put(db, 0);
		} else {
			db = cacheDatabase.get(fileName);
		}
		cacheReferenceCount.put(db, cacheReferenceCount.get(db) + 1);

		return db;
	}

	private void ensureLanguageChecked(String locationCode) {
		if (!dbVersions.containsKey(locationCode)) {
			Log.d(TAG, "ensure DB version check performed on " + locationCode + ": performing checking now");
			updateInstalledLanguages(locationCode);
		}
	}

	public DBVersion getDBVersion(City city) {
		String locationCode;
		if (city == null) {
			locationCode = CITY_CODE_NONE;
		} else {
			locationCode = city.getCountryCityCode();
		}
		ensureLanguageChecked(locationCode);
		return dbVersions.get(locationCode);
	}

	public void clearDBVersions() {
		dbVersions.clear();
	}

	private SQLiteDatabase obtainCitiesDatabase() {
		return openDatabaseFromCache(CITIES_DB_FILE);
	}

	private SQLiteDatabase obtainTourDatabase(City city) {
		return openDatabaseFromCache("route-" + city.getCountryCityCode() + ".sqlite");
	}

	private SQLiteDatabase obtainPoiDatabase(City city) {
		return openDatabaseFromCache("poi-" + city.getCountryCityCode() + ".sqlite");
	}

	/**
	 * Lowers the use count and closes the handle only when it reaches 0, dropping it from both
	 * maps so the next obtain reopens the file. A handle that was never cached is closed at once.
	 */
	private void releaseDatabaseFromCache(SQLiteDatabase database) {
		if (database != null) {
			if (cacheReferenceCount.containsKey(database)) {
				int referenceCount = cacheReferenceCount.get(database);
				referenceCount--;
				if (referenceCount <= 0) {
					Log.d(TAG, "closing database: " + database);
					database.close();
					cacheReferenceCount.remove(database);
					// The handle is removed by value because the file-name key is not known here.
					cacheDatabase.values().remove(database);
				} else {
					cacheReferenceCount.put(database, referenceCount);
				}
			} else {
				Log.d(TAG, "closing database not in cache? " + database);
				database.close();
			}
		}
	}

	public boolean isCitiesDatabaseAvailable() {
		boolean result = false;

		boolean fileExists = new File(BCGApp.getDBDirectory() + File.separator + CITIES_DB_FILE).exists();
		if (fileExists) {
			// check the city table is there
			SQLiteDatabase db = null;
			try {
				 db = openDatabase(CITIES_DB_FILE);
				// Succeeds only if the cities table can be read; any SQLiteException leaves the
				// result false.
				Cursor c = db.rawQuery("select * from cities", null);
				c.getCount();
				c.close();
				result = true;
			} catch (SQLiteException ex) {
				// table probably doesnt exist
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

		return result;
	}

	/**
	 * This handle is not cached; the caller owns it and must close it.
	 */
	public SQLiteDatabase openMapDatabase(City city) {
		return openDatabase("map-" + city.getCountryCityCode() + ".sqlite");
	}

	public String getMapDatabasePath(City city) {
		return BCGApp.getDBDirectory() + File.separator + "map-" + city.getCountryCityCode() + ".sqlite";
	}

	public SQLiteDatabase openPoiDatabase(City city) {
		return openDatabase("poi-" + city.getCountryCityCode() + ".sqlite");
	}

	public List<TourModel> getToursOfCity(City city) {
		SQLiteDatabase db = obtainTourDatabase(city);
		DBVersion dbVersion = getDBVersion(city);

		List<TourModel> tours = new ArrayList<TourModel>();
		String query = "SELECT _id, "
				+ dbVersion.loc("name")
				+ ", "
				+ dbVersion.loc_as_stripped("description", "description", "<route>")
				+ ", length, image"
				+ (dbVersion.hasTourClimbDescent ?
						", total_climb_m, total_descent_m" :
						", 0 AS total_climb_m, 0 AS total_descent_m")
				+ " FROM routes ORDER BY _id";

		Cursor cursor = db.rawQuery(query, null);
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Log.d(TAG, "adding route " + cursor.getString(1));
			// Column 4 (image) is selected but not read; climb and descent are at 5 and 6, and
			// older files give 0 for both.
			TourModel t = new TourModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
					cursor.getInt(3), cursor.getDouble(5), cursor.getDouble(6));

			tours.add(t);
			cursor.moveToNext();
		}
		cursor.close();

		Log.i(TAG, "loaded " + tours.size() + " tours");

		// force locale awareness of sorting
		Collections.sort(tours, CollatedModelComparator.getInstance());
		releaseDatabaseFromCache(db);
		return tours;
	}

	public List<City> getSubCitiesList(Country cityCountry) {
		SQLiteDatabase db = obtainCitiesDatabase();
		List<City> subCities = new ArrayList<City>();
		DBVersion dbVersion = getDBVersion(null);
		// The join with cities supplies the parent's price for each sub city.
		String query = "SELECT sub_cities._id, "
				+ dbVersion.loc_as("sub_cities.name", "city_name")
				+ ", sub_cities.code, cities.price, sub_cities.country_id, parent_id, parent_code FROM sub_cities, cities "
				+ " WHERE parent_id IS NOT NULL AND parent_code IS NOT NULL AND cities._id = parent_id AND sub_cities.country_id = "
				+ cityCountry.id;
		Log.d(TAG, "SQL: " + query);
		Cursor c = db.rawQuery(query, null);
		// A new cursor starts before the first row, so moveToNext visits every row.
		while (c.moveToNext()) {
			City city = new City(c.getInt(0), c.getString(1), 0, 0, c.getString(2),
					cityCountry, 0, false, c.getInt(3), c.getInt(5), c.getString(6), City.CITY_MOVED_TO_SUB_CITIES);
			subCities.add(city);
			Log.d(TAG, "Found sub city from: " + c.getString(6) + " with price: " + c.getInt(3));
		}
		c.close();
		releaseDatabaseFromCache(db);
		return subCities;
	}

	private City getSubCityByCode(String code) {
		if (!hasCurrentCitiesDbSubCitiesTable()) {
			return null;
		}
		// A code such as "de-berlin-mitte" splits with limit 2 into ["de", "berlin-mitte"].
		// Hyphens after the first stay in the city part. The two parts bind in order to the two ?
		// placeholders below.
		if (code == null || !code.matches("[a-zA-Z0-9]+-[a-zA-Z0-9_-]+")) {
			return null;
		}
		String[] codeParts = code.split("-", 2);
		City city = null;
		SQLiteDatabase db = obtainCitiesDatabase();
		DBVersion dbVersion = getDBVersion(null);
		String query = "SELECT sub_cities._id, "
				+ dbVersion.loc_as("sub_cities.name", "city_name")
				+ ", sub_cities.code, cities.price, sub_cities.country_id, parent_id, parent_code, countries._id, "
				+ dbVersion.loc_as("countries.name", "country_name") + ", countries.code"
				+ " FROM sub_cities, countries, cities"
				+ " WHERE parent_id IS NOT NULL AND parent_code IS NOT NULL AND cities._id = parent_id AND LOWER(countries.code) = LOWER(?) AND LOWER(sub_cities.code) = LOWER(?)";
		Log.d(TAG, "SQL: " + query);
		Cursor c = db.rawQuery(query, codeParts);
		if (c.moveToFirst()) {
			Country cityCountry = new Country(c.getInt(7), c.getString(8), c.getString(9));
			// the price is taken from the parent city
			city = new City(c.getInt(0), c.getString(1), 0, 0, c.getString(2), cityCountry, 0, false,
					c.getInt(3), c.getInt(5), c.getString(6), City.CITY_MOVED_TO_SUB_CITIES);
		}
		c.close();
		releaseDatabaseFromCache(db);
		return city;
	}

	public City getParentCityFromCity(City city) {
		if (!hasCurrentCitiesDbSubCitiesTable() || city == null) {
			return null;
		}
		City parentCity = null;
		SQLiteDatabase db = obtainCitiesDatabase();
		String query = "SELECT parent_code FROM sub_cities WHERE code = '" + city.code + "'";
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			// code should be unique
			parentCity = this.getCitiesByCriterium("code = '" + c.getString(0) + "'",
					null, city.country).get(0);
		}
		c.close();
		releaseDatabaseFromCache(db);
		return parentCity;
	}

	public boolean isSubCity(City city) {
		if (!hasCurrentCitiesDbSubCitiesTable() || city == null) {
			return false;
		}
		boolean isSub = false;
		SQLiteDatabase db = obtainCitiesDatabase();
		String query = "SELECT * FROM sub_cities WHERE code = '" + city.code + "'";
		Cursor c = db.rawQuery(query, null);
		isSub = c.moveToFirst();
		c.close();
		releaseDatabaseFromCache(db);
		return isSub;
	}

    public boolean isParentCity(City city) {
        if (!hasCurrentCitiesDbSubCitiesTable() || city == null) {
            return false;
        }
        boolean isParent;
        SQLiteDatabase db = obtainCitiesDatabase();
		String query = "SELECT * FROM sub_cities WHERE parent_id = " + city.id;
        Cursor c = db.rawQuery(query, null);
        isParent = c.moveToFirst();
        c.close();
		releaseDatabaseFromCache(db);
        return isParent;
    }

	/**
	 * Get a list of POIs included in a city database, optionally restricted to the given ids.
	 * 
	 * @param city
	 * @return a list of the POIs contained in this city db / mapfile
	 */
	public List<PoiModel> getPois(City city, long[] poi_ids, PoiCategoryType category) {
		List<PoiModel> pois = new ArrayList<PoiModel>();
		SQLiteDatabase poiDb = obtainPoiDatabase(city);
		DBVersion dbVersion = getDBVersion(city);

		// Ids {3, 7} give "(3,7)" and an empty array gives "()". SQLite accepts an empty IN list,
		// so an empty array yields no rows, while null adds no id filter at all.
		String poiIdCsv = "(";
		boolean first = true;
		if (poi_ids != null) {
			for (long id : poi_ids) {
				if (!first) {
					poiIdCsv += ",";
				}
				poiIdCsv += id;
				first = false;
			}
		}
		poiIdCsv += ")";

		String query = "SELECT _id, " + dbVersion.loc("name") + ", " + dbVersion.loc("short_desc")
				+ ", category_id, lat, lon FROM poi";

		// Every branch adds a condition, even if only (1=1), so the id filter can always start
		// with AND.
		query += " WHERE";

		// Category type 0 or NULL means touristic and type 1 searchable. Files without a type
		// column return every POI.
		if (dbVersion.hasPoiCategoryTypes) {
			switch (category) {
			case TOURISTIC:
				query += " category_id IN (SELECT _id FROM poi_categories WHERE type = 0 OR type IS NULL)";
				break;
			case TOURISTIC_AND_SEARCHABLE:
				query += " category_id IN (select _id FROM poi_categories WHERE type = 0 OR type IS NULL or type = 1)";
				break;
			case ALL:
				query += " (1=1)";
				break;
			}
		} else {
			// Old DB schema
			query += " (1=1)";
		}

		if (poi_ids != null) {
			query += " AND _id IN " + poiIdCsv;
		}

		Log.d(TAG, "query: " + query);
		Cursor poiC = poiDb.rawQuery(query, null);
		poiC.moveToFirst();
		while (!poiC.isAfterLast()) {
			PoiModel poi = new PoiModel(poiC.getInt(0), poiC.getString(1), poiC.getString(2),
					poiC.getInt(3), poiC.getInt(4), poiC.getInt(5));
			pois.add(poi);

			poiC.moveToNext();
		}
		poiC.close();

		Log.i(TAG, "loaded " + pois.size() + " pois");

		releaseDatabaseFromCache(poiDb);
		return pois;
	}

	public List<PoiModel> getPoisOfTour(City city, TourModel tour) {
		// Lookup all POI ids of the tour in tour DB
		SQLiteDatabase tourDb = obtainTourDatabase(city);

		String query = "SELECT sight_id FROM route_sights WHERE route_id = " + tour.id;
		Cursor tourC = tourDb.rawQuery(query, null);

		long[] poiIds = new long[tourC.getCount()];
		int i = 0;

		tourC.moveToFirst();
		while (!tourC.isAfterLast()) {
			poiIds[i] = tourC.getLong(0);
			i++;

			tourC.moveToNext();
		}
		tourC.close();

		// ALL is used so the ids alone decide membership, whatever the category type.
		List<PoiModel> pois = getPois(city, poiIds, PoiCategoryType.ALL);

		// force locale awareness of sorting
		Collections.sort(pois, CollatedModelComparator.getInstance());

		// The route file stays held while getPois obtains the POI file; they are different files
		// with separate counts.
		releaseDatabaseFromCache(tourDb);

		return pois;
	}

	public List<PoiCategory> getPoiCategories(City city, boolean includeAlsoEmpty, PoiCategoryType category) {
		SQLiteDatabase poiDb = obtainPoiDatabase(city);
		DBVersion dbVersion = getDBVersion(city);
		List<PoiCategory> ret = new ArrayList<PoiCategory>();

		String typeFilter = "WHERE (1=1)"; // all
		if (!includeAlsoEmpty) {
			// A category counts as non-empty if it is referenced directly by a poi row or through
			// poi_category_map.
			typeFilter += " AND _id IN (SELECT DISTINCT(category_id) FROM poi UNION "
					+ "SELECT DISTINCT(category_id) FROM poi_category_map)";
		}

		if (dbVersion.hasPoiCategoryTypes) {
			if (category == PoiCategoryType.TOURISTIC) {
				typeFilter += " AND (type = 0 OR type IS NULL)";
			} else if (category == PoiCategoryType.TOURISTIC_AND_SEARCHABLE) {
				typeFilter += " AND (type = 0 OR type IS NULL OR type = 1)"; // should be adapted
				// if more types
				// are
				// introduced
			} else if (category == PoiCategoryType.ALL) {
				typeFilter += "";
			}
		}

		Cursor c = poiDb.rawQuery(
				"SELECT _id, " + dbVersion.loc("name") + " FROM poi_categories " + typeFilter
						+ " ORDER BY ordering,name ASC", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ret.add(new PoiCategory(c.getInt(0), c.getString(1)));
			c.moveToNext();
		}
		c.close();

		releaseDatabaseFromCache(poiDb);
		return ret;
	}

	public List<PoiModel> getPoisInCategory(City city, PoiCategory category) {
		SQLiteDatabase poiDb = obtainPoiDatabase(city);

		// Lookup all POI ids in the category
		String query = "SELECT poi_id FROM poi_category_map WHERE category_id = " + category.id;
		Cursor c = poiDb.rawQuery(query, null);

		long[] poiIds = new long[c.getCount()];
		int i = 0;

		c.moveToFirst();
		while (!c.isAfterLast()) {
			poiIds[i] = c.getLong(0);
			c.moveToNext();
			i++;
		}
		c.close();

		List<PoiModel> pois = getPois(city, poiIds, PoiCategoryType.ALL);

		// force locale awareness of sorting
		Collections.sort(pois, CollatedModelComparator.getInstance());

		releaseDatabaseFromCache(poiDb);

		return pois;
	}

	public List<PoiModel> getAllPois(City city, PoiCategoryType category) {
		return getPois(city, null, category);
	}

	/**
	 * Populate opt fields not loaded in initial list view but shown in detail view
	 * 
	 * @param city
	 * @return
	 */
	public City getCityDetail(City city) {
		SQLiteDatabase db = obtainCitiesDatabase();
		DBVersion dbVersion = getDBVersion(null);

		String query = "SELECT " +
				dbVersion.loc_as_stripped("description", "description", "<routes>")
				+ " FROM cities WHERE _id = " + city.id;
		Cursor c = db.rawQuery(query, null);

		if (c.moveToFirst()) {
			// The given city is filled in place and returned.
			city.description = c.getString(0);
		}

		c.close();
		releaseDatabaseFromCache(db);

		return city;
	}

	/**
	 * Creates a sorted hashmap with all countries (sorted by country name) and all cities sorted by city name
	 * 
	 * @return a map with key value pairs of countries and cities
	 */
	public Map<Country, List<City>> getAllCities() {
		Map<Country, List<City>> citiesPerCountry = new LinkedHashMap<Country, List<City>>();

		if (isCitiesDatabaseAvailable()) {
			// The handle is held across getAllCountries and getCitiesInCountry. Their own
			// obtain/release pairs then move the count between 2 and 1 instead of opening and
			// closing the file once per country.
			SQLiteDatabase db = obtainCitiesDatabase();

			List<Country> countries = getAllCountries();

			// iterate over countries and add cities
			for (Country country : countries) {
				List<City> cities = getCitiesInCountry(country, true);
				citiesPerCountry.put(country, cities);
			}
			releaseDatabaseFromCache(db);
		}

		return citiesPerCountry;
	}

	/**
	 * Gets cities form the database that match a certain criterium. Criterium and country replace the where part of the sql
	 * query. if country is not null it is used on the country_id.
	 * 
	 * @param criterium
	 * @param country
	 * 
	 * @return all cities that match the criterium
	 */
	private List<City> getCitiesByCriterium(String criterium, String[] criteriumParams, Country country) {
		List<City> cities = new ArrayList<City>();
		SQLiteDatabase db = obtainCitiesDatabase();
		DBVersion dbVersion = getDBVersion(null);

		// prepend criterium query string
		if (criterium == null || "".equals(criterium)) {
			criterium = "";
		} else {
			criterium = " AND " + criterium;
		}

		String query;
		// Both layouts keep columns 0 to 9 in the same order, so the loop reads the same indices.
		// Country columns 10 to 12 exist only when no country is given.
		if (country != null) {
			query = "SELECT _id, " + dbVersion.loc("name")
					+ ", routes, sights, code, mapfile_size, routefile_size, poifile_size, forgefile_size, price FROM cities WHERE country_id = "
					+ country.id // leave country_id query
					+ criterium;
		} else {

			query = "SELECT cities._id, "
					+ dbVersion.loc_as("cities.name", "city_name")
					+ ", cities.routes, cities.sights, cities.code, cities.mapfile_size, cities.routefile_size, cities.poifile_size, cities.forgefile_size, cities.price, countries._id, "
					+ dbVersion.loc_as("countries.name", "country_name") + ", countries.code"
					+ " FROM cities, countries"
					+ " WHERE cities.country_id = countries._id" + criterium;
		}

		Cursor c = db.rawQuery(query, criteriumParams);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// hasBounds is true only when mapfile_size, poifile_size and forgefile_size are all
			// non-null.
			boolean hasBounds = !c.isNull(5) && !c.isNull(7) && !c.isNull(8);

			// On Android a NULL column reads as 0 here. For example, sizes 120, 30, 15 and NULL
			// give 165.
			int datasize = c.getInt(5) + c.getInt(6) + c.getInt(7) + c.getInt(8);

			Country city_country = country;
			if (city_country == null) {
				city_country = new Country(c.getInt(10), c.getString(11), c.getString(12));
			}

			City city = new City(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3),
					c.getString(4), city_country, datasize, hasBounds, c.getInt(9), City.HAS_NO_PARENT_CITY_PARENT_CITY_ID, null, City.CITY_INSTALLATION_OK);
			cities.add(city);
			c.moveToNext();
		}
		c.close();
		releaseDatabaseFromCache(db);

		return cities;
	}

	/**
	 * Get a list of all cities in a country, optionally including sub cities
	 * 
	 * @param country
	 * 
	 * @return a list of cities in this country from the database
	 */
	public List<City> getCitiesInCountry(Country country, boolean with_subcities) {
		List<City> cities = getCitiesByCriterium(null, null, country);
		if (with_subcities && hasCurrentCitiesDbSubCitiesTable()) {
			// add sub cities
			List<City> subCities = getSubCitiesList(country);
			for (City subCity : subCities) {
				if (!cities.contains(subCity)) {
					cities.add(subCity);
				}
			}
		}

		// make locale aware
		Collections.sort(cities, CollatedModelComparator.getInstance());
		return cities;
	}

	/**
	 * Find city with given city code and optionally with sub-city code
	 * 
	 * @param code
	 *            combined country code and city code in the format country.code-city.code
	 * @param with_subcity
	 *            Whether a a sub-city code may be added to the city code
	 * 
	 * @return the found city or null
	 */
	public City getCityByCode(String code, boolean with_subcity) {
		City city = null;
		// Codes not in the form country-city return null without any query.
		if (code.matches("[a-zA-Z0-9]+-[a-zA-Z0-9_-]+")) {
			String[] codeParts = code.split("-", 2);
			// query for countries code, and city code
			List<City> matchingCities = getCitiesByCriterium(
					"LOWER(countries.code) = LOWER(?) AND LOWER(cities.code) = LOWER(?)", codeParts, null);
			// Sub cities are searched only when no regular city matched, so regular cities take
			// precedence.
			if (matchingCities.size() == 0 && with_subcity) {
				// if we have a subcity short code, search in sub_cities table
				City matchingSubCity = getSubCityByCode(code);
				if (matchingSubCity != null) {
					matchingCities.add(matchingSubCity);
				}
			}
			if (matchingCities.size() != 0) {
				city = matchingCities.get(0);
			}
		}
		return city;
	}

	/**
	 * Get a list of all countries with cities available in the app database, ordered by country name
	 * 
	 * @return an alphabetically ordered list of all countries with cities in this app database
	 */
	public List<Country> getAllCountries() {
		List<Country> countries = new ArrayList<Country>();
		SQLiteDatabase db = obtainCitiesDatabase();
		DBVersion dbVersion = getDBVersion(null);

		// select all countries that are present in the city table
		Cursor countryCursor = db.rawQuery("select _id, " + dbVersion.loc("name")
				+ ", code from countries where _id in (select distinct country_id from cities)", null);

		// walk through cursor extracting country data
		countryCursor.moveToFirst();
		while (!countryCursor.isAfterLast()) {

			// create a country entity with the retrieved field values
			Country country = new Country(countryCursor.getInt(0), countryCursor.getString(1),
					countryCursor.getString(2));
			countries.add(country);

			countryCursor.moveToNext();
		}
		countryCursor.close();

		// force new sort locale
		Collections.sort(countries, CollatedModelComparator.getInstance());

		releaseDatabaseFromCache(db);
		return countries;
	}

	public boolean isWithinBoundsOfCity(City city, int lat, int lon) {
		boolean result = false;
		if (city == null) {
			city = BCGApp.getInstance().getSelectedCity();
		}
		if (city != null) {
			SQLiteDatabase db = obtainCitiesDatabase();
			// lat and lon are compared directly with the stored bounds, so they must use the same
			// degrees-times-1e7 integers.
			String query = "SELECT _id FROM cities WHERE _id = " + city.id + " AND " + lat
					+ " BETWEEN bounds_min_lat AND bounds_max_lat AND " + lon
					+ " BETWEEN bounds_min_lon AND bounds_max_lon";
			Cursor c = db.rawQuery(query, null);

			try {
				if (c.moveToFirst()) {
					result = true;
				}
			} finally {
				c.close();
				releaseDatabaseFromCache(db);
			}
		}
		return result;
	}

	/**
	 * Get the rectangular geographical bounds of a city, if set
	 * 
	 * @param city
	 *            Model of the city to get the bounds for
	 * @return RectF of the geo coordinates in degrees, if set, or <code>null</code> otherwise.
	 */
	public RectF getCityGeoBounds(City city) {
		RectF geoBounds = null;
		if (city != null) {
			SQLiteDatabase db = obtainCitiesDatabase();
			String query = "SELECT bounds_min_lat, bounds_min_lon, bounds_max_lat, bounds_max_lon FROM cities WHERE _id = "
					+ city.id;
			Cursor c = db.rawQuery(query, null);

			try {
				if (c.moveToFirst()) {
					// Bounds are stored as degrees times 1e7, so 482081743 becomes 48.2081743. The
					// RectF gets left = min_lon, top = min_lat, right = max_lon, bottom = max_lat.
					geoBounds = new RectF(c.getInt(1) / 1e7f, c.getInt(0) / 1e7f, c.getInt(3) / 1e7f, c.getInt(2) / 1e7f);
				}
			} finally {

				c.close();
				releaseDatabaseFromCache(db);
			}
		}
		return geoBounds;
	}

    /**
     * Get the more precise city bounds
     *
     * @param city
     *            Model of the city to get the bounds for
     * @return list of rectangles represented as array of SKCoordinates, if set, or <code>null</code> otherwise.
     */
    public List<List<SKCoordinate>> getPreciseCityGeoBounds(City city) {
        List<List<SKCoordinate>> geoJsonBounds = null;

        SQLiteDatabase db = obtainCitiesDatabase();
        String geoJson = null;

        /*
         * test if bounds column exists
         */
        if (checkColumnExists(CITIES_DB_FILE, "cities", "bounds")) {

            String query = "SELECT bounds FROM cities WHERE _id = "
                    + city.id;
            Cursor c = db.rawQuery(query, null);

            if (c.moveToFirst()) {
                geoJson = c.getString(0);
            }

            if (geoJson != null) {
                geoJsonBounds = parseGeoJSONStringToList(geoJson);
            }

            c.close();
        }
        releaseDatabaseFromCache(db);
        return geoJsonBounds;
    }

    private List<List<SKCoordinate>> parseGeoJSONStringToList(String geoJSONString) {
        ArrayList<SKCoordinate> cityBorder = new ArrayList<SKCoordinate>();
        ArrayList<List<SKCoordinate>> cityBounds = new ArrayList<List<SKCoordinate>>();

        GeoJSONObject gObject = null;
        try {
            gObject = GeoJSON.parse(geoJSONString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a MultiPolygon gives a result; any other type, or a string that fails to parse,
        // returns null. Positions are passed longitude first.
        if (gObject instanceof MultiPolygon) {
            MultiPolygon polys = (MultiPolygon) gObject;
            for (Polygon poly : polys.getPolygons()) {
                for (Ring ring : poly.getRings()) {
                    for (Position pos : ring.getPositions()) {
                        cityBorder.add(new SKCoordinate(pos.getLongitude(), pos.getLatitude()));
                    }
                }
                cityBounds.add(cityBorder);
                cityBorder = new ArrayList<SKCoordinate>();
            }
        } else {
            cityBounds = null;
        }

        return cityBounds;
    }

	public Bitmap getCityBannersBitmap(City city) {
		SQLiteDatabase db = obtainCitiesDatabase();
		Bitmap bitmap = null;
		byte[] byteArray = null;
		// query
		String query = "SELECT logo FROM cities WHERE code = '" + city.code + "'";
		Cursor c;
		try {
			// A missing logo column makes rawQuery throw. The handle is released before returning
			// null.
			c = db.rawQuery(query, null);

		} catch (SQLiteException ex) {
			App.log("logo column not found");
			releaseDatabaseFromCache(db);

			return bitmap;
		}

		if (c.moveToNext()) {
			byteArray = c.getBlob(0);
		}
		c.close();
		releaseDatabaseFromCache(db);

		if (byteArray != null) {
			bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}

		return bitmap;
	}

	public void getCityBanners(City city) {
		if (city != null) {
			SQLiteDatabase db = obtainCitiesDatabase();

			String query = "SELECT _id, url, priority, link FROM banners WHERE city_id = " + city.id;
			String queryNoLink = "SELECT _id, url, priority, NULL FROM banners WHERE city_id = " + city.id;
			Cursor c;

			try {
				// Files without a link column are read with NULL in its place, so column 3 is null
				// for every banner.
				c = db.rawQuery(query, null);

			} catch (SQLiteException ex) {
				c = db.rawQuery(queryNoLink, null);
			}

			List<Banner> banners = new ArrayList<Banner>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Banner banner = new Banner(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3));
				banners.add(banner);
				c.moveToNext();
			}
			// Locally stored banners for this location code are appended after the ones from the
			// cities file.
			LocalDatabaseHelper ldh = new LocalDatabaseHelper(BCGApp.getInstance());
			for (Banner banner : ldh.getBanners(city.getCountryCityCode())) {
				banners.add(banner);
			}
			city.banners = banners;
			c.close();
			releaseDatabaseFromCache(db);
		}
	}

	public String getSKMapUrl(City city) {
		String url = null;
		/*
		 * test if skm2 column exists
		 */
		if (checkColumnExists(CITIES_DB_FILE, "cities", "skm2file_url")) {
			SQLiteDatabase db = obtainCitiesDatabase();

			String query = "SELECT skm2file_url FROM cities WHERE _id = " + city.id;
			Cursor c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				url = c.getString(0);
			}

			if (url != null) {
				// The placeholder in the stored URL is replaced with the download key from the
				// app.
				url = url.replace("PUTYOURAPIKEYHERE", BCGApp.getSKDownloadApiKey());
			}

			c.close();
			releaseDatabaseFromCache(db);
		}

		return url;
	}

	public City getCityAtPosition(int lat, int lon) {
		// No country is passed, so country columns are read; only the first match is returned.
		List<City> matchingCities = getCitiesByCriterium(lat
				+ " BETWEEN cities.bounds_min_lat AND cities.bounds_max_lat AND " + lon
				+ " BETWEEN cities.bounds_min_lon AND cities.bounds_max_lon", null, null);
		return matchingCities.size() != 0 ? matchingCities.get(0) : null;
	}

	/**
	 * Populate optional fields description, image, wiki link, website and phone of a POI object
	 * 
	 * @param city
	 * @param poi
	 * @return
	 */
	public PoiModel getPoiDetail(City city, PoiModel poi) {
		SQLiteDatabase poiDb = obtainPoiDatabase(city);
		DBVersion dbVersion = getDBVersion(city);
		String query;
		String wiki_link_sql = "";
		boolean hasWikiLink = dbVersion.hasFallbackColumn;
		if (hasWikiLink) {
			wiki_link_sql = dbVersion.loc("wiki_link");
		} else {
			wiki_link_sql = dbVersion.loc("wiki_title") + "," + dbVersion.loc_column_code("wiki_title");
		}

		query = "SELECT " + dbVersion.loc("desc") + ", image, " + wiki_link_sql
				+ " FROM poi WHERE _id = " + poi.id;
		Cursor c = poiDb.rawQuery(query, null);
		if (c.moveToFirst()) {
			poi.long_desc = c.getString(0);

			byte[] bytes = c.getBlob(1);
			if (bytes != null) {
				poi.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			String wikipedia_link = c.getString(2);
			if (wikipedia_link != null) {
				if (hasWikiLink) {
					poi.wiki_link = c.getString(2);
				} else {
					// else lets create it now.
					poi.wiki_link = "http://" + c.getString(3) + ".wikipedia.org/wiki/" + c.getString(2);
				}
			}
		}
		c.close();

		// This runs as a separate query so that a file without these columns loses only website
		// and phone, not the details already read.
		try {
			// these columns are not supported in old database version...
			Cursor c2 = poiDb.rawQuery("SELECT website_url, phone FROM poi WHERE _id = " + poi.id, null);
			if (c2.moveToFirst()) {
				poi.website_url = c2.getString(0);
				poi.phone = c2.getString(1);
			}
			c2.close();
		} catch (SQLiteException e) {
			App.log("Database does not have website_link/phone columns, ignoring");
		}

		releaseDatabaseFromCache(poiDb);

		return poi;
	}

	/**
	 * TOURISTIC matches type 0 or NULL, TOURISTIC_AND_SEARCHABLE also type 1, and ALL applies no
	 * type filter.
	 */
	public enum PoiCategoryType {
		TOURISTIC,

		TOURISTIC_AND_SEARCHABLE,

		ALL
	}

}
