package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.widget.EditText;
import com.cymevia.securecomm.ui2.view.widget.RecordVolumeView;

/**
 * Abstract base for chat room screens. It holds the views that every chat layout may share and
 * binds them in initViewBase(). Most views are optional: a null check skips their setup when a
 * subclass layout leaves them out. Views used without a check must exist in every subclass layout.
 */
public abstract class BaseChatRoomActivity extends BaseActivity
        implements IBaseChatRoomView, View.OnTouchListener, TextWatcher, SensorEventListener,
        View.OnLayoutChangeListener {

    private static final String TAG = BaseChatRoomActivity.class.getSimpleName();

    protected RecyclerView quickChatRecyclerView;

    protected ListView messageList;
    protected RecyclerView atListRecycleView;
    protected ImageButton backBtn;
    protected ImageButton btnRtcCall;
    protected Toolbar toolbar;
    protected TextView textTitle;
    protected TextView textUnreadCount;
    protected TextView textDate;
    protected RelativeLayout dateFrame;
    protected RelativeLayout frameTitle;
    protected RelativeLayout frameQuote;
    protected TextView textQuoteTitle;
    protected TextView textQuoteContent;
    protected ImageView imageCloseQuote;
    protected ImageView imagePhotoQuote;
    protected ImageButton btnTopFunction;
    protected ImageView imgClose;
    protected ImageView imgMicrophone;
    protected ImageView imgVoiceBackground;
    protected ImageView imgVoiceForeground;
    protected EditText editMessage;
    protected ImageView btnSend;
    protected ImageView btnSendBurn;
    protected ImageView recordLockImg;
    protected ImageView deleteVoiceBtn;

    protected RelativeLayout mainFunctionFrame;
    protected ViewGroup searchFrame;
    protected ViewGroup searchResultFrame;

    protected ImageView mChatRoomBackgroundImg;

    protected RelativeLayout reminderRightContainer;
    protected TextView reminderRightText;
    protected RelativeLayout reminderDownContainer;
    protected ImageButton btnReminderDelete;

    protected RecyclerView recyclerViewGif;

    protected RelativeLayout moreFunction;
    protected RelativeLayout callBox;
    protected Button moreButton;

    protected ImageButton inputBtnSticker;

    /**
     * Private, so subclasses cannot set it. initViewBase() resets it to false.
     */
    private boolean isScheduling;

    protected ViewGroup mPostCardFrame;
    private FrameLayout maskBlankFrame;
    private FrameLayout callMaskBlankFrame;
    private FrameLayout postMaskBlankFrame;
    protected ImageButton inputBtnCall;
    protected ImageButton inputBtnCamera;
    protected ImageButton inputBtnCameraSB;
    protected ImageButton inputBtnPhoto;
    protected TextView inputBtnFile;
    protected ImageButton btnRecord;
    protected TextView btnVoiceMessage;
    protected ImageButton inputBtnSafebox;
    protected ImageButton inputBtnPhotoSB;
    protected View inputBtnKanbanPrompt;
    protected ImageButton inputBtnQuickChatSB;
    protected ImageButton inputBtnShareContact;
    protected ImageButton inputBtnShareLocation;
    protected ImageButton inputBtnFiles;
    protected ImageButton inputBtnFileBroadcast;
    /**
     * Starts false, but initViewBase() overwrites it with the stored preference value.
     */
    private boolean audioMode = false;
    /**
     * Display density, where 1 dp = scale px. For example, on a 2.0 density screen a 24 dp offset
     * is 48 px.
     */
    private float scale;
    protected ImageButton chatMoreFeatureImgBtn;
    protected Button btnUnBlock;
    protected ImageButton btnPostDisplay;
    private View btnPostDisplayPrompt;
    protected FrameLayout recordVoiceFrame;
    protected LinearLayout chatFrame;
    protected RelativeLayout chatBox;
    protected ViewGroup chatFunctionBox;
    protected TextView textAudioDuration;
    protected FrameLayout fontSizeSelctBar;
    protected LinearLayout stickerBox;
    private AudioManager audioManager;
    private PowerManager powerManager;
    private InputMethodManager inputMethodManager;

    private TextView recordAnimationTxt;
    private ImageButton recordSendBtn;
    private LinearLayout recordVolumeLayout;
    private RecordVolumeView recordVolumeView;

    private ImageView sound1;
    private ImageView sound2;
    private ImageView sound3;
    private ImageView sound4;
    private ImageView sound5;
    private ImageView sound6;
    private ImageView sound7;

    protected ImageButton inputBtnSchedule;

    /**
     * initViewBase() resets this to false at its very end. A subclass that needs true must set it
     * after that call.
     */
    protected boolean isBotChatRoom;

    protected ImageButton inputBtnQuickChat;
    protected ImageButton quickChatSlideImgBtn;
    protected RelativeLayout quickChatActionLayout;
    protected LinearLayout quickChatLayout;

    protected RelativeLayout callFunction;

    private View activityRootView;
    /**
     * Stays 0 if the platform does not define a "status_bar_height" dimension.
     */
    private int statusBarHeight;
    protected ConstraintLayout featureBarLayout;
    private LinearLayout topFunctionLayout;
    private RelativeLayout schedulePromptLayout;

    protected ConstraintLayout atFunctionFrame;
    protected ViewGroup stickerSuggestionMainFrame;

    protected GPHApi client;

    /**
     * Reset to false by initViewBase(), the same as isBotChatRoom.
     */
    protected boolean isSecretBase;
    protected ConstraintLayout btnScrollToBottom;
    protected TextView textNewMessageCount;
    private Handler mHandler;
    protected TextView textIsTyping;

    protected TextView functionBtnGif;
    protected TextView functionBtnCamera;
    protected TextView functionBtnContact;
    protected TextView functionBtnLocation;
    protected TextView functionBtnSafebox;

    protected ViewGroup frameSearchFunction;
    protected TextView functionBtnKanBan;

    protected ImageButton inputBtnKanban;

    protected TextView textUserName;
    protected ViewGroup groupMemberFolderLayout;

    protected ViewGroup inputBtnKanbanLayout;

    protected View spaceBtnCall;
    protected View spaceBtnExtra;

    /**
     * Binds views and installs listeners for the chat screen. Call it only after the content view
     * is set, or every lookup returns null and the unchecked views below throw. The account field
     * must also be set by then, because it keys the text-size reminder preference.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initViewBase() {
        quickChatSlideImgBtn = findViewById(R.id.quickChatSlideImgBtn);
        quickChatActionLayout = findViewById(R.id.quickChatActionLayout);
        // The quick chat slide button and its panel always start hidden, whatever the layout
        // declares.
        if (quickChatSlideImgBtn != null) {
            quickChatSlideImgBtn.setVisibility(View.GONE);
        }

        quickChatLayout = findViewById(R.id.quickChatLayout);
        if (quickChatLayout != null) {
            quickChatLayout.setVisibility(View.GONE);
        }
        featureBarLayout = findViewById(R.id.featureBarLayout);
        quickChatRecyclerView = findViewById(R.id.quickChatRecyclerView);
        topFunctionLayout = findViewById(R.id.topFunctionLayout);
        schedulePromptLayout = findViewById(R.id.schedulePromptLayout);
        // Read once here, so later density changes are not reflected in this field.
        scale = getResources().getDisplayMetrics().density;
        activityRootView = findViewById(R.id.mainLayout);
        // These casts throw ClassCastException if a layout reuses one of these IDs on a view of a
        // different type.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        textTitle = (TextView) findViewById(R.id.toolbar_title);
        imgClose = (ImageView) findViewById(R.id.btnClose);
        imgMicrophone = (ImageView) findViewById(R.id.imgMicrophone);
        imgVoiceBackground = (ImageView) findViewById(R.id.imgVoiceBackground);
        imgVoiceForeground = (ImageView) findViewById(R.id.imgVoiceForeground);
        editMessage = (EditText) findViewById(R.id.inputMessageEdt);
        messageList = (ListView) findViewById(R.id.listMessage);
        btnSend = (ImageView) findViewById(R.id.btnSend);
        btnSendBurn = (ImageView) findViewById(R.id.btnSendBurn);
        btnRtcCall = (ImageButton) findViewById(R.id.btnRtcCall);
        btnRecord = (ImageButton) findViewById(R.id.btnRecord);
        recordLockImg = (ImageView) this.findViewById(R.id.recordLockImg);
        deleteVoiceBtn = (ImageView) this.findViewById(R.id.deleteVoiceBtn);
        btnPostDisplay = (ImageButton) this.findViewById(R.id.btnPostDisplay);
        btnPostDisplayPrompt = this.findViewById(R.id.btnPostDisplayPrompt);
        textUnreadCount = (TextView) findViewById(R.id.unreadInfo);
        textAudioDuration = (TextView) findViewById(R.id.textRecordTime);
        textDate = (TextView) findViewById(R.id.textDate);
        dateFrame = findViewById(R.id.dateFrame);
        moreFunction = (RelativeLayout) findViewById(R.id.maskFrame);
        this.callFunction = this.findViewById(R.id.callMaskFrame);
        callBox = findViewById(R.id.freeCallBox);
        voiceMessageFrame = findViewById(R.id.voiceMessageFrame);
        chatBox = (RelativeLayout) findViewById(R.id.chatBox);
        chatFunctionBox = findViewById(R.id.chatFunctionBox);
        moreButton = (Button) findViewById(R.id.btnMoreFunction);
        frameQuote = (RelativeLayout) findViewById(R.id.frameQuote);
        textQuoteTitle = (TextView) findViewById(R.id.textQuoteTitle);
        textQuoteContent = (TextView) findViewById(R.id.textQuoteContent);
        imageCloseQuote = (ImageView) findViewById(R.id.imageCloseQuote);
        imagePhotoQuote = (ImageView) findViewById(R.id.imagePhotoQuote);
        recyclerViewGif = (RecyclerView) findViewById(R.id.recyclerViewGif);
        btnTopFunction = (ImageButton) findViewById(R.id.btnTopFunction);
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        frameTitle = findViewById(R.id.title_frame);
        searchFrame = (ViewGroup) findViewById(R.id.search_frame);
        searchResultFrame = (ViewGroup) findViewById(R.id.search_result_frame);
        btnScrollToBottom = findViewById(R.id.btn_scroll_to_bottom);
        textNewMessageCount = findViewById(R.id.item_scroll_to_bottom_text_unread_count);
        fontSizeSelctBar = (FrameLayout) findViewById(R.id.fontSizeSelctBar);
        stickerBox = (LinearLayout) findViewById(R.id.stickerBox);
        // No null check here, so every subclass layout must contain stickerBox. It always starts
        // hidden.
        stickerBox.setVisibility(View.GONE);

        mChatRoomBackgroundImg = findViewById(R.id.chatRoomBackgroundImg);

        reminderRightContainer = findViewById(R.id.reminderRightContainer);
        reminderRightText = findViewById(R.id.reminderRightText);

        reminderDownContainer = findViewById(R.id.reminderDownContainer);
        btnReminderDelete = findViewById(R.id.btnReminderDelete);
        mainFunctionFrame = findViewById(R.id.mainFunctionFrame);
        atFunctionFrame = findViewById(R.id.atFunctionFrame);
        stickerSuggestionMainFrame = findViewById(R.id.stickerSuggestionMainFrame);
        atListRecycleView = findViewById(R.id.at_list_recycler);

        btnUnBlock = (Button) findViewById(R.id.btnUnBlock);
        inputBtnSticker = (ImageButton) findViewById(R.id.inputBtnSticker);
        if (inputBtnSticker != null) {
            inputBtnSticker.setImageResource(R.drawable.sticker_selector);
            inputBtnSticker.setSelected(false);
        }
        inputBtnPhoto = (ImageButton) findViewById(R.id.inputBtnPhoto);
        inputBtnFile = (TextView) findViewById(R.id.inputBtnFile);
        inputBtnQuickChat = (ImageButton) findViewById(R.id.inputBtnQuickChat);
        inputBtnCall = (ImageButton) findViewById(R.id.inputBtnCall);
        inputBtnSchedule = (ImageButton) findViewById(R.id.inputBtnSchedule);
        chatMoreFeatureImgBtn = findViewById(R.id.chatMoreFeatureImgBtn);
        inputBtnCamera = (ImageButton) findViewById(R.id.inputBtnCamera);
        inputBtnShareContact = (ImageButton) findViewById(R.id.inputBtnShareContact);
        inputBtnShareLocation = (ImageButton) findViewById(R.id.inputBtnShareLocation);
        inputBtnFiles = (ImageButton) findViewById(R.id.inputBtnFiles);
        inputBtnSafebox = (ImageButton) findViewById(R.id.inputBtnSafebox);
        inputBtnCameraSB = (ImageButton) findViewById(R.id.inputBtnCameraSB);
        inputBtnPhotoSB = (ImageButton) findViewById(R.id.inputBtnPhotoSB);
        inputBtnQuickChatSB = (ImageButton) findViewById(R.id.inputBtnQuickChatSB);
        inputBtnKanban = (ImageButton) findViewById(R.id.inputBtnKanban);
        functionBtnGif = (TextView) findViewById(R.id.txtGif);
        functionBtnContact = (TextView) findViewById(R.id.txtShareContact);
        functionBtnLocation = (TextView) findViewById(R.id.txtShareLocation);
        functionBtnKanBan = (TextView) findViewById(R.id.txtKanban);
        functionBtnSafebox = (TextView) findViewById(R.id.txtSafebox);
        btnVoiceMessage = (TextView) findViewById(R.id.btnVoiceMessage);

        sound1 = (ImageView) findViewById(R.id.imgSond1);
        sound2 = (ImageView) findViewById(R.id.imgSond2);
        sound3 = (ImageView) findViewById(R.id.imgSond3);
        sound4 = (ImageView) findViewById(R.id.imgSond4);
        sound5 = (ImageView) findViewById(R.id.imgSond5);
        sound6 = (ImageView) findViewById(R.id.imgSond6);
        sound7 = (ImageView) findViewById(R.id.imgSond7);

        textIsTyping = (TextView) findViewById(R.id.textIsTyping);
        textUserName = (TextView) findViewById(R.id.textUserName);
        mPostCardFrame = findViewById(R.id.mPostCardFrame);
        maskBlankFrame = (FrameLayout) findViewById(R.id.maskBlankFrame);
        callMaskBlankFrame = (FrameLayout) findViewById(R.id.callMaskBlankFrame);
        postMaskBlankFrame = (FrameLayout) findViewById(R.id.postMaskBlankFrame);
        chatFrame = (LinearLayout) findViewById(R.id.chatFrame);
        recordVoiceFrame = (FrameLayout) findViewById(R.id.recordVoiceFrame);
        frameSearchFunction = (ViewGroup) findViewById(R.id.frameSearchFunction);
        inputBtnKanbanPrompt = findViewById(R.id.inputBtnKanbanPrompt);
        groupMemberFolderLayout = (ViewGroup) findViewById(R.id.item_group_member_folder_layout);
        inputBtnKanbanLayout = (ViewGroup) findViewById(R.id.inputBtnKanbanLayout);
        spaceBtnCall = findViewById(R.id.spaceBtnCall);
        spaceBtnExtra = findViewById(R.id.spaceBtnExtra);
        recordAnimationTxt = findViewById(R.id.recordAnimationTxt);
        recordSendBtn = findViewById(R.id.recordSendBtn);
        recordVolumeLayout = findViewById(R.id.recordVolumeLayout);
        recordVolumeView = findViewById(R.id.recordVolumeView);
        if (recordSendBtn != null) {
            recordSendBtn.setOnClickListener(onClickListener);
        }
        if (deleteVoiceBtn != null) {
            deleteVoiceBtn.setOnClickListener(onClickListener);
        }

        // This view gets both a click listener and a separate touch listener. Both must be kept
        // for the quick chat action to work.
        if (quickChatActionLayout != null) {
            quickChatActionLayout.setOnClickListener(onClickListener);
            quickChatActionLayout.setOnTouchListener(onQuickChatTouchListener);
        }
        if (frameQuote != null) {
            frameQuote.setOnClickListener(onClickListener);
        }
        if (inputBtnKanbanPrompt != null) {
            inputBtnKanbanPrompt.setVisibility(View.GONE);
        }
        if (schedulePromptLayout != null) {
            schedulePromptLayout.setOnClickListener(onClickListener);
        }

        if (maskBlankFrame != null) {
            maskBlankFrame.setOnClickListener(onClickListener);
        }
        if (callMaskBlankFrame != null) {
            callMaskBlankFrame.setOnClickListener(onClickListener);
        }
        if (postMaskBlankFrame != null) {
            postMaskBlankFrame.setOnClickListener(onClickListener);
        }
        if (inputBtnSticker != null) {
            inputBtnSticker.setOnClickListener(onClickListener);
        }
        if (inputBtnPhoto != null) {
            inputBtnPhoto.setOnClickListener(onClickListener);
        }
        if (inputBtnFile != null) {
            inputBtnFile.setOnClickListener(onClickListener);
        }
        if (inputBtnFileBroadcast != null) {
            inputBtnFileBroadcast.setOnClickListener(onClickListener);
        }
        if (inputBtnQuickChat != null) {
            inputBtnQuickChat.setOnClickListener(onClickListener);
        }
        if (inputBtnCall != null) {
            inputBtnCall.setOnClickListener(onClickListener);
        }
        if (inputBtnSchedule != null) {
            inputBtnSchedule.setOnClickListener(onClickListener);
        }
        if (inputBtnShareContact != null) {
            inputBtnShareContact.setOnClickListener(onClickListener);
        }
        if (inputBtnShareLocation != null) {
            inputBtnShareLocation.setOnClickListener(onClickListener);
        }
        if (inputBtnFiles != null) {
            inputBtnFiles.setOnClickListener(onClickListener);
        }
        if (inputBtnSafebox != null) {
            inputBtnSafebox.setOnClickListener(onClickListener);
        }
        if (chatMoreFeatureImgBtn != null) {
            chatMoreFeatureImgBtn.setOnClickListener(onClickListener);
        }
        if (inputBtnCamera != null) {
            inputBtnCamera.setOnClickListener(onClickListener);
        }
        if (inputBtnCameraSB != null) {
            inputBtnCameraSB.setOnClickListener(onClickListener);
        }
        if (inputBtnPhotoSB != null) {
            inputBtnPhotoSB.setOnClickListener(onClickListener);
        }
        if (inputBtnQuickChatSB != null) {
            inputBtnQuickChatSB.setOnClickListener(onClickListener);
        }
        // When kanban is disabled, the button is hidden but the listener is still attached. A GONE
        // view receives no clicks, so the listener only matters if the button is later made
        // visible again.
        if (inputBtnKanban != null) {
            if (!GlobalData.isEnableKanban()) {
                inputBtnKanban.setVisibility(View.GONE);
            }
            inputBtnKanban.setOnClickListener(onClickListener);
        }
        if (functionBtnGif != null) {
            functionBtnGif.setOnClickListener(onClickListener);
        }
        if (functionBtnCamera != null) {
            functionBtnCamera.setOnClickListener(onClickListener);
        }
        if (functionBtnContact != null) {
            functionBtnContact.setOnClickListener(onClickListener);
        }
        if (functionBtnLocation != null) {
            functionBtnLocation.setOnClickListener(onClickListener);
        }
        if (functionBtnKanBan != null) {
            if (!GlobalData.isEnableKanban()) {
                functionBtnKanBan.setVisibility(View.GONE);
            }
            functionBtnKanBan.setOnClickListener(onClickListener);
        }
        if (functionBtnSafebox != null) {
            functionBtnSafebox.setOnClickListener(onClickListener);
        }
        // btnSend, btnRecord, editMessage, imgClose, imageCloseQuote, btnTopFunction and backBtn
        // are used without null checks. Every layout that calls initViewBase() must define them.
        btnSend.setOnClickListener(onClickListener);
        if (btnSendBurn != null) {
            btnSendBurn.setOnClickListener(onClickListener);
        }
        btnRecord.setOnClickListener(onClickListener);
        // The record button takes a click, a long click and raw touches. The touch listener sees
        // events before the click and long click handlers do.
        btnRecord.setOnLongClickListener(onLongClickListener);
        btnRecord.setOnTouchListener(onTouchListener);
        editMessage.setOnClickListener(onClickListener);
        imgClose.setOnClickListener(onClickListener);
        imageCloseQuote.setOnClickListener(onClickListener);
        btnTopFunction.setOnClickListener(onClickListener);
        backBtn.setOnClickListener(onClickListener);

        if (btnReminderDelete != null) {
            btnReminderDelete.setOnClickListener(onClickListener);
        }

        // Read once per initViewBase() call. Later preference changes need a fresh read.
        showTextSizeReminder = PreferenceUtil.getInstance().getShowTextSizeReminder(account);
        // Focus is requested before the focus listener below is installed. This initial focus
        // therefore does not trigger showMenu(Normal).
        editMessage.requestFocus();

        editMessage.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus returns the bottom panel to the Normal menu, except in the
                        // quote, edit, GIF and sticker menus, which stay open while the user
                        // types.
                        if (hasFocus
                                && currentState != MenuState.QuoteMenu
                                && currentState != MenuState.EditMenu
                                && currentState != MenuState.GifMenu
                                && currentState != MenuState.StickerMenu) {
                            showMenu(BaseChatRoomActivity.MenuState.Normal);
                            // The list is only pinned to the bottom if the user was already
                            // viewing the last message. A user reading older history is left where
                            // they are.
                            if (isAtLastMessage()) {
                                // The adapter count is read when the Runnable runs, 300 ms later.
                                // Messages that arrive during the delay are therefore included in
                                // the final position.
                                messageList.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                                            }
                                        },
                                        300L);
                            }
                        }
                    }
                });
        // A Handler created with no Looper argument binds to the calling thread's Looper. Called
        // from the activity, that is the main thread.
        mHandler = new Handler();
        client = new GPHApiClient("YOUR_GIPHY_API_KEY");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // audioMode and autoPlay are snapshots of the stored preferences taken at init. They are
        // not refreshed by this method afterwards.
        audioMode = PreferenceUtil.getInstance().getAudioMode();
        autoPlay = PreferenceUtil.getInstance().getAutoPlay();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getIdentifier returns 0 when the resource does not exist. The check below then leaves
        // statusBarHeight at 0.
        int resourceId =
                getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        setLocale();
        // The result is only logged. Initialization continues the same way whether the call
        // returns true or false.
        boolean result = connectAndInitialize("com.android.chrome");
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Log.d(TAG, "warm up chrome:"+result);
        // These three flags are reset last, so any value a subclass assigned before calling
        // initViewBase() is lost.
        isBotChatRoom = false;
        isScheduling = false;
        isSecretBase = false;
    }
}
