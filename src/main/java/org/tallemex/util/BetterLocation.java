package org.tallemex.util;

import android.location.Location;

public class BetterLocation {

	private static final int MAXIMUM_LOCATION_TIME_DIFF_MSEC = 15 * 1000; // 15 seconds
	private static final int MAXIMUM_LOCATION_AGE_MSEC = 5 * 60 * 1000; // 5 minutes
	
	protected Location currentBestLocation;
	private long currentBestLocationTimestampMsec;
	
	public boolean isBetterLocation( Location location ) {
		// true means the location was accepted and stored. A rejected location leaves the current
		// best untouched.
		boolean result = true;

        if ( location == null) {
        	result = false;
        } else if ( currentBestLocation == null ) {
			// A new location is always better than no location
			setCurrentBestLocationAndTimestamp(location);
		} else {
			
			// Accuracy is in metres, and the int cast truncates the difference. Example: best 10
			// m, new 250 m gives a delta of 240, which counts as significantly less accurate.
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
			// Measured from when the best location was stored, not from its fix time. After 15 s,
			// any new location replaces it regardless of accuracy.
			boolean isSignificantlyNewer = System.currentTimeMillis() - currentBestLocationTimestampMsec > MAXIMUM_LOCATION_TIME_DIFF_MSEC;
		
			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
												currentBestLocation.getProvider());
				
			// Determine location quality using a combination of timeliness and accuracy
			if (isSignificantlyNewer) {
				setCurrentBestLocationAndTimestamp(location);
			} else if (isMoreAccurate) {
		        setCurrentBestLocationAndTimestamp(location);
			} else if ((!isSignificantlyLessAccurate) && isFromSameProvider) {
		        setCurrentBestLocationAndTimestamp(location);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	private void setCurrentBestLocationAndTimestamp( Location location ) {
		currentBestLocation = location;
		currentBestLocationTimestampMsec = System.currentTimeMillis();
	}
	
    /**
     * Returns the current best location	
     * 
     * @return current best location
     */
	public Location getCurrentBetterLocation() {
		return currentBestLocation;
	}

	/**
	 * Determines whether the given location is too old to make use of.
	 *
	 * @param  location the location to check
	 *
	 * @return boolean flag
	 */
	public boolean locationTooOld( Location location ) {
		boolean result = true;
		if ( location != null ) {
			long locationTimeStamp = location.getTime();
			long currentTime = System.currentTimeMillis();
			// Compares the fix time with the device clock. Null counts as too old.
			result = currentTime - locationTimeStamp > MAXIMUM_LOCATION_AGE_MSEC;
		}
		return result;
	}
    /**
     * Checks whether two providers are the same
     * 
     * @param provider1	first provider to check
     * @param provider2	second provider to check
     * 
     * @return boolean flag 
     */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

}
