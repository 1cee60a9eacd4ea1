package com.cymevia.securecomm.ui2.view;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.Pager;
import com.cymevia.securecomm.ui2.view.adapter.PinMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseChatRoomActivity extends BaseActivity implements IBaseChatRoomView, View.OnTouchListener,
        TextWatcher, SensorEventListener, View.OnLayoutChangeListener {

    private static final String TAG;
    protected boolean isBotChatRoom = false;
    protected boolean isBroadcastRoom = false;

    private AudioManager audioManager;
    private Sensor sensor;
    private boolean audioMode = false;
    private boolean autoPlay = true;

    protected boolean mHasNewPost;
    protected MenuState currentState = MenuState.Normal;


    //UI
    protected Toolbar toolbar;
    protected ListView messageList;
    // sticker
    private RelativeLayout frameStickerSuggestion;
    protected Pager stickerSuggestionAdapter;
    protected ViewPager pagerStickerSuggestion;
    protected EditText editMessage;
    protected ImageButton chatMoreFeatureImgBtn, btnTopFunction, btnRtcCall, btnPostDisplay, inputBtnSticker;
    protected ImageView btnSend, btnSendBurn;
    protected Button moreButton;
    protected TextView textRecord;
    protected FrameLayout fontSizeSelctBar, recordVoiceFrame;
    protected RelativeLayout frameQuote, mainFunctionFrame, chatBox, moreFunction, callFunction;
    protected LinearLayout stickerBox, chatFrame, quickChatLayout;
    protected ViewGroup chatFunctionBox;
    protected ConstraintLayout atFunctionFrame;
    protected ImageView imagePhotoQuote, recordLockImg, imgClose;
    protected ImageButton btnRecord;

    protected RecyclerView recyclerViewGif;
    private RecyclerView pinMessageRecyclerView;
    protected PinMessageAdapter pinMessageAdapter;


    // post card
    protected ViewGroup mPostCardFrame;
    protected RecyclerView mPostCardRecyclerView;
    protected PostCardAdapter mPostCardAdapter;

    //room state
    protected boolean isSecretBase = false;
    protected boolean isLargeGroupRoom = false;

    // Sticker preview (browse)
    private ImageButton imgClosePreviewSuggestion;
    private ImageView imgPreviewSuggestion;
    private LottieAnimationView imgPreview;
    private RelativeLayout previewFrame;
    protected ViewGroup searchFrame, searchResultFrame, frameSearchFunction, layout_dots, stickerSuggestionMainFrame;
    private RelativeLayout pinMessageFoldLayout, scheduleMessageFoldLayout, framePreviewSuggestion;
    private JSONArray stickerKeywordEN, stickerKeyword;
    protected CustomTabsClient customTabsClient;

    private View btnPostDisplayPrompt;

    /**
     * Only one state is current at a time; showMenu switches between them and Normal is the
     * starting state.
     */
    protected enum MenuState {
        Normal,
        TopMenu,
        BottomMenu,
        RecordMenu,
        ForwardMenu,
        DeleteMenu,
        QuoteMenu,
        EditMenu,
        GifMenu,
        StickerMenu,
        AtMenu,
        StickerSuggestionMenu,
        CallMenu,
        PostMenu,
        SearchMenu
    }

    /**
     * Builds the pinned-message list each time it is called. The list contents are loaded on
     * Tools.globalQueue rather than inline.
     */
    public void createPinMessage(final long msgId, OnPinMessageClickListener listener, boolean isMember) {
        SyncTimeUtil.getTime();

        pinMessageFoldLayout = findViewById(R.id.pin_message_fold_layout);
        pinMessageRecyclerView = findViewById(R.id.pinFrame);
        pinMessageAdapter = new PinMessageAdapter(this, msgId,
                scheduleMessageFoldLayout, pinMessageFoldLayout,
                pinMessageRecyclerView, listener, isMember, account);
        pinMessageRecyclerView.setAdapter(pinMessageAdapter);
        pinMessageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        Tools.globalQueue.postRunnable(() -> pinMessageAdapter.updatePinMessageList());
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(pinMessageRecyclerView.getContext(),
                LinearLayoutManager.VERTICAL);
        Drawable divider = getDrawable(R.drawable.item_divider);
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        if (divider != null)
            mDividerItemDecoration.setDrawable(divider);
        pinMessageRecyclerView.addItemDecoration(mDividerItemDecoration);
        // Raised after the pin list is set up, so these panels draw over it. fontSizeSelctBar is
        // raised last and so ends above mainFunctionFrame when they share a parent.
        if (mainFunctionFrame != null)
            mainFunctionFrame.bringToFront();
        if (fontSizeSelctBar != null)
            fontSizeSelctBar.bringToFront();
    }

    /**
     * Returns false for a null package or a SecurityException. Otherwise it returns whether
     * binding was started, before any client is delivered.
     */
    public boolean connectAndInitialize(String packageName) {
        if (packageName == null) return false;
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public final void onCustomTabsServiceConnected(ComponentName componentName,
                                                           CustomTabsClient client) {
                customTabsClient = client;
                customTabsClient.warmup(0L);
                // Unbinds as soon as the client arrives and warmup is requested; customTabsClient
                // stays set after the unbind. The unbind goes through the application context
                // because a service must be unbound on the same context that bound it.
                getApplicationContext().unbindService(this);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {

            }
        };
        try {
            return CustomTabsClient.bindCustomTabsService(getApplicationContext(),
                    packageName, connection);
        } catch (SecurityException e) {
            return false;
        }
    }

    private void setDefaultUILayout() {
        if (pinMessageAdapter != null)
            pinMessageAdapter.foldPinLayout();
        Tools.safetySetVisibility(chatFrame, View.VISIBLE);
        Tools.safetySetVisibility(recordVoiceFrame, View.GONE);
        Tools.safetySetVisibility(recordLockImg, View.GONE);

        // The record button is restored only while the input is empty; with text present its
        // visibility is left as it was.
        if (editMessage != null && editMessage.getText().length() == 0) {
            Tools.safetySetVisibility(btnRecord, View.VISIBLE);
        }
        Tools.safetySetVisibility(searchFrame, View.GONE);
        Tools.safetySetVisibility(searchResultFrame, View.GONE);
        Tools.safetySetVisibility(frameSearchFunction, View.GONE);
        Tools.safetySetVisibility(chatFunctionBox, View.GONE);
        Tools.safetySetVisibility(moreFunction, View.GONE);
        Tools.safetySetVisibility(callFunction, View.GONE);
        Tools.safetySetVisibility(textRecord, View.GONE);
        Tools.safetySetVisibility(imgClose, View.GONE);
        Tools.safetySetVisibility(chatBox, View.VISIBLE);
        Tools.safetySetVisibility(moreButton, View.GONE);
        // Calls are hidden in bot, broadcast, secret-base and large-group rooms. Posts are hidden
        // in bot and broadcast rooms, and the top function only in broadcast rooms.
        Tools.safetySetVisibility(btnRtcCall, (isBotChatRoom || isBroadcastRoom || isSecretBase || isLargeGroupRoom) ? View.GONE : View.VISIBLE);
        Tools.safetySetVisibility(btnPostDisplay, (isBotChatRoom || isBroadcastRoom) ? View.GONE : View.VISIBLE);
        Tools.safetySetVisibility(btnTopFunction, isBroadcastRoom ? View.GONE : View.VISIBLE);
        Tools.safetySetVisibility(frameQuote, View.GONE);
        Tools.safetySetVisibility(imagePhotoQuote, View.GONE);

        Tools.safetySetVisibility(recyclerViewGif, View.GONE);
        Tools.safetySetVisibility(atFunctionFrame, View.GONE);
        Tools.safetySetVisibility(stickerSuggestionMainFrame, View.GONE);
        Tools.safetySetVisibility(stickerBox, View.GONE);
        Tools.safetySetVisibility(mPostCardFrame, View.GONE);
        // Requires btnPostDisplay to be set, since setDefaultPostImage uses it without a null
        // check.
        setDefaultPostImage();

        // Undoes the 45 degree turn applied when BottomMenu opens.
        if (chatMoreFeatureImgBtn != null)
            chatMoreFeatureImgBtn.setRotation(0.0f);

        if (inputBtnSticker != null)
            inputBtnSticker.setSelected(false);

        refreshQuickChatComponent();
    }

    /**
     * Resets every panel to its default first, even when the requested state equals the current
     * one. In that case it returns right after the reset, leaving currentState unchanged and
     * skipping the scroll, options menu and text refresh below.
     */
    protected void showMenu(MenuState state) {
        setDefaultUILayout();
        if (state == currentState) return;
        MenuState lastState = currentState;
        currentState = state;

        // Any state other than RecordMenu stops a recording in progress, including a switch
        // straight from RecordMenu to Normal.
        if (state != MenuState.RecordMenu)
            forceInterruptRecord();
        switch (state) {
            case TopMenu:
                Tools.safetySetVisibility(moreFunction, View.VISIBLE);
                showSoftKeyboard(false);
                break;
            case Normal:
                if (pinMessageAdapter != null) pinMessageAdapter.detectPinLayoutVisibility();
                if (editMessage != null)
                    editMessage.setHint(getHintText());
                if (editMessage != null)
                    editMessage.requestFocus();
                break;
            case BottomMenu:
                Tools.safetySetVisibility(chatFunctionBox, View.VISIBLE);
                if (editMessage != null)
                    editMessage.setHint(getHintText());
                if (chatMoreFeatureImgBtn != null)
                    chatMoreFeatureImgBtn.setRotation(45.0f);
                showSoftKeyboard(false);
                break;
            case RecordMenu:
                Tools.safetySetVisibility(recordVoiceFrame, View.VISIBLE);
                Tools.safetySetVisibility(recordLockImg, View.VISIBLE);
                Tools.safetySetVisibility(chatFrame, View.GONE);
                Tools.safetySetVisibility(textRecord, View.VISIBLE);
                Tools.safetySetVisibility(imgClose, View.VISIBLE);
                Tools.safetySetVisibility(btnRecord, View.GONE);
                Tools.safetySetVisibility(quickChatLayout, View.GONE);

                showSoftKeyboard(false);
                break;
            case ForwardMenu:
            case DeleteMenu:
                Tools.safetySetVisibility(pinMessageFoldLayout, View.GONE);
                Tools.safetySetVisibility(scheduleMessageFoldLayout, View.GONE);
                Tools.safetySetVisibility(pinMessageRecyclerView, View.GONE);
                Tools.safetySetVisibility(moreButton, View.VISIBLE);
                // ForwardMenu and DeleteMenu share one layout and differ only in this button's
                // label.
                if (moreButton != null)
                    moreButton.setText(state == MenuState.ForwardMenu ? R.string.forward : R.string.btn_delete);
                Tools.safetySetVisibility(btnRtcCall, View.GONE);
                Tools.safetySetVisibility(chatFrame, View.GONE);
                Tools.safetySetVisibility(btnTopFunction, View.GONE);
                Tools.safetySetVisibility(btnPostDisplay, View.GONE);
                Tools.safetySetVisibility(quickChatLayout, View.GONE);

                showSoftKeyboard(false);
                break;
            case EditMenu:
            case QuoteMenu:
                Tools.safetySetVisibility(frameQuote, View.VISIBLE);
                showSoftKeyboard(true);
                break;
            case GifMenu:
                Tools.safetySetVisibility(frameQuote, View.VISIBLE);
                Tools.safetySetVisibility(recyclerViewGif, View.VISIBLE);
                editMessage.setHint(R.string.search_gif);
                showSoftKeyboard(true);
                break;
            case AtMenu:
                Tools.safetySetVisibility(atFunctionFrame, View.VISIBLE);
                if (editMessage != null)
                    editMessage.setHint(getHintText());
                if (editMessage != null)
                    editMessage.requestFocus();
                showSoftKeyboard(true);
                break;
            case StickerSuggestionMenu:
                Tools.safetySetVisibility(stickerSuggestionMainFrame, View.VISIBLE);
                if (editMessage != null)
                    editMessage.setHint(getHintText());
                if (editMessage != null)
                    editMessage.requestFocus();
                showSoftKeyboard(true);
                break;
            case StickerMenu:
                if (editMessage != null)
                    editMessage.setHint(getHintText());
                if (editMessage != null)
                    editMessage.requestFocus();
                Tools.safetySetVisibility(stickerBox, View.VISIBLE);
                if (previewFrame != null) {
                    imgPreview.setOnClickListener(null);
                    previewFrame.setVisibility(View.GONE);
                }
                if (inputBtnSticker != null)
                    inputBtnSticker.setSelected(true);
                showSoftKeyboard(false);
                break;
            case CallMenu:
                Tools.safetySetVisibility(callFunction, View.VISIBLE);
                showSoftKeyboard(false);
                break;
            case PostMenu:
                Tools.safetySetVisibility(mPostCardFrame, View.VISIBLE);
                // The prompt flag is written once, on the first visit to the post panel, and stays
                // true afterwards.
                if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt())
                    PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
                // currentState is already PostMenu here, so the arrow points up.
                setPostImage();
                showSoftKeyboard(false);
                break;
            case SearchMenu:
                Tools.safetySetVisibility(searchFrame, View.VISIBLE);
                Tools.safetySetVisibility(searchResultFrame, View.VISIBLE);
                Tools.safetySetVisibility(btnRtcCall, View.GONE);
                Tools.safetySetVisibility(btnTopFunction, View.GONE);
                Tools.safetySetVisibility(btnPostDisplay, View.GONE);

                showSoftKeyboard(false);
                break;
        }

        // Runs only when the list is scrolled to its final row. Leaving TopMenu, AtMenu,
        // StickerSuggestionMenu, CallMenu or PostMenu skips the listener, so only other
        // transitions attach onMessageLayoutChange. This assumes the adapter is set whenever a
        // last visible position exists.
        if (messageList != null && (messageList.getLastVisiblePosition() != AbsListView.INVALID_POSITION)) {
            if (messageList.getLastVisiblePosition() == messageList.getAdapter().getCount() - 1) {
                switch (lastState) {
                    case TopMenu:
                    case AtMenu:
                    case StickerSuggestionMenu:
                    case CallMenu:
                    case PostMenu:
                        break;
                    default:
                        messageList.invalidate();
                        messageList.addOnLayoutChangeListener(onMessageLayoutChange);
                        break;
                }
            }
        }
        invalidateOptionsMenu();
        handleTextChanged();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With headphones or a Bluetooth output attached, routing is left alone and the reading is
        // ignored.
        if (isHeadsetOn()) return;
        // Acts only outside audioMode and when the call state is idle or no call activity instance
        // exists. A reading at or above the sensor's maximum range turns the speakerphone on. A
        // lower reading turns it off and may start voice playback when autoPlay is set.
        if (!audioMode &&
                (RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null)) {
            if (event.values[0] >= sensor.getMaximumRange()) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
                if (autoPlay)
                    doAutoPlayVoice();
            }
        }
    }

    private boolean isHeadsetOn() {
        // AudioManager.getDevices is only available from API 23 (M), so older devices fall back to
        // the wired and A2DP flags. On newer devices an empty output list yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        } else {
            final AudioDeviceInfo[] infos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo info : infos) {
                int outputType = info.getType();
                if (outputType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || outputType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || outputType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || outputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Does nothing until both the adapter and its RecyclerView exist.
     */
    protected void setPostCardThumbnail(boolean isThumbnail) {
        if (mPostCardAdapter != null && mPostCardRecyclerView != null) {
            mPostCardAdapter.setThumbnail(isThumbnail);
        }
    }

    /**
     * Always shows the down arrow; the new-post dot follows mHasNewPost either way.
     */
    protected void setDefaultPostImage() {
        btnPostDisplay.setImageResource(R.drawable.ic_icon_navigation_post_arrowdown);
        if (mHasNewPost) {
            if(btnPostDisplayPrompt != null)
                btnPostDisplayPrompt.setVisibility(View.VISIBLE);
        } else {
            if(btnPostDisplayPrompt != null)
                btnPostDisplayPrompt.setVisibility(View.GONE);
        }
    }

    protected void setPostImage() {
        // The arrow points up only while PostMenu is the current state.
        btnPostDisplay.setImageResource(currentState == MenuState.PostMenu ?
                R.drawable.ic_icon_navigation_post_arrowup :
                R.drawable.ic_icon_navigation_post_arrowdown);
        if(btnPostDisplayPrompt != null)
            btnPostDisplayPrompt.setVisibility(mHasNewPost ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires btnSend and editMessage to be set; btnSendBurn is optional. The activity itself
     * handles the touches and text changes.
     */
    protected void initEvent() {
        btnSend.setOnTouchListener(this);
        if (btnSendBurn != null) {
            btnSendBurn.setOnTouchListener(this);
        }
        editMessage.addTextChangedListener(this);
    }

    /**
     * A null view is ignored.
     */
    protected void setVisible(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void initView() {
        setSupportActionBar(toolbar);
        initStickers();
        initStickerSuggestion();
    }

    private void initStickerSuggestion() {
        pagerStickerSuggestion = findViewById(R.id.pagerStickerSuggestion);
        framePreviewSuggestion = findViewById(R.id.framePreviewSuggestion);
        frameStickerSuggestion = findViewById(R.id.frameStickerSuggestion);
        imgPreviewSuggestion = findViewById(R.id.imgPreviewSuggestion);
        imgClosePreviewSuggestion = findViewById(R.id.imgClosePreviewSuggestion);
        layout_dots = findViewById(R.id.layout_dots);
        if (pagerStickerSuggestion != null) {
            pagerStickerSuggestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Redraws the dots with the page count and selected index. This assumes
                    // stickerSuggestionAdapter is assigned before any page is selected.
                    BaseChatRoomActivity.this.addBottomDots(layout_dots, stickerSuggestionAdapter.getCount(), i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
        try {
            String szLang = Tools.getStickerKeywordLanguage();
            String szKeyJson = PreferenceUtil.getInstance().getCacheStickerKeyword(szLang);
            // An empty cache string or an empty array leaves the previous keyword list in place,
            // which stays null if nothing was loaded before.
            if (!szKeyJson.isEmpty()) {
                JSONArray tmp = new JSONArray(szKeyJson);
                if (tmp.length() > 0) {
                    stickerKeyword = tmp;
                }
            }
            // The English list is loaded only as a second list when the sticker language is not
            // English. In English it stays unset.
            if (!szLang.equals(Tools.STICKER_LANGUAGE_EN)) {
                szKeyJson = PreferenceUtil.getInstance().getCacheStickerKeyword(Tools.STICKER_LANGUAGE_EN);
                if (!szKeyJson.isEmpty()) {
                    JSONArray tmp = new JSONArray(szKeyJson);
                    if (tmp.length() > 0) {
                        stickerKeywordEN = tmp;
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }
}
