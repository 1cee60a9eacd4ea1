package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RecordUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.EditText;

/**
 * Base screen for chat rooms. It handles input bar buttons, menu state changes, the voice record
 * long press with its lock image, and quick chat swipes.
 */
public abstract class BaseChatRoomActivity extends BaseActivity implements IBaseChatRoomView
        , View.OnTouchListener, TextWatcher, SensorEventListener, View.OnLayoutChangeListener {
    private static final String TAG = BaseChatRoomActivity.class.getSimpleName();

    protected enum MenuState {
        Normal, TopMenu, BottomMenu, RecordMenu, ForwardMenu, DeleteMenu, QuoteMenu,
        EditMenu, GifMenu, StickerMenu, AtMenu, StickerSuggestionMenu, CallMenu, PostMenu, SearchMenu
    }

    protected enum FunctionType {Camera, ShareContact, VideoCall, KanBan, Safebox, ShareLocation}

    /**
     * Only one menu state is active at a time; Normal means no extra panel is open.
     */
    protected MenuState currentState = MenuState.Normal;
    protected int currentMode = 0;

    private boolean isRecordingArea;

    private boolean ignoreKeyboardChange = false;
    private boolean isKeyBoardShown;
    private boolean isScheduling;
    protected boolean isBroadcastRoom;
    protected boolean isBotChatRoom;
    protected boolean userDenyAllowPermission = false;

    private Handler mHandler;

    protected Activity mActivity;
    protected ListView messageList;

    protected ImageButton btnRecord;
    protected ImageView recordLockImg;
    private float needLockOffset;
    private TextView recordAnimationTxt;
    private ImageButton recordSendBtn;
    private RecordStatus mCurrentRecordStatus = RecordStatus.STATUS_DEFAULT;
    protected RecordUtil recordUtil;

    protected EditText editMessage;
    protected ImageButton chatMoreFeatureImgBtn;
    protected ImageButton btnTopFunction;
    protected ImageButton btnReminderDelete;

    private RelativeLayout schedulePromptLayout;

    protected RelativeLayout frameQuote;
    protected ImageView imageCloseQuote;

    private FrameLayout maskBlankFrame;
    private FrameLayout postMaskBlankFrame;
    private FrameLayout callMaskBlankFrame;

    protected ImageButton inputBtnPhoto;
    protected ImageButton inputBtnSchedule;
    protected ImageButton inputBtnCamera;
    protected ImageButton inputBtnCall;
    protected ImageButton inputBtnShareContact;
    protected ImageButton inputBtnShareLocation;
    protected TextView inputBtnFile;
    protected ImageButton inputBtnQuickChat;
    protected ImageButton inputBtnSticker;
    protected ImageButton inputBtnKanban;

    protected ImageButton inputBtnPhotoSB;
    protected ImageButton inputBtnCameraSB;
    protected ImageButton inputBtnSafebox;
    protected ImageButton inputBtnFiles;
    protected ImageButton inputBtnQuickChatSB;

    protected ImageView deleteVoiceBtn;

    public enum QuickChatType {TYPE_ONE_ROW, TYPE_GRID, TYPE_GONE}

    /**
     * Stays TYPE_GONE until set elsewhere, and while it is, the swipe listener never switches
     * quick chat mode.
     */
    protected QuickChatType quickChatType = QuickChatType.TYPE_GONE;

    protected RelativeLayout reminderDownContainer;
    protected boolean showTextSizeReminder = true;  // user will see the reminder of the new feature (text size setting) once

    protected ImageButton quickChatSlideImgBtn;

    private int quickChatActionDownY = 0;
    private int quickChatActionUpY = 0;

    private void handleIfNeedHapticFeedback(View touchView, RecordStatus recordStatus) {
        // Feedback fires only when the record status changes, so repeated touch events within the
        // same zone do not vibrate again.
        if (!mCurrentRecordStatus.equals(recordStatus)) {
            doHapticFeedback(touchView);
            mCurrentRecordStatus = recordStatus;
        }
    }

    private void doHapticFeedback(View touchView) {
        touchView.setHapticFeedbackEnabled(true);
        // FLAG_IGNORE_VIEW_SETTING makes this vibrate whatever the view's own haptic setting is.
        // The system-wide setting still applies because FLAG_IGNORE_GLOBAL_SETTING is not passed.
        touchView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    private void resetLockImage() {
        recordLockImg.setVisibility(View.GONE);
        // The lock image is placed 16 dp plus 28 dp in from the right and bottom screen edges. For
        // example, on a 720 px wide screen at density 2, x = 720 - 32 - 56 = 632 px.
        float rightMargin = Tools.getScreenWidth(this) - Tools.dip2px(16) - Tools.dip2px(28);
        float bottomMargin = Tools.getScreenHeight(this) - Tools.dip2px(12) - Tools.dip2px(28);
        recordLockImg.setX(rightMargin);
        recordLockImg.setY(bottomMargin);
    }

    private void initRecordLayout() {
        recordAnimationTxt.setText("00:00");
    }

    private void recordLockFadeInAnim() {
        // Reset before each fade-in so every long press starts from the same hidden, fixed
        // position.
        resetLockImage();
        // The lock image moves up one fifth of the screen height, e.g. 384 px on a 1920 px tall
        // screen.
        needLockOffset = Tools.getScreenHeight(mActivity) / 5;

        recordLockImg.setVisibility(View.VISIBLE);

        ObjectAnimator lockImageFadeInAnim = ObjectAnimator.ofFloat(recordLockImg, "translationY", -needLockOffset);
        lockImageFadeInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        lockImageFadeInAnim.setDuration(300);
        lockImageFadeInAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        lockImageFadeInAnim.start();
    }

    public enum RecordStatus {
        STATUS_DEFAULT, STATUS_LOCK, STATUS_DELETE
    }

    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.btnRecord) {
                // Without microphone permission the long press only asks for it and starts
                // nothing, so the user has to long-press again after granting it. Returning true
                // consumes the press, so no click follows.
                if (!PermissionUtil.checkPermission(mActivity, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    PermissionUtil.askPermission(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    return true;
                }
                showMenu(MenuState.RecordMenu);
                // Mode 1 marks voice recording; the close button sets it back to 0.
                currentMode = 1;
                isRecordingArea = true;
                handleRecordVoice();
                recordLockFadeInAnim();
                // Starting from STATUS_DEFAULT ensures the first move into the lock or delete zone
                // gives haptic feedback.
                mCurrentRecordStatus = RecordStatus.STATUS_DEFAULT;
                doHapticFeedback(v);
            }
            return true;
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.maskBlankFrame:
                case R.id.postMaskBlankFrame:
                case R.id.callMaskBlankFrame:
                    showMenu(MenuState.Normal);
                    break;

                case R.id.inputMessageEdt:
                    selectLastItem();
                    // Tapping the input closes any open panel and shows the keyboard, except in
                    // Normal, Quote, Edit and GIF states. Those states keep their panel and report
                    // typing instead.
                    if (currentState != MenuState.Normal && currentState != MenuState.QuoteMenu && currentState != MenuState.EditMenu
                            && currentState != MenuState.GifMenu) {
                        showSoftKeyboard(true);
                        showMenu(MenuState.Normal);
                    } else {
                        sendIsTypingMessage();
                    }
                    break;

                case R.id.chatMoreFeatureImgBtn:
                    if (currentState == MenuState.BottomMenu) {
                        showMenu(MenuState.Normal);
                    } else {
                        showMenu(MenuState.BottomMenu);
                    }
                    break;

                case R.id.imageCloseQuote:
                    // Closing the bar clears the text only in edit mode; in quote mode, text
                    // already typed is kept.
                    if (currentState == MenuState.EditMenu) {
                        editMessage.setText("");
                    }
                    showMenu(MenuState.Normal);
                    break;
                case R.id.txtGif:
                    break;
                case R.id.btnClose:
                    showSoftKeyboard(true);
                    // The keyboard is shown even while recording, but menu state and mode stay
                    // unchanged until recording stops.
                    if (recordUtil != null && recordUtil.isRecording()) {
                        return;
                    }
                    if (currentState != MenuState.Normal) {
                        showMenu(MenuState.Normal);
                    }
                    currentMode = 0;
                    updateInputText();
                    break;
                case R.id.txtKanban:
                    functionClick(FunctionType.KanBan);
                    break;
                case R.id.txtSafebox:
                    functionClick(FunctionType.Safebox);
                    break;
                case R.id.txtVideoCall:
                    functionClick(FunctionType.VideoCall);
                    setScheduling(false);
                    break;
                case R.id.txtShareContact:
                    functionClick(FunctionType.VideoCall);
                    setScheduling(false);
                    break;
                case R.id.txtShareLocation:
                    functionClick(FunctionType.ShareLocation);
                    break;
                case R.id.frameQuote:
                    break;
                case R.id.btnReminderDelete:
                    // The dismissal is stored per account, so the text size reminder does not come
                    // back for that account.
                    PreferenceUtil.getInstance().setShowTextSizeReminder(account, false);
                    showTextSizeReminder = false;
                    if (reminderDownContainer != null) {
                        reminderDownContainer.setVisibility(View.GONE);
                    }
                    break;
                case R.id.inputBtnPhoto:
                case R.id.inputBtnPhotoSB:
                    // If storage permission is missing, this tap only requests it with request
                    // code 4; the picker opens on a later tap.
                    if (!PermissionUtil.checkPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        useOutsideApp = true;
                        PermissionUtil.askPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                        break;
                    }
                    // Nothing is picked while a voice recording is running.
                    if (recordUtil != null && recordUtil.isRecording()) {
                        return;
                    }
                    useOutsideApp = true;
                    if (isBroadcastRoom) {
                        PictureUtil.launchImageAppFromBroadcastRoom(BaseChatRoomActivity.this);
                    } else {
                         PictureUtil.launchImageAppFromChatRoom(BaseChatRoomActivity.this, isScheduling ? 1 : 10);
                    }
                    break;
                case R.id.inputBtnFile:
                case R.id.inputBtnFiles:
                    if (!PermissionUtil.checkPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        useOutsideApp = true;
                        PermissionUtil.askPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                        break;
                    }
                    if (recordUtil != null && recordUtil.isRecording()) {
                        return;
                    }
                    useOutsideApp = true;
                    showFileChooser();
                    setScheduling(false);
                    break;
                case R.id.inputBtnKanban:
                    functionClick(FunctionType.KanBan);
                    break;
                case R.id.schedulePromptLayout:
                    goToScheduleDetailPage();
                    break;
                case R.id.inputBtnSafebox:
                    functionClick(FunctionType.Safebox);
                    break;
                case R.id.inputBtnCall:
                    goFreeCall(false);
                    setScheduling(false);
                    break;
                case R.id.inputBtnSchedule:
                    // Bot rooms ignore the schedule toggle.
                    if (isBotChatRoom) return;
                    setScheduling(!isScheduling);
                    break;
                case R.id.inputBtnBurn:
                    switchBurn(false);
                    setScheduling(false);
                    handleBurnRelatedUI();
                    break;
                case R.id.inputBtnCamera:
                case R.id.inputBtnCameraSB:
                    functionClick(FunctionType.Camera);
                    break;
                case R.id.inputBtnShareLocation:
                    functionClick(FunctionType.ShareLocation);
                    break;
                case R.id.inputBtnShareContact:
                    functionClick(FunctionType.VideoCall);
                    setScheduling(false);
                    break;
                case R.id.inputBtnSticker:
                    if (currentState != MenuState.StickerMenu) {
                        showSoftKeyboard(false);
                        showMenu(MenuState.StickerMenu);
                    } else {
                        showSoftKeyboard(true);
                        showMenu(MenuState.Normal);
                    }
                    setScheduling(false);
                    break;
                case R.id.btnRecord:
                    // A short tap on the record button only shows a prompt; recording starts only
                    // on a long press.
                    showToast(R.string.chatroom_record_feature_prompt);
                    break;
                case R.id.recordSendBtn:
                    onRecordSendClick();
                    break;
                case R.id.back_btn:
                    finishWithAnimate();
                    break;
                case R.id.btnTopFunction:
                    showMenu(MenuState.Normal);
                    goChatroomSettingActivity();
                    break;
                case R.id.deleteVoiceBtn:
                    forceInterruptRecord();
                    showMenu(MenuState.Normal);
                    break;
                case R.id.inputBtnQuickChatSB:
                case R.id.inputBtnQuickChat:
                    quickChatBtnClicked();
                    break;
                case R.id.quickChatSlideImgBtn:
                    quickChatModeSwitch();
                    break;
            }
        }
    };

    public View.OnLayoutChangeListener onMessageLayoutChange = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            mHandler.post(() -> {
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                // The second jump to the last item, 300 ms later, happens only when the keyboard
                // or a GIF, quote or edit panel is open.
                if (currentState == MenuState.GifMenu || currentState == MenuState.QuoteMenu || currentState == MenuState.EditMenu || isKeyBoardShown)
                    mHandler.postDelayed(() -> {
                        messageList.setSelection(messageList.getAdapter().getCount() - 1);
                    }, 300);
            });
            // The listener removes itself after the first layout change, so each registration
            // scrolls to the end only once. The posted work runs after the current layout pass
            // finishes.
            messageList.removeOnLayoutChangeListener(this);
        }

    };
    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * registerForActivityResult requires. A denial is only remembered in userDenyAllowPermission.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    userDenyAllowPermission = true;
                }
            });

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener onQuickChatTouchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                quickChatActionDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Set on every finger lift, whether or not the mode switches.
                ignoreKeyboardChange = true;

                quickChatActionUpY = (int) event.getY();
                // A tap with no vertical movement satisfies both conditions, so it always switches
                // the mode. Otherwise one-row mode switches only on an upward or zero drag, and
                // grid mode only on a downward or zero drag. For example, down at y=400 and up at
                // y=350 gives -50, which switches from one-row but not from grid. TYPE_GONE never
                // switches here.
                if ((quickChatType == QuickChatType.TYPE_ONE_ROW && quickChatActionUpY - quickChatActionDownY <= 0)
                        || (quickChatType == QuickChatType.TYPE_GRID && quickChatActionUpY - quickChatActionDownY >= 0)) {
                    quickChatModeSwitch();
                }
                // Only the down position is reset; the up position is overwritten on the next
                // lift.
                quickChatActionDownY = 0;
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click and other touch
        // handling still run after this listener.
        return false;
    };

    View.OnClickListener featureOnClickListener = view -> {
        // Every view using this listener must carry a ChatroomFeature under tag_chat_feature. A
        // missing tag gives null, and switching on a null enum throws NullPointerException.
        ConstantUtil.ChatroomFeature which = (ConstantUtil.ChatroomFeature) view.getTag(R.id.tag_chat_feature);
        switch (which) {
            case Contact:
                functionClick(FunctionType.ShareContact);
                break;
            case Camera:
                functionClick(FunctionType.Camera);
                break;
            case Location:
                functionClick(FunctionType.ShareLocation);
                break;
            case Safebox:
                functionClick(FunctionType.Safebox);
                break;
            case Kanban:
                functionClick(FunctionType.KanBan);
                break;
            case Call:
                goFreeCall(false);
                setScheduling(false);
                break;
            case Burn:
                switchBurn(false);
                setScheduling(false);
                handleBurnRelatedUI();
                break;
            case Schedule:
                if (isBotChatRoom) return;
                setScheduling(!isScheduling);
                break;
            case File:
                // Same permission and recording checks as the file button in onClickListener.
                if (!PermissionUtil.checkPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                    break;
                }
                if (recordUtil != null && recordUtil.isRecording()) {
                    return;
                }
                useOutsideApp = true;
                showFileChooser();
                setScheduling(false);
                break;
            case Photo:
                // Same permission and recording checks as the photo button in onClickListener.
                if (!PermissionUtil.checkPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(BaseChatRoomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                    break;
                }
                if (recordUtil != null && recordUtil.isRecording()) {
                    return;
                }
                useOutsideApp = true;
                if (isBroadcastRoom) {
                    PictureUtil.launchImageAppFromBroadcastRoom(BaseChatRoomActivity.this);
                } else {
                    PictureUtil.launchImageAppFromChatRoom(BaseChatRoomActivity.this, isScheduling ? 1 : 10);
                }
                break;
            case QuickChat:
                quickChatBtnClicked();
                break;
            default:
                break;

        }
    };

}
