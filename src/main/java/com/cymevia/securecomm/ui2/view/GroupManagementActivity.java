/*
 * Shows a group's member-permission screen, where an admin turns eight permission switches on or
 * off, each tied to one bit of a numeric admin level. onCreate parses the room string from the
 * intent into roomData, and each onResume fetches the current level from the server through
 * MessagesController, then fills the switches, the message delete time and the wallpaper
 * thumbnail. A switch click computes a new level from the adminLevel field through
 * getAdminLevelResult and sends it with AccountManager.setMemberAdminLevel on an IO thread. If the
 * server accepts it, the level is stored in the field and the local database; on a rejection or
 * error the switch is flipped back. Other rows open the auto-delete, wallpaper and admin-setting
 * screens, and a result from the auto-delete screen reloads the group from the database.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

/**
 * Most actions on this screen cast roomData to GroupInfo, so the screen relies on being opened
 * with a "g"-prefixed room string.
 */
public class GroupManagementActivity extends BaseActivity {

    private static final String TAG = "GroupManagementActivity";

    Toolbar toolbar;

    private Context mContext;

    /**
     * Each permission frame holds one switch row; a failed level fetch hides all eight permission
     * frames, and initView hides the private-message and chat-history frames from the start.
     */
    private LinearLayout frameEditProfilePhoto,frameEditGroupName,frameAddMembers,frameRemoveMembers,
            frameInviteByLinkOrQRCode,framePrivateMessagePermission,frameChatHistoryNewMembers,
            adminSettingFrame, frameAddEditPost;

    /**
     * Each switch's click handler changes one bit of adminLevel, bits 0 to 7 in declaration order;
     * refreshAdminLevelUI sets their checked state from the server level.
     */
    private Switch switchEditProfilePhoto,switchEditGroupName,switchAddMembers,switchRemoveMembers,
            switchInviteByLinkOrQRCode,switchPrivateMessagePermission,switchChatHistoryNewMembers
            ,switchAddEditPost;
    /**
     * Holds the text built by getMessageSurvivalTime from the group's send due date.
     */
    private TextView textCurrentDeleteTime;
    private LinearLayout autoDeleteFrame;
    private LinearLayout groupChatWallpaperFrame;
    private ImageView groupChatWallpaperThumb;

    /**
     * Read from EXTRA_CHAT_ROOM_ID; Bundle.getLong gives 0 when that extra is absent.
     */
    private Long mChatRoomId;

    /**
     * The last level known to match the server: it is set from the fetch in refreshAdminLevelUI
     * and replaced only after the server accepts a change, so getAdminLevelResult always builds on
     * a confirmed value.
     */
    private long adminLevel;

