// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKMapCustomPOI {
	private int uniqueID;
	private SKCoordinate location;

	public int getUniqueID() { return uniqueID; }

	public SKCoordinate getLocation() { return location; }
}
