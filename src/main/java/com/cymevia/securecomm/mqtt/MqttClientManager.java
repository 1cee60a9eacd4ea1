/*
 * Keeps one manager per account that fans MQTT-style events out to registered MqttCallback
 * listeners and keeps contact, bot and own-profile data in line with server responses. Events
 * reach listeners in two ways: immediate dispatch on a private background looper thread, or
 * coalescing in eventQueue, which a main-looper handler flushes every 3 seconds. Profile and bot
 * fetches go through AccountManager callbacks. Each callback compares server values with the
 * stored contact or preference values, writes only the ones that differ through
 * SecureCommDBManager or PreferenceUtil, and then calls GlobalData.refreshContact. Bot chat keys
 * come back RSA-wrapped and are unwrapped with the user's stored private key. They are then saved,
 * used to re-decode earlier undecodable messages, and followed by notifications and a queued
 * MessageBox refresh.
 */
package com.cymevia.securecomm.mqtt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.GetBotChatKeyBean;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean2;
import com.cymevia.securecomm.data.DataManagerCache;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, because the constructor is private, and each instance
 * lives for as long as the static map holds it.
 */
public class MqttClientManager {
    private static final String TAG = "MqttClientManager";

    /**
     * Most database, cache and GlobalData calls in the anonymous callbacks read this field when
     * the callback runs, not when the request was made. getUserProfileFromAPI can overwrite it
     * with the current main account.
     */
    private String account;
    /**
     * Guarded by its own monitor. Dispatch always iterates a copy from copyListeners, so listeners
     * may add or remove themselves while an event is being delivered.
     */
    private ArrayList<MqttCallback> listenerList;
    private SecureCommApplication secureCommApplication;
    private Handler mHandler;
    /**
     * Tasks posted here run one at a time on the single "messageQueueThread", so addEventQueue
     * deliveries reach listeners in the order they were posted.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mHandlerThread;
    /**
     * Holds at most one pending event per TopicType. Putting the same type twice before a flush
     * keeps only the later TempMessage, so three MessageBox puts inside one 3-second window
     * produce one delivery.
     */
    private HashMap<MqttMessageUtil.TopicType, TempMessage> eventQueue = new HashMap<>();
    /**
     * Serialises the flush's copy-and-clear of eventQueue so that two flush runs cannot interleave
     * on the map.
     */
    private final Object refreshLock = new Object();
    private Handler refreshHandler;

    /**
     * Maps an account name to its manager. It is a plain HashMap accessed without locking, and
     * nothing shown ever removes an entry.
     */
    private static HashMap<String, MqttClientManager> instanceMap = new HashMap<>();

