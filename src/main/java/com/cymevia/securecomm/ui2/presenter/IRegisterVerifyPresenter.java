/*
 * Presenter contract for checking a registration code with mode, ticket, token and remote-wipe
 * value, plus resending.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui.util.ConstantUtil;

public interface IRegisterVerifyPresenter {

    void doVerify(ConstantUtil.RegisterMode registerMode, String ticketId, String token, String email, String verificationCode, int remoteWipe);
    void doResentV2(String nickName, String email, String password);

}
