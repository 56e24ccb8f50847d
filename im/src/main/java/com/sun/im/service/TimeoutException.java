package com.sun.im.service;

/**
 * Thrown when a request gets no reply in time.
 */
public class TimeoutException extends CollaborationException {
    static final long serialVersionUID = 6410297283350175894L;

    /**
     * Code catching CollaborationException also catches timeouts.
     */
    public TimeoutException(String msg) {
        super(msg);
    }
}
