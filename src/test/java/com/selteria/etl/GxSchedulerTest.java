/*
 * Runs the scheduler end to end. startScheduler builds an H2 repository, sets the sa password and
 * gets its encrypted form from GxEnigma in a child process. It then writes sched.xml, the .etl
 * flows and the task and schedule rows, and starts GxScheduler as one child JVM that serves the
 * whole class. Each test polls the repository through the shared static s_Db with await and query
 * until the runs it checks are logged. The controller test runs a scheduler inside this JVM, the
 * mail test starts two more scheduler JVMs, and stopScheduler kills the child tree and closes
 * s_Db.
 */
package com.selteria.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selteria.etl.sched.GxController;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxRepositoryFixture;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.mail.internet.MimeMessage;

import org.h2.tools.Server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GxScheduler started as a user starts it (child JVM, cfg=) against an H2 repository made by the
 * shipped DDL; the tasks of every test are defined up front, so one scheduler run serves them all.
 */
public class GxSchedulerTest {
	@TempDir
	static File s_Dir;
	static GxRepositoryFixture s_Repo;
	/**
	 * Shared by every test and by update and query. It is opened in startScheduler and closed only
	 * in stopScheduler, so no test may close it.
	 */
	static Connection s_Db;
	/**
	 * Stays null if startScheduler fails before start; stop returns early on null.
	 */
	static Process s_Scheduler;
	static final String PASSWORD = "s3cret";
	/**
	 * Put into each generated config's EncryptedPassword; the controller test reuses it for
	 * server.xml.
	 */
	static String s_EncryptedPassword;

	@BeforeAll
	static void startScheduler() throws Exception {
		s_Repo = GxRepositoryFixture.create(s_Dir);
		// the test JVM holds the H2 file (AUTO_SERVER host), so a killed ETL process can't take it down
		s_Db = s_Repo.connect();
		// The password is changed before GxEnigma runs, so the value the scheduler is given
		// matches the account. The ETL loggers written by etl use the plain PASSWORD.
		s_Db.createStatement().execute("alter user sa set password '" + PASSWORD + "'");
		GxProcessRun enigma = GxProcessRun.run(s_Dir, "com.selteria.etl.GxEnigma", PASSWORD);
		// Only the last line of the trimmed output is taken, so any lines GxEnigma prints before
		// the result are skipped.
		String[] lines = enigma.m_Output.trim().split("\\R");
		s_EncryptedPassword = lines[lines.length - 1].trim();
		// The notification section is empty for the main scheduler; the controller test writes the
		// same config with Running false.
		write("sched.xml", conf(s_Repo.m_Url, s_EncryptedPassword, "true", ""));

		// Tasks run this through sh, so the task process has a sleep child that a hard stop must
		// also kill.
		write("hang.sh", "sleep 60\n");
		String step = "<action><typeName>com.selteria.etl.action.GxExeAction</typeName><Name>%s</Name><CmdLine>%s</CmdLine></action>";
		etl("per", String.format(step, "A", "true"), "");
		etl("hard", String.format(step, "A", "sh " + s_Dir + "/hang.sh"), "");
		// S2 runs only ON COMPLETE of S1, which sleeps 12 s. A soft stop during S1 must leave S2
		// unlogged, as checked in the timeout test.
		etl("soft", String.format(step, "S1", "sleep 12") + String.format(step, "S2", "true"),
			"<condition><OwnerName>S2</OwnerName><PredecessorName>S1</PredecessorName><ConditionType>ON COMPLETE</ConditionType></condition>");

		// One minute in the past, so ONCE's date and time have already passed when the scheduler
		// first polls.
		Date past = new Date(System.currentTimeMillis() - 60000);
		// An hour-long period; the tests expect exactly one logged run each of PER, HARD and SOFT.
		String periodic = "<RunPeriodically>true</RunPeriodically><RepeatPeriod>3600</RepeatPeriod>";
		task("PER", s_Dir + "/per.etl", periodic);
		task("ONCE", "true", "<RunOnceDate>" + fmt(past, "yyyy.MM.dd") + "</RunOnceDate><RunOnceTime>" + fmt(past, "HH:mm:ss") + "</RunOnceTime>");
		task("ATTIME", "true", "<RunAtTime>true</RunAtTime><RunAtTimeTime>00:00:00</RunAtTimeTime>");
		// OUT would repeat every second, but it is attached only to NIGHT, whose window excludes
		// the current hour. startsDueTasks therefore expects no OUT run.
		task("OUT", "true", "<RunPeriodically>true</RunPeriodically><RepeatPeriod>1</RepeatPeriod>");
		// A date far ahead keeps LONG from ever becoming due; only the controller test starts it.
		task("LONG", "sh " + s_Dir + "/hang.sh", "<RunOnceDate>2999.01.01</RunOnceDate><RunOnceTime>00:00:00</RunOnceTime>");
		// A 5 s timeout: HARD's hang.sh outlives it by far, and SOFT's 12 s S1 outlives it too.
		String timeout = "<TimeoutOnOff>true</TimeoutOnOff><Timeout>5</Timeout><StopTypeS>%s</StopTypeS>";
		task("HARD", s_Dir + "/hard.etl", periodic + String.format(timeout, "Hard"));
		task("SOFT", s_Dir + "/soft.etl", periodic + String.format(timeout, "Soft"));
		int hour = Integer.parseInt(fmt(new Date(), "H"));
		schedule("DAY", "00:00:00", "23:59:59", "PER");
		// The window never contains the current hour. At hour 9 it is 20:00 to 21:00, and at hour
		// 14 it is 02:00 to 03:00. DAY spans the whole day, so PER is always in its window.
		schedule("NIGHT", hour < 12 ? "20:00:00" : "02:00:00", hour < 12 ? "21:00:00" : "03:00:00", "OUT");

		// Started last so that every task, schedule and flow file exists before the first poll.
		s_Scheduler = start(s_Dir, "sched");
	}

