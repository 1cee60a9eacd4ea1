/*
 * Completes a login that needs an SMS code. doVerify sends the phone number, UUID, code and
 * remote-wipe value to the model. On status 1 or 8 it stores the returned user's main account,
 * token, password flag, UUID and account id in PreferenceUtil. It then records the account as type
 * 0 in GlobalData under both name and id and hands the user object to the view for restore. Status
 * 8 also clears that account's message topics, sequence id and contact hash ids first. doLogin
 * reissues the phone login through ILoginModel, which reports back through the listener methods
 * here.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.ILoginModel;
import com.cymevia.securecomm.ui2.model.ILoginWithSMSModel;
import com.cymevia.securecomm.ui2.view.ILoginWithSMSView;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;

import org.json.JSONObject;

public class LoginWithSMSPresenter implements ILoginWithSMSPresenter, ILoginModel.OnLoginListener {

    private ILoginWithSMSView view;
    private ILoginWithSMSModel model;
    private ILoginModel loginModel;
    private boolean changeAccount;

    public LoginWithSMSPresenter(ILoginWithSMSView view, ILoginWithSMSModel model, ILoginModel loginModel) {
        this.view = view;
        this.model = model;
        this.loginModel = loginModel;
    }

    @Override
    public void doVerify(final String ticketId, final String phoneNumber, final String uuid, final String validationCode, final int remoteWipe) {
        view.showProgressDialog();
        model.doVerify(new ICallBack() {
            // Per-request flag, set only when the server answers 8, that triggers the reset of the
            // account's local message state.
            boolean fChangeUUID = false;

            @Override
            public void onSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    int status = jsonObject.getInt("status");

                    // Status 3 means a wrong code; any status other than 1 or 8 is shown as an
                    // unknown user, so 5, for example, gives that message.
                    if (status == 3) {
                        view.hideProgressDialog();
                        view.showToast(R.string.text_invalid_validation_code);
                        return;
                    } else if (status != 1 && status != 8) {
                        view.hideProgressDialog();
                        view.showToast(R.string.msg_unknown_user);
                        return;
                    } else if (status == 8) {
                        fChangeUUID = true;
                    }

                    // From here on, jsonObject holds the nested user object, and that object is
                    // what goRestore receives.
                    jsonObject = jsonObject.getJSONObject("user");
                    String userName = jsonObject.getString("userName");
                    if (fChangeUUID) {
                        // These resets run before the new token is stored, clearing the old topic
                        // data, the sequence counter (set to 0) and the contact hash ids keyed by
                        // userName.
                        HaveNewMessageHandler.setInvalidByAccount(userName);
                        PreferenceUtil.getInstance().removeAllTopicData(userName);
                        PreferenceUtil.getInstance().setCurrentSequenceId(userName, 0L);
                        SecureCommDBManager.getInstance(userName).resetContactEncodeHashID();
                    }
                    long accountId = jsonObject.getLong("id");
                    String token = jsonObject.getString("token");
                    // The password field is read as an int flag and stored as is.
                    int hasPassword = jsonObject.getInt("password");
                    // Preferences are keyed by userName, so this account becomes the main one with
                    // its own token. The UUID stored is the one passed in, not one taken from the
                    // reply.
                    PreferenceUtil.getInstance().setMainAccount(userName);
                    PreferenceUtil.getInstance().setToken(userName, token);
                    Tools.getJwtToken(userName);
                    PreferenceUtil.getInstance().setHasPassword(userName, hasPassword);
                    PreferenceUtil.getInstance().setUUID(userName, uuid);
                    PreferenceUtil.getInstance().setAccountId(userName, accountId);

                    // The shared map is read, updated and written back, registering type 0 under
                    // both userName and the id as a string; for example, id 42 adds the key "42".
                    Map<String, Integer> map = GlobalData.getAccountTypeMap();
                    map.put(userName, 0);
                    map.put(String.valueOf(accountId), 0);
                    GlobalData.setAccountTypeMap(map);

                    // The progress dialog is left open on this path while the view moves on to
                    // restore.
                    view.goRestore(jsonObject);
                } catch (Exception e) {
                    view.hideProgressDialog();
                    view.showErrorToast(-2);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                // Uses the no-argument error toast, unlike the -2 shown for unreadable replies.
                view.showErrorToast();
            }
        }, phoneNumber, uuid, validationCode, remoteWipe);
    }

    @Override
    public void doLogin(String phoneNumber, int remoteWipe) {
        view.showProgressDialog();
        // This presenter is passed as the listener, so the result returns through the callbacks
        // below.
        loginModel.doLoginPhone(phoneNumber, remoteWipe, this);
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onChangeRegIdFail() {

    }

    @Override
    public void onFirstLogin(String account, boolean isFirstLogin, String loginId) {

    }

    @Override
    public void onSMSLogin(String account, String ticketId, String loginId, int remoteWipe) {
        // Hides the progress dialog that doLogin opened.
        view.hideProgressDialog();
    }

    @Override
    public void onUnknownUser() {

    }

    @Override
    public void onDefaultError() {
        // Closes the dialog and shows the generic error toast.
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
