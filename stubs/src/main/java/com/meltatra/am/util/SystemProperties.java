package com.meltatra.am.util;

/**
 * Stand-in for the access-manager SDK's SystemProperties: the access manager's settings, here
 * read from the Java system properties (for example -Dcom.meltatra.am.server.host=...).
 */
public class SystemProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
