/*
 * Loads kanban cards that have due dates for a calendar screen through KanbanCalendarDataModel.
 * Both loaders share one two-method callback interface. Each request handles only its own method,
 * and both hop to the UI thread before calling setValue. Board cards for a selected day go to
 * boardCardList, and the user's own cards go to kanbanCardList. isLoading is shared by both
 * requests.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.ui2.model.KanbanCalendarDataModel;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.KanbanCardItem;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;

import java.util.ArrayList;

public class KanbanCalendarViewModel extends AndroidViewModel {

    private static String TAG = "KanbanCalendarViewModel";

    public final MutableLiveData<ArrayList<BoardCardItem>> boardCardList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<KanbanCardItem>> kanbanCardList = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    private KanbanCalendarDataModel kanbanCalendarDataModel;


    public KanbanCalendarViewModel(@NonNull Application application) {
        super(application);
        kanbanCalendarDataModel = new KanbanCalendarDataModel();
        isLoading.setValue(false);
    }


    public void getKanbanCardListHasDueDay(String dialogId, long selectedDay) {
        isLoading.setValue(true);
        kanbanCalendarDataModel.getKanbanCardListHasDueDay(dialogId, selectedDay, new KanbanCalendarDataModel.onDataReadyCallback() {
            @Override
            public void onDataReady(ArrayList<BoardCardItem> cards) {
                // The data model may call back off the main thread, where setValue is not allowed,
                // so the update is posted to the UI thread.
                AndroidUtilities.runOnUIThread(() -> {
                    boardCardList.setValue(cards);
                    isLoading.setValue(false);
                });
            }

            // Ignored for this request. Only onDataReady clears isLoading here.
            @Override
            public void onKanbanDataReady(ArrayList<KanbanCardItem> cards) {

            }
        });
    }


    public void getMyKanbanCardListHasDueDay(String dialogId) {
        isLoading.setValue(true);
        kanbanCalendarDataModel.getMyKanbanCardListHasDueDay(dialogId, new KanbanCalendarDataModel.onDataReadyCallback() {
            // Ignored for this request. Only onKanbanDataReady clears isLoading here.
            @Override
            public void onDataReady(ArrayList<BoardCardItem> cards) {

            }

            @Override
            public void onKanbanDataReady(ArrayList<KanbanCardItem> cards) {
                AndroidUtilities.runOnUIThread(() -> {
                    kanbanCardList.setValue(cards);
                    isLoading.setValue(false);
                });
            }
        });
    }
}
