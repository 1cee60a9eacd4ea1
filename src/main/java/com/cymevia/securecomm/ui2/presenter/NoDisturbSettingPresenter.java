/*
 * Connects the do-not-disturb settings screen to its model. load must run first to give the model
 * its room data, and it fills the view from that model. Each switch change shows a progress dialog
 * and calls the model, passing this presenter as its callback. The success and failure callbacks
 * then close the dialog and refresh the view or show an error.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.INoDisturbSettingModel;
import com.cymevia.securecomm.ui2.view.INoDisturbSettingView;

public class NoDisturbSettingPresenter implements INoDisturbSettingPresenter, INoDisturbSettingModel.OnDisturbChangeListener, INoDisturbSettingModel.OnAddScheduleListener, INoDisturbSettingModel.OnDeleteScheduleListener {
    private INoDisturbSettingView view;
    private INoDisturbSettingModel model;

    public NoDisturbSettingPresenter(INoDisturbSettingView view, INoDisturbSettingModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * Schedule and auto-reply details are shown only when the model says scheduling is on.
     */
    @Override
    public void load(Object object) {
        model.setRoomData(object);

        view.setDoNotDisturbSwitchOn(model.getDoNotDisturb());

        boolean isAutoReplyOn = model.getShowScheduled();
        view.showScheduled(isAutoReplyOn);

        if (isAutoReplyOn) {
            view.setScheduleData(model.getFromTime(), model.getToTime(), model.getRepeatTime());
            view.setAutoReplyData(model.getAutoReply());
        }
    }

    @Override
    public void onDoNotDisturbChange(boolean isChecked) {
        view.showProgressDialog();
        model.updateDoNotDisturb(this, isChecked);
    }

    @Override
    public void onScheduleChange(boolean isChecked) {
        view.showProgressDialog();
        // A checked switch adds a schedule and an unchecked one deletes it; the answer comes back
        // through the add or delete callbacks below.
        if (isChecked) {
            model.addSchedule(this);
        } else {
            model.deleteSchedule(this);
        }
    }

    @Override
    public void onBackPressed() {
        view.onBackPressed(model.getRoomData());
    }

    @Override
    public void onDisturbChangeSuccess() {
        view.hideProgressDialog();

        boolean isAutoReplyOn = model.getShowScheduled();
        view.showScheduled(isAutoReplyOn);

        if (isAutoReplyOn) {
            view.setScheduleData(model.getFromTime(), model.getToTime(), model.getRepeatTime());
            view.setAutoReplyData(model.getAutoReply());
        }

        // Passes the model's updated room data back to the view after the change.
        view.setRoomData(model.getRoomData());
    }

    @Override
    public void onDisturbChangeFail() {
        view.hideProgressDialog();
        view.refreshData();
        view.showErrorToast();
    }

    @Override
    public void onAddScheduleSuccess() {
        view.hideProgressDialog();
        view.refreshData();
    }

    @Override
    public void onAddScheduleFail() {
        view.hideProgressDialog();
        view.showErrorToast();
        // Turns the schedule switch back off because adding the schedule failed.
        view.setSwitchSchedule(false);
    }

    @Override
    public void onDeleteScheduleSuccess() {
        view.hideProgressDialog();
        view.refreshData();
    }

    @Override
    public void onDeleteScheduleFail() {
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
