/*
 * Polls for new messages across every stored account and then schedules itself to run again. Each
 * run checks the main account first, then each other account in the stored list. Scheduling chains
 * one-time requests: each run enqueues the next one 15 minutes out. The pending request's id is
 * kept in preferences, so scheduling again first cancels the previously stored request.
 */
package com.cymevia.securecomm.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CheckNewMessageWorker extends Worker {
    private final static String TAG = "CheckNewMessageWorker";

    public CheckNewMessageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SecureCommApplication secureCommApplication = (SecureCommApplication) getApplicationContext();

        String mainAccount = PreferenceUtil.getInstance().getMainAccount();

        HaveNewMessageHandler haveNewMessageHandler = HaveNewMessageHandler.getInstance(mainAccount);
        haveNewMessageHandler.checkHaveNewMessage();

        for (String account : PreferenceUtil.getInstance().getAccountList()) {
            // The main account was already checked above, so skipping it here keeps it from being
            // checked twice.
            if (account.equals(mainAccount))
                continue;
            HaveNewMessageHandler otherAccountNewMessageHandler = HaveNewMessageHandler.getInstance(account);
            otherAccountNewMessageHandler.checkHaveNewMessage();
        }
        // The request is one-time, so re-enqueuing from inside doWork keeps the polling chain
        // alive; without this call polling stops after a single run.
        ScheduleCheckNewMessage();

        return Result.success();
    }

    public static  void ScheduleCheckNewMessage() {
        String workerID = PreferenceUtil.getInstance().getWorkerId();
        // An empty stored id means no request has been saved yet, so there is nothing to cancel.
        if (!workerID.isEmpty()) {
            UUID uuid = UUID.fromString(workerID);
            WorkManager.getInstance().cancelWorkById(uuid);
        }

        WorkManager workManager = WorkManager.getInstance();

        OneTimeWorkRequest checkNewMessageWork =
                new OneTimeWorkRequest.Builder(CheckNewMessageWorker.class)
                        .setInitialDelay(15, TimeUnit.MINUTES)
                        .build();

        // The id is saved before enqueueing so that the next call can cancel this request.
        PreferenceUtil.getInstance().setWorkerId(checkNewMessageWork.getId().toString());
        workManager.enqueue(checkNewMessageWork);
   }
}
