/*
 * Collects an optional email address during onboarding and submits it to the account service
 * before moving on to password setup. Views are bound in initView and wired in initEvent. Every
 * click goes through one shared listener, which either goes back, sends the email, or skips ahead
 * with "set later". A send first checks the address format locally and then calls
 * AccountManager.changeEmail. The asynchronous reply decides between a confirmation dialog, an
 * inline error or a toast.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class SetEmailActivity extends BaseActivity {

    EditText editEmail;

    TextView textSetLater;

    Button btnSend;

    ImageButton btnCancel;

    TextView textErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email);

        initView();
        initEvent();
    }

    private void initView() {
        editEmail = findViewById(R.id.editEmail);
        textSetLater = findViewById(R.id.textSetLater);
        btnSend = findViewById(R.id.btnSend);
        btnCancel = findViewById(R.id.btnCancel);
        textErrorMessage = findViewById(R.id.textErrorMessage);
        // Starts with an empty error line so no message shows until showErrorMessage fills it.
        textErrorMessage.setText("");
    }

    private void initEvent() {
        btnSend.setOnClickListener(onClickListener);
        textSetLater.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);
        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only while the field holds at least one character, whether or
                // not it is a valid address; format is checked later in setEmail.
                btnSend.setEnabled(editEmail.getText().length() > 0);
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btnCancel) {
                backToPrevActivity();
            } else if (id == R.id.btnSend) {
                setEmail();
            } else if (id == R.id.textSetLater) {
                goSetPasswordActivity();
            }
        }
    };

    private void setEmail() {
        // An address rejected by RegexUtil.checkMail never reaches the server: the inline error is
        // shown and no progress dialog is opened.
        if (!RegexUtil.checkMail(editEmail.getText().toString())) {
            showErrorMessage(R.string.msg_mail_rule3);
            return;
        }

        showProgressDialog();
        AccountManager.getInstance().changeEmail(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideProgressDialog();
                DefaultData data = (DefaultData) response;
                // Status 1 means the change was accepted; the next screen is reached only through
                // the dialog's OK button, so the user has to acknowledge the check-your-email
                // message first.
                if (data.getStatus() == 1) {
                    // The dialog is built only while the activity is resumed; if the reply arrives
                    // while it is paused, no dialog appears and no navigation happens.
                    if (Tools.isActivityResumed(SetEmailActivity.this)) {
                        new AlertDialog.Builder(SetEmailActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_check_email))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        goSetPasswordActivity();
                                    }
                                }).show();
                    }
                } else if (data.getStatus() == 34) {
                    showErrorMessage(R.string.msg_email_duplicated);
                } else {
                    // Any other status is appended to the error text, so a reply with status 5
                    // shows the service error message followed by " (5)".
                    showToast(getString(R.string.info_service_error) + " (" + data.getStatus() + ")");
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            }
        }, account, PreferenceUtil.getInstance().getToken(account), editEmail.getText().toString());
    }

    public void showErrorMessage(int resId) {
        textErrorMessage.setText(resId);
        // Marks the field as invalid by putting a cross icon on its right side and an error
        // underline as its bottom drawable, next to the message text.
        editEmail.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_cross_gray26), getDrawable(R.drawable.light_bg_edit_text_bottom_error));
    }

    /**
     * Starts a new SetNickNameActivity instead of just finishing, because SetNickNameActivity
     * finishes itself when it opens this screen, leaving nothing beneath to return to.
     */
    public void backToPrevActivity() {
        Intent intent = new Intent(SetEmailActivity.this, SetNickNameActivity.class);
        goBackActivity(intent);
        finish();
    }

    @Override
    public void goBackActivity(Intent intent) {
        startActivity(intent);
        // Uses right-side slide animations so going back looks like the reverse of a forward move.
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    public void goSetPasswordActivity() {
        Intent intent = new Intent(SetEmailActivity.this, SetPasswordActivity.class);
        goActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the same path as the cancel button, so it reopens the nickname screen
        // rather than closing the task.
        backToPrevActivity();
    }
}
