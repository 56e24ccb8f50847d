/*
 * Event passed to StorageListeners with the added or deleted Message; its source must be the
 * Storage that fired it.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;

import java.util.EventObject;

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
     * The topic of the Storage that fired the event.
     */
    public Destination getDestination ()
    {
        return (Destination) ((Storage) source).getTopic();
    }
}
