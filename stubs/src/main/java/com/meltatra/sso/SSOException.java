package com.meltatra.sso;

/**
 * Stand-in for the sign-on SDK's SSOException: a sign-in or token that failed.
 */
public class SSOException extends Exception {
    public SSOException(String msg) {
        super(msg);
    }
}
