package http;

import java.net.InetAddress;

import app.async.HttpExchange;

/**
 * Told of each SSDP NOTIFY read by a ConnectivityMonitor: the parsed request (null when the
 * datagram is not one), its sender, the local address and port it came in on.
 */
public interface PacketListener {
    void onPacket(HttpExchange notify, InetAddress sender, InetAddress local, int port);
}
