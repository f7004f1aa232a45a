/*
 * Provider that builds a new JobDispatcher on each get call from five injected providers. The
 * constructor only stores them. Each get asks each provider once, in the order executor, backend,
 * config, store, guard, so whether parts are shared between dispatchers depends on those
 * providers.
 */
package jobs.scheduling;

import app.backend.BrowseParser;
import app.concurrent.ValueRunner;
import app.inject.Provider;
import app.jobconfig.ScheduleSettings;
import app.store.ResultSource;
import java.util.concurrent.Executor;

/**
 * Factory providing a {@link JobDispatcher}.
 */
public final class JobDispatcherFactory implements Provider {

    public final Provider<Executor> executorProvider;
    public final Provider<BrowseParser> backendProvider;
    public final Provider<ScheduleSettings> configProvider;
    public final Provider<ResultSource> storeProvider;
    public final Provider<ValueRunner> guardProvider;

    public JobDispatcherFactory(Provider<Executor> executor,
                                         Provider<BrowseParser> backend,
                                         Provider<ScheduleSettings> config,
                                         Provider<ResultSource> store,
                                         Provider<ValueRunner> guard) {
        this.executorProvider = executor;
        this.backendProvider = backend;
        this.configProvider = config;
        this.storeProvider = store;
        this.guardProvider = guard;
    }

    /**
     * Returns Object because the Provider interface is implemented raw, so callers get a plain
     * Object holding a JobDispatcher.
     */
    @Override
    public Object get() {
        Executor executor = executorProvider.get();
        BrowseParser backend = backendProvider.get();
        ScheduleSettings config = configProvider.get();
        ResultSource store = storeProvider.get();
        ValueRunner guard = guardProvider.get();
        return new JobDispatcher(executor, backend, config, store, guard);
    }
}
