package unnamed;

import com.meltatra.im.jni.JNILink;

import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Base of the windows of a received alert and of a message's status: a frame that listens
 * to its own window events and can call the user's attention. Flashing asks the desktop to
 * flash the window (JNILink) every half second until it stops or, once the frame is built
 * (markInitialized), the user turns to the window; highlighting draws a border in the
 * desktop's highlight colour; alertUser highlights the window and plays the alert sound.
 */
public class BaseFrame extends JFrame implements WindowListener {

    /**
     * Until this is set, activation does not stop flashing, so focus taken while the frame is
     * still being built does not cancel it.
     */
    private boolean initialized = false;

    private Timer flashTimer = null;

    public BaseFrame() {
        addWindowListener(this);
    }

    public void setFlashing(boolean flashing) {
        if (!flashing) {
            if (flashTimer != null)
                flashTimer.stop();
            flashTimer = null;
            return;
        }
        // Already flashing: no second timer is started.
        if (flashTimer != null)
            return;
        // Fires every 500 ms but flashes only while the frame is inactive, so the timer keeps
        // running idle while the frame has focus.
        flashTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!isActive())
                    JNILink.flashWindow(BaseFrame.this);
            }
        });
        // A zero initial delay makes the first flash happen at once.
        flashTimer.setInitialDelay(0);
        flashTimer.start();
    }

    public void setHighlighted(boolean highlighted) {
        if (highlighted)
            getRootPane().setBorder(BorderFactory.createLineBorder(SystemColor.textHighlight, 3));
        else
            getRootPane().setBorder(null);
    }

    public void alertUser() {
        setHighlighted(true);
        SoundManager.playSound(SoundManager.alertSound);
    }

    /** Set once the frame's content is complete. */
    public void markInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void windowActivated(WindowEvent e) {
        // Only activation after markInitialized(true) stops flashing.
        if (initialized)
            setFlashing(false);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
