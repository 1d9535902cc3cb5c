/*
 * Draws and manages route, marker, point-of-interest and boundary overlays on one map surface
 * view, and steers its zoom during navigation. showRoute stores a CurrentRoute, places the end
 * marker and, when asked, the start marker, then splits the route into polylines by point type and
 * records their overlay ids so clearRouteOverlay can remove them. A worker thread finds a zoom
 * level at which about 100 m around a position fills half the view height, then posts a runnable
 * that steps the map toward that level on the handler's thread. The fields ideallyZoomLvl,
 * zoomDelay and zoomIn are written by that worker thread and read by the stepping runnable.
 */
package org.tallemex.skobbler;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCircle;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolygon;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.util.SKComputingDistance;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.PointWithType;
import org.tallemex.util.Geom;
import org.bikenatureguide.R;

/**
 * Each instance is bound to the single map view given to its constructor and keeps the overlay ids
 * it created so it can clear or replace them later.
 */
public class SKMapsOperation {

    public static final float MAX_ZOOM_CHANGE = 0.5f;
    public static final int MAX_MAP_PAN_IN_PIXELS = 200;

    /**
     * Fixed negative annotation ids for the route markers; getAnnotation anchors any negative id
     * at the full icon height instead of half of it.
     */
    public static final int START_MARKER_ID = -1;
    public static final int END_MARKER_ID = -2;
    public static final int CURRENT_POSITION_MARKER_ID = -3;

    private static final int MARKER_MINIMUM_ZOOM_LVL = 5;
    public static final int POI_MINIMUM_ZOOM_LVL = 15;
    private static final float ZOOM_STEP = 0.5f;

    private static final String TAG = SKMapsOperation.class.getSimpleName();
    /**
     * Colours are RGBA floats in 0..1; the tunnel colour is the route colour at half its alpha
     * (0.5 vs 0.25), and both outline colours have alpha 0, so they draw nothing.
     */
    private static final float[] BCG_ROUTE_COLOR = new float[] { 0x20 / 255f, 0x0B / 255f,
            0xE8 / 255f, 0.5f };
    private static final float[] BCG_ROUTE_OUTLINE_COLOR = new float[] { 0x00 / 255f, 0x00 / 255f,
            0x00 / 255f, 0.0f };
    private static final float[] BCG_TUNNEL_COLOR = new float[] { 0x20 / 255f, 0x0B / 255f,
            0xE8 / 255f, 0.25f };
    private static final float[] BCG_TUNNEL_OUTLINE_COLOR = new float[] { 0x00 / 255f, 0x00 / 255f,
            0x00 / 255f, 0.0f };

    private SKMapSurfaceView mapView;
    private CurrentRoute currentRoute;
    private int cityBoundsOverlayId;
    /**
     * Progress along the route, passed to CurrentRoute to choose which points are still drawn;
     * showRoute resets it to 0.
     */
    private double positionOnRoute;
    private IdeallyNavigationZoomCalculationThread ideallyZoomCalculation;
    /**
     * Target zoom found by the worker thread; 0 means none is computed yet, and the thread only
     * searches for a new level in that case.
     */
    private float ideallyZoomLvl;
    private List<Integer> routeOverlayIds = new ArrayList<Integer>();
    private Handler smoothZoomHandler = new Handler();
    private boolean startMarkerSet;
    private boolean endMarkerSet;
    /**
     * 0 means no zoom level has been seen yet; zoomChangedToMuch relies on this to skip its first
     * comparison.
     */
    private float lastZoomLevel;
    private boolean zoomIn;
    private int zoomDelay;
    /**
     * -1 means no overlay is on the map; any other value is the id to clear before drawing a
     * replacement.
     */
    private int debugCircleOverlayId = -1;
    private int heightProfileMarkerId = -1;
    private ImageView startMarkerIcon;
    private ImageView endMarkerIcon;
    private Context context;
    private List<PoiModel> poiList;
    /**
     * Runs on its own thread from populatePois and reads poiList as set just before the start;
     * categories with no icon (id 0) are skipped. Coordinates are stored as degrees times 1e7, so
     * a lat of 525200000 becomes 52.52.
     */
    private Runnable showPoi = new Runnable() {
        @Override
        public void run() {
            for (PoiModel poiModel : poiList) {
                int iconId = BCGApp.getPoiCategoryIconId(poiModel.category_id);
                if (iconId != 0) {
                    mapView.addAnnotation(getAnnotation(poiModel.id, POI_MINIMUM_ZOOM_LVL, iconId,
                            new SKCoordinate(poiModel.lon / 1e7, poiModel.lat / 1e7)),
                            SKAnimationSettings.ANIMATION_NONE);
                }
            }
        }
    };
    private Runnable smoothZoom = new Runnable() {
        public void run() {
            // Steps of ZOOM_STEP towards the target continue until the map is within one zoom
            // level of it. Then the callback is removed and stepping stops.
            if (Math.abs(mapView.getZoomLevel() - ideallyZoomLvl) > 1) {
                // Example: zoom 14 and target 17 give steps to 14.5, 15, 15.5 and 16; at 16 the
                // gap is exactly 1, so stepping stops one level short of the target.
                mapView.setZoom(mapView.getZoomLevel() < ideallyZoomLvl ? mapView.getZoomLevel()
                        + ZOOM_STEP : mapView.getZoomLevel() - ZOOM_STEP);
                Log.d(TAG, "Zoooooooooming");
                smoothZoomHandler.postDelayed(smoothZoom, zoomDelay);
            } else {
                smoothZoomHandler.removeCallbacks(smoothZoom);
                Log.d(TAG, "Zoom stop");
            }
        }
    };

