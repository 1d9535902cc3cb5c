// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
	private View view;
	private int drawableResourceId, width, height;

	public void setView(View view) { this.view = view; }

	public void setDrawableResourceId(int id) { drawableResourceId = id; }

	public void setWidth(int width) { this.width = width; }

	public void setHeight(int height) { this.height = height; }
}
