/*
 * Background watcher started in the constructor that repeats while the ETL is running. Every 5000
 * ms it first polls the ETL's stop signal and then scans a snapshot of the ETL's actions. Each
 * running action whose timeout has expired is terminated.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;

import java.util.ArrayList;

public class GxTimeoutMonitor
{
	protected static final long WAIT_TIMEOUT = 5000L;
	
	protected IxEtl m_Etl;
	protected Thread m_Thread = null;
	
	
	//--- Construction
	public GxTimeoutMonitor(IxEtl etl)
	{
		m_Etl = etl;
		// A daemon thread, so an unfinished monitor never keeps the JVM alive.
		m_Thread = new Thread(new Runnable() { public void run() { monitor(); }});
		m_Thread.setDaemon(true);
		m_Thread.setPriority(Thread.MIN_PRIORITY);
		m_Thread.start();
	}
	
	
	//--- Internals
	protected void monitor()
	{
		// The loop ends on the first check after the ETL stops running, so up to one sleep
		// interval may pass first.
		while (m_Etl.isRunning())
		{
			checkEtlStopSignal();
			monitorActions();
			GxUtils.sleep(WAIT_TIMEOUT);
		}
	}
	
	protected void monitorActions()
	{
		ArrayList actions = m_Etl.getActionsSnapshot();
		for (Object action : actions) {
			IxAction a = (IxAction) action;
			if (a.isRunning() && a.isTimeoutExpired()) {
				a.terminateOnTimeout();
			}
		}
	}
	
	protected void checkEtlStopSignal()
	{
		try
		{
			// Any exception from the stop-signal check is swallowed so that the action scan and
			// later cycles still run.
			m_Etl.checkForStopSignal();
		}
		catch (Throwable e)
		{
		}
	}
}
