/*
 * Event whose source is the NMSUser it concerns; getUser casts it back.
 */
package com.meltatra.im.server;

import java.util.EventObject;

public class UserLogEvent extends EventObject
{
    public UserLogEvent(NMSUser source)
    {
        super(source);
    }
    
    public NMSUser getUser()
    {
        return (NMSUser)source;
    }
}
