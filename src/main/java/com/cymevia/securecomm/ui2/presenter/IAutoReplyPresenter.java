/*
 * Auto-reply screen actions: loading, switching the reply on or off, editing the message, saving
 * it, and going back.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IAutoReplyPresenter {
    void load (Object data);
    void onRadioOnChecked(String message);
    void onRadioOffChecked(String message);
    void onAutoReplyChange(String message);
    void doModifyAutoReply(boolean status, String message);
    void onBackPressed();
}
