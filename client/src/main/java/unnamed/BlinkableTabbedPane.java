/*
 * A tabbed pane that marks a tab needing attention by putting a flag string, read from a resource
 * bundle, in front of its title, and strips the flag when the alert clears.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import javax.swing.JTabbedPane;

public class BlinkableTabbedPane extends JTabbedPane {
    private static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.swing.swing");
    
    private String alertFlag = resources.getString("BlinkableJTabbedPane_Tab_alert_flag");
    
    public BlinkableTabbedPane() {
        super();
    }
    
    /**
     * When the flag is null this does nothing. Raising an alert adds the flag once, and only to a
     * tab that is not selected. Clearing it strips every leading copy, so with flag "*" the title
     * "**Bob" becomes "Bob".
     */
    public final void setTabAlert(int index, boolean alert) {
        String tabName = getTitleAt(index);
        if (alertFlag != null) {
            if (alert) {
                if (index != getSelectedIndex()) {
                    if (!tabName.startsWith(alertFlag)) {
                        setTitleAt(index, alertFlag + tabName);
                    }
                }
            } else {
                while (tabName.startsWith(alertFlag)) {
                    tabName = tabName.substring(alertFlag.length());
                }
                setTitleAt(index, tabName);
            }
        }
    }
    
    /**
     * Reads the alert state from the title alone, so a title that already begins with the flag
     * counts as alerted.
     */
    public final boolean isTabAlert(int index) {
        String tabName = getTitleAt(index);
        if ((alertFlag != null) && tabName.startsWith(alertFlag)) {
            return true;
        } else {
            return false;
        }
    }
}
