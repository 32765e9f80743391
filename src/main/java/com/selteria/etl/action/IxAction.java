/*
 * Contract for one ETL action: a logged runnable with a list of steps, a parent batch and a
 * timeout. isTimeoutExpired and terminateOnTimeout are what the timeout monitor calls on it.
 */
package com.selteria.etl.action;

import java.util.ArrayList;

public interface IxAction extends IxLoggedEvent
{
	ArrayList getSteps();
	String getOemCd() throws Throwable;
	
	String getActionType();
	IxBatch getParent();
	void setParent(IxBatch b);
	
	GxTimeout getTimeout();
	void setTimeout(GxTimeout timeout);
	boolean isTimeoutExpired();
	void terminateOnTimeout();
}