    /**
     * Holds the setMemberAdminLevel subscriptions so that onDestroy can dispose any request still
     * in flight.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // "g:群組:groupId"  "c:聊天:accountName"  "l:id"
    private Object roomData;

    /**
     * Reads the room string and the chat room id from the extras; with no extras roomData stays
     * null and onResume skips all loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_management);

        mContext = this;
        changeFontSize = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.group_management));

        setSupportActionBar(toolbar);

        if (getIntent().getExtras() != null) {
            // PARAM_ROOM_DATA uses the same one-letter prefix format that
            // goAutoDeleteSettingActivity builds, such as "g" followed directly by the group id.
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
            mChatRoomId = getIntent().getExtras().getLong("EXTRA_CHAT_ROOM_ID");
        }

        initView();
    }

    /**
     * Turns the room string into an object by its first letter: "g" plus an id gives a GroupInfo,
     * "c" plus an account name a Contact, and "l" plus a number a Long. For example "g42" looks up
     * group 42. A null string or an unparsable number throws inside the try, and the exception is
     * swallowed, so the result is null. Any other prefix also returns null.
     */
    private Object getRoomData(String roomData) {
        Object obj = null;
        try {
            if (roomData.startsWith("g")) // g:群組:groupId
            {
                // 檢查緩存
                long groupId = Long.parseLong(roomData.substring(1));

                // goAdminSetting stores the group in this same DataManager cache before it opens
                // the admin screen.
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();

                //如果緩存群組為空, 或 群組ID不符, 則到後台資料庫取出群組資料
                if (groupInfo == null || groupInfo.getId() != groupId)
                    groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);

                obj = groupInfo;
            } else if (roomData.startsWith("c")) {//c:聊天:accountName
                // Everything after the "c" is taken as the account name, unchanged.
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(roomData.substring(1));

                obj = contact;

            } else if (roomData.startsWith("l")) {
                // For "l" the object is just the parsed number, with no database lookup.
                obj = Long.parseLong(roomData.substring(1));
            }
        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * Sets the label text directly; onResume fills it with the string from getMessageSurvivalTime.
     */
    public void setCurrentMsgDeleteTime(String msgDeleteTime) {
        textCurrentDeleteTime.setText(msgDeleteTime);
    }

    /**
     * Runs on first show and again after each return from another screen, so the level, delete
     * time and thumbnail are reloaded every time. Android calls onActivityResult before onResume,
     * so a group reloaded there is the one read here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (roomData == null)
            return;

        // Starts the asynchronous level fetch first; the delete time and thumbnail below are
        // filled from local data at once, without waiting for the fetch.
        getAdminLevelFromServer();
        GroupInfo groupInfo = (GroupInfo) roomData;
        // getSendDueDate is passed as a duration in milliseconds, which is how
        // getMessageSurvivalTime reads it.
        String deleteTime = getMessageSurvivalTime(groupInfo.getSendDueDate());
        setCurrentMsgDeleteTime(deleteTime);
        updateGroupChatWallpaperThumb(roomData);
    }

    /**
     * One listener serves every switch and frame and dispatches on the view id. It reacts to
     * clicks, not to checked-state changes, so the setChecked calls in refreshAdminLevelUI and in
     * the revert paths never send a request. A Switch has already toggled by the time onClick
     * runs, so isChecked in each handler reads the new state.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.switchEditProfilePhoto:
                    switchEditProfilePhoto(roomData);
                    break;
                case R.id.switchEditGroupName:
                    switchEditGroupName(roomData);
                    break;
                case R.id.switchAddMembers:
                    switchAddMembers(roomData);
                    break;
                case R.id.switchRemoveMembers:
                    switchRemoveMembers(roomData);
                    break;
                case R.id.switchInviteByLinkOrQRCode:
                    switchInviteByLinkOrQRCode(roomData);
                    break;
                case R.id.switchPrivateMessagePermission:
                    switchPrivateMessagePermission(roomData);
                    break;
                case R.id.switchChatHistoryNewMembers:
                    switchChatHistoryNewMembers(roomData);
                    break;
                case R.id.switchAddEditPost:
                    switchAddEditPost(roomData);
                    break;
                case R.id.autoDeleteFrame:
                    goAutoDeleteSettingActivity();
                    break;
                case R.id.groupChatWallpaperFrame:
                    goGroupChatWallpaperSetting();
                    break;
                case R.id.adminSettingFrame:
                    goAdminSetting();
                break;
            }
        }
    };

    /**
     * Finds the views and wires the listener. It has to run after setContentView, and before
     * onResume, because the handlers and refreshAdminLevelUI use these fields.
     */
    private void initView() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        frameEditProfilePhoto = findViewById(R.id.frameEditProfilePhoto);
        frameEditGroupName = findViewById(R.id.frameEditGroupName);
        frameAddMembers = findViewById(R.id.frameAddMembers);
        frameRemoveMembers = findViewById(R.id.frameRemoveMembers);
        framePrivateMessagePermission = findViewById(R.id.framePrivateMessagePermission);
        frameChatHistoryNewMembers = findViewById(R.id.frameChatHistoryNewMembers);
        frameInviteByLinkOrQRCode = findViewById(R.id.frameInviteByLinkOrQRCode);
        frameAddEditPost = findViewById(R.id.frameAddEditPost);
        groupChatWallpaperFrame = findViewById(R.id.groupChatWallpaperFrame);
        autoDeleteFrame = findViewById(R.id.autoDeleteFrame);
        autoDeleteFrame.setOnClickListener(onClickListener);
        textCurrentDeleteTime = findViewById(R.id.textCurrentDeleteTime);

        switchEditProfilePhoto = findViewById(R.id.switchEditProfilePhoto);
        switchEditGroupName = findViewById(R.id.switchEditGroupName);
        switchAddMembers = findViewById(R.id.switchAddMembers);
        switchRemoveMembers = findViewById(R.id.switchRemoveMembers);
        switchInviteByLinkOrQRCode = findViewById(R.id.switchInviteByLinkOrQRCode);
        switchPrivateMessagePermission = findViewById(R.id.switchPrivateMessagePermission);
        switchChatHistoryNewMembers = findViewById(R.id.switchChatHistoryNewMembers);
        switchAddEditPost = findViewById(R.id.switchAddEditPost);
        groupChatWallpaperThumb = findViewById(R.id.groupChatWallpaperThumb);

        adminSettingFrame = findViewById(R.id.adminSettingFrame);
        // The admin-setting row is always shown, unlike the permission rows, which a failed fetch
        // hides.
        adminSettingFrame.setVisibility(View.VISIBLE);

        switchEditProfilePhoto.setOnClickListener(onClickListener);
        switchEditGroupName.setOnClickListener(onClickListener);
        switchAddMembers.setOnClickListener(onClickListener);
        switchRemoveMembers.setOnClickListener(onClickListener);
        switchInviteByLinkOrQRCode.setOnClickListener(onClickListener);
        switchPrivateMessagePermission.setOnClickListener(onClickListener);
        switchChatHistoryNewMembers.setOnClickListener(onClickListener);
        switchAddEditPost.setOnClickListener(onClickListener);
        groupChatWallpaperFrame.setOnClickListener(onClickListener);
        adminSettingFrame.setOnClickListener(onClickListener);

        // These two rows start hidden, and nothing in this class shows them again, though
        // refreshAdminLevelUI still sets their switches.
        framePrivateMessagePermission.setVisibility(View.GONE);
        frameChatHistoryNewMembers.setVisibility(View.GONE);
    }

