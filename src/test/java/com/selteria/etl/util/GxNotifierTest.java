/*
 * Runs notification scenarios end to end and checks what reaches a local SMTP server or the NET
 * command. Most tests write config files into a fresh temp dir and start GxEtlRunner there in a
 * child JVM through GxProcessRun. GreenMail captures delivered mail, and mails() flattens it into
 * sorted text lines so a single assertEquals can compare the whole outcome. Two tests instead
 * drive GxEmailNotifier and GxXmlMailConfig in-process, to check per-instance SMTP hosts and event
 * matching rules.
 */
package com.selteria.etl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.selteria.etl.GxProcessRun;
import com.selteria.etl.action.GxEmptyAction;
import com.selteria.etl.config.GxCmdLineConfig;
import com.selteria.etl.config.GxXmlMailConfig;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notifications as a user gets them: GxEtlRunner in a child JVM mails to a local SMTP server
 * (GxEmailNotifier connects to Notifier.smtp_host on the SMTP port 25) and runs stubs/bin/NET.
 */
public class GxNotifierTest {
	@RegisterExtension
	static GreenMailExtension m_Smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"));

	/**
	 * Each test gets its own directory, which is also the child JVM's working directory, so files
	 * written here are the ones the runner finds.
	 */
	@TempDir
	Path m_Dir;

	/** One line per delivered copy: "to | subject | attachments", sorted; temp log names as etl*.log. */
	protected String mails() throws Exception {
		// Each delivered copy becomes one line, so a mail to two addresses shows up twice with the
		// same recipient list.
		List<String> lines = new ArrayList<>();
		for (MimeMessage msg : m_Smtp.getReceivedMessages()) {
			String files = "";
			// Only multipart mails can carry attachments; a plain text mail leaves the third field
			// empty.
			if (msg.getContent() instanceof Multipart) {
				Multipart mp = (Multipart) msg.getContent();
				for (int i = 0; i < mp.getCount(); i++)
					if (mp.getBodyPart(i).getFileName() != null) files += mp.getBodyPart(i).getFileName() + " ";
			}
			lines.add(Arrays.toString(msg.getAllRecipients()) + " | " + msg.getSubject() + " | " + files.trim());
		}
		// Sorting removes any dependence on delivery order.
		Collections.sort(lines);
		// Temporary logs get numbered names that differ each run, e.g. etl4711.log, so they are
		// compared as etl*.log.
		return String.join("\n", lines).replaceAll("etl\\d+\\.log", "etl*.log");
	}

	protected void write(String name, String text) throws Exception {
		Files.writeString(m_Dir.resolve(name), text);
	}

	@Test
	public void flowMailsEtlStopAndFailedActionStopFromItsMailPart() throws Exception {
		// Good succeeds and Bad fails. The ETL STOP event goes to ops;off, but off is ignored, so
		// only ops and lead get it. Good's FAILURE event never fires because Good succeeds, and
		// its other event is ignored.
		write("flow.etl", "<etl><Name>MailFlow</Name><config><Notifier>"
			+ "<class_name>com.selteria.etl.util.GxEmailNotifier</class_name><smtp_host>127.0.0.1</smtp_host>"
			+ "</Notifier></config><mainFlow><PreScript>etl.addLogFileName(\"MailFlow.log\");</PreScript><actions>"
			+ "<action><typeName>com.selteria.etl.action.GxEmptyAction</typeName><Name>Good</Name></action>"
			+ "<action><typeName>com.selteria.etl.action.GxEmptyFailedAction</typeName><Name>Bad</Name></action>"
			+ "<action><typeName>com.selteria.etl.action.GxEmptyAction</typeName><Name>After</Name></action>"
			+ "</actions><conditions>"
			+ "<condition><OwnerName>Bad</OwnerName><PredecessorName>Good</PredecessorName></condition>"
			+ "<condition><OwnerName>After</OwnerName><PredecessorName>Bad</PredecessorName></condition>"
			+ "</conditions></mainFlow><mail><mailingLists>"
			+ "<mailingList><Name>ops</Name><Addresses>ops@example.com;lead@example.com</Addresses></mailingList>"
			+ "<mailingList><Name>dev</Name><Addresses>dev@example.com</Addresses></mailingList>"
			+ "<mailingList><Name>off</Name><Ignore>true</Ignore><Addresses>off@example.com</Addresses></mailingList>"
			+ "</mailingLists><events>"
			+ "<event><Klass>ETL</Klass><Name>MailFlow</Name><Type>STOP</Type><To>ops;off</To></event>"
			+ "<event><Klass>ACTION</Klass><Name>Bad</Name><Type>STOP</Type><Code>FAILURE</Code><To>dev</To></event>"
			+ "<event><Klass>ACTION</Klass><Name>Good</Name><Type>STOP</Type><Code>FAILURE</Code><To>dev</To></event>"
			+ "<event><Klass>ACTION</Klass><Name>Good</Name><Type>STOP</Type><Ignore>true</Ignore><To>dev</To></event>"
			+ "</events></mail></etl>");
		// A failed action makes the whole run exit with 1, which is also why the ETL mail says
		// FAILURE.
		GxProcessRun run = GxProcessRun.run(m_Dir.toFile(), "com.selteria.etl.GxEtlRunner", "flow.etl");
		assertEquals(1, run.m_ExitCode, run.toString());
		// checked at once: the ETL's STOP mail must have reached the server before the runner exited
		assertEquals("[dev@example.com] | Bad action stop FAILURE message | \n"
			+ "[ops@example.com, lead@example.com] | MailFlow etl stop FAILURE message | MailFlow.log\n"
			+ "[ops@example.com, lead@example.com] | MailFlow etl stop FAILURE message | MailFlow.log", mails());
	}

