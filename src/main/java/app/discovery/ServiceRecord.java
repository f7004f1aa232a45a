/*
 * Builds one discovered-service value from either an Android NSD result or a JmDNS event. It
 * copies name, type, host address text, port and TXT attributes into plain fields. For NSD, a
 * parsed mDNS record from the app's own query, when given, supplies the host, port and attributes
 * in place of the NsdServiceInfo's. The getters only read those fields, and getGuid returns the
 * same value as getName.
 */
package app.discovery;

import android.net.nsd.NsdServiceInfo;

import app.mdns.MdnsPacket;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

/**
 * A discovered DNS-SD service, from NSD (with the app's own query results where it made one) or
 * from JmDNS. The guid is the instance name, the host an address text, null until resolved.
 */
public final class ServiceRecord {
    public final String name;
    public final String type;
    public String host;
    public int port;
    /**
     * Keys are TXT attribute names; a value may be null, and getAttribute also returns null for an
     * absent key, so callers cannot tell the two apart.
     */
    public final HashMap<String, String> attributes = new HashMap<String, String>();

    public ServiceRecord(NsdServiceInfo info, MdnsPacket.ServiceRecord record) {
        this.name = info.getServiceName();
        this.type = info.getServiceType();
        // A supplied record wins over the NSD info entirely: none of the info's host, port or
        // attributes are read on this path.
        if (record != null) {
            this.host = record.address != null ? record.address.getHostAddress() : null;
            // The record's port is boxed, so an unknown port becomes 0 rather than throwing on
            // unboxing.
            this.port = record.port != null ? record.port.intValue() : 0;
            this.attributes.putAll(record.attributes);
        } else {
            InetAddress address = info.getHost();
            this.host = address != null ? address.getHostAddress() : null;
            this.port = info.getPort();
            for (Map.Entry<String, byte[]> e : info.getAttributes().entrySet()) {
                // NSD hands TXT values over as raw bytes; each is decoded as UTF-8, and a null
                // value stays null instead of becoming text.
                this.attributes.put(e.getKey(), e.getValue() != null ? new String(e.getValue(), StandardCharsets.UTF_8) : null);
            }
        }
    }

    public ServiceRecord(ServiceEvent event, MdnsPacket.ServiceRecord record) {
        this.name = event.getName();
        this.type = event.getType();
        ServiceInfo info = event.getInfo();
        // An event whose info is null leaves host null, port 0 and no attributes.
        if (info != null) {
            InetAddress[] addresses = info.getInetAddresses();
            // Of several resolved addresses only the first is kept; an empty array leaves host
            // null.
            this.host = addresses.length > 0 ? addresses[0].getHostAddress() : null;
            this.port = info.getPort();
            for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements();) {
                String key = names.nextElement();
                this.attributes.put(key, info.getPropertyString(key));
            }
        }
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final String getGuid() {
        return name;
    }

    public final String getHost() {
        return host;
    }

    public final String getAttribute(String key) {
        return attributes.get(key);
    }
}
