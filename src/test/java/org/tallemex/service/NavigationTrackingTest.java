package org.tallemex.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.DisclaimerActivity;
import org.tallemex.LoadingActivity;
import org.tallemex.data.Settings;
import org.tallemex.skobbler.MapRoutingActivity;
import org.tallemex.skobbler.NavigatorActivity;

@Config(instrumentedPackages = { "org.tallemex.kraken.TrackingHelper" })
public class NavigationTrackingTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		installCity("gb-london");
		BCGApp.getSettings().setTrackingSetting(Settings.TRACKING_PERSONALIZED);
		BCGApp.getSettings().setUploadUsingWifi(false);
		launch().findViewById(R.id.mapNaviButton).performClick();
		MapRoutingActivity map = started(MapRoutingActivity.class);
		gpsFix(51.5, -0.12);
		View mv = ((com.skobbler.ngx.map.SKMapViewHolder) map.findViewById(R.id.mapViewHolder)).getMapSurfaceView();
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.getWidth() / 2, mv.getHeight() / 2 - 100, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, mv.getWidth() / 2, mv.getHeight() / 2 - 100, 0));
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		map.findViewById(R.id.calculateRouteButton).performClick();
		started(DisclaimerActivity.class).performAgree(null);
		Application app = RuntimeEnvironment.getApplication();
		Intent run = new Intent(app, NavigationService.class).setAction(Intent.ACTION_RUN).putExtra("dbPath", BCGApp.getDBDirectory());
		NavigationService service = Robolectric.buildService(NavigationService.class, run).create().startCommand(0, 1).get();
		Intent view = new Intent(app, NavigationService.class).setAction(Intent.ACTION_VIEW);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(run, run.getComponent(), service.onBind(run));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(view, view.getComponent(), service.onBind(view));
		started(LoadingActivity.class);
		NavigatorActivity nav = started(NavigatorActivity.class);
		System.out.println("NAV started");
		gpsFix(51.5, -0.12);
		nav.findViewById(R.id.navigator_start).performClick();
		System.out.println("NAV clicked");
		ShadowLooper.idleMainLooper();
		System.out.println("NAV idled");
		ride(20, 10, 5);
		System.out.println("NAV ridden");
		nav.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (org.tallemex.kraken.model.Track tr : new org.tallemex.data.TrackingHelper(app).getAllTracks()) System.out.println("TRACK " + tr.desc + " " + tr.distance + " " + tr.trackState);
		waitUntil(() -> !BCGApp.getTrackingUploadService().getCurrentState().contains("progress"));
		System.out.println("SENT " + calls("track.send").toString().replaceAll("\"points\":\\[.*?\\]\\}\\]", "P"));
	}
}
