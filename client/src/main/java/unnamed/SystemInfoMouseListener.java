package unnamed;

import com.meltatra.im.util.PlatformUtil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the system information dialog when the settings dialog's system info label is
 * double-clicked.
 */
final class SystemInfoMouseListener extends MouseAdapter {
    
    /**
     * The instance of SettingsDialog to access the internals of SettingsDialog.
     **/
    private final SettingsDialog owner;
    
    /**
     * The constructor.
     * @param owner The instance of SettingsDialog to access the internals of SettingsDialog.
     **/
    SystemInfoMouseListener(final SettingsDialog owner) {
        super();
        this.owner = owner;
    } // constructor(SettingsDialog)
    
    /**
     * @see MouseAdapter#mousePressed(MouseEvent)
     **/
    @Override
    public final void mousePressed(final MouseEvent event) {
        // The same listener may be attached to other components, so events from any source other
        // than the label are ignored.
        if (event.getSource() == owner.systemInfoLabel) {
            // A click count above one means a double or faster click; a single press does nothing.
            if (event.getClickCount() > 1) {
                final String url = PlatformUtil.viewSystemInfo();
                final String title = SettingsDialog.bundle.getString("System_Properties");
                HtmlSourceUtil.showDialog(url, title);
            }
        }
    } // mousePressed(MouseEvent)
    
} // class SystemInfoMouseListener
