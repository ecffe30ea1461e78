/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;

import java.nio.charset.StandardCharsets;

/**
 * Properties of a video stream found in its bytes.
 */
public class BasicVideoCharacteristics
{
    /** The identifier of ATSC caption data, in MPEG-2 user data and in H.264 SEI messages. */
    private static final byte[] CAPTION_TAG = "GA94".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return true when the video stream carries ATSC closed caption data
     */
    public static boolean hasClosedCaptioning(MPEGFrameFactory.Parser parser)
    {
        int matched = 0;
        for (Numbered n : parser.getPackets())
        {
            byte[] p = n.packet;
            if (PacketInterpreter.pid(p) != parser.getVideoPID())
                continue;
            for (int i = PacketInterpreter.payloadOffset(p); i < p.length; i++)
            {
                matched = (p[i] == CAPTION_TAG[matched]) ? matched + 1 : (p[i] == CAPTION_TAG[0] ? 1 : 0);
                if (matched == CAPTION_TAG.length)
                    return true;
            }
        }
        return false;
    }
}
