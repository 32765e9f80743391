/*
 * Contract for anything the ETL can run, wait for and stop. It exposes run state, start and end
 * times, and the error, brief error, warning and custom message texts, each with set and add
 * methods. It also carries log file names, validators and mutexes.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.IxValidator;

import java.sql.Timestamp;
import java.util.ArrayList;

public interface IxRunnable
{
	/**
	 * Zero is the value named infinite timeout.
	 */
	long INFINITE_TIMEOUT = 0;
	/**
	 * One is the value named do not wait.
	 */
	long DO_NOT_WAIT      = 1; 
	
	void run() throws Throwable;
	void runAndWait() throws Throwable;
	void waitFor() throws Throwable;
	/**
	 * The boolean result is separate from the no-argument waitFor.
	 */
	boolean waitFor(long timeout) throws Throwable;
	void waitForAll(ArrayList runnables) throws Throwable;
	void abort() throws Throwable;
	void askToStop() throws Throwable;
	void validate() throws Throwable;
	
	String getName();
	void setName(String name);
	
	boolean isRunning();
	
	String getError() throws Throwable;
	void setError(String error);
	void addError(String error);
	
	String getBriefError() throws Throwable;
	void setBriefError(String error);
	void addBriefError(String error);
	
	String getWarning() throws Throwable;
	void setWarning(String warning);
	void addWarning(String warning);

	String getCustomMessage();
	void setCustomMessage(String custom_message);
	void addCustomMessage(String custom_message);
	
	boolean isSuccess() throws Throwable;
	void setSuccess(boolean success);
	
	String[] getLogFileNames() throws Throwable;
	void addLogFileName(String file_name);
	void clearLogFileNames();
	void setLogFileContents(String text, String file_ext) throws Throwable;
	
	Timestamp getStartTime();
	void setStartTime(Timestamp time);
	/**
	 * Start and end times are Timestamps that callers set through these setters.
	 */
	Timestamp getEndTime();
	void setEndTime(Timestamp time);
	
	String getType();
	Throwable getException();
	
	ArrayList getValidators();
	void addValidator(IxValidator v);
	public void insertValidator(IxValidator v);
	
	void addMutex(GxRunnableMutex mutex);
	ArrayList getMutexList();
	
	boolean ignore();
	
	boolean isOrJoiner();
	
	void checkForException() throws Throwable;
	
	int getDelayAfterEtlStart();
}
