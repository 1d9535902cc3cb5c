package org.tallemex.data;

import org.tallemex.service.librouting.GeoPoint;

public class GeocodingResult {

	public enum ResultType {
		POI, STREET, APPROXIMATE_ADDRESS, EXACT_ADDRESS, OTHER

	}

	public ResultType result;

	/** geo position for result */
	public GeoPoint point;
	/** text describing result */
	public String text;
	/** 
	 * was this result from offline geocoding
	 */
	public boolean offline;
	/**
	 * results are derived from approximations (interpolation)
	 * hint to user
	 */
	public boolean approximate;
	

	public boolean isCacheableResult() {
		return result != ResultType.STREET;
	}

}
