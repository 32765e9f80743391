/*
 * Describes one scheduled task and runs it as an external process. The constructor parses the task
 * XML and reads it, and only then registers the task with the scheduler. isReadyToRun decides from
 * the schedule type and the last start whether the task is due. start logs a new run and launches
 * run on a daemon thread. run waits for the process and then calls logEnd, which
 * terminateImmediately can also reach from another thread.
 */
package com.selteria.etl.sched;

import com.selteria.etl.GxScheduler;
import com.selteria.etl.action.GxTimeout;
import com.selteria.etl.graph.GxAbstractLaunchMomentList;
import com.selteria.etl.util.GxDbLogger;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.sql.Timestamp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GxSchedulerTask extends GxAbstractLaunchMomentList implements Runnable {

    public static int RUN_ONCE = 0;
    public static int RUN_AT_TIME = 1;
    public static int RUN_PERIODICALLY = 2;

    protected GxScheduler m_Scheduler;
    protected String m_TaskName;
    protected String m_CmdLine;
    protected boolean m_SkipEtlFailure = false;
    protected int m_ScheduleType = RUN_ONCE;
    protected Timestamp m_RunOnceDateTime;
    protected Timestamp m_RunAtTimeTime;
    protected int m_RepeatPeriod;
    protected GxTimeout m_Timeout = new GxTimeout();

    protected Timestamp m_LastStartTime;
    protected Timestamp m_LastEndTime;
    protected StringBuffer m_LaunchMomentDefinition = new StringBuffer();

    protected int m_Id;
    protected Timestamp m_StartTime;
    protected Timestamp m_EndTime;
    protected int m_ExitCode;
    protected String m_ErrorMessage = "";

    protected GxDbLogger m_Logger;
    protected Thread m_Thread;
    protected Process m_Process;
    protected boolean m_EndLogged = false;

    public GxSchedulerTask(GxScheduler scheduler, String xml, Timestamp lastStartTime, Timestamp lastEndTime)
            throws Throwable {
        m_Scheduler = scheduler;
        m_LastStartTime = lastStartTime;
        m_LastEndTime = lastEndTime;

        Document doc = GxXmlUtils.stringToDoc(xml);
        read(doc.getDocumentElement());

        m_Scheduler.addTask(this);
    }

    public void read(Element parent) throws Throwable {
        super.read(parent);

        m_TaskName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "TASK_NAME"));
        m_CmdLine = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "ETL_FILE"));
        m_SkipEtlFailure = "true".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent,
                "SkipEtlFailure")));

        // RunPeriodically wins when both flags are "true"; with neither set the task runs once.
        m_ScheduleType = "true".equalsIgnoreCase(GxXmlUtils.getChildNodeValue(parent, "RunPeriodically")) ?
                RUN_PERIODICALLY :
                "true".equalsIgnoreCase(GxXmlUtils.getChildNodeValue(parent, "RunAtTime")) ?
                        RUN_AT_TIME :
                        RUN_ONCE;

        String runOnceDate = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "RunOnceDate"));
        String runOnceTime = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "RunOnceTime"));

        // The separate date and time elements are joined with a space so they match the single
        // combined pattern.
        m_RunOnceDateTime = GxUtils.parseDateTime(runOnceDate + " " + runOnceTime, "yyyy.MM.dd HH:mm:ss");
        m_RunAtTimeTime = GxUtils.parseDateTime(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "RunAtTimeTime")),
                "HH:mm:ss");
        // The current value, 0 on a new instance, is the fallback given to GxUtils.parseInt.
        m_RepeatPeriod = GxUtils.parseInt(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "RepeatPeriod")),
                m_RepeatPeriod);
        m_Timeout.read(parent);
    }

    public String getTaskName() { return m_TaskName; }

    public String getCmdLine() { return m_CmdLine; }

    public int getScheduleType() { return m_ScheduleType; }

    public Timestamp getLastStartTime() { return m_LastStartTime; }

    public Timestamp getLastEndTime() { return m_LastEndTime; }

    public int getId() { return m_Id; }

    public Timestamp getStartTime() { return m_StartTime; }

    public Timestamp getEndTime() { return m_EndTime; }

    public int getExitCode() { return m_ExitCode; }

    public String getErrorMessage() { return m_ErrorMessage; }

    public GxTimeout getTimeout() { return m_Timeout; }

    public void appendLaunchMomentDefinition(String xml) {
        m_LaunchMomentDefinition.append(xml);
    }

    public void parseLaunchMoments() throws Throwable {
        String xml = m_LaunchMomentDefinition.toString();

        if (GxUtils.notEmpty(xml)) {
            // Appended fragments are wrapped in one root element so that several concatenated
            // moment elements form a single well-formed document.
            Document doc = GxXmlUtils.stringToDoc("<xml>" + xml + "</xml>");

            readLaunchMoments(doc.getDocumentElement(), "moment");
        }
    }

    public boolean isReadyToRun() throws Throwable {
        boolean result = false;
        Timestamp now = GxUtils.now();

        if (m_ScheduleType == RUN_ONCE) {
            // Due once the set moment has passed, as long as no start is recorded at or after it;
            // a single start at or after that moment stops any further runs.
            result = now.compareTo(m_RunOnceDateTime) >= 0 && 
                     (m_LastStartTime == null || m_LastStartTime.compareTo(m_RunOnceDateTime) < 0);
        }
        else if (m_ScheduleType == RUN_AT_TIME) {
            Timestamp nowTimeOnly = GxUtils.timeOnly(now);
            Timestamp nowDateOnly = GxUtils.trunc(now);
            Timestamp lastStartDateOnly = (m_LastStartTime != null) ? GxUtils.trunc(m_LastStartTime) : null;
            Timestamp lastStartTimeOnly = (m_LastStartTime != null) ? GxUtils.timeOnly(m_LastStartTime) : null;

            // Due once per day after the set time of day. With 08:00:00 set, a last start
            // yesterday or one today at 07:30 makes the task due from 08:00 today, while a last
            // start today at 08:05 keeps it waiting until 08:00 tomorrow.
            result = nowTimeOnly.compareTo(m_RunAtTimeTime) >= 0 && 
                (m_LastStartTime == null || 
                    lastStartDateOnly.compareTo(nowDateOnly) < 0 || 
                    lastStartDateOnly.compareTo(nowDateOnly) == 0 && lastStartTimeOnly.compareTo(m_RunAtTimeTime) < 0);
        }
        else if (m_ScheduleType == RUN_PERIODICALLY) {
            // Elapsed time is cut to whole seconds before the comparison. With a period of 3600, a
            // start 3599.9 seconds ago gives 3599 and is not yet due.
            result = m_LastStartTime == null || (now.getTime() - m_LastStartTime.getTime()) / 1000L >= m_RepeatPeriod;
        }

        if (result) {
            // The inherited isValid check runs only when the schedule says the task is due, and it
            // can still veto the run.
            result = isValid();
        }

        return result;
    }

    public void start(GxDbLogger dbLogger) throws Throwable {
        m_Logger = dbLogger;

        System.out.println(getTaskName());

        // The ID and start time are set and the start is logged before the thread starts, so m_Id
        // is already in place when run passes it to the process.
        m_Id = m_Logger.nextval();
        m_StartTime = GxUtils.now();
        m_Logger.startTask(this);

        m_Thread = new Thread(this, "Thread for " + getTaskName() + " task");
        m_Thread.setDaemon(true);
        m_Thread.start();
    }

    public void run() {
        try {
            StringBuffer output = new StringBuffer();
            String cmdLine = m_CmdLine;

            // ETL and CMD files get the task log ID (and skip flag) passed as parameters
            if (GxUtils.isEtlOrCmdFile(cmdLine)) {
                // Quotes are added only when the file separator is a backslash. With ID 42 and the
                // skip flag set, the parameters become "taskLogId=42" "skipPrevent=yes", each
                // quoted.
                String quote = "\\".equalsIgnoreCase(GxUtils.FS) ? "\"" : "";
                String parameters = quote + "taskLogId=" + m_Id + quote;

                if (m_SkipEtlFailure) {
                    parameters += " " + quote + "skipPrevent=yes" + quote;
                }

                if (GxUtils.isEtlFile(cmdLine)) {
                    // ETL files are wrapped in a generated command file that carries the
                    // parameters, while command files simply get the parameters appended.
                    cmdLine = GxController.generateCmdShellFileByEtlPath(cmdLine, parameters);
                }
                else {
                    cmdLine += " " + parameters;
                }
            }

            m_Process = GxUtils.startProcess(cmdLine, null, output);
            if (m_Process != null) {
                m_ExitCode = GxUtils.waitForProcess(m_Process, null, output);
            }
            else {
                m_ExitCode = GxUtils.EXEC_RESULT_ERROR_ON_START;
                m_ErrorMessage = output.toString();
            }
        }
        catch (Throwable t) {
            // A task terminated on timeout or on request keeps that message; killing the process
            // closes its streams, which makes the wait above fail too.
            m_ErrorMessage = GxUtils.notEmpty(m_ErrorMessage) ? m_ErrorMessage : t.getMessage();
            m_ExitCode = -1;

            GxUtils.logger().error("Error running task <" + getTaskName() + "> with ID=" + m_Id + ":\r\n", t);
        }

        // Reached after both success and failure, because the catch above takes every Throwable.
        logEnd();
    }

    /**
     * Being synchronized, together with the m_EndLogged guard, makes the run thread and
     * terminateImmediately close the log entry and remove the task at most once. If closeTask or
     * removeTask throws, the flag stays false and a later call tries again. The logger is released
     * on every call that gets past the guard.
     */
    protected synchronized void logEnd() {
        if (m_EndLogged) {
            return;
        }
        try {
            m_EndTime = m_EndTime == null ? GxUtils.now() : m_EndTime;
            m_Logger.closeTask(this);
            m_Scheduler.removeTask(this);
            // Set only after closeTask and removeTask succeed; terminateImmediately and the check
            // above read it, so the run thread and a termination log the end once.
            m_EndLogged = true;
        }
        catch (Throwable t) {
            GxUtils.logger().error("Error logging end of task <" + getTaskName() + "> with ID=" + m_Id + ":\r\n", t);
        }
        finally {
            m_Logger.release();
        }
    }

    public boolean isTimeoutExpired() {
        // The interval is counted in seconds from the start time: with 600 and a start at
        // 10:00:00, the timeout expires after 10:10:00. Nothing expires before start has set the
        // start time.
        return m_Timeout.isEnabled() && getStartTime() != null &&
                getStartTime().getTime() + m_Timeout.getInterval() * 1000L < System.currentTimeMillis();
    }

    public void terminate(boolean softly, boolean onTimeout) throws Throwable {
        if (softly) {
            terminateSoftly();
        }
        else {
            terminateImmediately(onTimeout);
        }
    }

    public void terminateImmediately(boolean onTimeout) {
        // Nothing happens until run has created a process.
        if (m_Process == null) {
            return;
        }

        String cause = onTimeout ? "on timeout" : "manually";
        boolean notFinished = false;

        try {
            // exitValue throws IllegalThreadStateException while the process is still running. In
            // that case the process tree and the process are destroyed and a "terminated" message
            // is recorded.
            m_Process.exitValue();
        }
        catch (IllegalThreadStateException t) {
            notFinished = true;
            m_ErrorMessage = "Task instance was terminated " + cause;
            GxUtils.destroyProcessTree(m_Process);
            m_Process.destroy();
        }

        // A process that has already exited but whose end is not yet logged gets a "closed"
        // message. If the end is already logged, nothing more is done.
        if (!notFinished && !m_EndLogged) {
            notFinished = true;
            m_ErrorMessage = "Task instance was closed " + cause;
        }

        if (notFinished) {
            logEnd();
        }
    }

    public void terminateSoftly() throws Throwable {
        // This only asks the logger to stop the run by its ID; this method neither touches the
        // process nor calls logEnd.
        m_Logger.stopEtlTask(m_Id);
    }

}
