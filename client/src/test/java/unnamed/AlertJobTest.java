package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Alerts through the client's start (iIM.main) against the in-process server: an alert sent
 * while admin was offline is shown in an alert window at his next login; an alert sent while he
 * is online is shown too, read when he closes its window (the sender hears of it), forwarded to
 * the sender from it, and answered from it in a chat; an alert admin sends from the news window's
 * popup (kept in its Alerts tab) shows in his status window as read once bob read it, one sent
 * with Send File carries the file, a poll
 * sent from it counts bob's answer, and bob's poll is answered from its alert window.
 */
class AlertJobTest {

    /**
     * Holds menu.txt for the Send File step.
     */
    @TempDir
    static Path home;

    /**
     * Static because the helpers send and pickBob use it, and logout closes it after the test.
     */
    static ConnectionFactory bob;

    @AfterAll
    static void logout() {
        // bob's connection stays open for the whole test and is closed only here.
        bob.close();
    }

    @Test
    void offlineAlertAtLoginThenAnAlertReadForwardedAndRepliedToThenAnAlertAndAPollSent() throws Exception {
        // admin keeps the alerts sent while he is away for his next login
        ConnectionFactory admin = TestServer.connect("admin", "admin");
        Properties settings = new Properties();
        // Saved with merge true, so admin's other stored settings stay. The Contacts group lists
        // only bob, which puts him first in pickBob's dialog.
        settings.put("alerts.offline.deliver", "true");
        settings.put("topic.alertchannel", "true");
        settings.put(Communicator.GROUPS, "Contacts");
        settings.put(Communicator.GROUP + "Contacts", "bob@example.com");
        admin.saveUserSettings(admin.login().me, settings, true);
        // admin logs out again so that he is offline when the first alert is sent.
        admin.close();
        bob = TestServer.connect("bob", "bob");
        Connection queue = bob.createConnection(new iIMQueue(bob.login().me));
        TestServer.Events atBob = new TestServer.Events(), inbox = new TestServer.Events();
        // atBob gets the status of the messages bob sends. inbox gets what arrives in bob's queue:
        // forwards and admin's alerts.
        bob.addMsgStatusListener(atBob);
        queue.addChangeListener(inbox);
        queue.start();
        send("While you were out", false);
        // Offline-but-forwarded confirms that the alert was kept for admin's next login.
        assertEquals(MessageStatusEvent.MSGOFFLINEBUTFORWARDED, ((MessageStatusEvent) atBob.next()).getStatus());

        Gui.start("admin", null);
        InstantMessageBar bar = (InstantMessageBar) Gui.showing(InstantMessageBar.class);
        assertTrue(labels(bar).contains("Subject: While you were out"), labels(bar));
        // Menu 0 is File, with Close as item 3; menu 1 is Tools, with Reply as item 0 and Forward
        // as item 1. The test depends on these positions.
        Gui.click(bar.getJMenuBar().getMenu(0).getItem(3)); // File > Close
        // Closing the alert window counts as reading it, so bob hears MSGREAD.
        assertEquals(MessageStatusEvent.MSGREAD, ((MessageStatusEvent) atBob.next()).getStatus());

        // Reply must be allowed for Tools > Reply to work below.
        QueueMsg alert = send("Fire drill", true);
        bar = (InstantMessageBar) Gui.showing(InstantMessageBar.class);
        assertTrue(labels(bar).contains("From: Bob Brown"), labels(bar));

        // Tools > Forward: to bob, picked in the dialog
        pickBob(bar.getJMenuBar().getMenu(1).getItem(1));
        QueueMsg forwarded = (QueueMsg) ((MessageEvent) inbox.next()).getMsg();
        assertEquals("Fire drill", forwarded.getSubject());
        assertEquals("admin@example.com", forwarded.getFrom().getUID());

        // Tools > Reply opens a chat with the sender; the alert, shown and closed, was read
        Gui.click(bar.getJMenuBar().getMenu(1).getItem(0));
        Gui.showing(ChatFrame.class);
        Gui.click(bar.getJMenuBar().getMenu(0).getItem(3));
        // Statuses of this and earlier messages can arrive in any order, so the loop waits for the
        // read and notes the sent status on the way.
        String sent = null, read = null;
        while (read == null) {
            MessageStatusEvent e = (MessageStatusEvent) atBob.next();
            if (e.getMsgid().equals(alert.getMsgid()) && e.getStatus() == MessageStatusEvent.MSGSENT)
                sent = e.getMsgid();
            if (e.getMsgid().equals(alert.getMsgid()) && e.getStatus() == MessageStatusEvent.MSGREAD)
                read = e.getMsgid();
        }
        assertEquals(alert.getMsgid(), sent);

        // the news window's popup (on the Alerts tab): Send Alert to bob, who reads it
        Gui.click(((Communicator) Gui.showing(Communicator.class)).newsItem);
        final NewsWindow w = (NewsWindow) Gui.showing(NewsWindow.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Shown through invokeAndWait so that the popup's items exist before pickBob
                // clicks one.
                NewsWindow.getPopup(w).show(w.tabbedPane, 5, 5);
            }
        });
        pickBob(NewsWindow.getSendAlertItem(w));
        // The first answer is the subject and the second is the body, as the checks below expect.
        Gui.answer(null, "Lunch");
        Gui.answer(null, "Soup at noon");
        final MessageStatusWindow panel = (MessageStatusWindow) Gui.showing(MessageStatusWindow.class);
        QueueMsg lunch;
        // Skips anything else in bob's inbox, such as the forward, until the Lunch alert arrives.
        do
            lunch = (QueueMsg) ((MessageEvent) inbox.next()).getMsg();
        while (!"Lunch".equals(lunch.getSubject()));
        assertEquals("Soup at noon", lunch.getBody());
        // read once the window shows it received (the server's two answers could cross)
        waitForRow(panel, "Received");
        bob.markRead(lunch);
        waitForRow(panel, "Read");

        // Send File: an alert with the file chosen
        Gui.click(panel.closeButton);
        File file = home.resolve("menu.txt").toFile();
        Files.write(file.toPath(), "soup".getBytes("UTF-8"));
        // invokeLater, because the file chooser is modal and would block this thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                NewsWindow.getSendFileItem(w).doClick();
            }
        });
        EditorAndChatWindowTest.choose((JFileChooser) EditorAndChatWindowTest.awaitDialog(JFileChooser.class, 200), file);
        // null: there is no item to click, because the recipients dialog opens by itself after the
        // file is chosen.
        pickBob(null);
        Gui.answer(null, "Menu");
        Gui.answer(null, "attached");
        do
            lunch = (QueueMsg) ((MessageEvent) inbox.next()).getMsg();
        while (!"Menu".equals(lunch.getSubject()));
        assertArrayEquals("soup".getBytes("UTF-8"), (byte[]) lunch.getAttachments().get("menu.txt"));
        Gui.click(((MessageStatusWindow) Gui.showing(MessageStatusWindow.class)).closeButton);

        // Send Poll: bob's answer is counted in the summary
        pickBob(NewsWindow.getSendPollItem(w));
        Gui.answer(null, "Lunch?");
        Gui.answer(null, "Yes, No");
        final MessageStatusWindow poll = (MessageStatusWindow) Gui.showing(MessageStatusWindow.class);
        QueueMsg reply = new QueueMsg();
        // The correlation id ties the answer to the poll. "Yes" is one of the choices "Yes, No"
        // given above.
        reply.setContentType("net/pollreply");
        reply.setBody("Yes");
        // The Menu loop above has already used up the inbox up to Menu, so the next message is the
        // poll.
        reply.setCorrelationMsgId(((MessageEvent) inbox.next()).getMsg().getMsgid());
        reply.addTo(new iIMQueue("admin", "example.com"));
        bob.addMsg(reply);
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return poll.responseText.getText().startsWith("Yes: 1");
            }
        });

        // bob's poll to admin is answered from its alert window (Tools > Reply)
        QueueMsg asked = new QueueMsg();
        asked.setAlert(true);
        asked.setReplyAllowed(true);
        asked.setContentType("net/poll");
        asked.setSubject("Tea?");
        Hashtable choices = new Hashtable();
        // A poll's choices go under BODY as a Vector.
        choices.put("BODY", new Vector(Arrays.asList(new String[] { "Green", "Black" })));
        asked.setBody(choices);
        asked.addTo(new iIMQueue("admin", "example.com"));
        bob.addMsg(asked);
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() throws Exception {
                return labels(Gui.showing(InstantMessageBar.class)).contains("Subject: Tea?");
            }
        });
        bar = (InstantMessageBar) Gui.showing(InstantMessageBar.class);
        // Reply on a poll's alert window asks for a choice, and this answers Black.
        assertEquals("Tea?", Gui.answer(bar.getJMenuBar().getMenu(1).getItem(0), "Black"));
        MessageStatusEvent answered;
        // Other statuses are skipped until the poll itself is marked replied.
        do
            answered = (MessageStatusEvent) atBob.next();
        while (!asked.getMsgid().equals(answered.getMsgid()) || answered.getStatus() != MessageStatusEvent.MSGREPLIED);
        assertTrue(answered.getDescr().contains("Black"), answered.getDescr());
    }

    static void waitForRow(final MessageStatusWindow panel, final String status) throws Exception {
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                // Row 0 is the only recipient, bob, and column 1 holds his status.
                return status.equals(panel.recipientTable.getValueAt(0, 1));
            }
        });
    }

    /**
     * Clicks the item, if any (later, on the event thread), and picks bob in the recipients dialog
     * it opens, which offers him among admin's contacts.
     */
    static void pickBob(final AbstractButton item) throws Exception {
        if (item != null)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    item.doClick();
                }
            });
        final InviteUsersDialog picker = (InviteUsersDialog) Gui.showing(InviteUsersDialog.class);
        // bob is at row 0 because the saved Contacts group lists only him.
        assertEquals("bob@example.com", ((iIMPrincipal) picker.contactList.getModel().getElementAt(0)).getUID());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The search runs before OK, on the event thread through invokeAndWait, so the
                // dialog's state is settled when OK is clicked.
                picker.searchField.setText("bob");
                picker.searchButton.doClick();
            }
        });
        Gui.click(picker.buttonBar.okButton);
    }

    /** bob sends an alert to admin. */
    static QueueMsg send(String subject, boolean replyAllowed) throws Exception {
        QueueMsg m = new QueueMsg();
        m.setAlert(true);
        m.setReplyAllowed(replyAllowed);
        m.setSubject(subject);
        // The body is the subject in bold, as HTML.
        m.setBody("<b>" + subject + "</b>");
        m.addTo(new iIMQueue("admin", "example.com"));
        bob.addMsg(m);
        return m;
    }

    /** The texts of the window's labels. */
    static String labels(Component c) {
        // Walks the whole component tree, ending each label's text with a newline, so the test can
        // search all the labels as one string.
        String s = c instanceof JLabel ? ((JLabel) c).getText() + "\n" : "";
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                s += labels(children[i]);
        }
        return s;
    }
}
