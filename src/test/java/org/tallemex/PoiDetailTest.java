/*
 * Robolectric tests for a sight's detail screen, reached three ways: from a tour's sight list,
 * from the info icon in an individual tour, and from a marker on the ride map. link taps a link
 * button and returns the data URI of the activity that the tap started, and shown returns a view's
 * visibility. tapMap sends touch-down/touch-up pairs to the map surface and lets delayed gesture
 * work run. Links a sight lacks are expected to be hidden.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.skobbler.NavigatorActivity;

public class PoiDetailTest extends AppTestBase {
	private static Uri link(PoiDetailActivity poi, int button) {
		poi.findViewById(button).performClick();
		// Throws a NullPointerException when the tap started nothing.
		return shadowOf(poi).getNextStartedActivity().getData();
	}

	private static int shown(PoiDetailActivity poi, int id) {
		return poi.findViewById(id).getVisibility();
	}

	@Test
	public void aSightOfATourShowsItsTextImageAndJustTheLinksItHas() throws Exception {
		installCity("es-madrid");
		TourActivity tours = TourTest.tours();
		tapItem(tours.findViewById(R.id.tourList), "Madrid classics");
		tapItem(started(TourDetailActivity.class).findViewById(android.R.id.list), "Prado Museum");
		PoiDetailActivity poi = started(PoiDetailActivity.class);
		assertEquals("A museum of paintings.", ((TextView) poi.findViewById(R.id.poiDescription)).getText().toString().trim());
		assertNotNull(((ImageView) poi.findViewById(R.id.poiImage)).getDrawable());
		// This sight has no detail link, so that button must be hidden while phone and website
		// work.
		assertEquals(View.GONE, shown(poi, R.id.poiDetailLink));
		assertEquals(Uri.parse("tel:+34 91 000 0000"), link(poi, R.id.poiPhoneLink));
		assertEquals(Uri.parse("http://www.museum.example/"), link(poi, R.id.poiWebsiteLink));
		// After this, the phone link's start fails; the test expects the screen to stay open
		// rather than finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without a dialer
		poi.findViewById(R.id.poiPhoneLink).performClick();
		assertFalse(poi.isFinishing());
	}

	@Test
	public void theInfoIconOfAnIndividualTourSightOpensItsWikiLinkWithoutChoosingIt() throws Exception {
		installCity("gb-london");
		TourTest.tours().findViewById(R.id.tourCreate).performClick();
		IndividualTourActivity tour = started(IndividualTourActivity.class);
		tapItem(tour.findViewById(R.id.poiCategoryList), "Sights");
		((View) find(tour.findViewById(R.id.poiDetailList), "Big Ben").getParent()).findViewById(R.id.poiInfo).performClick();
		PoiDetailActivity poi = started(PoiDetailActivity.class);
		assertEquals(View.GONE, shown(poi, R.id.poiWebsiteLink));
		assertEquals(View.GONE, shown(poi, R.id.poiPhoneLink));
		assertEquals(Uri.parse("http://en.wikipedia.org/wiki/Big_Ben"), link(poi, R.id.poiDetailLink));
		// No sight was chosen, so the start button stays hidden.
		assertEquals(View.GONE, tour.findViewById(R.id.startTour).getVisibility());
	}

	private static void tapMap(SKMapSurfaceView map, SKScreenPoint at, int taps) {
		// Tap i starts 100 ms after tap i-1, and each touch-up comes 50 ms after its touch-down,
		// so two taps land 100 ms apart.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < taps; i++, t += 100) {
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
		}
		// Idles 400 ms of looper time so delayed gesture callbacks from the taps run before the
		// test checks anything.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	@Test
	public void aSightMarkerOnTheRideMapOpensItsDetailsOnceZoomedIn() throws Exception {
		installCity("gb-london");
		Application app = RuntimeEnvironment.getApplication();
		hostNavigationService();
		tapItem(TourTest.tours().findViewById(R.id.tourList), "Royal London");
		tap(started(TourDetailActivity.class).getWindow().getDecorView(), app.getString(R.string.layout_start_tour));
		tap(started(DisclaimerActivity.class).getWindow().getDecorView(), app.getString(R.string.layout_agree));
		started(LoadingActivity.class);
		SKMapSurfaceView map = ((SKMapViewHolder) started(NavigatorActivity.class).findViewById(R.id.mapViewHolder)).getMapSurfaceView();
		// Longitude comes first, then latitude.
		SKCoordinate cathedral = new SKCoordinate(-0.0984, 51.5138);
		// the app's own thread puts the sight markers on the map
		Method markerAt = SKMapSurfaceView.class.getDeclaredMethod("annotationAt", float.class, float.class);
		markerAt.setAccessible(true);
		// Polls until a marker sits at the cathedral's screen point, because another thread adds
		// the markers.
		waitUntil(() -> {
			try {
				return markerAt.invoke(map, map.coordinateToPoint(cathedral).getX(), map.coordinateToPoint(cathedral).getY()) != null;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// Cleared so the next check sees only what the single tap started.
		shadowOf(app).clearNextStartedActivities();
		tapMap(map, map.coordinateToPoint(cathedral), 1);
		// At the starting zoom, a tap on the marker opens nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Each pass sends a double tap; the loop relies on the zoom level rising until it passes
		// 15.
		while (map.getZoomLevel() <= 15)
			tapMap(map, map.coordinateToPoint(cathedral), 2);
		tapMap(map, map.coordinateToPoint(cathedral), 1);
		// The detail screen opened by the tap shows the sight's name in its status bar.
		assertEquals("St Paul's Cathedral", ((TextView) started(PoiDetailActivity.class).findViewById(R.id.statusBarText)).getText().toString());
	}
}
