/*
 * Checks that a launching moment built from FromTime/ToTime XML accepts a clock time only inside
 * its window, including a window that wraps past midnight.
 */
package com.selteria.etl.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.junit.jupiter.api.Test;

public class GxLaunchMomentTest {
	static boolean accepts(String from, String to, String time) throws Throwable {
		GxLaunchMoment moment = new GxLaunchMoment(GxXmlUtils.stringToDoc(
			"<launchingMoment><FromTime>" + from + "</FromTime><ToTime>" + to + "</ToTime></launchingMoment>").getDocumentElement());
		// The date stays fixed, so only the time of day differs between cases.
		return moment.checkTimes(GxUtils.parseDateTime("2026.03.10 " + time, "yyyy.MM.dd HH:mm:ss"));
	}

	@Test
	public void windowAcrossMidnightAcceptsOnlyItsOwnHours() throws Throwable {
		assertEquals(true, accepts("22:00:00", "06:00:00", "22:00:00"));
		assertEquals(true, accepts("22:00:00", "06:00:00", "23:30:00"));
		assertEquals(true, accepts("22:00:00", "06:00:00", "03:00:00"));
		// Both ends count as inside: 22:00:00 and 06:00:00 pass, while 21:59:59, one second before
		// the start, does not.
		assertEquals(true, accepts("22:00:00", "06:00:00", "06:00:00"));
		assertEquals(false, accepts("22:00:00", "06:00:00", "12:00:00"));
		assertEquals(false, accepts("22:00:00", "06:00:00", "21:59:59"));
		assertEquals(true, accepts("08:00:00", "17:00:00", "12:00:00"));
		assertEquals(false, accepts("08:00:00", "17:00:00", "18:00:00"));
	}
}
