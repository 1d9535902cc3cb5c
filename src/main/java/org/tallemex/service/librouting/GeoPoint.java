/*
 * Mirrors the GeoPoint struct as two int coordinates.
 */
package org.tallemex.service.librouting;

import java.io.Serializable;

import org.tallemex.jnigen.annotations.Struct;

@Struct(value = "GeoPoint")
public class GeoPoint implements Serializable {
    public GeoPoint() {}

    public GeoPoint(int lat, int lon) {
        this.lat = lat;
        this.lon = lon;
    }
    /**
     * Copies both coordinates, so later changes to either point leave the other unchanged.
     */
    public GeoPoint(GeoPoint source) {
        this(source.lat, source.lon);
    }

    @Override
    public String toString() {
        return "(" + lat + ", " + lon + ")";
    }

    public int lat;
    public int lon;
}
