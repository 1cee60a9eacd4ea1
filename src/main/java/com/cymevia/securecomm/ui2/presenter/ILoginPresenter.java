/*
 * Login screen lifecycle hooks, country codes, input checks with the chosen positions, and the
 * login itself.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface ILoginPresenter {
    void viewOnCreate();
    void viewResume();
    void loadCountryCode();
    void checkLogin(String username, String pwdText, int position, int countryCodePosition, boolean isCorrectPass);
    void doLogin();
}
