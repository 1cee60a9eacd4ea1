/*
 * Single-field editor screen that, depending on an integer extra, edits the user's own nickname,
 * the user's own status message, a contact's edited display name or a contact's remark. onCreate
 * reads the mode and, in the two contact modes, a parcelled Contact, then sets a per-mode length
 * cap. Only after that do initView and initEvent run, because initView reads contact and maxLength
 * to seed the field. A text watcher holds the field within maxLength by restoring lastNickName,
 * and the save button validates the text and dispatches to one of four request methods. On a
 * status of 1, each request stores the value locally and finishes with RESULT_OK; the contact
 * modes also return the updated Contact under KEY_CONTACT.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * updateType = 0 : own nickname
 * updateType = 1 : contact edit displayname
 * updateType = 3 : own status message
 * updateType = 4 : contact remark
 */
public class ChangeNicknameActivity extends BaseActivity {

    private static final String TAG = ChangeNicknameActivity.class.getSimpleName();

    /**
     * Intent key for the mode. A missing extra falls back to the own-nickname mode. Any value
     * matching none of the four constants leaves maxLength at 30, seeds nothing and gives the save
     * button no branch to run.
     */
    public static final String PARAM_UPDATE_TYPE = "PARAM_UPDATE_TYPE";
    public static final int UpdateTypeSelfNickName = 0;
    public static final int UpdateTypeContactEditDisplayName = 1;
    public static final int UpdateTypeSelfStatusMessage = 3;
    public static final int UpdateTypeContactEditRemark = 4;

    private int updateType = UpdateTypeSelfNickName;
    /**
     * Last text the watcher accepted. An edit past the cap is replaced with this value, so
     * initView must seed it with whatever text the field starts with.
     */
    private String lastNickName = "";
    /**
     * Character cap for the current mode, also shown as the denominator of the counter. onCreate
     * sets 30 for both name modes, 40 for the status message and 500 for the remark.
     */
    private int maxLength = 30;

    Toolbar toolbar;
    EditText editNickname;
    TextView textCount;
    Button saveBtn;
    /**
     * Read from the intent only in the two contact modes and left null otherwise. initView
     * dereferences it in the display-name mode and the remark mode, so callers of those modes must
     * supply it.
     */
    private Contact contact;

