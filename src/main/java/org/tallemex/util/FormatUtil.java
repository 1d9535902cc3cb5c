package org.tallemex.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.tallemex.service.librouting.TurnDescription;

/**
 * The type Format util.
 */
public class FormatUtil {

	/**
	 * The constant SECONDS_PER_DAY.
	 */
	public static final int SECONDS_PER_DAY = 24 * 60 * 60;

	/**
	 * The constant SECONDS_PER_HOUR.
	 */
	public static final int SECONDS_PER_HOUR = 60 * 60;

	/**
	 * The constant SECONDS_PER_MINUTE.
	 */
	public static final int SECONDS_PER_MINUTE = 60;
	
	/**
	 * The constant METER_YARD_CONVERSION.
	 */
	public static final double METER_YARD_CONVERSION = 1.09360;
	
	/**
	 * The constant METERS_KILOMETERS_CONVERSION.
	 */
	private static final int METERS_KILOMETERS_CONVERSION = 1000;
	
	/**
	 * The constant YARDS_MILES_CONVERSION.
	 */
	private static final int YARDS_MILES_CONVERSION = 1760;
	
	/**
	 * The constant MILES_PER_HRS_CONVERSION.
	 */
	public static final double MILES_PER_HRS_CONVERSION = 2.23693629;
	
	/**
	 * The constant KILOMETERS_PER_HRS_CONVERSION.
	 */
	public static final double KILOMETERS_PER_HRS_CONVERSION = 3.6;
	
	/**
	 * The constant DF.
	 */
	private static final DecimalFormat DF = new DecimalFormat("#.#");

    /**
     * Gets human readable distance.
     *
     * @param distance   the distance
     * @param imperial   should true return yard and miles
     * @return the human readable distance
     */
	public static String getHumanReadableDistance(int distance, boolean imperial) {
		// Distances are rounded loosely and printed with a space before the unit.
		return getHumanReadableDistanceCustom(distance, true, true, false,
				imperial);
	}

    /**
     * Gets human readable distance custom.
     *
     * @param distance        the distance
     * @param loose           the loose
     * @param space           the space
     * @param machineReadable the machine readable
     * @param imperial        should true return yard and miles
     * @return the human readable distance custom
     */
	public static String getHumanReadableDistanceCustom(int distance,
			boolean loose, boolean space, boolean machineReadable, boolean imperial) {
		String result;
		// Imperial input is converted to whole yards first (truncated), so every later threshold
		// is in yards. For example, 1000 m becomes 1093 yd.
		if (imperial)
			distance = (int) (distance * METER_YARD_CONVERSION);
		// A negative distance prints as "?".
		if (distance < 0) {
			
			result = "?";
		
		} else {
			
			
			// Loose rounding coarsens with size. For example, 1234 becomes 1200, 137 becomes 150,
			// 57 becomes 60 and 23 becomes 25. Values up to 20 stay exact. The top threshold is
			// 1000 in both unit systems.
			if (loose) {
				if (distance > METERS_KILOMETERS_CONVERSION) {
					distance = ((distance + 50) / 100) * 100;
				} else if (distance > 100) {
					distance = ((distance + 25) / 50) * 50;
				} else if (distance > 50) {
					distance = ((distance + 5) / 10) * 10;
				} else if (distance > 20) {
					distance = ((distance + 2) / 5) * 5;
				}
			} else {
				// Strict mode rounds to the nearest 5 only below one km or mile. For example, 13
				// becomes 15.
				if (distance < getYardOrMeter(imperial)){
					distance = ((distance + 2) / 5) * 5;
				}
			}
			// getYardOrMeter returns a double, so the division keeps fractions. For example, 1234
			// m prints as "1.2 km".
			if (distance < getYardOrMeter(imperial)) {
				result = distance + (space ? " " : "") + (imperial ? "yd" : "m");
			} else {
				if(machineReadable){
					// A null Locale means no localization, so the decimal separator is always '.'
					// and one decimal is always shown.
					result = String.format((Locale) null, "%1$.1f", distance / getYardOrMeter(imperial)) + (space ? " " : "")
							+ (imperial ? "mi" : "km");
				}else {
					// DF follows the default locale and drops a trailing zero, so 2000 m prints as
					// "2 km".
					result = DF.format(distance / getYardOrMeter(imperial))
							+ (space ? " " : "") + (imperial ? "mi" : "km");
				}
			}
		}
		return result;
	}

	/**
	 * Gets human readable file size.
	 *
	 * @param size_bytes the size bytes
	 * @return the human readable file size
	 */
	public static String getHumanReadableFileSize(int size_bytes) {
		// si is fixed to true, so units step by 1000 with prefixes k, M, G and so on.
		boolean si = true;

		int unit = si ? 1000 : 1024;
		String result;
		if (size_bytes < unit) {
			result= size_bytes + " B";
		} else {
			// The exponent picks the prefix. For example, 1500 gives exp 1 and "1.5 kB". The int
			// range can reach at most G.
			int exp = (int) (Math.log(size_bytes) / Math.log(unit));
			String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
					+ (si ? "" : "i");
			result= String.format("%.1f %sB", size_bytes / Math.pow(unit, exp), pre);
		}
		return result;
	}

	/**
	 * Gets formatted price.
	 *
	 * @param p the p
	 * @return the formatted price
	 */
	public static String getFormattedPrice(double p){
		// Uses the default locale's separators and always shows exactly two decimals.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format(p);
	}
	
