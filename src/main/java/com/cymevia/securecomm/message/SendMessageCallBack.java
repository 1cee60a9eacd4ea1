/*
 * Declares what a message sender reports back to its caller: toast codes and errors, UI refresh,
 * send success, upload progress per message id for private or group chats, timeouts, save and
 * delivery completion, scheduled-message results and pin success.
 */
package com.cymevia.securecomm.message;

public interface SendMessageCallBack {
    void toastMessage(int code);

    void refreshRoomUI();

    void sendMessageSuccess();

    void setFileUploadingProgress(long quressId, int progress, boolean isGroup);

    void showErrorToast();

    void setVideoUploadingProgress(long quressId, int progress, boolean isGroup);

    void resendTimeOut();

    void saveMessageDone();

    void deliveryComplete();

    //sendMessage callback
    void sendScheduleMessageSuccess(long aLong);

    void sendScheduleMessageFail(int code, int reason);

    void deleteScheduleMessageSuccess();

    void deleteScheduleMessageFail(int code, int reason);


    void sendPinMessageSuccess();

}
