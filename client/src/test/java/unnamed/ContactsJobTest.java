package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The contact list through the client's start (iIM.main) against the in-process server: a user
 * and a group added from the server's users, the group removed with the Delete key, what is left
 * back at the next login, and the contact's icon following his status (away, offline), with a
 * toast once the user turned the notice on.
 */
class ContactsJobTest {

    Communicator contacts;

    @Test
    void contactsKeptOverALoginWithTheirPresence() throws Exception {
        contacts = Gui.start("alice", null);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ContactPickerDialog picker = new ContactPickerDialog(contacts, new Vector(), true);
                // "Bob" finds the user shown as "Bob Brown" and "staff" the group shown as
                // "Staff"; the first hit of each search is added.
                String[] names = { "Bob", "staff" };
                for (int i = 0; i < names.length; i++) {
                    picker.searchField.setText(names[i]);
                    picker.searchButton.doClick();
                    picker.foundList.setSelectedIndex(0);
                    picker.addButton.doClick();
                }
                // OK puts the picked entries into the contact list.
                picker.buttonBar.okButton.doClick();
            }
        });
        assertEquals("[Bob Brown, Staff]", names());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // node(1) is the group Staff, second in the first folder; Delete acts on the
                // tree's selection.
                contacts.tree.setSelectionPath(new TreePath(contacts.contacts.getPathToRoot(node(1))));
                contacts.tree.dispatchEvent(new KeyEvent(contacts.tree, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertEquals("[Bob Brown]", names());

        // A logout and a fresh login show what the server kept: the group's removal must have been
        // saved.
        Gui.click(contacts.logoutItem);
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "alice", "alice", false);
        Gui.showing(Communicator.class);
        assertEquals("[Bob Brown]", names());

        // the icons are cached on first use: loaded here, the tree and the test get the same ones
        Icon online = IconLoader.getIcon(IconLoader.ONLINE, this);
        // The same instances the renderer gets, so waitForIcon can compare with ==.
        Icon away = IconLoader.getIcon(IconLoader.AWAY, this);
        ConnectionFactory bob = TestServer.connect("bob", "bob");
        // Bob logs in on his own connection; only once it is started does his presence reach
        // alice.
        bob.createConnection(new iIMQueue(bob.login().me)).start();
        waitForIcon(online);
        // With showing false, a hidden toast counts too, so false here means none was ever made.
        assertFalse(toast("Bob Brown: Online", false)); // the status change notice is off
        PreferenceProperties.setStatusChangeAlert(AppState.getSettings(), 1); // as the settings' box does
        SoundsTest.soundsOn();
        // Recording starts before the status change so the sound's output line is not missed.
        ByteArrayOutputStream out = EditorAndChatWindowTest.record();
        bob.setUserStatus(UserStatus.STATUS_AWAY, "lunch");
        waitForIcon(away);
        assertTrue(out.toString().contains("away.wav"), out.toString());
        // and a toast tells of it
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() throws Exception {
                // The toast carries bob's status message, not the name of the status.
                return toast("Bob Brown: lunch", true);
            }
        });
        bob.close();
        // Closing bob's connection turns his icon offline.
        waitForIcon(IconLoader.getIcon(IconLoader.OFFLINE, this));
    }

    /** Whether a toast with the text was made (and is showing, when showing is set). */
    static boolean toast(final String text, final boolean showing) throws Exception {
        // An array, so the runnable on the event thread can hand back the result.
        final boolean[] found = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Window[] all = Window.getWindows();
                // The toast's text is read from the first component of the first panel in the
                // popup's content pane.
                for (int i = 0; i < all.length; i++)
                    found[0] |= all[i] instanceof PopupWindow && (all[i].isShowing() || !showing) && text.equals(
                            ((JLabel) ((JPanel) ((PopupWindow) all[i]).getContentPane().getComponent(0)).getComponent(0)).getText());
            }
        });
        return found[0];
    }

    /** The first folder's contact at index i. */
    ContactNode node(int i) {
        // The first folder is the root's child 0.
        return (ContactNode) contacts.contacts.getChild(contacts.contacts.getChild(contacts.contacts.getRoot(), 0), i);
    }

    /** The names in the first folder. */
    String names() throws Exception {
        final Vector names = new Vector();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Object folder = contacts.contacts.getChild(contacts.contacts.getRoot(), 0);
                for (int i = 0; i < contacts.contacts.getChildCount(folder); i++)
                    names.addElement(node(i).toString());
            }
        });
        return names.toString();
    }

    void waitForIcon(final Icon expected) throws Exception {
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() throws Exception {
                final Icon[] icon = new Icon[1];
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Asks the renderer for node(0) as the tree would paint it: not selected,
                        // not expanded, a leaf, row 1, without focus.
                        icon[0] = ((JLabel) contacts.tree.getCellRenderer().getTreeCellRendererComponent(
                                contacts.tree, node(0), false, false, true, 1, false)).getIcon();
                    }
                });
                // By identity, which holds only because IconLoader caches its icons.
                return icon[0] == expected;
            }
        });
    }
}
