/*
 * Holds the fields of one data message and moves them between three forms: constructor arguments
 * or setters, an Android Parcel, and a JSONObject with snake_case keys. writeToParcel and the
 * private Parcel constructor handle the same nineteen fields in the same order, so a field added
 * to one must be added to the other at the same position. parseFromJsonObject overwrites only the
 * fields whose keys are present. parseToJsonObject, which toString also uses, leaves out a few
 * keys when their values count as unset.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDataMessagePayload implements Parcelable {

    private static final String TAG = SendDataMessagePayload.class.getName();

    /**
     * Default for unset string fields. parseToJsonObject still writes it for hash_content,
     * hash_content_key and uuid, but skips delete_msgs when it is empty.
     */
    public static final String NULL_VALUE_STRING = "";
    /**
     * Default for unset numeric fields such as messageId, trTime, hashType, hashId and msgFrom.
     * These are still written as -1 to both JSON and Parcel, so readers see -1 rather than a
     * missing key.
     */
    public static final int NULL_VALUE_NUMBER = -1;

    /**
     * userId, displayName and receiver start as null unless a constructor or setter fills them.
     * org.json's put drops the key for a null value, so a null userId produces no user_id key.
     */
    private String userId;
    private String displayName;
    private long messageId = NULL_VALUE_NUMBER;
    private long trTime = NULL_VALUE_NUMBER;
    private int type;
    private int hashType = NULL_VALUE_NUMBER;
    private String hashContent = NULL_VALUE_STRING;
    private String hashContentKey = NULL_VALUE_STRING;
    private long hashId = NULL_VALUE_NUMBER;
    private int from;
    private int msgFrom = NULL_VALUE_NUMBER;
    private String receiver;
    private String deleteMsgs = NULL_VALUE_STRING;
    private long sendTime;
    private String uuid = NULL_VALUE_STRING;
    private long read_to_delete_millisecond = 0L;
    /**
     * 0 means no due date, and parseToJsonObject omits duedate unless the value is above 0.
     */
    private long dueDate = 0L;
    /**
     * editGlobalId is written to the Parcel as well. The JSON carries it only when it is above 0.
     */
    private long editGlobalId = -1L;
    /**
     * No constructor takes this value. It changes only through its setter, parseFromJsonObject or
     * a Parcel, and it is always written to both outputs.
     */
    private int duplicateCheckMode = 0;

    /**
     * Leaves every field at its declared default, for callers that fill the object with setters or
     * parseFromJsonObject.
     */
    SendDataMessagePayload() {
    }

    /**
     * Every field, including editGlobalId and duplicateCheckMode, takes its value from the Parcel,
     * so the field initializers matter only for objects built some other way.
     */
    private SendDataMessagePayload(final Parcel in) {
        userId = in.readString();
        displayName = in.readString();
        messageId = in.readLong();
        trTime = in.readLong();
        type = in.readInt();
        hashType = in.readInt();
        hashContent = in.readString();
        hashContentKey = in.readString();
        hashId = in.readLong();
        deleteMsgs = in.readString();
        from = in.readInt();
        msgFrom = in.readInt();
        receiver = in.readString();
        sendTime = in.readLong();
        uuid = in.readString();
        read_to_delete_millisecond = in.readLong();
        dueDate = in.readLong();
        editGlobalId = in.readLong();
        duplicateCheckMode = in.readInt();
    }

    /**
     * Sets no message id, time or hash data, so those fields keep their -1 and empty defaults when
     * serialized.
     */
    SendDataMessagePayload(
        final String userId, final String displayName, final int type,
        final String deleteMsgs, final int from, final String receiver, final long sendTime,
        final String uuid, final long read_to_delete_millisecond, final long dueDate
    ) {
        this.userId = userId;
        this.displayName = displayName;
        this.type = type;
        this.deleteMsgs = deleteMsgs;
        this.from = from;
        this.receiver = receiver;
        this.sendTime = sendTime;
        this.uuid = uuid;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.dueDate = dueDate;
        // Builds the full JSON form through toString just to log it. If deleteMsgs is null, that
        // build stops early, as described in parseToJsonObject.
        Log.i(TAG,TAG + ": " + this.toString());
    }

    /**
     * Takes hash data but neither deleteMsgs nor msgFrom, which keep the empty string and -1.
     */
    SendDataMessagePayload(
        final String userId, final String displayName, final long messageId, final long trTime,
        final int type, final int hashType, final String hashContent, final String hashContentKey,
        final long hashId, final int from, final String receiver, final long sendTime,
        final String uuid, final long read_to_delete_millisecond, final long dueDate
    ) {
        this.userId = userId;
        this.displayName = displayName;
        this.messageId = messageId;
        this.trTime = trTime;
        this.type = type;
        this.hashType = hashType;
        this.hashContent = hashContent;
        this.hashContentKey = hashContentKey;
        this.hashId = hashId;
        this.from = from;
        this.receiver = receiver;
        this.sendTime = sendTime;
        this.uuid = uuid;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.dueDate = dueDate;
        Log.i(TAG,TAG + ": " + this.toString());
    }

    /**
     * Sets every field except editGlobalId and duplicateCheckMode.
     */
    public SendDataMessagePayload(
        final String userId, final String displayName, final long messageId, final long trTime,
        final int type, final int hashType, final String hashContent, final String hashContentKey,
        final long hashId, final String deleteMsgs, final int from, final int msgFrom,
        final String receiver, final long sendTime, final String uuid, final long read_to_delete_millisecond,
        final long dueDate
    ) {
        this.userId = userId;
        this.displayName = displayName;
        this.messageId = messageId;
        this.trTime = trTime;
        this.type = type;
        this.hashType = hashType;
        this.hashContent = hashContent;
        this.hashContentKey = hashContentKey;
        this.hashId = hashId;
        this.deleteMsgs = deleteMsgs;
        this.from = from;
        this.msgFrom = msgFrom;
        this.receiver = receiver;
        this.sendTime = sendTime;
        this.uuid = uuid;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.dueDate = dueDate;
        Log.i(TAG, TAG + ": " + this.toString());
    }

    /**
     * The parameter order differs from the constructor above: receiver follows type, hashId comes
     * before hashContent and hashContentKey, and deleteMsgs is absent. Because several parameters
     * share a type, swapped arguments still compile.
     */
    public SendDataMessagePayload(
        final String userId, final String displayName, final long messageId, final long trTime,
        final int type, final String receiver, final int hashType, final long hashId,
        final String hashContent, final String hashContentKey, final int from, final int msgFrom,
        final long sendTime, final String uuid, final long read_to_delete_millisecond,
        final long dueDate
    ) {
        this.userId = userId;
        this.displayName = displayName;
        this.messageId = messageId;
        this.trTime = trTime;
        this.type = type;
        this.hashType = hashType;
        this.hashContent = hashContent;
        this.hashContentKey = hashContentKey;
        this.hashId = hashId;
        this.from = from;
        this.msgFrom = msgFrom;
        this.receiver = receiver;
        this.sendTime = sendTime;
        this.uuid = uuid;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.dueDate = dueDate;
        Log.i(TAG,TAG + ": " + this.toString());
    }

    /**
     * flags is not used. Null strings are allowed, since writeString accepts null and readString
     * gives it back.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(userId);
        out.writeString(displayName);
        out.writeLong(messageId);
        out.writeLong(trTime);
        out.writeInt(type);
        out.writeInt(hashType);
        out.writeString(hashContent);
        out.writeString(hashContentKey);
        out.writeLong(hashId);
        out.writeString(deleteMsgs);
        out.writeInt(from);
        out.writeInt(msgFrom);
        out.writeString(receiver);
        out.writeLong(sendTime);
        out.writeString(uuid);
        out.writeLong(read_to_delete_millisecond);
        out.writeLong(dueDate);
        out.writeLong(editGlobalId);
        out.writeInt(duplicateCheckMode);
    }

    /**
     * Returns 0 because the payload holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getTrTime() {
        return trTime;
    }

    public void setTrTime(long trTime) {
        this.trTime = trTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHashType() {
        return hashType;
    }

    public void setHashType(int hashType) {
        this.hashType = hashType;
    }

    public String getHashContent() {
        return hashContent;
    }

    public void setHashContent(String hashContent) {
        this.hashContent = hashContent;
    }

    public String getHashContentKey() {
        return hashContentKey;
    }

    public void setHashContentKey(String hashContentKey) {
        this.hashContentKey = hashContentKey;
    }

    public long getHashId() {
        return hashId;
    }

    public void setHashId(long hashId) {
        this.hashId = hashId;
    }

    public String getDeleteMsgs() {
        return deleteMsgs;
    }

    public void setDeleteMsgs(String deleteMsgs) {
        this.deleteMsgs = deleteMsgs;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(int msgFrom) {
        this.msgFrom = msgFrom;
    }

    /**
     * There is no getter. The value leaves the object only through writeToParcel and
     * parseToJsonObject.
     */
    public void setEditGlobalId(long editGlobalId) {
        this.editGlobalId = editGlobalId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setRead_to_delete_millisecond(long read_to_delete_millisecond) {
        this.read_to_delete_millisecond = read_to_delete_millisecond;
    }

    public long getRead_to_delete_millisecond() {
        return this.read_to_delete_millisecond;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * There is no setter. dueDate changes only through a constructor, parseFromJsonObject or a
     * Parcel.
     */
    public long getDueDate() {
        return this.dueDate;
    }

    public int getDuplicateCheckMode() {
        return duplicateCheckMode;
    }

    public void setDuplicateCheckMode(int duplicateCheckMode) {
        this.duplicateCheckMode = duplicateCheckMode;
    }

    /**
     * Android locates this static field by name to rebuild instances through the private Parcel
     * constructor.
     */
    public static final Creator<SendDataMessagePayload> CREATOR =
        new Creator<SendDataMessagePayload>() {
            public SendDataMessagePayload createFromParcel(final Parcel in) {
                return new SendDataMessagePayload(in);
            }

            public SendDataMessagePayload[] newArray(final int size) {
                return new SendDataMessagePayload[size];
            }
        };

    /**
     * Merges the JSON into this object, so absent keys keep their current values. getString,
     * getLong and getInt coerce compatible values, so "42" under id becomes 42. A value that
     * cannot be coerced throws JSONException and stops parsing there: keys checked before it are
     * already applied, and later ones are not.
     */
    public void parseFromJsonObject(JSONObject jsonObject){
        try {
            if(jsonObject.has("user_id")){
                userId = jsonObject.getString("user_id");
            }
            if(jsonObject.has("display_name")){
                displayName = jsonObject.getString("display_name");
            }
            // The JSON key id maps to messageId and time maps to trTime.
            if(jsonObject.has("id")){
                messageId = jsonObject.getLong("id");
            }
            if(jsonObject.has("time")){
                trTime = jsonObject.getLong("time");
            }
            if(jsonObject.has("type")){
                type = jsonObject.getInt("type");
            }
            if(jsonObject.has("hash_type")){
                hashType = jsonObject.getInt("hash_type");
            }
            if(jsonObject.has("hash_content")){
                hashContent = jsonObject.getString("hash_content");
            }
            if(jsonObject.has("hash_content_key")){
                hashContentKey =  jsonObject.getString("hash_content_key");
            }
            if(jsonObject.has("hash_id")){
                hashId =  jsonObject.getLong("hash_id");
            }
            if(jsonObject.has("delete_msgs")){
                deleteMsgs = jsonObject.getString("delete_msgs");
            }
            if(jsonObject.has("from")){
                from = jsonObject.getInt("from");
            }
            if(jsonObject.has("msg_from")){
                msgFrom = jsonObject.getInt("msg_from");
            }
            // Read whatever its sign, although parseToJsonObject writes this key only for positive
            // values.
            if(jsonObject.has("edit_global_id")){
                editGlobalId = jsonObject.getLong("edit_global_id");
            }
            if(jsonObject.has("receiver")){
                receiver = jsonObject.getString("receiver");
            }
            if(jsonObject.has("send_time")){
                sendTime = jsonObject.getLong("send_time");
            }
            if(jsonObject.has("uuid")){
                uuid = jsonObject.getString("uuid");
            }
            if(jsonObject.has("read_to_delete_millisecond")){
                read_to_delete_millisecond = jsonObject.getLong("read_to_delete_millisecond");
            }
            // The key is duedate, all lower case.
            if(jsonObject.has("duedate")){
                dueDate = jsonObject.getLong("duedate");
            }
            if(jsonObject.has("duplicate_check_mode")){
                duplicateCheckMode = jsonObject.getInt("duplicate_check_mode");
            }
        } catch (JSONException e) {
            Log.i(TAG,"parseFromJsonObject json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Always returns an object, never null. If an exception occurs, the keys put before it stay in
     * the result. Unset numbers such as -1 are written out, while display_name, delete_msgs,
     * edit_global_id and duedate are left out when empty or not positive.
     */
    public JSONObject parseToJsonObject(){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",userId);
            // A null or empty display name is left out rather than sent as an empty string.
            if(displayName != null && !displayName.isEmpty()) {
                jsonObject.put("display_name", displayName);
            }
            jsonObject.put("id",messageId);
            jsonObject.put("time",trTime);
            jsonObject.put("type",type);
            jsonObject.put("hash_type",hashType);
            jsonObject.put("hash_content",hashContent);
            jsonObject.put("hash_content_key",hashContentKey);
            jsonObject.put("hash_id",hashId);
            // A null deleteMsgs throws here. The catch below logs it and returns only user_id
            // through hash_id.
            if(deleteMsgs.length() > 0 ){
                jsonObject.put("delete_msgs",deleteMsgs);
            }
            jsonObject.put("from",from);
            jsonObject.put("msg_from",msgFrom);
            // The -1 default and 0 both leave the key out. After setEditGlobalId(7), the JSON
            // gains edit_global_id 7.
            if(editGlobalId > 0){
                jsonObject.put("edit_global_id",editGlobalId);
            }
            jsonObject.put("receiver",receiver);
            jsonObject.put("send_time",sendTime);
            jsonObject.put("uuid",uuid);
            jsonObject.put("read_to_delete_millisecond",read_to_delete_millisecond);
            // A dueDate of 0 is omitted, so parsing this JSON into another instance leaves that
            // instance's dueDate unchanged.
            if(dueDate > 0L){
                jsonObject.put("duedate",dueDate);
            }
            jsonObject.put("duplicate_check_mode",duplicateCheckMode);
        } catch (Exception e) {
            Log.i(TAG,"parseToJsonObject json error:" + e);
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The constructors log through this method, so any change to parseToJsonObject also changes
     * what they log.
     */
    public String toString(){
        JSONObject jsonObject = parseToJsonObject();
        return jsonObject.toString();
    }

}
