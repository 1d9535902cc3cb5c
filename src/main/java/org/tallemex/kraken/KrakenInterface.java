/*
 * Contract for a tracking component: callers set a description, start and stop tracking, query the
 * active state, the last-track-too-short flag and the last location, and register
 * TrackingStateListeners for state, location and storage events. The two notify methods match the
 * listener's last two callbacks by name.
 */
package org.tallemex.kraken;

import org.tallemex.kraken.model.TrackingToken;

public interface KrakenInterface {

    void setTrackingDescription(String description);

    void startTracking();

    void stopTracking();

    void stopIfPossible();

    @Deprecated
    void stopIfNotTracking();

    public interface TrackingStateListener {
        void trackingStateChanged(boolean trackingActive);

        /**
         * gpsState takes the provider's LocationState values: OFF, IDLE, SEARCHING or ON.
         */
        void locationStateChanged(KrakenLocationProvider.LocationState gpsState);

        void locationChanged(TrackingToken locationToken);

        void removedShortTrackFromDb();

        void deviceLowOnSpace();
    }

    public void addTrackingStateListener(TrackingStateListener listener);

    public void removeTrackingStateListener(TrackingStateListener listener);

    public boolean isTrackingActive();

    public boolean isLastTrackTooShort();

    public TrackingToken getLastLocation();

    void notifyDeviceLowOnSpace();

    void notifyShortTrackRemovedFromDb();
}
