package app.async;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP message: a request read by HttpServer, the response a handler fills in, or an SSDP
 * datagram. getHeader gives "" for a missing header.
 */
public final class HttpExchange {
    public String method;
    public String uri;
    public String host;
    public int port;
    public int status = 200;
    public String reason = "OK";
    public final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    public byte[] body = new byte[0];
    public InputStream bodyStream;

    public final String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return "";
    }

    public final void setHeader(String name, String value) {
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                headers.remove(key);
                break;
            }
        }
        headers.put(name, value);
    }

    public final void writeResponse(String text) {
        body = text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a response datagram ("HTTP/1.1 200 OK" and headers); null when it is not one.
     */
    public static HttpExchange parse(byte[] packet, int len) {
        HttpExchange exchange = new HttpExchange();
        String[] first = exchange.readHead(new String(packet, 0, len, StandardCharsets.UTF_8));
        if (first == null || !first[0].startsWith("HTTP/")) {
            return null;
        }
        try {
            exchange.status = Integer.parseInt(first[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        exchange.reason = first[2];
        return exchange;
    }

    /**
     * Reads a request datagram ("NOTIFY * HTTP/1.1" and headers); null when it is not one.
     */
    public static HttpExchange bodyOf(byte[] packet, int len) {
        HttpExchange exchange = new HttpExchange();
        String[] first = exchange.readHead(new String(packet, 0, len, StandardCharsets.UTF_8));
        if (first == null || first[0].startsWith("HTTP/") || !first[2].startsWith("HTTP/")) {
            return null;
        }
        exchange.method = first[0];
        exchange.uri = first[1];
        return exchange;
    }

    /**
     * Splits the start line into three parts and stores the header lines up to the first blank
     * line.
     */
    public final String[] readHead(String text) {
        String[] lines = text.split("\r?\n");
        String[] first = lines[0].split(" ", 3);
        if (first.length < 3) {
            return null;
        }
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                setHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return first;
    }
}
