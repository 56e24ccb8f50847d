/*
 * Defines the numeric command codes carried in CommandData, a table of display names for them, and
 * static factories that fill a CommandData with a code and positional arguments. Every reply uses
 * command REPLY with a fixed layout: args[0] holds the replied-to code, args[1] the return code,
 * args[2] the response text, and args[3] to args[5] optional extras. The getReply methods read
 * these back by index. Every member is static.
 */
package com.meltatra.im.net;

import java.util.Hashtable;

public abstract class Command
{
  /**
   * Codes fall into bands: 10 alone, 100 to 108, 200 to 232 with no constant at 223, and 301. Each
   * constant has an entry in the name table below.
   */
  public final static int PING                = 10;

  public final static int REPLY               = 100;
  public final static int MSGADDED            = 101;
  public final static int MSGDELED            = 102;
  public final static int USERSTATUS          = 103;
  public final static int MSGSTATUS           = 104;
  public final static int ROOMUSERSTATUS      = 105;
  public final static int HELLO               = 106;
  public final static int UPDATEAVAIL         = 107;
  public final static int BYE                 = 108;

  public final static int AUTH                = 200;
  public final static int START               = 201;
  public final static int STOP                = 202;
  public final static int ADDMSG              = 203;
  public final static int DELMSG              = 204;
  public final static int SAVESETTINGS        = 205;
  public final static int ADDTOPIC            = 206;
  public final static int REMOVETOPIC         = 207;
  public final static int GETUSERS            = 208;
  public final static int GETGROUPS           = 209;
  public final static int WATCH               = 210;
  public final static int MARKREAD            = 211;
  public final static int ADDROOM             = 212;
  public final static int REMOVEROOM          = 213;
  public final static int GETACL              = 214;
  public final static int SETACL              = 215;
  public final static int CHECKACL            = 216;
  public final static int GETROOMS            = 217;
  public final static int GETTOPICS           = 218;
  public final static int GETQUEUES           = 219;
  public final static int GETSERVERS          = 220;
  public final static int GETSETTINGS         = 221;
  public final static int ISMEMBEROF          = 222;
  public final static int SETUSERSTATUS       = 224;
  public final static int GETGROUPFROMID      = 225;
  public final static int USERSEARCH          = 226;
  public final static int SAVEDESTPROPS       = 227;
  public final static int ARCHIVE             = 228;
  public final static int GETANYFROMID        = 229;
  public final static int SAVEATTRIBUTES      = 230;
  public final static int SUBSCRIBE           = 231;
  public final static int UNSUBSCRIBE         = 232;
  
  public final static int SENDGROUPS          = 301;
  
  /**
   * Maps Integer codes to display names. Integer keys compare by value, so lookups with a fresh
   * Integer find the entries. The table is filled once by the static block and then only read.
   */
  private static Hashtable ht = new Hashtable();
  static
  {
    ht.put( new Integer( PING      ), "Ping" );
    ht.put( new Integer( HELLO     ), "Hello" );
    ht.put( new Integer( REPLY     ), "Reply" );
    ht.put( new Integer( MSGADDED  ), "Msg Added");
    ht.put( new Integer( MSGDELED  ), "Msg Deled");
    ht.put( new Integer( USERSTATUS), "User Status");
    ht.put( new Integer( MSGSTATUS), "Message Status");
    ht.put( new Integer( ROOMUSERSTATUS), "Room User Status");
    ht.put( new Integer( UPDATEAVAIL ), "Update Available");
    ht.put( new Integer( BYE       ), "Bye");
    ht.put( new Integer( AUTH      ), "Auth" );
    ht.put( new Integer( START     ), "Start" );
    ht.put( new Integer( STOP      ), "Stop" );
    ht.put( new Integer( ADDMSG    ), "Add Msg");
    ht.put( new Integer( DELMSG    ), "Del Msg");
    ht.put( new Integer( SAVESETTINGS ), "Save Settings");
    ht.put( new Integer( ADDTOPIC     ), "Add Topic");
    ht.put( new Integer( REMOVETOPIC  ), "Remove Topic");
    ht.put( new Integer( GETGROUPS    ), "Get Groups");
    ht.put( new Integer( GETUSERS     ), "Get Users");
    ht.put( new Integer( WATCH        ), "Watch");
    ht.put( new Integer( MARKREAD     ), "Mark as Read");
    ht.put( new Integer( ADDROOM      ), "Add Room");
    ht.put( new Integer( REMOVEROOM   ), "Remove Room");
    ht.put( new Integer( GETACL       ), "Get ACL");
    ht.put( new Integer( SETACL       ), "Set ACL");
    ht.put( new Integer( CHECKACL     ), "Check ACL");
    ht.put( new Integer( GETTOPICS    ), "Get Topics");
    ht.put( new Integer( GETROOMS     ), "Get Rooms");
    ht.put( new Integer( GETQUEUES    ), "Get Queues");
    ht.put( new Integer( GETSERVERS   ), "Get Servers");
    ht.put( new Integer( GETSETTINGS  ), "Get Settings");
    ht.put( new Integer( SENDGROUPS   ), "Groups");
    ht.put( new Integer( SETUSERSTATUS), "Set User Status");
    ht.put( new Integer( ISMEMBEROF   ), "Is Member of");
    ht.put( new Integer( GETGROUPFROMID), "Get Group");
    ht.put( new Integer( USERSEARCH   ), "User Search");
    ht.put( new Integer( SAVEDESTPROPS ), "Save Destination Properties");
    ht.put( new Integer( ARCHIVE ),       "Archive Message");
    ht.put( new Integer( GETANYFROMID ),   "Get Any");
    ht.put( new Integer( SAVEATTRIBUTES ), "Save Attributes");
    ht.put( new Integer( SUBSCRIBE ),      "Subscribe");
    ht.put( new Integer( UNSUBSCRIBE ),    "Unsubscribe");
  }

