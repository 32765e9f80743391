/*
 * Runs GxEtlRunner as a separate process in a fresh temp dir against a new H2 repository, then
 * inspects the log tables through plain SQL. Before each test, setUp writes two configs pointing
 * at the repository and a generic script that runs named empty actions. Tests then add scripts or
 * .etl files, launch runs through run or, concurrently, start, and compare exit codes, output,
 * .res files and query rows. When runs overlap, waitForRow and waitForOpenRun poll the repository
 * until the background run has reached the needed state before the next step. rows joins each
 * row's columns with "|" so whole result sets compare as one string.
 */
package com.selteria.etl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.GxProcessRun;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ETL runs logged by GxDbLogger into an H2 repository created by the shipped DDL, with the run
 * control options, log reports and row-count constraints, each run through GxEtlRunner.
 */
public class GxDbLoggerTest {
	/**
	 * A new directory per test gives each test an empty repository, so its ids start from 1.
	 */
	@TempDir
	File m_Dir;
	GxRepositoryFixture m_Repo;

	@BeforeEach
	public void setUp() throws Exception {
		m_Repo = GxRepositoryFixture.create(m_Dir);
		// EtlRunner.cfg is the default config, for ETL Demo; other.cfg, chosen with cfg=other.cfg,
		// logs as Other to the same repository. BCP.BCP_NAME points at the script that writeBcp
		// writes.
		write("EtlRunner.cfg", "etl_name=Demo\n" + m_Repo.logConfig() + "BCP.BCP_NAME=" + new File(m_Dir, "bcp") + "\n");
		write("other.cfg", "etl_name=Other\n" + m_Repo.logConfig());
		// runs the action named by its first argument, sleeping the seconds of the second one
		write("act.bsh", "import com.selteria.etl.action.*;\n"
			+ "for (int i = 0; i < (args.length > 2 ? Integer.parseInt(args[2]) : 1); i++)\n"
			+ "  new GxEmptyAction(args[0] + (i > 0 ? \"\" + i : \"\"), args.length > 1 ? Integer.parseInt(args[1]) : 0).runAndWait();\n");
	}

	void write(String name, String text) throws Exception {
		Files.writeString(new File(m_Dir, name).toPath(), text);
	}

	String read(String name) throws Exception {
		return Files.readString(new File(m_Dir, name).toPath());
	}

	/**
	 * Blocks until the runner exits and returns its exit code and captured output.
	 */
	GxProcessRun run(String... args) throws Exception {
		return GxProcessRun.run(m_Dir, "com.selteria.etl.GxEtlRunner", args);
	}

	/**
	 * Runs the process on the common pool so the test can act while it runs; checked exceptions
	 * are wrapped, and get() rethrows them.
	 */
	CompletableFuture<GxProcessRun> start(String... args) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return run(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Rows of a query, each row's trimmed columns joined with "|" (nulls as "null"). */
	List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = m_Repo.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				// String.valueOf turns a null column into "null"; trim drops padding so values
				// compare as plain text.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(String.valueOf(rs.getString(i)).trim());
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	void sql(Connection c, String sql) throws Exception {
		c.createStatement().execute(sql);
	}

	void waitForOpenRun(Connection c, String etlName) throws Exception {
		// An open run is a row of that ETL whose time_end is still null.
		waitForRow(c, "select count(*) from rta_etl_log where time_end is null and etl_name = '" + etlName + "'");
	}

	void waitForRow(Connection c, String countQuery) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, before failing with the query text.
		for (int i = 0; i < 300; i++) {
			ResultSet rs = c.createStatement().executeQuery(countQuery);
			rs.next();
			if (rs.getInt(1) > 0) return;
			Thread.sleep(100);
		}
		throw new AssertionError("no row for " + countQuery);
	}

	/** A bcp that copies the data file: "N rows copied." into its -o log, N its line count. */
	void writeBcp(int rows) throws Exception {
		// The script finds the data file as its third argument and scans every argument for the
		// one following -o, which names the log file.
		write("bcp", "#!/bin/sh\ndata=$3; while [ $# -gt 0 ]; do [ \"$1\" = \"-o\" ] && log=$2; shift; done\n"
			+ "echo \"$(wc -l < \"$data\") rows copied.\" > \"$log\"\n");
		new File(m_Dir, "bcp").setExecutable(true);
		// One line per row, so wc -l in the fake bcp reports exactly the requested count.
		write("t.dat", "x\n".repeat(rows));
		// The bcp action's logged name is built from its format and data file names, T.FMT/T.DAT,
		// and its step from table T.
		write("load.bsh", "import com.selteria.etl.action.*;\n"
			+ "GxMsBcpAction.exec(GxMsBcpAction.BCP_IN, \"u\", \"p\", \"s\", \"T\", \"t.fmt\", \"t.dat\");\n");
	}

