package com.sun.im.desktop;

import javax.swing.ImageIcon;

/**
 * A plug-in's element in a container: what its button shows. To act on clicks the
 * listener also implements ActionListener (button) or ItemListener (toggle button).
 */
public interface MessengerEventListener {

    /**
     * The text the element's button shows.
     */
    public String getLabel();

    /** The resource path of the element's image. */
    public String getImage();

    public ImageIcon getIcon();

    public String getToolTipText();
}
