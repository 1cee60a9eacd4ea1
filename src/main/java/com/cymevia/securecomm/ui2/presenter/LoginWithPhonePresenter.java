/*
 * Drives phone-number login for its view. checkLogin asks the model to validate the number,
 * derives a UUID from it through Tools, and then calls doLogin. Depending on the server status,
 * doLogin opens SMS login (410), falls back to registration under the default nickname (2), or
 * shows an error. doRegisterV2 maps its own status codes either to toasts or to registration
 * verification with the returned ticket. Failed requests reach the view as showErrorToast(-1), and
 * unreadable replies as showErrorToast(-2).
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.ILoginWithPhoneModel;
import com.cymevia.securecomm.ui2.view.ILoginWithPhoneView;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

public class LoginWithPhonePresenter implements ILoginWithPhonePresenter {
    private ILoginWithPhoneView view;
    private ILoginWithPhoneModel model;

    public LoginWithPhonePresenter(ILoginWithPhoneView view, ILoginWithPhoneModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void checkLogin(final String phoneNumber, final int remoteWipe) {
        // Login is started only from onVerifySuccess, using the phone number the model hands back.
        ILoginWithPhoneModel.VerifyPhoneNumberModelCallback callback = new ILoginWithPhoneModel.VerifyPhoneNumberModelCallback() {
            @Override
            public void onVerifySuccess(String phoneNumber) {
                // The UUID is derived from the phone number and travels with login, SMS login and
                // registration.
                final String uuid = Tools.getUUID(phoneNumber);
                doLogin(false, phoneNumber, uuid, remoteWipe);
            }

            @Override
            public void onVerifyFailed() {
                view.showToast(R.string.invalid_phone_number);
            }
        };

        model.verifyPhoneNumber(callback, phoneNumber);
    }

    @Override
    public void doLogin(final boolean changeAccount, final String phoneNumber, final String uuid, final int remoteWipe) {
        // The dialog opened here is closed on every path except 410 and 2. On 410 the SMS screen
        // opens while the dialog is still showing, and on 2 doRegisterV2 shows and later hides it
        // again.
        view.showProgressDialog();
        model.doLogin(new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                try {
                    // A reply that is not a JSONObject, or that lacks status or ticketId, throws
                    // and is reported as -2.
                    JSONObject jsonObject = (JSONObject) object;
                    int status = jsonObject.getInt("status");

                    // Status 410 routes to SMS login with the reply's ticketId and the same
                    // changeAccount, UUID and remoteWipe values.
                    if (status == 410) {
                        view.goLoginWithSMSActivity(changeAccount, phoneNumber, uuid, jsonObject.getString("ticketId"), remoteWipe);
                    } else if (status == 2) {
                        doRegisterV2(SecureCommApplication.getContext().getString(R.string.default_nick_name), phoneNumber, uuid);
                    } else {
                        view.hideProgressDialog();
                        view.showErrorToast(status);
                    }
                } catch (Exception e) {
                    view.hideProgressDialog();
                    // -2 marks a reply that could not be read, which keeps it distinct from -1 for
                    // a failed request.
                    view.showErrorToast(-2);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showErrorToast(-1);
            }
        }, phoneNumber, uuid, remoteWipe);
    }

    @Override
    public void loadCountryCode() {
        // The model's country code is passed straight to the view.
        view.setCountryCode(model.loadCountryCode());
    }

    @Override
    public void doRegisterV2(final String nickName, final String phoneNumber, final String uuid) {
        view.showProgressDialog();
        // Only nickName and phoneNumber go to the model; uuid is kept in the closure for the
        // verify screen.
        model.doRegisterV2(new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                // The dialog is hidden before parsing, so every outcome, including a reply that
                // cannot be read, leaves it closed.
                view.hideProgressDialog();

                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    // Status 1 opens registration verification with the returned ticketId, and
                    // each other listed code shows its own message. Unlisted codes fall back to
                    // showErrorToast(status); for example, status 99 is shown as error 99.
                    switch (status) {
                        case 1 :
                            view.goRegisterVerifyV2(nickName, phoneNumber, uuid, jsonObject.getString("ticketId"));
                            break;
                        case 2 :
                            view.showToast(R.string.msg_account_exist);
                            break;
                        case 36 :
                            view.showToast(R.string.msg_phone_duplicated);
                            break;
                        case 7 :
                            view.showToast(R.string.msg_mail_rule3);
                            break;
                        case 6 :
                            view.showToast(R.string.msg_account_rule2);
                            break;
                        case 8 :
                            view.showToast(R.string.invalid_phone_number);
                            break;
                        case 34 :
                            view.showToast(R.string.msg_email_duplicated);
                            break;
                        default:
                            view.showErrorToast(status);
                    }
                } catch (Exception e) {
                    view.showErrorToast(-2);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showErrorToast(-1);
            }
        }, nickName, phoneNumber);
    }
}
