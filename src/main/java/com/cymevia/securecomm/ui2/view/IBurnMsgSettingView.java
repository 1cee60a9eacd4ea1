/*
 * View contract for picking a burn-message time from parallel value and label arrays.
 */
package com.cymevia.securecomm.ui2.view;

public interface IBurnMsgSettingView extends IBaseView {
    void setData(long[] data,String[] time,long curdata);

    void doneChangeBurnMsgSetting(Object room_data);
}
