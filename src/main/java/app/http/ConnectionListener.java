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
        CachedResponse resp;
        synchronized (HttpResourceLoader.cache) {
            resp = HttpResourceLoader.cache.get(usn);
        }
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
            if (HttpResourceLoader.inFlight.containsKey(usn)) {
                return;
            }
            HttpResourceLoader.inFlight.put(usn, location);
        }
        app.async.HttpRequester executor = HttpResourceLoader.executor;
        if (executor != null) {
            executor.request(location, "GET", null, null, new Object[] { usn, address, Integer.valueOf(maxAge), loader },
                    HttpResourceLoader.responseHandler);
        } else {
            synchronized (HttpResourceLoader.inFlight) {
                HttpResourceLoader.inFlight.remove(usn);
            }
        }
    }
}
