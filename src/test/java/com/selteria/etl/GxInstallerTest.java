/*
 * Checks GxInstaller end to end, along with GxUtils' reading of zip entries whose size is unknown.
 * The first test copies the built server zip into a temporary directory, runs -i and checks the
 * Tomcat layout it creates. It then runs -u, which removes what was installed but keeps a file
 * made afterwards, and -x, which prints usage with exit code 1. The second test covers unpackZip
 * and getFileFromAppJar on zips written with ZipOutputStream.
 */
package com.selteria.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.util.GxUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GxInstallerTest {
	/**
	 * The zip comes from the build's target folder, so the package build must have produced it
	 * before this test runs.
	 */
	public static final File ZIP = new File("target/EtlRunnerServer.zip").getAbsoluteFile();

	@TempDir
	Path m_Dir;

	@Test
	public void installsTheBuiltZipIntoTomcatAndUninstallsIt() throws Exception {
		File dir = m_Dir.toFile();
		// The zip is copied into the installer's working directory under the same name.
		Files.copy(ZIP.toPath(), m_Dir.resolve(ZIP.getName()));
		GxProcessRun install = GxProcessRun.run(dir, "com.selteria.etl.GxInstaller", "-i");
		assertEquals(0, install.m_ExitCode, install.toString());
		File app = new File(dir, "Tomcat/webapps/EtlRunner");
		// The deployed jar must match the one in target/lib byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(GxProcessRun.LIB, "etl-1.0.jar").toPath()),
			Files.readAllBytes(new File(app, "WEB-INF/lib/etl-1.0.jar").toPath()));
		assertTrue(new File(app, "fs_root").isDirectory());
		assertTrue(Files.readString(new File(app, "conf/EtlRunner.xml").toPath()).contains("<Running>false</Running>"));
		assertTrue(Files.readString(new File(app, "WEB-INF/web.xml").toPath()).contains("GxSchedulerServlet"));
		assertTrue(new File(dir, "Tomcat/lib/catalina.jar").isFile());
		// Each batch file must hold the rem <CATALINA_HOME> marker, a CRLF and then the set line.
		for (String bat : new String[] { "startup", "shutdown", "service_install", "service_uninstall", "enigma" })
			assertTrue(Files.readString(new File(dir, "Tomcat/bin/" + bat + ".bat").toPath()).contains("rem <CATALINA_HOME>\r\nset CATALINA_HOME="), bat);
		assertTrue(Files.readString(new File(dir, "Setup.log").toPath()).contains("Java Installer finished"));

		new File(dir, "Tomcat/logs/catalina.out").createNewFile(); // made later by Tomcat: stays
		GxProcessRun uninstall = GxProcessRun.run(dir, "com.selteria.etl.GxInstaller", "-u");
		assertEquals(0, uninstall.m_ExitCode, uninstall.toString());
		// The webapps and bin folders are removed whole.
		assertFalse(new File(dir, "Tomcat/webapps").exists());
		assertFalse(new File(dir, "Tomcat/bin").exists());
		assertTrue(new File(dir, "Tomcat/logs/catalina.out").exists());
		assertTrue(Files.readString(new File(dir, "Setup.log").toPath()).contains("Java Uninstaller finished"));

		GxProcessRun usage = GxProcessRun.run(dir, "com.selteria.etl.GxInstaller", "-x");
		assertEquals(1, usage.m_ExitCode);
		assertTrue(usage.m_Output.contains("Usage: java GxInstaller -i"), usage.toString());
	}

	@Test
	public void readsZipEntriesOfUnknownSize() throws Throwable {
		// ZipOutputStream writes a deflated entry's size after its data, so a ZipInputStream sees -1
		File zip = m_Dir.resolve("sub.zip").toFile(), jar = m_Dir.resolve("etl.jar").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("conf/sub/a.txt")); // no entries for its folders
			out.write("text".getBytes());
		}
		// unpackZip must create conf/sub itself, since the zip has no entries for those folders.
		GxUtils.unpackZip(zip.getPath(), m_Dir.resolve("out").toString(), null);
		assertEquals("text", Files.readString(m_Dir.resolve("out/conf/sub/a.txt")));

		// the app jar written so still hands out its resources
		try (ZipFile in = new ZipFile(new File(GxProcessRun.LIB, "etl-1.0.jar")); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			for (ZipEntry e : Collections.list(in.entries())) {
				out.putNextEntry(new ZipEntry(e.getName()));
				in.getInputStream(e).transferTo(out);
			}
		}
		// The platform class loader as parent makes GxUtils load from the rewritten jar rather
		// than the test classpath, with log4j's jar beside it; reflection is needed because the
		// class comes from this other loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL(),
				org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation() }, ClassLoader.getPlatformClassLoader())) {
			Object sql = loader.loadClass(GxUtils.class.getName()).getMethod("getFileFromAppJar", String.class).invoke(null, "resource/select_tasks.sql");
			// The resource read from the jar must equal the source file byte for byte.
			assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/resource/select_tasks.sql")), (byte[]) sql);
		}
	}
}
