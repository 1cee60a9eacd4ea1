/*
 * Receives this account's MQTT messages, stores each one, then decodes and dispatches it.
 * addMessage writes the payload to the temp table and posts handleTempMessages on a single queue.
 * That pass routes each row by topic type to one of four places: the personal path, the group
 * path, RetainMessageHandler, or the MQTT client's event queue. Both message paths filter echoes,
 * duplicates and control types, then decode hash_content by hash_type. handleContent then stores
 * the message, hands media to RedoHandler, notifies and queues an event. handleSetKey blocks the
 * queue for up to 30 seconds while a chat key is fetched.
 */
package com.cymevia.securecomm.mqtt.handler;

import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.NewKeyData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.message.GetMessageBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.mqtt.data.RetainMessageData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.DispatchQueue;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Per-account handler of the live receive path. Fetched and pushed messages are first stored in
 * the temp_message table, so nothing is lost if the app stops, and are then handled one by one,
 * oldest first, on the handler's own queue: decoded, stored, followed by downloads, feedback and
 * notifications, and finally announced to the screens. A row is removed once it was handled.
 */
public class MessageHandler {

    private static final String TAG = "MessageHandler";
    /**
     * Rows read from temp_message per pass.
     */
    private static final int TEMP_MESSAGE_PAGE = 50;

    private String account;
    private SecureCommApplication secureCommApplication;
    private SecureCommDBManager mDBManager;
    private MqttClientManager mqttClient;
    /**
     * One Gson parser is reused by every path, including inside the GIF lookup callback in
     * handleGif.
     */
    private JsonParser jsonParser;
    private GPHApi gphApi;
    /**
     * handleTempMessages runs on this queue, so the wait in handleSetKey delays every row behind
     * it.
     */
    private DispatchQueue handlerQueue;

    /**
     * One handler per account. Entries are never removed.
     */
    private static HashMap<String, MessageHandler> instanceMap = new HashMap<>();

