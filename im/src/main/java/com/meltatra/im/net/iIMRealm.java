package com.meltatra.im.net;

/**
 * Group membership lookup used by the access control lists; the server's Realm implements it.
 */
public interface iIMRealm {
    /**
     * Tells whether p belongs to group g; the realm decides how.
     */
    boolean isMemberOfGroup(iIMPrincipal p, iIMGroup g);
}
