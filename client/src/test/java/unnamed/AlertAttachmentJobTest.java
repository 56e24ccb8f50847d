package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A file attached to an alert through the client's start (iIM.main): bob sends alice an alert
 * with a file, alice's alert window (InstantMessageBar) shows a button for it, and the button
 * opens it from the client's files.
 */
class AlertAttachmentJobTest {

    @Test
    void fileAttachedToAnAlertOpensFromItsWindow() throws Exception {
        Gui.start("alice", null);
        ConnectionFactory bob = TestServer.connect("bob", "bob");
        bob.login();
        QueueMsg alert = new QueueMsg();
        // The alert is addressed to the queue of the user the client logged in as, alice.
        alert.addTo(new iIMQueue(AppConfig.environment.me));
        alert.setAlert(true);
        alert.setSubject("minutes");
        // an alert with files is extended HTML: its text under BODY, its files under FILES
        Hashtable body = new Hashtable();
        body.put(Message.ID_BODY, "see the file");
        body.put("FILES", new Hashtable());
        alert.setContentType("net/htmlex");
        alert.setBody(body);
        byte[] bytes = "meeting at ten".getBytes("UTF-8");
        alert.addAttachment("minutes.txt", bytes);
        bob.addMsg(alert);

        InstantMessageBar window = (InstantMessageBar) Gui.showing(InstantMessageBar.class);
        final JButton file = (JButton) Gui.find(window.getContentPane(), JButton.class, "minutes.txt");
        // invokeLater, not invokeAndWait: the click may show a modal message, which would block
        // this thread until it is answered.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                file.doClick();
            }
        });
        File opened = new File(ClientFiles.dataDir, "minutes.txt");
        // Polls up to 100 times 50 ms, about 5 s, until the file is as long as the bytes sent,
        // then compares the content.
        for (int i = 0; i < 100 && opened.length() < bytes.length; i++)
            Thread.sleep(50);
        assertArrayEquals(bytes, Files.readAllBytes(opened.toPath()));
        // where the desktop cannot show it, alice is told so
        JOptionPane failed = (JOptionPane) EditorAndChatWindowTest.awaitDialog(JOptionPane.class, 40);
        // null means no message came, so there is nothing to answer.
        if (failed != null)
            EditorAndChatWindowTest.answer(failed, JOptionPane.OK_OPTION);
        window.dispose();
        bob.close();
    }
}
