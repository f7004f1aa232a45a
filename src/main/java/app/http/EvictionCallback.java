/*
 * Takes a cached response as its value, removes it from the shared cache under the cache lock, and
 * then reports it as lost to the owning loader's listener when one is set.
 */
package app.http;

import app.async.ValueRunnable;

public final class EvictionCallback extends ValueRunnable {

    public final HttpResourceLoader owner;

    public EvictionCallback(HttpResourceLoader o) {
        this.owner = o;
    }

    @Override
    public final void process(Object arg) {
        CachedResponse resp = (CachedResponse) arg;
        synchronized (HttpResourceLoader.cache) {
            HttpResourceLoader.cache.remove(resp.key);
        }
        DeviceListener l = owner.listener;
        if (l != null) {
            l.onDeviceLost(resp);
        }
    }
}
