package unnamed;

import java.awt.Window;

/**
 * Keeps the open message-status windows among the frames that logging out closes
 * (FrameRegistry).
 */
public final class WindowTracker {

    public static void addWindow(Window window) {
        // The check and the add happen under the registry lock, so two threads cannot list the
        // same window twice.
        synchronized (FrameRegistry.getLock()) {
            if (!FrameRegistry.getFrames().contains(window))
                FrameRegistry.getFrames().add(window);
        }
    }

    public static void removeWindow(Window window) {
        synchronized (FrameRegistry.getLock()) {
            // Removing a window that is not listed changes nothing.
            FrameRegistry.getFrames().remove(window);
        }
    }
}
