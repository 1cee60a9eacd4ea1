package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.ui2.model.OfficialAccountDataModel;
import com.cymevia.securecomm.ui2.model.data.KanbanCardItem;
import com.cymevia.securecomm.ui2.model.data.OfficialAccountData;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;

import java.util.ArrayList;

/**
 * Fetches recommended official accounts for an account through OfficialAccountDataModel. The
 * callback posts the list and clears isLoading on the UI thread.
 */
public class OfficialAccountViewModel extends AndroidViewModel {

    private static String TAG = "OfficialAccountViewModel";

    public final MutableLiveData<ArrayList<OfficialAccountData>> officialAccountDataList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<KanbanCardItem>> kanbanCardList = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    private OfficialAccountDataModel officialAccountDataModel;


    public OfficialAccountViewModel(@NonNull Application application) {
        super(application);
        officialAccountDataModel = new OfficialAccountDataModel();
        isLoading.setValue(false);
    }


    public void getRecommendBot(String account) {
        isLoading.setValue(true);
        officialAccountDataModel.getRecommendBot(account, new OfficialAccountDataModel.onDataReadyCallback() {
            @Override
            public void onDataReady(ArrayList<OfficialAccountData> officialAccountData) {
                // The list is published before isLoading goes false, and both updates happen on
                // the UI thread because setValue requires it.
                AndroidUtilities.runOnUIThread(() -> {
                    officialAccountDataList.setValue(officialAccountData);
                    isLoading.setValue(false);
                });
            }
        });
    }
}
