/*
 * Lets the user correct the phone number during registration and resend it, then returns the new
 * verification details to the calling screen as an activity result. onCreate reads the
 * registration mode, display name, UUID and other values from the intent extras, and initView
 * shows either the email or the phone frame to match that mode. Verify sends the display name, the
 * typed number and the UUID to presenter.doResentV2. When the presenter calls goRegisterVerifyV2,
 * the screen returns RESULT_OK with the details; Back returns RESULT_CANCELED.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui2.model.RegisterModel;
import com.cymevia.securecomm.ui2.presenter.IRegisterModifyPresenter;
import com.cymevia.securecomm.ui2.presenter.RegisterModifyPresenter;

public class RegisterModifyActivity extends BaseActivity implements IRegisterModifyView {
    private ConstantUtil.RegisterMode registerMode;
    private String phone, email, accountId, displayName, uuid;
    TextView textHint;
    TextView textCountryCode;
    EditText editPhoneNumber, editMail;
    TextView textErrorMessage;
    RelativeLayout framePhoneContent, frameEmailContent;

    private IRegisterModifyPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_modify);
        // Without extras, every one of these fields stays null.
        if (getIntent().getExtras() != null) {
            registerMode = (ConstantUtil.RegisterMode) getIntent().getExtras().getSerializable("PARAM_REGISTER_MODE");
            phone = getIntent().getExtras().getString("PARAM_PHONE");
            email = getIntent().getExtras().getString("PARAM_EMAIL");
            accountId = getIntent().getExtras().getString("PARAM_ACCOUNT_ID");
            displayName = getIntent().getExtras().getString("PARAM_DISPLAY_NAME");
            uuid = getIntent().getExtras().getString("PARAM_UUID");
        }
        presenter = new RegisterModifyPresenter(this, new RegisterModel((SecureCommApplication) getApplication()));
        // initView comes after the extras are read because it uses registerMode, and before
        // viewOnCreate so that presenter callbacks such as setCountryCode find their views bound.
        initView();
        presenter.viewOnCreate();
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
    }

    private void initView() {
        textHint = findViewById(R.id.textHint);
        textCountryCode = findViewById(R.id.textCountryCode);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);
        framePhoneContent = findViewById(R.id.framePhoneContent);
        editMail = findViewById(R.id.editMail);
        frameEmailContent = findViewById(R.id.frameEmailContent);
        textErrorMessage = findViewById(R.id.textErrorMessage);

        findViewById(R.id.textCountryCode).setOnClickListener(onClickListener);
        findViewById(R.id.btnVerify).setOnClickListener(onClickListener);
        findViewById(R.id.btnBack).setOnClickListener(onClickListener);

        // A null or any other mode matches neither branch, so both frames keep the visibility set
        // in the layout.
        if (registerMode == ConstantUtil.RegisterMode.EMAIL) {
            frameEmailContent.setVisibility(View.VISIBLE);
            framePhoneContent.setVisibility(View.INVISIBLE);
        } else if (registerMode == ConstantUtil.RegisterMode.PHONE) {
            frameEmailContent.setVisibility(View.INVISIBLE);
            framePhoneContent.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textCountryCode:
                    goActivityForResult(CountryCodeActivity.class, 12);
                    break;

                case R.id.btnVerify:
                    // Sends the number typed in the phone field together with the display name and
                    // UUID taken from the extras.
                    presenter.doResentV2(displayName, editPhoneNumber.getText().toString(), uuid);
                    break;

                case R.id.btnBack:
                    // Cancelling returns no data, so the caller sees only RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // As on the registration form, 12 is the country-picker request and the code is reloaded
        // whatever the result; here super runs first.
        if (requestCode == 12) {
            presenter.loadCountryCode();
        }
    }

    @Override
    public void showDataErrorDialog(int res) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(res)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    public void goActivityForResult(
            Class<?> cls, int requestCode) {
        // Wraps the class in an Intent for the Intent-taking overload.
        goActivityForResult(new Intent(this, cls), requestCode);
    }

    @Override
    public void goRegisterVerifyV2(String ticketId, String accountId, String phone, String uuid) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_ACCOUNT_ID", accountId);
        bundle.putString("PARAM_PHONE", phone);
        bundle.putString("PARAM_UUID", uuid);
        bundle.putString("PARAM_TICKET_ID", ticketId);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void setCountryCode(String code) {
        textCountryCode.setText(code);
    }
}
