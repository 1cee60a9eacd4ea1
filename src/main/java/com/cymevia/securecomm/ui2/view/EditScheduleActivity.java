/*
 * Edits a do-not-disturb schedule (start time, end time and the repeat days) for one room, which
 * is passed in as a prefixed string extra. onCreate decodes the room and builds an
 * EditSchedulePresenter around a NoDisturbSettingModel. Each onResume calls presenter.load and
 * then recomputes the hour and minute fields. The view callbacks set the time labels, build the
 * two TimePickerDialogs and replace the repeat flags, so the pickers must exist before frameFrom
 * or frameTo is tapped. Done sends the chosen hours, minutes and flags to presenter.onSetSchedule,
 * and back navigation returns the room, encoded in the same string form, as the result.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.NoDisturbSettingModel;
import com.cymevia.securecomm.ui2.presenter.EditSchedulePresenter;
import com.cymevia.securecomm.ui2.presenter.IEditSchedulePresenter;
import com.cymevia.securecomm.ui2.view.util.RepeatUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class EditScheduleActivity  extends BaseActivity implements IEditScheduleView {
    private static final String TAG = "EditScheduleActivity";

    TextView textFrom;
    TextView textTo;
    TextView textRepeat;

    private String[] repeatItems;
    /**
     * Eight flags that line up with repeatItems: index 0 is "always" and indexes 1 to 7 are Sunday
     * to Saturday. They are all true until setRepeat replaces the array.
     */
    private boolean[] checkedItems = { true, true, true, true, true, true, true, true };

    private TimePickerDialog timePickerDialogFrom;
    private TimePickerDialog timePickerDialogTo;

    /**
     * The start and end hour and minute, either loaded in onResume or picked by the user; these
     * are the values Done sends.
     */
    private int fromHourOfDay;
    private int fromMinute;
    private int toHourOfDay;
    private int toMinute;

    /**
     * Holds a GroupInfo, a Contact or a Long, chosen by the prefix of the extra, or null when
     * decoding fails.
     */
    private Object roomData;
    private IEditSchedulePresenter presenter;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_schedule);

        changeFontSize = false;
        if(getIntent().getExtras() != null) {
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
        }

        repeatItems = new String[]{
                getString(R.string.always),
                getString(R.string.sunday),
                getString(R.string.monday),
                getString(R.string.tuesday),
                getString(R.string.wednesday),
                getString(R.string.thursday),
                getString(R.string.friday),
                getString(R.string.saturday)
        };

        // The presenter receives this activity as its view, along with a model built from the
        // application and the inherited account.
        presenter = new EditSchedulePresenter(this, new NoDisturbSettingModel((SecureCommApplication) getApplication(), this, account));

        initView();
    }

    private Object getRoomData(String roomDataString) {
        Object room = null;

        // Any exception, such as a null extra or a suffix that is not a number, is swallowed, and
        // the method then returns null.
        try {
            // For example, "g42" parses id 42; the current group from DataManager is reused if its
            // id is 42, and otherwise the group is read from the database.
            if (roomDataString.startsWith("g")) {
                long id = Long.parseLong(roomDataString.substring(1));
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                if (groupInfo == null || groupInfo.getId() != id) {
                    groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(id);
                }
                room = groupInfo;
            } else if (roomDataString.startsWith("c")) {
                // After the "c" comes an account name, not a number.
                room = SecureCommDBManager.getInstance(account).getContactByAccountName(roomDataString.substring(1));
            } else if (roomDataString.startsWith("l")) {
                // After the "l" comes a bare number, and the room is kept only as that Long.
                room = Long.parseLong(roomDataString.substring(1));
            }
        } catch (Exception ignored) {}

        return room;
    }

    @Override
    public void onBackPressed() {
        // The presenter decides what happens; when it ends the screen, it calls
        // onBackPressed(Object) with the room.
        presenter.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The schedule is loaded before the time fields are read, and since this runs on every
        // resume, picked but unsaved times are overwritten by the stored ones.
        presenter.load(roomData);

        // Taking the value modulo 86,400,000 ms keeps only the time of day: for example,
        // 81,000,000 gives hour 22 (79,200,000) and a remainder of 1,800,000, which is 30 minutes,
        // so 22:30.
        long fromTime = presenter.getFromTimeLong() % 86400000L;
        fromHourOfDay = (int) (fromTime / 3600000L);
        fromMinute = (int) (fromTime % 3600000L / 60000L);

        long toTime = presenter.getToTimeLong() % 86400000L;
        toHourOfDay = (int) (toTime / 3600000L);
        toMinute = (int) (toTime % 3600000L / 60000L);
    }

    private void initView() {
        textFrom = findViewById(R.id.textFrom);
        textTo = findViewById(R.id.textTo);
        textRepeat = findViewById(R.id.textRepeat);


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.frameFrom).setOnClickListener(onClickListener);
        findViewById(R.id.frameTo).setOnClickListener(onClickListener);
        findViewById(R.id.frameDoNotDisturb).setOnClickListener(onClickListener);
    }

    /**
     * One listener serves all three rows and branches on the id of the clicked view.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.frameFrom:
                    // This dialog exists only after the presenter has called setFromTimePicker;
                    // the same holds for setToTimePicker and the end-time dialog.
                    timePickerDialogFrom.show();
                    break;
                case R.id.frameTo:
                    timePickerDialogTo.show();
                    break;
                case R.id.frameDoNotDisturb:
                    showRepeatDialog();
                    break;
            }
        }
    };

    private void showRepeatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditScheduleActivity.this, Tools.getResourceId(EditScheduleActivity.this, R.attr.customDialogStyle));
        // The snapshot is taken because the dialog writes into checkedItems as it is changed, so
        // Cancel, or dismissing the dialog, puts the flags back as they were when it opened.
        final boolean[] savedItems = checkedItems.clone();

        builder.setMultiChoiceItems(repeatItems, checkedItems, (dialogInterface, which, isChecked) -> {
            Log.d(TAG,"click:" + which + " x " + isChecked);
            ListView l = ((AlertDialog) dialogInterface).getListView();
            // Ticking or unticking "always" ticks or unticks all eight rows, both in the list and
            // in the flags.
            if (which == 0) {
                for (int i = 0; i < repeatItems.length; i++) {
                    l.setItemChecked(i, isChecked);
                    checkedItems[i] = isChecked;
                }
            } else {
                checkedItems[which] = isChecked;
                // Unticking any day clears "always"; ticking a day ticks "always" when it
                // completes the week, as when Saturday is ticked after Sunday to Friday.
                if (!isChecked) {
                    checkedItems[0] = false;
                    l.setItemChecked(0, false);
                } else if (checkAllChecked()) {
                    checkedItems[0] = true;
                    l.setItemChecked(0, true);
                }
            }
        });

        builder.setPositiveButton(getString(R.string.btn_ok), (dialog, id) -> {
            // OK only refreshes the label text; the flags are saved when Done is pressed.
            textRepeat.setText(RepeatUtil.getRepeatString(getApplicationContext(), RepeatUtil.getRepeatFromArray(checkedItems)));
        });
        // Puts back the array that was copied before the dialog opened.
        builder.setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> checkedItems = savedItems);
        builder.setOnCancelListener(dialog -> checkedItems = savedItems);

        builder.create().show();
    }

    /**
     * Checks indexes 1 to 7 only, so the "always" flag does not affect the answer.
     */
    private boolean checkAllChecked() {
        boolean result = true;
        for (int i = 1; i < checkedItems.length; i++) {
            result = result && checkedItems[i];
        }

        return result;
    }

    @Override
    public void setFromTime(String time) {
        textFrom.setText(time);
    }

    @Override
    public void setToTime(String time) {
        textTo.setText(time);
    }

    @Override
    public void setFromTimePicker(long time) {
        // Uses the same day wrap as onResume; the picker opens at that hour and minute and shows
        // 12-hour time, because its last argument is false.
        time = time % 86400000L;
        int hourOfDay = (int) (time / 3600000L);
        int minute = (int) (time % 3600000L / 60000L);

        timePickerDialogFrom = new TimePickerDialog(this, Tools.getResourceId(this, R.attr.customTimePickerStyle),
                (view, pickedHour, pickedMinute) -> {
                    // The picked time is stored and shown formatted, but it is not saved until
                    // Done is pressed.
                    fromHourOfDay = pickedHour;
                    fromMinute = pickedMinute;
                    long pickedTime = NoDisturbSettingModel.getTimeStampByHourAndMin(pickedHour, pickedMinute);
                    textFrom.setText(NoDisturbSettingModel.getTimeString(pickedTime));
                }, hourOfDay, minute, false);
    }

    @Override
    public void setToTimePicker(long time) {
        time = time % 86400000L;
        int hourOfDay = (int) (time / 3600000L);
        int minute = (int) (time % 3600000L / 60000L);
        timePickerDialogTo = new TimePickerDialog(this, Tools.getResourceId(this, R.attr.customTimePickerStyle),
                (view, pickedHour, pickedMinute) -> {
                    toHourOfDay = pickedHour;
                    toMinute = pickedMinute;
                    long pickedTime = NoDisturbSettingModel.getTimeStampByHourAndMin(pickedHour, pickedMinute);
                    textTo.setText(NoDisturbSettingModel.getTimeString(pickedTime));
                }, hourOfDay, minute, false);
    }

    @Override
    public void setRepeat(String repeat, boolean[] checkedItems) {
        // The presenter's array is used directly, so later changes made in the dialog write into
        // that same array.
        this.checkedItems = checkedItems;
        textRepeat.setText(repeat);
    }

    @Override
    public void onBackPressed(Object  roomData) {
        // The room is encoded back with the "g" or "c" prefix; a Long room, or a null one, gives
        // an intent with no extra, but the result is still RESULT_OK.
        Intent intent = new Intent();
        if (roomData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) roomData;
            intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        } else if (roomData instanceof Contact) {
            Contact contact = (Contact) roomData;
            intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        }
        setResult(Activity.RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.onBackPressed();
                break;
            case R.id.done_action:
                // Sends the current fields, whether they came from onResume or from the pickers.
                presenter.onSetSchedule(fromHourOfDay, fromMinute, toHourOfDay, toMinute, checkedItems);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        MenuItem doneButton = menu.findItem(R.id.done_action);
        SpannableString spanString = new SpannableString(getString(R.string.btn_done));
        // The color span covers the whole title, which tints the Done label with the theme's
        // highlight color.
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
        doneButton.setTitle(spanString);

        return super.onCreateOptionsMenu(menu);
    }
}
