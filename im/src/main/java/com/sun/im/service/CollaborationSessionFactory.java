package com.sun.im.service;

/**
 * Creates sessions. Constructed directly, it instantiates the implementation named by the system
 * property com.sun.im.service.CollaborationSessionFactory and passes getSession and close on to
 * it. Implementations extend this class and override both methods.
 */
public class CollaborationSessionFactory {
    private CollaborationSessionFactory _impl;

    public CollaborationSessionFactory() throws CollaborationException {
        // Subclass instances skip the lookup and leave _impl null, so they must override
        // getSession and close.
        if (getClass() != CollaborationSessionFactory.class)
            return;
        // An unset property gives a null name, which Class.forName rejects and the catch below
        // reports.
        String name = System.getProperty("com.sun.im.service.CollaborationSessionFactory");
        try {
            // The named class needs a no-argument constructor and must extend this class, or the
            // cast fails.
            _impl = (CollaborationSessionFactory) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new CollaborationException("cannot create session factory " + name + ": " + e);
        }
    }

    public CollaborationSession getSession(String service, String uid, String password,
            SecureSessionListener listener) throws CollaborationException {
        return _impl.getSession(service, uid, password, listener);
    }

    public void close() {
        _impl.close();
    }
}
