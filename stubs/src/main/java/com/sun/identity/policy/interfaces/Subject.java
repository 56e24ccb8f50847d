package com.sun.identity.policy.interfaces;

import java.util.Set;

/**
 * Stand-in for the identity server's policy Subject: who a policy applies to, as a set of
 * values (for example group DNs) of the subject's type.
 */
public interface Subject {

    void setValues(Set values);
}
