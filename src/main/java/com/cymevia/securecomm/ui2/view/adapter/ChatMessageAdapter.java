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
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.airbnb.lottie.LottieAnimationView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.maps.MapView;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import android.graphics.Bitmap;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import android.os.Build;
import android.text.Html;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import java.io.File;
import java.io.StringReader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import java.io.FileOutputStream;
import java.io.IOException;
import android.widget.Button;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import android.graphics.Point;
import android.graphics.Rect;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import java.io.FileNotFoundException;
import android.text.TextPaint;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.VideoDownloader;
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
import com.cymevia.securecomm.ui2.view.ForwardActivity;
import com.cymevia.securecomm.ui2.view.TagsCheckActivity;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.Manifest;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import com.cymevia.securecomm.message.SetReadBean;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import android.graphics.drawable.ColorDrawable;
import com.cymevia.securecomm.db.data.PostFileBean;
import android.graphics.Color;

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

    /**
     * Selection mode. Only Forward limits which rows can be checked; None and Delete leave every
     * row's checkbox enabled.
     */
    public enum SelectType {None, Forward, Delete}
    private final String TAG = ChatMessageAdapter.class.getSimpleName();
    private static final int STICKER_SIZE = 180;
    private static final int thumbSize = 38;

    private BaseActivity context;
    private LayoutInflater inflater;
    private Contact contact;
    private DefaultChatRoomActivity mChatRoomActivity;
    /**
     * Sorted in place by the delayed refresh, so ChatMessage must be Comparable.
     */
    private ArrayList<ChatMessage> chatList;
    private GPHApi gphApi;
    private ImageCache imageCache;
    private Handler mHandler;
    private MediaPlayer mediaPlayer;
    private JsonParser jsonParser;
    /**
     * Only the row whose message id equals this value can show the unsend button.
     */
    private long unsendMsgId;
    private EventListener listener;
    private OnMediaClickListener mediaClickListener;

    private ChatMessage lastChatMessage;
    private ChatMessage playingMessage;
    /**
     * Compared by id, not by reference. The row for this message gets the unread label in its
     * header.
     */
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
    /**
     * One-shot flag. It is cleared as soon as the target message has been shaken or masked.
     */
    private boolean highLight = false;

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

    /**
     * A value of -1 means there is no saved pause position to resume from.
     */
    private int currentMediaPosition = -1;
    private boolean isMediaPasuing = false;

    /**
     * True while a delayed re-sort and redraw is pending. It keeps status-0 rows from queuing more
     * than one.
     */
    private boolean fNeedRefresh = false;
    /**
     * A value of -1 means no upload redraw has happened yet, so the first progress update always
     * redraws.
     */
    private long lastNotifyTime = -1;

    /**
     * Static, so all adapter instances share it. -1 means not yet captured; it is set once from
     * the first row ever inflated.
     */
    private static float defaultSize = -1;

    /**
     * Keys of downloads already requested, so rebinding the same row does not start a second
     * request. The list is wrapped so that adds during binding and removes from download callbacks
     * go through one lock.
     */
    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<>());
    private boolean audioMode = false;
    /**
     * Maps a message id to the holder last bound to it. Only the current message's key is
     * replaced, so a recycled holder also stays under the ids of messages it showed earlier.
     */
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();
    /**
     * Quoted global id to quoted message. Values may be null when the message could not be found.
     */
    private HashMap<Long, ChatMessage> quoteMessageMap = new HashMap<>();
    /**
     * Giphy gif_key mapped to {url, width, height}; it is filled both from the message JSON and
     * from Giphy lookups.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    /**
     * Measured pixel width for each text string, filled by getTextWidth.
     */
    private HashMap<String, Integer> textSizeMap = new HashMap<>();
    private boolean waitDouble = true;
    private HashMap<String, String> htmlMap = new HashMap<>();
    private ArrayList<Long> checkedKeywordList = new ArrayList<>();
    /**
     * Maps a message id to the message text at the time parseMsg returned true for it.
     */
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
            boolean firstTap;
            synchronized (ChatMessageAdapter.this) {
                firstTap = waitDouble;
                waitDouble = !waitDouble;
            }
            if (firstTap) {
                // A second tap inside the window sets waitDouble back to true, so this thread
                // wakes, sees that, and does nothing. Whatever it does call runs on this worker
                // thread, not on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            boolean single;
                            synchronized (ChatMessageAdapter.this) {
                                single = !waitDouble;
                                waitDouble = true;
                            }
                            if (single) {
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

    /**
     * When true, rows show the checkbox frame, and a tap on the bubble toggles selection instead
     * of opening the context menu.
     */
    private boolean showCheckBox = false;
    private SelectType selectType = SelectType.None;
    /**
     * Checked messages. contains and remove go through ChatMessage.equals, and the size is
     * reported to mediaClickListener after every change.
     */
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();

    public void setSelectType(SelectType selectType) {
        this.selectType = selectType;
    }

    /**
     * Holds one flag per chatList position and is read with the same index as chatList, so it must
     * be at least as long as chatList.
     */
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binds chatList[position] into a recycled or newly inflated row. Views a message type
        // does not use must be reset here, because a recycled row keeps everything its previous
        // message set.
        ChatMessageHolder holder = null;
        if (null == convertView) {
            holder = new ChatMessageHolder();
            // attachToRoot is false because an AdapterView rejects addView. The parent is still
            // passed so the row's layout params resolve against it.
            convertView = inflater.inflate(R.layout.item_message, parent, false);

            holder.rightContent = convertView.findViewById(R.id.rightContent);
            holder.leftContent = convertView.findViewById(R.id.leftContent);
            holder.textAnnounce = convertView.findViewById(R.id.textAnnounce);
            holder.dateFrame = convertView.findViewById(R.id.dateFrame);
            holder.imageFrameLeft = convertView.findViewById(R.id.imageFrameLeft);
            holder.imageFrameRight = convertView.findViewById(R.id.imageFrameRight);
            holder.gifFrameLeft = convertView.findViewById(R.id.gifFrameLeft);
            holder.gifFrameRight = convertView.findViewById(R.id.gifFrameRight);
            holder.stickerFrameRight =convertView.findViewById(R.id.stickerFrameRight);
            holder.stickerFrameLeft = convertView.findViewById(R.id.stickerFrameLeft);
            holder.imgLeftMask = convertView.findViewById(R.id.imageLeftMask);
            holder.imgRightMask = convertView.findViewById(R.id.imageRightMask);

            holder.textDate = convertView.findViewById(R.id.textDate);
            holder.leftMessage = convertView.findViewById(R.id.leftMessage);
            holder.rightMessage = convertView.findViewById(R.id.rightMessage);
            holder.centerMessage = convertView.findViewById(R.id.centerMessage);
            holder.textUserName = convertView.findViewById(R.id.textUserName);
            // Hidden at inflation only. Any later visibility change is left to the per-bind code.
            holder.textUserName.setVisibility(View.GONE);

            holder.textMessageFrameLeft = convertView.findViewById(R.id.textMessageFrameLeft);
            holder.frameQuoteLeft = convertView.findViewById(R.id.frameQuoteLeft);
            // Tags this frame as a quote frame for code that reads tag_is_quote_msg_frame. The
            // same marker goes on the right and sticker quote frames.
            holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleLeft = convertView.findViewById(R.id.textQuoteTitleLeft);
            holder.textQuoteContentLeft = convertView.findViewById(R.id.textQuoteContentLeft);
            holder.textQuoteUnavailableLeft = convertView.findViewById(R.id.textQuoteUnavailableLeft);
            holder.imageQuoteLeft = convertView.findViewById(R.id.imageQuoteLeft);
            holder.layoutQuoteLeft = convertView.findViewById(R.id.layoutQuoteLeft);
            holder.imageHighlightLeftMask = convertView.findViewById(R.id.imageHighlightLeftMask);
            holder.textMessageLeft = convertView.findViewById(R.id.textMessageLeft);
            holder.textHtmlMessageLeft = convertView.findViewById(R.id.textHtmlMessageLeft);
            holder.textDelMessageLeft = convertView.findViewById(R.id.textDelMessageLeft);
            holder.textTimeLeft = convertView.findViewById(R.id.textTimeLeft);

            holder.textMessageFrameRight = convertView.findViewById(R.id.textMessageFrameRight);
            holder.frameQuoteRight = convertView.findViewById(R.id.frameQuoteRight);
            holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleRight = convertView.findViewById(R.id.textQuoteTitleRight);
            holder.textQuoteContentRight = convertView.findViewById(R.id.textQuoteContentRight);
            holder.textQuoteUnavailableRight = convertView.findViewById(R.id.textQuoteUnavailableRight);
            holder.imageQuoteRight = convertView.findViewById(R.id.imageQuoteRight);
            holder.layoutQuoteRight = convertView.findViewById(R.id.layoutQuoteRight);
            holder.imageHighlightRightMask = convertView.findViewById(R.id.imageHighlightRightMask);
            holder.textMessageRight = convertView.findViewById(R.id.textMessageRight);
            holder.textHtmlMessageRight = convertView.findViewById(R.id.textHtmlMessageRight);
            holder.textTimeRight = convertView.findViewById(R.id.textTimeRight);
            holder.textRead = convertView.findViewById(R.id.textReaded);

            holder.textCountDownTimeLeft = convertView.findViewById(R.id.textCountDownTimeLeft);

            holder.audioMessageLeft = convertView.findViewById(R.id.audioMessageLeft);
            holder.textDurationLeft = convertView.findViewById(R.id.textDurationLeft);
            holder.audioProgressLeft = convertView.findViewById(R.id.audioProgressLeft);
            holder.audioMessageRight = convertView.findViewById(R.id.audioMessageRight);
            holder.textDurationRight = convertView.findViewById(R.id.textDurationRight);
            holder.audioProgressRight = convertView.findViewById(R.id.audioProgressRight);
            holder.imgLeftAudioStatus = convertView.findViewById(R.id.leftAudioStatus);
            holder.imgRightAudioStatus = convertView.findViewById(R.id.rightAudioStatus);
            holder.imgProgress = convertView.findViewById(R.id.imgProgress);
            holder.imgLeft = convertView.findViewById(R.id.imageLeft);
            holder.imgRight = convertView.findViewById(R.id.imageRight);
            holder.imageDetailFrameRightLayout = convertView.findViewById(R.id.imageDetailFrameRightLayout);
            holder.imageDetailFrameLeftLayout = convertView.findViewById(R.id.imageDetailFrameLeftLayout);
            holder.imageMsgLeft = convertView.findViewById(R.id.imageMsgLeft);
            holder.imageMsgRight = convertView.findViewById(R.id.imageMsgRight);

            holder.gifLeft = convertView.findViewById(R.id.gifLeft);
            holder.gifRight = convertView.findViewById(R.id.gifRight);
            holder.stickerRight = convertView.findViewById(R.id.stickerRight);
            holder.stickerLeft = convertView.findViewById(R.id.stickerLeft);

            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            holder.expiredLeftContainer = convertView.findViewById(R.id.expired_left_container);
            holder.imageExpiredLeft = convertView.findViewById(R.id.image_expired_left);
            holder.textExpiredLeft = convertView.findViewById(R.id.text_expired_left);
            holder.expiredRightContainer = convertView.findViewById(R.id.expired_right_container);
            holder.imageExpiredRight = convertView.findViewById(R.id.image_expired_right);
            holder.textExpiredRight = convertView.findViewById(R.id.text_expired_right);

            holder.unPlayedLeft = convertView.findViewById(R.id.unPlayedLeft);
            holder.videoFrameLeft = convertView.findViewById(R.id.videoFrameLeft);
            holder.videoFrameRight = convertView.findViewById(R.id.videoFrameRight);

            holder.videoExpiredLeft = convertView.findViewById(R.id.image_video_expired_left);
            holder.videoExpiredRight = convertView.findViewById(R.id.image_video_expired_right);
            holder.videoLeft = convertView.findViewById(R.id.videoLeft);
            holder.videoRight = convertView.findViewById(R.id.videoRight);
            holder.videoLeftMask = convertView.findViewById(R.id.videoLeftMask);
            holder.videoRightMask = convertView.findViewById(R.id.videoRightMask);
            holder.videoStatusLeft = convertView.findViewById(R.id.image_video_status_left);
            holder.videoStatusRight = convertView.findViewById(R.id.image_video_status_right);
            holder.textVideoDurationLeft = convertView.findViewById(R.id.text_video_duration_left);
            holder.textVideoDurationRight = convertView.findViewById(R.id.text_video_duration_right);
            holder.textVideoSizeLeft = convertView.findViewById(R.id.text_video_size_left);
            holder.textVideoSizeRight = convertView.findViewById(R.id.text_video_size_right);
            holder.expiredVideoLeftContainer = convertView.findViewById(R.id.video_expired_left_container);
            holder.expiredVideoRightContainer = convertView.findViewById(R.id.video_expired_right_container);
            holder.videoProgressLeft = convertView.findViewById(R.id.video_progress_left);
            holder.videoProgressRight = convertView.findViewById(R.id.video_progress_right);

            holder.fileFrameRight = convertView.findViewById(R.id.fileFrameRight);
            holder.fileFrameLeft = convertView.findViewById(R.id.fileFrameLeft);
            holder.fileDownloadingFrameRight = convertView.findViewById(R.id.fileDownloadingFrameRight);
            holder.fileDownloadingFrameLeft = convertView.findViewById(R.id.fileDownloadingFrameLeft);
            holder.fileMaskRight = convertView.findViewById(R.id.fileMaskRight);
            holder.fileMaskLeft = convertView.findViewById(R.id.fileMaskLeft);
            holder.textFileNameLeft = convertView.findViewById(R.id.fileNameLeft);
            holder.textFileSizeLeft = convertView.findViewById(R.id.fileSizeLeft);
            holder.textFileProgressLeft = convertView.findViewById(R.id.textFileProgressLeft);
            holder.textFileNameRight = convertView.findViewById(R.id.fileNameRight);
            holder.textFileSizeRight = convertView.findViewById(R.id.fileSizeRight);
            holder.textFileProgressRight = convertView.findViewById(R.id.textFileProgressRight);

            holder.fileProgressRight = convertView.findViewById(R.id.file_progress_right);
            holder.fileProgressLeft = convertView.findViewById(R.id.file_progress_left);

            holder.checkSelect = convertView.findViewById(R.id.checkSelect);
            holder.checkFrame = convertView.findViewById(R.id.checkboxFrame);

            holder.audioForwardFrameLeft = convertView.findViewById(R.id.audioForwardFrameLeft);
            holder.audioForwardLeft = convertView.findViewById(R.id.audioForwardLeft);
            holder.audioForwardFromLeft = convertView.findViewById(R.id.audioForwardFromLeft);
            holder.audioForwardFrameRight = convertView.findViewById(R.id.audioForwardFrameRight);
            holder.audioForwardRight = convertView.findViewById(R.id.audioForwardRight);
            holder.audioForwardFromRight = convertView.findViewById(R.id.audioForwardFromRight);
            holder.textForwardFrameLeft = convertView.findViewById(R.id.textForwardFrameLeft);
            holder.textForwardLeft = convertView.findViewById(R.id.textForwardLeft);
            holder.textForwardFromLeft = convertView.findViewById(R.id.textForwardFromLeft);
            holder.textForwardFrameRight = convertView.findViewById(R.id.textForwardFrameRight);
            holder.textForwardRight = convertView.findViewById(R.id.textForwardRight);
            holder.textForwardFromRight = convertView.findViewById(R.id.textForwardFromRight);
            holder.imageForwardFrameLeft = convertView.findViewById(R.id.imageForwardFrameLeft);
            holder.imageForwardLeft = convertView.findViewById(R.id.imageForwardLeft);
            holder.imageForwardFromLeft = convertView.findViewById(R.id.imageForwardFromLeft);
            holder.imageForwardFrameRight = convertView.findViewById(R.id.imageForwardFrameRight);
            holder.imageForwardRight = convertView.findViewById(R.id.imageForwardRight);
            holder.imageForwardFromRight = convertView.findViewById(R.id.imageForwardFromRight);
            holder.videoForwardFrameLeft = convertView.findViewById(R.id.videoForwardFrameLeft);
            holder.videoForwardLeft = convertView.findViewById(R.id.videoForwardLeft);
            holder.videoForwardFromLeft = convertView.findViewById(R.id.videoForwardFromLeft);
            holder.videoForwardFrameRight = convertView.findViewById(R.id.videoForwardFrameRight);
            holder.videoForwardRight = convertView.findViewById(R.id.videoForwardRight);
            holder.videoForwardFromRight = convertView.findViewById(R.id.videoForwardFromRight);
            holder.fileForwardFrameLeft = convertView.findViewById(R.id.fileForwardFrameLeft);
            holder.fileForwardLeft = convertView.findViewById(R.id.fileForwardLeft);
            holder.fileForwardFromLeft = convertView.findViewById(R.id.fileForwardFromLeft);
            holder.fileForwardFrameRight = convertView.findViewById(R.id.fileForwardFrameRight);
            holder.fileForwardRight = convertView.findViewById(R.id.fileForwardRight);
            holder.fileForwardFromRight = convertView.findViewById(R.id.fileForwardFromRight);

            holder.leftRecordFrame = convertView.findViewById(R.id.leftRecordFrame);
            holder.leftDisagreeCountText = convertView.findViewById(R.id.leftDisagreeCountText);
            holder.leftAgreeCountText = convertView.findViewById(R.id.leftAgreeCountText);
            holder.leftHeartCountText = convertView.findViewById(R.id.leftHeartCountText);
            holder.leftAgreeImg = convertView.findViewById(R.id.leftAgreeImg);
            holder.leftDisagreeImg = convertView.findViewById(R.id.leftDisagreeImg);
            holder.leftHeartImg = convertView.findViewById(R.id.leftHeartImg);
            holder.rightRecordFrame = convertView.findViewById(R.id.rightRecordFrame);
            holder.rightAgreeCountText = convertView.findViewById(R.id.rightAgreeCountText);
            holder.rightDisagreeCountText = convertView.findViewById(R.id.rightDisagreeCountText);
            holder.rightHeartCountText = convertView.findViewById(R.id.rightHeartCountText);
            holder.rightAgreeImg = convertView.findViewById(R.id.rightAgreeImg);
            holder.rightDisagreeImg = convertView.findViewById(R.id.rightDisagreeImg);
            holder.rightHeartImg = convertView.findViewById(R.id.rightHeartImg);

            holder.leftRemindImg = convertView.findViewById(R.id.leftRemindImg);
            holder.rightRemindImg = convertView.findViewById(R.id.rightRemindImg);

            holder.centerContent = convertView.findViewById(R.id.centerContent);
            holder.textNoteMessage = convertView.findViewById(R.id.textNoteMessage);
            holder.imageNoteFileIcon = convertView.findViewById(R.id.imageNoteFileIcon);
            holder.textNoteFileName = convertView.findViewById(R.id.textNoteFileName);
            holder.frameFileCount = convertView.findViewById(R.id.frameFileCount);
            holder.textNoteFileCount = convertView.findViewById(R.id.textNoteFileCount);

            holder.imgPostMemberThumb = convertView.findViewById(R.id.imgPostMemberThumb);
            holder.textPostUserName = convertView.findViewById(R.id.textPostUserName);
            holder.framePostCommentLeft = convertView.findViewById(R.id.framePostCommentLeft);
            holder.framePostCommentRight = convertView.findViewById(R.id.framePostCommentRight);
            holder.textPostCommentTitleLeft = convertView.findViewById(R.id.textPostCommentTitleLeft);
            holder.textPostCommentLeft = convertView.findViewById(R.id.textPostCommentLeft);
            holder.textPostCommentTitleRight = convertView.findViewById(R.id.textPostCommentTitleRight);
            holder.textPostCommentRight = convertView.findViewById(R.id.textPostCommentRight);

            holder.urlPreviewFrameLayoutRight = convertView.findViewById(R.id.urlPreviewFrameLayoutRight);
            // URL preview frames start hidden. This runs only when the row is first inflated.
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
            holder.urlPreviewFrameLayoutLeft = convertView.findViewById(R.id.urlPreviewFrameLayoutLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

            holder.replyFrame = convertView.findViewById(R.id.botReplyFrame);

            holder.differentAccountInterval = convertView.findViewById(R.id.differentAccountInterval);

            holder.fileImageRight = convertView.findViewById(R.id.fileImageRight);
            holder.fileImageLeft = convertView.findViewById(R.id.fileImageLeft);
            holder.shareMediaImgRight = convertView.findViewById(R.id.shareMediaImgRight);
            holder.shareMediaImgLeft = convertView.findViewById(R.id.shareMediaImgLeft);

            holder.sharePostFrameRight = convertView.findViewById(R.id.sharePostFrameRight);
            holder.sharePostForwardFrameRight = convertView.findViewById(R.id.sharePostForwardFrameRight);
            holder.sharePostForwardFromRight = convertView.findViewById(R.id.sharePostForwardFromRight);
            holder.sharePostDetailFrameRightLayout = convertView.findViewById(R.id.sharePostDetailFrameRightLayout);
            holder.sharePostImgRight = convertView.findViewById(R.id.sharePostImgRight);
            holder.sharePostThumbImgRight = convertView.findViewById(R.id.sharePostThumbImgRight);
            holder.sharePostLikeFrameRight = convertView.findViewById(R.id.sharePostLikeFrameRight);
            holder.sharePostLikeImgRight = convertView.findViewById(R.id.sharePostLikeImgRight);
            holder.sharePostLikeCountTxtRight = convertView.findViewById(R.id.sharePostLikeCountTxtRight);
            holder.sharePostContentTxtRight = convertView.findViewById(R.id.sharePostContentTxtRight);
            holder.sharePostProgressBarRight = convertView.findViewById(R.id.sharePostProgressBarRight);
            holder.sharePostDocumentImgRight = convertView.findViewById(R.id.sharePostDocumentImgRight);
            holder.sharePostImgMaskRight = convertView.findViewById(R.id.sharePostImgMaskRight);

            holder.sharePostFrameLeft = convertView.findViewById(R.id.sharePostFrameLeft);
            holder.sharePostForwardFrameLeft = convertView.findViewById(R.id.sharePostForwardFrameLeft);
            holder.sharePostForwardFromLeft = convertView.findViewById(R.id.sharePostForwardFromLeft);
            holder.sharePostDetailFrameLeftLayout = convertView.findViewById(R.id.sharePostDetailFrameLeftLayout);
            holder.sharePostImgLeft = convertView.findViewById(R.id.sharePostImgLeft);
            holder.sharePostThumbImgLeft = convertView.findViewById(R.id.sharePostThumbImgLeft);
            holder.sharePostLikeFrameLeft = convertView.findViewById(R.id.sharePostLikeFrameLeft);
            holder.sharePostLikeImgLeft = convertView.findViewById(R.id.sharePostLikeImgLeft);
            holder.sharePostLikeCountTxtLeft = convertView.findViewById(R.id.sharePostLikeCountTxtLeft);
            holder.sharePostContentTxtLeft = convertView.findViewById(R.id.sharePostContentTxtLeft);
            holder.sharePostProgressBarLeft = convertView.findViewById(R.id.sharePostProgressBarLeft);
            holder.sharePostDocumentImgLeft = convertView.findViewById(R.id.sharePostDocumentImgLeft);
            holder.sharePostImgMaskLeft = convertView.findViewById(R.id.sharePostImgMaskLeft);

            holder.shareKanbanCardFrameRight = convertView.findViewById(R.id.shareKanbanCardFrameRight);
            holder.shareKanbanCardFrameLeft = convertView.findViewById(R.id.shareKanbanCardFrameLeft);
            holder.shareKanbanCardForwardFromRight = convertView.findViewById(R.id.shareKanbanCardForwardFromRight);
            holder.shareKanbanCardForwardFromLeft = convertView.findViewById(R.id.shareKanbanCardForwardFromLeft);
            holder.shareKanbanCardTitleTxtRight = convertView.findViewById(R.id.shareKanbanCardTitleTxtRight);
            holder.shareKanbanCardTitleTxtLeft = convertView.findViewById(R.id.shareKanbanCardTitleTxtLeft);
            holder.shareKanbanCardTimeTxtRight = convertView.findViewById(R.id.shareKanbanCardTimeTxtRight);
            holder.shareKanbanCardTimeTxtLeft = convertView.findViewById(R.id.shareKanbanCardTimeTxtLeft);
            holder.shareKanbanCardExecutorRight = convertView.findViewById(R.id.shareKanbanCardExecutorRight);
            holder.shareKanbanCardExecutorLeft = convertView.findViewById(R.id.shareKanbanCardExecutorLeft);

            holder.btnUnsend = convertView.findViewById(R.id.btnUnsend);
            holder.lastMessageSpace = convertView.findViewById(R.id.lastMessageSpace);

            holder.urlPreviewLayoutRight = convertView.findViewById(R.id.urlPreviewLayoutRight);
            holder.urlPreviewTitleTxtRight = convertView.findViewById(R.id.urlPreviewTitleTxtRight);
            holder.urlPreviewDesTxtRight = convertView.findViewById(R.id.urlPreviewDesTxtRight);
            holder.urlPreviewImageRight = convertView.findViewById(R.id.urlPreviewImageRight);
            holder.urlPreviewLayoutLeft = convertView.findViewById(R.id.urlPreviewLayoutLeft);
            holder.urlPreviewTitleTxtLeft = convertView.findViewById(R.id.urlPreviewTitleTxtLeft);
            holder.urlPreviewDesTxtLeft = convertView.findViewById(R.id.urlPreviewDesTxtLeft);
            holder.urlPreviewImageLeft = convertView.findViewById(R.id.urlPreviewImageLeft);

            holder.transferPointMsgRight = convertView.findViewById(R.id.transferPointMsgRight);
            holder.transferPointMsgLeft = convertView.findViewById(R.id.transferPointMsgLeft);
            holder.transferPointTxtRight = convertView.findViewById(R.id.transferPointTxtRight);
            holder.transferPointTxtLeft= convertView.findViewById(R.id.transferPointTxtLeft);
            holder.frameGoToCheckRight = convertView.findViewById(R.id.frameGoToCheckRight);
            holder.frameGoToCheckLeft = convertView.findViewById(R.id.frameGoToCheckLeft);

            holder.fullScreenImageMessage = convertView.findViewById(R.id.fullScreenImageMessage);
            holder.fullScreenImage = convertView.findViewById(R.id.fullScreenImage);
            holder.fullScreenReadTimeText = convertView.findViewById(R.id.fullScreenReadTimeText);

            holder.mapViewRight = convertView.findViewById(R.id.mapViewRight);
            holder.mapViewLeft = convertView.findViewById(R.id.mapViewLeft);
            holder.mapImageViewRight = convertView.findViewById(R.id.mapImageViewRight);
            holder.mapImageViewLeft = convertView.findViewById(R.id.mapImageViewLeft);
            holder.mapViewLayoutRight = convertView.findViewById(R.id.mapViewLayoutRight);
            holder.mapViewLayoutLeft = convertView.findViewById(R.id.mapViewLayoutLeft);

            holder.frameStickerQuoteRight = convertView.findViewById(R.id.frameStickerQuoteRight);
            holder.frameStickerQuoteRight.setTag(R.id.tag_is_quote_msg_frame,1);
            holder.textStickerQuoteTitleRight = convertView.findViewById(R.id.textStickerQuoteTitleRight);
            holder.textStickerQuoteContentRight = convertView.findViewById(R.id.textStickerQuoteContentRight);
            holder.textStickerQuoteUnavailableRight = convertView.findViewById(R.id.textStickerQuoteUnavailableRight);
            holder.imageStickerQuoteRight = convertView.findViewById(R.id.imageStickerQuoteRight);
            holder.layoutStickerQuoteRight = convertView.findViewById(R.id.layoutStickerQuoteRight);
            holder.frameStickerQuoteLeft = convertView.findViewById(R.id.frameStickerQuoteLeft);
            holder.frameStickerQuoteLeft.setTag(R.id.tag_is_quote_msg_frame,1);
            holder.textStickerQuoteTitleLeft = convertView.findViewById(R.id.textStickerQuoteTitleLeft);
            holder.textStickerQuoteContentLeft = convertView.findViewById(R.id.textStickerQuoteContentLeft);
            holder.textStickerQuoteUnavailableLeft = convertView.findViewById(R.id.textStickerQuoteUnavailableLeft);
            holder.imageStickerQuoteLeft = convertView.findViewById(R.id.imageStickerQuoteLeft);
            holder.layoutStickerQuoteLeft = convertView.findViewById(R.id.layoutStickerQuoteLeft);

            holder.promptDescMsgTxt = convertView.findViewById(R.id.promptDescMsgTxt);
            // Initial state for a new row. Lines after the type switch set these two again on
            // every bind, because type 999 flips both.
            holder.promptDescMsgTxt.setVisibility(View.GONE);
            holder.contentFrame = convertView.findViewById(R.id.contentFrame);
            holder.contentFrame.setVisibility(View.VISIBLE);

            // Font size is applied only when the row is inflated. A recycled row keeps the size it
            // got when it was created.
            FontSizeUtil.setTextSize(context, convertView, PreferenceUtil.getInstance().getFontSize());
            // Read after setTextSize ran on this view, so it holds whatever size that call left on
            // textMessageLeft.
            if(defaultSize < 0) {
                defaultSize = holder.textMessageLeft.getTextSize();
            }
            // Click listeners that don't depend on the message are attached once per inflated row.
            setClickListner(holder);
        } else {
            // The cast relies on every binding path ending with convertView.setTag(holder). A new
            // early return must do the same.
            holder = (ChatMessageHolder) convertView.getTag();
        }
        // Keeps chatList.get and firstDay.get below from throwing IndexOutOfBoundsException. The
        // row is returned without binding and keeps whatever it showed before.
        if (position >= chatList.size()) {
            return convertView;
        }
        // A recycled row may still show this icon from its previous message, so it is hidden
        // before binding.
        holder.unPlayedLeft.setVisibility(View.GONE);

        final ChatMessage message = chatList.get(position);
        setMessageToTag(holder, message);
        setFeedbackRecord(holder, message);

        // put alone would replace the value. After both calls the map holds exactly this holder
        // under this id.
        holderMap.remove(message.getId());
        holderMap.put(message.getId(), holder);

        // True unless the holder already shows this same message with the same content.
        boolean isRebind = true;
        // holder.message is still the message this row showed last time. The check must run before
        // holder.message is reassigned below.
        if (holder.message == null || holder.message.toString().isEmpty()
                || holder.message.getId() != message.getId()
                || holder.message.getMsg() == null
                || !holder.message.getMsg().equals(message.getMsg()))
            isRebind = true;
        else
            isRebind = false;

        // Reassigned only after isRebind has been computed from the previous message.
        holder.message = message;
        holder.checkFrame.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // The CheckBox keeps its checked state across recycling, so it is restored from
        // selectMessage on every bind.
        boolean isChecked = selectMessage.contains(message);
        holder.checkSelect.setChecked(isChecked);
        // Rebound on every bind so the lambda captures this row's current message, not the one the
        // recycled row showed before.
        holder.shareMediaImgRight.setOnClickListener(view-> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgLeft.setOnClickListener(view-> listener.onShowShareFunctionBottomSheet(message));
        // Hidden by default on every bind. A type handler has to show these buttons again if it
        // wants them.
        holder.shareMediaImgRight.setVisibility(View.GONE);
        holder.shareMediaImgLeft.setVisibility(View.GONE);

        adjustItemInterval(position, message, holder);
        setDialogType(position, message, holder);
        // The cutoff is 60*60*24*30 = 2,592,000 s, times 1000 = 2,592,000,000 ms. That exceeds
        // int's 2,147,483,647, so the 1000L operand makes the product long. The int part before it
        // still fits. The check is strict, so a message exactly at the cutoff is excluded. Type 0
        // (handled as plain text below) has no age limit. Types 2, 3, 6, 8 and 34 go to the image,
        // voice, video, file and contact-info handlers.
        if (selectType == SelectType.Forward) {
            // Only text messages, or the other forwardable types sent within the last 30 days, can be selected.
            long twoDay = SyncTimeUtil.getTime() - (60 * 60 * 24 * 30 * 1000L);
            boolean checkEnable = false;
            if (message.getMsgType() == 0 ||
                    (message.getMsgType() == 2 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 3 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 6 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 8 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 34 && message.getTrTime() > twoDay)) {
                checkEnable = true;
            }
            holder.checkSelect.setEnabled(checkEnable);
            // INVISIBLE, not GONE, so the checkbox keeps its space and disabled rows stay aligned
            // with selectable ones.
            holder.checkSelect.setVisibility(checkEnable ? View.VISIBLE : View.INVISIBLE);

        } else {
            // Re-enabled on every bind, because a row recycled from Forward mode may still be
            // disabled or invisible. Whether the frame shows at all is decided by showCheckBox
            // above.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }

        // In selection mode a tap on the bubble does the same as a tap on the checkbox. Disabled
        // rows ignore the tap. The checkbox state and selectMessage are toggled together so they
        // stay in step.
        if (showCheckBox) {
            unregisterContextMenu(holder);
            final ChatMessageHolder checkHolder = holder;
            convertView.findViewById(R.id.contentFrame).setOnClickListener(v -> {
                if (checkHolder.checkSelect.isEnabled()) {
                    checkHolder.checkSelect.toggle();
                    if (selectMessage.contains(message)) {
                        selectMessage.remove(message);
                    } else {
                        selectMessage.add(message);
                    }
                    mediaClickListener.onCheckChange(selectMessage.size());
                }
            });
            // The unsend button never shows while selecting.
            holder.btnUnsend.setVisibility(View.GONE);
        } else {
            registerContextMenu(holder);
            // Clears the selection click handler, so a row recycled from selection mode stops
            // toggling a checkbox.
            convertView.findViewById(R.id.contentFrame).setOnClickListener(null);
            // The button shows only while enableDeleteForEveryone accepts this message. Otherwise
            // it is hidden and setUnsendMsgId() runs during this bind.
            if (message.getId() == unsendMsgId) {
                if (enableDeleteForEveryone(message))
                    holder.btnUnsend.setVisibility(View.VISIBLE);
                else {
                    holder.btnUnsend.setVisibility(View.GONE);
                    setUnsendMsgId();
                }
            } else {
                holder.btnUnsend.setVisibility(View.GONE);
            }
        }

        // Set on every bind. The CheckBox has already flipped its own state by the time this runs,
        // so only selectMessage is updated here.
        holder.checkSelect.setOnClickListener(v -> {
            if (selectMessage.contains(message)) {
                selectMessage.remove(message);
            } else {
                selectMessage.add(message);
            }
            mediaClickListener.onCheckChange(selectMessage.size());
        });

        holder.btnUnsend.setOnClickListener(view -> {
            mediaClickListener.onUnsendClick(message);
        });

        // Server time feeds the time labels and the full-screen image below. The date header uses
        // the same server time.
        Date date = new Date(message.getServerTime());
        // Reset on every bind in case a recycled row was left hidden.
        convertView.setVisibility(View.VISIBLE);
        // The first message of a day gets a date header. If it is also the first unread message,
        // the unread label goes on a second line. Other rows show the header only when they carry
        // the unread label; otherwise it is hidden.
        if (firstDay.get(position)) {
            String dateStr = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());
            if (this.firstUnreadChatMessage != null && this.firstUnreadChatMessage.getId() == message.getId()) {
                dateStr += "\n" + context.getString(R.string.msg_unread);
            }
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(dateStr);
        } else {
            if (this.firstUnreadChatMessage != null && this.firstUnreadChatMessage.getId() == message.getId()) {
                String dateStr = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                holder.textDate.setText(dateStr);
            } else {
                holder.dateFrame.setVisibility(View.GONE);
            }
        }

        handleLastMessageSpace(holder, message);
        // Types 900, 901, 903, 904, 999 and 700 return from inside this switch. Each sets the tag
        // itself and skips the side-specific binding below. Types 100 and 300 run their handler
        // and continue, and they skip the default reset.
        switch (message.getMsgType()) {
            case 100:
                handleMsgTypeIntroduce(holder, message);
                break;
            case 300:
                handleMsgTypeHello(holder);
                break;
            case 900:
                handleMsgTypeKanbanNewCard(holder, message);
                convertView.setTag(holder);
                return convertView;
            case 901:
                handleMsgTypeKanbanMoveBoard(holder, message);
                convertView.setTag(holder);
                return convertView;
            case 903:
                handleMsgTypeKanbanExpireSoon(holder, message);
                convertView.setTag(holder);
                return convertView;
            case 904:
                handleMsgTypeKanbanExpired(holder, message);
                convertView.setTag(holder);
                return convertView;
            // Shown as a prompt line only. The date header and checkbox set above are overridden,
            // so this row is never selectable and never shows a date, even in selection mode.
            case 999:
                String updateText = message.getMsg();
                holder.promptDescMsgTxt.setText(updateText);
                holder.promptDescMsgTxt.setVisibility(View.VISIBLE);
                holder.contentFrame.setVisibility(View.GONE);
                holder.checkSelect.setVisibility(View.GONE);
                holder.dateFrame.setVisibility(View.GONE);
                convertView.setTag(holder);
                return convertView;

            case 700:
                handleMsgTypeNewPost(holder, message);
                convertView.setTag(holder);
                return convertView;
            default:
                holder.textAnnounce.setVisibility(View.GONE);
                holder.fullScreenImageMessage.setVisibility(View.GONE);
                break;
        }

        // Undoes what type 999 sets, for rows recycled from such a message.
        holder.promptDescMsgTxt.setVisibility(View.GONE);
        holder.contentFrame.setVisibility(View.VISIBLE);

        // getOwner() must not be null here, because equals is called on it. For own messages, type
        // 100 and 300 rows also take this right-hand path.
        if (message.getOwner().equals(account)) {
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);

            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.VISIBLE);
            holder.centerMessage.setVisibility(View.GONE);

            holder.textTimeRight.setText(timeFormat.format(date));
            // Set on every bind, because a recycled row keeps the color of its previous message. A
            // read-to-delete message uses textEditColor only when its burn time is positive.
            if (message.isReadToDeleteMsg() && message.getBurn_time() > 0) {
                holder.textRead.setTextColor(textEditColor);
            } else
                holder.textRead.setTextColor(textReadColor);
            // No default branch: own messages of a type not listed here get no type handler.
            switch (message.getMsgType()) {
                case 1:
                    handleMsgTypeCallOwn(holder, message);
                    break;

                case 7:
                    handleMsgTypeGifOwn(holder, message);
                    break;

                case 33:
                    handleMsgTypeStickerOwn(holder, message, bean, isRebind);
                    break;

                case 3:
                    handleMsgTypeVoiceOwn(holder, message);
                    break;

                case 34:
                    handleMsgTypeContactInfoOwn(holder, message);
                    break;
                case 0:
                    handleMsgTypeMsgOwn(holder, message, bean);
                    break;
                case 2:
                    handleMsgTypeImageOwn(holder, message, bean, isRebind);
                    break;
                case 8:
                    handleMsgTypeFileOwn(holder, message, bean);
                    break;
                case 6:
                    handleMsgTypeVideoOwn(holder, message, isRebind);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, true);
                    break;
                case 902:
                    handleMsgTypeKanbanNewComment(holder, message, bean, true);
                    break;
                case 701:
                    handleMsgTypeSharePostOwn(holder, message, bean);
                    break;
                case 906:
                    handleMsgTypeShareKanbanCard(holder, message, bean, true);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean, true);
                    break;
            }
            // Runs after the type handler, so it works on views that handler has already set.
            handleNoteTypeOwn(holder, message);
        } else if (message.getMsgType() != 300 && message.getMsgType() != 100) {
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);

            holder.leftMessage.setVisibility(View.VISIBLE);
            holder.rightMessage.setVisibility(View.GONE);
            holder.centerMessage.setVisibility(View.GONE);
            holder.fullScreenImageMessage.setVisibility(View.GONE);

            switch (message.getMsgType()) {
                case 1:
                    handleMsgTypeCall(holder, message);
                    break;

                case 7:
                    handleMsgTypeGif(holder, message);
                    break;

                case 33:
                    handleMsgTypeSticker(holder, bean, isRebind);
                    break;

                case 3:
                    handleMsgTypeVoice(holder, message);
                    break;
                case 34:
                    handleMsgTypeContactInfo(holder, message);
                    break;
                case 0:
                    handleMsgTypeMsg(holder, message, bean, convertView);
                    break;
                case 2:
                    // Whether an image is shown full screen depends on the message content. The
                    // full-screen path receives only the server date, not the message.
                    if (Tools.isFullScreenImg(message.getMsg(), message.getMsgType()))
                        handleMsgTypeFullScreenImage(holder, date);
                    else
                        handleMsgTypeImage(holder, message, isRebind);
                    break;
                case 8:
                    handleMsgTypeFile(holder, message, bean);
                    break;
                case 6:
                    handleMsgTypeVideo(holder, message, bean, isRebind);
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
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, false);
                    break;
                case 902:
                    handleMsgTypeKanbanNewComment(holder, message, bean, false);
                    break;
                case 701:
                    handleMsgTypeSharePost(holder, message, bean);
                    break;
                case 906:
                    handleMsgTypeShareKanbanCard(holder, message, bean, false);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean, false);
                    break;
            }
            // These run after the type handler, so they can override views it set. The left time
            // label is filled here rather than before the switch.
            handleNoteType(holder, message);
            handleMsgIsReadToDelete(holder, message);

            holder.textTimeLeft.setText(timeFormat.format(date));

            handleThumbView(holder, contact);
            // Receives the position as well as the message, so the result can differ for the same
            // message at another index.
            adjustThumbAndUserName(position, message, holder);
        }
        // Required for the recycling branch above, which reads the holder back from this tag.
        convertView.setTag(holder);
        return convertView;
    }

	/**
	 * Holders are recycled, so every kanban row hides all other frames explicitly. Otherwise a row
	 * would keep views from the message it showed before.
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
		handleKanbanThumbView(holder, message);
		holder.imgPostMemberThumb.setClipToOutline(true);
		String owner;
		// The sender's own messages show the self label. Any other owner is looked up, or created,
		// as a contact for display.
		if (message.getOwner().equals(account)) {
			owner = context.getString(R.string.msg_last_message_sender_self);
		} else {
			Contact contact = getOrCreateContact(message.getOwner());
			owner = contact.getNameForDisplay();
		}

		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String kanbanLog = owner + ' ' + context.getString(R.string.kanban_log_2, bean.getCardTitle(), bean.getBoardTitle());
		holder.textPostUserName.setText(kanbanLog);
		holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private void handleMsgTypeKanbanMoveBoard(ChatMessageHolder holder, ChatMessage message) {
		handleMsgTypeKanbanUI(holder);
		handleKanbanThumbView(holder, message);
		holder.imgPostMemberThumb.setClipToOutline(true);
		String owner;
		if (message.getOwner().equals(account)) {
			owner = context.getString(R.string.msg_last_message_sender_self);
		} else {
			Contact contact = getOrCreateContact(message.getOwner());
			owner = contact.getNameForDisplay();
		}

		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String kanbanLog = owner + ' ' + context.getString(R.string.kanban_log_12, bean.getCardTitle(), bean.getBoardTitle(), bean.getNewBoardTitle());
		holder.textPostUserName.setText(kanbanLog);
		holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private void handleMsgTypeKanbanExpireSoon(ChatMessageHolder holder, ChatMessage message) {
		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		handleMsgTypeKanbanUI(holder);
		holder.imgPostMemberThumb.setVisibility(View.GONE);
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String str = context.getString(R.string.kanban_card_expire_soon, bean.getCardTitle());
		holder.textPostUserName.setText(str);
		holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
		// The drawables are cleared here because a recycled row may still carry the due-day icon
		// set for an expired card.
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private void handleMsgTypeKanbanExpired(ChatMessageHolder holder, ChatMessage message) {
		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		handleMsgTypeKanbanUI(holder);
		holder.imgPostMemberThumb.setVisibility(View.GONE);
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String str = context.getString(R.string.kanban_card_expired, bean.getCardTitle());
		holder.textPostUserName.setText(str);
		holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_dueday_red, 0, 0, 0);
		holder.textPostUserName.setCompoundDrawablePadding(6);
	}

	private void handleMsgTypeKanbanNewComment(ChatMessageHolder holder, ChatMessage message, MsgContentBean bean, boolean isRightFrame) {
		LinearLayout messageFrame;
		if (isRightFrame) {
			messageFrame = holder.textMessageFrameRight;
		} else {
			messageFrame = holder.textMessageFrameLeft;
		}
		showContentFrameByType(holder, messageFrame);

		if (isRightFrame) {
			enableDialogRightFrame(holder, messageFrame);
			handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
			holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);		// URL message will not display preview view
		} else {
			enableDialogLeftFrame(holder, messageFrame);
			handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
			holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);		// URL message will not display preview view
		}
		// scheduled message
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
					// still not sent after 15 minutes: show as failed
					if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
						holder.imgProgress.setImageResource(R.drawable.chta_failure);
					} else {
						// Only one delayed refresh is pending at a time. It re-sorts the list,
						// recomputes the unsend target and redraws, so a row still sending gets
						// re-checked against the 15-minute limit without a timer per row.
						if(!fNeedRefresh) {
							fNeedRefresh = true;
							mHandler.postDelayed(() -> {
								fNeedRefresh = false;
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
					if (message.isReadToDeleteMsg()) {
						holder.textRead.setVisibility(View.VISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
						holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						// Clears any fire icon left on a recycled row before the read text is
						// hidden.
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
				default:
					holder.textRead.setText("");
					break;
			}
		}

		handleKanbanNewComment(holder, bean, isRightFrame);
	}

	private void handleKanbanNewComment(ChatMessageHolder holder, MsgContentBean bean, boolean isRightFrame) {
		ViewGroup fameLayout;
		if (isRightFrame) {
			fameLayout = holder.framePostCommentRight;
		} else {
			fameLayout = holder.framePostCommentLeft;
		}

		TextView postCommentTitle;
		TextView postComment;
		TextView textMessage;
		RelativeLayout frameQuote;
		LinearLayout layoutQuote;
		if (isRightFrame) {
			postCommentTitle = holder.textPostCommentTitleRight;
			postComment = holder.textPostCommentRight;
			textMessage = holder.textMessageRight;
			frameQuote = holder.frameQuoteRight;
			layoutQuote = holder.layoutQuoteRight;
		} else {
			postCommentTitle = holder.textPostCommentTitleLeft;
			postComment = holder.textPostCommentLeft;
			textMessage = holder.textMessageLeft;
			frameQuote = holder.frameQuoteLeft;
			layoutQuote = holder.layoutQuoteLeft;
		}

		// new kanban comment
		if (bean.getMsgType() == 902) {
			fameLayout.setVisibility(View.VISIBLE);
			textMessage.setVisibility(View.GONE);
			layoutQuote.setVisibility(View.GONE);
			frameQuote.setVisibility(View.GONE);

			String title = context.getString(R.string.kanban_log_19, bean.getCardTitle());
			// Only the card title inside the formatted string gets the title color.
			CharSequence titleSpan = Tools.getHighlightStr(title, bean.getCardTitle(), Tools.getAttrColor(context,R.attr.color_text_title));
			postCommentTitle.setText(titleSpan);
			String commentText = bean.getKanbanCommentMsg();
			postComment.setText(commentText);
		} else {
			fameLayout.setVisibility(View.GONE);
		}
	}

	private synchronized void setUnsendMsgId() {
		long msgId = -1;
		// Scans from the highest index down and keeps the first message that allows delete for
		// everyone. If none does, the result is -1.
		for (int i = chatList.size()-1; i >= 0; i--) {
			// The bound is checked again on every pass, so a list that gets shorter during the
			// scan ends the loop instead of indexing past the end.
			if (i >= chatList.size()) {
				break;
			}
			boolean enableDelete = enableDeleteForEveryone(chatList.get(i));
			if (enableDelete) {
				msgId = chatList.get(i).getId();
				break;
			}
		}
		unsendMsgId = msgId;
	}

	private void handleThumbView(ChatMessageHolder holder, Contact contact) {
		holder.imgMemberThumb.setVisibility(View.VISIBLE);
		setThumbView(holder, contact);
		holder.imgMemberThumb.setOnClickListener(v -> showContactCard(contact));
	}

	private void adjustItemInterval(int position, ChatMessage msg, ChatMessageHolder holder) {
		holder.differentAccountInterval.setVisibility(View.VISIBLE);
		try {
			if (position < chatList.size() - 1) {
				ChatMessage msgForward = chatList.get(position + 1);
				// Rows are grouped by owner and the same whole minute of server time. For example,
				// 120000 and 179999 both give 2 and are grouped, but 179999 and 180000 are 1 ms
				// apart and are not. The gap is hidden when the next row continues the group.
				if (msg.getOwner().equals(msgForward.getOwner()) && msg.getServerTime() / 60000 == msgForward.getServerTime() / 60000) {
					holder.differentAccountInterval.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			// Binding goes on after a failure. The exception is only recorded, and the row keeps
			// the visibility set above.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void adjustThumbAndUserName(int position, ChatMessage msg, ChatMessageHolder holder) {
		try {
			if (position > 0) {
				ChatMessage msgBackward = chatList.get(position - 1);
				// Same owner-and-minute rule as the interval check, but against the previous row,
				// so only the first row of a group keeps its avatar and name.
				if (msg.getOwner().equals(msgBackward.getOwner()) && msg.getServerTime() / 60000 == msgBackward.getServerTime() / 60000) {
					holder.imgMemberThumb.setVisibility(View.INVISIBLE);
					holder.textUserName.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void setDialogType(int position, ChatMessage msg, ChatMessageHolder holder) {
		try {
			setDialogTypeToTag(holder, 0);   // set default will be normal dialog
			if (position > 0) {
				ChatMessage msgBackward = chatList.get(position - 1);
				// Type 1 marks a continuation bubble. Type 0 stays on the first row of a group and
				// on any row where the comparison throws.
				if (msg.getOwner().equals(msgBackward.getOwner()) && msg.getServerTime() / 60000 == msgBackward.getServerTime() / 60000) {
					setDialogTypeToTag(holder, 1);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void enableDialogRightFrame(ChatMessageHolder holder, View view) {
		// The dialog-type tag must already be set on this view, because a missing tag throws
		// NullPointerException when cast to int.
		int dialogType = (int) view.getTag(R.id.tag_dialog_type);
		String bubbleColorName = "chat_bubble_" + PreferenceUtil.getInstance().getBubbleColor(account);
		if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					// A first bubble (type 0) passes 0 as the second value, which gives that one
					// corner a different shape. Continuation bubbles pass 8 for all four.
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
				}
				shakeRightContent(holder);
			} else {
				if (dialogType == 0) {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
				}
			}
		} else {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
				}
			} else {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
				}
			}
		}

		// The padding is set again after the background, so every bubble ends up with the same
		// padding whichever drawable was applied.
		view.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
	}

	private void enableDialogLeftFrame(ChatMessageHolder holder, View view) {
		// The dialog-type tag must already be set on this view, because a missing tag throws
		// NullPointerException when cast to int.
		int dialogType = (int) view.getTag(R.id.tag_dialog_type);
		String bubbleColorName;
		// Owners missing from the color map use chat_bubble_0. An owner stored with index 0 uses
		// chat_bubble_default instead, so the two cases get different attributes.
		if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
			int colorIndex = (Integer) GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
			bubbleColorName = "chat_bubble_" + colorIndex;
			if (colorIndex == 0) {
				bubbleColorName = "chat_bubble_default";
			}
		} else {
			bubbleColorName = "chat_bubble_0";
		}

		if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					// On the left side the 0 goes in the first value, the mirror of the right-hand
					// bubble.
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context,bubbleColorName), 0, 8, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context,bubbleColorName), 8, 8, 8, 8));
				}
				shakeLeftContent(holder);
			} else {
				if (dialogType == 0) {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 0, 8, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
				}
			}
		} else {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
				}
			} else {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
				}
			}
		}
		view.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
	}

	private void enableImageDialogRightFrame(ChatMessageHolder holder, View view, int accountType) {
		// The dialog-type tag must already be set on this view, because a missing tag throws
		// NullPointerException when cast to int.
		int dialogType = (int) view.getTag(R.id.tag_dialog_type);
		String bubbleColorName = "chat_bubble_" + PreferenceUtil.getInstance().getBubbleColor(account);
		if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					// Account type 1 keeps the shaped corner for a first bubble. Other account
					// types get all corners at 8. Continuation bubbles here always use the shaped
					// corner.
					if (accountType == 1) {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
					} else {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
					}
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				}
				shakeRightContent(holder);
			} else {
				if (dialogType == 0) {
					if (accountType == 1) {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
					} else {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
					}
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				}
			}
		} else {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					if (accountType == 1) {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
					} else {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
					}
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
				}
				// Unlike the text frames, this method leaves the padding unchanged, and it toggles
				// the highlight mask only when colored bubbles are off.
				showHighlightMaskRight(holder, true);
			} else {
				if (dialogType == 0) {
					if (accountType == 1) {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
					} else {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
					}
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
				}
				showHighlightMaskRight(holder, false);
			}
		}
	}

    /**
     * Dialog type 0 with a rightDataType other than 1 is the only case whose first corner argument
     * is 0; every other case rounds all four corners by 8. The tag must hold an Integer, because a
     * missing tag throws when it is unboxed.
     */
    private void enableImageDialogLeftFrame(ChatMessageHolder holder, View bubble, int rightDataType) {
        int dialogType = (Integer) bubble.getTag(R.id.tag_dialog_type);
        String colorValue;
        // Builds an attribute name from the owner's color index, e.g. index 3 gives
        // "chat_bubble_3". Index 0 maps to "chat_bubble_default". An owner with no entry in the
        // map gets the name built from 0.
        if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
            int index = (int) GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
            colorValue = "chat_bubble_" + index;
            if (index == 0) {
                colorValue = "chat_bubble_" + "default";
            }
        } else {
            colorValue = "chat_bubble_" + 0;
        }

        // With the bubble color feature on, the frame is drawn in the member's color and the
        // target is shaken. Otherwise themed drawables are used, with a yellow frame and an
        // overlay mask for the target.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            // The highlight is applied only while highLight is set and this message is the target.
            // The shake and mask helpers clear the flag, so the effect runs on one bind and a
            // later rebind draws the plain frame.
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {


                if (dialogType == 0) {
                    if (rightDataType == 1) {
                        bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
                    } else {
                        bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 0, 8, 8, 8));
                    }
                } else {
                    bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
                }

                shakeLeftContent(holder);
            } else if (dialogType == 0){
                if (rightDataType == 1) {
                    bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
                } else {
                    bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 0, 8, 8, 8));
                }
            } else {
                bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
            }
        } else {
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {


                if (dialogType == 0) {
                    if (rightDataType == 1) {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                    } else {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
                    }
                } else {
                    bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }

                showHighlightMaskLeft(holder, true);
            } else {
                if (dialogType == 0) {
                    if (rightDataType == 1) {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                    } else {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
                    }
                } else {
                    bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                }
                // Hiding the mask on every non-target bind keeps a recycled holder from still
                // showing a mask left by an earlier message.
                showHighlightMaskLeft(holder, false);
            }
        }
    }

    private void shakeRightContent(ChatMessageHolder holder) {

        showShakeAnimation(holder.rightContent);
    }

    private void shakeLeftContent(ChatMessageHolder holder) {

        showShakeAnimation(holder.leftContent);
    }

    /**
     * Resets highLight after starting the shake, so the target message shakes once and not on
     * every rebind.
     */
    private void showShakeAnimation(View bubble) {
        bubble.startAnimation(mShakeAnimation);
        highLight = false;
    }

    /**
     * Moves the view from OFFSET to -OFFSET, then back, because repeat count 1 with REVERSE plays
     * the animation twice. For example, DURATION 100 and OFFSET 10 sweep 20 px each way for 200 ms
     * in total. Returns the same view so calls can be chained.
     */
    public static View makeMeShake(View view, int DURATION, int OFFSET) {
        Animation animation = new TranslateAnimation(
                OFFSET, -OFFSET, 0,0);
        animation.setDuration(DURATION);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        animation.setInterpolator(new BounceInterpolator());
        view.startAnimation(animation);
        return view;
    }

    /**
     * The mask takes the image's layout size so it covers it exactly. requestLayout is needed
     * because the layout params are changed in place. The single mAnimator is shared by both sides
     * and is retargeted to this mask before it starts.
     */
    private void showHighlightMaskRight(ChatMessageHolder holder, boolean show) {
        if (show) {
            int width = holder.imgRight.getLayoutParams().width;
            int height = holder.imgRight.getLayoutParams().height;
            holder.imageHighlightRightMask.getLayoutParams().width = width;
            holder.imageHighlightRightMask.getLayoutParams().height = height;
            holder.imageHighlightRightMask.requestLayout();
            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);

            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }
    }

    /**
     * Left-side counterpart of showHighlightMaskRight, sized from imgLeft.
     */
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

    /**
     * Only image, video and gif frames are made transparent, and only when the message was not
     * forwarded. Forwarded messages and all other dialog views keep the background they already
     * have.
     */
    private void hideDialogIfNotForwarded(ChatMessageHolder holder, ChatMessage message, View dialog) {
        int forwardType = getForwardType(message);
        if (forwardType == 0) {
            if (dialog == holder.imageFrameRight || dialog == holder.videoFrameRight
                    || dialog == holder.gifFrameRight) {
                dialog.setBackgroundResource(android.R.color.transparent);
            } else if (dialog == holder.imageFrameLeft || dialog == holder.videoFrameLeft
                    || dialog == holder.gifFrameLeft) {
                dialog.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     *
     * @return 0 - none, 1 - forwarded, 2 - forward from
     */
    private int getForwardType(ChatMessage message) {
        // An empty forward source means the message was not forwarded. "*" means forwarded with no
        // named source, and any other value is the name that is shown.
        int forwardType = 0;
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        if (!msgContentBean.getForwardFrom().isEmpty()) {
            if (msgContentBean.getForwardFrom().equals("*")) {
                // Forwarded
                forwardType = 1;
            } else {
                // Forward from
                forwardType = 2;
            }
        }
        return forwardType;
    }

    /**
     * Acts only when isRightSide is true; otherwise it changes nothing.
     */
    private void handleDialogFrameShoeHide(ChatMessageHolder holder, ChatMessage message, View dialog, boolean isRightSide) {
        if (isRightSide) {
            int forwardType = getForwardType(message);
            if (forwardType == 0) {
                if (dialog == holder.imageFrameRight || dialog == holder.videoFrameRight
                        || dialog == holder.gifFrameRight) {
                    dialog.setBackgroundResource(android.R.color.transparent);
                } else if (dialog == holder.imageFrameLeft || dialog == holder.videoFrameLeft
                        || dialog == holder.gifFrameLeft) {
                    dialog.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
    }

    /**
     * Only text, image, audio, video and file frames have a forward label. Any other dialog, such
     * as a gif frame, is left unchanged.
     */
    private void handleRightForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View dialog) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        // Every type sets the label's visibility explicitly, because holders are reused across
        // messages.
        switch (forwardType) {
            case 0: {
                if (dialog == holder.textMessageFrameRight) {
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.imageFrameRight) {
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.audioMessageRight) {
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.videoFrameRight) {
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.fileFrameRight) {
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                if (dialog == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // Clears the source name so a recycled holder does not keep the name from a
                    // previous "forward from" message.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                if (dialog == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    holder.textForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Left-side counterpart of handleRightForwardedMsgUI. It uses the same three forward types and
     * the same five frame kinds.
     */
    private void handleLeftForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View dialog) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        switch (forwardType) {
            case 0: {
                if (dialog == holder.textMessageFrameLeft) {
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.imageFrameLeft) {
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.audioMessageLeft) {
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.videoFrameLeft) {
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.fileFrameLeft) {
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                if (dialog == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    // Clears the source name so a recycled holder does not keep a previous
                    // sender's name.
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                if (dialog == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows only the announcement line and hides the left, right, center and full-screen layouts
     * of the reused holder.
     */
    private void handleMsgTypeHello(ChatMessageHolder holder) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);
        // An empty message shows the generic new-friend text. Otherwise the message text is
        // inserted into the join string.
        if (holder.message.getMsg().isEmpty()) {
            holder.textAnnounce.setText(R.string.talk_to_new_friend);
        } else {
            holder.textAnnounce.setText(context.getString(R.string.item_join_letstalk, holder.message.getMsg()));
        }

        // Add return on separate last item
        if (lastChatMessage != null) {
            // Messages are matched by id, and only the last item gets the trailing newline, which
            // adds space under it.
            if (lastChatMessage.getId() == holder.message.getId()) {
                String text = holder.textAnnounce.getText() + "\n";
                holder.textAnnounce.setText(text);
            }
        }
    }

    /**
     * Starts from the new-friend text, so any status other than 500 or 301 shows it.
     */
    private void handleMsgTypeIntroduce(ChatMessageHolder holder, ChatMessage message) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);
        holder.textAnnounce.setText(R.string.talk_to_new_friend);

        // For status 500, the message body must be a decimal long, or parseLong throws
        // NumberFormatException. 0 means disappearing messages were turned off. Any other value is
        // turned into a name by the chat room.
        if (message.getStatus() == 500) {
            String currentGlobalId = message.getMsg();
            long autoRemoveId = Long.parseLong(currentGlobalId);
            if (autoRemoveId == 0) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                // Requires context to be a BaseChatRoomActivity; any other BaseActivity throws
                // ClassCastException here.
                String name = ((BaseChatRoomActivity) context).getTimeName(autoRemoveId);
                String msg = context.getString(R.string.msg_you_changed_your_disappearing_messages_to, name);
                holder.textAnnounce.setText(msg);
            }
        } else if (message.getStatus() == 301) {
            // For status 301, the message text is shown exactly as stored.
            holder.textAnnounce.setText(message.getMsg());
        }

        // Add return on separate last item
        if (lastChatMessage != null) {
            if (lastChatMessage.getId() == message.getId()) {
                String text = holder.textAnnounce.getText() + "\n";
                holder.textAnnounce.setText(text);
            }
        }
    }

    /**
     * Resets the color and clears compound drawables, so a recycled view does not keep the styling
     * of another row.
     */
    private void handlePostUserName(ChatMessageHolder holder, ChatMessage message) {
        holder.textPostUserName.setVisibility(View.VISIBLE);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Your own posts use your own nickname. Other posts use the adapter's contact, which must
        // be set.
        if (message.getOwner().equals(account)) {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, PreferenceUtil.getInstance().getNickName(account)));
        } else {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        }
    }

    /**
     * The owner's contact is looked up for each message, so each member's own thumbnail is shown.
     */
    private void handleKanbanThumbView(ChatMessageHolder holder, ChatMessage message) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);

        if (message.getOwner().equals(account)) {
            // The stored thumbnail is used only when a thumb key exists and its file is on disk;
            // otherwise a photo is generated from the nickname. If the cached bitmap is null, the
            // view's current image is not changed.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            Contact contact = getOrCreateContact(message.getOwner(), 0L);
            // The contact's stored thumbnail is used only when a photo key exists and the file is
            // present. If that file cannot be loaded, the image falls back to the generated photo.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(photo);
                }

            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(photo);
            }
        }
    }

    /**
     * Same as handleKanbanThumbView, except that other members' thumbnails come from the adapter's
     * contact field, not from the message owner.
     */
    private void handlePostThumbView(ChatMessageHolder holder, ChatMessage message) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);

        if (message.getOwner().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(photo);
                }

            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(photo);
            }
        }
    }

    /**
     * Binds a comment-type message: side frame, forwarded UI, read or sending status, then the
     * comment block.
     */
    private void handleMsgTypeNewComment(ChatMessageHolder holder, ChatMessage dMsg, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        LinearLayout frameTextMessage;
        if (isMsgFromSelf) {
            frameTextMessage = holder.textMessageFrameRight;
        } else {
            frameTextMessage = holder.textMessageFrameLeft;
        }

        showContentFrameByType(holder, frameTextMessage);
        if (isMsgFromSelf) {
            enableDialogRightFrame(holder, frameTextMessage);
            handleRightForwardedMsgUI(holder, dMsg, holder.textMessageFrameRight);
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        } else {
            enableDialogLeftFrame(holder, frameTextMessage);
            handleLeftForwardedMsgUI(holder, dMsg, holder.textMessageFrameLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        }

        // For getFromDevice() == 3 the schedule icon is shown and the status switch is skipped
        // entirely.
        if (dMsg.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (dMsg.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 900000 ms is 15 minutes. A status-0 message whose trTime is older than that
                    // by the synced clock gets the failure icon. A newer one shows the sending
                    // icon and arranges a delayed refresh.
                    if (SyncTimeUtil.getTime() - dMsg.getTrTime() > 900000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // fNeedRefresh allows only one pending 10 000 ms refresh, however many
                        // sending rows are bound. The refresh rebinds every row, so a row still in
                        // status 0 schedules the next one until it turns 15 minutes old or changes
                        // status.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // 如果超過一次count 10秒發出的就需要更新排序並重畫畫面
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                // chatList is re-sorted before setUnsendMsgId and
                                // notifyDataSetChanged, so both see the new order.
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10000);

                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }

                    break;
                // The countdown text is computed from the synced time when the row is bound, so it
                // only changes when the row is bound again.
                case 1:

                    holder.imgProgress.setVisibility(View.GONE);

                    if (dMsg.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);

                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(dMsg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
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

                    if (dMsg.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(dMsg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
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
        handleNewComment(holder, msgContentBean, isMsgFromSelf);
    }

    /**
     * Binds a point transfer message. The amount is read from the message JSON.
     */
    private void handleMsgTypeTransferPoint(ChatMessageHolder holder, ChatMessage dMsg, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        FrameLayout frameTransferPointMsg;
        if (isMsgFromSelf) {
            frameTransferPointMsg = holder.transferPointMsgRight;
        } else {
            frameTransferPointMsg = holder.transferPointMsgLeft;
        }
        showContentFrameByType(holder, frameTransferPointMsg);

        if (isMsgFromSelf) {
            enableDialogRightFrame(holder, frameTransferPointMsg);
        } else {
            enableDialogLeftFrame(holder, frameTransferPointMsg);
        }

        // amount stays "0" if the message is not a JSON object, has no amount, or the amount is
        // not a number; the exception is dropped.
        String amount = "0";
        try {
            JsonObject jsonObject = jsonParser.parse(dMsg.getMsg()).getAsJsonObject();
            long amountLong = jsonObject.get("amount").getAsLong();
            amount = String.valueOf(amountLong);
        } catch (Exception e) {
        }

        // The text is chosen by owner against account, not by isMsgFromSelf. contact is
        // dereferenced on this branch, so it must be set.
        if (dMsg.getOwner().equals(account)) {
            holder.transferPointTxtRight.setText(context.getString(R.string.msg_send_transfer_point, amount, contact.getNameForDisplay()));
        } else {
            holder.transferPointTxtLeft.setText(context.getString(R.string.msg_receive_transfer_point, amount));
        }

        // Only own messages get a status indicator. Statuses 0 to 2 look the same, a blank read
        // label.
        if (isMsgFromSelf) {
            switch (dMsg.getStatus()) {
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

        FrameLayout frameGoToCheck;
        if (isMsgFromSelf) {
            frameGoToCheck = holder.frameGoToCheckRight;
        } else {
            frameGoToCheck = holder.frameGoToCheckLeft;
        }
        // The go-to-check button is hidden for sub accounts.
        frameGoToCheck.setVisibility(isSubAccount ? View.GONE : View.VISIBLE);
        frameGoToCheck.setOnClickListener(v -> mediaClickListener.onGoToCheckClick());
    }

    /**
     * Shows the comment frame only for type 702 and hides it otherwise.
     */
    private void handleNewComment(ChatMessageHolder holder, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        ViewGroup framePostComment;
        if (isMsgFromSelf) {
            framePostComment = holder.framePostCommentRight;
        } else {
            framePostComment = holder.framePostCommentLeft;
        }
        TextView mTextPostCommentTitle;
        TextView mTextPostComment;
        TextView mTextMessage;
        RelativeLayout mFrameQuote;
        LinearLayout mLayoutQuote;
        if (isMsgFromSelf) {
            mTextPostCommentTitle = holder.textPostCommentTitleRight;
            mTextPostComment = holder.textPostCommentRight;
            mTextMessage = holder.textMessageRight;
            mFrameQuote = holder.frameQuoteRight;
            mLayoutQuote = holder.layoutQuoteRight;
        } else {
            mTextPostCommentTitle = holder.textPostCommentTitleLeft;
            mTextPostComment = holder.textPostCommentLeft;
            mTextMessage = holder.textMessageLeft;
            mFrameQuote = holder.frameQuoteLeft;
            mLayoutQuote = holder.layoutQuoteLeft;
        }
        // Type 702 replaces the plain text and quote views with the comment frame. Other types
        // only hide the comment frame.
        if (msgContentBean.getMsgType() == 702) {
            framePostComment.setVisibility(View.VISIBLE);
            mTextMessage.setVisibility(View.GONE);
            mLayoutQuote.setVisibility(View.GONE);
            mFrameQuote.setVisibility(View.GONE);
            String currentName = msgContentBean.getNoteCreatorName();
            // currentName must be non-null. Your own comment shows your nickname. Anyone else's
            // shows the contact's display name, or the raw account name if no contact is found.
            if (currentName.equals(account)) {
                currentName = PreferenceUtil.getInstance().getNickName(account);
            } else {
                Contact contact = mDBManager.getContactByAccountName(currentName);
                if (contact != null) {
                    currentName = contact.getNameForDisplay();
                }
            }
            mTextPostCommentTitle.setText(Tools.getHighlightStr(context.getString(R.string.msg_new_comment_6, currentName), currentName, Tools.getAttrColor(context, R.attr.color_text_title)));
            mTextPostComment.setText(msgContentBean.getNoteCommentMsg());
        } else {
            framePostComment.setVisibility(View.GONE);
        }
    }

    private void handleLastMessageSpace(ChatMessageHolder holder, ChatMessage dMsg) {
        // Types 300 and 100 never get the trailing space. Other rows get it only when their id
        // matches lastChatMessage.
        if (dMsg.getMsgType() == 300 || dMsg.getMsgType() == 100) {
            holder.lastMessageSpace.setVisibility(View.GONE);
        } else if (lastChatMessage != null && lastChatMessage.getId() == dMsg.getId()) {
            holder.lastMessageSpace.setVisibility(View.VISIBLE);
        } else {
            holder.lastMessageSpace.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeNewPost(ChatMessageHolder holder, ChatMessage dMsg) {
        //隱藏同時會顯示到到的UI
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);
        MsgContentBean msgContentBean = new MsgContentBean(dMsg.getMsg(), dMsg.getMsgType());

        handlePostUserName(holder, dMsg);
        handlePostThumbView(holder, dMsg);

        holder.imgPostMemberThumb.setClipToOutline(true);


        if (msgContentBean.isNoteHaveFile()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.textNoteFileName.setText(msgContentBean.getNoteFileName());
            // The extension is the text from the last dot, trimmed and lower-cased, for example
            // "Plan.Final.PDF " gives ".pdf". A name with no dot, or one ending in a dot, falls
            // through to the generic file icon. getNoteFileName must be non-null.
            final String fileName = msgContentBean.getNoteFileName().trim().toLowerCase();
            final String extension;
            if (fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf("."));
            } else {
                extension = "";
            }
            final int imageResId;

            switch (extension) {
                case ".pdf":
                    imageResId = R.drawable.ic_chat_bubble_pdf;
                    break;
                case ".doc":
                case ".docx":
                    imageResId = R.drawable.ic_chat_bubble_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    imageResId = R.drawable.ic_chat_bubble_xls;
                    break;

                case ".txt":
                    imageResId = R.drawable.ic_chat_bubble_txt;
                    break;
                case ".ppt":
                case ".pptx":
                    imageResId = R.drawable.ic_chat_bubble_ppt;
                    break;
                case ".zip":
                    imageResId = R.drawable.ic_chat_bubble_zip;
                    break;
                case ".rec":
                    imageResId = R.drawable.ic_chat_bubble_rec;
                    break;
                default:
                    imageResId = R.drawable.ic_chat_bubble_file;
                    break;
            }
            holder.imageNoteFileIcon.setImageResource(imageResId);
        } else if (msgContentBean.isNoteHaveImage()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.imageNoteFileIcon.setImageResource(R.drawable.ic_chat_bubble_img);
            holder.textNoteFileName.setText(msgContentBean.getNoteImageName());
        } else {
            holder.textNoteMessage.setVisibility(View.VISIBLE);
            holder.textNoteMessage.setText(msgContentBean.getNoteMsg());
            holder.centerContent.setVisibility(View.GONE);
        }
        // The badge counts the files beyond the first one shown, for example 3 files give "+2".
        if (msgContentBean.getNoteFileCount() > 1) {
            holder.frameFileCount.setVisibility(View.VISIBLE);
            holder.textNoteFileCount.setText("+" + (msgContentBean.getNoteFileCount() - 1));
        } else {
            holder.frameFileCount.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the quote block from the quoted message, or shows the unavailable text when the quote
     * cannot be shown.
     */
    private void handleQuoteMsg(ChatMessageHolder holder, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        RelativeLayout frameQuote;
        if (isMsgFromSelf) {
            frameQuote = holder.frameQuoteRight;
        } else {
            frameQuote = holder.frameQuoteLeft;
        }
        LinearLayout layoutQuote;
        if (isMsgFromSelf) {
            layoutQuote = holder.layoutQuoteRight;
        } else {
            layoutQuote = holder.layoutQuoteLeft;
        }
        TextView textQuoteTitle;
        if (isMsgFromSelf) {
            textQuoteTitle = holder.textQuoteTitleRight;
        } else {
            textQuoteTitle = holder.textQuoteTitleLeft;
        }
        TextView textQuoteContent;
        if (isMsgFromSelf) {
            textQuoteContent = holder.textQuoteContentRight;
        } else {
            textQuoteContent = holder.textQuoteContentLeft;
        }
        TextView textQuoteUnavailable;
        if (isMsgFromSelf) {
            textQuoteUnavailable = holder.textQuoteUnavailableRight;
        } else {
            textQuoteUnavailable = holder.textQuoteUnavailableLeft;
        }

        ViewGroup framePostComment;
        if (isMsgFromSelf) {
            framePostComment = holder.framePostCommentRight;
        } else {
            framePostComment = holder.framePostCommentLeft;
        }
        ImageView imageQuote;
        if (isMsgFromSelf) {
            imageQuote = holder.imageQuoteRight;
        } else {
            imageQuote = holder.imageQuoteLeft;
        }


        // The map view is always hidden here, whether or not the message is a quote.
        View mapView = isMsgFromSelf ? holder.mapViewLayoutRight : holder.mapViewLayoutLeft;
        mapView.setVisibility(View.GONE);
        if (msgContentBean.isQuoteMsg()) {
            layoutQuote.setVisibility(View.VISIBLE);
            frameQuote.setVisibility(View.VISIBLE);
            textQuoteUnavailable.setVisibility(View.GONE);
            framePostComment.setVisibility(View.GONE);
            boolean isQuoteMsgExist = false;
            ChatMessage quoteMsg = null;


            // Quoted messages are cached by quoted global id. chatList is searched first, then the
            // database. The database result is stored even when it is null, so a quote that cannot
            // be found is not looked up again: containsKey is true, get returns null, and the row
            // shows as unavailable.
            if (!quoteMessageMap.containsKey(msgContentBean.getQuoteGlobalId())) {

                for (ChatMessage m : chatList) {
                    if (m.getGlobalId() == msgContentBean.getQuoteGlobalId()) {
                        quoteMsg = m;
                        quoteMessageMap.put(msgContentBean.getQuoteGlobalId(), quoteMsg);
                        isQuoteMsgExist = true;
                        break;
                    }
                }
                if (!isQuoteMsgExist) {
                    quoteMsg = mDBManager.getMessageByGlobalId(msgContentBean.getQuoteGlobalId(), true);
                    quoteMessageMap.put(msgContentBean.getQuoteGlobalId(), quoteMsg);
                }

            } else {
                quoteMsg = quoteMessageMap.get(msgContentBean.getQuoteGlobalId());
            }

            // A quote is shown only if the message was found, its hashType is not 4, the quoted
            // global id is at least 1, and its type is not 400, 401 or 402. Anything else shows
            // only the unavailable text.
            if (quoteMsg != null && quoteMsg.getHashType() != 4
                    && msgContentBean.getQuoteGlobalId() >= 1
                    && quoteMsg.getMsgType() != 400
                    && quoteMsg.getMsgType() != 401
                    && quoteMsg.getMsgType() != 402) {
                textQuoteTitle.setText(msgContentBean.getQuoteDisplayName());

                MsgContentBean quoteMsgContent = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType());
                // In HTML parse mode the quoted message's own text is rendered as HTML. Otherwise
                // the quoting message's stored quote content is shown.
                if (quoteMsgContent.getParseMode().equals("HTML")) {
                    String htmlText = quoteMsgContent.getMsg();
                    // Html.fromHtml(String, int) exists only from API 24; older releases use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textQuoteContent.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
                    } else {
                        textQuoteContent.setText(Html.fromHtml(htmlText), TextView.BufferType.SPANNABLE);
                    }
                } else {
                    textQuoteContent.setText(msgContentBean.getQuoteContent());

                }
                // The holder is reused across rows, so the drawable from an earlier quote type is
                // cleared here before the switch sets it again.
                textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

                textQuoteUnavailable.setVisibility(View.GONE);
                imageQuote.setVisibility(View.GONE);
                int quoteMsgType = quoteMsg.getMsgType();
                switch (quoteMsgType) {
                    case 0:
                        break;
                    case 3:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
                        break;
                    case 7: {
                        // This parses getOriMsg rather than getMsg and is not inside a try, so a
                        // parse error here is not caught. Without gif_key the quote shows as
                        // unavailable. With gif_key but no gif_url, the quote stays visible with
                        // no image.
                        JsonObject jsonBeanGif = jsonParser.parse(quoteMsg.getOriMsg()).getAsJsonObject();
                        if (!jsonBeanGif.has("gif_key")) {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        } else {
                            if (jsonBeanGif.has("gif_url")) {
                                String gifUrl = jsonBeanGif.get("gif_url").getAsString();
                                imageQuote.setVisibility(View.VISIBLE);
                                // Glide keeps its request in the view tag. Clearing a tag left by
                                // an earlier binding of this recycled view stops it from being
                                // read as a Glide request.
                                imageQuote.setTag(null);
                                GlideApp.with(context)
                                        .asBitmap()
                                        .load(gifUrl)
                                        .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                                        .into(imageQuote);
                            }
                        }
                        break;
                    }
                    case 33: {
                        imageQuote.setVisibility(View.VISIBLE);
                        MsgContentBean msgContentBeanSticker = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType(),
                                0);
                        if (msgContentBean.IsValid()) {
                            // The sticker is read only from local storage. If the file is missing,
                            // the quote shows as unavailable.
                            File stickerFile = new File(GlobalData.getStickerPath(msgContentBeanSticker.getProductId(), msgContentBeanSticker.getStickerId()));
                            if (stickerFile.exists()) {
                                imageQuote.setBackgroundResource(android.R.color.transparent);

                                Tools.displayImageFromFilePathWithNoGlide(context, imageQuote, stickerFile.getAbsolutePath());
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
                    case 8:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
                        break;
                    case 2: {
                        imageQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader reader = new JsonReader(new StringReader(quoteMsg.getMsg()));
                            // The parse is lenient. Any failure, including a missing thumb_path,
                            // lands in the catch and shows the quote as unavailable.
                            reader.setLenient(true);
                            JsonParser parser = new JsonParser();
                            JsonObject obj = parser.parse(reader).getAsJsonObject();
                            File thumbFile = new File(obj.get("thumb_path").getAsString());
                            if (thumbFile.exists()) {
                                frameQuote.setBackgroundResource(android.R.color.transparent);

                                // The view's layout width and height are passed to the quote task
                                // as strings.
                                int widthSize = imageQuote.getLayoutParams().width;
                                int heightSize = imageQuote.getLayoutParams().height;
                                imageCache.newQuoteTask(context, imageQuote)
                                        .executeOnExecutor(Executors.getInstance(),
                                                thumbFile.getAbsolutePath(), String.valueOf(widthSize),
                                                String.valueOf(heightSize), String.valueOf(1),
                                                String.valueOf(1));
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
                    case 6: {
                        imageQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader reader = new JsonReader(new StringReader(quoteMsg.getMsg()));
                            reader.setLenient(true);
                            JsonParser parser = new JsonParser();
                            JsonObject obj = parser.parse(reader).getAsJsonObject();
                            File thumbFile = new File(obj.get("thumb_path").getAsString());
                            if (thumbFile.exists()) {
                                frameQuote.setBackgroundResource(android.R.color.transparent);

                                int widthSize = imageQuote.getLayoutParams().width;
                                int heightSize = imageQuote.getLayoutParams().height;
                                imageCache.newQuoteTask(context, imageQuote)
                                        .executeOnExecutor(Executors.getInstance(),
                                                thumbFile.getAbsolutePath(), String.valueOf(widthSize),
                                                String.valueOf(heightSize), String.valueOf(1),
                                                String.valueOf(1));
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
                    default:
                        break;
                }
            } else {
                layoutQuote.setVisibility(View.GONE);
                textQuoteUnavailable.setVisibility(View.VISIBLE);
            }
        } else {
            layoutQuote.setVisibility(View.GONE);
            frameQuote.setVisibility(View.GONE);
        }
    }

    private void handleStickerQuoteMsg(ChatMessageHolder holder, MsgContentBean bean, boolean right) {
        RelativeLayout frameStickerQuote = right ? holder.frameStickerQuoteRight : holder.frameStickerQuoteLeft;
        LinearLayout layoutStickerQuote = right ? holder.layoutStickerQuoteRight : holder.layoutStickerQuoteLeft;
        TextView textStickerQuoteTitle = right ? holder.textStickerQuoteTitleRight : holder.textStickerQuoteTitleLeft;
        TextView textStickerQuoteContent = right ? holder.textStickerQuoteContentRight : holder.textStickerQuoteContentLeft;
        TextView textStickerQuote = right ? holder.textStickerQuoteUnavailableRight : holder.textStickerQuoteUnavailableLeft;
        ImageView imageStickerQuote = right ? holder.imageStickerQuoteRight : holder.imageStickerQuoteLeft;
        RelativeLayout stickerFrame = right ? holder.stickerFrameRight : holder.stickerFrameLeft;

        if (bean.isQuoteMsg()) {
            layoutStickerQuote.setVisibility(View.VISIBLE);
            frameStickerQuote.setVisibility(View.VISIBLE);
            textStickerQuote.setVisibility(View.GONE);
            if (right) {
                enableDialogRightFrame(holder, stickerFrame);
            } else {
                enableDialogLeftFrame(holder, stickerFrame);
            }

            ChatMessage quoteChatMessage = null;
            // The map also stores a null result from the database. A quote that was not found is
            // then shown as unavailable on later binds without another lookup.
            if (!quoteMessageMap.containsKey(bean.getQuoteGlobalId())) {
                boolean bQuote = false;
                for (ChatMessage tempMessage : chatList) {
                    if (tempMessage.getGlobalId() == bean.getQuoteGlobalId()) {
                        bQuote = true;
                        quoteChatMessage = tempMessage;
                        quoteMessageMap.put(bean.getQuoteGlobalId(), tempMessage);
                        break;
                    }
                }

                if (!bQuote) {
                    ChatMessage tempChatMessage = mDBManager.getMessageByGlobalId(bean.getQuoteGlobalId(), true);
                    quoteMessageMap.put(bean.getQuoteGlobalId(), tempChatMessage);
                    quoteChatMessage = tempChatMessage;
                }
            } else {
                quoteChatMessage = quoteMessageMap.get(bean.getQuoteGlobalId());
            }
            // These conditions show the "unavailable" placeholder instead of the quote: no quoted
            // message, hash type 4, an id below 1, or message types 400, 401 and 402.
            if (quoteChatMessage == null
                    || quoteChatMessage.getHashType() == 4
                    || bean.getQuoteGlobalId() < 1
                    || quoteChatMessage.getMsgType() == 400
                    || quoteChatMessage.getMsgType() == 401
                    || quoteChatMessage.getMsgType() == 402) {
                layoutStickerQuote.setVisibility(View.GONE);
                textStickerQuote.setVisibility(View.VISIBLE);
            } else {
                textStickerQuoteTitle.setText(bean.getQuoteDisplayName());
                textStickerQuoteContent.setText(bean.getQuoteContent());
                // Clears a voice or file icon left on this view by an earlier bind.
                textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                textStickerQuote.setVisibility(View.GONE);
                imageStickerQuote.setVisibility(View.GONE);
                switch (quoteChatMessage.getMsgType()) {
                    case 0: {
                        break;
                    }
                    // voice
                    case 3: {

                        textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
                        break;
                    }
                    // file
                    case 8: {

                        textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
                        break;
                    }
                    // video thumbnails
                    case 2:
                    case 6: {
                        imageStickerQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader reader = new JsonReader(new StringReader(quoteChatMessage.getMsg()));
                            reader.setLenient(true);
                            JsonParser parser = new JsonParser();
                            // Any parse failure, a missing "thumb_path" key, or a non-object value
                            // ends in the catch block, which shows the placeholder.
                            JsonObject json = parser.parse(reader).getAsJsonObject();
                            File videoFile = new File(json.get("thumb_path").getAsString());
                            if (videoFile.exists()) {
                                frameStickerQuote.setBackgroundResource(android.R.color.transparent);
                                int nSize = imageStickerQuote.getLayoutParams().width;
                                int mSize = imageStickerQuote.getLayoutParams().height;
                                imageCache.newQuoteTask(context, imageStickerQuote)
                                        .executeOnExecutor(Executors.getInstance(), videoFile.getAbsolutePath(),
                                                String.valueOf(nSize), String.valueOf(mSize),
                                                String.valueOf(1), String.valueOf(1));
                            } else {
                                layoutStickerQuote.setVisibility(View.GONE);
                                textStickerQuote.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            layoutStickerQuote.setVisibility(View.GONE);
                            textStickerQuote.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // sticker
                    case 33: {
                        imageStickerQuote.setVisibility(View.VISIBLE);
                        MsgContentBean msgContentBean = new MsgContentBean(quoteChatMessage.getMsg(), quoteChatMessage.getMsgType(), 0);
                        // The check is made on the bean of the message being bound. The sticker
                        // path comes from the quoted message's product and sticker ids.
                        if (bean.IsValid()) {
                            File file = new File(GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId()));
                            if (file.exists()) {
                                imageStickerQuote.setBackgroundResource(android.R.color.transparent);
                                Tools.displayImageFromFilePathWithNoGlide(context, imageStickerQuote, file.getAbsolutePath());
                            } else {
                                layoutStickerQuote.setVisibility(View.GONE);
                                textStickerQuote.setVisibility(View.VISIBLE);
                            }

                        } else {
                            layoutStickerQuote.setVisibility(View.GONE);
                            textStickerQuote.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // GIF
                    case 7: {
                        JsonObject jsonObject = jsonParser.parse(quoteChatMessage.getOriMsg()).getAsJsonObject();
                        // A GIF quote needs "gif_key" to be shown. If "gif_key" is present but
                        // "gif_url" is missing, the image stays hidden and only the title and text
                        // appear.
                        if (jsonObject.has("gif_key")) {
                            if (jsonObject.has("gif_url")) {
                                String url = jsonObject.get("gif_url").getAsString();
                                imageStickerQuote.setVisibility(View.VISIBLE);
                                // Glide keeps its request in the view's tag and rejects a view
                                // whose tag was set by other code, so the tag is cleared first.
                                imageStickerQuote.setTag(null);
                                GlideApp.with(context)
                                        .asBitmap()
                                        .load(url)
                                        .transform(new MultiTransformation<>(new CenterCrop(), new GlideRoundTransform(4)))
                                        .into(imageStickerQuote);
                            }

                        } else {
                            layoutStickerQuote.setVisibility(View.GONE);
                            textStickerQuote.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } else {
            // Without a quote, the sticker is drawn with no frame or bubble background.
            frameStickerQuote.setVisibility(View.GONE);
            stickerFrame.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void handleMsgTypeMsgOwn(final ChatMessageHolder holder, ChatMessage curMessage, final MsgContentBean msgContentBean) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        // Resets the size that a CUSTOM_STYLE message or the emoji doubling below may have left on
        // this reused view.
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageRight.setMinWidth(0);
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textHtmlMessageRight.setVisibility(View.GONE);
        if (curMessage.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }
        handleRightForwardedMsgUI(holder, curMessage, holder.textMessageFrameRight);
        handleQuoteMsg(holder, msgContentBean, true);
        if (msgContentBean.getParseMode().equals("HTML")) {
            holder.textMessageRight.setVisibility(View.GONE);
            holder.textHtmlMessageRight.setVisibility(View.VISIBLE);
            String htmlString = transferHtmlTag(msgContentBean.getMsg());
            // The flagged fromHtml overload exists from API 24 on. Older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.textHtmlMessageRight.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.textHtmlMessageRight.setText(Html.fromHtml(htmlString));
            }
            handleHtmlBackground(holder, true);
        } else if (msgContentBean.getParseMode().equals("CUSTOM_STYLE")) {
            holder.textMessageRight.setText(msgContentBean.getMsg());
            holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
        } else if (msgContentBean.getLocationInfo() != null) {
            // If the location has a saved snapshot file, that file is shown. If it does not, a
            // live MapView is shown and its snapshot is written to the file, so later binds can
            // show the image.
            holder.mapViewLayoutRight.setVisibility(View.VISIBLE);
            // setMapLocation reads the position back from this tag.
            holder.mapViewRight.setTag(msgContentBean.getLocationInfo());
            File localFile = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
            String path = Tools.getLocationImagePath(msgContentBean.getLocationInfo());
            File mapImageFile = new File(localFile, path);
            if (mapImageFile.exists()) {
                String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(mapImageFile.getAbsolutePath()).getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                holder.mapImageViewRight.setVisibility(View.VISIBLE);
                if (bitmap != null) {
                    // A missing rounded copy is made from the cached bitmap with an 8dp corner,
                    // e.g. 16px at density 2.0.
                    String cornerKey = key + "_0_0";
                    Bitmap bitmapCorner = imageCache.getBitmapFromCache(cornerKey);
                    if (bitmapCorner == null) {
                        DisplayMetrics dm = SecureCommApplication.getContext().getResources().getDisplayMetrics();
                        int corner = (int) (8.0f * dm.density);
                        bitmapCorner = Tools.getRoundedCornerBitmap(bitmap, corner, false, false);
                    }

                    holder.mapImageViewRight.setImageBitmap(bitmapCorner);
                } else {
                    int nSizeWidth = holder.mapViewLayoutRight.getLayoutParams().width;
                    int nSizeHeight = holder.mapViewLayoutRight.getLayoutParams().height;

                    imageCache.newTask(context, holder.mapImageViewRight)
                            .executeOnExecutor(Executors.getInstance(), mapImageFile.getAbsolutePath(), String.valueOf(nSizeWidth),
                                    String.valueOf(nSizeHeight),
                                    String.valueOf(0), String.valueOf(0));
                }
            } else {
                // A MapView must get onCreate before getMapAsync will deliver a map.
                holder.mapViewRight.onCreate(null);
                holder.mapViewRight.setVisibility(View.VISIBLE);
                holder.mapViewRight.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        MapsInitializer.initialize(context);

                        holder.map = map;
                        setMapLocation(holder, true);
                        takeMapScreenShot(holder, mapImageFile.getAbsolutePath(), true);
                    }
                });

            }

            holder.textMessageFrameRight.setPadding(0, 0, 0, 0);
            holder.textMessageRight.setText(msgContentBean.getMsg());
            holder.textMessageRight.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
        } else {
            holder.textMessageRight.setText(msgContentBean.getMsg());
        }
        final String text = msgContentBean.getMsg();
        // A message of exactly two emoji-range chars is drawn double size
        if (text.length() > 0 && RegexUtil.isEmojiCharacter(text.charAt(0))) {
            // The count stops at 3 on the first character that is not a symbol or surrogate, or
            // once it passes 2. A single emoji outside the BMP is two surrogate chars and counts
            // 2, so it is doubled. Two such emoji are four chars, reach 3 and stay normal size.
            int emoticonCount = 0;
            for (int i = 0; i < text.length(); i++) {
                int type = Character.getType(text.charAt(i));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    emoticonCount++;
                    if (emoticonCount > 2) {
                        break;
                    }
                } else {
                    emoticonCount = 3;
                    break;
                }
            }
            if (emoticonCount == 2) {
                // getTextSize is in pixels, so a 16px text becomes 32px. This also doubles a
                // CUSTOM_STYLE size set above.
                final float textSize = holder.textMessageRight.getTextSize();
                final float emoji = textSize * 2;
                holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, emoji);

                // The bubble background is kept for the highlighted target message and for
                // forwarded or quoted messages, so only a plain, unhighlighted emoji message is
                // drawn without a bubble.
                if (!highLight || holder.message.getGlobalId() != targetGlobalId) {
                    if (msgContentBean.getForwardFrom().isEmpty() && !msgContentBean.isQuoteMsg()) {
                        holder.textMessageFrameRight.setBackground(null);
                    }
                }
            }
        }

        checkKeywordAnimation(curMessage, msgContentBean.getMsg());
        /* Show Message Progress */
        int isSend = curMessage.getStatus();
        // Device values 3 and 4 replace the read status display with fixed icons, whatever the
        // message status is.
        if (curMessage.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (curMessage.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (isSend) {
                // sending
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    long checkDate = SyncTimeUtil.getTime() - curMessage.getTrTime();
                    // 900000 ms is 15 minutes. An unsent message older than that shows the failure
                    // icon and schedules no more refreshes.
                    if (checkDate > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // At most one delayed refresh is pending at a time. The refresh
                            // re-sorts, rebinds and so reaches this branch again, so a message
                            // stuck at status 0 re-arms a refresh every 10 s (10000 ms) until it
                            // passes the 15-minute cut-off or its status changes.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10000L);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    // For delivered read-to-delete messages the countdown is shown. Otherwise the
                    // read text is hidden.
                    if (curMessage.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(curMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                // read
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (curMessage.isReadToDeleteMsg()) {
                        holder.textRead.setText(curMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                // Other status values only clear the text. The icon and its visibility keep
                // whatever this reused holder last showed.
                default:
                    holder.textRead.setText("");
                    break;
            }

        }



        //Show the preview of url and hyperlinks
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // Hidden first, so a reused row never shows the preview of an earlier message.
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);

                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    // A message with links but an empty preview list shows no preview frame.
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutRight(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                }
            } else {
                // A message that has not been parsed yet gets no preview on this bind. It is
                // parsed here, and a true result records the message id in noLinkMsgMap, once per
                // id.
                if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                    if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                        noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the map is ready or when the view has no LatLng tag. Centres the map at
     * zoom 15 and adds one marker.
     */
    private void setMapLocation(ChatMessageHolder holder, boolean right) {
        if (holder.map == null) {
            return;
        }
        MapView mapView = right ? holder.mapViewRight : holder.mapViewLeft;
        LatLng location = (LatLng) mapView.getTag();
        if (location == null) {
            return;
        }

        holder.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        holder.map.addMarker(new MarkerOptions().position(location));
        holder.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * The snapshot is requested only after the map has loaded, so the captured image includes the
     * map tiles. The JPEG is written at quality 80 over any existing file. If the write fails, the
     * bitmap is still shown, and the next bind falls back to the live map.
     */
    private void takeMapScreenShot(ChatMessageHolder holder, String imageFilePath, boolean right) {
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                ImageView mapImageView = right ? holder.mapImageViewRight : holder.mapImageViewLeft;
                MapView mapView = right ? holder.mapViewRight : holder.mapViewLeft;

                mapImageView.setImageBitmap(bitmap);
                mapImageView.setVisibility(View.VISIBLE);
                try (FileOutputStream out = new FileOutputStream(imageFilePath)) {
                    // Write a image to a file
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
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
     * The checks run in order, and at most one effect plays: birthday first, then love, then
     * Halloween. The Halloween effect also needs the per-account preference to be on.
     */
    private void checkKeywordAnimation(ChatMessage message, String msgContent) {
        if (!checkShowKeyword(message)) {
            return;
        }

        if (isBirthdayKeyword(msgContent)) {
            showLottieAnimation("birthday.json");
        } else if (isLoveKeyword(msgContent)) {
            showLottieAnimation("love.json");
        } else if (isHalloweenKeyword(msgContent)) {
            if (!PreferenceUtil.getInstance().getIsEnableHalloweenUi((account))) {
                return;
            }
            showSpecialEffectByLocale();
        }
    }

    /**
     * Returns true at most once per message id. Both the id list and the message flag are set, so
     * rebinding the same row does not replay the effect.
     */
    private boolean checkShowKeyword(ChatMessage message) {

        // check for keyword
        if (message.getNeedCheckedKeyword() == 0)
            return false;
        if (checkedKeywordList.contains(message.getId()))
            return false;

        checkedKeywordList.add(message.getId());
        message.setNeedCheckedKeyword(0);

        return true;
    }

    /**
     * Plain case-sensitive substring match, and the first hit ends the loop. The birthday and
     * Halloween checks below work the same way.
     */
    private boolean isLoveKeyword(String msg) {
        boolean detected = false;

        String[] keywords = ConstantUtil.KEYWORDS_LOVE;
        for (String keyword : keywords) {
            if (msg.contains(keyword)) {

                detected = true;
                break;
            }
        }
        return detected;
    }

    private boolean isBirthdayKeyword(String msg) {
        boolean detected = false;

        String[] keywords = ConstantUtil.KEYWORDS_BIRTHDAY;
        for (String keyword : keywords) {
            if (msg.contains(keyword)) {

                detected = true;
                break;
            }
        }
        return detected;
    }

    private boolean isHalloweenKeyword(String msg) {
        boolean detected = false;

        String[] keywords = ConstantUtil.KEYWORDS_HALLOWEEN;
        for (String keyword : keywords) {
            if (msg.contains(keyword)) {

                detected = true;
                break;
            }
        }
        return detected;
    }

    private void showLottieAnimation(String resName) {
        listener.onShowLottieAnimation(resName);
    }

    private void showSpecialEffect(String resName) {
        listener.onShowSpecialEffect(resName);
    }

    /**
     * Locale 1 picks the tw_ files and every other locale the en_ files. A random value outside
     * 1..3 leaves resName empty, and that is still passed on.
     */
    private void showSpecialEffectByLocale() {
        int n = Tools.getRandomNumber(1, 3);
        String resName = "";
        if (AppLanguageModel.getCurrentLocale() == 1) {
            switch (n) {
                case 1:
                    resName = "tw_halloween01.json";
                    break;
                case 2:
                    resName = "tw_halloween02.json";
                    break;
                case 3:
                    resName = "tw_halloween03.json";
                    break;
            }
        } else {
            switch (n) {
                case 1:
                    resName = "en_halloween01.json";
                    break;
                case 2:
                    resName = "en_halloween02.json";
                    break;
                case 3:
                    resName = "en_halloween03.json";
                    break;
            }
        }
        listener.onShowSpecialEffect(resName);
    }

    /**
     * Parsing runs outside the try, so input that is not a JSON object throws to the caller. Only
     * reading is_parsed falls back to false.
     */
    private boolean checkMsgIsParsed(String jsonStr){
        boolean isParsed =false;
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        reader.setLenient(true);
        JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
        try {
            if (object.has("is_parsed")) {
                isParsed = object.get("is_parsed").getAsBoolean();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isParsed;
    }

    private boolean checkMsgHasLink(String jsonStr){
        boolean hasLink =false;
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        reader.setLenient(true);
        JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
        try {
            if (object.has("has_url")) {
                hasLink = object.get("has_url").getAsBoolean();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return hasLink;
    }

    /**
     * Links are read as keys link0..link(n-1), where n is the object's size. For
     * {"link1":..,"link2":..}, link0 is looked up with "" and link2 is never read. The list always
     * holds n entries, whatever the lookup returns.
     */
    private List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(JsonObject object){
        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = new ArrayList<>();
        if (object.has("urlLinks")){
            String urlLinks = object.get("urlLinks").getAsString();
            JsonReader reader = new JsonReader(new StringReader(urlLinks));
            reader.setLenient(true);
            JsonObject urlObject = new JsonParser().parse(reader).getAsJsonObject();
            for (int i = 0 ; i < urlObject.size(); i++ ){
                String linkKey = "link"+i;
                String linkValue = "";
                if (urlObject.has(linkKey))
                 linkValue = urlObject.get(linkKey).getAsString();
                UrlPreviewLinksBean urlPreviewLinksBean = mDBManager.getUrlPreviewLinkByUrl(linkValue);
                urlPreviewLinksBeanList.add(urlPreviewLinksBean);
            }
        }
        return urlPreviewLinksBeanList;
    }

    private void handleMsgTypeMsg(ChatMessageHolder holder, ChatMessage message, MsgContentBean bean, View v) {
        // The holder is recycled, so every left-side view this type may touch is reset before
        // content is applied.
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textHtmlMessageLeft.setVisibility(View.GONE);
        holder.replyFrame.setVisibility(View.GONE);

        // Falls back to the raw stored string when it is not JSON or has no "msg" field. This
        // value drives only emoji sizing and keyword effects.
        String msg = message.getMsg();
        try {
            JsonElement jsonElement = jsonParser.parse(message.getMsg());
            msg = jsonElement.getAsJsonObject().get("msg").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }

        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
        handleQuoteMsg(holder, bean, false);

        switch (bean.getParseMode()) {
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(bean.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, bean.getCustomFontSize());
                break;
            case "HTML":
                holder.textMessageLeft.setVisibility(View.GONE);
                holder.textHtmlMessageLeft.setVisibility(View.VISIBLE);
                String html = transferHtmlTag(bean.getMsg());

                // The flags overload of Html.fromHtml exists only from API 24. Older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(html));
                }

                handleHtmlBackground(holder, false);
                break;

            default:
                if (bean.getLocationInfo() != null) {

                    holder.mapViewLayoutLeft.setVisibility(View.VISIBLE);
                    holder.mapViewLeft.setTag(bean.getLocationInfo());

                    // A saved screenshot of the location, kept in the main account's private media
                    // dir, is shown instead of a live map when the file exists.
                    File dir = SecureCommApplication.getContext().
                            getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
                    File image = new File(dir, Tools.getLocationImagePath(bean.getLocationInfo()));
                    if (image.exists()){
                        // The cache key is the Base64 of the file's absolute path. The rounded
                        // variant below appends "_0_0" to it.
                        String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(image.getAbsolutePath()).getBytes());
                        Bitmap mapImage = ImageCache.getInstance().getBitmapFromCache(cacheKey);
                        holder.mapImageViewLeft.setVisibility(View.VISIBLE);

                        if (mapImage == null) {
                            int width = holder.mapViewLayoutLeft.getLayoutParams().width;
                            int height = holder.mapViewLayoutLeft.getLayoutParams().height;
                            imageCache.newTask(context, holder.mapImageViewLeft).executeOnExecutor(Executors.getInstance(),
                                    image.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(0), String.valueOf(0));
                        } else {
                            String cacheKey1 = cacheKey + "_" + String.valueOf(0) + "_" + String.valueOf(0);
                            Bitmap photo = imageCache.getBitmapFromCache(cacheKey1);
                            if (photo == null) {
                                float dpi = SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
                                // Corner radius is 8dp, for example 24px at density 3.0.
                                photo = Tools.getRoundedCornerBitmap(mapImage, (int)(8 * dpi), false, false);
                                // do not save photo cache here
                            }
                            holder.mapImageViewLeft.setImageBitmap(photo);
                        }
                    } else {
                        // With no screenshot on disk, a live MapView is created. Once the map is
                        // ready, its screenshot is taken with the same path the branch above
                        // checks.
                        holder.mapViewLeft.onCreate(null);
                        holder.mapViewLeft.setVisibility(View.VISIBLE);
                        holder.mapViewLeft.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(context);
                                holder.map = googleMap;
                                setMapLocation(holder, false);
                                takeMapScreenShot(holder, image.getAbsolutePath(), false);
                            }
                        });
                    }

                    // For location messages the padding moves from the frame to the text, so the
                    // map can fill the bubble edge to edge.
                    holder.textMessageFrameLeft.setPadding(0, 0, 0, 0);
                    holder.textMessageLeft.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
                }
                holder.textMessageLeft.setText(bean.getMsg());
                break;
        }

        // Emoji enlargement is decided on the text read from the "msg" field, not on the displayed
        // bean text. It only applies when that text starts with an emoji character.
        if (msg.length() > 0 && RegexUtil.isEmojiCharacter(msg.charAt(0))) {
            int emojiTotalLength = 0;
            for (int i = 0; i < msg.length(); i++) {
                // Counts UTF-16 chars, not code points. One emoji outside the BMP is a surrogate
                // pair and counts 2, so "😀" gives 2 and is enlarged. "😀😀" reaches 3 and stops, so
                // it stays normal size. Any char of another type sets 3, which also blocks
                // enlargement.
                int type = Character.getType(msg.charAt(i));
                if (type == 19 || type == 28) {
                    // 19:  Character.SURROGATE
                    // 28:  Character.OTHER_SYMBOL
                    emojiTotalLength++;
                    if (emojiTotalLength > 2) {
                        break;
                    }
                } else {
                    emojiTotalLength = 3;
                    break;
                }
            }

            // enlarge only when the text is exactly two such chars
            if (emojiTotalLength == 2) {
                // Doubles whatever size the switch above left, in px. That is defaultSize for
                // plain text, or the custom sp size already converted to px.
                float emojiTextSize = holder.textMessageLeft.getTextSize() * 2;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiTextSize);
                // The bubble background is kept for the highlighted target message and for
                // forwarded or quoted messages. It is removed only for a plain enlarged emoji.
                if (highLight && holder.message.getGlobalId() == targetGlobalId) {

                } else if (!bean.getForwardFrom().isEmpty() || bean.isQuoteMsg()) {

                } else {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }

        checkKeywordAnimation(message, msg);

        try {
            JsonObject msgJson = jsonParser.parse(message.getMsg()).getAsJsonObject();

            if (msgJson.has("reply_markup")) {
                JsonObject replyMarkupJson = msgJson.get("reply_markup").getAsJsonObject();
                JsonArray replyActions = replyMarkupJson.get("actions").getAsJsonArray();

                // There are exactly six button slots, with ids replyBtnFrame1..6 resolved by name.
                // Actions past the sixth are ignored, and slots past the action count are hidden.
                for (int i = 0; i < 6; i++) {
                    LinearLayout btnFrame = v.findViewById(v.getResources().
                            getIdentifier("replyBtnFrame" + (i + 1), "id", context.getPackageName()));
                    if (i < replyActions.size()) {
                        final JsonObject replyAction = replyActions.get(i).getAsJsonObject();
                        final String type = replyAction.get("type").getAsString();
                        final String label = replyAction.get("label").getAsString();
                        // Action types other than uri and the four listed ones are sent to the
                        // click listener with empty data.
                        String buffer = "";

                        if (type.equals("uri")) {
                            buffer = replyAction.get("uri").getAsString();
                        } else if (type.equals("postback") ||
                                type.equals("open_web") ||
                                type.equals("open_text_input") ||
                                type.equals("open_qr_code_token")) {
                            buffer = replyAction.get("data").getAsString();
                        }
                        // Copied into a final local so the click lambda can capture it.
                        final String data = buffer;

                        Button btn = v.findViewById(v.getResources().
                                getIdentifier("replyBtn" + (i + 1), "id", context.getPackageName()));
                        btn.setText(label);
                        btn.setOnClickListener(view -> {
                            if (this.mediaClickListener != null) {
                                this.mediaClickListener.onReplyClick(type, data, label);
                            }
                        });

                        FrameLayout emptyFrame = v.findViewById(v.getResources().
                                getIdentifier("replyEmptyFrame" + (i + 1), "id", context.getPackageName()));
                        // A spacer follows every shown button except the last. With 3 actions,
                        // spacers 1 and 2 are visible and 3 is gone.
                        emptyFrame.setVisibility((i < replyActions.size()-1) ? View.VISIBLE : View.GONE);

                        btnFrame.setVisibility(View.VISIBLE);
                    } else {
                        btnFrame.setVisibility(View.GONE);
                    }
                }

                // Keeps the button row at least as wide as the message text above it.
                holder.replyFrame.setMinimumWidth(getTextWidth(holder.textMessageLeft.getText().toString(), holder.textMessageLeft.getTextSize()));
                holder.replyFrame.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.replyFrame.setVisibility(View.GONE);
        }

        // 網址預覽
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW){
            // The preview is hidden first, then shown only when the message is already parsed, has
            // a link and yields a non-empty list. On the first bind of an unparsed message it
            // stays hidden.
            if (!isBotSendHtml(bean, message)){
                holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())){
                    if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())){
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);
                        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                        if (urlPreviewLinksBeanList.size() > 0){
                            handleUrlPreviewLinkLayoutLeft(holder, urlPreviewLinksBeanList);
                        }else {
                            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                        }
                    }else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                }else {
                    if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                        // Each message id is recorded once, with the text it had when parseMsg
                        // returned true.
                        if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                            noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                        }
                    }
                }
            }
        }
    }

    private void handleMsgTypeCallOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultSize);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textRead.setVisibility(View.INVISIBLE);
        holder.imgProgress.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String msg = "";
        // Statuses 0 to 3 show a fixed string with the cancelled icon. Status 4 treats the message
        // body as a number for the countdown text and throws if it is not numeric. Any other
        // status leaves msg empty and keeps the drawable set by the previous bind.
        switch (message.getStatus()) {
            case 0:
                msg = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                msg = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 2:
                msg = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 3:
                msg = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                msg = Tools.getCountDownString(Long.parseLong(message.getMsg()));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
        }

        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(msg);
    }

    private void handleMsgTypeCall(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultSize);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        String msg = "";
        // Same status mapping as the right-side call record, applied to the left-side views.
        switch (message.getStatus()) {
            case 0:
                msg = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                msg = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 2:
                msg = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 3:
                msg = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                msg = Tools.getCountDownString(Long.parseLong(message.getMsg()));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
        }

        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(msg);
    }

    private boolean handleImageAndTextWidth(boolean isRight, ChatMessageHolder holder, ChatMessage message, int maxWidth, int originalWidth) {
        boolean ret = false;

        RelativeLayout imageDetailFrameLayout = isRight ? holder.imageDetailFrameRightLayout : holder.imageDetailFrameLeftLayout;
        TextView imageMsg = isRight ? holder.imageMsgRight : holder.imageMsgLeft;

        // Default image-message width is 234dp, for example 468px at density 2.0.
        int defaultImageMsgWidth = (int)(234 * context.getResources().getDisplayMetrics().density);
        // Images wider than maxWidth or the default take their own width with a transparent
        // background, and the method returns false. Otherwise the default width and a background
        // chosen by forward type are applied, and it returns true.
        if (originalWidth > maxWidth || originalWidth > defaultImageMsgWidth) {
            imageDetailFrameLayout.getLayoutParams().width = originalWidth;
            imageDetailFrameLayout.setBackgroundResource(R.color.transparent);
            imageMsg.getLayoutParams().width = originalWidth;
        } else {
            imageDetailFrameLayout.getLayoutParams().width = defaultImageMsgWidth;
            imageMsg.getLayoutParams().width = defaultImageMsgWidth;
            if (getForwardType(message) == 0)
                imageDetailFrameLayout.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            else
                imageDetailFrameLayout.setBackgroundResource(R.color.imageMsgBackground);

            imageDetailFrameLayout.requestLayout();
            imageMsg.requestLayout();

            ret = true;
        }

        return ret;
    }

    /**
     * Binds an outgoing image or GIF message to the right-hand views. The message body is lenient
     * JSON: "thumb_path" is read for every message, "gif_key" for GIFs whose file is absent, and
     * "thumb_key" for images whose thumbnail file is absent. If any of these is missing, or any
     * parse step throws, the outer catch takes over. The read and status indicator at the end are
     * set whether or not that happens.
     */
    private void handleMsgTypeImageOwn(ChatMessageHolder holder, ChatMessage sms, MsgContentBean messageContentBean, boolean isDelayImageBmpp) {
        int textLength = 0;
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
            jsonReader.setLenient(true);
            JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();

            File thumbFile = new File(jsonObject.get("thumb_path").getAsString());
            File gifFile = new File("");
            if (jsonObject.get("gif_path") != null) {
                gifFile = new File(jsonObject.get("gif_path").getAsString());
            }
            String caption = "";
            if (jsonObject.get("msg") != null) {
                caption = jsonObject.get("msg").getAsString();
            }

            if (!caption.isEmpty()) {
                holder.imageMsgRight.setVisibility(View.VISIBLE);
                holder.imageMsgRight.setText(caption);
                holder.imageMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                Rect bounds = new Rect();
                CharSequence textSpan = holder.imageMsgRight.getText();
                holder.imageMsgRight.getPaint().getTextBounds(textSpan.toString(), 0, textSpan.length(), bounds);
                textLength = bounds.width();
            } else {
                holder.imageMsgRight.setVisibility(View.GONE);
            }

            int width = 0, height = 0;
            float aspectRatio = 0.0f;
            if (jsonObject.get("image_width") != null) {
                width = jsonObject.get("image_width").getAsInt();
            }
            if (jsonObject.get("image_height") != null) {
                height = jsonObject.get("image_height").getAsInt();
            }
            // This is width over height; for example, 1080 x 1920 gives 0.5625. If either size is
            // missing, the result is 0, Infinity or NaN, but it is only used when both sizes are
            // positive.
            aspectRatio = (width * 1.0f / (height * 1.0f));
            // The share icon is shown only for messages newer than the 30-day cutoff that are not
            // read-to-delete.
            if (sms.getTrTime() > expiredTime) {
                if (!sms.isReadToDeleteMsg()) {
                    holder.shareMediaImgRight.setVisibility(View.VISIBLE);
                }
            }
            int isExpired = 0;
            if (jsonObject.get("expired") != null) {
                isExpired = jsonObject.get("expired").getAsInt();
            }
            if (isGifMessage(sms)) {
                if (gifFile.exists()) {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    if (isDelayImageBmpp) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }
                    // Without stored sizes, the thumbnail is measured and the result is written
                    // back to the database. Later binds then take the cheaper aspect-ratio path.
                    if (width <= 0 || height <= 0) {
                        Point sizePoint = DataGenerator.measureImageSize(thumbFile);
                        holder.imgRight.getLayoutParams().width = sizePoint.x;
                        holder.imgRight.getLayoutParams().height = sizePoint.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(sms.getId(), jsonObject.toString());
                    } else {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
                        holder.imgRight.getLayoutParams().width = point.x;
                        holder.imgRight.getLayoutParams().height = point.y;
                    }
                    handleImageAndTextWidth(true, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);
                    GlideApp.with(context).load(gifFile).transform(new GlideRoundTransform(2))
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imgRight);
                } else {
                    if (width <= 0 || height <= 0) {
                        Point sizePoint = DataGenerator.measureImageSize(thumbFile);
                        holder.imgRight.getLayoutParams().width = sizePoint.x;
                        holder.imgRight.getLayoutParams().height = sizePoint.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(sms.getId(), jsonObject.toString());
                    } else {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
                        holder.imgRight.getLayoutParams().width = point.x;
                        holder.imgRight.getLayoutParams().height = point.y;
                    }
                    if (isExpired == 1) {
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
                    } else {
                        holder.expiredRightContainer.setVisibility(View.INVISIBLE);
                    }
                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);
                    holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);
                    // A missing "gif_key" throws here, and the outer catch then decides what is
                    // drawn.
                    String gifKey = jsonObject.get("gif_key").getAsString();
                    if (isExpired == 0) {
                        final ChatMessage gifMessage = holder.message;
                        // Only runs when the media has not expired. Once the GIF lands, the whole
                        // list is refreshed after 300 ms so this row rebinds and finds the file on
                        // disk.
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(), account, 6,
                                gifMessage, gifKey, new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        AndroidUtilities.runOnUIThread(() -> ChatMessageAdapter.this.notifyDataSetChanged(), 300L);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String reason) {
                                    }
                                });
                    }
                }
            } else {
                if (!thumbFile.exists()) {
                    // Fixed 146 dp placeholder while the thumbnail is fetched; at density 2.0 this
                    // is 292 px square.
                    holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);
                    String thumb_key = jsonObject.get("thumb_key").getAsString();
                    String downloadKey = thumb_key;
                    // An empty "thumb_key" means the thumbnail is fetched from "preview_image_url"
                    // instead, if that field is present.
                    if (thumb_key.length() == 0) {
                        if (jsonObject.has("preview_image_url")) {
                            downloadKey = jsonObject.get("preview_image_url").getAsString();
                        }
                    }
                    if (isExpired == 0) {
                        // The key is added before the request, so repeated binds during the
                        // download are ignored.
                        if (downloadFile.contains(downloadKey) == false) {
                            downloadFile.add(downloadKey);
                            if (thumb_key.length() == 0) {
                                getPreviewImage(holder, downloadKey);
                            } else {
                                final ChatMessage receivedMessages = holder.message;
                                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                    // The retry count is per listener. Retries pass this same
                                    // listener back in, so the count carries over between
                                    // attempts.
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object response) {
                                        try {
                                            // The message is parsed again from the captured
                                            // message, not the outer JSON, because the row may
                                            // have been rebound to another message by the time
                                            // this runs.
                                            JsonReader jsonReader = new JsonReader(new StringReader(receivedMessages.getMsg()));
                                            jsonReader.setLenient(true);

                                            JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();
                                            // Protected archives are extracted into "<downloaded
                                            // path>_folder". The first entry becomes the
                                            // thumbnail, and only then is the archive deleted. An
                                            // empty folder throws and is caught below.
                                            if (jsonObject.has("zip_password")) {
                                                ZipUtil.extractAll((String) response, response + "_folder"
                                                        , jsonObject.get("zip_password").getAsString());
                                                File outDir = new File(response + "_folder");
                                                jsonObject.addProperty("thumb_path", new File(outDir, outDir.list()[0]).getAbsolutePath());
                                                new File(response.toString()).delete();
                                            } else {
                                                jsonObject.addProperty("thumb_path", response.toString());
                                            }
                                            mDBManager.updateMessageById(
                                                    receivedMessages.getId(),
                                                    jsonObject.toString());
                                            mDBManager.updateMessageStatusIfNewer(
                                                    receivedMessages.getId(),
                                                    3);
                                            // The in-memory message is updated as well, so the
                                            // refresh that follows sees the new "thumb_path"
                                            // without reading the database.
                                            receivedMessages.setMsg(jsonObject.toString());
                                            notifyDataSetChanged();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            // Runs on success and on a parse or extract failure,
                                            // so a later bind can request the file again.
                                            downloadFile.remove(thumb_key);
                                        }

                                    }

                                    @Override
                                    public void onRequestFail(Exception error) {
                                        // Retries are made while the count is 0, 1 or 2, which
                                        // allows at most four attempts. A FileNotFoundException is
                                        // never retried.
                                        if (retry < 3 && !(error instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadFile(this, account,
                                                    PreferenceUtil.getInstance().getToken(account),
                                                    thumb_key, thumb_key, null, account);
                                        } else {
                                            downloadFile.remove(thumb_key);
                                        }
                                        retry++;
                                    }
                                }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                            }
                        }
                    }
                } else {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    if (isDelayImageBmpp) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }
                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);
                    Bitmap bitmap = null;
                    String cacheKey = thumbFile.getAbsolutePath();
                    SecureKeyUtil.getInstance();
                    // Bitmap cache entries are keyed by the Base64 form of the thumbnail's
                    // absolute path.
                    String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(cacheKey).getBytes());
                    bitmap = ImageCache.getInstance().getBitmapFromCache(key);

                    if (bitmap != null) {
                        holder.imgRight.getLayoutParams().width = bitmap.getWidth();
                        holder.imgRight.getLayoutParams().height = bitmap.getHeight();
                        holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
                        holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;
                        boolean hasMoreRightMessage = handleImageAndTextWidth(true, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
                        boolean isNoRotaionSquare = false;
                        if (!hasMoreRightMessage) {
                            if (getForwardType(sms) == 0) {
                                isNoRotaionSquare = true;
                            }
                        }
                        boolean isCommonText = caption.isEmpty();
                        // Rounded variants are cached per corner style and caption presence
                        String imageKey = key + "_" + (isNoRotaionSquare ? 1 : 0) + "_" + (isCommonText ? 1 : 0);
                        Bitmap _bitmap = imageCache.getBitmapFromCache(imageKey);
                        if (_bitmap == null) {
                            // The corner radius is 8 dp, which is 24 px at density 3.0.
                            int radius = (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
                            _bitmap = Tools.getRoundedCornerBitmap(bitmap, radius,
                                    isNoRotaionSquare == true ? true : false, isCommonText);
                        }
                        holder.imgRight.setImageBitmap(_bitmap);
                    } else {
                        // No cached bitmap, so the size comes from the stored metadata or from
                        // measuring the file; a measured size is written back.
                        if (width <= 0 || height <= 0) {
                            Point sizePoint = DataGenerator.measureImageSize(thumbFile);
                            holder.imgRight.getLayoutParams().width = sizePoint.x;
                            holder.imgRight.getLayoutParams().height = sizePoint.y;
                            jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                            jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                            mDBManager.updateMessageById(sms.getId(), jsonObject.toString());
                        } else {
                            Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
                            holder.imgRight.getLayoutParams().width = point.x;
                            holder.imgRight.getLayoutParams().height = point.y;
                        }

                        int widthNew = holder.imgRight.getLayoutParams().width;
                        int heightNew = holder.imgRight.getLayoutParams().height;
                        boolean hasMoreRightMessage_ = handleImageAndTextWidth(true, holder, sms, textLength, widthNew);
                        boolean isNoRotaionSquare_ = false;
                        if (!hasMoreRightMessage_) {
                            if (getForwardType(sms) == 0) {
                                isNoRotaionSquare_ = true;
                            }
                        }
                        boolean isCommonText_ = caption.isEmpty();
                        // The task arguments are strings: path, width, height, square flag and
                        // caption-empty flag. The two flags are 1 or 0, in the same order and
                        // meaning as the parts of the variant key above.
                        imageCache.newTask(context, holder.imgRight).
                                executeOnExecutor(Executors.getInstance(), thumbFile.getAbsolutePath(),
                                        String.valueOf(widthNew), String.valueOf(heightNew),
                                        String.valueOf(isNoRotaionSquare_ == true ? 1 : 0),
                                        String.valueOf(isCommonText_ == true ? 1 : 0));
                    }

                    if (isExpired == 1) {
                        holder.imgRightMask.setVisibility(View.VISIBLE);
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
                    }
                }
            }

            // Shared tail for every successful branch. Forwarding and frame decoration are applied
            // only after the image size has been settled.
            int forwardType = getForwardType(sms);
            int isSquare = forwardType == 0 ? 1 : 0;
            showContentFrameByType(holder, holder.imageFrameRight);
            enableImageDialogRightFrame(holder, holder.imageFrameRight, isSquare);
            handleRightForwardedMsgUI(holder, sms, holder.imageFrameRight);
            handleDialogFrameShoeHide(holder, sms, holder.imageFrameRight, caption.isEmpty());
            holder.imageFrameRight.setPadding(0, 0, 0, 0);
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.imgRightMask.setVisibility(View.GONE);
            holder.textVideoDurationRight.setVisibility(View.GONE);
            holder.textVideoSizeRight.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (sms.getStatus() == 4 || sms.getStatus() == 5) {
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.expiredRightContainer.setVisibility(View.VISIBLE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);
                handleImageAndTextWidth(true, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
            }
        }

        // Delivery indicator. A fromDevice of 3 or 4 gets a fixed icon, and any other value falls
        // through to the status switch.
        if (sms.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (sms.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (sms.getStatus()) {
                case 0:
                case 1:
                case 2:

                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A message still in status 0, 1 or 2 more than 900,000 ms (15 minutes) after
                    // its time is shown as failed.
                    if ((SyncTimeUtil.getTime() - sms.getTrTime()) > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        // Only one refresh is pending at a time, however many rows bind. After 10
                        // s the list is re-sorted, the unsent ids are recomputed and everything
                        // rebinds, so rows that pass the 15-minute mark switch to the failure
                        // icon.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10 * 1000);
                        }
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
                    if (sms.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(sms.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (sms.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(sms.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
            }
        }
    }

    private boolean isGifMessage(ChatMessage chatMessage) {
        MsgContentBean mcb = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType(), 0);
        // A message counts as gif when either the gif key or the gif path is non-empty.
        return !mcb.getGif_key().isEmpty() || !mcb.getGif_path().isEmpty();
    }

    private void handleMsgTypeImage(ChatMessageHolder holder, ChatMessage chatMessage, boolean isCacheExist) {
        int imageTextWidth = 0;
        String imageContent = "";
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

            // These start as placeholder files so a missing key leads into the not-exists branches
            // instead of a null check.
            File imageThumbFile = new File("");
            if (json.get("thumb_path") != null) imageThumbFile = new File(json.get("thumb_path").getAsString());

            File gifFile = new File("");
            if (json.get("gif_path") != null) gifFile = new File(json.get("gif_path").getAsString());

            if (json.get("msg") != null) imageContent = json.get("msg").getAsString();
            else imageContent = "";

            if (!imageContent.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(imageContent);
                // The px text size is applied before measuring, so the bounds match what will be
                // drawn. The width is then passed to handleImageAndTextWidth.
                holder.imageMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                // measure text size before image display.
                Rect text_bounds = new Rect();
                CharSequence textContent = holder.imageMsgLeft.getText();
                TextPaint paint = holder.imageMsgLeft.getPaint();
                paint.getTextBounds(textContent.toString(), 0, textContent.length(), text_bounds);
                imageTextWidth = text_bounds.width();
            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
                imageTextWidth = 0;
            }
            // measure image size.
            int imageWidth = json.get("image_width") != null ? json.get("image_width").getAsInt() : 0;
            int imageHeight = json.get("image_height") != null ? json.get("image_height").getAsInt() : 0;
            // Float division does not throw. A zero height gives NaN or Infinity, but the aspect
            // is only used when both dimensions are above zero.
            float imageAspect = (imageWidth * 1.F) / (imageHeight * 1.F);

            // This is true when the message time is later than the 30-day cutoff and the message
            // is not read-to-delete. Only in that case is the share icon made visible; nothing
            // here hides it again for a reused holder.
            boolean isTimeExpired = chatMessage.getTrTime() > expiredTime && !chatMessage.isReadToDeleteMsg();

            if (isTimeExpired) holder.shareMediaImgLeft.setVisibility(View.VISIBLE);

            // determine expired message. 1:expired, 0:not expired.
            int expired = json.get("expired") != null ? json.get("expired").getAsInt() : 0;

            int roundSide = 0;
            // determine image display mode.
            if (isGifMessage(chatMessage)) {
                roundSide = 1;

                if (gifFile.exists()) {
                    // show imageMsg in imgLeft for gif.
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);

                    // With a cache present, the previous drawable is cleared so a reused holder
                    // does not show old content while Glide loads.
                    if(isCacheExist) holder.imgLeft.setImageResource(android.R.color.transparent);

                    if (imageWidth > 0 && imageHeight > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(imageAspect, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        Point size = DataGenerator.measureImageSize(imageThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;

                        // When the message carries no dimensions, the measured layout size is
                        // saved into the message. Later binds then take the aspect-ratio path
                        // instead of measuring the file again. The values saved are display sizes,
                        // not source pixels.
                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(chatMessage.getId(), json.toString());
                    }
                    handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);

                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);

                    GlideApp.with(context)
                            .load(gifFile)
                            .transform(new GlideRoundTransform(2))
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.imgLeft);

                } else {
                    if (imageWidth > 0 && imageHeight > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(imageAspect, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        Point size = DataGenerator.measureImageSize(imageThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;

                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(chatMessage.getId(), json.toString());
                    }

                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);
                    } else {
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    }

                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);

                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                    // gif_key has to be present here. A message marked as gif only by gif_path
                    // makes this throw, and the outer catch draws the placeholder.
                    String keyToDownload = json.get("gif_key").getAsString();
                    if (expired == 0) {

                        ChatMessage m = holder.message;
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(),
                                account, 6, m, keyToDownload,
                                new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        // The rebind is delayed 300 ms on the UI thread; the next
                                        // bind should find gifFile present and load it through
                                        // Glide.
                                        AndroidUtilities.runOnUIThread(() -> notifyDataSetChanged(), 300);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String errorMessage) {

                                    }
                                });
                    }
                }
            } else {
                // show imageMsg in frameLayout.
                if (!imageThumbFile.exists()) {
                    roundSide = 1;
                    // find http to download.
                    holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);
                    } else {
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    }

                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);

                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                    String imageKey = json.get("thumb_key").getAsString();
                    String previewImageUrl = imageKey;
                    // preview_image_url is only used when thumb_key is empty. Whichever string
                    // wins also serves as the key in downloadFile.
                    if (previewImageUrl.length() == 0 && json.has("preview_image_url")) {
                        previewImageUrl = json.get("preview_image_url").getAsString();
                    }
                    // The key is recorded before the request starts, so a rebind while the
                    // download is still running does not start a second one. In the downloadFile
                    // branch the key is always imageKey, because previewImageUrl only differs when
                    // imageKey is empty.
                    if (expired == 0 && !downloadFile.contains(previewImageUrl)) {
                        downloadFile.add(previewImageUrl);

                        if (imageKey.length() == 0) {
                            getPreviewImage(holder, previewImageUrl);

                        } else {
                            ChatMessage m = holder.message;
                            FileManager.getInstance().downloadFile(
                                    new AccountManager.OnResponseListener() {
                                        // The listener passes itself back to downloadFile on each
                                        // retry, so this counter survives between attempts. With
                                        // retry at 0, 1 and 2 it re-requests, which allows at most
                                        // four attempts in all. A FileNotFoundException stops the
                                        // retries at once.
                                        int retry = 0;

                                        @Override
                                        public void onRequestSuccess(Object downloadFilePath) {
                                            try {
                                                // The message is parsed again from the held message,
                                                // not from the outer json, so the stored thumb_path
                                                // is added to whatever the message holds when the
                                                // download finishes.
                                                JsonReader reader = new JsonReader(new StringReader(m.getMsg()));
                                                reader.setLenient(true);
                                                JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

                                                if (json.has("zip_password")) {
                                                    String password = json.get("zip_password").getAsString();
                                                    String sharedFilePath = (String) downloadFilePath;
                                                    String decodedFilePath = downloadFilePath + "_folder";

                                                    ZipUtil.extractAll(sharedFilePath, decodedFilePath, password);
                                                    File zipFile = new File(decodedFilePath);
                                                    // This takes the first name listed in the extracted
                                                    // folder, so the archive is expected to hold one
                                                    // image. An empty folder throws and is caught below.
                                                    File imageFile = new File(zipFile, zipFile.list()[0]);

                                                    json.addProperty("thumb_path", imageFile.getAbsolutePath());

                                                    File oldFile = new File(downloadFilePath.toString());
                                                    // The downloaded archive is deleted once extracted;
                                                    // only the extracted image is kept.
                                                    oldFile.delete();
                                                } else {
                                                    json.addProperty("thumb_path", downloadFilePath.toString());
                                                }
                                                // update database
                                                mDBManager.updateMessageById(m.getId(), json.toString());
                                                // This updates the in-memory message as well as the
                                                // database, so the rebind triggered next finds
                                                // thumb_path and takes the file-exists branch.
                                                m.setMsg(json.toString());
                                                notifyDataSetChanged();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                // The key is released on both success and failure,
                                                // so a failed extraction or parse lets a later bind
                                                // try again.
                                                downloadFile.remove(imageKey);
                                            }
                                        }

                                        @Override
                                        public void onRequestFail(Exception e) {
                                            if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                                FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), imageKey, imageKey, null, account);
                                            } else {
                                                downloadFile.remove(imageKey);
                                            }
                                            retry++;
                                        }
                                    }, account, PreferenceUtil.getInstance().getToken(account), imageKey, imageKey, null, account);
                        }
                    }
                } else {
                    roundSide = 1;
                    // file exist.
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    // reset holder status
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);

                    if(isCacheExist) holder.imgLeft.setImageResource(android.R.color.transparent);

                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);

                    SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
                    // The cache key is the Base64 of the thumbnail's absolute path, so the same
                    // file always maps to the same entry.
                    byte[] decryptedMsg = String.valueOf(imageThumbFile.getAbsolutePath()).getBytes();
                    String keyWord = secureKeyUtil.encodeMessageToBase64(decryptedMsg);

                    Bitmap memoryCache = ImageCache.getInstance().getBitmapFromCache(keyWord);
                    if (memoryCache == null) {
                        if (imageWidth > 0 && imageHeight > 0) {
                            Point size = DataGenerator.getImageWidthHeightByAspectRatio(imageAspect, 0.80689657F);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;
                        } else {
                            Point size = DataGenerator.measureImageSize(imageThumbFile);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;

                            json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                            json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                            mDBManager.updateMessageById(chatMessage.getId(), json.toString());
                        }
                        int imageWidthTemp = holder.imgLeft.getLayoutParams().width;
                        int imageHeightTemp = holder.imgLeft.getLayoutParams().height;
                        // initial flag.
                        boolean applyDialogFrameWidth = !handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, imageWidthTemp);

                        boolean isShowShoe = applyDialogFrameWidth && getForwardType(chatMessage) == 0;
                        boolean isNoMessageContent = imageContent.isEmpty();

                        // An unreadable file is taken as still downloading. A blank image is shown
                        // and the list is rebound after 300 ms, and this repeats on every bind
                        // until the file becomes readable.
                        if (Tools.isImageFileReadable(imageThumbFile)) {
                            imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), new String[]{
                                    imageThumbFile.getAbsolutePath(),
                                    String.valueOf(imageWidthTemp),
                                    String.valueOf(imageHeightTemp),
                                    String.valueOf(isShowShoe ? 1 : 0),
                                    String.valueOf(isNoMessageContent ? 1 : 0)
                            });
                        } else {
                            Log.d(TAG, "wait for download image");
                            holder.imgLeft.setImageResource(android.R.color.transparent);
                            AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                        }
                    } else {
                        // A cached bitmap already has its display size, so its dimensions set the
                        // layout, and the mask is matched to them.
                        holder.imgLeft.getLayoutParams().width = memoryCache.getWidth();
                        holder.imgLeft.getLayoutParams().height = memoryCache.getHeight();
                        holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                        holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;

                        boolean applyDialogFrameWidth = !handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);

                        boolean isShowShoe = applyDialogFrameWidth && getForwardType(chatMessage) == 0;
                        boolean isNoMessageContent = imageContent.isEmpty();

                        // The rounded variant is cached per shoe and no-text flags, for example
                        // key + "_1_0" for a shoe with text present.
                        String newKey = keyWord + "_" + (isShowShoe ? 1 : 0) + "_" + (isNoMessageContent ? 1 : 0);
                        Bitmap imageBitmap = imageCache.getBitmapFromCache(newKey);

                        if (imageBitmap == null) {
                            float density = SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
                            // The corner radius is 8 dp; at density 2.0 that is 16 px.
                            int cornerRadius = (int) (8 * density);
                            imageBitmap = Tools.getRoundedCornerBitmap(memoryCache, cornerRadius, (isShowShoe ? 1 : 0) == 1, (isNoMessageContent ? 1 : 0) == 1);
                        }
                        holder.imgLeft.setImageBitmap(imageBitmap);
                    }
                    if (expired == 1) {
                        holder.imgLeftMask.setVisibility(View.VISIBLE);
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                    }
                }
            }

            // roundSide is passed only for messages with forward type 0; any other type gets 0.
            boolean responseShoeView = getForwardType(chatMessage) == 0;

            showContentFrameByType(holder, holder.imageFrameLeft);
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, responseShoeView ? roundSide : 0);
            handleLeftForwardedMsgUI(holder, chatMessage, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, chatMessage, holder.imageFrameLeft, imageContent.isEmpty());

            holder.imageFrameLeft.setPadding(0, 0, 0, 0);

            holder.imgLeftMask.setVisibility(View.GONE);

            // shield text video duration and video size.
            holder.textVideoDurationLeft.setVisibility(View.GONE);
            holder.textVideoSizeLeft.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();

            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);

            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

            handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);
        }
    }

    /**
     * Full-screen layout: all three bubble rows are hidden and the image height is the screen
     * width minus 10 dp. For example, at 1080 px wide and density 3.0 the height is 1080 - 30 =
     * 1050.
     */
    private void handleMsgTypeFullScreenImage(ChatMessageHolder holder, Date resourceReceivedTime) {
        holder.textAnnounce.setVisibility(View.GONE);

        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);

        holder.fullScreenImageMessage.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int headSpace = (int) (10 * metrics.density);
        holder.fullScreenImage.getLayoutParams().height = screenWidth - headSpace;

        holder.fullScreenReadTimeText.setText(timeFormat.format(resourceReceivedTime));

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

            // thumb_path is required here; without it the catch below leaves the image unset.
            File imageFile = new File(json.get("thumb_path").getAsString());

            if (imageFile.exists()) {
                if (Tools.isImageFileReadable(imageFile)) {
                    Tools.displayImageFromFilePathWithCache(context, holder.fullScreenImage, imageFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "wait for download picture");
                    holder.fullScreenImage.setImageResource(android.R.color.transparent);
                    AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                }
            } else {
                // find http to download
                String keyToDownload = json.get("thumb_key").getAsString();
                String previewImageUrl = keyToDownload;
                // Unlike the inline image path, preview_image_url is read without a has() check,
                // so it must exist whenever thumb_key is empty.
                if (previewImageUrl.length() == 0) {
                    previewImageUrl = json.get("preview_image_url").getAsString();
                }
                // This path starts the download whatever the expired flag says; the inline image
                // path requires expired == 0.
                if (!downloadFile.contains(previewImageUrl)) {
                    downloadFile.add(previewImageUrl);

                    if (keyToDownload.length() == 0) {
                        getPreviewImage(holder, previewImageUrl);
                    } else {
                        ChatMessage m = holder.message;
                        FileManager.getInstance().downloadFile(
                                new AccountManager.OnResponseListener() {
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object downloadFilePath) {
                                        try {
                                            JsonReader reader = new JsonReader(new StringReader(m.getMsg()));
                                            reader.setLenient(true);
                                            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

                                            if (json.has("zip_password")) {
                                                String password = json.get("zip_password").getAsString();
                                                String sharedFilePath = (String) downloadFilePath;
                                                String decodedFilePath = downloadFilePath + "_folder";
                                                ZipUtil.extractAll(sharedFilePath, decodedFilePath, password);
                                                File zipFile = new File(decodedFilePath);
                                                File imageFile = new File(zipFile, zipFile.list()[0]);

                                                json.addProperty("thumb_path", imageFile.getAbsolutePath());

                                                File oldFile = new File(downloadFilePath.toString());
                                                oldFile.delete();
                                            } else {
                                                json.addProperty("thumb_path", downloadFilePath.toString());
                                            }
                                            // update database
                                            mDBManager.updateMessageById(m.getId(), json.toString());
                                            m.setMsg(json.toString());
                                            notifyDataSetChanged();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // This is the same key added above in this branch,
                                            // since previewImageUrl equals keyToDownload whenever
                                            // keyToDownload is non-empty.
                                            downloadFile.remove(keyToDownload);
                                        }
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), keyToDownload, keyToDownload, null, account);
                                        } else {
                                            downloadFile.remove(keyToDownload);
                                        }
                                        retry++;
                                    }
                                }, account, PreferenceUtil.getInstance().getToken(account), keyToDownload, keyToDownload, null, account);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders an own voice message. If it is the one playing, it shows the live position and pause
     * or play state. Otherwise it shows the duration stored in the message JSON and a reset
     * progress bar.
     */
    private void handleMsgTypeVoiceOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageRight);
        enableDialogRightFrame(holder, holder.audioMessageRight);
        handleRightForwardedMsgUI(holder, message, holder.audioMessageRight);

        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);
        int[] countDown = new int[1];

        // Messages are matched by id, not by reference, because the holder's ChatMessage may be a
        // different object for the same message.
        if (playingMessage != null && message.getId() == playingMessage.getId()) {
            if (isMediaPasuing) {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_play));
            } else {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_pause));
            }
            // This assumes mediaPlayer is non-null whenever playingMessage is set.
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());

            countDown[0] = 0;

            // The runnable checks holder.message rather than the captured message, because a
            // recycled holder may be rebound to another message. Once the holder shows another
            // message or playback stops, it no longer reposts itself and the 100 ms updates end.
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationRight.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                    R.drawable.button_send_voice_play));
            holder.audioProgressRight.setProgress(0);
            try {
                // The message body is JSON, parsed leniently. A missing voice_duration throws from
                // get(...).getAsLong() and falls through to a 0 duration.
                JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
                jsonReader.setLenient(true);
                Long duration = (new JsonParser()).parse(jsonReader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationRight.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationRight.setText(Tools.getCountDownString(0));
            }
        }

        //Set Status
        holder.textRead.setVisibility(View.VISIBLE);
        // For voice, 0 and 1 are pending. 2 shows the read-to-delete countdown or nothing, 3 shows
        // empty text, and 4 shows the read or fire icon. Any other value only clears the text.
        switch (message.getStatus()) {
            case 0:
            case 1:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // 15 * 60 * 1000 = 900,000 ms. A message still pending after 15 minutes shows the
                // failure icon instead of the sending icon.
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // Only one delayed refresh is pending at a time, shared by every row in a
                    // sending state. After 10 s the list is re-sorted and rebound. A row still
                    // sending then posts the next refresh, so this repeats every 10 s until its
                    // status changes or 15 minutes pass.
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
            case 2:
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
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

    /**
     * Renders a received voice message. The unplayed marker is shown when play status is 0.
     */
    private void handleMsgTypeVoice(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageLeft);
        enableDialogLeftFrame(holder, holder.audioMessageLeft);
        handleLeftForwardedMsgUI(holder, message, holder.audioMessageLeft);

        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }
        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        // This follows the same playback rule as the own voice message, using the left-side views.
        if (playingMessage != null && playingMessage.getId() == message.getId()) {
            if (isMediaPasuing) {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_play));
            } else {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_pause));
            }

            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId()
                                && mediaPlayer.isPlaying()) {
                            holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationLeft.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                    R.drawable.button_send_voice_play));
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
                jsonReader.setLenient(true);
                Long duration = (new JsonParser()).parse(jsonReader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationLeft.setText(Tools.getCountDownString(0));
            }
        }
    }

    /**
     * Renders an own video message: size and duration labels, transfer progress, thumbnail with
     * caching and rounding, expired placeholder, and delivery status. fMoveIn forces clearing of
     * the old thumbnail.
     */
    private void handleMsgTypeVideoOwn(ChatMessageHolder holder, ChatMessage message, boolean fMoveIn) {
        showContentFrameByType(holder, holder.videoFrameRight);
        enableDialogRightFrame(holder, holder.videoFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameRight);

        holder.videoFrameRight.setPadding(0, 0, 0, 0);

        holder.textRead.setVisibility(View.INVISIBLE);
        holder.videoProgressRight.setVisibility(View.GONE);

        handleRightForwardedMsgUI(holder, message, holder.videoFrameRight);

        try {
            JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));

            jsonReader.setLenient(true);
            JsonObject videoMsgObj = new JsonParser().parse(jsonReader).getAsJsonObject();

            // The size label appears only when video_size is present and positive.
            if (videoMsgObj.get("video_size") != null && videoMsgObj.get("video_size").getAsLong() > 0) {
                Double videoSize = videoMsgObj.get("video_size").getAsDouble();

                setFileSize(holder.textVideoSizeRight, videoSize);
            } else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if (videoMsgObj.get("video_duration") != null && videoMsgObj.get("video_duration").getAsLong() > 0) {
                long videoDuration = videoMsgObj.get("video_duration").getAsLong();
                // The minutes are not wrapped at 60. 125,000 ms shows "02:05", and 3,900,000 ms
                // shows "65:00".
                long seconds = (int) (videoDuration / 1000) % 60;
                long minutes = (int) ((videoDuration / (1000 * 60)));
                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            int oldImageW = videoMsgObj.get("image_width") != null ? videoMsgObj.get("image_width").getAsInt() : 0;
            int oldImageH = videoMsgObj.get("image_height") != null ? videoMsgObj.get("image_height").getAsInt() : 0;
            // For 1280x720 this gives about 1.78. If either dimension is 0, the result is NaN or
            // Infinity, but it is only used when both are positive.
            float imageAspectRatio = oldImageW * 1.0f / (oldImageH * 1.0f);

            String videoFailePath = videoMsgObj.get("video_path") != null ? videoMsgObj.get("video_path").getAsString() : "";
            File videoFile = new File(videoFailePath);
            int expired = videoMsgObj.get("expired") != null ? videoMsgObj.get("expired").getAsInt() : 0;
            // The share button is shown only for messages newer than the 30-day cutoff that are
            // not read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }

            if (videoFile.exists()) {
                holder.videoStatusRight.setVisibility(View.VISIBLE);
                holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                holder.videoProgressRight.setVisibility(View.GONE);
                // An upload in progress for this message id replaces the play icon with the upload
                // percentage.
                if (DataManager.getInstance().getUploadVideoMessage().containsKey(message.getId())) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getUploadVideoMessage().get(holder.message.getId()));
                }
            } else {
                holder.videoStatusRight.setImageResource(R.drawable.img_video_download);

                // If no download is running, an expired video hides the download icon. Otherwise
                // the download progress kept by message id replaces it.
                if (!DataManager.getInstance().getDownloadingVideoMessage().containsKey(message.getId())) {
                    if (expired == 1) {
                        //expired video
                        holder.videoStatusRight.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusRight.setVisibility(View.VISIBLE);
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
                }
            }

            // A missing thumb_path throws here and lands in the catch at the end, which draws the
            // 146 dp expired placeholder.
            File videoThumbFile = new File(videoMsgObj.get("thumb_path").getAsString());
            if (videoThumbFile.exists()) {
                // thumb is already downloaded.
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);
                if (fMoveIn || message.getStatus() == 1) {
                    // The thumbnail is cleared first so that a recycled view does not show the
                    // previous message's image while the new one loads.
                    holder.videoRight.setImageResource(android.R.color.transparent); // clear old image
                }
                holder.videoRight.setTag(holder.videoRightMask);

                SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();

                String cacheKey = secureKeyUtil.encodeMessageToBase64(videoThumbFile.getAbsolutePath().getBytes());
                Bitmap cachedImage = imageCache.getBitmapFromCache(cacheKey);

                if (cachedImage == null) {
                    // Stored dimensions give the size from the aspect ratio. Otherwise the
                    // thumbnail file is measured, and the result is written back into the JSON so
                    // later binds take the first path.
                    if (oldImageW > 0 && oldImageH > 0) {
                        Point imageSize = DataGenerator.getImageWidthHeightByAspectRatio(imageAspectRatio, 0.80689657f);

                        holder.videoRight.getLayoutParams().width = imageSize.x;
                        holder.videoRight.getLayoutParams().height = imageSize.y;
                    } else {
                        Point imageSize = DataGenerator.measureImageSize(videoThumbFile);

                        holder.videoRight.getLayoutParams().width = imageSize.x;
                        holder.videoRight.getLayoutParams().height = imageSize.y;
                        videoMsgObj.addProperty("image_width", holder.videoRight.getLayoutParams().width);
                        videoMsgObj.addProperty("image_height", holder.videoRight.getLayoutParams().height);
                    }

                    // The message JSON is written to the database whenever the thumbnail is not
                    // cached, even when no property was added.
                    mDBManager.updateMessageById(message.getId(), videoMsgObj.toString());

                    int width = holder.videoRight.getLayoutParams().width;
                    int height = holder.videoRight.getLayoutParams().height;
                    boolean fIsTextMessage = getForwardType(message) == 0;
                    boolean fIsImage = true;

                    holder.videoRightMask.getLayoutParams().width = width;
                    holder.videoRightMask.getLayoutParams().height = height;

                    // The task receives only strings: path, width, height, then 1 or 0 for the
                    // text-forward flag and 1 or 0 for the image flag.
                    imageCache.newTask(context, holder.videoRight)
                            .executeOnExecutor(Executors.getInstance(), videoThumbFile.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(fIsTextMessage ? 1 : 0),
                            String.valueOf(fIsImage ? 1 : 0));
                } else {
                    holder.videoRight.getLayoutParams().width = cachedImage.getWidth();
                    holder.videoRight.getLayoutParams().height = cachedImage.getHeight();
                    holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                    holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;

                    boolean fIsTextMessage = (getForwardType(message) == 0);
                    // The rounded variant has its own cache key. For example, base key K with
                    // forward type 0 gives "K_1_1", and any other forward type gives "K_0_1".
                    String roundCacheKey = cacheKey + "_" + (fIsTextMessage ? 1 : 0) + "_1";
                    Bitmap roundCacheImage = imageCache.getBitmapFromCache(roundCacheKey);

                    // The 8 dp corner radius is converted to pixels. At density 3.0 that is 24 px.
                    float cornerX = SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8;
                    boolean fIsImage = true;

                    if (roundCacheImage == null) {
                        // If the rounded variant is not cached, it is rounded here from the cached
                        // thumbnail.
                        roundCacheImage = Tools.getRoundedCornerBitmap(cachedImage, (int) cornerX, fIsTextMessage ? true : false, fIsImage);
                    }

                    holder.videoRight.setImageBitmap(roundCacheImage);
                }

                // An expired video still shows its cached or downloaded thumbnail, with the
                // expired icon laid over it.
                if (expired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (fMoveIn) {
                    holder.videoRight.setImageResource(android.R.color.transparent); // clear old image
                    holder.videoRightMask.setImageResource(android.R.color.transparent);
                }

                String thumbKey = videoMsgObj.get("thumb_key").getAsString();
                String downloadKey = thumbKey;

                // An empty thumb_key falls back to preview_image_url when that property exists. A
                // missing thumb_key throws and reaches the catch below.
                if (thumbKey.length() == 0 && videoMsgObj.has("preview_image_url")) {
                    downloadKey = videoMsgObj.get("preview_image_url").getAsString();
                }

                if (expired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                    // This is a fixed 146 dp square in pixels. At density 2.0 that is 292 x 292.
                    holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                } else if (thumbKey.length() == 0) {
                    com.cymevia.securecomm.db.data.ChatMessage msg = holder.message;
                    DownloadService downloadService = DownloadService.getInstance(account);
                    downloadService.addDownloadTask(holder.message.getId(), account, 2, msg, downloadKey, new DownloadService.DownloadServiceListener() {
                        @Override
                        public void onDownloaded(long id) {
                            AndroidUtilities.runOnUIThread(() -> ChatMessageAdapter.this.notifyDataSetChanged(), 300);
                        }

                        @Override
                        public void onDownloadFailed(long id, String error) {

                        }
                    });
                } else {
                    // With a thumb key, VideoDownloader fetches the thumbnail for the whole
                    // message.
                    VideoDownloader downloader = new VideoDownloader(context);
                    downloader.downloadVideoThumb(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }

        // Video status numbering differs from voice. 404 is an immediate failure, and 0 to 3 are
        // all treated as pending with the 15-minute timeout. 4, 5 and 6 are drawn like voice
        // statuses 2, 3 and 4.
        switch (message.getStatus()) {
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
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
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
            case 4:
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
            case 5:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            case 6:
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

    /**
     * Binds an incoming video row from the message JSON. It covers size, duration, local file or
     * download state, and thumbnail from cache, file or download. Any exception leaves the expired
     * placeholder.
     */
    private void handleMsgTypeVideo(ChatMessageHolder holder, ChatMessage message,
                                                  MsgContentBean messageBean, boolean resetImages) {
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameLeft);
        holder.videoFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder, message, holder.videoFrameLeft);
        holder.videoProgressLeft.setVisibility(View.GONE);
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonElement json = new JsonParser().parse(reader);
            JsonObject jsonObject = json.getAsJsonObject();
            // getAsLong throws on a non-numeric value. That is caught below. The size is read as a
            // double and passed on only when positive.
            if (jsonObject.get("video_size") != null && jsonObject.get("video_size").getAsLong() > 0) {
                double size = jsonObject.get("video_size").getAsDouble();
                setFileSize(holder.textVideoSizeLeft, size);
            } else {
                holder.textVideoSizeLeft.setVisibility(View.GONE);
            }
            if (jsonObject.get("video_duration") != null && jsonObject.get("video_duration").getAsLong() > 0) {
                long videoDuration = jsonObject.get("video_duration").getAsLong();
                // Minutes are not wrapped at 60. For example, 125,000 ms shows "02:05", and
                // 3,725,000 ms shows "62:05".
                long seconds = (int) (videoDuration / 1000) % 60;
                long minutes = (int) ((videoDuration / (1000 * 60)));

                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.textVideoDurationLeft.setVisibility(View.GONE);
            }

            int videoWidth = jsonObject.get("image_width") != null ? jsonObject.get("image_width").getAsInt() : 0;
            int videoHeight = jsonObject.get("image_height") != null ? jsonObject.get("image_height").getAsInt() : 0;
            // With a zero height this yields Infinity or NaN. It is only used when both dimensions
            // are positive.
            float videoAspectRatio = videoWidth * 1.0f / (videoHeight * 1.0f);
            String videoPath = jsonObject.get("video_path") != null ? jsonObject.get("video_path").getAsString() : "";
            File videoFile = new File(videoPath);
            int expired = jsonObject.get("expired") != null ? jsonObject.get("expired").getAsInt() : 0;
            // The share icon is only turned on for messages newer than the cutoff that are not
            // read-to-delete. This code never hides it.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }
            if (videoFile.exists()) {
                holder.videoStatusLeft.setVisibility(View.VISIBLE);
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                holder.videoProgressLeft.setVisibility(View.GONE);
            } else {
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                // While an id is in the downloading map, its value is drawn as progress in place
                // of the status icon.
                if (!DataManager.getInstance().getDownloadingVideoMessage().containsKey(message.getId())) {
                    // With expired set to 1 and no local file, no download icon is offered.
                    if (expired == 1) {
                        holder.videoStatusLeft.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusLeft.setVisibility(View.VISIBLE);
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                    holder.videoProgressLeft.setVisibility(View.VISIBLE);
                    // The progress value comes from the map entry for this message id.
                    holder.videoProgressLeft.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
                }
            }

            // thumb_path is required. Its absence throws and falls to the placeholder in the
            // catch.
            File imageThumbFile = new File(jsonObject.get("thumb_path").getAsString());
            if (imageThumbFile.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);
                // Clearing first keeps a recycled view from showing another message's thumbnail
                // while the new one loads.
                if (resetImages) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                }
                holder.videoLeft.setTag(holder.videoLeftMask);
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imageThumbFile.getAbsolutePath()).getBytes());
                Bitmap bitmap = this.imageCache.getBitmapFromCache(cacheKey);
                if (bitmap == null) {
                    // Known dimensions give the size from the aspect ratio. Otherwise the
                    // thumbnail file itself is measured.
                    if (videoWidth > 0 && videoHeight > 0) {
                        Point p = DataGenerator.getImageWidthHeightByAspectRatio(videoAspectRatio, 0.80689657F);
                        holder.videoLeft.getLayoutParams().width = p.x;
                        holder.videoLeft.getLayoutParams().height = p.y;
                    } else {
                        Point result = DataGenerator.measureImageSize(imageThumbFile);
                        holder.videoLeft.getLayoutParams().width = result.x;
                        holder.videoLeft.getLayoutParams().height = result.y;
                        // The measured size is written back into the message JSON so later binds
                        // can take the aspect-ratio branch without measuring the file again.
                        jsonObject.addProperty("image_width", holder.videoLeft.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.videoLeft.getLayoutParams().height);
                    }
                    // On every cache miss the message JSON is stored again, even when nothing in
                    // it changed.
                    mDBManager.updateMessageById(message.getId(), jsonObject.toString());

                    int width = holder.videoLeft.getLayoutParams().width;
                    int height = holder.videoLeft.getLayoutParams().height;
                    int isOwnMsg = getForwardType(message) == 0 ? 1 : 0;

                    // The mask is sized to match the thumbnail exactly so it covers the same area.
                    holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                    holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    imageCache.newTask(context, holder.videoLeft).executeOnExecutor(Executors.getInstance(),
                            new String[]{imageThumbFile.getAbsolutePath(),
                                    String.valueOf(width),
                                    String.valueOf(height),
                                    String.valueOf(isOwnMsg),
                                    String.valueOf(1)
                            });
                } else {
                    // On a cache hit the view takes the cached bitmap's own pixel size.
                    holder.videoLeft.getLayoutParams().width = bitmap.getWidth();
                    holder.videoLeft.getLayoutParams().height = bitmap.getHeight();
                    holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                    holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    int isOwnMsg;
                    if (getForwardType(message) == 0) {
                        isOwnMsg = 1;
                    } else {
                        isOwnMsg = 0;
                    }
                    // For example, the key is the base64 path followed by "_1_1" for own messages
                    // and "_0_1" otherwise. The parts mirror the isOwnMsg value and the trailing
                    // "1" passed to the load task.
                    String maskKey = cacheKey + "_" + isOwnMsg + "_" + "1";
                    Bitmap bitmapAvatar = this.imageCache.getBitmapFromCache(maskKey);
                    // A rounded bitmap built here is not put into the cache by this code, so it is
                    // rebuilt on each bind until the key is present.
                    if (bitmapAvatar == null) {
                        // The corner radius is 8 dp in pixels. For example, density 3.0 gives 24
                        // px.
                        int cornerRadius = (int) (SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8);
                        bitmapAvatar = Tools.getRoundedCornerBitmap(bitmap, cornerRadius, isOwnMsg == 1, true);
                    }
                    holder.videoLeft.setImageBitmap(bitmapAvatar);
                }

                // An expired video with a thumbnail still shows the thumbnail, with the expired
                // overlay on top.
                if (expired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (resetImages) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeftMask.setImageResource(android.R.color.transparent);
                }
                String imageThumbKey = jsonObject.get("thumb_key").getAsString();
                String previewImagePath = imageThumbKey;
                // The preview URL is used only when thumb_key is empty.
                if (previewImagePath.length() == 0 && jsonObject.has("preview_image_url")) {
                    previewImagePath = jsonObject.get("preview_image_url").getAsString();
                }

                if (expired == 1) {
                    // The placeholder is 146 dp square. For example, density 2.0 gives 292 px.
                    holder.videoLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
                    holder.videoLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);

                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                } else {
                    // The path is recorded before the request, so rebinding the same row, or
                    // another row with the same path, does not start a second download for this
                    // adapter.
                    if (!downloadFile.contains(previewImagePath)) {
                        downloadFile.add(previewImagePath);
                        // An empty thumb_key means only a preview URL is available. That goes
                        // through getPreviewImage instead of the download service.
                        if (imageThumbKey.length() == 0) {
                            getPreviewImage(holder, previewImagePath);
                        } else {
                            DownloadService.getInstance(account).addDownloadTask(holder.message.getId(),
                                    account, 2, message, imageThumbKey, new DownloadService.DownloadServiceListener() {
                                        @Override
                                        public void onDownloaded(long id) {
                                            // Rebinding after the download lets the thumbnail file
                                            // exist on the next pass, so the cached or load-task
                                            // branch runs.
                                            AndroidUtilities.runOnUIThread(() -> ChatMessageAdapter.this.notifyDataSetChanged(), 300);
                                        }

                                        @Override
                                        public void onDownloadFailed(long id, String error) {
                                        }
                                    });
                        }
                    }
                }
            }
        } catch (Exception e) {
            holder.videoLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
            holder.videoLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);

            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }

    }

    /**
     * Binds an outgoing GIF row and its delivery indicator, with the padding removed.
     */
    private void handleMsgTypeGifOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameRight);
        getMediaByGiphyId(message, true);
        holder.gifFrameRight.setPadding(0, 0, 0, 0);
        // fromDevice 3 shows the schedule icon and 4 the broadcast icon. Both take precedence over
        // the status switch below.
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
                    // A message still in status 0 after 15 min (900,000 ms) is shown as failed
                    // instead of sending.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only one delayed refresh is pending at a time across all rows. After 10
                        // s the list is re-sorted and rebound, so pending rows are checked again.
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
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * Binds an incoming GIF row. The media is fetched by its id with false for the own flag.
     */
    private void handleMsgTypeGif(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameLeft);
        getMediaByGiphyId(message, false);
    }

    /**
     * Binds an outgoing file row: transfer progress or expired state, name, icon, size and
     * delivery indicator.
     */
    private void handleMsgTypeFileOwn(ChatMessageHolder holder, ChatMessage message,
                                                    MsgContentBean messageBean) {
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);
        holder.fileFrameRight.setPadding(0, 0, 0, 0);
        handleRightForwardedMsgUI(holder, message, holder.fileFrameRight);
        // Unlike the video handler, a parse error or non-object JSON is not caught here and
        // propagates out of the bind.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonElement json = new JsonParser().parse(reader);
        JsonObject jsonObject = json.getAsJsonObject();
        int expired = jsonObject.get("expired") != null ? jsonObject.get("expired").getAsInt() : 0;
        // Upload progress is checked first. If a message id is in both maps, the upload percentage
        // is the one shown.
        if (DataManager.getInstance().getUploadingFileMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId()));
            // The stored value is a percentage. For example, 42 shows "42 % ".
            holder.textFileProgressRight.setText(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId()) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if (DataManager.getInstance().getDownloadingFileMessage() != null) {
                holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
                holder.textFileProgressRight.setText(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()) + " % ");
                holder.fileProgressRight.setVisibility(View.VISIBLE);
            }
        } else if (expired == 1) {
            holder.fileProgressRight.setVisibility(View.INVISIBLE);
            holder.textFileProgressRight.setText("Expired");
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.GONE);
            holder.fileMaskRight.setBackground(null);
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
        }
        String fileName = jsonObject.get("file_name") != null ? jsonObject.get("file_name").getAsString() : "";
        holder.textFileNameRight.setText(fileName);

        int fileIconResource = Tools.getFileIconResource(fileName);
        holder.fileImageRight.setImageResource(fileIconResource);
        // The size label is hidden unless file_size is present and above zero.
        if (jsonObject.get("file_size") != null && jsonObject.get("file_size").getAsLong() > 0) {
            double size = jsonObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeRight, size);
        } else {
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);
        }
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
            // The status numbers here differ from the GIF handler: 2 and 4 play the roles that 1
            // and 3 play there, and 404 shows failure. Keep the two switches separate.
            switch (message.getStatus()) {
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                // Statuses 0 and 1 only make imgProgress visible and keep whatever drawable it
                // already holds.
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
                case 404:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * Binds an incoming file row: download progress or expired state, name, icon and size.
     */
    private void handleMsgTypeFile(ChatMessageHolder holder, ChatMessage message,
                                                 MsgContentBean messageBean) {
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        holder.fileFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonElement json = new JsonParser().parse(reader);
        JsonObject jsonObject = json.getAsJsonObject();
        int expired = jsonObject.get("expired") != null ? jsonObject.get("expired").getAsInt() : 0;
        if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if (DataManager.getInstance().getDownloadingFileMessage() != null) {
                holder.fileProgressLeft.setVisibility(View.VISIBLE);
                holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
                holder.textFileProgressLeft.setText(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()) + " % ");
            }
        } else if (expired == 1) {
            holder.fileProgressLeft.setVisibility(View.INVISIBLE);
            holder.textFileProgressLeft.setText("Expired");
        } else {
            holder.fileDownloadingFrameLeft.setVisibility(View.GONE);
            holder.fileMaskLeft.setBackground(null);
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }
        }

        // file_name is required for incoming files. If it is absent, get returns null and the call
        // throws, whereas the own-file handler falls back to an empty name.
        String fileName = jsonObject.get("file_name").getAsString();
        holder.textFileNameLeft.setText(fileName);

        int fileIconResource = Tools.getFileIconResource(fileName);
        holder.fileImageLeft.setImageResource(fileIconResource);

        if (jsonObject.get("file_size") != null && jsonObject.get("file_size").getAsLong() > 0) {
            double size = jsonObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeLeft, size);
        } else {
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds an own sticker message. fFromBinder clears the previous image before the new sticker
     * loads. An invalid bean shows the expired overlay instead. The indicator below depends on
     * fromDevice first and on status second.
     */
    private void handleMsgTypeStickerOwn(ChatMessageHolder view, ChatMessage chatmessage, MsgContentBean bean, boolean fFromBinder) {
        int status = chatmessage.getStatus();

        showContentFrameByType(view, view.stickerFrameRight);

        // Hidden first; the status switch below shows it again only for the cases that need it.
        view.textRead.setVisibility(View.INVISIBLE);

        if (bean.IsValid()) {
            handleStickerQuoteMsg(view, bean, true);

            // Stops any animation left on a reused view before the next sticker is shown.
            view.stickerRight.cancelAnimation();
            String spath = GlobalData.getStickerPathByType(bean.getProductId(), bean.getStickerId());
            File fpath = new File(spath);
            if (fpath.exists()) {
                if (Tools.isImageFileReadable(fpath)) {
                    view.stickerRight.setBackgroundResource(android.R.color.transparent);
                    // Clears the image only when called from binding, so the holder does not show
                    // the last sticker while the new one loads.
                    if (fFromBinder) {
                        view.stickerRight.setImageResource(android.R.color.transparent);
                    }

                    // 180 dp converted to pixels, e.g. density 2.0 gives 360 px. The cast
                    // truncates any fraction.
                    view.stickerRight.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    view.stickerRight.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);

                    view.stickerRight.setFailureListener(e -> Log.d(TAG, e.getMessage()));

                    Tools.displaySticker(context, view.stickerRight, fpath.getAbsolutePath());
                }
            } else {
                view.stickerRight.setTag("");
                view.stickerRight.setImageResource(android.R.color.transparent);
                // Downloads a missing sticker. On success the whole list is rebound, and the file
                // is found on the next pass. A rebind before the file exists calls downloadSticker
                // again.
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        Log.i(TAG, "onRequestFail: " + exception.toString());
                    }
                }, bean.getProductId(), bean.getStickerId(), null, account);
            }
        } else {
            // Invalid content shows the mask and the expired icon over the sticker frame.
            view.imgRightMask.setVisibility(View.VISIBLE);
            view.expiredRightContainer.setVisibility(View.VISIBLE);
            view.imageExpiredRight.setImageResource(R.drawable.expired_icon);
        }

        // fromDevice 3 and 4 take priority over status. They hide the read text and show a fixed
        // icon.
        if (chatmessage.getFromDevice() == 3) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else if (chatmessage.getFromDevice() == 4) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (status) {
                case 0:
                    view.textRead.setVisibility(View.INVISIBLE);
                    view.imgProgress.setVisibility(View.VISIBLE);

                    // 900000 ms is 15 minutes. Status 0 older than that, measured on the synced
                    // clock, shows the failure icon. Otherwise a refresh is queued so the row is
                    // checked again later.
                    if (SyncTimeUtil.getTime() - chatmessage.getTrTime() > 900000) { //15 minutes
                        view.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only the first pending row queues the callback. The flag is cleared
                        // inside the runnable before notifyDataSetChanged, so the rebind that
                        // follows can queue the next one.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // After 10000 ms (10 s) the list is re-sorted and redrawn. This
                            // repeats every 10 s while any row stays pending and younger than 15
                            // minutes.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        view.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }

                    break;
                case 1:
                    view.imgProgress.setVisibility(View.GONE);

                    // A read-to-delete message shows the fire icon and a countdown taken from the
                    // synced time. Otherwise the read text and its icon are cleared.
                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setVisibility(View.VISIBLE);
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setVisibility(View.INVISIBLE);
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 2:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    view.textRead.setText("");

                    break;
                case 3:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setText("");
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    view.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * Binds an incoming sticker. There is no status indicator, and an invalid bean leaves only the
     * empty frame showing.
     */
    private void handleMsgTypeSticker(ChatMessageHolder view, MsgContentBean bean, boolean fFromBinder) {

        showContentFrameByType(view, view.stickerFrameLeft);


        if (bean.IsValid()) {
            handleStickerQuoteMsg(view, bean, false);

            view.stickerLeft.cancelAnimation();
            String spath = GlobalData.getStickerPathByType(bean.getProductId(), bean.getStickerId());
            File fpath = new File(spath);

            if (fpath.exists()) {
                if (Tools.isImageFileReadable(fpath)) {
                    view.stickerLeft.setBackgroundResource(android.R.color.transparent);
                    if (fFromBinder) {
                        view.stickerLeft.setImageResource(android.R.color.transparent);
                    }

                    view.stickerLeft.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    view.stickerLeft.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);

                    view.stickerLeft.setFailureListener(e -> Log.d(TAG, e.getMessage()));

                    Tools.displaySticker(context, view.stickerLeft, fpath.getAbsolutePath());
                } else {
                    // The file exists but cannot be read yet. The image is blanked and the list is
                    // rebound after 300 ms. This repeats until the file reads.
                    Log.d(TAG, "wait for download sticker");

                    view.stickerLeft.setImageResource(android.R.color.transparent);

                    AndroidUtilities.runOnUIThread(() -> {
                        notifyDataSetChanged();
                    }, 300);
                }
            } else {
                view.stickerLeft.setTag("");
                view.stickerLeft.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        Log.i(TAG, "onRequestFail: " + exception.toString());
                    }
                }, bean.getProductId(), bean.getStickerId(), null, account);
            }
        }
    }

    // The message body is JSON holding "display_name", "user_name" and "photo_key".
    // Photos are cached under the size tag 38.
    private void handleMsgTypeContactInfoOwn(final ChatMessageHolder view, final ChatMessage chatmessage) {
        showContentFrameByType(view, view.textMessageFrameRight);
        enableDialogRightFrame(view, view.textMessageFrameRight);

        // Resets state left by a reused holder. A contact card has no quote, comment, forward or
        // URL preview.
        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        view.textMessageRight.setTextColor(textDefaultColor);

        view.frameQuoteRight.setVisibility(View.GONE);
        view.framePostCommentRight.setVisibility(View.GONE);
        view.textForwardFrameRight.setVisibility(View.GONE);
        view.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String display_name = "";
        String user_id = "";
        String photo_key = "";
        // The keys are read in order. If one is missing or the body is not an object, the keys
        // after it keep "". The error is only recorded, so binding goes on with those defaults.
        try {
            String message = chatmessage.getMsg();
            JsonElement root = jsonParser.parse(message);
            JsonObject jsonObject = root.getAsJsonObject();
            user_id = jsonObject.get("user_name").getAsString();
            display_name = jsonObject.get("display_name").getAsString();
            photo_key =  jsonObject.get("photo_key").getAsString();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Every branch below puts this arrow on the trailing side.
        final Drawable drawableTrailing = Tools.getVectorDrawableWithAttr(this.context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);

        // An id starting with "@" loads its photo from the persistence domain under "BotPhoto/"
        // plus photo_key. With no key, the themed official avatar is used.
        if(user_id.startsWith("@")){
            if(!photo_key.isEmpty()){
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photo_key;
                Bitmap bitmapCache = ImageCache.getInstance().getBitmap(url, String.valueOf(38));
                if (bitmapCache != null) {
                    // Each leading photo is scaled to a contactInfoPhotoSize square, then rounded
                    // with roundSize.
                    Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmapCache, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                } else { //set default and download from server
                    // Loads a photo that is not cached. Both callbacks return false, so Glide goes
                    // on with its own handling after the drawable is posted here.
                    GlideApp.with(this.context)
                            .asBitmap()
                            .load(url).addListener(
                            new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Load failure falls back to the themed official avatar. The
                                    // cast requires that attribute to resolve to a BitmapDrawable.
                                    Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    Drawable drawableLeading = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    AndroidUtilities.runOnUIThread(() -> view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null));


                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    SecureKeyUtil.getInstance();
                                    // The result is cached under the Base64 of the URL bytes plus
                                    // "_38". The lookup above passes the raw URL and the tag 38.
                                    String key = SecureKeyUtil.encodeMessageToBase64(url.getBytes());
                                    ImageCache.getInstance().addBitmapToCache(key + "_38", bitmap);

                                    Drawable drawableLeading = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    AndroidUtilities.runOnUIThread(() -> view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null));

                                    return false;
                                }
                            }
                    ).submit();
                }
            } else {
                Bitmap photo = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
            }
        } else {
            // For the user's own card, the thumbnail is used only when a thumb key is stored and
            // the "s" thumbnail file exists. The cached bitmap is looked up by the "l" path.
            if(user_id.equals(account)){

                if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                    // Default photo built from the account and its nickname.
                    Bitmap photo = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                } else { //my thumb path
                    Bitmap bitmapCache = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                    if (bitmapCache != null) {
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmapCache, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    } else { //set default
                        Bitmap photo = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    }
                }
            } else {
                // For another user, an empty photo_key or a missing "s" thumbnail falls back to a
                // photo built from user_id and display_name.
                if (photo_key.isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(user_id, "s", account))) {
                    Bitmap photo = ImageCache.getInstance().getPhoto(user_id, display_name);
                    Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                } else { //thumb path
                    Bitmap bitmapCache = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(user_id, "s", account), String.valueOf(38));
                    if (bitmapCache != null) {
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmapCache, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    } else { //set default
                        Bitmap photo = ImageCache.getInstance().getPhoto(user_id, display_name);
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    }
                }
            }
        }

        view.textMessageRight.setMaxLines(2);
        view.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);
        view.textMessageRight.setTextColor(textDefaultColor);
        view.textMessageRight.setText(display_name);
        // Equal min and max widths fix every contact card at contactInfoSize. Longer names wrap to
        // two lines and then end in an ellipsis.
        view.textMessageRight.setMinWidth(contactInfoSize);
        view.textMessageRight.setMaxWidth(contactInfoSize);
        view.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        int status = chatmessage.getStatus();
        // Same delivery indicator rules as for own stickers: fromDevice 3 and 4 first, then
        // status. A status-0 row here shares the single refresh flag.
        if (chatmessage.getFromDevice() == 3) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else if (chatmessage.getFromDevice() == 4) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (status) {
                case 0:
                    view.textRead.setVisibility(View.INVISIBLE);
                    view.imgProgress.setVisibility(View.VISIBLE);

                    // Older than 15 minutes (900000 ms) on the synced clock shows the failure
                    // icon. Otherwise the shared 10 s refresh is queued.
                    if (SyncTimeUtil.getTime() - chatmessage.getTrTime() > 900000) { //15 minutes
                        view.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        view.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    view.imgProgress.setVisibility(View.GONE);

                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setVisibility(View.VISIBLE);
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    view.textRead.setText("");

                    break;
                case 3:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setText("");
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }

                    break;
                default:
                    view.textRead.setText("");
                    break;
            }
        }
    }

    private void handleMsgTypeContactInfo(ChatMessageHolder holder, ChatMessage msg) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        String display_name = "";
        String user_name = "";
        String photo_key = "";
        // The fields are read in order and default to "". If a key is missing or the JSON is bad,
        // the exception leaves that field and every later one empty. For example, with no
        // "user_name", both user_name and photo_key stay "", and the generic contact branch runs
        // with an empty name.
        try {
            JsonObject msgObj = jsonParser.parse(msg.getMsg()).getAsJsonObject();
            display_name = msgObj.get("display_name").getAsString();
            user_name = msgObj.get("user_name").getAsString();
            photo_key = msgObj.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable drArrow = Tools.getVectorDrawableWithAttr(
                context,
                R.attr.color_arrow_base,
                R.drawable.ic_icon_arrow_right
        );
        // The avatar source depends on user_name. A leading "@" means a bot photo from the
        // persistence domain. The current account uses its own thumb. Anyone else uses the contact
        // thumb, or a generated photo when there is no key or the small thumb file is missing.
        if (user_name.startsWith("@")) {
            if (!photo_key.isEmpty()) {
                String target = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photo_key;
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(target, String.valueOf(38));
                // createScaledBitmap cannot take a recycled bitmap, so a recycled cache entry is
                // treated as a miss and reloaded.
                if (targetBitmap != null && !targetBitmap.isRecycled()) {
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                } else {
                    // submit() has no view target, so the avatar is applied only by this listener.
                    // Both callbacks return false, which lets Glide finish its normal handling.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(target)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> glideTarget, boolean isFirstResource) {
                                    // The fallback avatar attribute must resolve to a
                                    // BitmapDrawable, or this cast throws inside the Glide
                                    // callback.
                                    Bitmap offical_avatar = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                                            Bitmap.createScaledBitmap(offical_avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                            roundSize
                                    );
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                                    AndroidUtilities.runOnUIThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null));
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> glideTarget, DataSource dataSource, boolean isFirstResource) {
                                    SecureKeyUtil.getInstance();
                                    // The cache key is the Base64 of the URL plus "_38", matching
                                    // the "38" size tag passed to getBitmap above. Change the two
                                    // together.
                                    String key = SecureKeyUtil.encodeMessageToBase64(target.getBytes()) + "_38";
                                    ImageCache.getInstance().addBitmapToCache(key, resource);
                                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                                            Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                            roundSize
                                    );
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                                    AndroidUtilities.runOnUIThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null));
                                    return false;
                                }
                            })
                            .submit();
                }
            } else {
                Bitmap offical_avatar = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(offical_avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),
                        roundSize
                );
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
            }
        } else if (user_name.equals(account)) {
            // If there is no thumb key or the small thumb file is missing, the generated photo
            // from account and nickname is used.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));

                Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                        roundSize
                );
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
            } else {
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if (targetBitmap != null) {
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                } else {
                    Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                }
            }
        } else {
            if (photo_key.isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(user_name, "s", account))) {
                Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(user_name, display_name);


                Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                        roundSize
                );
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
            } else {
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(user_name, "s", account), String.valueOf(38));
                if (targetBitmap != null) {
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                } else {
                    Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(user_name, display_name);
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                }
            }
        }

        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageLeft.setTextColor(textDefaultColor);
        // If parsing failed, this is "", so the card shows only the avatar and the arrow.
        holder.textMessageLeft.setText(display_name);
        // Equal min and max widths fix the card to contactInfoSize whatever the name length is.
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
    }

    private void handleMsgTypeDeleteMsg(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);

        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        // If setting the string throws, a single space is shown instead.
        try {
            holder.textDelMessageLeft.setText(R.string.removed_message);
        } catch (Exception e) {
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
            holder.textDelMessageLeft.setText(R.string.expired_message);
        } catch (Exception e) {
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
            holder.textDelMessageLeft.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleNoteTypeOwn(ChatMessageHolder holder, ChatMessage chatMessage) {
        // Note type 1 shows the remind icon and hides the read mark, using INVISIBLE so the row
        // keeps its space. Other values hide only the remind icon and leave textRead unchanged.
        if (chatMessage.getNoteType() == 1) {
            holder.rightRemindImg.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.INVISIBLE);
        } else {
            holder.rightRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleNoteType(ChatMessageHolder holder, ChatMessage chatMessage) {
        if (chatMessage.getNoteType() == 1) {
            holder.leftRemindImg.setVisibility(View.VISIBLE);
        } else {
            holder.leftRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleMsgIsReadToDelete(ChatMessageHolder holder, ChatMessage chatMessage) {
        if (chatMessage.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);

            // A burn_time of 0 selects the ic_fire_norma icon, and any other value selects
            // ic_nav_fire.
            if (chatMessage.getBurn_time() == 0) {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
            } else {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
            }

            // The countdown text uses the synced clock rather than the device clock.
            long now = SyncTimeUtil.getTime();
            holder.textCountDownTimeLeft.setText(chatMessage.getReadToDeleteCountString(now));
        } else {
            // INVISIBLE keeps the countdown's space in the layout, so non-burning rows line up
            // with burning ones.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);

        }
    }

    private void setThumbView(ChatMessageHolder holder,Contact contact){
        if(contact.isBotAccount()) {
            // Bot avatars load through Glide with a 4-radius round transform. A failed load or an
            // empty key shows the official avatar attribute instead.
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {

                GlideApp.with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" +  contact.getPhotoKey())
                        .error(Tools.getResourceId(context,R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context,R.attr.drawable_avatar_offcial));
            }
        }else {
            // A non-bot contact gets the cached thumb only when the photo key is set and the small
            // thumb file exists. It falls back to the generated photo when the cache returns null.
            if(contact.getPhotoKey()!=null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))){
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if(targetBitmap !=null){
                    holder.imgMemberThumb.setImageBitmap(targetBitmap);
                }else{
                    Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(targetRoundCornerBitmap);
                }
            }else {
                Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(targetRoundCornerBitmap);
            }
        }
    }

    private void setFeedbackRecord(ChatMessageHolder holder , ChatMessage chatMessage){
        LinearLayout feedbackRecord;
        TextView agreeCountText;
        TextView disagreeCountText;
        TextView heartCountText;
        ImageView agreeImg;
        ImageView disagreeImg;
        ImageView heartImg;
        // Own messages use the right-hand views. A null owner or any other account uses the
        // left-hand ones.
        if((chatMessage.getOwner() != null) && (chatMessage.getOwner().equals(account))){
            feedbackRecord = holder.rightRecordFrame;
            agreeCountText = holder.rightAgreeCountText;
            disagreeCountText = holder.rightDisagreeCountText;
            heartCountText = holder.rightHeartCountText;
            agreeImg = holder.rightAgreeImg;
            disagreeImg = holder.rightDisagreeImg;
            heartImg = holder.rightHeartImg;
        }else{
            feedbackRecord = holder.leftRecordFrame;
            agreeCountText = holder.leftAgreeCountText;
            disagreeCountText = holder.leftDisagreeCountText;
            heartCountText = holder.leftHeartCountText;
            agreeImg = holder.leftAgreeImg;
            disagreeImg = holder.leftDisagreeImg;
            heartImg = holder.leftHeartImg;
        }
        // The reaction bar shows only for messages with a positive global id, a non-empty record
        // and at least one nonzero count. Every view's visibility is set on every path, so a
        // reused holder keeps nothing from its previous message.
        if(chatMessage.getGlobalId() > 0 && !chatMessage.getFeedbackRecord().isEmpty()){
            FeedbackRecordBean feedbackRecordBean = new FeedbackRecordBean(chatMessage.getFeedbackRecord());
            if(feedbackRecordBean.getAgreeCount()==0 && feedbackRecordBean.getDisagreeCount() == 0 && feedbackRecordBean.getHeartCount() ==0){
                feedbackRecord.setVisibility(View.GONE);
            }else{
                // Numbers appear only when the total is above 1. Agree=1 with the others at 0
                // gives a total of 1, so only the agree icon shows. Agree=1 with heart=1 gives a
                // total of 2, so both icons show "1".
                int countOfFeedback = feedbackRecordBean.getAgreeCount()+feedbackRecordBean.getDisagreeCount()+feedbackRecordBean.getHeartCount();
                if(feedbackRecordBean.getAgreeCount()==0) {
                    agreeImg.setVisibility(View.GONE);
                    agreeCountText.setVisibility(View.GONE);
                }
                else {
                    agreeImg.setVisibility(View.VISIBLE);
                    if(countOfFeedback >1){
                        agreeCountText.setText(String.valueOf(feedbackRecordBean.getAgreeCount()));
                        agreeCountText.setVisibility(View.VISIBLE);
                    }else{
                        agreeCountText.setVisibility(View.GONE);
                    }


                }

                if(feedbackRecordBean.getDisagreeCount()==0) {
                    disagreeCountText.setVisibility(View.GONE);
                    disagreeImg.setVisibility(View.GONE);
                }
                else {
                    disagreeImg.setVisibility(View.VISIBLE);
                    if(countOfFeedback >1){
                        disagreeCountText.setText(String.valueOf(feedbackRecordBean.getDisagreeCount()));
                        disagreeCountText.setVisibility(View.VISIBLE);
                    }else{
                        disagreeCountText.setVisibility(View.GONE);
                    }
                }

                if(feedbackRecordBean.getHeartCount()==0) {
                    heartImg.setVisibility(View.GONE);
                    heartCountText.setVisibility(View.GONE);
                }
                else {
                    heartImg.setVisibility(View.VISIBLE);
                    if(countOfFeedback >1){
                        heartCountText.setText(String.valueOf(feedbackRecordBean.getHeartCount()));
                        heartCountText.setVisibility(View.VISIBLE);
                    }else{
                        heartCountText.setVisibility(View.GONE);
                    }
                }

                feedbackRecord.setVisibility(View.VISIBLE);
            }
        }else{
            feedbackRecord.setVisibility(View.GONE);
        }
    }

    private void getPreviewImage(ChatMessageHolder holder, String file_url){
        final ChatMessage previewMsg = holder.message;
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {

            int retry = 0;

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JsonReader reader = new JsonReader(new StringReader(previewMsg.getMsg()));
                    // Lenient mode lets the stored message parse even when it is not strict JSON.
                    reader.setLenient(true);
                    JsonObject msgObj = new JsonParser().parse(reader).getAsJsonObject();
                    if (msgObj.has("zip_password")) {
                        ZipUtil.extractAll((String) response, response + "_folder", msgObj.get("zip_password").getAsString());

                        File zipOutputFile = new File(response + "_folder");
                        // The first name that list() returns is taken as the image. If the folder
                        // is empty or missing, this throws, the catch below swallows it, and no
                        // thumb_path is written.
                        File imgFile = new File(zipOutputFile, zipOutputFile.list()[0]);

                        msgObj.addProperty("thumb_path", imgFile.getAbsolutePath());
                        // The downloaded archive is no longer needed, so it is deleted.
                        new File(response.toString()).delete();
                    } else {
                        msgObj.addProperty("thumb_path", response.toString());
                    }
                    // The message JSON is rewritten with thumb_path added, and
                    // notifyDataSetChanged then rebinds the rows so they can show the local file.
                    mDBManager.updateMessageById(previewMsg.getId(), msgObj.toString());
                    // The status is updated only for the current account's own messages, and only
                    // for msg types 2 and 6. Every other type keeps its status.
                    if (previewMsg.getOwner().equals(account)) {
                        if (previewMsg.getMsgType() == 2) {
                            mDBManager.updateMessageStatusIfNewer(previewMsg.getId(), 3);
                        } else if (previewMsg.getMsgType() == 6) {
                            mDBManager.updateMessageStatusIfNewer(previewMsg.getId(), 4);
                        }
                    }
                    previewMsg.setMsg(msgObj.toString());
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //remove wait download items
                    downloadFile.remove(file_url);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // The retry counter lives on this listener, and the same listener is passed back
                // in with "this", so all attempts share one count. The check runs before the
                // increment: retries happen at 0, 1 and 2, so there are at most four downloads in
                // total. FileNotFoundException is never retried.
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                } else {
                    //remove wait download items
                    downloadFile.remove(file_url);
                }
                retry++;
            }
        }, file_url, null, account);
    }

    public void showContactCard(Contact contact) {
        // Cards do nothing while message checkboxes are shown, and nothing for the signed-in
        // account's own name.
        if (showCheckBox) return;
        if (contact.getAccountName().equals(account)) return;
        if (contact.isFriend()) {
            // Bot friends get the shorter dialog, with no tags, chat or call actions.
            if (contact.isBotAccount())
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        context, contact,
                        v -> {
                            // Toggle order: flip the flag, persist it, refresh the GlobalData
                            // copy, then swap the icon if the tapped view is an ImageView.
                            contact.setFavorite(!contact.getFavorite());
                            mDBManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView)
                                ((ImageView)v).setImageResource(
                                        contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite
                                );
                        }, v -> goSettingActivity(contact),
                        v -> FunctionViewUtil.getInstance().hideDialog(), v -> shareContact(contact), false,
                        account
                );
            else {
                ArrayList tags = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        context, contact, tags,
                        v -> listener.onContactCardThumbDetail(contact), v -> goTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView)
                                ((ImageView)v).setImageResource(
                                        contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite
                                );
                        }, v -> goSettingActivity(contact),
                        v -> {
                            // Chat is open to contacts with a key and to bots. The call actions
                            // below need a key, bots included.
                            if (contact.haveKey() || contact.isBotAccount())
                                listener.onGoChatRoom(contact, getOrCreateChatroom(contact), true);
                            else showNoKeyDialog();
                        }, v -> {
                            if (contact.haveKey())
                                goFreeCallActivity(contact, false);
                            else {
                                showNoKeyDialog();
                            }
                        }, v -> {
                            if (contact.haveKey())
                                goFreeCallActivity(contact, true);
                            else {
                                showNoKeyDialog();
                            }
                        }, true, account
                );
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    context, contact,
                    v -> {
                        context.showProgressDialog();
                        // Names starting with "@" send 0 as the last argument, all others 1. The
                        // progress dialog shown above is hidden on every result and on error.
                        AccountManager.getInstance()
                                .addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), !contact.getAccountName().startsWith("@") ? 1 : 0)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(responseBody -> DataManager.fromJson(new GsonBuilder().create(), responseBody.toString(), ContactData.class))
                                .subscribe(contactData -> {
                                    context.hideProgressDialog();
                                    // Status 1 is success, and 802 shows the too-many-friends
                                    // warning. Any other status, or an error, only shows a toast
                                    // and leaves the dialog open.
                                    if (contactData.getStatus() == 1) {
                                        // The local object and the database are both marked before
                                        // the contact is put into GlobalData, so the cached copy
                                        // carries the new friend flags.
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        mDBManager.updateFriend(contact.getAccountName(), true);
                                        mDBManager.updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        // Bots just close the dialog. Others go on to tag the new
                                        // friend, and goTagActivity also closes the dialog.
                                        if (contact.isBotAccount()) {
                                            FunctionViewUtil.getInstance().hideDialog();
                                        } else
                                            goTagActivity(contact);
                                    } else if(contactData.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(context);
                                    } else {
                                        Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                    }
                                }, throwable -> {
                                    context.hideProgressDialog();
                                    Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                    throwable.printStackTrace();
                                });
                    }, v -> listener.onContactCardThumbDetail(contact),
                    account);
        }
    }

    private void goSettingActivity(Contact contact) {
        ChatRoom chatroom = getOrCreateChatroom(contact);
        Intent intent = new Intent(context, ChatroomSettingActivity.class);
        // Room data is the letter "c" followed by the account name. The room is created first if
        // it does not exist, so a valid id is always passed.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatroom.getId());
        ((DefaultChatRoomActivity) context).goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        String text = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());

        Intent forwardIntent = new Intent(context, ForwardActivity.class);
        Bundle forwardBundle = new Bundle();
        forwardBundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        forwardBundle.putString("PARAM_MESSAGE", text);
        forwardIntent.putExtras(forwardBundle);
        ((DefaultChatRoomActivity)context).goActivity(forwardIntent);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact) {
        Intent tagIntent = new Intent(context, TagsCheckActivity.class);
        Bundle tagBundle = new Bundle();
        tagBundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        // Contact is passed as a Parcelable. PARAM_TAG_IS_GROUP false marks a single contact
        // rather than a group.
        tagBundle.putParcelable("PARAM_TAG_CONTACT", contact);
        tagIntent.putExtras(tagBundle);
        context.goActivity(tagIntent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatroom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatroom == null) {
            // Returns only a non-null room. Each pass creates another room for contact.getId() and
            // stops once the new id can be read back.
            do {
                long chatroomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatroom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatroomId);
            } while (chatroom == null);
        }
        return chatroom;
    }

    private void setClickListner(ChatMessageHolder holder) {
        // One listener object serves every bubble part on both sides, so it cannot tell messages
        // apart by itself.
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
        holder.transferPointMsgLeft.setOnClickListener(myClicklistener);
        holder.transferPointMsgRight.setOnClickListener(myClicklistener);
        holder.mapViewLayoutLeft.setOnClickListener(myClicklistener);
        holder.mapViewLayoutRight.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameLeft.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameRight.setOnClickListener(myClicklistener);
    }

    private void getMediaByGiphyId(ChatMessage message, boolean isRight) {
        // Reads the original message body, which must be a JSON object. Without gif_key nothing is
        // loaded and the view keeps its current content.
        JsonObject json = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
        if (!json.has("gif_key")) return;
        String gifKey = json.get("gif_key").getAsString();

        // find gif_key in Map
        if (giphyMap.containsKey(gifKey)) {
            loadGif(message.getId(), giphyMap.get(gifKey)[0], Integer.parseInt(giphyMap.get(gifKey)[1]), Integer.parseInt(giphyMap.get(gifKey)[2]), isRight);
        } else {
            // if json has gif_url, don't need to request gif url
            if (!json.has("gif_url")) {
                // request gif url by gif_key
                gphApi.gifById(gifKey, (result, e) -> {
                    // A null result or missing data leaves nothing cached, so the next bind of
                    // this message asks again. The error argument is not read.
                    if (result != null && result.getData() != null) {
                        try {
                            giphyMap.remove(gifKey);
                            // The width and height come from the same fixed-height rendition as
                            // the URL, so loadGif keeps that rendition's aspect ratio.
                            String gifUrl = result.getData().getImages().getFixedHeight().getGifUrl();
                            int gifWidth = result.getData().getImages().getFixedHeight().getWidth();
                            int gifHeight = result.getData().getImages().getFixedHeight().getHeight();
                            // The resolved URL and size go into the message JSON in memory and
                            // into the database row for this message id.
                            json.addProperty("gif_url", gifUrl);
                            json.addProperty("gif_width", gifWidth);
                            json.addProperty("gif_height", gifHeight);
                            message.setMsg(json.toString());
                            mDBManager.updateMessageById(message.getId(), json.toString());
                            // put gif url in Map
                            String[] array = new String[]{
                                    gifUrl,
                                    String.valueOf(gifWidth),
                                    String.valueOf(gifHeight)
                            };
                            giphyMap.put(gifKey, array);
                            loadGif(message.getId(), giphyMap.get(gifKey)[0], Integer.parseInt(giphyMap.get(gifKey)[1]), Integer.parseInt(giphyMap.get(gifKey)[2]), isRight);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });
            } else {
                String gifUrl = json.get("gif_url").getAsString();
                int gifWidth = json.get("gif_width").getAsInt();
                int gifHeight = json.get("gif_height").getAsInt();
                // put gif url in Map
                String[] array = new String[]{
                        gifUrl,
                        String.valueOf(gifWidth),
                        String.valueOf(gifHeight)
                };
                giphyMap.put(gifKey, array);
                loadGif(message.getId(), giphyMap.get(gifKey)[0], Integer.parseInt(giphyMap.get(gifKey)[1]), Integer.parseInt(giphyMap.get(gifKey)[2]), isRight);
            }
        }
    }

    private void loadGif(long messageId, String url, int originalWidth, int originalHeight, boolean isRight) {
        // 200 dp turned into pixels for this screen; width and height share the same limit, so the
        // box is square.
        int maxWidth = (int) (200 * context.getResources().getDisplayMetrics().density);
        int maxHeight = (int) (200 * context.getResources().getDisplayMetrics().density);

        // Fits the GIF inside the square box by the larger of the two ratios, and scales small
        // GIFs up as well as large ones down. Example at density 2 (box 400 px): 600x300 gives
        // ratios 1.5 and 0.75, so 1.5, and the view becomes 400x200; 100x50 gives 0.25, so it
        // becomes 400x200 too.
        float resizingRate = Math.max((float)originalWidth * 1.0f / maxWidth * 1.0f, (float)originalHeight * 1.0f / maxHeight * 1.0f);
        // find holder by messageId
        ChatMessageHolder holder = holderMap.get(messageId);
        // load gif
        ImageView imgView = isRight ? holder.gifRight : holder.gifLeft;
        imgView.getLayoutParams().width = (int)(originalWidth / resizingRate);
        imgView.getLayoutParams().height = (int)(originalHeight / resizingRate);

        // Glide does not accept a destroyed activity, so the load is skipped once the screen is
        // gone; the view size above is still applied.
        if(!context.isDestroyed()) {
            GlideApp.with(context)
                    .asGif()
                    .transform(new GlideRoundTransform(2))
                    .load(url)
                    .into(imgView);
        }
    }

    /**
     * Every listed view is re-tagged on each call, so its tag always holds the message passed
     * last, never an older one.
     */
    private void setMessageToTag(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textMessageFrameRight.setTag(chatMessage);
        holder.textMessageFrameLeft.setTag(chatMessage);
        holder.textMessageRight.setTag(chatMessage);
        holder.textMessageLeft.setTag(chatMessage);
        holder.textHtmlMessageRight.setTag(chatMessage);
        holder.textHtmlMessageLeft.setTag(chatMessage);
        holder.textQuoteTitleRight.setTag(chatMessage);
        holder.textQuoteTitleLeft.setTag(chatMessage);
        holder.textQuoteContentRight.setTag(chatMessage);
        holder.textQuoteContentLeft.setTag(chatMessage);
        holder.textDelMessageLeft.setTag(chatMessage);
        holder.imageFrameLeft.setTag(chatMessage);
        holder.imageFrameRight.setTag(chatMessage);
        holder.audioMessageLeft.setTag(chatMessage);
        holder.audioMessageRight.setTag(chatMessage);
        holder.imgLeftAudioStatus.setTag(chatMessage);
        holder.imgRightAudioStatus.setTag(chatMessage);
        holder.videoFrameLeft.setTag(chatMessage);
        holder.videoFrameRight.setTag(chatMessage);
        holder.gifFrameLeft.setTag(chatMessage);
        holder.gifFrameRight.setTag(chatMessage);
        holder.fileFrameRight.setTag(chatMessage);
        holder.fileFrameLeft.setTag(chatMessage);
        holder.fileDownloadingFrameRight.setTag(chatMessage);
        holder.fileDownloadingFrameLeft.setTag(chatMessage);
        holder.stickerFrameRight.setTag(chatMessage);
        holder.stickerFrameLeft.setTag(chatMessage);
        holder.textDurationRight.setTag(chatMessage);
        holder.textDurationLeft.setTag(chatMessage);
        holder.frameQuoteLeft.setTag(chatMessage);
        holder.frameQuoteRight.setTag(chatMessage);
        holder.centerMessage.setTag(chatMessage);
        holder.fullScreenImageMessage.setTag(chatMessage);
        holder.framePostCommentLeft.setTag(chatMessage);
        holder.framePostCommentRight.setTag(chatMessage);
        holder.sharePostFrameRight.setTag(chatMessage);
        holder.sharePostFrameLeft.setTag(chatMessage);
        holder.shareKanbanCardFrameRight.setTag(chatMessage);
        holder.shareKanbanCardFrameLeft.setTag(chatMessage);
        holder.transferPointMsgRight.setTag(chatMessage);
        holder.transferPointMsgLeft.setTag(chatMessage);
        holder.mapViewLayoutLeft.setTag(chatMessage);
        holder.mapViewLayoutRight.setTag(chatMessage);
    }

    /**
     * Widths are cached by text alone. fontSize only matters the first time a string is measured;
     * later calls with the same text return that first width.
     */
    private int getTextWidth(String text, float fontSize) {
        if (textSizeMap.containsKey(text)) {
            return textSizeMap.get(text);
        } else {
            TextView textView = new TextView(context);
            textView.setPadding(0, 0, 0, 0);
            textView.setTypeface(Typeface.DEFAULT);
            textView.setText(text, TextView.BufferType.SPANNABLE);
            // The size is taken in pixels, not scaled sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            textView.setMaxWidth(leftTextMaxWidthPx);
            // unspecified measure specs
            textView.measure(0, 0);
            int width = textView.getMeasuredWidth();
            textSizeMap.put(text, width);
            return width;
        }
    }

    /**
     * Must list the same views as registerContextMenu. The map and kanban views are tagged but in
     * neither list, so they get no context menu.
     */
    private void unregisterContextMenu(ChatMessageHolder holder) {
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
        context.unregisterForContextMenu(holder.textHtmlMessageLeft);
        context.unregisterForContextMenu(holder.textHtmlMessageRight);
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
        context.unregisterForContextMenu(holder.transferPointMsgLeft);
        context.unregisterForContextMenu(holder.transferPointMsgRight);

    }

    private void registerContextMenu(ChatMessageHolder holder) {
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
        context.registerForContextMenu(holder.textHtmlMessageLeft);
        context.registerForContextMenu(holder.textHtmlMessageRight);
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
        context.registerForContextMenu(holder.transferPointMsgLeft);
        context.registerForContextMenu(holder.transferPointMsgRight);
    }

    /**
     * Stores the message position on every clickable content view under R.id.tag_dialog_type, so
     * shared listeners can find which message was touched.
     */
    private void setDialogTypeToTag(ChatMessageHolder holder, int pos) {
        holder.textMessageFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textMessageRight.setTag(R.id.tag_dialog_type, pos);
        holder.textMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textHtmlMessageRight.setTag(R.id.tag_dialog_type, pos);
        holder.textHtmlMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteContentRight.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textDelMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.imageFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.imageFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.audioMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.audioMessageRight.setTag(R.id.tag_dialog_type, pos);
        holder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, pos);
        holder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, pos);
        holder.videoFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.videoFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.gifFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.gifFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.fileFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.fileFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.stickerFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.stickerFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textDurationRight.setTag(R.id.tag_dialog_type, pos);
        holder.textDurationLeft.setTag(R.id.tag_dialog_type, pos);
        holder.sharePostFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.sharePostFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.shareKanbanCardFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.shareKanbanCardFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.transferPointMsgRight.setTag(R.id.tag_dialog_type, pos);
        holder.transferPointMsgLeft.setTag(R.id.tag_dialog_type, pos);
    }

    /**
     * Each step divides by 1024 only when the size is strictly greater, with MB as the largest
     * unit. For example, 1536 gives "1.50KB" and exactly 1048576 gives "1024.00KB".
     */
    private void setFileSize(TextView txtFileSize, double fileSize) {

        String unit = "Byte";
        if (fileSize > 1024) {
            unit = "KB";
            fileSize = fileSize / 1024;
        }

        if (fileSize > 1024) {
            unit = "MB";
            fileSize = fileSize / 1024;
        }

        txtFileSize.setVisibility(View.VISIBLE);
        txtFileSize.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", fileSize) + unit);
    }

    /**
     * Exactly the given frame is made visible. Passing a view that is not in this list hides all
     * of them.
     */
    private void showContentFrameByType(ChatMessageHolder holder, View contentFrame) {
        View[] contentFrameList = {holder.audioMessageLeft, holder.textMessageFrameLeft, holder.imageFrameLeft, holder.videoFrameLeft, holder.fileFrameLeft,
                holder.audioMessageRight, holder.textMessageFrameRight, holder.imageFrameRight, holder.videoFrameRight, holder.fileFrameRight,
                holder.gifFrameLeft, holder.gifFrameRight, holder.stickerFrameRight, holder.stickerFrameLeft, holder.sharePostFrameLeft, holder.sharePostFrameRight,
                holder.shareKanbanCardFrameRight, holder.shareKanbanCardFrameLeft, holder.transferPointMsgRight, holder.transferPointMsgLeft, holder.mapViewLayoutRight, holder.mapViewLayoutLeft};
        for (View view : contentFrameList) {
            if (view != contentFrame)
                view.setVisibility(View.GONE);
            else
                view.setVisibility(View.VISIBLE);
        }
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(context).setTitle("").setMessage(context.getString(R.string.no_key_friend)).setPositiveButton(context.getResources().getString(R.string.btn_ok), null).show();
    }

    private void goEditNickName(boolean isCreate, Contact contact) {
        Bundle bdl = new Bundle();
        if (isCreate) {
            // Type 0 creates a new entry with no contact. Type 1 updates the passed contact.
            bdl.putInt("PARAM_UPDATE_TYPE", 0);

        } else {
            bdl.putInt("PARAM_UPDATE_TYPE", 1);
            bdl.putParcelable("PARAM_CONTACT", contact);
        }
        context.goActivity(ChangeNicknameActivity.class, bdl);
    }

    private void goFreeCallActivity(Contact c, boolean vidSupport) {

        // Both camera and microphone are required, even for a voice-only call. If either is
        // missing, permission is requested with code 0 and the call is not started here.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            mChatRoomActivity.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        // context must be a DefaultChatRoomActivity, or this cast throws.
        DefaultChatRoomActivity activity = (DefaultChatRoomActivity) context;
        activity.freeCallAction(c, vidSupport);
    }

    public void setVideoProgress(long msgId, int progressValue) {

        // A repeated value returns early so identical updates do not redraw the whole list.
        Integer lastProgress = DataManager.getInstance().getDownloadingVideoMessage().get(msgId);
        if (lastProgress != null) {
            if (lastProgress == progressValue) {
                return;
            }
        }

        // A value above 100 means the download is done, so the entry is removed. An exact 100 is
        // still stored as progress.
        if (progressValue > 100) {
            removeVideoProgress(msgId);
            return;
        } else {
            DataManager.getInstance().getDownloadingVideoMessage().put(msgId, progressValue);
        }
        this.notifyDataSetChanged();
    }

    public void removeFileProgress(long msgId) {
        DataManager.getInstance().getDownloadingFileMessage().remove(msgId);

        this.notifyDataSetChanged();
    }

    public void setFileProgress(long msgId, int progressValue) {

        Integer lastProgress = DataManager.getInstance().getDownloadingFileMessage().get(msgId);

        if (lastProgress != null) {
            if (lastProgress == progressValue){
                return;
            }
        }

        // Unlike the video paths, there is no above-100 removal here. Any value is stored, and the
        // map is written back through the setter.
        HashMap<Long, Integer> downloadingFileMessage = DataManager.getInstance().getDownloadingFileMessage();

        downloadingFileMessage.put(msgId, progressValue);
        DataManager.getInstance().setDownloadFileMessage(downloadingFileMessage);
        this.notifyDataSetChanged();
    }

    public void setUploadVideoProgress(long msgId, int progressValue) {
        Integer lastProgress = DataManager.getInstance().getUploadVideoMessage().get(msgId);
        if (lastProgress != null) {
            if (lastProgress == progressValue) {
                return;
            }
        }
        if (progressValue > 100) {
            removeUploadVideoProgress(msgId);
            return;
        } else {
            DataManager.getInstance().getUploadVideoMessage().put(msgId, progressValue);
        }

        // Redraws are throttled: a redraw happens at 100%, on the first update ever, or when more
        // than 300 SyncTimeUtil time units have passed since the last one. lastNotifyTime is
        // shared with upload file progress, so either kind of update resets the throttle for both.
        if (progressValue == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
            lastNotifyTime = SyncTimeUtil.getTime();
            this.notifyDataSetChanged();
        }
    }

    public void setUploadFileProgress(long msgId, int progressValue) {
        Integer lastProgress = DataManager.getInstance().getUploadingFileMessage().get(msgId);
        if (lastProgress != null) {
            if (lastProgress == progressValue) {
                return;
            }
        }
        if (progressValue > 100) {
            removeUploadFileProgress(msgId);
            return;
        } else {
            DataManager.getInstance().getUploadingFileMessage().put(msgId, progressValue);
        }
        // Same throttle as upload video, sharing lastNotifyTime. A value above 100 means the
        // upload is done and removes its entry instead.
        if (progressValue == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
            lastNotifyTime = SyncTimeUtil.getTime();
            this.notifyDataSetChanged();
        }
    }

    private void removeUploadVideoProgress(long msgId) {
        DataManager.getInstance().getUploadVideoMessage().remove(msgId);
        this.notifyDataSetChanged();
    }

    private void removeUploadFileProgress(long msgId) {
        DataManager.getInstance().getUploadingFileMessage().remove(msgId);
        this.notifyDataSetChanged();
    }

    public void removeVideoProgress(long msgId) {
        DataManager.getInstance().getDownloadingVideoMessage().remove(msgId);
        this.notifyDataSetChanged();
    }

    public void playVoice(final ChatMessage msg) {
        playingMessage = msg;

        JsonReader jsonReader = new JsonReader(new StringReader(msg.getMsg()));
        jsonReader.setLenient(true);
        JsonObject jo = new JsonParser().parse(jsonReader).getAsJsonObject();
        String filePath = jo.get("voice_path").getAsString();
        File audioFile = new File(filePath);
        if (audioFile.exists()) {
            try {
                Uri myUri = Uri.parse(filePath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // The speakerphone is turned off only in audio mode or with a headset. Otherwise
                // its current state is left as is.
                if (audioMode || Tools.isHeadSetConnected(mChatRoomActivity))
                    audioManager.setSpeakerphoneOn(false);
                mediaPlayer.setOnCompletionListener(mp -> {
                    Log.d(TAG, "playVoice mediaplayer onCompletion");

                    // On completion the message is marked played (status 1) in memory and in the
                    // database. The activity is then asked to play the next voice message.
                    updateChatListPlayStatus(msg, 1);
                    mDBManager.updateMessagePlayStatusById(msg.getId(), 1);
                    playingMessage = null;
                    mp.stop();
                    mp.reset();

                    mChatRoomActivity.removeScreenOnFlag();
                    notifyDataSetChanged();

                    mChatRoomActivity.getVoiceMessageToPlay(msg);
                });
                // MediaPlayer has to be stopped and reset to the idle state before setDataSource
                // may be called again.
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, myUri);
                mediaPlayer.prepare();
                // start playing audio
                mediaPlayer.start();
                mChatRoomActivity.addScreenOnFlag();
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.d(TAG, "playVoice error: " + e.toString());
                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // The file is missing locally, so it is fetched by voice_key and saved as "<key>.mp4".
            String key = jo.get("voice_key").getAsString();
            if (key != null && !key.isEmpty()) {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object data) {
                        try {
                            // The password is read from the original message JSON, not the display
                            // JSON parsed in playVoice.
                            JsonReader jsonReader = new JsonReader(new StringReader(msg.getOriMsg()));
                            jsonReader.setLenient(true);
                            JsonObject jo = new JsonParser().parse(jsonReader).getAsJsonObject();
                            if (jo.has("zip_password")) {
                                String zip_password = jo.get("zip_password").getAsString();
                                // A password-protected archive is unpacked into "<download
                                // path>_folder", and its first listed entry is used as the voice
                                // file. An empty folder throws here and is caught below, so
                                // nothing plays.
                                ZipUtil.extractAll((String) data, data + "_folder", zip_password);
                                File sourceFileFolder = new File(data + "_folder");
                                String fileName = sourceFileFolder.list()[0];
                                File sourceFile = new File(sourceFileFolder, fileName);
                                jo.addProperty("voice_path", sourceFile.getAbsolutePath());
                                File oriFile = new File(data.toString());
                                // The downloaded archive is only removed when the process exits,
                                // not right away.
                                oriFile.deleteOnExit();

                            } else {
                                jo.addProperty("voice_path", data.toString());
                            }

                            // The resolved path is saved to the database and to the message. The
                            // recursive playVoice then finds the file and plays it without
                            // downloading again.
                            mDBManager.updateMessageById(msg.getId(), jo.toString());
                            msg.setMsg(jo.toString());
                            playVoice(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, msg.getMsg());
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        // FileNotFoundException from the download is shown as an expired audio
                        // message.
                        if (e instanceof FileNotFoundException) {
                            Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), key, key + ".mp4", null, account);
            } else {
                Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isMediaPlayerPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public void updateChatListPlayStatus(final ChatMessage msg, int status) {
        // Every entry with a matching id is updated, not just the first one.
        for (ChatMessage chatMessage : chatList) {
            if (chatMessage.getId() == msg.getId()) {
                chatMessage.setPlay_status(status);
            }
        }
    }

    public void setChatMessage(ArrayList<ChatMessage> chatMessage, boolean readAllMsg, int firstUnReadPos, boolean canDeleteUnread) {
        chatList.clear();

        // The prefix check is case-insensitive. For example, "#SecretBase_x" matches.
        boolean isSecretBase = contact != null && contact.getAccountName().toLowerCase().startsWith("#secretbase_");

        // Rooms with fewer than 15 messages get the type 999 description at the top. It is not
        // added twice if the first message already has type 999.
        if (chatMessage != null && chatMessage.size() < 15 && isSecretBase) {

            String hiddenMessage = SecureCommApplication.getContext().getString(R.string.secret_base_desc);

            // message type 999: system description shown at the top of the room
            ChatMessage hiddenContentMessage = new ChatMessage(hiddenMessage, 999);
            if (chatMessage.size() > 0) {
                if (chatMessage.get(0).getMsgType() != 999) {
                    chatList.add(hiddenContentMessage);
                }
            } else if (chatMessage.size() == 0) {
                chatList.add(hiddenContentMessage);
            }
        }

        chatList.addAll(chatMessage);
        // Selected entries are swapped for the new instances with the same id, so the selection
        // refers to objects that are in chatList.
        for (int i = 0; i < selectMessage.size(); i++) {
            for (ChatMessage message : chatList) {
                if (message.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, message);
                    break;
                }
            }
        }
        if (chatList.size() > 0) {
            lastChatMessage = chatList.get(chatList.size() - 1);
        }

        setFirstDayList();
        if (firstUnReadPos != -1) {
            // The position indexes chatList, which may start with the prepended description
            // message. When it is -1, the previous firstUnreadChatMessage is kept.
            firstUnreadChatMessage = chatList.get(firstUnReadPos);
        }
        publishReadCountMessage(readAllMsg, canDeleteUnread);

        fNeedRefresh = false;

        setUnsendMsgId();

        this.notifyDataSetChanged();

        setRefreshTime();
    }

    private void publishReadCountMessage(boolean sendAll, boolean updateSelf) {
        // Runs off the calling thread. Any exception is only logged, so a failed read-time publish
        // never reaches the caller.
        Thread t = new Thread(() -> {
            long maxTime = 0;
            try {

                // When updateSelf is false this stays 0, so the read time is still published
                // below. It is skipped only when updateSelf is true and findUnreadPosition returns
                // -1.
                int firstUnReadPos = 0;
                if (updateSelf) {

                    firstUnReadPos = findUnreadPosition();
                    if (firstUnReadPos > -1) {
                        for (int i = firstUnReadPos; i < chatList.size(); i++) {
                            ChatMessage message = chatList.get(i);
                            // Only messages from others get a read count. The user's own messages
                            // from the first unread position onward are left unchanged.
                            if (!message.getOwner().equals(account)) {
                                message.setReadCount(1);
                                if (message.getServerTime() > maxTime)
                                    maxTime = message.getServerTime();
                            }
                        }
                    }
                }
                long time = SyncTimeUtil.getTime();
                if (time <= maxTime)
                    time = maxTime;
                // The read time is never earlier than the newest incoming message marked read. If
                // the local clock is behind, the read time becomes that message's server time.
                boolean burnTimeChanged = mDBManager.updateBurnTime(contact.getAccountName(), contact.getAccountName(), time);
                if (firstUnReadPos > -1) {
                    mDBManager.updateSelfMessageRead(contact.getAccountName(), time, true);
                    JsonObject jobjBody = new JsonObject();
                    jobjBody.addProperty("user_id", account);
                    jobjBody.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
                    jobjBody.addProperty("type", 11);
                    jobjBody.addProperty("from", 0);
                    jobjBody.addProperty("time", time);
                    jobjBody.addProperty("receiver", contact.getAccountName());
                    jobjBody.addProperty("send_time", SyncTimeUtil.getTime());

                    SetReadBean readBean = new SetReadBean(String.format("user/%s/MessageBox", contact.getAccountName()), contact.getAccountName(), time, jobjBody.toString());
                    // Type 11 read notice for the contact's MessageBox. The second argument is 1
                    // when every message should be treated as read, otherwise 0.
                    sendMessageManager.sendReadTime(readBean, sendAll ? 1 : 0);
                }
                if (burnTimeChanged) {
                    // The refresh is posted to mRefreshHandler because this code runs on the
                    // worker thread started below.
                    mRefreshHandler.post(() -> triggerRefresh());
                }
            } catch (Exception e) {

                Log.d(TAG, "publish error");
            }
        });
        t.start();
    }

    public void stopMedia() {
        playingMessage = null;
        try {
            // The player is stopped and reset only while playing. playingMessage is cleared either
            // way.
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
        this.notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        mediaClickListener = listener;
    }

    public void showCheckBox(boolean show) {
        showCheckBox = show;
        // Hiding the checkboxes ends selection mode, dropping the selected messages and the select
        // type.
        if (!show) {
            this.selectMessage.clear();
            this.selectType = SelectType.None;
        }
        notifyDataSetChanged();
    }

    public ArrayList<ChatMessage> getSelectedMessage() {
        return selectMessage;
    }

    public void addSelectMessage(ChatMessage message) {
        selectMessage.add(message);
    }

    private boolean checkPhotoExists(String photoUri) {
        File photoFile = new File(photoUri);
        return photoFile.exists();
    }

    /**
     * This only stores the target. The change shows up on the next redraw.
     */
    public void highLightTargetMessage(boolean fHighLight, long globalId) {
        highLight = fHighLight;
        targetGlobalId = globalId;
    }

    private void handleVoiceMsgPlayStatus(final ChatMessage msg) {
        ChatMessage lastPlayingMessage = playingMessage;
        try {
            isMediaPasuing = false;
            // Tapping the playing message pauses it and saves its position. Tapping a different
            // message stops the current one and starts the new one.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {//playing
                if (lastPlayingMessage != null && lastPlayingMessage.getId() == msg.getId()) {//same msg
                    mediaPlayer.pause();
                    isMediaPasuing = true;
                    currentMediaPosition = mediaPlayer.getCurrentPosition();
                    notifyDataSetChanged();

                } else {//not same msg
                    currentMediaPosition = -1;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    playVoice(msg);
                }
            } else {//not playing
                if (lastPlayingMessage != null && lastPlayingMessage.getId() == msg.getId()) {//same msg
                    // Resuming needs a saved position. Without one, tapping the same message does
                    // nothing.
                    if (currentMediaPosition != -1) {//continue playing
                        mediaPlayer.start();
                        mediaPlayer.seekTo(currentMediaPosition);
                        notifyDataSetChanged();

                    }
                } else { //new play
                    currentMediaPosition = -1;
                    playVoice(msg);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // If the player is in an illegal state, playback starts over from scratch.
            playVoice(msg);
        }
    }

    /*
     * do different action on the view, playing voice/show photo etc.
     */
    private void singleClick( ChatMessage chatMessage, boolean flagShowDialog )
    {
        // Posted to the UI thread, so callers may invoke this from any thread.
        context.runOnUiThread( ()->{

            // Type 3 goes to handleVoiceMsgPlayStatus and never reaches the listener.
            if ( chatMessage.getMsgType() == 3 )
            {
                handleVoiceMsgPlayStatus( chatMessage );
            }
            else if ( mediaClickListener != null )
            {
                if (flagShowDialog)
                    mediaClickListener.onMediaClick( chatMessage, true );
                else
                    mediaClickListener.onMediaClick( chatMessage, false );
            }
        } );
    }

    private void doubleClick( ChatMessage chatMessage )
    {
        // Bot contacts ignore double clicks. The contact field must be set before this runs.
        if ( contact.isBotAccount() )
            return;

        // The listed types never trigger onMediaDoubleClick. The listener check comes last, so a
        // null listener just does nothing.
        if ( chatMessage.getMsgType() != 1 &&
             chatMessage.getMsgType() != 900 &&
             chatMessage.getMsgType() != 901 &&
             chatMessage.getMsgType() != 902 &&
             chatMessage.getMsgType() != 903 &&
             chatMessage.getMsgType() != 904 &&
             chatMessage.getMsgType() != 700 &&
             chatMessage.getMsgType() != 701 &&
             chatMessage.getMsgType() != 906 &&
             chatMessage.getMsgType() != 702 &&
             mediaClickListener != null) {
            context.runOnUiThread(() -> mediaClickListener.onMediaDoubleClick(chatMessage));
        }
    }

    /**
     * Replaces only the first row with the same id. If no row matches, the list stays unchanged,
     * but the whole view still redraws.
     */
    public void updateMsgData( ChatMessage chatMessage )
    {
        for ( int i = 0; i < chatList.size(); i++ )
        {
            if ( chatList.get( i ).getId() == chatMessage.getId() )
            {
                chatList.set( i, chatMessage );
                break;
            }
        }
        notifyDataSetChanged();
    }

    private void handleMsgTypeSharePostOwn( ChatMessageHolder viewHolder, final ChatMessage chatMessage, MsgContentBean msgBean )
    {
        showContentFrameByType(viewHolder, viewHolder.sharePostFrameRight);
        enableDialogRightFrame( viewHolder, viewHolder.sharePostFrameRight );
        handlePostTextOwn(viewHolder, msgBean);
        handlePreviewImageOwn(viewHolder, msgBean);
        setThumbViewOwn(viewHolder, msgBean);
        handleLikeCountOwn(viewHolder, msgBean);

        String sSource = context.getString(R.string.msg_share_post_from, msgBean.getCreatorDisplayName());
        viewHolder.sharePostForwardFromRight.setText(sSource);
        viewHolder.sharePostForwardFrameRight.setVisibility(View.VISIBLE);
        viewHolder.sharePostFrameRight.setPadding(0,0,0,0);

        // fromDevice 3 always shows the schedule icon and hides the read text, whatever the
        // status.
        if (chatMessage.getFromDevice() == 3) {
            viewHolder.textRead.setVisibility(View.INVISIBLE);
            viewHolder.textRead.setText("");
            viewHolder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            viewHolder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (chatMessage.getStatus()) {
                case 0:
                    viewHolder.textRead.setVisibility(View.INVISIBLE);
                    viewHolder.imgProgress.setVisibility(View.VISIBLE);

                    // Status 0 means not yet confirmed. After 900000 ms (15 minutes) since
                    // getTrTime the row shows the failure icon. Younger rows keep the sending icon
                    // and ask for a redraw in 10 s, so the 15-minute cutoff is checked again
                    // without any new data.
                    if ((SyncTimeUtil.getTime()-chatMessage.getTrTime()) > 900000L) {
                        viewHolder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // The flag is shared by every row, so at most one delayed refresh is
                        // pending at a time. A screen with many pending rows still schedules a
                        // single notifyDataSetChanged every 10 s. The callback clears the flag
                        // first, so the redraw can schedule the next one.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                        fNeedRefresh = false;
                                        notifyDataSetChanged();
                                    },
                                    10000);
                        }
                        viewHolder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;

                case 1:
                case 2:
                    viewHolder.imgProgress.setVisibility(View.GONE);

                    // Statuses 1 and 2 show the read marker only for read-to-delete messages, with
                    // the countdown text.
                    if (chatMessage.isReadToDeleteMsg()) {
                        viewHolder.textRead.setVisibility(View.VISIBLE);
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                        viewHolder.textRead.setText(sReadDelete);
                    } else {
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        viewHolder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 3:
                    viewHolder.imgProgress.setVisibility(View.GONE);

                    viewHolder.textRead.setVisibility(View.VISIBLE);
                    // Status 3 always shows the read marker: a fire icon with countdown for
                    // read-to-delete, otherwise the read icon with no text.
                    if (chatMessage.isReadToDeleteMsg()) {
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0,0,0);
                        String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                        viewHolder.textRead.setText(sReadDelete);
                    }
                    else {
                        viewHolder.textRead.setText("");
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0,0,0);
                    }
                    break;

                // Unknown statuses only clear the text; visibility and icons stay as the recycled
                // view had them.
                default:
                    viewHolder.textRead.setText("");
            }
        }
    }

    private void handleMsgTypeShareKanbanCard(
            ChatMessageHolder viewHolder, final ChatMessage chatMessage,
            MsgContentBean msgBean, boolean isOwn )
    {
        // isOwn picks the right-side views for own cards and the left-side views for incoming
        // ones.
        ViewGroup viewFrame = isOwn ?
                              viewHolder.shareKanbanCardFrameRight :
                              viewHolder.shareKanbanCardFrameLeft;
        TextView txtForwardFrom = isOwn ?
                                  viewHolder.shareKanbanCardForwardFromRight :
                                  viewHolder.shareKanbanCardForwardFromLeft;
        TextView txtTitle = isOwn ?
                            viewHolder.shareKanbanCardTitleTxtRight :
                            viewHolder.shareKanbanCardTitleTxtLeft;
        TextView txtTime = isOwn ?
                           viewHolder.shareKanbanCardTimeTxtRight :
                           viewHolder.shareKanbanCardTimeTxtLeft;
        LinearLayout delegateLayout = isOwn ?
                                      viewHolder.shareKanbanCardExecutorRight :
                                      viewHolder.shareKanbanCardExecutorLeft;

        showContentFrameByType(viewHolder, viewFrame);
        if (isOwn)
            enableDialogRightFrame( viewHolder, viewFrame );
        else
            enableDialogLeftFrame( viewHolder, viewFrame );

        txtTitle.setText(msgBean.getCardTitle());
        handleKanbanCardTimeStr( txtTime, msgBean );

        // The slots are looked up on every bind because the same holder may show the left or the
        // right card frame. setDelegateView reads these entries in this order, 0 to 7.
        viewHolder.delegateLayouts[0] = delegateLayout.findViewById(R.id.delegateFrame1);
        viewHolder.delegateLayouts[1] = delegateLayout.findViewById(R.id.delegateFrame2);
        viewHolder.delegateLayouts[2] = delegateLayout.findViewById(R.id.delegateFrame3);
        viewHolder.delegateLayouts[3] = delegateLayout.findViewById(R.id.delegateFrame4);
        viewHolder.delegateLayouts[4] = delegateLayout.findViewById(R.id.delegateFrame5);
        viewHolder.delegateLayouts[5] = delegateLayout.findViewById(R.id.delegateFrame6);
        viewHolder.delegateLayouts[6] = delegateLayout.findViewById(R.id.delegateFrame7);
        viewHolder.delegateLayouts[7] = delegateLayout.findViewById(R.id.delegateFrame8);
        List<BoardCardItem.DelegateBean> delegateBeans = msgBean.getDelegateBeans();
        if (delegateBeans != null && delegateBeans.size() > 0) {
            delegateLayout.setVisibility(View.VISIBLE);
            setDelegateView(viewHolder, delegateBeans);
        } else {
            delegateLayout.setVisibility(View.GONE);
        }

        String txtFrom = context.getString(R.string.item_kanban_card_from, msgBean.getKanbanTitle());
        txtForwardFrom.setText(txtFrom);

        // Send and read state is drawn only for own cards; incoming cards leave textRead and
        // imgProgress untouched.
        if (isOwn) {
            if (chatMessage.getFromDevice() == 3) {
                viewHolder.textRead.setVisibility(View.INVISIBLE);
                viewHolder.textRead.setText("");
                viewHolder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
                viewHolder.imgProgress.setVisibility(View.VISIBLE);
            } else {
                switch (chatMessage.getStatus()) {
                    case 0:
                        viewHolder.textRead.setVisibility(View.INVISIBLE);
                        viewHolder.imgProgress.setVisibility(View.VISIBLE);

                        // Same rule as the shared-post branch: over 900000 ms pending shows
                        // failure; otherwise one shared 10 s redraw is queued through
                        // fNeedRefresh.
                        if ((SyncTimeUtil.getTime()-chatMessage.getTrTime()) > 900000L) {
                            viewHolder.imgProgress.setImageResource(R.drawable.chta_failure);
                        } else {
                            if (!fNeedRefresh) {
                                fNeedRefresh = true;
                                mHandler.postDelayed(() -> {
                                            fNeedRefresh = false;
                                            notifyDataSetChanged();
                                        },
                                        10000);
                            }
                            viewHolder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        }
                        break;

                    case 1:
                    case 2:
                        viewHolder.imgProgress.setVisibility(View.GONE);

                        if (chatMessage.isReadToDeleteMsg()) {
                            viewHolder.textRead.setVisibility(View.VISIBLE);
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            viewHolder.textRead.setText(sReadDelete);
                        } else {
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            viewHolder.textRead.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case 3:
                        viewHolder.imgProgress.setVisibility(View.GONE);

                        viewHolder.textRead.setVisibility(View.VISIBLE);
                        if (chatMessage.isReadToDeleteMsg()) {
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0,0,0);
                            String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            viewHolder.textRead.setText(sReadDelete);
                        }
                        else {
                            viewHolder.textRead.setText("");
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0,0,0);
                        }
                        break;

                    default:
                        viewHolder.textRead.setText("");
                }
            }
        }

        viewFrame.setPadding(0,0,0,0);
    }

    private void setDelegateView( ChatMessageHolder viewHolder, List<BoardCardItem.DelegateBean> delegateBeans ){
        // Every slot is visited, and unused ones are hidden, so a recycled holder never keeps
        // avatars from an earlier card.
        for(int i=0; i< viewHolder.delegateLayouts.length; i++){
            if(delegateBeans.size()>i){
                if(i < 8){
                    viewHolder. delegateLayouts[i].setVisibility(View.VISIBLE);
                    viewHolder.delegateLayouts[i].getLayoutParams().width = getThumbUnitWidth();
                    viewHolder.delegateLayouts[i].getLayoutParams().height = getThumbUnitWidth();

                    ImageView bitmap = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    bitmap.setClipToOutline(true);

                    ConstraintLayout countLinear = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);
                    // The counter replaces the photo only when there are more than 8 delegates.
                    // With exactly 8, slot 7 shows the eighth photo.
                    if(i == 7 && delegateBeans.size()  > 8){
                        countLinear.setVisibility(View.VISIBLE);
                        bitmap.setVisibility(View.GONE);

                        // The last slot stands in for itself plus every delegate after it. For
                        // example, 10 delegates show photos in slots 0 to 6 and "+3" (10 - 8 + 1)
                        // in slot 7.
                        String cardCounts = "+" + (delegateBeans.size() - 8 + 1);
                        TextView dealCardCount = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt);
                        dealCardCount.setText(cardCounts);
                    } else {
                        countLinear.setVisibility(View.GONE);
                        bitmap.setVisibility(View.VISIBLE);
                        getThumbBitmap(delegateBeans.get(i), bitmap);
                    }
                }else{
                    viewHolder.delegateLayouts[i].setVisibility(View.GONE);
                }
            }else{
                viewHolder.delegateLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * One delegate avatar slot is 24 dp square.
     */
    private int getThumbUnitWidth(){
        return Tools.dpToPx(24);
    }

    private void getThumbBitmap(BoardCardItem.DelegateBean delegrate, ImageView imageView){
        Bitmap photo =null;
        // Fallback order: the cached 24-size thumbnail if a key is set and the file exists, then
        // the generated picture if the cache returns null.
        if(delegrate.getUserName().equals(this.account)){
            if(!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null,"s", this.account))){
                // The "24" size key matches the 24 dp slot size from getThumbUnitWidth.
                photo = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(null,"s", this.account)
                        ,String.valueOf(24));
                if(photo ==null){
                    photo = ImageCache.getInstance().getPhoto(this.account,
                            PreferenceUtil.getInstance().getNickName(this.account));
                }
            }else{
                photo = ImageCache.getInstance().getPhoto(this.account,
                        PreferenceUtil.getInstance().getNickName(this.account));
            }
        }else{
            // This local contact shadows the field; it is the delegate's contact, not the chat
            // partner.
            Contact contact = GlobalData.getInstance(this.account).getContact(delegrate.getUserName());
            if(contact!=null){
                if(contact.getPhotoKey()!=null && !contact.getPhotoKey().isEmpty()
                        && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))){
                    photo = ImageCache.getInstance().getBitmap(
                            PictureUtil.getThumbPath(contact.getAccountName(),"s", this.account),
                            String.valueOf(24));
                    if(photo ==null){
                        photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    }
                }else{
                    photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                }
            } else{
                // getPhoto must not be null. An empty value falls back to a picture built from the
                // user name and nick name.
                if(!delegrate.getPhoto().isEmpty()){
                    String photoUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC)+delegrate.getPhoto();
                    Tools.displayImageFromUrl(context, imageView, photoUrl);
                    // Returns before setImageBitmap, because photo is still null here and would
                    // overwrite what displayImageFromUrl puts in the view.
                    return;
                }else{
                    photo = ImageCache.getInstance().getPhoto(delegrate.getUserName(), delegrate.getNickName());
                }
            }
        }

        imageView.setImageBitmap(photo);
    }

    private void handleKanbanCardTimeStr(TextView txtTime,  MsgContentBean msgBean){
        String createTime = Tools.getDateTimeYMDStr(msgBean.getKanbanCardCreateTime());
        StringBuffer buffer = new StringBuffer();
        // A create time of 0 leaves the line empty. A modify time strictly later shows both times;
        // an equal or earlier one shows the create time only.
        if(msgBean.getKanbanCardCreateTime() == 0) {
            buffer.append("");
        }else {
            if (msgBean.getKanbanCardModifyTime() > msgBean.getKanbanCardCreateTime()){
                String modifyTime = Tools.getDateTimeYMDStr(msgBean.getKanbanCardModifyTime());
                buffer.append(context.getString(R.string.item_kanban_card_refresh_time, modifyTime, createTime));
            } else {
                buffer.append(context.getString(R.string.item_kanban_card_create_time, createTime));
            }
        }
        txtTime.setText(buffer.toString());
    }

    private void handleMsgTypeSharePost( ChatMessageHolder viewHolder, final ChatMessage chatMessage, MsgContentBean msgBean )
    {
        showContentFrameByType( viewHolder, viewHolder.sharePostFrameLeft );
        enableDialogLeftFrame( viewHolder, viewHolder.sharePostFrameLeft );

        msgBean.getNoteMsg();
        handlePostText(viewHolder, msgBean);

        handlePreviewImage(viewHolder, msgBean);
        setThumbView( viewHolder, msgBean );
        handleLikeCount(viewHolder, msgBean);

        // Both text views are reset before the switch because the HTML case swaps them, and the
        // holder may come from another row.
        viewHolder.textMessageLeft.setVisibility(View.VISIBLE);
        viewHolder.textHtmlMessageLeft.setVisibility(View.GONE);

        String sSource = context.getString( R.string.msg_share_post_from, msgBean.getCreatorDisplayName());
        viewHolder.sharePostForwardFromLeft.setText(sSource);
        viewHolder.sharePostForwardFrameLeft.setVisibility(View.VISIBLE);

        switch( msgBean.getParseMode() )
        {
            case "CUSTOM_STYLE":
                viewHolder.textMessageLeft.setText( msgBean.getMsg());
                viewHolder.textMessageLeft.setTextSize( TypedValue.COMPLEX_UNIT_SP, msgBean.getCustomFontSize() );

                break;
            case "HTML":
                viewHolder.textMessageLeft.setVisibility( View.GONE );
                viewHolder.textHtmlMessageLeft.setVisibility( View.VISIBLE );
                String sBody = transferHtmlTag(msgBean.getMsg());
                // The flag overload of fromHtml exists only from API 24; older releases use the
                // single-argument form.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                    viewHolder.textHtmlMessageLeft.setText(
                            Html.fromHtml( sBody, Html.FROM_HTML_MODE_COMPACT ));
                else
                    viewHolder.textHtmlMessageLeft.setText( Html.fromHtml( sBody ));
                break;

            default:
                viewHolder.textMessageLeft.setText( msgBean.getMsg() );
                break;
            }

            //If message is a single emoji (two chars), make it as big font
            String s = msgBean.getMsg();
            // A message counts as a single emoji only when it starts with an emoji char and has
            // exactly two chars, each a surrogate or OTHER_SYMBOL. "😀" is one surrogate pair, so
            // the count is 2 and the text is enlarged. A one-char symbol counts 1 and is left
            // alone.
            if (s.length() > 0 && RegexUtil.isEmojiCharacter(s.charAt(0))) {
                int nEmojiLen = 0;
                for (int i=0; i<s.length(); i++) {
                    int chType = Character.getType(s.charAt(i));
                    if ((chType == Character.SURROGATE) || (chType == Character.OTHER_SYMBOL)) {
                        nEmojiLen++;
                        // 3 is used as a marker for "not a single emoji", so any length above 2
                        // ends the scan early.
                        if (nEmojiLen > 2) {
                            //Not smile, not process
                            nEmojiLen = 3;
                            break;
                        }
                        continue;
                    } else {
                        //Not smile, not process
                        nEmojiLen = 3;
                        break;
                    }
                }

                if (nEmojiLen == 2 ) {
                    //Smile or Animated Smile
                    float textSize = viewHolder.textMessageLeft.getTextSize() * 2;
                    viewHolder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    // The bubble background is kept while this row is the highlighted target, and
                    // for forwarded or quoted messages.
                    if (!highLight || viewHolder.message.getGlobalId() != targetGlobalId) {
                        if (msgBean.getForwardFrom().isEmpty() && !msgBean.isQuoteMsg()) {
                            //Emoji message without frame
                            viewHolder.textMessageFrameLeft.setBackground(null);
                        }
                    }
                }
            }

        viewHolder.sharePostFrameLeft.setPadding(0,0,0,0);
    }

    private void handlePostText(ChatMessageHolder viewHolder, MsgContentBean msgBean)
    {
        // Note text wins over the file name. Its colour depends on whether the note also carries a
        // file or image.
        if (!msgBean.getNoteMsg().isEmpty()) {
            if (msgBean.isNoteHaveFile() || msgBean.isNoteHaveImage()) {
                viewHolder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                viewHolder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            viewHolder.sharePostContentTxtLeft.setText(msgBean.getNoteMsg());
        } else {
            if (msgBean.isNoteHaveFile()) {
                viewHolder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
                // The name is trimmed and lowercased, and a paperclip emoji is appended.
                String fileName = msgBean.getNoteFileName().trim().toLowerCase();
                int separatorIndex = fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length();
                String sFileExt = fileName.substring(separatorIndex);
                viewHolder.sharePostContentTxtLeft.setText(fileName+"\uD83D\uDCCE");
            } else {
                viewHolder.sharePostContentTxtLeft.setText("");
            }
        }
    }

    private void handlePreviewImage(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.isNoteHaveImage()) {

            String noteImageName = bean.getNoteImageName();
            String fileType = "";

            if (noteImageName.contains(".")) {

                // The extension runs from the last dot: "a.b.pdf" gives ".pdf", and a name with no
                // dot gives "".
                fileType = noteImageName.substring(noteImageName.lastIndexOf("."));
            } else {
                fileType = "";
            }

            holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
            // Placeholder colour and spinner are set before the lookup, so a recycled row does not
            // show the previous post's image while this one loads.
            holder.sharePostImgLeft.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarLeft.setVisibility(View.VISIBLE);
            // The dark mask is shown only when text or a like count sits over the image.
            if (TextUtils.isEmpty(bean.getNoteMsg()) && bean.getNoteLikeCount() == 0) {

                holder.sharePostImgMaskLeft.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
            }

            holder.sharePostImgLeft.setVisibility(View.VISIBLE);
            getPostPreviewImage(holder, bean);
        } else if (bean.isNoteHaveFile()) {
            String noteFileName = bean.getNoteFileName();
            String fileType = "";

            if (noteFileName.contains(".")) {

                fileType = noteFileName.substring(noteFileName.lastIndexOf("."));
            } else {
                fileType = "";
            }

            // The switch is case-sensitive, so "Report.PDF" gives ".PDF", which matches no case
            // and keeps the generic icon. Names with no extension keep it too.
            int resourceId = R.drawable.ic_files_file;
            switch (fileType) {
                case ".rec":
                    resourceId = R.drawable.ic_files_rec;
                    break;
                case ".pdf":
                    resourceId = R.drawable.ic_files_pdf;
                    break;
                case ".doc":
                case ".docx":
                    resourceId = R.drawable.ic_files_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    resourceId = R.drawable.ic_files_xls;
                    break;
                case ".ppt":
                case ".pptx":
                    resourceId = R.drawable.ic_files_ppt;
                    break;
                case ".txt":
                    resourceId = R.drawable.ic_files_txt;
                    break;
                case ".zip":
                    resourceId = R.drawable.ic_files_zip;
                    break;
            }
            holder.sharePostDocumentImgLeft.setVisibility(View.VISIBLE);
            holder.sharePostDocumentImgLeft.setImageResource(resourceId);

            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
            holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
            holder.sharePostImgLeft.setImageResource(R.drawable.share_post_msg_file_background);
            holder.sharePostImgLeft.setVisibility(View.VISIBLE);
        } else {
            holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
            holder.sharePostImgLeft.setVisibility(View.VISIBLE);
            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
            holder.sharePostImgMaskLeft.setVisibility(View.GONE);
            // A post with neither image nor file shows the themed forward background, resolved
            // from a theme attribute.
            holder.sharePostImgLeft.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
        }
    }

    /**
     * Finds the preview image already unzipped under the private post folder, at
     * <noteId>/<imageObjectId>/. If it is there, it is shown from the cache or decoded off the UI
     * thread. Otherwise the post file is downloaded and unzipped, and success refreshes the whole
     * list so the next bind finds the file. A failed download leaves the placeholder and spinner
     * set by handlePreviewImage.
     */
    private void getPostPreviewImage(ChatMessageHolder holder, MsgContentBean bean) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {


                notifyDataSetChanged();


            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        File pfd = context.getDir(ConstantUtil.getFilePath(account, "post"), context.MODE_PRIVATE);
        File pd = new File(pfd, String.valueOf(bean.getNoteId()));
        PostFileBean postFileBean = new PostFileBean(bean.getNoteId(), bean.getNoteImageObjectId(), bean.getNoteImageCreatorId(), bean.getNoteImageName(), bean.getNoteImageSize(), 0l);
        // Each path that does not return falls through to the download below: no note folder, no
        // object folder, an empty object folder, or a first entry that is not a regular file.
        if (pd.exists() && pd.isDirectory()) {


            File file1 = new File(pd, bean.getNoteImageObjectId());
            if (file1.exists() && file1.isDirectory()) {

                // An empty object folder is deleted and the download below then starts, as if the
                // folder never existed.
                if (file1.listFiles().length == 0) {

                    file1.delete();
                } else {
                    // Only the first entry is used, and File.listFiles gives no order, so the
                    // folder is expected to hold a single image.
                    File imageFile = file1.listFiles()[0];
                    if (imageFile.exists() && imageFile.isFile()) {


                        // A download of this post file is still running. Return without starting
                        // another and leave the caller's placeholder and spinner as they are.
                        if (FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {

                            return;
                        }

                        // Cache key is Base64 of the absolute path plus "_share". The suffix keeps
                        // this entry apart from any entry keyed on the bare path.
                        String imgKey = SecureKeyUtil.getInstance().encodeStringToBase64(imageFile.getAbsolutePath() + "_share");Bitmap bitmap = null;

                        bitmap = ImageCache.getInstance().getBitmapFromCache(imgKey);
                        if (bitmap != null) {

                            holder.sharePostImgLeft.setImageBitmap(bitmap);
                            // The image tag follows what the view should show: empty for a cached
                            // bitmap, or the file path while an asynchronous decode is pending.
                            holder.sharePostImgLeft.setTag("");
                            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                        } else {
                            // Sizes come from the layout params, not the measured size, so they
                            // exist before layout. With MATCH_PARENT or WRAP_CONTENT they are -1
                            // or -2, not pixels.
                            int mWidth = holder.sharePostImgLeft.getLayoutParams().width;
                            int mHeight = holder.sharePostImgLeft.getLayoutParams().height;
                            holder.sharePostProgressBarLeft.setTag(holder.sharePostProgressBarLeft.getVisibility());
                            holder.sharePostImgLeft.setTag(imageFile.getAbsolutePath());
                            // All task arguments are strings, so a 200x150 slot passes "200" and
                            // "150".
                            imageCache.newPostCardViewTask(holder.sharePostImgLeft, holder.sharePostProgressBarLeft).executeOnExecutor(Executors.getInstance(), new String[]{imageFile.getAbsolutePath(), String.valueOf(mWidth), String.valueOf(mHeight), String.valueOf(0), String.valueOf(1), "share", "8"});
                        }
                        // Both the cache path and the decode path return here. The download below
                        // runs only when no usable local file exists.
                        return;
                    }
                }
            }}
        // The listener's notifyDataSetChanged rebinds every row, which re-enters this method once
        // the unzipped file is in place.
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postFileBean, bean.getNoteImageZipPassword(), 0, null, account);
    }

    private void setThumbView(ChatMessageHolder holder, MsgContentBean bean) {
        holder.sharePostThumbImgLeft.setVisibility(View.VISIBLE);
        holder.sharePostThumbImgLeft.setClipToOutline(true);


        Bitmap bitmap;
        // The creator name must be non-null here, since equals is called on it.
        if (bean.getNoteCreatorName().equals(account)) {

            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                if (bitmap != null) {

                    holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
                }

            } else {

                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
            }
        } else {

            // A contact seen for the first time is stored with time 0, and its profile is
            // requested.
            Contact contact = getOrCreateContact(bean.getNoteCreatorName(),0);
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {

                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
            } else {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));

                if (bitmap != null) {

                    holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
                } else {

                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * Uses the mDBManager field and requests a profile only for an account other than the
     * signed-in one.
     */
    private Contact getOrCreateContact(String accountName) {

        Contact contact = mDBManager.getContactByAccountName(accountName);

        if (contact == null) {

            contact = mDBManager.addContact(accountName, accountName, "", 0, false, false);

            if (!accountName.equals(account)) {

                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    /**
     * Goes through SecureCommDBManager.getInstance(account) and requests a profile for every newly
     * added contact, including the signed-in account.
     */
    private Contact getOrCreateContact(String accountName, long time) {

        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);

        if (contact == null) {

            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", time, false,false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    /**
     * INVISIBLE keeps the like frame's space in the layout, so the card does not shift between
     * posts with and without likes.
     */
    private void handleLikeCount(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.getNoteLikeCount() > 0) {
            holder.sharePostLikeFrameLeft.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtLeft.setText(String.valueOf(bean.getNoteLikeCount()));
            // Copies the content text's current colour, so this must run after that colour is set
            // for this row. Otherwise a recycled row's old colour is copied.
            holder.sharePostLikeCountTxtLeft.setTextColor(holder.sharePostContentTxtLeft.getCurrentTextColor());
        } else {
            holder.sharePostLikeFrameLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Text order: the note message, else the file name, else empty. A message gets the post colour
     * only when the note also has a file or image.
     */
    private void handlePostTextOwn(ChatMessageHolder holder, MsgContentBean bean) {
        // getNoteMsg must be non-null here, whereas the preview code uses TextUtils.isEmpty, which
        // accepts null.
        if (!bean.getNoteMsg().isEmpty()) {
            if (bean.isNoteHaveFile() || bean.isNoteHaveImage()) {

                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            holder.sharePostContentTxtRight.setText(bean.getNoteMsg());
        } else if (bean.isNoteHaveFile()) {
            holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));

            // The name is trimmed and lowercased before display: " Report.PDF" shows as
            // "report.pdf" followed by the appended character.
            String noteFileName = bean.getNoteFileName().trim().toLowerCase();
            String fileType = "";
            if (noteFileName.contains(".")) {

                fileType = noteFileName.substring(noteFileName.lastIndexOf("."));
            } else {
                fileType = "";
            }
            // The escape is one surrogate pair, so a single character (two UTF-16 chars) is
            // appended after the name.
            holder.sharePostContentTxtRight.setText(noteFileName + "\uD83D\uDCCE");
        } else {

            holder.sharePostContentTxtRight.setText("");
        }
    }

    private void handlePreviewImageOwn(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.isNoteHaveImage()) {

            String noteImageName = bean.getNoteImageName();
            String fileType = "";

            if (noteImageName.contains(".")) {

                fileType = noteImageName.substring(noteImageName.lastIndexOf("."));
            } else {
                fileType = "";
            }


            holder.sharePostDocumentImgRight.setVisibility(View.GONE);
            holder.sharePostImgRight.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarRight.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(bean.getNoteMsg()) && bean.getNoteLikeCount() == 0) {

                holder.sharePostImgMaskRight.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
            }

            holder.sharePostImgRight.setVisibility(View.VISIBLE);
            getPostPreviewImageOwn(holder, bean);

        } else if (bean.isNoteHaveFile()) {
            String noteFileName = bean.getNoteFileName();
            String fileType = "";

            if (noteFileName.contains(".")) {

                fileType = noteFileName.substring(noteFileName.lastIndexOf("."));
            } else {
                fileType = "";
            }

            int resourceId = R.drawable.ic_files_file;
            switch (fileType) {
                case ".rec":
                    resourceId = R.drawable.ic_files_rec;
                    break;
                case ".pdf":
                    resourceId = R.drawable.ic_files_pdf;
                    break;
                case ".doc":
                case ".docx":
                    resourceId = R.drawable.ic_files_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    resourceId = R.drawable.ic_files_xls;
                    break;
                case ".ppt":
                case ".pptx":
                    resourceId = R.drawable.ic_files_ppt;
                    break;
                case ".txt":
                    resourceId = R.drawable.ic_files_txt;
                    break;
                case ".zip":
                    resourceId = R.drawable.ic_files_zip;
                    break;
            }

            holder.sharePostDocumentImgRight.setVisibility(View.VISIBLE);
            holder.sharePostDocumentImgRight.setImageResource(resourceId);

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

    /**
     * Mirror of getPostPreviewImage for the right-hand views of the user's own messages; the same
     * folder, busy check and cache key rules apply.
     */
    private void getPostPreviewImageOwn(ChatMessageHolder holder, MsgContentBean bean) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {


                notifyDataSetChanged();


            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        File pfd = context.getDir(ConstantUtil.getFilePath(account, "post"), context.MODE_PRIVATE);
        File pd = new File(pfd, String.valueOf(bean.getNoteId()));
        PostFileBean postFileBean = new PostFileBean(bean.getNoteId(), bean.getNoteImageObjectId(), bean.getNoteImageCreatorId(), bean.getNoteImageName(), bean.getNoteImageSize(), 0l);
        if (pd.exists() && pd.isDirectory()) {


            File file1 = new File(pd, bean.getNoteImageObjectId());
            if (file1.exists() && file1.isDirectory()) {

                if (file1.listFiles().length == 0) {

                    file1.delete();
                } else {
                    File imageFile = file1.listFiles()[0];
                    if (imageFile.exists() && imageFile.isFile()) {


                        if (FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {

                            return;
                        }

                        String imgKey = SecureKeyUtil.getInstance().encodeStringToBase64(imageFile.getAbsolutePath() + "_share");Bitmap bitmap = null;

                        bitmap = ImageCache.getInstance().getBitmapFromCache(imgKey);
                        if (bitmap != null) {

                            holder.sharePostImgRight.setImageBitmap(bitmap);
                            holder.sharePostImgRight.setTag("");
                            holder.sharePostProgressBarRight.setVisibility(View.GONE);
                        } else {
                            int mWidth = holder.sharePostImgRight.getLayoutParams().width;
                            int mHeight = holder.sharePostImgRight.getLayoutParams().height;
                            holder.sharePostProgressBarRight.setTag(holder.sharePostProgressBarRight.getVisibility());
                            holder.sharePostImgRight.setTag(imageFile.getAbsolutePath());
                            imageCache.newPostCardViewTask(holder.sharePostImgRight, holder.sharePostProgressBarRight).executeOnExecutor(Executors.getInstance(), new String[]{imageFile.getAbsolutePath(), String.valueOf(mWidth), String.valueOf(mHeight), String.valueOf(0), String.valueOf(1), "share", "8"});
                        }
                        return;
                    }
                }
            }}
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postFileBean, bean.getNoteImageZipPassword(), 0, null, account);
    }

    private void setThumbViewOwn(ChatMessageHolder holder, MsgContentBean bean) {
        holder.sharePostThumbImgRight.setVisibility(View.VISIBLE);
        holder.sharePostThumbImgRight.setClipToOutline(true);


        Bitmap bitmap;
        if (bean.getNoteCreatorName().equals(account)) {

            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                if (bitmap != null) {

                    holder.sharePostThumbImgRight.setImageBitmap(bitmap);
                }

            } else {

                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.sharePostThumbImgRight.setImageBitmap(bitmap);
            }
        } else {

            Contact contact = getOrCreateContact(bean.getNoteCreatorName(),0);
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {

                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgRight.setImageBitmap(bitmap);
            } else {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));

                if (bitmap != null) {

                    holder.sharePostThumbImgRight.setImageBitmap(bitmap);
                } else {

                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgRight.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void handleLikeCountOwn(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.getNoteLikeCount() > 0) {
            holder.sharePostLikeFrameRight.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtRight.setText(String.valueOf(bean.getNoteLikeCount()));
            holder.sharePostLikeCountTxtRight.setTextColor(holder.sharePostContentTxtRight.getCurrentTextColor());
        } else {
            holder.sharePostLikeFrameRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the first link is previewed, so the list must hold at least one entry. The preview is
     * hidden when the title or description is empty.
     */
    private void handleUrlPreviewLinkLayoutLeft( ChatMessageHolder holder, List<UrlPreviewLinksBean> urlLinkList) {

        UrlPreviewLinksBean url = urlLinkList.get(0);
        if (url.getUrlTitle().isEmpty() || url.getUrlDescription().isEmpty()) {

            holder.urlPreviewLayoutLeft.setVisibility(View.GONE);
        }else {

        holder.urlPreviewLayoutLeft.setOnClickListener(v -> {

            String link = url.getUrlLink();
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "https://" + link;
            }

            mediaClickListener.onUrlPreviewClick(link);

        });

        holder.urlPreviewTitleTxtLeft.setText(url.getUrlTitle());
        holder.urlPreviewDesTxtLeft.setText(url.getUrlDescription());

        String imageUrl = url.getImageUrl();
        if (imageUrl.startsWith("http://")) {

            imageUrl = imageUrl.replace("http://", "https://");
        }

        try{

            Tools.displayImageFromUrl(context, holder.urlPreviewImageLeft, imageUrl);
        }catch (Exception e){

            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        }


        // Visibility is decided by the URL as received, not the rewritten one. An empty URL hides
        // the image.
        if (url.getImageUrl().isEmpty()) {

            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        }else {

            holder.urlPreviewImageLeft.setVisibility(View.VISIBLE);
        }
        }



    }

    /**
     * Mirror of handleUrlPreviewLinkLayoutLeft for the right-hand views, with the same
     * first-entry, scheme and visibility rules.
     */
    private void handleUrlPreviewLinkLayoutRight( ChatMessageHolder holder, List<UrlPreviewLinksBean> urlLinkList) {

        UrlPreviewLinksBean url = urlLinkList.get(0);
        if (url.getUrlTitle().isEmpty() || url.getUrlDescription().isEmpty()) {

            holder.urlPreviewLayoutRight.setVisibility(View.GONE);
        }else{

            holder.urlPreviewLayoutRight.setOnClickListener(v -> {
                String link = url.getUrlLink();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }

                mediaClickListener.onUrlPreviewClick(link);

            });


            holder.urlPreviewTitleTxtRight.setText(url.getUrlTitle());
            holder.urlPreviewDesTxtRight.setText(url.getUrlDescription());

            String imageUrl = url.getImageUrl();
            if (imageUrl.startsWith("http://")) {

                imageUrl = imageUrl.replace("http://", "https://");
            }

            try{

                Tools.displayImageFromUrl(context, holder.urlPreviewImageRight, imageUrl);
            }catch (Exception e){

                holder.urlPreviewImageRight.setVisibility(View.GONE);

            }
            if (url.getImageUrl().isEmpty()) {

                holder.urlPreviewImageRight.setVisibility(View.GONE);
            }else {

                holder.urlPreviewImageRight.setVisibility(View.VISIBLE);
            }
        }



    }

    private void handleHtmlBackground(ChatMessageHolder holder, boolean isSelf) {
        // The dialog type is read from the left frame even for own messages, so that tag must
        // already hold an Integer or unboxing fails.
        int type = (Integer) holder.textMessageFrameLeft.getTag(R.id.tag_dialog_type);

        if (isSelf) {
            if (type == 0) {
                holder.textMessageFrameRight.setBackground(Tools.getCustomDialog(Color.WHITE, 8, 0, 8, 8));
            } else {
                holder.textMessageFrameRight.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        } else {
            if (type == 0) {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_white_9);
            } else {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        }
    }

    private boolean isBotSendHtml(MsgContentBean msgContentBean, ChatMessage chatMessage) {
        // Parse mode matches "HTML" in any case, and the owner must start with "@".
        return msgContentBean.getParseMode().equalsIgnoreCase("HTML") && chatMessage.getOwner().startsWith("@");
    }

    private String transferHtmlTag(String html) {
        String result = html;
        // 將 color: rgb(...) 統一轉為色碼
        if (result.contains("color: rgb")) {
            // 避免轉多次，這邊先存快取
            if (htmlMap.containsKey(html)) {
                return htmlMap.get(html);
            }
            String tag = "color: rgb";
            while (result.contains(tag)) {
                int index = result.indexOf(tag);
                int end = result.indexOf(")", index + 7);
                int start2 = result.indexOf("<", end);
                int end2 = result.indexOf(">", end);
                // If a tag starts after the rgb value, the input comes back unconverted and is not
                // cached, so it is scanned again on every call.
                if (start2 > 0 && end2 > start2) {
                    // rgb 之後仍有 HTML 標籤，直接回傳原字串且不存快取
                    return html;
                }
                // "color: " is 7 characters, so this cuts out "rgb(...)" through its closing
                // parenthesis. For example, "color: rgb(255, 0, 0)" gives "rgb(255, 0, 0)".
                String rgb = result.substring(index + 7, end + 1);
                // replace swaps every occurrence of this rgb text at once.
                result = result.replace(rgb, Tools.parseRgbToHex(rgb));
            }
            // The cache is keyed by the unconverted input string.
            htmlMap.put(html, result);
        }
        return result;
    }

    // 取得有出現關鍵字的訊息id
    public ArrayList<Long> getCheckedKeywordList() {
        // This returns the live list, so changes by callers alter the adapter's own state.
        return checkedKeywordList;
    }

    // 取得禁止超連結的訊息map
    public HashMap<Long, String> getNoLinkMsgMap() {
        return noLinkMsgMap;
    }
}
