/*
 * Runs GxEtlRunner in a child JVM with PATH led by stubs/bin and GxProcessRun.LIB, so the actions
 * that start outside command-line tools find the programs shipped there. Most tests first run an
 * .etl flow through flow, which rewrites t.etl and deletes T.log. They then run a bsh script
 * through script, which writes EtlRunner.cfg with etl_name=S and run.bsh, for the failing case.
 * hostLog builds a tool's log tables in a separate H2 database, and assertStep looks in T.log for
 * one SUCCESS line with the given step, object and row counts.
 */
package com.selteria.etl.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.GxProcessRun;
import com.selteria.etl.util.GxRepositoryFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions that drive outside tools, run by GxEtlRunner with the stand-ins of stubs/bin on PATH
 * (and target/lib, where RUN_DTS.WSF and PROCESS_CUBES.WSF ship): each from an .etl flow, and the
 * failure it checks for from a script (a script waits for the action it starts).
 */
public class GxOutsideToolActionsTest {
	/**
	 * Made absolute here, because the child processes run with m_Dir as their working directory.
	 */
	static final File STUBS = new File("stubs").getAbsoluteFile();
	/**
	 * stubs/bin comes first so its programs take precedence over any of the same name later on the
	 * inherited PATH.
	 */
	static final String PATH = new File(STUBS, "bin") + File.pathSeparator + GxProcessRun.LIB
		+ File.pathSeparator + System.getenv("PATH");

	@TempDir
	File m_Dir;

	void write(String name, String text) throws Exception {
		File file = new File(m_Dir, name);
		// Creates parent directories for names such as DW/s_orders.ses.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	String read(String name) throws Exception {
		return Files.readString(new File(m_Dir, name).toPath());
	}

	/** Creates the host's log tables from stubs/ in an H2 database and returns its URL. */
	String hostLog(String ddl) throws Exception {
		// AUTO_SERVER=TRUE lets several processes, here the runner and the tool programs, open
		// this file database at the same time.
		String url = "jdbc:h2:" + new File(m_Dir, "host") + ";AUTO_SERVER=TRUE";
		RunScript.execute(url, "", "", new File(STUBS, ddl).getPath(), StandardCharsets.UTF_8, false);
		return url;
	}

	static String action(String type, String name, String body) {
		return "<action><typeName>com.selteria.etl.action." + type + "</typeName><Name>" + name + "</Name>" + body + "</action>";
	}

	/** Writes t.etl and runs it as a user does; the ETL's text log T.log starts empty each run. */
	GxProcessRun flow(String connections, String actions, String conditions) throws Exception {
		write("t.etl", "<etl><Name>T</Name><config/><connections>" + connections + "</connections><mainFlow><actions>"
			+ actions + "</actions><conditions>" + conditions + "</conditions></mainFlow>"
			+ "<onErrorFlow><actions/><conditions/></onErrorFlow><finallyFlow><actions/><conditions/></finallyFlow></etl>");
		// Deleting T.log means assertStep sees only the lines of this run.
		new File(m_Dir, "T.log").delete();
		return GxProcessRun.run(m_Dir, Map.of("PATH", PATH), "com.selteria.etl.GxEtlRunner", "t.etl");
	}

	/** Runs run.bsh with EtlRunner.cfg (etl_name=S and the given keys) as a user does. */
	GxProcessRun script(String cfg, String code) throws Exception {
		write("EtlRunner.cfg", "etl_name=S\n" + cfg);
		write("run.bsh", code);
		return GxProcessRun.run(m_Dir, Map.of("PATH", PATH), "com.selteria.etl.GxEtlRunner", "run.bsh");
	}

	void assertStep(String step, String object, int succeeded, int failed) throws Exception {
		String log = read("T.log");
		// step and object go into the regex unescaped, so they must hold no regex metacharacters.
		// The closing newline makes the failed count match exactly, e.g. failed=0 cannot match
		// failed=01.
		String line = "<" + step + "> id=\\d+ SUCCESS object=" + object + " succeeded=" + succeeded + " failed=" + failed + "\n";
		assertTrue(Pattern.compile(line).matcher(log).find(), line + " not in\n" + log);
	}

