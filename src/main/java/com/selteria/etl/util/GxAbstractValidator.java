/*
 * Default validator that accepts every runnable. Subclasses override validate and call
 * reportIncompatibility to reject one, which throws with both class names in the message.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.IxRunnable;

public abstract class GxAbstractValidator implements IxValidator {
    public void validate (IxRunnable runnable) throws Throwable {
    }
    
    protected void reportIncompatibility (IxRunnable runnable) throws GxEncapsulatedException {
    	throw new GxEncapsulatedException (GxUtils.format ("%s validator could not be used with %s", this.getClass().getName(), runnable.getClass().getName()));
    }
}
