package messaging;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Syncs the topic subscriptions waiting in its store (firebase-messaging TopicsSubscriber): the members its start-up step uses. */
public final class EventMetadataCallback {
    public final OperationStore store;
    public final ScheduledExecutorService executor;
    public final Runnable syncTask;
    public boolean syncScheduled;

    public EventMetadataCallback(OperationStore store, ScheduledExecutorService executor, Runnable syncTask) {
        this.store = store;
        this.executor = executor;
        this.syncTask = syncTask;
    }

    /** The topic operations not yet sent, oldest first. */
    public interface OperationStore {
        Object nextOperation();
    }

    public synchronized void scheduleSync(long delaySeconds) {
        executor.schedule(syncTask, delaySeconds, TimeUnit.SECONDS);
        syncScheduled = true;
    }
}
