package com.cymevia.securecomm.ui2.view;

/**
 * Phone binding contract with a phone entry frame and a code entry frame. It formats and confirms
 * the number, and sets the resend text, color and enablement. It toggles code submission and
 * reports outcomes through dialogs for invalid numbers, max attempts, success, wrong codes,
 * binding failure, duplicates and retry counts.
 */
public interface IVerifyPhoneView extends IBaseView {

    void showPhoneFrame();

    void showVerifyFrame();

    void setCountryCode(String countryCode);

    void setFormattedPhoneNumber(String formattedPhoneNumber);

    void showInvalidPhoneDialog(String phoneNumber);

    void showConfirmPhoneDialog(String formattedPhoneNumber);

    void setResentText(String s);

    void setResentTextColor(int color);

    void enableSubmitVerifyCode();

    void disableSubmitVerifyCode();

    void setEnableResentSMS(boolean isEnable);

    void showReachMaxDialog();

    void showVerifySuccessDialog(String formattedPhoneNumber);

    void showIncorrectVerifyCode();

    void showResentSMSDialog();

    void showBindingFailDialog();

    void showBindingDuplicatedDialog();

    void showRetryBindingDialog(int bindCount);
}
