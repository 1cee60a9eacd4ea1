/*
 * Runs phone-number verification on one screen in two stages: a phone-entry frame and a six-digit
 * code frame. The activity is only the view, and each user action goes to the presenter, which
 * answers through the show and set callbacks. Typing the phone number goes through
 * checkPhoneNumber and may come back as setFormattedPhoneNumber. Verify leads to doPreVerify, then
 * the confirm dialog, then doVerify. The code is typed into a hidden field that is mirrored into
 * six boxes, or it is filled by the SMS receiver while the screen is resumed, then passed to
 * doSubmit.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.presenter.IVerifyPhonePresenter;
import com.cymevia.securecomm.ui2.presenter.VerifyPhonePresenter;

public class VerifyPhoneActivity extends BaseActivity implements IVerifyPhoneView {
    private static final String TAG = VerifyPhoneActivity.class.getSimpleName();
    /**
     * Intent extra key: when true, the toolbar shows the change-number title and a successful
     * verification returns RESULT_OK to the caller.
     */
    public static final String PARAM_CHANGE_NUMBER = "PARAM_CHANGE_NUMBER";
    Toolbar toolbar;

    TextView textCountryCode;
    EditText editPhone;
    RelativeLayout framePhoneNumber;
    TextView textResend;

    RelativeLayout frameVerifyPhone;
    Button btnSubmit;
    EditText editRealVerifyCode;

    private IVerifyPhonePresenter presenter;

    /**
     * Last accepted code text, at most six characters, put back whenever an edit pushes the field
     * past six.
     */
    private String lastVerifyCode = "";
    private boolean changeNumber = false;
    /**
     * Changed only by the presenter through setEnableResentSMS; until then, taps on the resend
     * text do nothing.
     */
    private boolean enableResentSMS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        this.changeFontSize = false;
        // The flag is read only when the intent carries extras; otherwise changeNumber stays
        // false.
        if (getIntent().getExtras() != null) {
            this.changeNumber = getIntent().getBooleanExtra(PARAM_CHANGE_NUMBER, false);
        }
        // The presenter must exist before initView, because initView calls
        // presenter.loadCountryCode.
        presenter = new VerifyPhonePresenter(this, this, account);
        // The receiver is created here but registered only in onResume.
        smsBroadcastReceiver = new SMSBroadcastReceiver();

        initView();
        initEvent();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        textCountryCode = findViewById(R.id.textCountryCode);
        editPhone = findViewById(R.id.editPhone);
        framePhoneNumber = findViewById(R.id.framePhoneNumber);
        textResend = findViewById(R.id.textResend);

        frameVerifyPhone = findViewById(R.id.frameVerifyPhone);
        btnSubmit = findViewById(R.id.btnSubmit);
        editRealVerifyCode = findViewById(R.id.editRealVerifyCode);

        findViewById(R.id.btnVerify).setOnClickListener(onClickListener);
        findViewById(R.id.frameCodeInput).setOnClickListener(onClickListener);
        btnSubmit.setOnClickListener(onClickListener);
        textResend.setOnClickListener(onClickListener);
        textCountryCode.setOnClickListener(onClickListener);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (changeNumber) {
            toolbar.setTitle(getString(R.string.change_number));
        }

        presenter.loadCountryCode();
        // Clearing the six digit boxes also disables submit, so the button starts disabled.
        handleVerifyCode("");
        textCountryCode.setSelected(true);
        textCountryCode.setSingleLine(true);
    }

    @Override
    public void showConfirmPhoneDialog(String phoneNumber) {
        String dialogText = String.format(getString(R.string.confirm_phone_number), phoneNumber);
        new AlertDialog.Builder(this).setTitle("").
                setMessage(dialogText).
                setPositiveButton(getString(R.string.btn_yes), (dialog, which) -> {
                    // Sends the phone field's text as it is when Yes is tapped, not the
                    // phoneNumber string shown in the message.
                    presenter.doVerify(editPhone.getText().toString());
                }).
                setNegativeButton(getString(R.string.btn_edit), null).
                show();
    }

    @Override
    public void showInvalidPhoneDialog(String phoneNumber) {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.invalid_phone_number)).
                setPositiveButton(getString(R.string.btn_ok), null).
                show();
    }

    @Override
    public void showReachMaxDialog() {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.phone_binding_reach_max)).
                setPositiveButton(getString(R.string.btn_ok), null).
                show();
    }

    @Override
    public void showBindingFailDialog() {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.binding_fail)).
                setPositiveButton(getString(R.string.btn_ok), null).
                show();
    }

    @Override
    public void showBindingDuplicatedDialog() {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.msg_phone_bind_duplicated)).
                setPositiveButton(getString(R.string.btn_ok), null).
                show();
    }

    @Override
    public void showRetryBindingDialog(int sec) {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.retry_binding, sec)).
                setCancelable(false).
                setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.startSMSTimer();
                    }
                }).
                show();
    }

    @Override
    public void showIncorrectVerifyCode() {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.text_invalid_validation_code)).
                setPositiveButton(getString(R.string.btn_ok), null).
                show();
    }

    private String getVerifyCode() {
        return editRealVerifyCode.getText().toString();
    }

    /**
     * Waits 200 ms after the call before focusing the hidden code field and opening the keyboard.
     */
    private void showSoftKeyboard() {
        // use postDelayed to wait view ready, or request focus is fail.
        editRealVerifyCode.postDelayed(() -> {
            editRealVerifyCode.requestFocusFromTouch();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editRealVerifyCode, 0);
        }, 200);
    }

    /**
     * Builds an explicit Intent for the class and hands it to the Intent overload with the same
     * request code.
     */
    public void goActivityForResult(Class activityClass, int requestCode) {
        Intent goIntent = new Intent(this, activityClass);
        goActivityForResult(goIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 is the country picker; the country code is reloaded whatever the
        // resultCode, including a cancel.
        if (requestCode == 12)
            presenter.loadCountryCode();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setCountryCode(String text) {
        textCountryCode.setText(text);
    }

    @Override
    public void showPhoneFrame() {
        toolbar.setTitle(R.string.phone_number);
        framePhoneNumber.setVisibility(View.VISIBLE);
        frameVerifyPhone.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showVerifyFrame() {
        toolbar.setTitle(R.string.verify_phone_number);
        framePhoneNumber.setVisibility(View.INVISIBLE);
        frameVerifyPhone.setVisibility(View.VISIBLE);

        showSoftKeyboard();
    }

    @Override
    public void setResentTextColor(int colorId) {
        textResend.setTextColor(ContextCompat.getColor(this, colorId));
    }

    @Override
    public void setResentText(String text) {
        textResend.setText(text);
    }

    @Override
    public void setEnableResentSMS(boolean enableResentSMS) {
        this.enableResentSMS = enableResentSMS;
    }

    @Override
    public void enableSubmitVerifyCode() {
        btnSubmit.setEnabled(true);
        btnSubmit.setBackgroundResource(R.drawable.button_selector);
    }

    @Override
    public void disableSubmitVerifyCode() {
        btnSubmit.setEnabled(false);
        btnSubmit.setBackgroundResource(R.drawable.disable_button_selector);
    }

    @Override
    public void showResentSMSDialog() {
        new AlertDialog.Builder(this).setTitle("").
                setMessage(getString(R.string.confirm_resent_sms)).
                setPositiveButton(getString(R.string.btn_ok), null).
                show();
    }

    @Override
    public void showVerifySuccessDialog(String account) {
        String showTxt;
        if (changeNumber) {
            showTxt = String.format(getString(R.string.change_phone_success), account);
            // The result is set before the dialog, so it is already in place when
            // finishWithAnimate closes the screen.
            setResult(RESULT_OK);
        } else {
            showTxt = String.format(getString(R.string.verify_phone_success), account);
        }
        new AlertDialog.Builder(this).setTitle("").
                setMessage(showTxt).
                setCancelable(false).
                setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                    finishWithAnimate();
                }).
                show();
    }

    @Override
    public void setFormattedPhoneNumber(String formattedPhoneNumber) {
        // Setting the text fires afterTextChanged, then checkPhoneNumber, which can call this
        // method again; the equality check ends that loop. The cursor moves to the end, so "0912
        // 345 678" puts it at 12.
        if (!editPhone.getText().toString().equals(formattedPhoneNumber)) {
            editPhone.setText(formattedPhoneNumber);
            editPhone.setSelection(formattedPhoneNumber.length());
        }
    }

    private void initEvent() {
        editPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                presenter.checkPhoneNumber(s.toString());
            }
        });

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
                // A seventh character is rejected: with lastVerifyCode "123456", typing "7" gives
                // "1234567", which is reset to "123456". That reset fires the watcher again with
                // length 6 and takes the else branch.
                if (s.length() > 6) {
                    editRealVerifyCode.setText(lastVerifyCode);
                    editRealVerifyCode.setSelection(editRealVerifyCode.getText().length());
                } else {
                    // Every accepted edit refreshes lastVerifyCode and redraws the six boxes.
                    lastVerifyCode = s.toString();
                    handleVerifyCode(s.toString());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the presenter's resend timer so it does not outlive the activity.
        presenter.stopSMSTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the SMS listener runs only while
        // the screen is in the foreground. The two calls must stay paired, because unregistering a
        // receiver that was not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsBroadcastReceiver, filter);

        // use postDelayed to wait view ready, or request focus is fail.
        editPhone.postDelayed(new Runnable() {
            @Override
            public void run() {
                editPhone.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editPhone, 0);
            }
        }, 200);
    }

    private void handleVerifyCode(String code) {
        // Finds the boxes textCode0 to textCode5 by resource name. For code "42", textCode0 shows
        // "4", textCode1 shows "2", the other four are blank, and submit stays disabled.
        for (int cc = 0; cc<6; cc++) {
            String id = "textCode"+cc;
            TextView textCode = findViewById(getResources().getIdentifier(id, "id", getPackageName()));
            if (cc < code.length()) {
                textCode.setText(String.valueOf(code.charAt(cc)));
            } else {
                textCode.setText("");
            }
        }

        // Only exactly six characters enable submit.
        if (code.length() == 6) {
            enableSubmitVerifyCode();
        } else {
            disableSubmitVerifyCode();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(smsBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A single listener handles all five clickable views by their id.
            switch (v.getId()) {
                case R.id.btnVerify:
                    presenter.doPreVerify(editPhone.getText().toString());
                    break;
                case R.id.btnSubmit:
                    presenter.doSubmit(getVerifyCode());
                    break;
                case R.id.textCountryCode:
                    // Request code 12 must match the check in onActivityResult so the country code
                    // reloads on return.
                    goActivityForResult(CountryCodeActivity.class, 12);
                    break;
                case R.id.textResend:
                    if (enableResentSMS) {
                        presenter.doResendSMS();
                    }
                    break;
                // Tapping the box row moves focus to the hidden code field and opens the keyboard.
                case R.id.frameCodeInput:
                    showSoftKeyboard();
                    break;
            }
        }
    };

    /**
     * Reads incoming SMS PDUs and looks for a message with the fixed validation-code phrase. It
     * takes that message's last space-separated word, cut to six characters, puts it in the code
     * field and submits it.
     */
    class SMSBroadcastReceiver extends BroadcastReceiver {
        private SmsMessage currentSMS;
        private String message;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                //处理短信
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The pdus extra holds the raw PDUs of the message; a long message arrives as
                    // several.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus != null) {
                        for (Object pdu : pdus) {
                            currentSMS = getIncomingMessage(pdu, bundle);
                            message = currentSMS.getDisplayMessageBody();
                            // Messages without the phrase are skipped, and the loop moves to the
                            // next PDU.
                            if (message.contains("Your Letstalk validation code is")) {
                                // For "... code is 123456", splitting on spaces gives the last
                                // token "123456". The cap to six drops trailing characters, so
                                // "123456." becomes "123456".
                                String code = message.split(" ")[message.split(" ").length-1];
                                code = code.substring(0, Math.min(6, code.length()));
                                // setText fires the code watcher, which updates lastVerifyCode and
                                // the boxes, so getVerifyCode then reads the code just set.
                                editRealVerifyCode.setText(code);
                                presenter.doSubmit(getVerifyCode());

                                // For an ordered broadcast this stops delivery to lower-priority
                                // receivers; break ends the loop after the first match.
                                abortBroadcast(); // cancel the broadcast
                                break;
                            }
                        }
                    }
                }
            }
        }

        private SmsMessage getIncomingMessage(Object pdu, Bundle bundle) {
            SmsMessage currentSMS;
            // From API 23 the PDU is decoded with the broadcast's format extra, "3gpp" or "3gpp2";
            // older versions use the single-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String format = bundle.getString("format");
                currentSMS = SmsMessage.createFromPdu((byte[]) pdu, format);
            } else {
                currentSMS = SmsMessage.createFromPdu((byte[]) pdu);
            }
            return currentSMS;

        }
    }
    /**
     * Assigned in onCreate, registered in onResume and unregistered in onPause.
     */
    private SMSBroadcastReceiver smsBroadcastReceiver;
}
