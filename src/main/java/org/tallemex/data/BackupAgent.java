/*
 * Backs up a chosen subset of the default shared preferences through a separate preference file.
 * Before each backup, the listed keys are copied into that file along with the installation ID and
 * username, and the framework helper backs up the file. After a restore, the same keys are merged
 * into the default preferences, the file is emptied and the application is flagged as restored.
 */
package org.tallemex.data;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.tallemex.BCGApp;

@TargetApi(8)
public class BackupAgent extends BackupAgentHelper {

	/**
	 * Keys that travel through backup; originalUUID and usernameHint are written explicitly during
	 * backup and are merged back like the others on restore.
	 */
	private static final String[] INCLUDE_DEFAULT = new String[]{"settings_bike","settings_routing","settings_tracking",
		"settings_upload_mode","settings_fallback_lang","applicationStarts","introductionViewed","rateAppReminderDisabled",
		"originalUUID","usernameHint"};

	public void onCreate() {
		// The helper backs up the preference file named default_filtered, not the default
		// preferences, so only what onBackup copies there is included.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "default_filtered");
		addHelper("sharedPreferences", helper);
		super.onCreate();
	}

	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		// clean up preference file
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences f = getSharedPreferences("default_filtered", MODE_PRIVATE);

		// Clearing first drops keys from an earlier backup that are no longer in the default
		// preferences.
		copyPreferenceSubset(p, f, INCLUDE_DEFAULT, true, true);

		Editor e = f.edit();
		e.putString("originalUUID", BCGApp.getInstallationId());
		e.putString("usernameHint", BCGApp.getSettings().getUsername());
		// Committed synchronously before super.onBackup lets the helper read the file, so this
		// backup carries the current values.
		e.commit();
		
		super.onBackup(oldState, data, newState);
	}

	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences f = getSharedPreferences("default_filtered", MODE_PRIVATE);

		// No clearing and no overwriting: a restored key is applied only when the default
		// preferences lack it, so values already set on this device win.
		copyPreferenceSubset(f, p, INCLUDE_DEFAULT, false, false);

		Editor e = f.edit();
		e.clear();
		e.commit();

		BCGApp.setRestoredBackup(true);
	}


	/**
	 * Copies each entry of from whose key is in filter into to, using one editor that is committed
	 * once at the end; a null value is stored as a null string, and a value of unrecognised type
	 * is logged and skipped.
	 */
	public static void copyPreferenceSubset(SharedPreferences from, SharedPreferences to, String[] filter, boolean clearFirst, boolean overwrite) {
		Editor e = to.edit();
		if (clearFirst)
			e.clear();
		for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
			boolean addKey = false;
			for (String key : filter) {
				if (key.equals(entry.getKey())) {
					addKey = true;
					break;
				}
			}
			if (addKey) {
				if (overwrite || !to.contains(entry.getKey())) {
					if (entry.getValue() == null)
						e.putString(entry.getKey(), null);
					else if (entry.getValue() instanceof Boolean)
						e.putBoolean(entry.getKey(), (Boolean)entry.getValue());
					else if (entry.getValue() instanceof Float)
						e.putFloat(entry.getKey(), (Float)entry.getValue());
					else if (entry.getValue() instanceof Integer)
						e.putInt(entry.getKey(), (Integer)entry.getValue());
					else if (entry.getValue() instanceof Long)
						e.putLong(entry.getKey(), (Long)entry.getValue());
					else if (entry.getValue() instanceof String)
						e.putString(entry.getKey(), (String)entry.getValue());
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && entry.getValue() instanceof Set) {
						putStringSet(e, entry.getKey(), (Set<String>)entry.getValue());
					}
					else
						Log.w("BCGApp", "could not persist key "+entry.getKey()+": unknown class "+entry.getValue());
				}
			}
		}
		e.commit();
	}


	@TargetApi(11)
	private static final void putStringSet(Editor e, String key, Set<String> set) {
		e.putStringSet(key, set);
	}


}
