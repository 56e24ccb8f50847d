package unnamed;

import java.io.File;
import java.net.URL;

/**
 * Opens a local file or a URL through the desktop's browser (AppConfig.openBrowser).
 */
public final class UrlLauncher {

    public static void openPath(String path) {
        // File.toURI resolves a relative path against the working directory, giving an absolute
        // file: URI.
        AppConfig.openBrowser(new File(path).toURI().toString());
    }

    public static void openUrl(URL url) {
        AppConfig.openBrowser(url.toString());
    }
}
