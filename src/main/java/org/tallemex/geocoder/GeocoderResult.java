/*
 * Plain data record for one geocoder hit, filled by the native Geocoder methods. Coordinates are
 * integers scaled by 1e7, and the query text is split at the cursor position.
 */
package org.tallemex.geocoder;

import org.tallemex.jnigen.annotations.EnumCast;
import org.tallemex.jnigen.annotations.Struct;

@Struct
public class GeocoderResult {
	public String address;
	public String metadata;

	public int lonE7;
	public int latE7;

	public int importance;

	public long resultId;
	public String queryBeforeCursor;
	public String queryAfterCursor;

	public boolean matchedPrecisely;
	
	@EnumCast("GeocoderResultType")
	public int resultType;

	public boolean useDirectly;

	/**
	 * Divides the scaled coordinates back to degrees, for example latE7 523456789 prints as
	 * 52.3456789, and prints the query as before|after around the cursor.
	 */
	public String toString() {
		return "GeocoderResult(id: " + resultId
				+ " '" + address + "'"
				+ " [" + metadata + "]"
				+ " " + (latE7 / 1e7) + ", " + (lonE7 / 1e7)
				+ " importance: " + importance
				+ " matchedPrecisely: " + matchedPrecisely
				+ ", resultType: " + resultType
				+ ", useDirectly" + useDirectly
				+ ", query: '" + queryBeforeCursor + "|" + queryAfterCursor + "')";
	}
}
