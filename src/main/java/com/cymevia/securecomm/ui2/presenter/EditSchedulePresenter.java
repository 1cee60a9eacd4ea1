/*
 * Edits a do-not-disturb schedule. load hands room data to the model and fills the view from the
 * model. onSetSchedule sends the new times to the model with this presenter as listener. The
 * listener callbacks then close the screen with the model's room data on success, or show the
 * model's values again on failure.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.INoDisturbSettingModel;
import com.cymevia.securecomm.ui2.view.IEditScheduleView;

public class EditSchedulePresenter implements IEditSchedulePresenter, INoDisturbSettingModel.OnModifyScheduleListener {

    private IEditScheduleView view;
    private INoDisturbSettingModel model;

    public EditSchedulePresenter (IEditScheduleView view, INoDisturbSettingModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void load(Object data) {
        model.setRoomData(data);
        refreshUI ();
    }

    /**
     * Refills every schedule field from the model; after a failed change it replaces what the user
     * picked with the model's current values.
     */
    private void refreshUI() {
        view.setFromTime(model.getFromTime());
        view.setFromTimePicker(model.getFromTimeLong());
        view.setToTime(model.getToTime());
        view.setToTimePicker(model.getToTimeLong());
        view.setRepeat(model.getRepeatTime(), model.getRepeatTimeArray());
    }

    @Override
    public long getFromTimeLong() {
        return model.getFromTimeLong();
    }

    @Override
    public long getToTimeLong() {
        return model.getToTimeLong();
    }

    @Override
    public void onSetSchedule(int fromHour, int fromMinute, int toHour, int toMinute, boolean[] week) {
        view.showProgressDialog();
        model.modifySchedule(this, fromHour, fromMinute, toHour, toMinute, week);
    }

    @Override
    public void onBackPressed() {
        view.onBackPressed(model.getRoomData());
    }

    @Override
    public void onModifyScheduleSuccess() {
        view.hideProgressDialog();
        view.onBackPressed(model.getRoomData());
    }

    @Override
    public void onModifyScheduleFail() {
        view.hideProgressDialog();
        refreshUI();
    }
}
