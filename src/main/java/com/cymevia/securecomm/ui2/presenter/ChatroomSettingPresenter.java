/*
 * Shows the read-receipt and message delete-time settings for one room, and every model query
 * takes the room object. A read-receipt change goes to the model with this presenter as listener.
 * On failure, onUpdateFail gets the room back, so it can read that room's stored flag again and
 * reset the switch before hiding the dialog and showing an error.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.IChatroomSettingModel;
import com.cymevia.securecomm.ui2.view.IChatroomSettingView;

public class ChatroomSettingPresenter implements IChatroomSettingPresenter,
        IChatroomSettingModel.UpdateReadReceiptsListener {

    private IChatroomSettingView view;

    private IChatroomSettingModel model;


    public ChatroomSettingPresenter(IChatroomSettingView view, IChatroomSettingModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void load(Object room) {
        // The switch shows the inverse of the room's no-read-receipts flag.
        view.setReadSwitchOn(!model.getNoReadReceipts(room));
        view.setCurrentMsgDeleteTime(model.getCurrentMsgDeleteTime(room));
    }

    @Override
    public void doUpdateReadReceipts(Object room, boolean isOnOrOff) {
        model.doUpdateReadReceipts(this, isOnOrOff, room);
    }

    @Override
    public void onUpdateSuccess() {
        view.hideProgressDialog();
    }

    @Override
    public void onUpdateFail(Object room) {
        view.setReadSwitchOn(!model.getNoReadReceipts(room));
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
