/*
 * Callback interface for one location fix, or a timeout instead.
 */
package org.tallemex.kraken;

import android.location.Location;

public interface SingleLocationListener {

    public void onSingleLocationReceived(Location location);
    public void onLocationTimeOut();
}
