/*
 * Holds resource paths for icons and images, built from three directory prefixes that all begin
 * with "/"; callers get plain path strings, not loaded images.
 */
package unnamed;

/**
 *
 *  Contains URLs to icons
 *
 */
public class IconPaths {

    /*
     *Folder paths
     */
    private static final String imagesDir = "/com/meltatra/im/client/images/";
    /**
     * Base directory that presenceIconsDir, brandDir and emoticonsDir are built on.
     */
    private static final String desktopDir = "/com/sun/im/desktop/";
    /**
     * Presence-state icons live here, apart from the general images directory.
     */
    private static final String presenceIconsDir = desktopDir + "presenceicons/";
    /**
     * Branding files; several constants below draw from here and not from imagesDir.
     */
    private static final String brandDir = desktopDir + "brand/";

    /*
     *File paths
     */
    public static final String blankIcon = imagesDir + "blankicon.gif";
    /**
     * The suffix in names such as _16 and _12x14 looks like the pixel size, and the constants keep
     * it as written.
     */
    public static final String archiveIcon = imagesDir +"Archive_16.gif";
    /**
     * An .ico file, unlike the .gif images around it.
     */
    public static final String trayIconFile = brandDir +"tray_icon.ico";
    public static final String logonSplashImage = brandDir +"logon_splash.gif";
    /**
     * Chat and keyboard icons come from the general images directory.
     */
    public static final String chatIcon = imagesDir + "Chat_12x14.gif";
    public static final String keyboardIcon = imagesDir + "Keyboard_14.gif";
    public static final String onlineIcon = imagesDir + "online.gif";
    public static final String offlineIcon = imagesDir + "offline.gif";
    public static final String imageIcon = imagesDir+"image.gif";
    public static final String boldIcon = imagesDir+"bold.gif";
    public static final String italicIcon = imagesDir+"italic.gif";
    public static final String underlineIcon = imagesDir+"underline.gif";
    public static final String linkIcon = imagesDir+"link.gif";
    public static final String cutIcon = imagesDir+"cut.gif";
    public static final String pasteIcon = imagesDir+"paste.gif";
    public static final String copyIcon = imagesDir+"copy.gif";
    public static final String attachIcon = imagesDir+"attach.gif";
    public static final String attachDeleteIcon = imagesDir+"attach_delete.gif";
    public static final String openIcon = imagesDir+"open.gif";
    public static final String saveIcon = imagesDir+"save.gif";
    public static final String helpIcon = imagesDir+"help.gif";
    public static final String addUserIcon = imagesDir+"adduser.gif";
    public static final String addGroupIcon = imagesDir+"addgroup.gif";
    public static final String deleteIcon = imagesDir + "delete.gif";

    /**
     * Uses brandDir, while the group icons just below use imagesDir.
     */
    public static final String newsIcon = brandDir+"im_news.gif";
    public static final String groupsIcon = imagesDir+"im_groups.gif";
    public static final String groups13Icon = imagesDir+"im_groups_13.gif";
    public static final String groupFolderIcon = imagesDir+"groups.gif";
    public static final String userIcon = imagesDir+"user.gif";
    public static final String noIcon = imagesDir+"no_icon.gif";
    public static final String appIcon = brandDir+"app_icon.gif";
    /**
     * Windows and Mac tray images; the Mac path has no file extension.
     */
    public static final String trayIconWindows = brandDir+"sunIM_tray.ico";
    public static final String trayIconMac = brandDir+"sunIM_mac";
    /**
     * The one PNG image among these paths.
     */
    public static final String appLogoPng = brandDir+"sunIM.png";
    public static final String chatBrandIcon = brandDir+"im_chat.gif";
    public static final String alertBrandIcon = brandDir+"im_alert.gif";
    public static final String enterConferenceIcon = brandDir+"im_enterconference.gif";
    public static final String createConferenceIcon = imagesDir+"im_createconference.gif";
    public static final String manageConferenceIcon = imagesDir+"im_manageconference.gif";
    public static final String pollBrandIcon = brandDir+"im_poll.gif";    
    public static final String bulletIcon = imagesDir+"bullet.gif";
    /**
     * Folder open and closed images come from brandDir, while groupFolderIcon uses imagesDir.
     */
    public static final String folderClosedIcon = brandDir+"folder_col.gif";
    public static final String folderOpenIcon = brandDir+"folder_exp.gif";
    public static final String settingsIcon = brandDir+"im_settings.gif";

    /**
     * Play, pause, left and right images for the transport-style controls.
     */
    public static final String playIcon = imagesDir+"play.gif";
    public static final String pauseIcon = imagesDir+"pause.gif";
    public static final String leftIcon = imagesDir+"left.gif";
    public static final String rightIcon = imagesDir+"right.gif";

    /**
     * Presence icons come in 24 and 13 pixel versions, named by state.
     */
    public static final String presenceOnline24Icon = presenceIconsDir+"Online_24.gif";

    public static final String presenceOffline24Icon = presenceIconsDir+"Offline_24.gif";
    public static final String presenceAway24Icon = presenceIconsDir+"Away_24.gif";
    public static final String presenceIdle13Icon = presenceIconsDir+"Idle_13.gif";
    public static final String presenceAway13Icon = presenceIconsDir+"Away_13.gif";
    /**
     * Each Alt constant holds the same path as its _13 counterpart, so renaming a 13 pixel file
     * means updating both constants.
     */
    public static final String presenceAwayAltIcon = presenceIconsDir+"Away_13.gif";
    public static final String presenceIdleAltIcon = presenceIconsDir+"Idle_13.gif";
    public static final String presenceOnline13Icon = presenceIconsDir+"Online_13.gif";
    public static final String presenceOnlineAltIcon = presenceIconsDir+"Online_13.gif";
    public static final String presenceOffline13Icon = presenceIconsDir+"Offline_13.gif";
    public static final String presenceOfflineAltIcon = presenceIconsDir+"Offline_13.gif";
    public static final String presenceForwarded13Icon = presenceIconsDir+"Forwarded_13.gif";
    public static final String presenceForwardedAltIcon = presenceIconsDir+"Forwarded_13.gif";
    /**
     * Icons for presence changes that have just happened, with no size suffix.
     */
    public static final String presenceJustOfflineIcon =  presenceIconsDir+"JustOffline.gif";
    public static final String presenceJustOnlineIcon =  presenceIconsDir+"JustOnline.gif";

    /**
     * Lock image, also taken from the general images directory.
     */
    public static final String lockIcon = imagesDir+"lock.gif";

    //Emoticons
    public static final String emoticonsDir = desktopDir + "emoticons/";
    /**
     * Built from the public emoticonsDir, so other emoticon paths can be formed the same way.
     */
    public static final String smileyIcon = emoticonsDir+"Smiley_16.gif";
}
