/*
 * ViewModel that exposes a group-message LiveData and a flag for whether a video message is being
 * handled. Both are static fields, so every instance in the process shares the same LiveData and
 * the same flag.
 */
package com.cymevia.securecomm.ui2.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.cymevia.securecomm.db.data.GroupChatMessage;

public class GroupChatRoomViewModel extends ViewModel {

    private static String TAG = "GroupChatRoomViewModel";


	public boolean isIsHandlingMsgTypeVideo() {
		return isHandlingMsgTypeVideo;
	}

	public void setIsHandlingMsgTypeVideo(boolean isHandlingMsgTypeVideo) {
		GroupChatRoomViewModel.isHandlingMsgTypeVideo = isHandlingMsgTypeVideo;
	}

	private static boolean isHandlingMsgTypeVideo = false;

    public MutableLiveData getGroupChatMessageData() {

        // The LiveData is created on the first call and then reused by all later calls.
        if (groupMsgLiveData == null) {

			groupMsgLiveData = new MutableLiveData<GroupChatMessage>();
        }
        return groupMsgLiveData;

    }

    private static  MutableLiveData<GroupChatMessage> groupMsgLiveData;

}
