/*
 * Drives the catalogue screens end to end through the helpers of AppTestBase: each test launches
 * the main screen, opens the country list, taps rows and checks the views against the catalogue
 * the stub server serves. Many tests count the server's requests and API calls before and after an
 * action and assert the difference. The helpers text and row read list rows by the text they show,
 * and text returns null for a hidden view, so assertNull means "not shown". Some tests edit the
 * downloaded cities database directly with SQLiteDatabase to build cases the served catalogue
 * lacks. They do this only after the fetch that writes that file.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;

import java.io.File;
import java.util.List;

import org.bikenatureguide.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.City;
import org.tallemex.gui.LoadingDialogAllVersions;
import org.tallemex.util.FormatUtil;

/** Jobs 17-19: refreshing the catalogue, the country and city lists, a city's details. */
public class CatalogueTest extends AppTestBase {
	/**
	 * Returns the view's text, or null when the view is not shown on screen, so a hidden label and
	 * an absent value assert the same way.
	 */
	static String text(View root, int id) {
		View view = root.findViewById(id);
		return view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * Searches from the window's decor view, the root of everything the activity shows.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The row of a city list showing this name. */
	static View row(ListView list, String name) {
		// The matched text view sits two levels below its row, so climbing two parents gives the
		// row whose other labels the tests read.
		return (View) find(list, name).getParent().getParent();
	}

	@Test
	public void refreshLoadsTheCatalogueRestoresOnceAndReplaysPendingPackageCalls() throws Exception {
		installCity("gb-london"); // installed by an older version: migrated at start as a pending install
		// Saves a login so package calls go to a user account; the query below looks up the London
		// package under that user's owner key.
		PreferenceManager.getDefaultSharedPreferences(BCGApp.getInstance()).edit().putString("settings_userpass", "rider:pedal123").commit();
		BCGApp.getAPI().call("package.install", new JSONObject("{package: {id: 'es-madrid', type: 'city'}, justification: 'play'}")); // bought on another device
		// Counts are taken before the calls under test, so each assertion checks a difference and
		// ignores what earlier setup sent.
		int api = server.requests("/api/").size(), restores = calls("package.restore").size(), installs = calls("package.install").size();
		BCGApp.getObtainedPackages().uninstallCity(City.fromCityCode("at-vienna"), null); // withdrawn city: the server refuses
		// The uninstall is sent in the background; waiting for the API request count to grow makes
		// sure the refused attempt has happened before uninstalls are counted.
		waitUntil(() -> server.requests("/api/").size() > api);
		int uninstalls = calls("package.uninstall").size(), lists = server.requests("/data/cities.sqlite").size();
		MainActivity main = launch();
		// Opening the catalogue fetches the city list, restores the account's packages, replays
		// the pending London install and retries the refused uninstall, each once, as the next
		// asserts show.
		CountryListActivity list = openCatalogue(main);
		assertEquals(lists + 1, server.requests("/data/cities.sqlite").size());
		assertEquals(restores + 1, calls("package.restore").size());
		assertEquals(installs + 1, calls("package.install").size());
		assertEquals("free", server.query("SELECT justification FROM package WHERE id = 'gb-london' AND owner = 'user:rider'").get(0)[0]);
		// Madrid, installed only on the server, is owned without a trial after the restore.
		assertTrue(BCGApp.getObtainedPackages().isCityObtainedNoTrial(BCGApp.getDBWrapper().getCityByCode("es-madrid", false)));
		assertEquals(uninstalls + 1, calls("package.uninstall").size());
		list.finish();
		// Back on the main screen, the catalogue is opened a second time, now from the More cities
		// entry.
		returnTo(main, list);
		tap(main.findViewById(R.id.cityListContainer), main.getString(R.string.layout_more_cities));
		started(CountryListActivity.class);
		// The second opening fetches the list again and retries the still refused uninstall, but
		// runs neither the restore nor the London install again.
		assertEquals(lists + 2, server.requests("/data/cities.sqlite").size());
		assertEquals(restores + 1, calls("package.restore").size());
		assertEquals(installs + 1, calls("package.install").size());
		assertEquals(uninstalls + 2, calls("package.uninstall").size());
	}

	@Test
	public void unsupportedVersionAnswerShowsItsDialogAndOkLeadsToTheStore() throws Exception {
		MainActivity main = launch();
		while (shadowOf(main).getNextStartedActivity() != null);
		// Makes the stub server answer as to an unsupported app version; the finally block turns
		// this off so the flag does not carry over.
		server.versionUnsupported = true;
		try {
			String warning = main.getString(R.string.warn_unsupported_version);
			// Runs the same path twice, first answering Cancel and then OK, so the asserts below
			// can tell which button started the store page.
			for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
				main.findViewById(R.id.selectedCity).performClick();
				main.findViewById(R.id.finn_button).performClick();
				waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
				ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
				// Clears the dialog registry so the next round waits for a fresh dialog instead of
				// matching the old one.
				ShadowAlertDialog.reset();
				ShadowLooper.idleMainLooper();
			}
		} finally {
			server.versionUnsupported = false;
		}
		// Only OK opened the app's page in the store.
		assertEquals("market://details?id=org.tallemex", shadowOf(main).getNextStartedActivity().getDataString());
		assertNull(shadowOf(main).getNextStartedActivity()); // Cancel opened nothing
	}

