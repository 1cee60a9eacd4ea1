/*
 * Shows do-not-disturb, schedule and auto-reply settings as the view half of a presenter pair,
 * either for one chat room or with no room. A room arrives as a prefixed string in PARAM_ROOM_DATA
 * and is resolved into a GroupInfo, Contact, Long or null, which is handed to
 * NoDisturbSettingPresenter.load; the presenter then calls the setters below to fill the screen.
 * Switch taps go to the presenter, while the schedule and auto-reply rows open child screens with
 * the room encoded again as a string. Their results are decoded and the presenter reloads. Back
 * presses also go to the presenter, and the screen ends through onBackPressed(Object).
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui2.model.NoDisturbSettingModel;
import com.cymevia.securecomm.ui2.presenter.INoDisturbSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.NoDisturbSettingPresenter;

public class NoDisturbSettingActivity extends BaseActivity implements INoDisturbSettingView {
    Toolbar toolbar;
    Switch switchDoNotDisturb, switchSchedule;
    TextView textScheduleStart, textScheduleEnd, textScheduleRepeat, textCurrentAutoReply;
    LinearLayout frameScheduledBottom, frameScheduled;
    RelativeLayout frameAutoReply;
    FrameLayout lineScheduledBottom, lineAutoReply;
    private INoDisturbSettingPresenter presenter;
    /**
     * Null until resolved from the intent. The presenter can replace it through setRoomData, and
     * each child-screen result overwrites it.
     */
    private Object roomData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_disturb_setting);
        changeFontSize = false;

        toolbar = findViewById(R.id.toolbar);
        textScheduleStart = findViewById(R.id.textScheduleStart);
        textScheduleEnd = findViewById(R.id.textScheduleEnd);
        textScheduleRepeat = findViewById(R.id.textScheduleRepeat);
        textCurrentAutoReply = findViewById(R.id.textCurrentAutoReply);
        frameScheduledBottom = findViewById(R.id.frameScheduledBottom);
        frameScheduled = findViewById(R.id.frameScheduled);
        switchDoNotDisturb = findViewById(R.id.switchDoNotDisturb);
        switchSchedule = findViewById(R.id.switchSchedule);
        frameAutoReply = findViewById(R.id.frameAutoReply);
        lineScheduledBottom = findViewById(R.id.lineScheduledBottom);
        lineAutoReply = findViewById(R.id.lineAutoReply);

        findViewById(R.id.frameTime).setOnClickListener(onClickListener);
        frameAutoReply.setOnClickListener(onClickListener);
        findViewById(R.id.switchDoNotDisturb).setOnClickListener(onClickListener);
        findViewById(R.id.switchSchedule).setOnClickListener(onClickListener);

        // The schedule section appears only when auto-reply is enabled in GlobalData.
        if (GlobalData.isEnableAutoReply()) {
            frameScheduled.setVisibility(View.VISIBLE);
        } else {
            frameScheduled.setVisibility(View.GONE);
        }

        if (getIntent().getExtras() != null) {
            // A missing PARAM_ROOM_DATA string leaves roomData null, because the try block in
            // getRoomData catches the exception thrown on a null parameter.
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
        }

        // The model gets the application, this view and the account. load must follow so the
        // presenter can push the initial state.
        presenter = new NoDisturbSettingPresenter(
                this, new NoDisturbSettingModel((SecureCommApplication)
                getApplication(), this, account));
        presenter.load(roomData);

        TextView textDoNotDisturbDes = findViewById(R.id.textDoNotDisturbDes);
        if (roomData == null) {
            textDoNotDisturbDes.setText(getString(R.string.desc_block_all));
        } else {
            textDoNotDisturbDes.setText(getString(R.string.desc_block_all));
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // "g<id>" is a group, "c<account>" a contact, "l<number>" a plain long
    private Object getRoomData(String param) {
        // The prefix picks the type: "g12" resolves to the group with id 12, "c" plus an account
        // name to that contact, "l42" to the Long 42, and any other prefix returns null.
        Object result = null;
        try {
            if (param.startsWith("g")) {
                long groupId = Long.parseLong(param.substring(1));
                // A group matching the cached current group is reused instead of being queried
                // from the database.
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                if (groupInfo != null && groupInfo.getId() == groupId) {
                    result = groupInfo;
                } else {
                    result = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
            } else if (param.startsWith("c")) {
                result = SecureCommDBManager.getInstance(account).getContactByAccountName(param.substring(1));
            } else if (param.startsWith("l")) {
                result = Long.parseLong(param.substring(1));
            }
        } catch (Exception e) {
            // missing or malformed room data leaves the result null
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setDoNotDisturbSwitchOn(boolean isOn) {
        // The switch shows the opposite of isOn. The click handler negates the checked state
        // again, so the value sent to the presenter has the same sense as this flag.
        switchDoNotDisturb.setChecked(!isOn);
    }

    @Override
    public void showScheduled(boolean isVisibility) {
        // One flag drives the schedule switch, the visibility of the schedule detail rows and both
        // separator lines together.
        switchSchedule.setChecked(isVisibility);
        frameScheduledBottom.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        lineScheduledBottom.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        lineAutoReply.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setScheduleData(String scheduleStart, String scheduleEnd, String scheduleRepeat) {
        textScheduleStart.setText(scheduleStart);
        textScheduleEnd.setText(scheduleEnd);
        textScheduleRepeat.setText(scheduleRepeat);
    }

    @Override
    public void setAutoReplyData(String content) {
        // An empty reply text is shown as the Off label.
        textCurrentAutoReply.setText(content.isEmpty() ? getString(R.string.off) : content);
    }

    @Override
    public void refreshData() {
        // Reloads with the current roomData, so any change made through setRoomData takes effect.
        presenter.load(roomData);
    }

    @Override
    public void onBackPressed(Object obj) {
        Intent intent = new Intent();
        // Only a group or a contact is encoded into the result. For a Long or null room the result
        // is still RESULT_OK but carries no room string.
        if (obj instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) obj;
            intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        } else if (obj instanceof Contact) {
            Contact contact = (Contact) obj;
            intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        }
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    public void setRoomData(Object obj) {
        roomData = obj;
    }

    @Override
    public void setSwitchSchedule(boolean isOn) {
        switchSchedule.setChecked(isOn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // roomData is cleared first, so a result without extras reloads with no room. requestCode
        // is not checked because both child screens are started with 0.
        roomData = null;
        if (data != null && data.getExtras() != null) {
            roomData = getRoomData(data.getExtras().getString("PARAM_ROOM_DATA"));
        }
        presenter.load(roomData);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the presenter instead of finishing here; the screen finishes in
        // onBackPressed(Object).
        presenter.onBackPressed();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            int id = v.getId();
            if (id == R.id.frameTime) {
                // The room is encoded again with the same g and c prefixes that getRoomData
                // parses; a Long or null room sends an empty bundle.
                if (roomData instanceof GroupInfo) {
                    bundle.putString("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
                } else if (roomData instanceof Contact) {
                    bundle.putString("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
                }
                goActivityForResult(EditScheduleActivity.class, bundle, 0);

            } else if (id == R.id.frameAutoReply) {
                if (roomData instanceof GroupInfo) {
                    bundle.putString("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
                } else if (roomData instanceof Contact) {
                    bundle.putString("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
                }
                goActivityForResult(AutoReplyActivity.class, bundle, 0);

            } else if (id == R.id.switchDoNotDisturb) {
                // By the time onClick runs the switch has already toggled, so the negated new
                // checked state is sent, matching the inversion in setDoNotDisturbSwitchOn.
                presenter.onDoNotDisturbChange(!switchDoNotDisturb.isChecked());

            } else if (id == R.id.switchSchedule) {
                // The schedule switch state is passed as is, without inversion.
                presenter.onScheduleChange(switchSchedule.isChecked());
            }
        }
    };
}
