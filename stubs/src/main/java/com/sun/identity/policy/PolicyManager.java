package com.sun.identity.policy;

import com.meltatra.am.sdk.Directory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the identity server's PolicyManager: the policy store, held in memory. Opened
 * with a valid sign-in token, it hands out copies of the policies and saves the ones given
 * back. At start it loads the policies of the stand-in's directory file (see
 * com.meltatra.am.sdk.Directory), one value for each action:
 * <pre>
 * policy.1.name=Default instant messaging and presence access
 * policy.1.rule.IMDefaultRule.service=SunIM
 * policy.1.rule.IMDefaultRule.resource=default
 * policy.1.rule.IMDefaultRule.action.sunIMAllowNewsManage=deny
 * </pre>
 */
public class PolicyManager {
    // policy name -> Policy
    private static Hashtable policies = new Hashtable();

    static {
        Properties p = Directory.read();
        Hashtable byIndex = new Hashtable();
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String[] part = key.split("\\.", 6);
            if (part.length == 3 && part[0].equals("policy") && part[2].equals("name")) {
                byIndex.put(part[1], new Policy(p.getProperty(key)));
            }
        }
        e = p.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String[] part = key.split("\\.", 6);
            Policy policy = (Policy) byIndex.get(part.length > 1 ? part[1] : "");
            if (policy == null || part.length < 5 || !part[2].equals("rule")) {
                continue;
            }
            String prefix = "policy." + part[1] + ".rule." + part[3] + ".";
            Rule rule = (Rule) policy.rules.get(part[3]);
            if (rule == null) {
                rule = new Rule(part[3], p.getProperty(prefix + "service"), p.getProperty(prefix + "resource"),
                        new HashMap());
                policy.rules.put(part[3], rule);
            }
            if (part.length == 6 && part[4].equals("action")) {
                Set values = new HashSet();
                values.add(p.getProperty(key));
                rule.getActionValues().put(part[5], values);
            }
        }
        e = byIndex.elements();
        while (e.hasMoreElements()) {
            Policy policy = (Policy) e.nextElement();
            policies.put(policy.name, policy);
        }
    }

    public PolicyManager(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("token not valid");
        }
    }

    public Policy getPolicy(String name) throws PolicyException {
        Policy p = (Policy) policies.get(name);
        if (p == null) {
            throw new PolicyException("no policy " + name);
        }
        return p;
    }

    /**
     * Saves the policy in place of the stored one of the same name.
     */
    public void replacePolicy(Policy policy) throws PolicyException {
        getPolicy(policy.name);
        policies.put(policy.name, policy);
    }

    public SubjectTypeManager getSubjectTypeManager() {
        return new SubjectTypeManager();
    }
}
