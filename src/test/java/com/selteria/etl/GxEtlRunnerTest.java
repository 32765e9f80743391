/*
 * Drives GxEtlRunner through GxProcessRun in a temporary working directory. Helpers write input
 * files and build ETL XML from small string builders. Each test then checks the exit code, the
 * console output, the <etl_name>.log lines written by the text logger, the .res file named after
 * the input file and the <etl_name>.ERR file. The tests cover script files, ETL flow files with
 * handled and unhandled failures, cycle refusal and the .validate mode.
 */
package com.selteria.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GxEtlRunner run as a user runs it, in each of its modes. */
public class GxEtlRunnerTest {
	/**
	 * JUnit makes a fresh directory for each test; it is the child's working directory, so the
	 * .log, .res and .ERR files land there.
	 */
	@TempDir
	Path m_Dir;

	GxProcessRun run(String... args) throws Exception {
		return GxProcessRun.run(m_Dir.toFile(), "com.selteria.etl.GxEtlRunner", args);
	}

	void write(String name, String text) throws Exception {
		Files.writeString(m_Dir.resolve(name), text);
	}

	String read(String name) throws Exception {
		return Files.readString(m_Dir.resolve(name));
	}

	boolean exists(String name) {
		return new File(m_Dir.toFile(), name).exists();
	}

	/**
	 * Builds an action with its class under com.selteria.etl.action; extra is placed inside the
	 * element, for example "<Delay>1</Delay>".
	 */
	static String action(String type, String name, String extra) {
		return "<action><typeName>com.selteria.etl.action." + type + "</typeName><Name>" + name + "</Name>" + extra + "</action>";
	}

	/**
	 * As the flow tests use it, the owner waits for the predecessor: condition("Load", "Extract",
	 * "") makes Load follow Extract.
	 */
	static String condition(String owner, String predecessor, String extra) {
		return "<condition><OwnerName>" + owner + "</OwnerName><PredecessorName>" + predecessor + "</PredecessorName>" + extra + "</condition>";
	}

	static String flow(String tag, String actions, String conditions) {
		return "<" + tag + "><actions>" + actions + "</actions><conditions>" + conditions + "</conditions></" + tag + ">";
	}

	/**
	 * Every ETL gets the config entry greeting=hello, which Extract's PreScript prints, and an
	 * empty connections element.
	 */
	static String etl(String name, String flows) {
		return "<etl><Name>" + name + "</Name><config><greeting>hello</greeting></config><connections/>" + flows + "</etl>";
	}

	@Test
	public void scriptRunsActionsAloneAndInBatches() throws Exception {
		// etl_name names both the ETL and its log file, Demo.log.
		write("EtlRunner.cfg", "etl_name=Demo\n");
		write("ok.bsh", "import com.selteria.etl.action.*;\n"
			+ "new GxEmptyAction(\"alone\", 0).runAndWait();\n"
			+ "new GxEmptyFailedAction().runAndWait();\n"
			+ "GxSequentialBatch.exec(new IxRunnable[] { new GxEmptyAction(\"s1\", 0), new GxEmptyAction(\"s2\", 0) });\n"
			+ "GxParallelBatch.exec(new IxRunnable[] { new GxEmptyAction(\"p1\", 1), new GxEmptyAction(\"p2\", 1) });\n"
			+ "print(\"script \" + etl.getName() + \" \" + config.get(\"etl_name\") + \" \" + args[1]);\n");
		// args[1] printing "b" shows the script sees the arguments after its file name, starting
		// with "a". The lone GxEmptyFailedAction does not fail the run: the exit code is 0 and no
		// .ERR is written.
		GxProcessRun ok = run("ok.bsh", "a", "b");
		assertEquals(0, ok.m_ExitCode, ok.toString());
		assertTrue(ok.m_Output.contains("script Demo Demo b"), ok.toString());
		String log = read("Demo.log");
		for (String name : new String[] { "alone", "s1", "s2", "p1", "p2" })
			assertTrue(log.matches("(?s).*ACTION STOP <" + name + "> id=\\d+ SUCCESS.*"), log);
		// Id 1 because each child JVM starts the text logger's counter afresh.
		assertTrue(log.contains("ETL STOP <Demo> id=1 SUCCESS"), log);
		assertTrue(read("ok.bsh.res").contains("code=\"started\" id=\"1\""), read("ok.bsh.res"));
		assertFalse(exists("Demo.ERR"));

		// cfg= names the files, the later one wins; a failing action in a batch ends the run
		write("a.cfg", "etl_name=First\n");
		write("b.cfg", "etl_name=Second\n");
		write("bad.bsh", "import com.selteria.etl.action.*;\n"
			+ "GxSequentialBatch.exec(new IxRunnable[] { new GxEmptyAction(\"e1\", 0), new GxExeAction(\"no_such_program_here\") });\n"
			+ "print(\"not reached\");\n");
		GxProcessRun bad = run("cfg=a.cfg;b.cfg", "bad.bsh");
		assertEquals(1, bad.m_ExitCode, bad.toString());
		// an error with no translation prints its raw stack, and no .ERR
		assertTrue(bad.m_Output.contains("\tat com.selteria.etl.action.GxExeAction.perform("), bad.toString());
		// Neither the banner for a translated error nor the print after the failing batch appears.
		assertFalse(bad.m_Output.contains("ERROR OCCURED") || bad.m_Output.contains("not reached"), bad.toString());
		assertFalse(exists("Second.ERR"));
		// The ETL is named Second, taken from the later cfg file, and its id is again 1 in this
		// new process.
		assertTrue(read("Second.log").contains("ETL STOP <Second> id=1 FAILURE"), read("Second.log"));

		// a run that cannot start: the .res holds the error's code and its translated message
		GxProcessRun join = run("joinEtl=Yes", "ok.bsh");
		assertEquals(1, join.m_ExitCode, join.toString());
		// The console puts a CRLF after the "script file:" header, and its wording differs from
		// the message in the .res file.
		assertTrue(join.m_Output.contains("script file:\r\nThere is no open run of the ETL to join"), join.toString());
		String res = read("ok.bsh.res");
		assertTrue(res.contains("code=\"no_open_etl\"") && res.contains("There is no open instance of Demo ETL"), res);
	}

