package app.jobconfig;

import java.util.Collections;
import java.util.Set;

/** How often the events of each priority are uploaded (datatransport SchedulerConfig). */
public abstract class SchedulerConfig {
    public enum Flag {
        NETWORK_UNMETERED,
        DEVICE_IDLE
    }

    public abstract static class JobInfo {
        public static Builder newBuilder() {
            JobInfoImpl.Builder builder = new JobInfoImpl.Builder();
            builder.flags = Collections.emptySet();
            return builder;
        }

        public abstract static class Builder {
            public abstract Builder setPeriodMillis(long periodMillis);

            /** A job may wait at most a day (the maximum allowed delay). */
            public abstract Builder applyDefaults();

            public abstract JobInfo build();
        }
    }
}
