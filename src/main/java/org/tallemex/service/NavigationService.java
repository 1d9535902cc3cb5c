/*
 * Runs the routing engine behind a bound Android service and passes its output to display
 * listeners, audio and a status-bar notification. An ACTION_RUN binding builds the routing wrapper
 * and its interfaces for a database path, and an ACTION_VIEW binding then returns the display
 * interface. Each location fix goes through locationChanged. Before navigation starts it only
 * reports interim positions; afterwards it feeds the engine and branches on the result to redraw,
 * reroute or finish. Reroute results come back through the LoadListener callbacks, which clear the
 * rerouting flags and replay the last fix. The flags navigationStarted, inReroutingRequest and
 * navigationComplete are shared across these paths, and startNavigation relies on initInterfaces
 * having created audio.
 */
package org.tallemex.service;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.kraken.KrakenService;
import org.tallemex.kraken.TrackingHelper;
import org.tallemex.kraken.TrackingUploadService;
import org.tallemex.kraken.settings.TrackingSettings;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.service.librouting.Service;
import org.tallemex.service.model.DisplayServiceListener;
import org.tallemex.util.App;
import org.tallemex.util.Compass;
import org.tallemex.util.Geom;
import org.tallemex.util.TrialTracker;
import org.bikenatureguide.R;

/**
 * Navigation service running the navigation engine and communicating
 * with the navigation display activity
 */
public class NavigationService extends KrakenService implements LoadListener, Compass.Listener, POIDetails {
    /**
     * While setRequireTestProvider(true) is in effect, locationChanged drops every fix whose
     * provider name differs from this one.
     */
    public static final String TEST_PROVIDER = "bcg-debug";
    /**
     * Default database path, used when a binding passes no dbPath.
     */
    private static final String DB_PATH = "/sdcard/TalleMex";
    /**
     * Android reports accuracy in meters, so once navigation has started a fix claiming 250 m is
     * logged and skipped, while one claiming 201 m is used.
     */
    protected static final int ACCURACY_THRESHOLD_NAVIGATION = 201;
    protected static final int ACCURACY_THRESHOLD = 201;
    /**
     * isGPSTimeoutCondition treats a distanceToEndOfRoute at or below this value as close to the
     * destination.
     */
    private static final int DESTINATION_DISTANCE_TIMEOUT_ENABLE = 100;
    /**
     * Given in seconds and multiplied by 1000 for postDelayed, so 900 becomes 900000 ms, which is
     * fifteen minutes.
     */
    private static final int GPS_PRE_NAVIGATION_TIMEOUT = 900;
    /**
     * Delay in milliseconds passed to compass.startDelayed when a fix shows movement.
     */
    private static final int GPS_NOT_MOVING_DELAY = 5000;
    /**
     * Location speed is in meters per second, so 2.0 m/s (7.2 km/h) or more counts as moving and
     * requests a delayed compass start.
     */
    private static final float GPS_NOT_MOVING_SPEED = 2.0f;
    City activeCity;
    DisplayServiceInterface display;
    LoadingServiceInterface loading;
    RoutingWrapper routing;
    TrialTracker mTrialTracker;
    Compass compass;
    Audio audio;
    Notifications notifications;
    FrontWindowListener frontWindowListener;
    //last (+sensor) state of the map
    DisplayState lastDisplayState;
    //this is the last operation that initialized navigation
    RoutingOperation lastSucceededOperation;

