/*
 * Robolectric tests for the main screen's menu, each starting from openMenu, which builds
 * MainActivity, opens the menu and clears the activities recorded during setup. The menu helper
 * taps rows by label and returns the activity the tap started, or null when the row showed a
 * dialog instead; dialogText then reads and closes that dialog. The tests check where each row
 * leads, the toast shown when no mail app resolves, and the phone-mount page's store and video
 * actions. They also check that playback controls stop their clip when removed from the screen.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.gui.PlaybackControls;
import org.bikenatureguide.R;

/**
 * Every test calls openMenu first, because controller and main are only set there.
 */
public class MenuTest extends AppTestBase {

	/**
	 * Kept so a test can drive MainActivity's lifecycle after setup, as menuRowsOpenTheirScreens
	 * does.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private void openMenu() {
		// Set before buildActivity so the flag is already in place when setup() creates the
		// activity.
		BCGApp.setIntroductionViewed(true);
		main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		main.findViewById(R.id.statusBarMenuButton).performClick();
		// Without this, the first getNextStartedActivity in a test could return an activity
		// started during setup instead of the one a menu tap started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Taps the menu row with this label; returns the activity the app started, if any. */
	private Intent menu(String label) {
		// Every row whose item equals the label is clicked, and the position doubles as the id; if
		// no row matches, nothing is clicked and the result is whatever was left recorded, usually
		// null.
		ListView list = (ListView) main.findViewById(R.id.menu_list);
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
		// Runs work the click posted to the main looper before the result is read.
		ShadowLooper.idleMainLooper();
		// Null when the tap opened a dialog or nothing, which is what the assertNull checks below
		// rely on.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Dismissed so the next dialog-showing row is not covered by this one; title and message
		// can still be read afterwards.
		dialog.dismiss();
		// Result has the form "Title: message", so the Credits check below only needs the prefix
		// "Credits: ".
		return shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		openMenu();
		assertEquals(SettingsActivity.class.getName(), menu("Settings").getComponent().getClassName());
		// Null because this row shows a dialog; the next line reads and closes it.
		assertNull(menu("Questions and answers"));
		assertTrue(dialogText().startsWith("Questions and answers: Do I need the internet?"));
		assertEquals("market://details?id=org.tallemex", menu("Rate the app").getDataString());
		Intent mail = menu("Send feedback");
		assertEquals("feedback@cycleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Tallemex version 2.3.0, robolectric, Android 15", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The tapped row starts a chooser, and the share intent itself travels inside it as
		// EXTRA_INTENT.
		Intent share = menu("Tell your friends").getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.cycleapp.example"));
		assertEquals(FinnPromoActivity.class.getName(), menu("Phone mount").getComponent().getClassName());
		assertEquals("http://www.cycleapp.example", menu("About").getDataString());
		assertNull(menu("Terms of use"));
		assertTrue(dialogText().startsWith("Disclaimer: Routes are suggestions only."));
		assertNull(menu("Credits"));
		assertTrue(dialogText().startsWith("Credits: "));
		// Tapped twice: the counter in the default shared preferences must reach 2, and the screen
		// ends in reverse portrait.
		menu("Do not press");
		menu("Do not press");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("do_not_press_cnt", 0));
		// the menu comes back after another screen; the menu button closes it
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertNotNull(main.findViewById(R.id.menu_list));
		main.findViewById(R.id.statusBarMenuButton).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(main.findViewById(R.id.menu_list));
	}

	@Test
	public void feedbackWithoutMailAppShowsToast() {
		openMenu();
		// From here, starting an activity that nothing resolves throws instead of being recorded,
		// so the app's fallback toast path runs.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(menu("Send feedback"));
		assertEquals("Sorry, couldn't find an App for that on your device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finnPageOpensStoreAndVideo() throws Exception {
		openMenu();
		// The intent the menu tap produced is used to build the promo screen, so it receives the
		// same extras as in the app.
		FinnPromoActivity finn = Robolectric.buildActivity(FinnPromoActivity.class, menu("Phone mount")).setup().get();
		tap(finn.getWindow().getDecorView(), finn.getString(R.string.layout_finn_store));
		assertEquals("http://www.cycleapp.example/mount", shadowOf(finn).getNextStartedActivity().getDataString());
		tap(finn.getWindow().getDecorView(), finn.getString(R.string.layout_finn_video));
		// The video is started for a result, and its data path points to a file the app wrote.
		Intent video = shadowOf(finn).getNextStartedActivityForResult().intent;
		File file = new File(video.getData().getPath());
		assertEquals("video/*", video.getType());
		// The file must hold as many bytes as a freshly opened stream of the raw video reports
		// available.
		assertEquals(finn.getResources().openRawResource(R.raw.finnmount).available(), file.length());
		// A cancelled result from the video player must delete the copied file.
		shadowOf(finn).receiveResult(video, Activity.RESULT_CANCELED, null);
		assertFalse(file.exists());
	}

	@Test
	public void playbackControlsStopTheirClipWhenRemoved() throws Exception {
		// One-element array so the lambda can store the player that the app creates.
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((made, shadow) -> player[0] = made);
		// Every data source reports 60000 ms of duration and no preparation delay, so the empty
		// temp file below can still play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		openMenu();
		ViewGroup content = main.findViewById(android.R.id.content);
		PlaybackControls controls = new PlaybackControls(main);
		content.addView(controls);
		controls.setFile(File.createTempFile("clip", ".mp3"));
		controls.findViewById(R.id.est_play).performClick();
		assertTrue(player[0].isPlaying());
		// Removing the view from the layout must be enough to stop playback; no other call is
		// made.
		content.removeView(controls);
		assertFalse(player[0].isPlaying());
	}

	@Test
	public void finnVideoWithoutPlayerShowsError() throws Exception {
		openMenu();
		FinnPromoActivity finn = Robolectric.buildActivity(FinnPromoActivity.class, menu("Phone mount")).setup().get();
		// Turned on after the promo screen is open, so only the video start meets the check and
		// fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(finn.getWindow().getDecorView(), finn.getString(R.string.layout_finn_video));
		assertEquals("Error!", ShadowToast.getTextOfLatestToast());
	}
}
