package org.tallemex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.bikenatureguide.R;

/**
 * The settings screen, on the default shared preferences that data/Settings reads.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracking setting has no XML default: its first read picks and stores the preselection.
		BCGApp.getSettings().getTrackingSetting();
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// The language columns are chosen once per database; a new fallback language needs them chosen again.
		if ("settings_fallback_lang".equals(key)) {
			BCGApp.getDBWrapper().clearDBVersions();
		}
	}
}
