/*
 * Do-not-disturb settings view: receives room data, auto-reply text and schedule strings, sets the
 * switch and schedule visibility, and hands room data back on back press.
 */
package com.cymevia.securecomm.ui2.view;

public interface INoDisturbSettingView extends IBaseView {
    void setRoomData(Object room_data);

    void refreshData();

    void setAutoReplyData(String auto_reply);

    void setScheduleData(String from, String to, String repeat);

    void setDoNotDisturbSwitchOn(boolean isOn);

    void setSwitchSchedule(boolean isNotDisturbOn);

    void showScheduled(boolean isNotDisturbOn);

    void onBackPressed(Object room_data);
}
