/*
 * Serializable value holder for one recorded track: its times, distance, average speed, sync
 * state, error count, app mode and tracking mode. Every constructor chains to the ten-argument
 * one, which sets the common fields. The shorter forms pass end_time 0, complete true, error_count
 * 0 and mode TRACK, then add duration together with either cccode or appMode.
 */
package org.tallemex.kraken.model;

import java.io.Serializable;

public class Track implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized Track objects readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -6858707505417795692L;
	
	public static final String APP_MODE_BIKECOMPUTER           = "bikecomp";
	
	public static final String APP_MODE_NAVIGATION_ROUTE       = "route";
	
	public static final String APP_MODE_NAVIGATION_TOUR_PREDEF = "tour_predef";
	
	public static final String APP_MODE_NAVIGATION_TOUR_CUSTOM = "tour_custom";
	
	public long id;
    
    public String name;
    
	public String desc;
	
	public long start_time;
	
	public long end_time;
	
	public int distance;
	
	public long duration;
	
	public double avg_speed;
	
	public int trackState;
	
	public String cccode;
	
	public boolean complete;
	
	public int error_count;
	
	public String appMode;
	
	public TrackingMode tracking_mode;
	
	/**
	 * track not uploaded
	 */
	public static final int TRACK_UNSYNCD = 1;
	
	/**
	 * track uploaded
	 */
	public static final int TRACK_SYNCD = 2;
	
	/**
	 * track point post processing completed
	 */
	public static final int TRACK_POST_PROCESSED = 3;
	
	
	/**
	 * Base constructor that every other constructor delegates to. The int id widens to the long
	 * field. It leaves duration, cccode, appMode and name at 0 or null.
	 */
	public Track(int id,
		       String desc, 
		       long start_time, 
		       long end_time, 
		       int distance,
		       double avg_speed,
		       int trackState,
		       boolean complete,
		       int error_count,
		       TrackingMode mode) {
		super();
		this.id = id;
		this.desc = desc;
		this.start_time = start_time;
		this.end_time = end_time;
		this.distance = distance;
		this.avg_speed = avg_speed;
		this.trackState = trackState;
		this.complete = complete;
		this.error_count = error_count;
		this.tracking_mode = mode;
	}
	
	
	/**
	 * Form for tracks recorded with a duration instead of an end time. desc stays null, end_time
	 * is 0, complete is true, error_count is 0 and mode is TRACK.
	 */
	public Track(int id, 
	           long start_time, 
               long duration, 
               int distance,
               double avg_speed,
               String cccode,
               int trackState) {
		this(id, null, start_time, 0, distance, avg_speed, trackState, true, 0, TrackingMode.TRACK);
		this.duration = duration;
		this.cccode = cccode;
	}
	
	
	/**
	 * Like the base constructor, but mode is fixed to TRACK and duration and appMode are added,
	 * for example one of the APP_MODE_* strings.
	 */
	public Track(int id, 
		       String additional_desc, 
		       long start_time, 
		       long end_time, 
		       int distance,
		       double avg_speed,
		       long duration,
		       int trackState,
		       boolean complete,
		       int error_count,
		       String appMode) {
		this(id, additional_desc, start_time, end_time, distance, avg_speed, trackState, complete, error_count, TrackingMode.TRACK);
		this.appMode = appMode;
		this.duration = duration;
	}

    
    /**
     * Same as the seven-argument form, but it also sets desc.
     */
    public Track(int id, String desc, long start_time, long duration, int distance, double avg_speed, String cccode, int trackState) {
		this(id, desc, start_time, 0, distance, avg_speed, trackState, true, 0, TrackingMode.TRACK);
		this.duration = duration;
		this.cccode = cccode;
    }
}
