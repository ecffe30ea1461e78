/*
 * Wraps a message, a cause or both for an operation that cannot be prepared; each constructor
 * passes its arguments to Exception.
 */
package com.sysavio.ves.operation;

/**
 * Raised when an operation cannot be prepared; the operation answers it with a nack.
 */
public class OperationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OperationException(String message)
    {
        super(message);
    }

    public OperationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Exception takes its message from the cause's toString here, so the nack text is the cause's
     * class and message.
     */
    public OperationException(Throwable cause)
    {
        super(cause);
    }
}
