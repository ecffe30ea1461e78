/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.seeker;

/**
 * A group of pictures of a video stream whose coding is not otherwise known.
 */
public class GOP
{
    /** The number of the packet where the group begins. */
    public final long vpi;

    public GOP(long vpi)
    {
        this.vpi = vpi;
    }
}
