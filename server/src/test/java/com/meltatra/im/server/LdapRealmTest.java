/*
 * Runs NMS with the LDAP realm and the LDAP user property store against an UnboundID in-memory
 * directory on loopback. The directory is started first, so its listening port can go into the
 * server's settings. The tests log in with right and wrong passwords, search users and groups,
 * write settings, room subscriptions and presence access lists, then read the directory entries
 * directly to see what the server stored. Others check that repeated logins stay within the
 * directory's connection limit, and that bob's login brings his file store settings with it.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.AuthenticationException;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LDAP realm and the LDAP user store against an in-memory directory on
 * loopback: login, user search, group membership, and settings and rosters
 * kept in the users' entries.
 */
public class LdapRealmTest {

    static InMemoryDirectoryServer ldap;

    static NMS nms;

    @BeforeAll
    static void start() throws Exception {
        // directory runs before ldapSettings, which reads the port the directory chose.
        ldap = directory();
        nms = startServer("iim_server.realms=com.meltatra.im.server.LDAPRealm\n"
                + "iim.userprops.store=ldap\n" + ldapSettings());
    }

    @AfterAll
    static void end() {
        nms.stop();
        ldap.shutDown(true);
    }

    /**
     * o=example.com with the users alice and bob (passwords as their names)
     * and the group Staff holding alice; schema checks off, so the user
     * store's attributes can be written; 20 connections at a time.
     */
    static InMemoryDirectoryServer directory() throws Exception {
        InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=example.com");
        // The bind DN and password the server uses, as named in ldapSettings for both the
        // user/group bind and the identity admin.
        c.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the system choose a free port; getListenPort reads it back later.
        c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        c.setSchema(null);
        c.setMaxConnections(20);
        InMemoryDirectoryServer s = new InMemoryDirectoryServer(c);
        s.add("dn: o=example.com", "objectClass: organization", "o: example.com");
        s.add("dn: ou=People,o=example.com", "objectClass: organizationalUnit", "ou: People");
        s.add("dn: uid=alice,ou=People,o=example.com", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice Adams", "sn: Adams", "mail: alice@example.com", "userPassword: alice");
        s.add("dn: uid=bob,ou=People,o=example.com", "objectClass: inetOrgPerson", "uid: bob",
                "cn: Bob Brown", "sn: Brown", "userPassword: bob");
        s.add("dn: cn=Staff,o=example.com", "objectClass: groupOfUniqueNames", "cn: Staff",
                "uniqueMember: uid=alice,ou=People,o=example.com");
        // All entries are added before the listener accepts connections.
        s.startListening();
        return s;
    }

    static String ldapSettings() {
        // The two attribute names in iim_ldap.user.attributes are the ones the first test reads
        // back from alice's entry.
        return "iim_ldap.host=127.0.0.1:" + ldap.getListenPort() + "\niim_ldap.searchbase=o=example.com\n"
                + "iim_ldap.usergroupbinddn=cn=Directory Manager\niim_ldap.usergroupbindcred=secret\n"
                + "iim.identity.admindn=cn=Directory Manager\niim.identity.adminpassword=secret\n"
                + "iim_ldap.user.attributes=sunimuserproperties,sunimuserconferenceroster\n";
    }

    @Test
    public void directoryUsersGroupsSettingsAndRosters() throws Exception {
        // bob's password for alice must raise AuthenticationException; any other exception fails
        // the test.
        try {
            client("alice", "bob").login();
            fail("wrong password accepted");
        } catch (AuthenticationException expected) {
        }
        ConnectionFactory alice = client("alice", "alice");
        Config config = alice.login();
        // The display name is the entry's cn.
        assertEquals("Alice Adams", config.me.getDisplayName());

        // "Bob*" matches only bob's cn "Bob Brown"; his UID comes back with the domain added.
        iIMPrincipal[] found = alice.searchForiIMUsers(null, "Bob*", false).getPrincipals();
        assertEquals(1, found.length);
        assertEquals("bob@example.com", found[0].getUID());
        // The search for "Staff" is expected to return the group first. Membership follows its
        // uniqueMember, which names only alice.
        iIMPrincipal[] staff = alice.searchForiIMUsers(null, "Staff", false).getPrincipals();
        iIMGroup g = (iIMGroup) staff[0];
        assertTrue(alice.isMemberOf(config.me, g));
        assertFalse(alice.isMemberOf((iIMUser) found[0], g));

        Properties p = new Properties();
        p.put("color", "blue");
        alice.saveUserSettings(config.me, p, true);
        Room room = new Room("lunch", "example.com");
        alice.addRoom(room, false);
        alice.subscribe(room, config.me);
        alice.close();
        Entry entry = ldap.getEntry("uid=alice,ou=People,o=example.com");
        // Settings are stored as property text in sunimuserproperties; the room subscription is
        // stored in sunimuserconferenceroster under the room's full address.
        assertTrue(entry.getAttributeValue("sunimuserproperties").contains("color=blue"));
        assertTrue(entry.getAttributeValue("sunimuserconferenceroster").contains("lunch@example.com"));

        // A fresh login reads both back from the entry.
        alice = client("alice", "alice");
        config = alice.login();
        assertEquals("blue", alice.getUserSettings(config.me).getProperty("color"));
        assertEquals("lunch", config.rooms[0].getName());
        alice.close();
    }

    @Test
    public void presenceListKeepsNoOneItNoLongerNames() throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        iIMUser me = alice.login().me;
        BooleanAccessControlList acl = alice.getUserACL(null, me);
        // The list starts with default true. Adding bob then shows up as his address in the
        // entry's sunpresenceentityaccessdenied attribute.
        assertTrue(acl.getDefault());
        iIMUser bob = new iIMUser("bob", "example.com", "Bob Brown");
        acl.add(bob);
        alice.setUserACL(null, me, acl);
        String dn = "uid=alice,ou=People,o=example.com";
        assertEquals("bob@example.com", ldap.getEntry(dn).getAttributeValue("sunpresenceentityaccessdenied"));
        acl.remove(bob);
        alice.setUserACL(null, me, acl);
        // Removing bob must drop the attribute completely, not leave an empty value.
        assertNull(ldap.getEntry(dn).getAttribute("sunpresenceentityaccessdenied"));
        alice.close();
    }

    @Test
    public void loginsCloseTheirDirectoryConnections() throws Exception {
        // 25 logins exceed the directory's 20 connection limit, so the loop finishes only if each
        // login's directory connections are released.
        for (int i = 0; i < 25; i++) {
            ConnectionFactory alice = client("alice", "alice");
            alice.login();
            alice.close();
        }
    }

    /**
     * bob's first login with the LDAP store moves his settings from the
     * file store into his entry.
     */
    @Test
    public void firstLoginMovesFileSettings() throws Exception {
        // Writes color=green into user.properties in bob's file store directory; his login through
        // the LDAP store must then return that value.
        File dir = FileUserSettings.getUserRootDir(NMS.getRealm().getUser("bob").getiIMUser(), true);
        FileWriter w = new FileWriter(new File(dir, "user.properties"));
        w.write("color=green\n");
        w.close();
        ConnectionFactory bob = client("bob", "bob");
        Config config = bob.login();
        assertEquals("green", bob.getUserSettings(config.me).getProperty("color"));
        bob.close();
    }
}
