// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

public class SKAnimationSettings {
	public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
