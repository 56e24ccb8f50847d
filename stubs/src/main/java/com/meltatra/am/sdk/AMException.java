package com.meltatra.am.sdk;

/**
 * Stand-in for the access-manager SDK's AMException: a directory lookup or change that failed.
 * SSO looks this class up by name to tell whether the SDK is present.
 */
public class AMException extends Exception {
    public AMException(String msg) {
        super(msg);
    }
}
