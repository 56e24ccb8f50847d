package com.meltatra.im.util;

import java.util.ResourceBundle;

/**
 * A resource bundle wrapper that never throws: the bundle is loaded on first
 * use, and a missing bundle or key gives the key with '_' read as ' '
 * ("Authentication_Failed" reads "Authentication Failed").
 */
public class SafeResourceBundle
{
    private String baseName;
    private ResourceBundle bundle;
    private boolean loaded;

    public SafeResourceBundle(String baseName)
    {
        this.baseName = baseName;
    }

    public String getString(String key)
    {
        // A null key gives "" and never reaches the bundle.
        if (key == null) return "";
        ResourceBundle b = getBundle();
        if (b != null) {
            try {
                // Catches MissingResourceException for a missing key and ClassCastException for a
                // non-String value.
                return b.getString(key);
            } catch (RuntimeException e) {
                // missing key or not a String: fall through
            }
        }
        return key.replace('_', ' ');
    }

    /**
     * Synchronized so that, across threads, the bundle is looked up only once.
     */
    private synchronized ResourceBundle getBundle()
    {
        if (!loaded) {
            // Set before loading, so a failed load is not retried on later calls.
            loaded = true;
            try {
                bundle = ResourceBundle.getBundle(baseName);
            } catch (RuntimeException e) {
                bundle = null;
            }
        }
        return bundle;
    }
}
