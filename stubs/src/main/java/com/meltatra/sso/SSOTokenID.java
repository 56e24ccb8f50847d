package com.meltatra.sso;

/**
 * Stand-in for the sign-on SDK's SSOTokenID: the string that names a token.
 */
public class SSOTokenID {
    private String id;

    SSOTokenID(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