    /**
     * The handler thread is started first so that mBackgroundHandler exists before any
     * addEventQueue call on this instance.
     */
    private MqttClientManager(String account) {
        startHandlerThread();
        this.account = account;
        this.secureCommApplication = SecureCommApplication.getInstance();
        listenerList = new ArrayList<>();
        mHandler = new Handler(this.secureCommApplication.getMainLooper());

        // Flush loop on the main looper. Each run delivers the queued events and then schedules
        // the next run, so the loop keeps going for as long as the main looper does, independently
        // for every instance.
        refreshHandler = new Handler(this.secureCommApplication.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synchronized (refreshLock) {
                    // The map is copied and cleared before listeners are called, so an event put
                    // during delivery lands in the emptied queue for the next run instead of being
                    // wiped.
                    HashMap<MqttMessageUtil.TopicType, TempMessage> tempMap = new HashMap<>(eventQueue);
                    eventQueue.clear();
                    for (TempMessage tempMessage : (Collection<TempMessage>) tempMap.values()) {
                        // A fresh copy is taken for each event, so a listener removed while an
                        // earlier event was being handled does not receive the later ones.
                        ArrayList<MqttCallback> listenerList1 = copyListeners();
                        for (MqttCallback listener1 : listenerList1) {
                            // Each listener is wrapped on its own, so one throwing listener
                            // neither blocks the rest nor stops the rescheduling that follows the
                            // loop.
                            try {
                                listener1.messageArrived(tempMessage.topic, tempMessage.message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // flush queued refresh events again after 3 seconds
                    refreshHandler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        };
        // The first flush runs as soon as the main looper gets to it. After that, an event queued
        // just after a flush waits up to about 3000 ms.
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * HandlerThread.getLooper blocks until the new thread has prepared its looper, so the handler
     * is usable as soon as this returns. Calling the method again replaces both fields with a new
     * thread.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("messageQueueThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Runs synchronously on the caller's thread and bypasses both eventQueue and the background
     * thread. Only listeners of the four listed activity types are called, each with an empty
     * topic and a null message as a bare refresh signal.
     */
    public void triggerRefresh() {
        ArrayList<MqttCallback> listenerList1 = copyListeners();
        for (MqttCallback listener1 : listenerList1) {
            if (listener1 instanceof DefaultChatRoomActivity || listener1 instanceof MainActivity || listener1 instanceof GroupChatRoomActivity || listener1 instanceof RtcCallActivity) {
                try {
                    listener1.messageArrived("", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Despite the name, nothing goes into eventQueue. The TempMessage is delivered right away on
     * the background thread, and topicType plays no part in the dispatch.
     */
    public void addEventQueue(String account, MqttMessageUtil.TopicType topicType, TempMessage tempMessage) {
        mBackgroundHandler.post(() -> {
            // The main-account check runs inside the posted task, so an event for an account that
            // stopped being the main one before the task ran is dropped.
            if (account.equals(PreferenceUtil.getInstance().getMainAccount())) {
                ArrayList<MqttCallback> listenerList1 = copyListeners();
                for (MqttCallback listener1 : listenerList1) {
                    try {
                        listener1.messageArrived(tempMessage.topic, tempMessage.message);
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a separate MqttMessage for each listener from msg.getBytes(), which uses the platform
     * default charset. A null account drops the whole event, and a null msg means no listener is
     * called, while an empty string still goes out with an empty payload.
     */
    public void addEventQueue(String account, String topic, String msg) {
        mBackgroundHandler.post(() -> {
            if (account != null && account.equals(PreferenceUtil.getInstance().getMainAccount())) {
                ArrayList<MqttCallback> listenerList1 = copyListeners();
                for (MqttCallback listener1 : listenerList1) {
                    try {
                        MqttMessage message = new MqttMessage();
                        if(msg!=null){
                            message.setPayload(msg.getBytes());
                            listener1.messageArrived(topic, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Lazily creates the manager on first request, so repeated calls with the same account return
     * the same object. An entry mapped to null is treated as missing and replaced.
     */
    public static MqttClientManager getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            MqttClientManager mqttClientManager = new MqttClientManager(account);
            instanceMap.put(account, mqttClientManager);
        }
        return instanceMap.get(account);
    }

    /**
     * Uses equals for the duplicate check, so a listener registered twice still receives each
     * event once and is removed by a single removeMqttListener call.
     */
    public void addMqttListener(MqttCallback mqttListener) {
        synchronized (listenerList) {
            if (!listenerList.contains(mqttListener)) {
                listenerList.add(mqttListener);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeMqttListener(MqttCallback mqttListener) {
        synchronized (listenerList) {
            listenerList.remove(mqttListener);
        }
    }

    /**
     * Copies under the same lock that add and remove use, which gives dispatch loops a stable
     * snapshot.
     */
    private ArrayList<MqttCallback> copyListeners() {
        synchronized (listenerList) {
            return new ArrayList<>(listenerList);
        }
    }

    public void getUserProfileFromAPI(String userId) {
        this.account = PreferenceUtil.getInstance().getMainAccount();
        if (userId.startsWith("@")) {
            getBotInfo(SecureCommDBManager.getInstance(account).getContactByAccountName(userId));
        } else {
            getUserProfileFromNewAPI(userId);
        }
    }

    /**
     * A null contact, for example a bot name with no local row, ends the call without a request.
     * The account field supplies both the account and the token key for the request.
     */
    public void getBotInfo(Contact contact) {
        if (contact == null) {
            return;
        }
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            public void onRequestSuccess(Object data) {
                JSONObject json = (JSONObject) data;
                GetBotInfoBean botInfoBean = new GetBotInfoBean();
                botInfoBean.parseFromJsonObject(json);
                // Status 1 means the server returned the bot's details. Each field below is
                // compared with the local contact and written only when it differs, and every
                // write is followed by refreshContact so the GlobalData copy reloads it.
                if (botInfoBean.getStatus() == 1) {
                    botInfoBean.setBotAccountName(contact.getAccountName());
                    // update bot display name
                    if (!botInfoBean.getDisplayName().isEmpty()) {
                        // An empty server display name is skipped before this check, so it never
                        // blanks the local name.
                        if (!botInfoBean.getDisplayName().equals(contact.getDisplayName())) {
                            // update display name
                            SecureCommDBManager.getInstance(account).updateDisplayName(contact, botInfoBean.getDisplayName());
                        }
                    }
                    // update bot photo key
                    if (!contact.getPhotoKey().equals(botInfoBean.getPhotoKey())) {
                        SecureCommDBManager.getInstance(account).updatePhotoKey(contact.getAccountName(), botInfoBean.getPhotoKey());
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                    // update bot account id
                    if (contact.getBotAccountID() != botInfoBean.getBotAccountID()) {
                        // The in-memory contact is updated as well as the database because
                        // getBotAccountKey, reached further down in the same pass, sends
                        // contact.getBotAccountID() in its request.
                        contact.setBotAccountID(botInfoBean.getBotAccountID());
                        SecureCommDBManager.getInstance(account).updateContactBotAccountID(contact.getId(), botInfoBean.getBotAccountID());
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                    // update background image
                    if (!contact.getBgKey().equals(botInfoBean.getBackgroundImg()) || !contact.getDarkBgKey().equals(botInfoBean.getDarkBackgroundImg())) {
                        // If either the light or the dark key differs, both are overwritten
                        // together in memory and in the database.
                        contact.setBgKey(botInfoBean.getBackgroundImg());
                        contact.setDarkBgKey(botInfoBean.getDarkBackgroundImg());
                        SecureCommDBManager.getInstance(account).updateBotBgKey(contact.getAccountName(), botInfoBean.getBackgroundImg(), botInfoBean.getDarkBackgroundImg());
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                    // get bot account key
                    if (SecureCommDBManager.getInstance(account).getContactKey(contact.getId(), 1, botInfoBean.getKeyVer()) == null) {
                        getBotAccountKey(contact, botInfoBean.getKeyVer(), account);
                    } else {
                        if (contact.getEncodeHashID() != botInfoBean.getKeyVer()) {
                            SecureCommDBManager.getInstance(account).updateContactEncodeHashID(contact.getId(), botInfoBean.getKeyVer());
                            GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        }
                    }
                    SecureCommDBManager.getInstance(account).getBotContacts(true);
                } else if (botInfoBean.getStatus() == 30) {
                    // 刪除好友
                    if (contact != null) {
                        // Status 30 removes the contact locally first and refreshes GlobalData,
                        // then asks the server to drop the friendship. The type argument is 0 for
                        // names starting with "@" and 1 otherwise.
                        SecureCommDBManager.getInstance(account).deleteContact(contact);
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        AccountManager.getInstance().deleteFriend(PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account),
                                contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1
                        ).
                                subscribeOn(Schedulers.io()).subscribe(result -> {
                                }, throwable -> {
                                    // The server delete runs on the io scheduler. Its result is
                                    // ignored and a failure is only printed, so the local deletion
                                    // stands either way.
                                    throwable.printStackTrace();
                                });
                    }
                }
            }

            // A failed request leaves all local data as it was, and nothing here retries it.
            public void onRequestFail(Exception e) {
            }
        };
        AccountManager.getInstance().getBotInfo(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), contact.getAccountName());
    }

    /**
     * A botId of 0 is ignored. Unlike the Contact overload, this one finds the contact by bot id
     * and does not sync background images or call getBotContacts.
     */
    public void getBotInfo(long botId) {
        if (botId == 0) {
            return;
        }
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            public void onRequestSuccess(Object data) {
                JSONObject json = (JSONObject) data;
                GetBotInfoBean2 botInfoBean = new GetBotInfoBean2();
                botInfoBean.parseFromJsonObject(json);
                if (botInfoBean.getStatus() == 1) {
                    Contact contact = SecureCommDBManager.getInstance(account).getContactByBotId(botId);
                    // An unknown bot is added as a new contact named "@" followed by the server's
                    // account name, so the updates below always have a row to work on.
                    if (contact == null) {
                        // add new one
                        contact = SecureCommDBManager.getInstance(account).addContact("@" + botInfoBean.getBotAccountName(), botInfoBean.getDisplayName(), "", 0L, false, false);
                    }
                    // For a contact that already exists, the bean takes the local account name, so
                    // the rest of the pass is keyed to the stored row.
                    botInfoBean.setBotAccountName(contact.getAccountName());
                    // update bot display name
                    if (!botInfoBean.getDisplayName().isEmpty()) {
                        if (!botInfoBean.getDisplayName().equals(contact.getDisplayName())) {
                            // update display name
                            SecureCommDBManager.getInstance(account).updateDisplayName(contact, botInfoBean.getDisplayName());
                        }
                    }
                    // update bot photo key
                    if (!contact.getPhotoKey().equals(botInfoBean.getPhotoKey())) {
                        SecureCommDBManager.getInstance(account).updatePhotoKey(contact.getAccountName(), botInfoBean.getPhotoKey());
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                    // update bot account id
                    if (contact.getBotAccountID() != botInfoBean.getBotAccountID()) {
                        contact.setBotAccountID(botInfoBean.getBotAccountID());
                        SecureCommDBManager.getInstance(account).updateContactBotAccountID(contact.getId(), botInfoBean.getBotAccountID());
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    }
                    // get bot account key
                    if (SecureCommDBManager.getInstance(account).getContactKey(contact.getId(), 1, botInfoBean.getKeyVer()) == null) {
                        getBotAccountKey(contact, botInfoBean.getKeyVer(), account);
                    } else {
                        if (contact.getEncodeHashID() != botInfoBean.getKeyVer()) {
                            SecureCommDBManager.getInstance(account).updateContactEncodeHashID(contact.getId(), botInfoBean.getKeyVer());
                            GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        }
                    }
                } else if (botInfoBean.getStatus() == 30) {
                    // 刪除好友
                    Contact contact = SecureCommDBManager.getInstance(account).getContactByBotId(botId);
                    if (contact != null) {
                        SecureCommDBManager.getInstance(account).deleteContact(contact);
                        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        AccountManager.getInstance().deleteFriend(PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account),
                                contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1
                        ).
                                subscribeOn(Schedulers.io()).subscribe(result -> {
                                }, throwable -> {
                                    throwable.printStackTrace();
                                });
                    }
                }
            }

            public void onRequestFail(Exception e) {
            }
        };
        AccountManager.getInstance().getBotInfoById(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), botId);
    }

    /**
     * The user's stored public key body is wrapped in PEM header and footer lines and sent with
     * the request. decodeBotChatKey later uses the matching stored private key to unwrap the
     * returned chat key.
     */
    public void getBotAccountKey(Contact contact, long encodeKeyVersion, String accountName) {
        String publicKey1 = PreferenceUtil.getInstance().getPublicKey(accountName);
        // 若使用者RSA key還未產生,則return
        if (publicKey1 == null) {
            return;
        }
        publicKey1 = "-----BEGIN PUBLIC KEY-----\n" + publicKey1 + "\n-----END PUBLIC KEY-----";
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            public void onRequestSuccess(Object data) {
                // Results are discarded if the main account changed after the request was sent, so
                // a key is never saved under an account the user has switched away from.
                if (!accountName.equals(PreferenceUtil.getInstance().getMainAccount())) {
                    return;
                }
                Log.d(TAG, "get bot account key" + data);
                JSONObject json = (JSONObject) data;
                GetBotChatKeyBean chatKeyBean = new GetBotChatKeyBean();
                chatKeyBean.parseFromJsonObject(json);
                if (chatKeyBean.getStatus() == 1) {
                    // Comes back empty when the private key is missing or cannot be decoded, or
                    // when unwrapping throws, and the length check below then skips all storage.
                    String AESKey = decodeBotChatKey(chatKeyBean.getEncodedChatKey(), accountName);
                    // save chat key to DB
                    if (AESKey.length() > 0) {
                        // The key is saved before encodeHashID is updated in the database and in
                        // memory, and only then is the contact pushed to GlobalData.
                        SecureCommDBManager.getInstance(account).saveContactKey(contact.getId(), 1, encodeKeyVersion, AESKey);
                        SecureCommDBManager.getInstance(account).updateContactEncodeHashID(contact.getId(), encodeKeyVersion);
                        contact.setEncodeHashID(encodeKeyVersion);
                        GlobalData.getInstance(account).addContact(contact);
                        // Retries decoding of this bot's messages that earlier failed, using the
                        // new key and its version, and returns those it now decoded. An empty list
                        // ends the method without notifications or a queued refresh.
                        ArrayList<ChatMessage> chatMessageList = SecureCommDBManager.getInstance(account).decodeBotDecodeFailMessage(encodeKeyVersion, AESKey, contact.getAccountName());
                        if(chatMessageList.size()==0){
                            return;
                        }
                        // show notifications for the decoded messages
                        for (ChatMessage message : chatMessageList) {
                            // Messages whose owner is the current account are not notified. Notify
                            // mode 1 puts the sender's display name into a template, mode 2 builds
                            // text from the sender's name and the message content, and any other
                            // mode uses the generic string.
                            if (!message.getOwner().equals(account)) {
                                String notifyMessage = secureCommApplication.getString(R.string.notify_msg);
                                if (PreferenceUtil.getInstance().getNotifyMode(accountName) == 1) {
                                    notifyMessage = secureCommApplication.getString(R.string.notify_msg_mode2, SecureCommDBManager.getInstance(account).getNameForDisplay(message.getOwner()));
                                } else if (PreferenceUtil.getInstance().getNotifyMode(accountName) == 2) {
                                    notifyMessage = NotifyUtil.getNotificationDisplayText(SecureCommDBManager.getInstance(account).getNameForDisplay(message.getOwner()), message.getMsg(), message.getMsgType(), false);
                                }
                                NotifyUtil.showReceivedMessageNotify(secureCommApplication, notifyMessage, message.getOwner(), message.getServerTime(), message.getGlobalId(), account);
                            }
                        }
                        // Queues a MessageBox event with an empty topic and a null message. It is
                        // merged with any other pending MessageBox event and reaches listeners at
                        // the next flush, within about 3 seconds.
                        eventQueue.put(MqttMessageUtil.TopicType.MessageBox, new TempMessage("", null));
                    }
                }
            }

            public void onRequestFail(Exception e) {

            }
        };
        AccountManager.getInstance().getBotChatKey(onResponseListener, accountName,
                PreferenceUtil.getInstance().getToken(accountName),
                contact.getBotAccountID(), encodeKeyVersion, publicKey1);
    }

    /**
     * Always returns a string and never throws. The result is empty when there is no stored
     * private key or when unwrapping fails, and callers rely on that empty value to mean failure.
     */
    private String decodeBotChatKey(String encodeChatKey, String account) {
        PrivateKey privateKey = SecureKeyUtil.getInstance().decodeRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account));
        String AESKey = "";
        if (privateKey == null) {
            return AESKey;
        }
        try {
            AESKey = SecureKeyUtil.getInstance().decodeAESKey(encodeChatKey, privateKey);
        } catch (Exception e) {

        }
        return AESKey;
    }

    /**
     * Fetches only when DataManagerCache says this profile is needed. handleUserProfile records
     * each received profile through updateGetProfileTime on the same cache.
     */
    public void checkContactProfile(String profileName) {
        if (DataManagerCache.getInstance(account).needGetProfile(profileName)) {
            getUserProfileFromNewAPI(profileName);
        }
    }

    /**
     * Sends all names in one request and handles every object in the response's "data" array.
     * There is no status check here, and any parse or type error is caught and printed, which
     * drops the rest of the array.
     */
    public void getUserProfileFromNewAPI(ArrayList<String> names) {
        AccountManager.getInstance().getProfileByUserName(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                try {
                    JsonElement jsonElement = new JsonParser().parse(data.toString());
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    if (jsonObject.has("data")) {
                        JsonArray profileArray = jsonObject.getAsJsonArray("data");
                        for (int i = 0; i < profileArray.size(); i++) {
                            JsonObject userProfile = profileArray.get(i).getAsJsonObject();
                            handleUserProfile(userProfile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), names, PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Applies the result to the account passed in, which shadows the field. The profile is applied
     * only when the response has status 1 and a "data" object.
     */
    public void getSelfProfileByName(String account) {
        AccountManager.getInstance().getProfileByName(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                try {
                    JSONObject jsonObject = (JSONObject) data;
                    if (jsonObject.has("status") && jsonObject.getInt("status") == 1) {
                        if (jsonObject.has("data")) {
                            JSONObject userProfile = jsonObject.getJSONObject("data");
                            handleSelfProfile(account, userProfile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, account, PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Single-name form of the batch fetch, with the same parsing and the same per-profile
     * handling.
     */
    public void getUserProfileFromNewAPI(String name) {
        AccountManager.getInstance().getProfileByUserName(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                try {
                    JsonElement jsonElement = new JsonParser().parse(data.toString());
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    if (jsonObject.has("data")) {
                        JsonArray profileArray = jsonObject.getAsJsonArray("data");
                        for (int i = 0; i < profileArray.size(); i++) {
                            JsonObject userProfile = profileArray.get(i).getAsJsonObject();
                            handleUserProfile(userProfile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), name, PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Compares each own-profile value held in preferences with the server's value and writes only
     * those that differ. The comparisons call equals on the stored strings, so those getters must
     * return non-null.
     */
    private void handleSelfProfile(String account, JSONObject userProfile) {
        UserProfileBean userProfileBean = new UserProfileBean(userProfile);
        boolean needRefreshSettingFragment = false;
        if (PreferenceUtil.getInstance().getAccountId(account) != userProfileBean.getUserId()) {
            PreferenceUtil.getInstance().setAccountId(account, userProfileBean.getUserId());
            needRefreshSettingFragment = true;
        }
        // nick name
        if (!PreferenceUtil.getInstance().getNickName(account).equals(userProfileBean.getNickname())) {
            PreferenceUtil.getInstance().setNickName(account, userProfileBean.getNickname());
            needRefreshSettingFragment = true;
        }
        // mail
        if (!PreferenceUtil.getInstance().getMail(account).equals(userProfileBean.getEmail())) {
            PreferenceUtil.getInstance().setMail(account, userProfileBean.getEmail());
            needRefreshSettingFragment = true;
        }
        // bio
        if (!PreferenceUtil.getInstance().getStatusMessage(account).equals(userProfileBean.getBio())) {
            PreferenceUtil.getInstance().setStatusMessage(account, userProfileBean.getBio());
            needRefreshSettingFragment = true;
        }
        // website
        if (!PreferenceUtil.getInstance().getWebsite(account).equals(userProfileBean.getWebsite())) {
            PreferenceUtil.getInstance().setWebsite(account, userProfileBean.getWebsite());
            needRefreshSettingFragment = true;
        }
        // bubble color
        if (PreferenceUtil.getInstance().getBubbleColor(account) != userProfileBean.getTextBubbleColor()) {
            PreferenceUtil.getInstance().setBubbleColor(account, userProfileBean.getTextBubbleColor());
            needRefreshSettingFragment = true;
        }

        // However many fields changed, a single "ChangeNickName" event is posted. It goes through
        // the manager for the given account, not necessarily this one, and is delivered only if
        // that account is still the main account.
        if (needRefreshSettingFragment) {
            getInstance(account).addEventQueue(account, "ChangeNickName", "");
        }
    }

    /**
     * Copies only the keys that are present and non-null, leaving the bean's defaults for the
     * rest. A value of the wrong type, such as text in "userId", throws; the profile is then
     * logged, reported to Crashlytics and skipped completely.
     */
    public void handleUserProfile(JsonObject userProfile) {
        UserProfileBean userProfileBean = new UserProfileBean();
        try {
            if (userProfile.has("userId") && !userProfile.get("userId").isJsonNull()) {
                userProfileBean.setUserId(userProfile.get("userId").getAsLong());
            }
            if (userProfile.has("userName") && !userProfile.get("userName").isJsonNull()) {
                userProfileBean.setUserName(userProfile.get("userName").getAsString());
            }
            if (userProfile.has("nickname") && !userProfile.get("nickname").isJsonNull()) {
                userProfileBean.setNickname(userProfile.get("nickname").getAsString());
            }
            if (userProfile.has("bio") && !userProfile.get("bio").isJsonNull()) {
                userProfileBean.setBio(userProfile.get("bio").getAsString());
            }
            if (userProfile.has("photo") && !userProfile.get("photo").isJsonNull()) {
                userProfileBean.setPhoto(userProfile.get("photo").getAsString());
            }
            if (userProfile.has("website") && !userProfile.get("website").isJsonNull()) {
                userProfileBean.setWebsite(userProfile.get("website").getAsString());
            }
            if (userProfile.has("textBubbleColor") && !userProfile.get("textBubbleColor").isJsonNull()) {
                userProfileBean.setTextBubbleColor(userProfile.get("textBubbleColor").getAsInt());
            }
            if (userProfile.has("defaultKey") && !userProfile.get("defaultKey").isJsonNull()) {
                userProfileBean.setDefaultKey(userProfile.get("defaultKey").getAsString());
            }
            if (userProfile.has("createDate") && !userProfile.get("createDate").isJsonNull()) {
                userProfileBean.setCreateDate(userProfile.get("createDate").getAsLong());
            }
            if (userProfile.has("illegalAlert") && !userProfile.get("illegalAlert").isJsonNull()) {
                // Only the value 1 means true, so 0, 2 and any other number give false. The same
                // applies to isDelete below.
                userProfileBean.setIllegalAlert(userProfile.get("illegalAlert").getAsInt() == 1 ? true : false);
            }
            if (userProfile.has("isDelete") && !userProfile.get("isDelete").isJsonNull()) {
                userProfileBean.setDelete(userProfile.get("isDelete").getAsInt() == 1 ? true : false);
            }
            if (userProfile.has("remark") && !userProfile.get("remark").isJsonNull()) {
                userProfileBean.setRemark(userProfile.get("remark").getAsString());
            }
        } catch (Exception e) {
            Log.d(TAG, userProfile.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        // The fetch time is recorded before the contact lookup, so profiles with no local contact
        // are still marked as fetched.
        String quickId = userProfileBean.getUserName();
        DataManagerCache.getInstance(account).updateGetProfileTime(quickId);
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(quickId);

        // Profiles for unknown contacts and for bot accounts stop here, and nothing else is
        // written for them.
        if (contact != null) {
            if (!contact.isBotAccount()) {
                // update photo key
                if (userProfileBean.getPhoto() != null) {
                    // A photo is re-fetched when the key changed, or when the key is unchanged but
                    // the "s" thumbnail file is missing. For example, key "abc" already stored
                    // with its thumbnail deleted triggers a new download.
                    if (!userProfileBean.getPhoto().equals(contact.getPhotoKey()) || (!userProfileBean.getPhoto().isEmpty() && !new File(PictureUtil.getThumbPath(contact.getAccountName(), "s", account)).exists())) {
                        // An empty key means the photo was removed, so local thumbnails are
                        // deleted instead of downloaded. Either way the new key is stored
                        // afterwards.
                        if (userProfileBean.getPhoto().isEmpty()) {
                            // remove all thumb file
                            PictureUtil.deleteAllThumbFile(secureCommApplication, quickId, account);
                        } else {
                            // download photo file
                            PictureUtil.downloadPhotoFile(secureCommApplication, quickId, userProfileBean.getPhoto(), account);
                        }
                        SecureCommDBManager.getInstance(account).updatePhotoKey(quickId, userProfileBean.getPhoto());
                        GlobalData.getInstance(account).refreshContact(quickId);
                    }
                }

                // display name
                if (userProfileBean.getNickname() != null && !userProfileBean.getNickname().isEmpty() && !userProfileBean.getNickname().equals(contact.getDisplayName())) {
                    // Only a non-empty nickname that differs from the current display name gets
                    // here, so an empty or absent nickname never replaces the local name.
                    String displayName = userProfileBean.getNickname();
                    SecureCommDBManager.getInstance(account).updateDisplayName(contact, displayName);
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // default Key
                if (userProfileBean.getDefaultKey() != null && !userProfileBean.getDefaultKey().trim().isEmpty()) {

                }

                // create date
                if (userProfileBean.getCreateDate() != contact.getDefaultKeyCreateDate()) {
                    // A changed create date is stored together with a reset of the contact's
                    // encode hash id to 0.
                    SecureCommDBManager.getInstance(account).updateDefaultKeyCreateDate(contact, userProfileBean.getCreateDate());
                    SecureCommDBManager.getInstance(account).updateContactEncodeHashID(contact.getId(), 0L);
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // status message
                if (!userProfileBean.getBio().equals(contact.getStatusMessage())) {
                    SecureCommDBManager.getInstance(account).updateStatusMessage(contact.getId(), userProfileBean.getBio());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // update userId
                if (contact.getUserId() <= 0){
                    // This runs only when the local user id is unset, meaning 0 or below. A
                    // positive id already stored is never overwritten.
                    SecureCommDBManager.getInstance(account).setContactUserId(contact.getAccountName(), userProfileBean.getUserId());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // website
                if (!userProfileBean.getWebsite().equals(contact.getWebsite())) {
                    SecureCommDBManager.getInstance(account).updateWebsite(contact.getId(), userProfileBean.getWebsite());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // bubble color
                if (userProfileBean.getTextBubbleColor() != contact.getTextBubbleColor()) {
                    // Colour is compared as an int. A profile without textBubbleColor keeps the
                    // bean's default, and that default is compared as well.
                    SecureCommDBManager.getInstance(account).updateBubbleColor(contact.getId(), userProfileBean.getTextBubbleColor());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // illegalAlert
                if (userProfileBean.isIllegalAlert() != contact.isIllegalAlert()) {
                    // Stored as 1 for true and 0 for false.
                    SecureCommDBManager.getInstance(account).updateContactIllegalAlert(contact.getId(), userProfileBean.isIllegalAlert() ? 1 : 0);
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                //isDelete
                if (userProfileBean.isDelete() != contact.isDelete()){
                    SecureCommDBManager.getInstance(account).updateIsDelete(contact, userProfileBean.isDelete());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }

                // remark
                if (!userProfileBean.getRemark().equals(contact.getRemark())){
                    SecureCommDBManager.getInstance(account).updateContactRemark(contact, userProfileBean.getRemark());
                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                }
            }
        }
    }

    public interface OnResponseListener {
        public void onRequestSuccess(Object data);

        public void onRequestFail(String message);
    }


}
