/*
 * Runs one device's network session on its own thread. run() either serves a Looper for posted
 * work or, in socket mode, connects through connectSocket(), performs a key exchange, then reads,
 * decrypts, splits and routes framed data to the device object until quit is requested. Outbound
 * data goes through the inner SocketWriter thread, which frames and encrypts each payload and
 * writes it to the device's socket, while a Timer-driven KeepAliveTask feeds it the device's
 * periodic payload. The reader, the writer, the timer and closeSockets() share the device, cipher
 * and flag fields and synchronize on this instance and on the device's lock. The reader's wait()
 * calls block on this object's monitor, so waking it takes a notify on this instance.
 */
package app.applet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalraren.mobile.Applets.Impl.Bticino;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobileapp.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import app.action.AppState;
import app.device.AesCipher;
import app.device.Charsets;
import app.device2.Device;
import app.layout.Page2;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.LogStopException;
import app.logging.MdnsResolver;
import util.RateLimiter;

/**
 * Per-device network I/O thread for applet communication.
 * <p>
 * Manages three concerns: (1) TCP/UDP socket lifecycle with reconnection,
 * (2) encryption and decryption of the framed protocol, and
 * (3) an outbound {@link SocketWriter} thread so applet logic can send without blocking.
 * <p>
 * Every frame starts with a 16-byte header:
 * <ul>
 *   <li>{@code "AXR4"} magic at offset 0-3, then 4 reserved bytes.</li>
 *   <li>2-byte big-endian payload length at offset 8-9.</li>
 *   <li>2-byte big-endian checksum at offset 10-11.</li>
 *   <li>4 reserved bytes at offset 12-15.</li>
 * </ul>
 * Header and payload are encrypted together with a key derived by
 * {@link ByteSearch#decryptKey}. Incoming data arrives in variable-length
 * chunks, so partial blocks are kept in {@code encryptedRemainder} and
 * incomplete frames in {@code plainBuffer} until the rest arrives.
 */
public final class AppletSocketThread extends Thread {

    public Page2 settings = null;
    /**
     * Used in connectSocket() only to look up the status text sent when no resolved device without
     * a host is found.
     */
    public final MainActivity context;
    public AppletBase device = null;
    public Device endpoint = null;
    public final Handler uiHandler;

    /**
     * Exists only in Looper mode with useThreadPool set: created with eight threads before
     * Looper.loop() and shut down once the Looper quits.
     */
    public ExecutorService workerPool = null;

    /**
     * Non-null only while Looper mode is running; postToWorker, postToHandler and isReady all
     * treat a null handler as "not ready" and drop or refuse work.
     */
    public LooperQuitHandler handler = null;

    /**
     * Passed as the last argument to ByteSearch.decryptKey during the handshake, together with the
     * session's project GUID and the four bytes read from the device.
     */
    public static final byte[] PREFIX = "AXR$".getBytes();
    /**
     * Compared against the first four bytes of every decrypted frame and copied into every
     * outbound header.
     */
    public static final byte[] HEADER = new byte[]{65, 88, 82, 52};

    /**
     * A null cipher switches both directions to raw mode: the reader routes bytes unframed and
     * encryptAndQueue sends data without header or encryption. It is set only by the handshake for
     * deviceType 1 and cleared by closeSockets().
     */
    public AesCipher cipher;
    public CallbackHolder callbackHolder;
    public int lastStatus = -1;
    /**
     * In terminatorMode a raw chunk ending in endMarker or altEndMarker counts as complete; the
     * byte-by-byte read that completes a chunk stops only on endMarker.
     */
    public char endMarker = 0x1A;
    public char altEndMarker = 0x00;
    public boolean terminatorMode = false;
    public boolean connected = false;
    /**
     * When true, connectSocket() returns without creating sockets or a writer, and the read loop
     * parks in awaitSignal() and reconnects when woken.
     */
    public boolean closing = false;
    public boolean skipOnce = false;

    /**
     * Selects TCP or UDP in three places: socket creation in connectSocket(), reception in run(),
     * and the output path of SocketWriter.
     */
    public boolean useUdp = false;
    public boolean broadcastEnabled = false;
    public boolean reserved = false;
    /**
     * Ends every loop in this class; it also decides whether closeSockets() pauses the device and
     * keeps it, or closes its sockets and drops it.
     */
    public boolean quitRequested = false;
    public boolean autoReconnect = true;
    /**
     * When true, run() takes the Looper branch and never opens a read loop on the socket.
     */
    public boolean legacyHandshake = false;
    /**
     * Only consulted in Looper mode; it decides whether a worker pool is created and whether
     * isReady also requires that pool.
     */
    public boolean useThreadPool = false;
    public SocketWriter writer;
    public Timer keepAliveTimer;
    public SocketWriter.KeepAliveTask keepAliveTaskRef;
    // Carry-over state for partial blocks between read cycles
    public int plainRemainderLength = 0;
    /**
     * Sized like the 1460-byte TCP read window used in run(), so a held-back frame fits.
     */
    public final byte[] plainBuffer = new byte[1460];
    public int encryptedRemainderLength = 0;
    /**
     * Holds the bytes past the last whole 16-byte block of a read, so at most 15 bytes are stored
     * here between cycles.
     */
    public final byte[] encryptedRemainder = new byte[16];
    /**
     * Run once on this thread in Looper mode for endpoints with deviceType 2, before the Looper
     * starts.
     */
    public final ExportTask exportTask = new ExportTask(this, 0);

    /**
     * Initializes the socket thread with the activity and a UI handler and makes
     * sure the {@link HandlerHolder} instance exists.
     *
     * @param activity parent activity reference
     * @param handler  UI thread handler
     */
    public AppletSocketThread(final MainActivity activity, final Handler handler) {

        this.uiHandler = handler;
        this.context = activity;
        HandlerHolder.getInstance().isAlive();
    }

