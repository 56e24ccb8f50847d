/*
 * Closes each frame FrameRegistry.getFrames() returns while holding the registry's lock, so other
 * locked code cannot change that set meanwhile.
 */
package unnamed;

import java.awt.Frame;
import java.util.Iterator;

class FrameCloser implements Runnable
{

    public final void run()
    {
        synchronized( FrameRegistry.getLock() )
        {
            Iterator kit = FrameRegistry.getFrames().iterator();
            while( kit.hasNext() )
                FrameRegistry.closeFrame((Frame)kit.next(), false, true);
            return;
        }
    }
}
