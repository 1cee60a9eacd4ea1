/*
 * Checks a mail address and asks AccountManager to send a password reset, showing a progress
 * dialog while the request runs. Empty or malformed addresses are rejected locally with one shared
 * message, and no request is sent. The reply's status chooses what the view shows.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.IForgetPasswordView;

public class ForgetPasswordPresenter implements IForgetPasswordPresenter {
    private static final String TAG = ForgetPasswordPresenter.class.getSimpleName();

    private IForgetPasswordView forgetPasswordView;
    private SecureCommApplication secureCommApplication;

    public ForgetPasswordPresenter(SecureCommApplication secureCommApplication, IForgetPasswordView forgetPasswordView) {
        this.secureCommApplication = secureCommApplication;
        this.forgetPasswordView = forgetPasswordView;
    }

    /**
     * mail must not be null, because isEmpty is called on it; the empty check and the regex check
     * show the same message.
     */
    @Override
    public void requestResetPassword(String mail) {
        //check edittext
        if (mail.isEmpty()){
            forgetPasswordView.showErrorMessage(secureCommApplication.getString(R.string.msg_mail_rule3));
            return;
        }
        if(!RegexUtil.checkMail(mail)) {
            forgetPasswordView.showErrorMessage(secureCommApplication.getString(R.string.msg_mail_rule3));
            return;
        }
        forgetPasswordView.showProgressDialog();
        AccountManager.getInstance().resetPassword(resetPasswordListener, mail);
    }

    /**
     * One listener object, held in a field, serves every request and reports to the view and
     * application held by this presenter.
     */
    private AccountManager.OnResponseListener resetPasswordListener = new AccountManager.OnResponseListener() {
        @Override
        public void onRequestSuccess(Object data) {
            forgetPasswordView.hideProgressDialog();
            // The success reply must be a DefaultData, or the cast throws. Status 1 calls
            // showCheckForgetIDEmail, 0 shows the not-registered message, and any other value goes
            // to showErrorCode, so status 3 becomes showErrorCode(3).
            DefaultData dataDefault = (DefaultData) data;
            if (dataDefault.getStatus() == 1) {
                forgetPasswordView.showCheckForgetIDEmail();
            } else if (dataDefault.getStatus() == 0) {
                forgetPasswordView.showErrorMessage(secureCommApplication.getString(R.string.err_not_register));
            } else {
                forgetPasswordView.showErrorCode(dataDefault.getStatus());
            }
        }

        @Override
        public void onRequestFail(Exception e) {
            // A failed request, or a reply that cannot be read (e is then null), hides the dialog
            // and shows the service-error or no-connection toast.
            forgetPasswordView.hideProgressDialog();
            forgetPasswordView.showErrorToast();
        }
    };
}