    /**
     * Tears down all resources in order: the keep-alive timer, the writer, the key,
     * then the device sockets. The sockets are only closed once quit was requested;
     * otherwise the device is paused.
     */
    public void closeSockets() {
        // 1. Cancel keepalive timer — prevents new KeepAliveTasks from running
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        keepAliveTaskRef = null;
        // 2. Interrupt and release the SocketWriter thread
        if (writer != null) {
            // Interrupting breaks the writer out of its wait() in flushQueued(), which re-asserts
            // the flag, so the writer loop exits and sets finished.
            writer.interrupt();
            writer = null;
        }
        // 3. Release encryption key material
        cipher = null;
        callbackHolder = null;
        // 4. Close the device-level sockets
        synchronized (this) {
            if (device != null) {
                // Without quit the device is only paused and the sockets and device reference
                // stay, so a later connectSocket() can reuse the device.
                if (!quitRequested) {
                    device.pause();
                }

                if (quitRequested) {
                    if (!useUdp) {
                        try {
                            if (device.getConnection() != null) {
                                device.getConnection().close();
                            }
                        } catch (IOException ignored) {
                        }
                    }

                    else if (device.getDatagramSocket() != null) {
                        device.getDatagramSocket().close();
                    }

                    // The device subclass checked here owns a second socket pair that
                    // connectSocket() also opened, so it is closed as well.
                    if (device instanceof Bticino) {

                        if (!useUdp) {

                            if (device.getSocket() != null) {
                                try {
                                    device.getSocket().close();
                                } catch (IOException ignored) {
                                }
                            }
                        }

                        else if (device.getUdpSocket() != null) {
                            device.getUdpSocket().close();
                        }
                    }

                    // Null out device reference
                    device = null;
                }
            }
        }
    }

    /**
     * Work is dropped without notice unless Looper mode has a handler and a pool; accepted work
     * runs on a pool thread, not on this thread's Looper.
     */
    public void postToWorker(final Runnable command) {
        if (handler == null || !useThreadPool || workerPool == null) {
            return;
        }
        workerPool.execute(command);
    }

    /**
     * Mirrors the checks in postToWorker, so a true result means postToWorker will not drop work
     * for lack of a handler or pool.
     */
    public boolean isReady() {

        if (useThreadPool) {
            return handler != null && workerPool != null;
        }

        return handler != null;
    }

    /**
     * Posts a Runnable to the socket thread's own Looper handler.
     */
    public void postToHandler(final Runnable command) {
        // Posted Runnables are dispatched by the Looper directly and never reach
        // LooperQuitHandler.handleMessage.
        if (handler != null) {
            handler.post(command);
        }
    }

    /**
     * Creates the sockets, resolves the device address, connects, checks that an
     * Jalraren controller is present and starts the writer and the keep-alive timer.
     * Everything happens while the device lock is held.
     * @throws IOException if the endpoint is invalid, the address is unknown or the connection fails
     */
    public void connectSocket() throws IOException {

        // lastIndex is used below as the port for both bind and connect, so -1 is rejected before
        // any socket is created.
        if (endpoint == null || endpoint.lastIndex == -1) {

            throw new IOException("Device or Port invalid");
        }

        // Returns without an exception; run() then computes shouldStart from quitRequested and so
        // stops instead of starting.
        if (quitRequested) {
            return;
        }

        // The lock is held across socket creation, address lookup, the connect and the controller
        // check with its sleeps of up to about six seconds, so other users of the lock wait that
        // long.
        Lock deviceLock = (device.getLock() != null) ? device.getLock() : null;

        if (deviceLock != null) {

            deviceLock.lock();
        }

        try {

            synchronized (this) {

                // A close that began before this point wins: no sockets are created and connected
                // stays false.
                if (closing) {
                    return;
                }

                if (!useUdp) {

                    // The 15-second read timeout surfaces in run() as SocketTimeoutException,
                    // which the read loop ignores before reading again.
                    device.attachSocket(new Socket());
                    device.getConnection().setSoTimeout(15000);
                    device.getConnection().setTcpNoDelay(true);
                }

                else {
                    // Created unbound so that setReuseAddress takes effect, which Java only
                    // guarantees when it is set before bind.
                    device.setUdpSocket(new DatagramSocket(null));
                    device.getDatagramSocket().setReuseAddress(true);

                    if (broadcastEnabled) {
                        device.getDatagramSocket().setBroadcast(true);
                    }

                    device.getDatagramSocket().setSoTimeout(15000);
                    // The local port bound here is the same lastIndex value later used as the
                    // remote port.
                    device.getDatagramSocket().bind(new InetSocketAddress(endpoint.lastIndex));
                }

                if (device instanceof Bticino) {

                    if (!useUdp) {

                        device.setSocket(new Socket());
                        device.getSocket().setSoTimeout(15000);
                        device.getSocket().setTcpNoDelay(true);
                    }

                    else {

                        device.setUdpSocket(new DatagramSocket(null));
                        device.getUdpSocket().setReuseAddress(true);

                        if (broadcastEnabled) {
                            device.getUdpSocket().setBroadcast(true);
                        }

                        device.getUdpSocket().setSoTimeout(15000);
                        device.getUdpSocket().bind(new InetSocketAddress(endpoint.lastIndex));
                    }
                }

            }

            int retryCount = 0;

            InetAddress targetAddress = null;

            // Any other deviceType leaves targetAddress null, which ends in the "Address is null"
            // exception below.
            switch (endpoint.deviceType) {

                // The looked-up address is cached in endpoint.address, so later reconnects skip
                // the lookup.
                case 2: // resolve the host if no address is known yet

                    if (endpoint.address == null) {

                        if (endpoint.host != null) {

                            if (endpoint.address == null) {
                                endpoint.address = JalrarenHelper.resolveHost(endpoint.host);
                            }
                        }
                    }

                    targetAddress = endpoint.address;
                    break;

                // Picks the session device whose index equals endpoint.resolvedId; with no session
                // or no match, targetAddress stays null.
                case 1: // address of the matching device in the session
                    AppState localDeviceState = JalrarenHelper.session;

                    if (localDeviceState != null) {

                        Device remoteDevice = null;
                        for (final Device matchDevice : localDeviceState.devices) {

                            if (matchDevice.index == endpoint.resolvedId) {
                                remoteDevice = matchDevice;
                                break;
                            }
                        }

                        if (remoteDevice != null) {

                            // With no address yet, an mDNS request is submitted and the stats
                            // restarted, but this call still fails with "Address is null"; a later
                            // connect can then use the result.
                            if (remoteDevice.address == null) {

                                MdnsResolver.getInstance().submitRequest(endpoint, null, null);
                                endpoint.stats.reset();
                                endpoint.stats.start();
                            }

                            targetAddress = remoteDevice.address;
                        }
                    }

                    break;
            }

            try {

                if (targetAddress != null) {

                    final int portToConnect = endpoint.lastIndex;

                    if (!useUdp) {

                        // No connect timeout is passed, so this blocks until the OS finishes or
                        // fails the attempt.
                        device.getConnection().connect(new InetSocketAddress(targetAddress, portToConnect));

                        // closeSockets() with quit set can null the device while connect blocks;
                        // returning here leaves connected false and starts no writer.
                        if (device == null) {
                            return;
                        }

                        if (device instanceof Bticino) {

                            device.getSocket().connect(new InetSocketAddress(targetAddress, portToConnect));

                            if (device == null) {
                                return;
                            }
                        }
                    }

                    // Up to three attempts to find a resolved device without a host in the session
                    boolean homeConfirmed = false;
                    // Sleeps before each attempt are retryCount * 2000 + 1 ms, i.e. 1, 2001 and
                    // 4001 ms, giving a session time to appear.
                    while (!homeConfirmed && retryCount < 3) {

                        try {
                            Thread.sleep(retryCount * 2000 + 1);
                        }

                        catch (InterruptedException ignored) {
                        }

                        AppState deviceState = JalrarenHelper.session;
                        if (deviceState == null) {
                            retryCount++;
                            continue;
                        }

                        for (final Device probeDevice : deviceState.devices) {

                            // Success needs any session device with an address and no host, not
                            // necessarily the one being connected.
                            if (probeDevice.address != null && probeDevice.host == null) {
                                homeConfirmed = true;
                                break;
                            }
                        }

                        retryCount++;
                    }

                    // Reached after three failed attempts; the status is sent before throwing, so
                    // the user sees it even though run() only logs the exception.
                    if (!homeConfirmed) {

                        JalrarenHelper.sendStatus(context.getString(R.string.applet_exec_free));
                        throw new IOException("Free Version with no Jalraren Controller..");
                    }

                } else {
                    throw new IOException("Address is null");
                }
            } catch (IOException e) {

                // Rethrown so that run() can choose between retrying and stopping.
                LogHandler.logWarning("AppletExecutor", "Error (re)connecting socket! " + e.getMessage());
                throw e;
            }

            synchronized (this) {

                // A close requested during the connect prevents the writer and keep-alive timer
                // from starting.
                if (closing) {

                    return;
                }

                // The writer thread starts inside its constructor, so it begins running while this
                // lock is still held.
                writer = new SocketWriter();

                // Cancelling any earlier timer keeps repeated reconnects from stacking several
                // keep-alive schedules.
                if (keepAliveTimer != null) {

                    keepAliveTimer.cancel();
                    keepAliveTimer = null;
                }

                // Keep-alive runs only for devices that supply a response payload; KeepAliveTask
                // captures that payload when it is created.
                if (device != null && device.getResponseData() != null) {

                    keepAliveTimer = new Timer();
                    keepAliveTaskRef = writer.new KeepAliveTask();
                    final int timeout = device.getTimeoutMs();
                    // The device timeout is both the first delay and the period, e.g. 5000 ms
                    // sends the first keep-alive after 5 s and then every 5 s.
                    keepAliveTimer.scheduleAtFixedRate(keepAliveTaskRef, timeout, timeout);
                }

                connected = true;
            }
        }

        finally {

            // Released in finally so every exit path, including the early returns and the rethrown
            // IOException, frees the device lock.
            if (deviceLock != null) {
                deviceLock.unlock();
            }
        }
    }

