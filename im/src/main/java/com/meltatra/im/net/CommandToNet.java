/*
 * Frames CommandData on a stream. sendCommand serializes a command and writes its byte length,
 * then the bytes; readCommand reads one such frame and deserializes it. In multiplexor mode each
 * frame carries an extra leading length, which the reader skips. One instance reuses its buffers
 * across calls, so calls on the same instance must not overlap.
 */
package com.meltatra.im.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class CommandToNet
{
  /**
   * Receive buffer, starting at 4096 bytes; it grows to fit a larger frame and is never shrunk.
   */
  private byte[] databuff;
  private ByteArrayInputStream bais;
  private ByteArrayOutputStream baos;
  private boolean useMux = false;

  public CommandToNet()
  {
    super();
    databuff = new byte[4096];
    bais = new ByteArrayInputStream( databuff );
    baos = new ByteArrayOutputStream();
  }
  
  public CommandToNet( boolean useMultiplexor )
  {
    super();
    databuff = new byte[4096];
    bais = new ByteArrayInputStream( databuff );
    baos = new ByteArrayOutputStream();
    useMux = useMultiplexor;
  }

  public CommandData readCommand( DataInputStream is ) throws IOException, ClassNotFoundException
  {
    int len;
    // skip the multiplexor length
    if(useMux)
        len = is.readInt();
    
    // In multiplexor mode the read above only consumes the outer length; this length counts the
    // serialized object alone.
    len = is.readInt();

    // A new input stream must wrap the new array, because the old stream still reads from the
    // smaller one.
    if ( len > databuff.length )
    {
      databuff = new byte[len];
      bais = new ByteArrayInputStream( databuff );
    }
    // read may return fewer bytes than requested, so this loops until the whole frame is in. A
    // negative count before then means the stream ended mid-frame.
    for ( int n = 0; n < len; )
    {
      int count = is.read( databuff, n, len - n);
      if ( count < 0 )
        throw new EOFException();
      n += count;
    }

    ObjectInputStream obis = newObjectInputStream( bais );
    Object obj = obis.readObject();
    obis.close();
    // Rewinds to the start of the buffer for the next frame. Only one object is read, so stale
    // bytes past len from earlier frames are not parsed.
    bais.reset();
    obis = null;

    if ( obj instanceof CommandData == false )
    {
      System.err.println( "Plainsocket unknown object type: " + obj );
      return null;
    }
    return (CommandData) obj;

  }

  /**
   * A stream that reads command data, letting in only the classes that commands carry.
   */
  public static ObjectInputStream newObjectInputStream( InputStream in ) throws IOException
  {
    return new ObjectInputStream( in )
    {
      protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
      {
        if ( !isPermittedClass( desc.getName() ) )
          throw new InvalidClassException( desc.getName(), "class not permitted in command data" );
        return super.resolveClass( desc );
      }
    };
  }

  /**
   * Accepts names under java., com.meltatra.im. or com.sun.im., after stripping leading array
   * brackets. Example: "[[Ljava.lang.String;" has two brackets and then 'L', leaving
   * "java.lang.String;", which passes. A primitive array such as "[I" is accepted at once.
   */
  private static boolean isPermittedClass( String name )
  {
    int i = 0;
    while ( i < name.length() && name.charAt( i ) == '[' )
      i++;
    if ( i > 0 )
    {
      if ( i >= name.length() || name.charAt( i ) != 'L' )
        return true;
      name = name.substring( i + 1 );
    }
    return name.startsWith( "java." )
        || name.startsWith( "com.meltatra.im." )
        || name.startsWith( "com.sun.im." );
  }

  public void sendCommand( DataOutputStream os, CommandData cd ) throws IOException
  {
    baos.reset(); // drops what a failed earlier command left

    ObjectOutputStream obos = new ObjectOutputStream( baos );
    
    obos.writeObject( cd );
    obos.close();
    obos = null;

    int len = baos.size();
    // Example: in multiplexor mode a 120-byte object is sent as 124, then 120, then the 120 bytes;
    // the outer length includes the four-byte inner length.
    if(useMux)
        os.writeInt( len + 4 );//for the multiplexor length on the server
    os.writeInt( len );
    baos.writeTo( os );

    baos.reset();
    os.flush();
  }
  
}
