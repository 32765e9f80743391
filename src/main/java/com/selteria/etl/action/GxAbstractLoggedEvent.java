/*
 * Runnable that carries a logging flag and a repository id; finish records the end through logEnd
 * and then runs the base finish.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxEncapsulatedException;

import org.w3c.dom.Element;

public abstract class GxAbstractLoggedEvent extends GxAbstractRunnable implements IxLoggedEvent
{
	
	protected boolean	m_Logging = true;
	protected int		m_Id;
	
	public GxAbstractLoggedEvent() throws Throwable
	{
		super();
	}
	
	public GxAbstractLoggedEvent(Element parent) throws Throwable
	{
		super(parent);
	}
	
	public int getId()
	{
		return m_Id;
	}

	public void setId(int id)
	{
		m_Id = id;
	}

	public boolean isLogging()
	{
		return m_Logging;
	}

	public void setLogging(boolean logging)
	{
		m_Logging = logging;
	}

	/**
	 * Logs the end of the event; the base finish runs even if logging fails.
	 */
	protected void finish()
	{
		try
		{
			this.logEnd();
		}
		catch (Throwable e)
		{
			super.finish();
			// The failure is rethrown after the base finish, wrapped so it can leave a method that
			// declares no checked exceptions.
			throw new GxEncapsulatedException(e);
		}
		
		super.finish();
	}

}
