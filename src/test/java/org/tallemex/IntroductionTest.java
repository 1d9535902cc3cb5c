/*
 * Tests the first-run introduction pager on MainActivity. The helper drag feeds synthetic touch
 * events across the pager, then pumps the main looper and the scroller until the page settles;
 * swipe is a full right-to-left drag to the next page. The test walks the pages, taps the bike,
 * routing and tracking choices, and opens the more-info dialog and the store link. After the last
 * swipe it checks that the choices are stored, that one ping reaches the replacement server, and
 * that the startup checks have run.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.tallemex.MainActivityTest.*;

import android.app.AlertDialog;
import android.content.Intent;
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

	/** A finger moving across the pager through the given fractions of its width, then the frames (their scroll step) until it rests. */
	static void drag(ViewPager pager, float... xs) {
		// Every event shares down time t and is 10 ms after the previous one, so the pager sees a
		// quick fling.
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth(), action = MotionEvent.ACTION_DOWN;
		// The update sets the action for the next index: 0 is ACTION_DOWN, the middle ones
		// ACTION_MOVE, the last ACTION_UP. With nine fractions, 1 to 7 move and 8 lifts.
		for (int i = 0; i < xs.length; i++, action = i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i] * w, 100, 0));
		// Fifty 16 ms frames, about 800 ms, each followed by computeScroll so the settling
		// animation advances and ends.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
	}

	static void swipe(ViewPager pager) {
		// From 0.9 to 0.1 of the width, right to left, which moves to the next page.
		drag(pager, .9f, .8f, .7f, .6f, .5f, .4f, .3f, .2f, .1f);
	}

	@Test
	public void introductionStoresTheChoicesPingsAndRunsTheChecks() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = main.findViewById(R.id.introduction_pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// a fix in Madrid during the introduction is acted on once it is over
		gpsFix(40.42, -3.70);
		swipe(pager);
		tap(pager, main.getString(R.string.layout_bike_mountain));
		swipe(pager);
		tap(pager, main.getString(R.string.layout_routing_fast));
		swipe(pager);
		swipe(pager);
		tap(pager, main.getString(R.string.layout_tracking_pseudonymous));
		tap(pager, main.getString(R.string.layout_more_info));
		click(dialog(main.getString(R.string.settings_recording_stext)), AlertDialog.BUTTON_NEUTRAL);
		swipe(pager);
		swipe(pager);
		tap(pager, main.getString(R.string.layout_finn_store));
		assertEquals(main.getString(R.string.finn_url), startedIntent(main, Intent.ACTION_VIEW).getDataString());
		// a slip: a drag that only touches the last page and goes back keeps the introduction
		drag(pager, .9f, .8f, .7f, .6f, .7f, .8f, .9f);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertFalse(BCGApp.isIntroductionViewed());
		waitUntil(() -> BCGApp.getDBWrapper().isCitiesDatabaseAvailable());
		swipe(pager);
		assertEquals(View.GONE, pager.getVisibility());
		assertTrue(BCGApp.isIntroductionViewed());
		// The mountain bike and fast routing taps are stored as profiles 1 and 2.
		assertEquals(1, BCGApp.getSettings().getBikeProfile());
		assertEquals(2, BCGApp.getSettings().getRoutingProfile());
		assertEquals("pseudonymous", BCGApp.getSettings().getTrackingSetting());
		waitUntil(() -> !server.requests("/rec_settings.php").isEmpty());
		List<Request> ping = server.requests("/rec_settings.php");
		assertEquals(1, ping.size());
		// Preselected may be on or off; selected is pseudy and infoViewed is yes since more-info
		// was opened. The query itself is the failure message.
		assertTrue(ping.get(0).query(), ping.get(0).query().matches("preselected=(on|off)&selected=pseudy&infoViewed=yes"));
		assertNotNull(startedIntent(main, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
		// The Madrid fix sent during the introduction leads to a download offer now that the
		// introduction is over.
		assertNotNull(dialog(main.getString(R.string.wanna_install_due_to_location)));
	}
}
