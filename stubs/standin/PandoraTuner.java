// Stand-in for the Pandora tuner service (JSON API v5) at the "axpandora_url" address: partner
// login (auth.partnerLogin, plain JSON body) checks the partner's name and password against the
// partners it knows and answers a partner token and id with the sync time Blowfish-encrypted under
// that partner's key; the other methods need a token it issued.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class PandoraTuner implements AutoCloseable {
    private final HttpServer server;
    /** partner name to {password, key}. */
    private final Map<String, String[]> partners = new HashMap<String, String[]>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    public final List<String> calls = new ArrayList<String>();

    public PandoraTuner() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value of the "axpandora_url" setting: the method is appended to it. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/json/?";
    }

    public synchronized void addPartner(String name, String password, String key) {
        partners.put(name, new String[] { password, key });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String method = query.replaceAll("^.*?method=([^&]*).*$", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            synchronized (this) {
                calls.add(method + " " + body);
                if (method.equals("auth.partnerLogin")) {
                    JSONObject request = new JSONObject(body);
                    String[] partner = partners.get(request.optString("username", null));
                    if (!"5".equals(request.optString("version")) || partner == null || !partner[0].equals(request.optString("password", null))) {
                        fail(answer, 1002, "INVALID_PARTNER_LOGIN");
                    } else {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, partner[1]);
                        JSONObject result = new JSONObject();
                        result.put("partnerAuthToken", token);
                        result.put("partnerId", tokens.size());
                        result.put("syncTime", encrypt(partner[1], "abcd" + System.currentTimeMillis() / 1000));
                        answer.put("stat", "ok").put("result", result);
                    }
                } else if (!tokens.containsKey(query.replaceAll("^.*?auth_token=([^&]*).*$", "$1"))) {
                    fail(answer, 1001, "INVALID_AUTH_TOKEN");
                } else {
                    fail(answer, 0, "INTERNAL");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] b = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }

    private static void fail(JSONObject answer, int code, String message) throws JSONException {
        answer.put("stat", "fail").put("code", code).put("message", message);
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

    @Override
    public void close() {
        server.stop(0);
    }
}
