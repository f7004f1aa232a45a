/*
 * Each request call queues one job that opens the connection and sends the headers and an optional
 * UTF-8 body. When HttpURLConnection refuses the method, the job uses the nested Connection
 * instead. It then hands the stream, the connection and the caller's state to the handler, and
 * closes both afterwards. Connection writes the request itself over a socket and parses the reply
 * with HttpServer.readHead and HttpExchange.readHead, so it reads response heads the same way the
 * server reads request heads.
 */
package app.async;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends HTTP requests on its executor and hands each result to a ResponseHandler: the body stream
 * (null for an error status or a failed connection) and the connection. Requests go one at a time
 * in the order they are made, as the applets' sequences need (SetAVTransportURI before Play, a
 * menu selection before its navigator is released).
 */
public final class HttpRequester {
    /**
     * A single thread is what keeps requests one at a time and in submission order.
     */
    public final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public final void request(final String url, final String method, final Hashtable headers, final String body,
            final Object state, final ResponseHandler cb) {
        // request returns at once, and the handler runs on the executor thread, not on the
        // caller's.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    try {
                        // This throws ProtocolException for methods outside HttpURLConnection's
                        // fixed set, and a fresh Connection then takes over.
                        conn.setRequestMethod(method);
                    } catch (ProtocolException e) {
                        // SUBSCRIBE, UNSUBSCRIBE and NOTIFY are not accepted by HttpURLConnection
                        conn = new Connection(u, method);
                    }
                    // These are set after the fallback so that both kinds of connection get them;
                    // Connection reads them in connect.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    if (headers != null) {
                        for (Object key : headers.keySet()) {
                            // Keys must be Strings because of the cast, and values go out as
                            // String.valueOf.
                            conn.setRequestProperty((String) key, String.valueOf(headers.get(key)));
                        }
                    }
                    if (body != null) {
                        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        // On Connection this only records the length, since getOutputStream hands
                        // back the in-memory buffer that connect later sends.
                        conn.setFixedLengthStreamingMode(bytes.length);
                        OutputStream os = conn.getOutputStream();
                        os.write(bytes);
                        os.close();
                    }
                    in = conn.getInputStream();
                } catch (IOException e) {
                    in = null;
                }
                // After an IOException, in is null, but conn is still set unless opening failed
                // (for example a malformed URL), so the handler can still inspect it.
                try {
                    if (cb != null) {
                        cb.onResponse(in, conn, state);
                    }
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Plain-socket connection for the methods that HttpURLConnection refuses.
     */
    public static final class Connection extends HttpURLConnection {
        /**
         * Opened by connect and closed by disconnect.
         */
        public Socket socket;
        /**
         * The request body, collected before connect and written after the head.
         */
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();
        /**
         * Each header is stored as a one-element list, and a repeated response header keeps only
         * its last value because setHeader replaces names without regard to case.
         */
        public final Map<String, List<String>> responseHeaders = new LinkedHashMap<String, List<String>>();
        public InputStream stream;

        public Connection(URL url, String method) {
            super(url);
            // Sets the inherited field directly, which skips the method check in setRequestMethod.
            this.method = method;
        }

        @Override
        public final void connect() throws IOException {
            // getResponseCode and getInputStream both call connect, and this guard makes sure the
            // request goes out only once.
            if (connected) {
                return;
            }
            // With no explicit port, http falls back to its default port, 80.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            socket = new Socket();
            socket.connect(new java.net.InetSocketAddress(url.getHost(), port), getConnectTimeout());
            socket.setSoTimeout(getReadTimeout());
            String path = url.getFile().length() > 0 ? url.getFile() : "/";
            StringBuilder head = new StringBuilder();
            head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            // The Host header always carries the port, for example "HOST: h:80".
            head.append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\n");
            for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet()) {
                for (String v : e.getValue()) {
                    head.append(e.getKey()).append(": ").append(v).append("\r\n");
                }
            }
            // Content-Length is the size of the buffered body, 0 when nothing was written;
            // "Connection: close" lets the reply end when the socket closes.
            head.append("Content-Length: ").append(content.size()).append("\r\nConnection: close\r\n\r\n");
            OutputStream os = socket.getOutputStream();
            os.write(head.toString().getBytes(StandardCharsets.UTF_8));
            content.writeTo(os);
            os.flush();
            connected = true;

            InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
            String text = HttpServer.readHead(in);
            HttpExchange response = new HttpExchange();
            // Null when the head is missing or the status line has fewer than three parts, for
            // example "HTTP/1.1 200" with no reason text.
            String[] first = text != null ? response.readHead(text) : null;
            if (first == null) {
                throw new IOException("No response from " + url);
            }
            responseCode = Integer.parseInt(first[1]);
            responseMessage = first[2];
            for (Map.Entry<String, String> e : response.headers.entrySet()) {
                List<String> values = new ArrayList<String>();
                values.add(e.getValue());
                responseHeaders.put(e.getKey(), values);
            }
            String length = response.getHeader("Content-Length");
            // With a Content-Length, the stream is wrapped in LimitedInputStream with that count.
            // Without one, the raw stream runs until the server closes the socket.
            stream = length.length() > 0 ? new app.stream.LimitedInputStream(in, Integer.parseInt(length.trim())) : in;
        }

        @Override
        public final OutputStream getOutputStream() {
            return content;
        }

        @Override
        public final int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public final InputStream getInputStream() throws IOException {
            connect();
            // As HttpURLConnection does, an error status makes getInputStream throw, and the body
            // is then available from getErrorStream; in request() this leaves in null.
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode);
            }
            return stream;
        }

        @Override
        public final InputStream getErrorStream() {
            return connected && responseCode >= 400 ? stream : null;
        }

        @Override
        public final String getHeaderField(String name) {
            for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    // Header names match without regard to case, and only the first value is
                    // returned.
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public final Map<String, List<String>> getHeaderFields() {
            return responseHeaders;
        }

        @Override
        public final void disconnect() {
            // Closing the socket also closes the streams read from it.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public final boolean usingProxy() {
            return false;
        }
    }
}
