/*
 * Runs location tracking as an Android service that clients bound in the same process control
 * through KrakenInterface. onCreate fetches the settings, upload service, location provider and
 * tracking helper from the subclass's abstract getters and caches them. startTracking goes
 * foreground, registers this service with the provider and opens a track token; each fix received
 * while tracking is added to that token and passed on to the listeners. stopTracking removes the
 * registration, finishes the track, requests an upload and notifies the listeners. The
 * trackingActive flag guards both transitions, so a repeated start or stop call does nothing.
 */
package org.tallemex.kraken;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;

import org.tallemex.kraken.model.TrackingToken;
import org.tallemex.kraken.settings.TrackingSettings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate calls getTrackingSettings, getUploadService, getLocationProvider and getTrackingHelper
 * once and keeps the results. getNotification is called on each start, and getTrackingSettings is
 * called again on each stop and each stop request.
 */
public abstract class KrakenService extends Service implements LocationProviderListener, KrakenInterface {

    public static final int NOTIFICATION_ID = 12736345;

    private static final String TAG = KrakenService.class.getName();

    /**
     * Object handed to the location provider to keep updates running while tracking. startTracking
     * replaces it with a new object each time, so stopTracking releases the one that was
     * registered.
     */
    private Object trackingLocationLock = new Object();
    protected TrackingHelper trackingHelper;
    protected KrakenLocationProvider locationProvider;
    protected TrackingSettings userSettings;
    protected TrackingUploadService uploadService;
    protected TrackingToken trackingToken;

    /**
     * Listeners are notified in insertion order. A listener added twice is called twice, and
     * removing it drops only its first copy.
     */
    protected LinkedList<KrakenInterface.TrackingStateListener> listeners;

    /**
     * JSON text passed to trackingHelper.startTracking as the track description.
     */
    private String trackingDescription;

    protected boolean trackingActive;
    /**
     * Result of the last trackingHelper.stopTracking call; false until a track has been stopped.
     */
    private boolean isLastTrackTooShort;

