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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Collections;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import java.io.File;
import java.io.StringReader;
import android.content.res.Resources;
import android.widget.Button;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import android.graphics.Point;
import android.graphics.Rect;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import java.io.FileNotFoundException;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.Log;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ForwardActivity;
import com.cymevia.securecomm.ui2.view.TagsCheckActivity;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.Manifest;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import android.graphics.drawable.ColorDrawable;
import com.cymevia.securecomm.db.data.PostFileBean;
import android.annotation.SuppressLint;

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
    /**
     * True while a delayed refresh is posted and not yet run.
     */
    private boolean fNeedRefresh = false;
    private long lastNotifyTime = -1;
  
    /**
     * URLs of thumbnail downloads in progress. Each entry is removed when the download finishes or
     * the retries stop.
     */
    private ArrayList<String> downloadFile = new ArrayList<String>();
    private boolean showCheckBox = false;
   
    /**
     * Forward limits which rows can be ticked. None and Delete leave all rows selectable.
     */
    public enum SelectType {
        None, Forward, Delete
    }

    private SelectType selectType = SelectType.None;
    /**
     * Holds the selected messages in selection order, as arranged by handleUnselectedMsg.
     */
    private ArrayList<ChatMessage> selectMessage = new ArrayList<ChatMessage>();

   
    /**
     * Static, so it is shared by every adapter instance and read only once, from the first
     * inflated row. A negative value means it is still unread. It is read after
     * FontSizeUtil.setTextSize has run on that row.
     */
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

    /**
     * Bound holders keyed by message id. loadGif looks its target up here, so a holder must be
     * stored before its GIF is loaded.
     */
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();
    /**
     * Giphy id to {url, width, height}, with the sizes kept as decimal strings and parsed back
     * with Integer.parseInt on every use.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    /**
     * Measured pixel width keyed by the text alone. The text size is not part of the key, so a
     * later call with a different size gets the first width back.
     */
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
    /**
     * The only row that gets the trailing spacer in handleLastMessageSpace.
     */
    private ChatMessage lastChatMessage;
    private ChatMessage playingMessage;
    /**
     * Cleared after the first image highlight is shown.
     */
    private boolean highLight;
    /**
     * Together with highLight, this marks the one message whose bubble background is kept for
     * emphasis.
     */
    private long targetGlobalId;
    /**
     * Set to -1 when no message qualifies.
     */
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
            boolean firstTap;
            synchronized (ShareOldMessageAdapter.this) {
                firstTap = waitDouble;
                waitDouble = !waitDouble;
            }
            if (firstTap) {
                new Thread() {
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            boolean single;
                            synchronized (ShareOldMessageAdapter.this) {
                                single = !waitDouble;
                                waitDouble = true;
                            }
                            if (single) {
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

    private final Runnable refreshRunnable = () -> triggerRefresh();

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
            mHandler.removeCallbacks(refreshRunnable);
            mHandler.postDelayed(refreshRunnable, nextTime - nowTime);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessageHolder holder;
        View view;
        if (convertView == null) {
			holder = new ChatMessageHolder();
            // attachToRoot is false because the list view adds the returned row itself.
            view = inflater.inflate(R.layout.item_message, parent, false);
            holder.textAnnounce = view.findViewById(R.id.textAnnounce);
            holder.dateFrame = view.findViewById(R.id.dateFrame);
            holder.imageFrameLeft = view.findViewById(R.id.imageFrameLeft);
            holder.imageFrameRight = view.findViewById(R.id.imageFrameRight);
            holder.gifFrameLeft = view.findViewById(R.id.gifFrameLeft);
            holder.gifFrameRight = view.findViewById(R.id.gifFrameRight);
            holder.stickerFrameRight = view.findViewById(R.id.stickerFrameRight);
            holder.stickerFrameLeft = view.findViewById(R.id.stickerFrameLeft);
            holder.imgLeftMask = view.findViewById(R.id.imageLeftMask);
            holder.imgRightMask = view.findViewById(R.id.imageRightMask);
            holder.textDate = view.findViewById(R.id.textDate);
            holder.leftMessage = view.findViewById(R.id.leftMessage);
            holder.rightMessage = view.findViewById(R.id.rightMessage);
            holder.centerMessage = view.findViewById(R.id.centerMessage);
            holder.textUserName = view.findViewById(R.id.textUserName);
            // Hidden at creation. adjustThumbAndUserName decides per bind for incoming rows.
            holder.textUserName.setVisibility(View.GONE);
            holder.textMessageFrameLeft = view.findViewById(R.id.textMessageFrameLeft);
            holder.frameQuoteLeft = view.findViewById(R.id.frameQuoteLeft);
            // Both quote frames carry this tag with value 1 so code reading tag_is_quote_msg_frame
            // can tell them from other views.
            holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleLeft = view.findViewById(R.id.textQuoteTitleLeft);
            holder.textQuoteContentLeft = view.findViewById(R.id.textQuoteContentLeft);
            holder.textQuoteUnavailableLeft = view.findViewById(R.id.textQuoteUnavailableLeft);
            holder.imageQuoteLeft = view.findViewById(R.id.imageQuoteLeft);
            holder.layoutQuoteLeft = view.findViewById(R.id.layoutQuoteLeft);
            holder.imageHighlightLeftMask = view.findViewById(R.id.imageHighlightLeftMask);
            holder.textMessageLeft = view.findViewById(R.id.textMessageLeft);
            holder.textDelMessageLeft = view.findViewById(R.id.textDelMessageLeft);
            holder.textTimeLeft = view.findViewById(R.id.textTimeLeft);
            holder.textMessageFrameRight = view.findViewById(R.id.textMessageFrameRight);
            holder.frameQuoteRight = view.findViewById(R.id.frameQuoteRight);
            holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleRight = view.findViewById(R.id.textQuoteTitleRight);
            holder.textQuoteContentRight = view.findViewById(R.id.textQuoteContentRight);
            holder.textQuoteUnavailableRight = view.findViewById(R.id.textQuoteUnavailableRight);
            holder.imageQuoteRight = view.findViewById(R.id.imageQuoteRight);
            holder.layoutQuoteRight = view.findViewById(R.id.layoutQuoteRight);
            holder.imageHighlightRightMask = view.findViewById(R.id.imageHighlightRightMask);
            holder.textMessageRight = view.findViewById(R.id.textMessageRight);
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
            holder.imgLeft = view.findViewById(R.id.imageLeft);
            holder.imgRight = view.findViewById(R.id.imageRight);
            holder.imageDetailFrameRightLayout = view.findViewById(R.id.imageDetailFrameRightLayout);
            holder.imageDetailFrameLeftLayout = view.findViewById(R.id.imageDetailFrameLeftLayout);
            holder.imageMsgLeft = view.findViewById(R.id.imageMsgLeft);
            holder.imageMsgRight = view.findViewById(R.id.imageMsgRight);
            holder.gifLeft = view.findViewById(R.id.gifLeft);
            holder.gifRight = view.findViewById(R.id.gifRight);
            holder.stickerRight = view.findViewById(R.id.stickerRight);
            holder.stickerLeft = view.findViewById(R.id.stickerLeft);
            holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
            holder.expiredLeftContainer = view.findViewById(R.id.expired_left_container);
            holder.imageExpiredLeft = view.findViewById(R.id.image_expired_left);
            holder.textExpiredLeft = view.findViewById(R.id.text_expired_left);
            holder.expiredRightContainer = view.findViewById(R.id.expired_right_container);
            holder.imageExpiredRight = view.findViewById(R.id.image_expired_right);
            holder.textExpiredRight = view.findViewById(R.id.text_expired_right);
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
            holder.fileMaskRight =view.findViewById(R.id.fileMaskRight);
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
            holder.urlPreviewFrameLayoutRight = view.findViewById(R.id.urlPreviewFrameLayoutRight);
            holder.urlPreviewFrameLayoutLeft = view.findViewById(R.id.urlPreviewFrameLayoutLeft);
            holder.replyFrame = view.findViewById(R.id.botReplyFrame);
            holder.differentAccountInterval = view.findViewById(R.id.differentAccountInterval);
            holder.fileImageRight = view.findViewById(R.id.fileImageRight);
            holder.fileImageLeft = view.findViewById(R.id.fileImageLeft);
            holder.shareMediaImgRight = view.findViewById(R.id.shareMediaImgRight);
            holder.shareMediaImgLeft = view.findViewById(R.id.shareMediaImgLeft);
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
            holder.transferPointMsgRight = view.findViewById(R.id.transferPointMsgRight);
            holder.transferPointMsgLeft =  view.findViewById(R.id.transferPointMsgLeft);
            holder.transferPointTxtRight = view.findViewById(R.id.transferPointTxtRight);
            holder.transferPointTxtLeft = view.findViewById(R.id.transferPointTxtLeft);
            holder.frameGoToCheckRight = view.findViewById(R.id.frameGoToCheckRight);
            holder.frameGoToCheckLeft = view.findViewById(R.id.frameGoToCheckLeft);
            holder.fullScreenImageMessage = view.findViewById(R.id.fullScreenImageMessage);
            holder.fullScreenImage = view.findViewById(R.id.fullScreenImage);
            holder.fullScreenReadTimeText = view.findViewById(R.id.fullScreenReadTimeText);
            holder.mapViewLayoutRight = view.findViewById(R.id.mapViewLayoutRight);
            holder.mapViewLayoutLeft = view.findViewById(R.id.mapViewLayoutLeft);
            // The font size is applied only when a row is inflated. Recycled rows keep the size
            // they were created with, so a changed preference shows only on newly inflated rows.
            FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());
            if (defaultSize < 0){
                defaultSize = holder.textMessageLeft.getTextSize();
            }
            // Listeners set here are attached once per inflated row, not on every bind.
            setClickListner(holder);
        } else {
			// Relies on every binding path ending with view.setTag(holder). The early-return
			// message types set it before returning for the same reason.
			holder = (ChatMessageHolder) convertView.getTag();
            view = convertView;
        }
        // Positions past the end of chatList return the view unbound.
        if (position >= chatList.size()) {
            return view;
        }
        // Reset on every bind because a recycled row may still show the unplayed marker from its
        // previous message.
        holder.unPlayedLeft.setVisibility(View.GONE);
        ChatMessage message = chatList.get(position);
        setMessageToTag(holder, message);
        setFeedbackRecord(holder, message);
        // Keyed by message id. Entries for messages this holder showed on earlier binds are not
        // removed here, so one holder can be reachable under several ids and an older id can
        // return a holder now showing another message.
        holderMap.remove(message.getId());
        holderMap.put(message.getId(), holder);
        // isNewUIData is false only when this same holder was last bound to the same message id
        // with an identical getMsg() text. The image, video and sticker handlers receive it, so a
        // rebind of an unchanged row can be told apart from a new one.
        boolean isNewUIData = true;
        if (holder.message != null && !holder.message.toString().isEmpty()) {
            if (holder.message.getId() == message.getId() && holder.message.getMsg().equals(message.getMsg())) {
                isNewUIData = false;
            }
        }
        // Must stay after the isNewUIData comparison, which reads the message this holder showed
        // before.
        holder.message = message;
        holder.checkFrame.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // Selection state comes from selectMessage, not from the recycled view, so a reused row
        // never carries another message's tick. contains() goes through ChatMessage.equals.
        holder.checkSelect.setChecked(selectMessage.contains(message));
        // Listeners are bound here, but both share buttons start hidden on every bind. Only a type
        // handler below can show them.
        holder.shareMediaImgRight.setOnClickListener((View.OnClickListener) v -> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgLeft.setOnClickListener((View.OnClickListener) v -> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgRight.setVisibility(View.GONE);
        holder.shareMediaImgLeft.setVisibility(View.GONE);
        // Runs before the type handlers, so they can override the spacing it sets.
        adjustItemInterval(position, message, holder);
        setDialogType(position, message, holder);
        if (selectType == SelectType.Forward) {
            // apart from type 0, only messages from the last 30 days can be forwarded
            long forwardLimit = SyncTimeUtil.getTime() - (30 * 24 * 3600 * 1000L);
            // Only type 0 is always forwardable. Types 2, 3, 6, 8 and 34 qualify only while
            // getTrTime() is newer than the limit, and every other type is never selectable in
            // Forward mode. The check uses getTrTime(), not the server time used for the date
            // header.
            boolean enable = message.getMsgType() == 0
                    || ((message.getMsgType() == 2
                    || message.getMsgType() == 3
                    || message.getMsgType() == 6
                    || message.getMsgType() == 8
                    || message.getMsgType() == 34) && message.getTrTime() > forwardLimit);
            holder.checkSelect.setEnabled(enable);
            // INVISIBLE rather than GONE keeps the checkbox column width, so rows stay aligned
            // whether or not they can be selected.
            holder.checkSelect.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        } else {
            // None and Delete modes leave every row selectable, undoing the Forward-mode state a
            // recycled row may carry.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }
        // In selection mode, a tap on the content frame toggles the checkbox itself and then
        // updates selectMessage. The context menu is unregistered so a long press does not compete
        // with selection.
        if (showCheckBox) {
            unregisterContextMenu(holder);
            // The lambda needs an effectively final variable, and holder is assigned in both
            // branches above.
            ChatMessageHolder finalHolder = holder;
            view.findViewById(R.id.contentFrame).setOnClickListener((View.OnClickListener) v -> {
                // Disabled rows, such as messages too old to forward, ignore the row tap. The
                // checkbox's own listener needs no such check, because a disabled view does not
                // deliver clicks.
                if(!finalHolder.checkSelect .isEnabled()) {
                    return;
                }
                finalHolder.checkSelect.toggle();
                if (selectMessage.contains(message)) {
                    selectMessage.remove(message);
                } else {
                    // Adding a message is delegated to handleUnselectedMsg, and only removal is
                    // done inline.
                    handleUnselectedMsg(message, position);
                }
                mediaClickListener.onCheckChange(selectMessage.size());
            });
            holder.btnUnsend.setVisibility(View.GONE);
        } else {
            registerContextMenu(holder);
            // Clears any selection-mode listener left on a recycled row.
            view.findViewById(R.id.contentFrame).setOnClickListener(null);
            // The unsend button appears only on the row whose id equals unsendMsgId, and only
            // while enableDeleteForEveryone allows it. Otherwise the button is hidden and
            // setUnsendMsgId() is called.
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
        // Re-set on every bind because the lambda captures this row's message and position. Unlike
        // the row tap, nothing here toggles the checkbox, since the CheckBox toggles itself before
        // the listener runs.
        holder.checkSelect.setOnClickListener((View.OnClickListener) v -> {
            if (selectMessage.contains(message)) {
                selectMessage.remove(message);
            } else {
                handleUnselectedMsg(message, position);
            }
            mediaClickListener.onCheckChange(selectMessage.size());
        });
        holder.btnUnsend.setOnClickListener((View.OnClickListener) v -> {
            mediaClickListener.onUnsendClick(message);
        });

        // Built from getServerTime(), the same value the date header uses. Both sides' time labels
        // use timeFormat on it.
        Date date = new Date(message.getServerTime());
        view.setVisibility(View.VISIBLE);
        // firstDay is indexed by the same position as chatList and must be at least as long, or
        // get() throws.
        if (firstDay.get(position)) {
            String strDate = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());
            // When the first unread message also starts a day, the unread label goes on a second
            // line under the date, in the same dateFrame. Matching is by id, not by object
            // identity.
            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
                strDate = strDate + "\n" + context.getString(R.string.msg_unread);
            }
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(strDate);
        } else if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
            String strDate = context.getString(R.string.msg_unread);
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(strDate);
        } else {
            holder.dateFrame.setVisibility(View.GONE);
        }

        handleLastMessageSpace(holder, message);
        // Kanban types 900, 901, 903, 904 and post type 700 are fully rendered by their handlers
        // and return early. They skip the own and incoming bubble code and the note handlers
        // below. Types 100 and 300 fall through.
        switch (message.getMsgType()) {
            case 100:
                handleMsgTypeIntroduce(holder, message);
                break;
            case 300:
                handleMsgTypeHello(holder);
                break;
            case 900:
                handleMsgTypeKanbanNewCard(holder, message);
                view.setTag(holder);
                return view;
            case 901:
                handleMsgTypeKanbanMoveBoard(holder, message);
                view.setTag(holder);
                return view;
            case 903:
                handleMsgTypeKanbanExpireSoon(holder, message);
                view.setTag(holder);
                return view;
            case 904:
                handleMsgTypeKanbanExpired(holder, message);
                view.setTag(holder);
                return view;
            case 700:
                handleMsgTypeNewPost(holder, message);
                view.setTag(holder);
                return view;
            // Hides the announcement text left from a recycled 100 or 300 row.
            default:
                holder.textAnnounce.setVisibility(View.GONE);
                break;
        }
        // Own messages are recognised only by getOwner() equal to the account and are drawn on the
        // right. Everything else goes to the left branch.
        if (message.getOwner().equals(account)) {
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.VISIBLE);
            holder.centerMessage.setVisibility(View.GONE);
            holder.fullScreenImageMessage.setVisibility(View.GONE);
            holder.textTimeRight.setText(timeFormat.format(date));

            // The read label switches to textEditColor only for read-to-delete messages with a
            // positive burn time. All other own messages use textReadColor.
            if (message.isReadToDeleteMsg() && message.getBurn_time() > 0) {
                holder.textRead.setTextColor(textEditColor);
            } else {
                holder.textRead.setTextColor(textReadColor);
            }

            switch (message.getMsgType()) {
                case 0:
                    handleMsgTypeMsgOwn(holder, message, bean);
                    break;
                case 2:
                    handleMsgTypeImageOwn(holder, message, bean, isNewUIData);
                    break;
                case 6:
                    handleMsgTypeVideoOwn(holder, message, isNewUIData);
                    break;
                case 8:
                    handleMsgTypeFileOwn(holder, message, bean);
                    break;
                case 3:
                    handleMsgTypeVoiceOwn(holder, message);
                    break;
                case 33:
                    handleMsgTypeStickerOwn(holder, message, bean, isNewUIData);
                    break;
                case 34:
                    handleMsgTypeContactInfoOwn(holder, message);
                    break;
                case 7:
                    handleMsgTypeGifOwn(holder, message);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, true);
                    break;
                case 701:
                    handleMsgTypeSharePostOwn(holder, message, bean);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean,true);
                    break;
                case 1:
                    handleMsgTypeCallOwn(holder, message);
                    break;
                default:
                    break;
            }
            // Runs for every own message type after the type switch, including types with no case.
            handleNoteTypeOwn(holder, message);
        } else if (message.getMsgType() != 300 && message.getMsgType() != 100) {
			MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            holder.leftMessage.setVisibility(View.VISIBLE);
            holder.rightMessage.setVisibility(View.GONE);
            holder.centerMessage.setVisibility(View.GONE);
            holder.fullScreenImageMessage.setVisibility(View.GONE);
            switch (message.getMsgType()) {
                case 0:
                    handleMsgTypeMsg(holder, message, bean, view);
                    break;
                case 2:
                    // Incoming images either take the full-screen layout or the normal left
                    // bubble, depending on Tools.isFullScreenImg.
                    if (Tools.isFullScreenImg(message.getMsg(), message.getMsgType())) {
                        handleMsgTypeFullScreenImage(holder, date);
                    } else {
                        handleMsgTypeImage(holder, message, isNewUIData);
                    }
                    break;
                case 6:
                    handleMsgTypeVideo(holder, message, bean, isNewUIData);
                    break;
                case 8:
                    handleMsgTypeFile(holder, message, bean);
                    break;
                case 3:
                    handleMsgTypeVoice(holder, message);
                    break;
                case 34:
                    handleMsgTypeContactInfo(holder, message);
                    break;
                case 7:
                    handleMsgTypeGif(holder, message);
                    break;
                case 33:
                    handleMsgTypeSticker(holder, bean, isNewUIData);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, false);
                    break;
                case 701:
                    handleMsgTypeSharePost(holder, message, bean);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean, false);
                    break;
                case 1:
                    handleMsgTypeCall(holder, message);
                    break;
                // Types 400, 401 and 402 are handled only for incoming messages. Own messages of
                // these types match no case.
                case 400:
                    handleMsgTypeDeleteMsg(holder);
                    break;
                case 401:
                    handleMsgTypeExpiredMsg(holder);
                    break;
                case 402:
                    handleMsgTypeDecodeFail(holder);
                    break;
                default:
                    break;
            }
            handleNoteType(holder, message);
            // These run after the type switch for every incoming type that reaches here.
            handleMsgIsReadToDelete(holder, message);
            holder.textTimeLeft.setText(timeFormat.format(date));
            handleThumbView(holder, contact);
            adjustThumbAndUserName(position, message, holder);

        }
        // Every path that binds a message must end here or at one of the early returns with the
        // tag set, since reuse reads the holder from it.
        view.setTag(holder);
        return view;
    }

    /**
     * Selecting a message also selects every forwardable message after it in chatList. A later
     * message that is already selected is removed and re-appended, so those entries end up in
     * chatList order after this one. Example: with chatList [A, B, C] and selected [C], tapping B
     * at position 1 gives [C, B], and then moving C gives [B, C]. The tapped message itself is
     * added without a forwardability check.
     */
    private void handleUnselectedMsg(ChatMessage message, int position) {
        selectMessage.add(message);
        for (int i = position + 1; i < chatList.size(); i++) {
            if (isCouldForwardMsg(chatList.get(i))) {
                if (!selectMessage.contains(chatList.get(i))) {
                    selectMessage.add(chatList.get(i));
                } else {
                    selectMessage.remove(chatList.get(i));
                    selectMessage.add(chatList.get(i));
                }

            }
        }
        notifyDataSetChanged();
    }

    /**
     * Type 0 is forwardable at any age. Types 2, 3, 6, 8 and 34 are forwardable only while trTime
     * is later than expiredTime, and every other type never is. expiredTime is a static computed
     * once when the class loads, so the 30-day cutoff stays fixed for the life of the process.
     */
    private boolean isCouldForwardMsg(ChatMessage message) {
        return ((message.getMsgType() == 0) ||
                (message.getMsgType() == 2 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 3 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 6 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 8 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 34 && message.getTrTime() > expiredTime));
    }

    /**
     * Kanban log rows show only the center message. The center content and every bubble are
     * hidden, and the text goes into textPostUserName.
     */
    private void handleMsgTypeKanbanUI(ChatMessageHolder holder) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.textNoteMessage.setVisibility(View.GONE);
        holder.centerContent.setVisibility(View.GONE);
    }

    private void handleMsgTypeKanbanNewCard(ChatMessageHolder holder, ChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        MsgContentBean contentBean;
        String sender;
        handleKanbanThumbView(holder, message);
        holder.imgPostMemberThumb.setClipToOutline(true);
        // getOwner() must not be null. The current account is shown with the self label and anyone
        // else by contact display name.
        if (message.getOwner().equals(account)) {
            sender = context.getString(R.string.msg_last_message_sender_self);
        } else {
            Contact contact = getOrCreateContact(message.getOwner());
            sender = contact.getNameForDisplay();
        }
        contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = sender + " " + context.getString(R.string.kanban_log_2,

                contentBean.getCardTitle(),
                contentBean.getBoardTitle());
        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        // Compound drawables are cleared explicitly because the expired-card row sets an icon on
        // the same view and holders are reused.
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanMoveBoard(ChatMessageHolder holder, ChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        MsgContentBean contentBean;
        String sender;
        handleKanbanThumbView(holder, message);
        holder.imgPostMemberThumb.setClipToOutline(true);
        if (message.getOwner().equals(account)) {
            sender = context.getString(R.string.msg_last_message_sender_self);
        } else {
            Contact contact = getOrCreateContact(message.getOwner());
            sender = contact.getNameForDisplay();
        }
        contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = sender + " " + context.getString(R.string.kanban_log_12,

                contentBean.getCardTitle(),
                contentBean.getBoardTitle(),
                contentBean.getNewBoardTitle());

        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Unlike the other kanban rows, this one shows no thumbnail and uses a red title.
     */
    private void handleMsgTypeKanbanExpireSoon(ChatMessageHolder holder, ChatMessage message) {
        MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        holder.imgPostMemberThumb.setVisibility(View.GONE);
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = context.getString(R.string.kanban_card_expire_soon, contentBean.getCardTitle());
        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanExpired(ChatMessageHolder holder, ChatMessage message) {
        MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        holder.imgPostMemberThumb.setVisibility(View.GONE);
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = context.getString(R.string.kanban_card_expired, contentBean.getCardTitle());
        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_dueday_red, 0, 0, 0);
        // This padding is in pixels, not dp.
        holder.textPostUserName.setCompoundDrawablePadding(6);
    }

    private void handleMsgTypeKanbanNewComment(ChatMessageHolder holder, ChatMessage message, MsgContentBean contentBean, boolean isMyMsg) {
        LinearLayout dialogFrame;
        if (isMyMsg) {
            dialogFrame = holder.textMessageFrameRight;
        } else {
            dialogFrame = holder.textMessageFrameLeft;
        }
        showContentFrameByType(holder, dialogFrame);
        if (isMyMsg) {
            enableDialogRightFrame(holder, dialogFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        } else {
            enableDialogLeftFrame(holder, dialogFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        }

        // fromDevice 3 always shows the schedule icon and skips the status switch entirely.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {

            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // show the failure icon once sending has taken longer than 15 minutes
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 15L * 60 * 1000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // Only one delayed refresh is posted at a time, however many bubbles
                            // are pending, and fNeedRefresh is cleared inside the callback. After
                            // 10 seconds the list is re-sorted, the unsend candidate recomputed
                            // and every row rebound, which re-runs the 15-minute check. For
                            // example, a message sent 14 min 55 s ago shows the sending icon now
                            // and the failure icon after the refresh.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10L * 1000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);

                    // Status 1 shows no read mark. Only read-to-delete messages show the fire icon
                    // and countdown.
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                // An unknown status only clears the text, so visibility and drawables keep
                // whatever the previous binding set.
                default:
                    holder.textRead.setText("");
                    break;
            }

        }

        handleKanbanNewComment(holder, contentBean, isMyMsg);
    }

    private void handleKanbanNewComment(ChatMessageHolder holder, MsgContentBean contentBean, boolean isMyMsg) {
        ViewGroup frameShow;
        TextView postCommentTitle;
        TextView postComment;
        TextView textMessage;
        RelativeLayout replyFrame;
        LinearLayout replyLayout;
        if (isMyMsg) {
            frameShow = holder.framePostCommentRight;
        } else {
            frameShow = holder.framePostCommentLeft;
        }
        postCommentTitle = isMyMsg ? holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
        postComment = isMyMsg ? holder.textPostCommentRight : holder.textPostCommentLeft;
        textMessage = isMyMsg ? holder.textMessageRight : holder.textMessageLeft;
        replyFrame = isMyMsg ? holder.frameQuoteRight : holder.frameQuoteLeft;
        replyLayout = isMyMsg ? holder.layoutQuoteRight : holder.layoutQuoteLeft;
        // Only type 902 shows the comment frame and hides the plain text and quote views. Other
        // types just hide the comment frame and leave those views as set elsewhere.
        if (contentBean.getMsgType() == 902) {
            frameShow.setVisibility(View.VISIBLE);
            textMessage.setVisibility(View.GONE);
            replyLayout.setVisibility(View.GONE);
            replyFrame.setVisibility(View.GONE);
            postCommentTitle.setText(Tools.getHighlightStr(context.getString(R.string.kanban_log_19, contentBean.getCardTitle()),
                    contentBean.getCardTitle(),
                    Tools.getAttrColor(context, R.attr.color_text_title)));
            postComment.setText(contentBean.getKanbanCommentMsg());
        } else {
            frameShow.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the last message in chatList order that enableDeleteForEveryone accepts, or -1 when
     * none does or the list is empty. The loop rechecks the size on every pass, so a list that
     * shrinks during the scan ends the loop instead of reading past the end.
     */
    private synchronized void setUnsendMsgId() {
        long unsend = -1;
        for (int i = chatList.size() - 1; (i >= 0) && chatList.size() > i; i--) {
            ChatMessage message = chatList.get(i);
            if (enableDeleteForEveryone(message)) {
                unsend = message.getId();
                break;
            }
        }
        this.unsendMsgId = unsend;
    }

    private void handleThumbView(ChatMessageHolder holder, Contact contact) {
        holder.imgMemberThumb.setVisibility(View.VISIBLE);
        setThumbView(holder, contact);
        holder.imgMemberThumb.setOnClickListener(v -> showContactCard(contact));
    }

    private void adjustItemInterval(int position, ChatMessage currMsg, ChatMessageHolder holder) {
        // The gap is shown by default, so the last row keeps it, and so does any row whose
        // comparison throws.
        holder.differentAccountInterval.setVisibility(View.VISIBLE);
        try {
            if (position < chatList.size() - 1) {
                ChatMessage nMsg = chatList.get(position + 1);
                if (currMsg.getOwner().equals(nMsg.getOwner())
                        && currMsg.getServerTime() / 60000 == (nMsg.getServerTime() / 60000)) {
                    holder.differentAccountInterval.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This method only hides views. The thumb becomes INVISIBLE so it keeps its space, and the
     * name becomes GONE. Nothing here makes them visible again, so a reused holder must have them
     * reset before this call.
     */
    private void adjustThumbAndUserName(int position, ChatMessage currentMsg, ChatMessageHolder holder) {
        try {
            if (position > 0) {
                ChatMessage pMsg = chatList.get(position - 1);
                if (currentMsg.getOwner().equals(pMsg.getOwner())
                        && currentMsg.getServerTime() / 60000 == (pMsg.getServerTime() / 60000)) {
                    holder.imgMemberThumb.setVisibility(View.INVISIBLE);
                    holder.textUserName.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setDialogType(int position, ChatMessage currentMsg, ChatMessageHolder holder) {
        try {
            // Resets the type to 0 first, so a reused holder never keeps the continuation type of
            // a previous row.
            setDialogTypeToTag(holder, 0);
            // Type 1 applies when the previous row has the same owner and the same minute of
            // server time. The first row is always 0.
            if (position > 0) {
                ChatMessage pMsg = chatList.get(position - 1);
                if (currentMsg.getOwner().equals(pMsg.getOwner())
                        && currentMsg.getServerTime() / 60000 == (pMsg.getServerTime() / 60000)) {
                    setDialogTypeToTag(holder, 1);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void enableDialogRightFrame(ChatMessageHolder holder, View dialogFrame) {

        // The Integer cast unboxes the view tag, so R.id.tag_dialog_type must already be set on
        // this frame, and a missing tag throws NullPointerException. A value of 0 picks the tailed
        // bubble; anything else picks the square continuation bubble.
        int dialogType = (Integer) dialogFrame.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));

            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
        } else {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));

            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
        }
        // Padding is reapplied after setBackgroundResource because a nine-patch background
        // replaces the view's padding with its own.
        dialogFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    private void enableDialogLeftFrame(ChatMessageHolder holder, View dialogFrame) {
        int dialogType = (Integer) dialogFrame.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
        } else {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
        }
        dialogFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    /**
     * frameType 1 forces the square frame even for the first bubble of a group. Unlike the text
     * frames, no padding is set here.
     */
    private void enableImageDialogRightFrame(ChatMessageHolder holder, View frameRight, int frameType) {

        int dialogType = (Integer) frameRight.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                } else {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
                }
            } else {
                frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            showHighlightMaskRight(holder, true);
        } else {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                } else {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
                }
            } else {
                frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
            showHighlightMaskRight(holder, false);
        }
    }

    private void enableImageDialogLeftFrame(ChatMessageHolder holder, View frameLeft, int frameType) {

        int dialogType = (Integer) frameLeft.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                } else {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
                }
            } else {
                frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            showHighlightMaskLeft(holder, true);
        } else {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                } else {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
                }
            } else {
                frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
            showHighlightMaskLeft(holder, false);
        }
    }

    private void showHighlightMaskRight(ChatMessageHolder holder, boolean show) {

        if (show) {
            // The mask copies the image's layout size so it covers exactly the image.
            int width = holder.imgRight.getLayoutParams().width;
            int height = holder.imgRight.getLayoutParams().height;
            holder.imageHighlightRightMask.getLayoutParams().width = width;
            holder.imageHighlightRightMask.getLayoutParams().height = height;
            holder.imageHighlightRightMask.requestLayout();

            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);
            // There is a single shared animator, so only the most recently started mask animates.
            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            // Clearing highLight makes the image highlight one-shot. Only the first image frame
            // bound for targetGlobalId gets the yellow frame and mask, and later rebinds use the
            // normal frame. enableDialogRightFrame and enableDialogLeftFrame never clear it.
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }
    }

    private void showHighlightMaskLeft(ChatMessageHolder holder, boolean show) {

        if (show) {
            int width = holder.imgLeft.getLayoutParams().width;
            int height = holder.imgLeft.getLayoutParams().height;
            holder.imageHighlightLeftMask.getLayoutParams().width = width;
            holder.imageHighlightLeftMask.getLayoutParams().height = height;
            holder.imageHighlightLeftMask.requestLayout();
            holder.imageHighlightLeftMask.setVisibility(View.VISIBLE);
            mAnimator.setTarget(holder.imageHighlightLeftMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightLeftMask.setVisibility(View.GONE);
        }
    }

    private void hideDialogIfNotForwarded(ChatMessageHolder holder, ChatMessage message, View frame) {
        int forward = getForwardType(message);
        if (forward == 0) {
            // Non-forwarded media frames get a transparent background, so the image, video or gif
            // shows without a bubble. Forwarded media and all other frames keep their background.
            if (frame == holder.imageFrameRight || frame == holder.videoFrameRight || frame == holder.gifFrameRight) {
                frame.setBackgroundResource(android.R.color.transparent);
            } else if (frame == holder.imageFrameLeft || frame == holder.videoFrameLeft || frame == holder.gifFrameLeft) {
                frame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    // 0: not forwarded, 1: forwarded from "*", 2: forwarded from someone else
    private int getForwardType(ChatMessage message) {
        // getForwardFrom must not return null, since isEmpty is called on the result.
        MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        String forwardFrom = contentBean.getForwardFrom();
        int forward = 0;
        if (!forwardFrom.isEmpty()) {
            if (forwardFrom.equals("*")) {
                forward = 1;
            } else {
                forward = 2;
            }
        }
        return forward;
    }

    private void handleDialogFrameShoeHide(ChatMessageHolder holder, ChatMessage message, View frame, boolean waitSendCheck) {
        // Applies the same rule as hideDialogIfNotForwarded, but only when waitSendCheck is true.
        // Otherwise nothing changes.
        if (waitSendCheck && getForwardType(message) == 0) {
            if (frame == holder.imageFrameRight || frame == holder.videoFrameRight || frame == holder.gifFrameRight) {
                frame.setBackgroundResource(android.R.color.transparent);
            } else if (frame == holder.imageFrameLeft || frame == holder.videoFrameLeft || frame == holder.gifFrameLeft) {
                frame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Sets the forward banner for the one right-side frame that showingView matches by reference.
     * getForwardType 0 hides it, 1 shows the plain forwarded label, 2 adds the source name. Any
     * other value leaves the banner as it was.
     */
    private void handleRightForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View showingView) {
        // Built on every call, but only case 2 reads it, for getForwardFrom().
        MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forward = getForwardType(message);
        switch (forward) {
            case 0:
                if (showingView == holder.textMessageFrameRight) {
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.imageFrameRight) {
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.audioMessageRight) {
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.videoFrameRight) {
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.fileFrameRight) {
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (showingView == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // Cleared so that a recycled holder does not keep a source name from an
                    // earlier type-2 message.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (showingView == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    holder.textForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Left-side mirror of handleRightForwardedMsgUI with the same 0/1/2 rules. Keep the two in
     * step when adding a frame type.
     */
    private void handleLeftForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View showingView) {
        MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forward = getForwardType(message);
        switch (forward) {
            case 0:
                if (showingView == holder.textMessageFrameLeft) {
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.imageFrameLeft) {
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.audioMessageLeft) {
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.videoFrameLeft
                ) {
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.fileFrameLeft) {
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (showingView == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (showingView == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Centred announcement row, so the left, right, center and full-screen frames are hidden
     * first. An empty msg shows the generic greeting; otherwise msg fills the join text.
     */
    private void handleMsgTypeHello(ChatMessageHolder holder) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        //hide other frame
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);

        if (holder.message.getMsg().isEmpty()) {
            holder.textAnnounce.setText(R.string.talk_to_new_friend);
        } else {
            holder.textAnnounce.setText(context.getString(R.string.item_join_letstalk, holder.message.getMsg()));
        }

        // Only the row whose id equals lastChatMessage gets a trailing line break. The
        // concatenation turns the text into a plain String.
        if (lastChatMessage != null) {
            if (lastChatMessage.getId() == holder.message.getId()) {
                holder.textAnnounce.setText(holder.textAnnounce.getText() + "\n");
            }
        }
    }

    private void handleMsgTypeIntroduce(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        //hide other frame
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);

        holder.textAnnounce.setText(R.string.talk_to_new_friend);

        // For status 500, msg must hold a decimal number of the new disappearing-message time.
        // Long.parseLong throws on anything else, and nothing here catches it. Here context must
        // be a BaseChatRoomActivity, or the cast fails.
        if (chatMessage.getStatus() == 500) {
            //show the changed disappearing-message time

            long selectedTime = Long.parseLong(chatMessage.getMsg());
            // Zero means the timer was switched off, not set to zero.
            if (selectedTime == 0) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to,
                        ((BaseChatRoomActivity) context).getTimeName(selectedTime)));
            }
        } else if (chatMessage.getStatus() == 301) {
            holder.textAnnounce.setText(chatMessage.getMsg());
        }

        if (lastChatMessage != null) {
            if (lastChatMessage.getId() == chatMessage.getId()) {
                holder.textAnnounce.setText(holder.textAnnounce.getText() + "\n");
            }
        }
    }

    /**
     * Colour and drawables are reset on each bind because the holder is reused. The name is the
     * local nickname for the user's own posts, otherwise the chat contact's display name.
     */
    private void handlePostUserName(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textPostUserName.setVisibility(View.VISIBLE);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        if (chatMessage.getOwner().equals(account)) {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, PreferenceUtil.getInstance().getNickName(account)));
        } else {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        }
    }

    /**
     * Unlike handlePostThumbView, other members are resolved from the message owner through
     * getOrCreateContact, not from the adapter's contact. That lets any poster's picture be shown.
     */
    private void handleKanbanThumbView(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        if (chatMessage.getOwner().equals(account)) {
            // A stored thumbnail is used only when a thumb key is set and the file exists.
            // Otherwise the photo comes from getPhoto using the nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        } else {
            Contact c = getOrCreateContact(chatMessage.getOwner(), 0L);
            // Falls back to getPhoto both when there is no usable photo key or file, and when the
            // cached bitmap comes back null.
            if (c.getPhotoKey() != null && !c.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(c.getAccountName(), "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(c.getAccountName(), "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                } else {
                    Bitmap cache = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(cache);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        }
    }

    /**
     * Same lookup as handleKanbanThumbView, but every non-own message is shown with the one chat
     * contact's picture.
     */
    private void handlePostThumbView(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        if (chatMessage.getOwner().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                } else {
                    Bitmap cache = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(cache);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        }
    }

    /**
     * Text-bubble rendering for a new comment. The frame is shown and enabled before the forward
     * banner is set, and the delivery indicator is set before handleNewComment fills the content.
     */
    private void handleMsgTypeNewComment(ChatMessageHolder holder, ChatMessage message, MsgContentBean messageBean, boolean fRight) {
        LinearLayout textFrame;
        if (fRight) {
            textFrame = holder.textMessageFrameRight;
        } else {
            textFrame = holder.textMessageFrameLeft;
        }

        showContentFrameByType(holder, textFrame);

        if (fRight) {
            enableDialogRightFrame(holder, textFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
        } else {
            enableDialogLeftFrame(holder, textFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
        }

        // fromDevice 3 always shows the scheduled icon, whatever the status.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);

                    // still unsent after 15 minutes: show as failed
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // fNeedRefresh keeps at most one delayed refresh pending, however many
                        // unsent rows are bound. After 10 s the list is re-sorted, the unsent id
                        // is recomputed and every row is rebound. That re-arms the timer while a
                        // message stays unsent, so its icon switches to failure once it is more
                        // than 900000 ms old.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                // ChatMessage's natural ordering decides row order after the
                                // refresh.
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10000L);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    // Status 1 with read-to-delete shows the fire icon and the remaining countdown
                    // at the current synced time.
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        // Drawables are cleared here because a reused row may carry a fire or read
                        // icon.
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    // Status 3 uses a different fire drawable from status 1, and the plain read
                    // tick when the message is not read-to-delete.
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        // Comment content is filled after the indicator, regardless of fromDevice or status.
        handleNewComment(holder, messageBean, fRight);
    }

    /**
     * Point-transfer bubble. The frame side follows fRight, the text follows ownership, and the
     * check button follows isSubAccount.
     */
    private void handleMsgTypeTransferPoint(ChatMessageHolder holder, ChatMessage message, MsgContentBean messageBean, boolean fRight) {
        FrameLayout transferFrame;
        if (fRight) {
            transferFrame = holder.transferPointMsgRight;
        } else {
            transferFrame = holder.transferPointMsgLeft;
        }

        showContentFrameByType(holder, transferFrame);

        if (fRight) {
            enableDialogRightFrame(holder, transferFrame);
        } else {
            enableDialogLeftFrame(holder, transferFrame);
        }

        // Any parse failure leaves "0" shown: bad JSON, a non-object, a missing "amount" key or a
        // non-numeric value. For example, {"amount":50} shows "50", and {"amount":"x"} shows "0".
        String amount = "0";
        try {
            amount = String.valueOf(jsonParser.parse(message.getMsg()).getAsJsonObject().get("amount").getAsLong());
        } catch (Exception ignored) {
        }

        // The right or left text view is chosen by owner == account, not by fRight. The two must
        // agree for the text to land in the frame that is visible.
        if (message.getOwner().equals(account)) {
            holder.transferPointTxtRight.setText(context.getString(R.string.msg_send_transfer_point, amount, contact.getNameForDisplay()));
        } else {
            holder.transferPointTxtLeft.setText(context.getString(R.string.msg_receive_transfer_point, amount));
        }

        // Only the right side shows delivery state. Statuses 0 to 2 look identical, and only 3
        // adds the read tick.
        if (fRight) {
            switch (message.getStatus()) {
                case 0:
                case 1:
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }

        FrameLayout goToCheckFrame;
        if (fRight) {
            goToCheckFrame = holder.frameGoToCheckRight;
        } else {
            goToCheckFrame = holder.frameGoToCheckLeft;
        }
        // Sub-accounts never see the check button. The listener is still attached on every bind,
        // and mediaClickListener must be non-null when it is tapped.
        goToCheckFrame.setVisibility(isSubAccount ? View.GONE : View.VISIBLE);
        goToCheckFrame.setOnClickListener(v -> mediaClickListener.onGoToCheckClick());
    }

    private void handleNewComment(ChatMessageHolder holder, MsgContentBean contentBean, boolean isFromSelf) {
        ViewGroup framePostComment = isFromSelf ? holder.framePostCommentRight : holder.framePostCommentLeft;
        TextView textPostCommentTitle = isFromSelf ? holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
        TextView textPostComment = isFromSelf ? holder.textPostCommentRight : holder.textPostCommentLeft;
        TextView rightMessage = isFromSelf ? holder.textMessageRight : holder.textMessageLeft;
        RelativeLayout frameQuote = isFromSelf ? holder.frameQuoteRight : holder.frameQuoteLeft;
        LinearLayout layoutQuote = isFromSelf ? holder.layoutQuoteRight : holder.layoutQuoteLeft;

        // For type 702, the comment frame replaces the text and quote views on the same side.
        if (contentBean.getMsgType() == 702) {
            framePostComment.setVisibility(View.VISIBLE);
            rightMessage.setVisibility(View.GONE);
            layoutQuote.setVisibility(View.GONE);
            frameQuote.setVisibility(View.GONE);
            String user = contentBean.getNoteCreatorName(); //username or nickname
            // The note creator may be this account. In that case the locally stored nickname is
            // used. Otherwise the contact's display name is used, and the raw name remains when no
            // contact matches.
            if (user.equals(account)) { // Nickname
                user = PreferenceUtil.getInstance().getNickName(account);
            } else {
                Contact contact = mDBManager.getContactByAccountName(user);
                if (contact != null) {
                    user = contact.getNameForDisplay();
                }
            }
            String title = context.getString(R.string.msg_new_comment_6, user);
            // Only the user name inside the title is colored.
            textPostCommentTitle.setText(Tools.getHighlightStr(title, user, Tools.getAttrColor(context, R.attr.color_text_title)));

            textPostComment.setText(contentBean.getNoteCommentMsg());
        } else {
            framePostComment.setVisibility(View.GONE);
        }
    }

    private void handleLastMessageSpace(ChatMessageHolder holder, ChatMessage chatMessage) {
        // Types 300 and 100 never get the trailing spacer. Other types get it only on the row
        // whose id matches lastChatMessage.
        if (chatMessage.getMsgType() == 300 || chatMessage.getMsgType() == 100) {
            holder.lastMessageSpace.setVisibility(View.GONE);
        } else if (lastChatMessage != null && lastChatMessage.getId() == chatMessage.getId()) {
            holder.lastMessageSpace.setVisibility(View.VISIBLE);
        } else {
            holder.lastMessageSpace.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeNewPost(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);

        MsgContentBean mcb = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
        handlePostUserName(holder, chatMessage);
        handlePostThumbView(holder, chatMessage);
        // Clipping makes the thumbnail follow its background's outline shape.
        holder.imgPostMemberThumb.setClipToOutline(true);
        if (mcb.isNoteHaveFile()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);

            holder.textNoteFileName.setText(mcb.getNoteFileName());
            int iconId;
            // The extension is taken from the last dot, after trim and lowercasing. For example,
            // "Report.Final.PDF" gives ".pdf". A name with no dot, or one ending in a dot, falls
            // to the generic file icon.
            String fileName = mcb.getNoteFileName().trim().toLowerCase();
            String postfix;
            if (fileName.contains(".")) {
                postfix = fileName.substring(fileName.lastIndexOf("."));
            } else {
                postfix = "";
            }
            switch (postfix) {
                case ".pdf":
                    iconId = R.drawable.ic_chat_bubble_pdf;
                    break;
                case ".doc":
                case ".docx":
                    iconId = R.drawable.ic_chat_bubble_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    iconId = R.drawable.ic_chat_bubble_xls;
                    break;
                case ".ppt":
                case ".pptx":
                    iconId = R.drawable.ic_chat_bubble_ppt;
                    break;
                case ".zip":
                    iconId = R.drawable.ic_chat_bubble_zip;
                    break;
                case ".txt":
                    iconId = R.drawable.ic_chat_bubble_txt;
                    break;
                case ".rec":
                    iconId = R.drawable.ic_chat_bubble_rec;
                    break;
                default:
                    iconId = R.drawable.ic_chat_bubble_file;
                    break;
            }
            holder.imageNoteFileIcon.setImageResource(iconId);
        } else if (mcb.isNoteHaveImage()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);

            holder.imageNoteFileIcon.setImageResource(R.drawable.ic_chat_bubble_img);
            holder.textNoteFileName.setText(mcb.getNoteImageName());
        } else {
            holder.textNoteMessage.setVisibility(View.VISIBLE);
            // The plain note text is shown only when the note has neither a file nor an image.
            holder.textNoteMessage.setText(mcb.getNoteMsg());
            holder.centerContent.setVisibility(View.GONE);
        }
        //file count notice
        if (mcb.getNoteFileCount() > 1) {
            holder.frameFileCount.setVisibility(View.VISIBLE);
            // The badge counts the files beyond the first one shown. A count of 3 displays "+2".
            holder.textNoteFileCount.setText("+" + (mcb.getNoteFileCount() - 1));
        } else {
            holder.frameFileCount.setVisibility(View.GONE);
        }
    }

    private void handleQuoteMsg(ChatMessageHolder holder, MsgContentBean contentBean, boolean isFromSelf) {
        RelativeLayout frameQuote = isFromSelf ? holder.frameQuoteRight : holder.frameQuoteLeft;
        LinearLayout layoutQuote = isFromSelf ? holder.layoutQuoteRight : holder.layoutQuoteLeft;
        TextView textQuoteTitle = isFromSelf ? holder.textQuoteTitleRight : holder.textQuoteTitleLeft;
        TextView textQuoteContent = isFromSelf ? holder.textQuoteContentRight : holder.textQuoteContentLeft;
        TextView textQuoteUnavailable = isFromSelf ? holder.textQuoteUnavailableRight : holder.textQuoteUnavailableLeft;
        ViewGroup framePostComment = isFromSelf ? holder.framePostCommentRight : holder.framePostCommentLeft;
        ImageView imageQuote = isFromSelf ? holder.imageQuoteRight : holder.imageQuoteLeft;

        if (contentBean.isQuoteMsg()) {
            layoutQuote.setVisibility(View.VISIBLE);
            frameQuote.setVisibility(View.VISIBLE);
            textQuoteUnavailable.setVisibility(View.GONE);
            framePostComment.setVisibility(View.GONE);
            ChatMessage targetQuoteMsg = mDBManager.getMessageByGlobalId(contentBean.getQuoteGlobalId(), true);
            // quoted message missing or not quotable
            if (targetQuoteMsg == null ||
                    targetQuoteMsg.getHashType() == 4 ||
                    contentBean.getQuoteGlobalId() < 1 ||
                    targetQuoteMsg.getMsgType() == 400 ||
                    targetQuoteMsg.getMsgType() == 401 ||
                    targetQuoteMsg.getMsgType() == 402) {
                layoutQuote.setVisibility(View.GONE);
                textQuoteUnavailable.setVisibility(View.VISIBLE);
            } else {
                textQuoteTitle.setText(contentBean.getQuoteDisplayName());
                textQuoteContent.setText(contentBean.getQuoteContent());
                textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                textQuoteUnavailable.setVisibility(View.GONE);
                imageQuote.setVisibility(View.GONE);

                // Types not listed here, and type 0, show only the quoted title and text.
                switch (targetQuoteMsg.getMsgType()) {
                    case 0:
                        break;
                    case 8:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
                        break;
                    case 2:
                    case 6:
                        imageQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader jsonReader = new JsonReader(new StringReader(targetQuoteMsg.getMsg()));
                            // The parse is lenient. Any parse error, or a missing "thumb_path"
                            // field, ends in the catch and shows the quote as unavailable.
                            jsonReader.setLenient(true);
                            JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
                            File thumbImage = new File(json.get("thumb_path").getAsString());

                            if (thumbImage.exists()) {
                                // The bubble color is cleared only when a thumbnail will actually
                                // be drawn.
                                frameQuote.setBackgroundResource(android.R.color.transparent);//remove bubble color

                                int defaultThumbWidth = imageQuote.getLayoutParams().width;
                                int defaultThumbHeight = imageQuote.getLayoutParams().height;
                                // The task takes only string arguments, so the size and the
                                // full-screen and rounded flags (1 = on) are passed as text.
                                int isFullScreen = 1, isRounded = 1;
                                imageCache.newQuoteTask(context, imageQuote).executeOnExecutor(Executors.getInstance(), thumbImage.getAbsolutePath(), String.valueOf(defaultThumbWidth), String.valueOf(defaultThumbHeight), String.valueOf(isFullScreen), String.valueOf(isRounded));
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
                    case 3:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
                        break;
                    case 33:
                        imageQuote.setVisibility(View.VISIBLE);
                        MsgContentBean mcb = new MsgContentBean(targetQuoteMsg.getMsg(), targetQuoteMsg.getMsgType(), 0);
                        if (mcb.IsValid()) {
                            // The sticker file path is built from the quoted message's product and
                            // sticker ids. If the file is not on disk, the quote shows as
                            // unavailable.
                            File file = new File(GlobalData.getStickerPath(mcb.getProductId(), mcb.getStickerId()));

                            if (file.exists()) {
                                imageQuote.setBackgroundResource(android.R.color.transparent);
                                Tools.displayImageFromFilePathWithNoGlide(context, imageQuote, file.getAbsolutePath());
                            } else {
                                layoutQuote.setVisibility(View.GONE);
                                textQuoteUnavailable.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                        // This uses the original message, not getMsg. A parse failure here is not
                        // caught in this method.
                        JsonObject ajson = jsonParser.parse(targetQuoteMsg.getOriMsg()).getAsJsonObject();
                        if (ajson.has("gif_key")) {
                            // If gif_key is present without gif_url, the quote keeps its text and
                            // shows no image.
                            if (ajson.has("gif_url")) {
                                String gifUrl = ajson.get("gif_url").getAsString();
                                imageQuote.setVisibility(View.VISIBLE);
                                GlideApp.with(context).asGif().load(gifUrl).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imageQuote);
                            }
                        } else {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        } else {
            layoutQuote.setVisibility(View.GONE);
            frameQuote.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeMsgOwn(ChatMessageHolder holder, ChatMessage chatMessage, MsgContentBean contentBean) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        //reset
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageRight.setMinWidth(0);
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.framePostCommentRight.setVisibility(View.GONE);
        // Edited messages (edit == 1) use a separate text color.
        if (chatMessage.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }
        handleRightForwardedMsgUI(holder, chatMessage, holder.textMessageFrameRight);
        handleQuoteMsg(holder, contentBean, true);

        if (contentBean.getParseMode().equals("HTML")) {
            // FROM_HTML_MODE_COMPACT exists only from API 24. Older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.textMessageRight.setText(Html.fromHtml(contentBean.getMsg(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.textMessageRight.setText(Html.fromHtml(contentBean.getMsg()));
            }
        } else if (contentBean.getParseMode().equals("CUSTOM_STYLE")) {
            holder.textMessageRight.setText(contentBean.getMsg());
            // The custom size is in sp and replaces the px size set by the reset.
            holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentBean.getCustomFontSize());
        } else {
            holder.textMessageRight.setText(contentBean.getMsg());
        }
        // resize emoji
        String msgString = contentBean.getMsg();
        // A message gets large-emoji display only if it is exactly two chars, both SURROGATE or
        // OTHER_SYMBOL. One supplementary emoji such as U+1F600 is two surrogate chars, so i == 2.
        // Two such emoji are four chars and break at i == 3. Any other char sets i to 3. An empty
        // message is skipped.
        if (msgString.length() > 0 && RegexUtil.isEmojiCharacter(msgString.charAt(0))) {
            int type;
            int i = 0;
            for (int k = 0; k < msgString.length(); k++) {
                type = Character.getType(msgString.charAt(k));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    i++;
                    if (i > 2) {
                        break;
                    }
                } else {
                    i = 3;
                    break;
                }
            }
            if (i == 2) {
                // This doubles the size the text already has, so it must come after the reset and
                // after any custom sp size above.
                holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, (holder.textMessageRight.getTextSize() * 2));
                // The bubble background is removed only for a plain message. It stays for the
                // highlighted search target and for forwarded or quoted messages, so their frame
                // stays visible.
                if (!(highLight && holder.message.getGlobalId() == targetGlobalId) && contentBean.getForwardFrom().isEmpty() && !contentBean.isQuoteMsg()) {
                    holder.textMessageFrameRight.setBackground(null);
                }
            }
        }
        checkKeywordAnimation(chatMessage, msgString);

        // Device values 3 and 4 show a fixed icon in place of the delivery status. textRead is
        // INVISIBLE, not GONE, so the row keeps its layout.
        if (chatMessage.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (chatMessage.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (chatMessage.getStatus()) {
                //pending
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    long trTime = chatMessage.getTrTime();
                    long currentNtpTime = SyncTimeUtil.getTime();
                    // The limit is 1000 * 60 * 15 = 900000 ms. Both values are on the synced
                    // clock, so a skewed device clock does not mark fresh messages as failed.
                    if (currentNtpTime - trTime > 1000 * 60 * 15) {// 15 min timeout
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // At most one delayed refresh is queued at a time, however many pending
                        // rows are bound. After 10 s it re-sorts chatList, recomputes the unsent
                        // id and rebinds every row. Any row still pending within the timeout
                        // queues the next refresh, so the check repeats every 10 s until each
                        // message is sent or times out.
                        if (fNeedRefresh == false) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10 * 1000);


                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 2:
                    // Status 2 shows textRead with empty text and no icon change.
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                //read
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    // The read-to-delete countdown is rendered from the synced time at bind, so it
                    // changes only when the row is rebound.
                    if (chatMessage.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);

                    if (chatMessage.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    // Only the text is cleared here. Visibility and icons keep whatever the holder
                    // last had.
                    holder.textRead.setText("");
                    break;
            }
        }

        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // The preview is hidden first. It reappears only for a message already parsed that has
            // at least one link bean.
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);
                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutRight(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Matching is a case-sensitive substring test, and any one keyword is enough.
     */
    private boolean isLoveKeyword(String msg) {
        for (String keyword : ConstantUtil.KEYWORDS_LOVE) {
            if (msg.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBirthdayKeyword(String msg) {
        for (String keyword : ConstantUtil.KEYWORDS_BIRTHDAY) {
            if (msg.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private void showLottieAnimation(String animationName) {
        // listener must be set before a keyword animation is triggered.
        listener.onShowLottieAnimation(animationName);//开启lottie动画
    }

    /**
     * Reads the boolean "is_parsed" from the message JSON. A missing or non-boolean value gives
     * false, but a parse error or a root that is not an object is thrown to the caller.
     */
    private boolean checkMsgIsParsed(String remoteMsg) {
        JsonReader reader = new JsonReader(new StringReader(remoteMsg));
        reader.setLenient(true);
        JsonElement rootJsonElement = new JsonParser().parse(reader);
        JsonObject messageContentOfRoot = rootJsonElement.getAsJsonObject();

        boolean isParsed = false;
        try {
            if (messageContentOfRoot.has("is_parsed")) {
                isParsed = messageContentOfRoot.get("is_parsed").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isParsed;
    }

    /**
     * Reads the boolean "has_url" the same way, with the same false default and the same thrown
     * parse errors.
     */
    private boolean checkMsgHasLink(String remoteMsg) {
        JsonReader reader = new JsonReader(new StringReader(remoteMsg));
        reader.setLenient(true);
        JsonElement rootJsonElement = new JsonParser().parse(reader);
        JsonObject messageContentOfRoot = rootJsonElement.getAsJsonObject();

        boolean isExist = false;
        try {
            if (messageContentOfRoot.has("has_url")) {
                isExist = messageContentOfRoot.get("has_url").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * "urlLinks" holds a JSON string that is parsed again. Its keys are expected to be
     * link0..link(n-1); a missing key is looked up as an empty string.
     */
    private List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(JsonObject parentJsonObject) {
        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = new ArrayList<>();

        if (parentJsonObject.has("urlLinks")) {
            String urlLinks = parentJsonObject.get("urlLinks").getAsString();
            JsonReader reader = new JsonReader(new StringReader(urlLinks));
            reader.setLenient(true);
            JsonElement jsonElement = new JsonParser().parse(reader);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The loop runs over the key count, so a gap in the numbering skips the last link.
            for (int i = 0; i < jsonObject.size(); i++) {
                String mKey = "link" + i;
                String mUrlLink = "";
                if (jsonObject.has(mKey))
                    mUrlLink = jsonObject.get(mKey).getAsString();
                UrlPreviewLinksBean bean = mDBManager.getUrlPreviewLinkByUrl(mUrlLink);
                urlPreviewLinksBeanList.add(bean);
            }
        }

        return urlPreviewLinksBeanList;
    }

    /**
     * Builds a JSON object of scheme-less links keyed link0, link1, and so on, and starts a
     * preview fetch for each link not yet stored.
     */
    private JsonObject generateUrlLinksJsonObject(FrameLayout previewContainerView, List<String> urlLinkList) {
        JsonObject urlLinksJsonObject = new JsonObject();

        // At most 5 links get a preview
        int count;
        if (urlLinkList.size() < 5)
            count = urlLinkList.size();
        else
            count = 5;

        TextCrawler textCrawler = new TextCrawler();
        for (int i = 0; i < count; i++) {
            try {
                String mKey = "link" + i;
                String mUrlLink = urlLinkList.get(i);
                if (mUrlLink.startsWith("http://"))
                    mUrlLink = mUrlLink.replace("http://", "");
                else if (mUrlLink.startsWith("https://"))
                    mUrlLink = mUrlLink.replace("https://", "");

                LinkPreviewCallback callback = new LinkPreviewCallback() {
                    @Override
                    public void onPre() {

                    }

                    @Override
                    public void onPos(SourceContent sourceContent, boolean b) {
                        // Only a preview with both a title and a description is saved; anything
                        // else is dropped without retry.
                        if (!sourceContent.getTitle().isEmpty() && !sourceContent.getDescription().isEmpty()) {
                            // The scheme is stripped again so the saved key matches the
                            // scheme-less link used for lookups.
                            String url = sourceContent.getUrl();
                            if (url.startsWith("http://"))
                                url = url.replace("http://", "");
                            else if (url.startsWith("https://"))
                                url = url.replace("https://", "");

                            String title = sourceContent.getTitle();
                            String description = sourceContent.getDescription();
                            String imageUrl = sourceContent.getImages().isEmpty() ? "" : sourceContent.getImages().get(0);

                            mDBManager.saveUrlPreviewLinks(url, title, description, imageUrl);
                            notifyDataSetChanged();

                            // This reads urlLinksJsonObject as it stands when the callback runs,
                            // so it sees only the keys added by then.
                            List<UrlPreviewLinksBean> RealUrlPreviewLinksBeanList = getUrlPreviewLinksBeanList(urlLinksJsonObject);
                            if (RealUrlPreviewLinksBeanList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    previewContainerView.removeAllViews();
                                    addUrlPreviewLayout(previewContainerView, RealUrlPreviewLinksBeanList);
                                });
                            }
                        }
                    }
                };

                if (!mDBManager.checkUrlPreviewLinkIsExist(mUrlLink)) {
                    String mHttpsUrlLink = "https://" + mUrlLink;
                    String mHttpUrlLink = "http://" + mUrlLink;
                    // Both schemes are requested because the link is stored without one; the same
                    // callback may then fire twice and save the preview twice.
                    textCrawler.makePreview(callback, mHttpsUrlLink);
                    textCrawler.makePreview(callback, mHttpUrlLink);
                }

                // The key is added even when a preview already exists, so the object lists every
                // link tried, in order.
                urlLinksJsonObject.addProperty(mKey, mUrlLink);
            } catch (JsonSyntaxException e) {
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return urlLinksJsonObject;
    }

    /**
     * Adds one vertical list of preview cards. Items without both a title and a description are
     * skipped, so the list may be empty.
     */
    private void addUrlPreviewLayout(FrameLayout container, List<UrlPreviewLinksBean> urlPreviewLinksBeanList) {
        LinearLayout previewContainerLayout = new LinearLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewContainerLayout.setLayoutParams(p);
        previewContainerLayout.setOrientation(LinearLayout.VERTICAL);

        for (UrlPreviewLinksBean item : urlPreviewLinksBeanList) {
            if (!item.getUrlTitle().isEmpty() && !item.getUrlDescription().isEmpty()) {
                View previewLayout = LayoutInflater.from(context).inflate(R.layout.url_preview_layout, container, false);
                previewLayout.setOnClickListener(view -> {
                    String mUrlLink = item.getUrlLink();
                    if (!mUrlLink.startsWith("http://") && !mUrlLink.startsWith("https://"))
                        mUrlLink = "http://" + mUrlLink;
                    mediaClickListener.onUrlPreviewClick(mUrlLink);
                });

                TextView urlPreviewTitleTxt = previewLayout.findViewById(R.id.urlPreviewTitleTxt);
                TextView urlPreviewDesTxt = previewLayout.findViewById(R.id.urlPreviewDesTxt);
                ImageView urlPreviewImage = previewLayout.findViewById(R.id.urlPreviewImage);

                urlPreviewTitleTxt.setText(item.getUrlTitle());
                urlPreviewDesTxt.setText(item.getUrlDescription());

                Tools.displayImageFromUrl(context, urlPreviewImage, item.getImageUrl());

                // An empty image URL hides the image view, so no blank area is shown.
                if (item.getImageUrl().isEmpty())
                    urlPreviewImage.setVisibility(View.GONE);
                else
                    urlPreviewImage.setVisibility(View.VISIBLE);

                previewContainerLayout.addView(previewLayout);
            }
        }

        container.addView(previewContainerLayout);
    }

    private void handleMsgTypeMsg(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContentBean, View item) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        // The holder is reused, so size, line limit, drawables and widths are reset before
        // anything is set for this message.
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.replyFrame.setVisibility(View.GONE);

        String text;
        try {
            // Falls back to the raw message when it is not a JSON object with a string "msg".
            text = jsonParser.parse(message.getMsg()).getAsJsonObject().get("msg").getAsString();
        } catch (Exception e) {
            text = message.getMsg();
        }

        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }

        //>>> Forward handle Begin <<<
        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
        //>>> Forward handle End <<<

        //>>> quote/reply msg handle begin <<<
        handleQuoteMsg(holder, msgContentBean, false);
        //>>> quote/reply msg handle End <<<

        switch (msgContentBean.getParseMode()) {
            // HTML is rendered with compact mode where supported; older platforms use the
            // single-argument form.
            case "HTML":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textMessageLeft.setText(Html.fromHtml(msgContentBean.getMsg(), Html.FROM_HTML_MODE_COMPACT |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
                } else {
                    holder.textMessageLeft.setText(Html.fromHtml(msgContentBean.getMsg()));
                }
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
                break;
            default:
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                break;
        }

        //>>> double sized emoji Begin <<<
        if (text.length() > 0 && RegexUtil.isEmojiCharacter(text.charAt(0))) {
            int emojiCount = 0;
            for (int i = 0; i < text.length(); i++) {
                int mode = Character.getType(text.charAt(i));
                if (mode != Character.SURROGATE && mode != Character.OTHER_SYMBOL) {
                    emojiCount = 3;
                    break;
                }

                if (++emojiCount > 2) {
                    break;
                }
            }
            // Only exactly two symbol chars count: one emoji made of a surrogate pair, or two
            // single-char symbols. Any other char sets the count to 3, and a third char pushes it
            // past 2.
            if (emojiCount == 2) {
                // This doubles the size already set above, so a CUSTOM_STYLE size is doubled too.
                // For example, 16px becomes 32px.
                float size = holder.textMessageLeft.getTextSize() * 2.0f;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // A highlighted target message keeps its background, and so do forwarded and
                // quoted ones, which need their frame.
                if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                    // keep the background of the highlighted message
                } else if (msgContentBean.getForwardFrom().isEmpty() && !msgContentBean.isQuoteMsg()) {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }
        //>>> double sized emoji End <<<
        checkKeywordAnimation(message, text);

        //>>> handle replyKeyboard/Button <<<
        try {
            JsonObject rootObj = jsonParser.parse(message.getMsg()).getAsJsonObject();

            if (rootObj.has("reply_markup")) {
                JsonObject replyMarkupObj = rootObj.get("reply_markup").getAsJsonObject();
                JsonArray actionsArray = replyMarkupObj.get("actions").getAsJsonArray();

                // There are exactly six button slots, found by the ids replyBtnFrame1..6 and
                // replyBtn1..6; actions past the sixth are ignored.
                for (int i = 0; i < 6; i++) {
                    Resources res = item.getResources();
                    int indexNumber = i + 1;
                    LinearLayout replyBtnFrame = item.findViewById(res.getIdentifier("replyBtnFrame" + indexNumber, "id", context.getPackageName()));

                    // Unused slots are hidden, so a recycled row never shows buttons from an
                    // earlier message.
                    if (i < actionsArray.size()) {
                        JsonObject actionObj = actionsArray.get(i).getAsJsonObject();
                        String type = actionObj.get("type").getAsString();
                        String label = actionObj.get("label").getAsString();

                        // Only uri, postback, open_web and open_text_input carry data; any other
                        // type sends an empty string.
                        String data = "";
                        if (type.equals("uri")) {
                            data = actionObj.get("uri").getAsString();
                        } else if (type.equals("postback")
                                || type.equals("open_web")
                                || type.equals("open_text_input")) {
                            data = actionObj.get("data").getAsString();
                        }

                        Button replyBtn = item.findViewById(item.getResources().getIdentifier("replyBtn" + indexNumber, "id", context.getPackageName()));
                        replyBtn.setText(label);
                        String finalData = data;
                        replyBtn.setOnClickListener(view -> {
                            if (mediaClickListener != null) {
                                mediaClickListener.onReplyClick(type, finalData, label);
                            }
                        });

                        replyBtnFrame.setVisibility(View.VISIBLE);
                    } else {
                        replyBtnFrame.setVisibility(View.GONE);
                    }
                }

                // The button row is at least as wide as the message text, so the buttons do not
                // shrink below the bubble.
                holder.replyFrame.setMinimumWidth(getTextWidth(holder.textMessageLeft.getText().toString(), holder.textMessageLeft.getTextSize()));
                holder.replyFrame.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.replyFrame.setVisibility(View.GONE);
        }

        //>>> handle urlPreview <<<
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // The preview starts hidden and is shown only when the message was parsed, has a link
            // and yields at least one stored preview.
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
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
            }
        }
    }

    private void handleMsgTypeCallOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);

        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);

        holder.textRead.setVisibility(View.INVISIBLE);
        holder.imgProgress.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        // Call status: 0 canceled, 1 declined, 2 missed, 3 no answer, 4 answered (message holds the duration)
        String text = "";
        // Any other status leaves the text empty and keeps whatever drawable the reused view had.
        switch (message.getStatus()) {
            case 2:
                text = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                text = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 0:
                text = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                // For an answered call the message body is the duration. A body that is not a
                // number throws here.
                long countdown = Long.parseLong(message.getMsg());
                text = Tools.getCountDownString(countdown);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
            case 3:
                text = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
        }

        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(text);
    }

    private void handleMsgTypeCall(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        // Call status: 0 canceled, 1 declined, 2 missed, 3 no answer, 4 answered (message holds the duration)
        String text = "";
        switch (message.getStatus()) {
            case 2:
                text = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                text = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 0:
                text = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                // Same rule as for own calls: the body must be a number for an answered call.
                long countdown = Long.parseLong(message.getMsg());
                text = Tools.getCountDownString(countdown);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
            case 3:
                text = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
        }

        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(text);
    }

    /**
     * Returns true when the image frame was widened to the minimum so the text fits. The caller
     * then treats the text width as empty.
     */
    private boolean handleImageAndTextWidth(boolean isRight, ChatMessageHolder holder, ChatMessage message, int textLength, int imageWidth) {
        boolean emptyTextWidth = false;

        RelativeLayout imageFrame;
        TextView imageMsg;
        if (isRight) {
            imageFrame = holder.imageDetailFrameRightLayout;
            imageMsg = holder.imageMsgRight;
        } else {
            imageFrame = holder.imageDetailFrameLeftLayout;
            imageMsg = holder.imageMsgLeft;
        }

        float scale = context.getResources().getDisplayMetrics().density;
        // The minimum is 234dp in pixels. For example, at density 2.0 it is 468px.
        int minWidthPx = (int) (234 * scale);

        // The frame is widened only when the image is narrower than both the text and the minimum.
        // Otherwise the image keeps its own width.
        if (imageWidth < textLength && imageWidth < minWidthPx) {
            imageFrame.getLayoutParams().width = minWidthPx;
            imageMsg.getLayoutParams().width = minWidthPx;

            int type = getForwardType(message);
            // Type 0 gets the gray dialog frame; any other forward type gets the image background
            // color.
            if (type == 0) {
                imageFrame.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            } else {
                imageFrame.setBackgroundResource(R.color.imageMsgBackground);
            }
            emptyTextWidth = true;
        } else {
            imageFrame.getLayoutParams().width = imageWidth;
            imageFrame.setBackgroundResource(R.color.transparent);
            imageMsg.getLayoutParams().width = imageWidth;
        }

        return emptyTextWidth;
    }

	/**
	 * Binds an own (right-side) image message from the JSON body. Any parse or lookup failure
	 * falls to the catch, which only draws a placeholder for status 4 or 5. Status icons are set
	 * afterwards in every case.
	 */
	private void handleMsgTypeImageOwn(ChatMessageHolder holder, ChatMessage msg, MsgContentBean msgContentBean, boolean diaLogCanceled) {

		int textWidth = 0;
		try {
			JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
			// Lenient mode lets non-strict JSON bodies parse instead of throwing.
			reader.setLenient(true);
			JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
			File file = new File(json.get("thumb_path").getAsString());
			String msgContent = "";

			if (json.get("msg") != null) {
				msgContent = json.get("msg").getAsString();
			}
			if (msgContent.isEmpty()) {
				holder.imageMsgRight.setVisibility(View.GONE);
			}
			else {
				holder.imageMsgRight.setVisibility(View.VISIBLE);
				holder.imageMsgRight.setText(msgContent);
				Rect bounds = new Rect();
				CharSequence textCS = holder.imageMsgRight.getText();
				holder.imageMsgRight.getPaint().getTextBounds(textCS.toString(), 0, textCS.length(), bounds);
				textWidth = bounds.width();
			}

			int width = json.get("image_width") != null ? json.get("image_width").getAsInt() : 0;
			int height = json.get("image_height") != null ? json.get("image_height").getAsInt() : 0;
			// A missing or zero height gives Infinity or NaN here, not an exception. The ratio is
			// only used below when both sides are positive.
			float aspectRatio = (1.0f * width)/(1.0f * height);
			if (msg.getTrTime() > expiredTime){
				if (msg.isReadToDeleteMsg() == false){
					holder.shareMediaImgRight.setVisibility(View.VISIBLE);
				}

			}

			// Any nonzero expired value blocks the thumbnail download; only 1 shows the expired
			// mask.
			int expired = (json.get("expired") != null) ? json.get("expired").getAsInt() : 0;
			if (!file.exists()) {
				// 146 dp in pixels, e.g. 292 px at density 2.0.
				holder.imgRight.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.imgRight.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.imgRight.setBackgroundResource(R.drawable.image_background);
				holder.imgRight.setImageResource(android.R.color.transparent);
				holder.expiredRightContainer.setVisibility(View.GONE);

				// A missing thumb_key throws and lands in the placeholder catch.
				String thumbKey = json.get("thumb_key").getAsString();
				String showImageUrl = thumbKey.length() == 0 ? json.get("preview_image_url").getAsString() : thumbKey;
				// downloadFile stops repeated binds of the same row from starting parallel
				// downloads. Every path must remove the key again, or the image is never fetched.
				if (expired == 0 && !downloadFile.contains(showImageUrl)) {
					downloadFile.add(showImageUrl);
					if (thumbKey.length() == 0) {
						getPreviewImage(holder,showImageUrl);
					} else {
						// Captured now so the callback updates this message even if the holder is
						// rebound to another row meanwhile.
						ChatMessage downloadMsg = holder.message;
						AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
							int retry = 0;
							@Override
							public void onRequestSuccess(Object result) {
								try {
									JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
									reader.setLenient(true);
									JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
									if (json.has("zip_password")) {
										ZipUtil.extractAll((String) result, result + "_folder", json.get("zip_password").getAsString());
										File dir = new File(result + "_folder");
										// The first entry listed in the extracted folder is taken
										// as the thumbnail. An empty folder throws, leaving the
										// message unchanged.
										json.addProperty("thumb_path", new File(dir, dir.list()[0]).getAbsolutePath());
										// The archive is no longer needed, so it is deleted.
										new File(result.toString()).delete();
									} else {
										json.addProperty("thumb_path", result.toString());
									}
									// Persisted before the in-memory copy and the refresh, so the
									// rebind finds thumb_path on disk and takes the display
									// branch.
									mDBManager.updateMessageById(downloadMsg.getId(), json.toString());
									mDBManager.updateMessageStatusIfNewer(downloadMsg.getId(), 3);
									downloadMsg.setMsg(json.toString());
									notifyDataSetChanged();
								}catch (Exception e){
									e.printStackTrace();
								}finally {
									// In this branch showImageUrl equals thumbKey, so this clears
									// the entry added above.
									downloadFile.remove(thumbKey);
								}
							}

							@Override
							public void onRequestFail(Exception e) {
								// Up to three re-downloads after the first failure, four attempts
								// in all. A missing file is never retried.
								if (retry < 3 && !(e instanceof FileNotFoundException)){
									FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
								} else {
									downloadFile.remove(thumbKey);
								}
								retry++;
							}
						};
						FileManager.getInstance().downloadFile(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
					}
				}
			} else {
				holder.expiredRightContainer.setVisibility(View.GONE);
				holder.imgRight.setBackgroundResource(android.R.color.transparent);
				if (diaLogCanceled) {
					holder.imgRight.setImageResource(android.R.color.transparent);
				}
				holder.imgRight.setTag(holder.imgRightMask);
				SecureKeyUtil.getInstance();
				// The cache key is the Base64 of the file's absolute path.
				Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(SecureKeyUtil.encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes()));
				if (bitmap != null) {
					holder.imgRight.getLayoutParams().width = bitmap.getWidth();
					holder.imgRight.getLayoutParams().height = bitmap.getHeight();
					holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
					holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;
				} else if (width > 0 && height > 0) {
					Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
					holder.imgRight.getLayoutParams().width = point.x;
					holder.imgRight.getLayoutParams().height = point.y;
				} else {
					holder.imgRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.imgRight.getLayoutParams().height = (int)(context.getResources().getDisplayMetrics().density*290);
				}

				int imageWidth = holder.imgRight.getLayoutParams().width;
				int imageHeight = holder.imgRight.getLayoutParams().height;

				int isForwardingType = 0;
				// Only consulted when handleImageAndTextWidth returns false; otherwise the loader
				// gets 0.
				if(true != handleImageAndTextWidth(true, holder, msg, textWidth, imageWidth))
				{
					isForwardingType = getForwardType(msg) == 0 ? 1 : 0;
				}
				int onlyImage = msgContent.isEmpty() ? 1 : 0;

				imageCache.newTask(context, holder.imgRight).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageWidth), String.valueOf(imageHeight), String.valueOf(isForwardingType), String.valueOf(onlyImage));
				if (expired == 1) {
					holder.imgRightMask.setVisibility(View.VISIBLE);
					holder.expiredRightContainer.setVisibility(View.VISIBLE);
					holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
				}
			}

			// Recomputed independently of the value passed to the image loader.
			int isForwardingType = getForwardType(msg) == 0 ? 1 : 0;

			showContentFrameByType(holder, holder.imageFrameRight);
			enableImageDialogRightFrame(holder, holder.imageFrameRight, isForwardingType);
			handleRightForwardedMsgUI(holder, msg, holder.imageFrameRight);
			handleDialogFrameShoeHide(holder, msg, holder.imageFrameRight, msgContent.isEmpty());

			holder.imageFrameRight.setPadding(0, 0, 0, 0);
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.imgRightMask.setVisibility(View.GONE);
			holder.textVideoDurationRight.setVisibility(View.GONE);
			holder.textVideoSizeRight.setVisibility(View.GONE);
		} catch (Exception e) {
			// Fallback placeholder when the image could not be shown
			if (msg.getStatus() == 4 || msg.getStatus() == 5) {

				holder.imgRight.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.imgRight.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.expiredRightContainer.setVisibility(View.VISIBLE);
				holder.imgRight.setBackgroundResource(R.drawable.image_background);
				holder.imgRight.setImageResource(android.R.color.transparent);
				holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);

				handleImageAndTextWidth(true, holder, msg, textWidth, holder.imgRight.getLayoutParams().width);
			}
		}

		// Read message
		if (msg.getFromDevice() == 3) {
			// Device values 3 and 4 show a fixed icon regardless of status.
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
			holder.imgProgress.setVisibility(View.VISIBLE);
		} else if (msg.getFromDevice() == 4) {
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
			holder.imgProgress.setVisibility(View.VISIBLE);
		} else {
			switch (msg.getStatus()) {
				case 0:
				case 1:
				case 2:
					holder.textRead.setVisibility(View.INVISIBLE);
					holder.imgProgress.setVisibility(View.VISIBLE);
					// 15 * 60 * 1000 = 900000 ms. An unsent message older than 15 minutes is shown
					// as failed.
					if ((SyncTimeUtil.getTime() - msg.getTrTime() > 15 * 60 * 1000)) {
						holder.imgProgress.setImageResource(R.drawable.chta_failure);
					} else {
						// The flag allows only one pending refresh for the whole adapter, however
						// many rows are still sending.
						if (fNeedRefresh == false){
							fNeedRefresh = true;
							mHandler.postDelayed(() -> {
								fNeedRefresh = false;
								// Re-sorted and unsent ids recomputed before notifying, so rows
								// rebind in the new order.
								Collections.sort(chatList);
								setUnsendMsgId();
								notifyDataSetChanged();
							}, 10000);
						}
						holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
					}
					break;
				case 3:
					holder.imgProgress.setVisibility(View.GONE);
					if (msg.isReadToDeleteMsg() == true) {
						holder.textRead.setVisibility(View.VISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
						holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setVisibility(View.INVISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					break;
				case 4:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					holder.textRead.setText("");
					break;
				case 5:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					if (msg.isReadToDeleteMsg() == true) {
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
						holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setText("");
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
					}
					break;
				default:
					holder.textRead.setText("");
					break;
			}
		}
	}

    private void handleMsgTypeImage(final ChatMessageHolder holder, ChatMessage message, boolean changed) {
        int msgWidth = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            File file = new File(jsonObject.get("thumb_path").getAsString());
            String msg = jsonObject.get("msg") != null ? jsonObject.get("msg").getAsString() : "";
            if (!msg.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(msg);
                Rect bound = new Rect();
                CharSequence s = holder.imageMsgLeft.getText();
                holder.imageMsgLeft.getPaint().getTextBounds(s.toString(), 0, s.length(), bound);

                msgWidth = bound.width();
            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
                msgWidth = 0;
            }

            int imageWidth = 0;
            int imageHeight = 0;

            if (jsonObject.get("image_width") != null) {
                imageWidth = jsonObject.get("image_width").getAsInt();
            }

            if (jsonObject.get("image_height") != null) {
                imageHeight = jsonObject.get("image_height").getAsInt();
            }

            // Width over height, for example 1080 / 1920 = 0.5625. If a dimension is 0 the result
            // is Infinity or NaN, but it is only used when both are above 0.
            float aspectRatio = (imageWidth * 1.0f) / (imageHeight * 1.0f);

            // Shows the share icon only for messages newer than expiredTime that are not
            // read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }

            int expired = 0;

            if (jsonObject.get("expired") != null) {
                expired = jsonObject.get("expired").getAsInt();
            }

            if (file.exists()) {// show preview image
                holder.expiredLeftContainer.setVisibility(View.GONE);
                holder.imgLeft.setBackgroundResource(android.R.color.transparent);

                if (changed) {
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                }

                holder.imgLeft.setTag(holder.imgLeftMask);

                // The cache key is the Base64 of the absolute path bytes, so each file has one
                // cache entry.
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(cacheKey);

                // With no cached bitmap, the view is sized from the JSON dimensions. Without those
                // it uses wrap-content width and a height of 290 dp.
                if (bitmap == null) {
                    if (imageWidth > 0 && imageHeight > 0) {
                        Point imageSize = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = imageSize.x;
                        holder.imgLeft.getLayoutParams().height = imageSize.y;
                    } else {
                        holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                } else {
                    // A cached bitmap sizes the image and its mask to the bitmap's pixel size, so
                    // they line up.
                    holder.imgLeft.getLayoutParams().width = bitmap.getWidth();
                    holder.imgLeft.getLayoutParams().height = bitmap.getHeight();
                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                }

                // These sizes are the ones sent to the image task, so any layout change above must
                // come before this point.
                int imageEditWidth = holder.imgLeft.getLayoutParams().width;
                int imageEditHeight = holder.imgLeft.getLayoutParams().height;

                boolean isWidthImage = handleImageAndTextWidth(false, holder, message, msgWidth, imageEditWidth);

                // True only when handleImageAndTextWidth returns false and the forward type is 0.
                boolean isForwarded = !isWidthImage && getForwardType(message) == 0;
                boolean isMsgEmpty = msg.isEmpty();
                // flags are passed to the task as "1" / "0"
                imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageEditWidth), String.valueOf(imageEditHeight), String.valueOf(isForwarded ? 1 : 0), String.valueOf(isMsgEmpty ? 1 : 0));

                if (expired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                // A missing file shows a 146 dp square placeholder, for example 438 px at density
                // 3.
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                if (expired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    handleImageAndTextWidth(false, holder, message, msgWidth, holder.imgLeft.getLayoutParams().width);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }

                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                // An empty thumb_key means the preview URL is used as the download key and fetched
                // through getPreviewImage.
                String thumb_key = jsonObject.get("thumb_key").getAsString();
                String key;
                if (thumb_key.length() == 0) {
                    key = jsonObject.get("preview_image_url").getAsString();
                } else {
                    key = thumb_key;
                }

                // downloadFile holds the keys of requests in flight. A key is added before the
                // request starts, so rebinding the same row while it downloads does not start a
                // second download. Downloads start only for unexpired images (expired == 0).
                if (expired == 0 && !downloadFile.contains(key)) {
                    downloadFile.add(key);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, key);
                    } else {
                        ChatMessage message2 = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            // The retry count lives in this listener. Retries pass this same
                            // listener back in, so the count carries across attempts. Failures at
                            // retry 0, 1 and 2 request again, so there are at most four attempts.
                            // A FileNotFoundException stops retrying at once.
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    // Reparses message2 rather than the outer jsonObject, so the
                                    // stored message text is the base that thumb_path is added to.
                                    JsonReader reader = new JsonReader(new StringReader(message2.getMsg()));
                                    reader.setLenient(true);
                                    com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                    if (jsonObject.has("zip_password")) {
                                        // A zipped thumbnail is extracted into "<downloaded
                                        // path>_folder". thumb_path then becomes the first name
                                        // that File.list returns for that folder.
                                        ZipUtil.extractAll((String) result, result + "_folder", jsonObject.get("zip_password").getAsString());

                                        File file = new File(result + "_folder");

                                        jsonObject.addProperty("thumb_path", new File(file, file.list()[0]).getAbsolutePath());

                                        File fileNeedDel = new File(result.toString());
                                        // The downloaded archive is no longer needed, so it is deleted.
                                        fileNeedDel.delete();
                                    } else {
                                        jsonObject.addProperty("thumb_path", result.toString());
                                    }
                                    // The updated JSON is saved to the database, then to the
                                    // in-memory message, then the list is redrawn. On rebind,
                                    // thumb_path points at an existing file and the preview branch
                                    // is taken.
                                    mDBManager.updateMessageById(message2.getId(), jsonObject.toString());
                                    message2.setMsg(jsonObject.toString());
                                    notifyDataSetChanged();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    // This runs whether or not parsing or extraction throws, so
                                    // the key is always released for a later retry. The key
                                    // removed is thumb_key, the same key added in this branch.
                                    downloadFile.remove(thumb_key);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception error) {
                                if (retry >= 3 || error instanceof FileNotFoundException) {
                                    downloadFile.remove(thumb_key);
                                } else {
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }

            // Unlike the flag at the task call, this one is true for any forward type other than
            // 0.
            boolean isForwarded = getForwardType(message) != 0;

            showContentFrameByType(holder, holder.imageFrameLeft);
            // The last argument is 0 for forwarded messages and 1 otherwise.
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, isForwarded ? 0 : 1);
            handleLeftForwardedMsgUI(holder, message, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, message, holder.imageFrameLeft, msg.isEmpty());
            holder.imageFrameLeft.setPadding(0, 0, 0, 0);
            holder.imgLeftMask.setVisibility(View.GONE);
            holder.textVideoDurationLeft.setVisibility(View.GONE);
            holder.textVideoSizeLeft.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any missing field or parse failure ends here and shows the 146 dp placeholder with
            // the expired icon.
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
            handleImageAndTextWidth(false, holder, message, msgWidth, holder.imgLeft.getLayoutParams().width);
        }
    }

    private void handleMsgTypeFullScreenImage(final ChatMessageHolder holder, Date date) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int padding = (int) (10 * metrics.density);
        // The image height is the screen width minus 10 dp, for example 1080 - 30 = 1050 px at
        // density 3.
        holder.fullScreenImage.getLayoutParams().height = screenWidth - padding;

        holder.fullScreenReadTimeText.setText(timeFormat.format(date));

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            File file = new File(jsonObject.get("thumb_path").getAsString());
            if (file.exists()) {
                Tools.displayImageFromFilePathWithCache(context, holder.fullScreenImage, file.getAbsolutePath());
            } else {
                String thumb_key = jsonObject.get("thumb_key").getAsString();
                String key;
                if (thumb_key.length() == 0) {
                    key = jsonObject.get("preview_image_url").getAsString();
                } else {
                    key = thumb_key;
                }

                // Unlike the inline image, this download does not check the expired flag.
                if (!downloadFile.contains(key)) {
                    downloadFile.add(key);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, key);
                    } else {
                        ChatMessage message2 = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    JsonReader reader = new JsonReader(new StringReader(message2.getMsg()));
                                    reader.setLenient(true);
                                    com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                    if (jsonObject.has("zip_password")) {
                                        ZipUtil.extractAll((String) result, result + "_folder", jsonObject.get("zip_password").getAsString());

                                        File file = new File(result + "_folder");

                                        jsonObject.addProperty("thumb_path", new File(file, file.list()[0]).getAbsolutePath());

                                        File fileNeedDel = new File(result.toString());
                                        fileNeedDel.delete();
                                    } else {
                                        jsonObject.addProperty("thumb_path", result.toString());
                                    }

                                    mDBManager.updateMessageById(message2.getId(), jsonObject.toString());

                                    message2.setMsg(jsonObject.toString());
                                    notifyDataSetChanged();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    downloadFile.remove(thumb_key);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception error) {
                                if (retry >= 3 || error instanceof FileNotFoundException) {
                                    downloadFile.remove(thumb_key);
                                } else {
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void handleMsgTypeVoiceOwn(final ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageRight);
        enableDialogRightFrame(holder, holder.audioMessageRight);
        handleRightForwardedMsgUI(holder, message, holder.audioMessageRight);

        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);

        // Messages are matched by id, because rows are reused and the message object may differ.
        if (playingMessage != null && message.getId() == playingMessage.getId()) {
            holder.imgRightAudioStatus.setImageResource(R.drawable.voice_play);
            ((AnimationDrawable) holder.imgRightAudioStatus.getDrawable()).start();
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());
            // Updates progress every 100 ms. The check inside stops the loop once the holder shows
            // another message or playback stops.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                            // Shows the remaining time, for example 30000 - 12000 = 18000 ms.
                            holder.textDurationRight.setText(Tools.getCountDownString(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } else {
            holder.audioProgressRight.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                reader.setLenient(true);
                com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                // A missing or non-numeric voice_duration falls to the catch and shows 0.
                Long duration = jsonObject.get("voice_duration").getAsLong();
                holder.textDurationRight.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                holder.textDurationRight.setText(Tools.getCountDownString(0L));
            }
            // Stops a running animation before its drawable is replaced. The check avoids a
            // ClassCastException when the icon is static.
            if (holder.imgRightAudioStatus.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) holder.imgRightAudioStatus.getDrawable()).stop();
            holder.imgRightAudioStatus.setImageResource(Tools.getResourceId(context, R.attr.drawable_src_voice_message));
        }

        holder.textRead.setVisibility(View.VISIBLE);

        switch (message.getStatus()) {
            case 0:
            // Statuses 0 and 1 show the progress icon and hide the read label.
            case 1: {
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // still unsent after 15 minutes is shown as failed
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // fNeedRefresh allows only one pending refresh for the whole adapter. Ten
                    // seconds later the list is re-sorted and redrawn, so the 15-minute check runs
                    // again.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            Collections.sort(chatList);
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            }
            case 2: {
                holder.imgProgress.setVisibility(View.GONE);

                // A read-to-delete message shows its remaining countdown, computed against the
                // synced clock.
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case 3: {
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            }
            case 4: {
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            }
            default: {
                holder.textRead.setText("");
                break;
            }
        }
    }

    private void handleMsgTypeVoice(final ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageLeft);
        enableDialogLeftFrame(holder, holder.audioMessageLeft);
        handleLeftForwardedMsgUI(holder, message, holder.audioMessageLeft);

        // play_status 0 shows the unplayed marker. This method never hides it.
        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }

        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        // The id comparison is written in the opposite order from handleMsgTypeVoiceOwn but has
        // the same effect.
        if (playingMessage != null && playingMessage.getId() == message.getId()) {
            holder.imgLeftAudioStatus.setImageResource(R.drawable.voice_play);
            ((AnimationDrawable) holder.imgLeftAudioStatus.getDrawable()).start();
            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationLeft.setText(Tools.getCountDownString(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } else {
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                reader.setLenient(true);
                com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                Long duration = jsonObject.get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                holder.textDurationLeft.setText(Tools.getCountDownString(0L));
            }

            if (holder.imgLeftAudioStatus.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) holder.imgLeftAudioStatus.getDrawable()).stop();
            holder.imgLeftAudioStatus.setImageResource(Tools.getResourceId(context, R.attr.drawable_src_voice_message));
        }
    }

    /**
     * Binds a video message sent by this account in the right-hand frames. It shows size,
     * duration, play or download state, and the thumbnail, and starts a thumbnail download when
     * none is on disk.
     */
    private void handleMsgTypeVideoOwn(final ChatMessageHolder holder, final ChatMessage msgObj, boolean resetToDefault){
        showContentFrameByType(holder, holder.videoFrameRight);
        enableDialogRightFrame(holder, holder.videoFrameRight);
        hideDialogIfNotForwarded(holder,msgObj,holder.videoFrameRight);
        holder.videoFrameRight.setPadding(0, 0, 0, 0);
        holder.textRead.setVisibility(View.INVISIBLE);
        holder.videoProgressRight.setVisibility(View.GONE);
        handleRightForwardedMsgUI(holder,msgObj,holder.videoFrameRight);

        if(DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
            holder.videoStatusRight.setVisibility(View.GONE);
            holder.videoProgressRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
        }else{
            holder.videoStatusRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setVisibility(View.GONE);
            if(msgObj.getTrTime() > expiredTime && !msgObj.isReadToDeleteMsg())
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
        }
        try {
            // The message body is JSON, parsed leniently. Any parse error, a non-object root, or a
            // missing thumb_path or thumb_key ends in the catch block, which shows the
            // placeholder.
            JsonReader jr = new JsonReader(new StringReader(holder.message.getMsg()));
            jr.setLenient(true);
            JsonObject mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();
            // Size and duration are shown only when greater than zero. A zero, negative or missing
            // value hides the label.
            if(mJsonRoot.get("video_size") != null && mJsonRoot.get("video_size").getAsLong() > 0)
            {
                Double video_size = mJsonRoot.get("video_size").getAsDouble();
                setFileSize(holder.textVideoSizeRight, video_size);
            }else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if(mJsonRoot.get("video_duration") != null && mJsonRoot.get("video_duration").getAsLong() > 0)
            {
                long duration = mJsonRoot.get("video_duration").getAsLong();

                // duration is in milliseconds. Minutes are not wrapped into hours, so 3,725,000 ms
                // shows as 62:05.
                int s = (int) (duration / 1000) % 60 ;
                int m = (int) ((duration / (1000*60)) );

                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d",m) +":"+ String.format("%02d",s));
            }else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            int isExpired;
            // A missing "expired" field counts as 0. Only a value of exactly 1 is treated as
            // expired.
            if(mJsonRoot.get("expired") != null) {
                isExpired =mJsonRoot.get("expired").getAsInt();
            }else{
                isExpired =0;
            }

            // While a download is in progress the status icon was already hidden above, so it is
            // left alone here. An absent or empty video_path shows the download icon, any other
            // value shows the play icon.
            if(!DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
                if(isExpired == 1) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                }else{
                    holder.videoStatusRight.setVisibility(View.VISIBLE);
                    if(mJsonRoot.get("video_path") != null){
                        if(mJsonRoot.get("video_path").getAsString().isEmpty()){
                            holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                        }else{
                            holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                        }
                    }else{
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    }
                }
            }

            // With no thumb_path field this throws and the placeholder from the catch block is
            // shown.
            File previewFile = new File(mJsonRoot.get("thumb_path").getAsString());
            if(previewFile.exists()) {
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);

                // On the own side the thumbnail also reloads when status is 1, not only when
                // resetToDefault is set.
                if(resetToDefault || msgObj.getStatus() == 1) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoRight.setTag(holder.videoRightMask);

                    // The cache lookup key is the Base64 of the absolute path bytes. With no
                    // cached bitmap, the view keeps WRAP_CONTENT width and a 260 dp height, e.g.
                    // 780 px at density 3.
                    String pathKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(previewFile.getAbsolutePath()).getBytes());
                    Bitmap mBitmap = imageCache.getBitmapFromCache(pathKey);
                    if(mBitmap == null){
                        holder.videoRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoRight.getLayoutParams().height =  (int)(260 * this.context.getResources().getDisplayMetrics().density);
                    }else{
                        holder.videoRight.getLayoutParams().width = mBitmap.getWidth();
                        holder.videoRight.getLayoutParams().height = mBitmap.getHeight();

                        holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                        holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;
                    }
                    // The current layout size is passed to the load task as its bounds, as
                    // strings, together with the reload flag.
                    int maxWidth = holder.videoRight.getLayoutParams().width;
                    int maxHeight = holder.videoRight.getLayoutParams().height;

                    int reload = 0;
                    // reload becomes 1 only when getForwardType returns 0.
                    if(getForwardType(msgObj) == 0){
                        reload = 1;
                    }

                    imageCache.newTask(this.context, holder.videoRight).executeOnExecutor(
                            Executors.getInstance(),
                            previewFile.getAbsolutePath(),
                            String.valueOf(maxWidth),
                            String.valueOf(maxHeight),
                            String.valueOf(reload),
                            String.valueOf(1));
                }

                if(isExpired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            }else{
                // Clears the image left from an earlier bind before deciding how to fetch a
                // preview.
                if(resetToDefault)
                    holder.videoRight.setImageResource(android.R.color.transparent);

                String thumbKey = mJsonRoot.get("thumb_key").getAsString();
                String fileUrl;
                // An empty thumb_key falls back to preview_image_url, which is fetched with
                // getPreviewImage instead of FileManager.
                if(thumbKey.length() == 0){
                    fileUrl = mJsonRoot.get("preview_image_url").getAsString();
                }else{
                    fileUrl = thumbKey;
                }
                if(isExpired == 1) {
                    // Expired with no local thumbnail: a fixed 146 dp square, e.g. 292 px at
                    // density 2, with the expired icon.
                    holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                }
                else if(!this.downloadFile.contains(fileUrl)){
                    //Download preview image
                    this.downloadFile.add(fileUrl);
                    if(thumbKey.length() == 0){
                        getPreviewImage(holder, fileUrl);
                    }else {
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int fRetry = 0;
                            @Override
                            public void onRequestSuccess(Object fileStorePath) {
                                try{
                                    // Reads msgObj when the download finishes and parses it
                                    // again. Other fields are written back as they are, with only
                                    // thumb_path added or replaced.
                                    JsonReader jr = new JsonReader(new StringReader(msgObj.getMsg()));
                                    jr.setLenient(true);
                                    JsonObject re_mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();

                                    if(re_mJsonRoot.has("zip_password")){
                                        ZipUtil.extractAll((String) fileStorePath, fileStorePath + "_folder" , re_mJsonRoot.get("zip_password").getAsString());

                                        File folder = new File(fileStorePath + "_folder");
                                        // Takes the first entry of the extracted folder as the
                                        // thumbnail. If extraction leaves no entry, this throws
                                        // and the catch below leaves the stored message unchanged.
                                        File inFile = new File(folder, folder.list()[0]);
                                        re_mJsonRoot.addProperty("thumb_path", inFile.getAbsolutePath());

                                        new File(fileStorePath.toString()).delete();
                                    }else{
                                        re_mJsonRoot.addProperty("thumb_path", fileStorePath.toString());
                                    }

                                    mDBManager.updateMessageById(msgObj.getId(), re_mJsonRoot.toString());
                                    // The own side also moves the message status to 4 through
                                    // updateMessageStatusIfNewer. The left-side handler only
                                    // updates the message body.
                                    mDBManager.updateMessageStatusIfNewer(msgObj.getId(), 4);
                                    msgObj.setMsg(re_mJsonRoot.toString());

                                    // Rebinding now finds thumb_path on disk and loads the
                                    // thumbnail from the file.
                                    notifyDataSetChanged();
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }finally{
                                    downloadFile.remove(thumbKey);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // Retries reuse this same listener, so fRetry counts across
                                // attempts and allows up to three re-downloads. A
                                // FileNotFoundException stops at once. Giving up removes the key
                                // from downloadFile so a later bind can request it again.
                                if(fRetry < 3 && !(e instanceof FileNotFoundException)){
                                    FileManager.getInstance().downloadFile(this,
                                            account,
                                            PreferenceUtil.getInstance().getToken(account),
                                            thumbKey,
                                            thumbKey,
                                            null,
                                            account);
                                }else{
                                    downloadFile.remove(thumbKey);
                                }

                                fRetry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
                    }
                }
            }
        }catch(Exception ex){
            // Any failure while reading the message shows the same 146 dp expired placeholder as
            // an expired video without a thumbnail.
            holder.videoRight.getLayoutParams().width = (int)(146 * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int)(146 * context.getResources().getDisplayMetrics().density);

            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }

        // Sets the delivery indicator from the status. 404 shows the failure icon, 0 to 3 are
        // pending, and 4 shows only the read-to-delete countdown. 5 shows an empty read label, and
        // 6 shows the read icon or the countdown.
        switch (msgObj.getStatus()){
            case 404:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                holder.imgProgress.setImageResource(R.drawable.chta_failure);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);

                // A message still in status 0 to 3 after 15 minutes (1000 * 60 * 15 = 900,000 ms)
                // is shown as failed. Otherwise one refresh is scheduled 10 s later.
                if((SyncTimeUtil.getTime() - msgObj.getTrTime()) > 1000 * 60 * 15){
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                }else{
                    // fNeedRefresh is shared by all rows, so at most one delayed refresh is
                    // pending however many rows are sending. Each refresh rebinds the rows, and
                    // any still sending schedules the next one.
                    if(!this.fNeedRefresh){
                        this.fNeedRefresh = true;
                        this.mHandler.postDelayed(() -> {
                            ShareOldMessageAdapter.this.fNeedRefresh = false;
                            // The list is sorted before notifying, so rows come back in
                            // ChatMessage order after a status change.
                            Collections.sort(chatList);
                            notifyDataSetChanged();
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }

                break;
            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                if(msgObj.isReadToDeleteMsg()){
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(msgObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                }else{
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
            case 5:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            case 6:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if(msgObj.isReadToDeleteMsg()){
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(msgObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                }else{
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
        }
    }

    /**
     * Binds a received video in the left-hand frames. It follows the same steps as the own-side
     * handler, but loads the thumbnail only when resetToDefault is set, does not touch the status
     * after a download, and shows no delivery indicator.
     */
    private void handleMsgTypeVideo(final ChatMessageHolder holder, final ChatMessage msgObj, final MsgContentBean aBeanLeft, boolean resetToDefault){
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder,msgObj,holder.videoFrameLeft);
        holder.videoFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder,msgObj,holder.videoFrameLeft);
        holder.videoProgressLeft.setVisibility(View.GONE);

        if(DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
            holder.videoStatusLeft.setVisibility(View.GONE);
            holder.videoProgressLeft.setVisibility(View.VISIBLE);
            holder.videoProgressLeft.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
        }else{
            holder.videoStatusLeft.setVisibility(View.VISIBLE);
            holder.videoProgressLeft.setVisibility(View.GONE);
            if(msgObj.getTrTime() > expiredTime && !msgObj.isReadToDeleteMsg())
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
        }

        try {
            JsonReader jr = new JsonReader(new StringReader(holder.message.getMsg()));
            jr.setLenient(true);
            JsonObject mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();
            if(mJsonRoot.get("video_size") != null && mJsonRoot.get("video_size").getAsLong() > 0)
            {
                Double video_size = mJsonRoot.get("video_size").getAsDouble();
                setFileSize(holder.textVideoSizeLeft, video_size);
            }else {
                holder.textVideoSizeLeft.setVisibility(View.GONE);
            }

            if(mJsonRoot.get("video_duration") != null && mJsonRoot.get("video_duration").getAsLong() > 0)
            {
                long duration = mJsonRoot.get("video_duration").getAsLong();
                int s = (int) (duration / 1000) % 60 ;
                int m = (int) ((duration / (1000*60)) );

                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d",m) +":"+ String.format("%02d",s));
            }else {
                holder.textVideoDurationLeft.setVisibility(View.GONE);
            }

            int isExpired;
            if(mJsonRoot.get("expired") != null) {
                isExpired = mJsonRoot.get("expired").getAsInt();
            }else{
                isExpired = 0;
            }

            if(!DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
                if(isExpired == 1) {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                }else{
                    holder.videoStatusLeft.setVisibility(View.VISIBLE);
                    if(mJsonRoot.get("video_path") != null){
                        if(mJsonRoot.get("video_path").getAsString().isEmpty()){
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                        }else{
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                        }
                    }else{
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                }
            }

            File previewFile = new File(mJsonRoot.get("thumb_path").getAsString());
            if(previewFile.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);

                // Unlike the own side, status 1 alone does not trigger a reload here.
                if(resetToDefault) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeft.setTag(holder.videoLeftMask);

                    String pathKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(previewFile.getAbsolutePath()).getBytes());
                    Bitmap mBitmap = imageCache.getBitmapFromCache(pathKey);
                    if(mBitmap == null){
                        holder.videoLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoLeft.getLayoutParams().height =  (int)(260 * this.context.getResources().getDisplayMetrics().density);
                    }else{
                        holder.videoLeft.getLayoutParams().width = mBitmap.getWidth();
                        holder.videoLeft.getLayoutParams().height = mBitmap.getHeight();

                        holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                        holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    }
                    int maxWidth = holder.videoLeft.getLayoutParams().width;
                    int maxHeight = holder.videoLeft.getLayoutParams().height;

                    int reload = 0;
                    if(getForwardType(msgObj) == 0){
                        reload = 1;
                    }

                    imageCache.newTask(this.context, holder.videoLeft).executeOnExecutor(
                            Executors.getInstance(),
                            previewFile.getAbsolutePath(),
                            String.valueOf(maxWidth),
                            String.valueOf(maxHeight),
                            String.valueOf(reload),
                            String.valueOf(1));
                }

                if(isExpired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            }else {
                if(resetToDefault)
                    holder.videoLeft.setImageResource(android.R.color.transparent);

                final String thumbKey = mJsonRoot.get("thumb_key").getAsString();
                String fileUrl;
                if(thumbKey.length() == 0){
                    fileUrl = mJsonRoot.get("preview_image_url").getAsString();
                }else{
                    fileUrl = thumbKey;
                }
                if(isExpired == 1) {
                    holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    // The received side uses its own expired placeholder icon.
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                }
                else if(!this.downloadFile.contains(fileUrl)){
                    this.downloadFile.add(fileUrl);
                    if(thumbKey.length() == 0){
                        getPreviewImage(holder, fileUrl);
                    }else {
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int fRetry = 0;
                            @Override
                            public void onRequestSuccess(Object fileStorePath) {
                                try{
                                    JsonReader jr = new JsonReader(new StringReader(msgObj.getMsg()));
                                    jr.setLenient(true);
                                    JsonObject re_mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();
                                    if(re_mJsonRoot.has("zip_password")){
                                        ZipUtil.extractAll((String) fileStorePath, fileStorePath + "_folder" , re_mJsonRoot.get("zip_password").getAsString());

                                        File folder = new File(fileStorePath + "_folder");
                                        File inFile = new File(folder, folder.list()[0]);
                                        re_mJsonRoot.addProperty("thumb_path", inFile.getAbsolutePath());

                                        new File(fileStorePath.toString()).delete();
                                    }else{
                                        re_mJsonRoot.addProperty("thumb_path", fileStorePath.toString());
                                    }

                                    // Only the message body is updated here, and the status stays
                                    // as it is.
                                    mDBManager.updateMessageById(msgObj.getId(), re_mJsonRoot.toString());
                                    msgObj.setMsg(re_mJsonRoot.toString());
                                    notifyDataSetChanged();
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }finally{
                                    downloadFile.remove(thumbKey);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                if(fRetry < 3 && !(e instanceof FileNotFoundException)){
                                    FileManager.getInstance().downloadFile(this,
                                            account,
                                            PreferenceUtil.getInstance().getToken(account),
                                            thumbKey,
                                            thumbKey,
                                            null,
                                            account);
                                }else{
                                    // Removing the key lets a later bind try the download again.
                                    downloadFile.remove(thumbKey);
                                }

                                fRetry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
                    }
                }
            }
        }catch(Exception ex){
            holder.videoLeft.getLayoutParams().width = (int)(146 * context.getResources().getDisplayMetrics().density);
            holder.videoLeft.getLayoutParams().height = (int)(146 * context.getResources().getDisplayMetrics().density);

            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }
    }

    private void handleMsgTypeGifOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameRight);

        // The second argument is true for the own (right) side and false for the incoming side.
        getMediaByGiphyId(message, true);

        holder.gifFrameRight.setPadding(0, 0, 0, 0);
        // fromDevice 3 and 4 take precedence over the status switch and always show their own
        // icon. The read text is cleared because holders are reused.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A pending message (status 0) sent more than 900000 ms (15 minutes) before
                    // now shows the failure icon. A younger one shows the sending icon and
                    // schedules a re-check.
                    if ((SyncTimeUtil.getTime() - message.getTrTime()) > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // After 10000 ms the list is re-sorted and fully redrawn, so each
                            // pending row is judged again against the 15-minute limit. The flag is
                            // cleared first so that row binds during this redraw can schedule the
                            // next check.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeGif(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameLeft);

        getMediaByGiphyId(message, false);
    }

    private void handleMsgTypeFileOwn(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContent) {
        JsonObject fileObject = null;
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);
        holder.fileFrameRight.setPadding(0, 0, 0, 0);
        handleRightForwardedMsgUI(holder, message, holder.fileFrameRight);

        // The message body must parse to a JSON object, otherwise getAsJsonObject throws. Lenient
        // mode also accepts loosely formed JSON.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        fileObject = parser.parse(reader).getAsJsonObject();

        int expired = 0;
        // A missing "expired" key counts as 0, meaning not expired.
        if (fileObject.get("expired") != null) {
            expired = fileObject.get("expired").getAsInt();
        }

        // The order of checks sets the precedence: upload progress, then download progress, then
        // the expired label, then the idle state. A transfer in progress is shown even when the
        // file is flagged expired.
        if (DataManager.getInstance().getUploadingFileMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));

            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId())) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));

            holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getDownloadingFileMessage().get(Long.valueOf(holder.message.getId())))
                    + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (expired == 1) {
            // hide
            holder.fileProgressRight.setVisibility(View.INVISIBLE);
            holder.textFileProgressRight.setText("Expired");
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.GONE);
            holder.fileMaskRight.setBackground(null);
            // The share icon needs both a send time after the cutoff and a message that is not
            // read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
        }

        // "file_name" must be present, because get returns null for a missing key and getAsString
        // would then fail.
        String fileName = fileObject.get("file_name").getAsString();
        holder.textFileNameRight.setText(fileName);
        holder.fileImageRight.setImageResource(Tools.getFileIconResource(fileName));
        // The size is shown only when it is present and above zero. Zero or a missing size hides
        // the label instead of showing "0".
        if (fileObject.get("file_size") != null && fileObject.get("file_size").getAsLong() > 0L) {
            double fileSize = fileObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeRight, fileSize);
        } else {
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);
        }

        // status
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // File rows use a different status scale from GIF and sticker rows. Here 0 and 1 are
            // both pending with no timeout check, 2 and 4 render like 1 and 3 there, and 404 shows
            // the failure icon.
            switch (message.getStatus()) {
                case 404:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    break;
                case 0:
                case 1:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 4:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeFile(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContent) {
        JsonObject fileObject = null;
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        holder.fileFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);

        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        fileObject = parser.parse(reader).getAsJsonObject();

        int expired = 0;
        if (fileObject.get("expired") != null) {
            expired = fileObject.get("expired").getAsInt();
        }

        // Incoming files only check the download map. Upload progress is drawn only on the own
        // side.
        if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));

            holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
            holder.fileProgressLeft.setVisibility(View.VISIBLE);
            holder.textFileProgressLeft
                    .setText(String.valueOf(DataManager.getInstance().getDownloadingFileMessage().get(Long.valueOf(holder.message.getId()))) + " % ");

        } else {
            // An expired file shows the label only when no download is in progress, matching the
            // precedence on the own side.
            if (expired == 1) {
                // hide
                holder.fileProgressLeft.setVisibility(View.INVISIBLE);
                holder.textFileProgressLeft.setText("Expired");
            } else {
                holder.fileDownloadingFrameLeft.setVisibility(View.GONE);
                holder.fileMaskLeft.setBackground(null);
                if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                    holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
                }
            }
        }

        String fileName = fileObject.get("file_name").getAsString();
        holder.textFileNameLeft.setText(fileName);
        holder.fileImageLeft.setImageResource(Tools.getFileIconResource(fileName));
        if (fileObject.get("file_size") != null && fileObject.get("file_size").getAsLong() > 0L) {
            double fileSize = fileObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeLeft, fileSize);
        } else {
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
        }
    }

    private void handleMsgTypeStickerOwn(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContent, boolean enableForward) {
        showContentFrameByType(holder, holder.stickerFrameRight);
        if (msgContent.IsValid()) {
            File f = new File(GlobalData.getStickerPathByType(msgContent.getProductId(), msgContent.getStickerId()));
            if (f.exists()) {
                // 160 dp is converted to pixels with the screen density, for example 160 × 2.0 =
                // 320 px on a density-2 screen.
                holder.stickerRight.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.setFailureListener(caught -> Log.d(TAG, caught.getMessage()));
                Tools.displaySticker(context, holder.stickerRight, f.getAbsolutePath());
            } else {
                // The tag and image are cleared so a reused holder does not keep showing another
                // row's sticker while this one downloads.
                holder.stickerRight.setTag("");
                holder.stickerRight.setImageResource(android.R.color.transparent);

                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        // A full redraw rebinds this row, and the file-exists check then passes
                        // and shows the downloaded sticker.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgContent.getProductId(), msgContent.getStickerId(), null, account);
            }
        } else {
            // An invalid sticker on the own side shows the expired overlay instead of an image.
            // The status block below still runs.
            holder.imgRightMask.setVisibility(View.VISIBLE);
            holder.expiredRightContainer.setVisibility(View.VISIBLE);
            holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
        }

        // status
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    if ((SyncTimeUtil.getTime() - message.getTrTime()) > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeSticker(ChatMessageHolder holder, MsgContentBean msgContent, boolean enableForward) {
        showContentFrameByType(holder, holder.stickerFrameLeft);
        // Unlike the own side, an invalid incoming sticker gets no expired overlay, and this
        // method draws no status.
        if (msgContent.IsValid()) {
            File f = new File(GlobalData.getStickerPathByType(msgContent.getProductId(), msgContent.getStickerId()));
            if (f.exists()) {
                holder.stickerLeft.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.setFailureListener(caught -> Log.d(TAG, caught.getMessage()));
                Tools.displaySticker(context, holder.stickerLeft, f.getAbsolutePath());
            } else {
                holder.stickerLeft.setTag("");
                holder.stickerLeft.setImageResource(android.R.color.transparent);

                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgContent.getProductId(), msgContent.getStickerId(), null, account);
            }
        }
    }

    /**
     * Binds a contact-card message sent by this account. The JSON payload gives the card's name,
     * user id and photo key. The avatar comes from the bot photo store, this account's own thumb
     * or the contact's thumb, and it is scaled to contactInfoPhotoSize and rounded by roundSize.
     */
    private void handleMsgTypeContactInfoOwn(ChatMessageHolder holder, ChatMessage item) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);

        // Clear drawables left over from a previously bound message before the avatar is chosen.
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        // These stay empty when parsing fails, so an unreadable payload still renders, with an
        // empty name and a generated avatar.
        String name = "";
        String uid = "";
        String photoKey = "";
        try {
            // If a key is missing, get returns null and getAsString throws. The fields already
            // read keep their values and the rest stay empty.
            JsonObject jsonObject = jsonParser.parse(item.getMsg()).getAsJsonObject();
            name = jsonObject.get("display_name").getAsString();
            uid = jsonObject.get("user_name").getAsString();
            photoKey = jsonObject.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Drawable arrowDrawable =  Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);

        // Names starting with "@" are bots; their photos come from the bot photo store
        if (uid.startsWith("@")) {

            if (!photoKey.isEmpty()) {
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;

                Bitmap contactInfoAvatar = ImageCache.getInstance().getBitmap(url, String.valueOf(38));
                if (contactInfoAvatar != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);

                } else {
                    // submit() is used without a view target, so only the listener callbacks put
                    // the avatar on the holder. Until one of them fires, the text has no left
                    // drawable.
                    GlideApp.with(context).asBitmap().load(url).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failed bot photo download falls back to the themed official
                            // avatar.
                            Bitmap contactInfoAvatar = ((BitmapDrawable) context.getDrawable(
                                    Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                                    PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                            context.runOnUiThread(() -> holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null));
                            // Returning false lets Glide finish its own handling of the request
                            // after the fallback avatar is posted.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The "_38" suffix pairs with the "38" size tag used for the cache
                            // lookup above. Change both together or later lookups will miss.
                            String key = SecureKeyUtil.getInstance().encodeMessageToBase64(url.getBytes())+ "_38";
                            ImageCache.getInstance().addBitmapToCache(key, resource);

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                                    PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                            context.runOnUiThread(() -> holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null));
                            return false;
                        }
                    }).submit();
                }
            } else {
                Bitmap contactInfoAvatar = ((BitmapDrawable) context.getDrawable(
                        Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else if (uid.equals(account)) {
            // The cached own photo is looked up only when a thumb key is stored and the small
            // thumb file exists. Otherwise a photo is built from the account and nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && (new File(PictureUtil.getMyThumbPath("s", account))).exists()) {
                String path = PictureUtil.getMyThumbPath("l", account);
                Bitmap avatar = ImageCache.getInstance().getBitmap(path, String.valueOf(38));

                if (avatar != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);

                } else {
                    Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else {
            // Other contacts use their cached thumb only when the payload has a photo key and the
            // thumb file is present.
            if (!photoKey.isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(uid, "s", account))) {
                String path = PictureUtil.getThumbPath(uid, "s", account);
                Bitmap avatar = ImageCache.getInstance().getBitmap(path, String.valueOf(38));

                if (avatar != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);

                } else {
                    Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(uid, name);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(uid, name);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        }

        // Long names are cut to two lines with a trailing ellipsis.
        holder.textMessageRight.setMaxLines(2);
        holder.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(name);
        // Equal min and max widths keep every contact card the same width whatever the name
        // length.
        holder.textMessageRight.setMinWidth(contactInfoSize);
        holder.textMessageRight.setMaxWidth(contactInfoSize);

        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // fromDevice values 3 and 4 show a fixed icon in place of the delivery status, and the
        // read label is hidden.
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
            switch (item.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);

                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // Sending for longer than 15 minutes counts as failed
                    if (SyncTimeUtil.getTime() - item.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Refresh the list once later so the sending state gets updated
                        if (!fNeedRefresh) {
                            // The flag allows only one pending refresh for the whole adapter,
                            // however many sending messages are bound. The delay is 10000 ms, or
                            // 10 s.
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                // Reset the flag before rebinding, so a message still sending can
                                // schedule the next refresh.
                                fNeedRefresh = false;
                                // Sort before notifying, so rows whose state changed are shown in
                                // the new order.
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    // A read-to-delete message shows its remaining countdown, worked out from the
                    // synced time. Any other message hides the read label.
                    if (item.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    // A read-to-delete message gets the fire icon and countdown. Any other message
                    // gets the read icon with no text.
                    if (item.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                // Any other status only clears the text. Visibility and icons from the earlier
                // binding stay as they were.
                default:
                    holder.textRead.setText("");
            }
        }
    }

    /**
     * Renders a shared contact card: avatar on the left, arrow on the right, display name as the
     * text. The avatar comes from the BotPhoto path, the user's own thumbnail, the contact's
     * thumbnail, or a generated photo, in that order of checks.
     */
    private void handleMsgTypeContactInfo(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);

        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        String main_text = "";
        // This local shadows the field; `this.account` below always means the field.
        String account = "";
        String photoKey = "";
        // Fields are read in order. A missing or non-string field throws, which leaves it and
        // every later field as "", so the card falls back to the generated avatar and possibly a
        // blank name.
        try {
            JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            main_text = jsonObject.get("display_name").getAsString();
            account = jsonObject.get("user_name").getAsString();
            photoKey = jsonObject.get("photo_key").getAsString();
        } catch (Exception E) {
            FirebaseCrashlytics.getInstance().recordException(E);
        }

        Drawable drGo = Tools.getVectorDrawableWithAttr(context, com.cymevia.securecomm.R.attr.color_arrow_base, com.cymevia.securecomm.R.drawable.ic_icon_arrow_right);
        // Accounts beginning with "@" load their picture from the BotPhoto path. With no photo key
        // they use the themed avatar.
        if (account.startsWith("@")) {
            if (!photoKey.isEmpty()) {
                String pictureFileName = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                Bitmap bitmap = ImageCache.getInstance().getBitmap(pictureFileName, String.valueOf(38));
                // A recycled bitmap cannot be scaled, so it is treated like a cache miss.
                if (bitmap != null && !bitmap.isRecycled()) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
                } else {
                    // The request is only submitted, with no target. The listener itself draws the
                    // result, and returning false lets Glide finish its normal handling.
                    GlideApp.with(context).asBitmap().load(pictureFileName).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The cast requires the themed avatar attribute to resolve to a bitmap
                            // drawable.
                            Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial))).getBitmap();
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            context.runOnUiThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null));
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            SecureKeyUtil.getInstance();
                            // The cache key is the Base64 of the URL bytes followed by "_38",
                            // where 38 is the same size passed to getBitmap above.
                            String search = SecureKeyUtil.encodeMessageToBase64(pictureFileName.getBytes()) + "_" + 38;
                            ImageCache.getInstance().addBitmapToCache(search, resource);
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            context.runOnUiThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null));
                            return false;
                        }
                    }).submit();
                }

            } else {
                Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            }
        } else if (account.equals(this.account)) {
            // The user's own thumbnail is used only when a thumb key is stored and the "s" file
            // exists. Otherwise a photo is generated from the account and nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty() && new File(PictureUtil.getMyThumbPath("s", this.account)).exists()) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", this.account), String.valueOf(38));
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);

                } else {
                    Bitmap photoBitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
                }
            } else {
                Bitmap photoBitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            }
        } else if (!photoKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(account, "s", this.account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(account, "s", this.account), String.valueOf(38));
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            } else {
                Bitmap photoBitmap = ImageCache.getInstance().getPhoto(account, main_text);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            }
        } else {
            Bitmap photoBitmap = ImageCache.getInstance().getPhoto(account, main_text);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
            holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);

        }

        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(main_text);
        // Equal min and max widths give every contact card the same width.
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
    }

    /**
     * The body text is hidden and a placeholder line is shown in its place; the expired and
     * decode-fail handlers follow the same pattern.
     */
    private void handleMsgTypeDeleteMsg(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            // If the string resource cannot be resolved, a single space is shown instead.
            holder.textDelMessageLeft.setText(com.cymevia.securecomm.R.string.removed_message);
        } catch (Exception E) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeExpiredMsg(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(com.cymevia.securecomm.R.string.expired_message);
        } catch (Exception E) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeDecodeFail(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(com.cymevia.securecomm.R.string.decode_fail_message);
        } catch (Exception E) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleNoteTypeOwn(ChatMessageHolder holder, ChatMessage message) {
        // Note type 1 shows the remind icon and hides the read marker with INVISIBLE, which keeps
        // its layout space. Other values hide the icon and leave the read marker as it was.
        if (message.getNoteType() == 1) {
            holder.rightRemindImg.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.INVISIBLE);
        } else {
            holder.rightRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleNoteType(ChatMessageHolder holder, ChatMessage message) {
        if (message.getNoteType() == 1) {
            holder.leftRemindImg.setVisibility(View.VISIBLE);
        } else {
            holder.leftRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleMsgIsReadToDelete(ChatMessageHolder holder, ChatMessage message) {
        if (message.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);
            // A burn time of 0 picks ic_fire_norma; any other value picks ic_nav_fire.
            if (message.getBurn_time() == 0) {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(com.cymevia.securecomm.R.drawable.ic_fire_norma, 0, 0, 0);
            } else {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(com.cymevia.securecomm.R.drawable.ic_nav_fire, 0, 0, 0);
            }

            // The countdown is measured against the synced time, not the device clock.
            holder.textCountDownTimeLeft.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
        } else {
            // INVISIBLE keeps the space reserved so the row does not shift.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accounts flagged as bot load through Glide with a radius-4 rounded transform, falling back
     * to the themed avatar on error. Other contacts use the cached "s" thumbnail when it exists,
     * or else a generated photo.
     */
    private void setThumbView(ChatMessageHolder holder, Contact contact) {
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4)).into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(photo);
            }
        }
    }

    private void setFeedbackRecord(ChatMessageHolder holder, ChatMessage message) {
        LinearLayout recordFrame;
        TextView agreeCountText;
        TextView disagreeCountText;
        TextView heartCountText;
        ImageView agreeImg, disagreeImg, heartImg;
        // Own messages draw the reactions on the right-hand views, all others on the left.
        if (message.getOwner().equals(account)) {
            recordFrame = holder.rightRecordFrame;
            agreeCountText = holder.rightAgreeCountText;
            disagreeCountText = holder.rightDisagreeCountText;
            heartCountText = holder.rightHeartCountText;
            agreeImg = holder.rightAgreeImg;
            disagreeImg = holder.rightDisagreeImg;
            heartImg = holder.rightHeartImg;
        } else {
            recordFrame = holder.leftRecordFrame;
            agreeCountText = holder.leftAgreeCountText;
            disagreeCountText = holder.leftDisagreeCountText;
            heartCountText = holder.leftHeartCountText;
            agreeImg = holder.leftAgreeImg;
            disagreeImg = holder.leftDisagreeImg;
            heartImg = holder.leftHeartImg;
        }
        // Messages without a positive global id or with an empty record never show the reaction
        // bar.
        if (message.getGlobalId() > 0 && !message.getFeedbackRecord().isEmpty()) {
            FeedbackRecordBean recordBean = new FeedbackRecordBean(message.getFeedbackRecord());
            if (recordBean.getAgreeCount() == 0 && recordBean.getDisagreeCount() == 0 && recordBean.getHeartCount() == 0) {
                recordFrame.setVisibility(View.GONE);
            } else {
                // Counts only appear when there are at least two reactions in total. For example,
                // agree 1 with nothing else shows just the icon, while agree 1 and heart 1 shows
                // both icons with "1".
                int totalCount = recordBean.getAgreeCount() + recordBean.getDisagreeCount() + recordBean.getHeartCount();
                if (recordBean.getAgreeCount() == 0) {
                    agreeImg.setVisibility(View.GONE);
                    agreeCountText.setVisibility(View.GONE);
                } else {
                    agreeImg.setVisibility(View.VISIBLE);
                    if (totalCount > 1) {
                        agreeCountText.setText(String.valueOf(recordBean.getAgreeCount()));
                        agreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        agreeCountText.setVisibility(View.GONE);
                    }
                }

                if (recordBean.getDisagreeCount() == 0) {
                    disagreeCountText.setVisibility(View.GONE);
                    disagreeImg.setVisibility(View.GONE);
                } else {
                    disagreeImg.setVisibility(View.VISIBLE);
                    if (totalCount > 1) {
                        disagreeCountText.setText(String.valueOf(recordBean.getDisagreeCount()));
                        disagreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        disagreeCountText.setVisibility(View.GONE);
                    }
                }

                if (recordBean.getHeartCount() == 0) {
                    heartImg.setVisibility(View.GONE);
                    heartCountText.setVisibility(View.GONE);
                } else {
                    heartImg.setVisibility(View.VISIBLE);
                    if (totalCount > 1) {
                        heartCountText.setText(String.valueOf(recordBean.getHeartCount()));
                        heartCountText.setVisibility(View.VISIBLE);
                    } else {
                        heartCountText.setVisibility(View.GONE);
                    }
                }

                recordFrame.setVisibility(View.VISIBLE);
            }
        } else {
            recordFrame.setVisibility(View.GONE);
        }
    }

    private void getPreviewImage(ChatMessageHolder holder, String file_url) {
        final ChatMessage previewMsg = holder.message;
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object data) {
                try {
                    // Lenient parsing accepts stored message JSON that is not strictly
                    // well-formed.
                    JsonReader reader = new JsonReader(new StringReader(previewMsg.getMsg()));
                    reader.setLenient(true);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    if (jsonObject.has("zip_password")) {
                        ZipUtil.extractAll((String) data, data + "_folder", jsonObject.get("zip_password").getAsString());
                        File file_folder = new File(data + "_folder");
                        // The first entry listed in the extracted folder becomes the thumbnail. If
                        // the folder is empty this throws, the catch below absorbs it, and the
                        // stored message is never updated.
                        jsonObject.addProperty("thumb_path", new File(file_folder, file_folder.list()[0]).getAbsolutePath());
                        new File(data.toString()).delete();
                    } else
                        jsonObject.addProperty("thumb_path", data.toString());
                    mDBManager.updateMessageById(previewMsg.getId(), jsonObject.toString());
                    // Only own messages get a status change: type 2 moves to status 3 and type 6
                    // to status 4. Other types keep their status.
                    if (previewMsg.getOwner().equals(account)) {
                        if (previewMsg.getMsgType() == 2)
                            mDBManager.updateMessageStatusIfNewer(previewMsg.getId(), 3);
                        else if (previewMsg.getMsgType() == 6)
                            mDBManager.updateMessageStatusIfNewer(previewMsg.getId(), 4);
                    }
                    previewMsg.setMsg(jsonObject.toString());
                    // Every row is redrawn so the holder picks up the new thumb_path.
                    notifyDataSetChanged();

                } catch (Exception E) {
                    E.printStackTrace();
                } finally {
                    // Runs whether or not parsing succeeded, so the URL never stays in
                    // downloadFile after a successful download.
                    downloadFile.remove(file_url);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // Retry up to three times unless the file does not exist
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    // The same listener is reused for the repeat request.
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                } else {
                    downloadFile.remove(file_url);
                }
                // The counter goes up after the re-request, and `this` is passed back in, so the
                // count carries across attempts. Failures at retry 0, 1 and 2 re-request; the
                // fourth failure gives up, so there are four downloads at most.
                retry++;
            }
        }, file_url, null, account);
    }

    /**
     * Gives every tappable view of both bubble sides, plus the center, full-screen, post-comment
     * and share-post views, the one shared listener.
     */
    private void setClickListner(ChatMessageHolder holder){
        holder.textMessageFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageRight.setOnClickListener(myClicklistener);
        holder.imageFrameRight.setOnClickListener(myClicklistener);
        holder.imgRightAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameRight.setOnClickListener(myClicklistener);
        holder.gifFrameRight.setOnClickListener(myClicklistener);
        holder.fileFrameRight.setOnClickListener(myClicklistener);
        holder.stickerFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageFrameLeft.setOnClickListener(myClicklistener);
        holder.textMessageLeft.setOnClickListener(myClicklistener);
        holder.imageFrameLeft.setOnClickListener(myClicklistener);
        holder.imgLeftAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameLeft.setOnClickListener(myClicklistener);
        holder.gifFrameLeft.setOnClickListener(myClicklistener);
        holder.fileFrameLeft.setOnClickListener(myClicklistener);
        holder.stickerFrameLeft.setOnClickListener(myClicklistener);

        holder.audioMessageRight.setOnClickListener(myClicklistener);
        holder.audioMessageLeft.setOnClickListener(myClicklistener);
        holder.textDurationRight.setOnClickListener(myClicklistener);
        holder.textDurationLeft.setOnClickListener(myClicklistener);

        holder.frameQuoteLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteRight.setOnClickListener(myClicklistener);

        holder.centerMessage.setOnClickListener(myClicklistener);
        holder.fullScreenImageMessage.setOnClickListener(myClicklistener);
        holder.framePostCommentRight.setOnClickListener(myClicklistener);
        holder.framePostCommentLeft.setOnClickListener(myClicklistener);

        holder.sharePostFrameLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameRight.setOnClickListener(myClicklistener);

    }

    /**
     * Measures str as a default-typeface, unpadded TextView at textSize px, capped at
     * leftTextMaxWidthPx, and memoises the result in textSizeMap.
     */
    private int getTextWidth(String str, float textSize){
        if(textSizeMap.containsKey(str)){
            return textSizeMap.get(str);
        }

        TextView textView = new TextView(context);
        textView.setPadding(0,0,0,0);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setText(str, TextView.BufferType.SPANNABLE);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxWidth(leftTextMaxWidthPx);
        // UNSPECIFIED for both axes lets the view take its natural single-pass size rather than a
        // parent's.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int textWidth = textView.getMeasuredWidth();
        textSizeMap.put(str, textWidth);
        return textWidth;
    }

    /**
     * Must cover the same views as registerContextMenu so a holder can be fully switched between
     * modes.
     */
    private void unregisterContextMenu(ChatMessageHolder holder){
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
        context.unregisterForContextMenu(holder.stickerFrameLeft);
        context.unregisterForContextMenu(holder.stickerFrameRight);
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
        context.unregisterForContextMenu(holder.centerMessage);
        context.unregisterForContextMenu(holder.fullScreenImageMessage);
        context.unregisterForContextMenu(holder.framePostCommentLeft);
        context.unregisterForContextMenu(holder.framePostCommentRight);
        context.unregisterForContextMenu(holder.sharePostFrameLeft);
        context.unregisterForContextMenu(holder.sharePostFrameRight);
    }

    /**
     * Mirror of unregisterContextMenu. Add or remove views in both lists together.
     */
    private void registerContextMenu(ChatMessageHolder holder){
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
        context.registerForContextMenu(holder.stickerFrameLeft);
        context.registerForContextMenu(holder.stickerFrameRight);
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
        context.registerForContextMenu(holder.centerMessage);
        context.registerForContextMenu(holder.fullScreenImageMessage);
        context.registerForContextMenu(holder.framePostCommentLeft);
        context.registerForContextMenu(holder.framePostCommentRight);
        context.registerForContextMenu(holder.sharePostFrameLeft);
        context.registerForContextMenu(holder.sharePostFrameRight);
    }

    /**
     * Ignored while selection checkboxes are shown and for the user's own account. Otherwise it
     * shows one of three dialogs: bot friend, normal friend, or non-friend.
     */
    public void showContactCard(Contact contact){
        if(showCheckBox){
            return;
        }

        if(contact.getAccountName().equals(account)){
            return;
        }

        if (contact.isFriend()){
            if(contact.isBotAccount()){
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        context,
                        contact,
                        (btnFav) -> {
                            // Flip first, then persist and refresh the cache, so the icon below
                            // reflects the new state.
                            contact.setFavorite(!contact.getFavorite());
                            mDBManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);

                            if(btnFav instanceof ImageView){
                                ((ImageView)btnFav).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on: R.drawable.ic_icon_card_favorite);
                            }
                        },
                        (editSetting) -> goSettingActivity(contact),
                        (contactInfo) -> FunctionViewUtil.getInstance().hideDialog(),
                        (share) -> shareContact(contact),
                        false,
                        account
                );
            }else {
                // Tags are read before the dialog so it can show them.
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        context,
                        contact,
                        tagList,
                        (contactInfo) -> {
                            listener.onContactCardThumbDetail(contact);
                        },
                        (tag) -> goTagActivity(contact),
                        (share) -> shareContact(contact),
                        (btnFav) -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);

                            if(btnFav instanceof ImageView){
                                ((ImageView)btnFav).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on: R.drawable.ic_icon_card_favorite);
                            }
                        },
                        (btnEdit) -> goSettingActivity(contact),
                        (chat) -> {
                            // Chat is allowed for bots without a key. Audio and video below always
                            // need a key.
                            if(contact.haveKey() || contact.isBotAccount()) {
                                listener.onGoChatRoom(contact, getOrCreateChatroom(contact), true);
                            }else {
                                showNoKeyDialog();
                            }
                        },
                        (audio) -> {
                            if(contact.haveKey()) {
                                goFreeCallActivity(contact, false);
                            }else {
                                showNoKeyDialog();
                            }
                        },
                        (video) -> {
                            if(contact.haveKey()) {
                                goFreeCallActivity(contact, true);
                            }else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        }else{
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    context,
                    contact,
                    (fav)-> {
                        // Progress dialog is hidden on both the success and the error path below.
                        context.showProgressDialog();
                        AccountManager.getInstance().addFriend(
                                PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account),
                                contact.getAccountName(),
                                contact.getAccountName().startsWith("@") ? 0 : 1
                        )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(jsonObject -> {
                                    return (ContactData) DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class);
                                })
                                .subscribe((ContactData contactData)-> {
                                            context.hideProgressDialog();

                                            // Status 1 is success. Local flags, DB, the GlobalData
                                            // cache and the recommendation list are all updated,
                                            // and the profile is fetched.
                                            if (contactData.getStatus() == 1) {
                                                contact.setFriend(true);
                                                contact.setNewFriend(true);
                                                mDBManager.updateFriend(contact.getAccountName(), true);
                                                mDBManager.updateNewFriend(contact.getAccountName(), true);
                                                GlobalData.getInstance(account).addContact(contact);
                                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                                // Bots close the card. Other new friends go straight
                                                // to the tag picker.
                                                if(contact.isBotAccount()){
                                                    FunctionViewUtil.getInstance().hideDialog();
                                                }else {
                                                    goTagActivity(contact);
                                                }
                                            } else if (contactData.getStatus() == 802) {
                                                FunctionViewUtil.getInstance().hideDialog();
                                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(context);
                                            } else {
                                                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        , (Throwable throwable) -> {
                                            context.hideProgressDialog();
                                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                            throwable.printStackTrace();
                                        });


                    },
                    (contactInfo) -> {
                        listener.onContactCardThumbDetail(contact);
                    },
                    account
            );
        }
    }

    /**
     * The room is created if needed because its id is passed on. The context must be a
     * DefaultChatRoomActivity or the cast below throws. The result comes back under request code
     * 21.
     */
    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(context, ChatroomSettingActivity.class);
        // Room data is the contact's account name with a "c" prefix.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        ((DefaultChatRoomActivity)context).goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Sends a contact-info message for this contact to the forward screen. Like goSettingActivity,
     * it needs a DefaultChatRoomActivity context.
     */
    private void shareContact(Contact contact){
        String msg = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(context, ForwardActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        extras.putString("PARAM_MESSAGE", msg);

        intent.putExtras(extras);
        ((DefaultChatRoomActivity)context).goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact){
        Intent intent = new Intent(context, TagsCheckActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("PARAM_TAG_IS_GROUP", false);
        extras.putParcelable("PARAM_TAG_CONTACT", contact);

        intent.putExtras(extras);
        context.goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Never returns null. If no room exists, it creates one and re-reads it by the returned id
     * until the read succeeds.
     */
    private ChatRoom getOrCreateChatroom(Contact contact){
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if(chatRoom == null) {
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            }while (chatRoom == null);
        }
        return chatRoom;
    }

    /**
     * Only messages whose JSON has "gif_key" are handled. The lookup order is the in-memory cache,
     * then a url stored in the message, then the Giphy API.
     */
    private void getMediaByGiphyId(ChatMessage chatMessage, boolean isRight){
        JsonObject jsonObject = jsonParser.parse(chatMessage.getOriMsg()).getAsJsonObject();
        if(!jsonObject.has("gif_key")){
            return;
        }
        String giphyId = jsonObject.get("gif_key").getAsString();
        if(giphyMap.containsKey(giphyId)){
            loadGif(
                    chatMessage.getId(),
                    giphyMap.get(giphyId)[0],
                    Integer.parseInt(giphyMap.get(giphyId)[1]),
                    Integer.parseInt(giphyMap.get(giphyId)[2]),
                    isRight
            );
        }else {
            // A stored "gif_url" is expected to come with "gif_width" and "gif_height". This path
            // avoids a network call.
            if(jsonObject.has("gif_url")){
                String url = jsonObject.get("gif_url").getAsString();
                int with = jsonObject.get("gif_width").getAsInt();
                int height = jsonObject.get("gif_height").getAsInt();

                String[] data = new String[]{url, String.valueOf(with), String.valueOf(height)};
                giphyMap.put(giphyId, data);

                loadGif(
                        chatMessage.getId(),
                        giphyMap.get(giphyId)[0],
                        Integer.parseInt(giphyMap.get(giphyId)[1]),
                        Integer.parseInt(giphyMap.get(giphyId)[2]),
                        isRight
                );
                return;
            }

            // On success the url and size are written back into the message and DB, so later binds
            // take the stored-url path. A null result or exception leaves the GIF unloaded.
            gphApi.gifById(giphyId, (resultType, e) -> {
                if(resultType != null && resultType.getData() != null){
                    try{
                        // Drops any previous entry before the fresh data is put below.
                        giphyMap.remove(giphyId);

                        String url = resultType.getData().getImages().getFixedHeight().getGifUrl();
                        int with = resultType.getData().getImages().getFixedHeight().getWidth();
                        int height = resultType.getData().getImages().getFixedHeight().getHeight();

                        // update to db.
                        jsonObject.addProperty("gif_url", url);
                        jsonObject.addProperty("gif_width", with);
                        jsonObject.addProperty("gif_height", height);

                        // The in-memory message and the DB row get the same JSON, keeping them in
                        // step.
                        chatMessage.setMsg(jsonObject.toString());
                        mDBManager.updateMessageById(chatMessage.getId(), jsonObject.toString());

                        String[] data = new String[]{url, String.valueOf(with), String.valueOf(height)};
                        giphyMap.put(giphyId, data);

                        loadGif(
                                chatMessage.getId(),
                                giphyMap.get(giphyId)[0],
                                Integer.parseInt(giphyMap.get(giphyId)[1]),
                                Integer.parseInt(giphyMap.get(giphyId)[2]),
                                isRight
                        );

                    }catch (Exception exc){
                        exc.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fits the GIF inside a 200dp square by dividing both sides by the larger ratio. This enlarges
     * small GIFs as well as shrinking big ones.
     */
    private void loadGif(long msgId, String url, int width, int height, boolean rightGif){
        int viewWidth = (int)(200 * context.getResources().getDisplayMetrics().density);
        int viewHeight = (int)(200 * context.getResources().getDisplayMetrics().density);

        // Example at density 2: the box is 400px. A 480x200 GIF gives scaleW 1.2 and scaleH 0.5,
        // so scale is 1.2 and the view is 400x166. A 100x50 GIF gives scale 0.25 and a 400x200
        // view.
        float scaleW = ((width * 1.0f) / viewWidth) * 1.0f;
        float scaleH = ((height * 1.0f) / viewHeight) * 1.0f;
        float scale = Math.max(scaleW, scaleH);

        // The holder for msgId must be in holderMap, or this dereferences null.
        ChatMessageHolder holder = holderMap.get(msgId);
        ImageView imageView = (rightGif)? holder.gifRight : holder.gifLeft;

        imageView.getLayoutParams().width = (int)(width/scale);
        imageView.getLayoutParams().height = (int)(height/scale);
        GlideApp.with(context)
                .asGif()
                .transform(new GlideRoundTransform(2))
                .load(url)
                .into(imageView);
    }

    /**
     * Tags each interactive view of both sides with the bound message so handlers can read it from
     * the view. Each call overwrites the tags, so a view always carries the message last bound to
     * it.
     */
    private void setMessageToTag(ChatMessageHolder holder, ChatMessage message){
        holder.textMessageFrameRight.setTag(message);
        holder.textMessageFrameLeft.setTag(message);
        holder.textMessageRight.setTag(message);
        holder.textMessageLeft.setTag(message);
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
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);

        holder.centerMessage.setTag(message);
        holder.fullScreenImageMessage.setTag(message);

        holder.framePostCommentLeft.setTag(message);
        holder.framePostCommentRight.setTag(message);

        holder.sharePostFrameRight.setTag(message);
        holder.sharePostFrameLeft.setTag(message);

        holder.transferPointMsgRight.setTag(message);
        holder.transferPointMsgLeft.setTag(message);

        holder.mapViewLayoutLeft.setTag(message);
        holder.mapViewLayoutRight.setTag(message);
    }

    /**
     * Every clickable part of the row carries the same dialog type, so a handler can read it from
     * whichever view was touched.
     */
    private void setDialogTypeToTag(ChatMessageHolder viewHolder, int typeId) {
        viewHolder.textMessageFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textMessageRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textMessageLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteContentRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textDelMessageLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imageFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imageFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.audioMessageLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.audioMessageRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.videoFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.videoFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.gifFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.gifFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.stickerFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.stickerFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textDurationRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textDurationLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.sharePostFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.sharePostFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.transferPointMsgRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.transferPointMsgLeft.setTag(R.id.tag_dialog_type, typeId);
    }

    /**
     * Each step divides by 1024 only when the value is strictly greater, so exactly 1024 stays in
     * the smaller unit. For example, 1536 shows "1.50KB" and 1048576 shows "1024.00KB".
     * Locale.ENGLISH keeps '.' as the decimal separator.
     */
    private void setFileSize(TextView textFileSizeTitle, double fileSize) {
        String tempSize = "Byte";
        if (fileSize > 1024) {
            fileSize /= 1024;
            tempSize = "KB";
        }
        if (fileSize > 1024) {
            fileSize /= 1024;
            tempSize = "MB";
        }
        textFileSizeTitle.setVisibility(View.VISIBLE);
        textFileSizeTitle.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", fileSize) + tempSize);
    }

    private void showContentFrameByType(ChatMessageHolder viewHolder, View types) {
        // Exactly one frame is made visible. If types is not in this array, every frame is hidden.
        View[] viewHolders = new View[]{viewHolder.audioMessageLeft, viewHolder.textMessageFrameLeft, viewHolder.imageFrameLeft, viewHolder.videoFrameLeft, viewHolder.fileFrameLeft, viewHolder.audioMessageRight, viewHolder.textMessageFrameRight, viewHolder.imageFrameRight, viewHolder.videoFrameRight, viewHolder.fileFrameRight, viewHolder.gifFrameLeft, viewHolder.gifFrameRight, viewHolder.stickerFrameRight, viewHolder.stickerFrameLeft, viewHolder.sharePostFrameLeft, viewHolder.sharePostFrameRight, viewHolder.transferPointMsgRight, viewHolder.transferPointMsgLeft, viewHolder.mapViewLayoutRight, viewHolder.mapViewLayoutLeft};
        for (View view : viewHolders) {
            view.setVisibility(view == types ? View.VISIBLE : View.GONE);
        }
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(context).setTitle("").setMessage(context.getString(R.string.no_key_friend)).setPositiveButton(context.getResources().getString(R.string.btn_ok), null).show();
    }

    private void goEditNickName(boolean isCreateContact, Contact contact) {
        Bundle bundle = new Bundle();
        // Update type 0 creates a new contact without passing one. Type 1 edits the passed
        // contact.
        if (isCreateContact) {
            bundle.putInt("PARAM_UPDATE_TYPE", 0);
        } else {
            bundle.putInt("PARAM_UPDATE_TYPE", 1);
            bundle.putParcelable("PARAM_CONTACT", contact);
        }
        context.goActivity(ChangeNicknameActivity.class, bundle);
    }

    private void goFreeCallActivity(Contact contact, boolean isVideoCall) {
        // Without both camera and microphone permission, a request is made instead of starting the
        // call. useOutsideApp is set before the permission dialog is shown.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            mChatRoomActivity.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            DefaultChatRoomActivity chatRoomActivity = (DefaultChatRoomActivity) context;
            chatRoomActivity.freeCallAction(contact, isVideoCall);
        }
    }

    public void setVideoProgress(final long mid, int progress) {
        // Repeated reports of the same percentage return early so they never count toward the
        // refresh throttle.
        if (DataManager.getInstance().getDownloadingVideoMessage().get(mid) != null && DataManager.getInstance().getDownloadingVideoMessage().get(mid) == progress) {
            return;
        }
        DataManager.getInstance().getDownloadingVideoMessage().put(mid, progress);
        // Redraws at most once every 2000 ms, except for the first report and for completion at
        // 100, which always redraw. lastNotifyTime is shared with the file and upload progress
        // setters, so any of them can hold back the others' redraws.
        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime) > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    public void removeFileProgress(long mid) {
        DataManager.getInstance().getDownloadingFileMessage().remove(mid);
        notifyDataSetChanged();
    }

    /**
     * Same throttling as setVideoProgress. A repeated value returns early without storing or
     * redrawing.
     */
    public void setFileProgress(final long mid, int progress) {
        if (DataManager.getInstance().getDownloadingFileMessage().get(mid) != null && DataManager.getInstance().getDownloadingFileMessage().get(mid) == progress) {
            return;
        }
        HashMap<Long, Integer> downFileMsg = DataManager.getInstance().getDownloadingFileMessage();
        downFileMsg.put(mid, progress);
        // The map is written back through the setter after being changed in place.
        DataManager.getInstance().setDownloadFileMessage(downFileMsg);
        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime) > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    /**
     * A value above 100 counts as finished and drops the entry instead of storing it. The equality
     * check runs first, so a repeated over-range value that is already stored would return without
     * removal.
     */
    public void setUploadFileProgress(final long mid, int progress) {
        if (DataManager.getInstance().getUploadingFileMessage().get(mid) != null && DataManager.getInstance().getUploadingFileMessage().get(mid) == progress) {
            return;
        }
        if (progress > 100) {
            removeUploadFileProgress(mid);
            return;
        }
        DataManager.getInstance().getUploadingFileMessage().put(mid, progress);
        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime) > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    private void removeUploadFileProgress(long mid) {
        DataManager.getInstance().getUploadingFileMessage().remove(mid);
        notifyDataSetChanged();
    }

    /**
     * Removals redraw immediately and are not subject to the 2000 ms throttle.
     */
    public void removeVideoProgress(long mid) {
        DataManager.getInstance().getDownloadingVideoMessage().remove(mid);
        notifyDataSetChanged();
    }

    /**
     * Plays once voice_path is set. Otherwise it downloads by voice_key, stores the local path in
     * the database and the message, then calls itself again to reach the playback branch.
     */
    public void playVoice(final ChatMessage message) {
        playingMessage = message;

        JsonReader jsonReader = new JsonReader(new StringReader(message.getMsg()));
        jsonReader.setLenient(true);
        JsonObject object = new JsonParser().parse(jsonReader).getAsJsonObject();
        String path = object.get("voice_path").getAsString();
        if (path == null || path.isEmpty()) {
            String voiceKey = object.get("voice_key").getAsString();
            if (voiceKey != null && !voiceKey.isEmpty()) {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object path) {
                        try {
                            // The zip password is read from the original message, not the current
                            // one. The rewritten JSON is built from that original as well.
                            JsonReader jsonReader2 = new JsonReader(new StringReader(message.getOriMsg()));
                            jsonReader2.setLenient(true);
                            JsonObject object2 = new JsonParser().parse(jsonReader2).getAsJsonObject();
                            if (object2.has("zip_password")) {
                                String zipPwd = object2.get("zip_password").getAsString();
                                // The archive is extracted next to the download into path +
                                // "_folder", and the first entry listed there is taken as the
                                // audio file. With several entries, the one picked depends on
                                // listing order.
                                ZipUtil.extractAll((String) path, path + "_folder", zipPwd);
                                File iconFolder = new File(path + "_folder");
                                File tempFile = new File(iconFolder, iconFolder.list()[0]);
                                object2.addProperty("voice_path", tempFile.getAbsolutePath());
                                // The downloaded archive is only marked for deletion when the VM
                                // exits, not removed now.
                                new File(path.toString()).deleteOnExit();
                            } else {
                                object2.addProperty("voice_path", path.toString());
                            }
                            mDBManager.updateMessageById(message.getId(), object2.toString());
                            message.setMsg(object2.toString());
                            // voice_path is now non-empty, so this second call goes straight to
                            // playback.
                            playVoice(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, message.getMsg());
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        if (e instanceof FileNotFoundException) {
                            Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, account, PreferenceUtil.getInstance().getToken(account),
                        voiceKey, voiceKey + ".mp4", null, account);
            } else {
                Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Uri uri = Uri.parse(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // Speakerphone is turned off only in these cases. Otherwise the speaker state is
                // left as the caller set it.
                if (audioMode || Tools.isHeadSetConnected(mChatRoomActivity)) {
                    audioManager.setSpeakerphoneOn(false);
                }
                // On completion the message is marked played (status 1) in both memory and the
                // database. The player is reset so the next setDataSource call is legal, and the
                // activity is asked for the next voice message to play.
                mediaPlayer.setOnCompletionListener(mp -> {
                    Log.d(TAG, "mediaplayer onCompletion");
                    updateChatListPlayStatus(message, 1);
                    mDBManager.updateMessagePlayStatusById(message.getId(), 1);
                    playingMessage = null;
                    mp.stop();
                    mp.reset();
                    mChatRoomActivity.removeScreenOnFlag();
                    notifyDataSetChanged();
                    mChatRoomActivity.getVoiceMessageToPlay(message);
                });
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Keeps the screen on during playback. The completion listener removes the flag
                // again.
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

    public void updateChatListPlayStatus(ChatMessage cm, int type) {
        for (ChatMessage chatMessage : chatList) {
            if (chatMessage.getId() == cm.getId()) {
                chatMessage.setPlay_status(type);
            }
        }
    }

    public void setChatMessage(ArrayList<ChatMessage> messages, boolean setReadMessage, int unreadCount, boolean scrollToTop) {
        // The list is refilled in place rather than replaced, so the chatList reference held
        // elsewhere stays valid.
        this.chatList.clear();
        this.chatList.addAll(messages);

        // Selected entries are swapped for the freshly loaded objects with the same id, so
        // selection survives a reload. Selections whose id is no longer present keep their old
        // objects.
        for (int i = 0; i < selectMessage.size(); i++) {
            for (ChatMessage chatMessage : chatList) {
                if (chatMessage.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, chatMessage);
                    break;
                }
            }
        }

        if (this.chatList.size() > 0) {
            lastChatMessage = this.chatList.get(this.chatList.size() - 1);
        }
        setFirstDayList();
        // unreadCount is used as an index into the new list. -1 means no unread marker, and any
        // other value must be below the list size.
        if (unreadCount != -1) {
            firstUnreadChatMessage = chatList.get(unreadCount);
        }
        publishReadCountMessage(setReadMessage, scrollToTop);
        fNeedRefresh = false;
        setUnsendMsgId();
        notifyDataSetChanged();
        setRefreshTime();
    }

    public void stopMedia() {
        playingMessage = null;
        try {
            // The player is stopped and reset only while playing. A finished player is already
            // reset by its completion listener.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        mediaClickListener = listener;
    }

    public void showCheckBox(boolean show) {
        showCheckBox = show;
        // Leaving selection mode drops all selected messages and the select type. Showing the
        // boxes keeps any current selection.
        if (!showCheckBox) {
            selectMessage.clear();
            selectType = SelectType.None;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes by the caller alter the adapter's selection.
     */
    public ArrayList<ChatMessage> getSelectedMessage() {
        return this.selectMessage;
    }

    public void addSelectMessage(ChatMessage message) {
        selectMessage.add(message);
    }

    private boolean checkPhotoExists(String path) {
        File testFile = new File(path);
        return testFile.exists();
    }

    /**
     * Only stores the target. No redraw happens until something else notifies the adapter.
     */
    public void highLightTargetMessage(boolean high, long targetGlobalId) {
        this.highLight = high;
        this.targetGlobalId = targetGlobalId;
    }

    private void singleClick(final ChatMessage message, boolean isClickOnRight) {
        context.runOnUiThread(() -> {
            int msgType = message.getMsgType();
            // type 3 is a voice message
            if (msgType == 3) {
                // playingMessage is captured before any branch runs, because stopping or playing
                // reassigns it.
                ChatMessage finalPlayingMsg = playingMessage;
                try {
                    // There are three cases: nothing playing starts this message, tapping the
                    // message already playing stops it, and tapping another message stops the
                    // current one and starts the new one.
                    if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        playVoice(message);
                    } else if (finalPlayingMsg != null && finalPlayingMsg.getId() == message.getId()) {
                        playingMessage = null;
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        notifyDataSetChanged();
                    } else {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        playVoice(message);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    playVoice(message);
                }
            } else {
                if (mediaClickListener != null) {
                    if (isClickOnRight) {
                        mediaClickListener.onMediaClick(message, true);
                    } else {
                        mediaClickListener.onMediaClick(message, false);
                    }
                }
            }
        });
    }

    private void doubleClick(final ChatMessage message) {
        // Double clicks are ignored for bot accounts and for message type 1.
        if (contact.isBotAccount()) {
            return;
        }

        int msgType = message.getMsgType();
        if (msgType == 1) {
            return;
        }

        if (mediaClickListener != null) {
            context.runOnUiThread(() -> {
                mediaClickListener.onMediaDoubleClick(message);
            });
        }
    }

    public void updateMsgData(ChatMessage updateMessage) {
        for (int i = 0; i < chatList.size(); i++) {
            // Only the first entry with a matching id is replaced. The adapter is redrawn even
            // when no entry matches.
            if (chatList.get(i).getId() == updateMessage.getId()) {
                chatList.set(i, updateMessage);
                break;
            }
        }
        notifyDataSetChanged();
    }

	private void handleMsgTypeSharePostOwn(ChatMessageHolder holder, ChatMessage message,
										   MsgContentBean msgContent) {
		showContentFrameByType(holder, holder.sharePostFrameRight);

		enableDialogRightFrame(holder, holder.sharePostFrameRight);
		handlePostTextOwn(holder, msgContent);
		handlePreviewImageOwn(holder, msgContent);
		setThumbViewOwn(holder, msgContent);
		handleLikeCountOwn(holder, msgContent);
		String shareFrom = context.getString(R.string.msg_share_post_from,msgContent.getNoteCreatorName());

		holder.sharePostForwardFromRight.setText(shareFrom);
		holder.sharePostForwardFrameRight.setVisibility(View.VISIBLE);
		holder.sharePostFrameRight.setPadding(0, 0, 0, 0);
		// Rows with fromDevice 3 always show the schedule icon and hide the read text, whatever
		// their status.
		if (message.getFromDevice() == 3) {
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
			holder.imgProgress.setVisibility(View.VISIBLE);

		} else {
			switch (message.getStatus()) {
				case 1:
				case 2:
					holder.imgProgress.setVisibility(View.GONE);
					if (message.isReadToDeleteMsg()) {
						holder.textRead.setVisibility(View.VISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
						// The countdown text is computed from the synced time at bind time, so it
						// changes only when the row is rebound.
						holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						holder.textRead.setVisibility(View.INVISIBLE);
					}
					break;
				// Status 3 shows the read icon, or the fire icon with a countdown for
				// read-to-delete messages.
				case 3:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					if (message.isReadToDeleteMsg()) {
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
						holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setText("");
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
					}
					break;
				case 0:
					holder.textRead.setVisibility(View.INVISIBLE);
					holder.imgProgress.setVisibility(View.VISIBLE);
					// still unsent after 15 minutes counts as failed
					if((SyncTimeUtil.getTime() - message.getTrTime()) > 900000L) {
						holder.imgProgress.setImageResource(R.drawable.chta_failure);
					} else {
						// Only the first sending row bound queues a redraw; the flag is cleared
						// before notifyDataSetChanged so a row still sending after the rebind can
						// queue the next one, giving at most one redraw every 10 s.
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
				// Any other status only clears the read text and leaves the icons as they were.
				default:
					holder.textRead.setText("");
			}
		}
	}

	private void handleMsgTypeSharePost(ChatMessageHolder holder, ChatMessage message,
										MsgContentBean msgContent) {
		showContentFrameByType(holder, holder.sharePostFrameLeft);
		enableDialogLeftFrame(holder, holder.sharePostFrameLeft);
		msgContent.getNoteMsg();
		handlePostText(holder, msgContent);
		handlePreviewImage(holder, msgContent);
		setThumbView(holder, msgContent);
		handleLikeCount(holder, msgContent);
		String shareFrom = context.getString(R.string.msg_share_post_from,msgContent.getNoteCreatorName());

		holder.sharePostForwardFromLeft.setText(shareFrom);
		holder.sharePostForwardFrameLeft.setVisibility(View.VISIBLE);
		String parseMode = msgContent.getParseMode();
		// The HTML mode uses FROM_HTML_MODE_COMPACT where available and the single-argument
		// fromHtml before API 24.
		switch(parseMode) {
			case "HTML":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					holder.textMessageLeft.setText(Html.fromHtml(msgContent.getMsg(),Html.FROM_HTML_MODE_COMPACT));
				} else {
					holder.textMessageLeft.setText(Html.fromHtml(msgContent.getMsg()));
				}
				break;
			case "CUSTOM_STYLE":
				holder.textMessageLeft.setText(msgContent.getMsg());
				holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContent.getCustomFontSize());
				break;
			default:
				holder.textMessageLeft.setText(msgContent.getMsg());
				break;
		}
		String content = msgContent.getMsg();
		// a message of exactly one emoji (two chars) is shown enlarged
		if (content.length() > 0 && RegexUtil.isEmojiCharacter(content.charAt(0))) {
			int count = 0;
			// Each char must be OTHER_SYMBOL or SURROGATE; any other char forces count to 3, and
			// the loop stops once count passes 2. One emoji outside the BMP is two surrogate chars
			// and gives 2, while two such emoji give 4 chars and stop at 3.
			for (int index = 0; index < content.length(); index++) {
				int type = Character.getType(content.charAt(index));
				if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
					++count;
					if (count > 2) {
						break;
					}
				} else {
					count = 3;
					break;
				}
			}
			if (count == 2) {
				// getTextSize returns pixels, so the new size must be set in PX, not SP; 16sp at
				// density 3 is 48px and becomes 96px.
				float fontSize = holder.textMessageLeft.getTextSize();
				holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 2f);
				// The bubble background is kept when this row is the highlighted target, is
				// forwarded, or quotes another message; it is dropped only when none of these
				// hold.
				if ((!highLight || holder.message.getGlobalId() != targetGlobalId)
						&& msgContent.getForwardFrom().isEmpty() && !msgContent.isQuoteMsg()) {
					holder.textMessageFrameLeft.setBackground(null);
				}
			}
		}
		holder.sharePostFrameLeft.setPadding(0,0,0,0);
	}

	private void handlePostText(ChatMessageHolder holder, MsgContentBean msgContent) {
		if(!msgContent.getNoteMsg().isEmpty()) {
			// A text-only note uses the menu text colour; a note that also carries a file or an
			// image uses the post text colour.
			if(!msgContent.isNoteHaveFile() && !msgContent.isNoteHaveImage()) {
				holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
			} else {
				holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			}
			holder.sharePostContentTxtLeft.setText(msgContent.getNoteMsg());
		} else if(msgContent.isNoteHaveFile()) {
			holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			// With no note text, the trimmed, lower-cased file name is shown, followed by a fixed
			// symbol.
			String filename = msgContent.getNoteFileName().trim().toLowerCase();
			if(filename.contains(".")) {
				filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostContentTxtLeft.setText(filename + "\uD83D\uDCCE");
		} else {
			holder.sharePostContentTxtLeft.setText("");
		}
	}

	private void handlePreviewImage(ChatMessageHolder holder, MsgContentBean msgContent) {
		if (msgContent.isNoteHaveImage()) {
			String filename = msgContent.getNoteImageName();
			if(filename.contains(".")) {
				filename = filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
			holder.sharePostImgLeft.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
			holder.sharePostProgressBarLeft.setVisibility(View.VISIBLE);
			// The mask over the image is shown only when note text or a nonzero like count is
			// drawn over it.
			if (!TextUtils.isEmpty(msgContent.getNoteMsg()) || msgContent.getNoteLikeCount() != 0) {
				holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostImgMaskLeft.setVisibility(View.GONE);
			}
			holder.sharePostImgLeft.setVisibility(View.VISIBLE);
			getPostPreviewImage(holder, msgContent);
		} else {
			if(msgContent.isNoteHaveFile()) {
				String filename = msgContent.getNoteFileName();
				String ext = "";
				// The extension includes the dot and is matched case-sensitively, so "Report.PDF"
				// gets the generic file icon. A name without a dot also gets the generic icon.
				if(filename.contains(".")) {
					ext = filename.substring(filename.lastIndexOf("."));
				}
				int resImage;
				switch (ext) {
					case ".docx":
					case ".doc":
						resImage = R.drawable.ic_files_doc;
						break;
					case ".xlsx":
					case ".xls":
					case ".csv":
						resImage = R.drawable.ic_files_xls;
						break;
					case ".ppt":
					case ".pptx":
						resImage = R.drawable.ic_files_ppt;
						break;
					case ".zip":
						resImage = R.drawable.ic_files_zip;
						break;
					case ".txt":
						resImage = R.drawable.ic_files_txt;
						break;
					case ".rec":
						resImage = R.drawable.ic_files_rec;
						break;
					case ".pdf":
						resImage = R.drawable.ic_files_pdf;
						break;
					default:
						resImage = R.drawable.ic_files_file;
						break;
				}
				holder.sharePostDocumentImgLeft.setVisibility(View.VISIBLE);
				holder.sharePostDocumentImgLeft.setImageResource(resImage);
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

	private void getPostPreviewImage(ChatMessageHolder holder, MsgContentBean msgContent) {
		AccountManager.OnResponseListener response = new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object result) {
				// A successful download redraws the list, and the next bind finds the file on
				// disk. A failure is ignored and leaves the placeholder and progress bar showing.
				notifyDataSetChanged();
			}

			@Override
			public void onRequestFail(Exception ex) {
			}
		};
		// Context.getDir creates the per-account post directory if it is absent.
		File storagePath = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
		File postStoragePath = new File(storagePath, String.valueOf(msgContent.getNoteId()));
		PostFileBean postFileInfo = new PostFileBean(msgContent.getNoteId(),
				msgContent.getNoteImageObjectId(), msgContent.getNoteImageCreatorId(),
				msgContent.getNoteImageName(), msgContent.getNoteImageSize(), 0L);
		// On-disk layout is <post dir>/<noteId>/<imageObjectId>/<image file>. If any level is
		// missing or is not the expected kind, control falls through to the download below.
		if (postStoragePath.exists() && postStoragePath.isDirectory()) {

			File photoPath = new File(postStoragePath, msgContent.getNoteImageObjectId());

			if (photoPath.exists() && photoPath.isDirectory()) {
				// An empty object directory is removed and the image is downloaded again.
				if (photoPath.listFiles().length == 0) {
					photoPath.delete();
				} else {
					File photo = photoPath.listFiles()[0];

					if (photo.exists() && photo.isFile()) {
						// While this file is still downloading, the method returns without
						// starting a second download; the placeholder and progress bar stay as set
						// by the caller.
						if (FileManager.getInstance().checkPostDownloadIsBusy(postFileInfo)) {
							return;
						} else {
							// The cache key is the Base64 of the absolute path plus "_share".
							// Bitmaps for the same file stored under other keys are not reused
							// here.
							String key = SecureKeyUtil.getInstance().encodeStringToBase64(photo.getAbsolutePath() + "_share");
							Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
							if (bitmap != null) {
								holder.sharePostImgLeft.setImageBitmap(bitmap);
								// The tag is reset to empty because the bitmap is already in place
								// and no load for a path is pending on this view.
								holder.sharePostImgLeft.setTag("");
								holder.sharePostProgressBarLeft.setVisibility(View.GONE);
								return;
							} else {
								int w = holder.sharePostImgLeft.getLayoutParams().width;
								int h = holder.sharePostImgLeft.getLayoutParams().height;
								// The progress bar's current visibility and the image path are
								// stored as tags before the load task starts.
								holder.sharePostProgressBarLeft.setTag(holder.sharePostProgressBarLeft.getVisibility());
								holder.sharePostImgLeft.setTag(photo.getAbsolutePath());
								imageCache.newPostCardViewTask(holder.sharePostImgLeft, holder.sharePostProgressBarLeft).executeOnExecutor(Executors.getInstance(), photo.getAbsolutePath(), String.valueOf(w), String.valueOf(h), String.valueOf(0), String.valueOf(1), "share", "8");
								return;
							}
						}
					}
				}
			}
		}

		FileManager.getInstance().downloadAndUnZipPostFileFromS3(response, postFileInfo,
				msgContent.getNoteImageZipPassword(), 0,
				null, this.account);
	}

	private void setThumbView(ChatMessageHolder holder, MsgContentBean msgContent) {
		holder.sharePostThumbImgLeft.setVisibility(View.VISIBLE);
		holder.sharePostThumbImgLeft.setClipToOutline(true);
		// A note written by this account uses the locally stored thumbnail when a thumb key is
		// saved; otherwise a generated photo from the nickname is used.
		if (msgContent.getNoteCreatorName().equals(this.account)) {
			if(!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty() &&
					checkPhotoExists(PictureUtil.getThumbPath(null, "s", this.account))) {
				Bitmap thumbBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", this.account), String.valueOf(38));
				if (thumbBitmap != null) {
					holder.sharePostThumbImgLeft.setImageBitmap(thumbBitmap);
				}
			} else{
				Bitmap thumnailBmp = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
				holder.sharePostThumbImgLeft.setImageBitmap(thumnailBmp);
			}
		} else {
			// The creator is stored as a contact if unknown, with last-active time 0.
			Contact contact = getOrCreateContact(msgContent.getNoteCreatorName(), 0);
			if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
					PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
				Bitmap thumbBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(38));
				if (thumbBitmap != null) {
					holder.sharePostThumbImgLeft.setImageBitmap(thumbBitmap);
				} else {
					Bitmap thumnailBmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
					holder.sharePostThumbImgLeft.setImageBitmap(thumnailBmp);
				}
			} else {
				Bitmap thumnailBmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
				holder.sharePostThumbImgLeft.setImageBitmap(thumnailBmp);
			}
		}
	}

	private Contact getOrCreateContact(String accountName) {
		Contact contact = this.mDBManager.getContactByAccountName(accountName);
		if (contact == null) {
			contact = this.mDBManager.addContact(accountName, accountName, "", 0, false, false);
			if (!accountName.equals(account)) {
				MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
			}
		}
		return contact;
	}

	/**
	 * This overload always requests the profile of a newly added contact, even when it is this
	 * account; the one-argument overload skips that request for the own account.
	 */
	private Contact getOrCreateContact(String accountName, long lastActiveTime) {
		Contact contact = SecureCommDBManager.getInstance(this.account).getContactByAccountName(accountName);
		if (contact == null) {
			contact = SecureCommDBManager.getInstance(this.account).addContact(accountName, accountName, "", lastActiveTime, false, false);
			MqttClientManager.getInstance(this.account).getUserProfileFromAPI(accountName);
		}
		return contact;
	}

	private void handleLikeCount(ChatMessageHolder holder, MsgContentBean msgContent) {
		if (msgContent.getNoteLikeCount() > 0) {
			holder.sharePostLikeFrameLeft.setVisibility(View.VISIBLE);
			holder.sharePostLikeCountTxtLeft.setText(String.valueOf(msgContent.getNoteLikeCount()));
			holder.sharePostLikeCountTxtLeft.setTextColor(holder.sharePostContentTxtLeft.getCurrentTextColor());
		} else {
			// INVISIBLE rather than GONE keeps the like frame's space, so card height does not
			// depend on the like count.
			holder.sharePostLikeFrameLeft.setVisibility(View.INVISIBLE);
		}
	}

	private void handlePostTextOwn(ChatMessageHolder holder, MsgContentBean msgContent) {
		if(!msgContent.getNoteMsg().isEmpty()) {
			if(!msgContent.isNoteHaveFile() && !msgContent.isNoteHaveImage()) {
				holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
			} else {
				holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			}
			holder.sharePostContentTxtRight.setText(msgContent.getNoteMsg());
		} else if(msgContent.isNoteHaveFile()) {
			holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			String filename = msgContent.getNoteFileName().trim().toLowerCase();
			if(filename.contains(".")) {
				filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostContentTxtRight.setText(filename + "\uD83D\uDCCE");
		} else {
			holder.sharePostContentTxtRight.setText("");
		}
	}

	private void handlePreviewImageOwn(ChatMessageHolder holder, MsgContentBean msgContent) {
		if (msgContent.isNoteHaveImage()) {
			String filename = msgContent.getNoteImageName();
			if(filename.contains(".")) {
				filename = filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostDocumentImgRight.setVisibility(View.GONE);
			holder.sharePostImgRight.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
			holder.sharePostProgressBarRight.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(msgContent.getNoteMsg()) || msgContent.getNoteLikeCount() != 0) {
				holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostImgMaskRight.setVisibility(View.GONE);
			}
			holder.sharePostImgRight.setVisibility(View.VISIBLE);
			getPostPreviewImageOwn(holder, msgContent);
		} else {
			if(msgContent.isNoteHaveFile()) {
				String filename = msgContent.getNoteFileName();
				String ext = "";
				if(filename.contains(".")) {
					ext = filename.substring(filename.lastIndexOf("."));
				}
				int resImage;
				switch (ext) {
					case ".docx":
					case ".doc":
						resImage = R.drawable.ic_files_doc;
						break;
					case ".xlsx":
					case ".xls":
					case ".csv":
						resImage = R.drawable.ic_files_xls;
						break;
					case ".ppt":
					case ".pptx":
						resImage = R.drawable.ic_files_ppt;
						break;
					case ".zip":
						resImage = R.drawable.ic_files_zip;
						break;
					case ".txt":
						resImage = R.drawable.ic_files_txt;
						break;
					case ".rec":
						resImage = R.drawable.ic_files_rec;
						break;
					case ".pdf":
						resImage = R.drawable.ic_files_pdf;
						break;
					default:
						resImage = R.drawable.ic_files_file;
						break;
				}
				holder.sharePostDocumentImgRight.setVisibility(View.VISIBLE);
				holder.sharePostDocumentImgRight.setImageResource(resImage);
				holder.sharePostProgressBarRight.setVisibility(View.GONE);
				holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
				holder.sharePostImgRight.setImageResource(R.drawable.share_post_msg_file_background);
				holder.sharePostImgRight.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostDocumentImgRight.setVisibility(View.GONE);
				holder.sharePostImgRight.setVisibility(View.VISIBLE);
				holder.sharePostProgressBarRight.setVisibility(View.GONE);
				holder.sharePostImgMaskRight.setVisibility(View.GONE);
				holder.sharePostImgRight.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
			}
		}
	}

    // Shows the preview image of a shared post from the local cache under post dir, then note id,
    // then object id, using the first file there. If any level is absent, or the object-id folder
    // is empty, it downloads and unzips the post from S3 instead.
    private void getPostPreviewImageOwn(ChatMessageHolder holder, MsgContentBean contact) {
        AccountManager.OnResponseListener accountCallback = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object response) {

                // A finished download rebinds every row, so this method runs again and now finds
                // the unzipped file on disk.
                notifyDataSetChanged();

            }

            @Override
            public void onRequestFail(Exception e) {

            }
        };

        File filesDir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File noteFile = new File(filesDir, String.valueOf(contact.getNoteId()));
        PostFileBean postFileBean = new PostFileBean(contact.getNoteId(), contact.getNoteImageObjectId(), contact.getNoteImageCreatorId(), contact.getNoteImageName(), contact.getNoteImageSize(), 0L);
        boolean bNoDownload = false;

        if (noteFile.exists() && noteFile.isDirectory()) {
            File objectIdFile = new File(noteFile, contact.getNoteImageObjectId());
            if (objectIdFile.exists() && objectIdFile.isDirectory()) {
                // An empty object-id folder is removed so the download can recreate it cleanly.
                if (objectIdFile.listFiles().length == 0) {
                    objectIdFile.delete();
                    bNoDownload = true;
                } else {
                    File imageFile = objectIdFile.listFiles()[0];
                    if (imageFile.exists() && imageFile.isFile()) {
                        // While a download for this post is still running, nothing is drawn and no
                        // second download is started. The next rebind after it finishes fills the
                        // image.
                        if (!FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {
                        // The "_share" suffix keeps this scaled bitmap under a different cache key
                        // from other renderings of the same file.
                        String bitCachePath = SecureKeyUtil.getInstance().encodeStringToBase64(imageFile.getAbsolutePath() +"_share");
                            Bitmap originBitmap = ImageCache.getInstance().getBitmapFromCache(bitCachePath);
                            if (originBitmap != null) {
                                holder.sharePostImgRight.setImageBitmap(originBitmap);
                                // An empty tag marks the image as already filled from cache. The
                                // loading branch below tags it with the file path instead.
                                holder.sharePostImgRight.setTag("");
                                holder.sharePostProgressBarRight.setVisibility(View.GONE);
                            } else {
                                int width = holder.sharePostImgRight.getLayoutParams().width;
                                int height = holder.sharePostImgRight.getLayoutParams().height;
                                // The progress bar's current visibility is kept in its tag before
                                // the task takes over the bar.
                                holder.sharePostProgressBarRight.setTag(holder.sharePostProgressBarRight.getVisibility());
                                holder.sharePostImgRight.setTag(imageFile.getAbsolutePath());
                                imageCache.newPostCardViewTask(holder.sharePostImgRight, holder.sharePostProgressBarRight).executeOnExecutor(Executors.getInstance(), imageFile.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(0), String.valueOf(1), "share","8");
                            }
                        }
                    } else {
                        bNoDownload = true;
                    }
                }
            } else {
                bNoDownload = true;
            }
        } else {
            bNoDownload = true;
        }
        // Failures only reach the empty onRequestFail, so the row keeps whatever it showed before.
        if (bNoDownload) {
            FileManager.getInstance().downloadAndUnZipPostFileFromS3(accountCallback, postFileBean, contact.getNoteImageZipPassword(), 0, null, account);
        }
    }

    // Picks the post creator's avatar. It uses the account's own thumbnail when the creator is
    // this account, otherwise the contact's. Either way it falls back to a generated photo from
    // the display name.
    private void setThumbViewOwn(ChatMessageHolder viewHolder, MsgContentBean bean) {
        viewHolder.sharePostThumbImgRight.setVisibility(View.VISIBLE);
        viewHolder.sharePostThumbImgRight.setClipToOutline(true);
        Bitmap bitmap;

        //my thumbview
        if (bean.getNoteCreatorName().equals(account)) {
            String thumbKey = PreferenceUtil.getInstance().getThumbKey(account);

            Bitmap bitmapContactThumb = null;
            // An empty thumb key or a missing file means no uploaded avatar, so the generated
            // photo is used. If the file exists but decoding returns null, the view is left as it
            // was.
            if (!thumbKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                // The size argument is "38", which is 48 minus 10.
                bitmapContactThumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(48 - 10));
                if (bitmapContactThumb != null) {
                    viewHolder.sharePostThumbImgRight.setImageBitmap(bitmapContactThumb);
                }
            } else {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                viewHolder.sharePostThumbImgRight.setImageBitmap(bitmap);
            }

        }

        //other thumbview
        else {
            // Creates a local contact record when the creator is not yet known, so the display
            // name is always available for the fallback photo.
            Contact contact = getOrCreateContact(bean.getNoteCreatorName(), 0L);
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                viewHolder.sharePostThumbImgRight.setImageBitmap(bitmap);
            } else {
                Bitmap bitmapContactThumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(48 - 10));
                if (bitmapContactThumb != null) {
                    viewHolder.sharePostThumbImgRight.setImageBitmap(bitmapContactThumb);
                } else {
                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    viewHolder.sharePostThumbImgRight.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void handleLikeCountOwn(ChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.getNoteLikeCount() > 0) {
            holder.sharePostLikeFrameRight.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtRight.setText(String.valueOf(msgContentBean.getNoteLikeCount()));
            // The count uses the same colour as the post text, so it follows whatever colour the
            // bubble applies.
            holder.sharePostLikeCountTxtRight.setTextColor(holder.sharePostContentTxtRight.getCurrentTextColor());
        } else {
            // INVISIBLE rather than GONE keeps the like frame's space, so the bubble layout does
            // not shift between posts with and without likes.
            holder.sharePostLikeFrameRight.setVisibility(View.INVISIBLE);
        }
    }

    // Binds the link preview for a left-side bubble. Only the first entry is shown, so the list
    // must not be empty.
    private void handleUrlPreviewLinkLayoutLeft(ChatMessageHolder holder, List<UrlPreviewLinksBean> urlPreviewLinksBeans) {

        UrlPreviewLinksBean urlPreviewLinksBean = urlPreviewLinksBeans.get(0);
        // Both a title and a description are required. Otherwise the whole preview is hidden.
        if (urlPreviewLinksBean.getUrlTitle().isEmpty() || urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.urlPreviewLayoutLeft.setVisibility(View.GONE);
        } else {
            holder.urlPreviewLayoutLeft.setOnClickListener(v -> {
                String link = urlPreviewLinksBean.getUrlLink();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }
                mediaClickListener.onUrlPreviewClick(link);
            });
            holder.urlPreviewTitleTxtLeft.setText("" + urlPreviewLinksBean.getUrlTitle());
            holder.urlPreviewDesTxtLeft.setText("" + urlPreviewLinksBean.getUrlDescription());
            String imageUrl = urlPreviewLinksBean.getImageUrl();
            // Plain http image URLs are loaded over https.
            if (imageUrl.startsWith("http://")) {
                imageUrl = imageUrl.replace("http://", "https://");
            }
            try {
                Tools.displayImageFromUrl(context, holder.urlPreviewImageLeft, imageUrl);
            } catch (Exception e) {
                holder.urlPreviewImageLeft.setVisibility(View.GONE);
            }
            // Image visibility depends on whether the stored URL is empty, not on the rewritten
            // one.
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.urlPreviewImageLeft.setVisibility(View.GONE);
            } else {
                holder.urlPreviewImageLeft.setVisibility(View.VISIBLE);
            }
        }
    }

    // Mirror of handleUrlPreviewLinkLayoutLeft for a right-side bubble. Any change to one should
    // be made to both.
    private void handleUrlPreviewLinkLayoutRight(ChatMessageHolder holder, List<UrlPreviewLinksBean> urlPreviewLinksBeans) {

        UrlPreviewLinksBean urlPreviewLinksBean = urlPreviewLinksBeans.get(0);
        if (urlPreviewLinksBean.getUrlTitle().isEmpty() || urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.urlPreviewLayoutRight.setVisibility(View.GONE);
        } else {
            holder.urlPreviewLayoutRight.setOnClickListener(v -> {
                String link = urlPreviewLinksBean.getUrlLink();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }
                mediaClickListener.onUrlPreviewClick(link);
            });
            holder.urlPreviewTitleTxtRight.setText("" + urlPreviewLinksBean.getUrlTitle());
            holder.urlPreviewDesTxtRight.setText("" + urlPreviewLinksBean.getUrlDescription());
            String imageUrl = urlPreviewLinksBean.getImageUrl();
            if (imageUrl.startsWith("http://")) {
                imageUrl = imageUrl.replace("http://", "https://");
            }
            try {
                Tools.displayImageFromUrl(context, holder.urlPreviewImageRight, imageUrl);
            } catch (Exception e) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            }
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            } else {
                holder.urlPreviewImageRight.setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkKeywordAnimation(ChatMessage chatMessage, String lottieFilePath) {

    }

    private void publishReadCountMessage(boolean bReadCountAllowed, boolean bRead) {

    }


}
