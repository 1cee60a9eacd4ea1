package com.cymevia.securecomm.ui2.view.adapter;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatMessageAdapter extends BaseMessageAdapter {
    public interface EventListener {
        void onShowShareFunctionBottomSheet(ChatMessage message);
        void onGoChatRoom(Contact contact, ChatRoom chatRoom, boolean isLogin);
        void onContactCardThumbDetail(Contact contact);
        void onShowLottieAnimation(String animFilename);
        void onShowSpecialEffect(String effectName);
    }

    private static final int DIALOG_TYPE_DEFAULT = 0;
    private static final int DIALOG_TYPE_SQUARE = 1;

    private static final int CONTACT_INFO_SIZE = 182;
    private static final int CONTACT_INFO_PHOTO_SIZE = 40;
    private static final int CONTACT_INFO_PHOTO_RADIUS = 4;
    private static final int RIGHT_TEXT_MAX_WIDTH = 260;
    private static final int LEFT_TEXT_MAX_WIDTH = 220;

    private static final int IS_QUOTE_MSG_FRAME = 1;

    private static final int REFRESH_TIME = 10 * 1000;
    private static final int FORWARD_TYPE_NONE = 0;
    private static final int FORWARD_TYPE_NO_NAME = 1;
    private static final int FORWARD_TYPE_WITH_NAME = 2;

    public enum SelectType {None, Forward, Delete}
    private final String TAG = ChatMessageAdapter.class.getSimpleName();
    private static final int STICKER_SIZE = 180;
    private static final int thumbSize = 38;

    private BaseActivity context;
    private LayoutInflater inflater;
    private Contact contact;
    private DefaultChatRoomActivity mChatRoomActivity;
    private ArrayList<ChatMessage> chatList;
    private GPHApi gphApi;
    private ImageCache imageCache;
    private Handler mHandler;
    private MediaPlayer mediaPlayer;
    private JsonParser jsonParser;
    private long unsendMsgId;
    private EventListener listener;
    private OnMediaClickListener mediaClickListener;

    private ChatMessage lastChatMessage;
    private ChatMessage playingMessage;
    private ChatMessage firstUnreadChatMessage; // 새로운 메세지 시작 위치 찾기용

    private HandlerThread mHandlerThread;
    private Handler mRefreshHandler;
    /**
     * Kept as one instance so that removeCallbacks in setRefreshTime cancels exactly the runnable
     * posted earlier.
     */
    private final Runnable refreshRunnable = this::triggerRefresh;
    private long chatRoomId;
    private long targetGlobalId;
    private boolean highLight;

    private String account;
    private boolean isSubAccount;   // 선택된 계정의 본캣(false) 부캣(true)구분

    /**
     * This is static, so it is computed once when the class loads, as 30 days before the synced
     * time at that moment, and it does not move afterwards. The L on the last factor makes the
     * product a long, because 30*24*60*60*1000 is 2,592,000,000 and would overflow an int.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - (30*24*60*60*1000L);

    private int contactInfoPhotoSize;
    private int contactInfoSize;
    private int roundSize;
    private int rightTextMaxWidthPx;
    private int leftTextMaxWidthPx;
    private int PADDING_BUBBLE;

    private int textDefaultColor;
    private int textReadColor;
    private int textEditColor;

    private AudioManager audioManager;
    private int DOUBLE_CLICK_TIME;

    private int currentMediaPosition = -1;
    private boolean isMediaPasuing = false;

    private boolean fNeedRefresh = false;
    private long lastNotifyTime = -1;

    private static float defaultSize = -1;

    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<>());
    private boolean audioMode = false;
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();
    private HashMap<Long, ChatMessage> quoteMessageMap = new HashMap<>();
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    private HashMap<String, Integer> textSizeMap = new HashMap<>();
    private boolean waitDouble = true;
    private HashMap<String, String> htmlMap = new HashMap<>();
    private ArrayList<Long> checkedKeywordList = new ArrayList<>();
    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();

    private SendMessageManager sendMessageManager;
    private ObjectAnimator mAnimator;
    private Animation mShakeAnimation;

    // A first tap waits DOUBLE_CLICK_TIME for a second one; if none comes it is handled as a single click.
    private View.OnClickListener myClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the selection checkboxes are shown, taps on messages are ignored.
            if (showCheckBox) {
                return;
            }
            if (waitDouble) {
                waitDouble = false;
                // A second tap inside the window sets waitDouble back to true, so this thread
                // wakes, sees that, and does nothing. Whatever it does call runs on this worker
                // thread, not on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            if (!waitDouble) {
                                waitDouble = true;
                                ChatMessage message = (ChatMessage) v.getTag();
                                Object quoteTag = v.getTag(R.id.tag_is_quote_msg_frame);
                                // A view without the quote tag counts as 0, meaning it is not a
                                // quote frame.
                                int quoteFrame = quoteTag != null ? (Integer) quoteTag : 0;
                                // Map layouts always go to onMapClick, whatever their quote tag.
                                if (v.getId() == R.id.mapViewLayoutLeft || v.getId() == R.id.mapViewLayoutRight) {
                                    mediaClickListener.onMapClick(message);
                                    return;
                                }
                                if (quoteFrame == IS_QUOTE_MSG_FRAME) {
                                    singleClick(message, true);
                                } else {
                                    singleClick(message, false);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                waitDouble = true;
                ChatMessage message = (ChatMessage) v.getTag();
                doubleClick(message);
            }
        }
    };

    public ChatMessageAdapter(BaseActivity context, Contact contact, GPHApi gphApi, long chatRoomId, String account) {
        this.account = account;
        isSubAccount = Tools.isSubAccount(account);
        // The context must be a DefaultChatRoomActivity, because any other BaseActivity fails this
        // cast.
        mChatRoomActivity = (DefaultChatRoomActivity) context;
        inflater = LayoutInflater.from(context);
        this.contact = contact;
        this.context = context;
        imageCache = ImageCache.getInstance();
        // This handler is bound to the looper of the thread that builds the adapter, and refresh
        // results from mHandlerThread are posted back through it.
        mHandler = new Handler();
        // triggerRefresh, including its database reads, runs on this thread's looper, apart from
        // mHandler's thread.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mRefreshHandler = new Handler(mHandlerThread.getLooper());
        mediaPlayer = new MediaPlayer();
        jsonParser = new JsonParser();
        this.gphApi = gphApi;
        audioMode = PreferenceUtil.getInstance().getAudioMode();
        this.chatRoomId = chatRoomId;
        initSomeValue();
        initColorValue();
        initBaseEvent();
        textSizeMap.clear();
        holderMap.clear();
        giphyMap.clear();
        quoteMessageMap.clear();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // With no wait for bot chats, a tap is handled as a single click almost at once, so double
        // clicks are in effect not detected.
        if (contact.isBotAccount()) {
            DOUBLE_CLICK_TIME = 0;
        } else {
            DOUBLE_CLICK_TIME = 300;
        }
        firstDay = new ArrayList<>();
        dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mDBManager = SecureCommDBManager.getInstance(account);
        chatList = new ArrayList<>();
        // The field is static, so it is reset here to drop any value left by an earlier adapter.
        defaultSize = -1;
        sendMessageManager = SendMessageManager.getInstance(account);
        mAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this.context, R.animator.fade_out);
        mShakeAnimation = AnimationUtils.loadAnimation(this.context, R.anim.shake_animation);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private void initSomeValue() {
        // Converts the dp constants to pixels, rounded to nearest. For example, 7dp at density 1.5
        // is 10.5 + 0.5 = 11 px.
        float scale = context.getResources().getDisplayMetrics().density;
        contactInfoPhotoSize = (int) ((CONTACT_INFO_PHOTO_SIZE * scale) + 0.5f);
        contactInfoSize = (int) ((CONTACT_INFO_SIZE * scale) + 0.5f);
        roundSize = (int) ((CONTACT_INFO_PHOTO_RADIUS * scale) + 0.5f);
        rightTextMaxWidthPx = (int) (RIGHT_TEXT_MAX_WIDTH * scale + 0.5f);
        leftTextMaxWidthPx = (int) (LEFT_TEXT_MAX_WIDTH * scale + 0.5f);
        initPadding(scale);
    }

    private void initPadding(float scale) {
        PADDING_BUBBLE = (int) (7 * scale + 0.5f);
    }

    private void initColorValue() {
        textDefaultColor = Tools.getAttrColor(context, R.attr.color_text_title);
        textReadColor = Tools.getAttrColor(context, R.attr.color_text_read);
        textEditColor = Tools.getAttrColor(context, R.attr.color_text_red);
    }

    /**
     * Schedules triggerRefresh for the earliest positive due date or burn time in the list,
     * waiting at least 500 ms. If that earliest time is not in the future, any pending refresh is
     * cancelled and none is scheduled.
     */
    private void setRefreshTime() {
        long cur = SyncTimeUtil.getTime();
        long minTime = -1;

        for (ChatMessage message : chatList) {
            if (message.getDuedate() > 0) {
                if (minTime == -1) {
                    minTime = message.getDuedate();
                } else if (minTime > message.getDuedate()) {
                    minTime = message.getDuedate();
                }
            }

            if(message.getBurn_time() > 0) {
                if(minTime == -1) {
                    minTime = message.getBurn_time();
                } else if(minTime > message.getBurn_time()) {
                    minTime = message.getBurn_time();
                }
            }
        }

        long interval = minTime - cur;
        if (minTime > 0 && interval > 0) {
            mRefreshHandler.removeCallbacks(refreshRunnable);
            mRefreshHandler.postDelayed(refreshRunnable, Math.max(interval, 500L));
        } else {
            mRefreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Runs on mHandlerThread. It reloads a window the same size as the current list, starting at
     * its first message: with 50 messages, that is the first one plus up to 49 newer ones. Failed
     * messages are requested only when that window comes back short.
     */
    private void triggerRefresh() {
        MessagesController.getInstance(account).updateOverTimeMessage(contact);

        if (chatList.size() > 0) {
            int size = chatList.size();
            ChatMessage message = chatList.get(0);

            ArrayList<ChatMessage> arrayList = new ArrayList<>();
            arrayList.add(message);
            mDBManager.getNewerMessagesByServerTime(chatRoomId, message.getServerTime(), message.getTrTime(), size - 1, arrayList);

            if (arrayList.size() < size) {
                mDBManager.getFailedMessages(chatRoomId, arrayList);
            }

            // The list swap, day markers and rescheduling happen on mHandler's thread, so the
            // adapter's data changes only there, together with notifyDataSetChanged.
            mHandler.post(() -> {
                chatList = arrayList;
                setFirstDayList();
                setUnsendMsgId();
                notifyDataSetChanged();
                setRefreshTime();
            });
        }
    }

    /**
     * Returns the first message from someone else with a read count of 0, or -1 when there is
     * none.
     */
    private int findUnreadPosition() {
        for (int i=0 ; i < chatList.size(); i++) {
            if ((chatList.get(i).getReadCount() == 0) && !chatList.get(i).getOwner().equals(account)) {
                return i;
            }
        }
        return -1;
    }

    private boolean showCheckBox = false;
    private SelectType selectType = SelectType.None;
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();

    public void setSelectType(SelectType selectType) {
        this.selectType = selectType;
    }

    private List<Boolean> firstDay;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SecureCommDBManager mDBManager;

    /**
     * Builds firstDay in step with chatList. An entry is true where a message's MM/dd(EEE) date
     * differs from the one before, so the first entry is always true. It must be rebuilt whenever
     * chatList is replaced.
     */
    private void setFirstDayList() {
        firstDay.clear();
        Date preDate = null;
        for (int i = 0; i < chatList.size(); i++) {
            Date curDate = new Date(chatList.get(i).getServerTime());
            if (preDate == null || !dateFormat.format(preDate).equals(dateFormat.format(curDate))) {
                firstDay.add(true);
                preDate = curDate;
            } else {
                firstDay.add(false);
            }
        }
    }

    private boolean enableDeleteForEveryone(ChatMessage message) {
        // Bot chats never offer delete for everyone.
        if (contact.isBotAccount()) {
            return false;
        }
        return Tools.enableDeleteForEveryone(message, account);
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns the last message.
        if(position >= chatList.size()) {
            return chatList.get(chatList.size() - 1);
        }
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return chatList.get(position).getId();
    }

    /**
     * childCount is used as the index into chatList. Returns true only when a read-to-delete
     * message with a burn time got new countdown text. Returns false when the text is unchanged,
     * the message has no such timer, or the index is out of range.
     */
    public boolean updateCountDownText(int childCount, View convertView, ViewGroup parent) {
        ChatMessageHolder holder = (ChatMessageHolder) convertView.getTag();
        if (childCount >= chatList.size()) {
            return false;
        }
        ChatMessage message = chatList.get(childCount);

        boolean is_have_duedate = false;

        if(message.isReadToDeleteMsg() && message.getBurn_time() != 0) {
            // Own messages show the countdown in textRead, and other people's in
            // textCountDownTimeLeft.
            if(message.getOwner().equals(this.account)) {
                String timeoutTxt = holder.textRead.getText().toString();
                String fullExplodeTimeTxt = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if (!timeoutTxt.equals(fullExplodeTimeTxt)) {
                    holder.textRead.setText(fullExplodeTimeTxt);
                } else {
                    return is_have_duedate;
                }
            } else {
                String timeoutTxt = holder.textCountDownTimeLeft.getText().toString();
                String fullExplodeTimeTxt = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if (!timeoutTxt.equals(fullExplodeTimeTxt)) {
                    holder.textCountDownTimeLeft.setText(fullExplodeTimeTxt);
                }
                else {
                    return is_have_duedate;
                }
            }

            is_have_duedate = true;
        }

        return is_have_duedate;
    }
}
