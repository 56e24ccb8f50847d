package com.meltatra.im.util;

/**
 * A name pattern where '*' stands for any run of characters. A null pattern
 * matches everything. getFilterType() is 4 for a pattern without '*' (a
 * single exact name) and 1 otherwise.
 */
public class WildCardPattern
{
    private String pattern;

    public WildCardPattern(String pattern)
    {
        // A null pattern becomes "*", which matches every non-null string.
        this.pattern = (pattern == null) ? "*" : pattern;
    }

    public int getFilterType()
    {
        return (pattern.indexOf('*') == -1) ? 4 : 1;
    }

    public boolean match(String s)
    {
        return s != null && match(pattern, s);
    }

    public boolean matchIgnoreCase(String s)
    {
        return s != null && match(pattern.toLowerCase(), s.toLowerCase());
    }

    private static boolean match(String p, String s)
    {
        int star = p.indexOf('*');
        if (star == -1) return p.equals(s);
        // The text before the first '*' must be a prefix of s.
        if (!s.startsWith(p.substring(0, star))) return false;
        int pos = star;
        int from = star;
        while (true) {
            int next = p.indexOf('*', from + 1);
            if (next == -1) {
                String tail = p.substring(from + 1);
                // The tail must end s without overlapping text already matched, so "a*a" does not
                // match "a".
                return s.length() - tail.length() >= pos && s.endsWith(tail);
            }
            String part = p.substring(from + 1, next);
            // Taking each middle part at its leftmost position is enough, since the '*' after it
            // can absorb any gap.
            int i = s.indexOf(part, pos);
            if (i == -1) return false;
            pos = i + part.length();
            from = next;
        }
    }
}
