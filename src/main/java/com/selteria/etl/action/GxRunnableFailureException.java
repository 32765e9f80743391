/*
 * Exception that ties a failure to the IxRunnable that raised it, either wrapping a root
 * Throwable, with or without its own message, or carrying a plain cause string. An integer error
 * code can be attached as well. The static findInChain lets callers recover this exception from
 * inside a list of exceptions built from any caught Throwable.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.IxExceptionWithErrorCode;

import java.util.ArrayList;

public class GxRunnableFailureException extends GxEncapsulatedException implements IxExceptionWithErrorCode
{
	protected IxRunnable m_Runnable;
	/**
	 * Stays -1 unless the constructor taking an error code is used, so -1 means no code was given.
	 */
	protected int m_ErrorCode = -1;
	
	
	//--- Construction
	public GxRunnableFailureException(IxRunnable runnable, Throwable rootException)
	{
		super(rootException);
		m_Runnable = runnable;
	}

	public GxRunnableFailureException(IxRunnable runnable, Throwable rootException, String message)
	{
		super(rootException, message);
		m_Runnable = runnable;
	}
	
	public GxRunnableFailureException(IxRunnable runnable, String cause)
	{
		super(cause);
		m_Runnable = runnable;
	}
	
	public GxRunnableFailureException(IxRunnable runnable, String cause, int error_code)
	{
		super(cause);
		m_Runnable = runnable;
		m_ErrorCode = error_code;
	}
	
	
	//--- Public interface
	public IxRunnable getRunnable()
	{
		return m_Runnable;
	}
	
	public int getErrorCode()
	{
		return m_ErrorCode;
	}
	
	//--- Static helper
	public static GxRunnableFailureException findInChain(Throwable e)
	{
		// Returns the first element of the list built by GxUtils.buildExceptionChain that is a
		// GxRunnableFailureException, or null when none is.
		ArrayList exception_chain = GxUtils.buildExceptionChain(e);
		for (Object item : exception_chain)
		{
			Throwable ex = (Throwable)item;
			if (ex instanceof GxRunnableFailureException)
				return ((GxRunnableFailureException)ex);
		}
		return null;
	}
}