	@Test
	public void bcpCopiesInAndOutAndAFailedCopyFailsTheAction() throws Exception {
		// The target database uses user u with password p and a dbo schema, so dbo.T resolves as
		// the actions name it.
		String url = "jdbc:h2:" + new File(m_Dir, "dw") + ";MODE=MSSQLServer";
		try (Connection conn = DriverManager.getConnection(url, "u", "p")) {
			conn.createStatement().execute("create schema dbo; create table dbo.T (id int, name varchar(20))");
		}
		// Both directions share the layout: id ends at a tab and name at \r\n. in.dat uses plain
		// \n line ends, and the exported out.dat comes back with \r\n.
		String fmt = "9.0\n2\n1 SQLCHAR 0 12 \"\\t\" 1 id \"\"\n2 SQLCHAR 0 12 \"\\r\\n\" 2 name \"\"\n";
		write("in.fmt", fmt);
		write("out.fmt", fmt);
		write("in.dat", "1\ta\n2\tb\n");
		String actions = action("GxMsBcpAction", "bcp_in",
				"<Connection>dw</Connection><Query>dbo.T</Query><File>in.dat</File><FormatFile>in.fmt</FormatFile>")
			+ action("GxMsBcpAction", "bcp_out", "<Export>TRUE</Export><Connection>dw</Connection>"
				+ "<Query>select * from dbo.T order by id</Query><File>out.dat</File><FormatFile>out.fmt</FormatFile>");
		GxProcessRun run = flow("<MsBcpConnection><connection><Name>dw</Name><Server>" + url + "</Server><UserName>u</UserName>"
			+ "<Password>p</Password></connection></MsBcpConnection>", actions,
			GxActionJobsTest.condition("bcp_out", "bcp_in", ""));
		assertEquals(0, run.m_ExitCode, run.toString());
		// The import is logged as step LOAD on object IN, and the export as EXTRACT on OUT, each
		// with 2 rows.
		assertStep("LOAD", "IN", 2, 0);
		assertStep("EXTRACT", "OUT", 2, 0);
		assertEquals("1\ta\r\n2\tb\r\n", read("out.dat"));

		// A script takes the connection from EtlRunner.cfg keys under the connection.dw prefix
		// rather than from XML.
		String cfg = "connection.dw.user_name=u\nconnection.dw.password=p\nconnection.dw.server_name=" + url + "\n";
		String load = "com.selteria.etl.action.GxMsBcpAction.exec(0, \"connection.dw\", \"dbo.T\", \"in.fmt\", \"in.dat\");";
		// The unreadable middle row goes to in.bad. Rows 3 and 4 are still loaded, yet the action
		// fails with 1 failed row.
		write("in.dat", "3\tc\nbad\n4\td\n");
		run = script(cfg, load);
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("IN/LOAD: 1 rows failed"), run.toString());
		assertTrue(read("in.bad").endsWith("\nbad\n"), read("in.bad"));
		try (Connection conn = DriverManager.getConnection(url, "u", "p")) {
			ResultSet rs = conn.createStatement().executeQuery("select group_concat(id || name order by id) from dbo.T");
			rs.next();
			// The table ends with the flow's rows 1 and 2 and the script's rows 3 and 4.
			assertEquals("1a,2b,3c,4d", rs.getString(1));
		}

