/*
 * View contract for editing auto-reply text, toggling the on/off radios and the save button, and
 * handing back room data.
 */
package com.cymevia.securecomm.ui2.view;

public interface IAutoReplyView extends IBaseView {
    void setAutoReply(String auto_reply);

    void onBackPressed(Object room_data);

    void doneModify(Object room_data);

    void disableButton();

    void enableButton();

    void selectOnRadio();

    void selectOffRadio();
}
