/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;

import java.io.IOException;
import java.util.List;

/**
 * Parsers for the video stream of a transport stream, and the timing read from its time stamps.
 */
public class MPEGFrameFactory
{
    /** The frame rate and length of a video stream. */
    public static class InterpolationParams
    {
        private static final double TOLERANCE = 0.01;

        /** Frames per second, from the spread of the frames' presentation time stamps. */
        public double fps;
        private final double lengthInSeconds;

        InterpolationParams(long frames, long firstPts, long lastPts)
        {
            fps = (frames > 1 && lastPts > firstPts) ? 90000.0 * (frames - 1) / (lastPts - firstPts) : 0;
            lengthInSeconds = (fps > 0) ? frames / fps : 0;
        }

        /** True for the NTSC rates of 29.97 and 59.94 frames per second. */
        public boolean isDropFrame()
        {
            return Math.abs(fps - 30000.0 / 1001) < TOLERANCE || Math.abs(fps - 60000.0 / 1001) < TOLERANCE;
        }

        public double getLengthInSeconds()
        {
            return lengthInSeconds;
        }
    }

    /** Reads one video stream; each of its PES packets holds one frame. */
    public static class Parser
    {
        private final List<Numbered> packets;
        private final int videoPid;
        private final int streamType;
        private InterpolationParams params;

        Parser(List<Numbered> packets, int videoPid, int streamType)
        {
            this.packets = packets;
            this.videoPid = videoPid;
            this.streamType = streamType;
        }

        public int getVideoPID()
        {
            return videoPid;
        }

        /** Every packet of the transport stream. */
        public List<Numbered> getPackets()
        {
            return packets;
        }

        private boolean startsFrame(byte[] p)
        {
            return PacketInterpreter.pid(p) == videoPid && PacketInterpreter.unitStart(p);
        }

        public InterpolationParams getParams()
        {
            if (params == null)
            {
                long frames = 0;
                long first = Long.MAX_VALUE;
                long last = Long.MIN_VALUE;
                for (Numbered n : packets)
                {
                    long pts = (PacketInterpreter.pid(n.packet) == videoPid) ? PacketInterpreter.pts(n.packet) : -1;
                    if (pts >= 0)
                    {
                        frames++;
                        first = Math.min(first, pts);
                        last = Math.max(last, pts);
                    }
                }
                params = new InterpolationParams(frames, first, last);
            }
            return params;
        }

        /**
         * @return the number of the packet where the given frame, counted in stream order, begins
         */
        public long vpiFor(long frame) throws IOException
        {
            long seen = 0;
            for (Numbered n : packets)
            {
                if (startsFrame(n.packet) && seen++ == frame)
                    return n.number;
            }
            throw new IOException("The video stream has no frame " + frame + ".");
        }

        /**
         * @return the group of pictures that begins at the packet, of the class of the stream's coding
         */
        public GOP parse(long vpi) throws IOException
        {
            if (vpi < 0 || vpi >= packets.size() || !startsFrame(packets.get((int) vpi).packet))
                throw new IOException("No video frame begins at packet " + vpi + ".");
            switch (streamType)
            {
                case 0x01:
                case 0x02:
                    return new MPEG2GOP(vpi);
                case 0x1B:
                    return new H264GOP(vpi);
                default:
                    return new GOP(vpi);
            }
        }
    }
}
