/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The bit rate of an audio stream, and the reading of a stream's first bytes that finds it.
 */
public class BitRateScanner
{
    /** An audio stream: its PID, its rate in kbit/s and the class that recognised its coding. */
    public static class PIDRateInfo
    {
        public int pid;
        public int bitRateKHz;
        @SuppressWarnings("rawtypes")
        public Class cls;

        public PIDRateInfo(int pid, int bitRateKHz, Class<?> cls)
        {
            this.pid = pid;
            this.bitRateKHz = bitRateKHz;
            this.cls = cls;
        }
    }

    /**
     * @return up to max elementary stream bytes of the PID, from its first PES packet on
     */
    static byte[] elementaryBytes(List<Numbered> packets, int pid, int max)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Numbered n : packets)
        {
            byte[] p = n.packet;
            if (PacketInterpreter.pid(p) != pid || (bytes.size() == 0 && !PacketInterpreter.unitStart(p)))
                continue;
            int offset = PacketInterpreter.elementaryOffset(p);
            bytes.write(p, offset, p.length - offset);
            if (bytes.size() >= max)
                break;
        }
        return bytes.toByteArray();
    }
}
