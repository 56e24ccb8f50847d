/*
 * Opens the factory's connection over SSL. The first connect picks a trust manager class at run
 * time, builds it around the given certificate verifier, takes its socket factory, opens a socket
 * to the configured host, then hands over to the inherited _connect. The second connect skips all
 * that and takes a socket opened elsewhere. Each reflection failure is printed and rethrown as
 * CollaborationException with the cause's message.
 */
package com.meltatra.im.net;

import com.meltatra.im.util.HostPort;
import com.sun.im.service.CollaborationException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL Connection Factory Class
 */
public class SSLConnectionFactory extends ConnectionFactory {

    public  SSLConnectionFactory(Properties props) {
        super ( props );
    }
    
    public void connect(CertificateVerify verifier) throws UnknownHostException, 
            IOException, CollaborationException {
        String host = props.getProperty(NMS, "localhost");
        HostPort hp = new HostPort(host, 9909);


        Class c_TrustManager;
        try {
            // The trust manager class is known only at run time, so its constructor and methods
            // are reached through reflection below.
            c_TrustManager = getX509TrustManagerClass();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CollaborationException(e.getMessage());
        }
        
        try {
            Class c_args[] = { Class.forName("com.meltatra.im.net.CertificateVerify") };
            Object args[] = { verifier };
            
            // The chosen class needs a public constructor taking one CertificateVerify and a
            // public no-argument getSocketFactory returning an SSLSocketFactory; otherwise
            // reflection throws here or the cast below fails.
            Object tm = c_TrustManager.getConstructor(c_args).newInstance(args);        
            
            SSLSocketFactory factory 
                    = (SSLSocketFactory)c_TrustManager.getMethod("getSocketFactory", 
                    null).invoke(tm, null);
                    
            socket = (SSLSocket)factory.createSocket(hp.getHostName(), 
                hp.getPort());
    
            // _connect runs only once socket is set, which both connect methods ensure.
            _connect();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            throw new CollaborationException(cnfe.getMessage());
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            throw new CollaborationException(iae.getMessage());
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
            throw new CollaborationException(nsme.getMessage());
        } catch (InstantiationException ie) {
            ie.printStackTrace();
            throw new CollaborationException(ie.getMessage());
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
            throw new CollaborationException(ite.getMessage());
        }
    }

    /**
     * Uses an already opened socket as it stands, with no trust manager setup.
     */
    public void connect(Socket s) throws UnknownHostException, 
            IOException, CollaborationException {
        socket = s;
        _connect();
    }
    
    /**
     * Probes for javax.net.ssl.SSLContext and returns the matching trust manager class; if it is
     * absent, falls back to com.sun.net.ssl and its class, and throws ClassNotFoundException if
     * neither exists.
     */
    public static Class getX509TrustManagerClass() throws Exception {
        try {
            Class.forName("javax.net.ssl.SSLContext");
            return Class.forName("com.meltatra.im.net.JavaxX509TrustManager");
        } catch (ClassNotFoundException e) {
            Class.forName("com.sun.net.ssl.SSLContext");
            return Class.forName("com.meltatra.im.net.ComSunX509TrustManager");
        }
    }
}
