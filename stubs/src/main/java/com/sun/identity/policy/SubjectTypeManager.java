package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the identity server's SubjectTypeManager: makes an empty subject of a named type
 * (for example "LDAPGroups").
 */
public class SubjectTypeManager {

    public Subject getSubject(String type) {
        return new TypedSubject(type, new HashSet());
    }

    /**
     * The subjects that getSubject makes.
     */
    static class TypedSubject implements Subject {
        String type;
        Set values;

        TypedSubject(String type, Set values) {
            this.type = type;
            this.values = values;
        }

        public void setValues(Set values) {
            this.values = new HashSet(values);
        }

        public String toString() {
            return type + values;
        }
    }
}
