/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.seeker;

/**
 * A group of pictures of an MPEG-1 or MPEG-2 video stream.
 */
public class MPEG2GOP extends GOP
{
    public MPEG2GOP(long vpi)
    {
        super(vpi);
    }
}
