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
import android.widget.RelativeLayout;
import com.giphy.sdk.core.network.api.GPHApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BroadcastMessageAdapter extends BaseMessageAdapter {
    private final String TAG = BroadcastMessageAdapter.class.getSimpleName();

    private final static int REFRESH_TIME = 10*1000;
    private final static int LEFT_TEXT_MAX_WIDTH = 220;
    private final static int RIGHT_TEXT_MAX_WIDTH = 260;
    private final static int CONTACT_INFO_SIZE = 182;
    private final static int CONTACT_INFO_PHOTO_SIZE = 40;
    private static final int CONTACT_INFO_PHOTO_RADIUS = 4;
    private final static int DOUBLE_CLICK_TIME = 0;


    private final static int DIALOG_TYPE_DEFAULT = 0;
    private final static int DIALOG_TYPE_SQUARE = 1;

    private final static int FORWARD_TYPE_NONE = 0;
    private final static int FORWARD_TYPE_NO_NAME = 1;
    private final static int FORWARD_TYPE_WITH_NAME = 2;

    private final static int URL_PREVIEW_TYPE_UNKNOWN = -1;
    private final static int URL_PREVIEW_TYPE_NONE = 0;
    private final static int URL_PREVIEW_TYPE_HAS_LINK = 1;
    private final static int URL_PREVIEW_TYPE_NEED_RELOAD = 2;

    private final static int IS_QUOTE_MSG_FRAME = 1;

    private static float defaultSize = -1;

    private final static int thumbSize = 38;
    private final static int STICKER_SIZE = 160;

    /**
     * The interface Event listener.
     */
    public interface EventListener {
        public void onGoFreeCallActivity(Contact contact, boolean isVedio);

        public void onContactCardThumbDetail(Contact contact);

        public void onAddScreenOnFlag();

        public void onRemoveScreenOnFlag();

        public void onGetGroupVoiceMessageToPlay(BroadcastMessage message);
    }

    private int currentMediaPosition = -1;

    private boolean isMediaPasuing = false;

    private Handler mHandler;
    private ObjectAnimator mAnimator;

    private LayoutInflater inflater;
    private String account;
    private Long tagId;
    private EventListener listener;
    private BaseActivity context;
    private ArrayList<BroadcastMessage> chatList;
    private MediaPlayer mediaPlayer;
    private JsonParser jsonParser;

    private AudioManager audioManager;
    private List<Boolean> firstDay;
    private SimpleDateFormat dateFormat,timeFormat;
    private SecureCommDBManager mDBManager;
    private HashMap<String, Contact> contactMap;
    private ImageCache imageCache;
    private OnMediaClickListener mediaClickListener;
    private BroadcastMessage playingMessage;
    private BroadcastMessage firstUnreadChatMessage;
    private boolean fNeedRefresh = false;
    private long targetGlobalId;
    private long lastNotifyTime = -1;

    private GPHApi gphApi;
    private ArrayList<String> downloadFile;

    private boolean showCheckBox = false;
    private ChatMessageAdapter.SelectType selectType;
    private ArrayList<BroadcastMessage> selectMessage;
    private boolean highLight;
    private int rightTextMaxWidthPx;
    private int leftTextMaxWidthPx;
    private int contactInfoPhotoSize;
    private int contactInfoSize;
    private int roundSize;
    private int textDefaultColor;
    private int textReadColor;
    private int textEditColor;
    private int PADDING_2,PADDING_3,PADDING_5,PADDING_8,PADDING_9,PADDING_10,PADDING_20;

    private SendMessageManager sendMessageManager;
    private boolean audioMode;

    private boolean waitDouble = true;
    private HashMap<String, String[]> giphyMap = new HashMap<>();

    // A first click waits DOUBLE_CLICK_TIME for a second one; two clicks in time count as a double click.
    private View.OnClickListener myClicklistener = v -> {
        if (waitDouble) {
            waitDouble = false;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(DOUBLE_CLICK_TIME);
                        // If a second click arrived during the sleep, the else branch has already
                        // set waitDouble back to true. In that case the pending single click is
                        // dropped.
                        if (!waitDouble) {
                            waitDouble = true;
                            BroadcastMessage message = (BroadcastMessage) v.getTag();
                            Object quoteTag = v.getTag(R.id.tag_is_quote_msg_frame);
                            // A view with no quote-frame tag counts as 0, so it is handled as a
                            // normal frame.
                            int quoteFrame = quoteTag != null ? (Integer) quoteTag : 0;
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
            // A click that finds waitDouble false, before the waiting thread has reset it, is
            // treated as the second half of a double click.
            waitDouble = true;
            doubleClick((BroadcastMessage) v.getTag());
        }
    };


    public   BroadcastMessageAdapter(BaseActivity context, Long tagId, GPHApi gphApi, String account) {
        super();
        this.contactMap = new HashMap<>();
        this.downloadFile = new ArrayList<>();
        this.account = account;
        inflater = LayoutInflater.from(context);
        this.selectType = ChatMessageAdapter.SelectType.None;
        this.selectMessage = new ArrayList<BroadcastMessage>();
        this.tagId = tagId;
        this.context = context;
        imageCache = ImageCache.getInstance();
        mHandler = new Handler();
        mediaPlayer = new MediaPlayer();
        jsonParser = new JsonParser();
        this.gphApi = gphApi;
        this.audioMode = PreferenceUtil.getInstance().getAudioMode();
        // Must run after this.context is assigned, because initSomeValue reads the context's
        // resources and theme attributes.
        initSomeValue();
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        firstDay = new ArrayList<Boolean>();
        // Day key for grouping and comparison; the pattern has no year field.
        dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mDBManager = SecureCommDBManager.getInstance(account);
        chatList  = new ArrayList<BroadcastMessage>();
        // defaultSize is static, so creating any new adapter resets it for all instances.
        defaultSize = -1;
        this.sendMessageManager = SendMessageManager.getInstance(account);
        this.mAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this.context, R.animator.fade_out);

    }

    public void setListener(EventListener listener) {
        this.listener=listener;
    }


    /**
     * Converts dp constants to pixels, rounding to the nearest pixel. For example,
     * CONTACT_INFO_PHOTO_RADIUS 4 at density 2.625 gives 10.5 + 0.5 = 11 px.
     */
    private void initSomeValue(){
        float density = context.getResources().getDisplayMetrics().density;
        contactInfoPhotoSize = (int)(CONTACT_INFO_PHOTO_SIZE * density + 0.5f);
        contactInfoSize = (int)(CONTACT_INFO_SIZE * density + 0.5f);
        roundSize = (int)(CONTACT_INFO_PHOTO_RADIUS * density + 0.5f);
        rightTextMaxWidthPx =(int)(RIGHT_TEXT_MAX_WIDTH * density + 0.5f);
        leftTextMaxWidthPx =(int)(LEFT_TEXT_MAX_WIDTH * density + 0.5f);
        initPadding(density);
        initColorValue();
        initBaseEvent();
    }

    private void initPadding(float density){
        PADDING_2 = (int)(2 * density + 0.5f);
        PADDING_3 = (int)(3 * density + 0.5f);
        PADDING_5 = (int)(5 * density + 0.5f);
        PADDING_8 = (int)(8 * density + 0.5f);
        PADDING_9 = (int)(9 * density + 0.5f);
        PADDING_10 = (int)(10 * density + 0.5f);
        PADDING_20 = (int) (20 * density + 0.5f);
    }

    private void initColorValue(){
        textDefaultColor = Tools.getAttrColor(context, R.attr.color_text_title);
        textReadColor = Tools.getAttrColor(context, R.attr.color_text_read);
        textEditColor = Tools.getAttrColor(context, R.attr.color_text_red);
    }

    /**
     * Returns true only when the displayed countdown text actually changed. It does nothing for
     * messages that are not read-to-delete or whose burn time is 0.
     */
    public boolean updateCountDownText(int position, View convertView, ViewGroup parent){
        BroadcastMessageHolder holder = (BroadcastMessageHolder) convertView.getTag();
        BroadcastMessage message = this.chatList.get(position);
        if (message.isReadToDeleteMsg() && message.getBurn_time() != 0) {
            // Own messages show the countdown in textRead, in the red edit color. Other senders'
            // messages use textCountDownTimeLeft.
            if (message.getOwner().equals(this.account))
            {
                holder.textRead.setTextColor(textEditColor);

                String origin = holder.textRead.getText().toString();
                String current = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if (!origin.equals(current)) {
                    holder.textRead.setText(current);
                    return true;
                }
            }
            else
            {
                String origin = holder.textCountDownTimeLeft.getText().toString();
                String current = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                if (!origin.equals(current)) {
                    holder.textCountDownTimeLeft.setText(current);
                    return true;
                }
            }

        }

        return false;

    }

    private void setRefreshTime() {
        // find the first need refresh message
        long refreshTime = -1;

        long now = SyncTimeUtil.getTime();

        // Takes the smallest positive value across both getDuedate() and getBurn_time(). Both are
        // treated as absolute times on the SyncTimeUtil clock. For example, with now = 1,000 and
        // the earliest value at 4,000, the refresh is posted 3,000 ms later.
        for (BroadcastMessage message : chatList) {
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

        if (refreshTime > 0) {
            mHandler.removeCallbacks(()->triggerRefresh());
            mHandler.postDelayed(()->triggerRefresh(), refreshTime - now);
        }
    }

    private void triggerRefresh() {

        // Cuts the list down to its element at index 0 and drops every other message.
        if (this.chatList.size() > 0) {
            BroadcastMessage lastMessage = this.chatList.get(0);
            ArrayList<BroadcastMessage> chatList = new ArrayList<BroadcastMessage>();
            chatList.add(lastMessage);
            this.chatList = chatList;
            // firstDay must be rebuilt before notifyDataSetChanged(), because getView indexes it
            // by the same positions as chatList.
            setFirstDayList();


            notifyDataSetChanged();
        }
        // Reschedules whether or not the list was empty, based on whatever messages remain.
        setRefreshTime();
    }

    /**
     * Produces exactly one flag per chatList entry; getView depends on the sizes matching. An
     * entry is true when its day, formatted with dateFormat, differs from the day of the last
     * entry that started a group. Entries on the same day as that start are false.
     */
    private  void setFirstDayList() {
        firstDay.clear();
        Date last = null;
        for (int i = 0; i < chatList.size(); i++) {
            Date now = new Date(chatList.get(i).getServerTime());
            if (last != null && dateFormat.format(last).equals(dateFormat.format(now))) {
                firstDay.add(false);
            } else {
                firstDay.add(true);
                last = now;
            }
        }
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
        return chatList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BroadcastMessageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_message, parent, false);
            holder = initHolder(convertView, parent);
        } else {
            holder = (BroadcastMessageHolder) convertView.getTag();
        }

        // A position past the end of chatList gets the view back unbound. This can happen after
        // triggerRefresh shrinks the list.
        if (position >= chatList.size()) {
            return convertView;
        }

        holder.unPlayedLeft.setVisibility(View.GONE);
        holder.shareMediaImgRight.setVisibility(View.GONE);

        BroadcastMessage message = chatList.get(position);
        setMessageToTag(holder, message);
        setFeedbackRecord(holder, message);

        boolean isMessageUpdated = true;
        // isMessageUpdated is false only when this holder already shows a message with the same id
        // and the same getMsg() text. The image, video and sticker handlers receive this flag.
        if (!(holder.message == null || holder.message.toString().isEmpty() || holder.message.getId() != message.getId() || !holder.message.getMsg().equals(message.getMsg()))) {
            isMessageUpdated = false;
        }
        holder.message = message;

        holder.checkFrame.setVisibility(this.showCheckBox ? View.VISIBLE : View.GONE);
        holder.checkSelect.setChecked(selectMessage.contains(message));

        holder.imageDetailFrameRightLayout = (RelativeLayout) convertView.findViewById(R.id.imageDetailFrameRightLayout);

        adjustItemInterval(position, message, holder);
        setDialogType(position, message, holder);

        if (this.selectType == ChatMessageAdapter.SelectType.Forward) {

            // Thirty days in milliseconds is 2,592,000,000, which is more than Integer.MAX_VALUE
            // (2,147,483,647). The trailing 1000L keeps the multiplication in long.
            long canForwardTime = SyncTimeUtil.getTime() - 30 * 24 * 60 * 60 * 1000L;
            // In forward mode, type 0 is always selectable. Types 2, 3, 6, 8 and 34 are selectable
            // only if getTrTime() falls within the last 30 days. Every other type is disabled.
            boolean isEnableCheckSelect =
                   ((message.getMsgType() == 0 ||
                   message.getMsgType() == 2 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 3 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 6 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 8 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 34 && message.getTrTime() > canForwardTime)
                    );

            holder.checkSelect.setEnabled(isEnableCheckSelect);
            // INVISIBLE rather than GONE, so a disabled row keeps the checkbox's space and stays
            // aligned with selectable rows.
            holder.checkSelect.setVisibility(isEnableCheckSelect ? View.VISIBLE : View.INVISIBLE);

        }
        else {
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }

        if (showCheckBox) {
            unregisterContextMenu(holder);
            // Listeners are reassigned on every bind because views are recycled. Each lambda
            // captures the message of the current position.
            convertView.findViewById(R.id.contentFrame).setOnClickListener(v -> {
                if (holder.checkSelect.isEnabled()) {
                    holder.checkSelect.toggle();
                    if (selectMessage.contains(message)) {
                        selectMessage.remove(message);
                    } else {
                        selectMessage.add(message);
                    }
                    // In checkbox mode, tapping the content frame toggles selection just like the
                    // checkbox does, but only while the checkbox is enabled.
                    mediaClickListener.onCheckChange( selectMessage.size() );
                }
            });
        } else {
            registerContextMenu(holder);
            convertView.findViewById(R.id.contentFrame).setOnClickListener(null);
        }


        holder.checkSelect.setOnClickListener(v -> {
            if (selectMessage.contains(message)) {
                selectMessage.remove(message);
            } else {
                selectMessage.add(message);
            }
            mediaClickListener.onCheckChange( selectMessage.size() );
        });



        Date now = new Date(message.getServerTime());


        convertView.setVisibility(View.VISIBLE);

        // firstDay.get(position) requires setFirstDayList to have been run for the current
        // chatList.
        if (firstDay.get(position)) {
            String dateTime = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());

            // The first unread message gets the unread label. On the first message of a day the
            // label is appended on a new line under the date; otherwise the label alone is shown.
            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
                String newItemTime = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                dateTime = dateTime + "\n" + newItemTime;
            } else {
                holder.dateFrame.setVisibility(View.VISIBLE);
            }
            holder.textDate.setText(dateTime);
        } else {
            if (firstUnreadChatMessage != null  && firstUnreadChatMessage.getId() == message.getId()) {
                String newItemTime = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                holder.textDate.setText(newItemTime);
            }
            else
            {
                holder.dateFrame.setVisibility(View.GONE);
            }
        }

        switch (message.getMsgType()) {
            case 100:
                handleMsgTypeGroupAnnounce(holder, message);
                break;
            case 130:
                // When isHandleMsgTypeGroupCallLeave returns true, the row is finished here.
                // Otherwise execution falls through to default.
                if (isHandleMsgTypeGroupCallLeave(holder, message)) {
                    convertView.setTag(holder);
                    return convertView;
                }
                // otherwise handled like any other type
            default:
                holder.textAnnounce.setVisibility(View.GONE);
                holder.groupCallMsgFrame.setVisibility(View.GONE);
                break;
        }

        holder.rightRemindImg.setImageResource(R.drawable.ic_chat_bubble_boardcast);

        // Messages whose owner equals this adapter's account are drawn with the *Own handlers.
        // Everyone else's messages use the other branch.
        if (message.getOwner().equals(account)) { // Message From Self
            MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            initMsgOwn(holder, message, now);

            switch (message.getMsgType()) {
                case 0:
                    handleMsgTypeMsgOwn(holder, message, contentBean);
                    break;
                case 2:
                    handleMsgTypeImageOwn(holder, message, isMessageUpdated);
                    break;
                case 7:
                    handleMsgTypeGifOwn(holder, message);
                    break;
                case 6:
                    handleMsgTypeVideoOwn(holder,message, isMessageUpdated);
                    break;
                case 8:
                    handleMsgTypeFileOwn(holder, message );
                    break;
                case 34:
                    handleMsgTypeContactInfoOwn(holder, message );
                    break;
                case 33:
                    handleMsgTypeStickerOwn(holder, message, contentBean, isMessageUpdated);
                    break;
                case 130:
                    handleMsgTypeGroupCallOwn(holder, contentBean);
                    break;
                case 1:
                    handleMsgTypeCallOwn(holder, message);
                    break;
                case 3:
                    handleMsgTypeVoiceOwn(holder, message);
                    break;
                case 402:
                    handleMsgTypeDecodeFailOwn(holder);
                    break;
            }

        } else {

            // For other senders, type 100 gets only the announce handling above. It gets no
            // content, thumbnail or time.
            if (message.getMsgType() != 100) {
                MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
                initMsgContent(holder);
                handleImageThumb(holder, message);
                switch (message.getMsgType()) {
                    case 0:
                    case 101:
                        handleMsgTypeMsg(holder, message, contentBean);
                        break;
                    case 2:
                        handleMsgTypeImage(holder, message, isMessageUpdated);
                        break;
                    case 7:
                        handleMsgTypeGif(holder, message);
                        break;
                    case 6:
                        handleMsgTypeVideo(holder,message, isMessageUpdated);
                        break;
                    case 8:
                    case 105:
                        handleMsgTypeFile(holder, message );
                        break;
                    case 34:
                        handleMsgTypeContactInfo(holder, message );
                        break;
                    case 33:
                        handleMsgTypeSticker(holder, message, contentBean, isMessageUpdated);
                        break;
                    case 130:
                        handleMsgTypeGroupCall(holder, contentBean);
                        break;
                    case 1:
                        handleMsgTypeCall(holder);
                        break;
                    case 3:
                        handleMsgTypeVoice(holder, message);
                        break;
                    case 102:
                        handleMsgTypeAnnounceImage(holder);
                        break;
                    case 103:
                        handleMsgTypeAnnounceUnknown(holder);
                        break;
                    case 104:
                        handleMsgTypeAnnounceLoading(holder);
                        break;
                    case 400:
                        handleMsgTypeDeleteMsg(holder);
                        break;
                    case 401:
                        handleMsgTypeExpiredMsg(holder);
                        break;
                    case 402:
                        handleMsgTypeDecodeFail(holder);
                        break;
                }
                handleThumbView(holder, message);
                handleIsReadToDeleteMsg(holder, message);


                adjustThumbAndUserName(position, message, holder);
                holder.textTimeLeft.setText(timeFormat.format(now));
            }
        }


        convertView.setTag(holder);
        return convertView;

    }

    private void adjustItemInterval(int position, BroadcastMessage message, BroadcastMessageHolder holder) {
        // 設定同帳號長間隔、短間隔
        holder.differentAccountInterval.setVisibility(View.VISIBLE);
        try {
            if (position < chatList.size() - 1) {
                BroadcastMessage prevMsg = chatList.get(position + 1);

                // Messages count as consecutive when they have the same owner and the same whole
                // minute of server time. For example, 125,000 ms and 179,999 ms are both minute 2.
                // Note that this compares against the entry at position + 1.
                if (message.getOwner().equals(prevMsg.getOwner()) &&
                        (message.getServerTime() / (1000 * 60)) == (prevMsg.getServerTime() / (1000 * 60))) {
                    holder.differentAccountInterval.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Failures are reported to Crashlytics and not rethrown, so a bad entry only leaves
            // the spacing visible.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void adjustThumbAndUserName(int position, BroadcastMessage message, BroadcastMessageHolder holder) {
        // 設定大頭照以及ID是否顯示
        if (position > 0) {
            try {
                BroadcastMessage prevMsg = chatList.get(position - 1);
                // Compares with the entry at position - 1, using the same same-owner, same-minute
                // rule. The avatar goes INVISIBLE so its space is kept; the name goes GONE.
                if (message.getOwner().equals(prevMsg.getOwner()) &&
                        (message.getServerTime() / (1000 * 60)) == (prevMsg.getServerTime() / (1000 * 60))) {
                    holder.imgMemberThumb.setVisibility(View.INVISIBLE);
                    holder.textUserName.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void setDialogType (int position, BroadcastMessage message, BroadcastMessageHolder holder) {
        try {
            // Reset to the default type first, so a recycled view never keeps a square type from
            // an earlier row.
            setDialogTypeToTag(holder, DIALOG_TYPE_DEFAULT);
            if (position > 0) {
                BroadcastMessage prevMsg = chatList.get(position - 1);

                if (message.getOwner().equals(prevMsg.getOwner()) &&
                        (message.getServerTime() / (1000 * 60)) == (prevMsg.getServerTime() / (1000 * 60))) {
                    setDialogTypeToTag(holder, DIALOG_TYPE_SQUARE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

}
