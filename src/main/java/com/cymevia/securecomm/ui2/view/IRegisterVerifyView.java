/*
 * Registration code view: clears the code, runs a resend timer, then goes to main or to nickname
 * setup.
 */
package com.cymevia.securecomm.ui2.view;

public interface IRegisterVerifyView extends IBaseView {

    void clearVerifyCode();

    void stopTimer();

    void startTimer();

    void goMain();

    void goSetNicknameActivity(int status);
}
