/*
 * Gives typed access to the app's default shared preferences, covering tracking consent, account
 * credentials, bike and routing profiles, units, upload mode and screen dimming. Each setter
 * writes one key and commits right away, and each getter supplies a default when the key is
 * missing. It also serves as the AuthenticationSettings and TrackingSettings source, where some
 * methods return fixed values instead of stored ones.
 */
package org.tallemex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import org.tallemex.gui.preferences.CredentialPreference;
import org.tallemex.kraken.model.TrackingMode;
import org.tallemex.kraken.settings.AuthenticationSettings;
import org.tallemex.kraken.settings.TrackingSettings;

public class Settings implements AuthenticationSettings, TrackingSettings {
	
	public static final String TRACKING_OFF = "off";
	public static final String TRACKING_PSEUDONYMOUS = "pseudonymous";
	public static final String TRACKING_PERSONALIZED = "personalized";
	
	public static final String KILOMETERS_PER_HOUR = "kmh";
	public static final String MILES_PER_HOUR = "mph";
	
	
	/**
	 * Number of routing profile options available to the users.
	 */
	public static final int NUM_ROUTING_PROFILES = 3;
	
	public final static String UPLOAD_MODE_WIFI = "wifi";
	public final static String UPLOAD_MODE_ALL= "all";
	
	public final static String AUTODIM_TURNSCREENOFF = "turnscreenoff";
	public final static String AUTODIM_DIM = "dim";
	public final static String AUTODIM_OFF = "off";
	
	private SharedPreferences preferences;
	
	public Settings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/***
	 * Returns true if the tracking should be used.
	 * @return true if tracking is enabled, false otherwise 
	 */
	@Override
	public boolean isTrackingEnabled() {
		// An unset key counts as off, so this returns false until getTrackingSetting or
		// setTrackingSetting has stored a value.
		return !TRACKING_OFF.equals(preferences.getString("settings_tracking", TRACKING_OFF));
	}
	
	/**
	 * Returns the settings for track recording.
	 * @return the track recording setting
	 */
	public String getTrackingSetting() {
		// On first call a default is drawn at random: personalized with probability 0.9, otherwise
		// off. It is saved both as the current setting and as the preselected value, so later
		// calls return the same choice.
		if (!preferences.contains("settings_tracking")) {
			String setting = TRACKING_OFF;
			if (Math.random() < 0.9) {
				setting = TRACKING_PERSONALIZED;
			}
			Editor editor = preferences.edit();
			editor.putString("settings_tracking", setting);
			editor.putString("settings_tracking_preselected", setting);
			editor.commit();
		}
		return preferences.getString("settings_tracking", TRACKING_OFF);
	}
	
	public void setTrackingSetting(String setting) {
		Editor editor = preferences.edit();
		editor.putString("settings_tracking", setting);
		editor.commit();
	}
	
	public String getTrackingPreselected() {
		return preferences.getString("settings_tracking_preselected", null);
	}
	
	public void setTrackingInfoViewed() {
		Editor editor = preferences.edit();
		editor.putBoolean("settings_tracking_infoviewed", true);
		editor.commit();
	}
	
	public boolean getTrackingInfoViewed() {
		return preferences.getBoolean("settings_tracking_infoviewed", false);
	}
	
	/**
	 * Returns the username of the account.
	 * @return the username as stored in the settings
	 */
	@Override
	public String getUsername() {
		// Username and password share one stored value, settings_userpass, which
		// CredentialPreference splits into its parts.
		return CredentialPreference.parseUsername(preferences.getString("settings_userpass", null));
	}
	
	/**
	 * Returns the password of the account.
	 * @return the password as stored in the settings
	 */
	@Override
	public String getPassword() {
		return CredentialPreference.parsePassword(preferences.getString("settings_userpass", null));
	}
	
	public int getBikeProfile() {
		// The bike profile is stored as a string and parsed here, so setBikeProfile must write it
		// as a decimal string; with no value stored the profile is 0.
		return Integer.parseInt(preferences.getString("settings_bike", "0"));
	}
	
	public int getRoutingProfile() {
		// Unlike the bike profile, the routing profile is stored as an int; it defaults to 1.
		return preferences.getInt("settings_routing", 1);
	}
	
	/**
	 * @return String null if no fallback
	 */
	public String getFallbackLanguage() {
		return preferences.getString("settings_fallback_lang", null);
	}
	
	@Override
	public boolean getUploadUsingWifi() {
		// A missing value means Wi-Fi only; any stored value other than wifi allows every
		// connection.
		return UPLOAD_MODE_WIFI.equals(preferences.getString("settings_upload_mode", UPLOAD_MODE_WIFI));
	}
	
	public void setUploadUsingWifi(boolean b) {
		Editor editor = preferences.edit();
		editor.putString("settings_upload_mode", b ? UPLOAD_MODE_WIFI : UPLOAD_MODE_ALL);
		editor.commit();
	}
	
	public String getAutoDimSetting() {
		return preferences.getString("settings_autodim", AUTODIM_DIM);
	}
	
	public void setBikeProfile(int profile) {
		Editor editor = preferences.edit();
		editor.putString("settings_bike", Integer.toString(profile));
		editor.commit();
	}
	
	public void setUnits(String unit) {
		Editor editor = preferences.edit();
		editor.putString("settings_units", unit);
		editor.commit();
	}

	public String getUnits() {
		return preferences.getString("settings_units", KILOMETERS_PER_HOUR);
	}

	public void setRoutingProfile(int profile) {
		Editor editor = preferences.edit();
		editor.putInt("settings_routing", profile);
		editor.commit();
	}

	@Override
	public boolean cleanupSynchronizedTracks() {
		return true;
	}

	@Override
	public TrackingMode getTrackingMode() {
		return TrackingMode.TRACK;
	}

	@Override
	public boolean recordEmptyRoutes() {
		return false;
	}

	@Override
	public boolean stopTrackingService() {
		return true;
	}
	
}
