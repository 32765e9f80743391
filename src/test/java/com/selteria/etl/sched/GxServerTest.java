/*
 * Runs the installed server end to end and checks its Controller methods through XML-RPC. The
 * one-time install step copies the zip into a temp dir and runs the installer. It then rewrites
 * server.xml to use a free port and starts Tomcat in the foreground. Once ping answers, it creates
 * the repository log objects in an H2 file database and saves server properties pointing at it.
 * Every test then shares that single Tomcat, its fs_root and its repository through the static
 * fields, so values such as ping counters and new ids are checked only relative to earlier calls.
 */
package com.selteria.etl.sched;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.GxInstallerTest;
import com.selteria.etl.GxProcessRun;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server as a user runs it: GxInstaller -i on the built zip, `sh Tomcat/bin/catalina.sh run` on a
 * free port, GxController called through an XML-RPC client.
 */
public class GxServerTest {
	/**
	 * Static, so one directory and one installation serve every test of the class.
	 */
	@TempDir
	static Path s_Dir;
	/**
	 * The installed web application directory; tests read its conf and fs_root files directly to
	 * confirm what the server wrote.
	 */
	static File s_App;
	static int s_Port;
	static Process s_Tomcat;
	/**
	 * Configured once in install; call prefixes every method name with "Controller.".
	 */
	static XmlRpcClient s_Client = new XmlRpcClient();
	static String s_RepoUrl;

