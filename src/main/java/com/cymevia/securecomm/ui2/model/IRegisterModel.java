/*
 * Registration contract: reading the country code, checking input in two variants that return a
 * CheckResult, registering, logging in, and deriving a valid account id from raw text.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.ui.util.ConstantUtil;

public interface IRegisterModel {
    String getCountryCode();

    ConstantUtil.CheckResult checkDataValidV2(String account, String password);

    ConstantUtil.CheckResult checkDataValid(ConstantUtil.RegisterMode registerMode, String email, String account, String password);

    void doRegisterV2(ICallBack callBack, String account, String password);

    void doLogin(ICallBack callBack, String account, String password, int loginMode);

    String getValidAccountId(String text);

}
