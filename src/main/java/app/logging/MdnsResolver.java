/*
 * Resolves the addresses of devices on the local network with mDNS queries, and also listens for
 * UDP broadcast announcements from devices. Callers add a PendingRequest through submitRequest.
 * The resolver thread runs a Looper whose MessageHandler, on message 1, opens the sockets when
 * needed and re-sends a query for each request every 500 ms, giving up after 10 tries. A
 * ReceiverThread reads replies, matches each to a request by a transaction id byte and the first
 * name label, stores the address and notifies the caller. The pendingRequests set is the shared
 * monitor for request state, and the Wi-Fi multicast lock is kept at one hold per pending request;
 * shutdown sends message 4, which closes the sockets and ends the loop.
 */
package app.logging;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.Charsets;
import app.device2.AddressUtil;
import app.device2.Device;
import app.dns.DnsException;
import app.dns.DnsMessage;
import app.dns.DnsRecord;
import app.dns.DnsWriter;
import app.dns.types.RecordTypes;
import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobileapp.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

public final class MdnsResolver extends Thread {
    // 224.0.0.251, the mDNS multicast group
    public static final byte[] MDNS_ADDRESS = {(byte) 224, (byte) 0, 0, (byte) 251};
    /**
     * Set lazily by getInstance and cleared by shutdown, so a later getInstance builds a fresh
     * resolver.
     */
    public static MdnsResolver instance;

    /**
     * Sends queries and is read first by the receiver; it is replaced by joinMulticastGroup and
     * closed by message 4, both while holding socketLock.
     */
    public MulticastSocket multicastSocket = null;
    /**
     * Bound to port 5353; the receiver reads it each time the multicast socket times out.
     */
    public DatagramSocket unicastSocket = null;
    public NetworkInterface networkInterface;
    public InetAddress multicastGroup;
    public Looper looper;
    public ReceiverThread receiver = null;
    /**
     * Holds at most one request per Device, because PendingRequest equality compares the Device
     * reference. It is also the monitor guarding retry counters and the multicast lock hold count.
     */
    public final HashSet<PendingRequest> pendingRequests = new HashSet<>();
    public MessageHandler handler;
    /**
     * Reference counted: it is acquired once per pending request and released once when a request
     * resolves, fails or is dropped.
     */
    public WifiManager.MulticastLock multicastLock = null;
    /**
     * Set by shutdown; the receiver loop and message 1 check it before doing more work.
     */
    public boolean stopRequested;
    public boolean suspended = false;
    /**
     * While true, message 1 does nothing, and the receiver parks in waitForWork before its next
     * read.
     */
    public boolean interfaceChangePending = false;
    /**
     * Set once joinMulticastGroup has opened both sockets; until then message 1 sends nothing and
     * the receiver idles.
     */
    public boolean socketsJoined = false;
    /**
     * Keeps joinMulticastGroup's replacement of the sockets from interleaving with message 4
     * closing them.
     */
    public final ReentrantLock socketLock = new ReentrantLock();
    public BroadcastScanner broadcastScanner;

    /**
     * One outstanding lookup. transactionId is the second header byte of the last query sent,
     * retryCount counts the send passes that found it due, and lastSentTime spaces resends 500 ms
     * apart.
     */
    public static final class PendingRequest {
        public Device service;
        public Handler callbackHandler;
        public Runnable onResolved;
        public int transactionId = -1;
        public int retryCount = 0;
        public long lastSentTime = 0;

        public PendingRequest(Device service, Handler callbackHandler, Runnable onResolved) {
            this.service = service;
            this.callbackHandler = callbackHandler;
            this.onResolved = onResolved;
        }

        @Override
        public final boolean equals(Object o) {
            // Two requests are equal only when they share the same Device object, so HashSet.add
            // in submitRequest rejects a second request for a device that is already pending. A
            // request with a null service equals only itself.
            return this == o || (service != null && o instanceof PendingRequest
                    && service == ((PendingRequest) o).service);
        }

