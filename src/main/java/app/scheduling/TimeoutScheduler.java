package app.scheduling;

import android.os.Handler;

import app.mdns.UpdateQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that expire at their deadline (uptime millis): callback is told of each expiry, and
 * wakeRunnable is posted on handler for the next one.
 */
public final class TimeoutScheduler {
    public final Map<Object, Long> deadlines = new HashMap<>();
    public final Map<Object, Object> values = new HashMap<>();
    public UpdateQueue.ServiceChangeListener callback;
    public Handler handler;
    public Runnable wakeRunnable;
    public long nextWakeTime;
}
