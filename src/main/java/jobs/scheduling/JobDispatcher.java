/*
 * Dispatcher that does no work on the calling thread beyond queuing a DispatchTask3 on its
 * executor. The task receives this dispatcher, which gives it the backend, settings, store and
 * guard held here.
 */
package jobs.scheduling;

import app.backend.BrowseParser;
import app.concurrent.ValueRunner;
import app.events.AppletWidget;
import app.events.EventContext;
import app.events.EventData;
import app.jobconfig.ScheduleSettings;
import app.store.ResultSource;
import app.tasks.DispatchTask3;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Dispatcher that hands each event to its executor as a task.
 */
public final class JobDispatcher implements Dispatcher {
    /**
     * The logger is named after AppletWidget, not this class.
     */
    public static final Logger LOG = Logger.getLogger(AppletWidget.class.getName());

    public final Executor executor;
    public final BrowseParser backend;
    public final ScheduleSettings config;
    public final ResultSource store;
    public final ValueRunner guard;

    public JobDispatcher(Executor executor, BrowseParser backend,
                         ScheduleSettings config, ResultSource store, ValueRunner guard) {
        this.executor = executor;
        this.backend = backend;
        this.config = config;
        this.store = store;
        this.guard = guard;
    }

    @Override
    public void dispatch(EventContext info, EventData data) {
        // The static value is read at dispatch time on the calling thread and passed into the task
        // together with mode 4.
        final android.support.v4.media.c_2 capturedCtx = android.support.v4.media.c_2.a;
        executor.execute(new DispatchTask3(this, info, capturedCtx, data, 4));
    }

}
