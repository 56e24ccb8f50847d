/*
 * Checks the Linux native library two ways. First, loadJNILibrary must find it when user.dir
 * points at the build's target/native output. Second, with the library loaded, isActive must block
 * until X input arrives, and isIdle must wait out a quiet time after that input. Assumptions skip
 * the tests when the platform is not Linux or DISPLAY is unset, so they report as skipped rather
 * than failed.
 */
package com.meltatra.im.jni;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meltatra.im.util.PlatformUtil;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The Linux library: loaded from the user directory, and its idle and activity checks on the X
 * display the build runs under (xvfb-run).
 */
class JNILinkTest {

    /**
     * The waiting thread writes this and the test reads it after join, which makes the write
     * visible to the test thread.
     */
    private static boolean active;

    @Test
    void loadsTheLibraryFromTheUserDirectory() {
        assumeTrue(PlatformUtil.isLinux(), "the build makes the library on Linux");
        String dir = System.getProperty("user.dir");
        // user.dir is pointed at target/native only for this load and restored in finally, so
        // later tests see the real working directory.
        System.setProperty("user.dir", new File(dir, "target/native").getPath());
        try {
            // Cleared first so the assertion reflects this load and not an earlier one in the same
            // JVM.
            JNILink.JNI_LOADED = false;
            JNILink.loadJNILibrary();
            assertTrue(JNILink.JNI_LOADED, "library " + JNILink.JNI_FILE_NAME + " not loaded from the user directory");
        } finally {
            System.setProperty("user.dir", dir);
        }
    }

    @Test
    void isActiveWaitsForInputAndIsIdleForTheQuietTime() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        JNILink.loadJNILibraryNoPath();
        assertTrue(JNILink.JNI_LOADED, "library " + JNILink.JNI_FILE_NAME + " not loaded");

        // isActive blocks until input, so it runs on its own thread; as a daemon, a thread left
        // blocked by a failed test cannot keep the JVM alive.
        Thread t = new Thread() {
            public void run() {
                active = JNILink.isActive();
            }
        };
        t.setDaemon(true);
        t.start();
        // After 1.5 s with no input, the thread must still be inside isActive.
        Thread.sleep(1500);
        assertTrue(t.isAlive(), "isActive returned without input");
        // xdotool moves the pointer 5 pixels right and down, which is the input that should
        // release isActive.
        new ProcessBuilder("xdotool", "mousemove_relative", "5", "5").inheritIO().start().waitFor();
        t.join(4000);
        assertFalse(t.isAlive(), "isActive still waiting after input");
        assertTrue(active);

        // the input just sent restarted the idle time: isIdle(1) waits about a second
        long start = System.currentTimeMillis();
        assertTrue(JNILink.isIdle(1));
        long waited = System.currentTimeMillis() - start;
        // The 500 to 4000 ms window brackets the roughly one second quiet time, with slack for
        // timer and scheduler delay.
        assertTrue(waited >= 500 && waited < 4000, "isIdle(1) returned after " + waited + " ms");
    }
}
