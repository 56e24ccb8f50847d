package com.meltatra.im.util;

import com.meltatra.im.net.iIMPrincipal;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Static string helpers: "uid@domain" addresses, text substitution, macros,
 * boolean parsing and the quoting of characters that are special in IM uids.
 */
public final class StringUtility
{
    public static final String lineSeparator = System.getProperty("line.separator");

    /** Characters quoted by quoteSpecialCharacters, each written as '%' and two hex digits. */
    private static final String SPECIAL = "%@:/\\ ,";

    private StringUtility()
    {
    }

    /**
     * The part before the first '@', or the whole address if it has none.
     */
    public static String getLocalPartFromAddress(String addr)
    {
        if (addr == null) return null;
        int i = addr.indexOf('@');
        // Cuts at the first '@', so "a@b@c" gives "a".
        return (i == -1) ? addr : addr.substring(0, i);
    }

    /**
     * The part after the first '@', or defaultDomain if there is none.
     */
    public static String getDomainFromAddress(String addr, String defaultDomain)
    {
        if (addr == null) return defaultDomain;
        int i = addr.indexOf('@');
        // Also cuts at the first '@', so "a@b@c" gives "b@c".
        return (i == -1) ? defaultDomain : addr.substring(i + 1);
    }

    /**
     * uid+"@"+domain, or uid unchanged if it already has a domain or domain is empty.
     */
    public static String appendDomainToAddress(String uid, String domain)
    {
        if (uid == null || domain == null || domain.length() == 0 || uid.indexOf('@') != -1) {
            return uid;
        }
        return uid + "@" + domain;
    }

    /**
     * Replaces every occurrence of macro in text by value (null value = "").
     */
    public static String substitute(String text, String macro, String value)
    {
        if (text == null || macro == null || macro.length() == 0) return text;
        if (value == null) value = "";
        // When macro does not occur, the same String object is returned.
        int i = text.indexOf(macro);
        if (i == -1) return text;
        StringBuffer sb = new StringBuffer(text.length());
        int from = 0;
        while (i != -1) {
            sb.append(text.substring(from, i)).append(value);
            // Matching resumes after each replacement, so value is never rescanned: replacing "a"
            // by "aa" in "aa" gives "aaaa".
            from = i + macro.length();
            i = text.indexOf(macro, from);
        }
        sb.append(text.substring(from));
        return sb.toString();
    }

    /**
     * Same as substitute(text, find, repl); note the argument order.
     */
    public static String replaceString(String find, String repl, String text)
    {
        return substitute(text, find, repl);
    }

    /**
     * Replaces each prefix+name+suffix by values.get(name) (first element if a
     * collection). Macros whose name has no value are left in place.
     */
    public static String substituteMacros(String tpl, Map values, String prefix, String suffix)
    {
        if (tpl == null || values == null) return tpl;
        StringBuffer sb = new StringBuffer(tpl.length());
        int from = 0;
        int start = tpl.indexOf(prefix);
        while (start != -1) {
            int end = tpl.indexOf(suffix, start + prefix.length());
            if (end == -1) break;
            // The name is the exact text between prefix and the next suffix. With "${", "}" and
            // n=Bob, "Hi ${n}!" gives "Hi Bob!".
            Object v = values.get(tpl.substring(start + prefix.length(), end));
            if (v instanceof Collection) v = getFirstAttr(v);
            // An unknown name leaves its macro text in place, and the search resumes after its
            // suffix.
            if (v != null) {
                sb.append(tpl.substring(from, start)).append(v.toString());
                from = end + suffix.length();
            }
            // A prefix with no later suffix ends the scan, and the rest is copied unchanged.
            start = tpl.indexOf(prefix, end + suffix.length());
        }
        sb.append(tpl.substring(from));
        return sb.toString();
    }

    /**
     * Replaces every prefix...suffix macro by repl.
     */
    public static String substituteMacros(String tpl, String prefix, String suffix, String repl)
    {
        if (tpl == null) return null;
        StringBuffer sb = new StringBuffer(tpl.length());
        int from = 0;
        int start = tpl.indexOf(prefix);
        while (start != -1) {
            int end = tpl.indexOf(suffix, start + prefix.length());
            if (end == -1) break;
            // Every complete macro is replaced whatever its name, so the map is not needed here.
            sb.append(tpl.substring(from, start)).append(repl);
            from = end + suffix.length();
            start = tpl.indexOf(prefix, from);
        }
        sb.append(tpl.substring(from));
        return sb.toString();
    }

    /**
     * Parses true/yes/on and false/no/off (any case).
     * @throws IllegalArgumentException for anything else, null included
     */
    public static boolean getBoolean(String s)
    {
        // Surrounding whitespace and case are ignored, so " Yes " is true.
        String v = (s == null) ? "" : s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("off")) return false;
        throw new IllegalArgumentException("not a boolean: " + s);
    }

    /**
     * A new Vector of the iIMPrincipals sorted by display name (case-insensitive);
     * the argument is left as it is.
     */
    public static Vector sort(Vector principals)
    {
        Vector v = new Vector(principals);
        Collections.sort(v, new Comparator() {
            public int compare(Object a, Object b) {
                return String.CASE_INSENSITIVE_ORDER.compare(name(a), name(b));
            }
            private String name(Object o) {
                iIMPrincipal p = (iIMPrincipal)o;
                String n = p.getDisplayName();
                // Principals without a display name sort by UID; those with neither sort as "",
                // that is, first.
                if (n == null) n = p.getUID();
                return (n == null) ? "" : n;
            }
        });
        return v;
    }

    /**
     * Writes each character that is special in IM uids as '%' and two hex digits.
     */
    public static String quoteSpecialCharacters(String uid)
    {
        if (uid == null) return null;
        StringBuffer sb = new StringBuffer(uid.length());
        for (int i = 0; i < uid.length(); i++) {
            char c = uid.charAt(i);
            // '%' is itself quoted, which keeps unquoteSpecialCharacters an exact inverse.
            if (SPECIAL.indexOf(c) == -1) {
                sb.append(c);
            } else {
                // Every special character is below 0x80, so two lowercase hex digits suffice: '@'
                // becomes "%40" and ' ' becomes "%20".
                sb.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of quoteSpecialCharacters; a '%' not followed by two hex digits is kept.
     */
    public static String unquoteSpecialCharacters(String uid)
    {
        if (uid == null || uid.indexOf('%') == -1) return uid;
        StringBuffer sb = new StringBuffer(uid.length());
        for (int i = 0; i < uid.length(); i++) {
            char c = uid.charAt(i);
            // Two characters must follow the '%', so a trailing "%4" is kept as it is.
            if (c == '%' && i + 2 < uid.length()) {
                int hi = Character.digit(uid.charAt(i + 1), 16);
                int lo = Character.digit(uid.charAt(i + 2), 16);
                if (hi != -1 && lo != -1) {
                    // Any hex pair is decoded, not only those quoteSpecialCharacters writes, so
                    // "%41" gives "A".
                    sb.append((char)(hi * 16 + lo));
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The first element of a collection (as a String), or null if it is empty;
     * any other value as its String.
     */
    public static String getFirstAttr(Object v)
    {
        if (v instanceof Collection) {
            Iterator it = ((Collection)v).iterator();
            // Takes the first element in the collection's iteration order; a null element gives
            // null.
            v = it.hasNext() ? it.next() : null;
        }
        return (v == null) ? null : v.toString();
    }
}
