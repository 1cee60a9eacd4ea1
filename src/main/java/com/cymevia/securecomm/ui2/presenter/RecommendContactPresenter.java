/*
 * Drives the recommended-contacts screen for one signed-in account: adding a recommended user as a
 * friend, blocking one, or reloading the recommendation list from the server. Every server call
 * reads the account id and token from PreferenceUtil for the account string given at construction,
 * runs on the io scheduler and delivers its result on the Android main thread. The view, the
 * per-account database and GlobalData are then updated there. The progress dialog is shown before
 * each request and hidden on both the success and the error path. A successful block reruns the
 * recommendation fetch, so the cached list and the view are rebuilt from the server's answer.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.IRecommendContactView;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the three constructor arguments; the account string keys every per-account
 * singleton lookup (database, GlobalData, MQTT client), so one presenter only touches one
 * account's data.
 */
public class RecommendContactPresenter implements IRecommendContactPresenter {

    private String account;
    private SecureCommApplication secureCommApplication;
    private IRecommendContactView view;

    public RecommendContactPresenter(SecureCommApplication secureCommApplication, IRecommendContactView view, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.view = view;
    }

    @Override
    public void doAddContact(Contact contact) {
        view.showProgressDialog();
        // The last argument is 0 when the account name starts with "@" and 1 otherwise, e.g.
        // "@news" gives 0 and "alice" gives 1.
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> {
                    // Because observeOn comes before map, this JSON-to-ContactData conversion runs
                    // on the main thread rather than on io; a parse exception goes to the error
                    // handler below.
                    Gson gson = new GsonBuilder().create();
                    return DataManager.fromJson(gson, object.toString(), ContactData.class);
                })
                .subscribe(data -> {
                    view.hideProgressDialog();
                    // Only status 1 counts as success. On it the contact is marked friend and new
                    // friend in memory, in the database and in GlobalData, its profile is
                    // requested and it is removed from the recommendations. The view is then
                    // reloaded and moved to the tag screen with the updated contact.
                    if (data.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);

                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);

                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);

                        view.reloadContact();
                        view.hideProgressDialog();
                        view.goTagActivity(contact);
                    } else {
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    }
                }, e -> {
                    view.hideProgressDialog();
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                });
    }

    @Override
    public void blockContact(Contact contact) {
        view.showProgressDialog();
        JSONObject object;
        JSONArray array = new JSONArray();
        try {
            object = new JSONObject();
            // Bots are addressed by their bot account id and people by user id; the same choice is
            // repeated when checking the response, so the two places must stay in step.
            object.put("contactType", contact.isBotAccount() ? "bot" : "person");
            object.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            object.put("isBlock", 1);
            array.put(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), array).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                    try {
                        // Success needs status 1 and the target id to appear in message.successes;
                        // with status 1 but the id absent, nothing is changed and no toast is
                        // shown. Missing keys throw JSONException, which is caught, shown as a
                        // service error and reported to Crashlytics.
                        if (response.getInt("status") == 1) {
                            JSONArray successes = response.getJSONObject("message").getJSONArray("successes");
                            boolean isSuccess = Tools.isContains(successes, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
                            if (isSuccess) {
                                // The database row keeps its current status from getStaus and only
                                // its block flag is set; the in-memory contact and GlobalData are
                                // updated to match.
                                SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), true);
                                contact.setBlock(true);
                                GlobalData.getInstance(account).addContact(contact);
                                // Reloads recommendations without showing a second progress
                                // dialog; the refreshed list reaches the view through
                                // reloadContact when the request returns.
                                getRecommendFriend();
                            }
                        } else {
                            view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    view.hideProgressDialog();
                }, t -> {
                    view.hideProgressDialog();
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);
                });
    }

    @Override
    public void reloadRecommendContact() {
        view.showProgressDialog();
        getRecommendFriend();
    }

    /**
     * Rebuilds GlobalData's RecommendContactData from entries whose type is 0, skipping every
     * other type. For example, data with three entries of types 0, 1, 0 yields two beans and two
     * getOrCreateContact calls. If data is empty or no entry has type 0, the cached data is set to
     * null. The sync time is stored and the view reloaded only on status 1, while the dialog is
     * hidden for any status.
     */
    private void getRecommendFriend() {
        AccountManager.getInstance().getRecommendFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object -> {
                    if (object.getInt("status") == 1) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            RecommendContactData recommendContactData = new RecommendContactData();
                            List<RecommendContactData.RecommendContactBean> beans = new ArrayList();
                            recommendContactData.setStatus(1);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each kept entry must carry userName, nickname, photoKey and
                                // userId; a missing key throws inside the subscriber, which RxJava
                                // routes to the error handler, so GlobalData is not updated for
                                // that response.
                                if (jsonObject.getInt("type") == 0) {
                                    RecommendContactData.RecommendContactBean bean = new RecommendContactData.RecommendContactBean();
                                    bean.setUserName(jsonObject.getString("userName"));
                                    bean.setNickname(jsonObject.getString("nickname"));
                                    bean.setPhoto(jsonObject.getString("photoKey"));
                                    beans.add(bean);

                                    // The returned contact is not used here; the call only creates
                                    // a missing local row and requests that user's profile.
                                    getOrCreateContact(jsonObject.getString("userName"), jsonObject.getLong("userId"));
                                }
                            }
                            if (beans.size() > 0) {
                                recommendContactData.setRecommendContact(beans);
                                GlobalData.getInstance(account).setRecommendContactData(recommendContactData);
                            } else {
                                GlobalData.getInstance(account).setRecommendContactData(null);
                            }
                        } else {
                            GlobalData.getInstance(account).setRecommendContactData(null);
                        }
                        // SyncTimeUtil.getTime() is saved per account as the time of the last
                        // recommendation refresh.
                        PreferenceUtil.getInstance().setRecommendContactTime(account, SyncTimeUtil.getTime());
                        view.reloadContact();
                    }
                    view.hideProgressDialog();
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    view.hideProgressDialog();
                });
    }


    /**
     * Looks up the contact by account name in this account's database. If none exists, it adds one
     * using the account name for both name fields, an empty third field, the given user id and
     * both flags false, then asks the MQTT client to fetch the profile. An existing contact is
     * returned as found and triggers no fetch.
     */
    private Contact getOrCreateContact(String accountName, long userId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

}
