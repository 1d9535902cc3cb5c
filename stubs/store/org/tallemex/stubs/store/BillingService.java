package org.tallemex.stubs.store;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the app store's in-app billing service that GooglePlayBilling talks to, which
 * cannot be had here. It answers unpaid: billing is unavailable, nothing was bought and a purchase
 * never completes. Only test code may set paid, to test the paid path.
 */
public final class BillingService {
    /** Test code only: true makes billing available and lets a purchase screen complete. */
    public static boolean paid = false;
    private static final List<String> owned = new ArrayList<String>();

    private BillingService() {}

    public static boolean isBillingSupported() {
        return paid;
    }

    /** The intent of the store's purchase screen for one item. */
    public static Intent getBuyIntent(String sku) {
        return new Intent("org.tallemex.stubs.store.BUY").putExtra("sku", sku);
    }

    /** The item a purchase screen's result bought, or null when nothing was bought. */
    public static String getPurchasedItem(int resultCode, Intent data) {
        if (!paid || resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("sku") == null) {
            return null;
        }
        String sku = data.getStringExtra("sku");
        if (!owned.contains(sku)) {
            owned.add(sku);
        }
        return sku;
    }

    /** The items this user owns. */
    public static List<String> getPurchases() {
        return paid ? new ArrayList<String>(owned) : new ArrayList<String>();
    }
}
