/*
 * Fills the global chat settings screen from the model and forwards switch changes. Read receipts
 * go through the model with a listener and the scope "all". Audio mode, auto-play and custom font
 * size go to the model with no callback. If the read-receipt update fails, onUpdateFail resets the
 * switch from the value the model still stores.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.IChatSettingModel;
import com.cymevia.securecomm.ui2.view.IChatSettingView;

public class ChatSettingPresenter implements IChatSettingPresenter, IChatSettingModel.UpdateReadReceiptsListener {

    IChatSettingView view;
    IChatSettingModel model;

    public ChatSettingPresenter(IChatSettingView view, IChatSettingModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void load() {
        // The model stores the inverse flag, so the switch is on when getNoReadReceipts is false.
        view.setReadSwitchOn(!model.getNoReadReceipts());
        view.setCurrentFontSize(model.getCurrentFontSize());
        view.setCurrentMsgDeleteTime(model.getCurrentMsgDeleteTime());
        view.setAudioMode(model.getAudioMode());
        view.setAutoPlay(model.getAutoPlay());
        view.setCustomFontSize(model.getCustomFontSize());
    }

    @Override
    public void doUpdateReadReceipts(boolean isOnOrOff) {
        model.doUpdateReadReceipts(this, isOnOrOff, "all");
    }

    @Override
    public void doUpdateAudioMode(boolean enable) {
        model.doUpdateAudioMode(enable);
    }

    @Override
    public void doUpdateAutoPlay(boolean enable) {
        model.doUpdateAutoPlay(enable);
    }

    @Override
    public void doUpdateCustomFontSize(boolean enable) {
        model.doUpdateCustomFontSize(enable);
    }

    @Override
    public void onUpdateSuccess() {
        view.hideProgressDialog();
    }

    @Override
    public void onUpdateFail() {
        // Reading the stored flag again puts the switch back to the value that was not changed.
        view.setReadSwitchOn(!model.getNoReadReceipts());
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
