/*
 * Runs GxEtlRunner in a child JVM through GxProcessRun on .etl flows and bsh scripts written into
 * a fresh per-test directory. Each test checks the exit code, console output, the ETL's text log
 * and the files actions write. runner writes code.sh, EtlRunner.cfg and the flow or script before
 * every run, while etl, exe, sql and condition build the flow XML. Runs within one test share the
 * H2 database db in that directory, since CFG and CONNECTION both point at ./db and create table t
 * if needed. One test instead calls GxAbstractSqlAction directly from several threads in this JVM.
 */
package com.selteria.etl.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.GxProcessRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions of issue 7 run as a user runs them: GxEtlRunner on an .etl flow or a script, in a
 * child JVM, against an H2 file database.
 */
public class GxActionJobsTest {
	/**
	 * Properties for the connection named db, used by scripts. pre_sql makes sure t exists before
	 * a script's statements run.
	 */
	static final String CFG = "db.jdbc_driver=org.h2.Driver\ndb.jdbc_connect_string=jdbc:h2:./db;MODE=MSSQLServer\n"
		+ "db.pre_sql=create table if not exists t (id int, name varchar(20))\n";
	/**
	 * The same database and table setup declared as connection db inside a flow.
	 */
	static final String CONNECTION = "<connections><DbConnection><connection><Name>db</Name>"
		+ "<JdbcDriverName>org.h2.Driver</JdbcDriverName><JdbcUrl>jdbc:h2:./db;MODE=MSSQLServer</JdbcUrl>"
		+ "<PreSql>create table if not exists t (id int, name varchar(20))</PreSql></connection></DbConnection></connections>";

	/**
	 * An instance field, so each test gets an empty directory and its own db.
	 */
	@TempDir
	Path m_Dir;

