/*
 * Holds what the screen needs after a location update: route progress, the next turn, speed,
 * orientation and route status flags.
 */
package org.tallemex.service.librouting;

import java.util.List;

import org.tallemex.jnigen.annotations.Struct;

/**
 * Mirrors the DisplayState struct of the librouting header.
 */
@Struct(value = "DisplayState")
public class DisplayState {
    public List<GeoPoint> interimRoute;
    public TurnDescription turnDescription;
    public int distanceToNextTurn; // in meters
    public GeoPoint geoPosition;
    public double positionOnRoute;
    public double currentSpeed;
    public int orientation;
    public boolean onRoute;
    public boolean goingBackwards;
    public boolean onFoot;
    public boolean onMainRoute;

    public int timeToEndOfRoute; // in seconds
    public int distanceToEndOfRoute; // in meters
    public double percentFullRouteCompleted;

    /**
     * Nearby POIs, each a pair of a long value and a Direction.
     */
    public List<POIInRange> poisInRange;
}