  /**
   * Leaves args and user null, so code reading a command built here must not index into args.
   */
  public static CommandData create( int command )
  {
    CommandData data = new CommandData();
    data.command = command;
    return data;
  }
  
  /**
   * Each fixed-arity factory allocates an args array of exactly that length, so args.length tells
   * how many arguments were passed. Null arguments are kept as entries.
   */
  public static CommandData create( int command, Object arg1 )
  {
    CommandData data = new CommandData();
    data.command = command;
    data.args = new Object[1];
    data.args[0]=arg1;
    return data;
  }

  public static CommandData create( int command, Object arg1, Object arg2 )
  {
    CommandData data = new CommandData();
    data.command = command;
    data.args = new Object[2];
    data.args[0]=arg1;
    data.args[1]=arg2;
    return data;
  }

  public static CommandData create( int command, Object arg1, Object arg2, Object arg3 )
  {
    CommandData data = new CommandData();
    data.command = command;
    data.args = new Object[3];
    data.args[0]=arg1;
    data.args[1]=arg2;
    data.args[2]=arg3;
    return data;
  }

  public static CommandData create( int command, Object arg1, Object arg2, Object arg3, Object arg4 )
  {
    CommandData data = new CommandData();
    data.command = command;
    data.args = new Object[4];
    data.args[0]=arg1;
    data.args[1]=arg2;
    data.args[2]=arg3;
    data.args[3]=arg4;
    return data;
  }

  public static CommandData create( int command, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5 )
  {
    CommandData data = new CommandData();
    data.command = command;
    data.args = new Object[5];
    data.args[0]=arg1;
    data.args[1]=arg2;
    data.args[2]=arg3;
    data.args[3]=arg4;
    data.args[4]=arg5;
    return data;
  }

  /**
   * The two codes are boxed so that checkReplyCommand and getReplyCode can read args[0] and
   * args[1] back as Integer.
   */
  public static CommandData createReply( int repliedCommand, int returnCode, String response )
  {
    CommandData data = new CommandData();
    data.command = REPLY;
    data.args = new Object[3];
    data.args[0]= new Integer( repliedCommand );
    data.args[1]= new Integer( returnCode );
    data.args[2]= response;
    return data;
  }

  /**
   * The extra argument goes at index 3, after the three fixed reply slots, which is where
   * getReplyArg1 looks.
   */
  public static CommandData createReply( int repliedCommand, int returnCode, String response, Object arg1 )
  {
    CommandData data = new CommandData();
    data.command = REPLY;
    data.args = new Object[4];
    data.args[0]= new Integer( repliedCommand );
    data.args[1]= new Integer( returnCode );
    data.args[2]= response;
    data.args[3]=arg1;
    return data;
  }

  /**
   * The extras land at indexes 3 and 4, matching getReplyArg1 and getReplyArg2.
   */
  public static CommandData createReply( int repliedCommand, int returnCode, String response, Object arg1, Object arg2 )
  {
    CommandData data = new CommandData();
    data.command = REPLY;
    data.args = new Object[5];
    data.args[0]= new Integer( repliedCommand );
    data.args[1]= new Integer( returnCode );
    data.args[2]= response;
    data.args[3]=arg1;
    data.args[4]=arg2;
    return data;
  }

  public static CommandData createReply( int repliedCommand, int returnCode, String response, Object arg1, Object arg2, Object arg3 )
  {
    CommandData data = new CommandData();
    data.command = REPLY;
    data.args = new Object[6];
    data.args[0]= new Integer( repliedCommand );
    data.args[1]= new Integer( returnCode );
    data.args[2]= response;
    data.args[3]=arg1;
    data.args[4]=arg2;
    data.args[5]=arg3;
    return data;
  }

  /**
   * Valid only on a reply, because args[0] must be an Integer or the cast fails. Example: a reply
   * made with createReply(AUTH, ...) gives true for 200 and false for 201.
   */
  public static boolean checkReplyCommand( int repliedCommand, CommandData cd )
  {
    Integer i = (Integer) cd.args[0];
    if ( i.intValue() == repliedCommand )
      return true;
    return false;
  }
  
  public static int getReplyCode( CommandData cd )
  {
    // args[1] holds the return code only in commands built by createReply.
    Integer i = (Integer) cd.args[1];
    return i.intValue();
  }
  
  public static String getReplyString( CommandData cd )
  {
    return (String) cd.args[2];
  }
  
  /**
   * These read fixed indexes. getReplyArg1 on a reply made from only three arguments throws
   * ArrayIndexOutOfBoundsException, and getReplyArg3 needs the six-argument createReply.
   */
  public static Object getReplyArg1( CommandData cd )
  {
    return cd.args[3];
  }
  
  public static Object getReplyArg2( CommandData cd )
  {
	return cd.args[4];
  }
  
  public static Object getReplyArg3( CommandData cd )
  {
	return cd.args[5];
  }

  public static CommandData create( int command, Object[] args )
  {
    CommandData data = new CommandData();
    data.command = command;
    // The given array is stored, not copied, so later changes the caller makes to it show in the
    // command.
    data.args = args;
    return data;
  }

  public static String toString( CommandData data )
  {
    return toString( data.command );
  }

  public static String toString( int command )
  {
    // Example: 203 gives "command: Add Msg", while 223, which has no entry, gives "command:
    // unknown command".
    String s = (String) ht.get( new Integer( command ) );
    if ( s == null )
      s = "unknown command";
    return "command: " + s;
  }
}
