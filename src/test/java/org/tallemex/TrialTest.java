/*
 * Robolectric tests for the distance-limited trial of a paid city. askForTrial opens the city's
 * option panel, taps the trial button and returns the explanation dialog. Accepting starts a
 * download marked with the trial promotion, after which the city is unlocked in trial mode with
 * the full allowance left and the server records it as a trial. Declining starts nothing, and once
 * the allowance is used up the panel offers only a purchase.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.billing.CycleToFree;
import org.tallemex.data.model.City;

public class TrialTest extends AppTestBase {
	/** Opens the option panel of Madrid's details and taps the trial button; returns its explanation. */
	private static AlertDialog askForTrial(CityDetailActivity detail) {
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		detail.findViewById(R.id.city_trial_button).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void trialDownloadPutsThePaidCityInTrialMode() throws Exception {
		CityDetailActivity detail = openCity("Spain", "Madrid");
		AlertDialog explanation = askForTrial(detail);
		assertTrue(shadowOf(explanation).getMessage().toString().contains("Madrid"));
		// The positive button accepts the trial and starts the download screen.
		explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CityDownloadActivity download = started(CityDownloadActivity.class);
		assertEquals("cycle_to_free", download.getIntent().getStringExtra("promotion"));
		waitUntil(download::isFinishing);
		returnTo(detail, download);
		City madrid = BCGApp.getDBWrapper().getCityByCode("es-madrid", false);
		CycleToFree trial = BCGApp.getCycleToFree();
		assertTrue(trial.isCycleToFree(madrid));
		// No distance has been ridden yet, so the remaining distance equals the full allowance.
		assertEquals(CycleToFree.TRIAL_ALLOWANCE_METERS, trial.getCycleToFreeRemainingMeters(madrid));
		assertFalse(BCGApp.cityLocked(madrid));
		assertEquals("trial", calls("package.install").get(0).getString("justification"));
		assertEquals("trial", server.query("SELECT state FROM package WHERE id = 'es-madrid'").get(0)[0]);
	}

	@Test
	public void declinedOrUsedUpTrialStartsNoDownload() throws Exception {
		askForTrial(openCity("Spain", "Madrid")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// peek rather than get, so the check does not consume the recorded start.
		assertNull(shadowOf(BCGApp.getInstance()).peekNextStartedActivityForResult());
		// Recording the whole allowance as ridden uses up the trial before the city is opened
		// again.
		BCGApp.getCycleToFree().setCycleToFreeCoveredDistance(BCGApp.getDBWrapper().getCityByCode("es-madrid", false),
				CycleToFree.TRIAL_ALLOWANCE_METERS);
		CityDetailActivity detail = openCity("Spain", "Madrid");
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		// With no trial distance left, the trial button is hidden and the buy button shown.
		assertEquals(View.GONE, detail.findViewById(R.id.city_trial_button).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.city_purchase_button).getVisibility());
	}
}
