/*
 * Contract for loading and changing a chat's message auto-delete setting. loadData delivers an
 * array of values, an array of labels and the current value. A change reports success with the new
 * current value, or reports failure.
 */
package com.cymevia.securecomm.ui2.model;

public interface IAutoDeleteSettingModel {
    void doChangeMsgDeleteSetting(SetDueDateListener setDueDateListener, Object chatJid, long value);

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
