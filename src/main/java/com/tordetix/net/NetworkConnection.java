/*
 * Frames messages over one stream connection and moves them on two worker threads. A caller opens
 * the link with the URL constructor and then calls start. The thread that runs then spawns a
 * reader child and a writer child. Each child is built with the parent constructor and works only
 * through the parent's streams, flags and timestamps. The reader turns frames into PacketBuffer
 * objects for NetworkTask, and the writer drains the static queue that enqueue fills. Both loops
 * run while the parent's connected flag holds, so close stops them; a failure while still
 * connected tears the session down and calls the VM export DisConnected.
 */
package com.tordetix.net;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.connection.Connector;
import javax.midp.connection.StreamConnection;

public class NetworkConnection implements Runnable {
    /**
     * Shared by every instance: the URL constructor empties it, so messages queued before a new
     * connection are dropped, and the writer loop takes messages from its head in FIFO order.
     */
    protected static Vector sendQueue = new Vector();
    /**
     * When set, writeMessage still finishes each message but sends nothing.
     */
    public static boolean offline = false;
    protected NetworkConnection readThread;
    protected NetworkConnection writeThread;
    private Thread thread = null;
    /**
     * Kept on the parent: the writer updates it after each sent message, and the reader updates
     * lastReadTime after each message that has a body.
     */
    public long lastWriteTime = GameUtils.now();
    public long lastReadTime = GameUtils.now();
    /**
     * Header for outgoing frames; its second byte, 65, selects the 4-byte length field that
     * writeMessage writes.
     */
    protected final byte[] protocolHeader = new byte[2];
    /**
     * Its length sets how many leading header bytes readMessage compares, so only the first byte,
     * 85, is checked there; the second byte picks the length width.
     */
    protected final byte[] protocolHeaderPrefix = new byte[1];
    /**
     * When set on the parent, both loops throw at their next pass and take the disconnect path.
     */
    private boolean disconnectTest;
    private NetworkConnection parent;
    /**
     * 0 makes a child run readLoop; any other value makes it run writeLoop.
     */
    private byte mode;
    protected StreamConnection connection;
    protected DataInputStream input;
    protected DataOutputStream output;
    protected boolean connected;

    /**
     * Child constructor: it opens no streams of its own and works through the parent's at run
     * time.
     */
    public NetworkConnection(NetworkConnection parent, byte mode) {
        this.protocolHeaderPrefix[0] = 85;
        this.protocolHeader[0] = 85;
        this.protocolHeader[1] = 65;

        this.parent = parent;
        this.mode = mode;
    }

    public NetworkConnection(String url) throws IOException {
        this.protocolHeaderPrefix[0] = 85;
        this.protocolHeader[0] = 85;
        this.protocolHeader[1] = 65;

        // An optional hex value after '#' is sent to the server right after connecting
        long addr = 0L;
        int i = url.indexOf("#");
        if(i != -1) {
            String addrStr = url.substring(i + 1);
            url = url.substring(0, i);
            // The suffix is parsed as a signed hexadecimal long, and a non-hex suffix throws
            // NumberFormatException before any connection is opened.
            addr = Long.parseLong(addrStr, 16);
        }

        this.connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
        this.input = this.connection.openDataInput();
        this.output = this.connection.openDataOutput();
        this.connected = true;
        sendQueue.removeAllElements();
        // Sends the low 48 bits as 6 big-endian bytes: bits 47 to 16 as an int, then bits 15 to 0
        // as a short. 0x0A0B0C0D0E0F goes out as 0A 0B 0C 0D, then 0E 0F, and a value of 0 sends
        // nothing.
        if(addr != 0L) {
            this.output.writeInt((int)(addr >> 16));
            this.output.writeShort((int)addr);
            this.output.flush();
        }

    }

    /**
     * Fills b completely or throws at end of stream, so a normal return always yields b.length; on
     * failure the finally block zeroes whatever part was left unfilled.
     */
    protected static int readFully(InputStream s, byte[] b) throws IOException {
        int index = 0;

        int total;
        try {
            while(index < b.length) {
                int count = s.read(b, index, b.length - index);
                if(count < 0) {
                    throw new IOException("Wrong protocol");
                }

                index += count;
            }

            total = index;
        } finally {
            while(index < b.length) {
                b[index++] = 0;
            }

        }

        return total;
    }

