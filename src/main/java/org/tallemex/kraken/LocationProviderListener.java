/*
 * Callback interface for location fixes and provider state changes.
 */
package org.tallemex.kraken;

import android.location.Location;

public interface LocationProviderListener {

    public void locationChanged(Location l);
    public void onLocationStateChanged(KrakenLocationProvider.LocationState newState);
}
