/*
 * Keeps a TCP session to one device on its own thread: it reads encrypted frames, decrypts and
 * checksums them, then parses variable reports and command error replies, while the inner
 * SendThread writes outgoing encrypted frames to the same socket. run() connects, waits for a
 * 4-byte key request, derives an AesCipher from it, then either resends monitoring requests or
 * flushes staged messages before entering its read loop. Listeners are kept in handlers, mapped to
 * the Attribute in variables whose 16-byte GUID they follow, or to null until a report for that
 * GUID arrives. Request (0xAF) and set (0xAD) messages go through queueMessage to the send thread,
 * or into a staging buffer when no cipher exists yet. A Timer runs KeepAliveTask every 30 seconds,
 * and reset() tears the shared state down once run() ends.
 */
package app.device;

import android.content.Context;
import android.os.Build;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.device2.Device;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.MdnsResolver;
import app.logging.NetworkEvent;
import app.logging.ZoneManager.Attribute;
import app.logging.ZoneManager.BooleanValue;
import app.logging.ZoneManager.IntValue;
import app.logging.ZoneManager.StringValue;
import util.RateLimiter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Establishes a TCP session to a device to receive reports of monitored
 * variables and to send value changes.
 */
public final class VariableHandler extends Thread implements Transport {

    /**
     * Passed with the project GUID and the received key request to ByteSearch.deriveKey when the
     * session key is built in run().
     */
    public static final byte[] MAGIC_PREFIX = "AXR$".getBytes();
    /**
     * Four bytes that open every 16-byte frame header; encryptAndSend and enqueue write them, and
     * the read loop stops parsing a buffer at the first frame that does not start with them.
     */
    public static final byte[] HEADER = {0x41, 0x58, 0x52, 0x34};
    /**
     * Upper bound for one socket read and the capacity of plainRemainder; encryptAndSend also
     * copies its encrypted output into the send blocks in chunks of at most this size.
     */
    private static final int BUFFER_SIZE_PLAIN = 1460;
    /**
     * Read buffer size, kept above BUFFER_SIZE_PLAIN because run() never reads more than 1460
     * bytes, including prepended remainders, in one pass.
     */
    private static final int BUFFER_SIZE_DECRYPT = 1500;
    /**
     * Most bytes one send block may hold; data that would push a block past this starts the next
     * block.
     */
    private static final int BUFFER_SIZE_ENCRYPT = 1460;
    /**
     * Ten blocks of 1460 bytes, 14600 in all; the same size is used for the staging buffer filled
     * by queueMessage.
     */
    private static final int BUFFER_SIZE_SEND = BUFFER_SIZE_ENCRYPT * 10;
    /**
     * Index of the last send block; bufferStarts and bufferEnds have ten entries, so when block 9
     * is full new data is discarded instead of advancing.
     */
    private static final int SEND_MAX_BLOCKS = 9;
    /**
     * Capacity of partialHeader; a leftover fragment of 64 bytes or more is not kept.
     */
    private static final int HEADER_LENGTH = 64;

    /**
     * Replaced on every connect(); the previous socket is closed first.
     */
    public Socket socket;
    public Device device;
    /**
     * Null until run() handles a key request; while null, enqueue and encryptAndSend return false
     * and messages wait in the staging buffer.
     */
    public AesCipher cipher;
    public boolean active;
    /**
     * Set by connect() and cleared when a reconnect attempt in run() fails; the start-up loop in
     * run() keeps calling waitForReconnect while it is false.
     */
    public boolean linked;
    /**
     * When set, the read loop blocks on this object's monitor and reconnects once it is notified.
     */
    public boolean paused;
    public boolean suspended;
    /**
     * Set after a reconnect so that the next key exchange calls resendAll instead of flushBuffer.
     */
    public boolean needsResend;
    /**
     * True only while waitForReconnect is blocked in wait(); KeepAliveTask reads it to decide
     * whether to notify this object once the sender has finished.
     */
    public boolean waiting;
    public boolean stopRequested;
    /**
     * Set by notifyHandlers; the next successful waitForReconnect consumes it instead of setting
     * needsResend.
     */
    public boolean restarting;
    /**
     * Copied into each Attribute's pending flag when a listener subscribes; resetPending acts only
     * while it is set.
     */
    public boolean pendingChanges;
    /**
     * Fixed at construction from the ADP version; it enlarges encryptAndSend's staging array, lets
     * queueMessage flush a full staging buffer, and lifts the 22-request cap in resendAll.
     */
    public boolean encryptionEnabled;

    /**
     * Recreated by each connect(); other methods copy the field to a local before use because
     * run() may null it during a reconnect.
     */
    public SendThread sender;
    /**
     * Drives KeepAliveTask; cancelled and replaced on every connect() and cancelled in reset().
     */
    public Timer timer;

    /**
     * Bytes of buffer in use; both fields are read and written only under this object's monitor.
     */
    public int bufferLength = 0;
    /**
     * Staging area for messages the send thread could not take, such as those queued before the
     * key exchange; flushBuffer encrypts and sends it.
     */
    public byte[] buffer = null;

    /**
     * Sixteen bytes derived from device.guid, appended after the variable GUID in every request
     * and set message.
     */
    public final byte[] deviceKey;

    /**
     * Raw map from SessionListener to its Attribute, or to null while the listener waits for a
     * first report; its monitor also guards variables and ignoredIds.
     */
    public final HashMap handlers = new HashMap();
    /**
     * Attributes known from reports; lookups compare their bytes field to a GUID with
     * Arrays.equals, so equal contents match even in different arrays.
     */
    public final HashSet<Attribute> variables = new HashSet<Attribute>();
    /**
     * UUIDs already requested with no matching Attribute, so repeated subscriptions to the same
     * GUID do not send the request again.
     */
    public final HashSet<UUID> ignoredIds = new HashSet<UUID>();

    public int partialHeaderLength;
    /**
     * Trailing bytes of one decrypted payload that did not form a whole message; run() puts them
     * in front of the next checked payload before calling processIncoming.
     */
    public final byte[] partialHeader;
    public int plainRemainderLength;
    /**
     * Decrypted bytes of a frame whose body ran past the end of the current read; run() moves them
     * to the front of buf on the next pass.
     */
    public final byte[] plainRemainder;
    public int encryptedRemainderLength;
    /**
     * Up to 15 ciphertext bytes past the last 16-byte boundary, kept because the cipher decrypts
     * whole blocks only; prepended to the next read.
     */
    public final byte[] encryptedRemainder;

    /**
     * Constructor
     */
    public VariableHandler(Device device)
    {
        socket = null;

        partialHeaderLength = 0;
        partialHeader = new byte[HEADER_LENGTH];
        plainRemainderLength = 0;
        plainRemainder = new byte[BUFFER_SIZE_PLAIN];
        encryptedRemainderLength = 0;
        encryptedRemainder = new byte[16];

        active = false;
        linked = false;
        paused = false;
        suspended = false;
        needsResend = false;
        waiting = false;
        stopRequested = false;
        restarting = false;
        pendingChanges = false;
        // Evaluated once here, so a later change of JalrarenHelper.adpVersion does not affect this
        // instance.
        encryptionEnabled = (JalrarenHelper.adpVersion >= 2.4f);

        this.device = device;
        // Requires a device with a usable guid; the derived key is kept even after reset() sets
        // device to null.
        deviceKey = JalrarenHelper.uuidFromString(device.guid);
    }

