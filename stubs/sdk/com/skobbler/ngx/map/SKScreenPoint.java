// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

public class SKScreenPoint {
	private final float x, y;

	public SKScreenPoint(float x, float y) { this.x = x; this.y = y; }

	public float getX() { return x; }

	public float getY() { return y; }
}
