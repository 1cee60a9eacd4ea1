/*
 * Changes the password, either the first time without the old one, or with it.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IChangePasswordPresenter {
    void doChangePasswordFirstTime(String newPass, String confirmPass);
    void doChangePassword(String oldPass, String newPass, String confirmPass);
}