    /**
     * The marker views are inflated once here and reused every time a start or end marker is set.
     */
    public SKMapsOperation(SKMapSurfaceView mapView) {
        this.mapView = mapView;

        context = BCGApp.getInstance();
        View v = LayoutInflater.from(context).inflate(R.layout.skmarker_view_container, null);

        this.startMarkerIcon = (ImageView) v.findViewById(R.id.startMarker);
        this.endMarkerIcon = (ImageView) v.findViewById(R.id.endMarker);
    }

    private void styleBikeRoute(SKPolyline route) {
        route.setColor(BCG_ROUTE_COLOR);
        route.setOutlineColor(BCG_ROUTE_OUTLINE_COLOR);

        // Line width is 7 dp in pixels clamped to 5..20; for example, 21 px on a dense screen
        // becomes 20.
        int lineSize = BCGApp.dpToPixel(context, 7);
        if (lineSize < 5) {
            lineSize = 5;
        }
        if (lineSize > 20) {
            lineSize = 20;
        }
        route.setLineSize(lineSize);
    }

    private void styleFootRoute(SKPolyline route) {
        route.setColor(BCG_ROUTE_OUTLINE_COLOR);
        route.setOutlineColor(BCG_ROUTE_COLOR);

        // A foot segment draws a fixed 15 px line in the transparent colour and shows the route
        // colour only in the outline. That outline is dotted: with an outline of 20, 10 px are
        // drawn and 5 skipped.
        int outlineSize = Math.max(5, Math.min(BCGApp.dpToPixel(context, 7), 20));
        route.setLineSize(15);
        route.setOutlineSize(outlineSize);
        route.setOutlineDottedPixelsSolid(outlineSize / 2);
        route.setOutlineDottedPixelsSkip(outlineSize / 4);
    }

    private void styleTunnelRoute(SKPolyline route) {
        route.setColor(BCG_TUNNEL_COLOR);
        route.setOutlineColor(BCG_TUNNEL_OUTLINE_COLOR);

        int lineSize = BCGApp.dpToPixel(context, 7);
        if (lineSize < 5) {
            lineSize = 5;
        }
        if (lineSize > 20) {
            lineSize = 20;
        }
        route.setLineSize(lineSize);
    }

    private enum PointDrawType {
        BIKE, FOOT, TUNNEL
    }

    /**
     * Foot takes priority over tunnel, so a point that is both is drawn as foot; anything else is
     * drawn as bike.
     */
    private PointDrawType getPointType(PointWithType p) {
        return PointWithType.isFoot(p.second) ? PointDrawType.FOOT :
                PointWithType.isTunnel(p.second) ? PointDrawType.TUNNEL :
                        PointDrawType.BIKE;
    }

