/*
 * Runs GxEnigma in a child JVM with the argument "secret" and takes its last output line as the
 * encrypted text. GxUtils.decrypt and GxRepository.getPassword must both give "secret" back. Run
 * with "/?", GxEnigma must exit with code 1 and print its usage.
 */
package com.selteria.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.sched.GxRepository;
import com.selteria.etl.util.GxUtils;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GxEnigmaTest {
	@TempDir
	Path m_Dir;

	@Test
	public void encryptsAPasswordTheRepositoryDecrypts() throws Exception {
		GxProcessRun run = GxProcessRun.run(m_Dir.toFile(), "com.selteria.etl.GxEnigma", "secret");
		assertEquals(0, run.m_ExitCode, run.toString());
		// \R matches any line break, so CRLF and LF output both split cleanly; only the last line
		// is taken.
		String[] lines = run.m_Output.trim().split("\\R");
		String encrypted = lines[lines.length - 1].trim();
		assertEquals("secret", GxUtils.decrypt(encrypted));
		GxRepository repository = new GxRepository();
		repository.setEncryptedPassword(encrypted);
		assertEquals("secret", repository.getPassword());

		GxProcessRun usage = GxProcessRun.run(m_Dir.toFile(), "com.selteria.etl.GxEnigma", "/?");
		assertEquals(1, usage.m_ExitCode);
		assertTrue(usage.m_Output.contains("Usage: java GxEnigma"), usage.toString());
	}
}
