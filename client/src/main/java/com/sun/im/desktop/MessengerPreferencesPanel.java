package com.sun.im.desktop;

import javax.swing.JPanel;

/**
 * Base of the panel a plug-in adds to the client's settings.
 */
public class MessengerPreferencesPanel extends JPanel {
}
