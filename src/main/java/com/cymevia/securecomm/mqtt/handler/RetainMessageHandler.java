/*
 * Serializes the handling of per-account updates for groups, user profiles, group announcements
 * and remote controls: addMessage drops a payload equal to the last one seen for its topic, queues
 * the rest and starts a worker thread that takes one entry at a time, routes it by topic type and
 * stops when the queue is empty. While a handler runs, including the asynchronous API requests it
 * starts, it keeps the shared volatile handleMessage flag set, and the worker sleeps until the
 * flag is cleared before taking the next entry. Results of AccountManager requests are compared
 * with the per-account database, changed values are written back, and changes are posted as events
 * through the MQTT client's addEventQueue. triggerGetRetainMessage throttles the periodic refresh:
 * queued announce and remote-control fetches run at most once a minute, and a full contact-profile
 * and chatroom sync at most once an hour.
 */
package com.cymevia.securecomm.mqtt.handler;

import android.util.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.AnnounceKey;
import com.cymevia.securecomm.api.account.data.AccountData;
import com.cymevia.securecomm.api.account.data.AnnounceData;
import com.cymevia.securecomm.api.account.data.Announcements;
import com.cymevia.securecomm.api.account.data.CloudContactData;
import com.cymevia.securecomm.api.account.data.CloudContactDatas;
import com.cymevia.securecomm.api.account.data.DisplayNames;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.api.account.data.RemoteControls;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.mqtt.data.PersonalAnnounceContent;
import com.cymevia.securecomm.mqtt.data.RetainMessageData;
import com.cymevia.securecomm.mqtt.data.UserProfile;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ContactUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are per account and cached in instanceMap. The fields below are read and written from
 * the worker thread, RxJava schedulers and API callback threads. Apart from the two synchronized
 * methods, only messageQueue and the messageThread reference it guards are accessed under a lock.
 */
public class RetainMessageHandler {
    private static final String TAG = "RetainMessageHandler";
    /**
     * Maps an account name to its handler; getInstance fills it lazily and clearAllInstances
     * empties it.
     */
    private static HashMap<String, RetainMessageHandler> instanceMap = new HashMap<>();
    String account;
    MqttClientManager mqttClient;
    private SecureCommDBManager mDBManager;
    private JsonParser jsonParser;
    private SecureCommApplication secureCommApplication;
    /**
     * Busy flag shared with the worker thread. A handler sets it true on entry and must set it
     * false on every exit path, including inside asynchronous callbacks. While it is true,
     * MessageThread keeps sleeping in one-second steps and the rest of the queue waits.
     */
    private volatile boolean handleMessage = false;
    /**
     * True while the synchronized announcement saver stores one group announcement. The
     * direct-follow branch of the queued announce handler polls it every second before it records
     * the new last id.
     */
    private boolean handleAnnounce = false;
    private Gson gson;
    /**
     * Gates two things: writing the last id after a directly handled announcement, and fetching
     * further announcement pages. The only assignment in this class sets it true at the start of
     * the queued group-announce handler. As a result, handleGroupAnnounce(long) pages further only
     * after such a run has happened.
     */
    private boolean saveLastID = false;
    /**
     * Last payload seen per topic, which addMessage uses to drop a repeat. A null payload is
     * stored but never matches the check, so entries queued with a null payload (as by
     * getAnnounceAndRemoteControllerRetainMessage) are queued every time.
     */
    private HashMap<String, String> messageCacheHashMap;
    private ArrayList<Announcements> askKeyArray;
    /**
     * Both timestamps stay -1 until the first triggerGetRetainMessage call sets them to the
     * current sync time. The first full fetch therefore waits an hour after that call, and the
     * first announce fetch waits a minute.
     */
    private long lastGetAnnounceTopicTime = -1;
    private long lastGetAllTopicTime = -1;
    private MessageThread messageThread;
    /**
     * Pending entries, taken in arrival order. Its monitor also guards the messageThread
     * reference, so a producer and the finishing worker agree on whether a thread is running.
     */
    private final Queue<RetainMessageData> messageQueue = new LinkedList<>();
    private boolean fGetControlId = false;
    private boolean fGetPersonalID = false;
    private boolean fGetAnnounceID = false;
    private boolean fGetSysControlID = false;
    /**
     * Page size passed to getGroupAnnouncement. Both announcement paging loops request at most
     * this many items per call, starting after the stored last id.
     */
    private int ANNOUNCE_NUMBER = 50;
    private HashMap<Long, HashMap<String, ArrayList<Long>>> groupSetKeyMap = new HashMap<>();

    /**
     * Captures the per-account client and database managers once; some methods below call
     * SecureCommDBManager.getInstance(account) again instead of using mDBManager.
     */
    private RetainMessageHandler(String account) {
        this.account = account;
        secureCommApplication = SecureCommApplication.getInstance();
        mqttClient = MqttClientManager.getInstance(account);
        mDBManager = SecureCommDBManager.getInstance(account);
        jsonParser = new JsonParser();
        messageCacheHashMap = new HashMap<>();
        askKeyArray = new ArrayList<>();
        gson = new Gson();
    }

    /**
     * Only forgets the cached handlers. A worker thread or pending callback of a dropped instance
     * keeps running on that instance's own state, and the next getInstance builds a new handler
     * with empty caches.
     */
    public static void clearAllInstances() {
        instanceMap.clear();
    }

