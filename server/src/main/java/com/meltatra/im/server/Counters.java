package com.meltatra.im.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Static counters for the different variables of the
 * server. Available operations: add(String name), increment(String name),
 * increment(String name, int val), decrement(String name), reset(String name),
 * reset(), log(boolean reset)
 */

public class Counters
  {

      public static String CNT_SESSIONS= "sessions";
      public static String CNT_MESSAGES= "messages";
      public static String CNT_PRESENCE= "presence";
      public static String CNT_CHAT_ROOMS= "rooms";
      public static String CNT_CHAT_SUBSCRIPTIONS= "joins";
      public static String CNT_SETTINGS= "settings";

      /**
       * Names keep the order in which counters were added, so log output follows that order.
       */
      private static Hashtable _counters= new Hashtable(19);
      private static LinkedList _names= new LinkedList();

      public static void add(String name) {
	  if (! _names.contains(name))
	      _names.add(name);

	  // Adding an existing name replaces its counter with a new one, so both totals start again at
	  // zero.
	  _counters.put(name, new Counter(name));
      }

      /**
       * Increment the variable
       */
      public static void increment(String name) {
	  // Operations on a name that was never added do nothing.
	  Counter c= (Counter)_counters.get(name);
	  if (c != null) {
	      c.increment();
	  }
      }

      /**
       * increment the variable for val
       */
      public static void increment(String name, int val) {
	  Counter c= (Counter)_counters.get(name);
	  if (c != null) {
	      c.increment(val);
	  }
      }

      /**
       * Decrement the variable
       */
      public static void decrement(String name) {
	  Counter c= (Counter)_counters.get(name);
	  if (c != null) {
	      c.decrement();
	  }
      }

      /**
       * Reset the variable
       */
      public static void reset(String name) {
	  Counter c= (Counter)_counters.get(name);
	  if (c != null) {
	      c.reset();
	  }
      }

      public static void reset() {
	  for ( Iterator i= _names.iterator(); i.hasNext();) {
	      Counter c= (Counter)_counters.get((String)i.next());
	      c.reset();
	  }
      }

      /**
       * Log in two lines all the values All the variables has to have been
       * added earlier
       */
      public static void log(boolean reset) {
	  // One line holds the period values and the other the running totals, for example "STATS|
	  // sessions 3" and "STATS_CUMUL| sessions 40".
	  StringBuffer b= new StringBuffer("STATS|");
	  StringBuffer bCumul= new StringBuffer("STATS_CUMUL|");
	  for ( Iterator i= _names.iterator(); i.hasNext();) {
	      Counter c= (Counter)_counters.get((String)i.next());
	      b.append(" ");
	      b.append(c.name);
	      b.append(" ");
	      b.append(c.getCurrent());

	      bCumul.append(" ");
	      bCumul.append(c.name);
	      bCumul.append(" ");
	      bCumul.append(c.getAccumulated());
	      // The reset happens after the value has been appended, so the logged period is not lost.
	      if (reset) c.reset();
	  }
	  Log.out.notice(b.toString());// Now we are going to log it
	  Log.out.notice(bCumul.toString());// Now we are going to log it
      }

  }
