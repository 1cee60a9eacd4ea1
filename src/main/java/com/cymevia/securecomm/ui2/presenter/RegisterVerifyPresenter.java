/*
 * Drives the code-entry screen that follows a registration request. It can resend the code by
 * repeating the registration call, and it submits the entered code to the SMS login model. A
 * verified reply supplies the new user's name, id and token, which are written to preferences and
 * the shared account-type map before the view moves on to nickname setup. The activity given to
 * the constructor serves as both the view and the Context.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.ILoginWithSMSModel;
import com.cymevia.securecomm.ui2.model.IRegisterModel;
import com.cymevia.securecomm.ui2.view.IRegisterVerifyView;
import com.cymevia.securecomm.ui2.view.RegisterVerifyActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;

import org.json.JSONObject;

public class RegisterVerifyPresenter implements IRegisterVerifyPresenter {

    private static final String TAG = RegisterModifyPresenter.class.getSimpleName();
    private IRegisterVerifyView view;
    private IRegisterModel model;
    private ILoginWithSMSModel loginModel;
    private Context context;


    public RegisterVerifyPresenter(RegisterVerifyActivity view, IRegisterModel model, ILoginWithSMSModel loginModel) {
        this.view = view;
        this.model = model;
        this.loginModel = loginModel;
        this.context = view;
    }

    @Override
    public void doResentV2(String name, String password, String uuid) {
        view.showProgressDialog();
        // Resending reuses model.doRegisterV2 with the name and password arguments. Status 1
        // restarts the countdown timer, and any other status, a parse error or a failed request
        // shows an error toast.
        model.doRegisterV2(new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                JSONObject json = (JSONObject) object;
                try {
                    switch (json.getInt("status")) {
                        case 1: {
                            view.hideProgressDialog();
                            view.startTimer();
                            break;
                        }
                        default: {
                            view.hideProgressDialog();
                            view.showErrorToast();
                            break;
                        }
                    }
                } catch (Exception e) {
                    view.hideProgressDialog();
                    view.showErrorToast();
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showErrorToast();
            }
        }, name, password);
    }

    @Override
    public void doVerify(ConstantUtil.RegisterMode registerMode, String name, String password, String code, String uuid, int verify) {
        view.showProgressDialog();
        Log.d(TAG, "doVerify");
        loginModel.doRegisterVerify(new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                try {
                    JSONObject json = (JSONObject) object;
                    // Any status other than 1 is treated as a wrong code: the entry field is
                    // cleared so the user can retype it.
                    if (json.getInt("status") == 1) {
                        JSONObject user = json.getJSONObject("user");
                        String accountName = user.getString("userName");
                        // Existing local data for this account name is reset before any of the new
                        // values below are stored for it.
                        Tools.resetAllData(accountName);
                        long accountId = user.getLong("id");
                        String token = user.getString("token");


                        // The registered account becomes the main account; its token is stored
                        // before Tools.getJwtToken is called for the same name, and hasPassword is
                        // set to 0.
                        PreferenceUtil.getInstance().setMainAccount(accountName);
                        PreferenceUtil.getInstance().setToken(accountName, token);
                        Tools.getJwtToken(accountName);
                        PreferenceUtil.getInstance().setUUID(accountName, uuid);
                        PreferenceUtil.getInstance().setAccountId(accountName, accountId);
                        PreferenceUtil.getInstance().setHasPassword(accountName, 0);
                        // Account type 0 is recorded under both the account name and the numeric
                        // id as a string, e.g. "alice" and "1024", so a lookup by either key finds
                        // it; the map is then written back through setAccountTypeMap.
                        Map<String, Integer> accountTypeMap = GlobalData.getAccountTypeMap();
                        accountTypeMap.put(accountName, 0);
                        accountTypeMap.put(String.valueOf(accountId), 0);
                        GlobalData.setAccountTypeMap(accountTypeMap);

                        // couponPage defaults to 0 when absent, and only a value of 1 stores the
                        // marketing jwt, which optString returns as an empty string if that key is
                        // missing. The same value is passed to the nickname screen.
                        int couponPage = json.optInt("couponPage", 0);
                        if (couponPage == 1) {
                            String marketingJWT = json.optString("jwt");
                            PreferenceUtil.getInstance().setMarketingJWT(accountName, marketingJWT);
                        }

                        view.goSetNicknameActivity(couponPage);
                    } else {
                        view.hideProgressDialog();
                        view.clearVerifyCode();
                        view.showToast(R.string.text_invalid_validation_code);
                    }
                } catch (Exception e) {
                    // Exceptions here, such as a missing user object, show the generic error
                    // toast; the dialog was already hidden at the top of onSuccess.
                    view.showErrorToast();
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showErrorToast();
            }
        }, password, code, uuid, verify);
    }

    /**
     * Tests whether the first character is an ASCII digit by comparing it with "0" to "9": "7up"
     * gives true and "a7" gives false. An empty string makes substring(0, 1) throw
     * StringIndexOutOfBoundsException.
     */
    private boolean startsWithNumber(String text) {
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        String firstChar = text.substring(0, 1);
        for (String digit : digits) {
            if (firstChar.equals(digit)) {
                return true;
            }
        }
        return false;
    }
}
