/*
 * Mail registration step: continue with an address, or resend.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface ICheckMailForRegisterPresenter {
    void pressNext(String mailAddress);
    void pressResend();
}
