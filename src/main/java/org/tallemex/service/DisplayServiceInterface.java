package org.tallemex.service;

import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tallemex.data.model.City;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.service.librouting.ElevationPoint;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.service.librouting.PointWithType;
import org.tallemex.service.model.AudioOutput;
import org.tallemex.service.model.DisplayServiceListener;
import org.tallemex.util.App;

/**
 * Contains the display-related methods. Whenever you're displaying something, like the route line on the map,
 * you're doing this through an instance of this class.
 */
public class DisplayServiceInterface extends Binder {

    /**
     * Handlers wrapping each registered listener, in registration order.
     */
    LinkedList<DisplayListenerHandler> listeners = new LinkedList<DisplayListenerHandler>();
    /**
     * Holds the handlers, not the caller's listeners, so removal must pass the handler.
     */
    Set<DisplayServiceListener> notifiedListeners = Collections.synchronizedSet(new HashSet<DisplayServiceListener>());

    NavigationService service;

    public DisplayServiceInterface(NavigationService service) {
        this.service = service;
    }

    /**
     * Adds a DisplayListener instance.
     * Automatically turns on compass updates if necessary.
     */
    public void addListener(DisplayServiceListener listener) {
        // A Handler binds to the calling thread's Looper, so callbacks reach the listener on that
        // thread; the thread must have a Looper.
        DisplayListenerHandler lh = new DisplayListenerHandler(listener);
        listeners.add(lh);

        // Called directly rather than through the handler, so the listener gets the current audio
        // state before addListener returns.
        listener.audioOutputChanged(service.audio.getAudioOutput(), service.audio.getAudioStream());

        if (service.isCompassNeeded())
            service.compass.start();

        if (service.isGPSNeeded())
            service.resumeGPS();

        service.triggerGPSPreNavigationTimeout();

        // Passes the handler so the position callback is posted like every other callback.
        service.notifyOfPositionIfKnown(lh);
    }

    /**
     * Removes a DisplayListener instance.
     * Automatically turns off compass updates if no more listeners.
     */
    public void removeListener(DisplayServiceListener listener) {
        DisplayListenerHandler h;
        // Matching uses equals on the wrapped listener, and only the first match is removed. If
        // nothing matches, the compass and GPS checks still run.
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            h = (DisplayListenerHandler)i.next();
            if (h.delegate.equals(listener)) {
                notifiedListeners.remove(h);
                listeners.remove(h);
                // Required: the list was changed during iteration, and another next() would throw
                // ConcurrentModificationException.
                break;
            }
        }

        if (!service.isCompassNeeded()) {
            App.log("no more listeners, stopping compass");
            service.compass.stop();
        }

        if (!service.isGPSNeeded()) {
            App.log("no more listeners and navigation stopped, stopping GPS / tracking");
            service.pauseGPS();
            service.stopTracking();
        }

