/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.analysis.BitRateScanner.PIDRateInfo;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the rates of the audio streams of a transport stream from their frame headers.
 */
public class AC3Bitrate
{
    /** AC-3 rates in kbit/s, by frmsizecod / 2. */
    private static final int[] KBPS = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
    private static final int STREAM_TYPE_AC3 = 0x81;
    private static final int STREAM_TYPE_MPEG1_AUDIO = 0x03;
    private static final int STREAM_TYPE_MPEG2_AUDIO = 0x04;
    /** How many bytes of a stream are searched for a frame header. */
    private static final int HEADER_SEARCH = 8192;

    /**
     * @return one entry per AC-3 or MPEG audio stream of the PMT whose frame header is found, by PID
     */
    public static Map<Integer, PIDRateInfo> getAllBitRates(List<Numbered> packets)
    {
        Map<Integer, PIDRateInfo> rates = new LinkedHashMap<Integer, PIDRateInfo>();
        for (Map.Entry<Integer, Integer> stream : PacketInterpreter.streamTypes(packets).entrySet())
        {
            int type = stream.getValue();
            boolean ac3 = (type == STREAM_TYPE_AC3);
            if (!ac3 && type != STREAM_TYPE_MPEG1_AUDIO && type != STREAM_TYPE_MPEG2_AUDIO)
                continue;
            byte[] bytes = BitRateScanner.elementaryBytes(packets, stream.getKey(), HEADER_SEARCH);
            int kbps = ac3 ? rate(bytes) : MPEGAudioBitrate.rate(bytes);
            if (kbps > 0)
                rates.put(stream.getKey(), new PIDRateInfo(stream.getKey(), kbps, ac3 ? AC3Bitrate.class : MPEGAudioBitrate.class));
        }
        return rates;
    }

    /**
     * @return the rate in kbit/s of the first AC-3 sync frame in the bytes, or 0 when there is none
     */
    static int rate(byte[] bytes)
    {
        for (int i = 0; i + 4 < bytes.length; i++)
        {
            int frameSizeCode = bytes[i + 4] & 0x3F;
            if (bytes[i] == 0x0B && bytes[i + 1] == 0x77 && frameSizeCode / 2 < KBPS.length)
                return KBPS[frameSizeCode / 2];
        }
        return 0;
    }
}
