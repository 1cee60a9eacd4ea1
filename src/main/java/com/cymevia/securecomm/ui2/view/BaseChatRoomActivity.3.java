package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.GPHApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.GifAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PinMessageAdapter;
import com.cymevia.securecomm.ui2.view.widget.EditText;
import com.cymevia.securecomm.ui2.view.widget.RecordVolumeView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class BaseChatRoomActivity extends BaseActivity implements IBaseChatRoomView, View.OnTouchListener,
        TextWatcher, SensorEventListener, View.OnLayoutChangeListener {

    private static final String TAG = BaseChatRoomActivity.class.getSimpleName();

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
        SearchMenu,
    }

    protected Activity mActivity;

    protected GPHApi client;

    protected RecordUtil recordUtil;

    protected ImageButton btnRecord;

    protected ConstraintLayout featureBarLayout;

    protected MenuState currentState = MenuState.Normal;

    private boolean isScheduling = false;
    private long scheduleTaskTime = 0;
    private boolean ignoreKeyboardChange = false;
    protected int scheduleFeatureIndex = -1;

    private int statusBarHeight;
    private Handler mHandler;

    protected RecyclerView gifRecycleView;

    private ArrayList<Integer> recordVoiceVolumeArray = new ArrayList<>();
    private RecordVolumeView recordVolumeView;
    private TextView recordAnimationTxt;
    private SimpleDateFormat recordDuration = new SimpleDateFormat("mm:ss",Locale.getDefault());
    private boolean msgTooShort = false;
    private boolean reachMaxLength = false;

    protected RecyclerView recyclerViewGif;
    protected ConstraintLayout atFunctionFrame;
    protected ViewGroup stickerSuggestionMainFrame;

    private Context mContext;
    private InputMethodManager inputMethodManager;
    private boolean isKeyBoardShown;

    protected Toolbar toolbar;
    protected ViewGroup groupMemberFolderLayout;
    protected RelativeLayout moreFunction;
    protected RelativeLayout frameQuote;

    private SensorManager sensorManager;
    private Sensor sensor;

    private RecyclerView pinMessageRecyclerView;
    protected PinMessageAdapter pinMessageAdapter;

    protected LinearLayout quickChatLayout;

    protected TextView textTitle;
    protected ListView messageList;
    private GifAdapter gifAdapter = null;
    private boolean isTriggerRecordLock;
    private boolean isRecordingArea;

    private void handleRecordVoice() {
        // Both flags are reset for every take; otherwise a limit or short result from the previous
        // take would leak into this one.
        reachMaxLength = false;
        msgTooShort = false;
        // One RecordUtil is created lazily and reused for every later recording.
        if (recordUtil == null) {
            recordUtil = RecordUtil.newInstance(BaseChatRoomActivity.this);
        }
        recordUtil.init((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                reachMaxLength = true;
                // Stops at once when the recorder hits its limit. reachMaxLength then tells
                // onRecordSendClick not to stop it a second time.
                recordUtil.stop(!isRecordingArea);
            }
        }, () -> {
            // Marks the take as too short so onRecordSendClick skips the upload.
            msgTooShort = true;
            Toast.makeText(BaseChatRoomActivity.this, getString(R.string.msg_too_short), Toast.LENGTH_SHORT).show();
        });
        try {
            recordUtil.prepareAndStart(account);
            mHandler.post(new Runnable() {
                Bitmap resBitmap;
                @Override
                public void run() {
                    if (recordUtil.isRecording()) {
                        // The label is refreshed only while the duration is below 120 * 1000 *
                        // 1000 = 120,000,000. The value is wrapped in a Date, so the "mm:ss" label
                        // shows that Date's minute and second fields.
                        if (recordUtil.getAudioDuration() < 120 * 1000 * 1000L) {
                            recordAnimationTxt.setText(recordDuration.format(new Date(recordUtil.getAudioDuration())));
                        }
                        setVolumeView( recordUtil.getAmplitude());
                        // This reschedules itself every 100 ms until recording stops, adding one
                        // amplitude per tick. About 30 s of audio therefore leaves roughly 300
                        // entries in recordVoiceVolumeArray.
                        mHandler.postDelayed(this, 100);
                    }
                }

                private void setVolumeView(int amplitude) {
                    recordVoiceVolumeArray.add(amplitude);
                    recordVolumeView.setVolumeArray(recordVoiceVolumeArray);
                    recordVolumeView.invalidate();
                }
            });


        } catch (Exception e) {
            // On a start failure the error is reported but the label below is still made visible.
            Toast.makeText(BaseChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        recordAnimationTxt.setVisibility(View.VISIBLE);
    }

    protected void onRecordSendClick() {
        // If the max-duration callback already stopped the recorder, stopping again is skipped.
        if (!reachMaxLength) {
            try {
                recordUtil.stop(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isTriggerRecordLock = false;
        if (!msgTooShort) {
            File recordFile = new File(recordUtil.getAudioPath());
            // Upload and the return to Normal happen only when the audio file exists; otherwise
            // the menu state is left as it is.
            if (recordFile.exists()) {
                doUploadAudioFile(recordFile, getVolumeMsg());
                showMenu(MenuState.Normal);
            }
            Log.d(TAG, "record info:" + recordUtil.getAudioPath() + " x " + recordUtil.getAudioDuration());
        }
        // The volume list is cleared on every path, including too-short takes. handleRecordVoice
        // never clears it, so the next take starts empty only because of this line.
        recordVoiceVolumeArray.clear();
    }

    /**
     * Sent as the list's string form, e.g. "[3, 10, 7]".
     */
    private String getVolumeMsg() {
        return recordVoiceVolumeArray.toString();
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The chosen file comes back to onActivityResult with request code 38.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_file)), 38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(BaseChatRoomActivity.this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns 0 whenever scheduling is off, whatever time is stored.
     */
    protected long getScheduleTaskTime() {
        return isScheduling ? scheduleTaskTime : 0;
    }

    /**
     * Passing true only opens the selector; isScheduling is not set here. Passing false clears the
     * schedule and restores the icon of the view with id "feature" + index + "Img", e.g. index 2
     * gives "feature2Img".
     */
    protected void setScheduling(boolean bScheduling) {
        if (bScheduling) {
            showScheduleTimeSelector();
        } else {
            isScheduling = false;
            scheduleTaskTime = 0;
            if (scheduleFeatureIndex != -1) {
                String featureResName = "feature" + scheduleFeatureIndex + "Img";
                ImageButton imgBtn = (ImageButton) findViewById(getResources().getIdentifier(featureResName, "id", BaseChatRoomActivity.this.getPackageName()));
                // getIdentifier yields 0 for an unknown name, in which case no view is found,
                // hence the null check.
                if (imgBtn != null) imgBtn.setImageResource(R.drawable.ic_icon_chat_schedule_outlined);
            }
        }
    }


    protected void getMyDefaultGif(){
        String idList =  PreferenceUtil.getInstance().getGifIdList();
        // A non-empty stored list is read as comma-separated GIF ids. Otherwise up to 100 trending
        // GIFs are requested.
        if (!idList.isEmpty()){
            List<String> ids = Arrays.asList(idList.split(","));
            client.gifsByIds(ids, (result, throwable) -> {
                if (result != null&& result.getData()!=null){
                    // The first result builds the adapter with a 2-column grid; later results only
                    // replace its data. Failed or empty responses change nothing.
                    if (gifAdapter == null) {
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(BaseChatRoomActivity.this, 2);
                        gifAdapter = new GifAdapter(BaseChatRoomActivity.this, result.getData());
                        gifAdapter.setGifClickListener(this::sendGifMessage);
                        gifRecycleView.setAdapter(gifAdapter);
                        gifRecycleView.setLayoutManager(gridLayoutManager);
                    } else {
                        gifAdapter.setData(result.getData());
                    }
                }
            });
        }else {
            client.trending(MediaType.gif, 100, null, null, (result, throwable) -> {
                if (result != null && result.getData() != null) {
                    if (gifAdapter == null) {
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(BaseChatRoomActivity.this, 2);
                        gifAdapter = new GifAdapter(BaseChatRoomActivity.this, result.getData());
                        gifAdapter.setGifClickListener(this::sendGifMessage);
                        gifRecycleView.setAdapter(gifAdapter);
                        gifRecycleView.setLayoutManager(gridLayoutManager);
                    } else {
                        gifAdapter.setData(result.getData());
                    }
                }
            });
        }
    }

    public void showMute(boolean isMuted) {
        if (isMuted) {
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_nav_mute, 0);
        } else {
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    protected void showNoDisturbIcon(int noDisturbType) {
        // Any value other than 0, 1 or 2 leaves the current icon in place.
        switch (noDisturbType) {
            case 0:
                textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 1:
                textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_no_disturb, 0);
                break;
            case 2:
                textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mute, 0);
                break;
        }
    }

    private void registerProximitySensorListener() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterProximitySensorListener() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Removes this listener from every sensor it is registered for, not only the proximity
        // sensor.
        sensorManager.unregisterListener(this);
    }

    protected void waitToHideSoftKeyboard(long delay) {
        // The delay is in milliseconds; the keyboard call runs on the main thread.
        Observable.timer(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(l -> showSoftKeyboard(false));
    }

    protected void waitToShowSoftKeyboard(long delay) {
        Observable.timer(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(l -> showSoftKeyboard(true));
    }

    protected void showSoftKeyboard(boolean show) {
        if (inputMethodManager != null) {
            // toggleSoftInput flips the keyboard state, so isKeyBoardShown guards against a second
            // show hiding it again. Hiding is not guarded.
            if (show && !isKeyBoardShown) {
                isKeyBoardShown = true;
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                // getLastVisiblePosition returns -1 when no row is visible. The layout listener is
                // attached only while the last row is on screen.
                if (messageList.getLastVisiblePosition() != -1
                        && messageList.getLastVisiblePosition() == messageList.getAdapter().getCount() - 1) {
                    messageList.invalidate();
                    messageList.addOnLayoutChangeListener(onMessageLayoutChange);
                }
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.foldPinLayout();
                }
                // Sent only on the transition to shown, not on repeated show calls.
                sendIsTypingMessage();
            } else if (!show) {
                isKeyBoardShown = false;
                inputMethodManager.hideSoftInputFromWindow(this.btnRecord.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, since handling the touch may move it.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP && view instanceof EditText) {
           if (pinMessageAdapter!=null){
              pinMessageAdapter.foldPinLayout();
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Converts raw screen coordinates into the EditText parent's coordinates. Example:
            // view at screen y 1500 with top 40 and a tap at raw y 900 gives 900 + 40 - 1500 =
            // -560.
            float positionX = ev.getRawX() + view.getLeft() - location[0];
            float positionY = ev.getRawY() + view.getTop() - location[1];
            // Height of the panels shown above the input field, as a negative offset
            float extraOjectHeight = 0;
            if (currentState == MenuState.EditMenu || currentState == MenuState.QuoteMenu) {
                extraOjectHeight -= frameQuote.getHeight();
                if (atFunctionFrame != null && atFunctionFrame.getVisibility() == View.VISIBLE)
                    extraOjectHeight -= atFunctionFrame.getHeight();
            } else if (currentState == MenuState.GifMenu) {
                extraOjectHeight -= recyclerViewGif.getHeight();
            } else if (currentState == MenuState.AtMenu) {
                extraOjectHeight -= atFunctionFrame.getHeight();
            } else if (currentState == MenuState.StickerSuggestionMenu) {
                extraOjectHeight -= stickerSuggestionMainFrame.getHeight();
            } else if (quickChatLayout != null && quickChatLayout.getVisibility() == View.VISIBLE) {
                    extraOjectHeight -= quickChatLayout.getHeight();
            }
            // The feature bar height is always included, whatever the menu state.
            extraOjectHeight -= featureBarLayout.getHeight();
            // Only taps above the input field, its open panel and the feature bar close menus or
            // the keyboard.
            if (positionY < view.getTop() + extraOjectHeight) {

                // Taps on the toolbar or status bar never close the bottom, GIF or sticker menus.
                if (ev.getRawY()>toolbar.getHeight()+statusBarHeight&& (currentState == MenuState.BottomMenu || currentState== MenuState.GifMenu || currentState == MenuState.StickerMenu)) {
                    showMenu(MenuState.Normal);
                } else if ((currentState == MenuState.TopMenu || currentState == MenuState.CallMenu) && ev.getRawY()>toolbar.getHeight()+statusBarHeight+moreFunction.getHeight()) {
                    showMenu(MenuState.Normal);
                } else if (pinMessageAdapter != null && pinMessageRecyclerView != null) {
                    if (ev.getRawY()>toolbar.getHeight()+statusBarHeight+pinMessageRecyclerView.getHeight() && currentState == MenuState.Normal) {
                        if (pinMessageAdapter != null) {
                            pinMessageAdapter.foldPinLayout();
                        }
                    }
                }
                if (groupMemberFolderLayout!=null&&ev.getRawY()>toolbar.getHeight()+statusBarHeight+groupMemberFolderLayout.getHeight()&&groupMemberFolderLayout.getVisibility()==View.VISIBLE){
                    groupMemberFolderLayout.setVisibility(View.GONE);
                }
                // Skips hiding the keyboard exactly once, then resets.
                if (ignoreKeyboardChange) {
                    ignoreKeyboardChange = false;
                    return ret;
                }
                showSoftKeyboard(false);
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both context fields are set before initViewBase, which subclasses implement.
        mContext = this;
        mActivity = this;
        initViewBase();
    }

}
