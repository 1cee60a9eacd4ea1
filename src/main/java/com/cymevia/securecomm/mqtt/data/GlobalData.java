/*
 * Keeps one in-memory state object per account name for the messaging client: contact and group
 * caches, lists preloaded for screens, safe box and post lists, bookkeeping maps for message
 * fetching, and the sticker lists and order. Callers reach an instance through getInstance, which
 * creates it on first use and keeps it in a static map, so every caller naming the same account
 * shares the same object. Most getters hand out the live collection, so callers change shared
 * state in place, while setters swap in the caller's object. Some values load lazily from
 * PreferenceUtil or SecureCommDBManager and are written back when changed, such as the sticker
 * list, the sticker order and the account type map. clearAll empties one account's instance but
 * leaves it registered, and clearGlobalData resets the static values shared by all accounts so
 * they reload on next access.
 */
package com.cymevia.securecomm.mqtt.data;

import android.content.Context;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.ReminderItemBean;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.SummaryDataModel;
import com.cymevia.securecomm.ui2.model.data.BannerData;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalData {
    /**
     * Account name this instance belongs to; it is the key for every PreferenceUtil and
     * SecureCommDBManager call made here, and getAnonymousContact compares member names against
     * it.
     */
    private String account;
    private long lastHandleId;
    private int mTotalUnReadCount = 0;
    /**
     * This map, the two after it, updateKeyMap and syncReadMap are only created, returned live and
     * cleared here; callers fill and read them directly.
     */
    private HashMap<String, ArrayList<Long>> askKeyMap;
    private HashMap<Long, ArrayList<Long>> groupAskKeyMap;
    private HashMap<String, ArrayList<HandleMessageBean>> getKeyMap;
    /**
     * Topic to target sequence id. A topic being present is what marks it as queued for a message
     * fetch, so removing the key takes it out of the queue.
     */
    private HashMap<String, Long> getMessageTopicMap;
    private HashMap<String, Long> updateKeyMap;
    private HashMap<String, Long> syncReadMap;
    /**
     * Lists handed over through the Pre setters are stored as the same object, and clearData
     * clears them in place, so a list a caller passed in is emptied too.
     */
    private ArrayList<Object> mPreChatList, mPreLastMsgList;
    /**
     * Two indexes of cached contacts, by account name and by user id. getContact fills only the
     * index it looked up, while addContact fills both.
     */
    private HashMap<String, Contact> contactHashMap;
    private HashMap<Long, Contact> contactIdHashMap;
    private List<SummaryDataModel> mSummaryDataList;
    private RecommendContactData mRecommendContactData;
    private ArrayList<Contact> mPreNewFriends, mPreContactData;
    private ArrayList<GroupInfo> mPreGroupList, mPreInvitingGroupList;
    private ArrayList<Object> mPreFavoriteData;
    /**
     * The safe box lists are stored and returned as given; clearData clears each one in place.
     */
    private List<SafeBoxMessageBean> mSafeBoxAllDataList, mSafeBoxPhotosDataList, mSafeBoxTextDataList, mSafeBoxFilesDataList;
    private ArrayList<String> safeBoxAllObjectIdList;
    private ArrayList<Long> safeBoxUnfinishedIdList;
    /**
     * Posts by note id, filled by putPostBean and read by getPostBean.
     */
    private HashMap<Long, PostBean> postHashMap;
    private HashMap<Long, ArrayList<Image>> postImageMap;
    private ArrayList<PostBean> postBeanList;
    /**
     * Held by each account's instance, and created as a new empty map by the constructor.
     */
    private HashMap<Long, Boolean> handlingBroadcastHashMap;
    /**
     * Per account like handlingBroadcastHashMap above. It is created by the constructor and
     * replaced by setMemberBubbleColorHashMap.
     */
    private HashMap<String, Integer> memberBubbleColorHashMap;
    /**
     * Group member counts and admin user ids, keyed by group id as a string.
     */
    private HashMap<String, Integer> groupMemberCount;
    private HashMap<String, Integer> groupAdmin;
    /**
     * Created here and created again in the constructor, so the maps made by the constructor are
     * the ones used.
     */
    private HashMap<String, ArrayList<Contact>> paramContactMap = new HashMap<>();
    private HashMap<String, ArrayList<GroupInfo>> paramGroupMap = new HashMap<>();
    private HashMap<Long, GroupInfo> groupInfoMap = new HashMap<>();
    private HashMap<Integer, StickerProductBean> stickerProductMap = new HashMap<>();
    private HashMap<String, GifDrawable> gifDrawableHashMap = new HashMap<>();
    private ArrayList<BannerData> bannerData;
    private String frontPhotoPath;
    private String backPhotoPath;
    private String frontPhotoKey;
    private String backPhotoKey;
    private HashMap<Long, String> wallpaperCacheMap = new HashMap<>();
    private HashMap<Long, ArrayList<BaseMessageBean>> pinMessageListCacheMap = new HashMap<>();
    private HashMap<Long, ArrayList<BaseMessageBean>> pinGroupMessageListCacheMap = new HashMap<>();
    /**
     * Handed out as the same AtomicLong, so every holder sees updates made by others. clearData
     * does not reset it.
     */
    private AtomicLong lastSwitchQuickChatTime = new AtomicLong();
    private TaskItem mTaskItem = null;
    private TaskItem mEventTaskItem = null;
    /**
     * Stays -1 until setSyncUserContactTime stores a time.
     */
    private long syncUserContactTime = -1;
    private boolean isSafeboxDownloading = false;
    /**
     * Static, so one flag is shared by every account's instance.
     */
    public static boolean isFirstKeepSync = true;
    private boolean needShowSafeBoxConfirmPasswordDialog = true;
    /**
     * setChatBeanList stores a copy of what it is given, while getChatBeanList returns this list
     * live.
     */
    private ArrayList<ChatBean> chatBeanList = new ArrayList<>();
    public static long TestTurnTime;
    private boolean isNeedCheckSafeBoxKeyOnServer;
    private boolean isSafeboxLock;
    private HashMap<String, Long> safeBoxUnfinishedId;
    /**
     * Null means not yet loaded from preferences; getStickerMine loads it on first use.
     */
    private JSONArray stickerMine = null;
    /**
     * Static sticker catalogue shared by all accounts, loaded by getStickerInfoBean and reset by
     * clearGlobalData.
     */
    private static StickerInfoBean stickerInfoBean;
    /**
     * Either empty or "<time>_<name>" as written by setLastCall; checkCallScore reads it and
     * resets it to empty.
     */
    private String callId = "";
    private static boolean isClickCallForegroundNotify;
    private long safeboxRefreshBroadcastTime = 0;
    /**
     * Null until getMyOrderList or loadMyOrderList fills it; clearData sets it back to null.
     */
    private ArrayList<Integer> myOrderList;

    /**
     * An instance built directly with this constructor is not put into instanceMap, so getInstance
     * would create a separate one for the same account.
     */
    public GlobalData(String account) {
        this.account = account;
        lastHandleId = 0;
        mTotalUnReadCount = 0;
        askKeyMap = new HashMap<>();
        groupAskKeyMap = new HashMap<>();
        getKeyMap = new HashMap<>();
        getMessageTopicMap = new HashMap<>();
        updateKeyMap = new HashMap<>();
        syncReadMap = new HashMap<>();
        mPreChatList = new ArrayList<>();
        mPreLastMsgList = new ArrayList<>();
        contactHashMap = new HashMap<>();
        contactIdHashMap = new HashMap<>();
        mSummaryDataList = new ArrayList<>();
        mPreNewFriends = new ArrayList<>();
        mPreContactData = new ArrayList<>();
        mPreGroupList = new ArrayList<>();
        mPreInvitingGroupList = new ArrayList<>();
        mPreFavoriteData = new ArrayList<>();
        mSafeBoxAllDataList = new ArrayList<>();
        mSafeBoxPhotosDataList = new ArrayList<>();
        mSafeBoxTextDataList = new ArrayList<>();
        mSafeBoxFilesDataList = new ArrayList<>();
        safeBoxAllObjectIdList = new ArrayList<>();
        safeBoxUnfinishedIdList = new ArrayList<>();
        postHashMap = new HashMap<>();
        postImageMap = new HashMap<>();
        postBeanList = new ArrayList<>();
        handlingBroadcastHashMap = new HashMap<>();
        memberBubbleColorHashMap = new HashMap<>();
        paramContactMap = new HashMap<>();
        paramGroupMap = new HashMap<>();
        groupMemberCount = new HashMap<>();
        groupAdmin = new HashMap<>();
        stickerProductMap = new HashMap<>();
        gifDrawableHashMap = new HashMap<>();
        mTaskItem = null;
        mEventTaskItem = null;
        stickerMine = null;
        isNeedCheckSafeBoxKeyOnServer = true;
        isSafeboxLock = false;
        needShowSafeBoxConfirmPasswordDialog = true;
    }

    public boolean isSafeboxDownloading() {
        return this.isSafeboxDownloading;
    }

    public void setSafeboxDownloading(boolean isSafeboxDownloading) {
        this.isSafeboxDownloading = isSafeboxDownloading;
    }

    /**
     * Marks when a call ended and with whom, as the current time, an underscore, then the name;
     * for example time 1000 and name "bob" give "1000_bob".
     */
    public void setLastCall(String name) {
        this.callId = SyncTimeUtil.getTime() + "_" + name;
    }

    /**
     * Returns a name to ask for a call rating, or "". It returns "" and leaves callId unchanged
     * when there is no call marked or a rating was asked within the last day. Otherwise callId is
     * always reset, and the name is returned only when the check comes soon after setLastCall and
     * a random draw passes. For example, a call marked at 10000 and checked at 11500 gives a
     * difference of 1500, which passes the time test.
     */
    public String checkCallScore() {
        if (callId.isEmpty() || checkTodayCallScore())
            return "";
        else {
            String cName = "";
            try {
                // The time part ends at the first underscore, so a name that contains underscores
                // comes back whole from the substring below.
                long time = Long.parseLong(callId.substring(0, callId.indexOf("_")));
                long diff = SyncTimeUtil.getTime() - time;
                // The difference must be positive, so a clock that went backwards fails. The draw
                // passes when the number's last digit is 0 to 3.
                if (diff > 0 && diff < 3000 && (Tools.getRandomNumber(1, 1000)) % 10 <= 3) {
                    cName = callId.substring(callId.indexOf("_") + 1);
                    // Recording the time here is what makes checkTodayCallScore block further
                    // ratings for the next day.
                    PreferenceUtil.getInstance().setLastCallScoreTime(account, SyncTimeUtil.getTime());
                }
            } catch (Exception e) {

            }
            callId = "";
            return cName;
        }
    }

    /**
     * True when the last rating time lies in the future or less than 86400000 after it. That
     * number is the count of milliseconds in 24 hours.
     */
    private boolean checkTodayCallScore() {
        long now = SyncTimeUtil.getTime();
        long lastTime = PreferenceUtil.getInstance().getLastCallScoreTime(this.account);
        if (lastTime > now || now - lastTime < 86400000) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSafeboxLock() {
        return isSafeboxLock;
    }

    public void setIsSafeboxLock(boolean isSafeboxLock) {
        this.isSafeboxLock = isSafeboxLock;
    }

    public boolean isNeedShowSafeBoxConfirmPasswordDialog() {
        return needShowSafeBoxConfirmPasswordDialog;
    }

    public void setNeedShowSafeBoxConfirmPasswordDialog(boolean needShowSafeBoxConfirmPasswordDialog) {
        this.needShowSafeBoxConfirmPasswordDialog = needShowSafeBoxConfirmPasswordDialog;
    }

    public boolean getIsNeedCheckSafeBoxKeyOnServer() {
        return isNeedCheckSafeBoxKeyOnServer;
    }

    public void setIsNeedCheckSafeBoxKeyOnServer(boolean isNeedCheckSafeBoxKeyOnServer) {
        this.isNeedCheckSafeBoxKeyOnServer = isNeedCheckSafeBoxKeyOnServer;
    }

    public static boolean isIsClickCallForegroundNotify() {
        return isClickCallForegroundNotify;
    }

    public static void setIsClickCallForegroundNotify(boolean isClickCallForegroundNotify) {
        GlobalData.isClickCallForegroundNotify = isClickCallForegroundNotify;
    }

    public long getSafeboxRefreshBroadcastTime() {
        return safeboxRefreshBroadcastTime;
    }

    public void setSafeboxRefreshBroadcastTime(long safeboxRefreshBroadcastTime) {
        this.safeboxRefreshBroadcastTime = safeboxRefreshBroadcastTime;
    }

    /**
     * Loaded once from preferences and then served from the cache until saveStickerMine replaces
     * it or clearData nulls it.
     */
    public JSONArray getStickerMine() {
        if (stickerMine == null) {
            stickerMine = Tools.stringToJSONArray(PreferenceUtil.getInstance().getStickerMine(account));
        }
        return stickerMine;
    }

    /**
     * stickerMine must be non-null. The string forms are compared, so an unchanged list writes
     * nothing and flags nothing as new. Calling getStickerMine first makes sure the stored list is
     * loaded before the comparison.
     */
    public void saveStickerMine(JSONArray stickerMine) {
        if (!stickerMine.toString().equals(getStickerMine().toString())) {
            PreferenceUtil.getInstance().setStickerMine(this.account, stickerMine.toString());
            this.stickerMine = stickerMine;
            checkStickerMineUnread(stickerMine);
        }
    }

    /**
     * Adds to this account's set of new ids each product whose buyingTime is later than the stored
     * read time. For example, with read time 500, items bought at 400 and 800 add only the 800
     * one. An item without buyingTime counts as 0, so it is not flagged. An item that fails to
     * parse is skipped.
     */
    private void checkStickerMineUnread(JSONArray stickerMine) {
        Set<String> newStickerMineIdList = PreferenceUtil.getInstance().getNewStickerMineIdList(this.account);
        long installedTime = PreferenceUtil.getInstance().getStickerReadTime(this.account);
        boolean hasNew = false;
        for (int i = 0; i < stickerMine.length(); i++) {
            try {
                JSONObject object = stickerMine.getJSONObject(i);
                long buyingTime = object.has("buyingTime") ? object.getLong("buyingTime") : 0;
                if (buyingTime > installedTime) {
                    newStickerMineIdList.add(String.valueOf(object.getInt("productId")));
                    hasNew = true;
                }
            } catch (Exception e) {
            }
        }
        // The set is written back only when at least one id was added.
        if (hasNew) {
            PreferenceUtil.getInstance().setNewStickerMineIdList(this.account, newStickerMineIdList);
        }
    }

    /**
     * Adds this account's new ids to the set PreferenceUtil returns for the catalogue-wide new
     * ids, and returns that combined set.
     */
    public Set<String> getNewStickerIdList() {
        Set<String> newStickerIdList = PreferenceUtil.getInstance().getNewStickerIdList();
        newStickerIdList.addAll(PreferenceUtil.getInstance().getNewStickerMineIdList(this.account));
        return newStickerIdList;
    }

    /**
     * Marks this account's new stickers as seen. It takes the latest buyingTime among the flagged
     * products as the new read time and then empties the flagged set. For example, flagged ids "7"
     * and "9" bought at 600 and 900 set the read time to 900. A flagged id that is not in the list
     * adds nothing.
     */
    public void readStickerMine() {
        Set<String> newStickerMineIdList = PreferenceUtil.getInstance().getNewStickerMineIdList(this.account);
        JSONArray stickerMine = getStickerMine();
        long buyingTime = 0;
        for (String productId : newStickerMineIdList) {
            for (int i = 0; i < stickerMine.length(); i++) {
                try {
                    JSONObject object = stickerMine.getJSONObject(i);
                    if (String.valueOf(object.getInt("productId")).equals(productId)) {
                        long time = object.has("buyingTime") ? object.getLong("buyingTime") : 0;
                        buyingTime = Math.max(time, buyingTime);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
        // If no flagged product had a buyingTime, the stored read time is left as it is, but the
        // flagged set is still emptied.
        if (buyingTime > 0) {
            PreferenceUtil.getInstance().setStickerReadTime(this.account, buyingTime);
        }
        PreferenceUtil.getInstance().setNewStickerMineIdList(this.account, new HashSet<String>());
    }

    public ArrayList<Integer> getMyOrderList() {
        if (myOrderList == null) {
            loadMyOrderList();
        }
        return myOrderList;
    }

    /**
     * Always builds a new list. An empty string gives an empty list, and a parse failure keeps the
     * entries read before the failing one.
     */
    public void loadMyOrderList() {
        myOrderList = new ArrayList<>();
        String orderString = PreferenceUtil.getInstance().getMyStickerOrder(this.account);
        if (!orderString.isEmpty()) {
            try {
                JSONArray array = new JSONArray(orderString);
                for (int i = 0; i < array.length(); i++) {
                    myOrderList.add(array.getInt(i));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses myOrderList directly, so getMyOrderList or loadMyOrderList must have run since the last
     * clearData. The id goes to the front with no duplicate check, and the list is then saved.
     */
    public void addToMyOrder(int productId) {
        myOrderList.add(0, productId);
        saveMyOrderList();
    }

    public void deleteFromMyOrder(int productId) {
        // Integer.valueOf makes this remove by value rather than by index, and only the first
        // match is removed.
        myOrderList.remove(Integer.valueOf(productId));
        saveMyOrderList();
    }

    /**
     * Swaps the two entries rather than moving one; for example, [1,2,3,4] with 0 and 2 becomes
     * [3,2,1,4]. A position outside the list throws IndexOutOfBoundsException.
     */
    public void sortMyOrder(int fromPosition, int toPosition) {
        Collections.swap(myOrderList, fromPosition, toPosition);
        saveMyOrderList();
    }

    /**
     * Stores the order as a JSON array string, so [5,3] is saved as "[5,3]", which loadMyOrderList
     * reads back.
     */
    private void saveMyOrderList() {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < myOrderList.size(); i++) {
                array.put(myOrderList.get(i));
            }
            PreferenceUtil.getInstance().setMyStickerOrder(this.account, array.toString());
        } catch (Exception e) {
        }
    }

    /**
     * A missing key or a null value both cause a new instance to be created and stored, so the
     * result is non-null and is the same object for the same name on later calls.
     */
    public static GlobalData getInstance(String user) {
        String keyAccount = user;
        if (!instanceMap.containsKey(keyAccount) || instanceMap.get(keyAccount) == null) {
            GlobalData data = new GlobalData(user);
            instanceMap.put(keyAccount, data);
        }
        return instanceMap.get(keyAccount);
    }

    private static HashMap<String, GlobalData> instanceMap = new HashMap<>();

    /**
     * Returns null for a url that has not been cached. Entries stay until the instance itself is
     * dropped.
     */
    public GifDrawable getGifDrawableFromCache(String url) {
        if (gifDrawableHashMap.containsKey(url)) {
            return gifDrawableHashMap.get(url);
        }
        return null;
    }

    public void setGifDrawableFromCache(String url, GifDrawable drawable) {
        gifDrawableHashMap.put(url, drawable);
    }

    public HashMap<String, ArrayList<Long>> getAskKeyMap() {
        return askKeyMap;
    }

    public HashMap<Long, ArrayList<Long>> getGroupAskKeyMap() {
        return groupAskKeyMap;
    }

    public HashMap<String, ArrayList<HandleMessageBean>> getGetKeyMap() {
        return getKeyMap;
    }

    public HashMap<String, Long> getUpdateKeyMap() {
        return updateKeyMap;
    }

    public HashMap<String, Long> getSyncReadMap() {
        return syncReadMap;
    }

    /**
     * Puts or overwrites the target unconditionally, so unlike updateGetMessageTopicTargetSeqId it
     * can lower an existing target.
     */
    public void addGetMessageTopicTargetSeqId(String topic, long seqId) {
        getMessageTopicMap.put(topic, seqId);
    }

    /**
     * Updates only topics already queued with addGetMessageTopicTargetSeqId, and never adds one; a check
     * answered late (an older stream position) does not lower the target of a fetch under way.
     */
    public void updateGetMessageTopicTargetSeqId(String topic, long seqId) {
        if (getMessageTopicMap.containsKey(topic) && getMessageTopicMap.get(topic) < seqId)
            getMessageTopicMap.put(topic, seqId);
    }

    /**
     * Returns -1 when the topic is not queued.
     */
    public long getGetMessageTopicTargetSeqId(String topic) {
        return getMessageTopicMap.get(topic) != null ? getMessageTopicMap.get(topic) : -1;
    }

    public boolean checkIfTopicInGetMessageQueue(String topic) {
        return getMessageTopicMap.containsKey(topic);
    }

    public void removeTopicFromGetMessageQueue(String topic) {
        getMessageTopicMap.remove(topic);
    }

    public void setPreChatList(ArrayList<Object> preChatList) {
        this.mPreChatList = preChatList;
    }

    public ArrayList<Object> getPreChatList() {
        return mPreChatList;
    }

    public void setPreLastMsgList(ArrayList<Object> preLastMsgList) {
        this.mPreLastMsgList = preLastMsgList;
    }

    public ArrayList<Object> getPreLastMsgList() {
        return mPreLastMsgList;
    }

    public void setTotalUnReadCount(int unReadCount) {
        this.mTotalUnReadCount = unReadCount;
    }

    public int getTotalUnreadCount() {
        return mTotalUnReadCount;
    }


    /**
     * Copying means later changes to the caller's list do not reach the stored one.
     */
    public void setChatBeanList(ArrayList<ChatBean> beans) {
        this.chatBeanList = new ArrayList<>(beans);
    }

    public ArrayList<ChatBean> getChatBeanList() {
        return chatBeanList;
    }


    public void setSummaryDataList(List<SummaryDataModel> summaryDataList) {
        this.mSummaryDataList = summaryDataList;
    }

    public List<SummaryDataModel> getSummaryDataList() {
        return mSummaryDataList;
    }

    public void setSafeBoxAllDataList(List<SafeBoxMessageBean> safeBoxAllDataList) {
        this.mSafeBoxAllDataList = safeBoxAllDataList;
    }

    public List<SafeBoxMessageBean> getSafeBoxAllDataList() {
        return mSafeBoxAllDataList;
    }

    public void setSafeBoxPhotosDataList(List<SafeBoxMessageBean> safeBoxPhotosDataList) {
        this.mSafeBoxPhotosDataList = safeBoxPhotosDataList;
    }

    public List<SafeBoxMessageBean> getSafeBoxPhotosDataList() {
        return mSafeBoxPhotosDataList;
    }

    public void setSafeBoxTextDataList(List<SafeBoxMessageBean> safeBoxTextDataList) {
        this.mSafeBoxTextDataList = safeBoxTextDataList;
    }

    public List<SafeBoxMessageBean> getSafeBoxTextDataList() {
        return mSafeBoxTextDataList;
    }

    public void setSafeBoxFilesDataList(List<SafeBoxMessageBean> safeBoxFilesDataList) {
        this.mSafeBoxFilesDataList = safeBoxFilesDataList;
    }

    public ArrayList<String> getSafeBoxAllObjectIdList() {
        return safeBoxAllObjectIdList;
    }

    public void setSafeBoxAllObjectIdList(ArrayList<String> safeBoxAllObjectIdList) {
        this.safeBoxAllObjectIdList = safeBoxAllObjectIdList;
    }

    public ArrayList<Long> getSafeBoxUnfinishedIdList() {
        return safeBoxUnfinishedIdList;
    }

    public void setSafeBoxUnfinishedIdList(ArrayList<Long> idList) {
        safeBoxUnfinishedIdList = idList;
    }

    public List<SafeBoxMessageBean> getSafeBoxFilesDataList() {
        return mSafeBoxFilesDataList;
    }

    /**
     * Serves from the id cache, otherwise reads the database and caches the contact only if one
     * was found. A user id with no contact therefore queries the database on every call. The name
     * index is not filled here.
     */
    public Contact getContact(long otherUserId) {
        Contact contact = null;
        if (contactIdHashMap.containsKey(otherUserId)) {
            contact = contactIdHashMap.get(otherUserId);
        } else {
            contact = SecureCommDBManager.getInstance(this.account).getContactByUserId(otherUserId);
            if (contact != null) {
                contactIdHashMap.put(otherUserId, contact);
            }
        }
        return contact;
    }

    /**
     * Same lookup as the id version but keyed by account name, and it fills only the name index.
     */
    public Contact getContact(String otherAccountName) {
        Contact contact = null;
        if (contactHashMap.containsKey(otherAccountName)) {
            contact = contactHashMap.get(otherAccountName);
        } else {
            contact = SecureCommDBManager.getInstance(this.account).getContactByAccountName(otherAccountName);
            if (contact != null) {
                contactHashMap.put(otherAccountName, contact);
            }
        }
        return contact;
    }

    /**
     * A null contact is ignored. An existing entry under the same name or id is replaced in that
     * index.
     */
    public void addContact(Contact contact){
        if (contact != null) {
            contactHashMap.put(contact.getAccountName(), contact);
            contactIdHashMap.put(contact.getUserId(), contact);
        }
    }

    /**
     * How a member of an anonymous group is shown inside it: the own account as the self contact,
     * any other listed member as a contact built from the group's member list (name, position and
     * user id), never the stored contact record, so no real profile shows. A name the list does
     * not hold gives the unknown-member placeholder.
     */
    public Contact getAnonymousContact(GroupInfo groupInfo, String userName) {
        // The own account is matched before any parsing, so it resolves even when the member list
        // is unreadable.
        if (userName.equals(account)) {
            return Tools.getSelfContact(account);
        }
        try {
            // A null or malformed member list throws here and falls through to the placeholder
            // contact below.
            JsonArray members = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
            for (int i = 0; i < members.size(); i++) {
                JsonObject member = members.get(i).getAsJsonObject();
                if (userName.equals(Tools.getUerNameFromMemberList(member))) {
                    Contact contact = Tools.getEmptyContact();
                    contact.setAccountName(userName);
                    contact.setDisplayName(userName);
                    contact.setGroupPrivileges(Tools.getGroupPositionFromMemberList(member));
                    contact.setUserId(Tools.getGroupUserIdFromMemberList(member));
                    return contact;
                }
            }
        } catch (Exception e) {
        }
        return Tools.getAnonymousUnknowContact(userName);
    }

    /**
     * Drops only the name index entry; the same contact can still be served from the id index
     * until refreshContact(long) is called.
     */
    public void refreshContact(String otherAccountName) {
        contactHashMap.remove(otherAccountName);
    }

    public void refreshContact(long otherUserId) {
        contactIdHashMap.remove(otherUserId);
    }

    public RecommendContactData getRecommendContactData() {
        return this.mRecommendContactData;
    }

    public void setRecommendContactData(RecommendContactData item) {
        mRecommendContactData = item;
    }

    public ArrayList<Contact> getPreNewFriends() {
        return mPreNewFriends;
    }

    public void setPreNewFriends(ArrayList<Contact> newFriends) {
        this.mPreNewFriends = newFriends;
    }

    public ArrayList<Contact> getPreContactData() {
        return mPreContactData;
    }

    public void setPreContactData(ArrayList<Contact> contactData) {
        this.mPreContactData = contactData;
    }

    public ArrayList<GroupInfo> getPreGroupList() {
        return mPreGroupList;
    }

    public void setPreGroupList(ArrayList<GroupInfo> groupList) {
        this.mPreGroupList = groupList;
    }

    public ArrayList<GroupInfo> getPreInvitingGroupList() {
        return mPreInvitingGroupList;
    }

    public void setPreInvitingGroupList(ArrayList<GroupInfo> invitingGroupList) {
        this.mPreInvitingGroupList = invitingGroupList;
    }

    public ArrayList<Object> getPreFavoriteData() {
        return mPreFavoriteData;
    }

    public void setPreFavoriteData(ArrayList<Object> data) {
        this.mPreFavoriteData = data;
    }

    public long getLastHandleId() {
        return lastHandleId;
    }

    public void setLastHandleId(long lastHandleId) {
        this.lastHandleId = lastHandleId;
    }

    public HashMap<Long, Boolean> getHandlingBroadcastHashmap() {
        return handlingBroadcastHashMap;
    }

    public HashMap<String, Integer> getMemberBubbleColorHashMap() {
        return memberBubbleColorHashMap;
    }

    public void setMemberBubbleColorHashMap(HashMap<String, Integer> map) {
        memberBubbleColorHashMap = map;
    }

    /**
     * The instance stays in instanceMap and is reused after this. Only this account's maps are
     * emptied here. The list setters must have been given mutable, non-null lists,
     * because each one is cleared here. Fields not listed, such as the wallpaper, pin, group info,
     * GIF and safe box id caches, keep their contents.
     */
    private void clearData() {
        lastHandleId = 0;
        mTotalUnReadCount = 0;
        askKeyMap.clear();
        groupAskKeyMap.clear();
        getKeyMap.clear();
        getMessageTopicMap.clear();
        updateKeyMap.clear();
        syncReadMap.clear();
        mPreChatList.clear();
        mPreLastMsgList.clear();
        contactHashMap.clear();
        contactIdHashMap.clear();
        mSummaryDataList.clear();
        mPreNewFriends.clear();
        mPreContactData.clear();
        mPreGroupList.clear();
        mPreInvitingGroupList.clear();
        mPreFavoriteData.clear();
        mSafeBoxAllDataList.clear();
        mSafeBoxPhotosDataList.clear();
        mSafeBoxTextDataList.clear();
        mSafeBoxFilesDataList.clear();
        postHashMap.clear();
        postImageMap.clear();
        handlingBroadcastHashMap.clear();
        memberBubbleColorHashMap.clear();
        paramContactMap.clear();
        paramGroupMap.clear();
        groupMemberCount.clear();
        groupAdmin.clear();
        stickerProductMap.clear();
        chatBeanList.clear();
        mTaskItem = null;
        mEventTaskItem = null;
        stickerMine = null;
        if (myOrderList != null) {
            myOrderList.clear();
        }
        myOrderList = null;
        isNeedCheckSafeBoxKeyOnServer = true;
        isSafeboxLock = false;
        needShowSafeBoxConfirmPasswordDialog = true;
    }

    /**
     * A null or empty account does nothing. Otherwise getInstance creates an instance if none
     * exists, then clears it. Both the account name and the user id in string form are removed
     * from the account type map. Only the in-memory map changes here, because the preferences copy
     * is written only by setAccountTypeMap.
     */
    public static void clearAll(String account, long userId) {
        if (account != null && !account.isEmpty()) {
            GlobalData.getInstance(account).clearData();
            Map<String, Integer> accountTypeMap = getAccountTypeMap();
            accountTypeMap.remove(account);
            accountTypeMap.remove(String.valueOf(userId));
        }
    }

    /**
     * Nulls the static caches, so the next getter call reloads each one from preferences or the
     * app context. Per-account instances and the static flags are left as they are.
     */
    public static void clearGlobalData() {
        stickerInfoBean = null;
        stickerFolder = null;
        openWebFolder = null;
        accountTypeMap = null;
        accountIdMap = null;
    }

    /**
     * Set lazily by the sticker path methods or by initStickerInfoBean, and reset by
     * clearGlobalData.
     */
    private static String stickerFolder;
    private static String openWebFolder;

    /**
     * Builds "<stickers dir>/<productId>/<code>.png" and creates the product folder if it is
     * missing. For example, productId 12 and code "a1" give ".../12/a1.png". The result of mkdirs
     * is not checked.
     */
    public static String getStickerPath(int productId, String code) {
        if (stickerFolder == null) {
            stickerFolder = SecureCommApplication.getContext().getDir("stickers", Context.MODE_PRIVATE).getAbsolutePath();
        }
        File stickerPath = new File(stickerFolder + File.separator + productId
                + File.separator);
        if (!stickerPath.exists())
            stickerPath.mkdirs();
        return stickerFolder + File.separator + productId + File.separator
                + code + ".png";
    }

    /**
     * Like getStickerPath, but the extension is .json when Tools.isLottieSticker accepts the code
     * and .png otherwise.
     */
    public static String getStickerPathByType(int productId, String code) {
        if (stickerFolder == null) {
            stickerFolder = SecureCommApplication.getContext().getDir("stickers", Context.MODE_PRIVATE).getAbsolutePath();
        }
        File stickerPathFile = new File(stickerFolder + File.separator + productId
                + File.separator);
        if (!stickerPathFile.exists())
            stickerPathFile.mkdirs();

        if (Tools.isLottieSticker(code)) {
            return stickerFolder + File.separator + productId + File.separator
                    + code + ".json";
        } else {
            return stickerFolder + File.separator + productId + File.separator
                    + code + ".png";
        }
    }

    /**
     * The folder is resolved from the account of the first call and then kept in a static field,
     * so later calls reuse it whatever account they pass, until clearGlobalData. For example,
     * noteId 42 and version 3 give ".../42_3".
     */
    public static String getOpenWebPath(long noteId, int version, String account) {
        if (openWebFolder == null) {
            openWebFolder = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(account, "openWeb"), Context.MODE_PRIVATE).getAbsolutePath();
        }
        File folder = new File(openWebFolder);
        if (!folder.exists())
            folder.mkdirs();
        return openWebFolder + File.separator + noteId + "_" + version;
    }

    /**
     * Merges products only when the incoming catalogue version is higher. A product with a known
     * id replaces the old entry at the same position, and an unknown one is appended and flagged
     * as new. For example, stored [A(1), B(2)] merged with incoming [B'(2), C(3)] gives [A, B', C]
     * and flags "3". The order is taken from data and saved even when the version is not newer.
     */
    public static void updateStickerInfo(SecureCommApplication app, StickerInfoBean data) {
        // Calling getStickerInfoBean here loads the static catalogue first, so the loop below can
        // use the field directly.
        if (data.getLastVersion() > getStickerInfoBean(app).getLastVersion()) {
            Set<String> newStickerIdList = PreferenceUtil.getInstance().getNewStickerIdList();
            for (StickerProductBean item : data.getProducts()) {
                int index = -1;
                for (int i = 0; i < stickerInfoBean.getProducts().size(); i++) {
                    if (stickerInfoBean.getProducts().get(i).getProductId() == item.getProductId()) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    stickerInfoBean.getProducts().add(item);
                    newStickerIdList.add(String.valueOf(item.getProductId()));
                } else {
                    stickerInfoBean.getProducts().remove(index);
                    stickerInfoBean.getProducts().add(index, item);
                }
            }
            PreferenceUtil.getInstance().setStickerInfo(stickerInfoBean.getProdutString());
            PreferenceUtil.getInstance().setNewStickerIdList(newStickerIdList);
        }
        stickerInfoBean.setOrder(data.getOrder());
        PreferenceUtil.getInstance().setStickerOrder(stickerInfoBean.getOrderString());
    }

    public static StickerInfoBean getStickerInfoBean(Context context) {
        if (stickerInfoBean == null) {
            initStickerInfoBean(context);
        }
        return stickerInfoBean;
    }

    /**
     * Also sets stickerFolder from the given context, even if a path method set it before.
     */
    private static void initStickerInfoBean(Context context) {
        String infoString = PreferenceUtil.getInstance().getStickerInfo();
        String orderString = PreferenceUtil.getInstance().getStickerOrder();
        stickerInfoBean = new StickerInfoBean(infoString, orderString);
        stickerFolder = context.getDir("stickers", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Keyed by account names and by user ids in string form, as clearAll removes both kinds.
     */
    private static Map<String, Integer> accountTypeMap;

    /**
     * Persists the map first, then caches the caller's object, so later changes by clearAll act on
     * that same object.
     */
    public static void setAccountTypeMap(Map<String, Integer> accountTypeMap) {
        PreferenceUtil.getInstance().setAccountTypeMap(accountTypeMap);
        GlobalData.accountTypeMap = accountTypeMap;
    }

    public static Map<String, Integer> getAccountTypeMap() {
        if (accountTypeMap == null) {
            accountTypeMap = PreferenceUtil.getInstance().getAccountTypeMap();
        }
        return accountTypeMap;
    }

    /**
     * Decided from the main account stored in preferences, not from any single instance's account.
     */
    private static boolean isSubAccount() {
        String mainAccount = PreferenceUtil.getInstance().getMainAccount();
        return Tools.isSubAccount(mainAccount);
    }

    /**
     * This and the next three switches are turned off whenever the stored main account counts as a
     * sub-account.
     */
    public static boolean isEnableModifyAccountSettings() {
        return !isSubAccount();
    }

    public static boolean isEnableNodisturbScheduleSync() {
        return !isSubAccount();
    }

    public static boolean isEnableMessageKeepSettingSync() {
        return !isSubAccount();
    }

    public static boolean isEnableSendReadSync() {
        return !isSubAccount();
    }

    /**
     * This and the following switches return fixed values, except Kanban, which follows a constant
     * in ConstantUtil.
     */
    public static boolean isEnableCall() {
        return true;
    }

    public static boolean isEnableGroupCall() {
        return true;
    }

    public static boolean isEnableKanban() {
        return ConstantUtil.ENABLE_KANBAN;
    }

    public static boolean isEnableDesktopAndWeb() {
        return true;
    }

    public static boolean isEnableSafeBox() {
        return true;
    }

    public static boolean isEnableStatus() {
        return true;
    }

    public static boolean isEnableDeviceManagement() {
        return false;
    }

    public static boolean isEnableAutoReply() {
        return true;
    }

    /**
     * Moments (social posts) are kept per account on the server, so a sub-account gets none.
     */
    public static boolean isEnableMoment(String account) {
        return !Tools.isSubAccount(account);
    }

    /**
     * Keyed by note id, so a post with the same id replaces the earlier one.
     */
    public void putPostBean(PostBean item) {
        postHashMap.put(item.getNoteId(), item);
    }

    public PostBean getPostBean(long noteId) {
        return postHashMap.get(noteId);
    }

    public void putPostImageList(long noteId, ArrayList<Image> images) {
        postImageMap.put(noteId, images);
    }

    public ArrayList<Image> getPostImageList(long noteId) {
        return postImageMap.get(noteId);
    }

    /**
     * clearData does not empty this list.
     */
    public void setPostBeanList(ArrayList<PostBean> postBeanList) {
        this.postBeanList = postBeanList;
    }

    public ArrayList<PostBean> getPostBeanList() {
        return postBeanList;
    }

    public String getFrontPhotoPath() {
        return frontPhotoPath;
    }

    public void setFrontPhotoPath(String frontPhotoPath) {
        this.frontPhotoPath = frontPhotoPath;
    }

    public String getBackPhotoPath() {
        return backPhotoPath;
    }

    public void setBackPhotoPath(String backPhotoPath) {
        this.backPhotoPath = backPhotoPath;
    }

    public String getFrontPhotoKey() {
        return frontPhotoKey;
    }

    public void setFrontPhotoKey(String frontPhotoKey) {
        this.frontPhotoKey = frontPhotoKey;
    }

    public String getBackPhotoKey() {
        return backPhotoKey;
    }

    public void setBackPhotoKey(String backPhotoKey) {
        this.backPhotoKey = backPhotoKey;
    }

    public ArrayList<BannerData> getBannerData() {
        return bannerData;
    }

    public void setBannerData(ArrayList<BannerData> bannerData) {
        this.bannerData = bannerData;
    }

    public TaskItem getTaskItem() {
        return mTaskItem;
    }

    public void setTaskItem(TaskItem taskItem) {
        mTaskItem = taskItem;
    }

    public AtomicLong getLastSwitchQuickChatTime() {
        return lastSwitchQuickChatTime;
    }

    public HashMap<Long, String> getWallpaperCacheMap() {
        return wallpaperCacheMap;
    }

    public HashMap<Long, ArrayList<BaseMessageBean>> getPinMessageListCacheMap() {
        return pinMessageListCacheMap;
    }

    public HashMap<Long, ArrayList<BaseMessageBean>> getGroupPinMessageListCacheMap() {
        return pinGroupMessageListCacheMap;
    }

    /**
     * Returns null when nothing has been stored under that parameter.
     */
    public ArrayList<Contact> getParamContact(String param) {
        return paramContactMap.get(param);
    }

    public void setParamContact(String param, ArrayList<Contact> contactList) {
        paramContactMap.put(param, contactList);
    }

    public ArrayList<GroupInfo> getParamGroup(String param) {
        return paramGroupMap.get(param);
    }

    public void setParamGroup(String param, ArrayList<GroupInfo> groupInfoList) {
        paramGroupMap.put(param, groupInfoList);
    }

    /**
     * Returns null for an unknown group, so callers that unbox it to int must check for null
     * first.
     */
    public Integer getGroupMemberCount(String groupId) {
        return groupMemberCount.get(groupId);
    }

    public void setGroupMemberCount(String groupId, int count) {
        groupMemberCount.put(groupId, count);
    }

    public Integer getGroupAdmin(String groupId) {
        return groupAdmin.get(groupId);
    }

    public void setGroupAdmin(String groupId, int currentUserId) {
        groupAdmin.put(groupId, currentUserId);
    }

    /**
     * The key is stored even when the database returns null, so a group that is missing stays null
     * here until clearGroupInfo removes the entry.
     */
    public GroupInfo getGroupInfo(long groupId, SecureCommDBManager dbManager) {
        if (!groupInfoMap.containsKey(groupId)) {
            GroupInfo groupInfo = dbManager.getGroupInfoById(groupId);
            groupInfoMap.put(groupId, groupInfo);
        }
        return groupInfoMap.get(groupId);
    }

    public StickerProductBean getStickerProductBean(int productId) {
        return stickerProductMap.get(productId);
    }

    public void putStickerProductBean(int productId, StickerProductBean item) {
        stickerProductMap.put(productId, item);
    }

    public TaskItem getEventTaskItem() {
        return mEventTaskItem;
    }

    public void setEventTaskItem(TaskItem taskItem) {
        mEventTaskItem = taskItem;
    }

    public long getSyncUserContactTime() {
        return syncUserContactTime;
    }

    public void setSyncUserContactTime(long syncUserContactTime) {
        this.syncUserContactTime = syncUserContactTime;
    }

    /**
     * Static account id to account name map, shared by all accounts and reset by clearGlobalData.
     */
    private static HashMap<Long, String> accountIdMap;

    /**
     * Looks in the cached map and, on a miss, reloads once from preferences and looks again. An id
     * still missing gives "", and every miss rereads preferences.
     */
    public static String getAccountNameByAccountId(long accountId) {
        if (accountIdMap == null) {
            accountIdMap = PreferenceUtil.getInstance().getAccountIdMap();
        }
        if (accountIdMap.containsKey(accountId)) {
            return accountIdMap.get(accountId);
        } else {
            //retry
            accountIdMap = PreferenceUtil.getInstance().getAccountIdMap();
            if (accountIdMap.containsKey(accountId)) {
                return accountIdMap.get(accountId);
            } else {
                return "";
            }
        }
    }

    private ArrayList<PostBean> socialPostBeanList = new ArrayList<>();
    private ArrayList<PostBean> socialUserPostBeanList = new ArrayList<>();
    private HashMap<Long, ArrayList<PostFileBean>> socialPostImageMap = new HashMap<>();
    private HashMap<Long, ArrayList<PostFileBean>> chatroomPostImageMap = new HashMap<>();
    /**
     * Media of a chatroom post being edited, by note id: what is shown, what was added and what
     * was removed.
     */
    private HashMap<Long, ArrayList<PostFileBean>> chatroomPostDisplayMediaItemsMap = new HashMap<>();
    private HashMap<Long, ArrayList<PostFileBean>> chatroomPostNewMediaItemsMap = new HashMap<>();
    private HashMap<Long, ArrayList<PostFileBean>> chatroomPostRemoveMediaItemsMap = new HashMap<>();
    private ArrayList<ReminderItemBean> reminderItemBeanList = new ArrayList<>();
    /**
     * Results of the current search, by tab.
     */
    private ArrayList<SearchResultBean> currentSearchResultAll = new ArrayList<>();
    private ArrayList<SearchResultBean> currentSearchResultMessages = new ArrayList<>();
    private ArrayList<SearchResultBean> currentSearchResultMembers = new ArrayList<>();
    private ArrayList<SearchResultBean> currentSearchResultByUser = new ArrayList<>();
    /**
     * Scheduled messages last loaded for each topic.
     */
    private HashMap<String, ArrayList<ScheduleBean>> topicSchedulesMap = new HashMap<>();

    public ArrayList<PostBean> getSocialPostBeanList() {
        return socialPostBeanList;
    }

    public void setSocialPostBeanList(ArrayList<PostBean> socialPostBeanList) {
        this.socialPostBeanList = socialPostBeanList;
    }

    public ArrayList<PostBean> getSocialUserPostBeanList() {
        return socialUserPostBeanList;
    }

    public void setSocialUserPostBeanList(ArrayList<PostBean> socialUserPostBeanList) {
        this.socialUserPostBeanList = socialUserPostBeanList;
    }

    public void putSocialPostImageList(long noteId, ArrayList<PostFileBean> images) {
        socialPostImageMap.put(noteId, images);
    }

    public void putChatroomPostImageList(long noteId, ArrayList<PostFileBean> images) {
        chatroomPostImageMap.put(noteId, images);
    }

    /**
     * This and the paired new and remove maps store and return the caller's lists as given, keyed
     * by note id.
     */
    public void putChatroomPostDisplayMediaItemsMap(long noteId, ArrayList<PostFileBean> items) {
        chatroomPostDisplayMediaItemsMap.put(noteId, items);
    }

    public ArrayList<PostFileBean> getChatroomPostDisplayMediaItemsMap(long noteId) {
        return chatroomPostDisplayMediaItemsMap.get(noteId);
    }

    public void putChatroomPostNewMediaItemsMap(long noteId, ArrayList<PostFileBean> items) {
        chatroomPostNewMediaItemsMap.put(noteId, items);
    }

    public ArrayList<PostFileBean> getChatroomPostNewMediaItemsMap(long noteId) {
        return chatroomPostNewMediaItemsMap.get(noteId);
    }

    public void putChatroomPostRemoveMediaItemsMap(long noteId, ArrayList<PostFileBean> items) {
        chatroomPostRemoveMediaItemsMap.put(noteId, items);
    }

    public ArrayList<PostFileBean> getChatroomPostRemoveMediaItemsMap(long noteId) {
        return chatroomPostRemoveMediaItemsMap.get(noteId);
    }

    public ArrayList<ReminderItemBean> getReminderItemBeanList() {
        return reminderItemBeanList;
    }

    public void setReminderItemBeanList(ArrayList<ReminderItemBean> reminderItemBeanList) {
        this.reminderItemBeanList = reminderItemBeanList;
    }

    public ArrayList<SearchResultBean> getCurrentSearchResultAll() {
        return currentSearchResultAll;
    }

    public void setCurrentSearchResultAll(ArrayList<SearchResultBean> currentSearchResultAll) {
        this.currentSearchResultAll = currentSearchResultAll;
    }

    public ArrayList<SearchResultBean> getCurrentSearchResultMessages() {
        return currentSearchResultMessages;
    }

    public void setCurrentSearchResultMessages(ArrayList<SearchResultBean> currentSearchResultMessages) {
        this.currentSearchResultMessages = currentSearchResultMessages;
    }

    public ArrayList<SearchResultBean> getCurrentSearchResultMembers() {
        return currentSearchResultMembers;
    }

    public void setCurrentSearchResultMembers(ArrayList<SearchResultBean> currentSearchResultMembers) {
        this.currentSearchResultMembers = currentSearchResultMembers;
    }

    public ArrayList<SearchResultBean> getCurrentSearchResultByUser() {
        return currentSearchResultByUser;
    }

    public void setCurrentSearchResultByUser(ArrayList<SearchResultBean> currentSearchResultByUser) {
        this.currentSearchResultByUser = currentSearchResultByUser;
    }

    /**
     * Returned live; callers put and read the scheduled messages per topic directly.
     */
    public HashMap<String, ArrayList<ScheduleBean>> getTopicSchedulesMap() {
        return topicSchedulesMap;
    }

    /**
     * Drops the cached group, so the next getGroupInfo reads it from the database again.
     */
    public void clearGroupInfo(Long groupId) {
        groupInfoMap.remove(groupId);
    }
}
