// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

public class SKMapPOI {
	private String name;

	public String getName() { return name; }
}
