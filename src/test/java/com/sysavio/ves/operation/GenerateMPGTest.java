package com.sysavio.ves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String command(CombinerProfile profile, String input) throws Exception
    {
        ArrayList<MultiMediaFile> files = CombinerUtilsTest.files(input);
        File target = new File(folder.getRoot(), "out.mpg");
        GenerateMPG generator = new GenerateMPG(new CombinerServiceProperties(), profile, files, target, false, null,
                (MpegFile) files.get(0));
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

        String h264 = command(profile, "clip-h264.ts");
        assertTrue(h264, h264.contains("-format P -pcr_interval 40 -muxrate 4000000 -vbitrate 3000000 -aspratio 1.33 -storagesize 352x480 -vbvbufsize 187500"));

        profile.outputFormat = "transport";
        profile.aspectRatio = "16:9";
        profile.videoResolution = "3/4";
        String mpeg2 = command(profile, "clip1.mpg");
        assertTrue(mpeg2, mpeg2.contains("-format T -pcr_interval 40 -muxrate 6000000 -vbitrate 4000000 -aspratio 1.77 -storagesize 528x480"));
        assertFalse(mpeg2, mpeg2.contains("vbvbufsize"));
    }
}
