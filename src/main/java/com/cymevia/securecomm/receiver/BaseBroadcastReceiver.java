/*
 * Reacts to the ACTION_SAFEBOX_CONFIRM_KEY_FLOW broadcast by asking the server for the main
 * account's safebox key, but only while a resumed MainActivity is in front. When the check
 * succeeds, it builds an intent for HandlePasswordActivity in CheckSafeBoxPassword mode. It shows
 * an alert whose OK button launches that intent only if HandlePasswordActivity is not already in
 * front and the account's preference still allows the prompt. Once shown, both the persisted
 * preference and a GlobalData flag are cleared, so the prompt does not appear again until
 * something sets them back.
 */
package com.cymevia.securecomm.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.HandlePasswordActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

public class BaseBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BaseBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action stops here, since a switch on a null String throws
        // NullPointerException.
        if (intent == null){
            return;
        }
        if(intent.getAction() == null){
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "ACTION_SAFEBOX_CONFIRM_KEY_FLOW":
                // The activity is captured when the broadcast arrives, and later hosts the alert
                // dialog.
                Activity activity = SecureCommApplication.getInstance().getCurrentActivity();

                // instanceof runs first, so the AppCompatActivity cast only sees a MainActivity; a
                // null current activity fails instanceof and skips the whole flow.
                if ( activity instanceof MainActivity && Tools.isActivityResumed((AppCompatActivity) activity)) {
                    getSafeBoxKeyFromServer(activity);
                }
                break;
        }
    }

    private void getSafeBoxKeyFromServer(Activity _activity) {
        String currentUserAccount = PreferenceUtil.getInstance().getMainAccount();
        SyncKeepModel.EventListener eventListener = new SyncKeepModel.EventListener() {
            @Override
            public void onCheckServerSafeBoxKeySuccess(String encryptKey,  String passwordHash, long encryptKeyHashId, long signature) {
                goHandlePasswordActivity(_activity, encryptKey, passwordHash, encryptKeyHashId, ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword);
            }

            // A failed check is dropped: no dialog is shown and nothing is retried.
            @Override
            public void onCheckServerSafeBoxKeyFail() {

            }
        };
        SyncKeepModel.getInstance(currentUserAccount).checkServerSafeBoxKey(eventListener);
    }

    /**
     * _activity serves as both the intent's context and the dialog's host; nothing is shown if
     * HandlePasswordActivity is in front or the account's show-once preference is false.
     */
    public void goHandlePasswordActivity(Activity _activity, String encryptKey, String passwordHash, long encryptKeyHashId , ConstantUtil.HandlePasswordMode handlePasswordMode){
        Intent intent = new Intent(_activity, HandlePasswordActivity.class);
        intent.putExtra("PARAM_ENCRYPT_KEY", encryptKey);
        intent.putExtra("PARAM_PASSWORD_HASH", passwordHash);
        intent.putExtra("PARAM_ENCRYPT_KEY_HASH_ID", encryptKeyHashId);
        intent.putExtra("PARAM_MODE", handlePasswordMode);

        // The current activity is re-read rather than trusting _activity, so the check reflects
        // whichever screen is in front when the result is handled.
        Activity currentActivity = SecureCommApplication.getInstance().getCurrentActivity();
        if(!(currentActivity instanceof HandlePasswordActivity)){
            String message = SecureCommApplication.getContext().getString(R.string.safebox_sync_password_fail_alert);
            String currentAccount = PreferenceUtil.getInstance().getMainAccount();
            boolean isNeedShowSafeBoxConfirmPasswordDialog = PreferenceUtil.getInstance().isNeedShowSafeBoxConfirmPasswordDialog(currentAccount);
            if (isNeedShowSafeBoxConfirmPasswordDialog){
                //showing alert dialog
                showAlertDialog(_activity,"",message,intent);

                //after show alert dialog, set false not show any more
                PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(currentAccount, false);
            }
        }
    }

    private void showAlertDialog(Activity activity, String title, String message, Intent intent) {
        String currentAccount = PreferenceUtil.getInstance().getMainAccount();
        // Clears the in-memory GlobalData flag; the persisted preference is cleared separately by
        // the caller after this returns.
        GlobalData.getInstance(currentAccount).setNeedShowSafeBoxConfirmPasswordDialog(false);
        // Cancel has no listener and the dialog is cancelable, so dismissing it leaves both flags
        // cleared without opening the password screen.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> {
                    // Request code 48 is what this activity receives in onActivityResult when
                    // HandlePasswordActivity returns.
                    activity.startActivityForResult(intent, 48);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .setCancelable(true)
                .show();

        // set the alert dialog text color
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(activity, R.attr.color_text_highlight));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(activity, R.attr.color_text_highlight));
    }
}
