/*
 * ViewModel that exposes a chat-message LiveData and a flag for whether a video message is being
 * handled. Both are static fields, so every instance in the process shares the same LiveData and
 * the same flag.
 */
package com.cymevia.securecomm.ui2.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.cymevia.securecomm.db.data.ChatMessage;

public class DefaultChatRoomViewModel extends ViewModel {

    private static String TAG = "DefaultChatRoomViewModel";


	public boolean isIsHandlingMsgTypeVideo() {
		return isHandlingMsgTypeVideo;
	}

	public void setIsHandlingMsgTypeVideo(boolean isHandlingMsgTypeVideo) {
		DefaultChatRoomViewModel.isHandlingMsgTypeVideo = isHandlingMsgTypeVideo;
	}

	private static boolean isHandlingMsgTypeVideo = false;

    public MutableLiveData getChatMessageData() {

        // The LiveData is created on the first call and then reused by all later calls.
        if (chatMsgLiveData == null) {

			chatMsgLiveData = new MutableLiveData<ChatMessage>();
        }
        return chatMsgLiveData;

    }

    private static MutableLiveData<ChatMessage> chatMsgLiveData;

}
