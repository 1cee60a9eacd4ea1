package com.cymevia.securecomm.message;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class ResendMessageService extends IntentService {

    private static String TAG = ResendMessageService.class.getName();

    private String account;
    private SendMessageManager sendMessageManager;

    public ResendMessageService() {
        super(TAG);
        // The account is fixed when the service is created, from the main account at that time.
        this.account = PreferenceUtil.getInstance().getMainAccount();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        sendMessageManager = SendMessageManager.getInstance(account);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent");
        if (intent == null) {
            return;
        }

        try {
            // Waits the current backoff before sending anything.
            Thread.sleep(ResendMessageManager.getWaitTime());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (ResendMessageManager.ACTION_RESEND_MESSAGE.equals(intent.getAction())) {
            // Loops until the list is empty, so it relies on sendTextMessage taking sent messages
            // off the list; 23 queued go as 10, 10, 3.
            while (ResendMessageManager.getResendList().size() > 0) {
                // send at most 10 messages per batch
                int length = ResendMessageManager.getResendList().size() <= 10 ? ResendMessageManager.getResendList().size() : 10;
                Log.d(TAG, "onHandleIntent waitKeyMessage:" + ResendMessageManager.getResendList());
                Log.d(TAG, "onHandleIntent length:" + length);
                sendMessageManager.sendTextMessage(length, ResendMessageManager.getResendList());
            }
        }
        // Reached for any action, but not for a null intent, which returns first and leaves
        // isServiceFinish false. Done under the list's lock, which addToResendList holds while it
        // adds and reads the flag: a message added after the loop's last look saw the run still
        // going and started none, so the run is started again for it.
        synchronized (ResendMessageManager.getResendList()) {
            ResendMessageManager.finishResend();
            if (ResendMessageManager.getResendList().size() > 0) {
                try {
                    startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
