/*
 * Presenter contract for phone verification: number checks, an SMS timer, resending, submission
 * and verifying.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IVerifyPhonePresenter {

    void loadCountryCode();
    void checkPhoneNumber(String phoneNumber);
    void doPreVerify(String phoneNumber);
    void startSMSTimer();
    void stopSMSTimer();
    void doResendSMS();
    void doSubmit(String email);
    void doVerify(String email);

}