		// With no data file at all, the copy itself fails rather than reporting rejected rows.
		new File(m_Dir, "in.dat").delete();
		run = script(cfg, load);
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("BCP copy in failed"), run.toString());
	}

	static final String ORACLE = "<OracleLoaderConnection><connection><Name>ora</Name><Server>orcl</Server><UserName>u</UserName>"
		+ "<Password>p</Password></connection></OracleLoaderConnection>";
	static final String ORACLE_CFG = "connection.ora.user_name=u\nconnection.ora.password=p\nconnection.ora.tns_alias=orcl\n";
	static final String LOADER_SCRIPT = "com.selteria.etl.action.GxOracleLoaderAction.exec(\"connection.ora\", \"emp.ctl\", \"emp.dat\");";
	/**
	 * The flow form of the action; the script form in LOADER_SCRIPT takes its connection from
	 * ORACLE_CFG.
	 */
	static final String LOADER = action("GxOracleLoaderAction", "ldr",
		"<Connection>ora</Connection><ControlFile>emp.ctl</ControlFile><DataFile>emp.dat</DataFile>");

	@Test
	public void sqlLoaderLoadsAndRejectedRowsFailTheAction() throws Exception {
		write("emp.ctl", "LOAD DATA\nINTO TABLE emp\nFIELDS TERMINATED BY ','\n(id, name char(20), sal)\n");
		write("emp.dat", "1,a,10\n2,b,20\n");
		GxProcessRun run = flow(ORACLE, LOADER, "");
		assertEquals(0, run.m_ExitCode, run.toString());
		// The step object is the upper-cased table name from the control file.
		assertStep("LOAD", "EMP", 2, 0);

		write("emp.ctl", "LOAD DATA\nINTO TABLE emp\nFIELDS TERMINATED BY '|' OPTIONALLY ENCLOSED BY '\"'\n(id, name, sal)\n");
		// Row 1 keeps a quoted '|' inside its name, row 2 lacks sal, and row 3 is complete. Only
		// row 2 is rejected, so emp.bad holds just that row.
		write("emp.dat", "1|\"a|x\"|10\n2|b\n3|c|30\n");
		run = script(ORACLE_CFG, LOADER_SCRIPT);
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("EMP/LOAD: 1 rows failed"), run.toString());
		assertEquals("2|b\n", read("emp.bad"));
	}

	@Test
	public void aRowCountOutsideTheRepositoryConstraintFailsTheAction() throws Exception {
		GxRepositoryFixture repository = GxRepositoryFixture.create(m_Dir);
		try (Connection conn = repository.connect()) {
			// Allows exactly one row for action EMP.CTL/EMP.DAT, object EMP and step LOAD, with
			// ignore set to N.
			conn.createStatement().execute("insert into rta_row_count (action_name, object_name, step_name, ignore, "
				+ "min_row_count, max_row_count, run_count) values ('EMP.CTL/EMP.DAT', 'EMP', 'LOAD', 'N', 1, 1, 0)");
		}
		write("emp.ctl", "LOAD DATA\nINTO TABLE emp\nFIELDS TERMINATED BY ','\n(id, name, sal)\n");
		write("emp.dat", "1,a,10\n2,b,20\n");
		// logConfig connects the script's log to this repository, so the constraint above is read.
		// The two loaded rows then exceed the maximum of 1.
		GxProcessRun run = script(repository.logConfig() + ORACLE_CFG, LOADER_SCRIPT);
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("EMP/LOAD: Total number of rows (2) is greater then allowed (1)"), run.toString());
	}

	@Test
	public void informaticaSessionTargetsBecomeStepsAndAnErrorCodeFailsTheAction() throws Exception {
		String url = hostLog("informatica_log.sql");
		// The session file lists each target with its data file. Target orders__insert becomes
		// step INSERT on object ORDERS, with 3 rows counted from ins.csv, and orders__update
		// becomes UPDATE with 1 row.
		write("DW/s_orders.ses", "orders__insert ins.csv\norders__update upd.csv\n");
		write("ins.csv", "1,a\n2,b\n3,c\n");
		write("upd.csv", "4,d\n");
		String connection = "<InformaticaConnection><connection><Name>infa</Name><Command>pmcmd</Command><User_Name>u</User_Name>"
			+ "<Password>p</Password><Server>" + url + "</Server><Jdbc_Driver>org.h2.Driver</Jdbc_Driver>"
			+ "<Jdbc_Connect_String>" + url + "</Jdbc_Connect_String></connection></InformaticaConnection>";
		// SessionName DW:s_orders matches the session file DW/s_orders.ses.
		String actions = action("GxInfaAction", "infa", "<Connection>infa</Connection><SessionName>DW:s_orders</SessionName>");
		GxProcessRun run = flow(connection, actions, "");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertStep("INSERT", "ORDERS", 3, 0);
		assertStep("UPDATE", "ORDERS", 1, 0);

		// Without upd.csv, the second target's data cannot be read and the action fails.
		new File(m_Dir, "upd.csv").delete();
		run = script("Informatica.command=pmcmd\nInformatica.user_name=u\nInformatica.password=p\nInformatica.server=" + url
			+ "\nInformatica.jdbc_driver=org.h2.Driver\nInformatica.jdbc_connect_string=" + url + "\n",
			"com.selteria.etl.action.GxInfaAction.exec(\"DW:s_orders\");");
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("Cannot open data file <upd.csv> of target <orders__update>."), run.toString());
	}

	@Test
	public void decisionStreamDeliveriesBecomeStepsAndStatusFFailsTheAction() throws Exception {
		String url = hostLog("decisionstream_log.sql");
		write("ref.txt", "CONNECTION=" + url + "\n");
		write("sales.bld", "SALES sales.csv\n");
		// SALES.tbl starts with ids 1 and 2. sales.csv changes 2 and adds 3 and 4, so the build
		// logs 1 update and 2 inserts, and the table ends with four rows.
		write("SALES.tbl", "1,a\n2,b\n");
		write("sales.csv", "2,bb\n3,c\n4,d\n");
		write("NIGHTLY.bld", "CUST cust.csv\n");
		write("cust.csv", "7,x\n");
		// BinDirectory names the stand-ins here, in place of PATH
		String connection = "<DecisionStreamConnection><connection><Name>ds</Name><CatalogType>H2</CatalogType>"
			+ "<ConnectionString>" + url + "</ConnectionString><BinDirectory>" + new File(STUBS, "bin") + "</BinDirectory>"
			+ "<Jdbc_Driver>org.h2.Driver</Jdbc_Driver><Jdbc_Connect_String>" + url + "</Jdbc_Connect_String>"
			+ "</connection></DecisionStreamConnection>";
		// build reads its build and ref files directly. jobs takes NIGHTLY from the catalog, whose
		// build file delivers one CUST row.
		String actions = action("GxDecisionStreamAction", "build", "<Connection>ds</Connection><ObjectType>B</ObjectType>"
				+ "<BuildFileName>sales.bld</BuildFileName><RefFileName>ref.txt</RefFileName>")
			+ action("GxDecisionStreamAction", "jobs", "<Connection>ds</Connection><ObjectType>J</ObjectType>"
				+ "<FromCatalog>true</FromCatalog><ObjectName>NIGHTLY</ObjectName>");
		// ON COMPLETE runs jobs after build whatever build's outcome.
		GxProcessRun run = flow(connection, actions, GxActionJobsTest.condition("jobs", "build", "ON COMPLETE"));
		assertEquals(0, run.m_ExitCode, run.toString());
		assertStep("INSERT", "SALES", 2, 0);
		assertStep("UPDATE", "SALES", 1, 0);
		assertStep("INSERT", "CUST", 1, 0);
		assertEquals("1,a\n2,bb\n3,c\n4,d\n", read("SALES.tbl"));

		new File(m_Dir, "sales.csv").delete();
		// the action's log connection is closed: the script's own is then the only session
		run = script("connection.ds.jdbc_driver=org.h2.Driver\nconnection.ds.jdbc_connect_string=" + url + "\n",
			"try { com.selteria.etl.action.GxDecisionStreamAction.exec(\"B\", \"sales.bld\", \"ref.txt\", \"connection.ds\", \"\"); } "
			+ "finally { rs = java.sql.DriverManager.getConnection(\"" + url + "\", \"\", \"\").createStatement()"
			+ ".executeQuery(\"select count(*) from information_schema.sessions\"); rs.next(); print(\"sessions \" + rs.getInt(1)); }");
		assertEquals(1, run.m_ExitCode, run.toString());
		assertTrue(run.m_Output.contains("sessions 1"), run.toString());
		assertTrue(run.m_Output.contains("Cannot open the source <sales.csv> of <SALES>."), run.toString());
		assertTrue(run.m_Output.contains("Run completed with failure."), run.toString());
	}

	@Test
	public void dtsPackageAndOlapDatabaseRunThroughCscript() throws Exception {
		write("pkg.dts", "package\n");
		write("pkg.props", "GlobalVariables(\"Region\").Value=North\n");
		String connection = "<MsOlapConnection><connection><Name>olap</Name><Server>olapsrv</Server>"
			+ "<Database>Sales</Database></connection></MsOlapConnection>";
		String actions = action("GxDtsAction", "dts", "<PackageFileName>pkg.dts</PackageFileName><PropsFileName>pkg.props</PropsFileName>")
			+ action("GxMsOlapAction", "cubes", "<Connection>olap</Connection>");
		// Neither action reads row counts: the package step is logged with 0 succeeded and 0
		// failed, and the cube step only as a SUCCESS stop line.
		GxProcessRun run = flow(connection, actions, "");
		assertEquals(0, run.m_ExitCode, run.toString());
		assertStep("pkg", "pkg", 0, 0);
		assertTrue(read("T.log").matches("(?s).*ACTION STOP <cubes> id=\\d+ SUCCESS.*"), read("T.log"));
		// Each tool writes its own log named after the ETL and the package, or the server and
		// database. The package log echoes each property line from pkg.props as a Set command.
		assertTrue(read("T__pkg.log").contains("Set GlobalVariables(\"Region\").Value=North"), read("T__pkg.log"));
		assertTrue(read("T__olapsrv__Sales.log").contains("Database <Sales> on server <olapsrv> processed"));
	}
}
