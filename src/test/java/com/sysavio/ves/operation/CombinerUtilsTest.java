/*
 * Tests CombinerUtils on real sample media. It covers the media file list built from files, the
 * muxrate chosen from a profile and a list, the compatibility check across a list, and the
 * duration rules for video and image files. defaultProfile and files are shared helpers that load
 * the shipped profile and build a list in the given order.
 */
package com.sysavio.ves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtario.jmftoy.analysis.AC3Bitrate;
import com.evtario.jmftoy.analysis.BitRateScanner.PIDRateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rates, list checks and duration rules that the combine jobs rest on.
 */
public class CombinerUtilsTest
{
    static final String MEDIA = new File("src/test/resources/media").getAbsolutePath();

    /**
     * Reads the shipped default profile with the true flag, as CombinerProfileTest does.
     */
    static CombinerProfile defaultProfile() throws OperationException
    {
        return new CombinerProfile(new CombinerServiceProperties().templateProfileDirectory + "/default.profile", true);
    }

    static ArrayList<MultiMediaFile> files(String... names) throws MPEGCombinerException
    {
        ArrayList<MultiMediaFile> files = new ArrayList<MultiMediaFile>();
        for (String name : names)
            CombinerUtils.populateMediaFilesList(new File(MEDIA, name), name.endsWith(".jpg") ? 3 : 0, files);
        return files;
    }

    @Test
    public void muxrateIsTheHighestTransportRateWhenDetectedAndTheProfilesRatePlusAudioOverheadOtherwise() throws Exception
    {
        CombinerProfile profile = defaultProfile();
        // The still image comes first, so the MPEG files sit at indexes 1 and 2, and the casts
        // below depend on that order.
        ArrayList<MultiMediaFile> mpeg2 = files("still.jpg", "clip2.mpg", "clip1.mpg");
        double highest = Math.max(((MpegFile) mpeg2.get(1)).getTransportRate(), ((MpegFile) mpeg2.get(2)).getTransportRate());
        // With rate detection on, the muxrate is the higher of the two measured transport rates in
        // Mb/s, times 1e6 and rounded to bits per second; the image adds nothing.
        assertEquals(Math.round(highest * 1e6), CombinerUtils.getMuxrate(profile, mpeg2));

        profile.autoDetectRate = "0";
        // With autoDetectRate set to 0, the result comes from the profile: 6000000 for MPEG-2
        // files.
        assertEquals(6000000L, CombinerUtils.getMuxrate(profile, mpeg2));
        ArrayList<MultiMediaFile> h264 = files("clip-h264.ts");
        ((MpegFile) h264.get(0)).setAudios(Arrays.asList(new PIDRateInfo(257, 128, AC3Bitrate.class),
                new PIDRateInfo(258, 384, AC3Bitrate.class), new PIDRateInfo(259, 192, AC3Bitrate.class)));
        // For H.264 the expected value spells out the profile rate 4000000 plus two audio overhead
        // terms, 600000 and 450000, for the three AC-3 streams of 128, 384 and 192 kb/s set above.
        assertEquals(4000000L + 600000 + 450000, CombinerUtils.getMuxrate(profile, h264));
    }

    @Test
    public void validateFileListNeedsAnMpegFileAndCollectsEveryMismatch() throws Exception
    {
        // An image with two MPEG-2 files is accepted, and the result is the encoding name of the
        // first MPEG file.
        assertEquals("MPEG2", CombinerUtils.validateFileList(files("still.jpg", "clip1.mpg", "clip2.mpg")));
        try
        {
            // An image alone leaves no MPEG file to compare against, so the list is refused.
            CombinerUtils.validateFileList(files("still.jpg"));
            fail("a list without MPEG files was accepted");
        }
        catch (MPEGCombinerException e)
        {
            assertEquals("The list of files holds no MPEG file.", e.getMessage());
        }
        try
        {
            // An MPEG-2 file with an H.264 file: the message lists each mismatch, here the audio
            // type on PID 257, and ends with the first file's encoding.
            CombinerUtils.validateFileList(files("clip1.mpg", "clip-h264.ts"));
            fail("an MPEG-2 and an H.264 file were accepted together");
        }
        catch (MPEGCombinerException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Audio type MPEG audio on PID 257 of " + MEDIA + "/clip1.mpg differs from AC-3"));
            assertTrue(e.getMessage(), e.getMessage().contains("the first file's is: MPEG2."));
        }
    }

    @Test
    public void videoFilesTakeNoDurationImagesNeedOneAndOtherFilesAreRefused() throws Exception
    {
        ArrayList<MultiMediaFile> files = new ArrayList<MultiMediaFile>();
        // Each row holds a file, a duration and the start of the expected message: a video with a
        // duration, an image with 0, and a text file.
        String[][] cases = {{"clip1.mpg", "2", "Image duration is specified for Mpeg file clip1.mpg"},
            {"still.jpg", "0", "A positive duration must be specified for image file still.jpg"},
            {"README.txt", "0", "Unsupported file type"}};
        for (String[] c : cases)
        {
            try
            {
                CombinerUtils.populateMediaFilesList(new File(MEDIA, c[0]), Double.parseDouble(c[1]), files);
                fail("accepted " + c[0]);
            }
            catch (MPEGCombinerException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
            }
        }
        CombinerUtils.populateMediaFilesList(new File(MEDIA, "still.jpg"), 2.5, files);
        CombinerUtils.populateMediaFilesList(new File(MEDIA, "clip1.mpg"), 0, files);
        // An image duration of 2.5 reads back as a run time of 2 seconds.
        assertEquals(2, ((StillImageFile) files.get(0)).getRunTimeSeconds());
        MpegFile clip = (MpegFile) files.get(1);
        assertEquals(3, clip.getRunTimeSeconds()); // 60 frames at 29.97 frame/s, rounded up
        assertEquals(29.97, clip.getFrameRate(), 0);
        // Content at 29.97 frame/s is flagged as drop-frame.
        assertTrue(clip.isDropFrame());
    }
}
