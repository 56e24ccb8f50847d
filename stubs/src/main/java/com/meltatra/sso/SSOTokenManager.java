package com.meltatra.sso;

import com.meltatra.am.sdk.Directory;
import com.sun.identity.authentication.internal.AuthPrincipal;

import java.math.BigInteger;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Stand-in for the sign-on SDK's SSOTokenManager: signs Directory users in, keeps their tokens
 * by token ID in memory, checks and refreshes them, and destroys them.
 */
public class SSOTokenManager {
    private static SSOTokenManager instance = new SSOTokenManager();

    private SecureRandom random = new SecureRandom();
    // token ID -> SSOToken
    private Hashtable tokens = new Hashtable();

    private SSOTokenManager() {
    }

    public static SSOTokenManager getInstance() {
        return instance;
    }

    /**
     * Signs in the user whose DN or uid is the principal's name.
     */
    public synchronized SSOToken createSSOToken(Principal principal, String password) throws SSOException {
        String dn = Directory.authenticate(principal.getName(), password);
        if (dn == null) {
            throw new SSOException("sign-in failed for " + principal.getName());
        }
        SSOToken token = new SSOToken(new BigInteger(128, random).toString(36), new AuthPrincipal(dn));
        tokens.put(token.getTokenID().toString(), token);
        return token;
    }

    /**
     * Returns the live token with this ID.
     */
    public synchronized SSOToken createSSOToken(String tokenId) throws SSOException {
        SSOToken token = (SSOToken) tokens.get(tokenId);
        if (token == null) {
            throw new SSOException("no token " + tokenId);
        }
        return token;
    }

    /**
     * False for a token that has ended; a token idle too long ends here.
     */
    public synchronized boolean isValidToken(SSOToken token) {
        // In this stub a token ends from idleness only when checked here; the real server also
        // ends idle sessions itself.
        if (token.valid && token.getIdleTime() >= token.getMaxIdleTime() * 60) {
            end(token, SSOTokenEvent.IDLE_TIMEOUT);
        }
        return token.valid;
    }

    /**
     * Restarts the token's idle time.
     */
    public synchronized void refreshSession(SSOToken token) throws SSOException {
        if (!isValidToken(token)) {
            throw new SSOException("token ended: " + token.getTokenID());
        }
        token.lastAccess = System.currentTimeMillis();
    }

    private void end(SSOToken token, int type) {
        tokens.remove(token.getTokenID().toString());
        token.end(type);
    }
}
