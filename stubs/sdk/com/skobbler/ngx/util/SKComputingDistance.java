// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.util;

import com.skobbler.ngx.map.SKBoundingBox;

public class SKComputingDistance {
	public static SKBoundingBox getBoundingBoxForPointAndRadius(double latitude, double longitude, double radius) {
		double dLat = radius / 111320, dLon = dLat / Math.cos(Math.toRadians(latitude));
		return new SKBoundingBox(latitude + dLat, longitude - dLon, latitude - dLat, longitude + dLon);
	}
}
