/*
 * Runs delayed tasks on a one-thread scheduled executor, keeping at most one pending entry per key
 * in the tasks table. schedule wraps the task so its value is the key, cancels any earlier entry
 * for that key and queues an Expiry bound to the new entry. When it fires, the Expiry runs the
 * task only if its entry is still the one stored under the key. All table changes hold the tasks
 * lock, and cancelAll and stop shut the executor down for good.
 */
package app.async;

import java.util.Hashtable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keyed timer. A key has at most one pending task: scheduling again replaces it. The task runs
 * with its value set to the key.
 */
public final class EventManager {
    public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    public final Hashtable<Object, ValueRunnable.FutureResult> tasks = new Hashtable<Object, ValueRunnable.FutureResult>();

    public EventManager() {
        // Delayed tasks still waiting at shutdown are dropped instead of being run.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    public final void schedule(final Object key, int delayMs, ValueRunnable task) {
        final ValueRunnable.ForwardingTask forward = new ValueRunnable.ForwardingTask(task);
        forward.value = key;
        synchronized (tasks) {
            // Runs inside the same monitor, which Java allows to be re-entered, so replacing an
            // entry and storing the new one happen as one step.
            unregister(key);
            ValueRunnable.FutureResult entry = new ValueRunnable.FutureResult(null, key);
            // The future is set and the entry stored before the lock is released, so an Expiry
            // that fires at once waits on the lock and then finds its entry.
            entry.future = executor.schedule(new Expiry(entry, forward), delayMs, TimeUnit.MILLISECONDS);
            tasks.put(key, entry);
        }
    }

    public final void unregister(Object key) {
        synchronized (tasks) {
            ValueRunnable.FutureResult entry = tasks.remove(key);
            if (entry != null) {
                // cancel(false) does not interrupt a task that has already started.
                entry.future.cancel(false);
            }
        }
    }

    public final void cancelAll() {
        synchronized (tasks) {
            for (ValueRunnable.FutureResult entry : tasks.values()) {
                entry.future.cancel(false);
            }
            tasks.clear();
        }
        // shutdownNow also interrupts a task that is running.
        executor.shutdownNow();
    }

    /**
     * Drops the pending tasks; with wait, blocks until a running one has finished.
     */
    public final void stop(boolean wait) {
        synchronized (tasks) {
            tasks.clear();
        }
        executor.shutdown();
        if (wait) {
            try {
                // Waits at most one second, and an interrupt ends the wait silently.
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    final class Expiry implements Runnable {
        final ValueRunnable.FutureResult entry;
        final ValueRunnable task;

        Expiry(ValueRunnable.FutureResult entry, ValueRunnable task) {
            this.entry = entry;
            this.task = task;
        }

        @Override
        public final void run() {
            synchronized (tasks) {
                // Identity check. If k is scheduled twice, the first Expiry may still run if its
                // cancel came too late, but it finds the second entry and returns.
                if (tasks.get(entry.result) != entry) {
                    return;
                }
                tasks.remove(entry.result);
            }
            // Runs outside the lock, so the task can call schedule or unregister itself.
            task.run();
        }
    }
}