    /**
     * Creates the handler on the first request for an account, and also replaces an entry that
     * maps to null.
     */
    public static RetainMessageHandler getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            RetainMessageHandler retainMessageHandler = new RetainMessageHandler(account);
            instanceMap.put(account, retainMessageHandler);
        }
        return instanceMap.get(account);
    }

    /**
     * After this call, the next addMessage for any topic is queued even when its payload equals
     * the one handled before.
     */
    public void clearMessageCacheHashMap() {
        messageCacheHashMap.clear();
    }

    /**
     * Enqueues one entry and makes sure a worker is running. Example: two entries arrive for topic
     * chatroom/5/Title with payload A. The first is queued and cached; the second matches the
     * cache and returns before taking the lock. A later payload B is queued and replaces the
     * cached A.
     */
    public void addMessage(RetainMessageData messageData) {
        if (messageData == null) {
            return;
        }
        // Prevent duplicates
        if (messageCacheHashMap.get(messageData.getTopic()) != null &&
                messageCacheHashMap.get(messageData.getTopic()).equals(messageData.getPayloadString())) {
            return;
        }
        // Add messages to the queue
        synchronized (messageQueue) {
            // The add and the thread check share one critical section with the worker's
            // empty-queue exit, so an entry cannot be left in the queue without a live worker.
            messageQueue.add(messageData);
            // Check the thread status to avoid multiple threads from being opened at the same time
            if (messageThread == null || messageThread.isAlive() == false) {
                messageThread = new MessageThread();
                messageThread.start();
            }
        }
        // The payload is cached only after the entry is queued; from then on, an identical payload
        // for this topic is dropped.
        messageCacheHashMap.put(messageData.getTopic(), messageData.getPayloadString());
    }

    /**
     * Worker loop. While handleMessage is false, it takes one entry, routes it by topic type and
     * then sleeps one second. While a handler is still busy, it sleeps in one-second steps without
     * taking entries. Example: three entries that are handled synchronously take at least about
     * three seconds to drain.
     */
    private class MessageThread extends Thread {
        public void run() {
            while (true) {
                if (handleMessage == false) {
                    RetainMessageData entry = null;
                    synchronized (messageQueue) {
                        if (messageQueue.size() > 0) {
                            entry = messageQueue.poll();
                        } else {
                            messageThread = null;
                        }
                    }
                    // An empty queue ends the thread instead of waiting, and the next addMessage
                    // call sees no running thread and starts another.
                    if (entry == null)
                        return;
                    // Dispatch the entry to its handler according to the topic type
                    switch (MqttMessageUtil.handleTopic(entry.getTopic())) {
                        // Routing uses MqttMessageUtil.handleTopic; topic types without a case
                        // here are taken off the queue and dropped. Each handler sets
                        // handleMessage itself, so when an asynchronous handler returns, the flag
                        // is already true at the loop's next check.
                        case GroupTitle:
                            handleGroupTitle(entry);
                            break;
                        case GroupMemberList:
                            handleGroupMemberList(entry);
                            break;
                        case UserProfile:
                            handleUserProfile(entry);
                            break;
                        case GroupAnnounce:
                            handleGroupAnnounce(entry);
                            break;
                        case RemoteControl:
                            handleRemoteControlByNewApi(entry);
                            break;
                    }
                } else {
                    // The continue skips the trailing sleep below, so a busy handler is polled
                    // once per second. An interrupt is printed and the wait resumes.
                    try {
                        Log.d(TAG, "handleing message:" + Thread.currentThread().getName());
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                // Pause between two handled entries, taken even when the handler finished
                // synchronously.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Create the group locally if it does not exist yet and fetch its messages
     * */
    private void handleGroup(long groupId) {
        // Acts only when the group row is missing. It creates a row with empty fields and a last
        // argument of 1, then asks HaveNewMessageHandler to check chatroom/<id>/MessageBox so the
        // new group's messages are fetched. Example: unknown id 42 gives topic
        // chatroom/42/MessageBox; a known id does nothing.
        if (SecureCommDBManager.getInstance(account).getGroupInfoById(groupId) == null) {
            SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1);
            String topic = String.format("chatroom/%s/MessageBox", groupId);
            HaveNewMessageHandler.getInstance(account).checkGetMessage(topic);
        }
    }

    /*
     * Update the group photo
     * */
    private void handleGroupPhoto(long id, String newKey) {
        // Applies a group photo key from chatroom data; groups that do not exist locally are
        // ignored.
        GroupInfo groupInfo = mDBManager.getGroupInfoById(id);
        if (groupInfo == null) return;
        // A null key marks the photo as removed: -1 is stored and the local group thumbnail is
        // deleted.
        if (newKey == null) {
            mDBManager.updateGroupPhotoKey(id, "-1");
            PictureUtil.deleteGroupThumbFile(secureCommApplication, id, account);
        } else {
            // A download starts only when a key is stored and differs from the new one; this
            // method writes no new key itself. Example: stored abc and new xyz downloads; stored
            // abc and new abc does nothing; a stored null does nothing.
            if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().equals(newKey)) {
                PictureUtil.downloadGroupPhotoFile(secureCommApplication, groupInfo.getId(), newKey, account);
            }
        }
    }

    /*
     * Update the group background picture
     * */
    private void handleGroupBackground(long id, String newKey) {
        // Same rule as the photo key, except that a null key only stores -1 and deletes no local
        // file. A differing key downloads the background through PictureUtil.
        GroupInfo groupInfo = mDBManager.getGroupInfoById(id);
        if (groupInfo == null) return;
        if (newKey == null) {
            mDBManager.updateGroupBackgroundKey(id, "-1");
        } else {
            if (groupInfo.getBackgroundKey() != null && !groupInfo.getBackgroundKey().equals(newKey)) {
                PictureUtil.downloadGroupBackgroundFile(groupInfo.getId(), newKey, account);
            }
        }
    }

    /*
     * Update the group title
     * */
    private void handleGroupTitle(long groupId, String title) {
        // Updates the group name from chatroom data when the new title is non-empty and differs
        // from the stored name, then posts an event on chatroom/<id>/Title with an empty payload.
        // A missing group or an empty title changes nothing.
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (!title.isEmpty() && !groupInfo.getGroupName().equals(title)) {
            mDBManager.updateGroupTitle(groupId, title);
            mqttClient.addEventQueue(account, String.format("chatroom/%s/Title", groupId), "");
        }
    }

    /**
     * Queued handler for a title topic. The group id is the second segment of the topic, e.g.
     * chatroom/42/Title gives 42. An unknown group or an empty payload ends handling at once.
     */
    private void handleGroupTitle(RetainMessageData entry) {
        handleMessage = true;
        String topic = entry.getTopic();
        long groupId = Long.parseLong(topic.split("/")[1]);
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        String title = entry.getPayloadString();
        if (groupInfo == null || title.isEmpty()) {
            handleMessage = false;
            return;
        }
        try {
            // The payload must be a JSON object with a key_id field; its value replaces the stored
            // group hash id when the two differ. A non-JSON payload or a missing key_id throws
            // here and ends handling with the flag cleared.
            JsonObject content = new JsonParser().parse(title).getAsJsonObject();
            if (groupInfo.getHashId() != content.get("key_id").getAsLong()) {
                mDBManager.updateGroupHashId(groupId, content.get("key_id").getAsLong());
            }
        } catch (Exception e) {
            Log.d(TAG, title);
            handleMessage = false;
            return;
        }
        if (groupInfo.getGroupName().equals(title) == false) {
            mDBManager.updateGroupTitle(groupId, title);
            mqttClient.addEventQueue(account, topic, entry.getPayloadString());
        }
        handleMessage = false;
    }

    /*
     * API Get group member information list
     * */
    private void updateGroupMemberList(ArrayList<Long> groupId) {
        // Requests the members of several rooms in one call on the io scheduler and handles the
        // reply on the single scheduler. A status other than 1 or an empty rooms array does
        // nothing, and errors are only printed.
        AccountManager.getInstance().getChatroomMember(account, PreferenceUtil.getInstance().getToken(account), groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(object -> {
                    if (object.getInt("status") == 1) {
                        JSONArray roomsArray = object.optJSONArray("rooms");
                        if (roomsArray != null && roomsArray.length() > 0) {
                            for (int i = 0; i < roomsArray.length(); i++) {
                                JSONObject room = roomsArray.getJSONObject(i);
                                // For each room, the remembered modify time is written first, then
                                // the members and bots. A room without roomId yields 0; the
                                // modify-time step skips it, and the list steps look it up as
                                // group 0.
                                handleGroupMemberModifyTime(room.optLong("roomId", 0L));
                                handleGroupMemberList(room.optLong("roomId", 0L), room.optJSONArray("members"));
                                handleGroupBotsList(room.optLong("roomId", 0L), room.optJSONArray("bots"));
                            }
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                });
    }

    /*
     * Handle group update time
     * */
    private LongSparseArray<Long> groupMemberModifyTime = new LongSparseArray<>();

    /**
     * Writes the memberMtime that checkGroupMemberList remembered for this group, so the local
     * modify time advances only after the member request has answered. The value is read from the
     * groupMemberModifyTime array declared above, keyed by group id; a group with no remembered
     * value is left as it is.
     */
    private void handleGroupMemberModifyTime(long groupId) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (groupId == 0L) return;
        Long modifyTime = groupMemberModifyTime.get(groupId);
        if (modifyTime != null)
            mDBManager.updateGroupMemberModifyTime(groupId, modifyTime);
    }

    /*
     * handle group member list
     * */
    private void handleGroupMemberList(long groupId, JSONArray memberArray) {
        // Stores the member array only if its JSON text differs from the stored list, so a
        // reordered or reformatted array counts as a change. A missing group or a null array is
        // ignored. A change is announced on chatroom/<id>/Memberlist with an empty payload.
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null || memberArray == null) return;
        String memberList = memberArray.toString();
        if (groupInfo.getMemberList().equals(memberList) == false) {
            // Update member information
            mDBManager.updateGroupMember(groupId, memberList);
            mqttClient.addEventQueue(account, String.format("chatroom/%s/Memberlist", groupId), "");
        }
    }
    /**
     * Bots are compared the same way as members and announced on the same Memberlist topic. Id 0,
     * unknown groups, null arrays and empty arrays return early, so an empty array leaves the
     * stored bot list unchanged.
     */
    private void handleGroupBotsList(long groupId, JSONArray botsArray) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupId == 0L || groupInfo == null || botsArray == null || botsArray.length() == 0)
            return;
        String botsList = botsArray.toString();
        if (groupInfo.getBotIds() == null || !groupInfo.getBotIds().equals(botsList)) {
            mDBManager.updateGroupBots(groupId, botsList);
            mqttClient.addEventQueue(account, String.format("chatroom/%s/Memberlist", groupId), "");
        }
    }

    /**
     * Converts objects carrying userName into objects with user_name and client 1, and makes sure
     * each account exists as a contact. Example: [{"userName":"a"}] becomes
     * [{"user_name":"a","client":1}]. Elements without userName are skipped by the empty catch.
     */
    private String getTransferMemberList(JSONArray memberArray) {
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < memberArray.length(); i++) {
            try {
                String acc = memberArray.getJSONObject(i).getString("userName");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_name", acc);
                jsonObject.put("client", 1);
                newArray.put(jsonObject);
                checkContact(acc);
            } catch (Exception e) {
            }
        }
        return newArray.toString();
    }

    /**
     * Adds an unknown account as a contact whose display name is the account name. It also
     * requests the profile from the API unless the account is this handler's own.
     */
    private void checkContact(String accountName) {
        if (mDBManager.getContactByAccountName(accountName) == null) {
            Contact contact = mDBManager.addContact(accountName, accountName, "", 0, false,false);
            if (!accountName.equals(account))
                mqttClient.getUserProfileFromAPI(contact.getAccountName());
        }
    }

    /**
     * Does not read the payload. It only starts the asynchronous getChatroomData request for the
     * group in the topic and clears the flag right away, so the worker does not wait for that
     * reply.
     */
    private void handleGroupMemberList(RetainMessageData entry) {
        handleMessage = true;
        long groupId = Long.parseLong(entry.getTopic().split("/")[1]);
        getChatroomData(groupId);
        handleMessage = false;
    }

    /*
     * Handles personal data retrieval results
     * */
    private void handleUserProfile(RetainMessageData entry) {
        // Queued handler for a user profile topic. A parse failure is logged, reported to
        // Crashlytics and ends handling; a null result also ends it.
        handleMessage = true;
        UserProfile userProfile;
        try {
            userProfile = DataManager.fromJson(gson, entry.getPayloadString(), UserProfile.class);
        } catch (Exception e) {
            Log.d(TAG, entry.getPayloadString());
            FirebaseCrashlytics.getInstance().recordException(e);
            handleMessage = false;
            return;
        }
        if (userProfile == null) {
            handleMessage = false;
            return;
        }

        // The second topic segment is the account name of the profile owner. Unknown contacts and
        // bot accounts are left untouched.
        String from = entry.getTopic().split("/")[1];
        Contact contact = mDBManager.getContactByAccountName(from);
        if (contact != null  && !contact.isBotAccount()) {
            // Refresh the photo if its key changed or the local thumbnail is missing
            if (userProfile.getPhoto() != null && (!userProfile.getPhoto().equals(contact.getPhotoKey()) || !userProfile.getPhoto().isEmpty() && !(new File(PictureUtil.getThumbPath(contact.getAccountName(), "s", account)).exists()))) {
                // Examples with stored key k1: new key k2 downloads k2; new key k1 with the small
                // thumbnail file missing downloads again; an empty new key deletes all thumbnails
                // and stores the empty key. An empty new key with an empty stored key does
                // nothing, because the missing-file test requires a non-empty key.
                if (userProfile.getPhoto().isEmpty()) {
                    PictureUtil.deleteAllThumbFile(secureCommApplication, from, account);
                    mDBManager.updatePhotoKey(from, userProfile.getPhoto());
                    GlobalData.getInstance(account).refreshContact(from);
                } else {
                    PictureUtil.downloadPhotoFile(secureCommApplication, from, null, userProfile.getPhoto(), account);
                }
            }
            // Update display name
            if (userProfile.getNickname() != null && !userProfile.getNickname().isEmpty() && !userProfile.getNickname().equals(contact.getDisplayName())) {
                // Only a nickname change forwards the profile to the event queue; the other
                // updates below just refresh the cached contact in GlobalData.
                mDBManager.updateDisplayName(contact, userProfile.getNickname());
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                mqttClient.addEventQueue(account, entry.getTopic(), entry.getPayloadString());
            }

            //Verify & Update default_key_create_date
            if (userProfile.getDefault_key_create_date() != contact.getDefaultKeyCreateDate()) {
                // A different default key creation date is stored, and in the same step the
                // contact's encode hash id is reset to 0.
                mDBManager.updateDefaultKeyCreateDate(contact, userProfile.getDefault_key_create_date());
                mDBManager.updateContactEncodeHashID(contact.getId(), 0L);
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
            }

            //Verify & Update status_message
            if (!userProfile.getBio().equals(contact.getStatusMessage())) {
                // getBio is dereferenced without a null check, so this step requires the parsed
                // profile to carry a bio.
                mDBManager.updateStatusMessage(contact.getId(), userProfile.getBio());
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
            }
            //Verify & Update userId
            if (contact.getUserId() <= 0) {
                // The user id is filled in only while the local one is zero or negative; a
                // positive local id is not overwritten.
                mDBManager.setContactUserId(contact.getAccountName(), userProfile.getUserId());
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
            }

        }
        handleMessage = false;
    }

    /*
     * Handle a group announcement received as retain message
     * */
    private void handleGroupAnnounce(RetainMessageData entry) {
        // Queued handler for a group announce topic. Examples with stored last id 10: received id
        // 11 is handled from the payload itself and 11 is stored. Received id 15 means 11 to 14
        // were missed, so up to ANNOUNCE_NUMBER announcements after 10 are fetched. Received 10 or
        // lower is ignored. A stored -1 only records the received id.
        handleMessage = true;
        saveLastID = true;
        Announcements messageData;
        messageData = DataManager.fromJson(gson, entry.getPayloadString(), Announcements.class);
        long groupId = Long.parseLong(entry.getTopic().split("/")[1]);
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null || messageData == null) {
            handleMessage = false;
            return;
        }
        Log.d(TAG, "getGroupAnnouncement:" + groupInfo.getLastAnnounceId() + " x " + messageData.getId());
        if (groupInfo.getLastAnnounceId() == -1) {
            // No last announce id yet: only record the received one
            mDBManager.updateGroupLastAnnounceID(groupId, messageData.getId());
            handleMessage = false;
        } else if (messageData.getId() - groupInfo.getLastAnnounceId() == 1) {
            // The received id directly follows the current last id, so handle the received data itself
            handleGroupAnnounce(entry.getTopic(), entry.getPayloadString(), groupInfo, messageData, true);
            // The saver runs on this thread and clears handleAnnounce before it returns, so this
            // loop continues only while a call from another thread has set the flag again.
            while(handleAnnounce){
                try {
                    Thread.sleep(1000);
                    Log.d(TAG, "handling group announce 1:" + Thread.currentThread().getName());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // saveLastID was set true at the start of this method, so the received id is written
            // here once the saver has finished.
            if (saveLastID) {
                mDBManager.updateGroupLastAnnounceID(groupId, messageData.getId());
            }
            handleMessage = false;
        } else if (messageData.getId() > groupInfo.getLastAnnounceId()) {
            // Announcements were missed: fetch them from the API and handle them by type
            AccountManager.getInstance().getGroupAnnouncement(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    // Every branch of this callback either clears handleMessage or re-enters this
                    // handler, which keeps the flag set; a failed request clears it too.
                    AnnounceData datas = (AnnounceData) object;
                    if (datas.getStatus() == 1) {
                        // Special handling of no record
                        if (groupInfo.getLastAnnounceId() == 0) {
                            // With a stored last id of 0, the server's latest id is recorded and
                            // no announcement is handled.
                            mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), datas.getLast());
                            handleMessage = false;
                            return;
                        }
                        // An empty page also just records the server's latest id.
                        if (datas.getAnnouncements() == null || datas.getAnnouncements().length <= 0) {
                            mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), datas.getLast());
                            handleMessage = false;
                            return;
                        }
                        // The final element's id becomes the new stored last id after the loop,
                        // whatever that element's type.
                        long lastHandledAnnounce = datas.getAnnouncements()[datas.getAnnouncements().length - 1].getId();
                        //  Store handled keyid
                        HashMap<Long, Announcements> keyAnnounce = new HashMap<>();
                        int announceLength = datas.getAnnouncements().length;
                        Log.d(TAG, "HandleGroupAnnounce(): announceLength = " + datas.getAnnouncements().length);
                        // Listed types go to the synchronized saver, and type 14 is filtered
                        // below. Types 31, 32 and other types are skipped, but the last id stored
                        // after the loop still covers them.
                        for (int i = 0; i < announceLength; i++) {
                            Announcements announce = datas.getAnnouncements()[i];
                            switch (announce.getType()) {
                                case 17:
                                case 18:
                                case 11:
                                case 12:
                                case 13:
                                case 23:
                                case 26:
                                case 27:
                                case 28:
                                case 70:
                                    handleGroupAnnounce(entry.getTopic(), entry.getPayloadString(), groupInfo, datas.getAnnouncements()[i], i == announceLength - 1);
                                    break;
                                case 14:
                                    // Handle only the first key announcement addressed to this account per key id
                                    GroupAnncounceContent contentObj = DataManager.fromJson(gson, announce.getContent(), GroupAnncounceContent.class);
                                    // Type 14 content is parsed as JSON. It is handled only when
                                    // its message field equals this account and no type 14
                                    // announcement with the same key id was handled earlier in
                                    // this page; a second one for the same key id is skipped.
                                    if (contentObj == null) break;
                                    if (contentObj.getMessage().equals(account) && !keyAnnounce.containsKey(announce.getKeyId())) {
                                        keyAnnounce.put(announce.getKeyId(), announce);
                                        handleGroupAnnounce(entry.getTopic(), entry.getPayloadString(), groupInfo, datas.getAnnouncements()[i], i == announceLength - 1);
                                    }
                                    break;
                                case 31:
                                case 32:
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Set the last id currently handled
                        mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), lastHandledAnnounce);
                        // Fetch the next batch while the server still has newer announcements
                        if (lastHandledAnnounce < datas.getLast() && saveLastID) {
                            // Paging: re-entering reads the group again, so its stored last id is
                            // the end of this page. Example: stored 10, server last 130, received
                            // payload id 130. The page 11 to 60 stores 60; because 130 minus 60
                            // exceeds 1, the next page is requested. handleMessage stays true
                            // until the final page logs Finish.
                            Log.d(TAG, "HandleGroupAnnounce(): lastHandledAnnounce < datas.last = "
                                    + (lastHandledAnnounce < datas.getLast()));
                            handleGroupAnnounce(entry);
                        } else {
                            Log.d(TAG, "HandleGroupAnnounce(): Finish");
                            handleMessage = false;
                        }
                    } else if (datas.getStatus() == 51) {
                        //You are no longer a member of this group
                        mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), messageData.getId());
                        // The received id is stored as the last id, so this announcement is not
                        // requested again.
                        handleMessage = false;
                    } else {
                        handleMessage = false;
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    handleMessage = false;
                }
            }, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), groupInfo.getLastAnnounceId(), ANNOUNCE_NUMBER);
        } else {
            handleMessage = false;
        }
    }

    /**
     * Saves one group announcement as a group message of type 100 and marks it read. The method is
     * synchronized, so calls from the worker and from API callbacks run one at a time.
     */
    private synchronized void handleGroupAnnounce(String topic, String payload, GroupInfo groupInfo, Announcements announceData, boolean isLast) {
            // An announcement from a chat that sync marked as deleted still advances the last id
            // but is not saved; handleAnnounce is not touched on this path.
            if (isSyncToDelete(announceData)) {
                // already check
                mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), announceData.getId());
                return;
            }
        handleAnnounce = true;
        long id;
        // The announcement type is stored as the message status, and the group's last announce id
        // is set to this announcement's id. Type 18 differs from the types listed below only in
        // that it posts no event afterwards.
        switch (announceData.getType()) {
            case 18:
                // A duplicate-check result of -1 means no matching row exists, so only then is a
                // new message saved.
                if (mDBManager.checkGroupMessageDuplicate(announceData.getSender(), announceData.getId(), announceData.getStartDate()) == -1) {
                    id = mDBManager.saveGroupMessage(groupInfo.getId(), 100,
                            announceData.getId(), announceData.getSender(),
                            "", announceData.getContent(), 0,
                            0, "", announceData.getStartDate(), false,
                            0, SyncTimeUtil.getTime(), getDuedate(groupInfo), "",0);

                    mDBManager.updateGroupMessageStatusById(id, announceData.getType());
                    mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), announceData.getId());
                    mDBManager.markGroupMessageAsRead(id);
                }
                handleAnnounce = false;
                break;
            case 17:
            case 11:
            case 12:
            case 13:
            case 28:
            case 23:
            case 26:
            case 27:
            case 70:
                if (mDBManager.checkGroupMessageDuplicate(announceData.getSender(), Long.valueOf(announceData.getStartDate()), Long.valueOf(announceData.getId())) == -1L) {
                    id = mDBManager.saveGroupMessage(groupInfo.getId(), 100,
                            announceData.getId(), announceData.getSender(),
                            "", announceData.getContent(), 0,
                            0, "", announceData.getStartDate(), false,
                            0, SyncTimeUtil.getTime(), getDuedate(groupInfo), "",0);

                    mDBManager.updateGroupMessageStatusById(id, announceData.getType());
                    mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), announceData.getId());
                    mDBManager.markGroupMessageAsRead(id);
                }

                // The event is posted whether or not the message was new. It uses the triggering
                // entry's topic and payload, which are sys/Announce and null when called from
                // handleGroupAnnounce(long).
                mqttClient.addEventQueue(account, topic, payload);
                handleAnnounce = false;
                break;
            // Other types are only logged; the callers still record their id as the last announce
            // id.
            default:
                Log.d(TAG, "GroupAnnounce:" + payload);
                handleAnnounce = false;
                break;
        }
    }

    /*
     * MQTT receives personal message processing
     * */
    private void announceAction(String topic, String payload, Announcements messageData) {
        // Handles a personal or group announcement of type 5, whose subject and content are
        // decrypted, or type 1, which is stored as received. Sync-deleted chats return first. For
        // both types, expired and already stored announcements are dropped before anything is
        // created.
        if (isSyncToDelete(messageData)) {
            return;
        }
        Log.d(TAG, "announceAction: " + topic + " x " + payload);
        switch (messageData.getType()) {
            case 5:
                // If the current time after the expiration time, then do not save and display in the UI
                if (messageData.getEndDate() != 0 && messageData.getEndDate() < System.currentTimeMillis())
                    return;
                if (mDBManager.checkAnnounce(messageData.getId())) {
                    Log.d(TAG, "announce duplicated");
                    return;
                }
                // A chat room id of -1 means a personal announcement. A missing sender becomes a
                // contact, its nickname is fetched asynchronously and applied only for status 2,
                // and a chat room of kind 2 is looked up or created for it.
                if (messageData.getChatRoomId() == -1) {   // For missing Contact judgment
                    if (mDBManager.checkContact(messageData.getSender(), false) == false) {
                        // Not on the contact list to add
                        Contact contact = mDBManager.addContact(messageData.getSender().toLowerCase(), messageData.getSender(), "", 0, false,false);
                        // Judging contact's nickname and updating contact data
                        AccountManager.getInstance().checkAccountValid(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object object) {
                                AccountData result = (AccountData) object;
                                if (result.getStatus() == 2) {
                                    mDBManager.updateDisplayName(contact, result.getNickname());
                                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {

                            }
                        }, messageData.getSender());
                    }
                    // Fetch contact is needed after adding the above
                    Contact contact = mDBManager.getContactByAccountName(messageData.getSender());
                    Log.d(TAG, "announce Contact:" + contact);
                    // The contact is read again after the optional insert. The same kind value 2
                    // is used for lookup and for creation, so the room is found next time.
                    long chatRoomId = mDBManager.getChatRoomIdByAccountName(contact.getAccountName(), 2);
                    if (chatRoomId == -1) {
                        chatRoomId = mDBManager.createNewChatRoom(contact.getId(), 2);
                    }
                    Log.d(TAG, "announce chatroomId:" + chatRoomId);
                    // Text first, then attachments, each saved as its own announce record.
                    handleEncryptedAnnounceContent(chatRoomId, messageData, contact);
                    handleAnnounceAttachFile(chatRoomId, messageData, contact);
                } else {
                    // A group announcement needs the group to exist locally; otherwise nothing is
                    // saved, but the event below is still posted.
                    GroupInfo groupInfo = mDBManager.getGroupInfoById(messageData.getChatRoomId());
                    if (groupInfo != null) {
                        if (mDBManager.checkContact(messageData.getSender(), false) == false) {
                            // Not on the contact list to add
                            Contact contact = mDBManager.addContact(messageData.getSender().toLowerCase(), messageData.getSender(), "", 0, false,false);
                            // Judging contact's nickname and updating contact data
                            AccountManager.getInstance().checkAccountValid(new AccountManager.OnResponseListener() {
                                @Override
                                public void onRequestSuccess(Object object) {
                                    AccountData result = (AccountData) object;
                                    if (result.getStatus() == 2) {
                                        mDBManager.updateDisplayName(contact, result.getNickname());
                                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                                    }
                                }

                                @Override
                                public void onRequestFail(Exception e) {

                                }
                            }, messageData.getSender());
                        }
                        handleEncryptedAnnounceContent(groupInfo, messageData);
                        handleAnnounceAttachFile(groupInfo, messageData);
                    }
                }

                break;
            // Type 1 follows the same steps as type 5 but stores subject and content as received,
            // without decryption.
            case 1:
                // If the current time after the expiration time, then do not save and display in the UI
                if (messageData.getEndDate() != 0 && messageData.getEndDate() < System.currentTimeMillis())
                    return;
                if (mDBManager.checkAnnounce(messageData.getId())) {
                    Log.d(TAG, "announce duplicated");
                    return;
                }
                if (messageData.getChatRoomId() == -1) {   // For missing Contact judgment
                    if (mDBManager.checkContact(messageData.getSender(), false) == false) {
                        // Not on the contact list to add
                        Contact contact = mDBManager.addContact(messageData.getSender().toLowerCase(), messageData.getSender(), "", 0, false,false);
                        // Judging contact's nickname and updating contact data
                        AccountManager.getInstance().checkAccountValid(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object object) {
                                AccountData result = (AccountData) object;
                                if (result.getStatus() == 2) {
                                    mDBManager.updateDisplayName(contact, result.getNickname());
                                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {

                            }
                        }, messageData.getSender());
                    }
                    // Fetch contact is needed after adding the above
                    Contact contact = mDBManager.getContactByAccountName(messageData.getSender());
                    Log.d(TAG, "announce Contact:" + contact);
                    long chatRoomId = mDBManager.getChatRoomIdByAccountName(contact.getAccountName(), 2);
                    if (chatRoomId == -1) {
                        chatRoomId = mDBManager.createNewChatRoom(contact.getId(), 2);
                    }
                    Log.d(TAG, "announce chatroomId:" + chatRoomId);
                    handleAnnounceContent(chatRoomId, messageData, contact);
                    handleAnnounceAttachFile(chatRoomId, messageData, contact);
                } else {
                    GroupInfo groupInfo = mDBManager.getGroupInfoById(messageData.getChatRoomId());
                    if (groupInfo != null) {
                        if (mDBManager.checkContact(messageData.getSender(), false) == false) {
                            // Not on the contact list to add
                            Contact contact = mDBManager.addContact(messageData.getSender().toLowerCase(), messageData.getSender(), "", 0, false,false);
                            // Judging contact's nickname and updating contact data
                            AccountManager.getInstance().checkAccountValid(new AccountManager.OnResponseListener() {
                                @Override
                                public void onRequestSuccess(Object object) {
                                    AccountData result = (AccountData) object;
                                    if (result.getStatus() == 2) {
                                        mDBManager.updateDisplayName(contact, result.getNickname());
                                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                                    }
                                }

                                @Override
                                public void onRequestFail(Exception e) {

                                }
                            }, messageData.getSender());
                        }
                        handleAnnounceContent(groupInfo, messageData);
                        handleAnnounceAttachFile(groupInfo, messageData);
                    }
                }
                break;
            default:
                Log.d(TAG, "SysAnnounce:" + payload);
                break;
        }
        // Reached by every type that did not return early, including unknown ones. Expired,
        // duplicate and sync-deleted announcements therefore post no event.
        mqttClient.addEventQueue(account, topic, payload);
    }

    /*
     * Decrypt an encrypted announcement and save it into the group
     * */
    private void handleEncryptedAnnounceContent(GroupInfo groupInfo, Announcements messageData) {
        // Requires a non-empty subject and content. Example: decrypted title T and content C are
        // saved as the group message text [T]\nC with type 101. A failed decryption leaves that
        // part empty and the message is still saved, e.g. as []\nC.
        if (messageData.getContent() == null
                || messageData.getSubject() == null
                || messageData.getContent().isEmpty()
                || messageData.getSubject().isEmpty()) return;
        if (groupInfo != null) {
            // Derive the decryption key and iv from the announce key and the hash content key
            String[] hashKey = SecureKeyUtil.getInstance().keyShuffle(AnnounceKey.getInstance().getAnnounceKeyById(messageData.getHashKeyId()), messageData.getHashContentKey());
            String title = "";
            if (!messageData.getSubject().isEmpty()) {
                try {
                    title = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[1]), messageData.getSubject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String content = "";
            if (!messageData.getContent().isEmpty()) {
                try {
                    content = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[1]), messageData.getContent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Saved with global id -1, the read flag set, and a due date from the group's deletion
            // period; the notification then shows the decrypted title as content.
            mDBManager.saveGroupMessage(
                    groupInfo.getId(),
                    101,
                    -1,
                    messageData.getSender(),
                    "",
                    "[" + title + "]\n" + content,
                    0,
                    0,
                    "",
                    messageData.getStartDate(),
                    true,
                    0,
                    SyncTimeUtil.getTime(),
                    getDuedate(groupInfo),
                    "",0);
            showLocalNotify(messageData.getSender(), groupInfo, title, 101, messageData.getStartDate(), -1);
        }
    }

    /**
     * Personal variant. The decrypted parts are stored as an announce record in the given chat
     * room, with the announcement's id, type, start date and end date, and then a non-group
     * notification is shown.
     */
    private void handleEncryptedAnnounceContent(long chatRoomId, Announcements messageData, Contact contact) {
        if (messageData.getContent() == null || messageData.getSubject() == null || messageData.getContent().isEmpty() || messageData.getSubject().isEmpty())
            return;
        if (messageData.getContent() != null && !messageData.getContent().isEmpty()) {
            // Derive the decryption key and iv from the announce key and the hash content key
            String[] hashKey = SecureKeyUtil.getInstance().keyShuffle(AnnounceKey.getInstance().getAnnounceKeyById(messageData.getHashKeyId()), messageData.getHashContentKey());
            String title = "";
            if (!messageData.getSubject().isEmpty()) {
                try {
                    title = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[1]), messageData.getSubject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String content = "";
            if (!messageData.getContent().isEmpty()) {
                try {
                    content = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(hashKey[1]), messageData.getContent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mDBManager.saveAnnounce(chatRoomId, 101, contact.getAccountName(),
                    title, content, messageData.getId(), messageData.getType(), messageData.getStartDate(), messageData.getEndDate());
            showLocalNotify(messageData.getSender(), title, 101, false, messageData.getStartDate(), -1);
        }
    }

    /*
     * Save a plain announcement into the group
     * */
    private void handleAnnounceContent(GroupInfo groupInfo, Announcements messageData) {
        // Plain group variant. Subject and content must both be non-empty; they are saved as
        // [subject]\ncontent, and the subject is used as the notification preview.
        if (messageData.getContent() == null
                || messageData.getSubject() == null
                || messageData.getContent().isEmpty()
                || messageData.getSubject().isEmpty()) return;
        mDBManager.saveGroupMessage(
                groupInfo.getId(),
                101,
                -1,
                messageData.getSender(),
                "",
                "[" + messageData.getSubject() + "]\n" + messageData.getContent(),
                0,
                0,
                "",
                messageData.getStartDate(),
                true,
                0,
                SyncTimeUtil.getTime(),
                getDuedate(groupInfo),
                "",0);
        showLocalNotify(messageData.getSender(), groupInfo, messageData.getSubject(), 101,
                messageData.getStartDate(), -1);
    }

    /**
     * Plain personal variant. Besides saving the announce record, it triggers a client refresh
     * before notifying, which the group variant does not do.
     */
    private void handleAnnounceContent(long chatRoomId, Announcements messageData, Contact contact) {
        if (messageData.getContent() == null
                || messageData.getSubject() == null
                || messageData.getContent().isEmpty()
                || messageData.getSubject().isEmpty()) return;
        mDBManager.saveAnnounce(chatRoomId, 101, contact.getAccountName(),
                messageData.getSubject(), messageData.getContent(), messageData.getId(),
                messageData.getType(), messageData.getStartDate(), messageData.getEndDate());
        mqttClient.triggerRefresh();
        showLocalNotify(messageData.getSender(), messageData.getSubject(), 101, false, messageData.getStartDate(), -1);
    }

    /*
     * Handle the attachments of a group announcement
     * */
    private void handleAnnounceAttachFile(GroupInfo groupInfo, Announcements messageData) {
        // Each attachment first gets a placeholder image message of type 104 with an empty path.
        // Its time is the start date plus the attachment's position: start date 1000 with two
        // attachments gives 1001 and 1002, which keeps them after the text saved at 1000.
        if (groupInfo == null) {
            Log.d(TAG, "handleAnnounceAttachFile fail: groupInfo is null");
            return;
        }
        if (messageData.getAttaches() == null)
            return;
        int index = 1;
        // Traverse out multiple attachments, add a message to the database and set it as the downloaded message
        for (Announcements.AttachesBean bean : messageData.getAttaches()) {
            long id = mDBManager.saveGroupMessage(groupInfo.getId(), 104, -1, messageData.getSender(), "",
                    MqttMessageUtil.createLocalAnnounceImageMessage(bean.getKey(), "", 0), 0, 0, "",
                    messageData.getStartDate() + index, true, 0, SyncTimeUtil.getTime(), getDuedate(groupInfo),
                    "",0);
            mqttClient.triggerRefresh();
            // The saved row is read back so the download callback can update it by id.
            GroupChatMessage chatMessage = mDBManager.getGroupMessageById(id);
            // The same listener object is reused for retries, so its retry counter spans attempts.
            // Failures 1 to 3 each start a new download and the fourth failure stops; a
            // FileNotFoundException starts none but still counts. At most four attempts run.
            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                // Number of retries when an error occurs
                int retry = 0;

                @Override
                public void onRequestSuccess(Object o) {
                    // Work after the download runs on a new thread. An image path rewrites the
                    // placeholder with that path and type 102; any other file becomes a type 105
                    // file message with its size and name. Either case notifies and posts a
                    // MessageBox event for the group.
                    new Thread(() -> {
                        String path = (String) o;
                        String content;
                        if (PictureUtil.checkIsImage(path)) {
                            content = MqttMessageUtil.createLocalAnnounceImageMessage(bean.getKey(), path, 0);
                            mDBManager.updateGroupMessageById(chatMessage.getId(), content);
                            mDBManager.updateGroupMessageTypeById(chatMessage.getId(), 102);
                            showLocalNotify(messageData.getSender(), groupInfo, "", 102, messageData.getStartDate(), -1);
                        } else {
                            long fileSize = Tools.getFileSize(path);
                            content = MqttMessageUtil.createLocalAnnounceFileMessage(bean.getKey(), bean.getFileName(),
                                    fileSize, path);
                            mDBManager.updateGroupMessageById(chatMessage.getId(), content);
                            mDBManager.updateGroupMessageTypeById(chatMessage.getId(), 105);
                            showLocalNotify(messageData.getSender(), groupInfo, "", 105, messageData.getStartDate(), -1);
                        }
                        mqttClient.addEventQueue(account, String.format("chatroom/%s/MessageBox", groupInfo.getId()), "");
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    if (retry < 3) {
                        if (!(e instanceof FileNotFoundException))
                            FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), bean.getKey(), bean.getKey(), null, account);
                    }
                    retry++;
                }
            }, account, PreferenceUtil.getInstance().getToken(account), bean.getKey(), bean.getKey(), null, account);
            index++;
        }
    }

    /*
     * 處理留言附檔
     * */
    private void handleAnnounceAttachFile(long chatRoomId, Announcements messageData, Contact contact) {
        // Personal variant. Placeholders are announce records of type 104 that share the
        // announcement's id, type and dates, with no time offset. Download and retry work as in
        // the group variant, and completion posts user/<contact>/Announce.
        if (messageData.getAttaches() == null)
            return;
        // Traverse out multiple attachments, add a message to the database and set it as the downloaded message
        for (Announcements.AttachesBean bean : messageData.getAttaches()) {

            long id = mDBManager.saveAnnounce(chatRoomId, 104, contact.getAccountName(), "",
                    MqttMessageUtil.createLocalAnnounceImageMessage(bean.getKey(), "", 0),
                    messageData.getId(), messageData.getType(), messageData.getStartDate(), messageData.getEndDate());
            mqttClient.triggerRefresh();
            Announce announce = mDBManager.getAnnounceById(id);

            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                // Number of retries when an error occurs
                int retry = 0;

                @Override
                public void onRequestSuccess(Object o) {
                    new Thread(() -> {
                        String path = (String) o;
                        String content;
                        if (PictureUtil.checkIsImage(path)) {
                            content = MqttMessageUtil.createLocalAnnounceImageMessage(bean.getKey(), path, 0);
                            mDBManager.updateAnnounceById(announce.getId(), content);
                            mDBManager.updateAnnounceTypeById(announce.getId(), 102);
                            showLocalNotify(messageData.getSender(), "", 102, false, messageData.getStartDate(), -1);
                        } else {
                            long fileSize = Tools.getFileSize(path);
                            content = MqttMessageUtil.createLocalAnnounceFileMessage(bean.getKey(), bean.getFileName(),
                                    fileSize, path);
                            mDBManager.updateAnnounceById(announce.getId(), content);
                            mDBManager.updateAnnounceTypeById(announce.getId(), 105);
                            showLocalNotify(messageData.getSender(), "", 105, false, messageData.getStartDate(), -1);
                        }
                        mqttClient.addEventQueue(account, String.format("user/%s/Announce", contact.getAccountName()), "");
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    if (retry < 3) {
                        if (!(e instanceof FileNotFoundException))
                            FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), bean.getKey(), bean.getKey(), null, account);
                    }
                    retry++;
                }
            }, account, PreferenceUtil.getInstance().getToken(account), bean.getKey(), bean.getKey(), null, account);
        }
    }

    /*
     * Show a notification for a received message
     * */
    private void showLocalNotify(String from, String content, int type, boolean isGroup, long time, long duedate) {
        // Personal notification. Mode 1 shows the sender's display name in the title; mode 2 shows
        // a preview that NotifyUtil builds from name, content and type. Other modes keep the
        // generic sender and title, and isGroup uses the schedule title. The sender account is
        // passed both as the notification id and as the sender.
        String title = secureCommApplication.getString(R.string.notify_msg);
        String from1 = secureCommApplication.getString(R.string.app_name);
        if (isGroup) {
            title = secureCommApplication.getString(R.string.notify_schedule_message);
        } else {
            if (PreferenceUtil.getInstance().getNotifyMode(account) == 1) {
                String name = mDBManager.getNameForDisplay(from);
                from1 = name;
                title = secureCommApplication.getString(R.string.notify_msg_mode2, name);
            } else if (PreferenceUtil.getInstance().getNotifyMode(account) == 2) {
                String name = mDBManager.getNameForDisplay(from);
                from1 = name;
                title = NotifyUtil.getNotificationDisplayText(name, content, type, false);
            }
        }
        NotifyUtil.showReceivedMessageNotify(secureCommApplication, title, from, from1, time, duedate, from, account);
    }

    /*
     * Show a notification for a received group message
     * */
    private void showLocalNotify(String from, GroupInfo groupInfo, String content, int type, long time, long duedate) {
        // No notification unless the relation to the group is 1
        if (groupInfo.getRelation() != 1) return;
        // The notification id is chatroom#<group id>, e.g. chatroom#42, so notifications of one
        // group share it.
        String groupId = "chatroom#" + groupInfo.getId();
        String title = secureCommApplication.getString(R.string.notify_msg);
        String from1 = secureCommApplication.getString(R.string.app_name);
        // A message from this account itself gets the schedule title. Other senders follow notify
        // mode 1 or 2 as in the personal variant, but the group title is shown as the sender.
        if (account.equals(from)) {
            title = secureCommApplication.getString(R.string.notify_schedule_message);
        } else {
            if (PreferenceUtil.getInstance().getNotifyMode(account) == 1) {
                String name = mDBManager.getNameForDisplay(from);
                title = secureCommApplication.getString(R.string.notify_msg_mode2, name);
                from1 = groupInfo.getTitle();
            } else if (PreferenceUtil.getInstance().getNotifyMode(account) == 2) {
                String name = mDBManager.getNameForDisplay(from);
                title = NotifyUtil.getNotificationDisplayText(name, content, type, true);
                from1 = groupInfo.getTitle();
            }
        }
        NotifyUtil.showReceivedMessageNotify(secureCommApplication, title, groupId, from1, time, duedate, from, account);
    }

    /*
     * Handling of remote controls (all processed here)
     * */
    private void remoteControlAction(String topic, String payload, RemoteControl controlData) {
        // Dispatches one remote control by type. Branches that return early skip the event that
        // other branches post at their end, and several branches post their event from a later
        // callback.
        switch (controlData.getType()) {
            case 4:
                // Type 4 only asks the client manager to refresh this account's own profile; no
                // event is posted here.
                MqttClientManager.getInstance(account).getSelfProfileByName(account);
                break;
            case 5:
                // Contact sync runs only for controls newer than the last run.
                // lastHandleContactTime is set to the start date before the request, so a second
                // control with the same start date is skipped; after the sync it becomes the
                // current time. Example: last -1 and start date 500: the request is sent, 500 is
                // stored, and later the current time replaces it.
                if (lastHandleContactTime < controlData.getStartDate()) {
                    lastHandleContactTime = controlData.getStartDate();
                    AccountManager accountManager = AccountManager.getInstance();
                    accountManager.getContact(new AccountManager.OnResponseListener() {
                        @Override
                        public void onRequestSuccess(Object object) {
                            // A status other than 1 neither syncs nor posts the event, and request
                            // failures are ignored.
                            CloudContactDatas datas = (CloudContactDatas) object;
                            if (datas.getStatus() == 1) {
                                // Handle the contacts on a new thread
                                new Thread() {
                                    @Override
                                    public void run() {
                                        handleContact(datas.getContacts());
                                        lastHandleContactTime = SyncTimeUtil.getTime();
                                        mqttClient.addEventQueue(account, topic, payload);
                                    }
                                }.start();
                            }
                        }

                        @Override
                        public void onRequestFail(Exception e) {

                        }
                    }, account, PreferenceUtil.getInstance().getToken(account));
                }
                break;
            case 7:
                // Refresh the own profile photo
                AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account))
                        .subscribeOn(Schedulers.io())
                        .subscribe(object -> {
                            JsonObject data = new JsonParser().parse(object.toString()).getAsJsonObject();
                            if (data.has("data")) {
                                JsonArray dataJson = data.getAsJsonArray("data");
                                if (dataJson.size() > 0) {
                                    UserProfileBean userProfileBean = ConstantUtil.handleUserProfile(dataJson.get(0).getAsJsonObject());
                                    // The server photo key is compared with the stored thumb key.
                                    // A non-empty server key that differs, or an empty stored key,
                                    // triggers a download and then a ChangePhoto event on success.
                                    // An empty server key with a stored key clears the key,
                                    // thumbnails and cache and posts ChangePhoto. Equal keys
                                    // change nothing.
                                    String localThumbKey = PreferenceUtil.getInstance().getThumbKey(account);
                                    if (!Tools.isEmptyThumbKey(userProfileBean.getPhoto())) {
                                        if (Tools.isEmptyThumbKey(localThumbKey) || !localThumbKey.equals(userProfileBean.getPhoto())) {

                                            PictureUtil.downloadPhotoFile(secureCommApplication, account, new PictureUtil.ReplacePhotoCallback() {
                                                @Override
                                                public void onSuccess(String identifier) {
                                                    ImageCache.getInstance().removeThumb(identifier);
                                                    mqttClient.addEventQueue(account, "ChangePhoto", payload);
                                                }
                                            }, userProfileBean.getPhoto(), account);
                                        }
                                    } else if (!Tools.isEmptyThumbKey(localThumbKey)) {
                                        PreferenceUtil.getInstance().setThumbKey(account, "");
                                        PictureUtil.deleteAllThumbFile(account);
                                        ImageCache.getInstance().removeThumb(account);
                                        mqttClient.addEventQueue(account, "ChangePhoto", payload);
                                    }
                                }
                            }
                        }, e -> {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        });
                break;
            // Type 8 writes each returned edited display name into the matching existing contact;
            // names of unknown accounts are skipped.
            case 8:
                // Refresh the edited display names of the contacts
                AccountManager.getInstance().getDisplayName(new AccountManager.OnResponseListener() {
                                                                @Override
                                                                public void onRequestSuccess(Object o) {
                                                                    DisplayNames displayNames = (DisplayNames) o;
                                                                    if (displayNames.getStatus() == 1) {
                                                                        for (int i = 0; i < displayNames.getContacts().length; i++) {
                                                                            Contact contact = mDBManager.getContactByAccountName(displayNames.getContacts()[i].getUserName());
                                                                            if (contact != null) {
                                                                                mDBManager.updateEditDisplayName(contact, displayNames.getContacts()[i].getDisplayName());
                                                                                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                                                                            }
                                                                        }
                                                                    }
                                                                    // The event is posted even when the status is not 1;
                                                                    // a failed request posts nothing.
                                                                    mqttClient.addEventQueue(account, topic, payload);
                                                                }

                                                                @Override
                                                                public void onRequestFail(Exception e) {

                                                                }
                                                            }, account,
                        PreferenceUtil.getInstance().getToken(account)
                );
                break;
            // Types 17 and 12 delete the group whose id is in the JSON content; unparsable content
            // returns without an event.
            case 17:
                // Delete the group record
                PersonalAnnounceContent personalAnnounceContent = DataManager.fromJson(gson, controlData.getContent(), PersonalAnnounceContent.class);
                if (personalAnnounceContent == null) return;
                mDBManager.deleteGroup(personalAnnounceContent.getId());
                mqttClient.addEventQueue(account, topic, payload);
                break;
            // Type 10 creates the group from the control's chatroom id; an id of -1, or -1
            // returned by createNewGroup, stops here. Otherwise the invite time, chatroom data
            // request, subscription time and MessageBox check follow, and no event is posted.
            case 10:
                if (controlData.getChatroomID() == -1)
                    return;
                long id = mDBManager.createNewGroup(controlData.getChatroomID(), "", "", "", "", "", 1);
                if (id == -1) {
                    return;
                }
                mDBManager.updateGroupReceiveInviteTime(controlData.getChatroomID(), controlData.getStartDate());
                getChatroomData(controlData.getChatroomID());
                mDBManager.updateGroupSubTopicTime(controlData.getChatroomID(), SyncTimeUtil.getTime());
                checkGetMessage(controlData.getChatroomID());
                break;
            case 11:
                PersonalAnnounceContent personalAnnounceContent1 = DataManager.fromJson(gson, controlData.getContent(), PersonalAnnounceContent.class);
                if (personalAnnounceContent1 == null) return;
                // Type 11 needs an inviter. The inviter is created as a contact if missing, and a
                // blocked inviter makes this account leave the group instead of storing the
                // invite.
                if (personalAnnounceContent1.getInviter() == null) return;
                Contact invitecontact = getOrCreateContact(personalAnnounceContent1.getInviter());
                    // Leave the group if the inviter is blocked
                    if (invitecontact.getBlock()) {
                        Log.d(TAG, "blocked contact group invite id:" + personalAnnounceContent1.getId());
                        leaveGroup(personalAnnounceContent1.getId());
                        break;
                }
                // An accepted invite creates the group with inviter and title and flags it as a
                // new invite. It then requests the group's data, shows a notification naming the
                // inviter and starts fetching the group's messages.
                mDBManager.createNewGroup(personalAnnounceContent1.getId(), personalAnnounceContent1.getInviter(), "", personalAnnounceContent1.getTitle(), "", "", 1);
                mDBManager.updateGroupReceiveInviteTime(personalAnnounceContent1.getId(), controlData.getStartDate());
                mDBManager.updateGroupNewInvite(personalAnnounceContent1.getId(),true);
                getChatroomData(personalAnnounceContent1.getId());
                mDBManager.updateGroupSubTopicTime(personalAnnounceContent1.getId(), SyncTimeUtil.getTime());
                String toast = secureCommApplication.getString(R.string.msg_invited, invitecontact.getNameForDisplay());
                NotifyUtil.showGcmNotify(secureCommApplication, toast, "chatroom#" + personalAnnounceContent1.getId(), account);
                // Fetch the group's messages
                checkGetMessage(personalAnnounceContent1.getId());
                break;
            case 12:
                // Delete the group record
                PersonalAnnounceContent personalAnnounceContent2 = DataManager.fromJson(gson, controlData.getContent(), PersonalAnnounceContent.class);
                if (personalAnnounceContent2 == null) return;
                mDBManager.deleteGroup(personalAnnounceContent2.getId());
                mqttClient.addEventQueue(account, topic, payload);
                break;
            // Types 31 and 32 make sure the inviter is a contact and then check the account. For
            // status 2, the nickname is stored and the contact is added to GlobalData on a new
            // thread, skipping this account itself. The event is posted before that check answers.
            case 31:
            case 32:
                // Recommended contact
                Log.d(TAG, "SysAnnounce:" + payload);
                PersonalAnnounceContent recommendContactAnncounceContent = DataManager.fromJson(gson, controlData.getContent(), PersonalAnnounceContent.class);
                if (recommendContactAnncounceContent == null) return;
                Contact contact = mDBManager.getContactByAccountName(recommendContactAnncounceContent.getInviter());
                if (contact == null) {
                    mDBManager.addContact(recommendContactAnncounceContent.getInviter().toLowerCase(),
                            recommendContactAnncounceContent.getInviter(), "", 0, false,false);
                    mqttClient.getUserProfileFromAPI(recommendContactAnncounceContent.getInviter());
                } else if (!contact.getAccountName().equals(account)) {
                    contact.isFriend();
                }
                AccountManager.getInstance().checkAccountValid(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        new Thread() {
                            @Override
                            public void run() {
                                AccountData result = (AccountData) object;
                                if (result.getStatus() == 2) {
                                    Contact contact = mDBManager.getContactByAccountName(recommendContactAnncounceContent.getInviter());
                                    if (contact != null && !contact.getAccountName().equals(account)) {
                                        mDBManager.updateDisplayName(contact, result.getNickname());
                                        contact.setDisplayName(result.getNickname());
                                        GlobalData.getInstance(account).addContact(contact);
                                    }
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onRequestFail(Exception e) {

                    }
                }, recommendContactAnncounceContent.getInviter());
                mqttClient.addEventQueue(account, topic, payload);
                break;
            case 42:
                //Nothing for the time being
                break;
            case 43:
                // Revert the status of an unpublished message sent by this account from this device
                //controlData.getContent() includes globalId field
                try {
                    // The content must be JSON with a numeric globalId; ids of 1 or less are
                    // ignored. The personal message is looked up first, then the group message.
                    // Only a message sent by this account from this device, identified by its
                    // UUID, has its status reset. Parse errors are swallowed.
                    JSONObject contentObj = new JSONObject(controlData.getContent());
                    long globalId = contentObj.getLong("globalId");
                    if (globalId <= 1) return;
                    ChatMessage message = SecureCommDBManager.getInstance(account).getMessageByGlobalId(globalId, true);
                    if (message != null) {
                        //only Update by self and self device
                        if (message.getOwner().equals(account) && message.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account))) {
                            // getUnpublishStatus maps the message type to a status; -1 leaves the
                            // message unchanged.
                            int status = getUnpublishStatus(message.getMsgType());
                            if (status == -1) return;
                            SecureCommDBManager.getInstance(account).updateMessageStatusById(message.getId(), status);
                        }
                    } else {
                        GroupChatMessage groupMessage = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(globalId, true);
                        if (groupMessage != null) {
                            //only Update by self and self device
                            if (groupMessage.getOwner().equals(account) && groupMessage.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account))) {
                                int status = getUnpublishStatus(groupMessage.getMsgType());
                                if (status == -1) return;
                                SecureCommDBManager.getInstance(account).updateGroupMessageStatusById(groupMessage.getId(), status);
                            }
                        }
                    }

                } catch (Exception e) {

                }
                break;
            case 80:
                // Friend invitation
                handleNewFriendInvite(controlData, payload);
                break;
            case 101:
                break;
            case 105:
                // Desktop authorization alert
                NotifyUtil.checkDesktopVerify(secureCommApplication);
                break;
            case 200:
                // Missed call
                handleMissCallMessage(payload);
                break;
            // Unknown types are only logged.
            default:
                Log.d(TAG, "receive \u6c92\u8655\u7406\u7684Remotecontrol: " + payload);
                break;
        }
    }

    /*
     * Save a friend request message and notify
     * */
    private void handleNewFriendInvite(RemoteControl controlData, String payload) {
        // Null and empty payloads return. The payload's content field is a JSON string holding the
        // invite fields displayName, photoKey, userName, userId, phone and email; null fields are
        // read as empty or 0.
        if (payload == null) return;
        if (payload.equals("")) return;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            String contentJsonStr = jsonObject.isNull("content") ? "" : jsonObject.getString("content");
            if (contentJsonStr.isEmpty()) return;
            if (contentJsonStr.isEmpty()) return;

            JSONObject contentObj = new JSONObject(contentJsonStr);
            String displayName = contentObj.isNull("displayName") ? "" : contentObj.getString("displayName");
            String photoKey = contentObj.isNull("photoKey") ? "" : contentObj.getString("photoKey");
            String userName = contentObj.isNull("userName") ? "" : contentObj.getString("userName");
            long userId = contentObj.isNull("userId") ? 0 : contentObj.getLong("userId");
            String phone = contentObj.isNull("phone") ? "" : contentObj.getString("phone");
            String email = contentObj.isNull("email") ? "" : contentObj.getString("email");

            // The chat room is looked up before the contact is created, and is created from the
            // contact id afterwards if missing. A blocked contact then stops the method, possibly
            // after the room was created.
            long groupId = mDBManager.getChatRoomIdByAccountName(userName);
            Contact contact = getOrCreateContact(userName, displayName, userId, photoKey);
            if (groupId == -1) {
                groupId = mDBManager.createNewChatRoom(contact.getId()).longValue();
            }
            // 有被封鎖，不做儲存
            if (contact.getBlock()) return;

            // With contact permission, the device contacts are searched for an exact phone match.
            // The first match's name becomes the message text; otherwise the text stays empty.
            // Example: phone 123 matching device contact A gives text A.
            String senderName = "";
            if (PermissionUtil.checkContactPermission(secureCommApplication)) {
                for (UploadContactData.ContactsBean c : ContactUtil.getContactData(SecureCommApplication.getContext())) {
                    if (phone.equals(c.getPhone())) {
                        senderName = c.getName();
                        break;
                    }
                }
            }
            String messageText = senderName;
            // Saved as a type 300 text message in the room, timed by the control's start date; the
            // notification uses the same sender name. Any exception above ends the method
            // silently.
            long lastMessageId = mDBManager.saveTextMessage(groupId, 300, 1, -1,
                    controlData.getSender(), messageText, controlData.getStartDate(), 0,
                    "", 0, true, controlData.getStartDate(), "", 0);

            // Notify the friend request
            NotifyUtil.showReceivedFriendRequestNotify(secureCommApplication, contact.getAccountName(), senderName, account);

        } catch (Exception ignore) {

        }
    }

    /*
     * Triggering message line
     * */
    private void checkGetMessage(long groupId) {
        // Asks HaveNewMessageHandler to check chatroom/<id>/MessageBox, e.g.
        // chatroom/42/MessageBox.
        String topic = String.format("chatroom/%s/MessageBox", groupId);
        HaveNewMessageHandler.getInstance(account).checkGetMessage(topic);
    }

    /*
     * Save a missed call message and notify
     * */
    private void handleMissCallMessage(String payload) {
        // Missed-call handler. The content field must hold JSON with a non-empty room_id and time;
        // caller may be empty.
        if (payload == null) return;
        if (payload.equals("")) return;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            String contentJsonStr = jsonObject.isNull("content") ? "" : jsonObject.getString("content");

            if (contentJsonStr.isEmpty()) return;
            if (contentJsonStr.isEmpty()) return;

            JSONObject contentObj = new JSONObject(contentJsonStr);
            String roomId = contentObj.isNull("room_id") ? "" : contentObj.getString("room_id");
            String time = contentObj.isNull("time") ? "" : contentObj.getString("time");
            if (roomId.isEmpty() || time.isEmpty()) return;
            String caller = contentObj.isNull("caller") ? "" : contentObj.getString("caller");
            // The call key joins room id and time with a dash, e.g. room r1 and time 500 give
            // r1-500. A key that DataManager already knows ends handling, so each missed call is
            // stored once.
            String callKey = roomId + "-" + time;
            if (DataManager.getInstance().callKeyExists(callKey, secureCommApplication, account)) {
                Log.d(TAG, "CallKey Exists: " + callKey);
                return;
            } else {
                Log.d(TAG, "MissCall: " + callKey);
            }
            // Room and contact are ensured before time is parsed as a number. A non-numeric time
            // throws below and is swallowed, leaving room and contact created but no message
            // saved.
            long groupId = mDBManager.getChatRoomIdByAccountName(caller);
            Contact contact = getOrCreateContact(caller);
            if (groupId == -1) {
                groupId = mDBManager.createNewChatRoom(contact.getId()).longValue();
            }

            if (contact.getBlock()) return;

            // Stored as type 1 with the call key and empty text, timed at the call time, then
            // given status 2.
            long lastMessageId = mDBManager.saveTextMessage(groupId, 1, 1, -1,
                    caller, "", Long.parseLong(time), 0,
                    callKey, 0, true, Long.parseLong(time), "", 0);
            mDBManager.updateMessageStatusById(lastMessageId, 2);
            // call /MessageBox
            MqttMessage tempMqttMessage = new MqttMessage();
            // A TempMessage carrying the original payload is posted under the MessageBox topic
            // type.
            tempMqttMessage.setPayload(payload.getBytes());
            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", tempMqttMessage));
            String displayName = contact.getNameForDisplay();
            // trigger app 未接來電
            NotifyUtil.showMissingCallNotify(secureCommApplication, displayName, account);
        } catch (Exception ignore) {

        }
    }

    /*
     * Save a greeting message into the contact's chat room
     * */
    @Deprecated
    private void saveHelloMessage(RemoteControl controlData, Contact contact) {
        // Same steps as saving a friend invite, but with empty text, no blocked check and no
        // notification.
        Long groupId = mDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (groupId == -1) {
            groupId = mDBManager.createNewChatRoom(contact.getId());
        }

        long lastMessageId = mDBManager.saveTextMessage(groupId, 300, 1, -1,
                controlData.getSender(), "", controlData.getStartDate(), 0,
                "", 0, true, controlData.getStartDate(), "", 0);
    }

    /*
     * Get the time of message destruction
     * */
    private long getDuedate(GroupInfo group) {
        // Due date for a new group message: the group's own deletion period if positive, otherwise
        // the account default. Example: a period of 3600000 gives now plus one hour.
        long duedate;
        if (group.getMsgDeleteMillisecond() > 0) {
            duedate = SyncTimeUtil.getTime() + group.getMsgDeleteMillisecond();
        } else {
            duedate = SyncTimeUtil.getTime() + PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
        }
        Log.d(TAG, "duedate:" + duedate);
        return duedate;
    }

    private long getDuedate(Contact contact) {
        // Returns now plus a fixed period; the contact argument is not read.
        long duedate = SyncTimeUtil.getTime() + 1261440000000L;
        return duedate;
    }

    /**
     * Adds the contact to the stored control list of recommended contacts. It compares the
     * combined control and plain lists as JSON before and after the addition to decide whether a
     * new recommendation exists, then stores and returns that result. The field gson is used; the
     * parameter is not read.
     */
    private boolean handleRecommendContact(Contact contact, Gson gson) {
        RecommendContactData totalOldControl = RecommendContactUtil.combineRecommendContact(PreferenceUtil.getInstance().getControlRecommendContact(account), PreferenceUtil.getInstance().getRecommendContact(account));
        RecommendContactData controlData = RecommendContactUtil.addNewContact(contact, PreferenceUtil.getInstance().getControlRecommendContact(account));
        PreferenceUtil.getInstance().setControlRecommendContact(account, this.gson.toJson(controlData));
        RecommendContactData totalNewControl = RecommendContactUtil.combineRecommendContact(PreferenceUtil.getInstance().getControlRecommendContact(account), PreferenceUtil.getInstance().getRecommendContact(account));
        boolean isNewRecommendContact = RecommendContactUtil.checkNewContact(this.gson.toJson(totalOldControl), this.gson.toJson(totalNewControl));
        PreferenceUtil.getInstance().setNewRecommend(account, isNewRecommendContact);
        return isNewRecommendContact;
    }

    /**
     * Start date, then finish time, of the last contact sync for remote control type 5; -1 lets
     * the first control through.
     */
    private long lastHandleContactTime = -1;

    /**
     * Applies the cloud contact list. Null entries and names starting with chatroom# are skipped,
     * and unknown names are added with their user id and fetched from the API. Each remaining name
     * gets its status, block flag and user id updated. The collected names go to
     * InitContactStatusAndBlock at the end.
     */
    private void handleContact(CloudContactData[] contactsBean) {
        ArrayList<String> contactList = new ArrayList<>();
        for (int i = 0; i < contactsBean.length; i++) {
            CloudContactData friendListData = contactsBean[i];
            if (friendListData == null) continue;
            //新增聯絡人
            if (friendListData.getName().startsWith("chatroom#")) continue;
            if (!mDBManager.checkContact(friendListData.getName(), false)) {
                mDBManager.addContact(friendListData.getName(), "", "", friendListData.getUserId(), false,true);
                mqttClient.getUserProfileFromAPI(friendListData.getName());
            }
            mDBManager.updateContactStatusAndBlock(friendListData.getName(), friendListData.getStatus(),
                    friendListData.getBlock());
            SecureCommDBManager.getInstance(account).setContactUserId(friendListData.getName(), friendListData.getUserId());
            GlobalData.getInstance(account).refreshContact(friendListData.getName());
            contactList.add(friendListData.getName());
        }
        mDBManager.InitContactStatusAndBlock(contactList);
    }

    private boolean isSyncToDelete(Announcements messageData) {
        // check already delete chatroom
        String encryptId = "";
        try {
            // Builds the key of a sync-deleted chat. A sender with the #secretbase_ prefix gives
            // sb- plus the lower-cased rest, e.g. #SecretBase_Abc gives sb-abc. Otherwise chat
            // room -1 gives p- plus the sender, and any other id gives g- plus the id, e.g. g-42.
            if (messageData.getSender().toLowerCase().startsWith("#secretbase_")) {
                encryptId = "sb-" + messageData.getSender().toLowerCase().substring(12);
            } else {
                if (messageData.getChatRoomId() == -1) {
                    encryptId = "p-" + messageData.getSender();
                } else {
                    encryptId = "g-" + messageData.getChatRoomId();
                }
            }
        } catch (Exception e) {
            // A null sender throws above and lands here, so the personal or group key is used.
            if (messageData.getChatRoomId() == -1) {
                encryptId = "p-" + messageData.getSender();
            } else {
                encryptId = "g-" + messageData.getChatRoomId();
            }
        }
        return mDBManager.isSyncDeletedChatroom(encryptId, messageData.getStartDate());
    }

    /**
     * Fetches remote controls after the stored id. With no stored id (-1), it stores the server's
     * last id and handles nothing. Otherwise the controls are filtered, those with an id above the
     * stored one are run, and the id of the final unfiltered control is stored. A filtered count
     * of 50 or more requests the next page; handleMessage stays true until a page ends the run.
     */
    private synchronized void handleRemoteControlByNewApi(RetainMessageData entry) {
        handleMessage = true;
        long currentID = PreferenceUtil.getInstance().getRemoteControlID(account);
        Log.d(TAG, "handling handleRemoteControl currentID:" + currentID);
        AccountManager.getInstance().getRemoteControl(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // The reply is processed on a new thread. The synchronized keyword therefore
                // covers only sending the request, and the recursive call runs on that new thread.
                new Thread() {
                    @Override
                    public void run() {
                        RemoteControls datas = (RemoteControls) object;
                        if (datas.getStatus() == 1) {
                            if (currentID == -1) {
                                PreferenceUtil.getInstance().setRemoteControlID(account, datas.getLastId());
                                handleMessage = false;
                            } else {
                                if (datas.getRemoteControls() != null && datas.getRemoteControls().length > 0) {
                                    int count = datas.getRemoteControls().length;
                                    // Only the first control of types 4, 5, 7 and 101 is handled
                                    ArrayList<RemoteControl> newControls = preHandleRemoteControl(datas.getRemoteControls());
                                    int newCount = newControls.size();
                                    for (int i = 0; i < newCount; i++) {
                                        // Example: stored id 100 and a reply of 101 to 130 with no
                                        // repeated collapsed types. All 30 run, 130 is stored, and
                                        // because 30 is below 50 the flag is cleared.
                                        if (newControls.get(i).getId() > currentID) {
                                            Log.d(TAG, "handleRemoteControl:" + i + " x " + newControls.get(i));
                                            remoteControlAction(entry.getTopic(), newControls.get(i).toJson().toString(), newControls.get(i));
                                        }
                                    }
                                    RemoteControl lastData = datas.getRemoteControls()[count - 1];
                                    // Store the last id and fetch the next batch when this one was full
                                    PreferenceUtil.getInstance().setRemoteControlID(account, lastData.getId());
                                    if (newCount >= 50) {
                                        handleRemoteControlByNewApi(entry);
                                    } else {
                                        handleMessage = false;
                                    }
                                } else {
                                    handleMessage = false;
                                }
                            }
                        } else {
                            handleMessage = false;
                        }
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                handleMessage = false;
            }
        }, account, PreferenceUtil.getInstance().getToken(account),
                currentID
        );
    }

    /*
     * Keep only the first control of types 4, 5, 7 and 101, and all controls of other types
     * */
    private ArrayList<RemoteControl> preHandleRemoteControl(RemoteControl[] datas) {
        // Example: types 4, 5, 4, 8, 7, 101, 4 become 4, 5, 8, 7, 101, keeping the first of each
        // collapsed type and the original order.
        ArrayList<RemoteControl> controlList = new ArrayList<>();
        boolean isAddType4 = false;
        boolean isAddType5 = false;
        boolean isAddType7 = false;
        boolean isAddType101 = false;
        for (int i = 0; i < datas.length; i++) {
            if (datas[i].getType() == 4) {
                if (!isAddType4) {
                    controlList.add(datas[i]);
                    isAddType4 = true;
                }
            } else if (datas[i].getType() == 5) {
                if (!isAddType5) {
                    controlList.add(datas[i]);
                    isAddType5 = true;
                }
            } else if (datas[i].getType() == 7) {
                if (!isAddType7) {
                    controlList.add(datas[i]);
                    isAddType7 = true;
                }
            } else if (datas[i].getType() == 101) {
                if (!isAddType101) {
                    controlList.add(datas[i]);
                    isAddType101 = true;
                }
            } else {
                controlList.add(datas[i]);
            }
        }
        return controlList;
    }

    /*
     * Get the contact record, and create if there is no contact
     * */
    private Contact getOrCreateContact(String from, String displayName, long id, String photoKey) {
        // Creates a missing contact with the given display name and user id, sets the photo key on
        // the returned object, and requests the profile unless the account is this handler's own.
        Contact contact;
        contact = mDBManager.getContactByAccountName(from);
        if (contact == null) {
            contact = mDBManager.addContact(from, displayName, "", id, false,false);
            contact.setPhotoKey(photoKey);
            if (!from.equals(account))
                mqttClient.getUserProfileFromAPI(contact.getAccountName());
        }
        return contact;
    }

    private Contact getOrCreateContact(String from) {
        // A missing contact gets its account name as display name and user id 0.
        Contact contact = mDBManager.getContactByAccountName(from);
        if (contact == null) {
            contact = mDBManager.addContact(from, from, "", 0, false,false);
            if (!from.equals(account))
                mqttClient.getUserProfileFromAPI(contact.getAccountName());
        }
        return contact;
    }

    /*
     * Leave the group and refresh its data
     * */
    private void leaveGroup(long chatroomId) {
        // Removes this account from the chatroom through the API with no listener, deletes the
        // group locally and requests its data again. The announcement step of that request finds
        // no group row and returns.
        AccountManager.getInstance().kickFromChatroom(null, account, PreferenceUtil.getInstance().getToken(account), chatroomId, account);
        mDBManager.deleteGroup(chatroomId);
        getGroupInfoFromAPI(chatroomId);
    }

    /*
     * Triggering api queries subject
     * */
    public void triggerGetRetainMessage() {
        // Nothing runs in anti-stress mode. Example: the first call at time T sets both timestamps
        // to T and runs nothing. A call at T plus 61 seconds queues the announce and
        // remote-control fetches; a call an hour after T also runs the full sync.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        if (lastGetAllTopicTime <= 0) {
            lastGetAllTopicTime = SyncTimeUtil.getTime();
        }
        if (lastGetAnnounceTopicTime <= 0) {
            lastGetAnnounceTopicTime = SyncTimeUtil.getTime();
        }
        // Both tokens must be non-empty. The timestamps are set before this check, so the
        // throttles start counting even without tokens.
        if (PreferenceUtil.getInstance().getToken(account).isEmpty()
                || PreferenceUtil.getInstance().getJwtToken(account).isEmpty())
            return;

        // Get all topics at most once an hour
        if (SyncTimeUtil.getTime() - lastGetAllTopicTime >= 3600000L) {
            getAllTopicRetainMessage();
        }

        // Get announce and remote control at most once a minute
        if (SyncTimeUtil.getTime() - lastGetAnnounceTopicTime >= 60000L) {
            getAnnounceAndRemoteControllerRetainMessage();
        }
    }

    /*
     * Query the profiles of all contacts and the data of all chatrooms
     * */
    public void getAllTopicRetainMessage() {
        // Bot contacts are refreshed one by one through getBotInfo, and other contacts in one
        // batch profile request, which is skipped when there are none. The chatroom sync follows.
        ArrayList<String> userArray = new ArrayList<>();
        ArrayList<Contact> contacts = mDBManager.getAllContacts(true);
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).isBotAccount()) {
                mqttClient.getBotInfo(contacts.get(i));
            } else {
                userArray.add(contacts.get(i).getAccountName());
            }
        }
        if (userArray.size() > 0)
            mqttClient.getUserProfileFromNewAPI(userArray);
        lastGetAllTopicTime = SyncTimeUtil.getTime();
        getAllChatroomData();
    }

    /*
     * API messages (announce / control)
     * */
    public void getAnnounceAndRemoteControllerRetainMessage() {
        // Queues the announce and remote-control topics with null payloads. A null payload never
        // matches the dedup cache, so both are queued on each call.
        addMessage(new RetainMessageData(String.format("user/%s/Announce", account), null));
        addMessage(new RetainMessageData(String.format("user/%s/RemoteControl", account), null));
        lastGetAnnounceTopicTime = SyncTimeUtil.getTime();
    }


    /**
     * API Chatroom specific group group data retrieval
     */
    public void getChatroomData(long chatroomId) {
        // Requests one chatroom, applies only the entry whose chatroomId matches, then returns;
        // other entries are skipped. The steps run in this order: create if missing, title, photo,
        // member check, background, QR token, message survival limit, admin level, functions,
        // illegal alert, relation, inviter, member count, and finally an UpdateChatroomData event.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        AccountManager.getInstance().getSingleChatroomData(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    if (jsonObject.getInt("status") == 1) {
                        JSONArray chatroomsArray = jsonObject.getJSONArray("chatrooms");
                        for (int i = 0; i < chatroomsArray.length(); i++) {
                            JSONObject jsonObject1 = chatroomsArray.getJSONObject(i);
                            if (jsonObject1.getLong("chatroomId") != chatroomId) continue;
                            ArrayList<Long> updateGroupList = new ArrayList<>();
                            String photoKey, backgroundKey, qrcode_token;
                            handleGroup(chatroomId);
                            String title = jsonObject1.getString("title");
                            handleGroupTitle(chatroomId, title);
                            photoKey = jsonObject1.getString("photoKey");
                            handleGroupPhoto(chatroomId, photoKey);
                            // A newer memberMtime queues this group for a member request that is
                            // sent right away.
                            checkGroupMemberList(chatroomId, jsonObject1.optLong("memberMtime", 0L), updateGroupList);
                            if (updateGroupList.size() > 0)
                                updateGroupMemberList(updateGroupList);
                            if (jsonObject1.has("backgroundImg")) {
                                backgroundKey = jsonObject1.getString("backgroundImg");
                                handleGroupBackground(chatroomId, backgroundKey);
                            }
                            if (jsonObject1.has("qrcodeToken")) {
                                qrcode_token = jsonObject1.getString("qrcodeToken");
                                handleQRCodeToken(chatroomId, qrcode_token);
                            }
                            // messageSurvivalLimit is required. -1 means unlimited and maps to the
                            // constant below, and values under 1800000 ms (30 minutes) are
                            // ignored. A change updates the group, the due dates of its stored
                            // messages and MessagesController's expiry handling.
                            long sendDueDate = jsonObject1.getLong("messageSurvivalLimit");
                            if (sendDueDate == -1) {
                                // No limit: use 40 years
                                sendDueDate = 1261440000000L;
                            }
                            if (sendDueDate >= 1800000L) {
                                // handleGroup above created the row if it was missing, so this
                                // lookup finds the group.
                                GroupInfo groupInfo = mDBManager.getGroupInfoById(chatroomId);
                                if (sendDueDate != groupInfo.getSendDueDate()) {
                                    SecureCommDBManager.getInstance(account).updateGroupSendDueDate(chatroomId, sendDueDate);
                                    SecureCommDBManager.getInstance(account).updateGroupMessageDuedateWithgroupId(sendDueDate, groupInfo.getId());
                                    MessagesController.getInstance(account).updateOverTimeGroupMessageByChatRoom(groupInfo.getId(), sendDueDate);
                                }
                            }
                            // The admin level is stored, and it also decides the member
                            // private-message permission, which is stored as 1 or 0.
                            if (jsonObject1.has("adminLevel")) {
                                long adminLevel = jsonObject1.getLong("adminLevel");
                                handleGroupAdmin(chatroomId, adminLevel);
                                boolean isleavePermission = AdminLevelUtil.isMemberPrivateMessagePermission(adminLevel);
                                handlePrivateMessagePermission(chatroomId, isleavePermission ? 1 : 0);
                            }
                            if (jsonObject1.has("functionCompetence")) {
                                long functionCompetence = jsonObject1.getLong("functionCompetence");
                                handleChatroomFunctionControl(chatroomId, functionCompetence);
                            }
                            if (jsonObject1.has("illegalAlert")) {
                                int illegalAlert = jsonObject1.getInt("illegalAlert");
                                handleIllegalAlert(chatroomId, illegalAlert);
                            }
                            if (jsonObject1.has("relation")) {
                                int relation = jsonObject1.getInt("relation");
                                handleGroupRelation(chatroomId, relation);
                            }
                            if (jsonObject1.has("inviterDisplayname")) {
                                String inviter = jsonObject1.getString("inviterDisplayname");
                                handleGroupInviter(chatroomId, inviter);
                            }
                            if (jsonObject1.has("memberCount")) {
                                int memberCount = jsonObject1.getInt("memberCount");
                                handleMemberCount(chatroomId, memberCount);
                            }
                            mqttClient.addEventQueue(account, "chatroom/" + chatroomId + "/" + MqttMessageUtil.UpdateChatroomData, "");
                            // only handle target group
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.i(TAG, e.getMessage());
            }
        }, account, PreferenceUtil.getInstance().getToken(account), chatroomId);
    }

    /*
     * API query chatroom all group group data
     * */
    public void getAllChatroomData() {
        // Applies the full chatroom list. Unlike getChatroomData, it does not read the background,
        // and a changed survival limit is only stored, without touching existing messages. Queued
        // member requests go out in one batch after the loop, and the ids collected from the list
        // are passed to DeleteGroupsWithExceptList.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        AccountManager.getInstance().getAllChatroomData(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    if (jsonObject.getInt("status") == 1) {
                        ArrayList<Long> sysGroups = new ArrayList<>();
                        ArrayList<Long> updateGroupList = new ArrayList<>();
                        JSONArray chatroomsArray = jsonObject.getJSONArray("chatrooms");
                        for (int i = 0; i < chatroomsArray.length(); i++) {
                            JSONObject jsonObject1 = chatroomsArray.getJSONObject(i);
                            String title = jsonObject1.getString("title");
                            long groupId = jsonObject1.getLong("chatroomId");
                            String photoKey, qrcode_token;
                            handleGroup(groupId);
                            handleGroupTitle(groupId, title);
                            photoKey = jsonObject1.getString("photoKey");
                            handleGroupPhoto(groupId, photoKey);
                            checkGroupMemberList(groupId, jsonObject1.optLong("memberMtime", 0L), updateGroupList);
                            if (jsonObject1.has("qrcodeToken")) {
                                qrcode_token = jsonObject1.getString("qrcodeToken");
                                handleQRCodeToken(groupId, qrcode_token);
                            }
                            long sendDueDate = jsonObject1.getLong("messageSurvivalLimit");
                            if (sendDueDate == -1) {
                                // No limit: use 40 years
                                sendDueDate = 1261440000000L;
                            }
                            if (sendDueDate >= 1800000L) {
                                mDBManager.updateGroupSendDueDate(groupId, sendDueDate);
                            }
                            if (jsonObject1.has("adminLevel")) {
                                long adminLevel = jsonObject1.getLong("adminLevel");
                                handleGroupAdmin(groupId, adminLevel);
                                boolean isleavePermission = AdminLevelUtil.isMemberPrivateMessagePermission(adminLevel);
                                handlePrivateMessagePermission(groupId, isleavePermission ? 1 : 0);
                            }
                            if (jsonObject1.has("functionCompetence")) {
                                long functionCompetence = jsonObject1.getLong("functionCompetence");
                                handleChatroomFunctionControl(groupId, functionCompetence);
                            }
                            if (jsonObject1.has("illegalAlert")) {
                                int illegalAlert = jsonObject1.getInt("illegalAlert");
                                handleIllegalAlert(groupId, illegalAlert);
                            }
                            if (jsonObject1.has("relation")) {
                                int relation = jsonObject1.getInt("relation");
                                handleGroupRelation(groupId, relation);
                            }
                            if (jsonObject1.has("inviterDisplayname")) {
                                String inviter = jsonObject1.getString("inviterDisplayname");
                                handleGroupInviter(groupId, inviter);
                            }
                            if (jsonObject1.has("memberCount")) {
                                int memberCount = jsonObject1.getInt("memberCount");
                                handleMemberCount(groupId, memberCount);
                            }
                            // Each processed id is collected for the deletion step after the loop.
                            sysGroups.add(groupId);
                            mqttClient.addEventQueue(account, "chatroom/" + groupId + "/" + MqttMessageUtil.UpdateChatroomData, "");
                        }
                        // An exception on any entry, such as a missing title, jumps to the catch,
                        // so this deletion and the member batch are skipped.
                        mDBManager.DeleteGroupsWithExceptList(sysGroups);
                        if (updateGroupList.size() > 0)
                            updateGroupMemberList(updateGroupList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, account, PreferenceUtil.getInstance().getToken(account));
    }


    /**
     * Queue the group for a member list update when its member list changed on the server
     */
    private void checkGroupMemberList(long chatroomId, long memberMtime, ArrayList<Long> updateGroupList) {
        // Example: local member modify time 100 and server memberMtime 150. 150 is remembered and
        // the id is added to the update list; the database time becomes 150 only when the member
        // request answers. Equal or older times, and unknown groups, add nothing.
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(chatroomId);
        if (groupInfo == null) return;
        if (groupInfo.getMemberModifyTime() < memberMtime) {
            groupMemberModifyTime.append(chatroomId, memberMtime);
            updateGroupList.add(chatroomId);
        }
    }

    /**
     * Stores a non-null inviter display name when it differs from the stored one.
     */
    private void handleGroupInviter(long groupId, String inviter) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (inviter == null) return;
        if (!inviter.equals(groupInfo.getInviter())) {
            mDBManager.updateGroupInviter(groupId, inviter);
        }
    }

    /**
     * Stores the relation when it differs; group notifications are shown only for relation 1.
     */
    private void handleGroupRelation(long groupId, int relation) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (groupInfo.getRelation() != relation) {
            mDBManager.updateGroupRelation(groupId, relation);
        }
    }

    /**
     * Stores the member count of an existing group when it differs.
     */
    private void handleMemberCount(long groupId, int memberCount) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (groupInfo.getMemberCount() != memberCount) {
            mDBManager.updateGroupMemberCount(groupId, memberCount);
        }
    }

    /**
     * illegalAlert 1 means true and any other value false. The cached object and the database are
     * updated only on a change.
     */
    private void handleIllegalAlert(long groupId, int illegalAlert) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (groupInfo.isIllegalAlert() != (illegalAlert == 1)) {
            groupInfo.setIllegalAlert(illegalAlert == 1);
            mDBManager.updateGroupIllegalAlert(groupId, illegalAlert);
        }
    }

    /**
     * Stores the JSON text of the bot id array and requests info for each id that has no bot
     * contact yet. A non-numeric element ends the loop through the catch.
     */
    private void handleBotId(long groupId, JSONArray illegalBotId) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        groupInfo.setBotIds(illegalBotId.toString());
        mDBManager.updateGroupBotId(groupId, groupInfo.getBotIds());
        try {
            for (int i = 0; i < illegalBotId.length(); i++) {
                long botId = illegalBotId.getLong(i);
                if (mDBManager.getContactByBotId(botId) == null) {
                    mqttClient.getBotInfo(botId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * leavePermission 1 means allowed; the value is stored only on a change.
     */
    private void handlePrivateMessagePermission(long groupId, int leavePermission) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        if (groupInfo.isPrivateMessagePermission() != (leavePermission == 1)) {
            mDBManager.updateGroupPrivateMessagePermission(groupId, leavePermission);
        }
    }

    /**
     * Writes the admin level for an existing group without comparing it first.
     */
    private void handleGroupAdmin(long groupId, long adminLevel) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) {
            return;
        }
        mDBManager.updateGroupAdminLevel(groupId, adminLevel);
    }

    /**
     * Writes the function value for an existing group without comparing it first.
     */
    private void handleChatroomFunctionControl(long groupId, long functionCompetence) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) {
            return;
        }
        mDBManager.updateChatroomFunctionControl(groupId, functionCompetence);
    }

    /**
     * Compares with the stored QR code token, allowing for a null stored token, and writes the new
     * one on a change.
     */
    private void handleQRCodeToken(long groupId, String QRCodeToken) {
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) {
            return;
        }
        if (groupInfo.getQRCodeToken() == null || !groupInfo.getQRCodeToken().equals(QRCodeToken)) {
            mDBManager.updateGroupQRCodeToken(groupId, QRCodeToken);
        }
    }

    /**
     * Trigger get Chatroom detail info from API
     */
    public void getGroupInfoFromAPI(Long groupId) {
        // Both requests are asynchronous and start together, so their results can arrive in either
        // order.
        handleGroupAnnounce(groupId.longValue());
        getChatroomData(groupId);
    }

    // Fetch and handle the group's announcements from the API
    public void handleGroupAnnounce(long groupId) {
        // Pages through a group's announcements outside the queue. A stored -1 jumps to the
        // server's latest id, status 51 stores nothing, and items are saved with topic
        // sys/Announce and a null payload. Paging continues only while saveLastID is true.
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        if (groupInfo == null) return;
        AccountManager.getInstance().getGroupAnnouncement(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                AnnounceData datas = (AnnounceData) object;
                if (datas.getStatus() == 1) {
                    // Special handling of no record
                    if (groupInfo.getLastAnnounceId() == -1) {
                        mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), datas.getLast());
                        handleMessage = false;
                        return;
                    }
                    if (datas.getAnnouncements() == null || datas.getAnnouncements().length <= 0) {
                        mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), datas.getLast());
                        handleMessage = false;
                        return;
                    }
                    // As in the queued handler, the final element's id is stored after the loop,
                    // and the next page starts from there.
                    long lastHandledAnnounce = datas.getAnnouncements()[datas.getAnnouncements().length - 1].getId();
                    //  Store handled keyid, and skip announcements with the same keyid
                    HashMap<Long, Announcements> keyAnnounce = new HashMap<>();
                    int announceLength = datas.getAnnouncements().length;
                    Log.d(TAG, "HandleGroupAnnounce(): announceLength = " + datas.getAnnouncements().length);
                    for (int i = 0; i < announceLength; i++) {
                        Announcements announceData = datas.getAnnouncements()[i];
                        switch (announceData.getType()) {
                            case 17:
                            case 18:
                            case 11:
                            case 12:
                            case 13:
                            case 23:
                            case 26:
                            case 27:
                            case 28:
                            case 70:
                                handleGroupAnnounce("sys/Announce", null, groupInfo, datas.getAnnouncements()[i], i == announceLength - 1);
                                break;
                            case 14:
                                // Handle only the first key announcement addressed to this account per key id
                                GroupAnncounceContent contentObj = DataManager.fromJson(gson, announceData.getContent(), GroupAnncounceContent.class);
                                if (contentObj == null) break;
                                if (contentObj.getMessage().equals(account) && !keyAnnounce.containsKey(announceData.getKeyId())) {
                                    keyAnnounce.put(announceData.getKeyId(), announceData);
                                    handleGroupAnnounce("sys/Announce", null, groupInfo, datas.getAnnouncements()[i], i == announceLength - 1);
                                }
                                break;
                            case 31:
                            case 32:
                                break;
                            default:
                                break;
                        }
                    }
                    // Set the id of the last message in the current group
                    mDBManager.updateGroupLastAnnounceID(groupInfo.getId(), lastHandledAnnounce);
                    // Fetch the next batch while the server still has newer announcements
                    if (lastHandledAnnounce < datas.getLast() && saveLastID) {
                        Log.d(TAG, "HandleGroupAnnounce(): lastHandledAnnounce < datas.last = "
                            + (lastHandledAnnounce < datas.getLast()));
                        // Re-entering reads the stored last id again, so each call requests the
                        // page after the one just handled.
                        handleGroupAnnounce(groupId);
                    } else {
                        Log.d(TAG, "HandleGroupAnnounce(): Finish");
                        handleMessage = false;
                    }
                } else if (datas.getStatus() == 51) {
                    //You are no longer a member of this group
                    handleMessage = false;
                } else {
                    handleMessage = false;
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                handleMessage = false;
            }
        }, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), groupInfo.getLastAnnounceId(), ANNOUNCE_NUMBER);
    }

    /**
     * Maps a message type to the status restored by remote control type 43, e.g. type 6 gives 3,
     * and type 3 or 8 gives 1. Types not listed give -1, which the caller treats as no change.
     */
    private int getUnpublishStatus(int msgType) {
        switch (msgType) {
            case 0:
                return 0;
            case 2:
                return 2;
            case 6:
                return 3;
            case 7:
                return 0;
            case 3:
                return 1;
            case 33:
                return 0;
            case 34:
                return 0;
            case 8:
                return 1;
            default:
                return -1;
        }
    }
}
