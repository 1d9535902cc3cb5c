// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

/**
 * Only records nodes and styling; nothing in this stub draws the line.
 */
public class SKPolyline {
	private List<SKCoordinate> nodes;
	private float[] color, outlineColor;
	private int lineSize, outlineSize, dottedSolid, dottedSkip;

	public void setNodes(List<SKCoordinate> nodes) { this.nodes = nodes; }

	public void setColor(float[] color) { this.color = color; }

	public void setOutlineColor(float[] color) { outlineColor = color; }

	public void setLineSize(int size) { lineSize = size; }

	public void setOutlineSize(int size) { outlineSize = size; }

	public void setOutlineDottedPixelsSolid(int pixels) { dottedSolid = pixels; }

	public void setOutlineDottedPixelsSkip(int pixels) { dottedSkip = pixels; }
}
