/*
 * Downloads city data files and banner images and records installed cities in the local database.
 * The download server's base URL is fetched from a web service the first time it is needed.
 * updateCitiesDB and downloadCity both go through downloadFile, which keeps the open
 * HttpURLConnection in currentConnection and streams the body to a ".temp" file through
 * FileUtils.copyStream, which returns an md5 sum. The temp file is then renamed into the database
 * directory. abortDownloadTask sets the volatile abortDownloadMode flag and disconnects from
 * another thread, and downloadFile checks that flag at several points. Callers get state as
 * Handler messages whose what is a DownloadState id.
 */
package org.tallemex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.tallemex.BCGApp;
import org.tallemex.data.model.Banner;
import org.tallemex.data.model.City;
import org.tallemex.exceptions.DownloadInterruptedException;
import org.tallemex.exceptions.UnsupportedVersionException;
import org.tallemex.util.App;
import org.tallemex.util.CityFileSpecs;
import org.tallemex.util.FileUtils;

public class DownloadHelper
{
	private static final String TAG = DownloadHelper.class.getName();
	
	/**
	 * The ids 100 to 107 are sent as Message.what, so receivers switch on id rather than on the
	 * enum constant.
	 */
	public enum DownloadState {
		DOWNLOAD_FINISHED(100),
		DOWNLOAD_PROGRESS(101),
		DOWNLOAD_NEXTFILE(102),
		DOWNLOAD_ERROR(103),
		DOWNLOAD_ABORTED(104),
		DOWNLOAD_UNSUPPORTED(105),
		DOWNLOAD_FINISHED_BANNERS(106),
		DOWNLOAD_FINISHED_CITIES_REMOVED(107); 

		private DownloadState(int id) {
			this.id = id;
		}
		
		public int id;
	}
		
	private String wsUrl = App.serverUrl("http://appdata.example/get_url.php");
	/**
	 * Starts with "?", so downloadFile and the constructor add further parameters with "&"; it is
	 * appended both to wsUrl and to every base-URL file request.
	 */
	private String clientDescriptionParams = null;
	/**
	 * Stays null until fetchBaseUrl gets a 200 response, then is reused for every later download
	 * by this instance.
	 */
	private String baseUrl; 

	/**
	 * In milliseconds, 20 seconds; it only bounds establishing the connection.
	 */
	private static int CONNECT_TIMEOUT = 20000;
	private static final String TEXTURE_FILE_NAME = "SKMapsTexture.txg";
	/**
	 * Volatile because the abort thread writes it while the download thread reads it; once true,
	 * nothing in this class sets it back, so later downloadFile calls on this instance return null
	 * before connecting.
	 */
	private volatile boolean abortDownloadMode;
	/**
	 * Set just before connecting and cleared in downloadFile's finally block, so abortDownload
	 * only disconnects a transfer that is in progress.
	 */
	private volatile HttpURLConnection currentConnection;
	
	public static final String APP_CODE = "bng";
	
	/**
	 * Builds the query once, for example "?client=android&version=…&model=…&os_version=…&app=bng",
	 * with "&debug=1" added in debug builds.
	 */
	public DownloadHelper() {
		clientDescriptionParams = "?client=android&version=" + URLEncoder.encode( BCGApp.getInstance().getVersion()) + 
			"&model=" + URLEncoder.encode(Build.MODEL) + "&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE) + 
			"&app=" + APP_CODE;
		if (App.DEBUG) {
			clientDescriptionParams += "&debug=1";
		}
		wsUrl += clientDescriptionParams;
		baseUrl = null;
	}
		
	/**
	 * Opens and closes its own database handle on each call and writes the city's country-city
	 * code inside a transaction.
	 */
	public void setCityInstalled(City city) {
		Log.d(TAG, "setCityInstalled for " + city.name);
		SQLiteDatabase localDB = new LocalDatabaseHelper(BCGApp.getInstance()).getWritableDatabase(); 
		localDB.beginTransaction();
		String sql = "insert or replace into installed_cities (cccode) values (?)";
		SQLiteStatement stmt = localDB.compileStatement(sql);
		stmt.bindString(1, city.getCountryCityCode());
		stmt.execute();
		localDB.setTransactionSuccessful();
		localDB.endTransaction();
		localDB.close();	
	}
	
	/**
	 * Passes a null isUpdate and handler, so no update parameter is sent and no messages are
	 * posted; by the time the column check runs, the new cities.sqlite has already replaced the
	 * old file.
	 */
	public void updateCitiesDB() throws IOException, UnsupportedVersionException, DownloadInterruptedException {
		String md5sum = downloadFile("cities.sqlite", null, null, null);
			
		if (md5sum == null) {
			Log.d(TAG, "download was aborted");
			throw new DownloadInterruptedException();
		}
		
		if (!BCGApp.getDBWrapper().checkColumnExists("cities.sqlite", "cities", "skm2file_url")) {
			throw new UnsupportedVersionException();	
		}
		
		Log.d(TAG, "md5sum of cities.sqlite is " + md5sum);
	}
	
