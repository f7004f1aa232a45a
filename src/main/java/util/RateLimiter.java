package util;

/**
 * Two gates a device and its senders share. The pending count holds the resolves still running
 * for a device: the waiting names block until it drops to zero. The send gate is open once the
 * sender thread has taken its payload (markSent, reset): the next write takes it and wakes the
 * thread; writes while it is closed go to the thread's buffer, which it flushes before it waits.
 */
public final class RateLimiter {
    public int pending;
    public long lastSent;
    // the sender thread's payload slot is free: a new sender thread starts with it free
    public boolean open = true;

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
        boolean was = open;
        open = false;
        return was;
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
        open = true;
    }
}
