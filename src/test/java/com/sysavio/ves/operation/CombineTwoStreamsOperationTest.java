/*
 * Calls buildCommand directly, without Axis or the workflow server, on a message made of fixed
 * inputs plus extra name/value pairs. Each test checks either the command text or the refusal
 * message. Each refused case changes one value from the defaults, so only that value's own check
 * can fail.
 */
package com.sysavio.ves.operation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.File;

import org.junit.Test;

/**
 * The checks and overrides that CombineTwoStreamsOperation applies to the default profile.
 */
public class CombineTwoStreamsOperationTest
{
    private static final String MEDIA = new File("src/test/resources/media").getAbsolutePath();

    private static WorkflowMessage message(String... namesAndValues)
    {
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl("011504"), null);
        message.putValue("inputFile1", MEDIA + "/clip1.mpg");
        message.putValue("inputFile2", MEDIA + "/clip2.mpg");
        message.putValue("outputFile", "/tmp/combined.mpg");
        // The arguments come as name/value pairs; an odd count makes the last index out of range.
        for (int i = 0; i < namesAndValues.length; i += 2)
            message.putValue(namesAndValues[i], namesAndValues[i + 1]);
        return message;
    }

    private static void assertRefused(String expected, String... namesAndValues)
    {
        try
        {
            new CombineTwoStreamsOperation().buildCommand(message(namesAndValues));
            // fail throws AssertionError, which the OperationException catch does not catch, so an
            // accepted value fails the test.
            fail("accepted " + String.join("=", namesAndValues));
        }
        catch (OperationException e)
        {
            // Matches by substring, so only the distinctive part of each message is pinned.
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void messageValuesReplaceTheProfiles() throws Exception
    {
        CombineTwoStreamsOperation operation = new CombineTwoStreamsOperation();
        // Aspect ratio 16:9 must appear as -aspratio 1.77, that is 1.777… cut to two decimals.
        // With autoDetectRate set to 0, the command's rates are the profile's own: muxrate 6000000
        // and vbitrate 4000000.
        String command = String.join(" ", operation.buildCommand(message("aspectRatio", "16:9", "autoDetectRate", "0")));
        // postPerform is run after buildCommand, in the order the two steps have.
        operation.postPerform();
        assertTrue(command, command.contains("-aspratio 1.77") && command.contains("-muxrate 6000000 -vbitrate 4000000"));
    }

    @Test
    public void eachKindOfInvalidValueIsRefusedWithItsOwnMessage()
    {
        assertRefused("Auto-Detect Combined Output File Rates field is not 1 or 0", "autoDetectRate", "2");
        assertRefused("Aspect Ratio field value is not valid", "aspectRatio", "5:4");
        assertRefused("PSI Interval field is not valid", "psiInterval", "20");
        assertRefused("Transport Bitrate in Mb/s - MPEG-2 field", "transportRate2", "fast");
        assertRefused("CPB size field is not a positive floating point value", "cpbSize", "large");
        // An overlay image file is given together with the red value, so the colour is checked as
        // part of an overlay.
        assertRefused("colorRed is not in range of 0-255", "overlayImageFile", "logo.jpg", "overlayImageColorRed", "300");
        assertRefused("Image Duration 1field format error", "imageDuration1", "long");
    }
}
