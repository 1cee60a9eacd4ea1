/*
 * Contract for binding a phone number and submitting its verification code, both sent with
 * signature data, a header timestamp and a uuid, and answered through ICallBack.
 */
package com.cymevia.securecomm.ui2.model;

import java.util.Map;

public interface IVerifyPhoneModel {
    void doBinding(Map<String, String> signatures, String headerTimestamp, String uuid, String phoneNumber, ICallBack callBack);
    void doVerify(Map<String, String> signatures, String headerTimestamp, String uuid, String verifyCode, String phoneNumber, ICallBack callBack);
}
