package com.sun.identity.policy;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the identity server's policy Rule: a named rule of a service and resource, with
 * its action values (action name -> Set of values such as "allow" or "deny").
 */
public class Rule {
    String name;
    private String service;
    private String resource;
    private Map actions;

    public Rule(String name, String service, String resource, Map actions) {
        this.name = name;
        this.service = service;
        this.resource = resource;
        this.actions = actions;
    }

    public Map getActionValues() {
        return actions;
    }

    public String getServiceTypeName() {
        return service;
    }

    public String getResourceName() {
        return resource;
    }

    public String toString() {
        return name + " (" + service + ", " + resource + ") " + actions;
    }
}