        service.triggerGPSPreNavigationTimeout();
    }

    /**
     * Get the currently active City instance.
     */
    public City getCity() {
        // With no active city this dereferences lastSucceededOperation, so a route must have
        // loaded once.
        return service.activeCity != null ? service.activeCity : service.lastSucceededOperation.city;
    }

    /**
     * Get the hybrid route. The hybrid route contains all actual segment points (from the database)
     * and is interrupted at all persistent location points, split into ways.
     * Use this for displaying segment-accurate routes.
     */
    public List<List<GeoPoint>> getHybridRoute() {
        return service.routing.getHybridRoute();
    }

    /**
     * Get the route as outputted by the routing engine. The route is split into ways and does not contain
     * all actual segment points, but is much shorter.
     * Use this for picture-in-picture routes.
     */
    public List<GeoPoint> getRoute() {
        return service.routing.getRoute();
    }

    /**
     * Get the route, including type names (for picture-in-picture screen)
     */
    public List<PointWithType> getRouteWithType() {
        return service.routing.getRouteWithType();
    }

    /**
     * Get the entire route's length (from librouting)
     */
    public double getFullRouteLength() {
        return service.routing.getFullRouteLength();
    }

    /**
     * Get the distance to the end of the route (from librouting)
     */
    public int getDistanceToEndOfRoute() {
        return service.routing.getDisplayState().distanceToEndOfRoute;
    }

    /**
     * Get the estimated time in seconds to the end of the route (from librouting)
     */
    public int getTimeToEndOfRoute() {
        return service.routing.getDisplayState().timeToEndOfRoute;
    }

    /**
     * Get the route's elevation profile, split into chunks.
     *
     * @param numberOfChunks the amount of chunks to split the profile up into.
     */
    public List<ElevationPoint> getElevationProfile(int numberOfChunks) {
        return service.routing.getElevationProfile(numberOfChunks);
    }

    /**
     * Start voice prompt navigation.
     */
    public void startNavigation() {
        App.log("display interface starting navigation.");
        service.startNavigation();
    }

    /**
     * Stop voice prompt navigation.
     */
    public void stopNavigation() {
        App.log("display interface stopping navigation.");
        service.stopNavigation(true);
    }

    public boolean isNavigationStarted() {
        return service.navigationStarted;
    }

    public boolean isNavigationComplete() {
        return service.navigationComplete;
    }

    public void routeToStartingPosition() {
        service.routeToStartingPosition();
    }

    /**
     * Get the NavigationSettings instance that was used for the current route.
     */
    public NavigationSettings getNavigationSettings() {
        // Dereferences lastSucceededOperation, so a route must have loaded once.
        return service.lastSucceededOperation.settings;
    }

    /**
     * Feed the given point to the service as a new location. Useful for testing at your desk, since GPS
     * coordinates are not updated then.
     */
    public void forceGPSPosition(GeoPoint p) {
        Location l = new Location("bcg-debug");
        // GeoPoint holds degrees times 1e7 as integers, so 482082000 becomes 48.2082.
        l.setLatitude(p.lat / 1e7d);
        l.setLongitude(p.lon / 1e7d);
        service.locationChanged(l);
    }

    /**
     * Force position updates to happen ONLY from the results of forceGPSPosition(). Useful for testing at your desk.
     */
    public void setForcedGPSPositionsOnly(boolean val) {
        service.setRequireTestProvider(val);
    }

    boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Get the last simulated orientation, in degrees
     *
     * @return -1, if librouting didn't tell us yet.
     */
    public int getLastLibroutingOrientation() {
        return service.lastLibroutingOrientation;
    }

    public void setFrontWindow(FrontWindowListener l) {
        service.frontWindowListener = l;
    }

    public void removeFrontWindowListener(FrontWindowListener l) {
        // Clears only the matching window, so a stale window cannot drop a newer registration.
        if (service.frontWindowListener == l) {
            service.frontWindowListener = null;
        }
    }

    /**
     * Turns each callback into a message and replays it on the handler's thread. The codes 0 to 7
     * must match between the senders and handleMessage; other codes are ignored.
     */
    private class DisplayListenerHandler extends Handler implements DisplayServiceListener {

        private DisplayServiceListener delegate;

        public DisplayListenerHandler(DisplayServiceListener delegate) {
            this.delegate = delegate;
        }

        public void displayStateChanged(DisplayState state, boolean isRerouting, int radius) {
            // arg1 carries the radius and arg2 carries rerouting as 1 or 0. The state object is
            // passed by reference, not copied.
            this.sendMessage(obtainMessage(0, radius, isRerouting ? 1 : 0, state));
        }

        public void routeChanged() {
            this.sendMessage(obtainMessage(1));
        }

        public void navigationComplete() {
            this.sendMessage(obtainMessage(2));
        }

        public void orientationChanged(int newOrientation) {
            this.sendMessage(obtainMessage(3, newOrientation, 0));
        }

        public void receivedFirstLocation(GeoPoint firstLocation) {
            this.sendMessage(obtainMessage(4, firstLocation));
        }

        public void audioOutputChanged(AudioOutput audioOutput, int audioStream) {
            // Only the ordinal is sent; handleMessage maps it back through AudioOutput.values().
            this.sendMessage(obtainMessage(5, audioOutput.ordinal(), audioStream));
        }

        public void interimLocationChanged(GeoPoint p) {
            this.sendMessage(obtainMessage(6, p));
        }

        public void onGpsStateChanged(KrakenLocationProvider.LocationState newState) {
            sendMessage(obtainMessage(7, newState));
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: delegate.displayStateChanged((DisplayState)msg.obj, msg.arg2 == 1, msg.arg1); break;
                case 1: delegate.routeChanged(); break;
                case 2: delegate.navigationComplete(); break;
                case 3: delegate.orientationChanged(msg.arg1); break;
                case 4: delegate.receivedFirstLocation((GeoPoint)msg.obj); break;
                case 5: delegate.audioOutputChanged(AudioOutput.values()[msg.arg1], msg.arg2); break;
                case 6: delegate.interimLocationChanged((GeoPoint)msg.obj); break;
                case 7: delegate.onGpsStateChanged((KrakenLocationProvider.LocationState)msg.obj); break;
            }
        }
    }
}
