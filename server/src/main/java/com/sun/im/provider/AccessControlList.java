package com.sun.im.provider;

import java.util.Enumeration;

/**
 * The access rules of a destination as archive providers see them: a default
 * access level and the AccessControlItems that override it.
 */
public interface AccessControlList {

    /**
     * One of the AccessControlItem levels, for subjects that have no item of their own.
     */
    public int getDefaultAccess();

    /**
     * @return an Enumeration of AccessControlItem
     */
    public Enumeration getAccessControlItems();
}
