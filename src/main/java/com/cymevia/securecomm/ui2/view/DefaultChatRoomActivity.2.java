package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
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
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a one-to-one chat screen for a single contact, which may be a bot or a secret-base
 * account. It is reused through onNewIntent when another contact is opened.
 */
public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private LinearLayout inputTextFrame;
    private FrameLayout chatRoomListMessageFrame;
    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;


    public static DefaultChatRoomActivity instance;

    private Handler mHandler;
    private VideoDownloader videoDownloader;
    private FileDownloader fileDownloader;
    private Contact contact;
    private ChatRoom chatRoom;
    private ChatMessageAdapter adapter;
    private Context mContext;

    private ImageButton favoriteImgBtn;
    private ImageButton muteImgBtn;
    private ImageButton blockImgBtn;
    private ImageButton chatGalleryBtn;
    private ImageButton addMemberImgBtn;
    private ImageButton settingImgBtn;
    private ImageButton deleteImgBtn;
    private ImageButton searchImgBtn;
    private ImageButton audioCallImgBtn;
    private ImageButton videoCallImgBtn;

    private LinearLayout favoriteLayout;
    private LinearLayout muteLayout;
    private LinearLayout blockLayout;
    private LinearLayout chatGalleryLayout;
    private LinearLayout addMemberLayout;
    private LinearLayout settingLayout;
    private LinearLayout deleteLayout;
    private LinearLayout searchLayout;
    private LinearLayout audioCallLayout;
    private LinearLayout videoCallLayout;

    private TextView textAddFav;
    private TextView textMute;
    private TextView textBlock;
    private TextView textInvite;
    private TextView textChatroomSetting;
    private TextView textUnreadCount;
    private TextView txtBurnAfterRead;
    private TextView txtClearAll;

    private ImageView imageMap;

    private View bottomSheet;
    private View parentView;

    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView specialEffectsView;

    private SendMessageManager sendMessageManager;
    private SendMessagePresenter sendMessagePresenter;

    private SecureCommDBManager dbManager;
    private CountDownHandler countDownHandler;
    private Button btnAdd;
    private Button btnBlock;
    private LinearLayout panelAdd;
    private View blankSpaceAdd;

    private JSONArray botMenuArray;


    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private String imageMapData = "";
    private JSONObject imageMapObject = null;

    private boolean hasFirstInit = false;

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The static instance always points to the activity that handled the latest intent.
        mContext = this;
        instance = this;

        // contact shown before this intent
        Contact temContact = contact;

        handleExtra(intent);
        // Everything after this dereferences contact. The activity finishes 100 ms later, and the
        // return skips the setup for the missing contact.
        if (contact == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        }

        // The presenter and manager are recreated for every intent with the current account.
        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        // This clears the previous contact's bot menu. doGetBotMenu sets it again only for a bot
        // with cached menu data, so non-bot chats keep null.
        botMenuArray = null;


        chatRoom = getOrCreateChatroom();

        // clear all over time message
        MessagesController.getInstance(account).updateOverTimeMessage(contact);

        // The layout is rebuilt only when the chat kind changes from the previous contact: bot
        // versus non-bot, or "#secretbase_" versus ordinary. Two ordinary contacts or two bots
        // keep the current views and only refresh their data in the else branch.
        if (contact.isBotAccount() && !temContact.isBotAccount()) {
            setContentView(R.layout.activity_chat_room_bot);
            MqttClientManager.getInstance(account).getBotInfo(contact);
            initViewBase();
            initView();
            initQuickChatComponent();
            initEvent();
            // setContentView replaced the message list view, so the countdown handler is rebuilt
            // against the new messageList.
            countDownHandler = new CountDownHandler(messageList, this);
            imageMapData = "";
        } else if (!contact.isBotAccount() && temContact.isBotAccount()
                || contact.getAccountName().startsWith("#secretbase_") && !temContact.getAccountName().startsWith("#secretbase_")
                || !contact.getAccountName().startsWith("#secretbase_") && temContact.getAccountName().startsWith("#secretbase_")
        ) {
            setContentView(R.layout.activity_chat_room2);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            initViewBase();
            initView();
            initQuickChatComponent();
            initEvent();
            countDownHandler = new CountDownHandler(messageList, this);
        } else {

            if (contact.isBotAccount()) {
                MqttClientManager.getInstance(account).getBotInfo(contact);
            } else {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
            setChatRoomData();
        }

        handleFeatureBarLayout(getFeatures());

        // The read-to-delete selector is synced to the new contact's timer in milliseconds.
        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());

        initQuickChatComponent();
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        ((SecureCommApplication) getApplicationContext()).removeToast(contact.getAccountName());

        doGetBotMenu();
        doCheckContactKey();
    }

    /**
     * hasFirstInit is reset for every bot contact. When no cached menu exists, the menu button and
     * image map are left as they were.
     */
    private void doGetBotMenu() {
        if (contact.isBotAccount()) {
            hasFirstInit = false;
            JSONArray menuData = DataManager.getInstance().getBotMenu(contact.getAccountName());
            if (menuData != null) {
                this.botMenuArray = menuData;

                // An empty menu array hides the menu button; any entry shows it.
                if (botMenuArray.length() == 0) {
                    botMenuBtn.setVisibility(View.GONE);
                } else {
                    botMenuBtn.setVisibility(View.VISIBLE);
                }

                checkOpenImageMapMenu();
            }
        }
    }

    private void handleExtra(Intent intent) {
        // With no extras at all, contact and the scroll fields keep their previous values.
        // onNewIntent then sees the same contact as before and takes the refresh branch.
        if (intent.getExtras() != null) {
            // get data from intent
            contact = intent.getParcelableExtra("KEY_CONTACT");
            ChatMessage chatMessage = intent.getParcelableExtra("KEY_CHAT_MESSAGE");
            // KEY_CONTACT wins. The owner of KEY_CHAT_MESSAGE is used only when no contact was
            // passed, and that message also becomes the scroll target.
            if (contact == null && chatMessage != null) {
                contact = GlobalData.getInstance(account).getContact(chatMessage.getOwner());
                scrollToMsgId = chatMessage.getId();
            }

            // The new-friend flag is cleared in the database, on this object and in the GlobalData
            // cache, so all three agree.
            if (contact != null && contact.isNewFriend()) {
                dbManager.updateNewFriend(contact.getAccountName(), false);
                contact.setNewFriend(false);
                GlobalData.getInstance(account).addContact(contact);
            }

            // Secret-base chats are recognised only by the "#secretbase_" account-name prefix. A
            // null contact counts as not secret base.
            if (contact != null && contact.getAccountName().startsWith("#secretbase_")) {
                isSecretBase = true;
            } else {
                isSecretBase = false;
            }

            if (intent.hasExtra("KEY_CHECK_APP_LOCK")) {
                // When the flag is true this activity is registered as the last activity;
                // otherwise the registration is cleared.
                forceCheckAppLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
                if (forceCheckAppLock)
                    ((SecureCommApplication) getApplicationContext()).setLastActivity(this);
                else
                    ((SecureCommApplication) getApplicationContext()).setLastActivity(null);
            }

            // KEY_MSG_ID overrides any scroll target taken from KEY_CHAT_MESSAGE. scrollType falls
            // back to 1 when KEY_SCROLL_TYPE is absent.
            if (intent.hasExtra("KEY_MSG_ID")) {
                scrollToMsgId = intent.getLongExtra("KEY_MSG_ID", -1);
                scrollType = intent.getIntExtra("KEY_SCROLL_TYPE", 1);
            }
        }
    }


    private void doCheckContactKey() {
        // The key check runs only for ordinary, non-secret-base contacts whose encodeHashID is
        // still 0. It runs on a new thread so it stays off the main thread.
        if (contact != null
                && contact.getEncodeHashID() == 0
                && !contact.isBotAccount()
                && !isSecretBase) {
            new Thread(() -> {
                sendMessagePresenter.checkContactKey(contact);
            }).start();
        }
    }


    /**
     * Both observers use this activity as lifecycle owner, so LiveData stops delivering after it
     * is destroyed.
     */
    private void initLiveData() {
        videoDownloader = VideoDownloader.getInstance();
        // msg type 6: video, 8: file; play status 4: done, 2: in progress, 1: stopped
        videoDownloader.getDownloadMessageData().observe(this, messageObj -> {
            // The video downloader reports both video (6) and file (8) messages. Play statuses
            // other than 4, 2 and 1 are ignored.
            if (messageObj.getMsgType() == 6) {
                if (messageObj.getPlay_status() == 4) {
                    adapter.updateMsgData(messageObj);
                } else if (messageObj.getPlay_status() == 2) {
                    adapter.setVideoProgress(messageObj.getId(), messageObj.getProgress());
                } else if (messageObj.getPlay_status() == 1) {
                    adapter.removeVideoProgress(messageObj.getId());
                }
            } else if (messageObj.getMsgType() == 8) {
                if (messageObj.getPlay_status() == 4) {
                    adapter.updateMsgData(messageObj);
                } else if (messageObj.getPlay_status() == 2) {
                    adapter.setFileProgress(messageObj.getId(), messageObj.getProgress());
                } else if (messageObj.getPlay_status() == 1) {
                    adapter.removeFileProgress(messageObj.getId());
                }
            }
        });

        fileDownloader = FileDownloader.getInstance();
        // The file downloader is only checked for file messages (type 8).
        fileDownloader.getDownloadMessageData().observe(this, messageObj -> {
            if (messageObj.getMsgType() == 8) {
                if (messageObj.getPlay_status() == 4) {
                    adapter.updateMsgData(messageObj);
                } else if (messageObj.getPlay_status() == 2) {
                    adapter.setFileProgress(messageObj.getId(), messageObj.getProgress());
                } else if (messageObj.getPlay_status() == 1) {
                    adapter.removeFileProgress(messageObj.getId());
                }
            }
        });
    }


    @Override
    protected void initView() {
        super.initView();

        setSupportActionBar(toolbar);
        // Bot chats hide calling and post display. Secret-base chats hide only calling.
        if (contact.isBotAccount()) {
            isBotChatRoom = true;
            isSecretBase = false;
            btnRtcCall.setVisibility(View.GONE);
            btnPostDisplay.setVisibility(View.GONE);
        } else if(contact.getAccountName().startsWith("#secretbase_")) {
            isBotChatRoom = false;
            isSecretBase = true;
            btnRtcCall.setVisibility(View.GONE);
        }

        backBtn.setVisibility(View.VISIBLE);
        mChatRoomBackgroundImg = findViewById(R.id.chatRoomBackgroundImg);
        textTitle = findViewById(R.id.toolbar_title);
        setHeader();
        quickChatRecyclerView = (RecyclerView) findViewById(R.id.quickChatRecyclerView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        specialEffectsView = findViewById(R.id.specialEffectsView);
        favoriteLayout = findViewById(R.id.favoriteLayout);
        muteLayout = findViewById(R.id.muteLayout);
        blockLayout = findViewById(R.id.blockLayout);
        chatGalleryLayout = findViewById(R.id.chatGalleryLayout);
        addMemberLayout = findViewById(R.id.addMemberLayout);
        settingLayout = findViewById(R.id.settingLayout);
        deleteLayout = findViewById(R.id.deleteLayout);
        searchLayout = findViewById(R.id.searchLayout);
        favoriteImgBtn = findViewById(R.id.favoriteImgBtn);
        muteImgBtn = findViewById(R.id.muteImgBtn);
        blockImgBtn = findViewById(R.id.blockImgBtn);
        chatGalleryBtn = findViewById(R.id.chatGalleryBtn);
        addMemberImgBtn = findViewById(R.id.addMemberImgBtn);
        settingImgBtn = findViewById(R.id.settingImgBtn);
        deleteImgBtn = findViewById(R.id.deleteImgBtn);
        searchImgBtn = findViewById(R.id.searchImgBtn);
        audioCallImgBtn = findViewById(R.id.audioCallImgBtn);
        videoCallImgBtn = findViewById(R.id.videoCallImgBtn);
        audioCallLayout = findViewById(R.id.audioCallLayout);
        videoCallLayout = findViewById(R.id.videoCallLayout);

        chatRoomListMessageFrame = findViewById(R.id.chatRoomListMessageFrame);
        frameIllegalAlert = findViewById(R.id.frameIllegalAlert);
        titleIllegalAlert = findViewById(R.id.titleIllegalAlert);

        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();
        if(favoriteImgBtn!=null)
            favoriteImgBtn.setClickable(false);
        if(muteImgBtn!=null)
            muteImgBtn.setClickable(false);
        if(blockImgBtn!=null)
            blockImgBtn.setClickable(false);
        if(chatGalleryBtn!=null)
            chatGalleryBtn.setClickable(false);
        if(addMemberImgBtn!=null)
            addMemberImgBtn.setClickable(false);
        if(settingImgBtn!=null)
            settingImgBtn.setClickable(false);
        if(deleteImgBtn!=null)
            deleteImgBtn.setClickable(false);
        if(searchImgBtn!=null)
            searchImgBtn.setClickable(false);
        bottomSheet = findViewById(R.id.bottomSheet);
        parentView = findViewById(android.R.id.content);

        handleMemberBubbleColor();
        // The adapter needs a non-null chatRoom for its id.
        adapter = new ChatMessageAdapter(this, contact, client, chatRoom.getId(), account);
        adapter.setListener(eventListener);
        messageList.setAdapter(adapter);

        textUnreadCount = findViewById(R.id.unreadInfo);

        textAddFav = findViewById(R.id.txtAddFav);
        if(textAddFav!=null)
            textAddFav.setClickable(false);
        if(contact.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else{
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }
        textMute = findViewById(R.id.txtMute);
        if(textMute!=null) {
            textMute.setClickable(false);
            if (Tools.isMute(contact)) {
                textMute.setText(R.string.btn_unmute);
                showEnableMuteImgBtn();
            } else {
                textMute.setText(R.string.btn_mute);
                showDisableMuteImgBtn();
            }
        }

        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }

        textChatroomSetting = findViewById(R.id.textChatroomSetting);
        textBlock = findViewById(R.id.txtBlock);
        if(textBlock!=null)
            textBlock.setClickable(false);
        txtBurnAfterRead = findViewById(R.id.txtChatGallery);
        // The saved draft is JSON. Type 1 restores the record menu, for example {"type":1}. Any
        // other type restores the "text" value, for example {"type":0,"text":"hi"}, and this is
        // skipped when that text is blank.
        if (chatRoom != null && !chatRoom.getInputText().isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonObject temData = parser.parse(chatRoom.getInputText()).getAsJsonObject();
            if (temData.get("type").getAsInt() == 1) {
                currentState = MenuState.RecordMenu;

                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.GONE);
                }
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) {
                    reminderDownContainer.setVisibility(View.GONE);
                }

                // This runs 200 ms later on mHandler, so mHandler must already be set when
                // initView runs.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String msg = temData.get("text").getAsString();
                if (msg.trim().length() > 0) {
                    editMessage.setText(temData.get("text").getAsString());
                    // The cursor is placed after the restored text, e.g. at index 2 for "hi".
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if(showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT){
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        textInvite = findViewById(R.id.txtInvite);
        if(textInvite!=null)
            textInvite.setClickable(false);
        txtClearAll = findViewById(R.id.txtClearAll);
        if(txtClearAll!=null)
            txtClearAll.setClickable(false);
        btnAdd = findViewById(R.id.btnAdd);
        btnBlock = findViewById(R.id.btnBlock);
        panelAdd = findViewById(R.id.panelAdd);
        blankSpaceAdd = findViewById(R.id.blankSpaceAdd);
        // Non-friends get the add panel, except in secret-base chats. If already blocked, the
        // block button and its spacer are hidden.
        if (!contact.isFriend()) {
            if (isSecretBase) {
                panelAdd.setVisibility(View.GONE);
            } else {
                panelAdd.setVisibility(View.VISIBLE);
            }

            if (contact.getBlock()) {
                btnBlock.setVisibility(View.GONE);
                blankSpaceAdd.setVisibility(View.GONE);
            }
        }

        createPinMessage(chatRoom.getId(), this, false);

        inputTextFrame = findViewById(R.id.inputTextFrame);
        botMenuBtn = findViewById(R.id.botMenuBtn);
        botMenuFrame = (LinearLayout) findViewById(R.id.botMenuFrame);
        btnChat = findViewById(R.id.btnChat);
        btnMenuFrame1 = (FrameLayout) findViewById(R.id.btnMenuFrame1);
        btnMenu1 = findViewById(R.id.btnMenu1);
        btnMenuFrame2 = (FrameLayout) findViewById(R.id.btnMenuFrame2);
        btnMenu2 = findViewById(R.id.btnMenu2);
        btnMenuFrame3 = (FrameLayout) findViewById(R.id.btnMenuFrame3);
        btnMenu3 = findViewById(R.id.btnMenu3);
        mPostCardRecyclerView = findViewById(R.id.postCardView);

        if (isBotChatRoom) {
            imageMap = (ImageView) findViewById(R.id.imageMap);
            if (imageMap != null) {
                // Only ACTION_DOWN triggers a hit test. Coordinates are truncated to whole view
                // pixels, e.g. 120.7, 45.2 becomes 120, 45. Returning true consumes every touch
                // event on the image map.
                imageMap.setOnTouchListener((view, motionEvent) -> {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        int xTouchPos = (int) motionEvent.getX();
                        int yTouchPos = (int) motionEvent.getY();
                        imageMapClick(xTouchPos, yTouchPos, imageMapObject);
                    }
                    return true;
                });
            }
        }

        setBlockView();

        // set post data
        if (contact.getBlock() || contact.isBotAccount()) {
            if(mPostCardFrame!=null)
                mPostCardFrame.setVisibility(View.GONE);
            // 黑名單好友或是機器人設為不顯示
        } else {
            mPostCardRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mPostCardRecyclerView.setLayoutManager(layoutManager);
            mPostCardRecyclerView.setItemAnimator(mItemAnimator);

            // The post hint flag is set right after showing the hint, so it is not shown again on
            // later calls.
            if(!PreferenceUtil.getInstance().getHasHintPost() &&  ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                FunctionViewUtil.getInstance().showPostHint(this);
                PreferenceUtil.getInstance().setHasHintPost(true);
            }

            getPostCardData();
        }


        initSearchFunction();

        updateChatWallpaper(true);

        initChatWebSite();
    }


}
