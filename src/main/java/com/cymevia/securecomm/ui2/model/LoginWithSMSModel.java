/*
 * Sends a received SMS code to the server, either to finish a login with loginVerifyV2 or to
 * finish a registration with registerVerifyV2. Both methods attach the ANDROID_ID, empty if it is
 * null, and pass the raw reply or the failure to an optional ICallBack without reading it.
 */
package com.cymevia.securecomm.ui2.model;

import android.annotation.SuppressLint;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.DeviceName;

public class LoginWithSMSModel implements ILoginWithSMSModel {

    private SecureCommApplication secureCommApplication;
    private String encodePubKey = "";
    private String encodePriKey = "";

    public LoginWithSMSModel(SecureCommApplication secureCommApplication) {
        this.secureCommApplication = secureCommApplication;
    }

    @Override
    public void doVerify(ICallBack callBack, String ticketId, String verifyCode, String uuid, int loginMode) {
        @SuppressLint("HardwareIds") String deviceId = android.provider.Settings.Secure.getString(secureCommApplication.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        AccountManager.getInstance().loginVerifyV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                if(callBack != null){
                    callBack.onSuccess(object);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                if(callBack != null){
                    callBack.onFail();
                }
            }
        }, uuid, ticketId, loginMode, verifyCode, deviceId != null ? deviceId : "");
    }

    @Override
    public void doRegisterVerify(ICallBack callBack, String ticketId, String verifyCode, String uuid, int loginMode) {

        @SuppressLint("HardwareIds") String deviceId = android.provider.Settings.Secure.getString(secureCommApplication.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        AccountManager.getInstance().registerVerifyV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                if(callBack != null){
                    callBack.onSuccess(object);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                if(callBack != null){
                    callBack.onFail();
                }
            }
        }, ticketId, verifyCode, loginMode, uuid, DeviceName.getDeviceName(), 1, deviceId != null ? deviceId : "");
    }
}
