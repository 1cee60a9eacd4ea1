/*
 * Lets the user rename one device. The device id and current name arrive as intent extras, and the
 * name is shown for editing with a live counter capped at 40 characters. Save sends the account
 * id, device id and accepted name to AccountManager.modifyDeviceName. initView runs before
 * initEvent, so it sets lastDeviceName directly while no watcher is attached yet; after that the
 * watcher keeps it equal to the field whenever the text is within the limit. On success the
 * activity returns result code 31 with the new name under "deviceName" and closes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.json.JSONObject;

public class ChangeDeviceNameActivity extends BaseActivity {
    private final static String TAG = "ChangeDeviceNameActivity";
    public final static String PARAM_UPDATE_TYPE = "PARAM_UPDATE_TYPE";
    public final static String PARAM_CONTACT = "PARAM_CONTACT";

    Toolbar toolbar;
    EditText editDeviceName;

    TextView textCount;

    private String lastDeviceName = "";
    /**
     * Upper bound on the name length, used both by the watcher to reject edits and by the counter
     * text, e.g. "12 / 40".
     */
    private int maxLength = 40;
    private String deviceId;
    private String deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_device_name);

        // Either extra may be absent; then deviceId and deviceName stay null, and setting a null
        // name leaves the field empty.
        if(getIntent()!=null && getIntent().getExtras()!=null){
            deviceId = getIntent().getExtras().getString("deviceId");
            deviceName = getIntent().getExtras().getString("deviceName");
        }

        changeFontSize = false;
        toolbar = findViewById(R.id.toolbar);
        editDeviceName = findViewById(R.id.editDeviceName);
        textCount = findViewById(R.id.textCount);
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Only this emptiness check reads the field directly; the value actually sent is
            // lastDeviceName, which the watcher keeps in step with the field.
            if (!editDeviceName.getText().toString().isEmpty()) {
                showProgressDialog();
                modifyDeviceName();
            } else {
                showToast(R.string.info_enter_new_name, Toast.LENGTH_LONG);
            }
        });

        initView();
        initEvent();
    }

    private void modifyDeviceName(){
        String token = PreferenceUtil.getInstance().getToken(account);
        JSONObject requestBody = createModifyDeviceNameRequestBody(
                PreferenceUtil.getInstance().getAccountId(account),
                deviceId, lastDeviceName);

        AccountManager.getInstance().modifyDeviceName(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                // The saved name goes back to the caller in the result intent under "deviceName",
                // with result code 31.
                Intent intent = new Intent();
                intent.putExtra("deviceName",lastDeviceName);
                setResult(31,intent);
                finishWithAnimate();
            }

            @Override
            public void onRequestFail(Exception exception) {
                showErrorToast();
            }
        },token,requestBody);
    }

    /**
     * Builds a body with "userId", "deviceId" and "deviceName". With Android's org.json, putting a
     * null value removes that key instead of failing. A JSONException is only printed, and the
     * object is returned with whatever was put before it.
     */
    private JSONObject createModifyDeviceNameRequestBody(long userId, String deviceId, String deviceName) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("userId", userId);
            requestBody.put("deviceId",deviceId);
            requestBody.put("deviceName",deviceName);
        } catch (Exception e){
            e.printStackTrace();;
        }
        return requestBody;
    }

    private void initEvent() {
        editDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Over-limit edits, such as typing a 41st character or pasting a long string, are
                // undone by restoring the last accepted text. That setText fires this method again
                // with the old length, which takes the else branch and refreshes the counter.
                if(s.length()> maxLength){
                    editDeviceName.setText(lastDeviceName);
                } else {
                    lastDeviceName = s.toString();
                    setDevicenameLength();
                }
            }
        });
    }

    private void initView() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setTitle(R.string.edit_device_name);
        editDeviceName.setHint(deviceName);
        editDeviceName.setText(deviceName);
        lastDeviceName = deviceName;
        editDeviceName.setSelection(editDeviceName.getText().length());
        setDevicenameLength();
    }

    private void setDevicenameLength() {
        textCount.setText(editDeviceName.getText().length() + " / " + maxLength);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus and the soft keyboard are requested 200 ms after resume through the view's message
        // queue, not synchronously inside onResume.
        editDeviceName.postDelayed(() -> {
            editDeviceName.requestFocus();
            InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editDeviceName,0);
        }, 200);
    }

}
