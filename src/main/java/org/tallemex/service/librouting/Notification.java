package org.tallemex.service.librouting;

import java.util.List;

import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.jnigen.annotations.Struct;

@Struct(value = "Notification")
public class Notification {
    @EnumCast(value = "NotificationType")
    public int type; // NotificationType
    public List<TurnDescription> turns;
    public POIInRange poi;
    /**
     * Read this together with distanceType, which says whether it counts meters or turns.
     */
    public int distance; // distance until action to take or closest point on POI-circle
    @EnumCast(value = "NotificationDistanceType")
    public int distanceType;
    @EnumCast(value = "NotificationRelation")
    public int relation; // relation of the POI to the direct route
    @EnumCast(value = "Direction")
    public int endOfRouteDirection;
}
