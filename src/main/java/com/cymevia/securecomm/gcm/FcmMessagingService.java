/*
 * Receives Firebase Cloud Messaging callbacks and hands them to DispatchPushMessageModel. For a
 * data message, its "fcmData" entry is dispatched as JSON text, or "" when that entry is missing.
 * A notification payload is forwarded only when both title and body are non-empty, and a single
 * message can trigger both paths. A new token is saved to preferences and then sent for every
 * account, while the remaining callbacks only log.
 */
package com.cymevia.securecomm.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class FcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "FCM receive data msg:" + remoteMessage.getData());

            String pushDataJson = "";
            if (remoteMessage.getData().get("fcmData") != null) {
                pushDataJson = remoteMessage.getData().get("fcmData");
            }

            DispatchPushMessageModel.getInstance().dispatchMessage(pushDataJson, DispatchPushMessageModel.PUSH_TYPE_FCM);
        }

        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            Log.d(TAG, "FCM receive notification msg, title: " + title + ", body: " + body);
            if (title != null && body != null && !Tools.isNullOrEmpty(title) && !Tools.isNullOrEmpty(body)) {
                DispatchPushMessageModel.getInstance().handleNotificationTypeMsg(title, body);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        PreferenceUtil.getInstance().setFcmToken(token);
        // Registers the refreshed token for all accounts, the same step PushUtils performs after
        // it fetches the token.
        DispatchPushMessageModel.getInstance().updateAllAccountsFcmRegId(token, true);
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "Deleted Messages");
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "Message Sent: " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        Log.d(TAG, "Send Error: " + msgId + " Exception: " + e);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d(TAG, "onTaskRemoved");
    }
}
