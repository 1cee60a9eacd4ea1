/*
 * SMS code login view: starts and stops the resend timer, then goes to main or to restore with a
 * JSONObject response.
 */
package com.cymevia.securecomm.ui2.view;

import org.json.JSONObject;

public interface ILoginWithSMSView extends IBaseView {
    void stopTimer();

    void startTimer();

    void goMain();

    void goRestore(JSONObject response);
}
