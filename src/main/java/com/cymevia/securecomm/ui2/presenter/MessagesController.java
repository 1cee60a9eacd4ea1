/*
 * Keeps one controller per account and handles message expiry: it deletes expired one-to-one and
 * group messages from the local database and reports those deletions to the server. Each
 * updateOverTime method runs a purge of the last 30 days at most once a day, then removes the
 * currently expired messages. It reports them either as message global ids or as chat-room names
 * ("p-" or "g-" prefixed), queued on Tools.globalQueue in batches of at most 45. Each batch is
 * first saved as an unfinished task (type 72 for messages, 73 for chat rooms), and that task is
 * removed only when the server answers status 1. getAdminLevelFromServer fetches a group admin
 * level on an IO thread and reports it on the main thread.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesController {
    private static String TAG = MessagesController.class.getSimpleName();

    /**
     * Cache of controllers keyed by account id, filled lazily by getInstance; entries are never
     * removed here.
     */
    private static HashMap<String, MessagesController> instanceMap = new HashMap<>();

    private SecureCommDBManager dbManager;
    private String account;
    private Context mContext;

    MessagesController(String accountId) {
        account = accountId;
        dbManager = SecureCommDBManager.getInstance(accountId);
        mContext = SecureCommApplication.getContext();
    }

    /**
     * A missing key and a key mapped to null both lead to a new controller being built and stored,
     * so later calls for the same id get that same object.
     */
    public static MessagesController getInstance(String accountId) {
        if(!instanceMap.containsKey(accountId) || instanceMap.get(accountId) == null) {
            MessagesController controller = new MessagesController(accountId);
            instanceMap.put(accountId, controller);
        }

        return instanceMap.get(accountId);
    }

    /**
     * Largest number of global ids or chat-room names sent in one delete request; longer lists are
     * split across chained queue tasks.
     */
    private static int REMOVE_MESSAGE_API_MAX_COUNT = 45;

    /**
     * The account parameter is the chat the messages belong to and shadows the field, which still
     * selects the database and credentials. Messages with a global id of 0 or less are neither
     * recorded nor sent. Exceptions are only logged.
     */
    private void syncDeletedMessages(String account, ArrayList<ChatMessage> itemsToDelete) {
        try {
            ArrayList<Long> syncGlobalIdList = new ArrayList<>();
            for (ChatMessage item : itemsToDelete) {
                if(item.getGlobalId() > 0) {
                    syncGlobalIdList.add(item.getGlobalId());

                    // The deletion is recorded locally with the synced time and flag 1 before any
                    // request is made, so it exists even if the request never succeeds.
                    dbManager.saveDeletedMessage(item.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if(syncGlobalIdList.size() == 0)
                return;

            // The request work runs later on the global queue, not on the caller's thread. The
            // list is handed over and shrunk by dispatchSyncDeleteMessages, so it must not be
            // reused by the caller.
            Tools.globalQueue.postRunnable(() -> dispatchSyncDeleteMessages(syncGlobalIdList, account));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Sends one batch and re-posts itself for the rest. Example: 100 ids send items 0 to 44, then
     * the next 45, then the last 10 through the else branch, as three separate queued runs.
     */
    private void dispatchSyncDeleteMessages(ArrayList<Long> syncGlobalIdList, String account) {
        try {
            if (syncGlobalIdList.size() > REMOVE_MESSAGE_API_MAX_COUNT) {
                JSONArray globalIdListJsonArray = new JSONArray();
                for (int index = 0; index < REMOVE_MESSAGE_API_MAX_COUNT; index++) {
                    globalIdListJsonArray.put(syncGlobalIdList.get(index));
                }

                // Dropping the sent prefix from the shared list is what makes the re-posted call
                // start at the next batch; without it the same 45 ids would be sent forever.
                syncGlobalIdList.subList(0, REMOVE_MESSAGE_API_MAX_COUNT).clear();

                doRemoveMessages(globalIdListJsonArray, account);

                Tools.globalQueue.postRunnable(() -> dispatchSyncDeleteMessages(syncGlobalIdList, account));
            } else {
                JSONArray globalIdListJsonArray = new JSONArray();
                for (int index = 0; index < syncGlobalIdList.size(); index++) {
                    globalIdListJsonArray.put(syncGlobalIdList.get(index));
                }

                doRemoveMessages(globalIdListJsonArray, account);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request body {"globalId": [...]} and a task record holding the target chat-room
     * name and that body, then sends the request.
     */
    private void doRemoveMessages(JSONArray globalIdListJsonArray, String account) {
        try {
            JSONObject bodyJSON = new JSONObject();
            bodyJSON.put("globalId", globalIdListJsonArray);

            JSONObject unfinishedTaskJSON = new JSONObject();
            // "#secretbase_" is 12 characters long, so "#SecretBase_abc" becomes "sb-abc", matched
            // case-insensitively; any other account such as "alice" becomes "p-alice".
            unfinishedTaskJSON.put("chatroomName", account.toLowerCase().startsWith("#secretbase_")?"sb-" + account.substring(12):"p-"+account);
            unfinishedTaskJSON.put("requestBody", bodyJSON);

            // The task is saved before the request goes out and its returned id is later used to
            // delete it, so a failed or unanswered request leaves the record in the database.
            long taskId = dbManager.saveUnfinishedTask(72, unfinishedTaskJSON.toString());

            sendRemoveMessagesAPI(taskId, account, bodyJSON);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Credentials come from the controller's own account field, while the account parameter is
     * passed on as the target chat. A failure, a status other than 1, or an unreadable response
     * all leave the unfinished task in place.
     */
    private void sendRemoveMessagesAPI(long taskId, String account, JSONObject body) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                try {
                    JSONObject response = (JSONObject) result;
                    int status = response.getInt("status");
                    if (status == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(MessagesController.this.account), PreferenceUtil.getInstance().getToken(MessagesController.this.account), account, body);
    }

    /**
     * Same flow as syncDeletedMessages for group messages; the target passed down is the group id
     * as a decimal string, for example 42 becomes "42".
     */
    public void syncDeleteGroupMessages(long groupId, ArrayList<GroupChatMessage> itemsToDelete) {
        try {
            ArrayList<Long> syncGlobalIdList = new ArrayList<>();
            for (GroupChatMessage item : itemsToDelete) {
                if(item.getGlobalId() > 0) {
                    syncGlobalIdList.add(item.getGlobalId());

                    dbManager.saveDeletedMessage(item.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if(syncGlobalIdList.size() == 0)
                return;

            Tools.globalQueue.postRunnable(() -> dispatchSyncDeleteMessages(syncGlobalIdList, String.valueOf(groupId)));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Every name is recorded with the given autoDeleteTime and flag 1; unlike message ids, nothing
     * is filtered out. An empty list records nothing and returns before anything is queued.
     */
    public void syncDeletedChatRoom(ArrayList<String> syncChartRoomList, long autoDeleteTime) {
        try {

            for (String item : syncChartRoomList) {
                    dbManager.saveDeletedChatroom(item, autoDeleteTime, 1);
            }

            if(syncChartRoomList.size() == 0)
                return;

            Tools.globalQueue.postRunnable(() -> dispatchSyncDeleteChatRooms(syncChartRoomList, autoDeleteTime));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Same 45-per-request batching as dispatchSyncDeleteMessages, but for chat-room names.
     */
    private void dispatchSyncDeleteChatRooms(ArrayList<String> syncChartRoomList, long autoDeleteTime) {
        try {
            if (syncChartRoomList.size() > REMOVE_MESSAGE_API_MAX_COUNT) {
                JSONArray globalIdListJsonArray = new JSONArray();
                for (int index = 0; index < REMOVE_MESSAGE_API_MAX_COUNT; index++) {
                    globalIdListJsonArray.put(syncChartRoomList.get(index));
                }

                syncChartRoomList.subList(0, REMOVE_MESSAGE_API_MAX_COUNT).clear();

                doRemoveChatRooms(globalIdListJsonArray, autoDeleteTime);

                Tools.globalQueue.postRunnable(() -> dispatchSyncDeleteChatRooms(syncChartRoomList, autoDeleteTime));
            } else {
                JSONArray chartRoomListJsonArrat = new JSONArray();
                for (int index = 0; index < syncChartRoomList.size(); index++) {
                    chartRoomListJsonArrat.put(syncChartRoomList.get(index));
                }

                doRemoveChatRooms(chartRoomListJsonArrat, autoDeleteTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body is {"chatroomName": [...]}; the task record of type 73 also stores autoDeleteTime as
     * "period".
     */
    private void doRemoveChatRooms(JSONArray chartRoomListJsonArrat, long autoDeleteTime) {
        try {
            JSONObject bodyJSON = new JSONObject();
            bodyJSON.put("chatroomName", chartRoomListJsonArrat);

            JSONObject unfinishedTaskJSON = new JSONObject();
            unfinishedTaskJSON.put("period", autoDeleteTime);
            unfinishedTaskJSON.put("requestBody", bodyJSON);

            long taskId = dbManager.saveUnfinishedTask(73, unfinishedTaskJSON.toString());

            sendRemoveChatRoomAPI(taskId, autoDeleteTime, bodyJSON);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * autoDeleteTime is passed to the server call next to the body; the task is removed only on
     * status 1.
     */
    private void sendRemoveChatRoomAPI(long taskId, long autoDeleteTime, JSONObject body) {
        AccountManager.getInstance().setDeletedChatroom(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                try {
                    JSONObject response = (JSONObject) result;
                    int status = response.getInt("status");
                    if (status == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), autoDeleteTime, body);
    }

    /**
     * All currently expired messages are deleted locally; if there were any, they are reported
     * under this one contact's account name and an MQTT refresh is triggered.
     */
    public void updateOverTimeMessage(Contact contacts) {
        long currentTime = SyncTimeUtil.getTime();
        // 30 days back: 30*24*60*60 is the int 2,592,000 and the final 1000L widens it to long,
        // giving 2,592,000,000 ms with no overflow.
        long startTime = currentTime - 30 * 24 * 60 *60 * 1000L;

        long timeStamp = PreferenceUtil.getInstance().getDeleteExpiredMessagesTimeStamp(account);
        // Limits the 30-day purge to once per 24 hours (86,400,000 ms) per account, measured from
        // the timestamp stored after the previous purge.
        if(System.currentTimeMillis() - timeStamp > 24 * 60 * 60 * 1000L) {
            SecureCommDBManager.getInstance(account).deleteExpiredMessages(currentTime, startTime);

            PreferenceUtil.getInstance().setDeleteExpiredMessagesTimeStamp(account, SyncTimeUtil.getTime());
        }

        // Expired messages are read before they are deleted so their global ids are still
        // available for reporting.
        ArrayList<ChatMessage> toDeleteMessageList = SecureCommDBManager.getInstance(account).getExpiredMessages(currentTime);

        SecureCommDBManager.getInstance(account).deleteMessage(toDeleteMessageList);

        if(toDeleteMessageList.size() > 0) {
            syncDeletedMessages(contacts.getAccountName(), toDeleteMessageList);
            MqttClientManager.getInstance(account).triggerRefresh();
        }
    }

    /**
     * Same local expiry as updateOverTimeMessage, but the server is told the whole
     * "p-<accountName>" chat room with autoDeleteTime instead of individual message ids.
     */
    public void updateOverTimeMessageByChatRoom(ChatRoom dataList, long autoDeleteTime) {
        long currentTime = SyncTimeUtil.getTime();
        long startTime = currentTime - 30 * 24 * 60 *60 * 1000L;

        long timeStamp = PreferenceUtil.getInstance().getDeleteExpiredMessagesTimeStamp(account);
        if(System.currentTimeMillis() - timeStamp > 24 * 60 * 60 * 1000L) {
            SecureCommDBManager.getInstance(account).deleteExpiredMessages(currentTime, startTime);

            PreferenceUtil.getInstance().setDeleteExpiredMessagesTimeStamp(account, SyncTimeUtil.getTime());
        }

        ArrayList<ChatMessage> toDeleteMessageList = SecureCommDBManager.getInstance(account).getExpiredMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteMessage(toDeleteMessageList);

        // A null or blank account name skips both reporting and refresh, although the local
        // deletion has already happened.
        if(dataList.getAccountName() != null && !dataList.getAccountName().trim().isEmpty()) {
            ArrayList<String> deleteChartRoomList = new ArrayList();
            deleteChartRoomList.add("p-" + dataList.getAccountName());

            if(toDeleteMessageList.size() > 0) {
                syncDeletedChatRoom(deleteChartRoomList, autoDeleteTime);
                SecureCommApplication myApp = (SecureCommApplication) this.mContext.getApplicationContext();

                MqttClientManager.getInstance(account).triggerRefresh();
            }
        }
    }

    /**
     * Expired group messages are deleted locally and, if any exist, reported by global id under
     * the id read from the stored GroupInfo.
     */
    public void updateOverTimeGroupMessage(long groupId) {
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);

        long currentTime = SyncTimeUtil.getTime();
        long startTime = currentTime - 30 * 24 * 60 *60 * 1000L;

        long timeStamp = PreferenceUtil.getInstance().getDeleteExpiredMessagesTimeStamp(account);
        if(System.currentTimeMillis() - timeStamp > 24 * 60 * 60 * 1000L) {
            SecureCommDBManager.getInstance(account).deleteExpiredMessages(currentTime, startTime);

            PreferenceUtil.getInstance().setDeleteExpiredMessagesTimeStamp(account, SyncTimeUtil.getTime());
        }

        ArrayList<GroupChatMessage> toDeleteGroupMessageList = SecureCommDBManager.getInstance(account).getExpiredGroupMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteGroupMessage(toDeleteGroupMessageList);

        if(toDeleteGroupMessageList.size() > 0) {
            syncDeleteGroupMessages(groupInfo.getId(), toDeleteGroupMessageList);

            SecureCommApplication myApp = (SecureCommApplication) this.mContext.getApplicationContext();

            MqttClientManager.getInstance(account).triggerRefresh();
        }
    }

    /**
     * The GroupInfo lookup result is not used; the chat room is reported as "g-<groupId>" with
     * autoDeleteTime when any group message expired.
     */
    public void updateOverTimeGroupMessageByChatRoom( long groupId, long autoDeleteTime) {
        SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);

        long currentTime = SyncTimeUtil.getTime();
        long startTime = currentTime - 30 * 24 * 60 *60 * 1000L;

        long timeStamp = PreferenceUtil.getInstance().getDeleteExpiredMessagesTimeStamp(account);
        if(System.currentTimeMillis() - timeStamp > 24 * 60 * 60 * 1000L) {
            SecureCommDBManager.getInstance(account).deleteExpiredMessages(currentTime, startTime);
            PreferenceUtil.getInstance().setDeleteExpiredMessagesTimeStamp(account, SyncTimeUtil.getTime());
        }

        ArrayList<GroupChatMessage> toDeleteGroupMessageList = SecureCommDBManager.getInstance(account).getExpiredGroupMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteGroupMessage(toDeleteGroupMessageList);

        ArrayList<String> deleteChartRoomList = new ArrayList();
        deleteChartRoomList.add("g-" + groupId);

        if(toDeleteGroupMessageList.size() > 0) {
            syncDeletedChatRoom(deleteChartRoomList, autoDeleteTime);
            MqttClientManager.getInstance(account).triggerRefresh();
        }
    }

    /**
     * Groups the expired messages by chat so each server request targets one chat. Example: two
     * expired messages with alice and one with bob lead to two syncDeletedMessages calls; group
     * messages are split by group id the same way.
     */
    public void updateOverTimeAllMessageByGlobalId() {
        ConcurrentHashMap<String, ArrayList<ChatMessage>> deleteMessageIdListByAccount = new ConcurrentHashMap();
        ConcurrentHashMap<Long, ArrayList<GroupChatMessage>> deleteGroupMessageIdListByGroup = new ConcurrentHashMap();

        long currentTime = SyncTimeUtil.getTime();
        long startTime = currentTime - 30 * 24 * 60 *60 * 1000L;

        long timeStamp = PreferenceUtil.getInstance().getDeleteExpiredMessagesTimeStamp(account);
        if(System.currentTimeMillis() - timeStamp > 24 * 60 * 60 * 1000L){
            SecureCommDBManager.getInstance(account).deleteExpiredMessages(currentTime, startTime);
            PreferenceUtil.getInstance().setDeleteExpiredMessagesTimeStamp(account, SyncTimeUtil.getTime());
        }

        ArrayList<ChatMessage> toDeleteMessageList = SecureCommDBManager.getInstance(account).getExpiredMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteMessage(toDeleteMessageList);

        // An exception here ends the grouping loop and is sent to Crashlytics; messages after that
        // point are already deleted locally but are not reported.
        try {
            for (ChatMessage item : toDeleteMessageList) {
                Contact contacts = SecureCommDBManager.getInstance(account).getContactbyMessage(item);
                String groupAccount = contacts.getAccountName();
                if(deleteMessageIdListByAccount.containsKey(groupAccount)) {
                    ArrayList<ChatMessage> deleteList = deleteMessageIdListByAccount.get(groupAccount);
                    deleteList.add(item);

                    deleteMessageIdListByAccount.put(groupAccount, deleteList);
                } else {
                    ArrayList<ChatMessage> deleteList = new ArrayList();
                    deleteList.add(item);
                    deleteMessageIdListByAccount.put(groupAccount, deleteList);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        ArrayList<GroupChatMessage> toDeleteGroupMessageList = SecureCommDBManager.getInstance(account).getExpiredGroupMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteGroupMessage(toDeleteGroupMessageList);
        try {
            for (GroupChatMessage item : toDeleteGroupMessageList) {
                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(item.getGroupId());
                if (deleteGroupMessageIdListByGroup.containsKey(groupInfo.getId())) {
                    ArrayList<GroupChatMessage> toDeleteGroupList = deleteGroupMessageIdListByGroup.get(groupInfo.getId());

                    toDeleteGroupList.add(item);
                    deleteGroupMessageIdListByGroup.put(groupInfo.getId(), toDeleteGroupList);
                } else {
                    ArrayList<GroupChatMessage> toDeleteGroupList = new ArrayList();
                    toDeleteGroupList.add(item);
                    deleteGroupMessageIdListByGroup.put(groupInfo.getId(), toDeleteGroupList);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Each entry is removed right after its sync call has been made, so the map is empty
            // once the loop completes.
            Iterator it = deleteMessageIdListByAccount.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<ChatMessage>> messageInfo = (Map.Entry) it.next();

                MessagesController.getInstance(account).syncDeletedMessages(messageInfo.getKey().toString(), deleteMessageIdListByAccount.get(messageInfo.getKey()));

                it.remove();
            }
        } catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            Iterator it = deleteGroupMessageIdListByGroup.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, ArrayList<GroupChatMessage>> groupMessageInfo = (Map.Entry) it.next();

                MessagesController.getInstance(account).syncDeleteGroupMessages(Long.parseLong(groupMessageInfo.getKey().toString()), deleteGroupMessageIdListByGroup.get(groupMessageInfo.getKey()));

                it.remove();
            }
        } catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // A single refresh covers every chat, and it runs only when at least one message of either
        // kind expired.
        if(toDeleteMessageList.size() > 0 || toDeleteGroupMessageList.size() > 0) {
            MqttClientManager.getInstance(account).triggerRefresh();
        }
    }


    /**
     * chartRoomIdList and groupIdList hold chats to exclude. Every other chat or group that had an
     * expired message is reported as a chat room with autoDeleteTime.
     */
    public void updateOverTimeAllMessageByChatRoom(ArrayList<Long> chartRoomIdList, ArrayList<Long> groupIdList, long autoDeleteTime) {
        long currentTime = SyncTimeUtil.getTime();
        long startTime = currentTime - 30 * 24 * 60 *60 * 1000L;

        long currentTimeStamp = System.currentTimeMillis();

        long timeStamp = PreferenceUtil.getInstance().getDeleteExpiredMessagesTimeStamp(account);
        if(currentTimeStamp - timeStamp > 24 * 60 * 60 * 1000L){
            SecureCommDBManager.getInstance(account).deleteExpiredMessages(currentTime, startTime);
            PreferenceUtil.getInstance().setDeleteExpiredMessagesTimeStamp(account, SyncTimeUtil.getTime());
        }

        ArrayList<ChatMessage> toDeleteMessageList = SecureCommDBManager.getInstance(account).getExpiredMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteMessage(toDeleteMessageList);

        ArrayList<GroupChatMessage> toDeleteGroupMessageList = SecureCommDBManager.getInstance(account).getExpiredGroupMessages(currentTime);
        SecureCommDBManager.getInstance(account).deleteGroupMessage(toDeleteGroupMessageList);

        ArrayList<String> deleteChartRoomList = new ArrayList();
        addToChatroomNameList(deleteChartRoomList, chartRoomIdList, toDeleteMessageList);
        addToGroupNameList(deleteChartRoomList, groupIdList, toDeleteGroupMessageList);

        // Called even when the list is empty; syncDeletedChatRoom then returns without queuing a
        // request.
        syncDeletedChatRoom(deleteChartRoomList, autoDeleteTime);

        if(toDeleteMessageList.size() > 0 || toDeleteGroupMessageList.size() > 0) {
            MqttClientManager.getInstance(account).triggerRefresh();
        }
    }

    /**
     * Collects each group id once, skipping ids in groupIdList. Example: expired messages in
     * groups 5, 5 and 7 with groupIdList [7] add only "g-5".
     */
    private void addToGroupNameList(ArrayList<String> deleteChartRoomList, ArrayList<Long> groupIdList, ArrayList<GroupChatMessage> toDeleteMessageList) {
        ArrayList<Long> tempGroupList = new ArrayList();
        for (GroupChatMessage item : toDeleteMessageList) {
            long groupId = item.getGroupId();
            if(groupIdList.contains(groupId) || tempGroupList.contains(groupId))
                continue;

            tempGroupList.add(groupId);
        }

        for (Long item : tempGroupList) {
            deleteChartRoomList.add("g-" + item);
        }
    }

    /**
     * Same dedup as addToGroupNameList for one-to-one chat rooms; names come from getChatroomName
     * and blank or null names are left out.
     */
    private void addToChatroomNameList(ArrayList<String> deleteChartRoomList, ArrayList<Long> chartRoomIdList, ArrayList<ChatMessage> toDeleteMessageList) {
        ArrayList<Long> tempUserList = new ArrayList();
        for (ChatMessage item : toDeleteMessageList) {
            long chatRoomId = item.getChatRoomId();
            if(chartRoomIdList.contains(chatRoomId) || tempUserList.contains(chatRoomId))
                continue;

            tempUserList.add(chatRoomId);
        }

        for (Long item : tempUserList) {
            // This local account variable hides the field only inside this loop; getChatroomName
            // still reads the field to pick the database.
            String account = getChatroomName(item);
            if(account != null && !account.trim().isEmpty())
                deleteChartRoomList.add("p-" + account);
        }
    }

    /**
     * Looks the room up in this account's database and returns its account name, which becomes the
     * part after "p-".
     */
    private String getChatroomName(Long chatRoomId) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);

        return chatRoom.getAccountName();
    }

    /**
     * The server result is ignored; neither callback does anything.
     */
    public void clearAllChatRoomMessages() {
        AccountManager.getInstance().clearAllChatRoomMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {

            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Failures carry a string: the server status number or the text of the thrown error.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object result);

        void onRequestFail(String error);
    }

    /**
     * Runs the request on an IO thread and delivers the result on the Android main thread, so the
     * listener can touch views.
     */
    public void getAdminLevelFromServer(GroupInfo info, OnResponseListener onResponseListener) {
        AccountManager.getInstance().getMemberAdminLevel(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), info.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    int status = resp.getInt("status");
                    if (status == 1) {
                        // A status of 1 without "adminLevel" calls neither listener method.
                        if(resp.has("adminLevel")) {
                            long level = resp.getLong("adminLevel");

                            // The level is saved locally before the listener is told, so anything
                            // reading the database from the callback sees the new value.
                            SecureCommDBManager.getInstance(account).updateGroupAdminLevel(info.getId(), level);

                            Log.d(TAG, "GroupLevel: " + info.getId() + ":" + level);

                            onResponseListener.onRequestSuccess(level);
                        }
                    } else {
                        // Non-1 status values are passed as decimal text, for example 0 becomes
                        // "0".
                        onResponseListener.onRequestFail(String.valueOf(status));
                    }
                }, throwable -> {
                    // Network or request errors reach the listener as text and are also sent to
                    // Crashlytics.
                    onResponseListener.onRequestFail(throwable.toString());
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }
}
