package com.sun.im.service;

/**
 * Base checked exception of the collaboration service API.
 */
public class CollaborationException extends Exception {
    static final long serialVersionUID = 2838310652981093301L;

    /**
     * Carries only a message; this constructor chains no cause.
     */
    public CollaborationException(String msg) {
        super(msg);
    }
}
