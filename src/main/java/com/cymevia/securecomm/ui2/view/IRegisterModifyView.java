/*
 * Registration edit view: country code, data error dialog by message id, and moving on to
 * verification.
 */
package com.cymevia.securecomm.ui2.view;

public interface IRegisterModifyView extends IBaseView {
    void goRegisterVerifyV2(String countryCode, String phone_number, String nickname, String main);

    void showDataErrorDialog(int nMessageId);

    void setCountryCode(String mf);
}
