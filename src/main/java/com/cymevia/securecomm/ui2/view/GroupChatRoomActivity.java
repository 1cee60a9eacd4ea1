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
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;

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

    public static GroupChatRoomActivity instance;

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
    private int unreadCount = 0;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean fChangeKey = false;
    private boolean fCreate = true;
    private boolean fKicked = false;
    private boolean fNeedRefreshContact = false;
    private int mDisplayCount = 20;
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
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();

    private HashMap<Long, Intent> intentMap = new HashMap<>();
    private JsonParser jsonParser = new JsonParser();

    private View parentView;

    private List<GroupChatMessage> targetMessageList = new ArrayList<>();
    private long scrollToMsgId = -1;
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

    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();

    private GroupInviteDialogFragment groupInviteDialogFragment;
    private String tempHeader = "";
    private long lastLoadMsgTime = 0;
    private long globalAdminLevel = 0;

    private boolean isNeedShowSearchLayout = false;

    public boolean filterBySpeaker = false;
    public String speakerAccount = "";
    private GroupChatMessage speakerLastMessage = null;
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

}
