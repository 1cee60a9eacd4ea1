/*
 * Do-not-disturb settings contract for one room object. The getters expose the current switch, the
 * schedule window, the auto-reply text and the repeat days. Each change method reports its outcome
 * later through a paired success and fail listener rather than a return value.
 */
package com.cymevia.securecomm.ui2.model;

public interface INoDisturbSettingModel {

    interface OnAddScheduleListener {
        void onAddScheduleSuccess();
        void onAddScheduleFail();
    }

    interface OnModifyScheduleListener {
        void onModifyScheduleSuccess();
        void onModifyScheduleFail();
    }

    interface OnDeleteScheduleListener {
        void onDeleteScheduleSuccess();
        void onDeleteScheduleFail();
    }

    interface OnDisturbChangeListener {
        void onDisturbChangeSuccess();
        void onDisturbChangeFail();
    }

    Object getRoomData();
    void setRoomData(Object roomData);

    boolean getDoNotDisturb();
    boolean getShowScheduled();
    /**
     * Schedule bounds are offered twice, once as long values and once as display strings.
     */
    long getFromTimeLong();
    long getToTimeLong();
    String getFromTime();
    String getToTime();
    String getAutoReply();
    String getRepeatTime();
    /**
     * Repeat days as one flag per entry, the same shape that modifySchedule takes as its last
     * argument.
     */
    boolean[] getRepeatTimeArray();

    void updateDoNotDisturb(OnDisturbChangeListener onDisturbChangeListener, boolean doNotDisturb);
    void modifyAutoReply(OnModifyScheduleListener onModifyScheduleListener, String autoReply);
    void addSchedule(OnAddScheduleListener onAddScheduleListener);
    /**
     * The new window comes as separate hour and minute pairs plus the repeat flag array, and the
     * result goes to the modify listener that modifyAutoReply also uses.
     */
    void modifySchedule(OnModifyScheduleListener onModifyScheduleListener, int fromHour, int fromMinute, int toHour, int toMinute, boolean[] boolean_Ary);
    void deleteSchedule(OnDeleteScheduleListener onDeleteScheduleListener);


}
