/*
 * Fails a runnable that recorded an exception by wrapping that exception in
 * GxRunnableFailureException; a runnable with no exception passes.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.GxRunnableFailureException;
import com.selteria.etl.action.IxRunnable;

/**
 * Checks if the action threw an unexpected exception.
 */
public class GxDefaultValidator extends GxAbstractValidator
{
    public GxDefaultValidator()
    {
    }

    public void validate(IxRunnable runnable) throws Throwable
    {
        Throwable exception = runnable.getException();

        if (exception != null)
        {
            throw new GxRunnableFailureException(runnable, exception);
        }
    }
}
