package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Nest REST streaming API at the root path, authorised by ?auth=token: a GET with
 * Accept text/event-stream is answered with Server-Sent Events, "event: put" with data
 * {"path":"/","data":state} now and after every change; a PUT with a JSON body merges it into the
 * state ({"devices":{"thermostats":{id:{...}}}}, {"structures":{id:{...}}}) and answers it back.
 */
public final class NestService implements AutoCloseable {
    public final HttpServer server;
    public final JSONObject state;
    public final String token;
    public final List<String> puts = new CopyOnWriteArrayList<>();
    final List<OutputStream> streams = new CopyOnWriteArrayList<>();

    public NestService(String token, JSONObject state) throws IOException {
        this.token = token;
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!exchange.getRequestURI().getPath().equals("/") || !("auth=" + token).equals(query)) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        try {
            if (exchange.getRequestMethod().equals("PUT")) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                puts.add(body);
                synchronized (state) {
                    merge(state, new JSONObject(body));
                }
                byte[] reply = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
                for (OutputStream stream : streams) put(stream);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                OutputStream stream = exchange.getResponseBody();
                streams.add(stream);
                // Nothing more is written until the next PUT, so the stream carries no keep-alive
                // events, unlike the Nest stream, which sends them while it is idle.
                put(stream);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    void put(OutputStream stream) {
        try {
            String event;
            synchronized (state) {
                event = "event: put\ndata: " + new JSONObject().put("path", "/").put("data", state) + "\n\n";
            }
            synchronized (stream) {
                stream.write(event.getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
        } catch (IOException | JSONException closed) {
            streams.remove(stream);
        }
    }

    static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.get(key);
            if (value instanceof JSONObject && into.optJSONObject(key) != null) merge(into.getJSONObject(key), (JSONObject) value);
            else into.put(key, value);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
