package com.sun.comclient.calendar;

import net.fortuna.ical4j.model.Calendar;

/**
 * Stand-in for the calendar client SDK's VTodo: one to-do, kept (by ical4j) in a calendar
 * with the time zones it uses.
 */
public class VTodo {
    private Calendar calendar;

    protected VTodo(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Returns the to-do as an RFC 2445 VCALENDAR object, the form of text/calendar content.
     */
    public String toRFC2445() {
        return calendar.toString();
    }
}