    /**
     * Puts the group in DataManager's current-group cache, which getRoomData also reads, then
     * opens the admin screen with the group id under KEY_GROUP_INFO. onActivityResult ignores
     * request codes and reacts only to an action returned in the intent.
     */
    private void goAdminSetting() {
        DataManager.getInstance().setCurrentGroup((GroupInfo) roomData);

        Intent intent = new Intent(GroupManagementActivity.this, AdminSettingActivity.class);
        intent.putExtra("KEY_GROUP_INFO", ((GroupInfo) roomData).getId());
        goActivityForResult(intent, 0);
    }

    /**
     * Opens the wallpaper screen in group-admin mode, marked by both an extra and the intent
     * action. It is started without a result, so the thumbnail is refreshed by the next onResume
     * instead.
     */
    private void goGroupChatWallpaperSetting() {
        Intent i = new Intent(mContext, ChatWallpaperActivity.class);
        i.putExtra("EXTRA_GROUP_ID", ((GroupInfo) roomData).getId());
        i.putExtra("EXTRA_IS_GROUP_ADMIN_WALLPAPER", true);
        i.setAction("ACTION_GROUP_ADMIN_WALLPAPER");
        goActivity(i);
    }

    /**
     * Passes the room in the prefix format that getRoomData parses and adds the ADMIN_SETTING type
     * only for a group. When the returned intent carries ACTION_SET_MESSAGE_SURVIVAL_TIME,
     * onActivityResult reloads the group. If roomData is neither type, the intent goes out with no
     * room extra.
     */
    private void goAutoDeleteSettingActivity() {
        Intent i = new Intent(GroupManagementActivity.this, AutoDeleteSettingActivity.class);
        if (roomData instanceof Contact) {
            i.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
        } else if (roomData instanceof GroupInfo) {
            i.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
            i.putExtra("type", "ADMIN_SETTING");
        }
        goActivityForResult(i, 58);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Disposing the pending requests first stops their callbacks from touching views or dialogs
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Shows a progress dialog and asks MessagesController for the group's level; the listener
     * hides the dialog on either outcome. On success the result is unboxed as a Long and passed to
     * refreshAdminLevelUI. On failure the error is shown and every permission row is hidden, so
     * none of the switches can be clicked without a known level.
     */
    private void getAdminLevelFromServer() {
        GroupInfo groupInfo = (GroupInfo) roomData;
        showProgressDialog();
        MessagesController.OnResponseListener listener = new MessagesController.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                hideProgressDialog();
                long adminLevel = (Long) obj;
                refreshAdminLevelUI(adminLevel);
            }

            @Override
            public void onRequestFail(String errorMsg) {
                hideProgressDialog();
                showErrorToast(errorMsg);
                setVisible(frameEditProfilePhoto, View.GONE);
                setVisible(frameEditGroupName, View.GONE);
                setVisible(frameAddMembers, View.GONE);
                setVisible(frameRemoveMembers, View.GONE);
                setVisible(frameInviteByLinkOrQRCode, View.GONE);
                setVisible(framePrivateMessagePermission, View.GONE);
                setVisible(frameChatHistoryNewMembers, View.GONE);
                setVisible(frameAddEditPost, View.GONE);
            }
        };

