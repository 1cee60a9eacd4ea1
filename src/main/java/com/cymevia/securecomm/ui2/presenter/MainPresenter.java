/*
 * Runs the main screen's start-up and resume work for one signed-in account, then keeps the screen
 * refreshed from MQTT traffic. On each resume it refreshes the server domain lists at most hourly
 * and registers itself as an MQTT listener. Until the key pair and the contact/chatroom data are
 * confirmed, it also starts a chain of network calls: profile photo, contacts, then chatrooms;
 * local and server RSA keys; account id. Three flags (checkKey, checkContact, checkAccountId) are
 * set from background callback threads, and doneInit starts message handling once all three hold.
 * Most failed requests are retried on fresh threads, often after a 3 second wait.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.StickerManager;
import com.cymevia.securecomm.api.account.data.CloudContactData;
import com.cymevia.securecomm.api.account.data.CloudContactDatas;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.DisplayNames;
import com.cymevia.securecomm.api.account.data.GetBindingPhoneData;
import com.cymevia.securecomm.api.account.data.KeyData;
import com.cymevia.securecomm.api.account.data.NewKeyData;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.gcm.PushUtils;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ContactUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.IChatSettingModel;
import com.cymevia.securecomm.ui2.view.IMainView;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the MQTT callback once initMQTT has added it to the account's MqttClientManager. release
 * removes it again. The read-receipt listener methods at the end have empty bodies.
 */
public class MainPresenter implements IMainPresenter, MqttCallback, IChatSettingModel.GetReadReceiptsListener {
    private static String TAG = "MainPresenter";
    /**
     * Static, so it is shared by every presenter and read through isDataSync. Only syncTimer
     * clears it in this class.
     */
    private static boolean dataSyncing = false;
    /**
     * Counts how many of the four default auto-reply uploads have returned status 1. The fourth
     * success triggers a reload through initAutoReply.
     */
    private int updateAutoReplyCount;
    /**
     * Keeps viewResume from starting the profile and contact download again on every resume.
     * checkInit clears it when anti-stress mode is on, so that a later resume fetches again.
     */
    private boolean fGetContact = false;
    private boolean syncingDisplayName = false;
    /**
     * A value other than 0 means a notification still has to be acted on. checkInit handles it
     * once and then sets it back to 0. sender holds the notification's target name, used only
     * while this is pending.
     */
    private int notifyType = 0;
    private boolean changeUUID = false;
    private String sender = "";
    /**
     * syncTimer compares the current sync time against this value to decide that syncing has gone
     * quiet.
     */
    private long lastSyncTime = 0;

    /**
     * Set to true before the asynchronous upload starts, so later checkInit or checkUploadContact
     * calls do not start a second upload from this presenter.
     */
    private boolean uploadContact = false;
    /**
     * checkKey, checkContact and checkAccountId are the three gates of doneInit. Callbacks on
     * worker threads set them, and the constructor starts them at false.
     */
    private boolean checkKey = false;
    private boolean checkContact = false;
    private boolean checkAccountId = false;

    private int[] tryCount = new int[]{0, 0, 0, 0};
    /**
     * Maps a chatroom id to the newer member-modify time seen in the chatroom list. It is written
     * to the database only after that room's member list has been fetched.
     */
    private LongSparseArray<Long> groupMemberModifyTime = new LongSparseArray<>();

    private SecureCommApplication secureCommApplication;
    private IMainView mainView;
    private IChatSettingModel chatSettingModel;
    String account;

    private boolean isNeedRefreshMessageArrive = false;
    /**
     * Static, so the one-hour throttle in checkGetRemoteSetting applies across presenter
     * instances. It starts at 0, so the first check in a process always fetches.
     */
    private static long lastCheckRemoteTime;
    private Gson gson;

    /**
     * Applies the cached domain lists during construction, so ServerConstant already holds domains
     * before the first remote-setting request completes.
     */
    public MainPresenter(SecureCommApplication secureCommApplication, IMainView mainView,
                         IChatSettingModel chatSettingModel, int notifyType, String sender, String account) {
        this.secureCommApplication = secureCommApplication;
        this.mainView = mainView;
        this.chatSettingModel = chatSettingModel;
        this.notifyType = notifyType;
        this.sender = sender;
        checkKey = false;
        checkContact = false;
        checkAccountId = false;
        this.account = account;
        gson = new GsonBuilder().create();
        secureCommApplication.clearMqttNotify();
        initDomainList();
    }

