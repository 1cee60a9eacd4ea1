/*
 * Lets a group admin turn eight member-permission switches on or off and pick an auto-delete time,
 * then returns both values to the caller. The incoming Intent supplies a permission bitmask under
 * PARAM_ADMIN_LEVEL and a delete time in milliseconds under PARAM_CURRENT_DELETE_TIME. onCreate
 * builds the views, then refreshAdminLevelUI copies the mask's bits onto the switches. Each switch
 * click goes through onClickListener to a per-switch method, which adds or subtracts that switch's
 * power of two in adminLevel. The auto-delete row starts AutoDeleteSettingActivity with request
 * code 20, and its result replaces currentDeleteMilliseconds. Done puts adminLevel and the delete
 * time into the result Intent and finishes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class AdminSetting2Activity extends BaseActivity {

    private static final String TAG = AdminSetting2Activity.class.getSimpleName();
    public static final String PARAM_ADMIN_LEVEL = "PARAM_ADMIN_LEVEL";
    public static final String PARAM_CURRENT_DELETE_TIME = "PARAM_CURRENT_DELETE_TIME";

    /**
     * adminLevel is a bitmask in which bit i, for i from 0 to 7, belongs to one switch. It stays 0
     * when the launching Intent carries no level or a level of 0, because refreshAdminLevelUI is
     * then skipped. currentDeleteMilliseconds is sent to AutoDeleteSettingActivity, read back from
     * it, and returned by Done.
     */
    private long adminLevel, currentDeleteMilliseconds;
    private LinearLayout frameEditProfilePhoto, frameEditGroupName,
                        frameAddMembers, frameRemoveMembers, framePrivateMessagePermission,
                        frameChatHistoryNewMembers, frameInviteByLinkOrQRCode, frameAddEditPost,
                        groupChatWallpaperFrame, autoDeleteFrame;
    private TextView  textCurrentDeleteTime;
    private Switch switchEditProfilePhoto, switchEditGroupName, switchAddMembers, switchRemoveMembers,
                        switchPrivateMessagePermission, switchChatHistoryNewMembers,
                        switchInviteByLinkOrQRCode,switchAddEditPost;

    /**
     * Assigned in initView. onCreate also looks up the same toolbar into a local variable before
     * initView runs.
     */
    Toolbar toolbar;
    private MenuItem menuDoneItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_management);

        //==== Using the common toolbar
        changeFontSize = false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.admin_settings));
        setSupportActionBar(toolbar);

        // Defaults to 1261440000000L when the caller sends no delete time. getMessageSurvivalTime
        // shows that exact value as the no-delete label rather than as a day count.
        currentDeleteMilliseconds = getIntent().getLongExtra(PARAM_CURRENT_DELETE_TIME, 1261440000000L);

        // initView must run before refreshAdminLevelUI, because refreshAdminLevelUI calls
        // setChecked on switches that initView looks up.
        initView();

        long mAdminLevel = getIntent().getLongExtra(PARAM_ADMIN_LEVEL, 0);
        // A level of 0 leaves every switch at its layout default and adminLevel at 0.
        if (mAdminLevel != 0) {
            refreshAdminLevelUI(mAdminLevel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        menuDoneItem = menu.findItem(R.id.done_action);

        SpannableString doneLabel = new SpannableString(getString(R.string.btn_done));
        // Colours the whole title, from index 0 to its length, with the theme colour resolved from
        // R.attr.color_text_highlight.
        doneLabel.setSpan(new ForegroundColorSpan(Tools.getAttrColor(AdminSetting2Activity.this, R.attr.color_text_highlight)),
                0, doneLabel.length(), 0);
        menuDoneItem.setTitle(doneLabel);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done_action:
                // Done sets the result and finishes. The super call below still runs for every
                // item.
                doDoneAction();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    public void setCurrentMsgDeleteTime(String mCurrentDeleteTime) {
        textCurrentDeleteTime.setText(mCurrentDeleteTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Renders the label again from the stored milliseconds on each resume, so the text always
        // matches currentDeleteMilliseconds.
        setCurrentMsgDeleteTime(getMessageSurvivalTime(currentDeleteMilliseconds));
    }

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
        autoDeleteFrame = findViewById(R.id.autoDeleteFrame);
        // The auto-delete row and all eight switches share one listener, which dispatches by view
        // id.
        autoDeleteFrame.setOnClickListener(onClickListener);

        textCurrentDeleteTime = findViewById(R.id.textCurrentDeleteTime);
        groupChatWallpaperFrame = findViewById(R.id.groupChatWallpaperFrame);
        groupChatWallpaperFrame.setVisibility(View.GONE);

        switchEditProfilePhoto = findViewById(R.id.switchEditProfilePhoto);
        switchEditGroupName = findViewById(R.id.switchEditGroupName);
        switchAddMembers = findViewById(R.id.switchAddMembers);
        switchRemoveMembers = findViewById(R.id.switchRemoveMembers);
        switchInviteByLinkOrQRCode = findViewById(R.id.switchInviteByLinkOrQRCode);
        switchPrivateMessagePermission = findViewById(R.id.switchPrivateMessagePermission);
        switchChatHistoryNewMembers = findViewById(R.id.switchChatHistoryNewMembers);
        switchAddEditPost = findViewById(R.id.switchAddEditPost);

        switchEditProfilePhoto.setOnClickListener(onClickListener);
        switchEditGroupName.setOnClickListener(onClickListener);
        switchAddMembers.setOnClickListener(onClickListener);
        switchRemoveMembers.setOnClickListener(onClickListener);
        switchInviteByLinkOrQRCode.setOnClickListener(onClickListener);
        switchPrivateMessagePermission.setOnClickListener(onClickListener);
        switchChatHistoryNewMembers.setOnClickListener(onClickListener);
        switchAddEditPost.setOnClickListener(onClickListener);

        // The private-message and chat-history rows are hidden, but their switches are still wired
        // and still mapped to bits 5 and 6.
        framePrivateMessagePermission.setVisibility(View.GONE);
        frameChatHistoryNewMembers.setVisibility(View.GONE);
    }

    private void goAutoDeleteSettingActivity() {
        Intent intent = new Intent(this, AutoDeleteSettingActivity.class);
        // The delete time is sent as the letter l followed by the milliseconds, so 3600000 becomes
        // "l3600000". onActivityResult expects the same prefix back.
        intent.putExtra("PARAM_ROOM_DATA", "l"+currentDeleteMilliseconds);
        intent.putExtra("type", "ADMIN_SETTING2");
        // Request code 20 is the one matched in onActivityResult.
        goActivityForResult(intent, 20);
    }

    @Override
    public void onBackPressed() {
        // Back finishes without calling setResult. Switch and delete-time changes are therefore
        // not returned unless Done was pressed.
        finishWithAnimate();
    }

    /**
     * A Switch toggles itself before its OnClickListener runs, so isChecked() inside each handler
     * already holds the new state.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switchEditProfilePhoto:
                    switchEditProfilePhoto();
                    break;
                case R.id.switchEditGroupName:
                    switchEditGroupName();
                    break;
                case R.id.switchAddMembers:
                    switchAddMembers();
                    break;
                case R.id.switchRemoveMembers:
                    switchRemoveMembers();
                    break;
                case R.id.switchInviteByLinkOrQRCode:
                    switchInviteByLinkOrQRCode();
                    break;
                case R.id.switchPrivateMessagePermission:
                    switchPrivateMessagePermission();
                    break;
                case R.id.switchChatHistoryNewMembers:
                    switchChatHistoryNewMembers();
                    break;
                case R.id.switchAddEditPost:
                    switchAddEditPost();
                    break;
                case R.id.autoDeleteFrame:
                    goAutoDeleteSettingActivity();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stores the mask and sets each switch from AdminLevelUtil's check for its bit. setChecked
     * does not fire the OnClickListener, so this does not change adminLevel a second time.
     */
    private void refreshAdminLevelUI(long mAdminLevel) {
        adminLevel = mAdminLevel;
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
     * For index 0 to 7, adds 2^index when isOpen is true and subtracts it otherwise. Any other
     * index leaves the mask unchanged. The bit is not tested first, so this assumes its current
     * state is the opposite of isOpen.
     */
    private long getAdminLevelResult(int index, boolean isOpen) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Example: with mask 5 (bits 0 and 2 set), turning on index 1 gives 5 + 2 = 7.
                // Turning off index 0 after that gives 7 - 1 = 6.
                if (isOpen) {
                    adminLevel += (int) Math.pow(2, index);
                } else {
                    adminLevel -= (int) Math.pow(2, index);
                }
                // If the result drops below zero, it is reset to 0.
                if (adminLevel < 0)
                    adminLevel = 0;
                break;
        }
        return adminLevel;
    }

    /**
     * Bits map as follows: 0 profile photo, 1 group name, 2 add members, 3 remove members, 4
     * invite by link or QR code, 5 private message, 6 chat history for new members. Each handler
     * passes its switch's new state.
     */
    private void switchEditProfilePhoto () {
        getAdminLevelResult(0, switchEditProfilePhoto.isChecked());
    }
    private void switchEditGroupName () {
        getAdminLevelResult(1, switchEditGroupName.isChecked());
    }

    private void switchAddMembers () {
        getAdminLevelResult(2, switchAddMembers.isChecked());
    }
    private void switchAddEditPost () {
        // Bit 7 uses the inverse of its switch. Checking it subtracts 128 and unchecking it adds
        // 128, so bit 7 set goes with the switch being off.
        getAdminLevelResult(7, !switchAddEditPost.isChecked());
    }

    private void switchRemoveMembers () {
        getAdminLevelResult(3, switchRemoveMembers.isChecked());
    }

    private void switchInviteByLinkOrQRCode () {
        getAdminLevelResult(4, switchInviteByLinkOrQRCode.isChecked());
    }

    private void switchPrivateMessagePermission () {
        getAdminLevelResult(5, switchPrivateMessagePermission.isChecked());
    }

    private void switchChatHistoryNewMembers () {
        getAdminLevelResult(6, switchChatHistoryNewMembers.isChecked());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 20 with RESULT_OK is handled. Any other result leaves the delete time as it
        // was.
        if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                String roomData = data.getExtras().getString("PARAM_ROOM_DATA");

                // Only a value starting with l is parsed. A parsed 0 is ignored, so the previous
                // time stays. A non-numeric remainder makes Long.parseLong throw.
                if (roomData.startsWith("l")) {
                    long deleteTime = Long.parseLong(roomData.substring(1));
                    if (deleteTime != 0) {
                        currentDeleteMilliseconds = deleteTime;
                        setCurrentMsgDeleteTime(getMessageSurvivalTime(currentDeleteMilliseconds));
                    }
                }
            }
        }
    }

    /**
     * Reads a room string by its first letter. g plus a chat room id gives a GroupInfo:
     * DataManager's current group when its id matches, otherwise the group loaded from the
     * database. c plus an account name gives a Contact. l plus digits gives a Long. Any other
     * prefix, or any exception such as a non-numeric id, gives null.
     */
    private Object getRoomData(String roomData) {
        Object object = null;
        try {
            if (roomData.startsWith("g")) {
                long chatroomId = Long.parseLong(roomData.substring(1));
                GroupInfo group = DataManager.getInstance().getCurrentGroup();
                if (group != null && group.getId() == chatroomId) {
                    object = group;
                } else {
                    object = SecureCommDBManager.getInstance(account).getGroupInfoById(chatroomId);
                }
            } else if (roomData.startsWith("c")) {
                String accountName = roomData.substring(1);
                object = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            } else if (roomData.startsWith("l")) {
                object = Long.parseLong(roomData.substring(1));
            }
        } catch (Exception e) {
            object = null;
        }
        return object;
    }

    /**
     * @param _milliseconds      delete time in milliseconds
     */
    public String getMessageSurvivalTime(long _milliseconds) {
        long time = _milliseconds;
        String result;

        // Picks the largest unit whose threshold the value reaches and truncates with integer
        // division. 1,800,000 ms is under an hour, so it shows 30 min. 7,200,000 ms is under a
        // day, so it shows 2 hours. 172,800,000 ms shows 2 days. Anything under one minute,
        // including 0, shows 0 min.
        if (_milliseconds < (1000 * 60 * 60)) {
            /* 1h */
            time /= 1000 * 60;
            result = time + " " + getString(R.string.min);
        }
        else if (_milliseconds < (1000 * 60 * 60 * 24)) {
            /* 1d */
            time /= 1000 * 60 * 60;
            result = time + " " + getString(R.string.hour);
        }
        else {
            // The default delete time shows the no-delete label instead of a day count.
            if (_milliseconds == 1261440000000L) {
                result = getString(R.string.no_delete);
            } else {
                time /= 1000 * 60 * 60 * 24;
                result = time + " " + getString(R.string.day);
            }
        }

        // The plural suffix is added only when the count is above 1 and the value is not the
        // no-delete default. Counts of 0 and 1 stay singular.
        if (time > 1 && _milliseconds != 1261440000000L) {
            result += getString(R.string.plural);
        }

        return result;
    }
    /**
     Done Action
     **/
    private void doDoneAction() {
        Intent data = new Intent();
        // Returns adminLevel with every toggle since launch applied, together with the delete
        // time, under the same keys that were used to launch this activity.
        data.putExtra(PARAM_ADMIN_LEVEL, adminLevel);
        data.putExtra(PARAM_CURRENT_DELETE_TIME, currentDeleteMilliseconds);
        setResult(RESULT_OK, data);
        finishWithAnimate();
    }
}
