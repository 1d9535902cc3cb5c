package org.tallemex.kraken.settings;

import org.tallemex.kraken.model.TrackingMode;

/**
 * Read-only view of tracking preferences; no method here writes a value back.
 */
public interface TrackingSettings {

    // Returns whether tracking is enabled. If true, the user wants it on.
    public boolean isTrackingEnabled();

    // Returns how tracking should function
    public TrackingMode getTrackingMode();

    // Returns whether tracking should automatically stop when the navigation service is stopped
    public boolean stopTrackingService();

    public boolean recordEmptyRoutes();

    public boolean cleanupSynchronizedTracks();

    public boolean getUploadUsingWifi();

}
