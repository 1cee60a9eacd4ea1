/*
 * Backs the phone-login screen. verifyPhoneNumber builds a "+country national" id from the parsed
 * input and asks the server whether it is valid. doLogin and doRegisterV2 call AccountManager with
 * the ANDROID_ID and pass the raw reply to ICallBack, and doLogin also sends the status or the
 * error to the remote log. loadCountryCode fills missing country preferences from the device
 * locale and returns the dialing prefix.
 */
package com.cymevia.securecomm.ui2.model;

import android.annotation.SuppressLint;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithPhoneModel implements ILoginWithPhoneModel{
    private SecureCommApplication secureCommApplication;
    private String uuid;

    public LoginWithPhoneModel (SecureCommApplication secureCommApplication){
        this.secureCommApplication = secureCommApplication;
    }

    @Override
    public void verifyPhoneNumber(VerifyPhoneNumberModelCallback callback, String phoneNumber) {
        String fullPhoneNumber = PreferenceUtil.getInstance().getCountryCode() + phoneNumber;

        // An empty PhoneNumber is the fallback when parsing fails. Its country code and national
        // number then stay 0, so accountId becomes "+00".
        Phonenumber.PhoneNumber phoneNumberEntity = new Phonenumber.PhoneNumber();
        try {
            phoneNumberEntity = PhoneNumberUtil.getInstance().parse(fullPhoneNumber, PreferenceUtil.getInstance().getCountryCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Country code 1 and national number 4155550123 give "+14155550123". Leading zeros of the
        // national number are not kept because getNationalNumber returns a long.
        String accountId = "+" + String.valueOf(phoneNumberEntity.getCountryCode()) + String.valueOf(phoneNumberEntity.getNationalNumber());

        AccountManager.getInstance().checkPhoneValid(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    int status = jsonObject.getInt("status");
                    // The server's message text is what onVerifySuccess receives. A missing
                    // "message" key throws and reports failure even when status is 1.
                    String message = jsonObject.getString("message");
                    if(status == 1){
                        callback.onVerifySuccess(message);
                    }else{
                        callback.onVerifyFailed();
                    }
                } catch (Exception e) {
                    callback.onVerifyFailed();
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                callback.onVerifyFailed();
            }
        }, accountId);
    }

    @Override
    public void doLogin (ICallBack callBack, String phoneNumber, String uuid, int loginMode){
        @SuppressLint("HardwareIds") String deviceId = android.provider.Settings.Secure.getString(secureCommApplication.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Only written here, from the uuid the caller supplies.
        this.uuid = uuid;
        AccountManager.getInstance().loginPhoneV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // The caller is answered before the remote log runs, so a logging problem does not
                // delay or block onSuccess.
                if(callBack != null){
                    callBack.onSuccess(object);
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    // Only the status code is logged, under the path label "doLogin".
                    jsonObject.put("loginStatus", ((JSONObject) object).getInt("status"));
                    jsonObject.put("path", "doLogin");
                    Log.remoteLog(secureCommApplication, jsonObject, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                if(callBack != null){
                    callBack.onFail();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("loginApiFailed", error == null ? "" : error.getMessage());
                    jsonObject.put("path", "doLogin");
                    Log.remoteLog(secureCommApplication, jsonObject, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.E164), uuid, 0, deviceId);
    }

    @Override
    public String loadCountryCode() {
        if (PreferenceUtil.getInstance().getCountryCode().isEmpty() ||
                PreferenceUtil.getInstance().getDiaNumber().isEmpty() ||
                PreferenceUtil.getInstance().getCountryCode3().isEmpty() ||
                PreferenceUtil.getInstance().getCountryName().isEmpty()
        ) {
            try {
                PreferenceUtil.getInstance().setCountryCode3(Locale.getDefault().getISO3Country());
                PreferenceUtil.getInstance().setCountryCode(Locale.getDefault().getCountry());
                PreferenceUtil.getInstance().setDiaNumber("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
                PreferenceUtil.getInstance().setCountryName(Locale.getDefault().getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()) + ")");
                return PreferenceUtil.getInstance().getDiaNumber();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return PreferenceUtil.getInstance().getDiaNumber();
    }

    @Override
    public void doRegisterV2(ICallBack callBack, String phoneNumber, String uuid) {
        // A null ANDROID_ID is sent as an empty string. The second and third arguments go to
        // registerV2 in the order phoneNumber, then uuid.
        @SuppressLint("HardwareIds") String deviceId = android.provider.Settings.Secure.getString(secureCommApplication.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        AccountManager.getInstance().registerV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // A null callBack is allowed, and the reply is then dropped.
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
        }, phoneNumber, uuid, deviceId != null ? deviceId : "");
    }
}
