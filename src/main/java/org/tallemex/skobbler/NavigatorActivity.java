/*
 * Runs the bike navigation map screen. It binds to NavigationService and receives DisplayState
 * updates through the DisplayServiceListener callbacks, then mirrors them on an SKMaps surface
 * through SKMapsOperation, a top info bar, speed and remaining distance text, and an elevation
 * profile. Service callbacks write shared fields such as lastPosition, currentState and the mode
 * flags (inNavigationMode, navigationCompletedMode, centeredOnPosition, inCompassOrientationMode),
 * and the button handlers read them. Map calls go through the *Safe helpers, which do nothing
 * until onSurfaceCreated sets skSurfaceCreated and again after onPause clears it. The service is
 * bound in onCreate and onResume and unbound in onPause; a locked city turns the start button into
 * a purchase flow, and a presentation-mode automated driver feeds forced GPS positions along the
 * route.
 */
package org.tallemex.skobbler;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.positioner.SKPosition;

import java.util.Iterator;
import java.util.List;

import org.tallemex.BCGActivity;
import org.tallemex.BCGApp;
import org.tallemex.billing.Billing;
import org.tallemex.billing.GooglePlayBilling;
import org.tallemex.data.model.City;
import org.tallemex.gui.CityPurchaseListener;
import org.tallemex.gui.HeightProfileView;
import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.service.CrashedServiceInterface;
import org.tallemex.service.DisplayServiceInterface;
import org.tallemex.service.NavigationService;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.service.model.AudioOutput;
import org.tallemex.service.model.DisplayServiceListener;
import org.tallemex.util.App;
import org.tallemex.util.FormatUtil;
import org.tallemex.util.Geom;
import org.bikenatureguide.R;

/**
 * Acts as service connection, display listener, map helper listener and height-profile tap
 * listener at once, so every callback below lands on this one instance and shares its fields.
 */