    /**
     * Builds one polyline per run of points with the same draw type. Example: points B1, B2, F1
     * after the first point P give the overlays [P, B1, B2] and [B2, F1]. If no points remain, no
     * overlay is added.
     */
    private void showRoutes() {
        List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();
        PointWithType lastPoint = currentRoute.getFirstPoint(positionOnRoute);
        PointDrawType lastType = null;
        nodes.add(Geom.toSKCoordinate(lastPoint.first));
        for (PointWithType point : currentRoute.getRemainingPoints(positionOnRoute)) {
            PointDrawType pointType = getPointType(point);
            if (lastType != null && lastType != pointType) {
                // break the line segments at type boundaries
                addRouteOverlay(lastType, nodes);
                nodes = new ArrayList<SKCoordinate>();
                // Starting the new run with the previous point keeps consecutive overlays joined,
                // with no gap where the type changes.
                nodes.add(Geom.toSKCoordinate(lastPoint.first));
            }
            nodes.add(Geom.toSKCoordinate(point.first));
            lastPoint = point;
            lastType = pointType;
        }
        if (lastType != null) {
            addRouteOverlay(lastType, nodes);
        }
    }

    private void addRouteOverlay(final PointDrawType type, final List<SKCoordinate> nodes) {
        SKPolyline route = new SKPolyline();
        route.setNodes(nodes);
        switch (type) {
            case BIKE:
                styleBikeRoute(route);
                break;
            case FOOT:
                styleFootRoute(route);
                break;
            case TUNNEL:
                styleTunnelRoute(route);
                break;
        }
        // Every id is recorded so clearRouteOverlay can remove all segments later; without it the
        // polylines would stay on the map.
        int id = mapView.addPolyline(route);
        getRouteOverlayIds().add(id);
    }

    /**
     * Removes the current route overlay ids from the mapView
     */
    public void clearRouteOverlay() {
        for (int id : getRouteOverlayIds()) {
            mapView.clearOverlay(id);
        }
        // The list is emptied after clearing, so a second call clears nothing again.
        getRouteOverlayIds().clear();
    }

    public List<Integer> getRouteOverlayIds() {
        return routeOverlayIds;
    }

    /**
     * Each call creates and starts a new worker thread and replaces the reference, so
     * abortZoomThread and joinZoomThreadWithException only reach the newest thread.
     */
    public void setIdeallyNavigationZoomOnPosition(final GeoPoint position) {
        this.ideallyZoomCalculation = new IdeallyNavigationZoomCalculationThread();
        ideallyZoomCalculation.setPosition(Geom.toSKCoordinate(position));
        ideallyZoomCalculation.start();
    }

    public void zoomToRouteOverview() {
        Geom.Bounds routeBounds = currentRoute.getRouteBounds();

        // The box is given as top-left (max lat, min lon) and then bottom-right (min lat, max
        // lon). Values are degrees times 1e7.
        SKBoundingBox tempBox = new SKBoundingBox(routeBounds.max_lat / 1e7,
                routeBounds.min_lon / 1e7,
                routeBounds.min_lat / 1e7,
                routeBounds.max_lon / 1e7
        );
        // The two dp values are converted to pixels on each call so the padding scales with screen
        // density.
        mapView.fitBoundingBox(tempBox, BCGApp.dpToPixel(context, 10),
                BCGApp.dpToPixel(context, 20));
    }

    /**
     * The box spans only the two points, so if they are equal it has zero size.
     */
    public void zoomToPointsOverview(GeoPoint startPoint, GeoPoint endPoint) {
        Geom.Bounds bounds = new Geom.Bounds();
        bounds.consider(startPoint.lat, startPoint.lon);
        bounds.consider(endPoint.lat, endPoint.lon);

        SKBoundingBox tempBox = new SKBoundingBox(bounds.max_lat / 1e7,
                bounds.min_lon / 1e7,
                bounds.min_lat / 1e7,
                bounds.max_lon / 1e7
        );

        mapView.fitBoundingBox(tempBox, BCGApp.dpToPixel(context, 10),
                BCGApp.dpToPixel(context, 20));
    }

    /**
     * Waits for any running zoom calculation first, so the worker thread does not read the map
     * while the route state is replaced. The route overlay is not cleared here; callers use
     * clearRouteOverlay first to avoid stacking old segments.
     */
    public void showRoute(List<PointWithType> route, boolean showStartMarker) {
        joinZoomThreadWithException();
        positionOnRoute = 0;
        currentRoute = new CurrentRoute(route);

        if (showStartMarker) {
            setStartMarker(currentRoute.getStartPoint());
        }
        setEndMarker(currentRoute.getEndPoint());

        showRoutes();
    }

