/*
 * A group principal that may carry a filter and a scope; the three-argument constructor leaves
 * both null, so such a group reports itself as not dynamic.
 */
package com.meltatra.im.net;

import java.io.Serializable;

/**
 * iIMGroup is a group principal; a group with a filter is dynamic.
 */
public class iIMGroup extends iIMPrincipal implements Serializable {
    static final long serialVersionUID = -688189397440386931L;
        
    private String _filter;
    private String _scope;
    
    public iIMGroup(String uid, String server, String displayName) {
        super(uid, server, displayName);
    }
        
    public iIMGroup(String uid, String server, String displayName, String filter, String scope) {
        super(uid, server, displayName);
        _filter = filter;
        _scope = scope;
    }
    
    /**
     * Only the filter decides this; a group with a scope but no filter still counts as not
     * dynamic.
     */
    public boolean isDynamic() {
        return _filter != null;
    }
    
    public String getFilter() {
        return _filter;
    }
    
    public String getScope() {
        return _scope;
    }
}
