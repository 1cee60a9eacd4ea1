/*
 * Lists and deletes scheduled messages for one conversation through
 * ScheduleMessageDetailDataModel. getScheduleMessages picks the group or one-to-one loader.
 * deleteScheduleMessage reports its outcome through deleteScheduleMsgStatus. Callbacks call
 * setValue directly, so they must run on the main thread.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.data.ScheduleMessageBean;
import com.cymevia.securecomm.ui2.model.ScheduleMessageDetailDataModel;

import java.util.ArrayList;

public class ScheduleMessageDetailViewModel extends AndroidViewModel {

    private static String TAG = "ScheduleMessageDetailViewModel";

    public final MutableLiveData<ArrayList<ScheduleMessageBean>> scheduleMessageBeans = new MutableLiveData<>();
    /**
     * Not seeded in the constructor, so it is null until the first request.
     */
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    /**
     * Holds 1 after a successful delete, or the failure's errorCode otherwise. The failure's
     * status argument is not used.
     */
    public final MutableLiveData<Integer> deleteScheduleMsgStatus = new MutableLiveData<>();
    private ScheduleMessageDetailDataModel scheduleMessageDetailDataModel;


    public ScheduleMessageDetailViewModel(@NonNull Application application) {
        super(application);
        scheduleMessageDetailDataModel = new ScheduleMessageDetailDataModel();
    }


    public void getScheduleMessages(String recipient, long keyId, boolean isGroup) {
        isLoading.setValue(true);
        // Group and one-to-one conversations use separate data-model loaders, but both publish
        // into the same list.
        if (isGroup) {
            scheduleMessageDetailDataModel.getScheduleGroupMessages(recipient, keyId, scheduleBeans -> {
                // isLoading turns false before the list is set, so loading observers fire before
                // the new list arrives.
                isLoading.setValue(false);
                scheduleMessageBeans.setValue(scheduleBeans);
            });
        } else {
            scheduleMessageDetailDataModel.getScheduleMessages(recipient, keyId, scheduleBeans -> {
                isLoading.setValue(false);
                scheduleMessageBeans.setValue(scheduleBeans);
            });
        }
    }


    public void deleteScheduleMessage(String sender, String msgGuid, boolean isGroup) {
        isLoading.setValue(true);
        scheduleMessageDetailDataModel.deleteScheduleMessage(sender, msgGuid, isGroup, new ScheduleMessageDetailDataModel.onDeleteScheduleMsgCallback() {
            @Override
            public void onDeleteScheduleMessageSuccess() {
                isLoading.setValue(false);
                deleteScheduleMsgStatus.setValue(1);
            }

            @Override
            public void onDeleteScheduleMessageFail(int status, int errorCode) {
                isLoading.setValue(false);
                deleteScheduleMsgStatus.setValue(errorCode);
            }
        });
    }
}
