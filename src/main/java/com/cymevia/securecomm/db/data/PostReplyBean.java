/*
 * Builds a reply to a note, either from stored fields or from a server JSON object, decrypting its
 * payload during construction and deciding whether this account may read it. Every public
 * constructor ends up in the nine-argument one, which calls handleMediaInfo. That method hands
 * payload and roomId to decodeReply, which unwraps the content key with the room's post key and
 * decrypts the content; handleMediaInfo then takes the "msg" field from the result. The JSON
 * constructor recurses into nested "replies", so each reply in the tree does its own decryption
 * and contact lookup. Unparceling restores msg as written and does not decrypt again.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply to a note. The constructor decrypts the payload with the room's post key and keeps the
 * plain text in msg. The parcel carries both the encrypted payload and msg. A moment's reply also
 * knows the reply it answers (referReplyId), its creator's display name and photo, its own replies
 * and whether this account may read it: only its own replies and those of friends it has not
 * blocked.
 */
public class PostReplyBean implements Parcelable {
    private long replyId;
    private long creatorId;
    private String creatorName;
    private String payload;
    private String objectId;
    private long createTime;
    private long modifyTime;
    private long noteId;
    private String roomId;

    private String msg;

    private long referReplyId;
    private String displayname = "";
    private String photoKey = "";
    private boolean canReadComment = true;
    private boolean hasPreviousComments;
    private boolean hasNextComments;
    private ArrayList<PostReplyBean> childReplyBeanList;

    public PostReplyBean(long replyId, long creatorId, String creatorName, String payload, String objectId, long
            createTime, long modifyTime, long noteId, String roomId) {
        this.replyId = replyId;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.payload = payload;
        this.objectId = objectId;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.noteId = noteId;
        this.roomId = roomId;
        // Set before decryption so that msg is "" rather than null when decoding or parsing fails.
        msg = "";
        // Must come after payload and roomId are assigned, because decodeReply reads them.
        // referReplyId and canReadComment are not yet set at this point.
        handleMediaInfo();
    }

    public PostReplyBean(String account, long replyId, long creatorId, String creatorName, String payload, String objectId,
                         long createTime, long modifyTime, long referReplyId, long noteId, String roomId) {
        // Decryption happens first, inside the base constructor. After that, the referred reply
        // and the read permission are recorded.
        this(replyId, creatorId, creatorName, payload, objectId, createTime, modifyTime, noteId, roomId);
        this.referReplyId = referReplyId;
        // Queries this account's database once for every reply built this way.
        this.canReadComment = checkCanReadComment(account, creatorId, creatorName);
    }

    /**
     * A reply of the moment reply list: replyId, creatorId, creatorName, payload and createTime
     * are required; objectId, modifyTime (createTime when absent), referReplyId, displayName,
     * photoKey, the paging flags and the nested "replies" are optional.
     */
    public PostReplyBean(String account, JSONObject reply, long noteId, String roomId) throws JSONException {
        // getLong and getString throw JSONException when a required key is missing, which aborts
        // the whole tree. A reply without modifyTime gets the same value as createTime, read a
        // second time for the fallback. A missing referReplyId becomes 0, and a missing objectId
        // becomes "".
        this(account, reply.getLong("replyId"), reply.getLong("creatorId"), reply.getString("creatorName"),
                reply.getString("payload"), reply.optString("objectId"), reply.getLong("createTime"),
                reply.optLong("modifyTime", reply.getLong("createTime")), reply.optLong("referReplyId", 0), noteId, roomId);
        // optString returns an empty string for a missing key, which matches the field's default.
        this.displayname = reply.optString("displayName");
        this.photoKey = reply.optString("photoKey");
        this.hasPreviousComments = reply.optBoolean("hasPreviousComments", false);
        this.hasNextComments = reply.optBoolean("hasNextComments", false);
        // childReplyBeanList stays null when the key is absent; an empty array gives an empty list
        // instead.
        JSONArray childReplies = reply.optJSONArray("replies");
        if (childReplies != null) {
            childReplyBeanList = new ArrayList<>();
            for (int i = 0; i < childReplies.length(); i++) {
                // Children share the parent's note and room, so the same room post key decrypts
                // them.
                childReplyBeanList.add(new PostReplyBean(account, childReplies.getJSONObject(i), noteId, roomId));
            }
        }
    }

    /**
     * account must not be null, since it is compared with creatorName. A reply written by this
     * account is readable without any database lookup. Otherwise the contact stored for creatorId
     * must exist, be a friend and not be blocked; an unknown creator gives false.
     */
    private static boolean checkCanReadComment(String account, long creatorId, String creatorName) {
        if (account.equals(creatorName)) {
            return true;
        }
        Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(creatorId);
        return contact != null && contact.isFriend() && !contact.getBlock();
    }

