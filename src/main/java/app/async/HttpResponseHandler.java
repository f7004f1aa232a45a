package app.async;

import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * Receives each UDP packet read by an SSDP socket.
 */
public interface HttpResponseHandler {
    void onPacketReceived(SocketAddress src, InetAddress local, int port, byte[] packet, int len);
}
