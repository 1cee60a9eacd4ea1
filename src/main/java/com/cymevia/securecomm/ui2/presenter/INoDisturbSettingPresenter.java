/*
 * Do-not-disturb screen: load data, toggle the setting or its schedule, and go back.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface INoDisturbSettingPresenter {
    void load(Object data);
    void onDoNotDisturbChange(boolean isChecked);
    void onScheduleChange(boolean isChecked);
    void onBackPressed();
}
