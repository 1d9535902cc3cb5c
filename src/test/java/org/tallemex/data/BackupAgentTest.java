/*
 * Calls the backup agent's onBackup and onRestore directly, then starts the app to see the
 * restored state. onBackup writes a filtered copy of the default preferences to
 * "default_filtered": the bike profile as a string, the user name from settings_userpass as
 * usernameHint, and the installation id as originalUUID. The password entry and the
 * do_not_press_cnt counter are left out. onRestore empties that set, keeps a bike type already
 * chosen on the device, sets the original installation id and marks the backup as restored. The
 * first launch afterwards consumes the restored flag, reports a data change and suggests signing
 * in as the saved user.
 */
package org.tallemex.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.AppTestBase;
import org.tallemex.BCGApp;
import org.tallemex.SettingsActivity;
import org.tallemex.SettingsTest;
import org.bikenatureguide.R;

public class BackupAgentTest extends AppTestBase {

	/**
	 * Each call opens a new temporary state file in the agent's cache directory for reading and
	 * writing.
	 */
	private static ParcelFileDescriptor state(BackupAgent agent) throws Exception {
		return ParcelFileDescriptor.open(File.createTempFile("state", null, agent.getCacheDir()), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Test
	public void backupAndRestoreSettings() throws Exception {
		BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(agent);
		BCGApp.getSettings().setBikeProfile(2);
		prefs.edit().putString("settings_userpass", "rider:pedal123").putInt("do_not_press_cnt", 3).commit();
		String uuid = BCGApp.getInstallationId();
		agent.onBackup(null, BackupDataOutputFactory.newInstance(), state(agent));
		Map<String, ?> saved = agent.getSharedPreferences("default_filtered", 0).getAll();
		assertEquals("2", saved.get("settings_bike"));
		// From "rider:pedal123" only the part before the colon, "rider", is kept.
		assertEquals("rider", saved.get("usernameHint"));
		assertEquals(uuid, saved.get("originalUUID"));
		assertFalse(saved.containsKey("settings_userpass") || saved.containsKey("do_not_press_cnt"));
		// on a new phone, where a bike type was already chosen, the system puts the saved set back
		prefs.edit().clear().putString("settings_bike", "1").commit();
		// The restore input is empty, so what gets restored is the default_filtered set the backup
		// left behind.
		agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, state(agent));
		assertTrue(agent.getSharedPreferences("default_filtered", 0).getAll().isEmpty());
		// The bike type chosen on the new phone, 1, wins over the saved 2.
		assertEquals(1, BCGApp.getSettings().getBikeProfile());
		assertEquals(uuid, BCGApp.getOriginalInstallationId());
		assertTrue(BCGApp.isRestoredBackup());
		// the next start suggests signing in as the saved user, and the account dialog offers that name
		launch();
		assertTrue(shadowOf(new BackupManager(agent)).isDataChanged());
		assertEquals("Login as 'rider' from settings?", ShadowToast.getTextOfLatestToast());
		// The restored flag holds for one start only.
		assertFalse(BCGApp.isRestoredBackup());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsTest.tapEntry(settings.getListView(), "Account");
		assertEquals("rider", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.settings_username)).getText().toString());
	}
}
