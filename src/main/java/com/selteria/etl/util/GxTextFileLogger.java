/*
 * Appends one text line for each START and STOP of the ETL, its actions and its steps to a file
 * named from the "etl_name" config key, then passes the event on to GxAbstractLogger. initialize
 * must run first, because write needs the file name it sets. Each start and close writes its line
 * before calling the base class, so the line is in the file before the base does its own work with
 * the event. Ids come from a static counter shared by every instance in the class loader.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.IxAction;
import com.selteria.etl.action.IxActionStep;
import com.selteria.etl.action.IxEtl;
import com.selteria.etl.action.IxLoggedEvent;
import com.selteria.etl.config.IxConfig;

import java.util.ArrayList;

/**
 * Default logger: one line for each start and close of the ETL, its actions and steps in the
 * text file <etl_name>.log of the working directory. Ids count up from 1 within the process;
 * there is no open ETL to join and no stop signal.
 */
public class GxTextFileLogger extends GxAbstractLogger {
    protected String m_FileName;
    /**
     * Static, so all loggers in one JVM share one sequence; the first nextval returns 1, and a new
     * process starts again at 1.
     */
    protected static int m_LastId = 0;

    public void initialize (IxConfig config, String prefix, ArrayList notifiers) throws Throwable {
        super.initialize (config, prefix, notifiers);
        // For example etl_name=Demo gives Demo.log, a relative path resolved against the working
        // directory.
        m_FileName = config.get ("etl_name") + ".log";
    }

    protected void write (IxLoggedEvent event, String eventType) throws Throwable {
        // The line reads timestamp, event type, START or STOP, <name> and id, for example "... ETL
        // STOP <Demo> id=1 SUCCESS".
        String line = GxUtils.format ("%s %s %s <%s> id=%s", GxUtils.nowAsString(), event.getType(), eventType, event.getName(), "" + event.getId());
        // The outcome, error and warning are added only on STOP, since a START has no result yet.
        if ("STOP".equals (eventType)) {
            line += event.isSuccess() ? " SUCCESS" : " FAILURE";
            if (GxUtils.notEmpty (event.getBriefError())) line += " error: " + event.getBriefError();
            if (GxUtils.notEmpty (event.getWarning())) line += " warning: " + event.getWarning();
        }
        // Steps also carry their object name and row counts, on START as well as STOP.
        if (event instanceof IxActionStep) {
            IxActionStep step = (IxActionStep) event;
            line += GxUtils.format (" object=%s succeeded=%s failed=%s", step.getObjectName(), "" + step.getSucceedRows(), "" + step.getFailedRows());
        }
        GxUtils.appendToFile (m_FileName, line);
    }

    public void startEtl (IxEtl etl) throws Throwable {
        write (etl, "START");
        super.startEtl (etl);
    }

    public void closeEtl (IxEtl etl) throws Throwable {
        write (etl, "STOP");
        super.closeEtl (etl);
    }

    /**
     * Always 0 here, so a run asked to join an open ETL finds none to join.
     */
    public int getLastOpenEtlId (IxEtl etl) throws Throwable {
        return 0;
    }

    public boolean isEtlStopSignalled (IxEtl etl) throws Throwable {
        return false;
    }

    public void startAction (IxAction action) throws Throwable {
        write (action, "START");
        super.startAction (action);
    }

    public void closeAction (IxAction action) throws Throwable {
        write (action, "STOP");
        super.closeAction (action);
    }

    public void startActionStep (IxActionStep step) throws Throwable {
        write (step, "START");
        super.startActionStep (step);
    }

    /**
     * Empty, and the base class is not called, so step progress writes no line; only a step's
     * start and close do.
     */
    public void updateActionStep (IxActionStep step) throws Throwable {
    }

    public void closeActionStep (IxActionStep step) throws Throwable {
        write (step, "STOP");
        super.closeActionStep (step);
    }

    public int nextval () throws Throwable {
        // Locks on the class rather than the instance because the counter is static.
        synchronized (GxTextFileLogger.class) {
            return ++m_LastId;
        }
    }
}
