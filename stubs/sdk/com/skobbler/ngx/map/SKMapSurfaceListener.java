// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

/**
 * Map event callbacks for touches, selections and region changes; a concrete implementer must
 * define all 23.
 */
public interface SKMapSurfaceListener {
	void onActionPan();
	void onActionZoom();
	void onAnnotationSelected(SKAnnotation annotation);
	void onCompassSelected();
	void onCurrentPositionSelected();
	void onCustomPOISelected(SKMapCustomPOI customPOI);
	void onDoubleTap(SKScreenPoint point);
	void onInternationalisationCalled(int code);
	void onInternetConnectionNeeded();
	void onLongPress(SKScreenPoint point);
	void onMapActionDown(SKScreenPoint point);
	void onMapActionUp(SKScreenPoint point);
	void onMapPOISelected(SKMapPOI poi);
	void onMapRegionChangeEnded(SKCoordinateRegion region);
	void onMapRegionChangeStarted(SKCoordinateRegion region);
	void onMapRegionChanged(SKCoordinateRegion region);
	void onObjectSelected(int id);
	void onOffportRequestCompleted(int requestId);
	void onPOIClusterSelected(SKPOICluster cluster);
	void onRotateMap();
	void onScreenOrientationChanged();
	void onSingleTap(SKScreenPoint point);
	void onSurfaceCreated();
}
