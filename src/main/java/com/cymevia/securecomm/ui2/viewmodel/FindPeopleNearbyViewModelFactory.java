/*
 * A ViewModelProvider.Factory that builds FindPeopleNearbyViewModel instances with the Application
 * supplied to the constructor.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class FindPeopleNearbyViewModelFactory implements ViewModelProvider.Factory {

    private Application mApplication;
    private String mAccount;
    private double mLatitude;
    private double mLongitude;


    public FindPeopleNearbyViewModelFactory(Application application) {
        this.mApplication = application;
    }


    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Returns a FindPeopleNearbyViewModel whatever modelClass is requested, through an
        // unchecked cast.
        return (T) new FindPeopleNearbyViewModel(mApplication);
    }

}
