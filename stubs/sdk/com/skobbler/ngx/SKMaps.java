// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
	private static final SKMaps instance = new SKMaps();

	public static SKMaps getInstance() { return instance; }

	public void initializeSKMaps(Context context, SKMapsInitSettings settings, String apiKey) {}

	public void destroySKMaps() {}
}