    // Reads the body in chunks so that memory grows only with the bytes actually received
    private static byte[] readPayload(InputStream s, int size) throws IOException {
        // Example: a size of 10000 uses a 4096-byte chunk and needs at least three reads; a stream
        // that ends early throws.
        byte[] chunk = new byte[Math.min(size, 4096)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int left = size;
        while(left > 0) {
            int count = s.read(chunk, 0, Math.min(left, chunk.length));
            if(count < 0) {
                throw new IOException("Not enough input");
            }

            bos.write(chunk, 0, count);
            left -= count;
        }

        return bos.toByteArray();
    }

    /**
     * Reads size bytes big-endian as unsigned values: {0x01, 0x02} gives 258. With more than 8
     * bytes, the earlier bytes shift out of the result.
     */
    public static long bytesToLong(byte[] buffer, int offset, int size) {
        long result = 0L;

        for(int i = 0; i < size; ++i) {
            result = (result << 8) + (buffer[offset + i] & 255);
        }

        return result;
    }

    /**
     * Appends to the tail of the shared queue; the writer sends the message on a later pass.
     */
    public static void enqueue(PacketBuffer msg) {
        sendQueue.addElement(msg);
    }

    /**
     * Runs run() on a new thread for this parentless instance, and that thread spawns the reader
     * and the writer.
     */
    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * A frame is 2 header bytes, then a 4-, 2- or 1-byte length field, then the body. The length
     * counts the header and the field too: a 1-byte length of 10 means a 7-byte body. A frame
     * whose length covers no body carries no message, and null is returned for it.
     */
    public PacketBuffer readMessage() throws IOException {
        PacketBuffer msg = null;
        byte[] header = new byte[2];
        int msgSize = 0;
        if(readFully(this.input, header) == header.length) {
            for(int i = 0; i < this.protocolHeaderPrefix.length; ++i) {
                if(this.protocolHeader[i] != header[i]) {
                    throw new IOException("Wrong protocol");
                }
            }

            // The second header byte selects the width of the length field
            byte[] buffer;
            switch(header[1]) {
                case 65:
                    buffer = new byte[4];
                    break;
                case 66:
                    buffer = new byte[2];
                    break;
                case 67:
                    buffer = new byte[1];
                    break;
                default:
                    throw new IOException("Wrong protocol");
            }

            if(readFully(this.input, buffer) == buffer.length) {
                switch(header[1]) {
                    case 65:
                        // A 4-byte length above Integer.MAX_VALUE turns negative in the cast, so
                        // it yields no message.
                        msgSize = (int)bytesToLong(buffer, 0, 4);
                        break;
                    case 66:
                        msgSize = (int)(bytesToLong(buffer, 0, 2) & 65535L);
                        break;
                    case 67:
                        msgSize = (int)(bytesToLong(buffer, 0, 1) & 255L);
                }

                byte[] data = null;
                // Example: second byte 65 with length 20 leaves 20 - (2 + 4) = 14 body bytes, and
                // second byte 66 with length 6 leaves 2.
                int remaining = msgSize - (header.length + buffer.length);
                // A length at or below header plus field size gives no message rather than an
                // error.
                if(remaining > 0) {
                    data = readPayload(this.input, remaining);
                    if(data.length != remaining) {
                        throw new IOException("Not enough input");
                    }
                }

                msg = data != null ? new PacketBuffer(data) : null;
            }
        }

        return msg;
    }

    /**
     * Writes the header, then a 4-byte length that counts header, field and body, then the body; a
     * 10-byte body is sent with length 16. The frame is built in memory first, so it reaches the
     * stream in one write and one flush.
     */
    protected void writeMessage(PacketBuffer msg) throws IOException {
        msg.finish();
        if(!offline) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(this.protocolHeader);
            dos.writeInt(msg.data.length + this.protocolHeader.length + 4);
            dos.write(msg.data);
            dos.flush();
            this.output.write(bos.toByteArray());
            this.output.flush();
            dos.close();
        }
    }

