/*
 * Finds a code page by running an external program and reading the first number it prints, and
 * re-encodes text and bytes into a named encoding. All methods are static; they share only the
 * NUMBER pattern.
 */
package com.sysavio.ves.util;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Code page and encoding helpers for the files and commands handed to the editing program.
 */
public class UnicodeUtil
{
    /**
     * Matches the first run of decimal digits, so any words printed around the number are ignored.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private UnicodeUtil()
    {
    }

    /**
     * Runs the configured code-page program and returns the number that it prints.
     *
     * @param exePath the program's path; empty when no code page is to be used
     * @return the code page, or 0 when the path is empty or the program does not run
     */
    public static int getCodePage(String exePath)
    {
        // A null, empty or blank path returns 0 before any process is started.
        if (exePath == null || exePath.trim().length() == 0)
            return 0;
        try
        {
            // Merging stderr into stdout means one read drains all output, so the child cannot
            // block on a full error pipe.
            Process process = new ProcessBuilder(exePath.trim()).redirectErrorStream(true).start();
            String output;
            try (InputStream in = process.getInputStream())
            {
                // Reads until the program closes its output, decoding with the platform default
                // charset, before waiting for it to exit.
                output = new String(in.readAllBytes());
            }
            process.waitFor();
            Matcher matcher = NUMBER.matcher(output);
            // For output such as "Active code page: 850" the first match gives 850. Output with no
            // digits gives 0, and the exit code is not checked.
            return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
        }
        catch (Exception e)
        {
            // Any failure, such as a missing program, an interrupted wait or a digit run too long
            // for an int, gives 0, as when no path is set.
            return 0;
        }
    }

    /**
     * Writes the text to the stream in the given encoding.
     */
    public static void writeUnicode(PrintStream out, String text, String encoding) throws UnsupportedEncodingException
    {
        byte[] bytes = text.getBytes(encoding);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Turns bytes of the platform encoding into the given encoding.
     */
    public static byte[] convert(byte[] bytes, String encoding) throws UnsupportedEncodingException
    {
        // Decodes with the platform default charset first, so the result is only right when the
        // bytes really use that charset.
        return new String(bytes).getBytes(encoding);
    }
}
