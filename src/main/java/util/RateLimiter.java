package util;

/**
 * Two gates a device and its senders share. The pending count holds the resolves still running
 * for a device: the waiting names block until it drops to zero. The send time throttles writes:
 * a write within MIN_INTERVAL of the last one is queued for the sender thread instead.
 */
public final class RateLimiter {
    public static final long MIN_INTERVAL = 50;

    public int pending;
    public long lastSent;

    public synchronized void increment() {
        pending++;
    }

    public synchronized void decrement() {
        if (pending > 0)
            pending--;
        notifyAll();
    }

    public synchronized void acquire() {
        while (pending > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void release() {
    }

    public void begin() {
        acquire();
    }

    public void end() {
        release();
    }

    public void waitForUpdate() {
        acquire();
    }

    public void clear() {
        release();
    }

    public void start() {
        release();
    }

    public synchronized boolean isThrottled() {
        return System.currentTimeMillis() - lastSent < MIN_INTERVAL;
    }

    public boolean tryAcquire() {
        return isThrottled();
    }

    public boolean isAvailable() {
        return isThrottled();
    }

    public void reset() {
        acquire();
        markSent();
    }

    public synchronized void markSent() {
        lastSent = System.currentTimeMillis();
    }
}
