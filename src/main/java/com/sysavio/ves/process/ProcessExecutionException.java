/*
 * Carries a message and an optional cause for a process that fails to start or does not finish in
 * time.
 */
package com.sysavio.ves.process;

/**
 * Raised when a process cannot be started or does not end within its timeout.
 */
public class ProcessExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProcessExecutionException(String message)
    {
        super(message);
    }

    public ProcessExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
