/*
 * Loads a CombinerProfile from a copy of the shipped default.profile with a few values edited, and
 * checks how the input list and the directories are read and that loading leaves no file open. A
 * profile that does not exist on disk must fail with an OperationException.
 */
package com.sysavio.ves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How a combiner profile file is read.
 */
public class CombinerProfileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void directoriesLoseOneTrailingDelimiterAndListsEndAtTheFirstGap() throws Exception
    {
        File shipped = new File(new CombinerServiceProperties().templateProfileDirectory, "default.profile");
        // Pads inputFile1 with spaces, adds b.mpg and then inputFile4 with no inputFile3, and
        // gives the directories trailing delimiters. The Java literal puts C:\\images\\ into the
        // file.
        String text = new String(Files.readAllBytes(shipped.toPath()), StandardCharsets.UTF_8)
                .replace("inputFile1=", "inputFile1=  a.mpg  ").replace("inputFile2=", "inputFile2=b.mpg\ninputFile4=d.mpg")
                .replace("movieDirectory=", "movieDirectory=/data/movies/").replace("targetDirectory=", "targetDirectory=/data/out//")
                .replace("imageDirectory=", "imageDirectory=C:\\\\images\\\\");
        File profileFile = folder.newFile("test.profile");
        Files.write(profileFile.toPath(), text.getBytes(StandardCharsets.UTF_8));

        // Counts open descriptors before the constructor and reloadProfile both read the file; an
        // equal count afterwards shows that both reads closed it.
        int openFiles = openFiles();
        CombinerProfile profile = new CombinerProfile(profileFile.getPath(), true);
        profile.reloadProfile();
        // Spaces around a.mpg are trimmed, and the list stops at the missing inputFile3, so d.mpg
        // is dropped.
        assertEquals(Arrays.asList("a.mpg", "b.mpg"), profile.inputFiles);
        assertEquals(openFiles, openFiles());
        // /data/movies/ and /data/out// each lose exactly one trailing slash, while
        // overlayDirectory, left empty, stays empty.
        assertEquals("/data/movies", profile.movieDirectory);
        assertEquals("/data/out/", profile.targetDirectory);
        assertEquals("C:\\images\\", profile.imageDirectory);
        assertEquals("", profile.overlayDirectory);
        // With the second argument false, imageDirectory comes back as C:\images, without the
        // trailing backslash that the true case keeps.
        assertEquals("C:\\images", new CombinerProfile(profileFile.getPath(), false).imageDirectory);
    }

    /** The files that this process holds open. */
    static int openFiles()
    {
        // Counts the entries of /proc/self/fd, which exists on Linux; listing it opens one
        // descriptor each time, so the two counts stay comparable.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void aMissingProfileIsAnOperationException()
    {
        try
        {
            new CombinerProfile(new File(folder.getRoot(), "none.profile").getPath(), true);
            fail("a missing profile was loaded");
        }
        catch (OperationException e)
        {
            // The message is fixed text and does not name the missing path.
            assertEquals("Cannot load combiner profile.", e.getMessage());
        }
    }
}