    public static final String PARAM_CONTACT = "PARAM_CONTACT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nickname);
        changeFontSize = false;
        // The mode is read before setContentView's views are looked up, because both initView and
        // the save handler branch on it.
        this.updateType = getIntent().getIntExtra(PARAM_UPDATE_TYPE, UpdateTypeSelfNickName);
        if (updateType == UpdateTypeSelfNickName) {
            maxLength = 30;
        } else if (updateType == UpdateTypeSelfStatusMessage) {
            maxLength = 40;
        } else if (updateType == UpdateTypeContactEditDisplayName) {
            maxLength = 30;
            contact = getIntent().getParcelableExtra(PARAM_CONTACT);
        } else if (updateType == UpdateTypeContactEditRemark) {
            maxLength = 500;
            contact = getIntent().getParcelableExtra(PARAM_CONTACT);
        }
        // Views are seeded before initEvent attaches the watcher, so the initial setText calls do
        // not pass through the length check.
        initView();
        initEvent();
    }

    /**
     * Sends the edited display name through editContactPersonSetting on the io scheduler and
     * handles the JSON response on the main thread. The remark slot is null here, the reverse of
     * updateTypeContactRemark, which passes null for the name. The progress dialog was already
     * shown by the save handler.
     */
    private void updateTypeContactEditDisplayName() {
        AccountManager.getInstance().editContactPersonSetting(account, PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), editNickname.getText().
                toString(), null,  -1, -1, -1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                    try {
                        // Any status other than 1 shows a service-error toast and leaves the
                        // screen open for another try.
                        if (response.getInt("status") != 1) {
                            hideProgressDialog();
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                            return;
                        }
                        // On success it logs mission 33. It then updates the Contact object, the
                        // database row and GlobalData through addContact, and returns the contact
                        // to the caller.
                        Tools.setMarketingMissionLog(33, account);
                        hideProgressDialog();
                        // The field is read again at response time rather than captured before the
                        // request.
                        contact.setEditDiplayname(editNickname.getText().
                                toString());
                        SecureCommDBManager.getInstance(account).updateEditDisplayName(contact, editNickname.getText().
                                toString());
                        GlobalData.getInstance(account).addContact(contact);
                        Intent intent = new Intent();
                        intent.putExtra("KEY_CONTACT", contact);
                        setResult(RESULT_OK, intent);
                        finishWithAnimate();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    hideProgressDialog();
                }, e -> {
                    hideProgressDialog();
                    runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                }
        );
    }

    /**
     * Calls changeNickname with null in the status-message slot and the field text as the
     * nickname. On status 1 it logs mission 25, stores the nickname and sets the has-nickname flag
     * in preferences, then finishes with RESULT_OK. Toasts are posted with runOnUiThread because
     * the listener callback's thread is not fixed here.
     */
    private void updateTypeSelfNickName() {
        AccountManager.getInstance().changeNickname(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideProgressDialog();
                try {
                    // A response that is not a JSONObject, or has no status, ends up in the catch
                    // and shows the error toast.
                    JSONObject responseJson = (JSONObject) response;
                    if (responseJson.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(25, account);
                        PreferenceUtil.getInstance().setNickName(account, editNickname.getText().toString());
                        PreferenceUtil.getInstance().setHasNickName(true);
                        setResult(RESULT_OK);
                        finishWithAnimate();
                    } else {
                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
                hideProgressDialog();
                runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                null, editNickname.getText().toString());
    }

    /**
     * Captures the text before the request, so the stored status is exactly what was sent. It uses
     * the same changeNickname call, with the status in the third argument and null for the
     * nickname, and logs mission 24 on success. It shows its own progress dialog because the save
     * handler does not do so for this mode.
     */
    private void updateTypeSelfStatusMessage() {
        showProgressDialog();
        String statusMessage = editNickname.getText().toString();
        AccountManager.getInstance().changeNickname(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideProgressDialog();
                try {
                    JSONObject responseJson = (JSONObject) response;
                    if (responseJson.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(24, account);
                        PreferenceUtil.getInstance().setStatusMessage(account, statusMessage);
                        setResult(RESULT_OK);
                        finishWithAnimate();
                    } else {
                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
                hideProgressDialog();
                runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                statusMessage, null);
    }

    /**
     * Without a contact it returns before showing the dialog, so the tap has no effect. It sends
     * the remark with null in the display-name slot. A status other than 1 only closes the dialog,
     * with no toast. Stream errors are recorded to Crashlytics without telling the user.
     */
    private void updateTypeContactRemark() {
        if (contact == null) {
            return;
        }
        showProgressDialog();
        String remark = editNickname.getText().toString();
        AccountManager.getInstance().editContactPersonSetting(account, PreferenceUtil.getInstance().getToken(account),
        contact.getAccountName(), null, remark,
                -1, -1, -1)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                            hideProgressDialog();
                            if (response.getInt("status") == 1) {
                                contact.setRemark(editNickname.getText().
                                        toString());
                                SecureCommDBManager.getInstance(account).updateContactRemark(contact, editNickname.getText().
                                        toString());
                                GlobalData.getInstance(account).addContact(contact);
                                Intent intent = new Intent();
                                intent.putExtra("KEY_CONTACT", contact);
                                setResult(RESULT_OK, intent);
                                finishWithAnimate();
                            }
                        }, e -> {
                    hideProgressDialog();
                    e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                                }
                );
    }

    private void initEvent() {
        editNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // An edit that takes the length past maxLength is reverted to lastNickName. That
                // setText re-enters this callback with text within the cap, which is then accepted
                // and counted. For example, with a cap of 30, pasting onto a 28-character name to
                // reach 35 restores the 28 characters.
                if (s.length() > maxLength) {
                    editNickname.setText(lastNickName);
                } else {
                    lastNickName = s.toString();
                    setNicknameLength();
                }
            }
                                  }
        );

        saveBtn.setOnClickListener(v -> {
            // Both name modes reject blank or whitespace-only input. Status messages may be empty.
            // Remarks go straight to their request with no check here, leaving the watcher's 500
            // cap as their only limit.
            if (updateType == UpdateTypeContactEditDisplayName || updateType == UpdateTypeSelfNickName) {
                if (editNickname.getText().toString().trim().isEmpty()) {
                    showToast(R.string.info_enter_new_name, Toast.LENGTH_LONG);
                } else if (editNickname.getText().toString().length() > maxLength) {
                    showToast(R.string.info_nickname_max_length, Toast.LENGTH_LONG);
                } else {
                    // The dialog is shown here for the two name modes only; the status and remark
                    // methods show their own.
                    showProgressDialog();
                    if (updateType == UpdateTypeContactEditDisplayName) {
                        updateTypeContactEditDisplayName();
                    } else if (updateType == UpdateTypeSelfNickName) {
                        updateTypeSelfNickName();
                    }
                }
            } else if (updateType == UpdateTypeSelfStatusMessage) {
                if (editNickname.getText().toString().length() > maxLength) {
                    showToast(R.string.info_nickname_max_length, Toast.LENGTH_LONG);
                } else {
                    updateTypeSelfStatusMessage();
                }
            } else if (updateType == UpdateTypeContactEditRemark) {
                updateTypeContactRemark();
            }
        }
        );
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        editNickname = findViewById(R.id.editNickname);
        textCount = findViewById(R.id.textCount);
        saveBtn = findViewById(R.id.btnSave);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // In this mode contact's display name serves as both hint and starting text.
        if (updateType == UpdateTypeContactEditDisplayName) {
            editNickname.setHint(contact.getNameForDisplay());
            editNickname.setText(contact.getNameForDisplay());
            lastNickName = contact.getNameForDisplay();
            toolbar.setTitle(R.string.btn_change_nickname);
        } else if (updateType == UpdateTypeSelfNickName) {
            editNickname.setHint(PreferenceUtil.getInstance().getNickName(account));
            editNickname.setText(PreferenceUtil.getInstance().getNickName(account));
            lastNickName = PreferenceUtil.getInstance().getNickName(account);
            toolbar.setTitle(R.string.btn_change_nickname);
        } else if (updateType == UpdateTypeSelfStatusMessage) {
            toolbar.setTitle(R.string.status_message);
            editNickname.setHint(R.string.enter_a_status_message);
            // The stored status message is the starting text, and a fixed prompt string is the
            // hint.
            editNickname.setText(PreferenceUtil.getInstance().getStatusMessage(account));
            lastNickName = PreferenceUtil.getInstance().getStatusMessage(account);
        } else if (updateType == UpdateTypeContactEditRemark) {
            // lastNickName is seeded with the current remark, like the other types.
            editNickname.setHint(contact.getRemark());
            editNickname.setText(contact.getRemark());
            lastNickName = contact.getRemark();
            toolbar.setTitle(R.string.contact_note_edit);
        }

        // Places the cursor at the end of the seeded text, then draws the counter once, since the
        // watcher was not yet attached when the text was set.
        editNickname.setSelection(editNickname.getText().length());
        setNicknameLength();
    }

    private void setNicknameLength() {
        // The counter reads the current length over the cap, for example "12 / 30".
        textCount.setText(editNickname.getText().length() + " / " + maxLength);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus and the soft keyboard are requested 200 ms after resume, through the view's
        // message queue, rather than immediately.
        editNickname.postDelayed(() -> {
            editNickname.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editNickname, 0);

        }, 200);
    }
}
