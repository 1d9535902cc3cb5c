package org.tallemex.billing;

import android.app.Activity;

import org.tallemex.data.model.City;

/**
 * A store that sells cities. Results reach the one registered listener.
 */
public interface Billing {
    public void registerListener(PurchaseListener listener);
    public void unregisterListener();
    public void buyCity(Activity activity, City city);
    public void syncWithStore();
}
