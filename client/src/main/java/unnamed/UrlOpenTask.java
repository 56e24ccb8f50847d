package unnamed;

import com.meltatra.im.jni.JNILink;

import java.net.URL;

/**
 * A Runnable that holds the path or URL that should be launched.
 */ 
class UrlOpenTask implements Runnable {
	private String path;
	private URL url;

	public UrlOpenTask(String aPath) {
		this.path = aPath;
	}
	
	public UrlOpenTask(java.net.URL url) {
		this.url = url;
	}

	/**
	 * The caller must use the constructor that matches JNILink.USE_WIN_JNI: the path is opened
	 * when the flag is set, the URL otherwise.
	 */
	public final void run() {
		if (JNILink.USE_WIN_JNI) {
			UrlLauncher.openPath(path);
		} else {
			UrlLauncher.openUrl(url);
		}
	}
	
}
