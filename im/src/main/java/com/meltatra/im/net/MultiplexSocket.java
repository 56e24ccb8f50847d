package com.meltatra.im.net;

import com.meltatra.im.util.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

/*
 * This socket does the multiplexing and demuxing. There will be a netlet reader
 * and a (limited) number of channel readers.
 */
class MultiplexSocket extends Socket {
    
    /**
     * Slot i holds the factory for channel id i, so an id read off the wire indexes it directly;
     * null marks a free slot.
     */
    private MultiplexConnectionFactory[] _channel;

    private int _numChannels = 0;

    /**
     * Slot where the next free-slot search starts; it may equal _capacity, which the modulo in
     * createChannel wraps back to 0.
     */
    private int _lastIndex;

    private int _capacity;

    private InetAddress _host;

    private int _port;

    private DataOutputStream _dataos;

    private CommandToNet c2n = new CommandToNet(true);

    private MultiplexReader _reader;

    private Worker _worker;

    /**
     * Finished InputRunners kept for reuse; pushed from worker threads and popped from the reader
     * thread.
     */
    private Stack _runners = new Stack();
    
    private MultiplexSocketFactory _factory;


    // command types
    public final static byte CMD_NEW = 1;

    public final static byte CMD_CLOSE = 2;

    public final static byte CMD_DATA = 3;

    public final static byte CMD_HELLO = 4;

    public final static byte CMD_BYE = 5;

    /**
     * Connects, sends the HELLO handshake, then starts the reader thread; nothing may be read
     * before the HELLO is flushed.
     */
    public MultiplexSocket(MultiplexSocketFactory factory, InetAddress host, int port, int capacity)
            throws IOException {
        super(host, port);
        _factory = factory;
        // keeping a channel index array for faster lookups
        _channel = new MultiplexConnectionFactory[capacity];
        _capacity = capacity;
        _host = host;
        _port = port;
        _worker = new Worker(2);
        _dataos = new DataOutputStream(new BufferedOutputStream(getOutputStream()));

        // Every write to _dataos holds its lock so that frames from different threads never
        // interleave on the wire.
        synchronized (_dataos) {
            _dataos.writeByte(CMD_HELLO);
            //tell server we want version 3 command
            _dataos.writeByte(3);
            _dataos.writeByte(0); //api level, 0 is the only level now
            _dataos.flush();
        }

        // launch a reader thread
        DataInputStream is = new DataInputStream(new BufferedInputStream(getInputStream()));
        _reader = new MultiplexReader(this, is);
        _reader.start();
    }

    /**
     * Reuses a pooled runner when one is free and otherwise allocates a new one; an empty stack is
     * the only case that allocates.
     */
    private InputRunner getRunner(ConnectionFactory cf, CommandData cd) {
        InputRunner r = null;
        try {
            r = (InputRunner)_runners.pop();
            r.initialize(cf, cd);
        } catch (EmptyStackException e) {
            r = new InputRunner(cf, cd);
        }
        return r;
    }

    class InputRunner implements Runnable {
        private CommandData _cd;

        private ConnectionFactory _cf;

        InputRunner(ConnectionFactory cf, CommandData cd) {
            _cd = cd;
            _cf = cf;
        }

        void initialize(ConnectionFactory cf, CommandData cd) {
            _cd = cd;
            _cf = cf;
        }
        
        /**
         * The runner returns itself to the pool only after handleCommand finishes, so a pooled
         * runner is never re-initialized while it is still running.
         */
        public void run() {
            _cf.handleCommand(_cd);
            _runners.push(this);
        }
    }

    /**
     * Searches round-robin from _lastIndex for a free slot. For example, with capacity 4 and
     * _lastIndex 3 it probes 3, 0, 1, 2. It returns null when every slot is taken.
     */
    public synchronized MultiplexConnectionFactory createChannel(InetAddress clientHost,
            int clientPort, Properties props) throws IOException {
        for (int i = 0; i < _capacity; i++) {
            int j = (i + _lastIndex) % _capacity;
            if (_channel[j] == null) {
                MultiplexConnectionFactory c = new MultiplexConnectionFactory(j, this, props);
                _channel[j] = c;
                _lastIndex = j + 1;
                _numChannels++;

                synchronized (_dataos) {
                    try {
                        _dataos.write(CMD_NEW);
                        _dataos.writeInt(j);
                        _dataos.write(clientHost.getAddress());
                        _dataos.flush();
                    } catch (IOException e) {
                        //something screwed up
                        //remove from tables, then rethrow
                        _numChannels--;
                        _channel[j] = null;
                        throw e;
                    }
                }
                return c;
            }
        }
        return null;
    }

    /**
     * Reports whether more than half the slots are in use. For example, with capacity 512 the
     * answer is true from 257 channels on.
     */
    public boolean isPrettyFull() {
        return _numChannels * 2 > _capacity;
    }

    public boolean matches(InetAddress host, int port) {
        return _port == port && host.equals(_host);
    }

