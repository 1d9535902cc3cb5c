package org.tallemex.skobbler;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.PointWithType;
import org.tallemex.util.Geom;

/**
 * Encapsulates the current route and some information about it.
 */
public class CurrentRoute {

    /**
     * Our route.
     */
    protected ArrayList<PointWithType> route;

    /**
     * Preprocessed route bounds.
     */
    protected Geom.Bounds bounds;


    /**
     * An ArrayList argument is kept, not copied. Later changes to it alter this route, but not the
     * bounds computed here.
     */
    public CurrentRoute(List<PointWithType> route) {
        this.route = (route instanceof ArrayList) ? (ArrayList<PointWithType>) route
                : new ArrayList<PointWithType>(route);

        this.bounds = new Geom.Bounds();
        for (PointWithType p : this.route) {
            this.bounds.consider(p.first.lat, p.first.lon);
        }
    }


    /**
     * Returns the point at the given fractional position along the route,
     * interpolated between the neighbouring route points.
     *
     * @param position The desired position.
     * @return The point at that position.
     */
    public PointWithType getFirstPoint(double position){
        /** Index of the segment start, clamped to the last segment. */
        int index = (int)position;
        // Keeps index+1 in range, so the route needs at least two points. Example: position 5.3 on
        // a 4-point route gives index 2 and fractional 3.3, clamped to 1.0.
        if (index >= route.size() - 1) index = route.size() - 2;

        /** Fraction along the segment. */
        double fractional = position - index;
        if (fractional > 1.0) fractional = 1.0;

        PointWithType result;
        // A whole-number position returns the stored point itself, not a copy.
        if (position == index) {
            result = route.get(index);
        } else {
            result = new PointWithType();
            result.first  = Geom.interpolate(fractional, route.get(index).first, route.get(index + 1).first);
            // The interpolated point takes its type from the segment start.
            result.second = route.get(index).second;
        }
        return result;
    }


    /**
     * Returns the route points after the given position.
     *
     * @param position The desired position.
     *
     * @return The remaining points.
     */
    public List<PointWithType> getRemainingPoints(double position) {
        int index = (int)position;
        // the position is at or past the last point of the route
        if(index >= route.size() - 1){
            // Empty view that is still backed by the route list.
            return route.subList(route.size(), route.size());
        }
        return route.subList(index + 1, route.size());
    }


    public Geom.Bounds getRouteBounds(){
        return bounds;
    }


    public GeoPoint getStartPoint(){
        // Throws if the route is empty.
        return route.get(0).first;
    }


    public GeoPoint getEndPoint(){
        return route.get(route.size() - 1).first;
    }

}
