package app.http;

import java.net.InetAddress;

/**
 * Takes a loader's SSDP search responses: a known device has its expiry pushed back and is
 * reported again, an unknown one has its description fetched.
 */
public final class ConnectionListener implements SsdpListener {
    public final HttpResourceLoader loader;

    public ConnectionListener(HttpResourceLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onDeviceFound(InetAddress address, String usn, int maxAge, String location) {
        CachedResponse resp = cached(usn);
        if (resp != null) {
            app.async.EventManager scheduler = HttpResourceLoader.scheduler;
            if (scheduler != null) {
                scheduler.schedule(resp, maxAge * 1000, new CompletionCallback(loader));
            }
            DeviceListener l = loader.listener;
            if (l != null) {
                l.onDeviceFound(resp);
            }
            return;
        }
        synchronized (HttpResourceLoader.inFlight) {
            if (HttpResourceLoader.inFlight.containsKey(location)) {
                return;
            }
            HttpResourceLoader.inFlight.put(location, usn);
        }
        app.async.HttpRequester executor = HttpResourceLoader.executor;
        if (executor != null) {
            executor.request(location, "GET", null, null, new Object[] { location, address, Integer.valueOf(maxAge), loader },
                    HttpResourceLoader.responseHandler);
        } else {
            synchronized (HttpResourceLoader.inFlight) {
                HttpResourceLoader.inFlight.remove(location);
            }
        }
    }

    /**
     * The cached root device of a udn: the root's own, or one of its embedded devices' (the root is
     * cached under its udn, while a search for an embedded device type answers with that device's).
     */
    static CachedResponse cached(String udn) {
        synchronized (HttpResourceLoader.cache) {
            if (HttpResourceLoader.cache.containsKey(udn)) {
                return HttpResourceLoader.cache.get(udn);
            }
            for (CachedResponse root : HttpResourceLoader.cache.values()) {
                for (CachedResponse embedded : root.embeddedDevices) {
                    if (udn.equals(embedded.udn)) {
                        return root;
                    }
                }
            }
        }
        return null;
    }
}
