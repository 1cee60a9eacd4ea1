/*
 * Phone login view contract: sets the country code, moves on to SMS login or register
 * verification, and can offer an account switch given email, phone and an int.
 */
package com.cymevia.securecomm.ui2.view;

public interface ILoginWithPhoneView extends IBaseView {
    void setCountryCode(String mf);

    void goLoginWithSMSActivity(boolean isPhoneNumber,String countryCode, String account, String phoneNumber, int main);

    void showChangeAccountDialog(boolean isTokenAccount, String email,String phone,int main);

    void goRegisterVerifyV2(String countryCode, String account, String phone_number, String email);
}
