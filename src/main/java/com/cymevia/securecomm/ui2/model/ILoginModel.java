/*
 * Login contract: checks phone and country input, starts a phone login, and reports one of six
 * outcomes through OnLoginListener, such as SMS login, first login, an unknown user or success.
 */
package com.cymevia.securecomm.ui2.model;

public interface ILoginModel {
    void doLoginPhone(String countryCode, int i, OnLoginListener onLoginListener);

    boolean checkLoginDataValid(boolean isPhone, String phone, String countryCode);

    String getCountryCode();

    public interface OnLoginListener {
        void onSMSLogin(String result, String jId, String phoneNumber, int loginType);

        void onFirstLogin(String result, boolean showNickNameDialog, String phoneNumber);

        void onDefaultError();

        void onUnknownUser();

        void onLoginSuccess();

        void onChangeRegIdFail();
    }

}
