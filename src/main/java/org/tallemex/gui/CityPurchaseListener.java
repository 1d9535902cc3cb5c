/*
 * Purchase and restore callbacks for one city, tied to an activity. Results from billing are
 * compared with the stored city using equals, and only matches trigger the success or restore
 * runnables. Connection and purchase-impossible errors are shown as simple dialogs on the
 * activity. A cancel or refund runs the no-purchase runnable, and an unsupported purchase runs its
 * own runnable. The short constructor passes no Billing and no restore callback, so restore
 * results and completed server connections then do nothing.
 */
package org.tallemex.gui;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import org.tallemex.billing.Billing;
import org.tallemex.billing.PurchaseListener;
import org.tallemex.data.model.City;
import org.tallemex.util.App;
import org.bikenatureguide.R;

/**
 * To display messages etc when purchasing cities
 */
public class CityPurchaseListener implements PurchaseListener {
	private Activity activity;
	private City city;
	private Runnable purchaseCallback;
	private Runnable noPurchaseCallback;
	private Runnable purchaseNotSupported;
	private Billing billing = null;
	private Runnable restoreCallback = null;

	/**
	 * purchaseCallback, noPurchaseCallback and purchaseNotSupported are run without null checks,
	 * so they must be non-null; billing and restoreCallback may be null.
	 */
	public CityPurchaseListener(Activity activity,
			City city,
			Runnable purchaseCallback,
			Runnable noPurchaseCallback,
			Runnable purchaseNotSupported,
			Billing billing,
			Runnable restoreCallback) {
		this.activity = activity;
		this.city = city;
		this.purchaseCallback = purchaseCallback;
		this.noPurchaseCallback = noPurchaseCallback;
		this.purchaseNotSupported = purchaseNotSupported;
		this.billing = billing;
		this.restoreCallback = restoreCallback;
	}

	public CityPurchaseListener(Activity activity, City city, Runnable purchaseCallback, Runnable noPurchaseCallback, Runnable purchaseNotSupported) {
		this(activity, city, purchaseCallback, noPurchaseCallback, purchaseNotSupported, null, null);
	}

	@Override
	public void purchaseSuccessful(City city) {
		App.log("purchase successful for "+city);
		// Purchases of other cities are logged but do not run the callback.
		if (city != null && city.equals(this.city)) {
			purchaseCallback.run();
		}
	}

	@Override
	public void cannotConnect() {
		new AlertDialog.Builder(activity)
		.setMessage(R.string.purchase_cannot_connect)
		.setNeutralButton(android.R.string.ok, null)
		.show();
	}

	@Override
	public void purchaseNotPossible(City city) {
		new AlertDialog.Builder(activity)
		.setMessage(R.string.purchase_not_possible)
		.setNeutralButton(android.R.string.ok, null)
		.show();
	}

	@Override
	public void purchaseNotSupported(City city) {
		// The city argument is ignored here and in the cancel and refund callbacks.
		purchaseNotSupported.run();
	}

	@Override
	public void purchaseCancelled(City city) {
		noPurchaseCallback.run();
	}

	@Override
	public void purchaseRefunded(City city) {
		noPurchaseCallback.run();
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void restoreComplete(List<City> cityList) {
		if (restoreCallback != null) {
			// The callback runs once for each matching entry, so a city listed twice runs it
			// twice.
			for (City c : cityList) {
				if (c != null && c.equals(city)) {
					restoreCallback.run();
				}
			}
		}
	}

	@Override
	public void restoreNotPossible() {}

	@Override
	public void connectionToServerComplete() {
		// Syncs with the store once connected, but only when a Billing instance was supplied.
		if (billing != null) {
			billing.syncWithStore();
		}
	}
}
