/*
 * Wraps one ordinary socket carrying CommandData for a single connection, reading and writing it
 * through CommandToNet. setCallback starts a reader thread that passes each command to the
 * callback until a read fails. Any read or write failure calls close, which shuts the streams and
 * reports onClose.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.CommandToNet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class NMSPlainSocket implements NMSSocket, Runnable {
    private NMSSocketCallback callback;
    private Socket socket;
    private DataInputStream is;
    private DataOutputStream os;

    private InetAddress addr;

    private CommandToNet c2n = new CommandToNet();

    public NMSPlainSocket(Socket s) {
        socket = s;
        addr = s.getInetAddress();
        try {
            is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    } catch (Exception e) {
            Log.out.error("Cannot open plainsocket streams");
    }
    }


    public void close() {
        // socket is cleared before closing, so a second close, such as the reader failing after a
        // write error closed the streams, returns here.
        if (socket == null) return;
        Socket tempSocket = socket;
        socket = null;
        try {
            tempSocket.close();
            os.close();
            is.close();
        } catch (Exception e) {
            Log.out.printStackTrace(e);
        }
        os = null;
        is = null;
        callback.onClose();
    }

    public void setCallback(NMSSocketCallback cb) {
        callback = cb;
        // reading starts once there is a callback for what it reads
        Thread t = new Thread(this);
        t.start();
    }

    public void run() {
        for(;;) {
            CommandData nc = null;
            nc = readCommand();
            if (nc==null)
                break;
            callback.onCommand(nc);
        }
    }


    private CommandData readCommand() {
        // After close, is is null and the reader loop ends.
        if (is == null) return null;
        try {
            return c2n.readCommand(is);
        } catch (Exception e) {
            Log.out.debug("Plainsocket "+addr.toString()+": error during read: "+e.toString());
            Log.out.printStackTrace(e);
            close();
            return null;
        }
    }

    /**
     * Synchronized so commands from different threads are written whole, one after another.
     */
    public synchronized boolean sendCommand(CommandData cd) {
        try {
            c2n.sendCommand(os, cd);
            return true;
        } catch (Exception e) {
            Log.out.debug("PlainSocket "+addr.toString()+": error during write: "+e.toString());
            Log.out.printStackTrace(e);
            close();
            return false;
        }
    }
}
