/*
 * Fetches the recommended bot list for an account and hands it to a callback as
 * OfficialAccountData objects, one per entry of the response's "list" array.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.OfficialAccountData;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialAccountDataModel {
    private static final String TAG = "OfficialAccountDataModel";

    public interface onDataReadyCallback {
        void onDataReady(ArrayList<OfficialAccountData> data);
    }

    public void getRecommendBot(String account, onDataReadyCallback callback) {
        ArrayList<OfficialAccountData> data = new ArrayList<>();
        // The request runs on the IO scheduler and the callback on RxJava's single thread, not the
        // Android main thread. A status other than 1, or an error, delivers the list as built so
        // far, so callers get an empty or partial list rather than a failure.
        AccountManager.getInstance().getRecommendBot(account, PreferenceUtil.getInstance().getToken(account)).subscribeOn(Schedulers.io()).observeOn(Schedulers.single()).subscribe(result -> {
            int status = result.getInt("status");
            if (status == 1) {
                JSONArray jList = result.getJSONArray("list");
                for (int i = 0; i < jList.length(); i++) {
                    JSONObject jBot = jList.getJSONObject(i);
                    OfficialAccountData officialAccount = new OfficialAccountData(jBot);
                    data.add(officialAccount);
                }
                callback.onDataReady(data);
            } else {
                callback.onDataReady(data);
            }
        }, error -> {
            callback.onDataReady(data);
        });
    }
}
