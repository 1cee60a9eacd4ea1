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
import androidx.lifecycle.Observer;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import android.view.inputmethod.InputMethodManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.gson.JsonObject;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import android.util.DisplayMetrics;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import android.os.Build;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import java.io.File;
import java.io.FileNotFoundException;
import android.text.Html;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.StringReader;
import android.Manifest;
import android.graphics.Point;
import com.giphy.sdk.core.models.Media;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.EditText;
import com.haibin.calendarview.Calendar;
import java.util.Map;
import org.jsoup.helper.StringUtil;
import android.content.ActivityNotFoundException;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MenuItem;
import com.google.gson.JsonElement;
import com.cymevia.securecomm.ui.util.ServerConstant;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.view.ContextMenu;
import com.google.android.gms.maps.model.LatLng;
import android.content.ClipData;
import android.view.Menu;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import java.util.Date;
import net.lingala.zip4j.exception.ZipException;
import android.view.WindowManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.NumberPicker;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import org.apache.commons.io.FilenameUtils;
import android.widget.ListView;
import com.cymevia.securecomm.db.data.ChatBean;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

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

    /**
     * Shown in the new message badge only while above zero.
     */
    private int unreadCount = 0;
    private StfalconImageViewer mStfalconImageViewer;

    private ChatMessageAdapter adapter;
    private SearchMessageAdapter searchAdapter;

    /**
     * 是否已載入到最舊的訊息
     */
    private boolean isAddOldestMessage;

    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";

    private JSONArray botMenuArray;

    private boolean fUpdateKey = false;
    private View menuView = null;

    /**
     * Selects between handler messages 4 and 2 in onResume.
     */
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

    private ViewGroup chatRoomListMessageFrame;
    /**
     * This starts at READ_MESSAGE_DISPLAY_DEFAULT_COUNT, which is 20.
     */
    private int mDisplayCount = READ_MESSAGE_DISPLAY_DEFAULT_COUNT;
    private CountDownHandler countDownHandler;
    private SimpleDateFormat dateFormat;
    private HashMap<Integer, Long> sendMessage;
    private int visibleItemCount;
    /**
     * Stays -1 until the first onScroll call.
     */
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    /**
     * 是否已載入到最新的訊息
     */
    private boolean isAddNewestMessage;
    private boolean mIsScrollToTopMessage = false;
    /**
     * 是否不是從最新訊息開始取訊息
     */
    private boolean isLoadDataNotFromNewest;
    private boolean isFirstHide = true;

    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();

    /**
     * Keyed by message id. This map holds upload task ids for cancelling; the two below hold
     * active downloaders.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();

    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private HashMap<Long, Intent> intentMap = new HashMap<>();

    private JsonParser jsonParser = new JsonParser();

    private int threadCounter = 100;

    private static final String TAG = DefaultChatRoomActivity.class.getSimpleName();

    public static DefaultChatRoomActivity instance = null;

    public static final String KEY_CONTACT = "KEY_CONTACT";

    public static final String KEY_SCROLL_TYPE = "KEY_SCROLL_TYPE";
    /**
     * Created with the activity, so it uses that thread's looper and sets views directly. It holds
     * the activity weakly.
     */
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    public static final int READ_MESSAGE_DISPLAY_DEFAULT_COUNT = 20;
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    private SendMessageManager sendMessageManager;
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_CHAT_MESSAGE = "KEY_CHAT_MESSAGE";

    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    /**
     * Target message id for a search jump; -1 means none.
     */
    private long scrollToMsgId = -1;
    /**
     * 紀錄要搜尋與跳到的訊息
     * 1=釘選訊息
     * 2=搜尋訊息
     * 3=提醒訊息
     */
    private int scrollType = 1;

    boolean showDownloadVideoFailToast = true;
    boolean showDownloadFileFailToast = true;

    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private String queryStr = "";
    /**
     * -1 means no search result is selected.
     */
    private int mCurrentSearchPosition = -1;
    private boolean hasUnsended = false;
    /**
     * Safe box tasks run one at a time, in the order they were submitted.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();
    private float endWebViewPosY = 0.0F;
    private String websiteUrl = "";
    /**
     * 最後一次搜尋訊息時間點
     */
    private long lastLoadMsgTime = 0L;
    /**
     * Cleared by the countdown ticker once the call has ended.
     */
    private boolean isCalling = false;
    private String imageMapData = "";
    private JSONObject imageMapObject = null;
    private boolean hasFirstInit = false;
    /**
     * Set when a group invite is confirmed, and read when the group chat opens.
     */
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
                .map(jsonObject -> DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class))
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
            // Without a contact the activity closes itself at once, and none of the setup below
            // runs. The base class binds its views in super.onCreate, so a layout is set first.
            setContentView(R.layout.activity_chat_room2);
            super.onCreate(savedInstanceState);
            finish();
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
        videoDownloader.getDownloadMessageData().observe(this, (Observer<ChatMessage>) messageObj -> {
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
        fileDownloader.getDownloadMessageData().observe(this, (Observer<ChatMessage>) messageObj -> {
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
        mChatRoomBackgroundImg = findViewById(R.id.imageBackground);
        textTitle = findViewById(R.id.toolbar_title);
        setHeader();
        quickChatRecyclerView = findViewById(R.id.quickChatRecyclerView);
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
        botMenuFrame = findViewById(R.id.botMenuFrame);
        btnChat = findViewById(R.id.btnChat);
        btnMenuFrame1 = findViewById(R.id.btnMenuFrame1);
        btnMenu1 = findViewById(R.id.btnMenu1);
        btnMenuFrame2 = findViewById(R.id.btnMenuFrame2);
        btnMenu2 = findViewById(R.id.btnMenu2);
        btnMenuFrame3 = findViewById(R.id.btnMenuFrame3);
        btnMenu3 = findViewById(R.id.btnMenu3);
        mPostCardRecyclerView = findViewById(R.id.postCardView);

        if (isBotChatRoom) {
            imageMap = findViewById(R.id.imageMap);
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

    @Override
    protected void onResume() {
        super.onResume();

         SyncTimeUtil.getTime();

        isHandlingMsgTypeImage = false;
        myUiHandler.start();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom(contact.getAccountName());

        // -1 means there is no pending search jump. In that case the room loads normally, requests
        // personal read state and starts the countdown. Otherwise it only scrolls to the target
        // message.
        if (scrollToMsgId == -1) {
            if (fCreate) {
                // clear the loaded data on first show
                uiHandler.sendEmptyMessageDelayed(4, 100);
            } else {
                // scroll to bottom
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }

            if (contact != null && !contact.isBotAccount()) {
                sendMessageManager.getPersonalRead(contact.getAccountName());
            }

            countDownHandler.start();
        } else {
            scrollToSearchMessage(scrollToMsgId);
        }

        handleAntiStressMode();
        handleGetBotMenu();
        refreshChatWebsite();
        handleRtcCallIcon();
        handleSuspiciousUser();
        getKanBanInfo();
        // The flag is one-shot and is cleared before the search layout is shown, so later resumes
        // do not reopen it.
        if (isNeedShowSearchLayout) {
            isNeedShowSearchLayout = false;
            showSearchLayout();
        }
    }

    private void getKanBanInfo() {
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        AccountManager.getInstance()
                .kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(jsonObject -> {
                    // Any status other than 1 is ignored, and the icon keeps its state.
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        KanbanData kanbanData = new KanbanData(dataJson);
                        handleNoReadIconNotify(kanbanData);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    private void handleNoReadIconNotify(KanbanData kanbanData) {
        if (kanbanData == null) {
            return;
        }
        long readTime = kanbanData.getReadTime();
        long lastLogTime = kanbanData.getLastLogTime();

        boolean hadRead;
        // The prompt shows only when the last log time is later than the read time. For example,
        // readTime 1000 and lastLogTime 1500 show it, while equal times hide it.
        if (readTime < lastLogTime) {
            hadRead = true;
        } else {
            hadRead = false;
        }

        // The result comes from a worker thread, so the view is changed on the UI thread. Nothing
        // happens if the button is not present.
        AndroidUtilities.runOnUIThread(() -> {
            if (inputBtnKanbanPrompt != null) {
                inputBtnKanbanPrompt.setVisibility(hadRead ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void handleAntiStressMode() {
        // In anti-stress mode neither MQTT nor WebSocket listeners are registered by this method.
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing the listener before adding it keeps a single MQTT registration when
            // onResume runs again after a pause.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }
    }

    private void handleGetBotMenu() {
        Tools.globalQueue.postRunnable(() -> {
            // Notification clearing and the bot check run on the global queue, not the main
            // thread.
            NotifyUtil.clearChatroomMessageNotify(this, account, chatRoom.getId(), false);
            if (contact.isBotAccount()) {
                long botID = contact.getBotAccountID();
                // Only bot contacts with a positive bot id request a menu.
                if (botID > 0) {
                    getBotMenu();
                }
            }
        });
    }

    private void handleRtcCallIcon() {
        if (isRtcCalling()) {
            if (btnRtcCall != null) {
                isCalling = true;
                btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithColor(R.color.colorGreen_009632, R.drawable.ic_icon_chat_call));
            }
        } else {
            if (btnRtcCall != null) {
                btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
            }
        }
    }

    private void handleSuspiciousUser() {
        if (!isBotChatRoom && contact.isIllegalAlert()) {
            frameIllegalAlert.setVisibility(View.VISIBLE);
            titleIllegalAlert.setText(R.string.item_suspicious_user);

            // show the fraud warning unless it was dismissed with the checkbox today
            long lastTime = PreferenceUtil.getInstance().getIllegalAlertTime(account, contact.getAccountName());
            long currentTime = System.currentTimeMillis();
            // Times are compared by calendar day. A checked box stores the current time, which
            // hides the alert until the day changes. An unchecked box stores nothing, so the alert
            // returns on every resume.
            if (!Tools.isEqualsOfDay(lastTime, currentTime)) {
                FunctionViewUtil.getInstance().showIllegalAlert(this, false, view -> {
                    CheckBox cbNotify = (CheckBox) view;
                    if (cbNotify.isChecked()) {
                        PreferenceUtil.getInstance().setIllegalAlertTime(account, contact.getAccountName(), System.currentTimeMillis());
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In these menu states, item taps are ignored so the current selection or input is kept.
        // Any other state returns to the normal menu.
        if (currentState == MenuState.DeleteMenu || currentState == MenuState.ForwardMenu ||
                currentState == MenuState.QuoteMenu || currentState == MenuState.EditMenu ||
                currentState == MenuState.SearchMenu) {
            return;
        }
        showMenu(MenuState.Normal);
    }

    @Override
    public void onReplyClick(String lable, String data, String text) {
        Intent browserIntent;
        // Switching on a String throws NullPointerException when lable is null. Labels not listed
        // here are ignored.
        switch (lable) {
            case "uri":
                browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(data));
                customStartActivity(browserIntent);
                break;
            case "open_text_input": {
                FunctionViewUtil.getInstance().showOpenTextInputDialog(this, text,
                        v -> {
                            // The typed text is read from the dialog view's tag and sent with
                            // data, then the pending-send flag is cleared.
                            String sendMessage = v.getTag().toString();
                            sendMessagePresenter.sendMessage(contact, sendMessage, null, data, 0);
                            //強制hide Keyboard
                            waitToHideSoftKeyboard(200);
                            hasUnsended = false;
                        },
                        v -> waitToHideSoftKeyboard(200));
            }
            break;
            case "postback": {
                sendMessagePresenter.sendMessage(contact, text, null, data, 0);
                hasUnsended = false;
            }
            break;
            case "open_web":
            case "menu_open_web": {
                // An empty payload opens nothing and returns from the whole method.
                if (data.length() == 0)
                    return;

                Bundle bundle = new Bundle();
                // The label itself is the bundle key, so the receiver gets either "open_web" or
                // "menu_open_web".
                bundle.putString(lable, data);
                bundle.putString("title", text);
                Intent intent = new Intent(this, PrivacyActivity.class);
                intent.putExtras(bundle);
                goActivity(intent);
            }
            break;
            case "menu_open_imagemap": {
                showImageMapMenu(data);
            }
            break;
            case "share_content":
                shareContent(data);
                break;
            case "open_qr_code_token":
                getQrcodeInfo(data);
                break;
        }
    }

    private void getQrcodeInfo(String token) {
        showProgressDialog();
        AccountManager.getInstance()
                .getQrcodeInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        // The "creator" value is used as a user id when type is 0 and as a group
                        // id when type is 1.
                        long groupId = dataJson.getLong("creator");
                        int type = dataJson.getInt("type");

                        // For type 0 the progress dialog stays open, and getProfileById's
                        // callbacks hide it.
                        switch (type) {
                            case 0: //user account
                                getProfileById(groupId);
                                break;
                            case 1: //group
                                hideProgressDialog();
                                String title = dataJson.getString("title");
                                int memberCount = dataJson.getInt("memberCount");
                                String photoKey = dataJson.getString("photoKey");
                                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                                // If the group is stored locally and this account is already in
                                // its member list, the group card is shown instead of an invite.
                                if (groupInfo != null && Tools.getGroupMemberList(groupInfo.getMemberList()).contains(account)) {
                                    showGroupContactDialog(groupInfo);
                                } else {
                                    if (!photoKey.isEmpty() && !Tools.isNullOrEmpty(photoKey)) {
                                        FileManager.getInstance()
                                                .downloadGroupPhotoByPhotoKey(groupId, photoKey, account)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(path -> {
                                                    showGroupInviteView(groupId, path, title, memberCount, token);
                                                }, throwable -> {
                                                    showGroupInviteView(groupId, null, title, memberCount, token);
                                                });
                                    } else {
                                        showGroupInviteView(groupId, null, title, memberCount, token);
                                    }
                                }
                                break;
                            default:
                                hideProgressDialog();
                                showNotFound();
                                break;
                        }
                    } else {
                        // A non-success status shows both the error toast and the not-found view.
                        hideProgressDialog();
                        showErrorToast();
                        showNotFound();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    showNotFound();
                });
    }

    public void showGroupInviteView(long groupId, String photoPath, String title, int memberCount, String token) {
        // Callbacks can arrive after the activity has left the foreground, so the dialog is shown
        // only while it is resumed.
        if (Tools.isActivityResumed(this)) {
            FunctionViewUtil.getInstance().showGroupInviteDialog(this, groupId, photoPath, title, memberCount,
                    v -> {
                        FunctionViewUtil.getInstance().hideDialog();
                        // The count adds one for the user about to join. For example, title "Team"
                        // with memberCount 4 gives "Team(5)", which goGroupChatActivity passes as
                        // KEY_GROUP_TEMP_HEADER.
                        tempHeader = title + "(" + (memberCount + 1) + ")";
                        groupInviteByQRCodeToken(token, groupId);
                    }, account);
        }
    }

    public void groupInviteByQRCodeToken(String token, long groupId) {
        showProgressDialog();
        AccountManager.getInstance()
                .postQrcodeAction(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    hideProgressDialog();
                    int status = jsonObject.getInt("status");
                    // Status 1 writes the local group row before the room opens with that id.
                    // Status 57 shows the blocked dialog. Any other status only dismisses the
                    // progress dialog.
                    if (status == 1) {
                        createGroup(groupId);
                        goGroupChatActivity(groupId);
                    } else if (status == 57) {
                        showBlockByChatroomDialog();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    public void showBlockByChatroomDialog() {
        new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.item_join_group_invalid_desc))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .setCancelable(true)
                .show();
    }

    public void goGroupChatActivity(long groupId) {
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupId);
        intent.putExtra("KEY_GROUP_TEMP_HEADER", tempHeader);
        // Both routes into a group chat use request code 16.
        goActivityForResult(intent, 16);
    }

    public void showGroupContactDialog(GroupInfo groupInfo) {
        if (Tools.isActivityResumed(this)) {
            ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(groupInfo);
            FunctionViewUtil.getInstance().showGroupContactDialog(
                    DefaultChatRoomActivity.this,
                    groupInfo,
                    tagList,
                    v -> goGroupThumbDetailView(groupInfo),
                    v -> gotoTagActivity(groupInfo),
                    v -> goSettingActivity(groupInfo),
                    v -> {
                        // The toggle is persisted before the icon changes, and the icon is updated
                        // only when the tapped view is an ImageView.
                        groupInfo.setFavorite(!groupInfo.getFavorite());
                        SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                        if (v instanceof ImageView) {
                            ((ImageView) v).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    v -> goGroupChatRoom(groupInfo),
                    v -> goGroupMemberList(groupInfo), account);
        }
    }

    private void goGroupMemberList(GroupInfo info) {
        // The current group is set before the next screen starts, and the dialog is hidden after
        // it starts.
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void goGroupChatRoom(GroupInfo info) {
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        String fileName = String.valueOf(groupInfo.getId());
        String path = PictureUtil.getGroupThumbPath(this, fileName, "o", account);
        // An empty path opens no viewer.
        if (!path.isEmpty()) {
            showGroupContactImageViewer(path);
        }
    }

    private void showGroupContactImageViewer(String path) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(DefaultChatRoomActivity.this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(DefaultChatRoomActivity.this);
            } else {
                Tools.setLightStatusBar(DefaultChatRoomActivity.this);
            }
            // Invalidating the options menu makes it redraw against the restored toolbar.
            invalidateOptionsMenu();
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(path);

        // The toolbar turns black while the viewer is open. The dismiss listener restores the
        // themed colour and the status bar style that matches dark mode.
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage2)
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage2(ImageView imageView, String path) {
        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // view empty.
        Bitmap myBitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(myBitmap);
    }

    private void createGroup(long groupId) {
        SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1, 1);
    }

    private void getProfileById(long id) {
        AccountManager.getInstance()
                .getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        // The org.json result is re-parsed into a Gson tree for handleUserProfile.
                        // A non-object body or a non-array "data" throws, and the catch below
                        // handles it.
                        JsonParser jsonParser = new JsonParser();
                        JsonObject jo = (JsonObject) jsonParser.parse(jsonObject.toString());
                        if (jo.has("data")) {
                            JsonArray jsonArray = jo.getAsJsonArray("data");
                            // An empty data array counts as an error; otherwise only the first
                            // profile is used.
                            if (jsonArray.size() > 0) {
                                UserProfileBean userProfileBean = ConstantUtil.handleUserProfile((JsonObject) jsonArray.get(0));
                                updateResultView(userProfileBean.getUserName(), userProfileBean.getNickname(), userProfileBean.getPhoto());
                                hideProgressDialog();
                            } else {
                                showErrorToast();
                                hideProgressDialog();
                            }
                        } else {
                            showErrorToast();
                            hideProgressDialog();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showErrorToast();
                        hideProgressDialog();
                    }
                }, throwable -> {
                    showErrorToast();
                    hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    private void updateResultView(String contactName, String nickname, String thumb) {
        this.hideProgressDialog();

        Contact contact = this.getOrCreateContact(contactName, nickname);

        // For names starting with "@", a non-empty thumb becomes the photo key with no download.
        if (contactName.startsWith("@")) {
            if (thumb != null && thumb.length() > 0) {
                contact.setPhotoKey(thumb);
            }
            this.showContactCard(contact);
        } else {
            if (!Tools.isEmptyThumbKey(thumb)) {
                // download the photo first unless the stored key already matches
                if (!Tools.isEmptyThumbKey(contact.getPhotoKey()) && contact.getPhotoKey().equals(thumb)) {
                    this.showContactCard(contact);
                } else {
                    PictureUtil.OnFinishListener listener = new PictureUtil.OnFinishListener() {
                        @Override
                        public void finish() {
                            // The contact's cached thumbs are dropped before the card is shown again.
                            ImageCache.getInstance().removeContactThumb(contactName, account);
                            // The card is skipped if the activity is no longer resumed. The
                            // contact is fetched again rather than reusing the instance captured
                            // earlier.
                            if (Tools.isActivityResumed(DefaultChatRoomActivity.this)) {
                                DefaultChatRoomActivity.this.runOnUiThread(() -> {
                                    Contact c = DefaultChatRoomActivity.this.getOrCreateContact(contactName, nickname);
                                    DefaultChatRoomActivity.this.showContactCard(c);
                                });
                            }
                        }
                    };
                    PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), contactName, listener, thumb, account);
                }
            } else {
                this.showContactCard(contact);
            }
        }
    }

    public class AddFriendOnClickListener implements View.OnClickListener{
        Contact contact;
        AddFriendOnClickListener(Contact contact){
            this.contact = contact;
        }

        public void onClick(View view) {
            // The progress dialog is shown before the friend request is made.
            showProgressDialog();
            modifyContact(contact);
        }
    }

    public void showContactCard(Contact contact) {
        // One's own account gets the reduced dialog. Friends get the bot or the full dialog, and
        // non-friends get the add-friend dialog.
        if(contact.getAccountName().equals(account)){
            showOwnContactDialog(contact);
        }else if(contact.isFriend()){
            if(contact.isBotAccount()){
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        this,
                        contact,
                        v -> {
                            // The favorite flag is saved to the database and to the GlobalData
                            // contact cache before the icon is redrawn, so the two stay in step.
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if(v instanceof ImageView){
                                ((ImageView)v).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> goChatRoom(contact, getOrCreateChatroom(contact), true),
                        v -> shareContact(contact),
                        false,
                        account
                );
            }else{
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        this,
                        contact,
                        tagList,
                        v -> goContactThumbDetailView(contact),
                        v -> goTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if(v instanceof ImageView){
                                ((ImageView)v).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> {
                            // Chat needs a key unless the contact is a bot. Both call buttons need
                            // a key regardless.
                            if(contact.haveKey() || contact.isBotAccount()){
                                goChatRoom(contact, getOrCreateChatroom(contact), true);
                            }else{
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if(contact.haveKey()){
                                goFreeCallActivity(contact, false);
                            }else{
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if(contact.haveKey()){
                                goFreeCallActivity(contact, true);
                            }else{
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        }else{
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    this,
                    contact,
                    new DefaultChatRoomActivity.AddFriendOnClickListener(contact),
                    v -> goContactThumbDetailView(contact),
                    account
            );
        }
    }

    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent goSetting = new Intent(this, ChatroomSettingActivity.class);
        // The room data carries a "c" prefix for a contact and "g" for a group, before the account
        // name or group id. Request code 21 is shared by both overloads.
        goSetting.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        goSetting.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        // The secret-base check ignores case.
        if(contact.getAccountName().toLowerCase().startsWith("#secretbase_")){
            goSetting.putExtra("PARAM_SECRET_BASE", true);
        }
        goActivityForResult(goSetting, 21);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goSettingActivity(GroupInfo groupInfo) {
        Intent goSetting = new Intent(this, ChatroomSettingActivity.class);
        goSetting.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(goSetting, 21);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        String content = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent forwardIntent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", content);
        forwardIntent.putExtras(bundle);
        goActivity(forwardIntent);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Object data) {
        Intent goTag = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        // Any other data type starts the activity with an empty bundle.
        if(data instanceof Contact){
            bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
            bundle.putParcelable("PARAM_TAG_CONTACT", (Contact)data);
        }
        else if(data instanceof GroupInfo){
            // When group tags are disabled this returns before the dialog is hidden, so the dialog
            // stays open.
            if (!ConstantUtil.ENABLE_TAG_GROUP) return;
            bundle.putBoolean("PARAM_TAG_IS_GROUP", true);
            bundle.putParcelable("PARAM_TAG_GROUP", (GroupInfo)data);
        }
        goTag.putExtras(bundle);
        goActivity(goTag);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void showOwnContactDialog(Contact contact){
        // Only the detail view action is set for one's own card. The others are passed as null.
        FunctionViewUtil.getInstance().showContactFunctionDialog(
                this,
                contact,
                new ArrayList<>(),
                v -> goContactThumbDetailView(contact),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                contact.getAccountName().equals(account),
                account
        );
    }

    private void showNoKeyDialog(){
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void showNotFound(){
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.msg_not_found))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void shareContent(String content){
        // The content arrives Base64-encoded and is shared as decoded plain text.
        String base64 = SecureKeyUtil.getInstance().decodeBase64(content);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.item_share_link));
        sendIntent.putExtra(Intent.EXTRA_TEXT, base64);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.item_share_link)));
    }

    private ChatRoom getOrCreateChatroom(Contact contact){
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // The loop exits only once a room can be read back by the id that creation returned.
            while (true) {
                long chatRoomId = SecureCommDBManager.getInstance(account)
                        .createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
                if (chatRoom != null) break;
            }
        }
        return chatRoom;
    }

    private Contact getOrCreateContact(String accountName, String displayName){
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if(contact == null){
            contact = SecureCommDBManager.getInstance(account).addContact(accountName,
                    displayName,
                    "",
                    0L,
                    false,
                    false);
            if(!accountName.equals(accountName)){
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }

        }
        return contact;
    }

    private void showImageMapMenu(String data){
        // Tapping the menu entry whose map is already loaded only toggles it. New data hides the
        // map first, loads it, then calls showImageMap(false), which shows it because it is now
        // hidden.
        if(imageMapData.equals(data)){
            showImageMap(false);
        }else{
            showImageMap(true);
            //LOAD - update image map in the first place
            String content = SecureKeyUtil.getInstance().decodeBase64(data);
            try{
                JSONObject json = new JSONObject(content);
                String imageUrl = json.getString("imageUrl");
                JSONObject baseSize = json.getJSONObject("baseSize");
                int width = baseSize.getInt("width");
                int height = baseSize.getInt("height");
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int imageWidth = metrics.widthPixels;
                // The map is scaled to the full screen width and keeps the base aspect ratio. For
                // example, a base of 1040x520 on a 1080 px wide screen gives a scale of about
                // 1.038 and a height of 540.
                float scaleRadio = (float) imageWidth / (float) width;
                int newHeight = Math.round((float) height * scaleRadio);

                if(imageMap != null) {
                    imageMap.getLayoutParams().height = newHeight;
                    Tools.displayImageFromUrl(this, imageMap, imageUrl);
                    // The loaded data is recorded only after the view is updated. A JSON failure
                    // leaves the old map data in place, so the same data can be tried again later.
                    imageMapData = data;
                    imageMapObject = json;

                    //SHOW - set image map shown in the end
                    showImageMap(false);
                }
            }catch(Exception ex ){}
        }
    }

    private void showImageMap(boolean display){
        if(imageMap != null){
            // The flag does not mean "show": true always hides. False toggles, hiding a visible
            // map and showing a hidden one. The arrow highlight on the menu buttons follows the
            // visibility.
            if (display || imageMap.getVisibility() == View.VISIBLE) {
                imageMap.setVisibility(View.GONE);
                clearBtnArrow();
            } else {
                imageMap.setVisibility(View.VISIBLE);
                drawBtnArrow();
                // Auto-scroll only if the list was already showing its last row.
                // getLastVisiblePosition() is -1 before the list is laid out, so an empty or
                // unmeasured list is skipped. The 10 ms post lets the list lay out again with the
                // image map visible before it jumps to the end.
                if(messageList.getLastVisiblePosition() != -1 && messageList.getLastVisiblePosition() == messageList.getAdapter().getCount() - 1){
                    mHandler.postDelayed(() -> {
                        messageList.setSelection(messageList.getAdapter().getCount() - 1);
                    }, 10);
                }
            }
        }
        updateChatWallpaper(true);
    }

    private void clearBtnArrow(){
        btnMenu1.setBackgroundResource(R.drawable.bot_menu_button_selector);
        btnMenu2.setBackgroundResource(R.drawable.bot_menu_button_selector);
        btnMenu3.setBackgroundResource(R.drawable.bot_menu_button_selector);
    }

    private void drawBtnArrow(){
        // Only the first three menu entries have buttons. The first entry that opens the current
        // map wins. A malformed entry is skipped by the catch and does not stop the loop.
        for (int i = 0; i < botMenuArray.length(); i++) {
            try {
                JSONObject menuItem = botMenuArray.getJSONObject(i);
                if (menuItem.getString("type").equals("menu_open_imagemap") && menuItem.getString("data").equals(imageMapData)) {
                    switch (i) {
                        case 0:
                            btnMenu1.setBackgroundResource(R.drawable.bot_menu_button_selector2);
                            break;
                        case 1:
                            btnMenu2.setBackgroundResource(R.drawable.bot_menu_button_selector2);
                            break;
                        case 2:
                            btnMenu3.setBackgroundResource(R.drawable.bot_menu_button_selector2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            } catch (Exception ex) {}
        }
    }

    @Override
    public void onUrlPreviewClick(String url) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        customStartActivity(sendIntent);
    }

    @Override
    public void onUnsendClick(Object object) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
        // The menu is reset to normal unless a delete, forward or quote selection is in progress.
        // That keeps a multi-select or quote in progress.
        if(currentState != MenuState.DeleteMenu &&
                currentState != MenuState.ForwardMenu &&
                currentState != MenuState.QuoteMenu){
            showMenu(MenuState.Normal);
        }

        ChatMessage data;
        // The argument must be either a ChatMessageHolder or a ChatMessage.
        if (object instanceof ChatMessageHolder) {
            data = ((ChatMessageHolder) object).message;
        } else{
            data = (ChatMessage) object;
        }
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(data);

        // Unsend proceeds only when enableDeleteForEveryone accepts this single message.
        if(enableDeleteForEveryone(list)){
            unsendMessage(data);
        }
    }

    @Override
    public void onGoToCheckClick() {
        if(Tools.isSubAccount(account)){
            new AlertDialog.Builder(this).setTitle("")
                    .setMessage("使用主帳號才能領取點數喔！")
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
        }else{
            String token = PreferenceUtil.getInstance().getMarketingJWT(account);
            // With no stored marketing token the tap does nothing.
            if(token.isEmpty()) return;

            Intent intent = new Intent();
            // The point screen is opened by the caller. This activity returns the action as its
            // result and finishes.
            intent.setAction("ACTION_GOTO_MYPOINT");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onMapClick(Object data) {
        ChatMessage message;
        if (data instanceof ChatMessageHolder) {
            message = ((ChatMessageHolder) data).message;
        } else{
            message = (ChatMessage) data;
        }
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        if(msgContentBean.getLocationInfo() != null){
            String geoUri = String.format("geo:%f,%f?q=%s", msgContentBean.getLocationInfo().latitude, msgContentBean.getLocationInfo().longitude, msgContentBean.getMsg());
            Log.d(TAG, geoUri);
            Uri gmmIntentUri = Uri.parse(geoUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // The map intent is limited to Google Maps. If that app cannot resolve it, the tap
            // does nothing.
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                super.startActivity(mapIntent);
            }
        }
    }

    private void unsendMessage(ChatMessage data) {
        if(data == null) return;
        Log.writeEventLogToFireBase(Log.k_1v1_delete_quick_unsent, null, this);
        Tools.setMarketingMissionLog(10L, account);
        ChatMessage quoteEditMessage = null;
        String content = "";
        int cursorPosition = 0;
        // Only text messages (type 0) are put back into the editor after unsending. Any draft is
        // appended after a blank line, and the cursor stays at the end of the restored text. For
        // example, "hi" with draft "ok" gives "hi\n\nok" with the cursor at 2.
        if(data.getMsgType() == 0){
            MsgContentBean msgContentBean = new MsgContentBean(data.getMsg(), data.getMsgType());
            // The quoted message is restored only when a quote is not already being composed. That
            // keeps the current quote from being replaced.
            if(msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0 && currentState != MenuState.QuoteMenu){
                quoteEditMessage = dbManager.getMessageByGlobalId(msgContentBean.getQuoteGlobalId(), true);
            }
            content = msgContentBean.getMsg();
            cursorPosition = msgContentBean.getMsg().length();
            String editMsg = editMessage.getText().toString();
            if(!editMsg.isEmpty()){
                content = msgContentBean.getMsg() + "\n\n" + editMsg;
            }
        }

        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(data);
        // In a secret base the delete is not published to others. The message is only removed
        // locally.
        if(!isSecretBase){
            publishDeleteMessage(list);
        }
        dbManager.deleteMessage(list);

        ArrayList<ChatMessage> lastestList = new ArrayList<ChatMessage>();
        // The newest 25 messages are reloaded so the room's last-message id and time point at the
        // last of them. An empty room gets -1 for both.
        dbManager.getMessages(contact, 0, 25, lastestList);
        updateDisplayCount(lastestList.size(), false, true);
        if(lastestList.size() > 0){
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                    lastestList.get(lastestList.size() - 1 ).getId(),
                    lastestList.get(lastestList.size() - 1).getServerTime());
        }else{
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
        }

        //刪除後一切重置
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();
        String finalContent = content;
        int finalCursorPosition = cursorPosition;
        ChatMessage finalQuoteEditMessage = quoteEditMessage;
        // Editor and toast updates go through the UI thread, whichever thread calls this method.
        runOnUiThread(() ->{
            if(!finalContent.isEmpty()){
                editMessage.setText(finalContent);
                editMessage.setSelection(finalCursorPosition);
                // The quote is re-attached only on the first unsend in this activity. Later
                // unsends restore the text alone.
                if(!hasUnsended){
                    if(finalQuoteEditMessage != null)
                        onQuoteClick(finalQuoteEditMessage);
                    hasUnsended = true;
                }
            }

            showToast(getString(R.string.text_unsent_success));
        });
    }

    @Override
    public void onMediaClick(Object data, boolean isPin) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
        if(currentState != MenuState.DeleteMenu &&
                currentState != MenuState.ForwardMenu){
            showMenu(MenuState.Normal);
        }

        ChatMessage message;
        if (data instanceof ChatMessageHolder) {
            message = ((ChatMessageHolder) data).message;
        } else{
            message = (ChatMessage) data;
        }

        // Text handling runs for every clicked message before the per-type dispatch below.
        handleMsgTypeMsg(message, isPin);

        switch (message.getMsgType()){
            case 1:
                // Type 1 opens the card of this room's contact, not anything taken from the
                // message content.
                adapter.showContactCard(contact);
                break;
            case 2:
                handleMsgTypeImage(message);
                break;
            case 6:
                handleMsgTypeVideo(message);
                break;
            case 8:
                handleMsgTypeFile(message);
                break;
            case 33:
                handleMsgTypeSticker(message);
                break;
            case 34:
                handleMsgTypeContactInfo(message);
                break;
            case 700:
            case 701:
            case 702:
                handleMsgTypeNewPost(message);
                break;
            case 900:
            case 901:
            case 902:
            case 903:
            case 904:
                handleMsgTypeKanban(message);
                break;
            case 906:
                handleMsgTypeShareKanbanCard(message);
                break;
            default:
                break;
        }

    }

    private void handleMsgTypeSticker(ChatMessage message){
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), 33);
        showSpecificStickerItem(msgContentBean.getProductId(), msgContentBean.getStickerId());
    }

    private void handleMsgTypeShareKanbanCard(ChatMessage message){
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        Intent goBoard = new Intent(this, KanbanCardEditActivity.class);
        goBoard.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, msgContentBean.getRoomId());
        goBoard.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        goBoard.putExtra(KanbanCardEditActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(goBoard);
    }

    private void handleMsgTypeKanban(ChatMessage message){
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        long selfId = PreferenceUtil.getInstance().getAccountId(account);
        long contactUserId = contact.getUserId();
        // Kanban messages get their room id from the two user ids. Shared cards at 550 use the
        // room id carried in the message.
        String roomId = getRoomIdByUserId(selfId, contactUserId);

        Intent goBoard = new Intent(this, KanbanCardEditActivity.class);
        goBoard.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        goBoard.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        goBoard.putExtra(KanbanCardEditActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(goBoard);
    }

    private void handleMsgTypeMsg(ChatMessage message, boolean isPin){
        runOnUiThread(() ->{
            if(message.getMsgType() == 0){
                if(!linkQueue(null, 0)){
                    // Bot chats do nothing further with text clicks.
                    if(contact.isBotAccount())return;

                    MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

                    // For a quote that carries a global id, one's own message always scrolls to
                    // the quoted message. Someone else's scrolls only when clicked from the pin
                    // bar; otherwise it starts a quote reply.
                    if(msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0){
                        if(!message.getOwner().equals(account)){
                            if(isPin){
                                scrollToPinMessage(msgContentBean.getQuoteGlobalId());
                            }else{
                                onQuoteClick(message);
                            }
                        }else{
                            scrollToPinMessage(msgContentBean.getQuoteGlobalId());
                        }
                    }else{
                        // A plain text message from the other side starts a quote reply. One's own
                        // plain messages do nothing.
                        if(!message.getOwner().equals(account)){
                            onQuoteClick(message);
                        }
                    }
                }
            }else{
                linkQueue(null, 2);
            }
        });
    }

    /**
     * Shows a contact card only when the account named in "user_name" already exists locally. Bad
     * JSON or a missing key is only logged.
     */
    private void handleMsgTypeContactInfo(ChatMessage message) {
        String toShowAccountName = "";
        Contact titleContact;
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(message.getMsg()).getAsJsonObject();
            toShowAccountName = obj.get("user_name").getAsString();
            titleContact = dbManager.getContactByAccountName(toShowAccountName);
            if (titleContact != null) {
                adapter.showContactCard(titleContact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMsgTypeImage(ChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        if (messageContent.isFullDisplayImage()) {
            JSONObject tapAction = messageContent.getTapAction();
            // A full-display image without a tap action does nothing on tap.
            if (tapAction == null) {
                return;
            }
            try {
                String type = tapAction.getString("type");
                String label = tapAction.getString("label");
                String data = "";
                // Maps the tap action to the reply type and data. "open_web" is renamed to
                // "menu_open_web". An unrecognised type is passed on with empty data. Any missing
                // key throws, and the tap is silently ignored.
                if (type.equals("uri")) {
                    data = tapAction.getString("uri");
                } else if (type.equals("postback") || type.equals("open_text_input")) {
                    data = tapAction.getString("data");
                } else if (type.equals("open_web")) {
                    type = "menu_open_web";
                    data = tapAction.getString("data");
                } else if (type.equals("menu_open_imagemap")) {
                    data = tapAction.getString("data");
                    type = "menu_open_imagemap";
                }
                onReplyClick(type, data, label);
            } catch (Exception e) {
            }
        } else {
            // Guards against opening the full-screen view twice from repeated taps. This method
            // sets the flag but never clears it.
            if (isHandlingMsgTypeImage) {
                return;
            }
            isHandlingMsgTypeImage = true;
            Intent intent = new Intent(this, ImageFullScreenActivity.class);
            intent.putExtra("PARAM_MESSAGE", message);
            String toDisplayNickName = textTitle.getText().toString();
            intent.putExtra("PARAM_DISPLAY_NAME", toDisplayNickName);
            intent.putExtra("PARAM_CONTACT_GROUPINFO", contact);
            startActivityForResult(intent, 3);
        }
    }

    private void handleMsgTypeVideo(ChatMessage message) {
        Log.d(TAG, "handleMsgTypeVideo, message status=" + message.getStatus());
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), 6);
        String videoPath = messageContent.getVideo_path();
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            message.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(message.getId(), 4);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(
                        this, SecureCommApplication.getContext().getPackageName() + ".fileprovider", videoFile);
            } else {
                fileUri = Uri.fromFile(videoFile);
            }
            useOutsideApp = true;
            VideoDownloader.playVideoUri(fileUri, this, message);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        }

        // Tapping an own video that is still being prepared or sent (status below 3) cancels it.
        // Status 0 stops transcoding; 1 or 2 cancels the upload task if one is tracked. The
        // message is then stored with status 404. This does not return, so the play-status switch
        // below still runs.
        if (message.getOwner().equals(account) && message.getStatus() < 3) {
            if (message.getStatus() == 0) {
                VideoRecordUtil.cancelTranscoder(message.getId());
            } else if (message.getStatus() == 1 || message.getStatus() == 2) {
                if (uploadFileTask.containsKey(message.getId())) {
                    FileManager.getInstance().cancelTask(uploadFileTask.get(message.getId()));
                }
            }
            dbManager.updateMessageStatusById(message.getId(), 404);
            adapter.removeVideoProgress(message.getId());
            adapter.updateMsgData(message);
        }
        // Status 1 is marked 2 and falls through to a new download. Status 2 cancels the running
        // download and goes back to 1. Status 5 only shows a toast. Status 4 and any other value
        // start a fresh download, because the local file is gone. The DataManager map is kept in
        // step with the message's own status.
        int playStatus = message.getPlay_status();
        switch (playStatus) {
            case 1:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(message.getId(), 2);
                message.setPlay_status(2);
                break;
            case 2:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(message.getId(), 1);
                if (videoDownloaderHashMap.get(message.getId()) != null) {
                    videoDownloaderHashMap.get(message.getId()).cancelDownload(message);
                }
                message.setPlay_status(1);
                adapter.removeVideoProgress(message.getId());
                // Drops any queued handler messages with what 0, so a bar already removed is not
                // redrawn by a pending update.
                updateProgressBarHandler.removeMessages(0);
                adapter.updateMsgData(message);
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
            case 4:
                break;
            case 5:
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
        }
        // One downloader per message id is kept, so a later tap in state 2 can find and cancel it.
        // useOutsideApp takes the value downloadVideoNew returns.
        VideoDownloader downloader = new VideoDownloader(this);
        videoDownloaderHashMap.put(message.getId(), downloader);
        useOutsideApp = downloader.downloadVideoNew(message);
        message.setPlay_status(2);
        message.setProgress(0);
        // LiveData.postValue delivers asynchronously, so observers see status 2 and progress 0 on
        // a later main-thread pass.
        downloader.getDownloadMessageData().postValue(message);
    }

    private void galleryAddPic(File photoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photoFile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void handleMsgTypeFile(ChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), 8);
        String filePath = messageContent.getFile_path();
        File file = new File(filePath);
        // An existing local file is opened through a chooser at once, whatever the play status.
        // Unlike video, there is no upload-cancel branch for own messages.
        if (file.exists()) {
            message.setPlay_status(4);
            DataManager.getInstance().getFileMsgPlayStatusMap().put(message.getId(), 4);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, messageContent.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
            return;
        }
        Log.d(TAG, "handleMsgTypeFile, message status=" + message.getStatus());
        int playStatus = message.getPlay_status();
        switch (playStatus) {
            case 1:
                DataManager.getInstance().getFileMsgPlayStatusMap().put(message.getId(), 2);
                message.setPlay_status(2);
                break;
            case 2:
                Log.d(TAG, "handleMsgTypeFile, RECEIVE_STATUS_DOWNLOADING-1");
                DataManager.getInstance().getFileMsgPlayStatusMap().put(message.getId(), 1);
                if (fileDownloaderHashMap.get(message.getId()) != null) {
                    Log.d(TAG, "handleMsgTypeFile, RECEIVE_STATUS_DOWNLOADING-2");
                    fileDownloaderHashMap.get(message.getId()).cancelDownload(message);
                }
                Log.d(TAG, "handleMsgTypeFile, RECEIVE_STATUS_DOWNLOADING-3");
                message.setPlay_status(1);
                adapter.removeFileProgress(message.getId());
                updateProgressBarHandler.removeMessages(0);
                adapter.updateMsgData(message);
                fileDownloader.setIsHandlingMsgTypeFile(false);
                return;
            case 4:
                break;
            case 5:
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                fileDownloader.setIsHandlingMsgTypeFile(false);
                return;
        }
        FileDownloader downloader = new FileDownloader(this, account);
        fileDownloaderHashMap.put(message.getId(), downloader);
        downloader.downloadFileNew(message);
        message.setPlay_status(2);
        message.setProgress(0);
        downloader.getDownloadMessageData().postValue(message);
    }

    private void downloadFileFail(ChatMessage message, Exception e, final long startTime, AccountManager.OnResponseListener downloadFileListener) {
        // A FileNotFoundException is treated as an expired file, not a transient error. The stored
        // message JSON gets "expired": 1, its progress bar and downloader entry are dropped, and
        // no retry is made.
        if (e instanceof FileNotFoundException) {
            JsonObject content = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            content.addProperty("expired", 1);
            dbManager.updateMessageById(message.getId(), content.toString());
            adapter.removeFileProgress(message.getId());
            fileDownloaderHashMap.remove(message.getId());
            refreshNoScroll();
        } else {
            // The toast and play status 5 are applied only once while the flag stays false, so
            // repeated retries do not stack toasts.
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                message.setPlay_status(5);
                showDownloadFileFailToast = false;
            }
            // Elapsed time is measured on SyncTimeUtil's clock, so startTime must come from the
            // same clock. startTime is never advanced here, so every retry is measured against the
            // first attempt: 15 * 60 * 1000 = 900000 ms.
            final long elapsedTime = SyncTimeUtil.getTime() - startTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
            // retry for up to 15 minutes after the first attempt
            if (elapsedTime <= 15 * 60 * 1000L) {
                // Each retry uses a fresh FileDownloader but the same listener and startTime. Once
                // the window passes, the map entry is removed instead.
                new FileDownloader(this, account)
                        .downloadFile(message, downloadFileListener, (status, progress) -> adapter.setFileProgress(message.getId(), progress));
            } else
                fileDownloaderHashMap.remove(message.getId());
        }
    }

    @Override
    public void onMediaDoubleClick(Object data) {
        linkQueue(null, 2);
        final ChatMessage messageDetail = (ChatMessage) data;
        // Messages still in progress do not open the detail view.
        if (isMessageInProgress(messageDetail)) {
            return;
        }
        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("KEY_MESSAGE", messageDetail);
        goActivityForResult(intent, 27);
        Log.writeEventLogToFireBase(Log.K_open_message_info_1v1, null, this);
    }

    @Override
    public void onForwardCheckBox() {
        showMenu(BaseChatRoomActivity.MenuState.ForwardMenu);
    }

    @Override
    public void onDeleteCheckBox() {
        showMenu(BaseChatRoomActivity.MenuState.DeleteMenu);
    }

    /**
     * Resolves the quote title. The own account shows the stored nickname; another sender shows
     * the contact display name, or the raw account name if no contact exists.
     */
    public void onQuoteClick(ChatMessage message) {
        String quoteNickName = message.getOwner();
        quoteEditMessage = message;
        if (quoteNickName.equals(account)) {
            quoteNickName = PreferenceUtil.getInstance().getNickName(account);
        } else {
            Contact contact = dbManager.getContactByAccountName(quoteNickName);
            if (contact != null) {
                quoteNickName = contact.getNameForDisplay();
            }
        }
        showMenu(BaseChatRoomActivity.MenuState.QuoteMenu);
        textQuoteTitle.setText(quoteNickName);
        handleQuoteByMsgType(message.getMsgType(), message);
    }

    /**
     * Derives the room from the own account id and the contact's user id, so contact must be set.
     * isCreator controls the tutorial flag.
     */
    private void gotoPostDetailActivity(long noteId, boolean isCreator) {
        String userName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", noteId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", userName);
        intent.putExtra("EXTRA_SHOW_TUTORIAL", isCreator);
        goActivityForResult(intent, 41);
    }

    /**
     * Used for posts fetched from the server. The target is empty and no tutorial flag is passed.
     */
    private void gotoPostDetailActivity(long noteId, String roomId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", noteId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", "");
        goActivityForResult(intent, 41);
    }

    /**
     * Server status 1 builds and caches the post, then opens it. Status 800 means the post no
     * longer exists. Any other status is shown as an error toast. A parse error shows -2 and a
     * request failure shows -1. The progress dialog is hidden on every path.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteId) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                JSONObject jObject = (JSONObject) data;
                try {
                    int status = jObject.getInt("status");
                    if (status == 1) {
                        JSONObject noteObj = jObject.getJSONObject("note");
                        long noteId = noteObj.getLong("noteId");
                        String roomId = noteObj.getString("roomId");
                        long creatorId = noteObj.getLong("creatorId");
                        String creatorName = noteObj.getString("creatorName");
                        String body = noteObj.getString("payload");
                        int class_type = noteObj.getInt("class");
                        long createTime = noteObj.getLong("createTime");
                        long modifyTime = noteObj.getLong("modifyTime");
                        long expireTime = noteObj.getLong("expireTime");
                        int likeCount = 0;
                        boolean isLiked = false;
                        // likeCount and isLiked are optional and default to 0 and false. "files"
                        // is required; its absence throws and ends in error -2.
                        if (noteObj.has("likeCount")) {
                            likeCount = noteObj.getInt("likeCount");
                        }
                        if (noteObj.has("isLiked")) {
                            isLiked = noteObj.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> fileBeanList = new ArrayList<PostFileBean>();
                        JSONArray fileList = noteObj.getJSONArray("files");
                        if (fileList != null && fileList.length() > 0) {
                            for (int i = 0; i < fileList.length(); i++) {
                                JSONObject fileObj = fileList.getJSONObject(i);
                                // Each file's id is read from its "noteId" key.
                                long fileId = fileObj.getLong("noteId");
                                String objectId = fileObj.getString("objectId");
                                long userId = fileObj.getLong("creatorId");
                                String fileName = fileObj.getString("filename");
                                long size = fileObj.getLong("size");
                                long fileCreateTime = fileObj.getLong("createTime");
                                PostFileBean postfileBean = new PostFileBean(fileId, objectId, userId, fileName, size, fileCreateTime);
                                fileBeanList.add(postfileBean);
                            }
                        }

                        // The own post gets no contact. Another creator is looked up, or created
                        // if unknown.
                        boolean isSelf = false;
                        if (PreferenceUtil.getInstance().getAccountId(account) == creatorId) {
                            isSelf = true;
                        }
                        Contact contact = null;
                        if (!isSelf) {
                            contact = getOrCreateContact(creatorName, creatorId);
                        }
                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(noteId);
                        PostBean postBean = new PostBean(noteId, roomId, creatorId, body, null, class_type, createTime, modifyTime, fileBeanList, contact, readTime, isSelf, likeCount, isLiked, expireTime);
                        ArrayList<PostBean> list = new ArrayList<PostBean>();
                        list.add(postBean);
                        // The fetched post is cached as a single-element list before navigating,
                        // replacing whatever list was cached for this account.
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(list);
                        hideProgressDialog();

                        gotoPostDetailActivity(noteId, roomId);
                    } else if (status == 800) {
                        hideProgressDialog();
                        // Wrapped in runOnUiThread so the dialog is built on the main thread,
                        // whatever thread delivers the callback.
                        runOnUiThread(() -> new AlertDialog.Builder(DefaultChatRoomActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null)
                                .show());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().getPost(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * An unknown user is added with the user name in both name fields, and a profile fetch is
     * started to fill in details.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contact;
    }

    /**
     * Reuses an already loaded post when its noteId is in mPostData. Otherwise it fetches the post
     * from the server behind a progress dialog.
     */
    private void handleMsgTypeNewPost(ChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        long noteId = messageContent.getNoteId();
        if (mPostData != null) {
            for (PostBean bean : mPostData) {
                if (bean.getNoteId() == noteId) {
                    GlobalData.getInstance(account).putPostBean(bean);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId, false);
                    return;
                }
            }
        }
        showProgressDialog();
        getNewPostDataAndGotoPostDetailActivity(noteId);
    }

    /**
     * Fills the quote bar for a quoted or edited message and returns its plain text. The text
     * comes from the "msg" key of the message JSON, with HTML stripped when parse_mode is "HTML".
     * If parsing fails, the raw message is returned instead. As a side effect, the JSON with "msg"
     * replaced by the type label is written onto quoteEditMessage, which must already hold a
     * ChatMessage.
     */
    private String handleQuoteByMsgType(int msgType, ChatMessage quoteMessage) {
        // The view is reset first so a previous quote's image, text or icon does not carry over.
        // Types not handled below end with empty text and no image.
        imagePhotoQuote.setVisibility(View.GONE);
        String text = "";
        textQuoteContent.setText(text);
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        // Stays an empty object if parsing fails, so the cases below then store a JSON holding
        // only their "msg" label.
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject = jsonParser.parse(quoteMessage.getMsg()).getAsJsonObject();
            if (jsonObject.has("msg")) {
                text = jsonObject.get("msg").getAsString();
            }
            if (jsonObject.has("parse_mode")) {
                String parseMode = jsonObject.get("parse_mode").getAsString();
                if (parseMode.equals("HTML")) {
                    // The flagged overload exists only from API 24. Older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
                    } else {
                        text = Html.fromHtml(text).toString();
                    }
                }
            }
        } catch (Exception ex) {
            text = quoteMessage.getMsg();
        }
        switch (msgType) {
            case 2:
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                jsonObject.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    // A lenient reader accepts loosely formed JSON. A missing "thumb_path", a
                    // non-object or any other failure falls into the expired-icon branch.
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject thumbObject = parser.parse(myreader).getAsJsonObject();
                    File thumbFile = new File(thumbObject.get("thumb_path").getAsString());
                    if (thumbFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // The cache is looked up by the Base64 of the absolute path bytes, so it
                        // only hits if the bitmap was stored under the same key.
                        String imageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbFile.getAbsolutePath()).getBytes());
                        Bitmap imageBitmap = ImageCache.getInstance().getBitmapFromCache(imageKey);
                        GlideApp.with(this)
                                .asBitmap()
                                .load(imageBitmap)
                                .transform(new MultiTransformation<>(new CenterCrop()
                                        , new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                    }
                } catch (Exception ex) {
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                }
                break;
            case 3:
                try {
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject voiceObject = parser.parse(myreader).getAsJsonObject();
                    long durationLong = voiceObject.get("voice_duration").getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(durationLong));
                    jsonObject.addProperty("msg", getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(durationLong));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                } catch (Exception ex) {
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    jsonObject.addProperty("msg", getString(R.string.remind_msg_voice));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            case 6:
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                jsonObject.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject videoObject = parser.parse(myreader).getAsJsonObject();
                    File thumbFile = new File(videoObject.get("thumb_path").getAsString());
                    if (thumbFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String imageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbFile.getAbsolutePath()).getBytes());
                        Bitmap imageBitmap = ImageCache.getInstance().getBitmapFromCache(imageKey);
                        GlideApp.with(this)
                                .asBitmap()
                                .load(imageBitmap)
                                .transform(new MultiTransformation<>(new CenterCrop()
                                        , new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                    }
                } catch (Exception ex) {
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);

                    imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                }
                break;
            case 33:
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                jsonObject.addProperty("msg", getString(R.string.quote_type_sticker));
                // The image is shown only when the content is valid and the sticker file exists.
                // Otherwise it stays hidden from the reset above.
                MsgContentBean contentBean = new MsgContentBean(quoteMessage.getMsg(), quoteMessage.getMsgType(), 0);
                if (contentBean.IsValid()) {
                    File picFile = new File(GlobalData.getStickerPath(contentBean.getProductId(), contentBean.getStickerId()));
                    if (picFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(this,
                                imagePhotoQuote, picFile.getAbsolutePath());
                    }
                }

                break;
            case 7:
                textQuoteContent.setText(getString(R.string.btn_gif));
                jsonObject.addProperty("msg", getString(R.string.btn_gif));
                // Unlike the other cases, this reads getOriMsg() rather than getMsg() and is not
                // inside a try block. getOriMsg() must therefore hold a JSON object, or the
                // exception leaves this method.
                JsonObject gifTypeJson = jsonParser.parse(quoteMessage.getOriMsg()).getAsJsonObject();
                if (gifTypeJson.has("gif_key") && gifTypeJson.has("gif_url")) {
                    String imageData = gifTypeJson.get("gif_url").getAsString();
                    imagePhotoQuote.setVisibility(View.VISIBLE);

                    GlideApp.with(this)
                            .asBitmap()
                            .load(imageData)
                            .transform(new MultiTransformation<>(new CenterCrop()
                                    , new GlideRoundTransform(4)))
                            .into(imagePhotoQuote);

                }

                break;
            case 8:
                try {
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject fileObject = parser.parse(myreader).getAsJsonObject();
                    textQuoteContent.setText(fileObject.get("file_name").getAsString());
                    jsonObject.addProperty("msg", fileObject.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception ex) {
                    // On failure the stored "msg" keeps the extracted text, since only the label
                    // shown here changes.
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;
            case 0:
                textQuoteContent.setText(text);
                break;
        }
        ((ChatMessage) quoteEditMessage).setMsg(jsonObject.toString());
        return text;
    }

    /**
     * The target is set before the menu is shown. A non-ChatMessage only opens the edit menu and
     * leaves the fields untouched.
     */
    public void onEditClick(Object v) {
        quoteEditMessage = v;
        showMenu(MenuState.EditMenu);
        if (v instanceof ChatMessage) {
            textQuoteTitle.setText(R.string.edit_message);
            try {
                JsonObject jsonObject = jsonParser.parse(((ChatMessage) v).getMsg()).getAsJsonObject();
                if (jsonObject.has("msg")) {
                    textQuoteContent.setText(jsonObject.get("msg").getAsString());
                    editMessage.setText(jsonObject.get("msg").getAsString());
                    // Puts the cursor at the end so typing continues the existing text.
                    editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception ex) {
                textQuoteContent.setText(((ChatMessage) v).getMsg());
                editMessage.setText(((ChatMessage) v).getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    private void onPinClick(ChatMessage msg) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_pin_msg, null, this);
        // Reads the contact again by id so the send uses the stored row rather than the copy held
        // in this activity.
        Contact storedContact = dbManager.getContactById(contact.getId());
        sendMessagePresenter.sendMessage(storedContact, null, msg, "", 30);
    }

    /**
     * Copies a message into the safe box. Fields are read here on the calling thread and passed to
     * a worker thread. orderId is the current time in milliseconds, so later saves sort after
     * earlier ones.
     */
    private void onSafeBoxClick(ChatMessage msg) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);

        long tempId = -1;
        long localId = msg.getGlobalId();
        long serverTime = msg.getServerTime();
        int msgType = msg.getMsgType();
        String content = msg.getMsg();
        long roomId = msg.getChatRoomId();
        long orderId = System.currentTimeMillis();
        String senderAccount = msg.getOwner();

        (new Thread(() -> {
            try {
                long id = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(localId, tempId, serverTime, msgType, content, roomId, orderId,
                        senderAccount, 1, false, "", 0L);
                SafeBoxMessageBean safeBoxMessageBean = new SafeBoxMessageBean(id, localId, tempId, serverTime, msgType, content, roomId,
                        orderId, senderAccount, 1, false, "", 0L);
                // The database row is saved first so its id can be attached to the bean used by
                // the type-specific save.
                handleSafeBoxByMsgType(msgType, msg, safeBoxMessageBean); //检测是否是多媒体等类型保存
            } catch (Exception ex) {
                showErrorToast();
                ex.printStackTrace();
            }
        })).start();
    }

    /**
     * Runs on the worker thread. The success toast appears before the media copy or upload, so a
     * failure there is only logged and never reported to the user. Types other than 0, 2, 3, 6 and
     * 8 get only the row saved by the caller.
     */
    private String handleSafeBoxByMsgType(int msgType, ChatMessage chatMessage, SafeBoxMessageBean safeBoxMessageBean) {
        // Context.getDir creates the private directory if absent, so it exists before any file is
        // copied into it.
        getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (msgType) {
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            case 3:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVoice(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                    // The status is set only after the upload call returns without throwing.
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessageBean.getId(), 100);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
        return "";
    }

    /**
     * If the pinned message's server time lies within the loaded range, it is found by matching
     * server time and selected in place. Otherwise a new window is loaded around it. The range
     * check reads the first and last items, so the adapter must not be empty. The first item with
     * an equal server time is the one selected.
     */
    @Override
    public void scrollToPinMessage(long globalId) {
        ChatMessage pinMessage = dbManager.getMessageByGlobalId(globalId, true);
        if (pinMessage == null) {
            // A deleted pin clears any highlight before the dialog is shown.
            adapter.highLightTargetMessage(false, 0);
            new AlertDialog.Builder(DefaultChatRoomActivity.this).setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
            return;
        }
        if (pinMessage.getServerTime() >= ((ChatMessage) adapter.getItem(0)).getServerTime() &&
                pinMessage.getServerTime() <= ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()) {
            for (int idx = 0; idx < adapter.getCount(); idx++) {
                if (pinMessage.getServerTime() == ((ChatMessage) adapter.getItem(idx)).getServerTime()) {
                    adapter.highLightTargetMessage(true, globalId);
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(idx);
                    break;
                }
            }
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        } else {
            int newQueryResult;

            // The window no longer starts from the newest message, so later paging must treat both
            // ends as open.
            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, globalId);
            targetMessageList = dbManager.getOlderMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(),
                    20);
            // Fewer than 20 older rows means the start of the conversation has been reached.
            isAddOldestMessage = targetMessageList.size() < 20;
            // The target goes after the older rows and before the newer rows appended by the next
            // call.
            targetMessageList.add(pinMessage);
            newQueryResult = dbManager.getNewerMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(),
                    pinMessage.getTrTime(), 20, targetMessageList);
            // A full page of 20 means there may be more newer messages. Anything less means the
            // newest was reached.
            if (newQueryResult >= 20)
                isAddNewestMessage = false;
            else
                isAddNewestMessage = true;

            // Failed sends are appended only when the window reaches the newest end, where they
            // belong.
            if (isAddNewestMessage)
                dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
            this.lastLoadMsgTime = System.currentTimeMillis();
            adapter.setContact(contact);
            adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
            // Index of the target inside the window. For example, 20 older, the target and 5 newer
            // make 26 items, and 26 - 1 - 5 = 20. The 100 ms delay lets the list take the new data
            // before it is selected.
            mHandler.postDelayed(() -> messageList.setSelection(targetMessageList.size() - 1 - newQueryResult), 100);
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        }
    }

    @Override
    public void deleteTask(final String scheduleId) {
        showProgressDialog();
        (new Thread(() -> sendMessagePresenter.deleteScheduleMessage(scheduleId))).start();
    }

    @Override
    public void onSchedulePromptClicked() {
        goToScheduleDetailPage();
    }

    /**
     * The value is looked up with getMessageById. Messages of type 400 or 401 count as not found.
     * Unlike the pin path, this always reloads a window around the target.
     */
    public void scrollToSearchMessage(long serverTime) {
        ChatMessage pinMessage = dbManager.getMessageById(serverTime);

        if (pinMessage != null && pinMessage.getMsgType() != 400
                && pinMessage.getMsgType() != 401) {
            int newQueryResult;

            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, pinMessage.getGlobalId());
            targetMessageList = dbManager.getOlderMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(),
                    20);
            isAddOldestMessage = targetMessageList.size() < 20;
            targetMessageList.add(pinMessage);
            newQueryResult = dbManager.getNewerMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(),
                    pinMessage.getTrTime(), 20, targetMessageList);
            if (newQueryResult >= 20)
                isAddNewestMessage = false;
            else
                isAddNewestMessage = true;

            if (isAddNewestMessage)
                dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
            this.lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
            mHandler.postDelayed(() -> {
                // Selection happens only once the list holds at least that many rows.
                if (messageList.getCount() > targetMessageList.size() - 1 - newQueryResult)
                    messageList.setSelection(targetMessageList.size() - 1 - newQueryResult);
            }, 100);
            // Cleared only on success, so a failed jump leaves the pending id as it was.
            this.scrollToMsgId = -1L;
        } else {
            String scrollString = "";
            // Any scrollType other than 1, 2 or 3 shows the dialog with an empty message.
            switch (scrollType) {
                case 1:
                    scrollString = getString(R.string.pin_message_disappeared);
                    break;
                case 2:
                    scrollString = getString(R.string.search_message_disappeared);
                    break;
                case 3:
                    scrollString = getString(R.string.remind_message_disappeared);
                    break;
            }
            new AlertDialog.Builder(DefaultChatRoomActivity.this).setTitle("")
                    .setMessage(scrollString)
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
            uiHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onCheckChange(int checked) {
        // The button label is the action plus the count, e.g. "Forward (3)". With zero checked,
        // the button is disabled and greyed out.
        String checkmenuString=getString((currentState==MenuState.DeleteMenu)?R.string.btn_delete:R.string.forward) + " (" + checked + ")";
        moreButton.setText(checkmenuString);
        moreButton.setEnabled(checked > 0);
        moreButton.setBackgroundResource(checked > 0 ? R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    /**
     * Returns true if any of these hold: the account-wide no-read setting is 1, the contact is
     * noRead, the contact is a bot, or the contact is not a friend.
     */
    private boolean getSendRead() {
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || this.contact.noRead()
                || contact.isBotAccount()
                || !this.contact.isFriend();
    }

    @Override
    protected void selectLastItem() {
        // Scrolls only when already at the last message, delayed 300 ms so new rows are laid out
        // first.
        if (isAtLastMessage())
            uiHandler.sendEmptyMessageDelayed(3, 300);
    }

    @Override
    protected void updateInputText() {
        // Saves the draft per room. Keys already in the stored JSON are kept, and only "type" and
        // "text" are overwritten. A non-empty stored value must be a JSON object, or parsing
        // throws.
        if (chatRoom != null) {
            if (!chatRoom.getInputText().isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), currentMode);
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), currentMode);
            }
        }
    }

    @Override
    protected void sendMessage(float size) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        // A size of -1 means no custom font size. Any other size also counts toward marketing
        // mission 9.
        if (size > -1) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_font_size_text, null, this);
        }

        // Text over 5000 characters is not sent. Only a toast appears, and the typed text and
        // hasUnsended stay as they are.
        if (editMessage.getText().toString().length() > 5000) {
            showTextLimitToast();
        } else {
            if (size != -1.0f) {
                Tools.setMarketingMissionLog(9, account);
            }
            Tools.setMarketingMissionLog(37, account);
            // An empty editMessage is passed through as is. The presenter decides what to do with
            // it.
            sendMessagePresenter.sendTextMessage(contact, editMessage.getText().toString(), null, "", size, null);
            hasUnsended = false;
        }
    }

    @Override
    void sendGifMessage(Media media){
        Log.writeEventLogToFireBase(Log.K_1v1_send_gif_msg, null, this);
        Tools.setMarketingMissionLog(22, account);
        // Recent GIF ids are stored as one comma-terminated string with the newest first. For
        // example, sending "c" with the list "b,c," gives "b," and then "c,b,". An empty list
        // becomes "c,".
        String gifIdList = PreferenceUtil.getInstance().getGifIdList();
        if(gifIdList.isEmpty()) {
            gifIdList = media.getId() + ",";
            PreferenceUtil.getInstance().setGifIdList(gifIdList);
        }
        else if(gifIdList.contains(media.getId())){
            gifIdList = gifIdList.replaceAll(media.getId()+",", "");
            gifIdList = media.getId() + "," + gifIdList;
            PreferenceUtil.getInstance().setGifIdList(gifIdList);
        }
        else {
            gifIdList = media.getId() + "," + gifIdList;
            PreferenceUtil.getInstance().setGifIdList(gifIdList);
        }
        sendMessagePresenter.sendGifMessage(contact, media);
        // This reloads the GIF picks after the preference is written, so the new order shows at
        // once.
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float size) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        if (size > -1) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_font_size_text, null, this);
        }

        sendMessagePresenter.sendTextMessage(contact
                , editMessage.getText().toString()
                , (ChatMessage) quoteEditMessage
                , ""
                , size, null);
        // After a quote is sent, the menu returns to Normal.
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    @Override
    void sendEditMessage(float size) {
        // Only a ChatMessage can be edited. For any other quote type the call does nothing and the
        // text stays in the box.
        if (quoteEditMessage instanceof ChatMessage) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_edit_msg, null, this);
            Tools.setMarketingMissionLog(11, account);

            ChatMessage chatMessage = (ChatMessage) quoteEditMessage;
            String msgJson = getEditJson((ChatMessage) quoteEditMessage, editMessage.getText().toString());
            // The stored row and the in-memory message are rewritten with the edit JSON before
            // sending, so refreshNoScroll shows the edited text without moving the list.
            dbManager.updateMessageById(chatMessage.getId(), msgJson);
            dbManager.updateMessageEditById(true, chatMessage.getId());
            chatMessage.setMsg(msgJson);
            sendMessagePresenter.sendMessage(contact, editMessage.getText().toString()
                    , chatMessage, "", 71);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended = false;
        }
    }

    @Override
    void sendSticker(StickerBean stickerBean) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_prd_id", stickerBean.getProductId() + "");
        // Sticker details are sent with the event log as strings, and the product id is converted
        // with + "".
        bundle.putString("sticker_id", stickerBean.getStickerId());
        bundle.putString("sticker_name", stickerBean.getName());
        Log.writeEventLogToFireBase(Log.K_1v1_send_sticker_msg, bundle, this);
        Tools.setMarketingMissionLog(23, account);
        quoteEditMessage = null;
        sendMessagePresenter.sendStickerMessage(contact, stickerBean, (ChatMessage) quoteEditMessage);
        hasUnsended = false;
        if (quoteEditMessage != null) {
            quoteEditMessage = null;
            showMenu(MenuState.Normal);
        }
    }

    /**
     * Images are processed and sent on a worker thread. The "imagePath" extra is one image with
     * its "imageMessage" caption. Otherwise "data" holds '|'-separated paths sent without a
     * caption, so "a.jpg|b.gif" makes two scheduled sends.
     */
    private void sendScheduleImage(Intent data, long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        Tools.setMarketingMissionLog(34, account);
        showProgressDialog();
        showMenu(MenuState.Normal);
        new Thread(() -> {
            String originalPath = data.getStringExtra("imagePath");
            String message = data.getStringExtra("imageMessage");
            if (originalPath != null && !originalPath.isEmpty()) {
                Log.d(TAG, "imagePath: " + originalPath);
                // PictureUtil.handleImage fills this point with the width and height, so it must
                // start fresh for each image.
                Point pic_size = new Point(0, 0);
                File[] fileArray = PictureUtil.handleImage(originalPath, pic_size, account);
                // for a gif, the original file is sent along with the two processed files
                if (originalPath.endsWith(".gif") && fileArray != null && fileArray.length > 1) {
                    fileArray = new File[]{fileArray[0], fileArray[1], new File(originalPath)};
                }
                int w = pic_size.x;
                int h = pic_size.y;
                sendMessagePresenter.sendScheduleImage(contact, fileArray, w, h, message, scheduleTime);
                hasUnsended = false;
            } else {
                String path = data.getStringExtra("data");
                String[] paths = path.split("\\|");
                for (int i = 0; i < paths.length; i++) {
                    String p = paths[i];
                    Log.d(TAG, "choose image:" + p);
                    if (p == null) {
                        // Toasts must go through mHandler because this runs off the UI thread.
                        mHandler.post(() -> {
                            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Point pic_size = new Point(0, 0);
                        File[] fileArray = PictureUtil.handleImage(p, pic_size, account);
                        if (p.endsWith(".gif") && fileArray != null && fileArray.length > 1) {
                            fileArray = new File[]{fileArray[0], fileArray[1], new File(p)};
                        }
                        int w = pic_size.x;
                        int h = pic_size.y;

                        if (fileArray != null) {
                            sendMessagePresenter.sendScheduleImage(contact, fileArray, w, h, "", scheduleTime);
                            hasUnsended = false;
                        }
                    }
                }
            }
        }).start();
        // This flag is cleared as soon as the worker starts, not after the images are sent.
        hasUnsended = false;
    }

    @Override
    protected void sendScheduleMessage(long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        showProgressDialog();
        // The progress dialog is shown before the scheduled text is handed to the presenter, and
        // this method does not dismiss it.
        sendMessagePresenter.sendScheduleMessage(contact, editMessage.getText().toString(), scheduleTime);
        hasUnsended = false;
    }

    @Override
    protected void goFreeCall(boolean isVideo) {
        // The checks run in this order: device call capability, then camera and microphone
        // permission, then friendship. After a permission request the method returns, so the user
        // has to tap again once the permission is granted.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // This flag is set before the permission dialog is shown.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        if (contact.isFriend()) {
            showFreeCallDialog();
        } else {
            showAddFriendFirstDialog(getString(R.string.add_friend_first_audio));
        }
        showMenu(MenuState.Normal);
    }

    private void showFreeCallDialog() {
        // The first callback starts an audio call and the second a video call.
        FunctionViewUtil.getInstance().showCallFunctionDialog(this, (view)-> {
            freeCallAction(contact, false);
        }, (view)-> {
            freeCallAction(contact, true);
        });
    }

    private void showFreeCallConfirmDialog(boolean isVideo) {

        String title = getString(R.string.voice_call_title);
        String message = getString(R.string.voice_call_content, contact.getNameForDisplay());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            Log.d(TAG, "Try to join voice call.");
            freeCallAction(contact, isVideo);
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    @Override
    protected void switchBurn(boolean enable) {
        if(contact == null){
            return;
        }
        if(enable){
            if(contact.getBurn_msg_switch()) {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        }
        else {
            if (contact.getRead_to_delete_setting() == 0) {
                goBurnSettingActivity();
            } else {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        }
    }

    @Override
    protected void functionClick(FunctionType functionType) {
        switch (functionType){
            case Camera:
                showCameraFunction();
                break;
            case Safebox:
                goSafebox();
                break;
            case ShareContact:
                Intent shareContactIntent = new Intent(this, ShareContactActivity.class);
                // The share screen receives the contact's account name, and its result comes back
                // under request code 26.
                shareContactIntent.putExtra("PARAM_ROOM_DATA_STR", contact.getAccountName());
                goActivityForResult(shareContactIntent, 26);
                break;
            case ShareLocation:
                if(checkPermissionAndServiceOfLocation()) {
                    goShareLocation();
                }
                break;
            case KanBan:
                goKanBan();
                break;
            // This path goes straight to freeCallAction for video. It does not check
            // GlobalData.isEnableCall or permissions the way goFreeCall does.
            case VideoCall:
                if(contact.isFriend()) {
                    freeCallAction(contact, true);
                }
                else {
                    showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                }
                showMenu(MenuState.Normal);
                break;
            default:
        }
    }

    private void goSafebox() {
        Intent intent = new Intent(mActivity, SafeboxActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    void sendContactInfo(String accountId) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, account);
        sendMessagePresenter.sendContactInfoMessage(contact, accountId);
        hasUnsended = false;
    }

    private String getEditJson(ChatMessage chatMessage, String message) {
        return MqttMessageUtil.createEditMessage(chatMessage.getOriMsg(), message);
    }

    /**
     * This opens the first bot menu item whose type is "menu_open_imagemap" and returns true.
     * Items missing type, label or data are skipped. botMenuArray must be non-null here.
     */
    private boolean checkOpenImageMapMenu() {
        boolean check = false;
        for (int i = 0; i < botMenuArray.length(); i++) {
            try {

                JSONObject item = botMenuArray.getJSONObject(i);
                String btnType = item.getString("type");
                String buttonLabel = item.getString("label");
                if (btnType.equals("menu_open_imagemap")) {
                    String data = item.getString("data");
                    initBotMenu();
                    onReplyClick(btnType, data, buttonLabel);
                    check = true;
                    break;
                }
            } catch (java.lang.Exception e) {

            }
        }

        return check;
    }

    /**
     * The room is looked up by account name but created by contact id.
     */
    private ChatRoom getOrCreateChatroom() {
        ChatRoom chatRoom = dbManager.getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // retry until the new room can be read back
            do {
                long rid = dbManager.createNewChatRoom(contact.getId());
                chatRoom = dbManager.getChatRoomByID(rid);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    /**
     * Only a response with status 1 changes the menu. A failure re-sends the same request with
     * this same listener to the next address, until the failures have brought the rotation back to
     * the address of the first request.
     */
    private void getBotMenu() {
        final String firstLink = ServerConstant.SERVER_ACCOUNT_SYSTEM;
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                try {
                    JSONObject jsonObject = (JSONObject) data;
                    Log.d(TAG, jsonObject.toString());
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONArray menuArray = jsonObject.getJSONArray("actions");
                        // This must be read before botMenuArray is overwritten. It is true only
                        // for the first menu received, and that is the only time an image-map item
                        // opens automatically.
                        boolean loadData = botMenuArray == null;

                        // A menu equal to the current one leaves the UI untouched.
                        if(botMenuArray != null && botMenuArray.equals(menuArray)){
                            return;
                        }
                        botMenuArray = menuArray;
                        // The menu is cached per bot account, even when it is empty.
                        DataManager.getInstance().setBotMenu(contact.getAccountName(), menuArray);
                        // An empty or missing menu hides the bot menu button.
                        if (botMenuArray == null || botMenuArray.length() == 0) {
                            botMenuBtn.setVisibility(View.GONE);
                            return;
                        }
                        botMenuBtn.setVisibility(View.VISIBLE);

                        if(loadData) {
                            if (checkOpenImageMapMenu()) {
                                return;
                            }
                        }
                        // An open bot menu is rebuilt so it shows the new items.
                        if (botMenuFrame.getVisibility() == View.VISIBLE || showBotMenu) {
                            initBotMenu();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (!ServerConstant.SERVER_ACCOUNT_SYSTEM.equals(firstLink)) {
                    AccountManager.getInstance().getBotMenu(this, PreferenceUtil.getInstance().getAccountId(account),
                            PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
                }
            }
        };
        AccountManager.getInstance().getBotMenu(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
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
        if (audioCallLayout != null) {
            audioCallLayout.setOnClickListener(this);
        }
        if (videoCallLayout != null) {
            videoCallLayout.setOnClickListener(this);
        }
        if (frameIllegalAlert != null) {
            frameIllegalAlert.setOnClickListener(this);
        }
    }

    @Override
    protected void handleScrollBar() {
        if(fAtLastMessage) {
            refresh();
        }
        else {
            refreshNoScroll();
        }
    }

    public void setHeader() {
        // Posting to the main looper lets this be called from any thread.
        new Handler(getMainLooper()).post(() -> {
            String title = contact.getNameForDisplay();
            // The deleted-account suffix takes precedence over the "#secretbase_" title.
            if (contact.isDelete()) {
                title = title + "(" + getString(R.string.delete_account_deleted) + ")";
            } else if (contact.getAccountName().startsWith("#secretbase_")) {
                title = getString(R.string.secret_base_title);
            }
            textTitle.setText(title);
            findViewById(R.id.toolbar_official_img).setVisibility(checkShowOfficialImg() ? View.VISIBLE : View.GONE);
        });
    }

    private boolean checkShowOfficialImg() {
        // The official badge shows for bot accounts and the "letstalk.service" account, and never
        // when there is no contact.
        if (contact == null)
            return false;
        if (contact.isBotAccount() || contact.getAccountName().equals("letstalk.service"))
            return true;
        return false;
    }

    /*********************************************************
     * *
     * *
     * Chat room interaction + UI
     * *
     * *
     *********************************************************/

    /**
     * set contact data
     */
    private void setChatRoomData() {
        setHeader();

        adapter = new ChatMessageAdapter(this, contact, client, chatRoom.getId(), account);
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

        int type;
        // The no-disturb icon is shown only for contacts that are not blocked.
        if(!contact.getBlock()) {
            type = getNoDisturbIconType(contact);
            showNoDisturbIcon(type);
        }

        // restore edit text
        if(chatRoom!=null&&!chatRoom.getInputText().isEmpty()) {
            JsonObject Obj = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
            if(Obj.get("type").getAsInt()==1) {
                currentState = MenuState.RecordMenu;
                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) btnSendBurn.setVisibility(View.GONE);
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) reminderDownContainer.setVisibility(View.GONE);
                // The keyboard is hidden after 200 ms, once the record menu has replaced the text
                // input.
                mHandler.postDelayed(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(imgClose.getWindowToken(), 0), 200);

            }else{
                // Whitespace-only drafts are not restored. A restored draft puts the caret at the
                // end.
                if(Obj.get("text").getAsString().trim().length()>0){
                    editMessage.setText(Obj.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    String zfT = "feature" + burnFeatureIndex + "Img";
                    // The feature button is looked up by the resource name
                    // "feature<burnFeatureIndex>Img". Its selected state decides whether the burn
                    // send button replaces the normal one.
                    ImageButton imgBtn = findViewById(getResources().getIdentifier(zfT, "id", getPackageName()));
                    if (!imgBtn.isSelected()) {
                        btnSend.setVisibility(View.VISIBLE);
                        if (btnSendBurn != null) btnSendBurn.setVisibility(View.GONE);
                    } else {
                        btnSend.setVisibility(View.GONE);
                        if (btnSendBurn != null) btnSendBurn.setVisibility(View.VISIBLE);
                    }
                    imgClose.setVisibility(View.GONE);
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT)
                        reminderDownContainer.setVisibility(View.VISIBLE);

                }
            }
        }

        if (!contact.isFriend()) {
            if(isSecretBase){
                panelAdd.setVisibility(View.GONE);
            }else {
                panelAdd.setVisibility(View.VISIBLE);
            }
        }
        if (!contact.isFriend() && contact.getBlock()) {
            btnBlock.setVisibility(View.GONE);
            blankSpaceAdd.setVisibility(View.GONE);
        }
        createPinMessage(chatRoom.getId(), this, false);
        setBlockView();
        // Post cards are set up only for contacts that are neither blocked nor bot accounts. The
        // post hint is shown once and then recorded in preferences so it does not appear again.
        if(!contact.getBlock() && !contact.isBotAccount()) {
            mPostCardRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            mPostCardRecyclerView.setLayoutManager(layoutManager);
            mPostCardRecyclerView.setItemAnimator(mItemAnimator);
            if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                FunctionViewUtil.getInstance().showPostHint(this);
                PreferenceUtil.getInstance().setHasHintPost(true);
            }
            getPostCardData();
        }
        else{
            if(mPostCardFrame != null)
                mPostCardFrame.setVisibility(View.GONE);
        }

        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());

        updateChatWallpaper(true);
    }

    private void imageMapClick(int x, int y, JSONObject imageMapData) {
        if (imageMapData == null)
            return;

        String actionType = "";
        try {

            JSONObject baseSize = imageMapData.getJSONObject("baseSize");
            int width = baseSize.getInt("width");

            //trace the real x and y on screen
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            //Calculate the scaling from screen size and width.
            float scaling = (float) dm.widthPixels / (float) width;

            final int baseX = Math.round(x / scaling);
            final int baseY = Math.round(y / scaling);

            JSONArray actions = imageMapData.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {

                JSONObject action = actions.getJSONObject(i);
                JSONObject area = action.getJSONObject("area");
                int areaX = area.getInt("x");
                int areaY = area.getInt("y");
                int areaWidth = area.getInt("width");
                int areaHeight = area.getInt("height");
                // Only the first action whose area contains the tap runs, because the method
                // returns right after handling it. Overlapping areas are therefore resolved by
                // their order in the array.
                if (isInArea(baseX, baseY, areaX, areaY, areaWidth, areaHeight)) {

                    // Action types other than uri, postback and open_text_input are passed on with
                    // an empty value.
                    String value = "";
                    actionType = action.getString("type");
                    String label = action.getString("label");

                    if (actionType.equals("uri")) {
                        value = action.getString("uri");
                    } else if (actionType.equals("postback") || actionType.equals("open_text_input")) {
                        value = action.getString("data");
                    }

                    onReplyClick(actionType, value, label);

                    //從每個細部的項目可以抓出應該執行的動作，以及給的值
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }

    }

    private void handleMemberBubbleColor() {
        // A negative bubble color counts as unset and is not stored in the shared map.
        if (contact != null && contact.getTextBubbleColor() >= 0) {
            GlobalData.getInstance(account).getMemberBubbleColorHashMap().put(contact.getAccountName(), contact.getTextBubbleColor());
        }
    }

    private void initChatWebSite() {
        websiteUrl = contact.getWebsite();
        slideImgBtn = findViewById(R.id.slideImgBtn);
        if (slideImgBtn != null) slideImgBtn.setOnTouchListener(onTouchListener);
        chatWebViewLayout = findViewById(R.id.chatWebViewLayout);
        if (chatWebViewLayout != null) {
            // The web view layout is raised above the chat views that share its parent.
            chatWebViewLayout.bringToFront();
            chatWebViewFrame = findViewById(R.id.chatWebViewFrame);
            webViewLayout = findViewById(R.id.webViewLayout);
            WebSettings webSettings = webViewLayout.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webViewLayout.setWebChromeClient(new WebChromeClient());
            // With a WebViewClient set, links open inside this WebView rather than in an external
            // browser.
            webViewLayout.setWebViewClient(new WebViewClient());
            webViewLayout.loadUrl(websiteUrl);
        }
    }

    private void refreshChatWebsite() {
        // chatWebViewFrame is assigned only when chatWebViewLayout was found, so this check also
        // guards the frame.
        if (slideImgBtn == null || chatWebViewLayout == null)
            return;
        websiteUrl = contact.getWebsite();
        boolean isShowWebsite = contact.isShowWebsite();
        int defaultHeight = contact.getWebsiteDefaultHeight();
        if (isShowWebsite && !websiteUrl.isEmpty()) {
            mHandler.postDelayed(() -> {
                chatWebViewLayout.setVisibility(View.VISIBLE);
                // A stored default height of 0 produces a 1 px frame instead of a zero-height one.
                // The change is posted after 100 ms, so mHandler must already exist.
                chatWebViewFrame.getLayoutParams().height = defaultHeight == 0 ? 1 : defaultHeight;
                chatWebViewFrame.requestLayout();
            }, 100);
        } else {
            chatWebViewLayout.setVisibility(View.GONE);
        }
    }

    private void initSearchFunction() {
        // Search views are looked up only for rooms that are neither bot nor broadcast. In those
        // other rooms every search field stays null.
        if (!isBotChatRoom && !isBroadcastRoom) {
            searchResult = findViewById(R.id.search_result);
            searchView = findViewById(R.id.action_search);
            searchView.setQueryHint(getString(R.string.btn_search));
            searchNumber = findViewById(R.id.search_number);
            searchTotal = findViewById(R.id.search_total);
            searchYear = findViewById(R.id.search_year);
            searchMonth = findViewById(R.id.search_month);

            btnSearchUp = findViewById(R.id.btnSearchUp);
            btnSearchDown = findViewById(R.id.btnSearchDown);
            btnSearchByDate = findViewById(R.id.btnSearchByDate);

            mCalendarView = findViewById(R.id.calendarView);
            if (mCalendarView != null) {
                mCalendarView.setOnCalendarSelectListener(this);
                mCalendarView.setOnMonthChangeListener(this);
            }


            if (btnSearchUp != null) btnSearchUp.setOnClickListener(this);
            if (btnSearchDown != null) btnSearchDown.setOnClickListener(this);
            if (btnSearchByDate != null) btnSearchByDate.setOnClickListener(this);


            EditText editText = searchView.findViewById(R.id.search_src_text);
            editText.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
            editText.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Gaining focus resets the result navigation and hides the calendar, so a new text
            // search always starts from the result list.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {

                    searchResultFrame.setVisibility(View.VISIBLE);
                    searchView.setIconified(false);
                    searchNumber.setVisibility(View.GONE);
                    searchTotal.setVisibility(View.GONE);
                    btnSearchUp.setVisibility(View.GONE);
                    btnSearchDown.setVisibility(View.GONE);
                    mCalendarView.setVisibility(View.GONE);
                    btnSearchByDate.setImageResource(R.drawable.ic_base_calander);

                    searchYear.setVisibility(View.GONE);
                    searchMonth.setVisibility(View.GONE);
                } else {
                    searchResultFrame.setVisibility(View.GONE);
                }
            });


            ImageView searchButton = searchView.findViewById(R.id.search_button);
            searchButton.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
            ImageView cancelButton = searchView.findViewById(R.id.search_close_btn);
            cancelButton.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));


            if (searchResult != null) {
                searchResult.setLayoutManager(new LinearLayoutManager(this));
                searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this);
                searchResult.setAdapter(searchAdapter);
            }

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        doQueryTextChange(query);
                        // Returning false leaves the SearchView's default submit handling in
                        // place. Submit and text change both go through the same query path.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        doQueryTextChange(newText);
                        return false;
                    }
                });

                // Returning false lets the SearchView still clear its text and iconify itself
                // after this reset. The cancel button below repeats the same reset.
                searchView.setOnCloseListener(() -> {

                    searchView.setQueryHint(getString(R.string.btn_search));
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    showMenu(MenuState.Normal);
                    chatFrame.setVisibility(View.VISIBLE);
                    frameSearchFunction.setVisibility(View.GONE);
                    setQuickChatUI(false);
                    return false;
                });
            }
            TextView searchCancel = findViewById(R.id.search_cancel);
            if (searchCancel != null) {
                searchCancel.setOnClickListener(v -> {
                    searchView.setQueryHint(getString(R.string.btn_search));
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    showMenu(MenuState.Normal);
                    chatFrame.setVisibility(View.VISIBLE);
                    frameSearchFunction.setVisibility(View.GONE);
                    setQuickChatUI(false);
                });
            }
        }
    }

    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getMessageByChatRoomIdForCalendar(chatRoom.getId());
        if (searchMessagesForCalendar.size() == 0) {
            // With no messages, the selectable range shrinks to today alone. Today also has no
            // scheme, so the interceptor blocks every day.
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, Calendar> map = new HashMap<>();

            // Several messages can fall on the same day and share a key here, so the later message
            // in list order overwrites the earlier one. The dot for that day then opens that later
            // message.
            for (ChatMessage message : searchMessagesForCalendar) {
                String[] date = message.getDate().split("-");
                Calendar calendar = getSchemeCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), 0xFF40DB25, String.valueOf(message.getId()));
                map.put(calendar.toString(), calendar);
            }
            // The range runs from the first element's date to the last element's date, so the
            // query must return messages in ascending date order. Each date must split into
            // numeric year-month-day parts, or parseInt throws.
            String[] firstDate = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] secondDate = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");

            mCalendarView.setRange(Integer.parseInt(firstDate[0]), Integer.parseInt(firstDate[1]), Integer.parseInt(firstDate[2]), Integer.parseInt(secondDate[0]), Integer.parseInt(secondDate[1]), Integer.parseInt(secondDate[2]));
            mCalendarView.setSchemeDate(map);
            // The intercept listener is detached while the view scrolls and clears its selection,
            // and attached again afterwards. This way those calls run without the per-day scheme
            // check.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(secondDate[0]), Integer.parseInt(secondDate[1]), Integer.parseInt(secondDate[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(secondDate[0]);
            // The month from the date is one-based, but getMonthForInt takes a zero-based index. A
            // month field of 7 therefore becomes index 6.
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(secondDate[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }

    }

    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        // The scheme text carries the message id, which onCalendarSelect parses back into a long.
        calendar.setScheme(text);
        return calendar;
    }

    private void doQueryTextChange(String query) {
        // An empty query only hides the list and resets queryStr. The previous searchMessages and
        // adapter data are kept.
        if (TextUtils.isEmpty(query)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = query;
            searchMessages = dbManager.getSearchMessageByChatRoomId(query, chatRoom.getId());
            searchAdapter.setDataAndRefresh(query, searchMessages);
        }
    }

    private void highlightSearchResultMessage(int currentPosition) {
        mCurrentSearchPosition = currentPosition;
        searchNumber.setText(String.valueOf(currentPosition + 1));
        // The total is the number of search results, and the displayed number is one-based, so
        // position 0 shows as 1.
        searchTotal.setText("/" + searchAdapter.getItemCount());
        scrollToMsgId = searchAdapter.getItemId(currentPosition);

        // Up is dimmed at the last position and down at position 0, marking the ends of the result
        // list.
        if (mCurrentSearchPosition == searchAdapter.getItemCount() - 1) {
            btnSearchUp.setAlpha(0.3f);
        } else {
            btnSearchUp.setAlpha(1f);
        }
        if (mCurrentSearchPosition == 0) {
            btnSearchDown.setAlpha(0.3f);
        } else {
            btnSearchDown.setAlpha(1f);
        }

        scrollToSearchMessage(scrollToMsgId);
    }

    private void showSearchLayout() {
        // Clearing the target id means a stale hit from an earlier search is not scrolled to.
        scrollToMsgId = -1;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        // Days without a scheme have no message, so they cannot be selected.
        if (!calendar.hasScheme()) return true;
        return false;
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        if (isClick && !StringUtil.isBlank(calendar.getScheme())) {
            // The scheme text is the message id in decimal form, as set in refreshSearchCalendar.
            scrollToSearchMessage(Long.parseLong(calendar.getScheme()));
        }
    }

    @Override
    public void onMonthChange(int year, int month) {
        searchYear.setText(String.valueOf(year));
        searchMonth.setText(Tools.getMonthForInt(month - 1, Locale.ENGLISH));
    }

    //拉取活動列表
    private void getPostCardData() {
        final long accountId = PreferenceUtil.getInstance().getAccountId(account);
        final String roomId = getRoomIdByUserId(accountId, contact.getUserId());
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject responseObj = (JSONObject) response;
                try {
                    int status = responseObj.getInt("status");
                    long serverTime = responseObj.getLong("servertime");
                    // Only a status of 1 is cached and shown. Any other status shows an error
                    // toast and leaves the current cards as they are.
                    if (status == 1) {
                        // The raw response is stored with the server time. The failure path below
                        // can then rebuild the cards from the last good response.
                        dbManager.insertOrReplacePostCache(roomId, response.toString(), serverTime);
                        ArrayList<PostBean> dataList = mPostDataModel.transferPostData(responseObj);
                        // Card and adapter updates are posted to the UI thread, not done in the
                        // response callback.
                        runOnUiThread(() -> refreshPostCard(dataList));
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Get room note list fail json error :" + responseObj.toString());
                    // -2 is the status passed when the response has no status or servertime, or
                    // cannot be parsed.
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                Log.d(TAG, "Get room note list error, read data from cache :" + ex.getMessage());
                // On a request failure, the cards come from the cached response for this room.
                // With no cache, nothing is refreshed.
                String cacheData = dbManager.getPostCacheData(roomId);
                if (cacheData != null) {
                    JSONObject retObj = null;
                    try {
                        retObj = new JSONObject(cacheData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayList<PostBean> dataList = mPostDataModel.transferPostData(retObj);
                    runOnUiThread(() -> refreshPostCard(dataList));
                }
            }
        };
        AccountManager.getInstance().getRoomNoteList(responseListener, accountId,
                PreferenceUtil.getInstance().getToken(account), roomId, false, -1L);
    }

    //刷新活動列表的已讀時間
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        if(mPostCardAdapter != null) {
            mPostCardAdapter.setDataList(mPostData);
        }
    }

    //更新活動卡片
    private void refreshPostCard(ArrayList<PostBean> dataList) {
        // Both flags are cleared before they are recomputed. If mPostCardRecyclerView is null,
        // they stay false and the post menu is not opened.
        this.mPostData = dataList;
        mHasNewPost = false;
        mShowNewPost = false;
        if(mPostCardRecyclerView != null) {
            // The adapter is created on the first load. Later loads reuse it and only reapply read
            // times to the new list.
            if(mPostCardAdapter == null) {
                mPostCardAdapter = new PostCardAdapter(this, mPostData, account, this, false);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);
            } else {
                refreshPostReadTime();
            }
            for (PostBean postBean : mPostData) {
                // 604800000 ms is 7 days. A post whose last change is older than that never counts
                // as new, even if it is still unread. For example, a post changed 8 days ago gives
                // 691200000 > 604800000, so it is overdue.
                boolean isOverdue = SyncTimeUtil.getTime() - postBean.getModifyTime() > 604800000L;
                if (postBean.getModifyTime() > postBean.getReadTime() && !postBean.isOwnerAccount() && !isOverdue) {
                    mHasNewPost = true;
                    // 259200000 ms is 3 days. An unread post changed within the last 3 days also
                    // opens the post menu. The loop stops at the first such post. Older unread
                    // posts only set mHasNewPost and the loop keeps scanning.
                    if ((postBean.getModifyTime() + 259200000L) > SyncTimeUtil.getTime()) {//超過3天不提醒
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }

        setPostImage();
        if(mShowNewPost) {
            showMenu(MenuState.PostMenu);
        }
    }

    /**
     * Returns 1 for no-disturb, 2 for muted and 0 for neither. No-disturb is checked first, so a
     * contact with both gets 1.
     */
    private int getNoDisturbIconType(Contact contact) {
        boolean isMute = Tools.isMute(contact);//是否為靜音
        if (NotifyUtil.checkTargetNoDisturb(contact.getAccountName(), account)) {
            return 1;
        } else if (isMute) {
            return 2;
        } else {
            return 0;
        }
    }

    public Contact getContact() {
        return contact;
    }

    //回到語/視訊通話畫面
    private void goRtcCall() {
        try {
            Intent intent = new Intent(this, RtcCallActivity.class);
            // REORDER_TO_FRONT brings the running call screen forward instead of stacking a new
            // one. It is started only when a call instance exists.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (RtcCallActivity.getInstance() != null) {
                RtcCallActivity.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.muteLayout: {
                onClickTxtMute();
                break;
            }
            case R.id.favoriteLayout: {
                onClickTxtAddFav();
                break;
            }
            case R.id.blockLayout: {
                if (contact.getBlock()) {
                    blockContact(false);
                } else {
                    blockContact(true);
                }
                break;
            }
            case R.id.chatGalleryLayout: {
                showMenu(MenuState.Normal);
                goChatGalleryActivity();
                break;
            }
            case R.id.deleteLayout: {
                clearAllChatMessage();
                break;
            }
            case R.id.btnRtcCall: {
                if (isRtcCalling()) {
                    goRtcCall();
                } else {
                    // Tapping again while the call menu is open closes it.
                    if(currentState == MenuState.CallMenu) {
                        showMenu(MenuState.Normal);
                    } else {
                        showMenu(MenuState.CallMenu);
                    }
                }
                break;
            }
            case R.id.settingLayout: {
                showMenu(MenuState.Normal);
                goChatroomSettingActivity();
                break;
            }
            case R.id.btn_scroll_to_bottom: {
                adapter.highLightTargetMessage(false, 0);
                // A full reload is needed only when the list was loaded from an older point and
                // there are unread or missing newest messages. Otherwise it just jumps to the last
                // row.
                if ((unreadCount != 0 || !isAddNewestMessage) && isLoadDataNotFromNewest) {
                    refresh();
                } else {
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(adapter.getCount() - 1);
                }

                textNewMessageCount.setVisibility(View.GONE);
                // After returning to the bottom, the list again counts as loaded from the newest
                // message.
                isLoadDataNotFromNewest = false;
                break;
            }
            case R.id.btnMoreFunction: {//多選圖片轉傳/多選刪除
                if (adapter.getSelectedMessage().size() > 0) {
                    if (currentState == MenuState.ForwardMenu) {
                        // At most 100 selected messages can be forwarded at once. Above that, only
                        // a notice is shown.
                        if(adapter.getSelectedMessage().size() > 100) {
                            showForwardLimitDialog();
                        } else {
                            goForwardActivity(adapter.getSelectedMessage());
                        }
                    } else {
                        showDeleteSelectionDialog(adapter.getSelectedMessage());
                    }
                }
                break;
            }
            //點擊語音/視訊通話
            case R.id.videoCallImgBtn:
            case R.id.videoCallLayout:
            case R.id.audioCallLayout:
            case R.id.audioCallImgBtn: {
                showMenu(MenuState.Normal);
                // Calls need a friend. Non-friends get a prompt whose text depends on whether
                // video or audio was tapped.
                if (!contact.isFriend()) {
                    if (v.getId() == R.id.videoCallLayout || v.getId() == R.id.videoCallImgBtn) {
                        showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                    } else {
                        showAddFriendFirstDialog(getString(R.string.add_friend_first_audio));
                    }
                } else {
                    if (v.getId() == R.id.videoCallLayout || v.getId() == R.id.videoCallImgBtn) {
                        freeCallAction(contact, true);
                    } else {
                        freeCallAction(contact, false);
                    }

                }
                break;
            }
            case R.id.frameIllegalAlert: {
                FunctionViewUtil.getInstance().showIllegalAlert(this, false, null);
                break;
            }
            case R.id.botMenuBtn: {
                showMenu(MenuState.Normal);
                showSoftKeyboard(false);
                initBotMenu();
                break;
            }
            case R.id.btnMenu1: {
                postBack(0);
                break;
            }
            case R.id.btnMenu2: {
                postBack(1);
                break;
            }
            case R.id.btnMenu3: {
                postBack(2);
                break;
            }
            case R.id.btnChat: {
                inputTextFrame.setVisibility(View.VISIBLE);
                botMenuFrame.setVisibility(View.GONE);
                Tools.safetySetVisibility(featureBarLayout, View.VISIBLE);
                showImageMap(true);
                break;
            }
            case R.id.btnBlock: {
                blockContact(true);
                break;
            }
            case R.id.btnUnBlock: {
                // Unblocking needs a contact. Without one, the click is ignored.
                if (contact == null)
                    return;
                blockContact(false);
                break;
            }
            case R.id.btnAdd: {
                doAddFriend();
                break;
            }
            case R.id.cardViewPost: {
                int position = mPostCardRecyclerView.getChildLayoutPosition(v);
                // Position 0, or an item of view type -2, is the create-post card.
                if (position == 0 || mPostCardAdapter.getItemViewType(position) == -2) {
                    createPostAction();
                } else {
                    // While the new-feature prompt has not been seen, position 1 is the prompt
                    // card. It opens the detail page with note id 0.
                    if(!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() && position == 1) {
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0L, true);
                    } else if(mPostCardAdapter.isShowMoreItem() && position == mPostCardAdapter.getItemCount() - 1) {
                        Intent intent = new Intent(this, PostListActivity.class);
                        long accountId = PreferenceUtil.getInstance().getAccountId(account);
                        final String roomId = getRoomIdByUserId(accountId, contact.getUserId());
                        String postTarget = contact.getAccountName();
                        intent.putExtra("EXTRA_ROOM_ID", roomId);
                        intent.putExtra("EXTRA_POST_TARGET", postTarget);
                        goActivityForResult(intent, 43);
                    } else {
                        // getOffset() removes the leading non-post cards. For example, with an
                        // offset of 2, position 3 maps to mPostData index 1. Out-of-range
                        // positions fall back to the prompt detail page.
                        int realPosition = position - mPostCardAdapter.getOffset();
                        if(realPosition >= 0 && realPosition < mPostData.size()) {
                            PostBean postBean = mPostData.get(realPosition);
                            GlobalData.getInstance(account).putPostBean(postBean);
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(postBean.getNoteId(), false);
                        } else {
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(0L, true);
                        }
                    }
                }
                break;
            }
            case R.id.btnPostDisplay: {
                showMenu(currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu);
                break;
            }
            case R.id.addMemberLayout: {
                showMenu(MenuState.Normal);
                goCreateGroupActivity();
                break;
            }
            case R.id.btnSearchByDate: {
                // Tapping again hides the calendar. Opening it clears the text query and hides the
                // result stepping controls, so only one search mode is visible.
                if(mCalendarView.getVisibility() == View.VISIBLE) {
                    mCalendarView.setVisibility(View.GONE);
                    searchView.requestFocusFromTouch();
                } else {
                    refreshSearchCalendar();
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    mCalendarView.setVisibility(View.VISIBLE);
                    btnSearchByDate.setImageResource(R.drawable.ic_close);
                    searchYear.setVisibility(View.VISIBLE);
                    searchMonth.setVisibility(View.VISIBLE);
                    btnSearchUp.setVisibility(View.GONE);
                    btnSearchDown.setVisibility(View.GONE);
                    searchNumber.setVisibility(View.GONE);
                    searchTotal.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.btnSearchDown: {
                // Down moves to the previous index and Up to the next one. The index stays within
                // 0 to searchAdapter.getItemCount() - 1.
                if(mCurrentSearchPosition - 1 >= 0 ) {
                    highlightSearchResultMessage(mCurrentSearchPosition - 1);
                }
                break;
            }
            case R.id.btnSearchUp: {
                if(mCurrentSearchPosition + 1 < searchAdapter.getItemCount()) {
                    highlightSearchResultMessage(mCurrentSearchPosition + 1);
                }
                break;
            }
            case R.id.mainFrame: {
                // The position is read before the delay. The highlight then runs 100 ms later,
                // after focus is cleared and the stepping controls are shown.
                int position = searchResult.getChildAdapterPosition(v);
                searchView.clearFocus();
                btnSearchUp.setVisibility(View.VISIBLE);
                btnSearchDown.setVisibility(View.VISIBLE);
                searchNumber.setVisibility(View.VISIBLE);
                searchTotal.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> highlightSearchResultMessage(position),100);
                break;
            }
            case R.id.unreadInfo: {
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                break;
            }
            case R.id.searchLayout: {
                showSearchLayout();
                break;
            }
        }
    }

    private void goChatGalleryActivity() {
        String accountName = contact.getAccountName();
        dbManager.getChatRoomIdByAccountName(accountName);
        Intent intent = new Intent(this, ChatGalleryActivity.class);
        intent.putExtra("PARAM_CONTACT", contact);
        intent.putExtra("PARAM_TEXT_TITLE", textTitle.getText().toString());
        startActivityForResult(intent, 53);
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_file)), 38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    private void clearAllChatMessage() {
        String content = getString(R.string.clear_chats_dialog_alert,
                contact.getNameForDisplay());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.btn_delete)
                .setMessage(content)
                .setPositiveButton(R.string.btn_delete, (d, w) -> deleteChat(chatRoom)).setNegativeButton(
                        R.string.btn_cancel, null).show();
    }

    public void deleteChat(ChatRoom room) {
        ArrayList<ChatRoom> roomList = new ArrayList<>();
        roomList.add(room);
        // Local messages are deleted first, whether or not a sync is sent.
        dbManager.deleteChatRoomMessage(roomList);
        if (Tools.getSyncDelete(account) && room.getAccountName() != null && !room.getAccountName().trim().isEmpty()) {
            ArrayList<String> deleteTargetList = new ArrayList<>();
            // Sync delete targets use the "p-" prefix with the account name. They are sent only
            // when sync delete is on and the name is not blank.
            deleteTargetList.add("p-" + room.getAccountName());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteTargetList, SyncTimeUtil.getTime());
        }
        refresh();
    }

    private void postBack(int index) {
        // The wallpaper is updated before any menu action is dispatched.
        updateChatWallpaper(true);
        // An index past the end of the menu array is ignored.
        if (botMenuArray.length() > index) {
            JSONObject json;
            try {
                json = botMenuArray.getJSONObject(index);
                String actionMsgType = json.getString("type");
                String actionLabel = json.getString("label");
                String actionStr = "";
                // Types not listed here are passed on with an empty action string. A missing field
                // goes to Crashlytics and nothing is sent.
                if (actionMsgType.equals("uri")) {
                    actionStr = json.getString("uri");
                } else if (actionMsgType.equals("postback") || actionMsgType.equals("open_text_input")
                        || actionMsgType.equals("share_content")) {
                    actionStr = json.getString("data");
                } else if (actionMsgType.equals("open_web")) {
                    // open_web is passed on as menu_open_web. This keeps it apart from other
                    // open_web replies.
                    actionMsgType = "menu_open_web";
                    actionStr = json.getString("data");
                } else if (actionMsgType.equals("menu_open_imagemap")) {
                    actionStr = json.getString("data");
                }
                onReplyClick(actionMsgType, actionStr, actionLabel);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void initBotMenu() {
        quickChatGoneMode();
        // If the menu has not arrived yet, showBotMenu marks the menu as still pending. The input
        // area is left unchanged.
        if (botMenuArray == null) {
            showBotMenu = true;
            hideProgressDialog();
            return;
        } else {
            showBotMenu = false;
        }

        // There are only three menu buttons. Entries past the third are never shown, and buttons
        // without an entry are hidden.
        for (int i = 0; i < 3; i++) {
            Button menuBtn = null;
            FrameLayout btnFrame = null;
            switch (i) {
                case 0:
                    menuBtn = btnMenu1;
                    btnFrame = btnMenuFrame1;
                    break;
                case 1:
                    menuBtn = btnMenu2;
                    btnFrame = btnMenuFrame2;
                    break;
                case 2:
                    menuBtn = btnMenu3;
                    btnFrame = btnMenuFrame3;
                    break;
            }
            if (botMenuArray.length() > i) {
                btnFrame.setVisibility(View.VISIBLE);
                try {
                    JSONObject json = botMenuArray.getJSONObject(i);
                    // If an entry has no label, its button keeps its previous text.
                    menuBtn.setText(json.getString("label"));
                } catch (Exception exc) {
                }
            } else {
                btnFrame.setVisibility(View.GONE);
            }
        }
        // Showing the menu hides the text input and the feature bar. btnChat reverses this.
        inputTextFrame.setVisibility(View.GONE);
        botMenuFrame.setVisibility(View.VISIBLE);
        Tools.safetySetVisibility(featureBarLayout, View.GONE);

        hideProgressDialog();
    }

    private void switchBurnToDelete() {
        // The new state is written to the database, then to this contact, then to the shared
        // contact cache. This keeps all three in step.
        boolean nextState = !contact.getBurn_msg_switch();
        dbManager.setBurnMsgSwitch(nextState, contact.getId());
        contact.setBurn_msg_switch(nextState);

        // 若關閉燒隱功能，應把刪除時間歸零，更新資料
        if (!nextState) {
            contact.setRead_to_delete_millisecond(0);
            dbManager.updateContactReadToDeleteMillescond(contact.getId(), 0);
        }
        GlobalData.getInstance(account).addContact(contact);
    }

    private void goBurnSettingActivity() {
        Intent intent = new Intent(this, BurnMsgSettingActivity.class);
        // The room is identified by "c" plus the contact's account name. goChatroomSettingActivity
        // uses the same form.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        goActivityForResult(intent, 24);
    }

    @Override
    protected void goToScheduleDetailPage() {
        Intent intent = new Intent(this, ScheduleMessageDetailActivity.class);
        intent.putExtra("PARAM_CHATROOM_ID", chatRoom.getId());
        intent.putExtra("PARAM_IS_GROUP", false);
        goActivityForResult(intent, 76);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        // The prefix is matched case-insensitively.
        if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
            intent.putExtra("PARAM_SECRET_BASE", true);
        }
        goActivityForResult(intent, 21);
    }

    private void showDeleteSelectionDialog(final ArrayList<ChatMessage> targetChatMessageList) {
        String title = getString(R.string.delete_selection_title);
        // There are two base items: delete for me and cancel. Delete for everyone is added as a
        // middle item only outside a secret base, and only when the selection allows it.
        int size = 2;
        if (!isSecretBase && enableDeleteForEveryone(targetChatMessageList))
            size++;
        CharSequence[] items = new CharSequence[size];
        for (int i = 0; i < items.length; i++) {
            // Index 0 is delete for me and the last index is cancel. With three items, index 1 is
            // delete for everyone. The count-based strings are used for more than one message.
            items[i] = i == 0 ? (targetChatMessageList.size() <= 1 ? getString(R.string.text_delete_for_me_1) :
                    getString(R.string.text_delete_for_me_2, targetChatMessageList.size())) : (i == (items.length - 1) ?
                    getString(R.string.btn_cancel) :
                    (targetChatMessageList.size() <= 1 ? getString(R.string.text_delete_for_everyone_1) :
                            getString(R.string.text_delete_for_everyone_2, targetChatMessageList.size())));
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setItems(items, (d, w) -> {
                    if (w == 0) {
                        doDeleteMessage(targetChatMessageList, false);
                    } else if (w == 1 && items.length > 2) {
                        doDeleteMessage(targetChatMessageList, true);
                    }
                })
                .create();
        dialog.show();
    }

    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> targetChatMessageList) {
        return Tools.enableDeleteForEveryone(targetChatMessageList, account);
    }

    private void showForwardLimitDialog() {
        new AlertDialog.Builder(this).setTitle("")
                .setMessage(getString(R.string.forward_limit))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void doDeleteMessage(ArrayList<ChatMessage> msgs, boolean isForEveryone) {
        if (isForEveryone) {
            // "For everyone" publishes a delete to the peer; "for me" only reaches the server when
            // the account's sync-delete setting is on.
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10, account);
            publishDeleteMessage(msgs);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);
            boolean sync_delete = Tools.getSyncDelete(account);
            if(sync_delete) {
                syncDeletedMessages(msgs);
            }
        }

        // Delete locally first, then reload the newest 25 messages so the room's last-message
        // pointer comes from what is left.
        dbManager.deleteMessage(msgs);
        ArrayList<ChatMessage> array = new ArrayList<>();
        dbManager.getMessages(contact, 0, 25, array);
        updateDisplayCount(array.size(), false, true);
        if (array.size() > 0) {
            // The last element of the reloaded page becomes the room's last message; an empty room
            // gets -1 for both id and server time.
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), array.get(array.size() - 1).getId(), array.get(array.size() - 1).getServerTime());
        } else {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
        }
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();
    }

    private void syncDeletedMessages(ArrayList<ChatMessage> msgs) {
        try {
            JSONArray globalIdArray = new JSONArray();
                for (ChatMessage chatMessage:msgs) {
                    // Only messages with a server global id (greater than 0) can be synced; purely
                    // local messages are skipped here but still deleted locally by the caller.
                    if (chatMessage.getGlobalId() > 0) {
                        globalIdArray.put(chatMessage.getGlobalId());
                        dbManager.saveDeletedMessage(chatMessage.getGlobalId(), SyncTimeUtil.getTime(), 1);
                    }
                }
                // Nothing syncable: return before an unfinished task is stored or a request is
                // sent.
                if (globalIdArray.length() == 0) {
                    return;
                }
                JSONObject requestBody = new JSONObject();
                requestBody.put("globalId", globalIdArray);
                JSONObject deleteMessages = new JSONObject();
                // Chatroom name as the server knows it: secret bases get "sb-", private chats "p-"
                String contactName = "";
                // The prefix test ignores case, but the cut keeps the original casing.
                // "#secretbase_" is 12 characters, so "#SecretBase_abc" becomes "sb-abc".
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                    contactName = "sb-" + contact.getAccountName().substring(12);
                }else{
                    contactName = "p-" + contact.getAccountName();
                }
                deleteMessages.put("chatroomName",contactName);
                deleteMessages.put("requestBody",requestBody);
                // The request is saved as unfinished task type 72 before it is sent. If the
                // request fails or returns any status other than 1, the task stays in the
                // database.
                long jobId = dbManager.saveUnfinishedTask(72L, deleteMessages.toString());
                setDeletedMessages(jobId,contactName,requestBody);
        } catch (Exception ex) {
            Log.i(TAG,ex.getMessage());
        }
    }

    private void setDeletedMessages(long jobId,String contactName,JSONObject requestBody){

        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    // Only status 1 clears the stored task; a non-JSONObject response or a missing
                    // status is swallowed and leaves it in place.
                    if(((JSONObject) object).getInt("status") == 1){
                        dbManager.removeUnfinishedTask(jobId);
                    }
                } catch (Exception ignored) {
                }
            }
            @Override
            public void onRequestFail(Exception ex) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contactName,requestBody);
    }

    private void publishDeleteMessage(ArrayList<ChatMessage> msgs) {
        JsonArray json = MqttMessageUtil.getDeleteMessageJsonString(account, msgs);
        // Delete notices go out through the normal send path with message type 70.
        sendMessagePresenter.sendMessage(contact, json.toString(), null, "", 70);
    }

    private void goForwardActivity(ArrayList<ChatMessage> messages) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", messages);
        intent.putExtras(bundle);
        intent.putExtra("PARAM_SHOW_SECRET_BASE", true);
        goActivityForResult(intent, 14);
    }

    private void showAddFriendFirstDialog(String contactName) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this, null, contactName, getString(R.string.btn_yes), getString(R.string.btn_no), (dialog1, i) -> doAddFriend(), null);
    }

    private void doAddFriend() {
        showProgressDialog();
        // Names starting with "@" are sent with type 0, all others with type 1.
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> DataManager.fromJson(new GsonBuilder().create(), object.toString(), ContactData.class))
                .subscribe(contactReturndata -> {
                    hideProgressDialog();
                    // Status 1 marks the contact as friend and new friend in memory, in the
                    // database and in GlobalData, then hides the add panel. Status 802 means the
                    // friend limit was hit.
                    if (contactReturndata.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        dbManager.updateFriend(contact.getAccountName(), true);
                        dbManager.updateNewFriend(contact.getAccountName(), true);
                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                        FunctionViewUtil.getInstance().hideDialog();
                        panelAdd.setVisibility(View.INVISIBLE);
                    } else if (contactReturndata.getStatus() == 802) {
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                    } else {
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    throwable.printStackTrace();
                });
    }

    private void takePhoto() {
        // No camera launch while an audio recording is running.
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        // Flag set before launching the external camera app, whose result comes back later.
        useOutsideApp = true;
        mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void recordVideo() {
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        // A video cannot be sent as scheduled, so any pending schedule is cleared first.
        setScheduling(false);
        useOutsideApp = true;
        mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this, view -> takePhotoAction(), view -> recordVideoAction());
    }

    private void goCreateGroupActivity() {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed after a 100 ms delay, and the web view frame shrinks to height 1
        // rather than 0.
        if (webviewDialogFragment != null && webviewDialogFragment.isAdded()) {
            mHandler.postDelayed(()->{
                isShowingWebViewDialog = false;
                webviewDialogFragment.dismiss();
                chatWebViewFrame.getLayoutParams().height = 1;
                chatWebViewFrame.requestLayout();
            }, 100);
        }else if (currentState == MenuState.GifMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if (currentState == MenuState.TopMenu || currentState == MenuState.CallMenu || currentState == MenuState.BottomMenu || currentState == MenuState.RecordMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if (currentState == MenuState.ForwardMenu || currentState == MenuState.DeleteMenu || currentState == MenuState.GifMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
            quickChatLayout.setVisibility(View.VISIBLE);
        } else {
            finishWithAnimate();
        }
    }

    private void saveInputText() {
        if (chatRoom != null) {
            // The stored input text is parsed as a JSON object and merged, so its other properties
            // survive; only "type" and "text" are overwritten. Stored text that is not a JSON
            // object throws here.
            if (!chatRoom.getInputText().isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonElement mJson = parser.parse(chatRoom.getInputText());
                JsonObject object = mJson.getAsJsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), 0);
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doUploadAudioFile(File file, String duration) {
        // A positive schedule time sends the clip as a scheduled message with a progress dialog;
        // otherwise it is sent at once.
        if (getScheduleTaskTime() > 0) {
            Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
            Tools.setMarketingMissionLog(7, account);
            Tools.setMarketingMissionLog(36, account);
            showProgressDialog();
            sendMessagePresenter.sendScheduleAudio(contact, file, recordUtil.getAudioDuration(), getScheduleTaskTime());
        } else {
            Log.writeEventLogToFireBase(Log.K_1v1_send_voice_msg, null, this);
            Tools.setMarketingMissionLog(36, account);
            sendMessagePresenter.sendAudioMessageExtra(contact, file, recordUtil.getAudioDuration(),duration);
        }
        // Schedule and unsent flag are reset after either path.
        setScheduling(false);
        hasUnsended = false;
    }

    @Override
    protected void doAutoPlayVoice() {
        // Never starts auto-play over a voice message that is already playing.
        if(!adapter.isMediaPlayerPlaying()){
            getVoiceMessageToPlay(null);
        }
    }

    public void getVoiceMessageToPlay(ChatMessage chatMessage){
        // Nothing happens when no voice message is queued.
        ArrayList<ChatMessage> voiceChatMessages = dbManager.getVoiceMessageToPlay(contact, 0,chatMessage);
        if (voiceChatMessages.size() > 0){
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                // The cue sound uses the voice-call stream. The first queued voice message starts
                // only after the cue completes.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    adapter.playVoice(voiceChatMessages.get(0));
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void refreshToBottom(){
        Log.d(TAG, "Default Chatroom refreshToBottom");
        // UI handler message codes: 5 scrolls to bottom, 0 refreshes, 2 refreshes without
        // scrolling.
        uiHandler.sendEmptyMessage(5);
    }

    private void refresh(){
        Log.d(TAG, "Default Chatroom refresh");
        uiHandler.sendEmptyMessage(0);
    }

    public void refreshNoScroll(){
        Log.d(TAG, "Default Chatroom refresh no scroll");
        uiHandler.sendEmptyMessage(2);
    }

    private boolean isRtcCalling() {
        // True for a call on this room in either direction; false when no call activity exists.
        boolean isCallingIn = RtcCallActivity.getInstance() != null && RtcCallActivity.getInstance().isChatRoomCallingIn(account, contact.getAccountName());
        boolean isCallingOut = RtcCallActivity.getInstance() != null && RtcCallActivity.getInstance().isChatRoomCallingOut(account, contact.getAccountName());
        return isCallingIn || isCallingOut;
    }

    @Override
    public void updateChatWallpaper(boolean forceUpdate) {
        String oldWallPaperName = GlobalData.getInstance(account).getWallpaperCacheMap().get(chatRoom.getId());
        // Show the cached wallpaper right away, then resolve the real one off the UI thread.
        applyWallpaperByName(oldWallPaperName, forceUpdate);
        Tools.globalQueue.postRunnable(() -> {
            // Bot accounts with a background key for the current dark-mode setting use a remote
            // image instead of the room wallpaper.
            if (contact != null && contact.isBotAccount() && (PreferenceUtil.getInstance().getEnableDarkMode() ? !contact.getDarkBgKey().isEmpty() : !contact.getBgKey().isEmpty())) {
                String imgUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + (PreferenceUtil.getInstance().getEnableDarkMode() ? contact.getDarkBgKey() : contact.getBgKey());
                AndroidUtilities.runOnUIThread(()-> Tools.displayImageFromUrlWithCache(this, mChatRoomBackgroundImg, imgUrl));
            } else {
                String roomWallpaper = dbManager.getChatRoomWallpaperNameById(chatRoom.getId());
                // With no room wallpaper, fall back to the account's default chat background.
                if (roomWallpaper == null || roomWallpaper.isEmpty()) {
                    roomWallpaper = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
                }
                GlobalData.getInstance(account).getWallpaperCacheMap().put(chatRoom.getId(), roomWallpaper);
                // Re-apply only when the resolved name differs from the cached one or an update is
                // forced.
                if (oldWallPaperName == null || !oldWallPaperName.equals(roomWallpaper) || forceUpdate) {
                    applyWallpaperByName(roomWallpaper, forceUpdate);
                }
            }
        });
    }

    private void applyWallpaperByName(String wallpaperName, boolean forceUpdate) {
        if (wallpaperName != null && !wallpaperName.isEmpty()) {
            // Any name containing "avatar_wallpaper" means a greyscale copy of the contact's
            // photo.
            if (wallpaperName.contains("avatar_wallpaper")) {
                applyTargetPhotoWallPaper();
            } else {
                applyCustomizeRoomWallpaper(wallpaperName);
            }
        } else {
            // View changes are posted to the UI thread because this can run on the background
            // queue.
            AndroidUtilities.runOnUIThread(()-> mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                AndroidUtilities.runOnUIThread(()-> mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00));
            } else {
                AndroidUtilities.runOnUIThread(()-> mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00));
            }
        }
    }

    private void applyTargetPhotoWallPaper() {
        String path = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        // No original photo: show the default wallpaper for the current mode.
        if (path.isEmpty()) {
            AndroidUtilities.runOnUIThread(()-> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER);
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                } else {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            });
        } else {
            String pathGrey = PictureUtil.getThumbPath(contact.getAccountName(), "grey", account);
            if (!pathGrey.isEmpty()) {
                AndroidUtilities.runOnUIThread(()-> {
                    File file = new File(pathGrey);
                    // A grey path whose file no longer exists leaves the current background
                    // unchanged.
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mChatRoomBackgroundImg.setImageBitmap(bitmap);
                    }
                });

            } else {
                // No grey thumbnail yet: make one from the original photo and cache it
                Bitmap originalJpg = BitmapFactory.decodeFile(path);
                Bitmap toGrayscale = PictureUtil.toGrayscale(originalJpg);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                toGrayscale.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                File directory = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), 0);
                File presentedDirectory = new File(directory, contact.getAccountName());
                File file = new File(presentedDirectory, "thumb_grey.png");
                try {
                    // A failed create or write is only logged; the greyscale bitmap is still shown
                    // below.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte bytes[] = byteArrayOutputStream.toByteArray();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setChatRoomBackgroundImg(toGrayscale);
            }
        }
    }

    private void setChatRoomBackgroundImg(Bitmap bitmap) {
        AndroidUtilities.runOnUIThread(()-> {
            mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mChatRoomBackgroundImg.setImageBitmap(bitmap);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebSocketManager.getInstance(account).removeMessageArriveListener(this);
        myUiHandler.stop();
        // Downloaders stop handling video and file messages while the room is not in front.
        videoDownloader.setIsHandlingMsgTypeVideo(false);
        fileDownloader.setIsHandlingMsgTypeFile(false);
        // The default website height is saved each time the room leaves the foreground.
        SecureCommDBManager.getInstance(account).updateDefaultWebsiteHeight(contact);
        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
        Tools.showAppIconBadge(this, account);
    }

    @Override
    protected void onDestroy() {
        SyncTimeUtil.getTime();
        if (contact != null) {
            // Input text is saved before super.onDestroy, while the view and room are still
            // available.
            saveInputText();
        }
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        ((ExecutorService) mSafeBoxExecutor).shutdown();
        // Clear the static reference only if it still points to this activity, so a newer room
        // instance is kept.
        if (instance != null && instance.equals(this)) {
            instance = null;
        }
    }

    @Override
    protected void onStop() {
        SyncTimeUtil.getTime();
        super.onStop();
        MqttClientManager.getInstance(account).removeMqttListener(this);
        adapter.stopMedia();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("");
        countDownHandler.stop();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        if (isLoadDataNotFromNewest) {
            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            mFirstVisibleMessagePosition = firstVisibleItem;
        }else{
            mFirstVisibleMessagePosition = firstVisibleItem;
            int lastVisibleIndex = firstVisibleItem + visibleItemCount;

            if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE) {
                btnScrollToBottom.setVisibility(View.GONE);
            } else {
                btnScrollToBottom.setVisibility(lastVisibleIndex < totalItemCount ? View.VISIBLE : View.GONE);
            }

            // When the last row is visible, the unread count and its badge are cleared.
            if (lastVisibleIndex == totalItemCount) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
            } else {
                fAtLastMessage = false;
            }

            // Extends only on user-driven scrolling, not on scroll events caused by setSelection.
            if (mScrollState == SCROLL_STATE_TOUCH_SCROLL || mScrollState == SCROLL_STATE_FLING) {
                extendMessageList();
            }

            handleDateText();
        }
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);
        if(firstVisibleItem == 0 && !isAddOldestMessage){
            loadOlderData();
        }else if(mFirstVisibleMessagePosition<=firstVisibleItem && (firstVisibleItem+visibleItemCount==totalItemCount) && !isAddNewestMessage && lastLoadMsgTime+1000<System.currentTimeMillis()){
            loadNewerData(true);
        }
    }

    private void loadOlderData() {
        ArrayList<ChatMessage> olderMessages = dbManager.getOlderMessagesByServerTime(chatRoom.getId(), ((ChatMessage) adapter.getItem(0)).getServerTime(), ((ChatMessage) adapter.getItem(0)).getTrTime(), 20);
        // Fewer than the 20 requested means the oldest message is reached, which stops further
        // loads from the top.
        isAddOldestMessage = olderMessages.size()<20;
        // Older rows go first so the list stays oldest to newest; the new list replaces
        // targetMessageList.
        olderMessages.addAll(targetMessageList);
        targetMessageList = olderMessages;
        // Computed before setChatMessage, so getCount still holds the old row count. With 20 older
        // rows added to 30 shown, the index is 50 - 30 + 1 = 21, which keeps the previously first
        // message near the top instead of jumping.
        int index = targetMessageList.size() - adapter.getCount() + 1;

        // set chat message to adapter
        adapter.setContact(contact);
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
        // Delayed by 100 ms so the selection lands after the adapter has applied the new list; an
        // immediate call could use the old rows.
        mHandler.postDelayed(() -> {messageList.setSelection(index);}, 100);
    }

    private void loadNewerData(boolean isNeedStayRefresh) {
        // An empty adapter has no last row to use as the anchor for the query.
        if(adapter.getCount()==0){
            return;
        }
        int size = dbManager.getNewerMessagesByServerTime(chatRoom.getId(),
                ((ChatMessage) adapter.getItem(adapter.getCount()-1)).getServerTime(), ((ChatMessage) adapter.getItem(adapter.getCount()-1)).getTrTime(), 20, targetMessageList);
        // A short page means the newest message is reached; failed messages are appended only
        // then, so they follow the newest ones.
        isAddNewestMessage = size<20;
        if(isAddNewestMessage){
            dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
        }
        // Adapter changes are posted to the UI thread.
        runOnUiThread(() -> {
         // set chat message to adapter
         adapter.setContact(contact);
         adapter.setChatMessage(targetMessageList, getSendRead(), -1, isNeedStayRefresh);
        });
    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleIndex = firstVisibleItem + visibleItemCount;
        if (lastVisibleIndex < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);
            if(unreadCount>0){
                textNewMessageCount.setVisibility(View.VISIBLE);
            }
        } else if (lastVisibleIndex == totalItemCount && isAddNewestMessage) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
            btnScrollToBottom.setVisibility(View.GONE);
        }
    }

    private void handleDateText() {
        // Away from the top the date banner shows the first visible row's time and restarts its
        // hide timer. At the top it is hidden, except the first time.
        if (mFirstVisibleMessagePosition != 0) {
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();
            ChatMessage message = (ChatMessage) adapter.getItem(mFirstVisibleMessagePosition);
            textDate.setText(MessageDateTimeConverter.getChatRoomDateTimeString(message.getTrTime()));
        }else if(mIsScrollToTopMessage){
            if(!isFirstHide) {
                dateFrame.setVisibility(View.INVISIBLE);
            }else{
                isFirstHide = false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.mScrollState = scrollState;

        if (mScrollState == SCROLL_STATE_TOUCH_SCROLL || mScrollState == SCROLL_STATE_FLING) {
            extendMessageList();
        }
    }

    private void extendMessageList() {
        // Runs only at the top row, while older messages may remain, and only in the mode that
        // loads from the newest message.
        if (mFirstVisibleMessagePosition == 0 && !mIsScrollToTopMessage && !isLoadDataNotFromNewest) {
            updateDisplayCount(0, true, false);

            ArrayList<ChatMessage> messages = new ArrayList<>();
            dbManager.getMessages(contact, 0, getDisplayCount(), messages);
            Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);
            // A result shorter than the requested count means there is nothing older, which ends
            // further extension.
            if (messages.size() < mDisplayCount) {
                mIsScrollToTopMessage = true;
            }

            updateDisplayCount(messages.size(), false, false);

            // Rows are only added above, so the new size minus the old count is the position of
            // the previously first row. For example, 40 loaded with 20 shown gives 20.
            int index = messages.size() - adapter.getCount();

            // set chat message to adapter
            adapter.setContact(contact);
            adapter.setChatMessage(messages, getSendRead(), -1, true);

            messageList.setSelection(index);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.d(TAG, "deliveryComplete()... token=" + token);
        // Drops the pending entry keyed by the MQTT message id once delivery is confirmed.
        sendMessage.remove(token.getMessageId());
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Log.d(TAG, "messageArrived()... topic=" + topic);
        // Gson
        Gson gson = new Gson();
        // json string
        String msg = null;
        int type = -1;

        // json object
        JsonObject object = null;

        String account_name = null;
        boolean isDbUpdate = false;
        boolean isSendByPartner = false;

        if (topic.equals("QuickChatListRefresh")) {
            setQuickChatItemList(false);
            return;
        }
        // An empty topic acts as a local refresh signal.
        if (topic.isEmpty()) {
            if (isAtLastMessage()) {
                refresh();
                setHeader();
            } else {
                Log.d(TAG, "messageArrived() no scroll 1");
                refreshNoScroll();
                setHeader();
            }
            return;
        }

        switch (MqttMessageUtil.handleTopic(topic)) {
            case MessageBox:
            case SecretBase:
                // message
                msg = new String(message.getPayload());

                switch (msg) {
                    case "refreshBotMenu":
                        // The second '/' segment of the topic is an account name.
                        topic = topic.split("/")[1];
                        if(contact.isBotAccount()&&contact.getAccountName().equals(topic)){
                            getBotMenu();
                        }
                        break;
                    case "read":
                        refreshNoScroll();
                        break;
                    case "":
                        if (isAtLastMessage()) {
                            refresh();
                        } else {
                            refreshNoScroll();
                        }
                        break;
                    case "refreshPost":
                        topic = topic.split("/")[1];
                        if(!contact.isBotAccount()&&contact.getAccountName().equals(topic)){
                            getPostCardData();
                        }
                        break;
                    default:
                        // json object
                        object = (JsonObject) (new JsonParser()).parse(msg);

                        // user_id
                        account_name = object.get("user_id").getAsString();
                        // type
                        type = object.get("type").getAsInt();
                        if (account_name.equals(contact.getAccountName())) {
                            // This break leaves the inner switch, so a pin update skips the
                            // from/receiver checks and the list refresh below.
                            if (type == 30) {
                                pinMessageAdapter.updatePinMessageList();
                                break;
                            } else if (type == 0 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 33) {
                                isSendByPartner = true;
                                boolean isMute = checkMute();
                                if (!isMute) {
                                    Tools.playReceiveRingTone();
                                }
                                isDbUpdate = true;
                            } else {
                                isDbUpdate = true;
                            }
                        }

                        if (object.has("from") && object.get("from").getAsInt() == 3) {
                            pinMessageAdapter.updatePinMessageList();
                        }

                        if (object.has("receiver") && object.get("receiver").getAsString().equals(contact.getAccountName())) {
                            isDbUpdate = true;
                        }

                        if (isDbUpdate) {
                            // At the bottom the refresh scrolls to the new row; elsewhere the
                            // position is kept.
                            if (isAtLastMessage()) {
                                refresh();
                            } else {
                                if (isSendByPartner) {
                                    Log.d(TAG, "messageArrived() no scroll 111");
                                    unreadCount++;
                                }
                                Log.d(TAG, "messageArrived() no scroll 2");
                                refreshNoScroll();
                            }
                        } else {
                            setHeader();
                        }
                }
                break;
            case UserAlive:
                // Alive message
                String aliveUserID = topic.split("/")[1];
                if (aliveUserID.equalsIgnoreCase(contact.getAccountName())) {
                    setHeader();
                    adapter.notifyDataSetChanged();
                }
                break;
            case FeedbackMessage:
                try{
                    msg = new String(message.getPayload());
                    FeedbackMessage feedbackMessage = new FeedbackMessage(msg);
                    if(feedbackMessage.getIsValid() && feedbackMessage.getChatroomId()==(long)chatRoom.getId()){
                        refreshNoScroll();
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }break;
            case RefreshMessageContent:
                // Here the account name is the third '/' segment.
                topic = topic.split("/")[2];
                if(contact.getAccountName().equals(topic))refreshNoScroll();
                break;
            case RemoteControl:
                msg = new String(message.getPayload());
                RemoteControl remoteControl = DataManager.fromJson(gson, msg, RemoteControl.class);
                if (remoteControl != null) {
                    // Type 101 reloads the contact from the database, replacing the current
                    // instance.
                    if (remoteControl.getType() == 101) {
                        contact = dbManager.getContactByAccountName(contact.getAccountName());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Retrieve the action associated with the Intent
        if (data != null && data.getAction() != null) {
            String action = data.getAction();

            switch (action) {
                // If the action retrieved equals "ACTION_GOTO_CHATROOM_MSGID".

                case "ACTION_GOTO_CHATROOM_MSGID": {
                    if (resultCode == RESULT_OK) {
                        long msgId = data.getLongExtra("PARAM_MSG_ID", -1);
                        if (msgId != -1) {
                            scrollToMsgId = msgId;
                            return;
                        }
                    }
                    // If the result was not OK or no id was returned, handling continues with the
                    // request-code switch below.
                    break;
                }

                // If the action retrieved equals "ACTION_SEND_IMAGE_CHATROOM".

                case "ACTION_SEND_IMAGE_CHATROOM": {
                    // Retrieve the absolute path of the image and store it in imagePath
                    String imagePath = data.getStringExtra("imagePath");

                    // If the image path is not null and not empty, send it now or as a scheduled message

                    if (imagePath != null && !imagePath.isEmpty()) {
                        // A positive schedule time means the user chose a send time. Scheduling is
                        // reset after use so the next image goes out right away.
                        if (getScheduleTaskTime() > 0) {
                            sendScheduleImage(data, getScheduleTaskTime());
                            setScheduling(false);

                        } else {
                            sendImage(data);
                        }

                        return;
                    }
                    break;
                }

                //If the action retrieved equal "ACTION_SEARCH_CHATROOM".

                case "ACTION_SEARCH_CHATROOM": {
                    String chatRoomString = data.getStringExtra("PARAM_ROOM_DATA");
                    // Get the data of the chat room and assign it to the room object
                    Object room = getRoomData(chatRoomString);

                    if (room instanceof Contact) {
                        showSearchLayout();
                    } else if (room instanceof GroupInfo) {
                        Intent chatRoomIntent = new Intent();
                        chatRoomIntent.setAction("ACTION_SEARCH_CHATROOM");
                        // Built in the "g" + id form that getRoomData parses back, e.g. group 42
                        // becomes "g42".
                        chatRoomIntent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) room).getId());
                        setResult(RESULT_OK, chatRoomIntent);
                        finishWithAnimate();
                    }

                    return;
                }
            }
        }

        // depending on the request code
        switch (requestCode) {

            // Contact returned: refresh the header and the adapter

            case 0: {
                if (resultCode == RESULT_OK) {
                    contact = (Contact) data.getParcelableExtra("KEY_CONTACT");
                    setHeader();
                    adapter.setContact(contact);
                }
                break;
            }

            // Photo taken with the camera

            case 2: {
                if (resultCode == RESULT_OK) {
                    Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
                    // Set the menu state to NORMAL
                    showMenu(MenuState.Normal);

                    // The path check runs on the global queue, so the toast has to be posted back
                    // to the UI thread.
                    Tools.globalQueue.postRunnable(() -> {
                        if (mCurrentPhotoPath.isEmpty()) {
                            AndroidUtilities.runOnUIThread(() -> Toast.makeText(DefaultChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show()
                        );
                        } else {
                            PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
                        }
                    });
                }
                break;
            }

            // Video recorded

            case 4: {
                // Check if the result code is OK
                if (resultCode == RESULT_OK) {
                    // Log the event in Firebase
                    Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
                    // Set the menu state to NORMAL
                    showMenu(MenuState.Normal);
                    // A recorded video passes true and a picked video passes false. A cancelled
                    // recording deletes its file so it does not stay on disk.
                    sendVideoAction(mCurrentVideoPath, true);
                } else {
                    Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
                    VideoRecordUtil.deleteVideoFile(this, mCurrentVideoPath);
                }
                break;
            }

            // Image or video picked

            case 3: {
                if (data == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    boolean isVideo = data.getBooleanExtra("isVideo", false);

                    if (isVideo) {
                        String videoDataPath = data.getStringExtra("data");
                        sendVideoAction(videoDataPath, false);

                    } else {
                        if (getScheduleTaskTime() > 0) {
                            sendScheduleImage(data, getScheduleTaskTime());
                            setScheduling(false);

                        } else {
                            sendImage(data);
                        }
                    }
                }
                break;
            }

            // Video picked

            case 5: {
                if (resultCode == RESULT_OK) {
                    sendVideoAction(data.getStringExtra("data"), false);
                }
                break;
            }

            // File picked

            case 38: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        String fPath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File f = new File(fPath);

                        // Files over 100 MB are refused
                        if (f.length() > (100 * 1024 * 1024)) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, f.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();

                        } else if (f.getName().getBytes().length > 130L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();

                        } else {
                            sendFileMessage(f);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }

            // Read-to-delete setting changed

            case 24: {
                if (resultCode == RESULT_OK) {
                    //Retrieve the last contact data
                    contact = dbManager.getContactById(contact.getId());

                    // A nonzero read-to-delete setting needs the burn switch on, and zero needs it
                    // off. The switch is toggled only when it disagrees.
                    if (contact.getRead_to_delete_setting() != 0) {
                        if (!contact.getBurn_msg_switch()) {
                            switchBurnToDelete();
                        }
                    } else {
                        if (contact.getBurn_msg_switch()) {
                            switchBurnToDelete();
                        }
                    }

                    onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
                }
                break;
            }

            // Chat target selected: open its chat room

            case 14: {
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    Parcelable p = data.getParcelableExtra("PARAM_CONTACT");

                    if (p instanceof Contact) {
                        Contact c = (Contact) p;
                        Intent intent = new Intent(DefaultChatRoomActivity.this, DefaultChatRoomActivity.class);
                        intent.putExtra("KEY_CONTACT", c);
                        goActivity(intent);

                        finishWithAnimate();

                    } else if (p instanceof GroupInfo) {
                        GroupInfo group = (GroupInfo) p;
                        Intent chatintent = new Intent(DefaultChatRoomActivity.this, GroupChatRoomActivity.class);
                        chatintent.putExtra("KEY_GROUP_INFO", group.getId());
                        goActivity(chatintent);

                        finishWithAnimate();
                    }
                }

                // Runs whatever the result, so selection checkboxes and the menu are always reset.
                adapter.showCheckBox(false);
                showMenu(MenuState.Normal);
                break;
            }

            // Chat room settings returned

            case 21: {
                handleReqChatRoomSetting(resultCode, data);
                break;
            }

            // Contacts chosen for sharing

            case 26: {
                if (resultCode == RESULT_OK) {
                    // Account names arrive comma-separated, e.g. "a,b" sends two contact cards,
                    // one per name.
                    String contacts[] = data.getStringExtra("SHARED_CONTACTS").split(",");
                    for (String accountName : contacts) {
                        sendContactInfo(accountName);
                    }
                }

                showMenu(MenuState.Normal);
                break;
            }

            case 27: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            }

            // A new group was joined: switch to its chat room

            case 1: {
                if (resultCode == RESULT_OK) {
                    // The group id comes back in the returned data. A missing or 0 id skips the
                    // switch, but the activity still finishes.
                    long newGroupId = data.getLongExtra("PARAM_NEW_GROUP", 0);
                if (newGroupId > 0) {
                    GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                        // The cached current group is reused only when its id matches. Otherwise
                        // it is loaded from the database and made current.
                        if (groupInfo == null || groupInfo.getId() != newGroupId) {
                            groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(newGroupId);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                    }
                        Intent intent = new Intent(this, GroupChatRoomActivity.class);
                        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
                        goActivity(intent);
                    }
                    finish();
                }
                break;
            }

            // New post created: send it as a post card message

            case 37: {
                if (resultCode == RESULT_OK) {
                    getPostCardData();

                    String jsonToSend = data.getStringExtra("PARAM_NEW_POST");
                    sendMessagePresenter.sendCustomMessage(contact, jsonToSend, 700);

                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;
            }

            case 41: {
                // Result code 100 also triggers a post-card refresh, alongside RESULT_OK.
                if (resultCode == RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;
            }

            case 43: {
                refreshPostReadTime();
                break;
            }

            // Pinned message list returned

            case 76: {
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.updatePinMessageList();
                }
                break;
            }

            // Back from the safe box: sync it with the keep server

            case 48: {
                if (resultCode == RESULT_OK) {
                    // This flag is set before the null check, so it is raised even when no data
                    // comes back.
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);

                    if (data == null) return;

                    if (Tools.isSubAccount(account)) {
                        // For sub accounts, duplicates are handled first, and the one-thread
                        // executor makes upload and download wait until that finishes.
                        mSafeBoxExecutor.execute(() -> SyncKeepModel.getInstance(account).handleDuplicateData());
                        mSafeBoxExecutor.execute(() -> {
                            SyncKeepModel.getInstance(account).uploadSyncToKeepServer();
                            SyncKeepModel.getInstance(account).downloadSyncFromKeepServer();
                        });

                    } else {
                        mSafeBoxExecutor.execute(() -> {
                            SyncKeepModel.getInstance(account).uploadSyncToKeepServer();
                            SyncKeepModel.getInstance(account).downloadSyncFromKeepServer();
                        });
                    }

                    hideProgressDialog();
                }
                break;
            }

            // Scroll to a message, or send the returned image

            case 53: {
                if (resultCode == RESULT_OK) {
                    long msgId = data.getLongExtra("PARAM_MSG_ID", -1);
                    if (msgId != -1) {
                        scrollToMsgId = msgId;
                    } else {
                        String imagePath = data.getStringExtra("imagePath");
                        if (imagePath != null && !imagePath.isEmpty()) {
                            sendImage(data);
                        }
                    }
                }
                break;
            }

            // Show the returned message in a dialog

            case 500: {
                if (resultCode == RESULT_OK) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(data.getStringExtra("dialogMessage"))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            }

            // Location chosen for sharing

            case 77: {
                if (resultCode == RESULT_OK) {
                    LatLng position = data.getParcelableExtra(ShareMyLocationActivity.PARAM_MY_LATLNG);
                    String address = data.getStringExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS);
                    sendMessagePresenter.sendTextMessage(contact, address, null, "", -1, position);
                }
                break;
            }
        }
    }

    /**
     * Decodes a prefixed room string. "g42" gives the GroupInfo with id 42, "c" + name gives the
     * Contact, and "l17" gives Long 17.
     */
    private Object getRoomData(String roomDataString) {
        // Initialize an object to null
        Object roomData = null;

        try {
            // Check if the roomDataString begins with letter "g", indicating a group
            if (roomDataString.startsWith("g")) {
                // extract and parse the substring from the second character to the end
                long groupId = Long.parseLong(roomDataString.substring(1));

                // it will be an instance of "GroupInfo"
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                if (groupInfo == null || groupInfo.getId() != groupId) {
                    roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                } else {
                    roomData = groupInfo;
                }

            // Check if the roomDataString begins with letter "c", indicating a contact
            } else if (roomDataString.startsWith("c")) {
                roomData = SecureCommDBManager.getInstance(account).getContactByAccountName(roomDataString.substring(1));
            } else if (roomDataString.startsWith("l")) {
                roomData = Long.parseLong(roomDataString.substring(1));
            }
        } catch (Exception e) {}
        // Return the "roomData" object which may be null, a GroupInfo, a Contact or a Long
        return roomData;
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_file_msg, null, this);
        Tools.setMarketingMissionLog(38, account);
        // Sending runs off the UI thread. hasUnsended is cleared only after the presenter call
        // returns.
        new Thread(() -> {
            sendMessagePresenter.sendFileMessage(contact, file);
            hasUnsended = false;
        }).start();
    }

    /**
     * A single "imagePath" takes precedence over the "data" list. A single image is handled on the
     * calling thread, and a list on a new thread.
     */
    private void sendImage(Intent intent) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
        showMenu(MenuState.Normal);

        // The "|"-separated paths of the selected images
        String imagesPathData = intent.getStringExtra("data");

        // The path to a single image
        String imagePath = intent.getStringExtra("imagePath");
        // The image text sent to the contact
        String imageMessage = intent.getStringExtra("imageMessage");

        if (imagePath != null && !imagePath.isEmpty()) {

            Log.d(TAG, "imagePath: " + imagePath);
            Point imgSize = new Point(0, 0);

            File[] files = PictureUtil.handleImage(imagePath, imgSize, account);

            // For a GIF, the first two processed files are kept and the original GIF is appended
            // as a third. Unlike the multi-image path, no size limit applies here.
            if (imagePath.endsWith(".gif") && files != null && files.length > 1) {
                files = new File[]{files[0], files[1], new File(imagePath)};
            }

            int width = imgSize.x;
            int height = imgSize.y;
            Tools.setMarketingMissionLog(34, account);
            sendMessagePresenter.sendImageMessage(contact, files, width, height, imageMessage);
            hasUnsended = false;

        } else if (imagesPathData != null) {

        // Create and execute a new thread to send each image.
        new Thread() {
            @Override
            public void run() {
                // The image path strings is split into a string array.
                String[] imagesPathArray = imagesPathData.split("\\|");
                for (String fPath : imagesPathArray) {

                    Log.d(TAG, "choose image:" + fPath);

                    if (fPath == null) {
                        mHandler.post(() -> {
                            Toast.makeText(DefaultChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Point imgSize = new Point(0, 0);
                        File[] files = PictureUtil.handleImage(fPath, imgSize, account);

                        // GIFs under 10 MB are sent along with the original file
                        try {
                            if (fPath.endsWith(".gif")) {
                                File gif = new File(fPath);
                                // 10 * 1024 * 1024 = 10,485,760 bytes. Larger GIFs are sent
                                // without the original file.
                                if(gif.exists() && gif.length() < (10 * 1024 * 1024) && files != null && files.length > 1) {
                                files = new File[]{files[0], files[1], new File(fPath)};
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        int width = imgSize.x;
                        int height = imgSize.y;
                        // When processing returns null, that image is skipped with no message to
                        // the user.
                        if (files != null) {
                            Tools.setMarketingMissionLog(34, account);

                            sendMessagePresenter.sendImageMessage(contact, files, width, height, "");
                            hasUnsended = false;
                        }
                    }
                }
            }
        }.start();
        }
    }

    private void sendVideo(String videoPath, boolean del_file) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
        showMenu(MenuState.Normal);
        Tools.setMarketingMissionLog(35, account);
        sendMessagePresenter.sendVideoMessage(contact, videoPath, del_file);
    }

    private void handleReqChatRoomSetting(int resultCode, Intent intent) {
        // The contact is reloaded so that mute, block and wallpaper changes made in settings are
        // shown.
        contact = dbManager.getContactByAccountName(contact.getAccountName());
        if (Tools.isMute(contact)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));

        } else {
            setBlockView();
        }
        updateChatWallpaper(true);
    }

    /**
     * The long-pressed view must carry its ChatMessage as its tag. The view is kept in menuView so
     * the chosen item can be matched back to the message.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Store the view
        menuView = v;
        // Add context menu according to the message type

        //Get the Trtime 30 days prior
        long monthPrior = SyncTimeUtil.getTime() - 2592000000L;

        ChatMessage chatMessage = (ChatMessage) menuView.getTag();
        int msgType = chatMessage.getMsgType();

        switch (msgType) {
            case 2: {

                menuMsgTypeImage(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 3: {

                menuMsgTypeVoice(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 6: {

                menuMsgTypeVideo(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 8: {

                menuMsgTypeFile(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 7: {

                menuMsgTypeSticker(menu, chatMessage, menuView, monthPrior);
                break;
            }

            // Type 33 gets the same menu as stickers (type 7).
            case 33: {

                menuMsgTypeSticker(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 34: {

                menuMsgTypeContactInfo(menu, chatMessage, menuView, monthPrior);
                break;
            }

            // No menu for this type
            case 300: {
                break;
            }

            // Only deletion is offered for these types
            case 1:
            case 400:
            case 401:
            case 700:
            case 701:
            case 702:
            case 800:
            case 900:
            case 901:
            case 902:
            case 903:
            case 904:
            case 906: {

                // The item id is the message view's id, as in the other menus.
                menu.add(0, menuView.getId(), 0, R.string.btn_delete);

                break;
            }

            default: {
                menuMsgTypeDefault(menu, chatMessage, menuView, monthPrior);
                break;
            }
        }
    }

    /**
     * Builds the image menu. Unsent own messages and full-screen images only get delete and
     * resend. All others get the full item set, ordered 1 to 9.
     */
    private void menuMsgTypeImage(ContextMenu menu, ChatMessage message, View v, long monthPrior) {

        // && binds tighter than ||, so this reads as (status < 3 and own message) or full-screen
        // image.
        if (message.getStatus() < 3 && isSelfMessage(message) || Tools.isFullScreenImg(message.getMsg(), message.getMsgType())) {

            menu.add(0, v.getId(), 0, R.string.btn_delete);

            if (!Tools.isFullScreenImg(message.getMsg(), message.getMsgType()) && SyncTimeUtil.getTime() - message.getTrTime() > 900000L) { //resend is offered once 15 minutes have passed
                menu.add(0, v.getId(), 1, R.string.btn_resent);
            }
        } else {

            //put tr time into a limit, if not fetched within a month, then do not allow forwarding.
            if (message.getTrTime() > monthPrior  && !message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);

            }

            // Reply is offered only when the global id is above 1.
            if (message.getGlobalId() > 1) {
                //reply
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            }

            if (!message.isReadToDeleteMsg()) {
                //reminder
                menu.add(0, v.getId(), 3, R.string.btn_reminder);

                // Saving and adding options need the file to be present or the message to be at
                // most 30 days old.
                if (checkHaveFile(message) || message.getTrTime() > monthPrior) {
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
                    menu.add(0, v.getId(), 5, R.string.text_add_to_post);
                    if (!isSecretBase) {
                        menu.add(0, v.getId(), 6, R.string.add_to_kanban);
                    }
                    menu.add(0, v.getId(), 7, R.string.add_to_mobile);
                }
            }

            //readinfo
            menu.add(0, v.getId(), 8, R.string.item_read_info);

            // Delete is always offered, in the last position.
            menu.add(0, v.getId(), 9, R.string.btn_delete);

        }
    }

    private void menuMsgTypeContactInfo(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        // The "still sending or failed" status limit differs by type. It is below 1 for contact
        // info, sticker and default messages, below 2 for voice and file, and below 4 for video.
        // Video and file also count status 404.
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 刪除
            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete);
            // 900000 ms is 15 × 60 × 1000, so Resend appears only once an unsent message is more
            // than 15 minutes past its transmit time.
            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Read-to-delete messages cannot be forwarded or given a reminder.
            if (!chatMessage.isReadToDeleteMsg()) {
                // 轉傳
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
                // 提醒
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reminder);
            }
            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVoice(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if (chatMessage.getStatus() < 2 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 刪除
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Forward needs the message to be newer than messageOutDate. Saving still works after
            // that point if the file is already on disk.
            if (chatMessage.getTrTime() > messageOutDate) { // 訊息尚未過期
                if (!chatMessage.isReadToDeleteMsg())
                    // 轉傳
                    menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }
            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            if (!chatMessage.isReadToDeleteMsg()) {
                // 提醒
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                // Only a message that is not read-to-delete can be saved. It must also have its
                // file locally or not yet be past messageOutDate.
                if (checkHaveFile(chatMessage) || chatMessage.getTrTime() > messageOutDate) // 檔案已存在，或是未過期，可另存新檔
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
            }

            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 4, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 5, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVideo(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        // A video still in the downloading map never takes this branch, even when its status
        // qualifies. It gets the full menu below instead.
        if ((chatMessage.getStatus() == 404 || chatMessage.getStatus() < 4) &&
                !DataManager.getInstance().getDownloadingVideoMessage().containsKey(chatMessage.getId()) && // 非影片下載中
                isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗

            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete);

            // For video, status 404 offers Resend at once, without the 15-minute wait. The file
            // branch has no such shortcut.
            if (chatMessage.getStatus() == 404 || (SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);

        } else {
            if (chatMessage.getTrTime() > messageOutDate) { // 訊息尚未過期
                if (!chatMessage.isReadToDeleteMsg())
                    // 轉傳
                    menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }

            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            if (!chatMessage.isReadToDeleteMsg()) {
                // 提醒
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                if (checkHaveFile(chatMessage) || chatMessage.getTrTime() > messageOutDate) { // 檔案已存在，或是未過期，可另存新檔
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                    // 貼文
                    menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                    // 看板
                    if (!isSecretBase)
                        menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                    // 另存行動
                    menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
                }
            }

            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            // 選擇應用程式開啟影片
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_open_video_in);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 10, R.string.btn_delete);
        }
    }

    private void menuMsgTypeFile(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if ((chatMessage.getStatus() == 404 || chatMessage.getStatus() < 2) &&
                !DataManager.getInstance().getDownloadingFileMessage().containsKey(chatMessage.getId()) && // 非檔案下載中
                isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗

            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete);

            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);

        } else {
            if (chatMessage.getTrTime() > messageOutDate) { // 訊息尚未過期
                if (!chatMessage.isReadToDeleteMsg())
                    // 轉傳
                    menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }

            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            // For files, Reminder depends only on read-to-delete, not on expiry or a local copy.
            if (!chatMessage.isReadToDeleteMsg())
                // 提醒
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);
            if (!chatMessage.isReadToDeleteMsg() && (checkHaveFile(chatMessage) || chatMessage.getTrTime() > messageOutDate)) { // 檔案已存在，或是未過期，可另存新檔
                // 另存保險箱
                menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                // 貼文
                menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                // 看板
                if (!isSecretBase)
                    menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                // 另存行動
                menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
            }

            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_delete);
        }
    }

    private void menuMsgTypeSticker(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 刪除
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {
            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 拷貝
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);
            // A blocked contact is never offered Resend, however old the failed message is.
            if (!contact.getBlock() && ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L)) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            // Blocked contacts and bot accounts get no forward, reply, pin or edit items.
            if (!contact.getBlock() && !contact.isBotAccount()) {
                // 轉傳
                menu.add(Menu.NONE, v.getId(), 2, R.string.forward);
                // 回覆
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reply);
                // 置頂
                if (!chatMessage.isReadToDeleteMsg() && chatMessage.getGlobalId() != -1) {
                    menu.add(Menu.NONE, v.getId(), 4, R.string.btn_pin_to_top);
                    if (chatMessage.getOwner().equals(account)) {
                        ArrayList<ChatMessage> messages = new ArrayList<>();
                        messages.add(chatMessage);
                        if (enableDeleteForEveryone(messages)) {
                            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                            if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null)
                                menu.add(Menu.NONE, v.getId(), 5, R.string.btn_edit);
                        }
                    }
                } else if (chatMessage.getOwner().equals(account)) {
                    ArrayList<ChatMessage> messages = new ArrayList<>();
                    messages.add(chatMessage);
                    if (enableDeleteForEveryone(messages)) {
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null)
                            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_edit);
                    }
                }
            }
            // 提醒
            if (!chatMessage.isReadToDeleteMsg() && !contact.isBotAccount()) {
                menu.add(Menu.NONE, v.getId(), 6, R.string.btn_reminder);
                // 保險箱
                menu.add(Menu.NONE, v.getId(), 7, R.string.safebox_save);
            }

            // 貼文
            if (!chatMessage.isReadToDeleteMsg() && !contact.isBotAccount() && chatMessage.getMsgType() == 0) {
                menu.add(Menu.NONE, v.getId(), 8, R.string.text_add_to_post);
                // 看板
                if (!isSecretBase)
                    menu.add(Menu.NONE, v.getId(), 9, R.string.add_to_kanban);
            }

            // Bot conversations have no read info, but Delete is always present.
            if (!contact.isBotAccount())
                // 訊息已讀資訊
                menu.add(Menu.NONE, v.getId(), 10, R.string.item_read_info);

            // 刪除
            menu.add(Menu.NONE, v.getId(), 11, R.string.btn_delete);
        }
    }

    /**
     * Only image (2), file (8) and video (6) messages can have a local file. Any other type, or a
     * null or empty path, gives false. A path that no longer exists on disk also gives false.
     */
    private boolean checkHaveFile(ChatMessage chatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
        if (chatMessage.getMsgType() == 2) {
            if (msgContentBean.getImage_path() != null && !msgContentBean.getImage_path().isEmpty()) {
                return new File(msgContentBean.getImage_path()).exists();
            }
        } else if (chatMessage.getMsgType() == 8) {
            if (msgContentBean.getFile_path() != null && !msgContentBean.getFile_path().isEmpty()) {
                return new File(msgContentBean.getFile_path()).exists();
            }
        } else if (chatMessage.getMsgType() == 6) {
            if (msgContentBean.getVideo_path() != null && !msgContentBean.getVideo_path().isEmpty()) {
                return new File(msgContentBean.getVideo_path()).exists();
            }
        }

        return false;
    }

    private boolean isSelfMessage(ChatMessage chatMessage) {
        // Only a message sent from this device counts as self. Both the owner must be this account
        // and from_uuid must equal this device's stored UUID. A message the same account sent from
        // another device gets the normal menu, not the delete/resend one.
        return chatMessage.getOwner().equals(account) && chatMessage.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no source view recorded, there is no message to act on, so the click goes straight
        // to the default handling.
        if (menuView == null)
            return super.onContextItemSelected(item);

        // The pressed row's view carries its ChatMessage as its tag.
        ChatMessage tag = (ChatMessage) menuView.getTag();
        android.content.Context context = DefaultChatRoomActivity.this;
        // Items are matched by their visible title, because every item is added with the same
        // itemId (the view id). Two menu strings with the same text in any locale would send both
        // to the first matching branch below.
        if (item.getTitle().equals(getString(R.string.btn_copy))) { // 複製文字
            ClipData clip = ClipData.newPlainText("message", getCopyString(tag.getMsg()));
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {// 刪除訊息
            // Delete opens multi-select in Delete mode with the pressed message preselected, so
            // more messages can be added before confirming.
            adapter.showCheckBox(true);
            adapter.setSelectType(ChatMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(tag);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        } else if (item.getTitle().equals(getString(R.string.btn_resent))) { // 重新寄送
            // The transmit time is reset to now and saved before the resend starts. This restarts
            // the 15-minute window that decides whether Resend is offered again.
            long time = SyncTimeUtil.getTime();
            tag.setTrTime(time);
            dbManager.updateMessageTrTimeById(tag.getId(), time);
            SecureCommApplication mSecureCommApplication = (SecureCommApplication) getApplication();
            RedoHandler.getInstance(account).resentUnsentMessages(false);

            ArrayList<ChatMessage> chatMessages = new ArrayList<>();
            // Reload the room's messages and use the last loaded one as the room's last message.
            // When the load is empty, the last message is cleared with -1 values.
            dbManager.getMessages(contact, 0, 25, chatMessages);
            updateDisplayCount(chatMessages.size(), false, true);
            if (chatMessages.size() > 0) {
                dbManager.updateChatRoomLastMessageIfNewer(dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                        chatMessages.get(chatMessages.size() - 1).getId(),
                        chatMessages.get(chatMessages.size() - 1).getServerTime(),
                        chatMessages.get(chatMessages.size() - 1).getTrTime());

            } else {
                dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
            }
            refreshNoScroll();
        } else if (item.getTitle().equals(getString(R.string.forward))) { // 訊息轉發
            onForwardClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_reply))) { // 訊息回覆
            onQuoteClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_edit))) { // 訊息編輯
            onEditClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_pin_to_top))) { // 置頂
            onPinClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_reminder))) { // 提醒
            showReminderBottomSheet(tag, contact.getAccountName());
        } else if (item.getTitle().equals(getString(R.string.safebox_save))) { // 另存保險箱
            onSafeBoxClick(tag);
        } else if (item.getTitle().equals(getString(R.string.add_to_mobile))) { // 另存行動
            onSafeToMobile(tag);
        } else if (item.getTitle().equals(getString(R.string.item_read_info))) { // 訊息已讀／未讀
            onMediaDoubleClick(tag);
        } else if (item.getTitle().equals(getString(R.string.text_add_to_post))) { // 貼文
            onAddToPostClick(tag);
        } else if (item.getTitle().equals(getString(R.string.add_to_kanban))) {  // 新增至看板
            onAddToKanbanClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_open_video_in))) {  // 以選擇應用程式開啟影片
            VideoDownloader.playVideoMsgSelectApp(tag, this);
        }

        return super.onContextItemSelected(item);
    }

    private CharSequence getCopyString(String msg) {
        try {
            // Non-JSON input, or JSON that is not an object, also lands in the catch. It is
            // recorded and the raw text is copied unchanged.
            JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
            // When "msg" is missing, this call throws and the catch returns the raw string. So the
            // has("msg") test below never sees a false case.
            String result = jsonObject.get("msg").getAsString();

            if (jsonObject.has("parse_mode") && jsonObject.get("parse_mode").getAsString().equals("HTML")) {

                // HTML bodies are reduced to plain text before copying. API 24 and later take the
                // flagged overload; older versions use the single-argument one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT).toString();
                } else
                    return Html.fromHtml(result).toString();
            }

            if (jsonObject.has("msg"))
                return jsonObject.get("msg").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return msg;
    }

    /**
     * Enters multi-select forward mode with the pressed message already selected. The select type
     * is set before onForwardCheckBox, and the count is reported before the list redraws.
     */
    public void onForwardClick(Object quoteEditMessage) {    // 按下forward按鈕
        quickChatLayout.setVisibility(View.GONE);

        ChatMessage selectMessage = ((ChatMessage) quoteEditMessage);

        adapter.showCheckBox(true);
        adapter.setSelectType(ChatMessageAdapter.SelectType.Forward);

        onForwardCheckBox();

        adapter.addSelectMessage(selectMessage);

        onCheckChange(adapter.getSelectedMessage().size());
        adapter.notifyDataSetChanged();


    }

    // 新增至看板
    private void onAddToKanbanClick(ChatMessage message) {
        String accountName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        switch (message.getMsgType()) {
            case 0: // 純訊息
                goKanBanAndCreateCard(message);
                break;
            case 2: // 圖片
            case 6: // 影片
            case 8: // 檔案
                // Media already on disk goes straight to the board. Otherwise it is downloaded
                // first. Types other than 0, 2, 6 and 8 do nothing.
                if (checkHaveFile(message))
                    goKanBanAndCreateCard(message);
                else
                    downloadAndAddToKanban(message);
                break;
            default:
        }
    }

    // 新增至貼文
    private void onAddToPostClick(ChatMessage message) {
        String accountName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        switch (message.getMsgType()) {
            case 0: // 純訊息
                addToPost(message, accountName, roomId);
                break;
            case 2: // 圖片
            case 6: // 影片
            case 8: // 檔案
                // Media already on disk is posted at once. Otherwise it is downloaded first. Types
                // other than 0, 2, 6 and 8 do nothing.
                if (checkHaveFile(message))
                    addToPost(message, accountName, roomId);
                else
                    downloadAndAddToPost(message, accountName, roomId);
                break;
            default:
        }
    }

    // 下載及加入看板
    private void downloadAndAddToKanban(ChatMessage message) {
        // The progress dialog cannot be cancelled. Each download path hides it on success before
        // opening the board, and on failure.
        showNonCancelableProgress(); // 連線開始
        if (message.getMsgType() == 2) { // 圖片

            JsonObject msgBean = new com.google.gson.JsonParser().parse(message.getMsg()).getAsJsonObject();
            // A non-empty original_image_url is fetched by URL from S3. Otherwise the thumbnail is
            // fetched by its image_key.
            if (msgBean.has("original_image_url") && !msgBean.get("original_image_url").getAsString().isEmpty()) { // 原始圖片

                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // The start time is taken when the listener is created, at request start. It
                    // is then passed with the listener itself to downloadFileFail.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object object) {
                        boolean isAddPost = handleDownloadImage(message, object); // 處理圖片下載成功的相關資料，是否可以加入看板
                        runOnUiThread(() -> {
                            if (isAddPost) {
                                hideProgressDialog();
                                // The message is read again from the database by id, so the card
                                // is built from the stored record after the download was handled.
                                // The captured copy is not used.
                                ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                goKanBanAndCreateCard(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this); // 下載失敗
                    }
                }, msgBean.get("original_image_url").getAsString(), null, account);
            } else { // 縮圖
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object object) {
                        boolean isAddPost = handleDownloadImage(message, object); // 處理圖片下載成功的相關資料，是否可以加入看板
                        runOnUiThread(() -> {
                            if (isAddPost) {
                                hideProgressDialog();
                                ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                goKanBanAndCreateCard(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this); // 下載失敗
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), msgBean.get("image_key").getAsString(), msgBean.get("image_key").getAsString(), null, account);
            }

        } else if (message.getMsgType() == 6) { // 影片

            JsonObject msgBean = new com.google.gson.JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object object) {
                    boolean isAddPost = handleDownloadVideo(message, object); // 處理影片下載成功的相關資料，是否可以加入看板
                    runOnUiThread(() -> {
                        if (isAddPost) {
                            hideProgressDialog();
                            ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                            goKanBanAndCreateCard(chatMessage);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this); // 下載失敗
                }
            }, account, PreferenceUtil.getInstance().getToken(account), msgBean.get("video_key").getAsString(), msgBean.get("video_key").getAsString(), null, account);

        } else if (message.getMsgType() == 8) { // 檔案
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(message, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object object) {
                    // The file-download result is handled on a new thread, and only the dialog and
                    // navigation go back to the UI thread. The image and video handlers run on the
                    // callback's own thread.
                    new Thread(() -> {
                        boolean isAddPost = handleDownloadFile(message, object); // 處理檔案下載成功的相關資料，是否可以加入看板
                        runOnUiThread(() -> {
                            if (isAddPost) {
                                hideProgressDialog();
                                ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                goKanBanAndCreateCard(chatMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this); // 下載失敗
                }
            }, null);
        }
    }

    /**
     * Downloads the attachment of a type 2, 6 or 8 message, writes its local path into the stored
     * message JSON, then reloads the message and opens the post composer. Type 2 goes through
     * image handling, 6 through video and 8 through file extraction.
     */
    private void downloadAndAddToPost(ChatMessage message, String targetId, String roomId) {
        showNonCancelableProgress();
        if (message.getMsgType() == 2) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            // An image with a non-empty original_image_url is fetched from S3. Otherwise it is
            // fetched by image_key, which is passed as both key arguments.
            if (msgObject.has("original_image_url") && !msgObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // Captured when the listener is built, at the start of the download, and
                    // handed to the failure handler.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object file) {
                        boolean res = handleDownloadImage(message, file);
                        runOnUiThread(() -> {
                            if (res) {
                                hideProgressDialog();
                                // The message is reloaded from the database so that the path
                                // written by the handler is carried in the intent extra.
                                ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                addToPost(msg, targetId, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this);
                    }
                }, msgObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object file) {
                        boolean res = handleDownloadImage(message, file);
                        runOnUiThread(() -> {
                            if (res) {
                                hideProgressDialog();
                                ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                addToPost(msg, targetId, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("image_key").getAsString(), msgObject.get("image_key").getAsString(), null, account);
            }
        } else if (message.getMsgType() == 6) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object file) {
                    boolean res = handleDownloadVideo(message, file);
                    runOnUiThread(() -> {
                        if (res) {
                            hideProgressDialog();
                            ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                            addToPost(msg, targetId, roomId);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("video_key").getAsString(), msgObject.get("video_key").getAsString(), null, account);
        } else if (message.getMsgType() == 8) {
            FileDownloader downloader = new FileDownloader(this, account);
            downloader.downloadFile(message, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object file) {
                    // Extraction and copying run on a separate thread. Only the dialog and the
                    // navigation go back to the UI thread.
                    new Thread(() -> {
                        boolean res = handleDownloadFile(message, file);
                        runOnUiThread(() -> {
                            if (res) {
                                hideProgressDialog();
                                ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                addToPost(msg, targetId, roomId);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this);
                }
            }, null);
        }
    }

    /**
     * Uses getOriMsg, not getMsg, as the JSON base. With zip_password, the download is extracted
     * into "<path>_folder". For example, "/d/a.zip" becomes "/d/a.zip_folder". The first extracted
     * entry is then copied into the account's private download directory and stored as image_path.
     * Without a password, the downloaded path is stored as it is.
     */
    private boolean handleDownloadImage(ChatMessage message, Object downloadedPath) {
        boolean success = false;
        try {
            JsonObject msgObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (msgObject.has("zip_password")) {
                String originPath = (String) downloadedPath;
                String desPath = downloadedPath + "_folder";
                ZipUtil.extractAll(originPath, desPath, msgObject.get("zip_password").getAsString());
                File file = new File(desPath);
                // Only the first name returned by File.list() is used, and that order is
                // unspecified. A null listing throws and ends in the outer catch, which returns
                // false.
                File cache = new File(file, file.list()[0]);
                File targetDir = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File target = new File(targetDir, file.list()[0]);
                try {
                    // copy the extracted file to the download folder
                    DataGenerator.copyFilePath(cache, target);
                    //add to message JsonObject
                    msgObject.addProperty("image_path", target.getAbsolutePath());

                    if (cache.exists()) {
                        cache.delete();
                    }
                    File zipFile = new File(downloadedPath.toString());
                    // deleteOnExit removes the archive only when the VM exits, not now.
                    zipFile.deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                msgObject.addProperty("image_path", downloadedPath.toString());
            }
            dbManager.updateMessageById(message.getId(), msgObject.toString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Same steps as handleDownloadImage, but the result is stored under video_path.
     */
    private boolean handleDownloadVideo(ChatMessage message, Object file) {
        boolean success = false;
        try {
            JsonObject msgObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (msgObject.has("zip_password")) {
                String originPath = (String) file;
                String desPath = file + "_folder";
                ZipUtil.extractAll(originPath, desPath, msgObject.get("zip_password").getAsString());
                File unzipFolder = new File(desPath);
                File cache = new File(unzipFolder, unzipFolder.list()[0]);
                File targetDir = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File target = new File(targetDir, unzipFolder.list()[0]);
                try {
                    // copy the extracted file to the download folder
                    DataGenerator.copyFilePath(cache, target);
                    //add to message JsonObject
                    msgObject.addProperty("video_path", target.getAbsolutePath());

                    if (cache.exists()) {
                        cache.delete();
                    }
                    File zipFile = new File(file.toString());
                    zipFile.deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                msgObject.addProperty("video_path", file.toString());
            }
            dbManager.updateMessageById(message.getId(), msgObject.toString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Unlike the image and video paths, this parses getMsg and requires zip_password. If the key
     * is absent, Gson's get returns null and the exception ends in the generic catch, so false is
     * returned. A ZipException also shows a service-error toast through the UI thread.
     */
    private boolean handleDownloadFile(ChatMessage message, Object downloadedPath) {
        boolean success = false;
        try {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            msgObject.get("file_name").getAsString();
            String password = msgObject.get("zip_password").getAsString();
            String originPath = (String) downloadedPath;
            String desPath = downloadedPath + "_folder";

            ZipUtil.extractAll(originPath, desPath, password);
            File file = new File(desPath);
            File cache = new File(file, file.list()[0]);
            File targetDir = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File target = new File(targetDir, file.list()[0]);
            try {
                // copy the extracted file to the download folder
                DataGenerator.copyFilePath(cache, target);
                //add to message JsonObject
                msgObject.addProperty("file_path", target.getAbsolutePath());

                if (cache.exists()) {
                    cache.delete();
                }
                File zipFile = new File(downloadedPath.toString());
                zipFile.deleteOnExit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            dbManager.updateMessageById(message.getId(), msgObject.toString());
            success = true;
        } catch (ZipException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                showToast(R.string.info_service_error, 0);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Opens the post composer with the message as an extra. The result comes back under request
     * code 37.
     */
    private void addToPost(ChatMessage messageChat, String targetId, String roomId) {
        Intent intent = new Intent(this, CreatePostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", targetId);
        intent.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        intent.putExtra("EXTRA_POST_MESSAGE_ISGROUP", false);
        intent.putExtra("EXTRA_POST_MESSAGE", messageChat);
        goActivityForResult(intent, 37);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (menuView != null) {
            menuView = null;
        }
        super.onContextMenuClosed(menu);
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    /**
     * With isInitialNum the window grows by one page of 20. Otherwise it is set to count, never
     * below 20: a count of 7 gives 20 and a count of 45 gives 45. isToBottom also clears the
     * scroll-to-top flag.
     */
    public void updateDisplayCount(int count, boolean isInitialNum, boolean isToBottom) {
        if (isInitialNum) {
            mDisplayCount += 20;
        } else {
            if (count < 20) {
                mDisplayCount = 20;
            } else {
                mDisplayCount = count;
            }
        }
        if (isToBottom) {
            mIsScrollToTopMessage = false;
        }
    }

    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // && binds tighter than ||. The callee counts as busy if an RTC call is not idle while its
        // call screen exists, or a group call is not idle, or the phone line is not idle.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null || !GroupCallActivity.isGroupCallStateIdle() || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.callout_busy)).setPositiveButton(getString(R.string.btn_ok), null).show();
        } else {
            // The call state is reset before a new call unless it is already in one of the two end
            // states.
            if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout && RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
                RtcPhoneManager.initState();
            }
            Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
            String callType = isVideo ? "video" : "audio";
            useOutsideApp = true;
            startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, callType, "DefaultChatRoomActivity"), 500);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    @Override
    public void toastMessage(int resource) {
        // Each callback acts only when this activity is the app's current activity. Results that
        // arrive while another screen is in front are dropped.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                Toast.makeText(this, getString(resource), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void saveMessageDone() {
        Log.d(TAG, "saveMessageDone");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                refreshToBottom();
                editMessage.setText("");
            });
        }
    }

    @Override
    public void sendMessageSuccess() {
        Log.d(TAG, "sendMessageSuccess");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                refreshNoScroll();
            });
        }
    }

    @Override
    public void sendPinMessageSuccess() {
        Log.d(TAG, "sendPinMessageSuccess");
        // Logged before the foreground check, so it is recorded even when the activity is not in
        // front.
        Tools.setMarketingMissionLog(31L, account);
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> pinMessageAdapter.updatePinMessageList());
        }
    }

    @Override
    public void deliveryComplete() {
        Log.d(TAG, "deliveryComplete");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                checkMute();
                refreshNoScroll();
            });
        }
    }

    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean complete) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                adapter.setUploadVideoProgress(messageId, progress);
            });
        }
    }

    @Override
    public void setFileUploadingProgress(long messageId, int progress, boolean complete) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                adapter.setUploadFileProgress(messageId, progress);
            });
        }
    }

    private boolean checkMute() {
        boolean mute = false;
        SecureCommApplication.getContext();
        // A chat counts as muted when push is off for the account or the contact itself is muted.
        if (!PreferenceUtil.getInstance().getEnablePush(account) || Tools.isMute(contact)) {
            mute = true;
        }
        if (mute) {
            Log.d(TAG, "Mute global setting: " + !PreferenceUtil.getInstance().getEnablePush(account));
            Log.d(TAG, "Mute contact setting: " + Tools.isMute(contact));
        }
        return mute;
    }

    @Override
    public void sendScheduleMessageSuccess(long ts) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                editMessage.setText("");
                pinMessageAdapter.updatePinMessageList();
                hideProgressDialog();
                Date date = new Date(ts);
                // ts is used as epoch milliseconds and formatted with the activity's dateFormat.
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_success, dateFormat.format(date)), R.string.btn_ok);
            });
        }
    }

    @Override
    public void sendScheduleMessageFail(int errorCode, int errorMsg) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            // Unlike the other callbacks, this one touches the UI without runOnUiThread, so it
            // must be called on the main thread.
            hideProgressDialog();
            // Error code 0 shows a generic error with errorMsg appended. Code 1 shows the
            // invalid-time dialog for 22 or 23 and the generic error otherwise. Any other code
            // shows nothing.
            if (errorCode == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
            } else if (errorCode == 1) {
                // invalid schedule time
                if (errorMsg == 22 || errorMsg == 23) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
                }
            }
        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            // Updates views directly, so this must also be called on the main thread.
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
        }
    }

    @Override
    public void deleteScheduleMessageFail(int errorCode, int errorMsg) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            // Error code 1 with 21 gets the dedicated dialog. Any code other than 0 or 1 shows
            // nothing.
            if (errorCode == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
            } else if (errorCode == 1) {
                // schedule time too close to delete
                if (errorMsg == 21) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
                }
            }
        }
    }

    @Override
    public void resendTimeOut() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                handleScrollBar();
            });
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // ACTION_VIEW intents are not started here, except for video types. They are queued
        // through linkQueue and start only if a status 0 check follows within 500 ms. Intents with
        // any other action pass straight through.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null
                    && (intent.getType().equals("video/mp4") || intent.getType().equals("video/*"))) {//video
                super.startActivity(intent);
                return;
            }
            Uri uri = intent.getData();
            // The URI must match this exact string, so a scheme or trailing slash makes it go
            // through the queue instead.
            if (uri != null && uri.toString().equals("www.chatapp.example/detect.html")) {// ignore the detect page link
                return;
            }
            linkQueue(intent, 1);
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * @param status 0:check, 1:add, 2:clear
     */
    private synchronized boolean linkQueue(Intent intent, int status) {
        // Holds at most one pending link intent, keyed by the time it was queued. Status 1
        // replaces any pending intent. Status 0 launches the pending intent only if it was queued
        // less than 500 ms ago, and always empties the map. Status 2 just empties it. The method
        // is synchronized because every status reads or changes the same intentMap.
        boolean result = false;
        switch (status) {
            case 0:
                if (intentMap.size() == 0) {
                    return false;
                }
                Intent it = null;
                for (Map.Entry<Long, Intent> entry : intentMap.entrySet()) {
                    long mapTimer = entry.getKey();
                    Intent mapIntent = entry.getValue();
                    // An entry is still valid only while it is younger than 500 ms. For example,
                    // an intent queued at t=1000 still launches at t=1499 but not at t=1500.
                    if (mapTimer + 500 > System.currentTimeMillis()) {
                        it = mapIntent;
                        break;
                    }
                }
                // The map is cleared whether or not an intent was launched, so a link that missed
                // the window can never fire on a later check.
                intentMap.clear();
                if (it != null) {
                    customStartActivity(it);
                    result = true;
                }
                break;
            case 1:
                // Adding drops any earlier link, so only the most recent tap can be launched.
                if (intentMap.size() > 0) {
                    intentMap.clear();
                }
                intentMap.put(System.currentTimeMillis(), intent);
                break;
            case 2:
                intentMap.clear();
                break;
        }
        return result;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long selectMsgIndex) {
        super.onSetReadToDeleteSelectButton(selectMsgIndex);
        Log.d(TAG, "on set value" + selectMsgIndex);
        if (contact != null) {
            saveChangeReadToDeleteAnnounce(selectMsgIndex);
            // The list is scrolled to the bottom only if the user was already at the last message.
            // Otherwise the reading position is kept.
            if (isAtLastMessage()) {
                refresh();
            } else {
                refreshNoScroll();
            }
        }
    }

    /**
     * Only typing events on the typing topic are handled; other topics are ignored. Missing
     * "target" or "from" fields stay 0 and a missing "type" stays "", so any of these gaps makes
     * the event drop out below.
     */
    @Override
    public void OnMessageArrive(String topic, String text) {
        if (topic.equals(WebSocketManager.TOPIC_USER_TYPING)) {
            TypingMessageBean typingMessageBean = new TypingMessageBean();
            long targetId = 0;
            String type = "";
            long userId = 0;
            try {
                JSONObject jsonObject = new JSONObject(text);
                if (!jsonObject.isNull("target")) {
                    targetId = jsonObject.getLong("target");
                }
                if (!jsonObject.isNull("type")) {
                    type = jsonObject.getString("type");
                }
                if (!jsonObject.isNull("from")) {
                    userId = jsonObject.getLong("from");
                }
            } catch (Exception ex) {
                Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
                userId = 0;
            }
            if (userId != 0 && targetId != 0) {
                // Only typing from this room's contact with type "user" is accepted; events from
                // anyone else, or with another type, return here.
                if (userId == contact.getUserId() && type.equals("user")) {
                    ChatMessage lastSelfSendMessage = (ChatMessage) dbManager.getLastSelfMessage(contact.getAccountName());
                    // Show typing List only when last self message is read.
                    if (lastSelfSendMessage != null) {
                        // With no self-sent message at all the event still passes. With one, it
                        // must have a read count of at least 1.
                        if (lastSelfSendMessage.getReadCount() < 1) {
                            return;
                        }
                    }
                } else {
                    return;
                }

            } else {
                return;
            }

            typingMessageBean.target = targetId;
            typingMessageBean.from = userId;
            // This stamp uses the device clock (System.currentTimeMillis), not
            // SyncTimeUtil.getTime() as the saved messages do.
            long receiveDateTime = System.currentTimeMillis();
            typingMessageBean.receive_time = receiveDateTime;
            boolean isFound = false;
            // Upsert by sender: the list keeps at most one entry per "from", and a repeat event
            // replaces it with a fresh receive_time.
            for (int i = 0; i < mTypingMessageList.size(); i++) {
                if (mTypingMessageList.get(i).from == userId) {
                    mTypingMessageList.set(i, typingMessageBean);
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                mTypingMessageList.add(typingMessageBean);
            }
            // Runs after every accepted event, whether the entry was new or replaced.
            myUiHandler.start();
        }
    }

    private void checkUpdateNoLinkMessages() {
        if (adapter == null) {
            return;
        }
        HashMap<Long, String> noLinkMsgMap = adapter.getNoLinkMsgMap();
        if (noLinkMsgMap.size() > 0) {
            SecureCommDBManager.getInstance(account).updateMessagesById(noLinkMsgMap);
            noLinkMsgMap.clear();
        }
    }

    private void checkUpdateKeywordMessages() {
        if (adapter == null) {
            return;
        }
        ArrayList<Long> needCheckKeywordList = adapter.getCheckedKeywordList();
        if (needCheckKeywordList.size() > 0) {
            SecureCommDBManager.getInstance(account).updateNeedCheckedKeywords(needCheckKeywordList);
            needCheckKeywordList.clear();
        }
    }

    /**
     * Makes sure a chat room exists (-1 means none, and one is created from the contact id), then
     * stores readCount as the text of a message. The second timestamp is now + 600000 ms, which is
     * ten minutes later. Each SyncTimeUtil.getTime() call is separate, so the stamps can differ by
     * a few milliseconds.
     */
    private void saveChangeReadToDeleteAnnounce(long readCount) {
        Long chatRoomId = dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        // chatRoomId is a boxed Long and this comparison unboxes it, so the lookup must not return
        // null.
        if (chatRoomId == -1) {
            chatRoomId = dbManager.createNewChatRoom(Long.valueOf(contact.getId()));
        }
        dbManager.saveTextMessage(chatRoomId, 100, 0, 0L,
                "", String.valueOf(readCount), SyncTimeUtil.getTime(),
                0L, "", 1, false,
                SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L,
                1, 500, SyncTimeUtil.getTime(), 0L,
                "", 0L);
    }

    /**
     * Switches the whole screen between blocked and unblocked. When blocked, the chat frame is
     * hidden, the unblock button is shown, menu entries are disabled and dimmed to 0.4 alpha, and
     * the title shows the block icon. Views that may be null are checked, so this can run before
     * they are assigned.
     */
    private void setBlockView() {
        if (contact.getBlock()) {
            btnUnBlock.setVisibility(View.VISIBLE);
            chatFrame.setVisibility(View.GONE);
            // Both branches hide botMenuFrame; only the blocked branch shows featureBarLayout.
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
                Tools.safetySetVisibility(featureBarLayout, View.VISIBLE);
            }
            if (textBlock != null) {
                textBlock.setText(getString(R.string.btn_unblock));
                showEnableBlockImgBtn();
            }
            if (favoriteLayout != null) {
                favoriteLayout.setEnabled(false);
                favoriteLayout.setAlpha(0.4f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(false);
                muteLayout.setAlpha(0.4f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(false);
                chatGalleryLayout.setAlpha(0.4f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(false);
                addMemberLayout.setAlpha(0.4f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(false);
                settingLayout.setAlpha(0.4f);
            }
            if(btnRtcCall != null) {
                btnRtcCall.setEnabled(false);
            }
            if(btnPostDisplay != null) {
                btnPostDisplay.setEnabled(false);
            }
            if(btnTopFunction != null) {
                btnTopFunction.setEnabled(false);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(false);
                searchLayout.setAlpha(0.4f);
            }
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_nav_block, 0);
            // For non-friends the add button and its spacer are hidden while blocked and shown
            // again on unblock.
            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.GONE);
                blankSpaceAdd.setVisibility(View.GONE);
            }
        } else {
            btnUnBlock.setVisibility(View.GONE);
            chatFrame.setVisibility(View.VISIBLE);
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
            }
            if (textBlock != null) {
                textBlock.setText(getString(R.string.btn_block));
                showDisableBlockImgBtn();
            }
            if (favoriteLayout != null) {
                favoriteLayout.setEnabled(true);
                favoriteLayout.setAlpha(1.0f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(true);
                muteLayout.setAlpha(1.0f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(true);
                chatGalleryLayout.setAlpha(1.0f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(true);
                addMemberLayout.setAlpha(1.0f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(true);
                settingLayout.setAlpha(1.0f);
            }
            if(btnRtcCall != null){
                btnRtcCall.setEnabled(true);
            }
            if(btnPostDisplay!=null){
                btnPostDisplay.setEnabled(true);
            }
            if(btnTopFunction != null) {
                btnTopFunction.setEnabled(true);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(true);
                searchLayout.setAlpha(1.0f);
            }
            // The title icon goes back to the no-disturb state only here; the blocked branch
            // overwrites it with the block icon.
            showNoDisturbIcon(getNoDisturbIconType(contact));
            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.VISIBLE);
                blankSpaceAdd.setVisibility(View.VISIBLE);
            }
        }

        // A focus failure is reported to Crashlytics instead of being thrown.
        try {
            editMessage.requestFocus();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends a one-element array: bot accounts by bot id, others by user id, with isBlock as 1 or
     * 0. The request runs on the io scheduler and the result is handled on the main thread. The
     * progress dialog is hidden on every path.
     */
    private void blockContact(boolean isBlock) {
        showProgressDialog();
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("contactType", contact.isBotAccount() ? "bot" : "person");
            jsonObject.put("targetId", (contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId()));
            jsonObject.put("isBlock", (isBlock ? 1 : 0));
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonArray).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            try {
                if (response.getInt("status") == 1) {
                    JSONArray array = response.getJSONObject("message").getJSONArray("successes");
                    // Local state changes only if the target id is listed in "successes". A status
                    // of 1 without it changes nothing and shows no toast.
                    if (Tools.isContains(array, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                        dbManager.updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), isBlock);
                        // contact.setBlock must come before setBlockView, which reads
                        // contact.getBlock().
                        contact.setBlock(isBlock);
                        GlobalData.getInstance(account).addContact(contact);
                        setBlockView();
                    }
                } else {
                    showToast(R.string.info_service_error,Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                showToast(R.string.info_service_error,Toast.LENGTH_SHORT);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            hideProgressDialog();
        }, error -> {
            hideProgressDialog();
            showToast(R.string.info_service_error,Toast.LENGTH_SHORT);
        });
    }

    /**
     * Collapses the in-layout sheet if it is expanded, then opens a dialog of preset reminders.
     * Each label's milliseconds match the minutes passed to setReminder, e.g. 10800000 ms = 180
     * min = three hours.
     */
    private void showReminderBottomSheet(ChatMessage messageEntity, String displayName) {
        // this part for bottom sheet show
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null) {
            if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        ((TextView) view.findViewById(R.id.lyt_inFiveMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));
        ((TextView) view.findViewById(R.id.lyt_inFifteenMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));
        ((TextView) view.findViewById(R.id.lyt_inAnHourTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));
        ((TextView) view.findViewById(R.id.lyt_inThreeHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));
        ((TextView) view.findViewById(R.id.lyt_inSixHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));
        ((TextView) view.findViewById(R.id.lyt_inTwelveHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(5, messageEntity, displayName, false, -1L);
        });
        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(15, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            setReminder(60, messageEntity, displayName, false, -1L);
            mBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(180, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(360, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(720, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            customizeClicked(messageEntity, displayName, false);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
        });

        // A new dialog is built on each call. The dismiss listener clears the field, so the null
        // checks in the click handlers skip a dialog that is already gone.
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // this part for customize bottom sheet dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * The contact parameter shadows the field. An empty thumbnail path opens no viewer.
     */
    private void goContactThumbDetailView(Contact contact) {
        String imagePath = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        if (imagePath.isEmpty()) {
            return;
        }
        showContactImageViewer(imagePath);
    }

    /**
     * The toolbar turns black while the viewer is open. The dismiss listener restores the themed
     * color and refreshes the options menu, whether the viewer is closed by the back button or by
     * a swipe.
     */
    private void showContactImageViewer(String imagePath) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(this);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null)
                mStfalconImageViewer.dismiss();
        });

        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_toolbar));
            invalidateOptionsMenu();
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(DefaultChatRoomActivity.this, images, this::loadImage)
                .withOverlayView(contactCardImageOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage(ImageView imageView, String imagePath) {
        Tools.displayImageFromFilePathFull(this, imageView, imagePath);

    }

    /**
     * Only friends can be favorited; for others a dialog is shown and nothing changes. The toggle
     * is saved to the database and the cache before the label and icon are set from the new value.
     */
    private void onClickTxtAddFav() {
        if (contact.isFriend()) {
            contact.setFavorite(!contact.getFavorite());
            dbManager.updateFavorite(contact);
            GlobalData.getInstance(account).addContact(contact);

            if (contact.getFavorite()) {
                textAddFav.setText(R.string.btn_remove_favorite);
                showEnableFavoriteImgBtn();
            } else {
                textAddFav.setText(R.string.btn_add_favorite);
                showDisableFavoriteImgBtn();
            }

        } else {
            showAddFriendFirstDialog(getString(R.string.add_friend_first_favorite));
        }
    }

    /**
     * setHeader runs right away. When the mute sheet opens, the header is refreshed before any
     * duration is chosen.
     */
    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    /**
     * A muted contact is unmuted at once by keeping mute for 0 ms; otherwise the sheet asks for a
     * duration.
     */
    private void handleClickMute() {
        if (Tools.isMute(contact)) {
            updateKeepMuteMillisecond(0L);
        } else {
            showMuteBottomSheet();
        }
    }

    /**
     * Icon helpers: the green attribute with the "_s" drawable marks the on state, white_black
     * with the plain drawable marks off. Each does nothing when its button is null.
     */
    private void showEnableFavoriteImgBtn() {
        if (favoriteImgBtn != null)
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
    }

    private void showDisableFavoriteImgBtn() {
        if (favoriteImgBtn != null)
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
    }

    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null)
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null)
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
    }

    private void showEnableBlockImgBtn() {
        if (blockImgBtn != null)
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_block_s));
    }

    private void showDisableBlockImgBtn() {
        if (blockImgBtn != null)
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_block));
    }

    private void setDefaultFireImgBtn() {
        if (chatGalleryBtn != null)
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
    }

    private void setDefaultAddMemberImgBtn() {
        if (addMemberImgBtn != null)
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
    }

    private void setDefaultSettingImgBtn() {
        if (settingImgBtn != null) {
            Drawable img = Tools.getVectorDrawableWithAttr(
                    this,
                    R.attr.color_bg_white_black,
                    R.drawable.ic_chat_menu_settings);
            settingImgBtn.setImageDrawable(img);
        }
    }

    private void setDefaultClearImgBtn() {
        if (deleteImgBtn != null) {
            Drawable img = Tools.getVectorDrawableWithAttr(
                    this,
                    R.attr.color_bg_white_black,
                    R.drawable.ic_chat_menu_delete);
            deleteImgBtn.setImageDrawable(img);
        }
    }

    private void setDefaultSearchImgBtn() {
        if (searchImgBtn != null) {
            Drawable img = Tools.getVectorDrawableWithAttr(
                    this,
                    R.attr.color_bg_white_black,
                    R.drawable.ic_icon_chat_search);
            searchImgBtn.setImageDrawable(img);
        }
    }

    /**
     * Both progress senders build the same message: what 0, arg1 the message type, obj the
     * payload. The handler gets the current adapter before each send. When the handler is null the
     * message is dropped.
     */
    private void sendUpdateProgressBarMessage(Object message, int messageType, long delayMillis) {
        Message updateMsg = new Message();
        updateMsg.what = 0;
        updateMsg.arg1 = messageType;
        updateMsg.obj = message;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(updateMsg, delayMillis);
        }
    }

    private void sendRemoveProgressBarMessage(Object message, int messageType, long delayMillis) {
        Message removeMsg = new Message();
        removeMsg.what = 0;
        removeMsg.arg1 = messageType;
        removeMsg.obj = message;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(removeMsg, delayMillis);
        }
    }

    /********** Share Sheet functions start**********/

    public void showShareFunctionBottomSheet(ChatMessage message) {
        // BottomSheetBehavior.from requires bottomSheet to be a direct child of a
        // CoordinatorLayout and throws otherwise. An expanded persistent sheet is collapsed before
        // the dialog opens.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);
        LinearLayout lytForward = view.findViewById(R.id.lyt_forward);
        lytForward.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            ArrayList<ChatMessage> list = new ArrayList<>();
            list.add(message);
            goForwardActivity(list);
        });

        LinearLayout lytAddPost = view.findViewById(R.id.lyt_add_post);
        lytAddPost.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onAddToPostClick(message);
        });

        LinearLayout lytAddSafeBox = view.findViewById(R.id.lyt_add_to_safebox);
        lytAddSafeBox.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeBoxClick(message);
        });

        LinearLayout lytAddMobileStorage = view.findViewById(R.id.lyt_add_to_mobile);
        // "Save to mobile" is offered only when the media file is present locally.
        lytAddMobileStorage.setVisibility(checkIsFileExists(message) ? View.VISIBLE: View.GONE);
        lytAddMobileStorage.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeToMobile(message);
        });

        // A new dialog is built on each call. The dismiss listener clears the field so the click
        // handlers above skip dismissing a dialog that is already gone.
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // FLAG_TRANSLUCENT_STATUS is only added from Lollipop up, and only when the dialog has a
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    /**
     * Only types 2, 6 and 8 can report true; every other type returns false. For those three types
     * the stored path must be non-null, since new File(null) throws NullPointerException.
     */
    private boolean checkIsFileExists(ChatMessage message) {
        int messageType = message.getMsgType();
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), messageType);
        boolean fileExist = false;
        // 2: image, 6: video, 8: file
        switch (messageType) {
            case 2:
                File imgFile = new File(msgContentBean.getImage_path());
                if (imgFile.exists()) fileExist = true;
                break;
            case 6:
                File videoFile = new File(msgContentBean.getVideo_path());
                if (videoFile.exists()) fileExist = true;
                break;
            case 8:
                File file = new File(msgContentBean.getFile_path());
                if (file.exists()) fileExist = true;
                break;
        }
        return fileExist;
    }

    private void createPostAction() {
        // Nothing happens without a contact. The result comes back with request code 37.
        if (contact != null) {
            String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
            String chatName = contact.getAccountName();
            Intent intent = new Intent(this, CreatePostActivity.class);
            intent.putExtra("EXTRA_ROOM_ID", roomId);
            intent.putExtra("EXTRA_POST_TARGET", chatName);
            goActivityForResult(intent, 37);
        }
    }

    /**
     * This needs a non-null contact, since its user id and display name are read directly. The
     * menu is reset to Normal before leaving.
     */
    private void goKanBan() {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, false);
        intent.putExtra(KanbanBoardActivity.PARAM_CONTACT_NAME, contact.getDisplayName());
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    /**
     * Same as goKanBan, with the chat message passed along so the board opens straight into
     * creating a card from it.
     */
    private void goKanBanAndCreateCard(ChatMessage message) {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        intent.putExtra(KanbanBoardActivity.PARAM_CONTACT_NAME, contact.getDisplayName());
        intent.putExtra(KanbanBoardActivity.PARAM_CREATE_CARD_DIRECTLY, true);
        intent.putExtra("EXTRA_KANBAN_MESSAGE", message);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    /********** Mute functions start**********/

    private void showCustomTimeSelector() {
        View view = getLayoutInflater().inflate(R.layout.delete_time_picker, null);
        NumberPicker npDay = view.findViewById(R.id.numberPicker1);
        NumberPicker npHour = view.findViewById(R.id.numberPicker2);
        NumberPicker npMinute = view.findViewById(R.id.numberPicker3);

        // Each displayed-values array must hold max - min + 1 entries (31, 24 and 60 here).
        // NumberPicker rejects a shorter array.
        npDay.setMinValue(0);
        npDay.setMaxValue(30);
        final String[] displayedDayValues = Tools.getNumberDisplayStr(31);
        npDay.setDisplayedValues(displayedDayValues);

        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        final String[] displayedHourValues = Tools.getNumberDisplayStr(24);
        npHour.setDisplayedValues(displayedHourValues);

        npMinute.setMinValue(0);
        npMinute.setMaxValue(59);
        final String[] displayedMinuteValues = Tools.getNumberDisplayStr(60);
        npMinute.setDisplayedValues(displayedMinuteValues);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.btn_cutomize));
        alertDialogBuilder.setView(view);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
                    long setDay = npDay.getValue();
                    long setHour = npHour.getValue();
                    long setMin = npMinute.getValue();
                    // An all-zero pick closes the dialog instead of passing 0, because
                    // updateKeepMuteMillisecond treats 0 as unmute.
                    if (setDay == 0 && setHour == 0 && setMin == 0) {
                        dialog.cancel();
                    } else {
                        // The sum must stay in long with L literals. The largest pick, 30 days 23
                        // hours 59 minutes, is 2,592,000,000 + 82,800,000 + 3,540,000 =
                        // 2,678,340,000 ms, which is above Integer.MAX_VALUE (2,147,483,647). For
                        // example, 1 day 2 hours 30 minutes gives 86,400,000 + 7,200,000 +
                        // 1,800,000 = 95,400,000 ms.
                        long totalSetTime = (setDay * 86400000L) +
                                (setHour * 3600000L) +
                                (setMin * 60000L);
                        updateKeepMuteMillisecond(totalSetTime);
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns null until the dialog is shown, so the buttons are recolored only
        // after show().
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    private void showMuteBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);
        View lyt30Minutes = view.findViewById(R.id.lyt30Minutes);
        lyt30Minutes.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 1,800,000 ms is 30 minutes, 7,200,000 is 2 hours and 28,800,000 is 8 hours.
            updateKeepMuteMillisecond(1800000L);
        });

        View lyt2Hours = view.findViewById(R.id.lyt2Hours);
        lyt2Hours.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(7200000L);
        });

        View lyt8Hours = view.findViewById(R.id.lyt8Hours);
        lyt8Hours.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(28800000L);
        });

        View lytCustomize = view.findViewById(R.id.lytCustomize);
        lytCustomize.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });

        View lytUntilTurnBackOn = view.findViewById(R.id.lytUntilTurnBackOn);
        lytUntilTurnBackOn.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // -1 means muted until the user turns it back on.
            updateKeepMuteMillisecond(-1);
        });

        View lytCancel = view.findViewById(R.id.lytCancel);
        lytCancel.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    // -1 mutes until turned back on, 0 unmutes, any other value mutes for that many milliseconds
    private void updateKeepMuteMillisecond(long setTime) {
        if (setTime == -1) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(true);
        } else if (setTime == 0) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(false);
        } else {
            // A timed mute is stored as an absolute expiry on the synced clock, with the mute flag
            // left false. For example, 30 minutes picked at time T stores T + 1,800,000.
            long totalSetTime = setTime + SyncTimeUtil.getTime();
            contact.setKeepMuteMillisecond(totalSetTime);
            contact.setMute(false);
        }

        // The label and button follow Tools.isMute(contact), not the raw flag, so a timed mute
        // still shows as muted.
        if (Tools.isMute(contact)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        // The no-disturb icon is left as it is for blocked contacts.
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }
        // The database row is written first and then the same contact is put into the shared
        // GlobalData cache, so later readers see the new mute state.
        SecureCommDBManager.getInstance(account).updateKeepMuteMillisecond(contact);
        GlobalData.getInstance(account).addContact(contact);
    }

    @Override
    protected void sendIsTypingMessage() {
        // The typing notice is sent only when this contact's noRead setting is off, global
        // no-read-receipts is off and the contact is not a bot.
        if (!contact.noRead() && !getGlobalNoReadReceipts() && (!contact.isBotAccount())) {
            WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE0, contact.getUserId());
        }
    }

    private void showWebViewDialog() {
        isShowingWebViewDialog = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        webviewDialogFragment = new WebviewDialogFragment();
        webviewDialogFragment.setContext(this);
        webviewDialogFragment.setActivity(this);
        webviewDialogFragment.setWebSiteUrl(websiteUrl);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets the fragment be added even after state is saved, at the
        // cost that the transaction can be lost if the activity is restored.
        transaction.add(android.R.id.content, webviewDialogFragment).addToBackStack(null).commitAllowingStateLoss();
        webviewDialogFragment.setOnCallbackResult(() -> {
            if (null != webviewDialogFragment && webviewDialogFragment.isAdded()) {
                // The flag is cleared, the fragment dismissed and the web view frame shrunk to 1
                // px only after a 100 ms delay. The callback does nothing if the fragment is no
                // longer added.
                mHandler.postDelayed(() -> {
                    isShowingWebViewDialog = false;
                    webviewDialogFragment.dismiss();
                    chatWebViewFrame.getLayoutParams().height = 1;
                    chatWebViewFrame.requestLayout();
                }, 100);
            }
        });
    }

    /********** Media functions start**********/

    private void onSafeToMobile(ChatMessage message) {
        int messageType = message.getMsgType();
        switch (messageType) {
            case 2:
                saveImageAction(message);
                break;
            case 6:
                saveVideoAction(message);
                break;
            case 8:
                saveFileAction(message);
                break;
        }
    }

    private void saveImage(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

        String image_path = msgContentBean.getImage_path();
        String gif_path = msgContentBean.getGif_path();
        File imgFile = new File(image_path);
        File gifFile = new File(gif_path);
        File finalFile = gifFile;
        String fileName = "";
        // A GIF copy is preferred when its file exists. Otherwise the still image is saved, with
        // ".jpg" appended unless the name already contains it.
        if (finalFile.exists()) {
            fileName = finalFile.getName();
        } else {
            finalFile = imgFile;
            fileName = finalFile.getName();
            if (!fileName.contains(".jpg")) {
                fileName += ".jpg";
            }
        }
        File moveFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
        if (VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(finalFile, moveFile, DefaultChatRoomActivity.this);
            String extension = MimeTypeMap.getFileExtensionFromUrl(moveFile.getAbsolutePath());
            String mimeType = null;
            // A null MIME type leaves the scanner to infer the type from the extension.
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                // The success toast is shown from the scan callback, so it appears only once the
                // scanner reports the file.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{moveFile.getAbsolutePath()}, new String[]{mimeType}, (s, uri) -> showSavedSuccessfullyToast());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Saving an image reports unwritable storage, while the video and file paths return
            // silently.
            Toast.makeText(DefaultChatRoomActivity.this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveVideo(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String video_path = msgContentBean.getVideo_path();
        File oldFile = new File(video_path);
        // With no local copy, the video is downloaded instead and nothing is saved by this call.
        if (!oldFile.exists()) {
            VideoDownloader videoDownloader = new VideoDownloader(DefaultChatRoomActivity.this);
            videoDownloader.downloadVideoNew(message);
            return;
        }
        String fileName = oldFile.getName();
        // The check is contains, not a suffix test, so ".mp4" anywhere in the name stops the
        // append.
        if (!fileName.contains(".mp4")) {
            fileName += ".mp4";
        }
        File moveFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
        if (oldFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(oldFile, moveFile, DefaultChatRoomActivity.this);
            String extension = MimeTypeMap.getFileExtensionFromUrl(moveFile.getAbsolutePath());
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{moveFile.getAbsolutePath()}, new String[]{mimeType}, (s, uri) -> showSavedSuccessfullyToast());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveFile(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String fileName;
        File oldFile = new File(msgContentBean.getFile_path());
        if (!oldFile.exists()) {
            FileDownloader fileDownloader = new FileDownloader(DefaultChatRoomActivity.this, account);
            fileDownloader.downloadFileNew(message);
            return;
        }
        File downloadStorageDir = Tools.getDownloadStorageDir(getString(R.string.app_name));

        String baseName = FilenameUtils.getBaseName(oldFile.getName());
        String ext = FilenameUtils.getExtension(oldFile.getName());

        File checkFile = new File(downloadStorageDir, ext.isEmpty() ? baseName : baseName + "." + ext);
        int index = 0;
        // Append "(index)" to the name until it no longer collides with an existing file
        while (checkFile.exists()) {
            if (ext.isEmpty()) {
                fileName = baseName + "(" + index + ")";
            } else {
                fileName = baseName + "(" + index + ")" + "." + ext;
            }
            checkFile = new File(downloadStorageDir, fileName);
            index++;
        }

        if (oldFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            // This copies into the download folder without a media scan, and the toast follows the
            // copy directly.
            DataGenerator.copyFilePath(oldFile, checkFile);
            showSavedSuccessfullyToast();
        }
    }

    /**
     * Camera and microphone are both required even for a voice-only call. Request code 1 is what
     * the permission result is matched against.
     */
    public void freeCallAction(Contact contact, boolean isVideoCall) {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 1);

        } else {
            goFreeCallActivity(contact, isVideoCall);
        }
    }

    private void takePhotoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // Request code 7 is what the permission result for taking a photo is matched against.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 7);
        } else {
            takePhoto();
        }
    }

    private void recordVideoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO})) {
            // Request code 2 is what the permission result for recording video is matched against.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            }, 2);
        } else {
            recordVideo();
        }
    }

    private void sendVideoAction(String path, boolean flag) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            sendVideo(path, flag);
        }
    }

    private void saveImageAction(ChatMessage message) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            saveImage(message);
        }
    }

    private void saveVideoAction(ChatMessage message) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveVideo(message);
        }
    }

    private void saveFileAction(ChatMessage message) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveFile(message);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        super.onTextChanged(s, start, before, count);

        // Each keystroke cancels the previous suggestion lookup, so a slow older result cannot
        // replace a newer one.
        if (stickerSuggestionDisposable != null && !stickerSuggestionDisposable.isDisposed()) {
            stickerSuggestionDisposable.dispose();
            stickerSuggestionDisposable = null;
        }

        // No sticker suggestions while editing or quoting. The cancelled lookup above is still not
        // restarted.
        if (currentState == MenuState.EditMenu) {

            return;
        }

        if (currentState == MenuState.QuoteMenu) {
            return;
        }

        // Empty text or the suggestion setting turned off hides the suggestion frame.
        if (s.length() > 0 && PreferenceUtil.getInstance().getStickerSuggestion()) {
            stickerSuggestionDisposable = getSuggestionSticker(s.toString()).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
                        if (list.size() > 0) {
                            loadStickerSuggestionData(list);
                            showMenu(MenuState.StickerSuggestionMenu);
                        } else {
                            stickerSuggestionMainFrame.setVisibility(View.GONE);
                        }
                    });
        } else {
            stickerSuggestionMainFrame.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleQuickChatSearchAction() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    @Override
    protected void setQuickChatUI(boolean bMove) {

        if (quickChatAdapter != null) {
            quickChatAdapter.setCurrentChat(contact);
            String quickChatMode = PreferenceUtil.getInstance().getQuickChatType(account);

            // Bot chats never show the quick chat row or grid, whatever is stored.
            if (contact.isBotAccount()) {
                quickChatMode = "TYPE_GONE";
            }

            switch (quickChatMode) {
                case "TYPE_GONE":
                    break;
                case "TYPE_ONE_ROW":
                    if (bMove) {
                        int index = 0;
                        // Finds the current chat's position. If it is not present, index ends
                        // equal to the list size.
                        for (ChatBean chatBean : quickChatItemList) {
                            Object obj = chatBean.getChatRoom();
                            if (obj instanceof ChatRoom
                                    && ((ChatRoom) obj).getAccountName().equals(contact.getAccountName())) {
                                break;
                            }
                            index++;
                        }

                        int right = Tools.getScreenWidth(this);
                        // Offset is half the screen width minus Tools.dpToPx(22). With a 1080 px
                        // width and 66 px from dpToPx, the item starts 474 px in.
                        right = (right / 2) - Tools.dpToPx(22);
                        quickGridLayoutManager.scrollToPositionWithOffset(index, right);

                    }
                    break;
                case "TYPE_GRID":
                    if (bMove) {
                        int index = 0;
                        for (ChatBean chatBean : quickChatItemList) {
                            Object obj = chatBean.getChatRoom();
                            if (obj instanceof ChatRoom
                                    && ((ChatRoom) obj).getAccountName().equals(contact.getAccountName())) {
                                break;
                            }
                            index++;
                        }
                        quickGridLayoutManager.scrollToPositionWithOffset(index, 0);
                    }
                    break;
            }
            // The quick chat row stays hidden while search is open.
            if (currentState == MenuState.SearchMenu) {
                quickChatLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setQuickChatMode(BaseChatRoomActivity.QuickChatType type) {
        // Nothing is stored when there is no contact or the chat is a bot.
        if (contact != null && !contact.isBotAccount()) {
            PreferenceUtil.getInstance().setQuickChatType(quickChatType, account);
        }
    }

    @Override
    protected boolean isCurrentChatroom(Object chatRoom) {
        // Requires contact to be set, since its account name is read without a null check.
        return (chatRoom instanceof ChatRoom) && ((ChatRoom) chatRoom).getAccountName().equals(contact.getAccountName());
    }

    private boolean isInArea(int x, int y, int left, int top, int width, int height) {
        // Half-open bounds: with left 10 and width 5, x from 10 to 14 is inside.
        return (x >= left && x < left + width && y >= top && y < top + height);
    }

    @Override
    public void refreshRoomUI() {

    }

    @Override
    public void connectionLost(Throwable throwable) {

    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

    }

    @Override
    public void onContactNameClick(String userName) {

    }

    private static class UpdateProgressBarHandler extends Handler {
        /**
         * Must be set before any message arrives, since handleMessage uses adapter without a null
         * check.
         */
        public void setAdapter(ChatMessageAdapter adapter) {
            this.adapter = adapter;
        }

        ChatMessageAdapter adapter;

        UpdateProgressBarHandler() {

        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    long id = (long) message.obj;
                    int progress = message.arg1;
                    HashMap<Long, Integer> map = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // Progress is dropped once the play status for this id is anything other than
                    // 2. That removes every pending progress message, for all ids.
                    if (map != null && map.containsKey(id) && map.get(id).intValue() != 2) {
                        adapter.removeVideoProgress(id);
                        removeMessages(0);
                    } else {
                        adapter.setVideoProgress(id, progress);
                    }
                    break;
                case 1:
                    id = (long) message.obj;
                    adapter.removeVideoProgress(id);
                    removeMessages(0);
                    break;
            }
        }
    }

    private static class CountDownHandler extends Handler {
        private static final int MSG_COUNTDOWN = 15;
        private ListView messageList;
        private final WeakReference<DefaultChatRoomActivity> mActivity;
        private boolean fStop = true;

        CountDownHandler(ListView listView, DefaultChatRoomActivity activity) {
            messageList = listView;
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Ticks every 1000 ms while started, updating countdown text only for visible rows.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean bRefresh = false;
            for (int i = messageList.getFirstVisiblePosition(); i <= messageList.getLastVisiblePosition(); i++) {
                // Child views are indexed from the first visible row, not from the adapter
                // position.
                View v = messageList.getChildAt(i - messageList.getFirstVisiblePosition());
                ChatMessageHolder holder = (ChatMessageHolder) v.getTag();
                if (holder.message.isReadToDeleteMsg() && holder.message.getBurn_time() != 0) {
                    // Skips visible positions that are beyond the adapter's count.
                    if (i < messageList.getAdapter().getCount()) {
                        if (((ChatMessageAdapter) messageList.getAdapter()).updateCountDownText(i, v, messageList)) {
                            bRefresh = true;
                        }
                    }
                }
            }
            // A single notifyDataSetChanged per tick, however many rows changed.
            if (bRefresh) {
                ((ChatMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();
            }
            // The next tick is scheduled before the call check. That check also needs a live
            // activity that is in a call.
            if (!fStop) {
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            }
            DefaultChatRoomActivity activity = mActivity.get();
            if (activity != null && activity.isCalling) {
                // When the call has ended, the call button icon and isCalling are reset. Later
                // ticks then skip this block.
                if (activity.isRtcCalling() == false) {
                    if (activity.btnRtcCall != null) {
                        activity.btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(activity,
                                R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
                    }
                    activity.isCalling = false;
                }
                activity.checkUpdateKeywordMessages();
                activity.checkUpdateNoLinkMessages();
            }
        }

        /**
         * A tick already running sees fStop and does not reschedule.
         */
        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        public void start() {
            fStop = false;
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    public static class UiHandler extends Handler {

        private DefaultChatRoomActivity chatRoomActivity;
        static final int REFRESH_CHAT_LIST = 0;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CHAT_LIST_TO_BOTTOM = 5;
        private long lastRefreshTime = 0;

        UiHandler(DefaultChatRoomActivity chatRoomActivity, HandlerThread handlerThread) {
            // This handler runs on the given HandlerThread's looper, so database reads happen off
            // the main thread. Every view change must go through runOnUiThread.
            super(handlerThread.getLooper());
            this.chatRoomActivity = chatRoomActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A new list for each message. The worker fills it, and only the posted UI lambda
            // reads it afterwards.
            ArrayList<ChatMessage> messageList = new ArrayList<>();
            // Refreshes are throttled to one every 500 ms
            if (msg.what == REFRESH_CHAT_LIST || msg.what == REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM || msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                // Computes how long until 500 ms have passed since the last refresh. With the last
                // refresh at 1000 and now 1200, refreshInt is 300, so the refresh is re-posted 300
                // ms later instead of running now.
                long refreshInt = lastRefreshTime + 500 - SyncTimeUtil.getTime();
                if (refreshInt > 0) {
                    if (msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                        // Only one delayed bottom refresh is kept pending. Repeated requests
                        // inside the window collapse into it.
                        if (!hasMessages(REFRESH_CHAT_LIST_TO_BOTTOM)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST_TO_BOTTOM, refreshInt);
                        }
                    } else {
                        // Plain and no-scroll refreshes both collapse into a single delayed
                        // REFRESH_CHAT_LIST. The scroll choice is made again when it runs.
                        if (!hasMessages(REFRESH_CHAT_LIST)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST, refreshInt);
                        }
                    }
                    return;
                } else {
                    // Reads as "at the last message, or asked to go to the bottom". In either case
                    // the refresh becomes REFRESH_CHAT_LIST and scrolls down. Otherwise it becomes
                    // a refresh that keeps the scroll position. This is why the switch has no case
                    // for REFRESH_CHAT_LIST_TO_BOTTOM.
                    if (!(!chatRoomActivity.isAtLastMessage() && msg.what != REFRESH_CHAT_LIST_TO_BOTTOM)) {
                        msg.what = REFRESH_CHAT_LIST;
                    } else {
                        msg.what = REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                    }
                }
            }
            // This runs for every message that gets past the throttle, including SELECT_LAST_ITEM
            // and REFRESH_CHAT_LIST_TO_UNREAD. Those also push back the next list refresh by 500
            // ms.
            lastRefreshTime = SyncTimeUtil.getTime();

            int messageId = -1;

            switch (msg.what) {
                case SELECT_LAST_ITEM: {
                    // Selection is posted to the UI thread because this handler runs on a worker
                    // looper.
                    chatRoomActivity.runOnUiThread(() -> chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1));
                    break;
                }

                case REFRESH_CHAT_LIST: {
                    Log.d(TAG, "REFRESH_CHAT_LIST ");
                    messageId = -1;
                    chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), messageList);

                    // Always -1 in this branch, so no unread anchor is passed to the adapter.
                    final int finalUnreadPosition = messageId;

                    chatRoomActivity.runOnUiThread(() -> {

                        chatRoomActivity.updateDisplayCount(messageList.size(), false, true);

                        ChatMessageAdapter adapter = (ChatMessageAdapter) chatRoomActivity.messageList.getAdapter();

                        adapter.setContact(chatRoomActivity.contact);
                        adapter.setChatMessage(messageList, chatRoomActivity.getSendRead(), finalUnreadPosition, true);
                        chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1);

                        // The contact's latest message ends their typing. Clearing the list and
                        // starting the ticker makes the next tick find it empty, blank the labels
                        // and stop.
                        if (messageList.size() > 0 && messageList.get(messageList.size() - 1).getOwner().equals(chatRoomActivity.contact.getAccountName())) {
                            chatRoomActivity.mTypingMessageList.clear();
                            chatRoomActivity.myUiHandler.start();
                        }
                    });
                    break;
                }
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM: {
                    Log.d(TAG, "REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM ");

                    // While the list shows an older range, only newer rows are loaded, so the
                    // current position is not reset to the newest page.
                    if (chatRoomActivity.isLoadDataNotFromNewest) {
                        chatRoomActivity.loadNewerData(false);
                    } else {
                        chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), messageList);
                        chatRoomActivity.runOnUiThread(() -> {
                            chatRoomActivity.updateDisplayCount(messageList.size(), false, true);

                            ChatMessageAdapter adapter = (ChatMessageAdapter) chatRoomActivity.messageList.getAdapter();

                            adapter.setContact(chatRoomActivity.contact);
                            adapter.setChatMessage(messageList, chatRoomActivity.getSendRead(), -1, true);
                        });
                    }
                    chatRoomActivity.runOnUiThread(() -> {
                        if (chatRoomActivity.unreadCount > 0) {
                            chatRoomActivity.textNewMessageCount.setVisibility(View.VISIBLE);
                            chatRoomActivity.textNewMessageCount.setText(String.valueOf(chatRoomActivity.unreadCount));
                        } else {
                            chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);
                        }
                    });
                    break;
                }
                case REFRESH_CHAT_LIST_TO_UNREAD: {
                    messageId = chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), messageList);
                    int finalMessageId1 = messageId;
                    chatRoomActivity.runOnUiThread(() -> {
                        chatRoomActivity.updateDisplayCount(messageList.size(), false, true);

                        ChatMessageAdapter adapter = (ChatMessageAdapter) chatRoomActivity.messageList.getAdapter();

                        adapter.setContact(chatRoomActivity.contact);
                        adapter.setChatMessage(messageList, chatRoomActivity.getSendRead(), finalMessageId1, true);
                        chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);
                        // -1 from getMessages means no position to jump to, so the last loaded row
                        // is selected.
                        if (finalMessageId1 == -1) {
                            chatRoomActivity.messageList.setSelection(messageList.size() - 1);
                        } else {
                            chatRoomActivity.messageList.setSelection(finalMessageId1);
                        }
                        // Marks that the first jump to unread has been done.
                        chatRoomActivity.fCreate = false;
                    });
                    break;
                }
                default:

                    break;
            }
        }
    }

    private static class MyUiHandler extends Handler {
        private static final String[] dots = {".", "..", "..."};
        private static final int MSG_TYPING_COUNTDOWN = 20;
        private int mIsTypingDotsIndex = 0;
        private int MAX_DISPLAY_COUNTS = 3;
        private int MAX_DISPLAY_LENGTH = 27;
        private int mCurrentDisplayCount = 0;
        private boolean fStop = true;
        private final WeakReference<DefaultChatRoomActivity> mActivity;

        public MyUiHandler(DefaultChatRoomActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ticks arriving after the activity is collected do nothing.
            DefaultChatRoomActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_TYPING_COUNTDOWN:
                        if (activity.mTypingMessageList.size() > 0) {
                            mCurrentDisplayCount = 0;
                            StringBuffer buffer = new StringBuffer();
                            Iterator<TypingMessageBean> it = activity.mTypingMessageList.iterator();
                            while (it.hasNext()) {
                                TypingMessageBean typingMessageBean = it.next();

                                /* remove typing message after 5 sec for UI*/
                                if (typingMessageBean.receive_time + 5000 < System.currentTimeMillis()) {
                                    it.remove();
                                    continue;
                                }

                                // At most MAX_DISPLAY_COUNTS names are joined, one per fresh
                                // entry.
                                if (mCurrentDisplayCount >= MAX_DISPLAY_COUNTS) {
                                    break;
                                }

                                mCurrentDisplayCount++;

                                buffer.append(activity.contact.getNameForDisplay());
                                buffer.append(',');
                            }
                            if (buffer.length() > 0) {
                                // Drops the trailing comma left by the loop.
                                buffer.deleteCharAt(buffer.lastIndexOf(","));
                                int length = buffer.length();
                                if (length > MAX_DISPLAY_LENGTH) {
                                    // Deletes up to but not including the last character. A
                                    // 35-char buffer keeps its first 27 chars plus the final char,
                                    // 28 in all.
                                    buffer.delete(MAX_DISPLAY_LENGTH, buffer.length() - 1);
                                }

                                String typingStr = activity.getString(R.string.item_is_typing, "");
                                // Cycles ".", "..", "..." on each 500 ms tick. The index is reset
                                // to 0 whenever the indicator is cleared.
                                typingStr = typingStr + dots[mIsTypingDotsIndex++ % dots.length];
                                activity.textUserName.setText(buffer.toString());
                                activity.textIsTyping.setText(typingStr);

                                // Reschedules every 500 ms until stop is called.
                                if (!fStop) {
                                    sendEmptyMessageDelayed(MSG_TYPING_COUNTDOWN, 500);
                                }
                            } else {
                                activity.textIsTyping.setText("");
                                activity.textUserName.setText("");
                                mIsTypingDotsIndex = 0;
                                stop();
                            }
                        } else {
                            activity.textIsTyping.setText("");
                            activity.textUserName.setText("");
                            mIsTypingDotsIndex = 0;
                            stop();
                        }
                        break;
                    default:
                }
            }
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            DefaultChatRoomActivity activity = mActivity.get();
            if (activity != null) {
                // Only posts when stopped, so repeated start calls never run two tick chains at
                // once. Bot chats never show typing.
                if (fStop) {
                    if (!activity.contact.isBotAccount()) {
                        fStop = false;
                        sendEmptyMessage(MSG_TYPING_COUNTDOWN);
                    }
                }
            }
        }
    }

}
