package unnamed;

import java.io.File;

/**
 * Downloads a URL into a file, on a Worker (PageLoader.downloadToFile).
 */
class UrlDownloadTask implements Runnable {

    private String url;
    private String path;
    private boolean useCache;

    UrlDownloadTask(String url, String path, boolean useCache) {
        this.url = url;
        this.path = path;
        this.useCache = useCache;
    }

    public void run() {
        // The whole download is read into memory before anything is written to path. useCache only
        // goes to the loader.
        StyleUtil.writeFile(new File(path), PageLoader.loadUrlBytesFromString(url, useCache));
    }
}
