/*
 * Requests a password reset for a mail address.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IForgetPasswordPresenter {
    void requestResetPassword(String mailAddress);
}