    /**
     * Most recent fix that passed the provider filter. startNavigation, loadFailed and
     * loadSucceeded replay it, and it is cleared when location turns OFF.
     */
    private Location lastLocation;
    /**
     * startId holds the latest start id so that stopSelf(startId) refers to the newest start
     * request. lastLibroutingOrientation holds the engine orientation converted by updateDisplay.
     */
    int startId = 0, lastLibroutingOrientation = 0;
    /**
     * Set in startNavigation from the fix known at that moment, and used by
     * routeToStartingPosition as the destination.
     */
    GeoPoint startingPosition; // the point is in "gps coordinates" while #lastLocation is in "android location" form
    /**
     * Path of the current RoutingWrapper. A binding that passes a different path rebuilds every
     * interface.
     */
    private String dbPath = DB_PATH;
    /**
     * Token for this service's hold on location updates. The same instance must be passed to both
     * addLocationUpdateLock and removeLocationUpdateLock.
     */
    private Object navigationLocationLock = new Object();
    private KrakenLocationProvider locationProvider;
    boolean inReroutingRequest = false, inReroutingRequestBackToStart = false, navigationStarted = false;
    boolean navigationComplete = false;
    /**
     * Static so that isNavigating works without an instance. It is true from
     * startForegroundNavigationService until stopForegroundNavigationService.
     */
    private static boolean navigating = false;
    /**
     * Created in onCreate and used only for the pre-navigation GPS timeout, so the timeout cannot
     * be armed before onCreate runs.
     */
    private Handler handler;
    /**
     * Ensures the location lock and the compass are acquired once in initSensors and released once
     * in destroySensors.
     */
    private boolean sensorsInitialized = false;
    private boolean requireTestProvider;

    @Override
    public TrackingSettings getTrackingSettings() {
        return BCGApp.getSettings();
    }

    @Override
    public TrackingUploadService getUploadService() {
        return BCGApp.getTrackingUploadService();
    }

    @Override
    protected Notification getNotification() {
        // will be created by startForegroundNavigationService
        return null;
    }

    @Override
    protected KrakenLocationProvider getLocationProvider() {
        // The provider is cached in a field because initInterfaces, onDestroy and the lock helpers
        // use it directly.
        locationProvider = BCGApp.getLocationProvider();
        return locationProvider;
    }