	@Test
	public void scriptMailsFromMailXmlWithAttachmentsUnlessNoattach() throws Exception {
		// Here the events come from mail.xml, referenced by Notifier.config_file, rather than from
		// a <mail> part of an .etl file.
		write("EtlRunner.cfg", "etl_name=ScriptMail\nNotifier.class_name=com.selteria.etl.util.GxEmailNotifier\n"
			+ "Notifier.smtp_host=127.0.0.1\nNotifier.config_file=mail.xml\n");
		// noattach="Y" makes boss get the same ETL stop mail as ops, but without attachments.
		write("mail.xml", "<xml><events>"
			+ "<event class=\"ETL\" name=\"ScriptMail\" type=\"STOP\" address=\"ops@example.com\"/>"
			+ "<event class=\"ETL\" name=\"ScriptMail\" type=\"STOP\" address=\"boss@example.com\" noattach=\"Y\"/>"
			+ "<event class=\"ACTION\" name=\"Bad\" type=\"STOP\" code=\"FAILURE\" address=\"dev@example.com\"/>"
			+ "<event class=\"ACTION\" name=\"Good\" type=\"STOP\" code=\"FAILURE\" address=\"dev@example.com\"/>"
			+ "</events></xml>");
		// GxExeAction on a program that does not exist fails, which fires Bad's FAILURE event. The
		// log contents set on it reach dev as a temporary etl*.log attachment.
		write("run.bsh", "import com.selteria.etl.action.*;\netl.addLogFileName(\"ScriptMail.log\");\n"
			+ "new GxEmptyAction(\"Good\", 0).runAndWait();\nbad = new GxExeAction(\"no-such-program\");\n"
			+ "bad.setName(\"Bad\");\nbad.setLogFileContents(\"bad run\", \"log\");\nbad.runAndWait();\n");
		GxProcessRun run = GxProcessRun.run(m_Dir.toFile(), "com.selteria.etl.GxEtlRunner", "run.bsh");
		assertEquals(1, run.m_ExitCode, run.toString());
		// With one address per event, each mail appears once; ops gets the script's own log plus
		// the temporary one.
		assertEquals("[boss@example.com] | ScriptMail etl stop FAILURE message | \n"
			+ "[dev@example.com] | Bad action stop FAILURE message | etl*.log\n"
			+ "[ops@example.com] | ScriptMail etl stop FAILURE message | ScriptMail.log etl*.log", mails());
	}

	@Test
	public void eachEmailNotifierMailsThroughItsOwnSmtpHost() throws Throwable {
		GxEmailNotifier[] notifiers = new GxEmailNotifier[2];
		// The first host has no server listening, so only the second notifier can deliver.
		String[] hosts = { "127.0.0.2", "127.0.0.1" }; // the SMTP server listens on 127.0.0.1 only
		for (int i = 0; i < 2; i++) {
			GxCmdLineConfig config = new GxCmdLineConfig(new String[] { "Notifier.smtp_host=" + hosts[i] });
			// An empty mail config is passed as a parsed document; this test calls sendMessage
			// directly and no events are matched.
			config.setObject("Notifier.dom_config", GxXmlUtils.stringToDoc("<xml/>"));
			notifiers[i] = new GxEmailNotifier();
			notifiers[i].initialize(config, "Notifier");
		}
		// The failing send comes first, so the later success shows that the first notifier's host
		// did not leak into the second one.
		assertThrows(GxEncapsulatedException.class, () -> notifiers[0].sendMessage("a@example.com", "first", "text"));
		notifiers[1].sendMessage("b@example.com", "second", "text");
		assertEquals("[b@example.com] | second | ", mails());
	}

