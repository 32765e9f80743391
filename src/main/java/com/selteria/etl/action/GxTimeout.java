/*
 * Timeout setting for a runnable: an interval, which enables the timeout only when it is above
 * zero, and a stop type, immediate or soft. Values come from the constructor or from XML through
 * read.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Element;

public class GxTimeout
{
	public static final int STOP_IMMEDIATELY = 0;
	public static final int STOP_SOFTLY      = 1;
	
	protected int m_StopType = STOP_IMMEDIATELY;
	/**
	 * -1 marks no timeout; isEnabled also treats zero as disabled.
	 */
	protected int m_Interval = -1;

	
	//--- Construction
	public GxTimeout() {}
	public GxTimeout(int interval, int stop_type)
	{
		this();
		m_Interval = interval;
		m_StopType = stop_type;
	}
	
	public GxTimeout(Element me) throws Throwable
	{
		this();
		read(me);
	}
	
	
	//--- Read from XML configuration
	public void read(Element me) throws Throwable
	{
		// Only when TimeoutOnOff reads "true" (any case) are the other values read; otherwise the
		// current values are kept.
		if ("true".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(me, "TimeoutOnOff")))) //NON-NLS
		{
			// The current interval is passed as the fallback argument to parseInt.
			m_Interval = GxUtils.parseInt(GxUtils.nvl(GxXmlUtils.getChildNodeValue(me, "Timeout")), m_Interval);
			// Any StopTypeS value other than "Soft", including a missing one, selects
			// STOP_IMMEDIATELY.
			m_StopType = "Soft".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(me, "StopTypeS"))) ? STOP_SOFTLY : STOP_IMMEDIATELY;
		}
	}
	
	
	public boolean isEnabled()
	{
		return m_Interval > 0;
	}
	
	public int getInterval()
	{
		return m_Interval;
	}
	
	public int getStopType()
	{
		return m_StopType;
	}
}
