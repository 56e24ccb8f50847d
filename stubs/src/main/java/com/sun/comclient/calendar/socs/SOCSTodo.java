package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VTodo;

import java.io.Reader;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;

/**
 * Stand-in for the calendar client SDK's SOCSTodo: a to-do read from the calendar server's
 * XML text (see SOCSParser).
 */
public class SOCSTodo extends VTodo {

    SOCSTodo(Calendar calendar) {
        super(calendar);
    }

    /**
     * Returns the first to-do of the text, or null when it has none.
     */
    public static VTodo parse(Reader in, TimeZone tz) throws Exception {
        Calendar c = SOCSParser.parse(in, tz, "VTODO");
        return c == null ? null : new SOCSTodo(c);
    }
}
