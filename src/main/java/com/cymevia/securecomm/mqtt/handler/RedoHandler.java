/*
 * Recovers, per account, the chat work that the local database still marks as incomplete, and
 * keeps server-side deletions in step with local data. startRedo runs its stages in a fixed order:
 * retry decryption of messages that failed to decode, finish downloads and contact cards for
 * received messages, replay stored feedback messages, resend outgoing messages whose upload or
 * send stopped part way, and replay saved server tasks. Most stages only start asynchronous
 * requests; their listeners later write the database and push a small MqttMessage onto the
 * account's MqttClientManager event queue under MessageBox, GroupMessageBox or FeedbackMessage to
 * announce the change. The two sync-delete methods pull remote deletions incrementally from the
 * highest id already applied, a cursor cached in fields and persisted as a database setting. The
 * class is also the SendMessageCallBack of its three presenters and turns their upload progress
 * into shared DataManager map entries plus throttled refreshes.
 */
package com.cymevia.securecomm.mqtt.handler;

import android.media.MediaMetadataRetriever;
import android.widget.Toast;

import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean;
import com.cymevia.securecomm.api.account.data.NewKeyData;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.UnfinishedTaskData;
import com.cymevia.securecomm.message.SendBroadcastMessagePresenter;
import com.cymevia.securecomm.message.SendBroadcastMessagePresenterImpl;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance exists per account string and is reached only through getInstance; each handler
 * talks to its own account's database manager, MQTT client and presenters. Of the
 * SendMessageCallBack methods, only the two upload-progress callbacks do any work here.
 */
public class RedoHandler implements SendMessageCallBack {
    private static final String TAG = RedoHandler.class.getSimpleName();
    private String account;
    /**
     * Per-account MQTT client; every addEventQueue call below goes through it, and it also starts
     * user profile fetches and bot key requests.
     */
    private MqttClientManager mqttClient = null;
    private SecureCommDBManager mDBManager;
    private SecureCommApplication secureCommApplication;
    private JsonParser jsonParser;
    private SendMessagePresenter sendMessagePresenter;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private SendBroadcastMessagePresenter sendBroadcastMessagePresenter;
    /**
     * Resolves a gif_key id into a URL and fixed-height size for messages of type 7, in both the
     * personal and the group unfinished-download passes.
     */
    private GPHApi gphApi;
    /**
     * Time of the last refresh started by either progress callback, in SyncTimeUtil milliseconds,
     * with -1 meaning none yet. One value serves video and file uploads, personal and group alike,
     * so a refresh for one upload also holds back the next refresh for any other upload for up to
     * two seconds.
     */
    private long lastNotifyTime = -1;
    private Gson gson;

    /**
     * Registry behind getInstance, keyed by account name; it lives for the whole process.
     */
    private static HashMap<String, RedoHandler> instanceMap = new HashMap<>();

    /**
     * Private so instances come only from getInstance. Each presenter receives this object as its
     * callback, which is how their progress reports reach setVideoUploadingProgress and
     * setFileUploadingProgress.
     */
    private RedoHandler(String account) {
        this.account = account;
        secureCommApplication = SecureCommApplication.getInstance();
        mqttClient = MqttClientManager.getInstance(account);
        mDBManager = SecureCommDBManager.getInstance(account);
        jsonParser = new JsonParser();
        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
        sendBroadcastMessagePresenter = new SendBroadcastMessagePresenterImpl(this, account);
        gphApi = new GPHApiClient("YOUR_GIPHY_API_KEY");
        gson = new Gson();
    }

