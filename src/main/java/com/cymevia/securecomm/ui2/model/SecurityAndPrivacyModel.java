/*
 * Changes privacy settings for one account. The not-recommend flag goes to the server, and the
 * read-receipt setting is kept either as an account-wide preference or per chat or group in the
 * account's database. The server call parses its JSON reply into DefaultData and reports through
 * ICallBack. Read-receipt updates run synchronously on the caller's thread.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONObject;

public class SecurityAndPrivacyModel implements ISecurityAndPrivacyModel {

    private static final String TAG = SecurityAndPrivacyModel.class.getSimpleName();

    /**
     * Account id used as the key for preferences, the database and the contact cache.
     */
    private String account;
    private Gson gson;
    private Context context;

    public SecurityAndPrivacyModel(Context context, String accountId) {
        account = accountId;
        this.context = context;
        gson = new GsonBuilder().create();
    }

    @Override
    public void doSetPrivate(Map<String, String> map, String id, String token, int status, ICallBack callBack) {
        // The request runs on an io thread. Because observeOn comes before map, the JSON parse and
        // both callbacks run on the main thread. Any error, including a failed parse, reaches
        // onFail with no details, and callBack must be non-null.
        AccountManager.getInstance().setNotRecommend(id, token, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<JSONObject, DefaultData>() {
                    @Override
                    public DefaultData apply(JSONObject object) throws Exception {
                        return DataManager.fromJson(gson, object.toString(), DefaultData.class);
                    }
                })
                .subscribe(new Consumer<DefaultData>() {
                    @Override
                    public void accept(DefaultData defaultData) throws Exception {
                        callBack.onSuccess(defaultData);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callBack.onFail();
                    }
                });
    }

    @Override
    public boolean getNoReadReceipts() {
        // True when the stored flag is nonzero; doUpdateReadReceipts sets it to 1 when receipts
        // are turned off for all chats.
        return PreferenceUtil.getInstance().getNoRead(account) != 0;
    }

    @Override
    public void doUpdateReadReceipts(UpdateReadReceiptsListener listener, boolean isReceiptsOn, String nameOrId) {
        // nameOrId picks the scope: "all" sets the account-wide flag, "chatroom#42" updates group
        // 42, and anything else is treated as a contact. The database stores the inverse of
        // isReceiptsOn, as a no-read flag.
        if (nameOrId.equals("all")) {
            PreferenceUtil.getInstance().setNoRead(account, isReceiptsOn ? 0 : 1);
        } else if (nameOrId.startsWith("chatroom#")) {
            try {
                Long groupId = Long.parseLong(nameOrId.replace("chatroom#", ""));
                SecureCommDBManager.getInstance(account).updateGroupNoRead(groupId, !isReceiptsOn);
            } catch (Exception e) {
                if (listener != null) {
                    listener.onUpdateSuccess();
                }
                return;
            }
        } else {
            SecureCommDBManager.getInstance(account).updateNoRead(nameOrId, !isReceiptsOn);
            // Refreshes the cached contact so the new flag is seen without reloading it.
            GlobalData.getInstance(account).refreshContact(nameOrId);
        }

        if (listener != null) {
            listener.onUpdateSuccess();
        }

    }

}
