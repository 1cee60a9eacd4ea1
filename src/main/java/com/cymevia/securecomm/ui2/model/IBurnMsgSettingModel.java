/*
 * Contract for loading and changing a contact's burn-message setting. loadData delivers an array
 * of values, an array of labels and the current value. A change reports success with the new
 * current value, or reports failure.
 */
package com.cymevia.securecomm.ui2.model;

public interface IBurnMsgSettingModel {
    void doChangeBurnMsgSetting(SetDueDateListener listener, Object contactId, long value);

    void loadData(LoadDataListener loadDataListener, Object chatId);

    public interface SetDueDateListener {

        void onSetDueDateSuccess(Object current);

        void onSetDueDateFail();
    }

    public interface LoadDataListener {
        void onLoad(long[] arr, String[] arrText, long current);
    }

    public interface GetDueDateListener {
        void onGetDueDateSuccess();

        void onGetDueDateFail();
    }
}
