/*
 * Handles the edit-and-resend step of registration. The entered display name and account are first
 * validated through the model, and a new registration request is then sent with the phone number
 * formatted to E.164 using the stored country code. A status 1 reply carries a ticketId that, with
 * the model's valid account id, moves the view to verification. Any other reply, a parse error or
 * a failed request shows an error toast.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.IRegisterModel;
import com.cymevia.securecomm.ui2.view.IRegisterModifyView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONObject;

public class RegisterModifyPresenter implements IRegisterModifyPresenter {


    private IRegisterModifyView view;
    private IRegisterModel model;

    public RegisterModifyPresenter(IRegisterModifyView view, IRegisterModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void viewOnCreate() {
        loadCountryCode();
    }

    @Override
    public void loadCountryCode() {
        view.setCountryCode(model.getCountryCode());
    }

    @Override
    public void doResentV2(String displayName, String accountName, String uuid) {
        // Validation runs before any dialog or request, so input the model rejects never reaches
        // the server.
        ConstantUtil.CheckResult checkResult = model.checkDataValidV2(displayName, accountName);
        if (checkResult == ConstantUtil.CheckResult.Success) {
            view.showProgressDialog();
            // Computed before the request so the callback can pass it to verification; it is
            // derived from displayName, not from the phone number.
            String validAccountId = model.getValidAccountId(displayName);
            model.doRegisterV2(new ICallBack() {
                @Override
                public void onSuccess(Object object) {
                    view.hideProgressDialog();
                    JSONObject json = (JSONObject) object;
                    try {
                        int status = json.getInt("status");
                        if (status == 1) {
                            String ticketId = json.getString("ticketId");
                            view.goRegisterVerifyV2(ticketId, validAccountId, accountName, uuid);
                            return;
                        } else {
                            view.showErrorToast();
                        }
                    } catch (Exception ignored) {
                        view.showErrorToast();
                    }
                }

                @Override
                public void onFail() {
                    view.hideProgressDialog();
                    view.showErrorToast();
                }
            }, displayName, PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(),
                    accountName, PhoneNumberUtil.PhoneNumberFormat.E164));
        } else {
            // Maps validation failures to dialogs: both empty-account cases and an empty display
            // name share one message, and any other non-success result shows nothing.
            switch (checkResult) {
                case InvalidEmail:
                    view.showDataErrorDialog(R.string.msg_mail_rule3);
                    break;
                case InvalidPhone: {
                    view.showDataErrorDialog(R.string.invalid_phone_number);
                    break;
                }
                case EmptyEmail:
                case EmptyPhone:
                case EmptyDisplayName: {
                    view.showDataErrorDialog(R.string.msg_account_rule0);
                    break;
                }
            }
        }
    }
}
