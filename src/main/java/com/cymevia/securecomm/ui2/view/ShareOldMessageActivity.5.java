package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat room screen for sharing older messages with one contact. It reuses the BaseChatRoomActivity
 * layout but hides calling, posts, the top function bar, the web view and the input box, so the
 * conversation is display-only.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG;
    private Context mContext;

    private ShareOldMessageAdapter adapter;

    private ChatRoom chatRoom;

    private Contact contact;
    private SimpleDateFormat dateFormat;

    private SecureCommDBManager dbManager;
    private UiHandler uiHandler;
    private CountDownHandler countDownHandler;
    private UpdateProgressBarHandler updateProgressBarHandler;
    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private LinearLayout panelAdd;
    private Button btnAdd, btnBlock;
    private View blankSpaceAdd;
    private SendMessageManager sendMessageManager;
    public static ShareOldMessageActivity instance;

    private SendMessagePresenter sendMessagePresenter;
    private HashMap<Integer,Long> sendMessage;
    private TextView textAddFav, textMute;
    private FrameLayout frameTopFunction;
    private ConstraintLayout chatWebViewLayout;
    private LinearLayout favoriteLayout, muteLayout, blockLayout, chatGalleryLayout, settingLayout, deleteLayout, addMemberLayout,searchLayout;
    private ImageButton audioCallImgBtn, videoCallImgBtn;

    private JSONArray botMenuArray;
    private boolean showBotMenu;

    private Handler mHandler;
    private TelephonyManager telephonyManager;

    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;

        // The static instance points at the newest created or re-entered activity. onCreate and
        // onNewIntent both reset it.
        instance = this;
        // The theme is applied here, ahead of setContentView and super.onCreate, so the inflated
        // views use it.
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.LightTheme);
        }
        videoDownloader = VideoDownloader.getInstance();
        // Video download updates cover both message types 6 and 8. Status 4 replaces the whole
        // message in the adapter, while status 2 only moves its progress bar. Any other status is
        // ignored.
        videoDownloader.getDownloadMessageData().observe(this, chatMessage -> {
            if (chatMessage.getMsgType() == 6) {
                if (chatMessage.getPlay_status() == 4) {
                    adapter.updateMsgData(chatMessage);
                } else if (chatMessage.getPlay_status() == 2) {
                    adapter.setVideoProgress(chatMessage.getId(), chatMessage.getProgress());
                }
            } else if (chatMessage.getMsgType() == 8) {
                if (chatMessage.getPlay_status() == 4) {
                    adapter.updateMsgData(chatMessage);
                } else if (chatMessage.getPlay_status() == 2) {
                    adapter.setFileProgress(chatMessage.getId(), chatMessage.getProgress());
                }
            }
        });

        fileDownloader = FileDownloader.getInstance();
        // File downloads only affect type 8 messages, using the same status 4 and status 2
        // handling as the video observer.
        fileDownloader.getDownloadMessageData().observe(this, chatMessage -> {
            if (chatMessage.getMsgType() == 8) {
                if (chatMessage.getPlay_status() == 4) {
                    adapter.updateMsgData(chatMessage);
                } else if (chatMessage.getPlay_status() == 2) {
                    adapter.setFileProgress(chatMessage.getId(), chatMessage.getProgress());
                }
            }
        });

        account = PreferenceUtil.getInstance().getMainAccount();
        dbManager = SecureCommDBManager.getInstance(account);

        mPostDataModel = new PostDataModel(this, account);

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        if (getIntent().getExtras() != null) {
            contact = getIntent().getParcelableExtra("KEY_CONTACT");

            // The new-friend flag is cleared in the database, on this copy and in the GlobalData
            // cache. This makes it show only on the first opening.
            if (contact.isNewFriend()) {
                dbManager.updateNewFriend(contact.getAccountName(), false);
                contact.setNewFriend(false);
                GlobalData.getInstance(account).addContact(contact);
            }
        }

        // Without a contact nothing below can run, because the chat room, layout choice and key
        // check all read it. Finishing is posted 100 ms later rather than called immediately.
        if (contact == null) {
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    finish();
                }
            };
            handler.postDelayed(r, 100);
            return;
        }

        // When the extra is absent, the defaults stay: no target message (-1) and scroll type 1.
        if (getIntent().hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = getIntent().getLongExtra("KEY_MSG_ID", -1);
            scrollType = getIntent().getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        // The app-lock target is changed only when the extra is present. True records this
        // activity and false clears it.
        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            boolean mCheckAPPLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication app = (SecureCommApplication) getApplication();
            if (mCheckAPPLock) {
                app.setLastActivity(this);
            } else {
                app.setLastActivity(null);
            }
        }

        // This flag is set before super.onCreate, so it is already in place when the base class's
        // onCreate runs.
        isShareOldMessageRoom = true;
        uiHandler = new UiHandler(this);
        updateProgressBarHandler = new UpdateProgressBarHandler();

        mHandler = new Handler();

        chatRoom = getOrCreateChatroom();

        MessagesController.getInstance(account).updateOverTimeMessage(contact);
        //load style
        botMenuArray = null;
        // The layout is chosen before super.onCreate. Bots get the bot layout and a bot info
        // request, and everyone else gets a profile fetch.
        if (contact.isBotAccount()) {
            setContentView(R.layout.activity_chat_room_bot);
            //get bot info
            MqttClientManager.getInstance(account).getBotInfo(contact);
        } else {
            setContentView(R.layout.activity_share_old_message);
            // get contact user profile
            MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
        }

        super.onCreate(savedInstanceState);

        // This needs messageList, so it can only be built after super.onCreate.
        countDownHandler = new CountDownHandler(messageList, this);

        initView();
        initEvent();

        sendMessage = new HashMap<>();
        ((SecureCommApplication)getApplicationContext()).removeToast(contact.getAccountName());

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        // A contact with no encode hash ID gets its key checked on a background thread. Bots are
        // skipped.
        if (contact != null && contact.getEncodeHashID() == 0 && !contact.isBotAccount()) {
            new Thread(() -> {
                sendMessagePresenter.checkContactKey(contact);
            }).start();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("ACTION_DENY_CALL"));

        // These controls are hidden last, after the views are set up, so nothing in setup can show
        // them again.
        btnRtcCall.setVisibility(View.GONE);
        btnPostDisplay.setVisibility(View.GONE);
        btnTopFunction.setVisibility(View.GONE);
        chatWebViewLayout.setVisibility(View.GONE);
        frameTopFunction.setVisibility(View.GONE);
        chatBox.setVisibility(View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mContext = this;

        instance = this;
        // The previous contact is kept so the bot status can be compared below. The layout is only
        // rebuilt when that status changes.
        Contact originContact = contact;
        if (intent.getExtras() != null) {
            // If the new intent's extras hold no contact, contact ends up null and the screen
            // finishes below.
            contact = null;
            contact = intent.getParcelableExtra("KEY_CONTACT");

            if (contact.isNewFriend()) {
                dbManager.updateNewFriend(contact.getAccountName(), false);
                contact.setNewFriend(false);
                GlobalData.getInstance(account).addContact(contact);
            }
        }

        if (contact == null) {
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    finish();
                }
            };
            handler.postDelayed(r, 100);
            return;
        }

        // When the extra is absent, the scroll target from the earlier intent stays in place.
        if (intent.hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = intent.getLongExtra("KEY_MSG_ID", -1);
            scrollType = intent.getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        chatRoom = getOrCreateChatroom();

        MessagesController.getInstance(account).updateOverTimeMessage(contact);

        //reset view, load style if need
        botMenuArray = null;
        // A change from non-bot to bot, or back, needs a new layout. That means views, listeners
        // and the countdown handler must all be recreated for the new messageList.
        if (contact.isBotAccount() && !originContact.isBotAccount()) {
            setContentView(R.layout.activity_chat_room_bot);
            //get bot info
            MqttClientManager.getInstance(account).getBotInfo(contact);
            initView();
            initEvent();
            countDownHandler = new CountDownHandler(messageList, this);
        } else if (!contact.isBotAccount() && originContact.isBotAccount()) {
            setContentView(R.layout.activity_chat_room2);
            // get contact user profile
            MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            initView();
            initEvent();
            countDownHandler = new CountDownHandler(messageList, this);
        } else {
            //reload menu data
            if (contact.isBotAccount()) {
                MqttClientManager.getInstance(account).getBotInfo(contact);
            } else {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
            setChatRoomData();
        }

        if (contact.isBotAccount()) {
            // This is set only for bots. It is not cleared here when a later contact is not a bot.
            isBotChatRoom = true;
            //Hide RTC Call Button
            btnRtcCall.setVisibility(View.GONE);
            btnPostDisplay.setVisibility(View.GONE);
        }

        showMenu(BaseChatRoomActivity.MenuState.Normal);
        ((SecureCommApplication)getApplicationContext()).removeToast(contact.getAccountName());

        //check is encode key exist
        if (contact != null && contact.getEncodeHashID() == 0 && !contact.isBotAccount()) {
            new Thread(() -> {
                sendMessagePresenter.checkContactKey(contact);
            }).start();
        }
    }

    /**
     * Never returns null. When no room exists for the contact, it keeps creating one until the
     * lookup by the new ID finds it.
     */
    private ChatRoom getOrCreateChatroom() {
        ChatRoom chatroom = dbManager.getChatRoomByAccountName(contact.getAccountName());

        while (chatroom == null) {
            long chatroomId = dbManager.createNewChatRoom(contact.getId());
            chatroom = dbManager.getChatRoomByID(chatroomId);
        }
        return chatroom;
    }

    /**
     * Fetches the bot's menu actions. A response with status 1 stores them. The menu is only built
     * now if its frame is visible or showBotMenu is set; otherwise the array is kept for later.
     */
    private void getBotMenu() {
        AccountManager.OnResponseListener callback = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jobj = (JSONObject) object;

                    Log.d(TAG, jobj.toString());

                    int status = jobj.getInt("status");
                    if (status == 1) {
                        botMenuArray = jobj.getJSONArray("actions");

                        if (botMenuFrame.getVisibility() == View.VISIBLE || showBotMenu) {
                            initBotMenu();
                        }
                    }
                } catch (Exception e) {
                    // Parse or cast failures are reported to Crashlytics and leave botMenuArray as
                    // it was.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed request is sent again with this same listener.
                AccountManager.getInstance().getBotMenu(this, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
            }
        };

        AccountManager.getInstance().getBotMenu(callback, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(this);
        }
        if (muteLayout != null) {
            muteLayout.setOnClickListener(this);
        }
        if (blockLayout != null) {
            blockLayout.setOnClickListener(this);
        }
        if (chatGalleryLayout != null) {
            chatGalleryLayout.setOnClickListener(this);
        }
        if (addMemberLayout != null) {
            addMemberLayout.setOnClickListener(this);
        }
        if (addMemberLayout != null) {
            addMemberLayout.setOnClickListener(this);
        }
        if (settingLayout != null) {
            settingLayout.setOnClickListener(this);
        }
        if (deleteLayout != null) {
            deleteLayout.setOnClickListener(this);
        }

        if (searchLayout != null) {
            searchLayout.setOnClickListener(this);
        }

        if (btnRtcCall != null) {
            btnRtcCall.setOnClickListener(this);
        }

        if (btnPostDisplay != null) {
            btnPostDisplay.setOnClickListener(this);
        }

        btnAdd.setOnClickListener(this);
        btnBlock.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        messageList.setOnItemClickListener(this);
        messageList.setOnScrollListener(this);
        adapter.setOnMediaClick(this);

        textNewMessageCount.setOnClickListener(this);

        if (btnUnBlock != null) {
            btnUnBlock.setOnClickListener(this);
        }

        btnScrollToBottom.setOnClickListener(this);

        if (botMenuBtn != null) {
            botMenuBtn.setOnClickListener(this);
        }
        if (btnChat != null) {
            btnChat.setOnClickListener(this);
        }
        if (btnMenu1 != null) {
            btnMenu1.setOnClickListener(this);
        }
        if (btnMenu2 != null) {
            btnMenu2.setOnClickListener(this);
        }
        if (btnMenu3 != null) {
            btnMenu3.setOnClickListener(this);
        }
        if (audioCallImgBtn != null) {
            audioCallImgBtn.setOnClickListener(this);
        }
        if (videoCallImgBtn != null) {
            videoCallImgBtn.setOnClickListener(this);
        }

    }

    @Override
    protected void handleScrollBar() {
        // Follows new messages only when the user is already at the last message. Otherwise the
        // list refreshes without moving.
        if (fAtLastMessage) {
            refresh();
        } else {
            refreshNoScroll();
        }
    }

    public void setHeader(){

        // Posted to the main looper, so callers on other threads can update the title.
        new Handler(getMainLooper()).post(() -> textTitle.setText(contact.getNameForDisplay()));
    }

    private void setChatRoomData() {
        setHeader();
        // A new adapter is made on every call, so earlier adapter state such as download progress
        // is not carried over.
        adapter = new ShareOldMessageAdapter(this, contact, client, chatRoom.getId(), account);
        adapter.setListener(eventListener);
        adapter.setOnMediaClick(this);
        messageList.setAdapter(adapter);

        if (contact.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        if (textMute != null) {
            textMute.setClickable(false);
            if (Tools.isMute(contact)) {
                textMute.setText(R.string.btn_unmute);
                showEnableMuteImgBtn();
            } else {
                textMute.setText(R.string.btn_mute);
                showDisableMuteImgBtn();
            }
        }
        // The no-disturb icon is shown only for contacts that are not blocked.
        if(!contact.getBlock()) showNoDisturbIcon(getNoDisturbIconType(contact));

        // The draft is stored as JSON. Type 1 restores record mode. Any other type restores the
        // "text" field, and only if it is not blank.
        if (chatRoom != null && !chatRoom.getInputText().isEmpty()) {
            JsonObject jsonObject  = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
            int type = jsonObject.get("type").getAsInt();
            if (type == 1) {
                currentState = MenuState.RecordMenu;
                textRecord.setVisibility(View.VISIBLE);
                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) btnSendBurn.setVisibility(View.GONE);
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) reminderDownContainer.setVisibility(View.GONE);
                // The keyboard is hidden after 200 ms rather than right away.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);

            } else {
                String text = jsonObject.get("text").getAsString();
                if (text.trim().length() > 0) {
                    editMessage.setText(jsonObject.get("text").getAsString());
                    // The cursor is placed at the end of the restored draft.
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (isBotChatRoom) {
                        if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                            reminderDownContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                            reminderDownContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // Non-friends get the add panel. For a contact that is already blocked, the block button
        // and its spacer are removed.
        if (!contact.isFriend()) {
            panelAdd.setVisibility(View.VISIBLE);
            if (contact.getBlock()) {
                btnBlock.setVisibility(View.GONE);
                blankSpaceAdd.setVisibility(View.GONE);
            }
        }

        createPinMessage(chatRoom.getId(), this, false);
        setBlockView();

        //hide postCard if block
        if (!contact.getBlock() && !contact.isBotAccount()) {
            mPostCardRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mPostCardRecyclerView.setLayoutManager(layoutManager);
            mPostCardRecyclerView.setItemAnimator(mItemAnimator);
            if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                FunctionViewUtil.getInstance().showPostHint(this);
                PreferenceUtil.getInstance().setHasHintPost(true);
            }
            getPostCardData();
        } else if (mPostCardFrame != null){
            mPostCardFrame.setVisibility(View.GONE);
        }


        // The base class gets the contact's read-to-delete time in milliseconds.
        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());

        updateChatWallpaper(false);

    }

}
