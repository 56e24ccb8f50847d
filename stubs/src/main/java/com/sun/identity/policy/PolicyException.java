package com.sun.identity.policy;

/**
 * Stand-in for the identity server's PolicyException: a policy or rule that is not there.
 */
public class PolicyException extends Exception {
    public PolicyException(String msg) {
        super(msg);
    }
}
