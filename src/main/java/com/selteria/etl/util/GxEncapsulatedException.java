/*
 * An unchecked exception that wraps another throwable, keeping it for getRootException and
 * building its message from GxUtils.getExceptionDescription of that throwable.
 */
package com.selteria.etl.util;

public class GxEncapsulatedException extends GxException
{
    protected Throwable m_RootException = null;

    public GxEncapsulatedException(Throwable rootException)
    {
        super(rootException == null ? null : GxUtils.getExceptionDescription(rootException));

        m_RootException = rootException;
    }

    public GxEncapsulatedException(Throwable rootException, String message)
    {
        // With a root, the given message comes first and the root's description follows on a new
        // line; with no root, only the message is kept.
        super(rootException == null ? message : message + "\n" +  GxUtils.getExceptionDescription(rootException));

        m_RootException = rootException;
    }

    public GxEncapsulatedException(String message)
    {
        super(message);
    }

    public Throwable getRootException()
    {
        return m_RootException;
    }
}