	@AfterAll
	static void stopScheduler() throws Exception {
		stop(s_Scheduler);
		if (s_Db != null) s_Db.close();
	}

	@Test
	public void startsDueTasksAndLogsTheirRuns() throws Exception {
		// Waits up to 60 s for PER's run to get an end time. The checks after it rely on the
		// scheduler having cycled during that wait.
		await(() -> query("select count(*) from rta_task_log where task_name = 'PER' and time_end is not null").equals("1"), 60);
		String perId = query("select task_log_id from rta_task_log where task_name = 'PER'");
		assertEquals("0", query("select exit_code from rta_task_log where task_name = 'PER'"));
		assertNotNull(query("select time_start from rta_task_log where task_name = 'PER'"));
		assertEquals("Y", query("select success_flg from rta_etl_log where task_log_id = ?", perId));
		// The run leaves an executable per.etl.sh next to per.etl.
		assertTrue(new File(s_Dir, "per.etl.sh").canExecute());
		// the scheduler has cycled every second meanwhile: once and at-time tasks started once
		assertEquals("1", query("select count(*) from rta_task_log where task_name = 'ONCE' and exit_code = 0"));
		assertEquals("1", query("select count(*) from rta_task_log where task_name = 'ATTIME' and exit_code = 0"));
		assertEquals("0", query("select count(*) from rta_task_log where task_name in ('OUT', 'LONG')"));
	}

	@Test
	public void stopsTasksOnTimeoutSoftlyOrByKillingTheProcessTree() throws Exception {
		// Both timeout tasks must end within 90 s, i.e. after about 5 s each plus scheduling
		// delay, not after hang.sh's 60 s.
		await(() -> query("select count(*) from rta_task_log where task_name in ('HARD', 'SOFT') and time_end is not null").equals("2"), 90);
		assertEquals("Task instance was terminated on timeout", query("select error_message from rta_task_log where task_name = 'HARD'"));
		// The pattern matches hang.sh and any other command line under s_Dir starting with h, such
		// as hard.etl. Waiting until none remain shows that the hard stop reached the sleep child
		// as well.
		await(() -> processesOf(s_Dir + "/h").isEmpty(), 10);

		String softId = query("select task_log_id from rta_task_log where task_name = 'SOFT'");
		// The soft stop lets the flow end normally with exit code 0 and records the request in
		// stop_flg and warning.
		assertEquals("0", query("select exit_code from rta_task_log where task_log_id = ?", softId));
		assertEquals("Y", query("select stop_flg from rta_etl_log where task_log_id = ?", softId));
		assertTrue(query("select warning from rta_etl_log where task_log_id = ?", softId).contains("termination was requested"));
		assertNull(query("select action_id from rta_action_log where action_name = 'S2'"));
	}

