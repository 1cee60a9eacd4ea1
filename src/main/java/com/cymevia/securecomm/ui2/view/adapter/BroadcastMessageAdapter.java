/*
 * Binds a list of BroadcastMessage rows to the item_message layout, drawing messages owned by the
 * signed-in account on the right and every other sender's on the left. getView picks one handle
 * method per message type and side, and each handler starts with showContentFrameByType so a
 * recycled row shows a single content frame. Missing thumbnails, voice clips, announce attachments
 * and stickers are fetched through FileManager; on success the message JSON is rewritten in the
 * database and in memory, notifyDataSetChanged redraws, and the downloadFile list stops a key
 * being requested twice. One MediaPlayer plays voice clips, and a Handler bound to the thread that
 * built the adapter drives countdown, pending-send and playback-progress refreshes. setChatMessage
 * supplies the rows, and setOnMediaClick and setListener must be called before rows are clicked or
 * clips played.
 */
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
import android.widget.LinearLayout;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import java.io.StringReader;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Executors;
import java.io.File;
import java.io.FileNotFoundException;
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
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui2.view.AnnounceRoomActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ForwardActivity;
import com.cymevia.securecomm.ui2.view.TagsCheckActivity;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.net.Uri;

/**
 * Row views are recycled through convertView, so a handle method has to reset whatever it changes;
 * a view it leaves alone keeps what the previous message on that row drew, whether that is a
 * visibility, a size, a text color or a background.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter {
    private final String TAG = BroadcastMessageAdapter.class.getSimpleName();

    /**
     * 10 × 1000 = 10,000 ms, the same delay that the pending-send refresh posts below write out as
     * literals.
     */
    private final static int REFRESH_TIME = 10*1000;
    /**
     * Bubble text widths in dp; initSomeValue turns them into pixels, e.g. 220 dp at density 2.0
     * gives 220 × 2.0 + 0.5 = 440.5, truncated to 440 px.
     */
    private final static int LEFT_TEXT_MAX_WIDTH = 220;
    /**
     * Own messages may run wider: at density 3.0 the right-hand limit is 260 × 3.0 + 0.5 = 780.5,
     * stored as 780 px in rightTextMaxWidthPx.
     */
    private final static int RIGHT_TEXT_MAX_WIDTH = 260;
    /**
     * Contact card width in dp; the card handlers set it as both the minimum and the maximum text
     * width, so every card has the same width.
     */
    private final static int CONTACT_INFO_SIZE = 182;
    /**
     * Avatar size in dp for contact cards; the bitmaps are scaled to the matching px value before
     * rounding their corners.
     */
    private final static int CONTACT_INFO_PHOTO_SIZE = 40;
    /**
     * Corner radius in dp for the contact card avatar, converted to roundSize in px.
     */
    private static final int CONTACT_INFO_PHOTO_RADIUS = 4;
    /**
     * Milliseconds the click thread sleeps before deciding a click was single; a second click that
     * lands while it sleeps becomes a double click instead.
     */
    private final static int DOUBLE_CLICK_TIME = 0;


    /**
     * Values written under tag_dialog_type by setDialogTypeToTag; the enable…Frame methods compare
     * the tag with 0 to choose between a tailed bubble and a square one.
     */
    private final static int DIALOG_TYPE_DEFAULT = 0;
    private final static int DIALOG_TYPE_SQUARE = 1;

    /**
     * Named forms of the values getForwardType returns: 0 for a message that was not forwarded, 1
     * for a forward whose origin is "*", 2 for a forward from a named origin.
     */
    private final static int FORWARD_TYPE_NONE = 0;
    private final static int FORWARD_TYPE_NO_NAME = 1;
    private final static int FORWARD_TYPE_WITH_NAME = 2;

    private final static int URL_PREVIEW_TYPE_UNKNOWN = -1;
    private final static int URL_PREVIEW_TYPE_NONE = 0;
    private final static int URL_PREVIEW_TYPE_HAS_LINK = 1;
    private final static int URL_PREVIEW_TYPE_NEED_RELOAD = 2;

    /**
     * Equals the value 1 that initHolder stores under tag_is_quote_msg_frame on both quote frames;
     * myClicklistener compares the tag with it to report a quote click.
     */
    private final static int IS_QUOTE_MSG_FRAME = 1;

    /**
     * Static, so every adapter instance shares it; the constructor resets it to -1 and initHolder
     * then captures the text size of the first inflated row, after the user's font size has been
     * applied.
     */
    private static float defaultSize = -1;

    private final static int thumbSize = 38;
    private final static int STICKER_SIZE = 160;

    /**
     * The interface Event listener.
     */
    public interface EventListener {
        /**
         * Called by goFreeCallActivity once camera and microphone permissions are held; the flag
         * is true for a video call and false for a voice call.
         */
        public void onGoFreeCallActivity(Contact contact, boolean isVedio);

        /**
         * Called when the thumbnail action of a friend's contact dialog or of the not-friend
         * dialog is chosen.
         */
        public void onContactCardThumbDetail(Contact contact);

        /**
         * Called by playVoice right after the player has started.
         */
        public void onAddScreenOnFlag();

        /**
         * Called from the completion listener in playVoice after the player has been stopped and
         * reset.
         */
        public void onRemoveScreenOnFlag();

        /**
         * Called last in the completion listener, with the message that just finished, after it
         * has been marked played in memory and in the database.
         */
        public void onGetGroupVoiceMessageToPlay(BroadcastMessage message);
    }

    /**
     * Playback offset in milliseconds saved when a clip is paused; -1 means there is no paused
     * position to resume from.
     */
    private int currentMediaPosition = -1;

    /**
     * True only between a pause and the next call of handleVoiceMsgPlayStatus, which clears it
     * first; the voice handlers read it to draw the play icon instead of the pause icon for the
     * loaded clip.
     */
    private boolean isMediaPasuing = false;

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created the adapter; countdown refreshes, pending-send refreshes and playback progress ticks
     * all go through it.
     */
    private Handler mHandler;
    /**
     * One fade-out animator serves every row; each highlight retargets it to that row's mask view
     * before starting it.
     */
    private ObjectAnimator mAnimator;

    private LayoutInflater inflater;
    /**
     * Rows whose owner equals this account are drawn on the right with send status; the value also
     * keys database, preference, GlobalData and download calls.
     */
    private String account;
    private Long tagId;
    private EventListener listener;
    private BaseActivity context;
    /**
     * setChatMessage stores the caller's list as given rather than copying it, and firstDay must
     * be rebuilt whenever its length changes.
     */
    private ArrayList<BroadcastMessage> chatList;
    private MediaPlayer mediaPlayer;
    private JsonParser jsonParser;

    private AudioManager audioManager;
    /**
     * Parallel to chatList: entry i is true when row i starts a new day under dateFormat, which
     * makes getView show the date header for that row.
     */
    private List<Boolean> firstDay;
    /**
     * dateFormat both labels days and serves as the day key in setFirstDayList; timeFormat gives
     * the HH:mm stamp beside each bubble.
     */
    private SimpleDateFormat dateFormat,timeFormat;
    private SecureCommDBManager mDBManager;
    /**
     * Contacts cached by owner account, filled lazily by handleThumbView and handleImageThumb so a
     * scrolling list does not query the database for every row; a null value reads as missing and
     * is looked up again.
     */
    private HashMap<String, Contact> contactMap = new HashMap<>();
    private ImageCache imageCache;
    private OnMediaClickListener mediaClickListener;
    /**
     * The message whose clip the player holds, compared by id in the voice handlers; playVoice
     * sets it before anything else, and completion, a failed start or stopMedia clear it.
     */
    private BroadcastMessage playingMessage;
    /**
     * Row that gets the unread label; set only when setChatMessage receives a position other than
     * -1, and kept otherwise.
     */
    private BroadcastMessage firstUnreadChatMessage;
    /**
     * True while a delayed 10 second refresh is queued, so many pending rows in one pass post one
     * refresh between them; the posted runnable and setChatMessage clear it.
     */
    private boolean fNeedRefresh = false;
    /**
     * Global id of the message to highlight, paired with highLight below.
     */
    private long targetGlobalId;
    /**
     * SyncTimeUtil time of the last progress-driven redraw, shared by video, file and upload
     * progress; -1 until the first one, so that first update redraws at once.
     */
    private long lastNotifyTime = -1;

    private GPHApi gphApi;
    /**
     * Object keys of downloads in flight; a rebinding row checks it before asking FileManager
     * again, and the callbacks remove the key when they give up, and in some handlers on success
     * too.
     */
    private ArrayList<String> downloadFile = new ArrayList<String>();

    /**
     * Selection mode: shows the checkboxes, turns long-press menus off and makes a tap on the
     * content frame toggle the row's selection.
     */
    private boolean showCheckBox = false;
    /**
     * In Forward mode getView limits which rows may be ticked by message type and age.
     */
    private ChatMessageAdapter.SelectType selectType = ChatMessageAdapter.SelectType.None;
    /**
     * Selected rows in the order they were ticked; getSelectedMessage hands out this same list,
     * and setChatMessage swaps its entries for the matching instances of a new list.
     */
    private ArrayList<BroadcastMessage> selectMessage = new ArrayList<>();
    /**
     * With this set, the row whose global id equals targetGlobalId gets a yellow frame; the image
     * highlight masks clear it once shown, so the effect runs a single time.
     */
    private boolean highLight;
    /**
     * Pixel values computed once in initSomeValue from the dp constants and the display density.
     */
    private int rightTextMaxWidthPx;
    private int leftTextMaxWidthPx;
    private int contactInfoPhotoSize;
    private int contactInfoSize;
    private int roundSize;
    /**
     * Theme colors read once from attributes; textEditColor marks edited text and running burn
     * countdowns, textReadColor the read status.
     */
    private int textDefaultColor;
    private int textReadColor;
    private int textEditColor;
    /**
     * Padding in px for 2, 3, 5, 8, 9, 10 and 20 dp, rounded with +0.5 like the other sizes.
     */
    private int PADDING_2,PADDING_3,PADDING_5,PADDING_8,PADDING_9,PADDING_10,PADDING_20;

    private SendMessageManager sendMessageManager;
    /**
     * Read from preferences once in the constructor; when true playVoice turns the speakerphone
     * off before starting a clip.
     */
    private boolean audioMode = false;

    /**
     * True when no click is pending; the first click flips it to false, and either the waiting
     * thread or a second click sets it back.
     */
    private boolean waitDouble = true;
    /**
     * Giphy lookups cached by gif key as {url, width, height} strings, so rebinding a gif row does
     * not call the API again.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();

    // A first click waits DOUBLE_CLICK_TIME for a second one; two clicks in time count as a double click.
    private View.OnClickListener myClicklistener = v -> {
        // The flag is read and flipped under the adapter's lock because the waiting thread reads
        // and resets it as well.
        boolean firstClick;
        synchronized (BroadcastMessageAdapter.this) {
            firstClick = waitDouble;
            waitDouble = !firstClick;
        }
        if (firstClick) {
            // A plain thread waits out the double-click window so the UI thread is not blocked;
            // singleClick later posts its work back to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(DOUBLE_CLICK_TIME);
                        // If a second click arrived during the sleep, it has already set
                        // waitDouble back to true. In that case the pending single click is
                        // dropped.
                        boolean single;
                        synchronized (BroadcastMessageAdapter.this) {
                            single = !waitDouble;
                            waitDouble = true;
                        }
                        if (single) {
                            // setMessageToTag stored the row's message as each clickable view's
                            // default tag, so the click resolves to the message currently bound
                            // there.
                            BroadcastMessage message = (BroadcastMessage) v.getTag();
                            // Only the quote frames carry this keyed tag; any other view returns
                            // null and counts as 0.
                            Object quoteTag = v.getTag(R.id.tag_is_quote_msg_frame);
                            int quoteFrame = quoteTag != null ? (Integer) quoteTag : 0;
                            // A quote frame click passes true to singleClick, which forwards the
                            // flag to onMediaClick.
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
            // Runs on the UI thread that delivered the click, which resets waitDouble so the
            // sleeping thread sees the click as taken.
            doubleClick((BroadcastMessage) v.getTag());
        }
    };


    /**
     * Needs a BaseActivity rather than a plain Context, because rows start activities, show
     * progress dialogs and register context menus through it.
     */
    public   BroadcastMessageAdapter(BaseActivity context, Long tagId, GPHApi gphApi, String account) {
        super();
        this.contactMap = new HashMap<>();
        this.downloadFile = new ArrayList<>();
        this.account = account;
        inflater = LayoutInflater.from(context);
        this.selectType = ChatMessageAdapter.SelectType.None;
        this.selectMessage = new ArrayList<BroadcastMessage>();
        this.tagId = tagId;
        // context must be set before initSomeValue, which reads the display density and theme
        // colors through it.
        this.context = context;
        imageCache = ImageCache.getInstance();
        mHandler = new Handler();
        // One player for the adapter's lifetime; clips switch by stop and reset rather than by new
        // instances.
        mediaPlayer = new MediaPlayer();
        jsonParser = new JsonParser();
        this.gphApi = gphApi;
        this.audioMode = PreferenceUtil.getInstance().getAudioMode();
        initSomeValue();
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        firstDay = new ArrayList<Boolean>();
        dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mDBManager = SecureCommDBManager.getInstance(account);
        chatList  = new ArrayList<BroadcastMessage>();
        // defaultSize is static, so it is reset here and re-measured from the first holder this
        // adapter inflates.
        defaultSize = -1;
        this.sendMessageManager = SendMessageManager.getInstance(account);
        // Loaded once from the fade_out animator resource and cast to ObjectAnimator, which that
        // resource has to define.
        this.mAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this.context, R.animator.fade_out);

    }

    /**
     * Receives call, contact-card, screen-on and next-voice callbacks; it must be set before a
     * clip plays or a contact dialog action runs.
     */
    public void setListener(EventListener listener) {
        this.listener=listener;
    }


    /**
     * Converts dp constants to px with +0.5 rounding: at density 2.75 the avatar is 40 × 2.75 +
     * 0.5 = 110.5, stored as 110 px, and the corner radius 4 × 2.75 + 0.5 = 11.5, stored as 11.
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

    /**
     * Each value is n × density + 0.5, truncated; at density 1.5 PADDING_3 is 3 × 1.5 + 0.5 = 5
     * and PADDING_5 is 5 × 1.5 + 0.5 = 8.
     */
    private void initPadding(float density){
        PADDING_2 = (int)(2 * density + 0.5f);
        PADDING_3 = (int)(3 * density + 0.5f);
        PADDING_5 = (int)(5 * density + 0.5f);
        PADDING_8 = (int)(8 * density + 0.5f);
        PADDING_9 = (int)(9 * density + 0.5f);
        PADDING_10 = (int)(10 * density + 0.5f);
        PADDING_20 = (int) (20 * density + 0.5f);
    }

    /**
     * Colors come from theme attributes, so they follow the theme of the activity the adapter was
     * built with.
     */
    private void initColorValue(){
        textDefaultColor = Tools.getAttrColor(context, R.attr.color_text_title);
        textReadColor = Tools.getAttrColor(context, R.attr.color_text_read);
        textEditColor = Tools.getAttrColor(context, R.attr.color_text_red);
    }

    /**
     * Refreshes only the countdown text of one visible row and returns true when it changed, so a
     * caller can tell whether anything moved. convertView must come from getView because its tag
     * is the holder. Only read-to-delete messages with a non-zero burn time take part; every other
     * row returns false.
     */
    public boolean updateCountDownText(int position, View convertView, ViewGroup parent){
        BroadcastMessageHolder holder = (BroadcastMessageHolder) convertView.getTag();
        BroadcastMessage message = this.chatList.get(position);
        if (message.isReadToDeleteMsg() && message.getBurn_time() != 0) {
            // Own rows show the countdown in the read-status text, in the edit color; other
            // senders' rows use the left countdown view.
            if (message.getOwner().equals(this.account))
            {
                holder.textRead.setTextColor(textEditColor);

                String origin = holder.textRead.getText().toString();
                String current = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                // Comparing with the text on screen skips setText when the string has not changed
                // since the last tick.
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

    /**
     * Kept as one instance so removeCallbacks in setRefreshTime can cancel the pending post before
     * queuing a new one.
     */
    private final Runnable refreshRunnable = () -> triggerRefresh();

    /**
     * Schedules a single refresh for the earliest future due date or burn time in the list, so
     * expiring and burning rows update without polling.
     */
    private void setRefreshTime() {
        // find the first need refresh message
        long refreshTime = -1;

        long now = SyncTimeUtil.getTime();

        // Takes the smallest value later than now across both getDuedate() and getBurn_time(). Both are
        // treated as absolute times on the SyncTimeUtil clock. For example, with now = 1,000 and
        // the earliest value at 4,000, the refresh is posted 3,000 ms later.
        for (BroadcastMessage message : chatList) {
            if (message.getDuedate() > now) {
                if (refreshTime == -1) {
                    refreshTime = message.getDuedate();
                } else if (refreshTime > message.getDuedate()) {
                    refreshTime = message.getDuedate();
                }
            }
            if (message.getBurn_time() > now) {
                if (refreshTime == -1) {
                    refreshTime = message.getBurn_time();
                } else if (refreshTime > message.getBurn_time()) {
                    refreshTime = message.getBurn_time();
                }
            }
        }

        // With no future time found nothing is posted, which ends the refresh chain until
        // setChatMessage or a refresh calls this again.
        if (refreshTime > 0) {
            mHandler.removeCallbacks(refreshRunnable);
            mHandler.postDelayed(refreshRunnable, refreshTime - now);
        }
    }

    private void triggerRefresh() {

        // Rebinds the whole list so countdowns and expiry state are redrawn.
        if (this.chatList.size() > 0) {
            // firstDay is rebuilt before redrawing so that getView's firstDay.get(position)
            // matches the current list length.
            setFirstDayList();


            notifyDataSetChanged();
        }
        // Scheduling afterwards picks the next time; the one just reached is no longer later than
        // now and drops out of the search.
        setRefreshTime();
    }

    /**
     * Marks the first message of each day: messages at 09:00 Monday, 18:00 Monday and 08:00
     * Tuesday give true, false, true. last moves only when a new day starts, so each row is
     * compared with the first row of its day.
     */
    private  void setFirstDayList() {
        firstDay.clear();
        Date last = null;
        for (int i = 0; i < chatList.size(); i++) {
            // getServerTime is read as epoch milliseconds for java.util.Date.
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
        // The database id of the message, not its position in the list.
        return chatList.get(position).getId();
    }

    /**
     * Binds one row in a fixed order: view tags and reactions, selection state, spacing and bubble
     * shape, date header, announcement frames, then the type handler for the owner's side. Later
     * steps read what earlier ones set, such as the message tags from setMessageToTag and the
     * dialog type tag from setDialogType.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BroadcastMessageHolder holder;
        // A new row gets a fresh holder; a recycled one brings back the holder stored as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_message, parent, false);
            holder = initHolder(convertView, parent);
        } else {
            holder = (BroadcastMessageHolder) convertView.getTag();
        }

        // A position past the end of chatList gets the view back unbound. This can happen if the
        // list shrinks before the views are rebound.
        if (position >= chatList.size()) {
            return convertView;
        }

        // Only some handlers set these two views, so they are hidden first to clear what a
        // previous message on this row showed.
        holder.unPlayedLeft.setVisibility(View.GONE);
        holder.shareMediaImgRight.setVisibility(View.GONE);

        BroadcastMessage message = chatList.get(position);
        // Must run before any click reaches myClicklistener, which reads the message from the view
        // tag.
        setMessageToTag(holder, message);
        setFeedbackRecord(holder, message);

        // isMessageUpdated is false only when the holder already shows a message with the same id
        // and text; media handlers then skip clearing and reloading the picture. A status change
        // on the same message keeps its thumbnail, while scrolling a different message onto the
        // row reloads it.
        boolean isMessageUpdated = true;
        if (!(holder.message == null || holder.message.toString().isEmpty() || holder.message.getId() != message.getId() || !holder.message.getMsg().equals(message.getMsg()))) {
            isMessageUpdated = false;
        }
        // From here on holder.message is this row's message; handlers and asynchronous callbacks
        // compare against it to detect recycling.
        holder.message = message;

        holder.checkFrame.setVisibility(this.showCheckBox ? View.VISIBLE : View.GONE);
        // Selection is looked up by contains on selectMessage, whose entries setChatMessage keeps
        // pointing at the current list's objects.
        holder.checkSelect.setChecked(selectMessage.contains(message));

        // Looked up on every bind; handleImageAndTextWidth reads this layout through the holder.
        holder.imageDetailFrameRightLayout = convertView.findViewById(R.id.imageDetailFrameRightLayout);

        // Both compare with neighbouring rows, so they need the list index as well as the message.
        adjustItemInterval(position, message, holder);
        // setDialogType writes the tag that the enable…Frame methods read, so it must run before
        // the type handlers.
        setDialogType(position, message, holder);

        // Forward selection accepts text of any age, and images, voice, video, files and contact
        // cards only when their trTime falls within the last 30 days (30 × 24 × 60 × 60 × 1000 =
        // 2,592,000,000 ms). A 31-day-old image gets a disabled, invisible checkbox; && binds
        // tighter than ||, so each age test pairs with its type.
        if (this.selectType == ChatMessageAdapter.SelectType.Forward) {

            long canForwardTime = SyncTimeUtil.getTime() - 30 * 24 * 60 * 60 * 1000L;
            boolean isEnableCheckSelect =
                   ((message.getMsgType() == 0 ||
                   message.getMsgType() == 2 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 3 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 6 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 8 && message.getTrTime() > canForwardTime ||
                    message.getMsgType() == 34 && message.getTrTime() > canForwardTime)
                    );

            holder.checkSelect.setEnabled(isEnableCheckSelect);
            holder.checkSelect.setVisibility(isEnableCheckSelect ? View.VISIBLE : View.INVISIBLE);

        }
        else {
            // Outside forward mode every row can be ticked, which also undoes a disabled checkbox
            // left on a recycled row by forward mode.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }

        // In selection mode the content frame toggles the tick and long-press menus are off;
        // otherwise menus return and the frame's click listener is removed.
        if (showCheckBox) {
            unregisterContextMenu(holder);
            convertView.findViewById(R.id.contentFrame).setOnClickListener(v -> {
                // A disabled checkbox marks a row that cannot be forwarded, so taps on its frame
                // are ignored.
                if (holder.checkSelect.isEnabled()) {
                    holder.checkSelect.toggle();
                    if (selectMessage.contains(message)) {
                        selectMessage.remove(message);
                    } else {
                        selectMessage.add(message);
                    }
                    // mediaClickListener must have been set through setOnMediaClick before
                    // selection mode is used.
                    mediaClickListener.onCheckChange( selectMessage.size() );
                }
            });
        } else {
            registerContextMenu(holder);
            convertView.findViewById(R.id.contentFrame).setOnClickListener(null);
        }


        // The checkbox has already flipped its own checked state when this runs, so only the list
        // and the reported count change here.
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

        // The header shows the date for the first row of a day and adds the unread label on a
        // second line when this is also the first unread row; a first unread row in the middle of
        // a day gets the label alone.
        if (firstDay.get(position)) {
            String dateTime = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());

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

        // Type 100 rows are announcements and type 130 rows may be a notice that someone left a
        // call; both use their own frames instead of a bubble, and the default clears those frames
        // on a recycled row.
        switch (message.getMsgType()) {
            case 100:
                handleMsgTypeGroupAnnounce(holder, message);
                break;
            case 130:
                // A leave notice ends binding here; the tag is set first because
                // updateCountDownText and later binds read the holder from it.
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

        // The remind icon resource is reset on each bind; the own-side handlers decide its
        // visibility from the status.
        holder.rightRemindImg.setImageResource(R.drawable.ic_chat_bubble_boardcast);

        // Own messages: initMsgOwn shows the right column and sets the time, then the handler
        // draws the content and the send status.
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

            // Announcements from other senders were already drawn by handleMsgTypeGroupAnnounce,
            // so the bubble content is skipped.
            if (message.getMsgType() != 100) {
                MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
                initMsgContent(holder);
                // Sets the sender name before the type handler runs; adjustThumbAndUserName may
                // hide it afterwards.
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
                    // 105 is the file type that announce attachment downloads write into the
                    // database, so it shares the file handler with 8.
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
                    // 102, 103 and 104 are the announce image, unsupported attachment and loading
                    // states written by the announce handlers.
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
                // handleThumbView makes the avatar visible, and adjustThumbAndUserName then hides
                // avatar and name for a row that continues the previous one, so the two must stay
                // in this order.
                handleThumbView(holder, message);
                handleIsReadToDeleteMsg(holder, message);


                adjustThumbAndUserName(position, message, holder);
                // Other senders' rows get their time stamp here; own rows got theirs in
                // initMsgOwn.
                holder.textTimeLeft.setText(timeFormat.format(now));
            }
        }


        convertView.setTag(holder);
        return convertView;

    }

    /**
     * Hides the spacer between this row and the next one (position + 1) when both share owner and
     * minute, so a run of messages sits close together; the spacer is shown first because a
     * recycled row may carry a hidden one. Minutes are serverTime / 60,000: 12:00:05 and 12:00:59
     * share a bucket, while 12:00:59 and 12:01:00 do not.
     */
    private void adjustItemInterval(int position, BroadcastMessage message, BroadcastMessageHolder holder) {
        // 設定同帳號長間隔、短間隔
        holder.differentAccountInterval.setVisibility(View.VISIBLE);
        try {
            // The last row has no next row and keeps its spacer.
            if (position < chatList.size() - 1) {
                BroadcastMessage prevMsg = chatList.get(position + 1);

                if (message.getOwner().equals(prevMsg.getOwner()) &&
                        (message.getServerTime() / (1000 * 60)) == (prevMsg.getServerTime() / (1000 * 60))) {
                    holder.differentAccountInterval.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Hides the avatar and name of a row that follows a row from the same owner within the same
     * minute; the avatar goes INVISIBLE so its width stays and the bubble keeps its place, while
     * the name goes GONE.
     */
    private void adjustThumbAndUserName(int position, BroadcastMessage message, BroadcastMessageHolder holder) {
        // 設定大頭照以及ID是否顯示
        if (position > 0) {
            // Row 0 has nothing before it and keeps the avatar and name as the handlers set them.
            try {
                BroadcastMessage prevMsg = chatList.get(position - 1);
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

    /**
     * Chooses the bubble shape: DIALOG_TYPE_SQUARE for a row that continues the previous one under
     * the same owner-and-minute rule as above, otherwise the default tailed shape.
     */
    private void setDialogType (int position, BroadcastMessage message, BroadcastMessageHolder holder) {
        try {
            // The default is written first so a recycled row does not keep a square shape from its
            // previous message.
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

    // Creates a BroadcastMessageHolder and binds every view of a message row to it.
    private BroadcastMessageHolder initHolder( View view, ViewGroup parent) {
        BroadcastMessageHolder holder = new BroadcastMessageHolder();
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
        holder.textUserName = view.findViewById(R.id.textUserName);
        if (holder.textUserName != null) {
            // The name click passes the text on screen, which handleImageThumb sets to the display
            // name or the raw owner account.
            holder.textUserName.setOnClickListener(v -> mediaClickListener.onContactNameClick(holder.textUserName.getText().toString()));
        }
        // 左侧信息框
        holder.textMessageFrameLeft = view.findViewById(R.id.textMessageFrameLeft);
        holder.frameQuoteLeft = view.findViewById(R.id.frameQuoteLeft);
        // The value 1 equals IS_QUOTE_MSG_FRAME; myClicklistener reads this tag to report a quote
        // click.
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
        // 右侧信息框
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

        holder.differentAccountInterval = view.findViewById(R.id.differentAccountInterval);

        holder.urlPreviewFrameLayoutRight = view.findViewById(R.id.urlPreviewFrameLayoutRight);
        holder.urlPreviewFrameLayoutLeft = view.findViewById(R.id.urlPreviewFrameLayoutLeft);
        holder.urlPreviewTitleTxt = view.findViewById(R.id.urlPreviewTitleTxt);
        holder.urlPreviewDesTxt = view.findViewById(R.id.urlPreviewDesTxt);
        holder.urlPreviewImage = view.findViewById(R.id.urlPreviewImage);
        holder.shareMediaImgRight = view.findViewById(R.id.shareMediaImgRight);
        holder.fileImageRight = view.findViewById(R.id.fileImageRight);

        // The font size is applied to the whole row first, so the size captured next already
        // reflects the user's setting.
        FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());
        // Only the first holder measures it; the text handlers reset their bubble to this size
        // before any custom style or emoji sizing.
        if (defaultSize < 0) {
            defaultSize = holder.textMessageLeft.getTextSize();
        }
        // Attaches the shared click listener; the map layouts found after it get no click listener
        // here.
        setClickListner(holder);
        holder.mapViewLayoutRight = view.findViewById(R.id.mapViewLayoutRight);
        holder.mapViewLayoutLeft = view.findViewById(R.id.mapViewLayoutLeft);
        return holder;
    }

    /**
     * Fills the announcement line from the message status. Statuses 100 and 301 show the body as
     * it is, 500 reads the body as a disappearing-message duration, and any other status parses
     * the body as GroupAnncounceContent and formats a string resource chosen by the status code.
     */
    private void handleMsgTypeGroupAnnounce(BroadcastMessageHolder holder, BroadcastMessage message) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.VISIBLE);
        // An announcement replaces both bubble columns on this row.
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        int status = message.getStatus();
        if (status == 100 || status == 301) {
            holder.textAnnounce.setText(message.getMsg());
        } else if (status == 500) {
            // the message body holds the disappearing-message time, 0 means disabled
            long timeUpdate = Long.parseLong(message.getMsg());
            if (timeUpdate == 0) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                // Requires the hosting activity to be a BaseChatRoomActivity, whose getTimeName
                // turns the duration into a label.
                holder.textAnnounce.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to, ((BaseChatRoomActivity) context).getTimeName(timeUpdate)));
            }
        } else {
            Gson gson = new Gson();
            // A null result from DataManager.fromJson leaves the announce text as it was.
            Object object = DataManager.fromJson(gson, message.getMsg(), GroupAnncounceContent.class);
            if (object != null) {
                GroupAnncounceContent annouce = (GroupAnncounceContent) object;
                String date;
                switch (message.getStatus()) {
                    case 11:
                        // Comma-separated names get a space after each comma, so "a,b" becomes "a,
                        // b" before it goes into the string.
                        date = annouce.getMessage().replace(",", ", ");
                        date = context.getString(R.string.group_announce_11, annouce.getActor(), date);
                        holder.textAnnounce.setText(date);
                        break;
                    case 17:
                        date = context.getString(R.string.group_announce_12_2, annouce.getActor());
                        holder.textAnnounce.setText(date);
                        break;
                    case 23: {
                        // Status 23 reads the content field from the whole message body, not from
                        // the announce's message field.
                        JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                        reader.setLenient(true);
                        JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                        date = context.getString(R.string.group_announce_12_2, jsonObject.get("content").getAsString());
                        holder.textAnnounce.setText(date);
                        break;
                    }
                    case 18:
                    case 500:
                        date = context.getString(R.string.group_announce_18, annouce.getActor());
                        holder.textAnnounce.setText(date);
                        break;
                    case 12:
                        // When actor and message hold the same name the short form is used;
                        // otherwise the names listed in the message are spelled out.
                        if (annouce.getActor().equals(annouce.getMessage())) {
                            date = context.getString(R.string.group_announce_12_2, annouce.getActor());
                            holder.textAnnounce.setText(date);
                        } else {
                            date = annouce.getMessage().replace(",", ", ");
                            date = context.getString(R.string.group_announce_12_1, annouce.getActor(), date);
                            holder.textAnnounce.setText(date);
                        }
                        break;
                    case 13:
                        // The message may hold JSON with a title; when it does not parse, the raw
                        // message is shown instead.
                        try {
                            JsonReader reader = new JsonReader(new StringReader(annouce.getMessage()));
                            reader.setLenient(true);
                            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                            date = context.getString(R.string.group_announce_13, annouce.getActor(), jsonObject.get("title").getAsString());
                            holder.textAnnounce.setText(date);
                        } catch (Exception e) {
                            date = context.getString(R.string.group_announce_13, annouce.getActor(), annouce.getMessage());
                            holder.textAnnounce.setText(date);
                        }
                        break;
                    case 70:
                        date = annouce.getMessage();
                        date = context.getString(R.string.group_announce_70, date);
                        holder.textAnnounce.setText(date);
                        break;
                    case 28:
                        // State 0 picks one wording and any other state the second one.
                        if (annouce.getState() == 0) {
                            date = context.getString(R.string.group_announce_28_0, annouce.getUserName());
                            holder.textAnnounce.setText(date);
                        } else {
                            date = context.getString(R.string.group_announce_28_1, annouce.getUserName());
                            holder.textAnnounce.setText(date);
                        }
                        break;
                    case 26:
                        date = annouce.getMessage().replace(",", ", ");
                        date = context.getString(R.string.group_announce_26, annouce.getActor(), date);
                        holder.textAnnounce.setText(date);
                        break;
                    case 27:
                        date = annouce.getMessage().replace(",", ", ");
                        date = context.getString(R.string.group_announce_27, annouce.getActor(), date);
                        holder.textAnnounce.setText(date);
                        break;
                }
            }
        }
    }

    /**
     * Returns true only when the call content's conference value is 2, after showing the leave
     * notice with the sender's name; getView then ends binding for this row. Any other value hides
     * the group call frame and returns false, so the row is drawn as a normal type 130 message.
     */
    private boolean isHandleMsgTypeGroupCallLeave(BroadcastMessageHolder holder, BroadcastMessage message) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        boolean isLeaveGroupCall = false;
        // The two-argument MsgContentBean constructor is used here, unlike the three-argument form
        // in the rest of the class.
        MsgContentBean content = new MsgContentBean(message.getMsg(), message.getMsgType());
        // 2: someone left the conference call
        if (content.getConferenceCall() == 2) {
            isLeaveGroupCall = true;
            String owner = message.getOwnerName();
            holder.groupCallMsgFrame.setVisibility(View.VISIBLE);
            String msg = context.getString(R.string.leave_conference_call, owner);
            holder.textGroupCallMsg.setText(msg);

        } else {
            holder.groupCallMsgFrame.setVisibility(View.GONE);
        }
        return isLeaveGroupCall;
    }

    /**
     * Shows the right column, hides the remind icon until the handler's status switch shows it
     * again, and stamps HH:mm. A read-to-delete message takes the read color even when it has a
     * burn time; any other message with a burn time gets the edit color.
     */
    private void initMsgOwn(BroadcastMessageHolder holder, BroadcastMessage item, Date dateCreate) {
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.VISIBLE);
        holder.rightRemindImg.setVisibility(View.GONE);
        String date = timeFormat.format(dateCreate);
        holder.textTimeRight.setText(date);

        if (item.isReadToDeleteMsg()) {
            holder.textRead.setTextColor(textReadColor);
        } else if (item.getBurn_time() > 0){
            holder.textRead.setTextColor(textEditColor);
        } else {
            holder.textRead.setTextColor(textReadColor);
        }

    }

    /**
     * Picks the right bubble background from highlight and dialog type: yellow tail or yellow
     * square for the highlighted target, otherwise plain tail or square. The view's
     * tag_dialog_type must hold an Integer from setDialogTypeToTag, because the cast unboxes it.
     */
    private void enableDialogRightFrame(BroadcastMessageHolder holder, View view) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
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

    /**
     * Left-side twin of enableDialogRightFrame with left-tail drawables; a highlighted square
     * frame uses the same yellow drawable on both sides.
     */
    private void enableDialogLeftFrame(BroadcastMessageHolder holder, View view) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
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

    /**
     * Like enableDialogRightFrame for image frames, and it also toggles the highlight mask. The
     * third value is compared with 1: the image handlers pass 1 when the message is not forwarded,
     * which turns a tailed frame into a square one.
     */
    private void enableImageDialogRightFrame(BroadcastMessageHolder holder, View view, int forwardType) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            // Showing the mask clears highLight, so the next bind of this row draws the normal
            // frame.
            showHighlightMaskRight(holder, true);
        } else {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
            showHighlightMaskRight(holder, false);
        }
    }

    /**
     * Left-side twin of enableImageDialogRightFrame, toggling the left mask.
     */
    private void enableImageDialogLeftFrame(BroadcastMessageHolder holder, View view, int forwardType) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            showHighlightMaskLeft(holder, true);
        } else {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
            showHighlightMaskLeft(holder, false);
        }
    }

    /**
     * Shows the animated highlight mask over the right image, sized like the image.
     */
    private void showHighlightMaskRight(BroadcastMessageHolder holder, boolean isShow) {
        // The mask copies the image's layout width and height so the fade covers just the picture.
        if (isShow) {

            int w = holder.imgRight.getLayoutParams().width;
            int h = holder.imgRight.getLayoutParams().height;

            holder.imageHighlightRightMask.getLayoutParams().width = w;
            holder.imageHighlightRightMask.getLayoutParams().height = h;
            holder.imageHighlightRightMask.requestLayout();

            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);
            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            // Clearing the flag makes the highlight a one-time effect after
            // highLightTargetMessage.
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }
    }

    /**
     * Left-side twin of showHighlightMaskRight, sizing the mask from imgLeft.
     */
    private void showHighlightMaskLeft(BroadcastMessageHolder holder, boolean isShow) {
        if (isShow) {

            int w = holder.imgLeft.getLayoutParams().width;
            int h = holder.imgLeft.getLayoutParams().height;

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

    /**
     * For a message that is not forwarded, clears the bubble behind the image, video or gif frame
     * of either side so the media stands alone; forwarded media keeps the bubble around its
     * forward label. Any other target is left as it is.
     */
    private void hideDialogIfNotForwarded (BroadcastMessageHolder holder, BroadcastMessage item, View target) {

        int forwardType = getForwardType(item);
        if (forwardType == 0) {
            if (target == holder.imageFrameRight || target == holder.videoFrameRight || target == holder.gifFrameRight)
                target.setBackgroundResource(android.R.color.transparent);
            else if (target == holder.imageFrameLeft || target == holder.videoFrameLeft || target == holder.gifFrameLeft)
            target.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * @return 0 if not forwarded, 1 if forwarded without a known origin ("*"), 2 if forwarded from a named origin
     */
    private int getForwardType(BroadcastMessage msg) {
        int forwardType;
        // Each call builds a new MsgContentBean from the stored body, so callers that need the
        // type twice parse the body twice.
        MsgContentBean contentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType(), 0);
        /* msg was forwarded */
        if (!contentBean.getForwardFrom().isEmpty()) {
            if (contentBean.getForwardFrom().equals("*"))
                forwardType = 1;
            else
                forwardType = 2;
        } else
            forwardType = 0;

        return forwardType;
    }

    /**
     * Clears the frame background when the flag is true and the message is not forwarded. The
     * image handlers pass whether the caption is empty, so a captioned image keeps its bubble
     * around the caption.
     */
    private void handleDialogFrameShoeHide (BroadcastMessageHolder holder, BroadcastMessage item, View target, boolean isOwner) {
        if (isOwner) {
            int forwardType = getForwardType(item);
            if (forwardType == 0) {
                if (target == holder.imageFrameRight || target == holder.videoFrameRight || target == holder.gifFrameRight)
                    target.setBackgroundResource(android.R.color.transparent);
                else if (target == holder.imageFrameLeft || target == holder.videoFrameLeft || target == holder.gifFrameLeft)
                    target.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Shows or hides the forward label that belongs to the given right frame: type 0 hides it,
     * type 1 shows the plain forwarded text with an empty origin, type 2 shows the forward-from
     * text with the origin name. A target outside the five known frames changes nothing.
     */
    private void handleRightForwardedMsgUI(BroadcastMessageHolder holder, BroadcastMessage item, View target) {
        MsgContentBean contentBean = new MsgContentBean(item.getMsg(), item.getMsgType(), 0);
        int forwardType = getForwardType(item);
        switch (forwardType) {
            case 0:
                if (target == holder.textMessageFrameRight)
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.imageFrameRight)
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.audioMessageRight)
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.videoFrameRight)
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.fileFrameRight)
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                break;
            case 1:
                if (target == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (target == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    holder.textForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Left-side twin of handleRightForwardedMsgUI, working on the left frames' labels.
     */
    private void handleLeftForwardedMsgUI(BroadcastMessageHolder holder, BroadcastMessage item, View target) {
        MsgContentBean contentBean = new MsgContentBean(item.getMsg(), item.getMsgType(), 0);
        int forwardType = getForwardType(item);
        switch (forwardType) {
            case 0:
                if (target == holder.textMessageFrameLeft)
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.imageFrameLeft)
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.audioMessageLeft)
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.videoFrameLeft)
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.fileFrameLeft)
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                break;
            case 1:
                if (target == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (target == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the quote block and its reference layout on the chosen side, clearing what a recycled
     * row showed; handleMsgTypeMsg shows the left block again for quoted messages.
     */
    private void handleQuoteMsg(BroadcastMessageHolder holder, MsgContentBean msgBean, boolean right) {
        RelativeLayout frameQuote = (right ? holder.frameQuoteRight : holder.frameQuoteLeft);
        LinearLayout layoutQuoteRef = (right ? holder.layoutQuoteRight : holder.layoutQuoteLeft);

        layoutQuoteRef.setVisibility(View.GONE);
        frameQuote.setVisibility(View.GONE);
    }

    /**
     * Draws an own text message: bubble, edit color, forward label, body by parse mode,
     * single-emoji enlargement, send status and, when the feature flag is on, URL previews.
     */
    private void handleMsgTypeMsgOwn(final BroadcastMessageHolder holder, BroadcastMessage message, final MsgContentBean msgBean) {
        // Text message
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        // Size, line limit, drawables and widths are reset because a contact card or custom style
        // on this recycled row would have changed them.
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageRight.setMinWidth(0);
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx);
        holder.textMessageRight.setVisibility(View.VISIBLE);

        // delText
        holder.textDelMessageRight.setVisibility(View.GONE);

        // Edit message
        if (message.getEdit() == 1) {
            // An edit value of 1 draws the text in the edit color; anything else uses the default
            // color.
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }

        // Forwarded message
        handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);

        // Quote message
        handleQuoteMsg(holder, msgBean, true);

        // Text content
        switch (msgBean.getParseMode()) {
            case "HTML":
                // The separator flags need API 24; older devices use the single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textMessageRight.setText
                            (Html.fromHtml(msgBean.getMsg(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                                    Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.textMessageRight.setText(Html.fromHtml(msgBean.getMsg()));
                }
                break;
            // A custom style sets its own size in sp, replacing the px default set above.
            case "CUSTOM_STYLE":
                holder.textMessageRight.setText(msgBean.getMsg());
                holder.textMessageRight.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        msgBean.getCustomFontSize());
                break;
            default:
                holder.textMessageRight.setText(msgBean.getMsg());
                break;
        }

        // Double the text size when the message is a single emoji
        String msgWithoutTags = msgBean.getMsg();
        // Doubles the size of a message that is exactly one emoji stored as two chars. The first
        // char must pass RegexUtil.isEmojiCharacter; then surrogates and other symbols are
        // counted. One surrogate pair counts 2 and is enlarged, two emoji pass 2 and stop, and any
        // letter or space sets 3. A lone one-char symbol counts 1 and stays normal.
        if (msgWithoutTags.length() > 0) {
            char firstChar = msgWithoutTags.charAt(0);
            if (RegexUtil.isEmojiCharacter(firstChar)) {
                int emojiCharCount = 0;
                for (int i = 0; i < msgWithoutTags.length(); i++) {
                    char curChar = msgWithoutTags.charAt(i);
                    int type = Character.getType(curChar);
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL) {
                        emojiCharCount += 1;
                        if (emojiCharCount > 2) {
                            break;
                        }
                    } else {
                        emojiCharCount = 3;
                        break;
                    }
                }

                if (emojiCharCount == 2) {
                    // Doubles the current size, so a custom style size is doubled as well.
                    float textSize = holder.textMessageRight.getTextSize();
                    textSize *= 2;
                    holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    // Remove background
                    if (!(highLight && holder.message.getGlobalId() == targetGlobalId) &&
                            msgBean.getForwardFrom().isEmpty() &&
                            !msgBean.isQuoteMsg()) {
                        // Reached only when nothing else needs the bubble: no highlight on this
                        // row, no forward label and no quote.
                        holder.textMessageFrameRight.setBackground(null);
                    }
                }
            }
        }

        // Send result
        switch (message.getFromDevice()) {
            // fromDevice 3 shows a schedule icon and no read text, whatever the status.
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.textRead.setText("");
                holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
                holder.imgProgress.setVisibility(View.VISIBLE);
                break;
            default:

                switch (message.getStatus()) {
                    // Status 0 is pending. A message missing from the account's handling map is
                    // drawn as failed; one still in it shows the sending icon and queues a single
                    // 10 second refresh so the row is checked again.
                    case 0:
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.imgProgress.setVisibility(View.VISIBLE);
                        if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                            holder.imgProgress.setImageResource(R.drawable.chta_failure);
                        } else {
                            if (!fNeedRefresh) {
                                fNeedRefresh = true;
                                mHandler.postDelayed(() -> {
                                    fNeedRefresh = false;
                                    notifyDataSetChanged();
                                }, 10000L);
                            }
                            holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        }
                        break;
                    // Status 1 shows the remind icon and falls through to status 2, which hides
                    // the progress icon and shows a countdown only for read-to-delete messages.
                    case 1:
                        holder.rightRemindImg.setVisibility(View.VISIBLE);
                    case 2:
                        holder.imgProgress.setVisibility(View.GONE);

                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);

                            String timeLeft = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            holder.textRead.setText(timeLeft);
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                                    0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                        break;
                    // Status 3 shows the read count: readMember is a comma list, so "a,b,c" gives
                    // " 3", and null or empty gives " 0". Read-to-delete messages show their
                    // countdown instead.
                    case 3:
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);

                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            String timeLeft = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            holder.textRead.setText(timeLeft);
                        } else {
                            int memberCount = 0;
                            if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                                memberCount = message.getReadMember().split(",").length;
                            }
                            holder.textRead.setText(" " + memberCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                        break;
                    default:
                        holder.textRead.setText("");
                        break;
                }
                break;
        }

        // The body is JSON; is_parsed and has_url are stored in it after the first pass, and
        // urlLinks holds the links found. A body that is not a JSON object ends in one of the
        // catch blocks and draws no preview.
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            String msg = holder.message.getMsg();

            JsonReader jsonReader = new JsonReader(new StringReader(msg));
            jsonReader.setLenient(true);

            JsonParser jsonParser = new JsonParser();

            try {
                JsonElement jsonTree = jsonParser.parse(jsonReader);
                JsonObject asJsonObject = jsonTree.getAsJsonObject();
                // Hidden first; only a parsed message with links shows the preview frame again.
                holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

                //check ว่ามีการ check แล้วรึยัง
                if (checkMsgIsParsed(msg)) {
                    //เช็คอีกทีว่ามี link รึป่าว
                    if (checkMsgHasLink(msg)) {

                        holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);

                        BroadcastMessage previewMessage = holder.message;
                        // Link details come from the database, so they are read on a worker thread
                        // and drawn back on the UI thread.
                        new Thread(() -> {
                            //ดึงข้อมูล link ออกมา
                            List<UrlPreviewLinksBean> curUrlLinkList = getUrlPreviewLinksBeanList(asJsonObject);
                            if (curUrlLinkList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    // The row may have been recycled for another message while the
                                    // thread ran; its preview is then left alone.
                                    if (holder.message != previewMessage) return;
                                    holder.urlPreviewFrameLayoutRight.removeAllViews();
                                    addUrlPreviewLayout(holder.urlPreviewFrameLayoutRight, curUrlLinkList);
                                });
                            }
                        }).start();
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    //เช็ค url
                    //เช็ค ข้อมูลของ url ดูว่ามีมาลง db ยัง

                    List<String> links = Tools.extractLinks(msgBean.getMsg());
                    // First pass: the links were just pulled from the text; the body is marked
                    // parsed, up to five links are stored and their previews fetched, and the new
                    // JSON is written to the database.
                    asJsonObject.addProperty("is_parsed", true);

                    if (links.size() != 0) {
                        asJsonObject.addProperty("has_url", true);
                        JsonObject jsonObject = generateUrlLinksJsonObject(holder.urlPreviewFrameLayoutRight, links);
                        asJsonObject.addProperty("urlLinks", jsonObject.toString());
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                        asJsonObject.addProperty("has_url", false);
                    }

                    mDBManager.updateBroadcastMessageById(holder.message.getId(), asJsonObject.toString());
                }

            } catch (JsonSyntaxException jsonSyntaxException) {

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reads is_parsed from the body; a missing field gives false. Parse errors before the try
     * reach the caller's catch blocks.
     */
    private boolean checkMsgIsParsed(String msg) {
        boolean isParsed = false;
        JsonReader jsonReader = new JsonReader(new StringReader(msg));
        jsonReader.setLenient(true);

        JsonParser jsonParser = new JsonParser();

        JsonElement jsonTree = jsonParser.parse(jsonReader);
        JsonObject asJsonObject = jsonTree.getAsJsonObject();
        try {
            if (asJsonObject.has("is_parsed")) {
                isParsed = asJsonObject.get("is_parsed").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isParsed;
    }

    //เช็คว่าในข้อความมี link รึป่าว
    private boolean checkMsgHasLink(String msg) {
        // Reads has_url the same way; a missing field gives false.
        boolean hasLink = false;
        JsonReader jsonReader = new JsonReader(new StringReader(msg));
        jsonReader.setLenient(true);

        JsonParser jsonParser = new JsonParser();

        JsonElement jsonTree = jsonParser.parse(jsonReader);
        JsonObject asJsonObject = jsonTree.getAsJsonObject();
        try {
            if (asJsonObject.has("has_url")) {
                hasLink = asJsonObject.get("has_url").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasLink;
    }

    //ดึง url ออกจาก jsonObject
    private List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(JsonObject jsonObject) {

        // Turns urlLinks back into preview beans. urlLinks is a JSON string with keys link0, link1
        // and so on; with two entries the loop reads link0 and link1 and looks each up in the
        // database, which is why callers run it on a worker thread.
        List<UrlPreviewLinksBean> curUrlLinkList = new ArrayList<>();

        if (jsonObject.has("urlLinks")) {

            String urlLinksString = jsonObject.get("urlLinks").getAsString();

            JsonReader jsonReader = new JsonReader(new StringReader(urlLinksString));
            jsonReader.setLenient(true);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonTree = jsonParser.parse(jsonReader);
            JsonObject jObj = jsonTree.getAsJsonObject();

            for (int i = 0; i < jObj.size(); i++) {
                String linkName = "link" + i;

                String linkUrl = "";
                // A missing key leaves an empty URL for the database lookup.
                if (jObj.has(linkName)) {
                    linkUrl = jObj.get(linkName).getAsString();
                }
                // ดึงข้อมูลจาก database
                UrlPreviewLinksBean urlPreviewLinksBean = mDBManager.getUrlPreviewLinkByUrl(linkUrl);
                curUrlLinkList.add(urlPreviewLinksBean);
            }
        }
        return curUrlLinkList;
    }

    private JsonObject generateUrlLinksJsonObject(FrameLayout frameLayout, List<String> links) {
        JsonObject jsonObject = new JsonObject();
        TextCrawler textCrawler = new TextCrawler();

        int loopCount = 5;//จำกัด link ไว้แค่
        if (links.size() < 5) {
            loopCount = links.size();
        }
        for (int i = 0; i < loopCount; i++) {
            try {
                String linkName = "link" + i;
                String link = links.get(i);

                if (link.startsWith("http://")) {
                    link = link.replace("http://", "");
                } else if (link.startsWith("https://")) {
                    link = link.replace("https://", "");
                }

                LinkPreviewCallback linkPreviewCallback = new LinkPreviewCallback() {
                    @Override
                    public void onPre() {
                    }

                    @Override
                    public void onPos(SourceContent sourceContent, boolean isNull) {
                        // Only pages with both a title and a description are saved; the saved URL
                        // also drops its scheme so it matches the stored link.
                        if (!sourceContent.getTitle().isEmpty() && !sourceContent.getDescription().isEmpty()) {
                            String urlSource = sourceContent.getUrl();
                            if (urlSource.startsWith("http://")) {
                                urlSource = urlSource.replace("http://", "");
                            } else if (urlSource.startsWith("https://")) {
                                urlSource = urlSource.replace("https://", "");
                            }
                            // A page may have no image
                            String imageUrl = sourceContent.getImages().isEmpty() ? ""
                                    : sourceContent.getImages().get(0);
                            //save เข้า database
                            mDBManager.saveUrlPreviewLinks(urlSource, sourceContent.getTitle(),
                                    sourceContent.getDescription(), imageUrl);

                            // After saving, the list redraws and this frame is rebuilt from the
                            // database on the UI thread.
                            notifyDataSetChanged();
                            List<UrlPreviewLinksBean> curUrlLinkList = getUrlPreviewLinksBeanList(jsonObject);

                            if (curUrlLinkList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    frameLayout.removeAllViews();
                                    addUrlPreviewLayout(frameLayout, curUrlLinkList);
                                });
                            }
                        }
                    }
                };

                // An uncached link is requested twice, once with https and once with http; either
                // answer can save the preview.
                if (!mDBManager.checkUrlPreviewLinkIsExist(link)) {

                    String linkHttps = "https://" + link;
                    String linkHttp = "http://" + link;

                    textCrawler.makePreview(linkPreviewCallback, linkHttps);
                    textCrawler.makePreview(linkPreviewCallback, linkHttp);
                }


                // The link is recorded even while its preview is still loading, so the message
                // keeps its full link list.
                jsonObject.addProperty(linkName, link);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure stops the loop, keeping the links gathered so far.
                break;
            }
        }
        return jsonObject;
    }

    /**
     * Adds one vertical layout with a card for each bean that has both a title and a description;
     * other beans are skipped. Callers remove the frame's old views first.
     */
    private void addUrlPreviewLayout(FrameLayout frameLayout, List<UrlPreviewLinksBean> curUrlLinkList) {

        // UI components
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        for (UrlPreviewLinksBean bean : curUrlLinkList) {

            if (!bean.getUrlTitle().isEmpty() && !bean.getUrlDescription().isEmpty()) {
                View urlPreview = LayoutInflater
                        .from(context)
                        .inflate(R.layout.url_preview_layout, frameLayout, false);

                urlPreview.setOnClickListener(view4 -> {
                    String urlLink = bean.getUrlLink();
                    if (!(urlLink.startsWith("http://") || urlLink.startsWith("https://"))) {
                        urlLink = "http://" + urlLink;
                    }
                    mediaClickListener.onUrlPreviewClick(urlLink);
                });

                TextView urlPreviewTitle = urlPreview.findViewById(R.id.urlPreviewTitleTxt);
                TextView urlPreviewDescription = urlPreview.findViewById(R.id.urlPreviewDesTxt);
                ImageView urlPreviewImg = urlPreview.findViewById(R.id.urlPreviewImage);

                urlPreviewTitle.setText(bean.getUrlTitle());
                urlPreviewDescription.setText(bean.getUrlDescription());

                // Picture
                Tools.displayImageFromUrl(context, urlPreviewImg, bean.getImageUrl());

                // The image view is hidden when the page gave no image URL.
                if (bean.getImageUrl().isEmpty()) {
                    urlPreviewImg.setVisibility(View.GONE);
                } else {
                    urlPreviewImg.setVisibility(View.VISIBLE);
                }

                // add to LinearLayout ใน linearlayout
                linearLayout.addView(urlPreview);
            }
        }

        frameLayout.addView(linearLayout);
    }

    /**
     * Left-side text handler: like handleMsgTypeMsgOwn without send status, and it shows the quote
     * block with the display name and quoted content when the bean marks a quote.
     */
    private void handleMsgTypeMsg(final BroadcastMessageHolder holder, BroadcastMessage message, MsgContentBean msgBean) {
        // Text message
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        // Reset because a recycled row may carry a contact card or custom style size.
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);
        holder.textMessageLeft.setVisibility(View.VISIBLE);

        // delText
        holder.textDelMessageLeft.setVisibility(View.GONE);

        // Edit message
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }

        // Forwarded message
        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);

        // Quote message
        handleQuoteMsg(holder, msgBean, false);
        // handleQuoteMsg hid the block, so it is shown again here only for a quote.
        if (msgBean.isQuoteMsg()) {
            // Set it visible
            holder.frameQuoteLeft.setVisibility(View.VISIBLE);
            holder.textQuoteTitleLeft.setText(msgBean.getQuoteDisplayName());
            holder.textQuoteContentLeft.setText(msgBean.getQuoteContent());
        } else {
            holder.frameQuoteLeft.setVisibility(View.GONE);
        }

        // Text content
        switch (msgBean.getParseMode()) {
            case "HTML":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textMessageLeft.setText
                            (Html.fromHtml(msgBean.getMsg(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                                    Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.textMessageLeft.setText(Html.fromHtml(msgBean.getMsg()));
                }
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(msgBean.getMsg());
                holder.textMessageLeft.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        msgBean.getCustomFontSize());
                break;
            default:
                holder.textMessageLeft.setText(msgBean.getMsg());
                break;
        }

        // Double the text size when the message is a single emoji
        String msgWithoutTags = msgBean.getMsg();
        // Same single-emoji rule as on the right: a lone surrogate pair counts 2 and doubles the
        // size.
        if (msgWithoutTags.length() > 0) {
            char firstChar = msgWithoutTags.charAt(0);
            if (RegexUtil.isEmojiCharacter(firstChar)) {
                int emojiCharCount = 0;
                for (int i = 0; i < msgWithoutTags.length(); i++) {
                    char curChar = msgWithoutTags.charAt(i);
                    int type = Character.getType(curChar);
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL) {
                        emojiCharCount += 1;
                        if (emojiCharCount > 2) {
                            break;
                        }
                    } else {
                        emojiCharCount = 3;
                        break;
                    }
                }

                if (emojiCharCount == 2) {
                    float textSize = holder.textMessageLeft.getTextSize();
                    textSize *= 2;
                    holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    // Remove background
                    if (!(highLight && holder.message.getGlobalId() == targetGlobalId) &&
                            msgBean.getForwardFrom().isEmpty() &&
                            !msgBean.isQuoteMsg()) {
                        holder.textMessageFrameLeft.setBackground(null);
                    }
                }
            }
        }

        // Same URL preview flow as the own text handler, working on the left preview frame.
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            String msg = holder.message.getMsg();
            JsonReader jsonReader = new JsonReader(new StringReader(msg));
            jsonReader.setLenient(true);

            JsonParser jsonParser = new JsonParser();
            try {
                JsonElement jsonTree = jsonParser.parse(jsonReader);
                JsonObject asJsonObject = jsonTree.getAsJsonObject();
                holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

                //check ว่ามีการ check แล้วรึยัง
                if (checkMsgIsParsed(msg)) {
                    //เช็คอีกทีว่ามี link รึป่าว
                    if (checkMsgHasLink(msg)) {

                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);

                        BroadcastMessage previewMessage = holder.message;
                        new Thread(() -> {
                            //ดึงข้อมูล link ออกมา
                            List<UrlPreviewLinksBean> curUrlLinkList = getUrlPreviewLinksBeanList(asJsonObject);
                            if (curUrlLinkList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    if (holder.message != previewMessage) return;
                                    holder.urlPreviewFrameLayoutLeft.removeAllViews();
                                    addUrlPreviewLayout(holder.urlPreviewFrameLayoutLeft, curUrlLinkList);
                                });
                            }
                        }).start();
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                } else {
                    //เช็ค url
                    //เช็ค ข้อมูลของ url ดูว่ามีมาลง db ยัง

                    List<String> links = Tools.extractLinks(msgBean.getMsg());
                    asJsonObject.addProperty("is_parsed", true);

                    if (links.size() != 0) {
                        asJsonObject.addProperty("has_url", true);
                        JsonObject jsonObject = generateUrlLinksJsonObject(holder.urlPreviewFrameLayoutLeft, links);
                        asJsonObject.addProperty("urlLinks", jsonObject.toString());
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                        asJsonObject.addProperty("has_url", false);
                    }

                    mDBManager.updateBroadcastMessageById(holder.message.getId(), asJsonObject.toString());
                }

            } catch (JsonSyntaxException jsonSyntaxException) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Own call record: the status picks the label, and an ImageSpan over the leading space draws
     * the icon. Status 4 reads the body as a duration in ms, so "75400" shows as "01:15"; an
     * unknown status leaves the text empty.
     */
    private void handleMsgTypeCallOwn(final BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);

        // Forwarded message
        holder.textForwardFrameRight.setVisibility(View.GONE);

        //Url
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        // Text
        SpannableStringBuilder builder
                = new SpannableStringBuilder();
        switch (message.getStatus()) {
            case 0:
                // VOIP_CANCEL
                builder.append(" ").append(context.getString(R.string.call_history_canceled));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 1:
                // VOIP_DECLINE;
                builder.append(" ").append(context.getString(R.string.call_history_declined));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 2:
                // VOIP_MISS_CALL;
                builder.append(" ").append(context.getString(R.string.call_history_missed));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 3:
                // VOIP_NO_ANSWER;
                builder.append(" ").append(context.getString(R.string.call_history_no_answer));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 4:
                // VOIP_COMPLETE;
                builder.append(" ").append(getCountDownString(Long.parseLong(message.getMsg())));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_call),
                        0, 1, 0);
                break;
            default:
                break;
        }
        holder.textMessageRight.setText(builder);
    }

    /**
     * Other senders' call rows show the left text frame with an empty body and hide the quote,
     * forward and preview views.
     */
    private void handleMsgTypeCall(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);

        // Quote message
        holder.frameQuoteLeft.setVisibility(View.GONE);

        // Forwarded message
        holder.textForwardFrameLeft.setVisibility(View.GONE);

        //Url
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        // Text
        SpannableStringBuilder builder
                = new SpannableStringBuilder();
        holder.textMessageLeft.setText(builder);
    }

    /**
     * Widens a captioned own image when the picture is narrower than both its caption and 234 dp:
     * at density 2.0 the minimum is 468 px, so a 300 px image with a 400 px caption gets a 468 px
     * frame. It then paints a gray square, or the image message color for a forward. Otherwise
     * frame and caption take the image width on a clear background. Returns true when widened.
     */
    private boolean handleImageAndTextWidth(BroadcastMessageHolder holder, BroadcastMessage msg, int imageCaptionWidth, int imageWidth) {
        boolean sizeChanged = false;
        RelativeLayout frame = holder.imageDetailFrameRightLayout;
        TextView imageMsgRight = holder.imageMsgRight;
        // 234 dp, truncated rather than rounded.
        int minWidth = (int) (234 * context.getResources().getDisplayMetrics().density);
        if (imageWidth < imageCaptionWidth && imageWidth < minWidth) {
            sizeChanged = true;
            frame.getLayoutParams().width = minWidth;
            imageMsgRight.getLayoutParams().width = minWidth;
            if (getForwardType(msg) == 0) {
                frame.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            } else {
                frame.setBackgroundResource(R.color.imageMsgBackground);
            }
        } else {
            frame.getLayoutParams().width = imageWidth;
            frame.setBackgroundResource(R.color.transparent);
            imageMsgRight.getLayoutParams().width = imageWidth;
        }

        return sizeChanged;
    }

    /**
     * Draws an own image: caption, size, thumbnail from the decoded cache or a background decode,
     * the expired overlay, and a thumbnail download when the file is missing. Body fields read are
     * thumb_path, msg, image_width, image_height, expired, thumb_key and preview_image_url. A
     * parsing error lands in the catch, which draws the expired placeholder for statuses 4 and 5.
     */
    private void handleMsgTypeImageOwn(BroadcastMessageHolder holder, BroadcastMessage message, boolean recycled) {
        int imageCaptionWidth = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonElement element = new JsonParser().parse(reader);
            JsonObject content = element.getAsJsonObject();


            File file = new File(content.get("thumb_path").getAsString());
            String msg = (content.get("msg") != null) ? content.get("msg").getAsString() : "";
            // The caption width is measured with the text paint so handleImageAndTextWidth can
            // compare it with the picture width.
            if (!msg.isEmpty()) {
                holder.imageMsgRight.setVisibility(View.VISIBLE);
                holder.imageMsgRight.setText(msg);
                Rect boundsRight = new Rect();
                CharSequence textRight = holder.imageMsgRight.getText();
                holder.imageMsgRight.getPaint().getTextBounds(textRight.toString(), 0, textRight.length(), boundsRight);
                imageCaptionWidth = boundsRight.width();
            } else {
                holder.imageMsgRight.setVisibility(View.GONE);
            }

            int width = (content.get("image_width") != null) ? content.get("image_width").getAsInt() : 0;
            int height = (content.get("image_height") != null) ? content.get("image_height").getAsInt() : 0;
            // Only used when both sizes are above zero, so a zero height never reaches
            // DataGenerator.
            float ratio = (width * 1.0f) / ((height * 1.0f));
            int expired = (content.get("expired") != null) ? content.get("expired").getAsInt() : 0;
            if (file.exists()) {
                holder.expiredRightContainer.setVisibility(View.GONE);
                holder.imgRight.setBackgroundResource(android.R.color.transparent);
                // The old picture is cleared only when the row shows a different message, so a
                // rebind of the same message keeps it on screen.
                if (recycled) {
                    holder.imgRight.setImageResource(android.R.color.transparent);
                }

                holder.imgRight.setTag(holder.imgRightMask);
                // The cache key is the Base64 of the thumbnail path; a hit gives the final size at
                // once, while a miss sizes the view from the stored aspect ratio or falls back to
                // a 290 dp high view.
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(new String(file.getAbsolutePath()).getBytes());
                Bitmap photo = ImageCache.getInstance().getBitmapFromCache(cacheKey);
                if (photo == null) {
                    if (width > 0 && height > 0) {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.8965517F);
                        holder.imgRight.getLayoutParams().width = point.x;
                        holder.imgRight.getLayoutParams().height = point.y;
                    } else {
                        holder.imgRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.imgRight.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                } else {
                    holder.imgRight.getLayoutParams().width = photo.getWidth();
                    holder.imgRight.getLayoutParams().height = photo.getHeight();
                    holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
                    holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;
                }

                int imageWidth = holder.imgRight.getLayoutParams().width;
                int imageHeight = holder.imgRight.getLayoutParams().height;
                // enableTopRight is 0 when the frame was widened for the caption, else 1 for a
                // message that is not forwarded and 0 for a forward; enableBottom is 1 without a
                // caption. Both go to the decode task as strings after the path and size.
                int enableTopRight = handleImageAndTextWidth(holder, message, imageCaptionWidth, imageWidth) ? 0 : (getForwardType(message) == 0) ? 1 : 0;
                int enableBottom = msg.isEmpty() ? 1 : 0;
                imageCache.newTask(context, holder.imgRight).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageWidth), String.valueOf(imageHeight), String.valueOf(enableTopRight), String.valueOf(enableBottom));
                if (expired == 1) {
                    holder.imgRightMask.setVisibility(View.VISIBLE);
                    holder.expiredRightContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
                }

            } else {
                // Missing thumbnail: a 146 dp placeholder is drawn, and a download starts unless
                // the image is expired or its key is already in flight.
                Log.d(TAG, "imgFile not exists() ");

                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                holder.expiredRightContainer.setVisibility(View.GONE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                String thumb_key = content.get("thumb_key").getAsString();
                // Without a thumb key the preview image URL is fetched through getPreviewImage
                // instead of FileManager.downloadFile.
                String objectKey = (thumb_key.length() == 0) ? content.get("preview_image_url").getAsString() : thumb_key;
                if (expired == 0 && !downloadFile.contains(objectKey)) {
                    downloadFile.add(objectKey);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, objectKey);
                    } else {
                        // The message is captured now, so the callback updates the message that
                        // asked even if the row has been rebound since.
                        final BroadcastMessage downloadMsg = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object o) {
                                try {
                                    JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                                    reader.setLenient(true);
                                    JsonElement element = new JsonParser().parse(reader);
                                    JsonObject content = element.getAsJsonObject();

                                    // A zip_password means the download is a protected zip: it is
                                    // unpacked into "<path>_folder", the first file inside becomes
                                    // thumb_path and the zip is marked for deletion on exit.
                                    if (content.has("zip_password")) {
                                        String zip_password = content.get("zip_password").getAsString();
                                        ZipUtil.extractAll((String) o, o + "_folder", zip_password);
                                        File file = new File(o + "_folder");
                                        String fileName = file.list()[0];

                                        content.addProperty("thumb_path", new File(file, fileName).getAbsolutePath());
                                        new File(o.toString()).deleteOnExit();
                                    } else {
                                        content.addProperty("thumb_path", o.toString());
                                    }
                                    mDBManager.updateBroadcastMessageById(downloadMsg.getId(), content.toString());
                                    // The own image's status becomes 3 once its thumbnail is
                                    // local.
                                    mDBManager.updateBroadcastMessageStatusById(downloadMsg.getId(), 3);
                                    downloadMsg.setMsg(content.toString());

                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // The key is freed in every outcome of this callback so a
                                    // later bind can try again.
                                    downloadFile.remove(objectKey);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // Retries up to three times unless the file is not found: the
                                // first request plus three retries makes four attempts, after
                                // which the key is freed.
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadFile(this,
                                            account, PreferenceUtil.getInstance().getToken(account), objectKey, objectKey, null, account);
                                } else {
                                    downloadFile.remove(objectKey);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }

            // Frame, forward label and padding are set after the picture logic; the mask is hidden
            // and the video labels cleared because this recycled row may have held a video.
            int enableTopRight = (getForwardType(message) == 0) ? 1 : 0;
            handleDialogFrameShoeHide(holder, message, holder.imageFrameRight, msg.isEmpty());
            showContentFrameByType(holder, holder.imageFrameRight);
            enableImageDialogRightFrame(holder, holder.imageFrameRight, enableTopRight);
            handleRightForwardedMsgUI(holder, message, holder.imageFrameRight);
            holder.imageFrameRight.setPadding(0, 0, 0, 0);
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.imgRightMask.setVisibility(View.GONE);
            holder.textVideoDurationRight.setVisibility(View.GONE);
            holder.textVideoSizeRight.setVisibility(View.GONE);
        } catch (Exception e) {
            if (message.getStatus() == 4 || message.getStatus() == 5) {
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.expiredRightContainer.setVisibility(View.VISIBLE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);
                handleImageAndTextWidth(holder, message, imageCaptionWidth, holder.imgRight.getLayoutParams().width);
            }
        }


        // Image status numbers: 0 to 2 are pending; 3 shows the remind icon and falls into 4,
        // which shows only a countdown for read-to-delete messages; 5 shows the read count.
        switch (message.getStatus()) {
            case 0:
            case 1:
            case 2:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // The handling map holds ids of broadcasts still being sent; an id missing from it
                // draws the failure icon.
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (!this.fNeedRefresh) {
                        this.fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10000L);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 3:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
                // falls through: shown like status 4 apart from the remind icon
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
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    // Same read count as text rows: "a,b" gives " 2".
                    int imember = (message.getReadMember() == null || message.getReadMember().isEmpty()) ? 0 : message.getReadMember().split(",").length;
                    holder.textRead.setText(" " + String.valueOf(imember));
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;

        }

    }

    /**
     * Left image: the same fields and layout flow as handleMsgTypeImageOwn, with its own size
     * factor and no send status. A parsing error draws the expired placeholder whatever the
     * status.
     */
    private void handleMsgTypeImage(BroadcastMessageHolder holder, BroadcastMessage message, boolean recycled) {
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonElement element = new JsonParser().parse(reader);
            JsonObject content = element.getAsJsonObject();

            File file = new File(content.get("thumb_path").getAsString());
            String msg = (content.get("msg") != null) ? content.get("msg").getAsString() : "";
            if (!msg.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(msg);
            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
            }
            int width = (content.get("image_width") != null) ? content.get("image_width").getAsInt() : 0;
            int height = (content.get("image_height") != null) ? content.get("image_height").getAsInt() : 0;
            float ratio = (width * 1.0f) / ((height * 1.0f));
            int expired = (content.get("expired") != null) ? content.get("expired").getAsInt() : 0;
            if (file.exists()) {
                holder.expiredLeftContainer.setVisibility(View.GONE);
                holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                if (recycled) {
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                }
                holder.imgLeft.setTag(holder.imgLeftMask);
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(new String(file.getAbsolutePath()).getBytes());
                Bitmap photo = ImageCache.getInstance().getBitmapFromCache(cacheKey);

                if (photo == null) {
                    if (width > 0 && height > 0) {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = point.x;
                        holder.imgLeft.getLayoutParams().height = point.y;
                    } else {
                        holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                } else {
                    holder.imgLeft.getLayoutParams().width = photo.getWidth();
                    holder.imgLeft.getLayoutParams().height = photo.getHeight();

                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                }

                int imageWidth = holder.imgLeft.getLayoutParams().width;
                int imageHeight = holder.imgLeft.getLayoutParams().height;

                int enableTopRight = (getForwardType(message) == 0) ? 1 : 0;
                int enableBottom = msg.isEmpty() ? 1 : 0;
                imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageWidth), String.valueOf(imageHeight), String.valueOf(enableTopRight), String.valueOf(enableBottom));
                // The caption takes the image width so it lines up under the picture.
                holder.imageMsgLeft.getLayoutParams().width = imageWidth;
                if (expired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                // An expired image without a local file keeps its placeholder and is not
                // downloaded.
                if (expired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                String thumb_key = content.get("thumb_key").getAsString();
                String objectKey = (thumb_key.length() == 0) ? content.get("preview_image_url").getAsString() : thumb_key;
                if (expired == 0 && !downloadFile.contains(objectKey)) {
                    downloadFile.add(objectKey);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, objectKey);
                    } else {
                        final BroadcastMessage downloadMsg = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object o) {
                                try {
                                    JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                                    reader.setLenient(true);
                                    JsonElement element = new JsonParser().parse(reader);
                                    JsonObject content = element.getAsJsonObject();

                                    if (content.has("zip_password")) {
                                        String zip_password = content.get("zip_password").getAsString();
                                        ZipUtil.extractAll((String) o, o + "_folder", zip_password);
                                        File file = new File(o + "_folder");
                                        String fileName = file.list()[0];
                                        content.addProperty("thumb_path", new File(file, fileName).getAbsolutePath());
                                        new File(o.toString()).deleteOnExit();
                                    } else {
                                        content.addProperty("thumb_path", o.toString());
                                    }
                                    // update local msg
                                    mDBManager.updateBroadcastMessageById(downloadMsg.getId(), content.toString());
                                    downloadMsg.setMsg(content.toString());
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // Same retry rule as the own image: four attempts at most, then
                                // the key is freed.
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadFile(this,
                                            account, PreferenceUtil.getInstance().getToken(account), objectKey, objectKey, null, account);
                                } else {
                                    downloadFile.remove(objectKey);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }

            int enableTopRight = (getForwardType(message) == 0) ? 1 : 0;
            showContentFrameByType(holder, holder.imageFrameLeft);
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, enableTopRight);
            handleLeftForwardedMsgUI(holder, message, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, message, holder.imageFrameLeft, msg.isEmpty());
            holder.imageFrameLeft.setPadding(0, 0, 0, 0);
            holder.imgLeftMask.setVisibility(View.GONE);
        } catch (Exception e) {
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
        }
    }

    /**
     * Draws an own voice clip. If it is the clip in the player, the icon follows isMediaPasuing
     * and a runnable updates the progress bar and time every 100 ms; otherwise the row shows the
     * play icon, zero progress and the stored voice_duration.
     */
    private void handleMsgTypeVoiceOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.audioMessageRight);
        enableDialogRightFrame(holder, holder.audioMessageRight);
        handleRightForwardedMsgUI(holder, message, holder.audioMessageRight);
        holder.audioMessageRight.setPadding(PADDING_8, PADDING_8, PADDING_8, PADDING_8);
        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);
        // Matched by id, so a reloaded copy of the playing message still draws as playing.
        if(playingMessage != null && message.getId() == playingMessage.getId()){
            if(isMediaPasuing){
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            } else {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
            }
            // The bar's maximum is the player's duration in ms, so progress takes player positions
            // directly.
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());
            // Update the progress every 100 ms while this message is playing
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop reposts only while the row shows the playing message and the
                        // player is running, so it stops on a pause, the end of the clip or a
                        // recycle.
                        if (playingMessage!= null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationRight.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            holder.audioProgressRight.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                reader.setLenient(true);
                // voice_duration is in ms: 9,000 shows as "00:09"; a missing or bad value shows
                // "00:00".
                Long totalSize = new JsonParser().parse(reader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationRight.setText(getCountDownString(totalSize));
            } catch (Exception e) {
                holder.textDurationRight.setText(getCountDownString(0));
            }
        }

        holder.textRead.setVisibility(View.VISIBLE);
        // Voice status numbers: 0 and 1 are pending, 2 and 3 show a countdown only for
        // read-to-delete messages, and 4 shows the read count, which a read-to-delete message
        // replaces with its countdown.
        switch (message.getStatus()) {
            case 0:
            case 1:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if(!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(
                        message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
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
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                int readCount = 0;
                if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                    String[] strList = message.getReadMember().split(",");
                    readCount = strList.length;
                }
                holder.textRead.setText(" " + readCount);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }

    }

    /**
     * Left voice clip: adds the unplayed marker for play status 0 and otherwise draws like the own
     * clip without send status.
     */
    private void handleMsgTypeVoice(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.audioMessageLeft);
        enableDialogLeftFrame(holder, holder.audioMessageLeft);
        handleLeftForwardedMsgUI(holder, message, holder.audioMessageLeft);

        holder.audioMessageLeft.setPadding(PADDING_8, PADDING_8, PADDING_8, PADDING_8);

        // getView hid the marker first, so a played clip on a recycled row stays clean.
        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }

        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        if(playingMessage != null && playingMessage.getId() == message.getId()){
            if(isMediaPasuing){
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            } else {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
            }
            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            // Update the progress every 100 ms while this message is playing
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage!= null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationLeft.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                reader.setLenient(true);
                Long totalSize = new JsonParser().parse(reader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(getCountDownString(totalSize));
            } catch (Exception e) {
                holder.textDurationLeft.setText(getCountDownString(0));
            }
        }
    }

    /**
     * Draws an own video: download progress or status icon, size and duration labels, thumbnail,
     * expired overlay and send status.
     */
    private void handleMsgTypeVideoOwn(BroadcastMessageHolder holder, BroadcastMessage message, boolean needUpdateThumbnail) {
        showContentFrameByType(holder, holder.videoFrameRight);
        enableDialogRightFrame(holder, holder.videoFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameRight);
        handleRightForwardedMsgUI(holder, message, holder.videoFrameRight);

        holder.videoFrameRight.setPadding(0, 0, 0, 0);

        holder.textRead.setVisibility(View.INVISIBLE);

        holder.videoProgressRight.setVisibility(View.GONE);
        // A video in the downloading map shows its percentage instead of the play or download
        // icon.
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
            holder.videoStatusRight.setVisibility(View.GONE);
            holder.videoProgressRight.setVisibility(View.VISIBLE);
            // The map holds percentages, so the bar's range is taken to be 0 to 100.
            holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId()));
        } else {
            holder.videoStatusRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setVisibility(View.GONE);
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            // The size steps from bytes to KB to MB by 1024: 5,242,880 bytes gives 5120 KB and
            // then "5.00MB". The format uses the default locale.
            if (jsonObject.get("video_size") != null && jsonObject.get("video_size").getAsLong() > 0) {
                double size = jsonObject.get("video_size").getAsDouble();
                String unit = "Byte";
                if (size > 1024) {
                    size = size / 1024f;
                    unit = "KB";
                }
                if (size > 1024) {
                    size = size / 1024f;
                    unit = "MB";
                }
                holder.textVideoSizeRight.setVisibility(View.VISIBLE);
                holder.textVideoSizeRight.setText(String.format("%.2f", size) + unit);
            } else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            // Duration in ms shows as mm:ss with minutes not capped: 125,000 gives "02:05" and
            // 3,725,000 gives "62:05".
            if (jsonObject.get("video_duration") != null && jsonObject.get("video_duration").getAsLong() > 0) {
                long duration = jsonObject.get("video_duration").getAsLong();
                long seconds = (int) (duration / 1000) % 60;
                long minutes = (int) ((duration / (1000 * 60)));
                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            boolean expired = false;
            // Only an expired value of exactly 1 counts as expired.
            if (jsonObject.get("expired") != null && jsonObject.get("expired").getAsInt() == 1) {
                expired = true;
            }
            if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
                if (expired) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                } else {
                    holder.videoStatusRight.setVisibility(View.VISIBLE);
                    // No local video path shows the download icon; a path shows the play icon.
                    if (jsonObject.get("video_path") == null || jsonObject.get("video_path").getAsString().isEmpty()) {
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    } else {
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                    }
                }
            }

            // thumb_path is required; a body without it ends in the catch and draws the expired
            // placeholder.
            File file = new File(jsonObject.get("thumb_path").getAsString());
            if (file.exists()) {
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);

                // The thumbnail is reloaded when the row shows another message or when the status
                // is 1.
                if (needUpdateThumbnail || message.getStatus() == 1) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoRight.setTag(holder.videoRightMask);
                    String imageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());
                    Bitmap image = ImageCache.getInstance().getBitmapFromCache(imageKey);
                    if (image == null) {
                        holder.videoRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoRight.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    } else {
                        holder.videoRight.getLayoutParams().width = image.getWidth();
                        holder.videoRight.getLayoutParams().height = image.getHeight();

                        holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                        holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;
                    }
                    int width = holder.videoRight.getLayoutParams().width;
                    int height = holder.videoRight.getLayoutParams().height;
                    // The fourth decode argument is 1 for a video that is not forwarded and 0 for
                    // a forward; the fifth is the literal 1.
                    int forwardFlag = (getForwardType(message) == 0) ? 1 : 0;
                    imageCache.newTask(context, holder.videoRight).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(forwardFlag), String.valueOf(1));
                }
                if (expired) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (needUpdateThumbnail) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                }
                String thumb_key = jsonObject.get("thumb_key").getAsString();
                // Without a thumbnail key the preview image url is used instead
                String imageUrl;
                if (thumb_key.length() == 0) {
                    imageUrl = jsonObject.get("preview_image_url").getAsString();
                } else {
                    imageUrl = thumb_key;
                }
                // An expired video without its thumbnail gets the 146 dp placeholder and no
                // download.
                if (expired) {
                    holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                } else if (!this.downloadFile.contains(imageUrl)) {
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, imageUrl);
                    } else {
                        // On success the thumbnail path is stored, unzipped first when the body
                        // has a zip_password.
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    JsonReader reader1 = new JsonReader(new StringReader(message.getMsg()));
                                    reader1.setLenient(true);
                                    JsonObject jsonObject1 = new JsonParser().parse(reader1).getAsJsonObject();
                                    if (jsonObject1.has("zip_password")) {
                                        ZipUtil.extractAll((String) result, result + "_folder", jsonObject1.get("zip_password").getAsString());
                                        File folder = new File(result + "_folder");
                                        File kMedia = new File(folder, folder.list()[0]);
                                        jsonObject1.addProperty("thumb_path", kMedia.getAbsolutePath());
                                        new File(result.toString()).deleteOnExit();
                                    } else {
                                        jsonObject1.addProperty("thumb_path", result.toString());
                                    }
                                    mDBManager.updateBroadcastMessageById(message.getId(), jsonObject1.toString());
                                    // The own video's status becomes 4 once its thumbnail is
                                    // local.
                                    mDBManager.updateBroadcastMessageStatusById(message.getId(), 4);
                                    message.setMsg(jsonObject1.toString());
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                                } else {
                                    downloadFile.remove(thumb_key);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }
        } catch (Exception ex) {
            holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }


        // Video status numbers: 0 to 3 are pending; 4 shows the remind icon and falls into 5,
        // which shows only a countdown for read-to-delete messages; 6 shows the read count; 404
        // shows the failure icon.
        switch (message.getStatus()) {
            case 0:
            case 1:
            case 2:
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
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
            case 4:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
                // falls through
            case 5:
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
            case 6:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    int readCount = 0;
                    if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                        readCount = message.getReadMember().split(",").length;
                    }
                    holder.textRead.setText(" " + readCount);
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

    /**
     * Left video: the same layout flow as the own video without send status. The showImage flag,
     * true when the row shows another message, decides whether the thumbnail is cleared and
     * decoded again.
     */
    private void handleMsgTypeVideo(BroadcastMessageHolder holder, BroadcastMessage message, boolean showImage) {
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameLeft);
        handleLeftForwardedMsgUI(holder, message, holder.videoFrameLeft);
        int padding = 0;
        holder.videoFrameLeft.setPadding(padding, padding, padding, padding);

        holder.videoProgressLeft.setVisibility(View.GONE);
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
            holder.videoStatusLeft.setVisibility(View.GONE);
            holder.videoProgressLeft.setVisibility(View.VISIBLE);
            try {
                int progress = DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId());
                holder.videoProgressLeft.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.videoStatusLeft.setVisibility(View.VISIBLE);
            holder.videoProgressLeft.setVisibility(View.GONE);
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();

            if (obj.get("video_size") != null && obj.get("video_size").getAsLong() > 0) {
                Double videoSizeDouble = obj.get("video_size").getAsDouble();
                String unitSize = "Byte";
                if (videoSizeDouble > 1024) {
                    videoSizeDouble = videoSizeDouble / 1024;
                    unitSize = "KB";
                }
                if (videoSizeDouble > 1024) {
                    videoSizeDouble = videoSizeDouble / 1024;
                    unitSize = "MB";
                }

                holder.textVideoSizeLeft.setVisibility(View.VISIBLE);
                holder.textVideoSizeLeft.setText(String.format("%.2f", videoSizeDouble) + unitSize);
            } else
                holder.textVideoSizeLeft.setVisibility(View.GONE);

            if (obj.get("video_duration") != null && obj.get("video_duration").getAsLong() > 0) {
                long millis = obj.get("video_duration").getAsLong();

                // Same mm:ss rule as the own video: 61,000 ms gives "01:01".
                long second = (int) (millis / 1000) % 60;
                long minute = (int) (millis / (1000 * 60));

                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d", minute) + ":" + String.format("%02d", second));
            } else
                holder.textVideoDurationLeft.setVisibility(View.GONE);

            // A missing expired field counts as 0, not expired.
            int expired = 0;
            if (obj.get("expired") != null) {
                expired = obj.get("expired").getAsInt();
            }

            if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
                if (expired == 1) {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                } else {
                    holder.videoStatusLeft.setVisibility(View.VISIBLE);

                    // A missing or empty video_path shows the download icon.
                    if (obj.get("video_path") != null) {
                        String videoPath = obj.get("video_path").getAsString();
                        if (videoPath.isEmpty()) {
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                        } else {
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                        }
                    } else {
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                }
            }

            // thumb_path is required; without it the catch draws the expired video placeholder.
            File file = new File(obj.get("thumb_path").getAsString());
            if (file.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);
                if (showImage) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeft.setTag(holder.videoLeftMask);

                    SecureKeyUtil.getInstance();
                    // The cache key is the Base64 of the thumbnail path, the same scheme as the
                    // image handlers.
                    String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());
                    Bitmap cacheBitmap = ImageCache.getInstance().getBitmapFromCache(key);

                    if (cacheBitmap == null) {
                        holder.videoLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    } else {
                        holder.videoLeft.getLayoutParams().width = cacheBitmap.getWidth();
                        holder.videoLeft.getLayoutParams().height = cacheBitmap.getHeight();

                        holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                        holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    }

                    int deviceWidth = holder.videoLeft.getLayoutParams().width;
                    int deviceHeight = holder.videoLeft.getLayoutParams().height;

                    int forwardType = getForwardType(message);
                    // The fourth decode argument is 1 for a video that is not forwarded and 0 for
                    // a forward. This path starts the task with execute rather than
                    // executeOnExecutor.
                    if (forwardType == 0) {
                        int isFitWidth = 1; //fit width
                        imageCache.newTask(context, holder.videoLeft).execute(file.getAbsolutePath(), String.valueOf(deviceWidth), String.valueOf(deviceHeight), String.valueOf(isFitWidth), String.valueOf(1));
                    } else {
                        int isFitWidth = 0;
                        imageCache.newTask(context, holder.videoLeft).execute(file.getAbsolutePath(), String.valueOf(deviceWidth), String.valueOf(deviceHeight), String.valueOf(isFitWidth), String.valueOf(1));
                    }
                }

                if (expired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (showImage) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                }

                // Without a thumb key the preview image URL is used as the download key.
                String thumbKey = obj.get("thumb_key").getAsString();
                String keyPreview = thumbKey;
                if (thumbKey.length() == 0) {
                    keyPreview = obj.get("preview_image_url").getAsString();
                }

                // An expired video without its thumbnail gets a placeholder and no download.
                if (expired == 1) {
                    //no download
                    holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                } else if (!downloadFile.contains(keyPreview)) {
                    /* downloading preview if need */
                    downloadFile.add(keyPreview);

                    if (thumbKey.length() == 0) {
                        getPreviewImage(holder, keyPreview);
                    } else {
                        String key = thumbKey;
                        final BroadcastMessage downloadMsg = holder.message;
                        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    // This reads the message captured when the request was made,
                                    // not the one the holder shows when the download finishes.
                                    JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                                    reader.setLenient(true);
                                    JsonObject preObj = new JsonParser().parse(reader).getAsJsonObject();

                                    // the thumbnail arrives as a password protected zip
                                    if (preObj.has("zip_password")) {
                                        String zipPassword = preObj.get("zip_password").getAsString();

                                        ZipUtil.extractAll((String) result, result + "_folder", zipPassword);
                                        File pathFolder = new File(result + "_folder");
                                        String filePath = new File(pathFolder, pathFolder.list()[0]).getAbsolutePath();
                                        preObj.addProperty("thumb_path", filePath);
                                        new File(result.toString()).deleteOnExit();
                                    } else {
                                        preObj.addProperty("thumb_path", result.toString());
                                    }

                                    mDBManager.updateBroadcastMessageById(downloadMsg.getId(), preObj.toString());
                                    downloadMsg.setMsg(preObj.toString());
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // Same retry rule as the image handlers: four attempts at most
                                // unless the file is not found, then the key is freed.
                                if (retry < 3 && !(e instanceof FileNotFoundException))//not found file case
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), key, key, null, account);
                                else
                                    downloadFile.remove(key);
                                retry++;
                            }
                        };
                        FileManager.getInstance().downloadFile(listener, account, PreferenceUtil.getInstance().getToken(account), key, key, null, account);
                    }
                }
            }
        } catch (Exception e) {
            /* error image */
            holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }
    }

    /**
     * Own gif: a clear frame unless forwarded, then the gif from the Giphy cache or the API, then
     * the send status.
     */
    private void handleMsgTypeGifOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameRight);
        int padding = 0;
        holder.gifFrameRight.setPadding(padding, padding, padding, padding);
        getMediaByGiphyId(message, holder.gifRight);

        // Gif status numbers: 0 is pending, 1 shows the remind icon with a countdown, 2 a
        // countdown only, 3 the read count.
        switch (message.getStatus()) {
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (fNeedRefresh == false) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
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
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
            case 1:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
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
                // Read delete message
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    /* Get read member count */
                    int readMemberCount = 0;
                    if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                        String readMembers[] = message.getReadMember().split(",");
                        readMemberCount = readMembers.length;
                    }

                    String strNumber = " " + readMemberCount;
                    holder.textRead.setText(strNumber);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Left gif: frame, background and Giphy image, without send status.
     */
    private void handleMsgTypeGif(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameLeft);
        int padding = 0;
        holder.gifFrameLeft.setPadding(padding, padding, padding, padding);
        getMediaByGiphyId(message, holder.gifLeft);
    }

    /**
     * Own file: upload progress takes precedence over download progress, then name, icon, size and
     * send status.
     */
    private void handleMsgTypeFileOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);
        handleRightForwardedMsgUI(holder, message, holder.fileFrameRight);
        int padding = 0;
        holder.fileFrameRight.setPadding(padding, padding, padding, padding);

        /* fileDownloadingFrameRight */
        if (DataManager.getInstance().getUploadingFileBroadcastMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileBroadcastMessage().get(holder.message.getId()));
            // Progress text is the percentage followed by " % ", so 42 gives "42 % ".
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getUploadingFileBroadcastMessage().get(holder.message.getId())) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);

        } else if (DataManager.getInstance().getDownloadingBroadcastFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId())) + " % ");
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.INVISIBLE);
            holder.fileMaskRight.setBackground(null);
        }

        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        // file_name is required; a body without it throws out of this handler.
        JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();
        holder.textFileNameRight.setText(obj.get("file_name").getAsString());

        /* set icon */
        String filePath = obj.get("file_name").getAsString();
        // The icon is chosen by Tools from the file name.
        holder.fileImageRight.setImageResource(Tools.getFileIconResource(filePath));

        // A missing or zero size hides the size label; otherwise setFileSize formats it.
        if (obj.get("file_size") != null && obj.get("file_size").getAsLong() > 0) {
            double fileSize = obj.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeRight, fileSize);
        } else
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);

        // File status numbers: 0 and 1 are pending, 2 shows the remind icon with a countdown, 3 an
        // empty read text, 4 the read icon, 404 the failure icon, and any other status the read
        // icon or a countdown.
        switch (message.getStatus()) {
            case 0:
            case 1:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    //sending timeout;
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (fNeedRefresh == false) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 2:
                holder.imgProgress.setVisibility(View.GONE);
                holder.rightRemindImg.setVisibility(View.VISIBLE);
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
                // Read delete message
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
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
        }
    }

    /**
     * Left file: download progress, an Expired label for expired files, then name and size.
     */
    private void handleMsgTypeFile(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);
        int padding = 0;
        holder.fileFrameLeft.setPadding(padding, padding, padding, padding);

        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();

        int expired = 0;
        if (obj.get("expired") != null) {
            expired = obj.get("expired").getAsInt();
        }

        /* fileDownloadingFrameLeft */
        if (DataManager.getInstance().getDownloadingBroadcastFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId()));
            holder.fileProgressLeft.setVisibility(View.VISIBLE);
            holder.textFileProgressLeft.setText(String.valueOf(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId())) + " % ");
        } else if (expired == 1) {
            // An expired file shows the Expired text in place of a percentage.
            holder.fileProgressLeft.setVisibility(View.INVISIBLE);
            holder.textFileProgressLeft.setText("Expired");
        } else {
            holder.fileDownloadingFrameLeft.setVisibility(View.INVISIBLE);
            holder.fileMaskLeft.setBackground(null);
        }

        holder.textFileNameLeft.setText(obj.get("file_name").getAsString());
        if (obj.get("file_size") != null && obj.get("file_size").getAsLong() > 0) {
            double fileSize = obj.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeLeft, fileSize);
        } else
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
    }

    /**
     * Announcement image. A local image_path is drawn from the cache or decoded; a missing one
     * gets a placeholder and, unless expired, starts an attachment download keyed by image_key.
     */
    private void handleMsgTypeAnnounceImage(final BroadcastMessageHolder holder) {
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
            // image_path is required; without it the catch draws the expired placeholder.
            File file = new File(imgData.get("image_path").getAsString());
            int expired = 0;
            if (imgData.get("expired") != null)
                expired = imgData.get("expired").getAsInt();
            if (!file.exists()) {
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                if (expired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                if (expired == 0) {
                    boolean isNotDownload = false;
                    // The key is added before requesting, so a rebind while the download runs does
                    // not ask again.
                    if (!downloadFile.contains(imgData.get("image_key").getAsString())) {
                        downloadFile.add(imgData.get("image_key").getAsString());
                        isNotDownload = true;
                    }
                    if (isNotDownload)
                        FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                                                                             int retry = 0;

                                                                             @Override
                                                                             public void onRequestSuccess(Object result) {
                                                                                 try {
                                                                                     String downloadPath = (String) result;
                                                                                     String announceRaw = "";
                                                                                     // The download may turn out not to be an image: an
                                                                                     // image becomes type 102, anything else a type 105
                                                                                     // file message with its size, and the next bind
                                                                                     // routes the row to the matching handler.
                                                                                     if (PictureUtil.checkIsImage(downloadPath)) {
                                                                                         announceRaw = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), downloadPath, 0);
                                                                                         mDBManager.updateBroadcastMessageById(holder.message.getId(), announceRaw);
                                                                                         mDBManager.updateBroadcastMessageTypeById(holder.message.getId(), 102);
                                                                                     } else {
                                                                                         String fileName = "";
                                                                                         long filesize = Tools.getFileSize(downloadPath);
                                                                                         if (imgData.has("file_name")){
                                                                                             try {
                                                                                                 fileName = imgData.get("file_name").getAsString();
                                                                                             }catch (Exception e){
                                                                                                 fileName = "";
                                                                                             }

                                                                                         }
                                                                                         announceRaw = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, filesize, downloadPath);
                                                                                         mDBManager.updateBroadcastMessageById(holder.message.getId(), announceRaw);
                                                                                         mDBManager.updateBroadcastMessageTypeById(holder.message.getId(), 105);
                                                                                     }

                                                                                     notifyDataSetChanged();
                                                                                 } catch (Exception e) {
                                                                                     FirebaseCrashlytics.getInstance().recordException(e);
                                                                                 }


                                                                             }

                                                                             @Override
                                                                             public void onRequestFail(Exception e) {
                                                                                 // Up to three retries unless the file is not found,
                                                                                 // then the key is freed.
                                                                                 if ((retry < 3) && (!(e instanceof FileNotFoundException))) {
                                                                                     FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                                                                                 } else {
                                                                                     downloadFile.remove(imgData.get("image_key").getAsString());
                                                                                 }
                                                                                 retry++;
                                                                             }
                                                                         }
                                , account, PreferenceUtil.getInstance().getToken(account),
                                        imgData.get("image_key").getAsString(),
                                        imgData.get("image_key").getAsString(), null, account);

                }
            } else {
                // local file exists: use the cached bitmap or decode it in the background
                SecureKeyUtil instance = SecureKeyUtil.getInstance();

                String identify = instance.encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());

                Bitmap bm = ImageCache.getInstance().getBitmapFromCache(identify);
                if (bm == null) {
                    holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    int width = holder.imgLeft.getLayoutParams().width;
                    int height = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setTag(holder.imgLeftMask);
                    // This decode gets only the path and size, without the corner flags the other
                    // images pass.
                    imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(width), String.valueOf(height));
                    holder.imageMsgLeft.getLayoutParams().width = width;
                } else {
                    holder.imgLeft.getLayoutParams().width = bm.getWidth();
                    holder.imgLeft.getLayoutParams().height = bm.getHeight();
                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                    // A cache hit is set directly without a decode task.
                    holder.imgLeft.setImageBitmap(bm);
                    holder.imageMsgLeft.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                }
                if (expired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            }
        } catch (Exception e) {
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
        }
    }

    /**
     * Announcement attachment of an unsupported kind: a left text bubble with a fixed notice.
     */
    private void handleMsgTypeAnnounceUnknown(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.announce_attach_not_support);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
    }

    /**
     * Announcement still loading: shows a loading text and starts the attachment download once per
     * image_key. The result is written with the announce update methods and retypes the row to 102
     * or 105.
     */
    private void handleMsgTypeAnnounceLoading(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.msg_loading);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        // image_key is required; a body without it throws out of this handler.
        final JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
        boolean isNotDownload = false;
        if (!downloadFile.contains(imgData.get("image_key").getAsString())) {
            downloadFile.add(imgData.get("image_key").getAsString());
            isNotDownload = true;
        }
        if (isNotDownload) {
            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                                                                 int retry = 0;

                                                                 @Override
                                                                 public void onRequestSuccess(Object result) {
                                                                     try {
                                                                         String downloadPath = (String) result;
                                                                         String announceRaw = "";
                                                                         if (PictureUtil.checkIsImage(downloadPath)) {
                                                                             announceRaw = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), downloadPath, 0);
                                                                             mDBManager.updateAnnounceById(holder.message.getId(), announceRaw);
                                                                             mDBManager.updateAnnounceTypeById(holder.message.getId(), 102);
                                                                         } else {
                                                                             String fileName = "";
                                                                             long filesize = Tools.getFileSize(downloadPath);
                                                                             if (imgData.has("file_name"))
                                                                                 fileName = imgData.get("file_name").getAsString();
                                                                             announceRaw = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, filesize, downloadPath);
                                                                             mDBManager.updateAnnounceById(holder.message.getId(), announceRaw);
                                                                             mDBManager.updateAnnounceTypeById(holder.message.getId(), 105);
                                                                         }
                                                                         notifyDataSetChanged();
                                                                     } catch (Exception e) {
                                                                         // A failure after the download frees the key so a
                                                                         // later bind can retry.
                                                                         FirebaseCrashlytics.getInstance().recordException(e);
                                                                         downloadFile.remove(imgData.get("image_key").getAsString());

                                                                     }
                                                                 }

                                                                 @Override
                                                                 public void onRequestFail(Exception e) {
                                                                     if ((retry < 3) && (!(e instanceof FileNotFoundException))) {
                                                                         FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                                                                     } else {
                                                                         downloadFile.remove(imgData.get("image_key").getAsString());
                                                                     }
                                                                     retry++;
                                                                 }
                                                             }
                    , account, PreferenceUtil.getInstance().getToken(account),
                    imgData.get("image_key").getAsString(),
                    imgData.get("image_key").getAsString(), null, account);
        }
    }

    /**
     * Removed message: the left deleted-text view shows the removed notice in place of the body.
     */
    private void handleMsgTypeDeleteMsg(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.removed_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Expired message: same layout as a removed one, with the expired notice.
     */
    private void handleMsgTypeExpiredMsg(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.expired_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Decode failure from another sender: the deleted-text view with the decode failure notice.
     */
    private void handleMsgTypeDecodeFail(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Own decode failure: the right deleted-text view with the notice and no progress icon.
     */
    private void handleMsgTypeDecodeFailOwn(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        holder.imgProgress.setVisibility(View.GONE);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.GONE);
        holder.textDelMessageRight.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageRight.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageRight.setText(" ");
        }
    }

    /**
     * Own group call start: the join label is set only for conference value 1, and in that case
     * the read and progress views are hidden.
     */
    private void handleMsgTypeGroupCallOwn(final BroadcastMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartRight);
        if(msg.getConferenceCall() == 1){
            String groupCallTxt = context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtRight.setText(groupCallTxt);
            holder.imgProgress.setVisibility(View.GONE);
            holder.textRead.setVisibility(View.GONE);
        }
    }

    /**
     * Other senders' group call start: the join label is set only for conference value 1.
     */
    private void handleMsgTypeGroupCall(final BroadcastMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartLeft);
        if(msg.getConferenceCall() == 1){
            String groupCallTxt = context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtLeft.setText(groupCallTxt);
        }
    }

    /**
     * Own sticker: a valid bean whose file exists is drawn at 160 dp square; a missing file is
     * downloaded by product and sticker id, and the list redraws on success.
     */
    private void handleMsgTypeStickerOwn(final BroadcastMessageHolder holder, BroadcastMessage message, MsgContentBean msgBean, boolean needReloadAllImage) {
        showContentFrameByType(holder, holder.stickerFrameRight);
        holder.textRead.setVisibility(View.INVISIBLE);
        if (msgBean.IsValid()) {
            // The path is built from product id and sticker id, so the same sticker shares one
            // file across messages.
            File file = new File(GlobalData.getStickerPathByType(msgBean.getProductId(), msgBean.getStickerId()));
            if (file.exists()) {
                holder.stickerRight.setBackgroundResource(android.R.color.transparent);
                if (needReloadAllImage) {
                    holder.stickerRight.setImageResource(android.R.color.transparent);
                }
                holder.stickerRight.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.setFailureListener(e -> {
                    Log.d(TAG, e.getMessage());
                });
                Tools.displaySticker(context, holder.stickerRight, file.getAbsolutePath());
            } else {
                // The empty tag and clear image keep an old sticker from showing while the
                // download runs.
                holder.stickerRight.setTag("");
                holder.stickerRight.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgBean.getProductId(), msgBean.getStickerId(), null, account);
            }
        }
        // Sticker status numbers: 0 is pending, 1 shows the remind icon with a countdown, 2 an
        // empty read text, 3 the read count.
        switch (message.getStatus()) {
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
                    int numReader = 0;
                    if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                        String[] readMember = message.getReadMember().split(",");
                        numReader = readMember.length;
                    }
                    holder.textRead.setText(" " + numReader);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            case 1:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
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
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // still being sent: refresh the list once after a delay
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
            default:
                holder.textRead.setText("");
        }
    }

    /**
     * Left sticker: the same drawing and download as the own sticker, without send status.
     */
    private void handleMsgTypeSticker(final BroadcastMessageHolder holder, BroadcastMessage message, MsgContentBean msgBean, boolean needReloadAllImage) {
        showContentFrameByType(holder, holder.stickerFrameLeft);
        if (msgBean.IsValid()) {
            File file = new File(GlobalData.getStickerPathByType(msgBean.getProductId(), msgBean.getStickerId()));
            if (file.exists()) {
                holder.stickerLeft.setBackgroundResource(android.R.color.transparent);
                if (needReloadAllImage) {
                    holder.stickerLeft.setImageResource(android.R.color.transparent);
                }
                holder.stickerLeft.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.setFailureListener(e -> {
                    Log.d(TAG, e.getMessage());
                });
                Tools.displaySticker(context, holder.stickerLeft, file.getAbsolutePath());
            } else {
                holder.stickerLeft.setTag("");
                holder.stickerLeft.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgBean.getProductId(), msgBean.getStickerId(), null, account);
            }
        }
    }

    /**
     * Own contact card: the display name beside a rounded avatar, with an arrow on the right.
     * user_name picks the avatar source: a name starting with "@" uses its bot photo, the
     * signed-in account uses its own thumbnail, and anyone else their cached thumbnail or a
     * generated photo.
     */
    private void handleMsgTypeContactInfoOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        // clear
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.textMessageRight.setTextColor(textDefaultColor);

        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String displayName = "";
        String userName = "";
        String photoKey = "";
        try {
            // Missing fields are recorded; the names then stay empty and the default avatar paths
            // are used.
            JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            displayName = jsonObject.get("display_name").getAsString();
            userName = jsonObject.get("user_name").getAsString();
            photoKey = jsonObject.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable drGo = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);
        if (userName.startsWith("@")) {
            if (!photoKey.isEmpty()) {            
                String imagePath = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                // Looks the photo URL up in ImageCache with size "38"; a miss loads it through
                // Glide.
                Bitmap roundedBitmap2 = ImageCache.getInstance().getBitmap(imagePath, String.valueOf(38));
                if (roundedBitmap2 != null) {
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                } else {                
                    // submit() has no view target, so both callbacks set the drawable themselves
                    // on the UI thread; onResourceReady also caches the bitmap under the Base64 of
                    // the URL plus "_38".
                    GlideApp.with(context).asBitmap().load(imagePath).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Bitmap temp2 = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                            BitmapDrawable resource = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(temp2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            context.runOnUiThread(() -> holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(resource, null, drGo, null));
                        return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            String fileImageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(imagePath.getBytes()) + "_" + 38;
                            ImageCache.getInstance().addBitmapToCache(fileImageKey, resource);
                            BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            context.runOnUiThread(() -> holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null));
                            return false;
                        }
                    }).submit();
                }
            } else {
                //settings option default
                Bitmap temp2 = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(temp2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
            }
        } else if (userName.equals(account)){
            // An own thumbnail is used when a thumb key is set and the small thumbnail file
            // exists; otherwise ImageCache builds a photo from the nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap roundedBitmap2 = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if (roundedBitmap2 != null) {
                BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                } else {
                    roundedBitmap2 = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                }
            } else {
                Bitmap roundedBitmap2 = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
            }
        } else {
            // Other accounts: a cached thumbnail when the card has a photo key and the file
            // exists, else a photo generated from user and display name.
            if (!photoKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(userName, "s", account))) {
                Bitmap roundedBitmap2 = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(userName, "s", account), String.valueOf(38));
                    if (roundedBitmap2 != null) {
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                } else {
                    roundedBitmap2 = ImageCache.getInstance().getPhoto(userName, displayName);
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                }
            } else {
                //setting default photo
                Bitmap roundedBitmap2 = ImageCache.getInstance().getPhoto(userName, displayName);
                if (roundedBitmap2 != null) {
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                }
            }
        }
        // Card text is two lines at most, ellipsized, 16 sp, with min and max width both
        // contactInfoSize so every card is the same width.
        holder.textMessageRight.setMaxLines(2);
        holder.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(displayName);
        holder.textMessageRight.setMinWidth(contactInfoSize);
        holder.textMessageRight.setMaxWidth(contactInfoSize);
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    
        // Contact card status numbers: 0 is pending; 1 shows the remind icon and falls into 2,
        // which shows only a countdown for read-to-delete messages; 3 shows the read count.
        switch (message.getStatus()) {
            case 1:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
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
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if(!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if(!fNeedRefresh){
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 3:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    int readCount = 0;
                    if (!(message.getReadMember() == null || message.getReadMember().isEmpty())) {
                        readCount = message.getReadMember().split(",").length;
                    }
                    holder.textRead.setText(" " + readCount);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Shows the left column for another sender and hides the image and video frames before the
     * type handler picks one.
     */
    private void initMsgContent(BroadcastMessageHolder holder) {
        holder.imageFrameLeft.setVisibility(View.GONE);
        holder.videoFrameLeft.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.VISIBLE);
        holder.rightMessage.setVisibility(View.GONE);
    }

    /**
     * Left contact card: the same avatar rules as the own card, with the reply, forward, preview
     * and quote views hidden.
     */
    private void handleMsgTypeContactInfo(BroadcastMessageHolder holder, BroadcastMessage msg) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        String displayName = "";
        String userName = "";
        String photoKey = "";
        try {
            JsonObject json = jsonParser.parse(msg.getMsg()).getAsJsonObject();
            displayName = json.get("display_name").getAsString();
            userName = json.get("user_name").getAsString();
            photoKey = json.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable icArrow = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);
        if (userName.startsWith("@")) {
            if (!photoKey.isEmpty()) {
                String photoUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                Bitmap photo = ImageCache.getInstance().getBitmap(photoUrl, String.valueOf(38));
                if (photo != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                } else {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(photoUrl)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Bitmap defaultBitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(defaultBitmap,
                                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    context.runOnUiThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null));
                                    // Returning false lets Glide go on with its normal handling.
                                    // Because submit() has no view target, the drawable is posted
                                    // from here instead.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(photoUrl.getBytes()) + "_38";
                                    ImageCache.getInstance().addBitmapToCache(cacheKey, resource);
                                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource,
                                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    context.runOnUiThread(() -> holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null));
                                    return false;
                                }
                            }).submit();
                }
            } else {
                Bitmap defaultBitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(defaultBitmap,
                                contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
            }
        } else if (userName.equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if (photo != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                } else {
                    Bitmap myPhoto = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(myPhoto,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                }
            } else {
                Bitmap myPhoto = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(myPhoto,
                                contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
            }
        } else {
            if (!photoKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(userName, "s", account))) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(userName, "s", account), String.valueOf(38));
                if (photo != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                } else {
                    Bitmap contactThumb = ImageCache.getInstance().getPhoto(userName, displayName);
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactThumb,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                }
            } else {
                Bitmap contactThumb = ImageCache.getInstance().getPhoto(userName, displayName);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactThumb,
                                contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
            }
        }
        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(displayName);
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        holder.frameQuoteLeft.setVisibility(View.GONE);
    }

    /**
     * Shows the sender's avatar and makes it open the contact card. A sender missing from
     * contactMap is fetched, or created as a bare contact, and cached.
     */
    private void handleThumbView(BroadcastMessageHolder holder, BroadcastMessage msg) {
        holder.imgMemberThumb.setVisibility(View.VISIBLE);
        Contact contact;
        // A null entry, as handleImageThumb may store, reads as missing and is fetched again.
        if (contactMap.get(msg.getOwner()) == null) {
            contact = getOrCreateContact(msg.getOwner());
            contactMap.put(msg.getOwner(), contact);
        } else {
            contact = contactMap.get(msg.getOwner());
        }
        setThumbView(holder, contact, holder.message);
        holder.imgMemberThumb.setOnClickListener((v) -> showContactCard(contact));
    }

    /**
     * Shows the left countdown for read-to-delete messages: burn time 0 gets the normal fire icon
     * and a running burn the nav fire icon.
     */
    private void handleIsReadToDeleteMsg(BroadcastMessageHolder holder, BroadcastMessage msg) {
        if (msg.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);
            if (msg.getBurn_time() == 0L)
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
            else
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);

            holder.textCountDownTimeLeft.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
        } else {
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the sender name from contactMap or the database, falling back to the raw owner account.
     * For announce types 101 to 105 a missing contact is cached as null; other types cache only
     * found contacts.
     */
    private void handleImageThumb(BroadcastMessageHolder holder, BroadcastMessage msg) {
        holder.textUserName.setVisibility(View.VISIBLE);

        if (msg.getMsgType() == 101 || msg.getMsgType() == 102 ||
                msg.getMsgType() == 105 || msg.getMsgType() == 103 ||
                msg.getMsgType() == 104) {
            if (contactMap.get(msg.getOwner()) == null) {
                // The database is asked only when the cache has no entry, or holds null.
                Contact owner = mDBManager.getContactByAccountName(msg.getOwner());
                contactMap.put(msg.getOwner(), owner);
                if (owner != null)
                    holder.textUserName.setText(owner.getNameForDisplay());
                else
                    holder.textUserName.setText(msg.getOwner());
            } else {
                Contact owner = contactMap.get(msg.getOwner());
                // The if above already filtered null entries, so this branch has a contact.
                holder.textUserName.setText(owner.getNameForDisplay());
            }
        } else {
            if (contactMap.get(msg.getOwner()) == null) {
                Contact owner = mDBManager.getContactByAccountName(msg.getOwner());
                if (owner != null) {
                    contactMap.put(msg.getOwner(), owner);
                }
                if (owner != null)
                    holder.textUserName.setText(owner.getNameForDisplay());
                else
                    holder.textUserName.setText(msg.getOwner());
            } else {
                Contact owner = contactMap.get(msg.getOwner());
                if (owner != null)
                    holder.textUserName.setText(owner.getNameForDisplay());
                else
                    holder.textUserName.setText(msg.getOwner());
            }
        }
    }

    /**
     * Draws the avatar: bot accounts load their photo from the persistence domain with Glide
     * through GlideRoundTransform(4), falling back to the official avatar; other accounts use the
     * cached thumbnail when its file exists, else a generated photo. A null contact leaves the
     * view as it was.
     */
    private void setThumbView(BroadcastMessageHolder holder, Contact contact, BroadcastMessage msg) {
        if (contact == null)
            return;

        if (contact.isBotAccount()) {
            // A bot without a photo key gets the official avatar directly.
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                String photoKey = contact.getPhotoKey();
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                GlideApp.with(context)
                        .load(url)
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            }
        } else {
            // Both a photo key and an existing small thumbnail file are needed before ImageCache
            // is asked.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (photo != null) {
                    holder.imgMemberThumb.setImageBitmap(photo);
                } else {
                    Bitmap contactThumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(contactThumb);
                }
            } else {
                Bitmap contactThumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(contactThumb);
            }
        }

    }

    /**
     * Fetches a preview image by URL instead of by key. On success the body gets thumb_path,
     * unzipped first when zip_password is set; an own image moves to status 3 and an own video to
     * 4 through the if-newer update.
     */
    private void getPreviewImage(BroadcastMessageHolder holder, String file_url) {
        final BroadcastMessage downloadMsg = holder.message;
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JsonReader jsonReader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                    jsonReader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(jsonReader).getAsJsonObject();
                    if (json.has("zip_password")) {
                        ZipUtil.extractAll((String) response, response + "_folder",
                                json.get("zip_password").getAsString());
                        File file = new File(response + "_folder");
                        File path = new File(file, file.list()[0]);
                        json.addProperty("thumb_path", path.getAbsolutePath());
                        File fi = new File(response.toString());
                        fi.deleteOnExit();
                    } else {
                        json.addProperty("thumb_path", response.toString());
                    }
                    mDBManager.updateBroadcastMessageById(downloadMsg.getId(), json.toString());
                    downloadMsg.setMsg(json.toString());

                    // Status changes only apply to own messages, which show send status.
                    if (downloadMsg.getOwner().equals(account)) {
                        if (downloadMsg.getMsgType() == 2) {
                            mDBManager.updateBroadcastMessageStatusIfNewer(downloadMsg.getId(), 3);
                        } else if (downloadMsg.getMsgType() == 6) {
                            mDBManager.updateBroadcastMessageStatusIfNewer(downloadMsg.getId(), 4);
                        }
                    }
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // A not-found error frees the key at once; other errors retry until three retries
                // have been used, then the key is freed.
                if (retry < 3) {
                    if (e instanceof FileNotFoundException) {
                        downloadFile.remove(file_url);
                    } else {
                        FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                    }
                    retry++;
                } else {
                    downloadFile.remove(file_url);
                }
            }
        }, file_url, null, account);
    }

    /**
     * Shows reaction icons under the bubble on the owner's side. Counts appear only when there is
     * more than one reaction in total: a single agree shows just the agree icon, while agree 2 and
     * heart 1 show "2" and "1". A message without a global id or a record hides the frame.
     */
    private void setFeedbackRecord(BroadcastMessageHolder holder, BroadcastMessage msg) {
        LinearLayout recordFrame;
        TextView recordLeftAgreeCount;
        TextView recordLeftDisagreeCount;
        TextView recordLeftHeartCount;
        ImageView recordLeftAgree;
        ImageView recordLeftDisagree;
        ImageView recordLeftHeart;
        // The recordLeft locals point at the right-side views for own messages despite their
        // names.
        if (msg.getOwner().equals(account)) {
            recordFrame = holder.rightRecordFrame;
            recordLeftAgreeCount = holder.rightAgreeCountText;
            recordLeftDisagreeCount = holder.rightDisagreeCountText;
            recordLeftHeartCount = holder.rightHeartCountText;
            recordLeftAgree = holder.rightAgreeImg;
            recordLeftDisagree = holder.rightDisagreeImg;
            recordLeftHeart = holder.rightHeartImg;
        } else {
            recordFrame = holder.leftRecordFrame;
            recordLeftAgreeCount = holder.leftAgreeCountText;
            recordLeftDisagreeCount = holder.leftDisagreeCountText;
            recordLeftHeartCount = holder.leftHeartCountText;
            recordLeftAgree = holder.leftAgreeImg;
            recordLeftDisagree = holder.leftDisagreeImg;
            recordLeftHeart = holder.leftHeartImg;
        }

        // A record that parses to all zeros also hides the frame.
        if (msg.getGlobalId() > 0 && !msg.getFeedbackRecord().isEmpty()) {
            FeedbackRecordBean feedbackRecord = new FeedbackRecordBean(msg.getFeedbackRecord());
            if (feedbackRecord.getAgreeCount() == 0 && feedbackRecord.getDisagreeCount() == 0 && feedbackRecord.getHeartCount() == 0) {
                recordFrame.setVisibility(View.GONE);
            } else {
                // The total decides whether numbers are shown at all; a single reaction shows only
                // its icon.
                int totalRecord = feedbackRecord.getAgreeCount() + feedbackRecord.getDisagreeCount() + feedbackRecord.getHeartCount();
                if (feedbackRecord.getAgreeCount() == 0) {
                    recordLeftAgree.setVisibility(View.GONE);
                    recordLeftAgreeCount.setVisibility(View.GONE);
                } else {
                    recordLeftAgree.setVisibility(View.VISIBLE);
                    if (totalRecord > 1) {
                        recordLeftAgreeCount.setText(String.valueOf(feedbackRecord.getAgreeCount()));
                        recordLeftAgreeCount.setVisibility(View.VISIBLE);
                    } else
                        recordLeftAgreeCount.setVisibility(View.GONE);
                }
                if (feedbackRecord.getDisagreeCount() == 0) {
                    recordLeftDisagreeCount.setVisibility(View.GONE);
                    recordLeftDisagree.setVisibility(View.GONE);
                } else {
                    recordLeftDisagree.setVisibility(View.VISIBLE);
                    if (totalRecord > 1) {
                        recordLeftDisagreeCount.setText(String.valueOf(feedbackRecord.getDisagreeCount()));
                        recordLeftDisagreeCount.setVisibility(View.VISIBLE);
                    } else
                        recordLeftDisagreeCount.setVisibility(View.GONE);
                }
                if (feedbackRecord.getHeartCount() == 0) {
                    recordLeftHeart.setVisibility(View.GONE);
                    recordLeftHeartCount.setVisibility(View.GONE);
                } else {
                    recordLeftHeart.setVisibility(View.VISIBLE);
                    if (totalRecord > 1) {
                        recordLeftHeartCount.setText(String.valueOf(feedbackRecord.getHeartCount()));
                        recordLeftHeartCount.setVisibility(View.VISIBLE);
                    } else
                        recordLeftHeartCount.setVisibility(View.GONE);
                }
                recordFrame.setVisibility(View.VISIBLE);
            }
        } else {
            recordFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the contact card dialog for an avatar tap, except in selection mode or for the
     * signed-in account. Friends get the bot or contact dialog; others get the add-friend dialog.
     */
    public void showContactCard(Contact contact) {
        if (showCheckBox) return;
        // Tapping one's own avatar does nothing.
        if (contact.getAccountName().equals(account)) return;
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                // Bot dialog actions in order: toggle favorite, settings, open chat, share.
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(context, contact, (view) -> {
                    contact.setFavorite(!contact.getFavorite());
                    mDBManager.updateFavorite(contact);
                    GlobalData.getInstance(account).addContact(contact);
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                }, (view) -> {
                    this.goSettingActivity(contact);
                }, (view) -> {
                    ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                    this.goChatRoom(contact, chatRoom);
                }, (view) -> {
                    this.shareContact(contact);
                }, false, this.account);

            } else {
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                // Contact dialog actions in order: detail, tags, share, favorite, settings, chat,
                // voice call, video call; chat and calls need a key, and chat also opens for bots.
                FunctionViewUtil.getInstance().showContactFunctionDialog(context, contact, tagList,
                        (view) -> {
                            listener.onContactCardThumbDetail(contact);
                        }, (view) -> {
                            this.goTagActivity(contact);
                        }, (view) -> {
                            this.shareContact(contact);
                        }, (view) -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        }, (view) -> {
                            this.goSettingActivity(contact);
                        }, (view) -> {
                            if (contact.haveKey() || contact.isBotAccount()) {
                                ChatRoom chatRoom = getOrCreateChatroom(contact);
                                this.goChatRoom(contact, chatRoom);
                            } else {
                                showNoKeyDialog();
                            }
                        }, (view) -> {
                            if (contact.haveKey()) {
                                this.goFreeCallActivity(contact, false);
                            } else {
                                this.showNoKeyDialog();
                            }
                        }, (view) -> {
                            if (contact.haveKey()) {
                                this.goFreeCallActivity(contact, true);
                            } else {
                                this.showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account), this.account);
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(context, contact, (view) -> {
                context.showProgressDialog();
                // Adds the friend on an IO thread and handles the reply on the main thread; the
                // last argument is 0 for names starting with "@" and 1 otherwise.
                AccountManager.getInstance()
                        .addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map((object) -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), object.toString(), ContactData.class))
                        .subscribe((result) -> {
                            context.hideProgressDialog();
                            // Status 1 marks the contact as a new friend in memory, database and
                            // GlobalData, fetches the profile and drops any recommendation; bots
                            // just close the dialog, people go on to tag selection. Status 802
                            // shows the too-many-friends warning, and any other status a service
                            // error.
                            if (result.getStatus() == 1) {
                                contact.setFriend(true);
                                contact.setNewFriend(true);
                                mDBManager.updateFriend(contact.getAccountName(), true);
                                mDBManager.updateNewFriend(contact.getAccountName(), true);
                                GlobalData.getInstance(account).addContact(contact);
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                if (contact.isBotAccount()) {
                                    FunctionViewUtil.getInstance().hideDialog();
                                } else {
                                    goTagActivity(contact);
                                }
                            } else if (result.getStatus() == 802) {
                                FunctionViewUtil.getInstance().hideDialog();
                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(context);
                            } else {
                                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            }
                        }, error -> {
                            context.hideProgressDialog();
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        });
            }, (view) -> {
                listener.onContactCardThumbDetail(contact);
            }, this.account);
        }
    }

    /**
     * Opens chat room settings for the contact's direct room, creating it if needed; the room data
     * is "c" followed by the account name and the request code is 21.
     */
    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(context, ChatroomSettingActivity.class);
        // The "c" prefix followed by the account name is the room data format the settings screen
        // receives for a contact room.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        context.goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Shares the contact by handing a contact info message to ForwardActivity.
     */
    private void shareContact(Contact contact) {
        String message = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(context, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", message);
        intent.putExtras(bundle);
        context.goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Opens tag selection for a single contact, not a group.
     */
    private void goTagActivity(Contact contact) {
        Intent intent = new Intent(context, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        context.goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Returns the contact's direct room, creating one when absent. The loop repeats the create
     * until the new id reads back, so the result is not null.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // Keep creating until the new room can be read back
            do {
                // The contact id is a String here and is converted to the Long the database
                // expects.
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            } while (chatRoom == null);
            return chatRoom;
        } else {
            return chatRoom;
        }
    }

    /**
     * Stores the message as the default tag of each clickable view, which myClicklistener reads to
     * know which message was tapped.
     */
    private void setMessageToTag(BroadcastMessageHolder holder, BroadcastMessage message) {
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
        holder.textGroupCallMsg.setTag(message);
        holder.groupCallStartLeft.setTag(message);
        holder.groupCallStartRight.setTag(message);
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);

    }

    /**
     * Writes the dialog type under tag_dialog_type on the same views; the enable…Frame methods
     * unbox it as an int.
     */
    private void setDialogTypeToTag(BroadcastMessageHolder holder, int dialogType) {
        holder.textMessageFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textMessageRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textMessageLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteContentRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textDelMessageLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.imageFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.imageFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.audioMessageLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.audioMessageRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, dialogType);
        holder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, dialogType);
        holder.videoFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.videoFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.gifFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.gifFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.stickerFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.stickerFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textDurationRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textDurationLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textGroupCallMsg.setTag(R.id.tag_dialog_type, dialogType);
        holder.groupCallStartLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.groupCallStartRight.setTag(R.id.tag_dialog_type, dialogType);
    }

    /**
     * Steps through bytes, KB and MB by 1024 and formats two decimals with an English locale so
     * the separator is a dot: 3,500,000 bytes gives 3417.97 KB and then 3.34, shown after the size
     * label as "3.34MB".
     */
    private void setFileSize(TextView txtFileSize, double fileSize) {
        double mFileSize = fileSize;
        String label = "Byte";
        if (mFileSize > 1024) {
            mFileSize /= 1024;
            label = "KB";
        }
        if (mFileSize > 1024) {
            mFileSize /= 1024;
            label = "MB";
        }
        txtFileSize.setVisibility(View.VISIBLE);
        txtFileSize.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", mFileSize) + label);
    }

    /**
     * Shows the given frame and hides the other content frames of both sides; every view in the
     * array must exist in the layout. A view not in the array, such as the group call message
     * frame, is left as it is.
     */
    private void showContentFrameByType(BroadcastMessageHolder holder, View exceptView) {
        View[] views = new View[]{
                holder.audioMessageLeft,
                holder.textMessageFrameLeft,
                holder.imageFrameLeft,
                holder.videoFrameLeft,
                holder.fileFrameLeft,
                holder.audioMessageRight,
                holder.textMessageFrameRight,
                holder.imageFrameRight,
                holder.videoFrameRight,
                holder.fileFrameRight,
                holder.textDelMessageLeft,
                holder.gifFrameLeft,
                holder.gifFrameRight,
                holder.stickerFrameRight,
                holder.stickerFrameLeft,
                holder.groupCallStartLeft,
                holder.groupCallStartRight,
                holder.mapViewLayoutRight,
                holder.mapViewLayoutLeft,
        };

        for (View view : views) {
            // A frame equal to exceptView is shown and any other is hidden, so passing a view
            // outside the array hides them all.
            view.setVisibility(view == exceptView ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shown when a chat or call needs a contact key that is missing.
     */
    private void showNoKeyDialog() {
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(context.getString(R.string.no_key_friend))
                .setPositiveButton(context.getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Opens nickname editing with update type 1 for the contact.
     */
    private void goEditNickName(Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_UPDATE_TYPE", 1);
        bundle.putParcelable("PARAM_CONTACT", contact);
        context.goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * A room of type 2 opens the announce room; any other room, or none, opens the default chat
     * room. A null contact without a type 2 room does nothing; otherwise the dialog closes and
     * this activity finishes with a slide transition.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(context, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            context.startActivity(intent);
        } else if (contact != null) {
            Intent intent = new Intent(context, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            context.startActivity(intent);
        } else return;
        FunctionViewUtil.getInstance().hideDialog();
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        context.finish();
    }

    /**
     * Turns long-press menus off for selection mode; registerContextMenu below turns the same
     * views back on.
     */
    private void unregisterContextMenu(BroadcastMessageHolder holder) {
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
        context.unregisterForContextMenu(holder.groupCallMsgFrame);
        context.unregisterForContextMenu(holder.groupCallStartRight);
        context.unregisterForContextMenu(holder.groupCallStartLeft);
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
    }

    private void registerContextMenu(BroadcastMessageHolder holder) {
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
        context.registerForContextMenu(holder.groupCallMsgFrame);
        context.registerForContextMenu(holder.groupCallStartRight);
        context.registerForContextMenu(holder.groupCallStartLeft);
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
    }

    /**
     * Without camera and microphone permission it asks for both with request code 0 and starts no
     * call, so the user taps again after granting.
     */
    private void goFreeCallActivity(Contact contact, boolean isVideo) {
        // Both permissions are needed even for a voice call.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            context.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            listener.onGoFreeCallActivity(contact, isVideo);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    /**
     * Plays a voice message. playingMessage is set first so rows draw it as playing. A missing
     * local file is downloaded by voice_key and the method runs again with the new path; an
     * existing file is prepared on the voice call stream and started.
     */
    public void playVoice(BroadcastMessage msg) {
        playingMessage = msg;
        JsonReader reader = new JsonReader(new StringReader(msg.getMsg()));

        reader.setLenient(true);
        JsonObject mJsonObject = new JsonParser().parse(reader).getAsJsonObject();
        // voice_path is required; a body without it throws to the caller.
        String voicePath = mJsonObject.get("voice_path").getAsString();

            File reRecVoice = new File(voicePath);
            if(!reRecVoice.exists()) {
                // Voice file is missing locally: download it, then play it again
                String voice_key = mJsonObject.get("voice_key").getAsString();
                if(voice_key != null && !voice_key.isEmpty()) {
                    // The file is saved as voice_key plus ".mp4"; on success the original body is
                    // rewritten with voice_path, unzipped first if it has a zip_password, and
                    // playVoice runs again.
                    FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                        @Override
                        public void onRequestSuccess(Object result) {
                            try {
                                JsonReader reader = new JsonReader(new StringReader(msg.getOriMsg()));
                                reader.setLenient(true);
                                JsonObject mJsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                if(mJsonObject.has("zip_password")) {
                                    ZipUtil.extractAll((String) result, result.toString() + "_folder", mJsonObject.get("zip_password").getAsString());
                                    File file = new File(result.toString() + "_folder");
                                    mJsonObject.addProperty("voice_path", new File(file, file.list()[0]).getAbsolutePath());

                                    File oldFile = new File(result.toString());
                                    oldFile.deleteOnExit();
                                } else
                                    mJsonObject.addProperty("voice_path", result.toString());


                                mDBManager.updateBroadcastMessageById(msg.getId(), mJsonObject.toString());
                                msg.setMsg(mJsonObject.toString());
                                playVoice(msg);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onRequestFail(Exception result) {
                            // Not found shows an expired notice; other errors show the service
                            // error.
                            if(result instanceof FileNotFoundException)
                                Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, com.cymevia.securecomm.R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }, account, PreferenceUtil.getInstance().getToken(account), voice_key, voice_key + ".mp4", null, account);
                }
            } else {
                try {
                    Uri myUri = Uri.parse(voicePath);
                    // Clips play on the voice call stream; with audioMode set the speakerphone is
                    // turned off.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    if (audioMode)
                        audioManager.setSpeakerphoneOn(false);
                    // On completion the message is marked played (play status 1) both in memory
                    // and in the database. playingMessage is cleared before the refresh so the
                    // row draws as stopped. The listener is then asked for a next message to play.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            updateChatListPlayStatus(msg, 1);
                            mDBManager.updateBroadcastMessagePlayStatusById(msg.getId(), 1);
                            playingMessage = null;
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            listener.onRemoveScreenOnFlag();
                            notifyDataSetChanged();
                            listener.onGetGroupVoiceMessageToPlay(msg);
                        }
                    });
                    // prepare() runs synchronously on the local file before start.
                    mediaPlayer.setDataSource(context, myUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    listener.onAddScreenOnFlag();
                    notifyDataSetChanged();
                } catch (Exception e) {
                    // A failed prepare resets the player so the next message can play.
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
     * Sets the play status on every list entry with the message's id, so a separate copy in the
     * list also draws as played.
     */
    public void updateChatListPlayStatus(BroadcastMessage msg, int status) {
        for (BroadcastMessage m : chatList) {
            if (m.getId() == msg.getId()) {
                m.setPlay_status(status);
            }
        }
    }

    /**
     * Replaces the rows. position is the index of the first unread row, or -1 to keep the current
     * marker. After swapping selected entries for the new instances and rebuilding firstDay, it
     * redraws and reschedules the countdown refresh.
     */
    public void setChatMessage(ArrayList<BroadcastMessage> chatList, boolean isSubscribe, int position, boolean fUpdate) {
        this.chatList = chatList;
        // Replace selected messages with their instances from the new list
        for (int i = 0; i < selectMessage.size(); i++) {
            for (BroadcastMessage msg : this.chatList)
                if(msg.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, msg);
                    break;
                }
        }
        setFirstDayList();

        if (position != -1) {
            // The index must be inside the new list.
            this.firstUnreadChatMessage = this.chatList.get(position);
        }

        publishReadCountMessage(isSubscribe, fUpdate);
        // The redraw below replaces any queued pending-send refresh, so the flag is cleared to let
        // the next bind queue one.
        fNeedRefresh = false;
        notifyDataSetChanged();

        setRefreshTime();
    }

    /**
     * Replaces the first row with the same id and redraws; an unknown id changes nothing but still
     * redraws.
     */
    public void updateMsgData(BroadcastMessage msg) {
        for (int i = 0; i < chatList.size(); i++) {
            if(chatList.get(i).getId() == msg.getId()) {
                chatList.set(i, msg);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Scales the gif to fit a 200 dp square and loads it with rounded corners; values holds {url,
     * width, height}. At density 1.0 a 400 × 200 gif gives rate max(2.0, 1.0) = 2 and shows at 200
     * × 100, and a 100 × 50 gif gives rate 0.5 and grows to 200 × 100.
     */
    private void setMediaByGiphyId(String[] values, ImageView imageView) {
        int baseSize = 200;

        int maxWidth = (int) (baseSize * context.getResources().getDisplayMetrics().density);
        int maxHeight = (int) (baseSize * context.getResources().getDisplayMetrics().density);

        int width = Integer.parseInt(values[1]);
        int height = Integer.parseInt(values[2]);

        // Scale the gif to fit inside a 200dp square
        float rate = Math.max((width * 1.0f / maxWidth) * 1.0f, (height * 1.0f / maxHeight) * 1.0f);

        // Dividing both sides by the same rate keeps the aspect ratio.
        imageView.getLayoutParams().width = (int) (width / rate);
        imageView.getLayoutParams().height = (int) (height / rate);


        GlideApp.with(context)
                .asGif()
                .transform(new GlideRoundTransform(2))
                .load(values[0]).into(imageView);
    }

    /**
     * Looks the gif up by gif_key in the original body. A cached entry draws at once; otherwise
     * Giphy's gifById is asked, and its fixed-height rendition's URL and size are stored in the
     * body, the database and giphyMap before drawing.
     */
    private void getMediaByGiphyId(BroadcastMessage message, ImageView img) {
        JsonObject oriJson = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
        // gif_key is required; the original body must carry it.
        String gifKey = oriJson.get("gif_key").getAsString();

        if (giphyMap.containsKey(gifKey)) {
            String[] values = giphyMap.get(gifKey);
            setMediaByGiphyId(values, img);
        } else {
            gphApi.gifById(gifKey, (result, e) -> {
                // A failed lookup draws nothing and is asked again on the next bind.
                if (result != null && result.getData() != null) {
                    try {
                        String url = result.getData().getImages().getFixedHeight().getGifUrl();
                        int gifWidth = result.getData().getImages().getFixedHeight().getWidth();
                        int gifHeight = result.getData().getImages().getFixedHeight().getHeight();

                        oriJson.addProperty("gif_url", url);
                        oriJson.addProperty("gif_width", gifWidth);
                        oriJson.addProperty("gif_height", gifHeight);

                        mDBManager.updateBroadcastMessageById(message.getId(), oriJson.toString());
                        message.setMsg(oriJson.toString());

                        String[] values = new String[]{url, String.valueOf(gifWidth), String.valueOf(gifHeight)};
                        giphyMap.put(gifKey, values);

                        setMediaByGiphyId(values, img);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Clears playingMessage first so the redraw shows every clip as stopped; the player is stopped
     * and reset only if it is playing.
     */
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

    public void removeVideoProgress(long messageId) {
        DataManager.getInstance().getDownloadingBroadcastVideoMessage().remove(messageId);
        notifyDataSetChanged();
    }

    public void removeFileProgress(long messageId) {
        DataManager.getInstance().getDownloadingBroadcastFileMessage().remove(messageId);
        notifyDataSetChanged();
    }

    /**
     * Stores download progress for a video and redraws at most every 2 seconds, or at 100. With
     * the last redraw at 1,000 ms, an update at 2,500 ms is stored but not drawn and one at 3,100
     * ms redraws. A repeated percentage returns before anything is stored.
     */
    public void setVideoProgress(long messageId, int progress) {
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().get(messageId) != null) {
            int percent = DataManager.getInstance().getDownloadingGroupVideoMessage().get(messageId);
            if (percent == progress) {
                return;
            }
        }

        HashMap<Long, Integer> downloadingChatVideoMessage = DataManager.getInstance().getDownloadingGroupVideoMessage();
        downloadingChatVideoMessage.put(messageId, progress);

        DataManager.getInstance().setDownloadVideoBroadcastMessage(downloadingChatVideoMessage);
        // Refresh at most every 2 seconds, or when finished
        if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    /**
     * Same storing and throttling as setVideoProgress, for the broadcast file download map.
     */
    public void setFileProgress(long messageId, int progress) {
        if (DataManager.getInstance().getDownloadingBroadcastFileMessage().get(messageId) != null) {
            int percent = DataManager.getInstance().getDownloadingBroadcastFileMessage().get(messageId);
            if (percent == progress) {
                return;
            }
        }

        DataManager.getInstance().getDownloadingBroadcastFileMessage().put(messageId, progress);
        if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        this.mediaClickListener = listener;
    }

    /**
     * Leaving selection mode clears the selection.
     */
    public void showCheckBox(boolean isShow) {
        showCheckBox = isShow;
        if (!isShow)
            selectMessage.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds every text (type 0) row not yet selected; other types are left out.
     */
    public void selectAll() {
        for (BroadcastMessage msg : chatList)
            if (msg.getMsgType() == 0 && !selectMessage.contains(msg))
                selectMessage.add(msg);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so the caller sees later selection changes.
     */
    public ArrayList<BroadcastMessage> getSelectedMessage() {
        return this.selectMessage;
    }

    /**
     * Takes effect at the next bind, since it does not redraw.
     */
    public void setSelectType(ChatMessageAdapter.SelectType st) {
        selectType = st;
    }

    /**
     * Adds without redrawing; the caller refreshes the list.
     */
    public void addSelectMessage(BroadcastMessage message) {
        selectMessage.add(message);
    }

    /**
     * Stores the target only; the caller redraws to show the highlight, which the image masks turn
     * off after one showing.
     */
    public void highLightTargetMessage(boolean isHighLight, long globalId) {
        highLight = isHighLight;
        targetGlobalId = globalId;
    }

    private boolean checkPhotoExists(String message) {
        File file = new File(message);
        return file.exists();
    }

    /**
     * Formats ms as mm:ss with minutes not capped: 75,400 ms gives 75 s and "01:15", and 3,725,000
     * ms gives "62:05".
     */
    private String getCountDownString(long currentMils) {
        String durationString = "";
        int seconds = (int) (currentMils / 1000);

        int min = seconds / 60;
        if (min >= 10)
            durationString += min;
        else
            durationString += "0" + min;

        durationString += ":";

        int sec = seconds % 60;
        if (sec >= 10)
            durationString += sec;
        else
            durationString += "0" + sec;
        return durationString;
    }

    private void publishReadCountMessage(boolean isSubscribe, boolean fUpdate) {
    }

    /**
     * Returns the stored contact, or adds a bare one named by the account and asks the server for
     * its profile unless it is the signed-in account.
     */
    private Contact getOrCreateContact(String accountName) {
        Contact contact = mDBManager.getContactByAccountName(accountName);
        if (contact == null) {
            contact = mDBManager.addContact(accountName, accountName, "", 0, false, false);
            if(!accountName.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    /**
     * Every clickable content view shares myClicklistener, so they share one double-click state.
     */
    private void setClickListner(BroadcastMessageHolder holder) {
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
        holder.textDurationRight.setOnClickListener(myClicklistener);
        holder.textDurationLeft.setOnClickListener(myClicklistener);
        holder.audioMessageRight.setOnClickListener(myClicklistener);
        holder.audioMessageLeft.setOnClickListener(myClicklistener);
        holder.textGroupCallMsg.setOnClickListener(myClicklistener);
        holder.groupCallStartLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteRight.setOnClickListener(myClicklistener);
    }

    /**
     * Toggles playback for a tapped clip. Same clip playing: pause and save the position. Another
     * clip playing: stop, reset and play the tapped one. Same clip paused: resume at the saved
     * position. Anything else: play from the start. An IllegalStateException from the player falls
     * back to playVoice.
     */
    private void handleVoiceMsgPlayStatus(BroadcastMessage msg) {
        BroadcastMessage playingM = playingMessage;
        try {
            // Cleared up front so any branch that does not pause draws the pause icon for a
            // playing clip.
            isMediaPasuing = false;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playingM != null && playingM.getId() == msg.getId()) {
                    mediaPlayer.pause();
                    isMediaPasuing = true;
                    currentMediaPosition = mediaPlayer.getCurrentPosition();
                    notifyDataSetChanged();
                } else {
                    currentMediaPosition = -1;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    playVoice(msg);
                }
            } else if (playingM != null && playingM.getId() == msg.getId()) {
                // A position of -1 means nothing was paused, so the tap is ignored.
                if (currentMediaPosition != -1) {
                    mediaPlayer.start();
                    mediaPlayer.seekTo(currentMediaPosition);
                    notifyDataSetChanged();
                }
            } else {
                currentMediaPosition = -1;
                playVoice(msg);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            playVoice(msg);
        }
    }

    /**
     * Called from the click thread, so the work is posted to the UI thread. Voice messages toggle
     * playback; other types go to onMediaClick with the quote flag.
     */
    private void singleClick(BroadcastMessage msg, boolean left) {
        context.runOnUiThread(() -> {
            if (msg.getMsgType() == 3)
                handleVoiceMsgPlayStatus(msg);
            else {
                if (mediaClickListener != null) {
                    if (left) {
                        mediaClickListener.onMediaClick(msg, true);
                    } else {
                        mediaClickListener.onMediaClick(msg, false);
                    }
                }
            }
        });
    }

    /**
     * Call records (1) and group calls (130) ignore double clicks; others go to onMediaDoubleClick
     * on the UI thread.
     */
    private void doubleClick(BroadcastMessage msg) {
        if (msg.getMsgType() == 1 || msg.getMsgType() == 130)
            return;

        if (mediaClickListener != null) {
            context.runOnUiThread(() -> {
                mediaClickListener.onMediaDoubleClick(msg);
            });
        }
    }

    /**
     * Stores upload progress. A repeated value returns early, a value above 100 removes the entry
     * and redraws, and other redraws are throttled like setVideoProgress.
     */
    public void setUploadFileProgress(long messageId, int progress) {
        if (DataManager.getInstance().getUploadingFileBroadcastMessage().get(messageId) != null) {
            int percent = DataManager.getInstance().getUploadingFileBroadcastMessage().get(messageId);
            if (percent == progress)
                return;
        }
        // A value past 100 ends the upload display instead of being stored.
        if (progress > 100) {
            removeUploadFileProgress(messageId);
            return;
        }
        DataManager.getInstance().getUploadingFileBroadcastMessage().put(messageId, progress);

        if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    private void removeUploadFileProgress(long messageId) {
        DataManager.getInstance().getUploadingFileBroadcastMessage().remove(messageId);
        notifyDataSetChanged();
    }

}
