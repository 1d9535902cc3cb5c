// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * Only stores what is set on it; getters exist just for uniqueID and location.
 */
public class SKAnnotation {
	private int uniqueID, minimumZoomLevel, annotationType;
	private SKCoordinate location;
	private SKScreenPoint offset;
	private SKAnnotationView annotationView;

	public void setUniqueID(int id) { uniqueID = id; }

	public int getUniqueID() { return uniqueID; }

	public void setLocation(SKCoordinate location) { this.location = location; }

	public SKCoordinate getLocation() { return location; }

	public void setOffset(SKScreenPoint offset) { this.offset = offset; }

	public void setMininumZoomLevel(int level) { minimumZoomLevel = level; }

	public void setAnnotationType(int type) { annotationType = type; }

	public void setAnnotationView(SKAnnotationView view) { annotationView = view; }
}
