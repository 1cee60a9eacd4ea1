/*
 * Holds group-chat UI state: a flag for whether a video message is being handled, and a lazily
 * created LiveData of GroupChatMessage, both kept in static fields.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.data.GroupChatMessage;

public class GroupChatRoomViewModel extends AndroidViewModel {
    private static String TAG = GroupChatRoomViewModel.class.getSimpleName();

    /**
     * Static, so every instance shares one LiveData, and it outlives the clearing of any single
     * ViewModel.
     */
    private static MutableLiveData<GroupChatMessage> groupMsgLiveData;
    private static boolean isHandlingMsgTypeVideo = false;


    public GroupChatRoomViewModel(@NonNull Application application) {
        super(application);
    }

    public boolean isIsHandlingMsgTypeVideo() {
        return isHandlingMsgTypeVideo;
    }

    /**
     * Writes the static field, so the new value is seen through every instance.
     */
    public void setIsHandlingMsgTypeVideo(boolean isHandlingMsgTypeVideo) {
        GroupChatRoomViewModel.isHandlingMsgTypeVideo = isHandlingMsgTypeVideo;
    }

    public MutableLiveData getGroupChatMessageData() {
        // Created on the first call; later calls return that same object.
        if (groupMsgLiveData == null) {
            groupMsgLiveData = new MutableLiveData<GroupChatMessage>();
        }
        return groupMsgLiveData;
    }
}
