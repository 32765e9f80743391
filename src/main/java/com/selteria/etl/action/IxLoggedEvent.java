/*
 * Contract for a runnable that has an id and whose start and end can be logged, with a switch for
 * logging.
 */
package com.selteria.etl.action;

public interface IxLoggedEvent extends IxRunnable
{
	int getId();
	void setId(int id);
	
	boolean isLogging();
	void setLogging(boolean logging);

	void logStart() throws Throwable;
	void logEnd() throws Throwable;
}