    /**
     * Only stores the value; nothing is redrawn until showRoutes runs again.
     */
    public void updateRoute(double positionOnRoute) {
        if (this.positionOnRoute != positionOnRoute) {
            this.positionOnRoute = positionOnRoute;
        }
    }

    /**
     * The database query runs on the calling thread; only adding the annotations is moved to a
     * background thread.
     */
    public void populatePois(City city, long[] poiIds) {
        poiList = BCGApp.getDBWrapper().getPois(city, poiIds,
                DBWrapper.PoiCategoryType.TOURISTIC);

        new Thread(showPoi, "PopulatePOIThread").start();
    }

    public double getPositionOnRoute() {
        return positionOnRoute;
    }

    /**
     * Replaces any earlier debug circle, so at most one is on the map at a time.
     */
    public void drawDebugCircle(SKCoordinate center) {
        if (debugCircleOverlayId > -1) {
            mapView.clearOverlay(debugCircleOverlayId);
        }

        SKCircle circleMask;

        circleMask = new SKCircle();
        // circle is composed of 150 points
        circleMask.setMaskedObjectScale(1.3f);
        circleMask.setColor(new float[]{1.0f, 0.0f, 0.0f, 1.0f});
        circleMask.setOutlineColor(new float[]{0.0f, 0.0f, 0.0f, 1.0f});
        circleMask.setOutlineSize(3);
        circleMask.setCircleCenter(center);
        circleMask.setRadius(40);
        circleMask.setOutlineDottedPixelsSkip(6);
        circleMask.setOutlineDottedPixelsSolid(10);
        circleMask.setNumberOfPoints(150);


        debugCircleOverlayId = mapView.addCircle(circleMask);
    }

    /**
     * Checks if the new zoom level is to much changed from the last zoom level to be normal and
     * returns true or false depending on that
     *
     * @param newZoomLevel
     *            new zoom level
     * @return true if the zoom level changed by more than MAX_ZOOM_CHANGE
     */
    public boolean zoomChangedToMuch(final float newZoomLevel) {

        // on the first call there is no previous zoom level to compare with
        if (lastZoomLevel == 0.0f) {
            // Example: last 14.0 and new 14.7 give a change of 0.7 > 0.5, so the result is true;
            // the new level is stored either way.
            lastZoomLevel = newZoomLevel;
        }

        boolean isEnough = Math.abs(lastZoomLevel - newZoomLevel) > MAX_ZOOM_CHANGE;

        lastZoomLevel = newZoomLevel;

        return isEnough;

    }

    /**
     * Checks whether the map is moved to much
     *
     * @param panStartPoint
     * @param panFinishPoint
     * @return true if the pan distance exceeds MAX_MAP_PAN_IN_PIXELS
     */
    public boolean panToMuch(SKScreenPoint panStartPoint, SKScreenPoint panFinishPoint) {
        // Straight-line screen distance: a pan from (0,0) to (150,150) is about 212 px, which
        // exceeds 200.
        return Geom.getCartesianCoordinateDistance(
                panStartPoint.getX(), panStartPoint.getY(),
                panFinishPoint.getX(), panFinishPoint.getY()) > MAX_MAP_PAN_IN_PIXELS;
    }

    /**
     * Builds the annotation from the inflated view, places it at the position and adds it again
     * under START_MARKER_ID, then forces a render so it shows at once.
     */
    public void setStartMarker(GeoPoint position) {
        SKAnnotation annotaion = getAnnotationFromView(START_MARKER_ID,
                MARKER_MINIMUM_ZOOM_LVL, startMarkerIcon, true);

        annotaion.setLocation(Geom.toSKCoordinate(position));
        mapView.addAnnotation(annotaion, SKAnimationSettings.ANIMATION_NONE);
        mapView.requestRender();

        startMarkerSet = true;
    }

    public void setEndMarker(GeoPoint position) {
        SKAnnotation annotaion = getAnnotationFromView(END_MARKER_ID, MARKER_MINIMUM_ZOOM_LVL,
                endMarkerIcon, true);
        annotaion.setLocation(Geom.toSKCoordinate(position));
        mapView.addAnnotation(annotaion, SKAnimationSettings.ANIMATION_NONE);
        endMarkerSet = true;
        mapView.requestRender();
    }

