/*
 * Shared helper for app updates: updateAPK builds a download URL from ServerConstant and string
 * resources and offers it to any app that handles ACTION_VIEW through a chooser. The class also
 * holds a DownloadManager completion receiver. When the broadcast's id equals downloadReference,
 * it checks that download's status and, on success, hands the local file to promptInstall, which
 * ends the activity's task affinity and then opens the package installer.
 */
package com.cymevia.securecomm.ui2.view.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ServerConstant;

public class UpdateApkUtil {

    private static UpdateApkUtil instance;
    private Activity context;
    private DownloadManager downloadManager;
    private long downloadReference;
    private ProgressDialog progressDialog;
    private boolean updatingAPK = false;


    /**
     * Creates the shared instance on the first call, with no locking; later calls return that same
     * object.
     */
    public static UpdateApkUtil getInstance() {
        if (instance == null) {
            instance = new UpdateApkUtil();
        }

        return instance;
    }



    public boolean isUpdatingAPK() {
        return updatingAPK;
    }

    public void updateAPK(Activity context,String version){
        // The URL is the official web domain built from the download_link resource, followed by
        // the update_path resource.
        String linkurl = ServerConstant.getOfficialWebDomain(context.getString(R.string.download_link));

        String APKUrl= linkurl+context.getString(R.string.update_path);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APKUrl));

        // Title for the list picker menu
        String title = "Download APK";

        // Wrap the view intent in a chooser
        Intent chooser = Intent.createChooser(intent, title);

        // Attempt to start an activity that can handle the Intent
        if (chooser.resolveActivity(context.getPackageManager()) != null) {
            // This line runs only when some app resolves the chooser, so startActivity cannot
            // throw ActivityNotFoundException; otherwise nothing happens.
            context.startActivity(chooser);
        }
    }

    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            System.out.println("intent:"+intent);
            //Fetching the download id received with the broadcast
            long id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadReference == id) {
                // Unregistering on the first matching broadcast means the receiver handles a
                // single completion.
                ctxt.unregisterReceiver(onComplete);
                downloadManager = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadReference);
                // The query is filtered to this id; if moveToFirst finds no row, nothing further
                // happens.
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));


                    //If download was success then proceed for prompt install
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {

                        //Start intent for opening file for install
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        promptInstall(Uri.parse("file://"+uriString));
                    }
                }
            }
        }

    };

    private void promptInstall(Uri uri) {

        Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, because finishAffinity on the next line
        // closes this activity and those below it with the same affinity before the launch.
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.finishAffinity();

        context.startActivity(promptInstall);

    }



}
