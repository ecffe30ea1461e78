/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.FileByteSequence;

import java.io.IOException;
import java.io.RandomAccessFile;

import static com.evtario.jmftoy.pi.PacketInterpreter.PACKET_SIZE;
import static com.evtario.jmftoy.pi.PacketInterpreter.SYNC_BYTE;

/**
 * The 188-byte packets of an MPEG transport stream file.
 */
public class TransportPacketBag
{
    /** How many packets at the start of a file must begin with the sync byte. */
    private static final int PACKETS_CHECKED = 8;

    private final FileByteSequence bytes;
    private final long size;

    public TransportPacketBag(FileByteSequence bytes) throws IOException
    {
        if (!isTransportStream(bytes))
            throw new IOException("Not an MPEG transport stream.");
        this.bytes = bytes;
        this.size = bytes.length() / PACKET_SIZE;
    }

    /**
     * True when the file's first packets each begin with the sync byte, 188 bytes apart.
     */
    public static boolean probablyMPEGTransportStream(RandomAccessFile file, Object origin) throws IOException
    {
        return isTransportStream(new FileByteSequence(file, origin));
    }

    private static boolean isTransportStream(FileByteSequence bytes) throws IOException
    {
        long packets = Math.min(bytes.length() / PACKET_SIZE, PACKETS_CHECKED);
        byte[] first = new byte[1];
        for (long i = 0; i < packets; i++)
        {
            bytes.read(i * PACKET_SIZE, first);
            if ((first[0] & 0xFF) != SYNC_BYTE)
                return false;
        }
        return packets > 0;
    }

    public long size()
    {
        return size;
    }

    public byte[] packet(long number) throws IOException
    {
        byte[] packet = new byte[PACKET_SIZE];
        bytes.read(number * PACKET_SIZE, packet);
        return packet;
    }
}
