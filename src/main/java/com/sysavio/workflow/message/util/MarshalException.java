/*
 * Carries a message and an optional cause when a workflow message cannot be written as XML or read
 * back from it.
 */
package com.sysavio.workflow.message.util;

/**
 * Raised when a workflow message cannot be turned into XML or read back from it.
 */
public class MarshalException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MarshalException(String message)
    {
        super(message);
    }

    public MarshalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
