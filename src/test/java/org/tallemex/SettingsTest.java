package org.tallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.bikenatureguide.R;

public class SettingsTest extends AppTestBase {

	static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void explore() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = s.getListView();
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) System.out.println(i + " " + list.getItemAtPosition(i));
		tapRow(list, "Units");
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		tapRow(d.getListView(), "Miles");
		idle();
		System.out.println("units " + BCGApp.getSettings().getUnits() + " imperial " + BCGApp.useImperialUnits() + " showing " + d.isShowing());
		tapRow(list, "Bike type");
		idle();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		tapRow(d.getListView(), "Road bike");
		idle();
		System.out.println("bike " + BCGApp.getSettings().getBikeProfile());
		SeekBar bar = (SeekBar) list.findViewById(R.id.settings_seek_bar);
		System.out.println("bar " + bar.getMax() + " " + bar.getProgress());
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(90);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		System.out.println("routing " + BCGApp.getSettings().getRoutingProfile() + " bar " + bar.getProgress());
		tapRow(list, "Account");
		idle();
		Dialog c = ShadowDialog.getLatestDialog();
		((EditText) c.findViewById(R.id.settings_username)).setText("rider");
		((EditText) c.findViewById(R.id.settings_password)).setText("wrong1");
		((AlertDialog) c).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !server.requests("/api/103").isEmpty());
		Thread.sleep(300); idle();
		System.out.println("note " + ((TextView) c.findViewById(R.id.settings_notification_text)).getText() + " link " + ((TextView) c.findViewById(R.id.settings_registration_link)).getText());
	}
}
