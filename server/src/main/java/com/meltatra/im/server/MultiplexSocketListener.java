/*
 * Accepts connections on a server socket for as long as the NMS reports running. Each accepted
 * socket is handed to a new MultiplexSocketManager, which is kept in managers. start() runs the
 * loop on a new thread and returns that thread.
 */
package com.meltatra.im.server;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

class MultiplexSocketListener implements Runnable {
    ServerSocket server;

    NMS nms;

    Vector managers = new Vector();

    MultiplexSocketListener(ServerSocket server, NMS nms) {
        this.server = server;
        this.nms = nms;
    }

    Thread start() {
        Thread t = new Thread(this);
        t.start();
        return t;
    }

    public void run() {
        while (nms.isRunning()) {
            try {
                Socket s = server.accept();
                MultiplexSocketManager ps = new MultiplexSocketManager(s, nms);
                managers.addElement(ps);
                Log.out.notice("New Multiplexor Connection started from "
                        + s.getInetAddress());
            } catch (Exception e) {
                // Errors are logged only while running, so those raised during shutdown stay
                // silent.
                if (nms.isRunning()) {
                    Log.out.error("MulitplexSocket listen error "
                            + e.toString());
                }
            }
        }
    }
}
