/*
 * Shows a spinning-gear loading screen while a bound navigation service computes a route, then
 * opens the navigator. onCreate reads the route request from the intent extras, then starts and
 * binds the service. onServiceConnected picks one of three request kinds (a tour, a list of POIs
 * or a list of raw points) and passes it to load. The service reports back through loadSucceeded,
 * loadFailed or loadInterrupted, and each of these unbinds first. On success the navigator opens
 * only once BANNER_SHOW_TIME has passed since onCreate, and it receives the same extras this
 * screen got.
 */
package org.tallemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.data.model.TourModel;
import org.tallemex.gui.BannerDisplay;
import org.tallemex.service.LoadListener;
import org.tallemex.service.LoadingServiceInterface;
import org.tallemex.service.NavigationService;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.skobbler.NavigatorActivity;
import org.tallemex.util.App;
import org.bikenatureguide.R;

public class LoadingActivity extends Activity implements LoadListener, ServiceConnection {
	
	// time the loading 'banner' is displayed (in ms)
	private static final long BANNER_SHOW_TIME = 2000; 
	
	private TourModel tour;
	private List<GeoPoint> points;
	private List<PoiModel> pois;
	private City city;
	/**
	 * Taken in onCreate and compared in loadSucceeded to hold the banner for its minimum time.
	 */
	private long startTime;
	private String title;
	private GeoPoint position;
	/**
	 * Integer.MIN_VALUE marks a profile missing from the extras; onCreate then replaces it with
	 * the stored setting.
	 */
	private int routingProfile;
	private int bikeProfile;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; a non-null value is what
	 * tells disconnectFromService and onBackPressed that the bind has completed.
	 */
	private LoadingServiceInterface loading;
	
	/**
	 * Created with the activity on the main thread, so startNavigation posted here runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        city  = (City) getIntent().getExtras().get("city");
        tour = (TourModel) getIntent().getExtras().get("tour");
        points = (List<GeoPoint>) getIntent().getExtras().get("points");
        pois = (List<PoiModel>) getIntent().getExtras().get("pois");
        startTime = System.currentTimeMillis();
        title = getIntent().getExtras().getString("title");
        position = (GeoPoint) getIntent().getExtras().get("position");
        // If "bikeProfile" is absent, for example, getInt returns MIN_VALUE and the check below
        // falls back to BCGApp's setting.
        routingProfile = getIntent().getExtras().getInt("routingProfile", Integer.MIN_VALUE);
        bikeProfile = getIntent().getExtras().getInt("bikeProfile", Integer.MIN_VALUE);
        if (routingProfile == Integer.MIN_VALUE) {
        	routingProfile = BCGApp.getSettings().getRoutingProfile();
        }
        if (bikeProfile == Integer.MIN_VALUE) {
        	bikeProfile = BCGApp.getSettings().getBikeProfile();
        }
        
        // The same intent is used to start and to bind, so the service stays started after this
        // screen unbinds.
        Intent i = new Intent(this, NavigationService.class);
        i.putExtra("dbPath", BCGApp.getDBDirectory());
        i.setAction(Intent.ACTION_RUN);
        startService(i);
        
        bindService(i, this, BIND_AUTO_CREATE);
        
        App.log("asking to bind to service...");
        
        initAnimation();
        BannerDisplay.displayBanners(this, city);
    }
	
	/**
	 * Three gears turn without stopping, with linear speed and no pause at the restart; the middle
	 * one turns backwards. One turn takes 6000, 3000 and 1800 ms from the largest gear to the
	 * smallest.
	 */
	private void initAnimation() {
		setContentView(R.layout.calc_animation);
		ImageView imageZRGross = (ImageView) findViewById(R.id.zrGross);
		ImageView imageZRMittel = (ImageView) findViewById(R.id.zrMittel);
		ImageView imageZRKlein = (ImageView) findViewById(R.id.zrKlein);
		
		RotateAnimation animRotG = new RotateAnimation(0.0f, 360.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation animRotM = new RotateAnimation(360.0f, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation animRotK = new RotateAnimation(0.0f, 360.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		
		animRotG.setInterpolator(new LinearInterpolator());
		animRotM.setInterpolator(new LinearInterpolator());
		animRotK.setInterpolator(new LinearInterpolator());
		
		animRotG.setFillAfter(false);
		animRotM.setFillAfter(false);
		animRotK.setFillAfter(false);
		
		animRotG.setRepeatMode(Animation.RESTART);
		animRotM.setRepeatMode(Animation.RESTART);
		animRotK.setRepeatMode(Animation.RESTART);
		
		animRotG.setRepeatCount(Animation.INFINITE);
		animRotM.setRepeatCount(Animation.INFINITE);
		animRotK.setRepeatCount(Animation.INFINITE);
		
		animRotG.setDuration(6000);
		animRotM.setDuration(3000);
		animRotK.setDuration(1800);
		
		imageZRGross.startAnimation(animRotG);
		imageZRMittel.startAnimation(animRotM);
		imageZRKlein.startAnimation(animRotK);
		
	}

	@Override
	public void loadSucceeded() {
		// Unbinding comes before any navigation or dialog, so the service connection never
		// outlives the result.
		disconnectFromService();

		long time = System.currentTimeMillis();
		// Example: a load that finishes 500 ms after onCreate posts startNavigation with a 1500 ms
		// delay, while one finishing at 2500 ms starts it at once; at exactly 2000 ms it is posted
		// with a delay of 0.
		if (time - startTime > BANNER_SHOW_TIME) {
			// splash screen has been visible for more than BANNER_SHOW_TIME
			startNavigation.run();
		} else {
			// display loading banner for a minimum of BANNER_SHOW_TIME
			handler.postDelayed(startNavigation, BANNER_SHOW_TIME - (time - startTime));
		}
	}
	
	/**
	 * Forwards every original extra, so NavigatorActivity gets the same city, tour, points or POIs
	 * this screen was started with.
	 */
	private Runnable startNavigation = new Runnable() {
		public void run() {
			Intent i = new Intent(LoadingActivity.this, NavigatorActivity.class);
			i.putExtras(getIntent().getExtras());
			LoadingActivity.this.startActivity(i);
			LoadingActivity.this.finish();
		}
	};

	@Override
	public void loadFailed() {
		disconnectFromService();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the OK button is the only way out, and it closes this
        // screen.
        AlertDialog alert = builder
				.setMessage(R.string.error_route)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							final int id) {
								finish();
							}
						}).setCancelable(false).create();
		alert.show();
	}
	
