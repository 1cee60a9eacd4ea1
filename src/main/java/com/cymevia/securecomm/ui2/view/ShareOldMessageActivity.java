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
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;

/**
 * Chat room screen for one contact. It takes clicks from messages, quick replies, media, the
 * calendar and the embedded web view. Most state lives in the fields below; the menu mode
 * (currentState) comes from BaseChatRoomActivity.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener{

    private TextView textInvite, textBlock, textAddFav, textMute, txtBurnAfterRead, txtClearAll, textChatroomSetting, textUnreadCount;
    private LinearLayout muteLayout, searchLayout;
    private ImageButton muteImgBtn, searchImgBtn, audioCallImgBtn, videoCallImgBtn, btnSearchByDate;

    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    public static final String KEY_SCROLL_TYPE = "KEY_SCROLL_TYPE";
    /**
     * Static reference to the screen. The broadcast receiver and the web view drag listener use it
     * as their Context.
     */
    public static ShareOldMessageActivity instance;

    private final static String TAG = ShareOldMessageActivity.class.getSimpleName();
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
    private HashMap<Integer, Long> sendMessage;

    private int unreadCount = 0;
    private TelephonyManager telephonyManager;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean fUpdateKey = false;
    private Handler mHandler;
    private View menuView = null;
    private boolean fCreate = true;
    /**
     * Number of messages shown. It starts at READ_MESSAGE_DISPLAY_DEFAULT_COUNT (20).
     */
    private int mDisplayCount = READ_MESSAGE_DISPLAY_DEFAULT_COUNT;
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private int visibleItemCount;
    private boolean isFirstHide = true;
    private View blankSpaceAdd;
    private boolean isAddNewestMessage;
    private boolean isAddOldestMessage;
    private boolean isLoadDataNotFromNewest;
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    private UpdateProgressBarHandler updateProgressBarHandler;
    private CountDownHandler countDownHandler;
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    private long scrollToMsgId = -1;
    private int scrollType = 1;
    boolean showDownloadVideoFailToast = true;
    boolean showDownloadFileFailToast = true;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private String queryStr = "";
    //当前搜索位置索引，不为当前的索引；
    private int mCurrentSearchPosition = -1;
    private boolean hasUnsended = false;
    /**
     * Single-thread executor, so tasks submitted here run one at a time, in order.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();
    private String websiteUrl = "";
    private boolean isShowingWebViewDialog = false;
    private long lastLoadMsgTime = 0L;
    private View parentView;
    /**
     * Any broadcast delivered to this receiver resets the call button icon. It is skipped while
     * btnRtcCall is still null.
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

    private JsonParser jsonParser = new JsonParser();

    private WebviewDialogFragment webviewDialogFragment;
    private FrameLayout chatRoomListMessageFrame, frameTopFunction, chatWebViewFrame;
    private RelativeLayout inputTextFrame;
    private WebView webViewLayout;
    private ImageButton chatGalleryBtn, addMemberImgBtn, blockImgBtn, deleteImgBtn, settingImgBtn,
            favoriteImgBtn, slideImgBtn, addPostBtn, btnSearchUp, btnSearchDown;
    private ConstraintLayout chatWebViewLayout;
    private LinearLayout blockLayout, deleteLayout, settingLayout, favoriteLayout, chatGalleryLayout, addMemberLayout;
    private Button btnAdd, btnBlock;
    private StfalconImageViewer mStfalconImageViewer;
    private LottieAnimationView lottieAnimationView;
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;
    private JSONArray botMenuArray;
    private BottomSheetBehavior mBehavior;
    private int threadCounter = 100;
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private HashMap<Long, Intent> intentMap = new HashMap<>();
    private boolean showBotMenu;
    private UiHandler uiHandler;
    private DefaultChatRoomViewModel mModel;
    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;
    private LinearLayout panelAdd;
    CalendarView mCalendarView;
    private SearchView searchView;
    private RecyclerView searchResult;
    private TextView searchNumber, searchTotal, searchMonth, searchYear;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a list row collapses the menu to Normal. This does not happen in delete,
        // forward, quote, edit or search mode, where the tap must not leave the current mode.
        if (currentState != MenuState.DeleteMenu
                && currentState != MenuState.ForwardMenu
                && currentState != MenuState.QuoteMenu
                && currentState != MenuState.EditMenu
                && currentState != MenuState.SearchMenu) {
            showMenu(MenuState.Normal);
        }
    }

    @Override
    public void onReplyClick(String replyType, String callBackId, String replyLabel) {
        switch (replyType) {
            case "postback":
                // A postback sends the button label as text along with its callback id. Clearing
                // hasUnsended lets the next unsend restore its quote again.
                sendMessagePresenter.sendMessage(contact, replyLabel, null, callBackId, 0);
                hasUnsended = false;
                break;
            case "open_text_input":
                FunctionViewUtil.getInstance().showOpenTextInputDialog(this,
                        replyLabel, view -> {
                    String inputText = view.getTag().toString();
                    sendMessagePresenter.sendMessage(contact, inputText, null, callBackId, 0);
                    // The keyboard is hidden after a 200 ms delay on both confirm and cancel of
                    // the input dialog.
                    waitToHideSoftKeyboard(200);
                    hasUnsended = false;
                }, view-> waitToHideSoftKeyboard(200)
                );
                break;
            case "open_web": case "menu_open_web":
                // An empty callback id opens nothing. The bundle key is the reply type itself, so
                // PrivacyActivity receives either "open_web" or "menu_open_web".
                if(callBackId.length() == 0) return;
                Bundle bundle = new Bundle();
                bundle.putString(replyType, callBackId);
                bundle.putString("title", replyLabel);
                Intent intent = new Intent(this, PrivacyActivity.class);
                intent.putExtras(bundle);
                goActivity(intent);
                break;
            case "uri":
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

    @Override
    public void onUnsendClick(Object clickObj) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);

        // Unlike onItemClick, edit and search modes are collapsed to Normal here. Only delete,
        // forward and quote modes are kept.
        if (currentState != MenuState.DeleteMenu
                && currentState != MenuState.ForwardMenu
                && currentState != MenuState.QuoteMenu) {
            showMenu(MenuState.Normal);
        }

        ChatMessage removeMsg;
        // clickObj is either a ChatMessageHolder or a ChatMessage. Any other type throws
        // ClassCastException on the cast below.
        if (clickObj instanceof ChatMessageHolder) {
            ChatMessageHolder holder = (ChatMessageHolder) clickObj;
            removeMsg = holder.message;
        } else {
            removeMsg = (ChatMessage) clickObj;
        }
        ArrayList<ChatMessage> deleteList = new ArrayList<>();
        deleteList.add(removeMsg);
        // Stops without unsending when enableDeleteForEveryone rejects the message.
        if (!enableDeleteForEveryone(deleteList))return;
        unsendMessage(removeMsg);
    }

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
            // The quoted message is looked up only when a quote is not already being composed, so
            // an open quote is not replaced.
            if (msgContent.isQuoteMsg() && msgContent.getQuoteGlobalId() > 0) {
                if (currentState != MenuState.QuoteMenu) {
                    unsensReplyMsg = dbManager.getMessageByGlobalId(msgContent.getQuoteGlobalId(), true);
                }
            }
            // The cursor goes at the end of the restored text, before any existing draft. For
            // example, restored "hi" with draft "abc" gives "hi\n\nabc" with the cursor at 2.
            cursetPosition = msgContent.getMsg().length();
            if (!editMessage.getText().toString().isEmpty()) {
                content = msgContent.getMsg() + "\n\n" + editMessage.getText().toString();
            } else {
                content = msgContent.getMsg();
            }
        }

        ArrayList<ChatMessage> deleteList = new ArrayList<>();
        deleteList.add(removeMsg);

        // The delete is published with the same list before the local rows are removed.
        publishDeleteMessage(deleteList);
        dbManager.deleteMessage(deleteList);

        ArrayList<ChatMessage> messages = new ArrayList<>();
        // The latest 25 messages are reloaded to recompute the room's last message. The final
        // element is taken as the last one. An empty result stores -1 for both id and time.
        dbManager.getMessages(contact, 0, 25, messages);
        updateDisplayCount(messages.size(), false, true);
        if (messages.size() > 0) {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                    messages.get(messages.size() - 1).getId(), messages.get(messages.size() - 1).getServerTime());
        } else {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1, -1);
        }

        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();

        String finalContent = content;
        int finalCursetPosition = cursetPosition;
        ChatMessage finalUnsensReplyMsg = unsensReplyMsg;

        // Text is restored on every unsend. The quote is reopened only for the first unsend since
        // the last sent reply, because hasUnsended stays true until a send clears it.
        runOnUiThread(() -> {
            if (!finalContent.isEmpty()) {
                editMessage.setText(finalContent);
                editMessage.setSelection(finalCursetPosition);
                if (!hasUnsended) {
                    if (finalUnsensReplyMsg != null)
                        onQuoteClick(finalUnsensReplyMsg);
                    hasUnsended = true;
                }
            }
            showToast(getString(R.string.text_unsent_success));
        });
    }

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
        // This runs for every message type before the type switch. Non-text messages reach
        // linkQueue(null, 2) here.
        handleMsgTypeMsg(tmpMsg, isFromPin);

        // Types not listed here get no handling beyond handleMsgTypeMsg.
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
                // Shows the card of this room's contact, not one read from the message body.
                adapter.showContactCard(contact);
                break;
        }
    }

    /**
     * Click on a text message, used only when linkQueue(null, 0) returns false and the contact is
     * not a bot. A quoting message scrolls to the quoted one when it is the user's own or the
     * click came from a pin. Otherwise it starts a quote of the clicked message. Non-quoting
     * messages start a quote only when written by someone else.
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
     * The message body is JSON holding "user_name". Malformed JSON, a missing key or an unknown
     * account shows nothing, and the exception is only printed. The local contact shadows the
     * field.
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
     * Dragging the slide button resizes the web view frame. The new height is the frame height
     * plus the event's y offset; for example, 400 plus a move of -50 gives 350.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, the button's Y position is stored on the contact as its default
                    // web view height.
                    endWebViewPosY = slideImgBtn.getY();
                    contact.setWebsiteDefaultHeight((int) endWebViewPosY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int height = chatWebViewFrame.getHeight() + (int) motionEvent.getY();
                    // The frame is shown only for a positive height with the finger still inside
                    // the screen.
                    if (height > 0 && motionEvent.getRawY() < Tools.getScreenHeight(instance)) {
                        chatWebViewFrame.setVisibility(View.VISIBLE);
                        chatWebViewFrame.getLayoutParams().height = height;
                        chatWebViewFrame.requestLayout();
                    } else if (!(motionEvent.getRawY() > Tools.getScreenHeight(instance))) {
                        chatWebViewFrame.setVisibility(View.GONE);
                        chatWebViewFrame.requestLayout();
                    }

                    // Once the frame is taller than the message list, the web view switches to a
                    // dialog. isShowingWebViewDialog keeps it from opening twice.
                    boolean isShowDialog = chatWebViewFrame.getHeight() > chatRoomListMessageFrame.getHeight() ? true : false;
                    if (isShowDialog) {
                        if (!isShowingWebViewDialog) {
                            showWebViewDialog();
                        }
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so other handlers still receive it.
            return false;
        }
    };

    private ShareOldMessageAdapter.EventListener eventListener = new ShareOldMessageAdapter.EventListener() {
        @Override
        public void onGoChatRoom(Contact contact, ChatRoom chatRoom, boolean hideLoadingDialog) {
            // Rooms of type 2 open AnnounceRoomActivity, others open this screen again. Both use
            // request code 16.
            if (chatRoom != null && chatRoom.getType() == 2) {
                Intent intent = new Intent(mContext, AnnounceRoomActivity.class);
                intent.putExtra(KEY_CONTACT, contact);
                goActivityForResult(intent, 16);
            } else if (contact != null) {
                Intent intent = new Intent(mContext, ShareOldMessageActivity.class);
                // This literal equals KEY_CONTACT.
                intent.putExtra("KEY_CONTACT", contact);
                goActivityForResult(intent, 16);
            } else {
                return;
            }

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

        @Override
        public void onShowLottieAnimation(String animationName) {
            if (lottieAnimationView != null) {
                // Only these two animation names are played, and any other name is ignored.
                // Progress is reset to 0 so each call replays from the start.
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
    private SimpleDateFormat dateFormat;

    private float endWebViewPosY = 0;
}
