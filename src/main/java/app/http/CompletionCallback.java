/*
 * Expiry callback the response handler schedules for each cached response: it removes that entry
 * from the shared cache, then reports it lost.
 */
package app.http;

import app.async.ValueRunnable;

public final class CompletionCallback extends ValueRunnable {

    public final HttpResourceLoader loader;

    public CompletionCallback(HttpResourceLoader host) {
        this.loader = host;
    }

    @Override
    public final void process(Object value) {
        CachedResponse resp = (CachedResponse) value;
        synchronized (HttpResourceLoader.cache) {
            HttpResourceLoader.cache.remove(resp.key);
        }
        // A missing listener only skips the notification; the cache entry has already been removed
        // either way.
        DeviceListener l = loader.listener;
        if (l != null) {
            l.onDeviceLost(resp);
        }
    }
}
