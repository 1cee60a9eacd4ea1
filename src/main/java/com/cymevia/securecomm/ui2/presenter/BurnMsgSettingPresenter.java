/*
 * Links the self-destructing message settings view to its model. load asks the model for data, and
 * onLoad passes the durations, labels and current value to the view. A change shows the progress
 * dialog, then the model reports success, which returns the target to the view, or failure, which
 * shows an error toast.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.IBurnMsgSettingModel;
import com.cymevia.securecomm.ui2.view.IBurnMsgSettingView;

public class BurnMsgSettingPresenter implements IBurnMsgSettingPresenter, IBurnMsgSettingModel.LoadDataListener, IBurnMsgSettingModel.SetDueDateListener {

    private IBurnMsgSettingView view;

    private IBurnMsgSettingModel model;

    public BurnMsgSettingPresenter(IBurnMsgSettingView view, IBurnMsgSettingModel model) {
        this.view = view;
        this.model = model;
    }

    public void load(Object data) {
        model.loadData(this, data);
    }

    @Override
    public void doChangeMsgDeleteSetting(Object target, long time) {
        // The dialog shown here is hidden in both onSetDueDateSuccess and onSetDueDateFail.
        view.showProgressDialog();
        model.doChangeBurnMsgSetting(this, target, time);
    }

    @Override
    public void onLoad(long[] duration, String[] options, long current) {
        view.setData(duration, options, current);
    }

    @Override
    public void onSetDueDateSuccess(Object target) {
        view.hideProgressDialog();
        view.doneChangeBurnMsgSetting(target);
    }

    @Override
    public void onSetDueDateFail() {
        view.hideProgressDialog();
        view.showErrorToast();
    }
}
