package unnamed;

import com.meltatra.im.client.iIM;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the client's job tests do as a user would: start the client and log in, wait for a
 * window, fill in the login dialog, click, find a component, read and close or answer a message box. Each waits up to 20 seconds.
 */
final class Gui {

    /**
     * Starts the client (iIM.main) in a new home folder against the test server, with one more
     * start argument if extra is not null, and logs the user in (the password is the user's
     * name); his contact list.
     */
    static Communicator start(String user, String extra) throws Exception {
        // Each start gets a new, empty home folder, so nothing an earlier start wrote under the
        // old home folder is found.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        String server = "server=127.0.0.1:" + TestServer.port();
        iIM.main(extra == null ? new String[] { server } : new String[] { server, extra });
        // The password is the user's name, and auto-logon is left off.
        login((LoginDialog) showing(LoginDialog.class), user, user, false);
        return (Communicator) showing(Communicator.class);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * 200 polls 100 ms apart make the 20 seconds every helper here waits. A condition that throws
     * ends the wait at once with its exception.
     */
    static void waitFor(Condition c) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (c.holds())
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("not reached in 20 s");
    }

    /** The showing window of that class. */
    static Window showing(final Class type) throws Exception {
        // This is an array so that the anonymous classes can hand the window back.
        final Window[] found = new Window[1];
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // looked up on the event thread, so the window's fields are seen as it built them
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // If several showing windows match, the last one in the getWindows order
                        // is taken.
                        Window[] all = Window.getWindows();
                        for (int i = 0; i < all.length; i++)
                            if (type.isInstance(all[i]) && all[i].isShowing())
                                found[0] = all[i];
                    }
                });
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Logs in with the dialog once its fields are enabled (after a failed attempt, they are again). */
    static void login(final LoginDialog d, final String user, final String password, final boolean auto)
            throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return d.okButton.isEnabled();
            }
        });
        // The fields are set and the click made in one event-thread task, so the click sees the
        // new values.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.setUserName(user);
                d.setPassword(password);
                d.setAutoLogon(auto);
                d.okButton.doClick();
            }
        });
    }

    static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** The text of the showing message box, which is then closed. */
    static String closeMessage() throws Exception {
        return answer(null, null);
    }

    /**
     * Clicks the button, if any, without waiting for its action, whose message box is answered
     * with the input, if any (typed, or chosen among its values) and closed; its text.
     */
    static String answer(final AbstractButton b, final Object input) throws Exception {
        // This uses invokeLater, not invokeAndWait: an action that shows a modal box only returns
        // once the box is closed, and this thread has to close it.
        if (b != null)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    b.doClick();
                }
            });
        final JOptionPane[] pane = new JOptionPane[1];
        // a box shown off the event thread is closed only once it showed at the poll before:
        // closed at once, the JDK may never end the showing thread's modal wait
        waitFor(new Condition() {
            public boolean holds() {
                JOptionPane before = pane[0];
                pane[0] = null;
                Window[] all = Window.getWindows();
                for (int i = 0; i < all.length; i++)
                    if (all[i].isShowing() && find(all[i], JOptionPane.class, null) != null)
                        pane[0] = (JOptionPane) find(all[i], JOptionPane.class, null);
                // With several boxes showing, the one in the last window in the getWindows order
                // is taken.
                return pane[0] != null && pane[0] == before;
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (input != null)
                    pane[0].setInputValue(input);
                // A JOptionPane's dialog closes when its value changes.
                pane[0].setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            }
        });
        // A null message gives the text "null".
        return String.valueOf(pane[0].getMessage());
    }

    /**
     * The first component of the type inside c, with the text, when one is given, on a button.
     */
    static Component find(Container c, Class type, String text) {
        // The search is depth-first, and a matching component wins over its children. A text is
        // only compared on buttons, so once a text is given nothing else matches.
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i]) && (text == null
                    || children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText())))
                return children[i];
            Component found = children[i] instanceof Container ? find((Container) children[i], type, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
