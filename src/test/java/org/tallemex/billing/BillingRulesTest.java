/*
 * Checks when a trial city locks and what unlocks it. The cycle-to-free trial stays open below
 * TRIAL_ALLOWANCE_METERS and locks once the covered distance reaches it; starting the trial again
 * does not reopen it. After that, an entry in the "vouchers" preferences or a store purchase
 * unlocks the city. A dynamic proxy stands in for PurchaseListener, recording callback names in
 * order. BillingService.paid is a static switch on the stub store, and it is reset in finally so
 * that later tests see the unpaid store.
 */
package org.tallemex.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.stubs.store.BillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
	private final City city = City.fromCityCode("at-vienna"); // price 1337
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The proxy answers every PurchaseListener method by recording its name and returning null; at
	 * purchaseSuccessful it also asserts that the purchase is already recorded.
	 */
	private final PurchaseListener listener = (PurchaseListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { PurchaseListener.class }, (proxy, method, args) -> {
				calls.add(method.getName());
				if (method.getName().equals("purchaseSuccessful")) assertTrue(GooglePlayBilling.isCityPurchased(city));
				return null;
			});

	private void useUpTrial() {
		CycleToFree trial = BCGApp.getCycleToFree();
		trial.initCycleToFreeMode(city);
		assertFalse(BCGApp.cityLocked(city));
		// One metre short of the allowance the city is still open, so the limit is reached at
		// exactly TRIAL_ALLOWANCE_METERS.
		trial.setCycleToFreeCoveredDistance(city, CycleToFree.TRIAL_ALLOWANCE_METERS - 1);
		assertFalse(BCGApp.cityLocked(city));
		trial.setCycleToFreeCoveredDistance(city, CycleToFree.TRIAL_ALLOWANCE_METERS);
		assertTrue(BCGApp.cityLocked(city));
		// Starting the trial again after it is used up neither allows another free download nor
		// unlocks the city.
		trial.initCycleToFreeMode(city);
		assertFalse(trial.isCycleToFreeDownloadAllowed(city));
		assertTrue(BCGApp.cityLocked(city));
	}

	@Test
	public void trialCityIsFreeUntilItsAllowanceIsUsedThenLockedUntilUnlocked() {
		useUpTrial();
		// Any value stored under the city's country-city code in the "vouchers" preferences is
		// enough to unlock it.
		BCGApp.getInstance().getSharedPreferences("vouchers", 0).edit().putString(city.getCountryCityCode(), "V").commit();
		assertFalse(BCGApp.cityLocked(city));
	}

	@Test
	public void purchaseRecordWrittenWhenTestCodeSwitchesTheStoreToPaidUnlocksTheCity() {
		useUpTrial();
		BillingService.paid = true;
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			GooglePlayBilling billing = new GooglePlayBilling(activity);
			billing.registerListener(listener);
			// Idling lets the billing connection complete, so connectionToServerComplete is
			// recorded before the purchase starts.
			shadowOf(Looper.getMainLooper()).idle();
			billing.buyCity(activity, city);
			IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(GooglePlayBilling.REQUEST_CODE, buy.requestCode);
			// The started purchase result is handed back as a successful result;
			// handleActivityResult returns true when it accepts the request code.
			assertTrue(billing.handleActivityResult(buy.requestCode, Activity.RESULT_OK, buy.intent));
			assertEquals(List.of("connectionToServerComplete", "purchaseSuccessful"), calls);
			assertFalse(BCGApp.cityLocked(city));
		} finally {
			BillingService.paid = false;
		}
	}
}
