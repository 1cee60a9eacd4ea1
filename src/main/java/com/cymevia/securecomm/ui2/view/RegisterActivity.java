/*
 * Collects a phone number for a new account and passes it to the presenter once the server has
 * accepted it. The send button is enabled only while the number field has text. Pressing it runs
 * verifyPhoneNumber, which prepends the stored country code, parses the result with libphonenumber
 * and asks AccountManager.checkPhoneValid about the "+"-prefixed international form. On status 1
 * the server's returned string becomes formattedPhone and is shown for confirmation; accepting
 * calls presenter.doRegisterV2, and the view callbacks goRegisterVerifyV2 and
 * goLoginWithSMSActivity each finish this screen. The country code is picked in
 * CountryCodeActivity under request code 12 and reloaded through the presenter when that screen
 * returns.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.RegisterModel;
import com.cymevia.securecomm.ui2.presenter.IRegisterPresenter;
import com.cymevia.securecomm.ui2.presenter.RegisterPresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements IRegisterView, TextWatcher {
    private static final String TAG = RegisterActivity.class.getSimpleName();

    public static final String PARAM_MODIFY_MAIL = "PARAM_MODIFY_MAIL";

    private ConstantUtil.RegisterMode currentMode = ConstantUtil.RegisterMode.PHONE;
    private String uuid = "";
    Context mContext;
    IRegisterPresenter presenter;

    TextView textCountryCode;
    TextView textErrorMessage;
    EditText editPhoneNumber;

    RelativeLayout framePhoneContent;

    Button btnSend;
    ImageButton btnCancel;
    TextView textPrivacyPolicy;

    /**
     * The number as returned by the server on a successful check; it is set only on status 1 and
     * read again by the confirm dialog's Yes button.
     */
    String formattedPhone;

    @Override
    public void onBackPressed() {
        // Back goes explicitly to LoginModeActivity instead of popping the task stack, and finish
        // removes this screen so it cannot be returned to.
        Intent intent = new Intent(this, LoginModeActivity.class);
        goBackActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_form_1);
        mContext = this;
        presenter = new RegisterPresenter(this, new RegisterModel((SecureCommApplication) getApplication()));
        // Views are bound before presenter.viewOnCreate, so any view callback the presenter makes
        // during it, such as setCountryCode, finds its fields set.
        initView();
        disableMqtt();
        presenter.viewOnCreate();
    }

    private void initView() {
        textCountryCode = findViewById(R.id.textCountryCode);
        textErrorMessage = findViewById(R.id.textErrorMessage);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);

        framePhoneContent = findViewById(R.id.framePhoneContent);

        btnSend = findViewById(R.id.btnSend);
        btnCancel = findViewById(R.id.btnCancel);

        textPrivacyPolicy = findViewById(R.id.textPrivacyPolicy);

        textErrorMessage.setText("");

        findViewById(R.id.textCountryCode).setOnClickListener(onClickListener);
        findViewById(R.id.btnSend).setOnClickListener(onClickListener);
        findViewById(R.id.btnCancel).setOnClickListener(onClickListener);
        textPrivacyPolicy.setOnClickListener(onClickListener);
        editPhoneNumber.addTextChangedListener(this);

        // The privacy text is three string resources joined, with a separate set for dark mode;
        // the joined string is rendered as HTML, and tapping it opens PrivacyActivity.
        String desc = PreferenceUtil.getInstance().getEnableDarkMode() ?
                getString(R.string.regist_info_desc_dark) + getString(R.string.regist_info_desc2_dark) + getString(R.string.regist_info_desc3_dark) :
                getString(R.string.regist_info_desc) + getString(R.string.regist_info_desc2) + getString(R.string.regist_info_desc3);

        textPrivacyPolicy.setText(Html.fromHtml(desc));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textCountryCode:
                    // Request code 12 is matched in onActivityResult to reload the chosen country
                    // code.
                    goActivityForResult(CountryCodeActivity.class, 12);
                    break;

                case R.id.btnSend:
                    verifyPhoneNumber(editPhoneNumber.getText().toString());
                    break;

                case R.id.btnCancel:
                    Intent intent = new Intent(RegisterActivity.this, LoginModeActivity.class);
                    goBackActivity(intent);
                    finish();
                    break;

                case R.id.textPrivacyPolicy:
                    goPrivacyActivity();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so clearing the field disables send again; whitespace alone
        // counts as text.
        btnSend.setEnabled(editPhoneNumber.getText().length() > 0);
    }

    private void goPrivacyActivity() {
        Intent intent = new Intent(this, PrivacyActivity.class);
        goActivity(intent);
    }

    private void verifyPhoneNumber(String phone) {
//        Add country code before phone number.
        String num = PreferenceUtil.getInstance().getCountryCode() + phone;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        try {
            // The stored country code is also passed to libphonenumber as the default region for
            // the parse.
            phoneNumber = phoneUtil.parse(num, PreferenceUtil.getInstance().getCountryCode());
        } catch(Exception e) {
            // If parsing fails, the number is shown as invalid and nothing is sent to the server.
            e.printStackTrace();
            showErrorMessage(R.string.invalid_phone_number);
            return;
        }

        // Builds the international form from the parsed parts; for example, country code 44 and
        // national number 7911123456 give "+447911123456". The national number is a long, so
        // spaces, dashes and leading zeros from the typed text do not carry over.
        final String account = "+" + String.valueOf(phoneNumber.getCountryCode()) + String.valueOf(phoneNumber.getNationalNumber());

        AccountManager.getInstance().checkPhoneValid(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                // Any failure reading the response, including data that is not a JSONObject or
                // lacks status or message, ends in the service-error toast tagged (-2).
                try {
                    JSONObject jsonObject = (JSONObject) data;
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    // Only status 1 counts as success; any other value is appended to the
                    // service-error text, so status 3 gives the message followed by "(3)".
                    if (status == 1) { // success
                        // The server's message, not the locally built account string, becomes the
                        // number that is confirmed and registered.
                        formattedPhone = message;
                        showConfirmPhoneDialog(formattedPhone);
                        Log.d(TAG, "status: " + status + ", message: " + message);
                    } else {
                        Log.d(TAG, "status: " + status + ", message: " + message);
                        showToast(getString(R.string.info_service_error) + "(" + status + ")");
                    }
                } catch (Exception e) {
                    showToast(getString(R.string.info_service_error) + "(-2)");
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "checkPhoneValid fail (-2)");
                // A request that fails outright is reported with the tag (-1).
                showToast(getString(R.string.info_service_error) + "(-1)");
            }
        }, account);
    }

    private void showConfirmPhoneDialog(final String phone) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(String.format(getString(R.string.confirm_phone_number), phone))
                .setPositiveButton(getString(R.string.btn_yes), (dialog, which) -> {
                    // Reads formattedPhone rather than the phone argument, which holds the same
                    // value when the dialog opens; the UUID comes from Tools.getUUID for that
                    // number. The Edit button has no listener, so it only closes the dialog and
                    // leaves the typed number for correction.
                    presenter.doRegisterV2(getString(R.string.default_nick_name), formattedPhone, Tools.getUUID(formattedPhone));
                }).setNegativeButton(getString(R.string.btn_edit), null)
                .show();
    }

    public void showErrorMessage(int msg) {
        textErrorMessage.setText(msg);
        // setCompoundDrawablesWithIntrinsicBounds takes left, top, right and bottom, so each field
        // gets an icon on its right and the error underline drawable in its bottom slot.
        editPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_cross_gray26), getDrawable(R.drawable.light_bg_edit_text_bottom_error));
        textCountryCode.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_arrow_down), getDrawable(R.drawable.light_bg_edit_text_bottom_error));
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
    }

    @Override
    public void showToast(int resId) {
        // The int form of showToast appears as the inline error under the number field, not as a
        // toast.
        showErrorMessage(resId);
    }

    @Override
    public void goRegisterVerifyV2(String accountId, String phone, String uuid, String ticketId) {
        // Passes the account id, number, UUID and ticket id on to verification, then finishes so
        // Back does not return to this form.
        Intent intent = new Intent(this, RegisterVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_ACCOUNT_ID", accountId);
        bundle.putString("PARAM_PHONE", phone);
        bundle.putString("PARAM_UUID", uuid);
        bundle.putString("PARAM_TICKET_ID", ticketId);
        intent.putExtras(bundle);
        goActivity(intent);
        finish();
    }

    @Override
    public void setCountryCode(String code) {
        textCountryCode.setText(code);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The country code is reloaded whatever the result code, so cancelling the picker also
        // triggers the reload; this happens before super.
        if (requestCode == 12) {
            presenter.loadCountryCode();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goLoginWithSMSActivity(String accountId, String uuid, String ticketId, int loginMode) {
        // loginMode travels under the PARAM_REMOTE_WIPE key; as with verification, this screen
        // finishes after starting the SMS login.
        Intent intent = new Intent(this, LoginSMSActivity.class);
        intent.putExtra("PARAM_ACCOUNT_ID", accountId);
        intent.putExtra("PARAM_REMOTE_WIPE", loginMode);
        intent.putExtra("PARAM_UUID", uuid);
        intent.putExtra("PARAM_TICKET_ID", ticketId);
        goActivity(intent);
        finish();
    }
}
