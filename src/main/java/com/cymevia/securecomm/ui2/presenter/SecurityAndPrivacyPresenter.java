/*
 * Backs the security and privacy settings screen for one account. Read receipts and account
 * privacy go through a SecurityAndPrivacyModel built in the constructor, and read-receipt results
 * come back to this presenter through its UpdateReadReceiptsListener callbacks. Message filtering
 * and phone-number search prevention call AccountManager directly with the stored account id and
 * token, on the io scheduler with results on the main thread. Each switch is sent as a direct or
 * inverted 0/1 flag, and failures restore or report state through the view.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.ISecurityAndPrivacyModel;
import com.cymevia.securecomm.ui2.model.SecurityAndPrivacyModel;
import com.cymevia.securecomm.ui2.view.ISecurityAndPrivacyView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SecurityAndPrivacyPresenter implements ISecurityAndPrivacyPresenter, ISecurityAndPrivacyModel.UpdateReadReceiptsListener {
    private ISecurityAndPrivacyView view;
    private ISecurityAndPrivacyModel model;
    private Context context;
    private String account;

    public SecurityAndPrivacyPresenter(Context context, ISecurityAndPrivacyView view, String account) {
        this.account = account;
        this.context = context;
        this.view = view;
        // The model is created here rather than passed in, so it shares this presenter's context
        // and account.
        this.model = new SecurityAndPrivacyModel(context, account);
    }

    @Override
    public void doSetPrivate(boolean isPrivate) {
        view.showProgressDialog();
        // The flag sent is 1 when isPrivate is false and 0 when it is true; the account's
        // JWT-bearing default headers go with it.
        model.doSetPrivate(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), !isPrivate ? 1 : 0, new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                // Only a DefaultData with status 1 counts as success, and then canRecommendContact
                // is saved as !isPrivate, so a private account is stored as not recommendable. Any
                // other object or status flips the switch back to !isPrivate and shows a service
                // error, as a failed request does.
                if (object instanceof DefaultData) {
                    if (((DefaultData) object).getStatus() != 1) {
                        view.setPrivateChecked(!isPrivate);
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    } else {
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

    @Override
    public void load() {
        // The read-receipts switch is set from the model's local value before the network call, so
        // it shows at once; only the filter switch waits for the server.
        view.setReadSwitchOn(!model.getNoReadReceipts());
        view.showMyProgressDialog();
        AccountManager.getInstance().getFilterMessage(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object -> {
                    view.hideMyProgressDialog();
                    // filter_message turns the switch on only when it equals 1; any other value
                    // turns it off. A status other than 1 is passed to the view as its error code.
                    if (object.getInt("status") == 1) {
                        if (object.getInt("filter_message") == 1) {
                            view.setFilterMessage(true);
                        } else {
                            view.setFilterMessage(false);
                        }
                    } else {
                        view.showErrorToast(object.getInt("status"));
                    }
                }, throwable -> {
                    view.hideMyProgressDialog();
                    throwable.printStackTrace();
                    view.showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    @Override
    public void doUpdateReadReceipts(boolean unChecked) {
        // Sends the change for scope "all" with this presenter as the listener; the result arrives
        // in onUpdateSuccess or onUpdateFail.
        model.doUpdateReadReceipts(this, unChecked, "all");
    }

    @Override
    public void doUpdateFilterMessage(boolean checked) {
        view.showProgressDialog();
        // checked maps directly to 1 or 0; on a non-1 status only the error is shown, and the
        // view's switch stays where the user set it.
        AccountManager.getInstance().setFilterMessage(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), checked ? 1 : 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object -> {
                    view.hideProgressDialog();
                    if (object.getInt("status") != 1) {
                        view.showErrorToast(object.getInt("status"));
                    }
                }, throwable -> {
                    view.hideProgressDialog();
                    throwable.printStackTrace();
                    view.showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    @Override
    public void doUpdatePreventSearch(boolean preventPhoneNumberSearch) {
        view.showProgressDialog();
        // Inverted flag: preventing phone-number search sends 0 and allowing it sends 1.
        AccountManager.getInstance().setPreventSearch(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), !preventPhoneNumberSearch ? 1 : 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object -> {
                    view.hideProgressDialog();
                    if (object.getInt("status") != 1) {
                        view.showErrorToast(object.getInt("status"));
                    }
                }, throwable -> {
                    view.hideProgressDialog();
                    throwable.printStackTrace();
                    view.showErrorToast();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    @Override
    public void onUpdateSuccess() {
        view.hideProgressDialog();
    }

    @Override
    public void onUpdateFail() {
        // On failure the switch is reset from the model's stored value, so the view shows what the
        // model still holds rather than what the user tapped.
        view.setReadSwitchOn(!model.getNoReadReceipts());
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
