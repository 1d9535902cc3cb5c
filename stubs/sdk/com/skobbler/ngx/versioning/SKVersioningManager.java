// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.versioning;

public class SKVersioningManager {
	private static final SKVersioningManager instance = new SKVersioningManager();

	public static SKVersioningManager getInstance() { return instance; }

	public int getLocalMapVersion() { return 1; }
}