	/**
	 * Gets human readable duration.
	 *
	 * @param seconds the seconds
	 * @return the human readable duration
	 */
	public static String getHumanReadableDuration(int seconds) {

		String durationString;

			// Minutes are truncated, not rounded. For example, 3725 s prints as "1 h 2 min".
			if (seconds < SECONDS_PER_MINUTE) {
			durationString = seconds + " s";
			} else if (seconds < SECONDS_PER_HOUR) {
			durationString = seconds / SECONDS_PER_MINUTE + " min";
		} else {
			durationString = (seconds / SECONDS_PER_HOUR + " h")
					+ " "
					+ (seconds % SECONDS_PER_HOUR / SECONDS_PER_MINUTE + " min");
		}

		return durationString;

	}
	/**
	 * Gets the distance value in the unit matching its size
	 *
	 * @param distance in meters
	 * @param imperial true if yard and miles
	 * @return the units value
	 */
	public static String getUnitDependingDistance(int distance,boolean imperial) {
		// Integer division truncates. For example, 2500 m with imperial gives 2734 yd and then "1".
		// The same thresholds as getDistanceUnit keep the value and unit consistent.
		int distanceInYards = (int)(distance*METER_YARD_CONVERSION);
		return imperial ? (distance*METER_YARD_CONVERSION > YARDS_MILES_CONVERSION ? (distanceInYards/YARDS_MILES_CONVERSION)+"" : distanceInYards+"") : distance >METERS_KILOMETERS_CONVERSION ? (distance/METERS_KILOMETERS_CONVERSION)+"" : distance+"";
	}

	public enum TimeUnits {
		MINUTE, MINUTES, HOUR, HOURS, DAY, DAYS
	}
	public static String getDistanceUnit(int distance, boolean imperial) {
		// The thresholds are strict, so exactly 1000 m is shown in "m".
		return imperial ? (distance*METER_YARD_CONVERSION > YARDS_MILES_CONVERSION ? "mi" : "yd"): (distance> METERS_KILOMETERS_CONVERSION ? "km" : "m");
	}

	public static String getTimeNoUnits(int seconds) {
		// Counts are truncated and the thresholds are strict. For example, exactly 86400 s gives
		// 24, meaning hours.
		return seconds > SECONDS_PER_DAY ? seconds/SECONDS_PER_DAY+"" : seconds > SECONDS_PER_HOUR ? (seconds / SECONDS_PER_HOUR) + "" : seconds / SECONDS_PER_MINUTE + "";
	}
	/**
	 * Gets unit of time depending on the second number
	 *
	 * @param seconds number of seconds
	 * @return the units value
	 */
	public static TimeUnits getTimeUnits(int seconds) {
		TimeUnits value;
		// Plural forms start only above twice the unit. For example, 7200 s is HOUR and 7201 s is
		// HOURS. Anything up to 120 s, including zero or negative values, is MINUTE.
		if (seconds > SECONDS_PER_DAY*2) {
			value = TimeUnits.DAYS;
		} else if (seconds > SECONDS_PER_DAY) {
			value = TimeUnits.DAY;
		} else if (seconds> SECONDS_PER_HOUR*2) {
			value = TimeUnits.HOURS;
		} else if (seconds > SECONDS_PER_HOUR) {
			value = TimeUnits.HOUR;
		} else if (seconds > SECONDS_PER_MINUTE*2){
			value = TimeUnits.MINUTES;
		} else {
			value = TimeUnits.MINUTE;
		}

		return value;
	}

	private static double getYardOrMeter(boolean imperial) {
		return imperial ? YARDS_MILES_CONVERSION : METERS_KILOMETERS_CONVERSION;
	}
	
	/**
	 * Gets human readable duration as hh:mm:ss.
	 *
	 * @param seconds the seconds value
	 * @return the human readable duration BC
	 */
	public static String getHumanReadableDurationBC(int seconds) {
		String f = "%02d";
		// Hours do not wrap at 24. For example, 90061 s prints as "25:01:01".
		return String.format(f, (seconds / SECONDS_PER_HOUR)) + ":"
				+ String.format(f, seconds % SECONDS_PER_HOUR / SECONDS_PER_MINUTE) + ":"
				+ String.format(f, seconds % SECONDS_PER_HOUR % SECONDS_PER_MINUTE);
	}

	/**
	 * Gets turn arrow.
	 *
	 * @param t the t
	 * @return the turn arrow
	 */
	public static String getTurnArrow(TurnDescription t) {
		final String unicodeArrows = "\u2191\u2196\u2197\u2190\u2192\u2199\u2198\u2193";
		// direction indexes the eight-character string, so only 0 to 7 are valid. Any other value
		// throws.
		return unicodeArrows.charAt(t.direction) + "";
	}

	public static String toKPHorMPH(double metersPerSecond, boolean imperial) {
		String value;

		// The speed is rounded to a whole number.
		if(imperial)
			value = Math.round(metersPerSecond * MILES_PER_HRS_CONVERSION) + " mph";
		else
			value = Math.round(metersPerSecond * KILOMETERS_PER_HRS_CONVERSION) + " km/h";

		return value;
	}

	public static String setNonBreakingSpaces(String s) {
		// Only ASCII spaces are replaced, so a number stays on one line with its unit.
		return s.replace(' ', '\u00a0');
	}

	public static String join(String delim, List<?> objs) {
		StringBuffer b = new StringBuffer();

		// The delimiter goes only between items, and an empty list gives "". A null element
		// throws.
		boolean first = true;
		for (Object o : objs) {
			if (!first) {
				b.append(delim);
			}
			first = false;
			b.append(o.toString());
		}

		return b.toString();
	}

}
