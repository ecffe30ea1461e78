/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;
import java.util.List;

/**
 * The rate of the video stream of a transport stream.
 */
public class MeasureVideoBitRate
{
    /**
     * Splits the file into equal parts and measures each: the video bytes of the part over its
     * frames, at the stream's frame rate.
     *
     * @return the video bits per second of each part
     */
    public static double[] sampleVideoBitRate(FileByteSequence bytes, int samples) throws IOException
    {
        MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(new TransportPacketBag(bytes));
        List<Numbered> packets = parser.getPackets();
        double fps = parser.getParams().fps;
        double[] rates = new double[samples];
        for (int s = 0; s < samples; s++)
        {
            long bits = 0;
            long frames = 0;
            for (Numbered n : packets.subList(s * packets.size() / samples, (s + 1) * packets.size() / samples))
            {
                byte[] p = n.packet;
                if (PacketInterpreter.pid(p) != parser.getVideoPID())
                    continue;
                if (PacketInterpreter.unitStart(p))
                    frames++;
                bits += 8L * (p.length - PacketInterpreter.elementaryOffset(p));
            }
            rates[s] = (frames > 0) ? bits * fps / frames : 0;
        }
        return rates;
    }
}
