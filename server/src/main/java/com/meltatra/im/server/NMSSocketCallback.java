package com.meltatra.im.server;

import com.meltatra.im.net.CommandData;

/**
 * Abstraction for a callback through which a running socket reports
 * commands and closing.
 */
interface NMSSocketCallback {

    /** The socket received a command.  This could be from any thread.
     * For example MultiplexManager might use a shared pool for the callbacks,
     * other NMSSockets might use their run threads.
     */
    public void onCommand(CommandData cd);

    /** The socket has closed.  This could be from any thread.
     * Socket should guarentee that all onCommand calls occur before the onClose
     * and that another onClose does not occur after the first.
     */
    public void onClose();
}
