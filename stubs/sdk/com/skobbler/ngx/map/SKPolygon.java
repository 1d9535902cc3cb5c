// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

public class SKPolygon {
	private List<SKCoordinate> nodes;
	private float[] color, outlineColor;
	private int outlineSize;
	private float maskedObjectScale;

	public void setNodes(List<SKCoordinate> nodes) { this.nodes = nodes; }

	public void setColor(float[] color) { this.color = color; }

	public void setOutlineColor(float[] color) { outlineColor = color; }

	public void setOutlineSize(int size) { outlineSize = size; }

	public void setMaskedObjectScale(float scale) { maskedObjectScale = scale; }
}
