/*
 * Tests installing the free London city through the download screen against the stub server,
 * counting fetches of its four data files before and after. The helper install taps the detail
 * screen's main button and returns the started download activity. The helper answer waits for a
 * dialog by its message and taps one of its buttons. The flows cover a full install that ends with
 * London selected, Back during the download, a checksum mismatch, low disk space and a large
 * download without Wi-Fi. Two short checks cover City equality and local databases whose scripts
 * fail.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.tallemex.data.DownloadHelper.DownloadState;
import org.tallemex.data.AssetBootstrappedHelper;
import org.tallemex.data.LocalDatabaseHelper;
import org.tallemex.data.model.City;
import org.tallemex.util.CityFileSpecs;

/** Job 20: downloading and installing a free city. */
public class CityDownloadTest extends AppTestBase {
	/**
	 * The four files a London install downloads, named as the server serves them under /data/;
	 * fetched sums the requests for all of them.
	 */
	private static final String[] FILES = { "map-gb-london.sqlite", "route-gb-london.sqlite", "poi-gb-london.sqlite", "skm2-gb-london.skm" };

	private static int fetched() {
		int n = 0;
		for (String file : FILES)
			n += server.requests("/data/" + file).size();
		return n;
	}

	/**
	 * Reads the installed cities from the local database itself instead of from the app's cached
	 * list.
	 */
	private static boolean installed() {
		return new LocalDatabaseHelper(BCGApp.getInstance()).getInstalledCityCodes().contains("gb-london");
	}

	/** Taps Install on the city's screen and shows the download screen. */
	private static CityDownloadActivity install(CityDetailActivity detail) throws Exception {
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		return started(CityDownloadActivity.class);
	}

	/** Waits for a dialog with this message and taps one of its buttons. */
	private static void answer(String message, int button) throws Exception {
		// Waits until the showing dialog is this one, since an earlier dialog may still be the
		// latest; after the tap it waits until the dialog closes, so callers see the state after
		// the answer.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void freeCityIsFetchedCheckedInstalledAndSelectedOnTheMainScreen() throws Exception {
		MainActivity main = launch();
		CountryListActivity list = openCatalogue(main);
		tapRow((ListView) list.findViewById(R.id.countryList), "United Kingdom");
		tapRow((ListView) list.findViewById(R.id.cityList), "London");
		CityDetailActivity detail = started(CityDetailActivity.class);
		// Counts are taken before the install, so the asserts check what this install added.
		int installs = calls("package.install").size(), files = fetched();
		CityDownloadActivity download = install(detail);
		waitUntil(download::isFinishing);
		assertEquals(DownloadState.DOWNLOAD_FINISHED.id, shadowOf(download).getResultCode());
		// Exactly four more fetches in all, as many as there are files.
		assertEquals(files + FILES.length, fetched());
		City london = BCGApp.getDBWrapper().getCityByCode("gb-london", false);
		assertEquals(0, new CityFileSpecs().getDlSize(london)); // every file's size and MD5 match the catalogue
		assertTrue(installed());
		// The server recorded the install as free.
		assertEquals("free", calls("package.install").get(installs).getString("justification"));
		// Without a login the package belongs to this installation, with the uuid: prefix.
		assertEquals("unlocked", server.query("SELECT state FROM package WHERE id = 'gb-london' AND owner = ?", "uuid:" + BCGApp.getInstallationId()).get(0)[0]);
		// Hands the download result back to the detail screen, which then asks about registration;
		// declining lets the flow go on.
		returnTo(detail, download);
		answer(main.getString(R.string.london_registration), AlertDialog.BUTTON_NEGATIVE); // not now
		returnTo(list, detail);
		returnTo(main, list);
		// Back on the main screen London is selected and tours are enabled.
		assertEquals("London", ((Button) main.findViewById(R.id.selectedCity)).getText().toString());
		assertEquals(london, BCGApp.getInstance().getSelectedCity());
		assertTrue(main.findViewById(R.id.tourButton).isEnabled());
		// Rebuilds the detail screen from the same intent to see what a fresh opening shows.
		CityDetailActivity again = Robolectric.buildActivity(CityDetailActivity.class, detail.getIntent()).setup().get();
		Button multi = again.findViewById(R.id.statusBarMultiButton);
		assertEquals("Installed", multi.getText().toString());
		assertFalse(multi.isEnabled());
	}

