package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.giphy.sdk.core.models.Media;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.StickerManager;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RecordUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.adapter.Pager;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class BaseChatRoomActivity extends BaseActivity
        implements IBaseChatRoomView, View.OnTouchListener, TextWatcher, SensorEventListener, View.OnLayoutChangeListener {
    private static final String TAG;

    protected enum MenuState {
        Normal, TopMenu, BottomMenu, RecordMenu, ForwardMenu, DeleteMenu, QuoteMenu, EditMenu, GifMenu, StickerMenu,
        AtMenu, StickerSuggestionMenu, CallMenu, PostMenu, SearchMenu
    }

    private RelativeLayout previewFrame;
    private LottieAnimationView imgPreview;
    protected Pager pagerAdapter;
    protected ViewPager viewPager;

    protected ImageView imgVoiceForeground;
    private ImageView sound1;
    private ImageView sound2;
    private ImageView sound3;
    private ImageView sound4;
    private ImageView sound5;
    private ImageView sound6;
    private ImageView sound7;
    protected TextView textRecord;

    protected RecordUtil recordUtil;
    protected TextView btnVoiceMessage;
    protected TextView textAudioDuration;
    protected ImageView imgMicrophone;


    protected FrameLayout fontSizeSelctBar;
    protected RelativeLayout reminderDownContainer;
    protected RelativeLayout reminderRightContainer;
    protected TextView reminderRightText;


    protected ImageView btnSendBurn;
    protected ImageView btnSend;


    protected MenuState currentState = MenuState.Normal;

    private long defaultEditMessageFontSize = 18;
    /**
     * -1 means no custom size was picked. It is passed to the send methods unchanged.
     */
    private float customFontSize = -1;
    private boolean customFontDetect = false;
    private long scheduleTaskTime = 0;
    private boolean isScheduling;

    protected boolean isHandlingMsgTypeImage = false;


    private ArrayList<Integer> recordVoiceVolumeArray = new ArrayList<>();
    private SensorManager sensorManager;
    private SimpleDateFormat recordDuration = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private SimpleDateFormat countDownDuration = new SimpleDateFormat("ss", Locale.getDefault());
    private Handler mHandler;
    private boolean msgTooShort = false;
    private boolean reachMaxLength = false;

    protected float moveRawX;
    protected float moveRawY;
    private boolean isOutSide = false;

    protected RelativeLayout callBox;

    protected TabLayout tabLayout;
    private int lastTabIndex = 0;

    protected EditText editMessage;
    protected ImageView mChatRoomBackgroundImg;

    private View activityRootView;
    private boolean isKeyBoardShown;

    protected boolean showTextSizeReminder = true;

    /**
     * Selects the sticker's tab when the product is owned. Otherwise it opens the info page, the
     * event task, or a not-found alert.
     */
    public void showSpecificStickerItem(int productId, String stickerId) {
        List<StickerProductBean> pruducts = GlobalData.getStickerInfoBean(this).getMyOrderProducts(GlobalData.getInstance(account).getMyOrderList(), GlobalData.getInstance(account).getStickerMine());
        int index = -1;
        for (int i = 0; i < pruducts.size(); i++) {
            if (pruducts.get(i).getProductId() == (productId)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            try {
                if (tabLayout != null) {
                    // Product i in the ordered list sits at tab i + 2, so two tabs always come
                    // before the products. If that tab is missing, getTabAt returns null and the
                    // exception handler swallows the failure.
                    tabLayout.getTabAt(index + 2).select();
                    showMenu(MenuState.StickerMenu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            if (checkStickerExists(productId)) {
                goToStickerInfo(productId);
            } else if (isEventTaskSticker(productId)) {
                TaskItem taskItem = GlobalData.getInstance(account).getEventTaskItem();
                // A positive collection time refreshes the owned stickers before opening the info
                // page. Otherwise the user is sent to the marketing screen and the event task.
                if (taskItem.getCollectionTime() > 0) {
                    StickerManager.getInstance(SecureCommApplication.getInstance()).getStickerMine(account);
                    goToStickerInfo(productId);
                } else {
                    MainActivity.getInstance().goMarketingFragment();
                    goEventTaskActivity(taskItem.getTaskId());
                }
            } else {
                showAlertDialog(null, getString(R.string.text_sticker_not_found), R.string.btn_ok);
            }
        }
    }

    private boolean isEventTaskSticker(int productId) {
        if (!PreferenceUtil.getInstance().getMarketingJWT(account).isEmpty() && GlobalData.getInstance(account).getEventTaskItem() != null) {
            TaskItem taskItem = GlobalData.getInstance(account).getEventTaskItem();

            // A product counts as the event task's sticker only when the prize unit is 3 and the
            // prize amount, cut to an int, equals the product id.
            if (taskItem.getPrizeUnit() == 3 && (productId == (int) taskItem.getPrizeAmount())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkStickerExists(long productId) {
        List<StickerProductBean> data = GlobalData.getStickerInfoBean(this).getOrderProducts(GlobalData.getInstance(account).getStickerMine());
        for (StickerProductBean item : data) {
            if (item.getProductId() == productId) {
                return true;
            }
        }
        return false;
    }


    /**
     * Listeners are cleared first so that removing the tabs does not fire the old selection
     * callbacks. Tab tracking restarts at index 0.
     */
    private void resetStickers() {
        if (tabLayout != null) {
            tabLayout.clearOnTabSelectedListeners();
        }
        lastTabIndex = 0;

        viewPager.removeAllViews();
        tabLayout.removeAllTabs();
        ArrayList<View> views = new ArrayList<>();
        loadStickerData(views);
        pagerAdapter = new Pager(views, this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        initTabView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 52 rebuilds the sticker tabs. 54 sends the GIF returned in "PARAM_GIF_MEDIA". Both
            // act only on RESULT_OK.
            case 52:
                if (resultCode == RESULT_OK) {
                    resetStickers();
                }
                break;
            case 54:
                if (resultCode == RESULT_OK) {
                    Media media = data.getParcelableExtra("PARAM_GIF_MEDIA");
                    sendGifMessage(media);
                }

                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        handleTextChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncTimeUtil.getTime();
        if (activityRootView != null) {
            activityRootView.addOnLayoutChangeListener(this);
        }
        isHandlingMsgTypeImage = false;
        // Any size left over from an unfinished drag is dropped when the screen comes back.
        editMessage.setTextSize(defaultEditMessageFontSize);
        registerProximitySensorListener();
        SyncTimeUtil.getInstance().startSyncTime();


        setQuickChatItemList(false);
        refreshQuickChatUI(true);
        checkIfNeedRefresh();
        String callScore = GlobalData.getInstance(account).checkCallScore();
        if (!callScore.isEmpty()) {
            showCallScoreDialog(callScore);
        }


    }

    protected void checkIfNeedRefresh() {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().checkIfNeedRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncTimeUtil.getInstance().stopSyncTime();
        // A recording in progress is discarded when the screen is left, so nothing is uploaded
        // from the background.
        forceInterruptRecord();

    }

    /**
     * Errors from stopping are ignored. This runs on pause, where the recording is being thrown
     * away anyway.
     */
    private void forceInterruptRecord() {
        recordVoiceVolumeArray.clear();
        if (recordUtil != null && recordUtil.isRecording()) {
            try {
                recordUtil.stop(true);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * A null or empty name means the global wallpaper applies instead of a per-room one.
     */
    private boolean needApplyGlobalWallpaper(String applyWhichWallPaper) {
        return applyWhichWallPaper == null || applyWhichWallPaper.isEmpty();
    }

    protected void applyCustomizeRoomWallpaper(String applyWhichWallPaper) {
        // The background view is only changed on the UI thread. If no file path is found for a
        // custom wallpaper, a plain white background is used.
        AndroidUtilities.runOnUIThread(() -> {
            if (Tools.checkIsDefaultResource(this, applyWhichWallPaper)) {
                Tools.applyDefaultWallpaper(this, mChatRoomBackgroundImg, applyWhichWallPaper, false);
            } else {
                String accountId = account;
                String filePath = Tools.getChatWallpaperFilePath(this, accountId, applyWhichWallPaper);
                if (filePath.isEmpty()) {
                    Tools.applyDefaultWhiteWallpaper(mChatRoomBackgroundImg);
                } else {
                    applyFilePathWallpaper(filePath);
                }
            }
        });
    }


    private void applyFilePathWallpaper(String filePath) {
        Tools.displayImageFromFilePath(this, mChatRoomBackgroundImg, filePath);
    }


    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // This is set only when the layout's bottom edge moves up. Zero sizes from the first
        // layout pass are ignored, and nothing here sets it back to false.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > 0) {
            isKeyBoardShown = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (tabLayout != null) {
            tabLayout.clearOnTabSelectedListeners();
        }
        super.onDestroy();
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        moveRawX = event.getRawX();
        moveRawY = event.getRawY();
        if (v instanceof RecyclerView) {
            if (previewFrame != null && previewFrame.getVisibility() != View.GONE) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        if (previewFrame != null) {
                            imgPreview.setOnClickListener(null);
                            previewFrame.setVisibility(View.GONE);
                        }
                }
            }
            return false;
        } else if (v == textRecord) {

            // Without the permission the touch is consumed and nothing starts. After granting it,
            // the user has to press again.
            if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
                PermissionUtil.askPermission(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                return true;
            }
            // This is recomputed on every event. The max-length callback and ACTION_UP both read
            // the latest value to choose between cancelling and sending.
            isOutSide = isOutSide(v, event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                callBox.setVisibility(View.VISIBLE);
                reachMaxLength = false;
                msgTooShort = false;
                if (recordUtil == null) {
                    recordUtil = RecordUtil.newInstance(this);
                }
                // On info code 800 the recording is finished from inside this callback.
                // reachMaxLength then makes the later ACTION_UP return before it stops or uploads
                // a second time.
                recordUtil.init((mr, what, extra) -> {
                    if (what == 800) {
                        resetRecord();
                        reachMaxLength = true;
                        if (isOutSide) {
                            recordUtil.stop(true);

                        } else {
                            recordUtil.stop(false);
                            if (!msgTooShort) {
                                File voice = new File(recordUtil.getAudioPath());
                                if (voice.exists()) {
                                    doUploadAudioFile(voice, getVolumeMsg());
                                }
                                Log.d(TAG, "record info:" + recordUtil.getAudioPath() + " x " + recordUtil.getAudioDuration());
                            }
                        }
                    }
                }, () -> {
                    // Setting this stops both upload paths. The toast is the only feedback the
                    // user gets.
                    msgTooShort = true;
                    Toast.makeText(this, getString(R.string.msg_too_short), Toast.LENGTH_SHORT).show();
                });
                try {
                    recordUtil.prepareAndStart(account);
                    mHandler.post(new Runnable() {
                        Bitmap resBitmap;

                        @Override
                        public void run() {
                            if (recordUtil.isRecording()) {
                                // Below 110 s the elapsed time shows as mm:ss. From then on a
                                // countdown to 120 s shows. The extra 1000 ms means 110000 ms
                                // shows "11" and 119999 ms shows "01", so "00" never appears while
                                // recording.
                                if (recordUtil.getAudioDuration() < 110000L) {
                                    textAudioDuration.setText(recordDuration.format(new Date(recordUtil.getAudioDuration())));
                                } else {
                                    textAudioDuration.setText(countDownDuration.format(new Date(120000L - recordUtil.getAudioDuration() + 1000)));
                                }
                                setVolumeView(recordUtil.getAmplitude());
                                // The ticker posts itself again every 100 ms and ends once
                                // isRecording() is false.
                                mHandler.postDelayed(this, 100);
                            }

                        }

                        private void setVolumeView(int amplitude) {
                            setVolumeBmp(getVolumePosition(amplitude), sound1);
                            setVolumeBmp(getVolumePosition(amplitude), sound2);
                            setVolumeBmp(getVolumePosition(amplitude), sound3);
                            setVolumeBmp(getVolumePosition(amplitude), sound4);
                            setVolumeBmp(getVolumePosition(amplitude), sound5);
                            setVolumeBmp(getVolumePosition(amplitude), sound6);
                            setVolumeBmp(getVolumePosition(amplitude), sound7);
                        }

                        private int getVolumePosition(int amplitude) {
                            // Below 10 every bar is at its lowest level and above 90 at its
                            // highest. In between, each of the seven bars draws its own random
                            // level from 0 to 4, so the bars differ from one another.
                            return amplitude < 10 ? 0 : amplitude > 90 ? 4 : new Random().nextInt(5);
                        }

                        private void setVolumeBmp(int volumePosition, ImageView soundView) {
                            switch (volumePosition) {
                                case 0:
                                    soundView.setImageResource(R.drawable.sound_1);
                                    break;
                                case 1:
                                    soundView.setImageResource(R.drawable.sound_2);
                                    break;
                                case 2:
                                    soundView.setImageResource(R.drawable.sound_3);
                                    break;
                                case 3:
                                    soundView.setImageResource(R.drawable.sound_4);
                                    break;
                                case 4:
                                    soundView.setImageResource(R.drawable.sound_5);
                                    break;
                            }
                        }

                        private Bitmap getVolBitmap(int volume) {
                            if (resBitmap == null) {
                                resBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tone_on);
                            }

                            // This keeps the bottom volume percent of the image. With a height of
                            // 100 and a volume of 30, ty = 70 and th = 30. At volume 0, th would
                            // be 0, which createBitmap rejects, so one row is kept instead.
                            int ty = (int) (resBitmap.getHeight() * (1 - volume / 100f));
                            int th = resBitmap.getHeight() - ty;
                            if (th == 0) {
                                th = 1;
                                ty--;
                            }
                            return Bitmap.createBitmap(resBitmap, 0, ty, resBitmap.getWidth(), th);
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


                textAudioDuration.setVisibility(View.VISIBLE);
                imgMicrophone.setImageResource(R.drawable.microphone_red);
                btnVoiceMessage.setText(R.string.text_record_voice_message);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                callBox.setVisibility(View.GONE);
                if (recordUtil == null) {
                    return true;
                }
                resetRecord();
                // The max-length callback has already stopped and handled this recording.
                if (reachMaxLength) {
                    return true;
                }
                imgVoiceForeground.setImageBitmap(null);
                // Releasing outside the button takes the same stop(true) path as
                // forceInterruptRecord, and nothing is uploaded.
                if (isOutSide) {
                    recordUtil.stop(true);

                } else {
                    recordUtil.stop(false);
                    if (!msgTooShort) {
                        File voice = new File(recordUtil.getAudioPath());
                        if (voice.exists()) {
                            doUploadAudioFile(voice, getVolumeMsg());
                        }
                        Log.d(TAG, "record info:" + recordUtil.getAudioPath() + " x " + recordUtil.getAudioDuration());
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (isOutSide) {
                    btnVoiceMessage.setText(R.string.text_cancel_voice_message);
                    btnVoiceMessage.setBackground(getDrawable(R.drawable.btn_red));
                } else {
                    btnVoiceMessage.setText(R.string.text_record_voice_message);
                    btnVoiceMessage.setBackground(null);
                }
            }
            return true;
        } else {
            // Touches on any other view mark the press as outside. A max-length callback that
            // arrives afterwards then takes the stop(true) path.
            isOutSide = true;
            if (v == btnSend || v == btnSendBurn) {
                return onBtnSendTouch(v, event);
            }
        }
        return false;
    }

    /**
     * With a density of 2.0, 24 dp gives 48 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;

    }

    /**
     * With empty text the touch is left unconsumed. The send button's own handling then applies
     * and no size drag happens.
     */
    private Boolean onBtnSendTouch(View v, MotionEvent event) {
        if (editMessage.getText().length() == 0) {
            return false;
        }
        int y = (int) event.getY();
        int x = (int) event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            customFontDetect = false;
            customFontSize = -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing left of the button drops the chosen size without sending anything.
            if (x < 0) {
                customFontSize = -1;
                customFontDetect = false;
                editMessage.setTextSize(defaultEditMessageFontSize);
            } else {
                btnSendUpInside();
            }

            if (fontSizeSelctBar != null) {
                fontSizeSelctBar.setVisibility(View.GONE);
            }
            if (reminderRightContainer != null) {
                reminderRightContainer.setVisibility(View.GONE);
            }

        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {

            // While scheduling, while editing, or when custom sizes are disabled, the move is
            // consumed but the size is left alone.
            if (isScheduling) {
                return true;
            }

            if (currentState == MenuState.EditMenu) {
                return true;
            }

            if (!PreferenceUtil.getInstance().getEnableCustomFontSize()) {
                return true;
            }

            float fontBarHeight = fontSizeSelctBar.getHeight();
            float btnSendHeight = v.getHeight();

            // tY is the finger's distance above the button's bottom edge. With a height of 48 and
            // y = -100, tY = 148.
            float tY = y * -1 + btnSendHeight;
            tY = (int) tY;
            // The drag only counts once the finger is more than 6 px above the top of the button
            // or at least 6 px below its bottom. After that the flag stays set until the next DOWN
            // or UP.
            if (tY > btnSendHeight + 6 || tY <= -6) {
                customFontDetect = true;
            }
            if (!customFontDetect) {
                return true;
            }
            if (fontSizeSelctBar != null) {
                fontSizeSelctBar.setVisibility(View.VISIBLE);
            }
            if (showTextSizeReminder) {
                if (reminderRightContainer != null) {
                    reminderRightContainer.setVisibility(View.VISIBLE);
                    if (x < 0) {
                        reminderRightText.setText(R.string.item_drag_left_to_cancel);
                    } else {
                        reminderRightText.setText(R.string.remind_msg_release_to_sent);
                    }
                }
            }

            if (reminderDownContainer != null) {
                reminderDownContainer.setVisibility(View.GONE);
            }


            // Above the bar gives the largest size, below the button the smallest; in between the size steps by 2
            float halfBtnSendHeight = btnSendHeight / 2;
            float fontSize;
            if (tY > fontBarHeight - halfBtnSendHeight) {
                fontSize = 60;
            } else if (tY < halfBtnSendHeight) {
                fontSize = 10;
            } else {
                tY -= halfBtnSendHeight;
                // The span between the two ends is split into 24 steps. With a bar of 600 and a
                // button of 48, ratio = 23. At tY = 300: (300 - 24) / 23 = 12, so the size is 12 +
                // 24 = 36 sp.
                float ratio = (fontBarHeight - btnSendHeight) / 24;
                int unit = (int) (tY / ratio);
                fontSize = 12 + unit * 2f;
                fontSize = fontSize > 58 ? 58 : fontSize;
                fontSize = fontSize < 12 ? 12 : fontSize;
            }
            Log.i(TAG, "Y:" + y + " transfer y" + tY + "  FontSize " + fontSize + " btnSendHeight " + btnSendHeight);
            customFontSize = fontSize;
            editMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }

        return true;
    }

    /**
     * Quote takes priority over edit, and edit over schedule. A scheduled send passes the task
     * time instead of the custom font size.
     */
    private void btnSendUpInside() {
        Log.d(TAG, "send message font size" + customFontSize);
        if (currentState == MenuState.QuoteMenu) {
            sendQuoteMessage(customFontSize);
        } else if (currentState == MenuState.EditMenu) {
            sendEditMessage(customFontSize);
        } else if (isScheduling) {
            sendScheduleMessage(scheduleTaskTime);
        } else {
            sendMessage(customFontSize);
        }
        // Every send clears scheduling and returns the input to the default size, so the next
        // message starts fresh.
        setScheduling(false);
        customFontSize = -1;
        customFontDetect = false;
        editMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultEditMessageFontSize);
    }

    private void resetRecord() {
        textAudioDuration.setText("00:00");
        btnVoiceMessage.setText(R.string.text_record_voice_message);
        btnVoiceMessage.setBackground(null);
    }


    /**
     * Edges count as inside. Only coordinates strictly beyond the view's bounds count as outside.
     */
    private boolean isOutSide(View v, MotionEvent event) {
        return (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight());
    }


    /**
     * The recorder is released here but recordUtil is kept. The next ACTION_DOWN reuses it and
     * calls init again before starting.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterProximitySensorListener();
        if (recordUtil != null) {
            recordUtil.release();
        }
    }

    private void setLocale() {
        // An empty saved locale keeps the system locale.
        if (!PreferenceUtil.getInstance().getLocale().isEmpty()) {
            Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

}
