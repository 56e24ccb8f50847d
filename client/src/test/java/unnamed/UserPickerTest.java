/*
 * Each test logs alice in as the client would, drives a picker dialog through its Swing controls
 * on the event thread, and then checks the model or the principals it returns. UserPickerDialog is
 * checked for its search results and for what OK and Cancel return. InviteUsersDialog is checked
 * for removing from its sorted recipient list and for not adding the same person twice.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMPrincipal;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The user picker against a running server: the search by name, with and without groups, and
 * what OK and Cancel give back; the recipients picker takes each person once.
 */
class UserPickerTest {

    ConnectionFactory alice;

    /**
     * A fresh login for every test, closed and cleaned up after each one, so no session carries
     * over from one test to the next.
     */
    @BeforeEach
    void login() throws Exception {
        alice = TestServer.loginAsClient("alice");
    }

    @AfterEach
    void logout() {
        alice.close();
        ClientEnv.cleanup();
    }

    @Test
    void searchFindsUsersByName() throws Exception {
        // The two dialogs differ only in the last argument. all is the one whose search also
        // returns groups, as the counts below show.
        final UserPickerDialog users = new UserPickerDialog(null, new iIMPrincipal[0], true, false);
        final UserPickerDialog all = new UserPickerDialog(null, new iIMPrincipal[0], true, true);
        // The fields and buttons are Swing components, so they are used on the event thread. The
        // assertions read the results after invokeAndWait returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                users.searchField.setText("ali");
                users.searchButton.doClick();
                all.searchField.setText("a");
                all.searchButton.doClick();
            }
        });
        assertEquals(1, users.foundModel.getSize());
        assertEquals("alice@example.com", ((iIMPrincipal) users.foundModel.getElementAt(0)).getUID());
        // "a" is in Alice Adams, Administrator and the group Staff: the group only with groups
        assertEquals(3, all.foundModel.getSize());
        users.searchField.setText("a");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                users.searchButton.doClick();
            }
        });
        // Without groups, "a" leaves the two users, one fewer than all found.
        assertEquals(2, users.foundModel.getSize());

        // Each dialog gets its first result added. users confirms with OK and all with Cancel, so
        // users returns one selection and all returns none.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                users.foundList.setSelectedIndex(0);
                users.addButton.doClick();
                users.buttonBar.okButton.doClick();
                all.foundList.setSelectedIndex(0);
                all.addButton.doClick();
                all.buttonBar.cancelButton.doClick();
            }
        });
        assertEquals(1, users.getSelection().length);
        assertEquals(0, all.getPrincipals().length);
    }

    @Test
    void recipientRemovedIsTheOneSelectedInTheSortedList() throws Exception {
        final InviteUsersDialog picker = new InviteUsersDialog(null, null, null, false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Two searches make two recipients, bob first and then admin. Index 0 of the
                // sorted list is Administrator, so the one removed is admin, not the first one
                // added, and bob is left alone.
                picker.searchField.setText("bob");
                picker.searchButton.doClick();
                picker.searchField.setText("admin");
                picker.searchButton.doClick();
                // shown sorted: Administrator, Bob Brown
                picker.recipientList.setSelectedIndex(0);
                picker.removeRecipientButton.doClick();
            }
        });
        assertEquals("bob@example.com", picker.getExpandedRecipients()[0].getUID());
        assertEquals(1, picker.getExpandedRecipients().length);
    }

    @Test
    void contactFoundBySearchIsNotAddedAgainFromTheContactList() throws Exception {
        // Bob is passed in as the dialog's contact list. The search has already made him a
        // recipient, so adding him again from that list keeps the count at one.
        Vector contacts = new Vector(Arrays.asList(PrincipalUtil.getPrincipals(new String[] { "bob@example.com" })));
        final InviteUsersDialog picker = new InviteUsersDialog(null, null, contacts, false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                picker.searchField.setText("bob");
                picker.searchButton.doClick();
                picker.contactList.setSelectedIndex(0);
                picker.addRecipientButton.doClick();
            }
        });
        assertEquals(1, picker.getExpandedRecipients().length);
    }
}
