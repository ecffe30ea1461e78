/*
 * Points logFname into a folder that does not exist; the test passes when logStackTrace and err
 * both return normally.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.util.Util;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debug log when its log files are configured but cannot be opened.
 */
public class N2BBDebugTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logFilesThatCannotBeOpenedLeaveTheStandardStreams()
    {
        Util.getInstance().getProperties().setProperty("logFname", new File(folder.getRoot(), "missing/debug").getPath());
        try
        {
            N2BBDebug.logStackTrace(new Exception("logged"));
            N2BBDebug.err(0, "logged");
        }
        finally
        {
            // The property is removed in finally so that later tests in the same JVM don't inherit
            // the path that cannot be opened.
            Util.getInstance().getProperties().remove("logFname");
        }
    }
}
