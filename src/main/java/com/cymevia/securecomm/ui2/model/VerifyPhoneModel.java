/*
 * Sends phone binding and phone verification requests through AccountManager and turns each JSON
 * reply into a typed result for the caller. Both methods use the same chain. The request runs on
 * an io thread, then the reply is parsed with Gson into PhoneBindingData or DefaultData on the
 * main thread, and the result reaches cb.onSuccess there. Any error, including a parse failure,
 * ends in cb.onFail with no details.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.PhoneBindingData;
import com.cymevia.securecomm.data.DataManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONObject;

public class VerifyPhoneModel implements IVerifyPhoneModel {
    private static final String TAG = "VerifyPhoneModel";
    private Context context;
    private Gson gson;

    public VerifyPhoneModel(Context context) {
        this.context = context;
        gson = new GsonBuilder().create();
    }

    @Override
    public void doBinding(Map<String, String> params, String id, String number,
                          String prefix, @NonNull ICallBack cb) {
        AccountManager.getInstance().phoneBinding(id, number, prefix)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> (PhoneBindingData) DataManager
                        .fromJson(gson, object.toString(), PhoneBindingData.class))
                .subscribe(bindingData -> cb.onSuccess(bindingData),
                        throwable -> cb.onFail());
    }

    @Override
    public void doVerify(Map<String, String> params,
                         String id,
                         String number,
                         String code,
                         String prefix,
                         @NonNull ICallBack cb) {
        AccountManager.getInstance().phoneVerify(id, number, code, prefix)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> (DefaultData) DataManager
                        .fromJson(gson, object.toString(), DefaultData.class))
                .subscribe(data -> cb.onSuccess(data),
                        throwable -> cb.onFail());
    }
}