    @Override
    protected TrackingHelper getTrackingHelper() {
        // Fully qualified to tell the data-package TrackingHelper apart from the imported kraken
        // type of the same name.
        return new org.tallemex.data.TrackingHelper(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        compass = new Compass(this);
        compass.setListener(this);
        compass.setInactivityDelay(10000); //10s without listeners change orientation -> stop compass
        notifications = new Notifications(this);
        App.log("librouting service created!");
    }

    @Override
    public boolean overrideAutoForeground() {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before the null check so that a later stopNavigation(true) stops with the newest
        // id.
        this.startId = startId;
        App.log("librouting service started with id " + startId + " and intent " + intent);
        final int result;

        // The system restarts a sticky service with a null intent. Stopping it here and returning
        // START_NOT_STICKY prevents another restart without a request.
        if (intent == null) {
            stopSelf(startId);
            result = START_NOT_STICKY;
        } else {
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * A null path reuses the current one. On a first bind with no path, routing is still null, so
     * everything is built with DB_PATH. A rebind with the same path keeps the existing engine and
     * interfaces.
     */
    private void initInterfaces(String dbPath) {
        if (dbPath == null) dbPath = this.dbPath;

        if (this.routing == null || !dbPath.equals(this.dbPath)) {
            // The old engine is shut down, including any running navigation, before the
            // replacement is created.
            destroyInterfaces();
            this.dbPath = dbPath;
            this.routing = new RoutingWrapper(this.dbPath);
            this.display = new DisplayServiceInterface(this);
            this.loading = new LoadingServiceInterface(this);
            this.audio = new Audio(this);
            // Replaying the best known fix gives display listeners a position right away. It runs
            // last because locationChanged needs routing and display to be non-null.
            locationProvider.addLocationProviderListener(this);
            if (locationProvider.getCurrentBestLocation() != null) {
                locationChanged(locationProvider.getCurrentBestLocation());
            }
            App.log("librouting initialized with path " + this.dbPath);
        } else {
            App.log("reusing existing librouting and interfaces");
        }
    }

    private void destroyInterfaces() {
        if (this.routing != null) {
            // Ends navigation while keeping the service alive, since the caller is either
            // rebuilding the interfaces or already being destroyed.
            stopNavigation(false);
            // The running operation is interrupted first, and a stop operation is then queued so
            // the routing worker finishes.
            this.routing.interrupt();
            this.routing.scheduleRoutingOperation(RoutingOperation.stopOperation());
        }
        this.routing = null;
        this.display = null;
        this.loading = null;
        if (this.audio != null) this.audio.close();
        this.audio = null;
        // Cleared so that tracking descriptions, POI lookups and rerouting back to start do not
        // use an operation from the discarded engine.
        this.lastSucceededOperation = null;
        App.log("librouting interfaces destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        //we serve the loading, display and error bindings
        IBinder result = null;
        App.log("binding to action " + intent.getAction());
        String action = intent.getAction();
        if (Intent.ACTION_RUN.equals(action)) {
            //load navigation API binding request
            String dbPath = intent.getExtras().getString("dbPath");
            initInterfaces(dbPath);
            result = this.loading;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            //navigation gui binding request
            if (this.display == null) {
                App.log("display component requested, but service not initialized. returning CrashedServiceInterface.");
                result = new CrashedServiceInterface(this);
            } else {
                result = this.display;
            }
        } else if (Intent.ACTION_APP_ERROR.equals(action)) {
            // Other actions leave result null, and Android then refuses the binding.
            result = new CrashedServiceInterface(this);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        App.log("android service onDestroy");
        destroyInterfaces();
        this.locationProvider.removeLocationProviderListener(this);
        super.onDestroy();
    }

    void startForegroundNavigationService() {
        App.log("starting foreground service");
        // Uses the same id that Notifications posts under, so later text updates replace the
        // foreground notification.
        startForeground(Notifications.NOTIFICATION_ID, notifications.getNotification());
        navigating = true;
    }

    void stopForegroundNavigationService() {
        App.log("stopping foreground service");
        stopTracking();
        navigating = false;
        stopForeground(true);
    }

    /**
     * Idempotent through navigationStarted. audio must already exist, so initInterfaces has to run
     * first.
     */
    void startNavigation() {
        if (!navigationStarted) {
            audio.prepareAudioNavigation();
            initTracking();
            // A new TrialTracker is created for each navigation start, tied to the current
            // activeCity.
            mTrialTracker = new TrialTracker(BCGApp.getCycleToFree(), activeCity);
            navigationStarted = true;
            initSensors();

            //if there are location updates we were able to update the state before initializing display
            //so we update it here to show route straight away
            if (lastLocation != null) {
                // Replayed after navigationStarted is set, so the fix takes the navigation branch
                // and the route appears without waiting for the next update. startingPosition is
                // updated only when a fix is already known.
                locationChanged(lastLocation);
                startingPosition = Geom.toLibroutingPoint(lastLocation);
            }
        }
    }

    /**
     * Runs only when tracking is enabled. It restarts tracking with the last operation's JSON as
     * description, or with null if no operation has succeeded.
     */
    void initTracking() {
        if (BCGApp.getSettings().isTrackingEnabled()) {
            stopTracking();
            setTrackingDescription(lastSucceededOperation == null? null : lastSucceededOperation.toJSONString());
            startTracking();
        }
    }

    @Override
    public void notifyDeviceLowOnSpace() {
        super.notifyDeviceLowOnSpace();
    }

    @Override
    public void notifyShortTrackRemovedFromDb() {
        Toast.makeText(this, getString(R.string.track_too_short_not_saved), Toast.LENGTH_SHORT).show();
        super.notifyShortTrackRemovedFromDb();
    }

    /**
     * Sensors are released first so that no further fixes or compass readings arrive. Clearing
     * navigationStarted lets startNavigation run its setup again.
     */
    void stopNavigation(boolean stopService) {
        destroySensors();
        navigationStarted = false; //so it can be restarted
        if (audio != null) audio.stopAudioNavigation();
        stopTracking();
        stopForegroundNavigationService();
        stopTrialTracking();
        if (stopService) {
            stopSelf(startId);
        }
    }

    /**
     * Runs once per route. A reroute resets navigationComplete, which re-arms it. isGPSNeeded now
     * depends only on display listeners, so GPS, tracking and trial tracking stop only when no
     * display is listening.
     */
    void onNavigationComplete() {
        if (!navigationComplete) {
            navigationComplete = true;
            if (!isGPSNeeded()) {
                App.log("display off and end of route reached. pausing GPS / stopping tracking");
                pauseGPS();
                stopTracking();
                stopTrialTracking();
            }
            notifications.setNavigationOver();
        }
    }

    private void stopTrialTracking() {
        if (mTrialTracker != null) {
            mTrialTracker.stopTrackTrial();
        }
    }

    /**
     * When forceLocation is given, the engine state is overridden with that raw fix and marked off
     * route. Its accuracy then replaces radius.
     */
    private void updateDisplay(Location forceLocation, int radius) {
        DisplayState state = this.routing.getDisplayState();
        if (forceLocation != null) {
            state.currentSpeed = (int) forceLocation.getSpeed();
            state.geoPosition = Geom.toLibroutingPoint(forceLocation);
            state.onRoute = false;
            if (forceLocation.hasAccuracy()) {
                radius = (int) forceLocation.getAccuracy();
            }
        }
        // Uses the same conversion as getInterpolatedOrientation, so an engine orientation of 90
        // is stored as -270.
        this.lastLibroutingOrientation = -state.orientation - 180;
        state.orientation = this.getInterpolatedOrientation(state);
        for (DisplayServiceListener c : this.display.listeners) {
            c.displayStateChanged(state, false, radius);
        }

        // Queued engine notifications are fetched after listeners see the new state and are spoken
        // only after lastDisplayState is updated.
        List<org.tallemex.service.librouting.Notification> notifications = this.routing.getNotificationsInQueue();
        this.informFrontWindowListener(state);
        this.lastDisplayState = state;

        for (org.tallemex.service.librouting.Notification n : notifications) {
            this.audio.utterNotification(n, this);
        }
    }

    /**
     * A fresh state is built instead of reading the engine, because the route is being recomputed.
     * Listeners receive the rerouting flag set to true.
     */
    private void updateDisplayDuringRerouting(Location location) {
        DisplayState ds = new DisplayState();
        ds.onRoute = false;
        ds.geoPosition = Geom.toLibroutingPoint(location);
        ds.currentSpeed = (int) location.getSpeed();
        // Passing null skips the route orientation, so the compass reading or the fix bearing is
        // used.
        ds.orientation = this.getInterpolatedOrientation(null);
        // A fix without accuracy is reported with radius 0.
        int accuracy = 0;
        if (location.hasAccuracy()) {
            accuracy = (int) location.getAccuracy();
        }
        for (DisplayServiceListener c : this.display.listeners) {
            c.displayStateChanged(ds, true, accuracy);
        }
        this.informFrontWindowListener(ds);
        this.lastDisplayState = ds;
    }

    /**
     * Covers listeners that registered after the first fix. notifiedListeners ensures each
     * listener gets receivedFirstLocation only once.
     */
    void notifyOfPositionIfKnown(DisplayServiceListener l) {
        if (lastLocation != null && this.display.listeners.contains(l) && !this.display.notifiedListeners.contains(l)) {
            l.receivedFirstLocation(Geom.toLibroutingPoint(lastLocation));
            this.display.notifiedListeners.add(l);
        }
    }

    private void informFrontWindowListener(DisplayState ds) {
        if (this.frontWindowListener != null) {
            // Exceptions from the front-window listener are swallowed so that display updates
            // continue.
            try {
                this.frontWindowListener.frontWindowStateChanged(ds);
            } catch (Exception e) {}
        }
    }


    /**
     * The first call takes the location lock and starts the compass if needed. Later calls only
     * restart the compass, which stops itself after its inactivity delay.
     */
    void initSensors() {
        if (sensorsInitialized) {
            if (!compass.isActive() && isCompassNeeded()) {
                compass.start();
            }
        } else {
            notifyLocationUpdatesNeeded();
            if (isCompassNeeded()) {
                compass.start();
            }
            sensorsInitialized = true;
        }
    }

    void destroySensors() {
        if (sensorsInitialized) {
            notifyLocationUpdatesNotNeeded();
            compass.stop();
            sensorsInitialized = false;
        }
    }

    private void notifyLocationUpdatesNotNeeded() {
        locationProvider.removeLocationUpdateLock(navigationLocationLock, true);
    }

    private void notifyLocationUpdatesNeeded() {
        locationProvider.addLocationUpdateLock(navigationLocationLock);
    }

    /**
     * Releases the lock but leaves sensorsInitialized true, so resumeGPS can take it again and
     * destroySensors still releases it. Both pauseGPS and resumeGPS do nothing before initSensors.
     */
    void pauseGPS() {
        if (sensorsInitialized) {
            notifyLocationUpdatesNotNeeded();
        }
    }

    void resumeGPS() {
        if (sensorsInitialized) {
            notifyLocationUpdatesNeeded();
        }
    }

    /**
     * Return a "combined" orientation where priority is given to:
     * - the compass' reading (if it is registered)
     * - the DisplayState's orientation
     * - the android location's orientation
     */
    public int getInterpolatedOrientation(DisplayState ds) {
        // For example, with the compass inactive and a forward on-route state of orientation 90,
        // the result is -270. Off route, or when going backwards, the result is the fix bearing.
        return this.compass.isActive() ?
                this.compass.getOrientation() :
                (ds != null && !ds.goingBackwards && ds.onRoute) ? -ds.orientation - 180 : (int) this.lastLocation.getBearing();
    }

    @Override
    public void orientationChanged(int orientation) {
        // display is null until initInterfaces has run.
        if (this.display != null) {
            for (DisplayServiceListener sl : this.display.listeners) {
                sl.orientationChanged(orientation);
            }
        }
    }


    @Override
    public void locationChanged(Location location) {
        // Fixes are ignored until an engine exists.
        if (this.routing != null) {
            if (!requireTestProvider || TEST_PROVIDER.equals(location.getProvider())) {
                // The previous fix is kept for the trial tracker, which receives both fixes.
                Location lastLocationBeforeThis = lastLocation;
                this.lastLocation = location;
                GeoPoint p = new GeoPoint();
                // Scales degrees by 1e7 into int, so 48.1234567 becomes 481234567. Longitude ±180
                // gives ±1800000000, which still fits in an int.
                p.lat = (int) (location.getLatitude() * 1e7);
                p.lon = (int) (location.getLongitude() * 1e7);

                //notify listeners of the first known position, also before navigation starts
                for (DisplayServiceListener l : this.display.listeners) {
                    if (!this.display.notifiedListeners.contains(l)) {
                        l.receivedFirstLocation(p);
                        this.display.notifiedListeners.add(l);
                    }
                }

                // Before navigation starts, listeners only see interim positions and the
                // notification says it is waiting to start.
                if (!navigationStarted) {
                    for (DisplayServiceListener l : this.display.listeners) {
                        l.interimLocationChanged(p);
                    }
                    notifications.setWaitingToStart();
                } else {
                    // Low-accuracy fixes still replace lastLocation above, but they reach neither
                    // the engine nor super.locationChanged.
                    if (location.hasAccuracy() && location.getAccuracy() > ACCURACY_THRESHOLD_NAVIGATION) {
                        App.log("GPS accuracy too low for navigation: " + location.getAccuracy());
                    } else {
                        boolean registerMovementForTrial = false;
                        if (location.getSpeed() >= GPS_NOT_MOVING_SPEED) {
                            if (isCompassNeeded()) {
                                compass.startDelayed(true, GPS_NOT_MOVING_DELAY);
                            }
                        }
                        int locationResult = this.routing.setLocation(p);
                        App.log("setlocation result: " + locationResult);

                        int radius = location.hasAccuracy() ? (int) location.getAccuracy() : 0;
                        switch (locationResult) {
                            // While a reroute is pending, the raw fix is drawn; otherwise the
                            // engine's display state is drawn.
                            case Service.NONE:
                                //In this case we update the map only if we are not re-routing.
                                if (display != null && inReroutingRequest) {
                                    this.updateDisplayDuringRerouting(location);
                                } else if (display != null) {
                                    this.updateDisplay(null, radius);
                                }
                                registerMovementForTrial = true;
                                break;
                            case Service.UPDATE_DISPLAY:
                                //position on route: we update map
                                if (display != null) {
                                    this.updateDisplay(null, radius);
                                }
                                notifications.setDisplayState(this.routing.getDisplayState());
                                registerMovementForTrial = true;
                                break;
                            // Setting inReroutingRequest makes later NONE results draw the raw fix
                            // until a load callback clears it. Clearing navigationComplete lets
                            // onNavigationComplete fire again for the new route.
                            case Service.REROUTING_REQUIRED:
                                //request for a reroute operation
                                if (display != null) {
                                    this.updateDisplayDuringRerouting(location);
                                }
                                notifications.setRerouting();
                                this.inReroutingRequest = true;
                                this.navigationComplete = false;
                                this.routing.scheduleRoutingOperation(RoutingOperation.rerouteOperation(this));
                                registerMovementForTrial = true;
                                break;
                            case Service.END_NAVIGATION:
                                //end of route
                                App.log("Reached end of route.");
                                if (display != null) {
                                    // lastLocation is this fix, so the final frame shows the raw
                                    // position off route. registerMovementForTrial stays false.
                                    this.updateDisplay(lastLocation, radius);
                                    for (DisplayServiceListener c : this.display.listeners) {
                                        c.navigationComplete();
                                    }
                                }
                                this.onNavigationComplete();
                                break;
                            default:
                                break;
                        }

                        // Trial movement is counted only for the NONE, UPDATE_DISPLAY and
                        // REROUTING_REQUIRED results, and only inside the city's eligible area.
                        if (registerMovementForTrial && mTrialTracker != null) {
                            // track a trial only if we are in the area that we should
                            if (BCGApp.getCycleToFree().isCycleToFree(this.activeCity)) {
                                mTrialTracker.trackTrial(location, lastLocationBeforeThis);
                            }
                        }
                        super.locationChanged(location);
                    }
                }
            }
        }
    }

    @Override
    public void onLocationStateChanged(KrakenLocationProvider.LocationState newState) {
        // OFF clears lastLocation and the notified set, so each listener receives
        // receivedFirstLocation again once fixes return.
        if (newState == KrakenLocationProvider.LocationState.OFF) {
            lastLocation = null;
            display.notifiedListeners.removeAll(display.notifiedListeners);
        }
        for (DisplayServiceListener c : this.display.listeners) {
            c.onGpsStateChanged(newState);
        }
        super.onLocationStateChanged(newState);
    }


    @Override
    public String getPOIName(long poiID) {
        // Returns an empty string when there is no succeeded operation, the operation has no city,
        // or the lookup does not return exactly one POI.
        String result = "";
        if (this.lastSucceededOperation != null && this.lastSucceededOperation.city != null) {
            List<PoiModel> thePoi = BCGApp.getDBWrapper().getPois(this.lastSucceededOperation.city, new long[]{poiID}, DBWrapper.PoiCategoryType.ALL);
            if (thePoi.size() == 1) {
                result = thePoi.get(0).name;
            }
        }
        return result;
    }


    /**
     * Create the rerouting operation that will provide a route back to the
     * position where navigation was started (GPS-encoded).
     */
    public void routeToStartingPosition() {
        // Without a starting position, nothing happens, including the notification text.
        if (startingPosition != null) {
            if (this.display != null && this.lastLocation != null) {
                this.updateDisplayDuringRerouting(this.lastLocation);
            }
            App.log("rerouting to starting position: " + startingPosition);
            ArrayList<GeoPoint> destinationPoints = new ArrayList<GeoPoint>();
            //the starting point is added twice to the destination list
            destinationPoints.add(startingPosition);
            destinationPoints.add(startingPosition);

            // The notification switches to rerouting even when routing is null.
            notifications.setRerouting();
            if (this.routing != null) {
                this.inReroutingRequest = true;
                this.inReroutingRequestBackToStart = true;
                this.navigationComplete = false;
                // Relies on lastSucceededOperation being set, since its city is read here.
                RoutingOperation operation = RoutingOperation.loadFromPointsOperation(this, this.lastSucceededOperation.city, destinationPoints, NavigationSettings.pointToPoint());
                this.routing.scheduleRoutingOperation(operation);
            }

        }
    }


    /**
     * Clearing the flags and replaying the fix sends the NONE result back through updateDisplay,
     * replacing the raw-position frames drawn during rerouting.
     */
    @Override
    public void loadFailed() {
        if (this.display != null) {
            if (inReroutingRequest) {
                this.inReroutingRequest = false;
                this.inReroutingRequestBackToStart = false;
            }
            //we (force-)fire a location change event
            //so we can restore the display which has been displaying the offset route
            if (lastLocation != null) this.locationChanged(lastLocation);
        }
    }

    @Override
    public void loadInterrupted() {
        // Unlike loadFailed, the last fix is not replayed, so the display waits for the next
        // update.
        if (this.display != null) {
            if (inReroutingRequest) {
                this.inReroutingRequest = false;
                this.inReroutingRequestBackToStart = false;
            }
        }
    }

    @Override
    public void loadSucceeded() {
        // Only a pending reroute is handled here. Loads with inReroutingRequest false are ignored.
        if (this.display != null && inReroutingRequest) {
            this.inReroutingRequest = false;
            for (DisplayServiceListener c : this.display.listeners) {
                c.routeChanged();
            }
            App.log("route reload succeeded: lastLocation " + lastLocation);
            if (inReroutingRequestBackToStart) {
                // Tracking restarts after a route back to the start so that it gets a new
                // description.
                initTracking();
                inReroutingRequestBackToStart = false;
            }
            //We (force-)fire a location change event
            //so we can move the arrow to the new position on the new route
            if (lastLocation != null) {
                locationChanged(lastLocation);
            }
        }
    }

    boolean isCompassNeeded() {
        // Needs a started navigation and at least one display listener.
        return navigationStarted && display != null && display.hasListeners();
    }

    public boolean isGPSNeeded() {
        // True until the route end is reached; after that, only while a display is listening.
        return !navigationComplete || (display != null && display.hasListeners());
    }

    public boolean isGPSTimeoutCondition() {
        // For example, with no navigation started and no display listeners, the result is true
        // regardless of distance.
        boolean closeToDestination = (lastDisplayState != null && lastDisplayState.distanceToEndOfRoute <= DESTINATION_DISTANCE_TIMEOUT_ENABLE);
        App.log("GPS timeout condition: close to destination " + closeToDestination);
        return (!navigationStarted || closeToDestination) && (display == null || !display.hasListeners());
    }

    public void triggerGPSPreNavigationTimeout() {
        App.log("Disabling any GPS timeout");
        // Any pending timeout is removed before possibly posting a new one, so at most one is
        // queued.
        handler.removeCallbacks(gpsPreNavigationTimeoutRunnable);
        if (isGPSTimeoutCondition()) {
            App.log("Setting GPS timeout");
            handler.postDelayed(gpsPreNavigationTimeoutRunnable, GPS_PRE_NAVIGATION_TIMEOUT * 1000);
        }
    }

    private Runnable gpsPreNavigationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            App.log("user in pre-navigation state; no activity for " + GPS_PRE_NAVIGATION_TIMEOUT + " seconds. pausing gps.");
            // Checked again when it fires, because navigation or listeners may have changed during
            // the delay.
            if (isGPSTimeoutCondition()) {
                pauseGPS();
            } else {
                App.log("GPS timeout conditions not fulfilled; not pausing");
            }
        }
    };

    public void setRequireTestProvider(boolean val) {
        requireTestProvider = val;
    }

    public static boolean isNavigating() {
        return navigating;
    }
}
