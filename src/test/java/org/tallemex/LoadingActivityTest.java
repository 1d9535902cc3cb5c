/*
 * Tests the route computation screen. load builds LoadingActivity with the extras the disclaimer
 * hands on: city, points, the user-set-start flag and a title. It also hosts the navigation
 * service, and settings() binds to that service to read the navigation settings. The cases cover a
 * route that opens the navigator with identical extras, pedestrian routing allowed in Madrid, a
 * route that fails and shows its error dialog, and back presses interrupting a long computation.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.model.City;
import org.tallemex.service.DisplayServiceInterface;
import org.tallemex.service.NavigationService;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.skobbler.NavigatorActivity;

/** Job: compute the route (the disclaimer hands its extras on to LoadingActivity). */
public class LoadingActivityTest extends AppTestBase {
	/**
	 * Set by load; settings() binds to it, so load must run first.
	 */
	private NavigationService service;

	/** The screen the disclaimer opens for a route over these points; the host runs the service. */
	private LoadingActivity load(City city, GeoPoint... points) {
		service = hostNavigationService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra("city", city)
				.putExtra("points", new ArrayList<GeoPoint>(Arrays.asList(points))).putExtra("usersetstart", false).putExtra("title", "Strand");
		return Robolectric.buildActivity(LoadingActivity.class, intent).create().start().resume().get();
	}

	private NavigationSettings settings() {
		// The binder from onBind is cast to DisplayServiceInterface to reach the settings the
		// route was computed with.
		return ((DisplayServiceInterface) service.onBind(new Intent(Intent.ACTION_VIEW))).getNavigationSettings();
	}

	@Test
	public void theRouteIsComputedAndTheNavigatorOpensWithTheSameExtras() throws Exception {
		LoadingActivity loading = load(installCity("gb-london"), new GeoPoint(515007000, -1246000), new GeoPoint(515105000, -1200000));
		// The loading screen starts the service with ACTION_RUN.
		assertEquals(Intent.ACTION_RUN, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		NavigatorActivity navigator = started(NavigatorActivity.class);
		assertTrue(loading.isFinishing());
		for (String key : loading.getIntent().getExtras().keySet())
			assertEquals(key, String.valueOf(loading.getIntent().getExtras().get(key)), String.valueOf(navigator.getIntent().getExtras().get(key)));
		assertEquals("1.1 km (4 min)", ((TextView) navigator.findViewById(R.id.navigator_remaining_distance)).getText().toString());
		assertEquals(BCGApp.getSettings().getRoutingProfile(), settings().routingProfile);
		// An ordinary London route: no POIs, not circular, no pedestrian routing.
		assertFalse(settings().withPOIs || settings().circularRoute || settings().allowPedestrianRouting);
	}

	@Test
	public void pedestrianRoutingIsAllowedInMadridOnly() throws Exception {
		City madrid = installCity("es-madrid");
		LoadingActivity loading = load(madrid, new GeoPoint(404180000, -37143000), new GeoPoint(404155000, -37074000));
		// Waiting ends when the screen finishes or when it has unbound from the service, whichever
		// comes first.
		waitUntil(() -> loading.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(loading));
		assertTrue(settings().allowPedestrianRouting);
	}

	@Test
	public void aRouteThatCannotBeComputedShowsItsDialogAndOkCloses() throws Exception {
		GeoPoint bigBen = new GeoPoint(515007000, -1246000);
		// A route from Big Ben to the same point cannot be computed, which brings the error
		// dialog.
		LoadingActivity loading = load(installCity("gb-london"), bigBen, bigBen);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(loading.getString(R.string.error_route), shadowOf(dialog).getMessage().toString());
		assertFalse(NavigationService.isNavigating());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the work the click posts so the screen can finish.
		ShadowLooper.idleMainLooper();
		assertTrue(loading.isFinishing());
		assertNull(shadowOf(loading).peekNextStartedActivity());
	}

	/** A long route keeps the computation busy while the rider presses back (again and again). */
	@Test
	public void backInterruptsTheComputation() throws Exception {
		// 300000 points, each one unit (1e-7 degree) further north, keep the computation busy long
		// enough to be interrupted.
		GeoPoint[] points = new GeoPoint[300000];
		for (int i = 0; i < points.length; i++)
			points[i] = new GeoPoint(515007000 + i, -1246000);
		LoadingActivity loading = load(installCity("gb-london"), points);
		// Tasks run one at a time until the service posts its foreground notification, which shows
		// the computation is under way.
		while (shadowOf(service).getLastForegroundNotification() == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Presses back over and over for 300 ms of wall time.
		for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; )
			loading.onBackPressed();
		waitUntil(loading::isFinishing);
		// Two more idle seconds give a late result time to start the navigator if it were going
		// to.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(loading).peekNextStartedActivity());
		assertFalse(NavigationService.isNavigating());
	}
}
