/*
 * Tests the registration prompt after installing London. installLondon opens the city's details,
 * starts the download, waits until the download screen finishes and hands its result back to the
 * details. The details then ask about registering. Accepting goes through SettingsActivity and
 * ends the details with the finished download state and the city. Declining, or a stored user
 * name, closes the details without settings.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.data.DownloadHelper.DownloadState;
import org.tallemex.data.model.City;

public class LondonRegistrationTest extends AppTestBase {
	/** Installs London from its details and returns the details screen with the download's result. */
	private static CityDetailActivity installLondon() throws Exception {
		CityDetailActivity detail = openCity("United Kingdom", "London");
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		CityDownloadActivity download = started(CityDownloadActivity.class);
		waitUntil(download::isFinishing);
		// The prompt only appears once the download's result is delivered to the details screen.
		returnTo(detail, download);
		return detail;
	}

	@Test
	public void firstLondonInstallWithoutUserNameLeadsToTheSettingsForRegistration() throws Exception {
		CityDetailActivity detail = installLondon();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.london_registration), shadowOf(prompt).getMessage().toString());
		assertFalse(detail.isFinishing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SettingsActivity settings = started(SettingsActivity.class);
		settings.onBackPressed();
		returnTo(detail, settings);
		assertTrue(detail.isFinishing());
		// The result code is the id of the finished download state.
		assertEquals(DownloadState.DOWNLOAD_FINISHED.id, shadowOf(detail).getResultCode());
		assertEquals("gb-london", ((City) shadowOf(detail).getResultIntent().getSerializableExtra("city")).getCountryCityCode());
	}

	@Test
	public void declinedPromptOrKnownUserClosesTheDetailsWithoutSettings() throws Exception {
		CityDetailActivity detail = installLondon();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(detail.isFinishing());
		assertNull(shadowOf(BCGApp.getInstance()).peekNextStartedActivityForResult());

		// Uninstalling makes the next London install a fresh one.
		BCGApp.getInstance().uninstallCity(BCGApp.getDBWrapper().getCityByCode("gb-london", false));
		// A stored user name and password make the user known.
		PreferenceManager.getDefaultSharedPreferences(BCGApp.getInstance()).edit().putString("settings_userpass", "rider:pedal123").commit();
		assertTrue(installLondon().isFinishing());
		String text = detail.getString(R.string.london_registration);
		// Only one shown dialog carries the prompt, the one from the first install, so the second
		// install asked nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), text) != null).count());
	}
}
