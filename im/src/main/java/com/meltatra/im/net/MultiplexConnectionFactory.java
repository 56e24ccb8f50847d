/*
 * Runs the client protocol over one channel of a shared multiplexed socket. connect waits for the
 * server hello and answers with its own, and sendCommand writes a command and blocks until the
 * reply arrives. Replies come in through onReply, which stores them in a single slot and wakes the
 * waiting sender. closed also wakes the sender, so a lost channel ends the wait with an error.
 * Only one command is outstanding at a time, because sendCommand holds replyLock across the write
 * and the wait.
 */
package com.meltatra.im.net;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

public class MultiplexConnectionFactory extends ConnectionFactory {
    private MultiplexSocket _socket;
    private int _channel;
    private CommandData  _reply;
    
    public MultiplexConnectionFactory (int channel, MultiplexSocket s, Properties props) {
        super(props);
        _socket = s;
        _channel = channel;
    }
    /**
     * connect to the server.
     */
    public void connect() throws UnknownHostException,IOException,CollaborationException {
        // Marked connected before waiting, because the wait loop below ends early only when
        // connected turns false, as closed does.
        connected = true;
        
        // wait to have received the server hello...
        synchronized(receivedHello) {
            while(!bReceivedHello && connected) {
                try {
                    receivedHello.wait();
                }catch(Exception e){}
            }
        }
        sayHello();
    }
    
    void sayHello ()
        throws IOException,CollaborationException
    {
        // Say Hello
        CommandData cd = Command.create(Command.HELLO,"3.0",VERSION,VERSION,"");
        try {
            sendCommand(cd);
        } catch(CollaborationException e) {
            // A failed hello closes the connection instead of passing the exception to the caller
            // of connect.
            _close("protocol error at hello phase",false,0);
        }
        
    }
    
    /**
     * Login to server
     *@return Config info received from the server
     */
    public Config login ()
        throws CollaborationException, AuthenticationException
    {
        return _login();
    }
    /**
     * close the connection.
     */
    public void close(){
        connected = false;
        // Errors from the socket while closing this channel are ignored.
        try {
           _socket.close(this,_channel);
        }catch(Exception e){}
    }
    
    /**
     * connection has been closed by the server
     */
    synchronized protected void closed(String reason){
        connected = false;
        // Wakes a sendCommand blocked on this object, so it sees that connected is false and
        // throws.
        notify();
        
        
        fireConnectionLost(reason,0);
    }
    
    /**
     * synchronously send a command to the server,
     * waiting on response.
     * This method is thread-safe.
     * @param cd the command to send
     */
    public  CommandData sendCommand(CommandData cd)  throws CollaborationException {
          int increment = 0;
          CommandData nc = null;
        synchronized(replyLock) {
            writeCommand(cd);
           
            while(_reply == null && connected) {
                // Allows at most four waits of 5000 ms each, about 20 seconds, before the fifth
                // check throws a timeout. An early wake-up with no reply still uses up one round.
                if(++increment > 4){
                    _reply = null;
                    _pendingCommand = null;
                    throw new TimeoutException("Timeout while waiting for server response to "+Command.toString(cd));
                }else {
                    
                    // Waits on this object, not on replyLock. onReply synchronizes only on this,
                    // so it can deliver a reply while the sender still holds replyLock.
                    synchronized(this) {
                        try {
                            wait(5000);
                        } catch (Exception e) {
                            System.err.println("WAIT interrupted "+e);
                        }
                    }
                    if(!connected)
                        throw new CollaborationException("Channel closed by server");
                    // else loop;
                }
            }
        
            nc = _reply;
            _reply=null;
        }
        // Reached when the loop exits because connected was already false before any reply
        // arrived.
        if (nc == null)
            throw new CollaborationException("Command interrupted");
        // A reply with a non-zero code becomes an exception that carries the reply's text.
        if (Command.getReplyCode(nc) != 0)
             throw new CollaborationException(Command.getReplyString(nc));
        return nc;
    }

    
    /**
     * Send/Write a command to the server.
     * @param cd the command to send
     */
    
     void  writeCommand(CommandData cd) throws CollaborationException {
        try {
            _socket.writeCommand(_channel,cd);
        } catch (IOException e) {
            throw new CollaborationException(e.toString());
        }
    }
    synchronized void onReply(CommandData cd){
         // A reply that sendCommand has not yet taken is overwritten. The logged message reads the
         // old reply's first argument as an Integer.
         if(_reply != null){
            System.err.println("ERROR: <"+_channel+"> writing over last reply: "+Command.toString(((Integer)_reply.args[0]).intValue()));
        }
        _reply = cd;
        notify();
    
    }
}
