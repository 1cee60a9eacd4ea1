/*
 * Presenter contract for registration: screen setup, country code loading and submitting the
 * sign-up.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IRegisterPresenter {

    void viewOnCreate();
    void loadCountryCode();
    void doRegisterV2(String nickName, String phoneNumber, String gender);

}
