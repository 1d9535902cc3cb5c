package org.tallemex.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.google.common.util.concurrent.Uninterruptibles;

import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.service.librouting.ElevationPoint;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.Notification;
import org.tallemex.service.librouting.PointWithType;
import org.tallemex.service.librouting.Service;
import org.tallemex.util.App;

/**
 * The RoutingWrapper will serve as an interface to the librouting JNI
 * and will execute all routing operations on a separate thread (using a Looper-class).
 * All results of the execution will be sent back to android via the callback-handlers.
 */
public class RoutingWrapper {

    // librouting service
    private final Service service;

    // delivers routing results to the listeners
    private final Handler loadListenerHandler = new Handler() {
        // Created without an explicit Looper, so it binds to the thread that constructs the
        // wrapper, and listener callbacks run there rather than on the routing thread.
        @Override
        public void handleMessage(Message msg) {
            LoadListener l = (LoadListener)msg.obj;
            // msg.what carries the routing result, so 0, 1 and 2 line up with Service.OK, FAILED
            // and INTERRUPTED. Any other value, such as the -1 sent after STOP, reaches no
            // callback.
            switch (msg.what) {
                case Service.OK:          l.loadSucceeded();   break;
                case Service.FAILED:      l.loadFailed();      break;
                case Service.INTERRUPTED: l.loadInterrupted(); break;
                default: break;
            }
        }
    };
    /**
     * Owns the single thread on which load and reroute run one after another, in the order they
     * were scheduled.
     */
    private class LooperThread extends Thread {
        private Handler handler;
        // counted down once handler is set; schedule waits for it, which also makes handler visible
        private final CountDownLatch handlerCreated = new CountDownLatch(1);
        @Override
        public void run() {
            Looper.prepare();

            // Built inside run() after Looper.prepare(), so this handler belongs to the routing
            // thread's queue.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    App.log("handling routing operation " + msg.obj);
                    RoutingOperation obj = (RoutingOperation)msg.obj;
                    // Stays -1 for STOP, which produces no result code.
                    int ret = -1;

                    // Log routing times
                    long routingStartTime = System.currentTimeMillis();
                    switch (obj.op) {
                        case LOAD_DB:      ret = service.load(obj.city.getCountryCityCode(), obj.id, obj.settings);     break;
                        case LOAD_POINTS:  ret = service.load(obj.city.getCountryCityCode(), obj.points, obj.settings); break;
                        case REROUTE:      ret = service.reroute();               break;
                        // Quitting the looper ends run(); operations still queued behind STOP are
                        // not processed.
                        case STOP:         Looper.myLooper().quit();              break;
                    }
                    long routingEndTime = System.currentTimeMillis();
                    // Elapsed milliseconds over 1000.0 gives seconds, e.g. 1500 ms logs as 1.5
                    // sec.
                    Log.d("BCGApp", "Routing operation " + obj.op + " completed in " + (routingEndTime-routingStartTime)/1000.0 + " sec");

                    // Send notification
                    if (obj.listener != null) {
                        App.log("routing result to be sent to listener: " + ret);
                        // Hands the result to loadListenerHandler so the listener is called on its
                        // thread rather than on the routing thread.
                        loadListenerHandler.sendMessage(loadListenerHandler.obtainMessage(ret, obj.listener));
                    }
                }
            };
            handlerCreated.countDown();

            Looper.loop();
        }

        public void schedule(RoutingOperation message) {
            // The operation goes in msg.obj; what is unused here because the op field selects the
            // action.
            Uninterruptibles.awaitUninterruptibly(handlerCreated);
            handler.sendMessage(handler.obtainMessage(0, message));
        }
    }
    private final LooperThread looper;

    /**
     * Creates the wrapper and starts a separate thread for API calls.
     * @param dbPath FS path to store information to
     */
    public RoutingWrapper(String dbPath) {
        // Ensures the path ends in a separator, e.g. "/data/db" becomes "/data/db/".
        if (!dbPath.endsWith("/")) {
            dbPath += "/";
        }
        App.log("initializing librouting with path " + dbPath);

        this.looper = new LooperThread();
        // The callback is null, so no load progress is reported.
        this.service = new Service(dbPath, null);

        // Started only after service is assigned, so the routing thread never sees it unset.
        looper.start();
        App.log("started librouting loading thread");
    }

    /**
     * Schedules a new operation which will be executed on the JNI-thread.
     * @param operation the operation to execute
     */
    public synchronized void scheduleRoutingOperation(RoutingOperation operation) {
        App.log("Scheduling routing operation "+operation);
        looper.schedule(operation);
    }
    /**
     * Not queued: runs on the caller's thread so it can reach the service while a load is still
     * busy on the routing thread.
     */
    public synchronized void interrupt() {
        App.log("interrupting librouting loader");
        service.interrupt();
    }

    /**
     * Sets the current position within the routing library.
     * If the current position is not within a reasonable distance from the current
     * route, the result might be Service.REROUTING_REQUIRED.
     * @param point GeoPoint describing the current position
     * @return result defined in Service.LocationResult
     */
    @EnumCast(value="LocationResult")
    public synchronized int setLocation(GeoPoint point) {
        // The result is a LocationResult value, not a RoutingResult.
        return service.setLocation(point);
    }

    /**
     * Calculates the current route through the database.
     * @deprecated
     * @return hybrid route as defined in the header file
     */
    @Deprecated
    public synchronized List<List<GeoPoint>> getHybridRoute() {
        return service.getHybridRoute();
    }
    
    /**
     * Calculates the current route through the database.
     * @return route as defined in the header file
     */
    public synchronized List<GeoPoint> getRoute() {
        return service.getRoute();
    }

    /**
     * Calculates the current route through the database.
     * @return route as defined in the header file
     */
    public synchronized List<PointWithType> getRouteWithType() {
        return service.getRouteWithType();
    }

    /**
     * @return full route length expressed in meters
     */
    public synchronized double getFullRouteLength() {
        return service.getFullRouteLength();
    }

    /**
     * @return an object describing the current screen-content
     */
    public synchronized DisplayState getDisplayState() {
        return service.getDisplayState();
    }

    /**
     * @return the list of the notifications currently in queue
     */
    public synchronized List<Notification> getNotificationsInQueue() {
        return service.getNotificationsInQueue();
    }

    public synchronized List<ElevationPoint> getElevationProfile(final int numberOfChunks) {
        return service.getElevationProfile(numberOfChunks);
    }

}
