/*
 * Phone-number login contract: checking a number with the server, starting a login, reading the
 * stored dialing prefix and registering, with results returned through callbacks.
 */
package com.cymevia.securecomm.ui2.model;

public interface ILoginWithPhoneModel {

    public interface VerifyPhoneNumberModelCallback {
        void onVerifySuccess(String countryCode);

        void onVerifyFailed();
    }

    void verifyPhoneNumber(VerifyPhoneNumberModelCallback callback, String phoneNumber);

    void doLogin(ICallBack callBack, String phoneNumber, String uuid, int loginMode);

    String loadCountryCode();

    void doRegisterV2(ICallBack callBack, String accountId, String password);
}
