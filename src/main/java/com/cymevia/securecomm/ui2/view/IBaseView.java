package com.cymevia.securecomm.ui2.view;

/**
 * Common feedback contract extended by many view interfaces here: progress dialog, toasts by
 * string resource or message, error logging and MQTT enabling.
 */
public interface IBaseView {
    void showProgressDialog();

    void hideProgressDialog();

    void showToast(int stringId);

    void showToast(int stringId, int duration);

    void showErrorToast(int stringlId);

    void showErrorToast();

    void showErrorToast(String errorMessage);

    void handleErrorLog(Object object);

    void enableMqtt();

    void showBroadcastErrorToast(int nMessageId);
}
