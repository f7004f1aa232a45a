// Stand-in for Google datatransport's JobInfoSchedulerService (its library is not on the class path): the JobService the app casts to and the static member it reads.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
    public static int n;
}
