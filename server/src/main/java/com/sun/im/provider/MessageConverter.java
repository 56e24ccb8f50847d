package com.sun.im.provider;

import com.sun.im.service.MessagePart;

/**
 * Rewrites the parts of each message the server relays (for example turns
 * documents into text).
 */
public abstract class MessageConverter {

    /**
     * Changes part in place; there is no return value to hand back a new part.
     */
    public abstract void convert(MessagePart part) throws Exception;
}