	@Test
	public void flowWithHandledFailureSucceeds() throws Exception {
		// A two-second window just before midnight, so Night is left out of the log except in a
		// run made at that moment.
		String nightOnly = "<LaunchMoments><launchingMoments><launchingMoment><FromTime>23:59:58</FromTime>"
			+ "<ToTime>00:00:00</ToTime></launchingMoment></launchingMoments></LaunchMoments>";
		// Trace: Extract runs and Load fails with its reason. Repair waits one second after Load's
		// failure, and Report follows Repair's completion with no delay. Join needs only one of
		// its predecessors, Ignored is skipped, and Night is outside its window. The failure is
		// handled, so the ETL ends in SUCCESS after the finallyFlow Cleanup.
		write("ok.etl", etl("FlowOk", flow("mainFlow",
			action("GxEmptyAction", "Extract", "<PreScript>print(\"pre \" + config.get(\"greeting\"));</PreScript>"
				+ "<PostScript>print(\"post Extract\");</PostScript>")
			+ action("GxEmptyFailedAction", "Load", "<FailureReason>load broke</FailureReason>")
			+ action("GxEmptyAction", "Repair", "")
			+ action("GxEmptyAction", "Report", "<Delay>1</Delay>")
			+ action("GxEmptyAction", "Join", "<AnyCondition>true</AnyCondition>")
			+ action("GxEmptyFailedAction", "Ignored", "<Ignore>true</Ignore>")
			+ action("GxEmptyFailedAction", "Night", nightOnly),
			condition("Load", "Extract", "")
			+ condition("Repair", "Load", "<ConditionType>ON FAILURE</ConditionType><Delay>1</Delay>")
			+ condition("Report", "Repair", "<ConditionType>ON COMPLETE</ConditionType><Delay>0</Delay><DelayType>start</DelayType>")
			+ condition("Join", "Load", "") + condition("Join", "Extract", ""))
			+ flow("finallyFlow", action("GxEmptyAction", "Cleanup", ""), "")));
		GxProcessRun ok = run("ok.etl");
		assertEquals(0, ok.m_ExitCode, ok.toString());
		assertTrue(ok.m_Output.contains("pre hello") && ok.m_Output.contains("post Extract"), ok.toString());
		String log = read("FlowOk.log");
		// Delays are logged as actions of their own, named predecessor -> owner, or ETL -> owner
		// for the start delay type.
		assertTrue(log.contains("ACTION STOP <Load -> Repair>") && log.contains("ACTION START <ETL -> Report>"), log);
		assertTrue(log.indexOf("ACTION STOP <Load -> Repair>") < log.indexOf("ACTION START <Repair>"), log);
		assertTrue(log.indexOf("ACTION START <Repair>") < log.indexOf("ACTION START <Report>"), log);
		assertTrue(log.contains("ACTION STOP <Join>") && log.contains("ACTION STOP <Cleanup>"), log);
		// Neither the ignored action nor the action outside its window is logged at all.
		assertFalse(log.contains("<Ignored>") || log.contains("<Night>"), log);
		assertTrue(log.contains("ETL STOP <FlowOk> id=1 SUCCESS"), log);
		assertTrue(read("ok.etl.res").contains("code=\"started\" id=\"1\""));
	}

