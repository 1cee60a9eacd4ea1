/*
 * Collects a phone number and hands it to a presenter, which both loads the country code shown
 * beside the field and runs the login check. The presenter then calls back into this view to show
 * a message under the field, open the SMS code screen, ask the user to confirm an account change,
 * or open registration verification. The activity keeps only the remote-wipe mode read from its
 * intent and forwards it unchanged with each check. MQTT is switched off on create and again on
 * every resume, so it stays off while this screen is shown. Both forward routes and the back route
 * finish this activity.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui2.model.LoginWithPhoneModel;
import com.cymevia.securecomm.ui2.presenter.ILoginWithPhonePresenter;
import com.cymevia.securecomm.ui2.presenter.LoginWithPhonePresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

/**
 * Login with a phone number. The number is prefixed with the stored country code and checked by
 * the server; a known number continues to the SMS code screen, an unknown one is registered and
 * goes to verification.
 */
public class LoginWithPhoneActivity extends BaseActivity implements ILoginWithPhoneView, TextWatcher {
    private static final String TAG = LoginWithPhoneActivity.class.getSimpleName();

    /**
     * Login mode passed on to the SMS screen (remote wipe of the other device). Plain login when
     * absent.
     */
    public static final String PARAM_REMOTE_WIPE = "PARAM_REMOTE_WIPE";

    private ILoginWithPhonePresenter presenter;
    /**
     * Stays 0 when the intent has no extras or no PARAM_REMOTE_WIPE entry, because the current
     * value is passed to getIntExtra as its default.
     */
    private int remoteWipe = 0;

    TextView textCountryCode;
    TextView textErrorMessage;
    EditText editPhoneNumber;
    Button btnSend;
    ImageButton btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_phone);
        disableMqtt();

        if (getIntent().getExtras() != null) {
            remoteWipe = getIntent().getIntExtra(PARAM_REMOTE_WIPE, remoteWipe);
        }

        presenter = new LoginWithPhonePresenter(this, new LoginWithPhoneModel((SecureCommApplication) getApplication()));
        initView();
        // Runs only after initView, since the answer may arrive through setCountryCode, which
        // needs textCountryCode already looked up.
        presenter.loadCountryCode();
    }

    private void initView() {
        textCountryCode = findViewById(R.id.textCountryCode);
        textErrorMessage = findViewById(R.id.textErrorMessage);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);
        btnSend = findViewById(R.id.btnSend);
        btnCancel = findViewById(R.id.btnCancel);

        textErrorMessage.setText("");
        // Send starts disabled, and afterTextChanged enables it once the field holds at least one
        // character, so an empty number is never sent from this screen.
        btnSend.setEnabled(false);
        editPhoneNumber.addTextChangedListener(this);

        // Request code 12 is matched in onActivityResult to reload the code picked on the country
        // list.
        textCountryCode.setOnClickListener(v -> goActivityForResult(new Intent(this, CountryCodeActivity.class), 12));
        btnSend.setOnClickListener(v -> {
            // Clears the previous error before each check so an old message does not stay beside a
            // new result.
            textErrorMessage.setText("");
            presenter.checkLogin(editPhoneNumber.getText().toString(), remoteWipe);
        });
        btnCancel.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The country code is reloaded for any result code, including cancel.
        if (requestCode == 12) {
            presenter.loadCountryCode();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the login mode chooser rather than whatever is below on the stack,
        // and finishing removes this screen.
        goBackActivity(new Intent(this, LoginModeActivity.class));
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting the last digit makes the length 0 and disables Send again; typing one digit
        // makes it 1 and enables it.
        btnSend.setEnabled(editPhoneNumber.getText().length() > 0);
    }

    @Override
    public void showToast(int resId) {
        // Messages about the number are shown under the field rather than as toasts.
        textErrorMessage.setText(resId);
    }

    @Override
    public void setCountryCode(String code) {
        textCountryCode.setText(code);
    }

    /**
     * Called by the presenter as (changeAccount, phoneNumber, uuid, ticketId, remoteWipe).
     */
    @Override
    public void goLoginWithSMSActivity(boolean changeAccount, String phoneNumber, String uuid, String ticketId, int remoteWipe) {
        Intent intent = new Intent(this, LoginSMSActivity.class);
        // phoneNumber is whatever the presenter passes back, stored as the SMS screen's account
        // id; remoteWipe is also the presenter's value, not this activity's field.
        intent.putExtra(LoginSMSActivity.PARAM_ACCOUNT_ID, phoneNumber);
        intent.putExtra(LoginSMSActivity.PARAM_REMOTE_WIPE, remoteWipe);
        intent.putExtra(LoginSMSActivity.PARAM_UUID, uuid);
        intent.putExtra(LoginSMSActivity.PARAM_TICKET_ID, ticketId);
        intent.putExtra(LoginSMSActivity.PARAM_CHANGE_ACCOUNT, changeAccount);
        goActivity(intent);
        finish();
    }

    @Override
    public void showChangeAccountDialog(boolean isTokenAccount, String email, String phone, int main) {
        // Only phone and main feed the login. Yes calls doLogin with changeAccount true, a UUID
        // derived from the phone by Tools.getUUID, and main as the last argument. Cancel only
        // closes the dialog, leaving the user on this screen.
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(String.format(getString(R.string.confirm_phone_number), phone))
                .setPositiveButton(getString(R.string.btn_yes), (dialog, which) ->
                        presenter.doLogin(true, phone, Tools.getUUID(phone), main))
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Called by the presenter as (nickName, phoneNumber, uuid, ticketId) after an unknown number
     * was registered.
     */
    @Override
    public void goRegisterVerifyV2(String accountId, String phone, String uuid, String ticketId) {
        Intent intent = new Intent(this, RegisterVerifyActivity.class);
        // The extras are written under literal key names, so the names must stay in step with the
        // keys the verification screen reads.
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_ACCOUNT_ID", accountId);
        bundle.putString("PARAM_PHONE", phone);
        bundle.putString("PARAM_UUID", uuid);
        bundle.putString("PARAM_TICKET_ID", ticketId);
        intent.putExtras(bundle);
        goActivity(intent);
        finish();
    }
}
