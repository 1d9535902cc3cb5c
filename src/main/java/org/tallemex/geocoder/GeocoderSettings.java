/*
 * Settings record passed to the Geocoder constructor; the no-argument constructor leaves
 * resultLimit at 0 and the flag false.
 */
package org.tallemex.geocoder;

import org.tallemex.jnigen.annotations.Struct;

@Struct
public class GeocoderSettings {
	public int resultLimit;
	public boolean forceAutocompleteHouseNumbers;

	public GeocoderSettings() {}

	public GeocoderSettings(int resultLimit, boolean forceAutocompleteHouseNumbers) {
		this.resultLimit = resultLimit;
		this.forceAutocompleteHouseNumbers = forceAutocompleteHouseNumbers;
	}
}