    public void removeStartMarker() {
        mapView.deleteAnnotation(START_MARKER_ID);
        startMarkerSet = false;
    }

    public void removeEndMarker() {
        mapView.deleteAnnotation(END_MARKER_ID);
        endMarkerSet = false;
    }

    public boolean isStartMarkerSet() {
        return startMarkerSet;
    }

    public boolean isEndMarkerSet() {
        return endMarkerSet;
    }

    /**
     * Uses the precise polygon list if the database has one and otherwise falls back to the
     * rectangular bounds. With several polygons, only the last id stays in cityBoundsOverlayId.
     */
    public void drawCityBounds(City city) {
        List<List<SKCoordinate>> cityBounds = BCGApp.getDBWrapper().getPreciseCityGeoBounds(city);
        if (cityBounds == null) {
            drawCityPolygon(parseRectFToList(BCGApp.getDBWrapper().getCityGeoBounds(city)));
        } else {
            for (List<SKCoordinate> cityBoundPoints : cityBounds) {
                drawCityPolygon(cityBoundPoints);
            }
        }
    }

    public int getCityBoundsOverlayId() {
        return cityBoundsOverlayId;
    }

    /**
     * Sends an interrupt only; the search loop in run has no interrupt check.
     */
    public void abortZoomThread() {
        if (ideallyZoomCalculation != null) {
            ideallyZoomCalculation.interrupt();
        }
    }

    /**
     * Clears the previous marker first, then centres the map on the new point over 500 ms.
     */
    public void drawHeightProfileMarker(SKCoordinate coords) {
        removeHeightProfileMarker();
        SKCircle circleMask = new SKCircle();

        circleMask.setColor(new float[]{1.0f, 0.0f, 0.0f, 0.6f});
        circleMask.setOutlineColor(new float[]{0.2f, 0.0f, 0.0f, 0.2f});
        circleMask.setOutlineSize(2);
        circleMask.setCircleCenter(coords);
        circleMask.setRadius(150);
        circleMask.setNumberOfPoints(12);

        heightProfileMarkerId = mapView.addCircle(circleMask);
        mapView.centerMapOnPositionSmooth(coords, 500);
    }

    public void removeHeightProfileMarker() {
        if (heightProfileMarkerId > -1) {
            mapView.clearOverlay(heightProfileMarkerId);
        }
        // Reset even when nothing was drawn, so the -1 sentinel always means no marker.
        heightProfileMarkerId = -1;
    }

    /**
     * A null list, for example from parseRectFToList with no bounds, draws nothing and leaves
     * cityBoundsOverlayId unchanged.
     */
    private void drawCityPolygon(List<SKCoordinate> nodes) {
        if (nodes != null) {
            SKPolygon boarder = new SKPolygon();
            boarder.setNodes(nodes);
            boarder.setOutlineSize(5);
            boarder.setMaskedObjectScale(0.0f);
            boarder.setOutlineColor(new float[]{0.4f, 0.4f, 0.4f, 1.0f});
            boarder.setColor(new float[]{0.0f, 0.0f, 0.0f, 0.7f});

            cityBoundsOverlayId = mapView.addPolygon(boarder);
        }
    }

    /**
     * The annotation is added to the map and then deleted again by its id before the offset is
     * set. Callers then set a location and add it once more, so only that later add stays on the
     * map.
     */
    private SKAnnotation getAnnotationFromView(int id, int minZoomLvl, View view,
            boolean pinToBottom) {
        SKAnnotation annotation = new SKAnnotation();
        SKAnnotationView annotationView = new SKAnnotationView();
        annotationView.setView(view);
        annotation.setAnnotationView(annotationView);
        annotation.setUniqueID(id);

        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
        mapView.deleteAnnotation(id);

        if (pinToBottom) {
            // The offset is half the view height as measured after the add and delete above; a
            // height of 0 gives no offset.
            annotation.setOffset(new SKScreenPoint(0, view.getHeight() / 2));
        }
        annotation.setMininumZoomLevel(minZoomLvl);
        return annotation;
    }