	@Test
	public void controllerStartsATaskNowAndStopsIt() throws Throwable {
		// as the server does: the scheduler runs in its own JVM beside GxController
		write("server.xml", conf(s_Repo.m_Url, s_EncryptedPassword, "false", ""));
		// The static config path must be set before initialize reads it.
		GxScheduler.m_ConfigFile = s_Dir + "/server.xml";
		GxScheduler.initialize(true);
		GxController controller = new GxController();
		// an unknown task fails and leaves no repository connection open (embedded sessions: this JVM's)
		String sessions = "select count(*) from information_schema.sessions where server is null", before = query(sessions);
		assertThrows(GxException.class, () -> controller.startTaskNow("NONE"));
		assertEquals(before, query(sessions));
		// The log row is read right after startTaskNow returns, so the start must have written it
		// by then.
		controller.startTaskNow("LONG");
		String id = query("select task_log_id from rta_task_log where task_name = 'LONG'");
		// the task's own process (sh hang.sh, started by this JVM) and the sleep it started
		Callable<List<ProcessHandle>> started = () -> ProcessHandle.current().children()
			.filter(p -> p.info().commandLine().orElse("").contains("hang.sh"))
			.flatMap(p -> Stream.concat(Stream.of(p), p.descendants())).collect(Collectors.toList());
		await(() -> started.call().size() == 2, 10);
		// A snapshot is taken before the stop, because killed processes can no longer be found
		// through children.
		List<ProcessHandle> tree = started.call();

		controller.stopTask(Integer.parseInt(id), false);
		assertEquals("Task instance was terminated manually", query("select error_message from rta_task_log where task_log_id = ?", id));
		assertNotNull(query("select time_end from rta_task_log where task_log_id = ?", id));
		// the run thread, ending with the killed process, logs the end no second time
		update("update rta_task_log set error_message = 'seen' where task_log_id = ?", id);
		await(() -> tree.stream().noneMatch(ProcessHandle::isAlive), 10);
		// An extra second after the processes die gives the run thread time to write before the
		// marker is read.
		Thread.sleep(1000);
		assertEquals("seen", query("select error_message from rta_task_log where task_log_id = ?", id));
	}

	@Test
	public void mailsARepositoryOutageOnceAndItsRestore(@TempDir File dir) throws Exception {
		// the SMTP port is the default 25 (GxEmailNotifier sets only the host): a loopback address of its own
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.5.25", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		int port;
		// The OS picks a free port and the socket closes at once. Nothing listens there until the
		// H2 server starts, so both schedulers begin with the repository down.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "jdbc:h2:tcp://localhost:" + port + "/./repo;MODE=MSSQLServer";
		// %<s reuses the previous argument, so NotifyOnShutdown and NotifyOnRestore always get the
		// same flag.
		String mail = "<NotifyOnShutdown>%s</NotifyOnShutdown><NotifyOnRestore>%<s</NotifyOnRestore><TimeWhenNotify>2</TimeWhenNotify>"
			+ "<Recipients>%s</Recipients><FromAddr>scheduler@example.com</FromAddr><SmtpHost>127.0.5.25</SmtpHost>";
		Files.writeString(new File(dir, "on.xml").toPath(), conf(url, "", "true", String.format(mail, "true", "ops@example.com")));
		// off.xml turns both notices off for another recipient. The last check, that every message
		// went to the on.xml recipient, shows the off scheduler sent nothing.
		Files.writeString(new File(dir, "off.xml").toPath(), conf(url, "", "true", String.format(mail, "false", "quiet@example.com")));
		Process on = start(dir, "on"), off = start(dir, "off");
		Server h2 = null;
		MimeMessage[] messages;
		try {
			// The first mail must arrive within 30 s. Three more seconds of polling must not add a
			// second one, so the outage is mailed once.
			assertTrue(smtp.waitForIncomingEmail(30000, 1), "no outage mail");
			Thread.sleep(3000);
			assertEquals(1, smtp.getReceivedMessages().length);
			// -ifNotExists lets the repo database in dir be created on the schedulers' first
			// connection once the port is served.
			h2 = Server.createTcpServer("-tcpPort", "" + port, "-baseDir", dir.getPath(), "-ifNotExists").start();
			assertTrue(smtp.waitForIncomingEmail(30000, 2), "no restore mail");
			Thread.sleep(2000);
			messages = smtp.getReceivedMessages();
		} finally {
			stop(on);
			stop(off);
			if (h2 != null) h2.stop();
			smtp.stop();
		}
		assertEquals(2, messages.length);
		assertEquals("GS ETLRunner Server repository connection UNAVAILABLE", messages[0].getSubject());
		assertEquals("GS ETLRunner Server repository connection RESTORED", messages[1].getSubject());
		for (MimeMessage message : messages) assertEquals("ops@example.com", message.getAllRecipients()[0].toString());
	}

