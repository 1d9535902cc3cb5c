package org.tallemex.service.librouting;

import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.jnigen.annotations.Struct;

@Struct(value = "TurnDescription")
public class TurnDescription {
    /**
     * type, direction and nextStreet hold the TYPE_, DIRECTION_ and STREET_DESCRIPTION_ constants
     * from Service.
     */
    @EnumCast(value = "TurnType")
    public int type; // TurnType
    @EnumCast(value = "Direction")
    public int direction;
    @EnumCast(value = "StreetDescription")
    public int nextStreet;
    /**
     * If the type is Roundabout, represents the exit number at which take the roundabout
     */
    public int roundaboutExitNumber;
}
