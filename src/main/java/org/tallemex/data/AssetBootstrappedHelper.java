package org.tallemex.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.tallemex.util.App;

/**
 * Creates the database from the asset "<prefix>.bootstrap.sql" and then applies
 * "<prefix>.upgrade.vN.sql" for each later version.
 */
public class AssetBootstrappedHelper extends SQLiteOpenHelper {
	private static final String TAG = AssetBootstrappedHelper.class.getName();
	private final Context context;
	private final int version;
	private final String bootstrapPrefix;

	public AssetBootstrappedHelper(Context context, String bootstrapPrefix, String name, int version) {
		super(context.getApplicationContext(), name, null, version);
		this.context = context.getApplicationContext();
		this.version = version;
        this.bootstrapPrefix = bootstrapPrefix;
		App.log(bootstrapPrefix + ": path " + this.context.getDatabasePath("dummy"));
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate "+db.getPath());
		// The bootstrap script produces schema version 1, which is why upgrades start at 1. A
		// bootstrap failure is logged and thrown, so the database is not created.
		bootstrapDatabase(db);

		// If any upgrade script throws, the transaction ends without success, so all upgrades roll
		// back, and the exception is thrown on so the database is not created either.
		db.beginTransaction();
		try {
			onUpgrade(db, 1, version);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "database upgrade failed: "+e);
			db.endTransaction();
			throw e;
		}
		db.endTransaction();
		
	}

	private void bootstrapDatabase(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			execFromAsset(db, bootstrapPrefix + ".bootstrap.sql");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "initial bootstraping failed: "+e);
			db.endTransaction();
			throw new RuntimeException(e);
		}
		Log.d(TAG, "bootstrapped!");
		db.endTransaction();
	}
	private void execFromAsset(SQLiteDatabase db, String assetName)
			throws Exception {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)))) {
			// One SQL statement per line, and empty lines are skipped, so a statement must not span
			// several lines.
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (line.length() > 0)
					db.execSQL(line);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		App.log("performing upgrade from "+oldVersion+" to "+newVersion);
		// Without a previous version, start from version 1 so that all upgrade scripts are executed.
		if (oldVersion == 0)
			oldVersion = 1;
		// Example: oldVersion 2 and newVersion 4 run the v3 and v4 scripts in that order. A
		// missing or failing script aborts with a RuntimeException.
		for (int i=oldVersion;i<newVersion;i++) {
			try {
				int toversion = i+1;
				Log.d(TAG, "performing operations for version "+toversion);
				execFromAsset(db, bootstrapPrefix + ".upgrade.v"+toversion+".sql");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		Log.d(TAG, bootstrapPrefix + " database at version "+newVersion);
	}
}
