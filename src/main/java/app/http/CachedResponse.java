package app.http;

import java.util.ArrayList;
import java.util.Hashtable;

import app.async.HttpExchange;
import app.async.HttpRequester;
import app.async.XmlNode;
import app.async.XmlParser;

/**
 * A UPnP device, root or embedded, built from its description document. key is the udn, under
 * which HttpResourceLoader caches root devices.
 */
public final class CachedResponse {
    public String key;
    public String address;
    public int ttl;
    public final String description;
    public String location;
    public String deviceType;
    public String friendlyName;
    public String udn;
    public String deviceId;
    public final ArrayList<ContentDirectoryService> services = new ArrayList<ContentDirectoryService>();
    public final ArrayList<CachedResponse> embeddedDevices = new ArrayList<CachedResponse>();
    public CachedResponse parent;
    public HttpRequester requester;
    /** Requests being served by a hosted service, by the serving thread's hash code. */
    public final Hashtable<Integer, HttpExchange> pendingRequests = new Hashtable<Integer, HttpExchange>();

    /**
     * Reads the root device of a description document fetched from url.
     */
    public CachedResponse(String xmlBody, String url, HttpRequester requester) {
        this.description = xmlBody;
        this.location = url;
        this.requester = requester;
        XmlNode node = XmlParser.parse(xmlBody.toCharArray(), xmlBody.length());
        while (node != null && !node.name.equals("root")) {
            node = node.nextSibling;
        }
        for (XmlNode child = node != null ? node.firstChild : null; child != null; child = child.nextSibling) {
            if (child.name.equals("device")) {
                read(child);
            }
        }
    }

    public CachedResponse(XmlNode deviceNode, CachedResponse parent) {
        this.description = null;
        this.parent = parent;
        this.location = parent.location;
        this.requester = parent.requester;
        read(deviceNode);
    }

    public final void read(XmlNode device) {
        for (XmlNode node = device.firstChild; node != null; node = node.nextSibling) {
            if (node.name.equals("deviceType")) {
                deviceType = text(node);
            } else if (node.name.equals("friendlyName")) {
                friendlyName = text(node);
            } else if (node.name.equals("UDN")) {
                udn = text(node);
                key = udn;
                deviceId = udn.startsWith("uuid:") ? udn.substring(5) : udn;
            }
        }
        // services resolve their urls against location, and embedded devices need the udn above
        for (XmlNode node = device.firstChild; node != null; node = node.nextSibling) {
            if (node.name.equals("serviceList")) {
                for (XmlNode s = node.firstChild; s != null; s = s.nextSibling) {
                    if (s.name.equals("service")) {
                        services.add(new ContentDirectoryService(s, this));
                    }
                }
            } else if (node.name.equals("deviceList")) {
                for (XmlNode d = node.firstChild; d != null; d = d.nextSibling) {
                    if (d.name.equals("device")) {
                        embeddedDevices.add(new CachedResponse(d, this));
                    }
                }
            }
        }
    }

    static String text(XmlNode node) {
        String[] out = new String[1];
        XmlParser.extractText(node, out);
        return out[0].trim();
    }

    public final CachedResponse getRootDevice() {
        CachedResponse d = this;
        while (d.parent != null) {
            d = d.parent;
        }
        return d;
    }

    /**
     * The ContentDirectory service of this device or of the first embedded device that has one.
     */
    public final ContentDirectoryService getService() {
        for (ContentDirectoryService s : services) {
            if (s.serviceType != null && s.serviceType.startsWith("urn:schemas-upnp-org:service:ContentDirectory:")) {
                return s;
            }
        }
        for (CachedResponse d : embeddedDevices) {
            ContentDirectoryService s = d.getService();
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * Serves the description document of a hosted device.
     */
    public static void handleResponse(CachedResponse device, HttpExchange request, HttpExchange response) {
        CachedResponse root = device.getRootDevice();
        if (root.description == null) {
            response.status = 404;
            response.reason = "Not Found";
            return;
        }
        response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        response.writeResponse(root.description);
    }

    /**
     * Answers a request to a hosted device's own path: its description for GET and HEAD, 405 for
     * anything else.
     */
    public static void onExchange(CachedResponse device, HttpExchange request, HttpExchange response) {
        if (request.method.equals("GET") || request.method.equals("HEAD")) {
            handleResponse(device, request, response);
        } else {
            response.status = 405;
            response.reason = "Method Not Allowed";
        }
    }
}
