/*
 * Robolectric tests for buying a city through the store stub and restoring earlier store
 * purchases. buy opens the city's option panel, taps Buy and idles. BillingService.paid decides
 * whether the stub store supports purchases, and storeUnpaid resets it after every test. The tests
 * cover an unsupported store, a cancelled then completed purchase that installs the city, and the
 * restore dialog shown when the catalogue opens.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import org.bikenatureguide.R;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.billing.GooglePlayBilling;
import org.tallemex.data.DownloadHelper.DownloadState;
import org.tallemex.data.model.City;
import org.tallemex.stubs.store.BillingService;

/** Job 21: buying a city in the store and restoring store purchases. */
public class PurchaseTest extends AppTestBase {
	/**
	 * paid is static, so without this reset one test's value would carry into the next test run in
	 * the same JVM.
	 */
	@After
	public void storeUnpaid() {
		BillingService.paid = false;
	}

	private static City city(String code) {
		return BCGApp.getDBWrapper().getCityByCode(code, false);
	}

	/** Opens the city's option panel and taps its Buy button. */
	private static void buy(CityDetailActivity detail) {
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		detail.findViewById(R.id.city_purchase_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void unpaidStoreLeavesThePaidCityLockedAndSaysSo() throws Exception {
		CityDetailActivity detail = openCity("Spain", "Madrid");
		buy(detail);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the stub unpaid, the app shows the not-supported message and never opens the store
		// screen.
		assertEquals(detail.getString(R.string.purchase_not_supported), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(detail).getNextStartedActivityForResult());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// After the dialog closes, the city must still be offered for sale and counted neither as
		// purchased nor as obtained.
		assertTrue(detail.findViewById(R.id.city_purchase_button).isShown());
		assertFalse(GooglePlayBilling.isCityPurchased(city("es-madrid")));
		assertFalse(BCGApp.getObtainedPackages().isCityObtained(city("es-madrid")));
	}

	@Test
	public void cancelledStoreScreenKeepsTheCityForSaleThenAPurchaseInstallsIt() throws Exception {
		BillingService.paid = true;
		CityDetailActivity detail = openCity("Spain", "Madrid");
		buy(detail);
		IntentForResult store = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(GooglePlayBilling.REQUEST_CODE, store.requestCode);
		// A cancelled store screen must not reopen the store or record a purchase.
		shadowOf(detail).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(detail).getNextStartedActivityForResult());
		assertFalse(GooglePlayBilling.isCityPurchased(city("es-madrid")));
		assertTrue(detail.findViewById(R.id.city_purchase_button).isShown());
		// The number of install calls so far; get(installs) below reads the first call made after
		// this point, e.g. get(0) when there were none.
		int installs = calls("package.install").size();
		buy(detail);
		store = shadowOf(detail).getNextStartedActivityForResult();
		shadowOf(detail).receiveResult(store.intent, Activity.RESULT_OK, store.intent); // the store screen returns the item bought
		CityDownloadActivity download = started(CityDownloadActivity.class);
		waitUntil(download::isFinishing);
		// The download screen finishes with the result code equal to the id of the finished
		// download state.
		assertEquals(DownloadState.DOWNLOAD_FINISHED.id, shadowOf(download).getResultCode());
		assertTrue(GooglePlayBilling.isCityPurchased(city("es-madrid")));
		assertFalse(BCGApp.cityLocked(city("es-madrid")));
		assertEquals("play", calls("package.install").get(installs).getString("justification"));
		// The server row is matched by the package id and by the owner bound as "uuid:" plus this
		// installation's id.
		assertEquals("unlocked", server.query("SELECT state FROM package WHERE id = 'es-madrid' AND owner = ?", "uuid:" + BCGApp.getInstallationId()).get(0)[0]);
		returnTo(detail, download);
		// Once the download result is back, the detail screen closes itself.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void purchasesTheStoreRecordedAreRestoredWhenTheCatalogueOpens() throws Exception {
		BillingService.paid = true;
		// Runs the stub's buy and result steps directly, so the store already holds a purchase
		// before the app launches.
		BillingService.getPurchasedItem(Activity.RESULT_OK, BillingService.getBuyIntent("es-barcelona")); // bought on another device
		CountryListActivity list = openCatalogue(launch());
		// The restore finishes asynchronously, so the test waits for its dialog before reading it.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.purchase_restored_title), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Barcelona"));
		assertTrue(GooglePlayBilling.isCityPurchased(city("es-barcelona")));
		tapRow((ListView) list.findViewById(R.id.countryList), "Spain");
		// The restored city's row in the Spain list reads Purchased instead of a price.
		assertEquals("Purchased", CatalogueTest.text(CatalogueTest.row((ListView) list.findViewById(R.id.cityList), "Barcelona"), R.id.cityPrice));
	}
}
