/*
 * Checks password form input and sends password changes to the server through AccountManager.
 * doChangePassword needs the current password, while doChangePasswordFirstTime sets a password
 * without one. Both check their fields in a fixed order, show only the first error and send
 * SHA-384 hashes instead of plain text. Each request has its own listener, which hides the
 * progress dialog and maps the returned status: 1 succeeds, 3 marks the old password, and any
 * other value is shown as a mismatch. In anti-stress mode no request is sent and a service error
 * toast appears.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.widget.Toast;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.HashUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.IChangePasswordView;

public class ChangePasswordPresenter implements IChangePasswordPresenter {
    private static final String TAG = "ChangePasswordPresenter";

    /**
     * Supplies the localized error strings.
     */
    private SecureCommApplication secureCommApplication;

    private IChangePasswordView changePasswordView;

    private PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();

    private boolean fChangeUUID = false;

    private String accountName;
    /**
     * Identifies the account whose token and UUID are read, and is the target of the change
     * request.
     */
    private String account;

    /**
     * After a successful first-time set, decides between going back to settings and going to main.
     */
    private ConstantUtil.ChangePasswordMode mode;

    public ChangePasswordPresenter(SecureCommApplication secureCommApplication, IChangePasswordView changePasswordView, String accountName, ConstantUtil.ChangePasswordMode mode, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.changePasswordView = changePasswordView;
        this.accountName = accountName;
        this.mode = mode;
    }

    @Override
    public void doChangePassword(String oldPassword, String newPassword, String confirmPassword) {
        // setErrorMessage takes one message per field (old, new, confirm), and the empty strings
        // clear the other two. An empty confirmation gets the same mismatch message as a differing
        // one.
        if (oldPassword.isEmpty()) {
            changePasswordView.setErrorMessage(secureCommApplication.getString(R.string.msg_enter_passwd_02), "", "");
        } else if (newPassword.isEmpty()) {
            changePasswordView.setErrorMessage("", secureCommApplication.getString(R.string.msg_enter_new_passwd), "");
        } else if (confirmPassword.isEmpty()) {
            changePasswordView.setErrorMessage("", "", secureCommApplication.getString(R.string.msg_passwd_not_match));
        } else if (!newPassword.equals(confirmPassword)) {
            changePasswordView.setErrorMessage("", "", secureCommApplication.getString(R.string.msg_passwd_not_match));
        } else if (newPassword.startsWith(" ") || newPassword.endsWith(" ")) {
            changePasswordView.setErrorMessage("", secureCommApplication.getString(R.string.msg_space_error), "");
        } else {

            // The dialog is shown before the anti-stress check and hidden again at once if that
            // check stops the request.
            changePasswordView.showProgressDialog();
            if (PreferenceUtil.getInstance().getInAntiStressMode()) {
                changePasswordView.hideProgressDialog();
                changePasswordView.showToast(R.string.info_service_error, Toast.LENGTH_LONG);
            } else {
                // Sends the account, the old and new hashes, and the token and UUID stored for
                // this account.
                AccountManager.getInstance().changePassword(changePasswordResponseListener, account, HashUtil.getSHA384(oldPassword), HashUtil.getSHA384(newPassword),
                        PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getUUID(account));
            }
        }
    }

    @Override
    public void doChangePasswordFirstTime(String password, String confirmPassword) {
        if (password.isEmpty()) {
            changePasswordView.setErrorMessage("", secureCommApplication.getString(R.string.msg_enter_new_passwd), "");
        } else if (confirmPassword.isEmpty()) {
            changePasswordView.setErrorMessage("", "", secureCommApplication.getString(R.string.msg_passwd_not_match));
        } else if (!password.equals(confirmPassword)) {
            changePasswordView.setErrorMessage("", "", secureCommApplication.getString(R.string.msg_passwd_not_match));
        } else if (password.startsWith(" ") || password.endsWith(" ")) {
            changePasswordView.setErrorMessage("", secureCommApplication.getString(R.string.msg_space_error), "");
        } else {

            changePasswordView.showProgressDialog();
            if (PreferenceUtil.getInstance().getInAntiStressMode()) {
                changePasswordView.hideProgressDialog();
                changePasswordView.showToast(R.string.info_service_error, Toast.LENGTH_LONG);
            } else {
                // Sends an empty old password and a null token, since no existing password has to
                // be checked.
                AccountManager.getInstance().changePassword(changePasswordFirstTimeResponseListener, account, "", HashUtil.getSHA384(password),
                        null, PreferenceUtil.getInstance().getUUID(account));
            }
        }
    }

    /**
     * Handles the server response to a regular password change.
     */
    private AccountManager.OnResponseListener changePasswordResponseListener =
            new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    changePasswordView.hideProgressDialog();
                    // The cast assumes the success data is always a DefaultData.
                    DefaultData defaultData = (DefaultData) data;
                    if (defaultData.getStatus() == 1) {
                        changePasswordView.backToSetting();
                    } else if (defaultData.getStatus() == 3) {
                        changePasswordView.setErrorMessage(secureCommApplication.getString(R.string.msg_wrong_passwd), "", "");
                    } else {
                        changePasswordView.setErrorMessage("", "", secureCommApplication.getString(R.string.msg_passwd_not_match));
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    changePasswordView.hideProgressDialog();
                    changePasswordView.showToast(R.string.info_service_error, Toast.LENGTH_LONG);
                }
            };


    private AccountManager.OnResponseListener changePasswordFirstTimeResponseListener =
            new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    changePasswordView.hideProgressDialog();
                    DefaultData defaultData = (DefaultData) data;
                    if (defaultData.getStatus() == 1) {
                        // Records that the account now has a password before navigating.
                        // NormalChange returns to settings, and any other mode goes to main.
                        PreferenceUtil.getInstance().setHasPassword(account, 1);
                        if (mode == ConstantUtil.ChangePasswordMode.NormalChange) {
                            changePasswordView.backToSetting();
                        } else {
                            changePasswordView.goMain();
                        }
                    } else if (defaultData.getStatus() == 3) {
                        changePasswordView.setErrorMessage(secureCommApplication.getString(R.string.msg_wrong_passwd), "", "");
                    } else {
                        changePasswordView.setErrorMessage("", "", secureCommApplication.getString(R.string.msg_passwd_not_match));
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    changePasswordView.hideProgressDialog();
                    changePasswordView.showToast(R.string.info_service_error, Toast.LENGTH_LONG);
                }
            };
}
