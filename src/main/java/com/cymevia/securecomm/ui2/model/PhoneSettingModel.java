/*
 * Deprecated model for phone-contact settings. Each network call goes through AccountManager with
 * the account's stored token or the given credentials, parses the JSON reply into DefaultData or
 * RecommendContactData with Gson, and reports to an ICallBack on the Android main thread. Local
 * helpers read all contacts from the database, strip recommendations that are already contacts,
 * and store the new-recommendation flag.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

@Deprecated
public class PhoneSettingModel implements IPhoneSettingModel {
    private static final String TAG = PhoneSettingModel.class.getSimpleName();

    private Context context;
    private String account;
    private Gson gson;

    public PhoneSettingModel(Context context, String account) {
        this.context = context;
        this.account = account;
        gson = new GsonBuilder().create();
    }


    @Override
    public void doUploadContact(Map<String, String> uiDisp, UploadContactData data, ICallBack back) {
        // Uploads the contacts and, only if the upload status is 1, fetches recommended contacts.
        // Any other status throws, which ends the chain in onFail, as does any network or parse
        // error. Because observeOn comes before map, the JSON parsing runs on the main thread.
        AccountManager.getInstance().uploadUserContact(account, PreferenceUtil.getInstance().getToken(account), data).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(object -> {
            return DataManager.fromJson(gson, object.toString(), DefaultData.class);
        }).flatMap(result -> {
            if (result.getStatus() == 1) {
                return AccountManager.getInstance().getRecommendContact(account, PreferenceUtil.getInstance().getToken(account));
            } else {
                throw new IllegalStateException("Upload status " + result.getStatus());
            }
        }).map(object -> {
            return DataManager.fromJson(gson, object.toString(), RecommendContactData.class);
        }).subscribe(contactData -> {
            back.onSuccess(contactData);
        }, error -> {
            back.onFail();
        });

    }

    @Override
    public void doRemoveBinding(Map<String, String> uiDisp, String account, String token, ICallBack back) {
        // Uses the account and token passed in, not the model's own account field or stored token.
        AccountManager.getInstance().phoneCancelBinding(account, token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(object -> {
            return DataManager.fromJson(gson, object.toString(), DefaultData.class);
        }).subscribe(result -> {
            back.onSuccess(result);
        }, error -> {
            back.onFail();
        });
    }

    @Override
    public void doSetPrivate(Map<String, String> uiDisp, String account, String token, int isPrivate, ICallBack back) {
        AccountManager.getInstance().setNotRecommend(account, token, isPrivate).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(object -> {
            return DataManager.fromJson(gson, object.toString(), DefaultData.class);
        }).subscribe(result -> {
            back.onSuccess(result);
        }, error -> {
            back.onFail();
        });
    }

    @Override
    public ArrayList<Contact> getAllContact() {
        // Reads straight from the account's database with no network call.
        return SecureCommDBManager.getInstance(account).getAllContacts();
    }

    @Override
    public void doRemoveDuplicateContact(RecommendContactData data, ArrayList<Contact> contacts) {
        // Walks the recommendations from the end so that removing index j leaves the indexes still
        // to be visited unchanged. Each entry is dropped on its first match by account name, and
        // data is changed in place. For example, [a, b, c] with contact b leaves [a, c].
        for (int j = data.getRecommendContact().size() - 1; j >= 0; j--) {
            for (Contact contact : contacts) {
                if (contact.getAccountName().equals(((RecommendContactData.RecommendContactBean) data.getRecommendContact().get(j)).getUserName())) {
                    data.getRecommendContact().remove(j);
                    break;
                }
            }
        }
    }

    @Override
    public void setHasNewRecommendContact(boolean hasNew) {
        PreferenceUtil.getInstance().setNewRecommend(account, hasNew);
    }
}
