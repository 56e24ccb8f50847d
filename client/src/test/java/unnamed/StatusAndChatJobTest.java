/*
 * Drives the client started through Gui.start as alice and checks its effects from a second, plain
 * connection logged in as bob. The setup stores alice's settings (a one-minute idle time and a
 * Contacts group holding bob) on the server before the client starts. The status test clicks each
 * status menu item, polls the server through bob until alice's code matches, checks the button's
 * text and icon, and then waits out the idle minute. The chat test double-clicks bob in the tree,
 * catches the invite on bob's queue, joins that room as bob and watches alice enter it and leave
 * it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomConnection;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMQueue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the client's start (iIM.main) against the in-process server, alice (idle time 1
 * minute, Bob among her contacts): her status set from the status button as bob sees it, the
 * idle check turning her idle and back online on X input; and a chat with Bob started from the
 * contact list, which closing the window leaves. Takes about a minute: the idle time is in whole
 * minutes.
 */
class StatusAndChatJobTest {

    /**
     * Shared by both tests: the running client's contact window, bob's connection, which stays
     * open for the whole class, and alice's personal queue, the address bob asks the server about.
     */
    static Communicator contacts;
    static ConnectionFactory bob;
    static iIMQueue alice;

    @BeforeAll
    static void login() throws Exception {
        // A separate login as alice, used only to store her user settings on the server; it is
        // closed again before the client itself logs in as alice in Gui.start.
        ConnectionFactory cf = TestServer.connect("alice", "alice");
        Config config = cf.login();
        Properties settings = new Properties();
        // The idle time is counted in minutes, so this value makes statusFromTheButtonAndIdle wait
        // about a minute for the idle status.
        settings.setProperty("communicator.idletime", "1");
        settings.setProperty(Communicator.GROUPS, "Contacts");
        settings.setProperty(Communicator.GROUP + "Contacts", "bob@example.com");
        cf.saveUserSettings(config.me, settings, true);
        alice = new iIMQueue(config.me);
        cf.close();
        bob = TestServer.connect("bob", "bob");
        bob.login();
        new Robot().mouseMove(10, 10); // input now: the idle minute starts here
        contacts = Gui.start("alice", null);
    }

    @Test
    void statusFromTheButtonAndIdle() throws Exception {
        // The test needs the native library and fails at once without it.
        assertTrue(JNILink.JNI_LOADED, "native library not loaded");
        JMenuItem[] items = { contacts.awayItem, contacts.extendedAwayItem, contacts.offlineItem, contacts.onlineItem };
        // Codes, texts and icons are matched to the items by index. Online is clicked last, so the
        // idle check starts from Online. Away and Extended Away expect the same icon file.
        int[] codes = { 3, 4, 2, 1 };
        String[] texts = { "Away", "Extended Away", "Offline", "Online" };
        String[] icons = { "Away_24.gif", "Away_24.gif", "Offline_24.gif", "Online_24.gif" };
        for (int i = 0; i < items.length; i++) {
            Gui.click(items[i]);
            // Allows up to 20 seconds for the server to report the new status to bob before the
            // button is checked.
            awaitStatus(codes[i], 20);
            JButton button = statusButton(contacts.statusView);
            assertEquals(texts[i], button.getText());
            assertTrue(((ImageIcon) button.getIcon()).getDescription().endsWith(icons[i]));
        }
        // After the loop alice is Online. The 90-second limit covers the one-minute idle time plus
        // the polling. Code 4 is the one the loop paired with Extended Away, but the button now
        // reads Idle.
        awaitStatus(4, 90);
        assertEquals("Idle", statusButton(contacts.statusView).getText());
        // input counts once the idle check, having set the status, watches for it again
        Thread.sleep(2000);
        // Pointer motion is the input that should bring alice back to Online, code 1.
        new Robot().mouseMove(200, 200);
        awaitStatus(1, 20);
        assertEquals("Online", statusButton(contacts.statusView).getText());
    }

    @Test
    void chatStartedFromTheContactListIsLeftByClosingIt() throws Exception {
        // Vector is synchronized, so the listener can add to it while waitFor reads it.
        final Vector invites = new Vector();
        // Bob listens on his personal queue. An invite's body is an array whose second element is
        // the Room, which is kept so bob can join it below.
        Connection queue = bob.createConnection(new iIMQueue(bob.getCurrentUser()));
        queue.addChangeListener(new MessageListener() {
            public void messageAdded(MessageEvent e) {
                if (ConnectionFactory.ID_MSGTYPE_INVITE.equals(e.getMsg().getContentType()))
                    invites.addElement(((Object[]) e.getMsg().getBody())[1]);
            }
            public void messageDeleted(MessageEvent e) {
            }
        });
        queue.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The first child of the root is the group folder, and its first child is bob's
                // node, the only contact saved in login. The parent is expanded first because
                // getPathBounds returns null for a row under a collapsed node. The event carries a
                // click count of 2 at a point 2 pixels inside the row, which is a double click on
                // bob.
                Object folder = contacts.contacts.getChild(contacts.contacts.getRoot(), 0);
                TreePath path = new TreePath(contacts.contacts.getPathToRoot(
                        (ContactNode) contacts.contacts.getChild(folder, 0)));
                contacts.tree.expandPath(path.getParentPath());
                Rectangle r = contacts.tree.getPathBounds(path);
                contacts.tree.dispatchEvent(new MouseEvent(contacts.tree, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false));
            }
        });
        final ChatFrame chat = (ChatFrame) Gui.showing(ChatFrame.class);
        // Waits until the chat has sent bob its invite.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return invites.size() > 0;
            }
        });
        final Vector events = new Vector();
        // Bob joins the room named in the first invite. Each user status change is recorded as
        // "uid status", the string awaitEvent looks for.
        RoomConnection room = (RoomConnection) bob.createConnection((Room) invites.elementAt(0));
        RoomListener watcher = new RoomListener() {
            public void messageAdded(MessageEvent e) {
            }
            public void messageDeleted(MessageEvent e) {
            }
            public void roomUserStatusChange(RoomUserEvent e) {
                events.addElement(e.getUID() + " " + e.getStatus());
            }
            public void roomStarted() {
            }
        };
        room.addChangeListener(watcher);
        room.start();
        awaitEvent(events, "alice@example.com on");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chat.dispatchEvent(new WindowEvent(chat, WindowEvent.WINDOW_CLOSING));
            }
        });
        awaitEvent(events, "alice@example.com off");
        assertTrue(!chat.isShowing());
    }

    /**
     * Waits through Gui.waitFor until the exact string is among those recorded; a different status
     * or UID never matches.
     */
    static void awaitEvent(final Vector events, final String event) throws Exception {
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return events.contains(event);
            }
        });
    }

    /** Waits (seconds) until bob, asking the server, sees alice's status code. */
    static void awaitStatus(int code, int seconds) throws Exception {
        int now = 0;
        // Polls every 100 ms, up to seconds times 10 times, and assigns the latest code to now
        // inside the loop test. For example, awaitStatus(1, 20) tries up to 200 times, about 20
        // seconds plus the time of the queries. With seconds 0 no query runs and now stays 0. On a
        // timeout the assertion reports the last code seen.
        for (int i = 0; i < seconds * 10 && (now = bob.getUserStatus(alice, false).getStatus()) != code; i++)
            Thread.sleep(100);
        assertEquals(code, now);
    }

    /**
     * Only the direct children are searched, not nested ones, and the first JButton wins. It
     * returns null when there is none, which makes the caller's getText throw.
     */
    static JButton statusButton(Container c) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
            if (children[i] instanceof JButton)
                return (JButton) children[i];
        return null;
    }
}
