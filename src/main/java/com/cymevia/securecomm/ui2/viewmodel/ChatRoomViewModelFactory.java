/*
 * Supplies ViewModelProvider with ChatRoomViewModel instances built from an Application and a
 * ChatRoomRepository. Both are captured once in the constructor and reused for every create call.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cymevia.securecomm.ui2.repo.ChatRoomRepository;

public class ChatRoomViewModelFactory implements ViewModelProvider.Factory {
    private static final String TAG = ChatRoomViewModelFactory.class.getSimpleName();
    private Application application;
    private final ChatRoomRepository chatRoomRepository;

    public ChatRoomViewModelFactory(Application application, ChatRoomRepository chatRoomRepository) {
        this.application = application;
        this.chatRoomRepository = chatRoomRepository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Each call builds a new ChatRoomViewModel that shares the application and repository
        // instances held by this factory.
        return (T) new ChatRoomViewModel(application, chatRoomRepository);
    }
}
