package org.tallemex.kraken;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;

import org.tallemex.util.BetterLocation;

/**
 * Helps when accessing the Locations, using BetterLocation
 *
 * Registers a GPS and Network Location Listener to track you in the background.
 *
 */
public class KrakenLocationProvider implements LocationListener {

    private static final String TAG = KrakenLocationProvider.class.getName();

    /**
     * Return values of addLocationUpdateLock; -1 means the device has no GPS provider.
     */
    public static final int LOCATION_NO_ERROR = 0;
    public static final int LOCATION_ERROR_GPS_MODULE_NOT_PRESENT = -1;

    private LocationManager locationManager;
    protected boolean networkLocationAvailable;
    private BetterLocation betterLocation; //where the best known location is stored
    private boolean locationListenerRegistered; //critical: just listen when necessary - use lock list and abstarcting service to take care of that
    private LinkedList<Object> locationUpdateLockList; //when empty, it actually makes sense to kill the Location listeners in the service
    private LinkedList<LocationProviderListener> locationProviderListenerList; //this is required to be able to pass state to third parties, linked with GpsState
    private Handler singleLocationTimerHandler; //this is necessary in order to register a timer job for listening for the update, and aborting
    private Handler removeListenerDelayedHandler; // used to remove update locks after a delay
    private boolean networkListenerAdded;
    private LocationState currentGpsState;

    private final static int REMOVE_LOCK_DELAY_IN_MS = 5000;