    /**
     * Called on the parent from either loop when the link fails.
     */
    public void resetManager() {
        NetworkTask.disconnect();
    }

    /**
     * Called by the reader, on its own thread, for each message that has a body.
     */
    public void dispatch(PacketBuffer msg) {
        NetworkTask.enqueue(msg);
    }

    /**
     * Clears connected first, so both loops leave at their next check. Close errors are ignored,
     * and the references are nulled, so a second call only resets the flag.
     */
    public void close() {
        this.connected = false;
        if(this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
                ;
            }
        }

        if(this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
                ;
            }
        }

        if(this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
                ;
            }
        }

        this.input = null;
        this.output = null;
        this.connection = null;
    }

    /**
     * Runs on the reader child; every flag, stream and timestamp it touches belongs to the parent.
     */
    public void readLoop() {
        int pauseCounter = 0;

        while (this.parent.connected) {
            try {
                if(this.parent.disconnectTest) {
                    throw new Exception("断网测试");
                }

                // In low power mode only every third pass reads: the first two passes sleep 10 ms
                // and skip, and the third resets the counter and reads.
                if(SanguoCanvas.lowPowerMode) {
                    if(pauseCounter < 2) {
                        ++pauseCounter;

                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                            ;
                        }
                        continue;
                    }

                    pauseCounter = 0;
                }

                PacketBuffer msg = this.parent.readMessage();
                // A null result is a frame without a body; it does not update lastReadTime.
                if(msg != null) {
                    this.parent.lastReadTime = GameUtils.now();
                    this.parent.dispatch(msg);
                }
            } catch (Exception e) {
                // The teardown runs only while the parent still counts as connected, so a failure
                // caused by close reports no disconnect; the loop ends either way, and also when
                // the teardown itself throws.
                try {
                    if (this.parent.connected) {
                        NetworkTask.releaseConnection();
                        this.parent.resetManager();
                        BeamVm vm = GameVm.getById(GameVm.gameWorldId).getEngine();
                        // The VM engine stays locked while its DisConnected export runs.
                        synchronized(vm) {
                            vm.callExport("DisConnected", null);
                        }

                        break;
                    }
                    break;
                } catch (Exception ee) {
                    break;
                }
            }
        }

    }

    /**
     * Runs on the writer child. Each pass sends every queued message in order, then sleeps 50 ms
     * in the finally block, which runs even when the loop breaks.
     */
    public void writeLoop() {
        while (this.parent.connected) {
            try {
                if(this.parent.disconnectTest) {
                    throw new Exception("断网测试");
                }

                while (sendQueue.size() != 0) {
                    // The head is read and then removed, which keeps the order; a write that
                    // throws has already taken its message off the queue.
                    PacketBuffer msg = (PacketBuffer) sendQueue.elementAt(0);
                    sendQueue.removeElementAt(0);
                    this.parent.writeMessage(msg);
                    this.parent.lastWriteTime = GameUtils.now();
                }
            } catch (Exception e) {
                try {
                    if (this.parent.connected) {
                        NetworkTask.releaseConnection();
                        this.parent.resetManager();
                        BeamVm vm = GameVm.getById(GameVm.gameWorldId).getEngine();
                        synchronized(vm) {
                            vm.callExport("DisConnected", null);
                        }
                    }
                    break;
                } catch (Exception ee) {
                    break;
                }
            } finally {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                    ;
                }

            }
        }

    }

    /**
     * Without a parent, this instance only creates the two children and returns, so its own thread
     * ends at once.
     */
    @Override
    public void run() {
        if(this.parent == null) {
            this.readThread = new NetworkConnection(this, (byte)0);
            new Thread(this.readThread).start();
            this.writeThread = new NetworkConnection(this, (byte)1);
            new Thread(this.writeThread).start();
        } else if(this.mode == 0) {
            this.readLoop();
        } else {
            this.writeLoop();
        }

    }
}
