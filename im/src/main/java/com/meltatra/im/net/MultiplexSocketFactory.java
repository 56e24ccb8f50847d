package com.meltatra.im.net;

import com.meltatra.im.util.HostPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class MultiplexSocketFactory {
    private ArrayList _sockets = new ArrayList();
    
    // if -Dcom.iplanet.im.mux.capacity=n is specified, then n channels per
    // socket will be multiplexed, otherwise default n will be used
    public final static String CAPACITY_PROP_NAME = "com.meltatra.im.mux.capacity";
    
    // set maximum number of multiplexing connections
    // if -Dcom.iplanet.im.mux.maxconns=n is specified, then n TCP/IP connections
    // will be allowed, otherwise there is no limit
    public final static String MAXCONNS_PROP_NAME = "com.meltatra.im.mux.maxconns";

    /**
     * Slots per socket. A configured value is doubled because a socket counts as full at half
     * capacity, so n usable channels need 2n slots.
     */
    private static int _capacity = 256;
    
    /**
     * A value of -1 or any value below 1 means the number of sockets is unlimited.
     */
    private static int _maxconns = -1;
    
    static {
        try {
            // by default, capacity is set to 256
            String s = System.getProperty(CAPACITY_PROP_NAME);
            if (s != null) {
                _capacity = Integer.parseInt(s);
                // for now, we support half-full max
                _capacity *= 2; 
            }
            s = System.getProperty(MAXCONNS_PROP_NAME);
            if (s != null) {
                _maxconns = Integer.parseInt(s);
            }
        } catch (Exception e) {
            //ignore
        }
    }
    
    /**
     * Returns an existing socket to the same host and port that is not yet half full. Otherwise it
     * opens a new one, provided the limit allows it.
     */
    private synchronized MultiplexSocket findSocket(InetAddress host, int port) 
            throws IOException {
        MultiplexSocket h = null;
        Iterator i = _sockets.iterator();
        while (i.hasNext()) {
            h = (MultiplexSocket)i.next();
            if (h.matches(host, port) && !h.isPrettyFull()) {
                return h;
            }
        }
        //no match found
        if (_maxconns >= 1 && _sockets.size() >= _maxconns) {
            throw new IOException("TCP connection limit exceeded");
        }
        h = new MultiplexSocket(this, host, port, _capacity);
        // New sockets go to the front, so they are tried first by later lookups.
        _sockets.add(0, h);
        return h;
    }

    public MultiplexConnectionFactory createChannel(InetAddress clientHost, int clientPort,
            Properties props) throws IOException, java.net.UnknownHostException {
        String sHost = props.getProperty(ConnectionFactory.NMS, "localhost");
        
        // Port 9999 is used when net.nms does not name one.
        HostPort hp = new HostPort(sHost, 9999);
        MultiplexSocket h = findSocket(hp.getHost(), hp.getPort());
        return h.createChannel(clientHost, clientPort, props);
    }
    
    /**
     * Each socket is removed before it is closed, so one that fails to close is not retried and
     * the loop still ends.
     */
    public void close() {
        while (_sockets.size() > 0) {
            try {
                MultiplexSocket s = (MultiplexSocket) _sockets.remove(0);
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        _sockets.clear();
    }
    
    public synchronized void remove(MultiplexSocket s) {
        _sockets.remove(s);
    }
}
