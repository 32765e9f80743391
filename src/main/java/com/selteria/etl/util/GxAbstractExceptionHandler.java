/*
 * Base for exception handlers that adds only a no-argument constructor declaring Throwable.
 */
package com.selteria.etl.util;

public abstract class GxAbstractExceptionHandler implements IxExceptionHandler {
    public GxAbstractExceptionHandler() throws Throwable {
    }
}
