package com.sun.im.service;

/**
 * Thrown when the server refuses the login.
 */
public class AuthenticationException extends CollaborationException {
    static final long serialVersionUID = -4726108340315536522L;

    /**
     * Callers can catch this apart from other CollaborationExceptions to handle a refused login.
     */
    public AuthenticationException(String msg) {
        super(msg);
    }
}