	@Test
	public void logsScriptAndFlowRuns() throws Exception {
		writeBcp(3);
		write("run.bsh", "import com.selteria.etl.action.*;\nnew GxEmptyAction(\"First\", 0).runAndWait();\n"
			+ "source(\"load.bsh\");\netl.addWarning(\"look at this\");\n");
		GxProcessRun run = run("run.bsh");
		assertEquals(0, run.m_ExitCode, run.toString());
		// The single ETL row has id 1, the upper-cased name, a success flag and the warning added
		// by the script.
		assertEquals("[1|DEMO|Y|look at this|TRUE]",
			rows("select etl_id, etl_name, success_flg, warning, time_end >= time_start from rta_etl_log").toString());
		// Both the empty action and the bcp action are logged under ETL 1.
		assertEquals("[FIRST|EMPTY_ACTION|Y|1|TRUE, T.FMT/T.DAT|MSSQL_BCP_IN|Y|1|TRUE]",
			rows("select action_name, action_type, success_flg, etl_id, time_end >= time_start from rta_action_log order by action_id").toString());
		assertEquals("[LOAD|T|3|0|Y|TRUE]",
			rows("select step_name, object_name, rows_succeed, rows_failed, success_flg, time_end is not null from rta_step_log").toString());

		// Boom runs once Wait completes and always fails, so the flow as a whole must end with
		// exit code 1.
		write("flow.etl", "<etl><Name>Flow</Name><config>" + m_Repo.logConfigXml() + "</config><connections/>"
			+ "<mainFlow><actions>"
			+ "<action><typeName>com.selteria.etl.action.GxEmptyAction</typeName><Name>Wait</Name></action>"
			+ "<action><typeName>com.selteria.etl.action.GxEmptyFailedAction</typeName><Name>Boom</Name></action>"
			+ "</actions><conditions><condition><OwnerName>Boom</OwnerName><PredecessorName>Wait</PredecessorName>"
			+ "<ConditionType>ON COMPLETE</ConditionType></condition></conditions></mainFlow>"
			+ "<onErrorFlow><actions/><conditions/></onErrorFlow><finallyFlow><actions/><conditions/></finallyFlow></etl>");
		run = run("flow.etl");
		assertEquals(1, run.m_ExitCode, run.toString());
		List<String> etl = rows("select etl_name, success_flg, unexpected_end_flg, prevent_run_flg, time_end is not null, error_desc"
			+ " from rta_etl_log where etl_name = 'FLOW'");
		// A failed flow is marked unsuccessful, ended unexpectedly, and flagged to prevent the
		// next run, with an error text naming the action.
		assertTrue(etl.get(0).startsWith("FLOW|N|Y|Y|TRUE|Failure of <Boom> action:"), etl.toString());
		List<String> actions = rows("select a.action_name, a.success_flg, a.error_desc from rta_action_log a"
			+ " join rta_etl_log e on e.etl_id = a.etl_id where e.etl_name = 'FLOW' order by a.action_id");
		assertEquals("WAIT|Y|", actions.get(0));
		assertTrue(actions.get(1).startsWith("BOOM|N|") && actions.get(1).contains("This action should always fail!"), actions.toString());
	}

	@Test
	public void aFailedRunPreventsTheNextUntilSkipPrevent() throws Exception {
		// The failed script leaves prevent_run_flg set to Y, so the next Demo run is refused with
		// exit 1 and a prevented_from_run code in act.bsh.res.
		write("fail.bsh", "throw new Exception(\"broken\");");
		assertEquals(1, run("fail.bsh").m_ExitCode);
		GxProcessRun run = run("act.bsh", "A");
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(read("act.bsh.res").contains("code=\"prevented_from_run\""), read("act.bsh.res"));
		assertTrue(run.m_Output.contains("DEMO ETL is marked to \"not run\""), run.toString());

		// skipPrevent=Yes lets the run go ahead despite the flag left by the failed run.
		run = run("skipPrevent=Yes", "act.bsh", "B");
		assertEquals(0, run.m_ExitCode, run.toString());
		// only the newest run counts: after a good one the ETL runs again
		run = run("act.bsh", "C");
		assertEquals(0, run.m_ExitCode, run.toString());
		// In order: the failed run still carries its flag, then the B and C runs, each without
		// one.
		assertEquals("[N|Y, Y|null, Y|null]", rows("select success_flg, prevent_run_flg from rta_etl_log order by etl_id").toString());
	}

