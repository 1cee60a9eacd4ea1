/*
 * Loads auto-delete settings and changes the message delete time.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IAutoDeleteSettingPresenter {
    void load(Object data);
    void doChangeMsgDeleteSetting(Object data, long deleteTime);
}
