package com.meltatra.im.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A "host[:port]" specification; the port falls back to a default when the
 * specification names none (or an unreadable one).
 */
public class HostPort
{
    private String host;
    private int port;

    public HostPort(String spec, int defaultPort)
    {
        port = defaultPort;
        host = spec;
        if (spec != null) {
            int n = spec.indexOf(':');
            if (n != -1) {
                host = spec.substring(0, n);
                try {
                    // Text after the first ':' is the port, so "host:abc" keeps defaultPort.
                    port = Integer.parseInt(spec.substring(n + 1).trim());
                } catch (NumberFormatException e) {
                    port = defaultPort;
                }
            }
            host = host.trim();
            // An empty or blank host, as in ":80" or "", becomes null.
            if (host.length() == 0) host = null;
        }
    }

    /** The host part, or null if the specification has none. */
    public String getHostName()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public InetAddress getHost() throws UnknownHostException
    {
        // With a null host, InetAddress.getByName gives the loopback address.
        return InetAddress.getByName(host);
    }
}
