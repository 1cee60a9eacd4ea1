/*
 * Drives a people-nearby screen through LiveData backed by FindPeopleNearbyDataModel. Each action
 * sets isLoading to true, calls the data model, and clears isLoading in the callback after
 * publishing the result. isDisableSharingLocation is seeded by loadMySetting and toggled through
 * switchSearchByNearby, which sends the current value to the data model. The callbacks call
 * setValue directly, so they must arrive on the main thread.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui2.model.FindPeopleNearbyDataModel;

import java.util.ArrayList;

public class FindPeopleNearbyViewModel extends AndroidViewModel {

    private static String TAG = "FindPeopleNearbyViewModel";

    public final MutableLiveData<ArrayList<UserProfileBean>> userProfiles = new MutableLiveData<>();
    /**
     * Must stay non-null, because switchSearchByNearby unboxes getValue. The constructor seeds it
     * with false for that reason.
     */
    public final MutableLiveData<Boolean> isDisableSharingLocation = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    /**
     * Not initialised, so it is null until isFilterMessage(account) succeeds.
     */
    public final MutableLiveData<Boolean> isFilterMessage = new MutableLiveData<>();
    /**
     * Only ever set to true by this class, when a search reports status 1. Resetting it is left to
     * observers.
     */
    public final MutableLiveData<Boolean> isChangedDisableMessage = new MutableLiveData<>();
    private FindPeopleNearbyDataModel findPeopleNearbyDataModel;


    public FindPeopleNearbyViewModel(@NonNull Application application) {
        super(application);
        findPeopleNearbyDataModel = new FindPeopleNearbyDataModel();
        isDisableSharingLocation.setValue(false);
        isLoading.setValue(false);
        isChangedDisableMessage.setValue(false);
    }


    public void findPeopleNearby(String userName, double latitude, double longitude) {
        isLoading.setValue(true);
        findPeopleNearbyDataModel.findPeopleNearbyAction(userName, latitude, longitude, (userProfileBeans, findStatus) -> {
            userProfiles.setValue(userProfileBeans);
            isLoading.setValue(false);
            // A findStatus of 1 is the only case that raises isChangedDisableMessage. Other
            // statuses only publish the profile list.
            if (findStatus == 1) {
                isChangedDisableMessage.setValue(true);
            }
        });
    }


    public void switchSearchByNearby(String account) {
        isLoading.setValue(true);
        // Sends the current state, and the data model replies with the new state, which replaces
        // it.
        boolean isDisable = isDisableSharingLocation.getValue();
        findPeopleNearbyDataModel.switchSearchByNearbyAction(account, isDisable, disable -> {
            isDisableSharingLocation.setValue(disable);
            isLoading.setValue(false);
        });
    }


    public void loadMySetting(String account) {
        isLoading.setValue(true);
        findPeopleNearbyDataModel.loadMySetting(account, disable -> {
            isDisableSharingLocation.setValue(disable);
            isLoading.setValue(false);
        });
    }


    /**
     * Shares its name with the LiveData field. The error callback only clears isLoading and leaves
     * the previous filter value in place.
     */
    public void isFilterMessage(String account) {
        isLoading.setValue(true);
        findPeopleNearbyDataModel.checkIsFilterMessage(account, new FindPeopleNearbyDataModel.onCheckFilterCallback() {
            @Override
            public void onCheckFilterCallback(boolean isFilter) {
                isFilterMessage.setValue(isFilter);
                isLoading.setValue(false);
            }

            @Override
            public void onCheckFilterCallbackError(String error) {
                isLoading.setValue(false);
            }
        });
    }

}