        MessagesController.getInstance(account).getAdminLevelFromServer(groupInfo, listener);
    }

    /**
     * The null check lets the failure path call this for every frame without guarding each one.
     */
    private void setVisible(View view, int visibility) {
        if (view != null)
            view.setVisibility(visibility);
    }

    /**
     * Stores the level first, because every later toggle computes its result from this field. It
     * then sets each switch from one AdminLevelUtil test of that level.
     */
    private void refreshAdminLevelUI(long adminLevel) {
        this.adminLevel = adminLevel;

        switchEditProfilePhoto.setChecked(AdminLevelUtil.isMemberEditProfilePhoto(adminLevel));
        switchEditGroupName.setChecked(AdminLevelUtil.isMemberEditGroupName(adminLevel));
        switchAddMembers.setChecked(AdminLevelUtil.isMemberAddMembers(adminLevel));
        switchRemoveMembers.setChecked(AdminLevelUtil.isMemberRemoveMembers(adminLevel));
        switchInviteByLinkOrQRCode.setChecked(AdminLevelUtil.isMemberInviteByLinkOrQRCode(adminLevel));
        switchPrivateMessagePermission.setChecked(AdminLevelUtil.isMemberPrivateMessagePermission(adminLevel));
        switchChatHistoryNewMembers.setChecked(AdminLevelUtil.isMemberChatHistoryNewMembers(adminLevel));
        switchAddEditPost.setChecked(AdminLevelUtil.isAddEditPost(adminLevel));
    }

    /**
     * Each position 0 to 7 is one bit of adminLevel. Turning it on adds 2^position and turning it
     * off subtracts it. For example, a level of 5 (bits 0 and 2) with position 1 on gives 7, and
     * with position 2 off gives 1. The field is left as is; the caller stores the result once the
     * server accepts it, so the next toggle builds on that value. Any result below 0 is clamped to
     * 0, and positions outside 0 to 7 return the level unchanged.
     */
    private long getAdminLevelResult(int position, boolean value) {
        // Works on a local copy, so a request the server rejects leaves the field untouched.
        long adminLevel = this.adminLevel;

        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0~7: add or subtract 2^position, never below 0

                if (value)
                    adminLevel += (int) Math.pow(2, position);
                else
                    adminLevel -= (int) Math.pow(2, position);

                if(adminLevel <0)
                    adminLevel=0;
                break;
        }

        return adminLevel;
    }

    /**
     * Sends bit 0 of the level for this group. For example, with adminLevel 4 and the switch just
     * checked, the result is 5. If the reply has status 1, the field and the database both get 5;
     * otherwise the field stays 4 and the switch is set back. The other seven handlers follow the
     * same steps with their own bit.
     */
    private void switchEditProfilePhoto(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchEditProfilePhoto.isChecked();
        long result = getAdminLevelResult(0, value);

        showProgressDialog();
        // The account id and token come from PreferenceUtil for the current account. The request
        // runs on an IO thread, and the reply is handled on the main thread so the views can be
        // changed.
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    // Status 1 means the server accepted the change. Only then are the field and
                    // the stored group level updated, which keeps both equal to the server's
                    // value.
                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        // On a rejection the message field holds an integer error code. The code
                        // is shown, and the switch returns to its state before the click.
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchEditProfilePhoto.setChecked(!value);
                    }

                }, (throwable) -> {
                    // Network and parse errors also revert the switch and are recorded in
                    // Crashlytics.
                    hideProgressDialog();
                    switchEditProfilePhoto.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Same request and revert flow as switchEditProfilePhoto, for bit 1 (value 2).
     */
    private void switchEditGroupName(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchEditGroupName.isChecked();
        long result = getAdminLevelResult(1, value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchEditGroupName.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    switchEditGroupName.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Same flow for bit 2 (value 4); for example, level 3 with this switch checked gives 7.
     */
    private void switchAddMembers(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchAddMembers.isChecked();
        long result = getAdminLevelResult(2, value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchAddMembers.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    switchAddMembers.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Same flow for bit 3 (value 8); for example, level 13 with the switch unchecked gives 5.
     */
    private void switchRemoveMembers(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchRemoveMembers.isChecked();
        long result = getAdminLevelResult(3, value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchRemoveMembers.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    showErrorToast();
                    switchRemoveMembers.setChecked(!value);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Same flow for bit 4 (value 16).
     */
    private void switchInviteByLinkOrQRCode(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchInviteByLinkOrQRCode.isChecked();
        showProgressDialog();

        long result = getAdminLevelResult(4, value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchInviteByLinkOrQRCode.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    switchInviteByLinkOrQRCode.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Same flow for bit 5 (value 32); its row starts hidden in initView.
     */
    private void switchPrivateMessagePermission(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchPrivateMessagePermission.isChecked();
        long result = getAdminLevelResult(5, value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchPrivateMessagePermission.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    switchPrivateMessagePermission.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Same flow for bit 6 (value 64); its row also starts hidden.
     */
    private void switchChatHistoryNewMembers(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchChatHistoryNewMembers.isChecked();
        long result = getAdminLevelResult(6, value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchChatHistoryNewMembers.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    switchChatHistoryNewMembers.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Bit 7 (value 128) is driven by the inverse of the switch: a checked switch passes false and
     * subtracts 128, and an unchecked one adds 128. For example, from level 130, checking the
     * switch sends 2. On failure the switch is still restored to its own state before the click.
     */
    private void switchAddEditPost(Object roomData) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        boolean value = switchAddEditPost.isChecked();

        long result = getAdminLevelResult(7, !value);

        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMemberAdminLevel(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId(), result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {

                    hideProgressDialog();
                    int status = res.getInt("status");

                    if (status == 1)
                    {
                        adminLevel = result;
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), result);
                    } else {
                        int errorCode = res.getInt("message");
                        showErrorToast(errorCode);
                        switchAddEditPost.setChecked(!value);
                    }

                }, (throwable) -> {
                    hideProgressDialog();
                    switchAddEditPost.setChecked(!value);
                    showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }));
    }

    /**
     * Acts on the returned action, not the request code. When the auto-delete screen returns
     * ACTION_SET_MESSAGE_SURVIVAL_TIME with RESULT_OK, roomData is replaced by a fresh GroupInfo
     * from the database, so the onResume that follows shows the new delete time. A null intent, a
     * null action or any other action changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (returnIntent != null) {
            String action = returnIntent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_SET_MESSAGE_SURVIVAL_TIME":
                        if (resultCode == RESULT_OK) {
                            roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo) roomData).getId());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Picks a unit by size and truncates the count. Under 3,600,000 ms gives minutes, under
     * 86,400,000 ms gives hours, and anything larger gives days. For example 5,400,000 ms gives "1
     * hour", 172,800,000 ms gives "2 days" plus the plural string, and anything under 60,000 ms
     * gives "0 min".
     */
    public String getMessageSurvivalTime(long time) {
        String survivalTimeString;
        if (time < 60 * 60 * 1000) {
            time /= 60 * 1000;
            survivalTimeString = time + " " + getString(R.string.min);
        } else if (time < 24 * 60 * 60 * 1000) {
            time /= 60 * 60 * 1000;
            survivalTimeString = time + " " + getString(R.string.hour);
        } else if (time == 24L * 60 * 60 * 1000 * 365 * 40) {
            survivalTimeString = getString(R.string.no_delete);
        } else {
            time /= 24 * 60 * 60 * 1000;
            survivalTimeString = time + " " + getString(R.string.day);
        }

        // The plural string is added straight after the unit only when the truncated count is
        // above 1, so 0 and 1 stay singular. In the no-delete branch time is not divided and still
        // equals the product, and the second test keeps the suffix off that text.
        return time > 1 && time != 24L * 60 * 60 * 1000 * 365 * 40 ? survivalTimeString + getString(R.string.plural) : survivalTimeString;
    }

    /**
     * Shows the group's background in the thumbnail. It reads the group again from the database by
     * id to get the current background key, builds the local path with PictureUtil, and displays
     * the file if it exists. Otherwise it hides the thumbnail and starts a download, and when the
     * download finishes the path is rebuilt and the thumbnail shown.
     */
    private void updateGroupChatWallpaperThumb(Object roomData) {
        if (groupChatWallpaperThumb != null) {
            // Clips the image to the view's outline, so it follows the view's background shape.
            groupChatWallpaperThumb.setClipToOutline(true);
        }
        long groupId = ((GroupInfo) roomData).getId();

        // Read fresh instead of from roomData, so a background changed on the wallpaper screen
        // appears on the next resume.
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);

        String groupBgImgPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupId), groupInfo.getBackgroundKey(), "o", account);
        File imgFile = new File(groupBgImgPath);
        if (imgFile.exists()) {
            groupChatWallpaperThumb.setVisibility(View.VISIBLE);
            Tools.displayImageFromFilePath(this, groupChatWallpaperThumb, groupBgImgPath);
        } else {
            groupChatWallpaperThumb.setVisibility(View.GONE);
            // When the download finishes, the listener hands both outcomes to
            // AndroidUtilities.runOnUIThread. It shows the thumbnail when the rebuilt path is
            // non-empty and keeps it hidden otherwise.
            PictureUtil.downloadGroupBackgroundFile(groupId, groupInfo.getBackgroundKey(), new PictureUtil.OnFinishListener() {
                @Override
                public void finish() {
                    String bgImgPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupId), groupInfo.getBackgroundKey(), "o", account);
                    if (!bgImgPath.isEmpty()) {
                        AndroidUtilities.runOnUIThread(() -> {
                            groupChatWallpaperThumb.setVisibility(View.VISIBLE);
                            Tools.displayImageFromFilePath(mContext, groupChatWallpaperThumb, bgImgPath);
                        });
                    } else {
                        AndroidUtilities.runOnUIThread(() -> {
                            groupChatWallpaperThumb.setVisibility(View.GONE);
                        });
                    }
                }
            }, account);
        }
    }
}
