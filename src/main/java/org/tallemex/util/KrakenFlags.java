/*
 * Holds one global, mutable debug switch, off by default.
 */
package org.tallemex.util;

public class KrakenFlags {
	
	public static boolean DEBUG = false;
	
}
