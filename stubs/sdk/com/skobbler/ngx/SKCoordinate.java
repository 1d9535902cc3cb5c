// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx;

public class SKCoordinate {
	private final double longitude, latitude;

	public SKCoordinate(double longitude, double latitude) { this.longitude = longitude; this.latitude = latitude; }

	public double getLongitude() { return longitude; }

	public double getLatitude() { return latitude; }
}
