/*
 * A job service that only logs the job id when a scheduled job starts or stops; it does no work of
 * its own.
 */
package com.netease.nimlib.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.netease.nimlib.log.Logger;

/**
 * Job调度服务
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NIMJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i("JobCore", "onStartJob " + params.getJobId());
        // Returning false tells the system the job is already finished, so no background work
        // continues after this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.i("JobCore", "onStopJob " + params.getJobId());
        // Returning false asks the system not to reschedule the stopped job.
        return false;
    }
}
