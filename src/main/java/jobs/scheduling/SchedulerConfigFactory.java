/*
 * Builds a scheduler configuration from a clock and one job setting for each of three priorities.
 * DEFAULT runs every 30 s and HIGHEST every 1 s. VERY_LOW runs every 86,400,000 ms, that is 24 ×
 * 60 × 60 × 1000 or one day, and is limited to an unmetered network and device idle. get checks
 * the clock and checks that every Priority value has an entry before building.
 */
package jobs.scheduling;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.inject.Provider;
import app.jobconfig.JobInfoImpl;
import app.jobconfig.SchedulerConfig;
import app.jobconfig.SchedulerConfigImpl;
import app.priority.Priority;
import app.time.Clock;
import app.time.DefaultClockProvider;

public final class SchedulerConfigFactory implements Provider {
    /**
     * Held as Object and cast to a Provider of Clock in get; only the one-argument constructor
     * sets it.
     */
    public Object clockProvider;

    public SchedulerConfigFactory(Provider<Clock> clockProvider) {
        // The given provider is not used; the shared default clock provider is taken instead.
        this.clockProvider = DefaultClockProvider.InstanceHolder.INSTANCE;
    }

    public SchedulerConfigFactory() {
        this.clockProvider = null;
    }

    @Override
    public Object get() {
        Clock clock = (Clock) ((Provider) clockProvider).get();

        HashMap<Priority, SchedulerConfig.JobInfo> jobs = new HashMap<>();

        SchedulerConfig.JobInfo.Builder defaultJob = SchedulerConfig.JobInfo.newBuilder();
        defaultJob.setPeriodMillis(30_000L);
        defaultJob.applyDefaults();
        jobs.put(Priority.DEFAULT, defaultJob.build());

        SchedulerConfig.JobInfo.Builder highestJob = SchedulerConfig.JobInfo.newBuilder();
        highestJob.setPeriodMillis(1_000L);
        highestJob.applyDefaults();
        jobs.put(Priority.HIGHEST, highestJob.build());

        SchedulerConfig.JobInfo.Builder veryLowJob = SchedulerConfig.JobInfo.newBuilder();
        veryLowJob.setPeriodMillis(86_400_000L);
        veryLowJob.applyDefaults();
        // These two flags are placed in an unmodifiable set.
        SchedulerConfig.Flag[] flags = {
                SchedulerConfig.Flag.NETWORK_UNMETERED,
                SchedulerConfig.Flag.DEVICE_IDLE};
        Set flagSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(flags)));
        // The builder from newBuilder must be a JobInfoImpl.Builder, since its flags field is set
        // directly; otherwise the cast throws ClassCastException.
        JobInfoImpl.Builder veryLowImpl = (JobInfoImpl.Builder) veryLowJob;
        if (flagSet == null) {
            throw new NullPointerException("Null flags");
        }
        veryLowImpl.flags = flagSet;
        jobs.put(Priority.VERY_LOW, veryLowImpl.build());

        if (clock == null) {
            throw new NullPointerException("missing required property: clock");
        }
        // Only three priorities are put in, so if Priority declares more constants this throws.
        if (jobs.keySet().size() < Priority.values().length) {
            throw new IllegalStateException("Not all priorities have been configured");
        }
        new HashMap<>();
        return new SchedulerConfigImpl(clock, jobs);
    }
}
