package com.meltatra.sso;

/**
 * Stand-in for the sign-on SDK's SSOTokenEvent: a token that ended, and why.
 */
public class SSOTokenEvent {
    /** The token was idle longer than its maximum idle time. */
    public static final int IDLE_TIMEOUT = 1;

    private SSOToken token;
    private int type;

    SSOTokenEvent(SSOToken token, int type) {
        this.token = token;
        this.type = type;
    }

    public SSOToken getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
