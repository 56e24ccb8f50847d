package com.meltatra.im.net;

import java.io.Serializable;

/** 
 * This class provides a data object for a return searchreply 
 */

public class UserSearchReply implements Serializable {
    /**
     * Fixed so that serialized forms stay compatible.
     */
    static final long serialVersionUID = -4410778136819545962L;
    private iIMPrincipal principals[] = null;
    private int searchStatus = 0;

    /** limit in search results exceeded */
    public static final int LIMIT_EXCEEDED = 1;
    /** ok, all things being normal */
    public static final int OK = 2;
    /** bad search argument */
    public static final int BAD_SEARCHARGUMENT = 3;
    /** search is disabled */
    public static final int SEARCH_DISABLED = 4;   
    /** some other error sorry couldnt process your args */
    public static final int ERROR = 5;   

    
    public UserSearchReply(int searchStatus, iIMPrincipal principals[]) {
        this.principals = principals;
        this.searchStatus = searchStatus;
    }
        
    public iIMPrincipal[] getPrincipals() {
        return principals;
    }
    
    public int getSearchStatus() {
        return searchStatus;
    }
    
    /**
     * Merge this UserSearchReply with given UserSearch reply object.
     * @param searchReply UserSearchReply object to merge with this reply.
     */
    public void merge(UserSearchReply searchReply) {
        iIMPrincipal mergedPrincipals[] = searchReply.getPrincipals();        
        iIMPrincipal newPrincipals[] = new iIMPrincipal[getPrincipals().length + 
                mergedPrincipals.length];
        int i = 0;
        for( i=0; i < principals.length; i++) {
            newPrincipals[i] = principals[i];
        }
        for( int j=0; j < mergedPrincipals.length; j++) {
            newPrincipals[i++] = mergedPrincipals[j];
        }
        principals = newPrincipals;
    }    
}