    /**
     * Sends BYE and closes the output first, then stops the reader and waits for it. The worker is
     * stopped before the runner pool is cleared, so no runner pushes itself back after the clear.
     */
    public void close() throws IOException {
        if (_dataos == null) { // the connect in the constructor failed, and Socket closes then
            super.close();
            return;
        }
        synchronized (_dataos) {
            _dataos.writeByte(CMD_BYE);
            _dataos.flush();
        }
        
        _dataos.close();

        _reader.shutdown();
        try {
            if (Thread.currentThread() != _reader) { // closing its stream, the reader ends here
                _reader.join();
            }
        } catch (Exception e) {
            //ignore
        }
        
        //the order is important here
        _worker.stop();
        _runners.clear();
        super.close();
    }

    /**
     * The slot is freed before CLOSE is sent, so the slot stays free even if the write throws.
     * A channel the server closed first has no slot left (it may be another channel's now) and
     * sends nothing.
     */
    public void close(MultiplexConnectionFactory c, int channel) throws IOException {
        synchronized (this) {
            if (_channel[channel] != c)
                return;
            deleteChannel(channel);
        }
        synchronized (_dataos) {
            _dataos.write(CMD_CLOSE);
            _dataos.writeInt(channel);
            _dataos.flush();
        }

    }

    /*
     * removes channel from the _channel array and does bookkeeping.
     */
    private synchronized void deleteChannel(int channel) {
        if (_channel[channel] == null) // closed already, from within the channel's closed()
            return;
        _channel[channel] = null;
        _numChannels--;
    }

    /**
     * Guards against ids from the server that fall outside the array bounds.
     */
    private boolean isChannelIndex(int id) {
        return id >= 0 && id < _channel.length;
    }

    /*
     * The MultiplexReader thread runs once and reads all incoming commands
     * from the netlet.
     */
    class MultiplexReader extends java.lang.Thread {

        private DataInputStream _datais;

        private boolean _shutdown;
        
        MultiplexSocket _socket;

        public MultiplexReader(MultiplexSocket s, DataInputStream is) {
            _shutdown = false;
            _datais = is;
            _socket = s;
        }
        
        public void shutdown() {
            _shutdown = true;
        }

        public void run() {
            while (!_shutdown) {
                try {
                    // A read failure or end of stream lands in the catch block, which ends the
                    // loop.
                    int cmd = _datais.readByte();
                    switch (cmd) {

                    case CMD_DATA:
                        {
                            int id = _datais.readInt();
                            CommandData nc = c2n.readCommand(_datais);
                            // Data for an unknown or already-closed channel is logged and dropped.
                            if (isChannelIndex(id) && _channel[id] != null) {
                                InputRunner runner = getRunner(_channel[id], nc);
                                _worker.addRunnable(runner);
                            } else {
                                System.err.println("received data " + Command.toString(nc)
                                    + " for non-existant channel " + id);
                            }
                        }
                        break;

                    case CMD_CLOSE:
                        {
                            int id = _datais.readInt();
                            if (isChannelIndex(id) && _channel[id] != null) {
                                _channel[id].closed("Connection closed by server");
                                deleteChannel(id);
                            }
                        }
                        break;

                    // The payload is read only to keep the stream aligned; the reply sends
                    // nothing.
                    case CMD_HELLO:
                        {
                            //no response to this
                            int channelLevel = _datais.readByte();
                            int apiLevel = _datais.readByte();
                        }
                        break;

                    case CMD_BYE:
                        {
                            //remove from the factory's socket list
                            _factory.remove(_socket);
                            //close all channels
                            for (int id = 0; id < _channel.length; id++) {
                                if (_channel[id] != null) {
                                    _channel[id].closed("Connection closed by server");
                                    deleteChannel(id);
                                }
                            }
                            _shutdown = true;
                        }
                        break;

                    default:
                        System.err.println("Unexpected command " + cmd);
                        break;

                    }
                } catch (Exception e) {
                    //remove from the factory's socket list
                    _factory.remove(_socket);
                    //close all channels
                    for (int i = 0; i < _channel.length; i++) {
                        if (_channel[i] != null) {
                            _channel[i].closed(e.toString());
                        }
                    }
                    _shutdown = true;
                    break;
                }
            }
            try {
                _datais.close();
                _datais = null;
            } catch (Exception e) {
                /* ignore */
            }
        }

    }

    /**
     * Writes one data frame: command byte, channel id, then the command body. It does not flush
     * here. A command that cannot be serialized leaves the frame empty, so the stream stays whole.
     */
    public void writeCommand(int channel, CommandData nc) throws IOException {
        synchronized (_dataos) {
            _dataos.write(CMD_DATA);
            _dataos.writeInt(channel);
            try {
                c2n.sendCommand(_dataos, nc);
            } catch (IOException e) {
                _dataos.writeInt(0);
                throw e;
            }
        }
    }
}
