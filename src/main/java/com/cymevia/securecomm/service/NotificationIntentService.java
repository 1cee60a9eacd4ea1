/*
 * Turns taps on call notification actions into work on the main thread. ACTION_LAUNCH_CALL and
 * ACTION_ACCEPT_CALL both set the global call-notification click flag and open RtcCallActivity in
 * a new task with the room and account taken from the intent; they differ only in the accecptCall
 * extra. ACTION_DENY_CALL sends a local ACTION_DENY_CALL broadcast instead. Each of the three
 * branches then asks the system to close the notification shade.
 */
package com.cymevia.securecomm.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.model.RoomBean;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;

public class NotificationIntentService extends IntentService {
    private static final String TAG = "NotificationIntentService";
    /**
     * These are set inside posted runnables; when an intent lacks an extra, the value left by an
     * earlier intent stays and is passed on again.
     */
    private RoomBean mRoomBean;
    private String mCallee;


    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // The action string picks the branch, and any action not listed here does nothing.
        switch (action) {
            case "ACTION_LAUNCH_CALL":
                GlobalData.setIsClickCallForegroundNotify(true);
                // Posting to the main looper makes the activity start run after onHandleIntent
                // returns, not on the IntentService worker thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (intent.hasExtra("roomBean"))
                        mRoomBean = intent.getParcelableExtra("roomBean");
                    if (intent.hasExtra("paramMyAccount"))
                        mCallee = intent.getStringExtra("paramMyAccount");
                    Bundle bundle = new Bundle();
                    // The room is passed twice: inside fcmBundle under paramRtcCallRoomData and
                    // directly as roomBean.
                    bundle.putParcelable("paramRtcCallRoomData", mRoomBean);
                    Intent intentTmp = new Intent(NotificationIntentService.this, RtcCallActivity.class);
                    intentTmp.putExtra("fcmBundle", bundle);
                    intentTmp.putExtra("paramIsCallOut", false);
                    intentTmp.putExtra("paramMyAccount", mCallee);
                    intentTmp.putExtra("roomBean", mRoomBean);
                    // This flag is the only difference from the accept branch, which sets it to
                    // true.
                    intentTmp.putExtra("accecptCall", false);
                    // NEW_TASK is required because startActivity is called from a service context,
                    // not from an activity.
                    intentTmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentTmp);
                    collapseNotificationBar();
                });
                break;
            case "ACTION_ACCEPT_CALL":
                GlobalData.setIsClickCallForegroundNotify(true);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (intent.hasExtra("roomBean"))
                        mRoomBean = intent.getParcelableExtra("roomBean");
                    if (intent.hasExtra("paramMyAccount"))
                        mCallee = intent.getStringExtra("paramMyAccount");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("paramRtcCallRoomData", mRoomBean);
                    Intent intentTmp = new Intent(NotificationIntentService.this, RtcCallActivity.class);
                    intentTmp.putExtra("fcmBundle", bundle);
                    intentTmp.putExtra("paramIsCallOut", false);
                    intentTmp.putExtra("paramMyAccount", mCallee);
                    intentTmp.putExtra("roomBean", mRoomBean);
                    intentTmp.putExtra("accecptCall", true);
                    intentTmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentTmp);
                    collapseNotificationBar();
                });
                break;
            case "ACTION_DENY_CALL":
                // No activity is opened here and the click flag is not set; receivers registered
                // with LocalBroadcastManager for ACTION_DENY_CALL act on the broadcast.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Intent intentTmp = new Intent("ACTION_DENY_CALL");
                    LocalBroadcastManager.getInstance(SecureCommApplication.getInstance()).sendBroadcast(intentTmp);
                    collapseNotificationBar();
                });
                break;
        }
    }

    /**
     * Sends the system broadcast that asks open system dialogs, including the notification shade,
     * to close.
     */
    private void collapseNotificationBar() {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        SecureCommApplication.getInstance().sendBroadcast(it);
    }
}
