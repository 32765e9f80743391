/*
 * Builds GxSchedulerTask objects from small XML rules with a chosen last start time and checks
 * isReadyToRun against the current clock. All times are set relative to now with ago, so the
 * results do not depend on when the test runs. Tests that need a time of day skip themselves near
 * midnight, or pick their launch windows by the current hour.
 */
package com.selteria.etl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.selteria.etl.sched.GxSchedulerTask;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/** The rules GxSchedulerTask.isReadyToRun applies: once, at a time of day, periodically, inside launch moments. */
public class GxScheduleRuleTest {
	/**
	 * One scheduler object is shared by every task in these tests.
	 */
	static final GxScheduler SCHEDULER = new GxScheduler();

	static GxSchedulerTask task(String rule, Timestamp lastStart) throws Throwable {
		// A null lastStart means the task has never started.
		return new GxSchedulerTask(SCHEDULER, "<xml><TASK_NAME>T</TASK_NAME><ETL_FILE>true</ETL_FILE>" + rule + "</xml>", lastStart, null);
	}

	/**
	 * A negative count gives a future time: ago(-3600) is an hour from now.
	 */
	static Timestamp ago(long seconds) {
		return new Timestamp(System.currentTimeMillis() - seconds * 1000L);
	}

	static String fmt(Timestamp t, String format) {
		return new SimpleDateFormat(format).format(t);
	}

	static String window(String from, String to) {
		return "<FromTime>" + from + "</FromTime><ToTime>" + to + "</ToTime>";
	}

	@Test
	public void runOnceStartsOnceWhenItsMomentHasPassed() throws Throwable {
		// The moment is 60 s ago. The task is ready if it has never started or last started before
		// the moment (3600 s ago), not if it started after it (30 s ago); a moment an hour ahead
		// is not ready yet.
		Timestamp moment = ago(60);
		String past = "<RunOnceDate>" + fmt(moment, "yyyy.MM.dd") + "</RunOnceDate><RunOnceTime>" + fmt(moment, "HH:mm:ss") + "</RunOnceTime>";
		assertTrue(task(past, null).isReadyToRun());
		assertTrue(task(past, ago(3600)).isReadyToRun());
		assertFalse(task(past, ago(30)).isReadyToRun());
		Timestamp later = ago(-3600);
		assertFalse(task("<RunOnceDate>" + fmt(later, "yyyy.MM.dd") + "</RunOnceDate><RunOnceTime>" + fmt(later, "HH:mm:ss") + "</RunOnceTime>", null).isReadyToRun());
	}

	@Test
	public void runAtTimeStartsOnceADayAfterItsTime() throws Throwable {
		int hour = Integer.parseInt(fmt(ago(0), "H"));
		// Hours 2 to 21 keep now minus 20 minutes and now plus one hour on the same day, so the
		// HH:mm:ss times never wrap past midnight.
		assumeTrue(hour >= 2 && hour <= 21);
		// The time was 10 minutes ago. The task is ready if never started, started a day ago or
		// started 20 minutes ago (before today's time), but not 5 minutes ago (after it).
		String passed = "<RunAtTime>true</RunAtTime><RunAtTimeTime>" + fmt(ago(600), "HH:mm:ss") + "</RunAtTimeTime>";
		assertTrue(task(passed, null).isReadyToRun());
		assertTrue(task(passed, ago(86400)).isReadyToRun());
		assertTrue(task(passed, ago(1200)).isReadyToRun());
		assertFalse(task(passed, ago(300)).isReadyToRun());
		assertFalse(task("<RunAtTime>true</RunAtTime><RunAtTimeTime>" + fmt(ago(-3600), "HH:mm:ss") + "</RunAtTimeTime>", null).isReadyToRun());
	}

	@Test
	public void runPeriodicallyWaitsForItsPeriodAndWinsOverRunAtTime() throws Throwable {
		// Both flags are set with a 60-second period: ready if never run or last run 61 s ago, but
		// not 30 s ago.
		String periodic = "<RunPeriodically>true</RunPeriodically><RunAtTime>true</RunAtTime><RepeatPeriod>60</RepeatPeriod>";
		assertTrue(task(periodic, null).isReadyToRun());
		assertTrue(task(periodic, ago(61)).isReadyToRun());
		assertFalse(task(periodic, ago(30)).isReadyToRun());
	}

	@Test
	public void launchMomentsLimitWhenADueTaskStarts() throws Throwable {
		int hour = Integer.parseInt(fmt(ago(0), "H"));
		// The outside window lies on the far side of the day from now: 20–21 h before noon, 2–3 h
		// after, so the current time never falls inside it.
		String outside = hour < 12 ? window("20:00:00", "21:00:00") : window("02:00:00", "03:00:00");
		String inside = window("00:00:00", "23:59:59");
		String periodic = "<RunPeriodically>true</RunPeriodically><RepeatPeriod>60</RepeatPeriod>";

		// moments from the schedule tables (<moment> fragments), any one of them is enough
		GxSchedulerTask task = task(periodic, null);
		// Fragments are collected first, and parseLaunchMoments must run before isReadyToRun can
		// take them into account.
		task.appendLaunchMomentDefinition("<moment>" + outside + "</moment>");
		task.parseLaunchMoments();
		assertFalse(task.isReadyToRun());
		task = task(periodic, null);
		task.appendLaunchMomentDefinition("<moment>" + outside + "</moment>");
		task.appendLaunchMomentDefinition("<moment>" + inside + "</moment>");
		task.parseLaunchMoments();
		assertTrue(task.isReadyToRun());

		// moments in the task definition itself; AllMoments asks for every one, Ignore drops one
		String own = "<launchingMoments><launchingMoment>" + inside + "</launchingMoment><launchingMoment>" + outside + "%s</launchingMoment></launchingMoments>";
		assertTrue(task(periodic + String.format(own, ""), null).isReadyToRun());
		// With AllMoments the outside moment blocks the start; on the next line, Ignore drops it,
		// so only the inside moment counts.
		assertFalse(task(periodic + "<AllMoments>true</AllMoments>" + String.format(own, ""), null).isReadyToRun());
		assertTrue(task(periodic + "<AllMoments>true</AllMoments>" + String.format(own, "<Ignore>true</Ignore>"), null).isReadyToRun());
	}
}
