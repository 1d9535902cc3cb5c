package org.tallemex.skobbler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;

import java.util.Iterator;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.PoiDetailActivity;
import org.tallemex.data.DBWrapper;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;

/**
 * Helps manage the SKMapSurfaceView.
 * This takes the place of a subclass for details but also must track things like double-taps and actions.
 */
public class SKMapHelper implements SKMapSurfaceListener {

    private static final String TAG = SKMapHelper.class.getSimpleName();

    // Messages to the UI thread.
    private static final int MESSAGE_SURFACE_CREATED_ID        = 1;
    private static final int MESSAGE_SINGLE_TAP_ID             = 2;
    private static final int MESSAGE_MAP_PROJECTION_CHANGED_ID = 3;

    // Helpful member variables.
    private SKMapHelperListener listener;
    private SKMapsOperation skOperation;
    private SKScreenPoint tapDownPoint;

    private List<PoiModel> poiList;
    private boolean panAction;

    // Context information.
    private SKMapSurfaceView mapView;
    private City city;
    private Context context;

    /**
     * Handle communication from the map thread to the main thread.
     */
    private Handler uiThreadHandler = new Handler() {
        // Runs on the looper of the thread that built this helper, so construct it on the UI
        // thread for the listener to be called there.
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case MESSAGE_SURFACE_CREATED_ID:
                    listener.onSurfaceCreated();
                    break;

                case MESSAGE_SINGLE_TAP_ID:
                    listener.onMapSingleTap((SKScreenPoint) msg.obj);
                    break;

                case MESSAGE_MAP_PROJECTION_CHANGED_ID:
                    listener.onMapProjectionChanged();
                    break;
            }

