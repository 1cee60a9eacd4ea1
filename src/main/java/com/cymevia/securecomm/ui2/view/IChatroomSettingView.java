/*
 * Per-room settings view that shows the read switch state and message delete time.
 */
package com.cymevia.securecomm.ui2.view;

public interface IChatroomSettingView extends IBaseView {
    void setReadSwitchOn(boolean isOn);

    void setCurrentMsgDeleteTime(String deleteTime);
}
