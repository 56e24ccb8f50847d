/*
 * Leveled logger that writes lines of the form "[dd/Mon/yyyy:HH:mm:ss +hhmm] LEVEL: message" to a
 * PrintStream, System.out by default. Levels run from 0 (FATAL) to 5 (DEBUG), lower being more
 * severe. A message is printed when its level is at or below the current level, which starts at
 * ERROR. The static Log.out instance is the shared logger, and each instance reuses one Calendar
 * to format timestamps.
 */
package com.meltatra.im.server;

import com.meltatra.im.util.LazyDate;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

/**
  * Log compatible with syslog log levels and general logger facilities.
  * For most cases it will be sufficient to use the static member logger.
*/
public class Log {

    public static final int FATAL_ERROR = 0;
    public static final int ERROR = 1;
    public static final int NOTICE = 2;
    public static final int WARNING = 3;
    public static final int INFO = 4;
    public static final int DEBUG = 5;

    /**
     * The index of each name equals its level constant; it labels output lines and is matched by
     * setLogLevel(String).
     */
    public String [] desc = {
	"FATAL",
	"ERROR",
	"NOTICE",
	"WARNING",
	"INFO",
	"DEBUG"
    };

    // the shared default logger
    public static Log out = new Log();

    int logLevel;         // current log level
    PrintStream os;       // where to log to

    Calendar calendar = Calendar.getInstance();
    String [] shortMonths = {
	"Jan",
	"Feb",
	"Mar",
	"Apr",
	"May",
	"Jun",
	"Jul",
	"Aug",
	"Sep",
	"Oct",
	"Nov",
	"Dec"
    };

    public Log() {
	logLevel = ERROR;
	os = System.out;
    }

    public void setLogLevel(int level) {
	logLevel = level;
    }

    /**
     * Matching ignores case, e.g. "debug" sets level 5. An unknown name leaves the level unchanged
     * and logs an error.
     */
    public void setLogLevel(String level) {
	for (int i = 0; i < desc.length; i++) {
	    if (desc[i].equalsIgnoreCase(level)) {
		logLevel = i;
		return;
	    }
	}
	error("unknown log level "+level);
    }

    public int getLogLevel() { return logLevel; }

    public void setPrintStream(PrintStream ps) {
	os = ps;
    }

    private void addDate(Date d, StringBuffer sbuf) {
	calendar.setTime(d);
	int day = calendar.get(Calendar.DAY_OF_MONTH);
	if (day < 10) {
	    sbuf.append('0');
	}
	sbuf.append(day);
	sbuf.append('/');
	sbuf.append(shortMonths[calendar.get(Calendar.MONTH)]);
	sbuf.append('/');
	int year = calendar.get(Calendar.YEAR);
	sbuf.append(year);
	sbuf.append(':');
	int hour = calendar.get(Calendar.HOUR_OF_DAY);
	if (hour < 10) {
	    sbuf.append('0');
	}
	sbuf.append(hour);
	sbuf.append(':');
	int mins = calendar.get(Calendar.MINUTE);
	if (mins < 10) {
	    sbuf.append('0');
	}
	sbuf.append(mins);
	sbuf.append(':');
	int secs = calendar.get(Calendar.SECOND);
	if (secs < 10) {
	    sbuf.append('0');
	}
	sbuf.append(secs);
	sbuf.append(' ');

	// time zone offset including DST, in minutes
	int minutes = (calendar.get(Calendar.ZONE_OFFSET) +
		       calendar.get(Calendar.DST_OFFSET)) / 1000 / 60;
	int hours = minutes/60;
	minutes -= (hours * 60);

	// When hours is 0 the sign comes from minutes, so an offset of -00:30 still prints "-0030".
	if (hours > 0 || (hours == 0 && minutes >= 0)) {
	    sbuf.append("+");
	} else {
	    sbuf.append("-");
	}
	hours = java.lang.Math.abs(hours);
	if (hours < 10) {
		sbuf.append('0');
	}
	sbuf.append(hours);
	minutes = java.lang.Math.abs(minutes);
	if (minutes < 10) {
		sbuf.append('0');
	}
	sbuf.append(minutes);
    }

    private void println(int level, String msg) {
	Date d = LazyDate.getDate();
	StringBuffer out = new StringBuffer("[");
	addDate(d,out);
	out.append("] ");
	out.append(desc[level]);
	out.append(": ");
	out.append(msg);
	String print = out.toString();
	os.println(print);
    }

    public void printStackTrace(Exception e) {
	// Stack traces appear only at DEBUG level, so at the default level only the accompanying
	// message line is printed.
	if (logLevel >= DEBUG)
	    e.printStackTrace(os);
    }

    public void debug(String msg) {
	if (logLevel >= DEBUG)
	    println(DEBUG, msg);
    }
    public void notice(String msg) {
	if (logLevel >= NOTICE)
	    println(NOTICE, msg);
    }
    public void error(String msg) {
	if (logLevel >= ERROR)
	    println(ERROR, msg);
    }
    public void fatal(String msg) {
	// Printed at every non-negative level, so FATAL messages are suppressed only when a negative
	// level was set through setLogLevel(int).
	if (logLevel >= FATAL_ERROR)
	    println(FATAL_ERROR, msg);
    }
    public void warning(String msg) {
	if (logLevel >= WARNING)
	    println(WARNING, msg);
    }
    public void info(String msg) {
	if (logLevel >= INFO)
	    println(INFO, msg);
    }
}
