/*
 * Wires the chat-room stack once per container: a remote and a local data source go into one
 * ChatRoomRepository, which ChatRoomViewModelFactory wraps with the application. The application
 * and its context live in static fields, so constructing a container replaces them for all code
 * that reads them. PayViewModel instances are cached per account id and built lazily through
 * ViewModelFactory.
 */
package com.cymevia.securecomm;

import android.app.Application;
import android.content.Context;

import com.cymevia.securecomm.ui2.model.ChatRoomLocalDataSource;
import com.cymevia.securecomm.ui2.model.ChatRoomRemoteDataSource;
import com.cymevia.securecomm.ui2.mvvm.ViewModelFactory;
import com.cymevia.securecomm.ui2.pay.PayViewModel;
import com.cymevia.securecomm.ui2.repo.ChatRoomRepository;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModelFactory;

import java.util.HashMap;

/**
 * AppContainer is used to instantiate and hold required dependencies
 * E.g., {@link ChatRoomRepository}
 * it uses Service Locator Pattern
 */
public class AppContainer {
    /**
     * Static and set only by the constructor; getPayViewModel reads it, so a container must have
     * been constructed first.
     */
    static Application application;
    static Context context;
    HashMap<String, PayViewModel> payHashMap = new HashMap<>();

    // chatroom
    private ChatRoomRemoteDataSource remoteDataSource;
    private ChatRoomLocalDataSource localDataSource;
    public ChatRoomRepository chatRoomRepository;
    public ChatRoomViewModelFactory chatRoomViewModelFactory;

    AppContainer(Application application) {
        AppContainer.application = application;
        context = application.getApplicationContext();

        // chat room
        remoteDataSource = new ChatRoomRemoteDataSource();
        localDataSource = new ChatRoomLocalDataSource();
        chatRoomRepository = new ChatRoomRepository(localDataSource, remoteDataSource);
        chatRoomViewModelFactory = new ChatRoomViewModelFactory(application, chatRoomRepository);
    }

    /**
     * Synchronized so the containsKey check and the put act as one step: two threads asking for
     * "alice" at once get the same instance instead of each building its own.
     */
    synchronized public PayViewModel getPayViewModel(String accountId){
        if (payHashMap.containsKey(accountId)){
            return payHashMap.get(accountId);
        } else {
            PayViewModel payViewModel = new ViewModelFactory(application, accountId).create(PayViewModel.class);
            payHashMap.put(accountId, payViewModel);
            return payViewModel;
        }
    }
}
