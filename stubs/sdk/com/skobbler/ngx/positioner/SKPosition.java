// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.positioner;

public class SKPosition {
	private final double longitude, latitude;

	public SKPosition(double longitude, double latitude) { this.longitude = longitude; this.latitude = latitude; }

	public double getLongitude() { return longitude; }

	public double getLatitude() { return latitude; }
}
