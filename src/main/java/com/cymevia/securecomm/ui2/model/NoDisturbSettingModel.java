/*
 * Backs the do-not-disturb settings screen for one account, either globally or for a single
 * contact or group chosen through setRoomData. setRoomData must come first: it stores the room and
 * loads the matching scheduled-mute row into data. While data is null, every schedule getter falls
 * back to an empty string, 0, the "off" text or an all-false array. The on/off switch is kept in
 * preferences for the global case and in the contact's or group's mute flag otherwise. Adding,
 * deleting and editing a schedule write to the local database and then call the given listener
 * synchronously.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.AddNoDisturbData;
import com.cymevia.securecomm.api.account.data.ModifyNoDisturbData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.NoDisturbData;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.RepeatUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NoDisturbSettingModel implements INoDisturbSettingModel {
    private static final String TAG = NoDisturbSettingModel.class.getSimpleName();
    private String account;
    private Object roomData; //null代表全局免打扰设置，Contact代表1对1,GroupInfo群组
    private SecureCommApplication secureCommApplication;
    private Context context;
    /**
     * Scheduled-mute row for the current room, or null when none was found or setRoomData has not
     * run. Delete and auto-reply edits reload it from the database, while modifySchedule patches
     * it in place.
     */
    private NoDisturbData data;

    public NoDisturbSettingModel(SecureCommApplication secureCommApplication, Context context, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.context = context;
    }

    @Override
    public boolean getDoNotDisturb() {
        // Globally, do-not-disturb is the inverse of the push preference, so push enabled means
        // not muted. A non-null room that is neither a Contact nor a GroupInfo falls through to
        // false.
        if (roomData == null) {
            return !PreferenceUtil.getInstance().getEnablePush(account);
        } else {
            if (roomData instanceof Contact) {
                return Tools.isMute(((Contact) roomData));
            } else if (roomData instanceof GroupInfo) {
                return Tools.isMute(((GroupInfo) roomData));
            }
        }
        return false;
    }

    @Override
    public boolean getShowScheduled() {
        return data != null;
    }

    /**
     * 获取数据库中的定时静音开始时间
     */
    @Override
    public String getFromTime() {
        if (data != null) {
            return getTimeString(data.getTimeFrom());
        } else {
            return "";
        }
    }

    /**
     * 获取数据库中的定时静音开始时间
     */
    @Override
    public long getFromTimeLong() {
        if (data != null) {
            return data.getTimeFrom();
        } else {
            return 0;
        }
    }

    @Override
    public long getToTimeLong() {
        if (data != null) {
            return data.getTimeTo();
        } else {
            return 0;
        }
    }

    /**
     * 获取数据库中的定时静音结束时间
     */
    @Override
    public String getToTime() {
        if (data != null) {
            return getTimeString(data.getTimeTo());
        } else {
            return "";
        }
    }

    /**
     * 获取数据库中的定时静音日期
     */
    @Override
    public String getRepeatTime() {
        if (data != null) {
            return RepeatUtil.getRepeatString(context, data.getRepeat());
        } else {
            return "";
        }
    }

    /**
     * 获取数据库中的定时autoreply
     */
    @Override
    public String getAutoReply() {
        if (data != null) {
            return data.getAutoReply();
        } else {
            // With no schedule, the auto-reply shows the localized "off" text rather than an empty
            // string.
            return context.getString(R.string.off);
        }
    }

    @Override
    public void setRoomData(Object roomData) {
        this.roomData = roomData;
        getNoDisturbData(roomData);
    }

    /**
     * Looks up the schedule row by room kind: type 0 keyed by id -1 for global, type 1 keyed by
     * the contact's account name, and type 2 keyed by "chatroom#" plus the group id. For any other
     * non-null object, data keeps its previous value.
     */
    private void getNoDisturbData(Object object) {
        if (object == null) {
            data = SecureCommDBManager.getInstance(account).getScheduleByIdAndType(-1L, 0);
        } else {
            if (object instanceof Contact) {
                data = SecureCommDBManager.getInstance(account).getScheduleByTargetAndType(((Contact) object).getAccountName(), 1);
            } else if (object instanceof GroupInfo) {
                data = SecureCommDBManager.getInstance(account).getScheduleByTargetAndType("chatroom#" + ((GroupInfo) object).getId(), 2);
            }
        }
    }

    /**
     * 更新免打扰功能开关状态
     */
    @Override
    public void updateDoNotDisturb(@NonNull OnDisturbChangeListener onDisturbChangeListener,
                                   boolean checked) {
        Log.d(TAG, "updateDoNotDisturb: " + checked);
        // 本地更新
        if (roomData == null) {
            Log.d(TAG, "updateDoNotDisturb_global");
            // The stored push flag is the negation of checked, so turning the switch on disables
            // push.
            PreferenceUtil.getInstance().setEnablePush(account, !checked);
            onDisturbChangeListener.onDisturbChangeSuccess();
        } else {
            Log.d(TAG, "updateDoNotDisturb_room");
            if (roomData instanceof Contact) { // 一对一聊天
                ((Contact) roomData).setMute(checked);
                SecureCommDBManager.getInstance(account).updateMute((Contact) roomData);
                // Also hands the updated contact to GlobalData's addContact for this account.
                GlobalData.getInstance(account).addContact((Contact) roomData);
            } else if (roomData instanceof GroupInfo) { // 群组
                ((GroupInfo) roomData).setMute(checked);
                SecureCommDBManager.getInstance(account).updateGroupMute((GroupInfo) roomData);
            }
            // Reached for any non-null room, so the listener also fires when the object is neither
            // a Contact nor a GroupInfo and nothing was changed.
            onDisturbChangeListener.onDisturbChangeSuccess();
        }
    }

    @Override
    public void addSchedule(@NonNull OnAddScheduleListener onAddScheduleListener) {
        // Global schedules use the literal target "ALL". Contact and group targets use the same
        // keys that getNoDisturbData searches by.
        int type = -1;
        String target = "";
        if (roomData == null) {
            type = 0;
            target = "ALL";
        } else if (roomData instanceof Contact) {
            type = 1;
            target = ((Contact) roomData).getAccountName();
        } else if (roomData instanceof GroupInfo) {
            type = 2;
            target = "chatroom#" + ((GroupInfo) roomData).getId();
        }
        doAddSchedule(onAddScheduleListener, target, type);
    }

    private void doAddSchedule(@NonNull OnAddScheduleListener onAddScheduleListener, String target, int type) {
        List<AddNoDisturbData.NoDisturbScheduleBean> list;
        AddNoDisturbData addNoDisturbData = new AddNoDisturbData();
        addNoDisturbData.setUserName(account);
        addNoDisturbData.setToken(PreferenceUtil.getInstance().getToken(account));
        addNoDisturbData.setAutoReply("");
        addNoDisturbData.setTopic(target);
        // Seven default windows, one per day, each running from 22:00 to 07:00 the next day.
        list = getDefaultSchedule();
        addNoDisturbData.setNoDisturbSchedule(list);
        // Stores the default window from 22 * 3600000 = 79,200,000 ms (22:00) to 31 * 3600000 =
        // 111,600,000 ms, which getTimeString reduces modulo one day to 25,200,000 ms, shown as
        // 07:00. The returned row becomes data, so getShowScheduled turns true.
        data = SecureCommDBManager.getInstance(account).addNoDisturbSchedule(type, target, 22 * 3600000L, 31 * 3600000L, 127, "");
        onAddScheduleListener.onAddScheduleSuccess();
    }

    /**
     * Builds one bean per day offset i from 0 to 6, shifting both ends by i days. For i = 1 the
     * window runs from 79,200,000 + 86,400,000 = 165,600,000 ms to 111,600,000 + 86,400,000 =
     * 198,000,000 ms.
     */
    private List<AddNoDisturbData.NoDisturbScheduleBean> getDefaultSchedule() {
        List<AddNoDisturbData.NoDisturbScheduleBean> list = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            AddNoDisturbData.NoDisturbScheduleBean bean = new AddNoDisturbData.NoDisturbScheduleBean();
            bean.setStartTime(22 * 3600000L + i * 24 * 3600000L);
            bean.setEndTime(31 * 3600000L + i * 24 * 3600000L);
            list.add(bean);
        }
        return list;
    }

    @Override
    public void deleteSchedule(OnDeleteScheduleListener onDeleteScheduleListener) {
        doDeleteSchedule(onDeleteScheduleListener);
    }

    private void doDeleteSchedule(OnDeleteScheduleListener onDeleteScheduleListener) {
        // Without a loaded schedule, nothing is deleted and the listener is not called.
        if (data == null) {
            return;
        }
        long id = data.getId();
        ModifyNoDisturbData modifyNoDisturbData = new ModifyNoDisturbData();
        modifyNoDisturbData.setUserName(account);
        modifyNoDisturbData.setToken(PreferenceUtil.getInstance().getToken(account));
        modifyNoDisturbData.setAutoReply("");
        modifyNoDisturbData.setId(data.getId());
        modifyNoDisturbData.setAction(2);
        SecureCommDBManager.getInstance(account).deleteScheduleById(id);
        // Reloads after deleting so that data reflects what the database now holds for this room.
        getNoDisturbData(roomData);
        onDeleteScheduleListener.onDeleteScheduleSuccess();
    }

    @Override
    public void modifyAutoReply(OnModifyScheduleListener onModifyScheduleListener, String autoreply) {
        // Requires a loaded schedule; otherwise it returns without calling the listener. The row
        // is updated by id and then reloaded rather than patched in place.
        if (data == null) {
            return;
        }
        long id = data.getId();
        ModifyNoDisturbData modifyNoDisturbData = new ModifyNoDisturbData();
        modifyNoDisturbData.setUserName(account);
        modifyNoDisturbData.setToken(PreferenceUtil.getInstance().getToken(account));
        modifyNoDisturbData.setAutoReply(autoreply);
        modifyNoDisturbData.setId(data.getId());
        modifyNoDisturbData.setAction(1);
        SecureCommDBManager.getInstance(account).updateAutoReplayById(id, autoreply);
        getNoDisturbData(roomData);
        onModifyScheduleListener.onModifyScheduleSuccess();
    }

    @Override
    public boolean[] getRepeatTimeArray() {
        if (data != null) {
            return RepeatUtil.getRepeatArray(data.getRepeat());
        } else {
            boolean[] array = {false, false, false, false, false, false, false, false};
            return array;
        }
    }

    @Override
    public void modifySchedule(OnModifyScheduleListener onModifyScheduleListener, int hour1, int minute1, int hour2, int minute2, boolean[] array) {
        SecureCommApplication.getContext();
        // Hour and minute become milliseconds since midnight, the same form that getTimeString
        // formats and updateScheduleById receives.
        long timeFrom = getTimeStampByHourAndMin(hour1, minute1);
        long timeTo = getTimeStampByHourAndMin(hour2, minute2);
        List<ModifyNoDisturbData.NoDisturbScheduleBean> list;

        // The times are computed first, but without a loaded schedule the method returns before
        // writing anything, and the listener is not called.
        if (data == null) {
            return;
        }

        long id = data.getId();
        ModifyNoDisturbData modifyNoDisturbData = new ModifyNoDisturbData();
        modifyNoDisturbData.setUserName(account);
        modifyNoDisturbData.setToken(PreferenceUtil.getInstance().getToken(account));
        modifyNoDisturbData.setId(data.getId());
        modifyNoDisturbData.setAction(1);
        list = getNewSchedule(timeFrom, timeTo, array);
        modifyNoDisturbData.setNoDisturbSchedule(list);
        SecureCommDBManager.getInstance(account).updateScheduleById(id, timeFrom, timeTo, RepeatUtil.getRepeatFromArray(array));
        // data is patched in place instead of reloaded, so the getters show the new times and
        // repeat value immediately.
        data.setTimeFrom(timeFrom);
        data.setTimeTo(timeTo);
        data.setRepeat(RepeatUtil.getRepeatFromArray(array));
        Log.d(TAG, "timeFrom: " + timeFrom + ", timeTo: " + timeTo + ", checkedItems: " + array.toString());

        onModifyScheduleListener.onModifyScheduleSuccess();
    }

    /**
     * Produces one window per checked day index from 1 upward, with day i starting i - 1 days
     * after the base. When the end is earlier than the start, the window crosses midnight and its
     * end moves one extra day. For example, 22:00 (79,200,000) to 07:00 (25,200,000) with array[1]
     * set gives start 79,200,000 and end 25,200,000 + 86,400,000 = 111,600,000.
     */
    private List<ModifyNoDisturbData.NoDisturbScheduleBean> getNewSchedule(long timeFrom, long timeTo, boolean[] array) {
        List<ModifyNoDisturbData.NoDisturbScheduleBean> list = new ArrayList<>();
        ModifyNoDisturbData.NoDisturbScheduleBean bean;
        boolean across = timeTo < timeFrom; // 是否隔天
        for (int i = 1; i < array.length; i++) {
            if (array[i]) {
                bean = new ModifyNoDisturbData.NoDisturbScheduleBean();
                bean.setStartTime(timeFrom + (i - 1) * 24 * 3600000L);
                if (across) { // 隔天
                    bean.setEndTime(timeTo + i * 24 * 3600000L);
                } else { // 不隔天
                    bean.setEndTime(timeTo + (i - 1) * 24 * 3600000L);
                }
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    public Object getRoomData() {
        return roomData;
    }

    public static String getTimeString(long time) {
        // Only the time of day matters: the value is reduced modulo 86,400,000 ms and formatted in
        // UTC, so the device time zone does not shift it. For example, 111,600,000 becomes
        // 25,200,000, which reads "AM 07:00" in an English locale.
        long timeTemp = time % (24 * 3600 * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timeTemp);
        return simpleDateFormat.format(date);
    }

    public static long getTimeStampByHourAndMin(int hour, int minute) {
        // For example, 7 h 30 min gives 25,200,000 + 1,800,000 = 27,000,000 ms. Hours of 24 or
        // more are not wrapped into a day.
        return hour * 3600000L + minute * 60000L;
    }

}
