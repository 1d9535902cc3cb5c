/*
 * Robolectric test for the SIM-operator promotion in the city catalogue. The telephony shadow
 * reports the promoted operator before any city opens. The first city opened shows the promotion
 * dialog, is priced free and installs with the promotion passed to the download. The next city
 * shows no new dialog and keeps its normal price and buy button. promotionDialogs counts every
 * dialog shown so far whose window holds the promotion title.
 */
package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.tallemex.billing.Promotions;

public class PromotionTest extends AppTestBase {
	private static long promotionDialogs() {
		String title = BCGApp.getInstance().getString(R.string.promo_tmobileat_title);
		// ShadowDialog's list holds every dialog shown during the test, so the count only rises
		// when a new promotion dialog appears.
		return ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), title) != null).count();
	}

	@Test
	public void promotedSimOperatorGetsTheFirstCityFreeThenNoOther() throws Exception {
		// Set before any city is opened, so the first city detail screen already sees the promoted
		// operator.
		shadowOf((TelephonyManager) BCGApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(Promotions.T_MOBILE_AUSTRIA);
		CityDetailActivity madrid = openCity("Spain", "Madrid");
		AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, promotionDialogs());
		// The neutral button closes the promotion dialog before the price is read.
		welcome.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(madrid.getString(R.string.price_free), ((TextView) madrid.findViewById(R.id.cityPrice)).getText().toString());
		madrid.findViewById(R.id.statusBarMultiButton).performClick();
		CityDownloadActivity download = started(CityDownloadActivity.class);
		assertEquals(Promotions.T_MOBILE_AUSTRIA, download.getIntent().getStringExtra("promotion"));
		waitUntil(download::isFinishing);
		// Returns the download's result to the detail screen before the server calls are checked.
		returnTo(madrid, download);
		assertEquals("tmobile", calls("package.install").get(0).getString("justification"));
		assertEquals("unlocked", server.query("SELECT state FROM package WHERE id = 'es-madrid'").get(0)[0]);

		CityDetailActivity barcelona = openCity("Spain", "Barcelona");
		// Still 1: opening Barcelona must not show the promotion a second time.
		assertEquals(1, promotionDialogs());
		assertEquals("2.99 €", ((TextView) barcelona.findViewById(R.id.cityPrice)).getText().toString());
		barcelona.findViewById(R.id.statusBarMultiButton).performClick();
		// The option panel offers a purchase, with no update button, for a city that is not
		// installed.
		assertEquals(View.VISIBLE, barcelona.findViewById(R.id.city_purchase_button).getVisibility());
		assertEquals(View.GONE, barcelona.findViewById(R.id.city_update_button).getVisibility());
	}
}
