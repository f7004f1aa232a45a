package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a Fibaro Home Center's REST API (HTTP, Basic authentication): GET
 * /api/devices/{id}/properties/value answers {"value": level}; GET /api/callAction with deviceID
 * and name setValue (arg1), turnOn or turnOff changes the device and answers 202. A request without
 * the right credentials gets 401.
 */
public final class FibaroHomeCenter implements AutoCloseable {
    public final HttpServer server;
    public final Map<Integer, Integer> levels = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    final String authorization;

    public FibaroHomeCenter(String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "");
            return;
        }
        String[] parts = path.split("/");
        if (path.startsWith("/api/devices/") && path.endsWith("/properties/value")) {
            // A device id that was never set reads as level 0 in this stub, whereas a real Home
            // Center answers a request for an unknown device with 404.
            reply(exchange, 200, "{\"value\":" + levels.getOrDefault(Integer.parseInt(parts[3]), 0) + "}");
        } else if (path.equals("/api/callAction") && query != null) {
            Map<String, String> args = new HashMap<>();
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                args.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int id = Integer.parseInt(args.get("deviceID"));
            switch (args.get("name")) {
                case "setValue": levels.put(id, Integer.parseInt(args.get("arg1"))); break;
                case "turnOn": levels.put(id, 99); break;
                case "turnOff": levels.put(id, 0); break;
                default: reply(exchange, 404, ""); return;
            }
            reply(exchange, 202, "");
        } else {
            reply(exchange, 404, "");
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
