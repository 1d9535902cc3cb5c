package org.tallemex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * SQLiteOpenHelper that will load a bootstrap script on initial startup
 *
 * This will call a local bootstrap script on database creation. This
 * also allows an initial database upgrade script to be run after the
 * initial bootstrap.
 *
 * This class assumes that bootstrap scripts end in `.bootstrap.sql';
 * upgrade scripts are found at `.upgrade.vN.sql' starting from version 2
 */
public class AssetBootstrappedHelper extends SQLiteOpenHelper {

    private static final String TAG = AssetBootstrappedHelper.class.getName();
    private final Context context;
    private final int version;
    private final String bootstrapPrefix;

    public AssetBootstrappedHelper(Context context, String bootstrapPrefix, String name, int version) {
        // Uses the application context so the helper does not hold on to an activity.
        super(context.getApplicationContext(), name, null, version);
        this.context = context.getApplicationContext();
        this.version = version;
        this.bootstrapPrefix = bootstrapPrefix;
        // getDatabasePath("x") is only used to log the database directory.
        Log.d(TAG, bootstrapPrefix + ": path " + this.context.getDatabasePath("x"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate " + db.getPath());
        bootstrapDatabase(db);
        // A fresh database gets the bootstrap script, then every upgrade script. Example: version
        // 3 runs upgrade.v2 and then upgrade.v3.
        db.beginTransaction();
        try {
            onUpgrade(db, 1, version);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.d(TAG, "database upgrade failed: " + e);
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
        } catch(Exception e) {
            Log.d(TAG, "initial bootstraping failed: " + e);
            db.endTransaction();
            throw new RuntimeException(e);
        }
        Log.d(TAG, "bootstrapped!");
        db.endTransaction();
    }

    private void execFromAsset(SQLiteDatabase db, String asset) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(asset)))) {
            String line;
            while(true) {
                line = in.readLine();
                if(line == null)
                    break;
                // Each non-empty line is executed as one complete statement. Lines starting with "*"
                // are skipped, and statements cannot span lines.
                if(line.length() <= 0 || line.startsWith("*"))
                    continue;
                db.execSQL(line);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "performing upgrade from " + oldVersion + " to " + newVersion);

        /* We fake version 0 as version 1 so that bootstrap script and upgrade script line up
         * Thus, version 7 will have version-specific upgrade script `upgrade.v7.sql'
         */
        if(oldVersion == 0)
            oldVersion = 1;
        for(int i = oldVersion; i < newVersion; ++i) {
            try {
                Log.d(TAG, "performing operations for version " + (i+1));
                execFromAsset(db, bootstrapPrefix + ".upgrade.v" + (i+1) + ".sql");
            } catch(Exception e) {
                // Wrapped because onUpgrade cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        }

        Log.d(TAG, bootstrapPrefix + " database at version " + newVersion);
    }

}
