/*
 * Password recovery view: email check prompt, and errors shown by message id or text.
 */
package com.cymevia.securecomm.ui2.view;

public interface IForgetPasswordView extends IBaseView {
    void showCheckForgetIDEmail();

    void showErrorCode(int nMessageId);

    void showErrorMessage(String errorMessage);
}
