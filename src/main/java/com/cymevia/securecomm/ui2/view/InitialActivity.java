/*
 * Launch screen that decides which screen comes next and carries any incoming share or app-link
 * data forward. onCreate records whether the app was already in the foreground. Each onResume
 * starts a worker thread that does four things: migrates stored data once, builds an
 * InitialPresenter, starts ServiceStartOnBoot when needed, and parses the launching intent into
 * the share and friend fields. The presenter's doInit, and later onActivityResult, lead to
 * goNextPage. goNextPage opens the chosen screen and finishes this one. The go methods read the
 * fields the worker thread filled in, so the parsing has to happen before doInit.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.boot.ServiceStartOnBoot;
import com.cymevia.securecomm.db.SecureCommDBHelper;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.IInitialPresenter;
import com.cymevia.securecomm.ui2.presenter.InitialPresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class InitialActivity extends BaseActivity  implements IInitialView{

    private static final String TAG = "InitialActivity";

    public final static String PARAM_FROM_RELEASE_NOTE = "PARAM_FROM_RELEASE_NOTE";
    public final static String KEY_IGNORE_APP_LOCK = "KEY_IGNORE_APP_LOCK";

    /**
     * A new presenter is built on the worker thread on every resume and replaces the previous one.
     * It is null until the first resume's thread reaches that point.
     */
    private IInitialPresenter initialPresenter;

    // Whether a screen of the app was already started (the app in the foreground) when this one was created
    private boolean launchedInApp;

    /**
     * A null field means nothing of that kind was shared. Parsing sets at most one of these kinds
     * per intent: a single share sets one field, a multiple share sets one list, and an app link
     * sets friendUri.
     */
    private String friendUri = null, shareText = null, shareImageUri = null, shareFileUri = null, shareVideoUri = null;
    private ArrayList<String> shareImageUriList = null, shareFileUriList = null, shareVideoUriList = null;

    @Override
    public void showUnKnownErrorDialog() {
        DialogUtil.getInstance().showUnKnownErrorDialog(this);
    }

    @Override
    public void showUpdateOsDialog() {
        DialogUtil.getInstance().showUpdateOsDialog(this);
    }

    @Override
    public void showForceUpdateDialog(String message) {
        DialogUtil.getInstance().showForceUpdateDialog(this, message);
    }

    @Override
    public void showUpdateDialog(String message) {
        DialogUtil.getInstance().showUpdateDialog(this, message);
    }

    @Override
    public void showRegisterGCMFailDialog() {
        DialogUtil.getInstance().showRegisterGCMFailDialog(this);
    }

    /**
     * The destinations the presenter asks for through goNextPage.
     */
    public enum NextPage {
        ReleaseNote, AppLock, Main, Login, SetNickName
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request or result code, returning from any started activity makes the
        // presenter choose the next page again.
        initialPresenter.goNextPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial2);
        // The check runs in onCreate, before this activity reaches STARTED, so it reflects only
        // screens that were already running. For example, a cold start from the launcher gives
        // false, and a relaunch from inside a running app gives true.
        launchedInApp = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);

        // The launch colours for the status and navigation bars are applied only when dark mode is
        // off.
        if (!PreferenceUtil.getInstance().getEnableDarkMode()) {
            Tools.setLightStatusBar(this,R.color.color_launch_start);
            Tools.setNavigationBar(this,R.color.color_launch_end);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume and stopped in onPause, so syncing runs only while this screen
        // is in front.
        SyncTimeUtil.getInstance().startSyncTime();

        // The setup runs off the main thread after a 500 ms pause. If the sleep is interrupted,
        // the exception is reported to Crashlytics and setup continues anyway.
        new Thread(()->{

            try {
                Thread.sleep(500);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // This runs before the presenter is built, so any data move has finished before the
            // presenter reads the main account from preferences.
            checkMoveData();
            disableMqtt();

            ((SecureCommApplication) getApplication()).setLastActivity(this);

            initialPresenter = new InitialPresenter((SecureCommApplication) getApplication(), this, PreferenceUtil.getInstance().getMainAccount());

            if(Tools.isNeedCareDevice()) {
                // The service is started only while its static instance field is null. From
                // Android O on, it must be started with startForegroundService.
                if (ServiceStartOnBoot.instance == null) {
                    Intent serviceIntent = new Intent(this, ServiceStartOnBoot.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
            }

            // Shared content or app link from the launching intent
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            Log.d(TAG, "action:" + action);

            // For text/plain, an attached stream wins over the text. If an intent carries both,
            // only the file path is kept and shareText stays null.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (fileUri != null) {
                        shareFileUri = PictureUtil.getPathFromInputStreamUri(this, fileUri);
                    } else if (sharedText != null) {
                        shareText = sharedText;
                    }
                } else if (type.startsWith("image/")) {
                    String sharedImageUri = PictureUtil.getPathFromInputStreamUri(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                    if (sharedImageUri != null) {
                        shareImageUri = sharedImageUri;
                    }
                } else if (type.startsWith("video/")) {
                    String sharedVideoUri = PictureUtil.getPathFromInputStreamUri(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                    if (sharedVideoUri != null) {
                        shareVideoUri = sharedVideoUri;
                    }
                }  else {
                    String sharedFileUri = PictureUtil.getPathFromInputStreamUri(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                    if (sharedFileUri != null) {
                        shareFileUri = sharedFileUri;
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                // Streams whose conversion returns null are dropped. If every stream fails, the
                // list is empty but still non-null, so an empty list is still forwarded.
                if (type.startsWith("image/")) {
                    ArrayList<Uri> fileUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(fileUriList != null){
                        ArrayList<String> shareUris = new ArrayList<>();
                        for(Uri fileUri : fileUriList){
                            String sharedImageUri = PictureUtil.getPathFromInputStreamUri(this, fileUri);
                            if (sharedImageUri != null) {
                                shareUris.add(sharedImageUri);
                            }
                        }
                        shareImageUriList = shareUris;
                    }
                } else if (type.startsWith("video/")) {
                    ArrayList<Uri> fileUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(fileUriList != null){
                        ArrayList<String> shareUris = new ArrayList<>();
                        for(Uri fileUri : fileUriList){
                            String sharedVideoUri = PictureUtil.getPathFromInputStreamUri(this, fileUri);
                            if (sharedVideoUri != null) {
                                shareUris.add(sharedVideoUri);
                            }
                        }
                        shareVideoUriList = shareUris;
                    }
                } else {
                    ArrayList<Uri> fileUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(fileUriList != null){
                        ArrayList<String> shareUris = new ArrayList<>();
                        for(Uri fileUri : fileUriList){
                            String sharedFileUri = PictureUtil.getPathFromInputStreamUri(this, fileUri);
                            if (sharedFileUri != null) {
                                shareUris.add(sharedFileUri);
                            }
                        }
                        shareFileUriList = shareUris;
                    }
                }
            } else {
                Uri appLinkData = intent.getData();
                Log.d(TAG, "appLinkData:" + appLinkData);

                // An app link is kept only for the exact host and path, with a query containing
                // "info=". In that case the whole URI string, not just the query, becomes
                // friendUri.
                if (appLinkData != null) {
                    String host = appLinkData.getHost();
                    String path = appLinkData.getPath();
                    // External Intent
                    if ("www.chatapp.example".equals(host) && "/detect.html".equals(path)) {

                        String query = appLinkData.getQuery();
                        if (query !=null && query.contains("info=")) {
                            friendUri = appLinkData.toString();
                        }
                    }
                }
            }

            // Both flags default to false when the extra is missing. Because doInit gets
            // launchedInApp && (fromReleaseNote || ignoreAppLock), a cold launcher start that has
            // KEY_IGNORE_APP_LOCK set to true still passes false.
            boolean fromReleaseNote = false;
            boolean ignoreAppLock = false;
            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(PARAM_FROM_RELEASE_NOTE)){
                fromReleaseNote = getIntent().getExtras().getBoolean(PARAM_FROM_RELEASE_NOTE);
            }
            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(KEY_IGNORE_APP_LOCK)){
                ignoreAppLock = getIntent().getExtras().getBoolean(KEY_IGNORE_APP_LOCK);
            }
            // The lock may be skipped only for a launch from within the app
            initialPresenter.doInit(launchedInApp && (fromReleaseNote || ignoreAppLock));

        }).start();

    }


    @Override
    protected void onPause() {
        super.onPause();
        SyncTimeUtil.getInstance().stopSyncTime();
    }

    /**
     * Runs only while the check flag is set. The flag is cleared even when moveAllData returns an
     * empty string, so the move is attempted once. The database step runs only for a non-empty
     * result.
     */
    private void checkMoveData() {
        if (PreferenceUtil.getInstance().getCheckMoveData()) {
            String result = PreferenceUtil.getInstance().moveAllData();
            if (!result.isEmpty()) {
                SecureCommDBHelper.checkMoveDatabase(this, result);
            }
            PreferenceUtil.getInstance().setCheckMoveData(false);
        }
    }
    @Override
    public void goNextPage(NextPage nextPage, @Nullable String releaseNote) {
        // SetNickName is the last case, so it needs no break. Any value not handled here does
        // nothing.
        switch (nextPage) {
            case ReleaseNote:
                goReleaseNoteActivity(releaseNote);
                break;
            case AppLock:
                goAppLockActivity();
                break;
            case Main:
                goMainActivity();
                break;
            case Login:
                goLoginActivity();
                break;
            case SetNickName:
                goSetNickNameActivity();
        }
    }

    private void goSetNickNameActivity() {
        Intent intent = new Intent(InitialActivity.this, SetNickNameActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every other activity in the task. None of the
        // parsed share data is forwarded to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.catalyst_fade_in, R.anim.catalyst_fade_out);
        finish();
    }


    private void goLoginActivity() {
        // Login gets no extras, so any shared content or friend link is dropped on this path.
        Intent intent = new Intent(InitialActivity.this, LoginModeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.catalyst_fade_in, R.anim.catalyst_fade_out);
        finish();
    }

    private void goMainActivity() {
        // Go MainActivity
        Intent intent = new Intent(InitialActivity.this, MainActivity.class);
        // The original extras go first, without their share path keys, and the freshly parsed
        // values are then added on top. Here friendUri and shareText are forwarded only when
        // non-empty, whereas the app-lock path forwards them whenever they are non-null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getExtrasWithoutSharePaths());
        }
        if(friendUri != null && friendUri.length() > 0){
            intent.putExtra("PARAM_FRIEND_URI", friendUri);
        }
        if(shareText != null && shareText.length() > 0){
            intent.putExtra("PARAM_SHARE_TEXT", shareText);
        }
        if(shareImageUri != null){
            intent.putExtra("PARAM_SHARE_IMAGE_URI", shareImageUri);
        }
        if(shareFileUri != null){
            intent.putExtra("PARAM_SHARE_FILE_URI", shareFileUri);
        }
        if(shareVideoUri != null){
            intent.putExtra("PARAM_SHARE_VIDEO_URI", shareVideoUri);
        }
        if(shareImageUriList != null){
            intent.putStringArrayListExtra("PARAM_SHARE_IMAGE_URI_LIST", shareImageUriList);
        }
        if(shareFileUriList != null){
            intent.putStringArrayListExtra("PARAM_SHARE_FILE_URI_LIST", shareFileUriList);
        }
        if(shareVideoUriList != null){
            intent.putStringArrayListExtra("PARAM_SHARE_VIDEO_URI_LIST", shareVideoUriList);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.catalyst_fade_in, R.anim.catalyst_fade_out);
        finish();
    }

    private void goReleaseNoteActivity(String releaseNoteUrl) {
    }


    private void goAppLockActivity() {
        Intent intent = new Intent(InitialActivity.this, AppLockActivity.class);
        if(getIntent() != null && getIntent().getExtras() != null){
            intent.putExtras(getExtrasWithoutSharePaths());
        }
        // AppLockActivity is opened as the first-launch unlock with the saved lock type and
        // PARAM_SET_LOCK false. It also gets the same share data as MainActivity, so that data can
        // be passed on after unlocking.
        intent.putExtra("PARAM_FIRST_LAUNCH", true);
        intent.putExtra("PARAM_LOCK_TYPE", PreferenceUtil.getInstance().getAppLockType());
        intent.putExtra("PARAM_SET_LOCK", false);
        if(friendUri != null){
            intent.putExtra("PARAM_FRIEND_URI", friendUri);
        }
        if(shareText != null){
            intent.putExtra("PARAM_SHARE_TEXT", shareText);
        }
        if(shareImageUri != null){
            intent.putExtra("PARAM_SHARE_IMAGE_URI", shareImageUri);
        }
        if(shareFileUri != null){
            intent.putExtra("PARAM_SHARE_FILE_URI", shareFileUri);
        }
        if(shareVideoUri != null){
            intent.putExtra("PARAM_SHARE_VIDEO_URI", shareVideoUri);
        }
        if(shareImageUriList != null){
            intent.putStringArrayListExtra("PARAM_SHARE_IMAGE_URI_LIST", shareImageUriList);
        }
        if(shareFileUriList != null){
            intent.putStringArrayListExtra("PARAM_SHARE_FILE_URI_LIST", shareFileUriList);
        }
        if(shareVideoUriList != null){
            intent.putStringArrayListExtra("PARAM_SHARE_VIDEO_URI_LIST", shareVideoUriList);
        }
        goActivity(intent);
        finish();

    }

    /**
     * Both callers check first that extras exist, because this method does not. Removing the share
     * path keys means the only share paths the next screen receives are the ones this activity
     * parsed itself.
     */
    private Bundle getExtrasWithoutSharePaths() {
        Bundle extras = getIntent().getExtras();
        extras.remove("PARAM_SHARE_IMAGE_URI");
        extras.remove("PARAM_SHARE_FILE_URI");
        extras.remove("PARAM_SHARE_VIDEO_URI");
        extras.remove("PARAM_SHARE_IMAGE_URI_LIST");
        extras.remove("PARAM_SHARE_FILE_URI_LIST");
        extras.remove("PARAM_SHARE_VIDEO_URI_LIST");
        return extras;
    }
}
