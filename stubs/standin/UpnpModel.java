package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a UPnP device on the LAN, on 127.0.0.1: answers SSDP M-SEARCH for its device types
 * with the LOCATION of its description, serves the description, SOAP control (/NAME/Control) and
 * GENA subscriptions (/NAME/Event) of its services, and sends NOTIFY with the evented variables to
 * each subscriber's callback, at once and whenever the model calls changed(NAME). A subclass is
 * the device's model: its state, its actions and its evented variables. SOAP arguments, results
 * and event values are XML escaped once on the wire.
 */
public abstract class UpnpModel {
    /** A UPnP error answered to an action. */
    public static final class Fault extends Exception {
        public final int code;

        public Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    public final DatagramSocket ssdp;
    public final ServerSocket http;
    public final ExecutorService pool = Executors.newCachedThreadPool();
    public final ExecutorService notifier = Executors.newSingleThreadExecutor();
    /** Every action served, as NAME#Action. */
    public final List<String> actions = new CopyOnWriteArrayList<String>();
    /** Subscriptions: sid to {service name, callback url, next SEQ}. */
    public final Map<String, Object[]> subscriptions = new LinkedHashMap<String, Object[]>();
    public int searches;
    int sids;

    public UpnpModel() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(0, local);
        http = new ServerSocket(0, 50, local);
        pool.execute(this::searchLoop);
        pool.execute(this::acceptLoop);
    }

    public final int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public final String location() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/description.xml";
    }

    /** udn of the root device. */
    public abstract String udn();

    /** The device types M-SEARCH finds. */
    public abstract String[] types();

    public abstract String description();

    /** Runs an action; out takes the output arguments. */
    public abstract void invoke(String service, String action, Map<String, String> in, Map<String, String> out) throws Fault;

    /** The evented variables of a service, as they are now. */
    public abstract void events(String service, Map<String, String> vars);

    /** Answers other GETs (null for 404). */
    public String get(String path) {
        return null;
    }

    public final void close() {
        ssdp.close();
        try {
            http.close();
        } catch (IOException e) {
        }
        pool.shutdownNow();
        notifier.shutdownNow();
    }

    /** Sends the service's evented variables to its subscribers. */
    public final void changed(String service) {
        synchronized (subscriptions) {
            for (Map.Entry<String, Object[]> e : subscriptions.entrySet()) {
                if (e.getValue()[0].equals(service)) {
                    sendNotify(e.getKey(), e.getValue());
                }
            }
        }
    }

    final void searchLoop() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(text);
            if (!text.startsWith("M-SEARCH") || !st.find()) {
                continue;
            }
            searches++;
            for (String type : types()) {
                if (type.equals(st.group(1)) || st.group(1).equals("ssdp:all")) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                            + "\r\nST: " + type + "\r\nUSN: " + udn() + "::" + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    try {
                        ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    final void acceptLoop() {
        while (!http.isClosed()) {
            try {
                Socket s = http.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                return;
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    final void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("CONTENT-LENGTH") ? Integer.parseInt(headers.get("CONTENT-LENGTH")) : 0];
            for (int n = 0; n < body.length; ) {
                n += in.read(body, n, body.length - n);
            }
            String path = new URL("http://h" + request[1]).getPath();
            String name = path.length() > 1 ? path.substring(1, path.lastIndexOf('/') > 0 ? path.lastIndexOf('/') : path.length()) : "";
            StringBuilder extra = new StringBuilder();
            String[] reply;
            if (request[0].equals("POST") && path.endsWith("/Control")) {
                reply = control(name, headers.get("SOAPACTION"), new String(body, StandardCharsets.UTF_8));
            } else if (request[0].equals("SUBSCRIBE") && path.endsWith("/Event")) {
                String sid = headers.get("SID");
                synchronized (subscriptions) {
                    if (sid == null) {
                        String callback = headers.get("CALLBACK");
                        sid = "uuid:sub-" + (++sids);
                        subscriptions.put(sid, new Object[]{name, callback.substring(1, callback.indexOf('>')), 0});
                        final String first = sid;
                        notifier.execute(() -> {
                            synchronized (subscriptions) {
                                Object[] sub = subscriptions.get(first);
                                if (sub != null) {
                                    sendNotify(first, sub);
                                }
                            }
                        });
                    } else if (!subscriptions.containsKey(sid)) {
                        sid = null;
                    }
                }
                reply = sid == null ? new String[]{"412 Precondition Failed", ""} : new String[]{"200 OK", ""};
                if (sid != null) {
                    extra.append("SID: ").append(sid).append("\r\nTIMEOUT: Second-600\r\n");
                }
            } else if (request[0].equals("UNSUBSCRIBE")) {
                synchronized (subscriptions) {
                    reply = subscriptions.remove(headers.get("SID")) != null ? new String[]{"200 OK", ""} : new String[]{"412 Precondition Failed", ""};
                }
            } else if (request[0].equals("GET") && path.equals("/description.xml")) {
                reply = new String[]{"200 OK", description()};
            } else {
                String text = request[0].equals("GET") ? get(path) : null;
                reply = text != null ? new String[]{"200 OK", text} : new String[]{"404 Not Found", ""};
            }
            byte[] content = reply[1].getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n" + extra + "Content-Length: " + content.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    final String[] control(String service, String soapAction, String body) {
        String action = soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String type = soapAction.replace("\"", "").substring(0, soapAction.replace("\"", "").indexOf('#'));
        Map<String, String> in = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + action + "\\b[^>]*>(.*)</(?:\\w+:)?" + action + ">", Pattern.DOTALL).matcher(body);
        if (m.find()) {
            Matcher arg = Pattern.compile("<(\\w+)\\s*/>|<(\\w+)>(.*?)</\\2>", Pattern.DOTALL).matcher(m.group(1));
            while (arg.find()) {
                if (arg.group(1) != null) {
                    in.put(arg.group(1), "");
                } else {
                    in.put(arg.group(2), unescape(arg.group(3)));
                }
            }
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        actions.add(service + "#" + action);
        try {
            invoke(service, action, in, out);
        } catch (Fault f) {
            return new String[]{"500 Internal Server Error", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code
                    + "</errorCode><errorDescription>" + escape(f.getMessage()) + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"};
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + type + "\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
        }
        return new String[]{"200 OK", sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString()};
    }

    final void sendNotify(String sid, Object[] sub) {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        events((String) sub[0], vars);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (Map.Entry<String, String> e : vars.entrySet()) {
            sb.append("<e:property><").append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append("></e:property>");
        }
        final byte[] body = sb.append("</e:propertyset>").toString().getBytes(StandardCharsets.UTF_8);
        final int seq = (Integer) sub[2];
        sub[2] = seq + 1;
        final String callback = (String) sub[1];
        notifier.execute(() -> {
            try {
                URL url = new URL(callback);
                try (Socket s = new Socket(url.getHost(), url.getPort())) {
                    OutputStream out = s.getOutputStream();
                    out.write(("NOTIFY " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + url.getPort()
                            + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid + "\r\nSEQ: " + seq
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.flush();
                    readLine(s.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** The service element of a description. */
    public static String service(String type, String id, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>" + id + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/"
                + name + "/Control</controlURL><eventSubURL>/" + name + "/Event</eventSubURL></service>";
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The text of the first element with that name (its local name) in xml, or null. */
    public static String text(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Parses an int argument, or answers 402. */
    public static int number(Map<String, String> in, String name) throws Fault {
        try {
            return Integer.parseInt(in.get(name).trim());
        } catch (RuntimeException e) {
            throw new Fault(402, "Invalid Args");
        }
    }
}
