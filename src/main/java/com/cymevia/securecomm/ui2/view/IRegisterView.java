/*
 * Registration view contract: country code, data error dialog by message id, and navigation either
 * to SMS login or to the verification step with the entered details.
 */
package com.cymevia.securecomm.ui2.view;

public interface IRegisterView extends IBaseView {
    void setCountryCode(String countryCode);

    void showDataErrorDialog(int nMessageId);

    void goLoginWithSMSActivity(String countryCode, String phone_number, String main, int code);

    void goRegisterVerifyV2(String countryCode, String phone_number, String nickname, String main);
}
