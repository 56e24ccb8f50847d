package com.meltatra.im.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the desktop's web browser, through java.awt.Desktop where it
 * can browse, else through xdg-open.
 */
public final class BrowserLauncher
{
    private BrowserLauncher()
    {
    }

    public static void openURL(String url) throws Exception
    {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
        } else {
            // Used where AWT cannot browse; exec neither waits for xdg-open nor checks its result.
            Runtime.getRuntime().exec(new String[] { "xdg-open", url });
        }
    }
}
