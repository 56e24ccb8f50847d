package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMQueue;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The contact list window (StatusListener) of alice against a running server: contacts added
 * through the picker, the presence of contacts in the tree, and alice's own status.
 */
class ContactListTest {

    ConnectionFactory alice;
    ConnectionFactory bob;
    StatusListener communicator;

    @BeforeEach
    void login() throws Exception {
        alice = TestServer.connect("alice", "alice");
        AppConfig.environment = alice.login();
        AppConfig.session = alice;
        ClientEnv.initServices();
        bob = TestServer.connect("bob", "bob");
        bob.createConnection(new iIMQueue(bob.login().me)).start();
    }

    @AfterEach
    void logout() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                communicator.shutdown();
            }
        });
        bob.close();
        alice.close();
        ClientEnv.cleanup();
    }

    void open() throws Exception {
        // the icons are cached on first use: loaded here, the tree and the test get the same ones
        IconLoader.getIcon(IconLoader.ONLINE, this);
        IconLoader.getIcon(IconLoader.AWAY, this);
        IconLoader.getIcon(IconLoader.OFFLINE, this);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                communicator = new StatusListener();
            }
        });
    }

    /** The icon the tree draws for the first contact of the first folder, once it is expected. */
    Icon contactIcon(final Icon expected) throws Exception {
        final Icon[] icon = new Icon[1];
        for (int i = 0; i < 100 && icon[0] != expected; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Object node = communicator.contacts.getChild(communicator.contacts.getChild(communicator.contacts.getRoot(), 0), 0);
                    icon[0] = ((JLabel) communicator.tree.getCellRenderer().getTreeCellRendererComponent(
                            communicator.tree, node, false, false, true, 1, false)).getIcon();
                }
            });
        }
        return icon[0];
    }

    @Test
    void contactAddedWithThePickerIsInTheTreeAndSaved() throws Exception {
        AppState.getProperties().remove(StatusListener.GROUPS);
        open();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ContactPickerDialog picker = new ContactPickerDialog(communicator, new Vector(), false);
                picker.searchField.setText("Bob");
                picker.searchButton.doClick();
                picker.foundList.setSelectedIndex(0);
                picker.addButton.doClick();
                picker.buttonBar.okButton.doClick();
            }
        });
        assertEquals("Bob Brown", communicator.contacts.getChild(communicator.contacts.getChild(communicator.contacts.getRoot(), 0), 0).toString());
        assertSame(IconLoader.getIcon(IconLoader.ONLINE, this), contactIcon(IconLoader.getIcon(IconLoader.ONLINE, this)));

        String saved = null;
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(50);
            saved = alice.getUserSettings(AppState.getUser()).getProperty("contacts.group.Contacts");
        }
        assertEquals("bob@example.com", saved);
    }

    @Test
    void statusChangeOfAContactReachesItsIcon() throws Exception {
        AppState.getProperties().setProperty(StatusListener.GROUPS, "Friends");
        AppState.getProperties().setProperty(StatusListener.GROUP + "Friends", "bob@example.com");
        open();
        assertSame(IconLoader.getIcon(IconLoader.ONLINE, this), contactIcon(IconLoader.getIcon(IconLoader.ONLINE, this)));
        bob.setUserStatus(UserStatus.STATUS_AWAY, "lunch");
        assertSame(IconLoader.getIcon(IconLoader.AWAY, this), contactIcon(IconLoader.getIcon(IconLoader.AWAY, this)));
        bob.close();
        assertSame(IconLoader.getIcon(IconLoader.OFFLINE, this), contactIcon(IconLoader.getIcon(IconLoader.OFFLINE, this)));
    }

    @Test
    void awayInTheStatusMenuReachesAWatcher() throws Exception {
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        bob.addUserStatusListener(new UserStatusListener() {
            public void userStatusChange(UserEvent e) {
                events.add(e);
            }
        });
        bob.getUserStatus(new iIMQueue("alice", "example.com"), true);
        open();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                communicator.awayItem.doClick();
            }
        });
        UserEvent e = (UserEvent) events.poll(10, TimeUnit.SECONDS);
        assertEquals("alice@example.com", e.getUID());
        assertEquals(UserStatus.STATUS_AWAY, e.getStatus().getStatus());
        assertEquals(3, communicator.getStatusCode());
    }
}
