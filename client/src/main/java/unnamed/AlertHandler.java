package unnamed;

import com.meltatra.im.net.Message;

/**
 * Shows a received alert in its own window (InstantMessageBar in alert mode, 1).
 */
public final class AlertHandler {

    public static void showAlert(Message m) {
        // Mode 1 selects the alert form of the bar; this class keeps no reference to the instance.
        new InstantMessageBar(m, 1);
    }
}
