package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base of the stand-ins for devices that speak a text protocol over TCP: a server on 127.0.0.1 at
 * an ephemeral port that cuts each connection's input into commands at a terminator, keeps every
 * command it got, and lets the device answer it.
 */
public abstract class LineDevice implements AutoCloseable {
    public final ServerSocket server;
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    public final String terminator;

    protected LineDevice(String terminator) throws IOException {
        this.terminator = terminator;
        server = listen(0, socket -> {
            sockets.add(socket);
            try {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException closed) {
            }
        });
    }

    /** A server on 127.0.0.1 at the port (0: an ephemeral one) that serves each connection on a thread of its own. */
    public static ServerSocket listen(int port, Consumer<Socket> serve) throws IOException {
        return listen(InetAddress.getLoopbackAddress(), port, serve);
    }

    /** The same on another (loopback) address. */
    public static ServerSocket listen(InetAddress address, int port, Consumer<Socket> serve) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve.accept(socket));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Serves one connection: a socket of its own, or a serial line behind a controller. */
    public void serve(InputStream in, OutputStream out) {
        StringBuilder line = new StringBuilder();
        clients.add(out);
        try (InputStream input = in; OutputStream output = out) {
            onConnect(out);
            int b;
            while ((b = in.read()) != -1) {
                line.append((char) b);
                if (line.length() >= terminator.length() && line.lastIndexOf(terminator) == line.length() - terminator.length()) {
                    String command = line.substring(0, line.length() - terminator.length()).replace("\n", "").replace("\r", "");
                    line.setLength(0);
                    if (command.isEmpty()) {
                        continue;
                    }
                    received.add(command);
                    synchronized (this) {
                        onCommand(command, out);
                    }
                    out.flush();
                }
            }
        } catch (IOException closed) {
        }
        clients.remove(out);
    }

    protected void onConnect(OutputStream out) throws IOException {
    }

    /** Answers one command; runs under the device's lock. */
    protected abstract void onCommand(String command, OutputStream out) throws IOException;

    public static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Sends an unsolicited message to every connection. */
    public void push(String text) throws IOException {
        for (OutputStream out : clients) {
            write(out, text);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) socket.close();
    }
}
