/*
 * Checks each NOTIFY against the loader's host and url types and trims the USN before "::". A
 * byebye removes that device from the shared cache, unregisters it from the scheduler and reports
 * it lost. Any other NTS value is passed to the dispatch listener with its max-age and location.
 */
package app.http;

import java.net.InetAddress;

import app.async.EventManager;
import app.async.HttpExchange;
import http.PacketListener;

/**
 * Takes SSDP announcements of a loader's two device types: ssdp:alive is handled like a search
 * response, ssdp:byebye drops the device at once.
 */
public final class MonitorListener implements PacketListener {
    public final HttpResourceLoader loader;

    public MonitorListener(HttpResourceLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onPacket(HttpExchange notify, InetAddress sender, InetAddress local, int port) {
        // A null exchange or any method other than NOTIFY is ignored.
        if (notify == null || !"NOTIFY".equals(notify.method)) {
            return;
        }
        String nt = notify.getHeader("NT");
        if (!nt.equals(loader.host) && !nt.equals(loader.url)) {
            return;
        }
        String usn = notify.getHeader("USN");
        // For example, "uuid:1234::urn:x" becomes "uuid:1234". A USN with no "::" is kept whole.
        int colIdx = usn.indexOf("::");
        if (colIdx != -1) {
            usn = usn.substring(0, colIdx);
        }
        // A USN that starts with "::" is empty after trimming and names no device, so the packet
        // is dropped.
        if (usn.isEmpty()) {
            return;
        }
        if (notify.getHeader("NTS").equals("ssdp:byebye")) {
            CachedResponse resp;
            // The lookup and the removal both run while holding the cache's monitor, so other code
            // that locks it cannot act between them.
            synchronized (HttpResourceLoader.cache) {
                resp = ConnectionListener.cached(usn);
                resp = resp != null ? HttpResourceLoader.cache.remove(resp.key) : null;
            }
            if (resp != null) {
                EventManager scheduler = HttpResourceLoader.scheduler;
                if (scheduler != null) {
                    scheduler.unregister(resp);
                }
                DeviceListener l = loader.listener;
                if (l != null) {
                    l.onDeviceLost(resp);
                }
            }
            return;
        }
        String cacheControl = notify.getHeader("CACHE-CONTROL");
        // "max-age=1800" yields 1800. A missing header or an unparsable number throws, the
        // exception is swallowed, and maxAge stays 0.
        int maxAge = 0;
        try {
            maxAge = Integer.parseInt(cacheControl.substring(cacheControl.indexOf("=") + 1).trim());
        } catch (Exception e) {
        }
        loader.dispatchListener.onDeviceFound(sender, usn, maxAge, notify.getHeader("LOCATION"));
    }
}
