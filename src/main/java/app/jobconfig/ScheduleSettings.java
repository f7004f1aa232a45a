package app.jobconfig;

import app.events.EventContext;

/** Schedules the upload of a context's stored events (datatransport WorkScheduler). */
public interface ScheduleSettings {
    void apply(EventContext context, int attemptNumber);
}
