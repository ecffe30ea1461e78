/*
 * Sends VideoEditOperation a message whose input does not exist and whose parameters are 70000
 * characters long. It expects a nack whose error message is exactly 1000 characters, the leading
 * "..." included. That message is the tail of the echoed title, ending with the editor's
 * input-not-found line.
 */
package com.sysavio.ves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import org.junit.Test;

/**
 * What a failed edit reports.
 */
public class VideoEditOperationTest
{
    /** The stand-in prints its arguments, here more than a pipe holds while the editor runs. */
    @Test
    public void theEditorsOutputIsReadWhileItRunsAndCutToItsLastThousandCharacters()
    {
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl("011501"), null);
        message.putValue("parameters", "-title " + "x".repeat(70000));
        message.putValue("timeout", "20");
        message.putValue("inputFile", "/missing/in.mpg");
        message.putValue("outputFile", "/missing/out.mpg");

        WorkflowMessage response = new VideoEditOperation().perform(message);
        String error = response.getValue("error-message");
        assertEquals(WorkflowMessage.MessageType.nack, response.getType());
        assertEquals(1000, error.length());
        assertTrue(error, error.startsWith("...xxx") && error.endsWith("input file not found: /missing/in.mpg\n"));
    }
}
