/*
 * Runs MPEGUtils against the sample clips under CombinerUtilsTest.MEDIA and against literal times,
 * checking both the returned values and the exact text of each MPEGCombinerException. The clips
 * have known content. clip1.mpg is MPEG-2 with one MPEG audio stream at 192 kbit/s, and
 * clip-h264.ts is H.264 with one AC-3 stream at 128 kbit/s. clip-mpeg4.ts can be read but not
 * analysed, and still.jpg cannot be read as MPEG at all.
 */
package com.sysavio.ves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtario.jmftoy.analysis.BitRateScanner.PIDRateInfo;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

import org.junit.Test;

/**
 * The probes of MPEG files and the run-time conversions.
 */
public class MPEGUtilsTest
{
    private static File media(String name)
    {
        return new File(CombinerUtilsTest.MEDIA, name);
    }

    /**
     * The message must be the given prefix followed directly by the file's path, because a File
     * concatenated into a string gives its path.
     */
    private static void assertEncodingRefused(String name, String text)
    {
        try
        {
            MPEGUtils.getEncoding(media(name));
            fail("an encoding was given for " + name);
        }
        catch (MPEGCombinerException e)
        {
            assertEquals(text + media(name), e.getMessage());
        }
    }

    @Test
    public void getEncodingTellsMpeg2FromH264AndReportsOtherFiles()
    {
        // The test method declares no throws clause, so the checked exception is rethrown as an
        // AssertionError that keeps its message and cause.
        try
        {
            assertEquals(MPEGUtils.MPEG2, MPEGUtils.getEncoding(media("clip1.mpg")));
            assertEquals(MPEGUtils.H264, MPEGUtils.getEncoding(media("clip-h264.ts")));
        }
        catch (MPEGCombinerException e)
        {
            throw new AssertionError(e.getMessage(), e);
        }
        // still.jpg fails while being read and clip-mpeg4.ts only while being analysed, so the two
        // prefixes tell the failing stages apart.
        assertEncodingRefused("still.jpg", "Cannot read the MPEG file: ");
        assertEncodingRefused("clip-mpeg4.ts", "Cannot analyse the MPEG file: ");
    }

    @Test
    public void setAudioRatesGivesEachStreamsClassAndRate() throws Exception
    {
        Collection<PIDRateInfo> mpeg2 = MPEGUtils.setAudioRates(media("clip1.mpg"));
        Collection<PIDRateInfo> h264 = MPEGUtils.setAudioRates(media("clip-h264.ts"));
        // Each sample clip has exactly one audio stream.
        assertEquals(1, mpeg2.size());
        assertEquals(1, h264.size());
        PIDRateInfo mp2 = mpeg2.iterator().next();
        PIDRateInfo ac3 = h264.iterator().next();
        assertEquals("MPEG audio 192", MPEGUtils.prettyAudio(mp2.cls.getName()) + " " + mp2.bitRateKHz);
        assertEquals("AC-3 128", MPEGUtils.prettyAudio(ac3.cls.getName()) + " " + ac3.bitRateKHz);
        // A file with no recognised audio gives an empty collection rather than an exception.
        assertTrue(MPEGUtils.setAudioRates(media("clip-mpeg4.ts")).isEmpty());
    }

    @Test
    public void videoPropertiesAreReadInAnyLocaleAndTheFilesAreClosed() throws Exception
    {
        // The German locale writes decimals with a comma, yet the transport rate must still come
        // out as a fraction between 0 and 1. The default locale is restored in finally so that
        // other tests keep their own.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            MpegFile file = MPEGUtils.setVideoProperties(new MpegFile(media("clip1.mpg")));
            assertTrue(file.getTransportRate() > 0 && file.getTransportRate() < 1);
        }
        finally
        {
            Locale.setDefault(locale);
        }
        // Comparing the open-file count before and after getVidBitrate shows that it closes every
        // file it opens.
        int openFiles = CombinerProfileTest.openFiles();
        assertTrue(MPEGUtils.getVidBitrate(media("clip1.mpg").getPath()) > 0);
        assertEquals(openFiles, CombinerProfileTest.openFiles());
    }

    @Test
    public void runTimesConvertBothWays() throws Exception
    {
        // The fourth field counts frames. 3725.2 s is 1 h, 2 min and 5 s with .2 s left over,
        // shown as 06, and the .5 s below shows as 15; both fit 30 frames per second.
        assertEquals("01:02:05:06", MPEGUtils.convertSecToRunTime(3725.2));
        assertEquals("00:00:01:15", MPEGUtils.convertSecToRunTime(1.5));
        // The long overload has no frame field and does not wrap hours at 24: 90061 s is 25 × 3600
        // + 60 + 1.
        assertEquals("25:01:01", MPEGUtils.convertSecToRunTime(90061L));
        // 3723 = 3600 + 2 × 60 + 3.
        assertEquals(3723, MPEGUtils.convertTimeToSec("01:02:03"));
        // Leftover seconds round the display up to the next minute, so 01:59:01 becomes 02:00,
        // while 00:10:00 stays 00:10.
        assertEquals("02:00", MPEGUtils.convertRunTimeToDispRunTime("01:59:01"));
        assertEquals("00:10", MPEGUtils.convertRunTimeToDispRunTime("00:10:00"));
        // Both two and four fields are refused, so only exactly three fields are accepted.
        for (String bad : new String[] {"1:02", "01:02:03:04"})
        {
            try
            {
                MPEGUtils.convertRunTimeToDispRunTime(bad);
                fail("accepted " + bad);
            }
            catch (MPEGCombinerException e)
            {
                assertEquals("The run time is not in the form HH:MM:SS.", e.getMessage());
            }
        }
        try
        {
            MPEGUtils.convertSecToRunTime(-1L);
            fail("accepted a negative time");
        }
        catch (MPEGCombinerException e)
        {
            assertEquals("The time in seconds must not be negative.", e.getMessage());
        }
    }

    @Test
    public void timeFormatChecksFieldsAndBounds()
    {
        // With true the time must have three fields, and with false it must have two. Hours up to
        // 99 pass, minutes and seconds stop at 59, and a three-digit or empty leading field fails.
        assertTrue(MPEGUtils.TimeFormat("99:59:59", true));
        assertTrue(MPEGUtils.TimeFormat("12:30", false));
        assertFalse(MPEGUtils.TimeFormat("12:30", true));
        assertFalse(MPEGUtils.TimeFormat("01:60:00", true));
        assertFalse(MPEGUtils.TimeFormat("01:00:60", true));
        assertFalse(MPEGUtils.TimeFormat("100:00", false));
        assertFalse(MPEGUtils.TimeFormat(":30", false));
        assertFalse(MPEGUtils.TimeFormat("01:02:03", false));
    }
}
