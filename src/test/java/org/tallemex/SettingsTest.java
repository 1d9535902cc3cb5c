/*
 * Robolectric tests for the settings screen and the seek bar helper it uses. tapEntry clicks each
 * list row whose preference title, or item text, equals the label, then idles a second; choose
 * taps a setting and then picks an entry from the dialog it opened. The main test changes every
 * setting through the screen and checks what Settings and BCGApp report afterwards. The second
 * test checks the value the helper reports before any touch.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.Settings;
import org.tallemex.util.SmoothSeekBarHelper;
import org.bikenatureguide.R;

public class SettingsTest extends AppTestBase {

	/** Taps the row whose item (or preference title) is this text. */
	public static void tapEntry(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Preferences are matched by title; any other item is matched by its toString().
			if (text.equals(item instanceof Preference ? ((Preference) item).getTitle() : item.toString()))
				list.performItemClick(null, i, i);
		}
		// One second of looper time lets the dialog or change that the click triggered settle
		// before the next step.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void choose(ListView settings, String setting, String entry) {
		tapEntry(settings, setting);
		// The latest dialog is the choice list opened by the setting just tapped.
		tapEntry(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
	}

	@Test
	public void settingsScreenChangesWhatTheAppReads() throws Exception {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Settings settings = BCGApp.getSettings();
		// Before any change, the preselected recording mode equals the current one.
		assertEquals(settings.getTrackingSetting(), settings.getTrackingPreselected());
		ListView list = screen.getListView();
		choose(list, "Bike type", "Road bike");
		choose(list, "Ride recording", "Anonymous");
		choose(list, "Upload rides", "Over any connection");
		choose(list, "Screen during navigation", "Turn the screen off");
		choose(list, "Units", "Miles");
		choose(list, "Second language", "German");
		// the route style bar is let go between two stops: it snaps to the nearer one
		SeekBar bar = (SeekBar) list.findViewById(R.id.settings_seek_bar);
		// The listener is called around setProgress to stand in for a drag; the snapping happens
		// when tracking stops.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(80);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(100, bar.getProgress());
		// The bar, released at 80 and snapped to 100, yields routing profile 2.
		assertEquals(2, settings.getRoutingProfile());
		assertEquals(2, settings.getBikeProfile());
		assertEquals(Settings.TRACKING_PSEUDONYMOUS, settings.getTrackingSetting());
		assertTrue(settings.isTrackingEnabled());
		assertFalse(settings.getUploadUsingWifi());
		assertEquals(Settings.AUTODIM_TURNSCREENOFF, settings.getAutoDimSetting());
		assertTrue(BCGApp.useImperialUnits());
		assertEquals("de", settings.getFallbackLanguage());
		// the language columns are chosen again with the new second language
		assertEquals("de", BCGApp.getDBWrapper().getDBVersion(null).userFallbackLanguage);
		// Switching recording off must turn tracking off again.
		choose(list, "Ride recording", "Off");
		assertFalse(settings.isTrackingEnabled());
	}

	@Test
	public void aSeekBarGivesItsStartingValueBeforeItIsTouched() {
		// Expects getModelProgress to give 1, the value passed last, while the bar has not been
		// touched.
		assertEquals(1, new SmoothSeekBarHelper(new SeekBar(BCGApp.getInstance()), 2, 1).getModelProgress());
	}
}
