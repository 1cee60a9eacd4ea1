/*
 * Turns server note-list JSON into PostBean lists for group posts and for moments. Each bean gets
 * its read time from the local database, and notes by other users get a sender Contact. Both
 * parsers stop at the first malformed note and return what was built so far, logging the failure
 * instead of throwing. Because getOrCreateContact inserts missing senders and requests their
 * profile, parsing can also write to the database.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostDataModel {
    private static final String TAG = PostDataModel.class.getSimpleName();
    private String account;
    private Context context;
    private SecureCommDBManager dbManager;

    public PostDataModel(Context context, String account) {
        this.context = context;
        this.account = account;
        // Fetched once here and reused for every read-time lookup; getOrCreateContact fetches its
        // own instance on each call.
        dbManager = SecureCommDBManager.getInstance(account);
    }

    public PostDataModel(String account) {
        // Uses the application context when the caller has none.
        this(SecureCommApplication.getContext(), account);
    }

    /**
     * Reloads each bean's read time from the database by note id, updating the beans in place. A
     * null list is ignored.
     */
    public void refreshReadTime(ArrayList<PostBean> postBeans) {
        if(postBeans == null) {
            return;
        }
        for (PostBean postBean : postBeans) {
            postBean.setReadTime(dbManager.getPostReadTime(postBean.getNoteId()));
        }
    }

    /**
     * Returns an empty list when the status is not 1 or a required top-level field is missing.
     * Required note fields are read with getX and throw when absent, while likeCount defaults to
     * 0.
     */
    public ArrayList<PostBean> transferPostData(JSONObject jList) {
        ArrayList<PostBean> postBeans = new ArrayList<>();
        int status = -1;
        try {
            status = jList.getInt("status");
            // Read only to require the field; if it is missing, the outer catch returns the empty
            // list.
            jList.getLong("servertime");
            if (status == 1) {
                JSONArray posts = jList.getJSONArray("notes");
                for (int i = 0; i < posts.length(); i++) {
                    try {
                        JSONObject jPost = posts.getJSONObject(i);
                        long noteId = jPost.getLong("noteId");
                        String groupId = jPost.getString("roomId");
                        long creatorId = jPost.getLong("creatorId");
                        String creatorName = jPost.getString("creatorName");
                        String payload = jPost.getString("payload");
                        int postClass = jPost.getInt("class");
                        long createTime = jPost.getLong("createTime");
                        long modifyTime = jPost.getLong("modifyTime");
                        long expireTime = jPost.getLong("expireTime");
                        int likeCount = jPost.optInt("likeCount", 0);
                        ArrayList<PostFileBean> postFileBeans = new ArrayList<>();
                        // files is required here; an empty array gives a post with no attachments.
                        JSONArray files = jPost.getJSONArray("files");
                        if (files != null && files.length() > 0) {
                            for (int j = 0; j < files.length(); j++) {
                                JSONObject jFile = files.getJSONObject(j);
                                long fileNoteId = jFile.getLong("noteId");
                                String objectId = jFile.getString("objectId");
                                long fileCreatorId = jFile.getLong("creatorId");
                                String fileName = jFile.getString("filename");
                                long fileSize = jFile.getLong("size");
                                long fileCreateTime = jFile.getLong("createTime");
                                PostFileBean postFileBean = new PostFileBean(
                                        fileNoteId,
                                        objectId,
                                        fileCreatorId,
                                        fileName,
                                        fileSize,
                                        fileCreateTime
                                );
                                postFileBeans.add(postFileBean);
                            }
                        }
                        // A post counts as the user's own when its creator id equals the account
                        // id stored in preferences. Only other users' posts get a sender, which is
                        // looked up or created.
                        boolean isSelf = PreferenceUtil.getInstance().getAccountId(account) == creatorId;
                        Contact sender = null;
                        if (!isSelf) {
                            sender = getOrCreateContact(creatorName, creatorId);
                        }
                        long postReadTime = dbManager.getPostReadTime(noteId);
                        PostBean postBean = new PostBean(noteId,
                                groupId,
                                creatorId,
                                payload,
                                null,
                                postClass,
                                createTime,
                                modifyTime,
                                postFileBeans,
                                sender,
                                postReadTime,
                                isSelf,
                                likeCount,
                                false,
                                expireTime);
                        postBeans.add(postBean);
                    } catch (Exception e) {
                        Log.d(TAG, "parse note json fail," + e.getMessage());
                        // Rethrown so that the outer catch ends the whole parse; notes already
                        // added stay in the returned list.
                        throw e;
                    }
                }
            } else {
                Log.d(TAG, "status:" + status);
            }
        } catch (Exception e) {
            // Logs the whole response and falls through to return the partial list.
            Log.d(TAG, "Get room note list fail json error :" + jList.toString());
        }
        return postBeans;
    }

    /**
     * Moments (social posts) from a social list response. Like transferPostData, but each note also
     * carries its reply count, liked flag and receivers, and each file its thumbnail object id and
     * image size; these optional fields default to 0, false, "" and empty lists. Never returns
     * null: a null or bad response, a status other than 1, or a note that fails to parse yields
     * the moments parsed before it.
     */
    public ArrayList<PostBean> transferSocialData(JSONObject jList) {
        ArrayList<PostBean> postBeans = new ArrayList<>();
        try {
            int status = jList.getInt("status");
            if (status == 1) {
                JSONArray posts = jList.getJSONArray("notes");
                // Read once per response rather than once per note.
                long accountId = PreferenceUtil.getInstance().getAccountId(account);
                for (int i = 0; i < posts.length(); i++) {
                    // Unlike transferPostData there is no per-note catch, so a missing required
                    // field goes straight to the outer catch with the same partial result.
                    JSONObject jPost = posts.getJSONObject(i);
                    long noteId = jPost.getLong("noteId");
                    long creatorId = jPost.getLong("creatorId");
                    String creatorName = jPost.getString("creatorName");
                    ArrayList<PostFileBean> postFileBeans = new ArrayList<>();
                    JSONArray files = jPost.getJSONArray("files");
                    for (int j = 0; j < files.length(); j++) {
                        JSONObject jFile = files.getJSONObject(j);
                        postFileBeans.add(new PostFileBean(
                                jFile.getLong("noteId"),
                                jFile.getString("objectId"),
                                jFile.optString("thumbObjId"),
                                jFile.getLong("creatorId"),
                                jFile.getString("filename"),
                                jFile.getLong("size"),
                                jFile.optInt("imgWidth", 0),
                                jFile.optInt("imgHeight", 0),
                                jFile.getLong("createTime")));
                    }
                    ArrayList<Long> receivers = new ArrayList<>();
                    ArrayList<Long> groupReceivers = new ArrayList<>();
                    JSONArray receiverArray = jPost.optJSONArray("receivers");
                    // receivers and groupReceivers are optional. A missing array leaves its list
                    // empty, because the null check sits in the loop condition.
                    for (int j = 0; receiverArray != null && j < receiverArray.length(); j++) {
                        receivers.add(receiverArray.getLong(j));
                    }
                    JSONArray groupReceiverArray = jPost.optJSONArray("groupReceivers");
                    for (int j = 0; groupReceiverArray != null && j < groupReceiverArray.length(); j++) {
                        groupReceivers.add(groupReceiverArray.getLong(j));
                    }
                    // Own moments get no sender contact, as in transferPostData.
                    boolean isSelf = accountId == creatorId;
                    Contact sender = isSelf ? null : getOrCreateContact(creatorName, creatorId);
                    postBeans.add(new PostBean(noteId,
                            jPost.getString("roomId"),
                            creatorId,
                            jPost.getString("payload"),
                            null,
                            jPost.getInt("class"),
                            jPost.getLong("createTime"),
                            jPost.getLong("modifyTime"),
                            postFileBeans,
                            sender,
                            dbManager.getPostReadTime(noteId),
                            isSelf,
                            jPost.optInt("likeCount", 0),
                            jPost.optInt("replyCount", 0),
                            jPost.optBoolean("isLiked", false),
                            jPost.getLong("expireTime"),
                            receivers,
                            groupReceivers));
                }
            } else {
                Log.d(TAG, "status:" + status);
            }
        } catch (Exception e) {
            Log.d(TAG, "Get social note list fail json error :" + jList);
        }
        return postBeans;
    }

    /**
     * Looks the sender up by account name. If absent, it inserts a contact using the creator name
     * for both name fields and the server's creator id, asks MqttClientManager to fetch that
     * user's profile, and returns the inserted contact.
     */
    private Contact getOrCreateContact(String creatorName, long creatorId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(creatorName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(creatorName, creatorName, "", creatorId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(creatorName);
        }
        return contact;
    }

}
