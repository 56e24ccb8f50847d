package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.DesktopIndicatorListener;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * The tray icon's clicks and menu (BuddyListManager.initTrayIcon): Show Messenger (entry 0) and
 * a double click show the contact list, Settings (entry 2) opens the settings, Exit (entry 4)
 * quits. The native side calls from its own thread, so the work goes to the event thread.
 */
final class TrayIconListener implements DesktopIndicatorListener {

    private final BuddyListManager manager;

    TrayIconListener(BuddyListManager manager) {
        this.manager = manager;
    }

    public void onDesktopIndicatorMousePressed(ActionEvent evt) {
    }

    public void onDesktopIndicatorMouseDblClicked(ActionEvent evt) {
        // A double click does the same as Show Messenger (entry 0), on the event thread.
        onDesktopIndicatorPopupClicked(0);
    }

    /**
     * menuID is final because the Runnable below captures it. The native caller is not kept
     * waiting while the work runs.
     */
    public void onDesktopIndicatorPopupClicked(final int menuID) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Any other entry number is ignored.
                if (menuID == 0)
                    manager.showBuddyList(false);
                else if (menuID == 2)
                    ChatClient.showSettings();
                else if (menuID == 4)
                    iIM.quit();
            }
        });
    }
}
