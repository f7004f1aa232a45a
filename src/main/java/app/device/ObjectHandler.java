/*
 * Runs one TCP session with a device on port 17052 as its own thread. It reads four bytes, builds
 * an AES key from the session's project GUID, those bytes and SEED, then decrypts incoming data in
 * whole 16-byte blocks. The plaintext is split into frames with a 16-byte header, checked by
 * checksum, and each payload is handed to the registered StreamListeners. Outgoing data goes
 * through send to the inner WriterThread, which frames, encrypts and writes it, either at once or
 * batched under a rate limiter; a timer task sends a one-byte ping every 30 s. After a socket
 * failure the thread retries, pauses its listeners, or blocks until wakeUp, and release takes
 * everything down and detaches from the Device.
 */
package app.device;

import android.os.Build;

import app.device2.Device;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.MdnsResolver;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import util.RateLimiter;

public final class ObjectHandler extends Thread implements Transport {
    /**
     * Third input to deriveKey, combined with the project GUID and the four bytes read first on
     * each new connection.
     */
    public static final byte[] SEED = "AXR$".getBytes();
    /**
     * First four bytes of every frame header: enqueue writes them and run checks them before it
     * trusts a length or checksum.
     */
    public static final byte[] HEADER_MAGIC = new byte[] {65, 88, 82, 52};
    public Device device;
    public Socket socket = null;
    /**
     * Decrypted bytes of a frame that was cut off at the end of a read; run copies them back to
     * the start of the buffer before the next decryption.
     */
    public final byte[] plainRemainder;
    public int plainRemainderLength;
    /**
     * Up to 15 trailing ciphertext bytes that did not fill a 16-byte block; they go in front of
     * the next read.
     */
    public final byte[] encryptedRemainder;
    public int encryptedRemainderLength;
    public Timer keepAliveTimer;
    /**
     * Also used as the lock while listeners are iterated; it is set to null by release, and run
     * reads that null as its signal to finish.
     */
    public HashSet<NetworkEvent.StreamListener> listeners;
    public AesCipher cipher;
    public WriterThread writer;
    public boolean connected;
    public boolean socketReady;
    public boolean paused;
    public boolean readyToSend;
    public boolean stopped;
    public boolean waiting;

    public ObjectHandler(Device device) {
        super();
        this.plainRemainderLength = 0;
        this.plainRemainder = new byte[1460];
        this.encryptedRemainderLength = 0;
        this.encryptedRemainder = new byte[16];
        this.connected = false;
        this.device = device;
        this.socketReady = false;
        this.paused = false;
        this.readyToSend = false;
        this.stopped = false;
        this.waiting = false;
        this.listeners = new HashSet<>();
    }

    /**
     * Calling it again does nothing, because the first call leaves listeners null. Listeners are
     * paused only when the handler was not stopped. The Device gets worker = null and stopped =
     * true under its own lock, so it sees the handler as gone.
     */
    public final void release() {
        if(this.listeners == null) {
            return;
        }

        if(this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
        }

        if(this.writer != null) {
            this.writer.interrupt();
            this.writer = null;
        }

        this.cipher = null;

        synchronized(this.listeners) {
            if(!this.stopped) {
                Iterator i = this.listeners.iterator();

                while(i.hasNext()) {
                    NetworkEvent.StreamListener listener = (NetworkEvent.StreamListener)i.next();
                    listener.pause();
                }
            }

            this.listeners.clear();
            this.listeners = null;
        }

        Device device = this.device;
        synchronized(device) {
            device.worker = null;
            device.stopped = true;
        }

        this.device = null;
        this.socketReady = false;
    }

    /**
     * Wakes one thread blocked in this.wait(), either in waitAndReconnect or in the paused branch
     * of run, which then tries connect.
     */
    public final synchronized void wakeUp() {
        this.notify();
    }

    /**
     * Returns false when there is no writer, the writer has finished, bytes is zero or less, or
     * readyToSend is still false. Otherwise it returns whether enqueue accepted the data.
     */
    public final boolean send(byte[] data, int bytes) {
        boolean sent = this.readyToSend;
        WriterThread writer = this.writer != null?this.writer:null;
        return writer == null?false:(writer.finished?false:(bytes <= 0?false:(!sent?false:writer.enqueue(data, bytes))));
    }

