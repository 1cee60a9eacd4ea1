/*
 * Edits an on/off auto-reply and its text for a group or contact, with a presenter holding the
 * rules. The "PARAM_ROOM_DATA" extra is decoded into a room, and onResume asks the presenter to
 * load it. Methods such as selectOnRadio, setAutoReply and enableButton let the presenter push
 * state back to the screen. Radio changes and each text edit are forwarded to the presenter, and
 * done passes it the switch and text. Back goes through the presenter. doneModify and
 * onBackPressed(Object) return the room re-encoded as a "g" or "c" string.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui2.model.NoDisturbSettingModel;
import com.cymevia.securecomm.ui2.presenter.AutoReplyPresenter;
import com.cymevia.securecomm.ui2.presenter.IAutoReplyPresenter;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class AutoReplyActivity extends BaseActivity implements IAutoReplyView {

    RadioButton radioOff;
    RadioButton radioOn;
    RadioGroup radioGroup;

    EditText editAutoReply;

    MenuItem menuDoneItem;
    private boolean doneEnabled = true;

    private Object roomData;
    private IAutoReplyPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_reply);
        changeFontSize = false;
        initToolbar();
        initComponent();

        // Without extras roomData stays null and is passed to presenter.load as is.
        if (getIntent().getExtras() != null)
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));

        presenter = new AutoReplyPresenter(this, new NoDisturbSettingModel((SecureCommApplication) getApplication(), this, account));
        // Listeners are registered only after the presenter exists, because each of them calls it.
        initEvent();
    }

    /**
     * Uses the same prefix decoding as the auto-delete screen, swallowing any failure into null. A
     * room decoded from "l" is a Long, which neither result method encodes, so such a room comes
     * back with no extra.
     */
    private Object getRoomData(String roomDataParam) {
        Object roomData = null;
        try {
            if (roomDataParam.startsWith("g")) {
                long groupId = Long.parseLong(roomDataParam.substring(1));
                GroupInfo currentGroup = DataManager.getInstance().getCurrentGroup();
                if (currentGroup != null && currentGroup.getId().equals(groupId))
                    roomData = currentGroup;
                else
                    roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
            } else if (roomDataParam.startsWith("c")) {
                roomData = SecureCommDBManager.getInstance(account).getContactByAccountName(roomDataParam.substring(1));
            } else if (roomDataParam.startsWith("l")) {
                roomData = Long.parseLong(roomDataParam.substring(1));
            }
        } catch (Exception ignored) { }

        return roomData;
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.auto_reply);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        radioOff = findViewById(R.id.radioOff);
        radioOn = findViewById(R.id.radioOn);
        radioGroup = findViewById(R.id.radioGroup);
        editAutoReply = findViewById(R.id.editAutoReply);
    }

    private void initEvent() {
        // A RadioGroup also fires this listener for programmatic checks, so selectOnRadio and
        // selectOffRadio report the loaded state back to the presenter.
        radioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.radioOff:
                    presenter.onRadioOffChecked(editAutoReply.getText().toString());
                    // Turning auto-reply off only disables the field; its text is kept and still
                    // sent to the presenter.
                    editAutoReply.setEnabled(false);
                    break;
                case R.id.radioOn:
                    presenter.onRadioOnChecked(editAutoReply.getText().toString());
                    editAutoReply.setEnabled(true);
                    break;
            }
        });

        editAutoReply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText made by setAutoReply.
                presenter.onAutoReplyChange(editable.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.load(roomData);
    }

    @Override
    public void selectOffRadio() {
        radioOff.setChecked(true);
    }

    @Override
    public void selectOnRadio() {
        radioOn.setChecked(true);
    }

    @Override
    public void setAutoReply(String content) {
        editAutoReply.setText(content);
        // Moves the cursor to the end of the text; content must not be null because its length is
        // read.
        editAutoReply.setSelection(content.length());
    }

    @Override
    public void doneModify(Object roomData) {
        Intent intent = new Intent();
        if (this.roomData instanceof GroupInfo) {
            intent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) this.roomData).getId());
        } else if (this.roomData instanceof Contact) {
            intent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) this.roomData).getAccountName());
        }
        // RESULT_OK is set even when no room extra was added, and finish() closes the screen
        // without the back path's animation.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void enableButton() {
        // The presenter can call this before onCreateOptionsMenu has run. Until then menuDoneItem
        // is null and the state is applied when the menu is created.
        doneEnabled = true;
        if(this.menuDoneItem != null) {
            this.menuDoneItem.setEnabled(true);
            SpannableString spanString = new SpannableString(this.getString(R.string.btn_done));
            spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
            this.menuDoneItem.setTitle(spanString);
        }
    }

    @Override
    public void disableButton() {
        doneEnabled = false;
        if(this.menuDoneItem != null) {
            this.menuDoneItem.setEnabled(false);
            SpannableString spanString = new SpannableString(this.getString(R.string.btn_done));
            spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spanString.length(), 0);
            this.menuDoneItem.setTitle(spanString);
        }
    }


    @Override
    public void onBackPressed(Object roomData) {
        Intent intent = new Intent();
        if (roomData instanceof GroupInfo) {
            intent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
        } else if (roomData instanceof Contact) {
            intent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
        }
        setResult(Activity.RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.done_action){ //DONE ACTION BUTTON
            // The switch state is taken from radioOn, and the text is passed even when auto-reply
            // is off.
            presenter.doModifyAutoReply(radioOn.isChecked(), editAutoReply.getText().toString());

        }else if (itemId == android.R.id.home){
            presenter.onBackPressed();
            // Returning true stops super from also handling the home arrow.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done button starts in the state last set by the presenter, highlighted by default.
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        menuDoneItem = menu.findItem(R.id.done_action);
        menuDoneItem.setEnabled(doneEnabled);
        SpannableString spanString = new SpannableString(this.getString(R.string.btn_done));
        // The title colour follows doneEnabled, using the same two colour attributes as
        // enableButton and disableButton.
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, doneEnabled ? R.attr.color_text_highlight : R.attr.color_btn_disable)), 0, spanString.length(), 0);
        menuDoneItem.setTitle(spanString);

        return super.onCreateOptionsMenu(menu);
    }
}
