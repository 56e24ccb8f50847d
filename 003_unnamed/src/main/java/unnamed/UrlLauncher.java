package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

/**
 * Opens a local file with the desktop's program for it, or a URL in the desktop's browser.
 * Failures are logged.
 */
public final class UrlLauncher {

    public static void openPath(String path) {
        try {
            Desktop.getDesktop().open(new File(path));
        } catch (Exception e) {
            AppConfig.log("UrlLauncher.openPath " + path + ": " + e);
        }
    }

    public static void openUrl(URL url) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception e) {
            AppConfig.log("UrlLauncher.openUrl " + url + ": " + e);
        }
    }
}
