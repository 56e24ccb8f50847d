package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VEvent;

import java.io.Reader;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;

/**
 * Stand-in for the calendar client SDK's SOCSEvent: an event read from the calendar server's
 * XML text (see SOCSParser).
 */
public class SOCSEvent extends VEvent {

    SOCSEvent(Calendar calendar) {
        super(calendar);
    }

    /**
     * Returns the first event of the text, or null when it has none.
     */
    public static VEvent parse(Reader in, TimeZone tz) throws Exception {
        Calendar c = SOCSParser.parse(in, tz, "VEVENT");
        return c == null ? null : new SOCSEvent(c);
    }
}
