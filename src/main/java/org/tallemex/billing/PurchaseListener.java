/*
 * Callback contract for purchase and restore outcomes: one method per purchase result for a City,
 * restoreComplete with the restored cities, server connection status, and getActivity for the
 * implementer's Activity.
 */
package org.tallemex.billing;

import android.app.Activity;

import java.util.List;

import org.tallemex.data.model.City;

/**
 * Receives the outcome of purchase and restore operations.
 */
public interface PurchaseListener {
    public void purchaseSuccessful(City city);
    public void purchaseRefunded(City city);
    public void purchaseCancelled(City city);
    public void purchaseNotPossible(City city);
    public void purchaseNotSupported(City city);
    public void restoreComplete(List<City> cities);
    public void restoreNotPossible();
    public void connectionToServerComplete();
    public void cannotConnect();
    public Activity getActivity();
}
