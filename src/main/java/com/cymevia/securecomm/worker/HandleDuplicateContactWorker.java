/*
 * Removes duplicate contact rows for the main account. handleDuplicateContactWork is the entry
 * point: it acts only while a per-account preference flag is set, clears that flag, and enqueues
 * one network-constrained request. doWork then posts the scan to Tools.globalQueue and reports
 * success at once, without waiting for the scan to finish. The scan keeps the first contact seen
 * for each account name, collects the ids of later matching contacts that fail the checks, and
 * hands them to deleteDuplicate.
 */
package com.cymevia.securecomm.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HandleDuplicateContactWorker extends Worker {
    private static String TAG = "HandleDuplicateContactWorker";

    /**
     * Holds the first-seen contact for each account name, keyed by contact id; names are looked up
     * by value.
     */
    private HashMap<Long, String> contactHashMap = new HashMap<>();
    /**
     * Holds the ids to delete. Keying by id means a contact that fails several checks is still
     * recorded only once.
     */
    private HashMap<Long, String> needDeleteContactHashMap = new HashMap<>();

    public HandleDuplicateContactWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        HandleDuplicateContactWorker worker = this;
        // The scan runs on the queue's thread after doWork has already returned success, so
        // WorkManager treats the job as done even if the scan later fails.
        Tools.globalQueue.postRunnable(() -> {
            worker.startCheckDuplicateContact();
        });
        return Result.success();
    }

    private void startCheckDuplicateContact() {
        String account = PreferenceUtil.getInstance().getMainAccount();
        for (Contact contact : SecureCommDBManager.getInstance(account).getAllContactsBase()) {
            // Only a repeat of a name already seen is a deletion candidate, so the first
            // occurrence is never deleted. For example, with two contacts named "Bob", the second
            // fails the uppercase check and is deleted, while the first is kept.
            if (contactHashMap.containsValue(contact.getAccountName())) {
                // A repeat is deleted if any check fails: no chat room exists for the name, the
                // name is one character long, it contains a space, or it has an uppercase letter.
                if (SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName()) == null) {
                    needDeleteContactHashMap.put(contact.getId(), contact.getAccountName());
                }
                if (contact.getAccountName().length() == 1) {
                    needDeleteContactHashMap.put(contact.getId(), contact.getAccountName());
                }
                if (contact.getAccountName().contains(" ")) {
                    needDeleteContactHashMap.put(contact.getId(), contact.getAccountName());
                }
                if (checkHasUpperCaseString(contact.getAccountName())) {
                    needDeleteContactHashMap.put(contact.getId(), contact.getAccountName());
                }
            } else {
                // Only first occurrences are stored, so later repeats are always compared against
                // the first one.
                contactHashMap.put(contact.getId(), contact.getAccountName());
            }
        }
        deleteDuplicate(needDeleteContactHashMap);
    }

    /**
     * Returns true at the first uppercase character; an empty string returns false.
     */
    private static boolean checkHasUpperCaseString(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(str.charAt(i)))
                return true;
        }
        return false;
    }

    /**
     * Keys must be Long contact ids, or the cast below fails. Removing each entry through the
     * iterator leaves the passed map empty once deletion is done.
     */
    public static void deleteDuplicate(Map map) {
        String account = PreferenceUtil.getInstance().getMainAccount();
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            SecureCommDBManager.getInstance(account).deleteContactById((Long)entry.getKey());
            iter.remove();
        }
    }

    public static void handleDuplicateContactWork() {
        String account = PreferenceUtil.getInstance().getMainAccount();
        // The flag is checked and cleared before enqueueing, so repeated calls enqueue only one
        // request until the flag is set again.
        if (!PreferenceUtil.getInstance().getIsNeedHandleDuplicateContact(account))
            return;
        PreferenceUtil.getInstance().setIsNeedHandleDuplicateContact(false, account);
        WorkManager workManager = WorkManager.getInstance();
        // WorkManager holds the request until a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest handleDuplicateWork =
                new OneTimeWorkRequest.Builder(HandleDuplicateContactWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(0, TimeUnit.SECONDS)
                        .build();
        workManager.enqueue(handleDuplicateWork);
    }
}
