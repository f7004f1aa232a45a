/*
 * Imitates a Roku player: a daemon thread answers SSDP searches with the location of an HTTP
 * server that serves a device description and records each key path in keys.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a Roku player: an SSDP responder (UDP) that answers an M-SEARCH for roku:ecp (or
 * ssdp:all) with the LOCATION of its External Control Protocol server, and that HTTP server: GET /
 * gives the device description, POST /keypress/Key, /keydown/Key and /keyup/Key take a key.
 */
public final class RokuPlayer implements AutoCloseable {
    public final DatagramSocket ssdp;
    public final HttpServer ecp;
    public final List<String> keys = new CopyOnWriteArrayList<>();

    public RokuPlayer() throws IOException {
        ecp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ecp.createContext("/", this::handle);
        ecp.start();
        // A real Roku takes searches on the SSDP multicast group at port 1900; this one listens
        // only on an ephemeral loopback port.
        ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::answer);
        t.setDaemon(true);
        t.start();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    void answer() {
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!search.startsWith("M-SEARCH") || !(search.contains("ST: roku:ecp") || search.contains("ST: ssdp:all"))) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
                        + "LOCATION: http://127.0.0.1:" + ecp.getAddress().getPort() + "/\r\nUSN: uuid:roku:ecp:YN00AB123456\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = new byte[0];
        int status = 200;
        if (method.equals("GET") && path.equals("/")) {
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                    + "<minor>0</minor></specVersion><device><deviceType>urn:roku-com:device:player:1-0</deviceType>"
                    + "<friendlyName>Living Room Roku</friendlyName><manufacturer>Roku</manufacturer><serialNumber>YN00AB123456</serialNumber>"
                    + "<UDN>uuid:29600009-5406-1005-8080-1234567890ab</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("POST") && path.matches("/key(press|down|up)/.+")) {
            keys.add(path.substring(1));
        } else {
            status = method.equals("POST") ? 404 : 405;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        ssdp.close();
        ecp.stop(0);
    }
}
