/*
 * Shows a reminder notification built from the work request's input Data; the REMINDER_ keys name
 * the fields the enqueuer sets. When the sender is the marketing account, a game reminder is shown
 * with no database lookup. Otherwise the reminder must still exist in that account's database: if
 * it does, its time is updated and a message notification is shown; if not, nothing is shown.
 * Success is returned in every case.
 */
package com.cymevia.securecomm.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.NotifyUtil;

public class RemindWorker extends Worker {
    public final static String REMINDER_SENDER = "sender";
    public final static String REMINDER_ACCOUNT = "account";
    public final static String REMINDER_TEXT = "text";
    public final static String REMINDER_REMIND_ID = "id";
    public final static String REMINDER_MESSAGE_ID = "msgId";
    public final static String REMINDER_TITLE = "title";

    public final static String REMIND_MARKETING_ACCOUNT = "marketingService";

    public RemindWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String account = getInputData().getString(REMINDER_ACCOUNT);
        String sender = getInputData().getString(REMINDER_SENDER);
        String text = getInputData().getString(REMINDER_TEXT);
        String title = getInputData().getString(REMINDER_TITLE);
        // A missing message id defaults to -1 and is passed through to the notification unchanged.
        long messageId = getInputData().getLong(REMINDER_MESSAGE_ID, -1L);

        // REMINDER_SENDER must be set: getString returns null for a missing key, and equals is
        // called on it here.
        if (sender.equals(REMIND_MARKETING_ACCOUNT)) {
            NotifyUtil.showGameRemindMessageNotify(getApplicationContext(), text, title,  account);
        } else {
            long remindId = getInputData().getLong(REMINDER_REMIND_ID, -1L);
            // A null result means the reminder no longer exists, so neither the time update nor
            // the notification happens.
            if (SecureCommDBManager.getInstance(account).getReminderMessageById(remindId) != null) {
                SecureCommDBManager.getInstance(account).updateReminderMessageTime(remindId);
                NotifyUtil.showRemindMessageNotify(getApplicationContext(), text, sender, title, messageId, account);
            }
        }

        return Result.success();
    }
}
