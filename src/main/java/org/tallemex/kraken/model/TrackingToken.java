/*
 * Mutable state of one tracking session: id, mode, the recordEmpty flag, start time, times of the
 * first and last fix, the last Location and the running distance. The copy constructor copies each
 * field, so the Location reference is shared rather than cloned.
 */
package org.tallemex.kraken.model;

import android.location.Location;

public class TrackingToken {
	
	public TrackingMode mode;
	
	public long id;
	
	public boolean recordEmpty;
	
	public Location lastLocation;
	
	public long startTime;
	
	public long firstLocationTime;
	
	public long lastLocationTime;
	
	public double distance;

	/**
	 * The times and distance start at 0 and lastLocation starts as null until callers set them.
	 */
	public TrackingToken(long id, TrackingMode mode, boolean recordEmpty) {
		this.mode = mode;
		this.id = id;
		this.recordEmpty = recordEmpty;
	}
	
	
	public TrackingToken(TrackingToken otherToken) {
		this.distance = otherToken.distance;
		this.id = otherToken.id;
		this.recordEmpty = otherToken.recordEmpty;
		this.lastLocation = otherToken.lastLocation;
		this.mode = otherToken.mode;
		this.startTime = otherToken.startTime;
		this.firstLocationTime = otherToken.firstLocationTime;
		this.lastLocationTime = otherToken.lastLocationTime;
		this.distance = otherToken.distance;
	}
}
