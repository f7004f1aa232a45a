/*
 * Opens a multicast socket on the SSDP port with address reuse, joins the SSDP group and starts a
 * receiver thread. The thread passes each datagram to a CallbackAdapter built on this monitor. The
 * listener list is changed only under the monitor's lock.
 */
package app.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import app.tasks.CallbackAdapter;
import http.PacketListener;

/**
 * Listens on the SSDP group for NOTIFY announcements and hands each one to its listeners (through
 * CallbackAdapter).
 */
public final class ConnectivityMonitor {
    public final ArrayList<PacketListener> listeners = new ArrayList<PacketListener>();
    public MulticastSocket socket;
    public Dispatcher.Receiver receiver;

    public ConnectivityMonitor() {
        try {
            // The socket is created unbound so reuse can be switched on before bind, letting it
            // share the port with other SSDP sockets.
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(Dispatcher.port));
            socket.joinGroup(InetAddress.getByName(Dispatcher.address));
            receiver = new Dispatcher.Receiver(socket, new CallbackAdapter(this));
            receiver.start();
        } catch (IOException e) {
            // On failure the error is only printed: receiver may stay null while socket is null or
            // already open.
            e.printStackTrace();
        }
    }

    public final synchronized void addListener(PacketListener l) {
        listeners.add(l);
    }

    public final synchronized void removeListener(PacketListener l) {
        listeners.remove(l);
    }

    public final void stop(boolean now) {
        if (receiver != null) {
            // Closing through the receiver closes its socket too; with now false the caller waits
            // up to a second for the packet being handled.
            receiver.close(now);
        } else if (socket != null) {
            // With no receiver started, a socket opened before the failure is still closed here.
            socket.close();
        }
    }
}
