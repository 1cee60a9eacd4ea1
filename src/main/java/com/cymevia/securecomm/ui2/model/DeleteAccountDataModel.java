/*
 * Sends an account-deletion request and reports the outcome, and fills in a default country from
 * the device locale. deleteAccount runs the request on the IO scheduler, parses the JSON reply on
 * the main thread, and passes a status and a message to onDataReady. getCountryCode returns the
 * stored country name, first rewriting all four stored country values whenever any of them is
 * empty.
 */
package com.cymevia.securecomm.ui2.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;

public class DeleteAccountDataModel {
    private static final String TAG = FindPeopleNearbyViewModel.class.getSimpleName();

    public void deleteAccount(String accountId,String reason, onDataReadyCallback callback){
        // The token sent with the request is read from preferences using the same account id.
        AccountManager.getInstance()
                .deleteAccount(accountId,PreferenceUtil.getInstance().getToken(accountId),reason)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    final JsonParser jsonParser = new JsonParser();
                    JsonObject jo = jsonParser.parse(response.toString()).getAsJsonObject();
                    // A missing status reads as 0, the same value the error path reports. For
                    // example, {"message":"x"} yields (0, "x").
                    int status = jo.has("status") ? jo.get("status").getAsInt() : 0;
                    String message = jo.has("message") ? jo.get("message").getAsString() : "";
                    callback.onDataReady(status,message);
                }, throwable -> {
            throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    // A failed request reports status 0 and uses the throwable's text as the
                    // message.
                    callback.onDataReady (0,throwable.toString());
                });
    }
    
    public interface onDataReadyCallback{
        void onDataReady(int status,String message);
    }
    
    public String getCountryCode(){
        // If even one of the four values is empty, all four are rewritten together from the
        // default locale.
        if (PreferenceUtil.getInstance().getCountryCode().isEmpty() ||
                PreferenceUtil.getInstance().getDiaNumber().isEmpty() ||
                PreferenceUtil.getInstance().getCountryCode3().isEmpty() ||
                PreferenceUtil.getInstance().getCountryName().isEmpty()) {
            try {
                PreferenceUtil.getInstance().setCountryCode3(Locale.getDefault().getISO3Country());
                PreferenceUtil.getInstance().setCountryCode(Locale.getDefault().getCountry());
                // The dial number comes from libphonenumber. For an en_US locale the stored values
                // become "USA", "US", "+1" and "United States (+1)".
                PreferenceUtil.getInstance().setDiaNumber("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
                PreferenceUtil.getInstance().setCountryName(Locale.getDefault().getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()) + ")");
                return PreferenceUtil.getInstance().getCountryName();
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return PreferenceUtil.getInstance().getCountryName();
    }

}
