/*
 * Phone settings: privacy switch, contact upload, and removing the binding.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IPhoneSettingPresenter {
    void doSetPrivate(boolean allowPhone);
    void doUploadContact();
    void doRemoveBinding();
}
