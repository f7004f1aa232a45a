// Stand-in for the Pandora JSON API on 127.0.0.1 (the base URL the "axpandora_url" setting gives
// the media player): requests are POSTs to <base>method=<name>, replies {"stat": ..., "result":
// ...}. It answers the licensing test from its licence state; other methods fail.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PandoraService {
    private final HttpServer server;
    public final List<String> methods = new CopyOnWriteArrayList<>();
    public volatile boolean licensed;

    public PandoraService(boolean licensed) throws IOException {
        this.licensed = licensed;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL requests are made to: method=... is appended to it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/json/?";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String method = query != null && query.startsWith("method=") ? query.substring(7) : "";
        ex.getRequestBody().readAllBytes();
        methods.add(method);
        String reply;
        if (method.equals("test.checkLicensing")) {
            reply = "{\"stat\":\"ok\",\"result\":{\"isAllowed\":" + licensed + "}}";
        } else {
            reply = "{\"stat\":\"fail\",\"message\":\"Invalid method\",\"code\":2}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
