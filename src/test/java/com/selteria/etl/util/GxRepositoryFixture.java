package com.selteria.etl.util;

import com.selteria.etl.GxProcessRun;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Test helper: creates an H2 repository file in a folder the way a user does, by running
 * GxEtlRunner on a .validate file with &lt;createLogObjects&gt; (the shipped create_log.xml and
 * its SqlServer DDL), and hands out its JDBC URL and the Log.* keys of GxDbLogger.
 */
public class GxRepositoryFixture {
	public static final String DRIVER = "org.h2.Driver";
	public static final String USER = "sa";

	public final File m_Dir;
	/** jdbc:h2:&lt;abs dir&gt;/repo;MODE=MSSQLServer;AUTO_SERVER=TRUE */
	public final String m_Url;

	protected GxRepositoryFixture(File dir) {
		m_Dir = dir.getAbsoluteFile();
		m_Url = "jdbc:h2:" + new File(m_Dir, "repo").getPath() + ";MODE=MSSQLServer;AUTO_SERVER=TRUE";
	}

	/** Creates the repository in dir; fails unless createLogObjects reports success. */
	public static GxRepositoryFixture create(File dir) throws Exception {
		GxRepositoryFixture fixture = new GxRepositoryFixture(dir);
		Files.writeString(new File(fixture.m_Dir, "repo.validate").toPath(),
			"<xml><createLogObjects>" + fixture.connectionXml() + "<JdbcDriverType>SqlServer</JdbcDriverType>"
			+ "</createLogObjects></xml>");
		GxProcessRun run = GxProcessRun.run(fixture.m_Dir, "com.selteria.etl.GxEtlRunner", "repo.validate");
		String res = Files.readString(new File(fixture.m_Dir, "repo.validate.res").toPath());
		if (run.m_ExitCode != 0 || !res.contains("<createLogObjects code=\"success\"/>")) {
			throw new AssertionError("repository not created: " + res + "\n" + run);
		}
		return fixture;
	}

	/** The connection fields of a .validate node (or an .etl DbConnection) for this repository. */
	public String connectionXml() {
		return "<JdbcDriverName>" + DRIVER + "</JdbcDriverName><JdbcUrl>" + m_Url + "</JdbcUrl>"
			+ "<UserName>" + USER + "</UserName><Password></Password>";
	}

	/** key=value lines for EtlRunner.cfg (or a cfg= file) that make GxDbLogger log into this repository. */
	public String logConfig() {
		return "Log.class_name=com.selteria.etl.util.GxDbLogger\n"
			+ "Log.jdbc_driver=" + DRIVER + "\n"
			+ "Log.jdbc_connect_string=" + m_Url + "\n"
			+ "Log.jdbc_user_name=" + USER + "\n"
			+ "Log.jdbc_password=\n"
			+ "Log.table_prefix=\n"
			+ "Log.lock_clause=for update\n"
			+ "Log.table_lock_clause=select * from %s for update\n";
	}

	public Connection connect() throws Exception {
		return DriverManager.getConnection(m_Url, USER, "");
	}
}
