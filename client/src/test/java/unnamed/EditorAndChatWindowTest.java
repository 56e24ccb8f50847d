/*
 * Puts two ChatFrames in one conference on the in-process TestServer, once for the whole class.
 * Alice opens a new room and waits until her join completes, then bob opens that room and alice
 * waits for his join notice. The tests drive alice's compose panel with dispatched key events, a
 * Robot click, its buttons and its menus. They then read back bob's participant list and both
 * transcripts' HTML. Every wait polls in 50 ms steps up to a try limit, and the frames and compose
 * pane are shared, so a test that leaves text or an attachment clears it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat editor and window against the in-process TestServer: alice opens a new conference
 * (ChatFrame), bob opens its room, and alice's compose panel is driven with key events, its
 * toolbar and its menus (a backspace after the first letter deletes only that letter); a link in
 * the transcript is clicked, and the transcript is saved, printed and its source shown.
 */
class EditorAndChatWindowTest {

    /**
     * Static so the BeforeAll method can point user.home at it before any client service starts.
     */
    @TempDir
    static Path dir;

    /**
     * Shared by every test: alice's frame is the one driven and bob's is the one checked.
     */
    static ChatFrame aliceFrame;
    static ChatFrame bobFrame;
    static ConnectionFactory alice;
    static ConnectionFactory bob;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", dir.toString());
        ClientEnv.initServices();
        alice = TestServer.loginAsClient("alice");
        // No parent, one server name and 0 give a frame that opens a new conference for alice. The
        // loop waits up to 200 × 50 ms for her join to complete, since bob needs the room she
        // joined.
        aliceFrame = new ChatFrame(null, new String[] { "example.com" }, 0);
        for (int i = 0; i < 200 && !ChatSession.isJoinCompleted(session(aliceFrame)); i++)
            Thread.sleep(50);
        bob = TestServer.loginAsClient("bob");
        // Bob's frame takes alice's room as its extra argument, so both users are in the same
        // conference.
        bobFrame = new ChatFrame(null, new String[] { "example.com" }, 0, session(aliceFrame).getRoom());
        awaitText(aliceFrame, "Bob Brown has joined.");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Shown on the event thread; the bold test needs the frame on screen to read a
                // button's screen location and click it with a Robot.
                aliceFrame.setVisible(true);
            }
        });
    }

    @AfterAll
    static void end() throws Exception {
        // Frames are disposed before the connections close.
        aliceFrame.dispose();
        bobFrame.dispose();
        alice.close();
        bob.close();
    }

    @Test
    void typedTextGoesToBothTranscriptsWithItsStyleAndTypingShows() throws Exception {
        final RoomEditorPanel compose = compose(aliceFrame);
        final JTextPane pane = compose.getEditor().getEditor();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane.requestFocus();
            }
        });
        // the style buttons act on the text pane that has the focus
        for (int i = 0; i < 100 && !pane.isFocusOwner(); i++)
            Thread.sleep(50);
        // Bold clicked with the mouse, which takes the focus from the text pane and gives it back
        Point at = compose.boldButton.getLocationOnScreen();
        Robot robot = new Robot();
        // Five pixels in from the button's top-left corner lands inside it, and this real press
        // and release goes through the focus change.
        robot.mouseMove(at.x + 5, at.y + 5);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits until the toggle is on and the text pane has the focus again, since the style
        // applies to the focused pane.
        for (int i = 0; i < 100 && !(compose.boldButton.isSelected() && pane.isFocusOwner()); i++)
            Thread.sleep(50);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                compose.fontFaceBox.setSelectedIndex(5); // red
            }
        });
        type(pane, "Hello");
        // Bob's participant list is polled until alice shows as typing while the unsent "Hello"
        // sits in her pane.
        assertEquals(ContactStatusListModel.TYPE_CHAT_TYPING, typeIn(bobFrame, "alice@example.com", true));

        // the Format menu shows the style at the caret
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Selecting the second menu is what the menu checks below rely on.
                aliceFrame.getJMenuBar().getMenu(1).setSelected(true);
            }
        });
        assertTrue(TabbedChatFrame.getBoldItem(aliceFrame).isSelected());
        // Item 5 of the color menu matches index 5 picked in the font box above, so both agree on
        // red at the caret.
        assertTrue(((JRadioButtonMenuItem) TabbedChatFrame.getColorMenu(aliceFrame).getItem(5)).isSelected());

        // ENTER sends the line. The regex then expects a bold tag wrapping a font tag whose color
        // attribute is #ff0000, which in turn wraps the text.
        type(pane, "\n");
        String html = awaitText(bobFrame, "Hello");
        assertTrue(html.matches("(?s).*<b><font[^>]*color=\"#ff0000\"[^>]*>Hello</font></b>.*"), html);
        assertTrue(awaitText(aliceFrame, "Hello").contains("#ff0000"));
        // After sending, alice's mark in bob's list falls back to TYPE_CHAT, and her compose pane
        // is empty apart from whitespace.
        assertEquals(ContactStatusListModel.TYPE_CHAT, typeIn(bobFrame, "alice@example.com", false));
        assertEquals("", pane.getDocument().getText(0, pane.getDocument().getLength()).trim());
    }

    @Test
    void backspaceAfterTheFirstLetterDeletesOnlyThatLetter() throws Exception {
        final JTextPane pane = compose(aliceFrame).getEditor().getEditor();
        type(pane, "Hello");
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // The caret sits after the H of "Hello", so one backspace should remove only
                    // the H.
                    pane.setCaretPosition(1);
                    long now = System.currentTimeMillis();
                    // A pressed event and then a typed event, both carrying '\b', like the pair
                    // that type sends for other characters.
                    pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_BACK_SPACE, '\b'));
                    pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, '\b'));
                    text[0] = pane.getDocument().getText(0, pane.getDocument().getLength());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // trim ignores any whitespace the document holds around the text.
        assertEquals("ello", text[0].trim());
        // Sends what is left so the shared pane starts empty for other tests.
        type(pane, "\n");
    }

    @Test
    void attachedFileReachesBobAndOpensThroughAttachmentOpener() throws Exception {
        final RoomEditorPanel compose = compose(aliceFrame);
        File file = dir.resolve("notes.txt").toFile();
        byte[] bytes = "meeting at ten".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        // invokeLater rather than invokeAndWait, because the button opens a modal file chooser
        // that would keep this runnable from returning. The chooser is found and answered from the
        // test thread instead.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                compose.attachButton.doClick();
            }
        });
        choose((JFileChooser) awaitDialog(JFileChooser.class, 200), file);
        // The file is read in after the chooser closes, so attachmentData is polled for up to 5 s.
        for (int i = 0; i < 100 && compose.attachmentData == null; i++)
            Thread.sleep(50);
        assertEquals("notes.txt", compose.attachmentName);
        // The attachment goes out with this line, after which bob is expected to be asked about
        // notes.txt.
        type(compose.getEditor().getEditor(), "agenda\n");
        awaitText(bobFrame, "agenda");

        // bob is asked; Yes opens it: saved among the client's files, then shown by the desktop
        JOptionPane question = (JOptionPane) awaitDialog(JOptionPane.class, 200);
        assertNotNull(question);
        assertTrue(question.getMessage().toString().contains("notes.txt"));
        // After Yes, the file is expected in ClientFiles.dataDir with the same bytes, polled for
        // up to 5 s.
        answer(question, JOptionPane.YES_OPTION);
        File opened = new File(ClientFiles.dataDir, "notes.txt");
        for (int i = 0; i < 100 && !opened.exists(); i++)
            Thread.sleep(50);
        assertArrayEquals(bytes, Files.readAllBytes(opened.toPath()));
        // where the desktop cannot show it, bob is told and asked where to save it
        JOptionPane failed = (JOptionPane) awaitDialog(JOptionPane.class, 40);
        if (failed != null) {
            answer(failed, JOptionPane.OK_OPTION);
            File saved = dir.resolve("saved.txt").toFile();
            choose((JFileChooser) awaitDialog(JFileChooser.class, 200), saved);
            for (int i = 0; i < 100 && saved.length() < bytes.length; i++)
                Thread.sleep(50);
            assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        }
        // After sending, the compose panel holds no attachment.
        assertEquals(null, compose.attachmentData);

        // a file dropped on the compose panel is attached
        final File dropped = dir.resolve("dropped.txt").toFile();
        Files.write(dropped.toPath(), bytes);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                DropTarget target = compose.getDropTarget();
                // The drop event is built by hand at (1, 1) with a move action. Its own
                // Transferable offers a one-file list for any flavor asked, and acceptDrop and
                // dropComplete do nothing.
                target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(1, 1),
                        DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
                    public Transferable getTransferable() {
                        return new Transferable() {
                            public DataFlavor[] getTransferDataFlavors() {
                                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                            }
                            public boolean isDataFlavorSupported(DataFlavor f) {
                                return true;
                            }
                            public Object getTransferData(DataFlavor f) {
                                return Arrays.asList(new File[] { dropped });
                            }
                        };
                    }
                    public void acceptDrop(int action) {
                    }
                    public void dropComplete(boolean success) {
                    }
                });
                assertEquals("dropped.txt", compose.attachmentName);
                // Cleared so no attachment rides along with a later message from the shared panel.
                compose.resetAttachment();
            }
        });
    }

    @Test
    void emoticonPickedFromThePopupIsSentAsItsShortcutAndShownAsItsImage() throws Exception {
        final RoomEditorPanel compose = compose(aliceFrame);
        final String[] sent = new String[1];
        compose.addEditorListener(new ChatEventListener() {
            public void onChatEvent(ChatEvent e) {
                // Keeps the text of type 0 events only.
                if (e.getType() == 0)
                    sent[0] = e.getText();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The button is clicked before the items are read; the loop then clicks every item
                // whose shortcut is ":-)".
                compose.emoticonButton.doClick();
                EmoticonItem[] items = RoomEditorPanel.emoticonItemsOf(compose);
                for (int i = 0; i < items.length; i++)
                    if (items[i].shortcut.equals(":-)"))
                        items[i].menuItem.doClick();
            }
        });
        type(compose.getEditor().getEditor(), "\n");
        // The sent text carries the shortcut, while bob's transcript shows an img tag for the
        // image file.
        assertTrue(sent[0].contains(":-)"), sent[0]);
        String html = awaitText(bobFrame, "Smiley_16.gif");
        assertTrue(html.contains("<img"), html);
    }

    @Test
    void transcriptLinkOpensAndTheTranscriptIsSavedPrintedAndItsSourceShown() throws Exception {
        // Port 1 on the loopback address; the link only has to reach the browser call, which the
        // test reads from standard output.
        type(compose(aliceFrame).getEditor().getEditor(), "see http://127.0.0.1:1/page.html\n");
        assertTrue(awaitText(aliceFrame, "page.html").contains("href=\"http://127.0.0.1:1/page.html\""));
        final MessagePanel transcript = transcript(aliceFrame);
        final JEditorPane pane = MessagePanel.editorOf(transcript);

        // the link clicked reaches the browser layer (no desktop browser here: its xdg-open fallback)
        ByteArrayOutputStream out = record();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    String text = pane.getDocument().getText(0, pane.getDocument().getLength());
                    // Two characters into the host part lands inside the link. The click goes one
                    // pixel right of that character's left edge and halfway down its box.
                    Rectangle r = pane.modelToView(text.indexOf("127.0.0.1") + 2);
                    pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(out.toString().contains("openBrowser http://127.0.0.1:1/page.html"), out.toString());

        // Transcript > Save writes the transcript's HTML to the file chosen
        final ChatSession s = session(aliceFrame);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Save opens a modal chooser, so it is clicked with invokeLater.
                ChatSession.saveItemOf(s).doClick();
            }
        });
        File saved = dir.resolve("transcript.html").toFile();
        choose((JFileChooser) awaitDialog(JFileChooser.class, 200), saved);
        // The file is written after the chooser closes, so its length is polled until it is
        // non-zero.
        for (int i = 0; i < 100 && saved.length() == 0; i++)
            Thread.sleep(50);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("page.html"));

        // Transcript > Print goes to the Java print service, which finds no printer here
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ChatSession.printItemOf(s).doClick();
            }
        });
        JOptionPane noPrinter = (JOptionPane) awaitDialog(JOptionPane.class, 200);
        // The message text must match exactly before OK closes the dialog.
        assertEquals("No print service found.", noPrinter.getMessage());
        answer(noPrinter, JOptionPane.OK_OPTION);

        // View Source of the transcript's own menu shows the HTML as text
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The transcript's popup is shown at (5, 5) first, then its View Source item is
                // clicked.
                MessagePanel.showPopupAt(transcript, 5, 5);
                MessagePanel.viewSourceItemOf(transcript).doClick();
            }
        });
        // The source is expected in a JTextArea inside a showing dialog, and its window is
        // disposed so nothing stays open.
        JTextArea source = (JTextArea) awaitDialog(JTextArea.class, 200);
        assertTrue(source.getText().contains("href=\"http://127.0.0.1:1/page.html\""), source.getText());
        SwingUtilities.getWindowAncestor(source).dispose();
    }

    /** From now on, what the client prints is also kept in the returned buffer. */
    static ByteArrayOutputStream record() {
        final ByteArrayOutputStream kept = new ByteArrayOutputStream();
        // The current stream is kept, so output still reaches it while every byte is also copied
        // into the buffer.
        final PrintStream out = System.out;
        // Autoflush is on, so each println reaches both places at once.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                kept.write(b);
            }
        }, true));
        return kept;
    }

    static MessagePanel transcript(ChatFrame f) {
        // Component 1 of the session is searched for its first MessagePanel child; the result is
        // null if there is none.
        Component[] parts = ((Container) session(f).getComponent(1)).getComponents();
        for (int i = 0; i < parts.length; i++)
            if (parts[i] instanceof MessagePanel)
                return (MessagePanel) parts[i];
        return null;
    }

    static ChatSession session(ChatFrame f) {
        // The session is component 0 of the chat panel in the frame's current window.
        return (ChatSession) TabbedChatFrame.getWindowManager(f).getCurrentWindow().getChatPanel().getComponent(0);
    }

    static RoomEditorPanel compose(ChatFrame f) {
        return TabbedChatFrame.getWindowManager(f).getCurrentWindow().getChatPanel().getEditorPanel().getComposePanel();
    }

    /** Key events as the keyboard sends them; '\n' is ENTER. */
    static void type(final JTextPane pane, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    long now = System.currentTimeMillis();
                    // ENTER for a newline, otherwise the extended key code for the character.
                    int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
                    // Each character is sent as a press and then a typed event with the same
                    // timestamp. All of them run in one event-thread task, so they reach the pane
                    // in order.
                    pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, now, 0, code, c));
                    pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, c));
                }
            }
        });
    }

    static String awaitText(ChatFrame f, String text) throws Exception {
        MessagePanel transcript = transcript(f);
        String html = "";
        // html starts empty, so the loop always polls at least once, for up to 200 × 50 ms. After
        // that the assertion names the missing text and shows the HTML.
        for (int i = 0; i < 200 && html.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            html = transcript.getHtml();
        }
        assertTrue(html.indexOf(text) >= 0, "no \"" + text + "\" in " + html);
        return html;
    }

    /** The participant's mark in f's list once it is (or is no longer) typing. */
    static int typeIn(ChatFrame f, String uid, boolean typing) throws Exception {
        UserTree tree = ChatSession.userTreeOf(session(f));
        // The UserTree's viewport view is a JList whose model holds each participant's mark.
        ContactStatusListModel model = (ContactStatusListModel) ((JList) tree.getViewport().getView()).getModel();
        // Polls until the typing state matches the one wanted or 10 s pass, then returns the mark
        // for the caller to check.
        for (int i = 0; i < 200 && (model.getType(uid) == ContactStatusListModel.TYPE_CHAT_TYPING) != typing; i++)
            Thread.sleep(50);
        return model.getType(uid);
    }

    /** The component of that class in a modal dialog that opens within tries x 50 ms, else null. */
    static Component awaitDialog(Class type, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                // Only showing JDialog windows are searched, each through Gui.find for a component
                // of the given class.
                Component c = windows[j] instanceof JDialog && windows[j].isShowing() ? Gui.find(windows[j], type, null) : null;
                if (c != null) {
                    // closed at once, a dialog shown off the event thread may leave its showing thread waiting
                    Thread.sleep(100);
                    return c;
                }
            }
            Thread.sleep(50);
        }
        // null once every try is used up.
        return null;
    }

    static void answer(final JOptionPane pane, final int option) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Setting the value on the event thread picks that option and closes the dialog;
                // the loop then waits up to 5 s for it to go.
                pane.setValue(Integer.valueOf(option));
            }
        });
        for (int i = 0; i < 100 && pane.isShowing(); i++)
            Thread.sleep(50);
    }

    static void choose(final JFileChooser chooser, final File file) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                // Approving with the file set acts as the user's pick; the loop then waits up to 5
                // s for the chooser to close.
                chooser.approveSelection();
            }
        });
        for (int i = 0; i < 100 && chooser.isShowing(); i++)
            Thread.sleep(50);
    }
}