    /**
     * Icon sizes are rounded to powers of two before use; the view is sized to those values and
     * the anchor is derived from them.
     */
    private SKAnnotation getAnnotation(int id, int minZoomLvl, int resourceId,
            SKCoordinate position) {
        SKAnnotation annotation = new SKAnnotation();
        SKAnnotationView annotationImageView = new SKAnnotationView();
        Drawable drawable = context.getResources().getDrawable(resourceId);
        int poiWidth = drawable.getIntrinsicWidth();
        int poiHeight = drawable.getIntrinsicHeight();
        poiWidth = getNearestPowerOfTwoForPoor(poiWidth);
        poiHeight = getNearestPowerOfTwoForPoor(poiHeight);

        annotation.setUniqueID(id);
        annotation.setMininumZoomLevel(minZoomLvl);
        annotation.setAnnotationType(64);
        annotation.setLocation(position);
        // Horizontally anchored at half the width. Negative ids are anchored at the full height,
        // others at half: a 32 px tall icon gets 32 for a marker and 16 for a point of interest.
        annotation.setOffset(new SKScreenPoint(poiWidth / 2, id < 0 ? poiHeight : poiHeight / 2));
        annotationImageView.setDrawableResourceId(resourceId);
        annotationImageView.setHeight(poiHeight);
        annotationImageView.setWidth(poiWidth);
        annotation.setAnnotationView(annotationImageView);

        return annotation;
    }

    /**
     * Returns null for null input, which drawCityPolygon then skips. Otherwise returns five
     * points, the last repeating the first, with left/right as the first coordinate argument and
     * bottom/top as the second.
     */
    private List<SKCoordinate> parseRectFToList(RectF cityGeoBounds) {
        ArrayList<SKCoordinate> points;
        if (cityGeoBounds == null) {
            points = null;
        } else {
            points = new ArrayList<SKCoordinate>();
            // close the rectangle
            points.add(new SKCoordinate(cityGeoBounds.left, cityGeoBounds.bottom));
            points.add(new SKCoordinate(cityGeoBounds.right, cityGeoBounds.bottom));
            points.add(new SKCoordinate(cityGeoBounds.right, cityGeoBounds.top));
            points.add(new SKCoordinate(cityGeoBounds.left, cityGeoBounds.top));
            points.add(new SKCoordinate(cityGeoBounds.left, cityGeoBounds.bottom));
        }
        return points;
    }

    /**
     * Converts each point in order through Geom.toSKCoordinate; an empty array gives an empty
     * list.
     */
    private ArrayList<SKCoordinate> getSKCoordinatesListFromArray(GeoPoint[] libroutingRoute) {
        ArrayList<SKCoordinate> routeOverlayPoints = new ArrayList<SKCoordinate>();

        for (GeoPoint point : libroutingRoute) {
            routeOverlayPoints.add(Geom.toSKCoordinate(point));
        }
        return routeOverlayPoints;
    }

    /**
     * Asks the map library for a box around the point; the distance passed by callers is
     * MIN_WIDTH_IN_METERS.
     */
    private SKBoundingBox getBoundingBoxAtCurrentPosition(double desiredDistance,
            SKCoordinate position) {

        return SKComputingDistance.getBoundingBoxForPointAndRadius(
                position.getLatitude(), position.getLongitude(), desiredDistance);
    }

    /**
     * Returns a power of two near the input, rounding up only when the input is past the midpoint
     * of the power-of-two gap below it. Traces: 20 gives 16, because the loop stops at 16 with 16
     * < 20 - 4 false; 28 gives 32; 0 gives 0.
     */
    private int getNearestPowerOfTwoForPoor(int number) {
        int closestNumber = 0;
        int pow = 0, lastClosestNumber = 0;

        // The bar lowers by half the previous power: at 16, with 8 before it, the loop continues
        // only while 16 < number - 4.
        while (closestNumber < number - (lastClosestNumber / 2)) {
            lastClosestNumber = closestNumber;
            closestNumber = (int) Math.pow(2, pow++);
        }

        return closestNumber;
    }

    /**
     * Searches by really changing the map zoom in steps of 0.3, then restores the original zoom
     * and hands the target to smoothZoom.
     */
    private class IdeallyNavigationZoomCalculationThread extends Thread {

