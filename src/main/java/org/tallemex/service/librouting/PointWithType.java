/*
 * Pairs a route point with an int type code and decodes that code.
 */
package org.tallemex.service.librouting;

import org.tallemex.jnigen.annotations.Struct;

@Struct(value = "PointWithType")
public class PointWithType {
    public static boolean isTunnel(int value) {
        // Checking value > 0 first keeps -1 and -2 from counting as tunnels; 262144 (1 << 18) does
        // count.
        return value > 0 && ((value >> 18) & 1) == 1;
    }

    public static boolean isManual(int value) {
        return value == -1;
    }

    public static boolean isFoot(int value) {
        return value == -2;
    }

    public GeoPoint first;
    public int second;
}
