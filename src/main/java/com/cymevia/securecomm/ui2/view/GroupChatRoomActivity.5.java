package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.ChatroomFunctionControlUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements
        View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    /**
     * Set in onNewIntent and cleared in onDestroy.
     */
    public static GroupChatRoomActivity instance;

    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;

    private TextView textLastMsg;
    private HashMap<Integer, Long> sendMessage;

    private SendGroupMessagePresenter sendGroupMessagePresenter;

    private ViewGroup frameIllegalAlert;

    private SendMessageManager sendMessageManager;

    private View menuView;

    private LinearLayout chatGalleryLayout;
    private LinearLayout addMemberLayout;
    private LinearLayout muteLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout settingLayout;
    private LinearLayout memberLayout;
    private LinearLayout leaveLayout;
    private LinearLayout deleteLayout;
    private LinearLayout searchLayout;

    private GroupChatMessageAdapter adapter;
    /**
     * -1 means no message to scroll to.
     */
    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private String groupChatRoomTitle;
    private String tempHeader = "";
    private Thread getReadThread;

    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    private RelativeLayout speakerLayout;
    private TextView textSpeaker;
    private ImageView speakerThumb;
    private Button btnSwitchFilter;
    private LinearLayout speakerTextLayout;
    private GroupChatMessage speakerLastMessage = null;

    // 聊天室功能列項目
    private ArrayList<ConstantUtil.ChatroomFeature> getFeatures() {
        ArrayList<ConstantUtil.ChatroomFeature> featureList = new ArrayList<>();
        featureList.add(ConstantUtil.ChatroomFeature.Camera);
        featureList.add(ConstantUtil.ChatroomFeature.Photo);
        featureList.add(ConstantUtil.ChatroomFeature.QuickChat);
        // These indices must equal the positions of QuickChat, Schedule and Burn in the list.
        // Kanban is optional and comes after Burn, so these indices hold whether or not it is
        // added. Inserting a feature earlier in the list shifts them.
        quickChatFeatureIndex = 2;
        featureList.add(ConstantUtil.ChatroomFeature.Schedule);
        scheduleFeatureIndex = 3;
        featureList.add(ConstantUtil.ChatroomFeature.Burn);
        burnFeatureIndex = 4;
        if (!ChatroomFunctionControlUtil.isKanbanDisable(groupInfo.getChatroomFunctionControl())) {
            featureList.add(ConstantUtil.ChatroomFeature.Kanban);
        }
        featureList.add(ConstantUtil.ChatroomFeature.Location);
        featureList.add(ConstantUtil.ChatroomFeature.Contact);
        featureList.add(ConstantUtil.ChatroomFeature.File);
        featureList.add(ConstantUtil.ChatroomFeature.Safebox);
        mChatroomFeatures = featureList;
        return mChatroomFeatures;
    }

    // 取得說話者資訊
    private void initialSpeakerMode(GroupInfo groupInfo) {
        if (groupInfo == null) return;
        long groupId = groupInfo.getId();
        // The cached speaker is shown first. The server result below replaces it only when it
        // differs.
        speakerAccount = DataManager.getInstance().getSpeakerAccount(groupId);
        if (adapter != null) adapter.setSpeakerAccount(speakerAccount);
        setSpeakerView();
        // 取得最新的說話者資訊
        AccountManager.getInstance().getChatroomSpeaker(account,
                        PreferenceUtil.getInstance().getToken(account),
                        groupInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        if (jsonObject.getInt("status") == 1) {
                            String speakerAccount = getSpeakerAccount(jsonObject);
                            // An empty result means no speaker, which hides the speaker bar.
                            // Errors are ignored, so the cached speaker stays.
                            if (!this.speakerAccount.equals(speakerAccount)) {
                                this.speakerAccount = speakerAccount;
                                if (adapter != null) adapter.setSpeakerAccount(this.speakerAccount);
                                DataManager.getInstance().setSpeakerAccount(groupId, speakerAccount);
                                setSpeakerView();
                                // The speaker's last message is reloaded only when the speaker
                                // changes.
                                GroupChatMessage speakerLastMessage = dbManager.getSpeakerLastGroupMessage(groupId, this.speakerAccount);
                                setSpeakerLastMessage(speakerLastMessage);
                            }
                        }
                    } catch (Exception exception) {
                    }
                }, throwable -> {
                });
    }

    // 取得說話者帳號
    private String getSpeakerAccount(JSONObject jsonObject) {
        String speakerAccount = "";
        try {
            if (jsonObject.has("speakers")) {
                JSONArray speakers = jsonObject.getJSONArray("speakers");
                // Only the first entry in "speakers" is used. A missing or empty array gives "".
                if (speakers.length() > 0) speakerAccount = speakers.getString(0);
            }
        } catch (Exception exception) {
        }
        return speakerAccount;
    }

    // 設置說話者相關的介面元素
    private void setSpeakerView() {
        // Views are looked up and listeners attached only on the first call. Later calls just
        // refresh content.
        if (speakerLayout == null) {
            speakerLayout = findViewById(R.id.speakerLayout);
            textSpeaker = findViewById(R.id.textSpeaker);
            speakerThumb = findViewById(R.id.speakerThumb);
            textLastMsg = findViewById(R.id.textLastMsg);
            btnSwitchFilter = findViewById(R.id.btnSwitchFilter);
            btnSwitchFilter.setOnClickListener(view -> {
                // Toggling the filter redraws the bar, then reloads the list with the new filter.
                filterBySpeaker = !filterBySpeaker;
                setSpeakerView();
                reloadMessages();
            });
            speakerTextLayout = findViewById(R.id.speakerTextLayout);
            speakerTextLayout.setOnClickListener(view -> {
                if (speakerLastMessage != null) scrollToPinMessage(speakerLastMessage.getGlobalId());
            });
        }
        // With no speaker the bar is hidden and nothing else is updated.
        speakerLayout.setVisibility(speakerAccount.isEmpty() ? View.GONE : View.VISIBLE);
        if (speakerAccount.isEmpty()) return;
        btnSwitchFilter.setText(filterBySpeaker ? R.string.btn_filter_speaker_off : R.string.btn_filter_speaker_on);
        btnSwitchFilter.setTextColor(ContextCompat.getColor(this, filterBySpeaker ? R.color.colorGray_B4B8CC : R.color.colorGreen_5BC957));
        btnSwitchFilter.setBackgroundResource(filterBySpeaker ? R.drawable.btn_focus_stroke_2 : R.drawable.btn_focus_stroke);

        GlobalData globalData = GlobalData.getInstance(account);
        Contact contact = globalData.getContact(speakerAccount);
        // An unknown speaker triggers a profile fetch. Until then the raw account name is shown.
        if (contact == null) {
            MqttClientManager.getInstance(account).getUserProfileFromNewAPI(speakerAccount);
        }
        textSpeaker.setText(contact == null ? speakerAccount : contact.getNameForDisplay());
        String lastMsgContent = getLastMsgContent(speakerLastMessage);
        textLastMsg.setText(lastMsgContent);
        textLastMsg.setVisibility(lastMsgContent.isEmpty() ? View.GONE : View.VISIBLE);

        if (contact == null) {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(speakerAccount, speakerAccount);
            speakerThumb.setImageBitmap(bitmap);
        }
        else {
            // A generated photo is used when there is no photo key or no thumbnail file. A
            // thumbnail that fails to decode falls back the same way.
            if (contact.getPhotoKey() == null ||
                    contact.getPhotoKey().isEmpty() ||
                    !checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                speakerThumb.setImageBitmap(bitmap);
            }
            else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(72));
                if (bitmap != null) {
                    speakerThumb.setImageBitmap(bitmap);
                }
                else {
                    Bitmap bitmapCache = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    speakerThumb.setImageBitmap(bitmapCache);
                }
            }
        }
    }

    // 判斷圖像檔案是否存在
    private boolean checkPhotoExists(String thumbPath) {
        File file = new File(thumbPath);
        return file.exists();
    }

    // 重新載入訊息
    private void reloadMessages() {
        // Reloading starts from an empty list on the UI thread.
        runOnUiThread(() -> handleRefreshChatList(this, new ArrayList<>()));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        instance = this;
        if (intent.getExtras() == null) {
            // Finish is posted 100 ms later instead of called directly inside onNewIntent. Every
            // exit path without a group does the same.
            new android.os.Handler().postDelayed(this::finish, 100L);
            return;
        }

        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        long groupId = intent.getLongExtra("KEY_GROUP_INFO", 0L);
        if (groupId > 0L) {
            // Reuse the cached current group only when its id matches. Otherwise load it from the
            // database.
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if (groupInfo == null || groupInfo.getId().longValue() != groupId) {
                groupInfo = dbManager.getGroupInfoById(groupId);
            }
        }

        GroupChatMessage groupChatMessage = intent.getParcelableExtra("KEY_GROUP_CHAT_MESSAGE");
        // With no usable group id, fall back to the group of the passed message, and scroll to
        // that message.
        if (groupInfo == null && groupChatMessage != null) {
            groupInfo = dbManager.getGroupInfoById(groupChatMessage.getGroupId());
            scrollToMsgId = groupChatMessage.getId();
        } else {
            if (groupInfo == null) {
                new android.os.Handler().postDelayed(this::finish, 100L);
                return;
            }
            else {
                // Re-read the group by id so the fields below come from the database copy.
                groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
            }
        }

        if (groupInfo == null) {
            new android.os.Handler().postDelayed(this::finish, 100L);
            return;
        }

        // Clears the new-invite flag once the group is opened.
        if (groupInfo.getNewInvite() == 1)
            dbManager.updateGroupNewInvite(groupInfo.getId(), false);

        // KEY_MSG_ID overrides any scroll target taken from KEY_GROUP_CHAT_MESSAGE. The scroll
        // type defaults to 1.
        if (intent.hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = intent.getLongExtra("KEY_MSG_ID", -1L);
            scrollType = intent.getIntExtra("KEY_SCROLL_TYPE", 1);
        }
        MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId());
        setGroupChatRoomData();
        initEvent();

        handleFeatureBarLayout(getFeatures());

        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        showMenu(MenuState.Normal);
        sendMessage.clear();
        ((SecureCommApplication) getApplicationContext()).removeToast("chatroom#" + groupInfo.getId());

        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());

        // prepareAtFunction runs 50 ms later on the single background scheduler, not on the main
        // thread.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(l -> this.prepareAtFunction());

        //app security
        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            // true records this activity as the app's last activity; false clears it. Nothing
            // changes when the extra is absent.
            boolean appLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication app = (SecureCommApplication) getApplication();
            if(appLock) {
                app.setLastActivity(this);
            } else {
                app.setLastActivity(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        SyncTimeUtil.getTime();
        // Without a group, no input text is saved and no read thread is stopped. Only the static
        // instance is cleared.
        if (groupInfo == null) {
            super.onDestroy();
            instance = null;
            return;
        }
        // The input text is saved before super.onDestroy runs.
        saveInputText();
        super.onDestroy();
        stopGetReadThread();
        instance = null;

    }

    /**
     * Only interrupts the thread and does not wait for it. Failures are reported to Crashlytics.
     */
    private void stopGetReadThread() {
        try {
            if (getReadThread != null) {
                getReadThread.interrupt();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        favoriteLayout.setOnClickListener(this);
        muteLayout.setOnClickListener(this);
        chatGalleryLayout.setOnClickListener(this);
        addMemberLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        leaveLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        // These views may be absent from the layout, so they are null-checked before use.
        if (btnRtcCall != null) btnRtcCall.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        messageList.setOnScrollListener(this);
        messageList.setOnItemClickListener(this);

        adapter.setOnMediaClick(this);
        textNewMessageCount.setOnClickListener(this);
        btnScrollToBottom.setOnClickListener(this);

        if (btnPostDisplay != null) btnPostDisplay.setOnClickListener(this);

        if (frameIllegalAlert != null) frameIllegalAlert.setOnClickListener(this);

        frameTitle.setOnClickListener(this);
    }

    private void setHeader() {
        // A nonzero member count builds "title (count)". The group name may be JSON with a "title"
        // field, e.g. {"title":"Team"} with 5 members gives "Team (5)". A name that is not JSON is
        // used as is.
        if (groupInfo.getMemberCount() != 0) {
            int memberCount = groupInfo.getMemberCount();
            try {
                groupChatRoomTitle = new JsonParser().parse(groupInfo.getGroupName()).getAsJsonObject().get("title").getAsString() + " (" + memberCount + ")";
            } catch (Exception ex) {
                groupChatRoomTitle = groupInfo.getGroupName() + " (" + memberCount + ")";
            }
        } else {
            // With a zero count, tempHeader is used. If tempHeader is empty, the title is left
            // unchanged.
            if (tempHeader == null || tempHeader.isEmpty()) return;
            groupChatRoomTitle = tempHeader;
        }

        // The text is posted to the main looper, so setHeader can be called from any thread.
        Handler refresh = new Handler(getMainLooper());
        refresh.post(() -> textTitle.setText(groupChatRoomTitle));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menuView = v;
        // 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. Messages whose trTime is
        // after "before" are less than 30 days old.
        long thirtyDays = 2592000000L; //三十天
        long before = SyncTimeUtil.getTime() - thirtyDays;

        // Every view registered for this menu must carry its GroupChatMessage as the tag.
        GroupChatMessage message = (GroupChatMessage) menuView.getTag();
        switch (message.getMsgType()) {
            case 2:
                menuMsgTypeImage(menu, message, v, before);
                break;
            case 3:
                menuMsgTypeVoice(menu, message, v, before);
                break;
            case 6:
                menuMsgTypeVideo(menu, message, v, before);
                break;
            case 7:
            case 33:
                menuMsgTypeSticker(menu, message, v, before);
                break;
            case 8:
                menuMsgTypeFile(menu, message, v, before);
                break;
            case 34:
                menuMsgTypeContactInfo(menu, message, v, before);
                break;
            case 100:
            case 102:
            case 130:
            case 400:
            case 401:
            case 700:
            case 701:
            case 702:
            case 900:
            case 901:
            case 902:
            case 903:
            case 904:
            case 906:
                // These message types only offer Delete.
                menu.add(ContextMenu.NONE, v.getId(), 0, R.string.btn_delete);
                break;
            default:
                menuMsgTypeDefault(menu, message, v, before);
                break;
        }
    }

    private void menuMsgTypeContactInfo(ContextMenu menu, GroupChatMessage message, View v, long before) {
        if (message.getStatus() < 1 && isSelfMessage(message)) {
            menu.add(ContextMenu.NONE, v.getId(), 0, R.string.btn_delete);
            // 900000 ms is 15 minutes. Resend is offered only once at least 15 minutes have passed
            // since trTime.
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if (!message.isReadToDeleteMsg()) {
                menu.add(ContextMenu.NONE, v.getId(), 1, R.string.forward);
                menu.add(ContextMenu.NONE, v.getId(), 2, R.string.btn_reminder);
            }
            menu.add(ContextMenu.NONE, v.getId(), 3, R.string.item_read_info
            );
            menu.add(ContextMenu.NONE, v.getId(), 4, R.string
                    .btn_delete);
        }
    }

    private void menuMsgTypeImage(ContextMenu menu, GroupChatMessage message, View v, long before) {
        // The status cut-off for your own message differs by type: 1 for contact info, 2 for
        // voice, 3 for image. Below it, only Delete and Resend are offered.
        if (message.getStatus() < 3 && isSelfMessage(message)) {
            menu.add(ContextMenu.NONE, v.getId(), 0, R.string
                    .btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(ContextMenu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Forward needs a message less than 30 days old that is not read-to-delete.
            if (message.getTrTime() > before && !message.isReadToDeleteMsg())
                menu.add(0, v.getId(), 1, R.string.forward);
            // Reply is offered only when globalId is greater than 1.
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg()) {
                menu.add(ContextMenu.NONE, v.getId(), 3, R.string.btn_reminder);
                // The save and add options need either a local file or a message less than 30 days
                // old.
                if (checkHaveFile(message) || message.getTrTime() > before) {
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
                    menu.add(0, v.getId(), 5, R.string.text_add_to_post);
                    menu.add(0, v.getId(), 6, R.string.add_to_kanban);
                    menu.add(0, v.getId(), 7, R.string.add_to_mobile);
                }
            }
            menu.add(ContextMenu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(ContextMenu.NONE, v.getId(), 9, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVoice(ContextMenu menu, GroupChatMessage message, View v, long before) {
        if (message.getStatus() < 2 && isSelfMessage(message)) {
            menu.add(ContextMenu.NONE, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(ContextMenu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            if (message.getTrTime() > before && !message.isReadToDeleteMsg())
                menu.add(0, v.getId(), 1, R.string.forward);
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg()) {
                menu.add(ContextMenu.NONE, v.getId(), 3, R.string.btn_reminder);
                if (checkHaveFile(message) || message.getTrTime() > before)
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
            }
            menu.add(ContextMenu.NONE, v.getId(), 4, R.string.item_read_info);
            menu.add(ContextMenu.NONE, v.getId(), 5, R.string.btn_delete);
        }
    }

}
