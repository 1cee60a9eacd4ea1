/*
 * Phone login: country codes, checking a number, logging in, and registering a device with a phone
 * number and country code.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface ILoginWithPhonePresenter {
    void loadCountryCode();
    void checkLogin(String mobileNum, int countryPos);
    void doLogin(boolean isLogin, String userMobile, String tel, int countryPos);
    void doRegisterV2(String deviceId, String tel, String countryCode);
}
