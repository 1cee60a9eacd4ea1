package com.cymevia.securecomm.ui2.view;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.model.DefaultChatRoomViewModel;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.stfalcon.imageviewer.StfalconImageViewer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private ConstraintLayout chatWebViewLayout;
    private WebView webViewLayout;
    private FrameLayout chatWebViewFrame;

    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView specialEffectsView;

    private final ArrayList<Long> waitKeyMessage = new ArrayList<>();

    private int unreadCount = 0;
    private StfalconImageViewer mStfalconImageViewer;

    private ChatMessageAdapter adapter;
    private SearchMessageAdapter searchAdapter;

    private boolean isAddOldestMessage;

    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";

    private JSONArray botMenuArray;

    private boolean fUpdateKey = false;
    private View menuView = null;

    private boolean fCreate = true;

    private Context mContext;
    private ChatRoom chatRoom;
    private Contact contact;
    private SecureCommDBManager dbManager;
    private DefaultChatRoomViewModel mModel;
    private SendMessagePresenter sendMessagePresenter;
    private TelephonyManager telephonyManager;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private UiHandler uiHandler;
    private UpdateProgressBarHandler updateProgressBarHandler;
    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;

    private View parentView;
    private View bottomSheet;
    private View blankSpaceAdd;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private LinearLayout panelAdd;
    private LinearLayout inputTextFrame;
    private Button btnAdd;
    private Button btnBlock;
    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;
    private ImageView imageMap;
    private TextView textAddFav;
    private TextView textBlock;
    private TextView textChatroomSetting;
    private TextView textInvite;
    private TextView textMute;
    private TextView textUnreadCount;
    private TextView txtBurnAfterRead;
    private TextView txtClearAll;

    private SearchView searchView;
    private RecyclerView searchResult;
    private TextView searchNumber;
    private TextView searchTotal;
    private TextView searchYear;
    private TextView searchMonth;
    private ImageButton btnSearchByDate;
    private ImageButton btnSearchDown;
    private ImageButton btnSearchUp;
    private CalendarView mCalendarView;
    private ArrayList<ChatMessage> searchMessagesForCalendar;

    private FrameLayout chatRoomListMessageFrame;
    /**
     * This starts at READ_MESSAGE_DISPLAY_DEFAULT_COUNT, which is 20.
     */
    private int mDisplayCount = READ_MESSAGE_DISPLAY_DEFAULT_COUNT;
    private CountDownHandler countDownHandler;
    private SimpleDateFormat dateFormat;
    private HashMap<Integer, Long> sendMessage;
    private int visibleItemCount;
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean isAddNewestMessage;
    private boolean mIsScrollToTopMessage = false;
    private boolean isLoadDataNotFromNewest;
    private boolean isFirstHide = true;

    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();

    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();

    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private HashMap<Long, Intent> intentMap = new HashMap<>();

    private JsonParser jsonParser = new JsonParser();

    private int threadCounter = 100;

    private static final String TAG = DefaultChatRoomActivity.class.getSimpleName();

    public static DefaultChatRoomActivity instance;

    public static final String KEY_CONTACT = "KEY_CONTACT";

    public static final String KEY_SCROLL_TYPE = "KEY_SCROLL_TYPE";
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    public static final int READ_MESSAGE_DISPLAY_DEFAULT_COUNT = 20;
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    private SendMessageManager sendMessageManager;
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_CHAT_MESSAGE = "KEY_CHAT_MESSAGE";

    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    private long scrollToMsgId = -1;
    private int scrollType = 1;

    boolean showDownloadVideoFailToast = true;
    boolean showDownloadFileFailToast = true;

    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private String queryStr = "";
    private int mCurrentSearchPosition = -1;
    private boolean hasUnsended = false;
    /**
     * Safe box tasks run one at a time, in the order they were submitted.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();
    private float endWebViewPosY = 0.0F;
    private String websiteUrl = "";
    private long lastLoadMsgTime = 0L;
    private boolean isCalling = false;
    private String imageMapData = "";
    private JSONObject imageMapObject = null;
    private boolean hasFirstInit = false;
    private String tempHeader = "";
    private boolean userDenyAllowPermission = false;
    private boolean needShowAccessCameraAndRecordPermission = false;

    private LinearLayout addMemberLayout;
    private ImageButton addMemberImgBtn;
    private LinearLayout audioCallLayout;
    private ImageButton audioCallImgBtn;
    private LinearLayout videoCallLayout;
    private ImageButton videoCallImgBtn;
    private LinearLayout searchLayout;
    private ImageButton searchImgBtn;
    private LinearLayout settingLayout;
    private ImageButton settingImgBtn;
    private LinearLayout chatGalleryLayout;
    private ImageButton chatGalleryBtn;
    private LinearLayout muteLayout;
    private ImageButton muteImgBtn;
    private LinearLayout blockLayout;
    private ImageButton blockImgBtn;
    private LinearLayout deleteLayout;
    private ImageButton deleteImgBtn;
    private LinearLayout favoriteLayout;
    private ImageButton favoriteImgBtn;
    private ImageButton slideImgBtn;

    private WebviewDialogFragment webviewDialogFragment;
    private boolean isNeedShowSearchLayout = false;

    BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for ACTION_DENY_CALL in onCreate. It restores the call button icon, and
            // does nothing before mContext is set.
            if (btnRtcCall != null && mContext != null){
                btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(mContext ,R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
            }
        }
    };

    private ChatMessageAdapter.EventListener eventListener = new ChatMessageAdapter.EventListener() {
        @Override
        public void onGoChatRoom(Contact contact, ChatRoom chatroom, boolean removed) {
            // Type 2 rooms open AnnounceRoomActivity even when contact is null. Any other room
            // needs a contact, or nothing happens at all.
            if (chatroom != null && chatroom.getType() == 2) {
                Intent intent = new Intent(mContext, AnnounceRoomActivity.class);
                intent.putExtra(KEY_CONTACT, contact);
                goActivityForResult(intent, 16);
            } else {
                if (contact == null) {
                    return;
                }
                Intent intent = new Intent(mContext, DefaultChatRoomActivity.class);
                intent.putExtra(KEY_CONTACT, contact);
                goActivityForResult(intent, 16);
            }

            // This is reached only after a room was opened, because a null contact returns early.
            if(removed) {
                FunctionViewUtil.getInstance().hideDialog();
            }
        }

        @Override
        public void onContactCardThumbDetail(Contact mContactCard) {
            goContactThumbDetailView(mContactCard);
        }

        @Override
        public void onShowShareFunctionBottomSheet(ChatMessage message) {
            showShareFunctionBottomSheet(message);
        }

        @Override
        public void onShowLottieAnimation(String filePath) {
            if(lottieAnimationView != null) {
                // Only these two asset names play. Any other name is ignored.
                switch (filePath) {
                    case "birthday.json" -> {
                        lottieAnimationView.setAnimation("birthday.json");
                        lottieAnimationView.setProgress(0f);
                        lottieAnimationView.playAnimation();
                    }
                    case "love.json" -> {
                        lottieAnimationView.setAnimation("love.json");
                        lottieAnimationView.setProgress(0f);
                        lottieAnimationView.playAnimation();
                    }
                }
            }
        }

        @Override
        public void onShowSpecialEffect(String filePath) {
            // An empty path plays nothing.
            if(specialEffectsView != null && !filePath.isEmpty()) {
                specialEffectsView.setAnimation(filePath);
                specialEffectsView.setProgress(0f);
                specialEffectsView.playAnimation();
            }
        }
    };

    // Dragging the slide button resizes the web view frame; once it grows past the message list it opens as a dialog
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // event.getY() is relative to the touched view, so dragging upward shrinks the
                    // frame. A height of 400 with y = -50 gives 350.
                    int newHeight = chatWebViewFrame.getHeight() + (int) event.getY();
                    // The frame resizes only while the new height is positive and the finger is
                    // above the screen's bottom edge. A non-positive height hides the frame unless
                    // the finger is past the bottom.
                    if (newHeight > 0 && event.getRawY() < Tools.getScreenHeight(mActivity)) {
                        chatWebViewFrame.setVisibility(View.VISIBLE);
                        chatWebViewFrame.getLayoutParams().height = newHeight;
                        chatWebViewFrame.requestLayout();
                    } else if (!(event.getRawY() > Tools.getScreenHeight(mActivity))) {
                        chatWebViewFrame.setVisibility(View.GONE);
                        chatWebViewFrame.requestLayout();
                    }
                    // When the frame grows taller than the message list, the content moves into
                    // the dialog. This is skipped while isShowingWebViewDialog is true.
                    if (chatWebViewFrame.getHeight() > chatRoomListMessageFrame.getHeight() && !isShowingWebViewDialog) {
                        showWebViewDialog();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // The slide button's final Y is stored on the contact as its default website
                    // height.
                    endWebViewPosY = slideImgBtn.getY();
                    contact.setWebsiteDefaultHeight((int) endWebViewPosY);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's other handlers still
            // receive it.
            return false;
        }
    };

    private boolean showBotMenu;
    private boolean isShowingWebViewDialog = false;

    private void modifyContact(Contact contact) {
        // The last argument is 0 when the account name starts with "@", otherwise 1.
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), !contact.getAccountName().startsWith("@") ? 1 : 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class))
                .subscribe(result -> {
                    hideProgressDialog();
                    // Status 1 is success. The contact is flagged as friend and new friend both in
                    // memory and in the database before the UI moves on.
                    if (result.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                        FunctionViewUtil.getInstance().hideDialog();

                        // After adding, a bot opens its contact card, while a person goes to the
                        // tag screen.
                        if(contact.isBotAccount()) {
                            showContactCard(contact);
                        } else {
                            goTagActivity(contact);
                        }
                    }
                    else if (result.getStatus() == 802) {
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                    }
                    else {
                        showErrorToast();
                    }
                }, e -> {
                    // The progress dialog is cleared on both the result path and the error path.
                    hideProgressDialog();
                    showErrorToast();
                    e.printStackTrace();
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this;
        // The static instance always points to the most recently created room.
        instance = this;

        // The theme is applied before any layout is inflated, so the views created by
        // setContentView pick up its attributes.
        if(PreferenceUtil.getInstance().getEnableDarkMode()) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        account = PreferenceUtil.getInstance().getMainAccount();
        dbManager = SecureCommDBManager.getInstance(account);
        initLiveData();
        handleExtra(getIntent());

        if (contact == null) {
            // Without a contact the activity closes itself 100 ms later, and none of the setup
            // below runs.
            new Handler().postDelayed(this::finish, 100);
            return;
        }

        String intentAction = getIntent().getAction();
        if (intentAction != null) {
            // An ACTION_SEARCH_CHATROOM launch marks the search layout to be shown. Any other
            // action changes nothing.
            switch (intentAction) {
                case "ACTION_SEARCH_CHATROOM":
                    isNeedShowSearchLayout = true;
                    break;
                default:
                    break;
            }
        }

        // Bot contacts get their own layout and a bot info request; everyone else gets the regular
        // layout and a fresh profile request. The content view is set before super.onCreate, so
        // the base class starts with this layout in place.
        if(contact.isBotAccount()) {
            setContentView(R.layout.activity_chat_room_bot);
            MqttClientManager.getInstance(account).getBotInfo(contact);
        } else {
            setContentView(R.layout.activity_chat_room2);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
        }

        super.onCreate(savedInstanceState);

        mPostDataModel = new PostDataModel(this, account);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        // The thread is started before it is handed to UiHandler.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        uiHandler = new UiHandler(this, mHandlerThread);
        updateProgressBarHandler = new UpdateProgressBarHandler();
        mHandler = new Handler();
        botMenuArray = null;

        chatRoom = getOrCreateChatroom();

        // The over-time message update is posted to Tools.globalQueue rather than run inline in
        // onCreate.
        Tools.globalQueue.postRunnable(() -> {
            MessagesController.getInstance(account).updateOverTimeMessage(contact);
        });

        countDownHandler = new CountDownHandler(messageList, this);

        // Timestamps use minute precision in the device's default locale, for example 2024-01-05
        // 09:30.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        sendMessage = new HashMap<>();

        initView();
        initEvent();
        ((SecureCommApplication)getApplicationContext()).removeToast(contact.getAccountName());

        doGetBotMenu();
        doCheckContactKey();

        // This pairs with mReceiver so that ACTION_DENY_CALL resets the call button.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("ACTION_DENY_CALL"));
        // Every room that opens resets the shared download service to an empty file list.
        DownloadService.getInstance(account).setDownloadFileList(new ArrayList<>());

        handleFeatureBarLayout(getFeatures());
        showMenu(MenuState.Normal);
        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());

        // 群發與分享舊訊息聊天室，不提供快速對話紀錄
        if(!isBroadcastRoom && !isShareOldMessageRoom)
            initQuickChatComponent();
    }

    private ArrayList<ConstantUtil.ChatroomFeature> getFeatures() {
        ArrayList<ConstantUtil.ChatroomFeature> features = new ArrayList<>();
        features.add(ConstantUtil.ChatroomFeature.Camera);
        features.add(ConstantUtil.ChatroomFeature.Photo);
        if(isSecretBase) {
            features.add(ConstantUtil.ChatroomFeature.QuickChat);
            // Index 2 is QuickChat's position after Camera (0) and Photo (1). These indexes must
            // be updated if a feature is inserted ahead of them.
            quickChatFeatureIndex = 2;
            features.add(ConstantUtil.ChatroomFeature.Location);
            features.add(ConstantUtil.ChatroomFeature.Contact);
            features.add(ConstantUtil.ChatroomFeature.File);
            features.add(ConstantUtil.ChatroomFeature.Safebox);
        } else if(isBotChatRoom) {
            features.add(ConstantUtil.ChatroomFeature.QuickChat);
            quickChatFeatureIndex = 2;
            features.add(ConstantUtil.ChatroomFeature.Contact);
            features.add(ConstantUtil.ChatroomFeature.Burn);
            // Bot room order: Camera 0, Photo 1, QuickChat 2, Contact 3, Burn 4.
            burnFeatureIndex = 4;
        } else if(isBroadcastRoom) {
            features.add(ConstantUtil.ChatroomFeature.File);
            features.add(ConstantUtil.ChatroomFeature.Contact);
        } else {
            features.add(ConstantUtil.ChatroomFeature.QuickChat);
            quickChatFeatureIndex = 2;
            features.add(ConstantUtil.ChatroomFeature.Schedule);
            // Default room order: Camera 0, Photo 1, QuickChat 2, Schedule 3, Burn 4, then Kanban,
            // Location, Contact, File and Safebox.
            scheduleFeatureIndex = 3;
            features.add(ConstantUtil.ChatroomFeature.Burn);
            burnFeatureIndex = 4;
            features.add(ConstantUtil.ChatroomFeature.Kanban);
            features.add(ConstantUtil.ChatroomFeature.Location);
            features.add(ConstantUtil.ChatroomFeature.Contact);
            features.add(ConstantUtil.ChatroomFeature.File);
            features.add(ConstantUtil.ChatroomFeature.Safebox);
        }

        // The same list object is stored and returned, so a change made through either reference
        // shows in both.
        mChatroomFeatures = features;
        return features;
    }

}
