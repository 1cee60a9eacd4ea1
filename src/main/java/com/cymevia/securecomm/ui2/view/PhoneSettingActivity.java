/*
 * Shows the bound phone number and lets the user change privacy, upload contacts or remove the
 * binding. Each action goes to a presenter, which calls back through setPrivateChecked,
 * refreshUpdateTime and goSettingActivity. Whenever code moves the switch, setPrivateChecked
 * raises ignoreSwitchChange around the change so the listener does not treat it as a user action.
 * Contact upload runs only once both contact permissions are held; without them the screen asks
 * first and continues from onRequestPermissionsResult. goSettingActivity ends the screen with
 * RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.IPhoneSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.PhoneSettingPresenter;

/**
 * Settings of the bound phone number: whether others may find the user by it, syncing the phone
 * contacts for friend recommendations, and removing the binding.
 */
public class PhoneSettingActivity extends BaseActivity implements IPhoneSettingView {
    private static final String TAG = PhoneSettingActivity.class.getSimpleName();
    /**
     * Request code that matches the contacts permission answer in onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSION_CONTACT = 1;

    private IPhoneSettingPresenter presenter;

    Toolbar toolbar;
    TextView textPhone;
    SwitchCompat switchPrivate;
    TextView textUpdateTime;
    Button btnUploadContact;
    Button btnRemoveBinding;

    /**
     * Set while the switch is moved from code, so that moving it back after a failure does not
     * send another request.
     */
    private boolean ignoreSwitchChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_setting);

        presenter = new PhoneSettingPresenter(this, this, account);
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        textPhone = findViewById(R.id.textPhone);
        switchPrivate = findViewById(R.id.switchPrivate);
        textUpdateTime = findViewById(R.id.textUpdateTime);
        btnUploadContact = findViewById(R.id.btnUploadContact);
        btnRemoveBinding = findViewById(R.id.btnRemoveBinding);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.phone_number);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textPhone.setText(PreferenceUtil.getInstance().getBindPhone(account));
        // The switch is on while the account is private, that is, while recommending is off.
        setPrivateChecked(!PreferenceUtil.getInstance().getCanRecommendContact(account));
        switchPrivate.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            // Only user toggles reach here with the flag down; for example, turning the switch on
            // asks the presenter to make the account private.
            if (!ignoreSwitchChange) {
                presenter.doSetPrivate(isChecked);
            }
        });
        refreshUpdateTime();

        btnUploadContact.setOnClickListener(v -> {
            String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS};
            if (PermissionUtil.checkPermission(this, permissions)) {
                presenter.doUploadContact();
            } else {
                // Marks the system permission dialog as an outside app before it opens.
                useOutsideApp = true;
                PermissionUtil.askPermission(this, permissions, REQ_PERMISSION_CONTACT);
            }
        });
        btnRemoveBinding.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.phone_remove_binding_confirm))
                .setPositiveButton(getString(R.string.btn_remove), (dialog, which) -> presenter.doRemoveBinding())
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permissions as they now stand rather than reading grantResults; if the user
        // denies, nothing is uploaded and no message is shown.
        if (requestCode == REQ_PERMISSION_CONTACT && PermissionUtil.checkPermission(this, permissions)) {
            presenter.doUploadContact();
        }
    }

    @Override
    public void setPrivateChecked(boolean isChecked) {
        runOnUiThread(() -> {
            // CompoundButton calls its listener synchronously inside setChecked, so raising and
            // lowering the flag within this one UI-thread task covers that call.
            ignoreSwitchChange = true;
            switchPrivate.setChecked(isChecked);
            ignoreSwitchChange = false;
        });
    }

    /**
     * May be called from the upload thread.
     */
    @Override
    public void refreshUpdateTime() {
        runOnUiThread(() -> {
            long time = PreferenceUtil.getInstance().getRefreshRecommendContactTime(account);
            // A stored time of 0 shows an empty text; any other value is formatted as a date and
            // time.
            textUpdateTime.setText(time == 0 ? "" : MessageDateTimeConverter.getDateTimeString(time));
        });
    }

    @Override
    public void goSettingActivity() {
        setResult(RESULT_OK);
        finishWithAnimate();
    }
}
