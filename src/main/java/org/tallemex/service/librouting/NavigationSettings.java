package org.tallemex.service.librouting;

import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.jnigen.annotations.Struct;

/**
 * The NavigationSettings struct stores information for the routing process.
 * It specifies the routing and bike profile used, if pedestrian routing
 * shall be allowed and the position (and if the position is the start
 * or end of the route, or if the route should be circular).
 * These settings are passed to {@link Service#load}.
 */
@Struct(value = "NavigationSettings")
public class NavigationSettings {
    @EnumCast(value = "RoutingProfile")
    public int routingProfile;
    @EnumCast(value = "BikeProfile")
    public int bikeProfile;

    public boolean allowPedestrianRouting;
    public boolean startAtPosition;
    public boolean endAtPosition;
    public boolean circularRoute;

    public boolean withPOIs;

    public GeoPoint position;

    public NavigationSettings() {}

    /**
     * Comfortable routing on a city bike, with every boolean false.
     */
    public static NavigationSettings pointToPoint() {
        NavigationSettings s = new NavigationSettings();

        s.routingProfile = Service.COMFORTABLE_PROFILE;
        s.bikeProfile = Service.CITY_BIKE_PROFILE;

        // position is a fresh GeoPoint with both coordinates 0, so it is never null.
        s.position = new GeoPoint();
        return s;
    }
}
