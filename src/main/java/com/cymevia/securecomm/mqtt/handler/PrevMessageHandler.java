/*
 * Replays a batch of stored group messages for one account, each given as a topic string and a
 * JSON payload, and writes them into that account's local database. handlePrevMessages feeds each
 * item to handlePrevArrivedMessage, which acts only on group message box topics.
 * handlePrevGroupMessageBox then drops duplicates, inactive groups, read-to-delete messages and
 * sync-deleted messages. Next, checkGroupMessageKey turns hash_content into plain text and
 * dispatches on the numeric type to a per-type handler. Handlers store a row through
 * saveGroupMessage and may start asynchronous work (file download, GIF lookup, contact lookup)
 * whose callbacks later update that row by the returned database id. Events are pushed to the
 * account's MQTT client queue so other components can react.
 */
package com.cymevia.securecomm.mqtt.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.StickerManager;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.message.GetMessageBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Holds the per-account database, MQTT client and parsers used by every handler below; an instance
 * is obtained only through getInstance, since the constructor is private.
 */
public class PrevMessageHandler {

    private static final String TAG = "PrevMessageHandler";
    /**
     * Account name this instance serves; it is the key for database, preference and MQTT client
     * lookups and is compared with message owners to tell this user's own messages apart.
     */
    private String account;

    private SecureCommApplication secureCommApplication;
    private SecureCommDBManager mDBManager;

    /**
     * Shared Gson parser used by the GIF handler and its asynchronous callback; other handlers
     * create their own parser per call.
     */
    private JsonParser jsonParser;
    /**
     * GIPHY client used only to resolve a gif_key into image URLs and sizes.
     */
    private GPHApi gphApi;
    /**
     * MQTT client for this account; used to queue events, fetch bot keys and request user
     * profiles.
     */
    private MqttClientManager mqttClient;
    /**
     * Cache of handlers keyed by account name, so each account reuses the same instance on later
     * calls.
     */
    private static HashMap<String, PrevMessageHandler> instanceMap = new HashMap<>();

