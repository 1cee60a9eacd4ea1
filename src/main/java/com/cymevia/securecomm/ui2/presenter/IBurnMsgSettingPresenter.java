/*
 * Loads burn-message settings and changes the message delete time for given data.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IBurnMsgSettingPresenter {
    void load(Object data);
    void doChangeMsgDeleteSetting(Object data , long deleteTime);
}