	/**
	 * Returns at once; the flag is set and the connection disconnected on a new thread rather than
	 * the caller's.
	 */
	public void abortDownloadTask() {
		new DownloadAbortTask().start();
	}
	
	private class DownloadAbortTask extends Thread {
		@Override
		public void run() {
			assert currentConnection != null;
			abortDownload();
		}
	}
	
	private void abortDownload() {
		// The flag is set before disconnecting so that downloadFile treats the IOException caused
		// by disconnect() as an abort, not an error.
		abortDownloadMode = true;
		FileUtils.abortDownload();
		
		Log.d(TAG, "performing abort");
		if (currentConnection != null) {
			Log.d(TAG, "aborting connection!");
			try {
				currentConnection.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
		
	/**
	 * Returns false on abort and true once every out-of-date file is downloaded, checked and
	 * registered and the city is marked installed; md5 mismatches, failed moves and a rejected
	 * voucher throw IOException.
	 */
	public boolean downloadCity(City city, Handler abortHandler, Handler handler, String voucher) throws IOException, UnsupportedVersionException {
		CityFileSpecs fileSpecs = new CityFileSpecs();
			
		if (fileSpecs.needAnythingToDownload(city)) {
			BCGApp.getDBWrapper().getCityBanners(city);

			// A failed banner is only logged, so banner errors never stop the city download.
			for (Banner banner : city.banners) {
				try
				{
					downloadBannerFile(city, banner);
				}
				catch(IOException e)
				{
					Log.d(TAG, "failed banner download "+e);
				}
			}
	
			handler.sendMessage(handler.obtainMessage(DownloadState.DOWNLOAD_FINISHED_BANNERS.id, city));
		}

		String basePath = BCGApp.getDBDirectory();
		String fileName;
		String filePath;
		
		for (String fileKey : CityFileSpecs.FILES.keySet()) {
			
			// The map value is appended as the extension, so key "skm2", code "abc" and value
			// ".skm" give "skm2-abc.skm".
			fileName =  fileKey + "-" + city.getCountryCityCode() + CityFileSpecs.FILES.get(fileKey);
			filePath = basePath + "/" + fileName;
			CityFileSpecs.FileSpecs remote = fileSpecs.getRemoteFileSpecs(city, fileKey);
				
			if (fileSpecs.fileIsUpToDate(city, fileKey)) {
				continue;
			}
			
			File currentFile = new File(filePath);
			// Sends update=1 when a local copy already exists and update=0 otherwise.
			String md5sum = downloadFile(fileName, currentFile.exists(), handler, city);
			
			// Checked before the md5 comparison because downloadFile returns null when aborted.
			if (abortDownloadMode) {
				return false;
			}
			
			// By this point the file is already renamed to its final path; a mismatch throws, and
			// the local spec is not recorded.
			if (!md5sum.equals(remote.md5)) {
				throw new IOException("md5 mismatch");
			}
			
			// Storing the remote md5 as the local one lets fileIsUpToDate skip this file next
			// time.
			fileSpecs.setLocalFileSpecs(fileName, remote.md5);
			
			if (fileKey.equals("skm2")) {
				
				// The size is taken before the package manager moves the file and compared with
				// the copy under the offline path afterwards.
				long size = currentFile.length();
				
				// "skm2-abc.skm" gets the texture "skm2-abc.txg" copied from the assets next to
				// it.
				OutputStream skmOut = new FileOutputStream(basePath + "/" + fileName.replace(".skm", ".txg"));
				FileUtils.copyStream(BCGApp.getInstance().getAssets().open(TEXTURE_FILE_NAME), skmOut, null);
				
				//make SKMap-Api read the new texture files
				SKMaps.getInstance().initializeSKMaps(BCGApp.getInstance(), BCGApp.getSKInitSettings(), BCGApp.getSKApiKey());			
				// Registers the package under the name without ".skm", for example "skm2-abc".
				SKPackageManager.getInstance().addOfflinePackage(basePath, fileName.replace(".skm", ""));

				if (size != new File(FileUtils.getSKMapsOfflinePath() + "/" + fileName).length()) {
					throw new IOException("Failed moving file");
				}

			}			
		}
		
		// Checked only after all files are in place; on failure the city is not recorded as
		// installed.
		if (voucher != null && !BCGApp.getVouchers().cashInVoucher(voucher, city)) {
			throw new IOException("Voucher not valid. How did you manage?");
		}
		
		setCityInstalled(city);
		return true;
	}
	
	/**
	 * Returns the md5 of the downloaded bytes, or null when an abort is seen, after first posting
	 * DOWNLOAD_ABORTED if a handler was given.
	 */
	private String downloadFile(String filename, Boolean isUpdate, Handler handler, City city) throws IOException, UnsupportedVersionException {
		if (baseUrl == null) {
			fetchBaseUrl();
		}
		
		// For example, baseUrl + "/cities.sqlite" + params, with "&update=1" added when isUpdate
		// is true.
		URL dbUrl = new URL(baseUrl + "/" + filename + clientDescriptionParams +
				(isUpdate == null ? "" : ("&update=" + (isUpdate ? 1 : 0))));
		
		// For a city's skm2 file, the URL stored in the cities database replaces the base URL, and
		// no client parameters are added; a missing URL throws UnsupportedVersionException.
		if (filename.contains("skm2") && city != null) {
			String skUrl = BCGApp.getDBWrapper().getSKMapUrl(city);
			if (skUrl == null) {
				throw new UnsupportedVersionException();
			}

			dbUrl = new URL(skUrl);
		}
		String dbPath = BCGApp.getDBDirectory() + "/" + filename;
		File dbFile = new File(dbPath);
		
		// The temp file sits in the same directory as the target, and the target is touched only
		// by the rename after a complete copy.
		File dbTempFile = new File(dbFile.getParent() + "/" + filename + ".temp"); 

		App.log("Downloading " + filename + " to " + dbTempFile.getName());
		// Strips the last extension, so "cities.sqlite" is announced as "cities".
		String fname = filename.replaceAll("\\.[^.]+$", "");

		if (handler != null)  {
			Message m = Message.obtain(handler);
			m.what = DownloadState.DOWNLOAD_NEXTFILE.id; 
			m.obj = fname;
			handler.sendMessage(m);
		}
		
		if (abortDownloadMode) {
			if (handler != null) {
				handler.sendEmptyMessage(DownloadState.DOWNLOAD_ABORTED.id);
			}
			return null;
		}
		currentConnection = (HttpURLConnection) dbUrl.openConnection();
		currentConnection.setConnectTimeout(CONNECT_TIMEOUT);
		String md5sum;
		try {
			// opens connection
			currentConnection.connect();
			
			md5sum = FileUtils.copyStream(currentConnection.getInputStream(), new FileOutputStream(dbTempFile), handler);
		} catch (IOException ex) {
			
			//Always delete corrupt files
			if (dbTempFile.exists()) {
				Log.d(TAG, "deleting incomplete temporary file");
				dbTempFile.delete();
			}
			if (abortDownloadMode) {
				if (handler != null) {
					handler.sendEmptyMessage(DownloadState.DOWNLOAD_ABORTED.id);
				}
				return null;
			}
			
			throw ex;
		} finally {
			currentConnection = null;
		}
							
		// An abort noticed after a completed copy returns null without renaming, leaving any
		// existing target file unchanged.
		if (abortDownloadMode) {
			if (handler != null) {
				handler.sendEmptyMessage(DownloadState.DOWNLOAD_ABORTED.id);
			}
			return null;
		}

		if (!dbTempFile.renameTo(dbFile)) {
			throw new IOException("moving temp-file failed");
		}
		
		Log.d(TAG, "Current storage path : " +dbFile);
		return md5sum;
	}

	/**
	 * A 200 response stores the trimmed body as baseUrl, 204 throws UnsupportedVersionException,
	 * and any other status throws IOException with the reason phrase.
	 */
	private void fetchBaseUrl() throws ClientProtocolException, IOException, UnsupportedVersionException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(wsUrl);
		HttpResponse response = httpclient.execute(httpget);
		StatusLine statusLine = response.getStatusLine();

		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			baseUrl = out.toString().trim();
			Log.d(TAG, "get_url returned: " + baseUrl);
		} else {
	        // Closes the content of a non-200 response, ignoring responses that have no entity.
	        try { response.getEntity().getContent().close(); } catch (NullPointerException e) {}
			if (statusLine.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				throw new UnsupportedVersionException();
			}
			throw new IOException(statusLine.getReasonPhrase());
		}
	}
	
	@Deprecated
	public Bitmap downloadBanner(Banner banner)
	{
		Bitmap banner_bitmap = null;
		try
		{
			URL url = new URL(App.serverUrl(banner.url));
			try (InputStream banner_in = url.openStream()) {
				banner_bitmap = BitmapFactory.decodeStream(banner_in);
			}
		}
		catch (Exception e)
		{
			App.log("could not download banner: "+ e.getMessage());
		}
		
		return banner_bitmap;
	}
	
	/**
	 * Writes the banner to the file chosen by FileUtils.getBannerFile; IOExceptions reach the
	 * caller, and downloadCity logs and skips them.
	 */
	public void downloadBannerFile(City city, Banner banner) throws IOException
	{
		App.log("downloading banner " + city + "/" + banner.id);
		File banner_file = FileUtils.getBannerFile(city, banner);
		URL url = new URL(App.serverUrl(banner.url));	
		
		InputStream banner_in = url.openStream();
		OutputStream banner_out = new FileOutputStream(banner_file);
        FileUtils.copyStream(banner_in, banner_out, null);

	}
}
