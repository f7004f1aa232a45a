/*
 * Keeps device responses fetched over HTTP in a process-wide cache, sharing one dispatcher,
 * connectivity monitor, request executor and scheduler among all live loaders through two
 * reference counts. The constructor takes a reference on both pools, registers this loader's
 * listeners and queries its host and url. resume takes back only the dispatcher reference, which
 * shutdown and stopAndClear release. The static response handler turns an HTTP 200 reply into a
 * cached entry, schedules its expiry and reports it found. The last executor release in shutdown
 * tears down the executors and scheduler and empties both tables.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Hashtable;

import app.async.EventManager;
import app.async.HttpRequester;
import app.async.HttpServer;
import app.async.ResponseHandler;
import app.core.AppHelper;
import app.device2.AddressUtil;

public final class HttpResourceLoader {

    // -- Shared infrastructure (ref-counted) --

    public static Dispatcher dispatcher;
    public static ConnectivityMonitor monitor;
    public static HttpRequester executor;
    public static HttpServer backgroundExecutor;
    public static EventManager scheduler;

    /**
     * The first increment of a count creates its pool, and the decrement to zero stops it and
     * nulls it: executorRefCount covers executor, scheduler and backgroundExecutor, while
     * dispatcherRefCount covers dispatcher and monitor.
     */
    public static int dispatcherRefCount;
    public static int executorRefCount;

    // -- Cache state --

    public static final Hashtable<String, CachedResponse> cache = new Hashtable<String, CachedResponse>();
    /**
     * The handler removes a request's key, taken from state[0], once its reply is handled, and
     * both tables are cleared when the pools are torn down.
     */
    public static final Hashtable<String, String> inFlight = new Hashtable<String, String>();

    // -- Response handler --

    public static final ResponseHandler responseHandler = new ResponseHandler() {

        @Override
        public final void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            // A null stream or connection skips caching but still falls through to the in-flight
            // removal at the end.
            if (in != null && conn != null) {
                try {
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        // state is an Object array laid out as in-flight key, InetAddress, Integer
                        // time-to-live in seconds, and the owning loader.
                        HttpResourceLoader self = (HttpResourceLoader) ((Object[]) state)[3];
                        InetAddress addr = (InetAddress) ((Object[]) state)[1];
                        int ttl = ((Integer) ((Object[]) state)[2]).intValue();
                        String body = AppHelper.readAsString(in);
                        CachedResponse resp = new CachedResponse(body, conn.getURL().toString(), executor);

                        synchronized (cache) {
                            // The entry is stored under resp.key before expiry is scheduled, so
                            // the expiry callback, which removes by the same key, finds it.
                            cache.put(resp.key, resp);
                        }

                        resp.address = AddressUtil.format(addr);
                        // ttl is in seconds and is multiplied by 1000 below, so a ttl of 30 gives
                        // a 30000 ms delay.
                        resp.ttl = ttl;
                        // expire the entry after its time-to-live (seconds)
                        scheduler.schedule(resp, ttl * 1000, new CompletionCallback(self));

                        DeviceListener l = self.listener;
                        if (l != null) {
                            l.onDeviceFound(resp);
                        }
                    } else {
                        // drain the error stream so the connection can be reused
                        InputStream err = conn.getErrorStream();
                        if (err != null) {
                            while (err.read() != -1);
                            err.close();
                        }
                    }
                } catch (IOException e) {
                    // I/O errors are only printed, and the in-flight key below is still removed.
                    e.printStackTrace();
                }
            }

            // This runs after a 200 reply, a non-200 status, a null stream and a caught I/O error
            // alike.
            synchronized (inFlight) {
                inFlight.remove(((Object[]) state)[0]);
            }
        }
    };

    // -- Instance state --

    public final String host;
    public final String url;
    public final DeviceListener listener;
    public final MonitorListener networkListener;
    public final ConnectionListener dispatchListener;
    /** Whether this loader currently holds a dispatcher reference; guarded by the class lock. */
    private boolean holdsDispatcher;

    /**
     * The pools are created and counted inside the class lock. Listener registration and queries
     * then run outside it, using the local copies d and m, because another thread's shutdown may
     * null the static fields once the lock is released.
     */
    public HttpResourceLoader(String host, String url, DeviceListener l) {
        this.host = host;
        this.url = url;
        this.listener = l;
        this.networkListener = new MonitorListener(this);
        this.dispatchListener = new ConnectionListener(this);

        Dispatcher d;
        ConnectivityMonitor m;
        synchronized (HttpResourceLoader.class) {
            if (executorRefCount++ == 0) {
                executor = new HttpRequester();
                scheduler = new EventManager();
            }

            if (dispatcherRefCount++ == 0) {
                dispatcher = new Dispatcher();
                monitor = new ConnectivityMonitor();
            }

            holdsDispatcher = true;
            d = dispatcher;
            m = monitor;
        }

        m.addListener(networkListener);
        synchronized (d) {
            d.listeners.add(dispatchListener);
        }
        d.query(host);
        d.query(url);
    }

    /**
     * A negative result from start(0) leaves the field null, so the next call tries again with a
     * fresh server.
     */
    public static HttpServer getBackgroundExecutor() {
        if (backgroundExecutor == null) {
            backgroundExecutor = new HttpServer();
            if (backgroundExecutor.start(0) < 0) {
                backgroundExecutor = null;
            }
        }
        return backgroundExecutor;
    }

    /**
     * Does nothing once the last dispatcher reference has been released and the dispatcher has
     * been nulled.
     */
    public final void refreshHosts() {
        Dispatcher d;
        synchronized (HttpResourceLoader.class) {
            d = dispatcher;
        }
        if (d != null) {
            d.query(host);
            d.query(url);
        }
    }

    /**
     * Takes back a dispatcher reference, recreating the dispatcher and monitor when the count was
     * zero, and then re-registers both listeners and re-queries. executorRefCount is left alone,
     * because only shutdown releases the executor reference taken by the constructor.
     */
    public final void resume() {
        synchronized (HttpResourceLoader.class) {
            holdsDispatcher = true;
            if (dispatcherRefCount++ == 0) {
                dispatcher = new Dispatcher();
                monitor = new ConnectivityMonitor();
            }
            Dispatcher d = dispatcher;
            ConnectionListener l = dispatchListener;
            synchronized (d) {
                d.listeners.add(l);
            }
            monitor.addListener(networkListener);
        }
        refreshHosts();
    }

    /**
     * Unregisters this loader's listeners first. Then, inside the class lock, it releases the
     * dispatcher reference only if this loader holds one, and releases the executor reference on
     * every call. now chooses immediate stopping (shutdownNow, cancelAll) over orderly stopping.
     */
    public final void shutdown(boolean now) {
        Dispatcher d = dispatcher;
        ConnectivityMonitor m = monitor;
        if (d != null) {
            ConnectionListener l = dispatchListener;
            synchronized (d) {
                d.listeners.remove(l);
            }
        }
        if (m != null) {
            m.removeListener(networkListener);
        }
        synchronized (HttpResourceLoader.class) {
            // holdsDispatcher stops a loader that already released through stopAndClear from
            // decrementing the dispatcher count a second time.
            if (holdsDispatcher && --dispatcherRefCount == 0) {
                dispatcher.stop(now);
                monitor.stop(now);
                dispatcher = null;
                monitor = null;
            }
            holdsDispatcher = false;

            if (--executorRefCount == 0) {
                HttpRequester ex = executor;
                if (now) {
                    ex.executorService.shutdownNow();
                } else {
                    ex.executorService.shutdown();
                }
                executor = null;

                EventManager sched = scheduler;
                if (now) {
                    sched.cancelAll();
                } else {
                    sched.stop(true);
                }
                scheduler = null;

                HttpServer bg = backgroundExecutor;
                if (bg != null) {
                    if (now) {
                        bg.executorService.shutdownNow();
                    } else {
                        bg.executorService.shutdown();
                    }
                    backgroundExecutor = null;
                }

                synchronized (cache) {
                    cache.clear();
                }
                synchronized (inFlight) {
                    inFlight.clear();
                }
            }

            // Clamping matters after an extra shutdown: 0 becomes -1, and without the reset, the
            // next constructor's executorRefCount++ would return -1 rather than 0 and would never
            // recreate the executor.
            if (dispatcherRefCount < 0) dispatcherRefCount = 0;
            if (executorRefCount < 0) executorRefCount = 0;
        }
    }

    /**
     * Releases only the dispatcher reference and stops at once. When this is the last reference it
     * also empties cache and inFlight, while the executor and scheduler keep running until
     * shutdown.
     */
    public final void stopAndClear() {
        Dispatcher d = dispatcher;
        ConnectivityMonitor m = monitor;
        if (d != null) {
            ConnectionListener l = dispatchListener;
            synchronized (d) {
                d.listeners.remove(l);
            }
        }
        if (m != null) {
            m.removeListener(networkListener);
        }
        synchronized (HttpResourceLoader.class) {
            if (holdsDispatcher && --dispatcherRefCount == 0) {
                dispatcher.stop(true);
                monitor.stop(true);
                dispatcher = null;
                monitor = null;

                synchronized (cache) {
                    cache.clear();
                }
                synchronized (inFlight) {
                    inFlight.clear();
                }
            }
            holdsDispatcher = false;
        }
    }
}
