/*
 * Pairs a clock with the per-priority job settings. Both are stored as given, and the map is kept
 * by reference.
 */
package app.jobconfig;

import app.priority.Priority;
import app.time.Clock;

import java.util.Map;

/** The scheduler settings for every priority (datatransport AutoValue_SchedulerConfig). */
public final class SchedulerConfigImpl extends SchedulerConfig {
    public final Clock clock;
    public final Map<Priority, JobInfo> values;

    public SchedulerConfigImpl(Clock clock, Map<Priority, JobInfo> values) {
        this.clock = clock;
        this.values = values;
    }
}
