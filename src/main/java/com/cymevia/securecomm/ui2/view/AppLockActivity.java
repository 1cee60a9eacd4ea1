/*
 * Gates the app behind a 4-digit PIN or a 3x3 gesture, with a 6-digit variant for the safe box. It
 * either records a new code or checks an entered one against codes kept in PreferenceUtil. Intent
 * extras read in onCreate fix the mode; digit taps flow through addPinCode and finished gestures
 * through onPatternDetected, which turns cells into a digit string so both inputs share
 * currentPinCode, confirmPinCode and inConfirm. Recording saves nothing until two equal entries
 * are made. Checking goes through handleCheckResult to an unlock, to a full data wipe when the
 * anti-stress code matches, or to a failure count; six failures start a three-minute input lockout
 * whose remaining time is saved so onResume can resume it.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Implements the pattern listener itself, so the PatternView registered in initComponent calls
 * back into this instance; only onPatternDetected does any work.
 */
public class AppLockActivity extends BaseActivity implements PatternView.OnPatternListener {
    private static final String TAG = "AppLockActivity";

    public static final int REQ_SET_APP_LOCK = 0;

    /**
     * Extra keys read once in onCreate; PARAM_LOCK_TYPE and PARAM_PASSWORD_TYPE carry enum
     * ordinals rather than names, so a caller must pass LockType.X.ordinal() or
     * PasswordType.X.ordinal().
     */
    public static final String PARAM_FIRST_LAUNCH = "PARAM_FIRST_LAUNCH";
    public static final String PARAM_SET_LOCK = "PARAM_SET_LOCK";
    public static final String PARAM_LOCK_TYPE = "PARAM_LOCK_TYPE";
    public static final String PARAM_PASSWORD_TYPE = "PARAM_PASSWORD_TYPE";
    public static final String PARAM_CHANGE_PASSWORD = "PARAM_CHANGE_PASSWORD";
    public static final String PARAM_SAFEBOX_MODE = "PARAM_SAFEBOX_MODE";

    /**
     * Failure limit shared by the app-lock and safe-box checks; retryCount is compared with >=, so
     * the sixth wrong entry starts the lockout instead of showing a count.
     */
    private static final int MAX_RETRY_COUNT = 6;

    /**
     * Fifth and sixth digit slots; initComponent shows them only for SafeBoxLock, where six digits
     * are needed.
     */
    LinearLayout passwordLayout5;
    LinearLayout passwordLayout6;
    LinearLayout pinCodeFrame, pinCodeResultFrame;
    ImageView imgClose;
    TextView textTitle, textInfo;
    ImageView imgCircle1, imgCircle2, imgCircle3, imgCircle4, imgCircle5, imgCircle6;
    ImageView imgUnderline1, imgUnderline2, imgUnderline3, imgUnderline4, imgUnderline5, imgUnderline6;

    /**
     * Slot i shows a filled circle over a white underline once the active buffer holds more than i
     * digits; both arrays are rebuilt by every initComponent call.
     */
    private ImageView[] pinCircles;
    private ImageView[] pinUnderlines;
    PatternView patternView;
    private Handler mHandler;
    /**
     * Lockout countdown, kept so onResume can cancel an older timer before starting a new one and
     * onDestroy can stop it.
     */
    private CountDownTimer appLockTimer;

    /**
     * Consecutive failures in this activity instance only; the lockout timer's onFinish sets it
     * back to 0, while a correct code leaves the screen without touching it.
     */
    private int retryCount = 0;

    /**
     * True when recording a new code, which is saved only after two matching entries; false when
     * the screen verifies an entered code.
     */
    private boolean fSetLock = false;
    /**
     * Only picks the "new passcode" titles in initComponent; the entry flow is the same either
     * way.
     */
    private boolean changePassword = false;
    /**
     * Set when the app-lock screen guards the safe box: it shows the close button, stamps the
     * safe-box unlock time on a correct app-lock code, and adds an alert on wrong ones.
     */
    private boolean isSafeBoxMode = false;

    /**
     * Ordinals are what get stored through setAppLockType and setSafeBoxLockType, so None is 0,
     * and isAntiStressAppLockMode reads a stored type of 0 as no app lock; reordering the
     * constants would change what saved values mean.
     */
    public enum LockType {
        None,
        Pin,
        Gesture
    }

    /**
     * Chooses which stored code is compared and written: SafeBoxLock uses the per-account safe-box
     * code and six digits, AppLock the app-lock code. When recording, any other value (AppReset)
     * saves the anti-stress code instead.
     */
    public enum PasswordType {
        AppLock,
        AppReset,
        SafeBoxLock
    }
    private LockType lockType = LockType.Pin;
    private PasswordType passwordType = PasswordType.AppLock;
    private boolean fFirstLaunch = false;

