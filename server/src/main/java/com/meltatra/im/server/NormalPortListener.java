/*
 * Accepts plain TCP clients on its own thread for as long as NMS reports running. Each socket is
 * wrapped in an NMSPlainSocket and an NMSConnection, then handed to NMS as an unknown connection.
 */
package com.meltatra.im.server;

import java.net.ServerSocket;
import java.net.Socket;

class NormalPortListener implements Runnable {

    ServerSocket server;

    NMS nms;

    public NormalPortListener(ServerSocket ss, NMS nms) {
        this.nms = nms;
        this.server = ss;
    }

    public Thread start() {
        Thread t = new Thread(this);
        t.start();
        return t;
    }

    public void run() {
        while (nms.isRunning()) {
            try {
                Socket s = server.accept();
                NMSPlainSocket ps = new NMSPlainSocket(s);
                NMSConnection n = new NMSConnection(nms, ps);
                nms.addUnknownConnection(n);
            } catch (Exception e) {
                // Errors raised once NMS has stopped are not logged.
                if (nms.isRunning()) {
                    Log.out.error("accept error : " + e.toString());
                }
            }
        }
    }

}
