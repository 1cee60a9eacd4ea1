/*
 * Links the auto-delete settings view to its model. load passes the data to the model, which
 * answers through onLoad with durations, option labels and the current value for the view.
 * doChangeMsgDeleteSetting sends the change with this presenter as listener. On success the view
 * gets the target back; on failure it shows an error toast; in both cases the progress dialog is
 * hidden first.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.IAutoDeleteSettingModel;
import com.cymevia.securecomm.ui2.view.IAutoDeleteSettingView;

public class AutoDeleteSettingPresenter implements IAutoDeleteSettingPresenter, IAutoDeleteSettingModel.LoadDataListener, IAutoDeleteSettingModel.SetDueDateListener {
    private IAutoDeleteSettingView view;

    private IAutoDeleteSettingModel model;

    public AutoDeleteSettingPresenter(IAutoDeleteSettingView view, IAutoDeleteSettingModel model) {
        this.view = view;
        this.model = model;
    }

    public void load(Object data) {
        model.loadData(this, data);
    }

    @Override
    public void doChangeMsgDeleteSetting(Object target, long time) {
        model.doChangeMsgDeleteSetting(this, target, time);
    }

    @Override
    public void onLoad(long[] duration, String[] options, long current) {
        view.setData(duration, options, current);
    }

    @Override
    public void onSetDueDateSuccess(Object target) {
        view.hideProgressDialog();
        view.doneChangeMsgDeleteSetting(target);
    }

    @Override
    public void onSetDueDateFail() {
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
