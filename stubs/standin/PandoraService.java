// Stand-in for the Pandora JSON API (v5) on 127.0.0.1 (the base URL the "axpandora_url" setting
// gives the media player): requests are POSTs to <base>method=<name>, replies {"stat": ..., "result":
// ...}. It answers the licensing test from its licence state; partner login (auth.partnerLogin,
// plain JSON body) checks the partner's name and password against the partners it knows and
// answers a partner token and id with the sync time Blowfish-encrypted under that partner's key;
// the other methods need a token it issued.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class PandoraService implements AutoCloseable {
    private final HttpServer server;
    /** partner name to {password, key}. */
    private final Map<String, String[]> partners = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    public final List<String> methods = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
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

    public synchronized void addPartner(String name, String password, String key) {
        partners.put(name, new String[] { password, key });
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String method = query.replaceAll("^.*?method=([^&]*).*$", "$1");
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        methods.add(method);
        bodies.add(request);
        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                if (method.equals("test.checkLicensing")) {
                    reply.put("stat", "ok").put("result", new JSONObject().put("isAllowed", licensed));
                } else if (method.equals("auth.partnerLogin")) {
                    JSONObject login = new JSONObject(request);
                    String[] partner = partners.get(login.optString("username", null));
                    if (!"5".equals(login.optString("version")) || partner == null || !partner[0].equals(login.optString("password", null))) {
                        fail(reply, 1002, "INVALID_PARTNER_LOGIN");
                    } else {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, partner[1]);
                        JSONObject result = new JSONObject();
                        result.put("partnerAuthToken", token);
                        result.put("partnerId", tokens.size());
                        result.put("syncTime", encrypt(partner[1], "abcd" + System.currentTimeMillis() / 1000));
                        reply.put("stat", "ok").put("result", result);
                    }
                } else if (!tokens.containsKey(query.replaceAll("^.*?auth_token=([^&]*).*$", "$1"))) {
                    fail(reply, 1001, "INVALID_AUTH_TOKEN");
                } else {
                    // Any other method with a token it issued gets code 0 INTERNAL, where the
                    // Pandora API would carry the method out.
                    fail(reply, 0, "INTERNAL");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void fail(JSONObject reply, int code, String message) throws JSONException {
        reply.put("stat", "fail").put("code", code).put("message", message);
    }

    private static String encrypt(String key, String text) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
