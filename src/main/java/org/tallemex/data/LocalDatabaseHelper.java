/*
 * Reads and writes the "local" SQLite database, which holds installed city codes, per-file md5
 * sums and city banners. The constructor passes the names "local" and "local.sqlite" and version 4
 * to AssetBootstrappedHelper. Each method opens a database handle, runs its statement and closes
 * the handle before returning, so no connection is held between calls.
 */
package org.tallemex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tallemex.data.model.Banner;

public class LocalDatabaseHelper extends AssetBootstrappedHelper {

	/**
	 * The schema version handed to the superclass.
	 */
	private static final int DB_VERSION = 4;

	public LocalDatabaseHelper(Context context) {
		// Using the application context keeps the helper from holding a shorter-lived context.
		super(context.getApplicationContext(), "local", "local.sqlite", DB_VERSION);
	}
	
	public Set<String> getInstalledCityCodes() {
		Set<String> installedCitiesCCCodes = new HashSet<String>();

		SQLiteDatabase localDB = getReadableDatabase();
		String sql = "select cccode from installed_cities";
		Cursor c = localDB.rawQuery(sql, null);
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty set is returned.
		c.moveToFirst();
		while(!c.isAfterLast()) {					
			installedCitiesCCCodes.add(c.getString(0));
			c.moveToNext();
		}
		c.close();
		localDB.close();

		return installedCitiesCCCodes;
	}
	
	public void removeCity(String cityCode)
	{
		SQLiteDatabase localDB = getWritableDatabase();
		String sql = "delete from installed_cities where cccode = ?";
		localDB.execSQL(sql, new Object[] { cityCode });
		localDB.close();
	}
	
	public void removeFileHash(String filename)
	{
		SQLiteDatabase localDB = getWritableDatabase();
		String sql = "delete from md5_sums where filename = ?";
		localDB.execSQL(sql, new Object[] { filename });
		localDB.close();
	}
	
	public void addBannerURL(String cityCode, String bannerURL, int bannerPriority, String link)
	{
		SQLiteDatabase localDB = getWritableDatabase();
		
		// Deleting first leaves one row per city code and URL, so a repeated call updates priority
		// and link, but the row gets a new _id.
		String sql = "delete from banners where cccode = ? and url = ?";
		localDB.execSQL(sql, new Object[] { cityCode, bannerURL });
		
		sql = "insert into banners(cccode, priority, url, link) values(?, ?, ?, ?)";
		localDB.execSQL(sql, new Object[] { cityCode, bannerPriority, bannerURL, link });
		
		localDB.close();
	}

	public List<Banner> getBanners(String cityCode)
	{
		SQLiteDatabase localDB = getReadableDatabase();
		String sql = "select _id, url, priority, link from banners where cccode = ?";
		String sqlNoLink = "select _id, url, priority, NULL from banners where cccode = ?";
		
		Cursor c = null;
		try
		{
			// If the banners table has no link column, this query throws SQLiteException, and the
			// fallback selects NULL in its place, so the link is null.
			c = localDB.rawQuery(sql, new String[] { cityCode });
		}
		catch(SQLiteException se)
		{
			Log.d("BCGApp", "no banner links available");
			c = localDB.rawQuery(sqlNoLink, new String[] { cityCode });
		}
		
		List <Banner> banners = new ArrayList<Banner>();
		
		c.moveToFirst();
		while(!c.isAfterLast()) {	
			// The stored _id is negated, so row 5 becomes banner id -5.
			Banner banner = new Banner(-c.getInt(0), c.getString(1), c.getInt(2), c.getString(3));
			banners.add(banner);
			c.moveToNext();
		}
		
		c.close();
		localDB.close();
		
		return banners;
	}
}
