package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.receiver.BaseBroadcastReceiver;
import com.cymevia.securecomm.ui.handler.CheckVersionHandler;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.IMainPresenter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.util.UpdateApkUtil;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements IMainView,
        ContactFragment.OnContactFragmentInteractionListener,
        ChatListFragment.OnFragmentInteractionListener,
        MeFragment.OnMeFragmentInteractionListener,
        SettingFragment.OnSettingFragmentInteractionListener,
        MarketingFragment.OnMarketingFragmentInteractionListener,
        KanbanFragment.OnKanbanFragmentInteractionListener,
        SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener,
        SafeBoxFragment.OnSafeBoxFragmentInteractionListener,
        DeviceFragment.OnDeviceFragmentInteractionListener,
        ProfileFragment.OnProfileFragmentInteractionListener
{
    private static MainActivity instance;

    private IMainPresenter mainPresenter;

    private MeFragment meFragment;

    private BottomNavigationView navigation;

    private boolean isLanguageChange = false;

    private boolean newIntent = false;

    private boolean isInApp;

    CheckVersionHandler mCheckVersionHandler = null;

    private BaseBroadcastReceiver baseBroadcastReceiver;

    private String friendUri;
    private boolean switchedAccount;

    private TextView accountTitleTxt;

    private SendMessageManager sendMessageManager;

    private boolean isSafeBoxLocked;

    private Runnable checkNetworkRunnable = new Runnable() {
        @Override
        public void run() {
            SecureCommApplication.checkNetworkConnection();
            if (chatListFragment != null) {
                chatListFragment.refreshChatList(false);
            }
        }
    };

    /**
     * Builds the JSON body for a safe box entry from the message type, saves it on a worker
     * thread, then runs the type-specific step. Types 0, 2, 8 and 6 carry text, an image path, a
     * file path and a video path. Any other type builds no JSON, but the entry is still saved.
     */
    private void onSave2SafeBox(int msgType, String msg) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        String jsonContent = "";
        try {
            JSONObject jsonContentObj = new JSONObject();
            switch (msgType) {
                case 0:
                    jsonContentObj.put("msg", msg);
                    jsonContent = jsonContentObj.toString();
                    break;
                case 2:
                    jsonContentObj.put("image_path", msg);
                    jsonContent = jsonContentObj.toString();
                    break;
                case 8:
                    File fileContent = new File(msg);
                    jsonContentObj.put("file_path", msg);
                    jsonContentObj.put("file_name", fileContent.getName());
                    jsonContentObj.put("file_size", fileContent.length());
                    jsonContent = jsonContentObj.toString();
                    break;
                case 6:
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(msg);
                    File videoFile = new File(msg);
                    jsonContentObj.put("video_path", msg);
                    jsonContentObj.put("video_size", videoFile.length());
                    // If the duration metadata is absent, parseLong throws. The catch below then
                    // leaves the content unset, and the entry is still saved.
                    jsonContentObj.put("video_duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    jsonContent = jsonContentObj.toString();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        GroupChatMessage groupChatMessage = new GroupChatMessage(0, 0, jsonContent, "", account, "", "", "", SyncTimeUtil.getTime(),
                0, 0, msgType, 0, 0, 0, 0, 0, "", 0, 0, SyncTimeUtil.getTime(), SyncTimeUtil.getTime(), 0, 0,
                0, "", 0, "", 0, "", 0);
        Tools.setMarketingMissionLog(12, account);

        // These values are read into effectively final locals because the worker thread lambda
        // below captures them.
        long globalId = groupChatMessage.getGlobalId();
        long time = groupChatMessage.getServerTime();
        int type = groupChatMessage.getMsgType();
        String content = groupChatMessage.getMsg();
        long conversationId = groupChatMessage.getGroupId();
        long nowTime = System.currentTimeMillis();
        String owner = groupChatMessage.getOwner();
        // The same value is passed to both the save and the bean below, so the stored row and the
        // in-memory copy agree.
        long ID = -1;

        // The database write and the type-specific handling run off the UI thread.
        new Thread(() -> {
            try {
                long localId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId, ID, time, type,
                        content, conversationId, nowTime, owner, 1, true, "", 0);
                // The bean gets the row id returned by the save, so the later upload and status
                // update refer to the stored row.
                SafeBoxMessageBean sbMessage = new SafeBoxMessageBean(localId, globalId, ID, time, type,
                        content, conversationId, nowTime, owner, 1, true, "", 0);
                handleSafeBoxByMsgType(type, groupChatMessage, sbMessage);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on the worker thread started in onSave2SafeBox. The success toast comes before the
     * type-specific work, so it shows even if that work throws. Each case catches its own
     * exception.
     */
    private String handleSafeBoxByMsgType(int type, GroupChatMessage groupChatMessage, SafeBoxMessageBean sbMessage) {
        String message = "";
        // Called for its side effect: getDir creates the per-account safebox directory if it does
        // not exist yet. The returned File is not used.
        getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (type) {
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(sbMessage.getId(), account);
                    // Only the text case sets the status here. After that the safe box list is
                    // told to refresh.
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(sbMessage.getId(), 100);
                    SyncKeepModel.getInstance(account).sendRefreshSafeBoxMessage();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(groupChatMessage, sbMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(groupChatMessage, sbMessage, account);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(groupChatMessage, sbMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
        return message;
    }

    @Override
    public void refreshShowNew() {
        // Callers may be on a background thread, so the view update is posted to the UI thread.
        runOnUiThread(this::setAccountTitleLayoutDot);
    }

    @Override
    public void refreshNickName() {
        runOnUiThread(() -> {
            // Falls back to the account name when no nickname is stored.
            accountTitleTxt.setText(PreferenceUtil.getInstance().getNickName(account).isEmpty() ? account : PreferenceUtil.getInstance().getNickName(account));
            // Hiding and then showing the title makes it lay out again with the new text.
            accountTitleTxt.setVisibility(View.GONE);
            accountTitleTxt.setVisibility(View.VISIBLE);

            if (meFragment != null) {
                meFragment.refreshDisplayName();
            }
        });
    }

    @Override
    public void refreshPhoto() {
        runOnUiThread(() -> {
            if (meFragment != null) {
                meFragment.refreshImgThumb();
            }
        });
    }

    @Override
    public void refreshTagMemberChanged() {
        setTagMemberChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainPresenter.release();
        mainPresenter = null;
        // The static instance is cleared only while it still points to this activity, so a newer
        // instance is not cleared.
        if (MainActivity.instance!= null && MainActivity.instance.equals(this)) {
            MainActivity.instance = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(baseBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInApp = false;
        DialogUtil.getInstance().dismissDialog();
        // Stops the pending network check so it does not run while the activity is paused.
        AndroidUtilities.cancelRunOnUIThread(checkNetworkRunnable);
        SyncTimeUtil.getInstance().stopSyncTime();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the getIntent() calls here and in onResume see the new
        // extras.
        setIntent(intent);
        // The main account may have changed, for example after an account switch, so it is read
        // again.
        account = PreferenceUtil.getInstance().getMainAccount();
        // A chat-list intent that carries PARAM_CONTACT returns early. The locale, account-switch
        // and notification handling below is skipped for it.
        if (intent != null && "ACTION_GOTO_CHAT_LIST".equals(intent.getAction())) {
            goChatListFragment();
            if (intent.hasExtra("PARAM_CONTACT")) {
                Parcelable contact = intent.getParcelableExtra("PARAM_CONTACT");
                if (contact instanceof Contact) {
                    Contact contactTmp = (Contact)contact;
                    Intent intentNew = new Intent(this, DefaultChatRoomActivity.class);
                    intentNew.putExtra("KEY_CONTACT", contactTmp);
                    goActivity(intentNew);
                } else if (contact instanceof GroupInfo){
                    GroupInfo groupInfo = (GroupInfo)contact;
                    Intent intentNew = new Intent(this, GroupChatRoomActivity.class);
                    // A group is passed by id, while a contact is passed as the parcelable itself.
                    intentNew.putExtra("KEY_GROUP_INFO", groupInfo.getId());
                    goActivity(intentNew);
                }
                return;
            }
        }

        // Only one branch runs. An account switch takes precedence over a notification, and a
        // notification over the app-lock flag.
        if (intent != null && intent.getExtras() != null) {
            isLanguageChange = intent.getExtras().getBoolean("changeLocale");
            isSafeBoxLocked = GlobalData.getInstance(account).isSafeboxLock();

            if (intent.hasExtra("PARAM_SWITCH_ACCOUNT")) {
                if (intent.getBooleanExtra("PARAM_SWITCH_ACCOUNT", false)) {
                    switchedAccount = true;
                    // Makes the next onResume recreate the activity.
                    newIntent = true;
                    ((SecureCommApplication) getApplication()).setLastActivity(null);
                }
            }
            else if (intent.hasExtra("PARAM_NOTIFICATION")) {
                goToChatroom(intent.getExtras().getInt("PARAM_NOTIFICATION"),
                        intent.getStringExtra("PARAM_DATA"),
                        intent.getBooleanExtra("KEY_CHECK_APP_LOCK", false));
                ((SecureCommApplication) getApplication()).setLastActivity(null);
            }
            else if (intent.hasExtra("KEY_CHECK_APP_LOCK")) {
                // getIntent() returns the intent just stored by setIntent, so this reads the same
                // extra.
                boolean checkAppLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
                SecureCommApplication application = (SecureCommApplication) getApplication();
                if (checkAppLock) {
                    application.setLastActivity(this);
                } else {
                    application.setLastActivity(null);
                }
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Opens the chat room that a notification points to.
     */
    private void goToChatroom(int notificationType, String data, boolean checkAppLock) {
        // Only notification type 1 is handled; other types do nothing. data is either "chatroom#"
        // followed by a group id, e.g. "chatroom#42" opens group 42, or an account name. A group
        // id that is not numeric throws NumberFormatException here.
        if (notificationType == 1) {
            if (data.startsWith("chatroom#")) {
                // Closes every open room except group rooms before the group room opens.
                closeOldRoom(1);

                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(data.replace("chatroom#", "")));
                if (groupInfo != null) {
                    DataManager.getInstance().setCurrentGroup(groupInfo);
                    Intent intent = new Intent(this, GroupChatRoomActivity.class);
                    intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
                    intent.putExtra("KEY_CHECK_APP_LOCK", checkAppLock);
                    goActivityForResult(intent, 16);
                }
            }
            else {
                // Without the prefix, data is treated as an account name. The room opens only when
                // both the room and the contact exist.
                ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(data, 0);
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(data);
                if (chatRoom != null && contact != null) {
                    // The room's own type is passed, so an open room of the same type is left
                    // open.
                    closeOldRoom(chatRoom.getType());

                    if (chatRoom != null && chatRoom.getType() == 2) {
                        Intent intent = new Intent(this, AnnounceRoomActivity.class);
                        intent.putExtra("KEY_CONTACT", contact);
                        intent.putExtra("KEY_CHECK_APP_LOCK", checkAppLock);
                        goActivityForResult(intent, 16);
                    }
                    else {
                        if (contact == null) {
                            return;
                        }

                        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
                        intent.putExtra("KEY_CONTACT", contact);
                        intent.putExtra("KEY_CHECK_APP_LOCK", checkAppLock);
                        goActivityForResult(intent, 16);
                    }
                }
            }
        }
    }

    /**
     * Closes the open room of every type other than nextChatRoomType: 0 default, 1 group, 2
     * announce. A service room is always closed. Exceptions are swallowed so that opening the next
     * room still goes ahead.
     */
    private void closeOldRoom(int nextChatRoomType) {
        try {
            if (nextChatRoomType != 0 && DefaultChatRoomActivity.instance != null) {
                DefaultChatRoomActivity.instance.closeRoom();
            }

            if (nextChatRoomType != 1 && GroupChatRoomActivity.instance != null) {
                GroupChatRoomActivity.instance.closeRoom();
            }

            if (nextChatRoomType != 2 && AnnounceRoomActivity.instance != null) {
                AnnounceRoomActivity.instance.closeRoom();
            }

            if (ServiceRoomActivity.instance != null) {
                ServiceRoomActivity.instance.closeRoom();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        SyncTimeUtil.getTime();
        disableMqtt();
        // The version check runs only inside the app and only while no APK update is in progress.
        if (!useOutsideApp) {
            if (!UpdateApkUtil.getInstance().isUpdatingAPK() && CheckVersionHandler.needCheckVersion()) {
                SyncTimeUtil.getInstance().startSyncTime();
                mCheckVersionHandler.startCheckVersion();
            }
        }
        super.onResume();
        setSuperList();
        setLotteryList();

        // Each recreate() returns at once. The recreated instance does the remaining resume work.
        if (newIntent) {
            recreate();
            return;
        } else {
            if (Tools.isSubAccount(account)) {
                refreshJwt(PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getCheckLoginJwtResult(account), account);
            }
        }

        if (isLanguageChange) {
            recreate();
            return;
        }

        if (PreferenceUtil.getInstance().getIsRecoverFromAntiStressMode()) {
            // The flag is cleared before recreate() so the new instance does not recreate again.
            PreferenceUtil.getInstance().setIsRecoverFromAntiStressMode(false);
            recreate();
            return;
        }

        mainPresenter.viewResume();
        NotifyUtil.clearAllCallMessageNotify(this);
        NotifyUtil.clearMessageNotify(this);

        // Only the first matching extra is handled per resume, and it is removed so a later resume
        // does not replay it. Any other share extras stay on the intent and are handled on
        // following resumes, one at a time.
        if (getIntent().hasExtra("PARAM_FRIEND_URI")) {
            friendUri = getIntent().getStringExtra("PARAM_FRIEND_URI");
            getIntent().removeExtra("PARAM_FRIEND_URI");
            goAddContactActivity();
        }
        else if (getIntent().hasExtra("PARAM_SHARE_TEXT")) {
            String shareText = getIntent().getStringExtra("PARAM_SHARE_TEXT");
            getIntent().removeExtra("PARAM_SHARE_TEXT");
            goProcessShareDataView(shareText, null, null, null, null, null, null);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_IMAGE_URI")) {
            String shareImageUri = getIntent().getStringExtra("PARAM_SHARE_IMAGE_URI");
            getIntent().removeExtra("PARAM_SHARE_IMAGE_URI");
            goProcessShareDataView(null, shareImageUri, null, null, null, null, null);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_FILE_URI")) {
            String shareFileUri = getIntent().getStringExtra("PARAM_SHARE_FILE_URI");
            getIntent().removeExtra("PARAM_SHARE_FILE_URI");
            goProcessShareDataView(null, null, shareFileUri, null, null, null, null);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_VIDEO_URI")) {
            String shareVideoUri = getIntent().getStringExtra("PARAM_SHARE_VIDEO_URI");
            getIntent().removeExtra("PARAM_SHARE_VIDEO_URI");
            goProcessShareDataView(null, null, null, shareVideoUri, null, null, null);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_VOICE_URI")) {
            String shareVoiceUri = getIntent().getStringExtra("PARAM_SHARE_VOICE_URI");
            getIntent().removeExtra("PARAM_SHARE_VOICE_URI");
            goProcessShareVoice(shareVoiceUri);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_IMAGE_URI_LIST")) {
            ArrayList<String> shareImageUriList = getIntent().getStringArrayListExtra("PARAM_SHARE_IMAGE_URI_LIST");
            getIntent().removeExtra("PARAM_SHARE_IMAGE_URI_LIST");
            goProcessShareDataView(null, null, null, null, shareImageUriList, null, null);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_FILE_URI_LIST")) {
            ArrayList<String> shareFileUriList = getIntent().getStringArrayListExtra("PARAM_SHARE_FILE_URI_LIST");
            getIntent().removeExtra("PARAM_SHARE_FILE_URI_LIST");
            goProcessShareDataView(null, null, null, null, null, shareFileUriList, null);
        }
        else if (getIntent().hasExtra("PARAM_SHARE_VIDEO_URI_LIST")) {
            ArrayList<String> shareVideoUriList = getIntent().getStringArrayListExtra("PARAM_SHARE_VIDEO_URI_LIST");
            getIntent().removeExtra("PARAM_SHARE_VIDEO_URI_LIST");
            goProcessShareDataView(null, null, null, null, null, null, shareVideoUriList);
        }
        else if (getIntent() != null && "ACTION_GOTO_CHAT_LIST".equals(getIntent().getAction())) {
            invalidateOptionsMenu();
        }
        else {
            checkRemindMute();
        }

        // Reset after the toast so the switch message shows once.
        if (switchedAccount) {
            showToast(getString(R.string.msg_switch_account, PreferenceUtil.getInstance().getNickName(account).isEmpty() ?
                    account : PreferenceUtil.getInstance().getNickName(account)));
            switchedAccount = false;
            Tools.showAppIconBadge(this, account);
        }
        // The read state is synced on a background thread, starting from the last stored sync
        // time.
        new Thread(() -> sendMessageManager.getSyncRead(PreferenceUtil.getInstance().getLastSyncReadTime(account))).start();

        isInApp = true;
        if (ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            boolean isOpenNotificationSetting = false;
            // The device dialog hides the bottom navigation. The tags hint is shown only when that
            // dialog is not.
            if (PreferenceUtil.getInstance().getShowNotifySettingTime() < System.currentTimeMillis() && !Tools.getDeviceName().isEmpty()) {
                isOpenNotificationSetting = true;
                navigation.setVisibility(View.GONE);
                showAutoDetectDeviceDialog();
            }
            if (!isOpenNotificationSetting) {
                if (!PreferenceUtil.getInstance().getHasHintTags()) {
                    FunctionViewUtil.getInstance().showTagsHint(this);
                    PreferenceUtil.getInstance().setHasHintTags(true);
                }
            }
        }
        // At most one of these prompts shows per resume, in the order daily coin, push settings,
        // dark mode, scam, backup. Each stores its time or flag before showing so it does not
        // repeat at once. The coin count is zeroed first so the dialog shows only once per award.
        int MarketingDailyCoin = PreferenceUtil.getInstance().getMarketingDailyCoin(account);
        if (MarketingDailyCoin > 0) {
            PreferenceUtil.getInstance().setMarketingDailyCoin(account, 0);
            showGetCoinDialog(MarketingDailyCoin);
        } else if (isShowPushSettingsNotice()) {
            PreferenceUtil.getInstance().setShowPushSettingsNoticeTime(System.currentTimeMillis());
            FunctionViewUtil.getInstance().showPushSettingsNotice(this, this::goToPushSetting, this::doNotShowAgain);
        } else if (!PreferenceUtil.getInstance().getHasHintDarkMode()) {
            PreferenceUtil.getInstance().setHasHintDarkMode(true);
            FunctionViewUtil.getInstance().showDarkModeHint(this, v -> {
                PreferenceUtil.getInstance().setEnableDarkMode(true);
                switchDarkMode();
            });
        } else if (isShowScamNotice()) {
            PreferenceUtil.getInstance().setShowScamNoticeTime(System.currentTimeMillis());
            FunctionViewUtil.getInstance().showScamNotice(this);
        } else if (isShowBackupNotice()) {
            PreferenceUtil.getInstance().setBackupNoticeTime(System.currentTimeMillis());
            FunctionViewUtil.getInstance().showBackupNotice(this, v -> goBackupActivity());
        }
        isSafeBoxLocked = GlobalData.getInstance(account).isSafeboxLock();

        // Cancelling before posting keeps at most one copy of the check queued.
        if (minCheckRunnable != null) {
            Tools.globalQueue.cancelRunnable(minCheckRunnable);
            Tools.globalQueue.postRunnable(minCheckRunnable);
        }

        // The marketing token is fetched at most once per day: only when the stored check-in
        // timestamp falls on a different day than the synced time.
        if (!Tools.isEqualsOfDay(PreferenceUtil.getInstance().getMarketingChickInTimeStamp(account), SyncTimeUtil.getTime())) {
            getMarketingJWT();
        }

        // run the speed tests again once 15 minutes have passed
        if (SyncTimeUtil.getTime() - PreferenceUtil.getInstance().getSpeedTestTimeStamp(account) > 900000L) {
            s3SpeedTest();
            apiSpeedTest();
        }
    }
}
