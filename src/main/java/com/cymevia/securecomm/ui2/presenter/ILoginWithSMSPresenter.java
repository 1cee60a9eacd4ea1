/*
 * SMS login: log in by device id, or verify a received code.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface ILoginWithSMSPresenter {
    void doLogin(String deviceId, int source);
    void doVerify(String deviceId, String tel, String code, String secureToken, int source);
}