public class NavigatorActivity extends BCGActivity implements ServiceConnection, DisplayServiceListener,
        SKMapHelperListener, HeightProfileView.TapListener {

    /**
     * Number of elevation samples requested from the service whenever updateHeightProfile fills or
     * reloads the profile view.
     */
    private static final int ELEVATION_PROFILE_CHUNKS = 320;
    /**
     * Tolerance between the map bearing and the incoming heading; orientationChanged rotates the
     * map only when the difference is larger than this, so small jitter does not cause a rotation.
     */
    private static final int MAX_MAP_ROTATION_DIFF = 2;

    /**
     * Thresholds for resuming follow mode on its own in displayStateChanged: the haversine
     * distance from startOfBrowseMode must reach MIN_NAVIGATION_MOVEMENT and currentSpeed must
     * reach MIN_NAVIGATION_SPEED.
     */
    private static int MIN_NAVIGATION_SPEED = 2;
    private static int MIN_NAVIGATION_MOVEMENT = 7;

    /**
     * True while the map follows the rider; changed through setInNavigationMode, which records
     * startOfBrowseMode when it turns false.
     */
    private boolean inNavigationMode = false;
    private DisplayServiceInterface display;
    private DisplayState currentState;
    private boolean gpsEnabled=false;
    /**
     * Becomes true on the first fix reported by the service; until then refreshNavigationState
     * treats lastPosition as unknown and shows a fetching-position or GPS-disabled message.
     */
    private boolean receivedFirstLocationMode = false;
    /**
     * Map center at the moment follow mode ended, used as the reference point for the auto-resume
     * distance check.
     */
    private GeoPoint startOfBrowseMode = new GeoPoint();
    /**
     * Set by navigationComplete and cleared by routeChanged; while true, state updates only move
     * the position marker, and startNavigation asks for a route back to the start.
     */
    private boolean navigationCompletedMode;
    private City city;
    private boolean storeAvailable;

    private TextView navigationBarText;
    private ProgressBar reroutingProgress;
    private Button navigationButton;
    private Button resumeButton;
    private TextView navigationBarInfoText;

    private TextView speed;
    private TextView remainingDistanceText;
    private ImageView navigationBarImage;
    private ImageView navigationCompassButton;
    private View navigationTopBar;
    /**
     * Guards setIdealNavigationZoom so the navigation zoom is applied once per follow session;
     * cancleNavigationFollowMode clears it so resuming zooms again.
     */
    private boolean setZoom;
    private CityPurchaseListener purchaseListener;
    private Billing billing;
    private ScreenDimmer dimmer;
    private Handler automatedDriverHandler;
    /**
     * Route points the automated driver walks along, copied from the service when the driver
     * starts.
     */
    private List<GeoPoint> automatedDriverRoute;
    private boolean automatedDriverStarted;
    private long[] filteredPoiList;
    private boolean showPoi;
    /**
     * Passed to showRoute when the route overlay is drawn.
     */
    private boolean userSetStart;

    private SKMapHelper skMapHelper;
    private SKMapsOperation skMapsOperation;
    private SKMapSurfaceView mapView;

    /**
     * Moves a simulated rider every MSEC_IN_TICK ms while the automated driver runs. On route it
     * reads the fractional route position, asks for the point METERS_PER_TICK or more ahead of it
     * and forces that position into the service. The runnable reposts itself until
     * stopAutomaticDriver clears the handler.
     */
    private Runnable automatedDriverTick = new Runnable() {

        private static final int METERS_PER_TICK = 7;
        private static final int MSEC_IN_TICK = 600;
        private double lastPositionOnRoute = 0;
        private double lastIncrement = 0;

        @Override
        public void run() {
            // Off route, the last reported position is sent again unchanged.
            GeoPoint newPosition = lastPosition;
            if (lastOnRoute) {
                double routePosition = skMapsOperation.getPositionOnRoute();

                // If the service has not moved the position since the last tick, the lookahead
                // grows by 7 m per tick (7, 14, 21, ...) from the same stale position; once the
                // position moves, the lookahead resets to 7 m from the new position.
                if (routePosition == lastPositionOnRoute) {
                    // For whatever reason we're not progressing on the route.
                    // We need to advance a little more to emulate movement.
                    lastIncrement += METERS_PER_TICK;
                } else {
                    // We've progressed.
                    lastIncrement = METERS_PER_TICK;
                    lastPositionOnRoute = routePosition;
                }

                newPosition = getAutomaticDriverPointAfterMeters(lastPositionOnRoute, lastIncrement);
            }
            if (newPosition != null) {
                display.forceGPSPosition(newPosition);
            }

            automatedDriverHandler.postDelayed(this, MSEC_IN_TICK);
        }
    };
    float newZoom = 0;
    private boolean inCompassOrientationMode;
    private boolean centeredOnPosition;
    private GeoPoint lastPosition = new GeoPoint();
    private boolean lastOnRoute = false;
    private int lastOrientation = 0;
    /**
     * Reused by updateCompassButton and reset before each use, so no matrix is allocated per
     * update.
     */
    Matrix tmpMatrix = new Matrix();
    /**
     * Set in onSurfaceCreated and cleared in onPause; each map call that needs a live surface
     * checks it.
     */
    private boolean skSurfaceCreated;
    /**
     * Set on pause so that the next refreshRouteOverlay after resuming keeps the current view
     * instead of zooming to the route overview; refreshRouteOverlay clears it after one use.
     */
    private boolean keepLastMapPosition;
    /**
     * Removes the tap marker three seconds after a profile tap; a new tap and onDestroy cancel any
     * pending removal.
     */
    Handler heightProfilePositionTimer;
    int heightProfilePositionAnnotationId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SKMaps is initialized before initViews inflates the layout that holds the map view.
        SKMaps.getInstance().initializeSKMaps(this, BCGApp.getSKInitSettings(), BCGApp.getSKApiKey());

        initViews();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding is asynchronous, so display stays null until onServiceConnected runs.
        bindToService();
        setGpStatus();

        // Launch options: whether the user chose the start point, whether POIs are drawn, and
        // which POI ids to draw.
        userSetStart = getIntent().getBooleanExtra("usersetstart", false);
        showPoi = getIntent().getBooleanExtra("show_poi", false);
        filteredPoiList = getIntent().getLongArrayExtra("filtered_poi_list");

        // Needs mapView, which initViews has just resolved, and must exist before onSurfaceCreated
        // or any service callback uses it.
        skMapsOperation = new SKMapsOperation(mapView);
        initAutomaticDriver();

        heightProfilePositionTimer = new Handler();
    }


    @Override
    protected void finalize() throws Throwable {
        Log.i("dbg", "NavigatorActivity dtor");
        super.finalize();
    }

    /**
     * Binds with flags 0 and no BIND_AUTO_CREATE, so binding does not create NavigationService;
     * onServiceConnected receives the binder once the service is available.
     */
    private void bindToService() {
        Intent intent = new Intent(this, NavigationService.class);
        intent.setAction(Intent.ACTION_VIEW);
        bindService(intent, this, 0);
    }

    /**
     * Inflates the layout, caches the views and sets the top bar's first state: the start button,
     * whose contents are then replaced by a fetching-position or GPS-disabled message depending on
     * the system GPS provider.
     */
    private void initViews() {

        setContentView(R.layout.navigator);
        speed = (TextView) findViewById(R.id.navigator_speed);
        remainingDistanceText = (TextView) findViewById(R.id.navigator_remaining_distance);

        initMapView();

        resumeButton = (Button) findViewById(R.id.backToNavigation);
        navigationTopBar = findViewById(R.id.navigator_top_bar);
        navigationBarText = (TextView) findViewById(R.id.navigator_info);
        navigationBarImage = (ImageView) findViewById(R.id.navigator_info_image);
        navigationButton = (Button) findViewById(R.id.navigator_start);
        reroutingProgress = (ProgressBar) findViewById(R.id.navigator_progress);
        navigationCompassButton = (ImageView) findViewById(R.id.navigator_compass_button);
        navigationBarInfoText = (TextView) findViewById(R.id.navigator_infotext);

        navigationButton.setText(R.string.start_navigation);

        showNavigationButton();

        showTextInfo(isGPSEnabled() ? R.string.fetching_position : R.string.gps_disabled);

        // Handed to the service as its front window in onServiceConnected.
        dimmer = new ScreenDimmer(this);
    }

    /**
     * Initiates the MapView
     * */
    private void initMapView() {
        SKMapViewHolder mapViewGroup = (SKMapViewHolder) findViewById(R.id.mapViewHolder);
        mapView = mapViewGroup.getMapSurfaceView();
    }

    /**
     * Asks the system GPS provider directly and caches the answer in gpsEnabled; when no
     * LocationManager is available it returns false and leaves the field unchanged.
     */
    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsEnabled;
    }

    /**
     * Shows the navigation info bar on the top of the screen
     */
    private void showNavigationInfo() {
        // Each show* helper first blanks the bar with showNothing, so only the views it turns on
        // afterwards stay visible.
        showNothing();
        navigationTopBar.setVisibility(View.VISIBLE);
        findViewById(R.id.navigationContainer).setVisibility(View.VISIBLE);
        navigationBarText.setVisibility(View.VISIBLE);
        navigationBarImage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows button to start Navigation
     */
    private void showNavigationButton() {
        showNothing();
        navigationTopBar.setVisibility(View.VISIBLE);
        navigationButton.setVisibility(View.VISIBLE);
        findViewById(R.id.navigationContainer).setVisibility(View.VISIBLE);
    }


    private void showRerouting() {
        showNothing();
        reroutingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every view used by the top-bar states, including the bar itself, as the blank base for
     * the show* helpers.
     */
    private void showNothing() {
        navigationTopBar.setVisibility(View.GONE);
        navigationButton.setVisibility(View.GONE);
        reroutingProgress.setVisibility(View.GONE);
        navigationBarText.setVisibility(View.GONE);
        navigationBarImage.setVisibility(View.GONE);
        findViewById(R.id.navigationContainer).setVisibility(View.GONE);
        navigationBarInfoText.setVisibility(View.GONE);
    }


    /**
     * Sets the purchase UI for the activity
     */
    private void initPurchase() {

        // Shows an enabled start button, which startNavigation turns into a purchase dialog while
        // billing is set and the city is locked, and registers a new GooglePlayBilling listener
        // for the current city.
        showNothing();
        navigationButton.setEnabled(true);
        navigationButton.setClickable(true);
        showNavigationButton();
        // setup purchase/billing listener
        Runnable refreshPurchaseState = new Runnable() {
            @Override
            public void run() {
                refreshNavigationState();
            }
        };
        // Once this runs, the purchase dialog shows the store-not-available message instead of
        // starting a purchase.
        Runnable purchaseNotSupported = new Runnable() {
            @Override
            public void run() {
                // the user won't be able to purchase the city
                storeAvailable = false;
            }
        };

        // Set to true before the listener is registered, so a not-supported callback that arrives
        // later can still turn it off.
        storeAvailable = true;
        billing = new GooglePlayBilling(this);

        // The same refresh runnable is passed for two callbacks, so either outcome re-evaluates
        // the navigation state and leaves the purchase UI once the city is unlocked.
        purchaseListener = new CityPurchaseListener(this, city, refreshPurchaseState,
                refreshPurchaseState, purchaseNotSupported);
        billing.registerListener(purchaseListener);

    }

    /**
     * Unlike showNothing, this leaves navigationTopBar's own visibility as it is and only swaps
     * its contents for a single message.
     */
    private void showTextInfo(int res) {
        navigationButton.setVisibility(View.GONE);
        reroutingProgress.setVisibility(View.GONE);
        findViewById(R.id.navigationContainer).setVisibility(View.GONE);
        navigationBarText.setVisibility(View.GONE);
        navigationBarImage.setVisibility(View.GONE);
        navigationBarInfoText.setVisibility(View.VISIBLE);
        navigationBarInfoText.setText(res);
    }

    /**
     * Leaves follow mode after the user moves the map: recentering stops, startOfBrowseMode is
     * recorded, the next resume zooms again and the resume button appears.
     */
    private void cancleNavigationFollowMode() {
        setInNavigationMode(false);
        centeredOnPosition=false;
        setZoom = false;
        resumeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that reports a crashed routing service is told to shut down, and the activity
        // finishes.
        if (service instanceof CrashedServiceInterface) {
            // if routing service crashed we will exit the activity
            ((CrashedServiceInterface) service).putEndToMisery();
            finish();
        }
        // From here the service delivers updates to this activity; onPause undoes this with
        // removeListener.
        if (service instanceof DisplayServiceInterface) {
            display = (DisplayServiceInterface) service;
            display.addListener(this);
            display.setFrontWindow(dimmer);
            if (dimmer != null) dimmer.userTouchedScreen();

            city = display.getCity();


            // The helper is created on the first connection only; reconnects after onResume reuse
            // it.
            if (skMapHelper == null) {
                skMapHelper = new SKMapHelper(this, mapView, city, skMapsOperation);
                skMapHelper.setSKMapHelperListener(this);
            }

            // POIs are drawn here only when the surface already exists; otherwise onSurfaceCreated
            // draws them once the city is known.
            if (showPoi && skSurfaceCreated) {
                skMapsOperation.populatePois(city, filteredPoiList);
            }

            refreshNavigationState();

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With display null, refreshNavigationState and updateHeightProfile return early until the
        // next connection.
        App.log("Service disconnected: " + name);
        navigationButton.setEnabled(false);
        display = null;
    }

    @Override
    public void audioOutputChanged(AudioOutput output, int audioStream) {
        App.log("Setting volume control stream to " + audioStream);
        setVolumeControlStream(audioStream);
    }

    @Override
    protected void onPause() {
        App.log("pausing");
        // The route overlay is removed only when the activity is finishing, not on an ordinary
        // pause.
        if (isFinishing()) {
            skMapsOperation.clearRouteOverlay();
        }

        keepLastMapPosition = true;

        if (display != null) {
            display.removeListener(this);
        }
        // Pairs with bindToService in onResume, so each pause/resume cycle gets a new connection
        // and onServiceConnected runs again.
        unbindService(this);

        skMapsOperation.abortZoomThread();
        mapView.onPause();
        // Blocks the *Safe map helpers until onSurfaceCreated runs again.
        skSurfaceCreated = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindToService();
        mapView.onResume();

        setGpStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results come back through the activity, so they are forwarded to the billing
        // object when one exists.
        if (billing != null) ((GooglePlayBilling) billing).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // billing is non-null whenever purchaseListener is, because initPurchase creates billing
        // before the listener.
        if (purchaseListener != null) {
            billing.unregisterListener();
            purchaseListener = null;
        }

        dimmer.destroy();
        dimmer = null;

        stopAutomaticDriver();

        heightProfilePositionTimer.removeCallbacksAndMessages(null);

        // SKMaps is torn down after the driver ticks and the pending profile-marker removal, which
        // both touch the map, have been cancelled.
        SKMaps.getInstance().destroySKMaps();

        super.onDestroy();
    }

    /**
     * Chooses the top-bar state from the service and location status, checked in this order:
     * completed, started (rerouting spinner until the next state update), locked city (purchase),
     * fix outside the city bounds, fix inside (start button), no fix yet. Example: a locked city
     * with a fix inside bounds still takes the purchase path, because the lock check comes first.
     */
    public void refreshNavigationState() {
        if (display == null) {
            App.log("DISPLAY SERVICE NOT AVAILABLE!!");
            return;
        }

        if (display.isNavigationComplete()) {
            if(receivedFirstLocationMode) {
                setPositionOnMapSafe(Geom.toSKPositiont(lastPosition));
            }
            navigationComplete();
        } else if (display.isNavigationStarted()) {
            setInNavigationMode(true);
            showRerouting();
            navigationCompassButton.setVisibility(View.VISIBLE);
        } else if (BCGApp.cityLocked(city)) {
            initPurchase();
        } else if (receivedFirstLocationMode
                && !BCGApp.getDBWrapper().isWithinBoundsOfCity(city, lastPosition.lat, lastPosition.lon)) {
            showTextInfo(R.string.outside_city_bounds);
        } else if (receivedFirstLocationMode) {
            navigationButton.setText(R.string.start_navigation);
            showNavigationButton();
            navigationButton.setEnabled(true);
            navigationButton.setClickable(true);

            setPositionOnMapSafe(Geom.toSKPositiont(lastPosition));
        } else {
            showTextInfo(gpsEnabled ? R.string.fetching_position : R.string.gps_disabled);
        }

        // Runs in every branch that has a connected service, keeping the profile marker in step
        // with the current state.
        updateHeightProfile(false);
    }




    public void startNavigation(View v) {
        // A non-null billing means initPurchase ran; while the city is still locked (not bought
        // since), starting shows the purchase dialog instead of navigating.
        if (billing != null && BCGApp.cityLocked(city)) {
            // The price is taken as an absolute value and divided by 100 before formatting, e.g.
            // 499 is shown as 4.99 with a euro sign.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.purchase_trial_over_title)
                    .setMessage(getString(R.string.purchase_trial_over, city.toString(),
                            FormatUtil.getHumanReadableDistance(BCGApp.getCycleToFree()
                                    .getCycleToFreeCoveredDistance(city), BCGApp.useImperialUnits())))
                    .setPositiveButton(getString(R.string.purchase, FormatUtil.getFormattedPrice((double) Math
                            .abs(city.price) / 100) + " €"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (storeAvailable) {
                                billing.buyCity(NavigatorActivity.this, city);
                            } else {
                                showStoreNotAvailableDialog();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            // Enters follow mode before asking the service to route, so the first state update
            // already centers, zooms and rotates the map.
            setInNavigationMode(true);
            centerMapOnPositionSafe(Geom.toSKCoordinate(lastPosition));
            // Lets the screen show over the lock screen while navigating.
            disableKeyguard();
            showRerouting();
            navigationCompassButton.setVisibility(View.VISIBLE);

            // After a completed tour the button was relabelled by navigationComplete, so the
            // service is asked for a route back to the start instead of a new navigation.
            if (!navigationCompletedMode) {
                display.startNavigation();
            } else {
                display.routeToStartingPosition();
            }
        }
    }

    /**
     * Reapplies zoom, rotation and compass for currentState, then returns to follow mode; setZoom
     * was cleared on cancel, so the ideal zoom is applied again.
     */
    public void backToNavigation(View v) {
        adjustMapForNavigation();
        setInNavigationMode(true);

        centerMapOnPositionSafe(Geom.toSKCoordinate(lastPosition));
        resumeButton.setVisibility(View.GONE);
    }

    /**
     * A tap while the map is not centered only recenters it; once centered, each tap switches
     * between north-up and heading-up. orientationChanged is then replayed with the last heading,
     * so the map turns at once instead of waiting for the next heading update.
     */
    public void toggleCompassButton(View v) {
        if (currentState != null) {
            if (!centeredOnPosition) {
                centerMapOnPositionSafe(Geom.toSKCoordinate(lastPosition));
                setCenteredOnPosition(true);
            } else {
                setInCompassOrientationMode(!inCompassOrientationMode);
                updateCompassButton(inCompassOrientationMode ? currentState.orientation
                        : 0);
            }
            orientationChanged(lastOrientation);
        }
    }

    /**
     * position is a fractional index into automatedDriverRoute: the integer part is the segment
     * start and the fraction is how far along that segment. Example: position 2.25 on a 40 m
     * segment from point 2 to point 3 adds 10 m to dist, then the walk from point 2 subtracts
     * segment lengths until the remainder is zero or negative. No route gives an empty GeoPoint,
     * and a distance past the end gives the last point.
     */
    private GeoPoint getAutomaticDriverPointAfterMeters(double position, double dist) {
        List<GeoPoint> points = automatedDriverRoute;

        if (points == null || points.size() == 0) {
            return new GeoPoint();
        }

        // Handle the case where we're beyond the route end.
        int index = (int) position;
        // A position past the last point is clamped to it, and its fraction is dropped below.
        if (index > points.size() - 1) {
            index = points.size() - 1;
        }

        // Compute distance from prev route point to current position.
        double fraction = position - index;
        if (position > points.size() - 1) {
            fraction = 0.0;
        }
        if (fraction != 0.0) {
            GeoPoint from = points.get(index);
            GeoPoint to = points.get(index + 1);
            dist += Geom.getHaversineDistance(from.lat, from.lon, to.lat, to.lon) * fraction;
        }

        // Walk along route points, finding the segment containing the location
        // we're looking for and interpolate it.
        for (; index < points.size() - 1; index++) {
            GeoPoint from = points.get(index);
            GeoPoint to = points.get(index + 1);
            double segmentLength = Geom.getHaversineDistance(from.lat, from.lon, to.lat, to.lon);
            dist -= segmentLength;

            if (dist == 0.0) {
                return to;
            }

            // A negative remainder means the target lies in this segment. Example: segmentLength
            // 100 and dist -30 give 1.0 - 0.3 = 0.7 of the way from "from" to "to".
            if (dist < 0) {
                return Geom.interpolate(1.0 + dist / segmentLength, from, to);
            }
        }

        // Reached when dist is longer than the rest of the route, or when index already started at
        // the last point.
        return points.get(points.size() - 1);
    }

    /**
     * Cancels ticks pending on an earlier handler and reveals the driver toggle only in
     * presentation mode.
     */
    private void initAutomaticDriver() {
        if (automatedDriverHandler != null) {
            automatedDriverHandler.removeCallbacksAndMessages(null);
        }

        automatedDriverHandler = new Handler();
        automatedDriverStarted = false;

        if (App.PRESENTATION_MODE) {
            findViewById(R.id.navigator_automatic_driver).setVisibility(View.VISIBLE);
            App.log("Enabling automated driver");
        }
    }

    /**
     * Starting takes the service route, switches the service to forced positions only, seeds it
     * with the point at the current route position and starts navigation through the button's own
     * path; stopping cancels the ticks and leaves forced-position mode.
     */
    public void toggleAutomaticDriver(View v) {
        if (automatedDriverStarted) {
            stopAutomaticDriver();
            display.setForcedGPSPositionsOnly(false);
        } else {
            automatedDriverRoute = display.getRoute();
            GeoPoint startPoint = getAutomaticDriverPointAfterMeters(skMapsOperation.getPositionOnRoute(), 0);
            display.setForcedGPSPositionsOnly(true);
            display.forceGPSPosition(startPoint);

            navigationButton.setClickable(true);
            navigationButton.setEnabled(true);
            startNavigation(v);

            App.log("Automated driver started");
            // The first tick runs as soon as the handler gets to it; later ticks repost
            // themselves.
            automatedDriverHandler.post(automatedDriverTick);
            automatedDriverStarted = true;
        }
    }

    private void stopAutomaticDriver() {
        if (automatedDriverStarted) {
            automatedDriverHandler.removeCallbacksAndMessages(null);
            automatedDriverStarted = false;
            App.log("Automated driver stopped");
        }
    }

    /**
     * While navigation runs or the service is not connected, and the tour is not complete, a
     * confirmation dialog guards leaving. Confirming stops navigation, runs the cycle-to-free
     * unlock check for the city, stops the driver and then performs the default back action. In
     * every other case back stops navigation without asking.
     */
    @Override
    public void onBackPressed() {
        if ((display == null || display.isNavigationStarted()) && !navigationCompletedMode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.end_navigation)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (display != null) {
                                        display.stopNavigation();
                                        BCGApp.getCycleToFree().isCycleToFreeUnlock(city, true);

                                    } else {
                                        App.log("display is null, service connection not available!");
                                    }
                                    stopAutomaticDriver();
                                    NavigatorActivity.super.onBackPressed();
                                }
                            }).setNegativeButton(android.R.string.no, null).create().show();

        } else {
            if (display != null) {
                display.stopNavigation();
            }

            stopAutomaticDriver();
            super.onBackPressed();
        }
    }

    private void setIdealNavigationZoom() {
        if (!setZoom) {
            setZoom = true;
            skMapsOperation.setIdeallyNavigationZoomOnPosition(lastPosition);
        }
    }

    // ------------- DisplayServiceListener implementation -------------

    @Override
    public void displayStateChanged(DisplayState state, boolean isRerouting, int radius) {
        // Main per-update path from the service: stores the state and position, may resume follow
        // mode, moves and orients the map, and refreshes speed, remaining distance, turn
        // instruction and profile marker. Once the tour is completed, it stops after moving the
        // position marker.
        currentState = state;

        final Location lastLocation = new Location("service");
        lastLocation.setLatitude(currentState.geoPosition.lat / 1e7);
        lastLocation.setLongitude(currentState.geoPosition.lon / 1e7);

        lastPosition.lat = state.geoPosition.lat;
        lastPosition.lon = state.geoPosition.lon;

        // orientationChanged ignores heading updates while the driver runs, so this orientation is
        // what adjustMapForNavigation rotates to; state and currentState are the same object.
        if (automatedDriverStarted) {
            state.orientation = display.getLastLibroutingOrientation();
        }

        // Follow mode resumes on its own only while the resume button is hidden, i.e. not after
        // the user panned away, and only when both thresholds hold. Example: 10 away at speed 3
        // qualifies, 10 away at speed 1 does not.
        if (!inNavigationMode && !navigationCompletedMode && resumeButton.getVisibility() == View.GONE) {
            if (Geom.getHaversineDistance(
                    startOfBrowseMode.lat, startOfBrowseMode.lon, state.geoPosition.lat,
                    state.geoPosition.lon) >= MIN_NAVIGATION_MOVEMENT && state.currentSpeed >= MIN_NAVIGATION_SPEED) {
                setInNavigationMode(true);
            }
        }

        if (centeredOnPosition) {
            centerMapOnPositionSafe(Geom.toSKCoordinate(state.geoPosition));
        }

        // Advances the drawn route progress to the service's position on the route.
        if (!navigationCompletedMode && state.onRoute) {
            skMapsOperation.updateRoute(state.positionOnRoute);
            setPositionOnMapSafe(Geom.toSKPositiont(state.geoPosition));
        }

        if (inNavigationMode) {
            adjustMapForNavigation();
        }

        if (navigationCompletedMode) {
            setPositionOnMapSafe(Geom.toSKPositiont(state.geoPosition));
            return;
        }

        if (navigationCompassButton.getVisibility() == View.VISIBLE) {
            navigationCompassButton.setVisibility(View.VISIBLE);
        }

        if (state.currentSpeed == 0.0) {
            speed.setText("");
        } else {
            speed.setText(""
                    + FormatUtil.toKPHorMPH(state.currentSpeed, BCGApp.useImperialUnits()));
        }

        // The automated driver tick reads this to decide whether to walk the route or resend the
        // last position.
        lastOnRoute = state.onRoute;

        if (state.onRoute) {
            showNavigationInfo();
            setPositionOnMapSafe(Geom.toSKPositiont(state.geoPosition));

            // Formatted as distance followed by the duration in parentheses.
            remainingDistanceText.setText(FormatUtil.getHumanReadableDistance(
                    state.distanceToEndOfRoute, BCGApp.useImperialUnits())
                    + " ("
                    + FormatUtil.getHumanReadableDuration(state.timeToEndOfRoute)
                    + ")");

            navigationBarText.setText(FormatUtil.getHumanReadableDistance(
                    state.distanceToNextTurn, BCGApp.useImperialUnits()));
            // The turn direction selects the level of the turn icon drawable.
            navigationBarImage
                    .setImageLevel(state.turnDescription.direction);
        } else {
            setPositionOnMapSafe(Geom.toSKPositiont(state.geoPosition));

            // not on the route
            if (isRerouting) {
                showRerouting();
            } else {
                showNothing();
                showTextInfo(R.string.outside_route);
            }
        }

        updateHeightProfile(false);
    }

    /**
     * In heading-up mode the compass icon counter-rotates by the heading. Headings are ignored
     * while the driver runs. In north-up mode with a surface the map turns north; otherwise it
     * rotates only when the bearing differs by more than MAX_MAP_ROTATION_DIFF, e.g. bearing 90
     * and heading 91 is left alone, 93 rotates.
     */
    @Override
    public void orientationChanged(int heading) {
        if (inCompassOrientationMode) {
            updateCompassButton(-heading);
        }

        if (automatedDriverStarted) {
            return;
        }

        lastOrientation = heading;

        if (!inCompassOrientationMode && skSurfaceCreated) {
            mapView.rotateTheMapToNorth();
        } else if (Math.abs(mapView.getMapBearing() - heading) > MAX_MAP_ROTATION_DIFF) {
            rotateMapSafe(heading);
        }
    }

    /**
     * SEARCHING counts as enabled, like ON; every state re-runs refreshNavigationState to swap the
     * message.
     */
    @Override
    public void onGpsStateChanged(KrakenLocationProvider.LocationState state) {
        switch (state) {
            case ON:
                gpsEnabled = true;
                refreshNavigationState();
                break;
            case OFF:
                gpsEnabled = false;
                refreshNavigationState();
                break;
            case SEARCHING:
                gpsEnabled = true;
                refreshNavigationState();
                break;
        }
    }

    /**
     * On a new route the overlay is redrawn if the surface exists (onSurfaceCreated draws it
     * otherwise), the elevation samples are reloaded, and completed mode is left so the next
     * arrival is reported again.
     */
    @Override
    public void routeChanged() {
        if (skSurfaceCreated) {
            refreshRouteOverlay();
        }
        updateHeightProfile(true);
        navigationCompletedMode = false;
    }

    @Override
    public void navigationComplete() {
        // The flag makes repeated completion reports, from the service and from
        // refreshNavigationState, act once per route.
        if (display != null && !navigationCompletedMode) {
            navigationCompletedMode = true;

            skMapsOperation.clearRouteOverlay();
            BCGApp.getCycleToFree().isCycleToFreeUnlock(city, true);

            NavigationSettings settings = display.getNavigationSettings();

            // Tours with POIs offer a route back to the start on the same button; others just show
            // the arrival message.
            if (settings.withPOIs) {
                navigationButton.setText(R.string.route_to_start);
                showNavigationButton();
            } else {
                showNothing();
                showTextInfo(R.string.reached_destination);
            }
        }
    }

    /** Sets the GPS state from the location provider */
    private void setGpStatus() {
        // Only OFF disables, matching onGpsStateChanged, where SEARCHING and ON both count as
        // enabled.
        if (BCGApp.getLocationProvider().getCurrentLocationState() == KrakenLocationProvider.LocationState.OFF) {
            gpsEnabled = false;
        } else {
            gpsEnabled = true;
        }
    }

    /**
     * Needs both a connected service and a live surface; routeChanged checks the surface and
     * onSurfaceCreated checks the service before calling it.
     */
    private void refreshRouteOverlay() {
        skMapsOperation.clearRouteOverlay();
        skMapsOperation.showRoute(display.getRouteWithType(), userSetStart);
        remainingDistanceText.setText(FormatUtil.getHumanReadableDistance(
                display.getDistanceToEndOfRoute(), BCGApp.useImperialUnits())
                + " ("
                + FormatUtil.getHumanReadableDuration(display
                .getTimeToEndOfRoute()) + ")");


        // Zooms out to the whole route only before navigation starts and when not returning from a
        // pause.
        if (!display.isNavigationStarted() && !keepLastMapPosition) {
            showRouteOverview();
        }

        keepLastMapPosition = false;
    }

    /**
     * Adjusts the map when in navigation mode
     */
    private void adjustMapForNavigation() {
        // Does nothing until the first state update, since zoom and rotation come from
        // currentState.
        if (currentState != null) {
            navigationCompassButton.setVisibility(View.VISIBLE);
            setIdealNavigationZoom();
            rotateMapSafe(inCompassOrientationMode ? currentState.orientation : 0);
            updateCompassButton(inCompassOrientationMode ? -currentState.orientation : 0);
        }
    }

    public void showRouteOverview() {
        skMapsOperation.zoomToRouteOverview();
    }

    private void showStoreNotAvailableDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.purchase_not_supported).setNeutralButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void receivedFirstLocation(GeoPoint point) {
        App.log("Started receiving GPS locations, updating point");
        receivedFirstLocationMode = true;
        lastPosition.lat = point.lat;
        lastPosition.lon = point.lon;
        refreshNavigationState();
    }

    @Override
    public void interimLocationChanged(GeoPoint point) {
        lastPosition.lat = point.lat;
        lastPosition.lon = point.lon;

        refreshNavigationState();
        setPositionOnMapSafe(Geom.toSKPositiont(point));
    }

    /**
     * Turning on also enables heading-up and centering and hides the resume button. On a real
     * change to off, the current map center becomes startOfBrowseMode for the auto-resume distance
     * check.
     */
    void setInNavigationMode(boolean flag) {
        if (flag) {
            setInCompassOrientationMode(true);
            setCenteredOnPosition(true);
            resumeButton.setVisibility(View.GONE);
        }

        if (inNavigationMode != flag) {
            inNavigationMode = flag;

            if (!inNavigationMode) {
                startOfBrowseMode = Geom.toLibroutingPoint(mapView.getMapCenter());
            }
        }
    }

    void setInCompassOrientationMode(boolean flag) {
        if (inCompassOrientationMode != flag) {
            inCompassOrientationMode = flag;
        }
    }

    void setCenteredOnPosition(boolean flag) {
        if (centeredOnPosition != flag) {
            centeredOnPosition = flag;
        }
    }

    /**
     * Updates the compass buttons rotation
     */
    private void updateCompassButton(int angle) {
        // Rotates the compass image about the center of its drawable; the MATRIX scale type is
        // what makes setImageMatrix take effect.
        tmpMatrix.reset();
        navigationCompassButton.setScaleType(ImageView.ScaleType.MATRIX);
        tmpMatrix.postRotate(angle, navigationCompassButton.getDrawable().getBounds().width() / 2,
                navigationCompassButton.getDrawable().getBounds().height() / 2);
        navigationCompassButton.setImageMatrix(tmpMatrix);
    }






    /**
     *
     *
     * SK MAPS STUFF
     *
     *
     *
     *
     */

    @Override
    public void onStatusBarBackClicked(View v) {
    }

    @Override
    public void onStatusBarMenuClicked(View v) {
    }

    @Override
    public void onStatusBarHomeClicked(View v) {
    }

    @Override
    public void onDialogPositiveButtonClicked(int requestCode) {
    }

    @Override
    public void onMapSingleTap(SKScreenPoint pointOnScreen) {
        // Any map tap counts as activity for the screen dimmer.
        if (dimmer != null) dimmer.userTouchedScreen();
    }

    @Override
    public void onMapLongPress(SKScreenPoint pointOnScreen) {
        // In debug builds a long press forces the service's GPS position to the pressed map point.
        if (App.DEBUG) {
            display.forceGPSPosition(Geom.toLibroutingPoint(mapView.pointToCoordinate(pointOnScreen)));
        }
    }


    @Override
    public void onMapProjectionChanged() {
        // A projection change while following cancels follow mode and shows the resume button.
        if (inNavigationMode ) {
            cancleNavigationFollowMode();
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Enable showing of the current position by default.
        mapView.getMapSettings().setCurrentPositionShown(true);

        // setting default values
        BCGApp.setupSKMapView(mapView);

        // From here the *Safe helpers reach the map.
        skSurfaceCreated = true;

        // POIs are drawn here if the city is already known from the service and the bounds overlay
        // id is still 0; the route is drawn if the service is already connected. Otherwise
        // onServiceConnected and routeChanged cover these.
        if (showPoi && skMapsOperation.getCityBoundsOverlayId() == 0 && city != null) {
            skMapsOperation.populatePois(city, filteredPoiList);
        }
        if (display != null) {
            refreshRouteOverlay();
        }

    }

    /**
     * Disable keyguard behaviour
     */
    private void disableKeyguard() {
        // Shows the window over the lock screen and dismisses the keyguard while navigating.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Rotates the map bearing
     *
     * @param angle
     */
    private void rotateMapSafe(int angle) {
        if (skSurfaceCreated) {
            mapView.rotateMapWithAngle(angle);
        }
    }

    /**
     * Sets a new position to the map
     *
     * @param position
     */
    private void setPositionOnMapSafe(SKPosition position) {
        if (skSurfaceCreated) {
            mapView.reportNewGPSPosition(position);
        }
    }

    /**
     * Sets a new center of the map
     *
     * @param coordinate
     */
    private void centerMapOnPositionSafe(SKCoordinate coordinate) {
        if (skSurfaceCreated) {
            mapView.centerMapOnPosition(coordinate);
        }
    }


    /**
     * Dynamic update of height profile.
     * @param prominent If true, the elevation samples are reloaded. Use to indicate new route was computed.
     */
    private void updateHeightProfile(boolean prominent) {
        // Makes the container visible on first use, registering the tap listener only in agile
        // mode. Samples are reloaded when the view is empty or prominent is set, and the position
        // marker moves to the completed percentage only while on route.
        if (display == null) return;

        HeightProfileView profileView = (HeightProfileView)findViewById(R.id.navigator_heightprofile);
        View profileContainer = findViewById(R.id.navigator_heightprofile_container);

        if (profileContainer.getVisibility() != View.VISIBLE) {
            profileContainer.setVisibility(View.VISIBLE);
            profileView.setVisibility(View.VISIBLE);

            if (App.AGILE_MODE) {
                profileView.setTapListener(this);
            }
        }

        if (profileView.isEmpty() || prominent) {
            profileView.setSamples(display.getElevationProfile(ELEVATION_PROFILE_CHUNKS),
                    display.getFullRouteLength());
        }

        if (currentState != null && currentState.onRoute) {
            profileView.setMarker(currentState.percentFullRouteCompleted);
        } else {
            profileView.clearMarker();
        }
    }

    /**
     * Animates the fade in or out of the <code>heightProfile</code> height profile view.
     *
     * @param heightProfile the height profile to be animated
     * @param visible if the height profile is visible or not
     */
    private void animateHeightProfileFade(final HeightProfileView heightProfile, final boolean visible) {
        // visible is the state before the toggle: a visible profile fades out and is set GONE at
        // the end, while a hidden one is set VISIBLE at the start so the fade-in can be seen.
        Animation anim = AnimationUtils.loadAnimation(this, visible ? android.R.anim.fade_out : android.R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (!visible) {
                    heightProfile.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (visible) {
                    heightProfile.setVisibility(View.GONE);
                }
            }
        });

        heightProfile.startAnimation(anim);
    }

    /**
     * Toggles the visibility of the profile view
     *
     * @param switcher
     *            the button that performs the action. Will be <code>null</code> when called
     *            during updates, etc.
     */
    public void toggleHeightProfileVisibility(View switcher) {
        final HeightProfileView heightProfile = (HeightProfileView) findViewById(R.id.navigator_heightprofile);
        final boolean visible = heightProfile.getVisibility() == View.VISIBLE;

        if (switcher != null && switcher instanceof ViewSwitcher) {
            ViewSwitcher vs = (ViewSwitcher) switcher;
            // Keeps the switcher in step with the profile: it flips when child 0 is shown and the
            // profile is about to hide, or when another child is shown and the profile is about to
            // appear.
            if (visible == (vs.getDisplayedChild() == 0)) {
                vs.showNext();
            }
        }

        animateHeightProfileFade(heightProfile, visible);
    }

    @Override
    public void onHeightProfileClicked(double positionInPercent) {
        Log.d("BCGApp","profile clicked");
        if (display==null) return;

        // Turns a tap percentage into a map point. It first sums the route's haversine length,
        // then takes target = sum + (percent - 1) * full route length, the tap measured back from
        // the route end. Example: sum 10000, full length 12000 and a tap at 0.5 give 10000 - 6000
        // = 4000 m from the first route point; a negative target, a tap before the route start, is
        // ignored.
        List<GeoPoint> route = display.getRoute();
        GeoPoint last = null;

        double target = 0;
        double accumulator = 0;
        for (Iterator<GeoPoint> i = route.iterator(); i.hasNext(); ) {
            GeoPoint cur = i.next();

            if (last != null) target += Geom.getHaversineDistance(last.lat, last.lon, cur.lat, cur.lon);
            last = cur;
        }
        target = target + (positionInPercent-1)*display.getFullRouteLength();
        if (target < 0) return;

        GeoPoint prev;
        GeoPoint tapPoint = null;
        accumulator = 0;
        last = null;
        // Finds the first segment whose running total reaches target and interpolates inside it:
        // interp = 1 - overshoot / length, clamped to 0..1, and 0 for a zero-length segment.
        // Example: segments of 3000 and 2000 reach 5000 against target 4000, so interp = 1 -
        // 1000/2000 = 0.5.
        for (Iterator<GeoPoint> i = route.iterator(); i.hasNext(); ) {
            prev = last;
            last = i.next();

            if (prev != null) {
                double dist = Geom.getHaversineDistance(prev.lat, prev.lon, last.lat, last.lon);
                accumulator += dist;

                if (accumulator >= target) {
                    double interp = dist > 0 ? 1 - (accumulator - target)/ dist : 0;

                    if (interp < 0) interp = 0;
                    if (interp > 1) interp = 1;

                    tapPoint = Geom.interpolate(interp, prev, last);
                    break;
                }
            }
        }

        // A target beyond the summed length, or a route with a single point, falls back to the
        // last point; an empty route leaves tapPoint null, so nothing is drawn.
        if (tapPoint == null) {
            tapPoint = last;
        }

        if (tapPoint != null) {
            // Cancels the clear left over from an earlier tap so the new marker stays for the full
            // three seconds.
            heightProfilePositionTimer.removeCallbacksAndMessages(null);
            HeightProfileView heightProfile = (HeightProfileView) findViewById(R.id.navigator_heightprofile);
            heightProfile.setTapMarker(positionInPercent);

            if (skSurfaceCreated) {
                skMapsOperation.drawHeightProfileMarker(Geom.toSKCoordinate(tapPoint));
            }

            // After three seconds the tap marker is removed from the profile, and from the map if
            // the surface still exists.
            heightProfilePositionTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HeightProfileView heightProfile = (HeightProfileView) findViewById(R.id.navigator_heightprofile);
                    heightProfile.clearTapMarker();

                    if (skSurfaceCreated) {
                        skMapsOperation.removeHeightProfileMarker();
                    }
                }
            }, 3000);
        }
    }

}
