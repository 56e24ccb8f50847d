/*
 * Loads presence, folder and group icons from class-path resources and keeps each one in a static
 * field, so only the first request for a type reads the resource and later requests get the same
 * ImageIcon. getIcon maps an int type code to a fixed resource path and calls loadIcon on a cache
 * miss. loadIcon resolves paths through the caller's class and falls back to a placeholder icon
 * when a path is missing. loadAppIcon picks the window icon by platform. createIcon builds the
 * ImageIcon itself.
 */
package unnamed;

import com.meltatra.im.util.PlatformUtil;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconLoader {

	/**
	 * Each field starts null and is filled by getIcon the first time its type is asked for. If
	 * loadIcon returns null, the field stays null and the next request tries to load it again.
	 */
	private static ImageIcon onlineIcon = null;
	private static ImageIcon justOnlineIcon = null;
	private static ImageIcon offlineIcon = null;
	private static ImageIcon justOfflineIcon = null;
	private static ImageIcon folderClosedIcon = null;
	private static ImageIcon folderOpenIcon = null;
	private static ImageIcon groupsIcon = null;
	private static ImageIcon forwardedIcon = null;

	private static ImageIcon cachedIcon = null;
	private static ImageIcon idleIcon = null;
	private static ImageIcon awayIcon = null;

	/**
	 * Type codes accepted by getIcon: 0 to 6 are presence states, 7 to 9 are folder and group
	 * icons.
	 */
	public static final int ONLINE = 0;
	public static final int JUST_ONLINE = 1;
	public static final int OFFLINE = 2;
	public static final int JUST_OFFLINE = 3;
	public static final int FORWARDED = 4;
	public static final int IDLE = 5;
	public static final int AWAY = 6;

	public static final int FOLDER_CLOSED = 7;
	public static final int FOLDER_OPEN = 8;
	public static final int GROUPS = 9;

	/**
	 * Set by loadIcon when a requested path is not found; nothing in this class sets it back to
	 * false.
	 */
	static boolean iconMissing = false;

	/**
	 * Get an icon given its type, loading it on first use.
	 */
	public static final ImageIcon getIcon(int type, Object client) {
		// Each case loads its icon into its own field only while that field is null, then returns
		// the field.
		ImageIcon retval = null;
		switch (type) {
			case ONLINE :
				if (onlineIcon == null) {
					onlineIcon = loadIcon("/com/sun/im/desktop/presenceicons/Online_13.gif", client);
				}
				retval = onlineIcon;
				break;

			case JUST_ONLINE :
				if (justOnlineIcon == null) {
					justOnlineIcon = loadIcon("/com/sun/im/desktop/presenceicons/JustOnline.gif", client);
				}
				retval = justOnlineIcon;
				break;

			case OFFLINE :
				if (offlineIcon == null) {
					offlineIcon = loadIcon("/com/sun/im/desktop/presenceicons/Offline_13.gif", client);
				}
				retval = offlineIcon;
				break;

			case JUST_OFFLINE :
				if (justOfflineIcon == null) {
					justOfflineIcon = loadIcon("/com/sun/im/desktop/presenceicons/JustOffline.gif", client);
				}
				retval = justOfflineIcon;
				break;

			case FORWARDED :
				if (forwardedIcon == null) {
					forwardedIcon = loadIcon("/com/sun/im/desktop/presenceicons/Forwarded_13.gif", client);
				}
				retval = forwardedIcon;
				break;

			case IDLE :
				if (idleIcon == null) {
					idleIcon = loadIcon("/com/sun/im/desktop/presenceicons/Idle_13.gif", client);
				}
				retval = idleIcon;
				break;

			case AWAY :
				if (awayIcon == null) {
					awayIcon = loadIcon("/com/sun/im/desktop/presenceicons/Away_13.gif", client);
				}
				retval = awayIcon;
				break;

			case FOLDER_CLOSED :
				if (folderClosedIcon == null) {
					folderClosedIcon = loadIcon("/com/sun/im/desktop/brand/folder_col.gif", client);
				}
				retval = folderClosedIcon;
				break;

			case FOLDER_OPEN :
				if (folderOpenIcon == null) {
					folderOpenIcon = loadIcon("/com/sun/im/desktop/brand/folder_exp.gif", client);
				}
				retval = folderOpenIcon;
				break;

			case GROUPS :
				if (groupsIcon == null) {
					groupsIcon = loadIcon("/com/meltatra/im/client/images/im_groups.gif", client);
				}
				retval = groupsIcon;
				break;

			// Any code outside 0 to 9, for example -1 or 10, gets the offline icon. It shares
			// offlineIcon with the OFFLINE case, so whichever runs first loads it for both.
			default :
				if (offlineIcon == null) {
					offlineIcon = loadIcon("/com/sun/im/desktop/presenceicons/Offline_13.gif", client);
				}
				retval = offlineIcon;
				break;
		}
		return retval;

	}

	/** 
	  * Flush Icon: given the Resource path, flush this icon
	  */
	public static final void flushIcon(String resourceName) {
		// Creates an ImageIcon from the name as given and calls flush on its Image, which releases
		// the resources held for that image.
		ImageIcon icon = new ImageIcon(resourceName);
		if (icon != null) {
			icon.getImage().flush();
		}
	}

	/** Loads an icon with the provided resource path.
	  * @param path The resource path of the icon
	  * @param client The object whose class loads the resource
	  */

	public static final ImageIcon loadIcon(String path, Object client) {
		// The path is looked up with Class.getResource on the client's class; the leading slash
		// makes it an absolute class-path name rather than one relative to that class's package.
		URL resource = client.getClass().getResource(path);
		if (resource == null) {
			System.out.println("Error:  icon not found " + path);
			iconMissing = true;
			// Falls back to a placeholder image. If the placeholder is missing too, createIcon
			// returns null.
			return createIcon(client.getClass().getResource("/com/meltatra/im/client/images/no_icon.gif"));
		} else {
			return createIcon(resource);
		}

	}

	public static final ImageIcon loadAppIcon(Object client) {
		URL url = null;

		// On Mac a different brand resource is tried; on every other platform the PNG is used.
		if (PlatformUtil.isMac()) {
			url = client.getClass().getResource("/com/sun/im/desktop/brand/sunIM_mac");
		} else {
			url = client.getClass().getResource("/com/sun/im/desktop/brand/sunIM.png");
		}
		if (url == null) { //load with old GIF based icons, if app icon can't be loaded.
			// Going through loadIcon means a missing GIF also sets iconMissing and falls back to
			// the placeholder.
			return loadIcon("/com/sun/im/desktop/brand/app_icon.gif", client);
		} else {
			return createIcon(url);
		}
	}

	/**
	 * Creates an icon for the URL, or returns null for a null URL.
	 */
	public static final ImageIcon createIcon(URL url) {

		return (url != null) ? new ImageIcon(url) : null;
	}
}
