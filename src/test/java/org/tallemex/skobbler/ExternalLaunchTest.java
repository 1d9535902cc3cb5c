/*
 * Checks how MapRoutingActivity answers a destination that another app hands over as a
 * google.navigation URI. handOver first asserts that the manifest resolves the intent to that
 * activity. It then builds the activity and runs the rest of its lifecycle only when onCreate did
 * not finish it. A destination inside installed London is framed on the map, and calculating the
 * route starts the disclaimer with the current position and the destination as points. A place
 * that no installed city covers, unreadable data and a ride being recorded each close the activity
 * with a matching toast.
 */
package org.tallemex.skobbler;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.AppTestBase;
import org.tallemex.BikeComputerActivity;
import org.tallemex.DisclaimerActivity;
import org.tallemex.service.librouting.GeoPoint;

public class ExternalLaunchTest extends AppTestBase {
	/** Another app hands over a destination; the system starts the activity its filter names, which may finish in onCreate. */
	private static ActivityController<MapRoutingActivity> handOver(String data) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(MapRoutingActivity.class.getName(), target.activityInfo.name);
		ActivityController<MapRoutingActivity> controller = Robolectric.buildActivity(MapRoutingActivity.class, intent).create();
		// An activity that finished in onCreate is destroyed at once and returned without being
		// started or shown.
		if (controller.get().isFinishing())
			return controller.destroy();
		controller.start().postCreate(null).resume().visible();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	@Test
	public void aDestinationInAnInstalledCityIsFramedMarkedAndRoutedFromThePosition() throws Exception {
		installCity("gb-london");
		launch();
		gpsFix(51.5010, -0.1250);
		MapRoutingActivity map = handOver("google.navigation:q=51.5055,-0.0754").get();
		SKMapSurfaceView surface = ((SKMapViewHolder) map.findViewById(R.id.mapViewHolder)).getMapSurfaceView();
		// SKCoordinate takes the longitude first, then the latitude.
		SKScreenPoint destination = surface.coordinateToPoint(new SKCoordinate(-0.0754, 51.5055));
		// The destination's screen x lies within the surface, so the map has framed it.
		assertTrue(destination.getX() > 0 && destination.getX() < surface.getWidth());
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 2, surface.getHeight() / 2, 0));
		// A tap at the centre of the surface, down then up 50 ms later.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, surface.getWidth() / 2, surface.getHeight() / 2, 0));
		// Runs the main looper 400 ms ahead so the tap is handled before the route button is
		// pressed.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		map.findViewById(R.id.calculateRouteButton).performClick();
		@SuppressWarnings("unchecked")
		List<GeoPoint> points = (List<GeoPoint>) started(DisclaimerActivity.class).getIntent().getSerializableExtra("points");
		// Points hold degrees times 10^7 as integers: 51.5010 becomes 515010000 and -0.0754
		// becomes -754000.
		assertEquals(515010000, points.get(0).lat);
		assertEquals(515055000, points.get(1).lat);
		assertEquals(-754000, points.get(1).lon);
		// The map closes once the route is handed on to the disclaimer.
		assertTrue(map.isFinishing());
	}

	@Test
	public void aPlaceNoInstalledCityCoversAndUnreadableDataAreEachAnsweredAndClose() throws Exception {
		installCity("gb-london");
		// A point that no installed city covers closes the activity with the no-city-pack toast.
		assertTrue(handOver("google.navigation:q=40.4180,-3.7143").get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.external_launch_no_citypack), ShadowToast.getTextOfLatestToast());
		// A place name instead of coordinates cannot be read and is answered as malformed.
		assertTrue(handOver("google.navigation:q=Big Ben").get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.external_launch_data_malformed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whileARideIsRecordedTheAppIsBusy() throws Exception {
		installCity("gb-london");
		BikeComputerActivity computer = openBikeComputer();
		computer.findViewById(R.id.bikeStartButton).performClick();
		ShadowLooper.idleMainLooper();
		// While the bike computer is recording, the handed-over destination is turned away as
		// busy.
		assertTrue(handOver("google.navigation:q=51.5055,-0.0754").get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.external_launch_app_busy), ShadowToast.getTextOfLatestToast());
		// The stop button belongs to the tracking fragment's view, so it is found through the
		// fragment manager.
		computer.getSupportFragmentManager().findFragmentByTag("tracking_fragment").getView().findViewById(R.id.bikeStopButton).performClick();
		ShadowLooper.idleMainLooper();
		// Once the recording stops, the same destination is accepted and the activity stays open.
		assertFalse(handOver("google.navigation:q=51.5055,-0.0754").get().isFinishing());
	}
}
