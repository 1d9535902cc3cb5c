/*
 * Java side of a native geocoder: the constructor opens a database through native init, and all
 * work is done by native methods. Results are read by calling query and then getNextResult
 * repeatedly until a result's type is GEOCODER_END_OF_RESULTS, or in one step with
 * getSinglePreciseResult. The native object is released only in finalize.
 */
package org.tallemex.geocoder;

import org.tallemex.jnigen.annotations.API;
import org.tallemex.jnigen.annotations.Constructor;
import org.tallemex.jnigen.annotations.Destructor;
import org.tallemex.jnigen.annotations.InternalMemory;

@API("Geocoder")
public class Geocoder {
	/**
	 * Not read or written by any Java code here; only the native methods use it.
	 */
	@InternalMemory
	private long ptr;

	static
	{
		// Runs once, when the class is first initialized; stlport_shared is loaded before
		// routing_jni, and both must be loaded before any native method is called.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("routing_jni");
	}

	public final static int GEO_IMPORTANCE_UNDEFINED = 0;
	public final static int GEO_IMPORTANCE_PREFIX = 128;
	/**
	 * Bitwise OR of the prefix bit with 64, giving 192.
	 */
	public final static int GEO_IMPORTANCE_ANY = GEO_IMPORTANCE_PREFIX | 64;

	/**
	 * Values of GeocoderResult.resultType; GEOCODER_END_OF_RESULTS ends the getNextResult
	 * sequence.
	 */
	public final static int GEOCODER_END_OF_RESULTS = 0;
	public final static int GEOCODER_POINT = 1;
	public final static int GEOCODER_GUESSED_POINT = 2;
	public final static int GEOCODER_AREA_POINT = 3;
	public final static int GEOCODER_AREA = 4;

	public Geocoder(String databasePath, GeocoderSettings settings) {
		init(databasePath, settings);
	}

	public native void interrupt();
	public native void interruptUsingCallback();

	public native void setPositionHint(int latE7, int lonE7);
	public native void clearPositionHint();
	public native void query(String query, long resultId);
	public native GeocoderResult getNextResult();
	public native GeocoderResult getSinglePreciseResult(String query, long resultId);
	public native boolean hasHouseNumbersFirst();
	public native boolean hasAutocompleteHouseNumbers();

	@Constructor
	private native void init(String databasePath, GeocoderSettings settings);

	@Destructor
	private native void destroy();

	@Override
	protected void finalize() throws Throwable {
		// No explicit close exists, so the native memory stays allocated until the garbage
		// collector finalizes this object.
		destroy();
	}
}
