/*
 * Schedule editor contract: sets the from/to pickers from a long time and their display text,
 * shows repeat text with a boolean array, and hands back room data.
 */
package com.cymevia.securecomm.ui2.view;

public interface IEditScheduleView extends IBaseView {
    void setFromTimePicker(long now);

    void setFromTime(String from_time);

    void setToTimePicker(long now);

    void setToTime(String to_time);

    void setRepeat(String toString, boolean[] booleans);

    void onBackPressed(Object room_data);
}
