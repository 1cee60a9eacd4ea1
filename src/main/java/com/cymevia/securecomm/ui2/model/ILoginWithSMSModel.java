/*
 * Contract for submitting a received verification code, either to finish a login or to finish a
 * registration, answered through ICallBack.
 */
package com.cymevia.securecomm.ui2.model;

public interface ILoginWithSMSModel {
    void doVerify(ICallBack callBack, String phoneNumber, String verifyCode, String uuid, int loginMode);
    void doRegisterVerify(ICallBack callBack, String accountId, String phoneNumber, String verifyCode, int loginMode);
}
