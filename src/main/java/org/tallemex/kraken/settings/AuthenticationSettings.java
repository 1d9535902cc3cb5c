package org.tallemex.kraken.settings;

/**
 * Settings for saving and reading authentication parameters.
 */
public interface AuthenticationSettings {

    // The authentication account's username and password

    public String getUsername();
    /**
     * Read together with getUsername(); the two make up one account login.
     */
    public String getPassword();

}
