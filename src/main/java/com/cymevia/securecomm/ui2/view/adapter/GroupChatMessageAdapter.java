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
import com.cymevia.securecomm.ui2.view.AnonymousRoomActivity;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.airbnb.lottie.LottieAnimationView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import java.io.StringReader;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.os.Build;
import android.text.Html;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import java.io.File;
import android.graphics.Bitmap;
import android.util.TypedValue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import java.io.FileOutputStream;
import java.io.IOException;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.graphics.Point;
import android.graphics.Rect;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import java.io.FileNotFoundException;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import android.text.format.DateUtils;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cymevia.securecomm.ui.util.ServerConstant;
import android.Manifest;
import android.os.Bundle;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import android.net.Uri;
import android.widget.Toast;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupRead;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Arrays;
import java.util.Iterator;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import android.graphics.drawable.ColorDrawable;
import com.cymevia.securecomm.db.data.PostFileBean;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private final String TAG = GroupChatMessageAdapter.class.getSimpleName();
    private static final int thumbSize = 38;
    /**
     * A value of -1 means no size has been captured yet; initHolder replaces it with the first
     * real text size it sees and never changes it after. Being static, it is shared by every
     * adapter instance and outlives any single one.
     */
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
    /**
     * -1 means no saved playback position.
     */
    private int currentMediaPosition = -1;
    private MediaPlayer mediaPlayer;
    /**
     * Receives contact name clicks from the user name view. It is dereferenced without a null
     * check when a name is clicked.
     */
    private OnMediaClickListener mediaClickListener;
    private boolean isMediaPasuing = false;
    /**
     * Passed to FontSizeUtil when a holder is built.
     */
    private BaseActivity context;
    private LayoutInflater inflater;
    private List<GroupChatMessage> chatList;
    /**
     * True while a delayed refresh is posted on mHandler and not yet run.
     */
    private boolean fNeedRefresh = false;
    /**
     * -1 means no refresh has happened yet, so the first progress update always notifies.
     */
    private long lastNotifyTime = -1;
    /**
     * Thumbnail keys whose download has already been started by this adapter.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();
    /**
     * While true, tapping an avatar does not open the contact card. This keeps avatar taps from
     * acting during message selection.
     */
    private boolean showCheckBox = false;
    private ChatMessageAdapter.SelectType selectType = ChatMessageAdapter.SelectType.None;
    private ArrayList<GroupChatMessage> selectMessage = new ArrayList<>();
    /**
     * Cache of quoted messages keyed by quoted global id. A null value means the id was already
     * looked up and not found.
     */
    private HashMap<Long, GroupChatMessage> quoteMessageMap = new HashMap<>();
    /**
     * Null until refreshReceiverList is first called.
     */
    private ArrayList<String> receiverList;
    private long targetGlobalId;
    private boolean highLight = false;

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
    /**
     * Maps gif_key to {url, width, height}, stored as strings. setMediaByGiphyId reads that same
     * order.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    /**
     * Read counts keyed by message global id.
     */
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    private boolean needRefreshReadCount = false;
    private GPHApi gphApi;
    private JsonParser jsonParser;
    private HashMap<String, String> htmlMap = new HashMap<>();
    /**
     * Only the contact whose account equals this value gets the speaker animation next to their
     * name.
     */
    private String speakerAccount = "";
    private ArrayList<Long> checkedKeywordList = new ArrayList<>();
    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();

    /**
     * The trailing l makes the product long: 30 days is 2,592,000,000 ms, which is more than an
     * int can hold. This is static, so it is computed once, when the class loads.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 60 * 60 * 1000l;

    private BaseChatRoomActivity mChatRoomActivity;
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
        boolean firstTap;
        synchronized (GroupChatMessageAdapter.this) {
            firstTap = waitDouble;
            waitDouble = !waitDouble;
        }
        if (firstTap) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(DOUBLE_CLICK_TIME);
                        boolean single;
                        synchronized (GroupChatMessageAdapter.this) {
                            single = !waitDouble;
                            waitDouble = true;
                        }
                        if (single) {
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
                                    && (mChatRoomActivity instanceof GroupChatRoomActivity ? ((GroupChatRoomActivity) mChatRoomActivity).filterBySpeaker : ((AnonymousRoomActivity) mChatRoomActivity).filterBySpeaker)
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
        // The group room and the anonymous room both show group messages through this adapter.
        mChatRoomActivity = (BaseChatRoomActivity)context;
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
            Date messageDate = new Date(chatList.get(i).getServerTime());
            if(first != null && dateFormat.format(first).equals(dateFormat.format(messageDate))) {
                firstDay.add(false);
            } else {
                firstDay.add(true);
                first = messageDate;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        GroupChatMessageHolder holder;

        if (convertView == null) {
            view       = inflater.inflate(R.layout.item_message, parent, false);
            holder     = initHolder(view, parent);
        } else {
            view = convertView;
            holder = (GroupChatMessageHolder) view.getTag();
        }

        // When position is past the list, the view is returned without binding instead of throwing
        // on get.
        if(position >= chatList.size()) return view;
        if (holder.unPlayedLeft != null) holder.unPlayedLeft.setVisibility(View.GONE);
        GroupChatMessage message = chatList.get(position);
        MqttClientManager.getInstance(account).checkContactProfile(message.getOwner());

        setMessageToTag(holder, message);

        setFeedbackRecord(holder, message);

        boolean isNewMessage;

        // isNewMessage is false only when this recycled row already showed the same message id
        // with the same text. The image, video and sticker handlers receive it as a flag, so it
        // must be computed before holder.message is overwritten below.
        if (holder.message != null && !holder.message.toString().isEmpty() &&
                holder.message.getId() == message.getId() &&
                holder.message.getMsg().equals(message.getMsg())) {
            isNewMessage = false;
        } else {
            isNewMessage = true;
        }
        holder.message = message;

        holder.checkFrame.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // The checked state comes from selectMessage, not the view, because rows are recycled
        // across messages.
        holder.checkSelect.setChecked(selectMessage.contains(message));
        holder.shareMediaImgRight.setOnClickListener((v) -> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgLeft.setOnClickListener((v) -> listener.onShowShareFunctionBottomSheet(message));
        // The share buttons are reset to hidden on every bind, since a recycled row may have shown
        // them.
        holder.shareMediaImgRight.setVisibility(View.GONE);
        holder.shareMediaImgLeft.setVisibility(View.GONE);
        adjustItemInterval(position, message, holder);

        setDialogType(position, message, holder);

        if (selectType == ChatMessageAdapter.SelectType.Forward) {
            // type 0 is always forwardable; types 2, 3, 6, 8 and 34 only within the last 30 days
            long limit = SyncTimeUtil.getTime() - 2592000000L;
            boolean enable = message.getMsgType() == 0
                    || (message.getMsgType() == 2 && message.getTrTime() > limit)
                    || (message.getMsgType() == 3 && message.getTrTime() > limit)
                    || (message.getMsgType() == 6 && message.getTrTime() > limit)
                    || (message.getMsgType() == 8 && message.getTrTime() > limit)
                    || (message.getMsgType() == 34 && message.getTrTime() > limit);

            holder.checkSelect.setEnabled(enable);
            // INVISIBLE rather than GONE keeps the checkbox's space, so forwardable and
            // non-forwardable rows stay aligned.
            holder.checkSelect.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        } else {
            // The checkbox is re-enabled on every bind because a recycled row may have been
            // disabled during forward selection.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }

        if (showCheckBox) {
            // In selection mode the context menu is removed, and a tap on the content toggles
            // selection instead.
            unregisterContextMenu(holder);

            final GroupChatMessageHolder finalHolder = holder;
            view.findViewById(R.id.contentFrame).setOnClickListener((v) -> {
                // Only enabled checkboxes toggle, so messages that cannot be forwarded cannot be
                // picked by tapping the content either.
                if (finalHolder.checkSelect.isEnabled()) {
                    finalHolder.checkSelect.toggle();

                    if (selectMessage.contains(message)) {
                        selectMessage.remove(message);
                    } else {
                        selectMessage.add(message);
                    }

                    mediaClickListener.onCheckChange(selectMessage.size());
                }
            });

            holder.btnUnsend.setVisibility(View.GONE);
        } else {
            registerContextMenu(holder);
            // The content click listener is cleared because a recycled row may still carry the
            // selection listener from selection mode.
            view.findViewById(R.id.contentFrame).setOnClickListener(null);

            // The unsend button shows only on the row whose id matches unsendMsgId, and only while
            // enableDeleteForEveryone still allows it.
            if (message.getId() == unsendMsgId) {
                if (enableDeleteForEveryone(message)) {
                    holder.btnUnsend.setVisibility(View.VISIBLE);
                } else {
                    holder.btnUnsend.setVisibility(View.GONE);
                    setUnsendMsgId();
                }
            } else {
                holder.btnUnsend.setVisibility(View.GONE);
            }
        }

        // The checkbox toggles its own checked state, so this listener only mirrors the change
        // into selectMessage and reports the new count.
        holder.checkSelect.setOnClickListener((v) -> {
            if (selectMessage.contains(message))
                selectMessage.remove(message);
            else
                selectMessage.add(message);

            mediaClickListener.onCheckChange(selectMessage.size());
        });

        holder.btnUnsend.setOnClickListener((v) -> mediaClickListener.onUnsendClick(message));
        // The date comes from the server time, the same time used for the day header.
        final Date date = new Date(message.getServerTime());
        view.setVisibility(View.VISIBLE);

        // firstDay is read by the same position, so it needs at least as many entries as chatList.
        // A day's first message shows the date, with the unread marker on a second line when it is
        // also the first unread.
        if (firstDay.get(position)) {
            String txt = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());

            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId())
                txt += "\n" + context.getString(R.string.msg_unread);

            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(txt);
        } else {
            // A row that is not the first of its day still gets the date frame when it is the
            // first unread message, showing only the unread marker.
            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
                String txt = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                holder.textDate.setText(txt);
            } else {
                holder.dateFrame.setVisibility(View.GONE);
            }
        }

        handleLastMessageSpace(holder, message);
        // Types 700, 900, 901, 903 and 904 render entirely in the center and return before the
        // own/other branches. Type 100 falls through, and type 130 returns early only when the
        // leave handler reports it handled the row.
        switch (message.getMsgType()) {
            case 700: {
                handleMsgTypeNewPost(holder, message);
                // Every early return sets the tag, because a recycled convertView is read back
                // with getTag and cast to the holder.
                view.setTag(holder);
                return view;
            }
            case 900: {
                handleMsgTypeKanbanNewCard(holder, message);
                view.setTag(holder);
                return view;
            }
            case 901: {
                handleMsgTypeKanbanMoveBoard(holder, message);
                view.setTag(holder);
                return view;
            }
            case 903: {
                handleMsgTypeKanbanExpireSoon(holder, message);
                view.setTag(holder);
                return view;
            }
            case 904: {
                handleMsgTypeKanbanExpired(holder, message);
                view.setTag(holder);
                return view;
            }
            case 100: {
                handleMsgTypeGroupAnnounce(holder, message);
                break;
            }
            case 130: {
                if (isHandleMsgTypeGroupCallLeave(holder, message)) {
                    view.setTag(holder);
                    return view;
                }
                break;
            }
            default: {
                holder.textAnnounce.setVisibility(View.GONE);
                holder.groupCallMsgFrame.setVisibility(View.GONE);
            }
        }

        // Own and received messages handle different type sets. Types 101, 105, 102–104, 400 and
        // 401 are handled only for other members. Any type without a case gets no type-specific
        // rendering.
        if (message.getOwner().equals(account)) {
            MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            initMsgOwn(holder, message, date);
            switch (message.getMsgType()) {
                case 0: {
                    handleMsgTypeMsgOwn(holder, message, messageContent);
                    break;
                }
                case 1: {
                    handleMsgTypeCallOwn(holder, message);
                    break;
                }
                case 2: {
                    handleMsgTypeImageOwn(holder, message, isNewMessage);
                    break;
                }
                case 6: {
                    handleMsgTypeVideoOwn(holder, message, isNewMessage);
                    break;
                }
                case 3: {
                    handleMsgTypeVoiceOwn(holder, message);
                    break;
                }
                case 7: {
                    handleMsgTypeGifOwn(holder, message);
                    break;
                }
                case 33: {
                    handleMsgTypeStickerOwn(holder, message, messageContent, isNewMessage);
                    break;
                }
                case 8: {
                    handleMsgTypeFileOwn(holder, message);
                    break;
                }
                case 34: {
                    handleMsgTypeContactInfoOwn(holder, message);
                    break;
                }
                case 701: {
                    handleMsgTypeSharePostOwn(holder, message, messageContent);
                    break;
                }
                case 702: {
                    handleMsgTypeNewComment(holder, message, messageContent, true);
                    break;
                }
                case 902: {
                    handleMsgTypeKanbanNewComment(holder, message, messageContent, true);
                    break;
                }
                case 906: {
                    handleMsgTypeShareKanbanCard(holder, message, messageContent, true);
                    break;
                }
                case 130: {
                    handleMsgTypeGroupCallOwn(holder, messageContent);
                    break;
                }
                case 402: {
                    handleMsgTypeDecodeFailOwn(holder);
                    break;
                }
            }

            handleNoteTypeOwn(holder, message);
        } else {
            // A type 100 message from another member gets only the announcement drawn above, with
            // no bubble, thumbnail or time.
            if (message.getMsgType() != 100) {
                MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
                initMsgContent(holder);
                handleImageThumb(holder, message);
                switch (message.getMsgType()) {
                    case 0:
                    case 101: {
                        handleMsgTypeMsg(holder, message, messageContent);
                        break;
                    }
                    case 1: {
                        handleMsgTypeCall(holder);
                        break;
                    }
                    case 2: {
                        handleMsgTypeImage(holder, message, isNewMessage);
                        break;
                    }
                    case 6: {
                        handleMsgTypeVideo(holder, message, isNewMessage);
                        break;
                    }
                    case 3: {
                        handleMsgTypeVoice(holder, message);
                        break;
                    }
                    case 7: {
                        handleMsgTypeGif(holder, message);
                        break;
                    }
                    case 33: {
                        handleMsgTypeSticker(holder, message, messageContent, isNewMessage);
                        break;
                    }
                    case 8:
                    case 105: {
                        handleMsgTypeFile(holder, message);
                        break;
                    }
                    case 34: {
                        handleMsgTypeContactInfo(holder, message);
                        break;
                    }
                    case 102: {
                        handleMsgTypeAnnounceImage(holder);
                        break;
                    }
                    case 103: {
                        handleMsgTypeAnnounceUnknown(holder);
                        break;
                    }
                    case 104: {
                        handleMsgTypeAnnounceLoading(holder);
                        break;
                    }
                    case 400: {
                        handleMsgTypeDeleteMsg(holder);
                        break;
                    }
                    case 401: {
                        handleMsgTypeExpiredMsg(holder);
                        break;
                    }
                    case 402: {
                        handleMsgTypeDecodeFail(holder);
                        break;
                    }
                    case 701: {
                        handleMsgTypeSharePost(holder, message, messageContent);
                        break;
                    }
                    case 702: {
                        handleMsgTypeNewComment(holder, message, messageContent, false);
                        break;
                    }
                    case 902: {
                        handleMsgTypeKanbanNewComment(holder, message, messageContent, false);
                        break;
                    }
                    case 906: {
                        handleMsgTypeShareKanbanCard(holder, message, messageContent, false);
                        break;
                    }
                    case 130: {
                        handleMsgTypeGroupCall(holder, messageContent);
                        break;
                    }
                }

                handleNoteType(holder, message);
                handleThumbView(holder, message);
                handleIsReadToDeleteMsg(holder, message);
                adjustThumbAndUserName(position, message, holder);
                holder.textTimeLeft.setText(timeFormat.format(date));
            }
        }

        view.setTag(holder);
        return view;
    }

    /**
     * This is the shared layout for Kanban and post notices. It hides every bubble, note and
     * center content and shows only the center frame, so the callers fill in textPostUserName.
     */
    private void handleMsgTypeKanbanUI(GroupChatMessageHolder holder) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.GONE);

        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);

        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.textNoteMessage.setVisibility(View.GONE);

        holder.centerContent.setVisibility(View.GONE);
    }

    private void handleMsgTypeKanbanNewCard(GroupChatMessageHolder holder, GroupChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        handleKanbanThumbView(holder, message);

        holder.imgPostMemberThumb.setClipToOutline(true);
        // The sender is shown with the self label when the owner is this account, otherwise with
        // the contact's display name.
        String displayName = message.getOwner().equals(account) ? context.getString(R.string.msg_last_message_sender_self) : getOrCreateContact(message.getOwner()).getNameForDisplay();
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = displayName + " " + context.getString(R.string.kanban_log_2, messageContent.getCardTitle(), messageContent.getBoardTitle());
        holder.textPostUserName.setText(txt);

        int colorAttr = Tools.getAttrColor(context, R.attr.color_text_title);
        holder.textPostUserName.setTextColor(colorAttr);
        // The compound drawables are cleared because a recycled row may still carry the due-day
        // icon set for expired cards.
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanMoveBoard(GroupChatMessageHolder holder, GroupChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        handleKanbanThumbView(holder, message);

        holder.imgPostMemberThumb.setClipToOutline(true);
        String displayName = message.getOwner().equals(account) ? context.getString(R.string.msg_last_message_sender_self) : getOrCreateContact(message.getOwner()).getNameForDisplay();
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = displayName + " " + context.getString(R.string.kanban_log_12, messageContent.getCardTitle(), messageContent.getBoardTitle(), messageContent.getNewBoardTitle());
        holder.textPostUserName.setText(txt);

        int colorAttr = Tools.getAttrColor(context, R.attr.color_text_title);
        holder.textPostUserName.setTextColor(colorAttr);
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanExpireSoon(GroupChatMessageHolder holder, GroupChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        // Due-date notices have no actor, so the member thumbnail is hidden.
        holder.imgPostMemberThumb.setVisibility(View.GONE);

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = context.getString(R.string.kanban_card_expire_soon, messageContent.getCardTitle());
        holder.textPostUserName.setText(txt);

        int colorRed = ContextCompat.getColor(context, R.color.colorButtonRed);
        holder.textPostUserName.setTextColor(colorRed);
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanExpired(GroupChatMessageHolder holder, GroupChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        holder.imgPostMemberThumb.setVisibility(View.GONE);

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = context.getString(R.string.kanban_card_expired, messageContent.getCardTitle());
        holder.textPostUserName.setText(txt);

        int colorRed = ContextCompat.getColor(context, R.color.colorButtonRed);
        holder.textPostUserName.setTextColor(colorRed);
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_dueday_red, 0, 0, 0);
        // setCompoundDrawablePadding takes pixels, so this gap does not scale with screen density.
        holder.textPostUserName.setCompoundDrawablePadding(6);
    }

    /**
     * Renders a Kanban comment inside an own (right) or received (left) bubble. It then sets the
     * status icon or read count, and only after that fills the comment content.
     */
    private void handleMsgTypeKanbanNewComment(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean messageContent, boolean isOwn) {
        LinearLayout contentFrame = isOwn ? holder.textMessageFrameRight : holder.textMessageFrameLeft;
        (isOwn ? holder.textDelMessageRight : holder.textDelMessageLeft).setVisibility(View.GONE);

        showContentFrameByType(holder, contentFrame);
        if(isOwn) {
            enableDialogRightFrame(holder, contentFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        } else {
            enableDialogLeftFrame(holder, contentFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        }

        if (message.getFromDevice() == 3) { //scheduled message
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0: {
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 900000 ms is 15 × 60 × 1000, so a message still at status 0 fifteen minutes
                    // after its trTime is shown as failed instead of sending.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else { //wait 10 seconds, then refresh again
                        // fNeedRefresh allows only one delayed refresh to be pending, however many
                        // status-0 rows bind meanwhile. The flag is cleared before
                        // notifyDataSetChanged, so the rebind can schedule the next one if rows
                        // are still sending.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                    // Statuses 1 to 3 all show the read state. The icon and count depend on how
                    // many members have read the message.
                    int read = getMessageReadCount(message);

                    if (read == 0) {
                        holder.imgProgress.setVisibility(View.GONE);

                        // For read-to-delete messages the fire icon and countdown text show even
                        // before anyone has read, using the normal icon instead of the nav one.
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);

                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped: 120 readers shows " 99+" and 5 shows "
                            // 5". The leading space separates the number from the read icon.
                            holder.textRead.setText((read > 99) ? " 99+" : " " + read);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        handleKanbanNewComment(holder, messageContent, isOwn);
    }

    /**
     * Values passed to setDialogTypeToTag.
     */
    private static final int DIALOG_TYPE_SINGLE = 0;

    private static final int DIALOG_TYPE_INTERVAL = 1;

    private void handleKanbanNewComment(GroupChatMessageHolder holder, MsgContentBean chatContentBean, boolean right) {
        ViewGroup framePostComment = right ?
                holder.framePostCommentRight : holder.framePostCommentLeft;
        TextView textPostCommentTitle = right ?
                holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
        TextView textPostComment = right ?
                holder.textPostCommentRight : holder.textPostCommentLeft;
        TextView textMessage = right ?
                holder.textMessageRight : holder.textMessageLeft;

        RelativeLayout quoteFrame = right ? holder.frameQuoteRight :
                holder.frameQuoteLeft;
        LinearLayout layoutQuote = right ? holder.layoutQuoteRight :
                holder.layoutQuoteLeft;

        // Type 902 shows the comment frame and hides the text and quote views. Other types only
        // hide the comment frame.
        if (chatContentBean.getMsgType() == 902) {
            framePostComment.setVisibility(View.VISIBLE);
            textMessage.setVisibility(View.GONE);

            layoutQuote.setVisibility(View.GONE);
            quoteFrame.setVisibility(View.GONE);

            // Highlight card name
            String log = context.getString(com.cymevia.securecomm.R.string.kanban_log_19, chatContentBean.getCardTitle());
            CharSequence ssb = Tools.getHighlightStr(
                    log,
                    chatContentBean.getCardTitle(),
                    Tools.getAttrColor(context, com.cymevia.securecomm.R.attr.color_text_title));

            textPostCommentTitle.setText(ssb);
            textPostComment.setText(chatContentBean.getKanbanCommentMsg());
        } else {
            framePostComment.setVisibility(View.GONE);
        }
    }

    private synchronized void setUnsendMsgId() {
        long id = -1;
        // Scans from the newest end and stops at the first match, so the id is the last eligible
        // message, or -1 if none or the list is empty. The extra size check ends the loop if the
        // list shrinks mid-scan.
        for (int index = chatList.size()-1; index >= 0 && chatList.size() > index; index--) {
            if (enableDeleteForEveryone(chatList.get(index))) {
                id = chatList.get(index).getId();
                break;
            }
        }
        unsendMsgId = id;
    }

    private void adjustItemInterval(int position, GroupChatMessage message, GroupChatMessageHolder holder) {
        // The gap defaults to visible, so a recycled holder starts fresh and a thrown exception,
        // such as a null owner, leaves it shown.
        holder.differentAccountInterval.setVisibility(View.VISIBLE);

        try {
            // 如果相同成員連續發話，空隙較小
            if (position < chatList.size() - 1) {
                GroupChatMessage previousMessage = chatList.get(position + 1);
                // Minutes are compared by integer division: times 120000 and 179999 both give 2
                // and count as the same minute, while 179999 and 180000 do not.
                if (message.getOwner().equals(previousMessage.getOwner())
                        && (message.getServerTime() / 60000 == previousMessage.getServerTime() / 60000)) {
                    holder.differentAccountInterval.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * 在群組聊天訊息上，如果相同成員連續發言，頭貼不要顯示
     */
    private void adjustThumbAndUserName(int position, GroupChatMessage msg, GroupChatMessageHolder holder) {

        // 尋訪前一筆
        if (position > 0) {
            try {
                GroupChatMessage previousMessage = chatList.get(position-1);
                // A previous message of type 700 always keeps the thumbnail and name shown. This
                // method only hides views and never makes them visible again.
                if (msg.getOwner().equals(previousMessage.getOwner())
                        && previousMessage.getMsgType() != 700
                        && (msg.getServerTime() / 60000 == previousMessage.getServerTime() / 60000)) {
                    holder.imgMemberThumb.setVisibility(View.INVISIBLE);
                    holder.textUserName.setVisibility(View.GONE);
                    holder.speakerAnimation.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void setDialogType(int position, GroupChatMessage msg, GroupChatMessageHolder holder) {

        try {
            // Reset first so a recycled holder never keeps INTERVAL; if the comparison throws, the
            // tag stays SINGLE.
            setDialogTypeToTag(holder, DIALOG_TYPE_SINGLE);

            // 前一筆訊息是否同人且同分鐘
            if (position > 0) {
                GroupChatMessage previousMsg = chatList.get(position-1);
                String owner = msg.getOwner();
                if (owner.equals(previousMsg.getOwner())
                        && msg.getServerTime() / 60000L == previousMsg.getServerTime() / 60000L) {
                    setDialogTypeToTag(holder, DIALOG_TYPE_INTERVAL);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Looks up the views of a group chat message row into a new holder, applies the
     * preferred font size and wires up the click handling.
     */
    private GroupChatMessageHolder initHolder(View view, ViewGroup parent) {
        GroupChatMessageHolder holder = new GroupChatMessageHolder();
        holder.rightContent = view.findViewById(R.id.rightContent);
        holder.leftContent = view.findViewById(R.id.leftContent);
        holder.textAnnounce = view.findViewById(R.id.textAnnounce);
        holder.groupCallMsgFrame = view.findViewById(R.id.groupCallMsgFrame);
        holder.groupCallStartLeft = view.findViewById(R.id.groupCallStartLeft);
        holder.groupCallStartRight = view.findViewById(R.id.groupCallStartRight);
        holder.joinConferenceTxtLeft = view.findViewById(R.id.joinConfereceTxtLeft);
        holder.joinConferenceTxtRight = view.findViewById(R.id.joinConfereceTxtRight);
        holder.textGroupCallMsg = view.findViewById(R.id.textGroupCallMsg);
        holder.imageFrameLeft = view.findViewById(R.id.imageFrameLeft);
        holder.imageFrameRight = view.findViewById(R.id.imageFrameRight);
        holder.gifFrameLeft = view.findViewById(R.id.gifFrameLeft);
        holder.gifFrameRight = view.findViewById(R.id.gifFrameRight);
        holder.stickerFrameRight = view.findViewById(R.id.stickerFrameRight);
        holder.stickerFrameLeft = view.findViewById(R.id.stickerFrameLeft);
        holder.dateFrame = view.findViewById(R.id.dateFrame);
        holder.textDate = view.findViewById(R.id.textDate);
        holder.leftMessage = view.findViewById(R.id.leftMessage);
        holder.rightMessage = view.findViewById(R.id.rightMessage);
        holder.centerMessage = view.findViewById(R.id.centerMessage);
        holder.textUserName = view.findViewById(R.id.textUserName);
        // This is the only lookup here that is guarded, so the row may lack textUserName.
        // findViewById returns null for an id that is not in the inflated layout.
        if(holder.textUserName != null) {
            // The name is read when the user clicks, not when the holder is built, so a rebound
            // row reports its current name. mediaClickListener is also read from the field at
            // click time. It must be set by then, or the click throws a NullPointerException.
            holder.textUserName.setOnClickListener(v -> mediaClickListener.onContactNameClick(holder.textUserName.getText().toString()));
        }
        holder.speakerAnimation = view.findViewById(R.id.speakerAnimation);



        holder.textMessageFrameLeft = view.findViewById(R.id.textMessageFrameLeft);
        holder.frameQuoteLeft = view.findViewById(R.id.frameQuoteLeft);
        // Marks this frame with the tag R.id.tag_is_quote_msg_frame, holding an autoboxed Integer
        // 1. The same tag is set on the right quote frame and both sticker quote frames. Unlike
        // textUserName, the frame is dereferenced without a null check, so the row layout must
        // include frameQuoteLeft.
        holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);

        holder.textQuoteTitleLeft = view.findViewById(R.id.textQuoteTitleLeft);
        holder.textQuoteContentLeft = view.findViewById(R.id.textQuoteContentLeft);
        holder.textQuoteUnavailableLeft = view.findViewById(R.id.textQuoteUnavailableLeft);
        holder.imageQuoteLeft = view.findViewById(R.id.imageQuoteLeft);
        holder.layoutQuoteLeft = view.findViewById(R.id.layoutQuoteLeft);
        holder.imageHighlightLeftMask = view.findViewById(R.id.imageHighlightLeftMask);

        holder.textMessageLeft = view.findViewById(R.id.textMessageLeft);
        holder.textHtmlMessageLeft = view.findViewById(R.id.textHtmlMessageLeft);
        holder.textDelMessageLeft = view.findViewById(R.id.textDelMessageLeft);
        holder.textTimeLeft = view.findViewById(R.id.textTimeLeft);

        holder.textMessageFrameRight = view.findViewById(R.id.textMessageFrameRight);
        holder.frameQuoteRight = view.findViewById(R.id.frameQuoteRight);
        // Same quote-frame tag as the left side; the layout must include frameQuoteRight.
        holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textQuoteTitleRight = view.findViewById(R.id.textQuoteTitleRight);
        holder.textQuoteContentRight = view.findViewById(R.id.textQuoteContentRight);
        holder.textQuoteUnavailableRight = view.findViewById(R.id.textQuoteUnavailableRight);
        holder.imageQuoteRight = view.findViewById(R.id.imageQuoteRight);
        holder.layoutQuoteRight = view.findViewById(R.id.layoutQuoteRight);
        holder.imageHighlightRightMask = view.findViewById(R.id.imageHighlightRightMask);

        holder.textMessageRight = view.findViewById(R.id.textMessageRight);
        holder.textHtmlMessageRight = view.findViewById(R.id.textHtmlMessageRight);
        holder.textDelMessageRight = view.findViewById(R.id.textDelMessageRight);
        holder.textTimeRight = view.findViewById(R.id.textTimeRight);
        holder.textRead = view.findViewById(R.id.textReaded);
        holder.textCountDownTimeLeft = view.findViewById(R.id.textCountDownTimeLeft);

        holder.audioMessageLeft = view.findViewById(R.id.audioMessageLeft);
        holder.textDurationLeft = view.findViewById(R.id.textDurationLeft);
        holder.audioProgressLeft = view.findViewById(R.id.audioProgressLeft);
        holder.audioMessageRight = view.findViewById(R.id.audioMessageRight);
        holder.textDurationRight = view.findViewById(R.id.textDurationRight);
        holder.audioProgressRight = view.findViewById(R.id.audioProgressRight);
        holder.imgLeftAudioStatus = view.findViewById(R.id.leftAudioStatus);
        holder.imgRightAudioStatus = view.findViewById(R.id.rightAudioStatus);

        holder.imgProgress = view.findViewById(R.id.imgProgress);
        holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);

        holder.imgLeft = view.findViewById(R.id.imageLeft);
        holder.imgRight = view.findViewById(R.id.imageRight);

        holder.imageMsgLeft = view.findViewById(R.id.imageMsgLeft);
        holder.imageMsgRight = view.findViewById(R.id.imageMsgRight);
        holder.gifLeft = view.findViewById(R.id.gifLeft);
        holder.gifRight = view.findViewById(R.id.gifRight);
        holder.stickerRight = view.findViewById(R.id.stickerRight);
        holder.stickerLeft = view.findViewById(R.id.stickerLeft);

        holder.imgLeftMask = view.findViewById(R.id.imageLeftMask);
        holder.imgRightMask = view.findViewById(R.id.imageRightMask);

        holder.expiredLeftContainer = view.findViewById(R.id.expired_left_container);
        holder.imageExpiredLeft = view.findViewById(R.id.image_expired_left);
        holder.textExpiredLeft = view.findViewById(R.id.text_expired_left);

        holder.expiredRightContainer = view.findViewById(R.id.expired_right_container);
        holder.imageExpiredRight = view.findViewById(R.id.image_expired_right);
        holder.textExpiredRight = view.findViewById(R.id.text_expired_right);

        holder.textVideoDurationLeft = view.findViewById(R.id.text_video_duration_left);
        holder.textVideoDurationRight = view.findViewById(R.id.text_video_duration_right);
        holder.textVideoSizeLeft = view.findViewById(R.id.text_video_size_left);
        holder.textVideoSizeRight = view.findViewById(R.id.text_video_size_right);
        holder.unPlayedLeft = view.findViewById(R.id.unPlayedLeft);
        holder.videoFrameLeft = view.findViewById(R.id.videoFrameLeft);
        holder.videoFrameRight = view.findViewById(R.id.videoFrameRight);
        holder.videoExpiredLeft = view.findViewById(R.id.image_video_expired_left);
        holder.videoExpiredRight = view.findViewById(R.id.image_video_expired_right);

        holder.videoLeft = view.findViewById(R.id.videoLeft);
        holder.videoRight = view.findViewById(R.id.videoRight);
        holder.videoLeftMask = view.findViewById(R.id.videoLeftMask);
        holder.videoRightMask = view.findViewById(R.id.videoRightMask);

        holder.videoStatusLeft = view.findViewById(R.id.image_video_status_left);
        holder.videoStatusRight = view.findViewById(R.id.image_video_status_right);

        holder.textVideoDurationLeft = view.findViewById(R.id.text_video_duration_left);
        holder.textVideoDurationRight = view.findViewById(R.id.text_video_duration_right);
        holder.textVideoSizeLeft = view.findViewById(R.id.text_video_size_left);
        holder.textVideoSizeRight = view.findViewById(R.id.text_video_size_right);
        holder.expiredVideoLeftContainer = view.findViewById(R.id.video_expired_left_container);
        holder.expiredVideoRightContainer = view.findViewById(R.id.video_expired_right_container);

        holder.videoProgressLeft = view.findViewById(R.id.video_progress_left);
        holder.videoProgressRight = view.findViewById(R.id.video_progress_right);

        holder.fileFrameRight = view.findViewById(R.id.fileFrameRight);
        holder.fileFrameLeft = view.findViewById(R.id.fileFrameLeft);
        holder.fileDownloadingFrameRight = view.findViewById(R.id.fileDownloadingFrameRight);
        holder.fileDownloadingFrameLeft = view.findViewById(R.id.fileDownloadingFrameLeft);
        holder.fileMaskRight = view.findViewById(R.id.fileMaskRight);
        holder.fileMaskLeft = view.findViewById(R.id.fileMaskLeft);
        holder.textFileNameLeft = view.findViewById(R.id.fileNameLeft);
        holder.textFileSizeLeft = view.findViewById(R.id.fileSizeLeft);
        holder.textFileProgressLeft = view.findViewById(R.id.textFileProgressLeft);

        holder.textFileNameRight = view.findViewById(R.id.fileNameRight);
        holder.textFileSizeRight = view.findViewById(R.id.fileSizeRight);
        holder.textFileProgressRight = view.findViewById(R.id.textFileProgressRight);
        holder.fileProgressRight = view.findViewById(R.id.file_progress_right);
        holder.fileProgressLeft = view.findViewById(R.id.file_progress_left);

        holder.checkSelect = view.findViewById(R.id.checkSelect);
        holder.checkFrame = view.findViewById(R.id.checkboxFrame);

        holder.audioForwardFrameLeft = view.findViewById(R.id.audioForwardFrameLeft);
        holder.audioForwardLeft = view.findViewById(R.id.audioForwardLeft);
        holder.audioForwardFromLeft = view.findViewById(R.id.audioForwardFromLeft);
        holder.audioForwardFrameRight = view.findViewById(R.id.audioForwardFrameRight);
        holder.audioForwardRight = view.findViewById(R.id.audioForwardRight);
        holder.audioForwardFromRight = view.findViewById(R.id.audioForwardFromRight);

        holder.textForwardFrameLeft = view.findViewById(R.id.textForwardFrameLeft);
        holder.textForwardLeft = view.findViewById(R.id.textForwardLeft);
        holder.textForwardFromLeft = view.findViewById(R.id.textForwardFromLeft);
        holder.textForwardFrameRight = view.findViewById(R.id.textForwardFrameRight);
        holder.textForwardRight = view.findViewById(R.id.textForwardRight);
        holder.textForwardFromRight = view.findViewById(R.id.textForwardFromRight);

        holder.imageForwardFrameLeft = view.findViewById(R.id.imageForwardFrameLeft);
        holder.imageForwardLeft = view.findViewById(R.id.imageForwardLeft);
        holder.imageForwardFromLeft = view.findViewById(R.id.imageForwardFromLeft);
        holder.imageForwardFrameRight = view.findViewById(R.id.imageForwardFrameRight);
        holder.imageForwardRight = view.findViewById(R.id.imageForwardRight);
        holder.imageForwardFromRight = view.findViewById(R.id.imageForwardFromRight);

        holder.videoForwardFrameLeft = view.findViewById(R.id.videoForwardFrameLeft);
        holder.videoForwardLeft = view.findViewById(R.id.videoForwardLeft);
        holder.videoForwardFromLeft = view.findViewById(R.id.videoForwardFromLeft);
        holder.videoForwardFrameRight = view.findViewById(R.id.videoForwardFrameRight);
        holder.videoForwardRight = view.findViewById(R.id.videoForwardRight);
        holder.videoForwardFromRight = view.findViewById(R.id.videoForwardFromRight);

        holder.fileForwardFrameLeft = view.findViewById(R.id.fileForwardFrameLeft);
        holder.fileForwardLeft = view.findViewById(R.id.fileForwardLeft);
        holder.fileForwardFromLeft = view.findViewById(R.id.fileForwardFromLeft);
        holder.fileForwardFrameRight = view.findViewById(R.id.fileForwardFrameRight);
        holder.fileForwardRight = view.findViewById(R.id.fileForwardRight);
        holder.fileForwardFromRight = view.findViewById(R.id.fileForwardFromRight);

        holder.leftRecordFrame = view.findViewById(R.id.leftRecordFrame);
        holder.leftDisagreeCountText = view.findViewById(R.id.leftDisagreeCountText);
        holder.leftAgreeCountText = view.findViewById(R.id.leftAgreeCountText);
        holder.leftHeartCountText = view.findViewById(R.id.leftHeartCountText);
        holder.leftAgreeImg = view.findViewById(R.id.leftAgreeImg);
        holder.leftDisagreeImg = view.findViewById(R.id.leftDisagreeImg);
        holder.leftHeartImg = view.findViewById(R.id.leftHeartImg);

        holder.rightRecordFrame = view.findViewById(R.id.rightRecordFrame);
        holder.rightAgreeCountText = view.findViewById(R.id.rightAgreeCountText);
        holder.rightDisagreeCountText = view.findViewById(R.id.rightDisagreeCountText);
        holder.rightHeartCountText = view.findViewById(R.id.rightHeartCountText);
        holder.rightAgreeImg = view.findViewById(R.id.rightAgreeImg);
        holder.rightDisagreeImg = view.findViewById(R.id.rightDisagreeImg);
        holder.rightHeartImg = view.findViewById(R.id.rightHeartImg);

        holder.leftRemindImg = view.findViewById(R.id.leftRemindImg);
        holder.rightRemindImg = view.findViewById(R.id.rightRemindImg);
        holder.replyFrame = view.findViewById(R.id.botReplyFrame);

        // No cast is written here; the target type comes from the holder field through the generic
        // findViewById.
        holder.differentAccountInterval = view.findViewById(R.id.differentAccountInterval);

        // url preview
        holder.urlPreviewFrameLayoutRight = view.findViewById(R.id.urlPreviewFrameLayoutRight);
        // Both URL preview frames start hidden when the holder is built. Nothing in this method
        // makes them visible again. As with the quote frames, both ids must exist in the layout,
        // or setVisibility throws.
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft = view.findViewById(R.id.urlPreviewFrameLayoutLeft);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        holder.urlPreviewTitleTxt = view.findViewById(R.id.urlPreviewTitleTxt);
        holder.urlPreviewDesTxt = view.findViewById(R.id.urlPreviewDesTxt);
        holder.urlPreviewImage = view.findViewById(R.id.urlPreviewImage);
        holder.fileImageRight = view.findViewById(R.id.fileImageRight);
        holder.fileImageLeft = view.findViewById(R.id.fileImageLeft);
        holder.shareMediaImgRight = view.findViewById(R.id.shareMediaImgRight);
        holder.shareMediaImgLeft = view.findViewById(R.id.shareMediaImgLeft);

        holder.centerContent = view.findViewById(R.id.centerContent);

        holder.textNoteMessage = view.findViewById(R.id.textNoteMessage);
        holder.imageNoteFileIcon = view.findViewById(R.id.imageNoteFileIcon);
        holder.textNoteFileName = view.findViewById(R.id.textNoteFileName);
        holder.frameFileCount = view.findViewById(R.id.frameFileCount);
        holder.textNoteFileCount = view.findViewById(R.id.textNoteFileCount);

        holder.imgPostMemberThumb = view.findViewById(R.id.imgPostMemberThumb);
        holder.textPostUserName = view.findViewById(R.id.textPostUserName);
        holder.framePostCommentLeft = view.findViewById(R.id.framePostCommentLeft);
        holder.framePostCommentRight = view.findViewById(R.id.framePostCommentRight);
        holder.textPostCommentTitleLeft = view.findViewById(R.id.textPostCommentTitleLeft);
        holder.textPostCommentLeft = view.findViewById(R.id.textPostCommentLeft);
        holder.textPostCommentTitleRight = view.findViewById(R.id.textPostCommentTitleRight);
        holder.textPostCommentRight = view.findViewById(R.id.textPostCommentRight);

        holder.sharePostFrameRight = view.findViewById(R.id.sharePostFrameRight);
        holder.sharePostForwardFrameRight = view.findViewById(R.id.sharePostForwardFrameRight);
        holder.sharePostForwardFromRight = view.findViewById(R.id.sharePostForwardFromRight);
        holder.sharePostDetailFrameRightLayout = view.findViewById(R.id.sharePostDetailFrameRightLayout);
        holder.sharePostImgRight = view.findViewById(R.id.sharePostImgRight);
        holder.sharePostThumbImgRight = view.findViewById(R.id.sharePostThumbImgRight);
        holder.sharePostLikeFrameRight = view.findViewById(R.id.sharePostLikeFrameRight);
        holder.sharePostLikeImgRight = view.findViewById(R.id.sharePostLikeImgRight);
        holder.sharePostLikeCountTxtRight = view.findViewById(R.id.sharePostLikeCountTxtRight);
        holder.sharePostContentTxtRight = view.findViewById(R.id.sharePostContentTxtRight);
        holder.sharePostProgressBarRight = view.findViewById(R.id.sharePostProgressBarRight);
        holder.sharePostDocumentImgRight = view.findViewById(R.id.sharePostDocumentImgRight);
        holder.sharePostImgMaskRight = view.findViewById(R.id.sharePostImgMaskRight);
        holder.sharePostFrameLeft = view.findViewById(R.id.sharePostFrameLeft);
        holder.sharePostForwardFrameLeft = view.findViewById(R.id.sharePostForwardFrameLeft);
        holder.sharePostForwardFromLeft = view.findViewById(R.id.sharePostForwardFromLeft);
        holder.sharePostDetailFrameLeftLayout = view.findViewById(R.id.sharePostDetailFrameLeftLayout);
        holder.sharePostImgLeft = view.findViewById(R.id.sharePostImgLeft);
        holder.sharePostThumbImgLeft = view.findViewById(R.id.sharePostThumbImgLeft);
        holder.sharePostLikeFrameLeft = view.findViewById(R.id.sharePostLikeFrameLeft);
        holder.sharePostLikeImgLeft = view.findViewById(R.id.sharePostLikeImgLeft);
        holder.sharePostLikeCountTxtLeft = view.findViewById(R.id.sharePostLikeCountTxtLeft);
        holder.sharePostContentTxtLeft = view.findViewById(R.id.sharePostContentTxtLeft);
        holder.sharePostProgressBarLeft = view.findViewById(R.id.sharePostProgressBarLeft);
        holder.sharePostDocumentImgLeft = view.findViewById(R.id.sharePostDocumentImgLeft);
        holder.sharePostImgMaskLeft = view.findViewById(R.id.sharePostImgMaskLeft);

        holder.shareKanbanCardFrameRight = view.findViewById(R.id.shareKanbanCardFrameRight);
        holder.shareKanbanCardFrameLeft = view.findViewById(R.id.shareKanbanCardFrameLeft);
        holder.shareKanbanCardForwardFromRight = view.findViewById(R.id.shareKanbanCardForwardFromRight);
        holder.shareKanbanCardForwardFromLeft = view.findViewById(R.id.shareKanbanCardForwardFromLeft);
        holder.shareKanbanCardTitleTxtRight = view.findViewById(R.id.shareKanbanCardTitleTxtRight);
        holder.shareKanbanCardTitleTxtLeft = view.findViewById(R.id.shareKanbanCardTitleTxtLeft);
        holder.shareKanbanCardTimeTxtRight = view.findViewById(R.id.shareKanbanCardTimeTxtRight);
        holder.shareKanbanCardTimeTxtLeft = view.findViewById(R.id.shareKanbanCardTimeTxtLeft);
        holder.shareKanbanCardExecutorRight = view.findViewById(R.id.shareKanbanCardExecutorRight);
        holder.shareKanbanCardExecutorLeft = view.findViewById(R.id.shareKanbanCardExecutorLeft);

        holder.imageDetailFrameRightLayout = view.findViewById(R.id.imageDetailFrameRightLayout);
        holder.imageDetailFrameLeftLayout = view.findViewById(R.id.imageDetailFrameLeftLayout);

        holder.btnUnsend = view.findViewById(R.id.btnUnsend);
        holder.lastMessageSpace = view.findViewById(R.id.lastMessageSpace);

        holder.urlPreviewLayoutRight = view.findViewById(R.id.urlPreviewLayoutRight);
        holder.urlPreviewTitleTxtRight = view.findViewById(R.id.urlPreviewTitleTxtRight);
        holder.urlPreviewDesTxtRight = view.findViewById(R.id.urlPreviewDesTxtRight);
        holder.urlPreviewImageRight = view.findViewById(R.id.urlPreviewImageRight);

        holder.urlPreviewLayoutLeft = view.findViewById(R.id.urlPreviewLayoutLeft);
        holder.urlPreviewTitleTxtLeft = view.findViewById(R.id.urlPreviewTitleTxtLeft);
        holder.urlPreviewDesTxtLeft = view.findViewById(R.id.urlPreviewDesTxtLeft);
        holder.urlPreviewImageLeft = view.findViewById(R.id.urlPreviewImageLeft);

        // Map
        holder.mapViewRight = view.findViewById(R.id.mapViewRight);
        holder.mapViewLeft = view.findViewById(R.id.mapViewLeft);

        holder.mapImageViewRight = view.findViewById(R.id.mapImageViewRight);
        holder.mapImageViewLeft = view.findViewById(R.id.mapImageViewLeft);
        holder.mapViewLayoutRight = view.findViewById(R.id.mapViewLayoutRight);
        holder.mapViewLayoutLeft = view.findViewById(R.id.mapViewLayoutLeft);


        holder.frameStickerQuoteRight = view.findViewById(R.id.frameStickerQuoteRight);
        // Sticker quote frames carry the same tag as the text quote frames, so anything reading
        // R.id.tag_is_quote_msg_frame treats them alike. The layout must include
        // frameStickerQuoteRight.
        holder.frameStickerQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textStickerQuoteTitleRight = view.findViewById(R.id.textStickerQuoteTitleRight);
        holder.textStickerQuoteContentRight = view.findViewById(R.id.textStickerQuoteContentRight);
        holder.textStickerQuoteUnavailableRight = view.findViewById(R.id.textStickerQuoteUnavailableRight);
        holder.imageStickerQuoteRight = view.findViewById(R.id.imageStickerQuoteRight);
        holder.layoutStickerQuoteRight = view.findViewById(R.id.layoutStickerQuoteRight);

        holder.frameStickerQuoteLeft = view.findViewById(R.id.frameStickerQuoteLeft);
        // Same tag for the left sticker quote frame; the layout must include
        // frameStickerQuoteLeft.
        holder.frameStickerQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textStickerQuoteTitleLeft = view.findViewById(R.id.textStickerQuoteTitleLeft);
        holder.textStickerQuoteContentLeft = view.findViewById(R.id.textStickerQuoteContentLeft);
        holder.textStickerQuoteUnavailableLeft = view.findViewById(R.id.textStickerQuoteUnavailableLeft);
        holder.imageStickerQuoteLeft = view.findViewById(R.id.imageStickerQuoteLeft);
        holder.layoutStickerQuoteLeft = view.findViewById(R.id.layoutStickerQuoteLeft);

        // Applies the preferred font size to the whole row before defaultSize is read. Swapping
        // the order would store the layout's own size instead of the adjusted one.
        FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());

        // Captured only once per process, from the first holder built by any instance of this
        // adapter, since the field is static. It is read after FontSizeUtil.setTextSize has run on
        // the row, so it holds whatever size that call left on textMessageLeft, in pixels as
        // getTextSize returns them. Later changes to the font size preference do not update it.
        // The layout must contain textMessageLeft, or this line throws a NullPointerException.
        if (defaultSize < 0) {
            defaultSize = holder.textMessageLeft.getTextSize();
        }

        // Runs last, after every holder field has been looked up and the font size applied.
        // Anything it reads from the holder is therefore already set; moving it earlier would
        // expose null fields.
        setClickListner(holder);
        return holder;
    }

    /**
     * Shows only the announcement text and hides the call frame and the left, right and centre
     * bubbles. The message status decides how the text is built.
     */
    private void handleMsgTypeGroupAnnounce(GroupChatMessageHolder holder, GroupChatMessage message) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);

        // mechanism to handle different announcement types
        int status = message.getStatus();
        // Statuses 100 and 301 carry plain text, 500 carries a timer value, and every other status
        // carries JSON that is parsed into GroupAnncounceContent.
        if (status == 100 || status == 301) {
            // plain text announcement
            holder.textAnnounce.setText(message.getMsg());
        } else if (status == 500) {
            // disappearing message timer, the message holds the time value
            long burnTime = Long.parseLong(message.getMsg());
            // A timer of 0 means disappearing messages were switched off.
            if (burnTime == 0L) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                // This requires the adapter's context to be a BaseChatRoomActivity, otherwise the
                // cast throws ClassCastException.
                String timeName = ((BaseChatRoomActivity) context).getTimeName(burnTime);
                holder.textAnnounce.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to, timeName));
            }
        } else {
            // JSON announcement
            GroupAnncounceContent groupAnncounceContent = DataManager.fromJson(new Gson(),
                    message.getMsg(), GroupAnncounceContent.class);
            // If parsing yields null, no announcement text is set in this branch.
            if (groupAnncounceContent != null) {
                String content;
                switch (message.getStatus()) {
                    case 12://12: change title
                        // When actor and message are equal, the shorter format that takes only the
                        // actor is used.
                        if (groupAnncounceContent.getActor().equals(groupAnncounceContent.getMessage())) {
                            content = context.getString(R.string.group_announce_12_2, groupAnncounceContent.getActor());
                            holder.textAnnounce.setText(content);
                        } else {
                            // The comma list is only respaced for display, for example "a,b,c"
                            // becomes "a, b, c".
                            String newListName = groupAnncounceContent.getMessage().replace(",", ", ");
                            content = context.getString(R.string.group_announce_12_1, groupAnncounceContent.getActor(), newListName);
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 18:
                        content = context.getString(R.string.group_announce_18, groupAnncounceContent.getActor());
                        holder.textAnnounce.setText(content);
                        break;
                    case 70:
                        content = groupAnncounceContent.getMessage();
                        content = context.getString(R.string.group_announce_70, content);
                        holder.textAnnounce.setText(content);
                        break;
                    case 23:
                        // This case reads the top-level "content" field from the raw message
                        // itself, not from the parsed bean. Lenient mode accepts relaxed JSON
                        // syntax.
                        JsonReader groupAnnounceReader = new JsonReader(new StringReader(message.getMsg()));
                        groupAnnounceReader.setLenient(true);
                        JsonObject groupAnnounceJson = new JsonParser().parse(groupAnnounceReader).getAsJsonObject();
                        content = groupAnnounceJson.get("content").getAsString();
                        content = context.getString(R.string.group_announce_12_2, content);
                        holder.textAnnounce.setText(content);
                        break;
                    case 13://13: change icon
                        // The message field may itself be JSON carrying a "title". Any failure
                        // while reading it falls through to the catch block, which shows the raw
                        // message instead.
                        try {
                            JsonReader groupIconReader = new JsonReader(new StringReader(groupAnncounceContent.getMessage()));
                            groupIconReader.setLenient(true);
                            JsonObject groupIconMessage = new JsonParser().parse(groupIconReader).getAsJsonObject();
                            content = context.getString(R.string.group_announce_13, groupAnncounceContent.getActor(), groupIconMessage.get("title").getAsString());
                            holder.textAnnounce.setText(content);
                        } catch (Exception e) {
                            // Fall back to the raw message when it is not JSON
                            content = context.getString(R.string.group_announce_13, groupAnncounceContent.getActor(), groupAnncounceContent.getMessage());
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 26:
                        // Only this case checks the message for null. When it is null, nothing is
                        // shown.
                        if (groupAnncounceContent.getMessage() != null) {
                            String newRole = groupAnncounceContent.getMessage().replace(",", ", ");
                            content = context.getString(R.string.group_announce_26, groupAnncounceContent.getActor(), newRole);
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 27:
                        String newListMember = groupAnncounceContent.getMessage().replace(",", ", ");
                        content = context.getString(R.string.group_announce_27, groupAnncounceContent.getActor(), newListMember);
                        holder.textAnnounce.setText(content);
                        break;
                    case 28:
                        // State 0 selects the 28_0 text; any other state selects 28_1.
                        int state = groupAnncounceContent.getState();
                        String userName = groupAnncounceContent.getUserName();
                        if (state == 0) {
                            content = context.getString(R.string.group_announce_28_0, userName);
                            holder.textAnnounce.setText(content);
                        } else {
                            content = context.getString(R.string.group_announce_28_1, userName);
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 17:
                        content = groupAnncounceContent.getActor();
                        content = context.getString(R.string.group_announce_12_2, content);
                        holder.textAnnounce.setText(content);
                        break;
                    case 11:
                        String newListName = groupAnncounceContent.getMessage().replace(",", ", ");
                        content = context.getString(R.string.group_announce_11, groupAnncounceContent.getActor(), newListName);
                        holder.textAnnounce.setText(content);
                        break;
                    case 500:
                        String actor_name = groupAnncounceContent.getActor();
                        content = context.getString(R.string.group_announce_18, actor_name);
                        holder.textAnnounce.setText(content);
                        break;
                }
            }
        }

        // add a trailing line break to the latest message
        if (lastChatMessage != null && lastChatMessage.getId() == message.getId()) {
            String text = holder.textAnnounce.getText() + "\n";
            holder.textAnnounce.setText(text);
        }
    }

    /**
     * Returns true only when the conference call value is 2, meaning a member left the call. In
     * that case only the call frame stays visible; otherwise the call frame is hidden too and
     * false is returned.
     */
    private boolean isHandleMsgTypeGroupCallLeave(GroupChatMessageHolder holder, GroupChatMessage message) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);

        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        int hasLeaveGroupCall = msgContentBean.getConferenceCall();

        // 2: a member left the conference call
        if (hasLeaveGroupCall == 2) {
            String name = message.getOwnerName();
            holder.groupCallMsgFrame.setVisibility(View.VISIBLE);
            String text = context.getString(R.string.leave_conference_call, name);
            holder.textGroupCallMsg.setText(text);
            return true;
        } else {
            holder.groupCallMsgFrame.setVisibility(View.GONE);
        }
        return false;
    }

    private void handleLastMessageSpace(GroupChatMessageHolder holder, GroupChatMessage message) {
        // The bottom spacer is shown only for the newest message, and never for msgType 100.
        if (message.getMsgType() != 100) {
            if (lastChatMessage != null && lastChatMessage.getId() == message.getId()) {
                holder.lastMessageSpace.setVisibility(View.VISIBLE);
            } else {
                holder.lastMessageSpace.setVisibility(View.GONE);
            }
        } else {
            holder.lastMessageSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a post in the centre bubble. It displays either the first attached file, the attached
     * image, or the note text, in that order of preference.
     */
    private void handleMsgTypeNewPost(GroupChatMessageHolder holder, GroupChatMessage message) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);

        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

        // show the poster's user name and thumbnail
        handlePostUserName(holder, message);
        handlePostThumbView(holder, message);
        // Clips the thumbnail to its outline, so the image follows the background's shape.
        holder.imgPostMemberThumb.setClipToOutline(true);

        /*if the note has a file or an image then show it here, otherwise show the message text*/
        if (msgContentBean.isNoteHaveFile()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.textNoteFileName.setText(msgContentBean.getNoteFileName());
            // The extension is compared in lower case with its dot. For example, " Report.PDF "
            // gives ".pdf", "a.tar.gz" gives ".gz", which shows the generic icon, and a name with
            // no dot keeps the generic icon.
            String filename = msgContentBean.getNoteFileName().trim().toLowerCase();
            String ext = "";
            if (filename.contains(".")) {
                ext = filename.substring(filename.lastIndexOf("."));
            }
            int resId = R.drawable.ic_chat_bubble_file;
            switch (ext) {
                case ".rec":
                    resId = R.drawable.ic_chat_bubble_rec;
                    break;
                case ".doc":
                case ".docx":
                    resId = R.drawable.ic_chat_bubble_doc;
                    break;
                case ".ppt":
                case ".pptx":
                    resId = R.drawable.ic_chat_bubble_ppt;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    resId = R.drawable.ic_chat_bubble_xls;
                    break;
                case ".pdf":
                    resId = R.drawable.ic_chat_bubble_pdf;
                    break;
                case ".zip":
                    resId = R.drawable.ic_chat_bubble_zip;
                    break;
                case ".txt":
                    resId = R.drawable.ic_chat_bubble_txt;
                    break;
            }
            holder.imageNoteFileIcon.setImageResource(resId);
        } else if (msgContentBean.isNoteHaveImage()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.imageNoteFileIcon.setImageResource(R.drawable.ic_chat_bubble_img);
            holder.textNoteFileName.setText(msgContentBean.getNoteImageName());
        } else {
            holder.textNoteMessage.setVisibility(View.VISIBLE);
            holder.textNoteMessage.setText(msgContentBean.getNoteMsg());//showing the message only
            holder.centerContent.setVisibility(View.GONE);
        }

        // The badge counts files beyond the first one shown, so 3 files display "+2" and a single
        // file shows no badge.
        if (msgContentBean.getNoteFileCount() > 1) {
            holder.frameFileCount.setVisibility(View.VISIBLE);
            holder.textNoteFileCount.setText("+" + (msgContentBean.getNoteFileCount() - 1));
        } else {
            holder.frameFileCount.setVisibility(View.GONE);
        }
    }

    private void initMsgOwn(GroupChatMessageHolder holder, GroupChatMessage message, Date checkMessageTime) {
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.VISIBLE);
        holder.centerMessage.setVisibility(View.GONE);

        String dateString = timeFormat.format(checkMessageTime);
        holder.textTimeRight.setText(dateString);
        // Read-to-delete messages keep the read colour even when a burn time is set. Only other
        // messages with a positive burn time use the edit colour.
        if (message.isReadToDeleteMsg()) {
            holder.textRead.setTextColor(textReadColor);
        } else if (message.getBurn_time() > 0) {
            holder.textRead.setTextColor(textEditColor);
        } else {
            holder.textRead.setTextColor(textReadColor);
        }
    }

    private void enableDialogRightFrame(GroupChatMessageHolder holder, View rightFrame) {
        // The view must carry an Integer under tag_dialog_type, or the unboxing cast throws. Type
        // 0 passes a single 0 corner radius, so the bubble has one square corner; any other type
        // rounds all four corners with 8.
        int type = (int) rightFrame.getTag(R.id.tag_dialog_type);
        int chatBubbleColor = PreferenceUtil.getInstance().getBubbleColor(account);
        String attrColor;
        // Only values 1 to 19 map to a colour attribute; 0, negatives and values above 19 fall
        // back to chat_bubble_0. For example, 7 becomes "chat_bubble_7" and 25 becomes
        // "chat_bubble_0".
        if (chatBubbleColor > 0 && chatBubbleColor <= 19) {
            attrColor = "chat_bubble_" + chatBubbleColor;
        } else {
            attrColor = "chat_bubble_0";
        }
        // The custom colour is used only when both the global feature flag and this account's
        // display preference are on. Otherwise the themed drawable resources are used.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            // With custom colours, highlighting does not change the colour and only shakes the
            // bubble. In the resource branch below, highlighting swaps in the yellow drawable
            // instead and does not shake.
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
                shakeRightContent(holder);
            } else {
                if (type == 0) {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
            } else {
                if (type == 0) {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                }
            }
        }
        // Set the padding again after the background, because on Android giving a view a
        // background drawable that has its own padding, such as a nine-patch, replaces the view's
        // padding.
        rightFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    private void enableDialogLeftFrame(GroupChatMessageHolder holder, View leftFrame) {
        int type = (int) leftFrame.getTag(R.id.tag_dialog_type);
        String attrColor;
        // Other members' colours come from the per-account map keyed by owner. A missing owner, or
        // a value outside 1 to 19, gives chat_bubble_default rather than chat_bubble_0.
        if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
            int chatBubbleColor = (Integer) GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
            if (chatBubbleColor > 0 && chatBubbleColor <= 19) {
                attrColor = "chat_bubble_" + chatBubbleColor;
            } else {
                attrColor = "chat_bubble_default";
            }
        } else {
            attrColor = "chat_bubble_default";
        }

        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 0, 8, 8, 8));
                } else {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
                shakeLeftContent(holder);
            } else {
                if (type == 0) {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 0, 8, 8, 8));
                } else {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
                } else {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
            } else {
                if (type == 0) {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
                } else {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                }
            }
        }
        leftFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    private void enableImageDialogRightFrame(GroupChatMessageHolder holder, View rightFrame, int numberOfImages) {
        int type = (int) rightFrame.getTag(R.id.tag_dialog_type);
        // The stored value is used as it is with no range check. For example, 5 becomes
        // "chat_bubble_5".
        String attrColor = "chat_bubble_" + PreferenceUtil.getInstance().getBubbleColor(account);
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    // A single image uses the fully rounded shape, and several images use the
                    // shape with one square corner. The resource branch below keeps the same
                    // pairing with its square and tailed drawables.
                    if (numberOfImages == 1) {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                    } else {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                    }
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
                shakeRightContent(holder);
            } else {
                if (type == 0) {
                    if (numberOfImages == 1) {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                    } else {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                    }
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    if (numberOfImages == 1) {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                    } else {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
                    }
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
                // Without custom colours, the highlight is shown with a mask overlay rather than a
                // shake. The mask is switched off again for every other message.
                showHighlightMaskRight(holder, true);
            } else {
                if (type == 0) {
                    if (numberOfImages == 1) {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                    } else {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
                    }
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                }
                showHighlightMaskRight(holder, false);
            }
        }
    }

    private void enableImageDialogLeftFrame(GroupChatMessageHolder holder, View frame, int type) {
        // The tag must be set on every frame passed in; a missing tag fails on unboxing to int.
        // Position 0 is the only position that can get the square top-left corner below.
        int position = (int) frame.getTag(R.id.tag_dialog_type);
        // Stays "chat_bubble_0" only when the owner has no entry in the map. An entry of 0 maps to
        // "chat_bubble_default" instead, and any other entry is appended as is, so 3 gives
        // "chat_bubble_3".
        String chatBubbleColorString = "chat_bubble_0";
        if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
            int chatBubbleColor = GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
            chatBubbleColorString = "chat_bubble_" + chatBubbleColor;
            if (chatBubbleColor == 0) {
                chatBubbleColorString = "chat_bubble_default";
            }
        }

        // Coloured bubbles need both the build-time feature switch and the per-account preference;
        // otherwise the themed 9-patch drawables are used.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            // Highlighting needs both the one-shot flag and a matching global id, so a recycled
            // holder showing another message is never highlighted.
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                // Corners are passed in the order Tools.getCustomDialog takes them. Only position
                // 0 with a type other than 1 gets a 0 first radius, giving the square corner;
                // every other case rounds all four corners by 8.
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                8, 8, 8, 8));
                    } else {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                0, 8, 8, 8));
                    }
                } else {
                    frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                            8, 8, 8, 8));
                }
                // The shake clears highLight, so the target message is shaken once even if it is
                // bound again later.
                shakeLeftContent(holder);
            } else {
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                8, 8, 8, 8));
                    } else {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                0, 8, 8, 8));
                    }
                } else {
                    frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                            8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_square_yellow_9));
                    } else {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_yellow_left_9));
                    }
                } else {
                    frame.setBackgroundResource(Tools.getResourceId(context,
                            R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
                // Besides swapping to the yellow frame, this overlays a sized mask on the left
                // image and clears highLight.
                showHighlightMaskLeft(holder, true);
            } else {
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_square_left_9));
                    } else {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_left_9));
                    }
                } else {
                    frame.setBackgroundResource(Tools.getResourceId(context,
                            R.attr.drawable_bg_dialog_frame_square_left_9));
                }
                // Hides any mask left visible by an earlier message bound to this recycled holder.
                // The coloured-bubble branch above never touches the mask.
                showHighlightMaskLeft(holder, false);
            }
        }

    }

    private void shakeRightContent(GroupChatMessageHolder holder) {
        showShakeAnimation(holder.rightContent);
    }

    private void shakeLeftContent(GroupChatMessageHolder holder) {
        showShakeAnimation(holder.leftContent);
    }

    /**
     * All views share the single mShakeAnimation instance. Clearing highLight here makes the
     * highlight one-shot.
     */
    private void showShakeAnimation(View view) {
        view.startAnimation(mShakeAnimation);
        highLight = false;
    }

    /**
     * Slides from +offset to -offset, then plays once in reverse, so one shake lasts 2 * duration
     * ms. With duration 100 and offset 10 it moves 20 px each way over 200 ms in total. Returns
     * the same view it was given.
     */
    public static View makeMeShake(View view, int duration, int offset) {
        Animation anim = new TranslateAnimation(offset, -offset, 0, 0);
        anim.setDuration(duration);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        //Setting interpolator to the object.
        anim.setInterpolator(new BounceInterpolator());
        view.startAnimation(anim);
        return view;
    }

    private void showHighlightMaskRight(GroupChatMessageHolder holder, boolean isHighlight) {
        if (isHighlight) {
            // The mask copies the image's layout size so it covers exactly the image. A
            // WRAP_CONTENT or MATCH_PARENT value is copied as that constant, not as a pixel size.
            int w = holder.imgRight.getLayoutParams().width;
            int h = holder.imgRight.getLayoutParams().height;
            holder.imageHighlightRightMask.getLayoutParams().width = w;
            holder.imageHighlightRightMask.getLayoutParams().height = h;
            // Assigning width and height on the existing params does not trigger a layout pass on
            // its own.
            holder.imageHighlightRightMask.requestLayout();
            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);
            // mAnimator is one shared instance. Retargeting it moves the animation to this mask,
            // so only one mask animates at a time.
            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }

    }

    private void showHighlightMaskLeft(GroupChatMessageHolder holder, boolean isHighlight) {
        if (isHighlight) {
            int w = holder.imgLeft.getLayoutParams().width;
            int h = holder.imgLeft.getLayoutParams().height;
            // Same sizing as the right-hand mask: the mask takes the left image's layout width and
            // height so it overlays it exactly.
            holder.imageHighlightLeftMask.getLayoutParams().width = w;
            holder.imageHighlightLeftMask.getLayoutParams().height = h;
            holder.imageHighlightLeftMask.requestLayout();
            holder.imageHighlightLeftMask.setVisibility(View.VISIBLE);
            mAnimator.setTarget(holder.imageHighlightLeftMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightLeftMask.setVisibility(View.GONE);
        }

    }

    private void hideDialogIfNotForwarded(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame) {
        // Only a non-forwarded image, video or gif loses its bubble background. A forwarded one
        // keeps the frame behind its forward header. Any other frame is left unchanged.
        if (getForwardType(message) == 0) {
            if (dialogFrame == holder.imageFrameRight || dialogFrame == holder.videoFrameRight || dialogFrame == holder.gifFrameRight) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            } else if (dialogFrame == holder.imageFrameLeft || dialogFrame == holder.videoFrameLeft || dialogFrame == holder.gifFrameLeft) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    // 0: not forwarded, 1: forwarded anonymously ("*"), 2: forwarded from a named sender
    private int getForwardType(GroupChatMessage message) {
        // The message body is parsed again on every call, including the calls from the
        // handle...ForwardedMsgUI methods. Only 0, 1 or 2 is ever returned, so the callers'
        // switches need no default.
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        boolean isForward = !msgContentBean.getForwardFrom().isEmpty();
        String forwardFrom = msgContentBean.getForwardFrom();
        int forwardType;
        if (isForward) {
            if (forwardFrom.equals("*")) {
                forwardType = 1;
            } else {
                forwardType = 2;
            }
        } else {
            forwardType = 0;
        }
        return forwardType;
    }

    private void handleDialogFrameShoeHide(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame, boolean isAnimShown) {
        // Same rule as hideDialogIfNotForwarded, but applied only when isAnimShown is true;
        // otherwise the background is left as it is.
        if (isAnimShown && getForwardType(message) == 0) {
            if (dialogFrame == holder.imageFrameRight || dialogFrame == holder.videoFrameRight || dialogFrame == holder.gifFrameRight) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            } else if (dialogFrame == holder.imageFrameLeft || dialogFrame == holder.videoFrameLeft || dialogFrame == holder.gifFrameLeft) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    private void handleRightForwardedMsgUI(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        // Each case must set the forward views for the matching frame, because holders are
        // recycled. A frame matching none of the branches, such as a gif frame, is left unchanged.
        switch (forwardType) {
            case 1:
                if (dialogFrame == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // Clears any sender name left by an earlier message bound to this holder. The
                    // anonymous "*" value is never shown.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (dialogFrame == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    // Shows the raw forwardFrom string as the sender label.
                    holder.textForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
                // Hides the forward header that an earlier forwarded message may have made visible
                // in this recycled holder.
                if (dialogFrame == holder.textMessageFrameRight) {
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.imageFrameRight) {
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.audioMessageRight) {
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.videoFrameRight) {
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.fileFrameRight) {
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void handleLeftForwardedMsgUI(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        // Mirrors handleRightForwardedMsgUI for the left-side frames and their forward views.
        switch (forwardType) {
            case 1:
                if (dialogFrame == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    // Clears any sender name left by an earlier message bound to this holder. The
                    // anonymous "*" value is never shown.
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (dialogFrame == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
                // Hides the forward header that an earlier forwarded message may have made visible
                // in this recycled holder.
                if (dialogFrame == holder.textMessageFrameLeft) {
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.imageFrameLeft) {
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.audioMessageLeft) {
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.videoFrameLeft) {
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.fileFrameLeft) {
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                }
                break;
        }
    }

	/**
	 * Binds the quote block of a group message on the side given by isRight. Every view it touches
	 * is reset first, so a recycled holder shows nothing left over from an earlier message.
	 */
	private void handleQuoteMsg(GroupChatMessageHolder holder, MsgContentBean contentBean, boolean isRight) {
		RelativeLayout frameQuote = isRight ? holder.frameQuoteRight : holder.frameQuoteLeft;
		LinearLayout layoutQuote = isRight ? holder.layoutQuoteRight : holder.layoutQuoteLeft;
		TextView textQuoteTitle = isRight ? holder.textQuoteTitleRight : holder.textQuoteTitleLeft;
		TextView textQuoteContent = isRight ? holder.textQuoteContentRight : holder.textQuoteContentLeft;
		TextView textQuoteUnavailable = isRight ? holder.textQuoteUnavailableRight : holder.textQuoteUnavailableLeft;
		ImageView imageQuote = (isRight ? holder.imageQuoteRight : holder.imageQuoteLeft);
		ViewGroup framePostComment = isRight ? holder.framePostCommentRight : holder.framePostCommentLeft;
		View frameMapView = isRight ? holder.mapViewLayoutRight : holder.mapViewLayoutLeft;

		// The map view is hidden on every bind, quote or not, so a recycled holder never keeps it.
		frameMapView.setVisibility(View.GONE);

		if (contentBean.isQuoteMsg()) {
			layoutQuote.setVisibility(View.VISIBLE);
			frameQuote.setVisibility(View.VISIBLE);
			framePostComment.setVisibility(View.GONE);
			textQuoteUnavailable.setVisibility(View.GONE);

			GroupChatMessage quoteMsg = null;

			// containsKey is used rather than get() != null because a lookup that found nothing
			// stores null. Later binds of the same quote then skip the list scan and the database
			// query.
			if (!quoteMessageMap.containsKey(contentBean.getQuoteGlobalId())) {
				boolean isFind = false;
				// The loaded conversation is searched before the database, so a quote of a visible
				// message costs no query.
				for (GroupChatMessage message : chatList) {
					if (message.getGlobalId() == contentBean.getQuoteGlobalId()) {
						quoteMessageMap.put(contentBean.getQuoteGlobalId(), message);
						quoteMsg = message;
						isFind = true;
						break;
					}
				}
				// not in the loaded list: load it from the database
				if (!isFind) {
					quoteMsg = mDBManager.getGroupMessageByGlobalId(contentBean.getQuoteGlobalId(), true);
					quoteMessageMap.put(contentBean.getQuoteGlobalId(), quoteMsg);
				}
			} else {
				quoteMsg = quoteMessageMap.get(contentBean.getQuoteGlobalId());
			}

			// Quoted message missing or of a type that cannot be shown as a quote
			if (quoteMsg == null || quoteMsg.getHashType() == 4
					|| contentBean.getQuoteGlobalId() < 1
					|| quoteMsg.getMsgType() == 400
					|| quoteMsg.getMsgType() == 401
					|| quoteMsg.getMsgType() == 402) {
				// The quote text and image stay hidden; only the "unavailable" label shows for
				// this message.
				layoutQuote.setVisibility(View.GONE);
				textQuoteUnavailable.setVisibility(View.VISIBLE);
				return;
			}

			textQuoteTitle.setText(contentBean.getQuoteDisplayName());

			MsgContentBean orMsg = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType());

			// Only in HTML parse mode is the quoted message's own text rendered. Otherwise the
			// preview text carried in contentBean is shown.
			if (orMsg.getParseMode().equals("HTML")) {
				String text = orMsg.getMsg();
				// FROM_HTML_MODE_COMPACT exists only from API 24. Older devices use the
				// single-argument fromHtml.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					textQuoteContent.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
				} else {
					textQuoteContent.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
				}
			} else {
				textQuoteContent.setText(contentBean.getQuoteContent());
			}
			// The icon, image and unavailable label are cleared before the switch; only the
			// matching case turns one back on. Types with no case show the text alone.
			textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			textQuoteUnavailable.setVisibility(View.GONE);
			imageQuote.setVisibility(View.GONE);


			int quoteMsgType = quoteMsg.getMsgType();

			switch (quoteMsgType) {
				case 0: {
					// plain text: nothing more to show
					break;
				}
				case 2:
				case 6: {
					// show the thumbnail stored at thumb_path
					imageQuote.setVisibility(View.VISIBLE);

					JsonReader jsonReader;

					try {
						jsonReader = new JsonReader(new StringReader(quoteMsg.getMsg()));
						// Lenient mode lets slightly malformed stored JSON still parse. A missing
						// thumb_path or a non-object body throws and lands in the catch below,
						// which marks the quote unavailable.
						jsonReader.setLenient(true);

						JsonParser parser = new JsonParser();
						JsonObject contentJson = parser.parse(jsonReader).getAsJsonObject();

						File imageFile = new File(contentJson.get("thumb_path").getAsString());

						if (imageFile.exists()) {
							frameQuote.setBackgroundResource(android.R.color.transparent);

							// The thumbnail is scaled to the image view's layout size.
							int newWidth = imageQuote.getLayoutParams().width;
							int newHeight = imageQuote.getLayoutParams().height;

							imageCache.newQuoteTask(context, imageQuote)
									.executeOnExecutor(Executors.getInstance(), imageFile.getAbsolutePath(), String.valueOf(newWidth), String.valueOf(newHeight), String.valueOf(1), String.valueOf(1));
						} else {
							layoutQuote.setVisibility(View.GONE);
							textQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						layoutQuote.setVisibility(View.GONE);
						textQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 3: {
					textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
					break;
				}
				case 33: {
					imageQuote.setVisibility(View.VISIBLE);

					MsgContentBean stickerBean = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType(),
							0);

					// The sticker path is built from the quoted message's product and sticker ids.
					// A file that is missing or unreadable marks the quote unavailable.
					if (stickerBean.IsValid()) {
						File imageFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
						if (Tools.isImageFileReadable(imageFile)) {
							imageQuote.setBackgroundResource(android.R.color.transparent);
							Tools.displayImageFromFilePathWithNoGlide(context, imageQuote, imageFile.getAbsolutePath());
						} else {
							layoutQuote.setVisibility(View.GONE);
							textQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} else {
						layoutQuote.setVisibility(View.GONE);
						textQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}

				case 8: {
					textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
					break;
				}
				case 7: {
					JsonObject fileObject = jsonParser.parse(quoteMsg.getOriMsg()).getAsJsonObject();
					// Without gif_key the quote is unavailable. With gif_key but no gif_url, the
					// quote keeps its text and no image.
					if (!fileObject.has("gif_key")) {
						layoutQuote.setVisibility(View.GONE);
						textQuoteUnavailable.setVisibility(View.VISIBLE);
						break;
					}

					if (fileObject.has("gif_url")) {
						String urlStr = fileObject.get("gif_url").getAsString();

						imageQuote.setVisibility(View.VISIBLE);
						// Glide keeps its request in the view tag. Clearing a tag set elsewhere on
						// a recycled view avoids Glide rejecting the target.
						imageQuote.setTag(null);
						GlideApp.with(context)
								.asBitmap()
								.load(urlStr)
								.thumbnail(Glide.with(context).asBitmap().load(urlStr))
								.transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
								.into(imageQuote);
					}
					break;
				}
			}
		} else {
			// This hides the quote block only; the map view was already hidden above.
			layoutQuote.setVisibility(View.GONE);
			frameQuote.setVisibility(View.GONE);
		}
	}

	/**
	 * Same lookup and per-type rendering as handleQuoteMsg, but for sticker messages. Here the
	 * preview text always comes from contentBean, with no HTML mode.
	 */
	private void handleStickerQuoteMsg(GroupChatMessageHolder holder, MsgContentBean contentBean, boolean isRight) {
		RelativeLayout frameStickerQuote = isRight ? holder.frameStickerQuoteRight : holder.frameStickerQuoteLeft;
		LinearLayout layoutStickerQuote = isRight ? holder.layoutStickerQuoteRight : holder.layoutStickerQuoteLeft;
		TextView textStickerQuoteTitle = isRight ? holder.textStickerQuoteTitleRight : holder.textStickerQuoteTitleLeft;
		TextView textStickerQuoteContent = isRight ? holder.textStickerQuoteContentRight : holder.textStickerQuoteContentLeft;
		TextView textStickerQuoteUnavailable = isRight ? holder.textStickerQuoteUnavailableRight : holder.textStickerQuoteUnavailableLeft;
		ImageView imageStickerQuote = (isRight ? holder.imageStickerQuoteRight : holder.imageStickerQuoteLeft);
		RelativeLayout stickerFrame = isRight ? holder.stickerFrameRight : holder.stickerFrameLeft;

		if (contentBean.isQuoteMsg()) {
			layoutStickerQuote.setVisibility(View.VISIBLE);
			frameStickerQuote.setVisibility(View.VISIBLE);
			textStickerQuoteUnavailable.setVisibility(View.GONE);

			// A quoted sticker gets a dialog frame around it on its own side. Without a quote, the
			// frame background is transparent instead.
			if (isRight) {
				enableDialogRightFrame(holder, stickerFrame);
			} else {
				enableDialogLeftFrame(holder, stickerFrame);
			}

			GroupChatMessage quoteMsg = null;

			// Shares quoteMessageMap with handleQuoteMsg, so a quote resolved by either is reused
			// by both.
			if (!quoteMessageMap.containsKey(contentBean.getQuoteGlobalId())) {
				boolean isFind = false;
				for (GroupChatMessage message : chatList) {
					if (message.getGlobalId() == contentBean.getQuoteGlobalId()) {
						quoteMessageMap.put(contentBean.getQuoteGlobalId(), message);
						quoteMsg = message;
						isFind = true;
						break;
					}
				}
				// not in the loaded list: load it from the database
				if (!isFind) {
					quoteMsg = mDBManager.getGroupMessageByGlobalId(contentBean.getQuoteGlobalId(), true);
					quoteMessageMap.put(contentBean.getQuoteGlobalId(), quoteMsg);
				}
			} else {
				quoteMsg = quoteMessageMap.get(contentBean.getQuoteGlobalId());
			}

			// Quoted message missing or of a type that cannot be shown as a quote
			if (quoteMsg == null || quoteMsg.getHashType() == 4
					|| contentBean.getQuoteGlobalId() < 1
					|| quoteMsg.getMsgType() == 400
					|| quoteMsg.getMsgType() == 401
					|| quoteMsg.getMsgType() == 402) {
				layoutStickerQuote.setVisibility(View.GONE);
				textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
				return;
			}

			textStickerQuoteTitle.setText(contentBean.getQuoteDisplayName());
			textStickerQuoteContent.setText(contentBean.getQuoteContent());
			textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			textStickerQuoteUnavailable.setVisibility(View.GONE);
			imageStickerQuote.setVisibility(View.GONE);


			int quoteMsgType = quoteMsg.getMsgType();

			switch (quoteMsgType) {
				case 0: {
					// plain text: nothing more to show
					break;
				}
				case 2:
				case 6: {
					// show the thumbnail stored at thumb_path
					imageStickerQuote.setVisibility(View.VISIBLE);

					JsonReader jsonReader;

					try {
						jsonReader = new JsonReader(new StringReader(quoteMsg.getMsg()));
						jsonReader.setLenient(true);

						JsonParser parser = new JsonParser();
						JsonObject contentJson = parser.parse(jsonReader).getAsJsonObject();

						File imageFile = new File(contentJson.get("thumb_path").getAsString());

						if (imageFile.exists()) {
							frameStickerQuote.setBackgroundResource(android.R.color.transparent);

							int newWidth = imageStickerQuote.getLayoutParams().width;
							int newHeight = imageStickerQuote.getLayoutParams().height;

							imageCache.newQuoteTask(context, imageStickerQuote)
									.executeOnExecutor(Executors.getInstance(), imageFile.getAbsolutePath(), String.valueOf(newWidth), String.valueOf(newHeight), String.valueOf(1), String.valueOf(1));
						} else {
							layoutStickerQuote.setVisibility(View.GONE);
							textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						layoutStickerQuote.setVisibility(View.GONE);
						textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 3: {
					textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
					break;
				}
				case 33: {
					imageStickerQuote.setVisibility(View.VISIBLE);

					MsgContentBean stickerBean = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType(),
							0);

					if (stickerBean.IsValid()) {
						File imageFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
						if (Tools.isImageFileReadable(imageFile)) {
							imageStickerQuote.setBackgroundResource(android.R.color.transparent);
							Tools.displayImageFromFilePathWithNoGlide(context, imageStickerQuote, imageFile.getAbsolutePath());
						} else {
							layoutStickerQuote.setVisibility(View.GONE);
							textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} else {
						layoutStickerQuote.setVisibility(View.GONE);
						textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 8: {
					textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
					break;
				}
				case 7: {
					JsonObject fileObject = jsonParser.parse(quoteMsg.getOriMsg()).getAsJsonObject();
					if (!fileObject.has("gif_key")) {
						layoutStickerQuote.setVisibility(View.GONE);
						textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
						break;
					}

					if (fileObject.has("gif_url")) {
						String urlStr = fileObject.get("gif_url").getAsString();
						imageStickerQuote.setVisibility(View.VISIBLE);

						imageStickerQuote.setTag(null);
						GlideApp.with(context)
								.asBitmap()
								.load(urlStr)
								.thumbnail(Glide.with(context).asBitmap().load(urlStr))
								.transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
								.into(imageStickerQuote);
					}
					break;
				}
			}
		} else {
			// Only the outer frame is hidden. The inner layout and the unavailable label keep
			// whatever state they had.
			frameStickerQuote.setVisibility(View.GONE);
			stickerFrame.setBackgroundResource(android.R.color.transparent);
		}
	}

	/**
	 * For type 702 this shows the comment frame and hides the message text and the quote views.
	 * handleQuoteMsg, for a quote, hides the comment frame, so when both apply the one called
	 * later decides what shows.
	 */
	private void handleNewComment(GroupChatMessageHolder holder, MsgContentBean contentBean, boolean isRight) {
		ViewGroup framePostComment = isRight ? holder.framePostCommentRight : holder.framePostCommentLeft;
		TextView textPostCommentTitle = isRight ? holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
		TextView textPostComment = isRight ? holder.textPostCommentRight : holder.textPostCommentLeft;
		TextView textMessage = isRight ? holder.textMessageRight : holder.textMessageLeft;
		RelativeLayout frameQuote = isRight ? holder.frameQuoteRight : holder.frameQuoteLeft;
		LinearLayout layoutQuote = isRight ? holder.layoutQuoteRight : holder.layoutQuoteLeft;

		if (contentBean.getMsgType() == 702) {
			framePostComment.setVisibility(View.VISIBLE);
			textMessage.setVisibility(View.GONE);
			layoutQuote.setVisibility(View.GONE);
			frameQuote.setVisibility(View.GONE);

			String creatorName = contentBean.getNoteCreatorName();

			// The creator id is replaced by a display name: the user's own nickname for this
			// account, otherwise the contact's display name. If no contact matches, the raw id
			// stays.
			if (creatorName.equals(account)) {
				creatorName = PreferenceUtil.getInstance().getNickName(account);
			} else {
				Contact creatorIdContact = GlobalData.getInstance(account).getContact(creatorName);
				if (creatorIdContact != null) {
					creatorName = creatorIdContact.getNameForDisplay();
				}
			}

			// The creator name is highlighted inside the formatted title. The same string is
			// passed to both calls so the highlight finds it.
			textPostCommentTitle.setText(
					Tools.getHighlightStr(
							context.getString(R.string.msg_new_comment_6, creatorName),
							creatorName,
							Tools.getAttrColor(context, R.attr.color_text_title)
					)
			);

			textPostComment.setText(contentBean.getNoteCommentMsg());
		} else {
			framePostComment.setVisibility(View.GONE);
		}
	}

    /**
     * Binds the sender's own message on the right side. The holder may still carry another
     * message's state, so every property is reset before being set.
     */
    private void handleMsgTypeMsgOwn(final GroupChatMessageHolder holder, GroupChatMessage item, MsgContentBean msgContentBean) {

        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);


        // These resets keep a doubled emoji size or a custom font from carrying over to the next
        // message bound to this holder.
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize); //Reset text size
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE); //Reset line number
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);  //Reset text drawable-end
        holder.textMessageRight.setMinWidth(0);  //Reset Min width
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx); //Reset Max width

        holder.textMessageRight.setVisibility(View.VISIBLE);
        holder.textDelMessageRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textHtmlMessageRight.setVisibility(View.GONE);

        if (item.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }

        handleRightForwardedMsgUI(holder, item, holder.textMessageFrameRight);
        handleQuoteMsg(holder, msgContentBean, true);
        switch (msgContentBean.getParseMode()) {
            case "CUSTOM_STYLE":
                holder.textMessageRight.setText(msgContentBean.getMsg());
                // Sizes are in SP here, unlike the pixel reset above, so the custom size scales
                // with the system font setting.
                holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
                break;
            case "HTML":
                holder.textHtmlMessageRight.setVisibility(View.VISIBLE);
                holder.textMessageRight.setVisibility(View.GONE);
                String htmlText = transferHtmlTag(msgContentBean.getMsg());

                // The flags overload of fromHtml needs API 24 (N). Older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageRight.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
                } else {
                    holder.textHtmlMessageRight.setText(Html.fromHtml(htmlText), TextView.BufferType.SPANNABLE);
                }

                handleHtmlBackground(holder, true);
                break;
            default:
                if (msgContentBean.getLocationInfo() != null) {
                    holder.mapViewLayoutRight.setVisibility(View.VISIBLE);
                    holder.mapViewRight.setTag(msgContentBean.getLocationInfo());
                    File imgDir = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), 0);
                    final String locationImageName = Tools.getLocationImagePath(msgContentBean.getLocationInfo());
                    final File mapImage = new File(imgDir, locationImageName);
                    if(mapImage.exists()){
                        SecureKeyUtil.getInstance();
                        // The cache key is the Base64 of the snapshot file's absolute path. The
                        // same path always gives the same key.
                        String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(mapImage.getAbsolutePath()).getBytes());
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                        holder.mapImageViewRight.setVisibility(View.VISIBLE);
                        if (bitmap == null) {
                            int cornerImageWidth = holder.mapViewLayoutRight.getLayoutParams().width;
                            int cornerImageHeight = holder.mapViewLayoutRight.getLayoutParams().height;
                            imageCache.newTask(context, holder.mapImageViewRight).executeOnExecutor(Executors.getInstance(), mapImage.getAbsolutePath(), String.valueOf(cornerImageWidth), String.valueOf(cornerImageHeight), String.valueOf(0), String.valueOf(0));
                        } else {
                            // The suffix uses the same two zeros passed as the last task arguments
                            // above. For example, key "abc" gives "abc_0_0".
                            String cornerKey = key + "_" + String.valueOf(0) + "_" + String.valueOf(0);
                            Bitmap roundBitmap = imageCache.getBitmapFromCache(cornerKey);
                            if (roundBitmap == null) {
                                // The corner radius is 8dp in pixels. At density 2.0 that is 16
                                // px.
                                roundBitmap = Tools.getRoundedCornerBitmap(bitmap, (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), false, false);
                            }
                            holder.mapImageViewRight.setImageBitmap(roundBitmap);
                        }
                    }else{
                        // With no saved snapshot, a live MapView is shown. onCreate must run
                        // before getMapAsync. The ready callback takes a snapshot and writes it to
                        // mapImage, so later binds take the file branch.
                        holder.mapViewRight.onCreate(null);
                        holder.mapViewRight.setVisibility(View.VISIBLE);
                        holder.mapViewRight.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(context);
                                holder.map = googleMap;
                                setMapLocation(holder, true);
                                takeMapScreenShot(holder, mapImage.getAbsolutePath(), true);
                            }
                        });
                    }

                    holder.textMessageFrameRight.setPadding(0, 0, 0, 0);
                    holder.textMessageRight.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
                }
                holder.textMessageRight.setText(msgContentBean.getMsg());
        }

        // A message is enlarged only if it is exactly two chars and both are OTHER_SYMBOL or
        // SURROGATE. A single emoji outside the BMP is one surrogate pair, so cnt is 2. Any other
        // char type, or a third symbol char, forces cnt to 3.
        String msg = msgContentBean.getMsg();
        //EMOJI
        if (msg.length() > 0) {
            if (RegexUtil.isEmojiCharacter(msg.charAt(0))) {
                int cnt = 0;
                for (int i = 0; i < msg.length(); i++) {
                    final int type = Character.getType(msg.charAt(i));
                    if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                        cnt++;
                        if (cnt > 2) {
                            break;
                        }
                    } else {
                        cnt = 3;
                        break;
                    }
                }
                if (cnt == 2) {
                    // This doubles the size already set in this bind, for example 42 px to 84 px.
                    // It does not grow on rebind because of the reset above.
                    holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * holder.textMessageRight.getTextSize());
                    if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                        //keep highlight bg
                    } else if ((!(!msgContentBean.getForwardFrom().isEmpty() || msgContentBean.isQuoteMsg()))) {
                        holder.textMessageFrameRight.setBackground(null);
                    }
                }
            }
        }
        checkKeywordAnimation(item, msg);

        // fromDevice values 3 and 4 replace the read indicator with a fixed icon.
        if (item.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (item.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // Statuses 1 to 3 show the read count or the burn timer, 0 shows the sending state,
            // and any other status only clears the text.
            switch (item.getStatus()) {
                case 1:
                case 2:
                case 3:
                    int count = getMessageReadCount(item);
                    if (count == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (item.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (item.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts are capped for display, so 150 shows as " 99+". The leading
                            // space separates the number from the drawable.
                            holder.textRead.setText(count > 99 ? " " + "99+" : " " + String.valueOf(count));
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }

                    }
                    break;
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // Sending for more than 15 minutes counts as failed
                    if (SyncTimeUtil.getTime() - item.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only one 10-second refresh is pending at a time, whatever the number of
                        // sending rows. Each refresh rebinds them, so a still-sending row
                        // schedules the next one. A row switches to the failure icon once 15
                        // minutes have passed.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        // The preview starts hidden and is shown only for a parsed message with a link and a
        // non-empty list. An unparsed message is passed to parseMsg instead. When that returns
        // true, its id is recorded once.
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);
                    List<UrlPreviewLinksBean> list = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (list.size() > 0) {
                        handleUrlPreviewLinkLayoutRight(holder, list);
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                }
            } else {
                if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                    if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                        noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                    }
                }
            }
        }
    }

    /**
     * Returns silently until the map is ready and the view's tag holds the LatLng set during
     * binding.
     */
    private void setMapLocation(GroupChatMessageHolder holder, boolean isSelf) {
        if (null == holder.map) {
            return;
        }
        MapView mapView = isSelf ? holder.mapViewRight : holder.mapViewLeft;
        LatLng location = (LatLng) mapView.getTag();
        if (null == location) {
            return;
        }

        holder.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        holder.map.addMarker(new MarkerOptions().position(location));
        holder.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * The snapshot is taken only after the map has loaded. The bitmap is shown and saved as JPEG
     * at quality 80. On an IOException the image stays shown but no file is written, so the next
     * bind loads the live map again.
     */
    private void takeMapScreenShot(GroupChatMessageHolder holder, String mapImagePath, boolean isSelf) {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                ImageView mapImageView = isSelf ? holder.mapImageViewRight : holder.mapImageViewLeft;
                MapView mapView = isSelf ? holder.mapViewRight : holder.mapViewLeft;
                mapImageView.setImageBitmap(bitmap);
                mapImageView.setVisibility(View.VISIBLE);
                try (FileOutputStream fos = new FileOutputStream(mapImagePath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };


        holder.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                holder.map.snapshot(callback);
            }
        });
    }

    /**
     * Only one effect plays per message, checked in order: birthday, then love, then Halloween.
     * The Halloween effect also needs the per-account preference.
     */
    private void checkKeywordAnimation(GroupChatMessage item, String msg) {
        if (checkShowKeyword(item)) {
            if (isBirthdayKeyword(msg)) {
                showLottieAnimation("birthday.json");
            } else if (isLoveKeyword(msg)) {
                showLottieAnimation("love.json");
            } else if (isHalloweenKeyword(msg)) {
                if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(account)) {
                    showSpecialEffectByLocale();
                }
            }
        }
    }

    /**
     * Gate so a message triggers keyword effects at most once. The id list blocks repeats in this
     * adapter, and clearing the item's flag blocks them elsewhere too.
     */
    private boolean checkShowKeyword(GroupChatMessage item) {
        if (item.getNeedCheckedKeyword() == 0) {
            return false;
        }
        if (checkedKeywordList.contains(item.getId())) {
            return false;
        } else {
            checkedKeywordList.add(item.getId());
            item.setNeedCheckedKeyword(0);
            return true;
        }
    }

    private boolean isLoveKeyword(String msg) {
        for (String s : ConstantUtil.KEYWORDS_LOVE) {
            if (msg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBirthdayKeyword(String msg) {
        for (String s : ConstantUtil.KEYWORDS_BIRTHDAY) {
            if (msg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isHalloweenKeyword(String msg) {
        for (String s : ConstantUtil.KEYWORDS_HALLOWEEN) {
            if (msg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private void showLottieAnimation(String fileName) {
        listener.onShowLottieAnimation(fileName);
    }

    private void showSpecialEffect(String url) {
        listener.onShowSpecialEffect(url);
    }

    /**
     * Language code 1 picks the tw_ files and any other code picks en_. A random number outside 1
     * to 3 leaves url empty.
     */
    private void showSpecialEffectByLocale() {
        String url = "";
        int randomNum = Tools.getRandomNumber(1, 3);
        int currentLanguageCode = AppLanguageModel.getCurrentLocale();

        if (currentLanguageCode == 1) {
            switch (randomNum) {
                case 1:
                    url = "tw_halloween01.json";
                    break;
                case 2:
                    url = "tw_halloween02.json";
                    break;
                case 3:
                    url = "tw_halloween03.json";
                    break;
            }
        } else {
            switch (randomNum) {
                case 1:
                    url = "en_halloween01.json";
                    break;
                case 2:
                    url = "en_halloween02.json";
                    break;
                case 3:
                    url = "en_halloween03.json";
                    break;
            }
        }

        listener.onShowSpecialEffect(url);
    }

    /**
     * Reads the is_parsed flag, which is false when the field is absent. A message that does not
     * parse to a JSON object throws from the parse, which sits outside the try.
     */
    private boolean checkMsgIsParsed(String msg){
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonObject element = new JsonParser().parse(reader).getAsJsonObject();
        boolean checkParsed = false;
        try{
            if(element.getAsJsonObject().has("is_parsed")){
                checkParsed = element.getAsJsonObject().get("is_parsed").getAsBoolean();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return checkParsed;
    }

    /**
     * Same rules as checkMsgIsParsed, applied to the has_url field.
     */
    private boolean checkMsgHasLink(String msg){
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonObject element = new JsonParser().parse(reader).getAsJsonObject();
        boolean hasLink = false;
        try{
            if(element.getAsJsonObject().has("has_url")){
                hasLink = element.getAsJsonObject().get("has_url").getAsBoolean();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return hasLink;
    }

    /**
     * Renders a new-comment message on the right when sent by this user and on the left otherwise.
     * URL preview and delete notice are always hidden, and the sending or read indicator is set
     * before the comment content.
     */
    private void handleMsgTypeNewComment(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean msgContentBean, boolean isSendOut) {

        LinearLayout messageFrame;
        if (isSendOut) {
            messageFrame = holder.textMessageFrameRight;
        } else {
            messageFrame = holder.textMessageFrameLeft;
        }
        if(isSendOut){
            holder.textDelMessageRight.setVisibility(View.GONE);
        }
        else{
            holder.textDelMessageLeft.setVisibility(View.GONE);
        }
        showContentFrameByType(holder, messageFrame);

        if (isSendOut) {

            enableDialogRightFrame(holder, messageFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);

            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        } else {
            enableDialogLeftFrame(holder, messageFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);

            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        }

        // Rows with getFromDevice() equal to 3 ignore status and always show the schedule icon
        // with empty read text.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // status 0 shows the sending / failed state, 1 to 3 the read count
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 900000 ms is 15 minutes. A message still at status 0 after that long since
                    // getTrTime() shows the failure icon instead of the sending icon.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // refresh once later so a stuck message can turn into a failure
                        if (!fNeedRefresh) {
                            // The flag is shared by every row, so one bind pass queues at most one
                            // delayed callback. The callback clears the flag before
                            // notifyDataSetChanged(), so rows still sending in the next pass can
                            // schedule the next check 10 s later.
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000L);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    int readCount = getMessageReadCount(message);
                    if (readCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped, e.g. 150 shows " 99+" and 7 shows " 7".
                            // The leading space separates the number from the icon.
                            holder.textRead.setText(readCount > 99 ? " 99+" : " " + readCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        handleNewComment(holder, msgContentBean, isSendOut);
    }

    /**
     * Renders an incoming text message, always on the left side.
     */
    private void handleMsgTypeMsg(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean msgContentBean) {
        LinearLayout messageFrame = holder.textMessageFrameLeft;

        showContentFrameByType(holder, messageFrame);

        enableDialogLeftFrame(holder, messageFrame);

        // Every bind resets size, line count, drawables and widths because holders are recycled.
        // The emoji path below doubles the size and CUSTOM_STYLE sets its own, and without this
        // reset a reused row would keep them.
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);

        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textHtmlMessageLeft.setVisibility(View.GONE);
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }
        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);

        handleQuoteMsg(holder, msgContentBean, false);

        if (msgContentBean.isQuoteMsg()) {
            holder.frameQuoteLeft.setVisibility(View.VISIBLE);
            holder.textQuoteTitleLeft.setText(msgContentBean.getQuoteDisplayName());
            holder.textQuoteContentLeft.setText(msgContentBean.getQuoteContent());
        } else {
            holder.frameQuoteLeft.setVisibility(View.GONE);
        }

        // getParseMode() must not be null, because a switch on a null String throws
        // NullPointerException. Any mode other than "HTML" and "CUSTOM_STYLE" takes the default
        // branch.
        switch (msgContentBean.getParseMode()) {
            case "HTML":
                holder.textMessageLeft.setVisibility(View.GONE);
                String content2 = transferHtmlTag(msgContentBean.getMsg());
                holder.textHtmlMessageLeft.setVisibility(View.VISIBLE);
                // The flagged overload of Html.fromHtml exists only from API 24 (N). Older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(content2, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(content2));
                }
                handleHtmlBackground(holder, false);
                break;
            default:
                if (msgContentBean.getLocationInfo() != null) {
                    holder.mapViewLayoutLeft.setVisibility(View.VISIBLE);

                    holder.mapViewLeft.setTag(msgContentBean.getLocationInfo());
                    File mediaDir = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
                    String filePath = Tools.getLocationImagePath(msgContentBean.getLocationInfo());
                    File fileImage = new File(mediaDir, filePath);
                    if (fileImage.exists()) {
                        SecureKeyUtil.getInstance();
                        String pathName = fileImage.getAbsolutePath();
                        // The cache key is the Base64 of the absolute path bytes. The rounded copy
                        // is looked up under the same key with the "_0_0" suffix.
                        pathName = SecureKeyUtil.encodeMessageToBase64(pathName.getBytes());
                        Bitmap hqBitmap = ImageCache.getInstance().getBitmapFromCache(pathName);

                        holder.mapImageViewLeft.setVisibility(View.VISIBLE);

                        if (hqBitmap == null) {
                            int vw = holder.mapViewLayoutLeft.getLayoutParams().width;
                            int vh = holder.mapViewLayoutLeft.getLayoutParams().height;
                            imageCache.newTask(context, holder.mapImageViewLeft).executeOnExecutor(Executors.getInstance(), fileImage.getAbsolutePath(), Integer.toString(vw), Integer.toString(vh), Long.toString(0), Long.toString(0));
                        } else {
                            Bitmap bitmap = imageCache.getBitmapFromCache(pathName + "_" + 0 + "_" + 0);
                            if (bitmap == null) {
                                // 8 dp corner radius in pixels, e.g. 16 px at density 2.0.
                                bitmap = Tools.getRoundedCornerBitmap(hqBitmap, (int) (8f * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), false, false);
                            }
                            holder.mapImageViewLeft.setImageBitmap(bitmap);
                        }
                    } else {
                        // With no stored screenshot a live MapView is used. onCreate must run
                        // before getMapAsync, and the ready callback captures the map to
                        // fileImage's path, so later binds take the static image branch above.
                        holder.mapViewLeft.onCreate(null);
                        holder.mapViewLeft.setVisibility(View.VISIBLE);
                        holder.mapViewLeft.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(context);
                                holder.map = googleMap;
                                setMapLocation(holder, false);
                                takeMapScreenShot(holder, fileImage.getAbsolutePath(), false);
                            }
                        });
                    }
                    // The frame loses its padding while the text keeps bubble padding, so the map
                    // reaches the frame edges.
                    holder.textMessageFrameLeft.setPadding(0, 0, 0, 0);
                    holder.textMessageLeft.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
                }
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
                break;
        }

        String msg = msgContentBean.getMsg();
        // a message made of exactly two emoji characters is shown at double size
        if (msg.length() > 0 && RegexUtil.isEmojiCharacter(msg.charAt(0))) {
            int count = 0;
            for (int i = 0; i < msg.length(); i++) {
                int type = Character.getType(msg.charAt(i));
                if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
                    count = 3;
                    break;
                } else {
                    ++count;
                    if (count > 2) {
                        break;
                    }
                }
            }
            // count is the number of UTF-16 chars up to a third. A single emoji outside the Basic
            // Multilingual Plane, such as U+1F600, is one surrogate pair and gives 2, so it is
            // doubled. Two such emoji give 4 and "😀a" gives 3, so neither is doubled.
            if (count == 2) {
                // getTextSize() returns pixels, so the doubled value is set with COMPLEX_UNIT_PX.
                // With SP it would be scaled by the font density a second time.
                float size = holder.textMessageLeft.getTextSize() * 2;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // The bubble background is dropped only when the row is not the highlighted
                // target, not forwarded and not a quote. getForwardFrom() must be non-null here.
                if (!(highLight && (holder.message.getGlobalId() == targetGlobalId)) && msgContentBean.getForwardFrom().isEmpty()
                        && !msgContentBean.isQuoteMsg()) {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }

        checkKeywordAnimation(message, msgContentBean.getMsg());

        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW &&
                !isBotSendHtml(msgContentBean, message)) {
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
            // A preview shows only for a message already parsed that has at least one link bean.
            // Otherwise parseMsg runs, and the preview stays hidden until a later bind.
            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);
                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutLeft(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                }
            } else {
                if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                    // Only the first text stored for a message id is kept.
                    if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                        noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                    }
                }
            }
        }
    }

    /**
     * Renders a call placed by this user on the right. Statuses 0 to 3 show a label with the
     * cancelled icon, and 4 shows the duration with the call icon.
     */
    private void handleMsgTypeCallOwn(GroupChatMessageHolder holder, GroupChatMessage message) {
        LinearLayout messageFrame = holder.textMessageFrameRight;
        showContentFrameByType(holder, messageFrame);

        holder.textForwardFrameRight.setVisibility(View.GONE);

        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        holder.framePostCommentRight.setVisibility(View.GONE);

        SpannableStringBuilder text = new SpannableStringBuilder();
        switch (message.getStatus()) {
            case 0:
                // The leading space is a placeholder. The ImageSpan over range 0 to 1 draws the
                // icon in its place, so the space must be appended before the label.
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_canceled));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 1:
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_declined));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 2:
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_missed));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 3:
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_no_answer));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 4:
                // the message body holds the call duration
                text.append(" ");
                // For status 4 the body must be a decimal number, or Long.parseLong throws
                // NumberFormatException. Statuses outside 0 to 4 leave the text empty.
                text.append(getCountDownString(Long.parseLong(message.getMsg())));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_call), 0, 1, 0);
                break;
        }


        holder.textMessageRight.setText(text);
    }

    /**
     * Shows an incoming call row with empty text and the quote, forward, preview and comment
     * frames hidden.
     */
    private void handleMsgTypeCall(GroupChatMessageHolder holder) {
        LinearLayout messageFrame = holder.textMessageFrameLeft;
        showContentFrameByType(holder, messageFrame);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        SpannableStringBuilder text = new SpannableStringBuilder();

        holder.textMessageLeft.setText(text);
    }

    /**
     * Sizes the image detail frame and its time text together. An image narrower than detailWidth
     * gets the fixed width and a background chosen by forward type, and the method returns true.
     * Otherwise both take the image width with a transparent background and it returns false.
     */
    private boolean handleImageAndTextWidth(boolean isSendOut, GroupChatMessageHolder holder, GroupChatMessage message, int detailWidth, int imageWidth) {
        boolean changeBackground = false;
        RelativeLayout imageDetailFrame = isSendOut ? holder.imageDetailFrameRightLayout : holder.imageDetailFrameLeftLayout;
        TextView timeText = isSendOut ? holder.imageMsgRight : holder.imageMsgLeft;
        // The fixed 234 dp is converted to pixels, e.g. 702 px at density 3.0.
        int width = (int) (234 * context.getResources().getDisplayMetrics().density);
        if (imageWidth < detailWidth) {

            imageDetailFrame.getLayoutParams().width = width;
            timeText.getLayoutParams().width = width;

            if (getForwardType(message) == 0) {
                imageDetailFrame.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            } else {
                imageDetailFrame.setBackgroundResource(R.color.imageMsgBackground);
            }

            changeBackground = true;
        } else {
            imageDetailFrame.getLayoutParams().width = imageWidth;
            imageDetailFrame.setBackgroundResource(R.color.transparent);

            timeText.getLayoutParams().width = imageWidth;
            changeBackground = false;
        }

        return changeBackground;
    }

    /**
     * Builds a throwaway MsgContentBean from the raw message. A non-empty gif key or gif path
     * marks a GIF.
     */
    private boolean isGifMessage(GroupChatMessage message) {
        MsgContentBean tempMsgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);

        if (!tempMsgContentBean.getGif_key().isEmpty() ||
                !tempMsgContentBean.getGif_path().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    // Renders an image message sent by the current user: reads the message JSON, sizes the image view,
    // loads or downloads the thumbnail or GIF, and sets the read/progress indicators for the message status.
    private void handleMsgTypeImageOwn(final GroupChatMessageHolder holder, final com.cymevia.securecomm.db.data.GroupChatMessage message, boolean clearImage) {
        int text_width = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            // The stored message is parsed leniently. A missing thumb_path, thumb_key or gif_key
            // makes getAsString throw, and the outer catch handles it.
            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            final File imgFile = new File(jsonObject.get("thumb_path").getAsString());
            final File file_1 = new File("");
            final File imgFileGif = jsonObject.get("gif_path") != null ? new File(jsonObject.get("gif_path").getAsString()) : file_1;

            String msg = "";
            if(jsonObject.get("msg") != null) {
                msg = jsonObject.get("msg").getAsString();
            }

            if (!msg.isEmpty()) {
                holder.imageMsgRight.setVisibility(View.VISIBLE);
                holder.imageMsgRight.setText(msg);
                holder.imageMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                Rect textRect = new Rect();
                CharSequence text = holder.imageMsgRight.getText();
                holder.imageMsgRight.getPaint().getTextBounds(text.toString(), 0, text.length(), textRect);
                text_width = textRect.width();

            } else {
                holder.imageMsgRight.setVisibility(View.GONE);
            }
            int image_width = 0;
            int image_height = 0;
            if(jsonObject.get("image_width") != null){
                image_width = jsonObject.get("image_width").getAsInt();

            }
            if(jsonObject.get("image_height") != null){
                image_height = jsonObject.get("image_height").getAsInt();
            }
            // Only used when both dimensions are positive, so a zero height here never reaches the
            // sizing call.
            float ratio = ((float) image_width * 1.0f) / ((float) image_height * 1.0f);

            // The share button appears only for messages after the cutoff that are not
            // read-to-delete. This method never hides it, so hiding it is left to the holder's
            // reset elsewhere.
            if(message.getTrTime() > expiredTime) {
                if(!message.isReadToDeleteMsg()) {
                    holder.shareMediaImgRight.setVisibility(View.VISIBLE);
                }
            }

            int is_expired = 0;
            if(jsonObject.get("expired") != null){
                is_expired = jsonObject.get("expired").getAsInt();
            }

            if(isGifMessage(message)) {
                if (imgFileGif.exists()) {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    // With clearImage false, the previous drawable stays visible until Glide
                    // replaces it.
                    if(clearImage) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }
                    holder.imgRight.setTag(null);

                    // Stored dimensions are preferred. Otherwise the local file is measured and
                    // the result is written back to the message JSON in the database, so later
                    // binds can skip measuring.
                    if(image_width > 0 && image_height > 0){
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 1.3f / 1.45f);
                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                    }else{
                        Point size = DataGenerator.measureImageSize(imgFile);

                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), jsonObject.toString());
                    }

                    int width = holder.imgRight.getLayoutParams().width;
                    // The GIF path always passes true to handleImageAndTextWidth, and its return
                    // value is not used for an arrow.
                    handleImageAndTextWidth(true, holder, message, text_width, width);
                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);
                    GlideApp.with(context).load(imgFileGif).transform(new GlideRoundTransform(2))
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imgRight);
                } else {
                    if(image_width > 0 && image_height > 0){
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 1.3f / 1.45f);
                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                    }else{
                        Point size = DataGenerator.measureImageSize(imgFile);

                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), jsonObject.toString());
                    }

                    if(is_expired == 1){
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, message, text_width, holder.imgRight.getLayoutParams().width);

                    }else{
                        holder.expiredRightContainer.setVisibility(View.INVISIBLE);
                    }

                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);
                    holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);

                    String gif_key = jsonObject.get("gif_key").getAsString();
                    // GIFs are only downloaded when the message is not marked expired. The expired
                    // case keeps the placeholder and icon.
                    if(is_expired == 0) {
                        GroupChatMessage mReplyedMessage = holder.message;
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(), account, 7,
                                mReplyedMessage, gif_key, new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        // The whole list is refreshed on the UI thread after a 300
                                        // ms delay, so the rebind finds the downloaded GIF on
                                        // disk.
                                        AndroidUtilities.runOnUIThread(() -> notifyDataSetChanged(), 300);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String error) {
                                    }
                                });
                    }
                }

            } else {
                if (imgFile.exists()) {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    if(clearImage) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }

                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);

                    SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
                    String imgKey = secureKeyUtil.encodeMessageToBase64(String.valueOf
                            (imgFile.getAbsolutePath()).getBytes());

                    // A cached bitmap already has the display size, so the view takes its exact
                    // dimensions instead of recomputing them from the aspect ratio.
                    final Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(imgKey);
                    if(bitmap != null) {
                        holder.imgRight.getLayoutParams().width = bitmap.getWidth();
                        holder.imgRight.getLayoutParams().height = bitmap.getHeight();
                        holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
                        holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;

                        int width = holder.imgRight.getLayoutParams().width;
                        int height = holder.imgRight.getLayoutParams().height;

                        // The mask drops the arrow only when handleImageAndTextWidth returns false
                        // and getForwardType returns 0.
                        int noArrow = 0;
                        if(!handleImageAndTextWidth(true, holder, message, text_width, width)
                                && 0 == getForwardType(message)){
                            noArrow = 1;
                        }
                        int hideText = 0;
                        if(msg.isEmpty()){
                            hideText = 1;
                        }
                        // Each mask variant is cached under its own key, because the rounded mask
                        // differs by arrow and text layout. For example, "K_1_0" means no arrow
                        // with the text shown.
                        String key = imgKey + "_" + noArrow + "_" + hideText;
                        final Bitmap bitmapMask = imageCache.getBitmapFromCache(key);
                        final Bitmap bitmapFinal;
                        // On a mask cache miss, the mask is built here on the bind thread.
                        if(bitmapMask == null){
                            // Corner radius is 8dp in pixels. At density 2.0 that is 16 * 0.5 * 2
                            // = 16 px.
                            Bitmap bitmapWithMask = Tools.getRoundedCornerBitmap(bitmap, (int) (16 * 0.5f * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), (noArrow == 1), (hideText == 1));
                            bitmapFinal = bitmapWithMask;
                        } else {
                            bitmapFinal = bitmapMask;
                        }

                        holder.imgRight.setImageBitmap(bitmapFinal);

                    } else {
                        if(image_width > 0 && image_height > 0){
                            Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 1.3f / 1.45f);
                            holder.imgRight.getLayoutParams().width = size.x;
                            holder.imgRight.getLayoutParams().height = size.y;
                        }else{
                            Point size = DataGenerator.measureImageSize(imgFile);
                            holder.imgRight.getLayoutParams().width = size.x;
                            holder.imgRight.getLayoutParams().height = size.y;
                            jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                            jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        }

                        int width = holder.imgRight.getLayoutParams().width;
                        int height = holder.imgRight.getLayoutParams().height;

                        int noArrow = 0;
                        if(!handleImageAndTextWidth(true, holder, message, text_width, width)
                                && 0 == getForwardType(message)){
                            noArrow = 1;
                        }
                        int hideText = 0;
                        if(msg.isEmpty()){
                            hideText = 1;
                        }
                        // On a cache miss, decoding and masking run on the shared executor. The
                        // arguments are read as strings in this order: path, width, height,
                        // noArrow, hideText.
                        imageCache.newTask(context, holder.imgRight).executeOnExecutor(Executors.getInstance(), imgFile.getAbsolutePath(), String.valueOf(width),
                                String.valueOf(height), String.valueOf(noArrow), String.valueOf(hideText));
                    }
                    // Expired images still show the local thumbnail, with the expired overlay and
                    // icon on top.
                    if(is_expired == 1){
                        holder.imgRightMask.setVisibility(View.VISIBLE);
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);

                    }
                } else {
                    Log.d(TAG, "imgFile not exists() ");
                    // Placeholder size is 146dp square. At density 3.0 that is 438 px.
                    holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);

                    final String thumb_key = jsonObject.get("thumb_key").getAsString();
                    String file_url;
                    // With no thumb_key, the preview URL (when present) is fetched through
                    // getPreviewImage instead of the file service.
                    if(thumb_key.length() == 0 && jsonObject.has("preview_image_url")){
                        file_url = jsonObject.get("preview_image_url").getAsString();
                    } else {
                        file_url = thumb_key;
                    }
                    if(is_expired == 0) {

                        // downloadFile holds keys that already have a download in flight, so
                        // rebinding the same row while it scrolls does not start a second request.
                        // The callbacks below remove the key once the download finishes or retries
                        // run out.
                        if(!downloadFile.contains(file_url)) {
                            downloadFile.add(file_url);
                            if(thumb_key.length() == 0) {
                                getPreviewImage(holder, file_url);
                            } else {

                                GroupChatMessage mReplyedMessage = holder.message;
                                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object data) {
                                        try {
                                            JsonReader reader = new JsonReader(new StringReader(mReplyedMessage.getMsg()));
                                            reader.setLenient(true);
                                            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                            // Some thumbnails arrive as password-protected zips.
                                            // The zip is extracted next to the download, and the
                                            // first entry that list() returns becomes thumb_path.
                                            // The archive itself is then deleted.
                                            if(jsonObject.has("zip_password")) {
                                                ZipUtil.extractAll((String) data, data + "_folder", jsonObject.get("zip_password").getAsString());
                                                File zip_folder = new File(data + "_folder");
                                                jsonObject.addProperty("thumb_path", new File(zip_folder, zip_folder.list()[0]).getAbsolutePath());
                                                File file_zip = new File(data.toString());
                                                file_zip.delete();
                                            } else {
                                                jsonObject.addProperty("thumb_path", data.toString());
                                            }
                                            // The new thumb_path is written to the database and
                                            // also set on the in-memory message, so the
                                            // notifyDataSetChanged rebind finds the local file and
                                            // takes the imgFile.exists() branch.
                                            mDBManager.updateGroupMessageById(mReplyedMessage.getId(), jsonObject.toString());
                                            mDBManager.updateGroupMessageStatusIfNewer(mReplyedMessage.getId(), 3);
                                            mReplyedMessage.setMsg(jsonObject.toString());
                                            notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // The key is removed even if parsing or extraction
                                            // fails, so a later bind can request the download
                                            // again.
                                            downloadFile.remove(thumb_key);
                                        }
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        // The retry counter lives in this listener, and passing
                                        // this back keeps it across attempts. That allows three
                                        // retries (four requests in all) before giving up. A
                                        // FileNotFoundException stops at once with no retry.
                                        if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadFile(this, account,
                                                    PreferenceUtil.getInstance().getToken(account),
                                                    thumb_key,
                                                    thumb_key,
                                                    null, account);
                                        } else {
                                            downloadFile.remove(thumb_key);
                                        }
                                        retry++;
                                    }
                                }, account,
                                        PreferenceUtil.getInstance().getToken(account), thumb_key,
                                        thumb_key,
                                        null, account);
                            }
                        }
                    }
                }
            }
            // The frame arrow here depends only on the forward type, unlike the per-image noArrow
            // used for the mask above.
            int noArrow = 0;
            if(getForwardType(message) == 0){
                noArrow = 1;
            }

            int hideText = 0;
            if(msg.isEmpty()){
                hideText = 1;
            }
            handleDialogFrameShoeHide(holder, message, holder.imageFrameRight, hideText == 1);
            showContentFrameByType(holder, holder.imageFrameRight);
            enableImageDialogRightFrame(holder, holder.imageFrameRight, noArrow);
            handleRightForwardedMsgUI(holder, message, holder.imageFrameRight);
            // This resets views a recycled holder may have shown for a video or another message
            // type.
            holder.imageFrameRight.setPadding(0,0,0,0);
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.imgRightMask.setVisibility(View.GONE);
            holder.textVideoDurationRight.setVisibility(View.GONE);
            holder.textVideoSizeRight.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            if (message.getStatus() == 4 || message.getStatus() == 5) {
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                holder.expiredRightContainer.setVisibility(View.VISIBLE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);

                handleImageAndTextWidth(true, holder, message, text_width, holder.imgRight.getLayoutParams().width);

            }
        }

        // For fromDevice 3 and 4, the status icon replaces the read count regardless of status.
        if(message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if(message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                case 1:
                case 2: {
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 15 min
                    if ((SyncTimeUtil.getTime() - message.getTrTime()) > 15 * 60 * 1000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {

                        // Only one delayed refresh is pending at a time, however many sending
                        // messages are bound. Each refresh rebinds them and schedules the next,
                        // every 10 seconds, until they are sent or pass 15 minutes.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10 * 1000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    int msgReadCount = getMessageReadCount(message);
                    // With no reads, only read-to-delete messages show a label, which is the
                    // countdown with the normal fire icon.
                    if(msgReadCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));

                        } else {
                            holder.textRead.setVisibility(View.INVISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }else{
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));

                        } else {
                            // Counts above 99 are capped at " 99+". The leading space separates
                            // the number from the read icon drawn beside it.
                            holder.textRead.setText(msgReadCount > 99? " 99+" : " " + msgReadCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                }
                default: {
                    holder.textRead.setText("");
                    break;
                }
            }
        }
    }

    private void handleMsgTypeImage(GroupChatMessageHolder holder, GroupChatMessage message, boolean isSelectable) {
        int widthCaption = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            // Lenient parsing accepts message bodies that are not strict JSON.
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            // thumb_path is required. If it is missing, getAsString fails and the catch at the end
            // shows the placeholder.
            File pathThumbFile = new File(json.get("thumb_path").getAsString());
            File pathGifFile = new File("");
            if (json.get("gif_path") != null)
                pathGifFile = new File(json.get("gif_path").getAsString());
            String strCaption = "";
            if (json.get("msg") != null) {
                strCaption = json.get("msg").getAsString();
            }


            if (!strCaption.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(strCaption);
                // The text and size are set before measuring, so the bounds match what is drawn.
                holder.imageMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                Rect textSize = new Rect();
                CharSequence textStr = holder.imageMsgLeft.getText();
                holder.imageMsgLeft.getPaint().getTextBounds(textStr.toString(), 0, textStr.length(), textSize);
                // The caption width is later compared with the image width to size the frame.
                widthCaption = textSize.width();

            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
                widthCaption = 0;
            }

            int width = 0;
            int height = 0;
            if (json.get("image_width") != null)
                width = json.get("image_width").getAsInt();
            if (json.get("image_height") != null)
                height = json.get("image_height").getAsInt();
            float ratio = 1.0f * width / (height * 1.0f);
            // The share button is shown only for messages newer than expiredTime that are not
            // read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {//30days
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }

            int expired = 0;
            if (json.get("expired") != null)
                expired = json.get("expired").getAsInt();
            if (isGifMessage(message)) {
                if (pathGifFile.exists()) {
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                    if (isSelectable) {
                        holder.imgLeft.setImageResource(android.R.color.transparent);
                    }
                    holder.imgLeft.setTag(null);
                    // ratio is used only when both sides are positive. With height 0 it would be
                    // NaN or infinite.
                    if (width > 0 && height > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        // With no stored dimensions, the size comes from the thumb file. It is
                        // written back into the message so later binds take the aspect-ratio path.
                        Point size = DataGenerator.measureImageSize(pathThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), json.toString());
                    }
                    handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getLayoutParams().width);
                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);
                    GlideApp.with(context).load(pathGifFile).transform(new GlideRoundTransform(2)).placeholder(R.color.transparent).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imgLeft);
                } else {
                    if (width > 0 && height > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        Point size = DataGenerator.measureImageSize(pathThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), json.toString());
                    }
                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getLayoutParams().width);
                    } else
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                    // gif_key is required here. If it is missing, the exception lands in the final
                    // catch.
                    String gif_key = json.get("gif_key").getAsString();
                    if (expired == 0) {
                        GroupChatMessage mediaMsg = holder.message;
                        // Downloads only when the media is not marked expired. On success, the
                        // list refreshes on the UI thread after 300 ms.
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(),
                                account,
                                7,
                                mediaMsg,
                                gif_key,
                                new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        AndroidUtilities.runOnUIThread(() -> {
                                            notifyDataSetChanged();
                                        }, 300);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String description) {

                                    }
                                });
                    }
                }
            } else {

                if (!pathThumbFile.exists()) {
                    // 146 dp square placeholder. At density 2.0 this is 292 × 292 px.
                    holder.imgLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
                    holder.imgLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getLayoutParams().width);
                    } else
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                    String key = json.get("thumb_key").getAsString();
                    // Without a thumb key, the preview image url is fetched instead
                    String fileKey = key;
                    // An empty thumb_key means the preview image URL, when present, is fetched
                    // instead.
                    if (key.length() == 0) {
                        if (json.has("preview_image_url")) {
                            fileKey = json.get("preview_image_url").getAsString();
                        }
                    }
                    // downloadFile stops repeated binds of the same row from starting a second
                    // download of the same key.
                    if (expired == 0 && !downloadFile.contains(fileKey)) {
                        downloadFile.add(fileKey);
                        if (key.length() == 0) {
                            getPreviewImage(holder, fileKey);
                        } else
                            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                // Keeps the message that was bound when the request started. If
                                // the holder is rebound to another row meanwhile, the result is
                                // still written to this message.
                                final GroupChatMessage downloadMsg = holder.message;
                                int retry = 0;

                                @Override
                                public void onRequestSuccess(Object responseObject) {
                                    try {
                                        // Parses downloadMsg's own body, not the outer json, so
                                        // the update applies to the message that owns this
                                        // download.
                                        JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                                        reader.setLenient(true);
                                        JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                                        if (json.has("zip_password")) {
                                            // A zip_password means the download is an archive. It
                                            // is extracted into "<path>_folder" and its first
                                            // listed entry becomes the thumb. An empty folder
                                            // throws, which is caught below.
                                            ZipUtil.extractAll((String) responseObject, responseObject + "_folder", json.get("zip_password").getAsString());
                                            File folder = new File(responseObject + "_folder");
                                            json.addProperty("thumb_path", new File(folder, folder.list()[0]).getAbsolutePath());
                                            new File(responseObject.toString()).delete();
                                        } else
                                            json.addProperty("thumb_path", responseObject.toString());
                                        // Both the database row and the in-memory message get the
                                        // new thumb_path. The next bind then finds the file and
                                        // takes the display branch.
                                        mDBManager.updateGroupMessageById(downloadMsg.getId(), json.toString());
                                        downloadMsg.setMsg(json.toString());
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        downloadFile.remove(key);
                                    }
                                }

                                @Override
                                public void onRequestFail(Exception ex) {
                                    // Re-requests with the same listener, so retry counts across
                                    // attempts. It is checked before it is incremented, so values
                                    // 0, 1 and 2 allow three re-requests, four tries in all. A
                                    // FileNotFoundException never retries.
                                    if (retry < 3 && !(ex instanceof FileNotFoundException)) {
                                        FileManager.getInstance().downloadFile(this,
                                                account, PreferenceUtil.getInstance().getToken(account),
                                                key,
                                                key,
                                                null, account);
                                    } else
                                        downloadFile.remove(key);
                                    retry++;
                                }
                            }, account, PreferenceUtil.getInstance().getToken(account), key, key, null, account);

                    }
                } else {
                    if (!message.isReadToDeleteMsg())
                        holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                    if (isSelectable) {
                        holder.imgLeft.setImageResource(android.R.color.transparent);
                    }
                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);
                    // The cache key is the Base64 of the thumb's absolute path bytes, so one
                    // bitmap is cached per file path.
                    String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(pathThumbFile.getAbsolutePath()).getBytes());
                    Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                    if (bitmap == null) {
                        if (width > 0 && height > 0) {
                            Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;
                        } else {
                            Point size = DataGenerator.measureImageSize(pathThumbFile);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;
                            json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                            json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                            mDBManager.updateMessageById(message.getId(), json.toString());
                        }

                        int mWidth = holder.imgLeft.getLayoutParams().width;
                        int mHeight = holder.imgLeft.getLayoutParams().height;
                        int cornerCrop = 0;
                        // Square corners are cropped only when handleImageAndTextWidth returns
                        // false and the message is not forwarded.
                        if (!handleImageAndTextWidth(false, holder, message, widthCaption, mWidth) && getForwardType(message) == 0) {
                            cornerCrop = 1;
                        }
                        int noTail = 0;
                        // A caption-less image is drawn without a tail.
                        if (strCaption.isEmpty())
                            noTail = 1;
                        // If the file is not yet readable, the list is redrawn after 300 ms. This
                        // repeats on each bind until the file can be read.
                        if (Tools.isImageFileReadable(pathThumbFile)) {
                            imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), pathThumbFile.getAbsolutePath(), String.valueOf(mWidth), String.valueOf(mHeight), String.valueOf(cornerCrop), String.valueOf(noTail));
                        } else {
                            Log.d(TAG, "wait for download image");
                            holder.imgLeft.setImageResource(android.R.color.transparent);
                            AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                        }

                    } else {

                        // Sizes the view, and its mask, from the cached bitmap rather than from
                        // the JSON dimensions.
                        holder.imgLeft.getLayoutParams().width = bitmap.getWidth();
                        holder.imgLeft.getLayoutParams().height = bitmap.getHeight();

                        holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                        holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;

                        int mWidth = holder.imgLeft.getLayoutParams().width;
                        int mHeight = holder.imgLeft.getLayoutParams().height;
                        int cornerCrop = 0;
                        if (!handleImageAndTextWidth(false, holder, message, widthCaption, mWidth) && getForwardType(message) == 0) {
                            cornerCrop = 1;
                        }
                        int noTail = 0;
                        if (strCaption.isEmpty())
                            noTail = 1;
                        // The rounded variant is keyed by the crop and tail flags as well as the
                        // path. For example, cornerCrop 1 and noTail 0 give key + "_1_0".
                        String originKey = key + "_" + cornerCrop + "_" + noTail;
                        Bitmap mCache = imageCache.getBitmapFromCache(originKey);
                        if (mCache == null) {
                            // The corner radius is 8 dp, so on a display with density 3.0 it is 24
                            // px.
                            mCache = Tools.getRoundedCornerBitmap(bitmap, (int) (SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8.0F), cornerCrop == 1, noTail == 1);
                        }
                        holder.imgLeft.setImageBitmap(mCache);
                    }
                    if (expired == 1) {
                        holder.imgLeftMask.setVisibility(View.VISIBLE);
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                    }
                }
            }
            // A nonzero forward type marks the message as forwarded.
            boolean used = getForwardType(message) != 0;
            showContentFrameByType(holder, holder.imageFrameLeft);
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, used ? 0 : 1);
            handleLeftForwardedMsgUI(holder, message, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, message, holder.imageFrameLeft, strCaption.isEmpty());
            holder.imageFrameLeft.setPadding(0, 0, 0, 0);
            holder.imgLeftMask.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            holder.imgLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
            holder.imgLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
            handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getWidth());
        }

    }

    private void handleMsgTypeVoiceOwn(GroupChatMessageHolder holder, GroupChatMessage msg) {

        showContentFrameByType(holder, holder.audioMessageRight);

        enableDialogRightFrame(holder, holder.audioMessageRight);

        handleRightForwardedMsgUI(holder, msg, holder.audioMessageRight);

        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);


        // The row being bound is the message currently loaded in the player, so its icon reflects
        // the pause state, and progress is driven from the player.
        if (playingMessage != null && msg.getId() == playingMessage.getId()) {
            if (isMediaPasuing) {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            } else {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_pause));
            }

            // The maximum comes from the player, so progress and getCurrentPosition share the same
            // millisecond units.
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checks holder.message, not the captured msg. If the holder is recycled
                        // for another row, or another message starts playing, the loop stops by
                        // itself.
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId()) {
                            if (mediaPlayer.isPlaying()) {
                                holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                                holder.textDurationRight.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                                // Reposts every 100 ms only while the player is playing. A pause
                                // or stop ends the loop, and a later rebind starts a new one.
                                mHandler.postDelayed(this, 100);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            holder.audioProgressRight.setProgress(0);
            try {
                // voice_duration is parsed leniently. A missing key or unparsable JSON makes the
                // label show the countdown for 0.
                JsonReader jsonReader = new JsonReader(new StringReader(msg.getMsg()));
                jsonReader.setLenient(true);
                JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
                Long audioTime = json.get("voice_duration").getAsLong();
                holder.textDurationRight.setText(getCountDownString(audioTime));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationRight.setText(getCountDownString(0));
            }

        }

        holder.textRead.setVisibility(View.VISIBLE);

        // For voice, statuses 0 and 1 are pending, and 2 to 4 show read state. Any other status
        // clears the read text.
        switch (msg.getStatus()) {
            case 1:
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // still unsent after 15 minutes: show as failed
                if (SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // One flag is shared by every row, so at most one delayed refresh is pending
                    // at a time. Many pending rows still cause a single notifyDataSetChanged 10 s
                    // later. The rows are then rebound and can re-arm it until they pass the
                    // 15-minute mark.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 2:
            case 3:
            case 4:

                // For read-to-delete messages, the text shows the remaining countdown rather than
                // the read count. Only the icon differs, depending on whether anyone has read the
                // message yet.
                int read_count = getMessageReadCount(msg);
                if (read_count == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);

                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        // Counts above 99 are capped, so 150 readers show " 99+".
                        String szCount = " " + read_count;
                        if (read_count > 99) {
                            szCount = " 99+";
                        }
                        holder.textRead.setText(szCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }

                break;
            default:
                holder.textRead.setText("");
                break;
        }

    }

    private void handleMsgTypeVoice(GroupChatMessageHolder holder, GroupChatMessage msg) {

        showContentFrameByType(holder, holder.audioMessageLeft);

        enableDialogLeftFrame(holder, holder.audioMessageLeft);

        handleLeftForwardedMsgUI(holder, msg, holder.audioMessageLeft);

        // The unplayed marker is shown only for play_status 0.
        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }

        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        if (playingMessage != null && playingMessage.getId() == msg.getId()) {
            if (isMediaPasuing) {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            } else {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_pause));

            }
            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId()) {
                            if (mediaPlayer.isPlaying()) {
                                holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                                holder.textDurationLeft.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                                mHandler.postDelayed(this, 100);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader jsonReader = new JsonReader(new StringReader(msg.getMsg()));
                jsonReader.setLenient(true);
                JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
                Long audioTime = json.get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(getCountDownString(audioTime));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationLeft.setText(getCountDownString(0));
            }
        }
    }

    private void handleMsgTypeVideoOwn(GroupChatMessageHolder holder, GroupChatMessage msg, boolean first_loaded) {
        showContentFrameByType(holder, holder.videoFrameRight);

        enableDialogRightFrame(holder, holder.videoFrameRight);

        hideDialogIfNotForwarded(holder, msg, holder.videoFrameRight);

        handleRightForwardedMsgUI(holder, msg, holder.videoFrameRight);

        holder.videoFrameRight.setPadding(0, 0, 0, 0);

        holder.textRead.setVisibility(View.INVISIBLE);
        holder.videoProgressRight.setVisibility(View.GONE);

        try {
            JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
            jsonReader.setLenient(true);
            JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
            // Presence and a value above 0 are required, so a missing or zero size hides the label
            // instead of showing "0.00Byte".
            if (json.get("video_size") != null && json.get("video_size").getAsLong() > 0) {
                Double video_size = json.get("video_size").getAsDouble();
                String str_unit = "Byte";
                // Each step divides by 1024 only when the value is strictly above 1024. 5,242,880
                // bytes becomes 5120 KB and then "5.00MB", while exactly 1024 bytes stays
                // "1024.00Byte". The format uses the default locale, so the decimal separator can
                // differ.
                if (video_size > 1024) {
                    video_size = video_size / 1024;
                    str_unit = "KB";
                }
                if (video_size > 1024) {
                    video_size = video_size / 1024;
                    str_unit = "MB";
                }

                holder.textVideoSizeRight.setVisibility(View.VISIBLE);
                holder.textVideoSizeRight.setText(String.format("%.2f", video_size) + str_unit);
            } else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if (json.get("video_duration") != null && json.get("video_duration").getAsLong() > 0) {
                long duration = json.get("video_duration").getAsLong();
                // The duration is read as milliseconds, and minutes do not roll over into hours.
                // 125,000 ms shows "02:05", and 3,725,000 ms shows "62:05".
                int sec = (int) (duration / 1000) % 60;
                int min = (int) (duration / 60000);
                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
            } else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            // Both dimensions default to 0 when absent. The ratio is then NaN, but it is only used
            // when both are above 0.
            int image_width = json.get("image_width") != null ? json.get("image_width").getAsInt() : 0;
            int image_height = json.get("image_height") != null ? json.get("image_height").getAsInt() : 0;
            float aspectRatio = (image_width * 1.0f) / (image_height * 1.0f);

            String video_path = json.get("video_path") != null ? json.get("video_path").getAsString() : "";
            File videoFile = new File(video_path);

            int expired = json.get("expired") != null ? json.get("expired").getAsInt() : 0;
            // The share icon is shown only for messages sent within the last 30 days that are not
            // read-to-delete.
            if (msg.getTrTime() > expiredTime && !msg.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
            if (videoFile.exists()) {
                holder.videoStatusRight.setVisibility(View.VISIBLE);
                holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                holder.videoProgressRight.setVisibility(View.GONE);
                // While the message is in the upload map, its progress replaces the play icon,
                // even though the local file exists.
                if (DataManager.getInstance().getUploadVideoGroupMessage().containsKey(msg.getId())) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getUploadVideoGroupMessage().get(holder.message.getId()));
                }
            } else {
                holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                // Download progress takes priority. Without a download in progress, expired == 1
                // hides the download icon altogether.
                if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(msg.getId())) {
                    if (expired == 1) {
                        holder.videoStatusRight.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusRight.setVisibility(View.VISIBLE);
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId()));
                }
            }

            // A missing thumb_path makes json.get return null, and getAsString then throws. The
            // catch below turns that into the expired placeholder. A missing thumb_key at the
            // get("thumb_key") call further down does the same.
            File thumbImageFile = new File(json.get("thumb_path").getAsString());
            if (thumbImageFile.exists()) {
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);
                // The thumbnail is reloaded only on first load or while status is 1. Other rebinds
                // keep whatever bitmap the view already shows.
                if (first_loaded || msg.getStatus() == 1) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoRight.setTag(holder.videoRightMask);
                    SecureKeyUtil.getInstance();
                    // The plain cache key is the Base64 of the thumbnail's absolute path. The
                    // rounded variant adds "_<color>_1" to it further down.
                    String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(thumbImageFile.getAbsolutePath()).getBytes());
                    Bitmap cachedBitmap = ImageCache.getInstance().getBitmapFromCache(key);
                    if (cachedBitmap == null) {
                        if(image_width > 0 && image_height > 0) {
                            Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.80689657f);
                            holder.videoRight.getLayoutParams().width = point.x;
                            holder.videoRight.getLayoutParams().height = point.y;
                        } else {
                            Point point = DataGenerator.measureImageSize(thumbImageFile);
                            holder.videoRight.getLayoutParams().width = point.x;
                            holder.videoRight.getLayoutParams().height = point.y;
                            json.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                            json.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        }
                        // Writes the message JSON back on every bind that misses the cache. In the
                        // measuring branch this stores the added image_width and image_height, so
                        // later binds can size from the JSON instead of measuring the file.
                        mDBManager.updateMessageById(msg.getId(), json.toString());
                        int width = holder.videoRight.getLayoutParams().width;
                        int height = holder.videoRight.getLayoutParams().height;
                        int color = 0;
                        // color is 1 only when the forward type is 0. It is passed to the decode
                        // task and is also part of the rounded-bitmap key, so both must agree.
                        if (getForwardType(msg) == 0) {
                            color = 1;
                        }
                        holder.videoRightMask.getLayoutParams().width = width;
                        holder.videoRightMask.getLayoutParams().height = height;
                        // Decoding runs off the UI thread on the shared executor. The arguments
                        // are path, width, height, color and the flag 1, all as strings.
                        imageCache.newTask(context, holder.videoRight).executeOnExecutor(com.cymevia.securecomm.ui2.view.util.Executors.getInstance(), thumbImageFile.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(color), String.valueOf(1));
                    } else {
                        holder.videoRight.getLayoutParams().width = cachedBitmap.getWidth();
                        holder.videoRight.getLayoutParams().height = cachedBitmap.getHeight();

                        holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                        holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;

                        int width = holder.videoRight.getLayoutParams().width;
                        int height = holder.videoRight.getLayoutParams().height;
                        int color = 0;
                        if (getForwardType(msg) == 0) {
                            color = 1;
                        }
                        key += "_" + color + "_1";
                        Bitmap bitmap = imageCache.getBitmapFromCache(key);
                        if (bitmap == null) {
                            // On a miss for the rounded key, the rounded bitmap is built here on
                            // the calling thread from the cached one. The radius is 8 dp, so a
                            // density of 3.0 gives 24 px.
                            bitmap = Tools.getRoundedCornerBitmap(cachedBitmap, (int) (SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8.0f), color == 1, true);
                        }
                        holder.videoRight.setImageBitmap(bitmap);
                    }
                }

                if (expired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (first_loaded) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                }

                String thumb_key = json.get("thumb_key").getAsString();
                String preview_key = thumb_key;
                // preview_image_url is used only when thumb_key is empty and the field is present.
                // Otherwise preview_key stays equal to thumb_key.
                if (thumb_key.length() == 0 && json.has("preview_image_url")) {
                    preview_key = json.get("preview_image_url").getAsString();
                }
                if (expired == 1) {
                    // Fixed 146 dp square placeholder for expired videos. At a density of 2.0 this
                    // is 292 px per side.
                    holder.videoRight.getLayoutParams().width = (int) (146.0f * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146.0f * context.getResources().getDisplayMetrics().density);
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                } else {
                    // Keys already in downloadFile are not requested again. This means an empty
                    // thumb_key goes through getPreviewImage, and a non-empty one through
                    // VideoDownloader.
                    if (!downloadFile.contains(preview_key)) {

                        if (thumb_key.length() == 0) {

                            getPreviewImage(holder, preview_key);

                        } else {
                            VideoDownloader videoDownloader = new VideoDownloader(context);
                            videoDownloader.downloadVideoThumb(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or file failure above falls back to the same 146 dp expired placeholder,
            // so the row never keeps stale sizing.
            holder.videoRight.getLayoutParams().width = (int) (146.0f * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int) (146.0f * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }

        // The status codes here differ from the voice case. 0 to 3 count as pending, 404 fails at
        // once regardless of age, and 4 to 6 count as delivered.
        switch (msg.getStatus()) {
            case 0:
            case 1:
            case 2:
            case 3:

                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // still unsent after 15 minutes: show as failed
                if (SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 404:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                holder.imgProgress.setImageResource(R.drawable.chta_failure);
                break;
            case 4:
            case 5:
            case 6:

                int read_count = getMessageReadCount(msg);

                if (read_count == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else
                {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);

                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        String szCount = " " + read_count;
                        if (read_count > 99) {
                            szCount = " 99+";
                        }
                        holder.textRead.setText(szCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

    private void handleMsgTypeVideo(GroupChatMessageHolder holder, GroupChatMessage messageObj, boolean fReset) {
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder, messageObj, holder.videoFrameLeft);
        handleLeftForwardedMsgUI(holder, messageObj, holder.videoFrameLeft);

        holder.videoFrameLeft.setPadding(0, 0, 0, 0);
        holder.videoProgressLeft.setVisibility(View.GONE);
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            // Lenient mode lets Gson accept message bodies that are not strict JSON.
            reader.setLenient(true);
            JsonParser parser = new JsonParser();
            JsonObject objMsg = parser.parse(reader).getAsJsonObject();

            if (objMsg.get("video_size") != null
                    && objMsg.get("video_size").getAsLong() > 0) {
                Double size = objMsg.get("video_size").getAsDouble();
                String unit = "Byte";
                // Uses a strict greater-than, so exactly 1024 bytes shows as "1024.00Byte". MB is
                // the largest unit. For example, 3,500,000 bytes becomes 3417.97 KB and then
                // "3.34MB".
                if (size > 1024) {
                    size = size / 1024;
                    unit = "KB";
                }
                if (size > 1024) {
                    size = size / 1024;
                    unit = "MB";
                }
                holder.textVideoSizeLeft.setVisibility(View.VISIBLE);
                holder.textVideoSizeLeft.setText(String.format("%.2f", size) + unit);
            } else {
                holder.textVideoSizeLeft.setVisibility(View.GONE);
            }

            if (objMsg.get("video_duration") != null
                    && objMsg.get("video_duration").getAsLong() > 0) {
                long duration = objMsg.get("video_duration").getAsLong();
                // The duration is in milliseconds, and minutes do not wrap into hours. 125000
                // gives "02:05", and 3,725,000 gives "62:05".
                long second = (int) (duration / 1000) % 60;
                long minute = (int) (duration / (60 * 1000));
                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d", minute) + ":" + String.format("%02d", second));
            } else {
                holder.textVideoDurationLeft.setVisibility(View.GONE);
            }

            int image_width = 0, image_height = 0;
            if (objMsg.get("image_width") != null) {
                image_width = objMsg.get("image_width").getAsInt();
            }

            if (objMsg.get("image_height") != null) {
                image_height = objMsg.get("image_height").getAsInt();
            }
            // If height is 0 the ratio is not finite, but it is used only when both dimensions are
            // positive. For example, 1280x720 gives about 1.78.
            float width_heigh_ratio = 1.0f * image_width / (image_height * 1.0f);

            String videoPath = "";
            if (objMsg.get("video_path") != null) {
                videoPath = objMsg.get("video_path").getAsString();
            }
            File videoFile = new File(videoPath);

            int expired = 0;
            if (objMsg.get("expired") != null) {
                expired = objMsg.get("expired").getAsInt();
            }

            // The share button is only ever made visible here, never hidden. It shows for messages
            // newer than the cutoff that are not read-to-delete.
            if (messageObj.getTrTime() > expiredTime && !messageObj.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }

            if (videoFile.exists()) {
                holder.videoStatusLeft.setVisibility(View.VISIBLE);
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                holder.videoProgressLeft.setVisibility(View.GONE);

                // An existing file that is still uploading shows upload progress instead of the
                // play icon.
                if (DataManager.getInstance().getUploadVideoGroupMessage().containsKey(messageObj.getId())) {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                    holder.videoProgressLeft.setVisibility(View.VISIBLE);
                    holder.videoProgressLeft.setProgress(DataManager.getInstance().getUploadVideoGroupMessage().get(holder.message.getId()));
                }

            } else {
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                // If no download is running, the download icon shows unless the video is marked
                // expired. If a download is running, its progress replaces the icon.
                if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(messageObj.getId())) {
                    if (expired == 1) {
                        holder.videoStatusLeft.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusLeft.setVisibility(View.VISIBLE);
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                    holder.videoProgressLeft.setVisibility(View.VISIBLE);
                    holder.videoProgressLeft.setProgress(DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId()));
                }
            }

            // thumb_path is required. If it is missing, get returns null, the call throws, and the
            // catch block shows the expired placeholder.
            File thumbFile = new File(objMsg.get("thumb_path").getAsString());
            if (thumbFile.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);

                // The thumbnail is cleared and reloaded only when fReset is set. Without it the
                // current image stays, but the expired overlay below is still applied.
                if (fReset) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeft.setTag(holder.videoLeftMask);
                    String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbFile.getAbsolutePath()).getBytes());
                    Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                    // On a cache miss the view is sized from the stored dimensions, or from
                    // measuring the file when they are absent. The thumbnail then loads
                    // asynchronously at that size.
                    if (bitmap == null) {
                        if (image_width > 0 && image_height > 0) {
                            Point wantedSize = DataGenerator.getImageWidthHeightByAspectRatio(width_heigh_ratio, 0.80689657f);
                            holder.videoLeft.getLayoutParams().width = wantedSize.x;
                            holder.videoLeft.getLayoutParams().height = wantedSize.y;
                        } else {
                            Point imgSize = DataGenerator.measureImageSize(thumbFile);
                            holder.videoLeft.getLayoutParams().width = imgSize.x;
                            holder.videoLeft.getLayoutParams().height = imgSize.y;
                            objMsg.addProperty("image_width", holder.videoLeft.getLayoutParams().width);
                            objMsg.addProperty("image_height", holder.videoLeft.getLayoutParams().height);
                        }
                        // Writes the message JSON back on every uncached bind. In the measured
                        // branch this saves the new image_width and image_height, so later binds
                        // take the aspect-ratio branch. In the ratio branch the JSON is saved
                        // unchanged.
                        this.mDBManager.updateMessageById(messageObj.getId(), objMsg.toString());
                        int image_width_build = holder.videoLeft.getLayoutParams().width;
                        int image_height_build = holder.videoLeft.getLayoutParams().height;
                        boolean isRight = getForwardType(messageObj) == 0;
                        holder.videoLeftMask.getLayoutParams().width = image_width_build;
                        holder.videoLeftMask.getLayoutParams().height = image_height_build;
                        imageCache.newTask(context, holder.videoLeft).execute(thumbFile.getAbsolutePath(),
                                String.valueOf(image_width_build),
                                String.valueOf(image_height_build),
                                String.valueOf(isRight ? 1 : 0),
                                String.valueOf(1));

                    } else {
                        // On a cache hit the view takes the cached bitmap's pixel size, and the
                        // ratio calculation and the database write are skipped.
                        holder.videoLeft.getLayoutParams().width = bitmap.getWidth();
                        holder.videoLeft.getLayoutParams().height = bitmap.getHeight();
                        holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                        holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                        int image_width_build = holder.videoLeft.getLayoutParams().width;
                        int image_height_build = holder.videoLeft.getLayoutParams().height;
                        boolean isRight = getForwardType(messageObj) == 0;
                        // The suffix follows the last two arguments passed to newTask above: the
                        // side flag, then the literal 1.
                        String build_key = key + "_" + (isRight ? 1 : 0) + "_" + 1;
                        Bitmap buildBitmap = imageCache.getBitmapFromCache(build_key);
                        // If no rounded version is cached, it is built here on the calling thread
                        // and is not added to the cache. The radius is 8dp, so a density of 2.75
                        // gives 22 px.
                        if (buildBitmap == null) {
                            buildBitmap = Tools.getRoundedCornerBitmap(bitmap, (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), isRight, true);
                        }
                        holder.videoLeft.setImageBitmap(buildBitmap);
                    }
                }

                if (expired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);

                }


            } else {
                if (fReset) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                }
                // thumb_key is also required on this path. The preview URL is used only when
                // thumb_key is empty and preview_image_url is present.
                String thumbKey = objMsg.get("thumb_key").getAsString();
                if (thumbKey.length() == 0 && objMsg.has("preview_image_url"))
                    thumbKey = objMsg.get("preview_image_url").getAsString();
                if (expired == 1) {
                    holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                } else {
                    // Each thumbnail key is fetched at most once per adapter instance, because
                    // this method never removes entries. Rebinding the same row does not start a
                    // second download.
                    if (!downloadFile.contains(thumbKey)) {
                        downloadFile.add(thumbKey);
                        // Tests the original thumb_key, not thumbKey, because thumbKey may already
                        // hold the preview URL. An empty thumb_key goes to the preview fetch and
                        // any other value goes to the video thumbnail download.
                        if (objMsg.get("thumb_key").getAsString().length() == 0) {
                            getPreviewImage(holder, thumbKey);
                        } else {
                            new VideoDownloader(context).downloadVideoThumb(messageObj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error or missing required field ends here. The bubble falls back to a
            // 146dp square expired placeholder, which is 438 px at a density of 3.0.
            holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }
    }

    private void handleMsgTypeGifOwn(GroupChatMessageHolder holder, GroupChatMessage messageObj) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, messageObj, holder.gifFrameRight);

        holder.gifFrameRight.setPadding(0, 0, 0, 0);
        getMediaByGiphyId(messageObj, holder.gifRight);

        // Values 3 and 4 skip the status switch entirely, so these messages never show a read
        // count.
        if (messageObj.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (messageObj.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // In this handler, status 0 is pending, statuses 1 to 3 show read state, and any other
            // value only clears the text.
            switch (messageObj.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A pending message older than 15 minutes shows as failed. A newer one shows
                    // the sending icon and schedules a rebind.
                    if (SyncTimeUtil.getTime() - messageObj.getTrTime() > DateUtils.MINUTE_IN_MILLIS * 15) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only one delayed refresh is pending at a time, however many unsent rows
                        // bind. The later rebind checks the 15-minute age again, so a message sent
                        // 14m55s ago turns into the failure icon on the refresh at about 15m05s.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, DateUtils.SECOND_IN_MILLIS * 10);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    int readCount = getMessageReadCount(messageObj);
                    if (readCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setVisibility(View.INVISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped at " 99+", and both forms keep the
                            // leading space.
                            holder.textRead.setText(readCount > 99 ? " 99+" : " " + readCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }

        }
    }

    private void handleMsgTypeGif(GroupChatMessageHolder holder, GroupChatMessage messageObj) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, messageObj, holder.gifFrameLeft);

        holder.gifFrameLeft.setPadding(0, 0, 0, 0);
        getMediaByGiphyId(messageObj, holder.gifLeft);
    }

    private void handleMsgTypeFileOwn(GroupChatMessageHolder holder, GroupChatMessage messageObj) {
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);

        handleRightForwardedMsgUI(holder, messageObj, holder.fileFrameRight);
        holder.fileFrameRight.setPadding(0, 0, 0, 0);
        // Upload progress takes precedence over download progress. The share button is considered
        // only when neither transfer is running.
        if (DataManager.getInstance().getUploadingFileGroupMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileGroupMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(DataManager.getInstance().getUploadingFileGroupMessage().get(holder.message.getId()) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(messageObj.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if (DataManager.getInstance().getDownloadingGroupFileMessage() != null) {
                holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()));
                holder.textFileProgressRight.setText(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()) + " % ");
            }
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.INVISIBLE);
            holder.fileMaskRight.setBackground(null);
            if (messageObj.getTrTime() > expiredTime && !messageObj.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
        }

        // Unlike the video handler, this parse is not inside a try block. A body that is not a
        // JSON object throws to the caller.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        JsonObject objMsg = parser.parse(reader).getAsJsonObject();
        String file_name = this.getFileName(objMsg);
        holder.textFileNameRight.setText(file_name);
        holder.fileImageRight.setImageResource(Tools.getFileIconResource(file_name));
        double file_size = getFileSizeFromMsg(objMsg);
        // A size of zero or less hides the label but keeps its layout space.
        if (file_size > 0) {
            setFileSize(holder.textFileSizeRight, file_size);
        } else {
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);
        }

        if (messageObj.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (messageObj.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // The file handler maps status differently from the GIF handler. Here 0 and 1 are
            // pending, 2 to 4 show read state, and 404 shows failure. Any other value shows the
            // read icon with no count, or the read-to-delete countdown.
            switch (messageObj.getStatus()) {
                case 0:
                case 1:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                case 3:
                case 4:
                    int readCount = getMessageReadCount(messageObj);
                    if (readCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setVisibility(View.INVISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setText(readCount > 99 ? " 99+" : " " + readCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                case 404:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);

                    break;
                default:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (messageObj.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }

                    break;
            }

        }
    }

    private void handleMsgTypeFile(GroupChatMessageHolder holder, GroupChatMessage message) {
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);
        holder.fileFrameLeft.setPadding(0, 0, 0, 0);
        // Lenient mode accepts loosely formed JSON, but the parse is not wrapped here. A message
        // that is not a JSON object throws out of this method.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject msgJson = new JsonParser().parse(reader).getAsJsonObject();
        int fileExpired = 0;

        // A missing "expired" field counts as not expired (0).
        if (msgJson.get("expired") != null) {
            fileExpired = msgJson.get("expired").getAsInt();
        }
        // While a download is tracked, the bar and label show its stored percent, for example 45
        // as "45 % ".
        if (DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if(DataManager.getInstance().getDownloadingGroupFileMessage() != null) {
                holder.fileProgressLeft.setVisibility(View.VISIBLE);
                holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()));
                holder.textFileProgressLeft.setText(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()) + " % ");
            }
        } else {
            // check expired file
            if (fileExpired == 1) {
                holder.fileProgressLeft.setVisibility(View.INVISIBLE);
                holder.textFileProgressLeft.setText("Expired");
            }else {
                holder.fileDownloadingFrameLeft.setVisibility(View.INVISIBLE);
                holder.fileMaskLeft.setBackground(null);
                // The share button shows only for messages newer than the 30-day cutoff that are
                // not read-to-delete. Otherwise it keeps whatever visibility the recycled holder
                // already had.
                if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                    holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
                }
            }
        }
        String fileName = getFileName(msgJson);
        holder.textFileNameLeft.setText(getFileName(msgJson));
        holder.fileImageLeft.setImageResource(Tools.getFileIconResource(fileName));
        // The long size widens to double. A missing or non-numeric "file_size" gives 0, which
        // hides the size label.
        double fileSize = getFileSizeFromMsg(msgJson);
        if (fileSize > 0) {
            setFileSize(holder.textFileSizeLeft, fileSize);
        } else {
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns "" when "file_name" is absent or cannot be read as a string.
     */
    private String getFileName(JsonObject msgJson) {
        String fileName = "";
        try {
            if (msgJson.has("file_name")) {
                fileName = msgJson.get("file_name").getAsString();
            }
        } catch (Exception e) {}
        return fileName;
    }

    /**
     * Returns 0 when "file_size" is absent or cannot be read as a long.
     */
    private long getFileSizeFromMsg(JsonObject msgJson) {
        long fileSize = 0;
        try {
            if(msgJson.has("file_size")) {
                fileSize = msgJson.get("file_size").getAsLong();
            }
        } catch (Exception e) {}
        return fileSize;
    }

    private void handleMsgTypeAnnounceImage(GroupChatMessageHolder holder) {
        // The holder may be recycled, so the overlays are reset to hidden first and shown again
        // only when this message needs them.
        showContentFrameByType(holder, holder.imageFrameLeft);
        holder.imageForwardFrameLeft.setVisibility(View.GONE);
        holder.imgLeftMask.setVisibility(View.GONE);
        holder.imageForwardFrameLeft.setVisibility(View.GONE);
        holder.imageFrameLeft.setBackgroundResource(android.R.color.transparent);
        holder.imageFrameLeft.setPadding(0, 0, 0, 0);
        holder.imgLeftMask.setVisibility(View.GONE);
        holder.expiredLeftContainer.setVisibility(View.GONE);
        holder.imageMsgLeft.setVisibility(View.GONE);

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
            File imgFile = new File(imgData.get("image_path").getAsString());
            int imageExpired = (imgData.get("expired") != null ? imgData.get("expired").getAsInt() : 0);
            if (imgFile.exists()) {
                // The cache key is the Base64 form of the image's absolute path.
                String encoded = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imgFile.getAbsolutePath()).getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(encoded);
                if (bitmap == null) {
                    holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if (imageExpired == 1) {
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    } else {
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                    // reqWidth carries the WRAP_CONTENT constant (-2), not a pixel count. Only
                    // reqHeight is a pixel size: 290dp at density 2.0 gives 580px.
                    int reqWidth = holder.imgLeft.getLayoutParams().width;
                    int reqHeight = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setTag(holder.imgLeftMask);
                    imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), imgFile.getAbsolutePath(), String.valueOf(reqWidth), String.valueOf(reqHeight));
                    holder.imageMsgLeft.getLayoutParams().width = reqWidth;
                } else {
                    // With a cached bitmap, the image, its mask and the message frame all take the
                    // bitmap's own size.
                    holder.imgLeft.getLayoutParams().width = bitmap.getWidth();
                    holder.imgLeft.getLayoutParams().height = bitmap.getHeight();
                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setImageBitmap(bitmap);
                    holder.imageMsgLeft.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                }
                // An expired image keeps its picture but is covered by the mask and the expired
                // badge.
                if (imageExpired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                // No local file yet: the view shows a 146dp square placeholder, 292px at density
                // 2.0, until the download finishes and the list rebinds.
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                if (imageExpired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                // Downloads only when the attachment is not expired and no download for this key
                // is already running.
                if (imageExpired == 0 && !downloadFile.contains(imgData.get("image_key").getAsString())) {
                    downloadFile.add(imgData.get("image_key").getAsString());
                    FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                        int retry = 0;

                        @Override
                        public void onRequestSuccess(Object data) {
                            // The downloaded path decides the new stored type: 102 (image) or 105
                            // (file). The stored message text is rewritten with the local path,
                            // then the whole list is rebound so the row is drawn again with its
                            // new type.
                            try {
                                String path = (String) data;
                                if (PictureUtil.checkIsImage(path)) {
                                    String updateMsg = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), path, 0);
                                    mDBManager.updateGroupMessageById(holder.message.getId(), updateMsg);
                                    // announce image message type
                                    mDBManager.updateGroupMessageTypeById(holder.message.getId(), 102);
                                } else {
                                    long fileSize = Tools.getFileSize(path);
                                    String fileName = "";

                                    if (imgData.has("file_name")) {
                                        try {
                                            fileName = imgData.get("file_name").getAsString();
                                        } catch (Exception e) {
                                        }
                                    }

                                    String updateMsg = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, fileSize, path);
                                    mDBManager.updateGroupMessageById(holder.message.getId(), updateMsg);
                                    // announce file message type
                                    mDBManager.updateGroupMessageTypeById(holder.message.getId(), 105);
                                }
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onRequestFail(Exception e) {
                            // Retries the same request with this listener, so the counter carries
                            // across attempts. The counts go 0, 1 and 2 before each retry,
                            // allowing 3 retries (4 attempts in all). FileNotFoundException stops
                            // at once. Giving up frees the key, so a later bind may start a new
                            // download.
                            if (retry >= 3 || e instanceof FileNotFoundException)  {
                                downloadFile.remove(imgData.get("image_key").getAsString());
                            } else {
                                FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                            }
                            retry++;
                        }
                    }, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                }
            }
        } catch (Exception e) {
            // Any failure in this method, such as a missing "image_path" or "image_key" or a bad
            // parse, shows the same placeholder with the expired badge.
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
        }
    }

    private void handleMsgTypeAnnounceUnknown(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.announce_attach_not_support);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
    }

    /**
     * A loading row starts the attachment download. When it succeeds, the stored announce becomes
     * an image or file row.
     */
    private void handleMsgTypeAnnounceLoading(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.msg_loading);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
        // Parsing and the "image_key" lookup are not guarded. A bad message throws out of this
        // method after the loading text is already set.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
        if (!downloadFile.contains(imgData.get("image_key").getAsString())) {
            downloadFile.add(imgData.get("image_key").getAsString());
            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                int retry = 0;

                @Override
                public void onRequestSuccess(Object data) {
                    // Same outcome as the group-message path, but it writes to the announce
                    // records. Any exception here is dropped without being recorded.
                    try {
                        String path = (String) data;
                        if (PictureUtil.checkIsImage(path)) {
                            String updateMsg = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), path, 0);
                            mDBManager.updateAnnounceById(holder.message.getId(), updateMsg);
                            // announce image message type
                            mDBManager.updateAnnounceTypeById(holder.message.getId(), 102);
                        } else {
                            long fileSize = Tools.getFileSize(path);
                            String fileName = "";
                            if (imgData.has("file_name")) {
                                fileName = imgData.get("file_name").getAsString();
                            }
                            String updateMsg = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, fileSize, path);
                            mDBManager.updateAnnounceById(holder.message.getId(), updateMsg);
                            // announce file message type
                            mDBManager.updateAnnounceTypeById(holder.message.getId(), 105);
                        }
                        notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    if (retry >= 3 || e instanceof FileNotFoundException) {
                        downloadFile.remove(imgData.get("image_key").getAsString());
                    } else {
                        FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                    }
                    retry++;
                }
            }, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
        }
    }

    /**
     * Shows only the removal notice. If the string cannot be set, a single space is used instead.
     */
    private void handleMsgTypeDeleteMsg(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textDelMessageLeft.setText(R.string.removed_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeExpiredMsg(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textDelMessageLeft.setText(R.string.expired_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeDecodeFail(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textDelMessageLeft.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Own message that failed to decode: shown on the right side with the send progress indicator
     * hidden.
     */
    private void handleMsgTypeDecodeFailOwn(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        holder.imgProgress.setVisibility(View.GONE);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textDelMessageRight.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageRight.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageRight.setText(" ");
        }
    }

    /**
     * The join text and the hiding of progress and read state happen only when getConferenceCall()
     * is 1. Otherwise the views keep whatever the recycled holder last held.
     */
    private void handleMsgTypeGroupCallOwn(GroupChatMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartRight);
        if (msg.getConferenceCall() == 1) {
            String conferenceCall = this.context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtRight.setText(conferenceCall);
            holder.imgProgress.setVisibility(View.GONE);
            holder.textRead.setVisibility(View.GONE);
        }
    }

    /**
     * As with own calls, the join text is set only when getConferenceCall() is 1.
     */
    private void handleMsgTypeGroupCall(GroupChatMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartLeft);
        if (msg.getConferenceCall() == 1) {
            String conferenceCall = this.context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtLeft.setText(conferenceCall);
        }
    }

    /**
     * Binds an own sticker message on the right side, then the sending, failure, read-count or
     * read-to-delete indicators.
     */
    private void handleMsgTypeStickerOwn(GroupChatMessageHolder holder,
                                         GroupChatMessage message,
                                         MsgContentBean msgContentBean, boolean isMyMsg) {
        showContentFrameByType(holder, holder.stickerFrameRight);

        // textRead starts hidden so a recycled holder shows no stale read state before the status
        // branches set it.
        holder.textRead.setVisibility(View.INVISIBLE);

        if(msgContentBean.IsValid()){
            handleStickerQuoteMsg(holder, msgContentBean,true);

            String stickerPath = GlobalData.getStickerPathByType(msgContentBean.getProductId(), msgContentBean.getStickerId());
            File file = new File(stickerPath);
            if (file.exists()){
                if(Tools.isImageFileReadable(file)){
                    // 180 dp converted to pixels, e.g. density 2.0 gives 360 px on each side.
                    holder.stickerRight.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerRight.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerRight.setFailureListener(e -> Log.d(TAG, e.getMessage()));
                    Tools.displaySticker(context, holder.stickerRight, file.getAbsolutePath());
                }

            }else{
                // The tag and image are cleared before the download starts, so a recycled holder
                // does not keep showing another sticker. A successful download only triggers a
                // rebind, which then finds the file on disk.
                holder.stickerRight.setTag("");
                holder.stickerRight.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgContentBean.getProductId(), msgContentBean.getStickerId(), null,account);
            }
        }

        // fromDevice values 3 and 4 return before the status switch. Such rows never show a read
        // count or countdown, only the given icon.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        switch (message.getStatus()) {
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                //15分鐘以上時轉為傳送失敗
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // fNeedRefresh lets only one delayed refresh be pending at a time, however
                    // many pending rows are bound. The refresh runs 10 * 1000 = 10,000 ms later
                    // and clears the flag first, so the next bind can schedule another. It stops
                    // once no row is still pending and under 15 minutes old.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }

                break;
            case 1:
            case 2:
            case 3:
                int readCount = getMessageReadCount(message);
                if (readCount == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    // With no reads yet, a read-to-delete message still shows the fire icon and
                    // countdown. Otherwise the icon is cleared so a recycled row does not keep the
                    // previous row's read icon.
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                } else {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        // Counts above 99 are capped, e.g. 150 shows " 99+" and 7 shows " 7". The
                        // leading space separates the text from the read icon on its left.
                        holder.textRead.setText(readCount > 99 ? " 99+" : " "+ readCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }
                break;
            // Only the text is cleared here. The visibility and icons of textRead and imgProgress
            // stay as the previous binding left them.
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Binds a received sticker on the left. It shows no read state, and the stickerId and
     * productId decide the file path.
     */
    private void handleMsgTypeSticker(GroupChatMessageHolder holder,
                                      GroupChatMessage message,
                                      MsgContentBean msgContentBean, boolean isMyMsg) {
        showContentFrameByType(holder, holder.stickerFrameLeft);

        if(msgContentBean.IsValid()){
            handleStickerQuoteMsg(holder, msgContentBean,false);

            String stickerPath = GlobalData.getStickerPathByType(msgContentBean.getProductId(), msgContentBean.getStickerId());
            File file = new File(stickerPath);
            if (file.exists()) {
                if(Tools.isImageFileReadable(file)){
                    holder.stickerLeft.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerLeft.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerLeft.setFailureListener(e -> Log.d(TAG, e.getMessage()));

                    Tools.displaySticker(context, holder.stickerLeft, file.getAbsolutePath());
                }else{
                    Log.d(TAG, "wait for download sticker");
                    holder.stickerLeft.setImageResource(android.R.color.transparent);
                    AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                }
            } else {
                // Clears the recycled view before downloading. The rebind after success draws the
                // sticker from disk.
                holder.stickerLeft.setTag("");
                holder.stickerLeft.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: "+ e.toString());
                    }
                }, msgContentBean.getProductId(), msgContentBean.getStickerId(), null,account);
            }
        }
    }

    /**
     * Binds an own contact-card message: an avatar from the JSON body, the display name and an
     * arrow, then the same status indicators as other own messages.
     */
    private void handleMsgTypeContactInfoOwn(GroupChatMessageHolder holder, GroupChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);

        // The quote, comment, forward and URL-preview frames are hidden because a contact card
        // shows none of them and the holder may be reused from a text message.
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.textMessageRight.setTextColor(textDefaultColor);

        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String userId = "";
        String displayName = "";
        String avatarKey = "";
        // The fields are read in order display_name, user_name, photo_key. A missing key makes
        // getAsString throw. The exception is recorded, and that field and the ones after it keep
        // their empty defaults, while earlier ones keep what was parsed.
        try {
            JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            displayName = jsonObject.get("display_name").getAsString();
            userId = jsonObject.get("user_name").getAsString();
            avatarKey = jsonObject.get("photo_key").getAsString();
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable arrowDrawable = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);

        // A userId starting with "@" loads its photo from the persistence domain under
        // "BotPhoto/". An empty photo key goes straight to the themed default avatar without any
        // network load.
        if(userId.startsWith("@")){
            if(!avatarKey.isEmpty()){
                String path = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/"+ avatarKey;
                Bitmap bitmap  =ImageCache.getInstance().getBitmap(path, String.valueOf(38));
                if(bitmap!=null){
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }else{
                    // With submit() and no view target, the listener is the only place the result
                    // reaches the view. It sets the drawable whenever the load finishes, after
                    // this method has returned.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(path)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // On load failure the themed default avatar is shown instead.
                                    // The cast requires that attribute to resolve to a bitmap
                                    // drawable.
                                    Bitmap defaultBitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(defaultBitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                                    AndroidUtilities.runOnUIThread(() -> holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null));
                                    // Returning false leaves Glide's own handling of the result
                                    // unchanged.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // The cache entry is written under the encoded path plus
                                    // "_38". Keep the suffix in step with the size "38" passed to
                                    // getBitmap above, or later binds will miss the cache and
                                    // reload.
                                    String url = SecureKeyUtil.getInstance().encodeMessageToBase64(path.getBytes()) + "_38";
                                    ImageCache.getInstance().addBitmapToCache(url, resource);

                                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                                    AndroidUtilities.runOnUIThread(() -> holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null));
                                    return false;
                                }
                            }).submit();
                }
            }else{
                Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
            }
        }
        else if(userId.equals(account)){
            // With no thumb key or no small thumb on disk, the own avatar is generated from
            // account and nickname. Otherwise the large thumb is looked up in the cache at size
            // 38, and a miss falls back to the generated avatar.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if(bitmap!=null){
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }else{
                    bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }
            }
        }
        else {
            // Other users fall back to an avatar generated from userId and displayName when there
            // is no photo key or no small thumb on disk, and also when the cache misses.
            if (avatarKey.isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(userId, "s",account))) {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(userId, displayName);
                Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(userId, "s", account), String.valueOf(38));
                if(bitmap!=null){
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }else{
                    bitmap = ImageCache.getInstance().getPhoto(userId, displayName);
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }
            }
        }
        // Contact cards have a fixed width (min equals max), at most two lines ending in an
        // ellipsis, and 16 sp text. The width and text size stay set on the view once it is
        // reused.
        holder.textMessageRight.setMaxLines(2);
        holder.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);

        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(displayName);

        holder.textMessageRight.setMinWidth(contactInfoSize);
        holder.textMessageRight.setMaxWidth(contactInfoSize);
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Same early returns for fromDevice 3 and 4 as in the sticker branch. Everything before
        // this line, the card itself, is still bound.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        switch (message.getStatus()) {
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                //15分鐘以上時轉為傳送失敗
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // Same single pending refresh as in the sticker branch. Both branches share
                    // the one fNeedRefresh flag, so they never stack timers.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 1:
            case 2:
            case 3:
                int readCount = getMessageReadCount(message);
                if (readCount == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }

                } else {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        holder.textRead.setText(readCount > 99 ? " 99+" : " "+ readCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Draws a contact card in the left text bubble: an avatar on the left, the display name, and
     * an arrow on the right. The message body is JSON with display_name, user_name and photo_key.
     */
    private void handleMsgTypeContactInfo(GroupChatMessageHolder holder, GroupChatMessage msg) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        String display_name = "";
        String account_name = "";
        String photo_name = "";
        // A missing key makes get() return null and throws inside the try. Fields read before that
        // key keep their values, and the rest stay empty. The card is still drawn rather than
        // dropped.
        try {
            final JsonObject jsonObject = this.jsonParser.parse(msg.getMsg()).getAsJsonObject();
            display_name = jsonObject.get("display_name").getAsString();
            account_name = jsonObject.get("user_name").getAsString();
            photo_name = jsonObject.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Every branch below puts this arrow at the end of the text, so it is resolved once from
        // the theme attribute.
        Drawable arrowDrawable = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);
        // Accounts starting with "@" take their photo from the BotPhoto path on the persistence
        // domain, not from local thumbnail files.
        if (account_name.startsWith("@")) {
            if (!photo_name.isEmpty()) {
                String resourceUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photo_name;
                // The "38" tag selects the cached size variant. Other lookups in this class use
                // "18" for post and kanban thumbnails.
                Bitmap bitmap = ImageCache.getInstance().getBitmap(resourceUrl, String.valueOf(38));
                if (bitmap != null) {
                    // Scaling comes before rounding so roundSize applies to the final square of
                    // contactInfoPhotoSize pixels. Rounding first would scale the corner radius
                    // too.
                    bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                    bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                } else {
                    // submit() has no view target, so the drawable is applied by hand in both
                    // callbacks. Each returns false so Glide still runs its own handling.
                    GlideApp.with(context).asBitmap().load(resourceUrl).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The cast needs drawable_avatar_offcial to resolve to a bitmap
                            // resource. A vector or other drawable type would throw a
                            // ClassCastException here.
                            Drawable drawable = context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                            Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), contactInfoPhotoSize, contactInfoPhotoSize, true);
                            bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                            AndroidUtilities.runOnUIThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null));
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The key is the Base64 of the same URL used for the lookup above,
                            // plus the "_38" suffix. The size tag here has to stay in step with
                            // the one in the getBitmap call.
                            String key = SecureKeyUtil.getInstance().encodeMessageToBase64(resourceUrl.getBytes()) + "_38";
                            ImageCache.getInstance().addBitmapToCache(key, resource);
                            // The unscaled bitmap goes into the cache first. The copy shown in the
                            // card is scaled and rounded afterwards.
                            resource = Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true);
                            resource = PictureUtil.getRoundedCornerBitmap(resource, roundSize);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resource);
                            AndroidUtilities.runOnUIThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null));
                            return false;
                        }
                    }).submit();
                }
            } else {
                // Without a photo key the bot gets the themed official avatar and no network
                // request is made.
                Drawable drawable = context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), contactInfoPhotoSize, contactInfoPhotoSize, true);
                bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else if (account_name.equals(this.account)) {
            // An empty thumb key means no stored photo. Every fallback here uses getPhoto with the
            // account and its nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty()) {
                File f = new File(PictureUtil.getMyThumbPath("s", this.account));
                if (f.exists()) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", this.account), String.valueOf(38));
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                    bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else {
            // Other users: the card's photo_key only decides whether a local thumbnail is tried.
            // The fallback uses the card's user_name and display_name.
            if (!photo_name.isEmpty()) {
                if (this.checkPhotoExists(PictureUtil.getThumbPath(account_name, "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(account_name, "s", this.account), String.valueOf(38));
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(account_name, display_name);
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(account_name, display_name);
                    bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                    bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account_name, display_name);
                bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        }

        // A fixed width (min equals max) keeps every contact card the same size whatever the name
        // length. Names over two lines end with an ellipsis.
        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        // The holder is reused, so color, size and width are set every time instead of relying on
        // the layout defaults.
        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(display_name);
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.frameQuoteLeft.setVisibility(View.GONE);
    }

    /**
     * Resets the holder to a plain left-side message: media frames hidden, right and center rows
     * hidden.
     */
    private void initMsgContent(GroupChatMessageHolder holder) {
        holder.imageFrameLeft.setVisibility(View.GONE);
        holder.videoFrameLeft.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.VISIBLE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
    }

    /**
     * For the viewer's own messages, note type 1 shows the reminder icon. The read label is made
     * INVISIBLE, not GONE, so the row keeps its layout.
     */
    private void handleNoteTypeOwn(GroupChatMessageHolder holder, GroupChatMessage msg) {
        if (msg.getNoteType() == 1) {
            holder.rightRemindImg.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.INVISIBLE);
        } else {
            holder.rightRemindImg.setVisibility(View.GONE);
        }
    }

    /**
     * Left-side counterpart of handleNoteTypeOwn. Any note type other than 1 hides the icon.
     */
    private void handleNoteType(GroupChatMessageHolder holder, GroupChatMessage msg) {
        if (msg.getNoteType() == 1) {
            holder.leftRemindImg.setVisibility(View.VISIBLE);
        } else {
            holder.leftRemindImg.setVisibility(View.GONE);
        }
    }

    /**
     * Avatar for kanban posts, using the "18" size variant. The contact is looked up with a second
     * argument of 0L, unlike the other thumbnail helpers.
     */
    private void handleKanbanThumbView(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        if (msg.getOwner().equals(this.account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty()) {
                // For the viewer's own thumbnail the path is built with a null account name.
                if (this.checkPhotoExists(PictureUtil.getThumbPath(null, "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", this.account), String.valueOf(18));
                    if (bitmap != null) {
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            // Other owners go through the contact's photo key. A missing or empty key goes
            // straight to getPhoto.
            Contact contact = getOrCreateContact(msg.getOwner(), 0L);
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                if (this.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(18));
                    if (bitmap != null) {
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Avatar for posts. Bot contacts load through Glide, and others use the "18" cached thumbnail
     * or getPhoto.
     */
    private void handlePostThumbView(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        Contact contact = getOrCreateContact(msg.getOwner());
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                // Rounded with radius 4. A failed load shows the themed official avatar.
                GlideApp
                        .with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgPostMemberThumb);
            } else {
                holder.imgPostMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                if (this.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(18));
                    if (bitmap != null) {
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        }
        // The contact is captured when the view is bound. Taps on the viewer's own avatar never
        // open a card.
        holder.imgPostMemberThumb.setOnClickListener(v -> {
            if (!this.showCheckBox) {
                if (!contact.getAccountName().equals(this.account))
                    this.listener.onShowContactCard(contact);
            }
        });
    }

    /**
     * Avatar beside a normal chat message. The click rule matches handlePostThumbView.
     */
    private void handleThumbView(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.imgMemberThumb.setVisibility(View.VISIBLE);
        Contact contact = getOrCreateContact(msg.getOwner());
        setThumbView(holder, contact, holder.message);
        holder.imgMemberThumb.setOnClickListener(v -> {
            if (!this.showCheckBox) {
                if (!contact.getAccountName().equals(this.account))
                    this.listener.onShowContactCard(contact);
            }
        });
    }

    /**
     * Read-to-delete messages show a countdown. A burn_time of 0 uses the ic_fire_norma icon, and
     * any other value uses ic_nav_fire.
     */
    private void handleIsReadToDeleteMsg(GroupChatMessageHolder holder, GroupChatMessage msg) {
        if (msg.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);
            if (msg.getBurn_time() == 0) {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
            } else {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
            }
            // The remaining count is taken from SyncTimeUtil.getTime(), so the label only changes
            // when the view is bound again.
            holder.textCountDownTimeLeft.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
        } else {
            // INVISIBLE keeps the countdown's space so bubbles line up whether or not a message
            // burns.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);
        }
    }

    private void handlePostUserName(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.textPostUserName.setVisibility(View.VISIBLE);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (msg.getMsgType() != 101 && msg.getMsgType() != 102 && msg.getMsgType() != 105
                && msg.getMsgType() != 103 && msg.getMsgType() != 104) {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        } else {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        }
    }

    private void handleImageThumb(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.textUserName.setVisibility(View.VISIBLE);
        if (msg.getMsgType() != 101 && msg.getMsgType() != 102 && msg.getMsgType() != 105
                && msg.getMsgType() != 103 && msg.getMsgType() != 104) {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textUserName.setText(contact.getNameForDisplay());
            // The animation is reset on every bind so a reused holder does not keep showing it for
            // another sender.
            holder.speakerAnimation.setVisibility(contact.getAccountName().equals(this.speakerAccount) ? View.VISIBLE : View.GONE);
        } else {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textUserName.setText(contact.getNameForDisplay());
            holder.speakerAnimation.setVisibility(contact.getAccountName().equals(this.speakerAccount) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null contact returns at once and leaves whatever image the reused holder already had. Chat
     * avatars use the "38" size variant.
     */
    private void setThumbView(GroupChatMessageHolder holder, Contact contact, GroupChatMessage msg) {
        if (contact == null) return;
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                GlideApp
                        .with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                // The thumbnail path depends on both the contact and the viewer account. A file
                // that is present but not cached still falls back to getPhoto.
                if (this.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(38));
                    if (bitmap != null) {
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Downloads the preview for the holder's message. On success it stores the local path into the
     * message and refreshes the list.
     */
    private void getPreviewImage(GroupChatMessageHolder holder, String file_url){
        final GroupChatMessage previewMsg = holder.message;
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            int retry = 0;
            @Override
            public void onRequestSuccess(Object o) {
                try{
                    // Lenient mode lets a stored payload that is not strict JSON still parse. A
                    // payload that is not a JSON object throws and is caught below.
                    JsonReader reader = new JsonReader(new StringReader(previewMsg.getMsg()));
                    reader.setLenient(true);
                    JsonObject jobj = new JsonParser().parse(reader).getAsJsonObject();
                    // When the payload carries a zip_password, the download is an encrypted
                    // archive. It is extracted next to the downloaded file, and the path of the
                    // extracted file is stored instead of the archive path.
                    if(jobj.has("zip_password")){
                        ZipUtil.extractAll((String) o, o + "_folder", jobj.get("zip_password").getAsString());
                        File dir = new File(o + "_folder");
                        // Only one extracted entry is expected: the first name listed becomes the
                        // thumbnail. An empty or missing folder throws here, the catch below
                        // swallows it, and the stored message keeps no thumb_path.
                        File file = new File(dir,dir.list()[0]);
                        jobj.addProperty("thumb_path", file.getAbsolutePath());
                        new File(o.toString()).delete();
                    }else {
                        jobj.addProperty("thumb_path", o.toString());
                    }
                    // The thumb_path is written back into the message JSON before the list is
                    // refreshed, so the next bind reads it from the message.
                    mDBManager.updateGroupMessageById(previewMsg.getId(), jobj.toString());
                    // Only the account's own messages get a status change. Type 2 moves to status
                    // 3 and type 6 to status 4, both through the "if newer" update; other types
                    // keep their status.
                    if(previewMsg.getOwner().equals(account)){
                        if(previewMsg.getMsgType() == 2){
                            mDBManager.updateGroupMessageStatusIfNewer(previewMsg.getId(), 3);
                        }else if(previewMsg.getMsgType() == 6){
                            mDBManager.updateGroupMessageStatusIfNewer(previewMsg.getId(), 4);
                        }
                    }
                    previewMsg.setMsg(jobj.toString());
                    notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // The URL leaves downloadFile whether or not the message was parsed and
                    // updated, so a bad payload cannot pin it in the list.
                    downloadFile.remove(file_url);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // The counter rises after each retry is issued, so a failing download is retried
                // three times (four attempts in all) before giving up. A FileNotFoundException
                // gives up at once.
                if(retry >= 3 || e instanceof FileNotFoundException){
                    downloadFile.remove(file_url);
                }else{
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                }
                retry +=1;
            }
        },file_url, null, account);
    }

    private void setFeedbackRecord(GroupChatMessageHolder holder, GroupChatMessage message){
        LinearLayout recordFrame;
        TextView agreeCountText, disagreeCountText, heartCountText;
        ImageView agreeImg, disagreeImg, heartImg;
        // The account's own messages use the right-side views and everyone else's use the left
        // side; the same split applies across the holder.
        if(message.getOwner().equals(account)){
            recordFrame = holder.rightRecordFrame;
            agreeCountText = holder.rightAgreeCountText;
            disagreeCountText = holder.rightDisagreeCountText;
            heartCountText = holder.rightHeartCountText;
            agreeImg = holder.rightAgreeImg;
            disagreeImg = holder.rightDisagreeImg;
            heartImg = holder.rightHeartImg;
        }else{
            recordFrame = holder.leftRecordFrame;
            agreeCountText = holder.leftAgreeCountText;
            disagreeCountText = holder.leftDisagreeCountText;
            heartCountText = holder.leftHeartCountText;
            agreeImg = holder.leftAgreeImg;
            disagreeImg = holder.leftDisagreeImg;
            heartImg = holder.leftHeartImg;
        }
        // A message with no global id (zero or less) or an empty record never shows reactions, and
        // the record is not parsed.
        if(message.getGlobalId() <= 0 || message.getFeedbackRecord().isEmpty()){
            recordFrame.setVisibility(View.GONE);
        }else{
            FeedbackRecordBean record = new FeedbackRecordBean(message.getFeedbackRecord());
            if(record.getAgreeCount() == 0 && record.getDisagreeCount() == 0 && record.getHeartCount() == 0){
                recordFrame.setVisibility(View.GONE);
            }else {
                // Each branch below sets both visibility states explicitly, so nothing left from
                // an earlier bind of the same holder shows through.
                int total = record.getAgreeCount() + record.getDisagreeCount() + record.getHeartCount();
                if (record.getAgreeCount() == 0) {
                    agreeImg.setVisibility(View.GONE);
                    agreeCountText.setVisibility(View.GONE);
                } else {
                    agreeImg.setVisibility(View.VISIBLE);
                    // Counts appear only when more than one reaction exists in total. A single
                    // agree shows just its icon, while one agree plus one heart shows "1" beside
                    // each.
                    if (total > 1) {
                        agreeCountText.setText(String.valueOf(record.getAgreeCount()));
                        agreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        agreeCountText.setVisibility(View.GONE);
                    }
                }
                if (record.getDisagreeCount() == 0) {
                    disagreeCountText.setVisibility(View.GONE);
                    disagreeImg.setVisibility(View.GONE);
                } else {
                    disagreeImg.setVisibility(View.VISIBLE);
                    if (total > 1) {
                        disagreeCountText.setText(String.valueOf(record.getDisagreeCount()));
                        disagreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        disagreeCountText.setVisibility(View.GONE);
                    }
                }
                if (record.getHeartCount() == 0) {
                    heartImg.setVisibility(View.GONE);
                    heartCountText.setVisibility(View.GONE);
                } else {
                    heartImg.setVisibility(View.VISIBLE);
                    if (total > 1) {
                        heartCountText.setText(String.valueOf(record.getHeartCount()));
                        heartCountText.setVisibility(View.VISIBLE);
                    } else {
                        heartCountText.setVisibility(View.GONE);
                    }
                }
                recordFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click and menu handlers on these views can read the bound message from the plain tag. This
     * must be called on every bind so a reused holder does not report its previous message.
     */
    private void setMessageToTag(GroupChatMessageHolder holder, GroupChatMessage message){
        holder.textMessageFrameRight.setTag(message);
        holder.textMessageFrameLeft.setTag(message);
        holder.textMessageRight.setTag(message);
        holder.textMessageLeft.setTag(message);
        holder.textHtmlMessageRight.setTag(message);
        holder.textHtmlMessageLeft.setTag(message);
        holder.textQuoteTitleRight.setTag(message);
        holder.textQuoteTitleLeft.setTag(message);
        holder.textQuoteContentRight.setTag(message);
        holder.textQuoteContentLeft.setTag(message);
        holder.textDelMessageLeft.setTag(message);
        holder.imageFrameLeft.setTag(message);
        holder.imageFrameRight.setTag(message);
        holder.audioMessageLeft.setTag(message);
        holder.audioMessageRight.setTag(message);
        holder.imgLeftAudioStatus.setTag(message);
        holder.imgRightAudioStatus.setTag(message);
        holder.videoFrameLeft.setTag(message);
        holder.videoFrameRight.setTag(message);
        holder.gifFrameLeft.setTag(message);
        holder.gifFrameRight.setTag(message);
        holder.fileFrameRight.setTag(message);
        holder.fileFrameLeft.setTag(message);
        holder.fileDownloadingFrameRight.setTag(message);
        holder.fileDownloadingFrameLeft.setTag(message);
        holder.stickerFrameRight.setTag(message);
        holder.stickerFrameLeft.setTag(message);
        holder.textDurationRight.setTag(message);
        holder.textDurationLeft.setTag(message);
        holder.textGroupCallMsg.setTag(message);
        holder.groupCallStartLeft.setTag(message);
        holder.groupCallStartRight.setTag(message);
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);
        holder.centerMessage.setTag(message);
        holder.framePostCommentLeft.setTag(message);
        holder.framePostCommentRight.setTag(message);
        holder.sharePostFrameRight.setTag(message);
        holder.sharePostFrameLeft.setTag(message);
        holder.shareKanbanCardFrameRight.setTag(message);
        holder.shareKanbanCardFrameLeft.setTag(message);
        holder.mapViewLayoutLeft.setTag(message);
        holder.mapViewLayoutRight.setTag(message);
    }

    /**
     * The type is stored under the R.id.tag_dialog_type key, so it sits beside the message stored
     * as the plain tag by setMessageToTag without replacing it.
     */
    private void setDialogTypeToTag(GroupChatMessageHolder holder, int type){
        holder.textMessageFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.textMessageRight.setTag(R.id.tag_dialog_type, type);
        holder.textMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.textHtmlMessageRight.setTag(R.id.tag_dialog_type, type);
        holder.textHtmlMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteContentRight.setTag(R.id.tag_dialog_type, type);
        holder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, type);
        holder.textDelMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.imageFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.imageFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.audioMessageLeft.setTag(R.id.tag_dialog_type, type);
        holder.audioMessageRight.setTag(R.id.tag_dialog_type, type);
        holder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, type);
        holder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, type);
        holder.videoFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.videoFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.gifFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.gifFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.fileFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.fileFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.stickerFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.stickerFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.textDurationRight.setTag(R.id.tag_dialog_type, type);
        holder.textDurationLeft.setTag(R.id.tag_dialog_type, type);
        holder.textGroupCallMsg.setTag(R.id.tag_dialog_type, type);
        holder.groupCallStartLeft.setTag(R.id.tag_dialog_type, type);
        holder.groupCallStartRight.setTag(R.id.tag_dialog_type, type);
        holder.sharePostFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.sharePostFrameLeft.setTag(R.id.tag_dialog_type, type);
        holder.shareKanbanCardFrameRight.setTag(R.id.tag_dialog_type, type);
        holder.shareKanbanCardFrameLeft.setTag(R.id.tag_dialog_type, type);
    }

    private void setFileSize(TextView textView, double size_val){
        String size_name = "Byte";
        double size = size_val;
        // The limits are strict: 1024 bytes stays "1024.00Byte", while 1536 bytes gives "1.50KB".
        // MB is the largest unit, so 3 GiB prints as "3072.00MB".
        if(size > 1024){
            size = size/1024;
            size_name = "KB";
        }
        if(size > 1024){
            size = size/1024;
            size_name = "MB";
        }
        textView.setVisibility(View.VISIBLE);
        // Locale.ENGLISH keeps the decimal point a '.' whatever the device locale. No space is
        // placed between the number and the unit.
        textView.setText(context.getString(R.string.size)+": " +  String.format(Locale.ENGLISH,"%.2f",size)+ size_name);
    }

    private void showContentFrameByType(GroupChatMessageHolder holder, View view){
        View[] views = new View[]{
                holder.audioMessageLeft, holder.textMessageFrameLeft, holder.imageFrameLeft, holder.videoFrameLeft, holder.fileFrameLeft,
                holder.audioMessageRight, holder.textMessageFrameRight, holder.imageFrameRight, holder.videoFrameRight, holder.fileFrameRight,
                holder.textDelMessageLeft, holder.gifFrameLeft, holder.gifFrameRight, holder.stickerFrameRight, holder.stickerFrameLeft,
                holder.groupCallStartLeft, holder.groupCallStartRight, holder.sharePostFrameLeft, holder.sharePostFrameRight
                , holder.shareKanbanCardFrameRight, holder.shareKanbanCardFrameLeft, holder.mapViewLayoutRight, holder.mapViewLayoutLeft
        };
        // Exactly one listed view ends up visible. Passing a view that is not in the list hides
        // all of them.
        for(View v : views){
            if(v == view){
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the nickname editor with update type 1 and the contact, then closes the open function
     * dialog.
     */
    private void goEditNickName(Contact contact){
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_UPDATE_TYPE", 1);
        bundle.putParcelable("PARAM_CONTACT", contact);
        context.goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void unregisterContextMenu(GroupChatMessageHolder holder){
        context.unregisterForContextMenu(holder.imageFrameLeft);
        context.unregisterForContextMenu(holder.imageFrameRight);
        context.unregisterForContextMenu(holder.gifFrameLeft);
        context.unregisterForContextMenu(holder.gifFrameRight);
        context.unregisterForContextMenu(holder.textDelMessageLeft);
        context.unregisterForContextMenu(holder.audioMessageLeft);
        context.unregisterForContextMenu(holder.audioMessageRight);
        context.unregisterForContextMenu(holder.videoFrameLeft);
        context.unregisterForContextMenu(holder.videoFrameRight);
        context.unregisterForContextMenu(holder.fileFrameRight);
        context.unregisterForContextMenu(holder.fileFrameLeft);
        context.unregisterForContextMenu(holder.textMessageRight);
        context.unregisterForContextMenu(holder.textMessageLeft);
        context.unregisterForContextMenu(holder.textHtmlMessageRight);
        context.unregisterForContextMenu(holder.textHtmlMessageLeft);
        context.unregisterForContextMenu(holder.stickerFrameLeft);
        context.unregisterForContextMenu(holder.stickerFrameRight);
        context.unregisterForContextMenu(holder.groupCallMsgFrame);
        context.unregisterForContextMenu(holder.groupCallStartRight);
        context.unregisterForContextMenu(holder.groupCallStartLeft);
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
        context.unregisterForContextMenu(holder.centerMessage);
        context.unregisterForContextMenu(holder.framePostCommentLeft);
        context.unregisterForContextMenu(holder.framePostCommentRight);
        context.unregisterForContextMenu(holder.sharePostFrameLeft);
        context.unregisterForContextMenu(holder.sharePostFrameRight);
    }

    /**
     * This list mirrors unregisterContextMenu. A view added to one list must be added to the
     * other, or it keeps or misses a context menu across binds.
     */
    private void registerContextMenu(GroupChatMessageHolder holder){
        context.registerForContextMenu(holder.imageFrameLeft);
        context.registerForContextMenu(holder.imageFrameRight);
        context.registerForContextMenu(holder.gifFrameLeft);
        context.registerForContextMenu(holder.gifFrameRight);
        context.registerForContextMenu(holder.textDelMessageLeft);
        context.registerForContextMenu(holder.audioMessageLeft);
        context.registerForContextMenu(holder.audioMessageRight);
        context.registerForContextMenu(holder.videoFrameLeft);
        context.registerForContextMenu(holder.videoFrameRight);
        context.registerForContextMenu(holder.fileFrameRight);
        context.registerForContextMenu(holder.fileFrameLeft);
        context.registerForContextMenu(holder.textMessageRight);
        context.registerForContextMenu(holder.textMessageLeft);
        context.registerForContextMenu(holder.textHtmlMessageRight);
        context.registerForContextMenu(holder.textHtmlMessageLeft);
        context.registerForContextMenu(holder.stickerFrameLeft);
        context.registerForContextMenu(holder.stickerFrameRight);
        context.registerForContextMenu(holder.groupCallMsgFrame);
        context.registerForContextMenu(holder.groupCallStartRight);
        context.registerForContextMenu(holder.groupCallStartLeft);
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
        context.registerForContextMenu(holder.centerMessage);
        context.registerForContextMenu(holder.framePostCommentLeft);
        context.registerForContextMenu(holder.framePostCommentRight);
        context.registerForContextMenu(holder.sharePostFrameLeft);
        context.registerForContextMenu(holder.sharePostFrameRight);
    }

    private void goFreeCallActivity(Contact contact, boolean audioOnly){
        // Both camera and microphone must already be granted. Otherwise the flag is set, the
        // request is made with code 0 and no call starts, so the user has to start it again after
        // granting.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            mChatRoomActivity.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {

            if (context instanceof GroupChatRoomActivity) ((GroupChatRoomActivity) context).freeCallAction(contact, false);
            else ((AnonymousRoomActivity) context).freeCallAction(contact, false);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    /**
     * Play voice.
     *
     * @param message the message
     */
    public void playVoice(GroupChatMessage message) {
        playingMessage = message;
        JsonReader jsonReader = new JsonReader(new StringReader(message.getMsg()));
        jsonReader.setLenient(true);
        JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();
        String voicePath = jsonObject.get("voice_path").getAsString();
        File file = new File(voicePath);
        // With no local file, the audio is downloaded by voice_key. Playback then restarts through
        // the recursive call below.
        if (!file.exists()) {

            String voiceKey = jsonObject.get("voice_key").getAsString();
            if (voiceKey == null || voiceKey.isEmpty()) {
                return;
            }
            String token = PreferenceUtil.getInstance().getToken(account);
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    try {
                        // The zip password is read from the original message JSON, not from the
                        // current msg.
                        JsonReader jsonReader = new JsonReader(new StringReader(message.getOriMsg()));
                        jsonReader.setLenient(true);
                        JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();
                        if (jsonObject.has("zip_password")) {
                            ZipUtil.extractAll((String) response, response + "_folder", jsonObject.get("zip_password").getAsString());
                            File rootFile = new File(((String) response) + "_folder");
                            // The first entry listed in the extracted folder is taken as the voice
                            // file. File.list() does not guarantee any order.
                            jsonObject.addProperty("voice_path", new File(rootFile, rootFile.list()[0]).getAbsolutePath());
                            // deleteOnExit only schedules the archive for removal when the JVM
                            // exits, not now.
                            new File(response.toString()).deleteOnExit();
                        } else {
                            jsonObject.addProperty("voice_path", response.toString());
                        }
                        // The database and the in-memory message are updated before the recursive
                        // call, so that call finds the file and goes straight to playback.
                        mDBManager.updateMessageById(message.getId(), jsonObject.toString());
                        message.setMsg(jsonObject.toString());
                        playVoice(message);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onRequestFail(Exception errorMsg) {
                    if (errorMsg instanceof FileNotFoundException) {
                        Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }, account, token, voiceKey, voiceKey + ".mp4", null, account);
        } else {
            try {
                Uri myUri = Uri.parse(voicePath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // The earpiece is used when audio mode is on or a headset is connected. Otherwise
                // the speakerphone is left as it was.
                if (audioMode || Tools.isHeadSetConnected(mChatRoomActivity)) {
                    audioManager.setSpeakerphoneOn(false); // turn off the speaker phone.
                }
                // On completion, the message is marked played (status 1) in the list and the
                // database. The player is reset for reuse, the screen-on flag is released, and the
                // activity is asked for the next voice message.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        updateChatListPlayStatus(message, 1);
                        mDBManager.updateGroupMessagePlayStatusById(message.getId(), 1);
                        playingMessage = null;
                        mp.stop();
                        mp.reset();
                        mChatRoomActivity.removeScreenOnFlag();
                        notifyDataSetChanged();
                        if (mChatRoomActivity instanceof GroupChatRoomActivity) ((GroupChatRoomActivity) mChatRoomActivity).getGroupVoiceMessageToPlay(message);
                        else ((AnonymousRoomActivity) mChatRoomActivity).getGroupVoiceMessageToPlay(message);
                    }
                });
                // setDataSource needs the player in its idle state. Callers stop and reset it
                // before starting another message.
                mediaPlayer.setDataSource(context,
                        myUri); // Go to initialize state
                // prepare() is synchronous and blocks until the source is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
                mChatRoomActivity.addScreenOnFlag();
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.reset();
                playingMessage = null;
                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        }
    }

    public boolean isMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Every entry with the same id is updated, not just the first.
     */
    public void updateChatListPlayStatus(GroupChatMessage message, int status) {
        for (GroupChatMessage msg : chatList) {
            if (msg.getId() == message.getId()) {
                msg.setPlay_status(status);
            }
        }
    }

    public void setChatMessage(List<GroupChatMessage> messageArrayList, boolean shouldNeedRefresh, int unreadIndex, boolean needRefreshDayList, String speakerAccount) {
        this.speakerAccount = speakerAccount;
        // The adapter keeps its own copy, so later changes to the caller's list do not reach it.
        chatList = new ArrayList<>(messageArrayList);
        // Each selected entry is swapped for the new instance with the same id, so the selection
        // points at current objects. Entries with no match keep their old instance.
        for (int i = 0; i < selectMessage.size(); i++) {
            for (GroupChatMessage msg : chatList) {
                if (msg.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, msg);
                    break;
                }
            }
        }
        if (chatList.size() > 0)
            lastChatMessage = chatList.get(chatList.size() - 1);
        setFirstDayList();
        // -1 means there is no unread message. Any other value must be a valid index into the new
        // list.
        if (unreadIndex != -1) {
            firstUnreadChatMessage = chatList.get(unreadIndex);
        }
        // The read-count work runs off the main thread. The rest of this method goes on without
        // waiting for it.
        Observable.just(1).observeOn(Schedulers.single()).subscribe((data -> {
            listener.onPublishReadCountMessage(needRefreshDayList, chatList, findUnreadPosition());
            handleMessageReadCount();
        }));
        fNeedRefresh = false;
        setUnsendMsgId();
        notifyDataSetChanged();
        setRefreshTime();
    }

    public void setSpeakerAccount(String account) {
        if (!speakerAccount.equals(account)) {
            this.speakerAccount = account;
            notifyDataSetChanged();
        }
    }

    private void handleMessageReadCount() {
        if (chatList.size() == 0)
            return;
        ArrayList<GroupChatMessage> ownerMessageList = new ArrayList<>();
        for (GroupChatMessage message : chatList) {
            if (message.getOwner().equals(account))
                ownerMessageList.add(message);
        }
        if (ownerMessageList.size() == 0)
            return;
        // Reads are loaded from the server time of the first own message in the list onward.
        ArrayList<GroupRead> groupReadLIst = SecureCommDBManager.getInstance(account).getGroupRead(groupId, ownerMessageList.get(0).getServerTime());
        // The receiver list is built once from the group's member list and then reused. With no
        // group info it is built from an empty member list.
        if (receiverList == null) {
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
            String memberList = groupInfo == null ? "" : groupInfo.getMemberList();
            receiverList = new ArrayList<String>(Arrays.asList(Tools.getReceiverFromMemberList(memberList).split(",")));
        }
        Iterator<GroupRead> iterator = groupReadLIst.iterator();
        while (iterator.hasNext()) {
            GroupRead groupRead = iterator.next();
            // Reads from accounts outside the receiver list are removed, so they never count.
            if (!receiverList.contains(groupRead.getReadMember())) {
                iterator.remove();
            }
        }
        for (GroupChatMessage message : ownerMessageList) {
            // A count is computed only once per global id, unless needRefreshReadCount forces
            // every own message to be recounted.
            if (needRefreshReadCount || !messageReadCount.containsKey(message.getGlobalId())) {
                int readCount = 0;
                if (groupReadLIst.size() > 0) {
                    Iterator<GroupRead> readIterator = groupReadLIst.iterator();
                    while (readIterator.hasNext()) {
                        GroupRead groupRead = readIterator.next();
                        // The first read at or after this message's server time stops the scan,
                        // and the count becomes the size of what is left. Older reads passed
                        // before it are removed for good, so later own messages scan a shorter
                        // list. For example, with reads at 5, 12 and 20 and a message at 10, the
                        // read at 5 is dropped, 12 matches, and the count is 2.
                        if (groupRead.getReadTime() >= message.getServerTime()) {
                            readCount = groupReadLIst.size();
                            break;
                        } else {
                            readIterator.remove();
                        }
                    }
                }
                messageReadCount.put(message.getGlobalId(), readCount);
            }
        }
        // This method runs on the single scheduler from setChatMessage, so the refresh has to be
        // posted to the UI thread.
        AndroidUtilities.runOnUIThread(this::notifyDataSetChanged);
        needRefreshReadCount = false;
    }

    public void updateMsgData(GroupChatMessage message) {
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getId() == message.getId()) {
                chatList.set(i, message);
                break;
            }
        }
        notifyDataSetChanged();
    }

    private void setMediaByGiphyId(String[] dataArray, ImageView imageView) {
        // The GIF is scaled to fit a 200dp square while keeping its aspect ratio. Smaller GIFs are
        // scaled up as well. For example, at density 2 the box is 400x400, so a 480x270 GIF gets
        // scale 1.2 and shows at 400x225, and a 100x50 GIF gets scale 0.25 and shows at 400x200.
        int targetWidth = (int) (200 * context.getResources().getDisplayMetrics().density);
        int targetHeight = (int) (200 * context.getResources().getDisplayMetrics().density);
        int oriWidth = Integer.parseInt(dataArray[1]);
        int oriHeight = Integer.parseInt(dataArray[2]);
        float scaleX = 1.0f * oriWidth / targetWidth * 1.0f;
        float scaleY = 1.0f * oriHeight / targetHeight * 1.0f;
        float scale = Math.max(scaleX, scaleY);
        oriWidth /= scale;
        oriHeight /= scale;
        imageView.getLayoutParams().width = oriWidth;
        imageView.getLayoutParams().height = oriHeight;
        // Glide rejects loads started for a destroyed activity, so the load is skipped in that
        // case.
        if (!context.isDestroyed())
            GlideApp.with(context)
                    .asGif()
                    .transform(new GlideRoundTransform(2))
                    .load(dataArray[0])
                    .into(imageView);
    }

    private void getMediaByGiphyId(GroupChatMessage message, ImageView imageView) {
        JsonObject mediaMessage = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
        String gifKey = mediaMessage.get("gif_key").getAsString();
        // Lookup order is the in-memory cache, then a gif_url already in the message, then a Giphy
        // request.
        if (giphyMap.containsKey(gifKey)) {
            setMediaByGiphyId(giphyMap.get(gifKey), imageView);
        } else {
            if (mediaMessage.has("gif_url")) {
                String gifUrl = mediaMessage.get("gif_url").getAsString();
                int gifMobileWidth = mediaMessage.get("gif_width").getAsInt();
                int gifMobileHeight = mediaMessage.get("gif_height").getAsInt();
                String[] dataArr = {gifUrl, String.valueOf(gifMobileWidth), String.valueOf(gifMobileHeight)};
                giphyMap.put(gifKey, dataArr);
                setMediaByGiphyId(dataArr, imageView);
                return;
            }
            // The fixed-height rendition is written into the database and the message, so later
            // binds do not need the network.
            gphApi.gifById(gifKey, (gifResultResponse, e) -> {
                if (gifResultResponse != null && gifResultResponse.getData() != null) {
                    try {
                        String gifUrl = gifResultResponse.getData().getImages().getFixedHeight().getGifUrl();
                        int gifWidth = gifResultResponse.getData().getImages().getFixedHeight().getWidth();
                        int gifHeight = gifResultResponse.getData().getImages().getFixedHeight().getHeight();
                        mediaMessage.addProperty("gif_url", gifUrl);
                        mediaMessage.addProperty("gif_width", gifWidth);
                        mediaMessage.addProperty("gif_height", gifHeight);
                        mDBManager.updateGroupMessageById(message.getId(), mediaMessage.toString());
                        message.setMsg(mediaMessage.toString());
                        String[] dataArr = {gifUrl, String.valueOf(gifWidth), String.valueOf(gifHeight)};
                        giphyMap.put(gifKey, dataArr);
                        setMediaByGiphyId(dataArr, imageView);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    public void stopMedia() {
        playingMessage = null;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void setVideoProgress(long globalId, int progress) {
        // Unchanged progress returns early, so repeated reports do not trigger a redraw.
        if(null != DataManager.getInstance().getDownloadingGroupVideoMessage().get(globalId) && DataManager.getInstance().getDownloadingGroupVideoMessage().get(globalId) == progress) {
            return;
        }
        HashMap<Long, Integer> downladingGroupVideoMessage = DataManager.getInstance().getDownloadingGroupVideoMessage();
        downladingGroupVideoMessage.put(globalId, progress);
        DataManager.getInstance().setDownloadVideoGroupMessage(downladingGroupVideoMessage);
        lastNotifyTime = SyncTimeUtil.getTime();
        notifyDataSetChanged();
    }

    public void removeVideoProgress(long globalId) {
        DataManager.getInstance().getDownloadingGroupVideoMessage().remove(globalId);
        notifyDataSetChanged();
    }

    public void removeFileProgress(long globalId) {
        DataManager.getInstance().getDownloadingGroupFileMessage().remove(globalId);
        notifyDataSetChanged();
    }

    public void setFileProgress(long globalId, int progress) {
        if(null != DataManager.getInstance().getDownloadingGroupFileMessage().get(globalId) && DataManager.getInstance().getDownloadingGroupFileMessage().get(globalId) == progress) {
            return;
        }
        DataManager.getInstance().getDownloadingGroupFileMessage().put(globalId, progress);

        HashMap<Long, Integer> downladingGroupFileMessage = DataManager.getInstance().getDownloadingGroupFileMessage();
        downladingGroupFileMessage.put(globalId, progress);
        DataManager.getInstance().setDownloadFileGroupMessage(downladingGroupFileMessage);
        lastNotifyTime = SyncTimeUtil.getTime();
        notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener onMediaClickListener) {
        this.mediaClickListener = onMediaClickListener;
    }

    /**
     * Hiding the checkboxes also clears the selection.
     */
    public void showCheckBox(boolean flag) {
        showCheckBox = flag;
        if (!flag) {
            selectMessage.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Only messages of type 0 are selected.
     */
    public void selectAll() {
        for (GroupChatMessage message : chatList) {
            if (message.getMsgType() == 0) {
                selectMessage.add(message);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The live selection list is returned. Changes made by the caller change the adapter's
     * selection.
     */
    public ArrayList<GroupChatMessage> getSelectedMessage() {
        return selectMessage;
    }

    public void setSelectType(ChatMessageAdapter.SelectType type) {
        selectType = type;
    }

    public void addSelectMessage(GroupChatMessage message) {
        selectMessage.add(message);
    }

    public void highLightTargetMessage(boolean highLight, long targetGlobalId) {
        this.highLight = highLight;
        this.targetGlobalId = targetGlobalId;
    }

    private boolean checkPhotoExists(String filePath) {
        File file = new File(filePath);
        return file.exists(); // return true if pic already exists

    }

    /**
     * For example, 125000 ms gives "02:05". Minutes are not capped, so 3725000 ms gives "62:05".
     */
    private String getCountDownString(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        String minutesString = minutes >= 10 ? (minutes + "") : ("0" + minutes);
        seconds = seconds % 60;
        String secondsString = seconds >= 10 ? (seconds + "") : ("0" + seconds);
        return minutesString + ":" + secondsString;
    }

    private Contact getOrCreateContact(String account) {
        Contact contact = GlobalData.getInstance(this.account).getContact(account);
        // An unknown account is stored as a placeholder contact named after the account. Its
        // profile is requested unless it is the user's own account.
        if (contact == null) {
            contact = mDBManager.addContact(account, account, "", 0, false, false);
            if (!account.equals(this.account)) {
                MqttClientManager.getInstance(this.account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    private void setClickListner(GroupChatMessageHolder holder) {
        holder.textMessageFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageRight.setOnClickListener(myClicklistener);
        holder.textHtmlMessageRight.setOnClickListener(myClicklistener);
        holder.imageFrameRight.setOnClickListener(myClicklistener);
        holder.imgRightAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameRight.setOnClickListener(myClicklistener);
        holder.gifFrameRight.setOnClickListener(myClicklistener);
        holder.fileFrameRight.setOnClickListener(myClicklistener);
        holder.stickerFrameRight.setOnClickListener(myClicklistener);

        holder.textMessageFrameLeft.setOnClickListener(myClicklistener);
        holder.textMessageLeft.setOnClickListener(myClicklistener);
        holder.textHtmlMessageLeft.setOnClickListener(myClicklistener);
        holder.imageFrameLeft.setOnClickListener(myClicklistener);
        holder.imgLeftAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameLeft.setOnClickListener(myClicklistener);
        holder.gifFrameLeft.setOnClickListener(myClicklistener);
        holder.fileFrameLeft.setOnClickListener(myClicklistener);
        holder.stickerFrameLeft.setOnClickListener(myClicklistener);

        holder.textDurationRight.setOnClickListener(myClicklistener);
        holder.textDurationLeft.setOnClickListener(myClicklistener);

        holder.audioMessageRight.setOnClickListener(myClicklistener);
        holder.audioMessageLeft.setOnClickListener(myClicklistener);
        holder.textGroupCallMsg.setOnClickListener(myClicklistener);
        holder.groupCallStartLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteRight.setOnClickListener(myClicklistener);
        holder.centerMessage.setOnClickListener(myClicklistener);

        holder.framePostCommentRight.setOnClickListener(myClicklistener);
        holder.framePostCommentLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameRight.setOnClickListener(myClicklistener);
        holder.mapViewLayoutLeft.setOnClickListener(myClicklistener);
        holder.mapViewLayoutRight.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameLeft.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameRight.setOnClickListener(myClicklistener);
    }

    private void handleVoiceMsgPlayStatus(GroupChatMessage message) {
        GroupChatMessage playmedia_message = playingMessage;
        try {
            isMediaPasuing = false;
            // Tapping the message that is playing pauses it and saves its position. Tapping a
            // different message stops, resets and plays the new one.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playmedia_message != null && playmedia_message.getId() == message.getId()) {
                    mediaPlayer.pause();
                    isMediaPasuing = true;
                    currentMediaPosition = mediaPlayer.getCurrentPosition();
                    notifyDataSetChanged();
                } else {
                    currentMediaPosition = -1;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    playVoice(message);
                }

            } else {
                // A paused message resumes from the saved position. -1 means there is no position
                // to resume from, and nothing happens.
                if (playmedia_message != null && playmedia_message.getId() == message.getId()) {
                    if (currentMediaPosition != -1) {
                        mediaPlayer.start();
                        mediaPlayer.seekTo(currentMediaPosition);
                        notifyDataSetChanged();
                    }
                } else {
                    currentMediaPosition = -1;
                    playVoice(message);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            playVoice(message);
        }
    }

    private void singleClick(GroupChatMessage message, boolean checkexist) {
        // Clicks are handled on the UI thread. Type 3 toggles voice playback; other types go to
        // the media listener, if one is set.
        context.runOnUiThread(() -> {
            // type 3 is a voice message
            if (message.getMsgType() == 3) {
                handleVoiceMsgPlayStatus(message);
            } else {
                OnMediaClickListener listener = mediaClickListener;
                if (listener != null) {
                    listener.onMediaClick(message, checkexist);
                }
            }
        });
    }

    private void doubleClick(GroupChatMessage message) {
        // The listed message types, and any click while no media listener is set, get no
        // double-click action.
        if (message.getMsgType() != 1 &&
                message.getMsgType() != 130 &&
                message.getMsgType() != 900 &&
                message.getMsgType() != 901 &&
                message.getMsgType() != 902 &&
                message.getMsgType() != 903 &&
                message.getMsgType() != 904 &&
                message.getMsgType() != 700 &&
                message.getMsgType() != 701 &&
                message.getMsgType() != 906 &&
                message.getMsgType() != 702 &&
                mediaClickListener != null) {

            context.runOnUiThread(() -> mediaClickListener.onMediaDoubleClick(message));
        }

    }

    public void setUploadVideoProgress(long globalId, int progress) {
        // An update equal to the stored progress is dropped, so repeats never trigger a refresh.
        // The stored Integer is unboxed for the comparison.
        if (DataManager.getInstance().getUploadVideoGroupMessage().get(globalId) != null && DataManager.getInstance().getUploadVideoGroupMessage().get(globalId) == progress) {
            return;
        }
        // Progress above 100 means the entry is finished. It is removed from the DataManager map
        // and the list is always refreshed.
        if (progress > 100) {
            removeUploadVideoProgress(globalId);
        } else {
            DataManager.getInstance().getUploadVideoGroupMessage().put(globalId, progress);
            // Progress refreshes are throttled to one per 300 SyncTimeUtil time units. An update
            // at 100 always refreshes, so the final state is drawn. lastNotifyTime is shared with
            // file uploads, so a video update can suppress a file refresh and the other way round.
            if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
                lastNotifyTime = SyncTimeUtil.getTime();
                notifyDataSetChanged();
            }
        }
    }

    public void setUploadFileProgress(long globalId, int progress) {
        if (DataManager.getInstance().getUploadingFileGroupMessage().get(globalId) != null && DataManager.getInstance().getUploadingFileGroupMessage().get(globalId) == progress) {
            return;
        }
        if (progress > 100) {
            removeUploadFileProgress(globalId);
        } else {
            DataManager.getInstance().getUploadingFileGroupMessage().put(globalId, progress);
            if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
                lastNotifyTime = SyncTimeUtil.getTime();
                notifyDataSetChanged();
            }
        }
    }

    private void removeUploadVideoProgress(long globalId) {
        DataManager.getInstance().getUploadVideoGroupMessage().remove(globalId);
        notifyDataSetChanged();
    }

    private void removeUploadFileProgress(long globalId) {
        DataManager.getInstance().getUploadingFileGroupMessage().remove(globalId);
        notifyDataSetChanged();
    }

    private void handleMsgTypeSharePostOwn(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean c) {
        // 動態 share post
        showContentFrameByType(holder, holder.sharePostFrameRight);
        enableDialogRightFrame(holder, holder.sharePostFrameRight);

        handlePostTextOwn(holder, c);
        handlePreviewImageOwn(holder, c);
        setThumbViewOwn(holder, c);
        handleLikeCountOwn(holder, c);


        String forwardFrom = context.getString(R.string.msg_share_post_from, c.getCreatorDisplayName());
        holder.sharePostForwardFromRight.setText(forwardFrom);
        holder.sharePostForwardFrameRight.setVisibility(View.VISIBLE);
        holder.sharePostFrameRight.setPadding(0,0,0,0);



        // Messages synced from another device never show a read count. They only show the schedule
        // icon.
        if (message.getFromDevice() == 3) {
            // sync from other device
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            int status = message.getStatus();
            switch (status) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // Status 0 is pending. After 900000 since getTrTime it shows as failed. Until
                    // then, one delayed refresh is scheduled after 10000 ms so the row is
                    // re-evaluated.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // fNeedRefresh allows only one pending refresh at a time across all rows.
                        // It is cleared inside the posted callback before notifying.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000);

                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                // In a shared post, statuses 1 to 3 all look up the read count. With no reads,
                // only the burn timer is shown, or nothing at all.
                case 1:
                case 2:
                case 3:
                    int count = getMessageReadCount(message);
                    if (count == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped at " 99+". The leading space separates
                            // the number from the drawable on the left.
                            holder.textRead.setText(count > 99 ? " 99+" : " " + count);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                // Unknown statuses clear the text but leave visibility as the recycled row had it.
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * fDialogRight selects the outgoing (right) or incoming (left) set of views. Every view below
     * comes from that one side.
     */
    private void handleMsgTypeShareKanbanCard(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean c, boolean fDialogRight) {
        ViewGroup frame = fDialogRight ? holder.shareKanbanCardFrameRight : holder.shareKanbanCardFrameLeft;
        TextView kanbanCardFrom = fDialogRight ? holder.shareKanbanCardForwardFromRight : holder.shareKanbanCardForwardFromLeft;
        TextView kanbanCardTitleTxt = fDialogRight ? holder.shareKanbanCardTitleTxtRight : holder.shareKanbanCardTitleTxtLeft;
        TextView kanbanCardTimeTxt = fDialogRight ? holder.shareKanbanCardTimeTxtRight : holder.shareKanbanCardTimeTxtLeft;
        LinearLayout kanbanCardExecutor = fDialogRight ? holder.shareKanbanCardExecutorRight : holder.shareKanbanCardExecutorLeft;

        showContentFrameByType(holder, frame);
        if (fDialogRight) {
            enableDialogRightFrame(holder, frame);
        } else {
            enableDialogLeftFrame(holder, frame);
        }

        kanbanCardTitleTxt.setText(c.getCardTitle());
        handleKanbanCardTimeStr(kanbanCardTimeTxt, c);
        // Slots 0 to 7 are written here, so holder.delegateLayouts needs at least 8 entries.
        // setDelegateView then loops over the whole array.
        holder.delegateLayouts[0] = kanbanCardExecutor.findViewById(R.id.delegateFrame1);
        holder.delegateLayouts[1] = kanbanCardExecutor.findViewById(R.id.delegateFrame2);
        holder.delegateLayouts[2] = kanbanCardExecutor.findViewById(R.id.delegateFrame3);
        holder.delegateLayouts[3] = kanbanCardExecutor.findViewById(R.id.delegateFrame4);
        holder.delegateLayouts[4] = kanbanCardExecutor.findViewById(R.id.delegateFrame5);
        holder.delegateLayouts[5] = kanbanCardExecutor.findViewById(R.id.delegateFrame6);
        holder.delegateLayouts[6] = kanbanCardExecutor.findViewById(R.id.delegateFrame7);
        holder.delegateLayouts[7] = kanbanCardExecutor.findViewById(R.id.delegateFrame8);
        List<BoardCardItem.DelegateBean> delegateBeans = c.getDelegateBeans();
        if (delegateBeans != null && delegateBeans.size() > 0) {
            kanbanCardExecutor.setVisibility(View.VISIBLE);
            setDelegateView(holder, delegateBeans);
        } else {
            kanbanCardExecutor.setVisibility(View.GONE);
        }

        String forwardFrom = context.getString(R.string.item_kanban_card_from, c.getKanbanTitle());
        kanbanCardFrom.setText(forwardFrom);

        // Only outgoing cards on the right show send and read state. Incoming cards skip this
        // block.
        if (fDialogRight) {
            if (message.getFromDevice() == 3) {
                // sync from other device
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.textRead.setText("");
                holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
                holder.imgProgress.setVisibility(View.VISIBLE);
            } else {
                int status = message.getStatus();
                switch (status) {
                    case 0:
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.imgProgress.setVisibility(View.VISIBLE);
                        if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                            holder.imgProgress.setImageResource(R.drawable.chta_failure);
                        } else {
                            if (!fNeedRefresh) {
                                fNeedRefresh = true;
                                mHandler.postDelayed(() -> {
                                    fNeedRefresh = false;
                                    notifyDataSetChanged();
                                }, 10000);
                            }
                            holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        }
                        break;
                    // Unlike shared posts, kanban cards show a read count only at status 3.
                    // Statuses 1 and 2 show at most the burn timer.
                    case 1:
                    case 2:
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 3:
                        int count = getMessageReadCount(message);
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setText(count > 99 ? " 99+" : " " + count);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                        break;
                    default:
                        holder.textRead.setText("");
                        break;
                }
            }
        }
        frame.setPadding(0,0,0,0);
    }

    /**
     * Shows at most 8 delegate avatars. With more than 8 delegates, slot 7 shows "+N" instead of
     * an avatar, where N = size - 7. For example, 10 delegates give 7 avatars plus "+3". Slots
     * with no delegate are hidden.
     */
    private void setDelegateView(GroupChatMessageHolder holder, List<BoardCardItem.DelegateBean> list) {
        for (int i = 0; i < holder.delegateLayouts.length; i++) {
            if (list.size() > i) {
                if (i < 8) {
                    holder.delegateLayouts[i].setVisibility(View.VISIBLE);
                    holder.delegateLayouts[i].getLayoutParams().width = getThumbUnitWidth();
                    holder.delegateLayouts[i].getLayoutParams().height = getThumbUnitWidth();
                    ImageView img = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    img.setClipToOutline(true);
                    ConstraintLayout countLayout = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);
                    if (i == 8 - 1 && list.size() > 8) {
                        countLayout.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);
                        String countStr = "+" + (list.size() - 8 + 1);
                        TextView txt = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt);
                        txt.setText(countStr);
                    } else {
                        countLayout.setVisibility(View.GONE);
                        img.setVisibility(View.VISIBLE);

                        // 照片
                        getThumbBitmap(list.get(i), img);
                    }
                } else {
                    holder.delegateLayouts[i].setVisibility(View.GONE);
                }
            } else {
                holder.delegateLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegate avatars are 24dp squares, converted to pixels.
     */
    private int getThumbUnitWidth() {
        return Tools.dpToPx(24);
    }

    /**
     * Avatar lookup order for a delegate. For the own account or a known contact, a cached
     * thumbnail is used when a photo key exists and the thumb file is present. Otherwise a
     * generated photo from the name is used, and it is also the fallback when the cached bitmap is
     * null. For an unknown user with a photo name, the image loads from the server URL and the
     * method returns before setImageBitmap.
     */
    private void getThumbBitmap(BoardCardItem.DelegateBean delegateBean, ImageView img) {
        Bitmap bitmap;
        if (delegateBean.getUserName().equals(account)) {
            // account
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() ||
                    !checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            } else {
                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
                if (bitmap == null) {
                    bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                }
            }
        } else {
            Contact c = GlobalData.getInstance(account).getContact(delegateBean.getUserName());
            if (c != null) {
                if (c.getPhotoKey() == null || c.getPhotoKey().isEmpty() ||
                        !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(c.getAccountName(), "s", account))) {
                    bitmap = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                } else {
                    bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(c.getAccountName(), "s", account), String.valueOf(24));
                    if (bitmap == null) {
                        bitmap = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                    }
                }
            } else {
                // getPhoto must not be null here. An empty photo name falls through to the
                // generated avatar.
                if (!delegateBean.getPhoto().isEmpty()) {
                    String url = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + delegateBean.getPhoto();

                    Tools.displayImageFromUrl(context, img, url);
                    return;
                }
                bitmap = ImageCache.getInstance().getPhoto(delegateBean.getUserName(), delegateBean.getNickName());
            }
        }
        img.setImageBitmap(bitmap);
    }

    /**
     * A create time of 0 gives empty text. A modify time later than the create time shows both
     * dates. Otherwise only the create date is shown.
     */
    private void handleKanbanCardTimeStr(TextView timeTxt, MsgContentBean c) {
        String createTimeStr = Tools.getDateTimeYMDStr(c.getKanbanCardCreateTime());
        StringBuffer str = new StringBuffer();
        if (c.getKanbanCardCreateTime() == 0) {
            str.append("");
        } else  if (c.getKanbanCardModifyTime() > c.getKanbanCardCreateTime()) {
            // update
            String updateTimeStr = Tools.getDateTimeYMDStr(c.getKanbanCardModifyTime());
            str.append(context.getString(R.string.item_kanban_card_refresh_time, updateTimeStr, createTimeStr));
        } else {
            str.append(context.getString(R.string.item_kanban_card_create_time, createTimeStr));
        }

        timeTxt.setText(str.toString());
    }

    private void handleMsgTypeSharePost(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean c) {
        // 動態 share post
        showContentFrameByType(holder, holder.sharePostFrameLeft);
        enableDialogLeftFrame(holder, holder.sharePostFrameLeft);


        handlePostText(holder, c);
        handlePreviewImage(holder, c);
        setThumbView(holder, c);
        handleLikeCount(holder, c);

        String forwardFrom = context.getString(R.string.msg_share_post_from, c.getCreatorDisplayName());
        holder.sharePostForwardFromLeft.setText(forwardFrom);
        holder.sharePostForwardFrameLeft.setVisibility(View.VISIBLE);

        // Reset both text views first, because the holder may carry the HTML state from a
        // previously bound row.
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textHtmlMessageLeft.setVisibility(View.GONE);

        // getParseMode must not be null, since a string switch on null throws. HTML hides the
        // plain text view. CUSTOM_STYLE applies the custom size in sp. Any other mode shows plain
        // text with the size left as it was.
        switch (c.getParseMode()) {
            case "HTML":
                holder.textMessageLeft.setVisibility(View.GONE);
                holder.textHtmlMessageLeft.setVisibility(View.VISIBLE);
                String htmlMsg = c.getMsg();
                htmlMsg = transferHtmlTag(htmlMsg);
                // From API 24 (N) the compact mode with a line break per list item is used. Older
                // versions only have the single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(htmlMsg,
                            Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
                } else {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(htmlMsg));
                }
                handleHtmlBackground(holder, false);
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(c.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, c.getCustomFontSize());
                break;
            default:
                holder.textMessageLeft.setText(c.getMsg());
                break;
        }
        String msgText = c.getMsg();
        // A message is shown at double size only when its first char is an emoji and the whole
        // string is exactly two chars of type OTHER_SYMBOL or SURROGATE. A single emoji outside
        // the BMP is one surrogate pair, so 2 chars, and is doubled. Two such emoji make 4 chars
        // and are not. Any other char type sets the count to 3 and stops the scan.
        if (msgText.length() > 0 && RegexUtil.isEmojiCharacter(msgText.charAt(0))) {
            int emojiCount = 0;
            for (int i = 0 ; i < msgText.length() ; i++) {
                int type = Character.getType(msgText.charAt(i));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    emojiCount++;
                    if (emojiCount > 2) {
                        break;
                    }
                } else {
                    emojiCount = 3;
                    break;
                }
            }
            if (emojiCount == 2) {
                // message is exactly two symbol/surrogate chars: show it at double size
                float oldSize = holder.textMessageLeft.getTextSize();
                float newSize = oldSize * 2;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                // The bubble background is kept for the highlighted target message, forwarded
                // messages and quoted messages. For all other double-size emoji it is removed.
                if ((highLight && holder.message.getGlobalId() == targetGlobalId) || //system reply msg or specific msg
                        !c.getForwardFrom().isEmpty() || //转发的语言
                        c.isQuoteMsg() //有引用消息
                ) {
                    // set light
                    // 有背景
                } else {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }
        holder.sharePostFrameLeft.setPadding(0,0,0,0);
    }

    private void handlePostText(GroupChatMessageHolder holder, MsgContentBean c) {
        // A note with text is coloured as a post when it has a file or image, otherwise as menu
        // text. With no note text, the file name is shown instead, or empty text.
        if (!c.getNoteMsg().isEmpty()) {
            if (c.isNoteHaveFile() || c.isNoteHaveImage()) {
                holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            holder.sharePostContentTxtLeft.setText(c.getNoteMsg());
        } else if (c.isNoteHaveFile()) {
            holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            // The file name is trimmed and lowercased before the paperclip is appended.
            String str = c.getNoteFileName().trim().toLowerCase();
            String extName = "";
            if (str.contains(".")) {
                extName = str.substring(str.lastIndexOf("."));
            }
            // Emoji 回紋針
            str += "\uD83D\uDCCE";
            holder.sharePostContentTxtLeft.setText(str);
        } else {
            holder.sharePostContentTxtLeft.setText("");
        }
    }

    /**
     * Fills the Left post card. An image post gets a placeholder and spinner, then its preview is
     * loaded. A file post gets a type icon over a fixed background. Any other post gets the themed
     * forward background. Every branch sets all four views because holders are reused.
     */
    private void handlePreviewImage(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.isNoteHaveImage()) {
            String fileName = msgContentBean.getNoteImageName();
            String extension = "";
            if (fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf("."));
            }

            holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
            // The neutral color replaces any bitmap left from a previous row on this reused holder
            // until this post's preview loads.
            holder.sharePostImgLeft.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarLeft.setVisibility(View.VISIBLE);

            // The mask is shown only when a caption or a like count will sit on the card.
            // TextUtils treats a null caption as empty here.
            if (TextUtils.isEmpty(msgContentBean.getNoteMsg()) && msgContentBean.getNoteLikeCount() == 0) {
                holder.sharePostImgMaskLeft.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
            }
            holder.sharePostImgLeft.setVisibility(View.VISIBLE);

            getPostPreviewImage(holder, msgContentBean);
        } else {
            if (msgContentBean.isNoteHaveFile()) {
                String fileName = msgContentBean.getNoteFileName();
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                int fileResource = R.drawable.ic_files_file;

                // Matching is exact and case-sensitive. "a.PDF" yields ".PDF", which hits no case
                // and keeps the generic file icon. A name without a dot yields "" and gets the
                // generic icon too.
                switch (extension) {
                    case ".pdf":
                        fileResource = R.drawable.ic_files_pdf;
                        break;

                    case ".xlsx":
                    case ".xls":
                    case ".csv":
                        fileResource = R.drawable.ic_files_xls;
                        break;

                    case ".doc":
                    case ".docx":
                        fileResource = R.drawable.ic_files_doc;
                        break;

                    case ".txt":
                        fileResource = R.drawable.ic_files_txt;
                        break;

                    case ".zip":
                        fileResource = R.drawable.ic_files_zip;
                        break;

                    case ".ppt":
                    case ".pptx":
                        fileResource = R.drawable.ic_files_ppt;
                        break;

                    case ".rec":
                        fileResource = R.drawable.ic_files_rec;
                        break;
                }

                holder.sharePostDocumentImgLeft.setVisibility(View.VISIBLE);
                holder.sharePostDocumentImgLeft.setImageResource(fileResource);
                holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
                holder.sharePostImgLeft.setImageResource(R.drawable.share_post_msg_file_background);
                holder.sharePostImgLeft.setVisibility(View.VISIBLE);
            } else {
                holder.sharePostDocumentImgLeft.setVisibility(View.GONE);

                holder.sharePostImgLeft.setVisibility(View.VISIBLE);
                holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                holder.sharePostImgMaskLeft.setVisibility(View.GONE);
                holder.sharePostImgLeft.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
            }
        }
    }

    /**
     * Looks for a cached preview at <private post dir>/<noteId>/<imageObjectId>/<first file>. If
     * that file exists and no download for the post is running, the bitmap comes from the memory
     * cache or from a new decode task. If the object directory is empty, it is deleted and the
     * method falls through to the download. A missing post directory, object directory or file
     * also falls through to the download.
     */
    private void getPostPreviewImage(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // response listener
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            // On success the whole list is rebound. On that next pass this method finds the
            // unzipped file on disk and takes the decode path instead of downloading.
            @Override
            public void onRequestSuccess(Object data) {
                // notify data changed
                GroupChatMessageAdapter.this.notifyDataSetChanged();
            }

            // On failure the placeholder and spinner set by handlePreviewImage stay. Any later
            // bind of this row calls the download again, because the file is still absent.
            @Override
            public void onRequestFail(Exception e) {
                // do nothing
            }
        };

        // path
        File postFilePath = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File postPath = new File(postFilePath, String.valueOf(msgContentBean.getNoteId()));

        // postbean
        PostFileBean postBean = new PostFileBean(msgContentBean.getNoteId(), msgContentBean.getNoteImageObjectId(),
                msgContentBean.getNoteImageCreatorId(), msgContentBean.getNoteImageName(), msgContentBean.getNoteImageSize(),
                0L);

        // check file
        if (postPath.exists() && postPath.isDirectory()) {
            File path = new File(postPath, msgContentBean.getNoteImageObjectId());
            if (path.exists() && path.isDirectory()) {
                // check file
                if (path.listFiles().length == 0) {
                    // delete empty directory
                    path.delete();
                } else {
                    // Only the first entry returned is used. File.listFiles guarantees no order,
                    // so when a directory holds more than one entry, the pick among them is
                    // arbitrary.
                    File file = path.listFiles()[0];
                    if (file.exists() && file.isFile()) {
                        // check download task busy
                        if (FileManager.getInstance().checkPostDownloadIsBusy(postBean)) {
                            // task busy, return
                            return;
                        }

                        // cache key
                        String filePath = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_share");
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(filePath);
                        if (bitmap != null) {
                            holder.sharePostImgLeft.setImageBitmap(bitmap);
                            // Replaces any path tag left on this reused view by an earlier bind,
                            // since the cached bitmap is shown directly.
                            holder.sharePostImgLeft.setTag("");
                            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                            return;
                        }
                        // These are the sizes declared in the layout, not measured ones. A
                        // match_parent or wrap_content value would arrive here as -1 or -2.
                        int width = holder.sharePostImgLeft.getLayoutParams().width;
                        int height = holder.sharePostImgLeft.getLayoutParams().height;
                        // Both tags are written before the task starts, and the task is handed
                        // these same two views.
                        holder.sharePostProgressBarLeft.setTag(holder.sharePostProgressBarLeft.getVisibility());
                        holder.sharePostImgLeft.setTag(file.getAbsolutePath());
                        imageCache.newPostCardViewTask(holder.sharePostImgLeft, holder.sharePostProgressBarLeft)
                                .executeOnExecutor(Executors.getInstance(),
                                        file.getAbsolutePath(),
                                        String.valueOf(width),
                                        String.valueOf(height),
                                        String.valueOf(0),
                                        String.valueOf(1),
                                        "share",
                                        "8");
                        return;
                    }
                }
            }
        }

        // download file
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postBean, msgContentBean.getNoteImageZipPassword(),
                0, null, account);
    }

    /**
     * Left card avatar. The adapter's own account uses the stored thumbnail when a thumb key is
     * set and the file exists. Otherwise it uses ImageCache.getPhoto with the nickname. Other
     * creators go through their contact record.
     */
    private void setThumbView(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // display thumb view
        holder.sharePostThumbImgLeft.setVisibility(View.VISIBLE);
        // Clips drawing to the view's outline, so the avatar takes the shape of its background.
        holder.sharePostThumbImgLeft.setClipToOutline(true);

        if (msgContentBean.getNoteCreatorName().equals(account)) {
                if (!(PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) &&
                        checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                    Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                    if (thumbBimap != null) {
                        holder.sharePostThumbImgLeft.setImageBitmap(thumbBimap);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    holder.sharePostThumbImgLeft.setImageBitmap(photo);
                }


        } else {
            // get contact
            Contact contact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0L);
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (thumbBimap != null) {
                    holder.sharePostThumbImgLeft.setImageBitmap(thumbBimap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgLeft.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgLeft.setImageBitmap(photo);
            }
        }
    }

    /**
     * The parameter shadows the field here: account is the contact being looked up, while
     * this.account is the adapter's own account, which selects the GlobalData, database and MQTT
     * instances. A contact missing from GlobalData is inserted with its account name as the
     * display name and an empty third field, and its profile is requested. An existing contact
     * never triggers a profile request from here.
     */
    private Contact getOrCreateContact(String account, long chatLogId) {
        Contact contact = GlobalData.getInstance(this.account).getContact(account);
        if (contact == null) {
            // contact not exist, create contact and request its profile
            contact = SecureCommDBManager.getInstance(this.account).addContact(account, account, "",
                    chatLogId, false, false);

            MqttClientManager.getInstance(this.account).getUserProfileFromAPI(account);
        }
        return contact;
    }

    /**
     * INVISIBLE rather than GONE keeps the like frame's space reserved, so the card layout does
     * not shift between posts with and without likes.
     */
    private void handleLikeCount(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.getNoteLikeCount() > 0) {
            // display like count
            holder.sharePostLikeFrameLeft.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtLeft.setText(String.valueOf(msgContentBean.getNoteLikeCount()));
            // Copies the caption's current color. For the Right card that color is set in
            // handlePostTextOwn, so this must run after it, or it picks up a stale color from a
            // reused row.
            holder.sharePostLikeCountTxtLeft.setTextColor(holder.sharePostContentTxtLeft.getCurrentTextColor());
        } else {
            // invisible like count
            holder.sharePostLikeFrameLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caption color depends on whether the post carries a file or an image. getNoteMsg() must not
     * be null here. With no caption, a file post shows its trimmed, lowercased name with a
     * trailing symbol: " Report.PDF" shows as "report.pdf" followed by the symbol.
     */
    private void handlePostTextOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (!msgContentBean.getNoteMsg().isEmpty()) {
            if (msgContentBean.isNoteHaveFile() || msgContentBean.isNoteHaveImage()) {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            // display post content
            holder.sharePostContentTxtRight.setText(msgContentBean.getNoteMsg());
        } else {
            // check file
            if (msgContentBean.isNoteHaveFile()) {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
                String fileName = msgContentBean.getNoteFileName().trim().toLowerCase();
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                // display file
                String attachText = fileName + "\ud83d\udcce";
                holder.sharePostContentTxtRight.setText(attachText);
            } else {
                // clear post content
                holder.sharePostContentTxtRight.setText("");
            }
        }

    }

    /**
     * Right-hand counterpart of handlePreviewImage. The two must stay in step, because each row
     * uses one side or the other.
     */
    private void handlePreviewImageOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // check image
        if (msgContentBean.isNoteHaveImage()) {
            String fileName = msgContentBean.getNoteImageName();
            String extension = "";
            if (fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf("."));
            }
            // display progress bar, hide file
            holder.sharePostDocumentImgRight.setVisibility(View.GONE);
            holder.sharePostImgRight.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarRight.setVisibility(View.VISIBLE);
            // check image caption or like
            if (TextUtils.isEmpty(msgContentBean.getNoteMsg()) && msgContentBean.getNoteLikeCount() == 0) {
                holder.sharePostImgMaskRight.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
            }
            holder.sharePostImgRight.setVisibility(View.VISIBLE);

            //get post preview image
            getPostPreviewImageOwn(holder, msgContentBean);
        } else {
            // check file
            if (msgContentBean.isNoteHaveFile()) {
                String fileName = msgContentBean.getNoteFileName();
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                int fileResource = R.drawable.ic_files_file;

                switch (extension) {
                    case ".pdf":
                        fileResource = R.drawable.ic_files_pdf;
                        break;

                    case ".xlsx":
                    case ".xls":
                    case ".csv":
                        fileResource = R.drawable.ic_files_xls;
                        break;

                    case ".doc":
                    case ".docx":
                        fileResource = R.drawable.ic_files_doc;
                        break;

                    case ".txt":
                        fileResource = R.drawable.ic_files_txt;
                        break;

                    case ".zip":
                        fileResource = R.drawable.ic_files_zip;
                        break;

                    case ".ppt":
                    case ".pptx":
                        fileResource = R.drawable.ic_files_ppt;
                        break;

                    case ".rec":
                        fileResource = R.drawable.ic_files_rec;
                        break;
                }

                // display file, hide progress bar
                holder.sharePostDocumentImgRight.setVisibility(View.VISIBLE);
                holder.sharePostDocumentImgRight.setImageResource(fileResource);
                holder.sharePostProgressBarRight.setVisibility(View.GONE);
                holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
                holder.sharePostImgRight.setImageResource(R.drawable.share_post_msg_file_background);
                holder.sharePostImgRight.setVisibility(View.VISIBLE);
            } else {
                // invisible file and image, display default image
                holder.sharePostDocumentImgRight.setVisibility(View.GONE);
                holder.sharePostImgRight.setVisibility(View.VISIBLE);
                holder.sharePostProgressBarRight.setVisibility(View.GONE);
                holder.sharePostImgMaskRight.setVisibility(View.GONE);
                holder.sharePostImgRight.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
            }

        }
    }

    /**
     * Right-hand counterpart of getPostPreviewImage, using the same on-disk layout, cache key and
     * download path.
     */
    private void getPostPreviewImageOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // response listener
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                // notify data changed
                GroupChatMessageAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onRequestFail(Exception e) {
                // do nothing
            }
        };

        // path
        File postFilePath = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File postPath = new File(postFilePath, String.valueOf(msgContentBean.getNoteId()));

        // postbean
        PostFileBean postBean = new PostFileBean(msgContentBean.getNoteId(), msgContentBean.getNoteImageObjectId(),
                msgContentBean.getNoteImageCreatorId(), msgContentBean.getNoteImageName(), msgContentBean.getNoteImageSize(),
                0L);

        // check file
        if (postPath.exists() && postPath.isDirectory()) {
            File path = new File(postPath, msgContentBean.getNoteImageObjectId());
            if (path.exists() && path.isDirectory()) {
                // check file
                if (path.listFiles().length == 0) {
                    // delete empty directory
                    path.delete();
                } else {
                    File file = path.listFiles()[0];
                    if (file.exists() && file.isFile()) {
                        // check download task busy
                        if (FileManager.getInstance().checkPostDownloadIsBusy(postBean)) {
                            // task busy, return
                            return;
                        }

                        // cache key
                        String filePath = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_share");
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(filePath);
                        if (bitmap != null) {
                            holder.sharePostImgRight.setImageBitmap(bitmap);
                            holder.sharePostImgRight.setTag("");
                            holder.sharePostProgressBarRight.setVisibility(View.GONE);
                            return;
                        }
                        int width = holder.sharePostImgRight.getLayoutParams().width;
                        int height = holder.sharePostImgRight.getLayoutParams().height;
                        holder.sharePostProgressBarRight.setTag(holder.sharePostProgressBarRight.getVisibility());
                        holder.sharePostImgRight.setTag(file.getAbsolutePath());
                        imageCache.newPostCardViewTask(holder.sharePostImgRight, holder.sharePostProgressBarRight)
                                .executeOnExecutor(Executors.getInstance(),
                                        file.getAbsolutePath(),
                                        String.valueOf(width),
                                        String.valueOf(height),
                                        String.valueOf(0),
                                        String.valueOf(1),
                                        "share",
                                        "8");
                        return;
                    }
                }
            }
        }

        // download file
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postBean, msgContentBean.getNoteImageZipPassword(),
                0, null, account);
    }

    /**
     * Right-hand counterpart of setThumbView.
     */
    private void setThumbViewOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // display thumb view
        holder.sharePostThumbImgRight.setVisibility(View.VISIBLE);
        holder.sharePostThumbImgRight.setClipToOutline(true);

        if (msgContentBean.getNoteCreatorName().equals(account)) {
            if (!(PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) &&
                    checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                if (thumbBimap != null) {
                    holder.sharePostThumbImgRight.setImageBitmap(thumbBimap);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.sharePostThumbImgRight.setImageBitmap(photo);
            }


        } else {
            // get contact
            Contact contact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0L);
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (thumbBimap != null) {
                    holder.sharePostThumbImgRight.setImageBitmap(thumbBimap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgRight.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgRight.setImageBitmap(photo);
            }
        }
    }

    /**
     * Right-hand counterpart of handleLikeCount.
     */
    private void handleLikeCountOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.getNoteLikeCount() > 0) {
            // display like count
            holder.sharePostLikeFrameRight.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtRight.setText(String.valueOf(msgContentBean.getNoteLikeCount()));
            holder.sharePostLikeCountTxtRight.setTextColor(holder.sharePostContentTxtRight.getCurrentTextColor());
        } else {
            // invisible like count
            holder.sharePostLikeFrameRight.setVisibility(View.INVISIBLE);
        }
    }

    public void refreshReceiverList(GroupInfo groupInfo) {
        String member = Tools.getReceiverFromMemberList(groupInfo == null ? "" : groupInfo.getMemberList());
        // String.split never returns an empty array here. An empty string yields one empty entry,
        // and trailing empties are dropped: "a,b," gives [a, b]. Wrapping in ArrayList makes the
        // fixed-size Arrays.asList result mutable.
        String[] tempList = member.split(",");
        receiverList = new ArrayList<>(Arrays.asList(tempList));
    }

    /**
     * Only counts already stored are returned. An id with no entry reads as 0, and the containsKey
     * check avoids unboxing a null.
     */
    public int getMessageReadCount(GroupChatMessage chatMessage) {
        if (messageReadCount.containsKey(chatMessage.getGlobalId())) {
            return messageReadCount.get(chatMessage.getGlobalId());
        }
        return 0;
    }

    /**
     * Only the first link gets a preview, and the list must not be empty, since get(0) would
     * throw. A link missing either its title or its description hides the whole preview layout.
     */
    private void handleUrlPreviewLinkLayoutLeft(GroupChatMessageHolder holder, List<UrlPreviewLinksBean> listURLContent) {
        // get first url data
        UrlPreviewLinksBean urlBean = listURLContent.get(0);

        // check title and description
        if(urlBean.getUrlTitle().isEmpty() || urlBean.getUrlDescription().isEmpty()){
            holder.urlPreviewLayoutLeft.setVisibility(View.GONE);
            return;
        }

        // set onclick
        holder.urlPreviewLayoutLeft.setOnClickListener(v -> {
            String formatUrl = urlBean.getUrlLink();
            if (!formatUrl.startsWith("http://") && !formatUrl.startsWith("https://")) {
                formatUrl = "https://" + formatUrl;
            }
            mediaClickListener.onUrlPreviewClick(formatUrl);
        });

        // set title, des
        holder.urlPreviewTitleTxtLeft.setText(urlBean.getUrlTitle());
        holder.urlPreviewDesTxtLeft.setText(urlBean.getUrlDescription());

        // set url image, show if has
        String strUrl = urlBean.getImageUrl();
        // Image URLs over plain http are requested over https instead.
        if (strUrl.startsWith("http://")) {
            strUrl = strUrl.replace("http://", "https://");
        }
        try {
            Tools.displayImageFromUrl(context, holder.urlPreviewImageLeft, strUrl);
        } catch (Exception e) {
            // hide image
            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        }

        // Set on every bind so a preview without an image hides a view that a previous row left
        // visible.
        if (urlBean.getImageUrl().isEmpty()) {
            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        } else {
            holder.urlPreviewImageLeft.setVisibility(View.VISIBLE);
        }

    }

    //处理右边的url preview layout

    private void handleUrlPreviewLinkLayoutRight(GroupChatMessageHolder holder, List<UrlPreviewLinksBean> urlPreviewLinksBeans) {
        // The list must not be empty, and only its first entry is shown.
        UrlPreviewLinksBean urlPreviewLinksBean = urlPreviewLinksBeans.get(0);
        if (!urlPreviewLinksBean.getUrlTitle().isEmpty() && !urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.urlPreviewLayoutRight.setOnClickListener(view1 -> {
                String link = urlPreviewLinksBean.getUrlLink();
                // The scheme is added when the preview is clicked, so the stored link stays
                // unchanged.
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }
                mediaClickListener.onUrlPreviewClick(link);
            });
            //设置title
            holder.urlPreviewTitleTxtRight.setText(urlPreviewLinksBean.getUrlTitle());
            //设置description
            holder.urlPreviewDesTxtRight.setText(urlPreviewLinksBean.getUrlDescription());
            //设置图片,imageUrl如果开头是http改为https
            String _imageUrl = urlPreviewLinksBean.getImageUrl();
            if (_imageUrl.startsWith("http://")) {
                _imageUrl = _imageUrl.replace("http://", "https://");
            }
            try {
                Tools.displayImageFromUrl(context, holder.urlPreviewImageRight, _imageUrl);
            } catch (Exception e) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            }
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            } else {
                holder.urlPreviewImageRight.setVisibility(View.VISIBLE);
            }
        } else {
            // The whole preview is hidden when the title or the description is empty.
            holder.urlPreviewLayoutRight.setVisibility(View.GONE);
        }
    }

    public boolean isNeedRefreshReadCount() {
        return needRefreshReadCount;
    }

    public void setNeedRefreshReadCount(boolean needRefreshReadCount) {
        this.needRefreshReadCount = needRefreshReadCount;
    }

    //处理Html背景问题

    private void handleHtmlBackground(GroupChatMessageHolder holder, boolean isRightUI) {
        // The dialog type tag is always read from the left frame, even for the right bubble. It
        // must be set, or the unboxing cast fails. Type 0 gets rounded corners; any other value
        // gets the square frame.
        int dialogType = (int) holder.textMessageFrameLeft.getTag(R.id.tag_dialog_type);
        if (isRightUI) {
            if (dialogType == 0) {
                holder.textMessageFrameRight.setBackground(Tools.getCustomDialog(0xffffffff, 8, 0,8,8));
            } else {
                holder.textMessageFrameRight.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        } else {
            if (dialogType == 0) {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_white_9);
            } else {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        }
    }

    /**
     * 判断是否为bot发送的HTML消息
     */

    private boolean isBotSendHtml(MsgContentBean bean, GroupChatMessage msg) {
        // Parse mode matches in any case, and only owners starting with "@" count as bots.
        return bean.getParseMode().equalsIgnoreCase("HTML") && msg.getOwner().startsWith("@");
    }

    /**
     * 将html的rgb转为hex
     */

    private String transferHtmlTag(String html) {
        // Text without an rgb color is returned as is and never cached.
        if (!html.contains("color: rgb")) {
            return html;
        }
        //已经转换过
        if (htmlMap.containsKey(html)) {
            return htmlMap.get(html);
        } else {
            String result = html;
            //检测html是否包含"color: rgb("
            //如果包含，则提取rgb值
            //将rgb值转换为16进制
            //替换原来的rgb值
            while (result.contains("color: rgb")) {
                // The slice runs from "rgb" through the first ")" after it. For "color: rgb(1, 2,
                // 3)" at index 0, rgbIndex is 7 and the slice is "rgb(1, 2, 3)".
                int colorIndex = result.indexOf("color: rgb");
                int rgbIndex = colorIndex + "color: ".length();
                int rgbEndIndex = result.indexOf(")", rgbIndex);
                int bracketIndex = result.indexOf("<", rgbEndIndex);
                int finalBracketIndex = result.indexOf(">", rgbEndIndex);
                // If a complete tag follows the color value, the original HTML is returned
                // unchanged and nothing is cached.
                if ((bracketIndex > 0) && (finalBracketIndex > bracketIndex)) {
                    return html;
                }
                String rgb = result.substring(rgbIndex, rgbEndIndex + 1);
                String hex = Tools.parseRgbToHex(rgb);
                // replace swaps every copy of this rgb value at once, so the loop runs once per
                // distinct color.
                String result2 = result.replace(rgb, hex);
                result = result2;
            }
            htmlMap.put(html, result);
            return result;
        }
    }

    public ArrayList<Long> getCheckedKeywordList() {
        return checkedKeywordList;
    }

    public HashMap<Long, String> getNoLinkMsgMap() {
        return noLinkMsgMap;
    }
}
