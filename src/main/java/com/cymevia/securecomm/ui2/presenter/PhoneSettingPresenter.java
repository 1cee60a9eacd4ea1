/*
 * Presenter for a phone-binding settings screen that passes three user actions to the model and
 * updates the view from the model's callbacks: uploading device contacts, removing the bound
 * phone, and toggling privacy. Each action shows a progress dialog before calling the model and
 * hides it in both the success and failure callbacks. After a successful upload it fetches
 * recommended friends in the background, caches them in the account's GlobalData and adds a local
 * contact row for each recommended user not yet stored. Per-account preferences hold the token,
 * bound phone and recommendation state that these flows read and reset.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ContactUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.IPhoneSettingModel;
import com.cymevia.securecomm.ui2.model.PhoneSettingModel;
import com.cymevia.securecomm.ui2.view.IPhoneSettingView;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class PhoneSettingPresenter implements IPhoneSettingPresenter {

    IPhoneSettingView view;
    IPhoneSettingModel model;
    /**
     * Account name that keys every preference, GlobalData, database and MQTT lookup made here.
     */
    String account;
    private Context context;

    public PhoneSettingPresenter(Context context, IPhoneSettingView view, String account) {
        this.account = account;
        this.context = context;
        this.view = view;
        // The model is built with the same context and account, so its calls act on the same
        // account as this presenter.
        model = new PhoneSettingModel(context, account);
    }

    @Override
    public void doUploadContact() {
        view.showProgressDialog();
        // Reading the device contacts and building the upload request happen on a new thread, not
        // on the caller's thread; the progress dialog is shown before that thread starts.
        new Thread(() -> {
            UploadContactData uploadContactData = new UploadContactData();
            uploadContactData.setUserName(account);
            uploadContactData.setToken(PreferenceUtil.getInstance().getToken(account));
            uploadContactData.setContacts(ContactUtil.getContactData(context));
            // The JWT headers and the stored token both come from the same account, so the upload
            // is sent with that account's credentials.
            model.doUploadContact(HeaderUtil.getDefaultHeadersContainsJwt(account), uploadContactData, new ICallBack() {
                @Override
                public void onSuccess(Object data) {
                    if (data instanceof RecommendContactData) {
                        RecommendContactData recommendContactData = (RecommendContactData) data;
                        // Only status 1 counts as success; any other status, or a result that is
                        // not RecommendContactData, shows the error toast instead.
                        if (recommendContactData.getStatus() == 1) {
                            ArrayList<Contact> contactArrayList = model.getAllContact();
                            // Hands the server's recommendation result and the full local contact
                            // list to the model together.
                            model.doRemoveDuplicateContact(recommendContactData, contactArrayList);
                            PreferenceUtil.getInstance().setRecommendContactTime(account, SyncTimeUtil.getTime());

                            // This returns at once and its network result arrives later, so
                            // refreshUpdateTime and hideProgressDialog run before the recommended
                            // friends are cached.
                            getRecommendFriend();
                            view.refreshUpdateTime();
                        } else {
                            view.showErrorToast();
                        }

                    } else {
                        view.showErrorToast();
                    }
                    view.hideProgressDialog();
                }

                @Override
                public void onFail() {
                    view.hideProgressDialog();
                    view.showErrorToast();
                }
            });
        }).start();
    }

    @Override
    public void doRemoveBinding() {
        view.showProgressDialog();
        model.doRemoveBinding(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), new ICallBack() {
            @Override
            public void onSuccess(Object data) {
                view.hideProgressDialog();
                if (data instanceof DefaultData) {
                    if (((DefaultData) data).getStatus() == 1) {
                        //解除成功
                        PreferenceUtil.getInstance().setBindPhone(account, "");
                        // Country codes and the dial number are cleared through setters that take
                        // no account, while the bound phone above is cleared only for this
                        // account.
                        PreferenceUtil.getInstance().setCountryCode("");
                        PreferenceUtil.getInstance().setCountryCode3("");
                        PreferenceUtil.getInstance().setDiaNumber("");
                        // After unbinding, recommendations are allowed again, the cached
                        // recommendation data is dropped and the recommendation time goes back to
                        // 0.
                        PreferenceUtil.getInstance().setCanRecommendContact(account, true);
                        GlobalData.getInstance(account).setRecommendContactData(null);
                        PreferenceUtil.getInstance().setRecommendContactTime(account, 0);
                        view.goSettingActivity();
                    } else {
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    }
                } else {
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Runs the request on the IO scheduler and parses the JSON reply. If status is not 1,
     * GlobalData is left unchanged. An empty data array, or one with no type-0 entries, sets the
     * cached recommendations to null. Otherwise it caches only the type-0 entries. Errors are
     * printed and reported to Crashlytics.
     */
    final void getRecommendFriend() {
        AccountManager.getInstance().getRecommendFriend(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .subscribe(object -> {
                    // The JSON getters throw when a key is missing rather than returning a
                    // default.
                    if (object.getInt("status") == 1) {
                        JSONArray recommendArray = object.getJSONArray("data");
                        //有推薦好友
                        if (recommendArray.length() > 0) {
                            RecommendContactData recommendContactData = new RecommendContactData();
                            List<RecommendContactData.RecommendContactBean> recommendContactBeans = new ArrayList<>();
                            recommendContactData.setStatus(1);
                            for (int count = 0; count < recommendArray.length(); count++) {
                                JSONObject recommendFriendObject = recommendArray.getJSONObject(count);
                                //推薦聯絡人
                                if (recommendFriendObject.getInt("type") == 0) {
                                    RecommendContactData.RecommendContactBean recommendContactBean = new RecommendContactData.RecommendContactBean();
                                    recommendContactBean.setUserName(recommendFriendObject.getString("userName"));
                                    recommendContactBean.setNickname(recommendFriendObject.getString("nickname"));
                                    recommendContactBean.setPhoto(recommendFriendObject.getString("photoKey"));
                                    recommendContactBeans.add(recommendContactBean);
                                    // Makes sure a local contact exists for each recommended user;
                                    // the returned contact is not used here.
                                    getOrCreateContact(recommendFriendObject.getString("userName"), recommendFriendObject.getLong("userId"));
                                }
                            }
                            if (recommendContactBeans.size() > 0) {
                                recommendContactData.setRecommendContact(recommendContactBeans);
                                GlobalData.getInstance(account).setRecommendContactData(recommendContactData);
                            } else {
                                GlobalData.getInstance(account).setRecommendContactData(null);
                            }
                        } else {
                            GlobalData.getInstance(account).setRecommendContactData(null);
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Looks the contact up by account name in this account's database. If it is absent, it adds
     * one using the account name for both of the first two fields and the given user ID, then asks
     * the MQTT manager for the user's profile. It returns the existing or the new contact.
     */
    private Contact getOrCreateContact(String accountName, long userID) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", userID, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    @Override
    public void doSetPrivate(boolean isPrivate) {
        view.showProgressDialog();
        // The server value is inverted: isPrivate true sends 0 and false sends 1.
        model.doSetPrivate(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), isPrivate ? 0 : 1, new ICallBack() {
            @Override
            public void onSuccess(Object data) {
                view.hideProgressDialog();
                if (data instanceof DefaultData) {
                    if (((DefaultData) data).getStatus() != 1) {
                        // On any failure the switch is set back to !isPrivate, so a failed request
                        // to go private leaves it unchecked.
                        view.setPrivateChecked(!isPrivate);
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    } else {
                        // The recommendation preference is only written after the server confirms,
                        // and it stores the opposite of isPrivate, so a private account cannot be
                        // recommended.
                        PreferenceUtil.getInstance().setCanRecommendContact(account, !isPrivate);
                    }
                } else {
                    view.setPrivateChecked(!isPrivate);
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.setPrivateChecked(!isPrivate);
                view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            }
        });
    }
}
