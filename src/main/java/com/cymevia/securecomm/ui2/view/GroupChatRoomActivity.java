package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.model.GroupChatRoomViewModel;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.GroupMemberAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.stfalcon.imageviewer.StfalconImageViewer;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.haibin.calendarview.Calendar;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import java.io.FileNotFoundException;
import java.util.Map;
import org.jsoup.helper.StringUtil;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.giphy.sdk.core.models.Media;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import java.io.StringReader;
import java.util.ListIterator;
import org.json.JSONObject;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import com.google.gson.JsonArray;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.AtListAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.concurrent.TimeUnit;
import android.view.ContextMenu;
import androidx.core.content.ContextCompat;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.util.ChatroomFunctionControlUtil;
import org.json.JSONArray;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.worker.SyncKeepModel;
import net.lingala.zip4j.exception.ZipException;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymevia.securecomm.api.VolleyErrorListener;
import com.cymevia.securecomm.message.GetMessageBean;
import com.cymevia.securecomm.mqtt.handler.PrevMessageHandler;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.json.JSONException;
import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.mqtt.data.PersonalAnnounceContent;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Parcelable;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import java.util.Date;
import android.os.Message;
import android.view.WindowManager;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;
import android.widget.NumberPicker;
import com.cymevia.securecomm.message.SetReadBean;
import org.apache.commons.io.FilenameUtils;
import android.widget.ListView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.db.data.ChatBean;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * The group chat room screen, which also acts as the listener for MQTT, WebSocket, calendar, list
 * and message-adapter events.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements
        View.OnClickListener,
        MqttCallback,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        OnMediaClickListener,
        SendMessageCallBack,
        OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {
    public static final String KEY_GROUP_CHAT_MESSAGE = "KEY_GROUP_CHAT_MESSAGE";
    public static final String KEY_GROUP_INFO = "KEY_GROUP_INFO";
    public static final String KEY_GROUP_TEMP_HEADER = "KEY_GROUP_TEMP_HEADER";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    public static final String KEY_SCROLL_TYPE = "KEY_SCROLL_TYPE";
    public static final int READ_MESSAGE_DISPLAY_DEFAULT_COUNT = 20;
    private static final String TAG = "GroupChatRoomActivity";

    /**
     * Set in onNewIntent and cleared in onDestroy.
     */
    public static GroupChatRoomActivity instance = null;

    private GroupChatMessageAdapter adapter;

    private SecureCommDBManager dbManager;

    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;

    private TelephonyManager telephonyManager;


    private RecyclerView groupMemberRecycleView;


    // Bottom Sheet Dialog
    private BottomSheetDialog mBottomSheetDialog;
    private View menuView;
    private BottomSheetBehavior mBehavior;
    private View bottomSheet;

    private LinearLayout addMemberLayout;
    private LinearLayout settingLayout;
    private LinearLayout deleteLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout muteLayout;
    private LinearLayout leaveLayout;
    private LinearLayout searchLayout;
    private LinearLayout memberLayout;
    private LinearLayout chatGalleryLayout;
    private RelativeLayout speakerLayout;
    private TextView textUnreadCount;
    private TextView textLastMsg;

    private String groupChatRoomTitle;
    public GroupInfo groupInfo;

    private GroupMemberAdapter groupMemberAdapter;


    private ImageButton settingImgBtn;
    private ImageButton memberImgBtn;
    private ImageButton searchImgBtn;
    private ImageButton chatGalleryBtn;
    private ImageButton addMemberImgBtn;
    private ImageButton deleteImgBtn;
    private ImageButton favoriteImgBtn;
    private ImageButton muteImgBtn;
    private ImageButton leaveImgBtn;

    private ImageButton groupMemberButtonArrow;
    private ImageButton addPostBtn;


    private TextView textAddFav;
    private TextView textMute;
    private TextView textChatroomSetting;
    private TextView textMember;
    private TextView textInvite;
    private TextView textLeave;
    private TextView textSpeaker;
    private TextView txtBurnAfterRead;
    private TextView txtClearAll;

    private CountDownHandler countDownHandler;
    private UiHandler uiHandler;
    private UpdateProgressBarHandler updateProgressBarHandler;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private Thread getReadThread;

    private GroupChatRoomViewModel mModel;
    private StfalconImageViewer mStfalconImageViewer;
    private LottieAnimationView lottieAnimationView;
    CalendarView mCalendarView;
    private SimpleDateFormat dateFormat;

    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private SendMessageManager sendMessageManager;
    private HashMap<Integer, Long> sendMessage;

    private String newAesKey;
    private long newKeyId;

    private int currentHandleIndex;
    private int visibleItemCount;
    /**
     * Counts new messages that arrive while the user is not at the last message.
     */
    private int unreadCount = 0;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean fChangeKey = false;
    private boolean fCreate = true;
    /**
     * Set once this account is removed from the group. After that, group updates are ignored while
     * the room closes.
     */
    private boolean fKicked = false;
    private boolean fNeedRefreshContact = false;
    private int mDisplayCount = 20;
    /**
     * -1 means no visible position has been recorded yet.
     */
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private boolean mIsGetToEmpty = false;
    private boolean isFirstHide = true;
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();

    /**
     * for file and video manager
     **/
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    /**
     * Message id to the downloader running for it, used to cancel that download.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();

    private HashMap<Long, Intent> intentMap = new HashMap<>();
    /**
     * Shared parser reused by getCopyString. The download paths create their own.
     */
    private JsonParser jsonParser = new JsonParser();

    private View parentView;

    private List<GroupChatMessage> targetMessageList = new ArrayList<>();
    /**
     * -1 means no message to scroll to.
     */
    private long scrollToMsgId = -1;
    /**
     * Defaults to 1, which selects the pin alert text.
     */
    private int scrollType = 1;

    private LottieAnimationView specialEffectsView;

    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;

    private ImageView speakerThumb;
    private LinearLayout speakerTextLayout;


    private final MyUiHandler myUiHandler = new MyUiHandler(this);

    boolean showDownloadVideoFailToast = true;
    boolean showDownloadFileFailToast = true;


    //search view
    private SearchView searchView;
    private RecyclerView searchResult;
    private TextView searchNumber;
    private ImageButton btnSearchUp;
    private ImageButton btnSearchDown;
    private ImageButton btnSearchByDate;
    private TextView searchTotal;
    private TextView searchYear;
    private TextView searchMonth;
    private Button btnSwitchFilter;

    private SearchMessageAdapter searchAdapter;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private ArrayList<GroupChatMessage> searchMessagesForCalendar;
    private String queryStr = "";
    private int mCurrentSearchPosition = -1;
    private boolean isInAtSearchMode = false;

    private boolean isAddNewestMessage;
    private boolean isAddOldestMessage;
    private boolean isLoadDataNotFromNewest;
    private boolean hasUnsended = false;

    /**
     * A single-thread executor runs tasks one at a time in the order they are queued, so in the
     * safe box result the duplicate cleanup always finishes before the upload and download that
     * follow it.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();

    private GroupInviteDialogFragment groupInviteDialogFragment;
    private String tempHeader = "";
    private long lastLoadMsgTime = 0;
    private long globalAdminLevel = 0;

    private boolean isNeedShowSearchLayout = false;

    /**
     * When true, together with a non-empty speakerAccount, the reload after a resend lists only
     * that account's messages.
     */
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";
    private GroupChatMessage speakerLastMessage = null;
    /**
     * -1 until the first typing event loads it, and 0 when we have never sent a message here.
     */
    private long lastSendTime = -1;

    // Hides the date frame two seconds after it was shown
    private CountDownTimer textDataCountDownTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onFinish() {
            GroupChatRoomActivity.this.dateFrame.setVisibility(View.INVISIBLE);
        }

        // The interval equals the total time, so only onFinish matters.
        @Override
        public void onTick(long millisUntilFinished) {
        }
    };


    /**
     * A tap on the list returns the menu to Normal, except in the multi-select, quote, edit and
     * search modes, which must survive the tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentState == MenuState.DeleteMenu ||
                currentState == MenuState.ForwardMenu ||
                currentState == MenuState.QuoteMenu ||
                currentState == MenuState.EditMenu ||
                currentState == MenuState.SearchMenu) {
        } else
            showMenu(MenuState.Normal);

    }



    /**
     * A positive schedule time sends the audio as a scheduled message behind a progress dialog,
     * without requestId. Otherwise it is sent at once under requestId. Both paths end scheduling
     * and re-enable quote restore on the next unsend.
     */
    @Override
    void doUploadAudioFile(File audioFile, String requestId) {
        if (getScheduleTaskTime() > 0) {
            Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
            Tools.setMarketingMissionLog(7, account);
            Tools.setMarketingMissionLog(36, account);
            showProgressDialog();
            sendGroupMessagePresenter.sendScheduleAudio(
                    groupInfo, audioFile,
                    recordUtil.getAudioDuration(), getScheduleTaskTime()
            );

        } else {
            Log.writeEventLogToFireBase(Log.K_group_send_voice_msg, null, this);
            Tools.setMarketingMissionLog(36, account);
            sendGroupMessagePresenter.sendAudioMessageExtra(
                    groupInfo, audioFile,
                    recordUtil.getAudioDuration(), requestId);
        }
        setScheduling(false);
        hasUnsended = false;
    }

    /**
     * Stays pinned to the bottom only when the user was already at the last message. Otherwise it
     * refreshes without moving the list.
     */
    @Override
    void handleScrollBar() {
        if (fAtLastMessage) {
            refresh();
        } else {
            refreshNoScroll();
        }
    }

    @Override
    public void onUrlPreviewClick(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        customStartActivity(intent);
    }

    @Override
    public void onContactNameClick(String name) {
        isInAtSearchMode = false;
        if (editMessage != null && editMessage.getText() != null) {
            String content = editMessage.getText().toString() + " @" + name + " ";
            editMessage.setText(content);
            editMessage.setSelection(editMessage.getText().length());
            showMenu(MenuState.Normal);
            waitToShowSoftKeyboard(50);
        }
    }

    /**
     * message may be a holder or a bare GroupChatMessage. Any other type throws
     * ClassCastException. The menu is kept in Delete, Forward and Quote modes; any other mode
     * returns to Normal. Unsend goes ahead only if enableDeleteForEveryone accepts the one-item
     * list.
     */
    @Override
    public void onUnsendClick(Object message) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
        if (currentState == MenuState.DeleteMenu ||
                currentState == MenuState.ForwardMenu ||
                currentState == MenuState.QuoteMenu) {
        } else
            showMenu(MenuState.Normal);
        final GroupChatMessage msg;

        if (message instanceof GroupChatMessageHolder) {
            GroupChatMessageHolder holder = (GroupChatMessageHolder) message;
            msg = holder.message;

        } else {
            msg = (GroupChatMessage) message;
        }

        ArrayList<GroupChatMessage> list = new ArrayList<>();
        list.add(msg);
        if (enableDeleteForEveryone(list)) {
            unsendMessage(msg);
        }

    }

    /**
     * Opens the shared location in the Google Maps app. Locale.US keeps '.' as the decimal mark,
     * giving e.g. "geo:25.033000,121.565000?q=..." on every device locale. If that app can't
     * resolve the intent, the tap does nothing.
     */
    @Override
    public void onMapClick(Object message) {
        final GroupChatMessage msg;

        if (message instanceof GroupChatMessageHolder) {
            GroupChatMessageHolder holder = (GroupChatMessageHolder) message;
            msg = holder.message;

        } else {
            msg = (GroupChatMessage) message;
        }
        MsgContentBean msgContentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
        if (msgContentBean.getLocationInfo() != null) {
            String uriString = String.format(Locale.US, "geo:%f,%f?q=%s",
                    msgContentBean.getLocationInfo().latitude,
                    msgContentBean.getLocationInfo().longitude,
                    msgContentBean.getMsg());
            Log.d(TAG, uriString);

            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(getPackageManager()) != null) {
                super.startActivity(intent);
            }
        }
    }


    /**
     * Takes back one message and puts its text back in the input box. Text content is read before
     * the message is deleted, because the deleted row can't be read afterwards. The delete is
     * published first and then removed locally. The last message id is then worked out again from
     * what is left.
     */
    private void unsendMessage(GroupChatMessage msg) {
        if (msg == null) {
            return;
        }

        Log.writeEventLogToFireBase(Log.k_group_delete_quick_unsent, null, this);
        Tools.setMarketingMissionLog(10, account);

        MsgContentBean msgContentBean;
        String strMsg = "";
        int editTextCursorPosition = 0;
        GroupChatMessage quoteMsg = null;
        if (msg.getMsgType() == 0) {
            msgContentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
            // A quote is re-attached only if one isn't already being composed, so an open quote is
            // not replaced.
            if (msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0 && currentState != MenuState.QuoteMenu) {
                quoteMsg = dbManager.getGroupMessageByGlobalId(msgContentBean.getQuoteGlobalId(), true);
            }
            // The cursor goes to the end of the restored text, ahead of any draft. For example,
            // unsent "hi" with draft "ok" gives "hi\n\nok" with the cursor at 2.
            editTextCursorPosition = msgContentBean.getMsg().length();
            String edit = editMessage.getText().toString();
            if (edit.isEmpty()) {
                strMsg = msgContentBean.getMsg();
            } else {
                strMsg = msgContentBean.getMsg() + "\n\n" + edit;
            }
        }
        ArrayList<GroupChatMessage> list = new ArrayList<>();
        list.add(msg);

        publishDeleteMessage(list);
        dbManager.deleteGroupMessage(list);

        // Lambdas can only capture effectively final locals, and strMsg, editTextCursorPosition
        // and quoteMsg are reassigned above, so these copies are needed.
        String tempContent = strMsg;
        int tempCursor = editTextCursorPosition;
        GroupChatMessage tempQuoteMsg = quoteMsg;

        ArrayList<GroupChatMessage> messageList = new ArrayList<>();
        // In speaker-filter mode only that speaker's latest 25 messages are reloaded. Otherwise
        // the latest 25 of the whole group are reloaded.
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), 25, messageList, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), 25, messageList);
        }

        // 更新顯示筆數
        updateDisplayCount(messageList.size(), false, true);
        // The group's last message id and time come from the newest row left. They fall back to -1
        // when nothing is left.
        if (messageList.size() > 0) {
            dbManager.updateGroupLastMessageID(groupInfo.getId(),
                    messageList.get(messageList.size() - 1).getId(), messageList.get(messageList.size() - 1).getServerTime());
        } else
            dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();
        runOnUiThread(() -> {
            // Non-text messages leave tempContent empty, so the input box is left as it is, but
            // the success toast is still shown.
            if (!tempContent.isEmpty()) {
                editMessage.setText(tempContent);
                editMessage.setSelection(tempCursor);
                // The quote is restored only once until hasUnsended is cleared again, which
                // happens after a send in doUploadAudioFile.
                if (!hasUnsended) {
                    if (tempQuoteMsg != null) {
                        onQuoteClick(tempQuoteMsg);
                    }
                    hasUnsended = true;
                }
            }
            showToast(getString(R.string.text_unsent_success));
        });
    }

    /**
     * Keyboard and menu changes are posted to the UI thread. The message itself is handled on the
     * calling thread.
     */
    @Override
    public void onMediaClick(Object message, boolean isQuote) {
        runOnUiThread(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
            if (currentState == MenuState.DeleteMenu || currentState == MenuState.ForwardMenu) {

            } else
                showMenu(MenuState.Normal);
        });

        GroupChatMessage msg;
        if (message instanceof GroupChatMessageHolder) {
            GroupChatMessageHolder holder = (GroupChatMessageHolder) message;
            msg = holder.message;
        } else {
            msg = (GroupChatMessage) message;
        }

        // While filtering by speaker, a tap only jumps to the message by its global id and does
        // not open its content.
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            runOnUiThread(() -> scrollToPinMessage(msg.getGlobalId()));
        } else {
            // This runs for every type before the switch. Codes not listed below get only this
            // handling.
            handleMsgTypeMsg(msg, isQuote);
            switch (msg.getMsgType()) {
                case 2:
                case 102:
                    handleMsgTypeImage(msg);
                    break;
                case 8:
                case 105:
                    handleMsgTypeFile(msg);
                    break;
                case 906:
                    handleMsgTypeShareKanbanCard(msg);
                    break;
                case 900:
                case 901:
                case 902:
                case 903:
                case 904:
                    handleMsgTypeKanban(msg);
                    break;
                case 700:
                case 701:
                case 702:
                    handleMsgTypeNewPost(msg);
                    break;
                case 6:
                    handleMsgTypeVideo(msg);
                    break;
                case 33:
                    handleMsgTypeSticker(msg);
                    break;
                case 34:
                    handleMsgTypeContactInfo(msg);
                    break;
                case 130:
                    handleMsgTypeGroupCall(msg);
                    break;
            }
        }
    }

    private void handleMsgTypeSticker(GroupChatMessage msg) {
        // The type is passed as 33, matching the only case that routes here.
        MsgContentBean msgContentBean = new MsgContentBean(msg.getMsg(), 33);
        showSpecificStickerItem(msgContentBean.getProductId(), msgContentBean.getStickerId());
    }

    /**
     * Shared cards carry their own room id in the content.
     */
    private void handleMsgTypeShareKanbanCard(GroupChatMessage msg) {
        MsgContentBean msgContentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
        Intent intent = new Intent(this, KanbanCardEditActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, msgContentBean.getRoomId());
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(intent);
    }

    /**
     * For these types the room is the group the message belongs to, not a value from the content.
     */
    private void handleMsgTypeKanban(GroupChatMessage msg) {
        MsgContentBean msgContentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
        Intent intent = new Intent(this, KanbanCardEditActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(msg.getGroupId()));
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(intent);
    }

    /**
     * Handles a tap on any message. For text, if linkQueue does not open anything: a quoted
     * message jumps to the quoted original when it is the user's own or the quote block was
     * tapped. Otherwise a quote reply to it starts. A plain message from someone else starts a
     * quote reply, and a plain own message does nothing.
     */
    private void handleMsgTypeMsg(GroupChatMessage msg, boolean isQuote) {
        runOnUiThread(() -> {
            if (msg.getMsgType() == 0) {
                boolean isOpened = linkQueue(null, 0);
                if (!isOpened) {
                    MsgContentBean contentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
                    if (contentBean.isQuoteMsg() && contentBean.getQuoteGlobalId() > 0) {
                        if (msg.getOwner().equals(account)) {
                            scrollToPinMessage(contentBean.getQuoteGlobalId());
                        } else {
                            if (isQuote) {
                                scrollToPinMessage(contentBean.getQuoteGlobalId());
                            } else onQuoteClick(msg);
                        }
                    } else {
                        if (!msg.getOwner().equals(account)) {
                            onQuoteClick(msg);
                        }
                    }
                }
            } else {
                linkQueue(null, 2);
            }

        });
    }

    /**
     * Reads "user_name" from the message JSON. Bad JSON or a missing field throws, and the
     * exception is caught and printed. A name with no matching contact shows nothing.
     */
    private void handleMsgTypeContactInfo(GroupChatMessage message) {
        try {
            String userName = new JsonParser().parse(message.getMsg()).getAsJsonObject().get("user_name").getAsString();
            Contact contact = dbManager.getContactByAccountName(userName);
            if (contact != null) {
                runOnUiThread(() -> showContactCard(contact));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag stops quick repeat taps from launching a second viewer. This method only sets it.
     */
    private void handleMsgTypeImage(GroupChatMessage message) {
        if (isHandlingMsgTypeImage) return;
        isHandlingMsgTypeImage = true;


        // 單則
        Intent intent = new Intent(this, ImageFullScreenActivity.class);

        // Putting the message and group info into the intent requires these objects to be
        // Parcelable or Serializable.
        intent.putExtra("PARAM_MESSAGE", message);
        intent.putExtra("PARAM_DISPLAY_NAME", textTitle.getText().toString());
        intent.putExtra("PARAM_CONTACT_GROUPINFO", groupInfo);
        startActivityForResult(intent, 3);
    }

    /**
     * Opens the video if it already exists on disk. Otherwise the tap toggles the download: play
     * status 1 starts it, 2 cancels it, 5 only shows the failure toast.
     */
    private void handleMsgTypeVideo(GroupChatMessage downloadMessage) {
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());
        File file = new File((new MsgContentBean(downloadMessage.getMsg(), 6)).getVideo_path());
        if (file.exists()) {
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);
            Uri videoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(GroupChatRoomActivity.this,
                        SecureCommApplication.getContext().getPackageName() + ".fileprovider",
                        file);
            } else {
                videoUri = Uri.fromFile(file);
            }
            useOutsideApp = true;
            VideoDownloader.playVideoUri(videoUri, GroupChatRoomActivity.this, downloadMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        }
        // An own message that is still being prepared or uploaded is cancelled and marked as failed
        if (downloadMessage.getOwner().equals(account) && downloadMessage.getStatus() < 3) {
            // Status 0 is cancelled at the transcoder. Statuses 1 and 2 are cancelled through the
            // FileManager task recorded in uploadFileTask, if one exists.
            if (downloadMessage.getStatus() == 0) {
                VideoRecordUtil.cancelTranscoder(downloadMessage.getId());
            } else if (downloadMessage.getStatus() == 1 || downloadMessage.getStatus() == 2) {
                synchronized (uploadFileTask) {
                    if (uploadFileTask.containsKey(downloadMessage.getId())) {
                        FileManager.getInstance().cancelTask(uploadFileTask.get(downloadMessage.getId()));
                    }
                }
            }
            dbManager.updateGroupMessageStatusById(downloadMessage.getId(), 404);
            adapter.removeVideoProgress(downloadMessage.getId());
            adapter.updateMsgData(downloadMessage);
        }
        // Case 1 falls through after the switch to start a new download. Cases 2 and 5 return and
        // clear the handling flag.
        switch (downloadMessage.getPlay_status()) {
            case 1:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                downloadMessage.setPlay_status(2);
                break;
            case 2:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 1);
                if (videoDownloaderHashMap.get(downloadMessage.getId()) != null) {
                    videoDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                }
                downloadMessage.setPlay_status(1);
                updateProgressBarHandler.removeMessages(0);
                adapter.removeVideoProgress(downloadMessage.getId());
                adapter.updateMsgData(downloadMessage);
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
            case 5:
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
            default:
                break;
        }
        // Each message gets its own downloader, stored by message id, so case 2 can cancel exactly
        // that download. A new tap replaces the previous entry.
        VideoDownloader downloader = new VideoDownloader(this);
        videoDownloaderHashMap.put(downloadMessage.getId(), downloader);
        useOutsideApp = downloader.downloadVideoNew(downloadMessage);
        downloadMessage.setPlay_status(2);
        downloadMessage.setProgress(0);
        // Publishes the message at progress 0 so observers show the download as started.
        downloader.getGroupDownloadMessageData().postValue(downloadMessage);
    }

    /**
     * Like handleMsgTypeVideo, but the cancel and toggle states apply only to files from other
     * members; own files go straight to a download. Here play status is written to the database
     * instead of the in-memory map.
     */
    private void handleMsgTypeFile(GroupChatMessage mDownloadMessage) {
        MsgContentBean msgContent = new MsgContentBean(mDownloadMessage.getMsg(), 8);
        File file = new File(msgContent.getFile_path());
        if (file.exists()) {
            mDownloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(mDownloadMessage.getId(), 4);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, msgContent.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
            return;
        }
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + mDownloadMessage.getStatus());
        if (!mDownloadMessage.getOwner().equals(account)) {
            switch (mDownloadMessage.getPlay_status()) {
                case 1:
                    mDownloadMessage.setPlay_status(2);
                    dbManager.updateMessagePlayStatusById(mDownloadMessage.getId(),
                            2);
                    break;
                case 2:
                    if (fileDownloaderHashMap.get(mDownloadMessage.getId()) != null) {
                        fileDownloaderHashMap.get(mDownloadMessage.getId()).cancelDownload(mDownloadMessage);
                    }
                    mDownloadMessage.setPlay_status(1);
                    dbManager.updateMessagePlayStatusById(mDownloadMessage.getId(),
                            1);
                    adapter.removeFileProgress(mDownloadMessage.getId());
                    refreshNoScroll();
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    return;
                case 5:
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    return;
                default:
                    break;
            }
        }
        FileDownloader downloader = new FileDownloader(this, account);
        fileDownloaderHashMap.put(mDownloadMessage.getId(), downloader);
        downloader.downloadFileNew(mDownloadMessage);
        mDownloadMessage.setPlay_status(2);
        mDownloadMessage.setProgress(0);
        downloader.getGroupDownloadMessageData().postValue(mDownloadMessage);
    }

    /**
     * Handles a failed file download. A FileNotFoundException marks the message as expired; any
     * other error retries until 15 minutes have passed since firstDownloadTime.
     */
    private void downloadFileFail(GroupChatMessage downloadMessage,
                                  Exception e, long firstDownloadTime, AccountManager.OnResponseListener responseListener) {
        if (e instanceof FileNotFoundException) {
            // The file no longer exists on the server: mark the message as expired
            JsonElement jsonElement = new JsonParser().parse(downloadMessage.getMsg());
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateMessageById(downloadMessage.getId(), jsonObject.toString());
            adapter.removeFileProgress(downloadMessage.getId());
            fileDownloaderHashMap.remove(downloadMessage.getId());
            refreshNoScroll();
        } else {
            // The flag is cleared after the first toast, so retries that fail again do not show
            // the toast again.
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                downloadMessage.setPlay_status(5);
                showDownloadFileFailToast = false;
            }
            long currentTime = SyncTimeUtil.getTime();
            long elapsedTime = currentTime - firstDownloadTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
            // Retry for up to 15 minutes after the first attempt
            if (elapsedTime <= 15 * 60 * 1000) {
                FileDownloader retryDownloader = new FileDownloader(this, account);
                retryDownloader.downloadFile(downloadMessage, responseListener, (id, progress1) -> adapter.setFileProgress(downloadMessage.getId(), progress1));
            } else {
                // Past the retry window the downloader entry is dropped, so a later cancel by id
                // finds nothing.
                fileDownloaderHashMap.remove(downloadMessage.getId());
            }
        }
        videoDownloader.setIsHandlingMsgTypeVideo(false);
    }

    /**
     * Bot and broadcast rooms return early, so the search views stay unset there. The other search
     * methods rely on this having run.
     */
    private void initSearchFunction() {
        if (isBotChatRoom || isBroadcastRoom){
            return;
        }
        //1.绑定控件
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        specialEffectsView = findViewById(R.id.specialEffectsView);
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
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnMonthChangeListener(this);
        btnSearchUp.setOnClickListener(this);
        btnSearchDown.setOnClickListener(this);
        btnSearchByDate.setOnClickListener(this);
        //2.给控件设置属性和监听

        //2.1 给搜索框设置样式和监听
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
        searchEditText.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Focusing the box switches to the text-result list and hides the match navigation and the
        // calendar view.
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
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

        //2.2 设置搜索按钮的颜色
        ImageView button = searchView.findViewById(R.id.search_button);
        button.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
        ImageView buttonCross = searchView.findViewById(R.id.search_close_btn);
        buttonCross.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        //2.3 将适配器配置到搜索结果框
        searchResult.setLayoutManager(new LinearLayoutManager(this));
        searchResult.setAdapter(searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this));

        //2.4给搜索框设置监听
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false leaves SearchView's default handling in place.
            @Override
            public boolean onQueryTextChange(String newText) {
                doQueryTextChange(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                doQueryTextChange(query);
                return false;
            }
        });

        // The close listener and the cancel button perform the same reset and must stay in step.
        // Returning false lets SearchView also clear and collapse itself.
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
        findViewById(R.id.search_cancel).setOnClickListener(v1 -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);
            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
            setQuickChatUI(false);
        });
    }

    /**
     * Rebuilds the search calendar from this group's messages. Only days holding a message get a
     * scheme, and only those days can be selected.
     */
    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getGroupMessageByGroupIdForCalendar(groupInfo.getId());
        // With no messages the range shrinks to today alone. Today has no scheme, so the intercept
        // listener blocks every day.
        if (searchMessagesForCalendar.size() == 0) {
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, Calendar> map = new HashMap<>();
            Calendar cal;
            for (GroupChatMessage chatMessage : searchMessagesForCalendar
            ) {
                // Dates are expected as year-month-day with a 1-based month, e.g. "YYYY-MM-DD"
                // splits into [year, month, day]. Any other shape fails in parseInt or the array
                // index.
                String[] date = chatMessage.getDate().split("-");
                cal = getSchemeCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), 0xFF40DB25, String.valueOf(chatMessage.getId()));
                // The key is the calendar's day, so several messages on one day collapse to one
                // entry: the last message in the list for that day wins.
                map.put(cal.toString(), cal);
            }
            // The first and last entries set the range, so the list must be ordered by date,
            // oldest first.
            String[] date = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] endDate = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");
            mCalendarView.setRange(Integer.parseInt(date[0]),
                    Integer.parseInt(date[1]),
                    Integer.parseInt(date[2]),
                    Integer.parseInt(endDate[0]),
                    Integer.parseInt(endDate[1]),
                    Integer.parseInt(endDate[2])
            );
            mCalendarView.setSchemeDate(map);
            // The intercept listener is detached around scrollToCalendar and clearSingleSelect so
            // onCalendarIntercept does not veto these programmatic calls.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(endDate[0]), Integer.parseInt(endDate[1]), Integer.parseInt(endDate[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(endDate[0]);
            // Calendar months are 1-based and getMonthForInt takes 0-based, hence the - 1; e.g.
            // month 3 becomes index 2.
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(endDate[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }
    }

    private Calendar getSchemeCalendar(int year, int month, int day, int color, String
            text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);

        return calendar;
    }

    /**
     * An empty query hides the results and skips the database search. Otherwise the result list is
     * replaced and handed to the adapter.
     */
    private void doQueryTextChange(String str) {
        if (TextUtils.isEmpty(str)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = str;
            searchMessages = dbManager.getSearchMessageByGroupId(str, groupInfo.getId());
            searchAdapter.setDataAndRefresh(str, searchMessages);
        }

    }

    /**
     * Shows the match number 1-based: position 0 displays "1". A button is dimmed to 0.3 alpha at
     * the end of its direction: up at the last position, down at position 0.
     */
    private void highlightSearchResultMessage(int position) {
        mCurrentSearchPosition = position;
        searchNumber.setText(String.valueOf(position + 1));
        searchTotal.setText("/" + searchAdapter.getItemCount());
        scrollToMsgId = searchAdapter.getItemId(position);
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
        // -1 means no message is targeted for scrolling.
        scrollToMsgId = -1;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        // Days without a scheme, meaning days with no message, cannot be selected.
        return !calendar.hasScheme();
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // The scheme text is the message id written by getSchemeCalendar. isClick limits this to
        // user taps, so programmatic selection does not scroll the chat.
        if (isClick && !StringUtil.isBlank(calendar.getScheme())) {
            scrollToSearchMessage(Long.parseLong(calendar.getScheme()));
        }
    }

    @Override
    public void onMonthChange(int year, int month) {
        searchYear.setText(String.valueOf(year));
        searchMonth.setText(Tools.getMonthForInt(month - 1, Locale.ENGLISH));
    }

    /**
     * Opens the post from the cached mPostData when it is there. Otherwise it shows a progress
     * dialog and fetches the post first.
     */
    private void handleMsgTypeNewPost(GroupChatMessage message) {
        boolean hasOrigin = false;
        long noteId = new MsgContentBean(message.getMsg(), message.getMsgType()).getNoteId();
        if (mPostData != null) {
            for (PostBean pb : mPostData
            ) {
                if (pb.getNoteId() == noteId) {
                    hasOrigin = true;
                    GlobalData.getInstance(account).putPostBean(pb);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId, false);
                    break;
                }
            }
        }
        if (!hasOrigin) {
            showProgressDialog();
            getNewPostDataAndGotoPostDetailActivity(noteId);
        }
    }

    /**
     * Camera and microphone permission are requested first with request code 0. Without them the
     * tap ends here, and the call dialog appears only for a message whose conference-call value is
     * 1.
     */
    private void handleMsgTypeGroupCall(GroupChatMessage message) {
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        if (!PermissionUtil.checkPermission(this, permissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }
        MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        int call = msgContent.getConferenceCall();
        if (call == 1) {
            showGroupCallConfirmDialog();
        }
    }

    private void showGroupCallConfirmDialog() {
        String title = getString(R.string.join_conference_call, "");
        String groupCallHint;
        // Groups larger than 16 members get a different hint text.
        if (groupInfo.getMemberCount() > 16) {
            groupCallHint = getString(R.string.item_group_talk_hint);
        } else {
            groupCallHint = getString(R.string.join_conference_call_of, groupChatRoomTitle);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(groupCallHint);
        alert.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            Log.d(TAG, "Try to join conference call.");
            goGroupCallActivity();
        });

        alert.setNegativeButton(R.string.btn_cancel, null);
        alert.show();
    }

    /**
     * A message that is still in progress is ignored. Otherwise its details open with request code
     * 27.
     */
    @Override
    public void onMediaDoubleClick(Object object) {
        linkQueue(null, 2);
        GroupChatMessage message = (GroupChatMessage) object;
        if (isMessageInProgress(message)) {
            return;
        }
        Intent mIntent = new Intent(this, MessageDetailActivity.class);
        mIntent.putExtra("KEY_MESSAGE", message);
        goActivityForResult(mIntent, 27);
        Log.writeEventLogToFireBase(Log.K_open_message_info_group, null, this);
    }

    @Override
    public void onForwardCheckBox() {
        showMenu(MenuState.ForwardMenu);
    }

    @Override
    public void onDeleteCheckBox() {
        showMenu(MenuState.DeleteMenu);
    }

    /**
     * Any object is kept as the quote target, but type-specific quote handling runs only for a
     * GroupChatMessage.
     */
    public void onQuoteClick(Object object) {
        quoteEditMessage = object;
        showMenu(MenuState.QuoteMenu);
        if (object instanceof GroupChatMessage) {
            GroupChatMessage message = (GroupChatMessage) object;
            handleQuoteByMsgType(message.getMsgType(), message);
        }
    }

    /**
     * Maximum number of characters in one plain text send.
     */
    private static final int GROUP_MESSAGE_LIMIT = 5000;

    /**
     * The action button counts the selected messages and stays disabled at zero, labelled for
     * either delete or forward depending on the menu state.
     */
    @Override
    public void onCheckChange(int selectItemCount) {
        String strDelete = getString(currentState == MenuState.DeleteMenu ? R.string.btn_delete : R.string.forward) +
                " (" + selectItemCount + ")";
        moreButton.setText(strDelete);
        moreButton.setEnabled(selectItemCount > 0);
        moreButton.setBackgroundResource(selectItemCount > 0 ? R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    /**
     * Fills the quote preview for a message and rewrites quoteEditMessage's msg JSON so its "msg"
     * holds the shown label. quoteEditMessage must be a GroupChatMessage or the cast at the end
     * throws. The returned text is the parsed "msg" for every type, not the label.
     */
    private String handleQuoteByMsgType(int msgType, GroupChatMessage message) {
        String content = "";

        // Views are reset first so icons or thumbnails from a previously quoted message do not
        // carry over.
        textQuoteTitle.setText(getMessageOwnerDisplayName(message));
        imagePhotoQuote.setVisibility(View.GONE);
        textQuoteContent.setText("");
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        JsonObject msgFormObject = new JsonObject();
        try {
            // If the payload is not a JSON object, content falls back to the raw msg and
            // msgFormObject stays an empty object that only the type labels fill.
            JsonObject jObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            msgFormObject = jObject;
            if(jObject.has("msg")){
                content = jObject.get("msg").getAsString();
            }
            if(jObject.has("parse_mode")){
                String parseMode = jObject.get("parse_mode").getAsString();
                // HTML bodies are reduced to plain text. FROM_HTML_MODE_COMPACT exists only from
                // API 24, so older devices use the single-argument form.
                if(parseMode.equals("HTML")){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Spanned htmlText = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT);
                        content = htmlText.toString();
                    }else{
                        Spanned htmlText = Html.fromHtml(content);
                        content = htmlText.toString();
                    }
                }
            }
        }catch (Exception e){
            content = message.getMsg();
        }


        switch (msgType){
            case 0:
                textQuoteContent.setText(content);
                break;
            case 2:
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                msgFormObject.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    // Media payloads are read leniently, so slightly malformed JSON still yields a
                    // thumbnail path or duration.
                    reader.setLenient(true);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    String thumbPath = jsonObject.get("thumb_path").getAsString();
                    File thumb = new File(thumbPath);
                    if(thumb.exists()){
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // The bitmap cache key is the Base64 of the thumbnail's absolute path
                        // bytes. The image comes from ImageCache, not from the file on disk.
                        String bitmapName = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumb.getAbsolutePath()).getBytes());
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(bitmapName);
                        GlideApp.with(this).asBitmap().load(bitmap).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imagePhotoQuote);
                    }else{
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                }
                break;
            case 3:
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    reader.setLenient(true);
                    JsonElement voiceDuration = new JsonParser().parse(reader).getAsJsonObject().get("voice_duration");
                    long duration = voiceDuration.getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));
                    msgFormObject.addProperty("msg",  getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));

                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }catch (Exception e){
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    msgFormObject.addProperty("msg",  getString(R.string.remind_msg_voice));

                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            case 6:
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                msgFormObject.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    reader.setLenient(true);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    String thumbPath = jsonObject.get("thumb_path").getAsString();
                    File thumb = new File(thumbPath);
                    if(thumb.exists()){
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String bitmapName = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumb.getAbsolutePath()).getBytes());
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(bitmapName);
                        GlideApp.with(this).asBitmap().load(bitmap).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imagePhotoQuote);
                    }else{
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                }
                break;
            case 33:
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                msgFormObject.addProperty("msg",  getString(R.string.quote_type_sticker));

                MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
                // The sticker preview appears only for a valid bean whose file exists on disk.
                // Otherwise the image stays hidden from the reset above.
                if (msgContentBean.IsValid()) {
                    File file = new File(GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId()));
                    if (file.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(this, imagePhotoQuote, file.getAbsolutePath());
                    }
                }
                break;
            case 8:
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    reader.setLenient(true);
                    JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
                    textQuoteContent.setText(object.get("file_name").getAsString());
                    msgFormObject.addProperty("msg",  object.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception e) {
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;
            case 7:
                textQuoteContent.setText(getString(R.string.btn_gif));
                msgFormObject.addProperty("msg",  getString(R.string.btn_gif));
                // GIF details come from getOriMsg, not getMsg. A preview needs both gif_key and
                // gif_url.
                JsonObject gifObject = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
                if(gifObject.has("gif_key") && gifObject.has("gif_url")){
                    String url = gifObject.get("gif_url").getAsString();

                    imagePhotoQuote.setVisibility(View.VISIBLE);
                    GlideApp.with(this).asBitmap().load(url).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imagePhotoQuote);
                }
                break;
        }
        ((GroupChatMessage)quoteEditMessage).setMsg(msgFormObject.toString());
        return content;
    }

    @Override
    public void OnMessageArrive(String topic, String message) {
        // Groups with more than 100 members ignore every websocket message here, so typing
        // indicators are never shown in them.
        if(groupInfo.getMemberCount() > 100){
            return;
        }

        if(topic.equals(WebSocketManager.TOPIC_USER_TYPING)){
            long target = 0;
            String type = "";
            long from = 0;
            try {
                JSONObject jsonObject = new JSONObject(message);
                if(!jsonObject.isNull("target")){
                    target = jsonObject.getLong("target");
                }
                if(!jsonObject.isNull("type")){
                    type = jsonObject.getString("type");
                }
                if(!jsonObject.isNull("from")){
                    from = jsonObject.getLong("from");
                }
            } catch (Exception e) {
                Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
                from = 0;
            }
            // A from of 0 means the field was missing or the payload failed to parse. Such events,
            // our own echoes, untargeted events and events for other groups are all dropped below.
            if(from == 0){
                return;
            }
            if(from == PreferenceUtil.getInstance().getAccountId(account)){
                return;
            }
            if (target == 0) {
                return;
            }

            if (target != groupInfo.getId()) {
                return;
            }
            if (type.equals(WebSocketManager.CHATROOM_TYPE1)) {
                // A value of -1 means our last send time has not been read yet. It is loaded once
                // from the database and becomes 0 when we have never sent in this group.
                if(lastSendTime == -1){
                    GroupChatMessage groupChatMessage = (GroupChatMessage) dbManager.getLastSelfMessage(groupInfo);
                    if (groupChatMessage == null) {
                        lastSendTime = 0;
                    }else{
                        lastSendTime = groupChatMessage.getServerTime();
                    }
                }
                Contact contact = GlobalData.getInstance(account).getContact(from);
                if (contact != null) {
                    long read = dbManager.getGroupReadServerTime(groupInfo.getId(), contact.getAccountName());
                    // A known contact's typing is shown only if they have read up to our last sent
                    // message. With lastSendTime 5000 and read 4000, the event is dropped.
                    if (lastSendTime == -1 || read < lastSendTime) {
                        return;
                    }
                }
                boolean includeFromTyping = false;
                TypingMessageBean typingMessageBean = new TypingMessageBean();
                typingMessageBean.target = target;
                typingMessageBean.from = from;
                typingMessageBean.receive_time = System.currentTimeMillis();
                try {
                    // One pass refreshes this sender's entry and prunes other senders silent for
                    // more than 5 s. An entry received at 10000 ms is removed once now is past
                    // 15000 ms. Stale entries are pruned only when some typing event arrives.
                    ListIterator<TypingMessageBean> it = mTypingMessageList.listIterator();
                    while (it.hasNext()) {
                        TypingMessageBean msg = it.next();
                        if(msg.from == from){
                            // refresh receiving time.
                            it.set(typingMessageBean);
                            includeFromTyping = true;
                        }else if(msg.receive_time + 5 * 1000 < System.currentTimeMillis()){
                            // remove it if no receiving more than 5 seconds.
                            it.remove();
                        }
                    }
                    // A sender seen for the first time is appended, so the list holds at most one
                    // entry per sender.
                    if(!includeFromTyping){
                        mTypingMessageList.add(typingMessageBean);
                    }
                    // myUiHandler is restarted after every change to the typing list.
                    myUiHandler.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    void selectLastItem() {
        // Scrolls only when the user was already at the last message. The 300 ms delay lets the
        // list settle first.
        if (fAtLastMessage) {
            uiHandler.sendEmptyMessageDelayed(3, 300);
        }
    }

    /**
     * Saves the draft as JSON with the mode and text. An existing non-empty draft must be a JSON
     * object, and its other keys are kept.
     */
    @Override
    void updateInputText() {
        if(groupInfo != null) {
            if (!groupInfo.getInputText().isEmpty()) {
                JsonObject obj = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
                obj.addProperty("type", currentMode);
                obj.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), obj.toString());
            } else {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", currentMode);
                obj.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), obj.toString());
            }
        }
    }

    /**
     * Read receipts are off if either the account-wide setting is 1 or the group itself has them
     * off.
     */
    private boolean getIsNoReadEnable(){
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || groupInfo.noRead();
    }

    /**
     * Text over GROUP_MESSAGE_LIMIT characters is refused before any logging of the send. A
     * 5001-character message only shows a toast and keeps the input.
     */
    @Override
    void sendMessage(float fontSize) {
        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        if(fontSize > -1){
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }
        if(editMessage.getText().toString().length() > GROUP_MESSAGE_LIMIT){
            showTextLimitToast();
            return;
        }

        // A fontSize of -1 means no custom size was chosen.
        if(fontSize != -1){
            Tools.setMarketingMissionLog(9, account);
        }
        Tools.setMarketingMissionLog(37, account);
        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), null, fontSize, null);
        editMessage.setText("");
        hasUnsended = false;
    }

    @Override
    void sendGifMessage(Media gif) {
        Log.writeEventLogToFireBase(Log.K_group_send_gif_msg, null, this);
        Tools.setMarketingMissionLog(22, account);
        // The GIF history is a comma-separated id list with the newest first. Sending "a" with
        // history "b,a," moves it to the front, giving "a,b,".
        String hisList = PreferenceUtil.getInstance().getGifIdList();
        if(hisList.isEmpty()){
            PreferenceUtil.getInstance().setGifIdList(gif.getId() + ",");
        }else{
            if(hisList.contains(gif.getId())){
                hisList = hisList.replaceAll(gif.getId() + ",", "");
                PreferenceUtil.getInstance().setGifIdList(gif.getId() + "," + hisList);
            }else{
                PreferenceUtil.getInstance().setGifIdList(gif.getId() + "," + hisList);
            }
        }
        sendGroupMessagePresenter.sendGifMessage(groupInfo, gif);
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float fontSize) {
        // Without a quoted message there is nothing to reply to, so nothing is sent and the input
        // is kept.
        if (quoteEditMessage == null) {
            return;
        }

        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        if(fontSize > -1){
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }

        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), (GroupChatMessage) quoteEditMessage, fontSize, null);
        editMessage.setText("");
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    /**
     * Runs the database reads on the calling thread and posts only the view updates to the UI
     * thread.
     */
    private static void handleRefreshChatList(GroupChatRoomActivity activity, ArrayList<GroupChatMessage> messageList){
        if(activity.groupInfo == null) {
            return;
        }
        // The speaker filter applies only when a speaker account is set. An empty account loads
        // the whole group.
        if(activity.filterBySpeaker && !activity.speakerAccount.isEmpty()){
            activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), messageList, activity.speakerAccount);
        }else{
            activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), messageList);
        }
        activity.targetMessageList = messageList;
        GroupChatMessage lastSpeakerMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);

        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(lastSpeakerMessage);
            activity.updateDisplayCount(messageList.size(), false, true);
            ((GroupChatMessageAdapter) activity.messageList.getAdapter()).setChatMessage(messageList, activity.getIsNoReadEnable(), -1, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            activity.messageList.setSelection(activity.messageList.getAdapter().getCount() - 1);
            // A newest message from someone else clears the typing indicators.
            if (messageList.size() > 0 && !messageList.get(messageList.size() - 1).getOwner().equals(activity.account)) {
                activity.mTypingMessageList.clear();
                activity.myUiHandler.start();
            }
        });
    }

    private static void handleRefreshChatListToUnread(GroupChatRoomActivity activity, ArrayList<GroupChatMessage> messages){
        if(activity.groupInfo == null) {
            return;
        }
        int scrollTo;

        // With more than 20 unread, only 20 messages are loaded starting at the first unread one.
        // The list is then marked as not showing the newest messages, so the down-arrow button is
        // shown.
        if(activity.dbManager.getGroupMessagesUnReadCount(activity.groupInfo.getId()) > 20){
            if(activity.filterBySpeaker && !activity.speakerAccount.isEmpty()){
                scrollTo = activity.dbManager.getGroupMessagesFromUnReadByAccount(activity.groupInfo.getId(), 20, messages, activity.speakerAccount);
            }else{
                scrollTo = activity.dbManager.getGroupMessagesFromUnRead(activity.groupInfo.getId(), 20, messages);
            }
            activity.isLoadDataNotFromNewest = true;
        }else{
            if(activity.filterBySpeaker && !activity.speakerAccount.isEmpty()){
                scrollTo = activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), messages, activity.speakerAccount);
            }else{
                scrollTo = activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), messages);
            }
        }
        activity.targetMessageList = messages;
        GroupChatMessage lastSpeakerMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);

        final int selectIndex = scrollTo;
        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(lastSpeakerMessage);
            activity.updateDisplayCount(messages.size(), false, true);
            ((GroupChatMessageAdapter) activity.messageList.getAdapter()).setChatMessage(messages, activity.getIsNoReadEnable(), selectIndex, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            // A scroll index of -1 means no unread anchor, so the list jumps to the last message.
            if(selectIndex == -1){
                activity.messageList.setSelection(messages.size() - 1);
            }else{
                activity.messageList.setSelection(selectIndex);
            }
            activity.fCreate = false;
            // Fewer than 20 loaded rows cannot fill the screen, so the list is extended right
            // away.
            if (messages.size() < 20) {
                activity.extendMessageList(true, true);
            }

            // Check if show down arrow button.
            if(activity.isLoadDataNotFromNewest){
                activity.showBottomBtnVisibility();
            }
        });
    }

    private static void handleRefreshChatListWithoutScrollToBottom(GroupChatRoomActivity activity, ArrayList<GroupChatMessage> messages){
        if(activity.groupInfo == null) {
            return;
        }
        activity.refreshTargetMessageList();
        ArrayList<GroupChatMessage> newestMessageList = new ArrayList<>();

        // Only the newest message is fetched, to publish the read count, and the scroll position
        // is left untouched.
        activity.dbManager.getGroupMessages(activity.groupInfo.getId(), 1, newestMessageList);
        activity.onPublishReadCountMessage(true, newestMessageList, 0);
        activity.runOnUiThread(() -> {
            if(activity.unreadCount > 0){
                activity.textNewMessageCount.setVisibility(View.VISIBLE);
                activity.textNewMessageCount.setText(String.valueOf(activity.unreadCount));
            }else{
                activity.textNewMessageCount.setVisibility(View.GONE);
            }
        });
    }

    private void goInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        intent.putExtra("PARAM_IS_INVITE", true);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo);
        // The invite screen starts with an empty contact list for this group.
        intent.putExtra("PARAM_CONTACT_LIST", new ArrayList<Contact>());
        goActivity(intent);
    }

    @Override
    void sendEditMessage(float lat) {
        // Only a GroupChatMessage can be edited here. The database is updated before the presenter
        // sends, and the in-memory message gets the same edit JSON so the list matches storage
        // when it refreshes.
        if (quoteEditMessage instanceof GroupChatMessage) {
            Log.writeEventLogToFireBase(Log.k_group_send_edit_msg, null, this);
            Tools.setMarketingMissionLog(11, account);
            GroupChatMessage gcm = (GroupChatMessage) quoteEditMessage;
            String msg_content = editMessage.getText().toString();
            // The edit payload is built from the message's original content plus the new text, not
            // from its current msg field.
            String editJson =  getEditJson((GroupChatMessage)quoteEditMessage, msg_content);
            dbManager.updateGroupMessageById(gcm.getId(), editJson);
            dbManager.updateGroupMessageEditById(true, gcm.getId());
            gcm.setMsg(editJson);
            sendGroupMessagePresenter.sendEditMessage(groupInfo, gcm);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended =false;
        }
    }

    @Override
    void sendSticker(StickerBean sticker) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_prd_id", sticker.getProductId() + "");
        bundle.putString("sticker_id", sticker.getStickerId());
        bundle.putString("sticker_name", sticker.getName());
        Log.writeEventLogToFireBase(Log.K_group_send_sticker_msg, bundle, this);
        Tools.setMarketingMissionLog(23, account);
        quoteEditMessage = null;
        sendGroupMessagePresenter.sendStickerMessage(groupInfo, sticker, (GroupChatMessage) quoteEditMessage);
        hasUnsended = false;
        if (quoteEditMessage != null) {
            quoteEditMessage = null;
            showMenu(MenuState.Normal);
        }
    }

    @Override
    void sendScheduleMessage(long schedule_time) {
        // The text is sent exactly as typed, with no trimming, and the progress dialog is shown
        // before the send starts.
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        showProgressDialog();
        sendGroupMessagePresenter.sendScheduleMessage(groupInfo, editMessage.getText().toString(),schedule_time);
        hasUnsended = false;
    }

    @Override
    protected void switchBurn(boolean isShow) {
        // Returns before setup has loaded a group, so the burn controls never read a null group.
        if (groupInfo == null) return;
        // When showing, the burn controls switch only if the group's burn switch is already on.
        // Otherwise a group with no read-to-delete setting (0) opens the settings screen first.
        if (isShow) {
            if (groupInfo.getBurn_msg_switch()) {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
            }

        } else {
            if (groupInfo.getRead_to_delete_setting() == 0) {
                goBurnSettingActivity();
            } else {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
            }
        }
    }

    @Override
    protected void functionClick(FunctionType type){
        switch (type) {
            case Camera:
                showCameraFunction();
                break;
            case ShareContact:
                // The empty room data string and request code 26 are what the result handler
                // receives for a shared contact.
                Intent intent = new Intent(this, ShareContactActivity.class);
                intent.putExtra("PARAM_ROOM_DATA_STR", "");
                goActivityForResult(intent, 26);
                break;
            case KanBan:
                goKanBan();
                break;
            case Safebox:
                goSafebox();
                break;
            case ShareLocation:
                // Location sharing opens only after the permission and location service check
                // passes; otherwise nothing happens here.
                if (checkPermissionAndServiceOfLocation()) {
                    goShareLocation();
                }
                break;
        }
    }

    private void goSafebox() {
        // The current group is published before starting the safebox screen, and its id is also
        // passed in the intent.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(mActivity, SafeboxActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        super.onTextChanged(charSequence, start, before, count);
        // @-search starts when the text is exactly "@" or ends with " @". It stops on empty text,
        // a trailing space or "@@". Any other text keeps the previous mode, so "hi @jo" stays in
        // search after "hi @".
        if (charSequence.toString().equals("@") || charSequence.toString().endsWith(" @")) {
            isInAtSearchMode = true;
        } else if (charSequence.toString().equals("")) {
            isInAtSearchMode = false;
        } else if (charSequence.toString().endsWith(" ")) {
            isInAtSearchMode = false;
        }else if (charSequence.toString().endsWith("@@")){
            isInAtSearchMode = false;
        }
        // A pending sticker lookup is disposed on every change, so only the newest text can show
        // suggestions.
        if (stickerSuggestionDisposable != null && !stickerSuggestionDisposable.isDisposed()) {
            stickerSuggestionDisposable.dispose();
            stickerSuggestionDisposable = null;
        }
        if (isInAtSearchMode) {
            // In quote or edit mode the @ list is shown as a frame, without leaving that menu.
            if (currentState == MenuState.QuoteMenu || currentState == MenuState.EditMenu) {
                atFunctionFrame.setVisibility(View.VISIBLE);
            } else {
                showMenu(MenuState.AtMenu);
            }
            // The keyword is everything after the last "@". For example "hi @jo" filters by "jo".
            int index = charSequence.toString().lastIndexOf("@");
            String keyword = charSequence.toString().substring(index + 1);
            if (atListAdapter != null)
                atListAdapter.getFilter().filter(keyword);
        } else {
            // In edit or quote mode, non-search typing neither hides the @ frame nor runs sticker
            // suggestions.
            if(currentState == MenuState.EditMenu) return;
            if (currentState == MenuState.QuoteMenu) return;
            atFunctionFrame.setVisibility(View.GONE);
            //流暢體貼輸入法操做
            if (charSequence.length() > 0 && PreferenceUtil.getInstance().getStickerSuggestion()) {
                stickerSuggestionDisposable = getSuggestionSticker(charSequence.toString())
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(stickerList -> {
                            if (stickerList.size() > 0) {
                                loadStickerSuggestionData(stickerList);
                                showMenu(MenuState.StickerSuggestionMenu);
                            } else {
                                stickerSuggestionMainFrame.setVisibility(View.GONE);
                            }
                        });
            } else {
                stickerSuggestionMainFrame.setVisibility(View.GONE);
            }
        }
    }

    public void showGroupMemberList() {
        // Does nothing until prepareAtFunction has built the member adapter.
        if (groupMemberAdapter == null) return;
        if (groupMemberFolderLayout.getVisibility() == View.VISIBLE) {
            groupMemberFolderLayout.setVisibility(View.GONE);
        } else {
            groupMemberFolderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a background scheduler from onCreate, so view binding is posted to the UI thread at
     * the end.
     */
    protected void prepareAtFunction() {
        ArrayList<Contact> atContactList = new ArrayList<>();
        ArrayList<Contact> groupMemberList = new ArrayList<>();
        ArrayList<String> memberList = new ArrayList<>();
        ArrayList<String> notInContactList = new ArrayList<>();

        // The "at all" entry is always first in the @ list, ahead of every member.
        atContactList.add(Tools.getAtAllCotact());
        try {
            // The member JSON is parsed into unique accounts, leaving out the user's own account.
            // If parsing fails, the error is recorded and the members read so far are still used.
            JsonArray jsonArray = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
            String userName;
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject object = jsonArray.get(i).getAsJsonObject();
                userName = Tools.getUerNameFromMemberList(object);
                //在@好友列表中去除自己
                if (!userName.equals(account) && !memberList.contains(userName)) {
                    memberList.add(userName);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        for (int i = 0; i < memberList.size(); i++) {
            // Members not in the global contact cache are added to the database with their account
            // as the name and queued for a profile fetch.
            Contact contact = GlobalData.getInstance(account).getContact(memberList.get(i));
            if (contact == null) {
                contact = dbManager.addContact(memberList.get(i), memberList.get(i), "", 0, false, false);
                if (!memberList.get(i).equals(account)) {
                    notInContactList.add(memberList.get(i));
                }
            }
            atContactList.add(contact);
            groupMemberList.add(contact);
        }

        //若不在通訊錄中的使用者,則向api取得資料
        if (notInContactList.size() > 0) {
            // Unknown accounts are fetched in lists split by choppedList with size 999. All
            // batches run on the single shared scheduler thread, one after another.
            Observable.fromIterable(Tools.choppedList(notInContactList, 999))
                    .observeOn(Schedulers.single())
                    .subscribe(users -> MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<>(users)));

        }

        atListAdapter = new AtListAdapter(this, atContactList, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Contact contact, int position) {
                // Choosing a contact ends @-search and replaces the text from the last "@" onward.
                // For example "hi @jo" becomes "hi @" + display name + " ".
                isInAtSearchMode = false;
                if (editMessage.getText()!=null) {
                    String editTextContent =editMessage.getText().toString();
                    int lastIndex = editTextContent.lastIndexOf("@");
                    if (lastIndex > -1) {

                        String atContent = editTextContent.substring(0, lastIndex);
                        editMessage.setText(atContent + "@" + contact.getDisplayName() + " ");
                    } else{
                        editMessage.setText( "@" + contact.getDisplayName() + " ");
                    }

                } else {
                    editMessage.setText( "@" + contact.getDisplayName() + " ");
                }
                // Moves the caret to the end so typing continues after the inserted name.
                editMessage.setSelection(editMessage.getText().length());
                if (currentState == MenuState.AtMenu)
                    showMenu(MenuState.Normal);
                else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataSetChanged(int count) {
                // Four or more rows are capped at 4 × 50 = 200dp. One to three rows get count ×
                // 60dp, so 3 rows is 180dp. An empty result hides the frame.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(atListRecycleView.getLayoutParams());
                if (count >= 4) {
                    layoutParams.height = Tools.dip2px(4 * 50);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (count >= 1) {
                    layoutParams.height = Tools.dip2px(count * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        groupMemberAdapter = new GroupMemberAdapter(account);
        groupMemberAdapter.setData(groupMemberList);
        groupMemberAdapter.setEventListener((contact) -> {
            showContactCard(contact);
        });

        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this, 1));
            groupMemberRecycleView.setAdapter(groupMemberAdapter);
        });

    }

    /**
     * The parameter is the shared contact's account; the field this.account is the sender used for
     * the mission log.
     */
    void sendContactInfo(String account) {
        Log.writeEventLogToFireBase(Log.K_group_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, this.account);
        sendGroupMessagePresenter.sendContactInfoMessage(groupInfo, account);
        hasUnsended = false;
    }

    private String getEditJson(GroupChatMessage gcm, String msg_content) {
        return MqttMessageUtil.createEditMessage(gcm.getOriMsg(), msg_content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SyncTimeUtil.getTime();
        instance = this;
        //--------------------------------------------------------
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            // The theme must be set before setContentView so the layout inflates with it.
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_group_chat_room2);
        //--------------------------------------------------------

        super.onCreate(savedInstanceState);

        videoDownloader = VideoDownloader.getInstance();

        Observer<GroupChatMessage> videoObserver = observer -> {
            // Video messages (type 6): status 4 replaces the whole row, 2 updates progress and 1
            // clears progress.
            if (observer.getMsgType() == 6) {
                if (observer.getPlay_status() == 4) {
                    adapter.updateMsgData(observer);
                } else if (observer.getPlay_status() == 2) {
                    adapter.setVideoProgress(observer.getId(), observer.getProgress());
                } else if (observer.getPlay_status() == 1) {
                    adapter.removeVideoProgress(observer.getId());
                }
            }
        };
        videoDownloader.getGroupDownloadMessageData().observe(this, videoObserver);
        fileDownloader = FileDownloader.getInstance();

        Observer<GroupChatMessage> fileObserver = observer -> {
            // File messages (type 8) follow the same status rules as video.
            if (observer.getMsgType() == 8) {
                if (observer.getPlay_status() == 4) {
                    adapter.updateMsgData(observer);
                } else {
                    if (observer.getPlay_status() == 2) {
                        adapter.setFileProgress(observer.getId(), observer.getProgress());
                    }
                    if (observer.getPlay_status() == 1) {
                        adapter.removeFileProgress(observer.getId());
                    }
                }
            }
        };
        fileDownloader.getGroupDownloadMessageData().observe(this, fileObserver);
        dbManager = SecureCommDBManager.getInstance(account);
        mPostDataModel = new PostDataModel(this, account);

        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);

        sendMessageManager = new SendMessageManager(this, account);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without extras the activity closes after 100 ms and returns early, leaving the rest of
        // setup undone.
        if(getIntent().getExtras() == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        }
        long groupId = getIntent().getLongExtra("KEY_GROUP_INFO", 0);

        // A cached current group is reused only when its id matches. Otherwise it is loaded from
        // the database and becomes the current group.
        if (groupId > 0) {
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if (groupInfo == null || groupInfo.getId() != groupId) {
                groupInfo = dbManager.getGroupInfoById(groupId);
                DataManager.getInstance().setCurrentGroup(groupInfo);
            }
        }

        // Null when the extra is absent.
        tempHeader = getIntent().getStringExtra("KEY_GROUP_TEMP_HEADER");

        GroupChatMessage fromSearch = getIntent().getParcelableExtra("KEY_GROUP_CHAT_MESSAGE");

        // With no group id, a message from search supplies the group and the message to scroll to.
        // With neither, the activity closes.
        if (groupInfo == null && fromSearch != null) {
            groupInfo = dbManager.getGroupInfoById(fromSearch.getGroupId());
            scrollToMsgId = fromSearch.getId();
        } else if (groupInfo == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        } else {
            // Even a cached group is reloaded so the screen starts from the stored copy.
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }

        // The database lookup can find nothing, for example for a deleted group, so close instead
        // of running with no group.
        if (groupInfo == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        }
        String action = getIntent().getAction();

        if (action != null) {
            switch (action) {
                case "ACTION_SEARCH_CHATROOM":
                    isNeedShowSearchLayout = true;
                    break;
            }
        }

        // Opening the room clears the group's new-invite flag.
        if (groupInfo.getNewInvite() == 1) {
            dbManager.updateGroupNewInvite(groupInfo.getId(), false);
        }

        // An explicit KEY_MSG_ID overrides the search target. -1 means no scroll, and scrollType
        // defaults to 1.
        if (getIntent().hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = getIntent().getLongExtra("KEY_MSG_ID", -1);
            scrollType = getIntent().getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        // The app-lock activity is changed only when the extra is present. False clears it.
        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            boolean isCheckAppLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication secureCommApplication = (SecureCommApplication) getApplication();
            if (isCheckAppLock) {
                secureCommApplication.setLastActivity(this);
            } else {
                secureCommApplication.setLastActivity(null);
            }
        }

        //-------------------------------------------------------------
        //Handler Thread
        mHandlerThread = new HandlerThread("HandlerThread");
        // The thread is started before UiHandler is given it, so its looper exists.
        mHandlerThread.start();
        uiHandler = new UiHandler(this,mHandlerThread);
        updateProgressBarHandler = new UpdateProgressBarHandler();
        //-------------------------------------------------------------
        Tools.globalQueue.postRunnable(() -> MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId()));
        // The countdown handler shares the same messageList the screen shows.
        countDownHandler = new CountDownHandler(this, messageList);
        mHandler = new Handler();

        initView();
        initEvent();
        //-------------此為各自聊天室的訊息id Mapping--------------------------//
        sendMessage = new HashMap<>();
        ((SecureCommApplication) getApplicationContext()).removeToast("chatroom#" + groupInfo.getId());
        //--------------取得群組資訊--------------------------------------
        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
        //-------------------------------------------------------------------
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        //-------------------------------------------------------------------
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe((aLong -> prepareAtFunction()));

        //-------------------------------------------------------------------
        initialSpeakerMode(groupInfo);
        //-------------------檔案下載list初始化--------------------------------//
        DownloadService.getInstance(account).setDownloadFileList(new ArrayList<>());
        //-------------------------------------------------------------------
        handleFeatureBarLayout(getFeatures());
        showMenu(MenuState.Normal);
        //-------------------------------------------------------------------
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        // Broadcast rooms and shared-old-message rooms get no quick chat component.
        if(!isBroadcastRoom && !isShareOldMessageRoom) {
            initQuickChatComponent();
        }

    }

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
        mHandlerThread.quit();
        ((ExecutorService) mSafeBoxExecutor).shutdown();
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

    /**
     * Own messages that are still pending or failed get only delete and resend. The full menu is
     * shown once the status is at least 4 and not 404, while a download for this message id is in
     * progress, or when someone else sent it. The third argument of menu.add only orders the
     * items.
     */
    private void menuMsgTypeVideo(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        if ((chatMessage.getStatus() != 404 && chatMessage.getStatus() >= 4) ||
                DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(chatMessage.getId()) ||
                !isSelfMessage(chatMessage)) {
            if (chatMessage.getTrTime() > time && !chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            }
            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                if (checkHaveFile(chatMessage) || chatMessage.getTrTime() > time) {
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                    menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                    menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                    menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
                }
            }
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_open_video_in);
            menu.add(Menu.NONE, v.getId(), 10, R.string.btn_delete);
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            // Resend is offered for failed messages or ones pending longer than 15 minutes
            if (chatMessage.getStatus() == 404 || (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000)) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
            }
        }
    }

    private void menuMsgTypeFile(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        // Same split as for video, but the status threshold here is 2 and the in-progress check
        // uses the group file download map.
        if ((chatMessage.getStatus() != 404 && chatMessage.getStatus() >= 2) ||
                DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(chatMessage.getId()) ||
                !isSelfMessage(chatMessage)) {
            if (chatMessage.getTrTime() > time && !chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            }
            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);
            }
            if (!chatMessage.isReadToDeleteMsg() && (checkHaveFile(chatMessage) || chatMessage.getTrTime() > time)) {
                menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
            }
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_delete);
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            // Here resend depends only on the 15-minute age, 15 * 60 * 1000 = 900000 ms. A 404
            // status alone does not offer it, unlike the video menu.
            if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
            }
        }
    }

    private void menuMsgTypeSticker(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        // Stickers use a different rule: pending means status below 1 and sent by us. Forward,
        // reminder and save actions are never offered for them.
        if ((chatMessage.getStatus() < 1)
                && isSelfMessage(chatMessage)
        ) {
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);

            if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
            }
        } else {
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            }
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);

            if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
            }
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.forward);
            }
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reply);
            }
            // Pin and edit require a global id other than -1. Reply needs a global id above 1, so
            // the two checks can differ.
            if (!chatMessage.isReadToDeleteMsg() && chatMessage.getGlobalId() != -1) {
                menu.add(Menu.NONE, v.getId(), 4, R.string.btn_pin_to_top);

                if (chatMessage.getOwner().equals(account)) {
                    ArrayList<GroupChatMessage> chatMessageList = new ArrayList<>();
                    chatMessageList.add(chatMessage);
                    if (enableDeleteForEveryone(chatMessageList)) {
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // Edit is offered only for our own messages that pass
                        // enableDeleteForEveryone, were not forwarded, have no location info and
                        // whose fromDevice is not 3.
                        if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null) {
                            menu.add(Menu.NONE, v.getId(), 5, R.string.btn_edit);
                        }
                    }
                }
            } else {
                if (chatMessage.getOwner().equals(account)) {
                    ArrayList<GroupChatMessage> chatMessageList = new ArrayList<>();
                    chatMessageList.add(chatMessage);
                    if (enableDeleteForEveryone(chatMessageList)) {
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null) {
                            // Order 4 is used here because pin is absent in this branch. Above,
                            // pin holds 4 and edit takes 5.
                            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_edit);
                        }
                    }
                }
            }

            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 6, R.string.btn_reminder);
            }

            if (!chatMessage.isReadToDeleteMsg() && chatMessage.getMsgType() == 0) {
                menu.add(Menu.NONE, v.getId(), 7, R.string.safebox_save);
                menu.add(Menu.NONE, v.getId(), 8, R.string.text_add_to_post);
                menu.add(Menu.NONE, v.getId(), 9, R.string.add_to_kanban);
            }

            menu.add(Menu.NONE, v.getId(), 10, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 11, R.string.btn_delete);
        }
    }

    /**
     * A message counts as our own only if both the owner is this account and from_uuid matches the
     * UUID stored in preferences for it. The same account sending from another UUID therefore gets
     * the full menu, as for any other sender.
     */
    private boolean isSelfMessage(GroupChatMessage chatMessage) {
        return chatMessage.getOwner().equals(account) && chatMessage.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    /**
     * True only when the path for the message type is non-empty and the file exists on disk. Type
     * 2 checks the image path, 8 the file path and 6 the video path. Any other type, or a null or
     * empty path, gives false.
     */
    private boolean checkHaveFile(GroupChatMessage chatMessage) {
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

    /**
     * Returns the text to copy. HTML content is flattened to plain text, and other JSON returns
     * its "msg" field. If msg is not a JSON object or has no string "msg", the exception is
     * recorded and the raw msg string is copied instead.
     */
    private CharSequence getCopyString(String msg) {
        try {
            JsonObject msgContent = jsonParser.parse(msg).getAsJsonObject();
            String msgSource = msgContent.get("msg").getAsString();
            if (msgContent.has("parse_mode") && msgContent.get("parse_mode").getAsString().equals("HTML")) {
                // The flags overload of Html.fromHtml exists only from API 24; older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Html.fromHtml(msgSource, Html.FROM_HTML_MODE_COMPACT).toString();
                } else {
                    return Html.fromHtml(msgSource).toString();
                }
            } else {
                if (msgContent.has("msg")) {
                    return msgContent.get("msg").getAsString();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return msg;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions are matched by title against localized strings, not by item id, so every title
        // added in the menu builders must be distinct. menuView must already hold the pressed row,
        // whose tag is the GroupChatMessage the action applies to.
        GroupChatMessage chatMessage = (GroupChatMessage) menuView.getTag();
        if (item.getTitle().equals(getString(R.string.btn_copy))) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", getCopyString(chatMessage.getMsg()));
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {
            adapter.showCheckBox(true);
            adapter.setSelectType(ChatMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(chatMessage);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        } else if (item.getTitle().equals(getString(R.string.btn_resent))) {
            // The resend sets trTime to now in memory and in the database before requeueing, so
            // the 15-minute resend window starts over. A second resend is offered only once it
            // passes again.
            long trTime = SyncTimeUtil.getTime();
            chatMessage.setTrTime(trTime);
            dbManager.updateGroupMessageTrTimeById(chatMessage.getId(), trTime);
            SecureCommApplication app = (SecureCommApplication) getApplication();
            // Requeue goes through RedoHandler for this account, which is asked to resend unsent
            // messages in general, not just the selected one.
            RedoHandler.getInstance(account).resentUnsentMessages(false);
            ArrayList<GroupChatMessage> groupChatMessageList = new ArrayList<>();
            // Reload the same window that is on screen. The speaker filter applies only when it is
            // on and speakerAccount is non-empty, so an enabled filter with an empty account falls
            // back to the whole group.
            if (filterBySpeaker && !speakerAccount.isEmpty()) {
                dbManager.getGroupMessagesByAccount(groupInfo.getId(),
                        getDisplayCount(),
                        groupChatMessageList, speakerAccount);
            } else {
                dbManager.getGroupMessages(groupInfo.getId(),
                        getDisplayCount(),
                        groupChatMessageList);
            }
            updateDisplayCount(groupChatMessageList.size(), false, true);
            // The group's last-message record is taken from the final entry of the reloaded list.
            // If the list is empty, the id and both times are set to -1.
            if (groupChatMessageList.size() > 0) {
                dbManager.updateGroupLastMessageIfNewer(groupInfo.getId(), groupChatMessageList.get(groupChatMessageList.size() - 1).getId(), groupChatMessageList.get(groupChatMessageList.size() - 1).getServerTime(), groupChatMessageList.get(groupChatMessageList.size() - 1).getTrTime());
            } else {
                dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
            }
            refreshNoScroll();
        } else if (item.getTitle().equals(getString(R.string.forward))) {
            onForwardClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_reply))) {
            onQuoteClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_edit))) {
            onEditClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_pin_to_top))) {
            onPinClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_reminder))) {
            showReminderBottomSheet(chatMessage, "chatroom#" + groupInfo.getId());
        } else if (item.getTitle().equals(getString(R.string.safebox_save))) {
            onSafeBoxClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.add_to_mobile))) {
            onSafeToMobile(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.item_read_info))) {
            onMediaDoubleClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.text_add_to_post))) {
            onAddToPostClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.add_to_kanban))) {
            onAddToKanbanClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_open_video_in))) {
            VideoDownloader.playVideoMsgSelectApp(chatMessage, this);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * object must be a GroupChatMessage, or the cast throws. This opens forward selection mode
     * with the message already selected and hides the quick chat layout.
     */
    public void onForwardClick(Object object) {
        quickChatLayout.setVisibility(View.GONE);
        GroupChatMessage chatMessage = (GroupChatMessage) object;
        adapter.showCheckBox(true);
        adapter.setSelectType(ChatMessageAdapter.SelectType.Forward);
        onForwardCheckBox();
        adapter.addSelectMessage(chatMessage);
        onCheckChange(adapter.getSelectedMessage().size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Type 0 goes straight to the card. Types 2, 6 and 8 need the file on disk and download it
     * first when it is missing. Any other type does nothing.
     */
    private void onAddToKanbanClick(GroupChatMessage chatMessage) {
        switch (chatMessage.getMsgType()) {
            case 0:
                goKanBanAndCreateCard(chatMessage);
                break;

            case 2:
            case 6:
            case 8:
                if (checkHaveFile(chatMessage)) {
                    goKanBanAndCreateCard(chatMessage);
                } else {
                    downloadAndAddToKanban(chatMessage);
                }
                break;
        }
    }

    /**
     * Same routing as the kanban path, ending in the create-post screen.
     */
    private void onAddToPostClick(GroupChatMessage chatMessage) {
        switch (chatMessage.getMsgType()) {
            case 0:
                addToPost(chatMessage);
                break;

            case 2:
            case 6:
            case 8:
                if (checkHaveFile(chatMessage)) {
                    addToPost(chatMessage);
                } else {
                    downloadAndAddToPost(chatMessage);
                }
                break;
        }
    }

    /**
     * The room id is passed as a String. The result comes back under request code 37.
     */
    private void addToPost(GroupChatMessage chatMessage) {
        Intent goCreatePost = new Intent(GroupChatRoomActivity.this, CreatePostActivity.class);
        goCreatePost.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        goCreatePost.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        goCreatePost.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        goCreatePost.putExtra("EXTRA_POST_MESSAGE_ISGROUP", true);
        goCreatePost.putExtra("EXTRA_POST_MESSAGE", chatMessage);
        goActivityForResult(goCreatePost, 37);
    }

    /**
     * Shows a progress dialog the user cannot cancel. It is hidden in each onRequestFail and, on
     * success, only when the download handler reports true.
     */
    private void downloadAndAddToKanban(GroupChatMessage chatMessage) {
        showNonCancelableProgress();

        if (chatMessage.getMsgType() == 2) {
            JsonObject imgJsonObj = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
            // Images with a non-empty original_image_url are fetched from S3 by that URL.
            // Otherwise they are fetched by image_key, which is passed twice.
            if (imgJsonObj.has("original_image_url") && !imgJsonObj.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // Set when the listener is created, that is when the request starts. It is
                    // handed to downloadFileFail together with this listener.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object response) {
                        boolean isSuccess = handleDownloadImage(chatMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                // The message is reread by id from the database rather than
                                // reusing the captured instance, so the card is built from the
                                // stored record after the download was handled.
                                GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                goKanBanAndCreateCard(_chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(chatMessage, e, startTime, this);
                    }
                }, imgJsonObj.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object response) {
                        boolean isSuccess = handleDownloadImage(chatMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                goKanBanAndCreateCard(_chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(chatMessage, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), imgJsonObj.get("image_key").getAsString(), imgJsonObj.get("image_key").getAsString(), null, account);
            }
        } else if (chatMessage.getMsgType() == 6) {
            JsonObject videoJsonObj = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
            // Videos are always fetched by video_key, which is passed twice like image_key.
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                                       long startTime = SyncTimeUtil.getTime();

                                                       @Override
                                                       public void onRequestSuccess(Object response) {
                                                           boolean isSuccess = handleDownloadVideo(chatMessage, response);
                                                           runOnUiThread(() -> {
                                                               if (isSuccess) {
                                                                   hideProgressDialog();
                                                                   GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                                                   goKanBanAndCreateCard(_chatMessage);
                                                               }
                                                           });

                                                       }

                                                       @Override
                                                       public void onRequestFail(Exception e) {
                                                           hideProgressDialog();
                                                           downloadFileFail(chatMessage, e, startTime, this);
                                                       }
                                                   }, account, PreferenceUtil.getInstance().getToken(account), videoJsonObj.get("video_key").getAsString(),
                    videoJsonObj.get("video_key").getAsString(), null, account);
        } else if (chatMessage.getMsgType() == 8) {
            new FileDownloader(GroupChatRoomActivity.this, account).downloadFile(chatMessage, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object response) {
                    // For type 8 the download result is handled on a new thread, and only the
                    // follow-up is posted to the UI thread. The image and video branches handle
                    // the result directly in the callback.
                    new Thread(() -> {
                        boolean isSuccess = handleDownloadFile(chatMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                goKanBanAndCreateCard(_chatMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(chatMessage, e, startTime, this);
                }
            }, null);
        }
    }

    public void scrollToSearchMessage(long globalId) {
        GroupChatMessage searchedMsg = this.dbManager.getGroupMessageById(globalId);

        // Types 400 and 401 are treated as deleted, the same as a missing row.
        if (searchedMsg == null || searchedMsg.getMsgType() == 400 || searchedMsg.getMsgType() == 401) { //如果數據庫沒有該條消息，或已被刪除
            // scrollType picks the alert text: 1 for pin, 2 for search, 3 for remind. Any other
            // value shows an empty message.
            String showAlertMessage = scrollType == 1 ? getString(R.string.pin_message_disappeared) : scrollType == 2 ? getString(R.string.search_message_disappeared) :
                    scrollType == 3 ? getString(R.string.remind_message_disappeared) : "";
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(showAlertMessage)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            uiHandler.sendEmptyMessage(4);
            return;
        }
        filterBySpeaker = false;
        setSpeakerView();
        isLoadDataNotFromNewest = true;
        adapter.highLightTargetMessage(true, searchedMsg.getGlobalId());

        targetMessageList = dbManager.getOlderGroupMessagesByServerTime(this.groupInfo.getId(),
                searchedMsg.getServerTime(), searchedMsg.getTrTime(), 20);
        // Fewer than 20 older rows means the oldest message is already loaded, so there is nothing
        // more to page in above.
        isAddOldestMessage = targetMessageList.size() < 20;

        // The target goes after the older batch. The next call adds the newer batch after it and
        // returns how many it added.
        targetMessageList.add(searchedMsg);

        int newerMsgCount = this.dbManager.getNewerGroupMessagesByServerTime(this.groupInfo.getId(),
                searchedMsg.getServerTime(), searchedMsg.getTrTime(), 20, targetMessageList);
        // Fewer than 20 newer rows means the newest message is reached. Only then are failed
        // messages added to the list.
        isAddNewestMessage = newerMsgCount < 20;
        if (isAddNewestMessage) {
            this.dbManager.getFailedGroupMessages(this.groupInfo.getId(), targetMessageList);
        }
        lastLoadMsgTime = System.currentTimeMillis();
        adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);

        int finalNewerMsgCount = newerMsgCount;
        mHandler.postDelayed(() -> {
            // The target sits right after the older batch, so its index is size - 1 - newer count.
            // With 20 older messages, the target and 5 newer ones, size is 26 and the index is 26
            // - 1 - 5 = 20. The 100 ms delay lets the list take the new adapter data first. The
            // count check skips the jump if the list is still too short.
            if (messageList.getCount() > targetMessageList.size() - 1 - finalNewerMsgCount) {
                Log.d(TAG, "scrollToSearchMessage");
                messageList.setSelection(targetMessageList.size() - 1 - finalNewerMsgCount);
            }
        }, 100);
        scrollToMsgId = -1L;
    }

    @Override
    public void scrollToPinMessage(long pinGlobalId) {
        GroupChatMessage pinMessage = this.dbManager.getGroupMessageByGlobalId(pinGlobalId, true);
        if (pinMessage == null) { //If Pin message has been deleted, it is not found,
            adapter.highLightTargetMessage(false, 0L);
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }
        // Fast path when no speaker filter is active and the pin falls between the first and last
        // loaded message by server time. The pin should then already be in the adapter. This
        // assumes the adapter is ordered oldest first and holds at least one item.
        if ((!filterBySpeaker || speakerAccount.isEmpty()) && pinMessage.getServerTime() >= ((GroupChatMessage) adapter.getItem(0)).getServerTime() && ((pinMessage.getServerTime() <= ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()))) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Items are matched by server time, not by id, and the first equal time wins. If
                // none matches, nothing is highlighted, but the scroll-to-bottom button is still
                // updated.
                if (pinMessage.getServerTime() == ((GroupChatMessage) adapter.getItem(i)).getServerTime()) {
                    adapter.highLightTargetMessage(true, pinGlobalId);
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(i);
                    Log.d(TAG, "scrollToPinMessage else");
                    break;
                }
            }
                scrollToBottomBtnVisibility(mFirstVisibleMessagePosition,visibleItemCount,adapter.getCount());
        } else {
            // Otherwise the speaker filter is dropped and a window is reloaded around the pin: up
            // to 20 older messages, the pin, and up to 20 newer ones, as in scrollToSearchMessage.
            filterBySpeaker = false;
            setSpeakerView();
            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, pinGlobalId);

            targetMessageList = dbManager.getOlderGroupMessagesByServerTime(this.groupInfo.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(), 20);
            isAddOldestMessage = targetMessageList.size() < 20;

            targetMessageList.add(pinMessage);

            int newerMsgCount = dbManager.getNewerGroupMessagesByServerTime(this.groupInfo.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(), 20, targetMessageList);
            isAddNewestMessage = newerMsgCount < 20;
            if(isAddNewestMessage){
                this.dbManager.getFailedGroupMessages(this.groupInfo.getId(),targetMessageList);
            }
            lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
            mHandler.postDelayed(() -> {
                        messageList.setSelection(targetMessageList.size() - 1 - newerMsgCount);
                    }
                    , 100);
                    scrollToBottomBtnVisibility(mFirstVisibleMessagePosition,visibleItemCount,adapter.getCount());
        }
    }

    private String handleSafeBoxByMsgType(int msgType, GroupChatMessage message, SafeBoxMessageBean safeBoxMessage) {
        // makes sure the safe box folder exists
        getDir(ConstantUtil.getFilePath(account, "safebox"), 0);
        // The toast is shown before saving starts. Errors in the cases below are only logged to
        // Crashlytics and are not reported to the user.
        showSavedSuccessfullyToast();
        // Only types 0, 2, 3, 6 and 8 do any work; other types get just the folder and the toast.
        // The result is always an empty string.
        switch (msgType) {
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessage.getId(), account);

                        // Status 100 is written only after the upload call returns. If the upload
                        // throws, the status is left as saved.
                        SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessage.getId(), 100);
                    SyncKeepModel.getInstance(account).sendRefreshSafeBoxMessage();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVoice(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }

        return "";
    }

    private void onPinClick(GroupChatMessage groupChatMessage) {
        Log.writeEventLogToFireBase(Log.K_group_send_pin_msg, null, this);
        // getMsg must hold a JSON object; otherwise parsing throws and nothing is sent.
        JsonObject msg = jsonParser.parse(groupChatMessage.getMsg()).getAsJsonObject();
        // set global id to group message json
        msg.addProperty("global_id",groupChatMessage.getGlobalId());
        // The pin goes out as message type 30, carrying the original JSON plus global_id.
        sendTextMessage(msg.toString(), 30);
    }

    private void onSafeBoxClick(GroupChatMessage groupChatMessage) {
        // Without safe box permission, the user is told and nothing is saved.
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        // Marks that the safe box confirm-password dialog should be shown for this account.
        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);

        // Fields are copied into locals before the worker starts. The row is saved with status 1,
        // isDownload true, an empty saved path and a zero error time. The -1 passed second is
        // stored as given.
        final long globalId = groupChatMessage.getGlobalId();
        final long serverTime = groupChatMessage.getServerTime();
        final int msgType = groupChatMessage.getMsgType();
        final String msg = groupChatMessage.getMsg();
        final long groupId = groupChatMessage.getGroupId();
        final long saveTime = System.currentTimeMillis();
        final String owner = groupChatMessage.getOwner();
        final int status = 1;
        final boolean isDownload = true;
        final String savedPath = "";
        final long saveErrorTime = 0;
        new Thread(() -> {
            try {

                // Runs off the UI thread because it writes the database. Any failure shows an
                // error toast, and the type handler is skipped.
                long id = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(
                        globalId, -1L, serverTime, msgType, msg, groupId, saveTime, owner, status, isDownload, savedPath, saveErrorTime);

                SafeBoxMessageBean safeboxMessage = new SafeBoxMessageBean(id, globalId, -1L, serverTime, msgType, msg,
                        groupId, saveTime, owner, status, isDownload, savedPath, saveErrorTime);
                handleSafeBoxByMsgType(msgType, groupChatMessage, safeboxMessage);

            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns true once the row is updated with the local image path. Returns false on a parse,
     * cast, extraction or database failure.
     */
    private boolean handleDownloadImage(GroupChatMessage targetMessage, Object uri) {
        boolean isSuccess;
        try {
            JsonObject originalMsg = new JsonParser().parse(targetMessage.getOriMsg()).getAsJsonObject();
            // Downloads that carry zip_password are extracted to uri + "_folder". The first listed
            // entry is taken as the image, so the archive is expected to hold a single file. An
            // empty folder throws, and the method returns false.
            if (originalMsg.has("zip_password")) {
                ZipUtil.extractAll((String) uri, uri + "_folder", originalMsg.get("zip_password").getAsString());
                File decryptedFolder = new File(uri + "_folder");
                File decryptedFile = new File(decryptedFolder, decryptedFolder.list()[0]);
                File saveFile = getDir(ConstantUtil.getFilePath(account, "download"), 0);
                File decryptedSaveFile = new File(saveFile, decryptedFolder.list()[0]);
                try {
                    DataGenerator.copyFilePath(decryptedFile, decryptedSaveFile);
                    originalMsg.addProperty("image_path", decryptedSaveFile.getAbsolutePath());
                    if (decryptedFile.exists()) {
                        decryptedFile.delete();
                    }
                    // The downloaded zip is only marked for deletion at VM exit, not removed now.
                    new File(uri.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a password, the downloaded file is used in place and its own path is
                // stored.
                originalMsg.addProperty("image_path", uri.toString());
            }
            // Writes back the whole original JSON with the path added, so its other fields are
            // kept.
            dbManager.updateGroupMessageById(targetMessage.getId(), originalMsg.toString());
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Same steps as handleDownloadImage, storing video_path instead.
     */
    private boolean handleDownloadVideo(GroupChatMessage targetMessage, Object uri) {
        boolean isSuccess;
        try {
            JsonObject originalMsg = new JsonParser().parse(targetMessage.getOriMsg()).getAsJsonObject();
            if (originalMsg.has("zip_password")) {
                ZipUtil.extractAll((String) uri, uri + "_folder", originalMsg.get("zip_password").getAsString());
                File decryptedFolder = new File(uri + "_folder");
                File decryptedFile = new File(decryptedFolder, decryptedFolder.list()[0]);
                File saveFile = getDir(ConstantUtil.getFilePath(account, "download"), 0);
                File decryptedSaveFile = new File(saveFile, decryptedFolder.list()[0]);
                try {
                    DataGenerator.copyFilePath(decryptedFile, decryptedSaveFile);
                    originalMsg.addProperty("video_path", decryptedSaveFile.getAbsolutePath());
                    if (decryptedFile.exists()) {
                        decryptedFile.delete();
                    }
                    new File(uri.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                originalMsg.addProperty("video_path", uri.toString());
            }
            dbManager.updateGroupMessageById(targetMessage.getId(), originalMsg.toString());
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    private boolean handleDownloadFile(GroupChatMessage targetMessage, Object uri) {
        boolean isSuccess;
        try {
            // Unlike image and video, this parses getMsg, and zip_password is required. Without
            // it, get returns null, and the resulting exception is caught and reported as failure.
            JsonObject originalMsg = new JsonParser().parse(targetMessage.getMsg()).getAsJsonObject();
            originalMsg.get("file_name").getAsString();
            String zipPassword = originalMsg.get("zip_password").getAsString();
            ZipUtil.extractAll((String) uri, uri + "_folder", zipPassword); //解壓縮
            File decryptedFolder = new File(uri + "_folder");
            File decryptedFile = new File(decryptedFolder, decryptedFolder.list()[0]);
            File saveFile = getDir(ConstantUtil.getFilePath(account, "download"), 0); // 確保下載檔案同群組檔案資料夾內有回傳路徑
            File decryptedFileDownloadPath = new File(saveFile, decryptedFolder.list()[0]); // 指向實際的下載路徑
            try {
                DataGenerator.copyFilePath(decryptedFile, decryptedFileDownloadPath);
                originalMsg.addProperty("file_path", decryptedFileDownloadPath.getAbsolutePath()); // 實際抓到的路徑包含了下載路徑
                if (decryptedFile.exists()) {
                    decryptedFile.delete();
                }
                new File(uri.toString()).deleteOnExit(); // 刪除下載解壓縮的zip檔案
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbManager.updateGroupMessageById(targetMessage.getId(), originalMsg.toString());
            isSuccess = true;
        }catch (ZipException e){
            e.printStackTrace();
            runOnUiThread(()-> showToast(R.string.info_service_error,0));
            isSuccess = false;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    private void downloadAndAddToPost(final GroupChatMessage targetMessage) {
        // The user cannot dismiss this dialog. Only message types 2, 6 and 8 start a download.
        showNonCancelableProgress();

        if (targetMessage.getMsgType() == 2) {
            JsonObject jsonObj = new JsonParser().parse(targetMessage.getMsg()).getAsJsonObject();
            String originalImageUrl = "";
            // A non-empty original_image_url is fetched from S3; otherwise the image is fetched by
            // image_key.
            if(jsonObj.has("original_image_url")) {
                originalImageUrl = jsonObj.get("original_image_url").getAsString();
            }

            if(originalImageUrl != null && !originalImageUrl.isEmpty()){
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // Taken when the listener is built, just before the request, and passed to
                    // downloadFileFail on failure.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object uri) {
                        boolean isSuccess = handleDownloadImage(targetMessage, uri);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                // Reloaded from the database so addToPost sees the path written by
                                // handleDownloadImage.
                                GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                                addToPost(newMessage);

                            }
                        });
                    }
                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(targetMessage, e, startTime, this);
                    }
                }, originalImageUrl, null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();
                    @Override
                    public void onRequestSuccess(Object uri) {
                        boolean isSuccess = handleDownloadImage(targetMessage, uri);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                                addToPost(newMessage);
                            }

                        });
                    }
                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(targetMessage, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account),
                        jsonObj.get("image_key").getAsString(), jsonObj.get("image_key").getAsString(), null, account);
            }
        } else if (targetMessage.getMsgType() == 6) {
            JsonObject jsonObj = new JsonParser().parse(targetMessage.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();
                @Override
                public void onRequestSuccess(Object uri) {
                    boolean isSuccess = handleDownloadVideo(targetMessage, uri);
                    runOnUiThread(() -> {
                        if (isSuccess) {
                            hideProgressDialog();
                            GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                            addToPost(newMessage);
                        }

                    });
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(targetMessage, e, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account),
                    jsonObj.get("video_key").getAsString(), jsonObj.get("video_key").getAsString(), null, account);
        } else if (targetMessage.getMsgType() == 8) {
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(targetMessage, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object response) {
                    // Extraction and copying run on a new thread, and the UI update is posted
                    // back.
                    new Thread(() -> {
                        boolean isSuccess = handleDownloadFile(targetMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                                addToPost(newMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(targetMessage, e, startTime, this);
                }
            }, null);
        }
    }

    @Override
    public void deleteTask(String taskId) {
        showProgressDialog();
        // Deletion runs off the UI thread. The progress dialog shown here is not hidden in this
        // method.
        new Thread(() -> {
            sendGroupMessagePresenter.deleteScheduleMessage(taskId);
        }).start();
    }

    @Override
    public void onSchedulePromptClicked() {
        goToScheduleDetailPage();
    }

    private void onEditClick(GroupChatMessage groupChatMessage) {
        quoteEditMessage = groupChatMessage;
        showMenu(MenuState.EditMenu);
        // If the content is not JSON, the raw text fills both fields. JSON without a msg key
        // leaves them unchanged. The cursor is placed at the end of the text.
        if (quoteEditMessage != null) {
            textQuoteTitle.setText(R.string.edit_message);

            try {
                JsonObject msg = jsonParser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                if (msg.has("msg")) {
                    textQuoteContent.setText(msg.get("msg").getAsString());
                    editMessage.setText(msg.get("msg").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception e) {
                textQuoteContent.setText(groupChatMessage.getMsg());
                editMessage.setText(groupChatMessage.getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    /**
     * Rebinds the whole screen to the current groupInfo. It recreates the adapter, restores
     * favorite, mute and draft state, reloads post cards and pins, and redraws the wallpaper.
     */
    private void setGroupChatRoomData() {
        setHeader();

        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        if(groupInfo.getFavorite()){
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        }else{
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        if(Tools.isMute(groupInfo)){
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        }else{
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        showNoDisturbIcon(getNoDisturbIconType(groupInfo));

        // The draft is stored as a JSON object string. A non-empty value that is not a JSON
        // object, or one that lacks "type", throws here and aborts the rest of this method.
        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject obj = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            // getAsInt is widened to long. Only the value 1 takes the record-menu branch, and
            // every other value is treated as a text draft that must carry "text".
            long type = obj.get("type").getAsInt();
            if (type == 1) {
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
                // mHandler must be assigned before this runs. The keyboard is hidden 200 ms later
                // instead of at once, after the record menu has replaced the input.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String text = obj.get("text").getAsString();
                // A whitespace-only draft is not restored, so the input keeps its default button
                // state.
                if (text.trim().length() > 0) {
                    editMessage.setText(obj.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
        mLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(mLayoutManager1);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);
        // The post hint is shown once. The flag is saved right after, so later openings skip it
        // until the preference is cleared.
        if(!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        getPostCardData();

        // Sets the read-to-delete selector from the group's stored value in milliseconds.
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        // 置頂功能
        createPinMessage(groupInfo.getId(),this,true);

        updateChatWallpaper(true);
    }

    @Override
    protected void initView() {
        // Called before super.initView(), ahead of any view setup.
        SyncTimeUtil.getTime();

        super.initView();
        setSupportActionBar(toolbar);

        backBtn.setVisibility(View.VISIBLE);
        setHeader();

        favoriteLayout = findViewById(R.id.favoriteLayout);
        muteLayout = findViewById(R.id.muteLayout);
        chatGalleryLayout = findViewById(R.id.chatGalleryLayout);
        addMemberLayout = findViewById(R.id.addMemberLayout);
        settingLayout = findViewById(R.id.settingLayout);
        memberLayout = findViewById(R.id.memberLayout);
        leaveLayout = findViewById(R.id.leaveLayout);
        deleteLayout = findViewById(R.id.deleteLayout);
        searchLayout = findViewById(R.id.searchLayout);
        favoriteImgBtn = findViewById(R.id.favoriteImgBtn);
        muteImgBtn = findViewById(R.id.muteImgBtn);
        chatGalleryBtn = findViewById(R.id.chatGalleryBtn);
        addMemberImgBtn = findViewById(R.id.addMemberImgBtn);
        settingImgBtn = findViewById(R.id.settingImgBtn);
        memberImgBtn = findViewById(R.id.memberImgBtn);
        leaveImgBtn = findViewById(R.id.leaveImgBtn);
        deleteImgBtn = findViewById(R.id.deleteImgBtn);
        searchImgBtn = findViewById(R.id.searchImgBtn);
        groupMemberRecycleView = findViewById(R.id.groupMemberRecycleView);

        // 新增RecyclerView item的資訊
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupMemberRecycleView.setLayoutManager(mLayoutManager);
        groupMemberRecycleView.setHasFixedSize(true);

        groupMemberButtonArrow = findViewById(R.id.groupMemberButtonArrow);
        groupMemberButtonArrow.setOnClickListener(this);

        // 起始先設為 default way
        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultMemberImgBtn();
        setDefaultLeaveImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();

        // textview 和 icon 區塊的按鈕在cover一層
        favoriteImgBtn.setClickable(false);
        muteImgBtn.setClickable(false);
        chatGalleryBtn.setClickable(false);
        addMemberImgBtn.setClickable(false);
        settingImgBtn.setClickable(false);
        memberImgBtn.setClickable(false);
        leaveImgBtn.setClickable(false);
        deleteImgBtn.setClickable(false);
        searchImgBtn.setClickable(false);

        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        // handleMemberBubbleColor runs 50 ms later on Schedulers.single(), not on the main thread.
        // Any view change inside it must be posted back to the UI thread.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(aLong -> {
                    handleMemberBubbleColor();
                });

        // setGroupChatRoomData builds a fresh adapter again. The listener is set on each new
        // instance, because the old one is dropped from messageList.
        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        parentView = findViewById(android.R.id.content);

        txtBurnAfterRead = findViewById(R.id.txtChatGallery);
        txtBurnAfterRead.setClickable(false);
        // Each text view has to be looked up before the favorite and mute state below sets its
        // text. Moving these lookups after that code would dereference null fields.
        textAddFav = findViewById(R.id.txtAddFav);
        textAddFav.setClickable(false);
        textInvite = findViewById(R.id.txtInvite);
        textInvite.setClickable(false);
        txtClearAll = findViewById(R.id.txtClearAll);
        txtClearAll.setClickable(false);

        if(groupInfo.getFavorite()){
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        }else{
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        textLeave = findViewById(R.id.txtLeave);
        textLeave.setClickable(false);
        textMute = findViewById(R.id.txtMute);
        textMute.setClickable(false);
        if(Tools.isMute(groupInfo)){
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        }else{
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        showNoDisturbIcon(getNoDisturbIconType(groupInfo));

        textChatroomSetting = findViewById(R.id.textChatroomSetting);
        textChatroomSetting.setClickable(false);
        textMember = findViewById(R.id.txtMemberList);
        textMember.setClickable(false);

        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject obj = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            long type = obj.get("type").getAsInt();
            if (type == 1) {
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
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String text = obj.get("text").getAsString();
                if (text.trim().length() > 0) {
                    editMessage.setText(obj.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        textDate = findViewById(R.id.textDate);

        textUnreadCount = findViewById(R.id.unreadInfo);

        mPostCardRecyclerView = findViewById(R.id.postCardView);
        mPostCardRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
        mLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(mLayoutManager1);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);

        frameIllegalAlert = findViewById(R.id.frameIllegalAlert);

        titleIllegalAlert = findViewById(R.id.titleIllegalAlert);
        if(!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        initSearchFunction();

        // Only a relation of 1 loads post cards, pins and wallpaper. Any other value shows the
        // invite dialog and hides quick chat instead.
        if(groupInfo.getRelation() != 1){
            showGroupInviteDialog();
            quickChatGoneMode();
        }else{
            handleUiInit();
        }
    }

    /**
     * This is the data-loading part of setGroupChatRoomData, used once the user is a member
     * (relation 1).
     */
    private void handleUiInit() {
        getPostCardData();
        createPinMessage(groupInfo.getId(),this,true);
        updateChatWallpaper(true);
    }

    /**
     * Fetches one post by id and opens its detail screen. Status 1 opens the post, 800 shows a
     * not-found dialog, any other status shows its code as a toast. A parse error shows -2 and a
     * failed request shows -1.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteYes) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject result = (JSONObject) response;
                try {
                    int status = result.getInt("status");
                    if (status == 1) {
                        PostBean postBean;
                        JSONObject note =  result.getJSONObject("note");
                        long noteId = note.getLong("noteId");
                        String roomId = note.getString("roomId");
                        long creatorId = note.getLong("creatorId");
                        String creatorName = note.getString("creatorName");
                        String payload = note.getString("payload");
                        int postClass = note.getInt("class");
                        long createTime = note.getLong("createTime");
                        long modifyTime = note.getLong("modifyTime");
                        long expireTime = note.getLong("expireTime");
                        int likeCount = 0;
                        boolean isLiked = false;
                        // likeCount and isLiked are optional and default to 0 and false. The other
                        // note fields are required, and a missing one ends in the -2 toast.
                        if (note.has("likeCount")) {
                            likeCount = note.getInt("likeCount");
                        }
                        if (note.has("isLiked")) {
                            isLiked = note.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> list = new ArrayList<>();
                        // "files" must be present, even as an empty array. Each entry needs all
                        // six fields or the whole post is dropped with the -2 toast.
                        JSONArray files = note.getJSONArray("files");
                        if (files != null && files.length() > 0) {
                            JSONObject obj;
                            long id;
                            String objectId;
                            long fileCreatorId;
                            String filename;
                            long size;
                            long fileCreateTime;
                            for (int i = 0; i < files.length(); i++) {
                                obj = files.getJSONObject(i);
                                id = obj.getLong("noteId");
                                objectId = obj.getString("objectId");
                                fileCreatorId = obj.getLong("creatorId");
                                filename = obj.getString("filename");
                                size = obj.getLong("size");
                                fileCreateTime = obj.getLong("createTime");

                                list.add(new PostFileBean(id, objectId, fileCreatorId, filename, size, fileCreateTime));
                            }
                        }

                        // A post counts as the user's own when its creator id equals this
                        // account's id. Own posts carry no Contact.
                        boolean isMine = PreferenceUtil.getInstance().getAccountId(account) == creatorId;

                        Contact contact = isMine ? null : getOrCreateContact(creatorName, creatorId);

                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(noteId);

                        postBean = new PostBean(noteId, roomId, creatorId, payload, null, postClass, createTime, modifyTime, list, contact, readTime, isMine, likeCount, isLiked, expireTime);
                        ArrayList<PostBean> singlePostList = new ArrayList<>();
                        singlePostList.add(postBean);

                        // The bean is stored and the post list is replaced by a one-item list, so
                        // the detail screen sees only this post.
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(singlePostList);

                        hideProgressDialog();
                        gotoPostDetailActivity(noteId, roomId);
                    } else if (status == 800) {
                        hideProgressDialog();
                        // The dialog is built on the UI thread. The empty title leaves only the
                        // not-found message visible.
                        runOnUiThread(() -> new AlertDialog.Builder(GroupChatRoomActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null).show());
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


        AccountManager.getInstance().getPost(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),noteYes);
    }

    /**
     * Looks up the creator by account name. If there is none, it inserts a contact that uses the
     * name as both name fields, then asks the API for the profile. The new contact is returned at
     * once, without waiting for that profile.
     */
    private Contact getOrCreateContact(String creatorName, long creatorId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(creatorName);
        if(contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(creatorName,creatorName, "", creatorId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(creatorName);
        }
        return contact;
    }

    /**
     * Loads the room's post cards from the server and falls back to the cached copy when the
     * request fails.
     */
    private void getPostCardData() {
        final String roomId = String.valueOf(groupInfo.getId());
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject result = (JSONObject) response;
                try {
                    int status = result.getInt("status");
                    // "servertime" is read before the status check, so a reply without it lands in
                    // the catch and shows the -2 toast even when status is not 1.
                    long serverTime = result.getLong("servertime");
                    if (status == 1) {
                        // save data to DB
                        dbManager.insertOrReplacePostCache(roomId, response.toString(), serverTime);

                        // transfer data
                        ArrayList<PostBean> list = mPostDataModel.transferPostData(result);

                        // update UI
                        Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account))
                                .subscribeOn(Schedulers.single())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(isAdmin -> {
                                    refreshPostCard(list);
                                });
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Get room note list fail json error :" + result.toString());
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "Get room note list error, read data from cache :" + e.getMessage());
                // api fail, get data from DB
                String postData = dbManager.getPostCacheData(roomId);
                if (postData != null) {
                    JSONObject dataObj = null;
                    try {
                        dataObj = new JSONObject(postData);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    // transfer data
                    ArrayList<PostBean> list = mPostDataModel.transferPostData(dataObj);

                    // update UI
                    Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account))
                            .subscribeOn(Schedulers.single())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isAdmin -> {
                                refreshPostCard(list);
                            });
                }
            }
        };

        AccountManager.getInstance().getRoomNoteList(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                String.valueOf(roomId), false, -1L);
    }

    /**
     * Reapplies read times to the current post list and hands the same list back to the card
     * adapter.
     */
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        mPostCardAdapter.setDataList(mPostData);
    }

    /**
     * Replaces the post list and recomputes both flags from false. mHasNewPost means some post by
     * another account was modified after it was read, within the last seven days. mShowNewPost
     * means such a post is also within three days. If the recycler view is null, both flags stay
     * false.
     */
    private void refreshPostCard(ArrayList<PostBean> mPostData) {
        this.mPostData = mPostData;
        mHasNewPost = false;
        mShowNewPost = false;
        if (mPostCardRecyclerView != null) {
            // canEditPost is only evaluated when the adapter is first built. Later calls go
            // through refreshPostReadTime and do not pass it again.
            if (mPostCardAdapter == null) {
                boolean canEditPost = Tools.isAdmin(groupInfo, account)
                        || AdminLevelUtil.isAddEditPost(groupInfo.getAdminLevel());
                mPostCardAdapter = new PostCardAdapter(this, mPostData, account, this, false, canEditPost);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);
            } else {
                refreshPostReadTime();
            }
            for (PostBean postBean : mPostData) {
                // posts modified more than 7 days ago are not counted as new
                boolean isExpired = SyncTimeUtil.getTime() - postBean.getModifyTime() > 604800000L;
                // A post counts only if it changed after it was last read and is not this
                // account's own. Modify time 1000 with read time 900 counts; read time 1000 does
                // not. 604800000 is 7 × 86,400,000 ms.
                if (postBean.getModifyTime() > postBean.getReadTime() && !postBean.isOwnerAccount() && !isExpired) {
                    mHasNewPost = true;
                    // open the post menu for posts modified within the last 3 days
                    if (postBean.getModifyTime() + 259200000L > SyncTimeUtil.getTime()) {
                        // 259200000 is 3 × 86,400,000 ms. The loop stops at the first such post,
                        // so by then mHasNewPost is already true.
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }
        // Runs even when the recycler view is null, so the post icon follows the reset flags.
        setPostImage();
        if (mShowNewPost) {
            showMenu(MenuState.PostMenu);
        }
    }

    // 1: no-disturb set for this room, 2: muted, 0: neither
    private int getNoDisturbIconType(GroupInfo info) {
        // The room's no-disturb setting wins over mute, so a room that has both returns 1. For
        // room 42 the key checked is "chatroom#42".
        boolean isMute = Tools.isMute(info);
        if (NotifyUtil.checkTargetNoDisturb("chatroom#" + info.getId(), account)) {
            return 1;
        }
        return isMute ? 2 : 0;
    }

    @Override
    public void onClick(final View v) {
        int vId = v.getId();
        if (vId == R.id.frameIllegalAlert) {
            FunctionViewUtil.getInstance().showIllegalAlert(this, true, null);
        } else if (vId == R.id.txtShareContact) {
            Intent shareContactIntent = new Intent(this, ShareContactActivity.class);
            shareContactIntent.putExtra("PARAM_ROOM_DATA_STR", "");
            goActivityForResult(shareContactIntent, 26);
        } else if (vId == R.id.btn_scroll_to_bottom) {
            onClickBtnScrollToBottom();

            // LinearLayout actions
        } else if (vId == R.id.searchLayout) {
            showSearchLayout();
        } else if (vId == R.id.memberLayout) {
            onClickTxtMemverList();
        } else if (vId == R.id.addMemberLayout) {
            // update the flag
            fNeedRefreshContact = true;

            showMenu(MenuState.Normal);
            goInviteActivity();
        } else if (vId == R.id.deleteLayout) {
            clearAllChatMessage();
        } else if (vId == R.id.favoriteLayout) {
            onClickTxtAddFav();
        } else if (vId == R.id.muteLayout) {
            onClickTxtMute();
        } else if (vId == R.id.leaveLayout) {
            onClickTxtLeave();
        } else if (vId == R.id.settingLayout) {
            showMenu(MenuState.Normal);
            goChatroomSettingActivity();
        } else if (vId == R.id.chatGalleryLayout) {
            showMenu(MenuState.Normal);
            goChatGalleryActivity();
        } else if (vId == R.id.btnMoreFunction) {
            onClickBtnMoreFunction();
        } else if (vId == R.id.unreadInfo) {
            messageList.setSelection(messageList.getAdapter().getCount() - 1);
        } else if (vId == R.id.title_frame) {
            showGroupMemberList();
        } else if (vId == R.id.groupMemberButtonArrow) {
            onClickTxtMemverList();
        } else if (vId == R.id.cardViewPost) {
            // Card layout: position 0 is always the create-post card. Position 1 is the tutorial
            // card until the new-feature prompt is seen or a post is created. With show-more on,
            // the last card opens the full list. Other positions map to mPostData by subtracting
            // getOffset(): with offset 2, position 5 is index 3. Out-of-range positions fall back
            // to the tutorial detail.
            int position = mPostCardRecyclerView.getChildLayoutPosition(v);
            // view type -2 is the create-post card
            if (position == 0 || mPostCardAdapter.getItemViewType(position) == -2) {
                createPostAction();
            } else if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt()
                    && position == 1) {
                // The list reaches the detail screen through GlobalData; the intent carries only
                // ids and flags.
                GlobalData.getInstance(account).setPostBeanList(mPostData);
                gotoPostDetailActivity(0, true);
            } else {
                if (mPostCardAdapter.isShowMoreItem() &&
                        position == mPostCardAdapter.getItemCount() - 1) {
                    Intent intent = new Intent(this, PostListActivity.class);
                    intent.putExtra("EXTRA_ROOM_ID",
                            String.valueOf(groupInfo.getId()));
                    intent.putExtra("EXTRA_POST_TARGET",
                            groupInfo.getGroupName());
                    goActivityForResult(intent, 43);
                } else {
                    if (position - mPostCardAdapter.getOffset() >= 0 &&
                            position - mPostCardAdapter.getOffset() < mPostData.size()) {
                        PostBean postBean = mPostData.get(position - mPostCardAdapter.getOffset());
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        // Stores the tapped post as well as the whole list before opening its
                        // detail.
                        gotoPostDetailActivity(postBean.getNoteId(), false);
                    } else {
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0, true);
                    }
                }
            }
        } else if (vId == R.id.btnPostDisplay) {
            // Toggles between the post menu and the normal menu.
            showMenu(currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu);
        } else if (vId == R.id.btnRtcCall) {
            // Camera and microphone must both be granted before the call dialog. useOutsideApp is
            // set before the permission prompt, as before leaving for the picture app.
            if (!PermissionUtil.checkPermission(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
                useOutsideApp = true;
                PermissionUtil.askPermission(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
                return;
            }
            showGroupCallConfirmDialog();
        } else if (vId == R.id.btnSearchUp) {
            // Up moves to index + 1 and Down to index - 1, each within 0 and the result count. With
            // nothing selected (-1), Up goes to 0 and Down does nothing. With 5 results at index
            // 4, Up does nothing.
            if ((mCurrentSearchPosition + 1) < searchAdapter.getItemCount()) {
                highlightSearchResultMessage((mCurrentSearchPosition + 1));
            }
        } else if (vId == R.id.btnSearchDown) {
            if ((mCurrentSearchPosition - 1) >= 0) {
                highlightSearchResultMessage((mCurrentSearchPosition - 1));
            }
        } else if (vId == R.id.mainFrame) {
            // The position is read now and captured for the highlight that runs 100 ms later.
            final int position = searchResult.getChildAdapterPosition(v);
            searchView.clearFocus();
            btnSearchUp.setVisibility(View.VISIBLE);
            btnSearchDown.setVisibility(View.VISIBLE);
            searchNumber.setVisibility(View.VISIBLE);
            searchTotal.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                highlightSearchResultMessage(position);
            }, 100);

        } else if (vId == R.id.btnSearchByDate) {
            // Opening the calendar clears the query without submitting it and hides the result
            // navigation. Closing it returns focus to the search field.
            if (mCalendarView.getVisibility() == View.VISIBLE) {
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

        }
    }

    private void goChatGalleryActivity() {
        Intent chatGalleryIntent = new Intent(this, ChatGalleryActivity.class);
        chatGalleryIntent.putExtra("PARAM_GROUP_ID", groupInfo.getId());
        chatGalleryIntent.putExtra("PARAM_TEXT_TITLE", textTitle.getText().toString());
        startActivityForResult(chatGalleryIntent, 53);
    }

    /**
     * Both overloads use request code 41, so their results cannot be told apart by request code.
     * This one also sets the tutorial flag; the other sends an empty target.
     */
    private void gotoPostDetailActivity(long postId, boolean showTutorial) {
        String roomId = String.valueOf(groupInfo.getId());
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_TARGET",
                groupInfo.getGroupName());
        intent.putExtra("PARAM_POST_NOTE_ID", postId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_SHOW_TUTORIAL", showTutorial);
        goActivityForResult(intent, 41);
    }

    private void gotoPostDetailActivity(long postId, String roomId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_TARGET",
                "");
        intent.putExtra("PARAM_POST_NOTE_ID", postId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        goActivityForResult(intent, 41);
    }

    /**
     * Only the positive button deletes; cancel just closes the dialog.
     */
    private void clearAllChatMessage() {
        String messageText = getString(R.string.clear_chats_dialog_alert, groupInfo.getGroupName());
        AlertDialog.Builder deleteDialogDg = new AlertDialog.Builder(
                GroupChatRoomActivity.this);
        deleteDialogDg.setTitle(R.string.btn_delete).setMessage(messageText)
                .setPositiveButton(R.string.btn_delete,
                        (dialog, which) -> deleteGroup(groupInfo)).setNegativeButton(
                R.string.btn_cancel, null).show();
    }

    /**
     * Deletes local messages for this one room only. With sync delete on, it also sends the room
     * as "g-" + id, e.g. "g-42", stamped with the synced clock. Note that the settings screens
     * take "g" + id, e.g. "g42".
     */
    public void deleteGroup(GroupInfo group) {
        ArrayList<Long> groupIds = new ArrayList<>();
        groupIds.add(group.getId());
        dbManager.deleteGroupMessageByGroupId(groupIds);

        if (Tools.getSyncDelete(account)) {
            ArrayList<String> roomMidsToDelete = new ArrayList<>();
            roomMidsToDelete.add("g-" + group.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(roomMidsToDelete, SyncTimeUtil.getTime());
        }

        refresh();
    }

    /**
     * Both storage permissions must already be granted. Otherwise it asks with request code 0 and
     * returns. Nothing opens while a recording is in progress.
     */
    private void onClickTxtPhoto() {
        if (!PermissionUtil.checkPermission(GroupChatRoomActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(GroupChatRoomActivity.this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    0
            );
            return;
        }
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        useOutsideApp = true;
        PictureUtil.launchImageAppFromChatRoom(GroupChatRoomActivity.this);
    }

    private void onClickTxtMemverList() {
        showMenu(MenuState.Normal);

        DataManager.getInstance()
                .setCurrentGroup(groupInfo);
        Intent groupContact = new Intent(this,
                GroupContactActivity.class);
        groupContact.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(groupContact, 16);

        // Set the Flag, need to refresh the new information of the Group
        fNeedRefreshContact = true;
    }

    private void onClickTxtLeave() {
        // getButton is called after show(), because AlertDialog buttons exist only once the dialog
        // is shown.
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.confirm_leave_group))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                leaveGroup(groupInfo);
                            }
                        }
                )
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * The progress dialog is not dismissed here; LeaveGroupHandler receives the outcome.
     */
    public void leaveGroup(GroupInfo group) {
        showProgressDialog();
        AccountManager
                .getInstance()
                .kickFromChatroom(
                        new LeaveGroupHandler(this, group, account),
                        account,
                        PreferenceUtil.getInstance().getToken(
                                account), group.getId(),
                        account);
    }

    private void onClickTxtAddFav() {
        // The flag is flipped in memory and then persisted. The label then offers the opposite
        // action: a favorite room shows "remove".
        groupInfo.setFavorite(!groupInfo.getFavorite());
        dbManager.updateGroupFavorite(groupInfo);
        if (groupInfo.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }
    }

    /**
     * Each icon helper skips a null button, so it can run before the menu views are bound.
     */
    private void showEnableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
        }
    }

    private void showDisableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
        }
    }

    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
        }
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
        }
    }

    private void setDefaultFireImgBtn() {
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
        }
    }

    private void setDefaultAddMemberImgBtn() {
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
        }
    }

    private void setDefaultSettingImgBtn() {
        if (settingImgBtn != null) {
            settingImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_settings));
        }
    }

    private void setDefaultMemberImgBtn() {
        if (memberImgBtn != null) {
            memberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_member));
        }
    }

    private void setDefaultLeaveImgBtn() {
        if (leaveImgBtn != null) {
            leaveImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_leave));
        }
    }

    private void setDefaultClearImgBtn() {
        if (deleteImgBtn != null) {
            deleteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_delete));
        }
    }

    private void setDefaultSearchImgBtn() {
        if (searchImgBtn != null) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_search));
        }
    }

    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    /**
     * When muted, a duration of 0 clears the mute. Otherwise the bottom sheet picks a duration.
     * setHeader runs right after, before the sheet returns a choice.
     */
    private void handleClickMute() {
        if (Tools.isMute(groupInfo)) {
            updateKeepMuteMillisecond(0);
        } else {
            showMuteBottomSheet();
        }
    }

    private void onClickBtnMoreFunction() {
        // Does nothing with no selection. In the forward menu, 100 messages can be forwarded; 101
        // shows the limit dialog. Any other menu state offers deletion instead.
        if (adapter.getSelectedMessage().size() > 0) {
            if (currentState == MenuState.ForwardMenu) {
                if (adapter.getSelectedMessage().size() > 100)
                    showForwardLimitDialog();
                else
                    goForwardActivity(adapter.getSelectedMessage());
            } else {
                showDeleteSelectionDialog(adapter.getSelectedMessage());
            }
        }
    }

    private void onClickBtnScrollToBottom() {
        adapter.highLightTargetMessage(false, 0);
        // The list is only reused when nothing is unread and the newest message is already loaded.
        // Otherwise it reloads from the bottom. Either way the highlight is cleared and the
        // not-from-newest flag is reset.
        if (unreadCount == 0 && isAddNewestMessage) {
            adapter.notifyDataSetChanged();
            messageList.setSelection(adapter.getCount() - 1);
            Log.d(TAG, "onClickBtnScrollToBottom");
        } else {
            refreshToBottom();
        }
        textNewMessageCount.setVisibility(View.GONE);
        isLoadDataNotFromNewest = false;
    }

    /**
     * The database is written before the in-memory object. Turning burn off also zeroes the
     * read-to-delete time in both places. Turning it on keeps whatever time was stored.
     */
    private void switchBurnToDelete() {
        boolean currentSwitch = groupInfo.getBurn_msg_switch();
        boolean newSwitch = !currentSwitch;
        dbManager.setGroupBurnMsgSwitch(newSwitch, groupInfo.getId());
        groupInfo.setBurn_msg_switch(newSwitch);
        if (!newSwitch) {
            groupInfo.setRead_to_delete_millisecond(0);
            dbManager.updateGroupReadToDeleteMillescond(groupInfo.getId(), 0);
        }
    }

    private void goBurnSettingActivity() {
        Intent intent = new Intent(this, BurnMsgSettingActivity.class);
        // The room is passed as "g" + id, e.g. "g42".
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 24);
    }

    @Override
    protected void goToScheduleDetailPage() {
        Intent scheduleDetailIntent = new Intent(this, ScheduleMessageDetailActivity.class);
        scheduleDetailIntent.putExtra("PARAM_CHATROOM_ID", groupInfo.getId());
        scheduleDetailIntent.putExtra("PARAM_IS_GROUP", true);
        goActivityForResult(scheduleDetailIntent, 76);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA",
                "g" + groupInfo.getId());
        goActivityForResult(intent, 21);
    }

    private void showForwardLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(getString(R.string.forward_limit));
        builder.setPositiveButton(getString(R.string.btn_ok), null).show();
    }

    /**
     * Remote removal happens first (a broadcast for everyone, or an optional server sync for
     * "delete for me"). Local rows are deleted in both cases. The latest 25 messages are then
     * reloaded so the group's last-message pointer matches what is left.
     */
    private void doDeleteMessage(ArrayList<GroupChatMessage> messages, boolean forEveryone) {
        if (forEveryone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10L, account);
            publishDeleteMessage(messages);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, this);
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(messages);
            }
        }

        dbManager.deleteGroupMessage(messages);

        ArrayList<GroupChatMessage> results = new ArrayList<>();
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), 25, results, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), 25, results);
        }
        updateDisplayCount(results.size(), false, true);
        // The pointer takes the id and server time of the last reloaded message. With nothing
        // left, both are reset to -1.
        if (results.size() > 0) {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), results.get(results.size() - 1).getId(), results.get(results.size() - 1).getServerTime());
        } else {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
        }

        adapter.showCheckBox(false);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        refreshNoScroll();
    }

    /**
     * Only messages with a global id above 0 are recorded and sent. If none qualify, no task is
     * stored and no request is made.
     */
    private void syncDeletedMessages(ArrayList<GroupChatMessage> messages) {
        try {
            JSONArray globalIds = new JSONArray();
            for (GroupChatMessage message : messages) {
                if (message.getGlobalId() > 0) {
                    globalIds.put(message.getGlobalId());
                    dbManager.saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIds.length() == 0) {
                return;
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", globalIds);
            JSONObject param = new JSONObject();
            // The chatroom name is "g-" plus the group id, e.g. group 42 gives "g-42".
            String chatroomName = "g-" + groupInfo.getId();
            param.put("chatroomName", chatroomName);
            param.put("requestBody", requestBody);
            // The request is stored as an unfinished task of type 72 before it is sent. The stored
            // copy remains until a successful response removes it.
            long taskId = dbManager.saveUnfinishedTask(72L, param.toString());
            setDeletedMessages(taskId, chatroomName, requestBody);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    private void setDeletedMessages(long taskId, String chatroomName, JSONObject requestBody) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                try {
                    int status = ((JSONObject) obj).getInt("status");
                    // The task is removed only for status 1. Any other status, a parse error or a
                    // failed request leaves it stored.
                    if (status == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, requestBody);
    }

    /**
     * The delete notice uses type 70 and is not saved locally, so it carries -1 as message id in
     * the payload and 0 in the wrapper. Its due time is now plus the group's send due date.
     */
    private void publishDeleteMessage(ArrayList<GroupChatMessage> messages) {
        JsonArray jsonArray = MqttMessageUtil.getDeleteGroupMessageJsonString(account, messages);
        SendDataMessagePayload sendDataMessagePayload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), -1L, -1L,
                70, -1, "", "", -1L, jsonArray.toString(), 0, -1, getReceiver(), SyncTimeUtil.getTime(),
                PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), SyncTimeUtil.getTime() + groupInfo.getSendDueDate());
        DataSendMessage dataSendMessage = new DataSendMessage(0L, 70, groupInfo.getId().toString(), sendDataMessagePayload, true);
        this.sendMessageManager.sendTextMessage(dataSendMessage);
    }

    private void goForwardActivity(ArrayList<GroupChatMessage> messages) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", messages);
        intent.putExtras(bundle);
        intent.putExtra("PARAM_SHOW_SECRET_BASE", true);
        goActivityForResult(intent, 14);
    }

    private void takePhoto() {
        if (this.recordUtil != null && this.recordUtil.isRecording()) {
            return;
        }

        useOutsideApp = true;
        this.mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void recordVideo() {
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"},
                    0);
        } else {
            if (this.recordUtil != null && this.recordUtil.isRecording()) {
                return;
            }

            useOutsideApp = true;
            this.mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
        }
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this,
                view -> takePhotoAction(),
                view -> recordVideoAction()
        );
    }

    /**
     * Null or whitespace-only input is ignored. The message is saved first, and it is encrypted
     * and sent only when the save returns an id other than -1.
     */
    public void sendTextMessage(String inputText, int messageType) {
        if (inputText != null) {
            int i = inputText.trim().length();
            if (i <= 0) return;
        } else {
            return;
        }

        Long trTime = SyncTimeUtil.getTime();
        String receiver = getReceiver();
        // Group 42 gives the table name "chatroom/42/MessageBox".
        String hashTable = String.format("chatroom/%s/MessageBox", groupInfo.getId());
        String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(hashTable, account);
        String msg = inputText;
        // plain text messages are wrapped in JSON before saving and sending
        if (messageType == 0) {
            msg = MqttMessageUtil.createJsonMessage(msg);
        }
        String groupKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());

        Long mId = dbManager.saveGroupTextMessage(groupInfo.getId(), messageType, account, receiver, msg, 1,
                groupInfo.getHashId(), hashContentKey, trTime, 0, trTime, -1l,
                PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond());
        if (mId != -1) {
            try {
                // The group key and the per-message hash content key are combined. Element 0 is
                // the AES key in hex and element 1 the SIV in hex.
                String encryptKeys[] = SecureKeyUtil.getInstance().keyShuffle(groupKey, hashContentKey);
                SyncTimeUtil.getTime();

                byte aeskey[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[0]);
                byte siv[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[1]);
                String encMsg = SecureKeyUtil.getInstance().encryptAESMessage(aeskey, siv, msg);

                SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), mId, trTime, messageType, receiver,
                        6, 0l, encMsg, hashContentKey, 0, 0, SyncTimeUtil.getTime(),
                        PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), trTime + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(mId, messageType, groupInfo.getId().toString(), payload, true);
                this.sendMessageManager.sendTextMessage(dataSendMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Type 30 messages are saved and sent without refreshing the list.
        if(messageType != 30){
            refresh();
        }
    }

    /**
     * Returns "" for null, your own nickname for your own messages, and the contact's display name
     * when known. Otherwise it returns the raw owner account.
     */
    private String getMessageOwnerDisplayName(GroupChatMessage message) {
        if (message == null) {
            return "";
        }
        String name = message.getOwner();
        if (name.equals(this.account)) {
            name = PreferenceUtil.getInstance().getNickName(this.account);
        } else {
            Contact contact = dbManager.getContactByAccountName(name);
            if (contact != null) {
                name = contact.getNameForDisplay();
            }
        }
        return name;
    }

    /**
     * This re-encrypts the messages returned for a key change with newAesKey and marks each row
     * with newKeyId. The row's hash id is updated before encryption, even when encryption then
     * throws.
     */
    private void resentUnsentMessage() {
        ArrayList<GroupChatMessage> unsentMessages = this.dbManager.getGroupMessageWhileChangeKey(this.groupInfo.getId());
        for (int i = 0; i < unsentMessages.size(); i++) {
            GroupChatMessage message = unsentMessages.get(i);
            String msg = message.getMsg();
            try {
                // Stored text that is not JSON is wrapped into a JSON message. JSON that has a
                // "msg" member is re-serialized. Other JSON is sent exactly as stored.
                JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
                if (jsonObject.has("msg")) {
                    msg = jsonObject.toString();
                }
            } catch (Exception e) {
                msg = MqttMessageUtil.createJsonMessage(message.getMsg());
            }
            String hashTable = String.format("chatroom/%s/MessageBox", this.groupInfo.getId());
            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(hashTable, this.account);
            this.dbManager.updateGroupMessageHashIdById(message.getId(), this.newKeyId);
            try {
                // The cipher key comes from the message's stored hash content key, while the
                // payload carries the freshly created one.
                String encryptKeys[] = SecureKeyUtil.getInstance().keyShuffle(this.newAesKey, message.getHashContentKey());
                SyncTimeUtil.getTime();

                byte aeskey[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[0]);
                byte siv[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[1]);
                String encMsg = SecureKeyUtil.getInstance().encryptAESMessage(aeskey, siv, msg);

                SendDataMessagePayload payload = new SendDataMessagePayload(this.account, PreferenceUtil.getInstance().getNickName(this.account), message.getId(), message.getTrTime(), 0, "*",
                        2, this.newKeyId, encMsg, hashContentKey, 0, 0, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(),
                        message.getTrTime() + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(message.getId(), 0, this.groupInfo.getId().toString(), payload, true);
                this.sendMessageManager.sendTextMessage(dataSendMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doAutoPlayVoice() {
        // Auto-play starts only when the adapter is not already playing, so playback is not
        // doubled.
        if (adapter.isMediaPlayerPlaying() == false) {
            getGroupVoiceMessageToPlay(null);
        }
    }

    /**
     * When a voice message is found, the bundled "tink" sound plays on the voice-call stream. The
     * first result plays when that sound completes. Nothing plays when the list is empty.
     */
    public void getGroupVoiceMessageToPlay(GroupChatMessage currentMsg) {
        ArrayList<GroupChatMessage> results = dbManager.getGroupVoiceMessageToPlay(groupInfo.getId(), currentMsg);
        if (results.size() > 0) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    adapter.playVoice(results.get(0));
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These codes must match what uiHandler handles: 5 refreshes to the bottom, 0 refreshes, 2
     * refreshes without scrolling.
     */
    private void refreshToBottom() {
        uiHandler.sendEmptyMessage(5);
    }

    public void refresh() {
        uiHandler.sendEmptyMessage(0);
    }

    public void refreshNoScroll() {
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncTimeUtil.getTime();

        // Without a group, nothing below runs, including listener registration.
        if (groupInfo == null) {
            return;
        }

        myUiHandler.start();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("chatroom#" + groupInfo.getId());
        // A pending search target takes priority. Otherwise the first resume posts code 4 and
        // later resumes post code 2, each delayed 100 ms.
        if (this.scrollToMsgId == -1L) {
            if (fCreate) {
                uiHandler.sendEmptyMessageDelayed(4, 100);
            } else {
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }
        } else {
            scrollToSearchMessage(scrollToMsgId);
        }

        if (this.groupInfo != null) {
            // Read status is fetched off the main thread.
            this.getReadThread = new Thread(() -> {
                sendMessageManager.getGroupRead(groupInfo.getId());
            });
            getReadThread.start();
            this.countDownHandler.start();
        }

        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing before adding keeps a single registration across repeated resumes. No
            // registration happens in anti-stress mode.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }

        // The group record is reloaded from the database. Everything after this uses the reloaded
        // record and is skipped when the group is no longer stored.
        GroupInfo groupInfoById = dbManager.getGroupInfoById(groupInfo.getId());
        if (groupInfoById != null) {
            groupInfo = groupInfoById;
            Thread thread = new Thread(() -> NotifyUtil.clearChatroomMessageNotify(this, account, groupInfo.getId(), true));
            thread.start();

            if (groupInfo.isIllegalAlert()) {
                frameIllegalAlert.setVisibility(View.VISIBLE);
                titleIllegalAlert.setText(R.string.item_suspicious_group);
                // The dialog appears unless the saved time falls on the same day as now. The time
                // is saved only when the checkbox is ticked, so dismissing without ticking shows
                // it again on the next resume.
                if (!Tools.isEqualsOfDay(PreferenceUtil.getInstance().getIllegalAlertTime(account, String.valueOf(groupInfo.getId())), System.currentTimeMillis())) {
                    FunctionViewUtil.getInstance().showIllegalAlert(this,
                            true, ((view) -> {
                                if (((CheckBox) view).isChecked()) {
                                    PreferenceUtil.getInstance().setIllegalAlertTime(account, String.valueOf(groupInfo.getId()), System.currentTimeMillis());
                                }
                            }));
                }
            }

            if (isNeedShowSearchLayout) {
                isNeedShowSearchLayout = false;
                showSearchLayout();
            }

            getKanBanInfo();

            // Once WebRTC calls are disabled, the room is marked large and the call button hidden.
            // Nothing here shows it again.
            if(ChatroomFunctionControlUtil.isWebRtcPhoneDisable(groupInfo.getChatroomFunctionControl())){
                isLargeGroupRoom = true;
                btnRtcCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request runs on the io scheduler and its result on a new thread. The UI is touched only
     * through runOnUIThread further on. Errors are reported to Crashlytics.
     */
    private void getKanBanInfo() {
        String groupId = String.valueOf(groupInfo.getId());

        AccountManager.getInstance().kanbanGetInfo(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(object -> {
                    int status = object.getInt("status");
                    if (status == 1) {
                        KanbanData kanbanData = new KanbanData(object.getJSONObject("data"));
                        handleNoReadIconNotify(kanbanData);
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Applies only to groups with relation 1. The icon shows when readTime is earlier than
     * lastLogTime. For example, 1000 and 1500 show it; 1500 and 1500 hide it.
     */
    private void handleNoReadIconNotify(KanbanData kanbanData){
        if(kanbanData != null){
            if(this.groupInfo.getRelation() == 1){
                boolean showNotityIcon = true;

                long readTime = kanbanData.getReadTime();
                long lastLogTime = kanbanData.getLastLogTime();

                if(readTime < lastLogTime){
                    showNotityIcon = true;
                }else{
                    showNotityIcon = false;
                }

                boolean finalShowNotityIcon = showNotityIcon;
                AndroidUtilities.runOnUIThread(() -> {
                    if(inputBtnKanbanPrompt != null){
                        inputBtnKanbanPrompt.setVisibility(finalShowNotityIcon ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

    /**
     * The split limit -1 keeps trailing empty entries, e.g. "a,b," gives "a", "b", "". Only colors
     * of 0 or more are stored, and existing map entries are never removed here.
     */
    private void handleMemberBubbleColor() {
        String receiver = Tools.getReceiverFromMemberList(this.groupInfo.getMemberList());
        for (String each : receiver.split(",", -1)) {
            Contact contact = GlobalData.getInstance(this.account).getContact(each);
            if (contact != null && contact.getTextBubbleColor() >= 0) {
                GlobalData.getInstance(this.account).getMemberBubbleColorHashMap().put(each, contact.getTextBubbleColor());
            }
        }
    }

    @Override
    protected void onPause() {
        SyncTimeUtil.getTime();
        super.onPause();

        WebSocketManager.getInstance(account).removeMessageArriveListener(this);

        this.myUiHandler.stop();
        // Video message handling is switched off while the room is not in the foreground.
        this.videoDownloader.setIsHandlingMsgTypeVideo(false);

        Tools.showAppIconBadge(this, account);
    }

    /**
     * "o" is the original thumbnail path. When it is empty, the default wallpaper for the current
     * dark-mode setting is used.
     */
    protected void applyTargetPhotoWallPaper(){
        String grayThumbPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        if(grayThumbPath.isEmpty()){
            AndroidUtilities.runOnUIThread(() -> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER);

                if(PreferenceUtil.getInstance().getEnableDarkMode()){
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                }else{
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            });

        }else{
            String savePath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "grey", account);
            // A cached grey thumbnail is loaded only if its file exists. Otherwise the background
            // is left unchanged.
            if(!savePath.isEmpty()){
                AndroidUtilities.runOnUIThread(() -> {
                    File file = new File(savePath);
                    if(file.exists()){
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mChatRoomBackgroundImg.setImageBitmap(bitmap);
                    }
                });

            }else{
                // no cached grey thumbnail yet: build it from the original and save it
                Bitmap photo = BitmapFactory.decodeFile(grayThumbPath);
                // The grey copy is built from the original thumbnail, then saved and shown.
                photo = PictureUtil.toGrayscale(photo);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                // The file is written to <download dir>/<group id>/thumb_grey.png.
                final File wallPaperSaveFolder = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                final File wallPaperFolder = new File(wallPaperSaveFolder, String.valueOf(groupInfo.getId()));
                File grayPhotoFile = new File(wallPaperFolder, "thumb_grey.png");
                try {
                    // A failed createNewFile is only logged; writing is still attempted.
                    grayPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] bitmapdata = bytes.toByteArray();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(grayPhotoFile);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The in-memory grey bitmap is shown even if saving it failed.
                setChatRoomBackgroundImg(photo);
            }
        }
    }

    private void setChatRoomBackgroundImg(Bitmap bitmap) {
        AndroidUtilities.runOnUIThread(() -> {
            mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mChatRoomBackgroundImg.setImageBitmap(bitmap);
        });
    }

    @Override
    public void updateChatWallpaper(boolean isForce) {
        // The cached name is applied at once. The database is read on the background queue, and
        // the wallpaper is applied again only if the name changed or isForce is set.
        String fileName = GlobalData.getInstance(account).getWallpaperCacheMap().get(groupInfo.getId());
        applyWallpaperByName(fileName);

        Tools.globalQueue.postRunnable(() -> {
            String currentFileName = dbManager.getGroupWallpaperNameById(groupInfo.getId());
            if (currentFileName == null || currentFileName.isEmpty())
                currentFileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
            GlobalData.getInstance(account).getWallpaperCacheMap().put(groupInfo.getId(), currentFileName);
            if (fileName == null || !fileName.equals(currentFileName) || isForce)
                applyWallpaperByName(currentFileName);
        });
    }

    private void applyWallpaperByName(String fileName) {
        // The kind of wallpaper is chosen by a substring of the file name.
        if (fileName == null || fileName.isEmpty())
            applyOriDefaultWallpaper();
        else if (fileName.contains("avatar_wallpaper"))
            applyTargetPhotoWallPaper();
        else if (fileName.contains("admin_wallpaper"))
            applyAdminWallpaper();
        else
            applyCustomizeRoomWallpaper(fileName);
    }

    private void applyAdminWallpaper() {
        if (!groupInfo.getBackgroundKey().isEmpty()) {
            String path = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
            File file = new File(path);
            if (file.exists())
                AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(this, mChatRoomBackgroundImg, path));
            else
                PictureUtil.downloadGroupBackgroundFile(groupInfo.getId(), groupInfo.getBackgroundKey(), new PictureUtil.OnFinishListener() {
                    @Override
                    public void finish() {
                        String path = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
                        File file = new File(path);
                        if (file.exists())
                            AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(instance, mChatRoomBackgroundImg, path));
                        else
                            AndroidUtilities.runOnUIThread(() -> {
                                // When the download finishes without a file, the key is cleared
                                // and the wallpaper reloaded. applyAdminWallpaper then falls back
                                // to the default instead of downloading again.
                                groupInfo.setBackgroundKey("");
                                updateChatWallpaper(true);
                            });
                    }
                }, account);
        }
        else
            applyOriDefaultWallpaper();
    }

    private void applyOriDefaultWallpaper() {
        // Posted to the UI thread because this is also reached from the background queue.
        AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER));

        if (PreferenceUtil.getInstance().getEnableDarkMode())
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00));
        else
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00));
    }

    @Override
    protected void onStop() {
        SyncTimeUtil.getTime();

        super.onStop();

        MqttClientManager.getInstance(account).removeMqttListener(this);

        if (adapter != null)
            adapter.stopMedia();

        ((SecureCommApplication)getApplicationContext()).setCurrentChatRoom("");
        // Stops the timer along with the MQTT listener and media, so none of them keep running
        // once the screen is no longer visible.
        if (countDownHandler != null)
            countDownHandler.stop();

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        if (isLoadDataNotFromNewest) {
            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            // Stored after scrollWhenNotFromNewest, which compares the previous first position
            // with the new one to tell the scroll direction.
            mFirstVisibleMessagePosition = firstVisibleItem;
        } else {
            int lastPos = firstVisibleItem + visibleItemCount;
            // Must be set before extendMessageList and handleDateText, which both read it.
            mFirstVisibleMessagePosition = firstVisibleItem;
            // The button is hidden while the font size bar is showing.
            if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE)
                btnScrollToBottom.setVisibility(View.GONE);
            else if (lastPos < totalItemCount)
                btnScrollToBottom.setVisibility(View.VISIBLE);
            else
                btnScrollToBottom.setVisibility(View.GONE);
            // Reaching the last row counts everything as read.
            if (lastPos == totalItemCount) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
            } else fAtLastMessage = false;

            if (mScrollState == SCROLL_STATE_FLING || mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                extendMessageList(false, false);
            }

            handleDateText();
        }
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);

        if (mScrollState == SCROLL_STATE_TOUCH_SCROLL)
            lastLoadMsgTime = 0;

        // Loads older rows only when scrolling up reaches the top and the oldest message is not
        // loaded yet.
        if (mFirstVisibleMessagePosition > firstVisibleItem && firstVisibleItem == 0 && !isAddOldestMessage) {
            loadOlderData();
        } else if (mFirstVisibleMessagePosition <= firstVisibleItem && (firstVisibleItem + visibleItemCount == totalItemCount) && !isAddNewestMessage && lastLoadMsgTime == 0) {
            loadNewerData(true);
        }
    }

    private void showBottomBtnVisibility() {
        scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
    }

    private void loadOlderData() {
        // The first shown row is the anchor for the query, so an empty adapter loads nothing.
        if (adapter == null || adapter.getCount() < 1)
            return;

        Log.d(TAG, "loadOlderData");
        ArrayList<GroupChatMessage> list;
        if (filterBySpeaker && !speakerAccount.isEmpty())
            list = dbManager.getOlderGroupMessagesByServerTimeAndAccount(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(),
                    40, speakerAccount);
        else
            list = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(),
                    40);

        // Fewer than the 40 rows asked for means the oldest stored message has been reached.
        isAddOldestMessage = list.size() < 40;
        isAddNewestMessage = false;
        list.addAll(targetMessageList);
        targetMessageList = list;

        // Row that was first before the older batch was added, plus one. For example, 60 shown
        // rows and 40 loaded gives 100 - 60 + 1 = 41. Computed before trimming, so it is checked
        // against the trimmed size below.
        int selectPosition = targetMessageList.size() - adapter.getCount() + 1;

        // Keeps the oldest 100 and drops the newest. That is why isAddNewestMessage is cleared
        // above: scrolling down must load them again.
        if (targetMessageList.size() > 100)
            targetMessageList = targetMessageList.subList(0, 100);

        adapter.setChatMessage(targetMessageList,
                false, -1, true, speakerAccount);

        if (selectPosition < targetMessageList.size())
            messageList.setSelection(selectPosition);
    }

    private void refreshTargetMessageList() {
        if (adapter.getCount() == 0)
            return;
        ArrayList<GroupChatMessage> list = new ArrayList<>();
        int targetSize = getTargetSize(targetMessageList);

        if (filterBySpeaker && !speakerAccount.isEmpty())
            isAddNewestMessage = dbManager.getRefreshGroupMessagesByServerTimeAndAccount(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), targetSize, list, speakerAccount) < targetMessageList.size();
        else
            isAddNewestMessage = dbManager.getRefreshGroupMessagesByServerTime(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), targetSize, list) < targetMessageList.size();

        // Failed messages are always own messages, so they are added only when the list is
        // unfiltered or filtered on this account.
        if (isAddNewestMessage && (!filterBySpeaker || speakerAccount.equals(account)))
            dbManager.getFailedGroupMessages(groupInfo.getId(), list);

        targetMessageList = list;

        // Posted to the UI thread so this method can be called from another thread.
        runOnUiThread(() -> adapter.setChatMessage(list, false, -1, false, speakerAccount));
    }

    /**
     * Trailing failed messages are left out of the refresh size because getFailedGroupMessages
     * appends them again. For example, 50 rows ending in 3 failed gives 47; the result is never
     * below 20.
     */
    private int getTargetSize(List<GroupChatMessage> list) {
        int count = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (checkIsFailed(list.get(i)))
                count++;
            else
                break;
        }

        return Math.max(20, list.size() - count);
    }

    // own message still not sent 15 minutes after it was created
    private boolean checkIsFailed(GroupChatMessage message) {
        long now = SyncTimeUtil.getTime();
        // Each message type has its own status below which it still counts as unsent; types 6 and
        // 8 also count status 404.
        return (message.getOwner().equals(account) && now - message.getTrTime() > 15 * 60 * 1000 &&
                ((message.getMsgType() == 0 && message.getStatus() < 1) ||
                        (message.getMsgType() == 2 && message.getStatus() < 3) ||
                        (message.getMsgType() == 3 && message.getStatus() < 2) ||
                        (message.getMsgType() == 6 && message.getStatus() < 4) ||
                        (message.getMsgType() == 6 && message.getStatus() == 404) ||
                        (message.getMsgType() == 7 && message.getStatus() < 1) ||
                        (message.getMsgType() == 33 && message.getStatus() < 1) ||
                        (message.getMsgType() == 34 && message.getStatus() < 1) ||
                        (message.getMsgType() == 8 && message.getStatus() < 2) ||
                        (message.getMsgType() == 8 && message.getStatus() == 404) ||
                        (message.getMsgType() == 700 && message.getStatus() < 1) ||
                        (message.getMsgType() == 701 && message.getStatus() < 1) ||
                        (message.getMsgType() == 702 && message.getStatus() < 1)));
    }

    private void loadNewerData(boolean scrollToTail) {
        if (adapter.getCount() == 0)
            return;

        Log.d(TAG, "loadNewerData");
        if (filterBySpeaker && !speakerAccount.isEmpty())
            isAddNewestMessage = dbManager.getNewerGroupMessagesByServerTimeAndAccount(
                    groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(),
                    ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(),
                    40, targetMessageList, speakerAccount) < 40;
        else
            isAddNewestMessage = dbManager.getNewerGroupMessagesByServerTime(
                    groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(),
                    ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(),
                    40, targetMessageList) < 40;

        isAddOldestMessage = false;

        int position = -1;
        // Failed messages are appended at the tail only once the newest stored message is in the
        // window.
        if (isAddNewestMessage)
            dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
        else if (targetMessageList.size() > 100){
            // Number of rows dropped from the head so that the newest 100 remain.
            position = targetMessageList.size() - 100;
            targetMessageList = targetMessageList.subList(position, targetMessageList.size());
            // Puts the selection near where the previous tail now sits. For example, 140 rows
            // drops 40, leaving 100 - 40 - 10 = 50 with 10 visible items. A negative result leaves
            // the selection unchanged.
            position = targetMessageList.size() - position - visibleItemCount;
        }

        adapter.setChatMessage(targetMessageList,
                false, -1, scrollToTail, speakerAccount);

        if (position > -1)
            messageList.setSelection(position);
    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {//顯示快速移動的那個icon
        int lastPos = firstVisibleItem + visibleItemCount;
        if (lastPos < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);
            if (unreadCount > 0) textNewMessageCount.setVisibility(View.VISIBLE);
        } else if (lastPos == totalItemCount && isAddNewestMessage) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
            btnScrollToBottom.setVisibility(View.GONE);
        }
    }

    private void handleDateText() {
        // At the top with nothing older left, the date label is hidden, except on the first time
        // this happens.
        if (mFirstVisibleMessagePosition == 0) {
            if (mIsScrollToTopMessage) {
                if (!isFirstHide) {
                    dateFrame.setVisibility(View.INVISIBLE);
                } else
                    isFirstHide = false;
            }

        } else {
            // Restarting the timer keeps the label visible for 2 seconds after the last scroll.
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();

            // The stored position can be beyond the current adapter after the list is replaced.
            if (mFirstVisibleMessagePosition >= adapter.getCount())
                return;

            GroupChatMessage msg = (GroupChatMessage) adapter.getItem(mFirstVisibleMessagePosition);//試著測量第一個看得到的item的time stamp
            String datetime = MessageDateTimeConverter.getChatRoomDateTimeString(msg.getTrTime());
            textDate.setText(datetime);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;

        if (mScrollState == SCROLL_STATE_FLING || mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
            extendMessageList(false, false);
        }
    }

    private void extendMessageList(boolean getAll, boolean isMedia) {
        // Extends only at the top of the list, while older rows may remain, and outside the
        // 100-row window mode; getAll skips this check.
        if (!getAll && (mFirstVisibleMessagePosition != 0 || mIsScrollToTopMessage || isLoadDataNotFromNewest))
            return;

        int prevDisplayCount = mDisplayCount;

        updateDisplayCount(0, true, false);

        ArrayList<GroupChatMessage> messages = new ArrayList<>();
        long start = SyncTimeUtil.getTime();
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), getDisplayCount(), messages, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), getDisplayCount(), messages);
        }

        long stop = SyncTimeUtil.getTime();
        Log.i(TAG, "getGroupMessages TotalTime = "+(stop - start));
        Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);
        // The local database returned less than requested, so later scrolls stop extending from
        // it.
        if (messages.size() < mDisplayCount) {
            mIsScrollToTopMessage = true;
            if (!mIsGetToEmpty) {
            // the server may hold more messages than the local database for this member
                if (AdminLevelUtil.isMemberChatHistoryNewMembers(groupInfo.getAdminLevel())) {
                    // A full load that did not grow the list means the server has nothing more to
                    // give. The previous count is restored and the server is not asked again.
                    if (getAll && !isMedia && prevDisplayCount == messages.size()) {
                        mIsGetToEmpty = true;
                        mDisplayCount = prevDisplayCount;
                        return;
                    }
                    getPrevMessages(getFirstServerTime(messages));
                }
            }
        }

        updateDisplayCount(messages.size(), false, false);
        // Number of rows added above the old first row. For example, 40 loaded against 20 shown
        // gives 20, so the view stays on the message the user was reading.
        int selectPosition = messages.size() - adapter.getCount();
        adapter.setChatMessage(messages, getIsNoReadEnable(), -1, true, speakerAccount);

        if (!isMedia) {
            Log.d(TAG, "extendMessageList");
            messageList.setSelection(selectPosition);
        }

        targetMessageList = messages;

        // Past 100 rows, onScroll switches to paging through loadOlderData and loadNewerData
        // instead of growing the list.
        if (messages.size() > 100)
            isLoadDataNotFromNewest = true;
    }

    /**
     * Falls back to the current time when every message has equal server and local times.
     */
    private long getFirstServerTime(ArrayList<GroupChatMessage> messages) {
        long firstServerTime = SyncTimeUtil.getTime();
        for (GroupChatMessage message : messages) {
            if (message.getServerTime() != message.getTime()) {
                firstServerTime = message.getServerTime();
                break;
            }
        }
        return firstServerTime;
    }

    // get previous messages from the server
    private void getPrevMessages(long firstServerTime) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get RevMessage:" + response);
                try {
                    int status = response.getInt("status");

                    // An empty or unparseable batch sets mIsGetToEmpty so no further server
                    // requests are made. Any other status clears mIsScrollToTopMessage so the next
                    // scroll to the top tries again.
                    if (status == 1) {
                        JSONArray arrMessage = response.getJSONArray("message");
                        int iMessageCount = arrMessage.length();
                        if (iMessageCount == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }
                        ArrayList<GetMessageBean> listMessage = new ArrayList<>();
                        for (int i=0 ; i < iMessageCount ; i++) {
                            JSONObject JObject = arrMessage.getJSONObject(i);
                            GetMessageBean bean = new GetMessageBean();
                            if (bean.parseFromJsonObject(JObject)) {
                                listMessage.add(bean);
                            }
                        }
                        if (listMessage.size() == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }
                        PrevMessageHandler.getInstance(account).handlePrevMessages(listMessage);
                    } else
                        mIsScrollToTopMessage = false;
                } catch (JSONException e) {
                    Log.d(TAG, "Get RevMessage response json error :" + e);
                    mIsScrollToTopMessage = false;
                }
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(this) {
            @Override
            public void noNetworkHandle() { }

            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get RevMessage receiveErrorResponse");
                mIsScrollToTopMessage = false;
            }
        };
        String account_prev = String.format("chatroom/%s/MessageBox", groupInfo.getId());
        String tmpToken = PreferenceUtil.getInstance().getToken(account);

        AccountManager.getInstance().getPrevMessage(account, tmpToken, account_prev, firstServerTime, listener, errorListener);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Only MQTT message ids recorded by this screen trigger a refresh, and each id triggers it
        // once.
        if (sendMessage.containsKey(token.getMessageId())) {
            refresh();
            sendMessage.remove(token.getMessageId());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // These two topics are local signals and are handled before the MQTT topic parsing. An
        // empty topic scrolls to the newest message only if the user is already at the last one,
        // and otherwise keeps the position.
        if (topic.equals("QuickChatListRefresh")) {
            setQuickChatItemList(false);
            return;
        } else if (topic.isEmpty()) {
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
            return;
        }

        Log.d(TAG, "messageArrived()... topic=" + topic);
        Gson gson = new Gson();
        String[] parts;
        switch (MqttMessageUtil.handleTopic(topic)) {
            case RemoteControl:
                handleRemoteControl(gson, message);
                break;
            case GroupTitle:
            case GroupMemberList:
                handleGroupTitleAndMemberList(topic);
                break;
            case GroupMessageBox:
                handleGroupMessageBox(gson, message, topic);
                break;
            case GroupAnnounce:
                refreshNoScroll();
                break;
            case UserAlive:
                handleUserAlive(topic);
                break;
            case FeedbackMessage:
                handleFeedbackMessage(message);
                break;
            case QRCodeToken:
                handleQRCodeToken(topic);
                break;
            case UpdateChatroomData:
                parts = topic.split("/");
                String accountBackgroundKey = null;
                // The group id is the second "/" segment of the topic. The old background key is
                // kept so the wallpaper is redrawn only when the reloaded key differs.
                if (Long.parseLong(parts[1]) == groupInfo.getId()) {
                    accountBackgroundKey = groupInfo.getBackgroundKey();
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
                    if (!groupInfo.getBackgroundKey().equals(accountBackgroundKey))
                        updateChatWallpaper(true);
                }
                break;
            case RefreshMessageContent:
                parts = topic.split("/");

                // For this topic the group id is the third segment, not the second.
                if (Long.parseLong(parts[2]) == groupInfo.getId()) {
                    refreshNoScroll();
                }
                break;
            case ExtendMessage:
                // Here the group id comes from the payload's second "/" segment, not from the
                // topic.
                parts = message.toString().split("/");
                if (Long.parseLong(parts[1]) == groupInfo.getId()) {
                    // extend Message
                    extendMessageList(true, false);
                }
                break;
        }
    }

    private void handleQRCodeToken(String topic) {
        String[] parts = topic.split("/");
        if (Long.parseLong(parts[1]) == groupInfo.getId()) {
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }
    }

    /**
     * Type 101 reloads the group. Type 12 means this account was kicked, and the room shows who
     * did it and closes.
     */
    private void handleRemoteControl(Gson gson, MqttMessage message) {
        RemoteControl remote = DataManager.fromJson(gson,
                new String(message.getPayload()), RemoteControl.class);
        Log.d(TAG, "KICK ANNOUNCE:" + new String(message.getPayload()));
        // to see if we have been kicked?
        if (remote != null) {
            switch (remote.getType()) {
                case 101:
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());

                    break;
                case 12:
                    // The flag is set before the room closes so that title and member-list updates
                    // arriving in between are ignored.
                    fKicked = true;
                    PersonalAnnounceContent pac = DataManager.fromJson(
                            gson,
                            remote.getContent(),
                            PersonalAnnounceContent.class);

                    // No toast is shown when the inviter is this account itself.
                    if (!pac.getInviter().equals(account)) {
                        Toast.makeText(this,
                                "You kicked by " + pac.getInviter(),
                                Toast.LENGTH_LONG).show();
                    }

                    hideProgressDialog();
                    finishWithAnimate();
                    break;
            }
        }
    }

    private void handleGroupTitleAndMemberList(String topic) {
        // get group id from topic
        long groupId = Long.parseLong(topic.split("/")[1]);
        if (groupInfo != null && groupId == groupInfo.getId()) {
            // After a kick, the group is not reloaded or redrawn.
            if (fKicked) return;

            // ok, need update group name and group member count
            // get  group information again from db to see if we should try to update title.
            groupInfo = dbManager.getGroupInfoById(
                    groupInfo.getId());

            // The group can be gone from the database after reloading. The field is then null, and
            // the null check above skips later updates for this room.
            if (groupInfo == null)
                return;
            // update group header and message list
            setHeader();
            // update group list
            adapter.refreshReceiverList(groupInfo);

            refreshNoScroll();
        }

    }

    /**
     * Handles a message-box event for this group. The payload is either a plain keyword or a JSON
     * object with a numeric "type".
     */
    private void handleGroupMessageBox(Gson gson, MqttMessage message, String topic) {
        String payload;
        // get group id from topic
        long groupId = Long.parseLong(topic.split("/")[1]);

        if (groupInfo != null && groupId == groupInfo.getId()) {

            payload = new String(message.getPayload());

            boolean updateUnreadDisplay = false;
            boolean post = false;
            // These plain-text payloads are handled before the JSON parsing: "read" is ignored,
            // "refreshPost" reloads the post card, and an empty payload only refreshes.
            if (payload.equals("read")) {
                return;
            } else if (payload.equals("refreshPost")) {
                if (groupId == this.groupInfo.getId())
                    getPostCardData();
                return;
            } else if (payload.equals("")) {
                if (fAtLastMessage) {
                    refresh();
                } else {
                    refreshNoScroll();
                }

                return;
            } else {
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(payload);
                // msg type
                int msgType = jsonObject.get("type").getAsInt();

                // Type 30 only changes the pinned list, so the message list is not refreshed.
                if (msgType == 30) {
                    pinMessageAdapter.updatePinMessageList();
                    return;
                } else if (msgType == 11) {
                    // read receipt; skip our own
                    JsonElement userId = jsonObject.get("user_id");

                    if (userId != null && userId.isJsonPrimitive() && this.account.equals(userId.getAsString())) {
                        return;
                    }

                    if (adapter != null) {
                        adapter.setNeedRefreshReadCount(true);
                    }
                } else if (msgType == 0
                        || msgType == 4
                        || msgType == 5
                        || msgType == 6
                        || msgType == 7
                        || msgType == 8
                        || msgType == 33
                ) {
                    if (!checkMute()) {
                        Tools.playReceiveRingTone();
                    }
                    updateUnreadDisplay = true;
                } else if (msgType == 70) {
                    post = true;
                }

                // A "from" value of 3 also refreshes the pinned list, whatever the type.
                if (jsonObject.has("from")) {
                    int from = jsonObject.get("from").getAsInt();
                    if (from == 3) {
                        pinMessageAdapter.updatePinMessageList();
                    }
                }
            }


            // The unread counter only changes while the user is scrolled away from the last
            // message. At the bottom, the list scrolls to the new message instead.
            if (fAtLastMessage) {
                refresh();
            } else {
                if (updateUnreadDisplay) {
                    unreadCount++;
                } else if (post) {
                    if (unreadCount > 0) {
                        unreadCount--;
                    }
                }
                refreshNoScroll();
            }
        }
    }

    private void handleUserAlive(String topic) {
        // see if it is a user login statue update?
        String user = topic.split("/")[1];
        // Member names are stored in lower case, so the user from the topic is lowered before the
        // lookup. The list is redrawn only for members of this group.
        if (groupInfo.getMemberList().contains(user.toLowerCase())) {
            adapter.notifyDataSetChanged();
        }
    }

    private void handleFeedbackMessage(MqttMessage message) {
        try {
            String msgString = new String(message.getPayload());
            FeedbackMessage msg = new FeedbackMessage(msgString);
            if (msg.getIsValid()) {
                if (msg.getChatroomId() == groupInfo.getId()) {
                    refreshNoScroll();
                }
            }
        } catch (Exception e) {
            // A payload that cannot be parsed is recorded and dropped, so one bad feedback message
            // does not reach the MQTT callback.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "on Activity Result:" + requestCode + ":" + resultCode + ":" + intent);

        // The intent action is checked before the request code. Every branch that returns skips
        // the request-code switch, and a branch that breaks falls through to it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_GOTO_GROUP_CHATROOM_MSGID":
                        // If no message id is present (-1), handling goes on to the request-code
                        // switch.
                        if (resultCode == RESULT_OK) {
                            long msgId = intent.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                            if (msgId != -1) {
                                scrollToMsgId = msgId;
                                return;
                            }
                        }
                        break;
                    case "ACTION_SEND_IMAGE_CHATROOM":
                        String path = intent.getStringExtra("imagePath");
                        if (path != null && !path.isEmpty()) {
                            // A positive schedule time sends the image as a scheduled message, and
                            // then scheduling mode is turned off so the next send is immediate.
                            if (getScheduleTaskTime() > 0) {
                                sendScheduleImage(intent, getScheduleTaskTime());
                                setScheduling(false);
                            } else {
                                sendImage(intent);
                            }
                            return;
                        }
                        break;
                    case "ACTION_SEARCH_CHATROOM":
                        String tag = intent.getStringExtra("PARAM_ROOM_DATA");
                        Object object = getRoomData(tag);

                        if (object instanceof GroupInfo) {
                            showSearchLayout();
                        } else if (object instanceof Contact) {
                            Intent backIntent = new Intent();
                            backIntent.setAction(action);
                            // A contact is handed back to the caller with the "c" prefix that
                            // getRoomData reads, and this room closes.
                            backIntent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) object).getAccountName());
                            setResult(RESULT_OK, backIntent);
                            finishWithAnimate();
                        }
                        return;
                }
            }
        }

        switch (requestCode) {
            case 11:
                // result from EditGroupName
                handleReqEditGroupName(resultCode, intent);
                break;
            case 3:
                // so it should be the picture the user chooses
                handleReqSelectPicture(resultCode, intent);
                break;
            case 2:
                handleReqTakePicture(resultCode);
                break;
            case 38:
                // file chosen by the user
                if (resultCode == android.app.Activity.RESULT_OK) {
                    try {
                        Uri uri = intent.getData();
                        String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File file = new File(filePath);
                        // 100 MB
                        if (file.length() > 104857600L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
                        } else if (file.getName().getBytes().length > 130L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
                        } else {
                            sendFileMessage(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 27:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    finish();
                }
                break;
            case 16:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    finishWithAnimate();
                }
                break;
            case 4:
                handleReqVideoRecord(resultCode, intent);
                break;
            case 41:
                // A result code of 100 also reloads the post card.
                if (resultCode == android.app.Activity.RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;
            case 37:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // refresh all data
                    getPostCardData();
                    String newPost = intent.getStringExtra("PARAM_NEW_POST");
                    sendGroupMessagePresenter.sendCustomMessage(groupInfo, newPost, 700); // msg type of post message
                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;
            case 43:
                refreshPostReadTime();
                break;
            case 14:
                handleReqFoward(resultCode, intent);
                break;
            case 21:
                handleReqChatRoomSetting(resultCode, intent);
                break;
            case 500:
                handleReqCallFailed(resultCode, intent);
                break;
            case 24:
                handleReqChangeReadToDeleteTime(resultCode, intent);
                break;
            case 26:
                handleReqShareContact(resultCode, intent);
                break;
            case 53:
                // either a message to scroll to or an image to send
                if (resultCode == android.app.Activity.RESULT_OK) {
                    long msgId = intent.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                    if (msgId != -1) {
                        scrollToMsgId = msgId;
                    } else {
                        String imagePath = intent.getStringExtra("imagePath");
                        if (imagePath != null && !imagePath.isEmpty()) {
                            sendImage(intent);
                        }
                    }
                }
                break;
            case 76:
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.updatePinMessageList();
                }
                break;
            case 77:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    LatLng latLng = intent.getParcelableExtra(ShareMyLocationActivity.PARAM_MY_LATLNG);
                    String address = intent.getStringExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS);

                    sendGroupMessagePresenter.sendTextMessage(groupInfo,
                            address, null, -1.0F, latLng);
                }
                break;
            case 5:
                handleReqSelectVideo(resultCode, intent);
                break;
            case 48:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
                    if (intent != null) {
                        if (Tools.isSubAccount(account)) {
                            mSafeBoxExecutor.execute(() -> {
                                SyncKeepModel.getInstance(account).handleDuplicateData();
                            });
                            // upload safe box sync to keep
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
                        // The progress dialog is hidden as soon as the work is queued, not when
                        // the sync finishes.
                        hideProgressDialog();


                    }
                }

                break;
        }
    }

    /**
     * Resolves a room tag by its first letter. "g42" gives group 42, reusing the current group
     * when the ids match. "c<name>" gives a contact, and "l<n>" gives the number n as a Long. An
     * unknown prefix, a null tag or a bad number gives null.
     */
    private Object getRoomData(String tag) {
        try {
            if (tag.startsWith("g")) {
                long groupId = Long.parseLong(tag.substring(1));
                GroupInfo info = DataManager.getInstance().getCurrentGroup();
                if (info == null || info.getId() != groupId) {
                    return SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
                return info;
            } else if (tag.startsWith("c")) {
                String accountName = tag.substring(1);
                return SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            } else if (tag.startsWith("l")) {
                return Long.parseLong(tag.substring(1));
            }
        } catch (Exception ignored) {

        }

        return null;
    }

    private void handleReqSelectFile(int resultCode, Intent intent) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            try {
                Uri uri = intent.getData();
                String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                File file = new File(filePath);
                // 100 MB
                if (file.length() > 104857600L) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(getString(R.string.title_size))
                            .setMessage(getString(R.string.text_sizeovered, file.getName()))
                            .setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
                } else {
                    sendFileMessage(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_group_send_file_msg, null, this);
        Tools.setMarketingMissionLog(38L, account);
        // The send runs off the UI thread. hasUnsended is cleared only after the presenter call
        // returns.
        new Thread(() -> {
            sendGroupMessagePresenter.sendFileMessage(groupInfo, file);
            hasUnsended = false;
        }).start();
    }

    private void handleReqEditGroupName(int resultCode, Intent intent) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            String groupName = intent.getStringExtra("PARAM_TITLE");
            groupInfo.setGroupName(groupName);
            int count = groupInfo.getMemberCount();
            if (getSupportActionBar() != null) {
                // The title is shown as name followed by the member count, for example "Team(5)".
                getSupportActionBar().setTitle(groupName + "(" + count + ")");
            }
        } else if (resultCode != android.app.Activity.RESULT_CANCELED) {
            finishWithAnimate();
        }
    }

    private void handleReqSelectPicture(int resultCode, Intent intent) {
        if (intent == null) return;
        if (resultCode == android.app.Activity.RESULT_OK) {
            //This activity also can use to pick or take video
            boolean isVideo = intent.getBooleanExtra("isVideo", false);
            if (isVideo) {
                String videoPath = intent.getStringExtra("data");
                sendVideoAction(videoPath, false);
                return;
            }

            if (getScheduleTaskTime() > 0) {
                sendScheduleImage(intent, getScheduleTaskTime());
                setScheduling(false);
            } else {
                sendImage(intent);
            }
        }
    }

    /**
     * Processes and sends the chosen images as a scheduled message at the given time, on a
     * background thread.
     */
    private void sendScheduleImage(Intent intent, long time) {
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7L, account);
        Tools.setMarketingMissionLog(34L, account);

        showProgressDialog();
        showMenu(MenuState.Normal);
        new Thread(() -> {
            String filePath = intent.getStringExtra("imagePath");
            String text = intent.getStringExtra("imageMessage");

            // A single "imagePath" is sent with its caption. Otherwise "data" holds a
            // pipe-separated list that is sent one image at a time with no caption.
            if (filePath != null && !filePath.isEmpty()) {
                Log.d(TAG, "imagePath: " + filePath);
                // The size is read after handleImage gets it, so width and height come from that
                // call and stay 0 if it leaves them unset.
                Point size = new Point(0, 0);

                File[] imageFiles =
                        PictureUtil.handleImage(filePath, size, account);

                // For a GIF, only the first two files from handleImage are kept and the original
                // GIF is added as the third, so the animated file is sent along with them. For
                // example, four returned files become [f0, f1, original.gif].
                if (filePath.endsWith(".gif") && imageFiles != null && imageFiles.length > 1) {
                    File gifFile = new File(filePath);
                    File[] files = {imageFiles[0], imageFiles[1], gifFile};
                    imageFiles = files;
                }

                int width = size.x;
                int height = size.y;
                sendGroupMessagePresenter.sendScheduleImage(groupInfo, imageFiles, width, height, text, time);
                hasUnsended = false;
            } else {
                // split takes a regular expression, and a bare "|" would match the empty string,
                // so the pipe is escaped to split "a.jpg|b.jpg" into two paths.
                String[] photoList = intent.getStringExtra("data").split("\\|");

                for (int i = 0; i < photoList.length; i++) {
                    String pictureFile = photoList[i];
                    Log.d(TAG, "choose image:" + pictureFile);

                    String imagePath;
                    if (pictureFile == null) {
                        // This runs on a worker thread, so the toast is posted to the handler. The
                        // bad entry is skipped and the rest of the list is still sent.
                        mHandler.post(() -> Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                        continue;
                    }
                    imagePath = pictureFile;
                    Point size = new Point(0, 0);

                    File[] imageFiles =
                            PictureUtil.handleImage(imagePath, size, account);

                    if (imagePath.endsWith(".gif") && imageFiles != null && imageFiles.length > 1) {
                        File gifFile = new File(imagePath);
                        File[] files = {imageFiles[0], imageFiles[1], gifFile};
                        imageFiles = files;
                    }
                    int width = size.x;
                    int height = size.y;
                    // An image whose processing returned no files is skipped.
                    if (imageFiles != null) {
                        sendGroupMessagePresenter.sendScheduleImage(groupInfo, imageFiles, width, height, "", time);
                        hasUnsended = false;
                    }
                }
            }
        }).start();
        // This is cleared on the calling thread right away, before the background send has
        // finished.
        hasUnsended = false;
    }

    private void sendImage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
        showMenu(MenuState.Normal);
        final String imagesPathData = data.getStringExtra("data");
        final String imagePath = data.getStringExtra("imagePath");
        final String imageMessage = data.getStringExtra("imageMessage");
        // A single imagePath takes precedence. "data" is read only when imagePath is null or
        // empty.
        if (imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            // handleImage writes the image width and height into p.
            Point p = new Point(0, 0);
            File[] files = PictureUtil.handleImage(imagePath, p, account);
            // For a GIF, the first two processed files are kept and the original file becomes the
            // third, so the animation itself is sent. With fewer than two processed files the
            // array stays as it is.
            if (imagePath.endsWith(".gif")) {
                if (files != null && files.length > 1)
                    files = new File[]{files[0], files[1], new File(imagePath)};
            }
            int width = p.x;
            int height = p.y;
            Tools.setMarketingMissionLog(34L, account);
            sendGroupMessagePresenter.sendImageMessage(groupInfo, files, width, height, imageMessage);
            hasUnsended = false;
        } else {
            if (imagesPathData != null) {
                // Several photos are processed off the UI thread, and each is sent as its own
                // message. Toasts are posted back through mHandler.
                new Thread() {
                    public void run() {
                        // Paths arrive as one string separated by '|'.
                        String[] photos = imagesPathData.split("\\|");
                        for (String photo : photos) {
                            Log.d(TAG, "choose image:" + photo);
                            if (photo == null) {
                                mHandler.post(() -> Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                            } else {
                                Point p = new Point(0, 0);
                                File[] files = PictureUtil.handleImage(photo, p, account);
                                try {
                                    if (photo.endsWith(".gif")) {
                                        File f = new File(photo);
                                        // In the multi-photo path the original GIF is attached
                                        // only if it exists and is under 10 MB (10,485,760 bytes).
                                        if (f.exists() && f.length() < 10 * 1024 * 1024 && files != null && files.length > 1) {
                                            files = new File[]{files[0], files[1], new File(photo)};
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int width = p.x;
                                int height = p.y;
                                // A photo whose processing gives no files is skipped and nothing
                                // is sent for it.
                                if (files != null) {
                                    Tools.setMarketingMissionLog(34L, account);
                                    sendGroupMessagePresenter.sendImageMessage(groupInfo, files, width, height, "");
                                    hasUnsended = false;
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    private void sendVideo(String currentVideoPath, boolean isNewCreate) {
        Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
        showMenu(MenuState.Normal);
        // An empty path only shows a toast, and nothing is sent.
        if (currentVideoPath.isEmpty()) {
            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
        } else {
            Tools.setMarketingMissionLog(35L, account);

            sendGroupMessagePresenter.sendVideoMessage(groupInfo, currentVideoPath, isNewCreate);
        }
    }

    private void handleReqTakePicture(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
            showMenu(MenuState.Normal);
            // The path check and the draw dialog run on the global queue. The error toast is
            // switched back to the UI thread.
            Tools.globalQueue.postRunnable(() -> {
                if (mCurrentPhotoPath.isEmpty()) {
                    AndroidUtilities.runOnUIThread(() -> Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                } else {
                    PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
                }
            });
        }
    }

    private void handleReqVideoRecord(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            } else {
                sendVideoAction(mCurrentVideoPath, true);
            }
        } else {
            Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
            // A cancelled recording deletes the file prepared at mCurrentVideoPath.
            VideoRecordUtil.deleteVideoFile(this, mCurrentVideoPath);
        }
    }

    private void handleReqSelectVideo(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            mCurrentVideoPath = data.getStringExtra("data");
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            } else {
                // Picked videos pass false here and recorded ones pass true.
                sendVideoAction(mCurrentVideoPath, false);
            }
        }
    }

    private void handleReqFoward(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Parcelable object = data.getParcelableExtra("PARAM_CONTACT");
            if (object instanceof Contact) {
                Contact c = (Contact) object;
                if (c == null) return;
                Intent intentToChatRoom = new Intent(this, DefaultChatRoomActivity.class);
                intentToChatRoom.putExtra("KEY_CONTACT", c);
                goActivity(intentToChatRoom);
                finishWithAnimate();
            } else if (object instanceof GroupInfo) {
                GroupInfo g = (GroupInfo) object;
                // For a group target, the current group is set and only its id is passed. A
                // contact target gets the whole object.
                DataManager.getInstance().setCurrentGroup(g);
                Intent intentToGroupChatRoom = new Intent(this, GroupChatRoomActivity.class);
                intentToGroupChatRoom.putExtra("KEY_GROUP_INFO", g.getId());
                goActivity(intentToGroupChatRoom);
                finishWithAnimate();
            }
        }
        // This runs whatever the result, so a cancelled forward also clears the selection.
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
    }

    private void handleReqChatRoomSetting(int resultCode, Intent data) {
        if (data != null) {
            if (data.getAction() != null) {
                switch (data.getAction()) {
                    case "ACTION_SEARCH_CHATROOM":
                        showSearchLayout();
                        break;
                    default:
                        break;
                }
            }
        }

        GroupInfo g = dbManager.getGroupInfoById(groupInfo.getId());
        groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        // If the group is no longer in the database, the room closes.
        if (g == null) {
            finishWithAnimate();
        } else {
            groupInfo = g;

            // Mute, no-disturb, wallpaper and title are refreshed from the reloaded group, since
            // the settings screen may have changed them.
            if (Tools.isMute(groupInfo)) {
                textMute.setText(R.string.btn_unmute);
                showEnableMuteImgBtn();
            } else {
                textMute.setText(R.string.btn_mute);
                showDisableMuteImgBtn();
            }

            showNoDisturbIcon(getNoDisturbIconType(groupInfo));

            updateChatWallpaper(true);
            updateChatroomTitle(groupInfo);
        }
    }

    private void updateChatroomTitle(GroupInfo groupInfo) {
        if (groupInfo != null)
            textTitle.setText(groupInfo.getGroupName());
    }

    private void handleReqCallFailed(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            new android.app.AlertDialog.Builder(this).setTitle(data.getStringExtra("dialogMessage")).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private void handleReqChangeReadToDeleteTime(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());

            // The burn switch is kept in step with the setting: nonzero means on, zero means off.
            // switchBurnToDelete is called only when the two disagree.
            if (groupInfo.getRead_to_delete_setting() != 0) {
                if (!groupInfo.getBurn_msg_switch()) {
                    switchBurnToDelete();
                }
            } else {
                if (groupInfo.getBurn_msg_switch()) {
                    switchBurnToDelete();
                }
            }

            onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
        }
    }

    private void handleReqShareContact(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Accounts come as one comma-separated string, and each gets its own contact message.
            String[] accountList = data.getStringExtra("SHARED_CONTACTS").split(",");
            for (String account : accountList) {
                sendContactInfo(account);
            }
        }
        showMenu(MenuState.Normal);
    }

    private void doUploadVideo() {
        // One AES key is made per video. It is stored in the local message JSON and used for both
        // the thumbnail zip and the video zip, so both archives must be zipped with this same
        // value.
        String finalZipPassword = SecureKeyUtil.getInstance().createAesKey();
        long messageId = saveVideoText(mCurrentVideoPath, finalZipPassword);
        hasUnsended = false;
        refresh();
        // Captured once, so all later uploads use the id and token of the account current when
        // sending began.
        String nowAccount = account;
        VideoRecordUtil.MediaTranscoderUIListener multipartUploadListener = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onThumbCompleted(File file) {
                updateVideoMessage(messageId, file);
                handleScrollBar();
            }

            @Override
            public void onUITranscodeProgress(double progress) {
                // Transcoding fills the first fifth of the bar. Progress is taken as 0..1 and
                // scaled to 0..20, so 0.5 shows 10.
                adapter.setVideoProgress(messageId, (int) (progress * 20)); //report 0~20%
            }

            @Override
            public void onUITranscodeCompleted(File[] file) {
                new Thread() {
                    public void run() {
                        updateVideoMessage(messageId, file);
                        // The status becomes 1, 2 and 3 as transcoding, the thumbnail upload and
                        // the video upload finish. A failed step leaves it at the last value
                        // reached.
                        dbManager.updateGroupMessageStatusById(messageId, 1);
                        handleScrollBar();
                        runOnUiThread(() -> adapter.setVideoProgress(messageId, 20));

                        File thumb = new File(file[0].getAbsolutePath() + ".zip");
                        // Any leftover zip at this path is removed first, so the archive holds
                        // only this file.
                        if (thumb.exists()) thumb.delete();
                        try {
                            ZipUtil.zipFile(thumb.getAbsolutePath(), file[0], finalZipPassword);
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            // If zipping fails, nothing is uploaded and the message stays at
                            // status 1.
                            return;
                        }

                        File video = new File(file[1].getAbsolutePath() + ".zip");
                        if (video.exists()) video.delete();
                        try {
                            ZipUtil.zipFile(video.getAbsolutePath(), file[1], finalZipPassword);
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            return;
                        }

                        // The thumbnail goes up first. The video upload is started only from its
                        // success callback, so the video is never uploaded before thumb_key is
                        // stored.
                        int taskId = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
                                        // If the message is gone from the database by now, the
                                        // upload result is dropped.
                                        if (chatMessage == null) return;
                                        thumb.deleteOnExit();
                                        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
                                        jsonObject.addProperty("thumb_key", fileData.getKey());
                                        jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                        dbManager.updateGroupMessageStatusById(messageId, 2);

                                        refreshNoScroll();

                                        FileManager fileManager = FileManager.getInstance();
                                        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object data) {
                                                new Thread() {
                                                    public void run() {
                                                        mHandler.post(() -> {
                                                            adapter.removeVideoProgress(messageId);
                                                            refreshNoScroll();
                                                        });

                                                        FileData fileData = (FileData) data;
                                                        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
                                                        if (chatMessage == null) return;
                                                        video.deleteOnExit();
                                                        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
                                                        jsonObject.addProperty("video_key", fileData.getKey());
                                                        jsonObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                                        dbManager.updateGroupMessageStatusById(messageId, 3);

                                                        // The message is sent, as type 6 (the type it was
                                                        // saved with), only once both keys are in its JSON.
                                                        sendGroupMessagePresenter.sendMessageById(groupInfo, messageId, 6);
                                                        refreshNoScroll();
                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception e) {
                                                Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        // Upload fills the rest, 20..100. Percent is multiplied
                                        // before the integer division, so 50 gives 50*80/100+20 =
                                        // 60 and 0 gives 20.
                                        int taskId = fileManager.uploadFileV3(onResponseListener, PreferenceUtil.getInstance().getAccountId(nowAccount), PreferenceUtil.getInstance().getToken(nowAccount), video,
                                                (sent, percent) -> mHandler.post(() -> adapter.setVideoProgress(messageId, percent * 80 / 100 + 20))); //report 20~100%
                                        // Replaces the thumbnail task id stored for this message,
                                        // so the entry tracks the latest upload.
                                        synchronized (uploadFileTask) { uploadFileTask.put(messageId, taskId); }
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                            }
                        }, PreferenceUtil.getInstance().getAccountId(nowAccount), PreferenceUtil.getInstance().getToken(nowAccount), thumb,
                                (sent, percent) -> Log.d(TAG, sent + " x " + percent));
                        // Keyed by the local message id. The video upload later replaces this
                        // entry.
                        synchronized (uploadFileTask) { uploadFileTask.put(messageId, taskId); }
                    }
                }.start();
            }

            @Override
            public void onUITranscodeCanceled() {
                mHandler.post(() -> {
                    adapter.removeVideoProgress(messageId);
                    refreshNoScroll();
                });
            }

            @Override
            public void onUITranscodeFailed() {
                mHandler.post(() -> {
                    adapter.removeVideoProgress(messageId);
                    refreshNoScroll();
                });
            }
        };
        VideoRecordUtil.handleVideo(this, messageId, mCurrentVideoPath, multipartUploadListener, true, account);
    }

    private long saveVideoText(String videoPath, String finalZipPassword) {
        Long nowLongTime = SyncTimeUtil.getTime();
        // The message is saved with empty keys and zero size and duration. The transcode and
        // upload steps fill these in by message id. Both time fields get the same synced time.
        return dbManager.saveGroupMessage(groupInfo.getId(), 6, -1L, account, getReceiver(), MqttMessageUtil.createLocalVideoMessage("", "", "", videoPath, 0L, 0L, finalZipPassword, 0), 1, 0L, "", nowLongTime, true, 0, nowLongTime, -1L, PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond());
    }

    /**
     * Adds the local thumbnail path to the stored JSON and keeps its other fields. The message
     * must already exist.
     */
    private void updateVideoMessage(long messageId, File file) {
        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("thumb_path", file.getAbsolutePath());
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    private void updateVideoMessage(long messageId, File[] files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // files[1] is the transcoded video and files[0] its thumbnail. The video must carry
        // duration metadata, because parseLong below needs a number.
        retriever.setDataSource(files[1].getAbsolutePath());

        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("video_path", files[1].getAbsolutePath());
        jsonObject.addProperty("video_size", files[1].length());
        jsonObject.addProperty("video_duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    @Override
    public void onBackPressed() {
        SyncTimeUtil.getTime();

        // Transient menus close back to Normal and clear the checkboxes. Forward and Delete also
        // bring back the quick chat row. From Normal, back closes the room.
        if ((currentState == MenuState.GifMenu) || (currentState == MenuState.TopMenu) || (currentState == MenuState.CallMenu) || (currentState == MenuState.BottomMenu) || (currentState == MenuState.RecordMenu)) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if ((currentState == MenuState.ForwardMenu ||
                currentState == MenuState.DeleteMenu || currentState == MenuState.GifMenu)) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
            quickChatLayout.setVisibility(View.VISIBLE);
        } else {
            finishWithAnimate();
        }
    }

    private void saveInputText() {
        if (groupInfo != null) {
            // An existing draft JSON is updated so its other keys are kept. An empty draft starts
            // a new object holding only type and text.
            if (!groupInfo.getInputText().isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());

                dbManager.updateGroupInputText(groupInfo.getId(), jsonObject.toString());
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());

                dbManager.updateGroupInputText(groupInfo.getId(), jsonObject.toString());
            }
        }
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    public void updateDisplayCount(int messageCount, boolean updateForce, boolean mIsUpdateMessageInScrollTop) {
        // A forced update grows the window by one page of 20. Otherwise the window is the message
        // count, but never below 20: 7 messages give 20, and 45 give 45.
        if (updateForce) {
            mDisplayCount += 20;
        }
        else {
            if (messageCount < 20) {
                mDisplayCount = 20;
            }
            else {
                mDisplayCount = messageCount;
            }
        }

        // Clears the scroll-to-top flag once a load triggered from the top has been applied.
        if (mIsUpdateMessageInScrollTop) {
            mIsScrollToTopMessage = false;
        }
    }

    public void setSpeakerLastMessage(GroupChatMessage speakerLastMessage) {
        // Ignored while no speaker is set, and the message is not stored in that case.
        if (speakerAccount.isEmpty()) {
            return;
        }

        this.speakerLastMessage = speakerLastMessage;
        if (textLastMsg != null) {
            String lastMsg = getLastMsgContent(this.speakerLastMessage);
            textLastMsg.setText(lastMsg);
            // The preview line is hidden whenever the summary is empty, including for null or
            // unparseable messages.
            textLastMsg.setVisibility(lastMsg.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the one-line preview for a message. It returns "" for null, and after any exception
     * it returns what was resolved before the failure.
     */
    private String getLastMsgContent(GroupChatMessage lastMessage) {
        if (lastMessage == null) {
            return "";
        }

        String lastMsg = "";
        try {
            // Type 100 rows with a status other than 100 are summarised from their status. A type
            // 100 row whose status is 100 falls through to the final text branch and is parsed as
            // JSON.
            if (lastMessage.getMsgType() == 100 && lastMessage.getStatus() != 100) {
                int status = lastMessage.getStatus();
                if (status == 301) {
                    return lastMessage.getMsg();
                }

                // Status 500 rows carry the disappearing time as plain decimal text, as written by
                // saveChangeReadToDeleteAnnounce. A value of 0 means the feature was turned off.
                // Text that is not a number throws, and the outer catch turns that into an empty
                // summary.
                if (status == 500) {
                    long disappearingTime = Long.parseLong(lastMessage.getMsg());
                    if (disappearingTime == 0) {
                        return getString(R.string.msg_you_disabled_disappearing_messages);
                    }
                    return getString(R.string.msg_you_changed_your_disappearing_messages_to,
                            getTimeName(disappearingTime));
                }

                Gson gson = new Gson();
                GroupAnncounceContent announceContent = DataManager.fromJson(gson, lastMessage.getMsg(), GroupAnncounceContent.class);

                if (announceContent == null) {
                    return lastMsg;
                }

                switch (lastMessage.getStatus()) {
                    case 17:
                        lastMsg = getString(R.string.group_announce_12_2, announceContent.getActor());
                        break;

                    case 13:
                        try {
                            // The announce message may hold a JSON object with a "title". If it
                            // does not parse, the raw message is shown in its place.
                            JsonObject msgObject = new JsonParser().parse(announceContent.getMessage()).getAsJsonObject();
                            lastMsg = getString(R.string.group_announce_13, announceContent.getActor(),
                                    msgObject.get("title").getAsString());
                        }
                        catch (Exception e) {
                            lastMsg = getString(R.string.group_announce_13, announceContent.getActor(),
                                    announceContent.getMessage());
                        }

                        break;

                    case 23:
                        // Unlike the other cases, this reads "content" from the raw row message
                        // rather than from the parsed announce content.
                        lastMsg = getString(R.string.group_announce_12_2,
                                new JsonParser().parse(lastMessage.getMsg())
                                        .getAsJsonObject().get("content").getAsString());
                        break;

                    case 18:
                        lastMsg = getString(R.string.group_announce_18, announceContent.getActor());
                        break;

                    case 11: {
                        String memberJoin = announceContent.getMessage();
                        // Member lists arrive comma-separated, and a space is added after each
                        // comma: "a,b,c" becomes "a, b, c".
                        memberJoin = memberJoin.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_11, announceContent.getActor(), memberJoin);
                        break;
                    }

                    case 12: {
                        // When actor and subject are the same account, the member left on their
                        // own, so the single-name string is used instead of the actor/members
                        // form.
                        if (announceContent.getActor().equals(announceContent.getMessage())) {
                            lastMsg = getString(R.string.group_announce_12_2, announceContent.getActor());
                            break;
                        }

                        String memberLeave = announceContent.getMessage();
                        memberLeave = memberLeave.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_12_1, announceContent.getActor(), memberLeave);
                        break;
                    }

                    case 26: {
                        String memberPromote = announceContent.getMessage();
                        memberPromote = memberPromote.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_26, announceContent.getActor(), memberPromote);
                        break;
                    }

                    case 27: {
                        String memberDemote = announceContent.getMessage();
                        memberDemote = memberDemote.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_27, announceContent.getActor(), memberDemote);
                        break;
                    }

                    case 70: {
                        lastMsg = getString(R.string.group_announce_70, announceContent.getMessage());
                        break;
                    }

                    case 28: {
                        // State 0 selects the first wording; every other state value selects the
                        // second.
                        if (announceContent.getState() == 0) {
                            lastMsg = getString(R.string.group_announce_28_0, announceContent.getUserName());
                        } else {
                            lastMsg = getString(R.string.group_announce_28_1, announceContent.getUserName());
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

            else if (lastMessage.getMsgType() == 2 || lastMessage.getMsgType() == 102) {
                // Sent and received variants are chosen by comparing the owner with the signed-in
                // account. Received variants get an empty string as their format argument.
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_image);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_image_group, "");
                }
            }
            else if (lastMessage.getMsgType() == 6) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_video_group);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_video_group, "");
                }
            }

            else if (lastMessage.getMsgType() == 7) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.you_send_gif);
                }
                else {
                    lastMsg = getString(R.string.receive_gif, "");
                }
            }

            else if (lastMessage.getMsgType() == 3) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_voice);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_voice_group, "");
                }
            }

            else if (lastMessage.getMsgType() == 8
                    || lastMessage.getMsgType() == 105) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_file);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_file, "");
                }
            }

            else if (lastMessage.getMsgType() == 33) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_sticker);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_sticker, "");
                }
            }

            else if (lastMessage.getMsgType() == 34) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_contact);
                } else {
                    lastMsg = getString(R.string.msg_receive_contact, "");
                }
            }

            else if (lastMessage.getMsgType() == 104) {
                lastMsg = getString(R.string.msg_loading);
            }

            else if (lastMessage.getMsgType() == 103) {
                lastMsg = getString(R.string.announce_attach_not_support);
            }

            else if (lastMessage.getMsgType() == 400) {
                lastMsg = getString(R.string.removed_message);
            }

            else if (lastMessage.getMsgType() == 401) {
                lastMsg = getString(R.string.expired_message);
            }

            else if (lastMessage.getMsgType() == 402) {
                lastMsg = getString(R.string.decode_fail_message);
            }

            else if (lastMessage.getMsgType() == 130) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                int conferenceCall = msgContentBean.getConferenceCall();
                // Only values 1 and 2 produce text. Any other value leaves the summary empty.
                if (conferenceCall == 1) { // Join conference call
                    lastMsg = getString(R.string.join_conference_call, "");
                } else if (conferenceCall == 2) { // Leave conference call
                    lastMsg = getString(R.string.leave_conference_call, "");
                }
            }

            else if (lastMessage.getMsgType() == 700) {
                lastMsg = getString(R.string.msg_receive_new_post, "");
            }

            else if (lastMessage.getMsgType() == 701) {
                lastMsg = getString(R.string.msg_receive_share_post, "");
            }

            else if (lastMessage.getMsgType() == 906) {
                lastMsg = getString(R.string.item_kanban_card_forward, "");
            }

            else if (lastMessage.getMsgType() == 702) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                // Four wordings depend on two facts: whether this account wrote the comment, and
                // whether it created the note. A creator other than this account is resolved to a
                // display name through getOrCreateContact.
                if (lastMessage.getOwner().equals(account)) {
                    if (msgContentBean.getNoteCreatorName().equals(account)) {
                        lastMsg = getString(R.string.msg_new_comment_5);
                    } else {
                        Contact creatorContact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0);
                        lastMsg = getString(R.string.msg_new_comment_4, creatorContact.getNameForDisplay());
                    }
                } else {
                    if (msgContentBean.getNoteCreatorName().equals(account)) {
                        lastMsg = getString(R.string.msg_new_comment_3, lastMessage.getOwnerName(),
                                PreferenceUtil.getInstance().getNickName(account));
                    } else {
                        Contact creatorContact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0);
                        lastMsg = getString(R.string.msg_new_comment_3, lastMessage.getOwnerName(),
                                creatorContact.getNameForDisplay());
                    }
                }
            }

            else if (lastMessage.getMsgType() == 900) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_log_2, msgContentBean.getCardTitle(), msgContentBean.getBoardTitle());
            }

            else if (lastMessage.getMsgType() == 901) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_log_12, msgContentBean.getCardTitle(),
                        msgContentBean.getBoardTitle(), msgContentBean.getNewBoardTitle());
            }

            else if (lastMessage.getMsgType() == 902) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_log_19, msgContentBean.getCardTitle());
            }

            else if (lastMessage.getMsgType() == 903) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_card_expire_soon, msgContentBean.getCardTitle());
            }

            else if (lastMessage.getMsgType() == 904) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_card_expired, msgContentBean.getCardTitle());
            }

            else { // Text message
                // Plain messages are JSON with a "msg" field. Without that field the summary stays
                // empty. With parse_mode "HTML", the tags are stripped to plain text, using the
                // flagged fromHtml overload where API level N or later provides it.
                JsonObject msgObject = jsonParser.parse(lastMessage.getMsg()).getAsJsonObject();

                if (msgObject.has("msg")) {
                    lastMsg = msgObject.get("msg").getAsString();
                    if (msgObject.has("parse_mode") && msgObject.get("parse_mode").getAsString().equals("HTML")) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            lastMsg = Html.fromHtml(lastMsg, Html.FROM_HTML_MODE_COMPACT).toString();
                        } else {
                            lastMsg = Html.fromHtml(lastMsg).toString();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Keep whatever text was resolved before the failure
        }

        return lastMsg;
    }

    // Call Out
    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        // Checks run in order: call permission, an RTC call in progress with its screen open, a
        // group call, and the phone's own call state. The first one that fails shows a dialog and
        // stops the call.
        if (GlobalData.isEnableCall() == false) {
            showAlertDialog(null, GroupChatRoomActivity.this.getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle) && (RtcCallActivity.getInstance() != null)) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        if (!GroupCallActivity.isGroupCallStateIdle()) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        boolean canCall = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (!canCall) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle) && (RtcCallActivity.getInstance() != null)) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
        String callType = isVideo ? "video" : "audio";
        // Set before leaving for the call screen. The result comes back with request code 500.
        useOutsideApp = true;

        startActivityForResult(IntentUtil.getRtcCallOutIntent(GroupChatRoomActivity.this, contact, callType, "GroupChatRoomActivity"), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void showDeleteSelectionDialog(final ArrayList<GroupChatMessage> selectedMessage) {
        String title = getString(R.string.delete_selection_title);

        boolean enableDeleteForEveryone = enableDeleteForEveryone(selectedMessage);
        // Items are [delete for me, delete for everyone, cancel] when every selected message
        // allows deleting for everyone, and [delete for me, cancel] otherwise. The last index is
        // always cancel.
        int itemCount = enableDeleteForEveryone ? 3 : 2;
        final CharSequence[] buttons = new CharSequence[itemCount];

        for (int i = 0; i < buttons.length; i++) {
            if (i == 0) {
                // A single selection gets the singular wording; two or more get the plural wording
                // with the count filled in.
                if (selectedMessage.size() <= 1) {
                    buttons[i] = getString(R.string.text_delete_for_me_1);
                } else {
                    buttons[i] = getString(R.string.text_delete_for_me_2, selectedMessage.size());
                }
            } else if (i == (buttons.length - 1)) {
                buttons[i] = getString(R.string.btn_cancel);
                break;
            } else {
                if (selectedMessage.size() <= 1) {
                    buttons[i] = getString(R.string.text_delete_for_everyone_1);
                } else {
                    buttons[i] = getString(R.string.text_delete_for_everyone_2, selectedMessage.size());
                }
            }
        }

        new AlertDialog.Builder(GroupChatRoomActivity.this)
                .setTitle(title)
                .setCancelable(false)
                .setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                doDeleteMessage(selectedMessage, false);
                                break;

                            case 1:
                                // With only two items, index 1 is cancel, so delete-for-everyone
                                // runs only when the three-item list is shown. Choosing cancel
                                // just closes the dialog, and since the dialog is not cancelable,
                                // the user has to pick an item.
                                if (buttons.length > 2) {
                                    doDeleteMessage(selectedMessage, true);
                                }

                                break;
                        }
                    }
                })
                .create()
                .show();
    }

    private boolean enableDeleteForEveryone(ArrayList<GroupChatMessage> messageList) {
        return Tools.enableDeleteForEveryoneByGroup(messageList, account);
    }

    @Override
    public void startActivity(Intent intent) {
        // Check link queue
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null) {
                if (intent.getType().equals("video/mp4") || intent.getType().equals("video/*")) {
                    super.startActivity(intent);
                    return;
                }
            }

            if (intent.getData().toString().equals("www.messenger.example/detect.html")) {
                return;
            }

            linkQueue(intent, 1);
            return;
        }

        super.startActivity(intent);
    }

    // Check time and start intent
    private synchronized boolean linkQueue(Intent intent, int action) {
        boolean isExistQueue = false;

        // Check time
        if (action == 0) {
            if (intentMap.size() == 0) {
                return isExistQueue;
            }

            Intent existIntent = null;
            for (Map.Entry<Long, Intent> item : intentMap.entrySet()) {
                long linkTime = item.getKey();
                Intent saveIntent = item.getValue();
                // A queued intent is replayed only if it is less than 500 ms old. For example,
                // queued at t=1000, a check at t=1400 passes (1500 > 1400), but a check at t=1600
                // finds it stale.
                if (linkTime + 500 > System.currentTimeMillis()) {
                    existIntent = saveIntent;
                    break;
                }
            }

            // The map is emptied whether or not anything was replayed, so each queued intent gets
            // at most one replay attempt.
            intentMap.clear();
            if (existIntent != null) {
                isExistQueue = true;
                customStartActivity(existIntent);
            }

            return isExistQueue;
        }

        // Save intent
        if (action == 1) {
            // Saving first clears the map, so at most one intent is ever queued and a newer link
            // always replaces an older one.
            if (intentMap.size() > 0) {
                intentMap.clear();
            }

            intentMap.put(System.currentTimeMillis(), intent);
        }
        else if (action == 2) { // Clear intent
            intentMap.clear();
        }

        return isExistQueue;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long timeValue) {
        super.onSetReadToDeleteSelectButton(timeValue);

        Log.d(TAG, "on set value" + timeValue);
        // Update on database and update on screen
        if (groupInfo != null) {
            saveChangeReadToDeleteAnnounce(timeValue);

            // Refresh data
            if (fAtLastMessage) {
                refresh();
            }
            else {
                refreshNoScroll();
            }
        }
    }

    private void saveChangeReadToDeleteAnnounce(long value) {
        String msgContent;
        msgContent = String.valueOf(value);

        // Stores a local announce row of type 100 and status 500 whose body is the new value as
        // text, so getLastMsgContent can later summarise it. The time argument after it is now
        // plus 600000 ms, which is 10 minutes.
        dbManager.saveGroupMessage(groupInfo.getId(), 100,
                0, "", "",
                msgContent,
                0, 0, "",
                SyncTimeUtil.getTime(), false, 0,
                SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L, 1, 500,
                SyncTimeUtil.getTime(), 0, "", 0, 0);
    }

    private void checkUpdateNoLinkMessages() {
        if (adapter == null) {
            return;
        }
        HashMap<Long, String> noPreviewMessage = adapter.getNoLinkMsgMap();
        // The database is touched only when the adapter has collected entries. They are cleared
        // after the batch update.
        if (noPreviewMessage.size() > 0) {
            SecureCommDBManager.getInstance(account).updateGroupMessagesById(noPreviewMessage);
            noPreviewMessage.clear();
        }
    }

    private void checkUpdateKeywordMessages() {
        if (adapter == null) {
            return;
        }

        ArrayList<Long> checkedKeywordList = adapter.getCheckedKeywordList();
        // Same pattern as checkUpdateNoLinkMessages: write only when non-empty, then clear the
        // list.
        if (checkedKeywordList.size() > 0) {
            SecureCommDBManager.getInstance(account).updateGroupNeedCheckedKeywords(checkedKeywordList);
            checkedKeywordList.clear();
        }
    }

    private void showChangeReadToDeleteToast(long timeValue) {
        if (timeValue == 0) {
            Toast.makeText(this, getString(R.string.msg_you_disabled_disappearing_messages),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(timeValue)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void toastMessage(int resourceId) {
        // Callbacks are ignored unless this activity is the current foreground activity. UI work
        // is then posted to the main thread, because toasts and views must be touched there.
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        GroupChatRoomActivity.this.runOnUiThread(
                () -> Toast.makeText(GroupChatRoomActivity.this, getString(resourceId), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void saveMessageDone() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        GroupChatRoomActivity.this.runOnUiThread(() -> {
            GroupChatRoomActivity.this.refreshToBottom();
            editMessage.setText("");
        });
    }

    @Override
    public void sendPinMessageSuccess() {
        // The mission log is recorded before the foreground check, so it is written even when this
        // room is not showing.
        Tools.setMarketingMissionLog(31, account);
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        pinMessageAdapter.updatePinMessageList();
    }

    @Override
    public void deliveryComplete() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        // Resets the send time marker after delivery, before refreshing without moving the scroll
        // position.
        lastSendTime = -1;
        GroupChatRoomActivity.this.runOnUiThread(() -> {
            checkMute();
            GroupChatRoomActivity.this.refreshNoScroll();
        });
    }

    private boolean checkMute() {
        SecureCommApplication.getContext();
        // Muted if push is off for the account, the group is muted, or the relation is anything
        // other than 1. Each reason is logged separately. groupInfo must be non-null here.
        boolean isMute = !PreferenceUtil.getInstance().getEnablePush(account)
                || Tools.isMute(groupInfo)
                || groupInfo.getRelation() != 1;

        if (isMute) {
            Log.d(TAG, "Mute global setting: " + !(PreferenceUtil.getInstance().getEnablePush(account)));
            Log.d(TAG, "Mute group setting: " + Tools.isMute(groupInfo));
            Log.d(TAG, "Mute when group inviting: " + (groupInfo.getRelation() != 1));
        }

        return isMute;
    }

    @Override
    public void sendScheduleMessageSuccess(long scheduledTime) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this)) return;

        runOnUiThread(() -> {
            editMessage.setText("");
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
            // The scheduled time is in epoch milliseconds and is formatted with dateFormat, which
            // has to be set up before this callback arrives.
            Date date = new Date(scheduledTime);
            String groupName = groupInfo.getGroupName();
            showAlertDialog(getString(R.string.title_schedule),
                    getString(R.string.text_schedule_success_group, dateFormat.format(date), groupName),
                    R.string.btn_ok);
        });
    }

    @Override
    public void sendScheduleMessageFail(int statusCode, int responseCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        hideProgressDialog();
        // Status 0 shows a service error with the response code. Under status 1, codes 22 and 23
        // mean an invalid schedule time and get a dialog, while other codes get the service error
        // toast. Any other status only hides the progress dialog.
        if (statusCode == 0) {
            showToast(getString(R.string.info_service_error) + " (" + responseCode + ")");
        } else if (statusCode == 1) {
            if (responseCode == 22 || responseCode == 23) {
                showAlertDialog(getString(R.string.title_schedule),
                        getString(R.string.text_schedule_time_invalid),
                        R.string.btn_ok);
            } else {
                showToast(getString(R.string.info_service_error) + " (" + responseCode + ")");
            }
        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this)) return;

        pinMessageAdapter.updatePinMessageList();
        hideProgressDialog();
    }

    /**
     * Handles only messageType 0 and 1; any other type is ignored. Only the foreground instance
     * reacts, so a failure reported while another screen is on top shows nothing and leaves its
     * progress dialog alone.
     */
    @Override
    public void deleteScheduleMessageFail(int messageType, int statusCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null
                && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            if (messageType == 0) {
                showToast(getString(R.string.info_service_error) + " (" + statusCode + ")");
            } else if (messageType == 1) {
                // Status 21 on a type 1 delete gets its own explanatory dialog. Every other code
                // is shown raw in a toast, e.g. "(500)".
                if (statusCode == 21) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + statusCode + ")");
                }
            }
        }
    }

    /**
     * isVideo is not used here. The adapter is updated through runOnUiThread, so the update
     * reaches it on the main thread whichever thread reports the progress.
     */
    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean isVideo) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> adapter.setUploadVideoProgress(messageId, progress));
        }
    }

    /**
     * Same as the video variant, but it routes to the adapter's file progress. isVideo is likewise
     * unused.
     */
    @Override
    public void setFileUploadingProgress(long messageId, int progress, boolean isVideo) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> adapter.setUploadFileProgress(messageId, progress));
        }
    }

    @Override
    public void resendTimeOut() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null
                && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            handleScrollBar();
        }
    }

    /**
     * A group call starts only when the feature is enabled and no 1:1 RTC call, phone call or
     * other group call is in progress. Otherwise a busy dialog is shown.
     */
    private void goGroupCallActivity() {
        if (!GlobalData.isEnableGroupCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
        } else {
            if (isRtcCallStateIdle() && isTelephonyCallStateIdle() && GroupCallActivity.isGroupCallStateIdle()) {
                Intent intent = new Intent(GroupChatRoomActivity.this, GroupCallActivity.class);
                // The extra is keyed "GROUP_ID", but it carries the whole groupInfo object, not an
                // id.
                intent.putExtra("GROUP_ID", groupInfo);
                goActivity(intent);
            } else
                new AlertDialog.Builder(GroupChatRoomActivity.this)
                        .setTitle("")
                        .setMessage(getString(R.string.callout_busy))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
        }
    }

    /**
     * Counts as idle when the RTC state is idle or when no RtcCallActivity instance exists. A
     * non-idle state with no activity left behind therefore does not block a new call.
     */
    private boolean isRtcCallStateIdle() {
        return RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null;
    }

    /**
     * telephonyManager must be assigned before this runs, or the call throws.
     */
    private boolean isTelephonyCallStateIdle() {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Offers fixed reminder delays plus a custom one for the given message. The persistent bottom
     * sheet is collapsed first so it does not sit expanded behind the dialog.
     */
    private void showReminderBottomSheet(GroupChatMessage groupChatMessage, String content) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        TextView inFiveMinTxt = view.findViewById(R.id.lyt_inFiveMinTxt);
        // Labels are built from millisecond durations. The trailing L makes the product a long,
        // e.g. 1000 * 60 * 5L = 300,000 ms and 1000 * 60 * 60 * 12L = 43,200,000 ms.
        inFiveMinTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 5L)));

        TextView inFifteenMinTxt = view.findViewById(R.id.lyt_inFifteenMinTxt);
        inFifteenMinTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 15L)));

        TextView inHourTxt = view.findViewById(R.id.lyt_inAnHourTxt);
        inHourTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60L)));

        TextView inThreeHoursTxt = view.findViewById(R.id.lyt_inThreeHoursTxt);
        inThreeHoursTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60 * 3L)));

        TextView inSixHoursTxt = view.findViewById(R.id.lyt_inSixHoursTxt);
        inSixHoursTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60 * 6L)));

        TextView inTwelveHoursTxt = view.findViewById(R.id.lyt_inTwelveHoursTxt);
        inTwelveHoursTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60 * 12L)));

        // Each option dismisses the dialog before acting. The first setReminder argument follows
        // its label: 5, 15, 60, 180, 360 and 720 against 5 min through 12 h above.
        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(5, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(15, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60 * 3, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60 * 6, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60 * 12, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            customizeClicked(groupChatMessage, content, true);
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(GroupChatRoomActivity.this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss is what the null checks in the click listeners rely on. It
        // also lets the next sheet create a fresh dialog.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * An empty thumbnail path means there is nothing to show, so no viewer opens. A null path
     * would throw here.
     */
    private void goContactThumbDetailView(Contact contact) {
        String thumbPath = PictureUtil.getThumbPath(contact.getAccountName(), "o", GroupChatRoomActivity.this.account);
        if (!thumbPath.isEmpty()) {
            showContactImageViewer(thumbPath);
        }
    }

    /**
     * While the viewer is open the toolbar is black. The dismiss listener restores the themed
     * color, and the options menu is rebuilt on both transitions.
     */
    private void showContactImageViewer(String filePath) {

        // Overlay View
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(GroupChatRoomActivity.this, R.attr.color_bg_toolbar));
            invalidateOptionsMenu();
        };

        // The viewer always gets a single-image list.
        ArrayList<String> imagesString = new ArrayList<>();
        imagesString.add(filePath);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imagesString, this::loadImage)
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();

    }

    private void loadImage(ImageView imageView, String filePath) {
        Tools.displayImageFromFilePathFull(GroupChatRoomActivity.this, imageView, filePath);
    }

    /**
     * Packs what = 0, arg1 = percentage and obj = message id. The handler is given the current
     * adapter before each send. Without a handler nothing is posted.
     */
    private void sendUpdateProgressBarMessage(Object msg_id, int percentage, long delayTime) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = percentage;
        message.obj = msg_id;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(message, delayTime);
        }
    }

    private void sendRemoveProgressBarMessage(Object msg_id, int percentage, long delayTime) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = percentage;
        message.obj = msg_id;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(message, delayTime);
        }
    }

    /**
     * Builds the forward, add-to-post, safebox and save-to-mobile actions for one message. It uses
     * the same collapse, dismiss and null-on-dismiss handling as the reminder sheet.
     */
    public void showShareFunctionBottomSheet(GroupChatMessage chatMessage) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);
        LinearLayout lytForward = view.findViewById(R.id.lyt_forward);
        LinearLayout lytAddToPost = view.findViewById(R.id.lyt_add_post);
        LinearLayout lytAddToSafebox = view.findViewById(R.id.lyt_add_to_safebox);
        LinearLayout lytAddToMobile = view.findViewById(R.id.lyt_add_to_mobile);

        lytForward.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            ArrayList<GroupChatMessage> msgArrayList = new ArrayList<>();
            msgArrayList.add(chatMessage);
            goForwardActivity(msgArrayList);
        });

        lytAddToPost.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onAddToPostClick(chatMessage);
        });

        lytAddToSafebox.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeBoxClick(chatMessage);
        });

        // Save to mobile is offered only when the attachment file is present on disk.
        lytAddToMobile.setVisibility(checkIsFileExists(chatMessage) ? View.VISIBLE : View.GONE);
        lytAddToMobile.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeToMobile(chatMessage);
        });

        mBottomSheetDialog = new BottomSheetDialog(GroupChatRoomActivity.this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    /**
     * Only types 2, 6 and 8 can have a local file. Every other type reports false, which hides the
     * save option.
     */
    private boolean checkIsFileExists(GroupChatMessage chatMessage) {
        int msgType = chatMessage.getMsgType();
        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), msgType);
        // 2 = image, 6 = video, 8 = file
        switch (msgType) {
            case 2:
                File image = new File(msgContentBean.getImage_path());
                return image.exists();
            case 6:
                File video = new File(msgContentBean.getVideo_path());
                return video.exists();
            case 8:
                File file = new File(msgContentBean.getFile_path());
                return file.exists();
            default:
                return false;
        }
    }

    /**
     * Types other than 2, 6 and 8 do nothing. That matches checkIsFileExists, which keeps the
     * option hidden for them.
     */
    private void onSafeToMobile(GroupChatMessage chatMessage) {
        int msgType = chatMessage.getMsgType();
        switch (msgType) {
            case 2:
                saveImageAction(chatMessage);
                break;
            case 6:
                saveVideoAction(chatMessage);
                break;
            case 8:
                saveFileAction(chatMessage);
                break;
        }
    }

    /**
     * Three dialogs: friend bot, friend person, and non-friend. The last boolean passed to the
     * person dialog is true when the card is the user's own account.
     */
    public void showContactCard(Contact contact) {
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(GroupChatRoomActivity.this, contact,
                        favoriteView -> {
                            contact.setFavorite(!contact.getFavorite());
                            dbManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (favoriteView instanceof ImageView) {
                                ((ImageView) favoriteView).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        settingsFunctionView -> goSettingActivity(contact),
                        sendMessageFunctionView -> {
                            // This looks up an existing room without creating one. A null room
                            // makes goChatRoom open the default chat room.
                            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                            goChatRoom(contact, chatRoom);
                        },
                        shareFunctionView -> shareContact(contact),
                        false, account);
            } else {
                ArrayList tags = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(GroupChatRoomActivity.this, contact, tags,
                        avatarFunctionView -> goContactThumbDetailView(contact),
                        tagsFunctionView -> goTagActivity(contact),
                        shareFunctionView -> shareContact(contact),
                        favoriteView -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (favoriteView instanceof ImageView) {
                                ((ImageView) favoriteView).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        settingsFunctionView -> goSettingActivity(contact),
                        sendMessageFunctionView -> {
                            // Chatting needs the contact's key. Audio and video calls below need
                            // it too, otherwise the no-key dialog is shown.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                goChatRoom(contact, getOrCreateChatroom(contact));
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        audioCallFunctionView -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        videoCallFunctionView -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account), account);
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(GroupChatRoomActivity.this, contact,
                    addFriendFunctionView -> {
                        showProgressDialog();
                        // The fourth argument is 1 for names without a leading "@" and 0 for names
                        // with one. observeOn comes before map, so the JSON parsing runs on the
                        // main thread.
                        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                                        contact.getAccountName(), (!contact.getAccountName().startsWith("@") ? 1 : 0))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(response -> DataManager.fromJson(new GsonBuilder().create(), response.toString(), ContactData.class))
                                .subscribe(contactData -> {
                                    hideProgressDialog();
                                    // Status 1 marks the contact as a new friend in memory, in the
                                    // database and in the GlobalData cache. It then fetches the
                                    // profile and drops the contact from recommendations. Status
                                    // 802 shows the friend-limit dialog. Every other status shows
                                    // an error toast.
                                    if (contactData.getStatus() == 1) {
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        dbManager.updateFriend(contact.getAccountName(), true);
                                        dbManager.updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        FunctionViewUtil.getInstance().hideDialog();
                                    } else if (contactData.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(GroupChatRoomActivity.this);
                                    } else {
                                        showErrorToast();
                                    }
                                }, error -> {
                                    hideProgressDialog();
                                    showErrorToast();
                                    error.printStackTrace();
                                });
                    },
                    avatarFunctionView -> goContactThumbDetailView(contact), account);
        }
    }

    /**
     * Shares the contact as a ShareContact forward message built from its account name, then
     * closes the card dialog.
     */
    private void shareContact(Contact contact) {
        String msg = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(GroupChatRoomActivity.this, ForwardActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", msg);

        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact) {
        Intent i = new Intent(GroupChatRoomActivity.this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        i.putExtras(bundle);
        goActivity(i);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Always finishes this activity after opening the target. The one exception is a
     * non-announcement room with a null contact, which returns early and leaves the dialog and
     * this screen in place.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(GroupChatRoomActivity.this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        } else {
            if (contact == null) return;
            Intent intent = new Intent(GroupChatRoomActivity.this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        }

        FunctionViewUtil.getInstance().hideDialog();
        finishWithAnimate();
    }

    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);

        Intent i = new Intent(GroupChatRoomActivity.this, ChatroomSettingActivity.class);
        // Room data is "c" followed by the account name. The result comes back under request code
        // 21.
        i.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        i.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(i, 21);

        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Never returns null. If the contact has no room, creation and lookup repeat until the lookup
     * by the new id finds one.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            do {
                // Create New ChatRoom
                long id = SecureCommDBManager.getInstance(account).createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(id);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();

    }

    /**
     * Request code 37 identifies the post result when it comes back.
     */
    private void createPostAction() {
        Intent intent = new Intent(GroupChatRoomActivity.this, CreatePostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        intent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        goActivityForResult(intent, 37);
    }

    private void goKanBan() {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, true);
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        // The menu is reset to Normal before leaving, so it is closed when the user comes back.
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    private void goKanBanAndCreateCard(GroupChatMessage message) {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        intent.putExtra(KanbanBoardActivity.PARAM_CREATE_CARD_DIRECTLY, true);
        // The message travels inside the intent, so it must stay Serializable or Parcelable.
        intent.putExtra("EXTRA_KANBAN_MESSAGE", message);
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    /**
     * Typing notices go out only when no-read mode is off, the group has at most 100 members and
     * the relation is 1.
     */
    @Override
    protected void sendIsTypingMessage() {
        if(!getIsNoReadEnable()
                && groupInfo.getMemberCount() <= 100
                && groupInfo.getRelation() == 1) {
            WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE1,
                    groupInfo.getId());
        }
    }

    /**
     * Lets the user pick a custom mute length of up to 30 days 23 hours 59 minutes. That is
     * 2,678,340,000 ms, which needs long math and is done with long literals.
     */
    private void showCustomTimeSelector() {
        final View view = getLayoutInflater().inflate(R.layout.delete_time_picker, null);

        NumberPicker dayPicker = view.findViewById(R.id.numberPicker1);
        NumberPicker hourPicker = view.findViewById(R.id.numberPicker2);
        NumberPicker minutePicker = view.findViewById(R.id.numberPicker3);

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(30);
        dayPicker.setDisplayedValues(Tools.getNumberDisplayStr(31));

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setDisplayedValues(Tools.getNumberDisplayStr(24));

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.btn_cutomize));
        builder.setView(view);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
                    long day = dayPicker.getValue();
                    long hour = hourPicker.getValue();
                    long minute = minutePicker.getValue();
                    // All zeros is cancelled rather than passed on, because 0 would unmute the
                    // group.
                    if(day == 0 && hour == 0 && minute == 0) dialog.cancel();
                    else updateKeepMuteMillisecond(day * 86400000L + hour * 3600000L + minute * 60000L);
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();


        // Button colors are set after show(), since AlertDialog buttons do not exist before then.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    /**
     * Collapses the persistent sheet if it is expanded, then opens the mute choices as a separate
     * dialog.
     */
    private void showMuteBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);
        view.findViewById(R.id.lyt30Minutes).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(30 * 60 * 1000);
        });

        view.findViewById(R.id.lyt2Hours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(2 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lyt8Hours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 8 * 60 * 60 * 1000 = 28,800,000 still fits in an int.
            updateKeepMuteMillisecond(8 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lytCustomize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });

        view.findViewById(R.id.lytUntilTurnBackOn).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(-1);
        });
        view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // The field is cleared on dismiss, so every option checks for null before dismissing.
        mBottomSheetDialog.setOnDismissListener(dialogInterface -> mBottomSheetDialog = null);
    }

    /**
     * The argument encodes the mute mode. -1 mutes until turned back on, 0 unmutes, and any other
     * value is a duration in ms from now. Example: 30 minutes stores the synced time plus
     * 1,800,000 as the deadline.
     */
    private void updateKeepMuteMillisecond(long mute) {
        if (mute == -1) {
            // The indefinite mode relies only on the mute flag, so the deadline is cleared.
            groupInfo.setKeepMuteMillisecond(0); //Mute Until Turn Back On only set isMute, so set KeepMuteMillisecond 0
            groupInfo.setMute(true);
        } else if (mute == 0) {
            groupInfo.setKeepMuteMillisecond(0);
            groupInfo.setMute(false);
        }
        else {
            long keep_mute = mute + SyncTimeUtil.getTime();
            groupInfo.setKeepMuteMillisecond(keep_mute);
            groupInfo.setMute(false);
        }
        // The button label is taken from Tools.isMute rather than the argument, so timed mutes
        // also show as muted.
        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        showNoDisturbIcon(getNoDisturbIconType(groupInfo));
        // Saved only after the UI is updated. The database write uses the same groupInfo instance.
        SecureCommDBManager.getInstance(account).updateGroupKeepMuteMillisecond(groupInfo);
    }

    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * A GIF at the message's GIF path is preferred over the still image. Otherwise ".jpg" is
     * appended unless the name already contains ".jpg" anywhere.
     */
    private void saveImage(GroupChatMessage message) {
        MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String path = bean.getImage_path();
        String gif_path = bean.getGif_path();

        File preExistingFile = new File(path);
        File gif_PreExistingFile = new File(gif_path);
        String newName;
        File destFile;

        if (gif_PreExistingFile.exists()) {
            newName = gif_PreExistingFile.getName();
            destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), newName);
            preExistingFile = gif_PreExistingFile;
        } else {
            String name = preExistingFile.getName();
            if (!name.contains(".jpg")) {
                name = name + ".jpg";
            }
            newName = name;
            destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), newName);
        }

        // The copy is written to the app album folder under the same name. The success toast comes
        // from the scan callback, so it only appears once the scan finishes.
        if (VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(preExistingFile, destFile, GroupChatRoomActivity.this);

            String extension = MimeTypeMap.getFileExtensionFromUrl(destFile.getAbsolutePath());
            String mimetype = null;
            // A null MIME type is passed through as is; the scanner then infers it from the
            // extension.
            if (extension != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{destFile.getAbsolutePath()}, new String[]{mimetype},
                        (path1, uri) -> showSavedSuccessfullyToast());

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(GroupChatRoomActivity.this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the video is not on disk yet, a download starts and nothing is copied this time.
     */
    private void saveVideo(GroupChatMessage message) {
        MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String video_path = bean.getVideo_path();

        File preExistingFile = new File(video_path);
        if (!preExistingFile.exists()) {
            VideoDownloader downloader = new VideoDownloader(this);
            downloader.downloadVideoNew(message);
            return;
        }
        String newName = preExistingFile.getName();
        // ".mp4" is added unless the name already contains it.
        if (!newName.contains(".mp4")) {
            newName = newName + ".mp4";
        }
        File destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), newName);

        if (preExistingFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(preExistingFile, destFile, GroupChatRoomActivity.this);

            String extension = MimeTypeMap.getFileExtensionFromUrl(destFile.getAbsolutePath());
            String mimetype = null;
            if (extension != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{destFile.getAbsolutePath()}, new String[]{mimetype},
                        (path12, uri) -> showSavedSuccessfullyToast());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the file is not on disk yet, a download starts and nothing is copied this time.
     */
    private void saveFile(GroupChatMessage message) {
        MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String file_path = bean.getFile_path();
        File preExistingFile = new File(file_path);

        if (!preExistingFile.exists()) {
            FileDownloader downloader = new FileDownloader(this, account);
            downloader.downloadFileNew(message);
            return;
        }

        File destinFolder =  Tools.getDownloadStorageDir(getString(R.string.app_name));

        String fileName = preExistingFile.getName();
        String base = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);

        String newFileName;
        if (!extension.isEmpty()) {
            newFileName = base + "." + extension;
        } else {
            newFileName = base;
        }

        File destFile = new File(destinFolder, newFileName);
        int count = 0;

        // Never overwrites an existing download. Numbering starts at 0, so "a.pdf" becomes
        // "a(0).pdf" and then "a(1).pdf". A name with no extension gets only the suffix, e.g.
        // "a(0)".
        while (destFile.exists()) {
            if (!extension.isEmpty()) {
                newFileName = base + "(" + count + ")." + extension;
            } else {
                newFileName = base + "(" + count + ")";
            }
            destFile = new File(destinFolder, newFileName);
            count++;
        }

        if (preExistingFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePath(preExistingFile, destFile);
            showSavedSuccessfullyToast();
        }
    }

    public void freeCallAction(final Contact contact, final boolean isVideo) {
        // Request code 1. The call starts only when permission is already held, not from this
        // request.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // useOutsideApp is set before the system permission dialog takes the foreground. Every
            // permission request here does the same.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            goFreeCallActivity(contact, isVideo);
        }
    }

    private void takePhotoAction() {
        // Request code 7.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
        } else {
            takePhoto();
        }
    }

    private void recordVideoAction() {
        // Request code 2.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 2);
        } else {
            recordVideo();
        }
    }

    private void sendVideoAction(String filePath, boolean needToSendDirect) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        } else {
            sendVideo(filePath, needToSendDirect);
        }
    }

    private void saveImageAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        } else {
            saveImage(message);
        }
    }

    private void saveVideoAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            saveVideo(message);
        }
    }

    private void saveFileAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            saveFile(message);
        }
    }

    @Override
    protected void goFreeCall(boolean isVideo) {
        // Request code 0. When permissions are held, the group call goes through a confirm dialog
        // first.
        if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            showGroupCallConfirmDialog();
            showMenu(MenuState.Normal);
        } else {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    @Override
    public void onShowContactCard(Contact contact) {
        // Posted to the UI thread so the card can be requested from any thread.
        runOnUiThread(() -> {
            if (!groupInfo.isPrivateMessagePermission()) {
                Tools.isAdmin(groupInfo, account);
            }
            showContactCard(contact);
        });
    }

    @Override
    public void onShowShareFunctionBottomSheet(GroupChatMessage message) {
        showShareFunctionBottomSheet(message);
    }

    @Override
    public void onShowLottieAnimation(String animationFile) {
        if (lottieAnimationView != null) {
            // Only these two bundled animations are played; any other name is ignored. Progress is
            // reset so a repeat plays from the start.
            switch (animationFile) {
                case "birthday.json":
                    lottieAnimationView.setAnimation("birthday.json");
                    lottieAnimationView.setProgress(0.0f); // reset to start
                    lottieAnimationView.playAnimation();
                    break;
                case "love.json":
                    lottieAnimationView.setAnimation("love.json");
                    lottieAnimationView.setProgress(0.0f); // reset to start
                    lottieAnimationView.playAnimation();
                    break;
            }
        }
    }

    @Override
    public void onShowSpecialEffect(String animationFilePath) {
        // An empty path is ignored.
        if (specialEffectsView != null && !animationFilePath.isEmpty()) {
            specialEffectsView.setAnimation(animationFilePath);
            specialEffectsView.setProgress(0.0F); // reset to start
            specialEffectsView.playAnimation();
        }
    }

    /**
     * Sends the user's read receipt for this group. Only runs when the relation is 1. Any
     * exception is caught and only logged, so a failed publish never reaches the caller.
     */
    @Override
    public void onPublishReadCountMessage(boolean isNeedSync, final List<GroupChatMessage> objectList, int firstVisibleItem){
        try {
            if (groupInfo.getRelation() != 1) {
                return;
            }

            boolean isNoRead = getIsNoReadEnable();
            int index = -1;
            int type = 1;
            long publishReadCountTime = 0;
            boolean autoBurn = true;

            // Scans from the first visible row to the end of the list. Other users' messages with
            // a read count of 0 are marked read locally. index only records that at least one such
            // message exists; it holds firstVisibleItem, not the row found.
            if (isNeedSync && firstVisibleItem > -1) {
                for (int i = firstVisibleItem; i < objectList.size(); i++) {
                    GroupChatMessage item = objectList.get(i);
                    if (!item.getOwner().equals(account)
                            && item.getReadCount() == 0) {
                        index = firstVisibleItem;
                        item.setReadCount(1);
                        // Messages of type 1 and 100 are marked read but do not move the receipt
                        // time forward.
                        if (item.getMsgType() != 1
                                && item.getMsgType() != 100) {
                            if (item.getServerTime() > publishReadCountTime) {
                                publishReadCountTime = item.getServerTime();
                            }
                        }
                    }
                }
            }

            // The receipt time is the later of the synced clock and the newest counted server
            // time. Example: with the clock at 5000 and a message at 5200, 5200 is used.
            long currentTime = SyncTimeUtil.getTime();
            if (currentTime > publishReadCountTime) {
                publishReadCountTime = currentTime;
            }

            // update db read time:
            autoBurn = dbManager.updateGroupBurnTime(groupInfo.getId(), publishReadCountTime, autoBurn);

            // publish read count
            if (index > -1) {
                // The database read state and the network receipt are only updated when this pass
                // marked something new.
                dbManager.updateSelfGroupMessageRead(groupInfo.getId(), publishReadCountTime, true);

                boolean is100Member = groupInfo.getMemberCount() > 100;

                JsonObject content = new JsonObject();
                content.addProperty("user_id", account);
                content.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
                content.addProperty("type", 11);
                content.addProperty("from", 0);
                content.addProperty("time", publishReadCountTime);
                content.addProperty("receiver", "*");
                content.addProperty("send_time", SyncTimeUtil.getTime());

                SetReadBean readBean = new SetReadBean(String.format("chatroom/%s/MessageBox", groupInfo.getId()),
                        "*", publishReadCountTime, content.toString());
                // Send mode is 1 when no-read mode is on. Otherwise it is 2 for groups over 100
                // members and 0 for the rest.
                sendMessageManager.sendReadTime(readBean, isNoRead ? type : is100Member ? 2 : 0);
            }
            // autoBurn comes back from the burn-time update. When true, expired messages are
            // cleared and the list is reloaded.
            if (autoBurn) {
                onTriggerRefresh();
            }
        } catch (Exception e) {
            Log.d(TAG,"publish error");
        }
    }

    @Override
    public void onTriggerRefresh() {
        MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId());
        refreshTargetMessageList();
    }

    @Override
    protected void handleQuickChatSearchAction() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Returns false until groupInfo is set. Groups are matched by id with equals, not by instance.
     */
    @Override
    protected boolean isCurrentChatroom(Object target) {
        return target instanceof GroupInfo
                && groupInfo != null
                && ((GroupInfo) target).getId().equals(groupInfo.getId());
    }

    /**
     * Runs on the looper of the HandlerThread passed in, not the main thread, so view changes must
     * go through runOnUiThread, as SELECT_LAST_ITEM does. setActivity swaps the activity that
     * later messages act on.
     */
    public static class UiHandler extends Handler {

        static final int REFRESH_CHAT_LIST = 0;
        static final int ENCRYPTION_SUCCESS = 1;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CHAT_LIST_TO_BOTTOM = 5;

        private long lastRefreshTime = 0;
        private GroupChatRoomActivity chatRoomActivity;

        void setActivity(GroupChatRoomActivity activity) {
            this.chatRoomActivity = activity;
        }

        UiHandler(GroupChatRoomActivity activity, HandlerThread handlerThread) {
            super(handlerThread.getLooper());
            this.chatRoomActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is dropped while the group is not joined. Messages sent before the
            // relation turns 1 are lost, not queued.
            if (chatRoomActivity.groupInfo.getRelation() != 1) {
                return;
            }

            ArrayList targetMessageList = new ArrayList<>();

            int what = msg.what;
            switch (what) {

                case REFRESH_CHAT_LIST:
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM:
                case REFRESH_CHAT_LIST_TO_BOTTOM:
                    // Remaining wait for the 500 ms throttle. For example, a refresh at 10,000 ms
                    // followed by a request at 10,200 ms gives 300 ms, so the request is re-posted
                    // 300 ms later.
                    long refreshTimeDelay = lastRefreshTime + 500 - SyncTimeUtil.getTime();
                    if (refreshTimeDelay > 0) {
                        // the last refresh was less than 500 ms ago: postpone this one
                        if (msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                            // At most one deferred refresh of each kind stays pending.
                            // REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM is deferred as
                            // REFRESH_CHAT_LIST, and the scroll decision below is made again when
                            // it runs.
                            if (!hasMessages(REFRESH_CHAT_LIST_TO_BOTTOM)) {
                                sendEmptyMessageDelayed(REFRESH_CHAT_LIST_TO_BOTTOM, refreshTimeDelay);
                            }
                        } else {
                            if (!hasMessages(REFRESH_CHAT_LIST))
                                sendEmptyMessageDelayed(REFRESH_CHAT_LIST, refreshTimeDelay);
                        }
                        return;
                    }

                    // Only REFRESH_CHAT_LIST_TO_BOTTOM forces a scroll. Other refreshes keep the
                    // position when the user has scrolled away from the last message. After this
                    // point, TO_BOTTOM is handled as REFRESH_CHAT_LIST.
                    if (!chatRoomActivity.isAtLastMessage() && msg.what != REFRESH_CHAT_LIST_TO_BOTTOM) {
                        msg.what = REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                    } else {
                        msg.what = REFRESH_CHAT_LIST;
                    }
            }

            // Every message that gets this far restarts the 500 ms window, including
            // SELECT_LAST_ITEM and REFRESH_CHAT_LIST_TO_UNREAD.
            lastRefreshTime = SyncTimeUtil.getTime();
            switch (msg.what) {
                case REFRESH_CHAT_LIST_TO_UNREAD:
                    handleRefreshChatListToUnread(chatRoomActivity, targetMessageList);
                    break;
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM:
                    handleRefreshChatListWithoutScrollToBottom(chatRoomActivity, targetMessageList);
                    break;
                case REFRESH_CHAT_LIST:
                    handleRefreshChatList(chatRoomActivity, targetMessageList);
                    break;
                case SELECT_LAST_ITEM:
                    chatRoomActivity.runOnUiThread(() ->
                            chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ticks once per second while started, updating countdown text for visible burn-after-read
     * messages and then running the keyword and no-link checks.
     */
    private static class CountDownHandler extends Handler {
        private static final int MSG_COUNTDOWN = 15;

        private boolean fStop = true;
        private WeakReference<GroupChatRoomActivity> mActivity;
        private ListView messageList;

        public CountDownHandler(GroupChatRoomActivity activity, ListView msgList) {
            mActivity = new WeakReference<>(activity);
            this.messageList = msgList;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupChatRoomActivity activity = mActivity.get();
            if (activity == null)
                return;
            boolean bUpdated = false;

            int first = messageList.getFirstVisiblePosition();
            int last = messageList.getLastVisiblePosition();
            // Loops over adapter positions. Child views are indexed from the first visible one:
            // with first = 10 and last = 14, positions 10 to 14 map to children 0 to 4.
            for (int i = first; i <= last; i++) {
                View anchor = messageList.getChildAt(i - messageList.getFirstVisiblePosition());

                GroupChatMessageHolder holder = (GroupChatMessageHolder) anchor.getTag();

                // Positions at or past the adapter count are skipped, as are messages without a
                // burn time.
                if (holder.message.isReadToDeleteMsg() && holder.message.getBurn_time() != 0 && i < messageList.getAdapter().getCount()) {
                    if (((GroupChatMessageAdapter) messageList.getAdapter()).updateCountDownText(i, anchor, messageList))
                        bUpdated = true;
                }
            }
            // The adapter is notified once per tick, and only when at least one countdown text
            // changed.
            if (bUpdated)
                ((GroupChatMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();

            // The next tick is scheduled before the checks below, so they run on every tick. After
            // stop(), a tick that is already running still finishes.
            if (!fStop)
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);

            activity.checkUpdateKeywordMessages();
            activity.checkUpdateNoLinkMessages();
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        /**
         * Unlike MyUiHandler.start, this does not check fStop first. Each call posts an extra
         * immediate tick, and every handled tick posts the next one.
         */
        public void start() {
            fStop = false;
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    /**
     * Updates or removes the video playback progress shown by the adapter.
     */
    private static class UpdateProgressBarHandler extends Handler {

        /**
         * Must be set through setAdapter before the first message arrives. Both cases dereference
         * it.
         */
        GroupChatMessageAdapter adapter;

        UpdateProgressBarHandler() {}

        public void setAdapter(GroupChatMessageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // What 0 is a progress update: obj holds the message id as a Long, and arg1 holds
                // the percentage.
                case 0:
                    long msgId = (Long) msg.obj;
                    int percentage = msg.arg1;
                    HashMap<Long, Integer> videoMessagePlayStatusMap = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // Once the play status recorded for this message is anything but 2, the
                    // progress bar is removed instead of updated.
                    if (videoMessagePlayStatusMap != null && videoMessagePlayStatusMap.containsKey(msgId) &&
                            videoMessagePlayStatusMap.get(msgId) != 2) {
                        adapter.removeVideoProgress(msgId);
                        // This clears every pending what-0 update, not only the ones for this
                        // message id.
                        removeMessages(0);
                        return;
                    }
                    adapter.setVideoProgress(msgId, percentage);
                    break;
                case 1:
                    msgId = (Long) msg.obj;
                    adapter.removeVideoProgress(msgId);
                    removeMessages(0);
                    break;
            }
        }
    }

    /**
     * Handles the result of leaving a group. What 29 carries InviteeData, 30 means a service error
     * and 31 means no permission.
     */
    private static class LeaveGroupHandler extends Handler {
        private WeakReference<GroupChatRoomActivity> weakReference;
        private GroupInfo groupInfo;
        private String account;

        LeaveGroupHandler(GroupChatRoomActivity activity, GroupInfo groupInfo, String account) {
            weakReference = new WeakReference<>(activity);
            this.groupInfo = groupInfo;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            GroupChatRoomActivity activity = weakReference.get();
            SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
            Log.d(GroupChatRoomActivity.TAG, "LeaveGroupHandler Looper:" + getLooper());
            // The progress dialog is hidden for every result before the switch.
            activity.hideProgressDialog();
            switch (msg.what) {
                case 29: {
                    InviteeData inviteeData = (InviteeData) msg.obj;
                    if (inviteeData.getStatus() == 1) {
                        activity.hideProgressDialog();
                        dbManager.deleteGroup(groupInfo.getId());
                        activity.finishWithAnimate();
                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                        break;
                    }
                    // Statuses 1, 31 and 51 all count as left. The group is deleted locally, the
                    // screen closes and group info is fetched again. Any other status only shows
                    // an error.
                    if (inviteeData.getStatus() != 31 && inviteeData.getStatus() != 51) {
                        activity.hideProgressDialog();
                        Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    activity.hideProgressDialog();
                    dbManager.deleteGroup(groupInfo.getId());
                    activity.finishWithAnimate();
                    RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                    break;
                }
                case 30:
                    Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    break;
                case 31:
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.tittle_no_permission))
                            .setMessage(activity.getString(R.string.text_no_permission))
                            .setPositiveButton(R.string.btn_ok, null).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setQuickChatUI(boolean isScroll) {
        if (quickChatAdapter != null) {
            quickChatAdapter.setCurrentChat(groupInfo);
            String quickChatType = PreferenceUtil.getInstance().getQuickChatType(account);
            switch (quickChatType) {
                case "TYPE_GONE":
                    break;
                case "TYPE_ONE_ROW":
                    if (isScroll) {
                        int position = 0;
                        // Index of the current group in the quick chat list. If it is absent, the
                        // index ends up equal to the list size.
                        for (ChatBean bean : quickChatItemList) {
                            if (bean.getChatRoom() instanceof GroupInfo
                                    && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId())) {
                                break;
                            }
                            position++;
                        }
                        // keep the current chat near the middle of the row
                        quickGridLayoutManager.scrollToPositionWithOffset(position,
                                Tools.getScreenWidth(this) / 2 - Tools.dpToPx(22));
                    }
                    break;
                case "TYPE_GRID":
                    if (isScroll) {
                        int position = 0;
                        for (ChatBean bean : quickChatItemList) {
                            if (bean.getChatRoom() instanceof GroupInfo
                                    && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId())) {
                                break;
                            }
                            position++;
                        }
                        // In grid mode the current chat is aligned to the top edge, with no
                        // offset.
                        quickGridLayoutManager.scrollToPositionWithOffset(position, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // In search mode the quick chat bar stays hidden, whatever the quick chat type.
        if (currentState == BaseChatRoomActivity.MenuState.SearchMenu) {
            quickChatLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setQuickChatMode(BaseChatRoomActivity.QuickChatType type) {
        PreferenceUtil.getInstance().setQuickChatType(quickChatType, account);
    }

    @Override
    protected void showRequestInfoUI() {
        // A location-permission prompt takes precedence over a location-service prompt. If neither
        // is needed, the message is empty.
        String message = needShowAccessLocationPermission ? getString(R.string.item_enable_location_text)
                : needShowAccessLocationService ? getString(R.string.item_enable_location_service_text) : "";
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(message)
                .setNegativeButton(getString(R.string.title_setting), (dialog, which) -> goToSettingsAction())
                .setPositiveButton(getString(R.string.btn_remind_ok), (dialog, which) -> goShareLocation())
                .show();
    }

    /**
     * Shows the invitation dialog for a group the user has not joined yet.
     */
    public void showGroupInviteDialog() {
        // The non-null field blocks a second dialog. It is cleared only after a successful join,
        // so the dialog is added to the back stack at most once per visit.
        if (groupInviteDialogFragment == null) {
            groupInviteDialogFragment = new GroupInviteDialogFragment();
            groupInviteDialogFragment.setGroupInfo(groupInfo);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, groupInviteDialogFragment).addToBackStack(null).commit();
            groupInviteDialogFragment.setOnCallbackResult(new GroupInviteDialogFragment.CallbackResult() {
                @Override
                public void closeDialog() {
                    finishWithAnimate();
                }

                @Override
                public void joinGroup() {
                    joinTheGroup(groupInfo);
                }

                @Override
                public void rejectGroup() {
                    rejectTheGroup(groupInfo);
                }

                @Override
                public void blockGroup() {
                    blockTheGroup(groupInfo);
                }
            });
        }
    }

    private void joinTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        AccountManager.getInstance()
                .addFriend(PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), String.valueOf(groupInfo.getId()), 2)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    // The relation is set to 1 in memory, in DataManager and in the database
                    // before handleUiInit and the refresh. UiHandler drops every message until
                    // getRelation() is 1.
                    if (jsonObject.optInt("status", 0) == 1) {
                        groupInfo.setRelation(1);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                        SecureCommDBManager.getInstance(this.account).updateGroupRelation(groupInfo.getId(), 1);
                        if (groupInviteDialogFragment != null && groupInviteDialogFragment.isAdded()) {
                            groupInviteDialogFragment.dismiss();
                            groupInviteDialogFragment = null;
                        }
                        handleUiInit();
                        // The 100 ms delay lets the UI set up by handleUiInit run before scrolling
                        // to the first unread message.
                        uiHandler.sendEmptyMessageDelayed(UiHandler.REFRESH_CHAT_LIST_TO_UNREAD, 100);
                    } else {
                        showErrorToast();
                    }
                    hideProgressDialog();
                }, throwable -> handleErrorLog(throwable));
    }

    private void rejectTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        AccountManager.getInstance().kickFromChatroom(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                hideProgressDialog();
                switch (msg.what) {
                    case 29:
                        InviteeData inviteeData = (InviteeData) msg.obj;
                        // As in LeaveGroupHandler, statuses 1, 31 and 51 are all treated as
                        // success. The group is deleted locally and the screen closes.
                        if (inviteeData.getStatus() == 1 ||
                                inviteeData.getStatus() == 31 ||
                                inviteeData.getStatus() == 51) {
                            hideProgressDialog();
                            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                            finishWithAnimate();
                        } else {
                            hideProgressDialog();
                            showErrorToast(inviteeData.getStatus());
                        }
                        break;
                    case 30:
                        hideProgressDialog();
                        // For what 30, the message code itself is passed as the status to report.
                        showErrorToast(msg.what);
                        break;
                }

            }
        }, this.account, PreferenceUtil.getInstance().getToken(this.account), groupInfo.getId(), this.account);
    }

    private void blockTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        // The request body is a one-element array: {"contactType":"chatroom","targetId":<group
        // id>,"isBlock":1}.
        JSONArray targets = new JSONArray();
        try {
            JSONObject target = new JSONObject();
            target.put("contactType", "chatroom");
            target.put("targetId", groupInfo.getId());
            target.put("isBlock", 1);
            targets.put(target);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountManager.getInstance()
                .setContactBlock(PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), targets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        if (jsonObject.getInt("status") == 1) {
                            JSONArray jsonArray = jsonObject.getJSONObject("message").getJSONArray("successes");
                            // Status 1 alone is not enough. The group is deleted only when its id
                            // appears in message.successes. Otherwise only the progress dialog is
                            // hidden.
                            if (isContains(jsonArray, groupInfo.getId())) {
                                SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                finishWithAnimate();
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

    private boolean isContains(JSONArray values, long targetId) {
        for (int i = 0; i < values.length(); i++) {
            // Entries that optLong cannot read as a number become 0 and are skipped, so a targetId
            // of 0 never matches.
            long target = values.optLong(i, 0);
            if (target != 0 && target == targetId) {
                return true;
            }
        }
        return false;
    }

    private String getReceiver() {
        return "*";
    }

    @Override
    public void connectionLost(Throwable cause) {}

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {}

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {}

    @Override
    public void onGoToCheckClick() {}

    @Override
    public void onReplyClick(String replyId, String replyName, String replyContent) {}

    @Override
    public void refreshRoomUI() {}

    @Override
    public void sendMessageSuccess() {}

	/**
	 * Drives the typing indicator, refreshing every 500 ms while someone has typed within the last
	 * 5000 ms. It does nothing for groups with more than 100 members or groups that are not
	 * joined.
	 */
	private static class MyUiHandler extends Handler {

		private static final int MSG_TYPING_COUNTDOWN = 20;

		private static final String[] dots = new String[]{".", "..", "..."};
		private int mIsTypingDotsIndex = 0;
		private int MAX_DISPLAY_COUNTS = 3;
		private int MAX_DISPLAY_LENGTH = 25;
		private int mCurrentDisplayCount = 0;

        private boolean fStop = true;

        private final WeakReference<GroupChatRoomActivity> mActivity;

        public MyUiHandler(GroupChatRoomActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupChatRoomActivity chatActivity = mActivity.get();
            if (chatActivity == null || chatActivity.groupInfo.getMemberCount() > 100) {
                return;
            }
            if (chatActivity.groupInfo.getRelation() != 1) {
                return;
            }
            if (msg.what != MSG_TYPING_COUNTDOWN)
                return;
            if (chatActivity.mTypingMessageList.size() > 0) {
                mCurrentDisplayCount = 0;
                StringBuffer stringBuffValue = new StringBuffer();
                try {
                    // Iterates a copy so that mTypingMessageList can change while this runs.
                    // Entries received more than 5000 ms ago are skipped.
                    Iterator<TypingMessageBean> iterator = new ArrayList<TypingMessageBean>(chatActivity.mTypingMessageList).iterator();
                    while (iterator.hasNext()) {
                        TypingMessageBean typingMessageBean = iterator.next();
                        if (typingMessageBean.receive_time + 5000L < System.currentTimeMillis()) {
                            iterator.remove();
                            continue;
                        }
                        // At most three names are shown. Senders with no known contact are skipped
                        // and do not count toward the three.
                        if (mCurrentDisplayCount >= MAX_DISPLAY_COUNTS) {
                            break;
                        }
                        long fromTemp = typingMessageBean.from;
                        Contact contact = GlobalData.getInstance(chatActivity.account).getContact(fromTemp);
                        if (contact != null) {
                            String name = contact.getNameForDisplay();
                            stringBuffValue.append(name);
                            stringBuffValue.append(',');
                            mCurrentDisplayCount ++;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }


                if (stringBuffValue.length() > 0) {
                    // Removes the trailing comma, then cuts the text to 25 characters. For
                    // example, three 10-character names give 32 characters with commas, trimmed to
                    // 25.
                    stringBuffValue.deleteCharAt(stringBuffValue.lastIndexOf(","));
                    if (stringBuffValue.length() > MAX_DISPLAY_LENGTH)
                        stringBuffValue.delete(MAX_DISPLAY_LENGTH, stringBuffValue.length());
                    String typingText = chatActivity.getString(R.string.item_is_typing, "");
                    // The dots cycle every 500 ms tick: index 0, 1, 2, 3 gives ".", "..", "...",
                    // ".".
                    typingText += dots[(mIsTypingDotsIndex++) % dots.length];
                    chatActivity.textUserName.setText(stringBuffValue.toString());
                    chatActivity.textIsTyping.setText(typingText);

                    if (!fStop) sendEmptyMessageDelayed(MSG_TYPING_COUNTDOWN, 500);
                } else {
                    chatActivity.textIsTyping.setText("");
                    chatActivity.textUserName.setText(("")) ;
                    mIsTypingDotsIndex = 0;

                    stop();
                }
            } else {
                chatActivity.textIsTyping.setText("");
                chatActivity.textUserName.setText(("")) ;
                mIsTypingDotsIndex = 0;
                stop();
            }
        }

        public void stop() {
			fStop = true;
            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            // Posts only when stopped, so repeated calls while typing is shown do not stack ticks.
            if (fStop) {
                fStop = false;
                sendEmptyMessage(MSG_TYPING_COUNTDOWN);
            }
        }
    }

}
