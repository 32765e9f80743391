/*
 * Contract for a whole ETL run: a logged runnable that tracks its actions, config and logger. It
 * records failure state: unexpected termination, prevention from running and the failed runnable.
 * It also carries reporting options, a timeout and stop-signal handling.
 */
package com.selteria.etl.action;

import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.IxLogger;

import java.util.ArrayList;

public interface IxEtl extends IxLoggedEvent
{
	/**
	 * The timeout monitor iterates this list while actions may still be added through addAction.
	 */
	ArrayList getActionsSnapshot();
	void addAction(IxAction a);
	
	IxConfig getConfig();
	IxLogger getLogger();
	
	boolean isTerminatedUnexpectedly() throws Throwable;
	void setTerminatedUnexpectedly(boolean is_terminated);

	boolean isPreventedFromRun() throws Throwable;
	void setPreventedFromRun(boolean prevented_from_run);
	
	IxRunnable getFailedRunnable();
	void setFailedRunnable(IxRunnable runnable);
	
	void setCmdLineConfig(IxConfig config) throws Throwable;
	boolean isSkipPreventFromRun();
	
	String getErrorDumpName();
	boolean isReportLogOnly();
	
	int getNumberOfEtlToReport();
	int getEtlIdToReport();
	
	String getActionToRun();
	
	GxTimeout getTimeout();
	void setTimeout(GxTimeout timeout);
	boolean isTimeoutExpired();
	void terminateOnTimeout();
	
	/**
	 * The timeout monitor calls this on each cycle and ignores whatever it throws.
	 */
	void checkForStopSignal() throws Throwable;
	boolean isTerminating();
	void setTerminating(boolean terminating);
	
	Integer getTaskLogId();
}
