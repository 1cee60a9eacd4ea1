/*
 * Loads the scheduled messages of one topic for a selected time and publishes them through
 * LiveData, with isLoading marking the request in flight. Data-model callbacks hand results back
 * through runOnUIThread before LiveData is set. Each loaded list is also stored in the account's
 * GlobalData topic map. deleteSchedule asks the data model to remove a schedule and, on success,
 * calls getScheduleInfo again so observers get the refreshed list.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.ScheduleDataModel;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;

import java.util.ArrayList;

public class ScheduleTopicDetailViewModel extends AndroidViewModel {
    private static String TAG = ScheduleTopicDetailViewModel.class.getSimpleName();

    public final MutableLiveData<ArrayList<ScheduleBean>> scheduleMessageBeans = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    public final MutableLiveData<Integer> deleteScheduleMsgStatus = new MutableLiveData<>();
    private ScheduleDataModel scheduleDataModel;

    public ScheduleTopicDetailViewModel(@NonNull Application application) {
        super(application);
        scheduleDataModel = new ScheduleDataModel();
    }

    public void getScheduleInfo(String account, long currentTimeSelected, String topic) {
        // Uses setValue directly, so this method must be called on the main thread;
        // LiveData.setValue rejects other threads.
        isLoading.setValue(true);
        scheduleDataModel.getScheduleByTopicAction(account, currentTimeSelected, topic, new ScheduleDataModel.onDataReadyCallback() {
            @Override
            public void onDataReady(ArrayList<ScheduleBean> scheduleBeans, int msgType) {
                Log.d(TAG, "getScheduleInfo(), scheduleBeans: " + scheduleBeans.toString());
                // The callback may arrive off the main thread, so both LiveData updates are posted
                // to the UI thread, and loading ends together with the new list.
                AndroidUtilities.runOnUIThread(() -> {
                    isLoading.setValue(false);
                    scheduleMessageBeans.setValue(scheduleBeans);
                });
                // Runs on the callback thread and caches the list under its topic, replacing any
                // earlier entry for that topic in this account's map.
                GlobalData.getInstance(account).getTopicSchedulesMap().put(topic, scheduleBeans);
            }
        });
    }

    public void deleteSchedule(String account, String scheduleId, long currentTimeSelected, String topic) {
        isLoading.setValue(true);
        Log.i(TAG, "deleteSchedule, scheduleId: " + scheduleId + ", currentTimeSelected: "+ currentTimeSelected);
        scheduleDataModel.deleteScheduleAction(account, scheduleId, statusCode -> {
            // Status code 1 is the only value treated as success; any other code just ends loading
            // and leaves the list unchanged.
            if (statusCode == 1) {
                AndroidUtilities.runOnUIThread(() -> {
                    isLoading.setValue(false);
                    // Reloads the same topic and time, which sets isLoading to true again until
                    // the new list arrives.
                    getScheduleInfo(account, currentTimeSelected, topic);
                });
            } else {
                AndroidUtilities.runOnUIThread(() ->{
                    isLoading.setValue(false);
                });
            }
        });
    }
}
