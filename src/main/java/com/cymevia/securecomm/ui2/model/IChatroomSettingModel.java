/*
 * Per-chatroom settings contract: the read-receipt flag and delete-time text for a chat, and a
 * read-receipt update whose failure callback hands back the request object.
 */
package com.cymevia.securecomm.ui2.model;

public interface IChatroomSettingModel {
    boolean getNoReadReceipts(Object chatId);

    String getCurrentMsgDeleteTime(Object burnMsgTime);

    void doUpdateReadReceipts(UpdateReadReceiptsListener l, boolean isNoReadReceipts, Object chatroomId);

    public interface UpdateReadReceiptsListener {

        void onUpdateSuccess();

        void onUpdateFail(Object requestModel);
    }
}