    /**
     * Key set method.  Supports null values.
     *
     * @param map Map to get keys
     * @param value Value to match
     * @return Set<T> containing keys with the specified value or a null value
     */
    public static <T, E> Set<T> keysWithValue(Map<T, E> map, E value)
    {
        // Collects keys mapped to value and, in every case, keys mapped to null; for map {A→v,
        // B→null, C→w} and value v the result is {A, B}, and with value null only B comes back, so
        // callers that need exact matches check handlers.get again.
        Set<T> keys = new HashSet<T>();
        for(Map.Entry<T, E> entry: map.entrySet()) {
            if((value != null && value.equals(entry.getValue())) || entry.getValue() == null) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * Called only at the end of run(): stops the timer and send thread, drops the cipher and all
     * subscription state, and detaches the device after marking it online and clearing its pinger;
     * a later connect() on this instance throws because device is null.
     */
    public final void reset()
    {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        if(sender != null) {
            sender.interrupt();
            sender = null;
        }

        cipher = null;

        synchronized(handlers) {
            handlers.clear();
            variables.clear();
            ignoredIds.clear();
        }

        // Device fields are changed under the device's own monitor, which other users of the
        // device presumably share.
        synchronized(device) {
            device.pinger = null;
            device.online = true;
        }
        device = null;

        active = false;
    }

    /**
     * Notifies handlers of change in link state
     * @param enable True if enabling variables
     */
    public final void notifyHandlers(boolean enable)
    {
        // Marks the coming reconnect as a restart so waitForReconnect will not request a resend,
        // and cancels any resend already due.
        restarting = true;
        needsResend = false;
        synchronized(handlers) {
            // Every non-null listener hears the new state, including listeners still mapped to
            // null.
            for(Object listener : handlers.keySet()) {
                if(listener != null) {
                    ((NetworkEvent.SessionListener)listener).onEnabled(enable);
                }
            }
            // On disable each mapped Attribute is marked not enabled, so the next subscribe or set
            // for it sends a fresh request first.
            if(!enable) {
                for(Object value : handlers.values()) {
                    if(value != null) {
                        ((Attribute)value).enabled = enable;
                    }
                }
            }
        }
    }

    /**
     * Queues a message to be sent
     *
     * @param guid GUID to send message for
     * @param fid Function ID to send
     * @param flags Flags
     * @param value Value to send
     * @param urgent True to skip the send thread and add the message to the buffer
     *
     * @return True if handed to the send thread sucessfully
     */
    public final boolean queueMessage(byte[] guid, int fid, int flags, Object value, boolean urgent)
    {
        // Returns true only when the send thread accepted the message; a message copied into the
        // staging buffer, or one not built at all, yields false.
        int length;
        byte[] message = null;

        // Request message, 36 bytes: opcode, length low byte then high byte, flags, 16-byte GUID
        // at offset 4 and device key at offset 20; the GUID is expected to be 16 bytes, as the
        // array leaves room for no more.
        if(fid == 0xAF) {
            length = 4 + 16 + 16;
            message = new byte[length];
            message[0] = (byte)fid;
            // 36 is stored as 0x24 then 0x00.
            message[1] = (byte)(length & 0xff);                   //length 1st byte
            message[2] = (byte)((length >> 8) & 0xff);            //length 2nd byte
            message[3] = (byte)flags;                             //flags
            System.arraycopy(guid, 0, message, 4, guid.length);   //GUID
            System.arraycopy(deviceKey, 0, message, 4 + 16, deviceKey.length);  //device key
        } else if(fid == 0xAD && value != null) {
            synchronized(handlers) {
            for(Attribute v: variables) {
                // A known but disabled Attribute gets a request with the same urgency before the
                // set, so the device reports it first; the nested call takes the handlers monitor
                // again, which Java allows for the same thread.
                if(v.enabled == false && Arrays.equals(v.bytes, guid)) {
                    //request the variable before changing it
                    queueMessage(guid, 0xAF, 0, null, urgent);
                    //wait a bit for it to process
                    if(!urgent) {
                        try {
                            // Only non-urgent sets pause 5 ms so the request can reach the send
                            // thread ahead of the set.
                            Thread.sleep(5);
                        } catch(InterruptedException ex) { }
                    }
                    break;
                }
            }
            }
            // dataValue stays 0 for strings, which are rejected below.
            int dataLength, dataValue = 0;

            if(value instanceof Boolean) {
                dataValue = ((Boolean)value)?1:0;
                dataLength = 4;
            } else if(value instanceof Integer) {
                dataValue = ((Integer)value).intValue();
                dataLength = 4;
            } else {
                dataLength = ((String)value).length();
            }

            // 38 bytes of framing: six header bytes plus GUID and device key; a Boolean or Integer
            // gives length 42, and Integer 300 is written at offsets 6 to 9 as 0x2C, 0x01, 0x00,
            // 0x00.
            length = dataLength + 38;
            message = new byte[length];
            message[0] = (byte)fid;
            message[1] = (byte)(length & 0xff);         //length 1st byte
            message[2] = (byte)((length >> 8) & 0xff);  //length 2nd byte
            message[3] = (byte)flags;                   //flags
            // The data length is also stored low byte first, 4 for every value sent.
            message[4] = (byte)(dataLength & 0xff);  //data length 1st Byte
            message[5] = (byte)((dataLength >> 8) & 0xff);  //data length 2nd byte

            if(value instanceof Boolean || value instanceof Integer) {
                message[6] = (byte)(dataValue & 0xff);           //value byte 1 of 4
                message[7] = (byte)((dataValue >> 8) & 0xff);    //value byte 2 of 4
                message[8] = (byte)((dataValue >> 16) & 0xff);   //value byte 3 of 4
                message[9] = (byte)((dataValue >> 24) & 0xff);   //value byte 4 of 4

                System.arraycopy(guid, 0, message, 10, guid.length);
                System.arraycopy(deviceKey, 0, message, 10 + 16, deviceKey.length);

            } else {
                //strings are not sent
                return false;
            }
        }

        // message stays null for any fid other than 0xAF or 0xAD.
        if(message != null) {
            if(!urgent) {
                int bytesSent = message.length;
                // The field is copied once because run() may set it to null while this runs on
                // another thread.
                SendThread thread = sender;

                //put message in send queue, falls back to buffer if busy
                if(thread != null && !thread.finished && bytesSent > 0 && thread.enqueue(message, bytesSent)) {
                    // Urgent messages, and messages enqueue did not confirm, continue to the
                    // staging buffer below.
                    return true;
                }
            }

            // Guards buffer and bufferLength, which flushBuffer and run() use through the same
            // monitor.
            synchronized(this) {
                //check if buffer will overrun boundary
                if(buffer == null || bufferLength >= BUFFER_SIZE_SEND - message.length) {
                    //flush existing buffer if needed
                    if(bufferLength > 0 && encryptionEnabled) {
                        // A new buffer is started when none exists or when the message would not
                        // fit below 14600 bytes: with 14570 used and a 42-byte message, 14570 ≥
                        // 14558, so the old contents are handed to encryptAndSend first only when
                        // encryptionEnabled is set.
                        encryptAndSend(buffer, bufferLength);
                    }

                    //create a new buffer to hold the packet
                    buffer = new byte[BUFFER_SIZE_SEND];
                    bufferLength = 0;

                    //copy message in
                    System.arraycopy(message, 0, buffer, 0, message.length);
                    bufferLength += message.length;
                } else {
                    //filling existing buffer
                    System.arraycopy(message, 0, buffer, bufferLength, message.length);
                    bufferLength += message.length;
                }
            }
        }

        return false;
    }

    /**
     * Adds an encryption header to each message, encrypts it and hands it to the send thread.
     *
     * @param message Data buffer to send.
     * @param messageLength Length of message.
     * @return True on success, false on error.
     */
    public final boolean encryptAndSend(byte[] message, int messageLength)
    {
        // Splits a run of concatenated messages by the length field at offsets 1–2 of each, wraps
        // each in a 16-byte header, encrypts it as its own frame, gathers the results in tempBuf
        // and copies them into the sender's blocks; false when there is no live sender, no cipher,
        // no data or an encryption error.
        boolean success = false;
        int staticBlockLength = 16;
        SendThread sender = this.sender;
        if(sender == null || sender.finished || messageLength <= 0) {
            return success;
        }
        // Holds the sender's monitor, the one enqueue and SendThread.run use, so block pointers do
        // not change while the sender writes them out.
        synchronized(sender) {
            if(cipher != null) {
                success = true;
                // With encryption on, the staging array is one and a half times the input, 63
                // bytes for a 42-byte message; otherwise it is fixed at 1460.
                byte[] tempBuf = new byte[encryptionEnabled?(messageLength * 3 / 2):BUFFER_SIZE_PLAIN];
                int messagePos = 0;

                //encrypt each message
                for(int i = 0; i < messageLength;) {
                    try
                    {
                        // Message length at offsets 1 and 2 of the current message; the loop
                        // advances by this amount, so the input must be a tight sequence of
                        // messages.
                        int msgLt = (short)(message[1+i] & 0xff) & 0xff | (((short)(message[2+i] & 0xff) << 8) & 0xff);
                        byte []fullBlock = new byte[staticBlockLength+msgLt];

                        byte []aaxr = new byte[staticBlockLength];
                        aaxr[0] = HEADER[0];
                        aaxr[1] = HEADER[1];
                        aaxr[2] = HEADER[2];
                        aaxr[3] = HEADER[3];

                        aaxr[4] = 0;
                        aaxr[5] = 0;
                        aaxr[6] = 0;
                        aaxr[7] = 0;
                        // The frame header stores the length high byte first, the reverse of the
                        // message's own length field.
                        aaxr[8] = (byte)((msgLt >> 8) & 0xff);  //length 1st byte
                        aaxr[9] = (byte)(msgLt & 0xff);         //length 2nd byte

                        // The checksum is the negated sum of the message bytes: a sum of 0x1234
                        // stores 0xEDCC, and the reader's 0xEDCC + 0x1234 = 0x10000 has zero low
                        // 16 bits.
                        int cks = 0;
                        for(int j = i; j < msgLt + i; j++) {
                            cks -= (short)(message[j] & 0xff);
                        }

                        aaxr[10] = (byte)(((short)(cks) >> 8) & 0xff);
                        aaxr[11] = (byte)((short)(cks) & 0xff);

                        //reserved
                        aaxr[12] = 0;
                        aaxr[13] = 0;
                        aaxr[14] = 0;
                        aaxr[15] = 0;

                        //insert header
                        int j;
                        for(j = 0; j < staticBlockLength; j++) {
                            fullBlock[j] = aaxr[j];
                        }

                        //insert message
                        for(; j < msgLt+staticBlockLength; j++) {
                            // Copies message bytes i to i+msgLt-1 after the header.
                            fullBlock[j] = message[j + i - staticBlockLength];
                        }

                        // Each frame is encrypted separately, and the length the cipher returns is
                        // used as it is.
                        byte[] buffer = cipher.encryptBlock(fullBlock, fullBlock.length);

                        // Frames are gathered in tempBuf while they fit; a frame that does not fit
                        // goes straight into the send blocks, and only when encryptionEnabled is
                        // set.
                        if((messagePos + buffer.length) <= tempBuf.length) {
                            //buffer will fit in temp buffer, copy it there
                            System.arraycopy(buffer, 0, tempBuf, messagePos, buffer.length);
                            messagePos += buffer.length;
                        } else {
                            //buffer won't fit in temp buffer, copy directly to send buffer
                            if(encryptionEnabled) {
                                // A block grows until adding data would take it past 1460 bytes;
                                // then the next block starts at the current end, and at block 9
                                // the frame is skipped.
                                short end = sender.bufferEnds[sender.bufferIndex];
                                //check if buffer will overrun boundary before copying
                                if(!(sender.bufferIndex >= SEND_MAX_BLOCKS &&
                                   end-sender.bufferStarts[sender.bufferIndex]+buffer.length > BUFFER_SIZE_ENCRYPT)) {
                                    if(end-sender.bufferStarts[sender.bufferIndex]+buffer.length > BUFFER_SIZE_ENCRYPT) {
                                        //data will fit in next buffer, advance pointers then copy
                                        sender.bufferIndex++;
                                        sender.bufferStarts[sender.bufferIndex] = end;
                                    }
                                    sender.bufferEnds[sender.bufferIndex] = (short)(end+buffer.length);
                                    System.arraycopy(buffer, 0, sender.sendBuffer, end, buffer.length);
                                }
                            }
                        }

                        i += msgLt;
                    }
                    catch (Exception ex)
                    {
                        LogHandler.logWarning("VariableHandler", "Error while encrypting message. - " + ex.getMessage());
                        return false;
                    }
                }

                // Unthrottled output is copied in chunks of at most 1460 bytes: 3000 staged bytes
                // go in as 1460, 1460 and 80.
                if(!sender.limiter.isThrottled()) {
                    //publishing is not being throttled, send it
                    int blockSize;

                    for(int p = 0; p < messagePos; p += blockSize) {
                        blockSize = Math.min(BUFFER_SIZE_PLAIN, messagePos - p);
                        short end = sender.bufferEnds[sender.bufferIndex];

                        // Block 9 has no successor, so a chunk that would overflow it and
                        // everything after it is discarded.
                        if(sender.bufferIndex >= SEND_MAX_BLOCKS &&
                           end-sender.bufferStarts[sender.bufferIndex]+blockSize > BUFFER_SIZE_ENCRYPT) {
                            //this would overflow, drop sample
                            break;
                        } else if(end-sender.bufferStarts[sender.bufferIndex]+blockSize > BUFFER_SIZE_ENCRYPT) {
                            //data will fit in next buffer, advance
                            sender.bufferIndex++;
                            sender.bufferStarts[sender.bufferIndex] = end;
                        }
                        //copy message into send buffer
                        sender.bufferEnds[sender.bufferIndex] = (short)(end+blockSize);
                        System.arraycopy(tempBuf, p, sender.sendBuffer, end, blockSize);
                    }
                    // Wakes SendThread.run, which waits on this same monitor.
                    sender.notify();
                } else {
                    //publishing is being throttled, queue this update to be sent by the send thread.
                    sender.pending = tempBuf;
                    // Throttled output replaces any pending payload, so only the latest one waits
                    // for the send thread.
                    sender.pendingLength = messagePos;
                    sender.hasPending = true;
                    sender.notify();
                }
                //sanity check to make sure send thread is still running
                if(!(sender.connected && sender.isAlive())) {
                    // Data may already be queued, but false is returned when the sender is not
                    // connected or has stopped.
                    success = false;
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Sends any messages currently in the buffer
     * @return True if buffer sent sucessfully
     */
    public final boolean flushBuffer()
    {
        // Under the same monitor as queueMessage; bufferLength is cleared only on success, so
        // failed contents stay for the next call. run() calls this after a key exchange that needs
        // no resend.
        synchronized(this) {
            if(bufferLength > 0 && encryptAndSend(buffer, bufferLength)) {
                bufferLength = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Connects the socket
     * 
     * @throws IOException
     */
    public final void connect() throws IOException
    {
        // Needs a device; reset() leaves device null, so a call after it throws straight away.
        InetSocketAddress socketAddr;

        if(device == null) {
            throw new IOException("Device is invalid");
        }
        
        //check if address is null
        if(device.address == null) {
            MdnsResolver.getInstance().submitRequest(device, null, null);
            device.stats.waitForUpdate();
            device.stats.clear();
            //check again
            if(device.address == null) {
                throw new IOException("Address is null");
            }
        }
        // A previous socket is closed first, with any close error ignored.
        if(socket != null) {
            try {
                socket.close();
            } catch(IOException e) { }
        }
        socket = new Socket();
        // Reads time out after 15 seconds; run() treats the resulting SocketTimeoutException as
        // idle time.
        socket.setSoTimeout(15000);
        socket.setTcpNoDelay(true);

        try {
            // The device address is combined with a fixed port.
            socketAddr = new InetSocketAddress(device.address, 17053);
            socket.connect(socketAddr);
        } catch(ClassCastException ccex) {
            //on API level 26 the ClassCastException is rethrown as an IOException
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                throw new IOException("Exception in connect", ccex);
            } else {
                throw ccex;
            }
        } catch(IOException e) {
            LogHandler.logWarning("VariableHandler", "Error (re)connecting socket! " + e.getMessage());
            throw e;
        }

        // Under this object's monitor the old timer and sender are stopped and replaced; the new
        // SendThread starts itself in its constructor.
        synchronized(this) {
            if(timer != null) {
                timer.cancel();
            }
            if(sender != null) {
                sender.interrupt();
            }
            sender = new SendThread();
            timer = new Timer();

            SendThread.KeepAliveTask keepalive = sender.new KeepAliveTask();
            // First keep-alive after 30 seconds, then every 30 seconds while this timer lives.
            timer.scheduleAtFixedRate(keepalive, 30000, 30000);

            // linked and active are set only after the socket connected and the sender was
            // replaced.
            linked = true;
            active = true;
        }
    }

    /**
     * Subscribes a listener to receive events for a specified return data
     * message type from the router.
     *
     * @param guid GUID of data to subscribe to
     * @param listener The listener for receiving events
     * 
     * @return True if subscribed successfully
     */
    public final boolean subscribe(byte[] guid, NetworkEvent.SessionListener listener)
    {
        // Attaches a listener to the Attribute for guid if one exists and requests it when needed,
        // or parks the listener under null until processIncoming sees a report; the result is
        // queueMessage's result, or true when no request was needed.
        boolean result = true;
        boolean success = false, update = true;

        synchronized(handlers) {
            for(Attribute v: variables) {
                // Null entries and non-matching GUIDs are skipped; only the first match is used.
                if(v == null || !Arrays.equals(v.bytes, guid)) {
                    continue;
                }
                success = true;
                if(listener != null) {
                    // Tags the Attribute with the current pendingChanges state so resetPending can
                    // tell which variables were subscribed.
                    v.pending = pendingChanges;
                    handlers.put(listener, v);
                    listener.onReport(v);
                    listener.onEvent(new NetworkEvent(this, 16777216, 255));
                    // The listener gets the current value and an update event at once, and isReady
                    // decides whether a request may follow.
                    update = listener.isReady();
                }
                // No request is sent when the Attribute is already reporting or the listener is
                // not ready; with a null listener update stays true.
                if(v.enabled || !update) {
                    result = true;
                } else {
                    result = queueMessage(guid, 0xAF, 0, null, false);
                }
                break;
            }
            if(!success) {
                if(listener != null) {
                    // Mapping to null marks the listener as waiting; processIncoming attaches it
                    // when a report with a matching GUID arrives.
                    handlers.put(listener, null);
                }
                // add returns false for a UUID already present, so a GUID is requested only once
                // until resetPending removes it.
                if(ignoredIds.add(JalrarenHelper.readUuid(guid, 0))) {
                    result = queueMessage(guid, 0xAF, 0, null, false);
                }
            }
        }
        return result;
    }

    /**
     * Unsubscribes a listener from receiving events.
     *
     * @param listener The listener to unsubscribe
     */
    public final void unsubscribe(NetworkEvent.SessionListener listener)
    {
        synchronized(handlers) {
            // The listener's Attribute stays in variables and keeps its state.
            handlers.remove(listener);
        }
    }

    /**
     * Resets pending variable status.
     */
    public final void resetPending()
    {
        // Acts only while pendingChanges is set, and clears it so the pass runs once per pending
        // period.
        if(pendingChanges) {
            pendingChanges = false;
            /**
             * Request reports for vars that we are no longer listening to.
             */
            synchronized(handlers) {
                // Attributes not tagged pending are treated as no longer wanted: removed from
                // ignoredIds, state saved in wasEnabled, and an enabled one is disabled with an
                // urgent request carrying flag bit 0, which goes to the staging buffer instead of
                // the send thread.
                for(Attribute v: variables) {
                    if(!v.pending) {
                        ignoredIds.remove(v.uuid);
                        v.wasEnabled = v.enabled;
                        if(v.enabled) {
                            v.enabled = false;
                            queueMessage(v.bytes, 0xAF, 0b00000001, null, true);
                        }
                        // Marking it invalid makes the next report count as a change and notify
                        // listeners.
                        v.valid = false;
                    }
                }
            }
        }
    }

    /**
     * Processes incoming messages from the socket
     */
    public final void processIncoming(byte[] buf, int offset, int length)
    {
        // Parses one decrypted payload of back-to-back messages, each with an opcode, a two-byte
        // little-endian total length and a body; it handles variable reports and error replies and
        // skips other opcodes by their length.
        boolean update, found;
        int max, min, msgLt, datLt;
        byte type, f;
        short maxi, mini;
        byte[] guid, value;

        // bufIndex walks from offset to outIndex, the end of the valid data.
        int bufIndex = offset;
        int outIndex = offset + length;

        //parse messages
        loop: while(bufIndex < outIndex) {
            //handle header
            int opcode = buf[bufIndex];
            // With fewer than three bytes left the length cannot be read, so the fragment is kept
            // in partialHeader for run() to put before the next payload.
            if(bufIndex +2 >= outIndex) {
                //not enough data for full message, save extra data for next round
                partialHeaderLength = outIndex-bufIndex;
                if(partialHeaderLength < HEADER_LENGTH && partialHeaderLength > 0) {
                    System.arraycopy(buf, bufIndex, partialHeader, 0, partialHeaderLength);
                } else {
                    partialHeaderLength = 0;
                }
                break loop;
            }
            // Length low byte first: bytes 0x2A, 0x00 give 42.
            msgLt = ((short)(buf[bufIndex+2] & 0xff) & 0xff) << 8 | (short)(buf[bufIndex+1] & 0xff) & 0xff;
            // A message running past the end is kept for the next payload; a zero length is
            // treated the same way so the loop cannot stay at one position.
            if(bufIndex + msgLt > outIndex || msgLt == 0) {
                //not enough data for full message, save extra data for next round
                partialHeaderLength = outIndex-bufIndex;
                if(partialHeaderLength < HEADER_LENGTH && partialHeaderLength > 0) {
                    System.arraycopy(buf, bufIndex, partialHeader, 0, partialHeaderLength);
                } else {
                    partialHeaderLength = 0;
                }
                break loop;
            }
            //handle data message
            switch(opcode) {
                // Report body: data length at offsets 3–4, data from 5, then 16-byte GUID, 16
                // skipped bytes, type, flags, 2 skipped bytes, max and min as 4 little-endian
                // bytes each, 4 skipped bytes, and optional min and max index bytes.
                case (byte)0xAE: /* variable report */
                    // Under 5 bytes the data length field is absent, so the message is skipped.
                    if(msgLt < 5) {
                        //report too short to hold its data length
                        bufIndex += msgLt;
                        continue loop;
                    }
                    datLt = (short)(buf[bufIndex+3] & 0xff) & 0xff | ((short)(buf[bufIndex+4] & 0xff) & 0xff) << 8;
                    // The declared data plus 49 fixed bytes must fit in the message, otherwise it
                    // is skipped.
                    if(datLt + 49 > msgLt) {
                        //report does not contain the declared data and fields
                        bufIndex += msgLt;
                        continue loop;
                    }
                    // Data and GUID are copied into new arrays because guid may become an
                    // Attribute's bytes field.
                    value = new byte[datLt];
                    guid = new byte[16];

                    //extract data
                    int pos;
                    for(pos = bufIndex+5; pos < bufIndex+5+datLt; pos++) {
                        value[pos-bufIndex-5] = buf[pos];
                    }
                    for(; pos < bufIndex+5+datLt+16; pos++) {
                        guid[pos-bufIndex-5-datLt] = buf[pos];
                    }
                    //unused block
                    pos += 16;
                    //value type: 0 boolean, 1 integer, 2 string
                    type = buf[pos];
                    // A Boolean needs at least 1 data byte and an integer 4, otherwise the report
                    // is skipped.
                    if((type == 0 && datLt < 1) || (type == 1 && datLt < 4)) {
                        //value too short for its type
                        bufIndex += msgLt;
                        continue loop;
                    }
                    pos++;
                    f = buf[pos];
                    pos++;
                    //unused short
                    pos += 2;
                    // Each byte is masked to 0–255 before shifting, so the four bytes form a
                    // signed int: FF FF FF 7F gives 0x7FFFFFFF.
                    max = (short)(buf[pos] & 0xff);
                    pos++;
                    max |= (short)(buf[pos] & 0xff)<<8;
                    pos++;
                    max |= (short)(buf[pos] & 0xff)<<16;
                    pos++;
                    max |= (short)(buf[pos] & 0xff)<<24;
                    pos++;
                    min = (short)(buf[pos] & 0xff);
                    pos++;
                    min |= (short)(buf[pos] & 0xff)<<8;
                    pos++;
                    min |= (short)(buf[pos] & 0xff)<<16;
                    pos++;
                    min |= (short)(buf[pos] & 0xff)<<24;
                    pos++;
                    pos += 4;
                    // Index bytes are read only when flag bits 1–4 equal 0x02 or 0x06: f = 0x03
                    // masks to 0x02 and reads them, f = 0x08 gives zeros, and a message too short
                    // for them gives 254 and 0.
                    if((f & 0x1e) != 0x02 && (f & 0x1e) != 0x06) {
                        maxi = 0;
                        mini = 0;
                    } else if(bufIndex + msgLt >= pos + 2) {
                        // First byte is the min index, second the max index.
                        mini = (short)(buf[pos] & 0xff);
                        maxi = (short)(buf[pos+1] & 0xff);
                    } else {
                        maxi = 254;
                        mini = 0;
                    }

                    update = false;
                    found = false;
                    // Held across the whole match so listeners and variables change together with
                    // other threads.
                    synchronized(handlers) {
                        for(Attribute v: variables) {
                            if(!Arrays.equals(v.bytes, guid)) {
                                continue;
                            }
                            // A type that differs from the stored Attribute's class removes it and
                            // remaps its listeners, plus any listeners already mapped to null
                            // since keysWithValue returns those too, to null with
                            // onEnabled(false); found stays false so a new Attribute is built from
                            // this report below.
                            if(type == 0) {
                                if(!(v instanceof BooleanValue)) {
                                    //type changed, remove and stop processing
                                    variables.remove(v);
                                    // The loop breaks right after this, so the set iterator is not
                                    // used again after the removal.
                                    for(Object listener: keysWithValue(handlers, v)) {
                                        if(listener != null) {
                                            handlers.put(listener, null);
                                            ((NetworkEvent.SessionListener)listener).onEnabled(false);
                                        }
                                    }
                                    found = false;
                                    break;
                                }
                                //test if value was changed
                                boolean newVal = (value[0]>0)?true:false;
                                // A first signed byte above zero means true, so 0x01 is true while
                                // 0x80, negative as a byte, is false; an update is flagged only if
                                // the stored value was invalid or differs.
                                if(!(v.valid && ((Boolean)v.getValue()).booleanValue() == newVal)) {
                                    v.setValue((value[0]>0)?true:false);
                                    update = true;
                                }
                            } else if(type == 1) {
                                if(!(v instanceof IntValue)) {
                                    //type changed, remove and stop processing
                                    variables.remove(v);
                                    for(Object listener: keysWithValue(handlers, v)) {
                                        if(listener != null) {
                                            handlers.put(listener, null);
                                            ((NetworkEvent.SessionListener)listener).onEnabled(false);
                                        }
                                    }
                                    found = false;
                                    break;
                                }
                                //test if value was changed
                                int newVal = (short)(value[0] & 0xff);
                                // Little-endian assembly as for max and min.
                                newVal |= (short)(value[1] & 0xff) << 8;
                                newVal |= (short)(value[2] & 0xff) << 16;
                                newVal |= (short)(value[3] & 0xff) << 24;
                                if(!(v.valid && ((Integer)v.getValue()).intValue() == newVal)) {
                                    v.setValue(newVal);
                                    update = true;
                                }
                            } else if(type == 2) {
                                if(!(v instanceof StringValue)) {
                                    //type changed, remove and stop processing
                                    variables.remove(v);
                                    for(Object listener: keysWithValue(handlers, v)) {
                                        if(listener != null) {
                                            handlers.put(listener, null);
                                            ((NetworkEvent.SessionListener)listener).onEnabled(false);
                                        }
                                    }
                                    found = false;
                                    break;
                                }
                                //string
                                int z = 0;
                                // The string ends at the first zero byte or at datLt; strings are
                                // always treated as changed.
                                for(z = 0; z < datLt && value[z] != 0; z++);
                                v.setValue(new String(value, 0, z, Charsets.US_ASCII));
                                update = true;
                            } else {
                                //unknown type
                                bufIndex += msgLt;
                                // An unknown type skips the whole message and moves on to the next
                                // one.
                                found = true;
                                continue loop;
                            }
                            // A matched report marks the Attribute valid and enabled and replaces
                            // its flags, range and indexes even when the value is unchanged.
                            v.valid = true;
                            v.enabled = true;

                            v.flags = f;
                            v.max = max;
                            v.min = min;
                            v.maxIndex = maxi;
                            v.minIndex = mini;
                            
                            // Only listeners whose current mapping is exactly this Attribute get
                            // the event; the get check drops the null-mapped listeners
                            // keysWithValue also returns.
                            if(update) {
                                //just send an update event to all handlers
                                NetworkEvent event = new NetworkEvent(this, 16777216, 255);
                                for(Object listener: keysWithValue(handlers, v)) {
                                    if(handlers.get(listener) == v) {
                                        ((NetworkEvent.SessionListener)listener).onEvent(event);
                                    }
                                }
                            }
                            found = true;
                            break;
                        }
                        // No usable Attribute: one is built from the report, tagged pending, and
                        // kept only if a waiting listener wants this GUID.
                        if(!found) {
                            //create the variable for waiting handlers
                            Attribute v;
                            if(type == 0) {
                                v = new BooleanValue();
                                ((BooleanValue)v).value = (value[0]>0)?true:false;
                            } else if(type == 1) {
                                v = new IntValue();
                                int newVal = (short)(value[0] & 0xff);
                                newVal |= (short)(value[1] & 0xff) << 8;
                                newVal |= (short)(value[2] & 0xff) << 16;
                                newVal |= (short)(value[3] & 0xff) << 24;
                                ((IntValue)v).value = newVal;
                            } else if(type == 2) {
                                //string
                                v = new StringValue();
                                int z = 0;
                                for(z = 0; z < datLt && value[z] != 0; z++);
                                ((StringValue)v).value = new String(value, 0, z, Charsets.US_ASCII);
                            } else {
                                //unknown type
                                bufIndex += msgLt;
                                continue loop;
                            }
                            v.bytes = guid;
                            v.uuid = JalrarenHelper.readUuid(guid, 0);
                            v.enabled = true;
                            v.pending = true;

                            v.flags = f;
                            v.max = max;
                            v.min = min;
                            v.maxIndex = maxi;
                            v.minIndex = mini;
                            v.valid = true;

                            NetworkEvent event = new NetworkEvent(this, 16777216, 255);
                            // Each listener mapped to null whose getData equals the GUID is
                            // attached, receives the report and an event, and causes the Attribute
                            // to be added; with no such listener nothing is stored.
                            for(Object listener: keysWithValue(handlers, null)) {
                                if(listener != null) {
                                    NetworkEvent.SessionListener sessionListener = (NetworkEvent.SessionListener)listener;
                                    if(Arrays.equals(sessionListener.getData(), guid)) {
                                        handlers.put(sessionListener, v);
                                        variables.add(v);
                                        sessionListener.onReport(v);
                                        sessionListener.onEvent(event);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Error replies: the result code at offset 3 selects a warning log and, when an
                // application context exists, a message naming the device; code 0 does neither.
                case 0x5D:
                case 0x5E:
                case 0x5F: /* command error */
                    // Too short for a result code; the break leaves the switch and the message is
                    // skipped.
                    if(msgLt < 4) {
                        break;
                    }
                    int result = buf[bufIndex+3];
                    Context ctx = JalrarenApplication.appContext;
                    switch(result) {
                        case 0x00:
                            int cause = (msgLt > 4) ? buf[bufIndex+4] : 0;
                            int reserved = (msgLt > 5) ? buf[bufIndex+5] : 0;
                            break;
                        case 0x01:
                            LogHandler.logWarning("VariableCommand", "Insufficient Memory");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_insufficient_memory, device.name));
                            break;
                        case 0x02:
                            LogHandler.logWarning("VariableCommand", "Insufficient Ports");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_insufficient_ports, device.name));
                            break;
                        case 0x03:
                            LogHandler.logWarning("VariableCommand", "Unknown Object");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_unknown_object, device.name));
                            break;
                        case 0x04:
                            LogHandler.logWarning("VariableCommand", "Unknown Device");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_unknown_device, device.name));
                            break;
                        case 0x05:
                            LogHandler.logWarning("VariableCommand", "Mutex Timeout");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_mutex_timeout, device.name));
                            break;
                        case 0x06:
                            LogHandler.logWarning("VariableCommand", "Read Error");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_read_error, device.name));
                            break;
                        case 0x07:
                            LogHandler.logWarning("VariableCommand", "Trigger List Full");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_trigger_list_full, device.name));
                            break;
                        case 0x08:
                            LogHandler.logWarning("VariableCommand", "Object Class Unknown");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_object_class_unknown, device.name));
                            break;
                        case 0x09:
                            LogHandler.logWarning("VariableCommand", "Timeout");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_timeout, device.name));
                            break;
                        case 0x0A:
                            LogHandler.logWarning("VariableCommand", "Unexpected Data");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_unexpected_data, device.name));
                            break;
                        case 0x0B:
                            LogHandler.logWarning("VariableCommand", "Unsupported Operation");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_unsupported_operation, device.name));
                            break;
                        case 0x0C:
                            LogHandler.logWarning("VariableCommand", "Unimplemented");
                            if(ctx != null) JalrarenHelper.sendMessage(3,
                                                                    ctx.getString(R.string.router_unimplemented, device.name));
                            break;
                        default:
                            LogHandler.logWarning("VariableCommand", "Unknown error code!!");
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Every handled or ignored message advances by its own length.
            bufIndex += msgLt;
        }
    }

    /**
     * Resends monitoring requests for the variables that were enabled.
     */
    public final void resendAll()
    {
        // Rebuilds a 36-byte request for each Attribute whose wasEnabled is set and sends them as
        // one batch; without encryption only the first 22 are included, 792 bytes.
        int i = 0, index = 0;
        // Sized for every Attribute; three Attributes give 108 bytes, and with two of them
        // wasEnabled index ends at 72.
        int bufferLength = variables.size()*36;
        byte buf[] = new byte[bufferLength];

        synchronized(handlers) {
            for(Attribute var: variables) {
                if(var != null && var.wasEnabled && (encryptionEnabled || i < 22)) {
                    //build included messages
                    buf[index] = (byte)0xAF;
                    // 36 as the low length byte and 0 as the high byte, the same layout
                    // queueMessage builds.
                    buf[index+1] = 36;    //length 1st byte
                    buf[index+2] = 0;             //length 2nd byte
                    buf[index+3] = 0x00;  //flags
                    System.arraycopy(var.bytes, 0, buf, index+4, var.bytes.length); //GUID
                    System.arraycopy(deviceKey, 0, buf, index+4+16, deviceKey.length);  //device key
                    index += 36;
                    i++;
                }
            }
        }
        // Only index bytes are sent; with none selected index is 0 and encryptAndSend returns
        // false without sending.
        encryptAndSend(buf, index);
    }

    /**
     * Waits for a connect request
     */
    public final void waitForReconnect()
    {
        // Blocks on this object's monitor until notified, by KeepAliveTask once the sender has
        // finished or by other code, then tries connect(); a failed connect waits again, and an
        // interrupt ends the method.
        boolean reconnect = false;
        while(!reconnect) {
            waiting = true;
            synchronized(this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that wait() cleared, so the check below returns.
                    interrupt();
                }
            }
            waiting = false;

            if(isInterrupted()) {
                return;
            }

            try {
                connect();
                // Gives the new send thread time to start before the state below is recorded.
                Thread.sleep(100);

                // Records which Attributes were reporting so resendAll can request them again.
                for(Attribute v : variables) {
                    if(v != null) {
                        v.wasEnabled = v.enabled;
                    }
                }

                // A restart started through notifyHandlers needs no resend; any other reconnect
                // does.
                if(!restarting) {
                    needsResend = true;
                } else {
                    restarting = false;
                }

                reconnect = true;

            } catch(InterruptedException e) {
                interrupt();
                return;
            } catch(IOException ioe) {
                LogHandler.logWarning("VariableHandler", "msg: " + ioe.getMessage());
            }
        }
    }

    /**
     * Implements the main action of the class by sending and receiving socket
     * data.
     */
    @Override
    public final void run()
    {
        // Connects, then for each session reads a key request, builds the cipher and reads frames
        // until stopRequested; read errors lead to reconnects and the end of the loop leads to
        // closing and reset().
        LogHandler.logInfo("VariableHandler", "VariableHandler thread started.");
        try {
            // A failed first connect waits here until a reconnect succeeds or a stop is requested.
            connect();
        } catch(IOException e) {
            LogHandler.logWarning("VariableHandler", e.getMessage());
            while(!linked && !stopRequested) {
                waitForReconnect();
            }
        }

        byte buf[] = new byte[BUFFER_SIZE_DECRYPT];

        byte[] aesKey;    //encryption key to protect comms
        needsResend = false;

        int reconnectAttempts = 0;
        int dataLength, index, pos;
        DataInputStream dataInput = null;
        // Each pass of the outer loop reopens the input stream and waits for a new key before
        // reading frames.
        loop: while(!stopRequested) {
            if(!paused) {
                //initialize stream
                try {
                    // An input-stream failure gets up to three immediate reconnects; on the fourth
                    // failure the thread waits for an outside reconnect and the count starts over.
                    dataInput = new DataInputStream(socket.getInputStream());
                } catch(IOException e) {
                    if(reconnectAttempts == 3) {
                        waitForReconnect();
                        reconnectAttempts = 0;
                    } else {
                        //reconnect on an input stream error
                        reconnectAttempts++;
                        try {
                            LogHandler.logWarning("VariableHandler", "Retrying connection..");
                            if(sender != null) {
                                sender.interrupt();
                                sender = null;
                            }
                            //reconnect socket
                            connect();
                            try {
                                Thread.sleep(50);
                                for(Attribute v : variables) {
                                    if(v != null) {
                                        v.wasEnabled = v.enabled;
                                    }
                                }
                                needsResend = true;
                            } catch(InterruptedException ex) { }
                        } catch(IOException ioe) {
                            LogHandler.logWarning("VariableHandler", "reconnect failed:" + ioe.getMessage());
                            linked = false;
                            waitForReconnect();
                        }
                    }
                    // Sets this thread's own interrupt flag before starting the outer loop again.
                    interrupt();
                    continue loop;
                }

                try {
                    //wait for new key
                    byte[] keyRequest = new byte[4];
                    // Blocks until exactly 4 bytes arrive; a 15-second timeout is an IOException
                    // here and goes through the same reconnect path as other errors.
                    dataInput.readFully(keyRequest, 0, 4);
                    reconnectAttempts = 0;
                    AppState session = JalrarenHelper.session;
                    if(session != null) {
                        // The key depends on the session's project GUID, the received bytes and
                        // MAGIC_PREFIX; with no session the cipher field is left unchanged.
                        aesKey = ByteSearch.deriveKey(session.sessionHandle.projectGuid, keyRequest, MAGIC_PREFIX);
                        try {
                            cipher = new AesCipher(aesKey);
                            //wait a bit in case of handshake etc
                            try {
                                // Sleeping with the interrupt flag set returns at once and clears
                                // the flag.
                                Thread.sleep(50);
                            } catch(InterruptedException e) { }

                            // After a reconnect the monitoring requests are resent; otherwise
                            // messages staged before the key existed are sent.
                            if(needsResend) {
                                resendAll();
                                needsResend = false;
                            } else {
                                flushBuffer();
                            }

                        } catch(Exception ex) {
                            LogHandler.logWarning("VariableHandler", "Error while generating encryption key. - " + ex.getMessage());
                            // Without a cipher nothing is decrypted and outgoing messages stay
                            // staged.
                            cipher = null;
                        }
                    }
                } catch(IOException e) {
                    //connection error, reconnect
                    if(reconnectAttempts == 3) {
                        waitForReconnect();
                        reconnectAttempts = 0;
                    } else {
                        //reconnect on an input stream error
                        reconnectAttempts++;
                        try {
                            LogHandler.logWarning("VariableHandler", "Retrying connection..");
                            if(sender != null) {
                                sender.interrupt();
                                sender = null;
                            }
                            //reconnect socket
                            connect();
                            try {
                                Thread.sleep(50);
                                for(Attribute v : variables) {
                                    if(v != null) {
                                        v.wasEnabled = v.enabled;
                                    }
                                }
                                needsResend = true;
                            } catch(InterruptedException ex) { }
                        } catch(IOException ioe) {
                            LogHandler.logWarning("VariableHandler", "reconnect failed:" + ioe.getMessage());
                            linked = false;
                            waitForReconnect();
                        }
                    }
                    interrupt();
                    continue loop;
                }
            }

            //process received data!
            while(true) {
                // While paused the thread waits on this monitor, then reconnects and restarts the
                // outer loop to read a new key.
                if(paused) {
                    synchronized(this) {
                        try {
                            wait();
                        } catch(InterruptedException e) {
                            interrupt();
                        }
                    }

                    try {
                        connect();
                        Thread.sleep(100);  //wait for connection to be fully established
                    } catch(InterruptedException e) {
                    } catch(IOException ioe) {
                        LogHandler.logWarning("VariableHandler", "msg: " + ioe.getMessage());
                        waitForReconnect();
                    }
                    continue loop;
                }
                // An interrupt restarts the outer loop, which reopens the stream and waits for a
                // new key request.
                if(isInterrupted()) {
                    continue loop;
                }
                if(stopRequested) {
                    break loop;
                }

                //prepend remaining data that was left from last round if present
                int desiredLength;
                // buf is laid out as plain remainder, then encrypted remainder, then new data; pos
                // marks where ciphertext starts and index where new bytes go, so remainders of 20
                // and 5 bytes give pos 20 and index 25.
                if(plainRemainderLength > 0) {
                    if(encryptedRemainderLength > 0) {
                        LogHandler.logDebug("VH Processing +", "Prepending encrypted remainder");
                        System.arraycopy(encryptedRemainder, 0, buf, plainRemainderLength, encryptedRemainderLength);
                        index = plainRemainderLength + encryptedRemainderLength;
                        encryptedRemainderLength = 0;
                    } else {
                        index = plainRemainderLength;
                    }
                    pos = plainRemainderLength;
                } else {
                    if(encryptedRemainderLength > 0) {
                        LogHandler.logDebug("VH Processing", "Prepending encrypted remainder");
                        System.arraycopy(encryptedRemainder, 0, buf, 0, encryptedRemainderLength);
                        index = encryptedRemainderLength;
                        encryptedRemainderLength = 0;
                    } else {
                        index = 0;
                    }
                    pos = 0;
                }

                // The read asks for a multiple of 16 minus the ciphertext already present: with
                // index 25 and pos 20, 1435 rounds down to 1424 and 1419 bytes are requested,
                // though read may return fewer.
                desiredLength = BUFFER_SIZE_PLAIN - index;

                //receive data from the stream
                try {
                    //read a multiple of 16 bytes, dataLength includes the encrypted remainder
                    dataLength = dataInput.read(buf, index, desiredLength - desiredLength % 16 - (index-pos));

                    //check if socket closed
                    if(dataLength == -1) {
                        // End of stream is turned into EOFException so the reconnect handler below
                        // sees it.
                        throw new EOFException();
                    }

                    // dataLength now counts all ciphertext from pos, so a read of 1419 becomes
                    // 1424.
                    dataLength += index - pos;

                    //handle encryption
                    if(cipher != null) {
                        // Ciphertext past the last 16-byte boundary is saved: 37 bytes keep 5 and
                        // decrypt 32.
                        if(dataLength % 16 != 0) {
                            encryptedRemainderLength = dataLength % 16; //a multiple of 16 is required for block decryption
                            dataLength -= encryptedRemainderLength;
                            LogHandler.logDebug("VH Processing", "Extra bytes chopped:" + encryptedRemainderLength);
                            System.arraycopy(buf, pos+dataLength, encryptedRemainder, 0, encryptedRemainderLength);
                        }
                        try {
                            // Decrypts in place from pos; adding pos turns the plaintext length
                            // into an end index that also covers the plain remainder in front.
                            dataLength = cipher.decryptBlock(buf, pos, dataLength) + pos;
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            // A decryption error leaves nothing to parse this round.
                            dataLength = 0;
                        }

                        //read messages
                        if(plainRemainderLength > 0) {
                            // The plain remainder fills buf from 0 up to pos, just before the new
                            // plaintext.
                            LogHandler.logDebug("VH Processing", "Prepending plain text remainder");
                            System.arraycopy(plainRemainder, 0, buf, 0, plainRemainderLength);
                            plainRemainderLength = 0;
                        }
                        // Frames follow one another: a 16-byte header, then msgLt bytes padded to
                        // a multiple of 16.
                        for(int i = 0; i < dataLength;) {
                            // A bad header ends parsing of this buffer and the rest of its data is
                            // not kept.
                            if(buf[i] != HEADER[0] || buf[i+1] != HEADER[1] || buf[i+2] != HEADER[2] || buf[i+3] != HEADER[3]) {
                                LogHandler.logWarning("VH Processing", "Header Incorrect.");
                                break;
                            }
                            //check checksum of contained message
                            int msgLt = (((short)(buf[8+i] & 0xff) << 8) & 0xffff) | ((short)(buf[9+i] & 0xff) & 0xffff);
                            // Frame length and checksum are stored high byte first at offsets 8–9
                            // and 10–11.
                            int cks = (((short)(buf[10+i] & 0xff) << 8) & 0xffff) | ((short)(buf[11+i] & 0xff) & 0xffff);
                            // A frame reaching past the decrypted data is moved to plainRemainder
                            // and parsed on the next pass.
                            if(i+msgLt+16 > dataLength) {
                                LogHandler.logDebug("VH Processing", "Block not complete.  Remainder bytes stored");
                                plainRemainderLength = dataLength-i;
                                System.arraycopy(buf, i, plainRemainder, 0, plainRemainderLength);
                                break;
                            }
                            //skip block header
                            i += 16;
                            // Adding the body bytes to the stored checksum gives zero low 16 bits
                            // for an intact frame, matching the negated sum the sender writes.
                            for(int j = i; j < i+msgLt; j++) {
                                cks += (short)(buf[j] & 0xff);
                            }

                            if((cks & 0xffff) == 0) {
                                // A fragment left by processIncoming is joined with this frame's
                                // body in a new array so the split message is parsed whole.
                                if(partialHeaderLength > 0) {
                                    byte[] combinedBuffer = new byte[partialHeaderLength+msgLt];
                                    System.arraycopy(partialHeader, 0, combinedBuffer, 0, partialHeaderLength);
                                    System.arraycopy(buf, i, combinedBuffer, partialHeaderLength, msgLt);
                                    partialHeaderLength = 0;
                                    processIncoming(combinedBuffer, 0, combinedBuffer.length);
                                } else {
                                    processIncoming(buf, i, msgLt);
                                }
                                // Skips the body rounded up to 16 bytes: msgLt 42 advances by 48.
                                i += 16*((msgLt/16)+(msgLt%16>0?1:0));
                            } else {
                                LogHandler.logWarning("VH Processing", "Checksum Incorrect.");
                                break;
                            }
                        }
                    }
                } catch(SocketTimeoutException ste) {
                    //reads time out after 15 seconds
                    Thread.interrupted();  //clear any interrupts
                } catch(IOException e) {
                    // Read timeouts are caught above and only clear the interrupt flag. For other
                    // errors, not during pause or stop, end of stream retries at once and others
                    // after 2 seconds, with up to six tries of sleep, connect and a 100 ms settle;
                    // an interrupt during a try retries unless a stop was requested.
                    if(!paused && !stopRequested) {
                        int waitMs;
                        if(e instanceof EOFException) {
                            waitMs = 0;
                        } else {
                            waitMs = 2000;
                            LogHandler.logWarning("VariableHandler", "IOException on read from socket! " + e.getMessage());
                        }
                        linked = false;
                        boolean attempt = true;

                        if(sender != null) {
                            sender.interrupt();
                            sender = null;
                        }

                        int retryCount = 0;
                        while(retryCount < 6 && !isInterrupted()) {
                            retryCount++;
                            try {

                                Thread.sleep(waitMs);
                                connect();
                                Thread.sleep(100);  //wait for connection to be fully established
                                attempt = false;
                                break;
                            } catch(InterruptedException ie) {
                                if(stopRequested) {
                                    break;
                                }
                            } catch(IOException ioe) {
                                /* do nothing */
                            }
                        }

                        // Clears any interrupt left by the retries so the outer loop does not go
                        // straight back to this path.
                        Thread.interrupted();  //clear the interrupt

                        if(stopRequested) {
                            break loop;
                        } else {
                            //give up trying to reconnect
                            if(attempt) {
                                try {
                                    connect();
                                } catch(IOException ioe) {
                                    LogHandler.logWarning("VariableHandler", "IOException on attempted reconnection! " + ioe.getMessage());
                                    waitForReconnect();
                                }
                                continue loop;  //need to re-enter loop, jumps to reinit of datainput
                            }

                            // A successful retry records which Attributes were reporting so the
                            // next key exchange resends their requests.
                            for(Attribute v : variables) {
                                if(v != null) {
                                    v.wasEnabled = v.enabled;
                                }
                            }
                            needsResend = true;
                        }
                        continue loop;  //need to re-enter loop, jumps to reinit of datainput
                    }
                }

                if(stopRequested) {
                    break loop;
                }
            }
        }
        // Reached only when a stop is requested; reset() runs whether or not closing fails.
        try {
            if(dataInput != null) {
                dataInput.close();
            }
            if(socket != null) {
                socket.close();
            }
        } catch(IOException e) {
            LogHandler.logWarning("VariableHandler", "VariableHandler thread finished on socket close error.");
            reset();
            return;
        }
        reset();
        LogHandler.logInfo("VariableHandler", "VariableHandler Thread Finished.");
    }

    /**
     * Sends a value change command to the controller.
     *
     * @param guid Variable to set new value to
     * @param flags Flags
     * @param value Command to send - must be Integer or Boolean
     * @return True if command sent sucessfully
     */
    public final boolean sendCommand(byte[] guid, int flags, Object value)
    {
        // Strings always give false; true only when the send thread accepted the message.
        return queueMessage(guid, 0xAD, flags, value, false);
    }

    /**
     * Writes encrypted frames to the socket: enqueue and encryptAndSend fill sendBuffer's blocks
     * or the single pending payload under this thread's monitor and notify it, and run() writes
     * the pending payload and then every filled block in order.
     */
    public final class SendThread extends Thread
    {
        /**
         * Set when run() ends; queueMessage, encryptAndSend and KeepAliveTask check it.
         */
        public boolean finished = false;
        /**
         * Set once the output stream exists; enqueue and encryptAndSend report it as their
         * success.
         */
        public boolean connected = false;
        /**
         * When set, run() does not wait before its next pass.
         */
        public boolean hasPending = false;

        public DataOutputStream stream;
        public byte[] pending;
        public int pendingLength;

        public byte[] sendBuffer = new byte[BUFFER_SIZE_SEND];
        /**
         * Block k covers sendBuffer from bufferStarts[k] to bufferEnds[k]; each new block starts
         * where the previous ended, and bufferEnds[0] > 0 means data is waiting. Offsets up to
         * 14600 fit in a short.
         */
        public short[] bufferStarts = new short[10];
        public short[] bufferEnds = new short[10];
        public int bufferIndex = 0;
        /**
         * run() marks a send on every pass; the fill methods ask it whether to fill blocks or hold
         * a pending payload.
         */
        public RateLimiter limiter = new RateLimiter();

        public SendThread()
        {
            // Starts at once, so the socket must already be connected, as connect() arranges.
            start();
        }

        /**
         * Wraps one message in a 16-byte frame header and encrypts it, then adds it to the blocks
         * or, when throttled, makes it the pending payload; false without a cipher, on an
         * encryption error, or when the thread is not connected or running.
         */
        public final boolean enqueue(byte[] message, int messageLength)
        {
            synchronized (this) {
                if(cipher == null) {
                    return false;
                }

                byte[] buffer;
                int bufferSize;

                try {
                    int staticBlockLength = 16;
                    byte []fullBlock = new byte[staticBlockLength+messageLength];

                    byte []aaxr = new byte[staticBlockLength];
                    aaxr[0] = HEADER[0];
                    aaxr[1] = HEADER[1];
                    aaxr[2] = HEADER[2];
                    aaxr[3] = HEADER[3];

                    aaxr[4] = 0;
                    aaxr[5] = 0;
                    aaxr[6] = 0;
                    aaxr[7] = 0;
                    // Length high byte first, as in encryptAndSend.
                    aaxr[8] = (byte)((messageLength >> 8) & 0xff);  //length 1st byte
                    aaxr[9] = (byte)(messageLength & 0xff);         //length 2nd byte

                    // Same negated-sum checksum as encryptAndSend.
                    int cks = 0;
                    for(int j = 0; j < messageLength; j++) {
                        cks -= (short)(message[j] & 0xff);
                    }

                    aaxr[10] = (byte)(((short)(cks) >> 8) & 0xff);
                    aaxr[11] = (byte)((short)(cks) & 0xff);

                    //reserved
                    aaxr[12] = 0;
                    aaxr[13] = 0;
                    aaxr[14] = 0;
                    aaxr[15] = 0;

                    //insert header
                    int j;
                    for(j = 0; j < staticBlockLength; j++) {
                        fullBlock[j] = aaxr[j];
                    }

                    //insert message
                    for(; j < messageLength+staticBlockLength; j++) {
                        fullBlock[j] = message[j-staticBlockLength];
                    }

                    //encrypt data with key
                    buffer = cipher.encryptBlock(fullBlock, fullBlock.length);
                    bufferSize = buffer.length;
                } catch(Exception ex) {
                    LogHandler.logWarning("VariableHandler", "Error while encrypting message. - " + ex.getMessage());
                    return false;
                }

                // A throttled frame replaces any earlier pending payload.
                if(limiter.isThrottled()) {
                    //publishing is being throttled, queue this update to be sent by the send thread.
                    pending = buffer;
                    pendingLength = bufferSize;
                    hasPending = true;
                    notify();
                } else {
                    short end = bufferEnds[bufferIndex];
                    //check if buffer will overrun boundary
                    if(bufferIndex >= SEND_MAX_BLOCKS &&
                      (end-bufferStarts[bufferIndex]+bufferSize) > (BUFFER_SIZE_ENCRYPT)) {
                        //drop sample
                    } else {
                        // Block rules match encryptAndSend: advance when the block would pass 1460
                        // bytes, discard when block 9 is full.
                        if((end-bufferStarts[bufferIndex]+bufferSize) > (BUFFER_SIZE_ENCRYPT)) {
                            //data will fit in next buffer, advance pointers then copy
                            bufferIndex++;
                            bufferStarts[bufferIndex] = end;
                        }
                        //copy data into send buffer
                        bufferEnds[bufferIndex] = (short)(end+bufferSize);  //buffer end pointer
                        System.arraycopy(buffer, 0, sendBuffer, end, bufferSize);
                        notify();
                    }
                }
                //sanity check to make sure send thread is still running
                return connected && isAlive();
            }
        }

        /**
         * Main entry point for the thread
         */
        @Override
        public final void run()
        {
            // Brief pause after start before checking the socket.
            try {
                Thread.sleep(5);
            } catch(InterruptedException ex) { }

            if(socket.isConnected()) {
                try {
                    // With no output stream the thread ends here and never sets connected.
                    stream = new DataOutputStream(socket.getOutputStream());
                } catch (IOException ioe) {
                    return;
                }

                connected = true;

                // Each pass writes the pending payload, then all filled blocks, then waits for
                // notify; write errors are ignored.
                loop: while(!isInterrupted()) {
                    try {
                        stream.flush();

                        byte[] message;
                        int len;
                        // The pending payload is taken and cleared under the monitor so a fill
                        // method cannot replace it mid-copy; the limiter is marked on every pass.
                        synchronized (this) {
                            //dequeue item from buffer
                            message = pending;
                            len = pendingLength;
                            pending = null;
                            hasPending = false;
                            limiter.markSent();
                        }
                        //send message, dequeued from buffer
                        if(message != null) {
                            stream.write(message, 0, len);
                        }
                        stream.flush();
                    } catch (IOException ex) {
                        //we'll never know if the write was truly successful
                    }

                    //don't send data again if we were interrupted during processing
                    if(isInterrupted()) {
                        // Nothing more is written once the thread is interrupted.
                        break loop;
                    }

                    synchronized (this) {
                        //send a buffer that has filled up
                        if(bufferEnds[0] > 0) {
                            try {
                                // Blocks are written from block 0 up to bufferIndex, stopping
                                // early at an empty block.
                                stream.write(sendBuffer, bufferStarts[0], bufferEnds[0]-bufferStarts[0]);

                            } catch(IOException e)  { }

                            //loop through subsequent blocks
                            int bufNum = 1;
                            while(bufNum <= bufferIndex && bufferEnds[bufNum] > 0) {
                                try {
                                    stream.write(sendBuffer, bufferStarts[bufNum], bufferEnds[bufNum]-bufferStarts[bufNum]);

                                } catch(IOException e)  { }

                                bufNum++;
                            }

                            //clear buffer for next usage
                            bufferIndex = 0;
                            // All ten blocks are reset only after they were written.
                            for(int m = 0; m < 10; m++) {
                                bufferStarts[m] = 0;
                                bufferEnds[m] = 0;
                            }
                        }

                        //wait for enqueued message
                        try {
                            // Released by notify from enqueue, encryptAndSend or the keep-alive;
                            // an interrupt restores the flag so the loop condition ends the
                            // thread.
                            if(!hasPending) {
                                //don't wait if there is something waiting
                                wait();
                            }
                        } catch (InterruptedException ie) {
                            interrupt();
                            continue loop;
                        }
                    }
                }
                stream = null;
                pending = null;
                // finished tells queueMessage and KeepAliveTask to stop using this sender.
                finished = true;
            } else {
                //failed to connect, bail immediately
                finished = true;
            }
            hasPending = false;
        }

        /**
         * Periodically sends a keep-alive message, or wakes the waiting
         * handler once the send thread has finished.
         */
        public final class KeepAliveTask extends TimerTask
        {
            /**
             * One zero byte, sent through enqueue as a framed and encrypted message.
             */
            public final byte[] keepAliveData;

            public KeepAliveTask()
            {
                keepAliveData = new byte[1];
                keepAliveData[0] = 0x00;
            }

            @Override
            public final void run()
            {
                // While its sender runs, each tick enqueues a keep-alive, which returns false
                // without sending when there is no cipher; after the sender has finished, a tick
                // wakes waitForReconnect only while it is waiting.
                if(!finished) {
                    enqueue(keepAliveData, 1);
                } else if(waiting) {
                    // Notifies on the outer handler's monitor, the one waitForReconnect waits on.
                    synchronized(VariableHandler.this) {
                        VariableHandler.this.notify();
                    }
                }
            }
        }
    }
}