	@Test
	public void backDuringTheDownloadAsksFirstAndNoLetsItFinish() throws Exception {
		CityDownloadActivity download = install(openCity("United Kingdom", "London"));
		// Back during a download asks whether to end it; answering No lets the download run to the
		// end and install the city.
		download.onBackPressed();
		answer(download.getString(R.string.end_download), AlertDialog.BUTTON_NEGATIVE);
		waitUntil(download::isFinishing);
		assertEquals(DownloadState.DOWNLOAD_FINISHED.id, shadowOf(download).getResultCode());
		assertTrue(installed());
	}

	@Test
	public void fileWhoseMd5DiffersFromTheCatalogueFailsTheDownload() throws Exception {
		CityDetailActivity detail = openCity("United Kingdom", "London");
		SQLiteDatabase cities = SQLiteDatabase.openDatabase(BCGApp.getDBDirectory() + "/cities.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// A checksum that differs from that of the served map file must fail the download.
		cities.execSQL("UPDATE cities SET mapfile_md5 = ? WHERE code = 'london'", new Object[] { "00000000000000000000000000000000" });
		cities.close();
		int installs = calls("package.install").size();
		CityDownloadActivity download = install(detail);
		// The error dialog names the city; OK closes the download screen with the error result,
		// nothing installed and no install call sent.
		answer(download.getString(R.string.download_error_template, "London"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(download.isFinishing());
		assertEquals(DownloadState.DOWNLOAD_ERROR.id, shadowOf(download).getResultCode());
		assertFalse(installed());
		assertEquals(installs, calls("package.install").size());
	}

	@Test
	public void tooLittleFreeSpaceIsReportedAndNothingIsFetched() throws Exception {
		CityDetailActivity detail = openCity("United Kingdom", "London");
		// Reports the database folder's file system with only one block free, too little for
		// London's files.
		ShadowStatFs.registerStats(BCGApp.getDBDirectory(), 100, 1, 1);
		int files = fetched();
		CityDownloadActivity download = install(detail);
		answer(download.getString(R.string.warn_free_space), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(download.isFinishing());
		// Nothing was fetched, so the space check runs before any download.
		assertEquals(files, fetched());
	}

	@Test
	public void bigDownloadWithoutWifiAsksFirst() throws Exception {
		// Replaces the map package on the server with 6,000,000 bytes, which the question quotes
		// as 6.0 MB; the finally block puts a small file back.
		server.changeFile(FILES[3], new byte[6_000_000]);
		try {
			CityDetailActivity detail = openCity("United Kingdom", "London");
			int files = fetched();
			String question = detail.getString(R.string.allow_nonwifi_download_template, "6.0 MB");
			CityDownloadActivity download = install(detail);
			// No ends the download with the error result before anything is fetched.
			answer(question, AlertDialog.BUTTON_NEGATIVE);
			assertTrue(download.isFinishing());
			assertEquals(DownloadState.DOWNLOAD_ERROR.id, shadowOf(download).getResultCode());
			assertEquals(files, fetched());
			// A second try answered with Yes downloads the whole file into the offline map folder.
			download = install(detail);
			answer(question, AlertDialog.BUTTON_POSITIVE);
			waitUntil(download::isFinishing);
			assertEquals(DownloadState.DOWNLOAD_FINISHED.id, shadowOf(download).getResultCode());
			assertEquals(6_000_000, new java.io.File(org.tallemex.util.FileUtils.getSKMapsOfflinePath(), FILES[3]).length());
		} finally {
			server.changeFile(FILES[3], "offline map package gb-london\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void twoLookupsOfOneParentCityAreOneEntryOfASet() {
		// Two cities looked up by the same code must be equal and share a hash code, so a set
		// keeps one of them.
		assertEquals(1, new java.util.HashSet<City>(java.util.Arrays.asList(City.fromCityCode("gb-london"), City.fromCityCode("gb-london"))).size());
	}

	@Test
	public void aLocalDatabaseWhoseScriptFailsIsNotOpenedEmpty() {
		// no bootstrap script for "none", no upgrade script to version 5 of "local"
		assertThrows(RuntimeException.class, () -> new AssetBootstrappedHelper(BCGApp.getInstance(), "none", "none.sqlite", 1).getWritableDatabase());
		// Both fail with an exception when the database is first opened, instead of returning a
		// database without its tables.
		assertThrows(RuntimeException.class, () -> new AssetBootstrappedHelper(BCGApp.getInstance(), "local", "later.sqlite", 5).getWritableDatabase());
	}
}
