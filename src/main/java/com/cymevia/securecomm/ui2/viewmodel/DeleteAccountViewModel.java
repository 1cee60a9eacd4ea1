/*
 * Exposes account deletion to the UI through LiveData. deleteAccount raises isLoading, hands the
 * name and password to DeleteAccountDataModel, and publishes the returned status and message
 * before lowering isLoading.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.ui2.model.DeleteAccountDataModel;

public class DeleteAccountViewModel extends AndroidViewModel {

    private static String TAG = "DeleteAccountViewModel";

    /**
     * Holds the status code from the data model. It stays null until the first deletion attempt
     * completes.
     */
    public final MutableLiveData<Integer> deleteStatus = new MutableLiveData<>();
    public final MutableLiveData<String> deleteResponseMessage = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    private DeleteAccountDataModel deleteAccountDataModel;


    public DeleteAccountViewModel(@NonNull Application application) {
        super(application);
        deleteAccountDataModel = new DeleteAccountDataModel();
        // Starts as false so observers and getValue never see null.
        isLoading.setValue(false);
    }


    public void deleteAccount(String accountName,String password) {
        isLoading.setValue(true);
        // setValue may only be called on the main thread, so this relies on the data model
        // invoking the callback there. The status and message are set before isLoading turns
        // false, so a loading observer sees the final result.
        deleteAccountDataModel.deleteAccount(accountName, password, (status, responseMessage) -> {
            deleteStatus.setValue(status);
            deleteResponseMessage.setValue(responseMessage);
            isLoading.setValue(false);
        });
    }


    /**
     * Delegates directly to the data model.
     */
    public String getCountryCode() {
        return deleteAccountDataModel.getCountryCode();
    }
}
