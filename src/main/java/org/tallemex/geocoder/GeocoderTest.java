/*
 * Debug helper that opens a Geocoder on the selected city's map database, with a limit of 40
 * results, and logs either every completion for a query or the single precise result.
 */
package org.tallemex.geocoder;

import android.util.Log;

import org.tallemex.BCGApp;

public class GeocoderTest {	
	private Geocoder geocoder;

	public GeocoderTest() {
		geocoder = new Geocoder(
				BCGApp.getDBWrapper().getMapDatabasePath(BCGApp.getInstance().getSelectedCity()),
				new GeocoderSettings(40, false));
	}

	public void outputCompletions(String query) {
		// Starts the query with result id 0; the results are then pulled one by one.
		geocoder.query(query, 0);
		GeocoderResult result = geocoder.getNextResult();
		// getNextResult must return a non-null result; the loop stops only on a result whose type
		// is the end marker.
		while (result.resultType != Geocoder.GEOCODER_END_OF_RESULTS) {
			Log.d("BCGApp", "Result: " + result.toString());
			result = geocoder.getNextResult();
		}
	}

	public void outputPrecise(String query) {
		Log.d("BCGApp", geocoder.getSinglePreciseResult(query, 0).toString());
	}
}
