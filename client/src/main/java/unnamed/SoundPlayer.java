package unnamed;

import com.meltatra.im.jni.JNILink;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays a .wav sound: a local file through the Windows library (when loaded), a URL through
 * Java Sound, without waiting for the end. A clip is closed when it stops; a sound that cannot
 * play (no such sound, no audio device) is logged.
 */
public final class SoundPlayer implements LineListener {

    public static void playFile(String path) {
        JNILink.playWinSound(path);
    }

    public static void playUrl(URL url) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(url);
            Clip clip = AudioSystem.getClip();
            // Each clip gets its own listener, which closes it on STOP, so callers never need to
            // keep or close the clip.
            clip.addLineListener(new SoundPlayer());
            clip.open(in);
            // The stream can be closed here because open has already loaded the sound data into
            // the clip.
            in.close();
            clip.start();
        } catch (Exception e) {
            AppConfig.log("SoundPlayer.playUrl " + url + ": " + e);
        }
    }

    public void update(LineEvent event) {
        if (event.getType() == LineEvent.Type.STOP)
            event.getLine().close();
    }
}
