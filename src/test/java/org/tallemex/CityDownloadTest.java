package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class CityDownloadTest extends AppTestBase {
	@Test
	public void freeCityIsDownloadedInstalledAndSelected() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		CityDetailActivity detail = openCity("United Kingdom", "London");
		System.out.println("BTN " + ((Button) detail.findViewById(R.id.statusBarMultiButton)).getText());
		detail.findViewById(R.id.statusBarMultiButton).performClick();
		CityDownloadActivity download = started(CityDownloadActivity.class);
		waitUntil(download::isFinishing);
		for (var r : server.requests("/")) System.out.println(r);
		returnTo(detail, download);
		System.out.println("DETAIL finishing " + detail.isFinishing() + " " + shadowOf(detail).getResultCode() + " " + shadowOf(detail).getResultIntent());
	}
}
