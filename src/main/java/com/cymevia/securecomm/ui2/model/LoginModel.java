/*
 * Validates login input and starts a phone login. getCountryCode fills empty country preferences
 * from the device locale. checkLoginDataValid decides by the shape of the input whether it is an
 * email, a phone number or an account name. doLoginPhone formats the number to E.164 with the
 * stored region, sends it together with a uuid and the ANDROID_ID, and sends a successful reply on
 * to the SMS verification step through OnLoginListener.
 */
package com.cymevia.securecomm.ui2.model;

import android.annotation.SuppressLint;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel implements ILoginModel{
    private static final String TAG = "LoginModel";
    /**
     * Used only to reach the content resolver for ANDROID_ID and as the context for remote
     * logging.
     */
    private SecureCommApplication secureCommApplication;

    public LoginModel(SecureCommApplication secureCommApplication){
        this.secureCommApplication = secureCommApplication;
    }

    @Override
    public String getCountryCode() {
        if (PreferenceUtil.getInstance().getCountryCode().isEmpty() ||
                PreferenceUtil.getInstance().getDiaNumber().isEmpty() ||
                PreferenceUtil.getInstance().getCountryCode3().isEmpty()
        ) {
            PreferenceUtil.getInstance().setCountryCode3(Locale.getDefault().getISO3Country());
            PreferenceUtil.getInstance().setCountryCode(Locale.getDefault().getCountry());
            PreferenceUtil.getInstance().setDiaNumber("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
            PreferenceUtil.getInstance().setCountryName(Locale.getDefault().getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()) + ")");
        }
        return PreferenceUtil.getInstance().getCountryCode3();
    }

    @Override
    public boolean checkLoginDataValid(boolean isMobile, String accountId, String password) {
        if(isMobile){
            try {
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(accountId.trim(), PreferenceUtil.getInstance().getCountryCode());
                return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
            } catch (NumberParseException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            // The password and the account id must both be non-empty before any format check.
            if (password.isEmpty()) {
                return false;
            }
            if (accountId.isEmpty()) {
                return false;
            }
            if (accountId.contains("@")){
                return RegexUtil.checkMail(accountId);
            }else if(accountId.contains("+") || startsWithNumber(accountId.trim())){
                try {
                    Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(accountId.trim(), PreferenceUtil.getInstance().getCountryCode());
                    return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    return false;
                }
            }else{
                return RegexUtil.checkAccount(accountId.trim());
            }
        }
    }

    /**
     * True only when the first character is one of the ASCII digits 0 to 9. An empty string gives
     * false, and a leading space also gives false, which is why callers trim first.
     */
    private boolean startsWithNumber(String strNum) {
        if (strNum.isEmpty()) {
            return false;
        }
        String[] pattern = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        String strSub = strNum.substring(0, 1);
        for (String s : pattern) {
            if (strSub.equals(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doLoginPhone(String accountId, int remoteWipe, OnLoginListener loginListener) {
        String uuid = Tools.getUUID(accountId);
        @SuppressLint("HardwareIds") String deviceId = android.provider.Settings.Secure.getString(secureCommApplication.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        AccountManager.getInstance().loginPhoneV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    int code = jsonObject.getInt("status");
                    // Status 1 and status 410 both lead to the SMS step with the returned
                    // ticketId. Any other status, a missing ticketId or a reply that is not a
                    // JSONObject ends in onDefaultError.
                    if(code == 1 || code == 410){
                        loginListener.onSMSLogin(accountId, uuid, jsonObject.getString("ticketId"), remoteWipe);
                    }else{
                        loginListener.onDefaultError();
                    }
                } catch (Exception e) {
                    loginListener.onDefaultError();
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The error message, or an empty string when error is null, is sent to the
                    // remote log before the listener hears of the failure. A JSONException skips
                    // only the remote log.
                    jsonObject.put("loginApiFailed", error == null ? "" : error.getMessage());
                    jsonObject.put("path", "getRemoteDelete");
                    Log.remoteLog(secureCommApplication, jsonObject, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginListener.onDefaultError();
            }
        }, PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), accountId,
                PhoneNumberUtil.PhoneNumberFormat.E164), uuid, 0, deviceId);
    }

    private void goMainActivity(OnLoginListener loginListener) {
        loginListener.onLoginSuccess();
    }
}
