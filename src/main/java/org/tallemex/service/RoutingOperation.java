package org.tallemex.service;

import java.util.List;

import org.tallemex.data.model.City;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for librouting operations. The class can represent the following operation:
 * <ul>
 * <li>
 * Block loading from offline database with a city object plus the DB ID as the starting point
 * and destination
 * </li>
 * <li>
 * Block loading from points provided in the request by a set of GeoPoints
 * </li>
 * <li>
 * Reroute from the current position
 * </li>
 * <li>
 * Stop thread (end of service)
 * </li>
 * </ul>
 */
public class RoutingOperation {
    /**
     * Which fields are set depends on op. id is set only for LOAD_DB, points only for LOAD_POINTS,
     * city for both loads, and STOP has no listener.
     */
    OperationType op;
    LoadListener listener;

    long id;
    City city;
    List<GeoPoint> points;

    /**
     * The navigation settings for the operation.
     */
    NavigationSettings settings;

    public static RoutingOperation loadFromDatabaseOperation(LoadListener listener, City city, long id, NavigationSettings navigationSettings) {
        RoutingOperation ret = new RoutingOperation();
        ret.op = OperationType.LOAD_DB;
        ret.listener = listener;
        ret.city = city;
        ret.id = id;
        ret.settings = navigationSettings;
        return ret;
    }

    public static RoutingOperation loadFromPointsOperation(LoadListener listener, City city, List<GeoPoint> points, NavigationSettings navigationSettings) {
        RoutingOperation ret = new RoutingOperation();
        ret.op = OperationType.LOAD_POINTS;
        ret.listener = listener;
        ret.city = city;
        ret.points = points;
        ret.settings = navigationSettings;
        return ret;
    }

    public static RoutingOperation rerouteOperation(LoadListener listener) {
        RoutingOperation ret = new RoutingOperation();
        ret.op = OperationType.REROUTE;
        ret.listener = listener;
        return ret;
    }

    /**
     * Carries no listener. It only tells the routing thread to end.
     */
    static RoutingOperation stopOperation() {
        RoutingOperation ret = new RoutingOperation();
        ret.op = OperationType.STOP;
        return ret;
    }

    @Override
    public String toString() {
        return "Routing operation TYPE " + op.name() + ", city " + (city == null ? "-" : city.getCountryCityCode());
    }

    /**
     * Used as the tracking description. Coordinates are converted back to degrees, for example
     * 482081743 becomes 48.2081743. A JSONException leaves a partially filled object. A missing
     * city is written as "".
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", op.name());
            if (op == OperationType.LOAD_DB || op == OperationType.LOAD_POINTS) {
                json.put("city", city == null ? "" : city.getCountryCityCode());
            }
            if (op == OperationType.LOAD_DB) {
                json.put("route_id", id);
            }
            if (op == OperationType.LOAD_POINTS && this.points != null) {
                JSONArray pointsJSON = new JSONArray();
                for (GeoPoint p : points) {
                    JSONObject pointJSON = new JSONObject();
                    pointJSON.put("lat", p.lat / 1e7);
                    pointJSON.put("lon", p.lon / 1e7);
                    pointsJSON.put(pointJSON);
                }
                json.put("points", pointsJSON);
            }
            if (settings != null) {
                json.put("bike_profile", settings.bikeProfile);
                json.put("routing_profile", settings.routingProfile);
                json.put("with_pois", settings.withPOIs);
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public enum OperationType {
        LOAD_DB,
        LOAD_POINTS,
        REROUTE,
        STOP
    }
}
