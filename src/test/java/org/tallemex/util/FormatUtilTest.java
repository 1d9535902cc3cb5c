/*
 * Checks FormatUtil's strings: distances round loosely and change unit above a kilometre, or stay
 * in yards below a mile, a negative distance prints "?", and durations drop leftover seconds.
 */
package org.tallemex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {

	@Test
	public void distancesRoundLooselyAndSwitchUnitsAboveOneKilometreOrMile() {
		assertEquals("1.2 km", FormatUtil.getHumanReadableDistanceCustom(1234, true, true, true, false));
		assertEquals("150 m", FormatUtil.getHumanReadableDistanceCustom(137, true, true, true, false));
		assertEquals("15m", FormatUtil.getHumanReadableDistanceCustom(13, false, false, true, false));
		assertEquals("?", FormatUtil.getHumanReadableDistance(-1, false));
		// 1000 m are 1093 yd, below a mile: yards, loosely rounded
		assertEquals("1100 yd", FormatUtil.getHumanReadableDistanceCustom(1000, true, true, true, true));
	}

	@Test
	public void durationsTruncateToWholeMinutes() {
		assertEquals("59 s", FormatUtil.getHumanReadableDuration(59));
		// 3725 s is 1 h 2 min 5 s, and the 5 s are dropped.
		assertEquals("1 h 2 min", FormatUtil.getHumanReadableDuration(3725));
		assertEquals(FormatUtil.TimeUnits.HOUR, FormatUtil.getTimeUnits(7200));
		// Exactly 7200 s still counts as a single hour.
		assertEquals(FormatUtil.TimeUnits.HOURS, FormatUtil.getTimeUnits(7201));
	}
}
