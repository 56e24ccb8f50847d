package com.meltatra.im.server;

import com.meltatra.im.net.CommandData;

/**
 * Abstraction for a socket, with a multiplex and a plain socket implementation.
 */
interface NMSSocket {

    /** Called by any thread by anyone to write to the socket
     */
    public boolean sendCommand(CommandData cmd);

    /** Closes the socket; called on error or by external code
     * (such as NMSConnection).
     */
    public void close();

    /** Set the callback
     */
    public void setCallback(NMSSocketCallback cb);
}
