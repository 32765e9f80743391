/*
 * Exception that carries a numeric error code beside its message; GxEtl throws it with code 4 when
 * no open run can be joined.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxException;
import com.selteria.etl.util.IxExceptionWithErrorCode;

public class GxEtlUnavailableException
	extends GxException
	implements IxExceptionWithErrorCode
{
	protected int m_ErrorCode;

	public GxEtlUnavailableException(String msg, int errorCode)
	{
		super(msg);
		m_ErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_ErrorCode;
	}

}
