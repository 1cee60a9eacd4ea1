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
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat room screen for one group (groupInfo). It is its own listener for clicks, scrolling, the
 * calendar, MQTT, the web socket and adapter events.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    public static AnonymousRoomActivity instance;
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
    private HashMap<Integer, Long> sendMessage;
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
    private int mDisplayCount = 20;
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private boolean mIsGetToEmpty = false;

    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean isLoadDataNotFromNewest;
    private View parentView;
    private View menuView;

    private SendGroupMessagePresenter sendGroupMessagePresenter;

    private UpdateProgressBarHandler updateProgressBarHandler;

    private ImageButton addPostBtn;

    private GroupInviteDialogFragment groupInviteDialogFragment;

    private boolean isFirstHide = true;
    private boolean isAddNewestMessage;

    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    private TelephonyManager telephonyManager;

    private ImageButton chatGalleryBtn;
    private LinearLayout chatGalleryLayout;

    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private VideoDownloader videoDownloader;
    private FileDownloader fileDownloader;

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
    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    boolean showDownloadVideoFailToast = true;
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
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();


    private String tempHeader = "";
    private long lastLoadMsgTime = 0L;
    private long globalAdminLevel = 0L;
    private boolean isNeedShowSearchLayout = false;
    private int currentHandleIndex;
    public boolean filterBySpeaker = false;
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

}