	@Test
	public void aRunLeftOpenIsJoinedAndClosedByAnotherProcess() throws Exception {
		// closeEtl=No leaves time_end null so a later process can continue the run; taskLogId is
		// stored on the row.
		GxProcessRun run = run("closeEtl=No", "taskLogId=77", "act.bsh", "Part1");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertEquals("[1|null|77]", rows("select etl_id, time_end, task_log_id from rta_etl_log").toString());

		// joinEtl=Yes reuses open run 1 and closes it, so both actions share etl_id 1 and no
		// second ETL row appears.
		run = run("joinEtl=Yes", "act.bsh", "Part2");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertTrue(read("act.bsh.res").contains("code=\"started\" id=\"1\""), read("act.bsh.res"));
		assertEquals("[1|TRUE|Y]", rows("select etl_id, time_end is not null, success_flg from rta_etl_log").toString());
		assertEquals("[PART1|1, PART2|1]", rows("select action_name, etl_id from rta_action_log order by action_id").toString());

		// With no open run left to join, the runner fails with a no_open_etl code.
		run = run("joinEtl=Yes", "act.bsh", "Part3");
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(read("act.bsh.res").contains("code=\"no_open_etl\""), read("act.bsh.res"));
	}

	@Test
	public void aJoinedRunStopsAnActionAtItsTimeout() throws Exception {
		// Opens run 1 for join.etl to attach to; its command sleeps 60 s under a 1 s timeout with
		// an immediate stop.
		assertEquals(0, run("closeEtl=No", "act.bsh", "Part1").m_ExitCode);
		write("join.etl", "<etl><Name>Demo</Name><config>" + m_Repo.logConfigXml() + "</config><connections/><mainFlow><actions>"
			+ "<action><typeName>com.selteria.etl.action.GxExeAction</typeName><Name>Slow</Name><CmdLine>sleep 60</CmdLine>"
			+ "<TimeoutOnOff>true</TimeoutOnOff><Timeout>1</Timeout><StopTypeS>Immediate</StopTypeS></action></actions>"
			+ "<conditions/></mainFlow><onErrorFlow><actions/><conditions/></onErrorFlow><finallyFlow><actions/><conditions/></finallyFlow></etl>");
		long start = System.currentTimeMillis();
		GxProcessRun run = run("joinEtl=Yes", "join.etl");
		// Finishing well under 30 seconds shows the timeout stopped the command instead of waiting
		// out its 60 s.
		assertTrue(System.currentTimeMillis() - start < 30000, run.toString());
		assertEquals(1, run.m_ExitCode, run.toString());
		assertEquals("[PART1|Y, SLOW|N]", rows("select action_name, success_flg from rta_action_log order by action_id").toString());
	}

	@Test
	public void openRunsOfAnotherEtlMakeARunWaitOrStop() throws Exception {
		try (Connection c = m_Repo.connect()) {
			// Slow sleeps 5 seconds; waiting for its open row makes sure the rival runs below see
			// Demo already running.
			CompletableFuture<GxProcessRun> demo = start("act.bsh", "Slow", "5");
			waitForOpenRun(c, "DEMO");

			// A second run of the same ETL while one is open is refused with an already_open code.
			GxProcessRun run = run("act.bsh", "Again");
			assertEquals(1, run.m_ExitCode, run.toString());
			assertTrue(read("act.bsh.res").contains("code=\"already_open\""), read("act.bsh.res"));

			// stopIf=Demo makes the Other run abort while a Demo run is open.
			run = run("cfg=other.cfg", "stopIf=Demo", "act.bsh", "Stopped");
			assertEquals(1, run.m_ExitCode, run.toString());
			assertTrue(run.m_Output.contains("Execution aborted because of DEMO ETL is running."), run.toString());

			// waitFor=Demo blocks until the Demo run ends; the later query checks that Waited
			// started no earlier than Slow ended.
			run = run("cfg=other.cfg", "waitFor=Demo", "act.bsh", "Waited");
			assertEquals(0, run.m_ExitCode, run.toString());
			assertEquals(0, demo.get().m_ExitCode, demo.get().toString());
		}
		assertEquals("[SLOW|Y, WAITED|Y]", rows("select action_name, success_flg from rta_action_log order by action_id").toString());
		assertEquals("[TRUE]", rows("select w.time_start >= s.time_end from rta_action_log w, rta_action_log s"
			+ " where w.action_name = 'WAITED' and s.action_name = 'SLOW'").toString());
	}

