/*
 * Runs the first registration request and turns each server status into a navigation step or a
 * message. Status 1 moves to verification with the returned ticketId, and status 36 starts a login
 * with the same phone and uuid. Other known codes show fixed messages, and unknown codes pass the
 * raw status to the view. The progress dialog is hidden on every reply before the status is read,
 * and the login path shows it again.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.IRegisterModel;
import com.cymevia.securecomm.ui2.view.IRegisterView;

import org.json.JSONObject;

public class RegisterPresenter implements IRegisterPresenter {

    private static final String TAG = "RegisterPresenter";
    private IRegisterView view;
    private IRegisterModel model;

    public RegisterPresenter(IRegisterView view, IRegisterModel model) {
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
    public void doRegisterV2(String userName, String phone, String uuid) {
        view.showProgressDialog();
        model.doRegisterV2(new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                JSONObject json = (JSONObject) object;
                try {
                    // A missing status or ticketId throws into the empty catch, so the reply ends
                    // with the dialog hidden and no message.
                    switch (json.getInt("status")) {
                        case 1: {
                            String ticketId = json.getString("ticketId");
                            view.goRegisterVerifyV2(userName, phone, uuid, ticketId);
                            break;
                        }
                        case 36: {
                            // phone number already registered: log in with it instead
                            doLogin(phone, uuid, 1);
                            view.showToast(R.string.msg_phone_duplicated);
                            break;
                        }
                        case 2: {
                            view.showToast(R.string.msg_account_exist);
                            break;
                        }
                        case 6: {
                            view.showToast(R.string.msg_account_rule2);
                            break;
                        }
                        case 7: {
                            view.showToast(R.string.msg_mail_rule3);
                            break;
                        }
                        case 8: {
                            view.showToast(R.string.invalid_phone_number);
                            break;
                        }
                        case 34: {
                            view.showToast(R.string.msg_email_duplicated);
                            break;
                        }
                        // Unmapped codes, e.g. 99, reach the view as the number itself for it to
                        // format.
                        default:
                            view.showErrorToast(json.getInt("status"));
                            break;
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                // -1 marks a failed request, distinct from any server status and from the -2 used
                // when a login reply cannot be parsed.
                view.showErrorToast(-1);
            }
        }, userName, phone);
    }

    /**
     * Requests a login for an existing phone number with the given remoteWipe flag, which is 1
     * from its only caller. Only status 410 leads on: it carries a ticketId and opens the SMS
     * login screen, leaving the progress dialog up for that screen change. Any other status is
     * shown as an error code, a parse failure as -2, and a failed request with the view's default
     * error toast.
     */
    private void doLogin(String phoneNumber, String uuid, int remoteWipe) {
        view.showProgressDialog();
        model.doLogin(new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                try {
                    JSONObject json = (JSONObject) object;
                    int status = json.getInt("status");
                    if (status == 410) {
                        String ticketId = json.getString("ticketId");
                        view.goLoginWithSMSActivity(phoneNumber, uuid, ticketId, remoteWipe);
                    } else {
                        view.hideProgressDialog();
                        view.showErrorToast(status);
                    }
                } catch (Exception e) {
                    view.hideProgressDialog();
                    view.showErrorToast(-2);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showErrorToast();
            }
        }, phoneNumber, uuid, remoteWipe);
    }

}
