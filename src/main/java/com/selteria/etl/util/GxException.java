/*
 * An unchecked exception that carries only a message.
 */
package com.selteria.etl.util;

public class GxException extends RuntimeException
{
    public GxException(String message)
    {
        super(message);
    }
}
