/*
 * Restores a local database backup stored on Google Drive, using a password the user enters. On
 * the first Continue, the Drive file is downloaded into an app-private file and then restored.
 * Restoring unzips that file with the password into the database directory and asks
 * BackupDBManager to restore with the Drive modify time. Wrong passwords are counted in
 * preferences per account and Drive file id. From ten wrong passwords on, confirming the error
 * dialog deletes the local copy and the Drive file and finishes with result 1. A successful
 * restore finishes with RESULT_OK and resets the count.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.drive.DriveServiceHelper;
import com.cymevia.securecomm.api.drive.GoogleDriveFileHolder;
import com.cymevia.securecomm.db.BackupDBManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.Collections;

import net.lingala.zip4j.exception.ZipException;

public class RestorePasswordActivity extends BaseActivity {
    private static String TAG = RestorePasswordActivity.class.getName();
    private static final String WRONG_PASSWORD_KEY = "Wrong Password";
    /**
     * The debug flag picks the Drive file scope; otherwise the app-data-folder scope is used.
     */
    public static String SCOPE=ConstantUtil.ENABLE_GOOGLE_DRIVE_DEBUG_MODE ? DriveScopes.DRIVE_FILE : DriveScopes.DRIVE_APPDATA;
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Shared by the download, restore and delete tasks: it hides progress, shows an error toast
     * and logs.
     */
    private OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            hideProgressDialog();
            showErrorToast();
            Log.e(TAG, e.toString());
        }
    };

    Toolbar toolbar;
    TextView editTextPasswordHint;
    EditText editTextPassword;

    /**
     * Loaded from preferences, so wrong attempts add up across launches of this screen.
     */
    private int errorCount;

    private long modifyTime;

    private String driveDataId;
    private String driveDataName;
    private boolean hasDownloadDriveData;
    private File driveData;

    private BackupDBManager mBackupDBManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_backup_password);
        changeFontSize = false;

        mBackupDBManager = BackupDBManager.getInstance(account);
        driveDataName = ConstantUtil.getDriveDataName(account);
        // A path in the app-private files directory. It is both the download target and the zip
        // that is extracted.
        driveData = getFileStreamPath(driveDataName);

        if (getIntent().getExtras() != null) {
            driveDataId = getIntent().getExtras().getString("PARAM_DRIVE_DATA_ID");
            modifyTime = getIntent().getExtras().getLong("PARAM_DRIVE_DATA_MODIFY_TIME");
        }

        // Keyed by account and Drive file id, so each backup file has its own count.
        errorCount = PreferenceUtil.getInstance().getWrongPasswordCount(account, driveDataId);

        // A Google account must already be signed in. initDriveServiceHelper reads its account
        // without a null check.
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        initDriveServiceHelper(googleSignInAccount);
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        editTextPasswordHint = findViewById(R.id.editTextPasswordHint);
        editTextPassword = findViewById(R.id.editTextPassword);
        findViewById(R.id.btnContinue).setOnClickListener(onClickListener);

        editTextPassword.requestFocus();
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnContinue:
                    // After a successful download, later taps retry only the unzip and restore,
                    // reusing the local file.
                    if (hasDownloadDriveData) {
                        restoreData();
                    } else {
                        downloadData();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void restoreData() {
        // Progress may already be showing from downloadData, which calls this method after the
        // download succeeds.
        if (!isNonCancelableProgressShowing()) showNonCancelableProgress();
        OnSuccessListener restoreSuccessListener = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void s) {
                // On success: return RESULT_OK, delete the downloaded zip and reset the
                // wrong-password count.
                setResult(Activity.RESULT_OK);
                finishWithAnimate();
                if (driveData.exists()) {
                    driveData.delete();
                }
                PreferenceUtil.getInstance().setWrongPasswordCount(account, driveDataId, 0);
            }
        };

        File dbFile = mBackupDBManager.getDbFile();
        String password = editTextPassword.getText().toString();
        try {
            // Extracts into the parent directory of the database file. A wrong password is
            // recognised only by the ZipException message containing WRONG_PASSWORD_KEY.
            ZipUtil.extractZipFile(driveData.getAbsolutePath(),
                    dbFile.getParentFile().getAbsolutePath(), password);
            mBackupDBManager.restoreLocalDb(modifyTime)
                    .addOnSuccessListener(this, restoreSuccessListener)
                    .addOnFailureListener(this, failureListener);
        } catch (ZipException e) {
            // The count rises before the dialog is shown. For example, a count of 9 becomes 10,
            // and pressing OK then deletes the backup.
            if (e.getMessage().contains(WRONG_PASSWORD_KEY)) {
                errorCount++;
                PreferenceUtil.getInstance().setWrongPasswordCount(account, driveDataId, errorCount);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                        Tools.getResourceId(this, R.attr.customDialogStyleLessWidth));
                dialogBuilder.setTitle(R.string.item_incorrect_password);

                dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    if (errorCount >= 10) {
                        deleteData();
                    }
                });
                AlertDialog alert = dialogBuilder.show();
                // The dialog window is fixed at 600 by 400 pixels.
                alert.getWindow().setLayout(600, 400);
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                showErrorToast();
                Log.e(TAG, e.getMessage());
            }
            hideProgressDialog();
        }
    }

    private void deleteData() {
        // The local copy is deleted first, then the Drive file by id. On success, the count is
        // reset, the id is cleared and result 1 is returned.
        File file = getFileStreamPath(driveDataName);
        if(file.exists()){
            file.delete();
        }
        OnSuccessListener deleteSuccessListener = new OnSuccessListener<GoogleDriveFileHolder>() {
            @Override
            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                PreferenceUtil.getInstance().setWrongPasswordCount(account, driveDataId, 0);
                driveDataId = null;
                setResult(1);
                finishWithAnimate();
            }
        };
        mDriveServiceHelper.deleteFolderFile(driveDataId)
                .addOnFailureListener(this, failureListener)
                .addOnSuccessListener(this, deleteSuccessListener);
    }

    private void downloadData() {
        showNonCancelableProgress();
        // Any stale local copy is removed before downloading again.
        File file = getFileStreamPath(driveDataName);
        if(file.exists()){
            file.delete();
        }
        OnSuccessListener downloadSuccessListener = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                hasDownloadDriveData = true;
                restoreData();
            }
        };
        // When the download succeeds, the flag is set and restoreData runs immediately.
        mDriveServiceHelper.downloadFile(file, driveDataId)
                .addOnSuccessListener(this, downloadSuccessListener)
                .addOnFailureListener(this, failureListener);
    }

    private void initDriveServiceHelper(GoogleSignInAccount googleSignInAccount) {
        // The credential uses the signed-in account with SCOPE. The Drive client is built against
        // ServerConstant.DRIVE_ROOT_URL.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton(SCOPE));
        credential.setSelectedAccount(googleSignInAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(getApplicationInfo().name)
                        .setRootUrl(ServerConstant.DRIVE_ROOT_URL)
                        .build();
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
    }
}