	@Test
	public void netSendRunsNetForTheEventsInNetSendXml() throws Exception {
		// No config_file is set; the events come from net_send.xml, which is written into the same
		// working directory.
		write("EtlRunner.cfg", "etl_name=NetDemo\nNotifier.class_name=com.selteria.etl.util.GxNetSendNotifier\n");
		write("net_send.xml", "<xml><events>"
			+ "<event class=\"ETL\" name=\"NetDemo\" type=\"STOP\" address=\"ops-pc\"/>"
			+ "<event class=\"ACTION\" name=\"Good\" type=\"START\" address=\"dev-pc;ops-pc\"/>"
			+ "</events></xml>");
		write("run.bsh", "new com.selteria.etl.action.GxEmptyAction(\"Good\", 0).runAndWait();\n");
		// Putting stubs/bin first on PATH makes the child resolve NET there; NET_SEND_LOG names
		// the file it appends each send to, relative to the working directory.
		String path = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
		GxProcessRun run = GxProcessRun.run(m_Dir.toFile(), Map.of("PATH", path, "NET_SEND_LOG", "sent.txt"),
			"com.selteria.etl.GxEtlRunner", "run.bsh");
		assertEquals(0, run.m_ExitCode, run.toString());
		List<String> sent = new ArrayList<>();
		// The " (ID=..." tail varies from run to run and is cut off before comparing.
		for (String line : Files.readAllLines(m_Dir.resolve("sent.txt")))
			sent.add(line.replaceAll(" \\(ID=.*", ""));
		Collections.sort(sent);
		// Good's START event has two addresses, so it yields two lines; the ETL STOP goes to
		// ops-pc only, and all of them report SUCCESS.
		assertEquals(Arrays.asList(
			"dev-pc: Good action start SUCCESS message Good action started SUCCESSFULLY",
			"ops-pc: Good action start SUCCESS message Good action started SUCCESSFULLY",
			"ops-pc: NetDemo etl stop SUCCESS message NetDemo etl finished SUCCESSFULLY"), sent);
		// The net-send notifier must not send any mail.
		assertEquals(0, m_Smtp.getReceivedMessages().length);
	}

	@Test
	public void xmlMailConfigMatchesClassNameTypeCodeAndNoattach() throws Throwable {
		// Class, name and type match regardless of case, so "action"/"LOAD"/"stop" matches the
		// Load action's STOP.
		GxXmlMailConfig config = new GxXmlMailConfig(GxXmlUtils.stringToDoc("<xml><events>"
			+ "<event class=\"action\" name=\"LOAD\" type=\"stop\" address=\"any@x\"/>"
			+ "<event class=\"ACTION\" name=\"Load\" type=\"STOP\" code=\"SUCCESS\" address=\"ok@x\"/>"
			+ "<event class=\"ACTION\" name=\"Load\" type=\"STOP\" code=\"FAILURE\" address=\"bad@x;boss@x\"/>"
			+ "<event class=\"ACTION\" name=\"Load\" type=\"STOP\" address=\"plain@x\" noattach=\"y\"/>"
			+ "<event class=\"ACTION\" name=\"Load\" type=\"START\" address=\"start@x\"/>"
			+ "<event class=\"ETL\" name=\"Load\" type=\"STOP\" address=\"etl@x\"/>"
			+ "<event class=\"ACTION\" name=\"Other\" type=\"STOP\" address=\"other@x\"/>"
			+ "</events></xml>"));
		GxEmptyAction load = new GxEmptyAction("Load", 0);
		// A fresh GxEmptyAction counts as successful, so "Stop" matches the code-less any@x and
		// the SUCCESS ok@x. plain@x is held back by noattach, and START, ETL and Other events do
		// not match.
		assertEquals("any@x;ok@x", config.getRecipientsWithAttachment(load, "Stop"));
		assertEquals("plain@x", config.getRecipientsWithoutAttachment(load, "STOP"));
		assertEquals("start@x", config.getRecipientsWithAttachment(load, "START"));
		// After the action is marked as failed, the FAILURE event's two addresses replace ok@x.
		load.setSuccess(false);
		assertEquals("any@x;bad@x;boss@x", config.getRecipientsWithAttachment(load, "STOP"));
		// No START event has noattach, so the result is an empty string, not null.
		assertEquals("", config.getRecipientsWithoutAttachment(load, "START"));
	}
}
