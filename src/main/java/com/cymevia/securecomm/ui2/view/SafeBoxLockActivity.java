/*
 * Offers two actions for the Keep backup password. Set asks SyncKeepModel whether the server
 * already holds a backup key and opens the password screen in create or change mode. Reset first
 * asks for confirmation, then asks SyncKeepModel to turn the backup off, and opens the password
 * screen in reset mode only if that succeeds. Each call shows a progress dialog that its callbacks
 * hide, and the screen work inside the callbacks goes through runOnUiThread. When either password
 * screen returns RESULT_OK, the Keep list is told to refresh.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.worker.SyncKeepModel;

/**
 * Keep (safe box) settings: set or change the Keep backup password, and reset it, which turns the
 * cloud backup off on the server before a new password is set.
 */
public class SafeBoxLockActivity extends BaseActivity {
    private static final String TAG = SafeBoxLockActivity.class.getSimpleName();

    /**
     * Told by SyncKeepModel.turnOffKeepBackup whether the server turned the backup off.
     */
    public interface TurnOffKeepEventListener {
        void onTurnOffKeepSuccess();

        void onTurnOffKeepFail();
    }

    Toolbar toolbar;
    View setPasswordFrame;
    View resetPasswordFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_box_lock);

        toolbar = findViewById(R.id.toolbar);
        setPasswordFrame = findViewById(R.id.setPasswordFrame);
        resetPasswordFrame = findViewById(R.id.resetPasswordFrame);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.safebox_title);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setPasswordFrame.setOnClickListener(v -> checkServerKeyAndSetPassword());
        resetPasswordFrame.setOnClickListener(v -> showConfirmResetDialog());
    }

    /**
     * A backup key on the server means a password exists and is changed; otherwise a new one is
     * created.
     */
    private void checkServerKeyAndSetPassword() {
        showProgressDialog();
        // The anonymous listener holds this activity until SyncKeepModel answers for this account.
        SyncKeepModel.getInstance(account).checkServerSafeBoxKey(new SyncKeepModel.EventListener() {
            @Override
            public void onCheckServerSafeBoxKeySuccess(String keepBackupKey, String password, long hashId, long lastCreateTime) {
                hideProgressDialog();
                runOnUiThread(() -> {
                    Intent intent = new Intent(SafeBoxLockActivity.this, HandlePasswordActivity.class);
                    // A hash id of 0 means the server has no key, so create mode is opened with no
                    // extras. Any other id passes the server's key, password and hash id to the
                    // change screen.
                    if (hashId == 0) {
                        intent.putExtra(HandlePasswordActivity.PARAM_MODE, ConstantUtil.HandlePasswordMode.CreateNewSafeBoxPassword);
                    } else {
                        intent.putExtra(HandlePasswordActivity.PARAM_MODE, ConstantUtil.HandlePasswordMode.ChangeSafeBoxPassword);
                        intent.putExtra(HandlePasswordActivity.PARAM_ENCRYPT_KEY, keepBackupKey);
                        intent.putExtra(HandlePasswordActivity.PARAM_PASSWORD_HASH, password);
                        intent.putExtra(HandlePasswordActivity.PARAM_ENCRYPT_KEY_HASH_ID, hashId);
                    }
                    // Request code 48 marks the set or change flow in onActivityResult.
                    goActivityForResult(intent, 48);
                });
            }

            @Override
            public void onCheckServerSafeBoxKeyFail() {
                hideProgressDialog();
                showErrorToast();
            }
        });
    }

    private void showConfirmResetDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.safebox_reset_description)
                .setPositiveButton(R.string.safebox_reset_button, (dialog, which) -> {
                    showProgressDialog();
                    // Passes the single listener field below instead of making a new listener on
                    // each tap.
                    SyncKeepModel.getInstance(account).turnOffKeepBackup(turnOffKeepEventListener);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * A final field, so one listener instance serves every reset attempt.
     */
    private final TurnOffKeepEventListener turnOffKeepEventListener = new TurnOffKeepEventListener() {
        @Override
        public void onTurnOffKeepSuccess() {
            hideProgressDialog();
            runOnUiThread(() -> {
                Intent intent = new Intent(SafeBoxLockActivity.this, HandlePasswordActivity.class);
                intent.putExtra(HandlePasswordActivity.PARAM_MODE, ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword);
                // Request code 50 marks the reset flow; onActivityResult handles it the same way
                // as 48.
                goActivityForResult(intent, 50);
            });
        }

        @Override
        public void onTurnOffKeepFail() {
            hideProgressDialog();
            showErrorToast();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled password screen returns another result code and triggers no refresh.
        if ((requestCode == 48 || requestCode == 50) && resultCode == RESULT_OK) {
            // The Keep list reloads with the new key.
            sendRefreshSafeBoxMessage();
        }
    }
}
