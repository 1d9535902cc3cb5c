/*
 * Adds up a ride's distance, track count and time for a city's cycle-to-free trial, loading stored
 * totals from CycleToFree at construction and writing new totals back in stopTrackTrial.
 * trackTrial takes consecutive location pairs during the ride; for a null or non-cycle-to-free
 * city both methods return at once.
 */
package org.tallemex.util;

import android.location.Location;

import org.tallemex.billing.CycleToFree;
import org.tallemex.data.model.City;

public class TrialTracker {

    /**
     * Meters; a jump longer than this between two fixes is skipped rather than counted.
     */
    public final static int MAX_TRIAL_DISTANCE_PER_UPDATE = 225;
    private float coveredDistance;
    private int trackCount;
    private long cycledTime;
    private long trackStartTime;
    private City city;
    private float trackDistance;
    private boolean isNotCycleToFreeCity;
    private CycleToFree mCycleToFree;

    public TrialTracker(CycleToFree cycleToFree, City city) {
        this.mCycleToFree = cycleToFree;
        this.isNotCycleToFreeCity = city == null || !cycleToFree.isCycleToFree(city);
        if (!isNotCycleToFreeCity) {
            initValues(city);
        }
    }

    private void initValues(City city) {
        coveredDistance = mCycleToFree.getCycleToFreeCoveredDistance(city);
        trackCount = mCycleToFree.getCycleToFreeTrackCount(city);
        // Stored time times 1000, matching the millisecond differences from currentTimeMillis
        // added later.
        cycledTime = (long) (mCycleToFree.getCycleToFreeCyclingTime(city) * 1000);
        trackStartTime = System.currentTimeMillis();
        this.city = city;
    }

    public void trackTrial(Location l, Location lastL) {
        if (l == null || lastL == null || isNotCycleToFreeCity) {
            return;
        }
        float distance = l.distanceTo(lastL);
        if (distance > MAX_TRIAL_DISTANCE_PER_UPDATE) {
            App.log("distance too large for location update, skipping: " + distance);
            return;
        }
        trackDistance += distance;
        App.log("consuming: " + distance + " meters, covered distance so far: " + coveredDistance + " meters");
    }

    public void stopTrackTrial() {
        if (isNotCycleToFreeCity) {
            return;
        }
        mCycleToFree.setCycleToFreeCoveredDistance(city, coveredDistance + trackDistance);
        // A track counts only past 100 m and one minute since construction; e.g. 150 m in 45 s
        // saves distance and time but no track.
        if (trackDistance > 100 && (System.currentTimeMillis() - trackStartTime) > (60 * 1000)) {
            mCycleToFree.setCycleToFreeTrackCount(city, ++trackCount);
        }
        long elapsedTime = System.currentTimeMillis() - trackStartTime;
        mCycleToFree.setCycleToFreeCyclingTime(city, cycledTime + elapsedTime);
    }
}
