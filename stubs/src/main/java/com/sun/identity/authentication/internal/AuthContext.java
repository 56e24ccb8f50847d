package com.sun.identity.authentication.internal;

/**
 * Stand-in for the identity server's AuthContext, a sign-in in progress. MigrateAcl only
 * declares a field of this type, so it has no members.
 */
public class AuthContext {
}
