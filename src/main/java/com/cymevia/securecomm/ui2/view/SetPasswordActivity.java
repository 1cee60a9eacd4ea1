/*
 * Lets a signed-in user set a first password or skip straight to the main screen. An input filter
 * and a text watcher on the password field keep out spaces, cap input at 100 characters and enable
 * Send only from 8 characters. Send hashes the text with SHA-384 and passes it to
 * AccountManager.changePassword. The response listener then closes the progress dialog and either
 * records that the account has a password and opens MainActivity, or shows the returned status.
 * Cancel and the back key both lead to SetEmailActivity.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.ui.util.HashUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.widget.CustomEditPasswordText;

public class SetPasswordActivity extends BaseActivity {

    SecureCommApplication application;

    CustomEditPasswordText editPassword;
    TextView textSetLater;
    Button btnSend;
    ImageButton btnCancel;
    TextView textErrorMessage;

    /**
     * One listener serves all three controls and tells them apart by view id. "Set later" opens
     * the main screen without any request.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textSetLater:
                    goMainActivity();
                    break;
                case R.id.btnSend:
                    String password = editPassword.getText().toString();
                    // A leading or trailing space shows an error under the field instead of
                    // sending anything.
                    if (password.startsWith(" ") || password.endsWith(" ")){
                        showErrorMessage(R.string.msg_space_error);
                    }else {
                        setPassword(password);
                    }
                    break;
                case R.id.btnCancel:
                    backToPrevActivity();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        application = (SecureCommApplication)getApplication();
        initView();
        initEvent();
    }

    private void initView() {
        editPassword = findViewById(R.id.editPassword);
        textSetLater = findViewById(R.id.textSetLater);
        btnSend = findViewById(R.id.btnSend);
        btnCancel = findViewById(R.id.btnCancel);
        textErrorMessage = findViewById(R.id.textErrorMessage);

        // Clears the error line so the screen starts without a message.
        textErrorMessage.setText("");
    }

    private void initEvent() {
        btnSend.setOnClickListener(onClickListener);
        textSetLater.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);

        // setFilters replaces the field's whole filter array, so any filters set by the layout no
        // longer apply.
        editPassword.setFilters(new InputFilter[]{editTextFilter()});

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only from 8 characters, so 7 characters disable it and 8 enable
                // it. This runs only after an edit, so the button's first state comes from the
                // layout.
                if (editPassword.getText().length() < 8) {
                    btnSend.setEnabled(false);
                } else {
                    btnSend.setEnabled(true);
                }

            }
        });
    }

    // Rejects spaces and input beyond 100 characters
    private InputFilter editTextFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null tells the framework to insert the source unchanged. Any non-null
                // return replaces the insertion, so keepOriginal stays true only when every
                // character passes and the length stays within limits.
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                // If the resulting text would exceed 100 characters, all of the insertion is dropped
                // and replaced by the empty builder. For example, pasting 5 characters into a
                // 98-character field gives 103, so nothing is inserted.
                if ((dest.length() - (dend - dstart) + (end - start)) > 100) {
                    keepOriginal = false;
                } else {
                    // Disallowed characters are dropped one by one, so pasting "ab cd" inserts
                    // "abcd".
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (isCharAllowed(c)) {
                            sb.append(c);
                        } else {
                            keepOriginal = false;
                        }
                    }

                }

                if (keepOriginal) {
                    return null;
                } else {
                    // A styled source gets its spans copied onto the filtered text so the
                    // insertion keeps its styling.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            // The single-character string is compared with " ", so only the plain space is
            // rejected. Tabs and other whitespace pass.
            private boolean isCharAllowed(char c) {
                //only character " " will return false
                if (String.valueOf(c).equals(" ")) {
                    return false;
                } else {
                    return true;
                }

            }
        };
    }

    private AccountManager.OnResponseListener changePasswordFirstTimeResponseListener = new AccountManager.OnResponseListener() {
        @Override
        public void onRequestSuccess(Object o) {
            hideProgressDialog();

            DefaultData data = (DefaultData)o;
            // Status 1 is the only success case. It stores the has-password flag as 1 for this
            // account before leaving. Any other status stays on this screen and appends the code
            // to the message, for example "... (3)".
            if(data.getStatus() == 1) {
                PreferenceUtil.getInstance().setHasPassword(account, 1);

                goMainActivity();
            }else{
                String errorMsg = getString(R.string.info_service_error) + " ("+ data.getStatus() +")";
                Toast.makeText(SetPasswordActivity.this, errorMsg,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestFail(Exception e) {
            hideProgressDialog();
            showToast(R.string.info_service_error, 1);
        }
    };

    private void setPassword(String password) {
        // The dialog opens before the request, and both callbacks of the response listener close
        // it.
        showProgressDialog();

        // Only the SHA-384 hash goes to changePassword, after an empty string argument, together
        // with the account's stored token and UUID.
        String actualPassword = HashUtil.getSHA384(password);
        AccountManager.getInstance().changePassword(changePasswordFirstTimeResponseListener,
                account, "",
                actualPassword, PreferenceUtil.getInstance().getToken(account),
                PreferenceUtil.getInstance().getUUID(account));
    }

    public void backToPrevActivity() {
        // Starts SetEmailActivity explicitly and finishes this one, so this screen does not stay
        // in the stack.
        Intent intent = new Intent(this, SetEmailActivity.class);
        goBackActivity(intent);
        finish();
    }

    @Override
    public void goBackActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void goMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the current task, so back from MainActivity
        // cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goActivity(intent);
        finish();
    }

    public void showErrorMessage(int resId) {
        textErrorMessage.setText(resId);
        // Puts the error drawable in the bottom compound position of the field next to the
        // message.
        editPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.light_bg_edit_text_bottom_error));
        editPassword.setInputTypeView();
    }

    @Override
    protected void onResume() {
        // disableMqtt runs on every resume, before the superclass's onResume.
        disableMqtt();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same route as the cancel button.
        backToPrevActivity();
    }
}
