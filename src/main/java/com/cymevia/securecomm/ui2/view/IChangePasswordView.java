/*
 * Password change form contract: per-field error messages, reading the new password, and
 * navigation afterwards.
 */
package com.cymevia.securecomm.ui2.view;

public interface IChangePasswordView extends IBaseView {
    void setErrorMessage(String oldPasswordError, String newPasswordError, String confirmError);

    String getNewPassword();

    void backToSetting();

    void goMain();
}
