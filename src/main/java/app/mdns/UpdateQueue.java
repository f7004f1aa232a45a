package app.mdns;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands posted changes to a listener on a background thread, in order. A key posted again before
 * it was handed on keeps only its latest value; a null value means the key is gone.
 */
public final class UpdateQueue<K, V> implements Runnable {
    public interface ServiceChangeListener {
        void onServiceChanged(Object key, Object value);
    }

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final ServiceChangeListener listener;
    public final LinkedHashMap<K, V> pending = new LinkedHashMap<K, V>();
    public boolean scheduled;

    public UpdateQueue(ServiceChangeListener listener) {
        this.listener = listener;
    }

    public final void post(K key, V value) {
        synchronized (pending) {
            pending.remove(key);
            pending.put(key, value);
            if (!scheduled) {
                scheduled = true;
                executor.execute(this);
            }
        }
    }

    @Override
    public final void run() {
        while (true) {
            Map.Entry<K, V> entry;
            synchronized (pending) {
                Iterator<Map.Entry<K, V>> it = pending.entrySet().iterator();
                if (!it.hasNext()) {
                    scheduled = false;
                    return;
                }
                entry = it.next();
                it.remove();
            }
            listener.onServiceChanged(entry.getKey(), entry.getValue());
        }
    }
}
