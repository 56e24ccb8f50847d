package com.sun.im.provider;

import java.util.Map;
import java.util.Set;

/**
 * Single sign-on: checks a session token given as the login password and
 * keeps the session alive while the user works.
 */
public interface SSOProvider {

    /**
     * The token that verify later checks is the password the user logged in with.
     */
    public void open() throws Exception;

    /**
     * @param attributes receives the requested user attributes
     * @param attributeNames the attributes wanted
     * @return true when token is a valid session of uid
     */
    public boolean verify(String uid, String token, Map attributes, Set attributeNames);

    /**
     * @return false when the user's session has expired
     */
    public boolean refresh(String uid);

    public void close();
}
