/*
 * Represents one logical channel of a MultiplexSocketManager: sends go through the manager, which
 * frames them with this channel's id, and incoming payload arrives as byte arrays queued by
 * addBuffer. onData drains that queue through a small parser that reads a 4-byte big-endian length
 * and then that many bytes of one serialized CommandData. It keeps its position in state, readin
 * and cmdlen between calls, so a command can span buffers. Each parsed command goes to the
 * callback, which onClose clears after a final drain.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.CommandToNet;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Vector;

public class NMSMultiSocket implements NMSSocket {
    MultiplexSocketManager msMgr;
    Integer id;
    String ip;
    NMSSocketCallback callback;

    /**
     * Holds one command's bytes; bais wraps this array, so the two are replaced together when a
     * larger command arrives.
     */
    private byte[] cmdbuff=new byte[4096];
    private int[] header = new int[4];
    private ByteArrayInputStream bais = new ByteArrayInputStream(cmdbuff);
    int cmdlen, readin, state;

    private Vector buffers = new Vector(4);

    class Buffer {
        byte[] b;
        int len;

        Buffer(byte[] b, int len) {
            this.b = b;
            this.len = len;
        }
    }

    public NMSMultiSocket(MultiplexSocketManager msMgr, Integer id, String ip) {
        this.id=id;
        this.msMgr = msMgr;
        this.ip= ip;
    }

    public boolean sendCommand(CommandData cd) {
        // A failed send closes the channel, which sends CLOSE through the manager and reports
        // onClose.
        if (!msMgr.sendCommand(id, cd)) {
            close();
            return false;
        }
        return true;
    }

    public void addBuffer(byte[] b, int len) {
        buffers.add(new Buffer(b, len));
    }

    public void close() {
        msMgr.close(id);
    }

    public void setCallback(NMSSocketCallback cb) {
        callback = cb;
    }

    public void onClose() {
        NMSSocketCallback cb = callback;
        if (cb!=null) {
            onData(); // the commands queued before the close still reach the callback
            // With the callback cleared, later onClose calls find it null and do nothing.
            callback= null;
            cb.onClose();
        }
    }

    /**
     * Synchronized so buffers drained by concurrent worker tasks are parsed one at a time in queue
     * order, since the parser state is shared.
     */
    public synchronized void onData() {
        while(!buffers.isEmpty()) {
            Buffer b = (Buffer)buffers.remove(0);
            onData(b.b, b.len);
        }
    }


    public void onData(byte b[], int len) {
        int offset = 0;

        while (offset<len) {
            switch(state) {
                case 0: //header
                    header[readin] = b[offset] & 0xFF;
                    readin++;
                    offset++;
                    if (readin==4) {
                        // Big-endian length: header bytes 0, 0, 1, 4 give 256 + 4 = 260.
                        cmdlen=(header[0]<<24)      //total length
                               +(header[1]<<16)
                               +(header[2]<< 8)
                               +header[3];
                        if (cmdlen>cmdbuff.length) {
                            cmdbuff = new byte[cmdlen];
                            bais = new ByteArrayInputStream(cmdbuff);
                        }
                        state = 1;
                        readin = 0;
                    }
                    break;
                case 1:
                    int maxcopy = Math.min(cmdlen-readin, (len-offset));
                    try {
                        System.arraycopy(b, offset, cmdbuff, readin, maxcopy);
                    } catch (Exception e) {
                        Log.out.error("arraycopy Error "+e.toString()+" ip="+ip+" offset="+offset+" readin="+readin+" cmdlen="+cmdlen+" len="+len+" maxcopy="+maxcopy);
                        e.printStackTrace();
                        close();
                        return;
                    }
                    readin+= maxcopy;
                    offset+= maxcopy;
                    if (readin==cmdlen) {
                        try {
                            // only the classes that the client port lets into command data
                            ObjectInputStream obis = CommandToNet.newObjectInputStream(bais);
                            Object o = obis.readObject();
                            obis.close();
                            // reset rewinds bais to the start of cmdbuff for the next command.
                            bais.reset();
                            obis=null;
                            callback.onCommand((CommandData)o);
                        } catch (Exception e) {
                            bais.reset(); // the next command is read from the start of the buffer
                            Log.out.error("Error parsing multiplex command "+e);
                        }
                        state=0;
                        readin=0;
                    }
                    break;
            }
        }
    }

}
