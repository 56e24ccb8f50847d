package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Stand-in for the identity server's Policy: a named policy of rules and subjects, kept by
 * PolicyManager.
 */
public class Policy {
    String name;
    // rule name -> Rule
    Hashtable rules = new Hashtable();
    // subject name -> SubjectTypeManager.TypedSubject
    private Hashtable subjects = new Hashtable();

    Policy(String name) {
        this.name = name;
    }

    public Rule getRule(String ruleName) throws PolicyException {
        Rule r = (Rule) rules.get(ruleName);
        if (r == null) {
            throw new PolicyException("no rule " + ruleName + " in policy " + name);
        }
        return r;
    }

    /**
     * Replaces the rule of the same name.
     */
    public void replaceRule(Rule rule) throws PolicyException {
        getRule(rule.name);
        rules.put(rule.name, rule);
    }

    /**
     * Adds the subject; if the policy has one of that name, the new values are added to it.
     */
    public void addSubject(String subjectName, Subject subject) {
        SubjectTypeManager.TypedSubject s = (SubjectTypeManager.TypedSubject) subject;
        SubjectTypeManager.TypedSubject old = (SubjectTypeManager.TypedSubject) subjects.get(subjectName);
        if (old != null) {
            old.values.addAll(s.values);
        } else {
            subjects.put(subjectName, new SubjectTypeManager.TypedSubject(s.type, new HashSet(s.values)));
        }
    }

    public String toString() {
        return name + ": rules " + rules.values() + ", subjects " + subjects;
    }
}
