// Stand-in for a UPnP device on 127.0.0.1 (or another loopback address), with embedded devices if
// wanted: answers SSDP M-SEARCH on its own UDP port, or on one shared with other devices (the test
// points app.http.Dispatcher's address and port at it), serves its description at
// /description.xml and the extra pages a model puts in pages, runs SOAP actions posted to a
// service's control URL through the service's ActionHandler, and keeps GENA subscriptions made at
// its event URL (SUBSCRIBE, renewal by SID, UNSUBSCRIBE), sending each subscriber, in order from one
// thread, a NOTIFY with the evented variables as they are when it goes: when it subscribes and
// whenever one changes. A device model (ZonePlayer, RecivaRadio) extends it, keeps its own state and
// computes its evented variables from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpDevice implements AutoCloseable {
    /** Runs one action: the input arguments by name; returns the output arguments in order. */
    public interface ActionHandler {
        Map<String, String> invoke(Service service, String action, Map<String, String> in) throws Fault;

        /** The evented variables as they are now: those set by Service.set, unless the model computes them. */
        default Map<String, String> events(Service service) {
            return service.variables;
        }
    }

    /** A UPnP error answered as a SOAP fault. */
    public static final class Fault extends Exception {
        public final int code;

        public Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    public final class Service {
        public final String type;
        public final String id;
        public final ActionHandler handler;
        /** Evented state variables. */
        public final Map<String, String> variables = new LinkedHashMap<String, String>();
        /** SID to callback URL. */
        public final Map<String, String> subscribers = new LinkedHashMap<String, String>();
        private final Map<String, Integer> sequence = new LinkedHashMap<String, Integer>();
        public final List<String> invoked = new ArrayList<String>();

        Service(String type, String id, ActionHandler handler) {
            this.type = type;
            this.id = id;
            this.handler = handler;
        }

        /** The last part of the serviceId. */
        public String name() {
            return id.substring(id.lastIndexOf(':') + 1);
        }

        String path() {
            return prefix + "/" + name();
        }

        /** Changes an evented variable and tells every subscriber. */
        public void set(String name, String value) {
            synchronized (this) {
                variables.put(name, value);
            }
            changed();
        }

        /** Tells every subscriber the evented variables. */
        public synchronized void changed() {
            for (String sid : subscribers.keySet()) {
                root.notifier.execute(() -> notify(sid));
            }
        }

        /** Sends the subscriber the evented variables as they are now (on the notifier thread). */
        void notify(String sid) {
            Map<String, String> values = handler.events(this);
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
            String callback;
            int seq;
            synchronized (this) {
                callback = subscribers.get(sid);
                if (callback == null) {
                    return;
                }
                for (Map.Entry<String, String> v : values.entrySet()) {
                    body.append("<e:property><").append(v.getKey()).append('>').append(escape(v.getValue())).append("</").append(v.getKey()).append("></e:property>");
                }
                seq = sequence.containsKey(sid) ? sequence.get(sid) + 1 : 0;
                sequence.put(sid, seq);
            }
            body.append("</e:propertyset>");
            try {
                URL url = new URL(callback);
                byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
                try (Socket s = new Socket(url.getHost(), url.getPort())) {
                    String head = "NOTIFY " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + url.getPort()
                            + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid
                            + "\r\nSEQ: " + seq + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
                    OutputStream out = s.getOutputStream();
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    out.write(content);
                    out.flush();
                    InputStream in = s.getInputStream();
                    while (in.read() != -1) {
                    }
                }
            } catch (IOException e) {
                // an unreachable subscriber just misses the event
            }
        }
    }

    public final String deviceType;
    public final String friendlyName;
    public String udn = "uuid:" + UUID.randomUUID();
    public int maxAge = 1800;
    public final List<Service> services = new ArrayList<Service>();
    public final List<UpnpDevice> embedded = new ArrayList<UpnpDevice>();
    public final List<String> searches = new ArrayList<String>();
    /** Other documents served by GET, by path. */
    public final Map<String, String> pages = new HashMap<String, String>();
    private final UpnpDevice root;
    /** Path of the device's services: none for the root, /<n> for the n-th embedded device. */
    private final String prefix;
    private HttpServer http;
    private DatagramSocket ssdp;
    private ExecutorService notifier;

    private UpnpDevice(UpnpDevice root, String deviceType, String friendlyName) {
        this.root = root == null ? this : root;
        this.deviceType = deviceType;
        this.friendlyName = friendlyName;
        this.prefix = root == null ? "" : "/" + (root.embedded.size() + 1);
    }

    public UpnpDevice(String deviceType, String friendlyName) throws IOException {
        this(deviceType, friendlyName, InetAddress.getLoopbackAddress(), -1);
    }

    /**
     * A device at host (a loopback address). With sharedPort -1 it takes searches on a port of its
     * own at host; otherwise on the wildcard address at sharedPort (0: a new one), the port shared
     * with the house's other devices, so that each gets a search sent to the loopback broadcast
     * address 127.255.255.255, as devices on a LAN each get one sent to the SSDP group.
     */
    public UpnpDevice(String deviceType, String friendlyName, InetAddress host, int sharedPort) throws IOException {
        this(null, deviceType, friendlyName);
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(sharedPort < 0 ? new InetSocketAddress(host, 0) : null);
        if (sharedPort >= 0) {
            ssdp.setReuseAddress(true);
            ssdp.bind(new InetSocketAddress(sharedPort));
        }
        notifier = Executors.newSingleThreadExecutor();
        Thread t = new Thread(this::answerSearches);
        t.setDaemon(true);
        t.start();
    }

    public Service addService(String type, String id, ActionHandler handler) {
        Service s = new Service(type, id, handler);
        services.add(s);
        return s;
    }

    /** An embedded device of the root, served by the root. */
    public UpnpDevice embed(String deviceType, String friendlyName) {
        UpnpDevice d = new UpnpDevice(root, deviceType, friendlyName);
        root.embedded.add(d);
        return d;
    }

    private List<UpnpDevice> all() {
        List<UpnpDevice> all = new ArrayList<UpnpDevice>();
        all.add(root);
        all.addAll(root.embedded);
        return all;
    }

    /** Tells the subscribers of the service of that name its evented variables. */
    public void changed(String name) {
        for (UpnpDevice d : all()) {
            for (Service s : d.services) {
                if (s.name().equals(name)) {
                    s.changed();
                }
            }
        }
    }

    /** How many subscriptions the services hold. */
    public int subscriptions() {
        int n = 0;
        for (UpnpDevice d : all()) {
            for (Service s : d.services) {
                n += s.subscribers.size();
            }
        }
        return n;
    }

    /** The port M-SEARCH requests go to. */
    public int ssdpPort() {
        return root.ssdp.getLocalPort();
    }

    public String location() {
        return "http://" + root.http.getAddress().getAddress().getHostAddress() + ":" + root.http.getAddress().getPort() + "/description.xml";
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(.*?)\\s*$").matcher(text);
                if (!text.startsWith("M-SEARCH") || !st.find()) {
                    continue;
                }
                String target = st.group(1);
                synchronized (this) {
                    searches.add(target);
                }
                // {search target, udn} of each match
                List<String[]> matches = new ArrayList<String[]>();
                if (target.equals("ssdp:all") || target.equals("upnp:rootdevice")) {
                    matches.add(new String[] { target.equals("ssdp:all") ? deviceType : target, udn });
                }
                for (UpnpDevice d : all()) {
                    if (target.equals(d.udn) || target.equals(d.deviceType)) {
                        matches.add(new String[] { target, d.udn });
                    }
                    for (Service s : d.services) {
                        if (target.equals(s.type)) {
                            matches.add(new String[] { target, d.udn });
                        }
                    }
                }
                for (String[] m : matches) {
                    String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + maxAge + "\r\nEXT:\r\nLOCATION: " + location()
                            + "\r\nSERVER: Linux UPnP/1.0 standin/1\r\nST: " + m[0] + "\r\nUSN: " + (m[0].equals(m[1]) ? m[1] : m[1] + "::" + m[0]) + "\r\n\r\n";
                    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void describe(StringBuilder xml) {
        xml.append("<device><deviceType>").append(deviceType).append("</deviceType><friendlyName>").append(escape(friendlyName))
                .append("</friendlyName><UDN>").append(udn).append("</UDN><serviceList>");
        for (Service s : services) {
            xml.append("<service><serviceType>").append(s.type).append("</serviceType><serviceId>").append(s.id).append("</serviceId><SCPDURL>")
                    .append(s.path()).append("/scpd.xml</SCPDURL><controlURL>").append(s.path()).append("/control</controlURL><eventSubURL>")
                    .append(s.path()).append("/event</eventSubURL></service>");
        }
        xml.append("</serviceList>");
        if (this == root && !embedded.isEmpty()) {
            xml.append("<deviceList>");
            for (UpnpDevice d : embedded) {
                d.describe(xml);
            }
            xml.append("</deviceList>");
        }
        xml.append("</device>");
    }

    private Service service(String path) {
        for (UpnpDevice d : all()) {
            for (Service s : d.services) {
                if (path.equals(s.path() + "/control") || path.equals(s.path() + "/event")) {
                    return s;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Service s = service(path);
        if (path.equals("/description.xml") && method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion>");
            describe(xml);
            send(exchange, 200, xml.append("</root>").toString());
        } else if (s != null && path.endsWith("/control") && method.equals("POST")) {
            control(exchange, s, body);
        } else if (s != null && path.endsWith("/event")) {
            event(exchange, s, method);
        } else if (root.pages.containsKey(path) && method.equals("GET")) {
            send(exchange, 200, root.pages.get(path));
        } else {
            send(exchange, 404, "");
        }
    }

    private void control(HttpExchange exchange, Service s, String body) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        Matcher call = Pattern.compile("<(?:\\w+:)?" + Pattern.quote(action) + "\\b[^>]*>(.*)</(?:\\w+:)?" + Pattern.quote(action) + ">", Pattern.DOTALL).matcher(body);
        if (!soapAction.startsWith(s.type + "#") || !call.find()) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        Map<String, String> in = new LinkedHashMap<String, String>();
        Matcher arg = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL).matcher(call.group(1));
        while (arg.find()) {
            in.put(arg.group(1), unescape(arg.group(2)));
        }
        synchronized (this) {
            s.invoked.add(action);
        }
        Map<String, String> out;
        try {
            out = s.handler.invoke(s, action, in);
        } catch (Fault f) {
            fault(exchange, f.code, f.getMessage());
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + s.type + "\">");
        for (Map.Entry<String, String> o : out.entrySet()) {
            xml.append('<').append(o.getKey()).append('>').append(escape(o.getValue())).append("</").append(o.getKey()).append('>');
        }
        send(exchange, 200, xml.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString());
    }

    private void fault(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + escape(description) + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private void event(HttpExchange exchange, Service s, String method) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("SID");
        String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
        if (method.equals("SUBSCRIBE") && sid == null && callback != null && "upnp:event".equals(exchange.getRequestHeaders().getFirst("NT"))) {
            String newSid = "uuid:" + UUID.randomUUID();
            synchronized (s) {
                s.subscribers.put(newSid, callback.substring(callback.indexOf('<') + 1, callback.indexOf('>')));
            }
            exchange.getResponseHeaders().add("SID", newSid);
            exchange.getResponseHeaders().add("TIMEOUT", timeout(exchange));
            send(exchange, 200, "");
            root.notifier.execute(() -> s.notify(newSid));
        } else if (method.equals("SUBSCRIBE") && sid != null && callback == null) {
            boolean known;
            synchronized (s) {
                known = s.subscribers.containsKey(sid);
            }
            if (known) {
                exchange.getResponseHeaders().add("SID", sid);
                exchange.getResponseHeaders().add("TIMEOUT", timeout(exchange));
            }
            send(exchange, known ? 200 : 412, "");
        } else if (method.equals("UNSUBSCRIBE") && sid != null) {
            boolean known;
            synchronized (s) {
                known = s.subscribers.remove(sid) != null;
            }
            send(exchange, known ? 200 : 412, "");
        } else {
            send(exchange, 400, "");
        }
    }

    private static String timeout(HttpExchange exchange) {
        String asked = exchange.getRequestHeaders().getFirst("TIMEOUT");
        return asked != null ? asked : "Second-1800";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (b.length > 0) {
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        }
        // one request a connection: on a kept-alive one each answer waited some 40 ms for a delayed ACK
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The text of the first element with that (local) name in xml, or null. */
    public static String text(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** An int argument, or the fault 402. */
    public static int number(Map<String, String> in, String name) throws Fault {
        try {
            return Integer.parseInt(in.get(name).trim());
        } catch (RuntimeException e) {
            throw new Fault(402, "Invalid Args");
        }
    }

    @Override
    public void close() {
        root.ssdp.close();
        root.http.stop(0);
        root.notifier.shutdownNow();
    }
}