	@Test
	public void aStopFlagEndsARunningEtlSoftly() throws Exception {
		try (Connection c = m_Repo.connect()) {
			// Twenty one-second actions; once the first action row exists, setting stop_flg on the
			// open run asks it to end.
			CompletableFuture<GxProcessRun> demo = start("act.bsh", "Step", "1", "20");
			waitForRow(c, "select count(*) from rta_action_log");
			sql(c, "update rta_etl_log set stop_flg = 'Y' where time_end is null");
			assertEquals(0, demo.get().m_ExitCode, demo.get().toString());
		}
		List<String> etl = rows("select success_flg, warning from rta_etl_log");
		// A requested stop still counts as success and leaves a warning instead of an error.
		assertTrue(etl.get(0).startsWith("Y|ETL termination was requested at "), etl.toString());
		int actions = Integer.parseInt(rows("select count(*) from rta_action_log").get(0));
		// Some actions, but not all 20, ran before the stop took effect.
		assertTrue(actions > 0 && actions < 20, actions + " actions ran");
	}

	@Test
	public void rowCountConstraintsWarnOrFailAndKeepTheAverage() throws Exception {
		writeBcp(3);
		try (Connection c = m_Repo.connect()) {
			// Seeds an average of 2 rows over 1 run with a warning threshold of 10 and an error
			// threshold of 90. A load of 3 rows is |3 − 2| / 2 = 50% off: past the warning
			// threshold but below the error one.
			sql(c, "insert into rta_row_count (action_name, object_name, step_name, avg_row_count, run_count,"
				+ " warning_treshold, error_treshold) values ('T.FMT/T.DAT', 'T', 'LOAD', 2, 1, 10, 90)");
		}
		GxProcessRun run = run("load.bsh");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertEquals("[Y|Total number of rows (3) very different from an average one (2.0)]",
			rows("select success_flg, warning from rta_step_log").toString());
		// The average takes in the new count: (2 × 1 + 3) / 2 = 2.5 over 2 runs.
		assertEquals("[2.5|2]", rows("select avg_row_count, run_count from rta_row_count").toString());

		// 3 against 2.5 is 20% off: past an error threshold of 15 the action fails and the average stays
		try (Connection c = m_Repo.connect()) {
			sql(c, "update rta_row_count set error_treshold = 15");
		}
		run = run("load.bsh");
		assertEquals(1, run.m_ExitCode, run.toString());
		// Joins the action and step rows of the second load; both are marked failed, with the
		// deviation as the error text.
		assertEquals("[N|N|Total number of rows (3) very different from an average one (2.5)]", rows("select a.success_flg,"
			+ " s.success_flg, s.error_desc from rta_action_log a join rta_step_log s on s.action_id = a.action_id where a.action_id > 3").toString());
		assertEquals("[2.5|2]", rows("select avg_row_count, run_count from rta_row_count").toString());

		// the log report of the last run and of the first one, with their actions and steps
		run = run("logReport=1", "load.bsh");
		assertEquals(0, run.m_ExitCode, run.toString());
		String report = read("load.bsh.res");
		assertTrue(report.startsWith("<xml code=\"success\"><etl><ROWDATA><ROW><ETL_ID>4</ETL_ID>"), report);
		// Splitting the etl part on <ROW> gives two pieces, so it holds exactly one ETL row.
		assertEquals(2, report.substring(0, report.indexOf("</etl>")).split("<ROW>").length);
		assertTrue(report.contains("<ACTION_ID>5</ACTION_ID><ETL_ID>4</ETL_ID>") && report.contains("<ROWS_SUCCEED>3</ROWS_SUCCEED>"), report);
		// This report must hold ETL 1 and its actions while leaving out the action rows of ETL 4.
		run = run("logReport=5:1", "load.bsh");
		report = read("load.bsh.res");
		assertTrue(report.contains("<ROW><ETL_ID>1</ETL_ID>") && report.contains("<ACTION_ID>2</ACTION_ID><ETL_ID>1</ETL_ID>")
			&& !report.contains("<ETL_ID>4</ETL_ID><ACTION_NAME>"), report);
		// the same report from a logger that closes its connection after each call
		write("close.cfg", "etl_name=Demo\n" + m_Repo.logConfig() + "Log.keep_connection=0\n");
		// The report must start the same way as with a connection kept open.
		run = run("cfg=close.cfg", "logReport=1", "load.bsh");
		assertTrue(read("load.bsh.res").startsWith("<xml code=\"success\"><etl><ROWDATA><ROW><ETL_ID>4</ETL_ID>"), run.toString());
	}
}
