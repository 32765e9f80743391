package com.selteria.etl.util;

import com.selteria.etl.action.IxRunnable;

/**
 * Checks a runnable after it has run; throws to fail it.
 */
public interface IxValidator {
    void validate (IxRunnable runnable) throws Throwable;
}
