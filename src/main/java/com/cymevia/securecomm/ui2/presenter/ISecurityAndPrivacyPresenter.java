/*
 * Presenter contract that loads privacy settings and pushes each toggle change as a boolean.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface ISecurityAndPrivacyPresenter {

    void load();
    void doUpdateFilterMessage(boolean filterMessage);
    void doUpdatePreventSearch(boolean preventSearch);
    void doSetPrivate(boolean isPrivate);
    void doUpdateReadReceipts(boolean isPrivate);

}