	@BeforeAll
	static void install() throws Exception {
		File dir = s_Dir.toFile();
		// The installer expects the zip under this name in its working directory; on a nonzero
		// exit code its captured run is shown.
		Files.copy(GxInstallerTest.ZIP.toPath(), s_Dir.resolve("EtlRunnerServer.zip"));
		GxProcessRun install = GxProcessRun.run(dir, "com.selteria.etl.GxInstaller", "-i");
		assertEquals(0, install.m_ExitCode, install.toString());
		s_App = new File(dir, "Tomcat/webapps/EtlRunner");
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so Tomcat can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			s_Port = socket.getLocalPort();
		}
		Path serverXml = s_Dir.resolve("Tomcat/conf/server.xml");
		// A shutdown port of -1 disables Tomcat's shutdown listener, and the HTTP connector moves
		// from 8080 to the free port.
		Files.writeString(serverXml, Files.readString(serverXml).replace("port=\"8005\"", "port=\"-1\"")
			.replace("port=\"8080\"", "port=\"" + s_Port + "\""));
		// catalina.sh run keeps Tomcat in the foreground, so this Process is the server itself and
		// stop can end it; all output goes to tomcat.out, which is quoted if startup fails.
		ProcessBuilder builder = new ProcessBuilder("sh", "Tomcat/bin/catalina.sh", "run").directory(dir)
			.redirectErrorStream(true).redirectOutput(new File(dir, "tomcat.out"));
		// Tomcat uses the JVM running the tests, which is why getProperty("java.version") later
		// matches this JVM's value.
		builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
		s_Tomcat = builder.start();

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://localhost:" + s_Port + "/EtlRunner/xmlrpc"));
		// Extensions let replies carry values plain XML-RPC lacks, such as the null results the
		// tests assert.
		config.setEnabledForExtensions(true);
		s_Client.setConfig(config);
		// Polls ping every 500 ms. It gives up as soon as the Tomcat process has died, or after
		// the attempt with i = 121 fails, which is about a minute, and then fails with the
		// contents of tomcat.out.
		for (int i = 0; ; i++) {
			try {
				call("ping");
				break;
			} catch (XmlRpcException e) {
				if (i > 120 || !s_Tomcat.isAlive())
					throw new AssertionError(Files.readString(s_Dir.resolve("tomcat.out")), e);
				Thread.sleep(500);
			}
		}
		// An H2 file database in SQL Server compatibility mode; AUTO_SERVER lets the server and
		// other processes open the same file.
		s_RepoUrl = "jdbc:h2:" + dir + "/repo;MODE=MSSQLServer;AUTO_SERVER=TRUE";
		// Creating the log objects for the SqlServer driver type must answer with a success code.
		String created = (String) call("validate", "<xml><createLogObjects>" + connection(s_RepoUrl)
			+ "<JdbcDriverType>SqlServer</JdbcDriverType></createLogObjects></xml>");
		assertEquals("<xml><createLogObjects code=\"success\"/></xml>", created);
		// A null reply means the properties were accepted; serverPropertiesAndInformation later
		// finds them saved in conf/EtlRunner.xml.
		assertNull(call("setServerProperties", "<xml><Repository>" + connection(s_RepoUrl)
			+ "<LockClause>for update</LockClause><PollingFrequency>600</PollingFrequency><Running>true</Running></Repository></xml>"));
	}

	@AfterAll
	static void stop() throws Exception {
		// If install failed before Tomcat started there is no process to end.
		if (s_Tomcat == null) return;
		s_Tomcat.destroy();
		// destroy asks the process to stop; it is killed forcibly only if it is still alive after
		// 30 seconds.
		if (!s_Tomcat.waitFor(30, TimeUnit.SECONDS)) s_Tomcat.destroyForcibly().waitFor();
	}

	static Object call(String method, Object... params) throws XmlRpcException {
		return s_Client.execute("Controller." + method, params);
	}

	/**
	 * Builds a connection fragment for the H2 driver with user sa and no password element.
	 */
	static String connection(String url) {
		return "<JdbcDriverName>org.h2.Driver</JdbcDriverName><JdbcUrl>" + url + "</JdbcUrl><UserName>sa</UserName>";
	}

	static String sql(String sql) {
		// The SQL-running Controller methods are given statements encrypted with an embedded
		// password rather than plain SQL text.
		return GxUtils.encryptWithEmbeddedPassword(sql, "4711");
	}

	/**
	 * Requires the call to fail with an XmlRpcException whose message contains the given text, and
	 * prints the message otherwise.
	 */
	static void assertFault(String message, String method, Object... params) {
		XmlRpcException e = assertThrows(XmlRpcException.class, () -> call(method, params));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	public void serverPropertiesAndInformation() throws Throwable {
		// ping returns a counter that grows by one per call; earlier pings from the install loop
		// and other tests make only the difference checkable.
		int counter = (Integer) call("ping");
		assertEquals(counter + 1, call("ping"));
		assertEquals("/", call("getPathSeparator"));
		assertEquals(System.getProperty("java.version"), call("getProperty", "java.version"));

		String saved = Files.readString(new File(s_App, "conf/EtlRunner.xml").toPath());
		assertTrue(saved.contains("<Running>true</Running>") && saved.contains(s_RepoUrl), saved);
		// getServerProperties returns the properties wrapped in an _encryptedData element, which
		// GxUtils.decrypt turns back into XML.
		String encrypted = GxXmlUtils.readTextElement(GxXmlUtils.stringToDoc((String) call("getServerProperties")).getDocumentElement(), "_encryptedData");
		String properties = GxUtils.decrypt(encrypted);
		assertTrue(properties.contains("<Running>true</Running>") && properties.contains("<JdbcDriverName>org.h2.Driver<"), properties);

		// A JDBC URL no driver accepts must be rejected with a fault.
		assertFault("Repository database connection is invalid", "validateServerProperties",
			"<xml><Repository><JdbcDriverName>org.h2.Driver</JdbcDriverName><JdbcUrl>jdbc:nothing</JdbcUrl></Repository></xml>");
	}

	@Test
	public void filesUnderFsRoot() throws Exception {
		byte[] hello = "Hello ".getBytes(StandardCharsets.UTF_8);
		// uploadFile writes the bytes and sets the file time; uploadFileTail then appends, giving
		// "Hello World" with the same time read back through formatDateTime.
		assertNull(call("uploadFile", "in", "a.txt", "2024-01-02 03:04:05.000", hello));
		assertNull(call("uploadFileTail", "in", "a.txt", "2024-01-02 03:04:05.000", "World".getBytes(StandardCharsets.UTF_8)));
		File file = new File(s_App, "fs_root/in/a.txt");
		assertEquals("Hello World", Files.readString(file.toPath()));
		assertEquals("2024-01-02 03:04:05.000", GxUtils.formatDateTime(new java.util.Date(file.lastModified())));
		assertArrayEquals("Hello World".getBytes(StandardCharsets.UTF_8), (byte[]) call("downloadFile", "in", "a.txt"));
		// Offset 6 and length 5 of "Hello World" select exactly "World".
		assertArrayEquals("World".getBytes(StandardCharsets.UTF_8), (byte[]) call("downloadFilePart", "in", "a.txt", 6, 5));
		// A second uploadFile replaces the content instead of appending, so the file holds only
		// "Hello " again.
		assertNull(call("uploadFile", "in", "a.txt", "2024-01-02 03:04:05.000", hello));
		assertEquals("Hello ", Files.readString(file.toPath()));

		String fileSystem = (String) call("getFileSystem");
		assertTrue(fileSystem.contains("name=\"fs_root\"") && fileSystem.contains("name=\"in\"") && fileSystem.contains("a.txt"), fileSystem);
		assertEquals(true, call("isFileExists", "in/a.txt"));
		assertEquals(true, call("isDirectoryExists", "in"));
		assertEquals(false, call("isDirectoryExists", "in/a.txt"));
		assertEquals(true, call("deleteFile", "in", "a.txt"));
		assertEquals(false, call("isFileExists", "in/a.txt"));
		// Once the file is deleted, downloadFile faults with a message naming it.
		assertFault("a.txt", "downloadFile", "in", "a.txt");
	}

	@Test
	public void sqlOnAConnectionAndOnTheRepository() throws Exception {
		// A second H2 database, "src", is passed as connection XML with each *On call, separate
		// from the repository.
		String connection = "<connection>" + connection("jdbc:h2:" + s_Dir + "/src") + "</connection>";
		String insert = sql("insert into t (id, name) values (?, ?)");
		assertNull(call("executeNonQueryOn", sql("create table t (id int, name varchar(20))"), "", connection));
		// Statements and parameter lists pair up by index; the second row binds a Null type, so
		// its name is left empty.
		assertNull(call("executeBatchOn", new String[] { insert, insert }, new String[] {
			"<params><param type=\"Integer\">1</param><param type=\"String\">one</param></params>",
			"<params><param type=\"Integer\">2</param><param type=\"Null\"/></params>" }, connection));
		assertNull(call("executeNonQueryOn", insert, "<params><param type=\"Integer\">3</param><param type=\"String\">three</param></params>", connection));
		// a failing statement rolls the whole batch back
		assertFault("NOPE", "executeBatchOn", new String[] { insert, sql("insert into nope values (1)") },
			new String[] { "<params><param type=\"Integer\">4</param><param type=\"String\">four</param></params>", "" }, connection);
		// Excluding id 2 must leave ids 1 and 3 only; the absence of id 4 shows the failed batch
		// left nothing behind. Rows come back as ROWDATA/ROW XML with upper-case column names, and
		// whitespace is stripped before comparing.
		String rows = (String) call("executeQueryOn", sql("select id, name from t where id <> ? order by id"),
			"<params><param type=\"Integer\">2</param></params>", connection);
		assertTrue(rows.replaceAll("\\s", "").contains("<ROW><ID>1</ID><NAME>one</NAME></ROW><ROW><ID>3</ID><NAME>three</NAME></ROW></ROWDATA>"), rows);
		assertFault("MISSING", "executeQueryOn", sql("select * from missing"), "", connection);

		// Without the On suffix, the statements run on the repository database set up in install.
		assertNull(call("executeNonQuery", sql("create table r (id int)"), ""));
		String insertR = sql("insert into r values (?)");
		assertNull(call("executeBatch", new String[] { insertR, insertR },
			new String[] { "<params><param type=\"Integer\">7</param></params>", "<params><param type=\"Integer\">8</param></params>" }));
		rows = (String) call("executeQuery", sql("select sum(id) s from r"), "");
		// The two batch rows insert 7 and 8, so the sum is 15.
		assertTrue(rows.replaceAll("\\s", "").contains("<ROW><S>15</S></ROW>"), rows);
	}

	@Test
	public void repositoryValidateAndPingHost() throws Exception {
		// validate answers with one code element per connection, in order; the failing one carries
		// text naming the missing driver class.
		String result = (String) call("validate", "<xml><connection type=\"DbConnection\">" + connection(s_RepoUrl)
			+ "</connection><connection type=\"DbConnection\"><JdbcDriverName>no.such.Driver</JdbcDriverName></connection></xml>");
		assertTrue(result.contains("<connection code=\"success\"/><connection code=\"failure\">") && result.contains("no.such.Driver"), result);
		assertNull(call("validateServerProperties", "<xml><Repository>" + connection(s_RepoUrl) + "</Repository></xml>"));
		// getNewIds hands out consecutive positive ids, and the next call continues right after
		// the last one given.
		int[] ids = (int[]) call("getNewIds", 3);
		assertEquals(3, ids.length);
		assertTrue(ids[0] > 0 && ids[1] == ids[0] + 1 && ids[2] == ids[1] + 1, java.util.Arrays.toString(ids));
		assertEquals(ids[2] + 1, ((int[]) call("getNewIds", 1))[0]);
		// pingHost succeeds against Tomcat's own port; a port that was just freed and closed is
		// refused.
		assertNull(call("pingHost", "localhost", s_Port));
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertFault("Connection refused", "pingHost", "localhost", closed);
	}

	@Test
	public void etlRunThroughTheGeneratedScript() throws Exception {
		// A minimal ETL with a single empty action and empty error and finally flows.
		String etl = "<etl><Name>Demo</Name><config/><mainFlow><actions><action><Name>A</Name>"
			+ "<typeName>com.selteria.etl.action.GxEmptyAction</typeName></action></actions><conditions/></mainFlow>"
			+ "<onErrorFlow><actions/><conditions/></onErrorFlow><finallyFlow><actions/><conditions/></finallyFlow></etl>";
		call("uploadFile", "etl", "demo.etl", "2024-01-02 03:04:05.000", etl.getBytes(StandardCharsets.UTF_8));
		// The generated shell script lies next to the .etl file and is returned by its canonical
		// path.
		String script = (String) call("generateCmdShellFile", "etl", "demo.etl", "");
		assertEquals(new File(s_App, "fs_root/etl/demo.etl.sh").getCanonicalPath(), script);
		String result = (String) call("runEtlCmdFile", script);
		// The reply puts a code on its first line and the result text after it; here the text is
		// the started result XML.
		assertTrue(result.startsWith("-2\n<xml code=\"started\""), result);
		File log = new File(s_App, "fs_root/etl/Demo.log");
		// Waits up to 100 × 200 ms = 20 seconds for the ETL's log file to report its stop line.
		for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("ETL STOP <Demo>")); i++)
			Thread.sleep(200);
		assertTrue(Files.readString(log.toPath()).contains("ETL STOP <Demo> id=1 SUCCESS"));
		// a command file that leaves no .res: its output comes back, read in the platform's charset
		File text = new File(s_App, "fs_root/etl/u.txt"), echo = new File(s_App, "fs_root/etl/echo.sh");
		Files.writeString(text.toPath(), "gr\u00fc\u00df \u65e5\u672c");
		Files.writeString(echo.toPath(), "#!/bin/sh\ncat '" + text + "'\n");
		echo.setExecutable(true);
		// The expected text decodes the file's UTF-8 bytes with the platform default charset,
		// matching how the server reads the command's output.
		assertEquals("0\n" + new String(Files.readAllBytes(text.toPath())), call("runEtlCmdFile", echo.getPath()));
	}

	@Test
	public void tasksReachTheScheduler() throws Exception {
		// Stopping a task id the scheduler does not know returns null, while starting an unknown
		// task by name faults.
		assertNull(call("stopTask", 12345, true));
		assertFault("Task NoSuchTask not defined", "startTaskNow", "NoSuchTask");
	}
}
