/*
 * Stand-in for the MPEG analysis library com.evtario.jmftoy, which no package registry serves.
 * Only the members that the video edit service calls; every figure is read from the file's bytes.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Every packet of a transport stream as a list, each read from the file when it is asked for.
 */
public class TransportPacketList extends AbstractList<PacketInterpreter.Numbered> implements RandomAccess
{
    private final TransportPacketBag bag;

    /**
     * @param bag the packets to list, or null to take them from the bytes
     * @param bytes the transport stream, used when no bag is given
     */
    public TransportPacketList(TransportPacketBag bag, FileByteSequence bytes) throws IOException
    {
        this.bag = (bag != null) ? bag : new TransportPacketBag(bytes);
    }

    @Override
    public PacketInterpreter.Numbered get(int index)
    {
        try
        {
            return new PacketInterpreter.Numbered(index, bag.packet(index));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int size()
    {
        return (int) bag.size();
    }
}
