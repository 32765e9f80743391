/*
 * Exception whose message names a runnable stopped by an expired timeout; the runnable must be
 * non-null because its name is read here.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxUtils;

public class GxTimeoutExpiredException extends GxException
{
	public GxTimeoutExpiredException(IxRunnable r)
	{
		super(GxUtils.format("%s was terminated becuase of timeout expiration.", r.getName())); //NON-NLS
	}
}
