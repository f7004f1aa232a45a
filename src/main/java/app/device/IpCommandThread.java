/*
 * Sends one command payload to a host and port over TCP or UDP on its own thread. run first checks
 * the shared session for a device that has an address but no host; if there is none, it only
 * reports a status message. Otherwise it resolves the host through DNS, NetBIOS and mDNS
 * fallbacks, decodes the payload and sends it. TCP connections are kept in a static pool of ten
 * slots shared by all instances. A connection is reused for the same endpoint within five seconds,
 * and the pool is guarded by socketLock and writeLock.
 */
package app.device;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.Iterator;

import jcifs.context.SingletonContext;

import app.device2.Device;
import app.logging.LogHandler;
import app.mdns.MdnsResolver;

public final class IpCommandThread extends Thread {
    /**
     * Parallel slot arrays: index n of sockets, socketTimes and outputStreams describes one pooled
     * connection and its last use, and the three are cleared together.
     */
    public static final Socket[] sockets;
    public static final Date[] socketTimes;
    public static final DataOutputStream[] outputStreams;
    public static final ReentrantLock writeLock;
    public static final ReentrantLock socketLock;
    /**
     * A caller may preset socket before start; the payload is then sent as raw bytes rather than
     * Base91-decoded, and the connection is reopened if it is closed.
     */
    public Socket socket;
    public final String protocol;
    public final String payload;
    public final int port;
    public String host;
    public InetAddress address;
    public DataOutputStream out;
    /**
     * When true, the TCP connection is left in the pool after sending; when false, it is closed at
     * the end of run.
     */
    public boolean keepAlive;

    static {
        sockets = new Socket[10];
        socketTimes = new Date[10];
        outputStreams = new DataOutputStream[10];
        socketLock = new ReentrantLock();
        writeLock = new ReentrantLock();
    }

    public IpCommandThread(String protocol, String host, String payload) {
        this.socket = null;
        this.keepAlive = true;
        this.protocol = protocol;
        this.payload = payload;
        // host has the form name:port split into at most two parts, so box:4998 gives host box and
        // port 4998; a non-numeric port throws NumberFormatException here, outside run's handlers.
        final String[] splitCharArray = JalrarenHelper.splitChar(host, ':', 2);
        this.port = Integer.parseInt(splitCharArray[1]);
        this.host = splitCharArray[0];
    }

