/*
 * An exception that passes only its message up to CollaborationException.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

public class NetIOException extends CollaborationException {

    public NetIOException(String msg) {
        super(msg);
    }
}
