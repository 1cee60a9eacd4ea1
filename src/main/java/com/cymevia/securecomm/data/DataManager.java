/*
 * A process-wide, in-memory store of client state that no database keeps: per-message upload,
 * download and playback maps, derived AES key strings for groups and posts, kanban titles with
 * their update times, bot menus, GIF lists and the group or contact now selected. It also holds
 * static Gson helpers. The single instance is created lazily by getInstance. Most getters return
 * the live collection, so callers read and change the shared map in place, and setters swap in a
 * whole new map. Only the speaker, call-key and AES-key methods are synchronized; the rest use no
 * locking. No entry is evicted here.
 */
package com.cymevia.securecomm.data;

import android.content.Context;
import android.util.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.AnnounceKey;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BankCodeData;
import com.cymevia.securecomm.ui2.model.data.BranchCodeData;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.giphy.sdk.core.models.Media;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {

    /**
     * Created on the first getInstance call and kept for the life of the process; getInstance
     * assigns it without any lock.
     */
    private  static  DataManager instance;
    /**
     * The download, upload and play-state maps below all map a long message id to an integer. Each
     * kind comes in one-to-one, group and broadcast variants.
     */
    private HashMap<Long,Integer> downloadVideoMessage = new HashMap<>();
    private HashMap<Long,Integer> downloadVideoGroupMessage = new HashMap<>();
    private HashMap<Long,Integer> downloadVideoBroadcastMessage = new HashMap<>();

    private HashMap<Long,Integer> downloadFileMessage = new HashMap<>();
    private HashMap<Long,Integer> downloadFileGroupMessage = new HashMap<>();
    private HashMap<Long,Integer> downloadFileBroadcastMessage = new HashMap<>();

    /**
     * Used only as a set of call keys that have already been looked up; callKeyExists always
     * stores an empty string as the value.
     */
    private HashMap<String,String> freeCallMap = new HashMap<>();
    /**
     * Cache of derived key strings by group id, filled on demand by getGroupAesKey. The post key
     * map below works the same way, keyed by post id.
     */
    private HashMap<Long,String> groupAesKeyList = new HashMap<>();
    private HashMap<String,String> postAesKeyList = new HashMap<>();

    /**
     * These upload arrays have no setters, so the same instances last for the whole process,
     * unlike the HashMap fields, which can be replaced.
     */
    private LongSparseArray<Integer> uploadFileMessage = new LongSparseArray<>();
    private LongSparseArray<Integer> uploadFileGroupMessage = new LongSparseArray<>();
    private LongSparseArray<Integer> uploadFileBroadcastMessage = new LongSparseArray<>();

    private HashMap<Long,Integer> uploadVideoMessage = new HashMap<>();
    private HashMap<Long,Integer> uploadVideoGroupMessage = new HashMap<>();
    private HashMap<Long,Integer> uploadVideoBroadcastMessage = new HashMap<>();

    private HashMap<Long,String> doNotDeleteSafeboxFileMap = new HashMap<>();

    private HashMap<Long,Integer>  videoMsgPlayStatusMap= new HashMap<>();

    private HashMap<String,UrlPreviewLinksBean> urlPreviewLinksBeanHashMap = new HashMap<>();

    private GroupInfo currentGroup;
    private Contact currentContact;

    //看板標題(KanbanId, Title)
    private HashMap<String,String> kanbanTitleList = new HashMap<>();
    //更新時間
    private HashMap<String,Long> kanbanTitleTimeList = new HashMap<>();


    /**
     * Both start as empty objects, so their getters return a non-null object unless a caller has
     * set null.
     */
    private JSONObject defaultMarketingText = new JSONObject();
    private JSONObject serverMarketingText = new JSONObject();

    private HashMap<Long, String> speakerHashMap = new HashMap<>();
    private HashMap<Long, Integer> fileMsgPlayStatusMap = new HashMap<>();

    /**
     * Public, and also reachable through its getter and setter, so code may read or replace it
     * either way.
     */
    public HashMap<Long, Integer> isAlreadyShowAnimationMap= new HashMap<>();

    private BankCodeData bankCodeData;
    private BranchCodeData[] branchCodeArray;


    // 機器人的選單
    private HashMap<String,JSONArray> botMenuMap = new HashMap<>();

    /**
     * GIF lists of the sticker panel tabs (recent and the emoji categories), keyed by tab.
     */
    private HashMap<String, List<Media>> gifMediaListHashMap = new HashMap<>();
    /**
     * GIF search results, keyed by the search text.
     */
    private HashMap<String, List<Media>> gifMediaHistoryListHashMap = new HashMap<>();

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private DataManager(){

    }

    public HashMap<String, List<Media>> getGifMediaListHashMap() {
        return gifMediaListHashMap;
    }

    public HashMap<String, List<Media>> getGifMediaHistoryListHashMap() {
        return gifMediaHistoryListHashMap;
    }

    /**
     * Returns an empty string, never null, for an unknown id. setSpeakerAccount removes the entry
     * when given an empty string, so "empty" and "absent" mean the same thing here.
     */
    public synchronized String getSpeakerAccount(long messageId){
        if(speakerHashMap.containsKey(messageId)){
            return speakerHashMap.get(messageId);
        }else{
            return "";
        }
    }

    /**
     * A null account throws NullPointerException from isEmpty before the map is touched.
     */
    public synchronized void setSpeakerAccount(long messageId,String account){
        if(account.isEmpty()){
            speakerHashMap.remove(messageId);
        }else{
            speakerHashMap.put(messageId, account);
        }
    }

    public BankCodeData getBankCodeData() {
        return bankCodeData;
    }

    public void setBankCodeData(BankCodeData bankCodeData) {
        this.bankCodeData = bankCodeData;
    }

    public BranchCodeData[] getBranchCodeArray() {
        return branchCodeArray;
    }

    public void setBranchCodeArray(BranchCodeData[] branchCodeArray) {
        this.branchCodeArray = branchCodeArray;
    }

    public JSONObject getDefaultMarketingText() {
        return defaultMarketingText;
    }

    public void setDefaultMarketingText(JSONObject defaultMarketingText) {
        this.defaultMarketingText = defaultMarketingText;
    }

    public JSONObject getServerMarketingText() {
        return serverMarketingText;
    }

    public void setServerMarketingText(JSONObject serverMarketingText) {
        this.serverMarketingText = serverMarketingText;
    }

    public HashMap<String, UrlPreviewLinksBean> getUrlPreviewLinksBeanHashMap() {
        return urlPreviewLinksBeanHashMap;
    }

    public HashMap<Long, Integer> getFileMsgPlayStatusMap() {
        return fileMsgPlayStatusMap;
    }

    public HashMap<Long, Integer> getVideoMsgPlayStatusMap() {
        return videoMsgPlayStatusMap;
    }

    public HashMap<Long, Integer> getIsAlreadyShowAnimationMap() {
        return isAlreadyShowAnimationMap;
    }

    public void setIsAlreadyShowAnimationMap(HashMap<Long, Integer> isAlreadyShowAnimationMap) {
        this.isAlreadyShowAnimationMap = isAlreadyShowAnimationMap;
    }

    public void setVideoMsgPlayStatusMap(HashMap<Long, Integer> videoMsgPlayStatusMap) {
        this.videoMsgPlayStatusMap = videoMsgPlayStatusMap;
    }

    public static DataManager getInstance() {
        if(instance == null){
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Returns null for an unknown account. Because of the containsKey check, an account stored
     * with a null menu also returns null.
     */
    public JSONArray getBotMenu(String account) {
        if (botMenuMap.containsKey(account)){
            return botMenuMap.get(account);
        }else{
            return null;
        }
    }

    public void setBotMenu(String account, JSONArray menu) {
        botMenuMap.put(account, menu);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller are seen by every other user
     * of the singleton.
     */
    public HashMap<Long, Integer> getDownloadingVideoMessage() {
        return downloadVideoMessage;
    }


    public HashMap<Long, Integer> getDownloadingGroupVideoMessage() {
        return downloadVideoGroupMessage;
    }

    public void setDownloadVideoMessage(HashMap<Long, Integer> downloadVideoMessage) {
        this.downloadVideoMessage = downloadVideoMessage;
    }

    public void setDownloadVideoGroupMessage(HashMap<Long, Integer> downloadVideoGroupMessage) {
        this.downloadVideoGroupMessage = downloadVideoGroupMessage;
    }

    public HashMap<Long, Integer> getDownloadingBroadcastVideoMessage() {
        return downloadVideoBroadcastMessage;
    }

    public void setDownloadVideoBroadcastMessage(HashMap<Long, Integer> downloadVideoBroadcastMessage) {
        this.downloadVideoBroadcastMessage = downloadVideoBroadcastMessage;
    }

    public HashMap<Long, Integer> getDownloadingFileMessage() {
        return downloadFileMessage;
    }


    public HashMap<Long, Integer> getDownloadingGroupFileMessage() {
        return downloadFileGroupMessage;
    }

    public HashMap<Long, Integer> getDownloadingBroadcastFileMessage() {
        return downloadFileBroadcastMessage;
    }


    public void setDownloadFileMessage(HashMap<Long, Integer> downloadFileMessage) {
        this.downloadFileMessage = downloadFileMessage;
    }

    public void setDownloadFileGroupMessage(HashMap<Long, Integer> downloadFileGroupMessage) {
        this.downloadFileGroupMessage = downloadFileGroupMessage;
    }

    public void setDownloadFileBroadcastMessage(HashMap<Long, Integer> downloadFileBroadcastMessage) {
        this.downloadFileBroadcastMessage = downloadFileBroadcastMessage;
    }


    public LongSparseArray<Integer> getUploadingFileMessage() {
        return uploadFileMessage;
    }

    public LongSparseArray<Integer> getUploadingFileGroupMessage() {
        return uploadFileGroupMessage;
    }

    public LongSparseArray<Integer> getUploadingFileBroadcastMessage() {
        return uploadFileBroadcastMessage;
    }


    public HashMap<Long, Integer> getUploadVideoMessage() {
        return uploadVideoMessage;
    }

    public void setUploadVideoMessage(HashMap<Long, Integer> uploadVideoMessage) {
        this.uploadVideoMessage = uploadVideoMessage;
    }

    public HashMap<Long, Integer> getUploadVideoGroupMessage() {
        return uploadVideoGroupMessage;
    }


    public void setUploadVideoGroupMessage(HashMap<Long, Integer> uploadVideoGroupMessage) {
        this.uploadVideoGroupMessage = uploadVideoGroupMessage;
    }

    public HashMap<Long, Integer> getUploadVideoBroadcastMessage() {
        return uploadVideoBroadcastMessage;
    }

    public void setUploadVideoBroadcastMessage(HashMap<Long, Integer> uploadVideoBroadcastMessage) {
        this.uploadVideoBroadcastMessage = uploadVideoBroadcastMessage;
    }

    /**
     * Reports whether a call key is known. The first query for a key reads the per-account
     * database and then records the key in freeCallMap, whatever the database answered. Every
     * later query for that key returns true without touching the database, even if the first
     * lookup returned false. userAccount chooses which SecureCommDBManager instance is asked.
     */
    public synchronized boolean callKeyExists(String callkey,Context context,String userAccount){
        //若是在MAP中存在callKey，直接回傳
        Log.d("DATAMANGER","freeCallMap.containsKey(callKey):"+freeCallMap.containsKey(callkey));
        if(freeCallMap.containsKey(callkey)){
            return true;
        }else{
            SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(userAccount);
           boolean isExists = secureCommDBManager.checkCallKeyExists(callkey);
           //MAP紀錄callKey，方便加快效率
           freeCallMap.put(callkey,"");
           return isExists;
        }

    }

    /**
     * Derives the key string once per group and caches it. The announce key index is the group id
     * modulo 100; for example, group 12345 uses index 45. Java's remainder keeps the sign, so a
     * negative id gives an index from -99 to 0.
     */
    public synchronized String getGroupAesKey(long groupId){

        if(!groupAesKeyList.containsKey(groupId)){
            int keyId = (int)(groupId % 100);
            String keyStr = AnnounceKey.getInstance().getAnnounceKeyById(keyId);
            String groupAesKey = SecureKeyUtil.getInstance().createGroupAesKey(groupId,keyStr);
            groupAesKeyList.put(groupId, groupAesKey);
        }

        return groupAesKeyList.get(groupId);
    }

    /**
     * Same scheme as getGroupAesKey, but the number comes from Tools.getTxtNum on the post id. For
     * example, if that number is 207, index 7 is used. The result is cached per post id string.
     */
    public synchronized String getPostAesKey(String postId){

        if(!postAesKeyList.containsKey(postId)){
            int postNum = Tools.getTxtNum(postId);
            int keyId = postNum % 100;
            String keyStr = AnnounceKey.getInstance().getAnnounceKeyById(keyId);
            String postAesKey = SecureKeyUtil.getInstance().createPostAesKey(postId,keyStr);
            postAesKeyList.put(postId, postAesKey);
        }

        return postAesKeyList.get(postId);
    }

    /**
     * Parses json into classOfT and returns null instead of throwing. If Gson throws, object is
     * still a plain Object, so the cast in convertInstanceOfObject fails and null comes back,
     * unless classOfT is Object itself. If Gson returns null, for example for empty input, the
     * cast of null succeeds and null is returned. Both failures are reported to Crashlytics.
     */
    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        Object object = new Object();
        try{
            object = gson.fromJson(json,classOfT);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return convertInstanceOfObject(object,classOfT);
    }

    /**
     * Class.cast accepts null and returns it. Only a non-null object of the wrong type reaches the
     * catch.
     */
    private static  <T> T convertInstanceOfObject(Object o, Class<T> clazz) {
        try {
            return clazz.cast(o);
        } catch(ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;

        }
    }

    /**
     * Reads the bytes as text in the platform default charset and joins the lines with no
     * separator. This is harmless for JSON, because line breaks only occur between tokens. The
     * text is then parsed with a fresh Gson through fromJson, so parse failures also come back as
     * null.
     */
    public static <T> T convertInstanceFromInputStream(byte[] bytes, Class<T> classOfT) {
        try {
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = new ByteArrayInputStream(bytes);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String read;
            while ( (read = br.readLine()) !=null ) {
                sb.append(read);
            }
            br.close();
            inputStream.close();

            return fromJson(new Gson(),sb.toString(),classOfT);
        }catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

    }

    /**
     * Stores the title and stamps it with the sync time only when it differs from the cached one.
     * It returns whether that happened. getKanbanTitle returns "" for unknown ids, so passing ""
     * for a new id stores nothing and returns false. A null title throws NullPointerException.
     */
    public boolean setKanbanTitle(String kanbanId ,String kanbanTitle ){
        boolean isChanged = false;
        if(!kanbanTitle.equals(getKanbanTitle(kanbanId))){
            kanbanTitleList.put(kanbanId,kanbanTitle);
            kanbanTitleTimeList.put(kanbanId, SyncTimeUtil.getTime());
            isChanged = true;
        }
        return isChanged;
    }

    public String getKanbanTitle(String kanbanId){

        if(kanbanTitleList.containsKey(kanbanId)){
            return kanbanTitleList.get(kanbanId);
        }else{
            return "";
        }

    }

    /**
     * True only when the title was stored more than 24 hours (86,400,000 ms) ago by sync time. For
     * example, a title stamped at T is due at T+86,400,001. Ids never set return false. Calling
     * this does not reset the stamp; only a changed title does.
     */
    public boolean neeRefreshTitle(String kanbanId){
        if(kanbanTitleTimeList.containsKey(kanbanId)&&kanbanTitleTimeList.get(kanbanId)!=null){
            return kanbanTitleTimeList.get(kanbanId)+(1000*60*60*24) < SyncTimeUtil.getTime();
        } else {
            return false;
        }

    }

    public HashMap<Long, String> getDoNotDeleteSafeboxFileMap() {
        return doNotDeleteSafeboxFileMap;
    }

    public void setDoNotDeleteSafeboxFileMap(HashMap<Long, String> doNotDeleteSafeboxFileMap) {
        this.doNotDeleteSafeboxFileMap = doNotDeleteSafeboxFileMap;
    }

    /**
     * Plain holders for the group and contact now selected. Nothing here clears them, so they keep
     * the last value set.
     */
    public GroupInfo getCurrentGroup() {
        return currentGroup;
    }

    public void setCurrentGroup(GroupInfo currentGroup) {
        this.currentGroup = currentGroup;
    }

    public Contact getCurrentContact() {
        return currentContact;
    }

    public void setCurrentContact(Contact currentContact) {
        this.currentContact = currentContact;
    }
}
