// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing is drawn here, unlike the SDK's map view, which renders the map. Only the camera state
 * (centre, zoom, bearing) and the annotations are kept, so that coordinate conversion and
 * annotation taps work.
 */
public class SKMapSurfaceView extends View {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final GestureDetector gestures;
	private final SKMapSettings mapSettings = new SKMapSettings();
	private final Map<Integer, SKAnnotation> annotations = new HashMap<Integer, SKAnnotation>();
	private SKMapSurfaceListener listener;
	private boolean resumed, surfacePending;
	private double centerX = 0.5, centerY = 0.5;
	private float zoom = 17, bearing;
	private int nextOverlayId = 1;

	public SKMapSurfaceView(Context context) {
		super(context);
		// Only taps, double taps, long presses and one-finger pans reach the listener here. Pinch
		// and rotate gestures raise no onActionZoom or onRotateMap, as they would in the SDK.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) { listener.onMapActionDown(point(e)); return true; }
			public boolean onSingleTapConfirmed(MotionEvent e) {
				SKAnnotation a = annotationAt(e.getX(), e.getY());
				if (a != null) listener.onAnnotationSelected(a);
				else listener.onSingleTap(point(e));
				return true;
			}
			public boolean onDoubleTap(MotionEvent e) { listener.onDoubleTap(point(e)); return true; }
			public void onLongPress(MotionEvent e) { listener.onLongPress(point(e)); }
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				synchronized (SKMapSurfaceView.this) {
					centerX += dx / scale();
					centerY += dy / scale();
				}
				listener.onActionPan();
				return true;
			}
		});
	}

	private static SKScreenPoint point(MotionEvent e) { return new SKScreenPoint(e.getX(), e.getY()); }

	/** The annotation within 24 px of a tap, which the renderer reports instead of the tap. */
	private synchronized SKAnnotation annotationAt(float x, float y) {
		for (SKAnnotation a : annotations.values()) {
			if (a.getLocation() == null) continue;
			SKScreenPoint p = coordinateToPoint(a.getLocation());
			if (Math.abs(p.getX() - x) < 24 && Math.abs(p.getY() - y) < 24) return a;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (listener == null) return false;
		gestures.onTouchEvent(e);
		if (e.getActionMasked() == MotionEvent.ACTION_UP) listener.onMapActionUp(point(e));
		return true;
	}

	public synchronized void setMapSurfaceListener(SKMapSurfaceListener listener) {
		this.listener = listener;
		createSurface();
	}

	public synchronized void onResume() {
		if (!resumed) {
			resumed = true;
			createSurface();
		}
	}

	public synchronized void onPause() { resumed = false; }

	/**
	 * onSurfaceCreated is not raised by a real rendering surface, as in the SDK. Instead it is
	 * posted to the main looper once a listener is set and onResume has run.
	 */
	private void createSurface() {
		if (listener == null || !resumed || surfacePending) return;
		surfacePending = true;
		main.post(new Runnable() {
			public void run() {
				SKMapSurfaceListener l;
				synchronized (SKMapSurfaceView.this) {
					surfacePending = false;
					l = resumed ? listener : null;
				}
				if (l != null) l.onSurfaceCreated();
			}
		});
	}

	private static double mercatorX(double lon) { return (lon + 180) / 360; }

	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static SKCoordinate coordinate(double x, double y) {
		return new SKCoordinate(x * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))));
	}

	private double scale() { return 256 * Math.pow(2, zoom); }

	public synchronized SKScreenPoint coordinateToPoint(SKCoordinate c) {
		double s = scale();
		return new SKScreenPoint((float) (getWidth() / 2.0 + (mercatorX(c.getLongitude()) - centerX) * s),
				(float) (getHeight() / 2.0 + (mercatorY(c.getLatitude()) - centerY) * s));
	}

	public synchronized SKCoordinate pointToCoordinate(SKScreenPoint p) {
		double s = scale();
		return coordinate(centerX + (p.getX() - getWidth() / 2.0) / s, centerY + (p.getY() - getHeight() / 2.0) / s);
	}

	public synchronized SKCoordinate getMapCenter() { return coordinate(centerX, centerY); }

	public synchronized void centerMapOnPosition(SKCoordinate c) {
		centerX = mercatorX(c.getLongitude());
		centerY = mercatorY(c.getLatitude());
	}

	/**
	 * This moves the map at once and ignores durationMillis, where the SDK animates the move over
	 * that time.
	 */
	public void centerMapOnPositionSmooth(SKCoordinate c, int durationMillis) { centerMapOnPosition(c); }

	public synchronized void fitBoundingBox(SKBoundingBox box, int paddingX, int paddingY) {
		double x1 = mercatorX(box.getTopLeftLongitude()), x2 = mercatorX(box.getBottomRightLongitude());
		double y1 = mercatorY(box.getTopLeftLatitude()), y2 = mercatorY(box.getBottomRightLatitude());
		centerX = (x1 + x2) / 2;
		centerY = (y1 + y2) / 2;
		double f = Math.min((getWidth() - 2 * paddingX) / Math.abs(x2 - x1), (getHeight() - 2 * paddingY) / Math.abs(y2 - y1)) / 256;
		if (f > 0 && !Double.isInfinite(f)) zoom = (float) (Math.log(f) / Math.log(2));
	}

	public synchronized void zoomInAt(SKScreenPoint p) {
		double s = scale();
		centerX += (p.getX() - getWidth() / 2.0) / s / 2;
		centerY += (p.getY() - getHeight() / 2.0) / s / 2;
		zoom += 1;
	}

	public synchronized void setZoom(float zoom) { this.zoom = zoom; }

	public synchronized float getZoomLevel() { return zoom; }

	public synchronized float getMapBearing() { return bearing; }

	/**
	 * The angle is only stored: coordinateToPoint and pointToCoordinate ignore it, while the SDK
	 * turns the map.
	 */
	public synchronized void rotateMapWithAngle(float angle) { bearing = angle; }

	public synchronized void rotateTheMapToNorth() { bearing = 0; }

	/** Draws nothing, so the position is not kept. */
	public void reportNewGPSPosition(SKPosition position) {}

	public SKMapSettings getMapSettings() { return mapSettings; }

	public synchronized void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
		annotations.put(annotation.getUniqueID(), annotation);
	}

	public synchronized void deleteAnnotation(int id) { annotations.remove(id); }

	/** Overlays are drawn only, so each just gets its id. */
	private synchronized int addOverlay() { return nextOverlayId++; }

	public int addPolyline(SKPolyline polyline) { return addOverlay(); }

	public int addPolygon(SKPolygon polygon) { return addOverlay(); }

	public int addCircle(SKCircle circle) { return addOverlay(); }

	/**
	 * This does nothing because no overlay is kept, whereas the SDK removes the overlay with that
	 * id from the map.
	 */
	public void clearOverlay(int id) {}

	public void clearAllOverlays() {}

	public void requestRender() {}
}
