/*
 * Shows and edits the settings of one chat, which is a group, a one-to-one contact or a bare
 * numeric room id. A string key whose first letter picks the kind is resolved into roomData, and
 * every handler branches on roomData with instanceof. onResume reloads the row from the local
 * database, sets which rows are visible and asks the presenter to load. The MQTT listener
 * registered there keeps the admin level and member list current until onStop. Edits write to the
 * database and contact cache, call account APIs off the main thread, or open another screen whose
 * result returns through onActivityResult by request code.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.ChatroomSettingModel;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.presenter.ChatroomSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.IChatroomSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.KanbanCardDelegatesView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatroomSettingActivity extends BaseActivity implements IChatroomSettingView, MqttCallback {
    private static final String TAG = ChatroomSettingActivity.class.getSimpleName();
    private static final int thumbSize = 72;
    /**
     * Extra holding the room key string. Its first character selects the kind: "g42" is group 42,
     * "calice" is the contact with account name alice, and "l7" is the Long 7. onBackPressed, the
     * search button and several result paths send keys in the same format back to the caller.
     */
    public static final String PARAM_ROOM_DATA = "PARAM_ROOM_DATA";
    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_CHAT_ROOM_ID = "EXTRA_CHAT_ROOM_ID";
    public static final String EXTRA_IS_GROUP_ADMIN_WALLPAPER = "EXTRA_IS_GROUP_ADMIN_WALLPAPER";
    /**
     * Boolean extra, false when absent. refreshView reads it to hide most rows, and
     * goChatWallpaperActivity passes it on.
     */
    public static final String PARAM_SECRET_BASE = "PARAM_SECRET_BASE";
    public static final String EXTRA_FROM = "EXTRA_FROM";

    private Activity mActivity;
    Toolbar toolbar;
    private IChatroomSettingPresenter presenter;
    /**
     * Holds a GroupInfo, a Contact, a Long or null, as produced by getRoomData. Many handlers
     * replace it with a freshly loaded row, so the other methods always read the latest assignment
     * instead of caching their own copy.
     */
    private Object roomData;
    /**
     * mGroupId is set only in onResume for groups and stays null otherwise, which the
     * GroupMemberList MQTT case checks. mChatRoomId comes from the extras and is 0 when the extra
     * is missing, because Bundle.getLong defaults to 0.
     */
    private Long mGroupId, mChatRoomId;

    private LinearLayout muteLayout;
    LinearLayout frameNickName;
    LinearLayout frameRemark;
    LinearLayout frameTag;
    LinearLayout frameGroupName;
    private ImageButton muteImgBtn;
    private ImageButton searchImgBtn;
    private ImageButton shareImgBtn;
    TextView textNickName;
    TextView membersTitleTxt;
    TextView textTag;
    Switch switchNoRead, switchFavorite, switchWebsite;
    TextView textMembers, textCurrentDeleteTime;
    TextView newBadge;
    private LinearLayout memberListLayout;
    private ViewGroup frameReport;

    private View bottomSheet;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    RelativeLayout noDisturbFrame;
    FrameLayout autoDeleteFrameUnderLine;
    LinearLayout frameWebsite;
    LinearLayout frameDeleteAll, frameMembers, frameLeaveGroup, frameBlock, autoDeleteFrame, frameAdminSettings;

    private boolean isSecretBase;

    private LinearLayout chatGalleryLayout;
    LinearLayout chatWallpaperItem;
    private ImageButton chatGalleryBtn;
    private ImageButton addMemberImgBtn;
    private ImageButton lotteryImgBtn;
    private LinearLayout addMemberLayout;
    private LinearLayout sendHaveReadNotifyItem;
    private TextView sendHaveReadNotifyDesc;
    private LinearLayout searchLayout;
    private LinearLayout lotteryLayout;
    private LinearLayout shareLayout;
    private View emptySpace;
    private ImageView chatWallpaperThumb;
    private TextView remarkContentTxt;

    private String from;
    /**
     * Read by the request-code 2 result. While it is empty, that path shows an error toast instead
     * of opening the crop screen.
     */
    private String thumbPath = "";
    /**
     * Permission bits for the current group, 0 until getAdminLevelFromServer succeeds or an
     * UpdateChatroomData MQTT message arrives. The add-member button and isShowAddMember pass it
     * to AdminLevelUtil.isMemberAddMembers.
     */
    private long globalAdminLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_setting);
        changeFontSize = false;

        mActivity = this;
        // Without extras, roomData stays null and every instanceof branch below falls through, so
        // the screen shows only the rows refreshView leaves visible for a null room.
        if (getIntent().getExtras() != null) {
            String key = getIntent().getExtras().getString(PARAM_ROOM_DATA);
            roomData = getRoomData(key);
            mChatRoomId = getIntent().getExtras().getLong(EXTRA_CHAT_ROOM_ID);
            from = getIntent().getExtras().getString(EXTRA_FROM);
            isSecretBase = getIntent().getBooleanExtra(PARAM_SECRET_BASE,false);
        }
        // Views are bound before the presenter is built, so view callbacks such as setReadSwitchOn
        // and setCurrentMsgDeleteTime find their widgets already set.
        initView();
        presenter = new ChatroomSettingPresenter(this, new ChatroomSettingModel(this, account));
    }

    /**
     * Turns a room key into a room object. A "g" key first reuses DataManager's current group when
     * the ids match and otherwise queries the database. A "c" key looks up the contact by account
     * name, and an "l" key parses the rest as a Long.
     */
    private Object getRoomData(String str) {
        Object roomData = null;
        try {
            // A null key makes startsWith throw, and a non-numeric "g" or "l" suffix makes
            // parseLong throw. The catch below swallows both, so the method returns null.
            if (str.startsWith("g")) {
                GroupInfo group = null;
                long groupID = Long.parseLong(str.substring(1));
                GroupInfo currentGroup = DataManager.getInstance().getCurrentGroup();
                // Reusing the cached current group skips a database read when the caller already
                // opened this group, for example with key "g42" while group 42 is current.
                if (currentGroup != null && currentGroup.getId() == groupID) {
                    group = currentGroup;
                } else {
                    group = SecureCommDBManager.getInstance(account).getGroupInfoById(groupID);
                }
                roomData = group;
            } else if (str.startsWith("c")) {
                Contact c = SecureCommDBManager.getInstance(account).getContactByAccountName(str.substring(1));
                roomData = c;
            } else if (str.startsWith("l")) {
                roomData = Long.parseLong(str.substring(1));
            }
        } catch (Exception ignored) {

        }
        // Null for any unknown prefix, any lookup that found nothing, and any exception.
        return roomData;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshView runs first so the per-type branches below can override its visibility
        // choices, for example hiding rows for bot contacts.
        refreshView();
        presenter.load(roomData);

        //  當sync mqtt topic完成後, refresh view
        MqttClientManager.getInstance(account).removeMqttListener(this);
        MqttClientManager.getInstance(account).addMqttListener(this);
        // Returns at once unless roomData is a group. Otherwise the result arrives asynchronously
        // and only updates globalAdminLevel.
        getAdminLevelFromServer();

        showDefaultSearchImgBtn();
        showDefaultAddMemberImgBtn();
        showDefaultChatGalleryImgBtn();
        showDefaultShareImgBtn();
        // Whatever refreshView chose for the share row, it always ends hidden after a resume.
        shareLayout.setVisibility(View.GONE);

        if (roomData instanceof GroupInfo) {
            // The group row is reloaded by id so the screen reflects edits made on screens opened
            // from here. It is also stored as DataManager's current group, and its id is recorded
            // in mGroupId for the MQTT member-list case.
            roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo) roomData).getId());
            GroupInfo group = (GroupInfo) roomData;
            DataManager.getInstance().setCurrentGroup(group);
            mGroupId = group.getId();

            //  handle group member list
            Observable.timer(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> handleMemberList(Tools.getGroupMemberList(group.getMemberList())));

            switchFavorite.setChecked(group.getFavorite());

            handleMuteImgBtn(group);
            refreshTagText(roomData);
            frameWebsite.setVisibility(View.GONE);

        } else if (roomData instanceof Contact) {
            // The contact is reloaded by account name, and its display name, tags, favorite flag,
            // remark and mute icon are all taken from the fresh row.
            roomData = SecureCommDBManager.getInstance(account).getContactByAccountName(((Contact) roomData).getAccountName());
            Contact c = (Contact) roomData;
            textNickName.setText(c.getNameForDisplay());
            refreshTagText(roomData);
            switchFavorite.setChecked(c.getFavorite());
            remarkContentTxt.setText(c.getRemark());
            handleMuteImgBtn(c);
            // Bot contacts hide nearly every row, including the share row, tags, search, gallery,
            // wallpaper, remark and read receipts.
            if (c.isBotAccount()) {//bot
                frameTag.setVisibility(View.GONE);
                addMemberLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                chatGalleryLayout.setVisibility(View.GONE);
                frameReport.setVisibility(View.GONE);
                sendHaveReadNotifyItem.setVisibility(View.GONE);
                chatWallpaperItem.setVisibility(View.GONE);
                frameNickName.setVisibility(View.GONE);
                frameWebsite.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                frameRemark.setVisibility(View.GONE);
            } else if (c.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                //  secret base
                frameWebsite.setVisibility(View.GONE);
            } else {
                frameWebsite.setVisibility(View.VISIBLE);
                switchWebsite.setChecked(c.isShowWebsite());
            }
            // A deleted contact cannot start a new group, so the add-member button is hidden even
            // though the earlier rows stay visible.
            if (c.isDelete()) {
                addMemberLayout.setVisibility(View.GONE);
            }
        } else {
            frameWebsite.setVisibility(View.GONE);
        }
        if (PreferenceUtil.getInstance().isShowTargetPhotoNewBadge(account)) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }
        // Passing true lets the thumbnail fall back to the plain white wallpaper when neither a
        // per-room nor an account default wallpaper name exists.
        updateChatWallpaperThumb(true, roomData);
    }

    /**
     * Counts distinct member names in the group's JSON member array, skipping the signed-in
     * account. For example, members a, b, b and the own account give 2.
     */
    private int getSizeOfMemberList(GroupInfo groupInfo) {
        ArrayList<String> list = new ArrayList<>();
        JsonArray members = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
        for (JsonElement je : members) {
            String name = Tools.getUerNameFromMemberList(je.getAsJsonObject());
            if (!name.equals(account) && !list.contains(name)) {
                list.add(name);
            }
        }
        return list.size();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops MQTT callbacks while the screen is not visible. onResume adds the listener again.
        MqttClientManager.getInstance(account).removeMqttListener(this);
    }

    /**
     * Asks the server for the signed-in user's admin level in the current group. On success the
     * Long result becomes globalAdminLevel; on failure the progress dialog is hidden and the error
     * shown as a toast.
     */
    private void getAdminLevelFromServer() {
        if (!(roomData instanceof GroupInfo)) {
            return;
        }
        GroupInfo targetGroup = (GroupInfo) roomData;
        MessagesController.OnResponseListener listener = new MessagesController.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                globalAdminLevel = (Long) object;
            }

            @Override
            public void onRequestFail(String error) {
                hideProgressDialog();
                showErrorToast(error);
            }
        };
        MessagesController.getInstance(account).getAdminLevelFromServer(targetGroup, listener);
    }

    /**
     * Chooses the mute icon from stored state. The mute flag means muted until turned back on.
     * Otherwise the room counts as muted only while the synced clock is still before
     * keepMuteMillisecond. For example, a deadline of 0 shows unmuted, and a deadline 30 minutes
     * ahead shows muted.
     */
    private void handleMuteImgBtn(Object obj) {
        long remainTimeMillisecond;
        if (obj instanceof GroupInfo) {
            GroupInfo object = (GroupInfo) obj;
            remainTimeMillisecond = object.getKeepMuteMillisecond();
            if (object.isMute()) {
                showEnableMuteImgBtn();
            } else if (SyncTimeUtil.getTime() > remainTimeMillisecond) {
                showDisableMuteImgBtn();
            } else {
                showEnableMuteImgBtn();
            }
        } else if (obj instanceof Contact) {
            Contact object = (Contact) obj;
            remainTimeMillisecond = object.getKeepMuteMillisecond();
            if (object.isMute()) {
                showEnableMuteImgBtn();
            } else if (SyncTimeUtil.getTime() > remainTimeMillisecond) {
                showDisableMuteImgBtn();
            } else {
                showEnableMuteImgBtn();
            }
        }
    }

    /**
     * The default icons use the black menu-icon colour attribute; the show-press variants below
     * redraw the same drawables with the white attribute.
     */
    private void showDefaultSearchImgBtn() {
        if (searchImgBtn != null) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_black, R.drawable.ic_icon_chat_search));
        }
    }

    private void showDefaultAddMemberImgBtn() {
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_black, R.drawable.ic_chat_menu_add_member));
        }
    }

    private void showDefaultChatGalleryImgBtn() {
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_black, R.drawable.ic_chat_menu_gallery));
        }
    }

    private void showDefaultShareImgBtn() {
        if (shareImgBtn != null) {
            shareImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_black, R.drawable.ic_share));
        }
    }

    private void showPressSearchImgBtn() {
        if (searchImgBtn != null) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_white, R.drawable.ic_icon_chat_search));
        }
    }

    private void showPressShareImgBtn() {
        if (shareImgBtn != null) {
            shareImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_white, R.drawable.ic_share));
        }
    }

    private void showPressAddMemberImgBtn() {
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_white, R.drawable.ic_chat_menu_add_member));
            // Only the add-member icon reverts by itself, 500 ms after being drawn in the pressed
            // colour.
            Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> showDefaultAddMemberImgBtn());
        }
    }

    private void showPressChatGalleryImgBtn() {
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_white, R.drawable.ic_chat_menu_gallery));
        }
    }

    /**
     * The selected state is set together with the white icon, and showDisableMuteImgBtn clears it
     * with the black one.
     */
    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_white, R.drawable.ic_chat_menu_mute_s));
            muteImgBtn.setSelected(true);
        }
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_black, R.drawable.ic_chat_menu_mute));
            muteImgBtn.setSelected(false);
        }
    }

    /**
     * Resolves the wallpaper name for the thumbnail. A group uses its group wallpaper, a contact
     * uses the wallpaper of room mChatRoomId, and an empty result falls back to the account's
     * default background name.
     */
    private void updateChatWallpaperThumb(boolean isDefaultChatBG, Object roomData) {
        String chatWallpaperName = "";
        if (chatWallpaperThumb != null) {
            chatWallpaperThumb.setClipToOutline(true);
        }
        if (roomData instanceof GroupInfo) {
            GroupInfo group = (GroupInfo) roomData;
            chatWallpaperName = SecureCommDBManager.getInstance(account).getGroupWallpaperNameById(group.getId());
        } else if (roomData instanceof Contact) {
            chatWallpaperName = SecureCommDBManager.getInstance(account).getChatRoomWallpaperNameById(mChatRoomId);
        }

        if (chatWallpaperName == null || chatWallpaperName.isEmpty()) {
            chatWallpaperName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        }

        // With no name at all, the thumbnail becomes white only when isDefaultChatBG is true;
        // otherwise it is left as it was.
        if (chatWallpaperName == null || chatWallpaperName.isEmpty()) {
            if (isDefaultChatBG && chatWallpaperThumb != null) {
                Tools.applyDefaultWhiteWallpaper(chatWallpaperThumb);
            }
        } else if (chatWallpaperName.contains("avatar_wallpaper") || chatWallpaperName.contains("admin_wallpaper")) {
            this.chatWallpaperThumb.setVisibility(View.INVISIBLE);
        } else {
            this.chatWallpaperThumb.setVisibility(View.VISIBLE);
            applyCustomizeRoomWallpaper(chatWallpaperName);
        }
    }

    /**
     * A name that Tools recognises as a built-in resource is drawn from resources. Any other name
     * is mapped to a file path, and an empty path falls back to the white wallpaper.
     */
    protected void applyCustomizeRoomWallpaper(String chatWallpaperName) {
        if (Tools.checkIsDefaultResource(this, chatWallpaperName)) {
            Tools.applyDefaultWallpaper(this, chatWallpaperThumb, chatWallpaperName, true);
        } else {
            String wallPaperPath = Tools.getChatWallpaperFilePath(this, account, chatWallpaperName);
            if (wallPaperPath.isEmpty()) {
                Tools.applyDefaultWhiteWallpaper(chatWallpaperThumb);
            } else {
                applyFilePathWallpaper(wallPaperPath);
            }

        }
    }

    private void applyFilePathWallpaper(String wallPaperPath) {
        Tools.displayImageFromFilePath(this, chatWallpaperThumb, wallPaperPath);
    }

    /**
     * Binds every widget and routes all clickable rows, buttons and switches through the single
     * onClickListener, which dispatches on view id.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        muteLayout = findViewById(R.id.muteLayout);
        chatGalleryLayout = findViewById(R.id.chatGalleryLayout);
        addMemberLayout = findViewById(R.id.addMemberLayout);
        searchLayout = findViewById(R.id.searchLayout);
        textCurrentDeleteTime = findViewById(R.id.textCurrentDeleteTime);
        remarkContentTxt = findViewById(R.id.remarkContentTxt);
        muteImgBtn = findViewById(R.id.muteImgBtn);
        chatGalleryBtn = findViewById(R.id.chatGalleryBtn);
        addMemberImgBtn = findViewById(R.id.addMemberImgBtn);
        searchImgBtn = findViewById(R.id.searchImgBtn);
        shareImgBtn = findViewById(R.id.shareImgBtn);
        lotteryImgBtn = findViewById(R.id.lotteryImgBtn);
        muteImgBtn.setOnClickListener(onClickListener);
        chatGalleryBtn.setOnClickListener(onClickListener);
        addMemberImgBtn.setOnClickListener(onClickListener);
        searchImgBtn.setOnClickListener(onClickListener);
        shareImgBtn.setOnClickListener(onClickListener);
        lotteryImgBtn.setOnClickListener(onClickListener);
        noDisturbFrame = findViewById(R.id.noDisturbFrame);
        autoDeleteFrameUnderLine = findViewById(R.id.autoDeleteFrameUnderLine);
        frameNickName = findViewById(R.id.frameNickName);
        frameRemark = findViewById(R.id.frameRemark);
        frameTag = findViewById(R.id.frameTag);
        frameGroupName = findViewById(R.id.frameGroupName);
        textNickName = findViewById(R.id.textNickName);
        textTag = findViewById(R.id.textTag);
        bottomSheet = findViewById(R.id.bottomSheet);
        // The in-layout bottom sheet's behavior is kept only so both sheet dialogs can collapse it
        // when it is expanded.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        frameDeleteAll = findViewById(R.id.frameDeleteAll);
        frameMembers = findViewById(R.id.frameMembers);
        textMembers = findViewById(R.id.textMembers);
        memberListLayout = findViewById(R.id.memberListLayout);
        shareLayout = findViewById(R.id.shareLayout);
        lotteryLayout = findViewById(R.id.lotteryLayout);
        frameLeaveGroup = findViewById(R.id.frameLeaveGroup);
        frameBlock = findViewById(R.id.frameBlock);
        switchFavorite = findViewById(R.id.switchFavorite);
        switchWebsite = findViewById(R.id.switchShowWebsite);
        autoDeleteFrame = findViewById(R.id.autoDeleteFrame);
        autoDeleteFrame.setOnClickListener(onClickListener);
        emptySpace = findViewById(R.id.emptySpace);
        membersTitleTxt = findViewById(R.id.membersTitleTxt);
        frameAdminSettings = findViewById(R.id.frameAdminSettings);
        frameAdminSettings.setOnClickListener(onClickListener);
        chatWallpaperItem = findViewById(R.id.chatWallpaperItem);
        chatWallpaperThumb = findViewById(R.id.chatWallpaperThumb);
        frameReport = findViewById(R.id.frameReport);
        frameWebsite = findViewById(R.id.frameShowWebsite);
        sendHaveReadNotifyDesc = findViewById(R.id.sendHaveReadNotifyDesc);
        sendHaveReadNotifyItem = findViewById(R.id.sendHaveReadNotifyItem);

        frameGroupName.setOnClickListener(onClickListener);
        frameNickName.setOnClickListener(onClickListener);
        frameRemark.setOnClickListener(onClickListener);
        frameTag.setOnClickListener(onClickListener);
        noDisturbFrame.setOnClickListener(onClickListener);
        frameDeleteAll.setOnClickListener(onClickListener);
        frameMembers.setOnClickListener(onClickListener);
        frameLeaveGroup.setOnClickListener(onClickListener);
        frameBlock.setOnClickListener(onClickListener);
        switchFavorite.setOnClickListener(onClickListener);
        switchWebsite.setOnClickListener(onClickListener);
        frameReport.setOnClickListener(onClickListener);


        switchNoRead = findViewById(R.id.sendHaveReadNotifySwitch);
        switchNoRead.setOnClickListener(onClickListener);
        newBadge = findViewById(R.id.newBadge);

        // The toolbar becomes the action bar with the up arrow enabled and no home icon.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets row visibility from isSecretBase and the type of roomData. It runs at the start of
     * onResume, before roomData is reloaded, so it sees the type the screen was opened with.
     */
    private void refreshView() {
        muteLayout.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        addMemberLayout.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        textCurrentDeleteTime.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        frameGroupName.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        frameMembers.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        shareLayout.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        shareLayout.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        // The members title joins the member-list and add-member labels with a slash.
        membersTitleTxt.setText(getString(R.string.btn_member_list) + "/" + getString(R.string.btn_add_member));
        frameReport.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        frameWebsite.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        sendHaveReadNotifyItem.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        //  contact/room setting
        if (roomData instanceof Contact) {
            frameNickName.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        } else {
            frameNickName.setVisibility(View.GONE);
        }

        //  contact only
        if (roomData instanceof Contact) {
            frameRemark.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
            frameBlock.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        } else {
            frameRemark.setVisibility(View.GONE);
            frameBlock.setVisibility(View.GONE);
        }

        // Tags are offered for groups only when ConstantUtil.ENABLE_TAG_GROUP is on. Contacts and
        // null rooms show the tag row unless in secret-base mode.
        if (roomData instanceof GroupInfo && !ConstantUtil.ENABLE_TAG_GROUP) {
            frameTag.setVisibility(View.GONE);
        } else {
            frameTag.setVisibility(isSecretBase ? View.GONE : View.VISIBLE);
        }

        // The admin-settings row needs a group and Tools.isAdmin for the signed-in account;
        // contacts and plain rooms never see it.
        if (roomData instanceof GroupInfo) {
            if (Tools.isAdmin((GroupInfo) roomData, account)) {
                frameAdminSettings.setVisibility(View.VISIBLE);
            } else {
                frameAdminSettings.setVisibility(View.GONE);
            }
        } else {
            //  contact or chatroom
            frameAdminSettings.setVisibility(View.GONE);
        }

        // The lottery row requires both the feature flag and a group room.
        if (ConstantUtil.ENABLE_LOTTERY && (roomData instanceof GroupInfo)) {
            lotteryLayout.setVisibility(View.VISIBLE);
        } else {
            lotteryLayout.setVisibility(View.GONE);
        }

        //  group only
        frameGroupName.setVisibility((roomData instanceof GroupInfo) ? View.VISIBLE : View.GONE);
        // Like the group-name row just above, the member and leave rows are set last, so for
        // non-group rooms they stay hidden whatever the secret-base checks near the top chose.
        frameMembers.setVisibility((roomData instanceof GroupInfo) ? View.VISIBLE : View.GONE);
        frameLeaveGroup.setVisibility((roomData instanceof GroupInfo) ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the lottery screen with a "g" room key. Nothing happens for non-group rooms.
     */
    private void goLotteryActivity() {
        Intent intent = new Intent(this, LotteryActivity.class);
        if (roomData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) roomData;
            intent.putExtra(PARAM_ROOM_DATA, "g" + groupInfo.getId());
            goActivity(intent);
        }
    }

    /**
     * For a bot contact, reloads the contact and builds a share text. JSON with type 0 and a
     * content object (account id and two localized titles) goes through
     * SecureKeyUtil.encodeStringToBase64 and becomes the info query parameter of the link. The
     * text is offered through a system chooser. Non-bot contacts produce nothing.
     */
    public void shareInviteLink() {
        roomData = SecureCommDBManager.getInstance(account).getContactByAccountName(((Contact) roomData).getAccountName());
        Contact contact = (Contact) roomData;

        if (contact.isBotAccount()) {
            //  取得contact account name
            String accountName = contact.getAccountName();
            String appName = getResources().getString(R.string.download_letstalk);
            String isAddFriend = getResources().getString(R.string.open_and_join_letstalk, contact.getDisplayName());

            //  取得json
            JSONObject jsonObject = new JSONObject();
            JSONObject contentJson = new JSONObject();
            try {
                jsonObject.put("type", 0);
                contentJson.put("account_id", accountName);
                contentJson.put("installTitlel", appName);
                contentJson.put("addTittle", isAddFriend);
                jsonObject.put("content", contentJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String callToAction = getResources().getString(R.string.invite_you_to_join, contact.getDisplayName());
            String shareLink = "https://www.sharelink.example/detect.html?info=" + SecureKeyUtil.getInstance().encodeStringToBase64(jsonObject.toString());
            String appDownloadInformation = callToAction + "\n" + shareLink;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.item_share_link));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, appDownloadInformation);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.item_share_link)));
        }
    }

    /**
     * Makes the group current in DataManager before starting the group room, then closes this
     * screen.
     */
    private void goGroupChatRoom(GroupInfo groupInfo) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        intent.setAction("ACTION_SEARCH_CHATROOM");
        startActivity(intent);
        finishWithAnimate();
    }

    /**
     * Opens the one-to-one room with the search action and closes this screen; a null contact does
     * nothing.
     */
    public void goChatRoom(Contact contact) {
        if (contact == null) {
            return;
        }

        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        intent.setAction("ACTION_SEARCH_CHATROOM");
        startActivity(intent);
        finishWithAnimate();
    }

    /**
     * Request code 20 has no case of its own in onActivityResult, so its result goes through the
     * default branch, which reloads roomData from a returned room key.
     */
    private void goAutoDeleteSettingActivity() {
        Intent intent = new Intent(this, AutoDeleteSettingActivity.class);
        if (roomData instanceof Contact) {
            intent.putExtra(PARAM_ROOM_DATA, "c" + ((Contact) roomData).getAccountName());
        } else if (roomData instanceof GroupInfo) {
            intent.putExtra(PARAM_ROOM_DATA, "g" + ((GroupInfo) roomData).getId());
        }

        goActivityForResult(intent, 20);
    }

    /**
     * A muted room is unmuted at once by passing 0. An unmuted room opens the duration sheet
     * instead, and the choice made there is applied later by updateKeepMuteMillisecond.
     */
    private void onClickMuteLayout() {
        if (roomData instanceof Contact) {
            if (Tools.isMute((Contact) roomData)) {
                showDisableMuteImgBtn();
                updateKeepMuteMillisecond(0);
            } else {
                showMuteBottomSheet();
            }
        } else if (roomData instanceof GroupInfo) {
            if (Tools.isMute((GroupInfo) roomData)) {
                showDisableMuteImgBtn();
                updateKeepMuteMillisecond(0);
            } else {
                showMuteBottomSheet();
            }
        }
    }

    /**
     * A contact is sent as a Parcelable and a group by id. Request code 53 results are ignored in
     * onActivityResult.
     */
    private void goChatGalleryActivity() {
        if (roomData instanceof Contact) {
            Contact contactToBind = (Contact) roomData;
            Intent intent = new Intent(this, ChatGalleryActivity.class);
            intent.putExtra("PARAM_CONTACT", contactToBind);
            startActivityForResult(intent, 53);
        } else if (roomData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) roomData;
            Intent intent = new Intent(this, ChatGalleryActivity.class);
            intent.putExtra("PARAM_GROUP_ID", groupInfo.getId());
            startActivityForResult(intent, 53);
        }
    }

    /**
     * Opens the invite screen in invite mode for this group with an empty starting contact list.
     */
    private void goInviteActivity() {
        GroupInfo groupInfo = (GroupInfo) roomData;
        Intent intent = new Intent(this, InviteActivity.class);
        intent.putExtra("PARAM_IS_INVITE", true);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo);
        intent.putExtra("PARAM_CONTACT_LIST", new ArrayList<Contact>());
        goActivity(intent);
    }

    /**
     * Request code 1 results come back to the create-group case, which can jump to the new group.
     */
    private void goCreateGroupActivity() {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("KEY_CONTACT", (Contact) roomData);
        goActivityForResult(intent, 1);
    }

    /**
     * Contacts are sent as Contact. Every other roomData is sent with a GroupInfo cast under the
     * same extra name.
     */
    private void gotoReportActivity(Object object) {
        Intent intentToReport = new Intent(this, IllegalReportActivity.class);
        if (object instanceof Contact) {
            intentToReport.putExtra("paramRoomData", (Contact) object);
        } else {
            intentToReport.putExtra("paramRoomData", (GroupInfo) object);
        }
        goActivity(intentToReport);
    }

    private void goCreateGroupActivity(Contact contact) {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivityForResult(intent, 1);
    }

    /**
     * Flips the group's in-memory favorite flag and writes it to the database; isChecked is not
     * read.
     */
    private void switchGroupFavorite(GroupInfo groupInfo, boolean isChecked) {
        groupInfo.setFavorite(!groupInfo.getFavorite());
        SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
    }

    /**
     * Friends and secret-base accounts are marked at once. Any other contact gets a yes/no dialog,
     * where yes adds the friend and no unticks the switch.
     */
    private void switchContactFavorite(Contact contact, boolean isChecked) {
        if (contact.isFriend()) {
            setFavorite(contact, isChecked);
        } else {
            //  secret base
            if (contact != null && contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                setFavorite(contact, isChecked);
            } else {
                String alertString = getString(R.string.add_friend_first_favorite);
                showAddFriendFirstDialog(contact, alertString);
            }
        }
    }

    /**
     * The flag is written to the database and then the contact cache is refreshed by account name,
     * so other screens see the change.
     */
    private void setFavorite(Contact contact, boolean isChecked) {
        contact.setFavorite(isChecked);
        SecureCommDBManager.getInstance(account).updateFavorite(contact);
        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
    }

    /**
     * Same database-then-cache order as setFavorite, for the show-website flag.
     */
    private void switchContactShowWebsite(Contact contact, boolean isChecked) {
        contact.setShowWebsite(isChecked);
        SecureCommDBManager.getInstance(account).updateShowWebsite(contact);
        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
    }

    /**
     * Yes runs doAddFriend. No only unticks the favorite switch, because the contact stays a
     * non-friend and cannot be a favorite.
     */
    private void showAddFriendFirstDialog(Contact contact, String alertString) {
        DialogInterface.OnClickListener acceptListener = (dialog, which) -> doAddFriend(contact);
        DialogInterface.OnClickListener declineListener = (dialog, which) -> switchFavorite.setChecked(false);
        FunctionViewUtil.getInstance().showTwoOptionDialog(this,
                null,
                alertString,
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                acceptListener,
                declineListener
        );
    }

    private void doAddFriend(Contact contact) {
        showProgressDialog();
        // Calls the add-friend API on an IO thread. The last argument is 1 for account names not
        // starting with "@" and 0 for those that do.
        AccountManager.getInstance().addFriend(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        contact.getAccountName(),
                        !contact.getAccountName().startsWith("@") ? 1 : 0
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> {
                    // Parsing into ContactData runs on the main thread, because map comes after
                    // observeOn.
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    return DataManager.fromJson(gson, jsonObject.toString(), ContactData.class);
                })
                .subscribe(contactData -> {
                    hideProgressDialog();
                    // Status 1 marks the contact as friend and new friend in memory and in the
                    // database, sets it as favorite, adds it to the cache, fetches its profile and
                    // drops it from the recommendations.
                    if (contactData.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                        setFavorite(contact, true);
                        GlobalData.getInstance(account).addContact(contact); // update UI
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                        FunctionViewUtil.getInstance().hideDialog();
                    } else if (contactData.getStatus() == 802) {
                        switchFavorite.setChecked(false);
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                    } else {
                        switchFavorite.setChecked(false);
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    hideProgressDialog();
                    switchFavorite.setChecked(false);
                    Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                });
    }

    /**
     * Sends a one-element block request. The progress dialog is hidden after every success-path
     * outcome and in the error callback.
     */
    private void blockContact(Contact contact, boolean isBlock) {
        showProgressDialog();
        JSONArray dataArray = new JSONArray();
        try {
            JSONObject contactObject = new JSONObject();
            contactObject.put("contactType", contact.isBotAccount() ? "bot" : "person");
            // Bots are identified by bot account id and people by user id. The same id is later
            // looked up in the response's successes array.
            contactObject.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            contactObject.put("isBlock", isBlock ? 1 : 0);
            dataArray.put(contactObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        dataArray)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // Status 1 alone is not enough: the target id must also be listed in
                            // message.successes before the block is stored.
                            boolean isSuccess = Tools.isContains(jsonObject.getJSONObject("message").getJSONArray("successes"),
                                    contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
                            if (isSuccess) {
                                // After storing the block, the screen returns the "c" room key
                                // with RESULT_OK and closes.
                                SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), isBlock);
                                contact.setBlock(isBlock);
                                GlobalData.getInstance(account).addContact(contact);
                                Intent intent = new Intent();
                                intent.putExtra(PARAM_ROOM_DATA, "c" + contact.getAccountName());
                                setResult(RESULT_OK, intent);
                                finishWithAnimate();
                            } else {
                                showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                            }
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

    /**
     * Asks for confirmation, then calls kickFromChatroom with the signed-in account as the user to
     * remove from this group.
     */
    private void leaveGroup(GroupInfo groupInfo) {
        DialogInterface.OnClickListener acceptListener = (dialog, which) -> {
            showProgressDialog();
            // The Handler is created inside the dialog click on the main thread, so handleMessage
            // runs on the main thread and may touch views.
            AccountManager.getInstance().kickFromChatroom(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    hideProgressDialog();

                    switch (msg.what) {
                        case 29:
                            InviteeData data = (InviteeData) msg.obj;
                            // Status 1, 31 or 51 are all treated as a successful leave: the local
                            // group row is deleted and the screen closes. Other statuses show an
                            // error toast with that status.
                            if (data.getStatus() == 1 ||
                                    data.getStatus() == 31 ||
                                    data.getStatus() == 51) {//leave success
                                hideProgressDialog();
                                SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                finishWithAnimate();
                            } else {
                                hideProgressDialog();
                                showErrorToast(data.getStatus());
                            }
                            break;

                        // Message code 30 shows an error toast using the message code itself.
                        case 30:
                            hideProgressDialog();
                            showErrorToast(msg.what);
                            break;
                    }
                }
            }, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), account);
        };
        FunctionViewUtil.getInstance().showTwoOptionDialog(this,
                null,
                getString(R.string.confirm_leave_group),
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                acceptListener,
                null
        );
    }

    /**
     * Opens tag selection with request code 36. For groups it returns without launching when group
     * tags are disabled, and the result goes through the default branch of onActivityResult.
     */
    private void goTagCheckActivity(Object roomData) {
        Intent intentToTagCheck = new Intent(this, TagsCheckActivity.class);
        if (roomData instanceof Contact) {
            intentToTagCheck.putExtra("PARAM_TAG_IS_GROUP", false);
            intentToTagCheck.putExtra("PARAM_TAG_CONTACT", (Contact) roomData);
        } else if (roomData instanceof GroupInfo) {
            if (!ConstantUtil.ENABLE_TAG_GROUP) {
                return;
            }

            intentToTagCheck.putExtra("PARAM_TAG_IS_GROUP", true);
            intentToTagCheck.putExtra("PARAM_TAG_GROUP", (GroupInfo) roomData);
        }
        goActivityForResult(intentToTagCheck, 36);
    }

    /**
     * The group becomes current in DataManager before the member screen opens, and request code 0
     * makes onActivityResult redraw the member strip and reload the group.
     */
    private void goGroupContactActivity(GroupInfo groupInfo) {
        DataManager.getInstance().setCurrentGroup(groupInfo);

        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(intent, 0);
    }

    /**
     * Passes both the "g" room key and mChatRoomId to the group management screen. No result is
     * awaited.
     */
    private void goAdminSettingsActivity(GroupInfo groupInfo) {
        Intent intent = new Intent(this, GroupManagementActivity.class);
        intent.putExtra(PARAM_ROOM_DATA, "g" + groupInfo.getId());
        intent.putExtra(EXTRA_CHAT_ROOM_ID, mChatRoomId);
        goActivity(intent);
    }

    /**
     * Closes any dialog open through FunctionViewUtil, even when roomData is not a group.
     */
    private void goEditGroupName() {
        if (roomData instanceof GroupInfo) {
            Intent intent = new Intent(this, EditGroupNameActivity.class);
            intent.putExtra("PARAM_GROUP_INFO", (GroupInfo) roomData);
            goActivityForResult(intent, 0);
        }
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goEditGroupNameAndPhoto() {
        if (roomData instanceof GroupInfo) {
            Intent intent = new Intent(this, EditGroupNameAndPhotoActivity.class);
            intent.putExtra(PARAM_ROOM_DATA, "g" + ((GroupInfo) roomData).getId());
            goActivity(intent);
        }
    }

    /**
     * Update type 1 with request code 0; the result reloads the contact and refreshes the nickname
     * text.
     */
    private void goEditNickNameActivity() {
        if (roomData instanceof Contact) {
            Contact contact = (Contact) roomData;
            Intent intent = new Intent(this, ChangeNicknameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("PARAM_UPDATE_TYPE", 1);
            bundle.putParcelable("PARAM_CONTACT", contact);
            intent.putExtras(bundle);
            goActivityForResult(intent, 0);
        }
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Update type 4 with request code 81; that result reads KEY_CONTACT and refreshes the remark
     * text.
     */
    private void goEditRemarkActivity() {
        if (roomData instanceof Contact) {
            Contact contact = (Contact) roomData;
            Intent intent = new Intent(this, ChangeNicknameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("PARAM_UPDATE_TYPE", 4);
            bundle.putParcelable("PARAM_CONTACT", contact);
            intent.putExtras(bundle);
            goActivityForResult(intent, 81);
        }
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Builds the confirmation text from the contact's display name or the group name. Any other
     * room type returns without a dialog.
     */
    private void clearAllChatMessage() {
        String message;
        if (roomData instanceof Contact) {
            Contact c = (Contact) roomData;
            message = getString(R.string.clear_chats_dialog_alert, c.getNameForDisplay());
        } else if (roomData instanceof GroupInfo) {
            GroupInfo g = (GroupInfo) roomData;
            message = getString(R.string.clear_chats_dialog_alert, g.getGroupName());
        } else {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_delete)
                .setMessage(message)
                .setPositiveButton(R.string.btn_delete, (dialog, which) -> deleteMessages())
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Contacts need a ChatRoom row for deletion, so one is created if missing; groups are deleted
     * by id.
     */
    private void deleteMessages() {
        if (roomData instanceof Contact) {
            Contact contact = (Contact) roomData;
            ChatRoom chatRoom = getOrCreateChatroom(contact);
            deleteChatMessages(chatRoom);
        } else if (roomData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) roomData;
            deleteGroupMessages(groupInfo);
        }
    }

    /**
     * Deletes the room's messages locally. When the account syncs deletions and the room has a
     * non-blank account name, it also sends "p-" plus that name, for example "p-bob", with the
     * current synced time.
     */
    public void deleteChatMessages(ChatRoom chatRoom) {
        ArrayList<ChatRoom> archiveList = new ArrayList<>();
        archiveList.add(chatRoom);
        SecureCommDBManager.getInstance(account).deleteChatRoomMessage(archiveList);
        if (Tools.getSyncDelete(account)
                && chatRoom.getAccountName() != null
                && !chatRoom.getAccountName().trim().isEmpty()) { //support sync delete && this is a personal chat room
            ArrayList<String> deleteAccountList = new ArrayList<>();
            deleteAccountList.add("p-" + chatRoom.getAccountName());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteAccountList, SyncTimeUtil.getTime());
        }
    }

    /**
     * Group deletion always deletes locally, and when syncing is on it sends "g-" plus the id, for
     * example "g-42".
     */
    public void deleteGroupMessages(GroupInfo groupInfo) {
        ArrayList<Long> archiveGroupIDList = new ArrayList<>();
        archiveGroupIDList.add(groupInfo.getId());
        SecureCommDBManager.getInstance(account).deleteGroupMessageByGroupId(archiveGroupIDList);
        if (Tools.getSyncDelete(account)) {
            ArrayList<String> deleteAccountList = new ArrayList<>();
            deleteAccountList.add("g-" + groupInfo.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteAccountList, SyncTimeUtil.getTime());
        }
    }

    /**
     * Looks the room up by account name. When it is missing, a room is created for the contact id
     * and read back by the returned id, repeating until the read returns a room.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            do {
                long chatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    /**
     * Request code 0 means the result reloads the contact or group row through the shared case in
     * onActivityResult.
     */
    private void goNoDisturbActivity() {
        Intent intent = new Intent(this, NoDisturbSettingActivity.class);
        if (roomData instanceof Contact) {
            intent.putExtra(PARAM_ROOM_DATA, "c" + ((Contact) roomData).getAccountName());
        } else if (roomData instanceof GroupInfo) {
            intent.putExtra(PARAM_ROOM_DATA, "g" + ((GroupInfo) roomData).getId());
        }
        goActivityForResult(intent, 0);
    }

    /**
     * One listener serves every clickable view bound in initView and dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.muteImgBtn:
                    onClickMuteLayout();
                    break;
                case R.id.chatGalleryBtn:
                    showPressChatGalleryImgBtn();
                    goChatGalleryActivity();
                    break;
                case R.id.addMemberImgBtn:
                    // For a contact, the button starts group creation with that contact. For a
                    // group, the invite sheet opens only with the member-add permission bit or
                    // admin status, and otherwise a no-permission dialog is shown.
                    if (roomData instanceof Contact) {
                        showPressAddMemberImgBtn();
                        goCreateGroupActivity();
                    } else if (roomData instanceof GroupInfo) {
                        if (AdminLevelUtil.isMemberAddMembers(globalAdminLevel) || Tools.isAdmin((GroupInfo) roomData, account)) {
                            showInviteBottomSheet();
                        } else {
                            AdminLevelUtil.showNoPermissionDialog(mActivity);
                        }
                    }
                    break;
                // Search does not open a screen here: it returns ACTION_SEARCH_CHATROOM with the
                // room key as RESULT_OK and closes, leaving the search to the caller.
                case R.id.searchImgBtn:
                    showPressSearchImgBtn();
                    Intent startIntent = new Intent();
                    startIntent.setAction("ACTION_SEARCH_CHATROOM");
                    if (roomData instanceof GroupInfo) {
                        startIntent.putExtra(PARAM_ROOM_DATA, "g" + ((GroupInfo) roomData).getId());
                    } else if (roomData instanceof Contact) {
                        startIntent.putExtra(PARAM_ROOM_DATA, "c" + ((Contact) roomData).getAccountName());
                    }
                    setResult(RESULT_OK, startIntent);
                    finishWithAnimate();
                    break;
                case R.id.shareImgBtn:
                    shareInviteLink();
                    break;
                case R.id.autoDeleteFrame:
                    goAutoDeleteSettingActivity();
                    break;
                case R.id.noDisturbFrame:
                    goNoDisturbActivity();
                    break;
                case R.id.frameLeaveGroup:
                    if (roomData instanceof GroupInfo) {
                        leaveGroup((GroupInfo) roomData);
                    }
                    break;
                case R.id.frameGroupName:
                    goEditGroupNameAndPhoto();
                    break;
                case R.id.frameNickName:
                    goEditNickNameActivity();
                    break;
                case R.id.frameRemark:
                    goEditRemarkActivity();
                    break;
                case R.id.frameTag:
                    goTagCheckActivity(roomData);
                    break;
                case R.id.frameMembers:
                    if (roomData instanceof GroupInfo) {
                        goGroupContactActivity((GroupInfo) roomData);
                    }
                    break;
                case R.id.frameDeleteAll:
                    clearAllChatMessage();
                    break;
                case R.id.frameBlock:
                    if (roomData instanceof Contact) {
                        blockContact((Contact) roomData, true);
                    }
                    break;
                // isChecked is read after the click has already toggled the switch, so it holds
                // the new state.
                case R.id.switchFavorite:
                    if (roomData instanceof GroupInfo) {
                        switchGroupFavorite((GroupInfo) roomData, switchFavorite.isChecked());
                    } else if (roomData instanceof Contact) {
                        switchContactFavorite((Contact) roomData, switchFavorite.isChecked());
                    }
                    break;
                case R.id.switchShowWebsite:
                    if (roomData instanceof Contact) {
                        switchContactShowWebsite((Contact) roomData, switchWebsite.isChecked());
                    }
                    break;
                case R.id.frameAdminSettings:
                    if (roomData instanceof GroupInfo) {
                        goAdminSettingsActivity((GroupInfo) roomData);
                    }
                    break;
                case R.id.frameReport:
                    gotoReportActivity(roomData);
                    break;
                // Read receipts are handled by the presenter with the switch's new state.
                case R.id.sendHaveReadNotifySwitch:
                    presenter.doUpdateReadReceipts(roomData, switchNoRead.isChecked());
                    break;
                case R.id.lotteryImgBtn:
                    goLotteryActivity();
                    break;
            }
        }
    };

    /**
     * Activity back event, go back to the chat room activity case by roomType
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the action-bearing results of child screens first. Finishing here does not end
        // this method, so the request-code switch below still runs.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getAction() != null) {
            switch (data.getAction()) {
                case "ACTION_GOTO_GROUP_CHATROOM_MSGID":
                case "ACTION_GOTO_CHATROOM_MSGID":
                case "ACTION_SEND_IMAGE_CHATROOM":
                    setResult(RESULT_OK, data);
                    finishWithAnimate();
                    break;
            }
        }

        // Result code 800 is passed straight up to the caller and stops further handling.
        if (resultCode == 800) {
            setResult(resultCode);
            finish();
            return;
        }

        switch (requestCode) {
            case 81:
                if (roomData instanceof Contact && resultCode == RESULT_OK) {
                    // The returned contact supplies only the id; the remark is read from the
                    // database row.
                    Contact updateContact = (Contact) data.getParcelableExtra("KEY_CONTACT");
                    //  refresh local data
                    Contact newContact = SecureCommDBManager.getInstance(account).getContactById(updateContact.getId());
                    roomData = newContact;
                    remarkContentTxt.setText(newContact.getRemark());
                }
                break;

            // Shared by the nickname, group-name, member and no-disturb screens. A contact is
            // reloaded by id; a group redraws its strip from the old row first and is then
            // reloaded.
            case 0:
                if (roomData instanceof Contact) {
                    Contact contact = (Contact) roomData;
                    Contact newContact = SecureCommDBManager.getInstance(account).getContactById(contact.getId());
                    roomData = newContact;
                    textNickName.setText(newContact.getNameForDisplay());
                } else if (roomData instanceof GroupInfo) {
                    GroupInfo groupInfo = (GroupInfo) roomData;
                    handleMemberList(Tools.getGroupMemberList(groupInfo.getMemberList()));
                    groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo) roomData).getId());
                    roomData = groupInfo;
                    // A null lookup means the group row is gone, for example after leaving it from
                    // the member screen, so this screen closes with RESULT_CANCELED.
                    if (groupInfo == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                break;

            case 1://  from create group
                if (data != null && data.getExtras() != null && resultCode == RESULT_OK) {
                    // The new group id defaults to 0, and only a positive id opens that group's
                    // room through MainActivity. The screen closes either way once an OK result
                    // with extras arrives.
                    long gid = data.getLongExtra("PARAM_NEW_GROUP", 0);
                    if (gid > 0) {
                        GroupInfo g = DataManager.getInstance().getCurrentGroup();
                        if (g == null || g.getId() != gid) {
                            g = SecureCommDBManager.getInstance(account).getGroupInfoById(gid);
                            DataManager.getInstance().setCurrentGroup(g);
                        }
                        MainActivity.getInstance().goGroupChatRoom(g, false);
                    }
                    finishWithAnimate();
                }
                break;

            // OK reloads the group and clears its cached thumbnail. A cancelled result sets
            // useOutsideApp and opens the internal image picker instead.
            case 7:
                if (roomData instanceof GroupInfo) {
                    if (resultCode == RESULT_OK) {
                        roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo) roomData).getId());
                        ImageCache.getInstance().removeGroupThumb(this, String.valueOf(((GroupInfo) roomData).getId()), account);
                    } else if (resultCode == RESULT_CANCELED) {
                        useOutsideApp = true;
                        PictureUtil.launchInternalImageApp(this);
                    }
                }
                break;

            case 6:
                if (resultCode == RESULT_OK) {
                    if (roomData instanceof GroupInfo) {
                        roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo) roomData).getId());
                        ImageCache.getInstance().removeGroupThumb(this, String.valueOf(((GroupInfo) roomData).getId()), account);
                    }
                }
                break;

            // Starts the crop screen for thumbPath with request code 6, whose OK result reloads
            // the group and clears its cached thumbnail.
            case 2: {
                if (resultCode == RESULT_OK && roomData instanceof GroupInfo) {
                    if (thumbPath.isEmpty()) {
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.putExtra("PARAM_PATH", thumbPath);
                    intent.putExtra("PARAM_GROUP", ((GroupInfo) roomData).getId());
                    goActivityForResult(intent, 6);
                }
                break;
            }

            // Passes an image path and message up to the caller only when both extras are present.
            case 3: {
                if (data == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    String imagePath = data.getStringExtra("imagePath");
                    String imageMessage = data.getStringExtra("imageMessage");
                    if (imagePath != null && imageMessage != null) {
                        Intent intent = new Intent();
                        intent.putExtra("imagePath", imagePath);
                        intent.putExtra("imageMessage", imageMessage);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            }

            case 53:
                break;
            // Covers request codes without a case of their own, such as 20 and 36. A returned room
            // key replaces roomData and reloads the presenter; a missing key leaves roomData null.
            default:
                if (data != null && data.getExtras() != null) {
                    try {
                        String key = data.getExtras().getString(PARAM_ROOM_DATA);
                        roomData = getRoomData(key);
                        presenter.load(roomData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Back always returns RESULT_OK with the current room key, so the caller can reopen the room
     * it names; a Long or null room returns no key.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (roomData instanceof GroupInfo) {
            intent.putExtra(PARAM_ROOM_DATA, "g" + ((GroupInfo) roomData).getId());
        } else if (roomData instanceof Contact) {
            intent.putExtra(PARAM_ROOM_DATA, "c" + ((Contact) roomData).getAccountName());
        }
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    /**
     * Presenter callback: sets the read-receipt switch without triggering its click listener.
     */
    @Override
    public void setReadSwitchOn(boolean switchOn) {
        switchNoRead.setChecked(switchOn);
    }

    /**
     * Presenter callback: shows the auto-delete time text it formatted.
     */
    @Override
    public void setCurrentMsgDeleteTime(String time) {
        textCurrentDeleteTime.setText(time);
    }

    /**
     * Offers bot invitation only to admins of a group with no bots: a null, blank or empty JSON
     * bot list, for example "[]", all qualify.
     */
    private boolean isShowInviteBot() {
        GroupInfo group = (GroupInfo) roomData;
        return (Tools.isAdmin(group, account)
                && ((group.getBotIds() == null
                || group.getBotIds().trim().isEmpty())
                || (new JsonParser().parse(group.getBotIds()).getAsJsonArray().size() == 0)));
    }

    /**
     * Offers QR invitation whenever the group has a non-empty QR code token.
     */
    private boolean isShowInviteByQrCode() {
        GroupInfo group = (GroupInfo) roomData;
        return group.getQRCodeToken() != null && !group.getQRCodeToken().isEmpty();
    }

    /**
     * Same permission test the add-member button uses before opening this sheet.
     */
    private boolean isShowAddMember() {
        return Tools.isAdmin((GroupInfo) roomData, account) || AdminLevelUtil.isMemberAddMembers(globalAdminLevel);
    }

    /**
     * Builds the invite sheet with only the options the checks allow. With none allowed it shows
     * the no-permission dialog and shows no sheet.
     */
    private void showInviteBottomSheet() {
        showPressAddMemberImgBtn();
        boolean showOption = false;
        // The in-layout sheet is collapsed so it does not stay expanded under the dialog sheet.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.invite_sheet_list, null);
        if (isShowInviteBot()) {
            view.findViewById(R.id.itemOfficial).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lyt_official).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    // The dismiss listener is cleared before dismissing, so it does not run for a
                    // chosen option.
                    mBottomSheetDialog.setOnDismissListener(null);
                    mBottomSheetDialog.dismiss();
                }
                goInviteBotActivity();
            });
            showOption = true;
        }
        if (isShowInviteByQrCode()) {
            view.findViewById(R.id.itemQrcode).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lyt_qrcode).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.setOnDismissListener(null);
                    mBottomSheetDialog.dismiss();
                }
                goInviteByLinkActivity();
            });
            showOption = true;
        }

        if (isShowAddMember()) {
            view.findViewById(R.id.itemAddMember).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lyt_addMember).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.setOnDismissListener(null);
                    mBottomSheetDialog.dismiss();
                }
                goInviteActivity();
            });
            showOption = true;
        }

        if (!showOption) {
            AdminLevelUtil.showNoPermissionDialog(mActivity);
            return;
        }

        // A new dialog is built on each call; its dismiss listener, set after show, clears the
        // field.
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void goInviteBotActivity() {
        Intent intent = new Intent(this, InviteBotActivity.class);
        intent.putExtra("PARAM_GROUP_INFO", (GroupInfo) roomData);
        goActivity(intent);
    }

    private void goInviteByLinkActivity() {
        Intent intent = new Intent(this, InviteByLinkActivity.class);
        intent.putExtra("PARAM_GROUP_INFO", (GroupInfo) roomData);
        goActivity(intent);
    }

    /**
     * Mute durations are in milliseconds: 30 minutes is 1,800,000, 2 hours 7,200,000 and 8 hours
     * 28,800,000. -1 means muted until turned back on.
     */
    private void showMuteBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);
        view.findViewById(R.id.lyt30Minutes).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                // Clearing the dismiss listener first stops it from resetting the icon to unmuted
                // after updateKeepMuteMillisecond has set it.
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(30 * 60 * 1000);
        });
        view.findViewById(R.id.lyt2Hours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(2 * 60 * 60 * 1000);
        });
        view.findViewById(R.id.lyt8Hours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(8 * 60 * 60 * 1000);
        });
        view.findViewById(R.id.lytCustomize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });
        view.findViewById(R.id.lytUntilTurnBackOn).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(-1);
        });
        // Cancel keeps the dismiss listener, so the icon returns to the unmuted look.
        view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Any dismissal other than a chosen option, such as swiping the sheet away, leaves the
        // room unmuted and redraws the icon that way.
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
            showDisableMuteImgBtn();
        });
    }

    /**
     * Saves the mute choice and redraws the icon. -1 sets the mute flag with deadline 0, 0 clears
     * both, and any other value becomes an absolute deadline: now plus the duration. For example,
     * 1,800,000 at synced time T stores T + 1,800,000.
     */
    private void updateKeepMuteMillisecond(long timeInMillisecond) {
        if (roomData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) roomData;
            if (timeInMillisecond == -1) {//  until turn back on
                groupInfo.setKeepMuteMillisecond(0);
                groupInfo.setMute(true);
            } else if (timeInMillisecond == 0) {//  turn off
                groupInfo.setKeepMuteMillisecond(0);
                groupInfo.setMute(false);
            } else {
                groupInfo.setKeepMuteMillisecond(timeInMillisecond + SyncTimeUtil.getTime());
                groupInfo.setMute(false);
            }
            if (Tools.isMute(groupInfo)) {
                showEnableMuteImgBtn();
            } else {
                showDisableMuteImgBtn();
            }
            // Groups are written to the database only. The contact branch also refreshes the
            // contact cache.
            SecureCommDBManager.getInstance(account).updateGroupKeepMuteMillisecond(groupInfo);
        } else if (roomData instanceof Contact) {
            Contact contact = (Contact) roomData;
            if (timeInMillisecond == -1) {//  until turn back on
                contact.setKeepMuteMillisecond(0);
                contact.setMute(true);
            } else if (timeInMillisecond == 0) {//  turn off
                contact.setKeepMuteMillisecond(0);
                contact.setMute(false);
            } else {
                contact.setKeepMuteMillisecond(timeInMillisecond + SyncTimeUtil.getTime());
                contact.setMute(false);
            }
            if (Tools.isMute(contact)) {
                showEnableMuteImgBtn();
            } else {
                showDisableMuteImgBtn();
            }
            SecureCommDBManager.getInstance(account).updateKeepMuteMillisecond(contact);
            GlobalData.getInstance(account).addContact(contact);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not read.
     */
    public void chatWallpaperClicked(View view) {
        goChatWallpaperActivity();
    }

    /**
     * Sends the group id for groups or mChatRoomId for contacts, plus roomData itself cast to
     * Parcelable.
     */
    private void goChatWallpaperActivity() {
        Intent intent = new Intent(this, ChatWallpaperActivity.class);
        if (roomData instanceof GroupInfo) {
            intent.putExtra(EXTRA_GROUP_ID, mGroupId);
        } else if (roomData instanceof Contact) {
            intent.putExtra(EXTRA_CHAT_ROOM_ID, mChatRoomId);
        }
        intent.putExtra(PARAM_ROOM_DATA, (Parcelable) roomData);
        if (isSecretBase){//  secret base
            intent.putExtra(PARAM_SECRET_BASE, true);
        }
        goActivity(intent);
    }

    /**
     * Joins the room's tag names with ", " and trims the final separator. Tags Work and Family
     * give "Work, Family"; no tags give an empty string.
     */
    private void refreshTagText(Object roomData) {
        ArrayList<TagBean> allSelectedTags = SecureCommDBManager.getInstance(account).getTagList(roomData);
        StringBuffer sb = new StringBuffer();
        for (TagBean tag : allSelectedTags) {
            sb.append(tag.getTagName()).append(',').append(' ');
        }
        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length());
        }
        textTag.setText(sb.toString());
    }

    /**
     * Lets the user pick 0 to 30 days, 0 to 23 hours and 0 to 59 minutes, with labels from
     * Tools.getNumberDisplayStr for 31, 24 and 60 values.
     */
    private void showCustomTimeSelector() {
        View dialogView = getLayoutInflater().inflate(R.layout.delete_time_picker, null);
        NumberPicker day = dialogView.findViewById(R.id.numberPicker1);
        NumberPicker hour = dialogView.findViewById(R.id.numberPicker2);
        NumberPicker minute = dialogView.findViewById(R.id.numberPicker3);

        day.setMinValue(0);
        day.setMaxValue(30);
        day.setDisplayedValues(Tools.getNumberDisplayStr(31));

        hour.setMinValue(0);
        hour.setMaxValue(23);
        hour.setDisplayedValues(Tools.getNumberDisplayStr(24));

        minute.setMinValue(0);
        minute.setMaxValue(59);
        minute.setDisplayedValues(Tools.getNumberDisplayStr(60));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.btn_cutomize));
        builder.setView(dialogView);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
                    long days = day.getValue();
                    long hours = hour.getValue();
                    long minutes = minute.getValue();
                    // A zero total is treated like cancel: nothing is saved and the icon shows
                    // unmuted.
                    if (days == 0 && hours == 0 && minutes == 0) {
                        dialog.cancel();
                        showDisableMuteImgBtn();
                        return;
                    }
                    // long operands keep the sum from overflowing int, since 30 days is
                    // 2,592,000,000 ms. For example, 1 day, 2 hours and 5 minutes gives 86,400,000
                    // + 7,200,000 + 300,000 = 93,900,000.
                    long timeInMillisecond = days * 24 * 60 * 60 * 1000
                            + hours * 60 * 60 * 1000
                            + minutes * 60 * 1000;
                    updateKeepMuteMillisecond(timeInMillisecond);
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> {
                    dialog.cancel();
                    showDisableMuteImgBtn();
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Button colours can only be set after show(), because the buttons exist only once the
        // dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    /**
     * Paho calls this on its own thread, so view work is moved to the main thread below.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG, "messageArrived()... topic=" + topic);
        switch (MqttMessageUtil.handleTopic(topic)) {
            //  更新聊天室成員權限
            case UpdateChatroomData:
                // The second "/"-separated segment of the topic is taken as the group id and
                // compared with the open group.
                String[] strList = topic.split("/");
                String targetGroupId = strList[1];
                GroupInfo myGroup = roomData instanceof GroupInfo ? (GroupInfo) roomData : null;
                if (myGroup != null && myGroup.getId() == Long.parseLong(targetGroupId)) {
                    GroupInfo updatedGroup = SecureCommDBManager.getInstance(account).getGroupInfoById(myGroup.getId());
                    if (updatedGroup != null) {
                        // Only the admin level is copied from the reloaded group; roomData is left
                        // as it was.
                        globalAdminLevel = updatedGroup.getAdminLevel();
                    }
                }
                break;

            case GroupMemberList:
                if (mGroupId == null) {
                    break;
                }
                // The group is read on the MQTT thread. roomData is replaced and the strip rebuilt
                // 100 ms later on the main thread.
                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(mGroupId);

                //  handle group member list
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            roomData = groupInfo;
                            handleMemberList(Tools.getGroupMemberList(groupInfo.getMemberList()));
                        });
                break;
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Wraps each member id in a DelegateBean with -1 and replaces the strip's only child with a
     * new delegates view, so repeated calls do not stack views.
     */
    private void handleMemberList(ArrayList<String> userIDList) {
        ArrayList<BoardCardItem.DelegateBean> delegates = new ArrayList<>();
        for (String userId : userIDList) {
            delegates.add(new BoardCardItem.DelegateBean(userId, -1L));
        }
        KanbanCardDelegatesView delegateView = new KanbanCardDelegatesView(this, delegates, account, ConstantUtil.KanbanDisplayMode.NORMAL);

        memberListLayout.removeAllViews();
        memberListLayout.addView(delegateView);
    }
}
