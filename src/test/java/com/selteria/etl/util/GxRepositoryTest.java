/*
 * Checks the log repository the way a user would: the fixture creates an H2 repository by running
 * GxEtlRunner on a .validate file, then a second .validate checks for the log tables. The test
 * then uses JDBC directly on the same file to check the rta_task table and GxDbLogger.nextvals. A
 * separate test checks parameter parsing in GxSqlParams.
 */
package com.selteria.etl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.GxProcessRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository as a user creates and checks it: GxEtlRunner on .validate files.
 */
public class GxRepositoryTest {
	@TempDir
	Path m_Dir;

	static GxProcessRun runner(File dir, String... args) throws Exception {
		return GxProcessRun.run(dir, "com.selteria.etl.GxEtlRunner", args);
	}

	static String read(File dir, String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void createsAndChecksTheRepository() throws Throwable {
		File dir = m_Dir.toFile();
		GxRepositoryFixture repo = GxRepositoryFixture.create(dir);
		String conn = repo.connectionXml();
		// Three checks: correct settings succeed, the x_ prefix fails because the tables were
		// created without a prefix, and a bad password fails at login.
		Files.writeString(new File(dir, "check.validate").toPath(), "<xml>"
			+ "<logTablePresence>" + conn + "</logTablePresence>"
			+ "<logTablePresence table_prefix=\"x_\">" + conn + "</logTablePresence>"
			+ "<logTablePresence>" + conn.replace("<Password></Password>", "<Password>bad</Password>") + "</logTablePresence>"
			+ "</xml>");
		GxProcessRun run = runner(dir, "check.validate");
		// Failed checks do not change the exit code; they are reported only in the .res file.
		assertEquals(0, run.m_ExitCode, run.toString());
		String res = read(dir, "check.validate.res");
		// Results appear in the order of the checks in the .validate file.
		assertTrue(res.startsWith("<xml><logTablePresence code=\"success\"/><logTablePresence code=\"failure\"><message>"), res);
		assertTrue(res.contains("Error reading from x_rta_task table"), res);
		assertTrue(res.contains("Wrong user name or password"), res);

		try (Connection c = repo.connect()) {
			c.createStatement().execute("insert into rta_task (task_name, sched_def_text) values ('T', '<xml/>')");
			ResultSet rs = c.createStatement().executeQuery("select sched_def_text from rta_task");
			rs.next();
			assertEquals("<xml/>", rs.getObject(1));
			// ids from an empty sequence start at 1, then continue after the last one handed out
			assertEquals("[1, 2, 3]", java.util.Arrays.toString(GxDbLogger.nextvals(c, "", "for update", 3)));
			// The second call continues after 3, so the sequence state persists between calls on
			// the same connection.
			assertEquals("[4, 5]", java.util.Arrays.toString(GxDbLogger.nextvals(c, "", "for update", 2)));
		}
	}

	@Test
	public void sqlParamsSkipQuotedIdentifiersAndComments() {
		assertEquals("[P]", java.util.Arrays.toString(GxSqlParams.getList("select \"a:b\" from t /* x **/ where c = :p")));
	}
}
