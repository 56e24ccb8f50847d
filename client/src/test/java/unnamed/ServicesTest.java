/*
 * Each test runs against a fresh Config and a stub Server installed as AppConfig.environment and
 * AppConfig.session, so the client's static services see a logged-in user without a network. The
 * stub counts its principal lookups, which lets the tests tell a server query from a cache hit.
 * ClientEnv.cleanup after each test clears what the services kept.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client's services: emoticons in chat lines, principals looked up once, the access rules
 * and the help pages' URLs.
 */
class ServicesTest {

    Config config;
    Server server;

    /** Answers the principal lookups as the server would, counting them. */
    static class Server extends ConnectionFactory {
        /**
         * Rises once per call to either lookup method, not once per UID asked.
         */
        int lookups;
        iIMUser me;

        Server(iIMUser me) {
            super(new Properties());
            this.me = me;
        }

        /**
         * The result matches uids in length; only UIDs starting with "bob@", in any case, are
         * found, and the rest stay null, e.g. {"BOB@x", "nobody@x"} gives {Bob Smith, null}.
         */
        public iIMPrincipal[] getPrincipalsFromUIDs(String[] uids) {
            lookups++;
            iIMPrincipal[] found = new iIMPrincipal[uids.length];
            for (int i = 0; i < uids.length; i++)
                if (uids[i].toLowerCase().startsWith("bob@"))
                    found[i] = new iIMUser("bob", "example.com", "Bob Smith");
            return found;
        }

        /**
         * Any UID yields a group named "The team", so every group lookup succeeds.
         */
        public iIMGroup getiIMGroupFromUID(String uid) {
            lookups++;
            return new iIMGroup(uid, "example.com", "The team");
        }

        public iIMUser getCurrentUser() {
            return me;
        }
    }

    @BeforeEach
    void login() {
        // A new Config per test, so privileges one test turns on don't reach the next.
        config = new Config();
        config.me = new iIMUser("alice", "example.com", "Alice");
        // Must be non-null: the access test sets the read-only contact list property on it.
        config.userSettings = new Properties();
        AppConfig.environment = config;
        server = new Server(config.me);
        AppConfig.session = server;
    }

    @AfterEach
    void logout() {
        ClientEnv.cleanup();
    }

    @Test
    void emoticonShortcutsBecomeImagesInAChatLine() {
        assertEquals(4, EmoticonsManager.getEmoticonCount());
        assertTrue(Arrays.asList(EmoticonsManager.getUniqueShortcuts()).contains(":-)"));

        String html = EmoticonsManager.replaceEmoticons("Hi :-) and :) but &gt;:-( then ;-)");
        assertFalse(html.contains(":-)") || html.contains(":)") || html.contains(";-)"), html);
        // The -1 limit keeps a trailing empty piece, so pieces minus one counts every match; ":-)"
        // and ":)" both become smiles, giving 2.
        assertEquals(2, html.split("alt=\"smile\"", -1).length - 1, html);
        assertTrue(html.contains("alt=\"angry\"") && html.contains("alt=\"wink\""), html);
        // No sad image means "&gt;:-(" is taken whole as angry, not as ":-(" after "&gt;".
        assertFalse(html.contains("alt=\"sad\""), html);
        assertTrue(html.contains("Smiley_16.gif\""), html);
    }

    @Test
    void principalsAreAskedForOnceAndUnknownOnesMadeFromTheUid() {
        assertEquals("Bob Smith", PrincipalUtil.findPrincipal("bob@example.com").getDisplayName());
        assertEquals("Bob Smith", PrincipalUtil.getDisplayName("BOB@example.com"));
        // The upper-case second request is answered without the server, so the count stays at 1.
        assertEquals(1, server.lookups);

        assertNull(PrincipalUtil.findPrincipal("nobody@example.com"));
        iIMUser unknown = PrincipalUtil.getUser("nobody@example.com");
        assertEquals("nobody@example.com", unknown.getUID());
        // An unknown UID still yields a user whose display name is the part before "@".
        assertEquals("nobody", unknown.getDisplayName());

        assertEquals("The team", PrincipalUtil.findPrincipal("g:team").getDisplayName());
        // Carol is registered and the group was just found, so the batch below must not reach the
        // server.
        int asked = server.lookups;
        PrincipalUtil.registerUsers(new iIMUser[] { new iIMUser("carol", "example.com", "Carol") });
        iIMPrincipal[] p = PrincipalUtil.getPrincipals(new String[] { "carol@example.com", "g:team" });
        assertEquals("Carol", p[0].getDisplayName());
        assertTrue(p[1] instanceof iIMGroup);
        assertEquals(asked, server.lookups);
    }

    @Test
    void accessFollowsPrivilegesAndLevels() {
        // Without admin rights, levels 2 and 6 do not allow moderating and 14 does.
        assertFalse(AccessControl.canModerate(room(2)));
        assertFalse(AccessControl.canModerate(room(6)));
        assertTrue(AccessControl.canModerate(room(14)));

        assertFalse(AccessControl.canAddContacts());
        assertFalse(AccessControl.canEdit(server, config.me));
        config.saveSettingsPriv = true;
        assertTrue(AccessControl.canAddContacts());
        assertTrue(AccessControl.canEdit(server, config.me));
        assertFalse(AccessControl.canEdit(server, new iIMUser("bob", "example.com", "Bob")));
        config.userSettings.setProperty(Preferences.CONTACT_LIST_READ_ONLY, "true");
        assertFalse(AccessControl.canAddContacts());

        // Admin rights override both the room level and the owner check.
        config.adminPriv = true;
        assertTrue(AccessControl.canModerate(room(2)));
        assertTrue(AccessControl.canEdit(server, new iIMUser("bob", "example.com", "Bob")));
    }

    @Test
    void helpPagesLieUnderTheHelpCodeBase() {
        // With no help_codebase the URL is null; with or without a trailing slash, one slash joins
        // base and page.
        assertNull(HelpLauncher.getHelpUrl("logon"));
        WebStartManager.setProperty("help_codebase", "http://im.example.com/help");
        assertEquals("http://im.example.com/help/logon.html", HelpLauncher.getHelpUrl("logon"));
        WebStartManager.setProperty("help_codebase", "http://im.example.com/help/");
        assertEquals("http://im.example.com/help/recipients.html", HelpLauncher.getHelpUrl("recipients"));
    }

    /** A room the user joined with that access level. */
    static Room room(final int level) {
        // The instance initializer sets the protected _access field directly on an anonymous
        // subclass.
        return new Room("lobby", "example.com") {
            {
                _access = level;
            }
        };
    }
}