    public KrakenLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        betterLocation = new BetterLocation();
        locationUpdateLockList = new LinkedList<Object>();
        locationProviderListenerList = new LinkedList<LocationProviderListener>();
        // Both handlers bind to the looper of the constructing thread, which must have one.
        // Timeouts and delayed lock removals run on that thread.
        singleLocationTimerHandler = new Handler();
        removeListenerDelayedHandler = new Handler();
        setNetworkLocationAvailable();
        initBetterLocation();
        // The listener list is still empty here, so the initial state is stored without notifying
        // anyone.
        updateLocationState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationState.IDLE : LocationState.OFF); //initial state
    }

    public void addLocationProviderListener(LocationProviderListener locationProviderListener) {
        if (!locationProviderListenerList.contains(locationProviderListener)) {
            locationProviderListenerList.add(locationProviderListener);
            Log.d(TAG, "LocationProviderListener added, now registered: " + locationProviderListenerList.size());
            for (LocationProviderListener listener : locationProviderListenerList) {
                Log.d(TAG, "Listeners : " + listener.toString());

            }
        }
    }

    public void removeLocationProviderListener(LocationProviderListener locationProviderListener) {
        locationProviderListenerList.remove(locationProviderListener);
        Log.d(TAG, "LocationProviderListener removed");
    }

    /**
     * The list acts as a reference count. The first lock registers the location listeners and
     * removing the last one unregisters them. Adding an equal object again is ignored, so one
     * remove releases it. Only the first add can report a missing GPS module; later adds return
     * LOCATION_NO_ERROR. Adding cancels a delayed removal of the same object still pending.
     */
    public int addLocationUpdateLock(Object o) {
        removeListenerDelayedHandler.removeCallbacksAndMessages(o);
        if (locationUpdateLockList.contains(o)) {
            Log.d(TAG, "location update lock already exists, not adding: " + o);
            return LOCATION_NO_ERROR;
        }
        else {
            locationUpdateLockList.add(o);
            Log.d(TAG, "location update lock added: " + o);
            logUpdateLocks();
            if (locationUpdateLockList.size() == 1) {
                //first lock added, register the Location Listener
                return registerLocationListener();
            }
            else {
                return LOCATION_NO_ERROR;
            }

        }
    }


    public void removeLocationUpdateLock(Object o, boolean delayed) {
        if (delayed) {
            // The lock stays held for REMOVE_LOCK_DELAY_IN_MS (5000 ms). The object is the token, so
            // adding it again within that window cancels the pending removal.
            removeListenerDelayedHandler.postAtTime(new RemoveLockDelayedRunnable(o), o, SystemClock.uptimeMillis() + REMOVE_LOCK_DELAY_IN_MS);
        }
        else {
            boolean result = locationUpdateLockList.remove(o);
            logLockRemoved(result, o);
            if (locationUpdateLockList.isEmpty()) {
                unregisterLocationListener();
            }
        }
    }

    public void removeLocationUpdateLock(Object o) {
        removeLocationUpdateLock(o, false);
    }

    public LocationState getCurrentLocationState() {
        return currentGpsState;
    }

    public Location getCurrentBestLocation() {
        return betterLocation.getCurrentBetterLocation();
    }

    /**
     * With a known best location, the callback fires synchronously and no timeout is set.
     * Otherwise one SingleLocationUpdate serves as lock, listener and timeout; e.g. 30 seconds
     * posts the timeout at 30000 ms.
     */
    public void getSingleLocationWithTimeout(SingleLocationListener singleLocationListener, int waitInSeconds) {
        //register a location listener
        if (betterLocation.getCurrentBetterLocation() != null) {
            singleLocationListener.onSingleLocationReceived(betterLocation.getCurrentBetterLocation());
        }
        else {
            SingleLocationUpdate singleUpdate = new SingleLocationUpdate(singleLocationListener);
            addLocationUpdateLock(singleUpdate);
            addLocationProviderListener(singleUpdate);
            //register a runnable
            singleLocationTimerHandler.postDelayed(singleUpdate, waitInSeconds * 1000);
        }
    }

    public void removeSingleLocationListener(SingleLocationListener singleLocationListener) {
        // iterate over a copy, unregisterSelf removes the lock from the list
        for (Object elementLock : new LinkedList<Object>(locationUpdateLockList)) {
            if (elementLock instanceof SingleLocationUpdate) {
                // Listeners are matched by identity, not equals.
                if (((SingleLocationUpdate) elementLock).getSingleLocationListener() == singleLocationListener) {
                    ((SingleLocationUpdate) elementLock).unregisterSelf();
                }
            }
        }
    }

    private int registerLocationListener() {
        int result;
        if (locationListenerRegistered) {
            result = LOCATION_NO_ERROR;
        }
        else {
            Log.d(TAG, "registering location listener");
            // The network listener is requested before the GPS check, so it is added even when no
            // GPS provider exists. In that case locationListenerRegistered stays false.
            if (checkNetworkProviderEnabled()) {
                addNetworkListener();
            }
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
                result = LOCATION_ERROR_GPS_MODULE_NOT_PRESENT;
            }
            else {
                updateLocationState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationState.SEARCHING : LocationState.OFF);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                locationListenerRegistered = true;
                logUpdateLocks();
                result = LOCATION_NO_ERROR;
            }
        }
        return result;
    }

    private void unregisterLocationListener() {
        Log.d(TAG, "unregistering location listener");
        // removeUpdates drops both GPS and network updates for this listener.
        locationListenerRegistered = false;
        locationManager.removeUpdates(this);
        updateLocationState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationState.IDLE : LocationState.OFF);
    }

    private void switchToGpsListener() {
        Log.d(TAG, "switching to GPS location listener");
        // Removing all updates and re-requesting only GPS drops the network provider. Clearing
        // networkListenerAdded keeps this switch from happening again.
        unregisterLocationListener();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationListenerRegistered = true;
        networkListenerAdded = false;
    }

    private void addNetworkListener() {
        Log.d(TAG, "Network location listener added");
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        networkListenerAdded = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        //hand over to betterLocation
        if (networkListenerAdded && isGpsProvider(location.getProvider())) //if we are still on the network listener, which is not anymore the best option
        {
            if (betterLocation.isBetterLocation(location)) { //if it's a good option
                switchToGpsListener(); //then switch the listener
            }
        }
        // The call above may already have stored this fix as the best location, so a second
        // isBetterLocation could reject it. The identity check still lets that fix be delivered.
        if (getCurrentBestLocation() == location || betterLocation.isBetterLocation(location)) {
            // Only GPS fixes set ON; network fixes leave the state unchanged.
            if (isGpsProvider(location.getProvider())) {
                updateLocationState(LocationState.ON);
            }
            // Iterate over a copy, because SingleLocationUpdate removes itself inside
            // locationChanged. Listeners receive the current best location, which may differ from
            // the argument.
            @SuppressWarnings("unchecked") LinkedList<LocationProviderListener> clonedListenerList = (LinkedList<LocationProviderListener>) locationProviderListenerList.clone();
            for (LocationProviderListener locationProviderListener : clonedListenerList) {
                locationProviderListener.locationChanged(getCurrentBestLocation()); //currently just passing it on
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "provider status changed: " + provider + ", " + status);
        if (isGpsProvider(provider)) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    // AVAILABLE does not downgrade ON back to SEARCHING.
                    if (currentGpsState != LocationState.ON) {
                        updateLocationState(LocationState.SEARCHING);
                    }
                    Log.d(TAG, "GPS ON  " + status);
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d(TAG, "GPS OFF  " + status);
                    updateLocationState(LocationState.OFF);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    updateLocationState(LocationState.SEARCHING);
                    break;
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (isGpsProvider(provider)) {
            // Without locks nothing requests updates, so an enabled GPS is only IDLE.
            updateLocationState(locationUpdateLockList.isEmpty() ? LocationState.IDLE : LocationState.SEARCHING);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (isGpsProvider(provider)) {
            updateLocationState(LocationState.OFF);
            // The network provider is the fallback while GPS is disabled.
            if (checkNetworkProviderEnabled()) {
                addNetworkListener();
            }
        }
    }

    private void updateLocationState(LocationState newGpsState) {
        // Listeners are notified only on an actual change. The list is not copied, so they must
        // not add or remove listeners from this callback.
        if (currentGpsState != newGpsState) {
            currentGpsState = newGpsState;
            for (LocationProviderListener locationProviderListener : locationProviderListenerList) {
                locationProviderListener.onLocationStateChanged(currentGpsState);
            }
        }
    }

    /**
     * Seeds the best location from last known fixes, network first and then GPS, skipping fixes
     * that BetterLocation considers too old.
     */
    private void initBetterLocation() {
        if (networkLocationAvailable) {
            if (!betterLocation.locationTooOld(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))) {
                betterLocation.isBetterLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        }
        if (!betterLocation.locationTooOld(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))) {
            betterLocation.isBetterLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    private boolean isGpsProvider(String provider) {
        // A null provider name throws NullPointerException.
        return provider.equals(LocationManager.GPS_PROVIDER);
    }

    protected void setNetworkLocationAvailable() {
        // Availability depends only on whether getProvider throws IllegalArgumentException; its
        // return value is ignored.
        try {
            locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            networkLocationAvailable = true;
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, "network location provider not available on device, using GPS only");
            networkLocationAvailable = false;
        }
    }

    private boolean checkNetworkProviderEnabled() {
        return networkLocationAvailable && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void logLockRemoved(boolean result, Object o) {
        if (!result) {
            Log.w(TAG, "location update lock to remove not found. possible leak. " + o);
        }
        else {
            Log.d(TAG, "location update lock removed: " + o);
        }
        logUpdateLocks();
    }

    private void logUpdateLocks() {
        Log.d(TAG, "current update locks: " + locationUpdateLockList.size());
    }

    /**
     * OFF means GPS is disabled or out of service. IDLE means it is enabled but no updates are
     * requested. SEARCHING means listening without a GPS fix, and ON means a GPS fix was accepted.
     */
    public enum LocationState {
        OFF, IDLE, SEARCHING, ON
    }

    /**
     * One-shot request acting as lock, location listener and timeout runnable. Whichever comes
     * first, fix or timeout, unregisters it, so the other never reaches the caller.
     */
    private class SingleLocationUpdate implements Runnable, LocationProviderListener {

        private SingleLocationListener listener;

        public SingleLocationUpdate(SingleLocationListener singleLocationListener) {
            this.listener = singleLocationListener;
        }

        public SingleLocationListener getSingleLocationListener() {
            return listener;
        }

        /**
         * If this was the last lock, removing it also unregisters the location listeners.
         */
        public void unregisterSelf() {
            removeLocationUpdateLock(this);
            removeLocationProviderListener(this);
            singleLocationTimerHandler.removeCallbacks(this); //so the timer will not trigger when there is no data anymore!
        }

        //this is the runnable part
        @Override
        public void run() {
            //this is a normal timeout, we just do a nice unregister to ensure that unneeded stuff is stopped!
            listener.onLocationTimeOut();
            unregisterSelf();
        }

        @Override
        public void onLocationStateChanged(LocationState newState) {
            //nothing to do here
        }

        @Override
        public void locationChanged(Location newLocation) {
            listener.onSingleLocationReceived(newLocation);
            unregisterSelf();
        }
    }

    private class RemoveLockDelayedRunnable implements Runnable {

        private Object lockToRemove;

        public RemoveLockDelayedRunnable(Object lockToRemove) {
            this.lockToRemove = lockToRemove;
        }

        @Override
        public void run() {
            // Uses the immediate removal path, unregistering the listeners if this was the last
            // lock.
            removeLocationUpdateLock(lockToRemove);
        }
    }
}
