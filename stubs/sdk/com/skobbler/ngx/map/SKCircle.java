// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * Only records the circle's settings; nothing in this stub draws it.
 */
public class SKCircle {
	private SKCoordinate center;
	private float[] color, outlineColor;
	private int radius, outlineSize, dottedSolid, dottedSkip, numberOfPoints;
	private float maskedObjectScale;

	public void setCircleCenter(SKCoordinate center) { this.center = center; }

	public void setRadius(int radius) { this.radius = radius; }

	public void setColor(float[] color) { this.color = color; }

	public void setOutlineColor(float[] color) { outlineColor = color; }

	public void setOutlineSize(int size) { outlineSize = size; }

	public void setOutlineDottedPixelsSolid(int pixels) { dottedSolid = pixels; }

	public void setOutlineDottedPixelsSkip(int pixels) { dottedSkip = pixels; }

	public void setNumberOfPoints(int points) { numberOfPoints = points; }

	public void setMaskedObjectScale(float scale) { maskedObjectScale = scale; }
}
