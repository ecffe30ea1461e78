/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.analysis;

/**
 * Reads the rate of an MPEG audio stream (layers I to III) from its frame header.
 */
public class MPEGAudioBitrate
{
    /** Rates in kbit/s by bit-rate index 1 to 14. */
    private static final int[][] KBPS = {
        {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
        {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
        {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
        {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2 and 2.5 layer I
        {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // MPEG-2 and 2.5 layers II, III

    /**
     * @return the rate in kbit/s of the first valid frame header in the bytes, or 0 when there is none
     */
    static int rate(byte[] bytes)
    {
        for (int i = 0; i + 2 < bytes.length; i++)
        {
            int b1 = bytes[i + 1] & 0xFF;
            int b2 = bytes[i + 2] & 0xFF;
            int version = (b1 >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            int layer = (b1 >> 1) & 3;   // 3: layer I, 2: layer II, 1: layer III
            int index = b2 >> 4;
            if ((bytes[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || layer == 0
                    || index == 0 || index == 15 || ((b2 >> 2) & 3) == 3)
                continue;
            int row = (version == 3) ? 3 - layer : (layer == 3 ? 3 : 4);
            return KBPS[row][index - 1];
        }
        return 0;
    }
}
