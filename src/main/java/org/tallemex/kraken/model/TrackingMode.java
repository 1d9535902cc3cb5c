/*
 * The two tracking modes, TRACK and DISTANCE, which can be looked up by ordinal.
 */
package org.tallemex.kraken.model;

public enum TrackingMode {
	TRACK,
	DISTANCE;
	
	/**
	 * An out-of-range index such as -1 or 2 returns defaultValue.
	 */
	public static TrackingMode fromInt(int i, TrackingMode defaultValue) {
		TrackingMode[] values = TrackingMode.values();
		return 0 <= i && i < values.length ? values[i] : defaultValue;
	}
}