    /**
     * Blocks the calling thread until it is notified; an interrupt is
     * re-asserted on the thread.
     */
    public synchronized void awaitSignal() {

        try {
            // Needs a notify on this instance to return; interrupt() re-sets the flag on this
            // thread object, which in the read loop is the calling thread itself.
            wait();
        }

        catch (InterruptedException e) {
            interrupt();
        }
    }

    /**
     * Core receive-decrypt-route loop.
     */
    @Override
    public void run() {

        // Each pass runs one full session; the catch blocks below park on this monitor, so a new
        // pass begins only after a notify while quit is still unset.
        while (!quitRequested) {

            try {

                try {

                    // --- Wait for valid device and endpoint ---

                    if (device == null || endpoint == null) {

                        // Any wake-up, or quit already being set, ends run() entirely; the thread
                        // does not retry with a device assigned later.
                        while (!quitRequested) {
                            try {
                                synchronized (this) {
                                    wait();
                                }
                                break;
                            } catch (InterruptedException ignored) {
                            }
                        }
                        return;
                    }

                    LogHandler.logInfo("AppletExecutor", "Thread started.");

                    if (legacyHandshake) {

                        // --- Looper mode: serve posted work until the Looper quits ---

                        Looper.prepare();

                        // Must follow Looper.prepare(), because the handler binds to the Looper of
                        // the thread that creates it.
                        handler = new LooperQuitHandler(this);

                        if (useThreadPool) {
                            // Fixed size of eight; postToWorker feeds it only while the handler
                            // exists.
                            workerPool = Executors.newFixedThreadPool(8);
                        }

                        if (endpoint.deviceType == 2) {
                            // This runs once the handler and pool are there (it counts the thread as
                            // connected) and before Looper.loop, so it finishes before any posted
                            // work is served.
                            exportTask.run();
                        }

                        try {
                            // Blocks until LooperQuitHandler receives message 4 and quits the
                            // Looper; exceptions from posted work end the loop and are only
                            // printed.
                            Looper.loop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Waits at most five seconds for pool work; the reference is cleared only
                        // if that wait is not interrupted.
                        if (workerPool != null && !workerPool.isTerminated()) {

                            workerPool.shutdown();
                            try {
                                workerPool.awaitTermination(5, TimeUnit.SECONDS);
                                workerPool = null;
                            } catch (InterruptedException ignored) {
                            }
                        }

                        handler = null;

                    } else {

                        // --- Phase 1: Connect ---

                        boolean shouldStart;

                        try {
                            connectSocket();
                            // A quit set while connecting turns a successful connect into an
                            // immediate stop on the first loop pass.
                            shouldStart = !quitRequested;
                        }

                        catch (IOException e) {
                            LogHandler.logWarning("AppletExecutor", "SocketSetup failed: " + e.getMessage());
                            shouldStart = false;
                        }

                        // --- Reserve buffers ---

                        DataInputStream in = null;
                        // Counts handshake failures across passes of the loop below; it allows
                        // three reconnects, and the fourth failure ends the session.
                        int failedConnects = 0;

                        // TCP reads fill at most 1460 bytes of it, while a UDP datagram may use
                        // all 1500.
                        final byte[] response = new byte[1500];

                        // Each pass performs a handshake and then runs the read loop; the only
                        // normal way out is a pass that starts with shouldStart false.
                        while (true) {

                            // --- Stop: close the input stream and the socket ---

                            if (!shouldStart) {

                                try {
                                    if (in != null) {
                                        in.close();
                                    }

                                    // With quit set the sockets are left for closeSockets() after
                                    // this loop, which closes them and drops the device.
                                    if (!quitRequested) {
                                        if (!useUdp) {
                                            if (device.getConnection() != null) {
                                                device.getConnection().close();
                                            }
                                        } else if (device.getDatagramSocket() != null) {
                                            device.getDatagramSocket().close();
                                        }
                                    }
                                } catch (IOException e) {
                                    // A failure while closing skips the normal finish and goes
                                    // straight to the LogStopException handler, which parks the
                                    // thread.
                                    LogHandler.logWarning("AppletExecutor", "Thread finished on socket close error.");
                                    closeSockets();
                                    throw new LogStopException();
                                }

                                break;
                            }

                            if (device == null) {

                                while (!quitRequested) {
                                    try {
                                        synchronized (this) {
                                            wait();
                                        }
                                        break;
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                return;
                            }

                            // --- Phase 2: Post-connect handshake (key exchange) ---

                            shouldStart = false;

                            // UDP sessions and sessions being closed skip the handshake, so UDP
                            // never gets a cipher here and always runs in raw mode.
                            if (!closing && !useUdp) {

                                try {

                                    in = new DataInputStream(device.getConnection().getInputStream());

                                    if (endpoint.deviceType == 1) {

                                        final byte[] versionBytes = new byte[4];
                                        // readFully blocks until all four bytes arrive; an EOF or
                                        // the 15-second socket timeout throws IOException and
                                        // lands in the retry branch below.
                                        in.readFully(versionBytes, 0, 4);

                                        AppState deviceState = JalrarenHelper.session;
                                        if (deviceState != null) {

                                            // The key depends on the session's project GUID, the
                                            // four bytes just read and PREFIX; without a session
                                            // no cipher is made and the session stays raw.
                                            final byte[] key = ByteSearch.decryptKey(deviceState.sessionHandle.projectGuid, versionBytes, PREFIX);

                                            try {

                                                // The cipher is installed before the initial data is
                                                // sent, so that data already goes out framed and
                                                // encrypted.
                                                cipher = new AesCipher(key);
                                                final byte[] data = device.getInitialData();

                                                // trySend fails until the writer, started by
                                                // connectSocket(), has slept 5 ms and opened its
                                                // output. Counting the first try and six retries 20
                                                // ms apart, the initial data gets seven attempts
                                                // before it is given up.
                                                Thread.sleep(20);
                                                if (!trySend(data, data.length, true)) {

                                                    int retries = 0;
                                                    while (true) {

                                                        Thread.sleep(20);
                                                        if (trySend(data, data.length, true)) {
                                                            break;
                                                        }

                                                        if (retries++ >= 5) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            catch (Exception e) {
                                                // Any failure while building the key or sending
                                                // leaves the session in raw mode rather than ending
                                                // it.
                                                LogHandler.logWarning("AppletExecutor", "Error while generating encryption key. - " + e.getMessage());
                                                cipher = null;
                                            }
                                        }
                                    }
                                }

                                catch (IOException e) {
                                    // Three reconnects are allowed: failedConnects goes 0, 1, 2, 3
                                    // over three failures, and the fourth failure takes the else
                                    // branch.
                                    if (failedConnects != 3) {
                                        // --- Retry connection if possible ---
                                        failedConnects++;

                                        try {
                                            LogHandler.logWarning("AppletExecutor", "Retrying connection..");

                                            // The old writer is stopped first because
                                            // connectSocket() creates a new writer for the new
                                            // socket.
                                            if (writer != null) {
                                                writer.interrupt();
                                                writer = null;
                                            }

                                            connectSocket();

                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException ignored) {
                                            }

                                            // The device is paused after the reconnect, just as in
                                            // the read-error path.
                                            device.pause();
                                        } catch (IOException e0) {
                                            LogHandler.logWarning("AppletExecutor", "Reconnect failed:" + e0.getMessage());
                                            closeSockets();
                                            throw new LogStopException();
                                        }

                                        // Skipping the read loop makes the handshake run again
                                        shouldStart = true;
                                        continue;
                                    } else {

                                        // --- All retries exhausted - exit ---

                                        LogHandler.logWarning("AppletExecutor", "Thread finished with socket getInputStream error.  " + e.getMessage());
                                        closeSockets();
                                        throw new LogStopException();
                                    }
                                }
                            }

                            // Set once the handshake phase is over, just before the first read.
                            reserved = true;

                            // Successful reads and read timeouts both continue this loop; it ends
                            // only through an interrupt, a close request, a read error or a thrown
                            // LogStopException.
                            while (!isInterrupted()) {

                                // --- Check for pause ---

                                if (closing) {

                                    // Parks until notified on this instance, then reconnects;
                                    // shouldStart decides whether the outer loop handshakes again
                                    // or closes.
                                    awaitSignal();
                                    try {

                                        connectSocket();

                                        Thread.sleep(100);
                                        // On success the outer loop runs the handshake again for
                                        // the new socket.
                                        shouldStart = true;
                                    }

                                    catch (InterruptedException e) {
                                        interrupt();
                                        shouldStart = true;
                                    }

                                    catch (IOException e) {
                                        LogHandler.logWarning("AppletExecutor", "SocketSetup failed-: " + e.getMessage());
                                        shouldStart = false;
                                    }

                                    break;
                                }

                                int readOffset;
                                int bytesRead;

                                // Bytes are laid out as [plain remainder][encrypted remainder][new
                                // data]; readOffset marks where ciphertext starts and bytesRead
                                // where new data goes.
                                if (plainRemainderLength > 0) {

                                    readOffset = plainRemainderLength;
                                    bytesRead = readOffset;

                                    if (encryptedRemainderLength > 0) {
                                        // When remainders of plain data and encrypted data exist from the last run, the encrypted part goes after the plain part

                                        LogHandler.logWarning("VH Processing +", "Prepending encrypted remainder");
                                        // The plain remainder itself is copied in only after
                                        // decryption, so this step just reserves its length at the
                                        // front of the buffer.
                                        System.arraycopy(encryptedRemainder, 0, response, bytesRead, encryptedRemainderLength);

                                        bytesRead += encryptedRemainderLength;
                                        encryptedRemainderLength = 0;
                                    }
                                }

                                else if (encryptedRemainderLength > 0) {
                                    // When only encrypted data remains from the last run, prepend it to the buffer

                                    readOffset = 0;
                                    LogHandler.logWarning("AE Processing", "Prepending encrypted remainder");
                                    System.arraycopy(encryptedRemainder, 0, response, 0, encryptedRemainderLength);
                                    bytesRead = encryptedRemainderLength;
                                    encryptedRemainderLength = 0;
                                }

                                else {
                                    // When there is no remainder from the last run, read from the start of the buffer

                                    readOffset = 0;
                                    bytesRead = 0;
                                }

                                // --- Sub-Phase A: Read incoming data ---

                                try {

                                    int encryptedBytes;

                                    if (!useUdp) {

                                        // The request is cut so that the ciphertext ends on a
                                        // 16-byte boundary. E.g. with no remainder: space 1460,
                                        // 1460 % 16 = 4, so read 1456. With a 5-byte encrypted
                                        // remainder: space 1455, minus 15, minus 5, so read 1435,
                                        // which gives at most 1440 ciphertext bytes, 90 blocks.
                                        final int space = 1460 - bytesRead;
                                        final int count = in.read(response, bytesRead, space - space % 16 - (bytesRead - readOffset));

                                        // End of stream becomes EOFException so that the
                                        // IOException handler below reconnects without its usual
                                        // 2-second pause.
                                        if (count == -1) {
                                            throw new EOFException();
                                        }

                                        // Counts only ciphertext: newly read bytes plus the
                                        // encrypted remainder, excluding the plain remainder area
                                        // before readOffset.
                                        encryptedBytes = count + bytesRead - readOffset;
                                    } else {

                                        // A datagram is written from the start of the buffer and
                                        // its length is used as the ciphertext size.
                                        final DatagramPacket packet = new DatagramPacket(response, 0, 1500);
                                        device.getDatagramSocket().receive(packet);
                                        encryptedBytes = packet.getLength();
                                    }

                                    // --- Stop thread as the device is gone or quit was requested ---

                                    if (device == null || quitRequested) {
                                        // The session is torn down here and LogStopException
                                        // carries control to the handler that parks the thread.
                                        closeSockets();
                                        LogHandler.logInfo("AppletExecutor", "Thread finished.");
                                        throw new LogStopException();
                                    }

                                    // Raw mode: no framing, padding or checksum applies, and the
                                    // received bytes go straight to the device.
                                    if (cipher == null) {

                                        if (terminatorMode && !useUdp) {

                                            // The chunk counts as complete when its last byte is
                                            // either marker; otherwise more bytes are read one at
                                            // a time.
                                            final int last = encryptedBytes - 1;

                                            // Without a cipher, read until the last byte is the end marker to avoid processing incomplete packets

                                            if (response[last] != endMarker && response[last] != altEndMarker) {

                                                while (true) {

                                                    // Stopping at 1499 keeps the byte-by-byte write
                                                    // inside the 1500-byte buffer.
                                                    if (encryptedBytes >= 1499) {

                                                        // Buffer full: go back to the last end marker
                                                        while (encryptedBytes > 0) {

                                                            // Scans back to the last endMarker so that only
                                                            // whole messages are routed; if none is found,
                                                            // encryptedBytes ends at 0 and nothing is passed on.
                                                            encryptedBytes--;

                                                            if (response[encryptedBytes] == endMarker) {
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }

                                                    // otherwise read byte by byte until the endMarker is encountered

                                                    response[encryptedBytes] = in.readByte();
                                                    // Each byte read here is counted, so the check below
                                                    // looks at the byte that was just stored.
                                                    encryptedBytes++;

                                                    if (response[encryptedBytes - 1] == endMarker) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (!quitRequested) {

                                            // One device kind takes the data as UTF-8 text, the
                                            // others take the raw bytes.
                                            if (device.isBticinoApplet()) {

                                                final String tmp = new String(response, 0, encryptedBytes, Charsets.UTF_8);
                                                device.getCommandCode(tmp);
                                            }

                                            else {

                                                device.parseResponse(response, 0, encryptedBytes);
                                            }
                                        }

                                        // Raw mode never touches the encrypted or plain
                                        // remainders, so the next cycle starts fresh.
                                        continue;
                                    }

                                    // Only whole blocks are decrypted. E.g. 37 ciphertext bytes at
                                    // readOffset 0 leave 5 bytes, copied from offset 32, for the
                                    // next cycle, and 32 are decrypted.
                                    if (encryptedBytes % 16 != 0) {

                                        // If the packet isn't sized correctly chop any bytes off the end and save them

                                        encryptedRemainderLength = encryptedBytes % 16;
                                        encryptedBytes -= encryptedRemainderLength;

                                        LogHandler.logWarning("AE Processing", "Extra bytes chopped");
                                        System.arraycopy(response, encryptedBytes + readOffset, encryptedRemainder, 0, encryptedRemainderLength);
                                    }

                                    // --- Sub-Phase B: Decrypt ---

                                    int decryptedPlainBytes = 0;

                                    try {
                                        // The returned plain length plus readOffset gives the end
                                        // of usable data in response; if decryption throws, the
                                        // value stays 0 and no frame is parsed in this cycle.
                                        decryptedPlainBytes = cipher.decryptBlock(response, readOffset, encryptedBytes) + readOffset;
                                    } catch (Exception ignored) {
                                    }

                                    if (plainRemainderLength > 0) {
                                        // An incomplete frame from the last run goes in front of the new data

                                        LogHandler.logWarning("AE Processing", "Prepending plain text remainder");
                                        // Fills the area reserved at the front, so frames split
                                        // across reads become contiguous with the newly decrypted
                                        // bytes.
                                        System.arraycopy(plainBuffer, 0, response, 0, plainRemainderLength);
                                        plainRemainderLength = 0;
                                    }

                                    // --- Sub-Phase C: Split into frames and route them ---

                                    int pos = 0;
                                    // Walks frame by frame: header, payload, then padding up to
                                    // the next 16-byte boundary.
                                    while (pos < decryptedPlainBytes) {

                                        // On a bad magic, the rest of this chunk is dropped and no
                                        // remainder is kept.
                                        if (response[pos] != HEADER[0] || response[pos + 1] != HEADER[1]
                                                || response[pos + 2] != HEADER[2] || response[pos + 3] != HEADER[3]) {

                                            LogHandler.logInfo("AE Processing", "Header Incorrect.");
                                            break;
                                        }

                                        // Big-endian: e.g. bytes 0x01 0x2C give 300.
                                        final int payloadLength = JalrarenHelper.toUnsigned(response[pos + 8]) << 8
                                                | JalrarenHelper.toUnsigned(response[pos + 9]);
                                        int checksum = JalrarenHelper.toUnsigned(response[pos + 10]) << 8
                                                | JalrarenHelper.toUnsigned(response[pos + 11]);

                                        // The check uses the unpadded length; the partial frame
                                        // from pos on is kept and put back at the front on the
                                        // next cycle.
                                        if (pos + payloadLength + 16 > decryptedPlainBytes) {

                                            LogHandler.logWarning("AE Processing", "Block not complete.  Remainder bytes stored");
                                            plainRemainderLength = decryptedPlainBytes - pos;
                                            System.arraycopy(response, pos, plainBuffer, 0, plainRemainderLength);
                                            break;
                                        }

                                        pos += 16;

                                        // The sender stores the negated sum, so a good frame sums
                                        // to a multiple of 65536. E.g. payload 1, 2, 3 sums to 6,
                                        // header checksum 0xFFFA, and 0xFFFA + 6 = 0x10000, whose
                                        // low 16 bits are 0.
                                        for (int i = pos; i < pos + payloadLength; i++) {
                                            checksum += JalrarenHelper.toUnsigned(response[i]);
                                        }

                                        // A failed checksum stops parsing of the rest of this
                                        // chunk.
                                        if ((checksum & 0xffff) != 0) {

                                            LogHandler.logInfo("AE Processing", "Checksum Incorrect.");
                                            break;
                                        }

                                        if (quitRequested) {
                                            break;
                                        }

                                        // After routing, pos skips the padded payload: e.g. a
                                        // 20-byte payload takes two blocks, 32 bytes.
                                        if (device.isBticinoApplet()) {

                                            device.getCommandCode(new String(response, pos, payloadLength, Charsets.UTF_8));
                                        }

                                        else {

                                            device.parseResponse(response, pos, payloadLength);
                                        }

                                        // Payloads are padded to whole 16-byte blocks
                                        pos += (payloadLength / 16 + (payloadLength % 16 > 0 ? 1 : 0)) * 16;
                                    }

                                    // Skips the interrupt-clearing step below, which only the
                                    // timeout path reaches.
                                    continue;
                                }

                                catch (SocketTimeoutException ignored) {
                                    // No data within the socket timeout
                                }

                                catch (IOException e) {

                                    // A read failure caused by a close or quit in progress is not
                                    // treated as a lost connection; the loop's own checks handle
                                    // it.
                                    if (closing || quitRequested) {

                                        continue;
                                    }

                                    // A read error waits 2000 ms before each reconnect attempt,
                                    // while end of stream retries at once.
                                    int pauseTime = 2000;

                                    if (e instanceof EOFException) {
                                        pauseTime = 0;
                                    } else {
                                        LogHandler.logWarning("AppletExecutor", "IOException on read from socket! " + e.getMessage());
                                    }

                                    // Socket base connection lost - attempt reconnection

                                    connected = false;
                                    // The writer is bound to the old socket; connectSocket()
                                    // starts a new one.
                                    if (writer != null) {
                                        writer.interrupt();
                                        writer = null;
                                    }

                                    boolean reconnected0 = false;
                                    // Up to six attempts, each followed by a 100 ms pause on
                                    // success; an interrupt re-asserts the flag and stops the
                                    // attempts early.
                                    for (int retryCount = 0; retryCount < 6; retryCount++) {
                                        try {
                                            Thread.sleep(pauseTime);
                                            connectSocket();
                                            Thread.sleep(100);

                                            reconnected0 = true;
                                            break;
                                        } catch (InterruptedException ex) {

                                            interrupt();
                                            break;
                                        } catch (IOException ignored) {
                                        }
                                    }

                                    // One last attempt without delay; if it fails, leaving the
                                    // loop with shouldStart false makes the outer loop close the
                                    // session.
                                    if (!reconnected0) {
                                        try {

                                            connectSocket();
                                        } catch (IOException e0) {

                                            LogHandler.logWarning("AppletExecutor", "IOException on attempted reconnection! " + e0.getMessage());
                                            break;
                                        }
                                    }

                                    // pause execution of this applet if quit was not called
                                    if (!quitRequested) {
                                        // The device is paused while the new connection goes
                                        // through the handshake again.
                                        device.pause();
                                    }

                                    // Unless quit was set meanwhile, the outer loop reruns the
                                    // handshake for the new socket.
                                    shouldStart = !quitRequested;
                                    break;
                                }

                                // Clear the interrupt flag after a read timeout
                                if (!quitRequested) {
                                    // Clears any pending interrupt so that the loop condition does
                                    // not end the session after a mere read timeout.
                                    Thread.interrupted();
                                }
                            }
                        }
                    }

                    // --- Socket closed - clean up ---

                    closeSockets();
                    // Reached after the Looper quits or the socket loop closes; the thread then
                    // parks until notified before the outer loop starts another pass.
                    LogHandler.logInfo("AppletExecutor", "Thread finished.");

                    while (!quitRequested) {
                        try {
                            synchronized (this) {
                                wait();
                            }
                            break;
                        } catch (InterruptedException ignored) {
                        }
                    }

                } catch (LogStopException e0) {

                    // Every LogStopException path has already closed or paused the sockets, so the
                    // thread only parks here.
                    e0.printStackTrace();

                    while (!quitRequested) {
                        try {
                            synchronized (this) {
                                wait();
                            }
                            break;
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

            } catch (Throwable e0) {

                // Any other throwable parks the thread until notified and is then rethrown, which
                // ends run().
                while (!quitRequested) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                        break;
                    } catch (InterruptedException ignored) {
                    }
                }

                // Rethrowing ends the thread, so the outer while loop does not start another pass.
                throw e0;
            }
        }
    }

    /**
     * Hands a payload to the writer if it is running and the payload is not empty.
     *
     * @return true if the writer accepted the payload and is alive
     */
    public boolean trySend(final byte[] data, final int length, final boolean enabled) {
        // Reads the field once, because closeSockets() or a reconnect may null or replace the
        // writer between the checks.
        final SocketWriter current = writer;
        return current != null && !current.finished && length > 0 && enabled && current.encryptAndQueue(data, length);
    }

    /**
     * Outbound send thread of {@link AppletSocketThread}.
     * <p>
     * Encrypts the payload (prepending the frame header) and hands it over for
     * transmission. When the send gate is available the payload goes straight to the
     * writer; otherwise it is buffered (TCP) or queued (UDP) and flushed later. A
     * periodic {@link KeepAliveTask} sends the device's keep-alive payload. When
     * nothing is pending the writer blocks in {@code wait()}.
     */
    public final class SocketWriter extends Thread {

        /**
         * Stream of the device's getSocket() socket; used as the default target and for flushing
         * the TCP send buffer.
         */
        public DataOutputStream outStream;
        public DatagramPacket udpPacket;

        /**
         * Set when the writer loop ends or could not start; trySend then refuses all payloads.
         */
        public boolean finished = false;
        /**
         * A single slot: a second payload queued before the writer takes the first one overwrites
         * it.
         */
        public byte[] pendingData;
        public int pendingLength;
        // the device's socket when the payload came: Bticino points it at its event session for one send
        public Socket pendingSocket;
        public boolean dataReady = false;

        /**
         * TCP payloads that arrive while the gate is unavailable are appended here and written
         * together by flushQueued().
         */
        public final byte[] sendBuffer = new byte[1460];
        public int sendBufferLen = 0;

        /**
         * UDP payloads that arrive while the gate is unavailable; at most 16 are held, and later
         * ones are not stored.
         */
        public final byte[][] queuedPackets = new byte[16][];
        public final int[] queuedLengths = new int[16];
        public int queuedCount = 0;

        /**
         * Set once the output stream or packet exists; until then encryptAndQueue reports failure
         * even though it stores the payload.
         */
        public boolean writerStarted = false;

        /**
         * Decides per payload whether it goes to the pending slot or into the buffer or queue;
         * flushQueued() resets it before flushing.
         */
        public final RateLimiter sendGate = new RateLimiter();

        /**
         * Starting here means the thread runs as soon as connectSocket() constructs the writer.
         */
        public SocketWriter() {
            start();
        }

        /**
         * Encrypts a payload with the frame header and enqueues it.
         * <p>
         * Header layout (16 bytes):
         * <pre>
         *   [0..3]  "AXR4"  magic identifier
         *   [4..7]  reserved
         *   [8..9]  payload length (big-endian short)
         *   [10..11] negated byte sum of the payload (big-endian short)
         *   [12..15] reserved
         * </pre>
         * Header and payload are then encrypted together before queuing.
         */
        public boolean encryptAndQueue(byte[] data, int length) {
            // Locks the writer's monitor, shared with flushQueued() and the run loop;
            // KeepAliveTask calls in from the Timer thread.
            synchronized (this) {

                // Without a cipher the data passes through unchanged, with no header.
                if (cipher != null) {

                    try {
                        final byte[] header = new byte[16];
                        header[0] = HEADER[0];
                        header[1] = HEADER[1];
                        header[2] = HEADER[2];
                        header[3] = HEADER[3];

                        // Reserved bytes
                        header[4] = 0;
                        header[5] = 0;
                        header[6] = 0;
                        header[7] = 0;

                        // Payload length as big-endian short
                        header[8] = (byte) (length >> 8 & 255);
                        header[9] = (byte) (length & 255);

                        // Only the low 16 bits are stored. E.g. payload 1, 2, 3 gives -6, stored
                        // as 0xFF 0xFA, which the reader adds back to get 0.
                        int checksum = 0;
                        for (int i = 0; i < length; i++) {
                            checksum -= JalrarenHelper.toUnsigned(data[i]);
                        }

                        // Checksum as big-endian short

                        header[10] = (byte) (checksum >> 8 & 255);
                        header[11] = (byte) (checksum & 255);

                        header[12] = 0;
                        header[13] = 0;
                        header[14] = 0;
                        header[15] = 0;

                        // Header placed before payload in the output buffer

                        length += 16;
                        // Header and payload are copied into one array so that they are encrypted
                        // as a single unit.
                        final byte[] temp = new byte[length];
                        int i = 0;
                        while (i < 16) {

                            temp[i] = header[i];
                            i++;
                        }

                        while (i < length) {

                            temp[i] = data[i - 16];
                            i++;
                        }

                        // Encrypt and overwrite the data pointer
                        data = cipher.encryptBlock(temp, length);
                        // The length now follows the encrypted array rather than the
                        // header-plus-payload length.
                        length = data.length;
                    }

                    catch (Exception e) {

                        LogHandler.logWarning("AppletExecutor", "Error while encrypting message. - " + e.getMessage());
                        return false;
                    }
                }

                // --- Enqueue the encrypted payload ---

                if (sendGate.isAvailable()) {

                    // The socket is captured now, so the write goes to the socket the device had
                    // when the payload arrived.
                    pendingData = data;
                    pendingLength = length;
                    pendingSocket = device != null ? device.getSocket() : null;

                    if (pendingData != null) {

                        dataReady = true;
                        // Wakes the writer if it is parked in flushQueued(); dataReady also keeps
                        // it from parking if it has not reached wait() yet.
                        notify();
                    }
                }

                else if (!useUdp) {

                    // A payload that would push the buffer past 1460 bytes is not stored.
                    if (sendBufferLen + length <= 1460) {

                        System.arraycopy(data, 0, sendBuffer, sendBufferLen, length);
                        sendBufferLen += length;
                    }
                }

                else if (queuedCount < 16) {

                    // The length is stored at the slot index taken before the count was raised.
                    queuedPackets[queuedCount] = data;
                    int queued = queuedCount;
                    queuedCount = queued + 1;
                    queuedLengths[queued] = length;
                }

                // Reflects only the writer's state, not whether this payload was stored.
                final boolean result = writerStarted && isAlive();
                return result;

            }

        }

        /**
         * Flushes buffered data to the network and blocks until new data is available.
         * <p>
         * TCP writes the aggregated send buffer in one go, UDP sends each queued
         * datagram individually. After flushing, {@code wait()} releases the lock and
         * sleeps until {@link #encryptAndQueue} calls {@code notify()}.
         */
        public synchronized void flushQueued() {

            // Resets the gate before flushing, so that payloads queued afterwards are judged
            // against the reset gate.
            sendGate.reset();

            try {

                if (useUdp) {
                    while (queuedCount > 0) {

                        // Java evaluates the arguments left to right, so queuedLengths is read at
                        // the index already decremented; slots are sent from the last one back to
                        // the first.
                        udpPacket.setData(queuedPackets[--queuedCount], 0, queuedLengths[queuedCount]);
                        device.getUdpSocket().send(udpPacket);
                        // Release reference for GC
                        queuedPackets[queuedCount] = null;
                    }
                }

                else if (sendBufferLen > 0) {

                    // All buffered TCP payloads go out in one write, and the buffer is emptied
                    // only if that write succeeds.
                    outStream.write(sendBuffer, 0, sendBufferLen);
                    sendBufferLen = 0;
                }
            }

            catch (IOException e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();
            }

            // --- Sleep until new payload is available ---

            try {
                // Skips waiting when a payload arrived while flushing; otherwise it sleeps until
                // encryptAndQueue notifies or the writer is interrupted.
                if (!dataReady) {
                    wait();
                }

            } catch (InterruptedException e2) {
                interrupt();
            }

        }

        /**
         * Opens the output (TCP stream or UDP packet), then sends pending payloads and
         * flushes queued data until interrupted or quit.
         */
        @Override
        public void run() {

            DatagramPacket packet = null;

            try {

                try {
                    // This short delay is why the handshake in run() retries its first send.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }

                // --- TCP transport setup ---

                if (!useUdp) {

                    // An unconnected socket ends the writer at once with finished set, so trySend
                    // refuses every payload for this session.
                    if (device.getSocket().isConnected()) {

                        try {

                            outStream = new DataOutputStream(device.getSocket().getOutputStream());
                        } catch (IOException e) {

                            return;
                        }

                        // Only now does encryptAndQueue report success.
                        writerStarted = true;

                        while (!isInterrupted() && !quitRequested) {

                            // --- Send pending data via TCP output stream ---

                            try {
                                // Flushes any bytes left in the stream from the previous cycle
                                // before sending the next payload.
                                outStream.flush();

                                byte[] serialBytes;
                                int len;
                                Socket target;
                                // Takes the pending payload and clears the slot under the lock, so
                                // a payload queued during the write is kept for the next cycle.
                                synchronized (this) {

                                    serialBytes = pendingData;
                                    len = pendingLength;
                                    target = pendingSocket;
                                    pendingData = null;
                                    dataReady = false;
                                }

                                // Uses the socket captured with the payload when there is one,
                                // otherwise the writer's default stream.
                                if (serialBytes != null) {
                                    (target != null ? target.getOutputStream() : outStream).write(serialBytes, 0, len);
                                }

                                outStream.flush();
                            } catch (IOException ignored) {
                            }

                            if (!isInterrupted()) {
                                // After sending, flushQueued() drains the buffer and parks until
                                // new data or an interrupt.
                                flushQueued();
                            }
                        }

                        // --- Clean shutdown ---

                        outStream = null;
                        pendingData = null;
                        finished = true;

                    } else {
                        finished = true;
                    }

                    dataReady = false;

                } else {

                    try {

                        // Addressed to the endpoint's cached address and lastIndex port; a missing
                        // address makes construction fail and the writer exit without setting
                        // writerStarted.
                        packet = udpPacket = new DatagramPacket(new byte[0], 0, 0, endpoint.address, endpoint.lastIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    writerStarted = true;

                    while (!isInterrupted() && !quitRequested) {

                        // --- UDP Send of data set to pending ---

                        try {
                            // Takes and clears the pending payload under the lock, in the same way
                            // as the TCP path.
                            synchronized (this) {

                                byte[] serialBytes = pendingData;

                                if (serialBytes != null) {
                                    packet.setData(serialBytes, 0, pendingLength);
                                }

                                pendingData = null;
                                dataReady = false;

                            }

                            // The initial packet has length 0, so nothing is sent until a payload
                            // has been set.
                            if (packet.getLength() > 0) {
                                device.getUdpSocket().send(packet);
                            }

                        } catch (IOException e) {

                            e.printStackTrace();
                        }

                        if (!isInterrupted()) {
                            // Drains queued datagrams and parks until notified or interrupted.
                            flushQueued();
                        }
                    }

                    outStream = null;
                    pendingData = null;
                    finished = true;

                    dataReady = false;

                }

                // Drops the remaining queued datagram references when the writer ends.
                synchronized (this) {
                    while (queuedCount > 0) {
                        queuedPackets[--queuedCount] = null;
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Periodic keep-alive sender scheduled by {@link Timer}; queues the device's
         * keep-alive payload each time the timer fires.
         */
        public final class KeepAliveTask extends TimerTask {

            /**
             * Captured once when the task is created; connectSocket() creates it only when this
             * payload is non-null.
             */
            public final byte[] payload = device.getResponseData();

            @Override
            public void run() {

                // Goes through the same framing, encryption and gate as any other payload, from
                // the Timer's thread.
                encryptAndQueue(payload, payload.length);
            }

        }

    }

    /**
     * Handler on the socket thread's own {@link Looper}; message 4 drops all
     * pending messages and quits the Looper.
     */
    public static final class LooperQuitHandler extends Handler {

        /**
         * Held weakly, so the handler does not keep a finished socket thread reachable.
         */
        public final WeakReference<AppletSocketThread> handlerRef;

        public LooperQuitHandler(AppletSocketThread s) {
            super(Looper.myLooper());
            handlerRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(final Message msg) {

            // Messages that arrive after the thread object is gone are ignored.
            AppletSocketThread s = handlerRef.get();
            if (s == null) {
                return;
            }
            // Quitting makes Looper.loop() in run() return, which leads to the pool shutdown and
            // session cleanup there; all other message codes are ignored.
            if (msg.what == 4) {
                removeCallbacksAndMessages(null);
                Looper.myLooper().quit();
            }
        }
    }
}
