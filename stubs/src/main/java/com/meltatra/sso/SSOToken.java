package com.meltatra.sso;

import java.security.Principal;
import java.util.Vector;

/**
 * Stand-in for the sign-on SDK's SSOToken: a signed-in session of a Directory user, held by
 * SSOTokenManager. It ends when destroyed or when found idle longer than its maximum idle
 * time, and then tells its listeners.
 */
public class SSOToken {
    private SSOTokenID id;
    private Principal principal;
    long lastAccess = System.currentTimeMillis();
    /**
     * Fixed at 30 minutes in this stub; the real token takes its idle limit from the server's
     * session settings.
     */
    private long maxIdleMinutes = 30;
    boolean valid = true;
    private Vector listeners = new Vector();

    SSOToken(String id, Principal principal) {
        this.id = new SSOTokenID(id);
        this.principal = principal;
    }

    public SSOTokenID getTokenID() {
        return id;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void addSSOTokenListener(SSOTokenListener listener) {
        listeners.add(listener);
    }

    /**
     * Seconds since the token was made or last refreshed.
     */
    public long getIdleTime() {
        return (System.currentTimeMillis() - lastAccess) / 1000;
    }

    /**
     * Minutes the token may stay idle.
     */
    public long getMaxIdleTime() {
        return maxIdleMinutes;
    }

    void end(int type) {
        valid = false;
        SSOTokenEvent event = new SSOTokenEvent(this, type);
        for (int i = 0; i < listeners.size(); i++) {
            ((SSOTokenListener) listeners.get(i)).ssoTokenChanged(event);
        }
    }
}
