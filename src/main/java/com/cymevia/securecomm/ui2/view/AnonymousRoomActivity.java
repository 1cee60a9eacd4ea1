package com.cymevia.securecomm.ui2.view;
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
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import android.Manifest;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.gson.JsonObject;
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
import java.util.Locale;
import java.util.Map;
import org.jsoup.helper.StringUtil;
import android.graphics.Bitmap;
import android.text.Html;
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
import android.content.Context;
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
import android.app.Activity;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import android.content.DialogInterface;
import android.graphics.Color;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import android.annotation.SuppressLint;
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
import org.json.JSONException;
import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.mqtt.data.PersonalAnnounceContent;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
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
import androidx.fragment.app.FragmentTransaction;
import com.haibin.calendarview.Calendar;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.db.data.ChatBean;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Chat room screen for one group (groupInfo). It is its own listener for clicks, scrolling, the
 * calendar, MQTT, the web socket and adapter events.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    public static AnonymousRoomActivity instance = null;
    private static final String TAG = "AnonymousRoomActivity";
    public static final int READ_MESSAGE_DISPLAY_DEFAULT_COUNT = 20;
    private LinearLayout searchLayout;
    private LinearLayout memberLayout;
    private LinearLayout leaveLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout speakerTextLayout;
    private LinearLayout settingLayout;


    private ImageButton searchImgBtn;
    private ImageButton memberImgBtn;
    private TextView textMember;
    private ImageButton leaveImgBtn;
    private TextView textLeave;
    private ImageButton favoriteImgBtn;
    private TextView textAddFav;
    private RelativeLayout speakerLayout;
    private TextView textSpeaker;
    private ImageView speakerThumb;

    private ImageButton settingImgBtn;
    private TextView textChatroomSetting;


    private SecureCommDBManager dbManager;
    /**
     * Keyed by MQTT message id. Only ids stored here trigger a refresh when delivery completes.
     */
    private HashMap<Integer, Long> sendMessage;
    /**
     * UI 相關
     */
    private GroupChatMessageAdapter adapter;


    public GroupInfo groupInfo;
    private int visibleItemCount;
    private SendMessageManager sendMessageManager;

    private boolean isAddOldestMessage;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private int unreadCount = 0;
    private UiHandler uiHandler;
    private CountDownHandler countDownHandler;
    private String newAesKey;

    private long newKeyId;

    private boolean fChangeKey = false;
    private boolean fCreate = true;

    private TextView textUnreadCount;
    private TextView textLastMsg;
    private View bottomSheet;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private boolean fKicked = false;
    private boolean fNeedRefreshContact = false;
    /**
     * Starts at 20 and never drops below 20 through updateDisplayCount.
     */
    private int mDisplayCount = 20;
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private boolean mIsGetToEmpty = false;

    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    /**
     * True when the loaded page starts at the first unread message instead of the newest one.
     */
    private boolean isLoadDataNotFromNewest;
    private View parentView;
    private View menuView;

    private SendGroupMessagePresenter sendGroupMessagePresenter;

    private UpdateProgressBarHandler updateProgressBarHandler;

    private ImageButton addPostBtn;

    private GroupInviteDialogFragment groupInviteDialogFragment;

    private boolean isFirstHide = true;
    private boolean isAddNewestMessage;

    /**
     * Recent typing events, at most one per sender; see OnMessageArrive.
     */
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    /**
     * Message id to the FileManager task id of its upload, used to cancel the upload when the
     * sender taps a video that is still being sent.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    private TelephonyManager telephonyManager;

    private ImageButton chatGalleryBtn;
    private LinearLayout chatGalleryLayout;

    /**
     * One downloader per message id, so a later tap on the same message can cancel the download
     * started by an earlier tap.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private VideoDownloader videoDownloader;
    private FileDownloader fileDownloader;

    /**
     * Keyed by the time a link was queued. It holds at most one entry, see linkQueue.
     */
    private HashMap<Long, Intent> intentMap = new HashMap<>();
    private JsonParser jsonParser = new JsonParser();
    private List<GroupChatMessage> targetMessageList = new ArrayList<>();

    private SimpleDateFormat dateFormat;
    private GroupChatRoomViewModel mModel;
    private StfalconImageViewer mStfalconImageViewer;


    //參加成員資料表
    private GroupMemberAdapter groupMemberAdapter;
    private RecyclerView groupMemberRecycleView;
    private ImageButton groupMemberButtonArrow;

    private ImageButton addMemberImgBtn;
    private ImageButton deleteImgBtn;
    private LinearLayout addMemberLayout;
    private LinearLayout deleteLayout;

    private LinearLayout muteLayout;
    private ImageButton muteImgBtn;
    private TextView textMute;
    private TextView textInvite;
    private SearchView searchView;

    public static final String KEY_GROUP_INFO = "KEY_GROUP_INFO";
    public static final String KEY_GROUP_TEMP_HEADER = "KEY_GROUP_TEMP_HEADER";
    public static final String KEY_GROUP_CHAT_MESSAGE = "KEY_GROUP_CHAT_MESSAGE";
    public static final String KEY_SCROLL_TYPE = "KEY_SCROLL_TYPE";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    private String groupChatRoomTitle;
    /**
     * -1 means no search target to scroll to.
     */
    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    boolean showDownloadVideoFailToast = true;
    /**
     * Cleared after the first non-missing-file failure, so repeated retries don't stack one toast
     * per failure.
     */
    boolean showDownloadFileFailToast = true;

    private RecyclerView searchResult;
    private SearchMessageAdapter searchAdapter;
    private TextView searchNumber;
    private TextView searchTotal;
    private ImageButton btnSearchUp;
    private ImageButton btnSearchDown;
    private ImageButton btnSearchByDate;

    private TextView searchYear;
    private TextView searchMonth;
    CalendarView mCalendarView;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private String queryStr = "";
    /**
     * -1 means no search result is highlighted yet.
     */
    private int mCurrentSearchPosition = -1;
    private ArrayList<GroupChatMessage> searchMessagesForCalendar;

    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;

    private Button btnSwitchFilter;
    private boolean isInAtSearchMode = false;

    private LottieAnimationView specialEffectsView;
    private LottieAnimationView lottieAnimationView;

    private TextView txtClearAll;
    private TextView txtBurnAfterRead;
    private boolean hasUnsended = false;
    /**
     * A single thread runs safe-box sync jobs one at a time, in the order they were submitted.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();


    private String tempHeader = "";
    private long lastLoadMsgTime = 0L;
    private long globalAdminLevel = 0L;
    private boolean isNeedShowSearchLayout = false;
    private int currentHandleIndex;
    public boolean filterBySpeaker = false;
    /**
     * Used to filter the list only when filterBySpeaker is set and this is non-empty.
     */
    public String speakerAccount = "";
    private GroupChatMessage speakerLastMessage = null;
    private Thread getReadThread;


    /**
     * This is a single 2-second interval with no tick work; it hides the date frame when it
     * finishes.
     */
    private CountDownTimer textDataCountDownTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            dateFrame.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap in the list returns to the normal menu. In these five states it leaves the menu
        // alone so the active mode is kept.
        if (this.currentState != MenuState.DeleteMenu
                && this.currentState != MenuState.ForwardMenu
                && this.currentState != MenuState.QuoteMenu
                && this.currentState != MenuState.EditMenu
                && this.currentState != MenuState.SearchMenu) {
            showMenu(MenuState.Normal);
        }
    }

    @Override
    void doUploadAudioFile(File file, String extra) {
        // A positive schedule time sends the audio as a scheduled task behind a progress dialog,
        // and the extra is not used. Otherwise it is sent at once with the extra.
        if (getScheduleTaskTime() > 0) {
            Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
            Tools.setMarketingMissionLog(7L, account);
            Tools.setMarketingMissionLog(36L, account);

            showProgressDialog();
            sendGroupMessagePresenter.sendScheduleAudio(groupInfo, file, recordUtil.getAudioDuration(), getScheduleTaskTime());

        } else {
            Log.writeEventLogToFireBase(Log.K_group_send_voice_msg, null, this);
            Tools.setMarketingMissionLog(36L, account);

            sendGroupMessagePresenter.sendAudioMessageExtra(groupInfo, file, recordUtil.getAudioDuration(), extra);
        }
        // Both paths end scheduling and clear hasUnsended, so the next unsend may re-attach its
        // quote again.
        setScheduling(false);
        hasUnsended = false;
    }

    /**
     * Sentinel -1 means "not loaded yet"; see OnMessageArrive.
     */
    private long lastSendTime = -1;

    @Override
    void handleScrollBar() {
        // At the last message the refresh scrolls to the newest one. Elsewhere the list refreshes
        // without moving the reader's position.
        if (fAtLastMessage)
            refresh();
        else
            refreshNoScroll();
    }




    @Override
    public void onUrlPreviewClick(String url){
        customStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onContactNameClick(String name) {
        isInAtSearchMode = false;
        if (editMessage != null && editMessage.getText() != null) {
            String string = editMessage.getText().toString();
            // The mention is appended to the end of the draft as " @name ", and the caret moves
            // after it. The keyboard is shown after a 50 ms wait.
            string += " @" + name + " ";
            editMessage.setText(string);
            editMessage.setSelection(editMessage.getText().length());

            showMenu(MenuState.Normal);
            waitToShowSoftKeyboard(50);
        }
    }


    @Override
    public void onUnsendClick(Object message) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);

        // Unlike a list tap, an unsend click keeps only the Delete, Forward and Quote menus. Edit
        // and Search are reset.
        if (this.currentState != MenuState.DeleteMenu
                && this.currentState != MenuState.ForwardMenu
                && this.currentState != MenuState.QuoteMenu) {
            showMenu(MenuState.Normal);
        }

        GroupChatMessage msg;
        // Callers pass either a holder or a bare message. Any other type throws ClassCastException
        // on the cast.
        if (message instanceof GroupChatMessageHolder) {
            msg = ((GroupChatMessageHolder) message).message;
        } else {
            msg = (GroupChatMessage) message;
        }

        ArrayList<GroupChatMessage> unsendMessageList = new ArrayList<>();
        unsendMessageList.add(msg);

        // The unsend goes ahead only when enableDeleteForEveryone accepts this single-item list.
        if (enableDeleteForEveryone(unsendMessageList)) {
            unsendMessage(msg);
        }
    }

    @Override
    public void onMapClick(Object msg) {
        GroupChatMessage groupChatMessage;
        if (msg instanceof GroupChatMessageHolder) {
            groupChatMessage = ((GroupChatMessageHolder) msg).message;
        } else {
            groupChatMessage = (GroupChatMessage) msg;
        }
        MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
        if (msgContentBean.getLocationInfo() != null) {
            // Coordinates are formatted with %f, giving six decimals, and the message text becomes
            // the query label.
            String geoUri = String.format("geo:%f,%f?q=%s", msgContentBean.getLocationInfo().latitude, msgContentBean.getLocationInfo().longitude, msgContentBean.getMsg());
            Log.d(TAG, geoUri);
            Uri location = Uri.parse(geoUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
            mapIntent.setPackage("com.google.android.apps.maps");

            // The intent is pinned to the Google Maps package. If that app can't handle it, the
            // tap does nothing.
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                super.startActivity(mapIntent);
            }
        }
    }

    /**
     * Removes one message for everyone, refreshes the room and, for type 0, puts its text back
     * into the input. A null message is ignored.
     */
    private void unsendMessage(GroupChatMessage message) {
        if(message == null)
            return;

        Log.writeEventLogToFireBase(Log.k_group_delete_quick_unsent, null, AnonymousRoomActivity.this);
        Tools.setMarketingMissionLog(10L, account);

        String restoreText = "";
        int restoreCaretPosition = 0;
        GroupChatMessage quotedMessage = null;
        // Only type 0 messages are put back into the input. For other types restoreText stays
        // empty, and only the deletion and toast happen.
        if (message.getMsgType() == 0) {
            MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

            if (msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0) {
                // If a quote is already in progress, the quoted original is not looked up, so the
                // current quote is left in place.
                if (this.currentState != MenuState.QuoteMenu) {
                    quotedMessage = dbManager.getGroupMessageByGlobalId(msgContentBean.getQuoteGlobalId(), true);
                }
            }

            // The caret goes to the end of the unsent text, before the blank line and any existing
            // draft. For example, "hi" plus draft "note" gives "hi\n\nnote" with the caret at 2.
            restoreCaretPosition = msgContentBean.getMsg().length();
            String editMessageText = editMessage.getText().toString();
            if (editMessageText.isEmpty()) {
                restoreText = msgContentBean.getMsg();
            } else {
                restoreText = msgContentBean.getMsg() + "\n\n" + editMessageText;
            }
        }

        ArrayList<GroupChatMessage> unsendMessageList = new ArrayList<>();
        unsendMessageList.add(message);

        // The same one-element list is handed to both the publish call and the local database
        // delete.
        publishDeleteMessage(unsendMessageList);
        dbManager.deleteGroupMessage(unsendMessageList);

        //refresh
        ArrayList<GroupChatMessage> groupMessageList = new ArrayList<>();
        // After deletion the newest 25 messages are reloaded. They are limited to speakerAccount
        // only when the speaker filter is on and the account is non-empty.
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), 25, groupMessageList, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), 25, groupMessageList);
        }

        updateDisplayCount(groupMessageList.size(), false, true);
        // The last entry of the reloaded list becomes the group's last message id and server time.
        // When nothing is left, both are stored as -1.
        if (groupMessageList.size() > 0) { //update last message id
            dbManager.updateGroupLastMessageID(groupInfo.getId(), groupMessageList.get(groupMessageList.size() - 1).getId()
                    , groupMessageList.get(groupMessageList.size() - 1).getServerTime());
        } else {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
        }
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();

        String finalRestoreText = restoreText;
        int finalRestoreCaretPosition = restoreCaretPosition;
        GroupChatMessage finalQuotedMessage = quotedMessage;

        // The draft is restored on the UI thread after the list refresh. It only changes the input
        // when restoreText is non-empty, but the toast is always shown.
        runOnUiThread(()->{
            if (!finalRestoreText.isEmpty()) {
                editMessage.setText(finalRestoreText);
                editMessage.setSelection(finalRestoreCaretPosition);
                // The quote is re-attached only on the first unsend since hasUnsended was last
                // cleared. doUploadAudioFile clears it, so repeated unsends do not re-open the
                // quote each time.
                if (!hasUnsended) {
                    if (finalQuotedMessage != null) {
                        onQuoteClick(finalQuotedMessage);
                    }
                    hasUnsended = true;
                }
            }
            showToast(getString(R.string.text_unsent_success));
        });
    }

    @Override
    public void onMediaClick(Object message, boolean fInvalid) {
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0); // hide keyboard
        }
        // A media tap keeps only the Delete and Forward menus; every other state returns to
        // normal.
        if (this.currentState != MenuState.DeleteMenu
                && this.currentState != MenuState.ForwardMenu) {
            showMenu(MenuState.Normal);
        }

        GroupChatMessage groupChatMessage;
        if (message instanceof GroupChatMessageHolder) {
            groupChatMessage = ((GroupChatMessageHolder) message).message;
        } else {
            groupChatMessage = (GroupChatMessage) message;
        }

        // While filtering by speaker, a media tap only jumps to the message by global id instead
        // of opening it.
        if(filterBySpeaker && !speakerAccount.isEmpty()){
            GroupChatMessage finalGroupChatMessage = groupChatMessage;
            runOnUiThread(()-> scrollToPinMessage(finalGroupChatMessage.getGlobalId()));
        } else {
            // This runs for every type before the switch. It goes through runOnUiThread, so off
            // the UI thread its work runs after the type-specific handler has been called.
            handleMsgTypeMsg(groupChatMessage, fInvalid);
            // Types not listed do nothing after handleMsgTypeMsg. The cases that break and those
            // that return behave the same, since nothing follows the switch.
            switch (groupChatMessage.getMsgType()) {
                case 2:
                case 102:
                    handleMsgTypeImage(groupChatMessage);
                    return;
                case 6:
                    handleMsgTypeVideo(groupChatMessage);
                    return;
                case 8:
                case 105:
                    handleMsgTypeFile(groupChatMessage);
                    return;
                case 130:
                    handleMsgTypeGroupCall(groupChatMessage);
                    return;
                case 700:
                case 701:
                case 702:
                    handleMsgTypeNewPost(groupChatMessage);
                    return;
                case 33:
                    handleMsgTypeSticker(groupChatMessage);
                    return;
                case 34:
                    handleMsgTypeContactInfo(groupChatMessage);
                    break;
                case 906:
                    handleMsgTypeShareKanbanCard(groupChatMessage);
                    break;
                case 900:
                case 901:
                case 902:
                case 903:
                case 904:
                    handleMsgTypeKanban(groupChatMessage);
                    break;
            }
        }
    }

    private void handleMsgTypeSticker(GroupChatMessage groupChatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), 33);
        showSpecificStickerItem(msgContentBean.getProductId(), msgContentBean.getStickerId());
    }

    private void handleMsgTypeShareKanbanCard(GroupChatMessage groupChatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
        Intent intent = new Intent(this, KanbanCardEditActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, msgContentBean.getRoomId());
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(intent);
    }

    private void handleMsgTypeKanban(GroupChatMessage groupChatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
        Intent intent = new Intent(this, KanbanCardEditActivity.class);
        // Kanban types take the room id from the message's own group id. The shared card type
        // (906) takes it from the message content instead.
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupChatMessage.getGroupId()));
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(intent);
    }




    private void handleMsgTypeMsg(GroupChatMessage groupChatMessage, boolean fInvalid) {
        runOnUiThread(() -> {
            // For type 0: a quote of another user's message jumps to the quoted original when
            // fInvalid is set, otherwise it starts a quote of this message. A quote of one's own
            // message always jumps to the original. A non-quote from another user starts a quote,
            // and one's own non-quote does nothing.
            if (groupChatMessage.getMsgType() == 0) {
                // When linkQueue(null, 0) returns true, nothing else is done for this tap.
                if (linkQueue(null, 0)) ;// already handled
                else {
                    MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                    if (msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0){
                        if (!groupChatMessage.getOwner().equals(account) ) {
                            if (fInvalid)
                                scrollToPinMessage(msgContentBean.getQuoteGlobalId());
                            else
                                onQuoteClick(groupChatMessage);
                        } else
                            scrollToPinMessage(msgContentBean.getQuoteGlobalId());
                    } else {
                        if (!groupChatMessage.getOwner().equals(account) )
                            onQuoteClick(groupChatMessage);
                    }

                }
            } else {
                // All non-zero types only pass 2 to linkQueue here; the switch in onMediaClick
                // does the rest.
                linkQueue(null, 2);
            }
        });
    }

    private void handleMsgTypeContactInfo(GroupChatMessage groupChatMessage) {
        try {
            // The card is shown only when "user_name" in the JSON names a stored contact. A parse
            // error or missing field is caught and printed, and nothing is shown.
            String userName = new JsonParser().parse(groupChatMessage.getMsg()).getAsJsonObject().get("user_name").getAsString();
            Contact contact = dbManager.getContactByAccountName(userName);
            if (contact != null) {
                runOnUiThread(() -> showContactCard(contact));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleMsgTypeImage(GroupChatMessage groupChatMessage) {
        // This flag blocks repeated taps from opening several previews. It stays true until reset,
        // so image taps are ignored until then. Request code 3 marks the preview's result.
        if(isHandlingMsgTypeImage) return;
        isHandlingMsgTypeImage = true;
        Intent imagePreviewIntent = new Intent(AnonymousRoomActivity.this, ImageFullScreenActivity.class);
        imagePreviewIntent.putExtra("PARAM_MESSAGE", groupChatMessage);
        imagePreviewIntent.putExtra("PARAM_DISPLAY_NAME", textTitle.getText().toString());
        imagePreviewIntent.putExtra("PARAM_CONTACT_GROUPINFO", groupInfo);
        startActivityForResult(imagePreviewIntent, 3);
    }

    /**
     * A tap on a video message plays the local file if it exists. Otherwise it toggles the
     * download. Every early return clears the handling flag on videoDownloader.
     */
    private void handleMsgTypeVideo(GroupChatMessage downloadMessage) {
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());
        MsgContentBean msgContentBean = new MsgContentBean(downloadMessage.getMsg(), 6);
        String videoPath = msgContentBean.getVideo_path();
        File file = new File(videoPath);
        if (file.exists()) {
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, SecureCommApplication.getContext().getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            // Set before launching the external player, because the player leaves this app.
            useOutsideApp = true;
            VideoDownloader.playVideoUri(uri, this, downloadMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        } else {
            // The sender's own video with status 0, 1 or 2 is still in progress. Its transcoding
            // or upload is cancelled and the message is stored as status 404.
            if (downloadMessage.getOwner().equals(account) && downloadMessage.getStatus() < 3) {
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

            // Play status 1 moves to 2 and falls through to start a download. Status 2 cancels the
            // running download and goes back to 1. Status 5 only shows a toast. Any other status
            // also starts a download.
            int play_status = downloadMessage.getPlay_status();
            if (play_status != 1) {
                if (play_status == 2) {
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 1);
                    if (videoDownloaderHashMap.get(downloadMessage.getId()) != null)
                        videoDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                    downloadMessage.setPlay_status(1);
                    updateProgressBarHandler.removeMessages(0);
                    adapter.removeVideoProgress(downloadMessage.getId());
                    adapter.updateMsgData(downloadMessage);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    return;
                }
                if (play_status == 5) {
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    return;
                }
            } else {
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                downloadMessage.setPlay_status(2);
            }

            // Replaces any earlier downloader stored for this message id.
            VideoDownloader downloader = new VideoDownloader(this);
            videoDownloaderHashMap.put(downloadMessage.getId(), downloader);
            useOutsideApp = downloader.downloadVideoNew(downloadMessage);
            downloadMessage.setPlay_status(2);
            downloadMessage.setProgress(0);
            // Posts progress 0 so the item redraws in its downloading state right away.
            downloader.getGroupDownloadMessageData().postValue(downloadMessage);
        }
    }

    /**
     * Same flow as the video handler, with two differences: the play status is saved to the
     * database, and only messages from other users toggle between 1 and 2. The user's own files
     * always go straight to a new download.
     */
    private void handleMsgTypeFile(GroupChatMessage downloadMessage) {
        MsgContentBean fileBean = new MsgContentBean(downloadMessage.getMsg(), 8);
        String file_path = fileBean.getFile_path();
        File file = new File(file_path);
        if (file.exists()) {
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, fileBean.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
        } else {
            Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());

            if (!downloadMessage.getOwner().equals(account)) {
                int play_status = downloadMessage.getPlay_status();
                if (play_status != 1) {
                    if (play_status == 2) {
                        if (fileDownloaderHashMap.get(downloadMessage.getId()) != null) {
                            fileDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                        }
                        downloadMessage.setPlay_status(1);
                        dbManager.updateMessagePlayStatusById(downloadMessage.getId(), 1);
                        adapter.removeFileProgress(downloadMessage.getId());
                        refreshNoScroll();
                        fileDownloader.setIsHandlingMsgTypeFile(false);
                        return;
                    }
                    if (play_status == 5) {
                        Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                        fileDownloader.setIsHandlingMsgTypeFile(false);
                        return;
                    }
                } else {
                    downloadMessage.setPlay_status(2);
                    dbManager.updateMessagePlayStatusById(downloadMessage.getId(), 2);
                }
            }

            FileDownloader downloader = new FileDownloader(this, account);
            fileDownloaderHashMap.put(downloadMessage.getId(), downloader);
            downloader.downloadFileNew(downloadMessage);
            downloadMessage.setPlay_status(2);
            downloadMessage.setProgress(0);
            downloader.getGroupDownloadMessageData().postValue(downloadMessage);
        }
    }

    /**
     * A missing remote file (FileNotFoundException) marks the message expired and ends the
     * download with no retry. Any other error retries.
     */
    private void downloadFileFail(GroupChatMessage downloadMessage, Exception e, long resendTime, AccountManager.OnResponseListener listener) {
        if (e instanceof FileNotFoundException) {
            // Message text must be a JSON object, or Gson throws here.
            JsonObject jsonObject = new JsonParser().parse(downloadMessage.getMsg()).getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateMessageById(downloadMessage.getId(), jsonObject.toString());
            adapter.removeFileProgress(downloadMessage.getId());
            fileDownloaderHashMap.remove(downloadMessage.getId());
            refreshNoScroll();
        } else {
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                downloadMessage.setPlay_status(5);
                showDownloadFileFailToast = false;
            }

            // Time since resendTime, so the retry window counts from the first attempt and not
            // from this failure.
            long elapsedTime = SyncTimeUtil.getTime() - resendTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);

            // retry the download for up to 15 minutes
            if (elapsedTime <= 15 * 60 * 1000) {
                FileDownloader fileDownloader = new FileDownloader(this, account);
                fileDownloader.downloadFile(downloadMessage, listener, (long nFinished, final int progress) -> adapter.setFileProgress(downloadMessage.getId(), progress));
            } else {
                fileDownloaderHashMap.remove(downloadMessage.getId());
            }
        }
        videoDownloader.setIsHandlingMsgTypeVideo(false);
    }

    /**
     * Bot and broadcast rooms skip this, so every search view field stays null there. The search
     * methods below must not run in those rooms.
     */
    private void initSearchFunction() {
        if (!isBotChatRoom && !isBroadcastRoom) {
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

            EditText textView = searchView.findViewById(R.id.search_src_text);
            textView.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
            textView.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Focusing the query box switches to the result list and hides the result navigation
            // and the calendar. Losing focus hides the list.
            textView.setOnFocusChangeListener((v, hasFocus) -> {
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
                } else
                    searchResultFrame.setVisibility(View.GONE);
            });

            ImageView imageView = searchView.findViewById(R.id.search_button);
            imageView.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
            ImageView imageView2 = searchView.findViewById(R.id.search_close_btn);
            imageView2.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
            searchResult.setLayoutManager(new LinearLayoutManager(this));
            searchResult.setAdapter(searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    doQueryTextChange(query);
                    // Returning false keeps SearchView's default handling of the submit.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    doQueryTextChange(newText);
                    return false;
                }
            });
            // Restores the normal chat view. The cancel button below repeats the same steps.
            searchView.setOnCloseListener(() -> {
                searchView.setQueryHint(getString(R.string.btn_search));
                searchView.setQuery("", false);
                searchView.clearFocus();
                showMenu(MenuState.Normal);
                chatFrame.setVisibility(View.VISIBLE);
                frameSearchFunction.setVisibility(View.GONE);
                setQuickChatUI(false);
                // Returning false lets SearchView also clear and collapse itself.
                return false;
            });
            findViewById(R.id.search_cancel).setOnClickListener(v -> {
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

    /**
     * Loads the messages used for calendar marks. With none, the range is collapsed to today.
     * Otherwise it spans the first to the last message, which requires the list in ascending date
     * order.
     */
    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getGroupMessageByGroupIdForCalendar(groupInfo.getId());
        if (searchMessagesForCalendar.size() == 0) {
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, com.haibin.calendarview.Calendar> map = new HashMap<>();
            for (GroupChatMessage item : searchMessagesForCalendar) {
                // getDate() must be "year-month-day" with three integer parts, or parsing throws.
                String[] value = item.getDate().split("-");
                com.haibin.calendarview.Calendar calendar = getSchemeCalendar(Integer.parseInt(value[0]), Integer.parseInt(value[1]), Integer.parseInt(value[2]), 0xFF40DB25, String.valueOf(item.getId()));
                // Keyed by calendar day, so several messages on one day leave only the last one's
                // id as that day's scheme.
                map.put(calendar.toString(), calendar);
            }
            String[] dateFirst = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] dateLast = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");
            mCalendarView.setRange(Integer.parseInt(dateFirst[0]), Integer.parseInt(dateFirst[1]), Integer.parseInt(dateFirst[2]), Integer.parseInt(dateLast[0]), Integer.parseInt(dateLast[1]), Integer.parseInt(dateLast[2]));
            mCalendarView.setSchemeDate(map);
            // The interceptor is detached while the calendar moves to the last message day and
            // clears its selection. It is then reattached so user taps go through
            // onCalendarIntercept again.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(dateLast[0]), Integer.parseInt(dateLast[1]), Integer.parseInt(dateLast[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(dateLast[0]);
            // The calendar month is 1-based and getMonthForInt takes a 0-based index: month 5
            // becomes index 4.
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(dateLast[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }
    }

    private com.haibin.calendarview.Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * An empty query hides the list but leaves the previous results in the adapter. A non-empty
     * query hits the database on every keystroke.
     */
    private void doQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = newText;
            searchMessages = dbManager.getSearchMessageByGroupId(newText, groupInfo.getId());
            searchAdapter.setDataAndRefresh(newText, searchMessages);
        }
    }

    private void highlightSearchResultMessage(int position) {
        mCurrentSearchPosition = position;
        // Shown 1-based: position 0 displays "1".
        searchNumber.setText(String.valueOf(mCurrentSearchPosition + 1));
        searchTotal.setText("/" + searchAdapter.getItemCount());
        scrollToMsgId = searchAdapter.getItemId(mCurrentSearchPosition);

        // Up is dimmed on the last index and down on index 0.
        if (mCurrentSearchPosition == searchAdapter.getItemCount() - 1)
            btnSearchUp.setAlpha(0.3f);
        else
            btnSearchUp.setAlpha(1f);

        if (mCurrentSearchPosition == 0)
            btnSearchDown.setAlpha(0.3f);
        else
            btnSearchDown.setAlpha(1f);

        scrollToSearchMessage(scrollToMsgId);
    }

    private void showSearchLayout() {
        // Clears any target left from an earlier search.
        scrollToMsgId = -1;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(com.haibin.calendarview.Calendar calendar) {
        // Returning true blocks selection, so only days carrying a message id can be picked.
        if (!calendar.hasScheme())
            return true;
        return false;
    }

    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        // Only user clicks scroll. The scheme holds the message id set in getSchemeCalendar.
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
     * Opens the post at once when it is already in the loaded list. Otherwise it fetches the post
     * behind a progress dialog.
     */
    private void handleMsgTypeNewPost(GroupChatMessage msg) {
        long noteId = new MsgContentBean(msg.getMsg(), msg.getMsgType()).getNoteId();
        if (mPostData != null) {
            for (PostBean postBean : mPostData) {
                if (postBean.getNoteId() == noteId) {
                    // The bean and the whole list are cached per account before the detail screen
                    // opens.
                    GlobalData.getInstance(account).putPostBean(postBean);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId, false);
                    return;
                }
            }
        }

        showProgressDialog();
        getNewPostDataAndGotoPostDetailActivity(noteId);
    }

    private void handleMsgTypeGroupCall(GroupChatMessage msg) {
        // Missing camera or microphone permission only triggers the request (code 0). The user has
        // to tap again after granting it.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // Set because the system permission dialog takes the user out of the screen.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            MsgContentBean contentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
            // Only messages with conferenceCall == 1 offer to join.
            if (contentBean.getConferenceCall() == 1) {
                showGroupCallConfirmDialog();
            }
        }
    }

    private void showGroupCallConfirmDialog() {
        String message;
        String title = getString(R.string.join_conference_call, "");
        // Groups above 16 members get a different hint instead of the room title.
        if (groupInfo.getMemberCount() > 16)
            message = getString(R.string.item_group_talk_hint);
        else
            message = getString(R.string.join_conference_call_of, groupChatRoomTitle);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, whichButton) -> {
            Log.d(TAG, "Try to join conference call.");
            goGroupCallActivity();
        });
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null);
        dialogBuilder.show();
    }

    @Override
    public void onMediaDoubleClick(Object data) {
        // Runs before the in-progress check, so it happens even when the detail screen doesn't
        // open.
        linkQueue(null, 2);
        GroupChatMessage chatMsg = (GroupChatMessage) data;
        if (isMessageInProgress(chatMsg))
            return;

        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("KEY_MESSAGE", chatMsg);
        // Request code 27 identifies this result when it comes back.
        goActivityForResult(intent, 27);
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
     * Stores the quoted item first, so the quote menu has its data. Type-specific quote handling
     * runs only for group chat messages.
     */
    public void onQuoteClick(Object data){
        quoteEditMessage = data;
        showMenu(MenuState.QuoteMenu);

        if(data instanceof GroupChatMessage){
            GroupChatMessage chatMessage = (GroupChatMessage) data;
            handleQuoteByMsgType(chatMessage.getMsgType(), chatMessage);
        }
    }

    private String handleQuoteByMsgType(int msgtype, GroupChatMessage quoteChatMsg) {
        String content = "";
        textQuoteTitle.setText(getMessageOwnerDisplayName(quoteChatMsg));
        // Clears the image and icon left by a previously quoted message before this message's type
        // sets its own.
        imagePhotoQuote.setVisibility(View.GONE);
        textQuoteContent.setText(content);
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        // Starts empty, so if the parse below throws, only the properties the switch adds end up
        // in the quoted message.
        JsonObject object = new JsonObject();
        try {
            object = jsonParser.parse(quoteChatMsg.getMsg()).getAsJsonObject();
            if (object.has("msg")) {
                content = object.get("msg").getAsString();
            }
            if (object.has("parse_mode") && object.get("parse_mode").getAsString().equals("HTML")) {
                // The two-argument fromHtml exists only on API 24 and up. toString() drops the
                // markup and keeps the plain text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    content = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT).toString();
                } else {
                    content = Html.fromHtml(content).toString();
                }
            }
        } catch (Exception e) {
            // Falls back to the raw stored text when the body is not a JSON object.
            content = quoteChatMsg.getMsg();
        }
        switch (msgtype) {
            case 7:
                textQuoteContent.setText(getString(R.string.btn_gif));
                object.addProperty("msg", getString(R.string.btn_gif));
                JsonObject quoteMsgObject = jsonParser.parse(quoteChatMsg.getOriMsg()).getAsJsonObject();
                if (quoteMsgObject.has("gif_key") && quoteMsgObject.has("gif_url")) {
                    String gif_url = quoteMsgObject.get("gif_url").getAsString();
                    imagePhotoQuote.setVisibility(View.VISIBLE);
                    GlideApp.with(this)
                            .asBitmap()
                            .load(gif_url)
                            .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                            .into(imagePhotoQuote);
                }
                break;
            case 3:
                try {
                    JsonReader voiceMsgReader = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    // Lenient mode lets the stored body parse even when it is not strict JSON.
                    voiceMsgReader.setLenient(true);
                    JsonObject voiceObject = new JsonParser().parse(voiceMsgReader).getAsJsonObject();
                    long duration = voiceObject.get("voice_duration").getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));
                    object.addProperty("msg", getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                } catch (Exception e) {
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    object.addProperty("msg", getString(R.string.remind_msg_voice));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            case 2:
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                object.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader readerPhoto = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    readerPhoto.setLenient(true);
                    JsonObject jsonObjectPhoto = new JsonParser().parse(readerPhoto).getAsJsonObject();
                    File imgFile = new File(jsonObjectPhoto.get("thumb_path").getAsString());
                    if (imgFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // Cache key is the Base64 of the thumbnail's absolute path bytes. The same
                        // key scheme is used for video thumbnails below.
                        String parseKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imgFile.getAbsolutePath()).getBytes());
                        Bitmap img = ImageCache.getInstance().getBitmapFromCache(parseKey);

                        GlideApp.with(this)
                                .asBitmap()
                                .load(img)
                                .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        // A missing thumbnail file shows the expired placeholder instead.
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                }
                break;
            case 8:
                try {
                    JsonReader readerFile = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    readerFile.setLenient(true);
                    JsonObject jsonObjectFile = new JsonParser().parse(readerFile).getAsJsonObject();
                    textQuoteContent.setText(jsonObjectFile.get("file_name").getAsString());
                    object.addProperty("msg", jsonObjectFile.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception fileexception) {
                    // When the file body cannot be read, the preview shows "expired" and "msg" is
                    // not overwritten.
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;

            case 6:
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                object.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader readerVideo = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    readerVideo.setLenient(true);
                    JsonObject jsonObjectVideo = new JsonParser().parse(readerVideo).getAsJsonObject();
                    File imgFile = new File(jsonObjectVideo.get("thumb_path").getAsString());
                    if (imgFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String parseKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imgFile.getAbsolutePath()).getBytes());
                        Bitmap img = ImageCache.getInstance().getBitmapFromCache(parseKey);

                        GlideApp.with(this)
                                .asBitmap()
                                .load(img)
                                .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                }
                break;
            case 33:
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                object.addProperty("msg", getString(R.string.quote_type_sticker));
                MsgContentBean msgContentBean = new MsgContentBean(quoteChatMsg.getMsg(), quoteChatMsg.getMsgType(), 0);
                if (msgContentBean.IsValid()) {
                    // The sticker shows only when the body is valid and its file exists on disk.
                    // Otherwise the image stays hidden from the reset above.
                    File sticker = new File(GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId()));
                    if (sticker.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(this, imagePhotoQuote, sticker.getAbsolutePath());
                    }
                }
                break;
            case 0:
                textQuoteContent.setText(content);
                break;
            default:
        }
        ((GroupChatMessage) quoteEditMessage).setMsg(object.toString());
        return content;
    }

    @Override
    public void onCheckChange(int total) {
        // Label shows the action and the count, e.g. 3 checked gives "Delete (3)" or "Forward
        // (3)". The button is disabled at 0.
        String text = getString(currentState == BaseChatRoomActivity.MenuState.DeleteMenu ? R.string.btn_delete : R.string.forward) + " (" + total + ")";
        moreButton.setText(text);
        moreButton.setEnabled(total > 0);
        moreButton.setBackgroundResource(total > 0 ? R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    @Override
    public void OnMessageArrive(String topic, String message) {
        // Groups with more than 100 members ignore every WebSocket message, so no typing indicator
        // is shown there.
        if (groupInfo.getMemberCount() > 100) return;
        if (topic.equals(WebSocketManager.TOPIC_USER_TYPING)) {
            long target =0;
            String type = "";
            long from = 0;
            try {
                JSONObject obj = new JSONObject(message);
                if (!obj.isNull("target")) {
                    target = obj.getLong("target");
                }

                if (!obj.isNull("type")) {
                    type = obj.getString("type");
                }
                if (!obj.isNull("from")) {
                    from = obj.getLong("from");
                }
            } catch (Exception e) {
                Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
            }
            // Missing fields or a parse error leave from/target at 0 and type empty, which this
            // check rejects. Our own typing and other rooms' typing are ignored too.
            if (from != 0 &&
                    from != PreferenceUtil.getInstance().getAccountId(account) &&
                    target != 0 &&
                    target == groupInfo.getId() &&
                    type.equals(WebSocketManager.CHATROOM_TYPE1)
            ) {
                // -1 means the time of our own last message has not been loaded yet. It is loaded
                // once, and becomes 0 when we have never posted in this group.
                if(lastSendTime == -1){
                    GroupChatMessage groupChatMessage = (GroupChatMessage) dbManager.getLastSelfMessage(groupInfo);
                    if(groupChatMessage == null){
                        lastSendTime = 0;
                    } else {
                        lastSendTime = groupChatMessage.getServerTime();
                    }
                }
                Contact contact = GlobalData.getInstance(account).getContact(from);
                // For a known contact, typing is ignored until that contact has read up to our
                // last message. Unknown senders skip this check.
                if(contact != null){
                    long lastReadTime = dbManager.getGroupReadServerTime(groupInfo.getId(),contact.getAccountName());
                    if(lastSendTime == -1 || lastReadTime < lastSendTime){
                        return;
                    }
                }
                boolean update = false;
                TypingMessageBean mtemp = new TypingMessageBean();
                mtemp.target = target;
                mtemp.from = from;
                mtemp.receive_time = System.currentTimeMillis();
                try {
                    // One entry per sender: a repeat from the same sender replaces its entry and
                    // resets its 5000 ms window. Entries from other senders older than 5000 ms are
                    // dropped on this pass.
                    ListIterator<TypingMessageBean> itr = mTypingMessageList.listIterator();
                    while (itr.hasNext()) {
                        TypingMessageBean oldTemp = itr.next();
                        if (oldTemp.from == from) {
                            itr.set(mtemp);
                            update = true;
                        } else {
                            if (oldTemp.receive_time + 5000 < System.currentTimeMillis()) {
                                itr.remove();
                            }
                        }
                    }
                    if (!update) {
                        mTypingMessageList.add(mtemp);
                    }
                    myUiHandler.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Database reads run on the calling thread; all view changes are posted to the UI thread. The
     * speaker filter applies only when speakerAccount is non-empty.
     */
    private static void handleRefreshChatList(final AnonymousRoomActivity activity, ArrayList<GroupChatMessage> list) {
        if (activity.groupInfo == null) return;
        if (activity.filterBySpeaker && activity.speakerAccount.isEmpty() == false) {
            activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), list, activity.speakerAccount);
        } else {
            activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), list);
        }
        activity.targetMessageList = list;
        final GroupChatMessage speakerLastMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);
        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(speakerLastMessage);
            activity.updateDisplayCount(list.size(), false, true);
            GroupChatMessageAdapter adapterTemp = (GroupChatMessageAdapter) activity.messageList.getAdapter();
            adapterTemp.setChatMessage(list, activity.getIsNoReadEnable(), -1, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            activity.messageList.setSelection(activity.messageList.getAdapter().getCount() - 1);
            // A newest message from someone else clears every typing entry, and the handler
            // redraws the indicator.
            if (list.size() > 0 && !list.get(list.size() - 1).getOwner().equals(activity.account)) {
                activity.mTypingMessageList.clear();
                activity.myUiHandler.start();
            }
        });
    }

    private static void handleRefreshChatListToUnread(final AnonymousRoomActivity activity, ArrayList<GroupChatMessage> list) {
        if (activity.groupInfo == null) return;
        int unreadCount = activity.dbManager.getGroupMessagesUnReadCount(activity.groupInfo.getId());
        int firstUnread = -1;
        // With more than 20 unread, only 20 messages starting at the first unread are loaded. The
        // list then no longer ends at the newest message, so the bottom button is shown.
        if (unreadCount > 20) {
            if (activity.filterBySpeaker && activity.speakerAccount.isEmpty() == false) {
                firstUnread = activity.dbManager.getGroupMessagesFromUnReadByAccount(activity.groupInfo.getId(), 20, list, activity.speakerAccount);
            } else {
                firstUnread = activity.dbManager.getGroupMessagesFromUnRead(activity.groupInfo.getId(), 20, list);
            }
            activity.isLoadDataNotFromNewest = true;
        } else {
            if (activity.filterBySpeaker && activity.speakerAccount.isEmpty() == false) {
                firstUnread = activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), list, activity.speakerAccount);
            } else {
                firstUnread = activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), list);
            }
        }
        activity.targetMessageList = list;
        final GroupChatMessage speakerLastMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);
        // Copied into a final local because firstUnread is reassigned above, and the lambda needs
        // an effectively final value.
        final int first = firstUnread;
        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(speakerLastMessage);
            activity.updateDisplayCount(list.size(), false, true);
            GroupChatMessageAdapter adapterTemp = (GroupChatMessageAdapter) activity.messageList.getAdapter();
            adapterTemp.setChatMessage(list, activity.getIsNoReadEnable(), first, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            // -1 means there is no unread position, so the view jumps to the last loaded message.
            if (first == -1) {
                activity.messageList.setSelection(list.size() - 1);
            } else {
                activity.messageList.setSelection(first);
            }
            activity.fCreate = false;
            // Fewer than 20 rows cannot fill the screen, so older messages are appended.
            if (list.size() < 20) {
                activity.extendMessageList(true, true);
            }
            if (activity.isLoadDataNotFromNewest) {
                activity.showBottomBtnVisibility();
            }
        });
    }

    private static void handleRefreshChatListWithoutScrollToBottom(final AnonymousRoomActivity activity, ArrayList<GroupChatMessage> list) {
        if (activity.groupInfo == null) return;
        activity.refreshTargetMessageList();
        // The passed list is discarded. Only the single newest message is fetched, for the
        // read-count publish.
        list = new ArrayList<>();
        activity.dbManager.getGroupMessages(activity.groupInfo.getId(), 1, list);
        activity.onPublishReadCountMessage(true, list, 0);
        activity.runOnUiThread(() -> {
            if (activity.unreadCount > 0) {
                activity.textNewMessageCount.setVisibility(View.VISIBLE);
                activity.textNewMessageCount.setText(String.valueOf(activity.unreadCount));
            } else {
                activity.textNewMessageCount.setVisibility(View.GONE);
            }
        });
    }

    private boolean getIsNoReadEnable() {
        // Read receipts are off if either the account setting equals 1 or this group has them
        // disabled.
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || groupInfo.noRead();
    }

    private void goInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        intent.putExtra("PARAM_IS_INVITE", true);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo);
        // Invite starts with no preselected contacts.
        intent.putExtra("PARAM_CONTACT_LIST", new ArrayList<String>());
        goActivity(intent);
    }

    @Override
    void selectLastItem() {
        // Scrolls only when the user is already at the last message, after a 300 ms delay.
        if (fAtLastMessage) {
            uiHandler.sendEmptyMessageDelayed(3, 300);
        }
    }

    @Override
    void updateInputText() {
        if (groupInfo != null) {
            // An existing draft's JSON is kept, and only "type" and "text" are overwritten. Any
            // other stored keys survive.
            if (!groupInfo.getInputText().isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(groupInfo.getInputText()).getAsJsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), object.toString());
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), object.toString());
            }
        }
    }

    @Override
    void sendMessage(float fontSize) {
        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        // -1 means no font size was chosen. Only a chosen size logs the font-size event and its
        // mission entry.
        if (fontSize > -1) {
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }

        // The 5000-character limit is checked after the send events are logged, so a rejected send
        // still records them.
        if (editMessage.getText().toString().length() > 5000) {
            showTextLimitToast();
            return;
        }
        if (fontSize != -1)
            Tools.setMarketingMissionLog(9, account);
        Tools.setMarketingMissionLog(37, account);
        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), null, fontSize, null);
        editMessage.setText("");
        hasUnsended = false;
    }

    @Override
    void sendGifMessage(Media media) {
        Log.writeEventLogToFireBase(Log.K_group_send_gif_msg, null, this);
        Tools.setMarketingMissionLog(22, account);

        // Recent GIF ids are stored newest first, each followed by a comma. For example, with
        // "a,b," sending b gives "b,a,", and sending c gives "c,a,b,".
        String gif_id_list = PreferenceUtil.getInstance().getGifIdList();
        if (gif_id_list.isEmpty()) {
            PreferenceUtil.getInstance().setGifIdList(media.getId() + ",");
        } else if (gif_id_list.contains(media.getId())) {
            gif_id_list = gif_id_list.replaceAll(media.getId() + ",", "");
            PreferenceUtil.getInstance().setGifIdList(media.getId() + "," + gif_id_list);
        } else {
            PreferenceUtil.getInstance().setGifIdList(media.getId() + "," + gif_id_list);
        }

        sendGroupMessagePresenter.sendGifMessage(groupInfo, media);
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float fontSize) {
        // Without a message to quote this returns silently, and the input text is kept.
        if(quoteEditMessage == null) return;
        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        if (fontSize > -1) {
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }
        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), (GroupChatMessage) quoteEditMessage, fontSize, null);
        editMessage.setText("");
        // Sending a quote closes the quote bar by returning the menu to its normal state.
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    @Override
    void sendEditMessage(float sendDelay) {
        // Only group messages can be edited. The database content and edit flag are written before
        // the edit is sent, and the new JSON is built from the original message.
        if (quoteEditMessage instanceof GroupChatMessage) {
            Log.writeEventLogToFireBase(Log.k_group_send_edit_msg, null, this);
            Tools.setMarketingMissionLog(11, account);
            GroupChatMessage msg = (GroupChatMessage) quoteEditMessage;
            String edit = editMessage.getText().toString();
            String newOriMsg = getEditJson((GroupChatMessage) quoteEditMessage, edit);

            dbManager.updateGroupMessageById(msg.getId(), newOriMsg);
            dbManager.updateGroupMessageEditById(true, msg.getId());
            msg.setMsg(newOriMsg);
            sendGroupMessagePresenter.sendEditMessage(groupInfo, msg);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended = false;
        }
    }

    @Override
    void sendSticker(StickerBean stickerBean) {
        Bundle b = new Bundle();
        b.putString("sticker_prd_id", "" + (stickerBean.getProductId()));
        b.putString("sticker_id", stickerBean.getStickerId());
        b.putString("sticker_name", stickerBean.getName());
        Log.writeEventLogToFireBase(Log.K_group_send_sticker_msg, b, this);
        Tools.setMarketingMissionLog(23, account);
        quoteEditMessage = null;
        sendGroupMessagePresenter.sendStickerMessage(groupInfo, stickerBean, (GroupChatMessage) quoteEditMessage);
        hasUnsended = false;
        if (quoteEditMessage != null) {
            quoteEditMessage = null;
            showMenu(MenuState.Normal);
        }
    }

    @Override
    void sendScheduleMessage(long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        showProgressDialog();
        sendGroupMessagePresenter.sendScheduleMessage(groupInfo, editMessage.getText().toString(), scheduleTime);
        hasUnsended = false;
    }

    @Override
    protected void switchBurn(boolean buttonState) {
        if (groupInfo == null) return;

        // Turning on applies the room's read-to-delete time only when the room's burn switch is
        // on. Turning off with no read-to-delete setting (0) opens the burn settings instead.
        if (buttonState) {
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
    protected void functionClick(FunctionType type) {
        switch (type) {
            case Camera:
                showCameraFunction();
                break;
            case ShareContact:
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
                if (checkPermissionAndServiceOfLocation()) {
                    goShareLocation();
                }
                break;
            default:
                break;
        }
    }

    private void goSafebox() {
        // The current group is stored in DataManager as well as passed by id.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(mActivity, SafeboxActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // At-search mode starts when the text is just "@" or ends in " @". It ends on empty text,
        // a trailing space or "@@". Any other text keeps the current mode, so typing "bo" after "
        // @" stays in the mode.
        if (s.toString().equals("@") || s.toString().endsWith(" @")) {
            isInAtSearchMode = true;
        } else if (s.toString().equals("")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith(" ")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith("@@")) {
            isInAtSearchMode = false;
        }

        // Each keystroke disposes the pending sticker-suggestion query, so an older, slower result
        // cannot replace the menu for newer text.
        if (stickerSuggestionDisposable != null && !stickerSuggestionDisposable.isDisposed()) {
            stickerSuggestionDisposable.dispose();
            stickerSuggestionDisposable = null;
        }

        if (isInAtSearchMode) {
            // In quote or edit mode the menu state is kept, and only the mention list frame is
            // shown over it.
            if (currentState != MenuState.QuoteMenu && currentState != MenuState.EditMenu) {
                showMenu(MenuState.AtMenu);
            } else {
                atFunctionFrame.setVisibility(View.VISIBLE);
            }
            // The filter uses the text after the last "@": "hi @al" filters by "al", and a bare
            // trailing "@" filters by "", which lists everyone.
            int lastIndex = s.toString().lastIndexOf("@");
            String atStr = s.toString().substring(lastIndex + 1);
            if (atListAdapter != null) {
                atListAdapter.getFilter().filter(atStr);
            }
        } else {
            // While quoting or editing, neither the mention frame nor the sticker suggestions are
            // touched.
            if (currentState == MenuState.EditMenu) {
                return;
            } else if (currentState == MenuState.QuoteMenu) {
                return;
            }

            atFunctionFrame.setVisibility(View.GONE);
            // Suggestions are queried off the main thread, and only for non-empty text with the
            // preference turned on.
            if (s.length() > 0 && PreferenceUtil.getInstance().getStickerSuggestion()) {
                stickerSuggestionDisposable = getSuggestionSticker(s.toString())
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> {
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
    }

    public void showGroupMemberList() {
        // Until the background prepareAtFunction has built the member adapter, toggling the member
        // list does nothing.
        if (groupMemberAdapter == null) {
            return;
        }
        if (groupMemberFolderLayout.getVisibility() == View.VISIBLE) {
            groupMemberFolderLayout.setVisibility(View.GONE);
        } else {
            groupMemberFolderLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void prepareAtFunction() {
        ArrayList<Contact> contactList = new ArrayList<>();
        ArrayList<Contact> memberList = new ArrayList<>();
        ArrayList<String> userNameList = new ArrayList<>();
        ArrayList<String> missingContactList = new ArrayList<>();

        // The at-all entry is always first in the mention list and is never part of the member
        // list.
        contactList.add(Tools.getAtAllCotact());

        try {
            JsonParser parser = new JsonParser();
            JsonArray memberJsonArray = parser.parse(groupInfo.getMemberList()).getAsJsonArray();
            for (int i = 0; i < memberJsonArray.size(); i++) {
                JsonObject memberJsonObject = memberJsonArray.get(i).getAsJsonObject();
                String userName = Tools.getUerNameFromMemberList(memberJsonObject);
                // The own account and repeated names are skipped. If the member JSON fails part
                // way, the names read before the failure are kept.
                if (!userName.equals(account) && !userNameList.contains(userName)) {
                    userNameList.add(userName);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        for (String userName : userNameList) {
            Contact contact = GlobalData.getInstance(account).getContact(userName);
            if (contact == null) {
                // Members with no known contact are stored with the user name as the display name,
                // then queued for a profile fetch.
                contact = dbManager.addContact(userName, userName, "", 0L, false,
                        false);
                if (!userName.equals(account)) {
                    missingContactList.add(userName);
                }
            }
            contactList.add(contact);
            memberList.add(contact);
        }
        // Fetch profiles of unknown members in chunks
        if (missingContactList.size() > 0) {
            // Each chunk is copied into its own list before the request, on a single background
            // thread.
            Observable.fromIterable(Tools.choppedList(missingContactList, 999))
                    .observeOn(Schedulers.single())
                    .subscribe(l -> {
                        MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<>(l));
                    });
        }
        atListAdapter = new AtListAdapter(this, contactList, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, Contact contact, int position) {
                isInAtSearchMode = false;
                if (editMessage.getText() != null) {
                    String message = editMessage.getText().toString();
                    int lastIndex = message.lastIndexOf("@");
                    if (lastIndex > -1) {
                        // The text from the last "@" to the end is replaced: "hi @jo" becomes "hi
                        // @" plus the display name and a space. The trailing space ends at-search
                        // mode in onTextChanged.
                        String outString = message.substring(0, lastIndex);
                        editMessage.setText(outString + "@" + contact.getDisplayName() + " ");
                    } else {
                        editMessage.setText("@" + contact.getDisplayName() + " ");
                    }
                } else {
                    editMessage.setText("@" + contact.getDisplayName() + " ");
                }
                editMessage.setSelection(editMessage.getText().length());
                if (currentState == MenuState.AtMenu) {
                    showMenu(MenuState.Normal);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDataSetChanged(int size) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                        atListRecycleView.getLayoutParams());
                // The list height is capped at 200dp from 4 entries up. Otherwise it is 60dp per
                // entry, so 3 entries give 180dp, and an empty result hides the frame.
                if (size >= 4) {
                    layoutParams.height = Tools.dip2px(200);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (size >= 1) {
                    layoutParams.height = Tools.dip2px(size * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        groupMemberAdapter = new GroupMemberAdapter(account);
        groupMemberAdapter.setData(memberList);
        groupMemberAdapter.setEventListener(contact -> showContactCard(contact));
        // prepareAtFunction runs on a background scheduler, so adapters are attached to the views
        // only on the UI thread.
        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this, 1));
            groupMemberRecycleView.setAdapter(groupMemberAdapter);
        });
    }

    void sendContactInfo(String userName) {
        Log.writeEventLogToFireBase(Log.K_group_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, account);
        sendGroupMessagePresenter.sendContactInfoMessage(groupInfo, userName);
        hasUnsended = false;
    }

    private String getEditJson(GroupChatMessage selectedMenuMessage, String message) {
        return MqttMessageUtil.createEditMessage(selectedMenuMessage.getOriMsg(), message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SyncTimeUtil.getTime();
        instance = this;
        // The theme must be set before setContentView inflates the layout, or the views ignore the
        // dark or light choice.
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_group_chat_room2);
        super.onCreate(savedInstanceState);

        videoDownloader = VideoDownloader.getInstance();
        // Only video messages (type 6) are handled. Status 4 replaces the message data, 2 updates
        // progress, and 1 removes the progress entry.
        Observer videoDownloadObserver = (Observer<GroupChatMessage>) message -> {
            if (message.getMsgType() == 6) {
                if (message.getPlay_status() == 4) {
                    adapter.updateMsgData(message);
                } else if (message.getPlay_status() == 2) {
                    adapter.setVideoProgress(message.getId(), message.getProgress());
                } else if (message.getPlay_status() == 1) {
                    adapter.removeVideoProgress(message.getId());
                }
            }
        };
        // Observing with this activity as lifecycle owner stops updates once the activity is
        // destroyed.
        videoDownloader.getGroupDownloadMessageData().observe(this, videoDownloadObserver);

        fileDownloader = FileDownloader.getInstance();
        // Same status mapping as for video, for file messages (type 8).
        Observer fileDownloadObserver = (Observer<GroupChatMessage>) message -> {
            if (message.getMsgType() == 8) {
                if (message.getPlay_status() == 4) {
                    adapter.updateMsgData(message);
                } else if (message.getPlay_status() == 2) {
                    adapter.setFileProgress(message.getId(), message.getProgress());
                }
                if (message.getPlay_status() == 1) {
                    adapter.removeFileProgress(message.getId());
                }
            }
        };
        fileDownloader.getGroupDownloadMessageData().observe(this, fileDownloadObserver);

        dbManager = SecureCommDBManager.getInstance(account);
        mPostDataModel = new PostDataModel(this, account);
        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without extras there is no room to show, so the activity closes shortly after and the
        // rest of setup is skipped.
        if (getIntent().getExtras() == null) {
            new Handler().postDelayed(() -> finish(), 100);
            return;
        }

        final long groupInfoId = getIntent().getLongExtra("KEY_GROUP_INFO", 0L);
        // The cached current group is reused only when its id matches the requested one. Otherwise
        // it is loaded from the database and cached. A missing id leaves groupInfo null.
        if (groupInfoId > 0) {
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if (groupInfo == null || groupInfo.getId().longValue() != groupInfoId) {
                groupInfo = dbManager.getGroupInfoById(groupInfoId);
                DataManager.getInstance().setCurrentGroup(groupInfo);
            }
        }

        // If the extra is absent this becomes null and replaces the "" default.
        tempHeader = getIntent().getStringExtra("KEY_GROUP_TEMP_HEADER");

        final GroupChatMessage searchingGroupChatMessage =
                (GroupChatMessage) getIntent().getParcelableExtra("KEY_GROUP_CHAT_MESSAGE");

        // Opened from message search, the room comes from the message's group id and the view
        // scrolls to that message.
        if (groupInfo == null && searchingGroupChatMessage != null) {
            // search chatroom message called...
            groupInfo = dbManager.getGroupInfoById(searchingGroupChatMessage.getGroupId());
            scrollToMsgId = searchingGroupChatMessage.getId();
        } else if (groupInfo == null) {
            new Handler().postDelayed(() -> finish(), 100);
            return;
        } else {
            // A found group is always reloaded from the database so the latest stored settings are
            // used.
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }

        // Either database lookup can give null, for example a group id with no stored row. The
        // activity then closes.
        if (groupInfo == null) {
            new Handler().postDelayed(() -> finish(), 100);
            return;
        }

        final String action = getIntent().getAction();
        if (action != null) {
            switch (action) {
                case "ACTION_SEARCH_CHATROOM":
                    isNeedShowSearchLayout = true;
                    break;
            }
        }

        // Opening the room clears its new-invite mark.
        if (groupInfo.getNewInvite() == 1) {
            dbManager.updateGroupNewInvite(groupInfo.getId(), false);
        }

        // An explicit message id overrides the one taken from a search message. The scroll type
        // defaults to 1.
        if (getIntent().hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = getIntent().getLongExtra("KEY_MSG_ID", -1);
            scrollType = getIntent().getIntExtra("KEY_SCROLL_TYPE", 1);
        }
        // Without this extra, the application's last activity is left unchanged.
        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            boolean checkAppLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication application = ((SecureCommApplication) getApplication());
            if (checkAppLock) {
                application.setLastActivity(this);
            } else {
                application.setLastActivity(null);
            }
        }

        // The thread is started before UiHandler gets it, since a HandlerThread has no looper
        // until it runs.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        uiHandler = new UiHandler(this, mHandlerThread);
        updateProgressBarHandler = new UpdateProgressBarHandler();
        // The over-time message update runs on the global queue, off the main thread.
        Tools.globalQueue.postRunnable(() -> MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId()));
        countDownHandler = new CountDownHandler(messageList);
        mHandler = new Handler();
        initView();
        initEvent();
        sendMessage = new HashMap<>();
        ((SecureCommApplication) getApplicationContext()).removeToast("chatroom#" + groupInfo.getId());
        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The mention list is built about 50ms later on a single background thread, not during
        // onCreate.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(l -> prepareAtFunction());
        initialSpeakerMode(groupInfo);
        DownloadService.getInstance(account).setDownloadFileList(new ArrayList<>());
        handleFeatureBarLayout(getFeatures());
        showMenu(MenuState.Normal);

        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        // Quick chat is set up only for rooms that are neither broadcast nor share-old-message
        // rooms.
        if (!isBroadcastRoom && !isShareOldMessageRoom) {
            initQuickChatComponent();
        }
    }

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
        ((ExecutorService) mSafeBoxExecutor).shutdown();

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

    /**
     * Builds the long-press menu for a video message. The first branch covers the user's own video
     * from this device that has status 404 or below 4 and is not being downloaded; it offers only
     * delete, plus resend.
     */
    private void menuMsgTypeVideo(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if ((message.getStatus() == 404 || message.getStatus() < 4) &&
                !DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId()) &&
                isSelfMessage(message)) {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            // 1000 * 60 * 15 = 900000 ms. Resend is offered on status 404, or once the send time
            // is more than 15 minutes behind the synced clock.
            if (message.getStatus() == 404 || ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15))
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Forward needs a send time later than localTime and a message that is not
            // read-to-delete.
            if(message.getTrTime() > localTime && !message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);

            // Reply needs a global id above 1; the pin check in menuMsgTypeDefault uses -1 as its
            // "no global id" value.
            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);

            if(!message.isReadToDeleteMsg()){
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                // These actions need either a local copy of the video or a send time later than
                // localTime.
                if(checkHaveFile(message) || message.getTrTime() > localTime){
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);

                    menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);

                    menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);

                    menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
                }
            }

            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);

            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_open_video_in);

            menu.add(Menu.NONE, v.getId(), 10, R.string.btn_delete);
        }
    }

    /**
     * Same layout as the video menu, but the first branch uses a status threshold of 2. Resend
     * here depends only on the 15-minute age, not on status 404.
     */
    private void menuMsgTypeFile(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if((message.getStatus() == 404 || message.getStatus() < 2) &&
                !DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(message.getId()) &&
                isSelfMessage(message)){
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15)
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            if(message.getTrTime() > localTime && !message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);

            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);

            if(!message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

            if(!message.isReadToDeleteMsg() && (checkHaveFile(message) || message.getTrTime() > localTime)){
                menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);

                menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);

                menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);

                menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
            }
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_delete);
        }
    }

    /**
     * For stickers and the default menu, the first branch applies only below status 1. The
     * localTime argument is not read.
     */
    private void menuMsgTypeSticker(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if((message.getStatus() < 1) && isSelfMessage(message)){
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {
            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if((message.getStatus() < 1) && isSelfMessage(message)){
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);

            if ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {

            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            if (!message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 2, R.string.forward);

            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reply);

            // Pin needs a global id other than -1. When pin is offered, edit takes order 5;
            // otherwise edit takes order 4, so edit always follows pin.
            if (!message.isReadToDeleteMsg() && message.getGlobalId() != -1L) {
                menu.add(Menu.NONE, v.getId(), 4, R.string.btn_pin_to_top);

                if (message.getOwner().equals(account)) {
                    ArrayList<GroupChatMessage> messages = new ArrayList<>();
                    messages.add(message);
                    // Edit is offered only when the single message passes enableDeleteForEveryone,
                    // was not forwarded, has fromDevice other than 3 and carries no location info.
                    if (enableDeleteForEveryone(messages)) {
                        MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
                        if (msgContent.getForwardFrom().isEmpty() && message.getFromDevice() != 3 && msgContent.getLocationInfo() == null)
                            menu.add(Menu.NONE, v.getId(), 5, R.string.btn_edit);
                    }
                }
            }
            else if (message.getOwner().equals(account)) {
                ArrayList<GroupChatMessage> messages = new ArrayList<>();
                messages.add(message);
                if (enableDeleteForEveryone(messages)) {
                    MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
                    if (msgContent.getForwardFrom().isEmpty() && message.getFromDevice() != 3 && msgContent.getLocationInfo() == null)
                        menu.add(Menu.NONE, v.getId(), 4, R.string.btn_edit);
                }
            }

            if(!message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 6, R.string.btn_reminder);

            // Safebox, post and kanban are offered for type 0 only.
            if(!message.isReadToDeleteMsg() && message.getMsgType() == 0) {
                menu.add(Menu.NONE, v.getId(), 7, R.string.safebox_save);

                menu.add(Menu.NONE, v.getId(), 8, R.string.text_add_to_post);

                menu.add(Menu.NONE, v.getId(), 9, R.string.add_to_kanban);
            }

            menu.add(Menu.NONE, v.getId(), 10, R.string.item_read_info);

            menu.add(Menu.NONE, v.getId(), 11, R.string.btn_delete);
        }
    }

    /**
     * True only when the owner is the current account and the sender UUID equals the UUID stored
     * in PreferenceUtil for that account. A message sent by the same account with another UUID
     * does not count as self.
     */
    private boolean isSelfMessage(GroupChatMessage message) {
        return message.getOwner().equals(account) && message.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    /**
     * Types 2, 8 and 6 read the image, file and video path. The result is true only for a
     * non-empty path to an existing file; any other type gives false.
     */
    private boolean checkHaveFile(GroupChatMessage message) {
        MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        if (message.getMsgType() == 2) {
            if (msgContent.getImage_path() != null && !msgContent.getImage_path().isEmpty()) {
                File file = new File(msgContent.getImage_path());
                return file.exists();
            }
        } else if (message.getMsgType() == 8) {
            if (msgContent.getFile_path() != null && !msgContent.getFile_path().isEmpty()) {
                File file = new File(msgContent.getFile_path());
                return file.exists();
            }

        } else if (message.getMsgType() == 6) {
            if (msgContent.getVideo_path() != null && !msgContent.getVideo_path().isEmpty()) {
                File file = new File(msgContent.getVideo_path());
                return file.exists();
            }
        }

        return false;
    }

    private CharSequence getCopyString(String msg) {
        try {
            JsonObject msgContent = jsonParser.parse(msg).getAsJsonObject();
            String text = msgContent.get("msg").getAsString();

            if (!(msgContent.has("parse_mode") && msgContent.get("parse_mode").getAsString().equals("HTML"))) {
                if (msgContent.has("msg"))
                    return msgContent.get("msg").getAsString();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
                else
                    return Html.fromHtml(text).toString();

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return msg;
    }

    /**
     * Menu items are told apart only by title, because every item is added with the same id (the
     * long-pressed view's id). Any new item needs its own title string, and the title must match
     * the one used when the menu was built. The message comes from the tag of menuView, so that
     * tag must hold the GroupChatMessage the menu was opened for.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        GroupChatMessage message = (GroupChatMessage) menuView.getTag();
        if (item.getTitle().equals(getString(R.string.btn_copy))) {
            //copy
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", getCopyString(message.getMsg()));
            if (clipboard!=null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {
            // Enters delete-selection mode with this message already selected, so the count passed
            // to onCheckChange is at least 1.
            adapter.showCheckBox(true);
            adapter.setSelectType(ChatMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(message);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        } else if (item.getTitle().equals(getString(R.string.btn_resent))) {
            // The send time is moved to now, both in memory and in the database, before
            // RedoHandler resends. A later resend check then measures its 15 minutes from this
            // point.
            long timestamp = SyncTimeUtil.getTime();
            message.setTrTime(timestamp);
            dbManager.updateGroupMessageTrTimeById(message.getId(), timestamp);
            SecureCommApplication application = (SecureCommApplication) getApplication();
            RedoHandler.getInstance(account).resentUnsentMessages(false);

            ArrayList<GroupChatMessage> array = new ArrayList<>();
            // Reloads the shown window, using the speaker filter only when filterBySpeaker is set
            // and speakerAccount is non-empty.
            if (filterBySpeaker && !speakerAccount.isEmpty())
                dbManager.getGroupMessagesByAccount(groupInfo.getId(), getDisplayCount(), array, speakerAccount);
            else
                dbManager.getGroupMessages(groupInfo.getId(), getDisplayCount(), array);

            updateDisplayCount(array.size(), false, true);
            // The group's last message is taken from the last element of the reloaded list. An
            // empty list resets it to -1, -1.
            if (array.size() > 0)
                dbManager.updateGroupLastMessageIfNewer(groupInfo.getId(), array.get(array.size() - 1).getId(), array.get(array.size() - 1).getServerTime(), array.get(array.size() - 1).getTrTime());
            else
                dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);

            refreshNoScroll();
        } else if (item.getTitle().equals(getString(R.string.forward))) {
            onForwardClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_reply))) {
            onQuoteClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_edit))) {
            onEditClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_pin_to_top))) {
            onPinClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_reminder))) {
            showReminderBottomSheet(message, "chatroom#" + groupInfo.getId());
        } else if (item.getTitle().equals(getString(R.string.safebox_save))) {
            onSafeBoxClick(message);
        } else if (item.getTitle().equals(getString(R.string.add_to_mobile))) {
            onSafeToMobile(message);
        } else if (item.getTitle().equals(getString(R.string.item_read_info))) {
            onMediaDoubleClick(message);
        } else if (item.getTitle().equals(getString(R.string.text_add_to_post))) {
            onAddToPostClick(message);
        } else if (item.getTitle().equals(getString(R.string.add_to_kanban))) {
            onAddToKanbanClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_open_video_in))) {
            VideoDownloader.playVideoMsgSelectApp(message, this);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Hides the quick-chat bar and enters forward-selection mode with this message preselected.
     */
    public void onForwardClick(Object o) {
        quickChatLayout.setVisibility(View.GONE);
        GroupChatMessage message = (GroupChatMessage) o;
        adapter.showCheckBox(true);
        adapter.setSelectType(ChatMessageAdapter.SelectType.Forward);
        onForwardCheckBox();
        adapter.addSelectMessage(message);
        onCheckChange(adapter.getSelectedMessage().size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Type 0 goes straight to the kanban card. Types 2, 6 and 8 use the local file if it exists
     * and download it first otherwise. Any other type does nothing.
     */
    private void onAddToKanbanClick(GroupChatMessage message) {
        int msgType = message.getMsgType();
        switch (msgType) {
            case 0:
                goKanBanAndCreateCard(message);
                break;
            case 2:
            case 6:
            case 8: {
                if (checkHaveFile(message)) {
                    goKanBanAndCreateCard(message);
                } else {
                    downloadAndAddToKanban(message);
                }
            }
        }
    }

    private void onAddToPostClick(GroupChatMessage message) {
        int msgType = message.getMsgType();
        switch (msgType) {
            case 0: {
                addToPost(message);
                break;
            }

            // Same split as onAddToKanbanClick: text is added directly, while media is downloaded
            // first when no local copy exists.
            case 8: // file, video, image
            case 6:
            case 2: {
                if (checkHaveFile(message)) {
                    addToPost(message);
                } else {
                    downloadAndAddToPost(message);
                }
                break;
            }
        }
    }

    private void addToPost(GroupChatMessage message) {
        Intent newActivity = new Intent(AnonymousRoomActivity.this, CreatePostActivity.class);
        newActivity.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        newActivity.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        newActivity.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        newActivity.putExtra("EXTRA_POST_MESSAGE_ISGROUP", true);
        newActivity.putExtra("EXTRA_POST_MESSAGE", message);
        // 37 is the request code that comes back with the result from CreatePostActivity.
        goActivityForResult(newActivity, 37);
    }

    /**
     * Shows a progress dialog that cannot be cancelled, downloads the media for the message, then
     * opens the kanban card. On success the message is read again from the database by id, and
     * that fresh copy is used instead of the captured instance.
     */
    private void downloadAndAddToKanban(GroupChatMessage message) {
        showNonCancelableProgress();
        if (message.getMsgType() == 2) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            // A non-empty original_image_url is downloaded through downloadFileFromS3; otherwise
            // image_key is passed as both key arguments to downloadFile.
            if (msgObject.has("original_image_url") && !msgObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // startTime is captured when the listener is created, so it marks the start of
                    // the request. downloadFileFail receives it along with the listener itself.
                    final long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object o) {
                        final boolean b = handleDownloadImage(message, o);
                        runOnUiThread(() -> {
                            // The card is opened only when handleDownloadImage returns true.
                            if (b) {
                                hideProgressDialog();
                                GroupChatMessage storedMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                goKanBanAndCreateCard(storedMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, msgObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    final long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(final Object o) {
                        final boolean b = handleDownloadImage(message, o);
                        runOnUiThread(() -> {
                            if (b) {
                                hideProgressDialog();
                                GroupChatMessage storedMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                goKanBanAndCreateCard(storedMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("image_key").getAsString(), msgObject.get("image_key").getAsString(), null, account);
            }
        } else if (message.getMsgType() == 6) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                final long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object o) {
                    final boolean b = handleDownloadVideo(message, o);
                    runOnUiThread(() -> {
                        if (b) {
                            hideProgressDialog();
                            GroupChatMessage storedMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                            goKanBanAndCreateCard(storedMessage);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("video_key").getAsString(), msgObject.get("video_key").getAsString(), null, account);
        } else if (message.getMsgType() == 8) {
            // Unlike the image and video paths, handleDownloadFile runs on a new thread, and only
            // the dialog and card work are posted back to the UI thread.
            FileDownloader fileDownloader;
            fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(message, new AccountManager.OnResponseListener() {
                final long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object o) {
                    new Thread(() -> {
                        final boolean b = handleDownloadFile(message, o);
                        runOnUiThread(() -> {
                            if (b) {
                                hideProgressDialog();
                                GroupChatMessage storedMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                goKanBanAndCreateCard(storedMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(final Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, null);
        }

    }

    /**
     * Starts the download for an image (type 2), video (type 6) or file (type 8) message, then
     * adds the stored message to a post once its local path has been written back to the database.
     */
    private void downloadAndAddToPost(final GroupChatMessage message) {
        // Non-cancelable, so the user waits for the download result; each success and failure
        // callback below hides it.
        showNonCancelableProgress();
        if (message.getMsgType() == 2) {
            JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            // An image with a non-empty original_image_url is fetched from S3; otherwise image_key
            // is passed as both key arguments of the regular download.
            if (jsonObject.has("original_image_url") && !jsonObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object downloadedPath) {
                        // Runs on the download callback thread; only the UI work below is moved to
                        // the main thread.
                        boolean result = handleDownloadImage(message, downloadedPath);
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (result) {
                                // The message is read again from the database because
                                // handleDownloadImage has just stored image_path in its JSON; the
                                // in-memory message lacks it.
                                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                addToPost(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, jsonObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object downloadedPath) {
                        boolean result = handleDownloadImage(message, downloadedPath);
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (result) {
                                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                addToPost(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), jsonObject.get("image_key").getAsString(), jsonObject.get("image_key").getAsString(), null, account);
            }
        } else if (message.getMsgType() == 6) {
            JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object downloadedPath) {
                    boolean result = handleDownloadVideo(message, downloadedPath);
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        if (result) {
                            GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                            addToPost(chatMessage);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), jsonObject.get("video_key").getAsString(), jsonObject.get("video_key").getAsString(), null, account);
        } else if (message.getMsgType() == 8) {
            FileDownloader imageDownloader = new FileDownloader(this, account);
            imageDownloader.downloadFile(message, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object downloadedPath) {
                    // The file is unzipped and copied off the callback thread before the UI is
                    // touched.
                    new Thread(() -> {
                        boolean result = handleDownloadFile(message, downloadedPath);
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (result) {
                                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                addToPost(chatMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, null);
        }
    }

    /**
     * Extracts the downloaded archive at downloadedPath with the message's zip_password, copies its first
     * entry into the account's private download folder and stores that path as file_path. Returns
     * true only when the database update ran.
     */
    private boolean handleDownloadFile(GroupChatMessage message, Object downloadedPath) {
        boolean result = false;
        try {
            JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            String fileName = jsonObject.get("file_name").getAsString();
            String zipPassword = jsonObject.get("zip_password").getAsString();
            // The archive unpacks next to itself, e.g. ".../abc" into ".../abc_folder".
            ZipUtil.extractAll((String) downloadedPath, downloadedPath + "_folder", zipPassword);
            File file = new File(downloadedPath + "_folder");
            // Only the first entry of the folder listing is taken as the payload; an empty folder
            // throws here and the method returns false.
            File image = new File(file, file.list()[0]);
            File dstImage = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File destResult = new File(dstImage, file.list()[0]);
            try {
                DataGenerator.copyFilePath(image, destResult);
                jsonObject.addProperty("file_path", destResult.getAbsolutePath());
                if (image.exists()) {
                    image.delete();
                }
                // The downloaded archive is only marked for deletion when the process exits.
                new File(downloadedPath.toString()).deleteOnExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            result = true;
        } catch (ZipException e) {
            e.printStackTrace();
            runOnUiThread(() -> showToast(R.string.info_service_error, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same flow as handleDownloadFile, but it starts from getOriMsg, stores video_path and skips
     * extraction when there is no zip_password.
     */
    private boolean handleDownloadVideo(GroupChatMessage message, Object downloadedPath) {
        boolean result = false;
        try {
            JsonObject jsonObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (jsonObject.has("zip_password")) {
                ZipUtil.extractAll((String) downloadedPath, downloadedPath + "_folder", jsonObject.get("zip_password").getAsString());
                File file = new File(downloadedPath + "_folder");
                File image = new File(file, file.list()[0]);
                File dstImage = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File destResult = new File(dstImage, file.list()[0]);
                try {
                    DataGenerator.copyFilePath(image, destResult);
                    jsonObject.addProperty("video_path", destResult.getAbsolutePath());
                    if (image.exists()) {
                        image.delete();
                    }
                    new File(downloadedPath.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a zip_password the downloaded file is used in place.
                jsonObject.addProperty("video_path", downloadedPath.toString());
            }
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Image counterpart of handleDownloadVideo; the result is stored as image_path.
     */
    private boolean handleDownloadImage(GroupChatMessage message, Object downloadedPath) {
        boolean result = false;
        try {
            JsonObject jsonObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (jsonObject.has("zip_password")) {
                ZipUtil.extractAll((String) downloadedPath, downloadedPath + "_folder", jsonObject.get("zip_password").getAsString());
                File file = new File(downloadedPath + "_folder");
                File image = new File(file, file.list()[0]);
                File dstImage = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File destImage = new File(dstImage, file.list()[0]);
                try {
                    DataGenerator.copyFilePath(image, destImage);
                    jsonObject.addProperty("image_path", destImage.getAbsolutePath());
                    if (image.exists()) {
                        image.delete();
                    }
                    new File(downloadedPath.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                jsonObject.addProperty("image_path", downloadedPath.toString());
            }
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Puts the composer into edit mode with the message text prefilled and the cursor at its end.
     */
    private void onEditClick(GroupChatMessage message) {
        quoteEditMessage = message;
        showMenu(MenuState.EditMenu);
        if (quoteEditMessage!= null){
            textQuoteTitle.setText(R.string.edit_message);
            try {
                JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
                if (jsonObject.has("msg")) {
                   textQuoteContent.setText(jsonObject.get("msg").getAsString());
                   editMessage.setText(jsonObject.get("msg").getAsString());
                   editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception e) {
                textQuoteContent.setText(message.getMsg());
                editMessage.setText(message.getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    /**
     * Pins by sending the original JSON plus its global_id as a type 30 message.
     */
    private void onPinClick(GroupChatMessage message) {
        Log.writeEventLogToFireBase(Log.K_group_send_pin_msg, null, AnonymousRoomActivity.this);
        JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
        jsonObject.addProperty("global_id",message.getGlobalId());
        sendTextMessage(jsonObject.toString(), 30);
    }

    /**
     * Copies a message into the safe box: the row is saved first, and its new id is what the safe
     * box bean and the upload work refer to.
     */
    private void onSafeBoxClick(GroupChatMessage message) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);
        long globalId = message.getGlobalId();
        // The safe box copy always has contactId -1, sendStatus 1, isSelf true and an empty quote,
        // whoever sent the original.
        long contactId = -1L;
        long serverTime = message.getServerTime();
        int msgType = message.getMsgType();
        String msgString = message.getMsg();
        long tpTime = System.currentTimeMillis();
        String memberAccount = message.getOwner();
        int sendStatus = 1;
        boolean isSelf = true;
        String quote = "";
        long groupId = message.getGroupId();
        long createTime = 0L;

        // Database and file work run off the main thread.
        new Thread(() -> {
            try {
                long msgId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId, contactId, serverTime, msgType, msgString, groupId, tpTime, memberAccount, sendStatus, isSelf, quote, createTime);

                SafeBoxMessageBean messageEntity = new SafeBoxMessageBean(msgId, globalId, contactId, serverTime, msgType, msgString, groupId, tpTime, memberAccount, sendStatus, isSelf, quote, createTime);

                handleSafeBoxByMsgType(msgType, message, messageEntity);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Hands the saved safe box entry to the type-specific work. The success toast is shown before
     * that work starts, and a failure in any branch is only recorded and logged. Always returns an
     * empty string.
     */
    private String handleSafeBoxByMsgType(int type, GroupChatMessage message, SafeBoxMessageBean messageEntity) {
        File dstImage = getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (type) {
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVoice(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            // Type 0 has no media, so the entry is uploaded at once, set to status 100 and the
            // safe box view is told to refresh.
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(messageEntity.getId(),  account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(messageEntity.getId(), 100);
                    SyncKeepModel.getInstance(account).sendRefreshSafeBoxMessage();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
        return "";
    }

    /**
     * Scrolls to a pinned message. It stays in the loaded list when the pin's server time lies
     * between the first and last items; otherwise the list is reloaded as a window around the pin.
     */
    @Override
    public void scrollToPinMessage(long pinGlobalId) {
        GroupChatMessage pinMessage = dbManager.getGroupMessageByGlobalId(pinGlobalId, true);
        // The pin can point to a message that no longer exists locally; the highlight is cleared
        // and the user is told.
        if (pinMessage == null) {
            adapter.highLightTargetMessage(false, 0);
            new AlertDialog.Builder(AnonymousRoomActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        if (!filterBySpeaker || speakerAccount.isEmpty()) {
            // Assumes the adapter holds at least one item, ordered by server time ascending.
            if (pinMessage.getServerTime() >= ((GroupChatMessage) adapter.getItem(0)).getServerTime() && pinMessage.getServerTime() <= ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Matches by server time, not global id, so the first item sharing the pin's
                    // timestamp is selected.
                    if (pinMessage.getServerTime() == ((GroupChatMessage) adapter.getItem(i)).getServerTime()) {
                        adapter.highLightTargetMessage(true, pinGlobalId);
                        adapter.notifyDataSetChanged();
                        messageList.setSelection(i);
                        Log.d(TAG, "scrollToPinMessage else");
                        break;
                    }
                }
                scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
            } else {
                // The reloaded window is unfiltered, so the speaker filter is cleared and its view
                // updated first.
                filterBySpeaker =false;
                setSpeakerView();

                isLoadDataNotFromNewest = true;
                adapter.highLightTargetMessage(true, pinGlobalId);

                // Up to 20 older messages, then the pin, then up to 20 newer ones appended by the
                // next call, which returns how many it added.
                targetMessageList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20);
                // Fewer than 20 older rows means the oldest message is already loaded, so no more
                // paging upward is needed.
                isAddOldestMessage = targetMessageList.size() < 20;
                targetMessageList.add(pinMessage);
                int columnIndexOfNewerData = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20, targetMessageList);
                // The same rule applies at the newest end; failed messages are appended only once
                // that end is reached, so they stay at the tail.
                isAddNewestMessage = columnIndexOfNewerData < 20;
                if (isAddNewestMessage) {
                    dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
                }
                lastLoadMsgTime = System.currentTimeMillis();
                adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
                // With 20 older, the pin and 5 newer, size is 26 and 26 - 1 - 5 = 20, the pin's
                // index. The selection is posted 100 ms later instead of being set right after
                // setChatMessage.
                mHandler.postDelayed(() -> {
                    messageList.setSelection(targetMessageList.size() - 1 - columnIndexOfNewerData);
                }, 100);
                scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
            }
        } else {
            filterBySpeaker =false;
            setSpeakerView();

            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, pinGlobalId);

            targetMessageList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20);
            isAddOldestMessage = targetMessageList.size() < 20;
            targetMessageList.add(pinMessage);
            int columnIndexOfNewerData = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20, targetMessageList);
            isAddNewestMessage = columnIndexOfNewerData < 20;
            if (isAddNewestMessage) {
                dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
            }
            lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
            mHandler.postDelayed(() -> {
                messageList.setSelection(targetMessageList.size() - 1 - columnIndexOfNewerData);
            }, 100);
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        }
    }

    /**
     * Only the progress dialog is shown here; the schedule deletion runs on a worker thread.
     */
    @Override
    public void deleteTask(final String taskJson) {
        showProgressDialog();
        new Thread(() -> {
            sendGroupMessagePresenter.deleteScheduleMessage(taskJson);
        }).start();
    }

    @Override
    public void onSchedulePromptClicked(){
        goToScheduleDetailPage();
    }

    /**
     * Reloads the list around a message found by search, pin or reminder, using the same 20-older,
     * target, 20-newer window as scrollToPinMessage.
     */
    public void scrollToSearchMessage(long searchMessageId) {
        GroupChatMessage searchMessage = dbManager.getGroupMessageById(searchMessageId);
        // Types 400 and 401 count as gone as well as a missing row.
        if (searchMessage == null || searchMessage.getMsgType() == 400
                || searchMessage.getMsgType() == 401) {
            String message = "";
            // scrollType picks the dialog text: 1 pin, 2 search, 3 reminder; any other value shows
            // an empty message.
            if (scrollType == 1) {
                message = getString(R.string.pin_message_disappeared);
            } else if (scrollType == 2) {
                message = getString(R.string.search_message_disappeared);
            } else if (scrollType == 3) {
                message = getString(R.string.remind_message_disappeared);
            }
            new AlertDialog.Builder(AnonymousRoomActivity.this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            uiHandler.sendEmptyMessage(4);
            return;
        }

        filterBySpeaker =false;
        setSpeakerView();

        isLoadDataNotFromNewest = true;
        adapter.highLightTargetMessage(true, searchMessage.getGlobalId());

        targetMessageList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), searchMessage.getServerTime(), searchMessage.getTrTime(), 20);
        isAddOldestMessage = targetMessageList.size() < 20;
        targetMessageList.add(searchMessage);
        //把比message新的數據取出來
        int columnIndexOfNewerData = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), searchMessage.getServerTime(), searchMessage.getTrTime(),
                20, targetMessageList);
        isAddNewestMessage = columnIndexOfNewerData < 20;
        //最後一批失敗數據的取出來
        if (isAddNewestMessage) {
            dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
        }
        lastLoadMsgTime = System.currentTimeMillis();
        adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
        mHandler.postDelayed(() -> {
            // Bounds check, because the list may still hold fewer rows than the window when the
            // delayed selection runs.
            if (messageList.getCount() > targetMessageList.size() - 1 - columnIndexOfNewerData) {
                Log.d(TAG, "scrollToSearchMessage");
                messageList.setSelection(targetMessageList.size() - 1 - columnIndexOfNewerData);
            }
        }, 100);
        // Cleared so a later load does not scroll to the same message again.
        scrollToMsgId = -1;
    }

    @Override
    protected void initView() {
        // This runs before super.initView(), so it happens ahead of any view setup done by the
        // base class.
        SyncTimeUtil.getTime();
        super.initView();
        //setting toolbar
        setSupportActionBar(toolbar);

        backBtn.setVisibility(View.VISIBLE);
        setHeader();

        // 底部彈出視窗 (設定)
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
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupMemberRecycleView.setLayoutManager(layoutManager);
        groupMemberRecycleView.setHasFixedSize(true);
        groupMemberButtonArrow = findViewById(R.id.groupMemberButtonArrow);
        groupMemberButtonArrow.setOnClickListener(this);

        // 設定Bottom Dialog ImageButton 背景色
        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultMemberImgBtn();
        setDefaultLeaveImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();

        // ImageButton 背景色初始化結束後，再設定UnClickable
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

        // handleMemberBubbleColor runs 50 ms later on RxJava's single background thread, not on
        // the main thread.
        Observable<Long> sheetBottomBehaviorDelay = Observable.timer(50, TimeUnit.MILLISECONDS);
        sheetBottomBehaviorDelay.observeOn(Schedulers.single()).subscribe(aLong -> {
            handleMemberBubbleColor();
        });

        // init adapter and listener
        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        parentView = findViewById(android.R.id.content);

        txtBurnAfterRead = findViewById(R.id.txtChatGallery);
        txtBurnAfterRead.setClickable(false);

        textAddFav = findViewById(R.id.txtAddFav);
        textAddFav.setClickable(false);

        textInvite = findViewById(R.id.txtInvite);
        textInvite.setClickable(false);

        txtClearAll = findViewById(R.id.txtClearAll);
        txtClearAll.setClickable(false);

        // The label shows the opposite action: a favorite room offers "remove", any other room
        // offers "add".
        if (groupInfo.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        textLeave = findViewById(R.id.txtLeave);
        textLeave.setClickable(false);

        textMute = findViewById(R.id.txtMute);
        textMute.setClickable(false);
        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        int maxTime = getNoDisturbIconType(groupInfo);
        showNoDisturbIcon(maxTime);

        textChatroomSetting = findViewById(R.id.textChatroomSetting);
        textChatroomSetting.setClickable(false);

        textMember = findViewById(R.id.txtMemberList);
        textMember.setClickable(false);

        // The saved draft is a JSON object with an int "type". Type 1 restores the recording menu.
        // Any other type restores "text" only when it is non-blank after trimming. An empty draft
        // string skips restoring entirely, and a non-object string throws from getAsJsonObject.
        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject jsonObject = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            int type = jsonObject.get("type").getAsInt();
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
                // The soft keyboard is hidden 200 ms later, using imgClose's window token, so the
                // recording menu is left without the keyboard over it.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                if (jsonObject.get("text").getAsString().trim().length() > 0) {
                    editMessage.setText(jsonObject.get("text").getAsString());
                    // Puts the cursor after the restored text so typing continues at the end.
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    // The text-size reminder needs all three: the feature-prompt flag,
                    // showTextSizeReminder, and a container that exists.
                    if (ConstantUtil.ENABLE_NEW_FEATURE_PROMPT && showTextSizeReminder && reminderDownContainer != null) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        textDate = findViewById(R.id.textDate);
        textUnreadCount = findViewById(R.id.unreadInfo);

        mPostCardRecyclerView = findViewById(R.id.postCardView);
        mPostCardRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(linearLayoutManager);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);
        frameIllegalAlert = findViewById(R.id.frameIllegalAlert);
        titleIllegalAlert = findViewById(R.id.titleIllegalAlert);

        // The flag is saved right after the hint is shown, so the post hint appears at most once
        // per installation's preferences.
        if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        // 設定搜尋訊息的 Layout View 內容
        initSearchFunction();

        // When relation is not 1, only the invite dialog and quick-chat-gone mode are shown. Post
        // cards, pinned messages and wallpaper are not loaded until handleUiInit runs.
        if ((groupInfo.getRelation() != 1)) {
            showGroupInviteDialog();
            quickChatGoneMode();
        } else {
            handleUiInit();
        }
    }

    private void handleUiInit() {
        getPostCardData();
        createPinMessage(groupInfo.getId(), this, true);
        updateChatWallpaper(true);
    }

    /**
     * Reapplies the initView room state for the current groupInfo with a fresh adapter. Unlike
     * initView, it does not check relation. It also resets the read-to-delete selection from the
     * room's millisecond value.
     */
    private void setGroupChatRoomData() {
        setHeader();

        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        if (groupInfo.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        int maxTime = getNoDisturbIconType(groupInfo);
        showNoDisturbIcon(maxTime);

        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject jsonObject = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            int type = jsonObject.get("type").getAsInt();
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
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                if (jsonObject.get("text").getAsString().trim().length() > 0) {
                    editMessage.setText(jsonObject.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (ConstantUtil.ENABLE_NEW_FEATURE_PROMPT && showTextSizeReminder && reminderDownContainer != null) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(linearLayoutManager);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);

        if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        getPostCardData();
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
        createPinMessage(groupInfo.getId(), this, true);
        updateChatWallpaper(true);
    }

    /**
     * Fetches one post by note id and opens its detail screen. Every path hides the progress
     * dialog. Status 1 opens the post and status 800 shows a "not found" dialog. Any other status
     * shows that status as an error toast, a parse failure shows -2, and a request failure shows
     * -1.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteId) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("note");
                        long postId = dataJsonObject.getLong("noteId");
                        String postRoomId = dataJsonObject.getString("roomId");
                        long ownerId = dataJsonObject.getLong("creatorId");
                        String creatorName = dataJsonObject.getString("creatorName");
                        String payload = dataJsonObject.getString("payload");
                        int timeClass = dataJsonObject.getInt("class");
                        long updateTime = dataJsonObject.getLong("createTime");
                        long modifyTime = dataJsonObject.getLong("modifyTime");
                        long expireTime = dataJsonObject.getLong("expireTime");
                        int likeCount = 0;
                        // likeCount and isLiked are optional in the response and default to 0 and
                        // false.
                        if (dataJsonObject.has("likeCount")) {
                            likeCount = dataJsonObject.getInt("likeCount");
                        }
                        boolean isLiked = false;
                        if (dataJsonObject.has("isLiked")) {
                            isLiked = dataJsonObject.getBoolean("isLiked");
                        }

                        ArrayList<PostFileBean> files = new ArrayList<>();
                        // getJSONArray throws when "files" is absent, so a post without that key
                        // ends in the catch with error -2. An empty array yields an empty file
                        // list.
                        JSONArray filesObject = dataJsonObject.getJSONArray("files");
                        if (filesObject != null && filesObject.length() > 0) {
                            for (int i = 0; i < filesObject.length(); i++) {
                                JSONObject fileObj = filesObject.getJSONObject(i);
                                // Each file's id is read from its own "noteId" key.
                                long fileId = fileObj.getLong("noteId");
                                String fileObjectId = fileObj.getString("objectId");
                                long fileOwnerId = fileObj.getLong("creatorId");
                                String fileName = fileObj.getString("filename");
                                long fileSize = fileObj.getLong("size");
                                long createTime = fileObj.getLong("createTime");
                                files.add(new PostFileBean(fileId, fileObjectId, fileOwnerId, fileName, fileSize, createTime));
                            }
                        }
                        boolean currentUserIsOwner = false;
                        // A contact is looked up or created only for posts by other users. For the
                        // current user's own post, contact stays null.
                        if (PreferenceUtil.getInstance().getAccountId(account) == ownerId) {
                            currentUserIsOwner = true;
                        }
                        Contact contact = null;
                        if (!currentUserIsOwner) {
                            contact = getOrCreateContact(creatorName, ownerId);
                        }


                        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                        long readTime = dbManager.getPostReadTime(postId);
                        PostBean newPost = new PostBean(postId, postRoomId, ownerId, payload, null, timeClass, updateTime, modifyTime, files, contact, readTime, currentUserIsOwner, likeCount, isLiked, expireTime);

                        ArrayList<PostBean> postBeanList = new ArrayList<>();
                        postBeanList.add(newPost);

                        // The post is stored both individually and as a one-element list before
                        // the detail screen opens, so both are in place when it starts.
                        GlobalData.getInstance(account).putPostBean(newPost);
                        GlobalData.getInstance(account).setPostBeanList(postBeanList);
                        hideProgressDialog();
                        gotoPostDetailActivity(postId, postRoomId);
                    } else if (status == 800) {
                        hideProgressDialog();
                        // The dialog is built through runOnUiThread so it is created on the main
                        // thread whichever thread delivers the response.
                        runOnUiThread(() -> new androidx.appcompat.app.AlertDialog.Builder(AnonymousRoomActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null).show());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().getPost(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * Returns the stored contact for userName. If none exists, it adds one using userName as both
     * names, with an empty third field, and requests that user's profile from the API. Only the
     * lookup result or the new record is returned.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contact = null;
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
        contact = dbManager.getContactByAccountName(userName);
        if (contact == null) {
            contact = dbManager.addContact(userName, userName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contact;
    }

    /**
     * Loads the room's post cards. On status 1, the raw response is cached per room id with the
     * server time before parsing. When the request fails, the cached response is parsed instead,
     * and nothing is refreshed if no cache exists.
     */
    private void getPostCardData() {
        String roomId = String.valueOf(groupInfo.getId());
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    // "servertime" is read before status is checked. A response missing it
                    // therefore shows -2 even when the status is not 1.
                    long serverTime = jsonObject.getLong("servertime");
                    if (status == 1) {
                        dbManager.insertOrReplacePostCache(roomId, object.toString(), serverTime);
                        ArrayList<PostBean> postBeanArrayList = mPostDataModel.transferPostData(jsonObject);
                        // Tools.isAdmin is evaluated on the single background thread, and
                        // refreshPostCard then runs on the main thread.
                        Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account)).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> refreshPostCard(postBeanArrayList));
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Get room note list fail json error :" + jsonObject.toString());
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                Log.d(TAG, "Get room note list error, read data from cache :" + ex.getMessage());
                String cacheData = dbManager.getPostCacheData(roomId);
                if (cacheData != null) {
                    // If the cached text does not parse, jsonObject stays null when passed to
                    // transferPostData.
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(cacheData);
                    } catch (Exception xe) {
                        xe.printStackTrace();
                    }
                    ArrayList<PostBean> postBeanArrayList = mPostDataModel.transferPostData(jsonObject);
                    Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account)).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> refreshPostCard(postBeanArrayList));
                }
            }
        };
        AccountManager.getInstance().getRoomNoteList(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), String.valueOf(roomId), false, -1);
    }

    /**
     * Recomputes read times on the current post list in place, then hands the same list back to
     * the card adapter.
     */
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        mPostCardAdapter.setDataList(mPostData);
    }

    //Post
    private void refreshPostCard(ArrayList<PostBean> postData) {
        // Both flags are reset on every call. If mPostCardRecyclerView is null they stay false,
        // but setPostImage still runs.
        this.mPostData = postData;
        mHasNewPost = false;
        mShowNewPost = false;
        if (null != mPostCardRecyclerView) {
            if (null == mPostCardAdapter) {
                // Edit rights are decided only when the adapter is first built. Later calls keep
                // the existing adapter and only refresh read times.
                boolean isShowEditPost = Tools.isAdmin(groupInfo, account) || AdminLevelUtil.isAddEditPost(groupInfo.getAdminLevel());
                mPostCardAdapter = new PostCardAdapter(this, postData, account, this, false, isShowEditPost);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);

            } else {
                refreshPostReadTime();
            }

            for (PostBean post : postData) {
                // A post counts as new only if it was modified after it was last read, was not
                // written by this account, and was modified within the last week: 60*60*24*7*1000
                // = 604,800,000 ms.
                boolean isOneWeekBefore = SyncTimeUtil.getTime() - post.getModifyTime() > 60 * 60 * 24 * 7 * 1000L;
                if (post.getModifyTime() > post.getReadTime() && !post.isOwnerAccount() && !isOneWeekBefore) {
                    mHasNewPost = true;
                    // If the post was modified within the last 3 days (259,200,000 ms), the post
                    // menu is also opened. The loop stops at the first such post, since both flags
                    // are then settled. A post edited 5 days ago only sets mHasNewPost.
                    if (post.getModifyTime() + 3 * 24 * 60 * 60 * 1000L > SyncTimeUtil.getTime()) {
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }
        setPostImage();
        if (mShowNewPost) {
            showMenu(MenuState.PostMenu);
        }
    }

    private int getNoDisturbIconType(GroupInfo group) {
        boolean isMute = Tools.isMute(group);
        // No-disturb wins over mute, checked under the key "chatroom#" + group id. Returns 1 for
        // no-disturb, 2 for muted only, and 0 for neither.
        boolean isNoDisturb = NotifyUtil.checkTargetNoDisturb("chatroom#" + group.getId(), account);
        return isNoDisturb ? 1 : isMute ? 2 : 0;
    }

    // click event
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.txtShareContact:
                Intent intent = new Intent(this, ShareContactActivity.class);
                intent.putExtra("PARAM_ROOM_DATA_STR", "");
                goActivityForResult(intent, 26);
                break;

            case R.id.favoriteLayout:
                onClickTxtAddFav();
                break;


            case R.id.leaveLayout:
                onClickTxtLeave();
                break;

            case R.id.memberLayout:
                onClickTxtMemverList();
                break;

            case R.id.groupMemberButtonArrow:
                onClickTxtMemverList();
                break;

            case R.id.addMemberLayout:
                fNeedRefreshContact = true;
                showMenu(MenuState.Normal);
                goInviteActivity();
                break;

            case R.id.settingLayout:
                showMenu(MenuState.Normal);
                goChatroomSettingActivity();
                break;

            case R.id.title_frame:
                showGroupMemberList();
                break;

            case R.id.frameIllegalAlert:
                FunctionViewUtil.getInstance().showIllegalAlert(this, true, null);
                break;

            case R.id.unreadInfo:
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                break;

            case R.id.btn_scroll_to_bottom:
                onClickBtnScrollToBottom();
                break;

            case R.id.btnMoreFunction:
                onClickBtnMoreFunction();
                break;

            case R.id.searchLayout:
                showSearchLayout();
                break;

            case R.id.muteLayout:
                onClickTxtMute();
                break;

            case R.id.cardViewPost: {
                int position = mPostCardRecyclerView.getChildLayoutPosition(view);
                // Position 0, or a card of view type -2, starts a new post. Position 1 opens the
                // tutorial until the prompt has been seen. The last card opens the full post list
                // when the adapter shows a "more" item.
                if (position == 0 || mPostCardAdapter.getItemViewType(position) == -2){
                    createPostAction();
                } else {
                    if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() && position == 1) {
                        // The post list is put into GlobalData before the detail page is launched.
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0, true);
                    } else if (mPostCardAdapter.isShowMoreItem() && position == mPostCardAdapter.getItemCount() - 1) {
                        Intent postCardListIntent = new Intent(this, PostListActivity.class);
                        postCardListIntent.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
                        postCardListIntent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
                        goActivityForResult(postCardListIntent, 43);
                    } else {
                        // Cards before the posts shift the position by getOffset(). A position
                        // outside mPostData falls back to the tutorial detail page with note id 0.
                        if (position - mPostCardAdapter.getOffset() >= 0 && position - mPostCardAdapter.getOffset() < mPostData.size()){
                            PostBean post = mPostData.get(position - mPostCardAdapter.getOffset());
                            GlobalData.getInstance(account).putPostBean(post);
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(post.getNoteId(),false);
                        } else {
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(0, true);
                        }

                    }
                }
                break;
            }
            case R.id.btnPostDisplay:
                MenuState state = currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu;
                showMenu(state);
                break;

            case R.id.btnRtcCall:
                String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // Without camera and microphone permission, permission is requested instead of
                // showing the call dialog.
                if (!PermissionUtil.checkPermission(this, permissions)) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(this, permissions, 0);
                } else {
                    showGroupCallConfirmDialog();
                }
                break;

            case R.id.btnSearchByDate:
                // Opening the calendar clears the text query and hides the result counter and the
                // up/down buttons. Closing it only hides the calendar and refocuses the search
                // field.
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
                break;

            case R.id.btnSearchUp:
                // mCurrentSearchPosition starts at -1. Up reaches index 0 first, and Down does
                // nothing until the index is at least 1.
                if (mCurrentSearchPosition + 1 < searchAdapter.getItemCount()) {
                    highlightSearchResultMessage(mCurrentSearchPosition + 1);
                }
                break;

            case R.id.btnSearchDown:
                if (mCurrentSearchPosition - 1 >= 0) {
                    highlightSearchResultMessage(mCurrentSearchPosition - 1);
                }
                break;

            case R.id.mainFrame: {
                // The adapter position is read now. The highlight runs 100 ms later, after the
                // search bar changes below have been made.
                int position = searchResult.getChildAdapterPosition(view);
                searchView.clearFocus();
                btnSearchUp.setVisibility(View.VISIBLE);
                btnSearchDown.setVisibility(View.VISIBLE);
                searchNumber.setVisibility(View.VISIBLE);
                searchTotal.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> highlightSearchResultMessage(position), 100);
                break;
            }

            case R.id.chatGalleryLayout:{
                showMenu(MenuState.Normal);
                goChatGalleryActivity();
            } break;

            case R.id.deleteLayout:{
                this.clearAllChatMessage();
            } break;

            default:
                break;
        }
    }

    private void goChatGalleryActivity() {
        Intent intent = new Intent(this, ChatGalleryActivity.class);
        intent.putExtra("PARAM_GROUP_ID", groupInfo.getId());
        // The title passed on is the header text as currently shown.
        intent.putExtra("PARAM_TEXT_TITLE",  textTitle.getText().toString());
        startActivityForResult(intent, 53);
    }

    private void gotoPostDetailActivity(long postId, boolean showTutorial) {
        String roomId = String.valueOf(groupInfo.getId());
        Intent postIntent = new Intent(this, PostDetailActivity.class);
        postIntent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        postIntent.putExtra("PARAM_POST_NOTE_ID", postId);
        postIntent.putExtra("EXTRA_ROOM_ID", roomId);
        postIntent.putExtra("EXTRA_SHOW_TUTORIAL", showTutorial);
        goActivityForResult(postIntent, 41);
    }

    /**
     * Used when only a room id is known: the target title is empty and no tutorial flag is sent.
     * Both overloads use request code 41.
     */
    private void gotoPostDetailActivity(long postId, String roomId) {
        Intent postIntent = new Intent(this, PostDetailActivity.class);
        postIntent.putExtra("EXTRA_POST_TARGET", "");
        postIntent.putExtra("PARAM_POST_NOTE_ID", postId);
        postIntent.putExtra("EXTRA_ROOM_ID", roomId);
        goActivityForResult(postIntent, 41);
    }

    private void clearAllChatMessage() {
        GroupInfo curGroupInfo = groupInfo;
        String title = curGroupInfo.getGroupName();
        String alertMsg = getString(R.string.clear_chats_dialog_alert, title);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.btn_delete)
                .setMessage(alertMsg)
                .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                    // Reads groupInfo when the button is pressed, not the curGroupInfo captured
                    // for the title.
                    deleteGroup(groupInfo);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Deletes the stored messages for one group id. When sync delete is on, the queue id "g-" + id
     * is sent with the synced clock time. The view reloads afterwards either way.
     */
    public void deleteGroup(GroupInfo selectedGroup) {
        ArrayList<Long> groupList = new ArrayList<>();
        groupList.add(selectedGroup.getId());
        dbManager.deleteGroupMessageByGroupId(groupList);

        // sync delete chatroom message
        if (Tools.getSyncDelete(account)) {
            ArrayList<String> syncQueueIds = new ArrayList<>();
            syncQueueIds.add("g-" + selectedGroup.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(syncQueueIds, SyncTimeUtil.getTime());
        }

        refresh();
    }

    private void onClickTxtPhoto() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage permission is checked first. While a voice recording is running, the picker is
        // not opened. useOutsideApp is set before the external picker starts.
        if (!PermissionUtil.checkPermission(this, permissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }

        // can not select image when voice recording
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }

        useOutsideApp = true;
        PictureUtil.launchImageAppFromChatRoom(this);
    }

    private void onClickTxtMemverList() {
        showMenu(MenuState.Normal);

        // The group is set on DataManager before GroupContactActivity starts. fNeedRefreshContact
        // marks contacts for a refresh.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(intent, 16);
        fNeedRefreshContact = true;
    }

    private void onClickTxtLeave() {
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.confirm_leave_group))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveGroup(groupInfo);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    public void leaveGroup(GroupInfo curGroup) {
        // The progress dialog is shown before the request. LeaveGroupHandler receives the result
        // together with this activity and the group.
        showProgressDialog();
        AccountManager.getInstance().kickFromChatroom(new LeaveGroupHandler(this, curGroup, account), account, PreferenceUtil.getInstance().getToken(account), curGroup.getId(), account);
    }

    private void onClickTxtAddFav() {
        // The flag is flipped in memory before it is saved. The label then offers the opposite
        // action.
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

    private void showEnableFavoriteImgBtn() {
        if (null != favoriteImgBtn) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
        }
    }

    private void showDisableFavoriteImgBtn() {
        if (null != favoriteImgBtn) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
        }
    }

    private void showEnableMuteImgBtn() {
        if (null != muteImgBtn) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
        }
    }

    private void showDisableMuteImgBtn() {
        if (null != muteImgBtn) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
        }
    }

    private void setDefaultFireImgBtn() {
        if (null != chatGalleryBtn) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
        }
    }

    private void setDefaultAddMemberImgBtn() {
        if (null != addMemberImgBtn) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
        }
    }

    private void setDefaultSettingImgBtn() {
        if (null != settingImgBtn) {
            settingImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_settings));
        }
    }

    private void setDefaultMemberImgBtn() {
        if (null != memberImgBtn) {
            memberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_member));
        }
    }

    private void setDefaultLeaveImgBtn() {
        if (null != leaveImgBtn) {
            leaveImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_leave));
        }
    }

    private void setDefaultClearImgBtn() {
        if (null != deleteImgBtn) {
            deleteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_delete));
        }
    }

    private void setDefaultSearchImgBtn() {
        if (null != searchImgBtn) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_search));
        }
    }

    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    private void handleClickMute() {
        // Tapping while muted unmutes at once by setting the keep-mute time to 0. Otherwise the
        // bottom sheet is shown.
        if (Tools.isMute(groupInfo)) {
            updateKeepMuteMillisecond(0L);

        } else {
            showMuteBottomSheet();
        }
    }

    private void onClickBtnMoreFunction() {
        if (adapter.getSelectedMessage().size() > 0) {
            if (currentState == MenuState.ForwardMenu) {
                // In forward mode, up to 100 selected messages are forwarded, and 101 or more show
                // the limit dialog. Outside forward mode, the selection goes to the delete dialog.
                // Nothing happens with an empty selection.
                if (adapter.getSelectedMessage().size() > 100) {
                    showForwardLimitDialog();
                } else {
                    goForwardActivity(adapter.getSelectedMessage());
                }
            } else {
                showDeleteSelectionDialog(adapter.getSelectedMessage());
            }
        }
    }

    private void onClickBtnScrollToBottom() {
        adapter.highLightTargetMessage(false, 0);
        // With unread messages, or when the newest messages are not loaded, the list is reloaded
        // from the bottom. Otherwise the loaded list is only scrolled to its last row. The
        // highlight is cleared first in both cases.
        if (unreadCount != 0 || !isAddNewestMessage) {
            refreshToBottom();

        } else {
            adapter.notifyDataSetChanged();
            messageList.setSelection(adapter.getCount() - 1);
            Log.d(TAG, "onClickBtnScrollToBottom");
        }

        textNewMessageCount.setVisibility(View.GONE);
        isLoadDataNotFromNewest = false;
    }

    private void switchBurnToDelete() {
        // The switch is inverted, saved to the database, then mirrored in groupInfo. Turning it
        // off also resets the read-to-delete time to 0 in both places.
        boolean isBurn = !groupInfo.getBurn_msg_switch();
        dbManager.setGroupBurnMsgSwitch(isBurn, groupInfo.getId());
        groupInfo.setBurn_msg_switch(isBurn);
        if (!isBurn) {
            groupInfo.setRead_to_delete_millisecond(0L);
            dbManager.updateGroupReadToDeleteMillescond(groupInfo.getId(), 0L);
        }
    }

    private void goBurnSettingActivity() {
        Intent intent = new Intent(this, BurnMsgSettingActivity.class);
        // Room data is the group id prefixed with "g", the same form goChatroomSettingActivity
        // uses.
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 24);
    }

    @Override
    protected void goToScheduleDetailPage() {
        Intent intent = new Intent(this, ScheduleMessageDetailActivity.class);
        intent.putExtra("PARAM_CHATROOM_ID", groupInfo.getId());
        intent.putExtra("PARAM_IS_GROUP", true);
        goActivityForResult(intent, 76);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 21);
    }

    private void showForwardLimitDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.forward_limit))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Deleting for everyone publishes a delete notice to the other members. Deleting for me only
     * syncs to the user's own devices when sync-delete is on. In both cases the local rows are
     * removed and the last 25 messages are reloaded, using the speaker filter if it is active.
     */
    private void doDeleteMessage(ArrayList<GroupChatMessage> messages, boolean forEveryone) {
        if (forEveryone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, AnonymousRoomActivity.this);

            Tools.setMarketingMissionLog(10L, account);

            // 通知他人
            publishDeleteMessage(messages);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, AnonymousRoomActivity.this);

            // delete message sync to client devices
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(messages);
            }
        }
        // 刪除自己聊天室
        dbManager.deleteGroupMessage(messages);
        ArrayList<GroupChatMessage> newMessages = new ArrayList<GroupChatMessage>();
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), 25, newMessages, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), 25, newMessages);
        }

        updateDisplayCount(newMessages.size(), false, true);

        // The reloaded list ends with the newest message, which becomes the group's last message.
        // An empty list stores -1 for both the id and the time.
        if (newMessages.size() > 0) {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), newMessages.get(newMessages.size() - 1).getId(), newMessages.get(newMessages.size() - 1).getServerTime());
        } else {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
        }


        adapter.showCheckBox(false);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        refreshNoScroll();
    }

    /**
     * Only messages with a global id above 0 are synced; messages without one are skipped. If none
     * remain, nothing is stored or sent.
     */
    private void syncDeletedMessages(ArrayList<GroupChatMessage> messages) {

        try {
            JSONArray deletedArr = new JSONArray();
            for (GroupChatMessage deletedMsg : messages) {
                if (deletedMsg.getGlobalId() > 0) {
                    deletedArr.put(deletedMsg.getGlobalId());
                    dbManager.saveDeletedMessage(deletedMsg.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if (deletedArr.length() == 0)
                return;

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", deletedArr);

            JSONObject message = new JSONObject();
            // For example, group 42 gives the chatroom name "g-42".
            String chatroomName = "g-" + groupInfo.getId();
            message.put("chatroomName", chatroomName);
            message.put("requestBody", requestBody);

            // store the request as an unfinished task until the server confirms it
            long taskType = 72L;
            String msgString = message.toString();
            long taskId = dbManager.saveUnfinishedTask(taskType, msgString);
            setDeletedMessages(taskId, chatroomName, requestBody);

        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }

    }

    private void setDeletedMessages(long taskId, String chatroomName, JSONObject requestBody) {

        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JSONObject result = (JSONObject) response;
                    // Only status 1 clears the task. Any other status, a parse error or
                    // onRequestFail leaves it stored.
                    if (result.getInt("status") == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance()
                .getToken(account), chatroomName, requestBody);

    }

    /**
     * The notice goes out as type 70 with local id 0. Its due date is now plus the group's
     * sendDueDate.
     */
    private void publishDeleteMessage(ArrayList<GroupChatMessage> messages) {
        JsonArray ja = MqttMessageUtil.getDeleteGroupMessageJsonString(account, messages);
        SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), -1L, -1L, 70, -1, "", "", -1L, ja.toString(), 0, -1, getReceiver(), SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), SyncTimeUtil.getTime() + groupInfo.getSendDueDate());
        DataSendMessage dataSendMessage = new DataSendMessage(0L, 70, groupInfo.getId().toString(), payload, true);
        sendMessageManager.sendTextMessage(dataSendMessage);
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
        // Does nothing while an in-app recording is running. The returned path is kept so the
        // result can be found later.
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        useOutsideApp = true;
        mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void recordVideo() {
        // If a permission is missing, it is requested with code 0 and recording does not start;
        // the user has to trigger it again.
        if (!(PermissionUtil.checkPermission(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}))) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            return;
        }
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        useOutsideApp = true;
        mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this, view -> takePhotoAction(), view -> recordVideoAction());
    }

    /**
     * Blank or whitespace-only text is dropped. The message is saved locally first, and it is sent
     * only when the save returns an id other than -1.
     */
    public void sendTextMessage(String msg, int msgType) {
        if (msg == null || msg.trim().length() <= 0) {
            return;
        }
        Long sendTime = SyncTimeUtil.getTime();
        String receiver = getReceiver();

        String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);

        // Type 0 is wrapped as JSON before saving, so the stored text and the encrypted text are
        // the same.
        if (msgType == 0)
            msg = MqttMessageUtil.createJsonMessage(msg);
        String aesKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());

        Long localMessageId = dbManager.saveGroupTextMessage(groupInfo.getId(), msgType, account, receiver, msg, 1, groupInfo.getHashId(), hashContentKey, sendTime, 0, sendTime, -1L, PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond());

        if (localMessageId != -1) {
            String[] ivKey;
            try {
                // keyShuffle turns the group AES key and the per-message hash content key into two
                // hex strings; entry 0 and entry 1 go to encryptAESMessage in that order. An
                // exception here leaves the locally saved row unsent.
                ivKey = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashContentKey);
                SyncTimeUtil.getTime();
                SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account),
                        localMessageId.longValue(), sendTime.longValue(), msgType, receiver, 6, 0L,
                        SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[1]), msg),
                        hashContentKey, 0, 0, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), sendTime + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(localMessageId.longValue(), msgType, groupInfo.getId().toString(), payload, true);
                sendMessageManager.sendTextMessage(dataSendMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Type 30 messages are saved and sent without refreshing the list.
        if (msgType != 30) {
            refresh();
        }
    }

    /**
     * Null gives an empty string. The user's own account maps to their nickname, and an unknown
     * sender keeps the raw account name.
     */
    private String getMessageOwnerDisplayName(GroupChatMessage message) {
        if (message == null) {
            return "";
        }
        String sender = message.getOwner();
        if (sender.equals(account)) {
            sender = PreferenceUtil.getInstance().getNickName(account);
        } else {
            Contact ctmp = dbManager.getContactByAccountName(sender);
            if (ctmp != null) {
                sender = ctmp.getNameForDisplay();
            }
        }
        return sender;
    }

    /**
     * Re-sends the messages that were pending while the group key changed, encrypting each with
     * newAesKey and tagging it with newKeyId. Original ids and send times are kept, so the due
     * date stays trTime plus sendDueDate.
     */
    private void resentUnsentMessage() {
        ArrayList<GroupChatMessage> messages = dbManager.getGroupMessageWhileChangeKey(groupInfo.getId());
        for (int i = 0; i < messages.size(); i++) {
            GroupChatMessage message = messages.get(i);
            String msg = message.getMsg();
            try {
                // A body that parses as a JSON object with "msg" is sent as it is. Text that does
                // not parse is wrapped first. A JSON body without "msg" is sent unchanged.
                JsonObject jb = jsonParser.parse(msg).getAsJsonObject();
                if (jb.has("msg"))
                    msg = jb.toString();
            } catch (Exception ex) {
                msg = MqttMessageUtil.createJsonMessage(message.getMsg());
            }

            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);
            // The stored hash id moves to newKeyId before encryption is tried, so a message whose
            // send then throws still carries the new key id.
            dbManager.updateGroupMessageHashIdById(message.getId(), newKeyId);
            String[] ivKey;
            try {
                ivKey = SecureKeyUtil.getInstance().keyShuffle(newAesKey, message.getHashContentKey());
                SyncTimeUtil.getTime();
                SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), message.getId(), message.getTrTime(),
                        0, "*", 2,
                        newKeyId,
                        SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[1]), msg),
                        hashContentKey, 0, 0, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account),
                        groupInfo.getRead_to_delete_millisecond(), message.getTrTime() + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(message.getId(), 0, groupInfo.getId().toString(), payload, true);
                sendMessageManager.sendTextMessage(dataSendMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doAutoPlayVoice() {
        // Auto-play starts only when no voice message is already playing.
        if (!adapter.isMediaPlayerPlaying()) {
            this.getGroupVoiceMessageToPlay(null);
        }
    }

    /**
     * Plays the bundled "tink" cue on the voice-call stream, then plays the first returned voice
     * message when the cue ends. An empty result plays nothing.
     */
    public void getGroupVoiceMessageToPlay(GroupChatMessage currentVoiceMessage) {
        ArrayList<GroupChatMessage> messages = dbManager.getGroupVoiceMessageToPlay(groupInfo.getId(), currentVoiceMessage);
        if (messages.size() > 0) {
            try {
                MediaPlayer m = new MediaPlayer();
                m.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                m.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                m.setOnCompletionListener(mediaPlayer -> {
                    mediaPlayer.release();
                    GroupChatMessage voiceMessage = (GroupChatMessage) messages.get(0);
                    adapter.playVoice(voiceMessage);
                });
                m.prepare();
                m.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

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
        // Without group info, resume stops before any listener, thread or handler is started.
        if (groupInfo == null) {
            return;
        }
        myUiHandler.start();

        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("chatroom#" + groupInfo.getId());
        // With no search target, the first resume sends message 4 and later resumes send message
        // 2, each after 100 ms. A pending target scrolls to that message instead.
        if (scrollToMsgId == -1) {
            if (fCreate) {
                uiHandler.sendEmptyMessageDelayed(4, 100);
            } else {
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }
        } else {
            scrollToSearchMessage(scrollToMsgId);
        }

        if (groupInfo != null) {
            // A new thread fetches read status on every resume that has group info.
            getReadThread = new Thread(() -> sendMessageManager.getGroupRead(groupInfo.getId()));
            getReadThread.start();

            countDownHandler.start();
        }
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing the listener before adding it keeps repeated resumes from registering it
            // twice. In anti-stress mode neither listener is added.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }

        // Group info is reloaded from the database. If the row is gone, the alert, search layout,
        // kanban and call-button steps are skipped.
        GroupInfo gi = dbManager.getGroupInfoById(groupInfo.getId());
        if (gi != null) {
            groupInfo = gi;

            new Thread(() -> NotifyUtil.clearChatroomMessageNotify(AnonymousRoomActivity.this, account, groupInfo.getId(), true)).start();

            if (groupInfo.isIllegalAlert()) {
                frameIllegalAlert.setVisibility(View.VISIBLE);
                titleIllegalAlert.setText(R.string.item_suspicious_group);

                // The alert dialog is shown at most once per day, and only after the user ticks
                // its checkbox. Without the tick it appears on every resume.
                if (!Tools.isEqualsOfDay(PreferenceUtil.getInstance().getIllegalAlertTime(account, String.valueOf(groupInfo.getId())), System.currentTimeMillis())) {
                    FunctionViewUtil.getInstance().showIllegalAlert(this, true, view -> {
                        CheckBox cb = (CheckBox) view;
                        if (cb.isChecked()) {
                            PreferenceUtil.getInstance().setIllegalAlertTime(account, String.valueOf(groupInfo.getId()), System.currentTimeMillis());
                        }
                    });
                }
            }

            if (this.isNeedShowSearchLayout) {
                this.isNeedShowSearchLayout = false;
                this.showSearchLayout();
            }

            getKanBanInfo();

            if (ChatroomFunctionControlUtil.isWebRtcPhoneDisable(groupInfo.getChatroomFunctionControl())) {
                isLargeGroupRoom = true;
                btnRtcCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The response arrives on a fresh worker thread, so any view change must be posted to the UI
     * thread.
     */
    @SuppressLint("CheckResult")
    private void getKanBanInfo() {
        String roomId = String.valueOf(groupInfo.getId());
        AccountManager.getInstance().kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(response -> {
                    if (response.getInt("status") == 1) {
                        handleNoReadIconNotify(new KanbanData(response.getJSONObject("data")));
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    private void handleNoReadIconNotify(KanbanData data) {
        if (data == null) {
            return;
        }

        if (groupInfo.getRelation() == 1) {
            // 請求成功，取得顯示資料
            boolean show = data.getReadTime() < data.getLastLogTime();
            AndroidUtilities.runOnUIThread(() -> {
                if (null != inputBtnKanbanPrompt) {
                    inputBtnKanbanPrompt.setVisibility(show ? View.VISIBLE : View.GONE);

                }
            });
        }
    }

    private void handleMemberBubbleColor() {
        // Splitting with limit -1 keeps trailing empty entries. Colors below 0 are not copied into
        // the map.
        String[] receivers = Tools.getReceiverFromMemberList(groupInfo.getMemberList()).split(",", -1);
        for (String receiver : receivers) {
            Contact data = GlobalData.getInstance(account).getContact(receiver);
            if (data != null && data.getTextBubbleColor() >= 0) {
                GlobalData.getInstance(account).getMemberBubbleColorHashMap().put(receiver, data.getTextBubbleColor());
            }
        }
    }

    /**
     * Only the WebSocket listener is removed on pause; the MQTT listener stays registered.
     */
    @Override
    protected void onPause() {
        SyncTimeUtil.getTime();
        super.onPause();
        WebSocketManager.getInstance(account).removeMessageArriveListener(this);

        myUiHandler.stop();

        videoDownloader.setIsHandlingMsgTypeVideo(false);

        Tools.showAppIconBadge(this,account);
    }

    /**
     * With no group photo, the default wallpaper matching dark mode is used. A cached grey
     * thumbnail is decoded and shown on the UI thread.
     */
    protected void applyTargetPhotoWallPaper() {
        String photoPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        if (photoPath.isEmpty()) {
            AndroidUtilities.runOnUIThread(() -> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER);
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                } else {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            });
        } else {
            String greyPhotoPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "grey", account);
            if (!greyPhotoPath.isEmpty()) {
                AndroidUtilities.runOnUIThread(() -> {
                    File photoFile = new File(greyPhotoPath);
                    if (photoFile.exists()) {
                        Bitmap mbitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                        mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mChatRoomBackgroundImg.setImageBitmap(mbitmap);
                    }
                });

            } else {
                // Otherwise the greyscale copy is built on the calling thread and saved as
                // thumb_grey.png under the group's download folder. Write errors are only printed,
                // and the bitmap is still applied.
                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                Bitmap greyscaleBm = PictureUtil.toGrayscale(bm);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                greyscaleBm.compress(Bitmap.CompressFormat.PNG, 100, bos);

                File userImageFolder = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File folder = new File(userImageFolder, String.valueOf(groupInfo.getId()));
                File f = new File(folder, "thumb_grey" + ".png");

                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(f);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setChatRoomBackgroundImg(greyscaleBm);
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
        // The cached name is applied at once so the room shows a background without waiting. The
        // database lookup then runs on the global queue, and the wallpaper is reapplied only when
        // the name changed, the cache was empty or isForce is set.
        String beforeWallpaperName = GlobalData.getInstance(account).getWallpaperCacheMap().get(groupInfo.getId());
        applyWallpaperByName(beforeWallpaperName);
        Tools.globalQueue.postRunnable(() -> {
            String wallpaperName = dbManager.getGroupWallpaperNameById(groupInfo.getId());
            if(wallpaperName == null || wallpaperName.isEmpty()) {
                wallpaperName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
            }
            GlobalData.getInstance(account).getWallpaperCacheMap().put(groupInfo.getId(), wallpaperName);
            if(beforeWallpaperName == null || !beforeWallpaperName.equals(wallpaperName) || isForce) {
                applyWallpaperByName(wallpaperName);
            }
        });
    }

    private void applyWallpaperByName(String wallpaperName) {
        if (wallpaperName == null || wallpaperName.isEmpty()) {
            applyOriDefaultWallpaper();
        } else {
            // Substring checks, with the avatar check first, so a name containing both markers
            // uses the avatar wallpaper.
            if (wallpaperName.contains("avatar_wallpaper")) {
                applyTargetPhotoWallPaper();
            } else if (wallpaperName.contains("admin_wallpaper")) {
                applyAdminWallpaper();
            } else {
                applyCustomizeRoomWallpaper(wallpaperName);
            }
        }
    }

    private void applyAdminWallpaper() {
        if (!groupInfo.getBackgroundKey().isEmpty()) {
            String groupWallpaperPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
            File groupWallpaperFile = new File(groupWallpaperPath);
            if (groupWallpaperFile.exists()) {
                AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(this, mChatRoomBackgroundImg, groupWallpaperPath));
            } else {
                PictureUtil.downloadGroupBackgroundFile(groupInfo.getId(), groupInfo.getBackgroundKey(), new PictureUtil.OnFinishListener() {
                    @Override
                    public void finish() {
                        String groupWallpaperPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
                        File groupWallpaperFile = new File(groupWallpaperPath);
                        if (groupWallpaperFile.exists()) {
                            AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(instance, mChatRoomBackgroundImg, groupWallpaperPath));
                        } else {
                            // The download finished but no file exists. Clearing the key makes the
                            // forced reapply take the default branch instead of downloading again.
                            AndroidUtilities.runOnUIThread(() -> {
                                groupInfo.setBackgroundKey("");
                                updateChatWallpaper(true);
                            });
                        }
                    }
                }, account);
            }
        } else {
            applyOriDefaultWallpaper();
        }
    }

    private void applyOriDefaultWallpaper() {
        AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER));
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00));
        } else {
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00));
        }
    }

    @Override
    protected void onStop() {
        SyncTimeUtil.getTime();
        super.onStop();

        // Remove ChatRoom activity from listener
        MqttClientManager.getInstance(account).removeMqttListener(this);

        // Stops media playback, then clears the current chat room name so the room is no longer
        // marked as open.
        if(adapter != null) {
            adapter.stopMedia();
        }

        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("");
        if (countDownHandler != null) {
            countDownHandler.stop();
        }
    }

    private void showBottomBtnVisibility() {
        scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;

        // scrollWhenNotFromNewest compares the stored first position with the new one to tell
        // scroll direction, so the field must be updated only after that call.
        if (isLoadDataNotFromNewest) {

            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            mFirstVisibleMessagePosition = firstVisibleItem;
            return;
        }


        mFirstVisibleMessagePosition = firstVisibleItem;

        int lastVisibleMessagePosition = firstVisibleItem + visibleItemCount;

        // The scroll button stays hidden while the font size bar is shown.
        if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE) {
            btnScrollToBottom.setVisibility(View.GONE);
        } else {
            btnScrollToBottom.setVisibility(lastVisibleMessagePosition < totalItemCount ? View.VISIBLE : View.GONE);
        }

        // Reaching the last row clears the unread count and its badge.
        if (lastVisibleMessagePosition == totalItemCount) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
        } else {
            fAtLastMessage = false;
        }

        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            extendMessageList(false, false);
        }


        handleDateText();
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            lastLoadMsgTime = 0L;
        }
        // Older rows load only when moving up (the first visible index dropped) onto row 0 and the
        // oldest stored message is not yet loaded. Newer rows load only when moving down with the
        // last row visible, the newest not yet loaded and lastLoadMsgTime at 0, which a touch
        // scroll resets.
        if (mFirstVisibleMessagePosition > firstVisibleItem && firstVisibleItem == 0 && !isAddOldestMessage) {
            loadOlderData();
        }else if (mFirstVisibleMessagePosition <= firstVisibleItem && firstVisibleItem + visibleItemCount == totalItemCount && !isAddNewestMessage && lastLoadMsgTime == 0L) {
            loadNewerData(true);
        }
    }

    private void loadOlderData() {
        // Item 0 is the anchor for the query, so an empty or missing adapter loads nothing.
        if(adapter == null || adapter.getCount() < 1) {
            return;
        }
        Log.d(TAG, "loadOlderData");
        ArrayList<GroupChatMessage> newMsgList;
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            newMsgList = dbManager.getOlderGroupMessagesByServerTimeAndAccount(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), 40, speakerAccount);
        } else {
            newMsgList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), 40);
        }
        int offset = 40;
        // Fewer than the 40 requested means the oldest stored message has been reached.
        isAddOldestMessage = newMsgList.size() < offset;
        isAddNewestMessage = false;
        // Older rows go in front of the current list.
        newMsgList.addAll(targetMessageList);
        targetMessageList = newMsgList;

        // Counted before the trim below: the number of prepended rows plus one, so the row that
        // was first stays near the top. Example: 60 shown, 40 older fetched, list 100, position
        // 41.
        int position = targetMessageList.size() - adapter.getCount() + 1;

        // Trimming keeps the oldest 100 and drops the newest end, which is why isAddNewestMessage
        // was cleared above.
        if (targetMessageList.size() > 100) {
            targetMessageList = targetMessageList.subList(0, 100);
        }
        adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);

        if (position < targetMessageList.size()) {
            messageList.setSelection(position);
        }
    }

    private void refreshTargetMessageList() {
        if(adapter.getCount() == 0) {
            return;
        }

        ArrayList<GroupChatMessage> newMsgList = new ArrayList<>();
        int refreshSize = getTargetSize(targetMessageList);


        int newItemListSize;
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            newItemListSize = dbManager.getRefreshGroupMessagesByServerTimeAndAccount(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), refreshSize, newMsgList, speakerAccount);
        } else {
            newItemListSize = dbManager.getRefreshGroupMessagesByServerTime(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), refreshSize, newMsgList);
        }

        // Getting back fewer rows than the list held means the refresh reached the newest message.
        // Failed messages are then appended unless a filter on another speaker is active.
        isAddNewestMessage = newItemListSize < targetMessageList.size();
        if(isAddNewestMessage && (!filterBySpeaker || (filterBySpeaker && speakerAccount.equals(account)))) {
            dbManager.getFailedGroupMessages(groupInfo.getId(), newMsgList);
        }

        this.targetMessageList = newMsgList;

        runOnUiThread(() -> {
            adapter.setChatMessage(newMsgList, false, -1,false, speakerAccount);
        });
    }

    // At least 20, not counting the failed messages at the end of the list
    private int getTargetSize(List<GroupChatMessage> messages) {
        int failedCount = 0;
        // Counts only the trailing run of failed messages and stops at the first one that is not
        // failed. Example: 30 messages with the last 4 failed gives 26. 10 messages gives 20.
        for (int i = messages.size() - 1; i >= 0 && checkIsFailed(messages.get(i)); i--) {
            failedCount++;
        }
        return Math.max(20, messages.size() - failedCount);
    }

    /**
     * Only the user's own messages count, only after 15 minutes (900000 ms) by synced time, and
     * only when the status is below the threshold for its type or, for types 6 and 8, equal to
     * 404. Other owners and other types are never failed.
     */
    private boolean checkIsFailed(GroupChatMessage msg) {
        long limitTime = 15 * 60 * 1000L;//15分鐘
        long nowTime = SyncTimeUtil.getTime();
        if (msg.getOwner().equals(account)) {
            if (nowTime - msg.getTrTime() > limitTime) {
                return (msg.getMsgType() == 0 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 2 && msg.getStatus() < 3)
                        || (msg.getMsgType() == 3 && msg.getStatus() < 2)
                        || (msg.getMsgType() == 6 && msg.getStatus() < 4)
                        || (msg.getMsgType() == 6 && msg.getStatus() == 404)
                        || (msg.getMsgType() == 7 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 33 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 34 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 8 && msg.getStatus() < 2)
                        || (msg.getMsgType() == 8 && msg.getStatus() == 404)
                        || (msg.getMsgType() == 700 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 701 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 702 && msg.getStatus() < 1);
            }
        }
        return false;
    }

    private void loadNewerData(final boolean isNeedScroll) {
        if(adapter.getCount() == 0) {
            return;
        }

        Log.d(TAG, "loadNewerData");
        int result;
        int offset = 40;
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            result = dbManager.getNewerGroupMessagesByServerTimeAndAccount(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(), offset, targetMessageList, speakerAccount);
        } else {
            result = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(), offset, targetMessageList);
        }
        // Fewer than the 40 requested means the newest stored message is now in the list, and only
        // then are failed messages appended at the end.
        isAddNewestMessage = result < 40;
        isAddOldestMessage = false;
        int position = -1;
        if (isAddNewestMessage) {
            dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
        } else {
            // Keeps the newest 100. Example: 130 rows, removePos 30, visibleItemCount 8, position
            // 100 - 30 - 8 = 62. Position stays -1 when no trim happens, and a negative result
            // never moves the list.
            if (targetMessageList.size() > 100) {
                int removePos = targetMessageList.size() - 100;
                targetMessageList = targetMessageList.subList(removePos, targetMessageList.size());

                position = targetMessageList.size() - removePos - visibleItemCount;
            }
        }

        adapter.setChatMessage(targetMessageList, false, -1, isNeedScroll, speakerAccount);

        if (position > -1) {
            messageList.setSelection(position);
        }


    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItemPosition = firstVisibleItem + visibleItemCount;

        if (lastVisibleItemPosition < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);
            if (unreadCount > 0) {
                textNewMessageCount.setVisibility(View.VISIBLE);
            }
        } else if (lastVisibleItemPosition == totalItemCount) {
            if (isAddNewestMessage) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
                btnScrollToBottom.setVisibility(View.GONE);
            }
        }
    }

    private void handleDateText() {

        // At row 0 the date frame hides only after the top has been reached, and the first such
        // time is skipped through isFirstHide.
        if (mFirstVisibleMessagePosition != 0) {
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();
            // Guards against a position past the adapter's end before the item is read.
            if (mFirstVisibleMessagePosition >= adapter.getCount()) {
                return;
            }
            GroupChatMessage message = (GroupChatMessage) adapter.getItem(mFirstVisibleMessagePosition);
            textDate.setText(MessageDateTimeConverter.getChatRoomDateTimeString(message.getTrTime()));
        } else {
            if (mIsScrollToTopMessage) {
                if (!isFirstHide) {
                    dateFrame.setVisibility(View.INVISIBLE);

                } else {
                    isFirstHide = false;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
           extendMessageList(false, false);
        }
    }

    private void extendMessageList(boolean isReLoadAll, boolean dontJumpScroll) {
        // Runs on a forced reload, or at row 0 while the top is not yet reached and the list is
        // not in windowed mode. lastDisplayCount holds the count from before it grows, to detect a
        // reload that returned nothing new.
        if(isReLoadAll || (mFirstVisibleMessagePosition == 0 && !mIsScrollToTopMessage && !isLoadDataNotFromNewest)) {
            int lastDisplayCount = mDisplayCount;
            updateDisplayCount(0, true, false);
            ArrayList<GroupChatMessage> messages = new ArrayList<>();

            long beforeTime = SyncTimeUtil.getTime();
            if (filterBySpeaker && !speakerAccount.isEmpty()) {
                dbManager.getGroupMessagesByAccount(groupInfo.getId(), getDisplayCount(), messages, speakerAccount);
            } else {
                dbManager.getGroupMessages(groupInfo.getId(), getDisplayCount(), messages);
            }
            long totalTime = SyncTimeUtil.getTime() - beforeTime;
            Log.i(TAG, "getGroupMessages TotalTime = " + totalTime);

            Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);

            // Fewer rows than requested means the local store is exhausted. For groups where
            // AdminLevelUtil.isMemberChatHistoryNewMembers holds, older history is then requested
            // from the server unless a request already came back empty.
            if (messages.size() < mDisplayCount) {
                mIsScrollToTopMessage = true;
                if(!mIsGetToEmpty && AdminLevelUtil.isMemberChatHistoryNewMembers(groupInfo.getAdminLevel())) {
                    // A full reload that returned exactly the previous count stops further
                    // requests, restores the count and leaves the adapter unchanged.
                    if(isReLoadAll && !dontJumpScroll && lastDisplayCount == messages.size()) {
                        mIsGetToEmpty = true;
                        mDisplayCount = lastDisplayCount;
                        return;
                    }
                    getPrevMessages(getFirstServerTime(messages));
                }
            }

            updateDisplayCount(messages.size(), false, false);
            // The number of rows added at the top, so the previous first row stays in view.
            // Example: 20 shown, 40 loaded, selection 20.
            int selection = messages.size() - adapter.getCount();
            adapter.setChatMessage(messages, getIsNoReadEnable(), -1, true, speakerAccount);
            if (!dontJumpScroll) {
                Log.d(TAG, "extendMessageList");
                messageList.setSelection(selection);
            }
            targetMessageList = messages;

            // More than 100 rows switches to windowed loading, handled by scrollWhenNotFromNewest
            // from then on.
            if(messages.size() > 100) {
                isLoadDataNotFromNewest = true;
            }
        }
    }

    /**
     * Returns the server time of the first message whose server time differs from getTime(). If
     * there is none, it returns the current synced time, so the request starts from now.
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

    private void getPrevMessages(long latestServerTime) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get RevMessage:" + response);
                try {
                    int result = response.getInt("status");
                    if (result == 1) {
                        JSONArray messageArray = response.getJSONArray("message");
                        int length = messageArray.length();
                        // An empty reply, or one where no entry parses, sets mIsGetToEmpty so no
                        // further server requests are made.
                        if (length == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }

                        ArrayList<GetMessageBean> messageBeans = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            GetMessageBean messageBean = new GetMessageBean();
                            if (messageBean.parseFromJsonObject(messageArray.getJSONObject(i))) {
                                messageBeans.add(messageBean);
                            }

                        }
                        if (messageBeans.size() == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }
                        PrevMessageHandler.getInstance(account).handlePrevMessages(messageBeans);
                    } else {
                        // Clearing the flag lets a later scroll to the top retry. noNetworkHandle
                        // leaves it set.
                        mIsScrollToTopMessage = false;
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "Get RevMessage response json error :" + e);
                    mIsScrollToTopMessage = false;
                }
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(this) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get RevMessage receiveErrorResponse");
                mIsScrollToTopMessage = false;
            }

            @Override
            public void noNetworkHandle() {
            }
        };

        // Example: group id 42 gives "chatroom/42/MessageBox".
        String destinationName = String.format("chatroom/%s/MessageBox", groupInfo.getId());
        String token = PreferenceUtil.getInstance().getToken(account);
        AccountManager.getInstance().getPrevMessage(account, token, destinationName, latestServerTime, responseListener, errorListener);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Each tracked id refreshes the list once and is then dropped, so a repeated delivery
        // callback does nothing.
        if (sendMessage.containsKey(token.getMessageId())) {
            refresh();
            sendMessage.remove(token.getMessageId());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // This topic only rebuilds the quick chat list and skips every other handler.
        if (topic.equals("QuickChatListRefresh")) {
            setQuickChatItemList(false);
            return;
        }

        // An empty topic is a plain refresh signal. The list scrolls only when the user is already
        // at the last message.
        if (topic.isEmpty()) {
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
            return;
        }
        Log.d(TAG, "messageArrived()... topic=" + topic);
        Gson gson = new Gson();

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
                // The group id is the second path segment, so "x/42" gives 42. A non-numeric
                // segment throws NumberFormatException.
                String groupIdStr = topic.split("/")[1];
                if (groupInfo.getId() == Long.parseLong(groupIdStr)) {
                    String beforeBgKey = groupInfo.getBackgroundKey();
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
                    String afterBgKey = groupInfo.getBackgroundKey();
                    // The key is compared before and after reloading, so the wallpaper is redrawn
                    // only when the background actually changed.
                    if (!afterBgKey.equals(beforeBgKey)) { //if backgroundKey is changed, update bg
                        updateChatWallpaper(true);
                    }
                }
                break;

            case RefreshMessageContent:
                // Here the group id is the third segment, so "a/b/42" gives 42.
                String groupId = topic.split("/")[2];
                if (groupInfo.getId() == Long.parseLong(groupId)) {
                    refreshNoScroll();
                }
                break;
            case ExtendMessage:
                // This id comes from the payload, not the topic.
                String id = message.toString().split("/")[1];
                if (groupInfo.getId() == Long.parseLong(id)) {

                    extendMessageList(true, false);
                }
                break;
        }
    }

    private void handleQRCodeToken(String topic) {
        String receiverId = topic.split("/")[1];
        if (groupInfo.getId() == Long.parseLong(receiverId))
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
    }

    private void handleRemoteControl(Gson gson, MqttMessage message) {
        RemoteControl remoteEvent = DataManager.fromJson(gson, new String(message.getPayload()), RemoteControl.class);
        Log.d(TAG, "KICK ANNOUNCE:" + new String(message.getPayload()));
        if (remoteEvent != null) {
            switch (remoteEvent.getType()) {
                // After a kick, the activity closes. The toast is shown only when someone other
                // than this account did the kick.
                case 12:
                    fKicked = true; // 表示已被踢，不处理 member list 的变化
                    PersonalAnnounceContent kickEvent = DataManager.fromJson(gson, remoteEvent.getContent(),
                            PersonalAnnounceContent.class);
                    if (!kickEvent.getInviter().equals(account)) {
                        Toast.makeText(this, "You kicked by " + kickEvent.getInviter(),
                                Toast.LENGTH_LONG).show();
                    }
                    hideProgressDialog();
                    finishWithAnimate();
                    break;
                // This only reloads the group info from the database and leaves the screen as it
                // is.
                case 101:
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
                    break;
            }
        }
    }

    private void handleGroupTitleAndMemberList(String topic) {
        long receiverId = Long.parseLong(topic.split("/")[1]);
        if (groupInfo == null || receiverId != groupInfo.getId()) {
            return;
        }
        // Once kicked, member-list updates are ignored while the activity finishes.
        if (fKicked) {
            return;
        }
        groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        // The database can return null here. Return before the header and adapter use it.
        if (groupInfo == null) {
            return;
        }
        setHeader();
        adapter.refreshReceiverList(groupInfo);
        refreshNoScroll();
    }

    private void handleGroupMessageBox(Gson gson, MqttMessage message, String topic) {
        long receiverId = Long.parseLong(topic.split("/")[1]);
        if (groupInfo == null || receiverId != groupInfo.getId()) {
            return;
        }

        String msgJson = new String(message.getPayload());
        // The marker payloads "read", "refreshPost" and "" are checked before parsing. Any other
        // payload must be a JSON object with an integer "type", or parsing throws.
        if (msgJson.equals("read"))
            return;
        if (msgJson.equals("refreshPost")) {
            if (receiverId == groupInfo.getId())
                getPostCardData();
            return;
        }
        if (msgJson.equals("")) {
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
            return;
        }

        JsonObject jsonObject = (JsonObject) new JsonParser().parse(msgJson);
        int type = jsonObject.get("type").getAsInt();
        boolean fReceiveMessage = false;
        boolean fReceiveForward = false;

        // Type 30 updates only the pinned list and skips the message refresh.
        if (type == 30) {
            pinMessageAdapter.updatePinMessageList();
            return;
        }

        if (type == 11) {
            if (account.equals(jsonObject.get("user_id")))
                return;
            if (adapter != null) {
                adapter.setNeedRefreshReadCount(true);
            }
        } else if (type == 0 ||
                type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7 ||
                type == 8 ||
                type == 33) {
            // These types count as new incoming messages. They play a tone unless muted, and they
            // raise the unread count while the user is scrolled up.
            fReceiveMessage = true;
            if (!checkMute())
                Tools.playReceiveRingTone();
        } else if (type == 70) {
            // Type 70 lowers the unread count, which is floored at zero.
            fReceiveForward = true;
        }
        // When "from" is 3, the pinned list is updated in addition to the normal refresh below.
        if (jsonObject.has("from")) {
            int from = jsonObject.get("from").getAsInt();
            if (from == 3) {
                pinMessageAdapter.updatePinMessageList();
            }
        }

        // If the user has scrolled up, two type-0 messages raise unreadCount from 0 to 2, and a
        // following type-70 message lowers it to 1.
        if (fAtLastMessage) {
            refresh();
        } else {
            if (fReceiveMessage) {
                unreadCount++;
            } else if (fReceiveForward) {
                if (unreadCount > 0) {
                    unreadCount--;
                }
            }
            refreshNoScroll();
        }
    }

    private void handleUserAlive(String topic) {
        String userId = topic.split("/")[1];
        // The user id is lowercased before it is looked up in the member list.
        if (groupInfo.getMemberList().contains(userId.toLowerCase())) {
            adapter.notifyDataSetChanged();
        }
    }

    private void handleFeedbackMessage(MqttMessage message) {
        try {
            String msgJson = new String(message.getPayload());
            FeedbackMessage feedbackMessage = new FeedbackMessage(msgJson);
            // Only valid feedback for this chatroom refreshes the list. A parse failure is
            // recorded to Crashlytics instead of escaping the MQTT callback.
            if (feedbackMessage.getIsValid() && feedbackMessage.getChatroomId() == groupInfo.getId()) {
                refreshNoScroll();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "on Activity Result:" + requestCode + ":" + resultCode + ":" + data);
        if (data != null) {
            // The intent action is handled before requestCode. A null action is mapped to ""
            // because a switch on a null String throws.
            switch (data.getAction() != null ? data.getAction() : "") {
                case "ACTION_SEND_IMAGE_CHATROOM":
                    String imagePath = data.getStringExtra("imagePath");
                    if (imagePath == null || imagePath.isEmpty()) {
                        break;
                    }
                    if (getScheduleTaskTime() > 0) {
                        sendScheduleImage(data, getScheduleTaskTime());
                        setScheduling(false);
                    } else {
                        sendImage(data);
                    }
                    // Returning here keeps the requestCode switch from handling the same result
                    // again.
                    return;
                case "ACTION_SEARCH_CHATROOM":
                    Object object = getRoomData(data.getStringExtra("PARAM_ROOM_DATA"));
                    if (object instanceof GroupInfo) {
                        showSearchLayout();
                    } else if (object instanceof Contact) {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction("ACTION_SEARCH_CHATROOM");
                        // The contact goes back with a "c" prefix, the same format getRoomData
                        // parses.
                        broadIntent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) object).getAccountName());
                        setResult(RESULT_OK, broadIntent);
                        finishWithAnimate();
                    }
                    return;
                case "ACTION_GOTO_GROUP_CHATROOM_MSGID":
                    if (resultCode == RESULT_OK) {
                        long msgId = data.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                        if (msgId != -1) {
                            // The id is only stored here, and the scroll happens later.
                            scrollToMsgId = msgId;
                            return;
                        }
                    }
                    // If the result is not OK or there is no id, handling falls through to the
                    // requestCode switch.
                    break;
                default:
                    break;
            }
        }

        switch (requestCode) {
            case 2:
                handleReqTakePicture(resultCode);
                break;

            case 3:
                handleReqSelectPicture(resultCode, data);
                break;

            case 4:
                handleReqVideoRecord(resultCode, data);
                break;

            case 5:
                handleReqSelectVideo(resultCode, data);
                break;

            case 14:
                handleReqFoward(resultCode, data);
                break;

            case 16:
                if (resultCode == RESULT_OK) {
                    finishWithAnimate();
                }
                break;

            case 53:
                if (resultCode == RESULT_OK) {
                    // A message id takes precedence over an image path in the same result.
                    long msgId = data.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                    if (msgId != -1) {
                        scrollToMsgId = msgId;
                    } else {
                        String path = data.getStringExtra("imagePath");
                        if (path != null && !path.isEmpty()) {
                            sendImage(data);
                        }
                    }
                }
                break;

            case 21:
                handleReqChatRoomSetting(resultCode, data);
                break;

            case 27:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case 37:
                if (resultCode == RESULT_OK) {
                    getPostCardData();
                    String post = data.getStringExtra("PARAM_NEW_POST");
                    sendGroupMessagePresenter.sendCustomMessage(groupInfo, post, 700);
                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;

            case 41:
                // Both RESULT_OK and 100 cause the post cards to reload.
                if (resultCode == RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;

            case 43:
                refreshPostReadTime();
                break;

            case 76:
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.updatePinMessageList();
                }
                break;

            case 11:
                handleReqEditGroupName(resultCode, data);
                break;

            case 500:
                handleReqCallFailed(resultCode, data);
                break;

            case 77:
                if (resultCode == RESULT_OK) {
                    LatLng myLatLng = data.getParcelableExtra(ShareMyLocationActivity.PARAM_MY_LATLNG);
                    String curTitle = data.getStringExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS);
                    sendGroupMessagePresenter.sendTextMessage(groupInfo, curTitle, null, -1.0F, myLatLng);
                }
                break;

            case 48:
                if (resultCode == RESULT_OK) {
                    // The server key check is flagged before any sync is queued.
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
                    if (data != null) {
                        if (Tools.isSubAccount(account)) {
                            // On the single-thread executor, duplicate cleanup for sub-accounts
                            // finishes before upload, and upload always precedes download.
                            mSafeBoxExecutor.execute(() -> {
                                SyncKeepModel.getInstance(account).handleDuplicateData();
                            });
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
                        // The dialog is hidden as soon as the jobs are queued, not when they
                        // finish.
                        hideProgressDialog();
                    }
                }
                break;

            case 24:
                handleReqChangeReadToDeleteTime(resultCode, data);
                break;

            case 26:
                handleReqShareContact(resultCode, data);
                break;

            case 38:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        String path = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File file = new File(path);
                        // The limit is 1024 * 1024 * 100 = 104,857,600 bytes, which fits in an
                        // int. The name limit counts bytes in the default charset, so 50
                        // three-byte characters make 150 bytes and are rejected.
                        if (file.length() > 1024 * 1024 * 100) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.title_size));
                            builder.setMessage(getString(R.string.text_sizeovered, file.getName()));
                            builder.setPositiveButton(getString(R.string.btn_ok), null);
                            builder.setCancelable(false);
                            builder.show();
                        } else if (file.getName().getBytes().length > 130) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.file_name_is_too_long));
                            builder.setPositiveButton(getString(R.string.btn_ok), null);
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            sendFileMessage(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_group_send_file_msg, null, this);
        Tools.setMarketingMissionLog(38, account);
        // The send runs off the UI thread, and the flag is cleared only after the presenter call
        // returns.
        new Thread(() -> {
            sendGroupMessagePresenter.sendFileMessage(groupInfo, file);
            hasUnsended = false;
        }).start();
    }

    /**
     * The prefix selects the type: "g" plus a group id, "c" plus an account name, or "l" plus a
     * long. An unknown prefix, a bad number or a null dataId gives null.
     */
    private Object getRoomData(String dataId) {
        Object result = null;
        try {
            if (dataId.startsWith("g")) {
                long groupId = Long.parseLong(dataId.substring(1));
                GroupInfo group = DataManager.getInstance().getCurrentGroup();
                // The in-memory current group is reused when its id matches. Otherwise the group
                // is read from the database.
                if (group == null || group.getId() != groupId) {
                    result = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                } else {
                    result = group;
                }
            } else if (dataId.startsWith("c")) {
                result = SecureCommDBManager.getInstance(account).getContactByAccountName(dataId.substring(1));
            } else if (dataId.startsWith("l")) {
                result = Long.parseLong(dataId.substring(1));
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    private void handleReqSelectFile(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                String path = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                File file = new File(path);
                // The same 100 MiB limit as the file picker result applies here.
                if (file.length() > 1024 * 1024 * 100) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.title_size));
                    builder.setMessage(getString(R.string.text_sizeovered, file.getName()));
                    builder.setPositiveButton(getString(R.string.btn_ok), null);
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    sendFileMessage(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleReqEditGroupName(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String title = data.getStringExtra("PARAM_TITLE");
            // The name is updated only on the local groupInfo. The title is shown as
            // "name(count)", for example "Team(5)".
            groupInfo.setGroupName(title);
            int memberCount = groupInfo.getMemberCount();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title + "(" + memberCount + ")");
            }
        } else if (resultCode != RESULT_CANCELED) {
            finishWithAnimate();
        }
    }

    private void handleReqSelectPicture(int resultCode, Intent data) {
        // Null data is ignored, even when the result is OK.
        if (data == null) return;
        if (resultCode == RESULT_OK) {
            boolean isVideo = data.getBooleanExtra("isVideo", false);
            if (isVideo) {
                sendVideoAction(data.getStringExtra("data"), false);
            } else {
                // A positive schedule time sends the image as scheduled, then leaves scheduling
                // mode.
                if (getScheduleTaskTime() > 0) {
                    sendScheduleImage(data, getScheduleTaskTime());
                    setScheduling(false);
                } else {
                    sendImage(data);
                }
            }
        }
    }

    private void sendScheduleImage(Intent data, long time) {
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        Tools.setMarketingMissionLog(34, account);
        showProgressDialog();
        showMenu(MenuState.Normal);

        new Thread(() -> {
            String path = data.getStringExtra("imagePath");
            String imageMsg = data.getStringExtra("imageMessage");
            if (path != null && !path.isEmpty()) {
                Log.d(TAG, "imagePath: " + path);
                // handleImage fills imagePoint, and the width and height are read back from it
                // after the call.
                Point imagePoint = new Point(0, 0);
                File[] files = PictureUtil.handleImage(path, imagePoint, account);
                // For a GIF that yields at least two files, the array is cut to the first two
                // files and the original GIF is added as the third entry.
                if (path.endsWith(".gif") && (files != null && files.length > 1)) {
                    files = new File[]{files[0], files[1], new File(path)};
                }
                int imageWidth = imagePoint.x, imageHeight = imagePoint.y;
                sendGroupMessagePresenter.sendScheduleImage(groupInfo, files, imageWidth, imageHeight, imageMsg, time);
                hasUnsended = false;
            } else {
                String choose = data.getStringExtra("data");
                // Multiple picks are separated by '|'. The pipe is escaped because split takes a
                // regex. Each image is sent on its own with an empty caption, and any null file
                // result is skipped.
                String[] chooses = choose.split("\\|");
                for (int i = 0; i < chooses.length; i++) {
                    String choo = chooses[i];
                    Log.d(TAG, "choose image:" + choo);
                    if (choo == null) {
                        // The toast is posted through the handler because this code runs on a
                        // worker thread.
                        mHandler.post(() -> {
                            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Point imagePoint = new Point(0, 0);
                        File[] files = PictureUtil.handleImage(choo, imagePoint, account);
                        if (choo.endsWith(".gif") && (files != null && files.length > 1)) {
                            files = new File[]{files[0], files[1], new File(choo)};
                        }
                        int imageWidth = imagePoint.x, imageHeight = imagePoint.y;
                        if (files != null) {
                            sendGroupMessagePresenter.sendScheduleImage(groupInfo, files, imageWidth, imageHeight, "", time);
                            hasUnsended = false;
                        }
                    }
                }
            }
        }).start();
        // This runs on the calling thread right after the worker starts, so the flag is cleared
        // before any image is sent.
        hasUnsended = false;
    }

    private void sendImage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
        showMenu(MenuState.Normal);
        String imagesPathData = data.getStringExtra("data");
        String imagePath = data.getStringExtra("imagePath");
        final String imageMessage = data.getStringExtra("imageMessage");

        // A single imagePath takes precedence over the "|"-separated list in "data".
        if (imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            // Width and height are read from this point after handleImage. They stay 0 if it is
            // not filled.
            Point imageSize = new Point(0, 0);

            File[] image = PictureUtil.handleImage(imagePath, imageSize, account);

            // A GIF whose handling produced more than one file is sent as three files: the two
            // handled outputs followed by the original GIF. The length check guards the access to
            // index 1.
            if (imagePath.endsWith(".gif") && image != null && image.length > 1) {
                File[] images = new File[3];
                images[0] = image[0];
                images[1] = image[1];
                images[2] = new File(imagePath);
                image = images;
            }

            final int width = imageSize.x;
            final int height = imageSize.y;

            Tools.setMarketingMissionLog(34L, account);
            sendGroupMessagePresenter.sendImageMessage(groupInfo, image, width, height, imageMessage);
            hasUnsended = false;
        } else if (imagesPathData != null) {
            // Images from a multiple selection are processed one by one off the UI thread. Toasts
            // go back through mHandler.
            new Thread() {
                public void run() {
                    // The pipe is escaped because split takes a regular expression.
                    String[] imagesPath = imagesPathData.split("\\|");
                    for (String imagePath : imagesPath) {
                        Log.d(TAG, "choose image:" + imagePath);

                        if (null == imagePath) {
                            mHandler.post(() -> {
                                Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            });
                            continue;
                        }

                        Point imageSize = new Point(0, 0);
                        File[] image = PictureUtil.handleImage(imagePath, imageSize, account);
                        try {
                            if (imagePath.endsWith(".gif")) {
                                File f = new File(imagePath);
                                // For multiple selection, the original GIF is attached only if it
                                // exists and is under 10 * 1024 * 1024 = 10,485,760 bytes.
                                // Otherwise only the handled files are sent.
                                if (f.exists() && f.length() < 10 * 1024 * 1024  && image != null && image.length > 1) {
                                    File[] images = new File[3];
                                    images[0] = image[0];
                                    images[1] = image[1];
                                    images[2] = new File(imagePath);
                                    image = images;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        final int width = imageSize.x;
                        final int height = imageSize.y;

                        // An image that handleImage could not process is skipped without a
                        // message.
                        if (image != null) {
                            Tools.setMarketingMissionLog(34L, account);
                            sendGroupMessagePresenter.sendImageMessage(groupInfo, image, width, height, "");
                            hasUnsended = false;
                        }
                    }
                }
            }.start();
        }
    }

    private void sendVideo(String videoFilePath, boolean isDeleteSource) {
        Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
        showMenu(MenuState.Normal);
        // An empty path shows an error instead of sending.
        if (videoFilePath.isEmpty()) {
            Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                Toast.LENGTH_SHORT).show();
            return;
        }
        Tools.setMarketingMissionLog(35L, account);
        sendGroupMessagePresenter.sendVideoMessage(groupInfo, videoFilePath, isDeleteSource);
    }

    private void handleReqTakePicture(int resultCode) {
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
            showMenu(MenuState.Normal);
            // The path check and the draw dialog run on the global queue, and the toast is posted
            // back to the UI thread. The photo goes to the draw dialog rather than being sent
            // directly.
            Tools.globalQueue.postRunnable(() -> {
                if (mCurrentPhotoPath.isEmpty()) {
                    AndroidUtilities.runOnUIThread(() -> {
                        Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                            Toast.LENGTH_SHORT)
                            .show();
                    });
                    return;
                }
                PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
            });
        }
    }

    private void handleReqVideoRecord(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                    Toast.LENGTH_SHORT).show();
                return;
            }
            // true is passed because this file was recorded for the message; a video picked from
            // storage passes false.
            sendVideoAction(mCurrentVideoPath, true);
        } else {
            Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
            // When recording is cancelled, the file prepared at mCurrentVideoPath is removed.
            VideoRecordUtil.deleteVideoFile(AnonymousRoomActivity.this, mCurrentVideoPath);
        }
    }

    private void handleReqSelectVideo(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            mCurrentVideoPath = data.getStringExtra("data");
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                    Toast.LENGTH_SHORT).show();
                return;
            }
            sendVideoAction(mCurrentVideoPath, false);
        }
    }

    private void handleReqFoward(int resultCode, Intent data) {
        // Each target opens its own room type and this room closes. For a group, the current group
        // is set before the new room opens.
        if (resultCode == RESULT_OK && null != data && null != data.getExtras()) {
            Parcelable param = data.getParcelableExtra("PARAM_CONTACT");

            if (param instanceof Contact) {
                Contact contact = (Contact) param;
                if (null == contact) {
                    return;
                }

                Intent intent = new Intent(this, DefaultChatRoomActivity.class);
                intent.putExtra("KEY_CONTACT", contact);
                goActivity(intent);
                finishWithAnimate();
            } else if (param instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) param;
                DataManager.getInstance().setCurrentGroup(groupInfo);
                Intent intent = new Intent(this, AnonymousRoomActivity.class);
                intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
                goActivity(intent);
                finishWithAnimate();
            }
        }

        // Checkboxes and the menu are reset whatever the result, including cancel.
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
    }

    private void handleReqChatRoomSetting(int resultCode, Intent data) {
        if (null != data) {
            String action = data.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_SEARCH_CHATROOM":
                        showSearchLayout();
                        break;
                }
            }
        }

        // The group is reloaded after settings may have changed it. If it no longer exists in the
        // database, the room closes instead of showing old data.
        GroupInfo oldGroupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        if (null == oldGroupInfo) {
            finishWithAnimate();
            return;
        } else {
            groupInfo = oldGroupInfo;
        }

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

    private void updateChatroomTitle(GroupInfo groupInfo) {
        if (null != groupInfo) {
            textTitle.setText(groupInfo.getGroupName());
        }
    }

    private void handleReqCallFailed(int resultCode, Intent data) {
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
    }

    private void handleReqChangeReadToDeleteTime(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {


            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
            // Keeps the burn switch in step with the setting: a non-zero setting means on and zero
            // means off. switchBurnToDelete is called only when the two disagree.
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
        if (resultCode == RESULT_OK) {
            String shareContacts = data.getStringExtra("SHARED_CONTACTS");
            // The contacts come as one comma-separated string, and each entry is sent as a
            // separate message. An empty string gives one empty entry, which is still passed on.
            String[] sharedList = shareContacts.split(",");

            for (String contact : sharedList) {
                sendContactInfo(contact);
            }
        }
        // The menu is reset whatever the result.
        showMenu(MenuState.Normal);
    }

    private void doUploadVideo() {
        // One key per video. It is the password for both archives and is saved in the message JSON
        // by saveVideoText.
        final String finalZipPassword = SecureKeyUtil.getInstance().createAesKey();


        // A local placeholder message is saved before transcoding so it can show in the list at
        // once. Its JSON is filled in step by step later.
        final long messageId = saveVideoText(mCurrentVideoPath, finalZipPassword);
        hasUnsended = false;

        refresh();

        // The account is captured now, so both uploads use the account that was active when
        // sending started.
        String nowAccount = account;
        // Transcoding fills the first 20% of the progress, the uploads the remaining 80%.
        VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener =
            new VideoRecordUtil.MediaTranscoderUIListener() {
                @Override
                public void onThumbCompleted(File thumbFile) {
                    updateVideoMessage(messageId, thumbFile);
                    handleScrollBar();
                }

                @Override
                public void onUITranscodeProgress(double progress) {
                    // A transcode progress of 0.5 shows (int) (20 * 0.5) = 10. A finished
                    // transcode reaches 20, where the upload stage starts.
                    adapter.setVideoProgress(messageId, (int) (20 * progress));
                }

                @Override
                public void onUITranscodeCompleted(File[] files) {
                    // Database writes, metadata reading and zipping run on a separate thread.
                    new Thread() {
                        @Override
                        public void run() {
                            updateVideoMessage(messageId, files);
                            // Status moves 1 → 2 → 3 as the stages finish: 1 after transcoding, 2
                            // once the thumbnail key is stored, 3 once the video key is stored. A
                            // failure leaves the message at the last status reached.
                            dbManager.updateGroupMessageStatusById(messageId, 1);

                            handleScrollBar();

                            runOnUiThread(() -> {
                                // The bar is pinned at 20, the end of the transcoding share, until
                                // upload progress arrives.
                                adapter.setVideoProgress(messageId, 20);
                            });

                            // The archive sits next to its source with ".zip" appended, e.g.
                            // "a.mp4" becomes "a.mp4.zip".
                            final File destFile0 = new File(files[0].getAbsolutePath() + ".zip");
                            // Any archive left at this path is removed first, so the new archive
                            // holds only this file.
                            if (destFile0.exists()) {
                                destFile0.delete();
                            }

                            try {
                                ZipUtil.zipFile(destFile0.getAbsolutePath(), files[0], finalZipPassword);
                            } catch (ZipException e) {
                                runOnUiThread(() -> {
                                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                });
                                e.printStackTrace();
                                return;
                            }

                            final File destFile1 = new File(files[1].getAbsolutePath() + ".zip");
                            if (destFile1.exists()) {
                                destFile1.delete();
                            }

                            try {
                                ZipUtil.zipFile(destFile1.getAbsolutePath(), files[1], finalZipPassword);
                            } catch (ZipException e) {
                                runOnUiThread(() -> {
                                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                });
                                e.printStackTrace();
                                return;
                            }

                            int taskId = FileManager.getInstance().uploadFileV3(
                                new AccountManager.OnResponseListener() {
                                    @Override
                                    public void onRequestSuccess(final Object data) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                FileData thumb = (FileData) data;
                                                GroupChatMessage message = dbManager.getGroupMessageById(messageId);
                                                if (null == message) {
                                                    return;
                                                }

                                                // The archive is only marked for removal when the VM
                                                // exits; it is not deleted here.
                                                destFile0.deleteOnExit();

                                                JsonObject jsonObject = new JsonParser().parse(message.getMsg()).
                                                    getAsJsonObject();
                                                jsonObject.addProperty("thumb_key", thumb.getKey());
                                                jsonObject.addProperty("preview_image_url",
                                                    ServerConstant.getS3Domain(thumb.getKey()));
                                                dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                                dbManager.updateGroupMessageStatusById(messageId, 2);
                                                refreshNoScroll();

                                                FileManager fm = FileManager.getInstance();
                                                // The video upload starts only inside the
                                                // thumbnail's success callback. This way thumb_key
                                                // is already in the message JSON before video_key is
                                                // added, and a failed thumbnail upload never sends
                                                // the video.
                                                final int videoTask = fm.uploadFileV3(
                                                    new AccountManager.OnResponseListener() {
                                                        @Override
                                                        public void onRequestSuccess(final Object data) {
                                                            new Thread() {
                                                                @Override
                                                                public void run() {
                                                                    mHandler.post(() -> {
                                                                        adapter.removeVideoProgress(messageId);
                                                                        refreshNoScroll();
                                                                    });
                                                                    FileData video = (FileData) data;
                                                                    GroupChatMessage message = dbManager.getGroupMessageById(messageId);
                                                                    if (null == message) {
                                                                        return;
                                                                    }

                                                                    destFile1.deleteOnExit();

                                                                    JsonObject jsonObject = new JsonParser().parse(message.getMsg()).
                                                                        getAsJsonObject();
                                                                    jsonObject.addProperty("video_key", video.getKey());
                                                                    jsonObject.addProperty("video_url",
                                                                        ServerConstant.getS3Domain(video.getKey()));
                                                                    dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                                                    dbManager.updateGroupMessageStatusById(messageId, 3);

                                                                    // The message goes out only after both keys are
                                                                    // stored. The 6 matches the value saveVideoText
                                                                    // stores with the message.
                                                                    sendGroupMessagePresenter.sendMessageById(groupInfo,
                                                                        messageId,
                                                                        6);
                                                                    refreshNoScroll();
                                                                }
                                                            }.start();

                                                        }

                                                        @Override
                                                        public void onRequestFail(Exception e) {
                                                            Toast.makeText(AnonymousRoomActivity.this,
                                                                R.string.info_service_error,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        }
                                                    },
                                                    PreferenceUtil.getInstance().getAccountId(nowAccount),
                                                    PreferenceUtil.getInstance().getToken(nowAccount),
                                                    destFile1, (key, progress) -> {
                                                        // Upload progress fills the last 80%. For example,
                                                        // an upload at 50% shows 20 + 50 * 80 / 100 = 60.
                                                        // Multiplying before dividing keeps integer
                                                        // precision; dividing first would turn every
                                                        // progress below 100 into 0.
                                                        mHandler.post(() -> adapter.setVideoProgress(messageId, 20 + progress * 80 / 100));
                                                    });
                                                // This replaces the thumbnail task id stored for the
                                                // same message, so the map holds the current upload
                                                // task for each message.
                                                synchronized (uploadFileTask) { uploadFileTask.put(messageId, videoTask); }

                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        Toast.makeText(AnonymousRoomActivity.this,
                                            R.string.info_service_error,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    }
                                },
                                PreferenceUtil.getInstance().getAccountId(nowAccount),
                                PreferenceUtil.getInstance().getToken(nowAccount),
                                destFile0, (key, progress) -> {
                                    Log.d(TAG, key + " x " + progress);
                                });

                            // The id of the running thumbnail upload is stored per message. The
                            // video upload's id overwrites it later.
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


        VideoRecordUtil.handleVideo(this, messageId, mCurrentVideoPath, mediaTranscoderUIListener, true, account);

    }

    /**
     * Video URLs, keys and sizes start empty or 0. They are filled in by updateVideoMessage and
     * the upload callbacks. The same timestamp is used for both time fields.
     */
    private long saveVideoText(String videoPath, String key) {
        Long timestamp = SyncTimeUtil.getTime();

        long id = dbManager.saveGroupMessage(
            groupInfo.getId().longValue(),
            6,
            -1,
            account,getReceiver(),
            MqttMessageUtil.createLocalVideoMessage("", "",
                "", videoPath, 0, 0, key, 0),
            1,
            0,
            "",
            timestamp.longValue(),
            true,
            0,
            timestamp.longValue(),
            -1,
            PreferenceUtil.getInstance().getUUID(account),
            groupInfo.getRead_to_delete_millisecond());

        return id;
    }

    private void updateVideoMessage(long messageId, File thumbFile) {
        GroupChatMessage message = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
        // Only thumb_path changes; the other fields of the stored JSON are kept.
        jsonObject.addProperty("thumb_path", thumbFile.getAbsolutePath());
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    private void updateVideoMessage(long messageId, File[] videoFiles) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // files[1] is treated as the video and files[0] as the thumbnail, matching the archive
        // order in doUploadVideo.
        mediaMetadataRetriever.setDataSource(videoFiles[1].getAbsolutePath());
        GroupChatMessage message = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
        jsonObject.addProperty("video_path", videoFiles[1].getAbsolutePath());
        jsonObject.addProperty("video_size", videoFiles[1].length());
        // The duration is read from the file's metadata and stored as reported, in milliseconds.
        jsonObject.addProperty("video_duration", Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    @Override
    public void onBackPressed() {
        SyncTimeUtil.getTime();

        // Open menus are closed first. Back from forward or delete mode also shows the quick chat
        // bar again. Only with no menu open does back leave the room.
        if (currentState == MenuState.GifMenu
            || currentState == MenuState.TopMenu
            || currentState == MenuState.CallMenu
            || currentState == MenuState.BottomMenu
            || currentState == MenuState.RecordMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if (currentState == MenuState.ForwardMenu
            || currentState == MenuState.DeleteMenu
            || currentState == MenuState.GifMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
            quickChatLayout.setVisibility(View.VISIBLE);
        } else {
            finishWithAnimate();
        }
    }

    private void saveInputText() {
        // There is no group to save the draft to, so nothing is stored.
        if (null == groupInfo) {
            return;
        }

        // An existing draft JSON is updated so its other fields are kept; only type and text are
        // overwritten. With no draft, a new object is written.
        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject data = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            data.addProperty("type", currentMode);
            data.addProperty("text", editMessage.getText().toString());
            dbManager.updateGroupInputText(groupInfo.getId(), data.toString());
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("type", currentMode);
            data.addProperty("text", editMessage.getText().toString());
            dbManager.updateGroupInputText(groupInfo.getId(), data.toString());
        }
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    /**
     * Grows or resets the number of messages to display. Loading from the bottom adds 20 each time
     * (20, 40, 60). Otherwise the count follows the last visible index with a floor of 20, so
     * index 7 gives 20 and index 35 gives 35.
     */
    public void updateDisplayCount(int lastVisibleIndex, boolean getFromBottom, boolean isTabToScroll) {
        if (getFromBottom) {
            mDisplayCount += 20;
        } else {
            if (lastVisibleIndex < 20) {
                mDisplayCount = 20;
            } else {
                mDisplayCount = lastVisibleIndex;
            }
        }
        // A tap-to-scroll ends the pending scroll-to-top state.
        if (isTabToScroll) {
            mIsScrollToTopMessage = false;
        }
    }

    public void setSpeakerLastMessage(GroupChatMessage speakerLastMessage) {
        // Ignored while no speaker account is set, so the stored message is left unchanged.
        if (speakerAccount.isEmpty())
            return;
        this.speakerLastMessage = speakerLastMessage;
        // The label may not exist yet. When it does, it is hidden whenever the derived text is
        // empty.
        if (this.textLastMsg != null) {
            String msg = getLastMsgContent(this.speakerLastMessage);
            this.textLastMsg.setText(msg);
            this.textLastMsg.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private String getLastMsgContent(GroupChatMessage message) {
        String msg = "";
        if (message != null) {
            try {
                // announcement messages are described by their status
                if (message.getMsgType() == 100 && message.getStatus() != 100) {
                    if (message.getStatus() == 301) {
                        return message.getMsg();
                    }

                    if (message.getStatus() == 500) {
                        long deleteTime = Long.parseLong(message.getMsg());
                        if (deleteTime == 0) {
                            return getString(R.string.msg_you_disabled_disappearing_messages);
                        } else {
                            return getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(deleteTime));
                        }
                    } else {
                        GroupAnncounceContent announceContent = DataManager.fromJson(new Gson(), message.getMsg(), GroupAnncounceContent.class);
                        if (announceContent == null) {
                            return msg;
                        }
                        String actor;
                        switch (message.getStatus()) {
                            case 11:
                                // Joined names arrive comma-separated and are spaced for display,
                                // so "a,b" becomes "a, b".
                                String joinUsers = announceContent.getMessage().replace(",", ", ");
                                return getString(R.string.group_announce_11, announceContent.getActor(), joinUsers);
                            case 12:
                                actor = announceContent.getActor();
                                String leaveUser = announceContent.getMessage();
                                // The same name in actor and message means the actor left on their
                                // own, which uses the single-name string.
                                if (actor.equals(leaveUser)) {
                                    return getString(R.string.group_announce_12_2, actor);
                                } else {
                                    leaveUser = leaveUser.replace(",", ", ");
                                    return getString(R.string.group_announce_12_1, actor, leaveUser);
                                }
                            case 13:
                                try {
                                    // If the body is not JSON or has no "title", the raw message
                                    // text is shown in its place.
                                    JsonObject obj = new JsonParser().parse(announceContent.getMessage()).getAsJsonObject();
                                    msg = getString(R.string.group_announce_13, announceContent.getActor(), obj.get("title").getAsString());
                                } catch (Exception e) {
                                    msg = getString(R.string.group_announce_13, announceContent.getActor(), announceContent.getMessage());
                                }
                                break;
                            case 17:
                                msg = getString(R.string.group_announce_12_2, announceContent.getActor());
                                break;
                            case 28:
                                if (announceContent.getState() == 0) {
                                    msg = getString(R.string.group_announce_28_0, announceContent.getUserName());
                                } else {
                                    msg = getString(R.string.group_announce_28_1, announceContent.getUserName());
                                }
                                break;
                            case 26:
                                String addedRoleUsers = announceContent.getMessage().replace(",", ", ");
                                return getString(R.string.group_announce_26, announceContent.getActor(), addedRoleUsers);
                            case 27:
                                String deletedRoleUsers = announceContent.getMessage().replace(",", ", ");
                                return getString(R.string.group_announce_27, announceContent.getActor(), deletedRoleUsers);
                            case 18:
                                msg = getString(R.string.group_announce_18, announceContent.getActor());
                                break;
                            case 23:
                                // This case reads "content" from the outer message JSON, not from
                                // the parsed announcement.
                                String content = new JsonParser().parse(message.getMsg()).getAsJsonObject().get("content").getAsString();
                                msg = getString(R.string.group_announce_12_2, content);
                                break;
                            case 70:
                                msg = getString(R.string.group_announce_70, announceContent.getMessage());
                                break;
                        }
                        // Statuses without a case return "", which hides the last-message line.
                        return msg;
                    }
                }

                if (message.getMsgType() == 2 || message.getMsgType() == 102) {
                    // Media types read as "sent" when the owner is the current account and as
                    // "received" otherwise. The sender slot is filled with "".
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_image) : getString(R.string.msg_receive_image_group, "");
                } else if (message.getMsgType() == 3) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_voice) : getString(R.string.msg_receive_voice_group, "");
                } else if (message.getMsgType() == 6) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_video_group) : getString(R.string.msg_receive_video_group, "");
                } else if (message.getMsgType() == 7) {
                    msg = message.getOwner().equals(account) ? getString(R.string.you_send_gif) : getString(R.string.receive_gif, "");
                } else if (message.getMsgType() == 8 || message.getMsgType() == 105) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_file) : getString(R.string.msg_receive_file, "");
                } else if (message.getMsgType() == 33) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_sticker) : getString(R.string.msg_receive_sticker, "");
                } else if (message.getMsgType() == 34) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_contact) : getString(R.string.msg_receive_contact, "");
                } else if (message.getMsgType() == 104) {
                    msg = getString(R.string.msg_loading);
                } else if (message.getMsgType() == 103) {
                    msg = getString(R.string.announce_attach_not_support);
                } else if (message.getMsgType() == 400) {
                    msg = getString(R.string.removed_message);
                } else if (message.getMsgType() == 401) {
                    msg = getString(R.string.expired_message);
                } else if (message.getMsgType() == 402) {
                    msg = getString(R.string.decode_fail_message);
                } else if (message.getMsgType() == 130) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    int isJoin = messageBean.getConferenceCall();
                    // Only values 1 and 2 produce text; any other value leaves "".
                    if (isJoin == 1) {
                        msg = getString(R.string.join_conference_call, "");
                    } else if (isJoin == 2) {
                        msg = getString(R.string.leave_conference_call, "");
                    }
                } else if (message.getMsgType() == 700) {
                    msg = getString(R.string.msg_receive_new_post, "");
                } else if (message.getMsgType() == 701) {
                    msg = getString(R.string.msg_receive_share_post, "");
                } else if (message.getMsgType() == 906) {
                    msg = getString(R.string.item_kanban_card_forward, "");
                } else if (message.getMsgType() == 702) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    if (message.getOwner().equals(account)) {
                        msg = messageBean.getNoteCreatorName().equals(account) ? getString(R.string.msg_new_comment_5) : getString(R.string.msg_new_comment_4,
                                getOrCreateContact(messageBean.getNoteCreatorName(), 0).getNameForDisplay());
                    } else {
                        if (messageBean.getNoteCreatorName().equals(account)) {
                            msg = getString(R.string.msg_new_comment_3, message.getOwnerName(), PreferenceUtil.getInstance().getNickName(account));
                        } else {
                            Contact noteCreator = getOrCreateContact(messageBean.getNoteCreatorName(), 0);
                            msg = getString(R.string.msg_new_comment_3, message.getOwnerName(), noteCreator.getNameForDisplay());
                        }
                    }
                } else if (message.getMsgType() == 900) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_log_2, messageBean.getCardTitle(), messageBean.getBoardTitle());
                } else if (message.getMsgType() == 901) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_log_12, messageBean.getCardTitle(), messageBean.getBoardTitle(), messageBean.getNewBoardTitle());
                } else if (message.getMsgType() == 902) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_log_19, messageBean.getCardTitle());
                } else if (message.getMsgType() == 903) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_card_expire_soon, messageBean.getCardTitle());
                } else if (message.getMsgType() == 904) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_card_expired, messageBean.getCardTitle());
                } else {
                    // Any other type is expected to be a JSON object. Only a "msg" field is shown,
                    // so objects without it give "". With parse_mode "HTML" the markup is reduced
                    // to plain text, and on API 24+ the flags keep line breaks around headings and
                    // list items.
                    JsonObject messageObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
                    if (messageObject.has("msg")) {
                        msg = messageObject.get("msg").getAsString();
                        if (messageObject.has("parse_mode") && messageObject.get("parse_mode").getAsString().equals("HTML")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                msg = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY
                                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST).toString();
                            } else {
                                msg = Html.fromHtml(msg).toString();
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
        return msg;
    }

    public void goFreeCallActivity(Contact contact, boolean isVideoCall) {
        // The permission check comes first, so a device without call rights never reaches the busy
        // check.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // The call is refused while an RTC call is active with its screen open, a group call is
        // not idle, or the phone is not idle.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null
                || !GroupCallActivity.isGroupCallStateIdle()
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
            return;
        }

        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
        } else {
            Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
            String callType = isVideoCall ? "video" : "audio";

            // useOutsideApp is set before leaving for the call screen. The result returns with
            // request code 500.
            useOutsideApp = true;
            startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, callType, "GroupChatRoomActivity"), 500);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    private void showDeleteSelectionDialog(final ArrayList<GroupChatMessage> selectedMessage) {
        String title = getString(R.string.delete_selection_title);
        // Three items when delete-for-everyone is allowed, otherwise two. Index 0 is
        // delete-for-me, the last index is cancel, and the middle one, if present, is
        // delete-for-everyone.
        final CharSequence[] buttons = new CharSequence[enableDeleteForEveryone(selectedMessage) ? 3 : 2];
        for (int i = 0; i < buttons.length; i++) {
            if (i == 0) {
                buttons[i] = (selectedMessage.size() <= 1 ? getString(R.string.text_delete_for_me_1) : getString(R.string.text_delete_for_me_2, selectedMessage.size()));
            } else if (i == buttons.length - 1) {
                buttons[i] = getString(R.string.btn_cancel);
            } else {
                buttons[i] = (selectedMessage.size() <= 1 ? getString(R.string.text_delete_for_everyone_1) : getString(R.string.text_delete_for_everyone_2, selectedMessage.size()));
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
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
                                // With only two items, index 1 is cancel, so this check keeps it
                                // from deleting for everyone.
                                if (buttons.length > 2) {
                                    doDeleteMessage(selectedMessage, true);
                                }
                                break;
                        }
                    }
                })
                .create();
        dialog.show();
    }

    private boolean enableDeleteForEveryone(ArrayList<GroupChatMessage> listMessage) {
        return Tools.enableDeleteForEveryoneByGroup(listMessage, account);
    }

    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null && (intent.getType().equals("video/mp4") || intent.getType().equals("video/*"))) {
                super.startActivity(intent);
            } else {
                // This exact data string is swallowed and never queued or started.
                if (intent.getData().toString().equals("www.messenger.example/detect.html")) {
                    return;
                }
                linkQueue(intent, 1);
            }
        } else {
            super.startActivity(intent);
        }
    }

    // mode 0: open a link queued within the last 500 ms, 1: queue a link, 2: clear the queue
    private synchronized boolean linkQueue(Intent intent, int mode) {
        if (mode == 0) {
            if (intentMap.size() == 0) {
                return false;
            }
            Intent link = null;
            for (Map.Entry<Long, Intent> entry : intentMap.entrySet()) {
                long ts = entry.getKey();
                Intent value = entry.getValue();
                if (ts + 500 > System.currentTimeMillis()) {
                    link = value;
                    break;
                }
            }
            intentMap.clear();
            if (link != null) {
                customStartActivity(link);
                return true;
            }
        } else if (mode == 1) {
            if (intentMap.size() > 0) {
                intentMap.clear();
            }
            intentMap.put(System.currentTimeMillis(), intent);
        } else if (mode == 2) {
            intentMap.clear();
        }
        return false;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long value) {
        super.onSetReadToDeleteSelectButton(value);
        Log.d(TAG, "on set value" + value);
        // Nothing is saved or refreshed without group info. After saving, the list jumps to the
        // bottom only if it was already at the last message, and otherwise keeps its scroll
        // position.
        if (groupInfo != null) {
            saveChangeReadToDeleteAnnounce(value);
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
        }
    }

    private void saveChangeReadToDeleteAnnounce(long value) {
        // This row is written with message type 100 and status 500, and the chosen value is stored
        // as text in the msg field. getLastMsgContent reads that pair back and parses the text as
        // a long, with 0 meaning disappearing messages are off. The second time argument is the
        // current sync time plus 600000 ms, which is 10 minutes.
        dbManager.saveGroupMessage(groupInfo.getId(), 100, 0, "", "", String.valueOf(value), 0, 0, "", SyncTimeUtil.getTime(),
                false, 0, SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000, 1, 500, SyncTimeUtil.getTime(), 0, "", 0, 0);
    }

    private void showChangeReadToDeleteToast(long value) {
        // A value of 0 means disappearing messages were turned off.
        if (value == 0) {
            Toast.makeText(this, getString(R.string.msg_you_disabled_disappearing_messages), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(value)), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void toastMessage(int resId) {
        // Every callback below does nothing unless this activity is the current one. Some of them
        // arrive off the UI thread, which is why UI work is posted with runOnUiThread.
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        runOnUiThread(() -> Toast.makeText(AnonymousRoomActivity.this, getString(resId), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void saveMessageDone() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        runOnUiThread(() -> {
            refreshToBottom();
            editMessage.setText("");
        });
    }

    @Override
    public void sendPinMessageSuccess() {
        // This log is written before the foreground check, so it is recorded even when the room is
        // not showing.
        Tools.setMarketingMissionLog(31L, account);
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        pinMessageAdapter.updatePinMessageList();
    }

    @Override
    public void deliveryComplete() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        // Back to the initial value of -1 once delivery is confirmed.
        lastSendTime = -1;
        runOnUiThread(() -> {
            checkMute();
            refreshNoScroll();
        });
    }

    private boolean checkMute() {
        SecureCommApplication.getContext();
        // Muted when push is off for the account, the group is muted, or the group relation is
        // anything other than 1. The reasons are logged only when muted.
        boolean mute = !PreferenceUtil.getInstance().getEnablePush(account) || Tools.isMute(groupInfo) || groupInfo.getRelation() != 1;
        if (mute) {
            Log.d(TAG, "Mute global setting: " + !PreferenceUtil.getInstance().getEnablePush(account));
            Log.d(TAG, "Mute group setting: " + Tools.isMute(groupInfo));
            Log.d(TAG, "Mute when group inviting: " + (groupInfo.getRelation() != 1));
        }
        return mute;
    }

    @Override
    public void sendScheduleMessageSuccess(final long scheduleTime) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        runOnUiThread(() -> {
            editMessage.setText("");
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
            Date d = new Date(scheduleTime);
            showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_success_group, dateFormat.format(d), groupInfo.getGroupName()), R.string.btn_ok);
        });
    }

    @Override
    public void sendScheduleMessageFail(int errorType, int code) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        hideProgressDialog();
        // errorType 0 shows the service error with its code. Codes 22 and 23 under errorType 1
        // show the invalid-time dialog. Any other errorType only hides the progress dialog.
        if (errorType == 0)
            showToast(getString(R.string.info_service_error) + " (" + code + ")");
        else if (errorType == 1) {
            if (code == 22 || code == 23)
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
            else
                showToast(getString(R.string.info_service_error) + " (" + code + ")");
        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        pinMessageAdapter.updatePinMessageList();
        hideProgressDialog();
    }

    @Override
    public void deleteScheduleMessageFail(int errorType, int code) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        hideProgressDialog();
        if (errorType == 0)
            showToast(getString(R.string.info_service_error) + " (" + code + ")");
        else if (errorType == 1) {
            // Code 21 under errorType 1 gets its own dialog. Other codes show the service error
            // with the code.
            if (code == 21)
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
            else
                showToast(getString(R.string.info_service_error) + " (" + code + ")");
        }
    }

    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean error) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        runOnUiThread(() -> adapter.setUploadVideoProgress(messageId, progress));
    }

    @Override
    public void setFileUploadingProgress(long timestamp, int progress, boolean isGroup) {

        // Progress is applied only while this activity is the current one. runOnUiThread keeps the
        // adapter change on the UI thread, whichever thread reports the progress.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> adapter.setUploadFileProgress(timestamp, progress));
        }
    }

    @Override
    public void resendTimeOut() {
        // Like upload progress, a resend timeout refreshes the scroll bar only while this activity
        // is in front.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            handleScrollBar();
        }
    }

    private void goGroupCallActivity() {

        if (GlobalData.isEnableGroupCall()) {
            // All three checks must pass: no app call, no phone call and no group call in
            // progress. Otherwise the busy dialog is shown and nothing starts.
            if (isRtcCallStateIdle() && isTelephonyCallStateIdle() && GroupCallActivity.isGroupCallStateIdle()) {
                Intent intent = new Intent(this, GroupCallActivity.class);
                // The extra named GROUP_ID carries the whole groupInfo object, not just its id.
                intent.putExtra("GROUP_ID", groupInfo);
                goActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.callout_busy))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            }

        } else {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
        }

    }

    private boolean isRtcCallStateIdle() {
        // Counts as idle if either the manager state is idle or no RtcCallActivity instance
        // exists. A stale non-idle state with no call screen open does not block a group call.
        return RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null;
    }

    private boolean isTelephonyCallStateIdle() {
        // telephonyManager must be set before this runs.
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    private void showReminderBottomSheet(GroupChatMessage message, String userReplyString) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        // Collapses the persistent sheet so it is not left expanded under the dialog.
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // Each label is built from milliseconds that match the minutes its click handler passes.
        // For example, 300000 / 60000 = 5 and 10800000 / 60000 = 180.
        final View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        ((TextView) view.findViewById(R.id.lyt_inFiveMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));
        ((TextView) view.findViewById(R.id.lyt_inFifteenMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));
        ((TextView) view.findViewById(R.id.lyt_inAnHourTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));
        ((TextView) view.findViewById(R.id.lyt_inThreeHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));
        ((TextView) view.findViewById(R.id.lyt_inSixHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));
        ((TextView) view.findViewById(R.id.lyt_inTwelveHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(5, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(15, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(60, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(180, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(360, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(720, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            customizeClicked(message, userReplyString, true);

        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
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
        // The field is cleared on dismiss, so the null checks in the handlers skip dialogs that
        // are already gone. The next show builds a fresh dialog.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void goContactThumbDetailView(Contact contact) {

        String filePath = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        // An empty path opens no viewer.
        if (!filePath.isEmpty()) {
            showContactImageViewer(filePath);
        }
    }

    private void showContactImageViewer(String filePath) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(this);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }

        });
        OnDismissListener onDismiss = () -> {
            // Restores the themed toolbar colour that was replaced with black while the viewer was
            // open.
            toolbar.setBackgroundColor(Tools.getAttrColor(AnonymousRoomActivity.this, R.attr.color_bg_toolbar));
            invalidateOptionsMenu();
        };
        ArrayList<String> images = new ArrayList<>();
        images.add(filePath);
        // The toolbar turns black and the menu is rebuilt before the viewer opens, and both are
        // undone in onDismiss.
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        // The viewer holds a single image and can be closed by swiping or by the overlay's back
        // button.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage).withOverlayView(contactCardImageOverlayView).withDismissListener(onDismiss).allowSwipeToDismiss(true).show();
    }

    private void loadImage(ImageView imageView, String url) {
        Tools.displayImageFromFilePathFull(AnonymousRoomActivity.this, imageView, url);
    }

    private void sendUpdateProgressBarMessage(Object messageId, int progress, long delayMills) {

        // what is 0, arg1 carries the progress and obj carries the message id.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = progress;
        msg.obj = messageId;
        // With no handler the progress message is dropped. The adapter is set again on every send
        // so the handler updates the one in use now.
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delayMills);
        }
    }

    private void sendRemoveProgressBarMessage(Object messageId, int progress, long delayMills) {

        // Builds the same message as sendUpdateProgressBarMessage: what 0, progress in arg1, id in
        // obj.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = progress;
        msg.obj = messageId;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delayMills);
        }
    }

    public void showShareFunctionBottomSheet(GroupChatMessage item) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);
        ((LinearLayout) view.findViewById(R.id.lyt_forward)).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            ArrayList<GroupChatMessage> items = new ArrayList<>();
            items.add(item);
            goForwardActivity(items);
        });
        ((LinearLayout) view.findViewById(R.id.lyt_add_post)).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onAddToPostClick(item);
        });
        ((LinearLayout) view.findViewById(R.id.lyt_add_to_safebox)).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeBoxClick(item);
        });
        LinearLayout layout = view.findViewById(R.id.lyt_add_to_mobile);
        // The save-to-phone row appears only when the media file is on disk. This also limits
        // onSafeToMobile to the types checkIsFileExists accepts.
        layout.setVisibility(checkIsFileExists(item) ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeToMobile(item);
        });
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

    private boolean checkIsFileExists(GroupChatMessage message) {
        int msgType = message.getMsgType();
        // The path is read from the parsed message content, not from the message row.
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), msgType);
        // 2: image, 6: video, 8: file
        switch (msgType) {
            case 2:
                return new File(msgContentBean.getImage_path()).exists();
            case 6:
                return new File(msgContentBean.getVideo_path()).exists();
            case 8: {
                return new File(msgContentBean.getFile_path()).exists();

            }
        }
        // Every other message type counts as having no local file.
        return false;
    }

    private void onSafeToMobile(GroupChatMessage message) {
        int msgType = message.getMsgType();
        // Other types do nothing. Their row is hidden because checkIsFileExists returns false for
        // them.
        switch (msgType) {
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

    /**
     * This method will show contact card dialog according to If it is a friend
     */
    public void showContactCard(Contact contact) {

        // Three cards: friend bot, friend non-bot and non-friend. Each gets its own set of click
        // handlers.
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact,
                        v -> {
                            // Favorite toggle: flip the flag, persist it, refresh the cached
                            // contact, then swap the star icon if the clicked view is an
                            // ImageView.
                            contact.setFavorite(!contact.getFavorite());
                            dbManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> {
                            goSettingActivity(contact);
                        },
                        v -> {
                            goChatRoom(contact, SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName()));
                        },
                        v -> {
                            shareContact(contact);
                        },
                        false, account);
            } else {
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, tagList,
                        v -> {
                            goContactThumbDetailView(contact);
                        },
                        v -> {
                            goTagActivity(contact);
                        },
                        v -> {
                            shareContact(contact);
                        },
                        v -> {

                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> {
                            goSettingActivity(contact);
                        },
                        v -> {
                            // Chat needs a key unless the contact is a bot. Both call buttons need
                            // a key.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                goChatRoom(contact, getOrCreateChatroom(contact));
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(this, contact,
                    v -> {
                        showProgressDialog();
                        // The last argument is 0 for names starting with "@" and 1 for all others.
                        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(jsonObject -> DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class))
                                .subscribe(data -> {
                                    hideProgressDialog();
                                    // Only status 1 marks the contact as a friend. It updates the
                                    // in-memory contact, both database flags and the cache,
                                    // fetches the profile and drops the recommendation, in that
                                    // order. Then the card is closed.
                                    if (data.getStatus() == 1) {
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        dbManager.updateFriend(contact.getAccountName(), true);
                                        dbManager.updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        FunctionViewUtil.getInstance().hideDialog();
                                    } else if (data.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                                    } else {
                                        showErrorToast();
                                    }
                                }, throwable -> {
                                    // The progress dialog is hidden on every outcome, including a
                                    // thrown error.
                                    hideProgressDialog();
                                    showErrorToast();
                                    throwable.printStackTrace();
                                });
                    },
                    v -> {
                        goContactThumbDetailView(contact);
                    },
                    account);
        }

    }

    private void shareContact(Contact contact) {

        // The shared message is built from the account name only. The card closes after
        // ForwardActivity starts.
        String content = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", content);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Opens tag editing for a single contact, not a group, and closes the card.
     */
    private void goTagActivity(Contact contact) {
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        } else {
            // Only non-announcement rooms need a contact. With a null contact this returns early,
            // so the card stays open and the activity is not finished.
            if (contact == null) return;
            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        }
        FunctionViewUtil.getInstance().hideDialog();
        // This room is closed once the other chat room is opened.
        finishWithAnimate();
    }

    private void goSettingActivity(Contact contact) {
        // Makes sure a room exists before its id is read for the settings screen.
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        // The room key is "c" followed by the account name. The result comes back with request
        // code 21.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // Keeps creating a room and reading it back until the lookup returns one, so callers
            // never get null from this method.
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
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

    private void createPostAction() {
        Intent intent = new Intent(this, CreatePostActivity.class);
        // The group id is passed as a String. The result comes back with request code 37.
        intent.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        intent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        goActivityForResult(intent, 37);
    }

    private void goKanBan() {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, true);
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        // The menu is returned to Normal before the board opens.
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    private void goKanBanAndCreateCard(GroupChatMessage message) {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        intent.putExtra(KanbanBoardActivity.PARAM_CREATE_CARD_DIRECTLY, true);
        // The message travels as an extra, so GroupChatMessage must stay Serializable or
        // Parcelable for this to compile.
        intent.putExtra("EXTRA_KANBAN_MESSAGE", message);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    @Override
    protected void sendIsTypingMessage() {

        // No typing notice is sent when no-read is enabled, the room has more than 100 members, or
        // the relation is not 1.
        if (getIsNoReadEnable() || groupInfo.getMemberCount() > 100 || groupInfo.getRelation() != 1) {
            return;
        }
        WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE1, groupInfo.getId());
    }

    /**
     * Asks for a custom mute length of 0–30 days, 0–23 hours and 0–59 minutes. The dialog cannot
     * be dismissed by tapping outside it.
     */
    private void showCustomTimeSelector() {

        final View dialogView = getLayoutInflater().inflate(R.layout.delete_time_picker, null);

        final NumberPicker numberPickerDay = dialogView.findViewById(R.id.numberPicker1);
        final NumberPicker numberPickerHour = dialogView.findViewById(R.id.numberPicker2);
        final NumberPicker numberPickerMinute = dialogView.findViewById(R.id.numberPicker3);


        numberPickerDay.setMinValue(0);
        numberPickerDay.setMaxValue(30);
        numberPickerDay.setDisplayedValues(Tools.getNumberDisplayStr(31));
        numberPickerHour.setMinValue(0);
        numberPickerHour.setMaxValue(23);
        numberPickerHour.setDisplayedValues(Tools.getNumberDisplayStr(24));
        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder builder = new AlertDialog.Builder(AnonymousRoomActivity.this);
        //set title for alert dialog
        builder.setTitle(getString(R.string.btn_cutomize));
        //set content view for alert dialog
        builder.setView(dialogView);
        //performing positive action
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
            long day = numberPickerDay.getValue();
            long hour = numberPickerHour.getValue();
            long minute = numberPickerMinute.getValue();
            // An all-zero pick only closes the dialog and leaves the mute state unchanged, so this
            // dialog never passes 0 (unmute) to updateKeepMuteMillisecond.
            if (day == 0 && hour == 0 && minute == 0) {
                dialog.cancel();
            } else {
                // Fields are long, so the sum cannot overflow int: 30 days gives 2,592,000,000 ms,
                // above the int maximum. For example, 1 day 2 hours 5 minutes gives 86,400,000 +
                // 7,200,000 + 300,000 = 93,900,000 ms.
                long delay = day * 24 * 60 * 60 * 1000 + hour * 60 * 60 * 1000 + minute * 60 * 1000;
                updateKeepMuteMillisecond(delay);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // getButton returns buttons only after show(), so the colors must be set after this point.
        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));

        Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    private void showMuteBottomSheet() {
        // get the bottom sheet behavior
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);

        view.findViewById(R.id.lyt30Minutes).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 30 min = 1,800,000 ms. The 2 h (7,200,000) and 8 h (28,800,000) values also fit in
            // int.
            updateKeepMuteMillisecond(30 * 60 * 1000);
        });

        view.findViewById(R.id.lyt2Hours).setOnClickListener(view12 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(2 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lyt8Hours).setOnClickListener(view13 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(8 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lytCustomize).setOnClickListener(view14 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }

            showCustomTimeSelector();

        });

        view.findViewById(R.id.lytUntilTurnBackOn).setOnClickListener(view15 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // -1 selects mute until turned back on.
            updateKeepMuteMillisecond(-1);
        });

        view.findViewById(R.id.lytCancel).setOnClickListener(view16 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Set after show(). The field is cleared on dismiss, which is why each item listener
        // checks for null before dismissing.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * period -1 mutes with no end time (keep time 0, mute flag true). Exactly 0 unmutes. Any other
     * value is a duration that is stored as an absolute end time on the synced clock, with the
     * mute flag false. The label and icons are refreshed before the result is written to the
     * database.
     */
    private void updateKeepMuteMillisecond(long period) {
        if (period == -1) {
            groupInfo.setKeepMuteMillisecond(0);
            groupInfo.setMute(true);
        } else if (period == 0) {
            groupInfo.setKeepMuteMillisecond(0);
            groupInfo.setMute(false);
        } else {
            // For example, 30 minutes at synced time T stores T + 1,800,000.
            long muteTime = period + SyncTimeUtil.getTime();
            groupInfo.setKeepMuteMillisecond(muteTime);
            groupInfo.setMute(false);
        }

        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        showNoDisturbIcon(getNoDisturbIconType(groupInfo));
        SecureCommDBManager.getInstance(account).updateGroupKeepMuteMillisecond(groupInfo);
    }

    private void galleryAddPic(File f) {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void saveImage(GroupChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String imagePath = msgContentBean.getImage_path();
        String gifPath = msgContentBean.getGif_path();
        File filePath = new File(imagePath);
        File fileGif = new File(gifPath);
        File fileSource;

        String fileName;
        // If the GIF file exists, it is saved in preference to the still image, and its name is
        // kept unchanged.
        if (fileGif.exists()) {
            fileSource = fileGif;
            fileName = fileGif.getName();
        } else {
            fileSource = filePath;

            fileName = filePath.getName();
            // Any name that contains ".jpg" anywhere is kept as is. Otherwise ".jpg" is appended.
            if (!fileName.contains(".jpg")) {
                fileName = fileName + ".jpg";
            }
        }

        File fileOut = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
        if (VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(fileSource, fileOut, this);
            String fileNameOut = fileOut.getAbsolutePath();
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameOut);
            // mimeType stays null when the extension is not recognised.
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                final Context context = this.getApplicationContext();
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{fileOut.getAbsolutePath()},
                        new String[]{mimeType},
                        (path, uri) -> showSavedSuccessfullyToast());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only image saving reports unwritable storage. Video and file saves return silently
            // in that case.
            Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveVideo(GroupChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String videoPath = msgContentBean.getVideo_path();
        File fileOrg = new File(videoPath);
        // If the video is not on the device, it is downloaded instead, and nothing is copied in
        // this call.
        if (!fileOrg.exists()) {
            VideoDownloader videoDownloader = new VideoDownloader(this);
            videoDownloader.downloadVideoNew(message);
        } else {
            String fileName = fileOrg.getName();
            if (!fileName.contains(".mp4")) {
                fileName = fileName + ".mp4";
            }

            File fileOut = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);

            if (fileOrg.exists()) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    DataGenerator.copyFilePathGallery(fileOrg, fileOut, this);
                    String fileNameOut = fileOut.getAbsolutePath();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameOut);
                    String mimeType = null;
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    try {
                        final Context context = this.getApplicationContext();

                        MediaScannerConnection.scanFile(
                                context,
                                new String[]{fileOut.getAbsolutePath()},
                                new String[]{mimeType},
                                (path, uri) -> showSavedSuccessfullyToast());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveFile(GroupChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String filePath = msgContentBean.getFile_path();
        File fileOrg = new File(filePath);
        // If the file is not on the device, it is downloaded instead, and nothing is copied in
        // this call.
        if (!fileOrg.exists()) {
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFileNew(message);
        } else {
            File downloadsDir = Tools.getDownloadStorageDir(getString(R.string.app_name));

            String fileName = fileOrg.getName();
            String baseName = FilenameUtils.getBaseName(fileName);
            String extension = FilenameUtils.getExtension(fileName);
            String outPutFileName;
            // FilenameUtils returns an empty extension when there is none, so no trailing dot is
            // added.
            if (extension.isEmpty()) {
                outPutFileName = baseName;
            } else {
                outPutFileName = baseName + "." + extension;
            }
            File fileOut = new File(downloadsDir, outPutFileName);
            int count = 0;
            // Picks the first free name in the downloads folder. If "report.pdf" exists, it tries
            // "report(0).pdf", then "report(1).pdf", and so on. A name with no extension gets the
            // suffix with no dot.
            while (fileOut.exists()) {
                if (extension.isEmpty()) {
                    outPutFileName = baseName + "(" + count + ")";
                } else {
                    outPutFileName = baseName + "(" + count + ")" + "." + extension;
                }
                fileOut = new File(downloadsDir, outPutFileName);
                count++;
            }

            if (fileOrg.exists()) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    DataGenerator.copyFilePath(fileOrg, fileOut);
                    showSavedSuccessfullyToast();
                }
            }
        }
    }

    public void freeCallAction(Contact contact, boolean isVideo) {
        // Request code 1. Each action uses its own code: 0 group call, 2 record video, 7 take
        // photo. 4 is shared by send video and save image, and 3 by save video and save file.
        // useOutsideApp is set before the permission dialog opens.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    1);
        } else {
            goFreeCallActivity(contact, isVideo);
        }
    }

    private void takePhotoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    7);
        } else {
            takePhoto();
        }
    }

    private void recordVideoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    2);
        } else {
            recordVideo();
        }
    }

    private void sendVideoAction(String message, boolean isNoBurnAfterRead) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            sendVideo(message, isNoBurnAfterRead);
        }
    }

    private void saveImageAction(GroupChatMessage message) {
        // Shares request code 4 with sendVideoAction, so the result code alone cannot tell the two
        // apart.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            saveImage(message);
        }
    }

    private void saveVideoAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveVideo(message);
        }
    }

    private void saveFileAction(GroupChatMessage message) {
        // Shares request code 3 with saveVideoAction.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveFile(message);
        }
    }

    @Override
    protected void goFreeCall(boolean isVideo) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    0);
        } else {
            // The menu is reset only after the call confirmation dialog has been requested.
            showGroupCallConfirmDialog();
            showMenu(BaseChatRoomActivity.MenuState.Normal);
        }
    }

    @Override
    public void onShowContactCard(Contact contact) {
        // Posted to the UI thread so the card is shown there whatever thread the adapter calls
        // from.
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
    public void onShowLottieAnimation(String effect) {
        if (lottieAnimationView != null) {
            // Only these two asset names play. Any other value is ignored.
            switch (effect) {
                case "birthday.json":
                    lottieAnimationView.setAnimation("birthday.json");
                    lottieAnimationView.setProgress(0f);
                    lottieAnimationView.playAnimation();
                    break;
                case "love.json":
                    lottieAnimationView.setAnimation("love.json");
                    lottieAnimationView.setProgress(0f);
                    lottieAnimationView.playAnimation();
                    break;
            }
        }
    }

    @Override
    public void onShowSpecialEffect(String effect) {
        // The effect string is used directly as the animation asset name. Empty strings are
        // skipped.
        if (specialEffectsView != null && !effect.isEmpty()) {
            specialEffectsView.setAnimation(effect);
            specialEffectsView.setProgress(0f);
            specialEffectsView.playAnimation();
        }
    }

    @Override
    public void onPublishReadCountMessage(boolean isLoadMore, List<GroupChatMessage> list, int lastFirstVisibleItem) {
        try {
            if (groupInfo.getRelation() != 1) {
                return;
            }

            boolean isNoBurn = getIsNoReadEnable();

            long burnTime = 0;
            int errorCode = -1;

            // Only rows from lastFirstVisibleItem to the end of the list are scanned. A row is
            // marked read when it belongs to someone else and its read count is 0. errorCode
            // becomes > -1 only when at least one row was marked.
            if (isLoadMore && lastFirstVisibleItem > -1) {
                for (int i = lastFirstVisibleItem; i < list.size(); i++) {
                    GroupChatMessage message = list.get(i);
                    if ((!message.getOwner().equals(account)) && message.getReadCount() == 0) {
                        message.setReadCount(1);
                        // message types 1 and 100 do not move the burn time
                        if (message.getMsgType() != 1 && message.getMsgType() != 100)
                        {
                            if (message.getServerTime() > burnTime) burnTime = message.getServerTime();
                        }
                        errorCode = lastFirstVisibleItem;
                    }
                }
            }

            long currentTime = SyncTimeUtil.getTime();
            // burnTime ends as the later of the newest qualifying server time and the synced
            // clock, so it is never earlier than the current synced time.
            if (currentTime > burnTime) {
                burnTime = currentTime;
            }

            boolean updateRs = dbManager.updateGroupBurnTime(groupInfo.getId(), burnTime, true);


            // The read receipt and the own-message read update go out only when this pass actually
            // marked a message.
            if (errorCode > -1) {
                dbManager.updateSelfGroupMessageRead(groupInfo.getId(), burnTime, true);
                int roomType = 0;
                // Uses the same 100-member threshold that turns off typing notices.
                if (groupInfo.getMemberCount() > 100) {
                    roomType = 1;
                }

                JsonObject msgContext = new JsonObject();
                msgContext.addProperty("user_id", account);
                msgContext.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
                msgContext.addProperty("type", 11);
                msgContext.addProperty("from", 0);
                msgContext.addProperty("time", burnTime);
                msgContext.addProperty("receiver", "*");
                msgContext.addProperty("send_time", SyncTimeUtil.getTime());

                // Topic is "chatroom/<group id>/MessageBox". Receiver "*" addresses the whole
                // room.
                String topic = String.format("chatroom/%s/MessageBox", groupInfo.getId());
                SetReadBean readTime = new SetReadBean(topic, "*", burnTime, msgContext.toString());
                // Send mode: 1 when no-read is enabled, otherwise 0 for rooms of up to 100 members
                // and 2 for larger rooms.
                sendMessageManager.sendReadTime(readTime, isNoBurn ? 1 : (roomType == 0 ? 0 : 2));
            }

            // The refresh runs only when the database reports that the burn time was updated.
            if (updateRs) {
                onTriggerRefresh();
            }


        } catch (Exception e) {
            Log.d(TAG, "publish error");
        }
    }

    @Override
    public void onTriggerRefresh() {
        // Overdue messages for this group are updated before the list is reloaded.
        MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId());
        refreshTargetMessageList();
    }

    @Override
    protected boolean isCurrentChatroom(Object o) {
        // Matches by group id. Anything that is not a GroupInfo never matches.
        return o instanceof GroupInfo && ((GroupInfo) o).getId().equals(groupInfo.getId());
    }

    @Override
    protected void handleQuickChatSearchAction() {
        startActivity(new Intent(this, SearchActivity.class));
    }

    @Override
    protected void setQuickChatUI(boolean needClickTop) {
        if (quickChatAdapter != null) {
            quickChatAdapter.setCurrentChat(groupInfo);
            int scrollIndex = 0;
            switch (PreferenceUtil.getInstance().getQuickChatType(account)) {
                case "TYPE_GONE":
                    break;
                case "TYPE_ONE_ROW":
                    if (needClickTop) {
                        for (ChatBean bean : quickChatItemList) {
                            // scrollIndex counts the quick-chat items before this group. If the
                            // group is absent, it ends equal to the list size.
                            if (bean.getChatRoom() instanceof GroupInfo && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId()))
                                break;
                            scrollIndex++;
                        }
                        // The target item's start is placed 22 dp left of screen centre. On a 1080
                        // px screen at density 3, that is 540 - 66 = 474 px.
                        quickGridLayoutManager.scrollToPositionWithOffset(scrollIndex, Tools.getScreenWidth(this) / 2 - Tools.dpToPx(22));
                    }
                    break;

                case "TYPE_GRID":
                    if (needClickTop) {
                        for (ChatBean bean : quickChatItemList) {
                            if (bean.getChatRoom() instanceof GroupInfo && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId()))
                                break;
                            scrollIndex++;
                        }
                        quickGridLayoutManager.scrollToPositionWithOffset(scrollIndex, 0);
                    }
                    break;
            }
        }
        // The quick-chat bar stays hidden while the search menu is open, whatever the mode.
        if (currentState == MenuState.SearchMenu)
            quickChatLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setQuickChatMode(QuickChatType type) {
        PreferenceUtil.getInstance().setQuickChatType(quickChatType, account);
    }

    @Override
    protected void showRequestInfoUI() {
        String msg = "";
        // The permission message takes precedence over the location-service message. If neither is
        // needed, the dialog shows an empty message.
        if (needShowAccessLocationPermission) {
            msg = getString(R.string.item_enable_location_text);
        } else if (needShowAccessLocationService) {
            msg = getString(R.string.item_enable_location_service_text);
        }
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(msg)
                .setNegativeButton(getString(R.string.title_setting), (dialog, which) -> goToSettingsAction())
                .setPositiveButton(getString(R.string.btn_remind_ok), (dialog, which) -> goShareLocation())
                .show();
    }

    @Override
    public void refreshRoomUI() {
    }

    public void showGroupInviteDialog() {
        // The dialog is created only while the field is null, so repeated calls never add a second
        // fragment. The field is cleared again only after a successful join.
        if (groupInviteDialogFragment == null) {
            groupInviteDialogFragment = new GroupInviteDialogFragment();
            groupInviteDialogFragment.setGroupInfo(groupInfo);
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment is placed over the whole content view and put on the back stack, so
            // Back removes it.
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
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                String.valueOf(groupInfo.getId()), 2)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // A join succeeds only with status 1. A missing status reads as 0 and counts
                    // as failure.
                    if (o.optInt("status", 0) == 1) {
                        groupInfo.setRelation(1);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                        SecureCommDBManager.getInstance(account).updateGroupRelation(groupInfo.getId(), 1);
                        if (groupInviteDialogFragment != null && groupInviteDialogFragment.isAdded()) {
                            groupInviteDialogFragment.dismiss();
                            groupInviteDialogFragment = null;
                        }
                        handleUiInit();
                        // The relation is set to 1 before this post because UiHandler discards
                        // every message while the relation is anything else.
                        uiHandler.sendEmptyMessageDelayed(UiHandler.REFRESH_CHAT_LIST_TO_UNREAD, 100);
                    } else {
                        showErrorToast();
                    }
                    hideProgressDialog();
                }, throwable -> {
                    handleErrorLog(throwable);
                });
    }

    private void rejectTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        AccountManager.getInstance().kickFromChatroom(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                hideProgressDialog();
                // what 29 carries an InviteeData result and what 30 reports a failed request. Any
                // other value only hides the progress dialog.
                switch (msg.what) {
                    case 29:
                        InviteeData inviteeData = (InviteeData) msg.obj;
                        // Statuses 1, 31 and 51 are all treated as a completed rejection.
                        if (inviteeData.getStatus() == 1 || inviteeData.getStatus() == 31 || inviteeData.getStatus() == 51) {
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
                        showErrorToast(30);
                        break;
                }
            }
        }, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), account);
    }

    private void blockTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        final JSONArray jsonArray = new JSONArray();
        try {
            JSONObject blockEntry = new JSONObject();
            blockEntry.put("contactType", "chatroom");
            blockEntry.put("targetId", groupInfo.getId());
            blockEntry.put("isBlock", 1);
            jsonArray.put(blockEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance()
                .setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonArray)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        if (jsonObject.getInt("status") == 1) {
                            // The group is removed and the room closed only when the server lists
                            // this group id among the successes. A status of 1 without it just
                            // hides the progress dialog.
                            if (isContains(jsonObject.getJSONObject("message").getJSONArray("successes"), groupInfo.getId())) {
                                SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                finishWithAnimate();
                            }
                        } else {
                            showToast(R.string.info_service_error, 0);
                        }
                    } catch (Exception ex) {
                        showToast(R.string.info_service_error, 0);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, 0);
                });
    }

    private boolean isContains(JSONArray jsonArray, long id) {
        boolean b = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            // optLong yields 0 for entries that are not numbers, and those entries are skipped. An
            // id of 0 therefore never matches.
            long groupID = jsonArray.optLong(i, 0);
            if (groupID != 0 && groupID == id) {
                b = true;
                break;
            }
        }
        return b;
    }

    //end region

    private String getReceiver() {
        // The receiver is always the wildcard "*".
        return "*";
    }

    @Override
    public void connectionLost(Throwable tr) {
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    @Override
    public void onGoToCheckClick() {
    }

    private static class CountDownHandler extends Handler {

        private static final int MSG_COUNTDOWN = 15;
        private ListView messageList = null;
        private boolean fStop = true;

        public CountDownHandler(ListView messageList) {
            super();
            this.messageList = messageList;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean fNeedRefresh = false;
            // Only visible rows are visited. getChildAt needs an index relative to the first
            // visible position, so row n maps to child n minus first.
            int n = messageList.getFirstVisiblePosition();
            for (; n <= messageList.getLastVisiblePosition(); n++) {
                View rec = messageList.getChildAt(n - messageList.getFirstVisiblePosition());
                GroupChatMessageHolder holder = (GroupChatMessageHolder) rec.getTag();
                if (holder.message.isReadToDeleteMsg() && holder.message.getBurn_time() != 0) {
                    // Positions at or beyond the adapter count are skipped, so updateCountDownText
                    // only receives real adapter rows.
                    if (n < messageList.getAdapter().getCount()) {
                        boolean fNeedRefreshThisItem = ((GroupChatMessageAdapter) messageList.getAdapter()).updateCountDownText(n, rec, messageList);
                        if (fNeedRefreshThisItem)
                            fNeedRefresh = true;
                    }
                }
            }
            if (fNeedRefresh) {
                ((GroupChatMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();
            }
            // The countdown re-ticks every second until stop() clears fStop and removes queued
            // ticks.
            if (!fStop)
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000L);

        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        public void start() {
            fStop = false;
            // The first tick runs immediately. Later ticks follow at 1-second intervals.
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    @Override
    public void onReplyClick(String quoteText, String messageSenderName, String messageId) {
    }

    @Override
    public void sendMessageSuccess() {
    }

    private static class LeaveGroupHandler extends Handler {

        private String account;
        private WeakReference<AnonymousRoomActivity> weakReference;
        private GroupInfo groupInfo;

        LeaveGroupHandler(AnonymousRoomActivity activity, GroupInfo groupInfo, String account) {
            weakReference = new WeakReference<>(activity);
            this.groupInfo = groupInfo;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held weakly, so this handler alone never keeps the activity alive.
            AnonymousRoomActivity activity = weakReference.get();
            SecureCommDBManager accountDB = SecureCommDBManager.getInstance(account);
            Log.d(TAG, "LeaveGroupHandler Looper:" + this.getLooper());
            activity.hideProgressDialog();
            switch (msg.what) {
                case 29:
                    InviteeData inviteeData = (InviteeData) msg.obj;
                    // Statuses 1, 31 and 51 all count as having left. The local group is deleted,
                    // the room is closed and the group info is fetched again from the API.
                    if (inviteeData.getStatus() == 1) {
                        activity.hideProgressDialog();
                        accountDB.deleteGroup(groupInfo.getId());
                        activity.finishWithAnimate();
                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                    } else if (inviteeData.getStatus() == 31 || inviteeData.getStatus() == 51) {
                        activity.hideProgressDialog();
                        accountDB.deleteGroup(groupInfo.getId());
                        activity.finishWithAnimate();
                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                    } else {
                        activity.hideProgressDialog();
                        Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // what 31 means the user lacks permission, shown as a dialog. what 30 is a service
                // failure, shown as a toast.
                case 31:
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.tittle_no_permission)).setMessage(activity.getString(R.string.text_no_permission))
                            .setPositiveButton(R.string.btn_ok, null).show();
                    break;
                case 30:
                    Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    private static class UpdateProgressBarHandler extends Handler {
        GroupChatMessageAdapter adapter;

        UpdateProgressBarHandler() {
            super();
        }

        public void setAdapter(GroupChatMessageAdapter chatRoomMessageAdapter) {
            adapter = chatRoomMessageAdapter;
        }

        @Override
        public void handleMessage(Message msg) {
            long msgId;
            switch (msg.what) {
                case 0:
                    // what 0 carries the message id as a boxed long in obj and the progress in
                    // arg1.
                    msgId = (long) msg.obj;
                    int curProgress = msg.arg1;
                    HashMap<Long, Integer> videoMsgPlayStatusMap = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // Once the play status for this message exists and is anything other than 2,
                    // the progress bar is removed. All queued progress updates are dropped,
                    // including those for other messages.
                    if (videoMsgPlayStatusMap != null && videoMsgPlayStatusMap.containsKey(msgId) && videoMsgPlayStatusMap.get(msgId) != 2) {
                        adapter.removeVideoProgress(msgId);
                        removeMessages(0);
                    } else {
                        adapter.setVideoProgress(msgId, curProgress);
                    }
                    break;
                case 1:
                    msgId = (long) msg.obj;
                    adapter.removeVideoProgress(msgId);
                    // what 1 ends progress for the message and cancels every pending what-0
                    // update.
                    removeMessages(0);
                    break;
            }
        }
    }

    private static class MyUiHandler extends Handler {
        private static final int MSG_TYPING_COUNTDOWN = 20;
        private final WeakReference<AnonymousRoomActivity> mActivity;
        private static final String[] dots = {".", "..", "..."};
        private int mIsTypingDotsIndex = 0;
        private int MAX_DISPLAY_COUNTS = 3;
        private int MAX_DISPLAY_LENGTH = 25;
        private int mCurrentDisplayCount = 0;
        private boolean fStop = true;


        public MyUiHandler(AnonymousRoomActivity activity) {
            super();
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AnonymousRoomActivity activity = mActivity.get();
            // The typing indicator is suppressed for rooms with more than 100 members and for
            // users who have not joined. Pending ticks then simply stop being rescheduled.
            if (activity == null || activity.groupInfo.getMemberCount() > 100)
                return;
            if (activity.groupInfo.getRelation() != 1)
                return;

            switch (msg.what) {
                case MSG_TYPING_COUNTDOWN:
                    if (activity.mTypingMessageList.size() > 0) {
                        mCurrentDisplayCount = 0;
                        StringBuffer typingNames = new StringBuffer();
                        try {
                            //Go through the item in the type list. Remove the item if the item is there for 5 seconds and create the string of typing user's name to show at the bottom.

                            ArrayList<TypingMessageBean> typingMessageBeans = new ArrayList<>(activity.mTypingMessageList);
                            Iterator it = typingMessageBeans.iterator();
                            while (it.hasNext()) {
                                TypingMessageBean item = (TypingMessageBean) it.next();
                                // Typing entries older than 5000 ms are left out of the displayed
                                // names.
                                if (item.receive_time + 5000L < System.currentTimeMillis()) {
                                    it.remove();
                                } else if (mCurrentDisplayCount < MAX_DISPLAY_COUNTS) {
                                    Contact fromContact = GlobalData.getInstance(activity.account).getContact(item.from);
                                    if (fromContact != null) {
                                        typingNames.append(fromContact.getNameForDisplay()).append(',');
                                        mCurrentDisplayCount++;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        if (typingNames.length() > 0) {
                            // This drops the trailing comma left by the append loop.
                            typingNames.deleteCharAt(typingNames.lastIndexOf(","));

                            // The joined names are cut to 25 characters. A 32-character list keeps
                            // only its first 25 characters, even mid-name.
                            if (typingNames.length() > MAX_DISPLAY_LENGTH) {
                                typingNames.delete(MAX_DISPLAY_LENGTH, typingNames.length());
                            }
                            //Create the is-typing message
                            String typingMessage = activity.getString(R.string.item_is_typing, "");
                            // The dots cycle through ".", "..", "..." on successive 500 ms ticks
                            // because the index is taken modulo 3.
                            typingMessage += MyUiHandler.dots[(mIsTypingDotsIndex++) % MyUiHandler.dots.length];

                            activity.textUserName.setText(typingNames.toString());
                            activity.textIsTyping.setText(typingMessage);
                            // The next tick is scheduled only while the handler is started. After
                            // stop() the indicator freezes on its last text.
                            if (!fStop)
                                sendEmptyMessageDelayed(MSG_TYPING_COUNTDOWN, 500L);
                        } else {
                            //nobody is typing in current room
                            activity.textIsTyping.setText("");
                            activity.textUserName.setText("");
                            mIsTypingDotsIndex = 0;
                            stop();
                        }
                    } else {
                        //nobody is typing in current room
                        activity.textIsTyping.setText("");
                        activity.textUserName.setText("");
                        mIsTypingDotsIndex = 0;
                        stop();
                    }
                    break;
                default:
                    break;
            }
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            // start() does nothing if the loop is already running, so repeated typing events never
            // stack parallel 500 ms loops.
            if (fStop) {
                fStop = false;
                sendEmptyMessage(MSG_TYPING_COUNTDOWN);
            }
        }
    }

    public static class UiHandler extends Handler {
        static final int REFRESH_CHAT_LIST = 0;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CHAT_LIST_TO_BOTTOM = 5;
        static final int ENCRYPTION_SUCCESS = 1;

        private final long TIME_BETWEEN_REFRESHING = 500L; // 500ms
        private long lastRefreshTime = 0L;

        private AnonymousRoomActivity chatRoomActivity;

        UiHandler(AnonymousRoomActivity chatRoomActivity, HandlerThread thread) {
            // This handler runs on the given HandlerThread's looper, not the main thread. View
            // work must go through runOnUiThread, as SELECT_LAST_ITEM does.
            super(thread.getLooper());
            this.chatRoomActivity = chatRoomActivity;
        }

        void setActivity(AnonymousRoomActivity chatRoomActivity) {
            this.chatRoomActivity = chatRoomActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Nothing is refreshed until the user has joined the room (relation 1). Messages
            // arriving before that are dropped, not deferred.
            if (chatRoomActivity.groupInfo.getRelation() != 1)
                return;

            ArrayList unreadMessages = new ArrayList<>();

            if (msg.what == REFRESH_CHAT_LIST || msg.what == REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM || msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                // Refreshes are throttled to one per 500 ms. If lastRefreshTime is 10000 and
                // SyncTimeUtil reports 10200, waitingTime is 300, so the request is reposted 300
                // ms later instead of running now.
                long waitingTime = (lastRefreshTime + TIME_BETWEEN_REFRESHING) - SyncTimeUtil.getTime();
                if (waitingTime > 0) {
                    // A pending to-bottom refresh is kept separate so that it is never merged into
                    // a plain refresh and its scroll is not lost. Every other throttled kind
                    // collapses into at most one queued REFRESH_CHAT_LIST.
                    if (msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                        if (!hasMessages(REFRESH_CHAT_LIST_TO_BOTTOM)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST_TO_BOTTOM, waitingTime);
                        }
                    } else {
                        if (!hasMessages(REFRESH_CHAT_LIST)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST, waitingTime);
                        }
                    }

                    return;
                }

                // This decides the scroll behaviour after the throttle passes. An explicit
                // to-bottom request, or a user already at the last message, becomes
                // REFRESH_CHAT_LIST. Otherwise the list refreshes without moving.
                // REFRESH_CHAT_LIST_TO_BOTTOM has no case of its own below, so this rewrite is
                // what lets it run.
                if (!chatRoomActivity.isAtLastMessage() && msg.what != REFRESH_CHAT_LIST_TO_BOTTOM) {
                    msg.what = REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                } else {
                    msg.what = REFRESH_CHAT_LIST;
                }
            }

            // Every handled message, including SELECT_LAST_ITEM and REFRESH_CHAT_LIST_TO_UNREAD,
            // resets the throttle window. Any of them therefore pushes the next list refresh back
            // by up to 500 ms.
            lastRefreshTime = SyncTimeUtil.getTime();
            switch (msg.what) {
                case REFRESH_CHAT_LIST:
                    handleRefreshChatList(chatRoomActivity, unreadMessages);
                    break;
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM:
                    handleRefreshChatListWithoutScrollToBottom(chatRoomActivity, unreadMessages);
                    break;
                case SELECT_LAST_ITEM:
                    chatRoomActivity.runOnUiThread(() -> chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1));
                    break;
                case REFRESH_CHAT_LIST_TO_UNREAD:
                    handleRefreshChatListToUnread(chatRoomActivity, unreadMessages);
                    break;

            }
        }
    }

}
