package com.sun.im.service;

/**
 * A logged-in session obtained from a CollaborationSessionFactory.
 */
public interface CollaborationSession {
    /**
     * A failed logout reaches the caller as a CollaborationException.
     */
    void logout() throws CollaborationException;
}
