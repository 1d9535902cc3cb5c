package org.tallemex.service.librouting;

import org.tallemex.jnigen.annotations.Struct;

@Struct(value = "ElevationPoint")
public class ElevationPoint {
    /**
     * first is the elevation in metres, second the sample class 0, 1 or 2 that picks the fill.
     */
    public double first;
    public int second;
}
