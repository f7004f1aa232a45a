/*
 * Holds the immutable period, maximum delay and flags of one job. The Builder's boxed fields stay
 * null until set, and build refuses to run while any of them is missing.
 */
package app.jobconfig;

import java.util.Set;

/** The period, maximum delay and flags of one priority's job (datatransport AutoValue_SchedulerConfig_ConfigValue). */
public final class JobInfoImpl extends SchedulerConfig.JobInfo {
    public final long periodMillis;
    public final long maxDelayMillis;
    public final Set<SchedulerConfig.Flag> flags;

    JobInfoImpl(long periodMillis, long maxDelayMillis, Set<SchedulerConfig.Flag> flags) {
        this.periodMillis = periodMillis;
        this.maxDelayMillis = maxDelayMillis;
        this.flags = flags;
    }

    public static final class Builder extends SchedulerConfig.JobInfo.Builder {
        public Long periodMillis;
        public Long maxDelayMillis;
        public Set flags;

        @Override
        public Builder setPeriodMillis(long periodMillis) {
            this.periodMillis = periodMillis;
            return this;
        }

        @Override
        public Builder applyDefaults() {
            // Only the maximum delay is defaulted: 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
            // The period must still be set.
            this.maxDelayMillis = 86_400_000L;
            return this;
        }

        @Override
        public JobInfoImpl build() {
            // newBuilder seeds flags with an empty set. A Builder created directly must assign
            // flags itself.
            if (periodMillis == null || maxDelayMillis == null || flags == null) {
                throw new IllegalStateException("Missing required properties");
            }
            return new JobInfoImpl(periodMillis, maxDelayMillis, flags);
        }
    }
}
