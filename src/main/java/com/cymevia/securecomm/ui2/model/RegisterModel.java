/*
 * Checks registration input, seeds the stored country from the device locale, and sends register
 * and login requests through the shared AccountManager. Phone checks and the login number both
 * read the region stored in PreferenceUtil. getCountryCode fills that region when it is empty, so
 * it should run before a phone number is checked or a login is sent. Network results come back
 * through an AccountManager listener and go on to the caller's ICallBack, as onSuccess with the
 * raw object or as onFail with no details. Login also sends a remote log entry.
 */
package com.cymevia.securecomm.ui2.model;

import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterModel implements IRegisterModel {

    private static final String TAG = RegisterModel.class.getSimpleName();

    /**
     * Application context, used for string resources and for the content resolver that yields the
     * device id.
     */
    private SecureCommApplication secureCommApplication;

    public RegisterModel(SecureCommApplication application) {
        secureCommApplication = application;
    }
    /**
     * Returns the default nickname string resource whatever value is passed in.
     */
    @Override
    public String getValidAccountId(String suospect) {
        return secureCommApplication.getString(R.string.default_nick_name);
    }

    /**
     * Checks run in order and the first failing one wins, so a name of "" with a phone of "" gives
     * EmptyDisplayName, not EmptyPhone. Both strings must be non-null, since isEmpty is called on
     * them.
     */
    @Override
    public ConstantUtil.CheckResult checkDataValidV2(String name, String phone) {
        if (name.isEmpty()) {
            return ConstantUtil.CheckResult.EmptyDisplayName;
        } else if (phone.isEmpty()) {
            return ConstantUtil.CheckResult.EmptyPhone;
        } else if (!checkPhoneNumber(phone)) {
            return ConstantUtil.CheckResult.InvalidPhone;
        } else {
            return ConstantUtil.CheckResult.Success;
        }
    }

    /**
     * An empty name is reported before any mode check. After that only the field matching mode is
     * checked: with PHONE the email is ignored, and with EMAIL the phone is ignored. Any other
     * mode succeeds once the name is non-empty.
     */
    @Override
    public ConstantUtil.CheckResult checkDataValid(ConstantUtil.RegisterMode mode,
                                                   String name,
                                                   String email,
                                                   String phone) {
        if (name.isEmpty()) {
            return ConstantUtil.CheckResult.EmptyDisplayName;
        } else if (mode == ConstantUtil.RegisterMode.EMAIL) {
            if (email.isEmpty()) {
                return ConstantUtil.CheckResult.EmptyEmail;
            } else if (!RegexUtil.checkMail(email)) {
                return ConstantUtil.CheckResult.InvalidEmail;
            }
        } else if (mode == ConstantUtil.RegisterMode.PHONE) {
            if (phone.isEmpty()) {
                return ConstantUtil.CheckResult.EmptyPhone;
            } else if (!checkPhoneNumber(phone)) {
                return ConstantUtil.CheckResult.InvalidPhone;
            }
        }

        return ConstantUtil.CheckResult.Success;
    }

    @Override
    public String getCountryCode() {
        String countryName = "";

        // The four stored values are reseeded together when any one of them is empty, so a partly
        // filled store is rebuilt from the current locale rather than mixed.
        if (PreferenceUtil.getInstance().getCountryCode().isEmpty() ||
                PreferenceUtil.getInstance().getDiaNumber().isEmpty() ||
                PreferenceUtil.getInstance().getCountryCode3().isEmpty() ||
                PreferenceUtil.getInstance().getCountryName().isEmpty()) {
            try {
                // getISO3Country throws MissingResourceException for a region without a
                // three-letter code. It runs first, so such a failure leaves the store unchanged,
                // and the catch returns whatever name was already stored.
                PreferenceUtil.getInstance().setCountryCode3(Locale.getDefault().getISO3Country());
                PreferenceUtil.getInstance().setCountryCode(Locale.getDefault().getCountry());
                PreferenceUtil.getInstance().setDiaNumber("+" + PhoneNumberUtil.getInstance().
                        getCountryCodeForRegion(Locale.getDefault().getCountry()));
                // The name joins the locale's display country and its dialing code, so a device
                // set to France stores "France (+33)". getCountryCodeForRegion returns 0 for a
                // region it does not know, which gives "(+0)".
                PreferenceUtil.getInstance().setCountryName(Locale.getDefault().getDisplayCountry() +
                        " (+"+ PhoneNumberUtil.getInstance().
                        getCountryCodeForRegion(Locale.getDefault().getCountry()) +")");
                countryName = PreferenceUtil.getInstance().getCountryName();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                countryName = PreferenceUtil.getInstance().getCountryName();
            }

        } else {
            countryName = PreferenceUtil.getInstance().getCountryName();
        }
        return countryName;
    }

    @Override
    public void doRegisterV2(ICallBack callBack, String phone, String password) {
        // ANDROID_ID may be null, in which case an empty string is sent.
        String deviceId = Settings.Secure.getString(secureCommApplication.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The failure exception is not forwarded, so callers only learn that the request failed.
        AccountManager.getInstance().registerV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                if (callBack != null) {
                    callBack.onSuccess(obj);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (callBack != null) {
                    callBack.onFail();
                }
            }

        }, phone, password, deviceId != null ? deviceId : "");
    }

    @Override
    public void doLogin(ICallBack callBack, String phone, String password, int type) {
        String deviceId = Settings.Secure.getString(secureCommApplication.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The typed phone is formatted to E.164 through PhoneFormatUtil, using the stored
        // two-letter region.
        AccountManager.getInstance().loginPhoneV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                if (callBack != null) {
                    callBack.onSuccess(obj);
                }
                // The log is sent only after the caller's callback has run. The success object is
                // cast to JSONObject and must hold an int status; if status is missing, the
                // JSONException is only printed and no log is sent.
                JSONObject userLog = new JSONObject();
                try {
                    userLog.put("loginStatus", ((JSONObject) obj).getInt("status"));
                    userLog.put("path", "doLogin");
                    Log.remoteLog(secureCommApplication, userLog,true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (callBack != null) {
                    callBack.onFail();
                }
                // The failure log records the exception message, or an empty string when no
                // exception was given.
                JSONObject userLog = new JSONObject();
                try {
                    userLog.put("loginApiFailed", e != null ? e.getMessage() : "");
                    userLog.put("path", "doLogin");
                    Log.remoteLog(secureCommApplication, userLog,true);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

        }, PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode() , phone
        ,PhoneNumberUtil.PhoneNumberFormat.E164),
                password,
                0,
                deviceId);
    }

    /**
     * A number starting with + is parsed by its own country code; otherwise the stored region
     * supplies the code. An unparseable string, or a local number with an empty stored region,
     * raises NumberParseException, which is printed and yields false.
     */
    private boolean checkPhoneNumber(String phone) {
        boolean isValid = false;
        try {
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(phone,
                    PreferenceUtil.getInstance().getCountryCode());
            // isValidNumber checks the length and prefix rules of the number's region, not whether
            // the line is in service.
            isValid = PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return isValid;
    }

}