    /**
     * Creates the handler on the first request for an account, or when the map holds null for it,
     * and hands back the stored one on later calls, so all callers for one account share the same
     * throttle fields, delete-sync cursors and lastNotifyTime.
     */
    public static RedoHandler getInstance(String account) {
        SecureCommApplication secureCommApplication = SecureCommApplication.getInstance();
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            RedoHandler redoHandler = new RedoHandler(account);
            instanceMap.put(account, redoHandler);
        }
        return instanceMap.get(account);
    }

    /**
     * Start times of the most recent message and chatroom delete syncs in SyncTimeUtil
     * milliseconds; the initial 0 lets the first call pass the one-minute throttle.
     */
    private long lastSyncDeleteMessageTime = 0;
    private long lastSyncDeleteChatroomTime = 0;

    /**
     * Fetches chatrooms that were deleted or cleared on the server since the stored cursor and
     * applies each entry to local data. Nothing happens when sync-delete is off for the account,
     * when NotifyUtil.isInApp reports the app is not in front, or within one minute of the
     * previous attempt. The time argument filters stale callers: a request whose time is earlier
     * than the start of the last attempt is dropped.
     */
    public void syncDeleteChatroom(long time) {
        if (!Tools.getSyncDelete(account)) {
            return;
        }
        // Throttle example: last attempt at 1,000,000 ms and now 1,050,000 gives 1,060,000 <=
        // 1,050,000, which is false, so the call does nothing; from 1,060,000 on the sync runs
        // again.
        if (NotifyUtil.isInApp(secureCommApplication) && lastSyncDeleteChatroomTime + 60 * 1000 <= SyncTimeUtil.getTime()) {
            long oldTime = lastSyncDeleteChatroomTime;
            // oldTime is the previous attempt's start; a caller whose time lies before it is
            // turned away without a request.
            if (oldTime > time) {
                return;
            }
            // The new start time is written before the request goes out, so a second call during
            // the next minute is throttled even while this one is still waiting. Every failure
            // path below writes oldTime back, which lets the following call run at once instead of
            // waiting a minute.
            lastSyncDeleteChatroomTime = SyncTimeUtil.getTime();
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object jsonData) {
                    // A response without "status" throws here and lands in the catch, which treats
                    // it like any other failure.
                    JSONObject result = (JSONObject) jsonData;
                    try {
                        if (result.getInt("status") == 1) {
                            // The cursor starts at the stored value and only ever rises through
                            // Math.max, so entries arriving in any order never move it back.
                            long lastId = getLastDeletedChatroomId();
                            JSONArray deletedChatroomList = result.getJSONArray("removeChatroomList");
                            for (int i = 0; i < deletedChatroomList.length(); i++) {
                                JSONObject deletedChatroomInfo = deletedChatroomList.getJSONObject(i);
                                // Each entry needs time_after, id and chatroom_name; a missing
                                // field throws, ends the loop and skips saving the cursor.
                                long timeAfter = deletedChatroomInfo.getLong("time_after");
                                long id = deletedChatroomInfo.getLong("id");
                                String chatroomName = deletedChatroomInfo.getString("chatroom_name");
                                lastId = Math.max(id, lastId);

                                // The chatroom kind is a name prefix. For "p-" the rest is the
                                // contact account; its local room, if any, loses messages before
                                // timeAfter, and the deletion is recorded even when no such room
                                // exists.
                                if (chatroomName.startsWith("p-")) {
                                    String contactAccount = chatroomName.substring(2);
                                    ChatRoom chatRoom = mDBManager.getChatRoom(contactAccount);
                                    if (chatRoom != null) {
                                        mDBManager.deleteChatRoomMessageBeforePeriod(chatRoom, timeAfter);
                                    }
                                    mDBManager.saveDeletedChatroom(chatroomName, timeAfter, 1);
                                } else if (chatroomName.startsWith("g-")) {
                                    // For "g-" the rest is parsed as a group id; messages are
                                    // deleted only for a positive result from
                                    // Tools.transferToLong, while the deletion record is saved
                                    // whatever the parse gave.
                                    long groupId = Tools.transferToLong(chatroomName.substring(2));
                                    if (groupId > 0) {
                                        mDBManager.deleteGroupMessagesBeforePeriod(groupId, timeAfter);
                                    }
                                    mDBManager.saveDeletedChatroom(chatroomName, timeAfter, 1);
                                } else if (chatroomName.startsWith("sb-")) {
                                    // "sb-" entries are applied only when the suffix equals this
                                    // account; the matching local room is named "#secretbase_"
                                    // followed by the account, and entries naming other accounts
                                    // are neither applied nor recorded.
                                    String receiveAccount = chatroomName.substring(3);
                                    if (receiveAccount.equals(account)) {
                                        String secretChatRoomName = "#secretbase_" + receiveAccount;
                                        ChatRoom chatRoom = mDBManager.getChatRoom(secretChatRoomName);
                                        if (chatRoom != null) {
                                            mDBManager.deleteChatRoomMessageBeforePeriod(chatRoom, timeAfter);
                                        }
                                        mDBManager.saveDeletedChatroom(chatroomName, timeAfter, 1);
                                    }
                                } else if (chatroomName.equals("a-clear-history")) {
                                    // "a-clear-history" clears all chat data before timeAfter and,
                                    // unlike the prefixed kinds, saves no deleted-chatroom record.
                                    // Names matching none of the branches change nothing locally
                                    // but still raise the cursor through the Math.max above.
                                    mDBManager.deleteChatDataBeforePeriod(timeAfter);
                                }
                            }
                            // The cursor is saved and a MessageBox event queued only when entries
                            // arrived; an empty list keeps the new start time, so the next sync
                            // still waits a full minute.
                            if (deletedChatroomList.length() > 0) {
                                setLastDeletedChatroomId(lastId);
                                // Only the event itself matters here; its payload and topic text
                                // are empty.
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
                            }
                        } else {
                            // Any status other than 1 counts as failure, and restoring oldTime
                            // lifts the throttle for the next call.
                            lastSyncDeleteChatroomTime = oldTime;
                        }
                    } catch (Exception e) {
                        // A JSON error part way through keeps the local deletions already applied
                        // but leaves the cursor unsaved, so the whole batch is requested again on
                        // the next sync.
                        lastSyncDeleteChatroomTime = oldTime;
                    }
                }

                @Override
                public void onRequestFail(Exception error) {
                    lastSyncDeleteChatroomTime = oldTime;
                }
            };

            // The request carries the current cursor, so only entries above the highest id already
            // applied are asked for.
            AccountManager.getInstance().getDeletedChatroom(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), getLastDeletedChatroomId());
        }
    }

    /**
     * Cached cursors for the two delete syncs; -1 means not yet read from settings, so a stored
     * value that converts to -1 is read again on every call.
     */
    private long lastDeletedMessageId = -1;
    private long lastDeletedChatroomId = -1;

    /**
     * Same throttle, cursor and failure handling as syncDeleteChatroom, with its own fields,
     * applied to single messages identified by global id.
     */
    public void syncDeleteMessage(long time) {
        if (!Tools.getSyncDelete(account)) {
            return;
        }
        if (NotifyUtil.isInApp(secureCommApplication) && lastSyncDeleteMessageTime + 60 * 1000 <= SyncTimeUtil.getTime()) {
            long oldTime = lastSyncDeleteMessageTime;
            if (oldTime > time) {
                return;
            }
            lastSyncDeleteMessageTime = SyncTimeUtil.getTime();
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object jsonData) {
                    JSONObject result = (JSONObject) jsonData;
                    try {
                        if (result.getInt("status") == 1) {
                            long lastId = getLastDeletedMessageId();
                            JSONArray deletedMessageList = result.getJSONArray("removeMessageList");
                            for (int i = 0; i < deletedMessageList.length(); i++) {
                                JSONObject deletedMessageInfo = deletedMessageList.getJSONObject(i);
                                // global_id selects the local message, server_time is kept with
                                // the deletion record, and id only feeds the cursor.
                                long globalId = deletedMessageInfo.getLong("global_id");
                                long serverTime = deletedMessageInfo.getLong("server_time");
                                long id = deletedMessageInfo.getLong("id");
                                lastId = Math.max(id, lastId);
                                // The local message is removed first, personal or group, and the
                                // deletion is then recorded with its server time and a final
                                // argument of 0, where the chatroom sync passes 1.
                                deleteMessageByGlobalId(globalId);
                                mDBManager.saveDeletedMessage(globalId, serverTime, 0);
                            }
                            if (deletedMessageList.length() > 0) {
                                setLastDeletedMessageId(lastId);
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
                            }
                        } else {
                            lastSyncDeleteMessageTime = oldTime;
                        }
                    } catch (Exception e) {
                        lastSyncDeleteMessageTime = oldTime;
                    }
                }

                @Override
                public void onRequestFail(Exception error) {
                    lastSyncDeleteMessageTime = oldTime;
                }
            };

            AccountManager.getInstance().getDeletedMessages(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), getLastDeletedMessageId());
        }
    }

    /**
     * Removes one message by global id. The personal table is checked first, and the group table
     * only when no personal message matches, so one call removes at most one message; an id found
     * in neither table is ignored.
     */
    void deleteMessageByGlobalId(long globalId) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        ChatMessage message = mDBManager.getMessageByGlobalId(globalId, false);
        if (message != null) {
            messages.add(message);
            mDBManager.deleteMessage(messages);
            ChatRoom chatRoom = mDBManager.getChatRoomByID(message.getChatRoomId());
            // When the removed message was the room's recorded last message, the database manager
            // is asked for the room's last message again.
            if (chatRoom != null && chatRoom.getLastMsgId() == message.getId()) {
                mDBManager.getLastMessage(chatRoom);
            }
            ArrayList<ChatMessage> lastMessages = new ArrayList<>();
            // The room's last-message fields are then rewritten from the final element that
            // getMessagesByChatroomId places in the list; if it adds three messages, the third
            // one's id and server time are written.
            mDBManager.getMessagesByChatroomId(message.getChatRoomId(), 1, lastMessages);
            if (lastMessages.size() > 0) {
                mDBManager.updateChatRoomLastMessage(message.getChatRoomId(), lastMessages.get(lastMessages.size() - 1).getId(), lastMessages.get(lastMessages.size() - 1).getServerTime());
            } else {
                // With no messages left in the list, both the last-message id and its server time
                // are written as -1.
                mDBManager.updateChatRoomLastMessage(message.getChatRoomId(), -1, -1);
            }
        } else {
            ArrayList<GroupChatMessage> groupMessages = new ArrayList<>();
            // The group branch removes the message and repeats only the last-message lookup; no
            // updateChatRoomLastMessage-style write follows for groups here.
            GroupChatMessage groupMessage = mDBManager.getGroupMessageByGlobalId(globalId, false);
            if (groupMessage != null) {
                groupMessages.add(groupMessage);
                mDBManager.deleteGroupMessage(groupMessages);
                GroupInfo groupInfo = mDBManager.getGroupInfoById(groupMessage.getGroupId());
                if (groupInfo != null && groupInfo.getLastMsgId() == groupMessage.getId()) {
                    mDBManager.getLastMessage(groupInfo);
                }
            }
        }
    }

    /**
     * Publishes local chatroom deletions to the server. Each name is recorded locally first, then
     * a task of control type 73 holding the request is saved, and only then is the request sent,
     * so a failed or interrupted request stays in the task table and checkUnfinishedTasks sends it
     * again on a later startRedo. Example stored payload:
     * {"period":T,"requestBody":{"chatroomName":["p-user1","g-12"]}}.
     */
    public void sendSyncDeletedChatroom(ArrayList<String> chatroomNameList, long timeAfter) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (String chatroomName : chatroomNameList) {
                mDBManager.saveDeletedChatroom(chatroomName, timeAfter, 1);
                jsonArray.put(chatroomName);
            }
            // An empty list returns here, after the loop, so neither a task nor a request is
            // created.
            if (jsonArray.length() == 0) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            // The server body holds the names as a JSON array under "chatroomName".
            jsonObject.put("chatroomName", jsonArray);
            JSONObject taskJSON = new JSONObject();
            taskJSON.put("period", timeAfter);
            taskJSON.put("requestBody", jsonObject);
            // The keys "period" and "requestBody" must match what the type-73 branch of
            // checkUnfinishedTasks reads back.
            long taskId = mDBManager.saveUnfinishedTask(73L, taskJSON.toString());
            setDeletedChatroom(taskId, timeAfter, jsonObject);
        } catch (Exception e) {
            // Any failure is only logged; names already recorded locally stay recorded even if the
            // task was never saved.
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Sends a message-deletion request for one chatroom and removes the matching unfinished task
     * only on status 1. Any other status, a failed request or a malformed reply leaves the task
     * stored, so the type-72 branch of checkUnfinishedTasks replays it with the same chatroomName
     * and requestBody on the next startRedo.
     */
    private void setDeletedMessages(long taskId, String chatroomName, JSONObject chatroomMessage) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object jsonData) {
                JSONObject result = (JSONObject) jsonData;
                try {
                    if (result.getInt("status") == 1) {
                        mDBManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception error) {

            }
        };

        AccountManager.getInstance().setDeletedMessages(listener,
                PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, chatroomMessage);
    }

    /**
     * Chatroom counterpart of setDeletedMessages: the task is removed only on status 1, so both
     * the first send from sendSyncDeletedChatroom and replays from checkUnfinishedTasks keep being
     * retried across startRedo calls until the server accepts.
     */
    private void setDeletedChatroom(long taskId, long timeAfter, JSONObject chatrooms) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object jsonData) {
                JSONObject result = (JSONObject) jsonData;
                try {
                    if (result.getInt("status") == 1) {
                        mDBManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception error) {

            }
        };

        AccountManager.getInstance().setDeletedChatroom(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), timeAfter, chatrooms);
    }

    /**
     * Sends a single sync message of the given type through AccountManager.sendMessage after
     * saving the same JSON as an unfinished task of control type 77; the task is removed when the
     * reply has status 1 and kept otherwise.
     */
    private void sendSyncDeleted(int type) {
        JSONObject syncDeleteJSON = getSyncDeleteJSON(type);
        long taskId = SecureCommDBManager.getInstance(account).saveUnfinishedTask(77L, syncDeleteJSON.toString());
        AccountManager.getInstance().sendMessage(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object jsonData) {
                JSONObject result = (JSONObject) jsonData;
                try {
                    if (result.getInt("status") == 1) {
                        SecureCommDBManager.getInstance(account).removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception error) {

            }
        }, account, PreferenceUtil.getInstance().getToken(account), syncDeleteJSON);
    }

    /**
     * Builds {"messages":[box]}, where box addresses this account's own
     * "user/<account>/MessageBox" topic and carries the inner payload serialized to a string
     * rather than nested as an object. A JSON error leaves the object partly built, and it is
     * returned all the same.
     */
    private JSONObject getSyncDeleteJSON(int type) {
        JSONObject result = new JSONObject();
        try {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("type", type);
            // The inner payload names the sender by account, nickname and device UUID, all read
            // from PreferenceUtil for this account.
            payloadObject.put("user_id", account);
            payloadObject.put("display_name", PreferenceUtil.getInstance().getNickName(account));
            payloadObject.put("uuid", PreferenceUtil.getInstance().getUUID(account));

            JSONObject messageBoxObject = new JSONObject();
            messageBoxObject.put("topic", String.format("user/%s/MessageBox", account));
            messageBoxObject.put("type", type);
            // The echo value is "k#" followed by the current synced time in milliseconds, so each
            // call produces a different echo.
            messageBoxObject.put("echo", "k#" + SyncTimeUtil.getTime());
            messageBoxObject.put("duedate", 0);
            messageBoxObject.put("payload", payloadObject.toString());

            JSONArray messagesArray = new JSONArray();
            messagesArray.put(messageBoxObject);

            result.put("messages", messagesArray);
        } catch (Exception e) {
        }

        return result;
    }


    /**
     * Reads the chatroom cursor from the "lastDeletedChatroomId" setting on first use and serves
     * it from the field afterwards.
     */
    private long getLastDeletedChatroomId() {
        if (lastDeletedChatroomId == -1) {
            lastDeletedChatroomId = Tools.transferToLong(SecureCommDBManager.getInstance(account).getSetting("lastDeletedChatroomId"));
        }
        return lastDeletedChatroomId;
    }

    /**
     * The setting is written before the field, so the persisted and cached cursors agree once this
     * returns.
     */
    private void setLastDeletedChatroomId(long lastDeletedChatroomId) {
        SecureCommDBManager.getInstance(account).setSetting("lastDeletedChatroomId", String.valueOf(lastDeletedChatroomId));
        this.lastDeletedChatroomId = lastDeletedChatroomId;
    }

    /**
     * Message cursor, loaded lazily from the "lastDeletedMessageId" setting the same way as the
     * chatroom cursor.
     */
    private long getLastDeletedMessageId() {
        if (lastDeletedMessageId == -1) {
            lastDeletedMessageId = Tools.transferToLong(SecureCommDBManager.getInstance(account).getSetting("lastDeletedMessageId"));
        }
        return lastDeletedMessageId;
    }

    private void setLastDeletedMessageId(long lastDeletedMessageId) {
        SecureCommDBManager.getInstance(account).setSetting("lastDeletedMessageId", String.valueOf(lastDeletedMessageId));
        this.lastDeletedMessageId = lastDeletedMessageId;
    }

    /**
     * Runs every recovery stage once. Decryption comes first, and resentUnsentMessages gets true,
     * so videos still at status 0 are not transcoded in this pass. Because each stage mostly
     * starts asynchronous work and returns, later stages begin before earlier downloads, key
     * requests or uploads have finished.
     */
    public void startRedo() {
        Log.d(TAG, "Start Redo");
        checDecodeFailMessages();
        getUnfinishedFiles();
        getUnfinishedGroupFiles();
        getUnfinishedFeedbackMessages();
        resentUnsentMessages(true);
        checkUnfinishedTasks();
    }

    /**
     * Replays saved server tasks by control type: 72 and 73 resend deletion requests with the
     * stored body, and 70 rebuilds a SendMessageBean and hands it to SendMessageManager together
     * with its task id. Tasks of any other type are left untouched. A malformed 72 or 73 payload
     * is swallowed by the outer catch and stays stored, while a 70 payload that fails to parse or
     * send is removed from the table.
     */
    private void checkUnfinishedTasks() {
        ArrayList<UnfinishedTaskData> taskList = mDBManager.getUnfinishedTasks();
        for (UnfinishedTaskData task : taskList) {
            try {
                if (task.getControlType() == 72) {
                    JSONObject jsonObject = new JSONObject(task.getPayload());
                    String chatroomName = jsonObject.getString("chatroomName");
                    JSONObject chatroomMessage = jsonObject.getJSONObject("requestBody");
                    setDeletedMessages(task.getTaskId(), chatroomName, chatroomMessage);
                } else if (task.getControlType() == 73) {
                    JSONObject jsonObject = new JSONObject(task.getPayload());
                    // "period" must be a number; a missing or non-numeric value throws and the
                    // task is skipped for this pass.
                    long timeAfter = jsonObject.getLong("period");
                    JSONObject chatroom = jsonObject.getJSONObject("requestBody");
                    setDeletedChatroom(task.getTaskId(), timeAfter, chatroom);
                } else if (task.getControlType() == 70) {
                    try {
                        SendMessageBean sendMessageBean = new SendMessageBean();
                        sendMessageBean.parseFromJsonObject(new JSONObject(task.getPayload()));
                        // The task id is set on the bean before sending, so SendMessageManager
                        // knows which stored task the send belongs to.
                        sendMessageBean.setTaskId(task.getTaskId());
                        SendMessageManager.getInstance(account).sendTextMessage(sendMessageBean);
                    } catch (Exception e) {
                        SecureCommDBManager.getInstance(account).removeUnfinishedTask(task.getTaskId());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Re-applies feedback messages the database still lists as unfinished, personal ones first and
     * then group ones, each through the matching saveFeedbackMessage overload.
     */
    private void getUnfinishedFeedbackMessages() {
        ArrayList<ChatMessage> messages = mDBManager.getUnfinishedFeedbackMessages();
        for (ChatMessage message : messages) {
            saveFeedbackMessage(message);
        }
        ArrayList<GroupChatMessage> groupMessages = mDBManager.getUnfinishedGroupFeedbackMessages();
        for (GroupChatMessage groupMessage : groupMessages) {
            saveFeedbackMessage(groupMessage);
        }
    }

    /**
     * Retries decryption of messages stored as undecodable, grouped by sender account; senders
     * without a local contact are skipped. Within one sender, finishMap records each key hash id
     * so a key is looked up, fetched or applied only once however many messages share it. A key
     * missing locally is requested through getChatKey, which decodes later when the reply arrives;
     * a key already stored is applied at once through decodeMessages.
     */
    private void checDecodeFailMessages() {
        Map<String, ArrayList<ChatMessage>> decodeFailMessages = mDBManager.getDecodeFailMessages();
        for (Map.Entry<String, ArrayList<ChatMessage>> entry : decodeFailMessages.entrySet()) {
            String accountName = entry.getKey();
            Contact contact = mDBManager.getContactByAccountName(accountName);
            if (contact == null) {
                continue;
            }

            ArrayList<ChatMessage> messages = entry.getValue();
            HashMap<Long, Integer> finishMap = new HashMap<>();
            for (ChatMessage message : messages) {
                // The message's hash id serves as the key id for both the local lookup and the
                // server request.
                long keyId = message.getHashID();
                if (finishMap.containsKey(keyId)) {
                    continue;
                }
                finishMap.put(keyId, 0);

                // Only keys stored under version 1 are looked up, the same version getChatKey
                // accepts from the server and reads back after saving.
                ContactKey contactKey = mDBManager.getContactKey(contact.getId(), 1, keyId);
                if (contactKey == null) {
                    // The first message seen for this key stands in for all of them; its room and
                    // owner drive the key request.
                    getChatKey(message, contact.getAccountName(), keyId);
                } else {
                    decodeMessages(keyId, contactKey);
                }
            }
        }
    }

    /**
     * Decrypts every stored failed message for keyId with the key text, then handles what decoded.
     * When nothing decoded it returns without queuing an event. Decoded type-200 messages go to
     * saveFeedbackMessage, messages of the listed types may raise a notification, and other types
     * get no further handling here. A single MessageBox event follows the loop rather than one per
     * message.
     */
    private void decodeMessages(long keyId, ContactKey contactKey) {
        ArrayList<ChatMessage> messages = mDBManager.decodeDecodeFailMessage(keyId, contactKey.getKey());
        if (messages.size() == 0) {
            return;
        }
        for (ChatMessage message : messages) {
            // The second branch notifies for the listed types unless the message is this account's
            // own and fromDevice is not 3. Example: an own message with fromDevice 1 gives !(true
            // && true), which is false, so no notification; an own message with fromDevice 3
            // passes and is shown with isOwnNotify set; messages from any other sender pass this
            // test.
            if (message.getMsgType() == 200) {
                saveFeedbackMessage(message);
            } else if ((message.getMsgType() == 0 || message.getMsgType() == 33 ||
                    message.getMsgType() == 700 ||
                    message.getMsgType() == 701 ||
                    message.getMsgType() == 906 ||
                    message.getMsgType() == 702 ||
                    message.getMsgType() == 900 ||
                    message.getMsgType() == 901 ||
                    message.getMsgType() == 902 ||
                    message.getMsgType() == 903 ||
                    message.getMsgType() == 904)
                    && !(message.getOwner().equals(account) && message.getFromDevice() != 3)) {
                boolean isOwnNotify = false;
                String showAccount = message.getOwner();
                // For own messages the notification names the other side of the room, the room's
                // contact. isOwnNotify switches the text to the schedule-message string.
                if (message.getOwner().equals(account)) {
                    ChatRoom chatRoom = mDBManager.getChatRoomByID(message.getChatRoomId());
                    Contact contact = chatRoom.getOwnContact();
                    showAccount = contact.getAccountName();
                    isOwnNotify = true;
                }

                if (message.getMsgType() == 702) {
                    // For type 702 the notification is further limited to notes whose creator,
                    // read through MsgContentBean from the decoded text, is this account.
                    MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    if (msgContentBean.getNoteCreatorName().equals(account)) {
                        showLocalNotify(showAccount, message.getMsg(), message.getMsgType(),
                                isOwnNotify, message.getServerTime(), message.getGlobalId());
                    }
                } else {
                    showLocalNotify(showAccount, message.getMsg(), message.getMsgType(),
                            isOwnNotify, message.getServerTime(), message.getGlobalId());
                }
            }

        }

        // This event carries an empty payload and topic; it only signals that decoded messages are
        // now in the database.
        MqttMessage message = new MqttMessage();
        message.setPayload("".getBytes());
        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
    }


    /**
     * Applies one incoming feedback message to the original it points at. An invalid feedback
     * message is deleted. A valid one is matched to its original by the feedback global id; when
     * no original is found nothing further happens and the feedback message is neither saved nor
     * deleted. Notification and event work runs only when the database manager reports the save
     * succeeded.
     */
    void saveFeedbackMessage(ChatMessage message) {
        FeedbackMessage feedbackMessage = new FeedbackMessage(message);
        if (feedbackMessage.getIsValid()) {
            ChatMessage originalMessage = mDBManager.getMessageByGlobalId(feedbackMessage.getFeedbackGlobalId(), true);
            if (originalMessage != null) {
                // The FeedbackRecordBean is built from the original's stored record before saving,
                // and the same bean later feeds Tools.getTypeFromFeedbackRecordBean for the
                // notification record.
                FeedbackRecordBean bean = new FeedbackRecordBean(originalMessage.getFeedbackRecord());
                if (mDBManager.saveFeedbackMessage(feedbackMessage, bean)) {

                    // A notification needs four things: the original is this account's, the
                    // feedback comes from someone else, its type is 1 and its value is not 4.
                    // Example: another user's type-1 feedback with value 2 on this account's
                    // message is notified; this account's own feedback, or a value of 4, is stored
                    // and announced but not notified.
                    if (originalMessage.getOwner().equals(account) && !feedbackMessage.getOwner().equals(originalMessage.getOwner()) && feedbackMessage.getFeedbackType() == 1 && feedbackMessage.getFeedbackValue() != 4) {
                        // The personal notification record uses group id 0 and an empty final
                        // string.
                        mDBManager.saveNotificationMessage(feedbackMessage.getOwner(), 0, originalMessage.getGlobalId(), Tools.getTypeFromFeedbackRecordBean(bean), feedbackMessage.getServerTime(), "");
                        String name = mDBManager.getNameForDisplay(feedbackMessage.getOwner());
                        String showText = secureCommApplication.getString(R.string.text_feedback_notify, name);
                        String subject = secureCommApplication.getString(R.string.app_name);
                        NotifyUtil.showFeedbackMessageNotify(secureCommApplication, showText, feedbackMessage.getOwner(), subject, originalMessage.getId(), account);
                    }

                    MqttMessage mqttMessage = new MqttMessage();
                    // Unlike the other events here this one carries data: the feedback message's
                    // own JSON, queued under the FeedbackMessage topic type with "FeedbackMessage"
                    // as its topic text.
                    mqttMessage.setPayload(feedbackMessage.getJsonString().getBytes());
                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.FeedbackMessage, new TempMessage("FeedbackMessage", mqttMessage));
                }
            }

        } else {
            mDBManager.deleteMessage(message.getId());
        }

    }

    /**
     * Group overload with the same validity, lookup and notification rules; the notification is
     * attached to the container "chatroom#<groupId>" instead of the sender's account.
     */
    void saveFeedbackMessage(GroupChatMessage message) {
        FeedbackMessage feedbackMessage = new FeedbackMessage(message);
        if (feedbackMessage.getIsValid()) {
            GroupChatMessage originalMessage = mDBManager.getGroupMessageByGlobalId(feedbackMessage.getFeedbackGlobalId(), true);
            if (originalMessage != null) {
                FeedbackRecordBean bean = new FeedbackRecordBean(originalMessage.getFeedbackRecord());
                if (mDBManager.saveFeedbackMessage(feedbackMessage, bean)) {

                    if (originalMessage.getOwner().equals(account) && !feedbackMessage.getOwner().equals(originalMessage.getOwner()) && feedbackMessage.getFeedbackType() == 1 && feedbackMessage.getFeedbackValue() != 4) {
                        // Here the notification record carries the original's group id where the
                        // personal overload passes 0.
                        mDBManager.saveNotificationMessage(feedbackMessage.getOwner(), originalMessage.getGroupId(), originalMessage.getGlobalId(), Tools.getTypeFromFeedbackRecordBean(bean), feedbackMessage.getServerTime(), "");
                        String name = mDBManager.getNameForDisplay(feedbackMessage.getOwner());
                        String showText = secureCommApplication.getString(R.string.text_feedback_notify, name);
                        String subject = secureCommApplication.getString(R.string.app_name);

                        String containerName = "chatroom#" + originalMessage.getGroupId();
                        NotifyUtil.showFeedbackMessageNotify(secureCommApplication, showText, containerName, subject, originalMessage.getId(), account);
                    }

                    MqttMessage mqttMessage = new MqttMessage();
                    mqttMessage.setPayload(feedbackMessage.getJsonString().getBytes());
                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.FeedbackMessage, new TempMessage("FeedbackMessage", mqttMessage));
                }
            }

        } else {
            mDBManager.deleteGroupMessage(message.getId());
        }
    }

    /**
     * Fetches the key with id keyID for the message owner from the server, stores it and decodes
     * with it. A reply counts only with status 1 and key version ordinal 1; the key is then
     * decoded with this account's RSA private key from preferences into the AES key. Any other
     * reply, or an exception while decoding or saving, falls back to getKey, which asks the peer
     * for the key by message. A failed request only logs, so the messages wait for a later
     * startRedo.
     */
    void getChatKey(ChatMessage msg, String messageFrom, long keyID) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                NewKeyData newKeyData = (NewKeyData) object;
                if (newKeyData.getStatus() == 1 && newKeyData.getData().getKeyVer().ordinal() == 1) {
                    PrivateKey privateKey = SecureKeyUtil.getInstance().decodeRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account));
                    // Without a usable private key the method stops quietly, and no ask-key
                    // message is sent either.
                    if (privateKey == null) {
                        return;
                    }
                    try {
                        ChatRoom chatRoom = mDBManager.getChatRoomByID(msg.getChatRoomId());
                        Contact ownerContact = chatRoom.getOwnContact();
                        String finalKey = SecureKeyUtil.getInstance().decodeAESKey(newKeyData.getData().getKey(), privateKey);

                        // The key is saved against the contact of the message's room, not against
                        // the message owner, and read back with version 1 so decodeMessages
                        // receives the stored ContactKey.
                        mDBManager.saveContactKey(ownerContact.getId(), newKeyData.getData().getKeyVer().ordinal(), newKeyData.getData().getKeyId(), finalKey);
                        ContactKey contactKey = mDBManager.getContactKey(ownerContact.getId(), 1, newKeyData.getData().getKeyId());

                        decodeMessages(newKeyData.getData().getKeyId(), contactKey);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        Log.d(TAG, "get key error:" + msg.getOwner() + " x " + keyID);
                        // Any exception in the block above, such as a missing room or contact, is
                        // logged and turned into an ask-key message instead.
                        getKey(msg, messageFrom, keyID);
                    }
                } else {
                    Log.d(TAG, "get key fail:" + msg.getOwner() + " x " + keyID);
                    getKey(msg, messageFrom, keyID);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                // A request failure only logs; there is no ask-key fallback on this path.
                Log.d(TAG, "get key fail:" + msg.getOwner() + " x " + keyID);
            }

        };

        AccountManager.getInstance().getChatKey(listener, account, PreferenceUtil.getInstance().getToken(account),
                PreferenceUtil.getInstance().getAccountId(account), msg.getOwner(), keyID);

    }

    /**
     * Sends an ask-key message for keyId. When the message came from this account, the owner
     * passed along is the contact of the message's room; otherwise it is the sender itself. The
     * message's hash type goes with the request.
     */
    private void getKey(ChatMessage message, String messageFrom, long keyId) {
        String ownerAccount = messageFrom;
        if (messageFrom.equals(account)) {
            ChatRoom chatRoom = mDBManager.getChatRoomByID(message.getChatRoomId());
            ownerAccount = chatRoom.getOwnContact().getAccountName();
        }
        sendMessagePresenter.sendAskKeyMessage(messageFrom, ownerAccount, keyId, message.getHashType());
    }

    /**
     * Completes a contact-card message (type 34) once the named account can be described locally.
     * The contact is created with displayName when missing, or renamed when its name differs, with
     * GlobalData.refreshContact called only after a rename. The message is then marked status 1
     * and made visible in the group or personal table as isGroup selects. Finally a profile fetch,
     * a notification and a box event follow, each under its own condition below.
     */
    void updateContactInfoMessage(String fromAccount, String displayName, long messageId, String messageFrom, boolean isGroup) {
        Contact contact = mDBManager.getContactByAccountName(fromAccount);
        if (contact == null) {
            contact = mDBManager.addContact(fromAccount, displayName, "", 0, false, false);
        } else {
            if (!contact.getDisplayName().equals(displayName)) {
                mDBManager.updateDisplayName(contact, displayName);
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
            }
        }
        String msg;
        long serverTime;
        long globalId;
        MqttMessageUtil.TopicType type;
        if (isGroup) {
            // Group cards take the group tables and the GroupMessageBox type; personal cards the
            // personal tables and MessageBox.
            mDBManager.updateGroupMessageStatusById(messageId, 1);
            mDBManager.updateGroupMessageShow(messageId, 1);
            GroupChatMessage message = mDBManager.getGroupMessageById(messageId);
            serverTime = message.getServerTime();
            globalId = message.getGlobalId();
            msg = message.getMsg();
            type = MqttMessageUtil.TopicType.GroupMessageBox;
        } else {
            mDBManager.updateMessageStatusById(messageId, 1);
            mDBManager.updateMessageShow(messageId, 1);
            ChatMessage message = mDBManager.getMessage(messageId);
            serverTime = message.getServerTime();
            globalId = message.getGlobalId();
            msg = message.getMsg();
            type = MqttMessageUtil.TopicType.MessageBox;
        }

        // A profile fetch starts unless the card names this account itself or a bot account.
        if (!fromAccount.equals(account) && !contact.isBotAccount()) {
            mqttClient.getUserProfileFromAPI(fromAccount);
        }

        if (!messageFrom.equals(account)) {
            // The notification is raised only when the card was sent by someone else, using
            // message type 34 and empty text.
            showLocalNotify(messageFrom, "", 34, false, serverTime, globalId);
        }

        MqttMessage message1 = new MqttMessage();
        // The event payload is the card message's own text rather than an empty payload.
        message1.setPayload(msg.getBytes());

        mqttClient.addEventQueue(account, type, new TempMessage("", message1));
    }

    /**
     * Resolves an account named in a contact card that is not yet a local contact. Names starting
     * with "@" are looked up as bots, all others through user search, where a result counts only
     * with status 1, non-null data and user type 1 or 4. In every other case, failed requests
     * included, the card message is left unchanged.
     */
    void getContact(long messageId, String userName, String messsageFrom, boolean isGroup) {
        if (userName.startsWith("@")) {
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    JSONObject res = (JSONObject) data;
                    GetBotInfoBean getBotInfoBean = new GetBotInfoBean();
                    getBotInfoBean.parseFromJsonObject(res);
                    if (getBotInfoBean.getStatus() == 1) {
                        updateContactInfoMessage(userName, getBotInfoBean.getDisplayName(), messageId, messsageFrom, isGroup);

                        // updateContactInfoMessage has just created the contact if it was missing,
                        // so this lookup finds it; the bot's photo key and bot account id are then
                        // stored.
                        Contact contact = mDBManager.getContactByAccountName(userName);
                        mDBManager.updatePhotoKey(userName, getBotInfoBean.getPhotoKey());
                        mDBManager.updateContactBotAccountID(contact.getId(), getBotInfoBean.getBotAccountID());

                        // A key not yet stored under the version the bot info reports is requested
                        // through the MQTT client.
                        ContactKey contactKey = mDBManager.getContactKey(contact.getId(), 1, getBotInfoBean.getKeyVer());
                        if (contactKey == null) {
                            mqttClient.getBotAccountKey(contact, getBotInfoBean.getKeyVer(), account);
                        }

                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                }

                @Override
                public void onRequestFail(Exception error) {

                }
            };

            AccountManager.getInstance().getBotInfo(listener, account, PreferenceUtil.getInstance().getToken(account), userName);
        } else {
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    SearchContactData searchContactData = (SearchContactData) object;
                    if (searchContactData.getStatus() == 1 && searchContactData.getData() != null &&
                            (searchContactData.getData().getType() == 1 || searchContactData.getData().getType() == 4)) {
                        updateContactInfoMessage(userName, searchContactData.getData().getNickname(), messageId, messsageFrom, isGroup);
                    }
                }

                @Override
                public void onRequestFail(Exception error) {

                }

            };

            AccountManager.getInstance().searchUser(listener, account, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), userName);
        }
    }

    /**
     * Finishes received personal messages whose content is not yet usable, dispatching on message
     * type. Type 34 takes the contact-card path, types 2, 3 and 6 download the file named by
     * thumb_key or voice_key, and type 7 resolves its gif through the Giphy client. Any other type
     * reaches getFile with an empty key and is force-deleted there. An exception, such as
     * unparsable JSON or a missing key field, also force-deletes the message.
     */
    public void getUnfinishedFiles() {
        ArrayList<ChatMessage> unfinishedMessages = mDBManager.getUnfinishedMessages();
        for (int index = 0; index < unfinishedMessages.size(); index++) {
            ChatMessage message = unfinishedMessages.get(index);
            try {
                JsonParser parser = new JsonParser();
                JsonObject dataObject = parser.parse(message.getMsg()).getAsJsonObject();
                // fileKey starts empty and zipKey null: an empty key makes getFile delete the
                // message, and a null zipKey means the download is used as is, without extraction.
                String fileKey = "";
                String zipKey = null;
                if (message.getMsgType() == 34) {
                    String userName = dataObject.get("user_name").getAsString();
                    Contact contact = mDBManager.getContactByAccountName(userName);
                    if (contact == null) {
                        // An unknown account is resolved asynchronously by getContact; a known one
                        // is completed at once with its stored display name.
                        getContact(message.getId(), userName, message.getOwner(), false);
                    } else {
                        updateContactInfoMessage(userName, contact.getDisplayName(), message.getId(),
                                message.getOwner(), false);
                    }
                    // Contact cards never reach getFile, whichever way they were handled.
                    continue;

                } else if (message.getMsgType() == 2) {
                    fileKey = dataObject.get("thumb_key").getAsString();
                    if (dataObject.has("zip_password")) {
                        zipKey = dataObject.get("zip_password").getAsString();
                    }
                    // An empty thumb_key with a preview_image_url means the thumbnail is fetched
                    // from that URL instead; without the URL, the empty key reaches getFile and
                    // the message is deleted.
                    if (fileKey.isEmpty() && dataObject.has("preview_image_url")) {
                        String previewImageUrl = dataObject.get("preview_image_url").getAsString();
                        getPreviewImage(message.getId(), previewImageUrl, zipKey, dataObject, false);
                        continue;
                    }
                } else if (message.getMsgType() == 3) {
                    // Type 3 reads voice_key and has no preview URL fallback; an empty voice_key
                    // therefore deletes the message in getFile.
                    fileKey = dataObject.get("voice_key").getAsString();
                    if (dataObject.has("zip_password")) {
                        zipKey = dataObject.get("zip_password").getAsString();
                    }
                } else if (message.getMsgType() == 6) {
                    // Type 6 follows the same thumb_key, zip_password and preview URL rules as
                    // type 2.
                    fileKey = dataObject.get("thumb_key").getAsString();
                    if (dataObject.has("zip_password")) {
                        zipKey = dataObject.get("zip_password").getAsString();
                    }
                    if (fileKey.isEmpty() && dataObject.has("preview_image_url")) {
                        String previewImageUrl = dataObject.get("preview_image_url").getAsString();
                        getPreviewImage(message.getId(), previewImageUrl, zipKey, dataObject, false);
                        continue;
                    }
                } else if (message.getMsgType() == 7) {
                    String giphyGIFId = dataObject.get("gif_key").getAsString();
                    // The lookup is asynchronous; the message is updated only when the response,
                    // its data and its images are all present, and otherwise stays unfinished for
                    // a later pass. The fixed-height rendition supplies gif_url, gif_width and
                    // gif_height.
                    gphApi.gifById(giphyGIFId, (mediaLoadResponse, throwable) -> {
                        if (mediaLoadResponse != null && mediaLoadResponse.getData() != null && mediaLoadResponse.getData().getImages() != null) {
                            try {
                                dataObject.addProperty("gif_url", mediaLoadResponse.getData().getImages().getFixedHeight().getGifUrl());
                                dataObject.addProperty("gif_width", mediaLoadResponse.getData().getImages().getFixedHeight().getWidth());
                                dataObject.addProperty("gif_height", mediaLoadResponse.getData().getImages().getFixedHeight().getHeight());
                                mDBManager.updateMessageById(message.getId(), dataObject.toString());
                                // Own messages sent from device 1 get status 1 and all others
                                // status 0.
                                if (message.getOwner().equals(account) && message.getFromDevice() == 1) {
                                    mDBManager.updateMessageStatusById(message.getId(), 1);
                                } else {
                                    mDBManager.updateMessageStatusById(message.getId(), 0);
                                }

                                MqttMessage mqttMessage = new MqttMessage();
                                mqttMessage.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", mqttMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Errors while updating are printed and also reported to Firebase
                                // Crashlytics.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                    continue;
                }

                // Reached for types 2, 3 and 6 with their key, and for any type not handled above
                // with an empty key.
                getFile(message.getId(), fileKey, zipKey, message.getMsgType(), dataObject);
            } catch (Exception e) {
                // forceDeleteMessage, not deleteMessage, handles content that cannot be parsed or
                // lacks a required field.
                mDBManager.forceDeleteMessage(message.getId());
            }
        }
    }

    /**
     * Group counterpart of getUnfinishedFiles with the same dispatch by type; results go to the
     * group tables and GroupMessageBox events, and gif update errors are only printed, not
     * reported to Crashlytics.
     */
    private void getUnfinishedGroupFiles() {
        ArrayList<GroupChatMessage> unfinishedMessages = mDBManager.getUnfinishedGroupMessages();
        for (int index = 0; index < unfinishedMessages.size(); index++) {
            GroupChatMessage message = unfinishedMessages.get(index);
            try {
                JsonParser parser = new JsonParser();
                JsonObject dataObject = parser.parse(message.getMsg()).getAsJsonObject();
                String fileKey = "";
                String zipKey = null;
                if (message.getMsgType() == 34) {
                    String userName = dataObject.get("user_name").getAsString();
                    Contact contact = mDBManager.getContactByAccountName(userName);
                    if (contact == null) {
                        // isGroup is true on every call from this pass, so card completion updates
                        // the group tables.
                        getContact(message.getId(), userName, message.getOwner(), true);
                    } else {
                        updateContactInfoMessage(userName, contact.getDisplayName(), message.getId(),
                                message.getOwner(), true);
                    }
                    continue;
                } else if (message.getMsgType() == 2) {
                    fileKey = dataObject.get("thumb_key").getAsString();
                    if (dataObject.has("zip_password")) {
                        zipKey = dataObject.get("zip_password").getAsString();
                    }
                    if (fileKey.isEmpty() && dataObject.has("preview_image_url")) {
                        String previewImageUrl = dataObject.get("preview_image_url").getAsString();
                        getPreviewImage(message.getId(), previewImageUrl, zipKey, dataObject, true);
                        continue;
                    }
                } else if (message.getMsgType() == 3) {
                    fileKey = dataObject.get("voice_key").getAsString();
                    if (dataObject.has("zip_password")) {
                        zipKey = dataObject.get("zip_password").getAsString();
                    }
                } else if (message.getMsgType() == 6) {
                    fileKey = dataObject.get("thumb_key").getAsString();
                    if (dataObject.has("zip_password")) {
                        zipKey = dataObject.get("zip_password").getAsString();
                    }
                    if (fileKey.isEmpty() && dataObject.has("preview_image_url")) {
                        String previewImageUrl = dataObject.get("preview_image_url").getAsString();
                        getPreviewImage(message.getId(), previewImageUrl, zipKey, dataObject, true);
                        continue;
                    }
                } else if (message.getMsgType() == 7) {
                    String giphyGIFId = dataObject.get("gif_key").getAsString();
                    gphApi.gifById(giphyGIFId, (mediaLoadResponse, throwable) -> {
                        if (mediaLoadResponse != null && mediaLoadResponse.getData() != null && mediaLoadResponse.getData().getImages() != null) {
                            try {
                                dataObject.addProperty("gif_url", mediaLoadResponse.getData().getImages().getFixedHeight().getGifUrl());
                                dataObject.addProperty("gif_width", mediaLoadResponse.getData().getImages().getFixedHeight().getWidth());
                                dataObject.addProperty("gif_height", mediaLoadResponse.getData().getImages().getFixedHeight().getHeight());
                                mDBManager.updateGroupMessageById(message.getId(), dataObject.toString());
                                if (message.getOwner().equals(account) && message.getFromDevice() == 1) {
                                    mDBManager.updateGroupMessageStatusById(message.getId(), 1);
                                } else {
                                    mDBManager.updateGroupMessageStatusById(message.getId(), 0);
                                }

                                MqttMessage mqttMessage = new MqttMessage();
                                mqttMessage.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage("", mqttMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    continue;
                }
                getGroupFile(message.getId(), fileKey, zipKey, message.getMsgType(), dataObject);
            } catch (Exception e) {
                mDBManager.forceDeleteGroupMessage(message.getId());
            }

        }
    }

    /**
     * Downloads a thumbnail by URL when no file key exists. An empty URL force-deletes the message
     * from the table isGroup selects. With a zip password the download is extracted into
     * "<download>_folder" and the first entry listed there becomes thumb_path; without one the
     * downloaded path is used directly. The message is then saved and made visible, and gets
     * status 3 if it is this account's own from device 1, or status 0 and a notification
     * otherwise.
     */
    void getPreviewImage(long msgId, String file_url, String zipPassword, JsonObject jsonObject, boolean isGroup) {
        if (file_url.isEmpty()) {
            if (isGroup) {
                mDBManager.forceDeleteGroupMessage(msgId);
            } else {
                mDBManager.forceDeleteMessage(msgId);
            }
            return;
        }
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            // retry lives in the listener, and onRequestFail passes this same listener to the next
            // download, so the count carries across attempts.
            int retry = 0;

            @Override
            public void onRequestSuccess(Object data) {
                try {
                    if (zipPassword != null) {
                        ZipUtil.extractAll((String) data, data + "_folder", zipPassword);
                        File newFile = new File(data + "_folder");
                        // An extraction that produced no folder, or an empty one, counts as empty.
                        // The message is then deleted and the view refreshed.
                        if (newFile.list() == null || newFile.list().length == 0) {
                            if (isGroup) {
                                mDBManager.deleteGroupMessage(msgId);
                            } else {
                                mDBManager.deleteMessage(msgId);
                            }
                            MqttMessage message = new MqttMessage();
                            message.setPayload("".getBytes());
                            mqttClient.addEventQueue(account, isGroup ? MqttMessageUtil.TopicType.GroupMessageBox : MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
                            return;
                        }

                        // If the archive held several entries, the one File.list returns first is
                        // used, and that order is not fixed by File.list.
                        File previewImage = new File(newFile, newFile.list()[0]);
                        jsonObject.addProperty("thumb_path", previewImage.getAbsolutePath());
                        // The downloaded archive is only marked for deletion when the JVM exits,
                        // not deleted now.
                        new File(data.toString()).deleteOnExit();
                    } else {
                        // Without a zip password the path handed to the listener becomes
                        // thumb_path as is.
                        jsonObject.addProperty("thumb_path", (String) data);
                    }

                    if (isGroup) {
                        mDBManager.updateGroupMessageById(msgId, jsonObject.toString());
                        mDBManager.updateGroupMessageShow(msgId, 1);

                        GroupChatMessage message = mDBManager.getGroupMessageById(msgId);
                        // Status 3 is given only to this account's own messages sent from device
                        // 1.
                        if (message.getOwner().equals(account) && message.getFromDevice() == 1) {
                            mDBManager.updateGroupMessageStatusById(msgId, 3);
                        } else {
                            showLocalNotify(message.getOwner(), message.getMsg(), message.getMsgType(), false, message.getServerTime(), message.getGlobalId());

                            mDBManager.updateGroupMessageStatusById(msgId, 0);
                        }

                        MqttMessage message1 = new MqttMessage();
                        message1.setPayload("".getBytes());
                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage("", message1));
                    } else {
                        mDBManager.updateMessageById(msgId, jsonObject.toString());
                        mDBManager.updateMessageShow(msgId, 1);

                        ChatMessage message = mDBManager.getMessageById(msgId);
                        if (message.getOwner().equals(account) && message.getFromDevice() == 1) {
                            mDBManager.updateMessageStatusById(msgId, 3);
                        } else {
                            showLocalNotify(message.getOwner(), message.getMsg(), message.getMsgType(), false, message.getServerTime(), message.getGlobalId());

                            mDBManager.updateMessageStatusById(msgId, 0);
                        }

                        MqttMessage message1 = new MqttMessage();
                        message1.setPayload("".getBytes());
                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message1));
                    }
                } catch (ZipException e) {
                    // Only ZipException is caught here; after one, nothing is updated and no event
                    // is queued, so the message stays unfinished.
                    e.printStackTrace();

                }
            }

            @Override
            public void onRequestFail(Exception error) {
                // Trace: failures one to three see retry at 0, 1 and 2 and each starts a new
                // download; the fourth sees 3 and stops, so one request plus at most three
                // retries. A FileNotFoundException never retries. The retry passes null and
                // account as the first call did.
                if (retry < 3 && !(error instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                }
                retry++;
            }
        }, file_url, null, account);
    }

    /**
     * Downloads the file for a received personal message by key and stores its local path. An
     * empty key force-deletes the message. For type 3 the path goes into voice_path; for any other
     * type it goes into thumb_path. Zip-protected downloads are extracted into "<download>_folder"
     * first, and an extraction that yields no folder or an empty one deletes the message and
     * queues a refresh.
     */
    void getFile(long msgId, String fileKey, String zipPassword, int msgType, JsonObject jsonObject) {
        if (fileKey.length() == 0) {
            mDBManager.forceDeleteMessage(msgId);
            return;
        }
        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object data) {
                try {
                    // ownStatus is the status given when the message is this account's own from
                    // device 1: 2 for type 3, 3 for type 2, and 4 for any other type, for example
                    // 6.
                    int ownStatus = 2;
                    if (msgType == 3) {
                        if (zipPassword != null) {
                            ZipUtil.extractAll((String) data, data + "_folder", zipPassword);
                            File newFile = new File(data + "_folder");
                            // Same rule as in getPreviewImage: no folder or an empty folder counts
                            // as a failed extraction and removes the message.
                            if (newFile.list() == null || newFile.list().length == 0) {
                                mDBManager.deleteMessage(msgId);
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
                                return;
                            }
                            // The first listed entry of the extracted folder becomes the voice
                            // file.
                            File voiceFile = new File(newFile, newFile.list()[0]);
                            jsonObject.addProperty("voice_path", voiceFile.getAbsolutePath());
                            new File(data.toString()).deleteOnExit();
                        } else {
                            jsonObject.addProperty("voice_path", data.toString());
                        }
                    } else {
                        if (zipPassword != null) {
                            ZipUtil.extractAll((String) data, data + "_folder", zipPassword);
                            File newFile = new File(data + "_folder");
                            if (newFile.list() == null || newFile.list().length == 0) {
                                mDBManager.deleteMessage(msgId);
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
                                return;
                            }
                            File previewImage = new File(newFile, newFile.list()[0]);
                            jsonObject.addProperty("thumb_path", previewImage.getAbsolutePath());
                            new File(data.toString()).deleteOnExit();
                        } else {
                            jsonObject.addProperty("thumb_path", (String) data);
                        }
                        // Example: a type-6 message reaches here with ownStatus 2 and leaves with
                        // 4; a type-2 message leaves with 3.
                        ownStatus = msgType == 2 ? 3 : 4;
                    }

                    // Content and visibility are stored before the status, so the status update
                    // below runs against the saved JSON.
                    mDBManager.updateMessageById(msgId, jsonObject.toString());
                    mDBManager.updateMessageShow(msgId, 1);

                    ChatMessage message = mDBManager.getMessageById(msgId);
                    // Messages from others, or own messages from another device, get status 0 and
                    // a local notification instead of ownStatus.
                    if (message.getOwner().equals(account) && message.getFromDevice() == 1) {
                        mDBManager.updateMessageStatusById(msgId, ownStatus);
                    } else {
                        mDBManager.getContactByAccountName(message.getOwner());
                        showLocalNotify(message.getOwner(), message.getMsg(), message.getMsgType(), false, message.getServerTime(), message.getGlobalId());

                        mDBManager.updateMessageStatusById(msgId, 0);
                    }

                    MqttMessage message1 = new MqttMessage();
                    message1.setPayload("".getBytes());
                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message1));
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onRequestFail(Exception error) {
                // Same retry rule as getPreviewImage: one request plus up to three retries, none
                // after FileNotFoundException; the key is passed twice, as in the first call.
                if (retry < 3 && !(error instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), fileKey, fileKey, null, account);
                }
                retry++;
            }

        }, account, PreferenceUtil.getInstance().getToken(account), fileKey, fileKey, null, account);
    }

    /**
     * Group counterpart of getFile with the same ownStatus rule and extraction checks;
     * notifications for others' messages go through the group overload of showLocalNotify, so they
     * respect the group's relation.
     */
    void getGroupFile(long msgId, String fileKey, String zipPassword, int msgType, JsonObject jsonObject) {
        if (fileKey.length() == 0) {
            mDBManager.forceDeleteGroupMessage(msgId);
            return;
        }
        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object data) {
                try {
                    int ownStatus = 2;
                    if (msgType == 3) {
                        if (zipPassword != null) {
                            ZipUtil.extractAll((String) data, data + "_folder", zipPassword);
                            File newFile = new File(data + "_folder");
                            if (newFile.list() == null || newFile.list().length == 0) {
                                mDBManager.deleteGroupMessage(msgId);
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage("", message));
                                return;
                            }
                            File voiceFile = new File(newFile, newFile.list()[0]);
                            jsonObject.addProperty("voice_path", voiceFile.getAbsolutePath());
                            new File(data.toString()).deleteOnExit();
                        } else {
                            jsonObject.addProperty("voice_path", data.toString());
                        }
                    } else {
                        if (zipPassword != null) {
                            ZipUtil.extractAll((String) data, data + "_folder", zipPassword);
                            File newFile = new File(data + "_folder");
                            if (newFile.list() == null || newFile.list().length == 0) {
                                mDBManager.deleteGroupMessage(msgId);
                                MqttMessage message = new MqttMessage();
                                message.setPayload("".getBytes());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage("", message));
                                return;
                            }

                            File previewImage = new File(newFile, newFile.list()[0]);
                            jsonObject.addProperty("thumb_path", previewImage.getAbsolutePath());
                            new File(data.toString()).deleteOnExit();
                        } else {
                            jsonObject.addProperty("thumb_path", (String) data);
                        }
                        ownStatus = msgType == 2 ? 3 : 4;
                    }

                    mDBManager.updateGroupMessageById(msgId, jsonObject.toString());
                    mDBManager.updateGroupMessageShow(msgId, 1);

                    GroupChatMessage message = mDBManager.getGroupMessageById(msgId);
                    if (message.getOwner().equals(account) && message.getFromDevice() == 1) {
                        mDBManager.updateGroupMessageStatusById(message.getId(), ownStatus);
                    } else {
                        // The group overload receives the group id and sender, and builds its own
                        // container name from the id.
                        showLocalNotify(message.getGroupId(), message.getOwner(), message.getMsg(), message.getMsgType(), message.getServerTime(), message.getGlobalId());
                        mDBManager.updateGroupMessageStatusById(message.getId(), 0);
                    }

                    MqttMessage message1 = new MqttMessage();
                    message1.setPayload("".getBytes());
                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage("", message1));
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onRequestFail(Exception error) {
                if (retry < 3 && !(error instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), fileKey, fileKey, null, account);
                }
                retry++;
            }

        }, account, PreferenceUtil.getInstance().getToken(account), fileKey, fileKey, null, account);
    }

    /**
     * Builds and shows the notification for a group message in the container "chatroom#<groupId>".
     * Nothing is shown when the group is known locally but its relation is not 1; an unknown group
     * still notifies, with the app name as subject. This account's own messages get the
     * schedule-message text; notify mode 1 names the sender and uses the group title, mode 2 adds
     * the content through NotifyUtil with the group flag set, and any other mode keeps the plain
     * notify_msg text.
     */
    void showLocalNotify(long groupId, String sender, String msg, int msgType, long timestamp, long globalId) {
        String containerName = "chatroom#" + groupId;
        String showText = secureCommApplication.getString(R.string.notify_msg);
        String subject = secureCommApplication.getString(R.string.app_name);

        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        // The relation check comes before any text is built, so a group in another relation raises
        // no notification at all.
        if (groupInfo != null && groupInfo.getRelation() != 1) {
            return;
        }

        if (account.equals(sender)) {
            showText = secureCommApplication.getString(R.string.notify_schedule_message);
        } else if (PreferenceUtil.getInstance().getNotifyMode(account) == 1) {
            String name = mDBManager.getNameForDisplay(sender);
            showText = secureCommApplication.getString(R.string.notify_msg_mode2, name);
            subject = groupInfo != null ? groupInfo.getTitle() : subject;
        } else if (PreferenceUtil.getInstance().getNotifyMode(account) == 2) {
            String name = mDBManager.getNameForDisplay(sender);
            String content = msg;
            showText = NotifyUtil.getNotificationDisplayText(name, content, msgType, true);
            subject = groupInfo != null ? groupInfo.getTitle() : subject;
        }
        NotifyUtil.showReceivedMessageNotify(secureCommApplication, showText, containerName, subject, timestamp, globalId, sender, account);
    }

    /**
     * Personal notification builder. isMyNotify picks the schedule-message text with the app name
     * as subject. Otherwise notify mode 1 uses the sender's display name as subject and inside the
     * text, mode 2 shows the content with the name as subject, and other modes keep the plain
     * text. The sender account doubles as the notification container.
     */
    void showLocalNotify(String sender, String msg, int msgType, boolean isMyNotify, long timestamp, long globalId) {
        String showText = secureCommApplication.getString(R.string.notify_msg);
        String subject = secureCommApplication.getString(R.string.app_name);
        if (isMyNotify) {
            showText = secureCommApplication.getString(R.string.notify_schedule_message);
        } else {
            if (PreferenceUtil.getInstance().getNotifyMode(account) == 1) {
                subject = mDBManager.getNameForDisplay(sender);
                showText = secureCommApplication.getString(R.string.notify_msg_mode2, subject);
            } else if (PreferenceUtil.getInstance().getNotifyMode(account) == 2) {
                subject = mDBManager.getNameForDisplay(sender);
                showText = NotifyUtil.getNotificationDisplayText(subject, msg, msgType, false);
            }
        }

        NotifyUtil.showReceivedMessageNotify(secureCommApplication, showText, sender, subject, timestamp, globalId, sender, account);
    }

    /**
     * Resends every outgoing message still pending, personal kinds first and then group kinds,
     * each as text, image, audio, video and file. toGetLatest only matters for videos at status 0,
     * which are transcoded only when it is false. Every kind shares one rule: a message whose
     * getTrTime lies more than 900000 ms, fifteen minutes, in the past is not resent and raises
     * the send-failure notification instead.
     */
    public void resentUnsentMessages(boolean toGetLatest) {
        Log.d(TAG, "resentUnsentMessages");
        resentPersonalMessage();
        resentPersonalImage();
        resentPersonalAudio();
        resentPersonalVideo(toGetLatest);
        resentPersonalFile();

        resentGroupMessage();
        resentGroupImage();
        resentGroupAudio();
        resentGroupVideo(toGetLatest);
        resentGroupFile();
    }

    /**
     * Pending group files: status 0 uploads the file at file_path with its zip_password through
     * the presenter if the file still exists, and status 1 sends the already uploaded message with
     * control type 8. A message lacking either JSON field throws inside the try and is skipped for
     * this pass.
     */
    private void resentGroupFile() {
        HashMap<Long, ArrayList<GroupChatMessage>> messages = mDBManager.getUnsentGroupFileMessage();
        for (Long groupID : messages.keySet()) {
            ArrayList<GroupChatMessage> arrayList = messages.get(groupID);
            for (int index = 0; index < arrayList.size(); index++) {
                GroupChatMessage groupChatMessage = arrayList.get(index);
                // Example: trTime 1,000,000 and now 1,900,001 give 900,001 > 900,000, so the
                // failure notification is shown, once per expired message, and the message itself
                // is not touched.
                if (SyncTimeUtil.getTime() - groupChatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    GroupInfo groupInfo = mDBManager.getGroupInfoById(groupID);
                    if (groupChatMessage.getStatus() == 0) {
                        try {
                            JSONObject msgJSON = new JSONObject(groupChatMessage.getMsg());
                            String filePath = msgJSON.getString("file_path");
                            // getString throws when zip_password is absent, so file messages
                            // without a password are not uploaded from here.
                            String zipPassword = msgJSON.getString("zip_password");
                            File file = new File(filePath);
                            if (file.exists()) {
                                sendGroupMessagePresenter.uploadFile(groupInfo, file, zipPassword, groupChatMessage.getId());
                            }
                        } catch (Exception e) {
                        }
                    } else if (groupChatMessage.getStatus() == 1) {
                        // Status 1 means the upload already finished, so only the send remains.
                        sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 8);
                    }
                }

            }

        }
    }

    /**
     * Personal counterpart of resentGroupFile; senders without a local contact are skipped because
     * the presenter calls need the Contact.
     */
    private void resentPersonalFile() {
        HashMap<String, ArrayList<ChatMessage>> messages = mDBManager.getUnsentFileMessage();
        for (String fromAccount : messages.keySet()) {
            Contact contact = mDBManager.getContactByAccountName(fromAccount);
            if (contact == null) {
                continue;
            }
            ArrayList<ChatMessage> arrayList = messages.get(fromAccount);
            for (int index = 0; index < arrayList.size(); index++) {
                ChatMessage chatMessage = arrayList.get(index);
                if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    if (chatMessage.getStatus() == 0) {
                        try {
                            JSONObject msgJSON = new JSONObject(chatMessage.getMsg());
                            String filePath = msgJSON.getString("file_path");
                            String zipPassword = msgJSON.getString("zip_password");
                            File file = new File(filePath);
                            if (file.exists()) {
                                sendMessagePresenter.uploadFile(contact, file, zipPassword, chatMessage.getId());
                            }
                        } catch (Exception e) {
                        }
                    } else if (chatMessage.getStatus() == 1) {
                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 8);
                    }
                }
            }
        }
    }

    /**
     * Drives each pending group video through a status chain, resuming wherever it stopped. Status
     * 0 is transcoded, which sets 1; status 1 uploads the thumbnail, which sets 2; status 2
     * uploads the video, which sets 3 and sends; status 3 only sends, always with control type 6.
     * Progress lives in DataManager's downloading-group-video map: transcoding fills 0 to 50 and
     * the last upload 50 to 100, and the entry is removed on completion, failure or cancel. Each
     * step queues a GroupMessageBox event with topic "chatroom/<groupId>/MessageBox" and payload
     * {"user_id":<account>,"from":1}.
     */
    private void resentGroupVideo(boolean toGetLatest) {
        HashMap<Long, ArrayList<GroupChatMessage>> messages = mDBManager.getUnsentGroupVideoMessage();
        for (Long groupId : messages.keySet()) {
            GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
            if (groupInfo == null) {
                continue;
            }
            ArrayList<GroupChatMessage> groupChatMessages = messages.get(groupId);
            for (int index = 0; index < groupChatMessages.size(); index++) {
                GroupChatMessage groupChatMessage = groupChatMessages.get(index);
                if (SyncTimeUtil.getTime() - groupChatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else if (groupChatMessage.getStatus() == 0 && !toGetLatest) {
                    JsonParser parser = new JsonParser();
                    JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                    // At status 0 video_path still names the recorded original; when that file is
                    // gone the message is marked expired in its JSON and left at status 0.
                    File originalVideoFile = new File(dataObject.get("video_path").getAsString());
                    if (!originalVideoFile.exists()) {
                        dataObject.addProperty("expired", 1);
                        mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());
                    } else if (!VideoRecordUtil.isSupportedLengthVideo(originalVideoFile.getAbsolutePath())) {
                        // A video longer than VideoRecordUtil supports only raises a toast and
                        // stays at status 0, so later passes with toGetLatest false show the toast
                        // again.
                        Toast.makeText(secureCommApplication, secureCommApplication.getResources().getString(R.string.info_video_too_long), Toast.LENGTH_LONG).show();
                    } else {
                        // Listener for VideoRecordUtil.handleVideo; each callback rebuilds the
                        // message JSON from getOriMsg and adds only its own fields.
                        VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
                            @Override
                            public void onThumbCompleted(File thumbVideoFile) {
                                JsonParser parser = new JsonParser();
                                // The thumbnail path is saved as soon as it exists; the status is
                                // not changed here.
                                JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                dataObject.addProperty("thumb_path", thumbVideoFile.getAbsolutePath());
                                groupChatMessage.setMsg(dataObject.toString());
                                mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());
                            }

                            @Override
                            public void onUITranscodeProgress(double value) {
                                MqttMessage message1 = new MqttMessage();
                                JsonObject jsonObject1 = new JsonObject();
                                jsonObject1.addProperty("user_id", account);
                                jsonObject1.addProperty("from", 1);
                                message1.setPayload(jsonObject1.toString().getBytes());

                                // Transcode progress runs from 0 to 1 and fills the first half of
                                // the bar: 0.42 becomes (int) 21.0, so 21.
                                DataManager.getInstance().getDownloadingGroupVideoMessage().put(groupChatMessage.getId(), (int) (value * 50));

                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                            }

                            @Override
                            public void onUITranscodeCompleted(File[] files) {
                                // Completion work runs on a new thread: the metadata read, both
                                // zips and the upload chain all start from it.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        // files[1] is recorded as the message's video: its path,
                                        // size and duration go into the JSON, and its upload key
                                        // later becomes video_key, while files[0]'s upload key
                                        // becomes thumb_key.
                                        retriever.setDataSource(files[1].getAbsolutePath());
                                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        try {
                                            // release may throw; the error is printed and the
                                            // duration already read is still used.
                                            retriever.release();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        JsonParser parser = new JsonParser();
                                        JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                        dataObject.addProperty("video_path", files[1].getAbsolutePath());
                                        dataObject.addProperty("video_size", files[1].length());
                                        // extractMetadata returns null when no duration is
                                        // available; the duration is then left out.
                                        if (duration != null) {
                                            // METADATA_KEY_DURATION is a millisecond count as a
                                            // decimal string, and Long.parseLong throws on
                                            // anything else.
                                            dataObject.addProperty("video_duration", Long.parseLong(duration));
                                        }
                                        mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());

                                        // Status 1 marks the transcode as finished, the state the
                                        // status-1 branch below resumes from.
                                        mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 1);
                                        groupChatMessage.setMsg(dataObject.toString());

                                        MqttMessage message1 = new MqttMessage();
                                        JsonObject jsonObject1 = new JsonObject();
                                        jsonObject1.addProperty("user_id", account);
                                        jsonObject1.addProperty("from", 1);
                                        message1.setPayload(jsonObject1.toString().getBytes());
                                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                                        File uploadVideoFile;
                                        File uploadThumbFile;
                                        // With a zip password each file is packed into a fresh
                                        // "<path>.zip" after deleting any stale one; a
                                        // ZipException ends this thread with the message still at
                                        // status 1, so a later pass restarts from the uploads.
                                        if (dataObject.has("zip_password")) {
                                            String zipPassword = dataObject.get("zip_password").getAsString();

                                            uploadVideoFile = new File(files[0].getAbsolutePath() + ".zip");
                                            if (uploadVideoFile.exists()) {
                                                uploadVideoFile.delete();
                                            }
                                            try {
                                                ZipUtil.zipFile(uploadVideoFile.getAbsolutePath(), files[0], zipPassword);
                                            } catch (ZipException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            uploadThumbFile = new File(files[1].getAbsolutePath() + ".zip");
                                            if (uploadThumbFile.exists()) {
                                                uploadThumbFile.delete();
                                            }
                                            try {
                                                ZipUtil.zipFile(uploadThumbFile.getAbsolutePath(), files[1], zipPassword);
                                            } catch (ZipException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                        } else {
                                            uploadVideoFile = files[0];
                                            uploadThumbFile = files[1];
                                        }


                                        // The uploads are chained: files[0] must succeed before
                                        // files[1] starts, and only the second upload reports
                                        // progress into the map, as 50 plus half its percentage.
                                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object data) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        FileData fileData = (FileData) data;
                                                        JsonParser parser = new JsonParser();
                                                        JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                                        dataObject.addProperty("thumb_key", fileData.getKey());
                                                        dataObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        groupChatMessage.setMsg(dataObject.toString());
                                                        mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());
                                                        // Status 2 records that the first upload is done, so
                                                        // a resume uploads only the video.
                                                        mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 2);

                                                        MqttMessage message1 = new MqttMessage();
                                                        JsonObject jsonObject1 = new JsonObject();
                                                        jsonObject1.addProperty("user_id", account);
                                                        jsonObject1.addProperty("from", 1);
                                                        message1.setPayload(jsonObject1.toString().getBytes());
                                                        // The event goes out before the second upload
                                                        // starts, so the new status is announced without
                                                        // waiting for it.
                                                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                                                        // The temporary archive of the first file is kept
                                                        // until JVM exit through deleteOnExit rather than
                                                        // removed now.
                                                        if (parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject().has("zip_password")) {
                                                            uploadVideoFile.deleteOnExit();
                                                        }

                                                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                            @Override
                                                            public void onRequestSuccess(Object data) {
                                                                new Thread() {
                                                                    @Override
                                                                    public void run() {
                                                                        FileData fileData = (FileData) data;
                                                                        JsonParser parser = new JsonParser();
                                                                        JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                                                        dataObject.addProperty("video_key", fileData.getKey());
                                                                        dataObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                                        if (parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject().has("zip_password")) {
                                                                            uploadThumbFile.deleteOnExit();
                                                                        }
                                                                        mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());

                                                                        // Status 3 is written before sendMessageById, so if
                                                                        // the send does not complete, the next pass goes
                                                                        // straight to the status-3 branch and resends
                                                                        // without uploading again.
                                                                        mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 3);
                                                                        groupChatMessage.setMsg(dataObject.toString());
                                                                        sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 6);
                                                                        MqttMessage message1 = new MqttMessage();
                                                                        JsonObject jsonObject1 = new JsonObject();
                                                                        jsonObject1.addProperty("user_id", account);
                                                                        jsonObject1.addProperty("from", 1);
                                                                        message1.setPayload(jsonObject1.toString().getBytes());
                                                                        DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                                                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                                                                    }
                                                                }.start();
                                                            }

                                                            @Override
                                                            public void onRequestFail(Exception error) {
                                                                MqttMessage message1 = new MqttMessage();
                                                                JsonObject jsonObject1 = new JsonObject();
                                                                jsonObject1.addProperty("user_id", account);
                                                                jsonObject1.addProperty("from", 1);
                                                                message1.setPayload(jsonObject1.toString().getBytes());
                                                                DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                                                            }
                                                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadThumbFile, new FileManager.MultipartProgressListener() {
                                                            // Progress of the second upload maps 0..100 onto
                                                            // 50..100 with integer division: 37 gives 50 + 18,
                                                            // so 68.
                                                            @Override
                                                            public void transferred(long bytes, int progress) {
                                                                Log.i(TAG, bytes + " x " + progress);

                                                                MqttMessage message1 = new MqttMessage();
                                                                JsonObject jsonObject1 = new JsonObject();
                                                                jsonObject1.addProperty("user_id", account);
                                                                jsonObject1.addProperty("from", 1);
                                                                message1.setPayload(jsonObject1.toString().getBytes());

                                                                DataManager.getInstance().getDownloadingGroupVideoMessage().put(groupChatMessage.getId(), 50 + progress / 2);

                                                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                                                            }
                                                        });
                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception error) {
                                                // A failed first upload clears the progress entry
                                                // and announces it but leaves status 1, so the next
                                                // pass starts the uploads again.
                                                MqttMessage message1 = new MqttMessage();
                                                JsonObject jsonObject1 = new JsonObject();
                                                jsonObject1.addProperty("user_id", account);
                                                jsonObject1.addProperty("from", 1);
                                                message1.setPayload(jsonObject1.toString().getBytes());
                                                DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                                            }
                                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadVideoFile, new FileManager.MultipartProgressListener() {
                                            // The first upload's progress is only logged; the bar
                                            // keeps the value transcoding left in the map.
                                            @Override
                                            public void transferred(long bytes, int progress) {
                                                Log.i(TAG, bytes + " x " + progress);
                                            }
                                        });
                                    }
                                }.start();
                            }

                            @Override
                            public void onUITranscodeCanceled() {
                                // Cancel and failure of the transcode only clear the progress
                                // entry and announce it; the message stays at status 0.
                                MqttMessage message1 = new MqttMessage();
                                JsonObject jsonObject1 = new JsonObject();
                                jsonObject1.addProperty("user_id", account);
                                jsonObject1.addProperty("from", 1);
                                message1.setPayload(jsonObject1.toString().getBytes());
                                DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                            }

                            @Override
                            public void onUITranscodeFailed() {
                                MqttMessage message1 = new MqttMessage();
                                JsonObject jsonObject1 = new JsonObject();
                                jsonObject1.addProperty("user_id", account);
                                jsonObject1.addProperty("from", 1);
                                message1.setPayload(jsonObject1.toString().getBytes());
                                DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                            }
                        };

                        // Starts transcoding the original for this message id; every result
                        // arrives through the listener above.
                        VideoRecordUtil.handleVideo(secureCommApplication, groupChatMessage.getId(), originalVideoFile.getAbsolutePath(), mediaTranscoderUIListener, true, account);
                    }
                } else if (groupChatMessage.getStatus() == 1) {
                    // Status 1 on entry: video_path and thumb_path already name the transcoded
                    // files, and both are uploaded, thumbnail first, zipped first when a password
                    // is set.
                    JsonParser parser = new JsonParser();
                    JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                    File videoFile = new File(dataObject.get("video_path").getAsString());
                    File thumbFile = new File(dataObject.get("thumb_path").getAsString());
                    File uploadVideoFile;
                    File uploadThumbFile;
                    if (dataObject.has("zip_password")) {
                        String zipPassword = dataObject.get("zip_password").getAsString();

                        uploadThumbFile = new File(thumbFile.getAbsolutePath() + ".zip");
                        if (uploadThumbFile.exists()) {
                            uploadThumbFile.delete();
                        }
                        try {
                            ZipUtil.zipFile(uploadThumbFile.getAbsolutePath(), thumbFile, zipPassword);
                        } catch (ZipException e) {
                            e.printStackTrace();
                            // This return leaves resentGroupVideo entirely, so the remaining
                            // messages and groups wait for the next pass.
                            return;
                        }
                        uploadVideoFile = new File(videoFile.getAbsolutePath() + ".zip");
                        if (uploadVideoFile.exists()) {
                            uploadVideoFile.delete();
                        }
                        try {
                            ZipUtil.zipFile(uploadVideoFile.getAbsolutePath(), videoFile, zipPassword);
                        } catch (ZipException e) {
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        uploadVideoFile = videoFile;
                        uploadThumbFile = thumbFile;
                    }

                    // On this resume path the thumbnail upload reports no progress; only the video
                    // upload moves the bar.
                    FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                        @Override
                        public void onRequestSuccess(Object data) {
                            // This success handler starts the video upload directly, without a new
                            // thread; only the video stage's success handler starts one.
                            FileData fileData = (FileData) data;
                            JsonParser parser = new JsonParser();
                            JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                            dataObject.addProperty("thumb_key", fileData.getKey());
                            dataObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                            mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());

                            mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 2);
                            groupChatMessage.setMsg(dataObject.toString());

                            MqttMessage message1 = new MqttMessage();
                            JsonObject jsonObject1 = new JsonObject();
                            jsonObject1.addProperty("user_id", account);
                            jsonObject1.addProperty("from", 1);
                            message1.setPayload(jsonObject1.toString().getBytes());
                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                            // The thumbnail archive is only scheduled for deletion at JVM exit.
                            if (dataObject.has("zip_password")) {
                                uploadThumbFile.deleteOnExit();
                            }
                            FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                @Override
                                public void onRequestSuccess(Object data) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            FileData fileData = (FileData) data;
                                            JsonParser parser = new JsonParser();
                                            JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                            dataObject.addProperty("video_key", fileData.getKey());
                                            dataObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                            if (dataObject.has("zip_password")) {
                                                uploadVideoFile.deleteOnExit();
                                            }
                                            mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());

                                            mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 3);
                                            groupChatMessage.setMsg(dataObject.toString());
                                            // The send happens on the upload thread right after
                                            // status 3 is stored.
                                            sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 6);
                                            MqttMessage message1 = new MqttMessage();
                                            JsonObject jsonObject1 = new JsonObject();
                                            jsonObject1.addProperty("user_id", account);
                                            jsonObject1.addProperty("from", 1);
                                            message1.setPayload(jsonObject1.toString().getBytes());
                                            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                                        }
                                    }.start();
                                }

                                @Override
                                public void onRequestFail(Exception error) {
                                    MqttMessage message1 = new MqttMessage();
                                    JsonObject jsonObject1 = new JsonObject();
                                    jsonObject1.addProperty("user_id", account);
                                    jsonObject1.addProperty("from", 1);
                                    message1.setPayload(jsonObject1.toString().getBytes());
                                    DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                                }
                            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadVideoFile, new FileManager.MultipartProgressListener() {
                                @Override
                                public void transferred(long bytes, int progress) {
                                    Log.i(TAG, bytes + " x " + progress);

                                    MqttMessage message1 = new MqttMessage();
                                    JsonObject jsonObject1 = new JsonObject();
                                    jsonObject1.addProperty("user_id", account);
                                    jsonObject1.addProperty("from", 1);
                                    message1.setPayload(jsonObject1.toString().getBytes());

                                    DataManager.getInstance().getDownloadingGroupVideoMessage().put(groupChatMessage.getId(), 50 + progress / 2);
                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                                }
                            });
                        }

                        @Override
                        public void onRequestFail(Exception error) {
                            // A failed thumbnail upload leaves status 1, so the next pass zips and
                            // uploads both files again.
                            MqttMessage message1 = new MqttMessage();
                            JsonObject jsonObject1 = new JsonObject();
                            jsonObject1.addProperty("user_id", account);
                            jsonObject1.addProperty("from", 1);
                            message1.setPayload(jsonObject1.toString().getBytes());
                            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                        }
                    }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadThumbFile, (bytes, progress) -> Log.i(TAG, bytes + " x " + progress));
                } else if (groupChatMessage.getStatus() == 2) {
                    // Status 2 on entry: the thumbnail key is already stored, so only video_path
                    // is zipped and uploaded.
                    JsonParser parser = new JsonParser();
                    JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                    File videoFile = new File(dataObject.get("video_path").getAsString());

                    File uploadVideoFile;
                    if (dataObject.has("zip_password")) {
                        String zipPassword = dataObject.get("zip_password").getAsString();
                        uploadVideoFile = new File(videoFile.getAbsolutePath() + ".zip");
                        if (uploadVideoFile.exists()) {
                            uploadVideoFile.delete();
                        }
                        try {
                            ZipUtil.zipFile(uploadVideoFile.getAbsolutePath(), videoFile, zipPassword);
                        } catch (ZipException e) {
                            e.printStackTrace();
                            // Like the other zip failures at loop level, this return ends the
                            // whole method for this pass.
                            return;
                        }
                    } else {
                        uploadVideoFile = videoFile;
                    }
                    FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                        @Override
                        public void onRequestSuccess(Object data) {
                            new Thread() {
                                @Override
                                public void run() {
                                    FileData fileData = (FileData) data;
                                    JsonParser parser = new JsonParser();
                                    JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                    dataObject.addProperty("video_key", fileData.getKey());
                                    dataObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                    if (dataObject.has("zip_password")) {
                                        uploadVideoFile.deleteOnExit();
                                    }
                                    mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());

                                    // Status 3 is stored before the send, matching the transcode
                                    // path, so an unfinished send resumes from the status-3
                                    // branch.
                                    mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 3);
                                    groupChatMessage.setMsg(dataObject.toString());
                                    sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 6);
                                    MqttMessage message1 = new MqttMessage();
                                    JsonObject jsonObject1 = new JsonObject();
                                    jsonObject1.addProperty("user_id", account);
                                    jsonObject1.addProperty("from", 1);
                                    message1.setPayload(jsonObject1.toString().getBytes());
                                    DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));

                                }
                            }.start();
                        }

                        @Override
                        public void onRequestFail(Exception error) {
                            MqttMessage message1 = new MqttMessage();
                            JsonObject jsonObject1 = new JsonObject();
                            jsonObject1.addProperty("user_id", account);
                            jsonObject1.addProperty("from", 1);
                            message1.setPayload(jsonObject1.toString().getBytes());
                            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(groupChatMessage.getId());
                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                        }
                    }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadVideoFile, new FileManager.MultipartProgressListener() {
                        @Override
                        public void transferred(long bytes, int progress) {
                            Log.i(TAG, bytes + " x " + progress);

                            MqttMessage message1 = new MqttMessage();
                            JsonObject jsonObject1 = new JsonObject();
                            jsonObject1.addProperty("user_id", account);
                            jsonObject1.addProperty("from", 1);
                            message1.setPayload(jsonObject1.toString().getBytes());

                            DataManager.getInstance().getDownloadingGroupVideoMessage().put(groupChatMessage.getId(), 50 + progress / 2);
                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(String.format("chatroom/%s/MessageBox", groupId), message1));
                        }
                    });
                } else if (groupChatMessage.getStatus() == 3) {
                    // Status 3: both uploads are done and the message only needs sending.
                    sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 6);
                }
            }
        }
    }

    /**
     * Pending group audio: status 0 uploads voice_path, zipped first when a zip_password exists,
     * then stores voice_key and voice_url, sets status 1 and sends with control type 5; status 1
     * just sends. A failed upload does nothing, leaving status 0 for the next pass.
     */
    private void resentGroupAudio() {
        HashMap<Long, ArrayList<GroupChatMessage>> messages = mDBManager.getUnsentGroupAudioMessage();
        for (Long groupId : messages.keySet()) {
            GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
            if (groupInfo == null) {
                continue;
            }
            ArrayList<GroupChatMessage> groupChatMessages = messages.get(groupId);
            for (int index = 0; index < groupChatMessages.size(); index++) {
                GroupChatMessage groupChatMessage = groupChatMessages.get(index);
                if (SyncTimeUtil.getTime() - groupChatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    if (groupChatMessage.getStatus() == 0) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                        File audioFile = new File(dataObject.get("voice_path").getAsString());
                        File uploadAudioFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();
                            uploadAudioFile = new File(audioFile.getAbsolutePath() + ".zip");
                            if (uploadAudioFile.exists()) {
                                uploadAudioFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadAudioFile.getAbsolutePath(), audioFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                // As in the video branches, a zip failure returns from the whole
                                // method, not just this message.
                                return;
                            }
                        } else {
                            uploadAudioFile = audioFile;
                        }
                        // The upload starts only while the original audio file still exists;
                        // otherwise the message stays at status 0.
                        if (audioFile.exists()) {
                            FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                @Override
                                public void onRequestSuccess(Object data) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            FileData fileData = (FileData) data;

                                            if (groupChatMessage == null) {
                                                return;
                                            }
                                            // Here dataObject still refers to the outer variable
                                            // parsed before the upload, because the local of the
                                            // same name is declared only afterwards.
                                            if (dataObject.has("zip_password")) {
                                                uploadAudioFile.deleteOnExit();
                                            }
                                            JsonParser parser = new JsonParser();
                                            // The update builds on getMsg, not getOriMsg, and adds
                                            // the voice key and URL to it.
                                            JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                                            dataObject.addProperty("voice_key", fileData.getKey());
                                            dataObject.addProperty("voice_url", ServerConstant.getS3Domain(fileData.getKey()));
                                            mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());

                                            // Status 1 is stored before sending, so if the send
                                            // fails the next pass only resends.
                                            mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 1);

                                            sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 5);
                                        }
                                    }.start();
                                }

                                @Override
                                public void onRequestFail(Exception error) {

                                }
                            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadAudioFile, new FileManager.MultipartProgressListener() {
                                @Override
                                public void transferred(long bytes, int progress) {
                                    Log.i(TAG, bytes + " x " + progress);
                                }
                            });
                        }

                    } else if (groupChatMessage.getStatus() == 1) {
                        sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 5);
                    }
                }
            }
        }
    }

    /**
     * Pending group images in three steps: status 0 uploads the thumbnail, storing thumb_key and
     * preview_image_url with status 1, then the image, storing image_key and original_image_url
     * with status 2, and sends with control type 4; status 1 uploads only the image; status 2 only
     * sends. Failed uploads change nothing, so the message resumes at the same status next pass.
     */
    private void resentGroupImage() {
        HashMap<Long, ArrayList<GroupChatMessage>> images = mDBManager.getUnsentGroupImageMessage();
        for (Long groupId : images.keySet()) {
            GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
            if (groupInfo == null) {
                continue;
            }
            ArrayList<GroupChatMessage> groupChatMessages = images.get(groupId);

            for (int index = 0; index < groupChatMessages.size(); index++) {
                GroupChatMessage groupChatMessage = groupChatMessages.get(index);
                if (SyncTimeUtil.getTime() - groupChatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    if (groupChatMessage.getStatus() == 0) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                        File imageFile = new File(dataObject.get("image_path").getAsString());
                        File thumbFile = new File(dataObject.get("thumb_path").getAsString());
                        File uploadImageFile;
                        File uploadThumbFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();

                            // The thumbnail is zipped before the image; a failure on either
                            // returns from the whole method.
                            uploadThumbFile = new File(thumbFile.getAbsolutePath() + ".zip");
                            if (uploadThumbFile.exists()) {
                                uploadThumbFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadThumbFile.getAbsolutePath(), thumbFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                            uploadImageFile = new File(imageFile.getAbsolutePath() + ".zip");
                            if (uploadImageFile.exists()) {
                                uploadImageFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadImageFile.getAbsolutePath(), imageFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            uploadImageFile = imageFile;
                            uploadThumbFile = thumbFile;
                        }

                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                FileData fileData = (FileData) data;
                                JsonParser parser = new JsonParser();
                                JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                dataObject.addProperty("thumb_key", fileData.getKey());
                                dataObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                groupChatMessage.setMsg(dataObject.toString());
                                mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());
                                // Status 1 is saved before the image upload starts, so an
                                // interrupted image upload resumes without uploading the thumbnail
                                // again.
                                mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 1);

                                if (dataObject.has("zip_password")) {
                                    uploadThumbFile.deleteOnExit();
                                }
                                FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                    @Override
                                    public void onRequestSuccess(Object data) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                FileData fileData = (FileData) data;
                                                JsonParser parser = new JsonParser();
                                                // The image stage starts again from getOriMsg and
                                                // adds image_key and original_image_url to that
                                                // JSON.
                                                JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                                dataObject.addProperty("image_key", fileData.getKey());
                                                dataObject.addProperty("original_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                groupChatMessage.setMsg(dataObject.toString());
                                                mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());
                                                // Status 2 is written before the send, so a failed
                                                // send resumes from the send-only branch.
                                                mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 2);

                                                if (dataObject.has("zip_password")) {
                                                    uploadImageFile.deleteOnExit();
                                                }

                                                sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 4);
                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void onRequestFail(Exception error) {

                                    }
                                }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadImageFile, new FileManager.MultipartProgressListener() {
                                    @Override
                                    public void transferred(long bytes, int progress) {
                                        Log.i(TAG, bytes + " x " + progress);
                                    }
                                });
                            }

                            @Override
                            public void onRequestFail(Exception error) {

                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadThumbFile, new FileManager.MultipartProgressListener() {
                            @Override
                            public void transferred(long bytes, int progress) {
                                Log.i(TAG, bytes + " x " + progress);
                            }
                        });
                    } else if (groupChatMessage.getStatus() == 1) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(groupChatMessage.getMsg()).getAsJsonObject();
                        // Status 1 on entry: the thumbnail is already uploaded, so only image_path
                        // is zipped and uploaded.
                        File imageFile = new File(dataObject.get("image_path").getAsString());
                        File uploadImageFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();

                            uploadImageFile = new File(imageFile.getAbsolutePath() + ".zip");
                            if (uploadImageFile.exists()) {
                                uploadImageFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadImageFile.getAbsolutePath(), imageFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            uploadImageFile = imageFile;
                        }

                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        JsonParser parser = new JsonParser();
                                        JsonObject dataObject = parser.parse(groupChatMessage.getOriMsg()).getAsJsonObject();
                                        dataObject.addProperty("image_key", fileData.getKey());
                                        dataObject.addProperty("original_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        mDBManager.updateGroupMessageById(groupChatMessage.getId(), dataObject.toString());
                                        mDBManager.updateGroupMessageStatusById(groupChatMessage.getId(), 2);
                                        groupChatMessage.setMsg(dataObject.toString());
                                        if (dataObject.has("zip_password")) {
                                            uploadImageFile.deleteOnExit();
                                        }
                                        sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 4);
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception error) {

                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadImageFile, new FileManager.MultipartProgressListener() {
                            @Override
                            public void transferred(long bytes, int progress) {
                                Log.i(TAG, bytes + " x " + progress);
                            }
                        });
                    } else if (groupChatMessage.getStatus() == 2) {
                        // Status 2: both files are uploaded and only the send remains.
                        sendGroupMessagePresenter.sendMessageById(groupInfo, groupChatMessage.getId(), 4);
                    }
                }
            }
        }
    }

    /**
     * Pending group messages without file work: each one that has not expired is sent with the
     * control type MqttMessageUtil derives from its message type.
     */
    private void resentGroupMessage() {
        HashMap<Long, ArrayList<GroupChatMessage>> messages = mDBManager.getUnsentGroupMessage();
        for (Long groupId : messages.keySet()) {
            ArrayList<GroupChatMessage> groupChatMessages = messages.get(groupId);
            for (int index = 0; index < groupChatMessages.size(); index++) {
                GroupChatMessage message = groupChatMessages.get(index);
                if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
                    sendGroupMessagePresenter.sendMessageById(groupInfo, message.getId(), MqttMessageUtil.getMessageControlType(message.getMsgType()));
                }
            }
        }
    }

    /**
     * Pending personal messages without file work. A sender without a contact, a message whose
     * room is missing, and rooms of type 1 are skipped without any notification, even when the
     * message has expired; the rest follow the fifteen-minute rule and are sent with the control
     * type derived from their message type.
     */
    private void resentPersonalMessage() {
        HashMap<String, ArrayList<ChatMessage>> messages = mDBManager.getUnsentMessage();
        for (String fromAccount : messages.keySet()) {
            Contact contact = mDBManager.getContactByAccountName(fromAccount);
            if (contact == null) {
                continue;
            }
            ArrayList<ChatMessage> chatMessages = messages.get(fromAccount);
            for (int index = 0; index < chatMessages.size(); index++) {
                ChatMessage message = chatMessages.get(index);
                ChatRoom chatRoom = mDBManager.getChatRoomByID(message.getChatRoomId());
                if (chatRoom == null) {
                    continue;
                }
                // Rooms of type 1 are left out of this resend entirely.
                if (chatRoom.getType() == 1) {
                    continue;
                }
                if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    sendMessagePresenter.sendMessageById(contact, message.getId(), MqttMessageUtil.getMessageControlType(message.getMsgType()));
                }
            }
        }
    }

    /**
     * Personal counterpart of resentGroupVideo with the same status chain and zip rules, using
     * DataManager's downloading-video map and MessageBox events with topic
     * "user/<sender>/MessageBox" and payload {"user_id":<contact account>,"type":6}.
     */
    private void resentPersonalVideo(boolean toGetLatest) {
        HashMap<String, ArrayList<ChatMessage>> messages = mDBManager.getUnsentVideoMessage();
        for (String fromAccount : messages.keySet()) {
            Contact contact = mDBManager.getContactByAccountName(fromAccount);
            if (contact == null) {
                continue;
            }
            ArrayList<ChatMessage> chatMessages = messages.get(fromAccount);
            for (int index = 0; index < chatMessages.size(); index++) {
                ChatMessage chatMessage = chatMessages.get(index);
                if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    if (chatMessage.getStatus() == 0 && !toGetLatest) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                        // At status 0 video_path names the recorded original; a missing file marks
                        // the message expired and leaves it at status 0.
                        File originalVideoFile = new File(dataObject.get("video_path").getAsString());
                        if (!originalVideoFile.exists()) {
                            dataObject.addProperty("expired", 1);
                            mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                        } else if (!VideoRecordUtil.isSupportedLengthVideo(originalVideoFile.getAbsolutePath())) {
                            // Too long a video only raises a toast; the message stays pending at
                            // status 0.
                            Toast.makeText(secureCommApplication, secureCommApplication.getResources().getString(R.string.info_video_too_long), Toast.LENGTH_LONG).show();
                        } else {
                            VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
                                @Override
                                public void onThumbCompleted(File thumbVideoFile) {
                                    JsonParser parser = new JsonParser();
                                    JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                    dataObject.addProperty("thumb_path", thumbVideoFile.getAbsolutePath());
                                    chatMessage.setMsg(dataObject.toString());
                                    mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                                }

                                @Override
                                public void onUITranscodeProgress(double value) {

                                    // Same 0 to 50 transcode mapping as the group version; the map
                                    // entry is written before the event is queued.
                                    DataManager.getInstance().getDownloadingVideoMessage().put(chatMessage.getId(), (int) (value * 50));

                                    MqttMessage message1 = new MqttMessage();
                                    JsonObject jsonObject1 = new JsonObject();
                                    jsonObject1.addProperty("user_id", contact.getAccountName());
                                    jsonObject1.addProperty("type", 6);
                                    message1.setPayload(jsonObject1.toString().getBytes());
                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                }

                                @Override
                                public void onUITranscodeCompleted(File[] files) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            retriever.setDataSource(files[1].getAbsolutePath());
                                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                            try {
                                                retriever.release();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            JsonParser parser = new JsonParser();
                                            JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                            dataObject.addProperty("video_path", files[1].getAbsolutePath());
                                            dataObject.addProperty("video_size", files[1].length());
                                            if (duration != null) {
                                                dataObject.addProperty("video_duration", Long.parseLong(duration));
                                            }
                                            mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());

                                            // Status 1 records the finished transcode before any
                                            // upload starts.
                                            mDBManager.updateMessageStatusById(chatMessage.getId(), 1);
                                            chatMessage.setMsg(dataObject.toString());

                                            MqttMessage message1 = new MqttMessage();
                                            JsonObject jsonObject1 = new JsonObject();
                                            jsonObject1.addProperty("user_id", contact.getAccountName());
                                            jsonObject1.addProperty("type", 6);
                                            message1.setPayload(jsonObject1.toString().getBytes());
                                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));

                                            File uploadVideoFile;
                                            File uploadThumbFile;
                                            if (dataObject.has("zip_password")) {
                                                String zipPassword = dataObject.get("zip_password").getAsString();

                                                // As in the group version, files[0] is zipped as the
                                                // first upload and its key becomes thumb_key;
                                                // files[1], already saved as video_path, follows as
                                                // the second.
                                                uploadVideoFile = new File(files[0].getAbsolutePath() + ".zip");
                                                if (uploadVideoFile.exists()) {
                                                    uploadVideoFile.delete();
                                                }
                                                try {
                                                    ZipUtil.zipFile(uploadVideoFile.getAbsolutePath(), files[0], zipPassword);
                                                } catch (ZipException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }

                                                uploadThumbFile = new File(files[1].getAbsolutePath() + ".zip");
                                                if (uploadThumbFile.exists()) {
                                                    uploadThumbFile.delete();
                                                }
                                                try {
                                                    ZipUtil.zipFile(uploadThumbFile.getAbsolutePath(), files[1], zipPassword);
                                                } catch (ZipException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            } else {
                                                uploadVideoFile = files[0];
                                                uploadThumbFile = files[1];
                                            }


                                            FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                @Override
                                                public void onRequestSuccess(Object data) {
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            FileData fileData = (FileData) data;
                                                            JsonParser parser = new JsonParser();
                                                            JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                                            dataObject.addProperty("thumb_key", fileData.getKey());
                                                            dataObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                            chatMessage.setMsg(dataObject.toString());
                                                            mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());

                                                            // Status 2 marks the first upload as done before the
                                                            // second one starts.
                                                            mDBManager.updateMessageStatusById(chatMessage.getId(), 2);

                                                            MqttMessage message1 = new MqttMessage();
                                                            JsonObject jsonObject1 = new JsonObject();
                                                            jsonObject1.addProperty("user_id", contact.getAccountName());
                                                            jsonObject1.addProperty("type", 6);
                                                            message1.setPayload(jsonObject1.toString().getBytes());
                                                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));

                                                            if (parser.parse(chatMessage.getOriMsg()).getAsJsonObject().has("zip_password")) {
                                                                uploadVideoFile.deleteOnExit();
                                                            }
                                                            // Only this second upload reports progress into the
                                                            // map, as 50 plus half its percentage.
                                                            FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                                @Override
                                                                public void onRequestSuccess(Object data) {
                                                                    new Thread() {
                                                                        @Override
                                                                        public void run() {
                                                                            FileData fileData = (FileData) data;
                                                                            JsonParser parser = new JsonParser();
                                                                            JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                                                            dataObject.addProperty("video_key", fileData.getKey());
                                                                            dataObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                                            if (parser.parse(chatMessage.getOriMsg()).getAsJsonObject().has("zip_password")) {
                                                                                uploadThumbFile.deleteOnExit();
                                                                            }
                                                                            mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                                                                            chatMessage.setMsg(dataObject.toString());

                                                                            // Status 3 is written before the send, so an
                                                                            // unfinished send resumes from the send-only branch.
                                                                            mDBManager.updateMessageStatusById(chatMessage.getId(), 3);

                                                                            sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 6);
                                                                            MqttMessage message1 = new MqttMessage();
                                                                            JsonObject jsonObject1 = new JsonObject();
                                                                            jsonObject1.addProperty("user_id", contact.getAccountName());
                                                                            jsonObject1.addProperty("type", 6);
                                                                            message1.setPayload(jsonObject1.toString().getBytes());
                                                                            DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                                                            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                                                        }
                                                                    }.start();
                                                                }

                                                                @Override
                                                                public void onRequestFail(Exception error) {
                                                                    // A failed second upload clears the progress entry
                                                                    // and leaves status 2, so the next pass uploads only
                                                                    // the video.
                                                                    MqttMessage message1 = new MqttMessage();
                                                                    JsonObject jsonObject1 = new JsonObject();
                                                                    jsonObject1.addProperty("user_id", contact.getAccountName());
                                                                    jsonObject1.addProperty("type", 6);
                                                                    message1.setPayload(jsonObject1.toString().getBytes());
                                                                    DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                                                }
                                                            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadThumbFile, new FileManager.MultipartProgressListener() {
                                                                @Override
                                                                public void transferred(long bytes, int progress) {
                                                                    MqttMessage message1 = new MqttMessage();
                                                                    JsonObject jsonObject1 = new JsonObject();
                                                                    jsonObject1.addProperty("user_id", contact.getAccountName());
                                                                    jsonObject1.addProperty("type", 6);
                                                                    message1.setPayload(jsonObject1.toString().getBytes());
                                                                    // Example: progress 80 gives 50 + 40, so 90 in the
                                                                    // map.
                                                                    DataManager.getInstance().getDownloadingVideoMessage().put(chatMessage.getId(), 50 + progress / 2);
                                                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                                                }
                                                            });

                                                        }
                                                    }.start();
                                                }

                                                @Override
                                                public void onRequestFail(Exception error) {
                                                    // A failed first upload clears the progress entry
                                                    // and leaves status 1.
                                                    MqttMessage message1 = new MqttMessage();
                                                    JsonObject jsonObject1 = new JsonObject();
                                                    jsonObject1.addProperty("user_id", contact.getAccountName());
                                                    jsonObject1.addProperty("type", 6);
                                                    message1.setPayload(jsonObject1.toString().getBytes());
                                                    DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                                }
                                            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadVideoFile, (bytes, progress) -> {
                                                // Progress of the first upload only queues refresh
                                                // events; the map keeps the value transcoding left.
                                                Log.i(TAG, bytes + " x " + progress);

                                                MqttMessage message2 = new MqttMessage();
                                                JsonObject jsonObject2 = new JsonObject();
                                                jsonObject2.addProperty("user_id", contact.getAccountName());
                                                jsonObject2.addProperty("type", 6);
                                                message2.setPayload(jsonObject2.toString().getBytes());
                                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message2));

                                            });
                                        }
                                    }.start();
                                }

                                @Override
                                public void onUITranscodeCanceled() {
                                    // Cancel and failure leave the message at status 0 after
                                    // clearing its progress entry.
                                    DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());

                                    MqttMessage message1 = new MqttMessage();
                                    JsonObject jsonObject1 = new JsonObject();
                                    jsonObject1.addProperty("user_id", contact.getAccountName());
                                    jsonObject1.addProperty("type", 6);
                                    message1.setPayload(jsonObject1.toString().getBytes());
                                    DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                }

                                @Override
                                public void onUITranscodeFailed() {
                                    DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());

                                    MqttMessage message1 = new MqttMessage();
                                    JsonObject jsonObject1 = new JsonObject();
                                    jsonObject1.addProperty("user_id", contact.getAccountName());
                                    jsonObject1.addProperty("type", 6);
                                    message1.setPayload(jsonObject1.toString().getBytes());
                                    DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                }
                            };

                            // Transcoding starts here; its results arrive only through the
                            // listener built above.
                            VideoRecordUtil.handleVideo(secureCommApplication, chatMessage.getId(), originalVideoFile.getAbsolutePath(), mediaTranscoderUIListener, true, account);
                        }
                    } else if (chatMessage.getStatus() == 1) {
                        // Status 1 on entry: thumb_path and video_path are zipped when a password
                        // is set, then the thumbnail is uploaded and the video after it; a failed
                        // thumbnail upload is ignored and the status stays 1.
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                        File videoFile = new File(dataObject.get("video_path").getAsString());
                        File thumbFile = new File(dataObject.get("thumb_path").getAsString());
                        File uploadVideoFile;
                        File uploadThumbFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();

                            uploadThumbFile = new File(thumbFile.getAbsolutePath() + ".zip");
                            if (uploadThumbFile.exists()) {
                                uploadThumbFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadThumbFile.getAbsolutePath(), thumbFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                // This return ends resentPersonalVideo for every remaining sender
                                // and message in this pass.
                                return;
                            }
                            uploadVideoFile = new File(videoFile.getAbsolutePath() + ".zip");
                            if (uploadVideoFile.exists()) {
                                uploadVideoFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadVideoFile.getAbsolutePath(), videoFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            uploadVideoFile = videoFile;
                            uploadThumbFile = thumbFile;
                        }

                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        JsonParser parser = new JsonParser();
                                        JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                        dataObject.addProperty("thumb_key", fileData.getKey());
                                        dataObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        chatMessage.setMsg(dataObject.toString());
                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());

                                        // Status 2 after the thumbnail upload means a resume
                                        // uploads only the video.
                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 2);

                                        MqttMessage message1 = new MqttMessage();
                                        JsonObject jsonObject1 = new JsonObject();
                                        jsonObject1.addProperty("user_id", contact.getAccountName());
                                        jsonObject1.addProperty("type", 6);
                                        message1.setPayload(jsonObject1.toString().getBytes());
                                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));

                                        if (dataObject.has("zip_password")) {
                                            uploadThumbFile.deleteOnExit();
                                        }
                                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object data) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        FileData fileData = (FileData) data;
                                                        JsonParser parser = new JsonParser();
                                                        JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                                        dataObject.addProperty("video_key", fileData.getKey());
                                                        dataObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        if (dataObject.has("zip_password")) {
                                                            uploadVideoFile.deleteOnExit();
                                                        }
                                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                                                        chatMessage.setMsg(dataObject.toString());

                                                        // Status 3 is stored before the send, as in the
                                                        // other video paths.
                                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 3);

                                                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 6);
                                                        MqttMessage message1 = new MqttMessage();
                                                        JsonObject jsonObject1 = new JsonObject();
                                                        jsonObject1.addProperty("user_id", contact.getAccountName());
                                                        jsonObject1.addProperty("type", 6);
                                                        message1.setPayload(jsonObject1.toString().getBytes());
                                                        DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));

                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception error) {
                                                MqttMessage message1 = new MqttMessage();
                                                JsonObject jsonObject1 = new JsonObject();
                                                jsonObject1.addProperty("user_id", contact.getAccountName());
                                                jsonObject1.addProperty("type", 6);
                                                message1.setPayload(jsonObject1.toString().getBytes());
                                                DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                            }
                                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadVideoFile, new FileManager.MultipartProgressListener() {
                                            @Override
                                            public void transferred(long bytes, int progress) {
                                                MqttMessage message1 = new MqttMessage();
                                                JsonObject jsonObject1 = new JsonObject();
                                                jsonObject1.addProperty("user_id", contact.getAccountName());
                                                jsonObject1.addProperty("type", 6);
                                                message1.setPayload(jsonObject1.toString().getBytes());
                                                // Video upload progress fills the second half of the
                                                // bar, for example 20 becomes 60.
                                                DataManager.getInstance().getDownloadingVideoMessage().put(chatMessage.getId(), 50 + progress / 2);
                                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                                            }
                                        });

                                    }
                                }.start();
                            }

                            // A failed thumbnail upload does nothing at all, not even a refresh
                            // event.
                            @Override
                            public void onRequestFail(Exception error) {

                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadThumbFile, (bytes, progress) -> Log.i(TAG, bytes + " x " + progress));
                    } else if (chatMessage.getStatus() == 2) {
                        // Status 2 on entry: only video_path is zipped, when needed, and uploaded.
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                        File videoFile = new File(dataObject.get("video_path").getAsString());

                        File uploadVideoFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();
                            uploadVideoFile = new File(videoFile.getAbsolutePath() + ".zip");
                            if (uploadVideoFile.exists()) {
                                uploadVideoFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadVideoFile.getAbsolutePath(), videoFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            uploadVideoFile = videoFile;
                        }
                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        JsonParser parser = new JsonParser();
                                        JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                        dataObject.addProperty("video_key", fileData.getKey());
                                        dataObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        if (dataObject.has("zip_password")) {
                                            uploadVideoFile.deleteOnExit();
                                        }
                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());

                                        // Status 3 then the send, with control type 6 as in every
                                        // video send here.
                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 3);
                                        chatMessage.setMsg(dataObject.toString());
                                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 6);
                                        MqttMessage message1 = new MqttMessage();
                                        JsonObject jsonObject1 = new JsonObject();
                                        jsonObject1.addProperty("user_id", contact.getAccountName());
                                        jsonObject1.addProperty("type", 6);
                                        message1.setPayload(jsonObject1.toString().getBytes());
                                        DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));

                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception error) {
                                MqttMessage message1 = new MqttMessage();
                                JsonObject jsonObject1 = new JsonObject();
                                jsonObject1.addProperty("user_id", contact.getAccountName());
                                jsonObject1.addProperty("type", 6);
                                message1.setPayload(jsonObject1.toString().getBytes());
                                DataManager.getInstance().getDownloadingVideoMessage().remove(chatMessage.getId());
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadVideoFile, new FileManager.MultipartProgressListener() {
                            @Override
                            public void transferred(long bytes, int progress) {
                                Log.i(TAG, bytes + " x " + progress);

                                MqttMessage message1 = new MqttMessage();
                                JsonObject jsonObject1 = new JsonObject();
                                jsonObject1.addProperty("user_id", contact.getAccountName());
                                jsonObject1.addProperty("type", 6);
                                message1.setPayload(jsonObject1.toString().getBytes());

                                DataManager.getInstance().getDownloadingVideoMessage().put(chatMessage.getId(), 50 + progress / 2);
                                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(String.format("user/%s/MessageBox", fromAccount), message1));
                            }
                        });
                    } else if (chatMessage.getStatus() == 3) {
                        // Status 3: the message only needs sending.
                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 6);
                    }


                }
            }
        }
    }

    /**
     * Pending personal audio: status 0 zips voice_path when a password exists and uploads it, then
     * stores voice_key and voice_url, sets status 1 and sends with control type 5; status 1 only
     * sends.
     */
    private void resentPersonalAudio() {
        HashMap<String, ArrayList<ChatMessage>> messages = mDBManager.getUnsentAudioMessage();
        for (String fromAccount : messages.keySet()) {
            Contact contact = mDBManager.getContactByAccountName(fromAccount);
            if (contact == null) {
                continue;
            }
            ArrayList<ChatMessage> chatMessages = messages.get(fromAccount);
            for (int index = 0; index < chatMessages.size(); index++) {
                ChatMessage chatMessage = chatMessages.get(index);
                if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    if (chatMessage.getStatus() == 0) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                        File audioFile = new File(dataObject.get("voice_path").getAsString());
                        File uploadAudioFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();
                            uploadAudioFile = new File(audioFile.getAbsolutePath() + ".zip");
                            if (uploadAudioFile.exists()) {
                                uploadAudioFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadAudioFile.getAbsolutePath(), audioFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                // A zip failure returns from the whole method for this pass.
                                return;
                            }
                        } else {
                            uploadAudioFile = audioFile;
                        }
                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData fileData = (FileData) data;

                                        if (chatMessage == null) {
                                            return;
                                        }
                                        // dataObject here is still the outer JSON parsed before
                                        // the upload; the local of the same name is declared
                                        // afterwards.
                                        if (dataObject.has("zip_password")) {
                                            uploadAudioFile.deleteOnExit();
                                        }
                                        JsonParser parser = new JsonParser();
                                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                                        dataObject.addProperty("voice_key", fileData.getKey());
                                        dataObject.addProperty("voice_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());

                                        // Status 1 is stored before the send, so a failed send
                                        // leaves only the send for the next pass.
                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 1);

                                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 5);
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception error) {

                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadAudioFile, new FileManager.MultipartProgressListener() {
                            @Override
                            public void transferred(long bytes, int progress) {
                                Log.i(TAG, bytes + " x " + progress);
                            }
                        });
                    } else if (chatMessage.getStatus() == 1) {
                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 5);
                    }
                }
            }
        }
    }

    /**
     * Pending personal images, with the same three-step chain and statuses as resentGroupImage;
     * senders without a local contact are skipped.
     */
    private void resentPersonalImage() {
        HashMap<String, ArrayList<ChatMessage>> messages = mDBManager.getUnsentImageMessage();
        for (String fromAccount : messages.keySet()) {
            Contact contact = mDBManager.getContactByAccountName(fromAccount);
            if (contact == null) {
                continue;
            }
            ArrayList<ChatMessage> images = messages.get(fromAccount);

            for (int index = 0; index < images.size(); index++) {
                ChatMessage chatMessage = images.get(index);
                if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 900000L) {
                    NotifyUtil.showMqttMessageFailNotify(secureCommApplication, account);
                } else {
                    if (chatMessage.getStatus() == 0) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                        File imageFile = new File(dataObject.get("image_path").getAsString());
                        File thumbFile = new File(dataObject.get("thumb_path").getAsString());
                        File uploadImageFile;
                        File uploadThumbFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();

                            // The thumbnail is zipped before the image; a failure on either
                            // returns from the whole method.
                            uploadThumbFile = new File(thumbFile.getAbsolutePath() + ".zip");
                            if (uploadThumbFile.exists()) {
                                uploadThumbFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadThumbFile.getAbsolutePath(), thumbFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                            uploadImageFile = new File(imageFile.getAbsolutePath() + ".zip");
                            if (uploadImageFile.exists()) {
                                uploadImageFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadImageFile.getAbsolutePath(), imageFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            uploadImageFile = imageFile;
                            uploadThumbFile = thumbFile;
                        }

                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        JsonParser parser = new JsonParser();
                                        // The thumbnail stage starts from getOriMsg, adds
                                        // thumb_key and preview_image_url, and stores the result
                                        // with setMsg and in the database before setting status 1.
                                        JsonObject dataObject = parser.parse(chatMessage.getOriMsg()).getAsJsonObject();
                                        dataObject.addProperty("thumb_key", fileData.getKey());
                                        dataObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        Log.d(TAG, "resent data:" + dataObject.toString());
                                        chatMessage.setMsg(dataObject.toString());
                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 1);

                                        if (dataObject.has("zip_password")) {
                                            uploadThumbFile.deleteOnExit();
                                        }

                                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object data) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        FileData fileData = (FileData) data;
                                                        JsonParser parser = new JsonParser();
                                                        // The image stage reads the JSON the thumbnail stage
                                                        // just passed to setMsg, so thumb_key and
                                                        // preview_image_url stay alongside image_key.
                                                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                                                        dataObject.addProperty("image_key", fileData.getKey());
                                                        dataObject.addProperty("original_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                                                        // Status 2 is written before sending, so a failed
                                                        // send resumes from the send-only branch.
                                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 2);

                                                        if (dataObject.has("zip_password")) {
                                                            uploadImageFile.deleteOnExit();
                                                        }
                                                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 4);
                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception error) {

                                            }
                                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadImageFile, (bytes, progress) -> Log.i(TAG, bytes + " x " + progress));
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception error) {

                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadThumbFile, (bytes, progress) -> Log.i(TAG, bytes + " x " + progress));
                    } else if (chatMessage.getStatus() == 1) {
                        JsonParser parser = new JsonParser();
                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                        // Status 1 on entry: only image_path is zipped, when needed, and uploaded.
                        File imageFile = new File(dataObject.get("image_path").getAsString());
                        File uploadImageFile;
                        if (dataObject.has("zip_password")) {
                            String zipPassword = dataObject.get("zip_password").getAsString();

                            uploadImageFile = new File(imageFile.getAbsolutePath() + ".zip");
                            if (uploadImageFile.exists()) {
                                uploadImageFile.delete();
                            }
                            try {
                                ZipUtil.zipFile(uploadImageFile.getAbsolutePath(), imageFile, zipPassword);
                            } catch (ZipException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            uploadImageFile = imageFile;
                        }

                        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        JsonParser parser = new JsonParser();
                                        // The update builds on getMsg, the stored JSON, and adds
                                        // image_key and original_image_url to it.
                                        JsonObject dataObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
                                        dataObject.addProperty("image_key", fileData.getKey());
                                        dataObject.addProperty("original_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        mDBManager.updateMessageById(chatMessage.getId(), dataObject.toString());
                                        mDBManager.updateMessageStatusById(chatMessage.getId(), 2);
                                        if (dataObject.has("zip_password")) {
                                            uploadImageFile.deleteOnExit();
                                        }
                                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 4);
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception error) {

                            }
                        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), uploadImageFile, new FileManager.MultipartProgressListener() {
                            @Override
                            public void transferred(long bytes, int progress) {
                                Log.i(TAG, bytes + " x " + progress);
                            }
                        });
                    } else if (chatMessage.getStatus() == 2) {
                        // Status 2: both uploads are done and only the send remains.
                        sendMessagePresenter.sendMessageById(contact, chatMessage.getId(), 4);
                    }
                }
            }
        }
    }

    /**
     * Records video upload progress reported by a presenter and asks the MQTT client to refresh at
     * most once every two seconds. A repeated percentage is ignored; a value above 100 marks the
     * upload finished, so the entry is removed and a refresh forced; 100 itself always refreshes.
     * Example: reports at 0 ms (40), 500 ms (45) and 2,600 ms (50) are all stored, but only the
     * first and the last refresh, since 500 is not more than 2,000 ms after 0.
     */
    @Override
    public void setVideoUploadingProgress(long id, int percentage, boolean isGroup) {
        if (isGroup) {
            // The stored Integer is unboxed against the int percentage, so == compares numbers,
            // not references.
            if (DataManager.getInstance().getUploadVideoGroupMessage().get(id) != null && DataManager.getInstance().getUploadVideoGroupMessage().get(id) == percentage) {
                return;
            }
            // Values above 100 are a completion signal rather than a percentage, so the entry is
            // dropped instead of stored.
            if (percentage > 100) {
                DataManager.getInstance().getUploadVideoGroupMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }
            DataManager.getInstance().getUploadVideoGroupMessage().put(id, percentage);

            // The check uses the shared lastNotifyTime, so a recent refresh for any upload delays
            // this one, unless the value is exactly 100.
            if (percentage == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }
        } else {
            // Personal uploads follow the same rules in DataManager's upload-video map.
            if (DataManager.getInstance().getUploadVideoMessage().get(id) != null && DataManager.getInstance().getUploadVideoMessage().get(id) == percentage) {
                return;
            }
            if (percentage > 100) {
                DataManager.getInstance().getUploadVideoMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }

            DataManager.getInstance().getUploadVideoMessage().put(id, percentage);

            if (percentage == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }
        }
    }

    /**
     * Same rules for file uploads, kept in DataManager's uploading-file maps and sharing
     * lastNotifyTime with the video callback.
     */
    @Override
    public void setFileUploadingProgress(long id, int percentage, boolean isGroup) {
        if (isGroup) {
            if (DataManager.getInstance().getUploadingFileGroupMessage().get(id) != null && DataManager.getInstance().getUploadingFileGroupMessage().get(id) == percentage) {
                return;
            }
            // As for videos, a value above 100 removes the entry and forces a refresh.
            if (percentage > 100) {
                DataManager.getInstance().getUploadingFileGroupMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }
            DataManager.getInstance().getUploadingFileGroupMessage().put(id, percentage);

            if (percentage == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }
        } else {
            if (DataManager.getInstance().getUploadingFileMessage().get(id) != null && DataManager.getInstance().getUploadingFileMessage().get(id) == percentage) {
                return;
            }
            if (percentage > 100) {
                DataManager.getInstance().getUploadingFileMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }
            DataManager.getInstance().getUploadingFileMessage().put(id, percentage);

            if (percentage == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }
        }
    }

    /**
     * The remaining callbacks have empty bodies: errors, toasts, room refreshes, timeouts and
     * send, schedule and pin results reported by the presenters are ignored by this handler.
     */
    @Override
    public void showErrorToast() {

    }

    @Override
    public void toastMessage(int messsageId) {
    }

    @Override
    public void refreshRoomUI() {

    }

    @Override
    public void resendTimeOut() {

    }

    @Override
    public void saveMessageDone() {

    }

    @Override
    public void sendMessageSuccess() {

    }

    @Override
    public void deliveryComplete() {

    }

    @Override
    public void deleteScheduleMessageFail(int status, int messageStatus) {

    }

    @Override
    public void deleteScheduleMessageSuccess() {

    }

    @Override
    public void sendScheduleMessageSuccess(long scheduleMessageId) {

    }

    @Override
    public void sendScheduleMessageFail(int status, int messageStatus) {

    }

    @Override
    public void sendPinMessageSuccess() {

    }


}
