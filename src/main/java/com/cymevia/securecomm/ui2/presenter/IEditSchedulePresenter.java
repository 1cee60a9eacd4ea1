/*
 * Edit-schedule screen: load data, read the start and end times, set a weekly schedule, and go
 * back.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IEditSchedulePresenter {
    void load(Object data);
    long getFromTimeLong();
    long getToTimeLong();
    void onSetSchedule(int fromHour, int fromMin, int toHour, int toMin, boolean[] week);
    void onBackPressed();
}
