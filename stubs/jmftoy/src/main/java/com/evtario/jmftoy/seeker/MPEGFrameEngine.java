/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Chooses the parser for the video stream of a transport stream.
 */
public class MPEGFrameEngine
{
    /** MPEG-1, MPEG-2, MPEG-4 part 2, H.264 and HEVC video. */
    private static final List<Integer> VIDEO_STREAM_TYPES = List.of(0x01, 0x02, 0x10, 0x1B, 0x24);

    /**
     * @return a parser for the first video stream of the PMT
     * @throws IOException when the stream has no video
     */
    public static MPEGFrameFactory.Parser magicallyChooseParser(TransportPacketBag bag) throws IOException
    {
        List<PacketInterpreter.Numbered> packets = new TransportPacketList(bag, null);
        for (Map.Entry<Integer, Integer> stream : PacketInterpreter.streamTypes(packets).entrySet())
        {
            if (VIDEO_STREAM_TYPES.contains(stream.getValue()))
                return new MPEGFrameFactory.Parser(packets, stream.getKey(), stream.getValue());
        }
        throw new IOException("The transport stream has no video stream.");
    }
}