        @Override
        public final int hashCode() {
            // Consistent with equals: the value depends only on the Device, and 1 is used in place
            // of a null Device's hash.
            return  33957 + (service == null ? 1 : service.hashCode());
        }
    }

    /**
     * Runs on the resolver's Looper thread, so all cases here are serialized, and the sleeps
     * inside case 1 block that thread.
     */
    public static final class MessageHandler extends Handler {

        public MdnsResolver owner;

        public MessageHandler(MdnsResolver resolver, Looper looper) {
            super(looper);
            owner = resolver;
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1: // resolve pending requests
                    // Nothing is sent while an interface change is pending, while suspended, or
                    // when the helper's mode is not 0; requests then wait for a later message 1.
                    if (! owner.interfaceChangePending && owner.suspended == false &&
                            JalrarenHelper.mode == 0) {
                        // Socket setup tries the network twice, one second apart. If both tries
                        // fail, NetBootstrapper re-posts message 1 after 5 seconds instead of
                        // blocking longer.
                        if (!owner.socketsJoined) {
                            try {
                                if (!JalrarenHelper.acquireNetwork()) {
                                    Thread.sleep(1000);
                                }
                                if (! owner.stopRequested) {
                                    if (! JalrarenHelper.acquireNetwork()) {
                                        owner.handler.postDelayed(new NetBootstrapper(owner), 5000);
                                    } else {
                                        owner.networkInterface = JalrarenHelper.networkInterface;
                                        if (owner.multicastGroup == null) {
                                            owner.multicastGroup = InetAddress.getByAddress(MDNS_ADDRESS);
                                        }
                                        // A new lock starts with no holds, so it is acquired once
                                        // for each request already pending, restoring one hold per
                                        // request.
                                        if (owner.multicastLock == null) {
                                            WifiManager wifiManager = JalrarenHelper.wifiHelper.wifiManager;
                                            owner.multicastLock = wifiManager.createMulticastLock("multicastlock");
                                            owner.multicastLock.setReferenceCounted(true);
                                            synchronized (owner.pendingRequests) {
                                                for (int acquire = 0, reqs = owner.pendingRequests.size(); acquire < reqs; acquire ++) {
                                                    try {
                                                        owner.multicastLock.acquire();
                                                    } catch (UnsupportedOperationException ignored) {
                                                    }
                                                }
                                            }
                                        } else {
                                            // An existing lock may hold any count. It is released
                                            // until it throws for being under-locked, then
                                            // acquired once per pending request. Example: with
                                            // three requests pending and five holds, five releases
                                            // succeed, the sixth throws, and three acquires
                                            // follow.
                                            synchronized (owner.pendingRequests) {
                                                boolean released = true;
                                                try {
                                                    while (released) {
                                                        owner.multicastLock.release();
                                                        released = true;
                                                    }
                                                } catch (RuntimeException ignored) {
                                                    released = false;
                                                }
                                                if (!released) {
                                                    for (int acquire = 0, reqs = owner.pendingRequests.size(); acquire < reqs; acquire++) {
                                                        try {
                                                            owner.multicastLock.acquire();
                                                        } catch (UnsupportedOperationException ignored) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Replaces both sockets. Afterwards an existing receiver
                                        // is woken from waitForWork; otherwise the first receiver
                                        // is created, and it starts itself.
                                        owner.joinMulticastGroup();
                                        if (owner.socketsJoined) {
                                            if (owner.receiver != null) {
                                                synchronized (owner.receiver) {
                                                    owner.receiver.wakeUp = true;
                                                    owner.receiver.notify();
                                                }
                                            } else {
                                                owner.receiver = owner.new ReceiverThread();
                                            }
                                        }
                                        Thread.sleep(10);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException ignored) {
                            }
                        }
                        // The send pass walks a copy of the set so entries can be removed during
                        // the loop; requests tracks how many remain for the reschedule check.
                        if (owner.socketsJoined && ! owner.stopRequested) {
                            PendingRequest current = null;
                            int requests = 0;
                            try {
                                synchronized (owner.pendingRequests) {
                                    long currentTime = System.currentTimeMillis();
                                    requests = owner.pendingRequests.size();
                                    PendingRequest[] prArray =
                                            owner.pendingRequests.toArray(new PendingRequest[requests]);
                                    for (PendingRequest pr : prArray) {
                                        current = pr;
                                        // If the last query went out more than 500 ms ago:
                                        if (pr.lastSentTime < currentTime - 500) {
                                            // If no more than 10 attempts so far,
                                            if (++pr.retryCount <= 10 && pr.service.address == null) {
                                                // Send another query:
                                                pr.lastSentTime = currentTime;
                                                // With lastSentTime starting at 0, the first pass
                                                // sends at once, so up to ten queries go out about
                                                // 500 ms apart.
                                                owner.sendQuery(pr);
                                            } else {
                                                // Give-up branch: taken when an 11th due pass finds
                                                // the request still pending, or when its address is
                                                // already set. This drops an unresolved request
                                                // roughly 5 seconds after it was added.
                                                pr.service.stats.decrement();
                                                if (pr.service.address == null) {
                                                    // Only an unresolved device is reported. The status
                                                    // text includes the current Wi-Fi SSID, or an empty
                                                    // string when none can be read.
                                                    LogHandler.logWarning("NetworkUtilsHandler",
                                                            "Failed to resolve " + pr.service.name);
                                                    Context context = JalrarenApplication.appContext;
                                                    String ssid;
                                                    WifiManager wifiManager;
                                                    WifiInfo connectionInfo;
                                                    if (context != null
                                                            && (wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE)) != null
                                                            && (connectionInfo = wifiManager.getConnectionInfo()) != null) {
                                                        ssid = connectionInfo.getSSID();
                                                    } else {
                                                        ssid = "";
                                                    }
                                                    JalrarenHelper.sendStatus(context.getString(R.string.net_locate,
                                                            pr.service.name, ssid));
                                                }
                                                // Removing the request and releasing one lock hold
                                                // undo the acquire made in submitRequest or during
                                                // lock setup.
                                                owner.pendingRequests.remove(pr);
                                                requests--;
                                                try {
                                                    owner.multicastLock.release();
                                                } catch (RuntimeException ignored) {
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // A failed send drops only the request being sent. The rest of the
                                // array is skipped for this pass but stays pending, so the
                                // reschedule below still retries it.
                                synchronized (owner.pendingRequests) {
                                    if (current != null) {
                                        current.service.stats.decrement();
                                        owner.pendingRequests.remove(current);
                                        requests--;
                                    }
                                }
                                try {
                                    owner.multicastLock.release();
                                } catch (RuntimeException e0) {
                                }
                            }
                            // Polls every 50 ms while any request remains. hasMessages prevents
                            // stacking duplicate message 1s, since submitRequest and the receiver
                            // also post it.
                            if (requests > 0 && ! hasMessages(1)) {
                                sendMessageDelayed(obtainMessage(1), 50);
                            }
                        }
                    }
                    break;

                case 4: // shut down
                    // Drops queued work and stops the loop so run() can finish. It then closes the
                    // sockets under socketLock, so this cannot interleave with joinMulticastGroup.
                    removeCallbacksAndMessages(null);
                    Looper.myLooper().quit();
                    owner.socketLock.lock();
                    try {
                        if (owner.multicastSocket != null) {
                            try {
                                owner.multicastSocket.leaveGroup(owner.multicastGroup);
                            } catch (IOException ignored) {}
                            owner.multicastSocket.close();
                        }
                        if (owner.unicastSocket != null)
                            owner.unicastSocket.close();
                        owner.socketsJoined = false;
                    } finally {
                        owner.socketLock.unlock();
                        owner = null;
                    }
                    break;

                case 14: // restart the main activity
                    Object obj = message.obj;
                    // Restarts only an activity passed as the message object, and only in mode 0.
                    if (obj instanceof MainActivity && JalrarenHelper.mode == 0) {
                        MainActivity.restartApp((Activity) obj, true);
                    }
                    break;
            }
        }

    } /* end of class MessageHandler */

    /**
     * Re-posts message 1 to retry socket setup; case 1 schedules it when the network is
     * unavailable.
     */
    private static class NetBootstrapper implements Runnable {
        private final MdnsResolver resolver;

        NetBootstrapper(MdnsResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public void run() {
            resolver.handler.sendMessage(resolver.handler.obtainMessage(1));
        }
    }

    /**
     * Reads replies and hands results back. Its constructor starts it, so creating one is enough.
     */
    public final class ReceiverThread extends Thread {
        public static final int IDLE_LIMIT = 0;
        public boolean wakeUp = false;

        public ReceiverThread() {
            start();
        }

        /**
         * The wakeUp flag keeps a notify that arrives before wait from being lost: if the flag is
         * already set, the thread skips waiting. Either way the flag is cleared, so each wake-up
         * is consumed once.
         */
        public final synchronized void waitForWork() {
            if (!wakeUp) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            wakeUp = false;
        }

        @Override
        public final void run() {
            // A reply longer than 1024 bytes is cut to the buffer size.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, 1024);
            int idle = 0;
            while (true) {
                // shutdown sets stopRequested and interrupts this thread, which also breaks it out
                // of waitForWork.
                if (stopRequested) {
                    return;
                }
                if (socketsJoined) {
                    // While an interface change is pending, the thread parks until woken before
                    // touching the sockets.
                    if (interfaceChangePending) {
                        waitForWork();
                    }
                    try {
                        try {
                            // Each socket times out after 500 ms, so reads alternate between them.
                            // A unicast timeout is an IOException and leads to the pending-request
                            // check below.
                            multicastSocket.receive(packet);
                        } catch (SocketTimeoutException ste) {
                            unicastSocket.receive(packet);
                        } catch (IOException e) {
                            throw e;
                        }
                        byte[] data = packet.getData();
                        // Skip over the DNS header:
                        int pos = packet.getOffset() + 12;
                        int end = pos + packet.getLength();
                        Stack<String> nameComponents = new Stack<String>();
                        // Reads only the first label of the answer name, upper-cased for
                        // comparison with the guid. For example, a length byte of 4 followed by
                        // ab12 gives AB12.
                        int nbytes = data[pos++] & 0xFF;
                        String name1 = new String(data, pos, nbytes,
                                Charsets.dnsEncoding).toUpperCase();
                        // After the first label come 11 bytes before the TTL: 7 for the
                        // length-prefixed local label and its terminating zero, 2 for the type and
                        // 2 for the class.
                        pos += nbytes;
                        // Skip over ".local", the type and the class:
                        pos += 11;
                        // TTL in seconds, at least 1800:
                        int ttl = ((data[pos] & 0xFF) << 24) |
                                ((data[pos + 1] & 0xFF) << 16) |
                                ((data[pos + 2] & 0xFF) << 8) |
                                (data[pos + 3] & 0xFF);
                        // The four TTL bytes are read big-endian. A TTL of 120 becomes 1800, while
                        // 4500 stays 4500.
                        int expires = Math.max(ttl, 1800);

                        // See if it's in the list of pending requests:
                        int remaining;
                        synchronized (pendingRequests) {
                            PendingRequest theMatch = null;
                            for (PendingRequest pr : pendingRequests) {
                                // A reply matches by its second header byte, which sendQuery saved
                                // as transactionId, and by a first name label equal to the guid.
                                if (pr.transactionId == (packet.getData())[1]
                                        && pr.service.guid.equals(name1)) {
                                    theMatch = pr;
                                    break;
                                }
                            }
                            if (theMatch != null) {
                                // Removing the request and the lock release below balance the
                                // acquire made when the request was added.
                                pendingRequests.remove(theMatch);
                                try {
                                    LogHandler.logInfo("NetworkUtilsHandler", "Resolved: " + theMatch.service.name);
                                    try {
                                        multicastLock.release();
                                    } catch (RuntimeException e) {
                                    }
                                    InetAddress addr = packet.getAddress();
                                    if (addr != null) {
                                        theMatch.service.address = addr;
                                        theMatch.service.scheduleExpiry(expires);
                                        // Device type 6 reports to the caller's handler as message
                                        // 0 carrying the device. Type 7 hands the device to
                                        // ListenerRegistry and posts ResolverStarter on the
                                        // resolver thread. Other types only get the address.
                                        switch (theMatch.service.deviceType) {
                                            case 6:
                                                if (theMatch.callbackHandler != null) {
                                                    theMatch.callbackHandler.obtainMessage(
                                                                0, theMatch.service).sendToTarget();
                                                }
                                                break;
                                            case 7:
                                                ListenerRegistry.getInstance().setLayoutName(JalrarenHelper.layoutName);
                                                ListenerRegistry.getInstance().setDevice(theMatch.service);
                                                handler.post(ResolverStarter.INSTANCE);
                                                break;
                                        }
                                    }
                                } finally {
                                    // The finally decrements stats even if the code above throws,
                                    // balancing the increment in submitRequest.
                                    theMatch.service.stats.decrement();
                                }
                                // onResolved runs while pendingRequests is still locked. The
                                // continue then reads the next packet without the pending-count
                                // check.
                                if (theMatch.onResolved != null)
                                    theMatch.onResolved.run();
                                continue;
                            }
                            remaining = pendingRequests.size();
                        }
                        // If requests remain, message 1 is posted so the handler keeps sending; if
                        // none remain, the thread parks until submitRequest wakes it.
                        if (remaining > 0) {
                            handler.sendMessage(handler.obtainMessage(1));
                        } else
                            waitForWork();
                        continue;
                    } catch (IOException ioe) {
                        // Fall through and check for pending requests
                    } catch (Exception e) {
                        // Any other failure, such as a short packet that runs past the buffer
                        // while parsing, skips that packet and reads the next one.
                        continue;
                    }
                    int remaining;
                    synchronized (pendingRequests) {
                        remaining = pendingRequests.size();
                    }
                    if (remaining > 0) {
                        handler.sendMessage(handler.obtainMessage(1));
                    } else
                        waitForWork();
                } else {
                    // While the sockets are not yet open, the thread sleeps 5 ms up to ten times,
                    // about 50 ms, then parks until message 1 wakes it after joining.
                    if (++idle > 10) {
                        waitForWork();
                        idle = 0;
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * A daemon thread, so it does not keep the process alive. handler exists only after run() has
     * started.
     */
    public MdnsResolver() {
        super("NetworkUtilsHandler");
        setDaemon(true);
        stopRequested = false;
    }

    public static MdnsResolver getInstance() {
        if (instance == null)
            instance = new MdnsResolver();
        return instance;
    }

    /**
     * Resumes a suspended resolver by refreshing the interface and posting message 1, or starts
     * the thread if it has never run. It does nothing for a running resolver that is not
     * suspended.
     */
    public final synchronized void onNetworkChanged() {
        if (suspended) {
            suspended = false;
            if (JalrarenHelper.acquireNetwork())
                networkInterface = JalrarenHelper.networkInterface;
            else
                networkInterface = null;
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(1));
        } else if (getState() == State.NEW)
            start();
    }

    /**
     * Queued messages are cleared before message 4 is sent, so no resend runs first. Each pending
     * request gives back its stats count and one lock hold, matching what submitRequest added, and
     * the set is emptied; then the broadcast scanner is stopped and the singleton cleared.
     */
    public final void shutdown() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(4);
        }
        stopRequested = true;
        if (receiver != null)
            receiver.interrupt();
        synchronized (pendingRequests) {
            Iterator iterator = pendingRequests.iterator();
            while (iterator.hasNext()) {
                ((PendingRequest)iterator.next()).service.stats.decrement();
                try {
                    if (multicastLock != null)
                        multicastLock.release();
                } catch (RuntimeException ignored) {
                }
            }
            pendingRequests.clear();
        }
        stopBroadcastScan();
        MdnsResolver.instance = null;
    }

    /**
     * Needs networkInterface and multicastGroup to be set, as case 1 does before calling it. Any
     * previous pair of sockets is closed first, so the old ones are released before new ones are
     * made.
     */
    public final void joinMulticastGroup() throws IOException {
        socketLock.lock();
        try {
            if (multicastSocket != null) {
                try {
                    multicastSocket.leaveGroup(multicastGroup);
                } catch (IOException ignored) {
                }
                multicastSocket.close();
            }
            if (unicastSocket != null)
                unicastSocket.close();
            // The multicast socket sends from an ephemeral port. The unicast socket is created
            // unbound so SO_REUSEADDR can be set before binding to 5353, which lets it share the
            // port with other listeners.
            multicastSocket = new MulticastSocket();
            unicastSocket = new DatagramSocket(null);
            unicastSocket.setReuseAddress(true);
            unicastSocket.bind(new InetSocketAddress(5353));
            unicastSocket.setSoTimeout(500);
            multicastSocket.setSoTimeout(500);
            multicastSocket.setNetworkInterface(networkInterface);
            // TTL 2 limits how far queries travel, and passing true to setLoopbackMode disables
            // loopback of this socket's own multicast.
            multicastSocket.setTimeToLive(2);
            multicastSocket.setLoopbackMode(true);
            multicastSocket.joinGroup(new InetSocketAddress(multicastGroup,
                    5353), networkInterface);
            socketsJoined = true;
        } finally {
            socketLock.unlock();
        }
    }

    /**
     * Returns null at once if the thread has not started or has ended. Otherwise it blocks until
     * run() publishes handler and calls notifyAll.
     */
    public final Handler awaitHandler() {
        if (! isAlive())
            return null;
        synchronized (this) {
            while (isAlive() && handler == null) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return handler;
    }

    /**
     * Ignored without a guid or outside mode 0. A new request takes one stats count and one lock
     * hold if the lock exists; otherwise case 1 acquires one hold per pending request when it
     * creates the lock. A duplicate for the same Device only fills in a missing callback handler
     * or runnable on the existing request.
     */
    public final void submitRequest(Device service, Handler callbackHandler, Runnable onResolved) {
        if (service.guid != null && JalrarenHelper.mode == 0) {
            synchronized (pendingRequests) {
                if (! pendingRequests.add(new PendingRequest(
                        service, callbackHandler, onResolved))) {
                    for (PendingRequest pr: pendingRequests) {
                        if (pr.service == service) {
                            if (pr.callbackHandler == null)
                                pr.callbackHandler = callbackHandler;
                            if (pr.onResolved == null)
                                pr.onResolved = onResolved;
                            break;
                        }
                    }
                } else {
                    try {
                        if (multicastLock != null)
                            multicastLock.acquire();
                    } catch (UnsupportedOperationException ignored) {
                    }
                    service.stats.increment();
                }
            }
            // a thread just started has its handler a moment later
            Handler handler = awaitHandler();
            // If the thread was never started, awaitHandler returns null and no message is posted
            // here.
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(1));
            // Wakes a parked receiver so it starts reading replies.
            if (receiver != null) {
                synchronized (receiver) {
                    receiver.wakeUp = true;
                    receiver.notify();
                }
            }
        }
    }

    /**
     * Sends one query for the service's guid under .local to the mDNS group on port 5353, from the
     * multicast socket. The buffer is sized up front as 12 header bytes plus each question's
     * encoded length, and the check below throws DnsException rather than overrun it.
     */
    public final void sendQuery(PendingRequest pr) throws IOException {
        // Build the query:
        DnsMessage query = new DnsMessage(pr.service.guid + ".local");
        int size = 12;
        for (DnsRecord question : query.questions) {
            size += question.encodedLength();
        }
        DnsWriter writer = new DnsWriter(size);
        // The header is six 16-bit fields filling 12 bytes: id, flags 0, question count, answer
        // count, then two zero counts.
        writer.writeShort(query.id);
        short zero = (short) 0;
        writer.writeShort(zero);
        writer.writeShort((short) query.questions.size());
        writer.writeShort((short) query.answers.size());
        writer.writeShort(zero);
        writer.writeShort(zero);
        for (DnsRecord question : query.questions) {
            int length = question.encodedLength();
            if (writer.limit - writer.position < length) {
                throw new DnsException("insufficient buffer: " + (writer.limit - writer.position)
                        + " < " + length);
            }
            String name = question.name;
            // Each label is written as a length byte followed by its bytes, and a zero byte ends
            // the name; for example, abc.local becomes 3 abc 5 local 0, which is 11 bytes. DNS
            // allows at most 63 bytes per label.
            for (String label : JalrarenHelper.splitChar(name, '.', name.length() / 2)) {
                if (label.length() > 63) {
                    throw new DnsException("label length > 63");
                }
                byte[] bytes = DnsWriter.toBytes(label);
                writer.buffer[writer.position++] = (byte) bytes.length;
                System.arraycopy(bytes, 0, writer.buffer, writer.position, bytes.length);
                writer.position += bytes.length;
            }
            writer.buffer[writer.position++] = 0;
            // The type code is followed by class 32769, which is 0x8001: class 1 with the top bit
            // 0x8000 set.
            writer.writeShort((short) RecordTypes.code(question.type));
            // Class IN with the unicast-response bit set:
            writer.writeShort((short) 32769);
        }
        // data[1] is the second byte of the id written first. The receiver compares the same byte
        // of each reply with it.
        byte[] data = writer.buffer;
        // Save transaction id so we can match the resolving response:
        pr.transactionId = data[1];
        InetAddress dest = InetAddress.getByAddress(MDNS_ADDRESS);
        DatagramPacket outPacket = new DatagramPacket(data, data.length, dest, 5353);
        multicastSocket.send(outPacket);
    }

    /**
     * Stops any running scanner by interrupting it and closing its socket, which makes a blocked
     * receive throw and the loop exit. A new scanner is then started.
     */
    public final synchronized void restartBroadcastScan() {
        if (broadcastScanner != null) {
            broadcastScanner.interrupt();
            try {
                if (broadcastScanner.socket != null)
                    broadcastScanner.socket.close();
            } catch (Exception e) {
                LogHandler.logError("NetworkUtilsHandler", "close of bcls socket failed", e);
            }
        }
        broadcastScanner = new BroadcastScanner();
        broadcastScanner.start();
    }

    /**
     * Stops a scanner the same way restartBroadcastScan does, without starting a new one; it does
     * nothing when no scanner is set.
     */
    public final synchronized void stopBroadcastScan() {
        if (broadcastScanner != null) {
            broadcastScanner.interrupt();
            try {
                if (broadcastScanner.socket != null)
                    broadcastScanner.socket.close();
            } catch (Exception e) {
                LogHandler.logError("NetworkUtilsHandler", "close of bcls socket failed", e);
            }
            broadcastScanner = null;
        }
    }

    /**
     * Listens on UDP port 9999 for device scan broadcasts and reports senders on the same subnet
     * to the app handler. An exact match of the first scan string gives message 5, text starting
     * with the second gives message 6, and message 3 is sent once at the end if any sender was on
     * another subnet.
     */
    public static final class BroadcastScanner extends Thread {
        public DatagramSocket socket;

        @Override
        public final void run() {
            byte buf[] = new byte[1024];
            int myIp = 0, netmask = 0;
            NetworkInterface networkInterface;
            InetAddress myAddr = null;
            Handler handler = null;
            AddressUtil wifiHelper = null;
            JalrarenHelper.acquireNetwork();
            if ((wifiHelper = JalrarenHelper.wifiHelper) != null) {
                try {
                    networkInterface = JalrarenHelper.networkInterface;
                    if (networkInterface != null) {
                        // The first non-loopback IPv4 address of the interface is taken as this
                        // device's own address; without one, the receive loop never runs.
                        Enumeration e = networkInterface.getInetAddresses();
                        while (e.hasMoreElements()) {
                            InetAddress addr = (InetAddress) e.nextElement();
                            if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address)) {
                                myAddr = addr;
                                break;
                            }
                        }
                        socket = new DatagramSocket(null);
                        // Reuse must be set before binding, which is why the socket is created
                        // unbound.
                        socket.setReuseAddress(true);
                        socket.setBroadcast(true);
                        socket.bind(new InetSocketAddress(9999));
                    }
                } catch (SocketException se) {
                    LogHandler.logError("NetworkUtilsHandler", "Could not make socket", se);
                }
                handler = JalrarenHelper.getHandler();
                netmask = wifiHelper.wifiManager.getDhcpInfo().netmask;
                if (myAddr != null) {
                    myIp = AddressUtil.toInt(myAddr);
                }
            }
            // If any needed piece is missing, the thread ends without scanning.
            if (wifiHelper == null || socket == null || handler == null) {
                LogHandler.logWarning("NetworkUtilsHandler", "Handler or broadcast socket not assigned!");
                return;
            }
            boolean diffSubnet = false;
            while (myAddr != null && !isInterrupted()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    if (!(packet.getAddress().equals(myAddr))) {
                        String message = new String(packet.getData(), 0, packet.getLength());
                        if (message.equals("#AKM-DeviceScan")) {
                            InetAddress address = packet.getAddress();
                            if ((((AddressUtil.toInt(address) ^ myIp) & netmask) == 0)) {
                                handler.obtainMessage(5, address).sendToTarget();
                            } else {
                                diffSubnet = true;
                                LogHandler.logInfo("NetworkUtilsHandler", "Different Subnet");
                            }
                        } else if (message.startsWith("#ADP-DeviceScan")) {
                            InetAddress address = packet.getAddress();
                            if ((((AddressUtil.toInt(address) ^ myIp) & netmask) == 0)) {
                                // An optional =port suffix sets the connection port; a value that
                                // does not parse leaves the port unchanged.
                                int loc = message.indexOf('=');
                                if (loc != -1) {
                                    try {
                                        JalrarenHelper.CommsManager.PORT = Integer.parseInt(message.substring(loc + 1));
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                                handler.obtainMessage(6, address).sendToTarget();
                            } else {
                                diffSubnet = true;
                                LogHandler.logInfo("NetworkUtilsHandler", "Different Subnet");
                            }
                        }
                    }
                }  catch (IOException ioe) {
                    // A receive error on an open socket is logged and skipped. A closed socket, as
                    // left by stopBroadcastScan or restartBroadcastScan, ends the loop.
                    if (socket != null && !socket.isClosed()) {
                        LogHandler.logWarning("NetworkUtilsHandler", ioe.getMessage());
                        continue;
                    }
                    socket = null;
                    break;
                }
            }
            // Reported once after the loop ends, not once per packet.
            if (diffSubnet) {
                handler.obtainMessage(3, "Ensure device is on the same subnet as host machine").sendToTarget();
            }
        }

    } /* end of class BroadcastScanner */

    /**
     * Body of the Looper thread. The handler is published under this object's monitor, and
     * notifyAll wakes any awaitHandler callers. Looper.loop returns after message 4 quits it; the
     * receiver is then interrupted and joined for up to 2.5 s before handler and looper are
     * cleared.
     */
    @Override
    public final void run() {
        Looper.prepare();
        LogHandler.logInfo("NetworkUtilsHandler", "Thread started.");
        synchronized (this) {
            looper = Looper.myLooper();
            handler = new MessageHandler(this, looper);
            notifyAll();
        }
        Looper.loop();
        try {
            if (receiver != null) {
                receiver.interrupt();
                receiver.join(2500);
            }
        } catch (InterruptedException e) {
        }
        LogHandler.logInfo("NetworkUtilsHandler", "Thread finished.");
        handler = null;
        looper = null;
    }
}
