/*
 * Lets the user connect a Google account and back up chat data to a single zip file on Google
 * Drive, showing that file's last backup time and size. Sign-in uses the Drive scope in SCOPE, and
 * the signed-in account is used to build a DriveServiceHelper, which then looks up the backup by
 * driveDataName. To back up, BackupDBManager writes a local archive under driveDataName, which is
 * uploaded; any earlier Drive file is then deleted and the local copy removed. The flags
 * hasSignIn, hasSetupPassword and hasGDriveData, plus driveDataId, hold the screen state that
 * refreshUI and refreshDriveDataUI render, and one failureListener handles every failed task.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.drive.DriveServiceHelper;
import com.cymevia.securecomm.api.drive.GoogleDriveFileHolder;
import com.cymevia.securecomm.db.BackupDBManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.Collections;

public class ChatBackupActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "com.cymevia.securecomm.ui2.view.ChatBackupActivity";

    /**
     * The same scope string is used to request sign-in, to check the permission in
     * checkGoogleAccount and to build the Drive credential, so all three always agree. The debug
     * flag switches from the app-data folder scope to per-file access.
     */
    public static String SCOPE              = ConstantUtil.ENABLE_GOOGLE_DRIVE_DEBUG_MODE
            ? "https://www.googleapis.com/auth/drive.file" : "https://www.googleapis.com/auth/drive.appdata";

    ViewGroup           frameBackup,
                        frameNoConnectedToGd,
                        frameBackupNow,
                        frameForgotPassword,
                        frameClearGoogleDrive,
                        frameRePickGoogleAccount;

    /**
     * driveDataId is the Drive id of the backup found by the last lookup, or null when none is
     * known. driveDataName is used both as the local archive file name and as the name searched
     * for on Drive.
     */
    private String            driveDataId,
                              driveDataName;
    private DriveServiceHelper    mDriveServiceHelper;
    private GoogleSignInClient    mGoogleSignInClient;
    Toolbar             toolbar;

    private BackupDBManager mBackupDBManager;
    TextView            textLastBackupDateTime,
                        textTotalSizeValue,
                        textPasswordStatus;

    /**
     * These flags drive refreshUI and the click guards: hasSignIn picks the connected or
     * not-connected frames, hasSetupPassword decides whether "Backup now" uploads at once, and
     * hasGDriveData gates the clear action.
     */
    boolean hasSetupPassword,
            hasSignIn,
            hasGDriveData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_backup);
        changeFontSize                  = false;
        // checkGoogleAccount must run before initView, because initView calls checkGDriveData,
        // which only reaches Drive when hasSignIn was set and mDriveServiceHelper was built here.
        driveDataName                   = ConstantUtil.getDriveDataName(account);
        checkGoogleAccount();

        // This must be set before initView, whose refreshUI call reads it to pick the password
        // status text.
        hasSetupPassword                = PreferenceUtil.getInstance().getBackupPassword(account) != null;
        mBackupDBManager                = BackupDBManager.getInstance(account);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When not signed in this does nothing, so the size and date views keep their layout text. The
     * progress check avoids opening a second dialog when this runs right after an upload, while
     * the backup's progress is still showing.
     */
    private void checkGDriveData() {
        if(hasSignIn) {
            if (!isNonCancelableProgressShowing())
                showNonCancelableProgress();

            OnSuccessListener successListener = new OnSuccessListener<GoogleDriveFileHolder>() {
                @Override
                public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                    // A holder whose id is null means no file named driveDataName was found, so
                    // the screen shows the "none" texts and the clear action stays disabled.
                    if(googleDriveFileHolder.getId() == null) {
                        hasGDriveData           = false;
                        driveDataId             = null;
                        refreshDriveDataUI(null);
                    } else {
                        hasGDriveData           = true;
                        driveDataId             = googleDriveFileHolder.getId();
                        refreshDriveDataUI(googleDriveFileHolder);
                    }
                    hideProgressDialog();
                }
            };

            // Listeners added with the activity are detached by the Task API when the activity
            // stops, so they do not touch views after the screen is gone.
            mDriveServiceHelper.searchAppDataFile(driveDataName, DriveServiceHelper.TYPE_ZIP)
                    .addOnFailureListener(ChatBackupActivity.this, failureListener)
                    .addOnSuccessListener(ChatBackupActivity.this, successListener)
            ;
        }
    }

    /**
     * The caller must hold a non-null driveDataId; the click guard on frameClearGoogleDrive
     * ensures this.
     */
    private void deleteGDriveData() {
        showNonCancelableProgress();

        OnSuccessListener successListener = new OnSuccessListener<GoogleDriveFileHolder>() {
            @Override
            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                hasGDriveData                   = false;
                driveDataId                     = null;
                refreshDriveDataUI(null);
                // The stored backup password is cleared along with the file, so hasSetupPassword
                // becomes false, and the next "Backup now" tap shows the password dialog before
                // any upload.
                PreferenceUtil.getInstance().setBackupPassword(account, null);
                hasSetupPassword                = false;
                refreshUI();
                hideProgressDialog();
            }
        };

        mDriveServiceHelper.deleteFolderFile(driveDataId)
                .addOnSuccessListener(ChatBackupActivity.this, successListener)
                .addOnFailureListener(ChatBackupActivity.this, failureListener);
    }

    private void checkGoogleAccount() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(SCOPE))
                .requestEmail()
                .build();
        mGoogleSignInClient     = GoogleSignIn.getClient(this, gso);

        // This local variable shadows the inherited account field, which the other methods pass to
        // PreferenceUtil and BackupDBManager.
        GoogleSignInAccount account   = GoogleSignIn.getLastSignedInAccount(this);

        // A remembered account alone is not enough: without the granted SCOPE, the screen treats
        // the user as not connected and shows the sign-in frame.
        if(account != null && GoogleSignIn.hasPermissions(account, new Scope(SCOPE))) {
            hasSignIn                   = true;
            initDriveServiceHelper(account);
        } else {
            hasSignIn                   = false;
        }
    }

    private void initView() {
        toolbar                         = findViewById(R.id.toolbar);

        frameNoConnectedToGd            = findViewById(R.id.frameNoConnectedToGd);
        frameNoConnectedToGd.setOnClickListener(this);
        frameBackup                     = findViewById(R.id.frameBackup);
        frameBackupNow                  = findViewById(R.id.frameBackupNow);
        frameBackupNow.setOnClickListener(this);
        frameClearGoogleDrive           = findViewById(R.id.frameClearGoogleDrive);
        frameClearGoogleDrive.setOnClickListener(this);
        frameForgotPassword             = findViewById(R.id.frameForgotPassword);
        frameForgotPassword.setOnClickListener(this);

        textLastBackupDateTime          = findViewById(R.id.textLastBackupDateTime);
        textTotalSizeValue              = findViewById(R.id.textTotalSizeValue);
        textPasswordStatus              = findViewById(R.id.textPasswordStatus);

        frameRePickGoogleAccount        = findViewById(R.id.frameRePickGoogleAccount);
        frameRePickGoogleAccount.setOnClickListener(this);
        // refreshUI needs every view found above, so it must stay after the findViewById calls.
        refreshUI();
        checkGDriveData();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void refreshUI() {
        if(hasSignIn) {
            frameBackup.setVisibility(View.VISIBLE);
            frameNoConnectedToGd.setVisibility(View.GONE);
            frameRePickGoogleAccount.setVisibility(View.VISIBLE);
        } else {
            frameBackup.setVisibility(View.GONE);
            frameNoConnectedToGd.setVisibility(View.VISIBLE);
            frameRePickGoogleAccount.setVisibility(View.GONE);
        }

        if(hasSetupPassword) {
            textPasswordStatus.setText(R.string.item_protected);
        } else {
            textPasswordStatus.setText(R.string.item_no_password);
        }
    }

    /**
     * A non-null holder must carry a modified time, since its value is read without a null check.
     */
    private void refreshDriveDataUI(GoogleDriveFileHolder googleDriveFileHolder) {
        if(googleDriveFileHolder != null) {
            textLastBackupDateTime.setText(Tools.getDateTimeStr(googleDriveFileHolder.getModifiedTime().getValue()));
            textTotalSizeValue.setText(Tools.getFileSizeDisplay(googleDriveFileHolder.getSize()));
        } else {
            textLastBackupDateTime.setText(R.string.item_last_backup_none);
            textTotalSizeValue.setText(R.string.item_total_size_none);
        }
    }

    private void initDriveServiceHelper(GoogleSignInAccount account) {
        // The credential asks for only SCOPE, matching the scope granted at sign-in, and acts for
        // the selected Google account.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(SCOPE));
        credential.setSelectedAccount(account.getAccount());

        Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(getApplicationInfo().name)
                .setRootUrl(ServerConstant.DRIVE_ROOT_URL)
                .build();

        mDriveServiceHelper = new DriveServiceHelper(service);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 is the request code used by both sign-in launches in this class, and 46 is the one
        // used for the password screen. Results other than RESULT_OK are ignored, so a cancelled
        // re-pick leaves the screen disconnected.
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if(requestCode == 46 && resultCode == RESULT_OK) {
            // The password is read again from preferences because the password screen stores it
            // there. When one now exists, the backup that the earlier "Backup now" tap asked for
            // starts right away.
            hasSetupPassword     = PreferenceUtil.getInstance().getBackupPassword(account) != null;
            refreshUI();

            if(hasSetupPassword) {
                backupDataToGDrive();
            }
        }
    }

    private void handleSignInResult(@Nullable Task<GoogleSignInAccount> completedTask) {
        Log.d(TAG, "handleSignInResult:" + completedTask.isSuccessful());

        try {
            // getResult throws ApiException when sign-in failed, in which case the flags and UI
            // stay as they were and only a warning is logged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            hasSignIn                   = true;
            initDriveServiceHelper(account);
            refreshUI();
            checkGDriveData();

        } catch (ApiException e) {
            Log.w(TAG, "handleSignInResult:error", e);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frameNoConnectedToGd:
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 9001);
                break;
            case R.id.frameBackupNow:
                // Without a password, the OK button opens the password screen for result 46, and
                // onActivityResult resumes the backup once a password is saved.
                if(hasSetupPassword) {
                    backupDataToGDrive();
                } else {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleLessWidth))
                                    .setTitle("")
                                    .setMessage(R.string.back_up_tip_2_1)
                                    .setPositiveButton(R.string.btn_ok, (dialog, id) -> {
                                        goBackupPasswordActivity();
                                    });
                    builder.show();
                }
                break;

            case R.id.frameClearGoogleDrive:
                // Both checks must pass, so the tap does nothing until a lookup has found a backup
                // file.
                if(hasGDriveData && driveDataId != null) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleLessWidth))
                                    .setTitle("")
                                    .setMessage(R.string.backup_delete_tip_1)
                                    .setPositiveButton(R.string.btn_yes, (dialog, id) -> {
                                        dialog.dismiss();
                                        deleteGDriveData();
                                    })
                                    .setNegativeButton(R.string.btn_no, (dialog, id) -> {
                                        dialog.cancel();
                                    });
                    builder.show();
                }
                break;

            case R.id.frameForgotPassword:
                goForgetBackupPasswordActivity();
                break;

            case R.id.frameRePickGoogleAccount:
                rePickGoogleAccount();
                break;
        }
    }

    private void goForgetBackupPasswordActivity() {
        goActivity(new Intent(this, ForgetBackupPasswordActivity.class));
    }

    private void goBackupPasswordActivity() {
        goActivityForResult(new Intent(this, BackupPasswordActivity.class), 46);
    }

    private void backupDataToGDrive() {
        showNonCancelableProgress();

        OnSuccessListener successBackupLocalDbListener = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                uploadToGDrive();
            }
        };

        // The archive is written under driveDataName, the same name uploadToGDrive reads back
        // through getFileStreamPath. A password exists here, since both callers check
        // hasSetupPassword first. Unlike the Drive calls, these listeners are added without the
        // activity.
        mBackupDBManager.backupLocalDb(this, driveDataName, PreferenceUtil.getInstance().getBackupPassword(account))
                .addOnSuccessListener(successBackupLocalDbListener)
                .addOnFailureListener(failureListener);
    }

    OnSuccessListener successCreateListener = new OnSuccessListener<GoogleDriveFileHolder>() {
        @Override
        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
            // This lookup refreshes driveDataId and the displayed date and size, and its success
            // listener closes the progress opened in backupDataToGDrive. The local archive is then
            // removed, but only after a successful upload.
            checkGDriveData();

            File path                             = getFileStreamPath(driveDataName);
            if(path.exists()) {
                path.delete();
            }
        }
    };

    /**
     * Every Drive and backup task in the screen uses this single listener, so each failure hides
     * the progress and shows an error toast. An auth error that needs user action signs the user
     * out and switches to the not-connected frames, so the next tap goes through sign-in again.
     */
    private OnFailureListener failureListener       = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            hideProgressDialog();
            showErrorToast();
            if(e instanceof UserRecoverableAuthIOException) {   // need re sign in
                mGoogleSignInClient.signOut();
                hasSignIn                           = false;
                refreshUI();
            }
            Log.e(TAG, e.toString());
        }
    };

    /**
     * Keeps a single backup file on Drive. If an earlier file is known, the new file is uploaded
     * first and the earlier one is deleted only after that, then successDeleteListener clears
     * driveDataId and finishes as successCreateListener does.
     */
    private void uploadToGDrive() {
        if(driveDataId == null) {
            mDriveServiceHelper.uploadAppDataFile(getFileStreamPath(driveDataName), driveDataName, DriveServiceHelper.TYPE_ZIP)
                    .addOnFailureListener(ChatBackupActivity.this, failureListener)
                    .addOnSuccessListener(ChatBackupActivity.this, successCreateListener)
            ;
        } else {
            // The id is copied here so that the delete targets the file known when the upload
            // began. If that delete fails, failureListener runs instead of successDeleteListener,
            // and driveDataId keeps the old id.
            final String oldDriveDataId = driveDataId;
            mDriveServiceHelper.uploadAppDataFile(getFileStreamPath(driveDataName), driveDataName, DriveServiceHelper.TYPE_ZIP)
                    .addOnFailureListener(ChatBackupActivity.this, failureListener)
                    .addOnSuccessListener(ChatBackupActivity.this, uploaded -> mDriveServiceHelper.deleteFolderFile(oldDriveDataId)
                            .addOnFailureListener(ChatBackupActivity.this, failureListener)
                            .addOnSuccessListener(ChatBackupActivity.this, successDeleteListener))
            ;
        }
    }

    /**
     * Clearing driveDataId after the earlier file is deleted keeps the stale id from being deleted
     * again. Without it, the same id would be deleted again.
     */
    OnSuccessListener successDeleteListener = new OnSuccessListener<GoogleDriveFileHolder>() {
        @Override
        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
            driveDataId                     = null;
            // The delete's result is passed on, but successCreateListener ignores its argument and
            // only runs the lookup and local cleanup.
            successCreateListener.onSuccess(googleDriveFileHolder);
        }
    };

    private void rePickGoogleAccount() {
        // All Drive state is cleared before the account picker opens, so the old backup's details
        // are hidden and the clear action stays disabled until a new sign-in succeeds and
        // checkGDriveData runs.
        mGoogleSignInClient.signOut();
        hasSignIn           = false;
        hasGDriveData       = false;
        driveDataId         = null;
        refreshDriveDataUI(null);
        refreshUI();

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9001);
    }
}