        private static final int MIN_WIDTH_IN_METERS = 100;
        private static final int MAX_DELAY_FOR_IDEALLY_ZOOM_IN_MS = 400;

        private static final float MAX_ZOOM_LVL = 18.8f;
        private static final float ZOOM_CALCULATION_STEP = 0.3f;

        private SKCoordinate position;

        public void setPosition(SKCoordinate position) {
            this.position = position;
        }

        @Override
        public void run() {
            // The goal is for the 100 m neighbourhood to span half the view height in pixels.
            int maxHeigthPixel = mapView.getHeight() / 2;
            // When a target already exists, the search is skipped and the stepping starts again
            // toward the old target.
            if (ideallyZoomLvl == 0) {

                ideallyZoomLvl = mapView.getZoomLevel();
                SKBoundingBox tempBoundingBox = getBoundingBoxAtCurrentPosition(MIN_WIDTH_IN_METERS,
                        position);
                SKScreenPoint screenPosition = mapView.coordinateToPoint(position);
                SKScreenPoint lastVisiblePoint = mapView.coordinateToPoint(new SKCoordinate(
                        tempBoundingBox.getTopLeftLongitude(), tempBoundingBox.getTopLeftLatitude()));
                // Dividing the diagonal pixel distance from the centre to a box corner by sqrt(2)
                // gives one side's extent: a diagonal of 283 px means about 200 px.
                double currentHeight = Geom.getCartesianCoordinateDistance(screenPosition.getX(),
                        screenPosition.getY(), lastVisiblePoint.getX(), lastVisiblePoint.getY())
                        / Math.sqrt(2);

                float lastZoom = mapView.getZoomLevel();

                zoomIn = currentHeight < maxHeigthPixel ? true : false;
                // The direction is fixed before the loop, so it stops on the first step that
                // crosses the half-height mark. The screen position of the centre is not
                // recomputed inside the loop.
                while (zoomIn ? currentHeight < maxHeigthPixel : currentHeight > maxHeigthPixel) {
                    ideallyZoomLvl = zoomIn ? mapView.getZoomLevel() + ZOOM_CALCULATION_STEP
                            : mapView.getZoomLevel() - ZOOM_CALCULATION_STEP;
                    mapView.setZoom(ideallyZoomLvl);
                    tempBoundingBox = getBoundingBoxAtCurrentPosition(MIN_WIDTH_IN_METERS, position);
                    lastVisiblePoint = mapView.coordinateToPoint(new SKCoordinate(tempBoundingBox
                            .getBottomRightLongitude(), tempBoundingBox.getBottomRightLatitude()));
                    currentHeight = Geom.getCartesianCoordinateDistance(screenPosition.getX(),
                            screenPosition.getY(), lastVisiblePoint.getX(), lastVisiblePoint.getY())
                            / Math.sqrt(2);
                }

                // dont switch the view too close
                ideallyZoomLvl = ideallyZoomLvl >= MAX_ZOOM_LVL ? MAX_ZOOM_LVL : ideallyZoomLvl;

                // Puts back the zoom from before the search so that smoothZoom, not the search,
                // moves the visible map.
                mapView.setZoom(lastZoom);

                setZoomDelay();

                // The post goes to the handler made when this object was built, so smoothZoom runs
                // on that thread's looper.
                smoothZoomHandler.post(smoothZoom);
            } else {
                // Reuses the stored target; only the step delay is recomputed from the current
                // zoom.
                setZoomDelay();
                smoothZoomHandler.post(smoothZoom);
            }
        }

        private void setZoomDelay() {
            float zoomDiff = Math.abs(ideallyZoomLvl - mapView.getZoomLevel());

            // The delay is 200 ms divided by the remaining zoom difference: a gap of 2 gives 100
            // ms per step and a gap of 0.5 gives 400 ms.
            zoomDelay = (int) ((MAX_DELAY_FOR_IDEALLY_ZOOM_IN_MS / 2) / zoomDiff);
        }

    }

    /**
     * Blocks the caller until the worker thread ends. If the wait is interrupted, the stack trace
     * is printed and execution continues without waiting further.
     */
    private void joinZoomThreadWithException() {
        if (ideallyZoomCalculation != null) {
            try {
                Log.d(TAG, "Waiting for zoom thread to finish");
                ideallyZoomCalculation.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Zoom Thread finished");
        }
    }

}
