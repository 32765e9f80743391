/*
 * Base for ETL work whose body runs on a separate thread, with the outcome kept as text and flags
 * on the instance. run starts a thread that calls performWrapper. performWrapper runs the
 * subclass's perform, turns any throwable into error text through setException, then lets finish
 * clear the running flag and call cleanUp. waitFor joins that thread and rethrows a stored failure
 * as GxRunnableFailureException, so run must come before waiting. Callers can read error, warning
 * and message text, log file names, validators and mutexes after the run.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxDefaultValidator;
import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxExceptionTranslator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;
import com.selteria.etl.util.IxValidator;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class GxAbstractRunnable implements IxRunnable {
	protected String m_Name = "";
	protected boolean m_Running;
	/**
	 * Starts true. setError with non-empty text, addError or setSuccess(false) turn it false, and
	 * setError with empty text turns it true again.
	 */
	protected boolean m_Success = true;
	protected String m_Error = "";
	protected String m_BriefError = "";
	protected String m_Warning = "";
	protected String m_CustomMessage = "";
	protected Thread m_Thread;
	protected Throwable m_Exception;
	protected boolean m_StopAsked;
	protected Timestamp m_StartTime;
	protected Timestamp m_EndTime;
	protected ArrayList m_ValidatorList = new ArrayList();
	protected ArrayList m_LogFileNames = new ArrayList();
	protected ArrayList m_MutexList = new ArrayList();
	
	protected boolean m_Ignore;
	protected boolean m_OrJoiner;
	protected int m_DelayAfterEtlStart;
	protected GxTimeout m_Timeout = new GxTimeout();

	public GxAbstractRunnable() {
		addValidator(new GxDefaultValidator());
	}

	/**
	 * AnyCondition counts only when it equals "true" in any case. Delay is parsed with 0 given to
	 * GxUtils.parseInt as the fallback, and GxTimeout reads its own settings from the same
	 * element.
	 */
	public GxAbstractRunnable(Element parent) throws Throwable {
		this();
		m_Name = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Name"));
		m_OrJoiner = "true".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "AnyCondition")));
		m_DelayAfterEtlStart = GxUtils.parseInt(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Delay")), 0);
		m_Timeout.read(parent);
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getError() throws Throwable {
		return m_Error;
	}

	/**
	 * Success follows the error text, so clearing the error marks the run successful again. The
	 * brief error is replaced by the whole text passed here.
	 */
	public void setError(String error) {
		m_Error = error;
		m_Success = GxUtils.isEmpty(m_Error);
		
	    setBriefError(error);
	}

	public void addError(String error) {
		// Each addition ends with a newline and goes through setError, which marks failure and
		// copies the full text into the brief error: adding "A" then "B" leaves "A\nB\n" in both.
		if (GxUtils.notEmpty(error)) setError(m_Error + error + "\n");
	}

	public String getBriefError() throws Throwable {
		return m_BriefError;
	}
	
	public void setBriefError(String briefError) {
		m_BriefError = briefError;
	}
	
	public void addBriefError(String briefError) {
		if( GxUtils.notEmpty(briefError) ) {
			// The separator goes before the new text, so the first addition to an empty brief
			// error starts with a newline; warnings and custom messages build up the same way.
			setBriefError( m_BriefError + "\n" + briefError );
		}
	}
	
	public String getWarning() throws Throwable {
		return m_Warning;
	}

	public void setWarning(String warning) {
		m_Warning = warning;
	}
	
	public void addWarning(String warning) {
		if (GxUtils.notEmpty(warning)) setWarning(m_Warning + "\n" + warning);
	}
	
	public String getCustomMessage() {
		return this.m_CustomMessage;
	}
	
	public void setCustomMessage(String message) {
		m_CustomMessage = message;
	}
	
	public void addCustomMessage(String message) {
		if (GxUtils.notEmpty(message)) setCustomMessage(m_CustomMessage + "\n" + message);
	}
	
	public boolean isSuccess() throws Throwable {
		return m_Success;
	}

	public void setSuccess( boolean success ) {
		m_Success = success;
	}
	
	public boolean isRunning() {
		return m_Running;
	}

	public void run() throws Throwable {
		m_Thread = new Thread(new Runnable() {
			public void run() {
				performWrapper();
			}
		});
		m_Running = true;
		m_Thread.start();
	}

	public void runAndWait() throws Throwable {
		run();
		waitFor();
	}
	
	public void waitFor() throws Throwable {
		waitFor(INFINITE_TIMEOUT);
	}

	/**
	 * If the thread is still alive after the join, this returns false without looking at the
	 * outcome. With no thread started, only the stored exception is checked.
	 */
	public boolean waitFor(long timeout) throws Throwable {
		if (m_Thread != null) m_Thread.join(timeout);
		if (m_Thread != null && m_Thread.isAlive()) return false;

		checkForException();
		return true;
	}

	public void askToStop() throws Throwable {
		m_StopAsked = true;
	}

	public void abort() throws Throwable {
		m_Thread.interrupt();
		m_Running = false;
	}

	public void validate() throws Throwable {
		for( Iterator it=m_ValidatorList.iterator(); it.hasNext(); ) {
			IxValidator validator = (IxValidator)it.next();
			validator.validate(this);
		}
	}
	
	protected void performWrapper() {
		try {
			perform();
		}
		catch (InterruptedException e) {
			setException(new GxTimeoutExpiredException(this));
		}
		catch(Throwable e) {
			setException(e);
		}
		finish();
	}

	protected void finish() {
		m_Running = false;
		try {
			cleanUp();
		}
		catch (Throwable ignore) {}
	}

	protected void perform() throws Throwable {}

	public void cleanUp() {}

	protected void setException(Throwable e) {
		// A GxEncapsulatedException wrapping ThreadDeath is stored as a timeout. The error text
		// gets the translated root cause, when the translator returns one, then the root cause's
		// stack trace; addError also marks the run failed.
		m_Exception = (e instanceof GxEncapsulatedException && 
				((GxEncapsulatedException)e).getRootException() instanceof ThreadDeath ?
						new GxTimeoutExpiredException(this) : e);
		Throwable rootE = GxUtils.getRootException(m_Exception);
		String msg = GxExceptionTranslator.translate(rootE);
		msg = (GxUtils.notEmpty(msg) ? msg + "\n" : "") + GxUtils.getExceptionStackTrace(rootE);
		addError(msg);
	}

	public void waitForAll(ArrayList runnableList) throws Throwable {
		Throwable e = null;
		IxRunnable runnable = null;
		// This polls every GxUtils.SLEEP_QUANT until askToStop is called or no runnable is both
		// running and free of an exception, so a failed runnable stops counting before its thread
		// ends. The first non-null exception in list order is kept with its runnable and thrown,
		// wrapped, after the loop.
		while( !m_StopAsked ) {
			int nRunning = 0;
			for( Iterator it=runnableList.iterator(); it.hasNext(); ) {
				IxRunnable r = (IxRunnable)it.next();
				if( r.isRunning() && r.getException() == null ) nRunning++;
				if( e == null ) {
					e = r.getException();
					runnable = r;
				}
			}
			if( nRunning == 0 ) break;

			GxUtils.sleep( GxUtils.SLEEP_QUANT );
		}
		if( e != null ) throw new GxRunnableFailureException( runnable, e );
	}

	public String[] getLogFileNames() throws Throwable {
		ArrayList fileList = new ArrayList();
		for( Iterator it=m_LogFileNames.iterator(); it.hasNext(); ) {
			String fileName = (String)it.next();
			if( new File(fileName).exists() ) fileList.add( fileName );
		}
		String[] fileNames = new String[ fileList.size() ]; 
		fileList.toArray(fileNames);
		return fileNames;
	}

	public void addLogFileName(String fileName) {
		m_LogFileNames.add(fileName);
	}

	public void clearLogFileNames() {
		m_LogFileNames.clear();
	}

	protected void deleteLogFiles() {
		for( Iterator it=m_LogFileNames.iterator(); it.hasNext(); ) {
			String fileName = (String)it.next();
			new File(fileName).delete();
		}
	}
	
	public Timestamp getStartTime() {
		return m_StartTime;
	}

	public void setStartTime(Timestamp startTime) {
		m_StartTime = startTime;
	}

	public Timestamp getEndTime() {
		return m_EndTime;
	}

	public void setEndTime(Timestamp endTime) {
		m_EndTime = endTime;
	}

	public void logStart() throws Throwable {
		m_StartTime = GxUtils.now();
	}

	public void logEnd() throws Throwable {
		m_EndTime = GxUtils.now();
	}

	public Throwable getException() {
		return m_Exception;
	}

	public ArrayList getValidators() {
		return m_ValidatorList;
	}
	
	public void addValidator(IxValidator validator) {
		m_ValidatorList.add(validator);
	}

	public void insertValidator(IxValidator validator) {
		m_ValidatorList.add(0, validator);
	}

	public void checkForException() throws Throwable {
		// An exception that is already a GxRunnableFailureException, such as one from waitForAll,
		// is thrown as is so it is not wrapped twice.
		if (m_Exception != null) {
			if(m_Exception instanceof GxRunnableFailureException) {
				throw m_Exception;
			}
			else {
				throw new GxRunnableFailureException(this, m_Exception);
			}
		}
	}

	public void addMutex(GxRunnableMutex runnableMutex) {
		m_MutexList.add(runnableMutex);
	}
	
	public ArrayList getMutexList() {
		return m_MutexList;
	}
	
	public void setLogFileContents(String contents, String fileExt) throws Throwable {
		addLogFileName(GxUtils.writeStringToTextFile(contents, fileExt));
	}

	public boolean ignore() {
		return m_Ignore;
	}

	public boolean isOrJoiner() {
		return m_OrJoiner;
	}

	public int getDelayAfterEtlStart() {
		return m_DelayAfterEtlStart;
	}
	
	public GxTimeout getTimeout() {
		return m_Timeout;
	}
	
	public void setTimeout(GxTimeout timeout) {
		m_Timeout = timeout;
	}
	
	public boolean isTimeoutExpired() {
		// Expired once more than interval seconds have passed since the start time: with an
		// interval of 60 and a start at t ms, true after t + 60000. Needs the start time set, for
		// example by logStart.
		return m_Timeout.isEnabled() && 
				getStartTime().getTime() + (m_Timeout.getInterval()*1000L) < System.currentTimeMillis();
	}
}
