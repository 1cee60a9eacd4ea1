/*
 * Screen where the user types the six-digit SMS verification code during registration. It reads
 * the account id, phone, uuid, ticket id and register mode from the launching intent, and builds a
 * presenter that does the verify and resend calls. Typed or auto-filled input goes through one
 * text watcher. The watcher keeps at most six characters, copies them into six digit boxes, and
 * calls the presenter once all six are present. While the screen is resumed, an SMS receiver can
 * fill the code field from a matching message. A 60-second countdown keeps the resend link
 * disabled, and the presenter moves on through the view callbacks.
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

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.LoginWithSMSModel;
import com.cymevia.securecomm.ui2.model.RegisterModel;
import com.cymevia.securecomm.ui2.presenter.IRegisterVerifyPresenter;
import com.cymevia.securecomm.ui2.presenter.RegisterVerifyPresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class RegisterVerifyActivity extends BaseActivity implements IRegisterVerifyView {
    public static final String PARAM_ACCOUNT_ID = "PARAM_ACCOUNT_ID";
    public static final String PARAM_DISPLAY_NAME = "PARAM_DISPLAY_NAME";
    public static final String PARAM_EMAIL = "PARAM_EMAIL";
    public static final String PARAM_PHONE = "PARAM_PHONE";
    public static final String PARAM_REGISTER_MODE = "PARAM_REGISTER_MODE";
    public static final String PARAM_TICKET_ID = "PARAM_TICKET_ID";
    public static final String PARAM_UUID = "PARAM_UUID";
    private static final String TAG = RegisterVerifyActivity.class.getSimpleName();
    private SMSBroadcastReceiver smsBroadcastReceiver;

    TextView textResend;
    TextView textCodeSendTo;
    EditText editRealVerifyCode;
    ImageButton btnCancel;

    private String accountId;
    private String phone;
    private ConstantUtil.RegisterMode registerMode;
    private String uuid;
    private String lastVerifyCode = "";
    private String ticketId;
    /**
     * Runs for 60000 ms and ticks every 500 ms, with each tick showing the whole seconds left. For
     * example, 59700 ms left shows 59, and 400 ms left shows 0.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            textResend.setText(String.format(RegisterVerifyActivity.this.getString(R.string.sms_resent_time), (int) (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // Re-enables and recolors the resend link; startTimer undoes both.
            textResend.setText(RegisterVerifyActivity.this.getString(R.string.btn_resent));
            textResend.setEnabled(true);
            textResend.setTextColor(Tools.getAttrColor(RegisterVerifyActivity.this, R.attr.color_bg_btn_green_pressed));
        }
    };
    private IRegisterVerifyPresenter presenter;

    //region override method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify);

        if (getIntent().getExtras() != null) {
            // The register mode travels as a Serializable enum extra, and it is passed to the
            // presenter on every verify.
            this.registerMode = (ConstantUtil.RegisterMode) getIntent().getExtras().getSerializable(PARAM_REGISTER_MODE);

            accountId = getIntent().getExtras().getString(PARAM_ACCOUNT_ID);
            phone = getIntent().getExtras().getString(PARAM_PHONE);
            // Converts the raw phone to E.164 using the stored country code. This formatted value
            // is shown in the description and sent to doVerify.
            phone = PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), phone, PhoneNumberUtil.PhoneNumberFormat.E164);
            uuid = getIntent().getExtras().getString(PARAM_UUID);
            ticketId = getIntent().getExtras().getString(PARAM_TICKET_ID);
        }
        // The presenter gets both the register model and the SMS-login model.
        presenter = new RegisterVerifyPresenter(this,
                new RegisterModel((SecureCommApplication) getApplication()),
                new LoginWithSMSModel((SecureCommApplication) getApplication()));

        smsBroadcastReceiver = new SMSBroadcastReceiver();

        // The views must be found in initView before initEvent and startTimer use them. The
        // initial handleVerifyCode("") in initView cannot reach the presenter, because an empty
        // code is shorter than six.
        initView();
        initEvent();
        startTimer();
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
                // Input longer than six characters is undone by restoring lastVerifyCode, with the
                // cursor placed at the end. For example, pasting "1234567" over "123" restores
                // "123". That setText fires this watcher again with text equal to lastVerifyCode,
                // so neither branch acts.
                if (s.length() > 6) {
                    editRealVerifyCode.setText(lastVerifyCode);
                    editRealVerifyCode.setSelection(editRealVerifyCode.getText().length());
                } else if (!s.toString().equals(lastVerifyCode)) {
                    lastVerifyCode = s.toString();
                    handleVerifyCode(s.toString());
                }
            }
        });
    }

    @Override
    public void startTimer() {
        textResend.setEnabled(false);
        textResend.setTextColor(ContextCompat.getColor(this, R.color.settingTextColor));
        countDownTimer.start();
    }

    @Override
    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void goSetNicknameActivity(int couponPage) {
        Intent intent = new Intent(this, SetNickNameActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("PARAM_COUPON_PAGE", couponPage);
        goActivity(intent);
        finish();
    }

    @Override
    public void clearVerifyCode() {
        // Posted to the UI thread so callers on any thread can use it. The empty text passes
        // through the watcher, which blanks the six boxes and resets lastVerifyCode.
        this.runOnUiThread(() -> editRealVerifyCode.setText(""));
    }

    private void initView() {
        textResend = findViewById(R.id.textResend);
        textCodeSendTo = findViewById(R.id.textCodeSendTo);
        editRealVerifyCode = findViewById(R.id.editRealVerifyCode);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(onClickListener);
        textCodeSendTo.setOnClickListener(onClickListener);
        findViewById(R.id.textResend).setOnClickListener(onClickListener);
        findViewById(R.id.frameCodeInput).setOnClickListener(onClickListener);

        String fontColor;
        String codeSendDesc;
        // Dark mode uses a fixed highlight color. Otherwise the theme title color is used with its
        // alpha masked off: "& 0xFFFFFF" keeps only the RGB bits, and "%06X" zero-pads them, so
        // 0xFF202020 becomes "#202020".
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            fontColor = "#7CD543";
            codeSendDesc = getString(R.string.text_verify_desc_dark) + "<font color=" + fontColor + ">" + phone + "</font>" + getString(R.string.text_verify_desc2_dark);

        } else {
            fontColor = String.format("#%06X", Tools.getAttrColor(this, R.attr.color_text_title) & 0xFFFFFF);
            codeSendDesc = getString(R.string.text_verify_desc) + "<font color=" + fontColor + ">" + phone + "</font>" + getString(R.string.text_verify_desc2);
        }
        // Html.fromHtml renders the font tag, so only the phone number is colored.
        textCodeSendTo.setText(Html.fromHtml(codeSendDesc));
        handleVerifyCode("");
    }

    private void handleVerifyCode(String code) {
        // The boxes are looked up by resource name, textCode0 to textCode5, on every call.
        // Characters beyond the code's length are cleared.
        for (int i = 0; i < 6; i++) {
            String textCodeId = "textCode" + i;
            TextView textCodeView = findViewById(getResources().getIdentifier(textCodeId, "id", getPackageName()));
            if (i < code.length()) {
                textCodeView.setText(String.valueOf(code.charAt(i)));
            } else {
                textCodeView.setText("");
            }
        }

        if (code.length() == 6) {
            //handle Submit logic
            String deviceAccount = (phone.isEmpty()) ? accountId : phone;
            presenter.doVerify(registerMode, deviceAccount, ticketId, code, uuid, 1);
        }
    }

    @Override
    public void onBackPressed() {
        backToPrevActivity();
    }

    @Override
    public void goMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 18, the identifiers are replaced from the result extras. This phone is
        // stored as received, without the E.164 formatting applied in onCreate.
        if (requestCode == 18 && data != null && data.getExtras() != null) {
            accountId = data.getExtras().getString(PARAM_ACCOUNT_ID);
            phone = data.getExtras().getString(PARAM_PHONE);
            uuid = data.getExtras().getString(PARAM_UUID);
            ticketId = data.getExtras().getString(PARAM_TICKET_ID);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume, so SMS auto-fill only works while this screen is
        // in the foreground.
        unregisterReceiver(smsBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        // disableMqtt runs before super.onResume.
        disableMqtt();
        super.onResume();
        registerReceiver(smsBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        showSoftKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private void showSoftKeyboard() {
        // Waits 200 ms before focusing the field and showing the keyboard.
        editRealVerifyCode.postDelayed(() -> {
            editRealVerifyCode.requestFocusFromTouch();
            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.showSoftInput(editRealVerifyCode, 0);
        }, 200);
    }
//endregion

    //region listener
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Cancel and a tap on the "code sent to" text both return to the register screen.
                case R.id.btnCancel:
                case R.id.textCodeSendTo:
                    backToPrevActivity();
                    break;
                case R.id.textResend:
                    // Resend uses the current accountId, phone and uuid, which onActivityResult
                    // may have replaced. The timer is not restarted here.
                    presenter.doResentV2(accountId, phone, uuid);
                    break;
                case R.id.frameCodeInput:
                    showSoftKeyboard();
                    break;
                default:
                    break;
            }
        }
    };
    //endregion

    class SMSBroadcastReceiver extends BroadcastReceiver {

        /**
         * Hold the most recently parsed message, overwritten for each PDU.
         */
        private SmsMessage currentSMS;
        private String message;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    if (pdus != null) {

                        for (Object pdu : pdus) {
                            currentSMS = getIncomingMessage(pdu, bundle);
                            // PDUs are handled in order, and the first one that yields a code ends
                            // the loop.
                            message = currentSMS.getDisplayMessageBody();
                            // The message must contain the fixed phrase. The code is the first six
                            // characters of the last space-separated word, so "... is 123456."
                            // gives "123456.", which becomes "123456". Setting the field text
                            // fires the watcher, which submits the code.
                            if (message.contains("Your Letstalk validation code is")) {
                                // the code is the first six characters of the last word
                                String[] phraseArray = message.split(" ");
                                String lastWord = phraseArray.length > 0 ? phraseArray[phraseArray.length - 1] : "";
                                if (lastWord.length() >= 6) {
                                    String code = lastWord.substring(0, 6);
                                    editRealVerifyCode.setText(code);
                                    // abortBroadcast stops later receivers of an ordered broadcast
                                    // from seeing the message.
                                    abortBroadcast();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        @SuppressWarnings("deprecation")
        private SmsMessage getIncomingMessage(Object pdu, Bundle bundle) {
            SmsMessage message;
            // On API 23 and above, the PDU is decoded with the "format" extra; older versions use
            // the single-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String format = bundle.getString("format");
                message = SmsMessage.createFromPdu((byte[]) pdu, format);
            } else
                message = SmsMessage.createFromPdu((byte[]) pdu);
            return message;
        }

    }

    /**
     * Opens the register screen with goBackActivity, then closes this one.
     */
    public void backToPrevActivity() {
        goBackActivity(new Intent(this, RegisterActivity.class));
        finish();
    }
}
