/*
 * Callbacks through which a display service reports navigation display state, route and location
 * updates, GPS state, screen rotation and audio output changes to an implementer.
 */
package org.tallemex.service.model;

import org.tallemex.kraken.KrakenLocationProvider;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.service.librouting.GeoPoint;

public interface DisplayServiceListener {
    void displayStateChanged(DisplayState state, boolean isRerouting, int radius);

    void routeChanged();

    void interimLocationChanged(GeoPoint pos);

    void receivedFirstLocation(GeoPoint pos);

    void navigationComplete();

    void onGpsStateChanged(KrakenLocationProvider.LocationState state);

    void orientationChanged(int displayRotation);

    /**
     * Pairs the AudioOutput target with an integer audio stream.
     */
    void audioOutputChanged(AudioOutput audioOutput, int audioStream);
}
