/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.pi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the fields of 188-byte MPEG transport stream packets, and the PAT and PMT that they carry.
 */
public final class PacketInterpreter
{
    public static final int PACKET_SIZE = 188;
    public static final int SYNC_BYTE = 0x47;

    /** One packet and its number in the file. */
    public static final class Numbered
    {
        public final long number;
        public final byte[] packet;

        public Numbered(long number, byte[] packet)
        {
            this.number = number;
            this.packet = packet;
        }
    }

    private PacketInterpreter()
    {
    }

    /** The 16-bit field at the index, with the mask applied to its first byte. */
    private static int field(byte[] p, int index, int mask)
    {
        return ((p[index] & mask) << 8) | (p[index + 1] & 0xFF);
    }

    public static int pid(byte[] p)
    {
        return field(p, 1, 0x1F);
    }

    public static boolean unitStart(byte[] p)
    {
        return (p[1] & 0x40) != 0;
    }

    private static boolean hasAdaptationField(byte[] p)
    {
        return (p[3] & 0x20) != 0;
    }

    /** Where the payload begins, or PACKET_SIZE when the packet has none. */
    public static int payloadOffset(byte[] p)
    {
        if ((p[3] & 0x10) == 0)
            return PACKET_SIZE;
        return Math.min(hasAdaptationField(p) ? 5 + (p[4] & 0xFF) : 4, PACKET_SIZE);
    }

    /** The program clock reference in 27 MHz ticks, or -1 when the packet carries none. */
    public static long pcr(byte[] p)
    {
        if (!hasAdaptationField(p) || (p[4] & 0xFF) < 7 || (p[5] & 0x10) == 0)
            return -1;
        long base = ((p[6] & 0xFFL) << 25) | ((p[7] & 0xFFL) << 17) | ((p[8] & 0xFFL) << 9) | ((p[9] & 0xFFL) << 1) | ((p[10] & 0xFF) >> 7);
        return base * 300 + field(p, 10, 0x01);
    }

    private static boolean startsPES(byte[] p, int offset)
    {
        return unitStart(p) && offset + 9 <= PACKET_SIZE && p[offset] == 0 && p[offset + 1] == 0 && p[offset + 2] == 1;
    }

    /** The presentation time stamp, in 90 kHz ticks, of the PES that starts in the packet, or -1. */
    public static long pts(byte[] p)
    {
        int o = payloadOffset(p);
        if (!startsPES(p, o) || o + 14 > PACKET_SIZE || (p[o + 7] & 0x80) == 0)
            return -1;
        return ((p[o + 9] & 0x0EL) << 29) | ((p[o + 10] & 0xFFL) << 22) | ((p[o + 11] & 0xFEL) << 14)
                | ((p[o + 12] & 0xFFL) << 7) | ((p[o + 13] & 0xFF) >> 1);
    }

    /** Where the elementary stream bytes begin: past the PES header in a packet that starts one. */
    public static int elementaryOffset(byte[] p)
    {
        int o = payloadOffset(p);
        return startsPES(p, o) ? Math.min(o + 9 + (p[o + 8] & 0xFF), PACKET_SIZE) : o;
    }

    /**
     * The streams of the first program: PID to stream type, in the order of its PMT. Empty when
     * the packets hold no PAT and PMT.
     */
    public static Map<Integer, Integer> streamTypes(Iterable<Numbered> packets)
    {
        Map<Integer, Integer> types = new LinkedHashMap<Integer, Integer>();
        int pmtPid = -1;
        for (Numbered n : packets)
        {
            byte[] p = n.packet;
            int s = payloadOffset(p);
            if (!unitStart(p) || s >= PACKET_SIZE)
                continue;
            s += 1 + (p[s] & 0xFF); // pointer field
            if (s + 12 > PACKET_SIZE)
                continue;
            int end = Math.min(s + 3 + field(p, s + 1, 0x0F) - 4, PACKET_SIZE); // CRC left out
            if (pid(p) == 0 && p[s] == 0x00)
            {
                for (int i = s + 8; i + 4 <= end && pmtPid < 0; i += 4)
                    if (field(p, i, 0xFF) != 0)
                        pmtPid = field(p, i + 2, 0x1F);
            }
            else if (pid(p) == pmtPid && p[s] == 0x02)
            {
                for (int i = s + 12 + field(p, s + 10, 0x0F); i + 5 <= end; i += 5 + field(p, i + 3, 0x0F))
                    types.put(field(p, i + 1, 0x1F), p[i] & 0xFF);
                return types;
            }
        }
        return types;
    }
}