	@Test
	public void countryShowsItsCitiesWithPricesLabelsAndCountsAndBackReturnsToTheCountries() throws Exception {
		CountryListActivity activity = openCatalogue(launch());
		ListView countries = activity.findViewById(R.id.countryList), cities = activity.findViewById(R.id.cityList);
		tapRow(countries, "Spain");
		assertEquals("Spain", text(activity, R.id.statusBarText));
		View madrid = row(cities, "Madrid"), barcelona = row(cities, "Barcelona");
		// Madrid shows its price, the Trial label, one tour and four sights.
		assertEquals("4.99 €", text(madrid, R.id.cityPrice));
		assertEquals("Trial", text(madrid, R.id.cityReducedPrice));
		assertEquals("1 Tours", text(madrid, R.id.cityTours));
		assertEquals("4 sights", text(madrid, R.id.cityPois));
		assertEquals("2.99 €", text(barcelona, R.id.cityPrice));
		// Barcelona has no tour, so its tours label is hidden.
		assertNull(text(barcelona, R.id.cityTours));
		assertEquals("3 sights", text(barcelona, R.id.cityPois));
		// Back from a country's cities returns to the country list in the same activity instead of
		// finishing it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals("Countries", text(activity, R.id.statusBarText));
		tapRow(countries, "United Kingdom");
		View london = row(cities, "London");
		// A free city shows the Free label in place of a price.
		assertEquals("Free", text(london, R.id.cityPriceFree));
		assertNull(text(london, R.id.cityPrice));
		assertEquals("2 Tours", text(london, R.id.cityTours));
		assertEquals("6 sights", text(london, R.id.cityPois));
		// Districts are listed by name with their parent city in brackets.
		assertNotNull(find(cities, "Westminster (London)"));
		activity.onBackPressed();
		// The first back returns to the countries, the second closes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadingDialogShowsAgainAfterItWasDismissed() throws Exception {
		LoadingDialogAllVersions loading = new LoadingDialogAllVersions(launch(), R.style.LoadingDialogTheme, null);
		loading.show();
		loading.dismiss();
		// Showing again after a dismiss must bring the dialog back up.
		loading.show();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		loading.dismiss();
		// A second dismiss of an already dismissed dialog must not throw.
		loading.dismiss();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDistrictWhoseParentCityHasNoMapDataIsNotListed() throws Exception {
		CountryListActivity activity = openCatalogue(launch());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(BCGApp.getDBDirectory() + "/cities.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Without map data London is left out, and so is Westminster, whose parent is London, so
		// the country's list ends up empty.
		db.execSQL("UPDATE cities SET mapfile_size = NULL WHERE code = 'london'");
		db.close();
		tapRow((ListView) activity.findViewById(R.id.countryList), "United Kingdom");
		assertEquals(0, ((ListView) activity.findViewById(R.id.cityList)).getCount());
	}

	@Test
	public void tappingAnOldDistrictPackOpensItsParentCity() throws Exception {
		// Westminster opens the details of London, its parent city.
		assertEquals("London", text(openCity("United Kingdom", "Westminster (London)"), R.id.cityName));
	}

	@Test
	public void anInstalledDistrictOfOneCityOffersNoUpdateOfAnotherCity() throws Exception {
		CountryListActivity list = openCatalogue(launch());
		SQLiteDatabase cities = SQLiteDatabase.openDatabase(new File(BCGApp.getDBDirectory(), "cities.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Adds a district Retiro whose country and parent are copied from Madrid's row, marks it
		// installed and rebuilds the installed list, so the app sees an installed district of
		// Madrid.
		cities.execSQL("INSERT INTO sub_cities SELECT 12, 'retiro', 'Retiro', 'Retiro', country_id, _id, code FROM cities WHERE code = 'madrid'");
		cities.close();
		new DownloadHelper().setCityInstalled(City.fromCityCode("es-retiro"));
		BCGApp.getInstance().compileInstalledCitiesList();
		tapRow((ListView) list.findViewById(R.id.countryList), "Spain");
		tapRow((ListView) list.findViewById(R.id.cityList), "Barcelona");
		CityDetailActivity barcelona = started(CityDetailActivity.class);
		barcelona.findViewById(R.id.statusBarMultiButton).performClick();
		// Barcelona's panel offers no Update, although a district of another city is installed.
		assertNull(text(barcelona, R.id.city_update_button));
	}

	@Test
	public void cityDetailShowsDescriptionToursPoisPriceSizeSponsorAndPicture() throws Exception {
		CityDetailActivity detail = openCity("United Kingdom", "London");
		assertEquals("London", text(detail, R.id.cityName));
		assertEquals("Royal sights and green parks along the Thames.", text(detail, R.id.description));
		assertEquals("2 Tours", text(detail, R.id.cityTours));
		assertNotNull(find(detail.findViewById(android.R.id.list), "Royal London"));
		assertNotNull(find(detail.findViewById(android.R.id.list), "Parks of London"));
		assertEquals("6 sights", text(detail, R.id.cityPois));
		assertEquals("Free", text(detail, R.id.cityPrice));
		// The size shown must equal the summed sizes of every server file named for gb-london,
		// formatted the way the app formats sizes.
		Number size = (Number) server.query("SELECT sum(size) FROM file WHERE name LIKE '%-gb-london.%'").get(0)[0];
		assertEquals(FormatUtil.getHumanReadableFileSize(size.intValue()), text(detail, R.id.size_info));
		ImageView sponsor = detail.findViewById(R.id.banner1), picture = detail.findViewById(R.id.cityPicture);
		// Sponsor banner and picture load in the background.
		waitUntil(() -> sponsor.getVisibility() == View.VISIBLE && picture.getVisibility() == View.VISIBLE);
		assertTrue(detail.findViewById(R.id.city_sponsor_acknowledgements).isShown());
		// The picture is fetched once, in the 222x222 size.
		assertEquals(1, server.requests("/city-pics/gb-london_222x222.jpg").size());
		sponsor.performClick();
		assertEquals("http://www.cycling-club.example/", shadowOf(detail).getNextStartedActivity().getDataString());
		Button multi = detail.findViewById(R.id.statusBarMultiButton);
		// A free city not yet installed offers Install, enabled.
		assertEquals("Install", multi.getText().toString());
		assertTrue(multi.isEnabled());
	}

	@Test
	public void paidCityOffersBuyVoucherAndTrialAndBackClosesThatPanelFirst() throws Exception {
		CityDetailActivity detail = openCity("Spain", "Madrid");
		assertEquals("4.99 €", text(detail, R.id.cityPrice));
		// Opens the purchase panel.
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		assertEquals("Buy for 4.99 €", text(detail, R.id.city_purchase_button));
		assertNotNull(text(detail, R.id.city_voucher_button));
		assertNotNull(text(detail, R.id.city_trial_button));
		assertNull(text(detail, R.id.city_update_button));
		// The first back closes the panel without leaving the screen; the second finishes it.
		detail.onBackPressed();
		assertNull(text(detail, R.id.city_purchase_button));
		assertFalse(detail.isFinishing());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aCityOfTwoAreasHasAnOutlineForEach() throws Exception {
		// Fetches the cities database first, so the edit below lands in the file the app then
		// reads.
		new DownloadHelper().updateCitiesDB();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(BCGApp.getDBDirectory() + "/cities.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Two rings of four points each; each ring repeats its first point at the end.
		db.execSQL("UPDATE cities SET bounds = ? WHERE code = 'london'", new Object[] {
				"{\"type\":\"MultiPolygon\",\"coordinates\":[[[[0,0],[1,0],[1,1],[0,0]]],[[[5,5],[6,5],[6,6],[5,5]]]]}" });
		db.close();
		List<List<SKCoordinate>> outlines = BCGApp.getDBWrapper().getPreciseCityGeoBounds(BCGApp.getDBWrapper().getCityByCode("gb-london", false));
		assertEquals(2, outlines.size());
		// The first outline keeps all four points, the closing point included.
		assertEquals(4, outlines.get(0).size());
		// GeoJSON lists longitude first, so the second outline starts at longitude 5.
		assertEquals(5, outlines.get(1).get(0).getLongitude(), 0);
	}
}
