package unnamed;

import java.awt.Frame;
import java.awt.Window;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The client's open windows that logging out closes (closeAll), and the error box. The
 * registered windows are Frames, as FrameCloser walks them; change the collection only while
 * holding getLock().
 */
public final class FrameRegistry {

    private static final Object lock = new Object();
    /**
     * Single Vector calls lock themselves, but anything that spans several calls, such as walking
     * or clearing the list, is to hold getLock().
     */
    private static Vector frames = new Vector();

    public static Object getLock() {
        return lock;
    }

    public static Collection getFrames() {
        return frames;
    }

    /**
     * Shows the window in front; centered on the screen when center is set (else where it was
     * placed), and registered to be closed at logout when register is set.
     */
    public static void showWindow(Window window, boolean center, boolean register) {
        if (register)
            WindowTracker.addWindow(window);
        if (center)
            window.setLocationRelativeTo(null);
        window.setVisible(true);
        // setVisible does not raise a window that is already showing, so toFront brings it
        // forward.
        window.toFront();
    }

    /**
     * Shows the contact list window (Communicator), registered when register is set; with
     * checkProvisioning only when the contact list or presence is provisioned for the client.
     */
    public static void showBuddyList(JFrame communicator, boolean checkProvisioning, boolean register) {
        // Either the contact list or presence being enabled is enough to show the window.
        if (checkProvisioning && !ClientEnv.contactListEnabled && !ClientEnv.presenceEnabled)
            return;
        showWindow(communicator, false, register);
    }

    /** Hides the frame; disposes of it and forgets it when asked. */
    public static void closeFrame(Frame frame, boolean unregister, boolean dispose) {
        frame.setVisible(false);
        if (dispose)
            frame.dispose();
        if (unregister)
            WindowTracker.removeWindow(frame);
    }

    /** Closes and disposes of every registered frame (FrameCloser), then forgets them all. */
    public static void closeAll() {
        // run() is called directly, so every frame is closed on this thread before the list is
        // cleared.
        new FrameCloser().run();
        synchronized (lock) {
            frames.removeAllElements();
        }
    }

    public static void showError(String message) {
        JOptionPane.showMessageDialog(null, message,
            Resources.defaultBundle.getString("IPlanet_Instant_Messenger"), JOptionPane.ERROR_MESSAGE);
    }
}
