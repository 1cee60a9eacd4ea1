package com.cymevia.securecomm.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.Log;

/**
 * Short job started on every push. While it runs, the system keeps the process alive, so the
 * message fetch that the push triggers can finish even when the app was in the background.
 */
public class KeepAliveJob extends Worker {
    private static final String TAG = "KeepAliveJob";
    private static final String UNIQUE_WORK_NAME = "KeepAliveJob";
    /**
     * How long one run holds the process, in milliseconds.
     */
    private static final long KEEP_ALIVE_MILLIS = 30 * 1000L;
    private static final long CHECK_INTERVAL_MILLIS = 1000L;

    public KeepAliveJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        long endTime = System.currentTimeMillis() + KEEP_ALIVE_MILLIS;
        // The wait ends early when the system stops the work.
        while (!isStopped() && System.currentTimeMillis() < endTime) {
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Log.d(TAG, "interrupted");
                break;
            }
        }
        return Result.success();
    }

    /**
     * Starts the job unless one is already queued or running; pushes arriving close together
     * share one run.
     */
    public static void startJob() {
        OneTimeWorkRequest keepAliveWork = new OneTimeWorkRequest.Builder(KeepAliveJob.class)
                .addTag(TAG)
                .build();
        WorkManager.getInstance(SecureCommApplication.getInstance())
                .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, keepAliveWork);
    }
}
