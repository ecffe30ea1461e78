/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file by absolute offset through a window of its own, so that several sequences can
 * share one RandomAccessFile. The file belongs to the caller, who closes it.
 */
public class FileByteSequence
{
    private static final int WINDOW_SIZE = 64 * 1024;

    private final RandomAccessFile file;
    private final byte[] window = new byte[WINDOW_SIZE];
    private long windowStart = 0;
    private int windowLength = 0;

    /**
     * @param file the file to read
     * @param origin the file's name or the sequence that this one was made from; not needed here
     */
    public FileByteSequence(RandomAccessFile file, Object origin)
    {
        this.file = file;
    }

    public long length() throws IOException
    {
        return file.length();
    }

    /**
     * Fills the array with the bytes that start at the offset.
     */
    public synchronized void read(long offset, byte[] into) throws IOException
    {
        if (offset < windowStart || offset + into.length > windowStart + windowLength)
        {
            windowStart = offset;
            windowLength = (int) Math.max(0, Math.min(WINDOW_SIZE, file.length() - offset));
            file.seek(offset);
            file.readFully(window, 0, windowLength);
        }
        if (into.length > windowLength)
            throw new EOFException("No " + into.length + " bytes at offset " + offset + ".");
        System.arraycopy(window, (int) (offset - windowStart), into, 0, into.length);
    }

    /**
     * Drops the window; the file itself stays open.
     */
    public synchronized void close()
    {
        windowLength = 0;
    }
}
