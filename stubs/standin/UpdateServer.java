// Stand-in for the layout update server (update.php): POSTed forms func=list (the layouts of a
// project), func=check (one layout of a project) and func=install (one layout's files as a
// LayoutPackage stream; 401 when the layout has a password and the MD5 hash sent is not its hash).
// Layouts are published by the test; answers come from what is published.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpdateServer implements AutoCloseable {
    public static final class Layout {
        public final String project;
        public final String guid;
        public final String name;
        public String version;
        public String password;
        public Map<String, byte[]> files;

        public Layout(String project, String guid, String name, String version, String password, Map<String, byte[]> files) {
            this.project = project;
            this.guid = guid;
            this.name = name;
            this.version = version;
            this.password = password;
            this.files = files;
        }
    }

    private final HttpServer server;
    private final List<Layout> layouts = new ArrayList<Layout>();
    public final List<String> requests = new ArrayList<String>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.php", this::handle);
        server.start();
    }

    /** The base the app's "default.server" setting takes. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void publish(Layout layout) {
        layouts.add(layout);
    }

    private synchronized List<Layout> find(String project, String guid) {
        List<Layout> found = new ArrayList<Layout>();
        for (Layout l : layouts) {
            if (l.project.equals(project) && (guid == null || l.guid.equals(guid))) {
                found.add(l);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(body);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String func = form.get("func");
        String project = form.get("projecthash");
        List<Layout> found = project == null ? new ArrayList<Layout>() : find(project, "list".equals(func) ? null : form.get("device"));
        if (func == null || found.isEmpty()) {
            send(exchange, 404, new byte[0]);
        } else if (func.equals("list") || func.equals("check")) {
            StringBuilder text = new StringBuilder();
            for (Layout l : found) {
                String[] v = l.version.split("\\.");
                text.append(text.length() > 0 ? "\r\n\r\n" : "").append("PROJECTUPDATE\r\nDEVICE='").append(l.guid).append("'\r\nNAME='").append(l.name)
                        .append("'\r\nVERSION MAJOR='").append(v[0]).append("' MINOR='").append(v[1]).append("' MICRO='").append(v[2])
                        .append("' BETA='").append(v[3]).append("'\r\n");
            }
            send(exchange, 200, text.toString().getBytes(StandardCharsets.UTF_8));
        } else if (func.equals("install")) {
            Layout l = found.get(0);
            if (l.password != null && !md5(l.password).equals(form.get("passwordhash"))) {
                send(exchange, 401, new byte[0]);
            } else {
                send(exchange, 200, LayoutPackage.encode(-1, l.files));
            }
        } else {
            send(exchange, 400, new byte[0]);
        }
    }

    private static String md5(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
