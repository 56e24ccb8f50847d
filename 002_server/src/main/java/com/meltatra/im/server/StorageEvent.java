package com.meltatra.im.server;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;

import java.util.EventObject;

/**
 * The source is the Storage that fired the event.
 */
public class StorageEvent extends EventObject
{
    public Message m;

    public StorageEvent(Object source, Message m)
    {
        super(source);
        this.m = m;
    }

    public Message getMessage()
    {
        return m;
    }
    
    /**
     * The cast fails when the source is a Storage, which is what Storage passes as the source.
     */
    public Destination getDestination ()
    {
        return (Destination) source;
    }
}
