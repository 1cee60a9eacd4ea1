package com.cymevia.securecomm.ui2.view;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.model.DefaultChatRoomViewModel;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.stfalcon.imageviewer.StfalconImageViewer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import android.os.Build;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.common.io.Files;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import net.lingala.zip4j.exception.ZipException;
import android.graphics.Bitmap;
import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.StringReader;
import org.json.JSONObject;
import android.graphics.Point;
import com.giphy.sdk.core.models.Media;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import android.content.IntentFilter;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import java.util.Locale;
import android.util.TypedValue;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import com.haibin.calendarview.Calendar;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import java.util.Map;
import org.jsoup.helper.StringUtil;
import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MenuItem;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcelable;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ServerConstant;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Html;
import android.view.Menu;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import java.util.Date;
import android.graphics.Color;
import android.os.Message;
import android.view.WindowManager;
import android.widget.NumberPicker;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import android.widget.ListView;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Implements many listener and callback interfaces so that one object receives list clicks and
 * scrolls, media taps from the adapter, MQTT deliveries, WebSocket typing notices, calendar events
 * and send results; several of them have empty bodies near the end of the class.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener{

    /**
     * Side-menu and panel views found in initView. Most are null-checked before use, because
     * findViewById returns null when the inflated layout (the plain one or the bot one) has no
     * view with that id.
     */
    private TextView textInvite, textBlock, textAddFav, textMute, txtBurnAfterRead, txtClearAll, textChatroomSetting, textUnreadCount;
    private LinearLayout muteLayout, searchLayout;
    private ImageButton muteImgBtn, searchImgBtn, audioCallImgBtn, videoCallImgBtn, btnSearchByDate;

    /**
     * Intent extra keys. onCreate and onNewIntent read "KEY_MSG_ID" and "KEY_SCROLL_TYPE" under
     * the same literal strings to choose a message to jump to and the wording shown if it is gone.
     */
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    public static final String KEY_SCROLL_TYPE = "KEY_SCROLL_TYPE";
    /**
     * Set to the live instance in onCreate and onNewIntent and cleared in onDestroy. The broadcast
     * receiver, the web-panel drag handler and onResume use it as the Context for themed drawables
     * and the screen height.
     */
    public static ShareOldMessageActivity instance = null;

    private final static String TAG = ShareOldMessageActivity.class.getSimpleName();
    /**
     * Page size for message loading. updateDisplayCount never lets mDisplayCount drop below this
     * value, and extendMessageList grows the count by the same 20 each time the list is pulled
     * past its top.
     */
    public static final int READ_MESSAGE_DISPLAY_DEFAULT_COUNT = 20;

    private Context mContext;
    private SecureCommDBManager dbManager;
    private SendMessagePresenter sendMessagePresenter;
    private final ArrayList<Long> waitKeyMessage = new ArrayList<>();
    private Contact contact;
    private ChatRoom chatRoom;
    private ShareOldMessageAdapter adapter;
    private SearchMessageAdapter searchAdapter;
    private SendMessageManager sendMessageManager;
    /**
     * Created in onCreate and keyed by MQTT message id; the MQTT deliveryComplete callback removes
     * the entry for each token that finishes.
     */
    private HashMap<Integer, Long> sendMessage;

    /**
     * New messages counted while the user is scrolled away from the bottom. messageArrived
     * increments it, reaching the last row resets it to 0, and UiHandler shows it on
     * textNewMessageCount.
     */
    private int unreadCount = 0;
    /**
     * Used by goFreeCallActivity to refuse outgoing calls while the phone line is not idle.
     */
    private TelephonyManager telephonyManager;
    /**
     * Paths returned by the camera and video-recorder launches; results 2 and 4 read them, and an
     * empty value there shows an error toast instead of sending.
     */
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean fUpdateKey = false;
    private Handler mHandler;
    private View menuView = null;
    /**
     * True until the first REFRESH_CHAT_LIST_TO_UNREAD load runs. onResume uses it to choose that
     * unread-positioned load on the first showing and a plain in-place refresh afterwards, and
     * UiHandler uses it to land on the last row the first time.
     */
    private boolean fCreate = true;
    /**
     * Number of newest messages loaded in the newest-anchored mode; UiHandler and
     * extendMessageList read it through getDisplayCount.
     */
    private int mDisplayCount = READ_MESSAGE_DISPLAY_DEFAULT_COUNT;
    /**
     * First visible row from the latest onScroll call. In window mode it is written after
     * scrollWhenNotFromNewest runs, so that method still sees the previous value and can tell
     * which way the list moved.
     */
    private int mFirstVisibleMessagePosition = -1;
    /**
     * Latest AbsListView scroll state. Only fling and touch scrolls may load older rows, so
     * setSelection calls made by the code itself do not trigger paging.
     */
    private int mScrollState = -1;
    /**
     * Set once a load returns fewer rows than requested, meaning the oldest message is already
     * shown. It stops extendMessageList and lets handleDateText hide the date badge at the top;
     * updateDisplayCount clears it when called with isOverride.
     */
    private boolean mIsScrollToTopMessage = false;
    private int visibleItemCount;
    /**
     * Lets handleDateText skip hiding the date badge the first time the list sits at row 0 after
     * the top has been reached.
     */
    private boolean isFirstHide = true;
    private View blankSpaceAdd;
    /**
     * Window-mode flags. isAddNewestMessage and isAddOldestMessage record that the newest or
     * oldest end of history is already in targetMessageList, so nothing more is fetched in that
     * direction; isLoadDataNotFromNewest marks that the list shows a window around a jumped-to
     * message instead of the newest N rows.
     */
    private boolean isAddNewestMessage;
    private boolean isAddOldestMessage;
    private boolean isLoadDataNotFromNewest;
    /**
     * Typing notices received over WebSocket, at most one per sender. MyUiHandler prunes stale
     * entries, and UiHandler clears the list when the newest loaded message comes from the
     * contact.
     */
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    /**
     * Drives the animated typing label; it is started from onResume, OnMessageArrive and UiHandler
     * and stopped in onPause or when no fresh notice remains.
     */
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    /**
     * Created in onCreate; a cancelled video download calls removeMessages(0) on it so queued
     * progress updates do not redraw the bar.
     */
    private UpdateProgressBarHandler updateProgressBarHandler;
    private CountDownHandler countDownHandler;
    /**
     * Upload task ids from FileManager per local message id. Upload threads write it and a tap on
     * an unsent video reads it, so every access is wrapped in synchronized(uploadFileTask).
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    /**
     * The rows shown in window mode, oldest first. loadOlderData prepends to it, while
     * loadNewerData and the jump methods append to it before handing it to the adapter.
     */
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    /**
     * Client message id to jump to on the next resume, or -1 for none. A gallery result, a search
     * highlight or an intent extra sets it, and scrollToSearchMessage resets it after a successful
     * jump.
     */
    private long scrollToMsgId = -1;
    /**
     * Chooses the "message gone" text in scrollToSearchMessage: 1 for a pinned message, 2 for a
     * search hit, 3 for a reminder; other values leave the text empty.
     */
    private int scrollType = 1;
    /**
     * Limit the download-failure toast: downloadFileFail clears the file flag after its first
     * toast, so later failures on this screen stay silent.
     */
    boolean showDownloadVideoFailToast = true;
    boolean showDownloadFileFailToast = true;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private String queryStr = "";
    //当前搜索位置索引，不为当前的索引；
    private int mCurrentSearchPosition = -1;
    /**
     * Set after an unsend puts a text message back into the input box and cleared by every send
     * path. While it is set, a further unsend still restores text but does not reopen a quote.
     */
    private boolean hasUnsended = false;
    /**
     * Single-thread executor, so the safe-box sync jobs queued from onActivityResult run one after
     * another in the order they were submitted; onDestroy shuts it down.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();
    /**
     * The contact's web-site address, read in initChatWebSite and refreshChatWebsite and handed to
     * the full-screen web fragment.
     */
    private String websiteUrl = "";
    /**
     * Stops more than one full-screen web fragment from opening while the user keeps dragging the
     * web panel past the message list height.
     */
    private boolean isShowingWebViewDialog = false;
    /**
     * Wall-clock time of the last window-mode load. scrollWhenNotFromNewest waits at least one
     * second after it before fetching newer rows, so a freshly built window does not page forward
     * at once.
     */
    private long lastLoadMsgTime = 0L;
    private View parentView;
    /**
     * Registered in onCreate for the local "ACTION_DENY_CALL" broadcast and unregistered in
     * onDestroy; it resets the call button to its idle themed icon.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (btnRtcCall != null) {
                btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(instance, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
            }
        }
    };

    public final static String KEY_CONTACT = "KEY_CONTACT";
    public final static String KEY_CHECK_APP_LOCK = "KEY_CHECK_APP_LOCK";
    private boolean isCalling = false;

    /**
     * One Gson parser shared by the quote, edit and copy helpers; each call parses a new string,
     * so nothing carries over between calls.
     */
    private JsonParser jsonParser = new JsonParser();

    private WebviewDialogFragment webviewDialogFragment;
    private FrameLayout frameTopFunction, chatWebViewFrame;
    private ViewGroup chatRoomListMessageFrame, inputTextFrame;
    private WebView webViewLayout;
    private ImageButton chatGalleryBtn, addMemberImgBtn, blockImgBtn, deleteImgBtn, settingImgBtn,
            favoriteImgBtn, slideImgBtn, addPostBtn, btnSearchUp, btnSearchDown;
    private ConstraintLayout chatWebViewLayout;
    private LinearLayout blockLayout, deleteLayout, settingLayout, favoriteLayout, chatGalleryLayout, addMemberLayout;
    private Button btnAdd, btnBlock;
    /**
     * Kept so the overlay's back button can dismiss the viewer it belongs to.
     */
    private StfalconImageViewer mStfalconImageViewer;
    private LottieAnimationView lottieAnimationView;
    /**
     * The bottom sheet currently open, if any. Each sheet's dismiss listener sets it back to null,
     * and the row handlers dismiss it before acting.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;
    private JSONArray botMenuArray;
    private BottomSheetBehavior mBehavior;
    private int threadCounter = 100;
    /**
     * Downloaders kept per message id so that a second tap on the same video or file can cancel
     * the transfer the first tap started.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    /**
     * Holds at most one pending link intent keyed by the time it was queued; see linkQueue.
     */
    private HashMap<Long, Intent> intentMap = new HashMap<>();
    /**
     * Set when the bot menu was requested before its actions arrived; getBotMenu then builds the
     * menu as soon as its response lands.
     */
    private boolean showBotMenu;
    private UiHandler uiHandler;
    private DefaultChatRoomViewModel mModel;
    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;
    private LinearLayout panelAdd;
    /**
     * Calendar used by the date search; days that have messages are marked by
     * refreshSearchCalendar.
     */
    CalendarView mCalendarView;
    private SearchView searchView;
    private RecyclerView searchResult;
    private TextView searchNumber, searchTotal, searchMonth, searchYear;

    /**
     * Tapping a row returns the input area to the normal menu, except while the user is selecting,
     * quoting, editing or searching, where that tap must not end the mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentState != MenuState.DeleteMenu
                && currentState != MenuState.ForwardMenu
                && currentState != MenuState.QuoteMenu
                && currentState != MenuState.EditMenu
                && currentState != MenuState.SearchMenu) {
            showMenu(MenuState.Normal);
        }
    }

    /**
     * Runs a bot reply button by its type. "postback" sends the label as text with the callback
     * id; "open_text_input" asks for text and sends that instead; "open_web" and "menu_open_web"
     * open PrivacyActivity; "uri" opens the link with ACTION_VIEW; other types are ignored.
     */
    @Override
    public void onReplyClick(String replyType, String callBackId, String replyLabel) {
        switch (replyType) {
            case "postback":
                sendMessagePresenter.sendMessage(contact, replyLabel, null, callBackId, 0);
                hasUnsended = false;
                break;
            case "open_text_input":
                FunctionViewUtil.getInstance().showOpenTextInputDialog(this,
                        replyLabel, view -> {
                    // The dialog hands the typed text back in the clicked view's tag; the keyboard
                    // is hidden after 200 ms on both confirm and cancel.
                    String inputText = view.getTag().toString();
                    sendMessagePresenter.sendMessage(contact, inputText, null, callBackId, 0);
                    waitToHideSoftKeyboard(200);
                    hasUnsended = false;
                }, view-> waitToHideSoftKeyboard(200)
                );
                break;
            case "open_web": case "menu_open_web":
                // An empty link leaves the screen as it is.
                if(callBackId.length() == 0) return;
                Bundle bundle = new Bundle();
                // The bundle key is the reply type itself, so the opened screen receives the link
                // under "open_web" or "menu_open_web" depending on where it came from.
                bundle.putString(replyType, callBackId);
                bundle.putString("title", replyLabel);
                Intent intent = new Intent(this, PrivacyActivity.class);
                intent.putExtras(bundle);
                goActivity(intent);
                break;
            case "uri":
                // The callback id is the link itself; it is opened through customStartActivity
                // rather than through the startActivity override below, which queues view intents.
                Intent intentTmp = new Intent(Intent.ACTION_VIEW);
                intentTmp.setData(Uri.parse(callBackId));
                customStartActivity(intentTmp);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUrlPreviewClick(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        customStartActivity(intent);
    }

    /**
     * Unsends one message tapped in a row or holder: hides the keyboard, leaves selection and
     * quote modes alone, and goes on only when Tools.enableDeleteForEveryone accepts this single
     * message.
     */
    @Override
    public void onUnsendClick(Object clickObj) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);

        if (currentState != MenuState.DeleteMenu
                && currentState != MenuState.ForwardMenu
                && currentState != MenuState.QuoteMenu) {
            showMenu(MenuState.Normal);
        }

        ChatMessage removeMsg;
        if (clickObj instanceof ChatMessageHolder) {
            ChatMessageHolder holder = (ChatMessageHolder) clickObj;
            removeMsg = holder.message;
        } else {
            removeMsg = (ChatMessage) clickObj;
        }
        ArrayList<ChatMessage> deleteList = new ArrayList<>();
        deleteList.add(removeMsg);
        if (!enableDeleteForEveryone(deleteList))return;
        unsendMessage(removeMsg);
    }

    /**
     * Removes a message for both sides. For plain text (type 0) its text goes back into the input
     * box ahead of any draft, separated by a blank line; for example unsending "hi" while the box
     * holds "there" leaves "hi\n\nthere" with the cursor right after "hi". The delete is published
     * to the peer first, then applied to the database, then the room's last message is recomputed.
     */
    private void unsendMessage(ChatMessage removeMsg) {
        if (removeMsg == null) {
            return;
        }
        Log.writeEventLogToFireBase(Log.k_1v1_delete_quick_unsent, null, this);
        String content = "";
        int cursetPosition = 0;
        ChatMessage unsensReplyMsg = null;
        // plain text messages are put back into the input box after unsending
        if (removeMsg.getMsgType() == 0) {
            MsgContentBean msgContent = new MsgContentBean(removeMsg.getMsg(), removeMsg.getMsgType());
            if (msgContent.isQuoteMsg() && msgContent.getQuoteGlobalId() > 0) {
                // A quoted reply gets its quote back too, unless a quote is already being
                // composed, which would otherwise be replaced.
                if (currentState != MenuState.QuoteMenu) {
                    unsensReplyMsg = dbManager.getMessageByGlobalId(msgContent.getQuoteGlobalId(), true);
                }
            }
            // The cursor goes to the restored text's length, between the restored text and the old
            // draft.
            cursetPosition = msgContent.getMsg().length();
            if (!editMessage.getText().toString().isEmpty()) {
                content = msgContent.getMsg() + "\n\n" + editMessage.getText().toString();
            } else {
                content = msgContent.getMsg();
            }
        }

        ArrayList<ChatMessage> deleteList = new ArrayList<>();
        deleteList.add(removeMsg);

        publishDeleteMessage(deleteList);
        dbManager.deleteMessage(deleteList);

        ArrayList<ChatMessage> messages = new ArrayList<>();
        // The newest 25 rows decide the room's last message: the final element is the newest, and
        // an empty room stores -1 for both its id and its time.
        dbManager.getMessages(contact, 0, 25, messages);
        updateDisplayCount(messages.size(), false, true);
        if (messages.size() > 0) {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                    messages.get(messages.size() - 1).getId(), messages.get(messages.size() - 1).getServerTime());
        } else {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1, -1);
        }

        // Leaves selection state and reloads without scrolling, so the view stays where the user
        // was.
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();

        // Effectively final copies for the lambda; runOnUiThread runs it at once on the UI thread
        // and posts it from any other thread.
        String finalContent = content;
        int finalCursetPosition = cursetPosition;
        ChatMessage finalUnsensReplyMsg = unsensReplyMsg;

        runOnUiThread(() -> {
            if (!finalContent.isEmpty()) {
                editMessage.setText(finalContent);
                editMessage.setSelection(finalCursetPosition);
                // Only the first unsend since the last send reopens a quote; later ones just
                // restore text.
                if (!hasUnsended) {
                    if (finalUnsensReplyMsg != null)
                        onQuoteClick(finalUnsensReplyMsg);
                    hasUnsended = true;
                }
            }
            showToast(getString(R.string.text_unsent_success));
        });
    }

    /**
     * Handles a tap on a message body. handleMsgTypeMsg runs for every type first, either opening
     * a link tapped inside that row or clearing the link queue; then images, videos, post cards,
     * files and contact cards get their own handlers, and type 1 shows this chat's own contact
     * card.
     */
    @Override
    public void onMediaClick(Object clickObj, boolean isFromPin) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);

        if (currentState != MenuState.DeleteMenu
                && currentState != MenuState.ForwardMenu) {
            showMenu(MenuState.Normal);
        }

        ChatMessage tmpMsg;
        if (clickObj instanceof ChatMessageHolder) {
            ChatMessageHolder holder = (ChatMessageHolder) clickObj;
            tmpMsg = holder.message;
        } else {
            tmpMsg = (ChatMessage) clickObj;
        }
        handleMsgTypeMsg(tmpMsg, isFromPin);

        // Types not listed here get only the link handling above.
        switch (tmpMsg.getMsgType()) {
            case 2:
                handleMsgTypeImage(tmpMsg);
                break;
            case 6:
                handleMsgTypeVideo(tmpMsg);
                break;
            case 700:
            case 701:
            case 702:
                handleMsgTypeNewPost(tmpMsg);
                break;
            case 8:
                handleMsgTypeFile(tmpMsg);
                break;
            case 34:
                handleMsgTypeContactInfo(tmpMsg);
                break;
            case 1:
                adapter.showContactCard(contact);
                break;
        }
    }

    /**
     * For text (type 0) a link queued within the last 500 ms wins and is opened. Otherwise,
     * outside bot chats, a quoted message jumps to its original when it is the user's own or was
     * tapped from the pin bar, and starts a reply to it when it is the contact's; an unquoted
     * message from the contact starts a reply, and own unquoted text does nothing. Any other type
     * only clears the link queue.
     */
    private void handleMsgTypeMsg(ChatMessage tmpMsg, boolean isFromPin) {
        if (tmpMsg.getMsgType() == 0) {
            if (!linkQueue(null, 0)) {
                if (!contact.isBotAccount()) {
                    MsgContentBean msgContent = new MsgContentBean(tmpMsg.getMsg(), tmpMsg.getMsgType());
                    if (msgContent.isQuoteMsg() && msgContent.getQuoteGlobalId() > 0) {
                        if (tmpMsg.getOwner().equals(account)) {
                            scrollToPinMessage(msgContent.getQuoteGlobalId());
                        } else {
                            if (isFromPin) {
                                scrollToPinMessage(msgContent.getQuoteGlobalId());
                            } else {
                                onQuoteClick(tmpMsg);
                            }
                        }
                    } else {
                        if (!tmpMsg.getOwner().equals(account)) {
                            onQuoteClick(tmpMsg);
                        }
                    }
                }
            }
        } else {
            linkQueue(null, 2);
        }
    }

    /**
     * Contact-card message: reads "user_name" from the message JSON and shows that contact's card
     * only when the contact is stored locally; malformed JSON is logged and ignored.
     */
    private void handleMsgTypeContactInfo(ChatMessage tmpMsg) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(tmpMsg.getMsg()).getAsJsonObject();
            String accountName = jsonObject.get("user_name").getAsString();
            Contact contact = dbManager.getContactByAccountName(accountName);

            if (contact != null) {
                adapter.showContactCard(contact);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drag handler on the web panel's slide button. On move the panel height becomes its current
     * height plus the finger's y relative to the button, so 300 px with the finger at -40 gives
     * 260 px. A non-positive height inside the screen hides the panel, and once the panel grows
     * taller than the message list a full-screen web dialog opens once. On release the button's y
     * is kept on the contact as its default height.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    endWebViewPosY = slideImgBtn.getY();
                    // Kept only in memory here; onPause writes it to the database through
                    // updateDefaultWebsiteHeight.
                    contact.setWebsiteDefaultHeight((int) endWebViewPosY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int height = chatWebViewFrame.getHeight() + (int) motionEvent.getY();
                    // The panel takes the new height only while it stays positive and the finger
                    // is above the screen's bottom edge; movement past that edge neither resizes
                    // nor hides it.
                    if (height > 0 && motionEvent.getRawY() < Tools.getScreenHeight(instance)) {
                        chatWebViewFrame.setVisibility(View.VISIBLE);
                        chatWebViewFrame.getLayoutParams().height = height;
                        chatWebViewFrame.requestLayout();
                    } else if (!(motionEvent.getRawY() > Tools.getScreenHeight(instance))) {
                        chatWebViewFrame.setVisibility(View.GONE);
                        chatWebViewFrame.requestLayout();
                    }

                    boolean isShowDialog = chatWebViewFrame.getHeight() > chatRoomListMessageFrame.getHeight() ? true : false;
                    if (isShowDialog) {
                        if (!isShowingWebViewDialog) {
                            showWebViewDialog();
                        }
                    }
                    break;
            }

            // Returning false leaves the event to the button's own handling as well.
            return false;
        }
    };

    private ShareOldMessageAdapter.EventListener eventListener = new ShareOldMessageAdapter.EventListener() {
        @Override
        public void onGoChatRoom(Contact contact, ChatRoom chatRoom, boolean hideLoadingDialog) {
            if (chatRoom != null && chatRoom.getType() == 2) {
                Intent intent = new Intent(mContext, AnnounceRoomActivity.class);
                intent.putExtra(KEY_CONTACT, contact);
                goActivityForResult(intent, 16);
            } else if (contact != null) {
                Intent intent = new Intent(mContext, ShareOldMessageActivity.class);
                intent.putExtra("KEY_CONTACT", contact);
                goActivityForResult(intent, 16);
            } else {
                return;
            }

            // The loading dialog is hidden only when the caller asked for it and navigation
            // happened.
            if (hideLoadingDialog) {
                FunctionViewUtil.getInstance().hideDialog();
            }
        }

        /**
         * Show Thumbnail detail activity
         */
        @Override
        public void onContactCardThumbDetail(Contact contact) {
            goContactThumbDetailView(contact);
        }

        @Override
        public void onShowShareFunctionBottomSheet(ChatMessage message) {
            showShareFunctionBottomSheet(message);
        }

        // Only the two named animations play, each restarted from progress 0; other names are
        // ignored, and so is every name when the layout has no animation view.
        @Override
        public void onShowLottieAnimation(String animationName) {
            if (lottieAnimationView != null) {
                switch (animationName){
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
    };

    private ArrayList<ChatMessage> searchMessagesForCalendar;
    /**
     * Formats scheduled-send times for the success dialog; created in onCreate with the pattern
     * "yyyy-MM-dd HH:mm".
     */
    private SimpleDateFormat dateFormat;

    /**
     * Last y of the slide button at the end of a drag; also stored on the contact as the panel's
     * default height.
     */
    private float endWebViewPosY = 0;

    /**
     * Opens the full-screen image viewer once per tap burst: the flag blocks repeated taps until
     * onResume clears it when the user comes back. Request code 3 routes any returned image or
     * video through the branch used for picked media.
     */
    private void handleMsgTypeImage(ChatMessage chatMessage) {
        if (isHandlingMsgTypeImage) {
            return;
        }
        isHandlingMsgTypeImage = true;
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", chatMessage);
        intent.putExtra("PARAM_DISPLAY_NAME", textTitle.getText().toString());
        intent.putExtra("PARAM_CONTACT_GROUPINFO", contact);
        startActivityForResult(intent, 3);
        
    }

    /**
     * Video tap. A locally stored video plays at once; otherwise an own video still being prepared
     * or uploaded is stopped, and the play status drives the download: 1 becomes 2 and a download
     * starts, 2 cancels the running download and returns to 1, 5 shows a failure toast, and any
     * other value starts a download. The busy flag on the shared VideoDownloader blocks
     * overlapping taps and is cleared either here or by the download callbacks.
     */
    private void handleMsgTypeVideo(ChatMessage chatMessage) {
        if (videoDownloader.isIsHandlingMsgTypeVideo()) {
            return;
        }
        videoDownloader.setIsHandlingMsgTypeVideo(true);
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + chatMessage.getStatus());
        String videoPath = new MsgContentBean(chatMessage.getMsg(), 6).getVideo_path();
        
        if (!videoPath.isEmpty()) {
            chatMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(chatMessage.getId(), 4);

            File file = new File(videoPath);
            Uri videoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(this, SecureCommApplication
                        .getContext().getPackageName() + ".fileprovider", file);
            } else {
                videoUri = Uri.fromFile(file);
            }
            
            // useOutsideApp is set before another app takes over playback.
            useOutsideApp = true;
            VideoDownloader.playVideoUri(videoUri, this, chatMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        } else {
            // An own video that is still being prepared or uploaded: stop it and mark it as failed
            if (chatMessage.getOwner().equals(account) && (chatMessage.getStatus() < 3)) {
                // Status 0 is stopped in the transcoder and statuses 1 and 2 through the recorded
                // upload task; the row then gets status 404 and loses its progress bar, and
                // handling continues into the play-status switch below.
                if (chatMessage.getStatus() == 0) {
                    VideoRecordUtil.cancelTranscoder(chatMessage.getId());
                } else if (chatMessage.getStatus() == 1
                        || chatMessage.getStatus() == 2) {
                    // The lock matches the one used by the upload threads that write the task ids.
                    synchronized (uploadFileTask) {
                        if (uploadFileTask.containsKey(Long.valueOf(chatMessage.getId()))) {
                            FileManager.getInstance().cancelTask(uploadFileTask.get(Long.valueOf(chatMessage.getId())));
                        }
                    }
                }
                dbManager.updateMessageStatusById(chatMessage.getId(), 404);
                adapter.removeVideoProgress(chatMessage.getId());
                adapter.updateMsgData(chatMessage);
            }
        }
        switch (chatMessage.getPlay_status()) {
        // Status 1 marks the row as downloading and falls out of the switch into the download
        // start below.
        case 1:

            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(chatMessage.getId(), 2);
            chatMessage.setPlay_status(2);
            break;
        case 2:

            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(chatMessage.getId(), 1);
            if (videoDownloaderHashMap.get(chatMessage.getId()) != null) {
                videoDownloaderHashMap.get(chatMessage.getId()).cancelDownload(chatMessage);
            }
            chatMessage.setPlay_status(1);
            adapter.removeVideoProgress(chatMessage.getId());
            // Dropping queued what-0 messages keeps a late progress update from redrawing the bar
            // just removed.
            updateProgressBarHandler.removeMessages(0);
            adapter.updateMsgData(chatMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        case 5:
            Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        }
        // A fresh downloader per message is kept in the map so a second tap can cancel exactly
        // this transfer; its return value sets useOutsideApp.
        videoDownloaderHashMap.put(chatMessage.getId(), new VideoDownloader(this));
        useOutsideApp = videoDownloaderHashMap.get(chatMessage.getId()).downloadVideoNew(chatMessage);
    }

    /**
     * Download finished. If the shared play-status map holds 1 for this message, the user
     * cancelled while bytes were still arriving, so the result is discarded and the progress bar
     * removed; any other state, including a missing entry, goes on to extraction.
     */
    private void downloadVideoResponseSuccess(ChatMessage message, Object filePath) {
        long msgId = message.getId();
        HashMap<Long, Integer> VideoMsgPlayStatusMap = DataManager.getInstance().getVideoMsgPlayStatusMap();
        if (VideoMsgPlayStatusMap == null || !VideoMsgPlayStatusMap.containsKey(msgId) ||
                VideoMsgPlayStatusMap.get(msgId).intValue() != 1) {
            handleExtractFile(message, filePath);
        } else {
            
            mHandler.post(() -> {
                adapter.removeVideoProgress(message.getId());
                adapter.updateMsgData(message);
            });
            updateProgressBarHandler.removeMessages(0);
            videoDownloaderHashMap.get(message.getId()).cancelDownload(message);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        }
    }

    /**
     * Writes the downloaded video's local path into the message. An archive with "zip_password" is
     * extracted into a sibling folder named after it with "_folder" appended, and the first entry
     * listed there becomes the video, so /d/abc extracts to /d/abc_folder and video_path points at
     * the entry inside. Without a password the downloaded path is used as is. The database row and
     * the in-memory message both change, status 4 is recorded, and the message is posted to the
     * downloader's LiveData, whose observer in onCreate refreshes the row.
     */
    private void handleExtractFile(ChatMessage message, Object filePath) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(message.getMsg()).getAsJsonObject();
            if (jsonObject.has("zip_password")) {
                String videoZipSavePath = filePath.toString();
                String videoPathSavePath = filePath + "_folder";
                String videoZipPassWord = jsonObject.get("zip_password").getAsString();
                ZipUtil.extractAll(String.valueOf(videoZipSavePath), String.valueOf(videoPathSavePath), videoZipPassWord);
                File headPhotoFolder = new File(videoPathSavePath);
                File realFile = new File(headPhotoFolder, headPhotoFolder.list()[0]);
                jsonObject.addProperty("video_path", realFile.getAbsolutePath());
                // deleteOnExit only schedules removal for when the process ends; the archive stays
                // on disk until then.
                new File(videoZipSavePath).deleteOnExit();
            } else {
                jsonObject.addProperty("video_path", filePath.toString());
            }
            dbManager.updateMessageById(message.getId(), jsonObject.toString());
            message.setMsg(jsonObject.toString());
            message.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(message.getId(), 4);
            mHandler.post(() -> {
                adapter.removeVideoProgress(message.getId());
                // The LiveData post and the flag reset run on the main thread, after the database
                // row has been updated.
                videoDownloader.getDownloadMessageData().postValue(message);
                videoDownloader.setIsHandlingMsgTypeVideo(false);
            });
        } catch (Exception e) {
            // Any failure, such as a missing password field or an empty folder, only clears the
            // busy flag; the message keeps its old content.
            e.printStackTrace();
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        }
    }

    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Video download failure. Within 15 minutes of the original request the same downloader
     * retries with the same listeners; after that the message JSON gets "expired": 1, the progress
     * bar goes and the busy flag is cleared. A failure 16 minutes after the request has 960000 ms
     * elapsed, above the 900000 ms window, so the message expires.
     */
    private void downloadVideoResponseFail(VideoDownloader videoDownloader, long requestTime, ChatMessage message, FileManager.OnResponseListener listener, FileManager.OnProgressListener progressListener) {
        long failTime = SyncTimeUtil.getTime();
        long elapsedTime = failTime - requestTime;
        Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
        // Retry within 15 minutes of the request, otherwise mark the message as expired
        if (elapsedTime <= 1000 * 60 * 15) {
            useOutsideApp = videoDownloader.downloadVideo(message, listener, progressListener);
        } else {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(message.getMsg()).getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            adapter.removeVideoProgress(message.getId());
            refreshNoScroll();
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        }
    }

    /**
     * File tap. A file already on disk opens in an app chooser. For the contact's files the play
     * status steers the tap: 1 is saved as 2 and a download starts, 2 cancels the running download
     * and saves 1, 5 shows a failure toast. Own files, and any other status, start a download
     * directly.
     */
    private void handleMsgTypeFile(ChatMessage chatMessage) {
        if (fileDownloader.isIsHandlingMsgTypeFile()) {
            return;
        }
        fileDownloader.setIsHandlingMsgTypeFile(true);
        MsgContentBean msg = new MsgContentBean(chatMessage.getMsg(), 8);
        String filePath = msg.getFile_path();
        if (!filePath.isEmpty()) {
            chatMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(chatMessage.getId(), 4);
            File file = new File(filePath);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, msg.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
            return;
        }
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + chatMessage.getStatus());
        if (!chatMessage.getOwner().equals(account)) {
            if (chatMessage.getPlay_status() == 1) {
                chatMessage.setPlay_status(2);
                dbManager.updateMessagePlayStatusById(chatMessage.getId(), 2);
            } else if (chatMessage.getPlay_status() == 2) {
                if (fileDownloaderHashMap.get(chatMessage.getId()) != null) {
                    fileDownloaderHashMap.get(chatMessage.getId()).cancelDownload(chatMessage);
                }
                chatMessage.setPlay_status(1);
                dbManager.updateMessagePlayStatusById(chatMessage.getId(), 1);
                adapter.removeFileProgress(chatMessage.getId());
                refreshNoScroll();
                fileDownloader.setIsHandlingMsgTypeFile(false);
                return;
            } else if (chatMessage.getPlay_status() == 5) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                fileDownloader.setIsHandlingMsgTypeFile(false);
                return;
            }
        }
        // This local downloader is a new instance kept per message for cancelling; the shared
        // field with the same name only carries the busy flag.
        FileDownloader fileDownloader = new FileDownloader(this, account);
        fileDownloaderHashMap.put(chatMessage.getId(), fileDownloader);
        fileDownloader.downloadFileNew(chatMessage);
    }

    /**
     * Finishes a file download on a new thread, since extraction and copying touch the disk. The
     * archive is extracted with the message's "zip_password" into "<path>_folder", the first entry
     * gets the original file's extension, and the message's file_path is saved. Afterwards the
     * downloader is dropped from the map and the row is refreshed on the main thread.
     */
    private void downloadFileSuccess(ChatMessage downloadMessage, Object downloadSavePath) {
        new Thread() {
            @Override
            public void run() {
                if (!downloadMessage.getOwner().equals(account)) {
                    // For the contact's files a status of 1 at this point cancels the transfer
                    // instead of extracting.
                    if (downloadMessage.getStatus() == 1) {
                        fileDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                    } else {
                        try {
                            JsonParser parser = new JsonParser();
                            JsonObject jsonObject = parser.parse(downloadMessage.getMsg()).getAsJsonObject();
                            String originFileName = jsonObject.get("file_name").getAsString();
                            String zipPassword = jsonObject.get("zip_password").getAsString();
                            ZipUtil.extractAll((String) downloadSavePath, String.valueOf(downloadSavePath) + "_folder", zipPassword);
                            File extractFolder = new File(String.valueOf(downloadSavePath) + "_folder");
                            
                            // File.list returns null when the folder is missing, so both checks
                            // come before taking the first entry; an empty result drops the
                            // archive and returns without refreshing the row.
                            if (extractFolder.list() != null && extractFolder.list().length != 0) {
                                
                                File extractFile = new File(extractFolder, extractFolder.list()[0]);
                                // indexOf(".") > 0 requires a dot after the first character, so
                                // "report.final.pdf" takes "pdf" from its last split part, while a
                                // name such as ".env" is kept without an extension.
                                if (originFileName.indexOf(".") > 0) {
                                    String[] fileSplit = originFileName.split("\\.");
                                    String originPath = jsonObject.get("ori_path").getAsString();
                                    File downloadFolder = new File(String.valueOf(downloadSavePath)).getAbsoluteFile().getParentFile();
                                    // The original path is used as the copy target only when,
                                    // after canonical resolution, it lies inside the download
                                    // folder; otherwise the copy goes next to the extracted entry
                                    // with the extension added.
                                    if (!originPath.isEmpty() && isInsideFolder(downloadFolder, new File(originPath))) {
                                        Files.copy(extractFile, new File(originPath));
                                    } else {
                                        Files.copy(extractFile, new File(extractFile.getAbsolutePath() + "." + fileSplit[fileSplit.length - 1]));
                                    }
                                    jsonObject.addProperty("file_path", extractFile.getAbsolutePath() +
                                            "." + fileSplit[fileSplit.length - 1]);
                                    extractFile.delete();
                                } else {
                                    jsonObject.addProperty("file_path", extractFile.getAbsolutePath());
                                }
                                dbManager.updateMessageById(
                                        downloadMessage.getId(), jsonObject.toString());
                                // Play status 4 is stored both on the object and in the database
                                // so later taps open the file instead of downloading it again.
                                downloadMessage.setPlay_status(4);
                                dbManager.updateMessagePlayStatusById(downloadMessage.getId(), 4);
                            } else {
                                new File((String) downloadSavePath).deleteOnExit();
                                return;
                            }
                        } catch (ZipException e) {
                            e.printStackTrace();
                            new File((String) downloadSavePath).deleteOnExit();
                            // A wrong password or broken archive shows a service error on the UI
                            // thread; the finally block still schedules the archive for removal.
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            new File((String) downloadSavePath).deleteOnExit();
                        }
                    }
                } else {
                    // Own files skip the status check and the original-path copy; extraction and
                    // renaming are otherwise the same as above.
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(downloadMessage.getMsg()).getAsJsonObject();
                        String originFileName = jsonObject.get("file_name").getAsString();
                        String zipPassword = jsonObject.get("zip_password").getAsString();
                        ZipUtil.extractAll((String) downloadSavePath, String.valueOf(downloadSavePath) + "_folder", zipPassword);
                        File extractFolder = new File(String.valueOf(downloadSavePath) + "_folder");
                        File extractFile = new File(extractFolder, extractFolder.list()[0]);
                        new File(downloadSavePath.toString()).deleteOnExit();
                        if (originFileName.indexOf(".") > 0) {
                            String[] fileSplit = originFileName.split("\\.");
                            Files.copy(extractFile, new File(extractFile.getAbsolutePath() + "." + fileSplit[fileSplit.length - 1]));
                            jsonObject.addProperty("file_path", extractFile.getAbsolutePath() + "." + fileSplit[fileSplit.length - 1]);
                            extractFile.delete();
                        } else {
                            jsonObject.addProperty("file_path", extractFile.getAbsolutePath());
                        }
                        dbManager.updateMessageById(downloadMessage.getId(), jsonObject.toString());
                    } catch (ZipException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after both branches, including after a caught exception, so the row's
                // progress bar is always cleared.
                fileDownloaderHashMap.remove(Long.valueOf(downloadMessage.getId()));
                mHandler.post(() -> {
                    adapter.removeFileProgress(downloadMessage.getId());
                    refreshNoScroll();
                });
            }
        }.start();
    }

    /**
     * True when target lies inside folder. Both paths are made canonical, which resolves ".."
     * segments and symbolic links, and a trailing separator is added to the folder so a sibling
     * sharing its prefix fails: "/a/b" contains "/a/b/x" but not "/a/bc". A null folder gives
     * false.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        if (folder == null) {
            return false;
        }
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    /**
     * File download failure. A FileNotFoundException marks the message JSON "expired": 1 and
     * forgets its downloader. Other errors show one toast for the life of this screen and set play
     * status 5 on that message, then retry with a fresh downloader while the request is less than
     * 15 minutes old, drawing progress into the row; after that the map entry is dropped.
     */
    private void downloadFileFail(ChatMessage chatMessage, Exception e, long requestTime, AccountManager.OnResponseListener listener) {
        if (e instanceof FileNotFoundException) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateMessageById(chatMessage.getId(), jsonObject.toString());
            adapter.removeFileProgress(chatMessage.getId());
            fileDownloaderHashMap.remove(Long.valueOf(chatMessage.getId()));
            refreshNoScroll();
        } else {
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                chatMessage.setPlay_status(5);
                showDownloadFileFailToast = false;
            }
            long failTime = SyncTimeUtil.getTime();
            long elapsedTime = failTime - requestTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
            // Retry within 15 minutes of the request
            if (elapsedTime <= 1000 * 60 * 15) {
                FileDownloader fileDownloader = new FileDownloader(this, account);
                // The retry reports progress through the adapter as bytes arrive.
                fileDownloader.downloadFile(chatMessage, listener, (total, current) -> {
                    adapter.setFileProgress(chatMessage.getId(), current);
                });
            } else {
                fileDownloaderHashMap.remove(Long.valueOf(chatMessage.getId()));
            }
        }
    }

    /**
     * Double tap or "read info": opens MessageDetailActivity with request code 27, whose OK result
     * finishes this screen. Messages still uploading or downloading are skipped, and any queued
     * link is discarded first.
     */
    @Override
    public void onMediaDoubleClick(Object media) {
        linkQueue(null, 2);
        
        ChatMessage chatMessage = (ChatMessage) media;
        
        if (isMessageInProgress(chatMessage)) {
            return;
        }
        
        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("KEY_MESSAGE", chatMessage);
        goActivityForResult(intent, 27);
        Log.writeEventLogToFireBase(Log.K_open_message_info_1v1, null, this);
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
     * Starts a quoted reply. quoteEditMessage must be set first, because handleQuoteByMsgType
     * writes its summary JSON into that object. The title is the user's own nickname for own
     * messages, the contact's display name when the sender is stored, and the raw account name
     * otherwise.
     */
    public void onQuoteClick(ChatMessage chatMessage) {
        String quoteTitle = chatMessage.getOwner();
        quoteEditMessage = chatMessage;
        if (quoteTitle.equals(account)) {
            quoteTitle = PreferenceUtil.getInstance().getNickName(account);
        } else {
            Contact contact = dbManager.getContactByAccountName(quoteTitle);
            if (contact != null) {
                quoteTitle = contact.getNameForDisplay();
            }
        }
        showMenu(MenuState.QuoteMenu);
        textQuoteTitle.setText(quoteTitle);
        handleQuoteByMsgType(chatMessage.getMsgType(), chatMessage);
    }

    /**
     * Opens a post with request code 41, whose OK or 100 result reloads the post cards. The room
     * id is derived from the user's account id and the contact's user id, and isJoin asks the
     * detail screen to show its tutorial.
     */
    private void gotoPostDetailActivity(long id, boolean isJoin) {
        String accountName = contact.getAccountName();
        String roomIdByUserId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account),
                contact.getUserId());
        
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", id);
        intent.putExtra("EXTRA_ROOM_ID", roomIdByUserId);
        intent.putExtra("EXTRA_POST_TARGET", accountName);
        intent.putExtra("EXTRA_SHOW_TUTORIAL", isJoin);
        goActivityForResult(intent, 41);
    }

    /**
     * Variant for a post fetched from the server: the room id comes with the post and no target
     * account is passed.
     */
    private void gotoPostDetailActivity(long id, String target) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", id);
        intent.putExtra("EXTRA_ROOM_ID", target);
        intent.putExtra("EXTRA_POST_TARGET", "");
        goActivityForResult(intent, 41);
    }

    /**
     * Fetches one post by note id and opens it. Status 1 builds a PostBean from the "note" JSON,
     * stores it in GlobalData as a one-item list and opens the detail screen; 800 shows a
     * not-found dialog on the UI thread; other statuses show an error toast with that status; a
     * parse error shows -2 and a failed request -1. The progress dialog is hidden on every path.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteId){

        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject res = (JSONObject) obj;
                try {
                    int status = res.getInt("status");
                    if(status == 1){
                        JSONObject noteJsonObject = res.getJSONObject("note");
                        long postNoteId = noteJsonObject.getLong("noteId");
                        String roomId = noteJsonObject.getString("roomId");
                        long creatorId = noteJsonObject.getLong("creatorId");
                        String creatorName = noteJsonObject.getString("creatorName");
                        String payload = noteJsonObject.getString("payload");
                        int postClass = noteJsonObject.getInt("class");
                        long createTime = noteJsonObject.getLong("createTime");
                        long modifyTime = noteJsonObject.getLong("modifyTime");
                        long expireTime = noteJsonObject.getLong("expireTime");
                        int likeCount = 0;
                        // likeCount and isLiked are optional in the reply and default to 0 and
                        // false.
                        if(noteJsonObject.has("likeCount")){
                            likeCount = noteJsonObject.getInt("likeCount");
                        }
                        boolean isLike = false;
                        if(noteJsonObject.has("isLiked")){
                            isLike = noteJsonObject.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> storeFiles = new ArrayList<>();
                        // Each entry of the "files" array becomes a PostFileBean; an empty array
                        // leaves the list empty.
                        JSONArray filesJsonArray=noteJsonObject.getJSONArray("files");
                        if(filesJsonArray!=null && filesJsonArray.length()>0){
                            for(int i = 0; i < filesJsonArray.length(); i++){
                                JSONObject o = filesJsonArray.getJSONObject(i);
                                long fileNoteId = o.getLong("noteId");
                                String fileId = o.getString("objectId");
                                long fileCreatorId = o.getLong("creatorId");
                                String filename = o.getString("filename");
                                long fileSize = o.getLong("size");
                                long fileCreateTime = o.getLong("createTime");
                                storeFiles.add(new PostFileBean(fileNoteId, fileId, fileCreatorId, filename, fileSize, fileCreateTime));
                            }
                        }
                        // The post is the user's own when its creator id equals the account id,
                        // and then no creator contact is looked up.
                        final boolean isOwnPost = PreferenceUtil.getInstance().getAccountId(account) == creatorId?true:false;
                        Contact creatorContact = null;
                        if(!isOwnPost){
                            creatorContact = getOrCreateContact(creatorName, creatorId);
                        }
                        // The local read time lets the post screen tell whether this post changed
                        // since it was last read.
                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(postNoteId);
                        PostBean postBean = new PostBean(postNoteId, roomId, creatorId, payload, null, postClass, createTime, modifyTime, storeFiles, creatorContact, readTime, isOwnPost, likeCount, isLike, expireTime);
                        ArrayList<PostBean> postBeanList = new ArrayList<>();
                        postBeanList.add(postBean);

                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(postBeanList);
                        hideProgressDialog();
                        gotoPostDetailActivity(postNoteId,roomId);
                    }else if(status == 800){
                        hideProgressDialog();
                        runOnUiThread(() -> {
                            new AlertDialog.Builder(ShareOldMessageActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .show();
                        });
                    }else {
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
        AccountManager.getInstance().getPost(onResponseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * Returns the stored contact for a post creator, adding an unknown creator from just its name
     * and id and requesting its profile over MQTT so the details can arrive later.
     */
    private Contact getOrCreateContact(String creatorName, long creatorId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(creatorName);
        if(contact == null){
            contact = SecureCommDBManager.getInstance(account).addContact(creatorName, creatorName, "", creatorId, false, false);
            // mqtt get user profile from api
            MqttClientManager.getInstance(account).getUserProfileFromAPI(creatorName);
        }
        return contact;
    }

    /**
     * Post-card message tap (types 700 to 702): a post already among the loaded cards opens
     * directly with the whole card list in GlobalData; otherwise a progress dialog shows and the
     * post is fetched from the server first.
     */
    private void handleMsgTypeNewPost(ChatMessage chatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
        long noteId = msgContentBean.getNoteId();
        boolean isPostExist = false;
        if (mPostData != null && mPostData.size() > 0) {
            for (PostBean postBean : mPostData) {
                if (postBean.getNoteId() == noteId) {
                    isPostExist = true;
                    GlobalData.getInstance(account).putPostBean(postBean);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId,false);
                    break;
                }
            }
        }

        if (!isPostExist) {
            showProgressDialog();
            getNewPostDataAndGotoPostDetailActivity(noteId);
        }
    }

    /**
     * Fills the quote bar for a message and turns the quoted message's content into a short JSON
     * summary. The text comes from the JSON "msg" field, or from the raw content when it is not
     * JSON, in which case the summary object starts empty. Each type then sets the preview: file
     * name and icon for 8, photo label and thumbnail for 2, voice label with duration for 3, video
     * label and thumbnail for 6, sticker label and image for 33, GIF label and remote preview for
     * 7. Returns the extracted text.
     */
    private String handleQuoteByMsgType(int msgType, ChatMessage chatMessage) {
        // The bar is reset first so nothing from a previous quote remains visible.
        imagePhotoQuote.setVisibility(View.GONE);
        textQuoteContent.setText("");
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        JsonObject newQuoteJsonObject = new JsonObject();
        String msg = "";
        try {
            JsonElement jsonElement = jsonParser.parse(chatMessage.getMsg());
            newQuoteJsonObject = jsonElement.getAsJsonObject();
            // The summary keeps every field of the original JSON; the type branches below replace
            // only "msg".
            if (newQuoteJsonObject.has("msg")) {
                msg = newQuoteJsonObject.get("msg").getAsString();
            }
        } catch (Exception ex) {
            msg = chatMessage.getMsg();
        }

        switch (msgType) {
            case 0: {
                textQuoteContent.setText(msg);
                break;
            }
            case 8: {
                try {
                    // A lenient reader tolerates small JSON syntax slips; a missing field or
                    // unreadable content falls back to an "expired" label.
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    textQuoteContent.setText(jsonObject.get("file_name").getAsString());
                    newQuoteJsonObject.addProperty("msg", jsonObject.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception ex) {
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;
            }
            case 2: {
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                newQuoteJsonObject.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    File thumbPathFile = new File(jsonObject.get("thumb_path").getAsString());
                    if (thumbPathFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // The thumbnail cache is keyed by the Base64 of the thumbnail's absolute
                        // path; Glide then draws that cached bitmap center-cropped with corners
                        // rounded by 4.
                        String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbPathFile.getAbsolutePath()).getBytes());
                        Bitmap thumbBitmap = ImageCache.getInstance().getBitmapFromCache(key);
                        GlideApp.with(ShareOldMessageActivity.this)
                                .asBitmap()
                                .load(thumbBitmap)
                                .transform(new MultiTransformation(
                                        new CenterCrop(),
                                        new GlideRoundTransform(4)
                                ))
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
            }
            case 3: {
                try {
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    // The duration is formatted with Tools.getCountDownString; when it cannot be
                    // read only the voice label is used.
                    long voiceDuration = jsonObject.get("voice_duration").getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(voiceDuration));
                    newQuoteJsonObject.addProperty("msg", getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(voiceDuration));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(ShareOldMessageActivity.this, R.attr.drawable_src_voice_message), 0, 0, 0);
                } catch (Exception e) {
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    newQuoteJsonObject.addProperty("msg", getString(R.string.remind_msg_voice));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(ShareOldMessageActivity.this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            }
            case 6: {
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                newQuoteJsonObject.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    File thumbPathFile = new File(jsonObject.get("thumb_path").getAsString());
                    if (thumbPathFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbPathFile.getAbsolutePath()).getBytes());
                        Bitmap thumbBitmap = ImageCache.getInstance().getBitmapFromCache(key);
                        GlideApp.with(ShareOldMessageActivity.this)
                                .asBitmap()
                                .load(thumbBitmap)
                                .transform(new MultiTransformation(
                                        new CenterCrop(),
                                        new GlideRoundTransform(4)
                                ))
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
            }
            case 33: {
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                newQuoteJsonObject.addProperty("msg", getString(R.string.quote_type_sticker));
                MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType(), 0);
                // A sticker preview is shown only for valid sticker content whose image file is
                // already stored locally.
                if (msgContentBean.IsValid()) {
                    String path = GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId());
                    File file = new File(path);
                    if (file.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(ShareOldMessageActivity.this,
                                imagePhotoQuote,
                                file.getAbsolutePath()
                        );
                    }
                }
                break;
            }
            case 7: {
                textQuoteContent.setText(getString(R.string.btn_gif));
                newQuoteJsonObject.addProperty("msg", getString(R.string.btn_gif));
                // GIFs read the original content through getOriMsg, and without both "gif_key" and
                // "gif_url" only the label is shown.
                JsonElement jsonElement = jsonParser.parse(chatMessage.getOriMsg());
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (!jsonObject.has("gif_key") || !jsonObject.has("gif_url"))
                    break;
                String gifUrl = jsonObject.get("gif_url").getAsString();
                imagePhotoQuote.setVisibility(View.VISIBLE);
                GlideApp.with(this).asBitmap()
                        .load(gifUrl)
                        .transform(new MultiTransformation(
                                new CenterCrop(),
                                new GlideRoundTransform(4)
                        ))
                        .into(imagePhotoQuote);
                break;
            }
        }

        ((ChatMessage) quoteEditMessage).setMsg(newQuoteJsonObject.toString());

        // quoteEditMessage now holds the summary JSON built above, so the quote sent later carries
        // this short content instead of the full original.
        return msg;
    }

    /**
     * Enters edit mode for a message: the quote bar shows the current text and the same text is
     * placed in the input box with the cursor at the end. Non-JSON content is used as it is.
     */
    public void onEditClick(Object quoteEditMessage) {
        this.quoteEditMessage = quoteEditMessage;
        showMenu(MenuState.EditMenu);
        if(quoteEditMessage instanceof ChatMessage){
            textQuoteTitle.setText(R.string.edit_message);
            try {
                JsonElement jsonElement = jsonParser.parse(((ChatMessage) quoteEditMessage).getMsg());
                JsonObject newQuoteJsonObject = jsonElement.getAsJsonObject();
                if (newQuoteJsonObject.has("msg")) {
                    textQuoteContent.setText(newQuoteJsonObject.get("msg").getAsString());
                    editMessage.setText(newQuoteJsonObject.get("msg").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception ex) {
                textQuoteContent.setText(((ChatMessage) quoteEditMessage).getMsg());
                editMessage.setText(((ChatMessage) quoteEditMessage).getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    /**
     * Pins a message by sending it as type 30, the same type messageArrived treats as a pin
     * update. The contact is reloaded from the database first so the send uses its stored state.
     */
    private void onPinClick(ChatMessage chatMessage) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_pin_msg, null, ShareOldMessageActivity.this);
        Contact contact = dbManager.getContactById(this.contact.getId());

        sendMessagePresenter.sendMessage(contact, null, chatMessage, "", 30);
    }

    /**
     * Saves a message into the safe box. It stops with a dialog when the safe box is disabled,
     * flags that the safe-box password confirmation should be shown, then copies the message
     * fields on this thread and runs the database insert and the per-type handling on a new
     * thread. The insert uses -1 for the second id and status 1, and any failure shows an error
     * toast.
     */
    private void onSafeBoxClick(ChatMessage chatMessage) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);
        long chatId = chatMessage.getGlobalId();
        long serverTime = chatMessage.getServerTime();
        int msgType = chatMessage.getMsgType();
        String msg = chatMessage.getMsg();
        long roomId = chatMessage.getChatRoomId();
        // The creation time comes from the device clock, while the server time is copied from the
        // message.
        long createdTime = System.currentTimeMillis();
        String ownerName = chatMessage.getOwner();

        new Thread(() -> {
            try {
                long safeBoxId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(
                        chatId,
                        -1,
                        serverTime,
                        msgType,
                        msg,
                        roomId,
                        createdTime,
                        ownerName,
                        1,
                        false, "", 0);
                handleSafeBoxByMsgType(msgType, chatMessage, new SafeBoxMessageBean(safeBoxId, chatId, -1, serverTime,
                        msgType, msg, roomId, createdTime, ownerName, 1,
                        false, "", 0));
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }


        }).start();
    }

    /**
     * Completes a safe-box save by type once the row exists: getDir creates the private safe-box
     * directory when missing, the saved toast is shown, then images (2), videos (6) and files (8)
     * go to SyncKeepModel, and text (0) is uploaded at once and its row set to status 100. Always
     * returns an empty string.
     */
    private String handleSafeBoxByMsgType(int msgType, ChatMessage chatMessage, SafeBoxMessageBean messageBean) {
        getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (msgType) {
            case 2: {
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(chatMessage, messageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            case 6: {
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(chatMessage, messageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            case 8: {
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(chatMessage, messageBean, account);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 0: {
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(messageBean.getId(), account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(messageBean.getId(), 100);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
        return "";
    }

    /**
     * Scrolls to a pinned or quoted message by global id. A missing message clears the highlight
     * and is explained in a dialog. If its server time lies between the first and last loaded rows
     * it is found in place; otherwise the list switches to a window around it of up to 20 older
     * rows, the message itself, and up to 20 newer rows.
     */
    @Override
    public void scrollToPinMessage(long globalId) {
        ChatMessage clickMessage = dbManager.getMessageByGlobalId(globalId, true);
        if (clickMessage == null) {
            // message was deleted
            adapter.highLightTargetMessage(false, 0L);
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }
        // The loaded rows are compared by server time, using the first and last adapter items as
        // the window's bounds.
        if (clickMessage.getServerTime() >= ((ChatMessage) adapter.getItem(0)).getServerTime()
                && clickMessage.getServerTime() <= ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()) {
            // The match is by server time, so the first loaded row with that time is the one
            // selected.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (clickMessage.getServerTime() == ((ChatMessage) adapter.getItem(i)).getServerTime()) {
                    adapter.highLightTargetMessage(true, globalId);
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(i);
                    break;
                }
            }
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        } else {
            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, globalId);
            // The 20-row limits decide whether either end of history has been reached. For example
            // 20 older rows, the target and 7 newer rows give 28 items with newCount 7, so the
            // delayed selection 28 - 1 - 7 = 20 lands on the target.
            targetMessageList = dbManager.getOlderMessagesByServerTime
                    (chatRoom.getId(), clickMessage.getServerTime(), clickMessage.getTrTime(), 20);
            isAddOldestMessage = targetMessageList.size() < 20;
            targetMessageList.add(clickMessage);
            int newCount = dbManager.getNewerMessagesByServerTime(chatRoom.getId(), clickMessage.getServerTime(),
                    clickMessage.getTrTime(), 20, targetMessageList);
            isAddNewestMessage = (newCount < 20);
            if (isAddNewestMessage == true) {
                // Once the newest end is inside the window, failed sends are appended as well.
                dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
            }

            // Starts the one-second pause before scrollWhenNotFromNewest may fetch newer rows.
            lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
            // The selection waits 100 ms so the adapter's new rows exist before the list scrolls.
            mHandler.postDelayed(() -> messageList.setSelection(targetMessageList.size() - 1 - newCount), 100);
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        }

    }

    /**
     * Deletes a scheduled message on a new thread behind a progress dialog; the presenter's
     * success and failure callbacks hide it.
     */
    @Override
    public void deleteTask(String taskId) {
        showProgressDialog();
        new Thread(() -> sendMessagePresenter.deleteScheduleMessage(taskId)).start();
    }

    @Override
    public void onSchedulePromptClicked() {
        goToScheduleDetailPage();
    }

    /**
     * Jumps to a message by its client id, as used by search hits, the calendar and onResume. A
     * missing message, or one of type 400 or 401, shows a dialog worded by scrollType and reloads
     * to the unread position; otherwise the same 20-older and 20-newer window as in
     * scrollToPinMessage is loaded and the target highlighted.
     */
    public void scrollToSearchMessage(long clientMessageID) {
        ChatMessage clickMessage = dbManager.getMessageById(clientMessageID);
        if (clickMessage == null || clickMessage.getMsgType() == 400
                || clickMessage.getMsgType() == 401) {
            String msg = "";
            switch (scrollType) {
                case 1:
                    msg = getString(R.string.pin_message_disappeared);
                    break;
                case 2:
                    msg = getString(R.string.search_message_disappeared);
                    break;
                case 3:
                    msg = getString(R.string.remind_message_disappeared);
                    break;
            }
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            // Code 4 reloads the newest rows at the unread position so the list is usable after
            // the failed jump.
            uiHandler.sendEmptyMessage(4);
            return;
        }
        isLoadDataNotFromNewest = true;
        adapter.highLightTargetMessage(true, clickMessage.getGlobalId());
        targetMessageList = dbManager.getOlderMessagesByServerTime
                (chatRoom.getId(), clickMessage.getServerTime(), clickMessage.getTrTime(), 20);
        isAddOldestMessage = targetMessageList.size() < 20;
        targetMessageList.add(clickMessage);

        int newCount = dbManager.getNewerMessagesByServerTime(chatRoom.getId(), clickMessage.getServerTime(),
                clickMessage.getTrTime(), 20, targetMessageList);
        isAddNewestMessage = (newCount < 20);
        if (isAddNewestMessage == true) {
            dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
        }
        lastLoadMsgTime = System.currentTimeMillis();
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
        mHandler.postDelayed(() -> {
            // The selection is skipped if the list has not grown to include the target index
            // within the 100 ms delay.
            if (messageList.getCount() > (targetMessageList.size() - 1 - newCount)) {
                messageList.setSelection(targetMessageList.size() - 1 - newCount);
            }
        }, 100);
        // Reset so the next onResume does not jump to the same message again.
        scrollToMsgId = -1;
    }

    /**
     * Updates the done button for a selection count: the label is the done text followed by the
     * count in parentheses, such as "(3)" for three, and the button is enabled and styled as
     * active only when the count is above 0.
     */
    @Override
    public void onCheckChange(int selected) {
        String text = getString(R.string.btn_done) + " (" + selected + ")";
        moreButton.setText(text);
        moreButton.setEnabled(selected > 0);
        moreButton.setBackgroundResource(selected > 0 ?
                R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    /**
     * Flag handed to the adapter with every load; it is true when the account-wide no-read
     * preference is 1, the contact has no-read set, the contact is a bot, or the contact is not a
     * friend.
     */
    private boolean getSendRead() {
        return PreferenceUtil.getInstance().getNoRead(account) == 1
                || contact.noRead()
                || contact.isBotAccount()
                || !contact.isFriend();
    }

    /**
     * Scrolls to the bottom 300 ms later, but only when the list is already at its last row, so a
     * user reading older rows is not moved.
     */
    @Override
    protected void selectLastItem() {
        if (isAtLastMessage()) {
            uiHandler.sendEmptyMessageDelayed(3, 300);
        }
    }

    /**
     * Saves the draft as JSON with "type" set to the current input mode and "text" set to the box
     * contents; an existing stored draft is parsed and updated, so its other fields are kept.
     */
    @Override
    protected void updateInputText() {
        if (chatRoom != null) {
            if (!chatRoom.getInputText().isEmpty()) {
                JsonObject object = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), currentMode);
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), currentMode);
            }
        }
    }

    @Override
    protected void sendMessage(float timeToRead) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        // Texts longer than 5000 characters are refused with a toast and nothing is sent.
        if (editMessage.getText().toString().length() > 5000) {
            showTextLimitToast();
            return;
        }
        sendMessagePresenter.sendTextMessage(contact, editMessage.getText().toString(), null, "", timeToRead, null);
        // Any send ends the restore-after-unsend state, so the next unsend may reopen a quote
        // again.
        hasUnsended = false;
    }

    /**
     * Sends a GIF and keeps the recently used GIF ids as a comma-terminated list, newest first and
     * without repeats. With "b,a," stored, sending "a" removes "a," and stores "a,b,", while
     * sending "c" stores "c,b,a,".
     */
    @Override
    void sendGifMessage(Media gifImage) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_gif_msg, null, this);
        String gifIdList = PreferenceUtil.getInstance().getGifIdList();
        if (gifIdList.isEmpty()) {
            PreferenceUtil.getInstance().setGifIdList(gifImage.getId() + ",");
        } else if (gifIdList.contains(gifImage.getId())) {
            gifIdList = gifIdList.replaceAll(gifImage.getId() + ",", "");
            PreferenceUtil.getInstance().setGifIdList(gifImage.getId() + "," + gifIdList);
        } else {
            PreferenceUtil.getInstance().setGifIdList(gifImage.getId() + "," + gifIdList);
        }
        sendMessagePresenter.sendGifMessage(contact, gifImage);
        // Reloads the default GIF list so the one just sent shows among the recent ones.
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float timeToRead) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        sendMessagePresenter.sendTextMessage(contact, editMessage.getText().toString(),
                (ChatMessage) quoteEditMessage, "", timeToRead, null);
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    /**
     * Edits an own message: JSON built from the original content and the new text replaces the
     * stored content, the row is flagged as edited, and the edit is sent as type 71 before the
     * input is cleared.
     */
    @Override
    void sendEditMessage(float timeToRead) {
        if (quoteEditMessage instanceof ChatMessage) {
            ChatMessage selectedMessage = (ChatMessage) quoteEditMessage;
            String modifyMessage = getEditJson((ChatMessage) quoteEditMessage, editMessage.getText().toString());
            dbManager.updateMessageById(selectedMessage.getId(), modifyMessage);
            dbManager.updateMessageEditById(true, selectedMessage.getId());
            selectedMessage.setMsg(modifyMessage);
            sendMessagePresenter.sendMessage(contact, editMessage.getText().toString(),
                    selectedMessage, "", 71);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended = false;
        }

    }

    /**
     * The quote is cleared before sending, so a sticker is never sent as a reply.
     */
    @Override
    void sendSticker(StickerBean stickerBean) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_prd_id", stickerBean.getProductId() + "");
        bundle.putString("sticker_id", stickerBean.getStickerId());
        bundle.putString("sticker_name", stickerBean.getName());
        Log.writeEventLogToFireBase(Log.K_1v1_send_sticker_msg, bundle, this);
        quoteEditMessage = null;
        sendMessagePresenter.sendStickerMessage(contact, stickerBean, (ChatMessage) quoteEditMessage);
        hasUnsended = false;
    }

    /**
     * Sends images picked for a scheduled time on a new thread. A single "imagePath" extra is sent
     * with its caption; otherwise "data" holds paths separated by "|", so "a.jpg|b.jpg" gives two
     * scheduled images without captions. Paths that cannot be processed are skipped.
     */
    private void sendScheduleImage(Intent data, long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        Tools.setMarketingMissionLog(34, account);
        showProgressDialog();
        showMenu(MenuState.Normal);
        new Thread(() -> {
            String imagePath = data.getStringExtra("imagePath");
            String imageMessage = data.getStringExtra("imageMessage");
            if (imagePath != null && !imagePath.isEmpty()) {
                Log.d(TAG, "imagePath: " + imagePath);
                Point outPoint = new Point(0, 0);
                // handleImage writes the processed image's width and height into the Point passed
                // in.
                File[] files = PictureUtil.handleImage(imagePath, outPoint, account);
                int imgWidth = outPoint.x;
                int imgHeight = outPoint.y;
                sendMessagePresenter.sendScheduleImage(contact, files, imgWidth, imgHeight, imageMessage, scheduleTime);
                hasUnsended = false;
            } else {
                String[] imagePaths = data.getStringExtra("data").split("\\|");
                for (int i = 0; i < imagePaths.length; i++) {
                    String image1Path = imagePaths[i];
                    Log.d(TAG, "choose image:" + image1Path);
                    if (image1Path == null) {
                        mHandler.post(() -> Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                        continue;
                    }
                    Point outPoint = new Point(0, 0);
                    File[] files = PictureUtil.handleImage(image1Path, outPoint, account);
                    int imgWidth = outPoint.x;
                    int imgHeight = outPoint.y;
                    if (files == null) {
                        continue;
                    }
                    sendMessagePresenter.sendScheduleImage(contact, files, imgWidth, imgHeight, "", scheduleTime);
                    hasUnsended = false;
                }
            }
        }).start();
        hasUnsended = false;
    }

    @Override
    protected void sendScheduleMessage(long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        showProgressDialog();
        // The presenter's schedule callbacks hide the progress dialog and report the outcome.
        sendMessagePresenter.sendScheduleMessage(contact, editMessage.getText().toString(), scheduleTime);
        hasUnsended = false;
    }

    private void showFreeCallDialog() {
        FunctionViewUtil.getInstance().showCallFunctionDialog(this, view -> goFreeCallActivity(contact, false),
                view -> goFreeCallActivity(contact, true));
    }

    /**
     * Asks for confirmation before starting a call with this contact; OK starts the call type
     * given.
     */
    private void showFreeCallConfirmDialog(boolean isVideoCall) {
        String dialogTitle = getString(R.string.voice_call_title);
        String dialogMessage = getString(R.string.voice_call_content, contact.getNameForDisplay());
        // confirm dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShareOldMessageActivity.this);
        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            Log.d(TAG, "Try to join voice call.");
            goFreeCallActivity(contact, isVideoCall);
        });
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null);
        dialogBuilder.show();
    }

    /**
     * Toggles read-to-delete. From a click it only switches the mode off, and only while it is on.
     * Otherwise a contact without a read-to-delete setting is sent to the setting screen, and one
     * with a setting has the mode toggled.
     */
    @Override
    protected void switchBurn(boolean fromClick) {
        if (contact == null) {
            return;
        }
        if (fromClick) {
            if (contact.getBurn_msg_switch()) {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        } else {
            if (contact.getRead_to_delete_setting() == 0) {
                goBurnSettingActivity();
            } else {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        }
    }

    /**
     * Extra function buttons: the camera sheet, contact sharing (request 26, whose result sends
     * each chosen contact), a video call once camera and microphone are granted, and the safe box.
     */
    @Override
    protected void functionClick(FunctionType type) {
        switch (type) {
            case Camera:
                showCameraFunction();
                break;
            case ShareContact:
                Intent shareContactIntent = new Intent(this, ShareContactActivity.class);
                shareContactIntent.putExtra("PARAM_ROOM_DATA_STR", contact.getAccountName());
                goActivityForResult(shareContactIntent, 26);
                break;
            case VideoCall:
                if (!PermissionUtil.checkPermission(ShareOldMessageActivity.this,
                        new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(ShareOldMessageActivity.this,
                            new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                            0);
                } else {
                    // Calls need friendship; non-friends are offered to add the contact first.
                    if (contact.isFriend()) {
                        goFreeCallActivity(contact, true);
                    } else {
                        showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                    }
                    showMenu(MenuState.Normal);
                }

                break;
            case Safebox:
                goSafebox();
                break;
            default:
                break;
        }
    }

    /**
     * Sends one contact card; the share-contact result calls it once per chosen id.
     */
    void sendContactInfo(String contactUID) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, account);
        sendMessagePresenter.sendContactInfoMessage(contact, contactUID);
        hasUnsended = false;
    }

    private String getEditJson(ChatMessage message, String text) {
        return MqttMessageUtil.createEditMessage(message.getOriMsg(), text);
    }

    /**
     * Builds the screen. The theme is applied before any view exists, since a theme set later does
     * not reach views already inflated. Shared downloader observers, the account, database and
     * presenters come next, then the contact, the jump target and the app-lock choice. The layout
     * depends on whether the contact is a bot; after the base class creates its views the
     * count-down handler, views and listeners follow, then the key check, the call-denial
     * receiver, and hiding the call, post, top-function, web and input views.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;

        instance = this;
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.LightTheme);
        }
        videoDownloader = VideoDownloader.getInstance();
        // The shared downloaders publish progress and completion as LiveData; these observers
        // follow this activity's lifecycle and update the row: play status 4 refreshes it and 2
        // moves its progress bar.
        videoDownloader.getDownloadMessageData().observe(this, (Observer<ChatMessage>) chatMessage -> {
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
        fileDownloader.getDownloadMessageData().observe(this, (Observer<ChatMessage>) chatMessage -> {
            if (chatMessage.getMsgType() == 8) {
                if (chatMessage.getPlay_status() == 4) {
                    adapter.updateMsgData(chatMessage);
                } else if (chatMessage.getPlay_status() == 2) {
                    adapter.setFileProgress(chatMessage.getId(), chatMessage.getProgress());
                }
            }
        });

        // The main account is read before the database and presenters, which are all per account.
        account = PreferenceUtil.getInstance().getMainAccount();
        dbManager = SecureCommDBManager.getInstance(account);

        mPostDataModel = new PostDataModel(this, account);

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        if (getIntent().getExtras() != null) {
            contact = getIntent().getParcelableExtra("KEY_CONTACT");

            // Opening the chat clears the contact's new-friend flag in the database, in memory and
            // in GlobalData.
            if (contact != null && contact.isNewFriend()) {
                dbManager.updateNewFriend(contact.getAccountName(), false);
                contact.setNewFriend(false);
                GlobalData.getInstance(account).addContact(contact);
            }
        }

        // Without a contact nothing below can run, because the chat room, layout choice and key
        // check all read it. The base class is still created, and it binds its views from a
        // layout; finishing here means the screen is never started, resumed or paused.
        if (contact == null) {
            setContentView(R.layout.activity_share_old_message);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        if (getIntent().hasExtra("KEY_MSG_ID")) {
            // The jump itself happens in onResume, which checks scrollToMsgId.
            scrollToMsgId = getIntent().getLongExtra("KEY_MSG_ID", -1);
            scrollType = getIntent().getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            boolean mCheckAPPLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication app = (SecureCommApplication) getApplication();
            if (mCheckAPPLock) {
                // true registers this screen as the last activity with the application, false
                // clears it.
                app.setLastActivity(this);
            } else {
                app.setLastActivity(null);
            }
        }

        // Tells BaseChatRoomActivity that this room is the old-message picker.
        isShareOldMessageRoom = true;
        uiHandler = new UiHandler(this);
        updateProgressBarHandler = new UpdateProgressBarHandler();

        // Handler bound to the main thread; worker threads post their UI work through it.
        mHandler = new Handler();

        // The chat room is needed by the adapter, pins, drafts and paging, so it is created here
        // if missing.
        chatRoom = getOrCreateChatroom();

        MessagesController.getInstance(account).updateOverTimeMessage(contact);
        //load style
        botMenuArray = null;
        // Bot chats get their own layout and request the bot's info; other contacts request their
        // profile.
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

        // Needs messageList, which exists only after the base class has created its views.
        countDownHandler = new CountDownHandler(messageList, this);

        initView();
        initEvent();

        // A new map for each creation, emptied as MQTT deliveries complete.
        sendMessage = new HashMap<>();
        ((SecureCommApplication)getApplicationContext()).removeToast(contact.getAccountName());

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        // A contact without a key hash yet gets a key check on a new thread; bots are skipped.
        if (contact != null && contact.getEncodeHashID() == 0 && !contact.isBotAccount()) {
            new Thread(() -> {
                sendMessagePresenter.checkContactKey(contact);
            }).start();
        }

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("ACTION_DENY_CALL"));

        // This picker hides the call, post, top-function and web-site controls and the chat input
        // box, leaving the list for selection.
        btnRtcCall.setVisibility(View.GONE);
        btnPostDisplay.setVisibility(View.GONE);
        btnTopFunction.setVisibility(View.GONE);
        chatWebViewLayout.setVisibility(View.GONE);
        frameTopFunction.setVisibility(View.GONE);
        chatBox.setVisibility(View.GONE);
    }

    /**
     * Reuses this screen for another contact. A missing contact closes the screen after 100 ms.
     * The layout and its views are rebuilt only when switching between a bot and a person;
     * otherwise the same views are refilled by setChatRoomData. Header, menu, toast and key checks
     * then follow as in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mContext = this;

        instance = this;
        Contact originContact = contact;
        if (intent.getExtras() != null) {
            // The old contact is kept in originContact to compare its bot status with the new one.
            contact = null;
            contact = intent.getParcelableExtra("KEY_CONTACT");

            if (contact != null && contact.isNewFriend()) {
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

        if (intent.hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = intent.getLongExtra("KEY_MSG_ID", -1);
            scrollType = intent.getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        chatRoom = getOrCreateChatroom();

        MessagesController.getInstance(account).updateOverTimeMessage(contact);

        //reset view, load style if need
        botMenuArray = null;
        // A changed layout means every view reference must be looked up again and the count-down
        // handler rebound to the new list.
        if (contact.isBotAccount() && !originContact.isBotAccount()) {
            setContentView(R.layout.activity_chat_room_bot);
            //get bot info
            MqttClientManager.getInstance(account).getBotInfo(contact);
            initView();
            initEvent();
            countDownHandler = new CountDownHandler(messageList, this);
        } else if (!contact.isBotAccount() && originContact.isBotAccount()) {
            setContentView(R.layout.activity_share_old_message);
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
     * Returns the contact's chat room, creating one when missing; the loop repeats until a row can
     * be read back by its new id.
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
     * Loads the bot's menu actions. A status 1 reply stores the "actions" array and builds the
     * menu if its frame is visible or a build was requested before the data arrived; other
     * statuses are ignored and exceptions are recorded with Crashlytics.
     */
    private void getBotMenu() {
        final String firstLink = ServerConstant.SERVER_ACCOUNT_SYSTEM;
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
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed request is sent again with this same listener to the next address, until
                // the failures have brought the rotation back to the address of the first request.
                if (!ServerConstant.SERVER_ACCOUNT_SYSTEM.equals(firstLink)) {
                    AccountManager.getInstance().getBotMenu(this, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
                }
            }
        };

        AccountManager.getInstance().getBotMenu(callback, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
    }

    /**
     * Attaches click, item-click and scroll listeners after the base class; optional views are
     * wired only when present in the current layout.
     */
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

    /**
     * Refreshes after a scroll-bar event, keeping the user at the bottom only if they were already
     * there.
     */
    @Override
    protected void handleScrollBar() {
        if (fAtLastMessage) {
            refresh();
        } else {
            refreshNoScroll();
        }
    }

    /**
     * Posts to the main looper so that MQTT callbacks and other background threads can call it.
     */
    public void setHeader(){

        new Handler(getMainLooper()).post(() -> textTitle.setText(contact.getNameForDisplay()));
    }

    /**
     * Refills the existing views for a new contact: a new adapter replaces the old rows, the
     * favorite, mute and do-not-disturb states are redrawn, the saved draft or record mode is
     * restored, and the add-friend panel, pins, block state and post cards are rebuilt.
     */
    private void setChatRoomData() {
        setHeader();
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
        if(!contact.getBlock()) showNoDisturbIcon(getNoDisturbIconType(contact));

        // Draft "type" 1 restores record mode and hides the keyboard after 200 ms; any other type
        // restores non-blank "text" into the box.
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
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);

            } else {
                String text = jsonObject.get("text").getAsString();
                if (text.trim().length() > 0) {
                    editMessage.setText(jsonObject.get("text").getAsString());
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

        // Non-friends see the add-friend panel; a blocked non-friend also loses the block button
        // and its spacer.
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


        // Calls the base version directly, so no read-to-delete notice row is saved while
        // refilling.
        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());

        updateChatWallpaper(false);

    }

    /**
     * Finds and sets up this screen's views after the base class: side-menu buttons and icons, the
     * adapter, favorite and mute labels, the stored draft, the add-friend panel, pins, bot menu
     * buttons, block state, post cards, search, read-to-delete state, wallpaper and the contact's
     * web panel.
     */
    @Override
    protected void initView() {

        super.initView();

        setSupportActionBar(toolbar);
        backBtn.setVisibility(View.VISIBLE);
        setHeader();

        lottieAnimationView = findViewById(R.id.lottieAnimationView);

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

        frameTopFunction = findViewById(R.id.frameTopFunction);
        chatRoomListMessageFrame = findViewById(R.id.chatRoomListMessageFrame);

        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();

        // The inner image buttons are made unclickable so taps reach the surrounding layouts,
        // which hold the listeners.
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setClickable(false);
        }
        if (muteImgBtn != null) {
            muteImgBtn.setClickable(false);
        }
        if (blockImgBtn != null) {
            blockImgBtn.setClickable(false);
        }
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setClickable(false);
        }
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setClickable(false);
        }
        if (settingImgBtn != null) {
            settingImgBtn.setClickable(false);
        }
        if (deleteImgBtn != null) {
            deleteImgBtn.setClickable(false);
        }
        if (searchImgBtn != null) {
            searchImgBtn.setClickable(false);
        }

        bottomSheet = findViewById(R.id.bottomSheet);

        parentView = findViewById(android.R.id.content);

        // The list adapter is created here once; setChatRoomData replaces it when the contact
        // changes.
        adapter = new ShareOldMessageAdapter(this, contact, client, chatRoom.getId(), account);
        adapter.setListener(eventListener);
        messageList.setAdapter(adapter);

        textUnreadCount = findViewById(R.id.unreadInfo);

        textAddFav = findViewById(R.id.txtAddFav);
        if (textAddFav != null) {
            textAddFav.setClickable(false);
        }
        if (contact.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        textMute = findViewById(R.id.txtMute);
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

        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }

        textChatroomSetting = findViewById(R.id.textChatroomSetting);

        textBlock = findViewById(R.id.txtBlock);
        if (textBlock != null) {
            textBlock.setClickable(false);
        }

        txtBurnAfterRead = findViewById(R.id.txtChatGallery);

        if (chatRoom != null && !chatRoom.getInputText().isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(chatRoom.getInputText()).getAsJsonObject();
            // Same draft restore as in setChatRoomData: type 1 means record mode, anything else
            // restores the saved text.
            if (o.get("type").getAsInt() == 1) {
                currentState = MenuState.RecordMenu;
                textRecord.setVisibility(View.VISIBLE);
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
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String text = o.get("text").getAsString();
                if (text.trim().length() > 0) {
                    editMessage.setText(o.get("text").getAsString());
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

        textInvite = findViewById(R.id.txtInvite);
        if (textInvite != null) {
            textInvite.setClickable(false);
        }
        txtClearAll = findViewById(R.id.txtClearAll);
        if (txtClearAll != null) {
            txtClearAll.setClickable(false);
        }

        btnAdd = findViewById(R.id.btnAdd);
        btnBlock = findViewById(R.id.btnBlock);
        panelAdd = findViewById(R.id.panelAdd);
        blankSpaceAdd = findViewById(R.id.blankSpaceAdd);

        // Non-friends see the add-friend panel; when the contact is also blocked, its block button
        // and spacer are hidden.
        if (!contact.isFriend()) {
            panelAdd.setVisibility(View.VISIBLE);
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

        setBlockView();
        // Post cards are hidden for blocked contacts and bots; otherwise a horizontal card list is
        // set up, a one-time post hint may show, and the cards are fetched.
        if (contact.getBlock() || contact.isBotAccount()) {
            if (mPostCardFrame != null) {
                mPostCardFrame.setVisibility(View.GONE);
            }
        } else {
            mPostCardRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            mPostCardRecyclerView.setLayoutManager(linearLayoutManager);

            mPostCardRecyclerView.setItemAnimator(mItemAnimator);

            if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                FunctionViewUtil.getInstance().showPostHint(this);
                PreferenceUtil.getInstance().setHasHintPost(true);
            }

            getPostCardData();
        }

        initSearchFunction();
        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
        // true lets updateChatWallpaper fall back to the built-in image when no wallpaper is set.
        updateChatWallpaper(true);

        initChatWebSite();
    }

    /**
     * Sets up the contact's web panel: the slide button gets the drag handler, and the WebView
     * gets JavaScript and a plain WebViewClient, which keeps followed links inside the WebView
     * instead of handing them to a browser.
     */
    private void initChatWebSite() {
        websiteUrl = contact.getWebsite();

        slideImgBtn = findViewById(R.id.slideImgBtn);
        if (slideImgBtn != null) {
            slideImgBtn.setOnTouchListener(onTouchListener);
        }

        chatWebViewLayout = findViewById(R.id.chatWebViewLayout);
        if (chatWebViewLayout != null) {
            chatWebViewLayout.bringToFront();
            chatWebViewFrame = findViewById(R.id.chatWebViewFrame);
            webViewLayout = findViewById(R.id.webViewLayout);
            webViewLayout.getSettings().setJavaScriptEnabled(true);
            webViewLayout.setWebViewClient(new WebViewClient());
            webViewLayout.loadUrl(websiteUrl);
        }
    }

    /**
     * Shows the web panel on resume when the contact has it enabled and a URL is set, 100 ms later
     * and at the saved height; a saved height of 0 becomes 1 px. Otherwise the panel is hidden.
     * Layouts without the panel are left alone.
     */
    private void refreshChatWebsite() {
        if (slideImgBtn == null) {
            return;
        }

        if (chatWebViewLayout == null) {
            return;
        }

        websiteUrl = contact.getWebsite();
        boolean showWebsite = contact.isShowWebsite();
        int webHeight = contact.getWebsiteDefaultHeight();

        if (showWebsite && !websiteUrl.isEmpty()) {
            mHandler.postDelayed(() -> {
                chatWebViewLayout.setVisibility(View.VISIBLE);
                chatWebViewFrame.getLayoutParams().height = webHeight == 0 ? 1 : webHeight;
                chatWebViewFrame.requestLayout();
            }, 100);
        } else {
            chatWebViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the text search and the calendar search, and is skipped in bot and broadcast rooms.
     * Focusing the field shows the result list and hides the calendar and the up/down navigation;
     * submitting or typing runs doQueryTextChange; closing or cancelling clears the query and
     * returns to the chat.
     */
    private void initSearchFunction() {
        // Bot and broadcast rooms have no message search
        if (isBotChatRoom || isBroadcastRoom) {
            return;
        }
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

        // Set up calendar event handlers
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnMonthChangeListener(this);

        // Set up button click listeners
        btnSearchUp.setOnClickListener(this);
        btnSearchDown.setOnClickListener(this);
        btnSearchByDate.setOnClickListener(this);

        // The inner text field of the SearchView is styled directly for theme colors and a 16 sp
        // size.
        EditText etFilter = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        etFilter.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
        etFilter.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        etFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        etFilter.setOnFocusChangeListener((view, isFocused) -> {
            if (!isFocused) {
                searchResultFrame.setVisibility(View.GONE);
            } else {
                searchResultFrame.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchNumber.setVisibility(View.GONE);
                searchTotal.setVisibility(View.GONE);
                btnSearchUp.setVisibility(View.GONE);
                btnSearchDown.setVisibility(View.GONE);

                // Switch to search mode
                mCalendarView.setVisibility(View.GONE);
                btnSearchByDate.setImageResource(R.drawable.ic_base_calander);
                searchYear.setVisibility(View.GONE);
                searchMonth.setVisibility(View.GONE);
            }
        });

        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_button);
        searchIcon.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        ImageView searchCloseIcon = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        searchCloseIcon.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        searchResult.setLayoutManager(linearLayoutManager);
        // The adapter starts with an empty query and the shared result list, and gets this
        // activity as its click listener, so result rows arrive in onClick under R.id.mainFrame.
        searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this);
        searchResult.setAdapter(searchAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryStr) {
                doQueryTextChange(queryStr);
                // Returning false lets the SearchView perform its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryStr) {
                doQueryTextChange(queryStr);
                return false;
            }
        });

        searchView.setOnCloseListener(() -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);

            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
            return false;
        });

        findViewById(R.id.search_cancel).setOnClickListener((view) -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);

            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
        });
    }

    /**
     * Marks each day that has messages and limits the calendar to the span from the first to the
     * last listed message day, opening on the last one. Dates are split on "-" into year, month
     * and day. Days are keyed by the calendar's string form, so each day keeps one mark, from the
     * last message listed for it. With no messages the range is today only.
     */
    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getMessageByChatRoomIdForCalendar(chatRoom.getId());
        if (searchMessagesForCalendar.size() == 0) {
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, Calendar> map = new HashMap<>();
            for (ChatMessage m : searchMessagesForCalendar) {
                String[] strs = m.getDate().split("-");
                Calendar c = getSchemeCalendar(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]), 0xFF40DB25, String.valueOf(m.getId()));
                map.put(c.toString(), c);
            }
            String[] strs = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] strs_ = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");
            mCalendarView.setRange(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]), Integer.parseInt(strs_[0]), Integer.parseInt(strs_[1]), Integer.parseInt(strs_[2]));
            mCalendarView.setSchemeDate(map);
            // The intercept listener is detached while the calendar scrolls and clears its
            // selection, then attached again.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(strs_[0]), Integer.parseInt(strs_[1]), Integer.parseInt(strs_[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(strs_[0]);
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(strs_[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }
    }

    /**
     * Builds a marked calendar day; the scheme string carries the message id that onCalendarSelect
     * parses back to jump there.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String id) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(id);
        return calendar;
    }

    /**
     * An empty query hides the results and clears queryStr; otherwise the room's matching messages
     * are loaded and handed to the adapter together with the query text.
     */
    private void doQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = newText;
            searchMessages = dbManager.getSearchMessageByChatRoomId(newText, chatRoom.getId());
            searchAdapter.setDataAndRefresh(newText, searchMessages);
        }
    }

    /**
     * Selects a search hit by result index, shows its number and the total, dims Up at the last
     * index and Down at index 0, and jumps to its message. With 5 results, index 4 dims Up while
     * Down stays active.
     */
    private void highlightSearchResultMessage(int newPosition) {
        mCurrentSearchPosition = newPosition;
        searchNumber.setText(String.valueOf(mCurrentSearchPosition + 1));
        // The total and the up/down bounds use the number of search results, and position 0 is
        // shown as "1".
        searchTotal.setText("/" + searchAdapter.getItemCount());
        // The adapter's item id is the message's client id, which scrollToSearchMessage expects.
        scrollToMsgId = searchAdapter.getItemId(mCurrentSearchPosition);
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

    /**
     * Opens search mode with no pending jump, hides the chat and expands the search field.
     */
    private void showSearchLayout() {
        scrollToMsgId = -1L;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    /**
     * Days without messages cannot be selected.
     */
    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        return !calendar.hasScheme();
    }

    /**
     * Only a user's click on a marked day jumps; the mark holds the message id.
     */
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        if (isClick && !StringUtil.isBlank(calendar.getScheme())) {
            scrollToSearchMessage(Long.parseLong(calendar.getScheme()));
        }
    }

    @Override
    public void onMonthChange(int year, int month) {
        searchYear.setText(String.valueOf(year));
        searchMonth.setText(Tools.getMonthForInt(month - 1, Locale.ENGLISH));
    }

    //region post card group of methods
    private void getPostCardData() {
        // Loads the post cards for this one-to-one room, whose id is derived from both user ids. A
        // status 1 reply is cached with its server time and shown; other statuses show an error
        // toast. When the request fails, the cached reply for the room is shown instead, if one
        // exists.
        long accountId = PreferenceUtil.getInstance().getAccountId(account);
        final String roomId = getRoomIdByUserId(accountId, contact.getUserId());
        final String token = PreferenceUtil.getInstance().getToken(account);

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    int status = json.getInt("status");
                    long serverTime = json.getLong("servertime");
                    if (status == 1) {
                        dbManager.insertOrReplacePostCache(roomId, response.toString(), serverTime);
                        ArrayList<PostBean> postData = mPostDataModel.transferPostData(json);
                        runOnUiThread(() -> refreshPostCard(postData));
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Get room note list fail json error :" + json.toString());
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "Get room note list error, read data from cache :" + e.getMessage());
                String cacheData = dbManager.getPostCacheData(roomId);
                JSONObject json = null;
                if (cacheData != null) {
                    try {
                        json = new JSONObject(cacheData);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    ArrayList<PostBean> postData = mPostDataModel.transferPostData(json);
                    runOnUiThread(() -> refreshPostCard(postData));
                }
            }
        };
        AccountManager.getInstance().getRoomNoteList(responseListener, accountId, token, roomId, false,
            -1L);
    }

    /**
     * Re-reads the read times for the loaded posts so their new-post marks update.
     */
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        if(mPostCardAdapter != null) {
            mPostCardAdapter.setDataList(mPostData);
        }
    }

    /**
     * Shows a post list. mHasNewPost is set when a post by someone else changed after it was read,
     * and mShowNewPost when such a change is also recent, which opens the post menu. The card
     * adapter is created on first use and refreshed afterwards.
     */
    private void refreshPostCard(ArrayList<PostBean> postData) {
        mPostData = postData;
        mHasNewPost = false;
        mShowNewPost = false;
        if (mPostCardRecyclerView != null) {
            if (mPostCardAdapter == null) {
                mPostCardAdapter = new PostCardAdapter(this, postData,
                    account, this, false);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);
            } else {
                refreshPostReadTime();
            }
            for (PostBean postBean : mPostData) {
                if (postBean.getModifyTime() > postBean.getReadTime()
                    && !postBean.isOwnerAccount()) {
                    mHasNewPost = true;
                    // posts modified within the last three days are shown as new
                    if (postBean.getModifyTime() + 259200000L >
                        System.currentTimeMillis()) {
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }
        setPostImage();
        if (mShowNewPost) {
            showMenu(BaseChatRoomActivity.MenuState.PostMenu);
        }
    }

    //endregion

    private int getNoDisturbIconType(Contact contact) {
        // Chooses the title icon: 1 for do-not-disturb, which wins over 2 for mute, and 0 for
        // neither.
        boolean isMute = Tools.isMute(contact);
        boolean isNoDisturb = NotifyUtil.checkTargetNoDisturb(contact.getAccountName(), account);
        if (isNoDisturb) {
            return 1;
        }
        if (isMute) {
            return 2;
        }
        return 0;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Brings the running call screen forward; REORDER_TO_FRONT moves its existing instance instead
     * of starting a new one, and nothing happens when no call screen exists.
     */
    private void goRtcCall() {
        try {
            Intent intent = new Intent(this, RtcCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (RtcCallActivity.getInstance() != null) {
                RtcCallActivity.getInstance().startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes every click registered in initEvent and initSearchFunction by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBlock:
                blockContact(true);
                break;
            case R.id.btnUnBlock:
                if (contact == null)
                    return;
                blockContact(false);
                break;
            case R.id.unreadInfo:
                // Jumps to the last loaded row.
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                break;
            case R.id.btnRtcCall:
                // During a call the button returns to the call screen; otherwise it toggles the
                // call menu.
                if (isRtcCalling()) {
                    goRtcCall();
                } else {
                    if (currentState == MenuState.CallMenu) {
                        showMenu(MenuState.Normal);
                    } else {
                        showMenu(MenuState.CallMenu);
                    }
                }
                break;
            case R.id.btnChat:
                inputTextFrame.setVisibility(View.VISIBLE);
                botMenuFrame.setVisibility(View.GONE);
                break;
            case R.id.btnAdd:
                doAddFriend();
                break;
            // Clears any highlight. When the newest end is already loaded and nothing is unread,
            // or the list is not in window mode, it only scrolls to the last row; otherwise it
            // reloads the newest messages through refresh. Either way the list leaves window mode.
            case R.id.btn_scroll_to_bottom:
                adapter.highLightTargetMessage(false, 0L);
                if (unreadCount == 0 && isAddNewestMessage || !isLoadDataNotFromNewest) {
                    adapter.notifyDataSetChanged(); //refresh view
                    messageList.setSelection(adapter.getCount() - 1);
                } else {
                    refresh();
                }
                textNewMessageCount.setVisibility(View.GONE);
                isLoadDataNotFromNewest = false;
                break;
            case R.id.mainFrame:
                // The row's position is read before the focus change hides the list, and the
                // highlight runs 100 ms later once the navigation controls are visible.
                int position = searchResult.getChildAdapterPosition(v);
                searchView.clearFocus();
                btnSearchUp.setVisibility(View.VISIBLE);
                btnSearchDown.setVisibility(View.VISIBLE);
                searchNumber.setVisibility(View.VISIBLE);
                searchTotal.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> highlightSearchResultMessage(position), 100);
                break;
            // Toggles the calendar. Closing it returns focus to the search field; opening it
            // refreshes the marked days, clears the query and hides the result navigation.
            case R.id.btnSearchByDate:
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
            // Down moves to a lower result index and Up to a higher one.
            case R.id.btnSearchDown:
                // Bounds keep the index within 0 and the result count minus one.
                if (mCurrentSearchPosition - 1 >= 0)
                    highlightSearchResultMessage(mCurrentSearchPosition - 1);
                break;
            case R.id.btnSearchUp:
                if (mCurrentSearchPosition + 1 < searchAdapter.getItemCount())
                    highlightSearchResultMessage(mCurrentSearchPosition + 1);
                break;
            case R.id.addMemberLayout:
                showMenu(MenuState.Normal);
                goCreateGroupActivity();
                break;
            case R.id.muteLayout:
                onClickTxtMute();
                break;
            case R.id.favoriteLayout:
                onClickTxtAddFav();
                break;
            case R.id.deleteLayout:
                clearAllChatMessage();
                break;
            case R.id.btnPostDisplay:
                showMenu(currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu);
                break;
            case R.id.videoCallImgBtn:
                showMenu(MenuState.Normal);
                if (contact.isFriend())
                    goFreeCallActivity(contact, true);
                else
                    showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                break;
            case R.id.audioCallImgBtn:
                showMenu(MenuState.Normal);
                if (contact.isFriend())
                    goFreeCallActivity(contact, false);
                else
                    showAddFriendFirstDialog(getString(R.string.add_friend_first_audio));
                break;
            case R.id.botMenuBtn:
                showMenu(MenuState.Normal);
                showSoftKeyboard(false);
                initBotMenu();
                break;
            // Post card tap. Position 0 and placeholder cards start a new post. Position 1 opens
            // the tutorial post when the user has neither created a post nor seen the prompt, and
            // the last card opens the full post list when the adapter shows a "more" card. Any
            // other card maps into mPostData by subtracting the adapter's offset, so with offset 2
            // position 3 is post 1; an index outside the data opens the tutorial instead.
            case R.id.cardViewPost:
                int postPosition = mPostCardRecyclerView.getChildLayoutPosition(v);
                // view type -2 is the empty placeholder card
                if (postPosition != 0 && mPostCardAdapter
                    .getItemViewType(postPosition) != -2) {
                    if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() &&
                        postPosition == 1) {
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0L, true);
                    } else if (mPostCardAdapter.isShowMoreItem() &&
                        postPosition == mPostCardAdapter.getItemCount() - 1) {
                        Intent intent = new Intent(ShareOldMessageActivity.this, PostListActivity.class);
                        long accountId = PreferenceUtil.getInstance().getAccountId(account);
                        String roomId = getRoomIdByUserId(accountId, contact.getUserId());
                        String postTarget = contact.getAccountName();
                        intent.putExtra("EXTRA_ROOM_ID", roomId);
                        intent.putExtra("EXTRA_POST_TARGET", postTarget);
                        // Request 43 refreshes the posts' read times when the list screen returns.
                        goActivityForResult(intent, 43);
                    } else {
                        if (postPosition - mPostCardAdapter.getOffset() >= 0 &&
                            postPosition - mPostCardAdapter.getOffset() < mPostData.size()) {
                            PostBean postBean =
                                mPostData.get(postPosition - mPostCardAdapter.getOffset());
                            GlobalData.getInstance(account).putPostBean(postBean);
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(postBean.getNoteId(), false);
                        }else{
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(0L, true);
                        }
                    }
                } else {
                    createPostAction();
                }
                break;
            case R.id.btnMoreFunction:
                // Finishes with the ticked messages in the "selectedMsg" extra and RESULT_OK; with
                // nothing ticked the tap does nothing.
                if (adapter.getSelectedMessage().size() > 0) {
                    MenuState lastMenuState = currentState;
                    MenuState ms = MenuState.ForwardMenu;
                    Intent intent = new Intent();
                    intent.putExtra("selectedMsg", adapter.getSelectedMessage());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.settingLayout:
                showMenu(MenuState.Normal);
                goChatroomSettingActivity();
                break;
            case R.id.blockLayout:
                if (contact.getBlock()) {
                    blockContact(false);
                } else {
                    blockContact(true);
                }
                break;
            case R.id.btnMenu1:
                postBack(0);
                break;
            case R.id.btnMenu2:
                postBack(1);
                break;
            case R.id.btnMenu3:
                postBack(2);
                break;
            case R.id.chatGalleryLayout:
                showMenu(MenuState.Normal);
                goChatGalleryActivity();
                break;
            case R.id.searchLayout:
                showSearchLayout();
                break;
        }
    }

    /**
     * Opens the gallery with request code 53; its result can ask this screen to jump to a message
     * or send an image.
     */
    private void goChatGalleryActivity(){
        dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        Intent intent = new Intent(this, ChatGalleryActivity.class);
        intent.putExtra("PARAM_CONTACT", contact);
        intent.putExtra("PARAM_TEXT_TITLE", textTitle.getText().toString());
        startActivityForResult(intent, 53);
    }

    /**
     * Lets the user pick any openable file; request 38 checks its size and name before sending.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.title_select_file)),
                38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms before clearing the whole conversation with this contact.
     */
    private void clearAllChatMessage() {
        String alertMsg = getString(R.string.clear_chats_dialog_alert, contact.getNameForDisplay());
        new AlertDialog.Builder(this)
            .setTitle(R.string.btn_delete)
            .setMessage(alertMsg)
            .setPositiveButton(R.string.btn_delete, (dialog, which) -> deleteChat(chatRoom))
            .setNegativeButton(R.string.btn_cancel, null)
            .show();
    }

    /**
     * Clears the room's messages locally and, when delete sync is on, tells the server with a
     * prefixed room name: a name starting with "#secretbase_" in any letter case loses those 12
     * characters and gets "sb-", any other gets "p-". For example "#secretbase_42" becomes "sb-42"
     * and "user01" becomes "p-user01".
     */
    public void deleteChat(ChatRoom chatRoom) {
        ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
        chatRooms.add(chatRoom);
        dbManager.deleteChatRoomMessage(chatRooms);
        if (Tools.getSyncDelete(account) && chatRoom.getAccountName() != null && !chatRoom.getAccountName().trim().isEmpty()) {
            ArrayList<String> chatroomNames = new ArrayList<String>();
            if (chatRoom.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                chatroomNames.add("sb-" + chatRoom.getAccountName().substring(12));
            } else {
                chatroomNames.add("p-" + chatRoom.getAccountName());
            }
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(chatroomNames, SyncTimeUtil.getTime());
        }
        refresh();
    }

    /**
     * Runs bot menu button index as a reply. "uri" reads the "uri" field, "postback" and
     * "open_text_input" read "data", and "open_web" reads "data" but runs as "menu_open_web";
     * other types run with empty data. Indexes past the menu length do nothing.
     */
    private void postBack(int index) {
        if (botMenuArray.length() > index) {
            try {
                JSONObject object = botMenuArray.getJSONObject(index);
                String type = object.getString("type");
                String label = object.getString("label");
                String data = "";
                if (type.equals("uri")) {
                    data = object.getString("uri");
                } else if (type.equals("postback") || type.equals("open_text_input")) {
                    data = object.getString("data");
                } else if (type.equals("open_web")) {
                    data = object.getString("data");
                    type = "menu_open_web";
                }
                onReplyClick(type, data, label);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows the bot menu. Without data it only records the request and shows a progress dialog
     * until getBotMenu calls back. With data, up to three buttons are labeled from the actions and
     * unused ones hidden, and the input area is replaced by the menu.
     */
    private void initBotMenu() {
        if (botMenuArray == null) {
            showBotMenu = true;
            showProgressDialog();
        } else {
            showBotMenu = false;
            for (int i = 0; i < 3; i++) {
                FrameLayout frame = null;
                Button button = null;
                switch (i) {
                    case 0:
                        frame = btnMenuFrame1;
                        button = btnMenu1;
                        break;
                    case 1:
                        frame = btnMenuFrame2;
                        button = btnMenu2;
                        break;
                    case 2:
                        frame = btnMenuFrame3;
                        button = btnMenu3;
                        break;
                }
                if (botMenuArray.length() > i) {
                    frame.setVisibility(View.VISIBLE);
                    try {
                        JSONObject object = botMenuArray.getJSONObject(i);
                        // A missing label leaves the button's previous text.
                        button.setText(object.getString("label"));
                    } catch (Exception e) {
                    }
                } else {
                    frame.setVisibility(View.GONE);
                }
            }
            inputTextFrame.setVisibility(View.GONE);
            botMenuFrame.setVisibility(View.VISIBLE);
            hideProgressDialog();
        }
    }

    /**
     * Flips read-to-delete for this contact in the database and in memory; turning it off also
     * resets the delete delay to 0. GlobalData is updated so other screens see the change.
     */
    private void switchBurnToDelete() {
        boolean enable = !contact.getBurn_msg_switch();
        dbManager.setBurnMsgSwitch(enable, contact.getId());
        contact.setBurn_msg_switch(enable);
        if (!enable) {
            contact.setRead_to_delete_millisecond(0L);
            dbManager.updateContactReadToDeleteMillescond(contact.getId(), 0L);
        }
        GlobalData.getInstance(account).addContact(contact);
    }

    /**
     * The room data is the account name prefixed with "c"; request 24 brings the switch in line
     * with the setting afterwards.
     */
    private void goBurnSettingActivity() {
        Intent startIntent = new Intent(this, BurnMsgSettingActivity.class);
        startIntent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        goActivityForResult(startIntent, 24);
    }

    /**
     * Same room data format as the burn settings; request 21 reloads mute, block and wallpaper on
     * return.
     */
    @Override
    protected void goChatroomSettingActivity() {
        Intent startIntent = new Intent(this, ChatroomSettingActivity.class);
        startIntent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        startIntent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(startIntent, 21);
    }

    /**
     * Asks how to delete the given messages. The options are "for me", "for everyone" and "cancel"
     * when delete for everyone is allowed, else "for me" and "cancel"; labels include the count
     * for more than one message. Index 1 means "for everyone" only in the three-option list, so in
     * the two-option list it is the cancel row and does nothing.
     */
    private void showDeleteSelectionDialog(final ArrayList<ChatMessage> messages) {
        String title = getString(R.string.delete_selection_title);
        final CharSequence[] sequences = new CharSequence[enableDeleteForEveryone(messages) ? 3 : 2];
        for (int i = 0; i < sequences.length; i++) {
            if (i == 0) {
                if (messages.size() <= 1) {
                    sequences[i] = getString(R.string.text_delete_for_me_1);
                } else {
                    sequences[i] = getString(R.string.text_delete_for_me_2, messages.size());
                }
            } else if (i == (sequences.length - 1)) {
                sequences[i] = getString(R.string.btn_cancel);
            } else {
                if (messages.size() <= 1) {
                    sequences[i] = getString(R.string.text_delete_for_everyone_1);
                } else {
                    sequences[i] = getString(R.string.text_delete_for_everyone_2, messages.size());
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setCancelable(false)
                .setItems(sequences, (dialog, which) -> {
                    if (which == 0) {
                        doDeleteMessage(messages, false);
                    } else if (which == 1 && sequences.length > 2) {
                        doDeleteMessage(messages, true);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> chatMessages) {
        return Tools.enableDeleteForEveryone(chatMessages, account);
    }

    private void showForwardLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(getString(R.string.forward_limit)).setPositiveButton(getString(R.string.btn_ok), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Deletes the given messages. For everyone, the delete is published to the peer; for me, it is
     * reported to the server when delete sync is on. The rows are then removed, the room's last
     * message is recomputed from the newest 25 rows (-1 when none remain), selection ends and the
     * list refreshes in place.
     */
    private void doDeleteMessage(ArrayList<ChatMessage> chatMessages, boolean deleteForAll) {
        if (deleteForAll) {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10L, account);
            publishDeleteMessage(chatMessages);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);
            if (Tools.getSyncDelete(account))
                syncDeletedMessages(chatMessages);
        }
        dbManager.deleteMessage(chatMessages);

        ArrayList<ChatMessage> chatList = new ArrayList<ChatMessage>();
        dbManager.getMessages(contact, 0, 25, chatList);
        updateDisplayCount(chatList.size(), false, true);
        if (chatList.size() > 0) {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), chatList.get(chatList.size() - 1).getId(), chatList.get(chatList.size() - 1).getServerTime());
        } else {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
        }
        adapter.showCheckBox(false);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        refreshNoScroll();
    }

    /**
     * Reports a delete-for-me to the server. Only messages with a positive global id count, and
     * each is recorded as deleted locally. The body {"chatroomName": name, "requestBody":
     * {"globalId": [...]}} is saved as unfinished task type 72 before sending, so a failed request
     * leaves it on record, while a status 1 reply removes it. Room names follow the same "sb-" and
     * "p-" rule as deleteChat.
     */
    private void syncDeletedMessages(ArrayList<ChatMessage> chatMessages) {
        try {
            JSONArray globalIds = new JSONArray();
            for (ChatMessage message : chatMessages) {
                if (message.getGlobalId() > 0) {
                    globalIds.put(message.getGlobalId());
                    dbManager.saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            // Nothing is sent when none of the messages has a global id.
            if (globalIds.length() == 0)
                return;
            final JSONObject json = new JSONObject();
            json.put("globalId", globalIds);

            final JSONObject json2 = new JSONObject();
            String chatroomName;
            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_"))
                chatroomName = "sb-" + contact.getAccountName().substring(12);
            else
                chatroomName = "p-" + contact.getAccountName();
            json2.put("chatroomName", chatroomName);
            json2.put("requestBody", json);

            final long taskId = dbManager.saveUnfinishedTask(72L, json2.toString());
            setDeletedMessages(taskId, chatroomName, json);
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }
    }

    /**
     * Sends the deleted ids; a reply with status 1 removes the saved task, and failures leave it
     * in place.
     */
    private void setDeletedMessages(final long taskId, String chatroomName, JSONObject json) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject)object;
                    if (jsonObject.getInt("status") == 1)
                        dbManager.removeUnfinishedTask(taskId);
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, json);
    }

    /**
     * Announces the deletion to the peer as a type 70 message carrying the deleted messages as a
     * JSON array.
     */
    private void publishDeleteMessage(ArrayList<ChatMessage> chatMessages) {
        JsonArray jsonArray = MqttMessageUtil.getDeleteMessageJsonString(account, chatMessages);
        sendMessagePresenter.sendMessage(contact, jsonArray.toString(), null, "", 70);
    }

    /**
     * Request 14 opens the chosen target's chat after forwarding.
     */
    private void goForwardActivity(ArrayList<ChatMessage> chatMessages) {
        Intent startIntent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", chatMessages);
        startIntent.putExtras(bundle);
        goActivityForResult(startIntent, 14);
    }

    /**
     * The text passed in is the dialog's message; the "yes" button adds the contact as a friend.
     */
    private void showAddFriendFirstDialog(String nickname) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this, null, nickname, getString(R.string.btn_yes), getString(R.string.btn_no),
                (dialog, which) -> {
                    doAddFriend();
                }, null);
    }

    /**
     * Sends a friend request on an IO thread and handles the reply on the main thread. Account
     * names starting with "@" use type 0 and others type 1. Status 1 marks the contact as a new
     * friend in memory, the database and GlobalData, refreshes its profile and hides the add
     * panel; 802 shows the too-many-friends warning; anything else, or an error, shows a service
     * error toast.
     */
    private void doAddFriend() {
        showProgressDialog();
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                contact.getAccountName(),
                contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> {
                    // map comes after observeOn, so the JSON conversion also runs on the main
                    // thread.
                    return DataManager.fromJson(new GsonBuilder().create(), response.toString(), ContactData.class);
                }).subscribe(response -> {
            hideProgressDialog();
            if (response.getStatus() == 1) {
                contact.setFriend(true);
                contact.setNewFriend(true);
                dbManager.updateFriend(contact.getAccountName(), true);
                dbManager.updateNewFriend(contact.getAccountName(), true);
                GlobalData.getInstance(account).addContact(contact);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                FunctionViewUtil.getInstance().hideDialog();
                panelAdd.setVisibility(View.INVISIBLE);
            } else if (response.getStatus() == 802) {
                FunctionViewUtil.getInstance().hideDialog();
                DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
            } else {
                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
            }
        }, error -> {
            hideProgressDialog();
            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
            error.printStackTrace();
        });
    }

    /**
     * Launches the camera once camera and storage permissions are granted, keeping the photo path
     * for request 2; it does nothing while audio is being recorded. useOutsideApp is set before
     * leaving for the camera or the permission prompt.
     */
    private void takePhoto() {
        if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            if (recordUtil != null && recordUtil.isRecording()) {
                return;
            }
            useOutsideApp = true;
            mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
        } else {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Launches the video recorder the same way; the path is kept for request 4, and scheduling is
     * switched off first.
     */
    private void recordVideo() {
        if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            if (recordUtil != null && recordUtil.isRecording()) {
                return;
            }
            setScheduling(false);
            useOutsideApp = true;
            mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
        } else {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this,
                view -> {
                    takePhoto();
                },
                view -> {
                    recordVideo();
                });
    }

    private void goCreateGroupActivity() {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Like updateInputText but passes 0 as the mode argument; onDestroy calls it so the draft is
     * kept after leaving the screen.
     */
    private void saveInputText() {
        if (chatRoom != null) {
            if (!chatRoom.getInputText().isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), 0);
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a recorded voice clip, as a scheduled message when a schedule time is set and at once
     * otherwise, then leaves scheduling mode. The duration comes from the recorder rather than
     * from the argument.
     */
    @Override
    protected void doUploadAudioFile(File file, String audioDuration) {
        if (getScheduleTaskTime() > 0) {
            Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
            Tools.setMarketingMissionLog(36L, account);
            showProgressDialog();
            sendMessagePresenter.sendScheduleAudio(contact, file, recordUtil.getAudioDuration(), getScheduleTaskTime());
        } else {
            Log.writeEventLogToFireBase(Log.K_1v1_send_voice_msg, null, this);
            Tools.setMarketingMissionLog(36L, account);
            sendMessagePresenter.sendAudioMessage(contact, file, recordUtil.getAudioDuration());
        }
        setScheduling(false);
        hasUnsended = false;
    }

    @Override
    protected void doAutoPlayVoice() {
        // Starts automatic playback only when no voice message is already playing.
        if (!adapter.isMediaPlayerPlaying()) {
            getVoiceMessageToPlay(null);
        }
    }

    /**
     * Plays a short sound from the app's raw resources on the voice-call stream, then, when it
     * ends, releases that player and plays the first voice message returned by the database;
     * nothing plays when there is none.
     */
    public void getVoiceMessageToPlay(ChatMessage chatMessage) {
        ArrayList<ChatMessage> chatList = dbManager.getVoiceMessageToPlay(contact, 0 , chatMessage);
        if (chatList.size() > 0) {
            try {
                final ArrayList<ChatMessage> voiceChatMessages = chatList;
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        adapter.playVoice(voiceChatMessages.get(0));
                    }
                });
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both refresh paths go through UiHandler, which merges bursts into at most one load every 300
     * ms and decides at load time whether to scroll to the bottom.
     */
    private void refresh() {
        Log.d(TAG, "Default Chatroom refresh");
        uiHandler.sendEmptyMessage(0);
    }

    public void refreshNoScroll() {
        Log.d(TAG, "Default Chatroom refresh no scroll");
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Resumes the screen for the current contact. Without a pending jump, the first showing loads
     * to the unread position and later ones refresh in place, fetch read receipts and start the
     * burn count-down; with a pending jump it goes straight to that message. Listeners,
     * notifications, the bot menu, the web panel and the call icon are refreshed, and half a
     * second later the adapter switches into forward selection.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (lottieAnimationView != null)
            lottieAnimationView.resumeAnimation();

        // onCreate finishes when there is no contact; this return keeps the rest from running in
        // that case.
        if (contact == null) {
            return;
        }

        // Lets image taps open the viewer again after coming back from it.
        isHandlingMsgTypeImage = false;
        myUiHandler.start();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom(contact.getAccountName());

        if (scrollToMsgId == -1) {
            if (fCreate) {
                uiHandler.sendEmptyMessageDelayed(4, 100);
            }
            else {
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }
            if (null != contact) {
                sendMessageManager.getPersonalRead(contact.getAccountName());
            }
            countDownHandler.start();
        }
        else {
            scrollToSearchMessage(scrollToMsgId);
        }

        // The MQTT listener is removed before being added so repeated resumes keep a single
        // registration; in anti-stress mode nothing is registered.
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }

        // Clear already showed chat room message notify(active mode, not background).
        new Thread(() -> {
            // Runs on a new thread: clears notifications already shown for this room and, for bots
            // with an id, reloads the menu.
            NotifyUtil.clearChatroomMessageNotify(this, account, chatRoom.getId(), false);
            if (contact.isBotAccount()) {
                if (contact.getBotAccountID() > 0) {
                    getBotMenu();
                }
            }
        }).start();

        refreshChatWebsite();

        // A call in progress with this contact turns the call icon green; isCalling lets the
        // count-down handler restore it when the call ends.
        if (isRtcCalling()) {
            if (btnRtcCall != null) {
                isCalling = true;
                btnRtcCall.setImageDrawable(
                        Tools.getVectorDrawableWithColor(R.color.colorGreen_5BC957,
                                R.drawable.ic_icon_chat_call));
            }
        }
        else {
            if (btnRtcCall != null) {
                btnRtcCall.setImageDrawable(
                        Tools.getVectorDrawableWithAttr(instance,
                                R.attr.color_bg_white_black,
                                R.drawable.ic_icon_chat_call));
            }
        }

        mHandler.postDelayed(() -> {
            // Runs after the 100 ms load requests above; the done button's count starts from
            // whatever is already selected.
            adapter.showCheckBox(true);
            adapter.setSelectType(ShareOldMessageAdapter.SelectType.Forward);

            onForwardCheckBox();
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        }, 500);
    }

    private boolean isRtcCalling() {
        // True when the call screen reports a call with this contact in either direction.
        boolean isSendRtcCall = RtcCallActivity.getInstance() != null
                && RtcCallActivity.getInstance().isChatRoomCallingIn(account, contact.getAccountName());
        boolean isReceiveRtcCall = RtcCallActivity.getInstance() != null
                && RtcCallActivity.getInstance().isChatRoomCallingOut(account, contact.getAccountName());

        return isSendRtcCall || isReceiveRtcCall;
    }

    /**
     * Applies the room's own wallpaper, else the account's default; when neither is set, the
     * built-in image for the current theme is used, but only if isDefaultImage is true.
     */
    @Override
    public void updateChatWallpaper(boolean isDefaultImage) {
        String fileName = dbManager.getChatRoomWallpaperNameById(chatRoom.getId());
        if (fileName == null || fileName.isEmpty()) {
            fileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        }

        if (fileName != null && !fileName.isEmpty()) {
            applyCustomizeRoomWallpaper(fileName);
        }
        else {
            if (isDefaultImage) {
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                }
                else {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            }
        }
    }

    /**
     * Stops the typing label and animations and clears the busy flags so downloads can be tapped
     * again after returning; the web panel height kept by the drag handler is written to the
     * database.
     */
    @Override
    protected void onPause() {
        super.onPause();
        WebSocketManager.getInstance(account).removeMessageArriveListener(this);
        myUiHandler.stop();

        if (lottieAnimationView != null)
            lottieAnimationView.pauseAnimation();

        videoDownloader.setIsHandlingMsgTypeVideo(false);
        fileDownloader.setIsHandlingMsgTypeFile(false);

        SecureCommDBManager.getInstance(account).updateDefaultWebsiteHeight(contact);
        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
    }

    /**
     * Saves the draft before the base class tears down, unregisters the receiver and shuts down
     * the safe-box executor, which lets jobs already queued finish but accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        if (contact != null) {
            saveInputText();
        }

        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        ((ExecutorService) mSafeBoxExecutor).shutdown();
        instance = null;
    }

    /**
     * The MQTT listener is dropped here, not in onPause, together with media playback, the
     * current-room marker and the burn count-down.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MqttClientManager.getInstance(account).removeMqttListener(this);
        adapter.stopMedia();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("");
        countDownHandler.stop();
    }

    /**
     * In window mode paging is handed to scrollWhenNotFromNewest. Otherwise the last visible index
     * decides the scroll-to-bottom button and the at-bottom state: first 10, visible 8 and total
     * 20 give 18 < 20, so the button shows. Reaching the last row clears the unread count, a
     * manual scroll may load older messages, and the floating date is updated.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        if (isLoadDataNotFromNewest) {
            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            mFirstVisibleMessagePosition = firstVisibleItem;
        }
        else {
            mFirstVisibleMessagePosition = firstVisibleItem;
            int lastPosition = firstVisibleItem + visibleItemCount;
            // While the font-size bar is open the scroll-to-bottom button stays hidden.
            if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE) {
                btnScrollToBottom.setVisibility(View.GONE);
            }
            else {
                btnScrollToBottom.setVisibility(lastPosition < totalItemCount? View.VISIBLE : View.GONE);
            }

            // at last message
            if (lastPosition == totalItemCount) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
            }
            else {
                fAtLastMessage = false;
            }

            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                    || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { // Manually scroll
                extendMessageList();
            }

            handleDateText();
        }
    }

    /**
     * Window-mode paging. At row 0 with older history left, older rows are loaded. At the last
     * row, when not scrolling up, with newer history left and at least one second after the last
     * load, newer rows are appended.
     */
    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);

        if (firstVisibleItem == 0 && !isAddOldestMessage) { // load older data
            loadOlderData();
        }
        else if (mFirstVisibleMessagePosition <= firstVisibleItem
                && (firstVisibleItem + visibleItemCount == totalItemCount)
                && !isAddNewestMessage && lastLoadMsgTime + 1000 < System.currentTimeMillis()) {
            loadNewerData(true);
        }
    }

    /**
     * Prepends up to 20 older rows to the window and keeps the view in place: 41 rows plus 20
     * older gives 61, and the selection 61 - 41 + 1 = 21 puts the second of the previously shown
     * rows at the top.
     */
    private void loadOlderData() { // from DB

        ArrayList<ChatMessage> olderMsgList = dbManager.getOlderMessagesByServerTime(chatRoom.getId(), ((ChatMessage) adapter.getItem(0)).getServerTime(), ((ChatMessage) adapter.getItem(0)).getTrTime(), 20);
        // Fewer than 20 older rows means the start of history is now in the window.
        isAddOldestMessage = olderMsgList.size() < 20;
        olderMsgList.addAll(targetMessageList);
        targetMessageList = olderMsgList;

        int position = targetMessageList.size() - adapter.getCount() + 1;
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);

        mHandler.postDelayed(() -> messageList.setSelection(position), 100);
    }

    /**
     * Appends up to 20 rows newer than the last shown one to the window; fewer than 20 means the
     * newest end is reached, and failed sends are added too. keepPosition is passed on to the
     * adapter.
     */
    private void loadNewerData(final boolean keepPosition) { // from DB
        isAddNewestMessage = dbManager.getNewerMessagesByServerTime(chatRoom.getId(), ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(), ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(), 20, targetMessageList) < 20;
        if (isAddNewestMessage) {
            dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
        }
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, keepPosition);
    }

    /**
     * Shows the scroll-to-bottom button, plus the unread badge when anything is unread, while rows
     * remain below. At the last row it clears them only when the newest end is loaded; at the last
     * row of a window that has not reached the newest end nothing changes.
     */
    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastPosition = firstVisibleItem + visibleItemCount;
        if (lastPosition < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);

            if (unreadCount > 0) {
                textNewMessageCount.setVisibility(View.VISIBLE);
            }
        }
        else if (lastPosition == totalItemCount && isAddNewestMessage) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
            btnScrollToBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first visible row's date in a floating badge and restarts its hide timer. At row 0
     * once the top of history has been reached, the badge is hidden, except the first time.
     */
    private void handleDateText() {
        if (mFirstVisibleMessagePosition != 0) {
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();

            ChatMessage chatMessage = (ChatMessage) adapter.getItem(mFirstVisibleMessagePosition);
            String dateTime = MessageDateTimeConverter.getChatRoomDateTimeString(chatMessage.getTrTime());
            textDate.setText(dateTime);
        }
        else if (mIsScrollToTopMessage){
            if (!isFirstHide) {
                dateFrame.setVisibility(View.INVISIBLE);
            }
            else {
                isFirstHide = false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Kept so onScroll can tell manual scrolling apart from programmatic moves.
        mScrollState = scrollState;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { // Manually scroll
            extendMessageList();
        }
    }

    /**
     * Loads more rows when a manual scroll reaches row 0 in newest-anchored mode. The count grows
     * by 20, the newest that many rows are reloaded, and fewer rows than asked means the top of
     * history is shown. The count then becomes the number loaded and the list keeps its place: 40
     * shown, 60 requested and 55 returned sets the top flag and selects row 55 - 40 = 15.
     */
    private void extendMessageList() {
        if (mFirstVisibleMessagePosition == 0
                && !mIsScrollToTopMessage
                && !isLoadDataNotFromNewest) {
            updateDisplayCount(0, true, false);

            ArrayList<ChatMessage> messages = new ArrayList<>();
            dbManager.getMessages(contact, 0, getDisplayCount(), messages);
            Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);

            if (messages.size() < mDisplayCount) {
                mIsScrollToTopMessage = true;
            }

            updateDisplayCount(messages.size(), false, false);

            int position = messages.size() - adapter.getCount();
            adapter.setChatMessage(messages, getSendRead(), -1, true);
            mHandler.postDelayed(() -> messageList.setSelection(position), 100);
        }
    }

    /**
     * MQTT delivery acknowledgement; it only drops the tracked message id.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.d(TAG, "deliveryComplete()... token=" + iMqttDeliveryToken);
        sendMessage.remove(iMqttDeliveryToken.getMessageId());
    }

    /**
     * MQTT messages while the screen is registered. An empty topic is a generic change that
     * refreshes the list and the header. Message-box payloads "read", "refreshBotMenu",
     * "refreshPost" and "" are plain signals, with the user id taken from the topic's second
     * segment, so "x/user01" gives "user01". Other message-box payloads are JSON about a message;
     * remote control 101 reloads the contact, presence updates redraw the header, and feedback for
     * this room refreshes it.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        Log.d(TAG, "messageArrived()... topic=" + topic);
        if (topic.isEmpty()) {
            if (isAtLastMessage()) {
                refresh();
                setHeader();
            }
            else {
                Log.d(TAG, "messageArrived() no scroll 1");
                refreshNoScroll();
                setHeader();
            }
            return;
        }

        Gson gson = new Gson();
        switch (MqttMessageUtil.handleTopic(topic)) {
            case MessageBox :
                String payload = new String(mqttMessage.getPayload());
                switch (payload) {
                    case "read" :
                        refreshNoScroll();
                        return;
                    case "refreshBotMenu":
                        String userId = topic.split("/")[1];
                        if (contact.isBotAccount() && contact.getAccountName().equals(userId)){
                            getBotMenu();
                        }
                        return;
                    case "refreshPost" :
                        userId = topic.split("/")[1];
                        if (!contact.isBotAccount() && contact.getAccountName().equals(userId)){
                            getPostCardData();
                        }
                        return;
                    case "" :
                        if (isAtLastMessage()) {
                            refresh();
                        }
                        else {
                            refreshNoScroll();
                        }
                        return;
                }

                JsonParser jsonParser = new JsonParser();
                // From here the payload must be JSON with "user_id" and "type"; the type is read
                // into from.
                JsonObject jsonObject = (JsonObject) jsonParser.parse(payload);
                String userId = jsonObject.get("user_id").getAsString();
                int from = jsonObject.get("type").getAsInt();
                boolean fHandle = false;
                boolean fNewMessage = false;

                // if current user received new message then play notify tone.
                // filter only online message
                if (userId.equals(contact.getAccountName())) {
                    fHandle = true;
                    // These types count as new incoming messages: they ring unless muted and bump
                    // the unread badge when the user is not at the bottom.
                    if (from == 0 || from == 4 || from == 5 || from == 6 || from == 7 || from == 8 || from == 33) {
                        if (!checkMute()) {
                            Tools.playReceiveRingTone();
                        }
                        fNewMessage = true;
                    }
                    else if (from == 30) { // update pin message
                        pinMessageAdapter.updatePinMessageList();
                        // A pin update from this contact leaves the switch before the refresh
                        // below.
                        break;
                    }
                }

                // A "from" value of 3 also refreshes the pin bar, whoever sent the message.
                if (jsonObject.has("from") && jsonObject.get("from").getAsInt() == 3) { // update pin message
                    pinMessageAdapter.updatePinMessageList();
                }

                // A message the user sent to this contact is matched through its "receiver".
                if (!fHandle && jsonObject.has("receiver")) {
                    fHandle = jsonObject.get("receiver").getAsString().equals(contact.getAccountName());
                }

                if (fHandle) {
                    // Handled messages reload with a scroll when the user is at the bottom;
                    // otherwise only new messages raise the unread count and the list refreshes in
                    // place. Unrelated messages only redraw the header.
                    if (isAtLastMessage()) {
                        refresh();
                    }
                    else {
                        if (fNewMessage) {
                            Log.d(TAG, "messageArrived() no scroll 111");
                            unreadCount++;
                        }
                        Log.d(TAG, "messageArrived() no scroll 2");
                        refreshNoScroll();
                    }
                }
                else {
                    setHeader();
                }

                break;
            case RemoteControl :
                RemoteControl control = DataManager.fromJson(gson, new String(mqttMessage.getPayload()), RemoteControl.class);
                if (control == null)
                    return;

                if (control.getType() == 101) {
                    // Remote control 101 reloads the contact so later checks see its new settings.
                    contact = dbManager.getContactByAccountName(contact.getAccountName());
                }

                break;

            case UserAlive:
                String accountName = topic.split("/")[1];
                if (accountName.equalsIgnoreCase(contact.getAccountName())) {
                    setHeader();
                    adapter.notifyDataSetChanged();
                }
                break;

            case FeedbackMessage:
                try {
                    String strMsg = new String(mqttMessage.getPayload());
                    FeedbackMessage feedbackMessage = new FeedbackMessage(strMsg);
                    if (feedbackMessage.getIsValid()) {
                        if (feedbackMessage.getChatroomId() == chatRoom.getId().longValue()) {
                            refreshNoScroll();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles results from screens this one opened, by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        switch (requestCode) {


            case 0: { // contact changed
                if (resultCode == Activity.RESULT_OK) {
                    contact = data.getParcelableExtra("KEY_CONTACT");
                    setHeader();
                    adapter.setContact(contact);
                }
            }
            break;
            case 1: { // new group created
                if (resultCode == Activity.RESULT_OK) {
                    // The group id comes back in the result data. A missing or zero id skips
                    // navigation, but the activity still finishes.
                    long newGroupId = data.getLongExtra("PARAM_NEW_GROUP", 0);
                    if (newGroupId > 0) {
                        // The cached current group is reused when its id matches; otherwise it is
                        // loaded and cached before the group chat opens.
                        GroupInfo currentGroup = DataManager.getInstance().getCurrentGroup();
                        if (currentGroup == null || currentGroup.getId().longValue() != newGroupId) {
                            currentGroup = dbManager.getGroupInfoById(newGroupId);
                            DataManager.getInstance().setCurrentGroup(currentGroup);
                        }
                        Intent groupIntent = new Intent(this, GroupChatRoomActivity.class);
                        groupIntent.putExtra("KEY_GROUP_INFO", currentGroup.getId());
                        goActivity(groupIntent);
                    }
                    finish();
                }
            }
            break;
            // Hands the new photo to the drawing editor on a new thread; an empty photo path shows
            // an error instead.
            case 2: { //camera taking
                if (resultCode == Activity.RESULT_OK) {
                    Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
                    showMenu(MenuState.Normal);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            if (mCurrentPhotoPath.isEmpty()) {
                                mHandler.post(() -> Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                                return;
                            }
                            PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
                        }
                    };
                    thread.start();
                }
            }
            break;
            // Picked media: videos are sent as video, images are scheduled when a schedule time is
            // set (and scheduling then ends) or sent at once.
            case 3: // picked image or video
                if (data == null) break;
                if (resultCode == Activity.RESULT_OK) {
                    boolean isVideo = data.getBooleanExtra("isVideo", false);
                    if (isVideo) {
                        sendVideo(data);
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

            case 5: { // picked video
                if (resultCode == Activity.RESULT_OK) {
                    sendVideo(data);
                }
            }
            break;
            // Sends a recorded video. A local message row is saved first with a new AES key as the
            // zip password, so the row shows at once. Transcoding reports 0 to 20 percent; when it
            // finishes, the thumbnail (files[0]) and the video (files[1]) are each zipped with
            // that password and uploaded one after the other. The thumbnail upload sets status 2
            // and the video upload status 3, then the message is sent as type 6, and upload
            // progress is mapped onto 20 to 100.
            case 4: { // recorded video
                if (resultCode == Activity.RESULT_OK) {
                    Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
                    showMenu(MenuState.Normal);
                    if (mCurrentVideoPath.isEmpty()) {
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String zipPassword = SecureKeyUtil.getInstance().createAesKey();
                    long messageId = saveVideoText(mCurrentVideoPath, zipPassword);//video message
                    hasUnsended = false;
                    refresh();
                    VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
                        @Override
                        public void onThumbCompleted(File thumbFile) {
                            updateVideoMessage(messageId, thumbFile);
                            handleScrollBar();
                        }

                        @Override
                        public void onUITranscodeProgress(double progress) {//video only
                            // Transcoding progress from 0 to 1 fills the first 20 percent of the
                            // bar, so 0.5 becomes 10.
                            adapter.setVideoProgress(messageId, (int) (progress * 20));
                        }

                        @Override
                        public void onUITranscodeCompleted(File[] files) {//video only
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    updateVideoMessage(messageId, files);
                                    // Status 1 marks the transcoded video as ready for upload.
                                    dbManager.updateMessageStatusById(messageId, 1);
                                    handleScrollBar();
                                    runOnUiThread(() -> {
                                        adapter.setVideoProgress(messageId, 20);
                                    });

                                    // An old archive with the same name is removed first so the
                                    // new zip starts empty.
                                    File file = new File(files[0].getAbsolutePath() + ".zip");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    try {
                                        ZipUtil.zipFile(file.getAbsolutePath(), files[0], zipPassword);
                                    } catch (ZipException e) {
                                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                                        e.printStackTrace();
                                        return;
                                    }
                                    File file1 = new File(files[1].getAbsolutePath() + ".zip");
                                    if (file1.exists()) {
                                        file1.delete();
                                    }
                                    try {
                                        ZipUtil.zipFile(file1.getAbsolutePath(), files[1], zipPassword);
                                    } catch (ZipException e) {
                                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                                        e.printStackTrace();
                                        return;
                                    }

                                    int task_id = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                        @Override
                                        public void onRequestSuccess(Object data) {
                                            Thread thread = new Thread() {
                                                @Override
                                                public void run() {
                                                    FileData fileData = (FileData) data;
                                                    ChatMessage message = dbManager.getMessageById(messageId);
                                                    if (message == null) return;
                                                    file.deleteOnExit();
                                                    JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                                                    jsonObject.addProperty("thumb_key", fileData.getKey());
                                                    // The stored key is also turned into a full download
                                                    // URL through ServerConstant.getS3Domain.
                                                    jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                    dbManager.updateMessageById(messageId, jsonObject.toString());
                                                    dbManager.updateMessageStatusById(messageId, 2);

                                                    // The video is uploaded only after the thumbnail
                                                    // upload succeeds; its task id then replaces the
                                                    // thumbnail's in the map.
                                                    int task_id = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                        @Override
                                                        public void onRequestSuccess(Object data) {
                                                            Thread thread = new Thread() {
                                                                @Override
                                                                public void run() {
                                                                    mHandler.post(() -> {
                                                                        adapter.removeVideoProgress(messageId);
                                                                        refreshNoScroll();
                                                                    });
                                                                    FileData fileData = (FileData) data;
                                                                    ChatMessage message = dbManager.getMessageById(messageId);
                                                                    if (message == null) return;
                                                                    file1.deleteOnExit();
                                                                    JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                                                                    jsonObject.addProperty("video_key", fileData.getKey());
                                                                    jsonObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                                    dbManager.updateMessageById(messageId, jsonObject.toString());
                                                                    dbManager.updateMessageStatusById(messageId, 3);

                                                                    // The presenter receives the local message id as
                                                                    // text along with the updated message.
                                                                    sendMessagePresenter.sendMessage(contact, String.valueOf(messageId), message, "", 6);
                                                                }
                                                            };
                                                            thread.start();
                                                        }

                                                        @Override
                                                        public void onRequestFail(Exception e) {

                                                        }
                                                    }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), file1, (uploaded, total) -> mHandler.post(() -> adapter.setVideoProgress(messageId, total * 80 / 100 + 20)));
                                                    // The second value reported by the upload is mapped
                                                    // onto 20 to 100, so 50 becomes 60; the task id is
                                                    // recorded so a tap on the row can cancel it.
                                                    synchronized (uploadFileTask) { uploadFileTask.put(messageId, task_id); }
                                                }
                                            };
                                            thread.start();
                                        }

                                        @Override
                                        public void onRequestFail(Exception e) {

                                        }
                                    }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), file, (uploaded, total) -> Log.i(TAG, uploaded + " x " + total));
                                    synchronized (uploadFileTask) { uploadFileTask.put(messageId, task_id); }
                                }

                            };
                            thread.start();
                        }

                        @Override
                        public void onUITranscodeCanceled() {//video only
                            mHandler.post(() -> {
                                adapter.removeVideoProgress(messageId);
                                refreshNoScroll();
                            });
                        }

                        @Override
                        public void onUITranscodeFailed() {//video only
                            mHandler.post(() -> {
                                adapter.removeVideoProgress(messageId);
                                refreshNoScroll();
                            });
                        }
                    };

                    // Starts transcoding on the calling thread; the listener above receives its
                    // events.
                    VideoRecordUtil.handleVideo(ShareOldMessageActivity.this, messageId, mCurrentVideoPath, mediaTranscoderUIListener, true, account);
                } else {
                    Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
                    // A cancelled recording has its temporary file removed.
                    VideoRecordUtil.deleteVideoFile(ShareOldMessageActivity.this, mCurrentVideoPath);
                }
            }
            break;
            // Picked file: the content URI is copied to a readable path, then files over 100 MiB
            // (104857600 bytes) or with names over 130 bytes are refused with a dialog; 44
            // characters of three UTF-8 bytes each make 132 bytes and are refused. Accepted files
            // are sent.
            case 38: { // picked file
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The document selected by the user won't be returned in the intent.
                        // Instead, a URI to that document will be contained in the return intent
                        // provided to this method as a parameter.
                        // Pull that URI using resultData.getData().

                        Uri uri = data.getData();
                        String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File file = new File(filePath);
                        if (file.length() > 100 * 1024 * 1024) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();
                        } else if      (file.getName().getBytes().length > 130){
                            new android.app.AlertDialog.Builder(this)

                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            sendFileMessage(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;

            // New post written: reloads the cards and announces the post to the contact as a type
            // 700 message.
            case 37://write new post
                if (resultCode == Activity.RESULT_OK) {
                    getPostCardData();
                    String postData = data.getStringExtra("PARAM_NEW_POST");
                    sendMessagePresenter.sendCustomMessage(contact, postData, 700);
                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;
            case 27:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            case 26: // shared contacts selected
                if (resultCode == Activity.RESULT_OK) {
                    // The result is a comma-separated id list, and each id is sent as its own
                    // contact card; the menu resets whatever the result.
                    String str_sel_contacts = data.getStringExtra("SHARED_CONTACTS");
                    for (String cntId : str_sel_contacts.split(",")) {
                        sendContactInfo(cntId);
                    }
                }
                showMenu(MenuState.Normal);
                break;
            case 41: // post card changed
                if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;
            case 24:
                // Reloads the contact after the read-to-delete screen and brings the switch in
                // line with the setting: a non-zero setting turns it on and a zero setting turns
                // it off.
                if (resultCode == Activity.RESULT_OK) {//contact info
                    contact = dbManager.getContactById(contact.getId());
                    if (contact.getRead_to_delete_setting() != 0) {//read to delete option has changed(burn message)
                        if (!contact.getBurn_msg_switch()) {
                            switchBurnToDelete();
                        }
                    } else if (contact.getBurn_msg_switch()) {//delete to burn option changed
                        switchBurnToDelete();
                    }
                    onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
                }
                break;
            case 48: // safe box
                // Safe-box sync jobs queue on the single-thread executor and run in order;
                // sub-accounts first remove duplicate data.
                if (resultCode == Activity.RESULT_OK) {

                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);

                    if (data == null) return;
                    if (Tools.isSubAccount(account)) {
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

            // Result of the call screen started by goFreeCallActivity; its "dialogMessage" is
            // shown as the title of an alert.
            case 500: // safe box warning
                if (resultCode == Activity.RESULT_OK) {
                    final String title = data.getStringExtra("dialogMessage");
                    android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this)
                            .setTitle(title)
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();
                }
                break;

            case 53: // safe box image
                // A returned message id wins: it is stored and the jump happens in onResume, which
                // runs after this result. Otherwise a returned image path is sent.
                if (resultCode == Activity.RESULT_OK) {
                    long messageId = data.getLongExtra("PARAM_MSG_ID", -1);
                    if (messageId != -1) {
                        scrollToMsgId = messageId;
                        return;
                    }
                    String imgPath = data.getStringExtra("imagePath");
                    if (imgPath != null && !imgPath.isEmpty())
                        sendImage(data);
                }
                break;

            case 43: // post read time
                // Runs whatever the result, since the post list may have been read without
                // changes.
                refreshPostReadTime();
                break;
            case 21://event call back from chat room setting activity
                handleReqChatRoomSetting(resultCode, data);
                break;
            // Forward result: a contact opens this screen for that contact, a group opens the
            // group chat, and in every case selection ends.
            case 14: // chat search
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    Parcelable parcelable = data.getParcelableExtra("PARAM_CONTACT");
                    if (parcelable instanceof Contact) {
                        Contact cnt = (Contact) parcelable;
                        Intent to_share = new Intent(ShareOldMessageActivity.this, ShareOldMessageActivity.class);
                        to_share.putExtra("KEY_CONTACT", cnt);
                        goActivity(to_share);
                        finishWithAnimate();
                    } else if (parcelable instanceof GroupInfo) {
                        GroupInfo grp = (GroupInfo) parcelable;
                        DataManager.getInstance().setCurrentGroup(grp);
                        Intent to_share = new Intent(ShareOldMessageActivity.this, GroupChatRoomActivity.class);
                        to_share.putExtra("KEY_GROUP_INFO", grp.getId());
                        goActivity(to_share);
                        finishWithAnimate();
                    }
                }
                adapter.showCheckBox(false);
                showMenu(MenuState.Normal);
                break;

        }
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_file_msg, null, this);
        // Sending a file reads and encrypts it, so the presenter runs on a new thread.
        new Thread(() -> {
            sendMessagePresenter.sendFileMessage(contact, file);
            hasUnsended = false;
        }).start();
    }

    /**
     * Sends picked images. A single "imagePath" is processed and sent on the calling thread with
     * its caption; a "|"-separated "data" list is processed on a new thread and sent without
     * captions, skipping images whose processing fails.
     */
    private void sendImage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
        Tools.setMarketingMissionLog(34, account);

        showMenu(BaseChatRoomActivity.MenuState.Normal);

        final String imagesData = data.getStringExtra("data");
        final String imagePath = data.getStringExtra("imagePath");
        final String imageMessage = data.getStringExtra("imageMessage");

        // 如果有 imagePath 可以直接拿到圖片路徑,處理單張圖片後直接 return
        if(imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            Point size = new Point(0, 0);
            File files[] = PictureUtil.handleImage(imagePath, size, account);
            final int fWidth = size.x;
            final int fHeight = size.y;
            sendMessagePresenter.sendImageMessage(contact, files, fWidth, fHeight, imageMessage);
            hasUnsended = false;
            return;
        }

        // 如果沒有 imagePath ，改用多個以 | 分隔的圖片路徑,並在 thread 裡面完成圖片處理和發送
        if(imagesData != null) {
            new Thread(){
                @Override
                public void run() {
                    String[] datas = imagesData.split("\\|");
                    for (int i = 0; i < datas.length; i++) {
                        String imagePath = datas[i];
                        Log.d(TAG, "choose image:" + imagePath);
                        if (imagePath == null) {
                            mHandler.post(
                                    () -> Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show()
                            );
                            continue;
                        }

                        Point size = new Point(0, 0);
                        File files[] = PictureUtil.handleImage(imagePath, size, account);
                        final int fWidth = size.x;
                        final int fHeight = size.y;
                        if (files != null) {
                            sendMessagePresenter.sendImageMessage(contact, files, fWidth, fHeight, "");
                            hasUnsended = false;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Sends a picked video through the same zip-and-upload pipeline as a recorded one once storage
     * permissions are granted; the path comes from the "data" extra and transcoding starts on a
     * new thread.
     */
    private void sendVideo(Intent data) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
        showMenu(BaseChatRoomActivity.MenuState.Normal);

        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            return;
        }

        // The path also lands in mCurrentVideoPath, the field used for recordings.
        mCurrentVideoPath = data.getStringExtra("data");

        if (mCurrentVideoPath.isEmpty()) {
            Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new key per video; the same key zips both the thumbnail and the video.
        final String zipPassword = SecureKeyUtil.getInstance().createAesKey();
        final long messageId = saveVideoText(mCurrentVideoPath, zipPassword);
        hasUnsended = false;
        refresh();

        final VideoRecordUtil.MediaTranscoderUIListener listener = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onThumbCompleted(File thumbFile) {
                updateVideoMessage(messageId, thumbFile);
                handleScrollBar();
            }

            @Override
            public void onUITranscodeProgress(double progress) {
                adapter.setVideoProgress(messageId, (int) (progress * 20));
            }

            @Override
            public void onUITranscodeCompleted(final File[] files) {
                new Thread() {
                    public void run() {
                        updateVideoMessage(messageId, files);
                        dbManager.updateMessageStatusById(messageId, 1);
                        handleScrollBar();
                        runOnUiThread(() -> adapter.setVideoProgress(messageId, 20));

                        final File destFile = new File(files[0].getAbsolutePath() + ".zip");
                        if (destFile.exists())
                            destFile.delete();
                        try {
                            ZipUtil.zipFile(destFile.getAbsolutePath(), files[0], zipPassword);
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            return;
                        }

                        final File destFile2 = new File(files[1].getAbsolutePath() + ".zip");
                        if (destFile2.exists())
                            destFile2.delete();
                        try {
                            long size = files[1].length() / 1024;
                            int a = Integer.parseInt(String.valueOf(size));
                            ZipUtil.zipFile(destFile2.getAbsolutePath(), files[1], zipPassword);
                            File video = new File(destFile2.getAbsolutePath());
                            size = video.length() / 1024;
                            a = Integer.parseInt(String.valueOf(size));
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            return;
                        }

                        int task = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object obj) {
                                new Thread() {
                                    public void run() {
                                        FileData fileData = (FileData) obj;
                                        ChatMessage curMessage = dbManager.getMessageById(messageId);
                                        if (curMessage == null)
                                            return;

                                        destFile.deleteOnExit();
                                        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
                                        jobj.addProperty("thumb_key", fileData.getKey());
                                        jobj.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));

                                        dbManager.updateMessageById(messageId, jobj.toString());
                                        dbManager.updateMessageStatusById(messageId, 2);

                                        // 縮圖上傳完成再上傳影片
                                        refreshNoScroll();

                                        FileManager fileManager = FileManager.getInstance();
                                        AccountManager.OnResponseListener recordUploadListener = new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object obj) {
                                                new Thread() {
                                                    public void run() {
                                                        mHandler.post(() -> {
                                                            adapter.removeVideoProgress(messageId);
                                                            refreshNoScroll();
                                                        });

                                                        FileData fileData = (FileData) obj;
                                                        ChatMessage curMessage = dbManager.getMessageById(messageId);
                                                        if (curMessage == null)
                                                            return;

                                                        destFile2.deleteOnExit();
                                                        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
                                                        jobj.addProperty("video_key", fileData.getKey());
                                                        jobj.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        dbManager.updateMessageById(messageId, jobj.toString());
                                                        dbManager.updateMessageStatusById(messageId, 3);
                                                        sendMessagePresenter.sendMessage(contact, String.valueOf(messageId), curMessage, "", 6);

                                                        refreshNoScroll();
                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception ex) {
                                            }
                                        };
                                        // The second value reported by the upload fills 20 to 100
                                        // percent, the same mapping as in the recording flow.
                                        int recordTask = fileManager.uploadFileV3(recordUploadListener, PreferenceUtil.getInstance().getAccountId(account),
                                                PreferenceUtil.getInstance().getToken(account), destFile2,
                                                (taskId, progress) -> mHandler.post(() -> adapter.setVideoProgress(messageId, progress * 80 / 100 + 20)));

                                        synchronized (uploadFileTask) { uploadFileTask.put(messageId, recordTask); }
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception ex) {
                            }
                        }, PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account), destFile,
                                (taskId, progress) -> Log.i(TAG, taskId + " x " + progress));

                        synchronized (uploadFileTask) { uploadFileTask.put(messageId, task); }
                    }
                }.start();
            }

            @Override
            public void onUITranscodeCanceled() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeVideoProgress(messageId);
                        refreshNoScroll();
                    }
                });
            }

            @Override
            public void onUITranscodeFailed() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeVideoProgress(messageId);
                        refreshNoScroll();
                    }
                });
            }
        };

        // Transcoding runs on a new thread here, unlike the recording flow.
        new Thread(() -> VideoRecordUtil.handleVideo(this, messageId, mCurrentVideoPath, listener, true, account)).start();
    }

    /**
     * Refreshes after the room settings screen: reloads the contact, redraws the mute state, shows
     * the block view or the do-not-disturb icon, and reapplies the wallpaper.
     */
    private void handleReqChatRoomSetting(final int requestCode, Intent data)
    {
        contact = dbManager.getContactByAccountName(contact.getAccountName());

        if (Tools.isMute(contact)) {
            textMute.setText(R.string.btn_unmute);

            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);

            showDisableMuteImgBtn();
        }

        if(!contact.getBlock())
            showNoDisturbIcon(this.getNoDisturbIconType(contact));
        else
            setBlockView();

        updateChatWallpaper(true);
    }

    /**
     * Saves the local video message row (type 6) for a new send, creating the chat room first if
     * needed, and returns its id. Its JSON holds only the source path and the zip password; the
     * timestamps come from the synced clock and the row carries the contact's read-to-delete
     * delay.
     */
    private long saveVideoText(String videoUrl, String aesKey) {
        long chatRoomId = dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (chatRoomId == -1)
            dbManager.createNewChatRoom(contact.getId());

        final Long lSubTime = SyncTimeUtil.getTime();
        final long messageId = dbManager.saveTextMessage(
                dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                6, 1, -1,
                this.account,
                MqttMessageUtil.createLocalVideoMessage("", "", "", videoUrl, 0, 0, aesKey, 0),
                lSubTime,
                0L, "", 0, true, lSubTime, PreferenceUtil.getInstance().getUUID(account),
                contact.getRead_to_delete_millisecond());
        return messageId;
    }

    /**
     * Adds the thumbnail's path to the stored message JSON.
     */
    private void updateVideoMessage(long messageId, File thumbFile) {
        ChatMessage curMessage = dbManager.getMessageById(messageId);
        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
        jobj.addProperty("thumb_path", thumbFile.getAbsolutePath());

        dbManager.updateMessageById(messageId, jobj.toString());
    }

    /**
     * Adds the transcoded video's path, its size in bytes and its duration to the message;
     * files[1] is the video, and the duration metadata is given in milliseconds.
     */
    private void updateVideoMessage(long messageId, File[] videoFiles) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(videoFiles[1].getAbsolutePath());

        ChatMessage curMessage = dbManager.getMessageById(messageId);
        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
        jobj.addProperty("video_path", videoFiles[1].getAbsolutePath());
        jobj.addProperty("video_size", videoFiles[1].length());
        jobj.addProperty("video_duration", Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        try {
            // The retriever is released even though the duration was already read, and a release
            // failure is only logged.
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbManager.updateMessageById(messageId, jobj.toString());
    }

    //------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for a message row; the view is kept in menuView so
        // onContextItemSelected can read the message from its tag. validTime is the synced time
        // minus 30 days in milliseconds. Types 7 and 33 share one menu, type 300 gets none, and
        // the listed types offer only delete.
        super.onCreateContextMenu(menu, v, menuInfo);
        menuView = v;

        // 30 天內的訊息才可轉發或儲存
        final long validTime = com.cymevia.securecomm.ui.util.SyncTimeUtil.getTime() - 2592000000L;

        ChatMessage message = (ChatMessage) menuView.getTag();

        //檢查message type
        int msgType = message.getMsgType();
        switch (msgType) {
            case 2:
                menuMsgTypeImage(menu, message, v, validTime);
                break;
            case 3:
                menuMsgTypeVoice(menu, message, v, validTime);
                break;
            case 6:
                menuMsgTypeVideo(menu, message, v, validTime);
                break;
            case 7:
                menuMsgTypeSticker(menu, message, v, validTime);
                break;
            case 8:
                menuMsgTypeFile(menu, message, v, validTime);
                break;
            case 33:
                menuMsgTypeSticker(menu, message, v, validTime);
                break;
            case 34:
                menuMsgTypeContactInfo(menu, message, v, validTime);
                break;
            case 300:
                break;
            case 1:
            case 400:
            case 401:
            case 700:
            case 701:
            case 702:
            case 800:
            case 906:
                menu.add(0, v.getId(), 0, R.string.btn_delete);
                break;
            default:
                menuMsgTypeDefault(menu, message, v, validTime);
                break;
        }
    }

    /**
     * Image menu. An own image with status below 3 is still being sent, so it offers only delete,
     * plus resend once 15 minutes have passed; 20 minutes later, 1200000 > 900000 ms, resend
     * shows. Otherwise forward needs a message under 30 days old that is not read-to-delete, reply
     * needs a global id above 1, and safe box and add-to-post need the image on disk or a recent
     * message.
     */
    private void menuMsgTypeImage(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        if (message.getStatus() < 3 && mySelf) {
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if ((message.getTrTime() > validTime) && (!message.isReadToDeleteMsg()))
                menu.add(0, v.getId(), 1, R.string.forward);
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
                if ((checkHaveFile(message)) || (message.getTrTime() > validTime)) {
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
                    menu.add(0, v.getId(), 5, R.string.text_add_to_post);
                }
            }
            menu.add(0, v.getId(), 5, R.string.item_read_info);
            menu.add(0, v.getId(), 6, R.string.btn_delete);
        }
    }

    /**
     * Contact-card menu: an unsent own card (status below 1) offers delete and, after 15 minutes,
     * resend; sent cards offer forward and reminder unless read-to-delete, plus read info and
     * delete.
     */
    private void menuMsgTypeContactInfo(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        if (message.getStatus() < 1 && mySelf) {
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);
                menu.add(0, v.getId(), 2, R.string.btn_reminder);
            }
            menu.add(0, v.getId(), 3, R.string.item_read_info);
            menu.add(0, v.getId(), 4, R.string.btn_delete);
        }
    }

    /**
     * Voice menu: own clips below status 2 count as unsent; sent clips follow the image rules
     * without safe box or posts.
     */
    private void menuMsgTypeVoice(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        if (message.getStatus() < 2 && mySelf) {//Voice
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if ((message.getTrTime() > validTime) && (!message.isReadToDeleteMsg()))
                menu.add(0, v.getId(), 1, R.string.forward);
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg())
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
            menu.add(0, v.getId(), 4, R.string.item_read_info);
            menu.add(0, v.getId(), 5, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVideo(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        // 影片尚未發送完成或發送失敗時會進入此處
        // 重發 功能超過 15 分鐘之後或發送失敗時才能使用
        if ((message.getStatus() == 404 || message.getStatus() < 4) && !DataManager.getInstance().getDownloadingVideoMessage().containsKey(message.getId()) && mySelf) {//Video
            // Video menu. An own video with status 404 or below 4 that is not downloading counts
            // as unsent; 404 allows resend at once, others after 15 minutes. Sent videos also
            // offer opening in an external player.
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (message.getStatus() == 404 || (SyncTimeUtil.getTime() - message.getTrTime() > 900000L))
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if ((message.getTrTime() > validTime) && (!message.isReadToDeleteMsg()))
                menu.add(0, v.getId(), 1, R.string.forward);
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
                if ((checkHaveFile(message)) || (message.getTrTime() > validTime))
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
            }
            menu.add(0, v.getId(), 5, R.string.item_read_info);
            menu.add(0, v.getId(), 6, R.string.btn_open_video_in);
            menu.add(0, v.getId(), 7, R.string.btn_delete);
        }
    }

    /**
     * File menu, like the image one; an own file with status 404 or below 2 that is not
     * downloading counts as unsent. The last parameter is the 30-day cut-off.
     */
    private void menuMsgTypeFile(ContextMenu menu, ChatMessage msg, View view, long lastMessageTrTime) {
        if ((msg.getStatus() == 404 || msg.getStatus() < 2) && !DataManager.getInstance().getDownloadingFileMessage().containsKey(msg.getId()) && isSelfMessage(msg)) {
            menu.add(Menu.NONE, view.getId(), 0, R.string.btn_delete);
            // resend is offered only after 15 minutes
            if(SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                menu.add(Menu.NONE, view.getId(), 1, R.string.btn_resent);
            }
        }else {
            if (msg.getTrTime() > lastMessageTrTime && !msg.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, view.getId(), 1, R.string.forward);
            }
            if (msg.getGlobalId() > 1) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_reply);
            }
            if (!msg.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, view.getId(), 3, R.string.btn_reminder);
            }
            if (!msg.isReadToDeleteMsg() && (checkHaveFile(msg) || msg.getTrTime() > lastMessageTrTime)) {
                menu.add(Menu.NONE, view.getId(), 4, R.string.safebox_save);
                menu.add(Menu.NONE, view.getId(), 5, R.string.text_add_to_post);
            }
            menu.add(Menu.NONE, view.getId(), 6, R.string.item_read_info);
            menu.add(Menu.NONE, view.getId(), 7, R.string.btn_delete);
        }
    }

    /**
     * Sticker and GIF menu: reply, read info and delete for sent ones, or delete and a resend
     * after 15 minutes for unsent own ones.
     */
    private void menuMsgTypeSticker(ContextMenu menu, ChatMessage msg, View view, long lastMessageTrTime) {
        if (msg.getStatus() < 1 && isSelfMessage(msg)) {
            menu.add(Menu.NONE, view.getId(), 1, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_resent);
            }
        } else {
            if (msg.getGlobalId() > 1) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_reply);
            }
            menu.add(Menu.NONE, view.getId(), 3, R.string.item_read_info);
            menu.add(Menu.NONE, view.getId(), 4, R.string.btn_delete);
        }
    }

    /**
     * Text and other menus. Copy is always offered, and unsent own messages add delete and, for an
     * unblocked contact, resend after 15 minutes. For sent messages, forward and reply need an
     * unblocked non-bot contact; read-to-delete messages and those without a global id (-1) cannot
     * be pinned but may be edited, others may be pinned. Editing needs an own message that
     * delete-for-everyone allows, that was not forwarded, and whose fromDevice is not 3.
     */
    private void menuMsgTypeDefault(ContextMenu menu, ChatMessage msg, View view, long lastMessageTrTime) {
        if (msg.getStatus() < 1 && isSelfMessage(msg)) {
            menu.add(Menu.NONE, view.getId(), 0, R.string.btn_copy);
            menu.add(Menu.NONE, view.getId(), 1, R.string.btn_delete);
            if (!contact.getBlock() && SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_resent);
            }
        } else {
            menu.add(Menu.NONE, view.getId(), 0, R.string.btn_copy);
            if (!contact.getBlock() && !contact.isBotAccount()) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.forward);
                menu.add(Menu.NONE, view.getId(), 3, R.string.btn_reply);
                if (msg.isReadToDeleteMsg() || msg.getGlobalId() == -1) {
                    if (msg.getOwner().equals(account)) {
                        ArrayList<ChatMessage> msgs = new ArrayList<>();
                        msgs.add(msg);
                        if (enableDeleteForEveryone(msgs) && new MsgContentBean(msg.getMsg(), msg.getMsgType()).getForwardFrom().isEmpty() && msg.getFromDevice() != 3) {
                            menu.add(Menu.NONE, view.getId(), 4, R.string.btn_edit);
                        }
                    }
                } else {
                    menu.add(Menu.NONE, view.getId(), 4, R.string.btn_pin_to_top);
                    if (msg.getOwner().equals(account)) {
                        ArrayList<ChatMessage> msgs = new ArrayList<>();
                        msgs.add(msg);
                        if (enableDeleteForEveryone(msgs) && new MsgContentBean(msg.getMsg(), msg.getMsgType()).getForwardFrom().isEmpty() && msg.getFromDevice() != 3) {
                            menu.add(Menu.NONE, view.getId(), 5, R.string.btn_edit);
                        }
                    }
                }
            }
            if (!msg.isReadToDeleteMsg() && !contact.isBotAccount()) {
                menu.add(Menu.NONE, view.getId(), 6, R.string.btn_reminder);
                menu.add(Menu.NONE, view.getId(), 7, R.string.safebox_save);
            }
            if (!msg.isReadToDeleteMsg() && !contact.isBotAccount() && msg.getMsgType() == 0) {
                menu.add(Menu.NONE, view.getId(), 8, R.string.text_add_to_post);
            }
            if(!contact.isBotAccount()){
                menu.add(Menu.NONE, view.getId(), 9, R.string.item_read_info);
            }
            menu.add(Menu.NONE, view.getId(), 10, R.string.btn_delete);
        }
    }

    /**
     * True only for images (2) and files (8) whose stored local path names an existing file.
     */
    private boolean checkHaveFile(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        if (message.getMsgType() == 2) {
            return msgContentBean.getImage_path() != null && !msgContentBean.getImage_path().isEmpty() && new File(msgContentBean.getImage_path()).exists();
        } else if (message.getMsgType() == 8) {
            return msgContentBean.getFile_path() != null && !msgContentBean.getFile_path().isEmpty() && new File(msgContentBean.getFile_path()).exists();
        } else {
            return false;
        }
    }

    /**
     * Own means the same account and the same device UUID, so messages sent from the account's
     * other devices do not count as own here.
     */
    private boolean isSelfMessage(ChatMessage msg) {
        return msg.getOwner().equals(account) && msg.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    /**
     * Returns the text to copy: the JSON "msg", turned from HTML into plain text when "parse_mode"
     * is "HTML". Non-JSON content, or JSON without "msg", falls back to the raw content and is
     * recorded in Crashlytics.
     */
    private CharSequence getCopyString(String msg){
        CharSequence msgCopy;
        try{
            JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
            msgCopy = jsonObject.get("msg").getAsString();
            if(jsonObject.has("parse_mode") && jsonObject.get("parse_mode").getAsString().equals("HTML")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    msgCopy = Html.fromHtml(jsonObject.get("msg").getAsString(), Html.FROM_HTML_MODE_COMPACT).toString();
                } else {
                    msgCopy = Html.fromHtml(jsonObject.get("msg").getAsString()).toString();
                }
            }else if(jsonObject.has("msg")){
                msgCopy = jsonObject.get("msg").getAsString();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            msgCopy = msg;
        }

        return msgCopy;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by title, because every item uses the row view's id as its item id.
        if (menuView == null) {
            return super.onContextItemSelected(item);
        }
        ChatMessage msg = (ChatMessage) menuView.getTag();
        if(item.getTitle().equals(getString(R.string.btn_copy))) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip;

            CharSequence text = getCopyString(msg.getMsg());

            clip = ClipData.newPlainText("message", text);

            if (clipboard != null)
                clipboard.setPrimaryClip(clip);
        }else if(item.getTitle().equals(getString(R.string.btn_delete))){
            // Delete and forward both enter selection mode with this message already ticked, and
            // the done button shows the count.
            adapter.showCheckBox(true);
            adapter.setSelectType(ShareOldMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(msg);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        }else if(item.getTitle().equals(getString(R.string.btn_resent))){
            // Resend stamps a new transmit time, asks RedoHandler to resend unsent messages, and
            // moves the room's last message only if this one is newer.
            long trTime = SyncTimeUtil.getTime();
            msg.setTrTime(trTime);
            dbManager.updateMessageTrTimeById(msg.getId(), trTime);
            SecureCommApplication application = (SecureCommApplication) getApplication();
            RedoHandler.getInstance(account).resentUnsentMessages(false);
            ArrayList<ChatMessage> msgz = new ArrayList<>();
            dbManager.getMessages(contact, 0, 25, msgz);
            updateDisplayCount(msgz.size(), false, true);
            if (msgz.size() > 0) {
                dbManager.updateChatRoomLastMessageIfNewer(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), msgz.get(msgz.size() - 1).getId(), msgz.get(msgz.size() - 1).getServerTime(), msgz.get(msgz.size() - 1).getTrTime());
            } else {
                dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
            }
            refreshNoScroll();
        }else if(item.getTitle().equals(getString(R.string.forward))){
            adapter.showCheckBox(true);
            adapter.setSelectType(ShareOldMessageAdapter.SelectType.Forward);
            onForwardCheckBox();
            adapter.addSelectMessage(msg);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        }else if(item.getTitle().equals(getString(R.string.btn_reply))){
            onQuoteClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_edit))){
            onEditClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_pin_to_top))){
            onPinClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_reminder))){
            showReminderBottomSheet(msg, contact.getAccountName());
        }else if(item.getTitle().equals(getString(R.string.safebox_save))){
            onSafeBoxClick(msg);
        }else if(item.getTitle().equals(getString(R.string.item_read_info))){
            onMediaDoubleClick(msg);
        }else if(item.getTitle().equals(getString(R.string.text_add_to_post))){
            onAddToPostClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_open_video_in))) {
            VideoDownloader.playVideoMsgSelectApp(msg, this);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Adds a message to a new post: text goes straight in, while images and files need a local
     * copy and are downloaded first when missing.
     */
    private void onAddToPostClick(ChatMessage msg){
        String roomAccountName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());

        switch (msg.getMsgType()){
            case 0:
                addToPost(msg, roomAccountName, roomId);
                break;
            case 2:
            case 8:
                if (checkHaveFile(msg)) {
                    addToPost(msg, roomAccountName, roomId);
                } else {
                    downloadAndAddToPost(msg, roomAccountName, roomId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Downloads a message's media behind a non-cancellable progress dialog before adding it to a
     * post. Images use "original_image_url" when present, else "image_key"; other types use
     * FileDownloader. On success the message is read again, now holding its local path; failures
     * go through downloadFileFail, which may retry with the same listener.
     */
    private void downloadAndAddToPost(ChatMessage msg, String roomAccountName, String roomId) {
        showNonCancelableProgress();
        if (msg.getMsgType() == 2) {
            JsonObject jsonObject = new JsonParser().parse(msg.getMsg()).getAsJsonObject();
            if (jsonObject.has("original_image_url") && !jsonObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();
                    @Override
                    public void onRequestSuccess(Object result) {
                        boolean success = handleDownloadImage(msg, result);
                        runOnUiThread(() -> {
                            if (success) {
                                hideProgressDialog();
                                SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                addToPost(messageById, roomAccountName, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(msg, e, startTime, this);
                    }
                }, jsonObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object result) {
                        boolean success = handleDownloadImage(msg, result);
                        runOnUiThread(() -> {
                            if (success) {
                                hideProgressDialog();
                                SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                addToPost(messageById, roomAccountName, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(msg, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), jsonObject.get("image_key").getAsString(), jsonObject.get("image_key").getAsString()
                        , null, account);
            }
        } else {
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(msg, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();
                @Override
                public void onRequestSuccess(Object result) {
                    Thread thread = new Thread(() -> {
                        if (msg.getMsgType() == 2) {
                            boolean success = handleDownloadImage(msg, result);

                            runOnUiThread(() -> {
                                hideProgressDialog();
                                if (success) {
                                    SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                    ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                    addToPost(messageById, roomAccountName, roomId);
                                }
                            });
                        } else if (msg.getMsgType() == 8) {
                            boolean success = handleDownloadFile(msg, result);

                            runOnUiThread(() -> {
                                if (success) {
                                    hideProgressDialog();
                                    SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                    ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                    addToPost(messageById, roomAccountName, roomId);
                                }
                            });
                        }
                    });
                    thread.start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(msg, e, startTime, this);
                }
            }, null);
        }
    }

    /**
     * Stores a downloaded image's local path in the message. With "zip_password", the first entry
     * of the extracted folder is copied into the app's private download directory under the same
     * name and the temporary files are removed; without it the downloaded path is used. Returns
     * true once the row is updated.
     */
    private boolean handleDownloadImage(ChatMessage msg, Object result) {
        boolean success = false;
        try {
            JsonObject jsonImg = new JsonParser().parse(msg.getOriMsg()).getAsJsonObject();
            if (jsonImg.has("zip_password")) {
                ZipUtil.extractAll((String) result, result + "_folder", jsonImg.get("zip_password").getAsString());
                File tempFile = new File(result + "_folder");
                String path1 = tempFile.list()[0];
                File imageFile = new File(tempFile, path1);

                String path = ConstantUtil.getFilePath(account, "download");
                File folder = getDir(path, MODE_PRIVATE);
                File src = new File(folder, path1);
                try {
                    DataGenerator.copyFilePath(imageFile, src);
                    jsonImg.addProperty("image_path", src.getAbsolutePath());
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    new File(result.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                jsonImg.addProperty("image_path", result.toString());
            }
            dbManager.updateMessageById(msg.getId(), jsonImg.toString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * File counterpart of handleDownloadImage, with the same extraction and extension rules as
     * downloadFileSuccess, including the original-path check for the contact's files. Returns true
     * once the row is updated; archive errors show a toast.
     */
    private boolean handleDownloadFile(ChatMessage msg, Object result) {
        boolean success = false;
        if (msg.getOwner().equals(account)) {
            try {
                JsonObject jsonFile = new JsonParser().parse(msg.getMsg()).getAsJsonObject();
                String file_name = jsonFile.get("file_name").getAsString();
                String zip_password = jsonFile.get("zip_password").getAsString();
                ZipUtil.extractAll((String) result, result + "_folder", zip_password);
                File tempFile = new File(result + "_folder");
                String path1 = tempFile.list()[0];
                File zipFile = new File(tempFile, path1);
                new File(result.toString()).deleteOnExit();
                if (file_name.indexOf(".") > 0) {
                    String[] array = file_name.split("\\.");
                    Files.copy(zipFile, new File(zipFile.getAbsolutePath() + "." + array[array.length - 1]));
                    jsonFile.addProperty("file_path", zipFile.getAbsolutePath() + "." + array[array.length - 1]);
                    zipFile.delete();
                } else {
                    jsonFile.addProperty("file_path", zipFile.getAbsolutePath());
                }
                dbManager.updateMessageById(msg.getId(), jsonFile.toString());
                success = true;
            } catch (ZipException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    showToast(R.string.info_service_error, 0);
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JsonObject jsonFile = new JsonParser().parse(msg.getMsg()).getAsJsonObject();
                String file_name = jsonFile.get("file_name").getAsString();
                String zip_password = jsonFile.get("zip_password").getAsString();

                ZipUtil.extractAll((String) result, result + "_folder", zip_password);

                File downloadFile = new File(result + "_folder");
                File tempFile = new File(downloadFile, downloadFile.list()[0]);

                if(file_name.indexOf(".") > 0) {
                    String[] array = file_name.split("\\.");
                    String orig_path = jsonFile.get("ori_path").getAsString();
                    if(!orig_path.isEmpty() && isInsideFolder(downloadFile.getAbsoluteFile().getParentFile(), new File(orig_path))){
                        Files.copy(tempFile, new File(orig_path));
                    }else{
                        Files.copy(tempFile, new File(tempFile.getAbsolutePath() + "." + array[array.length - 1]));
                    }
                    jsonFile.addProperty("file_path", tempFile.getAbsolutePath() + "." + array[array.length - 1]);
                    tempFile.delete();
                }else{
                    jsonFile.addProperty("file_path", tempFile.getAbsolutePath());
                }
                dbManager.updateMessageById(msg.getId(), jsonFile.toString());
                success = true;
            } catch (ZipException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    showToast(R.string.info_service_error, 0);
                });
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                new File((String) result).deleteOnExit();
            }
        }
        return success;
    }

    /**
     * Opens post creation prefilled with the message; request 37 then announces the new post.
     */
    private void addToPost(ChatMessage message, String postTarget, String roomId) {
        Intent intent = new Intent(this, CreatePostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", postTarget);
        intent.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        intent.putExtra("EXTRA_POST_MESSAGE_ISGROUP", false);
        intent.putExtra("EXTRA_POST_MESSAGE", message);
        goActivityForResult(intent, 37);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Forgets the long-pressed row once the menu closes, so a later item callback goes
        // straight to the base class.
        if (menuView != null) {
            menuView = null;
        }
        super.onContextMenuClosed(menu);
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    /**
     * Sets how many newest rows to load. With incrementByUnit the count grows by 20; otherwise it
     * becomes value raised to at least 20, so 7 gives 20 and 45 gives 45. isOverride also clears
     * the top-of-history flag so older rows can be requested again.
     */
    public void updateDisplayCount(int value, boolean incrementByUnit, boolean isOverride) {
        if (incrementByUnit) {
            mDisplayCount += 20;
        } else {
            if(value < 20) {
				mDisplayCount = 20;
			} else {
				mDisplayCount = value;
			}
        }
        if (isOverride) {
            mIsScrollToTopMessage = false;
        }
    }

    /**
     * Starts an audio or video call with a contact. It stops with a dialog when calls are
     * disabled, asks for camera and microphone first, and shows a busy dialog unless the
     * one-to-one call state is idle (or no call screen exists), group calls are idle and the phone
     * is idle. A leftover call state is reset unless it is an ending state, and the call screen
     * opens with request 500.
     */
    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        String[] requiredPermissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        if (!PermissionUtil.checkPermission(this, requiredPermissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(ShareOldMessageActivity.this, requiredPermissions, 0);
            return;
        }
        if ((RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null) && GroupCallActivity.isGroupCallStateIdle() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout && RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
                RtcPhoneManager.initState();
            }
            Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
            String callType = isVideo ? "video" : "audio";
            useOutsideApp = true;
            Intent intent = IntentUtil.getRtcCallOutIntent(this, contact, callType, "DefaultChatRoomActivity");
            startActivityForResult(intent, 500);
            FunctionViewUtil.getInstance().hideDialog();
        } else {
            new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.callout_busy)).setPositiveButton(getString(R.string.btn_ok), null).show();
        }
    }

    @Override
    public void toastMessage(int stringID) {
        // The send callbacks below act only when this activity is the app's current one, and post
        // UI changes to the main thread.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                Toast.makeText(this, getString(stringID), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void saveMessageDone() {
        Log.d(TAG, "saveMessageDone");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                refresh();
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
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                pinMessageAdapter.updatePinMessageList();
            });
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
    public void setFileUploadingProgress(long time, int percent, boolean smallFile) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                adapter.setUploadFileProgress(time, percent);
            });
        }
    }

    /**
     * True when push is disabled for the account or the contact is muted; both reasons are logged.
     */
    private boolean checkMute() {
        SecureCommApplication.getContext();
        boolean isHidden = false;
        if (!PreferenceUtil.getInstance().getEnablePush(account) || Tools.isMute(contact)) {
            isHidden = true;
        }
        if (isHidden) {
            Log.d(TAG, "Mute global setting: " + !PreferenceUtil.getInstance().getEnablePush(account));
            Log.d(TAG, "Mute contact setting: " + Tools.isMute(contact));
        }
        return isHidden;
    }

    /**
     * Confirms a scheduled send: clears the input, refreshes pins, hides the progress dialog and
     * shows the time in the yyyy-MM-dd HH:mm format.
     */
    @Override
    public void sendScheduleMessageSuccess(long time) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                editMessage.setText("");
                pinMessageAdapter.updatePinMessageList();
                hideProgressDialog();
                Date date = new Date(time);
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_success, dateFormat.format(date)), R.string.btn_ok);
            });
        }
    }

    @Override
    public void sendScheduleMessageFail(int res, int errorCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            // Result 0 shows the error code; result 1 with code 22 or 23 explains an invalid time,
            // and other codes show the code.
            if (res == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
            } else if (res == 1) {
                if (errorCode == 22 || errorCode == 23) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
                }
            }


        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
        }
    }

    @Override
    public void deleteScheduleMessageFail(int res, int errorCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            // Result 1 with code 21 shows a dedicated schedule dialog; other codes show the code.
            if (res == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
            } else if (res == 1) {
                if (errorCode == 21) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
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
        // View intents for mp4 or any video start normally. Other view intents, such as links
        // tapped inside a message, are queued in linkQueue instead of starting, so the row tap
        // that follows can open them; one fixed address is ignored outright. All other intents
        // start normally.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null && (intent.getType().equals("video/mp4") || intent.getType().equals("video/*"))) {
                super.startActivity(intent);
            } else {
                Uri uri = intent.getData();
                if (uri != null && uri.toString().equals("www.chatservice.example/detect.html")) return;
                linkQueue(intent, 1);
            }
        } else {
            super.startActivity(intent);
        }
    }

    // action 0 opens a link queued within the last 500 ms, 1 queues a link, 2 clears the queue
    private synchronized boolean linkQueue(Intent intent, int action) {
        // Only one link is ever queued, because queueing clears the map first. Opening takes the
        // entry only if it was queued less than 500 ms ago: queued at t, a tap at t + 300 opens
        // it, while a tap at t + 600 only clears it. The method holds the object lock, so queueing
        // and opening never interleave.
        boolean result = false;
        switch (action) {
            case 1:
                if (intentMap.size() > 0) {
                    intentMap.clear();
                }
                intentMap.put(System.currentTimeMillis(), intent);
                break;
            case 2:
                intentMap.clear();
                break;
            case 0:
                if (intentMap.size() == 0) {
                    return result;
                }
                Intent findIntent = null;
                for (Map.Entry<Long, Intent> entry : intentMap.entrySet()) {
                    Long queuedTime = entry.getKey();
                    Intent oldIntent = entry.getValue();
                    if (queuedTime + 500 > System.currentTimeMillis()) {
                        findIntent = oldIntent;
                        break;
                    }
                }
                intentMap.clear();
                if (findIntent != null) {
                    result = true;
                    customStartActivity(findIntent);
                }
        }
        return result;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long position) {
        super.onSetReadToDeleteSelectButton(position);
        Log.d(TAG, "on set value" + position);
        if (contact != null) {
            saveChangeReadToDeleteAnnounce(position);
            if (isAtLastMessage()) {
                refresh();
            } else {
                refreshNoScroll();
            }
        }
    }

    @Override
    public void OnMessageArrive(String topic, String data) {
        if (!topic.equals(WebSocketManager.TOPIC_USER_TYPING)) {
            return;
        }
        TypingMessageBean bean = new TypingMessageBean();

        long from = 0;
        long target = 0;
        String type = "";
        try {
            JSONObject message = new JSONObject(data);
            target = (message.isNull("target") ? 0 : message.getLong("target"));
            type = (message.isNull("type") ? "" : message.getString("type"));
            from = (message.isNull("from") ? 0 : message.getLong("from"));
        } catch (Exception e) {
            Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
            from = 0;
        }

        if (from == 0 || target == 0 || from != contact.getUserId() || !type.equals("user")) {
            return;
        }
        bean.target = target;
        bean.from = from;
        bean.receive_time = System.currentTimeMillis();
        boolean isExist = false;
        for (int i = 0; i < mTypingMessageList.size(); i++) {
            if (mTypingMessageList.get(i).from == from) {
                mTypingMessageList.set(i, bean);
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            mTypingMessageList.add(bean);
        }
        myUiHandler.start();
    }

    private void saveChangeReadToDeleteAnnounce(long position) {
        // Saves a type 100 message whose text is the delay value, creating the chat room when
        // missing; the row also stores a time 600000 ms (ten minutes) after now.
        Long tempChatRoomId = dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (tempChatRoomId == -1) {
            tempChatRoomId = dbManager.createNewChatRoom(Long.valueOf(contact.getId()));
        }
        dbManager.saveTextMessage(tempChatRoomId, 100, 0, 0L, "", String.valueOf(position), SyncTimeUtil.getTime(), 0L, "", 1, false, SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L, 1, 500, SyncTimeUtil.getTime(), 0L, "", 0L);
    }

    private void setBlockView() {
        // Applies block state. Blocked: the unblock button shows, the chat input and bot menu are
        // hidden, side-menu entries are disabled at 40 percent opacity, call, post and top buttons
        // are disabled, and a block icon follows the title; non-friends lose the block button.
        // Unblocked reverses these, redraws the do-not-disturb icon and restores the block button
        // for non-friends. Focus then goes to the input.
        if (contact.getBlock()) {
            btnUnBlock.setVisibility(View.VISIBLE);
            chatFrame.setVisibility(View.GONE);
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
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
            if (btnRtcCall != null) {
                btnRtcCall.setEnabled(false);
            }
            if (btnPostDisplay != null) {
                btnPostDisplay.setEnabled(false);
            }
            if (btnTopFunction != null) {
                btnTopFunction.setEnabled(false);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(false);
                searchLayout.setAlpha(0.4f);
            }
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_nav_block, 0);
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
                favoriteLayout.setAlpha(1f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(true);
                muteLayout.setAlpha(1f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(true);
                chatGalleryLayout.setAlpha(1f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(true);
                addMemberLayout.setAlpha(1f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(true);
                settingLayout.setAlpha(1f);
            }
            if (btnRtcCall != null) {
                btnRtcCall.setEnabled(true);
            }
            if (btnPostDisplay != null) {
                btnPostDisplay.setEnabled(true);
            }
            if (btnTopFunction != null) {
                btnTopFunction.setEnabled(true);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(true);
                searchLayout.setAlpha(1f);
            }
            showNoDisturbIcon(getNoDisturbIconType(contact));

            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.VISIBLE);
                blankSpaceAdd.setVisibility(View.VISIBLE);
            }
        }
        try {
            editMessage.requestFocus();
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    }

    /**
     * Sends a block or unblock request for this contact, as "bot" with its bot id or "person" with
     * its user id. The change is stored in the database, the contact and GlobalData only when the
     * reply's "successes" list contains that id; otherwise, on exceptions and on request failure,
     * a service error toast shows. The progress dialog is hidden in every case.
     */
    private void blockContact(boolean isBlock) {
        showProgressDialog();
        JSONArray list = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("contactType", contact.isBotAccount() ? "bot" : "person");
            object.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            object.put("isBlock", isBlock ? 1 : 0);
            list.put(object);
        } catch (Exception error) {
            error.printStackTrace();
        }

        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), list).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(jsonObject -> {
            try {
                if (jsonObject.getInt("status") == 1) {
                    JSONArray successArr = jsonObject.getJSONObject("message").getJSONArray("successes");
                    if (Tools.isContains(successArr, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                        dbManager.updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), isBlock);
                        contact.setBlock(isBlock);
                        GlobalData.getInstance(account).addContact(contact);
                        setBlockView();
                    } else {
                        showToast(R.string.info_service_error, 0);
                    }
                } else {
                    showToast(R.string.info_service_error, 0);
                }
            } catch (Exception error) {
                showToast(R.string.info_service_error, 0);
                FirebaseCrashlytics.getInstance().recordException(error);
            }
            hideProgressDialog();
        }, throwable -> {
            hideProgressDialog();
            showToast(R.string.info_service_error, 0);
        });
    }

    /**
     * Offers reminder times for a message. The preset rows set reminders 5, 15, 60, 180, 360 or
     * 720 minutes ahead, labelled from the same spans in milliseconds; "customize" opens the
     * custom picker. Dismissing the sheet sets mBottomSheetDialog back to null.
     */
    private void showReminderBottomSheet(final ChatMessage chatMessage, final String roomId) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);

        ((TextView) view.findViewById(R.id.lyt_inFiveMinTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));
        ((TextView) view.findViewById(R.id.lyt_inFifteenMinTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));
        ((TextView) view.findViewById(R.id.lyt_inAnHourTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));
        ((TextView) view.findViewById(R.id.lyt_inThreeHoursTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));
        ((TextView) view.findViewById(R.id.lyt_inSixHoursTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));
        ((TextView) view.findViewById(R.id.lyt_inTwelveHoursTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 5;
            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 15;
            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(view1 -> {
            int minute = 60;
            setReminder(minute, chatMessage, roomId, false, -1L);
            mBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 60 * 3;
            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 60 * 6;

            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 60 * 12;

            setReminder(minute, chatMessage, roomId, false, -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            customizeClicked(chatMessage, roomId, false);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void goContactThumbDetailView(Contact contact) {
        // Shows the contact's full-size photo when a local path for size "o" exists; an empty path
        // does nothing.
        String photoId = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        if (!photoId.isEmpty()) {
            showContactImageViewer(photoId);
        }
    }

    /**
     * Shows one image in a full-screen viewer with a back-button overlay. The toolbar turns black
     * while it is open and white again on dismiss, and the options menu is redrawn both times.
     */
    private void showContactImageViewer(String imageUrl) {

        ContactCardImageOverlayView view = new ContactCardImageOverlayView(this);
        View earAutPoster = view.findViewById(R.id.posterOverlayBackButton);
        earAutPoster.setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        final OnDismissListener mOnDismissListener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            invalidateOptionsMenu();
        };

        final ArrayList<String> imageList = new ArrayList<>();

        imageList.add(imageUrl);

        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageList, this::loadImage)
                .withOverlayView(view)
                .withDismissListener(mOnDismissListener)
                .allowSwipeToDismiss(true)

                .show();

    }

    private void loadImage(ImageView imageView, String image) {
        Tools.displayImageFromFilePathFull(this, imageView, image);
    }

    /**
     * Favorites are for friends only; others are offered to add the contact first.
     */
    private void onClickTxtAddFav() {
        if (contact.isFriend()) {
            contact.setFavorite(!contact.getFavorite());
            dbManager.updateFavorite(contact);
            GlobalData.getInstance(account).addContact(contact);
            if (contact.getFavorite()) {
                textAddFav.setText(getString(R.string.btn_remove_favorite));
                showEnableFavoriteImgBtn();
            } else {
                textAddFav.setText(getString(R.string.btn_add_favorite));
                showDisableFavoriteImgBtn();
            }
        } else {
            showAddFriendFirstDialog(getString(R.string.add_friend_first_favorite));
        }
    }

    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    /**
     * A muted contact is unmuted at once; otherwise the mute duration sheet opens.
     */
    private void handleClickMute() {
        if (Tools.isMute(contact)) {
            updateKeepMuteMillisecond(0);
        } else {
            showMuteBottomSheet();
        }
    }

    /**
     * Green-tinted icon for the active state; the "Disable" variants below use the plain theme
     * color.
     */
    private void showEnableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
        }
    }

    private void showDisableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
        }
    }

    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
        }
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
        }
    }

    private void showEnableBlockImgBtn() {
        if (blockImgBtn != null) {
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_block_s));

        }
    }

    private void showDisableBlockImgBtn() {
        if (blockImgBtn != null) {
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_block));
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

    /**
     * Posts a what-0 message with the message id and percentage after the delay, first giving
     * UpdateProgressBarHandler the current adapter.
     */
    private void sendUpdateProgressBarMessage(Object data, int percentage, long delay) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = percentage;
        msg.obj = data;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void sendRemoveProgressBarMessage(Object data, int percentage, long delay) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = percentage;
        msg.obj = data;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Share sheet for one message: forward it alone or add it to a post.
     */
    public void showShareFunctionBottomSheet(ChatMessage chatMessage) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);

        LinearLayout forwardLl = view.findViewById(R.id.lyt_forward);
        forwardLl.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            ArrayList<ChatMessage> shareList = new ArrayList<>();
            shareList.add(chatMessage);
            goForwardActivity(shareList);
        });

        LinearLayout addPostLl = view.findViewById(R.id.lyt_add_post);
        addPostLl.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            onAddToPostClick(chatMessage);
        });

        // messages of type 6 cannot be added to a post
        if (chatMessage.getMsgType() == 6) {
            addPostLl.setVisibility(View.GONE);
        }

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Opens post creation for this room with request 37.
     */
    private void createPostAction() {
        if (contact != null) {
            String contactAccountName = contact.getAccountName();
            Intent intent = new Intent(this, CreatePostActivity.class);
            intent.putExtra("EXTRA_ROOM_ID", getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId()));
            intent.putExtra("EXTRA_POST_TARGET", contactAccountName);
            goActivityForResult(intent, 37);
        }
    }

    @Override
    protected void sendIsTypingMessage() {
        // Bots never get typing notices.
        if (!contact.isBotAccount()) {
            WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE0, contact.getUserId());
        }
    }

    private void showWebViewDialog() {
        // Opens the contact's web site in a full-screen fragment over the content view.
        // commitAllowingStateLoss lets it be added even after the activity state was saved, at the
        // cost of not being restored. When the fragment reports back it is dismissed 100 ms later
        // and the panel shrinks to 1 px.
        isShowingWebViewDialog = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        webviewDialogFragment = new WebviewDialogFragment();
        webviewDialogFragment.setContext(this);
        webviewDialogFragment.setActivity(this);
        webviewDialogFragment.setWebSiteUrl(websiteUrl);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, webviewDialogFragment).addToBackStack(null).commitAllowingStateLoss();
        webviewDialogFragment.setOnCallbackResult(() -> {
            if (webviewDialogFragment != null && webviewDialogFragment.isAdded()) {
                mHandler.postDelayed(() -> {
                    isShowingWebViewDialog = false;
                    webviewDialogFragment.dismiss();
                    chatWebViewFrame.getLayoutParams().height = 1;
                    chatWebViewFrame.requestLayout();
                }, 100);


            }
        });

    }

    /**
     * Custom mute length: day 0 to 30, hour 0 to 23, minute 0 to 59. All zero just closes;
     * otherwise the span is in milliseconds, so 1 day 2 hours 30 minutes gives 86400000 + 7200000
     * + 1800000 = 95400000.
     */
    private void showCustomTimeSelector() {
        View dialogView = getLayoutInflater().inflate(R.layout.delete_time_picker, null);
        NumberPicker picker1 = dialogView.findViewById(R.id.numberPicker1);
        NumberPicker picker2 = dialogView.findViewById(R.id.numberPicker2);
        NumberPicker picker3 = dialogView.findViewById(R.id.numberPicker3);

        picker1.setMinValue(0);
        picker1.setMaxValue(30);
        picker1.setDisplayedValues(Tools.getNumberDisplayStr(31));

        picker2.setMinValue(0);
        picker2.setMaxValue(23);
        picker2.setDisplayedValues(Tools.getNumberDisplayStr(24));

        picker3.setMinValue(0);
        picker3.setMaxValue(59);
        picker3.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(this.getString(R.string.btn_cutomize));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
            long day = picker1.getValue();
            long hour = picker2.getValue();
            long min = picker3.getValue();

            if (day == 0 && hour == 0 && min == 0) {
                dialog.cancel();
            } else {
                long period = day * 86400000L + hour * 3600000L + min * 60000L;
                updateKeepMuteMillisecond(period);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog fileDialog = dialogBuilder.create();
        fileDialog.show();
        (fileDialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        (fileDialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    /**
     * Mute duration sheet: 30 minutes (1800000 ms), 2 hours (7200000), 8 hours (28800000), a
     * custom span, or -1 for until turned back on.
     */
    private void showMuteBottomSheet() {

        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }


        final View bottomSheetView = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);

        View lyt30Minutes = bottomSheetView.findViewById(R.id.lyt30Minutes);
        View lyt2Hours = bottomSheetView.findViewById(R.id.lyt2Hours);
        View lyt8Hours = bottomSheetView.findViewById(R.id.lyt8Hours);
        View lytCustomize = bottomSheetView.findViewById(R.id.lytCustomize);
        View lytUntilTurnBackOn = bottomSheetView.findViewById(R.id.lytUntilTurnBackOn);
        View lytCancel = bottomSheetView.findViewById(R.id.lytCancel);

        lyt30Minutes.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(1800000L);
        });


        lyt2Hours.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(7200000L);
        });



        lyt8Hours.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(28800000L);
        });



        lytCustomize.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });



        lytUntilTurnBackOn.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(-1L);
        });


        lytCancel.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });








        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(bottomSheetView);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    // -1 mutes until turned back on, 0 unmutes, anything else mutes for that many milliseconds from now
    private void updateKeepMuteMillisecond(long keepMuteMillisecond){
        // A timed mute is stored as an absolute end time with the mute flag off, for example now +
        // 7200000 for two hours; Tools.isMute then decides the label and icon. The contact is
        // saved and pushed to GlobalData.
        if(keepMuteMillisecond == -1L) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(true);
        } else if(keepMuteMillisecond == 0L) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(false);
        } else {
            keepMuteMillisecond += SyncTimeUtil.getTime();
            contact.setKeepMuteMillisecond(keepMuteMillisecond);
            contact.setMute(false);
        }


        if(Tools.isMute(contact)){
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }


        SecureCommDBManager.getInstance(account).updateKeepMuteMillisecond(contact);
        GlobalData.getInstance(account).addContact(contact);
    }

    @Override
    protected boolean isCurrentChatroom(Object chatroom) {
        return false;
    }

    @Override
    protected void handleQuickChatSearchAction() {
    }

    @Override
    protected void setQuickChatUI(boolean quickChatMode) {
    }

    @Override
    protected void setQuickChatMode(QuickChatType type) {

    }

    @Override
    protected void goToScheduleDetailPage() {
    }

    /**
     * Draws video download progress through the adapter. what 0 carries the message id in obj and
     * the percentage in arg1; when the shared play-status map holds a status other than 2 for that
     * id, the bar is removed and pending updates dropped. what 1 removes the bar. setAdapter must
     * be called before messages arrive.
     */
    private static class UpdateProgressBarHandler extends Handler {
        ShareOldMessageAdapter adapter;

        UpdateProgressBarHandler() {
        }

        public void setAdapter(ShareOldMessageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    long currentMstId = (long) msg.obj;
                    int currentPosition = msg.arg1;
                    HashMap<Long, Integer> playStatus = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    if (playStatus != null && playStatus.containsKey(currentMstId)
                            && playStatus.get(currentMstId) != 2
                    ) {
                        adapter.removeVideoProgress(currentMstId);
                        removeMessages(0);
                        return;
                    }
                    adapter.setVideoProgress(currentMstId, currentPosition);
                }
                break;
                case 1: {
                    long mstId = (long) msg.obj;
                    adapter.removeVideoProgress(mstId);
                    removeMessages(0);
                }
            }
        }
    }

    /**
     * Ticks once a second while started: walks the visible rows, updates the countdown of
     * read-to-delete messages that have a burn time, and redraws the list if any changed. It also
     * restores the call icon once a call noted in onResume has ended. The activity is held weakly,
     * so ticking does not keep it alive.
     */
    private static class CountDownHandler extends Handler {
        private static final int MSG_COUNTDOWN = 15;
        private ListView messageList;
        private final WeakReference<ShareOldMessageActivity> mActivity;
        private boolean fStop = true;

        CountDownHandler(ListView messageList, ShareOldMessageActivity activity) {
            this.messageList = messageList;
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean hasVisible = false;
            // Child views are indexed from the first visible position, so row i is child i minus
            // that position.
            for (int i = messageList.getFirstVisiblePosition(); i <= messageList.getLastVisiblePosition(); i++) {
                View view = messageList.getChildAt(i - messageList.getFirstVisiblePosition());
                ChatMessageHolder messageHolder = (ChatMessageHolder) view.getTag();

                if (messageHolder.message.isReadToDeleteMsg() && messageHolder.message.getBurn_time() != 0) {
                    if (i < messageList.getAdapter().getCount()) {
                        if (((ShareOldMessageAdapter) messageList.getAdapter()).updateCountDownText(i, view, messageList)) {
                            hasVisible = true;
                        }
                    }
                }
            }

            if (hasVisible) {
                ((ShareOldMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();
            }

            // The next tick is queued only while started; stop also removes one already queued.
            if (!fStop) {
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            }

            ShareOldMessageActivity activity = mActivity.get();
            if (activity != null) {
                if (activity.isCalling) {
                    if (!activity.isRtcCalling()) {
                        if (activity.btnRtcCall != null) {
                            activity.btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(activity, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
                        }
                        activity.isCalling = false;
                    }
                }
            }
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        public void start() {
            fStop = false;
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    /**
     * Runs every message-list load on the main thread.
     */
    public static class UiHandler extends Handler {
        /**
         * What codes: 0 reloads and scrolls to the bottom, 2 reloads in place, 3 only scrolls to
         * the bottom, 4 reloads and positions at the unread mark. REFRESH_CD is the minimum gap in
         * milliseconds between loads.
         */
        static final int REFRESH_CHAT_LIST = 0;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;

        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CD = 300;
        private long lastRefreshTime = 0;
        private ShareOldMessageActivity chatRoomActivity;

        UiHandler(ShareOldMessageActivity chatRoomActivity) {
            this.chatRoomActivity = chatRoomActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ArrayList<ChatMessage> chatMessages = new ArrayList<>();

            // Codes 0 and 2 are throttled: within 300 ms of the last load a single code-0 message
            // is scheduled for the remaining time and this one dropped, so a request 100 ms after
            // a load waits 200 ms. When one does run, it becomes 0 or 2 by whether the list is at
            // the bottom at that moment.
            if (msg.what == REFRESH_CHAT_LIST || msg.what == REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM) {
                long cd = lastRefreshTime + REFRESH_CD - SyncTimeUtil.getTime();
                if (cd > 0) {
                    if (!hasMessages(REFRESH_CHAT_LIST)) {
                        sendEmptyMessageDelayed(REFRESH_CHAT_LIST, cd);
                    }
                    return;
                }

                if (chatRoomActivity.isAtLastMessage()) {
                    msg.what = UiHandler.REFRESH_CHAT_LIST;
                } else {
                    msg.what = UiHandler.REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                }
            }

            // Codes 3 and 4 are not throttled but still restart the cool-down.
            lastRefreshTime = SyncTimeUtil.getTime();


            switch (msg.what) {
                case REFRESH_CHAT_LIST: {
                    Log.d(TAG, "REFRESH_CHAT_LIST ");

                    chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), chatMessages);

                    chatRoomActivity.updateDisplayCount(chatMessages.size(), false, true);
                    ((ShareOldMessageAdapter) chatRoomActivity.messageList.getAdapter()).setChatMessage(chatMessages, chatRoomActivity.getSendRead(), -1, true);


                    chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1);

                    // When the newest message comes from the contact, their typing notices are
                    // cleared and the handler restarted, which blanks the typing label.
                    if (!chatMessages.isEmpty()) {
                        if (chatMessages.get(chatMessages.size() - 1).getOwner().equals(chatRoomActivity.contact.getAccountName())) {
                            chatRoomActivity.mTypingMessageList.clear();
                            chatRoomActivity.myUiHandler.start();
                        }
                    }


                }
                break;
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM: {
                    Log.d(TAG, "REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM ");


                    // In window mode an in-place refresh only appends newer rows, so the window is
                    // kept.
                    if (chatRoomActivity.isLoadDataNotFromNewest) {
                        chatRoomActivity.loadNewerData(false);
                    } else {
                        chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), chatMessages);

                        chatRoomActivity.updateDisplayCount(chatMessages.size(), false, true);
                        ((ShareOldMessageAdapter) chatRoomActivity.messageList.getAdapter()).setChatMessage(chatMessages, chatRoomActivity.getSendRead(), -1, true);
                    }

                    if (chatRoomActivity.unreadCount > 0) {
                        chatRoomActivity.textNewMessageCount.setVisibility(View.VISIBLE);
                        chatRoomActivity.textNewMessageCount.setText(String.valueOf(chatRoomActivity.unreadCount));
                    } else {
                        chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);
                    }
                }
                break;
                case SELECT_LAST_ITEM: {
                    chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1);

                }
                break;
                case REFRESH_CHAT_LIST_TO_UNREAD:{
                    // The database returns the row to position at, or -1; on the first load, or
                    // with -1, the last row is shown instead.
                    int currentPos = chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0,
                            chatRoomActivity.getDisplayCount(), chatMessages);
                    chatRoomActivity.updateDisplayCount(chatMessages.size(), false, true);
                    ((ShareOldMessageAdapter) chatRoomActivity.messageList.getAdapter()).setChatMessage(chatMessages,
                            chatRoomActivity.getSendRead(), currentPos, true);
                    chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);

                    if(chatRoomActivity.fCreate || (currentPos == -1)){
                        chatRoomActivity.messageList.setSelection(chatMessages.size() - 1);
                    } else {
                        chatRoomActivity.messageList.setSelection(currentPos);
                    }

                    chatRoomActivity.fCreate = false;
                }
            }
        }
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

    }

    @Override
    public void onContactNameClick(String accountName) {

    }

    @Override
    public void setVideoUploadingProgress(long id, int progress, boolean isUpload) {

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
    void goFreeCall(boolean freeCall) {

    }

    /**
     * Has no body, so the safe-box function entry does nothing on this screen.
     */
    private void goSafebox() {

    }

    @Override
    public void onMapClick(Object o) {

    }

    @Override
    public void onGoToCheckClick() {

    }

    /**
     * Animates the typing label every 500 ms while notices are fresh. It drops old entries, shows
     * up to three names separated by commas, shortens the text past 27 characters, and cycles ".",
     * ".." and "..." after the typing text. With no fresh entries the label is blanked and the
     * loop stops.
     */
    private static class MyUiHandler extends Handler {

        private static final int MSG_TYPING_COUNTDOWN = 20;
        private static final String[] dots = {".", "..", "..."};

        private int mIsTypingDotsIndex = 0;

        private int MAX_DISPLAY_COUNTS = 3;

        private int MAX_DISPLAY_LENGTH = 27;

        private int mCurrentDisplayCount = 0;

        private final WeakReference<ShareOldMessageActivity> mActivity;

        private boolean fStop = true;

        public MyUiHandler(ShareOldMessageActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareOldMessageActivity activity = mActivity.get();
            if (activity == null) return;
            if (msg.what != MSG_TYPING_COUNTDOWN) {
                return;
            }

            if (activity.mTypingMessageList.size() > 0) {
                mCurrentDisplayCount = 0;
                StringBuffer label = new StringBuffer();

                Iterator<TypingMessageBean> it = activity.mTypingMessageList.iterator();
                while (it.hasNext()) {
                    TypingMessageBean item = it.next();

                    // typing notices expire after five seconds
                    if ((item.receive_time + 5000L) < System.currentTimeMillis()) {
                        it.remove();
                    } else {
                        if (mCurrentDisplayCount >= MAX_DISPLAY_COUNTS) {
                            break;
                        } else {
                            mCurrentDisplayCount++;
                            label.append(activity.contact.getNameForDisplay());
                            label.append(',');
                        }
                    }
                }

                if (label.length() > 0) {
                    label.deleteCharAt(label.lastIndexOf(","));

                    // delete keeps the final character: a 30-character label loses indexes 27 and
                    // 28, leaving 28 characters.
                    if (label.length() > MAX_DISPLAY_LENGTH) {
                        label.delete(MAX_DISPLAY_LENGTH, label.length() - 1);
                    }
                    // The dots index only grows; the modulo picks one, two and three dots in turn.
                    String typingText = activity.getString(R.string.item_is_typing, "")
                            + dots[mIsTypingDotsIndex++ % dots.length];


                    activity.textUserName.setText(label.toString());
                    activity.textIsTyping.setText(typingText);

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
        }

        public void stop() {
            fStop = true;

            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        /**
         * Starts the loop only when stopped and the contact is not a bot, so repeated calls do not
         * post extra loops.
         */
        public void start() {
            ShareOldMessageActivity activity = mActivity.get();
            if (activity == null) return;

            if (fStop && !activity.contact.isBotAccount()) {

                fStop = false;

                sendEmptyMessage(MSG_TYPING_COUNTDOWN);
            }
        }
    }
}
