/*
 * Manages editing a room's auto-reply text. load gives the room to the model, remembers the saved
 * text and sets the radio buttons by whether that text is empty. Save stays enabled only while the
 * form differs from the saved text. doModifyAutoReply saves through the model, which calls back
 * onModifyScheduleSuccess or onModifyScheduleFail.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.INoDisturbSettingModel;
import com.cymevia.securecomm.ui2.view.IAutoReplyView;

public class AutoReplyPresenter implements
        IAutoReplyPresenter, INoDisturbSettingModel.OnModifyScheduleListener {

    private IAutoReplyView view;
    private INoDisturbSettingModel model;

    /**
     * Set in load. The radio and text handlers compare against it, so load must run before them.
     */
    private String originalAutoReply;


    public AutoReplyPresenter(IAutoReplyView view, INoDisturbSettingModel model) {
        this.view = view;
        this.model = model;

    }

    @Override
    public void load(Object room) {
        model.setRoomData(room);
        originalAutoReply = model.getAutoReply();
        if (originalAutoReply.isEmpty()) {
            view.selectOffRadio();
        } else {
            view.selectOnRadio();
            view.setAutoReply(originalAutoReply);
        }
        view.disableButton();
    }

    @Override
    public void doModifyAutoReply(boolean isOnOrOff, String autoReply) {
        view.showProgressDialog();
        // Off is stored as an empty reply, which matches how load reads an empty value as off.
        if (!isOnOrOff) autoReply = "";
        model.modifyAutoReply(this, autoReply);
    }

    @Override
    public void onRadioOnChecked(String autoReply) {
        // For example, with "Busy" saved, typing "Busy" or nothing disables save, while "Away"
        // enables it.
        if (autoReply.isEmpty() || autoReply.equals(originalAutoReply)) {
            view.disableButton();
        } else {
            view.enableButton();
        }
    }

    @Override
    public void onRadioOffChecked(String autoReply) {
        // Turning the reply off enables save only when a reply is saved now. If the saved text is
        // "", the reply is already off.
        if (originalAutoReply.isEmpty()) {
            view.disableButton();
        } else {
            view.enableButton();
        }
    }

    @Override
    public void onAutoReplyChange(String autoReply) {
        if (autoReply.isEmpty() || autoReply.equals(originalAutoReply)) {
            view.disableButton();
        } else {
            view.enableButton();
        }
    }

    @Override
    public void onBackPressed() {
        view.onBackPressed(model.getRoomData());
    }

    @Override
    public void onModifyScheduleSuccess() {
        view.hideProgressDialog();
        view.doneModify(model.getRoomData());
    }

    @Override
    public void onModifyScheduleFail() {
        view.hideProgressDialog();
    }
}
