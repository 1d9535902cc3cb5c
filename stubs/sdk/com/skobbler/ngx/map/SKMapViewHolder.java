// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {
	private final SKMapSurfaceView mapView;

	public SKMapViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(mapView = new SKMapSurfaceView(context));
	}

	public SKMapSurfaceView getMapSurfaceView() { return mapView; }
}
