/*
 * Collects a safe box password in one of four modes (create, change, check, reset), which the
 * caller passes as a serializable extra. onCreate reads the mode, and in check mode also the
 * encrypted key, password hash and key hash id. initToolbar and initView then set the title and
 * decide which fields show. Text watchers validate each field as the user types. The done menu
 * item runs doneAction, which either hands the passwords to SyncKeepModel or compares a hash
 * locally, and on success returns RESULT_OK and finishes. The reset link turns off keep backup and
 * then opens this same activity in reset mode for a result; the parent finishes too when the child
 * reports a completed reset.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class HandlePasswordActivity extends BaseActivity {
    /**
     * Intent extra keys; onCreate reads the mode key in every case and the encrypt key, password
     * hash and key hash id keys only in check mode.
     */
    public static final String PARAM_MODE = "PARAM_MODE";
    public static final String PARAM_ENCRYPT_KEY = "PARAM_ENCRYPT_KEY";
    public static final String PARAM_PASSWORD_HASH = "PARAM_PASSWORD_HASH";
    public static final String PARAM_ENCRYPT_KEY_HASH_ID = "PARAM_ENCRYPT_KEY_HASH_ID";
    public static final String PARAM_PASSWORD = "PARAM_PASSWORD";

    private static final String TAG = "HandlePasswordActivity";

    /**
     * The check methods accept lengths from 8 to 100 inclusive, while doneAction tests only the
     * minimum of 8.
     */
    private static final int TEXT_MIN_LENGTH = 8;
    private static final int TEXT_MAX_LENGTH = 100;

    private Context mContext;
    private Toolbar toolbar;
    private EditText currentPasswordEditTxt;
    private EditText newPasswordEditTxt;
    private EditText confirmPasswordEditTxt;
    private TextView currentPasswordHintTxt;
    private TextView newPasswordHintTxt;
    private TextView confirmPasswordHintTxt;
    private TextView handlePasswordPromptTxt;
    private LinearLayout resetPasswordLayout;

    /**
     * These hold the check-mode inputs; in the other modes they keep these defaults and are not
     * read.
     */
    private String encryptKey="";
    private String passwordHash="";
    private long encryptKeyHashId=0;

    /**
     * Stays null when the intent has no extras, in which case no mode branch below, in the toolbar
     * or in doneAction runs.
     */
    private ConstantUtil.HandlePasswordMode mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_password);
        changeFontSize = false;

        mContext = this;


        // getExtras returns null when the caller attached no extras, so it is tested before each
        // read.
        if (getIntent().getExtras() != null) {
            mode = (ConstantUtil.HandlePasswordMode)getIntent().getExtras().getSerializable(PARAM_MODE);
        }

        if (mode == ConstantUtil.HandlePasswordMode.CreateNewSafeBoxPassword) {
        }
        else if (mode == ConstantUtil.HandlePasswordMode.ChangeSafeBoxPassword) {
        }
        else if (mode == ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword) {
            if (getIntent().getExtras() != null) {
                // The two-argument getString falls back to the current field value, so a missing
                // key leaves the empty string in place.
                encryptKey = getIntent().getExtras().getString(PARAM_ENCRYPT_KEY, encryptKey);
                passwordHash = getIntent().getExtras().getString(PARAM_PASSWORD_HASH, passwordHash);
                encryptKeyHashId = getIntent().getExtras().getLong(PARAM_ENCRYPT_KEY_HASH_ID, encryptKeyHashId);
            }
        }
        else if (mode == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword) {
        }

        // Both init methods branch on mode, so they must run after mode has been read above.
        initToolbar();
        initView();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            if (mode == ConstantUtil.HandlePasswordMode.CreateNewSafeBoxPassword) {
                getSupportActionBar().setTitle(R.string.safebox_set_password);
            } else if (mode == ConstantUtil.HandlePasswordMode.ChangeSafeBoxPassword) {
                getSupportActionBar().setTitle(R.string.change_password);
            } else if (mode == ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword) {
                getSupportActionBar().setTitle(R.string.title_enter_passcode);
            } else if (mode == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword) {
                getSupportActionBar().setTitle(R.string.safebox_reset_password);
            }
            // The home button appears as an up arrow; pressing it reaches onOptionsItemSelected as
            // android.R.id.home.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView() {
        currentPasswordEditTxt = findViewById(R.id.currentPasswordEditTxt);
        newPasswordEditTxt = findViewById(R.id.newPasswordEditTxt);
        confirmPasswordEditTxt = findViewById(R.id.confirmPasswordEditTxt);
        currentPasswordHintTxt = findViewById(R.id.currentPasswordHintTxt);
        newPasswordHintTxt = findViewById(R.id.newPasswordHintTxt);
        confirmPasswordHintTxt = findViewById(R.id.confirmPasswordHintTxt);
        handlePasswordPromptTxt = findViewById(R.id.handlePasswordPromptTxt);
        resetPasswordLayout = findViewById(R.id.resetPasswordLayout);
        // Tapping the reset link only opens a confirmation dialog; the reset itself starts from
        // the dialog's positive button.
        resetPasswordLayout.setOnClickListener(v -> showConfirmResetDialog());

        currentPasswordEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every keystroke, so the hint under the field updates live while the user
                // types.
                checkCurrentPassword(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        newPasswordEditTxt.addTextChangedListener(new TextWatcher() {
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

        confirmPasswordEditTxt.addTextChangedListener(new TextWatcher() {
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


        // Create mode hides the current-password field and the reset link. Change mode shows
        // everything. Check mode shows only the confirm field and the reset link. Reset mode
        // matches create mode.
        if (mode == ConstantUtil.HandlePasswordMode.CreateNewSafeBoxPassword) {
            handlePasswordPromptTxt.setText(getString(R.string.safebox_new_sync_password_prompt));
            currentPasswordEditTxt.setVisibility(View.GONE);
            currentPasswordHintTxt.setVisibility(View.GONE);
            resetPasswordLayout.setVisibility(View.GONE);
        }
        else if (mode == ConstantUtil.HandlePasswordMode.ChangeSafeBoxPassword) {
            handlePasswordPromptTxt.setText(getString(R.string.safebox_new_sync_password_prompt));
        }
        else if (mode == ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword) {
            handlePasswordPromptTxt.setText(getString(R.string.safebox_enter_sync_password_prompt));
            currentPasswordEditTxt.setVisibility(View.GONE);
            currentPasswordHintTxt.setVisibility(View.GONE);
            newPasswordEditTxt.setVisibility(View.GONE);
            newPasswordHintTxt.setVisibility(View.GONE);
        }
        else if (mode == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword) {
            handlePasswordPromptTxt.setText(getString(R.string.safebox_new_sync_password_prompt));
            currentPasswordEditTxt.setVisibility(View.GONE);
            currentPasswordHintTxt.setVisibility(View.GONE);
            resetPasswordLayout.setVisibility(View.GONE);
        }

        // Sub accounts never see the reset link, whatever mode set above.
        if (Tools.isSubAccount(account)) {
            resetPasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the visible fields, checks them again for the chosen mode and dispatches. Create and
     * reset call createSafeBoxKey, change calls setSafeBoxKey, and check compares hashes locally.
     * Success paths set RESULT_OK and finish; failures show a toast and keep the screen open.
     */
    private void doneAction() {
        if (mode == ConstantUtil.HandlePasswordMode.CreateNewSafeBoxPassword) {
            String newPassword = newPasswordEditTxt.getText().toString();
            String confirmPassword = confirmPasswordEditTxt.getText().toString();

            // For example, "abcd1234" typed in both fields is 8 characters and passes, while
            // "abc1234" is 7 and fails.
            if (newPassword.isEmpty() || !newPassword.equals(confirmPassword) || newPassword.length() < TEXT_MIN_LENGTH) {
                Toast.makeText(this, "Password confirm failed", Toast.LENGTH_SHORT).show();
                return;
            }

            // On success the new key is uploaded to the keep server before the result is set, so
            // the upload is started before this screen finishes.
            SyncKeepModel.HandlePasswordEventListener listener=new SyncKeepModel.HandlePasswordEventListener() {
                @Override
                public void onCreateSafeBoxKeySuccess() {
                    //save
                    SyncKeepModel.getInstance(account).uploadSyncToKeepServer();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finishWithAnimate();
                }

                @Override
                public void onCreateSafeBoxKeyFail() {
                    Toast.makeText(HandlePasswordActivity.this.mContext, "Password confirm failed", Toast.LENGTH_SHORT).show();
                }
            };
            SyncKeepModel.getInstance(account).createSafeBoxKey(newPassword, listener);
        }
        else if (mode == ConstantUtil.HandlePasswordMode.ChangeSafeBoxPassword) {
            String currentPassword = currentPasswordEditTxt.getText().toString();
            String newPassword = newPasswordEditTxt.getText().toString();
            String confirmPassword = confirmPasswordEditTxt.getText().toString();

            // The current password is only tested for being non-empty here; whether it is correct
            // comes back through onChangeSafeBoxPasswordError.
            if (currentPassword.isEmpty() || newPassword.isEmpty() || !newPassword.equals(confirmPassword) || newPassword.length() < TEXT_MIN_LENGTH) {
                Toast.makeText(this, "Confirm password is not correct.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The three callbacks separate a general failure from a wrong current password, each
            // with its own toast.
            SyncKeepModel.HandleChangePasswordEventListener listener=new SyncKeepModel.HandleChangePasswordEventListener() {
                @Override
                public void onChangeSafeBoxKeySuccess() {
                    //save
                    SyncKeepModel.getInstance(account).uploadSyncToKeepServer();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finishWithAnimate();
                }

                @Override
                public void onChangeSafeBoxKeyFail() {
                    Toast.makeText(HandlePasswordActivity.this.mContext, "Confirm password is not correct.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onChangeSafeBoxPasswordError() {
                    Toast.makeText(HandlePasswordActivity.this.mContext, "Current password is not correct.", Toast.LENGTH_SHORT).show();
                }
            };
            SyncKeepModel.getInstance(account).setSafeBoxKey(currentPassword, newPassword, listener);
        }
        else if (mode == ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword) {
            // Check mode reads the confirm field because it is the only password field visible in
            // that mode.
            String password = confirmPasswordEditTxt.getText().toString();
            compareSafeBoxHashPassword(password, encryptKey, passwordHash, encryptKeyHashId);
        }
        else if (mode == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword) {
            String newPassword = newPasswordEditTxt.getText().toString();
            String confirmPassword = confirmPasswordEditTxt.getText().toString();

            if (newPassword.isEmpty() || !newPassword.equals(confirmPassword) || newPassword.length() < TEXT_MIN_LENGTH) {
                Toast.makeText(this, "Password confirm failed", Toast.LENGTH_SHORT).show();
                return;
            }

            SyncKeepModel.HandlePasswordEventListener listener=new SyncKeepModel.HandlePasswordEventListener() {
                @Override
                public void onCreateSafeBoxKeySuccess() {
                    //save
                    SyncKeepModel.getInstance(account).uploadSyncToKeepServer();

                    Intent intent = new Intent();
                    // This mode extra is what the parent instance's onActivityResult looks for
                    // before finishing itself as well.
                    intent.putExtra("handlePasswordMode", ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword);
                    setResult(RESULT_OK, intent);
                    finishWithAnimate();
                }

                @Override
                public void onCreateSafeBoxKeyFail() {
                    Toast.makeText(HandlePasswordActivity.this.mContext, "Password confirm failed", Toast.LENGTH_SHORT).show();
                }
            };
            SyncKeepModel.getInstance(account).createSafeBoxKey(newPassword, listener);
        }
    }

    /**
     * Hashes the password bytes in the platform default charset with SHA-224 and compares the
     * result to the stored hash. On a match it uses the SHA-256 of the same bytes to decrypt
     * encryptKey into JSON and stores its "key" value under encryptKeyHashId. It also sets the
     * account flag that asks for the safe box confirm-password dialog.
     */
    void compareSafeBoxHashPassword(String password, String encryptKey, String passwordHash, long encryptKeyHashId) {

        //compare password
        String currentPasswordHash = SecureKeyUtil.getInstance().byteToSHA224(password.getBytes());
        if (currentPasswordHash.equals(passwordHash)) {
            String sha256Password = SecureKeyUtil.getInstance().byteToSHA256(password.getBytes());
            String safeBoxKey = SecureKeyUtil.getInstance().getSafeBoxDecryptContent(encryptKey, sha256Password);

            // Any exception in this block, such as text that is not JSON or has no "key" field,
            // gives the same failure toast as a hash mismatch and leaves the screen open.
            try {
                JSONObject jsonObject = new JSONObject(safeBoxKey);
                String prikey = jsonObject.getString("key");

                SecureCommDBManager.getInstance(account).saveSafeBoxKey(-1L, encryptKeyHashId, prikey);
                PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);

                setResult(Activity.RESULT_OK, new Intent());

                finishWithAnimate();
            } catch (Exception e) {
                Toast.makeText(this.mContext, "Password confirm failed", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(this.mContext, "Password confirm failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // In reset mode, leaving by back reports RESULT_CANCELED, so the parent's onActivityResult
        // does not finish it.
        if (mode == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword) {
            setResult(Activity.RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home only sets the result here; the item still goes to the superclass handler
                // through the shared return below.
                if (mode == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword) {
                    setResult(Activity.RESULT_CANCELED);
                }
                break;
            }
            case R.id.done_action: {
                // Done runs doneAction and then also falls through to the superclass handler.
                doneAction();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        // color the done action title
        MenuItem menuItem = menu.findItem(R.id.done_action);
        // The span covers the whole title, from 0 to its length, so all of the done label takes
        // the highlight color.
        SpannableString spanString = new SpannableString(this.getString(R.string.btn_done));
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Callback for SyncKeepModel.turnOffKeepBackup, which lets the reset flow continue only after
     * backup is off.
     */
    public interface TurnOffKeepEventListener {
        void onTurnOffKeepSuccess();
        void onTurnOffKeepFail();
    }

    /**
     * On success this opens a second instance of this activity in reset mode; on failure nothing
     * happens and the user stays on this screen.
     */
    private void resetPasswordAction() {
        TurnOffKeepEventListener listener=new TurnOffKeepEventListener() {
            @Override
            public void onTurnOffKeepSuccess() {
                Intent intent = new Intent(mContext, HandlePasswordActivity.class);
                intent.putExtra(HandlePasswordActivity.PARAM_MODE, ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword);
                // Request code 50 is the one onActivityResult matches.
                startActivityForResult(intent, 50);
            }

            @Override
            public void onTurnOffKeepFail() {

            }
        };
        SyncKeepModel.getInstance(account).turnOffKeepBackup(listener);
    }

    private void showConfirmResetDialog() {
        String message = getResources().getString(R.string.safebox_reset_description);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.safebox_reset_button, (dialog, which) -> resetPasswordAction())
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {

                })
                .create();
        // show() must come first, because the dialog builds its message view and buttons when
        // first shown, and the code below reads both.
        alertDialog.show();

        //set message color
        Field mAlert;

        try {
            // Reaches AlertDialog's private mAlert controller and its mMessageView field by
            // reflection to recolor the message text.
            mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);

            Object alertController = mAlert.get(alertDialog);
            Field messageViewField = alertController.getClass().getDeclaredField("mMessageView");
            messageViewField.setAccessible(true);
            TextView messageView = (TextView) messageViewField.get(alertController);
            messageView.setTextColor(Tools.getAttrColor(this, R.attr.color_text_title));

        } catch (Exception e) {
            // If either field is missing or inaccessible, the message keeps its default color and
            // the button coloring below still runs.
            e.printStackTrace();
        }

        //Set button colors
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_red_logout));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_bg_btn_green_canceled));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parent finishes only when the child came back OK and marked a completed reset; a
        // cancelled child returns RESULT_CANCELED and leaves this screen open.
        if (requestCode == 50 && resultCode == Activity.RESULT_OK && data != null) {
            ConstantUtil.HandlePasswordMode handlePasswordResult = (ConstantUtil.HandlePasswordMode) data.getSerializableExtra("handlePasswordMode");
            if (handlePasswordResult == ConstantUtil.HandlePasswordMode.ResetSafeBoxPassword)
            finishWithAnimate();
        }
    }

    /**
     * Rejects any password that contains a space or has a length outside 8 to 100, and shows the
     * hint in that case. For example, "pass word" fails on the space, and a valid entry clears the
     * hint. Returns whether the password passed.
     */
    public boolean checkCurrentPassword(String password) {
        if (password.contains(" ") || password.length() < TEXT_MIN_LENGTH || password.length() > TEXT_MAX_LENGTH) {
            currentPasswordHintTxt.setText(getString(R.string.item_backup_password_too_short));
            return false;
        }
        else
            currentPasswordHintTxt.setText("");
        return true;
    }

    /**
     * Same rule as checkCurrentPassword, but it writes the hint under the new-password field.
     */
    public boolean checkNewPassword(String password) {
        if (password.contains(" ") || password.length() < TEXT_MIN_LENGTH || password.length() > TEXT_MAX_LENGTH) {
            newPasswordHintTxt.setText(getString(R.string.item_backup_password_too_short));
            return false;
        }
        else
            newPasswordHintTxt.setText("");
        return true;
    }

    /**
     * In check mode this returns false at once and leaves the hint alone. Otherwise it applies the
     * same space and length rule, then compares the text with the new-password field. For example,
     * new "abcdefgh" and retype "abcdefgi" show the mismatch hint and return false. The comparison
     * runs only when the confirm field changes.
     */
    public boolean checkRetypePassword(String retypePassword) {
        if (this.mode == ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword) {
            //Do nothing if use Handle password for Check Safe box
            return false;
        }
        if (retypePassword.contains(" ") || retypePassword.length() < TEXT_MIN_LENGTH || retypePassword.length() > TEXT_MAX_LENGTH) {
            confirmPasswordHintTxt.setText(getString(R.string.item_backup_password_too_short));
            return false;
        } else {
            String newPassword = newPasswordEditTxt.getText().toString();
            if (!newPassword.equals(retypePassword))
                confirmPasswordHintTxt.setText(getString(R.string.info_passcode_not_match));
            else
                confirmPasswordHintTxt.setText("");
            return newPassword.equals(retypePassword);
        }
    }

}