    public long getReferReplyId() {
        return referReplyId;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getPhotoKey() {
        return photoKey;
    }

    public boolean isCanReadComment() {
        return canReadComment;
    }

    public boolean isHasPreviousComments() {
        return hasPreviousComments;
    }

    public boolean isHasNextComments() {
        return hasNextComments;
    }

    public ArrayList<PostReplyBean> getChildReplyBeanList() {
        return childReplyBeanList;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getReplyId() {
        return replyId;
    }

    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Parses two levels of JSON: the decoded payload string, then the JSON string inside its
     * "hash_content", which holds "msg". Any failure is caught and printed, and msg stays as it
     * was. This includes the empty string decodeReply returns on error, which new JSONObject
     * rejects.
     */
    private void handleMediaInfo() {
        String msgJSON = decodeReply(payload,roomId);
        try {
            JSONObject msgObj = new JSONObject(msgJSON);
            JSONObject hashContentObj = new JSONObject(msgObj.getString("hash_content"));
            setMsg(hashContentObj.getString("msg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the payload JSON with "hash_content" replaced by its decrypted text, or "" if the
     * key lookup, parsing or decryption throws. The payload's other keys, hash_content_key among
     * them, remain in the returned string.
     */
    private String decodeReply(String msgJSON, String roomId) {
        String payload = "";
        try {
            String oAESKey = DataManager.getInstance().getPostAesKey(roomId);

            JSONObject msgObj = new JSONObject(msgJSON);
            String encryptedKey = msgObj.getString("hash_content_key");
            String encryptedPayload = msgObj.getString("hash_content");

            // keyShuffle combines the room's post key with the message's encrypted key and returns
            // a two-element array: the AES key and then the IV, both as hex strings. The next
            // lines convert them to bytes.
            String[] arr = SecureKeyUtil.getInstance().keyShuffle(oAESKey, encryptedKey);
            String encAESKeyExcHex = arr[0];
            String encAESIVExcHex = arr[1];
            String payloadDec = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance()
                    .convertHexStringToByte(encAESKeyExcHex), SecureKeyUtil.getInstance()
                    .convertHexStringToByte(encAESIVExcHex), encryptedPayload);
            // Writes the plaintext back under the same key so that handleMediaInfo can parse
            // hash_content as a JSON object of its own.
            msgObj.put("hash_content", payloadDec);
            payload = msgObj.toString();
        } catch (Exception e) {

        }
        return payload;
    }

    @Override
    public String toString() {
        return "PostBean{" +
                "replyId=" + replyId +
                ", creatorId='" + creatorId + '\'' +
                ", creatorName=" + creatorName +
                ", payload='" + payload + '\'' +
                ", objectId='" + objectId + '\'' +
                ", createTime=" + createTime +
                ", modifyTime=" + modifyTime +
                ", noteId=" + noteId +
                ", roomId='" + roomId + '\'' +
                ", msg='" + msg + '\'' +
                ", referReplyId=" + referReplyId +
                ", displayname='" + displayname + '\'' +
                ", photoKey='" + photoKey + '\'' +
                ", canReadComment=" + canReadComment +
                ", hasPreviousComments=" + hasPreviousComments +
                ", hasNextComments=" + hasNextComments +
                ", childReplyBeanList=" + childReplyBeanList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes both the encrypted payload and the decrypted msg. The order must match
        // PostReplyBean(Parcel) field for field.
        dest.writeLong(this.replyId);
        dest.writeLong(this.creatorId);
        dest.writeString(this.creatorName);
        dest.writeString(this.payload);
        dest.writeString(this.objectId);
        dest.writeLong(this.createTime);
        dest.writeLong(this.modifyTime);
        dest.writeLong(this.noteId);
        dest.writeString(this.roomId);
        dest.writeString(this.msg);
        dest.writeLong(this.referReplyId);
        dest.writeString(this.displayname);
        dest.writeString(this.photoKey);
        dest.writeByte(this.canReadComment ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasPreviousComments ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasNextComments ? (byte) 1 : (byte) 0);
        // writeTypedList accepts a null list and records it, so createTypedArrayList gives null
        // back. Each child is written through this same method, recursively.
        dest.writeTypedList(this.childReplyBeanList);
    }

    /**
     * Restores msg directly and never calls handleMediaInfo, so unparceling needs no room key and
     * does no contact lookup.
     */
    protected PostReplyBean(Parcel in) {
        this.replyId = in.readLong();
        this.creatorId = in.readLong();
        this.creatorName = in.readString();
        this.payload = in.readString();
        this.objectId = in.readString();
        this.createTime = in.readLong();
        this.modifyTime = in.readLong();
        this.noteId = in.readLong();
        this.roomId = in.readString();
        this.msg = in.readString();
        this.referReplyId = in.readLong();
        this.displayname = in.readString();
        this.photoKey = in.readString();
        this.canReadComment = in.readByte() != 0;
        this.hasPreviousComments = in.readByte() != 0;
        this.hasNextComments = in.readByte() != 0;
        // Uses this class's own CREATOR, so nested replies of any depth come back as
        // PostReplyBean.
        this.childReplyBeanList = in.createTypedArrayList(PostReplyBean.CREATOR);
    }

    public static final Parcelable.Creator<PostReplyBean> CREATOR = new Parcelable.Creator<PostReplyBean>() {
        @Override
        public PostReplyBean createFromParcel(Parcel source) {
            return new PostReplyBean(source);
        }

        @Override
        public PostReplyBean[] newArray(int size) {
            return new PostReplyBean[size];
        }
    };
}
