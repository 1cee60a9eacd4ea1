/*
 * Lazily created singleton that fetches the current Firebase instance ID token on request. It
 * stores the token and registers it for all accounts, just as FcmMessagingService.onNewToken does.
 * The result arrives later in the completion listener, not when checkPush returns.
 */
package com.cymevia.securecomm.gcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class PushUtils {
    private static String TAG = PushUtils.class.getSimpleName();
    private static PushUtils instance;
    private Context mContext;

    public PushUtils() {
        mContext = SecureCommApplication.getContext();
    }

    public static PushUtils getInstance() {
        if (instance == null) {
            instance = new PushUtils();
        }
        return instance;
    }

    public void checkPush() {
        checkFCMRegistration();
    }

    private void checkFCMRegistration() {
        Log.i(TAG, "checkFCMRegistration");
        // Sets up the default Firebase app from the application context before its instance ID is
        // requested.
        FirebaseApp.initializeApp(mContext);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            // On failure, only a warning is logged and the stored token stays unchanged.
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed" + task.getException());
                return;
            }

            // Get new Instance ID token
            String token = task.getResult().getToken();

            PreferenceUtil.getInstance().setFcmToken(token);
            DispatchPushMessageModel.getInstance().updateAllAccountsFcmRegId(token, true);
        });
    }
}
