/*
 * Static file helpers: copying assets to disk, listing and deleting files by a one-wildcard name
 * pattern, copying a download stream with MD5 and progress messages, and locating banner images
 * and the SKMaps offline package directory. copyStream and abortDownload share the volatile
 * abortDownload flag, so another thread can stop a running copy.
 */
package org.tallemex.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.tallemex.BCGApp;
import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.Banner;
import org.tallemex.data.model.City;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Volatile so a write from another thread is seen by the copy loop.
     */
    private static volatile boolean abortDownload = false;

    /**
     * Copy the named assets from the specified asset folder to the given directory. Assets that
     * are directories are not copied.
     * 
     * @param fromAssetPath
     *            Path to asset, relative to app's assets directory.
     * @param toPath
     *            Absolute path of the destination directory.
     */
    public static void copyAsset(AssetManager assetManager, String fromAssetPath, String toPath,
            String... filenames)
            throws IOException {
        for (String filename : filenames) {
            String[] files = assetManager.list(fromAssetPath + "/" + filename);

            // An asset that lists children is taken for a directory and skipped; others are copied
            // as files, overwriting any file of that name.
            if (files == null || files.length == 0) {
                // no children -> file
                InputStream in = assetManager.open(fromAssetPath + "/" + filename);
                OutputStream to = new FileOutputStream(new File(toPath + "/" + filename));
                try {
                    ByteStreams.copy(in, to);
                } finally {
                    in.close();
                    to.close();
                }
            }
        }
    }

    public static String[] getSimpleFileList(final String path, String forFilename) {
        FilenameFilter fileFilter = null;
        if (forFilename != null)
            fileFilter = getFilenameFilter(forFilename);

        File f = new File(path);
        // Null when path is not a directory or cannot be read; a null filter returns every entry.
        String[] files = f.list(fileFilter);
        Log.d(TAG, files != null ? "Found " + files.length + " Files:" + files.toString()
                : f.getAbsolutePath() + " is no directory");
        return files;
    }

    public static boolean deleteFiles(final String path, String forFilename) {
        boolean success = true;
        String[] files = getSimpleFileList(path, forFilename);
        // A failed listing counts as failure, while an empty directory returns true.
        if (files == null)
            return false;

        for (String fname : files) {
            // delete each file
            File f = new File(path + "/" + fname);
            // After the first failed delete the remaining files are still deleted, but the result
            // stays false.
            if (success == true) {
                success = f.delete();
            } else {
                f.delete();
            }
        }

        return success;
    }

    /**
     * Copy the given input stream to output stream, using a buffer.
     * 
     * @param in
     *            The input stream.
     * @param out
     *            The output stream to copy to.
     * @param handler
     *            Receives progress and abort messages, may be null.
     * @return The MD5 of the copied data as hex, or null if the download was aborted.
     * @throws IOException
     */
    public static String copyStream(InputStream in, OutputStream out, Handler handler)
            throws IOException {
        // The flag is cleared on entry, so an abortDownload() made before the copy starts has no
        // effect.
        abortDownload = false;
        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        byte[] buffer = new byte[8192];
        int size;

        while ((size = in.read(buffer)) > 0) {
            if (out != null) {
                out.write(buffer, 0, size);
            }
            if (digester != null) {
                digester.update(buffer, 0, size);
            }
            if (handler != null) {
                // arg1 carries only this chunk's byte count, so a receiver must add them up for a
                // total.
                handler.sendMessage(Message.obtain(handler,
                        DownloadHelper.DownloadState.DOWNLOAD_PROGRESS.id, size, 0));
            }
            // Checked after the chunk is written; on abort the streams are left open and null is
            // returned, so the caller must close them.
            if (abortDownload == true) {
                if (handler != null) {
                    handler.sendEmptyMessage(DownloadHelper.DownloadState.DOWNLOAD_ABORTED.id);
                }

                return null;
            }
        }
        in.close();
        if (out != null) {
            out.close();
        }

        byte[] digest = digester.digest();
        StringBuilder digestStr = new StringBuilder();
        // Two lowercase hex digits per byte, giving a 32-character MD5 string.
        for (byte b : digest) {
            digestStr.append(String.format("%1$02x", b));
        }

        return digestStr.toString();
    }

    public static File getBannerFile(City city, Banner banner) {
        // Banner images are PNG files named banner-<city code>-<banner id>.png in the DB
        // directory; getBannerBitmap and deleteBannerFile use this same path.
        return new File(BCGApp.getDBDirectory() + "/banner-" + city.getCountryCityCode() + "-"
                + banner.id + ".png");
    }

    public static void deleteBannerFile(City city, Banner banner) {
        File f = getBannerFile(city, banner);
        f.delete();
    }

    public static Bitmap getBannerBitmap(City city, Banner banner) {
        File f = getBannerFile(city, banner);
        Bitmap bmp = null;
        if (f.exists()) {
            // decodeFile also returns null for content it cannot decode, so callers must handle
            // null either way.
            bmp = BitmapFactory.decodeFile(f.getPath());
        } else {
            App.log("Tried to read non-existent banner: " + city + "/" + banner.id);
        }

        return bmp;
    }

    /**
     * Get Offline path to fetch the map
     */
    public static String getSKMapsOfflinePath() {
        // initialize SKMaps
        SKMaps.getInstance().initializeSKMaps(BCGApp.getInstance(), BCGApp.getSKInitSettings(),
                BCGApp.getSKApiKey());
        // SKMaps is initialized on every call before the local map version is read for the path;
        // CityFileSpecs uses this directory for skm2 files.
        String oPath = BCGApp.getSKMapsDir()
                + "/Maps/v1/"
                + SKVersioningManager.getInstance().getLocalMapVersion()
                + "/package";
        Log.d(TAG, "Offline path found : " + oPath);
        return oPath;
    }

    public static void abortDownload() {
        abortDownload = true;
    }

    private static FilenameFilter getFilenameFilter(final String filterFor) {
        // Only the first '*' picks the mode and every '*' is removed: "map-*" matches by prefix,
        // "*.sqlite" by suffix, "a*b" by containing "ab", and a pattern without '*' needs an exact
        // match.
        final int wildcardPos = filterFor.indexOf("*");

        return new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                String fixedPart = filterFor.replace("*", "");

                if (wildcardPos < 0)
                    return filename.equals(fixedPart);
                else if (wildcardPos == 0)
                    return filename.endsWith(fixedPart);
                else if (wildcardPos == filterFor.length() - 1)
                    return filename.startsWith(fixedPart);
                else
                    return filename.contains(fixedPart);
            }
        };

    }

}
