/*
 * View contract for picking an auto-delete time from parallel value and label arrays.
 */
package com.cymevia.securecomm.ui2.view;

public interface IAutoDeleteSettingView extends IBaseView {
    void setData(long[] data,String[] time,long curdata);

    void doneChangeMsgDeleteSetting(Object room_data);
}
