/*
 * Each test builds a GenerateMPG over media named relative to CombinerUtilsTest.MEDIA and points
 * its output at out.mpg in a per-test temporary folder. The tests call it in the order createEDL,
 * then generateCommandlineString, then cleanup, which deletes the decision list file. The last
 * test calls executeCommand directly with a literal command line instead. Profiles start from
 * CombinerUtilsTest.defaultProfile and are changed one field at a time, so each assertion ties one
 * profile field to the arguments it produces.
 */
package com.sysavio.ves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The M2EditCL command that GenerateMPG builds from a profile.
 */
public class GenerateMPGTest
{
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so an out.mpg left
     * by one test is never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The overlay flag given to GenerateMPG is true exactly when an overlay is passed. The first
     * input is passed again cast to MpegFile, so the cast throws unless CombinerUtilsTest.files
     * returns an MpegFile in that position.
     */
    private GenerateMPG generator(CombinerProfile profile, OverLayProperties overlay, String... inputs) throws Exception
    {
        ArrayList<MultiMediaFile> files = CombinerUtilsTest.files(inputs);
        return new GenerateMPG(new CombinerServiceProperties(), profile, files, new File(folder.getRoot(), "out.mpg"), overlay != null,
                overlay, (MpegFile) files.get(0));
    }

    /**
     * Runs one single-input build from start to end and checks its frame. The last EDL line must
     * be the quoted input path followed by VA C, cleanup must remove the EDL, and the argument
     * list must end with the EDL path and then the target path. It returns the arguments joined by
     * spaces so that callers can search for runs of options.
     */
    private String command(CombinerProfile profile, String input) throws Exception
    {
        File target = new File(folder.getRoot(), "out.mpg");
        GenerateMPG generator = generator(profile, null, input);
        File edl = new File(generator.createEDL());
        List<String> lines = Files.readAllLines(edl.toPath());
        assertEquals("\"" + CombinerUtilsTest.MEDIA + "/" + input + "\" VA C", lines.get(lines.size() - 1));
        List<String> command = generator.generateCommandlineString();
        generator.cleanup();
        assertFalse(edl.exists());
        assertEquals(edl.getPath() + " " + target.getPath(), String.join(" ", command.subList(command.size() - 2, command.size())));
        return String.join(" ", command);
    }

    @Test
    public void optionsFollowTheProfileAndTheEncoding() throws Exception
    {
        CombinerProfile profile = CombinerUtilsTest.defaultProfile();
        profile.autoDetectRate = "0";
        profile.outputFormat = "program";
        profile.aspectRatio = "4:3";
        profile.videoResolution = "1/2";
        profile.pcrInterval = "40";
        profile.cpbSize = "0.5";

        // The expected values follow from the profile. 4:3 gives 1.33, and 16:9 below gives 1.77,
        // cut rather than rounded. The widths 352 and 528 are 704 times 1/2 and 3/4. 187500 equals
        // cpbSize 0.5 times the 3000000 video rate, divided by 8.
        String h264 = command(profile, "clip-h264.ts");
        assertTrue(h264, h264.contains("-format P -pcr_interval 40 -muxrate 4000000 -vbitrate 3000000 -aspratio 1.33 -storagesize 352x480 -vbvbufsize 187500"));

        // The same profile object is changed in place, so pcrInterval 40 and cpbSize carry over to
        // this run. Even so, the MPEG-2 input must get no vbvbufsize option; only the H.264 run
        // had one.
        profile.outputFormat = "transport";
        profile.aspectRatio = "16:9";
        profile.videoResolution = "3/4";
        String mpeg2 = command(profile, "clip1.mpg");
        assertTrue(mpeg2, mpeg2.contains("-format T -pcr_interval 40 -muxrate 6000000 -vbitrate 4000000 -aspratio 1.77 -storagesize 528x480"));
        assertFalse(mpeg2, mpeg2.contains("vbvbufsize"));
    }

    @Test
    public void theOverlayBlendIsWrittenInHundredths() throws Exception
    {
        // A blend of 5 must be written as .05, that is 5/100 with no leading zero, and black as
        // the three colour values 0 0 0.
        OverLayProperties overlay = new OverLayProperties(new File("logo.jpg"), "C", Color.BLACK, 5);
        File edl = new File(generator(CombinerUtilsTest.defaultProfile(), overlay, "clip1.mpg").createEDL());
        assertTrue(Files.readAllLines(edl.toPath()).contains("# EDL OVERLAY = \"logo.jpg\" C .05 0 0 0"));
        // No cleanup is called in this test, so the EDL is deleted by hand.
        edl.delete();
    }

    @Test
    public void filesThatFailTheListChecksGiveNoCommand() throws Exception
    {
        // clip1.mpg carries MPEG audio and clip-h264.ts carries AC-3 (see MPEGUtilsTest), so the
        // list checks must reject the pair. createEDL itself still succeeds; the rejection comes
        // from generateCommandlineString, as the cause of an OperationException.
        GenerateMPG generator = generator(CombinerUtilsTest.defaultProfile(), null, "clip1.mpg", "clip-h264.ts");
        generator.createEDL();
        try
        {
            generator.generateCommandlineString();
            fail("a command was made for files of different audio types");
        }
        catch (OperationException e)
        {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("differs from AC-3"));
        }
        generator.cleanup();
    }

    @Test(timeout = 20000)
    public void executeCommandReadsTheEditorsOutputAndReportsItsFailures() throws Exception
    {
        File target = new File(folder.getRoot(), "out.mpg");
        String input = CombinerUtilsTest.MEDIA + "/clip1.mpg";
        String editor = new CombinerServiceProperties().editclExeFullPath;
        GenerateMPG generator = generator(CombinerUtilsTest.defaultProfile(), null, "clip1.mpg");
        // the stand-in prints its arguments, here more than a pipe holds
        generator.executeCommand(editor + " -title " + "x".repeat(70000) + " " + input + " " + target);
        // The run must finish within the 20-second test timeout even though its output exceeds a
        // pipe buffer. Success is judged by the target having exactly the input's byte length.
        assertEquals(new File(input).length(), target.length());

        for (String command : new String[] {editor + " " + CombinerUtilsTest.MEDIA + "/missing.mpg " + target, "/no/such/program " + target})
        {
            // The target is made to exist before each failing run, so the check below proves that
            // the failure deleted it. One run names a missing input and the other a program that
            // does not exist.
            assertTrue(target.exists() || target.createNewFile());
            try
            {
                generator.executeCommand(command);
                fail("no error from " + command);
            }
            catch (OperationException e)
            {
                assertFalse(command, target.exists());
            }
        }
    }
}
