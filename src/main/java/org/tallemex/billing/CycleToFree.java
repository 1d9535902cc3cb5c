package org.tallemex.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tallemex.data.model.City;

/**
 * The distance trial ("cycle to free"): a paid city may be ridden for free until
 * TRIAL_ALLOWANCE_METERS are covered in it. Stored in the "cycletofree" prefs, the counters keyed
 * by country city code, the promotion marks under "promo.<code>".
 */
public class CycleToFree {
    public static final int TRIAL_ALLOWANCE_METERS = 50000;
    /** The promotion a trial download passes; its mark puts the city in trial mode. */
    private static final String PROMOTION = "cycle_to_free";

    private SharedPreferences prefs;

    public CycleToFree(Context context) {
        prefs = context.getSharedPreferences("cycletofree", 0);
    }

    private static String key(City city, String counter) {
        return city.getCountryCityCode() + "." + counter;
    }

    /**
     * Starting again keeps the counters, so a used-up trial stays used up.
     */
    public void initCycleToFreeMode(City city) {
        markPromotional(PROMOTION, city);
    }

    public boolean isCycleToFree(City city) {
        return city != null && isPromotionalSet(PROMOTION, city);
    }

    public int getCycleToFreeCoveredDistance(City city) {
        return city == null ? 0 : (int) prefs.getFloat(key(city, "distance"), 0);
    }

    public void setCycleToFreeCoveredDistance(City city, float meters) {
        prefs.edit().putFloat(key(city, "distance"), meters).commit();
    }

    public int getCycleToFreeRemainingMeters(City city) {
        return Math.max(0, TRIAL_ALLOWANCE_METERS - getCycleToFreeCoveredDistance(city));
    }

    public int getCycleToFreeTrackCount(City city) {
        return prefs.getInt(key(city, "tracks"), 0);
    }

    public void setCycleToFreeTrackCount(City city, int count) {
        prefs.edit().putInt(key(city, "tracks"), count).commit();
    }

    /** In seconds. */
    public double getCycleToFreeCyclingTime(City city) {
        return prefs.getLong(key(city, "time"), 0) / 1000.0;
    }

    /** In milliseconds. */
    public void setCycleToFreeCyclingTime(City city, long millis) {
        prefs.edit().putLong(key(city, "time"), millis).commit();
    }

    /** False once the city's allowance is used, so no new trial starts there. */
    public boolean isCycleToFreeDownloadAllowed(City city) {
        return getCycleToFreeRemainingMeters(city) > 0;
    }

    /** True while the city is in trial mode with allowance left. */
    public boolean isCycleToFreeAllowed(City city) {
        return isCycleToFree(city) && getCycleToFreeRemainingMeters(city) > 0;
    }

    /**
     * Whether the trial still unlocks the city after a ride; log reports the counters.
     */
    public boolean isCycleToFreeUnlock(City city, boolean log) {
        boolean unlock = isCycleToFreeAllowed(city);
        if (log && isCycleToFree(city)) {
            Log.d("CycleToFree", city + ": " + getCycleToFreeCoveredDistance(city) + " m in "
                    + getCycleToFreeTrackCount(city) + " tracks, " + getCycleToFreeRemainingMeters(city) + " m left");
        }
        return unlock;
    }

    /** The country city codes marked with the promotion code; never null. */
    public List<String> getPromotionalUses(String code) {
        return new ArrayList<String>(prefs.getStringSet("promo." + code, new HashSet<String>()));
    }

    public void markPromotional(String code, City city) {
        Set<String> uses = new HashSet<String>(getPromotionalUses(code));
        uses.add(city.getCountryCityCode());
        prefs.edit().putStringSet("promo." + code, uses).commit();
    }

    public boolean isPromotionalSet(String code, City city) {
        return getPromotionalUses(code).contains(city.getCountryCityCode());
    }
}
