package org.tallemex.service;

/**
 * This interface is to provide additional information about the POI from its ID to
 * be used in Voice guide.
 */
public interface POIDetails {
    /**
     * For voice output. NavigationService returns an empty string when the name is unknown.
     */
    public String getPOIName(long ID);
}
