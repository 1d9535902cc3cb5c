/*
 * Decides which offline data files of a city need downloading by comparing each local file with
 * the values published for it in cities.sqlite. Each FILES entry yields one file named type, dash,
 * the city's country-city code and the extension; skm2 files resolve to the SKMaps offline package
 * directory and the others to the app's DB directory. Local size comes from the file itself and
 * local MD5 from the md5_sums table that setLocalFileSpecs fills. fileIsUpToDate drives getDlSize
 * and needAnythingToDownload, while the size getters sum local or remote values over every type.
 */
package org.tallemex.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tallemex.BCGApp;
import org.tallemex.data.LocalDatabaseHelper;
import org.tallemex.data.model.City;

public class CityFileSpecs {
    public final static String SKM_FILE_TYPE = "skm2";
    private static final String TAG = CityFileSpecs.class.getSimpleName();
    /**
     * Maps each file type to its extension; several types share .sqlite, so the type prefix keeps
     * the names apart. HashMap iteration order is unspecified, so each loop over it visits the
     * types in no fixed order.
     */
    public static final HashMap<String, String> FILES; // type, extension

    static {
        FILES = new HashMap<String, String>();
        FILES.put(SKM_FILE_TYPE, ".skm");
        FILES.put("map", ".sqlite");
        FILES.put("route", ".sqlite");
        FILES.put("poi", ".sqlite");
    }

    public static List<String> filesOfCity(City city) {
        List<String> result = new ArrayList<String>();

        for (Map.Entry<String, String> fileEntry : FILES.entrySet()) {
            // Same naming rule as getLocalFileSpecs and fileIsUpToDate, e.g. type "poi" and code C
            // give "poi-C.sqlite"; a change here must be made in all three places.
            result.add(fileEntry.getKey() + "-" + city.getCountryCityCode() + fileEntry.getValue());
        }

        return result;
    }

    private String getFilePath(String localFilePath, String fileType) {
        // The type is compared with SKM_FILE_TYPE by reference; when it is that constant the
        // SKMaps offline path is used, otherwise the directory passed in.
        return fileType == SKM_FILE_TYPE ? FileUtils.getSKMapsOfflinePath() : localFilePath;
    }

    private FileSpecs getLocalFileSpecs(City city, String fileType) {
        Log.d(TAG, "getLocalFileSpecs for " + fileType + city.name);

        FileSpecs fs = new FileSpecs();
        String localFilePath = BCGApp.getDBDirectory();
        String fileName = fileType + "-" + city.getCountryCityCode() + FILES.get(fileType);
        String filePath = getFilePath(localFilePath, fileType) + "/" + fileName;
        File tester = new File(filePath);

        if (tester.exists()) {
            // The size is cast to int and the MD5 is looked up by file name rather than computed,
            // so fs keeps md5 "" and size 0 when the file is missing, and md5 "" when the file
            // exists but has no row.
            fs.size = (int) tester.length();
            SQLiteDatabase db = new LocalDatabaseHelper(BCGApp.getInstance()).getReadableDatabase();
            String sql = "select md5 from md5_sums where filename = ?";
            Cursor c = db.rawQuery(sql, new String[] { fileName });
            if (c.moveToFirst()) {
                fs.md5 = c.getString(0);
            } else {
                Log.e(TAG, "file " + filePath + " exists, but can't get md5 from DB");
            }

            c.close();
            db.close();
        }

        return fs;
    }

    public void setLocalFileSpecs(String fileName, String md5) {
        SQLiteDatabase db = new LocalDatabaseHelper(BCGApp.getInstance()).getWritableDatabase();
        // FileSpecs only carries the MD5 here; the size of 0 is never written, and insert or
        // replace keeps one row per file name.
        FileSpecs filespecs = new FileSpecs(md5, 0);
        db.beginTransaction();
        String sql = "insert or replace into md5_sums (filename, md5) values (?, ?)";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, fileName);
        stmt.bindString(2, filespecs.md5);
        try {
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
            db.close();
        }
    }

    public FileSpecs getRemoteFileSpecs(City city, String fileType) {
        Log.d(TAG, "getRemoteFileSpecs for " + fileType + city.name);

        String localDBFile = BCGApp.getDBDirectory() + "/cities.sqlite";
        FileSpecs filespecs = new FileSpecs();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(localDBFile, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        // Column names are built from the type, e.g. "map" reads mapfile_md5 and mapfile_size from
        // the cities row whose _id is the city id; with no such row the result keeps md5 "" and
        // size 0.
        String sql = "select " + fileType + "file_md5, " + fileType + "file_size from cities where _id = "
                + city.id;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            filespecs.md5 = c.getString(0);
            filespecs.size = c.getInt(1);
        }

        c.close();
        db.close();

        return filespecs;
    }

    /**
     * This returns the size we need to download. (So only the changed things.)
     */
    public int getDlSize(City city) {
        // Adds the remote size of each type that fileIsUpToDate rejects; every check opens both
        // databases again, and the remote specs are read a second time here.
        int totalDownload = 0;
        for (String file_type : FILES.keySet()) {
            if (fileIsUpToDate(city, file_type) == false) {
                FileSpecs filespecs = getRemoteFileSpecs(city, file_type);
                totalDownload += filespecs.size;
            }
        }

        return totalDownload;
    }

    /**
     * This checks if any file of this city is not up to date.
     */
    public boolean needAnythingToDownload(City city) {
        for (String file_type : FILES.keySet()) {
            if (fileIsUpToDate(city, file_type) == false) {
                return true;
            }
        }

        return false;
    }

    public int getInstalledSize(City city) {
        int totalSize = 0;
        for (String file_type : FILES.keySet()) {
            // A missing file adds 0, since getLocalFileSpecs leaves size at 0 when the file does
            // not exist.
            FileSpecs filespecs = getLocalFileSpecs(city, file_type);
            totalSize += filespecs.size;
        }

        return totalSize;
    }

    public int getRemoteSize(City city) {
        int totalSize = 0;

        for (String file_type : FILES.keySet()) {
            FileSpecs filespecs = getRemoteFileSpecs(city, file_type);
            totalSize += filespecs.size;
        }

        return totalSize;
    }

    /**
     * Returns true only if the file exists and both size and md5 match the remote values. For skm
     * files, the city's installation code is refreshed first, and CITY_MISSING_SKM_FILE also counts
     * as not current.
     */
    public boolean fileIsUpToDate(City city, String fileType) {
        String localFilePath = BCGApp.getDBDirectory();
        String fileName = fileType + "-" + city.getCountryCityCode() + FILES.get(fileType);
        String filePath = getFilePath(localFilePath, fileType) + "/" + fileName;
        FileSpecs remoteFS = getRemoteFileSpecs(city, fileType);
        FileSpecs localFS = getLocalFileSpecs(city, fileType);
        boolean isCurrent = false;

        File tester = new File(filePath);
        if (tester.exists()) {
            isCurrent = remoteFS.size == localFS.size && remoteFS.md5.equals(localFS.md5);
            if (isCurrent && SKM_FILE_TYPE.equals(fileType)) {
                BCGApp.setCityInstallationCode(city);
                isCurrent = city.installationCode != City.CITY_MISSING_SKM_FILE;
            }
        }

        return isCurrent;
    }

    /**
     * Inner, non-static class, so instances need an enclosing CityFileSpecs; md5 defaults to "" so
     * the equals check in fileIsUpToDate has a value even when no row was found.
     */
    public class FileSpecs {
        public FileSpecs() {
        }

        public FileSpecs(String md5, int size) {
            this.md5 = md5;
            this.size = size;
        }

        public String md5 = "";
        public int size;
    }
}
