/*
 * Handles the SMS-code step of login: the user types a code, or a matching incoming SMS fills it
 * in, and the code is shown one digit per box. As soon as the sixth digit arrives, the code is
 * sent to the presenter for verification. The account id, uuid, ticket id and remote-wipe flag
 * come from the launching intent and go into every presenter call. A 60-second countdown keeps the
 * resend link disabled; resend calls presenter.doLogin again. goMain starts MainActivity in a
 * fresh task. goRestore keeps the login JSON and opens ChatRestoreActivity; when that returns, the
 * JSON is written into preferences if the result is RESULT_OK, and then main is opened.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ILoginWithSMSModel;
import com.cymevia.securecomm.ui2.model.LoginModel;
import com.cymevia.securecomm.ui2.model.LoginWithSMSModel;
import com.cymevia.securecomm.ui2.presenter.ILoginWithSMSPresenter;
import com.cymevia.securecomm.ui2.presenter.LoginWithSMSPresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSMSActivity extends BaseActivity implements ILoginWithSMSView {
    private static final String TAG = "LoginSMSActivity";
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String PARAM_REMOTE_WIPE = "PARAM_REMOTE_WIPE";
    public static final String PARAM_UUID = "PARAM_UUID";
    public static final String PARAM_ACCOUNT_ID = "PARAM_ACCOUNT_ID";
    public static final String PARAM_TICKET_ID = "PARAM_TICKET_ID";
    public static final String PARAM_CHANGE_ACCOUNT = "PARAM_CHANGE_ACCOUNT";
    ImageButton btnCancel;
    TextView textCodeSendTo;
    TextView textResend;
    TextView textErrorMessage;
    EditText editRealVerifyCode;

    /**
     * Default values, kept when the intent has no extras or lacks a key.
     */
    private int remoteWipe = 0;
    private String uuid = "";
    private String accountId = "";
    private String ticketId = "";
    /**
     * E.164 form of accountId using the stored country code; it is set only when extras are
     * present.
     */
    private String phone;
    /**
     * Last accepted content of editRealVerifyCode. It is used to undo input longer than six
     * characters and to skip handling the same text twice.
     */
    private String lastVerifyCode = "";
    private SMSBroadcastReceiver smsBroadcastReceiver;
    private ILoginWithSMSPresenter presenter;
    private ILoginWithSMSModel model;
    private String oldAccount;
    /**
     * Login JSON passed to goRestore. It is saved in onSaveInstanceState and restored in onCreate,
     * so onActivityResult can still use it after the activity is recreated.
     */
    private JSONObject mUserData;


    /**
     * Counts down 60 s, ticking every 500 ms; the seconds shown are truncated, so 59,700 ms
     * remaining shows 59.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            textResend.setText(String.format(getString(R.string.sms_resent_time),
                    (int) (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // When the count reaches zero, resend is enabled again and turns yellow.
            textResend.setText(getString(R.string.btn_resent));
            textResend.setEnabled(true);
            textResend.setTextColor(ContextCompat.getColor(LoginSMSActivity.this, R.color.colorYellow));
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Both Cancel and the phone-number line return to phone entry.
                case R.id.btnCancel:
                case R.id.textCodeSendTo:
                    backToPrevActivity();
                    break;
                // A tap on the digit boxes opens the keyboard for editRealVerifyCode, whose text
                // is mirrored into the boxes.
                case R.id.frameCodeInput:
                    showSoftKeyboard();
                    break;
                case R.id.textResend:
                    // Resend repeats the login request with the same account id and wipe flag.
                    presenter.doLogin(accountId, remoteWipe);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify);
        // Captured before any login from this screen; goMain uses it to decide whether to mark an
        // account switch.
        oldAccount = PreferenceUtil.getInstance().getMainAccount();
        model = new LoginWithSMSModel(((SecureCommApplication) getApplication()));
        presenter = new LoginWithSMSPresenter(this, model, new LoginModel(
                (SecureCommApplication) getApplication()));
        Intent data = getIntent();
        // With no extras, every field keeps its default and phone stays unset.
        if (data.getExtras() != null) {
            remoteWipe = data.getExtras().getInt(PARAM_REMOTE_WIPE, remoteWipe);
            uuid = data.getExtras().getString(PARAM_UUID, uuid);
            accountId = data.getExtras().getString(PARAM_ACCOUNT_ID, accountId);
            ticketId = data.getExtras().getString(PARAM_TICKET_ID, ticketId);
            phone = PhoneFormatUtil.getFormattedPhoneNumber(
                    PreferenceUtil.getInstance().getCountryCode(),
                    accountId, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        // The login data handed to the restore screen is kept across recreation, for its result.
        if (savedInstanceState != null && savedInstanceState.getString("mUserData") != null) {
            try {
                mUserData = new JSONObject(savedInstanceState.getString("mUserData"));
            } catch (JSONException e) {

            }
        }
        // Only created here; it is registered in onResume and unregistered in onPause, so it
        // listens only while the screen is in the foreground.
        smsBroadcastReceiver = new SMSBroadcastReceiver();
        initView();
        initEvent();
        startTimer();
    }

    private void initView() {
        textErrorMessage = findViewById(R.id.textErrorMessage);
        textResend = findViewById(R.id.textResend);
        btnCancel = findViewById(R.id.btnCancel);
        textCodeSendTo = findViewById(R.id.textCodeSendTo);
        editRealVerifyCode = findViewById(R.id.editRealVerifyCode);
        findViewById(R.id.frameCodeInput).setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);
        textCodeSendTo.setOnClickListener(onClickListener);
        textResend.setOnClickListener(onClickListener);
        String text_verify_desc = "";
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            text_verify_desc = getString(R.string.text_verify_desc_dark) +
                    "<font color=#7CD543>" + phone + "</font>" + getString(R.string.text_verify_desc2_dark);
        } else {
            // The light theme takes the colour from a theme attribute, and the mask removes the
            // alpha byte: 0xFF1A2B3C & 0xFFFFFF gives "#1A2B3C".
            int subTitleColor = Tools.getAttrColor(this, R.attr.color_text_register_phone);

            String hexColor = String.format("#%06X", subTitleColor & 0xFFFFFF);
            text_verify_desc = getString(R.string.text_verify_desc) +
                    "<font color=" + hexColor + ">" + phone + "</font>" + getString(R.string.text_verify_desc2);
        }
        textCodeSendTo.setText(Html.fromHtml(text_verify_desc));
        // An empty string clears all six digit boxes.
        handleVerifyCode("");
    }

    private void initEvent() {
        editRealVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "text change:" + s);
                // More than six characters puts back the previous text and moves the cursor to the
                // end. That setText calls this method again, but the text then equals
                // lastVerifyCode, so nothing more happens.
                if (s.length() > 6) {
                    editRealVerifyCode.setText(lastVerifyCode);
                    editRealVerifyCode
                            .setSelection(editRealVerifyCode.getText().length());
                    return;
                } else if (!s.toString().equals(lastVerifyCode)) {
                    lastVerifyCode = s.toString();
                    handleVerifyCode(s.toString());
                }
            }
        });
    }

    /**
     * Fills textCode0 to textCode5, looked up by name: "123" puts 1, 2 and 3 in the first three
     * boxes and clears the rest. At exactly six characters the field's text is submitted with
     * uuid, ticket id and wipe flag; editing back to six characters submits again.
     */
    private void handleVerifyCode(String inputStr) {
        for (int i = 0; i < 6; i++) {
            String textId = "textCode" + i;
            int id = getResources().getIdentifier(textId, "id", getPackageName());
            TextView textView = findViewById(id);
            if (i < inputStr.length()) {
                textView.setText(String.valueOf(inputStr.charAt(i)));
            } else {
                textView.setText("");
            }
        }
        if (inputStr.length() == 6) {
            presenter.doVerify(accountId, editRealVerifyCode.getText().toString(), uuid, ticketId,
                    remoteWipe);
        }
    }

    /**
     * Start timer
     */
    @Override
    public void startTimer() {
        // Disables resend and greys it out until onFinish; start() begins the count again from 60
        // s.
        textResend.setEnabled(false);
        textResend.setTextColor(
                ContextCompat.getColor(this, R.color.settingTextColor));
        countDownTimer.start();
    }

    /**
     * Stop Timer
     */
    @Override
    public void stopTimer() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    class SMSBroadcastReceiver extends BroadcastReceiver {
        private SmsMessage currentSMS;
        private String message;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the SMS-received action it was registered for.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle data = intent.getExtras();
                if (null != data) {
                    // The "pdus" extra holds one raw PDU per message part.
                    Object[] pdusObj = (Object[]) data.get("pdus");
                    if (null != pdusObj) {
                        for (Object aPdusObj : pdusObj) {
                            currentSMS = getIncomingMessage(aPdusObj, data);
                            message = currentSMS.getDisplayMessageBody();
                            // check if sms carries the validation code
                            if (message.contains("Your Letstalk validation code is")) {
                                String[] elements = message.split(" ");
                                String lastWord = elements[elements.length - 1];
                                String verifyCode = lastWord
                                        .substring(0, Math.min(6, lastWord.length()));
                                editRealVerifyCode.setText(verifyCode);
                                // Stop broadcast receiver from broadcasting
                                abortBroadcast();
                                break;
                            }

                        }
                    }
                }
            }

        }

        //From PDU we will get message
        private SmsMessage getIncomingMessage(Object aObject, Bundle bundle) {
            SmsMessage currentSMS;
            // From API 23 the PDU is parsed with the "format" extra that comes with the broadcast;
            // older versions use the one-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String format = bundle.getString("format");
                currentSMS = SmsMessage.createFromPdu((byte[]) aObject, format);
            } else {
                currentSMS = SmsMessage.createFromPdu((byte[]) aObject);
            }
            return currentSMS;
        }
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
        // Registered on every resume and matched by the unregister in onPause.
        registerReceiver(smsBroadcastReceiver,
                new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        showSoftKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops ticks from updating views after the activity is destroyed.
        stopTimer();

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(smsBroadcastReceiver);
    }

    @Override
    public void goMain() {
        // Starts MainActivity in a cleared task; PARAM_SWITCH_ACCOUNT is added only when a main
        // account existed at onCreate.
        MainActivity.cleartInstance();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!oldAccount.isEmpty()) {
            intent.putExtra("PARAM_SWITCH_ACCOUNT", true);
        }
        goActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when set; onCreate reads the same key back.
        if (mUserData != null) {
            outState.putString("mUserData", mUserData.toString());
        }
    }

    @Override
    public void goRestore(JSONObject data) {
        mUserData = data;
        // Request code 47 is matched in onActivityResult.
        goActivityForResult(new Intent(this, ChatRestoreActivity.class),
                47);
    }

    private void showSoftKeyboard() {
        // Posted with a 200 ms delay on the view's thread; it takes focus first and then asks the
        // input method to show the keyboard.
        editRealVerifyCode.postDelayed(() -> {
            editRealVerifyCode.requestFocusFromTouch();
            InputMethodManager lManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            lManager.showSoftInput(editRealVerifyCode, 0);
        }, 200);
    }

    public void backToPrevActivity() {
        // Opens phone entry and then finishes this screen, so back does not return here.
        goBackActivity(new Intent(this, LoginWithPhoneActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result, MainActivity is opened and this screen finishes; only RESULT_OK
        // stores the login data first.
        if (requestCode == 47) {
            if (resultCode == RESULT_OK) {
                restoreLoginData(mUserData);
            }
            goMain();
            finish();
        }
    }

    /**
     * All four fields are read before any write, so a missing or mistyped field throws before
     * anything is stored. Values are stored under userName, the uuid comes from the intent, and
     * the account type is set to 0 under both the name and the id string.
     */
    private void restoreLoginData(JSONObject data) {
        try {
            String userName = data.getString("userName");
            long id = data.getLong("id");
            String token = data.getString("token");
            int password = data.getInt("password");

            PreferenceUtil.getInstance().setMainAccount(userName);
            PreferenceUtil.getInstance().setToken(userName, token);
            Tools.getJwtToken(userName);
            PreferenceUtil.getInstance().setHasPassword(userName, password);
            PreferenceUtil.getInstance().setUUID(userName, uuid);
            PreferenceUtil.getInstance().setAccountId(userName, id);
            Map<String, Integer> accountTypeMap = GlobalData.getAccountTypeMap();
            accountTypeMap.put(userName, 0);
            accountTypeMap.put(String.valueOf(id), 0);
            GlobalData.setAccountTypeMap(accountTypeMap);
        } catch (Exception e) {

        }
    }

}
