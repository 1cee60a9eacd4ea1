/*
 * Settings screen for an anonymous group chat. It shows the group's name, description, message
 * auto-delete time and wallpaper thumbnail, plus a switch that lets members invite others by link
 * or QR code. onCreate resolves roomData from the PARAM_ROOM_DATA string, and the rest of the
 * class treats it as a GroupInfo. onResume fetches the admin level from the server, shows the
 * delete time and refreshes the wallpaper. One shared click listener opens the editing screens;
 * their results come back through editAnonymousDescLauncher or onActivityResult, which reload the
 * group. The invite switch flips bit 4 of the cached admin level, sends the new level to the
 * server and restores the old one if the request fails.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

public class AnonGroupManagementActivity extends BaseActivity {
    private static final String TAG = AnonGroupManagementActivity.class.getSimpleName();
    Toolbar toolbar;
    private  TextView textCurrentDeleteTime;
    private  ImageView groupChatWallpaperThumb;
    private  LinearLayout frameInviteByLinkOrQRCode;
    private LinearLayout groupChatWallpaperFrame;
    private Switch switchInviteByLinkOrQRCode;
    private  long adminLevel;
    private Object roomData;
    private LinearLayout adminSettingFrame;
    private  Context mContext;
    private TextView anonGroupNameTag,anonDescTag;
    private LinearLayout frameAnonGroupName,frameAnonDesc,frameAnonCategory,autoDeleteFrame;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. On RESULT_OK it rereads the group through GlobalData and shows
     * the new description; a null description leaves the old text.
     */
    ActivityResultLauncher<Intent> editAnonymousDescLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result.getResultCode() == RESULT_OK) {
            GroupInfo newGroupInfo = GlobalData.getInstance(account).getGroupInfo(((GroupInfo)roomData).getId(),SecureCommDBManager.getInstance(account));
            String newAnonymousDesc = newGroupInfo.getIntroduction();
            if(newAnonymousDesc!=null)
                anonDescTag.setText(newAnonymousDesc);
        }
    });

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.activity_anon_group_management);
        mContext = this;
        changeFontSize = false;
        // Without extras roomData stays null. onResume then returns early, and initView skips
        // filling the name and description.
        if (getIntent().getExtras() != null) {
            String extraStr = getIntent().getExtras().getString("PARAM_ROOM_DATA");
            roomData = Tools.getRoomData(extraStr, account);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.text_secret_chat_management);
        setSupportActionBar(toolbar);
        initView();
    }

    public void setCurrentMsgDeleteTime(String msgDeleteTime) {
        textCurrentDeleteTime.setText(msgDeleteTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (roomData == null) {
            return;
        }
        getAdminLevelFromServer();
        // The group's send due date is treated as a message lifetime in milliseconds and formatted
        // by getMessageSurvivalTime.
        setCurrentMsgDeleteTime( getMessageSurvivalTime(((GroupInfo)roomData).getSendDueDate()));
        updateGroupChatWallpaperThumb(roomData);
    }


    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        frameAnonGroupName = findViewById(R.id.frameAnonGroupName);
        frameAnonDesc = findViewById(R.id.frameAnonDesc);
        frameAnonCategory = findViewById(R.id.frameAnonCategory);

        anonGroupNameTag = findViewById(R.id.anonGroupNameTag);
        anonDescTag =findViewById(R.id.anonDescTag);

        frameAnonGroupName.setOnClickListener(onClickListener);
        frameAnonDesc.setOnClickListener(onClickListener);
        frameAnonCategory.setOnClickListener(onClickListener);


        frameInviteByLinkOrQRCode = findViewById(R.id.frameInviteByLinkOrQRCode);
        groupChatWallpaperFrame = findViewById(R.id.groupChatWallpaperFrame);

        autoDeleteFrame = findViewById(R.id.autoDeleteFrame);
        autoDeleteFrame.setOnClickListener(onClickListener);
        textCurrentDeleteTime = findViewById(R.id.textCurrentDeleteTime);
        switchInviteByLinkOrQRCode = findViewById(R.id.switchInviteByLinkOrQRCode);
        groupChatWallpaperThumb = findViewById(R.id.groupChatWallpaperThumb);
        adminSettingFrame = findViewById(R.id.adminSettingFrame);
        // The admin settings entry is shown to every user who opens this screen; adminLevel does
        // not affect its visibility.
        adminSettingFrame.setVisibility(View.VISIBLE);



        switchInviteByLinkOrQRCode.setOnClickListener(onClickListener);
        groupChatWallpaperFrame.setOnClickListener(onClickListener);
        adminSettingFrame.setOnClickListener(onClickListener);
        // The group is looked up again by id through GlobalData. If that returns null, the name
        // and description rows keep their layout defaults.
        GroupInfo anonymousGroupInfo = roomData == null ? null : GlobalData.getInstance(account).getGroupInfo(((GroupInfo)roomData).getId(),SecureCommDBManager.getInstance(account));
        if(anonymousGroupInfo!=null) {
            String anonymousDesc = anonymousGroupInfo.getIntroduction();
            if (anonymousDesc != null)
                anonDescTag.setText(anonymousDesc);
            anonGroupNameTag.setText(anonymousGroupInfo.getTitle());
        }
    }
    private  void goEditAnonCategory(){

    }

    private void goEditAnonDesc(){
        Intent intent = new Intent(mContext, ChangeNicknameActivity.class);
        // The room id is the group id prefixed with "ag". The edited description comes back
        // through editAnonymousDescLauncher, not onActivityResult.
        intent.putExtra("PARAM_ROOM_DATA","ag"+((GroupInfo)roomData).getId());
        intent.putExtra("PARAM_UPDATE_TYPE", 6);
        editAnonymousDescLauncher.launch(intent);
    }

    private void goEditAnonGroupName(){
        Intent intent = new Intent(mContext, EditPersonalDataActivity.class);
        intent.putExtra("PARAM_ROOM_DATA","ag"+((GroupInfo) roomData).getId());
        intent.putExtra("actionType", "ANONYMOUS_GROUP_DATA_EDIT");
        intent.putExtra("anonymousGroupPhotoKey", ((GroupInfo) roomData).getPhotoKey());
        // Request code 83 is the one onActivityResult checks before it reloads and shows the new
        // group name.
        goActivityForResult(intent, 83);
    }

    private void goAdminSetting() {
        // The group is also stored as the current group in DataManager before the admin screen
        // opens, because that screen receives only the group id as an extra.
        DataManager.getInstance().setCurrentGroup((GroupInfo) roomData);
        Intent intent = new Intent(this, AdminSettingActivity.class);
        intent.putExtra("KEY_GROUP_INFO", ((GroupInfo) roomData).getId());
        goActivityForResult(intent, 0);
    }

    private void goGroupChatWallpaperSetting() {
        Intent intent = new Intent(this, ChatWallpaperActivity.class);
        intent.putExtra("EXTRA_GROUP_ID", ((GroupInfo) roomData).getId());
        intent.putExtra("EXTRA_IS_GROUP_ADMIN_WALLPAPER", true);
        intent.setAction("ACTION_GROUP_ADMIN_WALLPAPER");
        goActivity(intent);
    }
    @SuppressLint("NonConstantResourceId")
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frameAnonGroupName:
                    goEditAnonGroupName();
                    break;
                case R.id.frameAnonDesc:
                    goEditAnonDesc();
                    break;
                case R.id.frameAnonCategory:
                    goEditAnonCategory();
                    break;
                case R.id.autoDeleteFrame:
                    goAutoDeleteSettingActivity();
                    break;
                case R.id.adminSettingFrame:
                    goAdminSetting();
                    break;
                case R.id.switchInviteByLinkOrQRCode:
                    // isChecked already holds the state after the tap. Turning the switch on is
                    // sent at once. Turning it off first asks for confirmation, and choosing No
                    // re-checks the switch so it matches the unchanged admin level.
                    if (switchInviteByLinkOrQRCode.isChecked()) {
                        switchInviteByLinkOrQRCode(roomData, true);
                    } else {
                        FunctionViewUtil.getInstance().showNewTwoOptionDialog(mContext, getString(R.string.text_disable_qrcode_link_prompt),
                                getString(R.string.btn_yes), getString(R.string.btn_no), view -> {
                            switchInviteByLinkOrQRCode(roomData, false);
                        }, view -> {
                            switchInviteByLinkOrQRCode.setChecked(true);
                        });
                    }
                    break;
                case R.id.groupChatWallpaperFrame:
                    goGroupChatWallpaperSetting();
                    break;
            }
        }
    };



    private void goAutoDeleteSettingActivity() {
        Intent intent = new Intent(this, AutoDeleteSettingActivity.class);
        // For a group the type extra ADMIN_SETTING is added as well. onActivityResult ignores
        // request code 58; it reloads the group only when the returned intent carries the action
        // ACTION_SET_MESSAGE_SURVIVAL_TIME.
        if (roomData instanceof Contact) {
            intent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
        } else if (roomData instanceof GroupInfo) {
            intent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
            intent.putExtra("type", "ADMIN_SETTING");
        }
        goActivityForResult(intent, 58);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Runs on every onResume behind a progress dialog. On success the level, a Long, goes to
     * refreshAdminLevelUI. On failure the message is shown and the invite-by-link row is hidden.
     */
    private void getAdminLevelFromServer() {
        GroupInfo groupInfo = (GroupInfo) roomData;
        showProgressDialog();
        MessagesController.OnResponseListener onResponseListener = new MessagesController.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object t) {
                hideProgressDialog();
                refreshAdminLevelUI((Long) t);
            }

            @Override
            public void onRequestFail(String message) {
                hideProgressDialog();
                showErrorToast(message);
                setVisible(frameInviteByLinkOrQRCode, View.GONE);
            }
        };

        //get admin level
        MessagesController.getInstance(account).getAdminLevelFromServer(groupInfo, onResponseListener);
    }

    private void setVisible(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The server value becomes the base that getAdminLevelResult adds to or subtracts from. The
     * switch is set from bit 4 through AdminLevelUtil.
     */
    private void refreshAdminLevelUI(long result) {
        adminLevel = result;
        boolean allowInviteByCard = AdminLevelUtil.isMemberInviteByLinkOrQRCode(result);
        switchInviteByLinkOrQRCode.setChecked(allowInviteByCard);
    }

    // Each permission index is one bit of the admin level bitmask
    private long getAdminLevelResult(int index, boolean isAllow) {
        // Adds or subtracts 2^index without testing the bit. Allow should therefore be asked only
        // when the bit is clear, and disallow only when it is set, or other bits change. Example:
        // level 5 (bits 0 and 2) with index 4 allowed gives 5 + 16 = 21; disallowing it then gives
        // 5 again. Results below zero become 0, and an index outside 0 to 7 returns the level
        // unchanged. The field itself is updated before the server answers.
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (isAllow) {
                    adminLevel += (int) Math.pow(2, index);
                } else {
                    adminLevel -= (int) Math.pow(2, index);
                }
                if (adminLevel < 0) {
                    adminLevel = 0;
                }
                break;
        }
        return adminLevel;
    }

    /**
     * The previous level is saved first because getAdminLevelResult changes the field in place.
     * The local adminLevel holds the new value that is sent and later stored.
     */
    @SuppressLint("CheckResult")
    private void switchInviteByLinkOrQRCode(Object roomData, boolean isAllow) {
        GroupInfo groupInfo = (GroupInfo) roomData;
        showProgressDialog();

        long previousAdminLevel = this.adminLevel;
        long adminLevel = getAdminLevelResult(4,isAllow);
        showProgressDialog();

        AccountManager.getInstance().setMemberAdminLevel(PreferenceUtil.getInstance().getAccountId(account),PreferenceUtil.getInstance().getToken(account),groupInfo.getId(),
                adminLevel).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe( response -> {
            hideProgressDialog();
            // Status 1 counts as success: the new level is written for the group in the database
            // and the chatroom data is requested again. Any other status shows the response's
            // message, restores the saved level and flips the switch back.
            if(response.getInt("status") == 1) {
                        SecureCommDBManager.getInstance(account).updateGroupAdminLevel(groupInfo.getId(), adminLevel);
                        RetainMessageHandler.getInstance(account).getChatroomData(groupInfo.getId());
            } else {
                showErrorToast(response.getInt("message"));
                this.adminLevel = previousAdminLevel;
                switchInviteByLinkOrQRCode.setChecked(!isAllow);
            }
        }, e -> {
            // A thrown error rolls back the same way and is also reported to Crashlytics.
            hideProgressDialog();
            this.adminLevel = previousAdminLevel;
            switchInviteByLinkOrQRCode.setChecked(!isAllow);
            showErrorToast();
            FirebaseCrashlytics.getInstance().recordException(e);
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This check does not depend on the request code. Any returned intent with this action and
        // RESULT_OK reloads roomData, so the next onResume shows the new delete time.
        if(data!=null && data.getAction()!=null){
            switch (data.getAction()) {
                case "ACTION_SET_MESSAGE_SURVIVAL_TIME":
                    if (resultCode == RESULT_OK) {
                        roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo)roomData).getId());
                    }
                    break;
            }
        }

        // Reloads roomData from the database after the name editor, then reads the title through
        // GlobalData; a null title leaves the old name.
        if(requestCode == 83 && resultCode == RESULT_OK) {
            roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo)roomData).getId());
            GroupInfo newGroupInfo = GlobalData.getInstance(account).getGroupInfo(((GroupInfo)roomData).getId(),SecureCommDBManager.getInstance(account));
            String newAnonymousName = newGroupInfo.getTitle();
            if(newAnonymousName!=null)
                anonGroupNameTag.setText(newAnonymousName);
        }
    }

    /**
     * Converts milliseconds to whole minutes below one hour, whole hours below one day and whole
     * days otherwise, dropping any remainder; 1261440000000 alone maps to the no-delete text.
     * Example: 5400000 is at least an hour, so 5400000 / 3600000 gives 1 hour with no plural
     * suffix. 172800000 gives 2 days and takes the suffix. Values under a minute give 0 min. The
     * plural check uses the converted count, and its second condition excludes the unconverted
     * no-delete value.
     */
    public String getMessageSurvivalTime(long survivalTime) {
        String timeStr = "";
        if (survivalTime < 3600000L) {
            survivalTime = survivalTime / 60000L;
            timeStr = "" + survivalTime + " " + this.getString(R.string.min);
        } else if (survivalTime < 86400000L) {
            survivalTime = survivalTime / 3600000L;
            timeStr = "" + survivalTime + " " + this.getString(R.string.hour);
        } else if (survivalTime == 1261440000000L) {
            timeStr = this.getString(R.string.no_delete);
        } else {
            survivalTime = survivalTime / 86400000L;
            timeStr = "" + survivalTime + " " + this.getString(R.string.day);
        }

        if (survivalTime > 1 &&
                survivalTime != 1261440000000L) {
            timeStr = timeStr + this.getString(R.string.plural);
        }
        return timeStr;
    }

    /**
     * Looks for the group's wallpaper file under the "o" variant path and shows it at once if it
     * exists. Otherwise the thumbnail is hidden while the file downloads. When the download
     * finishes the path is recomputed, and if it is not empty the image is shown on the UI thread.
     */
    private void updateGroupChatWallpaperThumb(Object roomData) {
        if (groupChatWallpaperThumb != null) {
            groupChatWallpaperThumb.setClipToOutline(true);
        }
        long groupId = ((GroupInfo) roomData).getId();
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
        String photoPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupId), groupInfo.getBackgroundKey(), "o", account);
        if (new File(photoPath).exists()) {
            groupChatWallpaperThumb.setVisibility(View.VISIBLE);
            Tools.displayImageFromFilePath(this, groupChatWallpaperThumb, photoPath);
        } else {
            groupChatWallpaperThumb.setVisibility(View.GONE);
            PictureUtil.downloadGroupBackgroundFile(groupId, groupInfo.getBackgroundKey(), new PictureUtil.OnFinishListener() {
                @Override
                public void finish() {
                    String path = PictureUtil.getGroupBackgroundPath(String.valueOf(groupId), groupInfo.getBackgroundKey(), "o", account);
                    if (!path.isEmpty()) {
                        AndroidUtilities.runOnUIThread(()-> {
                            groupChatWallpaperThumb.setVisibility(View.VISIBLE);
                            Tools.displayImageFromFilePath(mContext, groupChatWallpaperThumb, path);
                        });
                    } else {
                        AndroidUtilities.runOnUIThread(()-> groupChatWallpaperThumb.setVisibility(View.GONE));
                    }
                }
            }, account);
        }
    }
}
