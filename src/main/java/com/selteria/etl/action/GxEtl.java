/*
 * Represents one ETL run: it owns the configuration, a logger with its notifiers, and the list of
 * actions the run executes. The constructor builds the notifiers and then the logger by reflection
 * from class names in the configuration, and hands the notifiers to the logger. setCmdLineConfig
 * has to run before logStart for the join option to count, because logStart reads it to choose
 * between reusing an open run id and allocating a new one. logEnd reads the close option, merges
 * the warnings of all actions into the run's own warning, and only then has the logger close the
 * run. Stop requests through checkForStopSignal or terminateOnTimeout only set a terminating flag
 * and add a warning.
 */
package com.selteria.etl.action;

import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.IxLogger;
import com.selteria.etl.util.IxNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class GxEtl extends GxAbstractLoggedEvent
	implements IxEtl
{
	/**
	 * Configuration key for the run name, which also names the error dump file, for example name
	 * "daily" gives "daily.ERR".
	 */
	public static final String ETL_NAME = "etl_name";
	protected static final String DEFAULT_LOGGER = "com.selteria.etl.util.GxTextFileLogger";
	/**
	 * Entries that are empty after trimming are skipped, so with this default no notifier is
	 * created.
	 */
	protected static final String DEFAULT_NOTIFIER = "";

	/**
	 * Adding and snapshotting lock m_ActionsSyncObject, so callers can take a copy while actions
	 * are still being added.
	 */
	protected ArrayList m_Actions = new ArrayList();
	protected IxConfig m_Config;
	protected IxLogger m_Logger;

	protected boolean m_TerminatedUnexpectedly;
	protected boolean m_PreventedFromRun;
	protected IxRunnable m_FailedRunnable;

	/**
	 * These three flags keep their defaults unless setCmdLineConfig sets them from the command
	 * line.
	 */
	protected boolean m_JoinEtl = false;
	protected boolean m_CloseEtl = true;
	protected boolean m_SkipPrevent = false;

	protected String m_ResultFileName = "";

	protected boolean m_ReportLogOnly = false;
	/**
	 * Defaults kept when the logReport option is absent or a part of it does not parse.
	 */
	protected int m_NumberOfEtlToReport = 100;
	protected int m_EtlIdToReport = -1;

	protected String m_ActionToRun = "";

	protected GxTimeoutMonitor m_TimeoutMonitor;

	protected Object m_ActionsSyncObject = new Object();

	protected boolean m_Terminating = false;

	/**
	 * Stays null when no taskLogId is given on the command line.
	 */
	protected Integer m_TaskLogId = null;

// Constructors
	public GxEtl(IxConfig config)
		throws Throwable
	{
		m_Config = config;
		// The name is read before anything else because getErrorDumpName builds the dump file name
		// from it.
		m_Name = m_Config.get(ETL_NAME);

		new File(getErrorDumpName()).delete(); // clear previous content

		// Notifier class names are separated by ';' and each one is built through its no-argument
		// constructor and initialized from the "Notifier" section; a class that cannot be loaded
		// or built makes the constructor throw.
		String notifierClassNames = m_Config.get("Notifier.class_name", DEFAULT_NOTIFIER);
		String notifierClassNameArr[] = GxUtils.decomposeWithSeparator(notifierClassNames, ";");
		ArrayList notifiers = new ArrayList();
		for (int i = 0; i < notifierClassNameArr.length; i++)
		{
			String notifierClassName = notifierClassNameArr[i].trim();
			if (!GxUtils.notEmpty(notifierClassName)) continue;
			Class notifierClass = Class.forName(notifierClassName);
			IxNotifier notifier = (IxNotifier)notifierClass.newInstance();
			notifier.initialize(m_Config, "Notifier");
			notifiers.add(notifier);
		}

		// The logger is built after the notifiers because its initialize call receives the
		// finished list.
		String loggerClassName = m_Config.get("Log.class_name", DEFAULT_LOGGER);
		Class loggerClass = Class.forName(loggerClassName);
		m_Logger = (IxLogger)loggerClass.newInstance();
		m_Logger.initialize(m_Config, "Log", notifiers);
	}

// Methods
	public ArrayList getActionsSnapshot()
	{
		synchronized(m_ActionsSyncObject)
		{
			// The copy is made under the lock, so iterating it is not disturbed by later addAction
			// calls.
			return new ArrayList(m_Actions);
		}
	}

	public void addAction(IxAction action)
	{
		synchronized(m_ActionsSyncObject)
		{
			m_Actions.add(action);
		}
	}

	public IxConfig getConfig()
	{
		return m_Config;
	}

	public IxLogger getLogger()
	{
		return m_Logger;
	}

	public boolean isTerminatedUnexpectedly()
		throws Throwable
	{
		return m_TerminatedUnexpectedly;
	}

	public void setTerminatedUnexpectedly(boolean value)
	{
		m_TerminatedUnexpectedly = value;
	}

	public boolean isPreventedFromRun()
		throws Throwable
	{
		return m_PreventedFromRun;
	}

	public void setPreventedFromRun(boolean value)
	{
		m_PreventedFromRun = value;
	}

	public void logStart()
		throws Throwable
	{
		super.logStart();
		if (m_JoinEtl)
		{
			// With joinEtl this run reuses the id of the last open run of this ETL, and 0 means
			// none is open (error code 4).
			m_Id = getLogger().getLastOpenEtlId(this);
			if (m_Id == 0) throw new GxEtlUnavailableException(GxUtils.format("There is no open instance of %s ETL", m_Name), 4);
		}
		else
		{
			// A fresh id comes from the logger's sequence, and startEtl then records the new run
			// with that id.
			m_Id = getLogger().nextval();
			getLogger().startEtl(this);
		}
		m_Running = true;
		// The timeout monitor is created only after the id is known and the run is marked running.
		m_TimeoutMonitor = new GxTimeoutMonitor(this);
	}

	public void logEnd()
		throws Throwable
	{
		// With closeEtl "No" the run is left open, so a later run with joinEtl can reuse its id.
		if (m_CloseEtl)
		{
			m_Running = true;
			super.logEnd();
			// Warnings are merged before closeEtl so they belong to the run when the logger closes
			// it.
			gatherWarnings();
			getLogger().closeEtl(this);
		}
	}

	public void waitFor()
		throws Throwable
	{
		waitForAll(m_Actions);
	}

	public String getType()
	{
		return "ETL";
	}

	public IxRunnable getFailedRunnable()
	{
		return m_FailedRunnable;
	}

	public void setFailedRunnable(IxRunnable runnable)
	{
		m_FailedRunnable = runnable;
	}

	// consolidate log file names into one list
	public String[] getLogFileNames()
		throws Throwable
	{
		String ownLogs[] = super.getLogFileNames();
		// Logs of the failed runnable are appended unless it is this ETL itself, which would list
		// the own logs twice; for example 2 own and 3 failed logs give an array of 5.
		String failedLogs[] = m_FailedRunnable != null && m_FailedRunnable != this ? m_FailedRunnable.getLogFileNames() : new String[0];
		String allLogs[] = new String[super.getLogFileNames().length + failedLogs.length];
		System.arraycopy(ownLogs, 0, allLogs, 0, ownLogs.length);
		System.arraycopy(failedLogs, 0, allLogs, ownLogs.length, failedLogs.length);
		return allLogs;
	}

	protected void gatherWarnings()
		throws Throwable
	{
		StringBuffer sb = new StringBuffer();
		Iterator iter = m_Actions.iterator();
		while (iter.hasNext())
		{
			IxAction action = (IxAction)iter.next();
			String msg = action.getWarning();
			if (GxUtils.notEmpty(msg))
			{
				// Each action with a warning adds its name, a newline, the warning and a dashed
				// separator line, for example "Load:\nbad row\n" followed by the dashes.
				sb.append(action.getName() + ":\n" + msg + "\n");
				sb.append("-----------------------------------------\n");
			}
		}
		// The trailing newline after the last separator is trimmed before the text becomes this
		// run's warning.
		addWarning(GxUtils.rtrim(sb.toString(), "\n"));
	}

	public void setMutexes(String mutexes, long timeout)
	{
		// Each ';'-separated name becomes one mutex of type "ETL" with the same timeout.
		String[] mutexArr = GxUtils.decomposeWithSeparator(mutexes, ";");
		for (int i = 0; i < mutexArr.length; i++)
		{
			addMutex(new GxRunnableMutex(mutexArr[i], "ETL", timeout));
		}
	}

	public void setCmdLineConfig(IxConfig cmdLine)
		throws Throwable
	{
		String waitFor = cmdLine.get("waitFor", "");
		// Mutexes named in waitFor get INFINITE_TIMEOUT, those named in stopIf get DO_NOT_WAIT.
		setMutexes(waitFor, INFINITE_TIMEOUT);
		String stopIf = cmdLine.get("stopIf", "");
		setMutexes(stopIf, DO_NOT_WAIT);
		String taskLogIdStr = cmdLine.get("taskLogId", "");
		// A missing or unparseable value gives -1, which leaves the task log id null; an explicit
		// -1 is treated the same way.
		int taskLogId = GxUtils.parseInt(taskLogIdStr, -1);
		m_TaskLogId = taskLogId != -1 ? new Integer(taskLogId) : null;
		// Only "Yes" in any case switches a flag on, so for closeEtl a value such as "Y" turns
		// closing off.
		m_JoinEtl = "Yes".equalsIgnoreCase(cmdLine.get("joinEtl", "No"));
		m_CloseEtl = "Yes".equalsIgnoreCase(cmdLine.get("closeEtl", "Yes"));
		m_SkipPrevent = "Yes".equalsIgnoreCase(cmdLine.get("skipPrevent", "No"));

		String logReport = cmdLine.get("logReport", "");
		// Any non-empty logReport switches to report-only mode; its form is "count:id", so
		// "20:345" reports 20 runs for id 345, and "20" leaves the id at -1.
		m_ReportLogOnly = GxUtils.notEmpty(logReport);
		// default values
		String logReportParts[] = GxUtils.decomposeWithSeparator(logReport, ":");
		m_NumberOfEtlToReport = logReportParts.length >= 1 ? GxUtils.parseInt(logReportParts[0], m_NumberOfEtlToReport) : m_NumberOfEtlToReport;
		m_EtlIdToReport = logReportParts.length >= 2 ? GxUtils.parseInt(logReportParts[1], m_EtlIdToReport) : m_EtlIdToReport;

		m_ActionToRun = cmdLine.get("actionToRun", "");
	}

	public boolean isSkipPreventFromRun()
	{
		return m_SkipPrevent;
	}

	public String getErrorDumpName()
	{
		return m_Name + ".ERR";
	}

	public boolean isReportLogOnly()
	{
		return m_ReportLogOnly;
	}

	public int getNumberOfEtlToReport()
	{
		return m_NumberOfEtlToReport;
	}

	public int getEtlIdToReport()
	{
		return m_EtlIdToReport;
	}

	public String getActionToRun()
	{
		return m_ActionToRun;
	}

	public void terminateOnTimeout()
	{
		terminateSoftly();
	}

	public void checkForStopSignal()
		throws Throwable
	{
		// Once terminating, the logger is not asked again.
		if (isTerminating()) return;

		if (getLogger().isEtlStopSignalled(this))
		{
			terminateSoftly();
		}
	}

	protected void terminateSoftly()
	{
		setTerminating(true);
	}

	public boolean isTerminating()
	{
		return m_Terminating;
	}

	public void setTerminating(boolean terminating)
	{
		// The warning is added only on the change from not terminating to terminating, so repeated
		// requests add it once.
		if (terminating && !m_Terminating) addWarning("ETL termination was requested at " + GxUtils.now());
		m_Terminating = terminating;
	}

	public Integer getTaskLogId()
	{
		return m_TaskLogId;
	}

}
