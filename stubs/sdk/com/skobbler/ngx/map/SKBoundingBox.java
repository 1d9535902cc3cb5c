// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

/**
 * Immutable box given by the latitude and longitude of its top-left and bottom-right corners.
 */
public class SKBoundingBox {
	private final double topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude;

	public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude) {
		this.topLeftLatitude = topLeftLatitude;
		this.topLeftLongitude = topLeftLongitude;
		this.bottomRightLatitude = bottomRightLatitude;
		this.bottomRightLongitude = bottomRightLongitude;
	}

	public double getTopLeftLatitude() { return topLeftLatitude; }

	public double getTopLeftLongitude() { return topLeftLongitude; }

	public double getBottomRightLatitude() { return bottomRightLatitude; }

	public double getBottomRightLongitude() { return bottomRightLongitude; }
}
