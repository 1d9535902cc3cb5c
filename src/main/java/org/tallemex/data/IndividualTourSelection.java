/*
 * Holds the ordered list of points of interest for a user-built tour and an optional current
 * position, and estimates leg and total lengths. Every mutating method calls notifyChanged so that
 * registered DataSetObservers can refresh. Each leg is the haversine distance multiplied by 1.3
 * and truncated to int. The first leg starts at the current position when one is set, and
 * otherwise counts as 0.
 */
package org.tallemex.data;

import android.database.DataSetObservable;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.data.model.PoiModel;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.util.Geom;

public class IndividualTourSelection extends DataSetObservable {
	
	/**
	 * Turns straight-line distance into an estimated route length, for example 1000 becomes 1300.
	 */
	public static final double LENGTH_APPROXIMATION_FACTOR = 1.3;
	
	/**
	 * getPois returns this list itself, so changes made through it do not call notifyChanged.
	 */
	private List<PoiModel> pois = new ArrayList<PoiModel>();
	private GeoPoint currentPosition = new GeoPoint();
    private boolean currentPositionSet = false;
    private boolean currentPositionOutsideCity = false;
    
    // basic collection handling
	
	public void add(PoiModel poi) {
		pois.add(poi);
        notifyChanged();
	}
	
	public boolean contains(PoiModel poi) {
		return pois.contains(poi);
	}

	public void remove(PoiModel poi) {
		pois.remove(poi);
        notifyChanged();		
	}
	
	/**
	 * The poi must be in the list and not last; for [A,B,C], swapping A removes B and inserts it
	 * at 0, giving [B,A,C].
	 */
	public void swapWithNext(PoiModel poi) {
		int index = pois.indexOf(poi);
		pois.add(index, pois.remove(index+1));
        notifyChanged();
	}

	public void clear() {
		pois.clear();
        notifyChanged();
	}
	
	// advanced logic
	
	public boolean isEmpty() {
		return pois.isEmpty();
	}
	
	// approximation of the part of the tour between the last item and _poi_
	public int getDistanceFromLast(PoiModel poi) {
    	int distance;
    	if (pois.isEmpty()) {
    		if (currentPositionSet) {
	            distance = (int)(Geom.getHaversineDistance(currentPosition.lat, currentPosition.lon, poi.lat, poi.lon) * LENGTH_APPROXIMATION_FACTOR );
    		} else {
    			distance = 0;
    		}
    	} else {
        	PoiModel last_poi = pois.get(pois.size()-1);
        	distance = (int)(Geom.getHaversineDistance(poi.lat,poi.lon, last_poi.lat,last_poi.lon) * LENGTH_APPROXIMATION_FACTOR );        		
    	}
        return distance;
	}
	
    // approximation of the part of the tour between item _idx_-1 and _idx_
    public int getDistanceToPoiItem(int idx) {
    	PoiModel poi = pois.get(idx);
    	int distance; 
    	if (idx == 0) {
    		if (currentPositionSet) {
	            distance = (int)(Geom.getHaversineDistance(currentPosition.lat, currentPosition.lon, poi.lat, poi.lon) * LENGTH_APPROXIMATION_FACTOR );
    		} else {
    			distance = 0;
    		}
    	} else {
	    	PoiModel prev_poi = pois.get(idx-1);
	    	distance = (int)(Geom.getHaversineDistance(prev_poi.lat,prev_poi.lon,poi.lat,poi.lon) * LENGTH_APPROXIMATION_FACTOR );
    	}
        return distance;
    }
	
	/**
	 * Setting a position clears the outside-city flag, so at most one of the two flags is true at
	 * a time.
	 */
	public void setCurrentPosition(int lat, int lon) {
		currentPosition.lat = lat;
		currentPosition.lon = lon;
		currentPositionSet = true;
		currentPositionOutsideCity = false;
        notifyChanged();
	}
	
	public void setCurrentPositionOutsideCity() {
		// The old coordinates stay stored, but getCurrentPosition now returns null.
		currentPositionSet = false;
		currentPositionOutsideCity = true;
		notifyChanged();
	}	
	
	public GeoPoint getCurrentPosition() {
		// Returns a copy, so callers cannot change the stored position.
		return currentPositionSet ? new GeoPoint(currentPosition) : null;
	}

	public boolean isCurrentPositionSet() {
		return currentPositionSet;
	}
	
	public boolean isCurrentPositionOutsideCity() {
		return currentPositionOutsideCity;
	}	
	
	public boolean canStartTour() {
		// True with a position and at least one POI, or with two or more POIs.
		return (isCurrentPositionSet() && pois.size() > 0) || pois.size() > 1;
	}
	
    public int getDistanceFromCurrentPosition(int lat, int lon) {
    	// Uses the stored coordinates without checking currentPositionSet and applies no
    	// approximation factor.
    	return (int)Geom.getHaversineDistance(lat, lon, currentPosition.lat, currentPosition.lon);
    }

	public List<PoiModel> getPois() {
		return pois;
	}
	
    /**
     * Sums every leg; without a position the first leg is 0, so legs of 1300 and 650 after the
     * first give 1950.
     */
    public int getTotalDistance() {
    	int dist = 0;
    	for (int i=0; i < pois.size(); ++i) {
    		dist += getDistanceToPoiItem(i);
    	}
    	return dist;
    }
}
