package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.CallReportBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.EditText;
import com.cymevia.securecomm.worker.RemindWorker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public abstract class BaseChatRoomActivity extends BaseActivity implements IBaseChatRoomView, View.OnTouchListener, TextWatcher, SensorEventListener, View.OnLayoutChangeListener {
    private static final String TAG;

    protected ImageButton btnRecord;
    protected ImageView btnSend;
    protected ImageView btnSendBurn;
    protected EditText editMessage;

    protected MenuState currentState = MenuState.Normal;

    protected enum MenuState {
        Normal,
        TopMenu,
        BottomMenu,
        RecordMenu,
        ForwardMenu,
        DeleteMenu,
        QuoteMenu,
        EditMenu,
        GifMenu,
        StickerMenu,
        AtMenu,
        StickerSuggestionMenu,
        CallMenu,
        PostMenu,
        SearchMenu
    };

    protected boolean isPrivateRoom = false;

    private boolean isScheduling;
    private long scheduleTaskTime= 0;

    /**
     * Index of the feature button showing the schedule / burn icon, -1 if there is none
     */
    protected int scheduleFeatureIndex= -1;
    protected int burnFeatureIndex= -1;

    protected boolean showTextSizeReminder = true;

    private void handleTextChanged() {
        // In a private room the send buttons are always handled by handleBurnRelatedUI, even when
        // the field is empty.
        if (isPrivateRoom == true) {
            /**
             * The record button is always hidden in a private room
             */
            btnRecord.setVisibility(View.GONE);
            // update burn related buttons
            handleBurnRelatedUI();
            // show reminder icon
            if (showTextSizeReminder == true && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                reminderDownContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // While recording, the input row is left untouched so the record button stays in
            // place.
            if (currentState == MenuState.RecordMenu) return;
            // && binds tighter than ||, so in GifMenu the record button shows whatever the text
            // is. Whitespace-only text counts as empty.
            if (editMessage.getText() != null && editMessage.getText().toString().trim().length() == 0 || currentState == MenuState.GifMenu) {
                btnRecord.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.GONE);
                }
                if (reminderDownContainer != null) {
                    reminderDownContainer.setVisibility(View.GONE);
                }
            } else {
                btnRecord.setVisibility(View.GONE);
                handleBurnRelatedUI();
                // show reminder icon
                if (showTextSizeReminder == true && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                    reminderDownContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /** Disappearing message timer **/
    private long readToDeleteTime;


    @Override
    public void onSetReadToDeleteSelectButton(long readToDeleteTime){
        this.readToDeleteTime = readToDeleteTime;
        String name = "feature"+ burnFeatureIndex +"Img";
        // The button is looked up by name, so burnFeatureIndex 2 finds "feature2Img". With -1 no
        // such id exists, the lookup gives 0, and ibtn is null, which is why every use is
        // null-checked.
        @SuppressLint("DiscouragedApi") int resID = getResources().getIdentifier(name , "id", getPackageName());
        ImageButton ibtn = findViewById(resID);
        int drawable = 0;
        if (readToDeleteTime == 0) {
            if(ibtn != null) ibtn.setSelected(false);
            drawable = R.drawable.ic_icon_chat_burn_outlined;
            // The send buttons are only swapped when there is text; with an empty field the
            // visibility set by handleTextChanged stays.
            if (editMessage.getText() != null && !editMessage.getText().toString().isEmpty()) {
                btnSend.setVisibility(View.VISIBLE);
                btnSendBurn.setVisibility(View.GONE);
            }
        }
        else {
            if(ibtn != null) ibtn.setSelected(true);
            drawable = R.drawable.ic_icon_chat_burn_filled;
            if (editMessage.getText() != null && !editMessage.getText().toString().isEmpty()) {
                btnSend.setVisibility(View.GONE);
                btnSendBurn.setVisibility(View.VISIBLE);
            }
        }
        if(ibtn != null) ibtn.setImageResource(drawable);
        // This must run after the field is assigned above, because getHintText reads
        // readToDeleteTime.
        editMessage.setHint(getHintText());
    }

    private String getHintText() {
        // A value of 0 means the disappearing timer is off.
        if(readToDeleteTime == 0) {
            return getString(R.string.field_type_message);
        } else {
            return getString(R.string.msg_place_holder_disappearing_tip_1, getTimeName(readToDeleteTime));
        }
    }

    /**
     * format the time to text
     * @param time time to format
     * @return formatted time
     */
    public String getTimeName(long time) {
        if(time == 0) return "";
        long num = time;
        String timeString = "";
        // Integer division truncates toward zero, and a negative time falls into this branch.
        if (time < 60000) {// below 1min
            num = time / 1000;
            timeString = num + " " + getString(R.string.sec);
        } else if (time < 60000) {// below 1min
            num = time / 1000;
            timeString = num + " " + getString(R.string.sec);
        } else if (time < 3600000) {// 1min~1hour
            num = time / (60 * 1000);
            timeString = num + " " + getString(R.string.min);
        } else if (time < 24 * 3600000) {// 1hour~24hour
            num = time / (3600 * 1000);
            timeString = num + " " + getString(R.string.hour);
        } else {// 1day and more
            num = time / (24 * 3600 * 1000);
            timeString = num + " " + getString(R.string.day);
        }
        // Plural suffix only when the truncated count exceeds 1. For example, 7200000 ms gives "2
        // hour" plus the suffix, and 119999 ms gives "1 min" without it.
        if (num > 1 && num != 1261440000000L) {
            timeString = timeString + getString(R.string.plural);
        }
        return timeString;
    }





    /**************************************************************************************************************************************************************
     * Reminder function
     * Add reminder
     *************************************************************************************************************************************************************/
    protected RelativeLayout reminderDownContainer;

    /**
     * set reminder by selected time
     *
     * @param _min reminder time
     * @param _obj Message object to remind
     * @param _owner sender of remind msg
     * @param _isGroupChat is group chat
     * @param _customTime reminder time when _min is 1000
     */
    protected void setReminder(int _min, Object _obj, String _owner, boolean _isGroupChat, long _customTime) {
        long id;
        String msg;
        int msgType;

        // _obj must be a GroupChatMessage when _isGroupChat is true and a ChatMessage otherwise,
        // or the cast throws ClassCastException.
        if(_isGroupChat) {
            id = ((GroupChatMessage)_obj).getId();
            msg = ((GroupChatMessage)_obj).getMsg();
            msgType = ((GroupChatMessage)_obj).getMsgType();
        } else {
            id = ((ChatMessage)_obj).getId();
            msg = ((ChatMessage)_obj).getMsg();
            msgType = ((ChatMessage)_obj).getMsgType();
        }

        // set reminder time
        TimeUnit timeUnit = TimeUnit.HOURS;
        long min = 0;
        long remindTime = 0;
        // Only 5, 15, 60, 180, 360, 720 and 1000 set a delay; any other value keeps the defaults,
        // so the work gets no delay and remindTime stays 0.
        switch(_min) {
            case 5:
                min = 5;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + (300 * 1000);	//5 min
                break;
            case 15:
                min = 15;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + (900 * 1000);	//15 min
                break;
            case 60:
                min = 60;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + (3600 * 1000);	//1 hour
                break;
            case 180:
                min = 180;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + (10800 * 1000);	//3 hour
                break;
            case 360:
                min = 360;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + (21600 * 1000);	//6 hour
                break;
            case 720:
                min = 720;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + (43200 * 1000);	//12 hour
                break;
            case 1000:
                // the custom time is absolute, the work delay is relative to now
                min = Math.max(0L, _customTime - SyncTimeUtil.getTime());
                timeUnit = TimeUnit.MILLISECONDS;
                remindTime = _customTime;
                break;
        }

        // set type of remind message
        long clientId;
        if(_isGroupChat) {
            SecureCommDBManager.getInstance(account).updateGroupMessageNoteType(id, 1);
            clientId = saveRemindMessage((GroupChatMessage)_obj, remindTime);
            ((GroupChatRoomActivity)this).refreshNoScroll();
        } else {
            SecureCommDBManager.getInstance(account).updateMessageNoteType(id, 1);
            clientId = saveRemindMessage((ChatMessage)_obj, remindTime);

            // refresh message status
            ((DefaultChatRoomActivity)this).refreshNoScroll();
        }

        // set notification
        String text = getNotifyText(msg, msgType);
        Data inputData = new Data.Builder()
                .putString("account", account)
                .putString("title", getString(R.string.app_name))
                .putString("text", text)
                .putString("sender", _owner)
                .putLong("msgId", id)
                .putLong("id", clientId)
                .build();
        OneTimeWorkRequest mRemindRequest = new OneTimeWorkRequest.Builder(RemindWorker.class).setInputData(inputData).setInitialDelay(min, timeUnit).build();
        WorkManager.getInstance().enqueue(mRemindRequest);

        // remindTime is formatted in the device's locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String dateStr = simpleDateFormat.format(new Date(remindTime));
        showAlertDialog(getString(R.string.title_note), getString(R.string.text_remind_added, dateStr), R.string.btn_remind_ok);


        // event log for Firebase
        Log.writeEventLogToFireBase(Log.K_set_reminder, null, this);
        // event log for marketing mission

        Tools.setMarketingMissionLog(8, account);

    }


    /**
     * Pop up dialog to choose customized reminder time
     * @param _obj message to remind
     * @param _owner sender of the message
     * @param _isGroupChat is group chat
     */
    protected void customizeClicked(Object _obj, String _owner, boolean _isGroupChat){
        showReminderTimeSelector(_obj, _owner, _isGroupChat);
    }

    /**************************************************************************************************************************************************************
     * Pop up a dialog to choose reminder time
     *************************************************************************************************************************************************************/
    protected void showReminderTimeSelector(final Object msg, final String sender, final boolean isGroup){
        View contentView = getLayoutInflater().inflate(R.layout.schedule_time_picker, null);
        Calendar current = Calendar.getInstance();

        NumberPicker dayPicker = contentView.findViewById(R.id.numberPicker1);
        NumberPicker hourPicker = contentView.findViewById(R.id.numberPicker2);
        NumberPicker minutePicker = contentView.findViewById(R.id.numberPicker3);

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(29);
        // The displayed values must cover min..max, 30 entries for 0..29, so setDisplayedValues is
        // called after the range is set.
        dayPicker.setDisplayedValues(getDateDisplayStr());


        // The default selection is ten minutes from now; only the hour and minute are preset, and
        // the day stays on today.
        current.add(Calendar.MINUTE, 10);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int min = current.get(Calendar.MINUTE);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // 24 labels for values 0..23; the count must match the range.
        hourPicker.setDisplayedValues(getNumberDisplayStr(24));
        hourPicker.setValue(hour);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(getNumberDisplayStr(60));
        minutePicker.setValue(min);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_set_reminder));
        builder.setView(contentView);
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
            Calendar calendar = Calendar.getInstance();
            int setHour = hourPicker.getValue();
            int setMin = minutePicker.getValue();
            // Index 0 holds the "today" label rather than a date, so it cannot be split. Every
            // other entry is yyyy-MM-dd, and the month is shifted to Calendar's 0-based value.
            if (dayPicker.getValue() > 0) {
                String selectedDate = dayPicker.getDisplayedValues()[dayPicker.getValue()];
                // Calendar.set leaves SECOND and MILLISECOND at their current values, so picking
                // 14:30 at 10:05:42 yields 14:30:42.
                calendar.set(Integer.parseInt(selectedDate.split("-")[0]), Integer.parseInt(selectedDate.split("-")[1]) - 1,
                        Integer.parseInt(selectedDate.split("-")[2]), setHour, setMin);
            } else {
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), setHour, setMin);
            }

            long selectTime = calendar.getTimeInMillis();
            // This compares against the synced time, while the calendar is built from the device
            // clock. An invalid pick still closes this dialog and shows an alert instead.
            boolean isValid = checkReminderTimeValid(selectTime);
            if (isValid) {
                setReminder(1000, msg, sender, isGroup, selectTime);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Dialog buttons exist only after show(), so they are coloured afterwards.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }



    /**
     * Save reminder message into local db
     * @return id of the saved reminder message
     */
    private long saveRemindMessage(ChatMessage msg, long remindTime) {
        long from = msg.getChatRoomId();
        long msgId = msg.getGlobalId();
        String message = msg.getMsg();
        int msgType = msg.getMsgType();
        String owner = msg.getOwner();
        // current synced time
        long time = SyncTimeUtil.getTime();

        // from is the chat room id and the last flag is false; the reminder is keyed by the
        // message's global id.
        long clientId = SecureCommDBManager.getInstance(account).saveRemindMessage(from, msgId, message, msgType, owner, time, remindTime, false);

        return clientId;
    }
    private long saveRemindMessage(GroupChatMessage msg, long remindTime) {
        long from = msg.getGroupId();
        long msgId = msg.getGlobalId();
        String message = msg.getMsg();
        int msgType = msg.getMsgType();
        String owner = msg.getOwner();
        // current synced time
        long time = SyncTimeUtil.getTime();

        // from is the group id and the last flag is true for group reminders.
        long clientId = SecureCommDBManager.getInstance(account).saveRemindMessage(from, msgId, message, msgType, owner, time, remindTime, true);

        return clientId;
    }




    /**************************************************************************************************************************************************************
     * get the display text of the notification
     *************************************************************************************************************************************************************/
    protected String getReminderDisplayText(String _msg, int _msgType) {
        String msg = "";
        switch(_msgType) {
            case 0:
                // the raw message is kept if it cannot be parsed
                msg = _msg;
                // A type-0 message is JSON whose "msg" field holds the text. When parse_mode is
                // "HTML" the tags are stripped; any parse error keeps the raw string.
                try {
                    JSONObject json = new JSONObject(_msg);
                    String text = json.getString("msg");
                    if(json.has("parse_mode") && json.getString("parse_mode").equals("HTML")) {
                        // FROM_HTML_MODE_COMPACT needs API 24, so older devices use the
                        // single-argument overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            msg = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
                        } else {
                            msg = Html.fromHtml(text).toString();
                        }
                    } else {
                        msg = text;
                    }
                } catch(Exception e) {}
                break;
            case 2:
                msg = getString(R.string.remind_msg_img);
                break;
            case 3:
                msg = getString(R.string.remind_msg_voice);
                break;
            case 6:
                msg = getString(R.string.remind_msg_video);
                break;
            case 8:
                msg = getString(R.string.remind_msg_file);
                break;
            case 34:
                msg = getString(R.string.remind_msg_contact_info);
                break;
        }
        // Types without a case give an empty string.
        return msg;
    }



    /**************************************************************************************************************************************************************
     * Common Function
     *************************************************************************************************************************************************************/
    @Override
    protected void showAlertDialog(String _title, String _msg, int _resId) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(_title)
                .setMessage(_msg)
                .setPositiveButton(_resId, null)
                .setCancelable(true)
                .show();
        // getButton is called after show() because the button does not exist before that.
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }


    /**************************************************************************************************************************************************************
     * Schedule function
     * Set scheduled time for turning room to "read to delete" mode
     *************************************************************************************************************************************************************/
    /**
     * show schedule time dial to set room delete timer
     */
    protected void showScheduleTimeSelector() {
        View contentView = getLayoutInflater().inflate(R.layout.schedule_time_picker, null);
        Calendar current = Calendar.getInstance();

        NumberPicker dayPicker = contentView.findViewById(R.id.numberPicker1);
        NumberPicker hourPicker = contentView.findViewById(R.id.numberPicker2);
        NumberPicker minutePicker = contentView.findViewById(R.id.numberPicker3);

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(29);
        // Same 30-entry date list as the reminder picker; index 0 is today.
        dayPicker.setDisplayedValues(getDateDisplayStr());


        current.add(Calendar.MINUTE, 10);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int min = current.get(Calendar.MINUTE);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setDisplayedValues(getNumberDisplayStr(24));
        hourPicker.setValue(hour);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(getNumberDisplayStr(60));
        minutePicker.setValue(min);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_schedule_msg));
        builder.setView(contentView);
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
            Calendar calendar = Calendar.getInstance();
            int setHour = hourPicker.getValue();
            int setMin = minutePicker.getValue();
            if (dayPicker.getValue() > 0) {
                String selectedDate = dayPicker.getDisplayedValues()[dayPicker.getValue()];
                calendar.set(Integer.parseInt(selectedDate.split("-")[0]), Integer.parseInt(selectedDate.split("-")[1]) - 1,
                        Integer.parseInt(selectedDate.split("-")[2]), setHour, setMin);
            } else {
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), setHour, setMin);
            }

            long selectTime = calendar.getTimeInMillis();
            boolean isValid = checkScheduleTimeValid(selectTime);
            if (isValid) {
                // The flag, icon and scheduleTaskTime are set before switchBurn(true), so that
                // switch runs with the schedule state already in place.
                isScheduling = true;
                // -1 means no feature button shows the schedule icon, so there is nothing to
                // update.
                if(scheduleFeatureIndex != -1){
                    String name = "feature"+ scheduleFeatureIndex +"Img";
                    @SuppressLint("DiscouragedApi") int resID = getResources().getIdentifier(name , "id", getPackageName());
                    ImageButton ibtn = findViewById(resID);
                    if(ibtn != null){
                        ibtn.setImageResource(R.drawable.ic_icon_chat_schedule_filled);
                    }
                }
                scheduleTaskTime = selectTime;
                switchBurn(true);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }



    /**************************************************************************************************************************************************************
     * Call function
     * Score for user
     *************************************************************************************************************************************************************/
    /**
     * Show dialog to rate the call quality
     */
    protected void showCallScoreDialog(final String room) {
        View contentView = getLayoutInflater().inflate(R.layout.score_dialog, null);
        final ImageButton[] scoreBtn = {contentView.findViewById(R.id.btn1), contentView.findViewById(R.id.btn2),
                contentView.findViewById(R.id.btn3), contentView.findViewById(R.id.btn4), contentView.findViewById(R.id.btn5)};

        // A single-element list serves as a mutable holder the lambdas can change; 5 is the score
        // when no star is tapped.
        final ArrayList<Integer> scoreList = new ArrayList<Integer>();
        scoreList.add(5);
        for (final ImageButton btn : scoreBtn) {
            btn.setOnClickListener(view -> {
                // Each button's tag holds its star number. Tapping star 3 lights buttons 1 to 3
                // and dims 4 and 5.
                int score = Integer.parseInt(btn.getTag().toString());
                scoreList.clear();
                scoreList.add(score);
                for (ImageButton img : scoreBtn) {
                    int id = Integer.parseInt(img.getTag().toString());
                    int resource = (id <= score) ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite;
                    img.setImageResource(resource);
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_call_quality));
        builder.setView(contentView);
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_submit), (dialog, id) -> {
            // The list always holds one entry here, but falling back to 5 keeps submit working if
            // it were empty.
            int score = scoreList.size() > 0 ? scoreList.get(0) : 5;
            sendUserRating(score, room);
            dialog.dismiss();
        }).setNegativeButton(getString(R.string.btn_later), (dialog, id) -> dialog.cancel());

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    /**
     * Upload user rating to stat
     * @param score rating given by the user
     * @param room room name of the call
     */
    private void sendUserRating(final int score, final String room) {
        CallReportBean report = new CallReportBean();
        report.setRoomName(room);
        report.setUserRating(score);

        JSONObject json = report.createJsonReport(PreferenceUtil.getInstance().getAccountId(account), 500);
        AccountManager.getInstance().uploadCallReport(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                Log.d(TAG, "sendUserRating : " + room + "," + score);
                // The extra call log is sent only after a successful upload of a rating below 5;
                // failures are ignored.
                if (score < 5) {
                    Log.d(TAG, "sendLogByCallReport3 roomName = " + room);
                    Context context = SecureCommApplication.getContext();
                    Log.sendCallReportLog3(context, account);
                }
            }

            @Override
            public void onRequestFail(Exception result) {

            }
        }, account, PreferenceUtil.getInstance().getToken(account), json);
    }



    /**************************************************************************************************************************************************************
     * Selection Function
     *************************************************************************************************************************************************************/
    /**
     * check reminder time valid
     *
     * @param selectedDate selected reminder time
     * @return is valid
     */
    private boolean checkReminderTimeValid(long selectedDate) {
        long currentTime = SyncTimeUtil.getTime();
        // Strictly less-than, so a time equal to now is accepted.
        if (selectedDate < currentTime) {
            showAlertDialog(getString(R.string.btn_reminder), getString(R.string.text_reminder_time_invalid), R.string.btn_ok);
            return false;
        }
        return true;
    }

    /**
     * @param number size of array
     * @return set n numbers to display format String
     */
    private String[] getNumberDisplayStr(int number) {
        String[] numbers = new String[number];
        for (int index = 0; index < number; index++) {
            // Zero-padded to two digits, so 7 becomes "07".
            numbers[index] = String.format(Locale.getDefault(), "%02d", index);
        }
        return numbers;
    }

    private String[] getDateDisplayStr() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Must stay at 30 entries to match the day pickers' range of 0 to 29. Index i is today
        // plus i days.
        String[] dates = new String[30];
        for(int index = 0; index < 30; index++){
            if(index == 0){
                dates[index] = getString(R.string.text_today);
            } else {
                // The calendar advances one day per entry, so index 1 is tomorrow.
                c.add(Calendar.DAY_OF_MONTH, 1);
                dates[index] = displayFormat.format(c.getTime());
            }
        }
        return dates;
    }


    /**
     * Build the reminder notification text according to the notify mode
     *
     * @param msg of reminded message
     * @param msgType of reminded message
     * @return notification text
     */
    protected String getNotifyText(String msg, int msgType){
        String text = getString(R.string.btn_reminder) + ": " + getString(R.string.notify_msg);

        // Only notify mode 2 puts message content in the notification; every other mode shows the
        // generic text.
        if(PreferenceUtil.getInstance().getNotifyMode(account) == 2) {
            text = getString(R.string.btn_reminder) + ": " + getReminderDisplayText(msg, msgType);
        }

        return text;
    }


    /** keep the screen on */
    public void addScreenOnFlag(){
        // The screen stays on while this window is visible, until removeScreenOnFlag clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    public void removeScreenOnFlag(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
