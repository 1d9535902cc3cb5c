package org.tallemex.kraken.settings;

/**
 * Settings for Rails interop API.
 */
public interface RailsAPIAuthentication {

    /**
	 * The device's UUID.
	 */
	String getDeviceUUID();

	/**
	 * The API key.
     * Note that this is NOT your password for the web site, so you MUST NOT
     * save the password!
	 */
	String getAPIKey();
	
}