    /**
     * Creates the handler on the first request for an account, or when a null was stored for it;
     * later calls return the same object.
     */
    public static MessageHandler getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            MessageHandler messageHandler = new MessageHandler(account);
            instanceMap.put(account, messageHandler);
        }
        return instanceMap.get(account);
    }

    /**
     * Binds the account's own DB manager and MQTT client once; every later call of this handler
     * uses them.
     */
    private MessageHandler(String account) {
        this.account = account;
        secureCommApplication = SecureCommApplication.getInstance();
        mDBManager = SecureCommDBManager.getInstance(account);
        mqttClient = MqttClientManager.getInstance(account);
        jsonParser = new JsonParser();
        // Client for the gif_key lookups in handleGif.
        gphApi = new GPHApiClient("YOUR_GIPHY_API_KEY");
        handlerQueue = new DispatchQueue("messageHandler");
    }

    /**
     * Stores a pushed message in temp_message and starts the handler. The payload's global_id,
     * sequence_id and server_time are kept; a payload without server_time is ordered at the
     * current server time.
     */
    public void addMessage(TempMessage tempMessage) {
        // Pushes without a topic or MqttMessage are dropped before anything is stored.
        if (tempMessage == null || tempMessage.topic == null || tempMessage.message == null) {
            return;
        }
        // new String(byte[]) decodes the payload with the platform default charset.
        String payload = new String(tempMessage.message.getPayload());
        GetMessageBean messageBean = new GetMessageBean();
        messageBean.setTopic(tempMessage.topic);
        messageBean.setPayload(payload);
        // This is the default ordering time; it is replaced below when the payload carries its own
        // server_time.
        messageBean.setServerTime(SyncTimeUtil.getTime());
        try {
            JSONObject jsonObject = new JSONObject(payload);
            if (jsonObject.has("server_time")) {
                messageBean.setServerTime(jsonObject.getLong("server_time"));
            }
            if (jsonObject.has("global_id")) {
                messageBean.setGlobalId(jsonObject.getLong("global_id"));
            }
            if (jsonObject.has("sequence_id")) {
                messageBean.setSequenceId(jsonObject.getLong("sequence_id"));
            }
        } catch (Exception e) {
            // A payload that is not a JSON object is still stored with the local time. Topic types
            // sent to the event queue pass it on as raw text, while the JSON-parsing branches
            // throw later and the row is dropped.
            Log.d(TAG, "addMessage payload is not a json object: " + tempMessage.topic);
        }
        ArrayList<GetMessageBean> messages = new ArrayList<>();
        messages.add(messageBean);
        // The handler is started only when the row was written; if the save reports failure, the
        // message is not handled now.
        if (mDBManager.saveMessageInTempTable(messages)) {
            startMessageHandler();
        }
    }

    /**
     * Queues one pass over temp_message. Passes run one after another on the handler's queue, so
     * a pass started while another runs finds only the rows added since.
     */
    public void startMessageHandler() {
        // Posting instead of running inline keeps the database work of a pass on the handler's
        // queue rather than on the caller's thread.
        handlerQueue.postRunnable(this::handleTempMessages);
    }

    private void handleTempMessages() {
        try {
            // Each read takes the first page again. Every handled row is deleted before the next
            // read, so repeating this walks the whole table.
            ArrayList<com.cymevia.securecomm.db.data.TempMessage> tempMessages = mDBManager.getTempMessages(TEMP_MESSAGE_PAGE);
            while (tempMessages.size() > 0) {
                for (com.cymevia.securecomm.db.data.TempMessage tempMessage : tempMessages) {
                    try {
                        GetMessageBean messageBean = new GetMessageBean();
                        // The row holds a GetMessageBean in JSON form; only its payload is passed
                        // on, together with the row's own topic.
                        messageBean.parseFromJsonObject(new JSONObject(tempMessage.getMessage()));
                        handleArrivedMessage(tempMessage.getTopic(), messageBean.getPayload());
                    } catch (Exception e) {
                        // A bad row is dropped so it cannot block the rows behind it.
                        Log.d(TAG, "handleTempMessages error : " + tempMessage);
                        e.printStackTrace();
                    }
                    // The row is deleted after handling, whether it succeeded or not. A process
                    // stop mid-message therefore leaves the row for the next pass.
                    mDBManager.deleteTempMessage(tempMessage.getId());
                }
                // The loop ends when a read returns no rows; rows added meanwhile by addMessage
                // are picked up in this same pass.
                tempMessages = mDBManager.getTempMessages(TEMP_MESSAGE_PAGE);
            }
        } catch (Exception e) {
            // A database failure ends this pass; the rows left stay for the next start.
            Log.e(TAG, "handleTempMessages fail: " + e);
        }
    }

    private void handleArrivedMessage(String topic, String data) {
        Log.d(TAG, "mqtt handleArrivedMessage:" + topic + " x " + data);
        // The topic alone selects the path; the data is not inspected here.
        MqttMessageUtil.TopicType topicType = MqttMessageUtil.handleTopic(topic);
        switch (topicType) {
            case MessageBox:
            case SecretBase:
                handleMessageBox(topic, data);
                break;
            case GroupMessageBox:
            case AnonymousMessageBox:
                handleGroupMessageBox(topic, data);
                break;
            case GroupTitle:
            case GroupMemberList:
            case UserProfile:
            case GroupAnnounce:
            case RemoteControl:
                // Retained state topics go to RetainMessageHandler with the topic and raw data.
                RetainMessageHandler.getInstance(account).addMessage(new RetainMessageData(topic, data));
                break;
            case UpdateChatroomData:
                // The second topic segment is the chatroom id; a topic whose second segment is 42
                // fetches chatroom 42. A non-numeric segment throws and the row is dropped.
                RetainMessageHandler.getInstance(account).getChatroomData(Long.parseLong(topic.split("/")[1]));
                break;
            default:
                // Any other topic is handed to the MQTT client's event queue unchanged.
                mqttClient.addEventQueue(account, topic, data);
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // one-to-one, bot, broadcast and secret base messages
    // ---------------------------------------------------------------------------------------

    private void handleMessageBox(String topic, String data) {
        // user_id and type are required; a payload missing either throws and the temp row is
        // dropped.
        JsonObject jsonObj = jsonParser.parse(data).getAsJsonObject();
        String owner = jsonObj.get("user_id").getAsString();
        int type = jsonObj.get("type").getAsInt();
        // The room is the other side: the sender, or for this account's own messages the receiver
        // (the key owner for key messages).
        String peer = owner;
        // An own message without a receiver must carry key_owner, or this line throws.
        if (owner.equals(account)) {
            peer = jsonObj.has("receiver") ? jsonObj.get("receiver").getAsString() : jsonObj.get("key_owner").getAsString();
        }

        // Own messages sent from this device are stored already.
        if (owner.equals(account)) {
            String uuid = jsonObj.has("uuid") ? jsonObj.get("uuid").getAsString() : "";
            // An own message whose uuid matches this device's is skipped. Because this check comes
            // first, read, delete and key messages from this device are skipped too.
            if (uuid.equals(PreferenceUtil.getInstance().getUUID(account))) {
                return;
            }
        }

        // Read receipts (11) and deletions (70) are handled before the content filter and need no
        // contact.
        if (type == 11) {
            handleRead(owner, jsonObj);
            return;
        }
        if (type == 70) {
            handleDelete(jsonObj);
            // After the deletions, an event with an empty payload is queued on the peer's
            // MessageBox topic.
            sendMessageBoxEvent(peer, "");
            return;
        }

        // Only key announcements (90) and the types in isContentType go on; any other type is
        // dropped silently.
        if (type != 90 && !isContentType(type)) {
            return;
        }
        // display_name is used only when the sender is the peer; for own messages a new contact is
        // named by its account name.
        Contact contact = getOrCreateContact(peer, owner.equals(peer) && jsonObj.has("display_name")
                ? jsonObj.get("display_name").getAsString() : peer);
        if (type == 90) {
            // Key messages skip the duplicate checks and room creation below.
            handleSetKey(contact, owner, jsonObj.get("hash_id").getAsLong());
            return;
        }

        // A missing global_id becomes -1, which skips both checks below. A value of 0 skips the
        // duplicate lookup but is still checked against sync deletions.
        long globalId = jsonObj.has("global_id") ? jsonObj.get("global_id").getAsLong() : -1;
        if (globalId > 0 && mDBManager.getMessageByGlobalId(globalId, true) != null) {
            Log.d(TAG, "handleDuplicateMsg(global_id)... msg=" + jsonObj);
            return;
        }
        if (globalId >= 0 && mDBManager.isSyncDeletedMessage(globalId)) {
            return;
        }

        long chatRoomId = mDBManager.getChatRoomIdByAccountName(peer);
        // -1 means the peer has no room yet. One is created before decoding, because a message
        // stored undecoded still needs a room id.
        if (chatRoomId == -1) {
            chatRoomId = mDBManager.createNewChatRoom(contact.getId());
        }

        // False means the message was stored hidden to wait for a key, or could not be decoded;
        // either way nothing more happens here.
        if (!decodePersonalMessage(jsonObj, contact, chatRoomId, owner, type)) {
            return;
        }

        handleContent(jsonObj, owner, type, chatRoomId, contact, null, topic);
    }

    /**
     * Decodes hash_content in place. A missing contact or bot key stores the still-encrypted
     * message hidden as a decode failure and asks for the key; RedoHandler and MqttClientManager
     * decode and announce it once the key arrives. Returns true when the content is readable now.
     */
    private boolean decodePersonalMessage(JsonObject jsonObj, Contact contact, long chatRoomId, String owner, int type) {
        // A missing hash_type is treated as 1, plain content that needs no decoding.
        int hashType = jsonObj.has("hash_type") ? jsonObj.get("hash_type").getAsInt() : 1;
        PrevMessageHandler prevMessageHandler = PrevMessageHandler.getInstance(account);
        switch (hashType) {
            case 1:
                return true;
            // Type 7 is Base64-wrapped text; the decoded text replaces hash_content so later steps
            // read it directly.
            case 7:
                String content = SecureKeyUtil.getInstance().decodeBase64(jsonObj.get("hash_content").getAsString());
                jsonObj.remove("hash_content");
                jsonObj.addProperty("hash_content", content);
                return true;
            case 6:
                // Type 6 uses the group AES key looked up with the number Tools.getTxtNum takes
                // from the contact's account name.
                String secretKey = DataManager.getInstance().getGroupAesKey(Tools.getTxtNum(contact.getAccountName()));
                return prevMessageHandler.decodeMessage(secretKey, jsonObj);
            case 2:
            case 5:
                // Types 2 and 5 need a stored contact key of kind 1 under this hash_id.
                long hashId = jsonObj.get("hash_id").getAsLong();
                ContactKey contactKey = mDBManager.getContactKey(contact.getId(), 1, hashId);
                if (contactKey == null) {
                    // The message is stored with hash type 4, status 0, hidden and without
                    // updating the room, so it keeps the still-encrypted content.
                    long savedId = saveMessage(chatRoomId, owner, jsonObj, jsonObj.get("hash_content").getAsString(),
                            MqttMessageUtil.getDbType(type), 4, 0, 0, false, contact);
                    // For a bot (5) the key is requested from the bot account. For 2 the saved row
                    // is handed to RedoHandler with the key request, so it can be redone when the
                    // key arrives.
                    if (hashType == 5) {
                        mqttClient.getBotAccountKey(contact, hashId, account);
                    } else {
                        // The row is read back by id; if no row is found, no key request is made
                        // for type 2.
                        ChatMessage savedMessage = mDBManager.getMessageById(savedId);
                        if (savedMessage != null) {
                            RedoHandler.getInstance(account).getChatKey(savedMessage, owner, hashId);
                        }
                    }
                    return false;
                }
                if (hashType == 2) {
                    return prevMessageHandler.decodeMessage(contactKey.getKey(), jsonObj);
                }
                try {
                    // The IV is the MD5 of hash_content_key, and the content is decrypted with the
                    // stored contact key.
                    String iv = SecureKeyUtil.getInstance().getMD5(jsonObj.get("hash_content_key").getAsString());
                    String botContent = SecureKeyUtil.getInstance().decryptAESMessage(contactKey.getKey(), iv,
                            jsonObj.get("hash_content").getAsString());
                    jsonObj.remove("hash_content");
                    jsonObj.addProperty("hash_content", botContent);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "decode bot message fail: " + jsonObj);
                    return false;
                }
            default:
                // Unknown hash types drop the message without storing it.
                return false;
        }
    }

    /**
     * Type 90 announces a new chat key. It is fetched when not stored yet, and becomes the key
     * this account encodes its messages to the contact with. The queue waits for the fetch, so the
     * messages behind the key message are decoded with it, in their order.
     */
    private void handleSetKey(Contact contact, String keyOwner, long hashId) {
        // When the key is already stored, the encode key is switched only if it differs, and the
        // cached contact is refreshed.
        if (mDBManager.getContactKey(contact.getId(), 1, hashId) != null) {
            if (contact.getEncodeHashID() != hashId) {
                mDBManager.updateContactEncodeHashID(contact.getId(), hashId);
                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
            }
            return;
        }
        // The latch turns the asynchronous key request into a blocking wait on the handler queue.
        CountDownLatch fetched = new CountDownLatch(1);
        AccountManager.getInstance().getChatKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    // countDown in finally releases the wait even when saving throws.
                    saveKey(object);
                } finally {
                    fetched.countDown();
                }
            }

            private void saveKey(Object object) {
                NewKeyData newKeyData = (NewKeyData) object;
                // Only status 1 with a key version whose ordinal is 1 is saved; anything else
                // releases the wait without storing.
                if (newKeyData.getStatus() != 1 || newKeyData.getData().getKeyVer().ordinal() != 1) {
                    return;
                }
                // The fetched key is decrypted with this account's stored RSA private key; without
                // a private key nothing is saved.
                PrivateKey privateKey = SecureKeyUtil.getInstance().decodeRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account));
                if (privateKey == null) {
                    return;
                }
                try {
                    String finalKey = SecureKeyUtil.getInstance().decodeAESKey(newKeyData.getData().getKey(), privateKey);
                    // The key is saved under the key id the server returned, and that id also
                    // becomes the encode key.
                    mDBManager.saveContactKey(contact.getId(), 1, newKeyData.getData().getKeyId(), finalKey);
                    mDBManager.updateContactEncodeHashID(contact.getId(), newKeyData.getData().getKeyId());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                } catch (Exception e) {
                    Log.d(TAG, "get key error:" + keyOwner + " x " + hashId);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                Log.d(TAG, "get key fail:" + keyOwner + " x " + hashId);
                fetched.countDown();
            }
        }, account, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), keyOwner, hashId);
        try {
            // Waits at most 30 seconds. After a timeout the queue moves on, and later messages
            // under this hash_id are stored hidden while their key is requested again.
            fetched.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and continues without the key.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Type 11. From the peer: this account's messages up to "time" were read. From this account
     * on another device: the peer's messages were read there.
     */
    private void handleRead(String owner, JsonObject jsonObj) {
        // time is preferred; server_time is required when time is absent.
        long readTime = jsonObj.has("time") ? jsonObj.get("time").getAsLong() : jsonObj.get("server_time").getAsLong();
        if (!owner.equals(account)) {
            // Marks this account's messages to the peer as read up to readTime and starts their
            // burn time.
            mDBManager.updateMessageRead(owner, readTime);
            mDBManager.updateBurnTime(account, owner, readTime);
            // An event with the payload "read" is queued on this account's own MessageBox topic
            // after the update.
            MqttMessage mqttMessage = new MqttMessage();
            mqttMessage.setPayload("read".getBytes());
            mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox,
                    new TempMessage(String.format("user/%s/MessageBox", account), mqttMessage));
        } else {
            String receiver = jsonObj.get("receiver").getAsString();
            // The sync-read time is recorded and a refresh triggered only when the update changed
            // something.
            if (mDBManager.updateSelfMessageRead(receiver, readTime, false)) {
                GlobalData.getInstance(account).getSyncReadMap().put(String.format("user/%s/MessageBox", receiver), readTime);
                mqttClient.triggerRefresh();
            }
        }
    }

    /**
     * Type 70: delete_msgs is a JSON array encoded as a string. Entries are matched by global_id.
     */
    private void handleDelete(JsonObject jsonObj) {
        // delete_msgs must be a string holding a JSON array; entries without a global_id are
        // skipped.
        JsonArray jsonDelMsg = jsonParser.parse(jsonObj.get("delete_msgs").getAsString()).getAsJsonArray();
        for (JsonElement delMsg : jsonDelMsg) {
            JsonObject delMsgObj = delMsg.getAsJsonObject();
            if (delMsgObj.has("global_id")) {
                RedoHandler.getInstance(account).deleteMessageByGlobalId(delMsgObj.get("global_id").getAsLong());
            }
        }
    }

    /**
     * Type 71: an edit replaces the content of the stored message of edit_global_id; when that
     * message is not stored, the edit is saved as a new message under that global id.
     */
    private void handleEdit(JsonObject jsonObj, String owner, long chatRoomId, Contact contact) {
        // Edits without a target global id are ignored.
        if (!jsonObj.has("edit_global_id")) {
            return;
        }
        String msg = jsonObj.get("hash_content").getAsString();
        // The edit is validated as type 0 content, so it must carry text.
        if (!new MsgContentBean(msg, 0).IsValid()) {
            return;
        }
        // A missing server_time becomes -1, so a stored message whose send time is -1 or more is
        // not overwritten.
        long serverTime = jsonObj.has("server_time") ? jsonObj.get("server_time").getAsLong() : -1;
        long editGlobalId = jsonObj.get("edit_global_id").getAsLong();
        ChatMessage oldMsg = mDBManager.getMessageByGlobalId(editGlobalId, false);
        if (oldMsg == null) {
            // The new row takes the edited message's global id, replacing any global_id of the
            // edit itself. It is saved shown and updates the room.
            jsonObj.addProperty("global_id", editGlobalId);
            long newId = saveMessage(chatRoomId, owner, jsonObj, msg, 0, 1, getStatus(owner, 0, 1), 1, true, contact);
            mDBManager.updateMessageEditById(true, newId);
        } else if (oldMsg.getMsgType() != 400 && oldMsg.getMsgType() != 401) {
            // An edit that is not newer than the stored send time is dropped; with a stored send
            // time of 1000 and an edit server_time of 1000, the edit is ignored. Only this case
            // skips the event.
            if (oldMsg.getSendTime() >= serverTime) {
                return;
            }
            mDBManager.updateMessageById(oldMsg.getId(), new MsgContentBean(msg, 0).getContent());
            mDBManager.updateMessageEditById(true, oldMsg.getId());
        }
        // The event on the contact's room carries the whole edit payload.
        sendMessageBoxEvent(contact.getAccountName(), jsonObj.toString());
    }

    /**
     * Unknown senders are added as contacts and their profile (or bot info and key) is fetched.
     */
    private Contact getOrCreateContact(String accountName, String displayName) {
        // An unknown sender is added before its profile arrives, so the message can be stored now
        // under the given display name.
        Contact contact = mDBManager.getContactByAccountName(accountName);
        if (contact == null) {
            contact = mDBManager.addContact(accountName, displayName, "", 0, false, false);
            mqttClient.getUserProfileFromAPI(accountName);
            GlobalData.getInstance(account).refreshContact(accountName);
        }
        return contact;
    }

    /**
     * The due date is the message's own duedate or time plus the deletion period (the contact's
     * if positive, otherwise the account preference), whichever comes first; -1 when neither is
     * set. Type 130 is capped at ten minutes after time.
     */
    private long getDuedate(Contact contact, JsonObject jsonObj, int type) {
        // time is required; it is the base for both the deletion period and the ten-minute cap.
        long baseTime = jsonObj.get("time").getAsLong();
        long period = contact.getMsgDeleteMillisecond() > 0 ? contact.getMsgDeleteMillisecond()
                : PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
        long dueDate = period > 0 ? baseTime + period : -1;
        long msgDueDate = jsonObj.has("duedate") ? jsonObj.get("duedate").getAsLong() : -1;
        // A duedate of 0 or less counts as absent.
        if (msgDueDate > 0) {
            dueDate = dueDate > 0 ? Math.min(dueDate, msgDueDate) : msgDueDate;
        }
        // This checks the db type that saveMessage passes in. With time 1000 and a period of 500,
        // a duedate of 1200 gives 1200. With neither set the result is -1. Type 130 with time 1000
        // and no other limit gives 601000.
        if (type == 130) {
            dueDate = dueDate > 0 ? Math.min(dueDate, baseTime + 10 * 60 * 1000) : baseTime + 10 * 60 * 1000;
        }
        return dueDate;
    }

    private long saveMessage(long chatRoomId, String owner, JsonObject jsonObj, String msg, int dbType, int hashType,
                             int status, int show, boolean updateChatRoom, Contact contact) {
        // id, time and from are required; the optional fields below default to 0, an empty string
        // or -1.
        long id = jsonObj.get("id").getAsLong();
        long time = jsonObj.get("time").getAsLong();
        int from = jsonObj.get("from").getAsInt();
        long hashId = jsonObj.has("hash_id") ? jsonObj.get("hash_id").getAsLong() : 0;
        String hashKey = jsonObj.has("hash_content_key") ? jsonObj.get("hash_content_key").getAsString() : "";
        String uuid = jsonObj.has("uuid") ? jsonObj.get("uuid").getAsString() : "";
        long readToDeleteMillis = jsonObj.has("read_to_delete_millisecond") ? jsonObj.get("read_to_delete_millisecond").getAsLong() : 0;
        long sendTime = jsonObj.has("send_time") ? jsonObj.get("send_time").getAsLong() : -1;
        // server_time falls back to send_time, so when both are absent -1 is stored.
        long serverTime = jsonObj.has("server_time") ? jsonObj.get("server_time").getAsLong() : sendTime;
        long globalId = jsonObj.has("global_id") ? jsonObj.get("global_id").getAsLong() : -1;

        Log.d(TAG, "saveMessage: type: " + dbType + " hash_type: " + hashType + " global_id: " + globalId);
        // contact is passed to getDuedate, so it must be non-null whenever this method is called.
        return mDBManager.saveTextMessage(chatRoomId, dbType, hashType, hashId, owner, msg, time, id, hashKey, from,
                updateChatRoom, sendTime, getDuedate(contact, jsonObj, dbType), show, status, serverTime, globalId,
                uuid, readToDeleteMillis);
    }

    private void sendMessageBoxEvent(String peer, String payload) {
        // The payload is converted with the platform default charset and queued on the peer's
        // user/<peer>/MessageBox topic.
        MqttMessage message = new MqttMessage();
        message.setPayload(payload.getBytes());
        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox,
                new TempMessage(String.format("user/%s/MessageBox", peer), message));
    }

    // ---------------------------------------------------------------------------------------
    // group and anonymous messages
    // ---------------------------------------------------------------------------------------

    /**
     * Same checks as PrevMessageHandler (own-device echo, group state, duplicates, sync-deleted),
     * but read-to-delete messages are kept, messages are stored as received and notified.
     */
    private void handleGroupMessageBox(String topic, String data) {
        JsonObject jsonObj = jsonParser.parse(data).getAsJsonObject();
        String owner = jsonObj.get("user_id").getAsString();
        int type = jsonObj.get("type").getAsInt();
        PrevMessageHandler prevMessageHandler = PrevMessageHandler.getInstance(account);

        // Own-device echoes are skipped only when their global_id is already stored; this check
        // does not skip type 600.
        if (owner.equals(account) && type != 600) {
            String uuid = jsonObj.has("uuid") ? jsonObj.get("uuid").getAsString() : "";
            if (uuid.equals(PreferenceUtil.getInstance().getUUID(account)) && jsonObj.has("global_id")
                    && mDBManager.getGroupMessageByGlobalId(jsonObj.get("global_id").getAsLong(), false) != null) {
                return;
            }
        }

        // The group id is the second topic segment; a non-numeric segment throws and the row is
        // dropped.
        long groupId = Long.parseLong(topic.split("/")[1]);
        GroupInfo groupInfo = mDBManager.getGroupInfoById(groupId);
        // Only groups with status 1 are handled; messages for unknown or inactive groups are
        // dropped, not stored.
        if (groupInfo == null || groupInfo.getStatus() != 1) {
            Log.d(TAG, "handleGroupMessageBox groupInfo == null");
            return;
        }

        // Read receipts are handled before the duplicate and sync-deleted checks.
        if (type == 11) {
            handleGroupRead(owner, groupId, jsonObj, topic);
            return;
        }
        if (prevMessageHandler.checkGroupMessageDuplicate(type, owner, jsonObj)) {
            return;
        }
        if (prevMessageHandler.isSyncDeletedGroupMessage(groupId, jsonObj)) {
            return;
        }
        if (type == 70) {
            prevMessageHandler.handleGroupDelete(jsonObj, owner, groupInfo, topic);
            // The delete payload is announced on the group topic after PrevMessageHandler has
            // applied it.
            sendGroupEvent(topic, jsonObj.toString());
            return;
        }
        if (!isContentType(type)) {
            return;
        }

        // Decoding as in PrevMessageHandler.checkGroupMessageKey.
        boolean isKeyReady = false;
        // A missing hash_type is treated as 1, plain content.
        int hashType = jsonObj.has("hash_type") ? jsonObj.get("hash_type").getAsInt() : 1;
        switch (hashType) {
            case 7:
                String content = SecureKeyUtil.getInstance().decodeBase64(jsonObj.get("hash_content").getAsString());
                jsonObj.remove("hash_content");
                jsonObj.addProperty("hash_content", content);
                isKeyReady = true;
                break;
            case 6:
                isKeyReady = prevMessageHandler.decodeMessage(DataManager.getInstance().getGroupAesKey(groupInfo.getId()), jsonObj);
                break;
            case 2:
                GroupKey groupKey = prevMessageHandler.getGroupKeyFromCache(groupInfo.getId(), jsonObj.get("hash_id").getAsLong());
                if (groupKey == null) {
                    // With no cached key, the message is stored hidden with hash type 4 and status
                    // 0 to wait for the key, and isKeyReady stays false.
                    prevMessageHandler.saveGroupMessage(owner, groupInfo, jsonObj, jsonObj.get("hash_content").getAsString(),
                            MqttMessageUtil.getDbType(type), 4, 0, 0, false);
                } else {
                    isKeyReady = prevMessageHandler.decodeMessage(groupKey.getKey(), jsonObj);
                }
                break;
            case 1:
                isKeyReady = true;
                break;
            // Other hash types leave isKeyReady false, so the message is dropped.
            default:
                break;
        }
        if (!isKeyReady) {
            return;
        }

        // Group edits go to PrevMessageHandler after decoding. Personal edits reach handleEdit
        // through handleContent instead.
        if (type == 71) {
            prevMessageHandler.handleGroupEdit(jsonObj, owner, groupInfo, topic);
            return;
        }
        // The -1 room id and null contact select the group branches in save and handleContent.
        handleContent(jsonObj, owner, type, -1, null, groupInfo, topic);
    }

    /**
     * Type 11 in a group. Another member's read is recorded and starts the burn time of this
     * account's read-to-delete messages; this account's read on another device marks the group
     * read here.
     */
    private void handleGroupRead(String owner, long groupId, JsonObject jsonObj, String topic) {
        long readTime = jsonObj.has("time") ? jsonObj.get("time").getAsLong() : jsonObj.get("server_time").getAsLong();
        if (!owner.equals(account)) {
            // The member's read time is stored only when it is newer: a saved 500 and a read of
            // 400 keeps 500. The burn time update and the event follow either way.
            if (mDBManager.getGroupReadServerTime(groupId, owner) < readTime) {
                mDBManager.saveGroupMessageRead(owner, groupId, readTime);
            }
            mDBManager.updateGroupBurnTime(groupId, readTime, false);
            sendGroupEvent(topic, jsonObj.toString());
        } else if (mDBManager.updateSelfGroupMessageRead(groupId, readTime, false)) {
            GlobalData.getInstance(account).getSyncReadMap().put(topic, readTime);
            mqttClient.triggerRefresh();
        }
    }

    private void sendGroupEvent(String topic, String payload) {
        // The event goes to the group's own topic, tagged as GroupMessageBox.
        MqttMessage message = new MqttMessage();
        message.setPayload(payload.getBytes());
        mqttClient.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(topic, message));
    }

    // ---------------------------------------------------------------------------------------
    // decoded content, personal (groupInfo null) or group
    // ---------------------------------------------------------------------------------------

    private boolean isContentType(int type) {
        // These are the types that carry content. Edit (71), feedback (200) and 600 are included
        // so handleContent can route them.
        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 30:
            case 33:
            case 34:
            case 71:
            case 130:
            case 200:
            case 600:
            case 700:
            case 701:
            case 702:
            case 906:
                return true;
            default:
                return false;
        }
    }

    /**
     * Own messages from another device are stored with status 1. A received message stored shown
     * needs nothing fetched and is complete: the status its type has once sent (at least 1). One
     * stored hidden keeps 0 until RedoHandler or the GIF lookup finishes it.
     */
    private int getStatus(String owner, int dbType, int show) {
        // A received photo stored hidden gets status 0. A received text stored shown gets max(1,
        // its type's status), which is 1 when that status is 0.
        if (owner.equals(account)) {
            return 1;
        }
        return show == 1 ? Math.max(1, Tools.getMessagePublishMqttStatusByMsgType(dbType)) : 0;
    }

    private long save(JsonObject jsonObj, String owner, long chatRoomId, Contact contact, GroupInfo groupInfo,
                      String msg, int dbType, int show, boolean updateLastMessage) {
        // Group rows go through PrevMessageHandler with hash type 1, because the content is
        // already decoded here.
        if (groupInfo != null) {
            return PrevMessageHandler.getInstance(account).saveGroupMessage(owner, groupInfo, jsonObj, msg, dbType, 1,
                    getStatus(owner, dbType, show), show, updateLastMessage);
        }
        return saveMessage(chatRoomId, owner, jsonObj, msg, dbType, 1, getStatus(owner, dbType, show), show, updateLastMessage, contact);
    }

    /**
     * Stores decoded content. Media and contact cards are stored hidden and finished by
     * RedoHandler, which downloads, shows, notifies and refreshes; everything else is shown,
     * notified and announced here.
     */
    private void handleContent(JsonObject jsonObj, String owner, int type, long chatRoomId, Contact contact,
                               GroupInfo groupInfo, String topic) {
        // In the group case chatRoomId is -1 and contact is null, so the personal-only calls below
        // must stay in non-group branches.
        boolean isGroup = groupInfo != null;
        RedoHandler redoHandler = RedoHandler.getInstance(account);
        String msg = jsonObj.get("hash_content").getAsString();
        int dbType = MqttMessageUtil.getDbType(type);

        // Only personal edits arrive here; group edits were routed away before this call.
        if (type == 71) {
            handleEdit(jsonObj, owner, chatRoomId, contact);
            return;
        }
        // Feedback (200) is stored hidden without updating the last message, read back and handed
        // to RedoHandler. Nothing is validated, notified or announced here.
        if (type == 200) {
            long savedId = save(jsonObj, owner, chatRoomId, contact, groupInfo, msg, 200, 0, false);
            if (isGroup) {
                GroupChatMessage savedMessage = mDBManager.getGroupMessage(savedId);
                if (savedMessage != null) {
                    redoHandler.saveFeedbackMessage(savedMessage);
                }
            } else {
                ChatMessage savedMessage = mDBManager.getMessage(savedId);
                if (savedMessage != null) {
                    redoHandler.saveFeedbackMessage(savedMessage);
                }
            }
            return;
        }

        // Content that MsgContentBean rejects for its db type is dropped without storing.
        MsgContentBean msgContentBean = new MsgContentBean(msg, dbType);
        if (!msgContentBean.IsValid()) {
            return;
        }
        PrevMessageHandler.getInstance(account).checkForwardFromContact(msgContentBean.getContent());

        // Db types 2, 3 and 6 carry files: type 3 uses voice_key, the others use thumb_key.
        if (dbType == 2 || dbType == 3 || dbType == 6) {
            JsonObject jContent = jsonParser.parse(msgContentBean.getContent()).getAsJsonObject();
            String fileKey = jContent.get(dbType == 3 ? "voice_key" : "thumb_key").getAsString();
            String zipPassword = jContent.has("zip_password") ? jContent.get("zip_password").getAsString() : null;
            // The row is stored hidden, and the room's last message is updated only for personal
            // chats.
            long savedId = save(jsonObj, owner, chatRoomId, contact, groupInfo, jContent.toString(), dbType, 0, !isGroup);
            // An empty key with a preview URL fetches the preview image instead; voice (3) does
            // not take this path.
            if (fileKey.isEmpty() && dbType != 3 && jContent.has("preview_image_url")) {
                redoHandler.getPreviewImage(savedId, jContent.get("preview_image_url").getAsString(), zipPassword, jContent, isGroup);
            } else if (isGroup) {
                redoHandler.getGroupFile(savedId, fileKey, zipPassword, dbType, jContent);
            } else {
                redoHandler.getFile(savedId, fileKey, zipPassword, dbType, jContent);
            }
            return;
        }
        // For a contact card, the card's user is fetched when unknown; otherwise the row is filled
        // from the stored contact.
        if (dbType == 34) {
            String userName = msgContentBean.getContactInfoName();
            long savedId = save(jsonObj, owner, chatRoomId, contact, groupInfo, msgContentBean.getContent(), 34, 0, !isGroup);
            Contact cardContact = mDBManager.getContactByAccountName(userName);
            if (cardContact == null) {
                redoHandler.getContact(savedId, userName, owner, isGroup);
            } else {
                redoHandler.updateContactInfoMessage(userName, cardContact.getDisplayName(), savedId, owner, isGroup);
            }
            return;
        }
        // GIFs are stored hidden first and completed by the asynchronous Giphy lookup.
        if (dbType == 7) {
            long savedId = save(jsonObj, owner, chatRoomId, contact, groupInfo, msgContentBean.getContent(), 7, 0, !isGroup);
            handleGif(savedId, msgContentBean.getContent(), jsonObj, owner, isGroup, groupInfo, topic);
            return;
        }

        // Db type 8 is stored as received; other types go through getTransferedContent with the
        // message's global id, or -1.
        String content = dbType == 8 ? msgContentBean.getContent()
                : msgContentBean.getTransferedContent(secureCommApplication,
                        jsonObj.has("global_id") ? jsonObj.get("global_id").getAsLong() : -1, account);
        // The row is stored shown and updates the last message, then it is notified and announced.
        save(jsonObj, owner, chatRoomId, contact, groupInfo, content, dbType, 1, true);
        notifyMessage(jsonObj, owner, dbType, content, groupInfo);
        if (isGroup) {
            sendGroupEvent(topic, jsonObj.toString());
        } else {
            sendMessageBoxEvent(contact.getAccountName(), jsonObj.toString());
        }
    }

    /**
     * The GIF row is shown once Giphy returns its fixed-height rendition; without data it stays
     * hidden, as in PrevMessageHandler.
     */
    private void handleGif(long savedId, String content, JsonObject jsonObj, String owner, boolean isGroup,
                           GroupInfo groupInfo, String topic) {
        // gif_key must be present. The content is parsed again inside the callback to add the
        // rendition fields.
        String gifKey = jsonParser.parse(content).getAsJsonObject().get("gif_key").getAsString();
        gphApi.gifById(gifKey, (r, e) -> {
            // On failure or empty data the row stays hidden and nothing is announced or notified.
            if (r != null && r.getData() != null && r.getData().getImages() != null) {
                try {
                    JsonObject jContent = jsonParser.parse(content).getAsJsonObject();
                    jContent.addProperty("gif_url", r.getData().getImages().getFixedHeight().getGifUrl());
                    jContent.addProperty("gif_width", r.getData().getImages().getFixedHeight().getWidth());
                    jContent.addProperty("gif_height", r.getData().getImages().getFixedHeight().getHeight());
                    if (isGroup) {
                        mDBManager.updateGroupMessageById(savedId, jContent.toString());
                        mDBManager.updateGroupMessageShow(savedId, 1);
                        sendGroupEvent(topic, jsonObj.toString());
                    } else {
                        mDBManager.updateMessageById(savedId, jContent.toString());
                        mDBManager.updateMessageShow(savedId, 1);
                        // For own messages the event goes to the receiver's room, otherwise to the
                        // sender's.
                        sendMessageBoxEvent(jsonObj.get("user_id").getAsString().equals(account)
                                ? jsonObj.get("receiver").getAsString() : owner, jsonObj.toString());
                    }
                    // The notification uses db type 7 and the content with the rendition fields
                    // added.
                    notifyMessage(jsonObj, owner, 7, jContent.toString(), groupInfo);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Notifies as RedoHandler does: messages of others, and this account's scheduled messages
     * (from 3). Pins (30) and types 130 and 600 are not notified; a note update (702) only when
     * this account created the note.
     */
    private void notifyMessage(JsonObject jsonObj, String owner, int dbType, String content, GroupInfo groupInfo) {
        // from is required; a value of 3 marks a scheduled message of this account.
        int from = jsonObj.get("from").getAsInt();
        if (owner.equals(account) && from != 3) {
            return;
        }
        if (dbType == 30 || dbType == 130 || dbType == 600) {
            return;
        }
        // A note update (702) notifies only when this account created the note, even if another
        // member sent the update.
        if (dbType == 702 && !new MsgContentBean(content, dbType).getNoteCreatorName().equals(account)) {
            return;
        }
        long serverTime = jsonObj.has("server_time") ? jsonObj.get("server_time").getAsLong() : -1;
        long globalId = jsonObj.has("global_id") ? jsonObj.get("global_id").getAsLong() : -1;
        RedoHandler redoHandler = RedoHandler.getInstance(account);
        // Group notifications name the group id; personal ones name an account and whether the
        // message is this account's.
        if (groupInfo != null) {
            redoHandler.showLocalNotify(groupInfo.getId(), owner, content, dbType, serverTime, globalId);
        } else {
            boolean isMyNotify = owner.equals(account);
            // For this account's own scheduled messages, the notification names the receiver.
            String showAccount = isMyNotify ? jsonObj.get("receiver").getAsString() : owner;
            redoHandler.showLocalNotify(showAccount, content, dbType, isMyNotify, serverTime, globalId);
        }
    }
}
