/*
 * Mirrors the POIInRange struct as a pair of a long and a Direction-cast int.
 */
package org.tallemex.service.librouting;

import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.jnigen.annotations.Struct;

@Struct(value = "POIInRange")
public class POIInRange {
    public long first;
    @EnumCast(value = "Direction")
    public int second;
}
