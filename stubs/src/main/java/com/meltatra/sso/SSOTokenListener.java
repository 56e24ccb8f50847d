package com.meltatra.sso;

/**
 * Stand-in for the sign-on SDK's SSOTokenListener: told when a token ends.
 */
public interface SSOTokenListener {

    void ssoTokenChanged(SSOTokenEvent event);
}
