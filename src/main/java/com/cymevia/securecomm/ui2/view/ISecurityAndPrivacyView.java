/*
 * Security and privacy view: toggles for private, read status, search prevention and message
 * filtering, plus its own progress dialog pair.
 */
package com.cymevia.securecomm.ui2.view;

public interface ISecurityAndPrivacyView extends IBaseView {
    void setPrivateChecked(boolean isChecked);

    void setReadSwitchOn(boolean isOn);

    void setPreventSearch(boolean preventSearch);

    void setFilterMessage(boolean filterMessage);

    void showMyProgressDialog();

    void hideMyProgressDialog();
}
