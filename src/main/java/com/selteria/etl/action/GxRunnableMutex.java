/*
 * Plain holder for a named mutex with a type and a timeout, plus a time-spent counter that starts
 * at zero and changes only through setTimeSpent. No locking is done here.
 */
package com.selteria.etl.action;

public class GxRunnableMutex
{
	protected String m_Name;
	protected String m_Type;
	protected long m_Timeout;
	protected long m_TimeSpent = 0;
	
	public GxRunnableMutex(String name, String type, long timeout)
	{
		m_Name = name;
		m_Type = type;
		m_Timeout = timeout;
	}
	
	
	//--- Public interface
	public String getName()
	{
		return m_Name;
	}
	
	public String getType()
	{
		return m_Type;
	}
	
	public long getTimeout()
	{
		return m_Timeout;
	}
	
	public long getTimeSpent()
	{
		return m_TimeSpent;
	}

	public void setTimeSpent(long time_spent)
	{
		m_TimeSpent = time_spent;
	}
}
