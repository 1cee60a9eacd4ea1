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
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private final String TAG = GroupChatMessageAdapter.class.getSimpleName();
    private static final int thumbSize = 38;
    private static float defaultSize = -1;
    private static final int CONTACT_INFO_PHOTO_SIZE = 40;
    private static final int CONTACT_INFO_PHOTO_RADIUS = 4;
    private static final int CONTACT_INFO_SIZE = 182;
    private static final int DOUBLE_CLICK_TIME = 300;

    private static final int IS_QUOTE_MSG_FRAME = 1;
    private static final int LEFT_TEXT_MAX_WIDTH = 260;
    private static final int RIGHT_TEXT_MAX_WIDTH = 260;
    private static final int STICKER_SIZE = 180;

    private static final int DIALOG_TYPE_DEFAULT = 0;
    private static final int DIALOG_TYPE_SQUARE = 1;

    private static final int FORWARD_TYPE_NONE = 0;
    private static final int FORWARD_TYPE_NO_NAME = 1;
    private static final int FORWARD_TYPE_WITH_NAME = 2;

    private static final int URL_PREVIEW_TYPE_UNKNOWN = -1;
    private static final int URL_PREVIEW_TYPE_NONE = 0;
    private static final int URL_PREVIEW_TYPE_HAS_LINK = 1;
    private static final int URL_PREVIEW_TYPE_NEED_RELOAD = 2;

    private ImageCache imageCache;
    private GroupChatMessage playingMessage;
    private long unsendMsgId;
    private Long groupId;
    private int currentMediaPosition = -1;
    private MediaPlayer mediaPlayer;
    private OnMediaClickListener mediaClickListener;
    private boolean isMediaPasuing = false;
    private BaseActivity context;
    private LayoutInflater inflater;
    private List<GroupChatMessage> chatList;
    private boolean fNeedRefresh = false;
    private long lastNotifyTime = -1;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private boolean showCheckBox = false;
    private ChatMessageAdapter.SelectType selectType = ChatMessageAdapter.SelectType.None;
    private ArrayList<GroupChatMessage> selectMessage = new ArrayList<>();
    private HashMap<Long, GroupChatMessage> quoteMessageMap = new HashMap<>();
    private ArrayList<String> receiverList;
    private long targetGlobalId;
    private boolean highLight;

    private int contactInfoPhotoSize, contactInfoSize;
    private int roundSize;
    private int leftTextMaxWidthPx;
    private int rightTextMaxWidthPx;

    private int PADDING_2;
    private int PADDING_3;
    private int PADDING_5;
    private int PADDING_8;
    private int PADDING_9;
    private int PADDING_10;
    private int PADDING_20;
    private int PADDING_BUBBLE;

    private int textDefaultColor;
    private int textReadColor;
    private int textEditColor;

    private EventListener listener;
    private Handler mHandler, mRefreshHandler;
    private HandlerThread mHandlerThread;
    // Kept as one instance so removeCallbacks can cancel a pending refresh
    private final Runnable triggerRefreshRunnable = this::triggerRefresh;
    private boolean audioMode = false;
    private SendMessageManager sendMessageManager;

    private boolean waitDouble = true;
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    private boolean needRefreshReadCount = false;
    private GPHApi gphApi;
    private JsonParser jsonParser;
    private HashMap<String, String> htmlMap = new HashMap<>();
    private String speakerAccount = "";
    private ArrayList<Long> checkedKeywordList = new ArrayList<>();
    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();

    /**
     * The trailing l makes the product long: 30 days is 2,592,000,000 ms, which is more than an
     * int can hold. This is static, so it is computed once, when the class loads.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 60 * 60 * 1000l;

    private GroupChatRoomActivity mChatRoomActivity;
    private AudioManager audioManager;
    private List<Boolean> firstDay;
    private SimpleDateFormat dateFormat, timeFormat;
    private String account;
    private SecureCommDBManager mDBManager;
    private GroupChatMessage lastChatMessage;
    private GroupChatMessage firstUnreadChatMessage;
    private ObjectAnimator mAnimator;
    private Animation mShakeAnimation;

    private static final int REFRESH_TIME = 10000;

    // A second click within DOUBLE_CLICK_TIME counts as a double click
    private View.OnClickListener myClicklistener = v -> {
        if (showCheckBox) {
            return;
        }
        // The first click starts a 300 ms timer thread. A second click in that window sets
        // waitDouble back to true, so the timer skips the single-click path.
        if (waitDouble) {
            waitDouble = false;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(DOUBLE_CLICK_TIME);
                        if (!waitDouble) {
                            waitDouble = true;
                            GroupChatMessage message = (GroupChatMessage) v.getTag();
                            Object quoteTag = v.getTag(R.id.tag_is_quote_msg_frame);
                            // Views without the quote-frame tag count as 0, which means not a
                            // quote frame.
                            int quoteFrame = quoteTag != null ? (Integer) quoteTag : 0;
                            boolean isQuoteMsgFrame = quoteFrame == IS_QUOTE_MSG_FRAME;
                            // While the view is filtered by speaker with a non-empty
                            // speakerAccount, every single click goes to onMediaClick, including
                            // map clicks.
                            if (mChatRoomActivity != null
                                    && mChatRoomActivity.filterBySpeaker
                                    && !speakerAccount.isEmpty()) {
                                // This call and the ones below run on the timer thread, not the
                                // main thread.
                                mediaClickListener.onMediaClick(message, isQuoteMsgFrame);
                                return;
                            }
                            if (v.getId() == R.id.mapViewLayoutLeft
                                    || v.getId() == R.id.mapViewLayoutRight) {
                                mediaClickListener.onMapClick(message);
                                return;
                            }
                            singleClick(message, isQuoteMsgFrame);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            waitDouble = true;
            doubleClick((GroupChatMessage) v.getTag());
        }
    };

    public interface EventListener {
        void onShowContactCard(Contact contact);
        void onTriggerRefresh();
        void onShowShareFunctionBottomSheet(GroupChatMessage message);
        void onShowLottieAnimation(String stickerCode);
        void onShowSpecialEffect(String serialNum);
        void onPublishReadCountMessage(boolean fNeedAck, List<GroupChatMessage> messageList, int readCount);
    }

    public GroupChatMessageAdapter(BaseActivity context, Long groupId, GPHApi gphApi, String account) {
        this.account = account;
        // The cast means the context must be a GroupChatRoomActivity, or construction throws
        // ClassCastException.
        mChatRoomActivity = (GroupChatRoomActivity)context;
        this.inflater = LayoutInflater.from(context);
        this.groupId = groupId;
        this.context = context;
        this.imageCache = ImageCache.getInstance();
        // This binds to the looper of the constructing thread, so the adapter must be built on a
        // looper thread.
        this.mHandler = new Handler();
        // This is a background looper for the refresh timer only.
        this.mHandlerThread = new HandlerThread("HandlerThread");
        this.mHandlerThread.start();
        this.mRefreshHandler = new Handler(mHandlerThread.getLooper());
        this.mediaPlayer = new MediaPlayer();
        jsonParser = new JsonParser();
        this.gphApi = gphApi;
        this.audioMode = PreferenceUtil.getInstance().getAudioMode();
        // This must follow the context assignment, because the pixel sizes and colours are read
        // from it.
        this.initSomeValue();
        this.initBaseEvent();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        firstDay = new ArrayList<>();
        dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mDBManager = SecureCommDBManager.getInstance(account);
        chatList = new ArrayList<>();
        // defaultSize is static, so each new adapter resets it for every instance.
        defaultSize = -1;
        sendMessageManager = SendMessageManager.getInstance(account);
        mAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this.context, R.animator.fade_out);
        mShakeAnimation = AnimationUtils.loadAnimation(this.context, R.anim.shake_animation);
        giphyMap.clear();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private void initSomeValue() {
        float density = context.getResources().getDisplayMetrics().density;

        // dp is converted to px with rounding. For example, 182 dp at density 1.5 is 273 + 0.5,
        // which truncates to 273.
        this.contactInfoPhotoSize =  (int) (CONTACT_INFO_PHOTO_SIZE * density + 0.5f);
        this.contactInfoSize = (int) (CONTACT_INFO_SIZE * density + 0.5f);
        roundSize = (int) (CONTACT_INFO_PHOTO_RADIUS * density + 0.5f);

        this.leftTextMaxWidthPx = (int) (LEFT_TEXT_MAX_WIDTH * density + 0.5f);
        this.rightTextMaxWidthPx = (int) (RIGHT_TEXT_MAX_WIDTH * density + 0.5f);
        initPadding(density);
        initColorValue();
    }

    private void initPadding(float density) {
        PADDING_2      = (int) (2 * density + 0.5f);
        PADDING_3      = (int) (3 * density + 0.5f);
        PADDING_5      = (int) (5 * density + 0.5f);
        PADDING_8      = (int) (8 * density + 0.5f);
        PADDING_9      = (int) (9 * density + 0.5f);
        PADDING_10     = (int) (10 * density + 0.5f);
        PADDING_20     = (int) (20 * density + 0.5f);
        PADDING_BUBBLE = (int) (7 * density + 0.5f);
    }

    private void initColorValue() {
        textDefaultColor = Tools.getAttrColor(context, R.attr.color_text_title);
        textReadColor = Tools.getAttrColor(context, R.attr.color_text_read);
        textEditColor = Tools.getAttrColor(context, R.attr.color_text_red);
    }

    /**
     * convertView's tag must be a GroupChatMessageHolder. Returns true only when the shown
     * countdown text actually changed, and it applies only to read-to-delete messages with a
     * non-zero burn time.
     */
    public boolean updateCountDownText(int position, View convertView, ViewGroup parent) {
        GroupChatMessageHolder holder = (GroupChatMessageHolder)convertView.getTag();
        GroupChatMessage message = chatList.get(position);
        if(message.isReadToDeleteMsg() && message.getBurn_time() != 0) {
            // The sender sees the countdown in textRead using the edit colour. Other members see
            // it in textCountDownTimeLeft.
            if(message.getOwner().equals(account)) {
                holder.textRead.setTextColor(textEditColor);
                String countDown = holder.textRead.getText().toString();
                String text = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if(!countDown.equals(text)) {
                    holder.textRead.setText(text);
                    return true;
                }
            } else {
                String countDown = holder.textCountDownTimeLeft.getText().toString();
                String text = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if(!countDown.equals(text)) {
                    holder.textCountDownTimeLeft.setText(text);
                    return true;
                }
            }
        }
        return false;
    }

    private void setRefreshTime() {
        // Set refresh alarm for the nearest unexpired message
        long now = SyncTimeUtil.getTime();

        long refreshTime = -1;
        for (GroupChatMessage message : chatList) {
            if (message.getDuedate() > 0) {
                if (refreshTime == -1) {
                    refreshTime = message.getDuedate();
                } else if (refreshTime > message.getDuedate()) {
                    refreshTime = message.getDuedate();
                }
            }
            if (message.getBurn_time() > 0) {
                if (refreshTime == -1) {
                    refreshTime = message.getBurn_time();
                } else if (refreshTime > message.getBurn_time()) {
                    refreshTime = message.getBurn_time();
                }
            }
        }

        // Due dates and burn times are compared with now as absolute times. If no message has
        // either, refreshTime stays -1 and nothing is scheduled. If the earliest one has already
        // passed, nothing is scheduled either.
        long timeSpan = (refreshTime - now);

        if (refreshTime > 0 && timeSpan > 0) {
            mRefreshHandler.removeCallbacks(triggerRefreshRunnable);
            // Only one refresh is ever pending, because the old one is cancelled first. The delay
            // has a 500 ms floor, so a deadline 200 ms away still waits 500 ms.
            mRefreshHandler.postDelayed(triggerRefreshRunnable, Math.max(timeSpan, 500));
        }
    }

    /**
     * When posted by setRefreshTime, this runs on mHandlerThread's looper, not the main thread.
     * The listener must be set before the first refresh fires.
     */
    public void triggerRefresh() {
        listener.onTriggerRefresh();
    }

    /**
     * Returns the first message from another member with a read count of 0, or -1 when there is
     * none.
     */
    private int findUnreadPosition() {
        for(int i = 0; i < chatList.size(); i++) {
            if(chatList.get(i).getReadCount() == 0 && !chatList.get(i).getOwner().equals(account)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * firstDay is kept index-aligned with chatList, so it must be rebuilt whenever chatList
     * changes. True marks a message whose "MM/dd(EEE)" date differs from the message that opened
     * the current run.
     */
    private void setFirstDayList() {
        firstDay.clear();
        Date first = null;
        for(int i = 0; i < chatList.size(); i++) {
            Date temp = new Date(chatList.get(i).getServerTime());
            if(first != null && dateFormat.format(first).equals(dateFormat.format(temp))) {
                firstDay.add(false);
            } else {
                firstDay.add(true);
                first = temp;
            }
        }
    }

    private boolean enableDeleteForEveryone(GroupChatMessage message) {
        return Tools.enableDeleteForEveryone(message, account);
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the message ids.
        return chatList.get(position).getId();
    }
}
