/*
 * Security and privacy contract: setting the privacy level through ICallBack, switching read
 * receipts for a friend with a success and fail listener, and reading the current flag.
 */
package com.cymevia.securecomm.ui2.model;

import java.util.Map;

public interface ISecurityAndPrivacyModel {

    interface UpdateReadReceiptsListener {
        void onUpdateSuccess();
        void onUpdateFail();
    }

    void doSetPrivate(Map<String, String> params, String headerTimestamp, String uuid, int encryptType, ICallBack callBack);

    void doUpdateReadReceipts(UpdateReadReceiptsListener updateReadReceiptsListener, boolean noReadReceipts, String friendId);

    boolean getNoReadReceipts();

}
