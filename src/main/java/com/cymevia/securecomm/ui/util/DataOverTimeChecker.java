/*
 * Runs a background cleanup: on Tools.globalQueue it first asks MessagesController for the given
 * account to update its overtime messages, then sweeps file directories. The sweep covers the ""
 * account name plus every logged-in and non-logged-in account from PreferenceUtil, and for each
 * one it checks its download and temp directories against SyncTimeUtil's clock.
 */
package com.cymevia.securecomm.ui.util;

import android.content.Context;

import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;

public class DataOverTimeChecker {

    Context context;
    private String account;

    public DataOverTimeChecker(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    /**
     * The work is posted to the global queue, so this returns at once, and the message update
     * always finishes before any file is deleted.
     */
    public void CheckOvertTime() {
        Tools.globalQueue.postRunnable(() -> {
            MessagesController.getInstance(account).updateOverTimeAllMessageByGlobalId();
            checkDeleteOverTimeFiles();
        });
    }

    private void checkDeleteOverTimeFiles() {
        checkDeleteFiles("");
        for (String accountName : PreferenceUtil.getInstance().getAccountList()) {
            checkDeleteFiles(accountName);
        }
        for (String accountName : PreferenceUtil.getInstance().getNonLoginAccountList()) {
            checkDeleteFiles(accountName);
        }
    }

    private void checkDeleteFiles(String accountName) {
        // The directory name comes from ConstantUtil.getFilePath for this account; Context.getDir
        // creates the directory if it does not exist yet.
        File[] fileList = context.getDir(ConstantUtil.getFilePath(accountName, "download"), Context.MODE_PRIVATE).listFiles();
        for (File file : fileList) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Only marker entries ending in
            // "_folder" are acted on, and it is the path before the marker that gets deleted:
            // ".../abc_folder" removes ".../abc", while the marker itself is left in place.
            if (SyncTimeUtil.getTime() - file.lastModified() > 24 * 60 * 60 * 1000 && file.getName().endsWith("_folder")) {
                String temps;
                temps = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("_folder"));
                File tempFile = new File(temps);
                if (tempFile.exists())
                    tempFile.delete();
            }
        }
        fileList = context.getDir(ConstantUtil.getFilePath(accountName, "temp"), Context.MODE_PRIVATE).listFiles();
        for (File file : fileList) {
            // In the temp directory, any entry older than one day is deleted, whatever its name.
            if (SyncTimeUtil.getTime() - file.lastModified() > 24 * 60 * 60 * 1000)
                file.delete();
        }
    }

}
