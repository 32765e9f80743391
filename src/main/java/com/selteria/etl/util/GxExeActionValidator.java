/*
 * Fails a GxExeAction whose exit code is invalid, after recording its exit-code message as the
 * action's error. Any other runnable is passed to reportIncompatibility instead.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.GxExeAction;
import com.selteria.etl.action.GxRunnableFailureException;
import com.selteria.etl.action.IxRunnable;

public class GxExeActionValidator extends GxAbstractValidator
{
    public void validate(IxRunnable runnable) throws Throwable
    {
        try
        {
            GxExeAction action = (GxExeAction)runnable;

            if (action.isExitCodeInvalid())
            {
                action.setError(action.getExitCodeMessage());
                throw new GxRunnableFailureException(action, action.getError());
            }
        }
        catch (ClassCastException e)
        {
            reportIncompatibility(runnable);
        }
    }
}
