package org.tallemex.service.librouting;

import java.util.List;

import org.tallemex.jnigen.annotations.API;
import org.tallemex.jnigen.annotations.Constructor;
import org.tallemex.jnigen.annotations.Destructor;
import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.jnigen.annotations.InternalMemory;

@API(value = "Service")
public class Service {

    /**
     * Loads a Service instance for a database path.
     * Calls {@link #destroy()} on finalization.
     */
    public Service(String databasePath, LoadCallback cb) {
        // Creates the native instance that ptr refers to. destroy() releases it.
        init(databasePath, cb);
    }
    @Override
    protected void finalize() throws Throwable {
        // Frees the native instance when this object is collected.
        this.destroy();
    }
    @Destructor
    private native void destroy();
    @Constructor
    private native void init(String databasePath, LoadCallback cb);
    /**
     * Holds the handle of the native instance. Java code here never reads it.
     */
    @InternalMemory()
    private long ptr;

    static {
        // stlport_shared is loaded before routing_jni so its symbols are present when routing_jni
        // loads.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("routing_jni");
    }

    /**
     * Results of routing and location operations.
     */
    public static final int OK = 0;
    /**
     * FAILED and INTERRUPTED are the codes RoutingWrapper maps to loadFailed and loadInterrupted.
     */
    public static final int FAILED = 1;
    public static final int INTERRUPTED = 2;
    /**
     * Shares the value 2 with INTERRUPTED. Read it as a LocationResult only when setLocation
     * returned it.
     */
    public static final int REROUTING_REQUIRED = 2;

    public static final int NONE = 0;

    /**
     * Routing profiles.
     */
    public static final int COMFORTABLE_PROFILE = 0;
    public static final int MODERATE_PROFILE = 1;
    public static final int FAST_PROFILE = 2;

    /**
     * Bike profiles.
     */
    public static final int CITY_BIKE_PROFILE = 0;
    public static final int MOUNTAIN_BIKE_PROFILE = 1;
    public static final int ROAD_BIKE_PROFILE = 2;

    /**
     * Notification types.
     */
    public static final int TURN_NOTIFICATION = 0;
    public static final int POI_NOTIFICATION = 1;
    public static final int END_OF_ROUTE_NOTIFICATION = 2;

    /**
     * Return DISTANCE_IN_METERS for NotificationDistanceType if the size of the notification is
     * measured in meters.
     * Return DISTANCE_IN_TURNS for NotificationDistanceType if the size of the notification is
     * measured in turns.
     */
    public static final int DISTANCE_IN_METERS = 0;
    public static final int DISTANCE_IN_TURNS = 1;

    /**
     * Relations of a notified POI to the route.
     */
    public static final int CLOSEBY_RELATION = 0;
    public static final int INTERMEDIATE_RELATION = 1;
    public static final int NEXT_RELATION = 2;

    /**
     * Return UPDATE_DISPLAY if a new DisplayState is available after a location update.
     * Return END_NAVIGATION if the navigation screen should be closed.
     */
    public static final int UPDATE_DISPLAY = 1;
    /**
     * UPDATE_DISPLAY and END_NAVIGATION are further LocationResult values returned by setLocation.
     */
    public static final int END_NAVIGATION = 3;

    /**
     * Directions.
     */
    public static final int DIRECTION_FORWARD = 0;
    public static final int DIRECTION_SLIGHT_LEFT = 1;
    public static final int DIRECTION_SLIGHT_RIGHT = 2;
    public static final int DIRECTION_LEFT = 3;
    public static final int DIRECTION_RIGHT = 4;
    public static final int DIRECTION_SHARP_LEFT = 5;
    public static final int DIRECTION_SHARP_RIGHT = 6;
    public static final int DIRECTION_BACKWARDS = 7;

    /**
     * Street descriptions.
     */
    public static final int STREET_DESCRIPTION_NONE = 0;
    public static final int STREET_DESCRIPTION_STREET = 1;
    public static final int STREET_DESCRIPTION_AGAINST_ONE_WAY = 2;
    public static final int STREET_DESCRIPTION_BIKE_LANE = 3;
    public static final int STREET_DESCRIPTION_BIKE_PATH = 4;
    public static final int STREET_DESCRIPTION_ROUTE = 5;
    public static final int STREET_DESCRIPTION_FOOT = 6;

    /**
     * Turn types.
     */
    public static final int TYPE_TURN = 0;
    public static final int TYPE_HOLD = 1;
    public static final int TYPE_ROUNDABOUT = 2;
    public static final int TYPE_CROSS = 3;
    public static final int TYPE_VAGUE = 4;
    public static final int TYPE_END = 5;

    /**
     * Loads the settings and calculates the route with the given id
     * @param cityCode data slice specifier
     * @param id route identifier
     * @param ns path specification
     * @return operation result
     */
    @EnumCast(value = "RoutingResult")
    public native int load(String cityCode, long id, NavigationSettings ns);

    /**
     * Loads the settings and calculates the route between the different points
     * @param cityCode data slice specifier
     * @param points list of points the new route will include
     * @param ns path specification
     * @return operation result
     */
    @EnumCast(value = "RoutingResult")
    public native int load(String cityCode, List<GeoPoint> points, NavigationSettings ns);

    /**
     * Interrupts running routing operations
     */
    public native void interrupt();

    /**
     * Updates the current internal location after a GPS-change
     * This method will cause the Service to move along the calculated route
     * upon success.
     * Note: To change orientation of the map, use {@link #getDisplayState}
     */
    @EnumCast(value = "LocationResult")
    public native int setLocation(GeoPoint geoLocation);

    /**
     * Reroutes from current active route or the last position.
     */
    @EnumCast(value = "RoutingResult")
    public native int reroute();

    public native List<List<GeoPoint>> getHybridRoute();
    /**
     * Only meaningful after a load or reroute has produced a route.
     */
    public native List<GeoPoint> getRoute();
    /**
     * Each point's second field is decoded with the PointWithType helpers.
     */
    public native List<PointWithType> getRouteWithType();
    public native double getFullRouteLength();

    /**
     * @return an instance of the struct containing the information needed to display the
     * screen after a location update.
     */
    public native DisplayState getDisplayState();

    /**
     * @return the current notification queue<br/>
     * eventually remaining notifications become obsolete<br/>
     * will be refreshed when another location update is pushed
     */
    public native List<Notification> getNotificationsInQueue();

    /**
     * Calculates the elevation profile of the current route.
     * @param numberOfChunks number of chunks to divide the route into
     * @return the elevation list
     */
    public native List<ElevationPoint> getElevationProfile(int numberOfChunks);

}
