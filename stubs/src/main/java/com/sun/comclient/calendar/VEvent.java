package com.sun.comclient.calendar;

import net.fortuna.ical4j.model.Calendar;

/**
 * Stand-in for the calendar client SDK's VEvent: one event, kept (by ical4j) in a calendar
 * with the time zones it uses.
 */
public class VEvent {
    private Calendar calendar;

    protected VEvent(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Returns the event as an RFC 2445 VCALENDAR object, the form of text/calendar content.
     */
    public String toRFC2445() {
        return calendar.toString();
    }
}
