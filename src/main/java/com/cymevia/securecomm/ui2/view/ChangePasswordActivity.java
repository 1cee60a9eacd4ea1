/*
 * Password set and change screen, driven by a ChangePasswordMode extra and backed by the
 * ChangePasswordPresenter it creates. It implements the IChangePasswordView callbacks:
 * backToSetting, goMain, getNewPassword and setErrorMessage. onCreate reads the extras and builds
 * the presenter with the account name and mode, then initView wires three fields, each
 * re-validated on every keystroke with its message written into a matching hint TextView. The
 * change button takes either the first-time path (registration modes, or no password stored yet)
 * or the full change that also passes the old password. The forgot-password link and the later
 * button lead to the reset screen or to the main screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.ChangePasswordPresenter;
import com.cymevia.securecomm.ui2.presenter.IChangePasswordPresenter;

public class ChangePasswordActivity extends BaseActivity implements IChangePasswordView {
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();

    /**
     * Inclusive length bounds used by the three check methods; the submit handler checks only the
     * minimum.
     */
    public static final int TEXT_MIN_LENGTH = 8;
    public static final int TEXT_MAX_LENGTH = 100;

    /**
     * These defaults are kept when an extra is absent, since getString falls back to the current
     * value.
     */
    private String verifyCode = "";
    private String accountName = "";
    /**
     * Replaced only when the PARAM_MODE extra is actually a ChangePasswordMode.
     */
    private ConstantUtil.ChangePasswordMode mode = ConstantUtil.ChangePasswordMode.NormalChange;

    private Toolbar toolbar;
    private TextView editTextOldPasswordHint;
    private TextView editTextNewPasswordHint;
    private TextView editTextRePasswordHint;

    private EditText editTextOldPassword;
    private EditText editTextNewPassword;
    private EditText editTextRePassword;
    private Button btnLater;
    private TextView textForgotPassword;

    /**
     * Set to 1 when opened from the profile. It picks the title and the old-password visibility,
     * and it is forwarded to the reset screen.
     */
    private int fromMeProfile = 0;

    public static final String PARAM_PASSWORD = "PARAM_PASSWORD";
    public static final String PARAM_ACCOUNT_ID = "PARAM_ACCOUNT_ID";
    public static final String PARAM_MODE = "PARAM_MODE";
    public static final String PARAM_FROM_ME_PROFILE = "PARAM_FROM_ME_PROFILE";

    IChangePasswordPresenter changePasswordPresenter;

    /**
     * One listener serves the change button, the later button and the forgot-password link,
     * switching on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnChangePassword:
                    String oldPassword = editTextOldPassword.getText().toString();
                    String newPassword = editTextNewPassword.getText().toString();
                    String rePassword = editTextRePassword.getText().toString();

                    if (mode == ConstantUtil.ChangePasswordMode.LoginForceChange) {

                    } else if (mode == ConstantUtil.ChangePasswordMode.RegisterForceChange || mode == ConstantUtil.ChangePasswordMode.RegisterNotForceChange || PreferenceUtil.getInstance().getHasPassword(account) != 1) {
                        // Registration modes, or any account whose stored has-password value is
                        // not 1, set a password without an old one. Nothing is sent if either new
                        // field is shorter than TEXT_MIN_LENGTH. Matching, spaces and the maximum
                        // are not checked at this point.
                        if (newPassword.length() >= TEXT_MIN_LENGTH && rePassword.length() >= TEXT_MIN_LENGTH) {
                            changePasswordPresenter.doChangePasswordFirstTime(newPassword, rePassword);
                        }
                    } else {
                        // A normal change on an account that has a password also sends the old
                        // password. The same minimum length applies to the two new fields.
                        if (newPassword.length() >= TEXT_MIN_LENGTH && rePassword.length() >= TEXT_MIN_LENGTH) {
                            changePasswordPresenter.doChangePassword(oldPassword, newPassword, rePassword);
                        }
                    }

                    break;
                case R.id.btnLater:
                    showSetPasswordHint();

                    break;
                case R.id.textForgotPassword:
                    // With no email on file, the user is offered the choice to leave this screen
                    // instead of opening the reset flow.
                    if (PreferenceUtil.getInstance().getMail(account).isEmpty()) {
                        showCheckBindEmailDialog();
                    } else {
                        goForgetPasswordActivity();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password2);
        changeFontSize = false;
        // All extras are optional; with no bundle, the empty strings, 0 and NormalChange stay in
        // force.
        if(getIntent().getExtras() != null) {
            verifyCode = getIntent().getExtras().getString(PARAM_PASSWORD, verifyCode);
            accountName = getIntent().getExtras().getString(PARAM_ACCOUNT_ID, accountName);
            fromMeProfile = getIntent().getExtras().getInt(PARAM_FROM_ME_PROFILE, 0);
            // getSerializable returns Object, and the instanceof check keeps the default mode for
            // a missing or foreign value.
            Object modeExtra = getIntent().getExtras().getSerializable(PARAM_MODE);
            if (modeExtra instanceof ConstantUtil.ChangePasswordMode) {
                mode = (ConstantUtil.ChangePasswordMode) modeExtra;
            }
        }

        // The presenter is built before initView, so it exists before any listener can call it.
        changePasswordPresenter = new ChangePasswordPresenter(
                (SecureCommApplication) getApplication(),
                this,
                accountName,
                mode,
                account);

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        editTextOldPasswordHint = findViewById(R.id.editTextOldPasswordHint);
        editTextNewPasswordHint = findViewById(R.id.editTextNewPasswordHint);
        editTextRePasswordHint = findViewById(R.id.editTextRePasswordHint);

        editTextOldPassword = findViewById(R.id.editTextOldPassword);
        editTextNewPassword = findViewById(R.id.editTextNewPassword);
        editTextRePassword = findViewById(R.id.editTextRePassword);
        btnLater = findViewById(R.id.btnLater);
        textForgotPassword = findViewById(R.id.textForgotPassword);
        textForgotPassword.setOnClickListener(onClickListener);
        findViewById(R.id.btnChangePassword).setOnClickListener(onClickListener);
        btnLater.setOnClickListener(onClickListener);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // From the profile, a normal change on an account with a password keeps the old-password
        // field and uses the change title. Every other profile case hides that field. Outside the
        // profile, the set-password title is used and the field is not hidden.
        if (fromMeProfile == 1) {
            if (mode == ConstantUtil.ChangePasswordMode.NormalChange && PreferenceUtil.getInstance().getHasPassword(account) == 1) {
                toolbar.setTitle(R.string.change_password);
            } else {
                editTextOldPassword.setVisibility(View.GONE);
            }
        } else {
            toolbar.setTitle(R.string.title_set_passwd);
        }

        // The later button appears only when registration lets the user skip setting a password.
        if (mode == ConstantUtil.ChangePasswordMode.RegisterNotForceChange) {
            btnLater.setVisibility(View.VISIBLE);
        }

        editTextOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each keystroke re-validates the field and rewrites its hint line.
                checkCurrentPassword(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editTextNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkNewPassword(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        editTextRePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkRetypePassword(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Choosing yes finishes this screen; choosing no only dismisses the dialog.
     */
    private void showCheckBindEmailDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.forget_password_check_email_desc))
                .setPositiveButton(getString(R.string.btn_yes), (dialogInterface, i) -> finishWithAnimate())
                .setNegativeButton(getString(R.string.btn_no), null).show()
                ;
    }

    /**
     * Any fromMeProfile value other than 1 is forwarded as 0.
     */
    public void goForgetPasswordActivity() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        if (fromMeProfile == 1) {
            intent.putExtra(PARAM_FROM_ME_PROFILE, 1);
        } else {
            intent.putExtra(PARAM_FROM_ME_PROFILE, 0);
        }
        goActivity(intent);
    }


    private void showSetPasswordHint() {
        // Confirming the hint dialog goes to the main screen as if coming from registration.
        FunctionViewUtil.getInstance().showOneOptionDialog(this, null, getString(R.string.setPasswordFromRegisterHint), getString(R.string.btn_ok), (dialog, which) -> goMain(), false);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public void backToSetting() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.msg_passwd_changed))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishWithAnimate();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
                }).show();

    }

    @Override
    public void goMain() {
        // PARAM_FROM_REGISTER is set to true, and this screen is finished so it leaves the back
        // stack.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("PARAM_FROM_REGISTER", true);
        goActivity(intent);
        finishWithAnimate();
    }

    @Override
    public String getNewPassword() {
        return editTextNewPassword.getText().toString();
    }

    @Override
    public void setErrorMessage(String password, String newPassword, String rePassword) {
        editTextOldPasswordHint.setText(password);
        editTextNewPasswordHint.setText(newPassword);
        editTextRePasswordHint.setText(rePassword);
    }

    public boolean checkCurrentPassword(String value)
    {
        // A value is valid when it has no space and a length from 8 to 100. For example, "abcd
        // efgh" fails on the space, while "abcdefgh" passes. Every failure, including a space or
        // an over-long value, shows the too-short message.
        if (!value.contains(" ") && value.length() >= TEXT_MIN_LENGTH && value.length() <= TEXT_MAX_LENGTH) {
            editTextOldPasswordHint.setText("");
            return true;
        }
        editTextOldPasswordHint.setText(getString(R.string.item_backup_password_too_short));
        return false;
    }

    public boolean checkNewPassword(String value)
    {
        if (!value.contains(" ") && value.length() >= TEXT_MIN_LENGTH&& value.length() <= TEXT_MAX_LENGTH) {
            editTextNewPasswordHint.setText("");
            return true;
        }
        editTextNewPasswordHint.setText(getString(R.string.item_backup_password_too_short));
        return false;
    }

    public boolean checkRetypePassword(String newPassword) {
        // Applies the same space and length rule first, then compares with the new-password field.
        // For example, new "abcdefgh" and retyped "abcdefgi" gives the not-match message. It runs
        // only when this field changes, so a later edit to the new password does not refresh this
        // hint.
        if (!newPassword.contains(" ") && newPassword.length() >= TEXT_MIN_LENGTH && newPassword.length() <= TEXT_MAX_LENGTH) {
            if (!editTextNewPassword.getText().toString().equals(newPassword)) {
                editTextRePasswordHint.setText(getString(R.string.info_passcode_not_match));
                return false;
            } else {
                editTextRePasswordHint.setText("");
                return true;
            }
        }
        editTextRePasswordHint.setText(getString(R.string.item_backup_password_too_short));
        return false;
    }
}
