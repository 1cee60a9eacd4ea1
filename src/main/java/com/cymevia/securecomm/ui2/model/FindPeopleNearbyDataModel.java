/*
 * Wraps four nearby-people requests made through AccountManager. Each request runs on the IO
 * scheduler, and its result is delivered on the main thread through one of the callback interfaces
 * declared at the end. Replies are reduced to plain values: a user list with a filter count, a new
 * sharing state, the saved sharing setting, or a filter flag. For request errors, each method
 * records the throwable to Crashlytics and still calls its callback with a fallback value, so the
 * caller gets an answer instead of an exception. Each call reads its token from PreferenceUtil by
 * account id.
 */
package com.cymevia.securecomm.ui2.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FindPeopleNearbyDataModel {

    private static final String TAG = FindPeopleNearbyViewModel.class.getSimpleName();

    /**
     * 搜索附近的人
     * @param accountId 用戶id
     * @param latitude 當前緯度
     * @param longitude 當前經度
     */
    public void findPeopleNearbyAction(String accountId, double latitude, double longitude,
            onDataReadyCallback callback){
        // The list and the counter are created before subscribing so the success and error paths
        // both deliver them. On error the list is empty and the count is 0. AtomicInteger lets the
        // lambda change a value that it captures as an effectively final local.
        ArrayList<UserProfileBean> ar = new ArrayList<>();
        final AtomicInteger filterMsgIsOnCount = new AtomicInteger();
        AccountManager.getInstance()
                .findPeopleNearby(accountId,PreferenceUtil.getInstance().getToken(accountId),latitude,longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    final JsonParser jsonParser = new JsonParser();
                    JsonObject jo = jsonParser.parse(response.toString()).getAsJsonObject();
                    if (jo.has("data")){
                        // One try block covers the whole loop. If entry 3 fails to parse, entries
                        // 0 to 2 stay in the list and the remaining entries are skipped.
                        try {
                            JsonArray data = jo.getAsJsonArray("data");
                            for (int i = 0; i < data.size(); i++) {
                                ar.add(ConstantUtil.handleUserProfile(data.get(i).getAsJsonObject()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A missing or non-numeric wasFilterMessage leaves the count at 0.
                    if (jo.has("wasFilterMessage")){
                        try {
                            filterMsgIsOnCount.set(jo.get("wasFilterMessage").getAsInt());
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    callback.onDataReady(ar,filterMsgIsOnCount.get());
                }, throwable -> {
            throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    callback.onDataReady(ar,filterMsgIsOnCount.get());
                });
    }

    /** 停止定位開關 */
    public void switchSearchByNearbyAction(String accountId, boolean isDisable, onDisableSharingLocationCallback callback) {
        // Sends 1 when isDisable is false and 0 when it is true. For example, isDisable true sends
        // 0; a reply with status 1 then calls back with false, while any other status or an error
        // calls back with true.
        AccountManager.getInstance()
                .switchSearchedByNearby(accountId,
                        PreferenceUtil.getInstance().getToken(accountId),!isDisable?1:0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // org.json's getInt throws if status is missing, and RxJava then passes that
                    // exception to the error handler below.
                    if (response.getInt("status") == 1) {
                        callback.onDisableSharingLocation(!isDisable);
                    } else {
                        callback.onDisableSharingLocation(isDisable);
                    }
                }, throwable -> {
                    callback.onDisableSharingLocation(isDisable);
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    /** 獲取附近的人設置 */
    public void loadMySetting(String accountId, onMySettingCallback callback){
        // Reports true in every case except a reply with status 1 whose setting object has
        // isDisable equal to exactly 0. For example, {"status":1,"setting":{"isDisable":0}} gives
        // false, {"status":1} gives true, and an error gives true.
        AccountManager.getInstance()
                .getPeopleNearbySetting(accountId,PreferenceUtil.getInstance().getToken(accountId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // 獲取自己的設置
                    if (response.getInt("status") == 1) {
                        if (response.has("setting")) {
                            JSONObject mySetting = response.getJSONObject("setting");
                            if (mySetting.has("isDisable") && mySetting.getInt("isDisable") == 0) {
                                callback.onMySettingCallback(false);
                            } else {
                                // 已停止
                                callback.onMySettingCallback(true);
                            }
                        } else {
                            // 無數據
                            callback.onMySettingCallback(true);
                        }
                    } else {
                        callback.onMySettingCallback(true);
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    callback.onMySettingCallback(true);
                });
    }

    /** 檢查 過濾信息設置
     * @param accountId 用戶id */
    public void checkIsFilterMessage(String accountId, onCheckFilterCallback callback){
        // The account id sent is passed through PreferenceUtil.getAccountId first, while the token
        // is looked up with the raw id.
        AccountManager.getInstance()
                .getFilterMessage(PreferenceUtil.getInstance().getAccountId(accountId),
                        PreferenceUtil.getInstance().getToken(accountId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getInt("status") == 1) {
                        // Only a filter_message of exactly 1 means filtering is on; any other
                        // value reports false.
                        if (response.getInt("filter_message") == 1) {
                            callback.onCheckFilterCallback(true);
                        } else {
                            callback.onCheckFilterCallback(false);
                        }
                    } else {
                        // A non-1 status reaches the error callback as text, for example "0". A
                        // request error sends an empty string instead.
                        callback.onCheckFilterCallbackError(response.getInt("status") + "");
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    callback.onCheckFilterCallbackError("");
                });
    }
    
    
    public interface onDataReadyCallback{
        /**
         * filterMessage is the reply's wasFilterMessage value, or 0 when that value is absent or
         * cannot be read.
         */
        void onDataReady(ArrayList<UserProfileBean> ar,int filterMessage);
    }
    
    public interface onDisableSharingLocationCallback{
        void onDisableSharingLocation(boolean isDisable);
    }
    
    public interface onMySettingCallback{
        void onMySettingCallback(boolean isDisableSharingLocation);
    }
    
    public interface onCheckFilterCallback{
        void onCheckFilterCallback(boolean isFilter);
        void onCheckFilterCallbackError(String msg);
    }
}
