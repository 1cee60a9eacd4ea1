/*
 * Keeps one cache object per account string in a static map, holding that account's profile-fetch
 * times, kanban data, board columns, tags and quick-chat types. needGetProfile throttles profile
 * fetches to about once per hour for each queried account and stamps the time whenever it says
 * yes. updateGetProfileTime stamps without asking. Collections are handed out live and none of the
 * methods are synchronized.
 */
package com.cymevia.securecomm.data;

import android.content.Context;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.time.cat.dragboardview.model.DragColumn;

import java.util.ArrayList;
import java.util.HashMap;

public class DataManagerCache {

    /**
     * One entry per account string. No method here removes an entry, so each cache lasts until the
     * process ends.
     */
    private static HashMap<String,DataManagerCache> instanceMap = new HashMap<>();
    private String account;
    private HashMap<String,Long> myProfileMap = new HashMap<>();
    private HashMap<Long,KanbanData> kanBanHashMap = new HashMap<>();
    private ArrayList<DragColumn> kanbanBoardList = new ArrayList<>();
    private HashMap<String, BaseChatRoomActivity.QuickChatType> quickChatTypeHashMap = new HashMap<>();
    private ArrayList<KanbanData> kanBanSimpleList = new ArrayList<>();
    private HashMap<Long,ArrayList<BoardItem>> kanBanBoardSimpleMap = new HashMap<>();
    private HashMap<Long, ArrayList<BoardCardItem.TagBean>> kanbanTagBeanListMap = new HashMap<>();

    /**
     * Defaults to editable until a caller sets otherwise.
     */
    private boolean isKanbanEditbale = true;
    private Context mContext;

    /**
     * Captures the application context once, at construction.
     */
    private DataManagerCache(String account){
        this.account= account;
        this.mContext = SecureCommApplication.getContext();
    }


    /**
     * Also rebuilds the cache when the account is mapped to null. Because HashMap allows a null
     * key, a null account gets its own instance.
     */
    public static DataManagerCache getInstance(String account) {
        if(!instanceMap.containsKey(account)||instanceMap.get(account)==null) {
            DataManagerCache manager = new DataManagerCache(account);
            instanceMap.put(account, manager);
        }
        return instanceMap.get(account);
    }


    public HashMap<String, BaseChatRoomActivity.QuickChatType> getQuickChatTypeHashMap() {
        return quickChatTypeHashMap;
    }

    /**
     * The account parameter shadows the field and names the profile to check. A missing entry, or
     * a stored null that throws while unboxing, counts as time 0, so the first call for any
     * account returns true. The answer is also true when more than an hour (3,600,000 ms) has
     * passed, or when the stored time is in the future because the sync time went back. For
     * example, stamped at 10:00, it returns false at 10:30 and true just after 11:00, and it
     * re-stamps at that point.
     */
    public boolean needGetProfile(String account){
        long getTime;
        try{
            if(myProfileMap.containsKey(account)){
                getTime = myProfileMap.get(account);
            }else{
                getTime = 0;
            }
        }catch (Exception e){
            getTime = 0;
        }
        boolean needGetProfile = (SyncTimeUtil.getTime() > (getTime + (1000 * 60 * 60))) || (getTime > SyncTimeUtil.getTime());
        if(needGetProfile){
            myProfileMap.put(account, SyncTimeUtil.getTime());
        }
        return needGetProfile;
    }


    /**
     * Stamps the current sync time unconditionally, so needGetProfile returns false for this
     * account for the next hour.
     */
    public void updateGetProfileTime(String account){
        myProfileMap.put(account, SyncTimeUtil.getTime());
    }

    public HashMap<Long, KanbanData> getKanBanHashMap() {
        return kanBanHashMap;
    }

    public void setKanBanHashMap(HashMap<Long, KanbanData> kanBanHashMap) {
        this.kanBanHashMap = kanBanHashMap;
    }

    public boolean isKanbanEditbale() {
        return isKanbanEditbale;
    }

    public void setKanbanEditbale(boolean kanbanEditbale) {
        isKanbanEditbale = kanbanEditbale;
    }

    public ArrayList<DragColumn> getKanbanBoardList() {
        return kanbanBoardList;
    }

    public void setKanbanBoardList(ArrayList<DragColumn> kanbanBoardList) {
        this.kanbanBoardList = kanbanBoardList;
    }

    public ArrayList<KanbanData> getKanBanSimpleList() {
        return kanBanSimpleList;
    }

    public void setKanBanSimpleList(ArrayList<KanbanData> kanBanSimpleList) {
        this.kanBanSimpleList = kanBanSimpleList;
    }

    public HashMap<Long, ArrayList<BoardItem>> getKanBanBoardSimpleMap() {
        return kanBanBoardSimpleMap;
    }

    public void setKanBanBoardSimpleMap(HashMap<Long, ArrayList<BoardItem>> kanBanBoardSimpleMap) {
        this.kanBanBoardSimpleMap = kanBanBoardSimpleMap;
    }

    public HashMap<Long, ArrayList<BoardCardItem.TagBean>> getKanbanTagBeanListMap() {
        return kanbanTagBeanListMap;
    }
}
