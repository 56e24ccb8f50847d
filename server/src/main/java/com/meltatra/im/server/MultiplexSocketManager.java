/*
 * Runs one shared socket that carries many logical channels, each identified by an integer id and
 * represented by an NMSMultiSocket. A reader thread started by the constructor reads framed
 * commands (NEW, CLOSE, DATA, HELLO, BYE), updates the id-to-channel table and hands each
 * channel's work to a shared worker as InputRunner tasks, so callbacks run off the reader thread.
 * Outgoing frames are written by sendCommand, close, sendHello and sendBye from any thread, each
 * under the lock on this manager, so frames never interleave on the stream. When the reader stops,
 * it sends BYE, closes the socket and closes every channel still in the table.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.CommandData;
import com.meltatra.im.util.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

class MultiplexSocketManager implements Runnable {

    /**
     * Command byte values that open every frame on the shared stream; the reader switches on them,
     * and InputRunner reuses NEW, CLOSE and DATA to pick its task.
     */
    private static final byte CMD_NEW  = 1;
    private static final byte CMD_CLOSE= 2;
    private static final byte CMD_DATA = 3;
    private static final byte CMD_HELLO= 4;
    private static final byte CMD_BYE  = 5;

    private NMS nms;
    private Socket socket;

    private DataInputStream is;
    private DataOutputStream os;

    /**
     * Maps each Integer channel id to its NMSMultiSocket; it is written by the reader thread and
     * by close from any thread, so it relies on Hashtable's own locking.
     */
    private Hashtable connections = new Hashtable();

    static Worker _worker;
    static {
        //Worker is used to issue callbacks to the callback object
        ServerConfig sc = ServerConfig.getServerConfig();
        // The thread limit comes from the iim_server.maxthreads setting and is 50 when unset; a
        // non-numeric value makes parseInt throw here, which fails class initialization.
        int maxthreads = Integer.parseInt(sc.getSetting("iim_server.maxthreads","50"));
        // Static, so one worker serves the callbacks of every manager in the process.
        _worker = new Worker(4, maxthreads);
    }

    /**
     * Task queued on the shared worker for one channel: a NEW task registers a fresh NMSConnection
     * with nms, a CLOSE task reports the close, and a DATA task drains the channel's queued
     * buffers.
     */
    class InputRunner implements Runnable {
        NMSMultiSocket s;
        byte cmd = CMD_DATA;

        InputRunner(NMSMultiSocket s) {
            this.s = s;
            this.cmd = CMD_DATA;
        }

        InputRunner(NMSMultiSocket s, boolean bNew) {
            this.s = s;
            if (bNew) {
                this.cmd = CMD_NEW;
            } else {
                this.cmd = CMD_CLOSE;
            }
        }


        public void run() {
            switch(cmd) {
                case CMD_NEW: //notify new connection!
                    NMSConnection n = new NMSConnection(nms, s);
                    nms.addUnknownConnection(n);
                    Log.out.info("Added New connection on multiplex");
                    break;
                case CMD_CLOSE: //close sent - our end of connection has already been closed
                    s.onClose();
                    break;
                case CMD_DATA: //data sent
                    s.onData();
                    break;
            }
        }
    }

    /**
     * The reader thread starts as soon as both streams open; if opening fails, the error is only
     * logged, no thread runs and this manager never reads.
     */
    MultiplexSocketManager(Socket socket, NMS nms) {
        this.nms=nms;
        this.socket=socket;
        try {
            is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Thread t = new Thread(this);
            t.start();
        } catch (Exception e) {
            Log.out.error("Cannot open multiplex socket streams");
        }
    }

    public boolean sendCommand(Integer id, CommandData cd) {
        // socket is set to null once the reader has shut down, so sends after that fail at once.
        if (socket==null) return false;
        NMSMultiSocket connection = (NMSMultiSocket)connections.get(id);
        if (connection!=null) {
            try {
                // The command is serialized into memory first so its length is known before any
                // byte of the frame is written.
                ByteArrayOutputStream objectBaos  = new ByteArrayOutputStream(2048);
                ObjectOutputStream obos = new ObjectOutputStream(objectBaos);
                obos.writeObject(cd);
                obos.close();
                obos=null;
                ByteArrayOutputStream dataBaos  = new ByteArrayOutputStream(2048);
                DataOutputStream data = new DataOutputStream(dataBaos);
                // Frame layout: command byte, channel id, outer length, then an inner 4-byte
                // length followed by the object bytes. For a 100-byte object the outer length is
                // 104 and the inner one 100; the inner length is the header that
                // NMSMultiSocket.onData parses on the receiving side.
                data.writeByte(CMD_DATA);
                data.writeInt(id.intValue());
                data.writeInt(4+objectBaos.size());//WARNING - if the integer written by
                                                   //writeInt is changed in the underline
                                                   //DataOutputStream implementation and/or
                                                   //ByteArrayOutputStream implementation
                                                   //the following writeInt probably needs
                                                   //to change too.
                data.writeInt(objectBaos.size());
                objectBaos.writeTo(data);
                //Multiple threads might be doing this!
                //Block in order to leave one command in the socket stream only
                synchronized (this) { //as late as possible!
                    // The whole frame is copied and flushed inside the lock, so another sender's
                    // frame cannot land in the middle of it.
                    dataBaos.writeTo(os);
                    os.flush();
                }
                return true;
            } catch (Exception e) {
                Log.out.error("Error writing to multiplex server : "+e);
                // A false result makes NMSMultiSocket.sendCommand close the channel.
                return false;
            }
        } else {
            Log.out.info("MultiplexManager#"+hashCode()+" Sending to a non existant multiplex channel "+id);
            return false;
        }
    }

    public void close(Integer id) {
        // Removing first means a second close of the same id finds nothing and only logs, so the
        // CLOSE frame and onClose happen once per channel.
        NMSMultiSocket connection = (NMSMultiSocket)connections.remove(id);
        if (connection!=null) {
            try {
                if (socket!=null)
                    synchronized (this) {
                        // A CLOSE frame is just the command byte and the channel id, with no
                        // length field.
                        os.writeByte(CMD_CLOSE);
                        os.writeInt(id.intValue());
                        os.flush();
                    }
            } catch (Exception e) {
                Log.out.error("MultiplexManager#"+hashCode()+" error closing channel "+id+" : "+e.toString());
            }
            connections.remove(id);
            Log.out.debug("MultiplexManager#"+hashCode()+" channel "+id+" terminated.");
            // onClose first delivers any buffers still queued on the channel, then tells its
            // callback.
            connection.onClose();
        } else {
            Log.out.info("MultiplexManager#"+hashCode()+" Trying to close non existant channel "+id);
        }
    }

    public void sendHello() {
        try {
            if (socket!=null) {
                synchronized (this) {
                    os.writeByte(CMD_HELLO);
                    // The CMD_HELLO handler in run reads these two bytes as the major and minor
                    // protocol version, so this announces 3.0.
                    os.writeByte(3);
                    os.writeByte(0);
                    os.flush();
                }
            }
        } catch (Exception e) {
            Log.out.error("MultiplexManager#"+hashCode()+" error sending HELLO: "+e.toString());
        }
    }

    /**
     * BYE is a single byte; run treats a received BYE as the end of the session.
     */
    public void sendBye() {
        try {
            if (socket!=null) {
                synchronized (this) {
                    os.writeByte(CMD_BYE);
                    os.flush();
                }
            }
        } catch (Exception e) {
            Log.out.error("MultiplexManager#"+hashCode()+" error sending BYE");
        }
    }


    public void run() {
        boolean error = false;
        // Any error sets error, and the continue statements then leave the loop through this
        // condition; the loop also stops once nms stops running.
        while (nms.isRunning() && (!error)) {
            byte cmd = 0;
            try {
                // A failed read of the command byte, including end of stream, leaves the loop at
                // once.
                cmd = is.readByte();
            } catch (Exception e) {
                Log.out.error("MultiplexManager#"+hashCode()+" read error "+e);
                break;
            }
            switch(cmd) {
                case CMD_NEW:
                    int id;
                    // NEW carries the channel id and four more bytes that become the channel's
                    // dotted ip string.
                    byte b[] = new byte[4];
                    try {
                        id = is.readInt();
                        b[0]= is.readByte();
                        b[1]= is.readByte();
                        b[2]= is.readByte();
                        b[3]= is.readByte();
                    } catch (Exception e) {
                        error = true;
                        Log.out.error("MultiplexManager#"+hashCode()+" Error reading NEW: "+e);
                        continue;
                    }
                    Integer ID = new Integer(id);
                    NMSMultiSocket connection = (NMSMultiSocket)connections.get(ID);
                    if (connection==null) {
                        StringBuffer buff = new StringBuffer();
                        for (int i=0;i<b.length;i++) {
                            if (i>0) buff.append(".");
                            // Masking keeps bytes above 127 positive, so 0xC8 prints as 200 rather
                            // than -56.
                            buff.append(b[i] & 0xFF);
                        }
                        NMSMultiSocket ms = new NMSMultiSocket(this, ID, buff.toString());
                        connections.put(ID, ms);
                        Log.out.debug("MultiplexManager#"+hashCode()+" New channel "+id);
                        InputRunner r = new InputRunner(ms, true);
                        // The NMSConnection is created and registered on the worker, not on this
                        // reader thread.
                        _worker.addRunnable(r,true);
                    } else {
                        Log.out.error("MultiplexManager#"+hashCode()+" duplicate channel id "+id);
                        // A NEW for an id already in use closes the existing channel, which sends
                        // CLOSE back, and no new channel is made for it.
                        close(ID);
                    }
                    break;
                case CMD_CLOSE:
                    try {
                        id = is.readInt();
                    } catch (Exception e) {
                        error = true;
                        Log.out.error("MultiplexManager#"+hashCode()+" Read error "+e);
                        continue;
                    }
                    ID = new Integer(id);
                    connection = (NMSMultiSocket)connections.get(ID);
                    if (connection!=null) {
                        // The peer already closed its end, so the channel leaves the table without
                        // a CLOSE frame being sent back; its callback is told later on the worker.
                        connections.remove(ID);
                        Log.out.debug("MultiplexManager#"+hashCode()+" channel "+ID.intValue()+" closed.");
                        InputRunner r = new InputRunner(connection, false);
                        _worker.addRunnable(r);
                    } else {
                        Log.out.info("MultiplexManager#"+hashCode()+" received CLOSE for non existant channel "+id);
                    }
                    break;
                case CMD_DATA:
                    try {
                        id = is.readInt();
                    } catch (Exception e) {
                        error = true;
                        Log.out.error("MultiplexManager#"+hashCode()+" Read error "+e);
                        continue;
                    }
                    ID = new Integer(id);
                    connection = (NMSMultiSocket)connections.get(ID);
                    int len=0;
                    try {
                        len = is.readInt();
                        if (connection!=null) {
                            // The payload is read in full before it is queued, looping because
                            // read may return fewer bytes than asked.
                            byte[] ba = new byte[len];
                            int read=0;
                            while(read<len) {
                                int ret = is.read(ba, read, len-read);
                                if (ret==-1) {
                                    Log.out.error("MultiplexManager#"+hashCode()+" EOF reached while reading command data");
                                    break;
                                }
                                read+=ret;
                            }
                            // Each DATA frame's bytes are queued on the channel and a worker task
                            // drains them; the channel's own parser joins pieces, so one command
                            // may span several frames.
                            connection.addBuffer(ba, len); //queue data
                            InputRunner r = new InputRunner(connection); //And start
                            _worker.addRunnable(r);
                        } else {
                            Log.out.info("MultiplexManager#"+hashCode()+" DATA received for non existant channel "+id+ " - skipping "+len+" bytes.");
                            // For an unknown channel the payload is skipped, so the next byte read
                            // is again a command byte.
                            int skipped = is.skipBytes(len);
                            Log.out.info("MultiplexManager#"+hashCode()+" "+skipped+"/"+len+
                                         " bytes skipped for non-existant channel "+id);
                            if (len>skipped) {
                                Log.out.error("MultiplexManager#"+hashCode()+" skipped less than required: "+skipped+"/");
                            }
                        }
                    } catch (Exception e) {
                        Log.out.error("MultiplexManager#"+hashCode()+" Read error "+e);
                        error = true;
                    }
                    break;
                case CMD_HELLO:
                    try {
                        int major, minor;
                        major = is.readByte();
                        minor = is.readByte();
                        Log.out.info("MultiplexManager#"+hashCode()+" HELLO using "+major+"."+minor+" protocol");
                    } catch (Exception e) {
                        error = true;
                        Log.out.error("MultiplexManager#"+hashCode()+" Read error "+e);
                        continue;
                    }

                    // Each received HELLO is answered with this side's own HELLO.
                    sendHello();
                    break;
                case CMD_BYE:
                    Log.out.notice("MultiplexManager#"+hashCode()+" closing");
                    error = true;
                    break;
                default:
                    Log.out.error("MultiplexManager#"+hashCode()+" Unknown Command "+cmd);
                    error = true;
                    break;
            }
        }
        // BYE goes out before the socket closes, whatever ended the loop.
        sendBye();
        //called at end of stream - break happens. close and cleanup
        try {
            socket.close();
            // Clearing socket makes later sendCommand, close, sendHello and sendBye calls skip
            // writing.
            socket = null;
            os.close();
            is.close();
        } catch (Exception e) {}
        // Channels still in the table are closed here; each onClose delivers its queued data
        // before telling its callback.
        Enumeration e = connections.elements();
        while(e.hasMoreElements()) {
            NMSMultiSocket ms = (NMSMultiSocket)e.nextElement();
            ms.onClose();
        }
    }
}
