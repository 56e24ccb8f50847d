package com.sun.identity.authentication.internal;

import java.security.Principal;

/**
 * Stand-in for the identity server's AuthPrincipal: a principal named by a user's DN or uid.
 */
public class AuthPrincipal implements Principal {
    private String name;

    public AuthPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
