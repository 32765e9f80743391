package com.selteria.etl.util;

/**
 * An exception that carries a numeric error code.
 */
public interface IxExceptionWithErrorCode {
    int getErrorCode ();
}
