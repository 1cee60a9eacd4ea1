/*
 * Fetches kanban cards that have a due date, for a calendar view. Each method reads the account id
 * and token stored for the given uuid, calls AccountManager on the io scheduler, and parses the
 * "data" array of the JSON reply into card items. The result goes back through onDataReadyCallback
 * on the RxJava single scheduler. Each method answers through one fixed callback method, and a
 * failure still yields a list, empty or partly filled.
 */
package com.cymevia.securecomm.ui2.model;

import android.annotation.SuppressLint;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.KanbanCardItem;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class KanbanCalendarDataModel {
    private static final String TAG = FindPeopleNearbyViewModel.class.getSimpleName();

    /**
     * Callbacks run on the RxJava single scheduler thread, not the Android main thread, so a
     * receiver that touches views must switch threads itself.
     */
    public interface onDataReadyCallback {
        void onDataReady(ArrayList<BoardCardItem> boardCardItems);
        void onKanbanDataReady(ArrayList<KanbanCardItem> kanbanItems);
    }

    public KanbanCalendarDataModel(){}

    @SuppressLint("CheckResult")
    public void getKanbanCardListHasDueDay(String uuid, long dueDay, onDataReadyCallback onDataReadyCallback) {
        // The list exists before the request so that the success, non-1 status and error paths all
        // hand back this same object.
        ArrayList<BoardCardItem> kanbanDueDateEvent = new ArrayList<>();
        // Account id and token are looked up by uuid, so the request acts for whichever stored
        // account that uuid names.
        AccountManager.getInstance().kanbanGetDueCardList(
                        PreferenceUtil.getInstance().getAccountId(uuid),
                        PreferenceUtil.getInstance().getToken(uuid),
                        dueDay)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(result -> {
                    // Status 1 is the only success. Any other status answers with the still-empty
                    // list. If a JSONException is thrown while parsing, RxJava sends it to the
                    // error branch, which then delivers the items added before the failure.
                    if(result.getInt("status") == 1){
                        JSONArray dataJArray = result.getJSONArray("data");
                        for(int i = 0; i < dataJArray.length(); i++){
                            BoardCardItem boardCardItem = new BoardCardItem(dataJArray.getJSONObject(i));
                            kanbanDueDateEvent.add(boardCardItem);
                        }
                        onDataReadyCallback.onDataReady(kanbanDueDateEvent);
                    }else{
                        onDataReadyCallback.onDataReady(kanbanDueDateEvent);
                    }
                }, err -> {
                    onDataReadyCallback.onDataReady(kanbanDueDateEvent);
                });
    }

    /**
     * Same flow as the method above without a date argument, building KanbanCardItem entries and
     * answering only through onKanbanDataReady.
     */
    @SuppressLint("CheckResult")
    public void getMyKanbanCardListHasDueDay(String uuid, onDataReadyCallback onDataReadyCallback) {
        ArrayList<KanbanCardItem> kanbanDueDateEvent = new ArrayList<>();
        AccountManager.getInstance().kanbanGetMyDueCardList(
                PreferenceUtil.getInstance().getAccountId(uuid),
                PreferenceUtil.getInstance().getToken(uuid)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(result -> {
                    if(result.getInt("status") == 1){
                        JSONArray dataJArray = result.getJSONArray("data");
                        for(int i = 0; i < dataJArray.length(); i++){
                            KanbanCardItem kanbanCardItem = new KanbanCardItem(dataJArray.getJSONObject(i));
                            kanbanDueDateEvent.add(kanbanCardItem);
                        }
                        onDataReadyCallback.onKanbanDataReady(kanbanDueDateEvent);
                    }else {
                        onDataReadyCallback.onKanbanDataReady(kanbanDueDateEvent);
                    }
                }, err -> {
                    onDataReadyCallback.onKanbanDataReady(kanbanDueDateEvent);
                });
    }
}