	/**
	 * Builds a scheduler config for the sa user with an empty table prefix, a "for update" lock
	 * clause and a polling frequency of 1. notification is inserted into the Notification element
	 * unescaped.
	 */
	static String conf(String url, String encryptedPassword, String running, String notification) {
		return "<xml><Repository><JdbcDriverName>org.h2.Driver</JdbcDriverName><JdbcUrl>" + url + "</JdbcUrl><UserName>sa</UserName>"
			+ "<EncryptedPassword>" + encryptedPassword + "</EncryptedPassword><TablePrefix></TablePrefix><LockClause>for update</LockClause>"
			+ "<PollingFrequency>1</PollingFrequency><Running>" + running + "</Running></Repository>"
			+ "<Notification>" + notification + "</Notification></xml>";
	}

	/**
	 * Writes name.etl with the given actions and conditions and a GxDbLogger that logs to the
	 * repository. That is where the rta_etl_log and rta_action_log rows the tests query come from.
	 */
	static void etl(String name, String actions, String conditions) throws Exception {
		write(name + ".etl", "<etl><Name>" + name + "</Name><config><Log>"
			+ "<class_name>com.selteria.etl.util.GxDbLogger</class_name><jdbc_driver>org.h2.Driver</jdbc_driver>"
			+ "<jdbc_connect_string>" + s_Repo.m_Url + "</jdbc_connect_string><jdbc_user_name>sa</jdbc_user_name>"
			+ "<jdbc_password>" + PASSWORD + "</jdbc_password><lock_clause>for update</lock_clause><table_lock_clause/></Log></config>"
			+ "<connections/><mainFlow><actions>" + actions + "</actions><conditions>" + conditions + "</conditions></mainFlow>"
			+ "<onErrorFlow><actions/><conditions/></onErrorFlow><finallyFlow><actions/><conditions/></finallyFlow></etl>");
	}

	/**
	 * One rta_task row whose definition XML wraps the name, the ETL_FILE command or path, and the
	 * raw rule elements.
	 */
	static void task(String name, String file, String rule) throws Exception {
		update("insert into rta_task (task_name, sched_def_text) values (?, ?)",
			name, "<xml><TASK_NAME>" + name + "</TASK_NAME><ETL_FILE>" + file + "</ETL_FILE>" + rule + "</xml>");
	}

	/**
	 * Adds a named time window and attaches it to the task.
	 */
	static void schedule(String name, String from, String to, String task) throws Exception {
		update("insert into rta_task_schedule_def (schedule_name, definition_text) values (?, ?)",
			name, "<moment><FromTime>" + from + "</FromTime><ToTime>" + to + "</ToTime></moment>");
		update("insert into rta_task_schedule (task_name, schedule_name) values (?, ?)", task, name);
	}

	/**
	 * Every value is bound as a string in order, so numeric ids are passed as strings too.
	 */
	static void update(String sql, String... values) throws Exception {
		try (PreparedStatement st = s_Db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
			st.executeUpdate();
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows; any
	 * further rows are ignored.
	 */
	static String query(String sql, String... values) throws Exception {
		try (PreparedStatement st = s_Db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void write(String name, String text) throws Exception {
		Files.writeString(new File(s_Dir, name).toPath(), text);
	}

	static String fmt(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Searches every process on the machine, not only this JVM's descendants. A process whose
	 * command line the OS does not report is never matched.
	 */
	static List<String> processesOf(String path) {
		List<String> list = new ArrayList<>();
		ProcessHandle.allProcesses().forEach(p -> {
			String cmd = p.info().commandLine().orElse("");
			if (cmd.contains(path)) list.add(cmd);
		});
		return list;
	}

	/** Starts GxScheduler from target/lib in dir with cfg=dir/name.xml, its output going to name.out there. */
	static Process start(File dir, String name) throws Exception {
		// Uses the running JDK's java and puts every jar in GxProcessRun.LIB on the classpath.
		// Both output streams go to name.out in dir.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", GxProcessRun.LIB + File.separator + "*",
			"com.selteria.etl.GxScheduler", "cfg=" + dir + "/" + name + ".xml")
			.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, name + ".out")).start();
	}

	static void stop(Process process) {
		if (process == null) return;
		// Descendants are collected while the parent is still alive, because after it dies they
		// would no longer be found under it.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	/**
	 * Polls every 250 ms, so the condition is always called at least once. On timeout it fails
	 * with sched.out attached; seconds * 1000L is computed as a long to avoid int overflow.
	 */
	static void await(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; scheduler output:\n"
				+ Files.readString(new File(s_Dir, "sched.out").toPath()));
			Thread.sleep(250);
		}
	}
}
