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
import com.google.gson.JsonObject;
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

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    public static AnonymousRoomActivity instance;

    public GroupInfo groupInfo;

    private GroupChatMessageAdapter adapter;

    private SecureCommDBManager dbManager;

    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private HashMap<Integer, Long> sendMessage;

    private Thread getReadThread;

    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private SendMessageManager sendMessageManager;

    // Group chat
    private String groupChatRoomTitle;

    private String tempHeader = "";

    private View menuView;

    private LinearLayout chatGalleryLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout muteLayout;
    private LinearLayout settingLayout;
    private LinearLayout deleteLayout;
    private LinearLayout memberLayout;
    private LinearLayout leaveLayout;
    private LinearLayout searchLayout;
    private LinearLayout addMemberLayout;

    private ViewGroup frameIllegalAlert;

    // GroupSpeakerMode
    private RelativeLayout speakerLayout;
    private TextView textSpeaker;
    private ImageView speakerThumb;
    private TextView textLastMsg;
    private Button btnSwitchFilter;
    private LinearLayout speakerTextLayout;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";
    private GroupChatMessage speakerLastMessage = null;

    /**
     * The fixed indexes 2, 3 and 4 must match the positions of QuickChat, Schedule and Burn in
     * this list. Any feature inserted before Burn shifts those positions, so the indexes must be
     * updated with it. Kanban is optional and comes after index 4, so leaving it out does not move
     * them.
     */
    private ArrayList<ConstantUtil.ChatroomFeature> getFeatures() {
        ArrayList<ConstantUtil.ChatroomFeature> features = new ArrayList<>();
        features.add(ConstantUtil.ChatroomFeature.Camera);
        features.add(ConstantUtil.ChatroomFeature.Photo);

        // QuickChat is added here as the third entry, position 2, after Camera and Photo.
        quickChatFeatureIndex = 2;
        features.add(ConstantUtil.ChatroomFeature.QuickChat);

        scheduleFeatureIndex = 3;
        features.add(ConstantUtil.ChatroomFeature.Schedule);
        burnFeatureIndex = 4;
        features.add(ConstantUtil.ChatroomFeature.Burn);

        if (!ChatroomFunctionControlUtil.isKanbanDisable(groupInfo.getChatroomFunctionControl())) {
            features.add(ConstantUtil.ChatroomFeature.Kanban);
        }
        features.add(ConstantUtil.ChatroomFeature.Location);
        features.add(ConstantUtil.ChatroomFeature.Contact);
        features.add(ConstantUtil.ChatroomFeature.File);
        features.add(ConstantUtil.ChatroomFeature.Safebox);

        mChatroomFeatures = features;

        return features;
    }

    /**
     * The locally stored speaker is shown right away. The server is then asked for the current
     * speaker, and the view is only rebuilt when the returned account differs.
     */
    private void initialSpeakerMode(GroupInfo groupInfo){
        if(groupInfo == null) return;

        long chatroomId = groupInfo.getId();
        speakerAccount = DataManager.getInstance().getSpeakerAccount(chatroomId);
        if(adapter != null){
            adapter.setSpeakerAccount(speakerAccount);
        }
        setSpeakerView();
        // refresh the speaker information
        AccountManager.getInstance().getChatroomSpeaker(account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        // Only a status of 1 is applied. Any other status, a parse failure or a
                        // request error leaves the cached speaker in place.
                        if(response.getInt("status") == 1){
                            String speakerAccount = getSpeakerAccount(response);
                            if(!this.speakerAccount.equals(speakerAccount)){
                                this.speakerAccount = speakerAccount;
                                if(this.adapter != null){
                                    this.adapter.setSpeakerAccount(this.speakerAccount);
                                }
                                DataManager.getInstance().setSpeakerAccount(chatroomId, speakerAccount);
                                setSpeakerView();
                                // The last-message lookup runs only when the speaker changes, and
                                // it uses the new account.
                                setSpeakerLastMessage( dbManager.getSpeakerLastGroupMessage(chatroomId, this.speakerAccount));
                            }
                        }
                    } catch (Exception ex){
                    }
                }, error -> {

                });
    }

    /**
     * Only the first entry of "speakers" is used. A missing key, an empty array or a parse error
     * all give "", which hides the speaker bar.
     */
    private String getSpeakerAccount(JSONObject source){
        String result = "";
        try {
            if(source.has("speakers")){
                JSONArray speakers = source.getJSONArray("speakers");
                if(speakers.length() > 0){
                    result = speakers.getString(0);
                }
            }
        } catch (Exception ex){
        }

        return result;
    }

    /**
     * The speaker views are looked up, and their listeners attached, only on the first call. Later
     * calls just refresh the contents.
     */
    private void setSpeakerView(){
        if(speakerLayout == null){
            speakerLayout = findViewById(R.id.speakerLayout);
            textSpeaker = findViewById(R.id.textSpeaker);
            speakerThumb = findViewById(R.id.speakerThumb);
            textLastMsg = findViewById(R.id.textLastMsg);
            btnSwitchFilter = findViewById(R.id.btnSwitchFilter);
            btnSwitchFilter.setOnClickListener(view -> {
                // The filter flag is flipped before the button is redrawn and the list reloaded,
                // so both see the new state.
                filterBySpeaker = !filterBySpeaker;
                setSpeakerView();
                reloadMessages();
            });
            speakerTextLayout = findViewById(R.id.speakerTextLayout);
            speakerTextLayout.setOnClickListener(view -> {
                if(speakerLastMessage != null){
                    scrollToPinMessage(speakerLastMessage.getGlobalId());
                }
            });
        }
        // An empty speaker account hides the whole bar and skips the rest of the update.
        speakerLayout.setVisibility(speakerAccount.isEmpty() ? View.GONE: View.VISIBLE);
        if(!speakerAccount.isEmpty()){
            btnSwitchFilter.setText(filterBySpeaker ? R.string.btn_filter_speaker_off : R.string.btn_filter_speaker_on);
            btnSwitchFilter.setTextColor(ContextCompat.getColor(this,filterBySpeaker ? R.color.colorGray_B4B8CC : R.color.colorGreen_5BC957));
            btnSwitchFilter.setBackgroundResource(filterBySpeaker ? R.drawable.btn_focus_stroke_2 : R.drawable.btn_focus_stroke);

            // Dynamically set the corresponding avatar
            Contact contact = GlobalData.getInstance(account).getContact(speakerAccount);
            // An unknown speaker triggers a profile fetch. Until that arrives, the raw account
            // name and a generated picture are shown.
            if(contact == null){
                MqttClientManager.getInstance(account).getUserProfileFromNewAPI(speakerAccount);
            }
            textSpeaker.setText(contact == null ? speakerAccount : contact.getNameForDisplay());

            String lastMessage = getLastMsgContent(speakerLastMessage);
            textLastMsg.setText(lastMessage);
            textLastMsg.setVisibility(lastMessage.isEmpty() ? View.GONE : View.VISIBLE);

            if (contact == null)  {
                // show default picture
                final Bitmap pic = ImageCache.getInstance().getPhoto(speakerAccount, speakerAccount);
                speakerThumb.setImageBitmap(pic);
            } else {
                // The cached thumbnail is used only when the contact has a photo key and the "s"
                // thumb file exists on disk. A failed decode falls back to the generated picture.
                if(contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists((PictureUtil.getThumbPath(contact.getAccountName(), "s", account)))){
                    final Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(72));
                    if(bitmap != null){
                        speakerThumb.setImageBitmap(bitmap);
                    } else {
                        final Bitmap pic = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        speakerThumb.setImageBitmap(pic);
                    }
                } else {
                    // show default picture
                    final Bitmap pic = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    speakerThumb.setImageBitmap(pic);
                }
            }

        }
    }

    private boolean checkPhotoExists(String path){
        return (new File(path)).exists();
    }

    private void reloadMessages(){
        // An empty list is passed and the call is posted to the UI thread, so this can be called
        // from any thread.
        runOnUiThread(() -> handleRefreshChatList(this, new ArrayList<>()));
    }


    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        instance = this;

        // With no extras there is nothing to open, so the activity finishes after a 100 ms delay
        // instead of continuing setup.
        if (intent.getExtras() == null) {
            (new Handler()).postDelayed(this::finish, 100);
            return;
        }
         sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this ,account);

        // The group is resolved in this order. An id above 0 prefers the cached current group, but
        // only when its id matches, and otherwise uses the database. With no id, the group comes
        // from the passed message, and that message becomes the scroll target. If neither gives a
        // group, the activity finishes.
        final long id = intent.getLongExtra("KEY_GROUP_INFO", 0);
        if (id > 0) {
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if (groupInfo == null || groupInfo.getId() != id) {
                groupInfo = dbManager.getGroupInfoById(id);
            }
        }
        final GroupChatMessage message = intent.getParcelableExtra("KEY_GROUP_CHAT_MESSAGE");
        if (groupInfo == null && message != null) {
            groupInfo = dbManager.getGroupInfoById(message.getGroupId());
            scrollToMsgId = message.getId();
        } else if (groupInfo == null) {
            (new Handler()).postDelayed(this::finish, 100);
            return;
        } else {
            // The group is reloaded from the database even when it came from DataManager, so the
            // rest of setup works on the stored row.
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }

        if (groupInfo == null) {
            (new Handler()).postDelayed(this::finish, 100);
            return;
        }

        if (groupInfo.getNewInvite() == 1) {
            // Update invite notice status
            dbManager.updateGroupNewInvite(groupInfo.getId(), false);
        }

        // An explicit KEY_MSG_ID overrides any scroll target taken from the message above. The
        // scroll type defaults to 1.
        if(intent.hasExtra("KEY_MSG_ID")){
             scrollToMsgId = intent.getLongExtra("KEY_MSG_ID", -1);
             scrollType = intent.getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId());
        // The order matters. Room data and events are set up first, and getFeatures must run
        // before handleFeatureBarLayout because it fills mChatroomFeatures and the feature
        // indexes.
        setGroupChatRoomData();
        initEvent();
        ArrayList<ConstantUtil.ChatroomFeature> features = getFeatures();
        handleFeatureBarLayout(features);
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
        showMenu(MenuState.Normal);

        sendMessage.clear();
        ((SecureCommApplication) getApplicationContext()).removeToast("chatroom#" + groupInfo.getId());

        // Refresh group info from the API
        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());

        // Prepare the @ function shortly after setup
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(l -> {
                    prepareAtFunction();
                });

        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            final boolean check = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication application =
                    (SecureCommApplication) getApplication();
            if (check) {
                application.setLastActivity(this);
            } else {
                application.setLastActivity(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        SyncTimeUtil.getTime();
        // Without a group, setup never finished, so the input text is not saved. The static
        // instance is still cleared on both paths.
        if( groupInfo == null){
            super.onDestroy();
            instance = null;
            return;
        }
        // The input is saved before super.onDestroy runs.
        saveInputText();

        super.onDestroy();

        stopGetReadThread();

        instance = null;
    }

    private void stopGetReadThread() {
        try {
            if (getReadThread != null) {
                // This only interrupts the thread. The thread stops only if it checks for or
                // reacts to interruption.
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
        if (btnRtcCall != null) {
            btnRtcCall.setOnClickListener(this);
        }
        moreButton.setOnClickListener(this);
        messageList.setOnScrollListener(this);
        messageList.setOnItemClickListener(this);
        adapter.setOnMediaClick(this);
        textNewMessageCount.setOnClickListener(this);
        btnScrollToBottom.setOnClickListener(this);

        if (btnPostDisplay != null) {
            btnPostDisplay.setOnClickListener(this);
        }
        if(frameIllegalAlert != null){
            frameIllegalAlert.setOnClickListener(this);
        }
        frameTitle.setOnClickListener(this);
    }

    /**
     * The group name may be JSON with a "title" field. For example, {"title":"Team"} with 5
     * members gives "Team (5)". A name that does not parse is used as is. A member count of 0
     * falls back to tempHeader, and if that is empty the title is left unchanged.
     */
    private void setHeader() {
        // Set the header
        if (groupInfo.getMemberCount() != 0) {
            final int memberCount = groupInfo.getMemberCount();

            try {

                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(groupInfo.getGroupName()).getAsJsonObject();

                groupChatRoomTitle = jsonObject.get("title").getAsString() + " (" + memberCount + ")";
            } catch (Exception ex) {
                groupChatRoomTitle = groupInfo.getGroupName() + " (" + memberCount + ")";
            }

        } else if (tempHeader != null && !tempHeader.isEmpty()) {
            groupChatRoomTitle = tempHeader;
        } else {
            return;
        }

        Handler mainHandler = new Handler(getMainLooper());

        Runnable myRunnable = () -> textTitle.setText(groupChatRoomTitle);

        // The title is set through the main looper, so setHeader can be called off the UI thread.
        mainHandler.post(myRunnable);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menuView = v;
        // This is 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. That exceeds the
        // int maximum of 2,147,483,647, so the 30L literal keeps the product in long arithmetic
        // instead of overflowing.
        final long minTime = SyncTimeUtil.getTime() - 30L * 24 * 3600 * 1000;

        // Every view that opens this menu must carry its GroupChatMessage as the tag.
        final GroupChatMessage message = (GroupChatMessage) menuView.getTag();

        switch (message.getMsgType()) {
            case 2:
                menuMsgTypeImage(menu, message, v, minTime);
                break;
            case 3:
                menuMsgTypeVoice(menu, message, v, minTime);
                break;
            case 6:
                menuMsgTypeVideo(menu, message, v, minTime);
                break;
            case 7:
            case 33:
                menuMsgTypeSticker(menu, message, v, minTime);
                break;
            case 8:
                menuMsgTypeFile(menu, message, v, minTime);
                break;
            case 34:
                menuMsgTypeContactInfo(menu, message, v, minTime);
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
                // These message types only offer delete.
                menu.add(0, menuView.getId(), 0, R.string.btn_delete);
                break;
            default:
                menuMsgTypeDefault(menu, message, v, minTime);
        }
    }

    private void menuMsgTypeContactInfo(ContextMenu menu, GroupChatMessage message, View v, long minTime) {
        // An own message below status 1 counts as not sent. Delete is always offered, and resend
        // only once 15 minutes (900,000 ms) have passed since trTime.
        if (message.getStatus() < 1 && isSelfMessage(message)) {
            // your own, failed submissions, you can resend and delete
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
              menu.add(0, v.getId(), 1, R.string.btn_resent);
            }
        } else {
            // Second-time fire-off messages cannot be forwarded
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);
                menu.add(0, v.getId(), 2, R.string.btn_reminder);
            }
            menu.add(0, v.getId(), 3, R.string.item_read_info);
            menu.add(0, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeImage(ContextMenu menu, GroupChatMessage message, View v, long minTime) {
        // For images, an own message below status 3 is treated as not sent.
        if (message.getStatus() < 3 && isSelfMessage(message)) {
            // your own, failed submissions, you can resend and delete
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
               menu.add(0, v.getId(), 1, R.string.btn_resent);
            }
        } else {

            // Second-time fire-off messages cannot be forwarded
            if (message.getTrTime() > minTime && !message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);
            }
            // Reply needs a global id above 1.
            if (message.getGlobalId() > 1) {
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            }
            // Second-time fire-off message, reminder can not be forwarded
            if (!message.isReadToDeleteMsg()) {

                menu.add(0, v.getId(), 3, R.string.btn_reminder);
                // The save, post, kanban and mobile actions need either a local file or a message
                // newer than 30 days.
                if (checkHaveFile(message) || message.getTrTime() > minTime) {
                    menu.add(0, v.getId(), 4,  R.string.safebox_save);
                    menu.add(0, v.getId(), 5, R.string.text_add_to_post);
                    menu.add(0, v.getId(), 6, R.string.add_to_kanban);
                    menu.add(0, v.getId(), 7, R.string.add_to_mobile);
                }
            }
            menu.add(0, v.getId(), 8, R.string.item_read_info);
            menu.add(0, v.getId(), 9, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVoice(ContextMenu menu, GroupChatMessage message, View v, long minTime) {
        // For voice, an own message below status 2 is treated as not sent.
        if (message.getStatus() < 2 && isSelfMessage(message)) {
            // your own, failed submissions, you can resend and delete
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                menu.add(0, v.getId(), 1, R.string.btn_resent);
            }
        } else {

            // Second-time fire-off messages cannot be forwarded
            if (message.getTrTime() > minTime && !message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);
            }
            if (message.getGlobalId() > 1) {
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            }
            // Second-time fire-off message, reminder can not be forwarded
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
                if (checkHaveFile(message) || message.getTrTime() > minTime ) {
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
                }
            }
            menu.add(0, v.getId(), 4, R.string.item_read_info);
            menu.add(0, v.getId(), 5, R.string.btn_delete);
        }
    }


}
