/*
 * Receives map taps, long presses, surface creation and projection changes forwarded by
 * SKMapHelper, mostly through its UI-thread handler.
 */
package org.tallemex.skobbler;

import com.skobbler.ngx.map.SKScreenPoint;

public interface SKMapHelperListener {

    public void onMapSingleTap(SKScreenPoint pointOnScreen);
    public void onMapLongPress(SKScreenPoint pointOnScreen);
    public void onSurfaceCreated();
    public void onMapProjectionChanged();

}
