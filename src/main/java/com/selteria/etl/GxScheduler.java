/*
 * Runs a background loop that, on each cycle, takes a snapshot of the shared server properties
 * and, if they say the server is running, starts ready tasks from the repository and stops tasks
 * whose timeout has expired, then sleeps for the configured polling period. One scheduler
 * instance, its thread and the server properties live in static fields, and changes to the
 * properties go through m_LockObject. main handles an optional cfg= argument, which has to be set
 * before initialize because the constructor already reads the configuration. CreateDbLogger keeps
 * track of repository connection outages across cycles in instance fields and sends failure and
 * restore notifications.
 */
package com.selteria.etl;

import com.selteria.etl.action.GxTimeout;
import com.selteria.etl.config.GxSimpleConfig;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.sched.GxNotification;
import com.selteria.etl.sched.GxSchedulerTask;
import com.selteria.etl.sched.GxServerProperties;
import com.selteria.etl.util.GxDbLogger;
import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxExceptionTranslator;
import com.selteria.etl.util.GxUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class GxScheduler implements Runnable
{

	/**
	 * Default configuration path, resolved through GxUtils.getFullConfigFile when no cfg= argument
	 * was given.
	 */
	protected final static String CONFIG_FILE = "conf" + GxUtils.FS + "EtlRunner.xml";

	protected static GxServerProperties	m_ServerProperties = null;
	protected static GxScheduler		m_Scheduler = null;
	protected static Thread				m_Thread = null;
	/**
	 * Guards replacing, reading, copying and persisting m_ServerProperties.
	 */
	protected static Object				m_LockObject = new Object();
	protected static String				m_ConfigFile = null;

	/**
	 * Tasks known to this scheduler, newest first because addTask inserts at index 0; readers
	 * iterate over a copy.
	 */
	protected ArrayList			m_Tasks = new ArrayList();
	/**
	 * Time of the first failed repository connect in the current outage; null while the repository
	 * is reachable.
	 */
	protected Timestamp			m_FailureDetectedAt = null;
	protected String			m_FailureMessage = "";
	/**
	 * Makes sure the failure notification is sent at most once per outage; cleared when a new
	 * outage is recorded.
	 */
	protected boolean			m_FailureNotificationSent = false;

	public static void main(String[] args) throws Throwable
	{
		System.out.println();
		System.out.println("GS ETLRunner Scheduler. Version 2.3.0");
		System.out.println("Copyright 2002-2003 Example Corp. ALL RIGHTS RESERVED.");
		System.out.println();
		
		// Only the first argument is used; more than one argument prints the usage text and exits
		// with status 1.
		String arg = args.length > 0 ? args[0] : "";
		if ((args.length > 1) || ("/?".equalsIgnoreCase(arg)) ||
			 					 ("-?".equalsIgnoreCase(arg)) ||
			 					 ("/H".equalsIgnoreCase(arg)) ||
			 					 ("-H".equalsIgnoreCase(arg)))
		{
			System.out.println("Usage: java GxScheduler [cfg=<cfg_file>]");
			System.out.println("Where:");
			System.out.println("  cfg_file - name of Scheduler configuration file");
			System.out.println("             (if omitted GxEtlRunner.xml file is used)");
			System.exit(1);
		}
		// The prefix is matched case-insensitively and its four characters are cut off, so
		// "CFG=my.xml" gives "my.xml".
		if (arg.toLowerCase().startsWith("cfg=")) GxScheduler.m_ConfigFile = arg.substring(4);

		try
		{
			// Passing false makes a non-daemon thread, which keeps the JVM alive after main
			// returns until the process is killed.
			GxScheduler.initialize(false);
			System.out.println("Scheduler started. Press Ctrl+C to stop it.");
			Thread.yield();
		}
		catch (Throwable e)
		{
			// If the translator gives a message, a short text is printed and the stack is dumped
			// to Scheduler.err; otherwise the stack is printed and the root cause is rethrown
			// wrapped.
			Throwable rootCause = GxUtils.getRootException(e);
			
			String errorMessage = GxExceptionTranslator.translate(rootCause);
			errorMessage = (GxUtils.notEmpty(errorMessage) ? "\r\n" + errorMessage + "\r\n" : "");
			String errorStack = GxUtils.getExceptionStackTrace(rootCause);
			String exceptionMessage = (GxUtils.notEmpty(rootCause.getMessage()) ? GxUtils.getExceptionDescription(rootCause) : rootCause.toString());

			// The raw exception text is added only when it differs from the translated one,
			// ignoring case and surrounding CR/LF, so the same line is not printed twice.
			String briefError = errorMessage + (GxUtils.trim(errorMessage, "\r\n").equalsIgnoreCase(GxUtils.trim(exceptionMessage, "\r\n")) ? "" : ("\r\n" + exceptionMessage));
			
			if (GxUtils.notEmpty(errorMessage))
			{
				System.out.println("\nERROR OCCURED:" + briefError);
				GxUtils.writeErrorDump(errorStack, "Scheduler.err");
			}
			else
			{
				System.out.println(errorStack + "\n");
				throw new GxEncapsulatedException(rootCause);
			}
		}
	}

	protected GxScheduler()
	{
		super();
		GxScheduler.readServerProperties();
	}

	public static GxServerProperties getServerProperties()
	{
		// Loaded lazily on first use.
		if (GxScheduler.m_ServerProperties == null) GxScheduler.readServerProperties();
		return GxScheduler.m_ServerProperties;
	}

	public static void readServerProperties()
	{
		synchronized(GxScheduler.m_LockObject)
		{
			// A new object is assigned before it is read, so a read failure is only logged and
			// leaves the unread properties in place.
			GxScheduler.m_ServerProperties = new GxServerProperties();
			String configFile = GxScheduler.getConfigFile(); 
			
			try
			{
				GxScheduler.m_ServerProperties.readFromFile(configFile);
			}
			catch (Throwable e)
			{
				GxUtils.logger().error(GxUtils.format("Error reading configuration file (%s):\r\n", configFile), e);
			}
		}
	}

	/**
	 * Returns a private copy of the current server properties.
	 */
	protected static GxServerProperties serverProperties() throws Throwable
	{
		GxServerProperties serverProperties = new GxServerProperties();
		synchronized(GxScheduler.m_LockObject)
		{
			// The copy is made by writing to XML and reading it back, under the lock, so a
			// concurrent setServerProperties cannot swap the object while it is written.
			serverProperties.read(GxScheduler.getServerProperties().write("xml"));
		}
		return serverProperties;
	}

	public static void setServerProperties(GxServerProperties serverProperties) throws Throwable
	{
		synchronized(GxScheduler.m_LockObject)
		{
			GxScheduler.m_ServerProperties = serverProperties;
			// The in-memory properties are replaced before the file write, so they stay replaced
			// even if writing throws.
			GxScheduler.m_ServerProperties.writeToFile(GxScheduler.getConfigFile(), "xml");
		}
	}

	public static GxScheduler scheduler()
	{
		return GxScheduler.m_Scheduler;
	}
	
	public static void initialize(boolean isDaemon)
	{
		GxScheduler.m_Scheduler = new GxScheduler();
		GxScheduler.m_Thread = new Thread(GxScheduler.m_Scheduler);
		// true lets the JVM exit when only this thread is left.
		GxScheduler.m_Thread.setDaemon(isDaemon);
		GxScheduler.m_Thread.setName("GS ETL Runner Scheduler thread");
		GxScheduler.m_Thread.start();
	}

	public static boolean isThreadAlive()
	{
		return GxScheduler.m_Thread.isAlive();
	}

	protected static String getConfigFile()
	{
		// A non-empty command-line path takes precedence over the default file.
		return GxUtils.notEmpty(GxScheduler.m_ConfigFile) ? GxScheduler.m_ConfigFile : GxUtils.getFullConfigFile(GxScheduler.CONFIG_FILE);
	}

	public void run()
	{
		// Never exits: every failure is logged and the next cycle still runs.
		while (true)
		{
			// Reset on each cycle so that a failure before the value is parsed still sleeps 60
			// seconds.
			int period = 60;
			
			try
			{
				GxServerProperties serverProperties = GxScheduler.serverProperties();
				
				// The value is in seconds and a non-numeric value falls back to 60; "30", for
				// example, gives a 30000 ms sleep.
				period = GxUtils.parseInt(serverProperties.getRepository().getPollingFrequency(), 60);
				// While not running, a cycle only sleeps: no task is started and no timeout is
				// checked.
				if (serverProperties.isRunning())
				{
					// Show memory stats
					System.out.println(GxUtils.nowAsString() + " Max memory: " + Runtime.getRuntime().maxMemory()/1024/1024 + " Total memory: " + Runtime.getRuntime().totalMemory()/1024/1024 + " Free memory: " + Runtime.getRuntime().freeMemory()/1024/1024);

					this.checkScheduledTasks(serverProperties);
					this.checkTasksForTimeout();
				}
				
				GxUtils.sleep(period*1000);
			}
			catch (Throwable e)
			{
				GxUtils.logger().error("Error in scheduler cycle:\r\n", e);
				// Sleeping after an error keeps a failing cycle from spinning.
				GxUtils.sleep(period*1000);
			}
		}
	}
	
	protected void checkScheduledTasks(GxServerProperties serverProperties) throws Throwable
	{
		// A fresh logger is made on each cycle and is released in the finally block, even if
		// starting a task throws.
		GxDbLogger dbLogger = this.CreateDbLogger(serverProperties);
		try
		{
			ArrayList taskList = dbLogger.getCandidateTaskList(this);
			Iterator i = taskList.iterator();
			while (i.hasNext())
			{
				GxSchedulerTask task = (GxSchedulerTask)i.next();
				if (task.isReadyToRun())
				{
					task.start(dbLogger);
				}
				else
				{
					// Candidates that are not ready are dropped from m_Tasks.
					this.removeTask(task);
				}
			}
		}
		finally
		{
			dbLogger.release();
		}
	}

	public void startTaskNow(String taskName) throws Throwable
	{
		GxServerProperties serverProperties = GxScheduler.serverProperties();
		GxDbLogger dbLogger = this.CreateDbLogger(serverProperties);
		try
		{
			String taskXml = dbLogger.getTaskXml(taskName);
			if (GxUtils.notEmpty(taskXml))
			{
				// Built straight from the stored XML and started without checking whether it is
				// ready by schedule.
				GxSchedulerTask task = new GxSchedulerTask(this, taskXml, null, null);
				task.start(dbLogger);
			}
			else
			{
				throw new GxException("Task " + taskName + " not defined");
			}
		}
		finally
		{
			dbLogger.release();
		}
	}
	
	public void stopTask(int taskId, boolean softly) throws Throwable
	{
		// An unknown id is ignored; the second argument is false here, whereas
		// checkTasksForTimeout passes true.
		GxSchedulerTask task = this.findScheduleTask(taskId);
		if (task != null) task.terminate(softly, false);
	}

	/**
	 * Creates a repository logger and tracks connection failures,
	 * sending failure and restore notifications as configured.
	 */
	protected GxDbLogger CreateDbLogger(GxServerProperties serverProperties) throws Throwable
	{
    	IxConfig config = new GxSimpleConfig();
		GxEtlRunner.setEtlConfig(config);
		serverProperties.populateConfig(config);

		GxDbLogger dbLogger = new GxDbLogger();
    	dbLogger.initialize(config, "Repository", new ArrayList());
    	
    	GxNotification notification = serverProperties.getNotification();
    	try
    	{
    		// Only SQLException is caught, and the logger is returned even if the connect failed.
    		dbLogger.openConnection();
    		
    		// A successful connect ends any recorded outage, sending a restore notice first if one
    		// was recorded and restore notices are enabled.
    		if ((m_FailureDetectedAt != null) && notification.isNotifyOnRestore()) notification.notifyOnRestore(m_FailureDetectedAt);
    		m_FailureDetectedAt = null; m_FailureMessage = "";
    	}
    	catch (SQLException e)
    	{
			// The first failure records the time and message; later failures send the notice once
			// the outage lasts at least the configured time, e.g. with 300000 ms and 60 s polling,
			// about five cycles after the first failure.
			if (m_FailureDetectedAt == null)
			{
				m_FailureDetectedAt = GxUtils.now();
				m_FailureMessage = e.getMessage();
				m_FailureNotificationSent = false;
			}
			else
			{
				if ( (!m_FailureNotificationSent) && notification.isNotifyOnShutdown() &&
					 ((GxUtils.now().getTime() - m_FailureDetectedAt.getTime()) >= notification.getTimeWhenNotifyInMs())
				   )
				{
					notification.notifyOnFailure(m_FailureDetectedAt, m_FailureMessage);
					m_FailureNotificationSent = true;
				}
			}
    	}
    	
    	return dbLogger;
	}

	public void addTask(GxSchedulerTask task)
	{
		m_Tasks.add(0, task);
	}
	
	public void removeTask(GxSchedulerTask task)
	{
		m_Tasks.remove(task);
	}

	protected GxSchedulerTask findScheduleTask(int taskId)
	{
		// Iterates over a copy so that changes to m_Tasks during the loop do not affect it; the
		// first matching id wins, otherwise null.
		ArrayList taskList = new ArrayList(m_Tasks);
		Iterator i = taskList.iterator();
		while (i.hasNext())
		{
			GxSchedulerTask task = (GxSchedulerTask)i.next();
			if (task.getId() == taskId) return task;
		}
		return null;
	}
	
	protected void checkTasksForTimeout() throws Throwable
	{
		ArrayList taskList = new ArrayList(m_Tasks);
		Iterator i = taskList.iterator();
		while (i.hasNext())
		{
			GxSchedulerTask task = (GxSchedulerTask)i.next();
			GxTimeout timeout = task.getTimeout(); 
			// stop type 1 means a soft stop
			if (task.isTimeoutExpired()) task.terminate((timeout.getStopType() == GxTimeout.STOP_SOFTLY), true);
		}
	}
	
}
