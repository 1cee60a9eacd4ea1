/*
 * Offers to restore a chat backup from Google Drive for the current account. onCreate checks Play
 * services and then calls checkGoogleAccount, which builds the sign-in client and, if a last
 * signed-in account already holds SCOPE, builds the Drive helper. Otherwise the first tap on
 * "restore now" launches the sign-in intent with request code 9001. After a successful sign-in,
 * checkGDriveData searches for a zip named after the account, shows its date and size, and opens
 * RestorePasswordActivity with the file's id and modified time. That screen's result decides
 * whether this one finishes with RESULT_OK. The flags hasSignIn and driveDataId, set by these
 * callbacks, steer what onClick does next.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.drive.DriveServiceHelper;
import com.cymevia.securecomm.api.drive.GoogleDriveFileHolder;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Collections;

public class ChatRestoreActivity extends BaseActivity implements View.OnClickListener {

    private static String TAG = ChatRestoreActivity.class.getName();

    /**
     * Request code for RestorePasswordActivity; onActivityResult matches on it to handle the
     * password screen's outcome.
     */
    public static final int  REQ_GET_RESTORE_PASSWORD = 100;

    /**
     * Result code that onActivityResult handles by finishing without setting a result of its own.
     * Its value 1 equals Activity.RESULT_FIRST_USER, so it cannot clash with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_DELETE = 1;

    public static final String PARAM_DRIVE_DATA_ID = "PARAM_DRIVE_DATA_ID";

    public static final String PARAM_DRIVE_DATA_MODIFY_TIME = "PARAM_DRIVE_DATA_MODIFY_TIME";

    /**
     * The same scope goes into the sign-in options, the permission check and the Drive credential,
     * so changing it here changes all three. The debug flag picks drive.file, which covers files
     * the app created; otherwise appDataFolder, the app's hidden Drive folder.
     */
    public static String SCOPE = (ConstantUtil.ENABLE_GOOGLE_DRIVE_DEBUG_MODE) ?
            DriveScopes.DRIVE_FILE : DriveScopes.DRIVE_APPDATA;

    /**
     * Built only once an account with SCOPE is known; it stays null otherwise, which is why
     * checkGDriveData and onClick test hasSignIn first.
     */
    private DriveServiceHelper mDriveServiceHelper;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Null when no search has run or the search found no file; onClick uses this to choose between
     * the reminder dialog and the password screen.
     */
    private String driveDataId;

    private GoogleDriveFileHolder driveFileHolder;

    /**
     * Name of the backup zip to search for, derived from the current account in onCreate before
     * any search can run.
     */
    private String driveDataName;

    Toolbar toolbar;

    ViewGroup frameRestoreNow;
    TextView textSkipRestore;

    TextView textLastBackupDateTime;
    TextView textTotalSizeValue;

    /**
     * True once an account with SCOPE is available. The reminder dialog resets it so the next tap
     * starts sign-in again.
     */
    boolean hasSignIn;
    boolean hasGDriveData;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_restore);

        changeFontSize = false;

        // Must be set before checkGDriveData can run, because the search uses this name.
        driveDataName = ConstantUtil.getDriveDataName(account);

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            // This only prepares the client and helper. No Drive search runs here, even when an
            // account is already signed in.
            checkGoogleAccount();
        } else {
            Log.d(TAG, "resultCode:" + resultCode);
            // Without Play services no sign-in or Drive call can work, so the caller gets
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finishWithAnimate();
        }

        // Runs after the branch in both cases, so the views exist even while the activity is
        // finishing.
        initView();
    }

    /**
     * Does nothing until signed in. The progress check avoids stacking a second dialog, and the
     * progress is hidden in the success listener or in failureListener.
     */
    private void checkGDriveData() {
        if (hasSignIn) {
            if (!isNonCancelableProgressShowing())
                showNonCancelableProgress();

            OnSuccessListener<GoogleDriveFileHolder> successListener = new OnSuccessListener<GoogleDriveFileHolder>() {
                @Override
                public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                    // A holder with a null id means no backup file was found. Placeholders are
                    // shown and the user is reminded instead of being sent on.
                    if (googleDriveFileHolder.getId() == null) {
                        hasGDriveData = false;
                        driveDataId = null;
                        driveFileHolder = googleDriveFileHolder;
                        refreshDriveDataUI(null);
                        showRemindDialog();
                    } else {
                        hasGDriveData = true;
                        driveDataId = googleDriveFileHolder.getId();
                        driveFileHolder = googleDriveFileHolder;
                        refreshDriveDataUI(googleDriveFileHolder);
                        // A found backup leads straight to the password screen without waiting for
                        // a tap.
                        goRestorePasswordActivity(googleDriveFileHolder);
                    }
                    hideProgressDialog();
                }
            };

            // Passing the activity scopes both listeners to it, so they are removed when the
            // activity stops and late results do not touch a stopped screen.
            mDriveServiceHelper.searchAppDataFile(driveDataName, DriveServiceHelper.TYPE_ZIP)
                    .addOnFailureListener(this, failureListener)
                    .addOnSuccessListener(this, successListener);
        }
    }

    private void checkGoogleAccount() {
        GoogleSignInOptions.Builder signInOptionsBuilder
                = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(SCOPE))
                .requestEmail();
        GoogleSignInOptions signInOptions = signInOptionsBuilder.build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        mGoogleSignInClient.signOut();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // An account signed in without the Drive scope counts as not signed in, so the sign-in
        // intent is offered again.
        if (account != null && GoogleSignIn.hasPermissions(account, new Scope(SCOPE))) {
            hasSignIn = true;
            initDriveServiceHelper(account);
        } else {
            hasSignIn = false;
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        frameRestoreNow = findViewById(R.id.frameRestoreNow);
        frameRestoreNow.setOnClickListener(this);
        textSkipRestore = findViewById(R.id.textSkipRestore);
        textSkipRestore.setOnClickListener(this);

        textLastBackupDateTime = findViewById(R.id.textLastBackupDateTime);
        textTotalSizeValue = findViewById(R.id.textTotalSizeValue);

        setSupportActionBar((Toolbar) toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void refreshDriveDataUI(GoogleDriveFileHolder googleDriveFileHolder) {
        if (googleDriveFileHolder != null) {
            // getModifiedTime().getValue() gives milliseconds since the epoch, which is what the
            // formatter receives.
            textLastBackupDateTime.setText(Tools.getDateTimeStr(
                    googleDriveFileHolder.getModifiedTime().getValue()));

            textTotalSizeValue.setText(Tools.getFileSizeDisplay(googleDriveFileHolder.getSize()));
        } else {
            // Null means no backup exists, so the "none" strings replace any previous date and
            // size.
            textLastBackupDateTime.setText(R.string.item_last_backup_none);
            textTotalSizeValue.setText(R.string.item_total_size_none);
        }
    }

    private void initDriveServiceHelper(GoogleSignInAccount account) {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton(SCOPE));
        credential.setSelectedAccount(account.getAccount());
        // The root URL comes from ServerConstant instead of the library default, and the helper is
        // replaced each time an account is set.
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

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 is the request code passed with the sign-in intent in onClick.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == REQ_GET_RESTORE_PASSWORD) {
            if (resultCode == RESULT_OK) {
                // Group photo keys are initialised only after a successful restore, before success
                // is reported to the caller.
                SecureCommDBManager.getInstance(account).initAllGroupPhotoKeys();
                setResult(RESULT_OK);
                finishWithAnimate();
            } else if (resultCode == ChatRestoreActivity.RESULT_DELETE) {
                // No result is set here, so the caller receives the default RESULT_CANCELED. Any
                // other result keeps this screen open.
                finishWithAnimate();
            }
        }
    }

    private void handleSignInResult(@Nullable Task<GoogleSignInAccount> completedTask) {
        Log.d(TAG, "handleSignInResult:" + completedTask.isSuccessful());
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; hasSignIn then
            // keeps its value and no search runs.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            hasSignIn = true;
            initDriveServiceHelper(account);
            checkGDriveData();
        } catch (ApiException e) {
            Log.w(TAG, "handleSignInResult:error" + e);
        }
    }

    /**
     * Shared by the Drive search; it clears the progress started in checkGDriveData and tells the
     * user the search failed.
     */
    private OnFailureListener failureListener = new OnFailureListener() {
        @Override public void onFailure(@NonNull Exception e) {
            hideProgressDialog();
            showErrorToast();
            Log.e(TAG, e.toString());
        }
    };

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frameRestoreNow:
                // 9001 must match the request code checked in onActivityResult.
                if (!hasSignIn)
                    startActivityForResult(mGoogleSignInClient.getSignInIntent(),
                            9001);
                else {
                    // Signed in but no file known: this covers both "search found nothing" and
                    // "already signed in at start, so no search has run".
                    if (driveDataId == null) {
                        showRemindDialog();
                    } else {
                        goRestorePasswordActivity(driveFileHolder);
                    }
                }

                break;
            case R.id.textSkipRestore:
                setResult(RESULT_CANCELED);
                finishWithAnimate();
                break;
        }
    }

    private void goRestorePasswordActivity(GoogleDriveFileHolder googleDriveFileHolder) {
        Intent intent = new Intent(this, RestorePasswordActivity.class);
        intent.putExtra(PARAM_DRIVE_DATA_ID, googleDriveFileHolder.getId());
        // The holder must carry a modified time, because its millisecond value is sent along with
        // the id.
        intent.putExtra(PARAM_DRIVE_DATA_MODIFY_TIME, googleDriveFileHolder.getModifiedTime().getValue());
        goActivityForResult(intent, REQ_GET_RESTORE_PASSWORD);
    }

    private void showRemindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleLessWidth));
        builder.setTitle("");
        builder.setMessage(getString(R.string.restore_tip_1,
                PreferenceUtil.getInstance().getNickName(account)));
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            // Signing out and clearing hasSignIn lets the next tap on restore open the account
            // picker, so another account can be tried.
            mGoogleSignInClient.signOut();
            hasSignIn = false;
            dialog.dismiss();
        }).show();
    }

}
