/*
 * Renames an anonymous group after checking the new name, and saves it locally only once the
 * server confirms. onCreate resolves the group from the intent and pre-fills its current title;
 * save validates the text, builds the stored name, shows progress and calls changeChatroomTitile
 * with uiHandler. uiHandler runs on the main looper and, on a status of 1, writes newGroupName to
 * the database, queues a title event and finishes with RESULT_OK; any other reply only shows an
 * error and leaves the screen open.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * Edits the name of an anonymous group (PARAM_ROOM_DATA "ag" + group id, actionType
 * ANONYMOUS_GROUP_DATA_EDIT). An anonymous group keeps its name as JSON; only its "title" is
 * replaced. RESULT_OK once the server took the new name.
 */
public class EditPersonalDataActivity extends BaseActivity {
    private static final String TAG = EditPersonalDataActivity.class.getSimpleName();
    /**
     * Counted in characters of the untrimmed text.
     */
    private static final int MAX_LENGTH = 60;

    private GroupInfo groupInfo;
    /**
     * Kept in a field so the handler stores exactly the name that was sent.
     */
    private String newGroupName = "";

    Toolbar toolbar;
    EditText editName;
    Button btnSave;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgressDialog();
            // 33 is the title change result of changeChatroomTitile.
            if (msg.what == 33 && msg.obj instanceof DefaultData && ((DefaultData) msg.obj).getStatus() == 1) {
                SecureCommDBManager.getInstance(account).updateGroupTitle(groupInfo.getId(), newGroupName);
                // Queues an event on the topic chatroom/<id>/Title with an empty payload, for
                // example chatroom/15/Title.
                MqttClientManager.getInstance(account).addEventQueue(account, String.format("chatroom/%s/Title", groupInfo.getId()), "");
                setResult(RESULT_OK);
                finishWithAnimate();
            } else {
                showErrorToast();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_data);

        String roomData = getIntent().getStringExtra("PARAM_ROOM_DATA");
        // "ag15" resolves group 15; a value without the prefix, or with non-numeric text after it
        // such as "agx", leaves groupInfo null and the screen closes.
        if (roomData != null && roomData.startsWith("ag")) {
            try {
                groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomData.substring(2)));
            } catch (NumberFormatException e) {
                groupInfo = null;
            }
        }
        if (groupInfo == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        editName = findViewById(R.id.editName);
        btnSave = findViewById(R.id.btnSave);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_edit_group_profile);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = groupInfo.getTitle();
        editName.setText(title == null ? "" : title);
        // Puts the cursor after the existing title.
        editName.setSelection(editName.getText().length());
        btnSave.setOnClickListener(v -> save());
    }

    private void save() {
        String name = editName.getText().toString();
        // Whitespace-only names are refused, but a valid name is sent with its spaces kept.
        if (name.trim().isEmpty()) {
            showToast(R.string.info_enter_new_name, Toast.LENGTH_LONG);
            return;
        }
        if (name.length() > MAX_LENGTH) {
            showToast(R.string.info_nickname_max_length, Toast.LENGTH_LONG);
            return;
        }
        // Other fields of the JSON name stay as they are.
        newGroupName = name;
        try {
            // For example, a stored name {"title":"Old","icon":3} with input "New" gives
            // {"title":"New","icon":3}; a stored name that is not JSON makes the plain input the
            // new name.
            JSONObject jsonObject = new JSONObject(groupInfo.getGroupName());
            jsonObject.put("title", name);
            newGroupName = jsonObject.toString();
        } catch (Exception e) {
            newGroupName = name;
        }
        showProgressDialog();
        AccountManager.getInstance().changeChatroomTitile(uiHandler, account,
                PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), newGroupName);
    }
}
