/*
 * Each getSession opens a connection, records it, logs in as a secondary login and returns a
 * session whose logout closes it; close ends every session still open. The shared connections list
 * holds each factory from just after connect until its logout. connect is the one step subclasses
 * replace.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.ConnectionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.SecureSessionListener;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Session factory that logs in through a plain ConnectionFactory as a secondary login
 * (net.login=2), so that the user's primary session is left alone. Named by the system
 * property com.sun.im.service.CollaborationSessionFactory.
 */
public class iIMSecondarySessionFactory extends CollaborationSessionFactory {

    private Vector connections = new Vector();

    public iIMSecondarySessionFactory() throws CollaborationException {
        super();
    }

    public CollaborationSession getSession(String service, String uid, String password,
            SecureSessionListener listener) throws CollaborationException {
        Properties props = new Properties();
        props.put(ConnectionFactory.NMS, service);
        props.put(ConnectionFactory.USER, uid);
        props.put(ConnectionFactory.PASS, password);
        props.put(ConnectionFactory.LOGINTYPE, String.valueOf(ConnectionFactory.LOGINTYPE_SECONDARY));
        final ConnectionFactory cf;
        try {
            // An IOException from connect becomes a CollaborationException carrying its text.
            cf = connect(props, listener);
        } catch (IOException e) {
            throw new CollaborationException(e.toString());
        }
        // Recorded before login, so a failed login goes through the same logout, which removes and
        // closes the connection before the error is rethrown.
        connections.addElement(cf);
        try {
            cf.login();
        } catch (CollaborationException e) {
            logout(cf);
            throw e;
        }
        return new CollaborationSession() {
            public void logout() {
                iIMSecondarySessionFactory.this.logout(cf);
            }
        };
    }

    /**
     * Opens the connection; the secure factory overrides it.
     */
    protected ConnectionFactory connect(Properties props, SecureSessionListener listener)
            throws IOException, CollaborationException {
        ConnectionFactory cf = new ConnectionFactory(props);
        cf.connect();
        return cf;
    }

    private void logout(ConnectionFactory cf) {
        connections.removeElement(cf);
        cf.close();
    }

    /**
     * Each logout removes the first element, so the loop ends once every recorded connection has
     * been closed.
     */
    public void close() {
        while (!connections.isEmpty()) {
            logout((ConnectionFactory) connections.firstElement());
        }
    }
}