	@Override
	public void loadInterrupted() {
		// The navigator is not opened; the screen just closes.
		disconnectFromService();
		finish();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		loading = (LoadingServiceInterface) service;
		NavigationSettings settings = new NavigationSettings();

		App.log("routing profile: " + routingProfile + ", bike profile: " + bikeProfile);
		// Pedestrian routing is always allowed for the city code "es-madrid"; for every other city
		// it follows App.AGILE_MODE.
		if (city.getCountryCityCode().equals("es-madrid")) {
			settings.allowPedestrianRouting = true;
			Log.d("LoadingActivity", "pedestrian routing enabled for Madrid");
		} else {
			settings.allowPedestrianRouting = App.AGILE_MODE;
		}
		
		// A tour takes precedence over POIs, and POIs over points. If all three are null, load is
		// never called and none of the load callbacks run.
		if (tour != null) {
			settings.circularRoute = true;
			settings.routingProfile = routingProfile;
			settings.bikeProfile = bikeProfile;
			settings.withPOIs = true;
			loading.load(this, city, tour.id, settings);
		} else if (pois != null) {
			settings.circularRoute = false;
			settings.routingProfile = routingProfile;
			settings.bikeProfile = bikeProfile;
			settings.withPOIs = true;
			// The route goes through the POIs in list order and, when a position was passed,
			// starts at that position.
			ArrayList<GeoPoint> tourPoints = new ArrayList<GeoPoint>();
			if (position != null) {
				tourPoints.add(position); // add current position as start point
			}
			for (PoiModel p : pois) {
				tourPoints.add(new GeoPoint(p.lat, p.lon));
			}
			loading.load(this, city, tourPoints, settings);
		} else if (points != null) {
			settings.circularRoute = false;
			settings.routingProfile = routingProfile;
			settings.bikeProfile = bikeProfile;
			settings.withPOIs = false;
			loading.load(this, city, points, settings);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		loading = null;
	}
	
	private void disconnectFromService() {
		if (loading != null) {
			unbindService(this);
		}
	}

	@Override
	public void onBackPressed() {
		// While a load runs, back only asks the service to stop; this screen is left to be closed
		// by a load callback.
		if (loading != null) {
			loading.interrupt();
		} else if (!isFinishing()) {
			// the bind from onCreate is still pending; a second back finds this screen finishing
			unbindService(this);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// a navigator still waiting for the banner time does not open once this screen is gone
		handler.removeCallbacks(startNavigation);
		super.onDestroy();
	}
	
}
