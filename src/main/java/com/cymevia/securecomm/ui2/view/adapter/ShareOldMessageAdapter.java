package com.cymevia.securecomm.ui2.view.adapter;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.giphy.sdk.core.network.api.GPHApi;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ShareOldMessageActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private static final int CONTACT_INFO_PHOTO_RADIUS = 4;
    private static final int CONTACT_INFO_PHOTO_SIZE = 40;
    private static final int CONTACT_INFO_SIZE = 182;
    private static final int DIALOG_TYPE_DEFAULT = 0;
    private static final int DIALOG_TYPE_SQUARE = 1;
    private static final int FORWARD_TYPE_NONE = 0;
    private static final int FORWARD_TYPE_NO_NAME = 1;
    private static final int FORWARD_TYPE_WITH_NAME = 2;
    private static final int IS_QUOTE_MSG_FRAME = 1;
    private static final int LEFT_TEXT_MAX_WIDTH = 220;
    private static final int REFRESH_TIME = 10000;
    private static final int RIGHT_TEXT_MAX_WIDTH = 260;
    private static final int STICKER_SIZE = 160;
    private static final int thumbSize = 38;
    // 30 days before now
    private static long expiredTime = SyncTimeUtil.getTime() - 2592000000L;

    private final String TAG = ShareOldMessageAdapter.class.getSimpleName();
    private ShareOldMessageActivity mChatRoomActivity;
    private BaseActivity context;
    private LayoutInflater inflater;
    private EventListener listener;
    private boolean fNeedRefresh = false;
    private long lastNotifyTime = -1;
  
    private ArrayList<String> downloadFile = new ArrayList<String>();
    private boolean showCheckBox = false;
   
    public enum SelectType {
        None, Forward, Delete
    }

    private SelectType selectType = SelectType.None;
    private ArrayList<ChatMessage> selectMessage = new ArrayList<ChatMessage>();

   
    private static float defaultSize = -1;

    private int PADDING_BUBBLE;
    private int contactInfoSize;
    private int contactInfoPhotoSize;
  
    private int roundSize;
    private int rightTextMaxWidthPx;
    private int leftTextMaxWidthPx;
 
    private int textDefaultColor;
    private int textReadColor;
    private int textEditColor;

    private Handler mHandler;

    private boolean audioMode = false;

    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    private HashMap<String, Integer> textSizeMap = new HashMap<>();

    private boolean waitDouble = true;
  
 
    private OnMediaClickListener mediaClickListener;
    private String account;
    private boolean isSubAccount;
    private Contact contact;
    private ImageCache imageCache;
    private MediaPlayer mediaPlayer;
    private JsonParser jsonParser;
    private GPHApi gphApi;
    private AudioManager audioManager;
    private int DOUBLE_CLICK_TIME;
    private List<Boolean> firstDay;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SecureCommDBManager mDBManager;
    private ArrayList<ChatMessage> chatList;
    private SendMessageManager sendMessageManager;
    private ChatMessage firstUnreadChatMessage;
    private ChatMessage lastChatMessage;
    private ChatMessage playingMessage;
    private boolean highLight;
    private long targetGlobalId;
    private long unsendMsgId;
    private long chatRoomId;
    private ObjectAnimator mAnimator;

    // A second click within DOUBLE_CLICK_TIME counts as a double click
    private View.OnClickListener myClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The first click only arms a wait of DOUBLE_CLICK_TIME ms on a new thread. A second
            // click inside that window sets waitDouble back to true, so the sleeping thread skips
            // singleClick and only doubleClick runs. waitDouble is one field shared by every view
            // using this listener.
            if (waitDouble) {
                waitDouble = false;
                new Thread() {
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            if (!waitDouble) {
                                waitDouble = true;
                                // singleClick runs on this worker thread, not on the thread that
                                // delivered the click.
                                ChatMessage msg = (ChatMessage) v.getTag();
                                // A view without the quote-frame tag counts as 0, so it is handled
                                // as a normal message, not a quote frame.
                                Object v2 = v.getTag(R.id.tag_is_quote_msg_frame);
                                int isQuoteMsg = 0;
                                if (v2 != null)
                                    isQuoteMsg = (int) v2;
                                if (isQuoteMsg == IS_QUOTE_MSG_FRAME) {
                                    singleClick(msg, true);
                                } else {
                                    singleClick(msg, false);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                waitDouble = true;
                ChatMessage msg = (ChatMessage) v.getTag();
                doubleClick(msg);
            }
        }
    };


    public interface EventListener {
        void onShowLottieAnimation(String content);

        void onContactCardThumbDetail(Contact contact);

        void onGoChatRoom(Contact contact, ChatRoom chatRoom, boolean b);

        void onShowShareFunctionBottomSheet(ChatMessage chatMessage);

    }

 
    /**
     * The context must be a ShareOldMessageActivity or the cast throws ClassCastException. contact
     * must be non-null because isBotAccount() is called on it.
     */
    public ShareOldMessageAdapter(BaseActivity context, Contact contact, GPHApi gphApi, long chatRoomId, String account) {
        this.account = account;
        this.isSubAccount = Tools.isSubAccount(account);
        mChatRoomActivity = (ShareOldMessageActivity) context;
        this.inflater = LayoutInflater.from(context);
        this.contact = contact;
        this.context = context;
        this.imageCache = ImageCache.getInstance();
        this.mHandler = new Handler();
        this.mediaPlayer = new MediaPlayer();
        this.jsonParser = new JsonParser();
        this.gphApi = gphApi;
        this.audioMode = PreferenceUtil.getInstance().getAudioMode();
        this.chatRoomId = chatRoomId;
        initSomeValue();
        initColorValue();
        textSizeMap.clear();
        holderMap.clear();
        giphyMap.clear();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a 0 ms wait for bot contacts, the single-click action fires almost at once, so a
        // double click is rarely detected.
        if (contact.isBotAccount())
            DOUBLE_CLICK_TIME = 0;
        else
            DOUBLE_CLICK_TIME = 300;
        firstDay = new ArrayList<>();
        dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mDBManager = SecureCommDBManager.getInstance(account);
        chatList = new ArrayList<>();
        // defaultSize is static, so each new adapter resets the value shared by all instances.
        defaultSize = -1;
        sendMessageManager = SendMessageManager.getInstance(account);
        mAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.fade_out);
    }


    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Converts dp constants to pixels, rounding to nearest. For example, at density 2.75, 40 dp
     * gives 40 * 2.75 + 0.5 = 110.5, which truncates to 110 px.
     */
    private void initSomeValue() {
        float density = context.getResources().getDisplayMetrics().density;
        contactInfoPhotoSize = (int) (CONTACT_INFO_PHOTO_SIZE * density + 0.5f);
        contactInfoSize = (int) (CONTACT_INFO_SIZE * density + 0.5f);
        roundSize = (int) (CONTACT_INFO_PHOTO_RADIUS * density + 0.5f);
        rightTextMaxWidthPx = (int) (RIGHT_TEXT_MAX_WIDTH * density + 0.5f);
        leftTextMaxWidthPx = (int) (LEFT_TEXT_MAX_WIDTH * density + 0.5f);
        initPadding(density);
    }

    private void initPadding(float density) {
        PADDING_BUBBLE = (int) (7 * density + 0.5f);

    }

    private void initColorValue() {
        textDefaultColor = Tools.getAttrColor(context, R.attr.color_text_title);
        textReadColor = Tools.getAttrColor(context, R.attr.color_text_read);
        textEditColor = Tools.getAttrColor(context, R.attr.color_text_red);
    }

    /**
     * Schedules the next refresh for the earliest positive due date or burn time in chatList, both
     * read as absolute times on the SyncTimeUtil clock. For example, if now is 1000 and the
     * earliest is 6000, the delay is 5000 ms. If no message has either time, nothing is scheduled.
     */
    private void setRefreshTime() {
        long nowTime = SyncTimeUtil.getTime();
        long nextTime = -1;
        for (ChatMessage msg : chatList) {
            if (msg.getDuedate() > 0) {
                if (nextTime == -1)
                    nextTime = msg.getDuedate();
                else if (nextTime > msg.getDuedate())
                    nextTime = msg.getDuedate();
            }
            if (msg.getBurn_time() > 0) {
                if (nextTime == -1)
                    nextTime = msg.getBurn_time();
                else if (nextTime > msg.getBurn_time())
                    nextTime = msg.getBurn_time();
            }
        }
        if (nextTime > 0) {
            mHandler.removeCallbacks(() -> triggerRefresh());
            mHandler.postDelayed(() -> triggerRefresh(), nextTime - nowTime);
        }
    }

    /**
     * Reloads the same window of messages, anchored at the current first message, so expired
     * messages drop out while the list length stays about the same.
     */
    private void triggerRefresh() {
        MessagesController.getInstance(account).updateOverTimeMessage(contact);
        if (chatList.size() > 0) {
            int size = chatList.size();
            ChatMessage fmsg = chatList.get(0);
            ArrayList<ChatMessage> msgs = new ArrayList<>();
            msgs.add(fmsg);
            // Asks for size - 1 newer messages because fmsg already fills the first slot.
            mDBManager.getNewerMessagesByServerTime(chatRoomId, fmsg.getServerTime(), fmsg.getTrTime(), size - 1, msgs);
            // Failed messages are added only when the stored messages do not refill the window.
            if (msgs.size() < size)
                mDBManager.getFailedMessages(chatRoomId, msgs);
            chatList = msgs;
            // firstDay and the unsent id are derived from chatList and must be rebuilt before
            // notifying.
            setFirstDayList();
            setUnsendMsgId();
            notifyDataSetChanged();
        }
        // Reschedules even when the list is empty. setRefreshTime then finds no time and posts
        // nothing.
        setRefreshTime();
    }

    /**
     * Returns the index of the first message from someone else with a read count of 0, or -1 if
     * there is none.
     */
    private int findUnreadPosition() {
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getReadCount() == 0 && !chatList.get(i).getOwner().equals(account)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectType(SelectType type) {
        selectType = type;
    }


    /**
     * Builds a list parallel to chatList: true marks the first message of each day. Days are
     * compared by the "MM/dd(EEE)" label in the default locale and time zone, so the year is not
     * part of the comparison.
     */
    private void setFirstDayList() {
        firstDay.clear();
        Date firstDate = null;
        for (int i = 0; i < chatList.size(); i++) {
            Date date = new Date(chatList.get(i).getServerTime());
            if (firstDate != null && dateFormat.format(firstDate).equals(dateFormat.format(date))) {
                firstDay.add(false);
            } else {
                firstDay.add(true);
                firstDate = date;
            }
        }
    }


    private boolean enableDeleteForEveryone(ChatMessage msg) {
        return Tools.enableDeleteForEveryone(msg, account);
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        // Any position past the end returns the last message. An empty list makes chatList.get(-1)
        // throw.
        if (position >= chatList.size()) {
            return chatList.get(chatList.size() - 1);
        } else
            return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return chatList.get(position).getId();
    }

    /**
     * Returns true only when the displayed countdown text actually changed. Own messages show the
     * countdown in textRead, others in textCountDownTimeLeft. The view's tag must be a
     * ChatMessageHolder.
     */
    public boolean updateCountDownText(int position, View v, ViewGroup parent) {
        ChatMessageHolder holder = (ChatMessageHolder) v.getTag();
        // Positions beyond the list, for example after a refresh shrank it, change nothing.
        if (position >= getCount())
            return false;
        ChatMessage msg = chatList.get(position);
        if (msg.isReadToDeleteMsg() && msg.getBurn_time() != 0) {
            if (msg.getOwner().equals(account)) {
                String sOrigin = holder.textRead.getText().toString();
                String sNew = msg.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if (sOrigin.equals(sNew))
                    return false;
                holder.textRead.setText(sNew);
                return true;
            } else {
                String sOrigin = holder.textCountDownTimeLeft.getText().toString();
                String sNew = msg.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if (sOrigin.equals(sNew))
                    return false;
                holder.textCountDownTimeLeft.setText(sNew);
                return true;
            }
        }

        return false;
    }


}