    /**
     * Creates a handler when the account has no entry or its entry is null, stores it, then
     * returns whatever the map holds for that account.
     */
    public static PrevMessageHandler getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            PrevMessageHandler instance = new PrevMessageHandler(account);
            instanceMap.put(account, instance);
        }
        return instanceMap.get(account);
    }

    /**
     * Resolves the application, MQTT client and database manager singletons for this account once,
     * so later handler methods can use the fields directly.
     */
    private PrevMessageHandler(String account) {
        this.account = account;
        secureCommApplication = SecureCommApplication.getInstance();
        mqttClient = MqttClientManager.getInstance(account);
        mDBManager = SecureCommDBManager.getInstance(account);
        jsonParser = new JsonParser();
        gphApi = new GPHApiClient("YOUR_GIPHY_API_KEY");
    }

    /**
     * Handles messages in list order and then queues one "ExtendMessage" event for the whole
     * batch; an empty list returns before any event is queued, and a null list would throw.
     */
    public void handlePrevMessages(ArrayList<GetMessageBean> messages) {

        if (messages.size() == 0) {
            return;
        }

        for (GetMessageBean messageBean : messages) {
            handlePrevArrivedMessage(messageBean.getTopic(), messageBean.getPayload());
        }

        // Only the first message's topic goes with the event, so a batch of any size yields
        // exactly one event.
        mqttClient.addEventQueue(account, "ExtendMessage",
                messages.get(0).getTopic());

    }

    /**
     * Routes one stored message by topic kind; exceptions from the group handler are logged and
     * swallowed, so one malformed payload does not stop the rest of the batch.
     */
    private void handlePrevArrivedMessage(String topicStr, String data) {

        Log.d(TAG, "mqtt handlePrevArrivedMessage:" + topicStr + " x " + data);

        // Topic kinds other than GroupMessageBox are ignored without logging.
        switch (MqttMessageUtil.handleTopic(topicStr)) {
            case GroupMessageBox:
                try {
                    handlePrevGroupMessageBox(topicStr, data);
                } catch (Exception e) {
                    Log.d(TAG, "handlePrevGroupMessage error : " + topicStr + " : " + data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether a message was already removed by a sync delete, checked two ways: by its own
     * global_id, and by a chatroom-wide delete compared against the message's server_time.
     */
    boolean isSyncDeletedGroupMessage(long groupId, JsonObject jsonObj) {

        // Gson returns null for an absent member, so a payload without global_id or server_time
        // throws here rather than returning false.
        long globalId = jsonObj.get("global_id").getAsLong();
        // Negative global ids skip the per-message lookup and go straight to the chatroom check.
        if (globalId >= 0 && mDBManager.isSyncDeletedMessage(globalId)) {
            Log.d(TAG, "isSyncDeletedGroupMessage global_id = " + globalId);
            return true;
        }

        long serverTime = jsonObj.get("server_time").getAsLong();
        // The chatroom key is "g-" followed by the group id, e.g. group 42 gives "g-42".
        String chatroomName = "g-" + groupId;
        if (mDBManager.isSyncDeletedChatroom(chatroomName, serverTime)) {
            Log.d(TAG, "isSyncDeletedGroupMessage chatroomName = " + chatroomName);
            return true;
        }

        return false;
    }

    /**
     * Computes the expiry stored with a message as the earliest of three limits: time plus the
     * group's send due date, the message's own duedate, and time plus the delete period. Example:
     * time 1000, group delete period 5000, group send due date 3000, no duedate gives a base of
     * 6000, so the result is min(4000, min(6000, 6000)) = 4000.
     */
    private long getDuedate(GroupInfo groupInfo, JsonObject jsonObj, int type) {

        long baseTime = jsonObj.get("time").getAsLong();
        long msgDueDate = getMsgDueDate(jsonObj);

        long sendDueDate;
        // A positive delete period on the group takes precedence; otherwise the account-wide
        // period from preferences is used as the base.
        if (groupInfo.getMsgDeleteMillisecond() > 0) {
            long baseDueDate = baseTime + groupInfo.getMsgDeleteMillisecond();
            // An absent duedate (-1) or a non-positive one is replaced by the base, so it never
            // pulls the minimum below it.
            if (msgDueDate <= 0) {
                msgDueDate = baseDueDate;
            }
            sendDueDate = getSmallerDueDate(baseTime + groupInfo.getSendDueDate(), getSmallerDueDate(msgDueDate, baseDueDate));
        } else {
            long baseDueDate = baseTime + PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
            if (msgDueDate <= 0) {
                msgDueDate = baseDueDate;
            }
            sendDueDate = getSmallerDueDate(baseTime + groupInfo.getSendDueDate(), getSmallerDueDate(msgDueDate, baseDueDate));
        }

        // Type 130 is further capped at ten minutes (600000 ms) after time; for time 1000 that cap
        // is 601000, so the earlier result of 4000 stands.
        if (type == 130) {
            sendDueDate = getSmallerDueDate(baseTime + 10 * 60 * 1000, sendDueDate);
        }

        return sendDueDate;
    }

    /**
     * Returns -1 when the payload has no duedate, which getDuedate treats as "use the base".
     */
    private long getMsgDueDate(JsonObject jsonObj) {
        return jsonObj.has("duedate") ? jsonObj.get("duedate").getAsLong() : -1;
    }

    /**
     * Thin wrapper over Math.min, so the smaller (earlier) timestamp wins.
     */
    private long getSmallerDueDate(long dueDate, long dueDate1) {
        return Math.min(dueDate, dueDate1);
    }

    /**
     * Runs the filters in a fixed order: own-device duplicate, group status, read-to-delete,
     * duplicate check, sync-delete check. Only then does it dispatch by type, so a message
     * rejected early is never decrypted or stored.
     */
    private void handlePrevGroupMessageBox(String topic, String data) {

        // A payload that is not a JSON object throws ClassCastException here, and
        // handlePrevArrivedMessage catches it.
        JsonObject jsonObj = (JsonObject) new JsonParser().parse(data);

        String owner = jsonObj.get("user_id").getAsString();
        int type = jsonObj.get("type").getAsInt();

        // A message sent by this account from this device (uuid equal to the stored device UUID)
        // is dropped if its global_id is already stored; type 600 is excluded here because
        // checkGroupMessageDuplicate handles it.
        if (owner.equals(account) && type != 600) {
            // A missing uuid becomes an empty string and is compared against the device UUID like
            // any other value.
            String uuid = jsonObj.has("uuid") ? jsonObj.get("uuid").getAsString() : "";
            String devUUID = PreferenceUtil.getInstance().getUUID(account);
            if (uuid.equals(devUUID)) {
                long globalId = jsonObj.get("global_id").getAsLong();
                GroupChatMessage msg = mDBManager.getGroupMessageByGlobalId(globalId, false);
                if (msg != null) {
                    Log.d(TAG, "handleDuplicateGroupMsg(global_id)... msg=" + jsonObj.toString());
                    return;
                }
            }
        }

        // The group id is the second segment of the topic, e.g. "a/42/b" gives 42; a non-numeric
        // segment throws NumberFormatException, which the caller catches.
        String[] tokens = topic.split("/");
        long groupId = Long.parseLong(tokens[1]);
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        // Messages for groups that are unknown locally or whose status is not 1 are discarded.
        if (groupInfo == null || groupInfo.getStatus() != 1) {
            Log.d(TAG, "handlePrevGroupMessageBox groupInfo == null");
            return;
        }

        // Any positive read_to_delete_millisecond makes the whole message skipped during this
        // replay.
        boolean isRead = isReadToDeleteMessage(jsonObj);
        if (isRead) {
            Log.d(TAG, "handlePrevGroupMessageBox isReadToDeleteMessage : " + jsonObj);
            return;
        }

        Log.d(TAG, "handlePrevGroupMessageBox msg: " + jsonObj.toString());

        // The duplicate check can also update an existing row's global id and server time before
        // returning true.
        if (checkGroupMessageDuplicate(type, owner, jsonObj)) {
            return;
        }
        if (isSyncDeletedGroupMessage(groupId, jsonObj)) {
            return;
        }
        // Type 70 (delete) is handled directly without any key step; types not listed in these
        // branches are dropped silently. Every other listed type goes through
        // checkGroupMessageKey.
        if (type == 0
                || type == 30
                || type == 130
                || type == 200
                || type == 600
                || type == 906
                || type == 33
                || type == 34) {
            checkGroupMessageKey(jsonObj, owner, groupInfo, type, topic);
        } else if (type == 70) {
            handleGroupDelete(jsonObj, owner, groupInfo, topic);
        } else if (type == 71) {
            checkGroupMessageKey(jsonObj, owner, groupInfo, type, topic);
        } else if (type == 4
                || type == 5
                || type == 6
                || type == 7
                || type == 8) {
            checkGroupMessageKey(jsonObj, owner, groupInfo, type, topic);
        } else if (type == 700
                || type == 701
                || type == 702) {
            checkGroupMessageKey(jsonObj, owner, groupInfo, type, topic);
        }
    }

    /**
     * True only for a positive read_to_delete_millisecond; an absent field counts as 0.
     */
    private boolean isReadToDeleteMessage(JsonObject jsonObj) {
        long readToDeleteMillis = (jsonObj.has("read_to_delete_millisecond"))
                ? jsonObj.get("read_to_delete_millisecond").getAsLong()
                : 0;
        return readToDeleteMillis > 0;
    }

    /**
     * Decides whether a message is already stored. Control types are never treated as duplicates.
     * duplicate_check_mode picks the method: 0 matches owner, time and id; 1 matches global_id;
     * absent (-1) picks by type. Any other mode skips checking.
     */
    boolean checkGroupMessageDuplicate(int type, String owner, JsonObject jsonObj) {
        if (Tools.isControlMessage(type)) {
            return false;
        }

        int duplicateCheckMode = -1;
        if (jsonObj.has("duplicate_check_mode")) {
            duplicateCheckMode = jsonObj.get("duplicate_check_mode").getAsInt();
        }

        // With no explicit mode, the listed content types use the owner/time/id match and type 600
        // uses the global_id match.
        if (duplicateCheckMode == -1) {
            if (type == 0
                    || type == 4
                    || type == 5
                    || type == 6
                    || type == 7
                    || type == 8
                    || type == 33
                    || type == 30
                    || type == 34
                    || type == 200
                    || type == 130
                    || type == 301
                    || type == 700
                    || type == 701
                    || type == 702
                    || type == 906) {
                // A result other than -1 is taken as the database id of the matching stored row.
                long dupMsgId = mDBManager.checkGroupMessageDuplicate(owner, jsonObj.get("time").getAsLong(), jsonObj.get("id").getAsLong());
                if (dupMsgId != -1) {
                    Log.d(TAG, "handleDuplicateGroupMsg()... msg=" + jsonObj.toString());
                    // The matching row takes the incoming global_id and server_time, so later
                    // global-id lookups find it.
                    handleDuplicateGroupMsg(dupMsgId, jsonObj.get("global_id").getAsLong(), jsonObj.get("server_time").getAsLong());
                    return true;
                }
            } else if (type == 600) {
                long globalId = jsonObj.get("global_id").getAsLong();
                GroupChatMessage msg = mDBManager.getGroupMessageByGlobalId(globalId, false);
                if (msg != null) {
                    Log.d(TAG, "handleDuplicateGroupMsg(global_id)... msg=" + jsonObj.toString());
                    return true;
                }
            }
        } else if (duplicateCheckMode == 0) {
            long dupMsgId = mDBManager.checkGroupMessageDuplicate(owner, jsonObj.get("time").getAsLong(), jsonObj.get("id").getAsLong());
            if (dupMsgId != -1) {
                Log.d(TAG, "handleDuplicateGroupMsg()... msg=" + jsonObj.toString());
                handleDuplicateGroupMsg(dupMsgId, jsonObj.get("global_id").getAsLong(), jsonObj.get("server_time").getAsLong());
                return true;
            }
        } else if (duplicateCheckMode == 1) {
            long globalId = jsonObj.get("global_id").getAsLong();
            GroupChatMessage msg = mDBManager.getGroupMessageByGlobalId(globalId, false);
            if (msg != null) {
                Log.d(TAG, "handleDuplicateGroupMsg(global_id)... msg=" + jsonObj.toString());
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Prepares hash_content according to hash_type (default 1) and then dispatches by message
     * type. On every path that succeeds, hash_content in jsonObj holds plain text, because the
     * handlers read that field directly.
     */
    private void checkGroupMessageKey(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                      int type, String sourceTopic) {

        boolean isKeyReady = false;
        int hashType = (jsonObj.has("hash_type")) ? jsonObj.get("hash_type").getAsInt() : 1;
        // 7 is Base64 text, 6 uses the group's AES key, 2 uses a per-message key looked up by
        // hash_id, and 1 is already plain; any other value leaves isKeyReady false, so the message
        // is dropped.
        switch (hashType) {
            case 7:// Base64 content
                String encodedContent = jsonObj.get("hash_content").getAsString();
                String content = SecureKeyUtil.getInstance().decodeBase64(encodedContent);
                // Replaces the encoded value in place, so the later handlers see decoded text
                // under the same key.
                jsonObj.remove("hash_content");
                jsonObj.addProperty("hash_content", content);
                isKeyReady = true;
                break;
            case 6:// group AES key
                String groupKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());
                // A failed decryption leaves isKeyReady false, so the message is neither
                // dispatched nor saved.
                boolean isSuccess = decodeMessage(groupKey, jsonObj);
                if (isSuccess) {
                    isKeyReady = true;
                }
                break;
            case 2:
                long hashId = jsonObj.get("hash_id").getAsLong();
                String key = null;
                // The key is looked up in the in-memory cache first, then in the database.
                GroupKey groupkey = getGroupKeyFromCache(groupInfo.getId(), hashId);
                if (groupkey != null) {
                    key = groupkey.getKey();
                } else {
                    // When no key exists for hash_id, the still-encrypted content is stored with
                    // hash type 4, read status 0, hidden and without a status update. isKeyReady
                    // stays false, so no type handler runs for it.
                    saveGroupMessage(owner, groupInfo, jsonObj, jsonObj.get("hash_content").getAsString(),
                            MqttMessageUtil.getDbType(type), 4, 0, 0, false);
                }
                if (key != null && decodeMessage(key, jsonObj)) {
                    isKeyReady = true;
                }
                break;
            case 1:
                isKeyReady = true;
                break;
            default:
                break;
        }

        // Nothing past this point runs unless hash_content is usable.
        if (!isKeyReady) {
            return;
        }

        // Each branch passes the prepared jsonObj to one handler; text-like types share
        // handleGroupText, which receives the type to pick the stored type.
        if (type == 0
                || type == 30
                || type == 600
                || type == 906
                || type == 33
                || type == 700
                || type == 701
                || type == 702) {
            handleGroupText(jsonObj, owner, groupInfo, sourceTopic, type);
        } else if (type == 4) {
            handleGroupImage(jsonObj, owner, groupInfo, sourceTopic);
        } else if (type == 5) {
            handleGroupVoice(jsonObj, owner, groupInfo, sourceTopic);
        } else if (type == 6) {
            handleGroupVideo(jsonObj, owner, groupInfo, sourceTopic);
        } else if (type == 7) {
            handleGroupGif(jsonObj, owner, groupInfo, sourceTopic);
        } else if (type == 8) {
            handleGroupFile(jsonObj, owner, groupInfo, sourceTopic);
        } else if (type == 200) {
            handleGroupFeedback(jsonObj, owner, groupInfo);
        } else if (type == 71) {
            handleGroupEdit(jsonObj, owner, groupInfo, sourceTopic);
        } else if (type == 34) {
            handleGroupContactInfo(jsonObj, owner, groupInfo, sourceTopic);
        }

    }

    /**
     * Stores a contact-card message. If the named contact is unknown, the row is saved hidden with
     * read status -1, and getContact's callback marks it visible once the contact is resolved. A
     * known contact is saved visible at once with read status 3.
     */
    private void handleGroupContactInfo(JsonObject jsonObj, String owner, GroupInfo groupInfo, String sourceTopic) {
        String msg = jsonObj.get("hash_content").getAsString();
        int dbType = MqttMessageUtil.getDbType(34);
        MsgContentBean msgContentBean = new MsgContentBean(msg, dbType);
        if (!msgContentBean.IsValid()) return;

        Contact contact = mDBManager.getContactByAccountName(msgContentBean.getContactInfoName());
        if (contact == null) {
            long savedId = saveGroupMessage(owner, groupInfo, jsonObj, msg, dbType, 1, -1, 0, false);
            getContact(savedId, msgContentBean.getContactInfoName(), true);
        } else {
            saveGroupMessage(owner, groupInfo, jsonObj, msg, dbType, 1, 3, 1, true);
        }
    }

    /**
     * Stores a feedback message (type 200, hidden, read status 3), reloads it as a FeedbackMessage
     * and applies it to the target message found by its feedback global id. A notification is
     * added only when the target belongs to this account, the feedback comes from someone else,
     * the feedback type is 1 and the value is not 4.
     */
    private void handleGroupFeedback(JsonObject jsonObj, String owner, GroupInfo groupInfo) {
        String msg = jsonObj.get("hash_content").getAsString();
        long savedId = saveGroupMessage(owner, groupInfo, jsonObj, msg, 200, 1, 3, 0, false);
        GroupChatMessage savedMsg = mDBManager.getGroupMessage(savedId);
        FeedbackMessage feedbackMessage = new FeedbackMessage(savedMsg);
        if (feedbackMessage.getIsValid()) {
            GroupChatMessage groupChatMessage = mDBManager.getGroupMessageByGlobalId(feedbackMessage.getFeedbackGlobalId(), true);
            if (groupChatMessage != null) {
                FeedbackRecordBean feedbackRecordBean = new FeedbackRecordBean(groupChatMessage.getFeedbackRecord());
                if (mDBManager.saveFeedbackMessage(feedbackMessage, feedbackRecordBean)) {
                    if (groupChatMessage.getOwner().equals(account)
                            && !feedbackMessage.getOwner().equals(groupChatMessage.getOwner())
                            && feedbackMessage.getFeedbackType() == 1 && feedbackMessage.getFeedbackValue() != 4) {
                        mDBManager.saveNotificationMessage(feedbackMessage.getOwner(), groupChatMessage.getGroupId(), groupChatMessage.getGlobalId(),
                                Tools.getTypeFromFeedbackRecordBean(feedbackRecordBean), feedbackMessage.getServerTime(), "");
                    }
                }
            }
        }
    }

    /**
     * Validates the content, registers any forwarded-from sender as a contact, converts the
     * content using the message's global_id, and stores it visible with read status 3 and a status
     * update.
     */
    private void handleGroupText(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                 String topic, int type) {
        String msg = jsonObj.get("hash_content").getAsString();
        int dbType = MqttMessageUtil.getDbType(type);
        MsgContentBean msgContentBean = new MsgContentBean(msg, dbType);
        if (!msgContentBean.IsValid()) {
            return;
        }
        checkForwardFromContact(msgContentBean.getContent());
        String transferedMsg = msgContentBean.getTransferedContent(secureCommApplication, jsonObj.get("global_id").getAsLong(), account);
        saveGroupMessage(owner, groupInfo, jsonObj, transferedMsg, dbType, 1, 3, 1, true);

    }

    /**
     * Stores an image message whose thumbnail is not yet local, then downloads the thumbnail by
     * thumb_key. The callback adds thumb_path and sizes to the same row. thumb_key and image_key
     * are required; zip_password defaults to null, msg to "" and the image dimensions to 0.
     */
    private void handleGroupImage(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                  String topic) {

        String msg = jsonObj.get("hash_content").getAsString();
        MsgContentBean msgContentBean = new MsgContentBean(msg, 2);
        if (!msgContentBean.IsValid()) {
            return;
        }

        checkForwardFromContact(msgContentBean.getContent());

        JsonObject jsonContent = new JsonParser().parse(msgContentBean.getContent()).getAsJsonObject();

        String thumb_key = jsonContent.get("thumb_key").getAsString();
        String img_key = jsonContent.get("image_key").getAsString();
        String zip_password = jsonContent.has("zip_password") ? jsonContent.get("zip_password").getAsString() : null;
        String msg_txt = ((jsonContent.has("msg")) ? jsonContent.get("msg").getAsString() : "");
        int img_width = jsonContent.has("image_width") ? jsonContent.get("image_width").getAsInt() : 0;
        int img_height = jsonContent.has("image_height") ? jsonContent.get("image_height").getAsInt() : 0;

        String displayStr;
        // Non-forwarded images use the overload that takes 0 in the forward position; forwarded
        // ones pass the forward_from value.
        if (msgContentBean.getForwardFrom().isEmpty()) {
            displayStr = MqttMessageUtil.createLocalImageMessage(thumb_key, "", img_key, "", "", "", zip_password, 0, msg_txt, img_width, img_height);
        } else {
            checkForwardFromContact(msgContentBean.getContent());
            displayStr = MqttMessageUtil.createLocalImageMessage(thumb_key, "", img_key, "", "", "", zip_password, msgContentBean.getForwardFrom(), msg_txt, img_width, img_height);
        }
        // Saved visible with read status 5; the download callback later rewrites the row's content
        // using the same display string as its base.
        long savedId = saveGroupMessage(owner, groupInfo, jsonObj, displayStr, 2, 1, 5, 1, false);
        String finalDisplayMsg = displayStr;
        getGroupFile(savedId, thumb_key, zip_password, jsonObj, owner, topic, finalDisplayMsg, 2, groupInfo);

    }

    /**
     * Stores a voice message, then downloads the voice file itself by voice_key. zip_password
     * defaults to "", and a non-numeric voice_duration throws NumberFormatException, which
     * propagates to handlePrevArrivedMessage.
     */
    private void handleGroupVoice(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                  String topic) {
        String msg = jsonObj.get("hash_content").getAsString();
        MsgContentBean msgContentBean = new MsgContentBean(msg, 3);
        if (!msgContentBean.IsValid()) {
            return;
        }
        checkForwardFromContact(msgContentBean.getContent());
        JsonObject jContent = new JsonParser().parse(msgContentBean.getContent()).getAsJsonObject();
        String voice_key = jContent.get("voice_key").getAsString();
        String voice_duration = jContent.get("voice_duration").getAsString();
        String zip_password = jContent.has("zip_password") ? jContent.get("zip_password").getAsString() : "";
        String displayMsg;
        if (msgContentBean.getForwardFrom().isEmpty()) {
            displayMsg = MqttMessageUtil.createLocalVoiceMessage(voice_key, "", Long.parseLong(voice_duration), zip_password);
        } else {
            checkForwardFromContact(msgContentBean.getContent());
            displayMsg = MqttMessageUtil.createLocalVoiceMessage(voice_key, "", Long.parseLong(voice_duration), zip_password, msgContentBean.getForwardFrom());
        }

        // Saved visible with read status 4; the download callback sets voice_path and resets the
        // play status.
        long savedId = saveGroupMessage(owner, groupInfo, jsonObj, displayMsg, 3, 1, 4, 1, false);
        String finalDisplayMsg = displayMsg;
        getGroupFile(savedId, voice_key, zip_password, jsonObj, owner, topic, finalDisplayMsg, 3, groupInfo);
    }

    /**
     * Stores a video message and downloads only its thumbnail by thumb_key; the video file is not
     * fetched here. video_size and video_duration arrive as strings and are parsed to long, so
     * non-numeric values throw.
     */
    private void handleGroupVideo(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                  String topic) {
        String msg = jsonObj.get("hash_content").getAsString();
        MsgContentBean msgContentBean = new MsgContentBean(msg, 6);
        if (!msgContentBean.IsValid()) {
            return;
        }
        checkForwardFromContact(msgContentBean.getContent());

        JsonObject jContent = new JsonParser().parse(msgContentBean.getContent()).getAsJsonObject();

        String thumb_key = jContent.get("thumb_key").getAsString();
        String video_key = jContent.get("video_key").getAsString();
        String video_duration = jContent.get("video_duration").getAsString();
        String video_size = jContent.get("video_size").getAsString();
        String zip_password = jContent.has("zip_password") ? jContent.get("zip_password").getAsString() : "";

        String displayMsg;
        if (msgContentBean.getForwardFrom().isEmpty()) {
            displayMsg = MqttMessageUtil.createLocalVideoMessage(thumb_key, "", video_key, "", Long.parseLong(video_size),
                    Long.parseLong(video_duration), zip_password, 0);
        } else {
            checkForwardFromContact(msgContentBean.getContent());
            displayMsg = MqttMessageUtil.createLocalVideoMessage(thumb_key, "", video_key, "", Long.parseLong(video_size),
                    Long.parseLong(video_duration), zip_password, msgContentBean.getForwardFrom());
        }

        // Saved visible with read status 6.
        long savedId = saveGroupMessage(owner, groupInfo, jsonObj, displayMsg, 6, 1, 6, 1, false);
        String finalDisplayMsg = displayMsg;
        getGroupFile(savedId, thumb_key, zip_password, jsonObj, owner, topic, finalDisplayMsg, 6, groupInfo);

    }

    /**
     * Stores a GIF message hidden with read status -1, then asks GIPHY for gif_key. Only a
     * successful lookup adds the fixed-height URL, width and height, sets status 3 and shows the
     * row, so a failed lookup leaves the row hidden.
     */
    private void handleGroupGif(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                String topic) {
        String msg = jsonObj.get("hash_content").getAsString();
        MsgContentBean msgContentBean = new MsgContentBean(msg, 7);
        if (!msgContentBean.IsValid()) {
            return;
        }
        long savedId = saveGroupMessage(owner, groupInfo, jsonObj, msgContentBean.getContent(), 7, 1, -1, 0, false);

        // gif_key is read from the raw hash_content rather than from the validated content.
        JsonObject jContent = jsonParser.parse(msg).getAsJsonObject();
        String gifKey = jContent.get("gif_key").getAsString();
        gphApi.gifById(gifKey, (r, e) -> {
            if (r != null && r.getData() != null) {
                try {
                    // The callback builds a new JSON object from the same raw text, adds the image
                    // fields and writes that back to the saved row by its id.
                    JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
                    jsonObject.addProperty("gif_url", r.getData().getImages().getFixedHeight().getGifUrl());
                    jsonObject.addProperty("gif_width", r.getData().getImages().getFixedHeight().getWidth());
                    jsonObject.addProperty("gif_height", r.getData().getImages().getFixedHeight().getHeight());

                    mDBManager.updateGroupMessageById(savedId, jsonObject.toString());
                    mDBManager.updateGroupMessageStatusById(savedId, 3);
                    mDBManager.updateGroupMessageShow(savedId, 1);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores only the file's metadata (name, key, size, optional zip_password defaulting to null);
     * no download starts here. The row is saved visible with read status 4 and a status update.
     */
    private void handleGroupFile(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                 String topic) {

        String msg = jsonObj.get("hash_content").getAsString();
        MsgContentBean msgContentBean = new MsgContentBean(msg, 8);
        if (!msgContentBean.IsValid()) {
            return;
        }
        checkForwardFromContact(msgContentBean.getContent());

        JsonObject jContent = new JsonParser().parse(msgContentBean.getContent()).getAsJsonObject();

        String file_name = jContent.get("file_name").getAsString();
        String file_key = jContent.get("file_key").getAsString();
        long file_size = jContent.get("file_size").getAsLong();
        String zip_password = jContent.has("zip_password") ? jContent.get("zip_password").getAsString() : null;

        String displayMsg;
        if (msgContentBean.getForwardFrom().isEmpty()) {
            displayMsg = MqttMessageUtil.createLocalFileMessage("", file_key, "", file_size,
                    file_name, zip_password, 0);
        } else {
            checkForwardFromContact(msgContentBean.getContent());
            displayMsg = MqttMessageUtil.createLocalFileMessage("", file_key, "", file_size,
                    file_name, zip_password, msgContentBean.getForwardFrom());
        }

        saveGroupMessage(owner, groupInfo, jsonObj, displayMsg, 8, 1, 4, 1, true);

    }

    /**
     * Applies an edit that points at an original through edit_global_id; without that field
     * nothing happens. If the original is not stored, the edit is saved as a new row in its place.
     * If it is stored and its type is not 400 or 401, the content is overwritten, unless the
     * stored send time is at or after the edit's server_time.
     */
    void handleGroupEdit(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                 String topic) {

        String msg = jsonObj.get("hash_content").getAsString();
        // A missing server_time becomes -1, which makes any original with a send time of -1 or
        // more count as newer.
        long serverTime = jsonObj.has("server_time") ? jsonObj.get("server_time").getAsLong() : -1;

        MsgContentBean msgContentBean = new MsgContentBean(msg, 0);
        if (!msgContentBean.IsValid()) {
            return;
        }

        if (jsonObj.has("edit_global_id")) {
            GroupChatMessage oldMsg = mDBManager.getGroupMessageByGlobalId(jsonObj.get("edit_global_id").getAsLong(), false);
            if (oldMsg == null) {
                // The new row takes the original's global id, so a later copy of the original is
                // caught by the global-id duplicate checks.
                saveGroupEditMessage(owner, groupInfo, jsonObj, msg);
                // The event carries the whole payload, re-serialised with its current content,
                // under the source topic.
                MqttMessage message = new MqttMessage();
                message.setPayload(jsonObj.toString().getBytes());
                mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(topic, message));
            } else if (oldMsg.getMsgType() != 400
                    && oldMsg.getMsgType() != 401) {
                // Stale edit: e.g. stored send time 500 against an edit server_time of 400 is
                // ignored, but a stored server time of 450 is lowered to 400 first.
                if (oldMsg.getSendTime() >= serverTime) {
                    if (oldMsg.getServerTime() > serverTime) {
                        mDBManager.updateGroupServerTimeById(oldMsg.getId(), serverTime);
                    }
                    return;
                }

                try {
                    // The stored content becomes plain text, hence hash type 1, and the send time
                    // becomes the edit's server_time so older edits are rejected by the check
                    // above.
                    mDBManager.updateGroupMessageById(oldMsg.getId(), msgContentBean.getContent());
                    mDBManager.updateGroupMessageHashTypeById(1, oldMsg.getId());
                    mDBManager.updateGroupMessageEditById(true, oldMsg.getId());
                    mDBManager.updateGroupSendTimeById(oldMsg.getId(), serverTime);
                    mDBManager.getGroupMessageById(oldMsg.getId());
                    MqttMessage message = new MqttMessage();
                    message.setPayload(jsonObj.toString().getBytes());
                    mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(topic, message));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * delete_msgs holds a JSON array encoded as a string, so it is parsed a second time. Each
     * entry is matched by global_id when present, otherwise by owner with id and time. The lookup
     * used depends on whether the deleter is this account and, for this account, on msg_from.
     */
    void handleGroupDelete(JsonObject jsonObj, String owner, GroupInfo groupInfo,
                                   String topic) {
        JsonArray jsonDelMsg = new JsonParser().parse(jsonObj.get("delete_msgs").getAsString()).getAsJsonArray();

        // This account's own deletes remove the rows and then recompute the group's last message;
        // deletes by others use deleteGroupMessageByOthers and leave the last-message pointer as
        // it is.
        if (owner.equals(account)) {
            ArrayList<GroupChatMessage> messages = new ArrayList<>();
            for (JsonElement delMsg : jsonDelMsg) {
                JsonObject delGroupMsg = delMsg.getAsJsonObject();
                if (delGroupMsg.has("global_id")) {
                    GroupChatMessage message = mDBManager.getGroupMessageByGlobalId(delGroupMsg.get("global_id").getAsLong(), false);
                    if (message != null) {
                        messages.add(message);
                    }
                } else if (delGroupMsg.get("msg_from").getAsInt() == 1) {
                    GroupChatMessage message = mDBManager.getGroupMessageByOwnerAndTrIdTrTime(owner,
                            delGroupMsg.get("id").getAsLong(),
                            delGroupMsg.get("time").getAsLong());
                    if (message != null) {
                        messages.add(message);
                    }
                } else {
                    GroupChatMessage message = mDBManager.getGroupMessageByOwnerAndIdTrTime(owner,
                            delGroupMsg.get("id").getAsLong(),
                            delGroupMsg.get("time").getAsLong());
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
            mDBManager.deleteGroupMessage(messages);
            ArrayList<GroupChatMessage> msgs = new ArrayList<>();
            // Refills the list for the group and takes its last element as the new last message;
            // an empty result resets both id and server time to -1.
            mDBManager.getGroupMessages(groupInfo.getId(), 1, msgs);
            if (msgs.size() > 0) {
                mDBManager.updateGroupLastMessageID(groupInfo.getId(),
                        msgs.get(msgs.size() - 1).getId(),
                        msgs.get(msgs.size() - 1).getServerTime());
            } else {
                mDBManager.updateGroupLastMessageID(groupInfo.getId(), -1, -1);
            }

        } else {
            ArrayList<GroupChatMessage> messages = new ArrayList<>();
            for (JsonElement delMsg : jsonDelMsg) {

                JsonObject delGroupMsg = delMsg.getAsJsonObject();
                if (delGroupMsg.has("global_id")) {
                    GroupChatMessage message = mDBManager.getGroupMessageByGlobalId(delGroupMsg.get("global_id").getAsLong(), false);
                    if (message != null) {
                        messages.add(message);
                    }
                } else {
                    GroupChatMessage message = mDBManager.getGroupMessageByOwnerAndTrIdTrTime(owner,
                            delGroupMsg.get("id").getAsLong(),
                            delGroupMsg.get("time").getAsLong());
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
            mDBManager.deleteGroupMessageByOthers(messages);
        }
    }

    /**
     * Downloads one attachment by its key and merges the local path into the saved row's JSON
     * content. Type 3 (voice) sets voice_path; every other type sets thumb_path and, for zipped
     * files, thumb_width and thumb_height. The row is then shown, or deleted if extraction
     * produced nothing.
     */
    private void getGroupFile(long savedId, String secure_key, String zip_password, JsonObject jsonObj,
                              String owner, String topic, String content, int type, GroupInfo groupInfo) {

        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {

            // Retry counter kept on the listener; the same listener is passed to every retry, so
            // the count is shared across attempts.
            int retry = 0;

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JsonObject jContent = new JsonParser().parse(content).getAsJsonObject();

                    if (type == 3) {
                        if (zip_password != null && !zip_password.isEmpty()) {
                            // Encrypted zips are extracted next to the download, e.g. "/d/key"
                            // into "/d/key_folder".
                            ZipUtil.extractAll((String) response, response + "_folder", zip_password);
                            File zipFolder = new File(response + "_folder");
                            // File.list returns null when the folder does not exist, so both null
                            // and empty mean extraction failed, and the saved message is removed.
                            if (zipFolder.list() == null || zipFolder.list().length == 0) {
                                mDBManager.deleteGroupMessage(savedId);
                                return;
                            }
                            // The first name listed is used; File.list does not guarantee any
                            // order.
                            File newFileVoice = new File(zipFolder, zipFolder.list()[0]);
                            jContent.addProperty("voice_path", newFileVoice.getAbsolutePath());
                            (new File(response.toString())).deleteOnExit();
                        } else {
                            jContent.addProperty("voice_path", response.toString());
                        }
                    } else {
                        if (zip_password != null && !zip_password.isEmpty()) {
                            ZipUtil.extractAll((String) response, response + "_folder", zip_password);
                            File zipFolder = new File(response + "_folder");
                            if (zipFolder.list() == null || zipFolder.list().length == 0) {
                                mDBManager.deleteGroupMessage(savedId);
                                return;
                            }
                            File newFileThumb = new File(zipFolder, zipFolder.list()[0]);
                            jContent.addProperty("thumb_path", newFileThumb.getAbsolutePath());
                            (new File(response.toString())).deleteOnExit();
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                // decodeFile returns null for an unreadable image, and the
                                // resulting exception is caught here, so thumb_path is still saved
                                // without sizes.
                                Bitmap bitmap = BitmapFactory.decodeFile(newFileThumb.toString(), options);
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                jContent.addProperty("thumb_width", width);
                                jContent.addProperty("thumb_height", height);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            jContent.addProperty("thumb_path", (String) response);
                        }
                    }

                    // Voice rows are reset to play status 0 once their file is local.
                    if (type == 3) {
                        mDBManager.updateGroupMessagePlayStatusById(savedId, 0);
                    }

                    mDBManager.updateGroupMessageById(savedId, jContent.toString());
                    mDBManager.updateGroupMessageShow(savedId, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // Retries unless the failure is FileNotFoundException. The check happens before
                // the increment, so an initial failure plus three retries (retry 0, 1, 2) gives
                // four attempts in all.
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), secure_key, secure_key, null, account);
                }
                retry++;
            }
        }, account, PreferenceUtil.getInstance().getToken(account), secure_key, secure_key, null, account);
    }

    /**
     * Decrypts hash_content with a key derived from the given key and hash_content_key, and
     * replaces hash_content with the result. Any exception, including a missing field or a failed
     * decryption, returns false and leaves jsonObj unchanged, because the replacement happens only
     * after decryption succeeds.
     */
    boolean decodeMessage(String key, JsonObject jsonObj) {
        boolean result = true;

        String hash_secure = jsonObj.get("hash_content_key").getAsString();
        String msg = jsonObj.get("hash_content").getAsString();
        String finalMsg;
        try {
            // keyShuffle yields two hex strings, which are converted to bytes and passed as the
            // first two arguments of decryptAESMessage.
            String[] keys = SecureKeyUtil.getInstance().keyShuffle(key, hash_secure);
            finalMsg = SecureKeyUtil.getInstance().decryptAESMessage(
                    SecureKeyUtil.getInstance().convertHexStringToByte(keys[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(keys[1]), msg
            );

            jsonObj.remove("hash_content");
            jsonObj.addProperty("hash_content", finalMsg);

        } catch (Exception e) {
            Log.e(TAG, "decodeMessage fail: " + jsonObj.toString());
            result = false;
        }
        return result;

    }

    /**
     * Writes one group message row and returns its database id, which the asynchronous callbacks
     * later use to update it. id, time, from, server_time and global_id must be present; hash_id
     * defaults to 0, hash_content_key and uuid to "", read_to_delete_millisecond to 0 and
     * send_time to -1. The due date comes from getDuedate.
     */
    long saveGroupMessage(String owner, GroupInfo groupInfo, JsonObject jsonObj, String transferedMsg, int type, int hashType, int readStatus, int showStatus, boolean statusUpdate) {

        long id = jsonObj.get("id").getAsLong();
        long time = jsonObj.get("time").getAsLong();
        int from = jsonObj.get("from").getAsInt();
        long hashId = jsonObj.has("hash_id") ? jsonObj.get("hash_id").getAsLong() : 0;
        String hashKey = jsonObj.has("hash_content_key") ? jsonObj.get("hash_content_key").getAsString() : "";
        String uuid = jsonObj.has("uuid") ? jsonObj.get("uuid").getAsString() : "";
        long readToDeleteMillis = jsonObj.has("read_to_delete_millisecond") ? jsonObj.get("read_to_delete_millisecond").getAsLong() : 0;

        Log.d(TAG, "saveGroupMessage: type: " + type + " hash_type: " + hashType + " global_id: " + jsonObj.get("global_id").getAsLong());
        long dbId;
        dbId = mDBManager.saveGroupMessage(
                groupInfo.getId(), type, id, owner, "*", transferedMsg,
                hashType, hashId, hashKey,
                time, statusUpdate, from,
                jsonObj.has("send_time") ? jsonObj.get("send_time").getAsLong() : -1,
                getDuedate(groupInfo, jsonObj, type), showStatus,
                readStatus, jsonObj.get("server_time").getAsLong(), jsonObj.get("global_id").getAsLong(), uuid, readToDeleteMillis, 1);

        // Runs after the save so that a sticker message whose sticker is not in the cached
        // catalogue triggers a catalogue refresh.
        checkUpdateStickerInfo(type, transferedMsg);

        return dbId;
    }

    /**
     * Saves an edit whose original is not stored as a plain text row: type 0, hash type 1, shown,
     * read status 3. server_time serves as both send time and server time, and the global id is
     * edit_global_id so the row stands in for the original; the row is then flagged as edited.
     */
    private long saveGroupEditMessage(String owner, GroupInfo groupInfo, JsonObject jsonObj, String transferedMsg) {


        long id = jsonObj.get("id").getAsLong();
        long time = jsonObj.get("time").getAsLong();
        long server_time = jsonObj.has("server_time") ? jsonObj.get("server_time").getAsLong() : -1;
        int from = jsonObj.get("from").getAsInt();
        long hashId = jsonObj.has("hash_id") ? jsonObj.get("hash_id").getAsLong() : 0;
        String hashKey = jsonObj.has("hash_content_key") ? jsonObj.get("hash_content_key").getAsString() : "";
        String uuid = jsonObj.has("uuid") ? jsonObj.get("uuid").getAsString() : "";
        long readToDeleteMillis = jsonObj.has("read_to_delete_millisecond") ? jsonObj.get("read_to_delete_millisecond").getAsLong() : 0;

        Log.d(TAG, "saveEditMessage: type: " + " global_id: " + jsonObj.get("edit_global_id").getAsLong());
        long newId = mDBManager.saveGroupMessage(groupInfo.getId(), 0, id, owner, "*", transferedMsg,
                1, hashId, hashKey, time, true, from, server_time,
                getDuedate(groupInfo, jsonObj, 0),
                1, 3, server_time,
                jsonObj.get("edit_global_id").getAsLong(), uuid, readToDeleteMillis, 1);

        mDBManager.updateGroupMessageEditById(true, newId);

        return newId;
    }

    /**
     * Looks up a group key in the DataManagerMqtt cache, keyed by hashId alone, then falls back to
     * the database query for this group with 1 and hashId. Only database hits are cached, so a
     * missing key is queried again on every message that needs it.
     */
    GroupKey getGroupKeyFromCache(long groupId, long hashId) {
        GroupKey groupkey = null;

        groupkey = DataManagerMqtt.getGroupKey(hashId);

        if (groupkey == null) {

            groupkey = mDBManager.getGroupKey(groupId, 1, hashId);
            if (groupkey != null) {
                DataManagerMqtt.setGroupKey(hashId, groupkey);
            }
        }
        return groupkey;
    }

    /**
     * Resolves a contact named in a contact-card message. Names starting with "@" go through the
     * bot info API, and others through user search, accepting only result types 1 and 4. Failures
     * are ignored, which leaves the saved message hidden.
     */
    private void getContact(long finalSavedId, String contactName, boolean isGroupMsg) {

        if (contactName.startsWith("@")) {
            AccountManager.getInstance().getBotInfo(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    JSONObject jObj = (JSONObject) response;
                    GetBotInfoBean results = new GetBotInfoBean();
                    results.parseFromJsonObject(jObj);
                    // Only status 1 applies the result; the contact is updated first, and the
                    // bot-specific photo key, bot account id and missing key are filled in
                    // afterwards.
                    if (results.getStatus() == 1) {

                        updateContactInfoMessage(contactName, results.getDisplayName(), finalSavedId, isGroupMsg);

                        Contact contact = mDBManager.getContactByAccountName(contactName);
                        mDBManager.updatePhotoKey(contactName, results.getPhotoKey());
                        mDBManager.updateContactBotAccountID(contact.getId(), results.getBotAccountID());
                        // The bot's key is fetched only when no key for the reported version is
                        // stored yet.
                        if (mDBManager.getContactKey(contact.getId(), 1, results.getKeyVer()) == null) {
                            mqttClient.getBotAccountKey(contact, results.getKeyVer(), account);
                        }
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                }

                @Override
                public void onRequestFail(Exception e) {

                }
            }, account, PreferenceUtil.getInstance().getToken(account), contactName);

        } else {
            AccountManager.getInstance().searchUser(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    SearchContactData searchContactData = (SearchContactData) response;
                    if (searchContactData.getStatus() == 1 && searchContactData.getData() != null &&
                            (searchContactData.getData().getType() == 1 || searchContactData.getData().getType() == 4)) {

                        updateContactInfoMessage(contactName, searchContactData.getData().getNickname(), finalSavedId, isGroupMsg);
                    }

                }

                @Override
                public void onRequestFail(Exception e) {

                }
            }, account, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), contactName);
        }
    }

    /**
     * Adds the contact or updates its display name, then marks the waiting message as status 3 and
     * visible, in the group or one-to-one table depending on isGroupMsg. Finally it requests a
     * profile unless the contact is this account or a bot.
     */
    private void updateContactInfoMessage(String contactName, String displayName, long finalSavedId, boolean isGroupMsg) {
        Contact contact = mDBManager.getContactByAccountName(contactName);
        if (contact == null) {
            contact = mDBManager.addContact(contactName, displayName, "", 0, false, false);
        } else {
            // The contact cache is refreshed only when the name actually changes.
            if (!contact.getDisplayName().equals(displayName)) {
                mDBManager.updateDisplayName(contact, displayName);
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
            }
        }
        if (isGroupMsg) {
            mDBManager.updateGroupMessageStatusById(finalSavedId, 3);
            mDBManager.updateGroupMessageShow(finalSavedId, 1);
        } else {
            mDBManager.updateMessageStatusById(finalSavedId, 3);
            mDBManager.updateMessageShow(finalSavedId, 1);
        }
        if (!contactName.equals(account) && !contact.isBotAccount()) {
            mqttClient.getUserProfileFromAPI(contactName);
        }
    }

    /**
     * For stored type 33 (the type passed to saveGroupMessage), checks whether the referenced
     * sticker is in the cached catalogue. If the catalogue is missing or empty, or the sticker is
     * not found, both the sticker catalogue and this account's own stickers are requested again.
     */
    private void checkUpdateStickerInfo(int msgType, String content) {
        if (msgType == 33) {
            boolean isMine = false;
            MsgContentBean msgContentBean = new MsgContentBean(content, msgType, 0);
            if (!msgContentBean.IsValid()) {
                return;
            }

            StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(secureCommApplication);
            if (stickerInfoBean == null || stickerInfoBean.getProducts().size() == 0) {
                StickerManager.getInstance(secureCommApplication).getStickersInfo();
                StickerManager.getInstance(secureCommApplication).getStickerMine(account);
                return;
            }

            // The search stops at the first product with a matching id; the inner break ends the
            // sticker scan and the outer break skips the remaining products.
            for (StickerProductBean stickerProductBean : stickerInfoBean.getProducts()) {
                if (stickerProductBean.getProductId() == msgContentBean.getProductId()) {
                    for (StickerBean stickerBean : stickerProductBean.getStickers()) {
                        if (stickerBean.getStickerId().equals(msgContentBean.getStickerId())) {
                            isMine = true;
                            break;
                        }
                    }
                    break;
                }
            }

            if (!isMine) {
                StickerManager.getInstance(secureCommApplication).getStickersInfo();
                StickerManager.getInstance(secureCommApplication).getStickerMine(account);
            }
        }
    }

    /**
     * Gives an already-stored row the incoming global id and server time. Only when at least one
     * row changed is an event with an empty topic and empty payload queued.
     */
    private void handleDuplicateGroupMsg(long updateId, long globalId, long serverTime) {
        if (mDBManager.updateGroupMessageGlobalUdAndServerTimeById(updateId, globalId, serverTime) > 0) {
            MqttMessage message = new MqttMessage();
            message.setPayload("".getBytes());
            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage("", message));
        }
    }

    /**
     * Adds the sender named in forward_from as a contact when it is not "*", not this account and
     * not yet known, then requests that user's profile. The display name comes from
     * forward_display_name, falling back to the forward_from value when that field is absent, "*"
     * or empty. JSON errors are swallowed, so unparsable content adds nothing.
     */
    void checkForwardFromContact(String content) {
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("forward_from")) {
                String forwardFrom = object.getString("forward_from");
                if (!forwardFrom.equals("*") && !forwardFrom.equals(account)
                        && mDBManager.getContactByAccountName(forwardFrom) == null) {
                    String forwardName = object.has("forward_display_name")
                            ? object.getString("forward_display_name") : forwardFrom;
                    if (forwardName.equals("*") || forwardName.isEmpty()) {
                        forwardName = forwardFrom;
                    }
                    mDBManager.addContact(forwardFrom, forwardName, "", 0, false, false);
                    mqttClient.getUserProfileFromAPI(forwardFrom);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Maps a stored message type to the read status the handlers above use: 0, 33, 34 and 7 map to
     * 3, 2 to 5, 6 to 6, and 3 and 8 to 4. Any other type gives -1.
     */
    private int getReadStatus(int msgType) {
        int status = -1;
        switch (msgType) {
            case 0:
            case 33:
            case 34:
                status = 3;
                break;
            case 2:
                status = 5;
                break;
            case 7:
                status = 3;
                break;
            case 6:
                status = 6;
                break;
            case 3:
                status = 4;
                break;
            case 8:
                status = 4;
                break;
        }
        return status;
    }

}
