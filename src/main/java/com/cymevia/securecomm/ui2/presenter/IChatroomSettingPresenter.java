/*
 * Loads settings for one chat room and updates its read-receipt option.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IChatroomSettingPresenter {
    void load(Object data);
    void doUpdateReadReceipts (Object data, boolean isChange);
}
