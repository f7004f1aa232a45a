package dispatch;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

/** Uploads the stored events of a context and schedules the next attempt (datatransport Uploader): the parts its steps read. */
public final class EventHost {
    public final EventStore store;
    public final WorkScheduler handler;

    public EventHost(EventStore store, WorkScheduler handler) {
        this.store = store;
        this.handler = handler;
    }
}
