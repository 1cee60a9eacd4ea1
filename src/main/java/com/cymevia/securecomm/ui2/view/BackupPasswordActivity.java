/*
 * Lets the user set a backup password by typing it twice. Each field is checked on every
 * keystroke, with a hint shown under it. The button runs both checks again and asks for
 * confirmation in a dialog only when both pass. OK stores the first field's text for the account
 * through PreferenceUtil, sets RESULT_OK and finishes. Leaving any other way sets no result.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class BackupPasswordActivity extends BaseActivity{

    /**
     * Both bounds are inclusive, so a valid password has 8 to 100 characters.
     */
    private final static int TEXT_MIN_LENGTH = 8;
    private final static int TEXT_MAX_LENGTH = 100;

    Toolbar toolbar;
    TextView editTextNewPasswordHint;
    TextView editTextRePasswordHint;
    EditText  editTextNewPassword;
    EditText  editTextRePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_backup_password);
        changeFontSize = false;
        initView();
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        editTextNewPasswordHint = findViewById(R.id.editTextNewPasswordHint);
        editTextRePasswordHint = findViewById(R.id.editTextRePasswordHint);
        editTextNewPassword = findViewById(R.id.editTextNewPassword);
        editTextRePassword = findViewById(R.id.editTextRePassword);
        findViewById(R.id.btnChangePassword).setOnClickListener(onClickListener);
        editTextNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence newText, int start, int before, int count) {
                // Typing here refreshes only the first field's hint; the retype hint is checked
                // again only when that field changes or the button is pressed.
                checkNewPassword(newText.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        editTextRePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence newText, int start, int before, int count) {
                checkRetypePassword(newText.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnChangePassword:
                    String newPassword = editTextNewPassword.getText().toString();
                    String repass = editTextRePassword.getText().toString();
                    // Because && short-circuits, the retype check and its hint are skipped when
                    // the first password fails.
                    if (checkNewPassword(newPassword) && checkRetypePassword(repass)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BackupPasswordActivity.this, Tools.getResourceId(v.getContext(), R.attr.customDialogStyleLessWidth));
                        builder.setTitle("");
                        builder.setMessage(R.string.backup_password_dialog_alert);
                        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                            dialog.dismiss();
                            // The value stored is read from the first field when OK is tapped.
                            PreferenceUtil.getInstance().setBackupPassword(account, getNewPassword());
                            setResult(Activity.RESULT_OK);
                            finishWithAnimate();
                        }).show();
                    }
                    break;
            }
        }
    };

    public String getNewPassword() {
        return editTextNewPassword.getText().toString();
    }

    /**
     * Passes only with no space character and a length of 8 to 100. For example, "abcdefgh"
     * passes, while "abc defgh" fails for its space. Over-long and space-containing input get the
     * same too-short hint as short input.
     */
    public boolean checkNewPassword(String newText) {
        boolean res = true;
        if (!newText.contains(" ") && newText.length() >= TEXT_MIN_LENGTH && newText.length() <= TEXT_MAX_LENGTH) {
            editTextNewPasswordHint.setText("");
        } else {
            editTextNewPasswordHint.setText(getString(R.string.item_backup_password_too_short));
            res = false;
        }
        return res;
    }

    /**
     * Applies the same space and length rule first, then requires an exact match with the first
     * field. For example, "abcdefgh" against "abcdefgi" shows the not-match hint.
     */
    public boolean checkRetypePassword(String newText) {
        boolean res = true;
        if (!newText.contains(" ") && newText.length() >= TEXT_MIN_LENGTH && newText.length() <= TEXT_MAX_LENGTH) {
            if (!editTextNewPassword.getText().toString().equals(newText)) {
                editTextRePasswordHint.setText(getString(R.string.info_passcode_not_match));
                res = false;
            } else {
                editTextRePasswordHint.setText("");
            }
        } else {
            editTextRePasswordHint.setText(getString(R.string.item_backup_password_too_short));
            res = false;
        }
        return res;
    }
}
