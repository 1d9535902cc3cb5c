package org.tallemex;

import static org.junit.Assert.*;
import static org.tallemex.MainActivityTest.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.stubs.server.ReplacementServer.Request;
import org.bikenatureguide.R;

public class IntroductionTest extends AppTestBase {

	/** A finger moving across the pager through the given fractions of its width, then the frames until it rests. */
	static void drag(ViewPager pager, float... xs) {
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth(), action = MotionEvent.ACTION_DOWN;
		for (int i = 0; i < xs.length; i++, action = i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i] * w, 100, 0));
		Canvas screen = new Canvas(Bitmap.createBitmap(w, pager.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			pager.getRootView().draw(screen);
		}
	}

	static void swipe(ViewPager pager) {
		drag(pager, .9f, .8f, .7f, .6f, .5f, .4f, .3f, .2f, .1f);
	}

	@Test
	public void introductionStoresTheChoicesPingsAndRunsTheChecks() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " MainActivity main = Robolectric.buildAct");
		ViewPager pager = main.findViewById(R.id.introduction_pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " ViewPager pager = main.findViewById(R.id");
		assertEquals(View.VISIBLE, pager.getVisibility());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(View.VISIBLE, pager.getVisi");
		// a fix in Madrid during the introduction is acted on once it is over
		fix(40.42, -3.70);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " fix(40.42, -3.70);");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		tap(pager, main.getString(R.string.layout_bike_mountain));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " tap(pager, main.getString(R.string.layou");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		tap(pager, main.getString(R.string.layout_routing_fast));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " tap(pager, main.getString(R.string.layou");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		tap(pager, main.getString(R.string.layout_tracking_pseudonymous));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " tap(pager, main.getString(R.string.layou");
		tap(pager, main.getString(R.string.layout_more_info));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " tap(pager, main.getString(R.string.layou");
		click(dialog(main.getString(R.string.settings_recording_stext)), AlertDialog.BUTTON_NEUTRAL);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " click(dialog(main.getString(R.string.set");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		tap(pager, main.getString(R.string.layout_finn_store));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " tap(pager, main.getString(R.string.layou");
		assertEquals(main.getString(R.string.finn_url), startedIntent(main, Intent.ACTION_VIEW).getDataString());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(main.getString(R.string.fin");
		// a slip: a drag that only touches the last page and goes back keeps the introduction
		drag(pager, .9f, .8f, .7f, .6f, .7f, .8f, .9f);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " drag(pager, .9f, .8f, .7f, .6f, .7f, .8f");
		assertEquals(View.VISIBLE, pager.getVisibility());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(View.VISIBLE, pager.getVisi");
		assertFalse(BCGApp.isIntroductionViewed());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertFalse(BCGApp.isIntroductionViewed(");
		waitUntil(() -> BCGApp.getDBWrapper().isCitiesDatabaseAvailable());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " waitUntil(() -> BCGApp.getDBWrapper().is");
		swipe(pager);
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " swipe(pager);");
		assertEquals(View.GONE, pager.getVisibility());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(View.GONE, pager.getVisibil");
		assertTrue(BCGApp.isIntroductionViewed());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertTrue(BCGApp.isIntroductionViewed()");
		assertEquals(1, BCGApp.getSettings().getBikeProfile());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(1, BCGApp.getSettings().get");
		assertEquals(2, BCGApp.getSettings().getRoutingProfile());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(2, BCGApp.getSettings().get");
		assertEquals("pseudonymous", BCGApp.getSettings().getTrackingSetting());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(pseudonymous, BCGApp.getS");
		waitUntil(() -> !server.requests("/rec_settings.php").isEmpty());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " waitUntil(() -> !server.requests(/rec_s");
		List<Request> ping = server.requests("/rec_settings.php");
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " List<Request> ping = server.requests(/r");
		assertEquals(1, ping.size());
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertEquals(1, ping.size());");
		assertTrue(ping.get(0).query(), ping.get(0).query().matches("preselected=(on|off)&selected=pseudy&infoViewed=yes"));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertTrue(ping.get(0).query(), ping.get");
		assertNotNull(startedIntent(main, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertNotNull(startedIntent(main, TextTo");
		assertNotNull(dialog(main.getString(R.string.wanna_install_due_to_location)));
		System.err.println("T " + System.currentTimeMillis() % 1000000 + " assertNotNull(dialog(main.getString(R.st");
	}
}