    /**
     * Maps a gesture cell [row][column] to one digit, so the top row drawn left to right gives
     * "123" and cell (1,2) gives "6"; patterns thus have the same format as typed PINs and equals
     * can compare either kind.
     */
    private String[][] patternMap = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"}
    };

    /**
     * Second phase of recording: taps and gestures fill confirmPinCode, which must equal
     * currentPinCode before anything is saved.
     */
    private boolean inConfirm = false;
    /**
     * Holds the first (or only) entry; in verify mode every wrong try clears it.
     */
    private String currentPinCode = "";
    private String confirmPinCode = "";

    /**
     * Payload from a share or a chat link, forwarded to MainActivity when this screen is the
     * first-launch gate.
     */
    private String friendUri;
    private String shareText;
    private String shareImageUri;
    private String shareFileUri;
    private String shareVideoUri;

    private ArrayList<String> shareImageUriList;
    private ArrayList<String> shareFileUriList;

    /**
     * Milliseconds a filled slot or coloured pattern stays on screen before being cleared.
     */
    private static final int CLEAR_PATTERN_DELAY_TIME = 500;

    /**
     * Digits needed before an entry is acted on: 6 for SafeBoxLock, else 4; it is passed to
     * addPinCode with every tap.
     */
    private int mPinCount;

    /**
     * Reads the mode from the intent, keeping the field default for any missing extra, then builds
     * the screen. A null intent leaves a 4-digit app-lock verify screen with PIN input.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock2);

        changeFontSize = false;
        if (getIntent() != null) {
            fSetLock = getIntent().getBooleanExtra(PARAM_SET_LOCK, fSetLock);
            fFirstLaunch = getIntent().getBooleanExtra(PARAM_FIRST_LAUNCH, fFirstLaunch);
            // values()[n] throws ArrayIndexOutOfBoundsException when the extra is not a valid
            // ordinal, e.g. 3 for LockType.
            lockType = LockType.values()[getIntent().getIntExtra(PARAM_LOCK_TYPE, lockType.ordinal())];
            passwordType = PasswordType.values()[getIntent().getIntExtra(PARAM_PASSWORD_TYPE, passwordType.ordinal())];
            changePassword = getIntent().getBooleanExtra(PARAM_CHANGE_PASSWORD, changePassword);
            isSafeBoxMode = getIntent().getBooleanExtra(PARAM_SAFEBOX_MODE, isSafeBoxMode);

            // The else-if chain keeps only the first share key found, in this order;
            // goMainActivity still forwards every original extra by copying the whole bundle.
            if(getIntent().hasExtra("PARAM_FRIEND_URI")) {
                friendUri = getIntent().getStringExtra("PARAM_FRIEND_URI");
            } else if(getIntent().hasExtra("PARAM_SHARE_TEXT")) {
                shareText = getIntent().getStringExtra("PARAM_SHARE_TEXT");
            } else if(getIntent().hasExtra("PARAM_SHARE_IMAGE_URI")) {
                shareImageUri = getIntent().getStringExtra("PARAM_SHARE_IMAGE_URI");
            } else if(getIntent().hasExtra("PARAM_SHARE_FILE_URI")) {
                shareFileUri = getIntent().getStringExtra("PARAM_SHARE_FILE_URI");
            } else if(getIntent().hasExtra("PARAM_SHARE_VIDEO_URI")) {
                shareVideoUri = getIntent().getStringExtra("PARAM_SHARE_VIDEO_URI");
            } else if(getIntent().hasExtra("PARAM_SHARE_IMAGE_URI_LIST")) {
                shareImageUriList = getIntent().getStringArrayListExtra("PARAM_SHARE_IMAGE_URI_LIST");
            } else if(getIntent().hasExtra("PARAM_SHARE_FILE_URI_LIST")) {
                shareFileUriList = getIntent().getStringArrayListExtra("PARAM_SHARE_FILE_URI_LIST");
            }
        }

        initComponent();
    }

    /**
     * Binds views and listeners, picks PIN or gesture input and the prompt texts, and sets the
     * digit count. The lockout timer calls it again near its end to restore the prompt text, which
     * also rebuilds the handler, the slot arrays and the listeners.
     */
    private void initComponent() {
        textTitle = findViewById(R.id.textTitle);
        textInfo = findViewById(R.id.textInfo);
        imgCircle1 = findViewById(R.id.imgCircle1);
        imgCircle2 = findViewById(R.id.imgCircle2);
        imgCircle3 = findViewById(R.id.imgCircle3);
        imgCircle4 = findViewById(R.id.imgCircle4);
        imgCircle5 = findViewById(R.id.imgCircle5);
        imgCircle6 = findViewById(R.id.imgCircle6);
        pinCodeResultFrame = findViewById(R.id.pinCodeResultFrame);

        patternView = findViewById(R.id.patternView);
        pinCodeFrame = findViewById(R.id.pinCodeFrame);

        imgClose = findViewById(R.id.imgClose);
        imgUnderline1 = findViewById(R.id.imgUnderline1);
        imgUnderline2 = findViewById(R.id.imgUnderline2);
        imgUnderline3 = findViewById(R.id.imgUnderline3);
        imgUnderline4 = findViewById(R.id.imgUnderline4);
        imgUnderline5 = findViewById(R.id.imgUnderline5);
        imgUnderline6 = findViewById(R.id.imgUnderline6);

        passwordLayout5 = findViewById(R.id.passwordLayout5);
        passwordLayout6 = findViewById(R.id.passwordLayout6);

        imgClose.setOnClickListener(onClickListener);


        // The close button stays hidden unless this is a safe-box code screen or the app lock
        // guards the safe box; the second check runs after the first so it can show the button
        // again.
        if (passwordType != PasswordType.SafeBoxLock) {
            imgClose.setVisibility(View.GONE);
        }

        if (isSafeBoxMode) {
            imgClose.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btn1).setOnClickListener(onClickListener);
        findViewById(R.id.btn2).setOnClickListener(onClickListener);
        findViewById(R.id.btn3).setOnClickListener(onClickListener);
        findViewById(R.id.btn4).setOnClickListener(onClickListener);
        findViewById(R.id.btn5).setOnClickListener(onClickListener);
        findViewById(R.id.btn6).setOnClickListener(onClickListener);
        findViewById(R.id.btn7).setOnClickListener(onClickListener);
        findViewById(R.id.btn8).setOnClickListener(onClickListener);
        findViewById(R.id.btn9).setOnClickListener(onClickListener);
        findViewById(R.id.btn0).setOnClickListener(onClickListener);
        findViewById(R.id.btnBack).setOnClickListener(onClickListener);

        // PIN mode hides the gesture grid and gesture mode hides both PIN frames; changePassword
        // only swaps in the "new" title and hint.
        if (changePassword) {
            if (lockType == LockType.Pin) {
                patternView.setVisibility(View.INVISIBLE);
                textTitle.setText(R.string.title_enter_new_passcode);
                textInfo.setText(R.string.info_enter_new_pin_code);
            } else {
                pinCodeResultFrame.setVisibility(View.INVISIBLE);
                pinCodeFrame.setVisibility(View.INVISIBLE);
                textTitle.setText(R.string.title_connect_new_passcode);
                textInfo.setText(R.string.info_connect_new_passcode);
            }
        } else {
            if (lockType == LockType.Pin) {
                patternView.setVisibility(View.INVISIBLE);
                textTitle.setText(R.string.title_enter_passcode);
                textInfo.setText(R.string.info_enter_pin_code);
            } else {
                pinCodeResultFrame.setVisibility(View.INVISIBLE);
                pinCodeFrame.setVisibility(View.INVISIBLE);
                textTitle.setText(R.string.title_connect_passcode);
                textInfo.setText(R.string.info_connect_passcode);
            }
        }

        patternView.setOnPatternListener(this);

        // The no-argument Handler binds to the UI thread's looper here, so every delayed clear
        // runs on the UI thread and may touch views.
        mHandler = new Handler();

        pinCircles = new ImageView[] {
                imgCircle1,
                imgCircle2,
                imgCircle3,
                imgCircle4,
                imgCircle5,
                imgCircle6,
        };

        pinUnderlines = new ImageView[] {
                imgUnderline1,
                imgUnderline2,
                imgUnderline3,
                imgUnderline4,
                imgUnderline5,
                imgUnderline6,
        };

        // Slots 5 and 6 become GONE for 4-digit codes, so showPinCircle can update all six slots
        // without the extra two ever showing.
        if (passwordType == PasswordType.SafeBoxLock) {
            passwordLayout5.setVisibility(View.VISIBLE);
            passwordLayout6.setVisibility(View.VISIBLE);
            mPinCount = 6;
        } else {
            mPinCount = 4;
            passwordLayout5.setVisibility(View.GONE);
            passwordLayout6.setVisibility(View.GONE);
        }

    }

    /**
     * Each digit button appends its own digit using the current mPinCount; back removes one digit,
     * and close calls finishWithAnimate without setting a result here.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.imgClose:
                finishWithAnimate();
                break;
            case R.id.btnBack:
                deletePinCode();
                break;
            case R.id.btn0:
                addPinCode(0, mPinCount);
                break;
            case R.id.btn1:
                addPinCode(1, mPinCount);
                break;
            case R.id.btn2:
                addPinCode(2, mPinCount);
                break;
            case R.id.btn3:
                addPinCode(3, mPinCount);
                break;
            case R.id.btn4:
                addPinCode(4, mPinCount);
                break;
            case R.id.btn5:
                addPinCode(5, mPinCount);
                break;
            case R.id.btn6:
                addPinCode(6, mPinCount);
                break;
            case R.id.btn7:
                addPinCode(7, mPinCount);
                break;
            case R.id.btn8:
                addPinCode(8, mPinCount);
                break;
            case R.id.btn9:
                addPinCode(9, mPinCount);
                break;
        }
    };

    /**
     * Removes the last digit from the buffer being filled: confirmPinCode only while recording in
     * the confirm phase, else currentPinCode. An empty buffer is left as is, and the slots are
     * redrawn either way.
     */
    private void deletePinCode() {
        if (fSetLock) {
            if (inConfirm) {
                if (confirmPinCode.length() > 0) {
                    confirmPinCode = confirmPinCode.substring(0, confirmPinCode.length() - 1);
                }
            } else {
                if (currentPinCode.length() > 0) {
                    currentPinCode = currentPinCode.substring(0, currentPinCode.length() - 1);
                }
            }
        } else {
            if (currentPinCode.length() > 0) {
                currentPinCode = currentPinCode.substring(0, currentPinCode.length() - 1);
            }
        }

        showPinCircle();
    }

    /**
     * Appends one digit and redraws, then acts only when the buffer reaches pinCount. When
     * recording, a first full entry equal to the code already stored is refused; otherwise the
     * confirm phase starts. A full confirm entry is saved if it equals the first, or else both
     * phases restart. When verifying, a full entry goes to handleCheckResult. Stored codes are
     * read on every tap but used only at full length.
     */
    private void addPinCode(int pinCode, int pinCount) {
        String storedCode = PreferenceUtil.getInstance().getAppLockPassword();
        String safeBoxPin = PreferenceUtil.getInstance().getSafeBoxLockPassword(account);

        if (fSetLock) {
            if (inConfirm) {
                // ==========================================================================
                // Confirm Code
                confirmPinCode += pinCode;
                showPinCircle();

                // The length check runs after every tap, so the entry is judged on exactly the
                // pinCount-th digit.
                if (confirmPinCode.length() == pinCount) {
                    if (confirmPinCode.equals(currentPinCode)) {
                        if (passwordType == PasswordType.AppLock) {
                            // Saves the lock type as its ordinal together with the code, and
                            // zeroes this account's safe-box unlock timestamp.
                            PreferenceUtil.getInstance().setAppLockType(lockType.ordinal());
                            PreferenceUtil.getInstance().setAppLockPassword(currentPinCode);
                            PreferenceUtil.getInstance().setSafeBoxUnLockTimeStamp(account, 0);

                            setResult(RESULT_OK);
                            finishWithAnimate();
                        } else if (passwordType == PasswordType.SafeBoxLock) {
                            // Safe-box codes are stored per account, the box is marked locked, and
                            // its unlock timestamp is set to the current time.
                            PreferenceUtil.getInstance().setSafeBoxLockType(account, lockType.ordinal());
                            PreferenceUtil.getInstance().setSafeBoxLockPassword(account, currentPinCode);
                            PreferenceUtil.getInstance().setSafeBoxLocked(account, true);

                            long uTime = System.currentTimeMillis();
                            PreferenceUtil.getInstance().setSafeBoxUnLockTimeStamp(account, uTime);

                            setResult(RESULT_OK);
                            finishWithAnimate();
                        } else {
                            // Any other password type saves the entry as the anti-stress code and
                            // turns that feature on.
                            PreferenceUtil.getInstance().setEnableAntiStress(true);
                            PreferenceUtil.getInstance().setAntiStressPassword(currentPinCode);

                            setResult(RESULT_OK);
                            finishWithAnimate();
                        }
                    } else {
                        handlePinPasswordNotMatch();
                    }
                }
            } else {
                // ==========================================================================
                // New Code
                currentPinCode += pinCode;
                showPinCircle();

                if (currentPinCode.length() == pinCount) {
                    // A new code equal to one already stored is refused. Safe-box entries are
                    // compared with the account's safe-box code and all others with the app-lock
                    // code, so an AppReset code equal to the app-lock code is refused too.
                    if (passwordType == PasswordType.SafeBoxLock) {
                        if (currentPinCode.equals(safeBoxPin)) {
                            textInfo.setText(R.string.info_code_been_taken);
                            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                            inConfirm = false;
                            currentPinCode = "";
                            confirmPinCode = "";
                            // Both buffers are empty by now, so the delayed redraw clears every
                            // slot after the last digit has shown for 500 ms.
                            mHandler.postDelayed(() -> showPinCircle(), CLEAR_PATTERN_DELAY_TIME);
                        } else {
                            inConfirm = true;
                            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorGrayE3));
                            textInfo.setText(R.string.info_confirm_pin_code);
                            // inConfirm is already true and confirmPinCode is empty, so this
                            // redraw shows empty slots ready for the second entry.
                            mHandler.postDelayed(() -> showPinCircle(), CLEAR_PATTERN_DELAY_TIME);
                        }
                    } else {
                        if (currentPinCode.equals(storedCode)) {
                            textInfo.setText(R.string.info_code_been_taken);
                            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                            inConfirm = false;
                            currentPinCode = "";
                            confirmPinCode = "";
                            mHandler.postDelayed(() -> showPinCircle(), CLEAR_PATTERN_DELAY_TIME);
                        } else {
                            inConfirm = true;
                            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorGrayE3));
                            textInfo.setText(R.string.info_confirm_pin_code);
                            mHandler.postDelayed(() -> showPinCircle(), CLEAR_PATTERN_DELAY_TIME);
                        }
                    }
                }
            }
        } else {
            // The int is appended as its decimal digit: "12" plus 3 gives "123". With mPinCount 4,
            // the fourth digit triggers the check.
            currentPinCode += pinCode;
            showPinCircle();

            // ==========================================================================
            // App is locked, need to check whether to start up
            if (currentPinCode.length() == pinCount) {
                handleCheckResult(currentPinCode);
            }
        }
    }

    /**
     * A mismatch in the confirm phase restarts recording from the first entry, not just the
     * confirmation.
     */
    private void handlePinPasswordNotMatch() {
        textInfo.setText(R.string.info_passcode_not_match);
        textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
        inConfirm = false;
        currentPinCode = "";
        confirmPinCode = "";
        mHandler.postDelayed(() -> showPinCircle(), CLEAR_PATTERN_DELAY_TIME);
    }

    /**
     * Draws the buffer being filled. With two digits entered, slots 0 and 1 show circles over
     * white underlines, and slots 2 to 5 are hidden over green ones.
     */
    private void showPinCircle() {
        String compareCode = currentPinCode;
        if (inConfirm) {
            compareCode = confirmPinCode;
        }

        for (int i = 0; i < pinCircles.length; i++) {
            if (i < compareCode.length()) {
                pinCircles[i].setVisibility(View.VISIBLE);
                pinUnderlines[i].setBackgroundResource(R.drawable.white_underline);
            } else {
                pinCircles[i].setVisibility(View.INVISIBLE);
                pinUnderlines[i].setBackgroundResource(R.drawable.green_underline);
            }
        }
    }

    /**
     * Start, clear and cell-added events need no handling; everything happens once the gesture is
     * complete.
     */
    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    /**
     * Handles a finished gesture by first turning it into a digit string; fewer than four cells
     * are rejected in every mode. Recording mirrors addPinCode but takes the whole pattern as one
     * entry. Verifying colours the grid right or wrong before handleCheckResult acts.
     */
    @Override
    public void onPatternDetected(List<PatternView.Cell> cells) {
        String storedAppLockCode = PreferenceUtil.getInstance().getAppLockPassword();
        String safeBoxPin = PreferenceUtil.getInstance().getSafeBoxLockPassword(account);
        String finalPattern = getPatternResult(cells);

        // Each cell adds one digit, so the length equals the number of cells; the grid is cleared
        // only after the delay so the red pattern stays visible.
        if (finalPattern.length() < 4) {
            textInfo.setText(R.string.info_at_least_4);
            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            mHandler.postDelayed(() -> patternView.clearPattern(), CLEAR_PATTERN_DELAY_TIME);
            return;
        }

        if (fSetLock) {
            if (inConfirm) {
                // ==========================================================================
                // Confirm Code
                confirmPinCode = finalPattern;

                // The saved values and steps match the PIN path in addPinCode, so a gesture code
                // is stored as its digit string.
                if (confirmPinCode.equals(currentPinCode)) {
                    if (passwordType == PasswordType.AppLock) {
                        PreferenceUtil.getInstance().setAppLockType(lockType.ordinal());
                        PreferenceUtil.getInstance().setAppLockPassword(currentPinCode);
                        PreferenceUtil.getInstance().setSafeBoxUnLockTimeStamp(account, 0);
                        setResult(RESULT_OK);
                        finishWithAnimate();
                    } else if (passwordType == PasswordType.SafeBoxLock) {
                        PreferenceUtil.getInstance().setSafeBoxLockType(account, lockType.ordinal());
                        PreferenceUtil.getInstance().setSafeBoxLockPassword(account, currentPinCode);
                        PreferenceUtil.getInstance().setSafeBoxLocked(account, true);

                        long uTime = System.currentTimeMillis();
                        PreferenceUtil.getInstance().setSafeBoxUnLockTimeStamp(account, uTime);
                        setResult(RESULT_OK);
                        finishWithAnimate();
                    } else {
                        PreferenceUtil.getInstance().setEnableAntiStress(true);
                        PreferenceUtil.getInstance().setAntiStressPassword(currentPinCode);

                        setResult(RESULT_OK);
                        finishWithAnimate();
                    }
                } else {
                    textInfo.setText(R.string.info_passcode_not_match);
                    textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                    inConfirm = false;
                    currentPinCode = "";
                    confirmPinCode = "";
                    // As on the PIN path, both phases are reset; the grid shows red, then clears
                    // after the delay.
                    patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                    mHandler.postDelayed(() -> patternView.clearPattern(), CLEAR_PATTERN_DELAY_TIME);
                }
            } else {
                if (passwordType == PasswordType.SafeBoxLock) {
                    if (finalPattern.equals(safeBoxPin)) {
                        textInfo.setText(R.string.info_code_been_taken);
                        textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                        inConfirm = false;
                        currentPinCode = "";
                        confirmPinCode = "";
                        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                        mHandler.postDelayed(() -> patternView.clearPattern(), CLEAR_PATTERN_DELAY_TIME);
                    } else {
                        // Input is disabled while the accepted pattern stays green. The delayed
                        // block then clears it, re-enables input and asks for the confirmation, so
                        // a gesture drawn during those 500 ms is not taken as the confirm entry.
                        patternView.setEnabled(false);
                        inConfirm = true;
                        currentPinCode = finalPattern;
                        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                        mHandler.postDelayed(() -> {
                            patternView.setEnabled(true);
                            patternView.clearPattern();
                            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                            textInfo.setText(R.string.info_confirm_gesture_code);
                        }, CLEAR_PATTERN_DELAY_TIME);
                    }
                } else {
                    // The new pattern must differ from the stored app lock code
                    if (finalPattern.equals(storedAppLockCode)) {
                        textInfo.setText(R.string.info_code_been_taken);
                        textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                        inConfirm = false;
                        currentPinCode = "";
                        confirmPinCode = "";
                        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                        mHandler.postDelayed(() -> patternView.clearPattern(), CLEAR_PATTERN_DELAY_TIME);
                    } else {
                        // ==========================================================================
                        // New Code
                        patternView.setEnabled(false);
                        inConfirm = true;
                        currentPinCode = finalPattern;
                        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                        mHandler.postDelayed(() -> {
                            patternView.setEnabled(true);
                            patternView.clearPattern();
                            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                            textInfo.setText(R.string.info_confirm_gesture_code);
                        }, CLEAR_PATTERN_DELAY_TIME);
                    }
                }
            }
        } else {
            // peekCheckResult only decides the colouring and handleCheckResult does the real work.
            // A correct pattern therefore stays green while the screen closes, and a wrong one is
            // cleared after the delay.
            if (peekCheckResult(finalPattern)) {
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            } else {
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                mHandler.postDelayed(() -> patternView.clearPattern(), CLEAR_PATTERN_DELAY_TIME);
            }

            handleCheckResult(finalPattern);
        }
    }

    /**
     * Concatenates the mapped digit of each cell in drawing order, e.g. cells (0,0), (1,1), (2,2)
     * give "159"; only the length is logged, never the pattern.
     */
    private String getPatternResult(List<PatternView.Cell> cells) {
        StringBuilder pattern = new StringBuilder();

        for(PatternView.Cell cell : cells) {
            pattern.append(patternMap[cell.getRow()][cell.getColumn()]);
        }

        Log.d(TAG, "pattern result length:" + pattern.length());

        return pattern.toString();
    }

    /**
     * Repeats the matching in handleCheckResult without side effects, including the anti-stress
     * condition, so an anti-stress pattern is shown as correct too.
     */
    private boolean peekCheckResult(String pattern) {
        String storedAppLockCode = PreferenceUtil.getInstance().getAppLockPassword();
        String storedAntiStressCode = PreferenceUtil.getInstance().getAntiStressPassword();
        String safeBoxPin = PreferenceUtil.getInstance().getSafeBoxLockPassword(account);

        boolean result = false;

        if (passwordType == PasswordType.SafeBoxLock) {
            if (safeBoxPin.equals(pattern)) {
                result = true;
            }
        } else {
            if (storedAppLockCode.equals(pattern)) {
                result = true;
            } else if (PreferenceUtil.getInstance().getAppLockType() != 0
                    && PreferenceUtil.getInstance().getEnableAntiStress()) {
                if (storedAntiStressCode.equals(pattern)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Safe-box screens match only the safe-box code; every other password type goes through the
     * app-lock and anti-stress checks.
     */
    private void handleCheckResult(String pattern) {
        if (passwordType == PasswordType.SafeBoxLock) {
            handleSafeBoxLockResult(pattern);
        } else {
            handleAppLockResult(pattern);
        }
    }

    private void handleSafeBoxLockResult(String pattern) {
        String safeBoxPin = PreferenceUtil.getInstance().getSafeBoxLockPassword(account);

        if (isSafeBoxLockMode(safeBoxPin, pattern)) {
            handleSafeBoxLockMode();
        } else {
            handleSafeBoxWrongPassword();
        }
    }

    /**
     * The normal code is checked before the anti-stress code, so if both were equal, the normal
     * unlock would win.
     */
    private void handleAppLockResult(String pattern) {
        String storedAppLockCode = PreferenceUtil.getInstance().getAppLockPassword();
        String storedAntiStressCode = PreferenceUtil.getInstance().getAntiStressPassword();

        if (isNormalAppLockMode(storedAppLockCode, pattern)) {
            handleNormalAppLockMode();
        } else if (isAntiStressAppLockMode(storedAntiStressCode, pattern)) {
            handleAntiStressAppLockMode();
        } else {
            handleWrongPassword();
        }
    }

    private boolean isNormalAppLockMode(String storedAppLockCode, String pattern) {
        return storedAppLockCode.equals(pattern);
    }

    /**
     * Anti-stress unlocking needs a stored app-lock type other than None (ordinal 0), the feature
     * enabled, and an exact match.
     */
    private boolean isAntiStressAppLockMode(String storedAntiStressCode, String pattern) {
        return PreferenceUtil.getInstance().getAppLockType() != 0
                && PreferenceUtil.getInstance().getEnableAntiStress()
                && storedAntiStressCode.equals(pattern);
    }

    private boolean isSafeBoxLockMode(String safeBoxPin, String pattern) {
        return safeBoxPin.equals(pattern);
    }

    /**
     * On a correct app-lock code, leaves anti-stress mode if it was on and flags the recovery. It
     * stamps the safe-box unlock time when guarding the safe box, then opens MainActivity on first
     * launch or returns RESULT_OK.
     */
    private void handleNormalAppLockMode() {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            PreferenceUtil.getInstance().setInAntiStressMode(false);
            PreferenceUtil.getInstance().setIsRecoverFromAntiStressMode(true);
        }

        if (isSafeBoxMode) {
            long uTime = System.currentTimeMillis();
            PreferenceUtil.getInstance().setSafeBoxUnLockTimeStamp(account, uTime);
        }

        if (fFirstLaunch) {
            goMainActivity();
        } else {
            setResult(RESULT_OK);
            finishWithAnimate();
        }
    }

    /**
     * Starts MainActivity with every extra this activity received. It then puts the share fields
     * read in onCreate again under the same keys, skipping null ones and empty text or friend URI,
     * and finishes.
     */
    private void goMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }

        if(friendUri != null && friendUri.length() > 0) {
            intent.putExtra("PARAM_FRIEND_URI", friendUri);
        }

        if(shareText != null && shareText.length() > 0) {
            intent.putExtra("PARAM_SHARE_TEXT", shareText);
        }

        if(shareImageUri != null) {
            intent.putExtra("PARAM_SHARE_IMAGE_URI", shareImageUri);
        }

        if(shareFileUri != null) {
            intent.putExtra("PARAM_SHARE_FILE_URI", shareFileUri);
        }

        if(shareImageUriList != null) {
            intent.putStringArrayListExtra("PARAM_SHARE_IMAGE_URI_LIST", shareImageUriList);
        }

        if(shareFileUriList != null) {
            intent.putStringArrayListExtra("PARAM_SHARE_FILE_URI_LIST", shareFileUriList);
        }

        startActivity(intent);
        finishWithAnimate();
    }

    /**
     * On the anti-stress code, logs the event, ends any call screen, and resets every
     * non-logged-in account and every other logged-in account through Tools.resetAllData. It then
     * clears the current account's preferences, tables, global data, files and message handlers,
     * logs it out, and finishes without setting a result. Both account lists are copied before the
     * loops start.
     */
    private void handleAntiStressAppLockMode() {
        Log.writeEventLogToFireBase(Log.K_into_anti_mode, null, this);
        hangupRtcCall();

        ArrayList<String> accountList = new ArrayList<>(PreferenceUtil.getInstance().getAccountList());
        ArrayList<String> nonLoginAccountList = new ArrayList<>(PreferenceUtil.getInstance().getNonLoginAccountList());

        for (String otherAccount :nonLoginAccountList){
            Tools.resetAllData(otherAccount);
        }

        for (String otherAccount :accountList){
            if ( !otherAccount.equals(account)){
                Tools.resetAllData(otherAccount);
            }
        }

        // resetData sets the anti-stress flag to true; the step after logout sets it back to
        // false.
        resetData(account);

        SecureCommDBManager.getInstance(account).deleteAllTable();
        GlobalData.clearGlobalData();
        Tools.deleteGlobalFiles();
        HaveNewMessageHandler.clearAllInstance();

        SwitchAccountManager.doLogout(account);
        PreferenceUtil.getInstance().setInAntiStressMode(false);

        finishWithAnimate();
    }

    /**
     * On a correct safe-box code, records the unlock time, clears the account's safe-box locked
     * flag in GlobalData and returns RESULT_OK.
     */
    private void handleSafeBoxLockMode() {
        long uTime = System.currentTimeMillis();
        PreferenceUtil.getInstance().setSafeBoxUnLockTimeStamp(account, uTime);

        GlobalData.getInstance(account).setIsSafeboxLock(false);

        setResult(RESULT_OK);
        finishWithAnimate();
    }

    /**
     * Counts a wrong safe-box code; the sixth failure clears the entry and starts the lockout.
     * Earlier failures show the invalid-code text with the count, e.g. "(3)" on the third, and
     * clear the slots after the delay.
     */
    private void handleSafeBoxWrongPassword() {
        retryCount++;

        if (retryCount >= MAX_RETRY_COUNT) {
            currentPinCode = "";
            showPinCircle();
            startRetryLockout();
            return;
        }

        String info = getString(R.string.msg_invalid_code) + " ("+ retryCount +")";
        textInfo.setText(info);
        textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
        currentPinCode = "";
        mHandler.postDelayed(() -> showPinCircle(), CLEAR_PATTERN_DELAY_TIME);
    }

    /**
     * Disables input and runs a 180000 ms countdown ticking every 500 ms; each tick above one
     * second saves the remaining time so onResume can pick it up when the activity comes back.
     */
    private void startRetryLockout() {
        setEnableLock(false);
        appLockTimer = new CountDownTimer(1000 * 60 * 3, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 125400 ms remaining shows 125 seconds. At one second or less, the
                // saved value is set to 0 and initComponent restores the normal prompt before
                // onFinish re-enables input.
                if (millisUntilFinished > 1 * 1000) {
                    PreferenceUtil.getInstance().setAppLockCountDown(millisUntilFinished);
                    textInfo.setTextColor(ContextCompat.getColor(AppLockActivity.this, R.color.colorError));
                    textInfo.setText(getString(R.string.msg_wait, millisUntilFinished / 1000));
                } else {
                    PreferenceUtil.getInstance().setAppLockCountDown(0);
                    textInfo.setTextColor(ContextCompat.getColor(AppLockActivity.this, R.color.colorGrayE3));
                    initComponent();
                }
            }

            @Override
            public void onFinish() {
                // Resets the failure count so the next lockout again needs six failures.
                retryCount = 0;
                setEnableLock(true);
            }
        };
        appLockTimer.start();
    }

    /**
     * On a wrong app-lock code, the sixth failure clears the entry and starts the lockout. Earlier
     * failures show the count and clear the slots at once, with an extra alert when the lock
     * guards the safe box.
     */
    private void handleWrongPassword() {
        retryCount++;

        if(retryCount >= MAX_RETRY_COUNT) {
            currentPinCode = "";
            showPinCircle();
            startRetryLockout();
        } else {
            if (isSafeBoxMode) {
                new AlertDialog.Builder(this,
                        Tools.getResourceId(this,R.attr.customDialogStyleMoreWidth))
                        .setTitle("")
                        .setMessage(getString(R.string.item_safebox_pwd_is_removed))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            }

            String info = getString(R.string.msg_invalid_code) + " ("+ retryCount +")";
            textInfo.setText(info);
            textInfo.setTextColor(ContextCompat.getColor(this, R.color.colorError));
            currentPinCode = "";
            showPinCircle();
        }
    }

    /**
     * PIN mode toggles the frame and each key; gesture mode toggles PatternView input only.
     */
    private void setEnableLock(boolean enable) {
        if (lockType == LockType.Pin) {
            pinCodeFrame.setEnabled(enable);
            findViewById(R.id.btn1).setEnabled(enable);
            findViewById(R.id.btn2).setEnabled(enable);
            findViewById(R.id.btn3).setEnabled(enable);
            findViewById(R.id.btn4).setEnabled(enable);
            findViewById(R.id.btn5).setEnabled(enable);
            findViewById(R.id.btn6).setEnabled(enable);
            findViewById(R.id.btn7).setEnabled(enable);
            findViewById(R.id.btn8).setEnabled(enable);
            findViewById(R.id.btn9).setEnabled(enable);
            findViewById(R.id.btn0).setEnabled(enable);
            findViewById(R.id.btnBack).setEnabled(enable);
        } else {
            patternView.setInputEnabled(enable);
        }
    }

    /**
     * Back cancels when recording and finishes on first launch. Otherwise it does nothing, because
     * super is not called, so a verify screen cannot be dismissed with back.
     */
    @Override
    public void onBackPressed() {
        if (fSetLock) {
            setResult(RESULT_CANCELED);
            finishWithAnimate();
        } else if (fFirstLaunch) {
            finishWithAnimate();
        }
    }

    /**
     * Resumes a lockout saved in preferences. Any running timer is cancelled so only one counts
     * down, input is disabled, and a new timer runs for the saved remaining time with the same
     * tick and finish steps as startRetryLockout.
     */
    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
        if (PreferenceUtil.getInstance().getAppLockCountDown() > 0) {
            String info = getString(R.string.msg_invalid_code) + " ("+ retryCount +")";
            textInfo.setText(info);
            currentPinCode = "";
            showPinCircle();
            if (appLockTimer != null) {
                appLockTimer.cancel();
            }
            appLockTimer = new CountDownTimer(PreferenceUtil.getInstance().getAppLockCountDown(), 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (millisUntilFinished > 1 * 1000) {
                        PreferenceUtil.getInstance().setAppLockCountDown(millisUntilFinished);
                        textInfo.setTextColor(ContextCompat.getColor(AppLockActivity.this, R.color.colorError));
                        textInfo.setText(getString(R.string.msg_wait, millisUntilFinished / 1000));
                    } else {
                        PreferenceUtil.getInstance().setAppLockCountDown(0);
                        textInfo.setTextColor(ContextCompat.getColor(AppLockActivity.this, R.color.colorGrayE3));
                        initComponent();
                    }
                }

                @Override
                public void onFinish() {
                    retryCount = 0;
                    setEnableLock(true);
                }
            };
            setEnableLock(false);
            appLockTimer.start();
        }
    }

    /**
     * Stops the countdown so it no longer updates views; the last saved remaining time stays in
     * preferences for the next onResume.
     */
    @Override
    protected void onDestroy() {
        if (appLockTimer != null) {
            appLockTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Finishes the call activity's current instance if there is one; any exception is printed and
     * swallowed so the wipe continues.
     */
    private void hangupRtcCall() {
        try {
            if (RtcCallActivity.getInstance() != null) {
                RtcCallActivity.getInstance().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the account's stored IDs, sync flags, unread count, recommendation data, sequence ID
     * and topic data to -1, 0, false, null or empty. It also clears the country code and dial
     * number fields and sets anti-stress mode on.
     */
    private void resetData(String account){
        PreferenceUtil.getInstance().setAnnounceID(account, -1);
        PreferenceUtil.getInstance().setPersonalAnnounceID(account, -1);
        PreferenceUtil.getInstance().setSyncMuteStatus(account, 0);
        PreferenceUtil.getInstance().setRemoteControlID(account, -1);
        PreferenceUtil.getInstance().setSysRemoteControlID(account, -1);
        PreferenceUtil.getInstance().setSyncDisplayNameStatus(account, 0);
        PreferenceUtil.getInstance().setBindPhone(account, "");
        PreferenceUtil.getInstance().setCountryCode("");
        PreferenceUtil.getInstance().setCountryCode3("");
        PreferenceUtil.getInstance().setDiaNumber("");

        PreferenceUtil.getInstance().setSyncNoRead(account, false);
        PreferenceUtil.getInstance().setNoRead(account, 0);

        GlobalData.getInstance(account).setRecommendContactData(null);
        PreferenceUtil.getInstance().setNewRecommend(account, false);
        PreferenceUtil.getInstance().setControlRecommendContact(account, "");

        PreferenceUtil.getInstance().setCurrentSequenceId(account, 0);
        PreferenceUtil.getInstance().removeAllTopicData(account);
        PreferenceUtil.getInstance().setInAntiStressMode(true);
    }
}