	@Test
	public void unhandledFailureRunsOnErrorThenFinallyAndCyclesAreRefused() throws Exception {
		// Load fails with nothing to handle it, so After never starts; onErrorFlow's Alert runs,
		// then finallyFlow's Cleanup.
		write("bad.etlx", etl("FlowBad", flow("mainFlow",
			action("GxEmptyFailedAction", "Load", "<FailureReason>load broke</FailureReason>") + action("GxEmptyAction", "After", ""),
			condition("After", "Load", ""))
			+ flow("onErrorFlow", action("GxEmptyAction", "Alert", ""), "")
			+ flow("finallyFlow", action("GxEmptyAction", "Cleanup", ""), "")));
		GxProcessRun bad = run("bad.etlx");
		assertEquals(1, bad.m_ExitCode, bad.toString());
		// The banner names the failed action, and a CRLF follows the "ETL file:" header.
		assertTrue(bad.m_Output.contains("ERROR OCCURED:Failure of <Load> action:"), bad.toString());
		assertTrue(bad.m_Output.contains("ETL file:\r\nThe action failed.") && bad.m_Output.contains("load broke"), bad.toString());
		String log = read("FlowBad.log");
		assertFalse(log.contains("<After>"), log);
		assertTrue(log.indexOf("ACTION STOP <Load>") < log.indexOf("ACTION START <Alert>"), log);
		assertTrue(log.indexOf("ACTION STOP <Alert>") < log.indexOf("ACTION START <Cleanup>"), log);
		assertTrue(log.contains("ETL STOP <FlowBad> id=1 FAILURE"), log);
		// The .ERR file is named after the ETL and holds the failure reason.
		assertTrue(read("FlowBad.ERR").contains("load broke"));

		// actionToRun= runs that one action only
		GxProcessRun one = run("actionToRun=Cleanup", "bad.etlx");
		assertEquals(0, one.m_ExitCode, one.toString());
		// The log is appended to across runs, so the second run's lines are everything after the
		// first run's text.
		String second = read("FlowBad.log").substring(log.length());
		assertTrue(second.contains("ACTION STOP <Cleanup>") && !second.contains("<Load>") && !second.contains("<Alert>"), second);

		// B and C wait for each other; A, outside the cycle, is checked first
		write("cycle.etl", etl("Cycle", flow("mainFlow",
			action("GxEmptyAction", "A", "") + action("GxEmptyAction", "B", "") + action("GxEmptyAction", "C", ""),
			condition("A", "B", "") + condition("B", "C", "") + condition("C", "B", ""))));
		GxProcessRun cycle = run("cycle.etl");
		assertEquals(1, cycle.m_ExitCode, cycle.toString());
		// The message lists only the cycle's members, C then B; A, though it depends on B, is not
		// among them.
		assertTrue(cycle.m_Output.contains("Actions C, B make up cycle"), cycle.toString());
		// The cycle is refused before any action starts.
		assertFalse(read("Cycle.log").contains("ACTION START"));
	}

	@Test
	public void validateFileGivesOneResultPerItem() throws Exception {
		// An H2 database file in the working directory, opened in MSSQLServer mode.
		String h2 = "<JdbcDriverName>org.h2.Driver</JdbcDriverName><JdbcUrl>jdbc:h2:./db;MODE=MSSQLServer</JdbcUrl><UserName>sa</UserName>";
		// Each kind of item comes twice, first a good one and then a bad one; one result element
		// is expected for each item, in order.
		write("check.validate", "<validate>"
			+ "<connection type=\"DbConnection\">" + h2 + "</connection>"
			+ "<connection type=\"DbConnection\"><JdbcDriverName>no.such.Driver</JdbcDriverName></connection>"
			+ "<script><script>x = 1; print(x);</script></script>"
			+ "<script><script>x = (1 + ;</script></script>"
			+ "<sql type=\"BinaryFunction\"><connection>" + h2 + "</connection><sql>select 1</sql></sql>"
			+ "<sql type=\"BinaryFunction\"><connection>" + h2 + "</connection><sql>select count(*) from no_table</sql></sql>"
			+ "<logTablePresence>" + h2 + "</logTablePresence>"
			+ "</validate>");
		GxProcessRun check = run("check.validate");
		assertEquals(0, check.m_ExitCode, check.toString());
		String res = read("check.validate.res");
		Matcher m = Pattern.compile("<(\\w+) code=\"(\\w+)\"").matcher(res);
		StringBuilder codes = new StringBuilder();
		while (m.find()) codes.append(m.group(1)).append('=').append(m.group(2)).append(' ');
		// logTablePresence fails because the fresh H2 database lacks the log tables.
		assertEquals("connection=success connection=failure script=success script=failure sql=success sql=failure logTablePresence=failure ",
			codes.toString(), res);
		// The message is XML-escaped, so the angle brackets appear as &lt; and &gt;.
		assertTrue(res.contains("JDBC driver &lt;no.such.Driver&gt; could not be found."), res);
		assertTrue(res.contains("<message>The table or view does not exist.</message>"), res);
		assertTrue(res.contains("rta_task"), res);
	}
}