    /**
     * Resolves a missing address through MdnsResolver first and fails if one is still missing. It
     * then replaces any old socket (15 s read timeout, Nagle off). Only after the connection
     * succeeds does it swap in a fresh WriterThread and a keep-alive timer that first fires 30 s
     * later and then every 30 s.
     */
    public final void connect() throws IOException {
        if(this.device == null) {
            throw new IOException("Device is invalid");
        } else {
            if(this.device.address == null) {
                MdnsResolver resolver = MdnsResolver.getInstance();
                resolver.submitRequest(this.device, null, null);
                this.device.stats.begin();
                this.device.stats.end();

                if(this.device.address == null) {
                    throw new IOException("Address is null");
                }
            }

            if(this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    ;
                }
            }

            this.socket = new Socket();
            this.socket.setSoTimeout(15000);
            this.socket.setTcpNoDelay(true);

            try {
                this.socket.connect(new InetSocketAddress(this.device.address, 17052));
            } catch (ClassCastException e) {
                // On API level 26 a ClassCastException from connect is wrapped as an IOException,
                // so the callers' retry paths handle it. On other levels it is thrown as is.
                if(Build.VERSION.SDK_INT == 26) {
                    throw new IOException("Exception in connect", e);
                }

                throw e;
            } catch (IOException e) {
                LogHandler.logWarning("ObjectHandler", "Error (re)connecting socket! " + e.getMessage());
                throw e;
            }

            // The old writer is only interrupted, not joined, so for a short time two writers can
            // exist; the new one uses the new socket.
            synchronized(this) {
                if(this.writer != null) {
                    this.writer.interrupt();
                }

                this.writer = new WriterThread();
                if(this.keepAliveTimer != null) {
                    this.keepAliveTimer.cancel();
                    this.keepAliveTimer = null;
                }

                this.keepAliveTimer = new Timer();
                WriterThread.KeepAliveTask task = this.writer.new KeepAliveTask();
                this.keepAliveTimer.scheduleAtFixedRate(task, 30000L, 30000L);
                this.connected = true;
                this.socketReady = true;
            }
        }
    }

    /**
     * Each round sets waiting, blocks until notified by wakeUp or by KeepAliveTask, then tries
     * connect. It returns true once a connect succeeds and false if the thread is interrupted,
     * either while waiting or during the 100 ms pause.
     */
    public final boolean waitAndReconnect() {
        boolean success = false;

        while(!success) {
            this.waiting = true;
            synchronized(this) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that wait cleared, so the isInterrupted check
                    // just below ends the loop.
                    this.interrupt();
                }
            }

            this.waiting = false;
            if(this.isInterrupted()) {
                break;
            }

            try {
                this.connect();
                Thread.sleep(100L);
                success = true;
            } catch (InterruptedException e) {
                this.interrupt();
                break;
            } catch (IOException e) {
                LogHandler.logWarning("ObjectHandler", "msg: " + e.getMessage());
            }
        }

        return success;
    }

    /**
     * Runs in three stages. An initial connect retries through waitAndReconnect. An outer loop
     * does the four-byte key handshake. An inner loop reads, decrypts and dispatches until
     * interrupted or sent back for another handshake.
     */
    @Override
    public final void run() {
        boolean reconnect = true;
        LogHandler.logInfo("ObjectHandler", "ObjectHandler thread started.");

        try {
            this.connect();
        } catch (IOException e) {
            LogHandler.logWarning("ObjectHandler", e.getMessage());

            while(!this.connected && reconnect) {
                reconnect = this.waitAndReconnect();
            }
        }

        // 1500 bytes, while reads and remainders stay within 1460, so header reads at cursor + 11
        // stay inside the array.
        byte[] buffer = new byte[1500];
        int count = 0;
        DataInputStream stream = null;

        while(reconnect && !this.stopped) {
            // Clears any interrupt left by an earlier round, because the read loop below stops on
            // isInterrupted.
            Thread.interrupted();
            if(this.paused) {
                reconnect = false;
            } else {
                try {
                    stream = new DataInputStream(this.socket.getInputStream());
                    byte[] initialData = new byte[4];
                    stream.readFully(initialData, 0, 4);
                    // With no session the cipher is left null; the read loop then reads and drops
                    // data without decrypting it.
                    if(JalrarenHelper.session == null) {
                        LogHandler.logWarning("ObjectHandler", "Error while generating encryption key. - Utils.xmlInput is null");
                    } else {
                        byte[] sessionKey = ByteSearch.deriveKey(JalrarenHelper.session.sessionHandle.projectGuid, initialData, SEED);

                        try {
                            this.cipher = new AesCipher(sessionKey);
                        } catch (Exception e) {
                            LogHandler.logWarning("ObjectHandler", "Error while generating encryption key. - " + e.getMessage());
                            this.cipher = null;
                        }
                    }

                    reconnect = false;
                } catch (IOException e) {
                    // The first three failures each trigger an immediate reconnect. The fourth
                    // blocks in waitAndReconnect and resets the count.
                    if(count == 3) {
                        reconnect = this.waitAndReconnect();
                        count = 0;
                    } else {
                        ++count;

                        try {
                            LogHandler.logWarning("ObjectHandler", "Retrying connection..");
                            if(this.writer != null) {
                                this.writer.interrupt();
                                this.writer = null;
                            }

                            this.connect();
                            // The outer loop runs the handshake again only if the 50 ms sleep
                            // completes; an interrupt there leaves reconnect false and ends the
                            // loop.
                            reconnect = false;

                            try {
                                Thread.sleep(50L);
                                reconnect = true;
                            } catch (InterruptedException interrupted) {
                                ;
                            }
                        } catch (IOException reconnectError) {
                            LogHandler.logWarning("ObjectHandler", "reconnect failed:" + reconnectError.getMessage());
                            reconnect = this.waitAndReconnect();
                        }
                    }

                    // Interrupting itself makes the read loop below skip (unless paused), so
                    // control comes back to the handshake on the new socket.
                    this.interrupt();
                }
            }

            // Set even after a failed handshake; enqueue still refuses to send while cipher is
            // null.
            this.readyToSend = true;

            // The loop keeps going while paused even if interrupted, so a pause is always handled
            // before the thread leaves this loop.
            while(!this.isInterrupted() || this.paused) {
                // While paused, the thread blocks until woken, then reconnects and breaks to the
                // outer loop for a new handshake. If connect fails, it takes down the writer and
                // timer, pauses listeners and waits in waitAndReconnect.
                if(this.paused) {
                    synchronized(this) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            this.interrupt();
                        }
                    }

                    try {
                        this.connect();
                        Thread.sleep(100L);
                        reconnect = true;
                    } catch (InterruptedException e) {
                        this.interrupt();
                        reconnect = false;
                    } catch (IOException e) {
                        LogHandler.logWarning("ObjectHandler", "msg: " + e.getMessage());
                        this.connected = false;
                        if(this.keepAliveTimer != null) {
                            this.keepAliveTimer.cancel();
                            this.keepAliveTimer = null;
                        }

                        if(this.writer != null) {
                            this.writer.interrupt();
                            this.writer = null;
                        }

                        HashSet<NetworkEvent.StreamListener> listeners = this.listeners;
                        if(listeners != null) {
                            synchronized(listeners) {
                                for(NetworkEvent.StreamListener listener : this.listeners) {
                                    listener.pause();
                                }
                            }
                        }

                        reconnect = this.waitAndReconnect();
                    }
                    break;
                }

                // A stored plain text remainder occupies the start of the buffer;
                // encrypted data (and any leftover partial block) follows it.
                int offset;
                // Buffer layout: [0, offset) is kept for the stored plain remainder, [offset,
                // fillPosition) holds carried ciphertext, and the read appends after it. Example:
                // 40 plain and 5 encrypted remainder bytes give offset 40 and fillPosition 45.
                int fillPosition = this.plainRemainderLength;
                if(fillPosition > 0) {
                    if(this.encryptedRemainderLength > 0) {
                        LogHandler.logWarning("VH Processing +", "Prepending encrypted remainder");
                        System.arraycopy(this.encryptedRemainder, 0, buffer, fillPosition, this.encryptedRemainderLength);
                        int end = this.encryptedRemainderLength + fillPosition;
                        this.encryptedRemainderLength = 0;
                        offset = fillPosition;
                        fillPosition = end;
                    } else {
                        offset = fillPosition;
                    }
                } else {
                    if(this.encryptedRemainderLength > 0) {
                        LogHandler.logWarning("OH Processing", "Prepending encrypted remainder");
                        System.arraycopy(this.encryptedRemainder, 0, buffer, 0, this.encryptedRemainderLength);
                        fillPosition = this.encryptedRemainderLength;
                        this.encryptedRemainderLength = 0;
                    } else {
                        fillPosition = 0;
                    }

                    offset = 0;
                }

                int space = 1460 - fillPosition;

                try {
                    // Caps the ciphertext from offset to a multiple of 16. With fillPosition 45
                    // and offset 40: space 1415 rounds down to 1408, minus the 5 carried bytes
                    // gives at most 1403 new bytes.
                    int bytesRead = stream.read(buffer, fillPosition, space - space % 16 - (fillPosition - offset));
                    if(bytesRead == -1) {
                        throw new EOFException();
                    }

                    // bytesRead now counts the carried ciphertext too, so it measures everything
                    // from offset.
                    bytesRead += fillPosition - offset;

                    // A null listener set means release already ran on another thread, so this
                    // thread ends without closing the socket itself.
                    if(this.listeners == null) {
                        this.release();
                        LogHandler.logInfo("ObjectHandler", "ObjectHandler thread finished.");
                        return;
                    }

                    // With no cipher the bytes just read are dropped and nothing is carried over.
                    if(this.cipher == null) {
                        continue;
                    }

                    // Only whole 16-byte blocks are decrypted; the rest waits for the next read.
                    if(bytesRead % 16 != 0) {
                        // Example: 37 bytes leave 5 carried over, and the 32 bytes from offset are
                        // decrypted.
                        this.encryptedRemainderLength = bytesRead % 16;
                        bytesRead -= this.encryptedRemainderLength;
                        LogHandler.logWarning("OH Processing", "Extra bytes chopped");
                        System.arraycopy(buffer, bytesRead + offset, this.encryptedRemainder, 0, this.encryptedRemainderLength);
                    }

                    int plainLength = 0;

                    try {
                        // plainLength is the end of usable plaintext in the buffer. If
                        // decryptBlock throws it stays 0, and the frame loop below does not run.
                        plainLength = this.cipher.decryptBlock(buffer, offset, bytesRead) + offset;
                    } catch (Exception e) {
                        ;
                    }

                    if(this.plainRemainderLength > 0) {
                        LogHandler.logWarning("OH Processing", "Prepending plain text remainder");
                        // Puts the stored partial frame back in front of the fresh plaintext, so
                        // it reads as one run from index 0.
                        System.arraycopy(this.plainRemainder, 0, buffer, 0, this.plainRemainderLength);
                        this.plainRemainderLength = 0;
                    }

                    // Each block: 16-byte header (magic, length at 8-9, checksum at 10-11), then the padded payload.
                    int cursor = 0;
                    while(cursor < plainLength) {
                        if(buffer[cursor] == HEADER_MAGIC[0] && buffer[cursor + 1] == HEADER_MAGIC[1]
                                && buffer[cursor + 2] == HEADER_MAGIC[2] && buffer[cursor + 3] == HEADER_MAGIC[3]) {
                            byte lengthHigh = buffer[cursor + 8];
                            boolean flag = JalrarenHelper.pendingFlag;
                            // Both values are big-endian 16-bit numbers, as enqueue writes them at
                            // bytes 8-9 and 10-11.
                            int payloadLength = (lengthHigh & 255) << 8 | (buffer[cursor + 9] & 255);
                            int checksum = (buffer[cursor + 10] & 255) << 8 | (buffer[cursor + 11] & 255);
                            // The header plus payload runs past the plaintext, so the frame is
                            // incomplete.
                            if(cursor + payloadLength + 16 > plainLength) {
                                // A partial block is only kept if the whole padded block, once completed,
                                // still leaves room in the buffer for the next read.
                                int blockLength = (payloadLength + 15) / 16 * 16 + 16;
                                if(blockLength > this.plainRemainder.length - 16) {
                                    LogHandler.logInfo("OH Processing", "Block length incorrect.");
                                    break;
                                }

                                LogHandler.logWarning("OH Processing", "Block not complete.  Remainder bytes stored");
                                this.plainRemainderLength = plainLength - cursor;
                                System.arraycopy(buffer, cursor, this.plainRemainder, 0, this.plainRemainderLength);
                                break;
                            }

                            cursor += 16;

                            // Adds the payload bytes to the header checksum. enqueue stores the
                            // negated sum, so a valid frame totals 0 modulo 65536. Example:
                            // payload 1, 2 gives header 0xFFFD, and 65533 + 3 = 65536.
                            for(int sum = cursor; sum < cursor + payloadLength; ++sum) {
                                byte value = buffer[sum];
                                flag = JalrarenHelper.pendingFlag;
                                checksum += value & 255;
                            }

                            if((checksum & 65535) == 0) {
                                if(this.stopped) {
                                    break;
                                }

                                // Each listener gets the unparsed rest of the payload and returns
                                // how many bytes it used. If one uses some but not all, the pass
                                // restarts from the first listener at the new offset. The loop
                                // ends when the whole payload is used, or when a full pass uses
                                // nothing.
                                synchronized(this.listeners) {
                                    int totalParsed = 0;
                                    int parseOffset = cursor;
                                    boolean keepGoing;

                                    dispatch:
                                    do {
                                        keepGoing = false;
                                        Iterator<NetworkEvent.StreamListener> i = this.listeners.iterator();

                                        while(i.hasNext()) {
                                            int parsed = i.next().parseResponse(buffer, parseOffset, payloadLength - totalParsed);
                                            totalParsed += parsed;
                                            parseOffset += parsed;
                                            if(parsed > 0 && totalParsed < payloadLength) {
                                                keepGoing = true;
                                                break;
                                            }

                                            if(totalParsed >= payloadLength) {
                                                break dispatch;
                                            }
                                        }
                                    } while(keepGoing);
                                }

                                // Skips the payload padded up to 16 bytes; example: 20 bytes
                                // advance cursor by 32.
                                cursor += (payloadLength / 16 + (payloadLength % 16 > 0 ? 1 : 0)) * 16;
                                continue;
                            }

                            // On a bad checksum or header, the rest of the plaintext from this
                            // read is dropped.
                            LogHandler.logInfo("OH Processing", "Checksum Incorrect.");
                            break;
                        }

                        LogHandler.logInfo("OH Processing", "Header Incorrect.");
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // The 15 s read timeout is not a failure: the interrupt flag is cleared and
                    // the loop reads again.
                    Thread.interrupted();
                } catch (IOException e) {
                    // While paused or stopped, the error is ignored and the loop condition decides
                    // what happens next.
                    if(this.paused || this.stopped) {
                        continue;
                    }

                    int delay;
                    // End of stream retries at once; other errors wait 2 s before each attempt.
                    if(e instanceof EOFException) {
                        delay = 0;
                    } else {
                        LogHandler.logWarning("ObjectHandler", "IOException on read from socket! " + e.getMessage());
                        delay = 2000;
                    }

                    this.connected = false;
                    if(this.writer != null) {
                        this.writer.interrupt();
                        this.writer = null;
                    }

                    HashSet<NetworkEvent.StreamListener> listeners = this.listeners;
                    if(listeners != null) {
                        synchronized(listeners) {
                            for(NetworkEvent.StreamListener listener : this.listeners) {
                                listener.pause();
                            }
                        }
                    }

                    boolean reconnected = false;

                    // Up to six tries, each after the delay. A success adds a 100 ms pause, and an
                    // interrupt stops the attempts.
                    for(int attempt = 0; attempt < 6; ++attempt) {
                        try {
                            Thread.sleep((long)delay);
                            this.connect();
                            Thread.sleep(100L);
                            reconnected = true;
                            break;
                        } catch (IOException retryError) {
                            ;
                        } catch (InterruptedException interrupted) {
                            this.interrupt();
                            break;
                        }
                    }

                    // When interrupted, continue leaves the read loop unless paused, and the outer
                    // loop repeats only if reconnect is already true.
                    if(this.isInterrupted()) {
                        continue;
                    }

                    // One more direct attempt; if it fails, waitAndReconnect decides whether the
                    // outer loop gets another handshake.
                    if(!reconnected) {
                        try {
                            this.connect();
                        } catch (IOException reconnectError) {
                            LogHandler.logWarning("ObjectHandler", "IOException on attempted reconnection! " + reconnectError.getMessage());
                            reconnect = this.waitAndReconnect();
                            break;
                        }
                    }

                    // Breaks to the outer loop so the new socket does its own four-byte handshake
                    // before more reads.
                    reconnect = true;
                    break;
                }
            }
        }

        // Closes the stream and socket; release runs either way, so the Device is detached even if
        // closing fails.
        try {
            if(stream != null) {
                stream.close();
            }

            if(this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            LogHandler.logWarning("ObjectHandler", "ObjectHandler thread finished on socket close error.");
            this.release();
            return;
        }

        this.release();
        LogHandler.logInfo("ObjectHandler", "ObjectHandler Thread Finished.");
    }

    /**
     * Owns the socket's output stream. A packet allowed by the throttle goes into a single pending
     * slot and is written at once; a throttled packet is added to buffer and written on the next
     * cycle. Each new pending packet replaces one not yet taken.
     */
    public final class WriterThread extends Thread {
        public DataOutputStream out;
        public boolean finished;
        public boolean hasPending;
        public byte[] pending;
        public int pendingLength;
        public byte[] buffer;
        public int bufferLength;
        public boolean running;
        public RateLimiter throttle;

        public WriterThread() {
            this.finished = false;
            this.hasPending = false;
            this.buffer = new byte[1460];
            this.bufferLength = 0;
            this.running = false;
            this.throttle = new RateLimiter();
            // Starts itself, so the thread begins as soon as it is built, after its fields are
            // set.
            this.start();
        }

        @Override
        public final void run() {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                ;
            }

            // If the socket is not connected, the writer finishes at once, and send then returns
            // false.
            if(ObjectHandler.this.socket.isConnected()) {
                try {
                    this.out = new DataOutputStream(ObjectHandler.this.socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }

                this.running = true;

                // Each cycle takes the pending packet under the lock, writes it outside the lock,
                // then writes the batched buffer and waits under the lock.
                while(!this.isInterrupted() && !ObjectHandler.this.stopped) {
                    try {
                        this.out.flush();
                        byte[] pending;
                        int length;
                        synchronized(this) {
                            pending = this.pending;
                            length = this.pendingLength;
                            this.pending = null;
                            this.hasPending = false;
                        }

                        if(pending != null) {
                            this.out.write(pending, 0, length);
                        }

                        this.out.flush();
                    } catch (IOException e) {
                        // Write errors are ignored here; the reader thread notices the broken
                        // socket and reconnects.
                        ;
                    }

                    if(!this.isInterrupted()) {
                        synchronized(this) {
                            // The rate limiter restarts each cycle, after the pending packet has
                            // been written.
                            this.throttle.reset();
                            if(this.bufferLength > 0) {
                                try {
                                    this.out.write(this.buffer, 0, this.bufferLength);
                                } catch (IOException e) {
                                    ;
                                }

                                this.bufferLength = 0;
                            }

                            try {
                                // Waiting only when nothing is pending keeps a packet queued
                                // during the unlocked write from being stuck until the next
                                // notify.
                                if(!this.hasPending) {
                                    this.wait();
                                }
                            } catch (InterruptedException e) {
                                this.interrupt();
                            }
                        }
                    }
                }

                // finished tells send to refuse data, and tells KeepAliveTask to wake the handler
                // instead of pinging.
                this.out = null;
                this.pending = null;
                this.pendingLength = 0;
                this.finished = true;
            } else {
                this.finished = true;
            }

            this.hasPending = false;
        }

        /**
         * Builds a 16-byte header followed by the raw data, encrypts the whole packet, and queues
         * it. It returns true only if the packet was queued and this writer is running and alive.
         */
        public final boolean enqueue(byte[] data, int length) {
            boolean ok;
            synchronized(this) {
                AesCipher cipher = ObjectHandler.this.cipher;
                ok = false;
                if(cipher == null) {
                    return false;
                }

                byte[] cipherText;
                int packetLen;
                try {
                    // Header: magic, four zero bytes, payload length, negated byte sum, four zero bytes.
                    byte[] header = new byte[16];
                    byte[] magic = ObjectHandler.HEADER_MAGIC;
                    header[0] = magic[0];
                    header[1] = magic[1];
                    header[2] = magic[2];
                    header[3] = magic[3];
                    header[4] = 0;
                    header[5] = 0;
                    header[6] = 0;
                    header[7] = 0;
                    // Only the low 16 bits of length are stored, matching the two bytes the reader
                    // decodes.
                    header[8] = (byte)(length >> 8 & 255);
                    header[9] = (byte)(length & 255);
                    int checksum = 0;

                    for(int i = 0; i < length; ++i) {
                        byte value = data[i];
                        boolean flag = JalrarenHelper.pendingFlag;
                        // The negated byte sum makes the reader's sum of header checksum plus
                        // payload come out as 0 modulo 65536.
                        checksum -= value & 255;
                    }

                    header[10] = (byte)(checksum >> 8 & 255);
                    header[11] = (byte)(checksum & 255);
                    header[12] = 0;
                    header[13] = 0;
                    header[14] = 0;
                    header[15] = 0;
                    int total = length + 16;
                    byte[] packet = new byte[total];

                    int i;
                    for(i = 0; i < 16; ++i) {
                        packet[i] = header[i];
                    }

                    for(; i < total; ++i) {
                        packet[i] = data[i - 16];
                    }

                    cipherText = ObjectHandler.this.cipher.encryptBlock(packet, total);
                    packetLen = cipherText.length;
                } catch (Exception e) {
                    LogHandler.logWarning("ObjectHandler", "Error while encrypting message. - " + e.getMessage());
                    return false;
                }

                // If the throttle allows, the packet replaces the pending slot and the writer is
                // woken. Otherwise it is added to buffer if the total stays within 1460 bytes; if
                // not, it is dropped and false is returned.
                if(this.throttle.tryAcquire()) {
                    this.pending = cipherText;
                    this.pendingLength = packetLen;
                    this.hasPending = true;
                    this.notify();
                } else if(this.bufferLength + packetLen <= 1460) {
                    System.arraycopy(cipherText, 0, this.buffer, this.bufferLength, packetLen);
                    this.bufferLength += packetLen;
                } else {
                    return false;
                }

                // A packet can be queued yet reported as false when the writer is not running, for
                // example after its output stream failed to open.
                if(this.running && this.isAlive()) {
                    ok = true;
                }
            }

            return ok;
        }

        /**
         * Sends a one-byte zero ping through enqueue on the timer. Once the writer has finished,
         * it instead wakes a handler blocked in waitAndReconnect, so a reconnect is tried about
         * every 30 s.
         */
        public final class KeepAliveTask extends TimerTask {
            public final byte[] ping = new byte[] {0};

            public KeepAliveTask() {
                super();
            }

            @Override
            public final void run() {
                WriterThread writer = WriterThread.this;
                if(!writer.finished) {
                    writer.enqueue(this.ping, 1);
                } else {
                    ObjectHandler handler = ObjectHandler.this;
                    if(handler.waiting) {
                        synchronized(handler) {
                            handler.notify();
                        }
                    }
                }
            }
        }
    }
}
