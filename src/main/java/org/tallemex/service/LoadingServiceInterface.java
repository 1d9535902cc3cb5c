/*
 * Starts route loads for a city, either from a list of points or from a stored route id, and
 * passes each outcome on to the caller. Each load schedules an operation that reports back to this
 * object, and queues a second operation that carries the caller's listener. Each outcome callback
 * takes the oldest queued entry, so outcomes must arrive in the order the loads were scheduled. On
 * success, the taken operation becomes the service's last succeeded operation.
 */
package org.tallemex.service;

import android.os.Binder;

import java.util.LinkedList;
import java.util.List;

import org.tallemex.data.model.City;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.util.App;

public class LoadingServiceInterface extends Binder implements LoadListener {

    /**
     * Pending caller operations, oldest first, with one entry added per load call.
     */
    private LinkedList<RoutingOperation> listeners = new LinkedList<RoutingOperation>();

    NavigationService service;

    public LoadingServiceInterface(NavigationService service) {
        this.service = service;
    }

    public void load(LoadListener listener, City city, List<GeoPoint> points, NavigationSettings settings) {
        service.activeCity = city;
        service.startForegroundNavigationService();

        // Only op is scheduled. The delegate holds the caller's listener and the same city, points
        // and settings, so it can be kept after success.
        RoutingOperation op = RoutingOperation.loadFromPointsOperation(this, city, points, settings);
        RoutingOperation delegate = RoutingOperation.loadFromPointsOperation(listener, city, points, settings);
        listeners.add(delegate);

        service.routing.scheduleRoutingOperation(op);
    }

    public void load(LoadListener listener, City city, long route_id, NavigationSettings settings) {
        service.activeCity = city;
        service.startForegroundNavigationService();

        RoutingOperation op = RoutingOperation.loadFromDatabaseOperation(this, city, route_id, settings);
        RoutingOperation delegate = RoutingOperation.loadFromDatabaseOperation(listener, city, route_id, settings);
        listeners.add(delegate);

        service.routing.scheduleRoutingOperation(op);
    }

    public void interrupt() {
        service.routing.interrupt();
    }

    @Override
    public void loadFailed() {
        service.stopForegroundNavigationService();
        App.log("Load failed!");

        // Matches this outcome to the oldest pending load. removeFirst throws
        // NoSuchElementException if nothing is queued.
        RoutingOperation delegate = listeners.removeFirst();
        if (delegate.listener != null)
            delegate.listener.loadFailed();
    }

    @Override
    public void loadInterrupted() {
        service.stopForegroundNavigationService();
        App.log("Load interrupted!");

        RoutingOperation delegate = listeners.removeFirst();
        if (delegate.listener != null)
            delegate.listener.loadInterrupted();
    }

    @Override
    public void loadSucceeded() {
        // Clears both flags so the newly loaded route counts as neither started nor complete.
        service.navigationComplete = false;
        service.navigationStarted = false;
        service.initSensors();

        service.notifications.setFetchingPosition();

        App.log("Load succeeded!");
        RoutingOperation delegate = listeners.removeFirst();
        if (delegate.listener != null)
            delegate.listener.loadSucceeded();
        // getCity and getNavigationSettings read their city and settings from this operation.
        service.lastSucceededOperation = delegate;
        // Clearing the listener keeps the stored operation from holding on to the caller once it
        // has been notified.
        service.lastSucceededOperation.listener = null;
    }

}
