/*
 * start binds a ServerSocket and runs the accept loop on a cached pool, where each accepted socket
 * is passed to serve on a thread of its own. serve reads the head and any Content-Length body,
 * picks a handler under the Handlers lock, and writes the reply with writeResponse before closing
 * the socket. The loop ends when executorService is shut down or accept fails, and it then closes
 * the server socket. readHead is static so that HttpRequester.Connection can read response heads
 * with it.
 */
package app.async;

import app.stream.LimitedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local HTTP server for GENA callbacks and the phone's media server. A request goes to the handler
 * registered under the longest path that starts its uri; one request is served per connection.
 */
public final class HttpServer implements Runnable {
    /**
     * The Handlers object is also the lock shared by register and by the handler lookup in serve.
     */
    public static final class Handlers {
        public final Hashtable<String, HttpHandler> entries = new Hashtable<String, HttpHandler>();
    }

    public static final class Registry {
        public final Handlers handlers = new Handlers();
    }

    public final Registry registry = new Registry();
    /**
     * The accept loop holds one pool thread, and each connection gets another thread.
     */
    public final ExecutorService executorService = Executors.newCachedThreadPool();
    public ServerSocket serverSocket;

    /**
     * Binds to port (0 for any free one) and starts accepting. Returns the bound port, or -1.
     */
    public final int start(int port) {
        try {
            serverSocket = new ServerSocket(port);
            executorService.execute(this);
            // With port 0 the system picks a free port, and this returns the port actually bound.
            return serverSocket.getLocalPort();
        } catch (Exception e) {
            // A bind failure, such as a port already in use, gives -1.
            e.printStackTrace();
            return -1;
        }
    }

    public final int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    public final void register(String path, HttpHandler handler) {
        synchronized (registry.handlers) {
            // Registering a path again replaces its handler.
            registry.handlers.entries.put(path, handler);
        }
    }

    @Override
    public final void run() {
        ServerSocket ss = serverSocket;
        while (!executorService.isShutdown()) {
            final Socket socket;
            try {
                // wakes up each second to see whether the executor was shut down
                ss.setSoTimeout(1000);
                socket = ss.accept();
            } catch (java.net.SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                // Any other IOException, such as a closed server socket, ends the loop.
                break;
            }
            try {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (Exception e) {
                // Once the pool is shut down, execute rejects the job, so the socket is closed
                // here and the loop stops.
                close(socket);
                break;
            }
        }
        try {
            ss.close();
        } catch (IOException e) {
        }
    }

    public final void serve(Socket socket) {
        try {
            // A 30-second read timeout stops a silent client from holding its thread forever.
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            HttpExchange request = new HttpExchange();
            String head = readHead(in);
            String[] first = head != null ? request.readHead(head) : null;
            // An empty head or a start line with fewer than three parts closes the socket without
            // any reply.
            if (first == null) {
                return;
            }
            request.method = first[0];
            request.uri = first[1];
            // The local address and port this connection arrived on, so that handlers can build
            // URLs that point back here.
            request.host = socket.getLocalAddress().getHostAddress();
            request.port = socket.getLocalPort();
            String length = request.getHeader("Content-Length");
            if (length.length() > 0) {
                // Only Content-Length bodies are read. Without the header the body stays empty,
                // and if the stream ends early the body is shorter than declared.
                int total = Integer.parseInt(length.trim());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (body.size() < total) {
                    int r = in.read(buf, 0, Math.min(buf.length, total - body.size()));
                    if (r < 0) {
                        break;
                    }
                    body.write(buf, 0, r);
                }
                request.body = body.toByteArray();
            }

            HttpExchange response = new HttpExchange();
            HttpHandler handler = null;
            int best = -1;
            synchronized (registry.handlers) {
                for (Map.Entry<String, HttpHandler> e : registry.handlers.entries.entrySet()) {
                    // Longest prefix wins: with "/" and "/media" registered, "/media/1" matches
                    // both, and "/media" (length 6) beats "/" (length 1).
                    if (request.uri.startsWith(e.getKey()) && e.getKey().length() > best) {
                        best = e.getKey().length();
                        handler = e.getValue();
                    }
                }
            }
            if (handler != null) {
                handler.handle(request, response);
            } else {
                // With no matching path, the reply is a 404 with an empty body.
                response.status = 404;
                response.reason = "Not Found";
            }
            // A HEAD reply gets the head only, but its Content-Length still describes the body.
            writeResponse(socket.getOutputStream(), response, !request.method.equals("HEAD"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(socket);
        }
    }

    public static void writeResponse(OutputStream os, HttpExchange response, boolean withBody) throws IOException {
        OutputStream out = new BufferedOutputStream(os);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(response.reason).append("\r\n");
        for (Map.Entry<String, String> e : response.headers.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        InputStream stream = response.bodyStream;
        // A byte body declares its own length, and a LimitedInputStream declares its remaining
        // count. Any other stream is sent without a length and ends when the connection closes.
        if (stream == null) {
            head.append("Content-Length: ").append(response.body.length).append("\r\n");
        } else if (stream instanceof LimitedInputStream) {
            head.append("Content-Length: ").append(((LimitedInputStream) stream).remaining).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        try {
            if (withBody) {
                if (stream == null) {
                    out.write(response.body);
                } else {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = stream.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
            out.flush();
        } finally {
            // The body stream is closed even when writing fails.
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Reads up to the blank line that ends the head; null at end of stream.
     */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        // state becomes 1 at a newline and stays 1 through '\r'. In "A\r\n\r\n", the first '\n'
        // sets 1, the '\r' keeps it, and the second '\n' ends the head.
        int state = 0;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (c == '\n') {
                if (state == 1) {
                    // The text keeps its trailing blank line, where HttpExchange.readHead stops
                    // reading headers.
                    return head.toString("UTF-8");
                }
                state = 1;
            } else if (c != '\r') {
                state = 0;
            }
        }
        // A partial head at end of stream is still returned, and null comes back only when nothing
        // was read.
        return head.size() > 0 ? head.toString("UTF-8") : null;
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
