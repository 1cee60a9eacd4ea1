/*
 * Lazily created singleton that shows the app's alert dialogs, each only when Tools reports the
 * given activity as resumed; otherwise the call does nothing. Warning and error dialogs go through
 * FunctionViewUtil.showOneOptionDialog and finish the activity when OK is pressed. The two update
 * dialogs are built here and stored in mDialog so that dismissDialog can close the most recent
 * one. The store page is opened through goGooglePlay.
 */
package com.cymevia.securecomm.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class DialogUtil {

    /**
     * Holds only the last dialog from showUpdateDialog or showForceUpdateDialog; the other dialogs
     * are not tracked, so dismissDialog cannot close them.
     */
    private Dialog mDialog;
    private static DialogUtil instance = null;
    private ProgressDialog progressDialog;

    /**
     * Creates the instance on first call; the check and the assignment are not synchronized.
     */
    public static DialogUtil getInstance() {
        if (instance == null) {
            instance = new DialogUtil();
        }
        return instance;
    }

    /**
     * Shows the check-email notice with no title; OK finishes the activity using the push-right
     * transition.
     */
    public void showCheckEmail(AppCompatActivity activity) {
        if (isActivityResumed(activity)) {
            FunctionViewUtil.getInstance().
                    showOneOptionDialog
                            (activity, null, activity.getString(R.string.info_check_email), activity.getString(R.string.btn_ok), (dialog, which) -> {
                                activity.finish();
                                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            });
        }
    }

    /**
     * Cannot be cancelled by back or outside touch. Upgrade opens the store page and finishes the
     * activity, while Later only dismisses the dialog and leaves the activity open.
     */
    public void showUpdateDialog(AppCompatActivity activity, String downloadUrl) {
        if (isActivityResumed(activity)) {
            mDialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.title_update))
                    .setMessage(activity.getString(R.string.info_update))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.btn_upgrade), (dialog, whichButton) -> {
                        goGooglePlay(activity);
                        activity.finish();
                    })
                    .setNegativeButton(
                            activity.getString(R.string.btn_later),
                            (dialog, id) -> {
                                dialog.dismiss();
                            }).show();
        }
    }

    public void showUpdateOsDialog(AppCompatActivity activity) {
        if (isActivityResumed(activity)) {
            FunctionViewUtil.getInstance().
                    showOneOptionDialog(activity, activity.getString(R.string.title_warning), activity.getString(R.string.info_os), activity.getString(R.string.btn_ok), (dialog, which) -> activity.finish());
        }
    }

    public void showRegisterGCMFailDialog(AppCompatActivity activity) {
        if (isActivityResumed(activity)) {
            FunctionViewUtil.getInstance().
                    showOneOptionDialog(activity, activity.getString(R.string.title_warning), activity.getString(R.string.info_gcm_error), activity.getString(R.string.btn_ok), (dialog, which) -> activity.finish());
        }
    }

    public void showUnKnownErrorDialog(AppCompatActivity activity) {
        if (isActivityResumed(activity)) {
            FunctionViewUtil.getInstance().
                    showOneOptionDialog(activity, activity.getString(R.string.title_warning), activity.getString(R.string.info_service_error), activity.getString(R.string.btn_ok), (dialog, which) -> activity.finish());

        }
    }

    /**
     * There is no negative button and cancelling is disabled, so the only way out is Upgrade,
     * which opens the store page and finishes the activity.
     */
    public void showForceUpdateDialog(AppCompatActivity activity, String downloadUrl) {
        if (isActivityResumed(activity)) {
            mDialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.title_update))
                    .setMessage(activity.getString(R.string.info_update))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.btn_upgrade), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goGooglePlay(activity);
                            activity.finish();
                        }
                    })
                    .show();
        }
    }

    public void goGooglePlay(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The store link is built from the fixed package id with an English page parameter, and
        // ACTION_VIEW hands it to whatever app handles the URL.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?" + "hl=en" + "&id=" + "com.cymevia.securecomm"));
        activity.startActivity(intent);
    }

    /**
     * Synchronized and guarded, so it does nothing when no update dialog was created or the stored
     * one is already closed.
     */
    public synchronized void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    private boolean isActivityResumed(AppCompatActivity activity) {
        return Tools.isActivityResumed(activity);
    }

    /**
     * Uses the dialog style resolved from the customDialogStyleMoreWidth theme attribute and an
     * empty title. The OK button has no listener and simply closes the dialog, and the dialog is
     * not stored in mDialog.
     */
    public void showFriendTooMuchWarringDialog(AppCompatActivity activity) {
        if (isActivityResumed(activity)) {
            new AlertDialog.Builder(activity, Tools.getResourceId(activity, R.attr.customDialogStyleMoreWidth))
                    .setTitle("")
                    .setMessage(activity.getString(R.string.friend_too_much_warring))
                    .setPositiveButton(activity.getString(R.string.btn_ok), null).show();
        }
    }

}
