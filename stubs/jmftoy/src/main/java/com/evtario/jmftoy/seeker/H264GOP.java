/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.seeker;

/**
 * A group of pictures of an H.264 video stream.
 */
public class H264GOP extends GOP
{
    public H264GOP(long vpi)
    {
        super(vpi);
    }
}
