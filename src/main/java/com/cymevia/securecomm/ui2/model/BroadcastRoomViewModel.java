/*
 * Hands out one LiveData holder for broadcast messages. The field is static, so every instance of
 * this ViewModel returns the same holder, created on first request.
 */
package com.cymevia.securecomm.ui2.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.cymevia.securecomm.db.data.BroadcastMessage;

public class BroadcastRoomViewModel extends ViewModel {

    private static String TAG = BroadcastRoomViewModel.class.getSimpleName();

    private static MutableLiveData<BroadcastMessage> broadcastMsgLiveData;

    public MutableLiveData getBroadcastMessageData() {
        if (broadcastMsgLiveData == null) {
            broadcastMsgLiveData = new MutableLiveData<BroadcastMessage>();
        }
        return broadcastMsgLiveData;
    }
}
