/*
 * Login screen contract: country code display, errors by message id, and navigation to password
 * change, SMS login, phone login or the main screen.
 */
package com.cymevia.securecomm.ui2.view;

public interface ILoginView extends IBaseView {
    void setCountryCode(String countryCode);

    void goChangePassword(String token, boolean isRegister, String countryCode);

    void goLoginWithSMSActivity(String countryCode, String account, String token, int status);

    void showErrorMsg(int nMessageId);

    void goMain();

    void goLoginWithPhone();
}