            super.handleMessage(msg);
        }
    };


    public SKMapHelper(Context context, SKMapSurfaceView mapView, City city, SKMapsOperation skOperation){
        this.mapView = mapView;
        mapView.setMapSurfaceListener(this);
        // Events handled before setSKMapHelperListener reach this no-op listener instead of null.
        createDefaultListener();

        this.city = city;
        this.context = context;
        // Loaded once here. Annotation taps are matched only against this list.
        poiList = BCGApp.getDBWrapper().getPois(city, null, DBWrapper.PoiCategoryType.TOURISTIC);

        this.skOperation = skOperation;
    }


    /**
     * Sets the listener for the map.
     * @param listener
     */
    public void setSKMapHelperListener(SKMapHelperListener listener){
        // Must not be null: the handlers call the listener without checking.
        this.listener = listener;
    }


    // Interfaces.

    @Override
    public void onActionPan() {
        // Only marks that a pan happened. The distance check waits for the finger-up event.
        panAction = true;
    }


    @Override
    public void onActionZoom() {
        // Only zoom changes that the operation judges large enough notify the listener.
        if(skOperation.zoomChangedToMuch(mapView.getZoomLevel())){
            uiThreadHandler.sendEmptyMessage(MESSAGE_MAP_PROJECTION_CHANGED_ID);
        }
    }


    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        Log.d(TAG, "Poi Id = " + annotation.getUniqueID());

        // Every annotation tap is reported as a single tap at its screen position, even when no
        // detail page follows.
        onSingleTap(mapView.coordinateToPoint(annotation.getLocation()));

        // Negative IDs, and any zoom level of 15 or below, open no detail page.
        if(annotation.getUniqueID() < 0 || mapView.getZoomLevel() <= SKMapsOperation.POI_MINIMUM_ZOOM_LVL){
            return;
        }

        // Open the details of the matching touristic POI.
        for(PoiModel poiModel : poiList){
            // The first POI with a matching id wins.
            if(annotation.getUniqueID() == poiModel.id){
                Intent i = PoiDetailActivity.prepareIntent(context, city, poiModel);
                context.startActivity(i);
                return;
            }
        }
    }


    @Override
    public void onCompassSelected() {}


    @Override
    public void onCurrentPositionSelected() {}


    @Override
    public void onCustomPOISelected(SKMapCustomPOI customPOI) {
        Log.d(TAG, "Poi Id = " + customPOI.getUniqueID());
        onSingleTap(mapView.coordinateToPoint(customPOI.getLocation()));
    }


    @Override
    public void onDoubleTap(SKScreenPoint tappedPoint) {
        mapView.zoomInAt(tappedPoint);
    }


    @Override
    public void onInternationalisationCalled (int code) {}


    @Override
    /**
     * Doesn't do anything.
     */
    public void onInternetConnectionNeeded() {}


    @Override
    public void onLongPress(SKScreenPoint pointOnScreen) {
        // Unlike the other events, this goes to the listener directly on the calling thread, not
        // through the handler.
        listener.onMapLongPress(pointOnScreen);
    }


    @Override
    public void onMapActionDown(SKScreenPoint point) {
        // Kept for the pan-distance check on finger-up and as the tap point for POI and object
        // selection.
        tapDownPoint = point;
        Log.d(TAG, "Pointer down on :" + point.getX() + ", " + point.getY());
    }


    @Override
    public void onMapActionUp(SKScreenPoint point) {
        // If the pan was too short, panAction stays set, so the check repeats on later finger-ups
        // until one passes.
        if (panAction && skOperation.panToMuch(tapDownPoint, point)) {
            uiThreadHandler.sendEmptyMessage(MESSAGE_MAP_PROJECTION_CHANGED_ID);
            panAction = false;
        }
    }


    @Override
    public void onMapPOISelected(SKMapPOI poi) {
        Log.d(TAG, "Poi Id = " + poi.getName());
        // Reports the touch-down point, not the POI's own location.
        onSingleTap(tapDownPoint);
    }


    @Override
    /**
     * We don't do anything here.
     */
    public void onMapRegionChangeEnded(SKCoordinateRegion region){}


    @Override
    /**
     * We don't do anything here.
     */
    public void onMapRegionChangeStarted(SKCoordinateRegion region){}


    @Override
    /**
     * We don't do anything here.
     */
    public void onMapRegionChanged(SKCoordinateRegion region){}


    @Override
    /**
     * Treats a selected object as a single tap at the last touch-down point.
     */
    public void onObjectSelected (int containerId) {
        Log.d(TAG, "Selected Object: " + containerId);
        onSingleTap(tapDownPoint);
    }


    @Override
    public void onOffportRequestCompleted(int requestId) {}


    @Override
    public void onPOIClusterSelected(SKPOICluster cluster) {}


    @Override
    public void onRotateMap() {}


    @Override
    public void onScreenOrientationChanged() {}


    @Override
    /** Handle a single tap on the map by forwarding it to the UI thread.
     * The tapped point is passed in the message's 'obj' field.
     */
    public void onSingleTap(SKScreenPoint point) {
        uiThreadHandler.sendMessage(Message.obtain(uiThreadHandler, MESSAGE_SINGLE_TAP_ID, point));
        Log.d(getClass().getSimpleName(), "Tapped On:" + point.getX() + ", " + point.getY());
    }


    @Override
    /** Notifies the listener on the UI thread that the map surface was created and is ready to be used.
     */
    public void onSurfaceCreated() {
        Log.d(getClass().getSimpleName(), "Map created");
        uiThreadHandler.sendEmptyMessage(MESSAGE_SURFACE_CREATED_ID);
    }


    /**
     * Creates a default listener.
     * This is to avoid having to check for null listener every time.
     */
    private void createDefaultListener(){
        listener = new SKMapHelperListener(){
            @Override
            public void onMapSingleTap(SKScreenPoint pointOnScreen){}

            @Override
            public void onMapLongPress(SKScreenPoint pointOnScreen){}

            @Override
            public void onSurfaceCreated(){}

            @Override
            public void onMapProjectionChanged(){}
        };
    }

}
