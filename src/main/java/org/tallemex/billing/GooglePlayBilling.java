/*
 * Runs the store purchase flow for one city at a time and keeps a local record of what was bought.
 * buyCity remembers the city and opens the store's buy screen; the caller must pass its activity
 * results to handleActivityResult, which matches the returned item to that city, records it and
 * tells the listener. Callbacks from registerListener and syncWithStore are posted to a
 * main-looper handler, so they run later on the main thread and are dropped if unregisterListener
 * clears the handler first. isCityPurchased reads the record statically, so other code can check
 * ownership without an instance.
 */
package org.tallemex.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.stubs.store.BillingService;

/**
 * Buys cities from the store, one item per country city code. Completed purchases are recorded in
 * the "purchases" prefs, keyed by country city code; that record is what unlocks a city.
 */
public class GooglePlayBilling implements Billing {
    /**
     * Request code for the buy screen; handleActivityResult ignores results that carry any other
     * code.
     */
    public static final int REQUEST_CODE = 2750;

    private Handler handler;
    private PurchaseListener listener;
    /**
     * The city whose buy screen is open; cleared by handleActivityResult or unregisterListener, so
     * a second result for the same launch is ignored.
     */
    private City pendingCity;

    public GooglePlayBilling(Activity activity) {
        // Bound to the activity's main looper, so posted callbacks run on the UI thread.
        handler = new Handler(activity.getMainLooper());
    }

    public static boolean isCityPurchased(City city) {
        // Only the key's presence counts; the stored value is the purchase time in milliseconds
        // and is not read here.
        return prefs().contains(city.getCountryCityCode());
    }

    private static SharedPreferences prefs() {
        return BCGApp.getInstance().getSharedPreferences("purchases", 0);
    }

    private static void recordPurchase(String sku) {
        // Recording an item again only replaces its timestamp.
        prefs().edit().putLong(sku, System.currentTimeMillis()).commit();
    }

    /**
     * Results are posted, so they reach the listener after registration and after the caller's
     * onCreate.
     */
    @Override
    public void registerListener(PurchaseListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field at run time, not the parameter, so an unregister between post
                // and run suppresses the callback.
                if (GooglePlayBilling.this.listener == null) {
                    return;
                } else if (BillingService.isBillingSupported()) {
                    GooglePlayBilling.this.listener.connectionToServerComplete();
                } else {
                    GooglePlayBilling.this.listener.purchaseNotSupported(null);
                }
            }
        });
    }

    @Override
    public void unregisterListener() {
        // Drops any posted connection or restore callback that has not run yet.
        handler.removeCallbacksAndMessages(null);
        listener = null;
        pendingCity = null;
    }

    @Override
    public void buyCity(Activity activity, City city) {
        if (!BillingService.isBillingSupported()) {
            if (listener != null) {
                listener.purchaseNotSupported(city);
            }
        } else {
            // Remembered before launching, because the result comes back later through
            // handleActivityResult carrying only the store's item id.
            pendingCity = city;
            activity.startActivityForResult(BillingService.getBuyIntent(city.getCountryCityCode()), REQUEST_CODE);
        }
    }

    /**
     * The purchase is recorded before purchaseSuccessful is reported, so the install that follows
     * sees it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller the result is not for this class; results after
        // unregisterListener are refused too, since pendingCity is then null.
        if (requestCode != REQUEST_CODE || pendingCity == null) {
            return false;
        }
        City city = pendingCity;
        // Cleared first, so the same pending purchase is never reported twice.
        pendingCity = null;
        String sku = BillingService.getPurchasedItem(resultCode, data);
        // Success needs the store's item to equal the pending city's code; e.g. pending AT-VIE
        // with item AT-VIE records it, while a null or different item falls through to cancelled
        // or not possible.
        if (city.getCountryCityCode().equals(sku)) {
            recordPurchase(sku);
            if (listener != null) listener.purchaseSuccessful(city);
        } else if (listener != null) {
            // A user cancel is told apart from every other failure by the activity result code.
            if (resultCode == Activity.RESULT_CANCELED) {
                listener.purchaseCancelled(city);
            } else {
                listener.purchaseNotPossible(city);
            }
        }
        // True even when no listener was told, because the result belonged to this request.
        return true;
    }

    /**
     * Records every item the store says is owned, then reports the cities restored.
     */
    @Override
    public void syncWithStore() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (!BillingService.isBillingSupported()) {
                    listener.restoreNotPossible();
                    return;
                }
                List<City> cities = new ArrayList<City>();
                // Every owned item is recorded, even one without a matching city, so
                // isCityPurchased sees it; only items found as cities reach restoreComplete.
                for (String sku : BillingService.getPurchases()) {
                    recordPurchase(sku);
                    City city = BCGApp.getDBWrapper().getCityByCode(sku, true);
                    if (city != null) {
                        cities.add(city);
                    }
                }
                listener.restoreComplete(cities);
            }
        });
    }
}
