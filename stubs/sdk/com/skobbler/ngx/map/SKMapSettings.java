// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

public class SKMapSettings {
	private boolean currentPositionShown;

	public void setCurrentPositionShown(boolean shown) { currentPositionShown = shown; }
}
