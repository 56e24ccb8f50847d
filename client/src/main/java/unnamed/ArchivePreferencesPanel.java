package unnamed;

import com.sun.im.desktop.MessengerPreferencesPanel;

/**
 * The archive bean's page in the settings; the bean has no settings of its own, so the
 * page is empty.
 */
public class ArchivePreferencesPanel extends MessengerPreferencesPanel {
}
