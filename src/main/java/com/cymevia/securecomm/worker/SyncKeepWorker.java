package com.cymevia.securecomm.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Syncs one account's Keep (safe box) with the Keep server: local entries not yet uploaded go up,
 * and entries the server holds beyond the last known keep id come down. The account travels in
 * the input data; each request is tagged with it so switching accounts can cancel it.
 */
public class SyncKeepWorker extends Worker {
    private static final String TAG = "SyncKeepWorker";
    private static final String KEY_ACCOUNT = "account";

    public SyncKeepWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String account = getInputData().getString(KEY_ACCOUNT);
        // An account that was logged out meanwhile has no token left; there is nothing to sync.
        if (account == null || account.isEmpty() || PreferenceUtil.getInstance().getToken(account).isEmpty()) {
            return Result.success();
        }
        Log.d(TAG, "sync keep: " + account);
        SyncKeepModel syncKeepModel = SyncKeepModel.getInstance(account);
        syncKeepModel.uploadSyncToKeepServer();
        syncKeepModel.downloadSyncFromKeepServer();
        return Result.success();
    }

    /**
     * Schedules a sync of the main account after delaySeconds, once a network is available. The
     * request scheduled last is cancelled first, so at most one sync waits at a time.
     */
    public static void scheduleSyncKeepWork(int delaySeconds) {
        String account = PreferenceUtil.getInstance().getMainAccount();
        if (account == null || account.isEmpty()) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(SecureCommApplication.getInstance());

        String workerID = PreferenceUtil.getInstance().getSyncKeepWorkerId();
        if (!workerID.isEmpty()) {
            workManager.cancelWorkById(UUID.fromString(workerID));
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest syncKeepWork = new OneTimeWorkRequest.Builder(SyncKeepWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putString(KEY_ACCOUNT, account).build())
                .addTag(TAG)
                .addTag(account)
                .build();

        // The id is saved before enqueuing so the next call can find and cancel this request.
        PreferenceUtil.getInstance().setSyncKeepWorkerId(syncKeepWork.getId().toString());
        workManager.enqueue(syncKeepWork);
    }

    /**
     * Cancels every pending Keep sync of the given account, for example when the user switches
     * away from it.
     */
    public static void stopSyncKeepWork(String account) {
        if (account == null || account.isEmpty()) {
            return;
        }
        WorkManager.getInstance(SecureCommApplication.getInstance()).cancelAllWorkByTag(account);
        PreferenceUtil.getInstance().setSyncKeepWorkerId("");
    }
}