    private final LocalBinder localBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process call the service directly through
         * KrakenInterface.
         */
        public KrakenInterface getService() {
            return KrakenService.this;
        }
    }

    /**
     * When a subclass returns true, startTracking and stopTracking neither enter nor leave the
     * foreground state.
     */
    public boolean overrideAutoForeground() { return false; }
    protected abstract Notification getNotification();
    public abstract TrackingSettings getTrackingSettings();
    public abstract TrackingUploadService getUploadService();
    protected abstract KrakenLocationProvider getLocationProvider();
    protected abstract TrackingHelper getTrackingHelper();

    /**
     * Adds a battery_end entry holding the current battery percentage to the given JSON
     * description and stores the result as the next description. If the text is not a JSON object,
     * the stored description is left unchanged.
     */
    public void updateTrackDescAfterStop(String currentDesc) {
        try {
            JSONObject desc = new JSONObject(currentDesc);
            desc.put("battery_end", getBatteryLevel());
            trackingDescription = desc.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public float getBatteryLevel() {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // broadcast without subscribing to later updates.
        Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(level == -1 || scale == -1) {
            // battery state unavailable, fall back to a neutral value
            return 50.0f;
        }
        // Scales the level to a percentage. For example, level 45 of scale 60 gives 75.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "created!");
        trackingActive = false;
        listeners = new LinkedList<TrackingStateListener>();

        // The abstract getters are called here, so each must return a usable object once the
        // service is created. The results are kept for the service's lifetime.
        userSettings = getTrackingSettings();
        uploadService = getUploadService();
        locationProvider = getLocationProvider();
        trackingHelper = getTrackingHelper();
        // An empty JSON object, so a track started without setTrackingDescription still gets valid
        // JSON.
        trackingDescription = new JSONObject().toString();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroying!");
        // An active track is finished first, so its upload request and listener callbacks happen
        // before the listener list is replaced.
        if(trackingActive) {
            stopTracking();
        }
        listeners = new LinkedList<KrakenInterface.TrackingStateListener>();
        trackingHelper.close();
        super.onDestroy();
        Log.d(TAG, "destroyed!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "service start requested");
        // The system will not recreate the service after killing it. Tracking begins only through
        // startTracking.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void locationChanged(Location location) {
        // Fixes that arrive while no track is running are dropped.
        if(trackingActive) {
            // The helper returns the updated token, which replaces the stored one. The bearing is
            // cut to whole degrees, so 271.8 becomes 271.
            trackingToken = trackingHelper.addLocation(trackingToken, location, (int) location.getBearing());
            for(KrakenInterface.TrackingStateListener l : listeners) {
                l.locationChanged(trackingToken);
            }
        }
    }

    @Override
    public void onLocationStateChanged(KrakenLocationProvider.LocationState newState) {
        // State changes are forwarded whether or not tracking is active.
        for(KrakenInterface.TrackingStateListener l : listeners) {
            l.locationStateChanged(newState);
        }
    }

    @Override
    public TrackingToken getLastLocation() {
        // Null until the first track starts; after a stop it still holds the last token.
        return trackingToken;
    }

    @Override
    public boolean isLastTrackTooShort() {
        return isLastTrackTooShort;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    public void startTracking() {
        if(!trackingActive) {
            Log.d(TAG, "starting tracking");
            // Unless the subclass overrides it, the service enters the foreground with its
            // notification before it registers for updates.
            if(!overrideAutoForeground()) {
                startForeground(NOTIFICATION_ID, getNotification());
            }
            // A fresh lock object is registered for every track, and this service then receives
            // fixes through locationChanged.
            trackingLocationLock = new Object();
            locationProvider.addLocationUpdateLock(trackingLocationLock);
            locationProvider.addLocationProviderListener(this);
            trackingActive = true;
            // Low space is only reported to listeners; tracking still starts.
            if(trackingHelper.isLowOnSpace()) {
                notifyDeviceLowOnSpace();
            }
            // Opens the track with the current description. The recordEmptyRoutes flag comes from
            // the settings cached in onCreate.
            trackingToken = trackingHelper.startTracking(userSettings.recordEmptyRoutes(), trackingDescription);
            for(KrakenInterface.TrackingStateListener l : listeners) {
                l.trackingStateChanged(trackingActive);
            }
        }
    }

    public void stopTracking() {
        if(trackingActive) {
            Log.d(TAG, "stopping tracking");
            // Releases the same lock object that startTracking registered.
            locationProvider.removeLocationUpdateLock(trackingLocationLock, true);
            locationProvider.removeLocationProviderListener(this);
            // The service leaves the foreground only when the settings allow the tracking service
            // to stop.
            if(!overrideAutoForeground() && getTrackingSettings().stopTrackingService()) {
                stopForeground(true);
            }
            trackingActive = false;

            // The helper reports whether the finished track was too short. Listeners learn of it
            // through removedShortTrackFromDb.
            isLastTrackTooShort = trackingHelper.stopTracking(trackingToken);

            if(isLastTrackTooShort()) {
                notifyShortTrackRemovedFromDb();
            }

            trackingHelper.close();
            // An upload is requested only when the subclass supplied an upload service.
            if(uploadService != null) {
                uploadService.requestUpload();
            }
            for(KrakenInterface.TrackingStateListener l : listeners) {
                l.trackingStateChanged(trackingActive);
            }
        }
    }

    @Override
    public boolean isTrackingActive() {
        return trackingActive;
    }

    @Override
    public void notifyDeviceLowOnSpace() {
        for(KrakenInterface.TrackingStateListener l : listeners) {
            l.deviceLowOnSpace();
        }
    }

    @Override
    public void notifyShortTrackRemovedFromDb() {
        for(KrakenInterface.TrackingStateListener l : listeners) {
            l.removedShortTrackFromDb();
        }
    }

    @Override
    public void setTrackingDescription(String description) {
        this.trackingDescription = description;
    }

    @Override
    public void addTrackingStateListener(KrakenInterface.TrackingStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeTrackingStateListener(KrakenInterface.TrackingStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void stopIfNotTracking() {
        // Behaves exactly like stopIfPossible.
        stopIfPossible();
    }

    @Override
    public void stopIfPossible() {
        // Stops only when no track is running and the settings allow it; otherwise the request is
        // ignored.
        if(!isTrackingActive() && getTrackingSettings().stopTrackingService()) {
            Log.d(TAG, "stopping service by request");
            Log.d(TAG, "tracking listeners: " + listeners.size());
            stopSelf();
        }
    }
}