	@Test
	public void exeActionsFailOnTheExitCodesTheirListsName() throws Exception {
		// ON COMPLETE chaining runs all five actions whatever each outcome. listed exits 3, which
		// is in 0,3, so it succeeds. notInvalid exits 4, not in 2,5, so it succeeds. invalid exits
		// 5 and fails. zeroNotListed exits 0, not in 3, and fails. byDefault exits 1 with no lists
		// and fails.
		String flow = etl("Exe", "", exe("listed", "sh code.sh 3", "<ValidCode>TRUE</ValidCode><ValidCodeList>0,3</ValidCodeList>")
			+ exe("notInvalid", "sh code.sh 4", "<ValidCode>FALSE</ValidCode><InvalidCodeList>2,5</InvalidCodeList>")
			+ exe("invalid", "sh code.sh 5", "<ValidCode>FALSE</ValidCode><InvalidCodeList>2,5</InvalidCodeList>")
			+ exe("zeroNotListed", "sh code.sh 0", "<ValidCode>TRUE</ValidCode><ValidCodeList>3</ValidCodeList>")
			+ exe("byDefault", "sh code.sh 1", ""), condition("notInvalid", "listed", "ON COMPLETE")
			+ condition("invalid", "notInvalid", "ON COMPLETE") + condition("zeroNotListed", "invalid", "ON COMPLETE")
			+ condition("byDefault", "zeroNotListed", "ON COMPLETE"));
		GxProcessRun run = runner("Exe", "a.etl", flow);
		// Any failed action makes the runner exit 1.
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("exit with 3") && run.m_Output.contains("exit with 4"), run.toString());
		String log = read("Exe.log");
		assertTrue(log.contains("<listed> id=2 SUCCESS") && log.contains("<notInvalid> id=3 SUCCESS"), log);
		assertTrue(log.contains("<invalid> id=4 FAILURE error: Command line:\nsh code.sh 5\nExit code 5"), log);
		assertTrue(log.contains("<zeroNotListed> id=5 FAILURE") && log.contains("<byDefault> id=6 FAILURE"), log);
	}

	@Test
	public void aScriptsExeActionFailsOnAnInvalidExitCode() throws Exception {
		// Inside a script, exec also fails the run on a non-zero exit when no code lists are
		// given.
		GxProcessRun run = runner("Script", "s.bsh", "GxExeAction.exec(\"sh code.sh 2\");\n");
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("Exit code 2"), run.toString());
	}

	@Test
	public void anExeActionCapturesTheProgramsTextInThePlatformsCharset() throws Exception {
		// The text mixes umlauts and CJK characters. The script decodes the file with new
		// String(bytes), the platform charset, and the output must equal that.
		write("u.txt", "gr\u00fc\u00df \u65e5\u672c");
		GxProcessRun run = runner("Text", "s.bsh", "a = GxExeAction.exec(\"cat u.txt\");\n"
			+ "print(\"same \" + a.getOutputStream().equals(new String(java.nio.file.Files.readAllBytes(new File(\"u.txt\").toPath()))));\n");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("same true"), run.toString());
	}

	@Test
	public void eachSqlActionRunsTheConnectionsPreSqlOnce() throws Exception {
		// The PreSql also inserts one row. After three SQL actions, t holds 3 rows, so the PreSql
		// ran once per action; the script's own pre_sql inserts nothing.
		String flow = etl("Pre", CONNECTION.replace("</PreSql>", "; insert into t values (0, 'pre')</PreSql>"),
			sql("one", "<Script>TRUE</Script><Sql>select 1</Sql>") + sql("two", "<Script>TRUE</Script><Sql>select 2</Sql>")
			+ sql("three", "<Script>TRUE</Script><Sql>select 3</Sql>"), condition("two", "one", "") + condition("three", "two", ""));
		GxProcessRun run = runner("Pre", "a.etl", flow);
		assertEquals(0, run.m_ExitCode, run.toString());
		run = runner("Pre", "s.bsh", "GxSqlToCsvDumpAction.exec(\"select count(*) from t\", \"db\", \"n.csv\");\n");
		assertEquals(0, run.m_ExitCode, run.toString());
		// The dump writes each value followed by the field separator, then a newline per row.
		assertEquals("3,\n", read("n.csv"));
	}

	@Test
	public void preScriptsRegisteredByParallelActionsAreAllKept() throws Exception {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "parallel" + t + ".";
			// Four threads register 50000 distinct keys each at the same time, on one shared
			// registry in this JVM.
			threads[t] = new Thread(() -> { for (int i = 0; i < 50000; i++) GxAbstractSqlAction.addPreActionScript("select 1", prefix + i); });
			threads[t].start();
		}
		for (Thread thread : threads) thread.join();
		// Every one of the 200000 keys must hold exactly one script, so no concurrent registration
		// was lost.
		for (int t = 0; t < threads.length; t++)
			for (int i = 0; i < 50000; i++) assertEquals(1, GxAbstractSqlAction.getPreActionScripts("parallel" + t + "." + i).size());
	}

	@Test
	public void sqlActionsRunTextFilesAndScriptParametersAfterThePreSql() throws Exception {
		// Two statements in one file, split at the semicolon.
		write("load.sql", "insert into t values (1, 'file');\ninsert into t values (2, 'file');");
		// The chain runs load, then text, then bad; bad fails because its table does not exist.
		String flow = etl("Sql", CONNECTION, sql("load", "<FileName>load.sql</FileName>")
			+ sql("text", "<Script>TRUE</Script><Sql>update t set name = 'text' where id = 2</Sql>")
			+ sql("bad", "<Script>TRUE</Script><Sql>delete from missing where id = 1</Sql>"),
			condition("text", "load", "") + condition("bad", "text", ""));
		GxProcessRun run = runner("Sql", "a.etl", flow);
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("Failure of <bad> action"), run.toString());
		assertTrue(run.m_Output.contains("delete from missing where id = 1"), run.toString());
		assertTrue(read("Sql.log").contains("<text> id=3 SUCCESS"));

		// args[0] is "param", passed after s.bsh by runner. The dump shows rows 1 and 2 from the
		// earlier run kept despite its failure, then row 3 from this insert.
		run = runner("Sql", "s.bsh", "a = new GxAbstractSqlAction(\"insert into t values (?, ?)\", \"db\");\n"
			+ "a.setParameters(new Object[] { new Integer(3), args[0] });\na.runAndWait();\n"
			+ "GxSqlToCsvDumpAction.exec(\"select * from t order by id\", \"db\", \"t.csv\");\n", "param");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertEquals("1,file,\n2,text,\n3,param,\n", read("t.csv"));
	}

	@Test
	public void sqlToCsvDumpQuotesAValueHoldingTheSeparatorAndCountsTheRows() throws Exception {
		// Three rows test the edge cases: a name holding the comma separator, a name with double
		// quotes, and a null name.
		String flow = etl("Csv", CONNECTION, sql("fill", "<Script>TRUE</Script><Sql>insert into t values (1, 'a,b'); "
			+ "insert into t values (2, 'say \"hi\"'); insert into t values (3, null)</Sql>")
			+ "<action><typeName>com.selteria.etl.action.GxSqlToCsvDumpAction</typeName><Name>dump</Name><Connection>db</Connection>"
			+ "<Script>TRUE</Script><Sql>select id, name from t order by id</Sql><OutputFileName>out.csv</OutputFileName></action>",
			condition("dump", "fill", ""));
		GxProcessRun run = runner("Csv", "a.etl", flow);
		assertEquals(0, run.m_ExitCode, run.toString());
		// Only the comma value is quoted. The quoted value is written as is, and null becomes an
		// empty field.
		assertEquals("1,\"a,b\",\n2,say \"hi\",\n3,,\n", read("out.csv"));
		assertTrue(read("Csv.log").contains("SUCCESS object=select id, name from t order by id succeeded=3 failed=0"));

		// With ';' as field separator and '|' in place of the newline, "a,b" no longer holds the
		// separator and is written unquoted. The parameter 3 limits the rows to ids 1 and 2.
		run = runner("Csv", "s.bsh", "d = new GxSqlToCsvDumpAction(\"select id, name from t where id < ? order by id\", "
			+ "new Object[] { new Integer(3) }, \"db\", \"semi.csv\");\nd.setSeparators(\";\", \"|\");\nd.runAndWait();\n");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertEquals("1;a,b;|2;say \"hi\";|", read("semi.csv"));
	}

	@Test
	public void emptyActionsAndBatchesRunAsTheFlowAndScriptsOrderThem() throws Exception {
		String flow = etl("Empty", "", "<action><typeName>com.selteria.etl.action.GxEmptyFailedAction</typeName><Name>fail</Name>"
			+ "<FailureReason>planned</FailureReason></action>"
			+ "<action><typeName>com.selteria.etl.action.GxEmptyAction</typeName><Name>handler</Name><Delay>1</Delay></action>",
			condition("handler", "fail", "ON FAILURE"));
		// The run exits 0 although fail is logged as FAILURE; its ON FAILURE successor handler
		// runs and succeeds.
		GxProcessRun run = runner("Empty", "a.etl", flow);
		assertEquals(0, run.m_ExitCode, run.toString());
		String log = read("Empty.log");
		assertTrue(log.contains("<fail> id=2 FAILURE error: ") && log.contains("planned"), log);
		assertTrue(log.indexOf("ACTION STOP <ETL -> handler>") < log.indexOf("ACTION START <handler>"), log);
		assertTrue(log.contains("ACTION STOP <handler> id=4 SUCCESS"), log);

		// The sequential batch must finish s1, which has a 1 s delay, before starting s2. In the
		// parallel batch the quick exe must stop before p1's 1 s delay ends, so both ran at once.
		run = runner("Batch", "s.bsh", "GxSequentialBatch.exec(new IxRunnable[] { new GxEmptyAction(\"s1\", 1), "
			+ "new GxEmptyAction(\"s2\", 0) });\nGxParallelBatch.exec(new IxRunnable[] { new GxEmptyAction(\"p1\", 1), "
			+ "new GxExeAction(\"sh code.sh 0\") });\n");
		assertEquals(0, run.m_ExitCode, run.toString());
		log = read("Batch.log");
		assertTrue(log.indexOf("STOP <s1>") < log.indexOf("START <s2>"), log);
		assertTrue(log.indexOf("STOP <sh code.sh 0>") < log.indexOf("STOP <p1>"), log);
		assertTrue(run.m_Output.contains("exit with 0"), run.toString());
	}

	@Test
	public void anActionPastItsTimeoutIsStoppedImmediatelyOrLeftToFinishSoftly() throws Exception {
		// One-second timeout for both: hard sleeps 60 s with an immediate stop, and soft sleeps 7
		// s with a soft stop.
		String timeout = "<TimeoutOnOff>true</TimeoutOnOff><Timeout>1</Timeout>";
		String flow = etl("Timeout", "", exe("hard", "sleep 60", timeout + "<StopTypeS>Immediate</StopTypeS>")
			+ "<action><typeName>com.selteria.etl.action.GxEmptyAction</typeName><Name>soft</Name><SleepTime>7</SleepTime>"
			+ timeout + "<StopTypeS>Soft</StopTypeS></action>", "");
		long start = System.currentTimeMillis();
		GxProcessRun run = runner("Timeout", "a.etl", flow);
		// Well under the 60 s sleep, so the hard stop did not wait for the program.
		assertTrue(System.currentTimeMillis() - start < 30000, run.toString());
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("hard was terminated becuase of timeout expiration."), run.toString());
		assertTrue(read("Timeout.log").contains("ACTION STOP <hard> id=2 FAILURE"), read("Timeout.log"));
		// soft passes its timeout, yet it still ends in SUCCESS.
		assertTrue(read("Timeout.log").contains("ACTION STOP <soft> id=3 SUCCESS"));
	}

	@Test
	public void sqlReportersTransformTheQueryRowsWithTheirDefinition() throws Exception {
		// The definition file carries the query and its parameter expression next to the
		// stylesheet. With args[0] = "1", the filter id > 1 keeps rows 2 and 3.
		write("report.xml", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
			+ "<query>select id, name from t where id &gt; ? order by id</query><params><param1>new Integer(args[0])</param1></params>\n"
			+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">Report:<xsl:for-each select=\"ROWDATA/ROW\">"
			+ " [<xsl:value-of select=\"ID\"/>=<xsl:value-of select=\"NAME\"/>]</xsl:for-each></xsl:template></xsl:stylesheet>");
		GxProcessRun run = runner("Report", "s.bsh", "GxAbstractSqlAction.exec(\"insert into t values (1, 'a'); "
			+ "insert into t values (2, 'b'); insert into t values (3, 'c')\", \"db\");\n"
			+ "print(com.selteria.etl.util.GxSqlReporter2.generate(\"report.xml\", \"db\"));\n"
			+ "print(com.selteria.etl.util.GxSqlReporter.generate(\"report.xml\", \"db\"));\n", "1");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("Report: [2=b] [3=c]"), run.toString());
		// One reporter's output is the stylesheet result and the other's the ROWDATA XML the
		// stylesheet reads. The checks only require both somewhere in the output.
		assertTrue(run.m_Output.contains("<ROWDATA><ROW><ID>2</ID><NAME>b</NAME></ROW><ROW><ID>3</ID><NAME>c</NAME></ROW></ROWDATA>"), run.toString());
	}

	// --- helpers

	GxProcessRun runner(String etlName, String file, String text, String... args) throws Exception {
		// code.sh prints and exits with its first argument; it is rewritten before every run.
		write("code.sh", "echo \"exit with $1\"\nexit $1\n");
		// etl_name sets the name the text log is read under, such as Exe.log.
		write("EtlRunner.cfg", "etl_name=" + etlName + "\n" + CFG);
		// Scripts get an import of the action package so they can use the action classes
		// unqualified.
		write(file, file.endsWith(".bsh") ? "import com.selteria.etl.action.*;\n" + text : text);
		// The file becomes the runner's first argument; any extra args follow it as the script's
		// args.
		String[] all = new String[args.length + 1];
		all[0] = file;
		System.arraycopy(args, 0, all, 1, args.length);
		return GxProcessRun.run(m_Dir.toFile(), "com.selteria.etl.GxEtlRunner", all);
	}

	/**
	 * connections is inserted unescaped, and an empty string leaves it out. The error and finally
	 * flows are always empty.
	 */
	static String etl(String name, String connections, String actions, String conditions) {
		return "<etl><Name>" + name + "</Name><config/>" + connections + "<mainFlow><actions>" + actions
			+ "</actions><conditions>" + conditions + "</conditions></mainFlow>"
			+ "<onErrorFlow><actions/><conditions/></onErrorFlow><finallyFlow><actions/><conditions/></finallyFlow></etl>";
	}

	static String exe(String name, String cmd, String more) {
		return "<action><typeName>com.selteria.etl.action.GxExeAction</typeName><Name>" + name
			+ "</Name><CmdLine>" + cmd + "</CmdLine>" + more + "</action>";
	}

	static String sql(String name, String more) {
		return "<action><typeName>com.selteria.etl.action.GxAbstractSqlAction</typeName><Name>" + name
			+ "</Name><Connection>db</Connection>" + more + "</action>";
	}

	/**
	 * Shared with GxOutsideToolActionsTest. An empty type is passed where a test needs only
	 * ordering.
	 */
	static String condition(String owner, String predecessor, String type) {
		return "<condition><OwnerName>" + owner + "</OwnerName><PredecessorName>" + predecessor
			+ "</PredecessorName><ConditionType>" + type + "</ConditionType></condition>";
	}

	void write(String name, String text) throws Exception {
		Files.writeString(m_Dir.resolve(name), text);
	}

	String read(String name) throws Exception {
		return Files.readString(m_Dir.resolve(name));
	}
}
