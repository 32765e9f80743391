/*
 * Contract for one step of an action: a logged runnable naming the object it works on and counting
 * the rows that succeeded and failed.
 */
package com.selteria.etl.action;

public interface IxActionStep extends IxLoggedEvent
{
	String getObjectName();
	void setObjectName(String object_name);
	
	int getSucceedRows() throws Throwable;
	void setSucceedRows(int succeed_rows) throws Throwable;
	int getFailedRows() throws Throwable;
	void setFailedRows(int failed_rows) throws Throwable;
	
	boolean isSuccess() throws Throwable;
	IxAction getAction();
}
