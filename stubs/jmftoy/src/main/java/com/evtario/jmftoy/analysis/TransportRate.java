/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;

/**
 * The rate of a whole transport stream, from its program clock references.
 */
public class TransportRate
{
    private static final double PCR_TICKS_PER_SECOND = 27e6;

    /**
     * @return the stream's bits per second between the first and the last PCR on the PID, or 0
     *         when the PID carries fewer than two
     */
    public static double getTransportRate(TransportPacketBag bag, int pid) throws IOException
    {
        long firstPacket = -1, firstPcr = -1, lastPacket = -1, lastPcr = -1;
        for (Numbered n : new TransportPacketList(bag, null))
        {
            long pcr = (PacketInterpreter.pid(n.packet) == pid) ? PacketInterpreter.pcr(n.packet) : -1;
            if (pcr < 0)
                continue;
            if (firstPcr < 0)
            {
                firstPacket = n.number;
                firstPcr = pcr;
            }
            lastPacket = n.number;
            lastPcr = pcr;
        }
        if (lastPcr <= firstPcr)
            return 0;
        return (lastPacket - firstPacket) * PacketInterpreter.PACKET_SIZE * 8 * PCR_TICKS_PER_SECOND / (lastPcr - firstPcr);
    }
}
