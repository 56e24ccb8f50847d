package com.meltatra.im.util;

import java.util.Date;

/**
 * A cheap "now": the same Date object is handed out until it is a second old.
 * Callers must not change it.
 */
public final class LazyDate
{
    private static Date date = new Date();

    private LazyDate()
    {
    }

    public static synchronized Date getDate()
    {
        long now = System.currentTimeMillis();
        // Also renews when the clock went backwards, so the cached date is never ahead of now.
        if (now - date.getTime() >= 1000 || now < date.getTime()) {
            date = new Date(now);
        }
        return date;
    }
}
