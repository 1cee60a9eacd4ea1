/*
 * Presenter contract for the register-modify screen: setup, country codes, resending.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IRegisterModifyPresenter {

    void viewOnCreate();
    void loadCountryCode();
    void doResentV2(String nickName, String email, String password);

}