    @Override
    public final void run() {
        // A device with an address and no host counts as a controller
        boolean hasController = false;
        if (JalrarenHelper.session != null) {
            final Iterator<Device> iterator = JalrarenHelper.session.devices.iterator();
            while (iterator.hasNext()) {
                Device currentDevice = iterator.next();
                if (currentDevice.address != null && currentDevice.host == null) {
                    hasController = true;
                    break;
                }
            }
        }
        if (!hasController) {
            LogHandler.logDebug("IPCommand", "Free Version with no Jalraren Controller..");
            JalrarenHelper.sendStatus(JalrarenApplication.appContext.getString(R.string.ip_free));
        } else {
            if (this.address == null) {
                if (this.host == null) {
                    return;
                }
                // Names ending in .local try mDNS first and then NetBIOS; any other name tries
                // DNS, then NetBIOS, then mDNS. If every lookup fails, run returns without sending
                // or logging.
                if (this.host.endsWith(".local")) {
                    try {
                        this.address = MdnsResolver.resolve(this.host);
                    } catch (UnknownHostException ex) {
                        try {
                            this.address = SingletonContext.getInstance().getNameServiceClient().getByName(this.host).toInetAddress();
                        }
                        catch (UnknownHostException ex2) {
                            return;
                        }
                    }
                } else {
                    try {
                        this.address = InetAddress.getByName(this.host);
                    } catch (UnknownHostException ex) {
                        // Fall back to NetBIOS name lookup, then mDNS
                        try {
                            this.address = SingletonContext.getInstance().getNameServiceClient().getByName(this.host).toInetAddress();
                        }
                        catch (UnknownHostException ex2) {
                            try {
                                this.address = MdnsResolver.resolve(this.host);
                            }
                            catch (UnknownHostException ex3) {
                                return;
                            }
                        }
                    }
                }
            }
            byte[] payloadBytes;
            // Without a preset socket the payload arrives as Base91 text and is decoded to bytes.
            if (this.socket == null) {
                payloadBytes = Base91Codec.decode(this.payload.getBytes());
            }
            else {
                payloadBytes = this.payload.getBytes();
            }
            try {
                // Any protocol other than exactly TCP is sent as one UDP datagram with broadcast
                // enabled, so broadcast addresses are accepted. The datagram socket is closed even
                // if send throws.
                if (!this.protocol.equals("TCP")) {
                    DatagramSocket datagramSocket = new DatagramSocket();
                    try {
                        datagramSocket.setBroadcast(true);
                        datagramSocket.send(new DatagramPacket(payloadBytes, payloadBytes.length, this.address, this.port));
                    }
                    finally {
                        datagramSocket.close();
                    }
                    return;
                }
                if (this.socket == null) {
                    Date date = new Date();
                    // Both locks are held for the scan, so no other thread adds, reuses or removes
                    // slots meanwhile.
                    socketLock.lock();
                    writeLock.lock();
                    try {
                        // Reuse a fresh pooled connection to the same endpoint, drop stale ones
                        for (int n = 0; n < sockets.length; ++n) {
                            if (sockets[n] != null && sockets[n].isConnected()) {
                                // A slot is reused only if it is open and was used within the last
                                // 5000 ms. For example, a last use 6000 ms ago gives 6000 > 5000,
                                // so the connection is closed and its slot freed. Fresh slots for
                                // other endpoints are left alone.
                                if (!sockets[n].isClosed() && date.getTime() - socketTimes[n].getTime() <= 5000L) {
                                    if (sockets[n].getPort() == this.port && sockets[n].getInetAddress().equals(this.address)) {
                                        this.socket = sockets[n];
                                        socketTimes[n] = date;
                                        // The slot's stream may be null; in that case a new
                                        // DataOutputStream is wrapped around the socket further
                                        // down.
                                        this.out = outputStreams[n];
                                        break;
                                    }
                                    continue;
                                }
                                // ReentrantLock lets this thread take writeLock again while
                                // already holding it; each lock call is matched by its own unlock.
                                writeLock.lock();
                                try {
                                    sockets[n].close();
                                    sockets[n] = null;
                                    socketTimes[n] = null;
                                    outputStreams[n] = null;
                                    this.out = null;
                                    this.socket = null;
                                }
                                finally {
                                    writeLock.unlock();
                                }
                            } else {
                                // Unconnected entries are dropped from their slot without being
                                // closed.
                                sockets[n] = null;
                            }
                        }
                    }
                    finally {
                        writeLock.unlock();
                        socketLock.unlock();
                    }
                    // With no reusable slot, a new connection is opened with Nagle disabled so the
                    // short payload goes out at once.
                    if (this.socket == null) {
                        (this.socket = new Socket(this.address, this.port)).setTcpNoDelay(true);
                    }
                }
                else if (!this.socket.isConnected() || this.socket.isClosed()) {
                    // A preset socket that is unconnected or closed is connected here with a
                    // 10-second read timeout.
                    this.socket.setSoTimeout(10000);
                    this.socket.connect(new InetSocketAddress(this.address, this.port));
                }
                if (this.out == null) {
                    this.out = new DataOutputStream(this.socket.getOutputStream());
                }
                // On a write failure the connection is removed from the pool, closed and replaced
                // by a new one, and the payload is sent once more; a second failure falls to the
                // outer IOException handler.
                try {
                    this.out.flush();
                    this.out.write(payloadBytes, 0, payloadBytes.length);
                    this.out.flush();
                }
                catch (IOException ex3) {
                    try {
                        if (this.keepAlive) {
                            writeLock.lock();
                            try {
                                for (int n2 = 0; n2 < sockets.length; ++n2) {
                                    if (sockets[n2] == this.socket) {
                                        sockets[n2] = null;
                                        socketTimes[n2] = null;
                                        outputStreams[n2] = null;
                                        break;
                                    }
                                }
                            }
                            finally {
                                writeLock.unlock();
                            }
                        }
                        this.socket.close();
                        this.socket = null;
                        if (this.out != null) {
                            this.out.close();
                        }
                        this.out = null;
                    }
                    catch (IOException ex4) {
                        // ignored, the command is retried on a new connection
                    }
                    this.socket = new Socket(this.address, this.port);
                    this.socket.setTcpNoDelay(true);
                    if (this.out == null) {
                        this.out = new DataOutputStream(this.socket.getOutputStream());
                    }
                    this.out.flush();
                    this.out.write(payloadBytes, 0, payloadBytes.length);
                    this.out.flush();
                }
                // Keeps the connection: if the socket is not already in a slot, it goes into the
                // first free one with the current time. With all ten slots taken, it is closed
                // instead.
                if (this.keepAlive) {
                    writeLock.lock();
                    try {
                        boolean pooled = false;
                        int free = -1;
                        for (int n3 = 0; n3 < sockets.length; ++n3) {
                            if (sockets[n3] == this.socket) {
                                pooled = true;
                                break;
                            }
                            if (sockets[n3] == null && free < 0) {
                                free = n3;
                            }
                        }
                        if (!pooled && free >= 0) {
                            sockets[free] = this.socket;
                            socketTimes[free] = new Date();
                        }
                        else if (!pooled) {
                            this.socket.close();
                            this.socket = null;
                            this.out = null;
                        }
                    }
                    finally {
                        writeLock.unlock();
                    }
                }
                else {
                    this.socket.close();
                    this.socket = null;
                    if (this.out != null) {
                        this.out.close();
                    }
                    this.out = null;
                }
            }
            catch (UnknownHostException ex5) {
                LogHandler.logWarning("ipcommand", "UnknownHostException");
            }
            catch (NumberFormatException ex6) {
                LogHandler.logWarning("ipcommand", "NumberFormatException");
            }
            catch (IOException ex7) {
                // The stream and socket are closed here; a pool slot still holding that socket is
                // cleared by the next scan, which sees it closed.
                LogHandler.logWarning("ipcommand", "IOException: " + ex7.getMessage());
                try {
                    if (this.out != null) {
                        this.out.close();
                    }
                    if (this.socket != null) {
                        this.socket.close();
                    }
                }
                catch (IOException ex8) {
                    ex8.printStackTrace();
                }
            }
        }
    }
}
