/*
 * Drives the voucher flow of a city's detail screen from entry to result. redeem opens the option
 * panel, types a code into the entry dialog and confirms it. refused waits for an error dialog
 * with a given message, acknowledges it and reports whether the entry dialog came back. A valid
 * code starts the download activity carrying the normalized code, and the download cashes it with
 * the server. Codes refused on the device never reach voucher.verify, while refusals from the
 * server start no activity and leave the city locked.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tallemex.billing.CycleToFree;
import org.tallemex.data.model.City;

public class VoucherTest extends AppTestBase {
	/** Types the code into the voucher dialog of the city's option panel and confirms it. */
	private static void redeem(CityDetailActivity detail, String code) {
		// The voucher button lives in the option panel, so the multi-button is clicked first to
		// open it.
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		detail.findViewById(R.id.city_voucher_button).performClick();
		AlertDialog entry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(entry).getView()).getChildAt(0)).setText(code);
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the error message, acknowledges it and tells whether the entry dialog came back. */
	private static boolean refused(int message) throws Exception {
		String text = BCGApp.getInstance().getString(message);
		// Polls because the error dialog may appear later than the click; String.valueOf turns a
		// missing message into the text "null", so the comparison never throws.
		waitUntil(() -> text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs anything the error's button handler posted, such as reopening the entry
		// dialog, before the check below.
		ShadowLooper.idleMainLooper();
		// True only when a dialog other than the dismissed error is now the latest and is showing,
		// which means the entry dialog was offered again.
		return ShadowAlertDialog.getLatestAlertDialog() != error && ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}

	@Test
	public void validVoucherIsVerifiedThenCashedWithTheDownloadAndJustifiesThePackage() throws Exception {
		CityDetailActivity detail = openCity("Spain", "Madrid");
		redeem(detail, "madrid-ride-q");
		CityDownloadActivity download = started(CityDownloadActivity.class);
		// The typed "madrid-ride-q" reaches the download upper-cased with its hyphens dropped,
		// giving "MADRIDRIDEQ".
		assertEquals("MADRIDRIDEQ", download.getIntent().getStringExtra("voucher"));
		waitUntil(download::isFinishing);
		returnTo(detail, download);
		// The detail screen finishes once the download returns to it.
		assertTrue(detail.isFinishing());
		City madrid = BCGApp.getDBWrapper().getCityByCode("es-madrid", false);
		assertEquals("MADRIDRIDEQ", BCGApp.getVouchers().getVoucherForCity(madrid));
		assertEquals("voucher", calls("package.install").get(0).getString("justification"));
		assertEquals("MADRIDRIDEQ", calls("voucher.cash").get(0).getString("voucher"));
		// The city's voucher banner is fetched exactly once.
		assertEquals(1, server.requests("/banners/voucher-madrid-200x60.png").size());
		assertEquals("unlocked", server.query("SELECT state FROM package WHERE id = 'es-madrid' AND justification = 'voucher'").get(0)[0]);
		assertNotNull(server.query("SELECT used_by FROM voucher WHERE code = 'MADRIDRIDEQ'").get(0)[0]);
	}

	@Test
	public void shortOrMistypedCodeIsRefusedOnTheDeviceAndTheEntryComesBack() throws Exception {
		CityDetailActivity detail = openCity("Spain", "Madrid");
		redeem(detail, "MADRID");
		// "MADRID" is refused locally as too short, and the entry dialog is offered again for
		// another try.
		assertTrue(refused(R.string.voucher_too_short));
		redeem(detail, "MADRIDRIDEX");
		assertTrue(refused(R.string.voucher_invalid_voucher));
		// The mistyped code fails the device check, so no voucher.verify call ever carries it.
		assertTrue(calls("voucher.verify").stream().noneMatch(p -> p.optString("voucher").equals("MADRIDRIDEX")));
	}

	@Test
	public void usedUnknownAndOtherCityVouchersAreRefusedByTheServer() throws Exception {
		CityDetailActivity detail = openCity("Spain", "Madrid");
		redeem(detail, "USEDTICKETC");
		// A server refusal does not reopen the entry dialog, so refused returns false here.
		assertFalse(refused(R.string.voucher_already_used));
		redeem(detail, "AAAAAAAAH");
		assertFalse(refused(R.string.voucher_invalid_voucher));
		redeem(detail, "BARCELONASH");
		assertFalse(refused(R.string.voucher_not_for_city));
		// No download activity was started for any of the three codes.
		assertNull(shadowOf(BCGApp.getInstance()).peekNextStartedActivityForResult());
		assertFalse(BCGApp.getVouchers().isCityUnlocked(BCGApp.getDBWrapper().getCityByCode("es-madrid", false)));
	}

	@Test
	public void voucherUnlocksAnInstalledUsedUpTrialCityWithoutDownloadingAgain() throws Exception {
		City madrid = installCity("es-madrid");
		BCGApp.getCycleToFree().initCycleToFreeMode(madrid);
		// Covering exactly TRIAL_ALLOWANCE_METERS uses up the trial, so the installed city is
		// locked before the voucher is entered.
		BCGApp.getCycleToFree().setCycleToFreeCoveredDistance(madrid, CycleToFree.TRIAL_ALLOWANCE_METERS);
		assertTrue(BCGApp.cityLocked(madrid));
		// A baseline count, so that only requests made by the voucher unlock are measured below.
		int files = server.requests("/data/").size();
		CityDetailActivity detail = openCity("Spain", "Madrid");
		redeem(detail, "MADRIDTOURU");
		CityDownloadActivity download = started(CityDownloadActivity.class);
		waitUntil(download::isFinishing);
		assertEquals("MADRIDTOURU", calls("voucher.cash").get(calls("voucher.cash").size() - 1).getString("voucher"));
		// The unlock adds exactly one request under /data/.
		assertEquals(files + 1, server.requests("/data/").size());
		assertFalse(BCGApp.cityLocked(madrid));
	}
}
