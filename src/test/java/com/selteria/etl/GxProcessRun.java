package com.selteria.etl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the packaged programs from target/lib in a child JVM, as a user starts it.
 */
public class GxProcessRun {
	public static final File LIB = new File("target/lib").getAbsoluteFile();

	public final int m_ExitCode;
	public final String m_Output;

	protected GxProcessRun(int exitCode, String output) {
		m_ExitCode = exitCode;
		m_Output = output;
	}

	public static GxProcessRun run(File dir, String mainClass, String... args) throws Exception {
		return run(dir, null, mainClass, args);
	}

	/** env entries are added to the child's environment; the run may take two minutes at most. */
	public static GxProcessRun run(File dir, Map<String, String> env, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp", LIB + File.separator + "*", mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		// Writing to a file rather than a pipe means a child with a lot of output cannot block on
		// a full pipe buffer.
		File out = File.createTempFile("run", ".out", dir);
		builder.redirectOutput(out);
		if (env != null) builder.environment().putAll(env);
		Process process = builder.start();
		// On timeout the child is killed and the output so far goes into the error; the temporary
		// file stays in dir.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(mainClass + " did not end in time:\n" + Files.readString(out.toPath()));
		}
		// The child's output bytes are assumed to be UTF-8.
		String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		return new GxProcessRun(process.exitValue(), output);
	}

	public String toString() {
		return "exit " + m_ExitCode + ":\n" + m_Output;
	}
}
