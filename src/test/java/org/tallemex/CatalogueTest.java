package org.tallemex;

import static org.robolectric.Shadows.shadowOf;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class CatalogueTest extends AppTestBase {
	@Test
	public void explore() throws Exception {
		BCGApp.setIntroductionViewed(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.selectedCity).performClick();
		main.findViewById(R.id.finn_button).performClick();
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			if (i % 50 == 10) {
				System.out.println("=== " + i + " " + server.requests("/").size() + " " + shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
				Thread.getAllStackTraces().forEach((t, st) -> { System.out.println("T " + t + " " + t.getState()); for (int k = 0; k < Math.min(12, st.length); k++) System.out.println("   " + st[k]); });
			}
		}
	}
}