    @Override
    public void viewResume() {
        // In anti-stress mode the whole resume sequence is skipped, including listener
        // registration and every sync step.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }

        Tools.checkJwtToken(account);
        checkGetRemoteSetting();
        initMQTT();
        // This init branch repeats on each resume until both the key and the contact data are
        // confirmed. checkAccountId is not part of this test, so a missing account id alone does
        // not send a resume back through here.
        if (!(checkKey && checkContact)) {
            MqttClientManager.getInstance(account).getSelfProfileByName(account);
            if (!fGetContact) {
                fGetContact = true;

                // Fetches the user's own profile on the io scheduler and reconciles the locally
                // stored photo key with the server's. Errors are printed and reported to
                // Crashlytics without a retry.
                AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        PreferenceUtil.getInstance().getAccountId(account))
                        .subscribeOn(Schedulers.io())
                        .subscribe(response -> {
                            JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
                            if (result.has("data")) {
                                JsonArray data = result.getAsJsonArray("data");
                                if (data.size() > 0) {
                                    UserProfileBean userProfile = ConstantUtil.handleUserProfile(data.get(0).getAsJsonObject());
                                    String photoKey = PreferenceUtil.getInstance().getThumbKey(account);
                                    // Three cases follow. Server key set and local key empty or
                                    // different: download the new photo and evict the cached thumb
                                    // when the download finishes. Server key set and equal to the
                                    // local one: do nothing. Server key empty: clear the local
                                    // key, files and cache if any are present.
                                    if (!Tools.isEmptyThumbKey(userProfile.getPhoto())) {
                                        if (Tools.isEmptyThumbKey(photoKey) || !photoKey.equals(userProfile.getPhoto())) {
                                            PictureUtil.downloadPhotoFile(secureCommApplication, account, new PictureUtil.OnFinishListener() {
                                                @Override
                                                public void finish() {
                                                    ImageCache.getInstance().removeThumb(account);
                                                }
                                            }, userProfile.getPhoto(), account);
                                        }
                                    } else {
                                        if (!Tools.isEmptyThumbKey(photoKey)) {
                                            PreferenceUtil.getInstance().setThumbKey(account, "");
                                            PictureUtil.deleteAllThumbFile(account);
                                            ImageCache.getInstance().removeThumb(account);
                                        }
                                    }
                                }
                            }
                        }, e -> {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        });

                // The contact response drives the rest of the data sync. onContactResponse goes on
                // to the chatroom sync, which is what finally sets checkContact.
                AccountManager.getInstance().getContact(onContactResponse, account, PreferenceUtil.getInstance().getToken(account));
            }

            // A sub account must import its sync key before init can run. getPublicKey sets that
            // flag and calls checkInit itself once the import completes.
            if (Tools.isSubAccount(account)) {
                if (PreferenceUtil.getInstance().getHasSyncKey(account)) {
                    checkInit();
                }
            } else {
                checkInit();
            }
        } else {
            // Once key and contacts are confirmed, a resume only replays pending message and
            // chatroom deletions, both stamped with the current sync time.
            if (Tools.getSyncDelete(account)) {
                RedoHandler.getInstance(account).syncDeleteMessage(SyncTimeUtil.getTime());
                RedoHandler.getInstance(account).syncDeleteChatroom(SyncTimeUtil.getTime());
            }
        }

    }

    private void checkGetRemoteSetting() {
        //check if get remote setting within 1 hour
        if (lastCheckRemoteTime + (60 * 60 * 1000) > SyncTimeUtil.getTime()) {
            return;
        }
        lastCheckRemoteTime = SyncTimeUtil.getTime();

        getRemoteSetting();
    }

    private void getRemoteSetting() {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // Only status 1 is taken as success. The value arrives Base64-encoded and is
                // decoded through SecureKeyUtil.
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        String value = jsonObject.getString("value");
                        value = SecureKeyUtil.getInstance().decodeBase64(value);

                        // The decoded text is cached before it is parsed. The next construction
                        // feeds exactly this text to handleRemoteSetting through initDomainList.
                        PreferenceUtil.getInstance().setCacheDomainList(value);

                        JSONObject domainList = new JSONObject(value);
                        handleRemoteSetting(domainList);
                    } else {
                        Log.d(TAG, "getRemoteSetting fail status = " + status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getRemoteSetting fail json error :" + jsonObject.toString());
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "getRemoteSetting timeout error :" + e.getMessage());
            }
        };
        AccountManager.getInstance().getRemoteSetting(onResponseListener, PreferenceUtil.getInstance().getAccountId(account));
    }

    private void handleRemoteSetting(JSONObject object) {
        Log.d(TAG, "handleRemoteSetting : " + object);

        ArrayList<String> apiDomainList = new ArrayList<>();
        ArrayList<String> fileDomainList = new ArrayList<>();
        ArrayList<String> stickerDomainList = new ArrayList<>();
        ArrayList<String> webDomainList = new ArrayList<>();
        // Any exception, such as a missing function_config, stops parsing. The catch is empty, and
        // the four setters below still run with whatever was collected so far. A key that is
        // absent, or not reached, therefore replaces the stored list with an empty one.
        try {
            JSONObject functionConfig = object.getJSONObject("function_config");
            if (functionConfig.has("prod_api_domain_list")) {
                JSONArray apiDomains = functionConfig.getJSONArray("prod_api_domain_list");
                for (int i = 0; i < apiDomains.length(); i++) {
                    String domain = apiDomains.getString(i);
                    // The prefix test also matches entries that already start with "https", so
                    // those are left as they are.
                    if (!domain.startsWith("http")) {
                        domain = "https://" + domain;
                    }
                    apiDomainList.add(domain);
                }
            }
            if (functionConfig.has("prod_filev2_domain_list")) {
                JSONArray fileV2Domains = functionConfig.getJSONArray("prod_filev2_domain_list");
                for (int i = 0; i < fileV2Domains.length(); i++) {
                    String domain = fileV2Domains.getString(i);
                    if (!domain.startsWith("http")) {
                        domain = "https://" + domain;
                    }
                    if (!domain.endsWith("/file/")) {
                        domain += "/file/";
                    }
                    fileDomainList.add(domain);
                }
            }
            if (functionConfig.has("prod_sticker_domain_list")) {
                JSONArray stickerDomains = functionConfig.getJSONArray("prod_sticker_domain_list");
                for (int i = 0; i < stickerDomains.length(); i++) {
                    String domain = stickerDomains.getString(i);
                    if (!domain.startsWith("http")) {
                        domain = "https://" + domain;
                    }
                    if (!domain.endsWith("/")) {
                        domain += "/";
                    }
                    stickerDomainList.add(domain);
                }
            }
            if (functionConfig.has("official_web_domain_list")) {
                JSONArray officalWebDomains = functionConfig.getJSONArray("official_web_domain_list");
                for (int i = 0; i < officalWebDomains.length(); i++) {
                    String domain = officalWebDomains.getString(i);
                    if (!domain.startsWith("http")) {
                        domain = "https://" + domain;
                    }
                    if (!domain.endsWith("/")) {
                        domain += "/";
                    }
                    webDomainList.add(domain);
                }
            }
        } catch (Exception e) {

        }

        ServerConstant.setDomainList(apiDomainList);
        ServerConstant.setFileV2DomainList(fileDomainList);
        ServerConstant.setPersistenceDomainList(stickerDomainList);
        ServerConstant.setOfficialWebDomainList(webDomainList);
    }

    /**
     * Does nothing without a token. Each call repeats the push, binding-phone, account-id,
     * sticker, tag, auto-reply and log steps. Only the RSA check and the contact upload are
     * skipped once their flags are set.
     */
    private void checkInit() {
        if (PreferenceUtil.getInstance().getToken(account).isEmpty()) {
            return;
        }

        // The RSA check is skipped once checkKey is set, because checkServerKey and
        // updatePublicKey set it only after the server key matches.
        if (!checkKey) {
            checkRSAKey();
        }
        PushUtils.getInstance().checkPush();
        checkBindingPhone();
        checkAccountId();
        GlobalData.getStickerInfoBean(secureCommApplication);
        StickerManager.getInstance(secureCommApplication).getStickersInfo();
        StickerManager.getInstance(secureCommApplication).getStickerMine(account);

        initTag();
        initAutoReply();
        checkStickerKeywords();

        Log.uploadLog(secureCommApplication);
        if (!uploadContact) {
            doUploadContact();
        }

        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            fGetContact = false;
        }
        // A stored thumb key whose large ("l") thumbnail file is missing leads to a new download
        // of the user's photo.
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
            String thumbPath = PictureUtil.getMyThumbPath("l", account);
            if (!new File(thumbPath).exists()) {
                PictureUtil.downloadPhotoFile(secureCommApplication, account, PreferenceUtil.getInstance().getThumbKey(account), account);
            }
        }

        // notifyType 100 only switches nothing and is cleared. Any other non-zero value first
        // shows the chat tab, then opens a conversation if sender names one.
        if (notifyType != 0) {
            if (notifyType != 100) {
                mainView.showChat();
                if (sender != null && !sender.isEmpty()) {

                    if (notifyType == 1) {
                        // A sender such as "chatroom#42" has its prefix stripped and 42 parsed as
                        // a group id. A non-numeric rest would make Long.parseLong throw out of
                        // checkInit.
                        if (sender.startsWith("chatroom#")) {
                            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(sender.replace("chatroom#", "")));
                            if (groupInfo != null) {
                                mainView.goGroupChatActivity(groupInfo);
                            }
                        } else if (sender.startsWith("private#")) {
                            // The "private#" prefix is stripped, and the room is looked up with
                            // the type argument 1. The unprefixed branch below uses 0. Navigation
                            // happens only when both the room and the contact exist locally.
                            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(sender.replace("private#", ""), 1);
                            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(sender.replace("private#", ""));
                            if (chatRoom != null && contact != null) {
                                mainView.goChatActivity(contact, chatRoom);
                            }
                        } else {
                            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(sender, 0);
                            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(sender);
                            if (chatRoom != null && contact != null) {
                                mainView.goChatActivity(contact, chatRoom);
                            }
                        }
                    } else if (notifyType == 3) {
                        // For notifyType 3 the "private#" prefix is stripped if present, and the
                        // room is looked up with type 1 whatever the sender form.
                        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(sender.replace("private#", ""), 1);
                        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(sender.replace("private#", ""));
                        if (chatRoom != null && contact != null) {
                            mainView.goChatActivity(contact, chatRoom);
                        }
                    } else if (notifyType == 2) {
                        // For notifyType 2 a chatroom sender opens the group. Any other sender is
                        // looked up as-is with type 2.
                        if (sender.startsWith("chatroom#")) {
                            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(sender.replace("chatroom#", "")));
                            if (groupInfo != null) {
                                mainView.goGroupChatActivity(groupInfo);
                            }
                        } else {
                            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(sender, 2);
                            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(sender);
                            if (chatRoom != null && contact != null) {
                                mainView.goChatActivity(contact, chatRoom);
                            }
                        }
                    }
                    // Clearing sender and then notifyType makes the notification navigation happen
                    // once, even though checkInit runs on later resumes too.
                    sender = "";
                }
            }
            notifyType = 0;
        }
    }

    private void checkStickerKeywords() {
        // 24 * 3600 * 1000 is 86,400,000 ms, so keywords are fetched at most once a day. A stored
        // timestamp later than the current clock, as after the clock was set back, also forces a
        // fetch. The stamp is written before the request is sent.
        if ((System.currentTimeMillis() - PreferenceUtil.getInstance().getStickerKeywordTimeStamp(account)) > (24 * 3600 * 1000)
                || System.currentTimeMillis() < PreferenceUtil.getInstance().getStickerKeywordTimeStamp(account)) {
            PreferenceUtil.getInstance().setStickerKeywordTimeStamp(account, System.currentTimeMillis());
            StickerManager.getInstance(secureCommApplication).getStickerKeywords(account);
        }
    }

    /**
     * Downloads all tags for the account. On status 1 it rebuilds the local tag tables and tells
     * the view that tag members changed.
     */
    private void initTag() {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONArray tags = jsonObject.getJSONArray("data");
                        syncTag(tags);
                        mainView.refreshTagMemberChanged();
                    } else {
                        Log.d(TAG, "getTag fail status = " + status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getTag fail json error :" + jsonObject.toString());
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "getTag timeout error :" + e.getMessage());
            }
        };
        AccountManager.getInstance().getTag(onResponseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Works as mark and sweep. Both status tables are reset, each tag in the response is synced
     * with status 1, and deleteTagMemberByStatus then removes what was not marked. A tag whose
     * JSON fails is logged and skipped without stopping the others.
     */
    private void syncTag(JSONArray tags) {
        SecureCommDBManager.getInstance(account).initTagStatus();
        SecureCommDBManager.getInstance(account).initTagContactStatus();
        for (int i = 0; i < tags.length(); i++) {
            try {
                JSONObject tag = tags.getJSONObject(i);
                JSONArray targets = tag.optJSONArray("targets");
                String tagName = tag.getString("tagName");
                long tagId = tag.getLong("tagId");

                SecureCommDBManager.getInstance(account).syncTagMember(tagId, tagName, targets, 1);
            } catch (Exception e) {
                Log.d(TAG, "sync tag fail," + e.getMessage());
            }
        }
        SecureCommDBManager.getInstance(account).deleteTagMemberByStatus();
    }

    /**
     * Fetches the auto-reply list and stores it only when it differs from the cached copy, then
     * derives the enabled flag and the selected index from it.
     */
    private void initAutoReply() {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONArray replyList = jsonObject.getJSONArray("replyList");
                        // An empty list is stored only once auto reply has been initialised. On a
                        // first run with an empty list, nothing is written and the enabled flag is
                        // left alone.
                        if (replyList.length() != 0 || PreferenceUtil.getInstance().getHasInitAutoReply(account)) {
                            if (!PreferenceUtil.getInstance().getAutoReplyData(account).equals(replyList.toString())) {
                                PreferenceUtil.getInstance().setAutoReplyData(account, replyList.toString());
                                checkAutoReplyEnable(replyList.toString());
                            }
                        }
                    } else {
                        Log.d(TAG, "getAutoReply fail status = " + status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getAutoReply fail json error :" + jsonObject.toString());
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "getAutoReply timeout error :" + e.getMessage());
            }
        };
        AccountManager.getInstance().getAutoReply(onResponseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Finds the first reply whose isEnable is true. For [false, true, true] the loop stops at
     * index 1 and stores enabled with selection 1. If none is enabled, isEnable ends false and the
     * selection is left unchanged. An empty array also yields false. Parse errors leave the stored
     * preferences untouched.
     */
    private void checkAutoReplyEnable(String data) {
        boolean isEnable = false;
        int selectIndex = 0;
        try {
            JSONArray array = new JSONArray(data);
            for (int i= 0; i < array.length(); i++) {
                JSONObject reply = array.getJSONObject(i);
                isEnable = reply.getBoolean("isEnable");
                if (isEnable) {
                    selectIndex = i;
                    break;
                }
            }

            PreferenceUtil.getInstance().setAutoReplyEnable(account, isEnable);
            if (isEnable) {
                PreferenceUtil.getInstance().setAutoReplySelected(account, selectIndex);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the success counter and uploads four default replies taken from string resources,
     * each on its own thread, so they may reach the server in any order.
     */
    private void updateDefaultAutoReply() {
        updateAutoReplyCount = 0;
        {
            String title = secureCommApplication.getString(R.string.default_auto_reply_title1);
            String message = secureCommApplication.getString(R.string.default_auto_reply_message1);
            new Thread(() -> {
                updateAutoReply(title, message);
            }).start();
        }
        {
            String title = secureCommApplication.getString(R.string.default_auto_reply_title2);
            String message = secureCommApplication.getString(R.string.default_auto_reply_message2);
            new Thread(() -> {
                updateAutoReply(title, message);
            }).start();
        }
        {
            String title = secureCommApplication.getString(R.string.default_auto_reply_title3);
            String message = secureCommApplication.getString(R.string.default_auto_reply_message3);
            new Thread(() -> {
                updateAutoReply(title, message);
            }).start();
        }
        {
            String title = secureCommApplication.getString(R.string.default_auto_reply_title4);
            String message = secureCommApplication.getString(R.string.default_auto_reply_message4);
            new Thread(() -> {
                updateAutoReply(title, message);
            }).start();
        }
    }

    /**
     * Uploads one reply with the flag false. A non-1 status or a JSON error retries the same title
     * and message after about 3 seconds on a new thread. A network failure is only logged.
     */
    private void updateAutoReply(String title, String message) {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        updateAutoReplyCount++;
                        // Only the fourth successful upload since the counter was reset reloads
                        // the list from the server.
                        if (updateAutoReplyCount >= 4) {
                            initAutoReply();
                        }
                    } else {
                        new Thread(() -> {
                            try {
                                // Joining the current thread cannot finish while the thread itself
                                // is waiting, so this waits the full 3000 ms timeout before
                                // retrying.
                                Thread.currentThread().join(3000);
                                updateAutoReply(title, message);
                            } catch (Exception e) {
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    new Thread(() -> {
                        try {
                            Thread.currentThread().join(3000);
                            updateAutoReply(title, message);
                        } catch (Exception ex) {
                        }
                    }).start();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "getAutoReply timeout error :" + e.getMessage());
            }
        };
        AccountManager.getInstance().setAutoReply(onResponseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                title,
                message,
                false);
    }

    /**
     * An id of 0 means it is not yet known. The id is then looked up by account name, and failures
     * retry every 3 seconds with no limit. With a stored id, the gate opens at once.
     */
    private void checkAccountId() {
        if (PreferenceUtil.getInstance().getAccountId(account) == 0) {
            AccountManager.getInstance().getProfileByName(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    new Thread(() -> {
                        try {
                            JSONObject response = (JSONObject) object;
                            if (!(response.has("status") && response.getInt("status") == 1 && response.has("data"))) {
                                return;
                            }

                            UserProfileBean user = new UserProfileBean(response.getJSONObject("data"));

                            // Records the user id in the global account-type map, 1 for a sub
                            // account and 0 otherwise, keyed by the id as a string.
                            Map<String, Integer> accountTypeMap = GlobalData.getAccountTypeMap();
                            if (Tools.isSubAccount(account)) {
                                accountTypeMap.put(String.valueOf(user.getUserId()), 1);
                            } else {
                                accountTypeMap.put(String.valueOf(user.getUserId()), 0);
                            }
                            GlobalData.setAccountTypeMap(accountTypeMap);

                            PreferenceUtil.getInstance().setAccountId(account, user.getUserId());
                            // Sticker data requested before the id was known is requested again
                            // when no sticker info has been stored yet.
                            if (PreferenceUtil.getInstance().getStickerInfo().equals("")) {
                                StickerManager.getInstance(secureCommApplication).getStickersInfo();
                                StickerManager.getInstance(secureCommApplication).getStickerMine(account);
                            }
                            checkAccountId = true;
                            doneInit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    new Thread(() -> {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception ex) {
                        }
                        checkAccountId();
                    }).start();
                }
            }, account, PreferenceUtil.getInstance().getToken(account));
        } else {
            checkAccountId = true;
            doneInit();
        }
    }

    /**
     * Checks that the stored key pair belongs together. A fresh AES key is encrypted with the
     * public key and decrypted with the private key, and a match leads to checkServerKey. A key
     * that does not decode, a mismatch or an exception either logs out (sub account or no token)
     * or creates a new pair.
     */
    private void checkRSAKey() {
        PrivateKey prvKey = SecureKeyUtil.getInstance().decodeRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account));
        PublicKey pubKey = SecureKeyUtil.getInstance().decodeRSAPublicKey(PreferenceUtil.getInstance().getPublicKey(account));
        if (prvKey == null || pubKey == null) {
            if (Tools.isSubAccount(account) || PreferenceUtil.getInstance().getToken(account).isEmpty()) {
                SwitchAccountManager.doLogout(account);
            } else {
                createRSAKey();
            }
        } else {
            String key = SecureKeyUtil.getInstance().createAesKey();
            try {
                String sEncKey = SecureKeyUtil.getInstance().encodeAESKey(key, pubKey);
                String de = SecureKeyUtil.getInstance().decodeAESKey(sEncKey, prvKey);
                if (key.equals(de)) {
                    checkServerKey();
                } else {
                    if (Tools.isSubAccount(account) || PreferenceUtil.getInstance().getToken(account).isEmpty()) {
                        SwitchAccountManager.doLogout(account);
                    } else
                        createRSAKey();
                }
            } catch (Exception e) {
                if (Tools.isSubAccount(account) || PreferenceUtil.getInstance().getToken(account).isEmpty()) {
                    SwitchAccountManager.doLogout(account);
                } else {
                    createRSAKey();
                }
            }
        }
    }

    /**
     * Order matters here. The new pair is saved locally before the upload, so checkServerKey
     * compares the server key with this new public key. On an IOException nothing is saved or
     * sent.
     */
    private void createRSAKey() {
        KeyPair keyPair = SecureKeyUtil.getInstance().createRSAKey();
        try {
            String pubKey = SecureKeyUtil.getInstance().encodePublicKeyToBase64(keyPair.getPublic());
            String prvKey = SecureKeyUtil.getInstance().encodePrivateKeyToBase64(keyPair.getPrivate());
            saveRSAKey(prvKey, pubKey);
            updatePublicKey(pubKey);
            checkServerKey();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void saveRSAKey(String priv, String pub) {
        PreferenceUtil.getInstance().setPrivateKey(account, priv);
        PreferenceUtil.getInstance().setPublicKey(account, pub);
        // The key serial is the current sync time as a decimal string.
        PreferenceUtil.getInstance().setKeySerial(account, "" + SyncTimeUtil.getTime());
    }

    /**
     * Uploads the public key as the default chat key. Success opens the key gate. A non-1 status
     * or a network failure calls this again at once on a new thread, without a delay, until it
     * succeeds or the token is empty.
     */
    private void updatePublicKey(String encodePubKey) {
        if (PreferenceUtil.getInstance().getToken(account).isEmpty()) {
            return;
        }

        AccountManager.getInstance().setDefaultChatKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                new Thread(() -> {
                    DefaultData getKey = (DefaultData) object;
                    if (getKey.getStatus() == 1) {
                        checkKey = true;
                        doneInit();
                    } else {
                        updatePublicKey(encodePubKey);
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
                new Thread(() -> {
                    updatePublicKey(encodePubKey);
                }).start();
            }
        }, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), encodePubKey);
    }

    /**
     * Compares the server's default key with the stored public key. A match sets checkKey. A
     * mismatch logs out a sub account, and any other account re-uploads its own key. A parse error
     * retries at once, and a network failure retries after 3 seconds.
     */
    private void checkServerKey() {
        if (PreferenceUtil.getInstance().getToken(account).isEmpty()) {
            return;
        }

        AccountManager.getInstance().getDefaultChatKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                new Thread(() -> {
                    NewKeyData getKey = (NewKeyData) object;
                    if (getKey.getStatus() == 1) {
                        try {
                            String pKey = getKey.getData().getDefaultKey();
                            String pubKey = PreferenceUtil.getInstance().getPublicKey(account);
                            if (!pKey.equals(pubKey)) {
                                if (Tools.isSubAccount(account)) {
                                    SwitchAccountManager.doLogout(account);
                                } else {
                                    updatePublicKey(pubKey);
                                }
                            } else {
                                checkKey = true;
                                doneInit();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "getChatkey fail");
                            checkServerKey();
                        }
                    } else {
                        // A non-1 status is treated as the server having no usable key, so the
                        // local public key is uploaded, unless the token has been cleared in the
                        // meantime.
                        if (PreferenceUtil.getInstance().getToken(account).isEmpty()) {
                            return;
                        }
                        String pubKey = PreferenceUtil.getInstance().getPublicKey(account);
                        updatePublicKey(pubKey);
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
                new Thread(() -> {
                    try {
                        Log.d(TAG, "getChatkey fail: " + e.toString());
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    checkServerKey();
                }).start();
            }
        }, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), account);
    }

    /**
     * Runs only with contact permission and the auto-add setting. The upload time stored in
     * GlobalData is set when the source is subscribed and reset to -1 when the stream ends, so it
     * is non-negative only while an upload is running.
     */
    private void doUploadContact() {
        if (!PermissionUtil.checkContactPermission(secureCommApplication)) {
            return;
        }

        if (!PreferenceUtil.getInstance().isAutoAddFriends(account)) {
            return;
        }

        uploadContact = true;

        // The source is read on the single scheduler, since the subscribeOn nearest the source
        // takes effect. takeWhile stops at the first empty list. Each list is cut by
        // Tools.choppedList with size 4999 before the chunks are uploaded one request each.
        ContactUtil.getObservableContactData(SecureCommApplication.getContext())
                .subscribeOn(Schedulers.single())
                .doOnSubscribe(disposable -> {
                    GlobalData.getInstance(account).setSyncUserContactTime(SyncTimeUtil.getTime());
                })
                .takeWhile(cell -> !cell.isEmpty())
                .flatMap(cell -> Observable.fromIterable(Tools.choppedList(cell, 4999)))
                .subscribeOn(Schedulers.io())
                .flatMap(c -> AccountManager.getInstance().syncUserContact(account, PreferenceUtil.getInstance().getToken(account), c))
                .observeOn(Schedulers.single())
                .doFinally(() -> {
                    GlobalData.getInstance(account).setSyncUserContactTime(-1L);
                })
                .subscribe(response -> {
                    // Any chunk answered with status 1 stamps the contact sync time. Errors end
                    // the whole stream and are reported to Crashlytics.
                    if (response.getInt("status") == 1) {
                        PreferenceUtil.getInstance().setSyncContactTime(account, SyncTimeUtil.getTime());
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Lets the view request the contact upload, for example on a later call. It does nothing once
     * an upload has started in this presenter.
     */
    @Override
    public void checkUploadContact() {
        if (!uploadContact) {
            doUploadContact();
        }
    }

    /**
     * Synchronized because the three gates are set from different worker threads. Once all three
     * are true, every later call repeats this work, for example each checkInit reaches it again
     * through checkAccountId.
     */
    private synchronized void doneInit() {
        if (checkKey && checkContact && checkAccountId) {
            HaveNewMessageHandler.getInstance(account).checkHaveNewMessage();
            RetainMessageHandler.getInstance(account).clearMessageCacheHashMap();
            RetainMessageHandler.getInstance(account).getAllTopicRetainMessage();
            SecureCommDBManager.getInstance(account).deleteOverOneMonthSeqIdLog();
            if (Tools.getSyncDelete(account)) {
                RedoHandler.getInstance(account).syncDeleteMessage(SyncTimeUtil.getTime());
                RedoHandler.getInstance(account).syncDeleteChatroom(SyncTimeUtil.getTime());
            }
        }
    }

    /**
     * Treats an empty phone or "0" as unbound. That clears the stored phone and allows contact
     * recommendations; otherwise the server's recommend flag (1 means true) is stored. Status 3 or
     * 4 logs out, and request failures are ignored.
     */
    private void checkBindingPhone() {
        ICallBack callBack = new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                new Thread(() -> {
                    if (object instanceof GetBindingPhoneData) {
                        GetBindingPhoneData data = (GetBindingPhoneData) object;
                        if (data.getStatus() == 1) {
                            if (!data.getPhone().isEmpty() && !data.getPhone().equals("0")) {
                                PreferenceUtil.getInstance().setBindPhone(account, data.getPhone());
                                PreferenceUtil.getInstance().setCanRecommendContact(account, data.getRecommendContact() == 1);
                            } else {
                                PreferenceUtil.getInstance().setBindPhone(account, "");
                                PreferenceUtil.getInstance().setCanRecommendContact(account, true);
                            }
                        } else if (data.getStatus() == 3 || data.getStatus() == 4) {
                            SwitchAccountManager.doLogout(account);
                        }
                    }
                }).start();
            }

            @Override
            public void onFail() {

            }
        };

        AccountManager.getInstance().getBindingPhone(account, PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .map(o -> DataManager.fromJson(gson, o.toString(), GetBindingPhoneData.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack::onSuccess, e -> callBack.onFail());
    }


    /**
     * Removes the listener that initMQTT added, so messageArrived stops reaching this presenter.
     */
    @Override
    public void release() {
        MqttClientManager.getInstance(account).removeMqttListener(this);
    }

    /**
     * Merges one server contact into the local database and appends its name to allAccountNames.
     * That list then goes to InitContactStatusAndBlock. Names starting with "chatroom#" are
     * skipped and never added.
     */
    public void handleContact(CloudContactData data, ArrayList<String> allAccountNames) {
        if (data.getName().startsWith("chatroom#")) {
            return;
        }

        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(data.getName());
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(data.getName(), data.getNickname(), "", data.getUserId(), false, true);
        }

        // Status and block are written by name before the null check, so they are updated even
        // when no contact row could be loaded or created.
        SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(data.getName(), data.getStatus(), data.getBlock());

        if (contact == null) {
            return;
        }
        if (contact.getUserId() != data.getUserId()) {
            SecureCommDBManager.getInstance(account).setContactUserId(data.getName(), data.getUserId());
        }
        // Favourite contacts always get a chat room, creating one if needed.
        if (contact.getFavorite()) {
            getOrCreateChatroom(contact);
        }
        // Bot accounts keep their local website, bubble colour, display name and photo. For them
        // only the edited display name and the remark are synced.
        if (!contact.isBotAccount()) {
            // Null websites are turned into "" on both sides, so the equals comparison below
            // cannot throw.
            if (contact.getWebsite() == null) {
                contact.setWebsite("");
                SecureCommDBManager.getInstance(account).updateWebsite(contact.getId(), "");
            }
            if (data.getWebsite() == null) {
                data.setWebsite("");
            }
            if (!contact.getWebsite().equals(data.getWebsite())) {
                SecureCommDBManager.getInstance(account).updateWebsite(contact.getId(), data.getWebsite());
            }
            if (contact.getTextBubbleColor() != data.getTextBubbleColor()) {
                SecureCommDBManager.getInstance(account).updateBubbleColor(contact.getId(), data.getTextBubbleColor());
            }
            if (!contact.getDisplayName().equals(data.getNickname())) {
                SecureCommDBManager.getInstance(account).updateDisplayName(contact, data.getNickname());
            }
            if (data.getPhoto() != null) {
                // A new photo key triggers an update. So does an unchanged non-empty key whose
                // small ("s") thumbnail file is missing. An empty thumb key then deletes the files
                // and clears the stored key, and any other key downloads the photo.
                if (!data.getPhoto().equals(contact.getPhotoKey()) ||
                        (!data.getPhoto().isEmpty() && !new File(PictureUtil.getThumbPath(contact.getAccountName(), "s", account)).exists())) {
                    if (Tools.isEmptyThumbKey(data.getPhoto())) {
                        PictureUtil.deleteAllThumbFile(secureCommApplication, contact.getAccountName(), account);
                        SecureCommDBManager.getInstance(account).updatePhotoKey(contact.getAccountName(), "");
                    } else {
                        PictureUtil.downloadPhotoFile(secureCommApplication, contact.getAccountName(), null, data.getPhoto(), account);
                    }
                }
            }
        }

        if (!contact.getEditDisplayName().equals(data.getDisplayName())) {
            SecureCommDBManager.getInstance(account).updateEditDisplayName(contact, data.getDisplayName());
        }

        if (!contact.getRemark().equals(data.getRemark())) {
            SecureCommDBManager.getInstance(account).updateContactRemark(contact, data.getRemark());
        }
        GlobalData.getInstance(account).refreshContact(data.getName());
        allAccountNames.add(data.getName());
    }

    /**
     * A JSON null photo key stores "-1" and deletes the group thumbnail. A key different from the
     * stored one downloads the new photo.
     */
    private void handleGroupPhoto(long roomId, String photoKey) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(roomId);
        if (group == null) {
            return;
        }

        if (photoKey == null) {
            SecureCommDBManager.getInstance(account).updateGroupPhotoKey(roomId, "-1");
            PictureUtil.deleteGroupThumbFile(secureCommApplication, roomId, account);
        } else {
            if (!photoKey.equals(group.getPhotoKey())) {
                PictureUtil.downloadGroupPhotoFile(secureCommApplication, group.getId(), photoKey, account);
            }
        }
    }

    /**
     * An empty title never overwrites the stored group name.
     */
    private void handleGroupTitle(long roomId, String title) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(roomId);
        if (group == null) {
            return;
        }
        if (!title.isEmpty() && !group.getGroupName().equals(title)) {
            SecureCommDBManager.getInstance(account).updateGroupTitle(roomId, title);
        }
    }

    /**
     * Ignores room 0, unknown groups and empty or missing bot lists, so an empty server list does
     * not clear stored bots. The list is compared and stored as its JSON text.
     */
    private void handleGroupBotsList(long rid, JSONArray bots) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(rid);
        if ((rid == 0) || (group == null)) return;
        if (bots == null || bots.length() == 0) return;

        String botsJsonStr = bots.toString();
        if (group.getBotIds() == null || !group.getBotIds().equals(botsJsonStr)) {
            SecureCommDBManager.getInstance(account).updateGroupBots(rid, botsJsonStr);
        }
    }

    /**
     * Writes the member-modify time recorded by checkGroupMemberList. It is called once the member
     * list for that room has been received.
     */
    private void handleGroupMemberModifyTime(long rid) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(rid);
        if (group == null || rid == 0) return;

        Long modifyTime = groupMemberModifyTime.get(rid);
        if (modifyTime != null) {
            SecureCommDBManager.getInstance(account).updateGroupMemberModifyTime(rid, modifyTime);
        }
    }

    /**
     * Stores the member list as JSON text for any non-zero room id, with no check that the group
     * exists locally.
     */
    private void handleGroupMemberList(long rid, JSONArray members) {
        if ((rid == 0) || (members == null)) return;
        String membersJsonStr = members.toString();
        SecureCommDBManager.getInstance(account).updateGroupMember(rid, membersJsonStr);
    }

    /**
     * Queues a room for a member download when the server time is newer. With a local time of 100
     * and a server time of 150, 150 is remembered and the id is added. A missing memberMtime
     * arrives as 0 and is not newer than a non-negative local time.
     */
    private void checkGroupMemberList(long rid, long mtime, ArrayList<Long> memberRoomIds) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(rid);
        if (group == null) return;
        long originMTime = group.getMemberModifyTime();
        if (originMTime < mtime) {
            groupMemberModifyTime.append(rid, mtime);
            memberRoomIds.add(rid);
        }
    }

    private void handleGroupInviter(long roomId, String inviter) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(roomId);
        if (group == null) {
            return;
        }

        if (inviter != null) {
            if (!inviter.equals(group.getInviter())) {
                SecureCommDBManager.getInstance(account).updateGroupInviter(roomId, inviter);
            }
        }
    }

    private void handleMemberCount(long groupId, int count) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
        if (group == null) {
            return;
        }

        if (group.getMemberCount() != count) {
            SecureCommDBManager.getInstance(account).updateGroupMemberCount(groupId, count);
        }
    }

    private void handleGroupRelation(long groupId, int relation) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
        if (group == null) {
            return;
        }

        if (group.getRelation() != relation) {
            SecureCommDBManager.getInstance(account).updateGroupRelation(groupId, relation);
        }
    }

    /**
     * A room not known locally gets a placeholder row with empty fields. Its message box topic is
     * then checked, for room 42 "chatroom/42/MessageBox".
     */
    private void handleGroup(long groupId) {
        GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);

        if (group == null) {
            SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "","", "",1);
            String topic = String.format("chatroom/%s/MessageBox", groupId);
            HaveNewMessageHandler.getInstance(account).checkGetMessage(topic);
        }
    }

    /**
     * Runs once at a time and stops for good once the stored status equals Finish. If the server
     * has no display names, local edits are uploaded; otherwise the server's names are applied to
     * matching local contacts. Request failures are ignored.
     */
    private void syncDisplayName() {
        if (syncingDisplayName) {
            return;
        }
        // The status is persisted as a HandleStatus ordinal.
        if (PreferenceUtil.getInstance().getSyncDisplayNameStatus(account) == HandleStatus.Finish.ordinal()) {
            return;
        }

        syncingDisplayName = true;

        AccountManager.getInstance().getDisplayName(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                new Thread() {
                    @Override
                    public void run() {
                        DisplayNames displayNames = (DisplayNames) data;
                        if (displayNames.getStatus() == 1) {
                            if (displayNames.getContacts().length == 0) {
                                PreferenceUtil.getInstance().setSyncDisplayNameStatus(account, HandleStatus.Progress.ordinal());
                                uploadDisplayName();
                                return;
                            }

                            for (int i = 0; i < displayNames.getContacts().length; i++) {
                                Contact c = SecureCommDBManager.getInstance(account).getContactByAccountName(displayNames.getContacts()[i].getUserName());
                                if (c != null) {
                                    SecureCommDBManager.getInstance(account).updateEditDisplayName(c, displayNames.getContacts()[i].getDisplayName());
                                    GlobalData.getInstance(account).refreshContact(c.getAccountName());
                                }
                            }
                            PreferenceUtil.getInstance().setSyncDisplayNameStatus(account, HandleStatus.Finish.ordinal());
                        }
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, account, PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * Sends every contact's non-empty edited display name in one request. With none to send, it
     * marks the sync finished at once. A failure clears the busy flag but leaves the status at
     * Progress, so a later call tries again.
     */
    @Deprecated
    private void uploadDisplayName() {
        ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContacts(true);
        JsonArray array = new JsonArray();
        boolean hasEdit = false;
        for (int i = 0; i < contacts.size(); i++) {
            hasEdit = contacts.get(i).getEditDisplayName() != null && !contacts.get(i).getEditDisplayName().isEmpty();
            if (hasEdit) {
                JsonObject object = new JsonObject();
                object.addProperty("user_name", contacts.get(i).getAccountName());
                object.addProperty("display_name", contacts.get(i).getEditDisplayName());
                array.add(object);
            }
        }
        if (array.size() == 0) {
            syncingDisplayName = false;
            PreferenceUtil.getInstance().setSyncDisplayNameStatus(account, HandleStatus.Finish.ordinal());
        } else {
            AccountManager.getInstance().setDisplayName(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    Tools.setMarketingMissionLog(33, account);

                    syncingDisplayName = false;
                    PreferenceUtil.getInstance().setSyncDisplayNameStatus(account, HandleStatus.Finish.ordinal());
                }

                @Override
                public void onRequestFail(Exception e) {
                    syncingDisplayName = false;
                }
            }, account, PreferenceUtil.getInstance().getToken(account), 1, array.toString());
        }
    }

    /**
     * Removes the presenter before adding it, so calling this on every resume leaves a single
     * registration as long as removal drops an existing one.
     */
    private void initMQTT() {
        MqttClientManager.getInstance(account).removeMqttListener(this);
        MqttClientManager.getInstance(account).addMqttListener(this);
    }

    /**
     * Reapplies the domain JSON cached by the last successful getRemoteSetting. An empty cache
     * leaves ServerConstant as it is.
     */
    private void initDomainList() {
        String cacheDomainList = PreferenceUtil.getInstance().getCacheDomainList();
        if (!cacheDomainList.isEmpty()) {
            try {
                JSONObject domainList = new JSONObject(cacheDomainList);
                handleRemoteSetting(domainList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the Base64 text (NO_WRAP, no line breaks) and writes the raw bytes to zipFile,
     * replacing its content. Errors are only printed.
     */
    private static void saveZipFile(String encodeString, File zipFile) {
        byte[] decode = Base64.decode(encodeString, Base64.NO_WRAP);
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(zipFile));
            outputStream.write(decode);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each response is handled on a new thread. Status 1 merges every contact, then resets status
     * and block through InitContactStatusAndBlock using the names seen. Status 2, 3 or 4 logs out.
     * Any other status, or a failed request, asks again after 3 seconds with no limit.
     */
    private AccountManager.OnResponseListener onContactResponse = new AccountManager.OnResponseListener() {
        @Override
        public void onRequestSuccess(Object data) {
            new Thread(() -> {
                CloudContactDatas contactDatas = (CloudContactDatas) data;
                if (contactDatas.getStatus() == 1) {
                    ArrayList<String> allAccountNames = new ArrayList<>();
                    for (int i = 0; i < contactDatas.getContacts().length; i++) {
                        CloudContactData contact = contactDatas.getContacts()[i];
                        handleContact(contact, allAccountNames);
                    }
                    SecureCommDBManager.getInstance(account).InitContactStatusAndBlock(allAccountNames);

                    // A sub account without its sync key starts the key import here, and that
                    // import in turn lets checkInit run.
                    if (!PreferenceUtil.getInstance().getHasSyncKey(account) && Tools.isSubAccount(account)) {
                        getSyncKey();
                    }
                    getRecommendFriend(true);
                    // The first full chatroom sync is what sets checkContact. Once a sync has been
                    // stored, the gate opens straight after the contacts.
                    if (!PreferenceUtil.getInstance().getHasSyncGroup(account)) {
                        AccountManager.getInstance().getChatroomData(onGetChatroomDataResponse, PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account), "");
                    } else {
                        checkContact = true;
                        doneInit();
                        mainView.hideProgressDialog();
                    }
                } else if (contactDatas.getStatus() == 2 || contactDatas.getStatus() == 3 || contactDatas.getStatus() == 4) {
                    mainView.hideProgressDialog();
                    SwitchAccountManager.doLogout(account);
                } else {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                    AccountManager.getInstance().getContact(onContactResponse, account, PreferenceUtil.getInstance().getToken(account));
                }
            }).start();
        }

        @Override
        public void onRequestFail(Exception e) {
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
                AccountManager.getInstance().getContact(onContactResponse, account, PreferenceUtil.getInstance().getToken(account));
            }).start();
        }
    };

    /**
     * Handles the chatroom list on a new thread: each room is created or updated locally. After
     * the loop, groups not in the list are deleted, the group sync is marked done and checkContact
     * is set. Status 2, 3 or 4 logs out. Other statuses, JSON errors and request failures retry
     * through getAllChatroomData, which takes the account name instead of the account id used by
     * the first request.
     */
    private AccountManager.OnResponseListener onGetChatroomDataResponse = new AccountManager.OnResponseListener() {
        @Override
        public void onRequestSuccess(Object object) {
            new Thread(() -> {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        ArrayList<Long> chatroomIds = new ArrayList<>();
                        ArrayList<Long> chatroomIdsMember = new ArrayList<>();
                        JSONArray array = jsonObject.getJSONArray("chatrooms");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject chatroom = array.getJSONObject(i);
                            String title = chatroom.getString("title");
                            long roomId = chatroom.getLong("chatroomId");

                            handleGroup(roomId);
                            handleGroupTitle(roomId, title);
                            // An explicit JSON null becomes a Java null for handleGroupPhoto. A
                            // missing photoKey makes get throw, which the outer catch turns into a
                            // retry of the whole list.
                            String photoKey = chatroom.get("photoKey") == JSONObject.NULL ? null : chatroom.getString("photoKey");
                            handleGroupPhoto(roomId, photoKey);

                            long memberModifyTime = chatroom.optLong("memberMtime", 0);
                            checkGroupMemberList(roomId,  memberModifyTime, chatroomIdsMember);
                            if (chatroom.has("relation")) {
                                int relation = chatroom.getInt("relation");
                                handleGroupRelation(roomId, relation);
                            }
                            if (chatroom.has("inviterDisplayname")) {
                                String inviter = chatroom.getString("inviterDisplayname");
                                handleGroupInviter(roomId, inviter);
                            }
                            if (chatroom.has("memberCount")) {
                                int count = chatroom.getInt("memberCount");
                                handleMemberCount(roomId, count);
                            }
                            // -1 becomes 40 years, 40 * 365L * 24 * 60 * 60 * 1000 =
                            // 1,261,440,000,000 ms. The L keeps the product in long arithmetic
                            // instead of overflowing int. Values under 30 * 60 * 1000 = 1,800,000
                            // ms are not stored, so a 10-minute limit of 600,000 is skipped.
                            long messageSurvivalLimit = chatroom.getLong("messageSurvivalLimit");
                            if (messageSurvivalLimit == -1) {
                                messageSurvivalLimit = 40 * 365L * 24 * 60 * 60 * 1000;
                            }
                            if (messageSurvivalLimit >= 30 * 60 * 1000) {
                                SecureCommDBManager.getInstance(account).updateGroupSendDueDate(roomId, messageSurvivalLimit);
                            }
                            chatroomIds.add(roomId);
                        }

                        if (chatroomIdsMember.size() > 0) {
                            // Member lists for the queued rooms are fetched asynchronously. The
                            // deletion, flags and doneInit below run without waiting for them, and
                            // errors here are only printed.
                            AccountManager.getInstance().getChatroomMember(account, PreferenceUtil.getInstance().getToken(account), chatroomIdsMember)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.single())
                                    .subscribe(response -> {
                                        if(response.getInt("status") == 1) {
                                            JSONArray rooms = response.optJSONArray("rooms");
                                            if(rooms != null && rooms.length()> 0) {
                                                for (int i = 0; i < rooms.length(); i++) {
                                                    JSONObject room = rooms.getJSONObject(i);
                                                    // A room entry without roomId yields 0, which all
                                                    // three handlers ignore.
                                                    handleGroupMemberModifyTime(room.optLong("roomId", 0));
                                                    handleGroupMemberList(room.optLong("roomId", 0), room.optJSONArray("members"));
                                                    handleGroupBotsList(room.optLong("roomId", 0), room.optJSONArray("bots"));
                                                }
                                            }
                                        }
                                    }, e-> e.printStackTrace());
                        }

                        // Every id seen in this response was collected in chatroomIds, so only
                        // groups absent from the server list are removed.
                        SecureCommDBManager.getInstance(account).DeleteGroupsWithExceptList(chatroomIds);
                        PreferenceUtil.getInstance().setHasSyncGroup(account, true);
                        checkContact = true;
                        doneInit();
                        mainView.hideProgressDialog();
                    } else if (status == 2 || status == 3 || status == 4) {
                        mainView.hideProgressDialog();
                        SwitchAccountManager.doLogout(account);
                    } else {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                        }
                        AccountManager.getInstance().getAllChatroomData(onGetChatroomDataResponse, account, PreferenceUtil.getInstance().getToken(account));
                    }
                } catch (Exception e) {
                    AccountManager.getInstance().getAllChatroomData(onGetChatroomDataResponse, account, PreferenceUtil.getInstance().getToken(account));
                }
            }).start();
        }

        @Override
        public void onRequestFail(Exception e) {
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
                AccountManager.getInstance().getAllChatroomData(onGetChatroomDataResponse, account, PreferenceUtil.getInstance().getToken(account));
            }).start();
        }
    };

    /**
     * Requests the account's sync key archive. A failed request shows an error toast and is not
     * retried.
     */
    private void getSyncKey() {
        AccountManager.getInstance().getSyncKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                onGetSyncKeySuccess(object);
            }

            @Override
            public void onRequestFail(Exception e) {
                mainView.showErrorToast();
            }
        }, account, PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * With status 1, the Base64 archive is written to a private temp file. It is extracted with
     * the account's encode key, and its "sync" file holds Base64 text that decodes to JSON. Status
     * 3, 4 or 102 logs out, any other status asks again at once, and an exception during import is
     * only printed.
     */
    private void onGetSyncKeySuccess(Object object) {
        KeyData keyData = (KeyData) object;
        if (keyData.getStatus() == 1) {

            String zipBase64Data = keyData.getKey();
            try {
                // Encode hash ids are cleared first and then set again only for users that come
                // with encode_keys.
                SecureCommDBManager.getInstance(account).resetContactEncodeHashID();

                File tempFile = new File(SecureCommApplication.getContext().getDir("temp", Context.MODE_PRIVATE), "syncKey.zip");
                File tempFolder = new File(SecureCommApplication.getContext().getDir("temp", Context.MODE_PRIVATE), "syncKeyDist");

                saveZipFile(zipBase64Data, tempFile);
                ZipUtil.extractAll(tempFile.toString(), tempFolder.toString(), PreferenceUtil.getInstance().getEncodeKey(account));

                byte[] syncKeyData = Tools.readByteFromFile(new File(tempFolder, "sync"));

                byte[] decodeData = Base64.decode(new String(syncKeyData), Base64.NO_WRAP);
                String syncKeyJson = new String(decodeData);
                tempFile.delete();
                // the folder can only be removed once the extracted key file is gone
                new File(tempFolder, "sync").delete();
                tempFolder.delete();

                JsonObject jsonObject = new JsonParser().parse(syncKeyJson).getAsJsonObject();
                if (jsonObject.has("user")) {
                    JsonArray users = jsonObject.get("user").getAsJsonArray();
                    for (int i = 0; i < users.size(); i++) {
                        JsonObject user = users.get(i).getAsJsonObject();
                        String accountName = user.get("user_name").getAsString();
                        // Each decode key is saved for the user's contact, which is created with
                        // the name as nickname and user id 0 when missing. Its profile is then
                        // requested from the API.
                        if (user.has("decode_keys")) {
                            JsonArray keys = user.get("decode_keys").getAsJsonArray();
                            for (int j = 0; j < keys.size(); j++) {
                                JsonObject rsaKey = keys.get(j).getAsJsonObject();
                                String rsa = rsaKey.get("key").getAsString();
                                long hashID = rsaKey.get("hash_id").getAsLong();

                                Contact c = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
                                long contactId = 0;
                                if (c == null) {
                                    c = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0, false, false);

                                    MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
                                }
                                contactId = c.getId();

                                SecureCommDBManager.getInstance(account).saveContactKey(contactId, 1, hashID, rsa);
                            }
                        }

                        // Encode keys are saved the same way, and each one also becomes the
                        // contact's encode hash id, so with several entries the last one in the
                        // array is kept.
                        if (user.has("encode_keys")) {
                            JsonArray keys = user.get("encode_keys").getAsJsonArray();
                            for (int j = 0; j < keys.size(); j++) {
                                JsonObject rsaKey = keys.get(j).getAsJsonObject();
                                String rsa = rsaKey.get("key").getAsString();
                                long hashID = rsaKey.get("hash_id").getAsLong();

                                Contact c = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
                                long id = 0;
                                if (c == null) {
                                    c = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0, false, false);

                                    MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
                                }

                                id = c.getId();
                                SecureCommDBManager.getInstance(account).saveContactKey(id, 1, hashID, rsa);
                                SecureCommDBManager.getInstance(account).updateContactEncodeHashID(id, hashID);
                            }
                        }
                    }
                }

                // The private key from the archive passes through rollbackRSAPrivateKey before it
                // replaces the stored one.
                if (jsonObject.has("pri_key")) {
                    String priKey = jsonObject.get("pri_key").getAsString();
                    priKey = SecureKeyUtil.getInstance().rollbackRSAPrivateKey(priKey);

                    PreferenceUtil.getInstance().setPrivateKey(account, priKey);
                }

                // The matching public key comes from the server, and that step marks the sync key
                // as imported.
                getPublicKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyData.getStatus() == 3 || keyData.getStatus() == 4 || keyData.getStatus() == 102) {
            SwitchAccountManager.doLogout(account);
        } else {
            getSyncKey();
        }
    }

    /**
     * Stores the server's default key as the local public key after a decode and re-encode round
     * trip. It then sets hasSyncKey and calls checkInit, which is what lets a sub account's init
     * continue. Failures retry through reGetPublicKey.
     */
    private void getPublicKey() {
        if (PreferenceUtil.getInstance().getToken(account).isEmpty()) {
            return;
        }

        AccountManager.getInstance().getDefaultChatKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                new Thread(() -> {
                    NewKeyData getKey = (NewKeyData) object;
                    if (getKey.getStatus() == 1) {
                        try {
                            PublicKey pKey = SecureKeyUtil.getInstance().decodeRSAPublicKey(getKey.getData().getDefaultKey());
                            String publicKey = SecureKeyUtil.getInstance().encodePublicKeyToBase64(pKey);
                            PreferenceUtil.getInstance().setPublicKey(account, publicKey);
                            PreferenceUtil.getInstance().setHasSyncKey(account, true);
                            checkInit();
                        } catch (Exception e) {
                            reGetPublicKey();
                        }
                    } else {
                        if (PreferenceUtil.getInstance().getToken(account).isEmpty()) {
                            return;
                        }
                        reGetPublicKey();
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
                reGetPublicKey();
            }
        }, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), account);
    }

    /**
     * Waits 3 seconds on a new thread, then calls getPublicKey again. There is no retry limit, but
     * getPublicKey stops once the token is empty.
     */
    private void reGetPublicKey() {
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getPublicKey();
        }).start();
    }

    /**
     * Keeps only recommendations of type 0, and each one also gets a local contact. With none
     * kept, or an empty list, the stored recommendation data is set to null. isRefresh refreshes
     * the view on the main thread.
     */
    private void getRecommendFriend(boolean isRefresh) {
        AccountManager.getInstance().getRecommendFriend(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int status = response.getInt("status");
                    if (status == 1) {
                        JSONArray data = response.getJSONArray("data");
                        if (data.length() > 0) {
                            RecommendContactData responseData = new RecommendContactData();
                            List<RecommendContactData.RecommendContactBean> recommendContactList = new ArrayList<>();

                            responseData.setStatus(1);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);

                                int type = object.getInt("type");
                                if (type == 0) {
                                    RecommendContactData.RecommendContactBean recommendContact = new RecommendContactData.RecommendContactBean();
                                    recommendContact.setUserName(object.getString("userName"));
                                    recommendContact.setNickname(object.getString("nickname"));
                                    recommendContact.setPhoto(object.getString("photoKey"));
                                    recommendContactList.add(recommendContact);

                                    getOrCreateContact(object.getString("userName"), object.getLong("userId"));
                                }
                            }
                            if (recommendContactList.size() > 0) {
                                responseData.setRecommendContact(recommendContactList);
                                GlobalData.getInstance(account).setRecommendContactData(responseData);
                            } else {
                                GlobalData.getInstance(account).setRecommendContactData(null);
                            }
                        } else {
                            GlobalData.getInstance(account).setRecommendContactData(null);
                        }

                        if (isRefresh) {
                            mainView.refresh();
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Looks up a contact by name and creates it with the given user id when missing. A new
     * contact's profile is requested over MQTT.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", userId, false, false);

            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contact;
    }

    /**
     * Keeps creating a chat room for the contact until one can be read back by its new id.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        while (chatRoom == null) {
            long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
            chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
        }
        return chatRoom;
    }

    @Override
    public void connectionLost(Throwable throwable) {
    }

    /**
     * In the foreground, the topic type chooses the view refresh, and quick chat list topics are
     * ignored. In the background, only a flag is set, and checkIfNeedRefresh turns it into one
     * full refresh later.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        if (SecureCommApplication.getInstance().isAppForeground()) {
            switch (MqttMessageUtil.handleTopic(topic)) {
                case ShowNew:
                    mainView.refreshShowNew();
                    break;
                case ChangeNickName:
                    mainView.refreshNickName();
                    break;
                case ChangePhoto:
                    mainView.refreshPhoto();
                    break;
                case MessageBox:
                case GroupMessageBox:
                    mainView.refreshMessageBox(topic, mqttMessage);
                    break;
                case QuickChatListRefresh:
                    break;
                default:
                    mainView.refresh();
                    break;
            }
        } else {
            isNeedRefreshMessageArrive = true;
        }
    }

    /**
     * However many messages arrived in the background, this gives one refresh, and the flag is
     * cleared first.
     */
    @Override
    public void checkIfNeedRefresh() {
        if (isNeedRefreshMessageArrive) {
            isNeedRefreshMessageArrive = false;
            mainView.refresh();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    public static boolean isDataSync() {
        return dataSyncing;
    }

    /**
     * Counts down ten minutes and ticks every 500 ms. A tick more than 2000 ms after lastSyncTime
     * clears dataSyncing, updates the view and cancels the timer. Reaching the end restarts the
     * countdown.
     */
    private CountDownTimer syncTimer = new CountDownTimer(60 * 10 * 1000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (SyncTimeUtil.getTime() - lastSyncTime > 2000) {
                dataSyncing = false;
                mainView.showDataSync(dataSyncing);
                cancel();
            }
        }

        @Override
        public void onFinish() {
            start();
        }
    };

    /**
     * Ordinals of these values are stored in preferences, so reordering them would change the
     * meaning of values already saved.
     */
    private enum HandleStatus {
        None,
        Progress,
        Finish
    }

    @Override
    public void onGetSuccess() {

    }

    @Override
    public void onGetFail() {

    }
}
