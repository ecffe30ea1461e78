/*
 * Drives ProcessExecutor.execute with commands that must fail and checks the message of each
 * ProcessExecutionException. The cases are a timeout, a blank command, a zero timeout and a
 * program that cannot be started.
 */
package com.sysavio.ves.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The refusals and the timeout of ProcessExecutor.
 */
public class ProcessExecutorTest
{
    private static String failure(List<String> command, long timeout)
    {
        try
        {
            new ProcessExecutor().execute(command, timeout, true, ".");
        }
        catch (ProcessExecutionException e)
        {
            return e.getMessage();
        }
        // fail always throws; the return statement only satisfies the compiler.
        fail("ran " + command);
        return null;
    }

    @Test
    public void aProcessPastItsTimeoutIsStopped()
    {
        long start = System.currentTimeMillis();
        // The timeout is given in seconds, as the message shows. The elapsed time staying under 10
        // s proves the 30 s sleep was stopped rather than waited out.
        assertEquals("The process: sleep did not complete within the timeout of 1 seconds.", failure(Arrays.asList("sleep", "30"), 1));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void anEmptyCommandOrTimeoutIsRefused()
    {
        // A command made of one blank argument counts as no command.
        assertEquals("No command specified for process execution.", failure(Arrays.asList(" "), 1));
        assertEquals("The process timeout must be greater than 0, invalid timeout specified: 0.", failure(Arrays.asList("true"), 0));
        assertTrue(failure(Arrays.asList("/no/such/program"), 1).startsWith("Failed to execute /no/such/program"));
    }
}
