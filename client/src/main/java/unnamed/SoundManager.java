/*
 * Plays one of seven event sounds selected by index. loadSounds must run first: it reads the
 * global sound setting and resolves each path plus ".wav" against the class path, and when the
 * native Windows link is on it also saves each file to local disk. playSound checks the global
 * flag, then the index range, then a pair of switches for the sound's category before playing from
 * the local file or the URL.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;

import java.net.URL;

public class SoundManager
{
    /**
     * These constants index soundPaths, soundUrls and localSoundFiles, so their values must stay
     * in the same order as the paths.
     */
    public static final int alertSound = 0;
    public static final int soundOffSound = 1;
    public static final int soundOnSound = 2;
    public static final int sendSound = 3;
    public static final int receiveSound = 4;
    public static final int awaySound = 5;
    public static final int alertTpcSound = 6;
	
    private static final String soundPaths[] = {
        "/com/sun/im/desktop/sounds/alert",
        "/com/sun/im/desktop/sounds/soundoff",
        "/com/sun/im/desktop/sounds/soundon",
        "/com/sun/im/desktop/sounds/send",
        "/com/sun/im/desktop/sounds/receive",
        "/com/sun/im/desktop/sounds/away",
        "/com/sun/im/desktop/sounds/alerttpc"
    };

    private static URL soundUrls[] = new URL[soundPaths.length];
    private static String localSoundFiles[] = new String[soundPaths.length];

    public static boolean soundsEnabled = false;

    public static final void playSound(int soundID) {
        if(!soundsEnabled)
            return;

        // An out-of-range id such as 7 or -1 is logged and ignored.
        if((soundID < 0) || (soundID >= soundPaths.length)) {
            ClientUtil.debug("INVALID SOUND");
            return;
        }

        // Each case needs both its ClientUtil flag and its user setting to be on; otherwise it
        // returns, and break goes on to playback.
        switch(soundID) {
        case alertSound:
            if(!ClientUtil.alertSounds || !UserSettings.isAlertSoundOn(AppState.getSettings()))
                return;
            
            break;

        case soundOffSound:
        case soundOnSound:
        case awaySound:
            if(!ClientUtil.statusSounds || !UserSettings.isStatusSoundOn(AppState.getSettings()))
                return;
            
            break;

        case sendSound:
            if(!ClientUtil.messageSounds || !UserSettings.isSendSoundOn(AppState.getSettings()))
                return;
            
            break;

        case receiveSound:
            if(!ClientUtil.messageSounds || !UserSettings.isReceiveSoundOn(AppState.getSettings()))
                return;
            
            break;

        case alertTpcSound:
            if(!ClientUtil.alertTpcSounds || !UserSettings.isAlertTpcSoundOn(AppState.getSettings()))
                return;
        }

        // The local path is only set by loadSounds when that sound's URL was found.
        if(JNILink.USE_WIN_JNI)
            SoundPlayer.playFile(localSoundFiles[soundID]);
        else
            SoundPlayer.playUrl(soundUrls[soundID]);

    }


    public static final void loadSounds() {
        soundsEnabled = UserSettings.isSoundOn(AppState.getSettings());

        for(int i = 0; i < soundPaths.length; i++) {
            URL url = iIM.instance.getClass().getResource(soundPaths[i] + ".wav");
            soundUrls[i] = url;

            if((url != null) && JNILink.USE_WIN_JNI) {
                byte ba[] = PageLoader.loadUrlBytes(url, false);
                String path = url.getPath();
                // Keeps only the part after the last slash, so a path ending in "/send.wav" is
                // saved as "send.wav".
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                ClientUtil.debug("[Sound] saving sound file locally: " + fileName);
                localSoundFiles[i] = ClientFiles.saveFile(ba, fileName);
            }
        }
    }
}
