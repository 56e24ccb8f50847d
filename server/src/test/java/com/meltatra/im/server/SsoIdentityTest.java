/*
 * Checks single sign-on against an in-memory identity directory. start() adds two users whose
 * alert-sending attribute is deny and allow. It then starts NMS with IdentityRealm, the SSO
 * provider and the identity policy store. Each test signs a user on through SSOTokenManager and
 * passes the token ID as the login password. The idle tests backdate a token's private lastAccess
 * field by reflection.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meltatra.am.sdk.Directory;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.internal.AuthPrincipal;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Single sign-on through the identity server stand-in: users of its
 * directory log in to IdentityRealm with a session token, a session idle too
 * long is refused, and in identity mode IMPolicy decides by the users'
 * attributes.
 */
public class SsoIdentityTest {

    static NMS nms;

    @BeforeAll
    static void start() throws Exception {
        // The users must be in Directory before startServer; carol may not send alerts, dave may.
        user("carol", "deny");
        user("dave", "allow");
        nms = startServer("iim_server.realms=com.meltatra.im.server.IdentityRealm\n"
                + "iim_server.usesso=1\niim_server.ssoprovider=com.meltatra.im.server.DSAMESSOProvider\n"
                + "iim.policy.store=identity\niim_ldap.searchbase=o=example.com\n");
    }

    @AfterAll
    static void end() {
        nms.stop();
    }

    /**
     * The DN sits under ou=People,o=example.com, inside the configured search base; the password
     * equals uid, and cn is the upper-cased uid that the display-name check expects.
     */
    static void user(String uid, String alerts) {
        Hashtable a = new Hashtable();
        a.put("uid", uid);
        a.put("cn", uid.toUpperCase());
        a.put("sunIMAllowAlertsSend", alerts);
        Directory.addUser("uid=" + uid + ",ou=People,o=example.com", uid, a);
    }

    static SSOToken signOn(String uid) throws Exception {
        return SSOTokenManager.getInstance().createSSOToken(new AuthPrincipal(uid), uid);
    }

    @Test
    public void tokenLoginAndIdleSession() throws Exception {
        SSOToken token = signOn("carol");
        ConnectionFactory carol = client("carol", token.getTokenID().toString());
        Config config = carol.login();
        assertEquals("CAROL", config.me.getDisplayName());
        // This first call succeeds while the session is fresh.
        carol.getUserSettings(config.me);

        // the session has been idle for 31 minutes
        Field f = SSOToken.class.getDeclaredField("lastAccess");
        f.setAccessible(true);
        // 31 minutes is 1,860,000 ms; the L suffix keeps the product in long arithmetic.
        f.setLong(token, System.currentTimeMillis() - 31 * 60 * 1000L);
        try {
            carol.getUserSettings(config.me);
            fail("expired session accepted");
        } catch (CollaborationException e) {
            // The server must refuse with exactly "Session expired".
            assertEquals("Session expired", e.getMessage());
        }
        // Waits up to 5 seconds, 50 polls of 100 ms, for the server to drop carol's connection.
        for (int i = 0; i < 50 && carol.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(carol.isConnected());
    }

    @Test
    public void anotherUsersTokenLeavesTheSessionAlone() throws Exception {
        ConnectionFactory carol = client("carol", signOn("carol").getTokenID().toString());
        Config config = carol.login();
        SSOToken daves = signOn("dave");
        try {
            // A new login as carol with dave's token must fail authentication without touching
            // carol's open session.
            client("carol", daves.getTokenID().toString()).login();
            fail("dave's token accepted for carol");
        } catch (AuthenticationException expected) {
        }
        // dave's session has been idle for 31 minutes; carol's is still hers
        Field f = SSOToken.class.getDeclaredField("lastAccess");
        f.setAccessible(true);
        // Backdating dave's token must not affect carol; the next call succeeds only if her own
        // session is checked.
        f.setLong(daves, System.currentTimeMillis() - 31 * 60 * 1000L);
        carol.getUserSettings(config.me);
        carol.close();
    }

    @Test
    public void identityPolicyFollowsUserAttributes() throws Exception {
        ConnectionFactory carol = client("carol", signOn("carol").getTokenID().toString());
        carol.login();
        // The policy follows sunIMAllowAlertsSend: deny gives false for carol, allow gives true
        // for dave.
        assertFalse(carol.checkSendAlertsACL("example.com"));
        carol.close();
        ConnectionFactory dave = client("dave", signOn("dave").getTokenID().toString());
        dave.login();
        assertTrue(dave.checkSendAlertsACL("example.com"));
        dave.close();
    }
}
