package app.http;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import app.async.HttpResponseHandler;
import app.device2.Registry;
import app.tasks.CallbackDispatcher;

/**
 * SSDP control point: sends M-SEARCH requests from its own socket and reports each response to
 * listeners (through CallbackDispatcher).
 */
public final class Dispatcher {
    /** SSDP multicast group and port. */
    public static String address = "239.255.255.250";
    public static int port = 1900;

    public final CopyOnWriteArrayList<SsdpListener> listeners = new CopyOnWriteArrayList<SsdpListener>();
    public MulticastSocket socket;
    public Receiver receiver;

    public Dispatcher() {
        try {
            socket = new MulticastSocket();
            socket.setTimeToLive(4);
            receiver = new Receiver(socket, new CallbackDispatcher(this, 0));
            receiver.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void query(String searchTarget) {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: " + searchTarget + "\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getByName(address), port)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the phone's own media server, when it holds no SSDP socket (the port taken), answers its control point here
        Registry registry = Registry.instance;
        if (registry != null && registry.socket == null) {
            registry.onPacket(new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort()), data, data.length);
        }
    }

    public final void stop(boolean now) {
        if (receiver != null) {
            receiver.close(now);
        }
    }

    /**
     * Reads datagrams from a socket until it is closed and hands each one to a handler.
     */
    public static final class Receiver extends Thread {
        public final DatagramSocket socket;
        public final HttpResponseHandler handler;

        public Receiver(DatagramSocket socket, HttpResponseHandler handler) {
            super("SSDP");
            this.socket = socket;
            this.handler = handler;
            setDaemon(true);
        }

        @Override
        public final void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                    handler.onPacketReceived(packet.getSocketAddress(), socket.getLocalAddress(), socket.getLocalPort(),
                            packet.getData(), packet.getLength());
                } catch (IOException e) {
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Closes the socket; without now, waits for the packet in hand to be handled.
         */
        public final void close(boolean now) {
            socket.close();
            if (!now && Thread.currentThread() != this) {
                try {
                    join(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
